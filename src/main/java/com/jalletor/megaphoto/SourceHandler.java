package com.jalletor.megaphoto;

import android.hardware.Camera;
import android.preference.PreferenceManager;

import java.util.HashSet;

/**
 * Owns the main source and switches between the camera and still images, plus the global mods and
 * the recording and audio state shared by the UI and the video writer. Sources are switched under
 * frameLock, which the renderer holds for each frame, so a switch happens between frames.
 */
public class SourceHandler {
    private static SourceHandler handler;

    /** never null */
    volatile Source mainSource;

    /** true while recording and not paused: overlay menus are neither drawn nor enabled */
    volatile boolean suppressUI;

    volatile boolean recording;

    /** the current content animates by itself */
    volatile boolean needInterFrames;

    /** voice filter index of VoiceChooserDialog */
    int audioFilter;

    /** 0 microphone, 1 none, 2 music, 3 the source's own soundtrack */
    int audioSource;

    final Object frameLock = new Object();

    private final GlobalMods globalMods = new GlobalMods();
    private CameraSource cameraSource;
    /** sources that ran surfaceCreated in the current GL context */
    private final HashSet<Source> initialized = new HashSet<>();

    /**
     * Synchronized, so callers on different threads share one handler.
     */
    static synchronized SourceHandler theHandler() {
        if (handler == null) {
            handler = new SourceHandler();
            // the settings' soundtrack choice; SettingsActivity updates it when changed
            handler.audioSource = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(MainActivity.mainContext).getString("soundtrack", "0"));
            // Without a camera, the start source is a still image.
            handler.mainSource = Camera.getNumberOfCameras() > 0 ? handler.cameraSource() : new ImageSource();
        }
        return handler;
    }

    private CameraSource cameraSource() {
        if (cameraSource == null)
            cameraSource = new CameraSource();
        return cameraSource;
    }

    GlobalMods getGlobalMods() {
        return globalMods;
    }

    void setAudioFilter(int f) {
        audioFilter = f;
    }

    /** switch to the bundled test image */
    void loadTestImage() {
        setSource(new ImageSource());
    }

    /** switch back to the camera */
    void useCamera() {
        // cameraSource() creates the camera source if needed, so the field is set when it is
        // passed on.
        if (mainSource != cameraSource())
            setSource(cameraSource);
    }

    /**
     * Makes s the main source (UI thread). A running capture carries over to the new source. GL
     * set-up of the new source runs on the next frame.
     */
    void setSource(Source s) {
        synchronized (frameLock) {
            Source old = mainSource;
            // The old source is stopped under the lock, so no frame draws it after it stops.
            old.stop();
            // only the camera is used again
            if (old != cameraSource)
                initialized.remove(old);
            // The capture state is carried over, so a recording continues on the new source.
            s.videoWriter = old.videoWriter;
            s.takingPictureOrVideo = old.takingPictureOrVideo;
            mainSource = s;
        }
        // Before the renderer exists, set-up happens in surfaceCreated instead.
        if (MainRenderer.theRenderer != null)
            MainRenderer.theRenderer.queueSourceSurfaceInit();
        if (MainRenderer.scene instanceof EffectScene)
            ((EffectScene) MainRenderer.scene).enableDisableButtons();
    }

    /** a new GL context exists (GL thread) */
    void surfaceCreated() {
        // A new context drops every GL object, so only the main source counts as set up.
        initialized.clear();
        initialized.add(mainSource);
        mainSource.surfaceCreated();
    }

    /** creates the main source's GL objects if needed, then starts it (GL thread) */
    void initSource() {
        Source s = mainSource;
        // add returns false for a source already set up, so surfaceCreated runs once per context
        // while surfaceChanged runs every time.
        if (initialized.add(s))
            s.surfaceCreated();
        s.surfaceChanged();
    }

    /** per-frame start (GL thread); returns true when a separately taken still is drawn */
    boolean beginFrame() {
        Source s = mainSource;
        // hasPicture is read before startFrame, which may change it.
        boolean still = s.hasPicture();
        s.startFrame();
        s.getFrameSize();
        s.frameNumber++;
        StandardEffect.calcAverage();
        return still;
    }

    void endFrame() {
        mainSource.frameDone();
    }
}
