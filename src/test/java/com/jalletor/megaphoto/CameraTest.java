/*
 * Tests the camera source: swapping cameras, and falling back to the test image when the camera
 * permission is denied.
 */
package com.jalletor.megaphoto;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** The camera source: swapping, and the test image when the camera is denied. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Test
    public void swapCameras() {
        DeviceHost d = DeviceHost.start();
        assertTrue(d.openEffect("MosaicEffect"));
        CameraSource cs = (CameraSource) SourceHandler.theHandler().mainSource;
        // The facing and the shadow's last opened id are read before the swap, so both can be
        // shown to change.
        boolean front = cs.front;
        int id = ShadowCamera.getLastOpenedCameraId();
        assertTrue(d.click("cameraSwapButton"));
        assertTrue(cs.front != front);
        assertTrue(ShadowCamera.getLastOpenedCameraId() != id);
        d.frames(3);
    }

    @Test
    public void aDeniedCameraFallsBackToTheTestImage() {
        // Two cameras, but the camera permission is denied, so the app has to ask the user.
        DeviceHost d = DeviceHost.start(2, false);
        assertTrue(SourceHandler.theHandler().mainSource instanceof CameraSource);
        d.answerPermissions(false);
        assertTrue(SourceHandler.theHandler().mainSource instanceof ImageSource);
        // Two frames are drawn before the image source's bitmap is checked.
        d.frames(2);
        assertTrue(((ImageSource) SourceHandler.theHandler().mainSource).bitmap != null);
    }
}
