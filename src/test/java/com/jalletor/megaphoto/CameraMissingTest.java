package com.jalletor.megaphoto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A device without a camera (its own class: the source is chosen once per process). */
@RunWith(RobolectricTestRunner.class)
public class CameraMissingTest {

    @Test
    public void noCameraShowsTheTestImage() {
        // No cameras and the camera permission granted: the source still falls back to the test
        // image.
        DeviceHost d = DeviceHost.start(0, true);
        assertTrue(SourceHandler.theHandler().mainSource instanceof ImageSource);
        assertTrue(d.openEffect("MosaicEffect"));
        // The swap button stays hidden when no camera exists.
        assertFalse(d.view("cameraSwapButton").isShown());
    }
}
