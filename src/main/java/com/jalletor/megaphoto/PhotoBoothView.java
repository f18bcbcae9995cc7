/*
 * Keeps the state of the photo booth's main screen: it caches the activity's buttons and panels,
 * switches those controls in response to video recording notifications, works out viewport sizes
 * from an aspect preference, draws textured quads with OpenGL ES 2.0, and animates a captured
 * photo toward the gallery button. One instance is reachable through the static theView;
 * constructing a new one unregisters the previous instance's recording observers and registers its
 * own. setActivity has to run before the recording handlers, because they use the views it looks
 * up. resize has to run before the size and viewport math, because that math reads
 * contentScaleFactor, width and height.
 */
package com.jalletor.megaphoto;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalletor.megaphoto.texture.Texture;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Observable;
import java.util.Observer;

/**
 * Acts as its own animation listener, so the end of the flying-photo animation comes back to
 * onAnimationEnd, which removes the temporary image view.
 */
public class PhotoBoothView implements Animation.AnimationListener {
    public static final boolean logging = false;

    /** recording timer view */
    public TextView recordingTimerView;

    /** only one instance of this class; this is convenient way access it */
    public static PhotoBoothView theView;

    /** width of the view */
    int width;

    /** height of the view */
    int height;

    /** frame of the view, in points */
    CGRect frame;

    /** number of pixels per dot on screen */
    public float contentScaleFactor;

    /** toolbar height */
    int toolbarHeight;

    /** drawing scene */
    public Scene drawScene;

    public String logInfo;

    /** view we're drawing to */
    View view;

    /** bounds of entire view */
    public CGRect effectRect;

    /** rect used for touches */
    public CGRect effectRectForTouches;

    /** when true, draw behind toolbar */
    public boolean drawBehindToolbar = true;

    /** when true, the setup button acts as a pause button */
    public boolean setupButtonIsPause = false;

    /** when true, scale to fill the entire view */
    public boolean scaleToFillView;

    /** default frame buffer */
    public int defaultFramebuffer;

    /** used after activity created */
    public MainActivity activity;

    /** debugging tag */
    final static String TAG = "PhotoBoothView";

    /** directions view */
    public TextView directionsView;

    /** slider view */
    public ViewGroup sliderView;

    /** vignette slider view */
    public ViewGroup vignetteSliderView;

    public BaseBarView blurView;

    public AdjustView adjustView;

    /** timer view */
    public TimerView timerView;

    public AutoResizeTextView timerTextView;

    /** slider control */
    public SeekBar slider;

    /** vignette slider control */
    public SeekBar vignetteSlider;

    /** camera swap button */
    public ImageButton cameraSwapButton;

    /**
     * setActivity assigns every one of these by resource id; embeddedButton comes from
     * layerButton, frameButton from framesButton, setupButton from settingsButton,
     * videoSelectButton from movieButton and photosButton from galleryButton.
     */
    public ImageButton setupButton, videoSelectButton, photosButton,
            vignetteButton, embeddedButton, takePictureButton, frameButton,
            menuButton, expandButton, backgroundButton, stickerButton,
            timerButton, blurButton, adjustButton, cropButton, audioButton,
            favoriteButton;

    /**
     * The toolbar's height is read in sizeWithCorrectAspect and converted to points to set
     * toolbarHeight.
     */
    public BaseBarView toolbar, headerView, footerView;

    public ViewPager viewPager;
    public CirclePageIndicator pageIndicator;
    public MenuScrollView scrollView;
    /**
     * May be null; the recording handlers check it before hiding it during recording and showing
     * it again afterwards.
     */
    public View adView;

    static {
        // Runs once when the class is initialized, so the native methods below are bound before
        // any of them can be called.
        System.loadLibrary("photobooth");
    }

    /** load an image */
    static native int loadImage(byte data[], int len, int bpp, int w, int h,
                                int rowbytes, int mask[]);

    /** write a picture */
    static native int writePicture(String filename, int w, int h);

    /** read a picture */
    static native int readPicture(int w, int h);

    /** free a picture */
    static native int freePicture();

    /** create a thumbnail */
    static native int createThumbnail(Bitmap b, int w, int h);

    static native int loadTexture(byte[] b, int size);

    /** constructor */
    PhotoBoothView(View cv) {
        view = cv;
        // Later instances replace the static reference and unregister the observers of the
        // instance they replace.
        if (theView != null)
            theView.removeRecordingObservers();
        theView = this;
        // The view scales to fill by default.
        scaleToFillView = true;

        // register for video recording notifications
        VideoWriter.recordingWillStart.addObserver(willStartObserver = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                recordingWillStart();
            }
        });
        VideoWriter.recordingWillStop.addObserver(willStopObserver = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                recordingWillStop();
            }
        });
        VideoWriter.recordingDidStop.addObserver(didStopObserver = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                recordingDidStop();
            }
        });
        VideoWriter.recordingPaused.addObserver(pausedObserver = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                recordingPaused();
            }
        });
        VideoWriter.recordingUnpaused.addObserver(unpausedObserver = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                recordingUnpaused();
            }
        });
    }

    /** observers registered for video recording notifications */
    private Observer willStartObserver, willStopObserver, didStopObserver, pausedObserver,
            unpausedObserver;

    /** unregister this instance's video recording observers */
    private void removeRecordingObservers() {
        // deleteObserver matches by identity, so only this instance's observers are removed and
        // those of other listeners stay registered.
        VideoWriter.recordingWillStart.deleteObserver(willStartObserver);
        VideoWriter.recordingWillStop.deleteObserver(willStopObserver);
        VideoWriter.recordingDidStop.deleteObserver(didStopObserver);
        VideoWriter.recordingPaused.deleteObserver(pausedObserver);
        VideoWriter.recordingUnpaused.deleteObserver(unpausedObserver);
    }

    // ---------- video recording notifications

    /** notification: recording will start */
    @SuppressWarnings("unused")
    void recordingWillStart() {
        // The gear icon becomes a pause icon and setupButtonIsPause records that the button now
        // pauses rather than opens setup; recordingDidStop restores both.
        setupButton.setImageResource(R.drawable.pause);
        setupButtonIsPause = true;
        // Choosing another video and opening the gallery are blocked while recording, and camera
        // swapping is hidden.
        setImageButtonEnabled(videoSelectButton, false);
        setImageButtonEnabled(photosButton, false);
        setHidden(cameraSwapButton, true);
        setHidden(recordingTimerView, false);
        // The timer text is reset so a new recording never shows the previous elapsed time.
        recordingTimerView.setText("00:00");
        if (adView != null)
            adView.setVisibility(View.INVISIBLE);
    }

    /** notification: recording paused */
    @SuppressWarnings("unused")
    void recordingPaused() {
        // While paused the button shows resume; recordingUnpaused puts the pause icon back.
        setupButton.setImageResource(R.drawable.resume);
    }

    /** notification: recording unpaused */
    @SuppressWarnings("unused")
    void recordingUnpaused() {
        setupButton.setImageResource(R.drawable.pause);
    }

    /** notification: recording will stop */
    @SuppressWarnings("unused")
    void recordingWillStop() {
        // Stopping happens in two phases: here video select is re-enabled and taking a picture is
        // disabled until recordingDidStop enables it again.
        setImageButtonEnabled(videoSelectButton, true);
        setImageButtonEnabled(takePictureButton, false);

        // Detaches the writer from the main source and lets the handler's UI show again before the
        // stop completes.
        SourceHandler.theHandler().mainSource.videoWriter = null;
        SourceHandler.theHandler().suppressUI = false;
    }

    /** notification: recording did stop */
    @SuppressWarnings("unused")
    void recordingDidStop() {
        // Undoes everything recordingWillStart changed, and re-enables the picture button that
        // recordingWillStop disabled.
        setImageButtonEnabled(takePictureButton, true);
        setImageButtonEnabled(photosButton, true);
        setupButtonIsPause = false;
        setupButton.setImageResource(R.drawable.gear);
        setImageButtonEnabled(videoSelectButton, true);
        // The camera swap button comes back only if the current main source can swap cameras, not
        // unconditionally.
        setCameraSwapButtonVisibility();
        setHidden(recordingTimerView, true);
        if (adView != null)
            adView.setVisibility(View.VISIBLE);
        // The handler's recording flag is cleared last, after all controls are restored.
        SourceHandler.theHandler().recording = false;
    }

    /** set hidden based on boolean */
    void setHidden(View v, boolean hidden) {
        // The null guard lets callers pass views that have not been looked up;
        // setImageButtonEnabled has no such guard.
        if (v == null)
            return;

        v.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    /** return number of pixels per dot on screen */
    public float getContentScaleFactor() {
        return contentScaleFactor;
    }

    /** set activity and initialize all views */
    void setActivity(MainActivity a) {
        // Every lookup depends on the activity's content layout already being set; an id missing
        // from that layout leaves its field null.
        activity = a;
        pageIndicator = activity.findViewById(R.id.pageIndicator);
        toolbar = activity.findViewById(R.id.toolbar);
        headerView = activity.findViewById(R.id.headerView);
        footerView = activity.findViewById(R.id.footerView);
        blurView = activity.findViewById(R.id.blurView);
        timerView = activity.findViewById(R.id.timerView);
        adjustView = activity.findViewById(R.id.adjustView);
        sliderView =  activity.findViewById(R.id.sliderView);
        vignetteSliderView = activity.findViewById(R.id.vignetteSliderView);
        slider = activity.findViewById(R.id.slider);
        vignetteSlider = activity.findViewById(R.id.vignetteSlider);
        embeddedButton = activity.findViewById(R.id.layerButton);
        frameButton = activity.findViewById(R.id.framesButton);
        cameraSwapButton = activity.findViewById(R.id.cameraSwapButton);
        takePictureButton = activity.findViewById(R.id.takePictureButton);
        directionsView = activity.findViewById(R.id.directions);
        recordingTimerView = activity.findViewById(R.id.recordingTimerView);
        scrollView = activity.findViewById(R.id.scrollView1);
        viewPager = activity.findViewById(R.id.viewPager1);
        setupButton = activity.findViewById(R.id.settingsButton);
        videoSelectButton = activity.findViewById(R.id.movieButton);
        photosButton = activity.findViewById(R.id.galleryButton);
        vignetteButton = activity.findViewById(R.id.vignetteButton);
        menuButton = activity.findViewById(R.id.menuButton);
        expandButton = activity.findViewById(R.id.expandButton);
        backgroundButton = activity.findViewById(R.id.backgroundButton);
        stickerButton = activity.findViewById(R.id.stickerButton);
        adjustButton = activity.findViewById(R.id.adjustButton);
        blurButton = activity.findViewById(R.id.blurButton);
        timerButton = activity.findViewById(R.id.timerButton);
        cropButton = activity.findViewById(R.id.cropButton);
        audioButton = activity.findViewById(R.id.audioButton);
        favoriteButton = activity.findViewById(R.id.favoriteButton);

        // The recording timer starts hidden and is only shown by recordingWillStart.
        recordingTimerView.setVisibility(View.INVISIBLE);
    }

    /** get bounding box of view */
    public CGRect getBounds() {
        // Both the origin and the size are in points, because resize stores width and height
        // divided by density.
        return CGRect.Make(0, 0, width, height);
    }

    /** get frame of a view, in points */
    CGRect getFrame(View v) {
        // Converts pixel position and size to points by dividing by density; for example x = 300
        // px at density 3 gives 100 points.
        return CGRect.Make(v.getX() / contentScaleFactor, v.getY() / contentScaleFactor,
                v.getWidth() / contentScaleFactor, v.getHeight() / contentScaleFactor);
    }

    /** resize view */
    void resize(final int w, final int h) {
        // Takes the display density as the scale factor and stores the size in points, truncated;
        // for example w = 1080 at density 2.75 gives width 392.
        contentScaleFactor = activity.getResources().getDisplayMetrics().density;
        width = (int) (w / contentScaleFactor);
        height = (int) (h / contentScaleFactor);
        frame = CGRect.Make(0, 0, width, height);
    }

    /** get visible width of view */
    int getWidth() {
        return width;
    }

    /** get visible height of view */
    int getHeight() {
        return height;
    }

    /** return the view we're drawing to */
    public View getView() {
        return view;
    }

    /**
     * Disabled buttons are dimmed to 40% opacity so their state is visible; the button must not be
     * null.
     */
    void setImageButtonEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1.f : 0.4f);
    }

    /**
     * Returns the key unchanged and ignores the comment argument.
     */
    public static String NSLocalizedString(String key, String comment) {
        return key;
    }

    /**
     * Looks up the string resource by id through theView's activity, so theView and its activity
     * must be set; the key is ignored.
     */
    public static String NSLocalizedString(String key, int id) {
        return theView.activity.getResources().getString(id);
    }

    /**
     * Hides the camera swap button whenever the main source reports it cannot swap cameras.
     */
    void setCameraSwapButtonVisibility() {
        Source s = SourceHandler.theHandler().mainSource;
        setHidden(cameraSwapButton, !s.canSwapCameras());
    }

    /**
     * Uses a flip value of 1, so the texture is drawn unmirrored.
     */
    public void drawTexture(Texture texture, CGSize sceneSize, CGPoint location, float width) {
        drawTexture(texture, sceneSize, location, width, 1);
    }

    public void drawTexture(Texture texture, CGSize sceneSize, CGPoint location, float width,
                     int callingYFlip) {
        // The quad's height is the texture's aspectRatio times the requested width, and it is
        // centred on location; for example width 100, aspectRatio 1.5 at (200, 300) gives a rect
        // at (150, 225) of size 100 x 150.
        float height = texture.aspectRatio * width;
        CGRect rect = CGRect.Make(location.x - width / 2, location.y - height / 2, width, height);

        Shader shader = Shader.getSimpleTextureShader();

        // Blending is enabled only for this draw and then turned off, so later draws are not
        // blended.
        GLES20.glEnable(GLES20.GL_BLEND);
        drawRect(rect, sceneSize, shader, texture, callingYFlip);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /** draw a rect with the given shader and optional texture; a negative yFlip mirrors the texture horizontally */
    private void drawRect(CGRect rect, CGSize sceneSize, Shader shader, Texture texture, int yFlip) {
        // With a texture, it is bound to texture unit 1 with linear filtering, and the sampler
        // s_texture is pointed at unit 1 to match.
        GLES20.glUseProgram(shader.program);
        if (texture != null) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getName());
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glUniform1i(shader.uniformWithName("s_texture"), 1);
        }
        int position = shader.attributeWithName("position");
        // tcoord is looked up with the quiet variant because it is only needed when a texture is
        // drawn.
        int tcoord = shader.attributeWithNameQuiet("tcoord");
        StandardEffect.pfEnableVertexAttribArray(position);

        // map scene coordinates to clip space
        float[] matrix = {2.f / sceneSize.width, 0, 0, 0,
                0, 2.f / sceneSize.height, 0, 0,
                0, 0, 1, 0,
                -1, -1, 0, 1};
        GLES20.glUniformMatrix4fv(shader.uniformWithName("matrix"), 1, false, matrix, 0);

        // Identity texture matrices pass the texture coordinates through unchanged.
        float[] identity = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        GLES20.glUniformMatrix3fv(shader.uniformWithName("textureBaseMatrix"), 1, false, identity, 0);
        GLES20.glUniformMatrix3fv(shader.uniformWithName("textureEffectMatrix"), 1, false, identity, 0);

        float left, right;
        // A negative flip swaps the u coordinates of the left and right edges, which mirrors the
        // texture horizontally.
        if (yFlip < 0) {
            left = 1;
            right = 0;
        } else {
            left = 0;
            right = 1;
        }
        // The vertices go (minX, minY), (minX, maxY), (maxX, minY), (maxX, maxY), matched in that
        // order, so minY gets v = 1; the triangle strip turns these four points into two triangles
        // that cover the rect.
        float[] texCoords = {left, 1, left, 0, right, 1, right, 0};

        StandardEffect.loadVertexFloatAttribBuffer(position, 2, 4,
                new float[]{CGRect.GetMinX(rect), CGRect.GetMinY(rect), CGRect.GetMinX(rect), CGRect.GetMaxY(rect),
                        CGRect.GetMaxX(rect), CGRect.GetMinY(rect), CGRect.GetMaxX(rect), CGRect.GetMaxY(rect)});
        StandardEffect.pfEnableVertexAttribArray(position);
        if (texture != null) {
            StandardEffect.loadVertexFloatAttribBuffer(tcoord, 2, 4, texCoords);
            StandardEffect.pfEnableVertexAttribArray(tcoord);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabling the arrays after drawing keeps later draws from reading these buffers.
        StandardEffect.pfDisableVertexAttribArray(position);
        if (texture != null)
            StandardEffect.pfDisableVertexAttribArray(tcoord);
    }

    /**
     * Integer values stored as strings under the aspectRatio preference; ASPECT_FILL_VIEW and
     * ASPECT_FIT_IN_VIEW reach the default branch of sizeWithCorrectAspect and give a ratio of 1.
     */
    public static final int
        ASPECT_MATCH_SCREEN = 0,
        ASPECT_MATCH_SOURCE = 1,
        ASPECT_SQUARE = 2,
        ASPECT_4_3 = 3,
        ASPECT_16_9 = 4,
        ASPECT_4_6 = 5,
        ASPECT_5_7 = 6,
        ASPECT_8_10 = 7,
        ASPECT_FILL_VIEW = 8,
        ASPECT_FIT_IN_VIEW = 9;


    private int aspectRatioSetting;

    /** return aspect ratio setting based on aspectRatio preference */
    public static int getAspectRatioSetting(Activity a) {
        // The preference is stored as a string with default "0", which is ASPECT_MATCH_SCREEN; a
        // non-numeric value makes parseInt throw NumberFormatException.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(a.getApplicationContext());
        String aStr = sharedPref.getString("aspectRatio", "0");
        int aspectSetting = Integer.parseInt(aStr);
        return aspectSetting;
    }

    /** return aspect ratio setting and store in aspectRatioSetting */
    public int getAspectRatioSetting() {
        // Re-reads the preference on every call and caches the result in the field.
        aspectRatioSetting = getAspectRatioSetting(activity);
        return aspectRatioSetting;
    }

    /** calculate the correct size we should use for this size; if forSource is
     * false, we are asking for the main viewport size, which should be based on
     * the source, but if true, it should match the viewport size
     */
    CGSize sizeWithCorrectAspect(CGSize size, boolean forSource) {
        // remember height of toolbar
        toolbarHeight = (int) (toolbar.getHeight() / contentScaleFactor);

        float aspectRatio;

        // Each ratio below is width over height in portrait form, at most 1, and is inverted later
        // for landscape sizes.
        int aspectSetting = getAspectRatioSetting();
        boolean flip = true;

        Source s = SourceHandler.theHandler().mainSource;
        // When sizing the main viewport for a non-camera source, the preference is overridden so
        // the view follows the source's own shape.
        if (!forSource && !s.isCamera()) {
            aspectSetting = ASPECT_MATCH_SOURCE;
        }

        switch (aspectSetting) {
            case ASPECT_MATCH_SCREEN:
                // Uses the view's shape in portrait form; for example 400 x 800 points gives 0.5.
                aspectRatio = (float) width / (float) height;
                if (aspectRatio > 1)
                    aspectRatio = 1 / aspectRatio;
                break;
            case ASPECT_MATCH_SOURCE:
                aspectRatio = s.getAspectRatio();
                // Only camera sources are normalized to portrait and later flipped for landscape;
                // other sources keep their aspect as reported.
                flip = s instanceof CameraSource;
                if (s instanceof CameraSource) {
                    if (aspectRatio > 1)
                        aspectRatio = 1 / aspectRatio;
                }
                break;
            case ASPECT_4_3:
                aspectRatio = 3 / 4.f;
                break;
            case ASPECT_16_9:
                aspectRatio = 9 / 16.f;
                break;
            case ASPECT_8_10:
                aspectRatio = 8 / 10.f;
                break;
            case ASPECT_5_7:
                aspectRatio = 5 / 7.f;
                break;
            case ASPECT_4_6:
                aspectRatio = 4 / 6.f;
                break;
            // Unknown values also fall here, giving a square.
            default:
            case ASPECT_SQUARE:
                aspectRatio = 1;
                break;
        }

        float srcAspectRatio = size.width / size.height;
        // A landscape size inverts the ratio, unless flipping was turned off for a non-camera
        // source.
        if (size.width > size.height && flip) {
            aspectRatio = 1 / aspectRatio;
        }

        // Fits the ratio inside size. For example 1920 x 1080 with 4:3 gives 0.75, inverted to
        // 1.333; 1.778 is not below that, so the result is 1440 x 1080. A 1080 x 1920 size with a
        // square setting gives 0.5625 < 1, so the result is 1080 x 1080.
        if (srcAspectRatio < aspectRatio)
            return CGSize.Make(size.width, size.width / aspectRatio);

        return CGSize.Make(size.height * aspectRatio, size.height);
    }

    /**
     * Never scales up. Each axis gets the factor that would bring it to its minimum, and the
     * larger factor (less shrinking) is used, so neither side drops below its minimum unless it
     * already was. For example 2000 x 1000 with minimum 500 x 500 gives factors 0.25 and 0.5, so
     * 0.5 is used and the result is 1000 x 500, truncated to whole numbers.
     */
    static CGSize scaleSizeWithMinimumSize(CGSize size, CGSize minimumSize) {
        float scale = 1;                             // maximum is 1

        if (size.width > minimumSize.width)
            scale = minimumSize.width / size.width;
        float heightScale = 1;
        if (size.height > minimumSize.height)
            heightScale = minimumSize.height / size.height;
        scale = Math.max(scale, heightScale);

        return CGSize.Make(
                (int) (size.width * scale),
                (int) (size.height * scale));
    }

    // -----------------------------------------------------------------
    // animation listener methods
    // -----------------------------------------------------------------

    ImageView flyingImageView;

    /** show flying photo */
    void makeFlyingPhotoImage(Bitmap bitmap) {
        // A photo still in flight is ended and removed first, so only one flying image exists at a
        // time.
        if (flyingImageView != null)
            onAnimationEnd(null);

        ImageView imageView = new ImageView(activity);

        // set bitmap in view
        imageView.setImageBitmap(bitmap);

        // get layout for whole activity
        RelativeLayout layout = activity.findViewById(R.id.rlayout);

        // create layout to position image view
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // The image view fills the whole layout, so the animation starts from the full-screen
        // photo.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // add image view to layout
        layout.addView(imageView, layoutParams);

        // get gallery button
        View gallery = activity.findViewById(R.id.galleryButton);

        // get location so we can move to it
        int[] location = new int[2];
        // The button's screen coordinates are used as absolute translation deltas from the image's
        // top-left position.
        gallery.getLocationOnScreen(location);

        Animation translate = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, location[0],
                TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, location[1]);

        // animation for scaling image
        Animation scale = new ScaleAnimation(1.f,
                (float) gallery.getWidth() / (float) layout.getWidth(),
                1.f,
                (float) gallery.getHeight() / (float) layout.getHeight());

        // The move and shrink take 500 ms, then the fade runs for the next 500 ms, so the whole
        // set lasts one second.
        translate.setDuration(500);
        scale.setDuration(500);

        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(500);
        fadeOut.setStartOffset(500);

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(scale);
        set.addAnimation(translate);
        set.addAnimation(fadeOut);

        // setFillAfter keeps the final faded, shrunken state until the view is removed, and the
        // listener then calls onAnimationEnd.
        set.setFillAfter(true);
        set.setAnimationListener(this);

        imageView.startAnimation(set);
        flyingImageView = imageView;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The field is cleared before removal, so a second call, such as the one from
        // makeFlyingPhotoImage, returns immediately.
        final View v = flyingImageView;
        if (v == null)
            return;
        flyingImageView = null;
        v.clearFocus();
        ViewGroup parent = (ViewGroup) v.getParent();
        if (parent != null) {
            // The removal is posted rather than done inside the animation callback; the parent is
            // read again when the runnable runs, in case the view was detached in the meantime.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup v2 = (ViewGroup) v.getParent();
                    if (v2 != null)
                        v2.removeView(v);
                }
            });
        }
    }

    void setFlippedViewport(final CGRect rect) {
        // The rect's values are used as given, with no vertical conversion.
        setFlippedViewport(rect.origin.x, rect.origin.y, rect.size.width, rect.size.height);
    }

    void setFlippedViewportGL(CGRect rect) {
        // Converts a top-left-origin rect to GL's bottom-left origin; for example with height 800,
        // y 100 and height 200 become y 500.
        setFlippedViewport(rect.origin.x, height - rect.origin.y - rect.size.height, rect.size.width,
                 rect.size.height);
    }

    /** set the viewport, scaling from view coordinates and flipping vertically when needed */
    void setFlippedViewport(float x, float y, float w, float h) {
        int[] framebuffer = new int[1];
        // The bound framebuffer decides the scaling: offscreen targets scale points to scene
        // pixels, and the default framebuffer scales by display density.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, framebuffer, 0);

        CGSize sceneSize = drawScene.sceneSize;
        float xscale = sceneSize.width / width;
        float yscale = sceneSize.height / height;
        if (framebuffer[0] == defaultFramebuffer) {
            xscale = contentScaleFactor;
            yscale = xscale;
        }
        float vx = x * xscale;
        float vy = y * yscale;
        float vw = w * xscale;
        float vh = h * yscale;
        // Offscreen drawing with a main-source yFlip of 0 or less uses the y value as is;
        // otherwise it is flipped against the scene height, so vy 200 and vh 400 in a 1600-high
        // scene give y 1000.
        if (SourceHandler.theHandler().mainSource.yFlip <= 0 && framebuffer[0] != defaultFramebuffer)
            GLES20.glViewport((int) vx, (int) vy, (int) vw, (int) vh);
        else
            GLES20.glViewport((int) vx, (int) (drawScene.sceneSize.height - vy - vh), (int) vw, (int) vh);
    }

}
