package com.jalletor.megaphoto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The device's part under Robolectric, shared by {@link StartApp} and the job tests. Use from a
 * Robolectric test (one per test method; Robolectric makes a fresh application for each):
 * <pre>
 *   DeviceHost d = DeviceHost.start();        // 2 cameras, permissions granted, app on the menu
 *   d.click("expandButton");                  // a view by its id name, as a user's tap
 *   d.tap(160, 200); d.drag(x0, y0, x1, y1);  // on the window, in pixels (touches reach the GL view)
 *   d.frames(5);                              // GL thread frames, 1/30 s of clock each
 *   d.until(() -> cond, 300);                 // frames until cond holds (false if it never does)
 *   d.openEffect("MosaicEffect");             // swipe to its menu page and tap its cell
 *   d.openEffectAfterBack("MazeEffect");      // Back to the menu, then the next effect
 *   d.clickText("16:9");                      // a labelled item in a dialog, popup or the screen
 *   d.tapItem(EffectScene.frameMenu, 2);      // an item of a GL-drawn preview strip
 *   d.tapOn(view, .8f, .5f);                  // a view at a fraction of its size (sliders, pickers)
 *   d.back();                                 // the system Back key
 *   d.showPage(3); d.pageOf("MazeEffect")     // swipe the menu to a page / the page of an effect
 *   d.open(cls, intent) / d.nextStartedActivity()  // start another screen (the one below pauses) / the one the app started
 *   d.close(); d.pick(file)                   // finish the top screen (its result goes below) / answer the app's request for a file
 *   d.home(); d = d.relaunch()                // the app to the background and back / started again (files and preferences kept)
 * </pre>
 * Touches, clicks and texts act on the screen on top ({@code top()}) and its newest dialog or popup window.
 * {@code start(cameras, grantCamera)} varies the device; {@code answerPermissions(granted)} answers the
 * app's last permission request as the user. {@code toasts()}, {@code savedFiles()}, {@code prefs()},
 * {@code describe()} and {@code screenshot(activity, file)} report what the app did; {@code field(o, name)}
 * reads device state the host plays (e.g. the camera's preview texture). Touches and clicks run on
 * the main thread and the renderer's GL calls on the same thread, as Robolectric has one looper.
 */
public class DeviceHost {
    /**
     * One frame of clock: 33 ms, so 30 frames are about 0.99 s.
     */
    public static final int FRAME_MS = 33;
    /**
     * The previous start's host, ended at the next start because the app's statics outlive each
     * test.
     */
    private static DeviceHost last;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final MainRenderer renderer;
    /**
     * One "key=value" entry per preference change, in the order they happened.
     */
    public final List<String> prefChanges = new ArrayList<>();
    /**
     * SharedPreferences keeps its listeners weakly, so the listener is held here to keep it alive.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    /** the screens opened over the main one, the top last, and the intents that started them */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    /** the window a touch went down on gets the rest of it */
    private View touched;
    /**
     * Made once the top window first has a size, then reused at that size.
     */
    private Canvas frame;

    /** two cameras (back 0, front 1), all permissions granted; the app is created and drawn once */
    public static DeviceHost start() {
        return start(2, true);
    }

    /** the app on a device with the given cameras; without grantCamera the camera permission is left to the user */
    public static DeviceHost start(int cameras, boolean grantCamera) {
        // the app run of an earlier test ends first (the process, and so the app's statics, live on)
        if (last != null)
            try {
                last.end();
            } catch (RuntimeException e) {
                // that run's environment is gone already
            }
        registerDevice(cameras);
        Application app = RuntimeEnvironment.getApplication();
        // Every permission but CAMERA is granted; CAMERA is granted or denied by grantCamera.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (grantCamera)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        else
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // The activity is created and drawn in the constructor.
        return new DeviceHost(Robolectric.buildActivity(MainActivity.class));
    }

    /** cameras, H.264/AAC codecs and a microphone, as the device has them */
    static void registerDevice(int cameras) {
        // public folders such as Pictures lie in the external storage, as on a device (FileProvider's external-path)
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // the display's frames come only as the clock moves (frames(n)), not whenever the looper idles
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // Cleared first so cameras from an earlier start don't add up.
        ShadowCamera.clearCameraInfo();
        for (int i = 0; i < cameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Camera 0 faces back at 90 degrees; every other id faces front at 270.
            info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = i == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(i, info);
        }
        ShadowMediaCodec.clearCodecs();
        for (String type : new String[] { "video/avc", "audio/mp4a-latm" }) {
            // stands for the codec: its output is its input
            ShadowMediaCodec.CodecConfig c = new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                    (in, out) -> { int n = Math.min(in.remaining(), out.remaining()); in.limit(in.position() + n); out.put(in); });
            ShadowMediaCodec.addEncoder(type, c);
            // The same pass-through serves as both encoder and decoder for each type.
            ShadowMediaCodec.addDecoder(type, c);
        }
        // The media player's metadata for a file comes from DeviceMuxer.
        ShadowMediaPlayer.setMediaInfoProvider(DeviceMuxer::mediaInfo);
        // a file's picture is decoded once on the main thread first: Robolectric's native graphics sets up
        // its file access on first use, and hangs when the first is the gallery loader's background thread
        try {
            File f = File.createTempFile("device", ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            android.graphics.BitmapFactory.decodeFile(f.getPath());
            f.delete();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // the microphone hears a 440 Hz tone, in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // n counts samples across reads, so the tone runs on unbroken from one buffer to the
            // next.
            long n;

            @Override
            public int readInShortArray(short[] a, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n++)
                    a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 44100.0));
                pace(size);
                return size;
            }

            @Override
            public int readInByteArray(byte[] a, int off, int size, boolean blocking) {
                // size is in bytes: size / 2 little-endian 16-bit samples. An odd last byte is
                // left unwritten.
                short[] s = new short[size / 2];
                readInShortArray(s, 0, s.length, blocking);
                ByteBuffer.wrap(a, off, size).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(s);
                return s.length * 2;
            }

            @Override
            public int readInDirectBuffer(ByteBuffer b, int size, boolean blocking) {
                byte[] a = new byte[size];
                int r = readInByteArray(a, 0, size, blocking);
                // The put moves the buffer's position on by r bytes.
                b.put(a, 0, r);
                return r;
            }

            void pace(int samples) {
                try {
                    // Sleeps for the samples' playing time, e.g. 4410 samples is 100 ms. It sleeps
                    // at least 1 ms, so tiny reads still wait.
                    Thread.sleep(Math.max(1, samples * 1000L / 44100));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    private DeviceHost(ActivityController<MainActivity> c) {
        controller = c;
        // The activity is created, started, resumed and made visible.
        c.setup().visible();
        activity = c.get();
        // The renderer is a process static, read only after setup has made it.
        renderer = MainRenderer.theRenderer;
        last = this;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefListener = (p, key) -> prefChanges.add(key + "=" + p.getAll().get(key));
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        // a display frame lays the window out, so the GL surface has its size
        shadowOf(Looper.getMainLooper()).idleFor(FRAME_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        View gl = activity.mView;
        // No GL thread runs here: the renderer's surface callbacks are called directly, with the
        // laid-out GL view's size.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, gl.getWidth(), gl.getHeight());
        // One frame, so the app is drawn once before the test acts.
        frames(1);
    }

    /** runs what is due on the main looper now */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** n frames of the GL thread, each after 1/30 s of clock (timers and animations run), and the window drawn */
    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each frame runs in order: the clock moves on, the window is drawn, the camera queues
            // a frame, the renderer draws, then whatever that frame posted runs.
            shadowOf(Looper.getMainLooper()).idleFor(FRAME_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
            View root = top().getWindow().getDecorView();
            // The canvas takes the first non-zero window size; later size changes are not
            // followed.
            if (frame == null && root.getWidth() > 0)
                frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
            if (frame != null)
                draw(top(), frame);
            cameraFrame();
            renderer.onDrawFrame(null);
            idle();
        }
    }

    /** frames until cond holds, at most max; background work gets real time between frames */
    public boolean until(BooleanSupplier cond, int max) {
        // The condition is checked before each frame and once after the last, so max frames give
        // at most max x 33 ms of clock.
        for (int i = 0; i < max; i++) {
            if (cond.getAsBoolean())
                return true;
            frames(1);
            try {
                // Real time for background threads (encoders, file writes) that the fake clock
                // doesn't move.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return cond.getAsBoolean();
    }

    /** the camera queues a preview frame to the texture the app gave it, if it is previewing */
    void cameraFrame() {
        Source s = SourceHandler.theHandler().mainSource;
        if (!(s instanceof CameraSource))
            return;
        Camera camera = field(s, "mCamera");
        SurfaceTexture st = field(s, "mSTexture");
        if (camera == null || st == null || !shadowOf(camera).isPreviewing())
            return;
        try {
            // This calls the static method SurfaceTexture's native side uses to report a new
            // frame, so the app's frame-available listener runs.
            Method m = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
            m.setAccessible(true);
            m.invoke(null, new WeakReference<>(st));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** a private field's value (device state the host plays, e.g. the camera's preview texture) */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        // Walks up from the object's class, so a subclass's field of the same name wins. It fails
        // if no class declares one.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        throw new AssertionError("no field " + name);
    }

    /** the view with this id name (the app's, or the system's such as button1) in the newest window of the top screen holding it */
    public View view(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        // Id 0 means unknown to the app; the system's ids (e.g. button1 of a dialog) are tried
        // next.
        if (id == 0)
            id = activity.getResources().getIdentifier(idName, "id", "android");
        List<View> w = windows();
        // Newest window first. An unknown id returns null.
        for (int i = w.size() - 1; i >= 0 && id != 0; i--)
            if (w.get(i).findViewById(id) != null)
                return w.get(i).findViewById(id);
        return null;
    }

    /** a user's tap on the view with this id name; false (nothing happens) if it is hidden or disabled */
    public boolean click(String idName) {
        View v = view(idName);
        if (v == null)
            throw new IllegalArgumentException("no view " + idName);
        return click(v);
    }

    public boolean click(View v) {
        // A hidden or disabled view gets no click, and the call returns false.
        if (!v.isShown() || !v.isEnabled())
            return false;
        v.performClick();
        idle();
        return true;
    }

    /**
     * A user's tap on the text (or content description) shown in the newest window of the top screen
     * holding it: dialogs, popups, the screen. A row of a list is chosen through the list's item click.
     */
    public boolean clickText(String text) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = findText(roots.get(i), text);
            if (v != null) {
                if (!v.isEnabled())
                    return false;
                // Climbs to the nearest clickable ancestor. A row directly inside an AdapterView
                // gets the list's item click instead, as a tap on a list row does.
                while (!v.isClickable() && v.getParent() instanceof View) {
                    if (v.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) v.getParent();
                        int at = list.getPositionForView(v);
                        list.performItemClick(v, at, list.getItemIdAtPosition(at));
                        idle();
                        return true;
                    }
                    v = (View) v.getParent();
                }
                return click(v);
            }
        }
        return false;
    }

    static Activity activityOf(View w) {
        android.content.Context x = w.getContext();
        // Unwraps ContextWrappers (such as a dialog's themed context) down to the activity, or
        // null when no activity lies beneath.
        while (x instanceof android.content.ContextWrapper && !(x instanceof Activity))
            x = ((android.content.ContextWrapper) x).getBaseContext();
        return x instanceof Activity ? (Activity) x : null;
    }

    /** the windows of the screen on top, the newest last: its own, then its dialogs and popups shown */
    public List<View> windows() {
        return windows(top());
    }

    /** a screen's windows, the newest last: its own, then its dialogs and popups shown */
    static List<View> windows(Activity a) {
        List<View> l = new ArrayList<>();
        for (View w : rootViews())
            if (w == a.getWindow().getDecorView() || (activityOf(w) == a && w.isShown()))
                l.add(w);
        return l;
    }

    static List<View> rootViews() {
        try {
            // WindowManagerGlobal holds every attached root view in the order they were added, so
            // the newest is last. The list is copied so windows opened meanwhile don't disturb
            // callers.
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object wmg = g.getMethod("getInstance").invoke(null);
            return new ArrayList<>(DeviceHost.<List<View>>field(wmg, "mViews"));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** the texts shown in a view, joined */
    static String textIn(View v) {
        if (v instanceof android.widget.TextView)
            return ((android.widget.TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                b.append(textIn(((android.view.ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static View findText(View v, String text) {
        // Hidden subtrees are skipped. Matching is exact and depth-first, in child order.
        if (!v.isShown())
            return null;
        if ((v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText()))
                || text.contentEquals(String.valueOf(v.getContentDescription())))
            return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    /** a tap on item i of a preview strip (variants, layers, frames, backgrounds, stickers) as drawn now */
    public void tapItem(PreviewMenu m, int i) {
        PhotoBoothView v = PhotoBoothView.theView;
        CGRect r = m.items.get(i).rect;
        // The item's centre, less the strip's scroll. GL y grows upward, so it is flipped and
        // scaled to pixels: a centre y of 100 in a 480-high frame is 380 from the top.
        float x = r.origin.x + r.size.width / 2 - m.offset.x, y = r.origin.y + r.size.height / 2;
        tap(x * v.contentScaleFactor, (v.frame.size.height - y) * v.contentScaleFactor);
    }

    /** a tap on a shown view at a fraction (fx, fy) of its width and height, e.g. a slider's position */
    public void tapOn(View v, float fx, float fy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The window position plus a fraction of the size, e.g. a 200 px view at x 40 with fx .8
        // gives 200.
        tap(at[0] + fx * v.getWidth(), at[1] + fy * v.getHeight());
    }

    /** a tap on the window at pixel (x, y) from the top left */
    public void tap(float x, float y) {
        // Down and up share the down time t. The up is stamped 50 ms later while the clock stays
        // put.
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        touch(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames(1);
    }

    /** a drag on the window from (x0, y0) to (x1, y1) in a few moves */
    public void drag(float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++)
            touch(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        touch(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        frames(1);
    }

    /**
     * A touch event as the window manager delivers it: to the newest window under the finger, or to a
     * newer modal one (a dialog, a focusable popup) even outside it; a window watching outside touches
     * hears of a touch that passes it. The window a touch went down on gets the rest of it.
     */
    private void touch(MotionEvent e) {
        List<View> w = windows();
        for (int i = w.size() - 1; i >= 0; i--) {
            View v = w.get(i);
            int flags = v.getLayoutParams() instanceof WindowManager.LayoutParams ? ((WindowManager.LayoutParams) v.getLayoutParams()).flags : 0;
            int[] at = new int[2];
            v.getLocationOnScreen(at);
            // Half-open bounds: the window's right and bottom edges are outside it.
            boolean in = e.getX() >= at[0] && e.getY() >= at[1] && e.getX() < at[0] + v.getWidth() && e.getY() < at[1] + v.getHeight();
            // A window is modal when neither NOT_TOUCH_MODAL nor NOT_FOCUSABLE is set.
            boolean modal = (flags & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0;
            // A down goes to the newest window under the finger, or to a newer modal one, or at
            // last to the oldest (i == 0). Every later event goes only to the window the down went
            // to, and is dropped if that window is gone.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN ? in || modal || i == 0 : v == touched) {
                touched = v;
                // The offset changes e itself, and is applied only once since the loop then
                // breaks.
                e.offsetLocation(-at[0], -at[1]);
                v.dispatchTouchEvent(e);
                break;
            }
            // Only windows newer than the one receiving the down hear of it, as the loop breaks at
            // the receiver.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN && (flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0) {
                // A copy, so e keeps its coordinates for the window that receives it.
                MotionEvent o = MotionEvent.obtain(e);
                o.setAction(MotionEvent.ACTION_OUTSIDE);
                v.dispatchTouchEvent(o);
                o.recycle();
            }
        }
        // Each event is recycled here, so callers pass freshly obtained ones.
        e.recycle();
        idle();
    }

    /** the system Back key, on the screen on top */
    public void back() {
        // Settling before closes screens that already finished; settling after closes the one Back
        // finished.
        settle();
        top().onBackPressed();
        settle();
    }

    /** the screen on top: the newest one opened, or the main screen */
    public Activity top() {
        return screens.isEmpty() ? activity : screens.get(screens.size() - 1).get();
    }

    private ActivityController<? extends Activity> topController() {
        return screens.isEmpty() ? controller : screens.get(screens.size() - 1);
    }

    static boolean resumed(Activity a) {
        // Activity's private mResumed flag.
        return DeviceHost.<Boolean>field(a, "mResumed");
    }

    /** the screen the app asked to start last, or null (permission requests aside) */
    public Intent nextStartedActivity() {
        Intent i;
        // Each call takes the intent off Robolectric's queue, and permission requests are skipped
        // on the way.
        do
            i = shadowOf(top()).getNextStartedActivity();
        while (i != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction()));
        return i;
    }

    /** starts another screen of the app over the top one, which pauses, as the system does for the intent */
    public <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Only a resumed screen is paused, since a second pause isn't a lifecycle step.
        if (resumed(top()))
            topController().pause();
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        screens.add(c);
        // Kept in step with screens, so settle can find the intent a closing screen was started
        // with.
        intents.add(intent);
        c.setup().visible();
        // a display frame lays the new window out
        shadowOf(Looper.getMainLooper()).idleFor(FRAME_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        return c.get();
    }

    /** finishes the screen on top (the main screen stays): its result goes to the screen below, which resumes */
    public void close() {
        if (!screens.isEmpty())
            top().finish();
        settle();
    }

    /** screens on top that finished close: the one below gets the result it asked for and resumes */
    public void settle() {
        idle();
        // Closes finishing screens top down, possibly several in a row.
        while (!screens.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> c = screens.remove(screens.size() - 1);
            Intent started = intents.remove(intents.size() - 1);
            Activity a = c.get();
            if (resumed(a))
                c.pause();
            // A result goes back only to a screen that was started for one.
            if (requestCode(started) >= 0)
                shadowOf(top()).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            // The screen below resumes before the closing one stops and is destroyed, the
            // platform's order.
            if (!resumed(top()))
                topController().resume();
            c.stop().destroy();
            idle();
        }
    }

    /** the request code the intent was started with for a result, or -1 */
    static int requestCode(Intent i) {
        // FilterComparison matches on action, data, type, class and categories, not extras.
        Object to = DeviceHost.<java.util.Map<Intent.FilterComparison, Object>>field(instrumentation(), "intentRequestCodeMap").get(new Intent.FilterComparison(i));
        return to == null ? -1 : DeviceHost.<Integer>field(to, "requestCode");
    }

    static Object instrumentation() {
        return org.robolectric.shadow.api.Shadow.extract(((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
    }

    /** the screens the app asked to start (and not yet opened or answered), permission requests aside */
    public static List<Intent> startedActivities() {
        // A copy, so filtering leaves the instrumentation's own list unchanged.
        List<Intent> l = new ArrayList<>(DeviceHost.<List<Intent>>field(instrumentation(), "startedActivities"));
        l.removeIf(i -> PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction()));
        return l;
    }

    /**
     * The answer of the screen the top one started for a result (the system's image or music picker, the
     * crop screen, the camera app): the Uri of the file, or, for the camera app, the file written to its
     * EXTRA_OUTPUT. The asking screen pauses while it is away. False if nothing was asked for.
     */
    public boolean pick(File f) throws java.io.IOException {
        ShadowActivity.IntentForResult r;
        // Takes the next request off the queue, skipping permission requests.
        do
            r = shadowOf(top()).getNextStartedActivityForResult();
        while (r != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction()));
        if (r == null)
            return false;
        Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // For the camera app, the file's bytes go to its EXTRA_OUTPUT and the result carries no
        // data. Any other picker gets the file's Uri as its data.
        if (out != null)
            try (InputStream in = new java.io.FileInputStream(f); OutputStream o = top().getContentResolver().openOutputStream(out)) {
                in.transferTo(o);
            }
        // The asker pauses, gets the result, then resumes: onActivityResult comes before onResume.
        boolean was = resumed(top());
        if (was)
            topController().pause();
        shadowOf(top()).receiveResult(r.intent, Activity.RESULT_OK, out != null ? null : new Intent().setData(Uri.fromFile(f)));
        if (was)
            topController().resume();
        idle();
        return true;
    }

    /** the app goes to the background (Home) and the user comes back to it */
    public void home() {
        if (resumed(top()))
            topController().pause();
        // Stops the top screen, then restarts and resumes it; the screens below are untouched.
        topController().stop();
        idle();
        topController().restart().resume();
        idle();
    }

    /** the app closes and is started again; its files and preferences stay */
    public DeviceHost relaunch() {
        end();
        return new DeviceHost(Robolectric.buildActivity(MainActivity.class));
    }

    /** every screen ends, the top first */
    private void end() {
        // Screens over the main one close first; then the main one pauses, stops and is destroyed.
        while (!screens.isEmpty())
            close();
        if (resumed(activity))
            controller.pause();
        controller.stop().destroy();
        idle();
    }

    /**
     * The user's answer to the last permission request of the top screen, through the framework's
     * dispatch (the app's onRequestPermissionsResult); false if none is open.
     */
    public boolean answerPermissions(boolean granted) {
        Activity a = top();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r == null)
            return false;
        int[] res = new int[r.requestedPermissions.length];
        Arrays.fill(res, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Only a grant changes the app's permissions; a denial leaves them as they were. Grants
        // land before the dispatch, so checks in the callback see them.
        if (granted)
            shadowOf(a.getApplication()).grantPermissions(r.requestedPermissions);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, res);
        try {
            // The request is cleared, so a second answer to it returns false.
            java.lang.reflect.Field f = ShadowActivity.class.getDeclaredField("lastRequestedPermission");
            f.setAccessible(true);
            f.set(shadowOf(a), null);
            Method m = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(a, r.requestCode, answer);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
        return true;
    }

    /** the texts of the toasts shown so far (made with a text, or with a view of their own) */
    public static List<String> toasts() {
        List<String> l = new ArrayList<>();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Robolectric's shadow holds the text of a toast made with one; a toast with a view of
            // its own has null here.
            CharSequence s = field(shadowOf(t), "text");
            if (s == null && t.getView() != null)
                s = textIn(t.getView());
            l.add(String.valueOf(s));
        }
        return l;
    }

    /** Pictures/MegaPhoto */
    public static File saveDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MegaPhoto");
    }

    /** names of the files in Pictures/MegaPhoto, sorted */
    public static List<String> savedFiles() {
        String[] n = saveDir().list();
        // list() is null when the folder doesn't exist yet, which gives an empty list.
        List<String> l = n == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(n));
        // A null comparator sorts by the names' natural order.
        l.sort(null);
        return l;
    }

    public SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /** an effect's name as the menu lists it: the listed class (a multi-effect's own, with its variant) */
    public static String effectName(StandardEffect e) {
        if (e instanceof MultiEffect) {
            MultiEffect m = (MultiEffect) e;
            // A multi-effect reads as its class, then "/" and its current variant's name, nested
            // as deep as variants go.
            return m.effectClass.getSimpleName() + (m.currentEffect == null ? "" : "/" + effectName(m.currentEffect));
        }
        return e.getClass().getSimpleName();
    }

    /** the scene on screen and, in an effect, the effect */
    public String describe() {
        Scene s = MainRenderer.scene;
        if (s instanceof EffectScene) {
            StandardEffect e = ((EffectScene) s).effect;
            return "EffectScene " + (e == null ? "-" : effectName(e));
        }
        return s == null ? "none" : s.getClass().getSimpleName() + " page " + PhotoBoothView.theView.viewPager.getCurrentItem()
                + " (" + MenuScene.theMenuScene.effectViewsPerPage + " effects a page)";
    }

    /** the menu page holding the effect listed as name (its simple class name), or -1 */
    public int pageOf(String name) {
        MenuScene m = MenuScene.theMenuScene;
        for (int i = 0; i < m.views.size(); i++) {
            StandardEffect e = m.views.get(i).effect;
            // Only the plain listing counts, not favourites or plain cells, and only the part
            // before "/" is compared. E.g. 3 favourite pages, index 25 and 12 a page give page 3 +
            // 2 = 5.
            if (e != null && m.views.get(i).favorite == null && !m.views.get(i).plain && effectName(e).split("/")[0].equals(name))
                return m.favoritePageCount + i / m.effectViewsPerPage;
        }
        return -1;
    }

    /** swipes the menu to the page (as a finished swipe leaves it) */
    public void showPage(int page) {
        // false: the page is set at once, with no animation.
        PhotoBoothView.theView.viewPager.setCurrentItem(page, false);
        frames(1);
    }

    /**
     * On the menu: swipes to the effect's page, taps its cell and waits for the effect scene.
     * Returns false if it never opens (e.g. no such effect, or the tap is refused).
     */
    public boolean openEffect(String name) {
        int page = pageOf(name);
        if (page < 0)
            return false;
        showPage(page);
        MenuScene m = MenuScene.theMenuScene;
        PhotoBoothView v = PhotoBoothView.theView;
        for (int i = 0; i < m.views.size(); i++) {
            MenuScene.EffectView ev = m.views.get(i);
            if (ev.effect == null || ev.favorite != null || ev.plain || !effectName(ev.effect).split("/")[0].equals(name))
                continue;
            CGRect r = ev.rect;
            float cx = r.origin.x + r.size.width / 2, cy = r.origin.y + r.size.height / 2;
            // Cells whose centre lies off the shown page are skipped, and the next matching cell
            // is tried.
            if (cx < 0 || cx > v.frame.size.width)
                continue;
            // Same flip as tapItem: GL y up, window pixels from the top.
            tap(cx * v.contentScaleFactor, (v.frame.size.height - cy) * v.contentScaleFactor);
            // Up to 60 frames, about 2 s of clock.
            return until(() -> MainRenderer.scene instanceof EffectScene, 60);
        }
        return false;
    }

    /** draws a screen's window with its dialogs and popups as Robolectric draws them (the GL surface stays empty) */
    static void draw(Activity a, Canvas c) {
        View root = a.getWindow().getDecorView();
        root.draw(c);
        for (View w : windows(a)) {
            // The screen's own window is drawn once, untranslated. Dialogs and popups are drawn at
            // their screen positions, newest on top.
            if (w == root)
                continue;
            int[] at = new int[2];
            w.getLocationOnScreen(at);
            c.save();
            c.translate(at[0], at[1]);
            w.draw(c);
            c.restore();
        }
    }

    /** Back to the menu and, once it settles, the effect opened from it as {@link #openEffect} does */
    public boolean openEffectAfterBack(String name) {
        back();
        if (!until(() -> MainRenderer.scene instanceof MenuScene, 60))
            return false;
        // 30 frames (about 1 s) let the menu settle before pageOf reads the cells.
        frames(30);
        return openEffect(name);
    }

    /** a screen's window with its dialogs and popups, as a PNG */
    public static void screenshot(Activity a, File f) throws java.io.IOException {
        View root = a.getWindow().getDecorView();
        // At least 1 x 1, since a bitmap can't be created with a zero size.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        draw(a, new Canvas(b));
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
