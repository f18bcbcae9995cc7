/*
 * Hosts the main camera and effects screen. onCreate builds the window, the layout, the GL surface
 * view with its renderer, the ad or pro setup, the gallery thumbnail and the stored preferences.
 * Most button handlers forward to mRenderer or to the current MainRenderer.scene. Static fields
 * (mainActivity, mainContext, inVideoMode, the upgrade and credit counters) carry state that other
 * code reads without a reference, and isPro() works only after onCreate has set mainContext.
 * Free-effect grants flow from addBonusEffects to addMoreFreeEffects, and updateUpgradeView reruns
 * them on every resume.
 */
package com.jalletor.megaphoto;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.jalletor.videopreview.GalleryActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends FragmentActivity  {

    /**
     * Set to the current instance in onCreate so other classes can reach the activity statically.
     */
    public static MainActivity mainActivity;

    /**
     * Group requested together under CALL_PERMISSIONS_REQUEST_CODE; the same five are checked for
     * a rationale when any are denied.
     */
    public static final String[] MANDATORY_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Returns the absolute path of the .jpg or .mp4 file that sorts last by path name in
     * Pictures/MegaPhoto, or null when the folder is missing or has no such files.
     */
    String getLatestPhoto() {
        File root = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File mydir = new File(root, "MegaPhoto");
         FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jpg") || name.endsWith(".mp4");
            }
        };
        // listFiles returns null when the directory does not exist, which the next check treats
        // the same as an empty folder.
        File list[] = mydir.listFiles(filter);
        if (list != null && list.length > 0) {
            // File ordering compares paths lexicographically, so the last element is the greatest
            // name, not necessarily the newest by timestamp.
            Arrays.sort(list);
            return list[list.length-1].getAbsolutePath();
        }
        return null;
    }
    /**
     * Scales the bitmap so its shorter side is 72 px, crops the centre square and shows it on the
     * gallery button; the caller keeps ownership of bmp, while the result lives in bmp2 until the
     * next call replaces it.
     */
    public void setImageButton(Bitmap bmp) {
        final int size =  72;
        int width  = bmp.getWidth();
        int height  = bmp.getHeight();

        int sw, sh;

        // Landscape source 400x300: sh = 72 and sw = 400*72/300 = 96, so the crop below starts at
        // x = (96-72)/2 = 12, y = 0; a portrait source mirrors this with sw fixed at 72.
        if (width > height) {
            sh = size;
            sw = width * size / height;
        } else {
            sh = height * size / width;
            sw = size;
        }
        bmp2 = Bitmap.createScaledBitmap(bmp, sw, sh, true);
        // crop the center square and free the scaled intermediate
        Bitmap cropped = Bitmap.createBitmap(bmp2, (sw-size)/2, (sh-size)/2, size, size, null, true);
        bmp2.recycle();
        bmp2 = cropped;

        // The bitmap work may run off the UI thread, so the view update is posted; the runnable
        // reads bmp2 when it runs, not when it is posted.
        runOnUiThread(new Runnable() {
            public void run() {
        ((ImageButton) findViewById(AppResources.id.galleryButton))
                .setImageBitmap(bmp2);
            }
        });
    }

    /**
     * Picks the shutter icon by priority: video mode first, then a non-zero self-timer, then the
     * plain photo button.
     */
    void setPictureButtonImage() {
        if (MainActivity.inVideoMode) {
            PhotoBoothView.theView.takePictureButton.setImageResource(AppResources.drawable.videobutton);
        } else if (mRenderer.getTimerDuration() > 0) {
            PhotoBoothView.theView.takePictureButton.setImageResource(AppResources.drawable.timerbutton);
        } else {
            PhotoBoothView.theView.takePictureButton.setImageResource(AppResources.drawable.photobutton);
        }
    }

    /**
     * Keeps a single dialog and shows it when a message with what == 1 arrives, so a dialog can be
     * set up first and shown later through myHandler; onPause dismisses it.
     */
    private static class AlertDialogHandler extends Handler {
        private static final int ALERT_DIALOG_WHAT = 1;

        private AlertDialog ad = null;

        public void setAlertDialog(AlertDialog ad) {
            this.ad = ad;
        }

        public void dismissAlertDialog() {
            if(ad != null){
                ad.dismiss();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == ALERT_DIALOG_WHAT && ad != null){
                ad.show();
            }
        }
    };
    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that first initialises MainActivity.
     */
    static final Handler myHandler = new AlertDialogHandler();


    /**
     * Target edge in pixels for the gallery thumbnail, used as the stopping bound in
     * getSmallBitmapFrom.
     */
    final int imageButtonSize = 72;
    public static final int CALL_PERMISSIONS_REQUEST_CODE = 232;
    private static final int REQUEST_WRITE_PERMISSION = 786;
    /**
     * Set just before the gallery or settings activity starts; onResume reads it once to decide
     * whether to call maybeShowAd, then clears it.
     */
    static boolean launchedGalleryOrSettings = false;

    static final int US_PURCHASE = 0;
    static int upgradeState = US_PURCHASE;
    public ImageButton colorChoiceButton;
    static public boolean inVideoMode;
    public TextView fpsTextView;
    Bitmap bmp2;
    public MainRenderer mRenderer;
    public MyGLSurfaceView mView;
    /**
     * Pro is decided purely by the installed package name, so the same code serves both builds.
     */
    static public boolean isPro(Context c) {
        return (c.getPackageName().equals("com.jalletor.megaphotopro"));
    };
    static final int AUDIO_PERMISSION_REQUEST_CODE = 3;
    public static Context mainContext;
    static final String TAG = "MainActivity";

    /**
     * Credits needed to unlock the next page, indexed by tapjoyPagesBought, which must therefore
     * stay between 0 and 7.
     */
    static final int tapjoyCreditsNeededTable[] = { 5, 20, 40, 60, 80, 100, 200, 100000 } ;


    static int tapjoyCredits;
    static int tapjoyPagesWanted;
    static int tapjoyPagesBought;
    int tapjoyCreditsNeeded;
    TextView timerLabel;
    static boolean triedToSpendTapjoyCredits;
    /**
     * Depends on mainContext, which is null until onCreate runs.
     */
    public static boolean isPro() {
        return isPro(mainContext);
    };

    static public boolean isKindle() {
        return Build.MANUFACTURER.equals("Amazon");
    }

    static boolean checkingFacebookLikeFromButton;
    static boolean gotUpdatedCredits;
    static boolean upgradeViewDismissed;
    public static GoogleAnalytics googleAnalytics;
    public static Tracker tracker;
    static boolean likedOnFacebook;
    static boolean notifyOfNewEffects;


    /**
     * The GL view pauses before super.onPause and the renderer closes after it; any dialog held by
     * myHandler is dismissed so it does not outlive the pause.
     */
    @Override
    protected void onPause() {
        mView.onPause();
        super.onPause();
        mRenderer.close();
        ((AlertDialogHandler) myHandler).dismissAlertDialog();
    }
    /**
     * Handles two request codes: the mandatory-permission group, which may be re-requested, and
     * code 1, treated as the camera result for a CameraSource.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CALL_PERMISSIONS_REQUEST_CODE: {
                if (!isPermissionsGranted(permissions)) {
                    // shouldShowRequestPermissionRationale exists only from API 23, so older
                    // releases never ask again.
                    if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M) {
                        // Asks again for only the same permissions when a rationale is allowed for
                        // any of them. Otherwise the denial is final, so it does not ask again.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                                || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                || shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                                || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
                                || shouldShowRequestPermissionRationale(Manifest.permission.INTERNET)) {
                            requestPermissions(permissions,
                                    CALL_PERMISSIONS_REQUEST_CODE);
                        }
                    }
                }
                break;
            }
            // Clears the camera source's pending flag whatever the answer; only grantResults[0] is
            // checked, and a grant queues the surface setup on the renderer if one exists, while a
            // denial or empty result falls back to the test image.
            case 1:	 {
                    Source cs = SourceHandler.theHandler().mainSource;
                    if (cs instanceof CameraSource) {
                        ((CameraSource)cs).cameraPermissionPending = false;
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            MainRenderer r = MainRenderer.theRenderer;
                            if (r != null)
                                r.queueSourceSurfaceInit();
                        } else {
                            SourceHandler.theHandler().loadTestImage();
                        }
                    }
            }
        }
    }

    /**
     * Returns true for an empty array, and false as soon as any permission is not granted.
     */
    public boolean isPermissionsGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * Resumes the GL view before the renderer, then refreshes the shutter icon and the upgrade
     * text, and asks PhotoPickerDB to reload.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mView.onResume();
        mRenderer.onResume();
        if (launchedGalleryOrSettings) {
            mRenderer.maybeShowAd();
        }
        launchedGalleryOrSettings = false;
        setPictureButtonImage();

        // Cleared before updateUpgradeView, which calls addBonusEffects and so re-evaluates the
        // credit threshold on every resume.
        gotUpdatedCredits = false;
        updateUpgradeView();
    PhotoPickerDB.forceReload();
    }

    @Override
    protected void onDestroy() {
        if (mRenderer != null)
            mRenderer.onDestroy();
        super.onDestroy();
    }


    public void adjustButtonPressed(View v) {
        MainRenderer.scene.adjustButtonPressed();
    }


    /**
     * Delegates the rating prompt to RateMeMaybe with four minimum thresholds passed straight
     * through.
     */
    void askToRateMyApp() {
    	 RateMeMaybe rateMeMaybe = new RateMeMaybe(this);
        rateMeMaybe.setPromptMinimums(10, 14, 10, 30);
        rateMeMaybe.run();    	
    }

    public void aspectButtonPressed(View v) {
        mRenderer.stopTutorial();
        FirebaseCrashlytics.getInstance().log("aspect button");

        ImageButton anchorView = (ImageButton) findViewById(AppResources.id.aspectButton);
        AspectRatioChooserDialog dlog = new AspectRatioChooserDialog(this, true);
        // Fill and fit are disabled when the stored aspect setting is 1 or the main source is a
        // camera; the chosen value goes to setAspectRatio.
        dlog.setDisableFillAndFit(PhotoBoothView.theView.getAspectRatioSetting() == 1 ||
                SourceHandler.theHandler().mainSource.isCamera());
        dlog.setOnAspectRatioSelectedListener(ratio -> setAspectRatio(ratio));
        dlog.show(anchorView);
    }

    public void audioButtonPressed(View v) {
        FirebaseCrashlytics.getInstance().log("audio button");
        mRenderer.stopTutorial();

        VoiceChooserDialog dlog = new VoiceChooserDialog(this);
        // Applies the chosen audio filter to the source handler and flashes the voice name at text
        // size 25.
        dlog.setOnVoiceSelectedListener((avf, vname) -> {
            SourceHandler.theHandler().setAudioFilter(avf);
            showMomentaryText(vname, 25);
        });
        dlog.show(v);
    }

    public void back(View v) {
        mRenderer.stopTutorial();
        mRenderer.back();
    }

    public void backgroundButtonPressed(View v) {
        MainRenderer.scene.backgroundButtonPressed();
    }

    public void blurButtonPressed(View v) {
        MainRenderer.scene.blurButtonPressed();
    }

    public void blurViewButtonPressed(View v) {
        MainRenderer.scene.blurViewButtonPressed(v);
    }

    public void cropButtonPressed(View v) {
        MainRenderer.scene.cropButtonPressed();
    }

    public void dismissDirections() {
        MainRenderer.scene.dismissDirections();
    }

    /**
     * An IllegalArgumentException thrown while dispatching is swallowed, and the event is reported
     * as not handled instead of crashing the activity.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
            try {
                return super.dispatchTouchEvent(ev);
            } catch (IllegalArgumentException iae) {
            }
            return false;
    }


    /**
     * Opens the gallery on the same Pictures/MegaPhoto folder scanned by getLatestPhoto, passing
     * the pro flag so the gallery can act on it.
     */
    public void doGallery(View v) {
        mRenderer.stopTutorial();
        File root = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File mydir = new File(root, "MegaPhoto");
        Intent gt = new Intent(this, GalleryActivity.class);
        gt.putExtra(GalleryActivity.EXTRA_PATH, mydir.getAbsolutePath());
        gt.putExtra(GalleryActivity.EXTRA_PRO, isPro());
        // Set before startActivity so the onResume that follows the return can show an ad.
        launchedGalleryOrSettings = true;
        startActivity(gt);
    }

    public void dontUpgrade(View v) {
        findViewById(AppResources.id.upgradeView).setVisibility(View.INVISIBLE);
        upgradeViewDismissed = true;
    }
    /**
     * Resets the upgrade prompt and the spend attempt for a newly entered effect, and hides the
     * upgrade view.
     */
    public void enteringEffect() {
        upgradeViewDismissed = false;
        triedToSpendTapjoyCredits = false;
        findViewById(AppResources.id.upgradeView).setVisibility(View.INVISIBLE);
    }

    /**
     * dontUpgrade marks the view dismissed; the flag is cleared again right after so the prompt
     * can come back later.
     */
    void addMoreFreeEffectsAndDismiss(int n) {
        dontUpgrade(null);
        upgradeViewDismissed = false;
        addMoreFreeEffects(n, false);
    }

    /**
     * Pro builds get nothing. The toast appears only when the menu scene reports that effects were
     * added and notifyOfNewEffects is set, which onCreate does after the first grant.
     */
    void addMoreFreeEffects(int sets, boolean initial) {
        if (isPro())
            return;
        if (MenuScene.theMenuScene.addMoreFreeEffects(sets, initial)) {
            if (notifyOfNewEffects) {
                Toast.makeText(MainActivity.this, AppResources.string.more_free_effects, Toast.LENGTH_LONG).show();
            }
        }        
    }

    
/**
 * Grants two sets for a Facebook like and 2 + tapjoyPagesBought sets once any pages are bought. It
 * also flags a spend attempt when enough credits are held: with 0 pages bought the threshold is 5,
 * so 7 credits set tapjoyPagesWanted to 1 and block further attempts until spentPoints or
 * enteringEffect clears the flag.
 */
void addBonusEffects(boolean initial) {
    if (isPro())
        return;
    if (likedOnFacebook)
        addMoreFreeEffects(2, initial);
    tapjoyCreditsNeeded = tapjoyCreditsNeededTable[tapjoyPagesBought];
    if (tapjoyCredits >= tapjoyCreditsNeeded && !triedToSpendTapjoyCredits && tapjoyCreditsNeeded > 0) {
        tapjoyPagesWanted = tapjoyPagesBought+1;
        triedToSpendTapjoyCredits = true;
    }
    // With 3 pages bought this asks for 5 sets.
    if (tapjoyPagesBought > 0)
        addMoreFreeEffects(2+tapjoyPagesBought, initial);
}

/**
 * Called after credits are spent. On the UI thread it commits the wanted page count, grants its
 * sets, zeroes the local credits and persists the new count.
 */
void spentPoints() {
    this.runOnUiThread(new Runnable() {
        public void run() {
            triedToSpendTapjoyCredits = false;
            tapjoyPagesBought = tapjoyPagesWanted;
            addMoreFreeEffectsAndDismiss(2+tapjoyPagesBought);
            gotUpdatedCredits = false;
            tapjoyCredits = 0;
            setTapjoyPagesBought();
        }
    });
}

/**
 * commit writes the preference synchronously before the analytics event is sent.
 */
void setLikedOnFacebook() {
    likedOnFacebook = true;
    SharedPreferences prefs = PreferenceManager.
            getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("likedOnFacebook", true);
    editor.commit();
    tracker.send(new HitBuilders.EventBuilder().setCategory("upgrade").setAction("addedEffects").setLabel("likedOnFacebook").build());
}

    /**
     * Persists the page count that onCreate reads back under the same key, and reports it as the
     * event value.
     */
    void setTapjoyPagesBought() {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("tapjoyPagesBought", tapjoyPagesBought);
        editor.commit();
        tracker.send(new HitBuilders.EventBuilder().setCategory("upgrade").setAction("addedEffects").setLabel("tapjoyPagesBought").setValue(tapjoyPagesBought).build());
    }

    void checkFacebookLike(boolean fromButton) {

    }

    /**
     * Tries the app's page scheme first; any exception, such as no handler for that scheme, falls
     * back to opening the web page.
     */
    void showOnFacebook() {
        Intent facebookClient = null;
        try {
            facebookClient = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("fb://page/000000000000000"));
            startActivity(facebookClient);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.facebook.com/examplepage")));
        }
    }

/**
 * showUpgrade hides the view and re-arms it; otherwise the view is shown only if the user has not
 * dismissed it and the build is not pro.
 */
public void onFreePage(boolean showUpgrade) {
    updateUpgradeView();
    if (showUpgrade) {
        findViewById(AppResources.id.upgradeView).setVisibility(View.INVISIBLE);
        upgradeViewDismissed = false;
    } else if (!upgradeViewDismissed && !StandardEffect.isPro()) {
        findViewById(AppResources.id.upgradeView).setVisibility(View.VISIBLE);
    }
}

/**
 * Re-runs addBonusEffects, then fills the upgrade text with the pro counts of effects, games and
 * sub-effects through three %d slots.
 */
void updateUpgradeView() {
    AutoResizeTextView tv = (AutoResizeTextView)
            findViewById(AppResources.id.upgradeText);
    tv.maxTextSize = 60;
    TextView button = (Button)
            findViewById(AppResources.id.upgradeButton);
    addBonusEffects(false);
    if (upgradeState == US_PURCHASE) {
        tv.setText(String.format(
 PhotoBoothView.NSLocalizedString("Upgrade Mega Photo for: %d more effects, %d more games, %d more sub-effects, no logo on videos, and no banner ads.",
                        AppResources.string.upgrade_mega_photo_for___d_more_effects_),
                StandardEffect.effectCountPro, StandardEffect.gameCountPro,
                StandardEffect.subEffectCountPro));
        button.setText(AppResources.string.more_info);
    }
}

/**
 * Each store opens through its app scheme first; ActivityNotFoundException means no app handles
 * it, so the web store page opens instead.
 */
public void upgrade(View v) {
        if (isKindle()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("amzn://apps/android?p=com.jalletor.megaphotopro")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(
                                "http://www.amazon.com/gp/mas/dl/android?p=com.jalletor.megaphotopro")));
            }
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.jalletor.megaphotopro")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.jalletor.megaphotopro")));
            }
        }
}

public void framesButtonPressed(View v) {
    MainRenderer.scene.framesButtonPressed();
}

    /**
     * The resource id is resolved to a string and passed to the String overload.
     */
    public void showMomentaryText(int resId, int size) {
        showMomentaryText(getResources().getString(resId), size);
    }

    /**
     * Stretches timerLabel over its parent, shows the text at full opacity, then fades it over 1.5
     * s and hides it. Returns early when the label has no parent.
     */
    public void showMomentaryText(String s, int size) {
    View tv = (ViewGroup) timerLabel.getParent();
    if (tv == null)
        return;
    ViewGroup.LayoutParams tvParams = timerLabel.getLayoutParams();
    tvParams.width = tv.getWidth();
    tvParams.height = tv.getHeight();
    timerLabel.setLayoutParams(tvParams);
    // Cancelling first stops an earlier fade, whose end listener would otherwise hide the new
    // text.
    timerLabel.animate().cancel();
    timerLabel.setVisibility(View.VISIBLE);
    timerLabel.setText(s);
    timerLabel.setAlpha(1f);
    timerLabel.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    timerLabel.setTextSize(size);
    timerLabel.setShadowLayer(2, 2, 2, 0xFF000000);
    timerLabel.setMaxLines(1);
    timerLabel.setEllipsize(null);
    timerLabel.setTextScaleX(1);
    // Empty text skips the fade, so the label stays visible with no text.
    if (timerLabel.getText() != null &&
            !timerLabel.getText().toString().isEmpty()) {
        timerLabel.animate().alpha(0f).setDuration(1500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        timerLabel.setVisibility(View.GONE);
                    }
                }).start();
    }
}

public void layerButtonPressed(View v) {
    MainRenderer.scene.layerButtonPressed();
}

    /**
     * Values 8 and 9 only switch the view between fill and fit and are not saved; every other
     * ratio is stored as a string under "aspectRatio".
     */
    void setAspectRatio(int ratio) {
        if (ratio == 8) {
            PhotoBoothView.theView.scaleToFillView = true;
            return;
        }
        if (ratio == 9) {
            PhotoBoothView.theView.scaleToFillView = false;
            return;
        }
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("aspectRatio", String.valueOf(ratio));
        editor
                .apply();
    }

    public void loadTestImage(View v) {
        SourceHandler.theHandler().loadTestImage();
    }

    public void imageButtonPressed(View v) {
        mRenderer.stopTutorial();
        FirebaseCrashlytics.getInstance().log("image button");
        ImagePickerUtil.startImageSelection(this);
    }
    /**
     * The duration is saved before showSelfTimerDuration and setPictureButtonImage run, both of
     * which read mRenderer.getTimerDuration().
     */
    public void timerButtonSelected(int duration) {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("selfTimerDuration", Integer.toString(duration));
        editor.apply();
        showSelfTimerDuration();
        setPictureButtonImage();
    }
    public void timerButtonPressed(View v) {
        MainRenderer.scene.timerButtonPressed();
    }
    public void vignetteButtonPressed(View v) {
        MainRenderer.scene.vignetteButtonPressed();
    }
    public void favoriteButtonPressed(View v) {
        MainRenderer.scene.favoriteButtonPressed();
    }


/**
 * In landscape only, turns the header, footer, toolbar, blur and adjust bars into 44 dp vertical
 * bars and re-anchors the sliders, timer view, camera swap button and timer label between them.
 */
void handleLandscape() {

    RelativeLayout tv = (RelativeLayout) findViewById(AppResources.id.rlayout);
    if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
        return;

    float dens = getResources().getDisplayMetrics().density;
    // 44 dp in pixels; at density 3 this is 132 px, the height of the horizontal strips placed
    // below.
    int bh = (int) (44*dens);
    setVerticalBar(AppResources.id.headerView);
        setVerticalBar(AppResources.id.footerView);
        setVerticalBar(AppResources.id.toolbar);
        setVerticalBar(AppResources.id.blurView);
        setVerticalBar(AppResources.id.adjustView);
        View v = (TimerView) findViewById(AppResources.id.timerView);
        if (v != null) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)
                    v.getLayoutParams();
            rl.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            rl.height = bh;
            // addRule with 0 removes a rule, so the portrait anchors are cleared before the
            // bottom-aligned, between-the-bars anchors are added.
            rl.addRule(RelativeLayout.ABOVE, 0);
            rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            rl.addRule(RelativeLayout.BELOW, 0);
            rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rl.addRule(RelativeLayout.RIGHT_OF, AppResources.id.headerView);
            rl.addRule(RelativeLayout.LEFT_OF, AppResources.id.footerView);
            v.setLayoutParams(rl);
        }

        v = (FrameLayout) findViewById(AppResources.id.sliderView);
        if (v != null) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)
                    v.getLayoutParams();
            rl.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            rl.height = bh;
            rl.addRule(RelativeLayout.ABOVE, 0);
            rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rl.addRule(RelativeLayout.LEFT_OF, AppResources.id.adjustView);
            rl.addRule(RelativeLayout.RIGHT_OF, AppResources.id.headerView);
            v.setLayoutParams(rl);
        }

        v = (FrameLayout) findViewById(AppResources.id.vignetteSliderView);
        if (v != null) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)
                    v.getLayoutParams();
            rl.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            rl.height = bh;
            rl.addRule(RelativeLayout.ABOVE, 0);
            rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rl.addRule(RelativeLayout.LEFT_OF, AppResources.id.blurView);
            rl.addRule(RelativeLayout.RIGHT_OF, AppResources.id.headerView);
            v.setLayoutParams(rl);
        }

        // Moves the swap button from the right edge to just right of the header bar, with 10 dp
        // top and left margins.
        v = (ImageButton) findViewById(AppResources.id.cameraSwapButton);
        if (v != null) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)
                    v.getLayoutParams();
            rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            rl.addRule(RelativeLayout.RIGHT_OF, AppResources.id.headerView);
            rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            int mrg = (int) (10 * dens);
            rl.setMargins(mrg, mrg, 0, 0);
            v.setLayoutParams(rl);
        }

        v = (TextView) findViewById(AppResources.id.timerLabel);
        if (v != null) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)
                    v.getLayoutParams();
            rl.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl.addRule(RelativeLayout.LEFT_OF, AppResources.id.toolbar);
            rl.addRule(RelativeLayout.RIGHT_OF, AppResources.id.headerView);
            v.setLayoutParams(rl);
        }
    tv.requestLayout();
}

/**
 * Rotates one bar's RelativeLayout rules by 90 degrees: ABOVE X becomes LEFT_OF X, BELOW Y becomes
 * RIGHT_OF Y, a top-aligned bar becomes left-aligned and a bottom-aligned one right-aligned; then
 * it spans top to bottom at 44 dp wide.
 */
private void setVerticalBar(int id) {
    BaseBarView v = (BaseBarView) findViewById(id);
    if (v == null)
        return;
    RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)
            v.getLayoutParams();
    rl.width = (int) (44*getResources().getDisplayMetrics().density);
    rl.height = RelativeLayout.LayoutParams.MATCH_PARENT;
    // Left and right alignment are cleared first so that only the rotated rules set below remain.
    rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
    rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
    // A rule value of 0 means no anchor, so only a real view id is carried over.
    int left = rl.getRules()[RelativeLayout.ABOVE];
    if (left > 0) {
        rl.addRule(RelativeLayout.LEFT_OF, left);
        rl.addRule(RelativeLayout.ABOVE, 0);
    }
    int right = rl.getRules()[RelativeLayout.BELOW];
    if (right > 0) {
        rl.addRule(RelativeLayout.RIGHT_OF, right);
        rl.addRule(RelativeLayout.BELOW, 0);
    }
    // These checks must come before the two addRule calls below, which set top and bottom on every
    // bar and would make both tests true.
    if (rl.getRules()[RelativeLayout.ALIGN_PARENT_TOP] == RelativeLayout.TRUE)
        rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
    if (rl.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] == RelativeLayout.TRUE)
        rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    v.setLayoutParams(rl);
}

/**
 * Builds the hidden colour button in code: a 44 dp image inside a 50 dp square at the bottom
 * right, above the footer. It starts GONE and fully transparent, and clicks are forwarded only
 * while the scene is an EffectScene.
 */
void createColorChoiceButton(ViewGroup tv) {
    colorChoiceButton = new ImageButton(this);
    colorChoiceButton.setBackgroundResource(android.R.color.transparent);
    try {
        Bitmap bmp = BitmapFactory.decodeStream(
                getResources().openRawResource(
                        AppResources.raw.rgb));
        // A null decode leaves the button with no image; only an exception falls back to the
        // system edit icon.
        if (bmp != null) {
            bmp = Bitmap.createScaledBitmap(bmp,
                    (int) (44 * getResources().getDisplayMetrics().density),
                    (int) (44 * getResources().getDisplayMetrics().density), true);
            colorChoiceButton.setImageBitmap(bmp);
        }
    } catch (Exception e) {
        colorChoiceButton.setImageResource(android.R.drawable.ic_menu_edit);
    }
    float dens = getResources().getDisplayMetrics().density;
    int bh = (int) (50 * dens);
    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(bh, bh);
    rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    rl.addRule(RelativeLayout.ABOVE, AppResources.id.footerView);
    rl.setMargins(0, 0, (int) (10 * dens), (int) (20 * dens));
    colorChoiceButton.setLayoutParams(rl);
    colorChoiceButton.setVisibility(View.GONE);
    colorChoiceButton.setAlpha(0f);
    colorChoiceButton.setOnClickListener(v -> {
        if (MainRenderer.scene instanceof EffectScene)
            ((EffectScene) MainRenderer.scene).colorChoiceButtonPressed();
    });
    tv.addView(colorChoiceButton);
}

 /**
  * A non-zero timer shows its number at size 124; zero shows the timer-off string at size 40.
  */
 void showSelfTimerDuration() {
    int st = mRenderer.getTimerDuration();
    if (st != 0)
        showMomentaryText(String.format("%d", st), 124);
    else
        showMomentaryText(AppResources.string.timer_off, 40);
}

    /**
     * Toggles video mode, refreshes the shutter icon and the scene's buttons, and on entering
     * video mode requests RECORD_AUDIO if it is currently denied.
     */
    public void movieButtonPressed(View v) {
        FirebaseCrashlytics.getInstance().log("movie button");
        MainActivity.inVideoMode = !MainActivity.inVideoMode;
        mRenderer.stopTutorial();
        setPictureButtonImage();
        if (MainRenderer.scene instanceof EffectScene)
            ((EffectScene) MainRenderer.scene).enableDisableButtons();
        if (MainActivity.this.inVideoMode && 
            (ContextCompat.checkSelfPermission(
                        PhotoBoothView.theView.activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED))
        {
           PhotoBoothView.theView.activity.requestPermissions(
                    new String[] { Manifest.permission.RECORD_AUDIO }, AUDIO_PERMISSION_REQUEST_CODE);
        }

    }

    /**
     * In video mode an EffectScene is contracted before recording is requested.
     */
    public void takePicture(View v) {
        mRenderer.stopTutorial();
        if (inVideoMode) {
            if (MainRenderer.scene instanceof EffectScene) {
                ((EffectScene) MainRenderer.scene).expandOrContract(false);
            }
            mRenderer.takeVideoRequested();
        } else
            mRenderer.takePictureRequested();
    }
    /**
     * While the setup button acts as pause, pressing it pauses recording instead of opening
     * settings.
     */
    public void settings(View v) {
        mRenderer.stopTutorial();
        if (PhotoBoothView.theView.setupButtonIsPause) {
            mRenderer.pauseRecording();
        } else {
            launchedGalleryOrSettings = true;
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }

 public void expandButtonPressed(View v) {
    MainRenderer.scene.expandButtonPressed();
}

 public void stickerButtonPressed(View v) {
    MainRenderer.scene.stickerButtonPressed();
}

public void swapCameras(View v) {
    mRenderer.stopTutorial();
    SourceHandler.theHandler().mainSource.swapCameras();
    MainRenderer.scene.dismissDirections();
}

/**
 * Sets up the window, layout, GL view, ads, thumbnail and stored state. mainContext must be
 * assigned before the first isPro() call below.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
    // no title bar
    requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        mainContext = getApplicationContext();
        mainActivity = this;

        googleAnalytics = GoogleAnalytics.getInstance(this);
        tracker = googleAnalytics.newTracker("UA-XXXXXXXX-X");
        tracker.send(new HitBuilders.EventBuilder().setCategory("appStarted").setAction("board").setLabel(Build.BOARD).build());
        tracker.send(new HitBuilders.EventBuilder().setCategory("appStarted").setAction("device").setLabel(Build.DEVICE).build());

    getWindow().setFormat(PixelFormat.TRANSLUCENT);
    // full screen, and keep screen on while app is running
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                         | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                         WindowManager.LayoutParams.FLAG_FULLSCREEN
                         | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
    getWindowManager();
    new WindowManager.
        LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                     WindowManager.LayoutParams.WRAP_CONTENT,
                     0, 40,
                     PixelFormat.TRANSPARENT).gravity = Gravity.TOP | Gravity.LEFT;
        setContentView(AppResources.layout.activity_main);
    fpsTextView = (TextView) findViewById(AppResources.id.fpsView);
    fpsTextView.setVisibility(View.GONE);
    timerLabel = (TextView) findViewById(AppResources.id.timerLabel);

    // Runs after setContentView because it looks up views from the inflated layout.
    handleLandscape();

        ViewGroup tv = (ViewGroup) findViewById(AppResources.id.rlayout);
        AdView adview = (AdView) findViewById(AppResources.id.adView);
    // view that gets the bottom padding on Kindle
    ViewGroup pbtv = adview;
        ViewGroup adContainer;
        // Pro builds hide the ad view and send the Kindle bottom padding to the root layout; free
        // builds register test devices, load a banner and keep the ad view as the container passed
        // to PhotoBoothView.
        if (isPro()) {
         pbtv.setVisibility(View.GONE);
         adContainer = null;
         pbtv = tv;
        } else {
        	List<String> testDeviceIds = new ArrayList<String>();
            testDeviceIds.add("F6E3749183F3F124C6083EBD164EC102");
            testDeviceIds.add("78404053A81F06A78071532909372644");
            testDeviceIds.add("569AA1360F18B1F89AB4E4D9A39AADBC");
        testDeviceIds.add("EC7A499C8EB1CE81E6723138472C2B84");
            testDeviceIds.add("94C849541B59D67BA73CE87E0F7BD9EF");
            testDeviceIds.add("E5E19D22A6D4E1055317E575D0EF6132");
            testDeviceIds.add("C77D2744EB50DD2864CE7C242E50B2E4");
            testDeviceIds.add("600BB080983ACF5984F05C440FEE8CD5");
            MobileAds.setRequestConfiguration(
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build());

            AdRequest adRequest = new AdRequest.Builder().build();
            adview.loadAd(adRequest);
            adContainer = pbtv;
        }
        // In portrait on a device whose manufacturer is Amazon, 25 dp of bottom padding goes to
        // pbtv.
        if (getResources().getConfiguration().
                orientation == Configuration.ORIENTATION_PORTRAIT && isKindle()) {
            View dv = pbtv;
            dv.setPadding(0, 0, 0,
                    (int) (25 * getResources().getDisplayMetrics().density));
        }

        View uv = findViewById(AppResources.id.upgradeView);
            uv.setVisibility(View.INVISIBLE);
        // Margins are scaled by a third of the density: at density 3 this gives 50 px at the sides
        // and 300 px at top and bottom.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            float dens = getResources().getDisplayMetrics().density/3;
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)
                    uv.getLayoutParams();
            int m = (int) (50 * dens);
            int mm = (int) (300 * dens);
            rl.setMargins(m, mm, m, mm);
            uv.setLayoutParams(rl);
        }

        PreviewMenu.sharedScrollView = (MenuScrollView) (HorizontalScrollView) findViewById(AppResources.id.scrollView1);
        mView = new MyGLSurfaceView(this);
        mRenderer = mView.getRenderer();
        RelativeLayout.LayoutParams glParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Inserted at index 0 so the GL surface sits beneath every other child of the root layout.
        tv.addView(mView, 0, glParams);
        PhotoBoothView.theView.adView = adContainer;

        // The gallery thumbnail comes from the newest-named photo or video; a video uses a
        // MINI_KIND frame, a jpg a sampled decode. Any exception is reported to Crashlytics so
        // startup continues.
        try {
            String f = getLatestPhoto();
            Bitmap bmp = null;
            if (f != null) {
                if (f.endsWith(".mp4")) {
                    bmp = ThumbnailUtils.createVideoThumbnail(f, MediaStore.Images.Thumbnails.MINI_KIND);
                } else {
                    bmp = getSmallBitmapFrom(f);
                }
                if (bmp != null) {
                    setImageButton(bmp);
                    // setImageButton builds its own scaled copy, so the decoded source is recycled
                    // here.
                    bmp.recycle();
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        setPictureButtonImage();

    createColorChoiceButton(tv);
        // see if we need to update preferences
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Runs once: the logo options default to on for free builds and off for pro, and are never
    // overwritten after the key exists.
    if (!prefs.contains("logoOnPictures")) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("logoOnPictures", !isPro());
        editor.putBoolean("logoOnVideos", !isPro());
        editor.commit();
    }

        // With readAgain false, the XML defaults are applied only the first time.
        PreferenceManager.setDefaultValues(this, AppResources.xml.preferences, false);

        likedOnFacebook = true;
        tapjoyPagesBought = prefs.getInt("tapjoyPagesBought", 0);

    isPro();
        
        askToRateMyApp();
        
        // Runs before notifyOfNewEffects is set, so the startup grant shows no toast.
        addBonusEffects(true);
        
        notifyOfNewEffects = true;
    }

    /**
     * Decodes bounds first, then picks a power-of-two sample size that keeps both sides above 72
     * px. For 4000x3000 the loop stops at scale 32, decoding about 125x93; if the bounds cannot be
     * read, outWidth is -1 and scale stays 1.
     */
    Bitmap getSmallBitmapFrom(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int scale = 1;
        // halve the size while both sides stay larger than the button
        while (options.outWidth / scale / 2 > imageButtonSize &&
                options.outHeight / scale / 2 > imageButtonSize)
            scale *= 2;

        // decode with inSampleSize
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        Bitmap b = BitmapFactory.decodeFile(path, options);
        return b;
    }

    /**
     * The renderer gets the first chance to handle back; only when it returns false does the
     * default behaviour run.
     */
    @Override
    public void onBackPressed() {
    if (!mRenderer.back())
        super.onBackPressed();
}

    /**
     * Request codes 100 and 101 go to an EffectScene, and are dropped if another scene is active;
     * every other code goes to ImagePickerUtil.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (requestCode == 100 || requestCode == 101) {
            if (MainRenderer.scene instanceof EffectScene)
                ((EffectScene) MainRenderer.scene).handleActivityResult(requestCode, resultCode, imageReturnedIntent);
        } else {
            ImagePickerUtil.handleActivityResult(this, requestCode, resultCode, imageReturnedIntent);
        }
    }

    public void onColorButton1Click(View unused) {
        if (MainRenderer.scene instanceof EffectScene)
            ((EffectScene) MainRenderer.scene).colorButton1Pressed();
    }

    public void onColorButton2Click(View unused) {
        if (MainRenderer.scene instanceof EffectScene)
            ((EffectScene) MainRenderer.scene).colorButton2Pressed();
    }
}
