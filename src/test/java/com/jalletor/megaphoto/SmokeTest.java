package com.jalletor.megaphoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        long t0 = System.currentTimeMillis();
        DeviceHost d = DeviceHost.start();
        System.out.println("START " + (System.currentTimeMillis() - t0) + " ms " + d.describe());
        t0 = System.currentTimeMillis();
        d.frames(10);
        System.out.println("10 frames " + (System.currentTimeMillis() - t0) + " ms " + d.describe());
    }
}
