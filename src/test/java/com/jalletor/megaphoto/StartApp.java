package com.jalletor.megaphoto;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The start command: {@code mvn -B -ntp -Pstart test -Dsteps="click:expandButton frames:5 tap:160,200"}.
 * Starts the app under Robolectric (see {@link DeviceHost}), performs the steps, prints what the app did
 * after each (scene and effect, momentary text, toasts, preferences, a recording's length, files written, an
 * MP4's tracks) and saves
 * target/screenshot.png. Steps: click:ID, tap:X,Y, drag:X0,Y0,X1,Y1, text:LABEL (on the screen on top and
 * its newest dialog or popup), frames:N, back, close, grant / deny (answers a permission request),
 * open:CLASS[,key=value...] (another screen with string extras, e.g. com.jalletor.videopreview.GalleryActivity,
 * or "started" for the one the app last asked for), pick:FILE (answers the app's request for a file), home,
 * relaunch. Options -Dcameras=N and -Dcamera=ask (the camera permission is left to the user).
 * Not part of the normal test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        // Two cameras by default; the camera permission is granted unless -Dcamera=ask.
        DeviceHost d = DeviceHost.start(Integer.getInteger("cameras", 2), !"ask".equals(System.getProperty("camera")));
        // Files already saved at the start are never reported; only files written during the run
        // are.
        List<String> files = DeviceHost.savedFiles(), pending = new java.util.ArrayList<>();
        int toasts = 0, prefs = 0;
        String label = "", source = "";
        double recorded = 0;
        VideoWriter writer = null;
        // Intent does not override equals, so identity marks which started intents were already
        // printed.
        java.util.Set<Intent> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        say("started", d);
        // An empty or blank steps property splits into one empty step, which is skipped.
        for (String step : System.getProperty("steps", "frames:5").trim().split("\\s+")) {
            if (step.isEmpty())
                continue;
            // The limit of 2 lets a value such as a path contain further colons.
            String[] kv = step.split(":", 2);
            // Comma-split arguments serve only tap, drag and open; the other steps use kv[1]
            // whole.
            String[] a = kv.length > 1 ? kv[1].split(",") : new String[0];
            switch (kv[0]) {
            case "click":
                if (d.view(kv[1]) == null)
                    System.out.println("  (no view " + kv[1] + " on the screen)");
                else if (!d.click(kv[1]))
                    System.out.println("  (" + kv[1] + " is hidden or disabled)");
                d.frames(1);    // a frame passes, as after a tap (a window it opens is laid out)
                break;
            case "text":
                // steps are split at spaces, so a label's spaces are written as _
                if (!d.clickText(kv[1].replace('_', ' ')))
                    System.out.println("  (no label " + kv[1] + " shown, or it is disabled)");
                d.frames(1);
                break;
            case "tap":
                d.tap(Float.parseFloat(a[0]), Float.parseFloat(a[1]));
                break;
            case "drag":
                d.drag(Float.parseFloat(a[0]), Float.parseFloat(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]));
                break;
            case "frames":
                // The condition is never true, so this just runs N frames.
                d.until(() -> false, Integer.parseInt(kv[1]));
                break;
            case "back":
                d.back();
                break;
            case "close":
                d.close();
                break;
            case "home":
                d.home();
                break;
            case "relaunch":
                d = d.relaunch();
                // A relaunched host starts its preference changes empty, so the count starts over.
                prefs = 0;
                break;
            case "grant":
            case "deny":
                if (!d.answerPermissions(kv[0].equals("grant")))
                    System.out.println("  (no permission request)");
                break;
            case "pick":
                File f = new File(kv[1]);
                // A relative name that is not found here is looked up in the device's storage.
                if (!f.isAbsolute() && !f.exists())
                    f = new File(Environment.getExternalStorageDirectory(), kv[1]);
                if (kv[1].contains("*")) {
                    // the newest file that matches, e.g. a video written earlier in the run
                    String like = f.getName().replace(".", "\\.").replace("*", ".*");
                    // getAbsoluteFile ensures a bare name still has a parent directory to list.
                    File[] match = f.getAbsoluteFile().getParentFile().listFiles((dir, n) -> n.matches(like));
                    if (match != null && match.length > 0)
                        f = java.util.Collections.max(Arrays.asList(match), java.util.Comparator.comparing(File::lastModified));
                }
                if (!f.exists())
                    System.out.println("  (no file " + kv[1] + ")");
                else if (!d.pick(f.getAbsoluteFile()))
                    System.out.println("  (the app asked for no file)");
                break;
            case "open":
                Intent i = a[0].equals("started") ? d.nextStartedActivity()
                        : new Intent(d.top(), Class.forName(a[0]));
                // No intent was started, or it names no component, so there is no class to open.
                if (i == null || i.getComponent() == null) {
                    System.out.println("  (no screen to open)");
                    break;
                }
                for (int e = 1; e < a.length; e++) {
                    // a relative path names a file in the device's storage
                    String v = a[e].split("=", 2)[1];
                    // A value is treated as a storage path only if it has a '/', does not start
                    // with one and has no ':', so absolute paths and URIs pass unchanged.
                    i.putExtra(a[e].split("=", 2)[0], v.contains("/") && !v.startsWith("/") && !v.contains(":")
                            ? new File(Environment.getExternalStorageDirectory(), v).getPath() : v);
                }
                d.open(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
            }
            // Pending work settles before anything is reported for the step.
            d.settle();
            say(step, d);
            if (d.top() != d.activity)
                System.out.println("  screen: " + d.top().getClass().getSimpleName());
            String said = d.activity.timerLabel.getText().toString();
            // The label is printed only when it is visible and changed, but it is remembered
            // either way.
            if (d.activity.timerLabel.getVisibility() == android.view.View.VISIBLE && !said.equals(label))
                System.out.println("  on screen: " + said);
            label = said;
            Source src = SourceHandler.theHandler().mainSource;
            String from = src == null ? "none" : src.getClass().getSimpleName()
                    + (src instanceof ImageSource ? " " + (((ImageSource) src).info == null ? "(the test image)" : ((ImageSource) src).info.uristr) : "");
            if (!from.equals(source))
                System.out.println("  source: " + from);
            source = from;
            if (src != null && src.videoWriter != null)
                writer = src.videoWriter;   // the source lets its writer go once the recording ends
            // the recording's length by its own clock (VideoWriter.getTimestamp), once it has stopped
            double length = writer == null || !writer.isFinishing() && writer.state != writer.RS_DONE ? 0
                    : DeviceHost.<Double>field(writer, "lastTimestamp") - DeviceHost.<Double>field(writer, "firstTimestamp");
            // The length is printed once, when it first appears or changes.
            if (length > 0 && length != recorded)
                System.out.printf("  recorded: %.3f s by its clock, %d frames%n", length, writer.videoFrameCount);
            recorded = length;
            for (Intent i : DeviceHost.startedActivities())
                if (seen.add(i)) {
                    Intent in = i.getParcelableExtra(Intent.EXTRA_INTENT);
                    System.out.println("  started: " + i + (in == null ? "" : " for " + in));
                }
            List<String> t = DeviceHost.toasts();
            // The counters persist across steps, so each toast and each preference change prints
            // once.
            for (; toasts < t.size(); toasts++)
                System.out.println("  toast: " + t.get(toasts));
            for (; prefs < d.prefChanges.size(); prefs++)
                System.out.println("  preference: " + d.prefChanges.get(prefs));
            for (String f : DeviceHost.savedFiles())
                if (!files.contains(f)) {
                    files.add(f);
                    pending.add(f);
                }
            // During the run this does not wait; files still growing stay pending.
            written(pending, false);
        }
        // At the end, the wait for files to finish lasts up to 10 s.
        written(pending, true);
        File shot = new File(System.getProperty("screenshot", "target/screenshot.png"));
        DeviceHost.screenshot(d.top(), shot);
        System.out.println("screenshot: " + shot.getAbsolutePath());
    }

    /**
     * Reports the new files whose size has stopped changing (a file still being written waits for a later
     * step; at the end, at most 10 s). An MP4's tracks are read back through the device's extractor.
     */
    private static void written(List<String> pending, boolean end) throws Exception {
        // Outside the end, the deadline is now, so the loop makes a single pass.
        for (long until = System.currentTimeMillis() + (end ? 10000 : 0); !pending.isEmpty(); ) {
            long[] size = new long[pending.size()];
            for (int i = 0; i < size.length; i++)
                size[i] = new File(DeviceHost.saveDir(), pending.get(i)).length();
            // A size that changes over 250 ms means the file is still being written.
            Thread.sleep(250);
            // The deadline is checked after the sleep, so the last pass still measures.
            boolean up = System.currentTimeMillis() >= until;
            List<String> left = new java.util.ArrayList<>();
            for (int i = 0; i < size.length; i++) {
                File f = new File(DeviceHost.saveDir(), pending.get(i));
                // an empty file may not have been written yet: only the run's end reports it
                if (f.length() != size[i] || size[i] == 0 && !(end && up)) {
                    left.add(f.getName());
                    continue;
                }
                System.out.println("  written: Pictures/MegaPhoto/" + f.getName() + " (" + size[i] + " bytes)");
                if (f.getName().endsWith(".mp4"))
                    tracks(f);
            }
            pending.retainAll(left);
            if (up)
                break;
        }
    }

    /** each track's type, its sample count and its first and last sample times */
    private static void tracks(File f) throws Exception {
        android.media.MediaExtractor x = new android.media.MediaExtractor();
        x.setDataSource(f.getPath());
        for (int t = 0; t < x.getTrackCount(); t++) {
            // Only one track is selected at a time, so each count covers that track alone.
            x.selectTrack(t);
            int n = 0;
            long first = x.getSampleTime(), last = first;
            // getSampleTime gives -1 once the track has no more samples.
            for (; x.getSampleTime() >= 0; x.advance(), n++)
                last = x.getSampleTime();
            System.out.printf("    track %s: %d samples, %.3f s to %.3f s%n",
                    x.getTrackFormat(t).getString(android.media.MediaFormat.KEY_MIME), n, first / 1e6, last / 1e6);
            x.unselectTrack(t);
        }
        x.release();
    }

    private static void say(String step, DeviceHost d) {
        System.out.println("> " + step + ": " + d.describe());
    }
}
