package com.jalletor.megaphoto;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The start command: {@code mvn -B -ntp -Pstart test -Dsteps="click:expandButton frames:5 tap:160,200"}.
 * Starts the app under Robolectric (see {@link DeviceHost}), performs the steps, prints what the app did
 * after each (scene and effect, momentary text, toasts, preferences, files written) and saves
 * target/screenshot.png. Steps: click:ID, tap:X,Y, drag:X0,Y0,X1,Y1, frames:N,
 * back, grant / deny (answers a permission request), open:CLASS (another screen, e.g.
 * com.jalletor.videopreview.GalleryActivity, or "started" for the one the app last asked for).
 * Not part of the normal test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        DeviceHost d = DeviceHost.start();
        List<String> files = DeviceHost.savedFiles();
        int toasts = 0, prefs = 0;
        String label = "";
        Activity top = d.activity;
        say("started", d);
        for (String step : System.getProperty("steps", "frames:5").trim().split("\\s+")) {
            if (step.isEmpty())
                continue;
            String[] kv = step.split(":", 2);
            String[] a = kv.length > 1 ? kv[1].split(",") : new String[0];
            switch (kv[0]) {
            case "click":
                if (!d.click(kv[1]))
                    System.out.println("  (" + kv[1] + " is hidden or disabled)");
                break;
            case "tap":
                d.tap(Float.parseFloat(a[0]), Float.parseFloat(a[1]));
                break;
            case "drag":
                d.drag(Float.parseFloat(a[0]), Float.parseFloat(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]));
                break;
            case "frames":
                d.until(() -> false, Integer.parseInt(kv[1]));
                break;
            case "back":
                d.back();
                break;
            case "grant":
            case "deny":
                d.answerPermissions(kv[0].equals("grant"));
                break;
            case "open":
                Intent i = kv[1].equals("started") ? d.nextStartedActivity()
                        : new Intent(d.activity, Class.forName(kv[1]));
                if (i == null || i.getComponent() == null) {
                    System.out.println("  (no screen to open)");
                    break;
                }
                top = d.open(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
            }
            say(step, d);
            if (top != d.activity)
                System.out.println("  screen: " + top.getClass().getSimpleName());
            String said = d.activity.timerLabel.getText().toString();
            if (d.activity.timerLabel.getVisibility() == android.view.View.VISIBLE && !said.equals(label))
                System.out.println("  on screen: " + said);
            label = said;
            List<String> t = DeviceHost.toasts();
            for (; toasts < t.size(); toasts++)
                System.out.println("  toast: " + t.get(toasts));
            for (; prefs < d.prefChanges.size(); prefs++)
                System.out.println("  preference: " + d.prefChanges.get(prefs));
            List<String> now = DeviceHost.savedFiles();
            for (String f : now)
                if (!files.contains(f))
                    System.out.println("  written: Pictures/MegaPhoto/" + f + " (" + new File(DeviceHost.saveDir(), f).length() + " bytes)");
            files = now;
        }
        File shot = new File(System.getProperty("screenshot", "target/screenshot.png"));
        DeviceHost.screenshot(top, shot);
        System.out.println("screenshot: " + shot.getAbsolutePath());
    }

    private static void say(String step, DeviceHost d) {
        System.out.println("> " + step + ": " + d.describe());
    }
}
