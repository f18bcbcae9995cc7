/*
 * Runs each frame on the GL thread and the capture buttons and touches on the UI thread; the two
 * sides share the volatile flags, pw and currentVideoWriter. A frame holds the source handler's
 * frame lock throughout. In order, it computes a capped time step, runs any queued source init,
 * starts a due picture, begins the source frame and advances the scene. It then renders a picture
 * if one is ready, draws either a video frame plus its screen copy or the plain screen, and
 * releases a finished video writer. A picture moves from pictureDue to a PictureWriter in pw, then
 * to savingPicture until doneSavingPicture clears it.
 */
package com.jalletor.megaphoto;

import android.content.SharedPreferences;
import android.media.MediaActionSound;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.jalletor.megaphoto.texture.RenderTexture;
import com.jalletor.megaphoto.texture.Texture;
import com.jalletor.megaphoto.texture.TextureCache;
import com.jalletor.megaphoto.texture.TextureFile;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Owns the current scene and runs the frame loop: one source frame, the time step, and the scene
 * drawn to the screen, a picture or the video. It also turns touches into scene calls and runs the
 * picture, self-timer and video buttons. The three Renderer callbacks run on the GL thread, every
 * other method on the UI thread.
 */
public class MainRenderer implements GLSurfaceView.Renderer {
    static final String TAG = "MainRenderer";

    /**
     * Set by the constructor, so the static switchScenes works only after a renderer has been
     * built; it refers to the most recently built one.
     */
    static volatile MainRenderer theRenderer;

    /** the current scene */
    static volatile Scene scene;

    MainActivity activity;
    MyGLSurfaceView glView;
    PhotoBoothView view;
    MenuScene menuScene;
    CGSize screenSize;
    /**
     * Zero means there is no previous frame, so the next frame gets a time step of 0; surface
     * creation and onResume reset it.
     */
    long lastFrameTime;
    /**
     * sourceInitPending is raised on the UI thread and consumed on the GL thread; closed lets
     * onDestroy skip a second close.
     */
    volatile boolean sourceInitPending, closed;

    // pictures: seconds left on the self-timer, then due, then rendered, then saved
    int timerCount;
    /**
     * pictureDue is set on the UI thread and cleared by startPicture on the GL thread.
     * savingPicture stays true from renderPicture until doneSavingPicture, and it blocks new
     * picture requests meanwhile.
     */
    volatile boolean pictureDue, savingPicture;
    /**
     * Non-null from startPicture until renderPicture takes it, so it marks a picture still waiting
     * to be drawn.
     */
    PictureWriter pw;
    /**
     * When waitForStill is true, the picture is drawn only on a frame where beginFrame reports a
     * still.
     */
    boolean waitForStill, logoOnPicture;
    final Handler timerHandler = new Handler(Looper.getMainLooper());
    final MediaActionSound shutterSound = new MediaActionSound();

    // video
    volatile VideoWriter currentVideoWriter;
    boolean logoOnVideo;
    /**
     * The last whole second shown on the recording clock, so the UI text is posted only when the
     * second changes.
     */
    int shownSecond;

    // touches
    VelocityTracker velocityTracker;
    /**
     * Reset to 0 after a double tap, so a third quick tap counts as a single tap rather than
     * another double.
     */
    long lastTapTime;
    float lastTapX, lastTapY;
    /**
     * pinching means a second finger landed on a scene without multi-touch. pinchReset makes the
     * next move only record the angle and spacing, with no rotateBy call.
     */
    boolean pinching, pinchReset;
    float pinchAngle, pinchDistance;

    /**
     * The menu scene becomes the current scene and draw scene before any surface exists; its
     * sceneSize is filled in later by onSurfaceChanged.
     */
    public MainRenderer(MainActivity activity, MyGLSurfaceView glView) {
        theRenderer = this;
        this.activity = activity;
        this.glView = glView;
        view = new PhotoBoothView(glView);
        view.setActivity(activity);
        // the display size until the surface reports its own: layout callbacks read the frame first
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        view.resize(dm.widthPixels, dm.heightPixels);
        MenuScene.createEffects();
        menuScene = new MenuScene(view);
        scene = menuScene;
        view.drawScene = menuScene;
        menuScene.setupForCurrentScene();
    }

    /**
     * Swaps the current scene; a scene without its own size gets the screen size, which stays null
     * until onSurfaceChanged has run.
     */
    static void switchScenes(Scene s) {
        MainRenderer r = theRenderer;
        scene = s;
        r.view.drawScene = s;
        if (s.sceneSize == null)
            s.sceneSize = r.screenSize;
        // Scene setup touches views, so it is posted to the UI thread, whichever thread called
        // this.
        r.activity.runOnUiThread(s::setupForCurrentScene);
    }

    // ---------- GL thread

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The framebuffer bound when the surface is created is remembered as the screen target;
        // every later screen draw rebinds it.
        int fb[] = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, fb, 0);
        view.defaultFramebuffer = fb[0];
        // names from an earlier context are gone
        if (Shader.shaderCache != null)
            Shader.surfaceCreated();
        // Textures, menu resources and the source all rebuild their GL objects for the new
        // context.
        TextureCache.theCache().recreate();
        MenuScene.surfaceCreated();
        SourceHandler h = SourceHandler.theHandler();
        synchronized (h.frameLock) {
            h.surfaceCreated();
        }
        lastFrameTime = 0;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        // The size reaches the view, the viewport and every scene size before the source init and
        // handleResize read them.
        screenSize = CGSize.Make(w, h);
        view.resize(w, h);
        GLES20.glViewport(0, 0, w, h);
        scene.sceneSize = menuScene.sceneSize = menuScene.effectScene.sceneSize = screenSize;
        SourceHandler sh = SourceHandler.theHandler();
        synchronized (sh.frameLock) {
            // Clearing the flag under the same lock as the direct init stops the next frame from
            // initialising the source a second time.
            sourceInitPending = false;
            sh.initSource();
        }
        scene.handleResize();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        SourceHandler h = SourceHandler.theHandler();
        synchronized (h.frameLock) {
            long now = SystemClock.uptimeMillis();
            // Elapsed seconds, capped at 0.1: a 16 ms frame gives 0.016, a 2 s stall gives 0.1,
            // and the first frame after a reset gives 0.
            float dt = (lastFrameTime == 0) ? 0 : Math.min((now - lastFrameTime) / 1000f, .1f);
            lastFrameTime = now;
            if (sourceInitPending) {
                sourceInitPending = false;
                h.initSource();
            }
            // Paired with flushOldScratchBuffers at the end of the frame, which releases the
            // scratch buffers this frame did not use.
            RenderTexture.markScratchBuffersUnused();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, view.defaultFramebuffer);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_BLEND);
            Source src = h.mainSource;
            // Screen defaults for the source; the picture and video paths change them and
            // renderVideoFrame restores them.
            src.yFlip = 1;
            src.destFrameBuffer = view.defaultFramebuffer;
            Scene sc = scene;
            // Starting the picture before beginFrame means that, with no still awaited, this same
            // frame is drawn as the picture.
            if (pictureDue)
                startPicture(sc, src);
            boolean still = h.beginFrame();
            sc.advanceTime(dt, System.nanoTime());
            // The picture is drawn before the screen or video, from the same advanced scene state.
            if (pw != null && (!waitForStill || still))
                renderPicture(sc, src);
            VideoWriter vw = src.videoWriter;
            // A paused or not yet recording writer falls through to the plain screen draw.
            if (vw != null && vw.recordingFrames() && !vw.paused) {
                updateRecordingClock(vw);
                renderVideoFrame(sc, src, vw);
            } else
                renderScreen(sc, src);
            // Runs every frame, so a recording that finishes while no frame records is still
            // cleaned up.
            cleanUpWriter(src);
            h.endFrame();
            RenderTexture.flushOldScratchBuffers();
        }
    }

    /** clears the bound target and draws the scene into it */
    void drawTarget(Scene sc, Source src, int fb, int yFlip, CGSize size) {
        // Changes the source target, the flip and sc.sceneSize; each caller must restore them for
        // the screen afterwards.
        src.destFrameBuffer = fb;
        src.yFlip = yFlip;
        sc.sceneSize = size;
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // A failing scene draw is logged and reported, and the frame still finishes, including
        // endFrame and the buffer flush.
        try {
            sc.draw();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    void renderScreen(Scene sc, Source src) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, view.defaultFramebuffer);
        GLES20.glViewport(0, 0, (int) screenSize.width, (int) screenSize.height);
        drawTarget(sc, src, view.defaultFramebuffer, 1, screenSize);
        // Overlays drawn after the scene reach only the screen.
        sc.drawPostRecording();
    }

    /** the picture becomes due: a still is asked for, or the next frame is the picture */
    void startPicture(Scene sc, Source src) {
        // Cleared first, so one request yields exactly one writer.
        pictureDue = false;
        PictureWriter p = new PictureWriter();
        p.view = view;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // High resolution needs both the scene's support and the user preference.
        p.highResolution = sc.supportsHighResolution() && prefs.getBoolean("highResolutionPhotos", false);
        logoOnPicture = prefs.getBoolean("logoOnPictures", false);
        src.takingPictureOrVideo = true;
        // takePicture is called only for high resolution, because of the short-circuit; the frame
        // waits for a still only when it returns true.
        waitForStill = p.highResolution && src.takePicture();
        // a still taken by the camera makes its own shutter sound
        p.needsShutterSound = !waitForStill;
        pw = p;
    }

    /**
     * Draws the scene into the picture's framebuffer. With yFlip -1 the rows are stored top first,
     * so the read pixels are in image order.
     */
    void renderPicture(Scene sc, Source src) {
        PictureWriter p = pw;
        // Taken and cleared at once, so each writer is rendered only once.
        pw = null;
        if (p.needsShutterSound)
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        p.createFb();
        drawTarget(sc, src, p.fb, -1, p.size);
        if (logoOnPicture)
            drawLogo(p.size);
        // Rebinds the picture framebuffer before finishPicture, whatever binding the scene draw
        // left.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, p.fb);
        savingPicture = true;
        p.finishPicture();
        // The capture flag stays up only while a video writer is still attached to the source.
        src.takingPictureOrVideo = src.videoWriter != null;
    }

    /** records one frame, then shows it on screen in the centred effect rect */
    void renderVideoFrame(Scene sc, Source src, VideoWriter vw) {
        // The frame is drawn upside-down into the writer's inverted framebuffer and recorded
        // before anything reaches the screen.
        vw.setVideoFb();
        drawTarget(sc, src, vw.fbInverted, -1, vw.size);
        if (logoOnVideo)
            drawLogo(vw.size);
        vw.recordFrame();

        // Restores the screen target and size, then shows the recorded frame in the centred effect
        // rect rather than drawing the scene again.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, view.defaultFramebuffer);
        src.destFrameBuffer = view.defaultFramebuffer;
        src.yFlip = 1;
        sc.sceneSize = screenSize;
        GLES20.glViewport(0, 0, (int) screenSize.width, (int) screenSize.height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        view.setFlippedViewport(menuScene.effectScene.centeredEffectRectWithCorrectAspect(false));
        vw.copyFrame();
        // The full viewport is restored, so the overlays cover the whole screen and stay out of
        // the video.
        GLES20.glViewport(0, 0, (int) screenSize.width, (int) screenSize.height);
        sc.drawPostRecording();
    }

    /** stamps the logo at the bottom right of a capture target whose rows are stored top first */
    void drawLogo(CGSize size) {
        Texture logo = TextureFile.cachedTextureFile("watermark.png");
        logo.getName();
        // The logo is a quarter of the shorter side wide, with a margin of a tenth of that: for
        // 1920x1080, w is 270 and m is 27, so the centre x is 1920 - 135 - 27 = 1758.
        float w = Math.min(size.width, size.height) / 4, m = w / 10;
        GLES20.glViewport(0, 0, (int) size.width, (int) size.height);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // drawTexture uses the program last bound, which must be the 2D variant
        Shader.getSimpleTextureShader().useProgram(false);
        // the negative height puts the scene's first rows at the image top
        view.drawTexture(logo, CGSize.Make(size.width, -size.height),
                CGPoint.Make(size.width - w / 2 - m, logo.aspectRatio * w / 2 + m - size.height), w);
    }

    void updateRecordingClock(VideoWriter vw) {
        final int d = vw.duration();
        // Skips the UI post while paused or within the same second.
        if (d == shownSecond || vw.paused)
            return;
        shownSecond = d;
        // Minutes and seconds: 75 s shows as 01:15.
        activity.runOnUiThread(() -> view.recordingTimerView.setText(String.format("%02d:%02d", d / 60, d % 60)));
    }

    /** once a recording stops, frees its framebuffer and ends the capture state */
    void cleanUpWriter(Source src) {
        VideoWriter cw = currentVideoWriter;
        // Waits while the source still holds a writer that is not done; a detached or finished
        // writer gets cleanup.
        if (cw == null || (src.videoWriter != null && !cw.isDone()))
            return;
        cw.cleanup();
        if (src.videoWriter == null) {
            // A pending picture keeps the capture flag raised.
            if (pw == null)
                src.takingPictureOrVideo = false;
            // The writer is forgotten only once it is done, so takeVideoRequested keeps treating
            // it as active until then.
            if (cw.isDone())
                currentVideoWriter = null;
        }
    }

    // ---------- UI thread

    public boolean onTouchEvent(MotionEvent e) {
        Scene sc = scene;
        // Touches that arrive before the view has a frame are consumed and ignored.
        if (view.frame == null)
            return true;
        int action = e.getActionMasked();
        int index = e.getActionIndex();
        // Multi-touch scenes get raw pointer events; the other scenes get taps, drags and
        // pinch-rotations.
        boolean multi = sc.wantMultiTouch();
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(e);
        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            // a second tap close to the first and soon after it is a double tap
            boolean twice = e.getEventTime() - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()
                    && Math.hypot(e.getX() - lastTapX, e.getY() - lastTapY) < ViewConfiguration.get(activity).getScaledDoubleTapSlop();
            lastTapTime = twice ? 0 : e.getEventTime();
            lastTapX = e.getX();
            lastTapY = e.getY();
            // A new gesture always starts out of pinch mode.
            pinching = false;
            CGPoint p = point(e, 0);
            sc.tapAtPoint(p, twice ? 2 : 1);
            if (multi)
                sc.touch(new UITouch(e, 0), point(e, 0));
            break;
        }
        case MotionEvent.ACTION_POINTER_DOWN:
            if (multi)
                sc.touch(new UITouch(e, index), point(e, index));
            // On a scene without multi-touch, a second finger turns the gesture into a pinch, and
            // the next move only sets the baseline.
            pinching = !multi;
            pinchReset = true;
            break;
        case MotionEvent.ACTION_MOVE:
            if (multi) {
                for (int i = 0; i != e.getPointerCount(); i++)
                    sc.touchMoved(new UITouch(e, i), point(e, i));
            } else if (!pinching)
                sc.dragToPoint(point(e, 0));
            else if (e.getPointerCount() >= 2) {
                // pinch and rotate: change of the finger-to-finger angle and spacing
                CGPoint p0 = point(e, 0), p1 = point(e, 1);
                float angle = (float) Math.atan2(p1.y - p0.y, p1.x - p0.x);
                float distance = (float) Math.hypot(p1.x - p0.x, p1.y - p0.y);
                if (!pinchReset) {
                    // Wraps the angle change into plus or minus pi: going from 3.1 to -3.1 rad is
                    // a raw -6.2, corrected to about +0.083.
                    float da = angle - pinchAngle;
                    if (da > Math.PI)
                        da -= 2 * Math.PI;
                    else if (da < -Math.PI)
                        da += 2 * Math.PI;
                    // The spacing change is in points, because point() already divides by the
                    // scale.
                    sc.rotateBy(da, distance - pinchDistance);
                }
                pinchReset = false;
                pinchAngle = angle;
                pinchDistance = distance;
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            if (multi)
                sc.touchDone(new UITouch(e, index));
            // Lifting any finger resets the baseline, so the remaining pair does not jump.
            pinchReset = true;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (multi)
                sc.touchDone(new UITouch(e, 0));
            if (action == MotionEvent.ACTION_UP)
                sc.tapUpAtPoint(point(e, 0));
            // fling velocity in points per second, y up
            velocityTracker.computeCurrentVelocity(1000);
            // Pixels per second become points per second, and y is negated to match the y-up
            // points.
            sc.dragDone(velocityTracker.getXVelocity() / view.contentScaleFactor,
                    -velocityTracker.getYVelocity() / view.contentScaleFactor);
            // The tracker is recycled at the end of each gesture and obtained again at the next
            // event.
            velocityTracker.recycle();
            velocityTracker = null;
            break;
        }
        return true;
    }

    /** pointer i in points, y up */
    CGPoint point(MotionEvent e, int i) {
        // Example: frame height 800, scale 2 and pixel y 100 give a point y of 800 - 50 = 750.
        return CGPoint.Make(e.getX(i) / view.contentScaleFactor,
                view.frame.size.height - e.getY(i) / view.contentScaleFactor);
    }

    /** self-timer seconds, 0 when off */
    int getTimerDuration() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The duration is stored as a string preference; the default "0" means no timer.
        return Integer.parseInt(prefs.getString("selfTimerDuration", "0"));
    }

    /**
     * With a 3 s timer, takePictureRequested shows 3, then the ticks show 2 and 1, and the third
     * tick makes the picture due, 3 s after the request.
     */
    final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            if (--timerCount > 0) {
                activity.showMomentaryText(String.valueOf(timerCount), 124);
                timerHandler.postDelayed(this, 1000);
            } else {
                pictureDue = true;
                // Asks the GL thread for a frame, where pictureDue is consumed.
                glView.requestRender();
            }
        }
    };

    void cancelTimer() {
        timerHandler.removeCallbacks(timerTick);
        // A zero count releases the timer guard in takePictureRequested and back.
        timerCount = 0;
    }

    void takePictureRequested() {
        // Ignored during a countdown, a due, pending or saving picture, or a recording.
        if (timerCount > 0 || pictureDue || pw != null || savingPicture || SourceHandler.theHandler().recording)
            return;
        int d = getTimerDuration();
        if (d > 0) {
            timerCount = d;
            activity.showMomentaryText(String.valueOf(d), 124);
            timerHandler.postDelayed(timerTick, 1000);
        } else
            pictureDue = true;
        glView.requestRender();
    }

    void doneSavingPicture() {
        savingPicture = false;
    }

    /** starts a recording, or stops the one running */
    void takeVideoRequested() {
        VideoWriter vw = currentVideoWriter;
        // While a writer is active and not done, the button only stops it; a writer that is not
        // recording ignores the press.
        if (vw != null && !vw.isDone()) {
            if (vw.isRecording())
                vw.stopRecording();
            return;
        }
        // No video can start while a picture is counting down, due or pending.
        if (timerCount > 0 || pictureDue || pw != null)
            return;
        vw = new VideoWriter();
        vw.initializeMovieWithSize(view.sizeWithCorrectAspect(view.frame.size, true));
        logoOnVideo = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("logoOnVideos", false);
        // Reset so the clock updates from the first second of the new recording.
        shownSecond = 0;
        SourceHandler h = SourceHandler.theHandler();
        h.recording = true;
        h.suppressUI = true;
        // Attaching the writer to the source is what sends later frames down the video path in
        // onDrawFrame.
        h.mainSource.videoWriter = vw;
        h.mainSource.takingPictureOrVideo = true;
        currentVideoWriter = vw;
        vw.startRecording();
    }

    void pauseRecording() {
        VideoWriter vw = currentVideoWriter;
        if (vw != null && vw.isRecording())
            vw.pauseRecording();
    }

    void queueSourceSurfaceInit() {
        // runs at the start of the next frame, when a GL context is current
        sourceInitPending = true;
        glView.requestRender();
    }

    boolean back() {
        // Back first cancels a running countdown before the scene gets it.
        if (timerCount > 0) {
            cancelTimer();
            return true;
        }
        return scene.back();
    }

    void stopTutorial() {
        menuScene.effectScene.stopTutorial();
    }

    void maybeShowAd() {
        scene.maybeShowAd();
    }

    void onResume() {
        closed = false;
        // Zeroes the time step after a pause and queues the source init for the next frame.
        lastFrameTime = 0;
        queueSourceSurfaceInit();
    }

    /** the GL thread is already paused, so no GL calls here */
    void close() {
        closed = true;
        cancelTimer();
        pictureDue = false;
        Source src = SourceHandler.theHandler().mainSource;
        // Drops a pending picture, and tells a camera source to stop waiting for its still.
        if (pw != null) {
            pw = null;
            if (src instanceof CameraSource)
                ((CameraSource) src).waitingForPicture = false;
        }
        VideoWriter vw = currentVideoWriter;
        if (vw != null && vw.isRecording())
            vw.stopRecording();
        // The capture flag stays up only if a writer is still attached.
        src.takingPictureOrVideo = src.videoWriter != null;
        src.stop();
    }

    void onDestroy() {
        // Closes first if that has not happened; the shutter sound cannot play after release.
        if (!closed)
            close();
        shutterSound.release();
    }
}
