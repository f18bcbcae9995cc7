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
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.FileOutputStream;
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
 *   d.clickText("16:9");                      // a labelled item in a dialog, popup or the screen
 *   d.tapItem(EffectScene.frameMenu, 2);      // an item of a GL-drawn preview strip
 *   d.tapOn(view, .8f, .5f);                  // a view at a fraction of its size (sliders, pickers)
 *   d.back();                                 // the system Back key
 *   d.showPage(3); d.pageOf("MazeEffect")     // swipe the menu to a page / the page of an effect
 *   d.open(cls, intent) / d.nextStartedActivity()  // start another screen / the one the app started
 * </pre>
 * {@code start(cameras, grantCamera)} varies the device; {@code answerPermissions(granted)} answers the
 * app's last permission request as the user. {@code toasts()}, {@code savedFiles()}, {@code prefs()},
 * {@code describe()} and {@code screenshot(activity, file)} report what the app did; {@code field(o, name)}
 * reads device state the host plays (e.g. the camera's preview texture). Touches and clicks run on
 * the main thread and the renderer's GL calls on the same thread, as Robolectric has one looper.
 */
public class DeviceHost {
    public static final int FRAME_MS = 33;
    private static DeviceHost last;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final MainRenderer renderer;
    public final List<String> prefChanges = new ArrayList<>();
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    /** two cameras (back 0, front 1), all permissions granted; the app is created and drawn once */
    public static DeviceHost start() {
        return start(2, true);
    }

    /** the app on a device with the given cameras; without grantCamera the camera permission is left to the user */
    public static DeviceHost start(int cameras, boolean grantCamera) {
        // the app run of an earlier test ends first (the process, and so the app's statics, live on)
        if (last != null)
            try {
                last.controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // that run's environment is gone already
            }
        registerDevice(cameras);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (grantCamera)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        else
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        return new DeviceHost(Robolectric.buildActivity(MainActivity.class));
    }

    /** cameras, H.264/AAC codecs and a microphone, as the device has them */
    static void registerDevice(int cameras) {
        // public folders such as Pictures lie in the external storage, as on a device (FileProvider's external-path)
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // the display's frames come only as the clock moves (frames(n)), not whenever the looper idles
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        ShadowCamera.clearCameraInfo();
        for (int i = 0; i < cameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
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
            ShadowMediaCodec.addDecoder(type, c);
        }
        // the microphone hears a 440 Hz tone, in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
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
                short[] s = new short[size / 2];
                readInShortArray(s, 0, s.length, blocking);
                ByteBuffer.wrap(a, off, size).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(s);
                return s.length * 2;
            }

            @Override
            public int readInDirectBuffer(ByteBuffer b, int size, boolean blocking) {
                byte[] a = new byte[size];
                int r = readInByteArray(a, 0, size, blocking);
                b.put(a, 0, r);
                return r;
            }

            void pace(int samples) {
                try {
                    Thread.sleep(Math.max(1, samples * 1000L / 44100));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    private DeviceHost(ActivityController<MainActivity> c) {
        controller = c;
        c.setup().visible();
        activity = c.get();
        renderer = MainRenderer.theRenderer;
        last = this;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefListener = (p, key) -> prefChanges.add(key + "=" + p.getAll().get(key));
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        // a display frame lays the window out, so the GL surface has its size
        shadowOf(Looper.getMainLooper()).idleFor(FRAME_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        View gl = activity.mView;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, gl.getWidth(), gl.getHeight());
        frames(1);
    }

    /** runs what is due on the main looper now */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** n frames of the GL thread, each after 1/30 s of clock (timers and animations run) */
    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
            cameraFrame();
            renderer.onDrawFrame(null);
            idle();
        }
    }

    /** frames until cond holds, at most max; background work gets real time between frames */
    public boolean until(BooleanSupplier cond, int max) {
        for (int i = 0; i < max; i++) {
            if (cond.getAsBoolean())
                return true;
            frames(1);
            try {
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

    public View view(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return id == 0 ? null : activity.findViewById(id);
    }

    /** a user's tap on the view with this id name; false (nothing happens) if it is hidden or disabled */
    public boolean click(String idName) {
        View v = view(idName);
        if (v == null)
            throw new IllegalArgumentException("no view " + idName);
        return click(v);
    }

    public boolean click(View v) {
        if (!v.isShown() || !v.isEnabled())
            return false;
        v.performClick();
        idle();
        return true;
    }

    /** a user's tap on the text (or content description) shown in the newest window holding it: dialogs, popups, the screen */
    public boolean clickText(String text) {
        List<View> roots = rootViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = findText(roots.get(i), text);
            if (v != null) {
                if (!v.isEnabled())
                    return false;
                while (!v.isClickable() && v.getParent() instanceof View)
                    v = (View) v.getParent();
                return click(v);
            }
        }
        return false;
    }

    static List<View> rootViews() {
        try {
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
        float x = r.origin.x + r.size.width / 2 - m.offset.x, y = r.origin.y + r.size.height / 2;
        tap(x * v.contentScaleFactor, (v.frame.size.height - y) * v.contentScaleFactor);
    }

    /** a tap on a shown view at a fraction (fx, fy) of its width and height, e.g. a slider's position */
    public void tapOn(View v, float fx, float fy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        tap(at[0] + fx * v.getWidth(), at[1] + fy * v.getHeight());
    }

    /** a tap on the window at pixel (x, y) from the top left */
    public void tap(float x, float y) {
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

    private void touch(MotionEvent e) {
        activity.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    /** the system Back key */
    public void back() {
        activity.onBackPressed();
        idle();
    }

    /** the screen the app asked to start last, or null */
    public Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** starts another screen of the app, as the system does for the intent */
    public <T extends Activity> T open(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().visible().get();
        idle();
        return a;
    }

    /** the user's answer to the last permission request (the app's onRequestPermissionsResult) */
    public void answerPermissions(boolean granted) {
        ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        int[] res = new int[r.requestedPermissions.length];
        Arrays.fill(res, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted)
            shadowOf(activity.getApplication()).grantPermissions(r.requestedPermissions);
        activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, res);
        idle();
    }

    public static List<String> toasts() {
        List<String> l = new ArrayList<>();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            CharSequence s = field(t, "mText");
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
        List<String> l = n == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(n));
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
        return s == null ? "none" : s.getClass().getSimpleName() + " page " + PhotoBoothView.theView.viewPager.getCurrentItem();
    }

    /** the menu page holding the effect listed as name (its simple class name), or -1 */
    public int pageOf(String name) {
        MenuScene m = MenuScene.theMenuScene;
        for (int i = 0; i < m.views.size(); i++) {
            StandardEffect e = m.views.get(i).effect;
            if (e != null && m.views.get(i).favorite == null && !m.views.get(i).plain && effectName(e).split("/")[0].equals(name))
                return m.favoritePageCount + i / m.effectViewsPerPage;
        }
        return -1;
    }

    /** swipes the menu to the page (as a finished swipe leaves it) */
    public void showPage(int page) {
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
            if (cx < 0 || cx > v.frame.size.width)
                continue;
            tap(cx * v.contentScaleFactor, (v.frame.size.height - cy) * v.contentScaleFactor);
            return until(() -> MainRenderer.scene instanceof EffectScene, 60);
        }
        return false;
    }

    /** a screen's window with its dialogs and popups as Robolectric draws them (the GL surface stays empty), as a PNG */
    public static void screenshot(Activity a, File f) throws java.io.IOException {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        for (View w : rootViews()) {
            android.content.Context x = w.getContext();
            while (x instanceof android.content.ContextWrapper && !(x instanceof Activity))
                x = ((android.content.ContextWrapper) x).getBaseContext();
            if (w == root || x != a || !w.isShown())
                continue;
            int[] at = new int[2];
            w.getLocationOnScreen(at);
            c.save();
            c.translate(at[0], at[1]);
            w.draw(c);
            c.restore();
        }
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
