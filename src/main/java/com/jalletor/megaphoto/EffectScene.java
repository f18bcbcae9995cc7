/*
 * Runs the full-screen editing screen for one StandardEffect. Each frame it draws the effect with
 * OpenGL over a background, with an optional frame on top, and it manages the tool bars, preview
 * menus, stickers, color picker, adjustment slider, favorites and interstitial ads around it.
 * createUIInView builds the menus and registers the video recording observers once; loadEffect and
 * then transitionDone prepare an effect, and back hands control to the MenuScene. Taps go first to
 * the open preview menus and then to tapEffect, which is the blur effect while blur is being
 * edited. Backgrounds, stickers, blur and adjustments live in the shared EffectMods, and each
 * *Hidden flag mirrors one panel so its setter can skip repeat calls.
 */
package com.jalletor.megaphoto;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLES20;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;
import com.skydoves.colorpickerview.ColorEnvelope;

import com.jalletor.megaphoto.texture.TextTexture;
import com.jalletor.megaphoto.texture.Texture;
import com.jalletor.megaphoto.texture.TextureFile;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.sliders.BrightnessSlideBar;

import eu.janmuller.android.simplecropimage.CropImage;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the delegate for the preview menus whose delegate field it sets and for every
 * StickerView made by createStickerView, so menu drawing, selection, item closing and sticker
 * edits all call back into this class.
 */
public class EffectScene extends Scene implements PreviewMenuDelegate, StickerViewDelegate {
	/**
	 * The menus and the directions label are static, so all EffectScene instances share them;
	 * createUIInView replaces each with a new object, and drawItem and itemSelected tell menus
	 * apart by identity.
	 */
	static PreviewMenu backgroundMenu;
	static DirectionsLabel directions;
	static PreviewMenu embeddedMenu;
	static PreviewMenu frameMenu;
	static PreviewMenu multiMenu;
	static PreviewMenu stickerMenu;
	static PreviewMenu switchMenu;
	/**
	 * The effect being edited. loadEffect sets it, and most methods use it without a null check,
	 * so loadEffect must run before draw, back or transitionDone.
	 */
	StandardEffect effect;
	Frame frame;
	StandardEffect selectedEmbeddedEffect;
	Sticker selectedSticker;
	/**
	 * Saved by advanceTime and passed on to each background's advanceTime in drawBackground and
	 * drawItem.
	 */
	long timeFrame;
	float tapTime;
	Favorite favorite;
	MenuScene menu;
	CGPoint tapPoint;
    /**
     * The one tool bar button shown as selected, with the callback that setSelectedButton tells
     * about selection changes.
     */
    private ImageButton selectedButton = null;
    private SelectionCallback selectedButtonCallback = null;
    /**
     * handleActivityResult compares only against PICK_BACKGROUND_IMAGE_REQUEST, so any other
     * request code that reaches it is handled as sticker images.
     */
    public static final int PICK_BACKGROUND_IMAGE_REQUEST = 100; // Integer to identify the request
    public static final int PICK_STICKER_IMAGE_REQUEST = 101; // Integer to identify the request
	/**
	 * Each *Hidden flag mirrors the visibility of one panel; the matching setter compares against
	 * it and returns early, so the flag must stay in step with the view.
	 */
	boolean headerViewHidden;
	boolean footerViewHidden;
	boolean blurViewHidden;
    public boolean dontShowContractedHelp;
    boolean backgroundMenuHidden;
	boolean stickerMenuHidden;
	boolean embeddedMenuHidden;
	boolean frameMenuHidden;
	boolean multiMenuHidden;
	boolean vignetteSliderViewHidden;
	boolean sliderViewHidden;
	boolean adjustViewHidden;
	boolean timerViewHidden;
	/**
	 * True while the blur panel is open, which makes tapEffect send gestures to the blur effect
	 * instead of the main effect.
	 */
	boolean editingBlur;
	/**
	 * Set by tapAtPoint once a tap reaches the effect; dragToPoint and dragDone do nothing unless
	 * it is set, and dragDone clears it.
	 */
	boolean dragging;
	/**
	 * True while the background menu is open; getColorForIndex and setColor then work on the
	 * background rather than on colorChangeSticker.
	 */
	boolean changingBackgroundColor;
	boolean hasDirections;
	boolean hasEmbedded;
	boolean hasFrame;
	boolean needsControlsButton;
	boolean needsMultiMenu;
	boolean timerIsCameraButton;
	/**
	 * Set by loadEffect for pro effects when pro effects are not allowed; it blocks gestures, most
	 * editing buttons and the picture button, and makes draw add the preview watermark.
	 */
	boolean viewOnly;
	/**
	 * Rebuilt by setupAdjustView in the same order as the adjust view's buttons, so a button index
	 * is also an index into this list.
	 */
	private List<Adjustable> adjustables;
	Texture addImageTexture;
	Sticker colorChangeSticker;
	StickerClass stickerClassBeingAdded;
	MenuView menuView;
	/**
	 * Group picked in the MenuView, passed to Background.getRangeForGroup or
	 * StickerClass.getRangeForGroup when the menu items are built.
	 */
	int menuGroup;
	boolean colorPickerViewHidden = true;
	boolean colorPickerSetupDone;
	private Adjustable currentAdjustable;
	
	private View currentAdjustmentButton;
	/**
	 * Which color slot (0 or 1) the color picker is editing.
	 */
	int currentColor;
	ImageButton cameraSwapButton;
	EffectMods effectMods;
	List<FastSwitchItem> fastSwitchItems;
	HelpView helpView;
	final String TAG = "EffectScene";
	boolean videoFastSwitch;
	final boolean videoShowButtons = false;
	
	InterstitialAd interstitialAd;
	/**
	 * Time in milliseconds when an ad was last shown, or when createUIInView ran; maybeShowAd
	 * waits 3.5 minutes from it.
	 */
	long lastAd;
	
	/**
	 * Applies the slider value, already scaled to 0..1 (progress 75 arrives as 0.75). With the
	 * blur panel open it sets the blur amount. Otherwise the value goes to the global mods first,
	 * and only when they report false for that setter does it go to this effect's mods.
	 */
	private void adjustSliderChanged(float f) {
		if (!blurViewHidden)
			effectMods.setBlurValue(f);
		else {
			if (currentAdjustable == null)
				return;
			if (!SourceHandler.theHandler().getGlobalMods()
					.setEffectValue(currentAdjustable.getSetterMethod(), f))
				effectMods.setEffectValue(currentAdjustable.getSetterMethod(), f);
		}
	}

    // Handle picked images for both background and sticker types
    private void handlePickedImages(ArrayList<Uri> imageUris, boolean isBackground) {
        // Decodes each picked image, stores it with a thumbnail in the background or sticker photo
        // store, then adds it as a background or sticker class and rebuilds the menu. An image
        // that throws is skipped, and the loop goes on with the next URI.
        Context context = MainActivity.mainActivity;
        for (Uri uri : imageUris) {
            InputStream inputStream = null;
            try {
                byte[] imageBytes = null;
                inputStream = context.getContentResolver().openInputStream(uri);
                if (inputStream != null) {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    if (bitmap != null) {
                        // decodeStream has consumed the stream. It is rewound when marks are
                        // supported; otherwise it is closed and set to null, so a fresh stream is
                        // opened below if the raw bytes are needed.
                        if (inputStream.markSupported()) {
                            inputStream.reset();
                        } else {
                            inputStream.close();
                            inputStream = null;
                        }
                        
                        // Check if this is a GIF and read bytes if so
                        String contentType = context.getContentResolver().getType(uri);
                        // Only GIFs keep their original encoded bytes next to the decoded bitmap;
                        // for other types imageBytes stays null.
                        if (contentType != null && contentType.equalsIgnoreCase("image/gif")) {
                            if (inputStream == null) {
                                inputStream = context.getContentResolver().openInputStream(uri);
                            }
                            imageBytes = readAllBytesCompat(inputStream);
                        }
                        
                        Bitmap thumbnail = makeThumbnailFromImage(bitmap);

                        PhotoPickerDB db;
                        if (isBackground) {
                            db = PhotoPickerDB.theBackgroundPhotoDB();
                        } else {
                            db = PhotoPickerDB.theStickerPhotoDB();
                        }
                        // The count taken before saving is then used as the index of the entry
                        // saveImage adds, to get its file name.
                        int n = db.count();
                        db.saveImage(bitmap, imageBytes, thumbnail);
                        String fn = db.getFileAtIndex(n);
                        if (fn != null) {
                            if (isBackground) {
                                Background b = Background.addUserDefinedBackground(fn);
                                // Only a single pick becomes the current background at once; when
                                // several images are picked they are just added to the list.
                                if (imageUris.size() == 1 && b != null) {
                                    effectMods.setBackground(b);
                                }
                                createBackgroundMenuItems();
                            } else {
                                StickerClass.addUserDefinedStickerClass(fn);
                                createStickerMenuItems();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // skip images that can't be read
            } finally {
                // Closes whichever stream is still open, including one reopened for GIF bytes, on
                // both the success and the failure path.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
            }
        }
    }

    /**
     * Scales to 100 pixels wide and keeps the aspect ratio: a 400x300 image gives a 100x75
     * thumbnail.
     */
    private Bitmap makeThumbnailFromImage(Bitmap fullSizeBitmap) {
        // Resize the bitmap to 100 pixels width while maintaining the aspect ratio
        int desiredWidth = 100;
        int desiredHeight = (int) (fullSizeBitmap.getHeight() * ((float) desiredWidth / fullSizeBitmap.getWidth()));
        return Bitmap.createScaledBitmap(fullSizeBitmap, desiredWidth, desiredHeight, true);
    }
    
    // Reads the whole stream into a byte array
    private byte[] readAllBytesCompat(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        return outputStream.toByteArray();
    }

    /**
     * Shows a long toast built from the custom layout, centered at the bottom and lifted 200
     * pixels.
     */
    private void showLongToast(String message) {
        // Inflate your custom layout
        View customToastView = view.activity.getLayoutInflater().inflate(AppResources.layout.custom_toast, null);
        TextView textView = customToastView.findViewById(AppResources.id.toast_text);
        textView.setText(message);
        Toast toast = new Toast(PhotoBoothView.theView.activity.getApplicationContext());
        toast.setView(customToastView);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 200);
        toast.show();
    }

    /**
     * Returns the largest strip of r that lies outside toTrim: it builds the strips left, right,
     * above and below the overlap, keeps the bigger of left and right and the bigger of above and
     * below, then the bigger of those two. If toTrim is null or does not overlap, r is returned
     * unchanged. Example: r (0,0,100,200) and toTrim (0,0,100,50) give an empty left, right and
     * top strip, so the strip below, (0,50,100,150), is returned.
     */
    CGRect CGRectTrimRect(CGRect r, CGRect toTrim) {
		if (CGRect.IsNull(toTrim))
			return r;
		CGRect intersect = CGRect.Intersection(r, toTrim);
		if (CGRect.IsNull(intersect))
			return r;
		CGRect left = CGRect.Make(r.origin.x, r.origin.y, intersect.origin.x-r.origin.x, r.size.height);
		CGRect right = CGRect.Make(CGRect.GetMaxX(intersect), r.origin.y,
				CGRect.GetMaxX(r)-CGRect.GetMaxX(intersect), r.size.height);
		CGRect up = CGRect.Make(r.origin.x, r.origin.y, r.size.width, intersect.origin.y-r.origin.y);
		CGRect down = CGRect.Make(r.origin.x, CGRect.GetMaxY(intersect),
				r.size.width, CGRect.GetMaxY(r)-CGRect.GetMaxY(intersect));
		if (CGRect.Area(left) < CGRect.Area(right))
			left = right;
		if (CGRect.Area(up) < CGRect.Area(down))
			up = down;
		if (CGRect.Area(left) < CGRect.Area(up))
			return up;
		return left;
	}
	/**
	 * Opens the system image picker with multiple selection allowed. Users without pro may store
	 * only one background image, so once one exists the picker is not opened and a toast is shown
	 * instead.
	 */
	public void addUserBackground() {
	    if (!StandardEffect.isPro() && PhotoPickerDB.theBackgroundPhotoDB().count() >= 1 ) {
	        Toast.makeText(MainActivity.mainContext, MainActivity.mainContext.getString(android.R.string.dialog_alert_title), Toast.LENGTH_LONG).show();
	        return; // Only allow 1 image unless Pro
	    }
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("image/*");
		// The catch covers devices where no activity handles the pick intent; the result comes
		// back through handleActivityResult.
		try {
            MainActivity.mainActivity.startActivityForResult(intent, PICK_BACKGROUND_IMAGE_REQUEST);
		} catch (Exception e) {
            // no picker available
		}
	}
	
	/**
	 * Same picker for sticker images, with no limit on how many are stored.
	 */
	public void addUserStickerClass() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("image/*");
		try {
            MainActivity.mainActivity.startActivityForResult(intent, PICK_STICKER_IMAGE_REQUEST);
		} catch (Exception e) {
            // no picker available
		}
	}

	@Override
	public void adjustButtonPressed() {
		FirebaseCrashlytics.getInstance().log("adjust button");
		setSelectedButton(view.adjustButton, new SelectionCallback() {
			@Override
			public void onSelected(boolean selected) {
				setAdjustViewHidden(!selected, true);
			}
		});
	}
	
	/**
	 * Highlights the adjust button at index i and applies its adjustable; a negative index is
	 * ignored. Custom adjustables swap icons instead of using the bar highlight. An adjustable
	 * with no getter is an action and is applied once, global mods first. Otherwise the slider is
	 * shown and loaded from the global mods, or from the effect mods when the global mods return
	 * -1; a value of 0.5 sets progress 50.
	 */
	public void adjustViewDidSelectButton(int i) {
		if (i < 0)
			return;
		BaseBarView bv = view.adjustView;
		// Clears the highlight of the previously chosen button before the new one is chosen.
		if (currentAdjustmentButton != null && currentAdjustable != null) {
			if (!currentAdjustable.isCustom()) {
				bv.setButtonHighlight(currentAdjustmentButton, false);
			}
			else
				currentAdjustmentButton.setBackgroundResource(currentAdjustable.getIconName());
		}
		currentAdjustable = adjustables.get(i);
		currentAdjustmentButton = bv.getButtonByIndex(i);
		if (currentAdjustable == null)
			return;
		if (!currentAdjustable.isCustom()) {
			bv.setButtonHighlight(currentAdjustmentButton, true);
		} else {
			currentAdjustmentButton.setBackgroundResource(currentAdjustable.getSelectedIconName());
		}
		view.activity.showMomentaryText(currentAdjustable.getName(), 30);
		GlobalMods mods = SourceHandler.theHandler().getGlobalMods();
		if (currentAdjustable.getGetterMethod() == null) {
			setSliderViewHidden(true, true);
			if (!mods.applyChanger(currentAdjustable.getChangerMethod()))
				effectMods.applyChanger(currentAdjustable.getChangerMethod());	
		} else {
			setSliderViewHidden(false, true);
			float v = mods.getEffectValue(currentAdjustable.getGetterMethod());
			if (v == -1)
				v = effectMods.getEffectValue(currentAdjustable.getGetterMethod());
			if (v != -1)
				view.slider.setProgress((int)(v*100));
		}
	}
	
	@Override
	void advanceTime(float t, long timeFrame) {
		this.timeFrame = timeFrame;
		super.advanceTime(t, timeFrame);
		StandardEffect.advanceTimes(t, timeFrame);
		StandardEffect es = effect;
		if (es != null)
			es.advanceTime(t, timeFrame);
	}
	
	/**
	 * Slides and fades a bar over 250 ms. In portrait it moves vertically and in landscape
	 * horizontally; topToBottom sends it up or left and otherwise down or right. Hiding ends with
	 * the view INVISIBLE and its translation reset to zero. Showing first moves it off by its own
	 * size at alpha 0 and then animates it back in place.
	 */
	void animateBarView(View bv, boolean toHidden, boolean topToBottom) {
		boolean vertical = MainActivity.mainActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
		if (toHidden) {
			bv.animate()
			.alpha(0f)
			.translationY(vertical ? (topToBottom ? -bv.getHeight() : bv.getHeight()) : 0f)
			.translationX(vertical ? 0f : (topToBottom ? -bv.getWidth() : bv.getWidth()))
			.setDuration(250)
			.withEndAction(() -> {
				bv.setVisibility(View.INVISIBLE);
				bv.setTranslationX(0);
				bv.setTranslationY(0);
			})
			.start();
		} else {
			if (vertical)
				bv.setTranslationY(topToBottom ? -bv.getHeight() : bv.getHeight());
			else
				bv.setTranslationX(topToBottom ? -bv.getWidth() : bv.getWidth());
			bv.setAlpha(0f);
			bv.setVisibility(View.VISIBLE);
			bv.animate()
			.translationY(0f)
			.translationX(0f)
			.alpha(1f)
			.setDuration(250)
			.start();
		}
	}
	
	/**
	 * Moves the camera swap button 10 units, scaled by contentScaleFactor, from the edge, plus the
	 * header's height (portrait) or width (landscape) while the header shows. With scale 3 and a
	 * 150 px header in portrait it goes to y = 180.
	 */
	void animateCameraSwapButtonPosition() {
		boolean vertical = MainActivity.mainActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
		float trans = view.contentScaleFactor*10;
		if (vertical) {
			float y = headerViewHidden ? trans : (trans + view.headerView.getHeight());
			cameraSwapButton.animate().y(y).setDuration(250).start();
		} else {
			float x = headerViewHidden ? trans : (trans + view.headerView.getWidth());
			cameraSwapButton.animate().x(x).y(trans).setDuration(250).start();
		}
	}
	
	@Override
	boolean back() {
		helpView.stopTutorial();
		if (!colorPickerViewHidden)
			setColorPickerViewHidden(true);
		setColorChoiceButtonHidden(true, false);
		expandOrContract(false);
		effectRectAnimationStartTime = 0;
		effect.setSecondEffect(null);
		// The sticker list is locked while its views are removed and the mods reset, as other code
		// that changes the list also locks it.
		synchronized (effectMods.getStickers()) {
			RelativeLayout rlayout = (RelativeLayout) view.activity.findViewById(AppResources.id.rlayout);
			for (Sticker s : effectMods.getStickers()) {
				s.stickerView.clearFocus();
				rlayout.removeView(s.stickerView);
			}
			effectMods.reset();
		}
		view.scrollView.setVisibility(View.INVISIBLE);
		disableUI();
		directions.setUIHidden(true);
		effect.fullScreen = false;
		effect.returnToMenu();
		menu.transitionFromEffect(effect);
		switchScenes(menu);
		view.drawBehindToolbar = true;
		maybeShowAd();
		return true;
	}

	@Override
	public void backgroundButtonPressed() {
		FirebaseCrashlytics.getInstance().log("background button");
		if (backgroundMenuHidden) {
			setSelectedButton(view.backgroundButton, new SelectionCallback() {
				@Override
				public void onSelected(boolean selected) {
					view.setHidden(view.footerView, selected);
					footerViewHidden = selected;
					if (selected) {
						menuView = new MenuView(view.activity);
						CGRect rect = safeRectWithToolbar(true);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							(int)rect.size.width, (int)rect.size.height);
						params.leftMargin = menuView.dpToPx(rect.origin.x);
						params.topMargin = menuView.dpToPx(rect.origin.y);
						menuView.setLayoutParams(params);
						RelativeLayout rlayout = (RelativeLayout) view.activity.findViewById(AppResources.id.rlayout);
						rlayout.addView(menuView);
						// menuView is cleared once a group is picked, so the deselect path only
						// dismisses a MenuView that is still on screen.
						menuView.setSelectionListener(groupIndex -> {
							menuGroup = groupIndex;
							menuView = null;
							if (groupIndex >= 0)
								setBackgroundMenuHidden(false);
							else
								setSelectedButton(null, null);
						});
						// Icons and titles are paired by position, and the picked position is the
						// group index later passed to Background.getRangeForGroup, so both lists
						// must keep the same order and length.
						List<String> iconList = Arrays.asList(
						    "backgroundcolor",     // Solid colors
						    "backgroundgradient",  // Gradients
						    "backgroundimage",     // Images
						    "backgroundeffect",    // Effects
						    "addimage100"        // Custom
						);
						List<String> titleList = Arrays.asList(
							view.activity.getResources().getString(AppResources.string.colors),              // Solid colors
							view.activity.getResources().getString(AppResources.string.gradients),           // Gradients
							view.activity.getResources().getString(AppResources.string.images),              // Images
							view.activity.getResources().getString(AppResources.string.effects),             // Effects
							view.activity.getResources().getString(AppResources.string.custom)               // Custom
						);
						menuView.buildMenuWithTitle(view.activity.getResources().getString(AppResources.string.backgrounds), titleList, iconList, rect);
					} else {
						if (menuView != null)
							menuView.dismiss();
						setBackgroundMenuHidden(true);
					}
				}
			});
		} else {
			setSelectedButton(null, null);
		}
	}
	
	@Override
	public void blurButtonPressed() {
		FirebaseCrashlytics.getInstance().log("blur button");
		view.activity.showMomentaryText(AppResources.string.select_tilt_shift, 30);
		setSelectedButton(view.blurButton, new SelectionCallback() {
			@Override
			public void onSelected(boolean selected) {
				setBlurViewHidden(!selected);
				boolean blurButtonsSelected = selected && effectMods.getBlurType() != EffectMods.BlurType.BT_NONE;
				setSliderViewHidden(!blurButtonsSelected, true);
				if (blurButtonsSelected)
					view.slider.setProgress((int)(effectMods.getBlurValue()*100));
			}
		});
	}
	
	@Override
	public void blurViewButtonPressed(View v) {
		int n = view.blurView.indexOfButton(v);
		if (n >= 0) {
			effectMods.setBlurType(EffectMods.BlurType.fromValue(n));
			boolean blurButtonsSelected = effectMods.getBlurType() != EffectMods.BlurType.BT_NONE;
			setSliderViewHidden(!blurButtonsSelected, true);
			if (blurButtonsSelected)
				view.slider.setProgress((int)(effectMods.getBlurValue()*100));
		}
	}
	
	/**
	 * Makes slot 0 the one being edited, loads the picker with that slot's color when it is not 0,
	 * and dims the other slot button.
	 */
	void colorButton1Pressed() {
		currentColor = 0;
		ColorPickerView colorPickerView = view.activity.findViewById(AppResources.id.colorPickerView);
        if (colorPickerView != null) {
			int backgroundColor = getColorForIndex(0);
			if (backgroundColor != 0) {
				colorPickerView.setInitialColor(backgroundColor);
			}
		}
		highlightColorButton(0);
	}
	
	/**
	 * Same as colorButton1Pressed for slot 1.
	 */
	void colorButton2Pressed() {
		currentColor = 1;
		ColorPickerView colorPickerView = view.activity.findViewById(AppResources.id.colorPickerView);
        if (colorPickerView != null) {
			int backgroundColor = getColorForIndex(1);
			if (backgroundColor != 0) {
				colorPickerView.setInitialColor(backgroundColor);
			}
		}
		highlightColorButton(1);
	}

	/**
	 * Toggles the color picker; opening it always starts on slot 0.
	 */
	void colorChoiceButtonPressed() {
		if (colorPickerViewHidden) {
			currentColor = 0;
			setColorPickerViewHidden(false);
		} else {
			setColorPickerViewHidden(true);
		}
	}
	
	/**
	 * Number of colors that can be changed: those of the current background while the background
	 * menu is open, otherwise those of the selected sticker's class while the sticker menu is
	 * open, else 0. The background is checked first.
	 */
	int colorChoicesAvailable() {
		if (!backgroundMenuHidden && effectMods.background != null)
			return effectMods.background.colorChangeCount();
		if (!stickerMenuHidden && colorChangeSticker != null)
			return colorChangeSticker.getStickerClass().getColorChangeCount();
		return 0;
	}
	
	/**
	 * Re-hides the scroll view and both bars, recreates the menu widgets and rewires the sliders,
	 * then drops any loaded ad. Only changes made by the user are forwarded, so setProgress calls
	 * from code do not echo back.
	 */
	public void connectViews() {
		view.setHidden(view.scrollView, true);
		view.setHidden(view.headerView, true);
		view.setHidden(view.footerView, true);
		embeddedMenu.recreateWidgets();
		frameMenu.recreateWidgets();
		switchMenu.recreateWidgets();
		multiMenu.recreateWidgets();
		backgroundMenu.recreateWidgets();
		stickerMenu.recreateWidgets();
		cameraSwapButton = view.cameraSwapButton;
		view.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser)
					adjustSliderChanged(progress/100f);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		view.vignetteSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The vignette slider works in tenths: progress 25 sets a vignette value of 2.5,
				// the inverse of setVignetteSliderViewHidden.
				if (fromUser)
					effectMods.setVignetteValue(progress/10f);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		interstitialAd = null;
	}
	
	/**
	 * Builds one item per background in the half-open range for menuGroup; each item's index is a
	 * position in Background.backgrounds(), and drawItem shows an index past the end as the
	 * add-image tile.
	 */
	void createBackgroundMenuItems() {
		ArrayList<PreviewItem> pitems = new ArrayList<>();
		int []range = Background.getRangeForGroup(menuGroup);
		for (int i = range[0]; i < range[1]; i++) {
			PreviewItem pi = new PreviewItem();
			pi.index = i;
			pitems.add(pi);
		}
		backgroundMenu.items = pitems;
		backgroundMenu.positionUIInRect(CGRect.Make(0, 0, view.getWidth(), view.getHeight()), false);		
	}
	
	/**
	 * Same as createBackgroundMenuItems, for the sticker classes of menuGroup.
	 */
	void createStickerMenuItems() {
		ArrayList<PreviewItem> pitems = new ArrayList<>();
		int []range = StickerClass.getRangeForGroup(menuGroup);
		for (int i = range[0]; i < range[1]; i++) {
			PreviewItem pi = new PreviewItem();
			pi.index = i;
			pitems.add(pi);
		}
		stickerMenu.items = pitems;
		stickerMenu.positionUIInRect(CGRect.Make(0, 0, view.getWidth(), view.getHeight()), false);
	}
	
	/**
	 * Makes a StickerView that reports to this scene, is at least 60 by 60, may move past its
	 * parent's edges and starts with its editing handles hidden, and adds it to the root layout;
	 * positionViewForSticker sets its bounds later.
	 */
	public StickerView createStickerView() {
		StickerView stickerView = new StickerView(view.activity);
		stickerView.setStickerViewDelegate(this);
		stickerView.setPreventsPositionOutsideSuperview(false);
		stickerView.setMinWidth(60f);
		stickerView.setMinHeight(60f);
		stickerView.setContentView(new View(view.activity));
		RelativeLayout rlayout = (RelativeLayout) view.activity.findViewById(AppResources.id.rlayout);
		rlayout.addView(stickerView);
		stickerView.hideEditingHandles();
		return stickerView;
	}
	
	/** observers registered for video recording notifications */
	private Observer willStartObserver, didStopObserver, pausedObserver, unpausedObserver;

	/** unregister this scene's video recording observers */
	void removeRecordingObservers() {
		// Each createUIInView registers a new set and overwrites these fields, so the earlier set
		// stays registered unless this runs in between.
		VideoWriter.recordingWillStart.deleteObserver(willStartObserver);
		VideoWriter.recordingDidStop.deleteObserver(didStopObserver);
		VideoWriter.recordingPaused.deleteObserver(pausedObserver);
		VideoWriter.recordingUnpaused.deleteObserver(unpausedObserver);
	}

	/**
	 * One-time setup against a view. Resetting lastAd here means no ad shows in the first 3.5
	 * minutes. It creates the six preview menus and the directions label, all hidden, and the
	 * switch menu ignores suppressUI. Recording pause is handled as a stop and resume as a start.
	 * All *Hidden flags start true to match the hidden UI.
	 */
	void createUIInView(PhotoBoothView v2) {
		lastAd = System.currentTimeMillis();
		interstitialAd = null;
		view = v2;
		previewTexture = TextTexture.textTexture();
		multiMenu = new PreviewMenu();
		multiMenu.createUIInView(view);
		multiMenu.setUIHidden(true); // hidden
		switchMenu = new PreviewMenu();
		switchMenu.createUIInView(view);
		switchMenu.setUIHidden(true); // hidden
		switchMenu.ignoreSuppressUI = true;
		directions = new DirectionsLabel();
		directions.createUIInView(view);
		directions.setUIHidden(true); // hidden
		embeddedMenu = new PreviewMenu();
		embeddedMenu.createUIInView(view);
		embeddedMenu.setUIHidden(true); // hidden
		frameMenu = new PreviewMenu();
		frameMenu.createUIInView(view);
		frameMenu.setUIHidden(true); // hidden
		backgroundMenu = new PreviewMenu();
		backgroundMenu.createUIInView(view);
		backgroundMenu.setUIHidden(true); // hidden
		stickerMenu = new PreviewMenu();
		stickerMenu.createUIInView(view);
		stickerMenu.setUIHidden(true); // hidden
		// Initial switch menu items, one per StandardEffect index; recordingWillStart replaces
		// them with the fast switch list.
		ArrayList<PreviewItem> pitems = new ArrayList<>();
		for (int i = 0; i != StandardEffect.effects.size(); i++) {
			PreviewItem pi = new PreviewItem();
			pi.index = i;
			pitems.add(pi);
		}
		switchMenu.items = pitems;
		switchMenu.delegate = this;
		cameraSwapButton = view.cameraSwapButton;
		VideoWriter.recordingWillStart.addObserver(willStartObserver = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				recordingWillStart();
			}
		});
		VideoWriter.recordingDidStop.addObserver(didStopObserver = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				recordingDidStop();
			}
		});
		VideoWriter.recordingPaused.addObserver(pausedObserver = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				recordingDidStop();
			}
		});
		VideoWriter.recordingUnpaused.addObserver(unpausedObserver = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				recordingWillStart();
			}
		});
		headerViewHidden = true;
		footerViewHidden = true;
		blurViewHidden = true;
		embeddedMenuHidden = true;
		frameMenuHidden = true;
		multiMenuHidden = true;
		backgroundMenuHidden = true;
		stickerMenuHidden = true;
		vignetteSliderViewHidden = true;
		sliderViewHidden = true;
		adjustViewHidden = true;
		timerViewHidden = true;
		effectMods = EffectMods.theEffectMods();
		helpView = new HelpView(view.activity);
		helpView.initSubviews(this);
	}

	@Override
	public void cropButtonPressed() {
		Source mainSource = SourceHandler.theHandler().mainSource;
		FirebaseCrashlytics.getInstance().log("crop button");
		if (!mainSource.canCrop())
			return;
		ImageSource src = (ImageSource)mainSource;
		if (src.info != null && src.info.uristr != null) {
			Intent intent = new Intent(view.activity, CropImage.class);
			intent.putExtra("com.jalletor.megaphoto.image-uri", src.info.uristr);
			intent.putExtra("com.jalletor.megaphoto.scale", true);
			intent.putExtra("com.jalletor.megaphoto.aspectX", 0);
			intent.putExtra("com.jalletor.megaphoto.aspectY", 0);
			view.activity.startActivityForResult(intent, 3);
		}
	}
	
	/**
	 * Does nothing when no sticker is selected. Otherwise it hides the handles and clears both the
	 * selection and colorChangeSticker, so the color choice button stays only if the background
	 * menu still offers colors.
	 */
	public void deselectSticker() {
		if (selectedSticker == null)
			return;
		selectedSticker.stickerView.hideEditingHandles();
		selectedSticker = null;
		colorChangeSticker = null;
		enableDisableColorChoice();
	}
	
	@Override
	void disableTopButtons() {
		if (needsMultiMenu)
			multiMenu.setUIHidden(false); // not hidden
	}
	
	@Override
	void disableUI() {
		cameraSwapButton.setVisibility(View.INVISIBLE); // hidden
	}
	
	@Override
	void dismissDirections() {
		directions.dismiss();
		effect.directionsDone = true;
	}

	/**
	 * Deselecting the tool bar button runs its callback with false, which closes whatever panel it
	 * opened; then the color picker and both bars are closed.
	 */
	void dismissUI() {
		setSelectedButton(null, null);
		if (!colorPickerViewHidden)
			setColorPickerViewHidden(true);
		expandOrContract(false);
	}
	
	/**
	 * Converts dp to pixels by screen density, truncated: at density 2.75, 60 dp gives 165 px.
	 */
	int dpToPx(float dp) {
	    float density = view.activity.getResources().getDisplayMetrics().density;
	    int px = (int) (dp * density);
	    return px;
	}
	
	@Override
	void dragDone(float tx, float ty) {
		if (!dragging)
			return;
		dragging = false;
		if (viewOnly)
			return;
		StandardEffect e = tapEffect();
		if (e == null)
			return;
		e.dragDone(tx/view.getWidth(), ty/view.getHeight());
	}
	
	@Override
	void dragToPoint(CGPoint p) {
		if (!dragging)
			return;
		if (viewOnly)
			return;
		StandardEffect e = tapEffect();
		if (e == null)
			return;
		p = e.mapPoint(p);
		try {
			e.dragToPoint(p);
			e.realEffect().dragToPointForZoom(p);
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}

	@Override
	void draw() {
		int []savedViewport = new int[4];
		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0);
		GLES20.glClearColor(0.15f, 0.15f, 0.15f, 0.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		setViewportForDrawing(true);
		CGSize fullSize = CGSize.Make(view.getWidth(), view.getHeight());
		CGSize stableSize = view.sizeWithCorrectAspect(fullSize, true);
		// Outside picture or video capture the effect takes the current effectRect, which may be
		// partway through the frame animation set up in setViewportForDrawing.
		if (!SourceHandler.theHandler().mainSource.takingPictureOrVideo)
			stableSize = view.effectRect.size;
		SourceHandler.theHandler().needInterFrames = effect.needInterFrames();
		effect.size = stableSize;
		effect.stableSize = stableSize;
		effect.fullSize = fullSize;
		effect.stableScaleFactor = view.contentScaleFactor;
		effect.scaleFactor = sceneSize.width/view.getWidth();
		effect.sourceTextureUnit = 0;
		effect.scene = this;
		effect.effectMods = effectMods;
		drawBackground();
		// The viewport used for the effect is kept so the frame can be redrawn in the same place
		// after a menu transition.
		int []viewport = new int[4];
		if (!view.scaleToFillView && !effect.neverScaleToFillView()) {
			setViewportForDrawing(false);
			GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
			CGSize size = view.sizeWithCorrectAspect(fullSize, false);
			if (!SourceHandler.theHandler().mainSource.takingPictureOrVideo)
				size = view.effectRect.size;
			stableSize = size;
			effect.size = size;
			effect.stableSize = size;
			effect.fullSize = fullSize;
			effect.scaleFactor = sceneSize.width/view.getWidth();
		} else
			GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
		
		effect.process(new StandardEffect.ProcessOptions().withEmbed().withBlur().withAdjustments());
		drawFrame();
		if (viewOnly)
			drawPreviewWatermark(stableSize);
		GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
		
		if (SourceHandler.theHandler().suppressUI)
			return;
		
		boolean drewTrans = false;
		if (multiMenu != null) {
			multiMenu.t = t;
			multiMenu.draw();
			drewTrans = multiMenu.drewTransition;
		}
		if (embeddedMenu != null) {
			embeddedMenu.t = t;
			embeddedMenu.draw();
		}
		if (frameMenu != null) {
			frameMenu.t = t;
			frameMenu.draw();
		}
		if (backgroundMenu != null) {
			backgroundMenu.t = t;
			backgroundMenu.draw();
		}
		if (stickerMenu != null) {
			stickerMenu.t = t;
			stickerMenu.draw();
		}
		// Flies a new sticker from its menu item to its target over 0.3 s: tx is the elapsed
		// fraction, capped at 1, and center and width are blended by it, so at 0.15 s the sticker
		// is halfway. On the last step the animation is cleared and stickerAnimationDone is posted
		// to the UI thread, because it creates views.
		if (stickerAnimationStartTime != 0) {
			float tx = (t-stickerAnimationStartTime)/0.3f;
			if (tx > 1f)
				tx = 1f;
			final float fx = tx;
			float centerX = CGRect.interp(CGRect.GetMidX(stickerStartRect), CGRect.GetMidX(stickerEndRect), tx);
			float centerY = CGRect.interp(CGRect.GetMidY(stickerStartRect), CGRect.GetMidY(stickerEndRect), tx);
			float width = CGRect.interp(stickerStartRect.size.width, stickerEndRect.size.width, tx);
			stickerClassBeingAdded.drawStickerAt(CGPoint.Make(centerX, centerY), width, view);
			if (fx == 1f) {
				stickerAnimationStartTime = 0;
				view.activity.runOnUiThread(new Thread(new Runnable() {
					@Override
					public void run() {
						stickerAnimationDone();
					}
				}));
			}
		}
		if (drewTrans) {
			// drew part of the frame (under the transition) while animating, so now we redraw
			GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
			drawFrame();
		}
		GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
	}

	/**
	 * Chooses the background in this order: the one in the effect mods, the effect's own default,
	 * then plain black. It draws it at the effect's size with menu mode off.
	 */
	void drawBackground() {
		StandardEffect e = effect;
		EffectMods mods = e.effectMods;
		StandardEffect b = e.realEffect().defaultBackground();
		if (mods.background != null)
			b = mods.background;
		if (b == null)
			b = Background.blackBackground();
		if (b != null) {
			b.backgroundMenu = false;
			b.size = effect.size;
			b.effectMods = mods; 
			b.advanceTime(dt, timeFrame);
			b.draw();
		}
	}
	
	@Override
	public void drawItem(PreviewItem p, CGSize cgSize, PreviewMenu pm) {
		Background background = null;
		StandardEffect e;
		if (pm == frameMenu) {
			// Frame thumbnails are drawn over effect 0, drawn first below, so the frame has an
			// image behind it.
			e = Frame.frameList().get(p.index);
			if (e == frame)
				return;
		} else if (pm == stickerMenu) {
			if (p.index >= StickerClass.stickerClasses().size()) {
				TextureFile f = TextureFile.cachedTextureFile("addimage100.png");
				view.drawTexture(f, cgSize, CGPoint.Make(cgSize.width/2, cgSize.height/2), cgSize.width);
				p.hasCloseBox = false;
				return;
			}
			StandardEffect b = Background.whiteBackground();
			StickerClass sc = StickerClass.stickerClasses().get(p.index);
			if (sc.isBlackBackground())
				b = Background.blackBackground();
			b.draw();
			sc.drawIconInView(view, cgSize, t);
			p.hasCloseBox = sc.userDefined();
			return;
		} else if (pm == backgroundMenu) {
			if (p.index >= Background.backgrounds().size()) {
				if (addImageTexture == null)
					addImageTexture = TextureFile.cachedTextureFile("addimage100.png");
				view.drawTexture(addImageTexture, cgSize, CGPoint.Make(cgSize.width/2, cgSize.height/2), cgSize.width);
				p.hasCloseBox = false;
				return;
			}
			background = Background.backgrounds().get(p.index);
			p.hasCloseBox = background instanceof UserImageBackground;
			// The background now in use is not drawn in its own slot and gets no close box, so it
			// cannot be deleted while in use.
			if (background == effectMods.background) {
				p.hasCloseBox = false;
				return;
			}
			e = background;
		} else if (pm == switchMenu) {
			FastSwitchItem switchItem = fastSwitchItems.get(p.index);
			e = switchItem.effect;
			Favorite fav = switchItem.favorite; 
			if (fav != null) {
				if (fav == favorite)
					return;
			} else if (e == effect)
				return;
			// A favorite is drawn as the effect built from it, with the favorite's saved mods; a
			// plain effect gets null mods.
			if (fav != null)
				e = fav.effect.effectForFavorite(fav);
			e.size = cgSize;
			e.stableSize = cgSize;
			e.fullSize = CGSize.Make(view.getWidth(), view.getHeight());
			e.scaleFactor = e.stableScaleFactor = view.contentScaleFactor;
			e.fullScreen = false;
			e.effectMods = fav != null ? fav.mods : null;
			try {
				e.draw();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return;
		} else {
			e = StandardEffect.effects.get(p.index);
		}
		if (e == effect)
			return;
		if (e == effectMods.secondEffect)
			return;
		if (pm == frameMenu) {
			StandardEffect ee = StandardEffect.effects.get(0);
			ee.size = cgSize;
			ee.stableSize = cgSize;
			ee.fullSize = CGSize.Make(view.getWidth(), view.getHeight());
			ee.stableScaleFactor = view.contentScaleFactor;
			// The scale factor is the thumbnail width over the view width, for example 200 / 1080.
			ee.scaleFactor = cgSize.width/view.getWidth();
			ee.draw();
		}
		e.size = cgSize;
		e.stableSize = cgSize;
		e.fullSize = CGSize.Make(view.getWidth(), view.getHeight());
		e.stableScaleFactor = view.contentScaleFactor;
		e.scaleFactor = cgSize.width/view.getWidth();
		e.fullScreen = false;
		e.backgroundMenu = pm == backgroundMenu;
		try {
			if (background != null) {
				background.advanceTime(dt, timeFrame);
				background.draw();
			} else
				e.draw();
		} catch (Exception ex) {
			ex.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}
	
	@Override
	void drawPostRecording() {
		if (switchMenu != null) {
			switchMenu.t = t;
			switchMenu.draw();			
		}
	}
	
	/**
	 * Compiled once, on first use in drawPreviewWatermark, and shared by all instances.
	 */
	static Shader previewShader;
	TextTexture previewTexture;
	/**
	 * Fragment shader for the watermark: it keeps only the text's alpha and colors it with a
	 * full-saturation hue that moves with the hue uniform and the horizontal texture coordinate,
	 * giving a rainbow that shifts over time.
	 */
	String previewCode = "varying mediump vec2 tcoordVarying;\n" +
			"varying mediump vec4 positionVarying;\n" +
			"varying mediump vec2 baseTcoordVarying;\n" +
			"uniform samplerExternalOES s_texture;\n" +
			"uniform mediump float hue;\n" +
			"uniform mediump vec2 hueVector;\n" +
			"              \n" +
			"void main()\n" +
			"{\n" +
			"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
			"    mediump float v = 1.;\n" +
			"    mediump float s = 1.;\n" +
			"    mediump float h = mod(hue+baseTcoordVarying.x+60., 6.);\n" +
			"    \n" +
			"    mediump float f = fract(h);\n" +
			"    mediump float p = 1.0-s;\n" +
			"    mediump float q = 1.0-s*f;\n" +
			"    mediump float t = 1.0-s*(1.-f);\n" +
			"    \n" +
			"    if (h < 1.)\n" +
			"        gl_FragColor = v*vec4(1., t, p, col.a);\n" +
			"    else if (h < 2.)\n" +
			"        gl_FragColor = v*vec4(q, 1., p, col.a);\n" +
			"    else if (h < 3.)\n" +
			"        gl_FragColor = v*vec4(p, 1., t, col.a);\n" +
			"    else if (h < 4.)\n" +
			"        gl_FragColor = v*vec4(p, q, 1., col.a);\n" +
			"    else if (h < 5.)\n" +
			"        gl_FragColor = v*vec4(t, p, 1., col.a);\n" +
			"    else\n" +
			"        gl_FragColor = v*vec4(1., p, q, col.a);\n" + 
			"}\n"; 
	
	/**
	 * Draws the preview watermark centered over the effect, blended by the text's alpha, with the
	 * hue uniform set to the scene time. It returns without drawing until the text texture is
	 * loaded.
	 */
	void drawPreviewWatermark(CGSize stableSize) {
		if (previewShader == null) {
			previewShader = Shader.createShader("SimpleTexture", "Preview",
					"\nattribute vec4 position;\nattribute vec2 tcoord;\nuniform mat3 textureBaseMatrix;\nuniform mat3 textureEffectMatrix;\nuniform mat4 matrix;\n\nvarying vec2 tcoordVarying;\nvarying vec2 baseTcoordVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    baseTcoordVarying = tcoord;\n    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n}\n\n",
					previewCode);
		}
		if (!previewTexture.loaded())
			return;
		Shader shader = previewShader;
		shader.useProgram(false);
		int s_texture = shader.uniformWithName("s_texture");
		// The text texture is bound to unit 1, leaving unit 0 as the source texture unit used by
		// the effect.
		GLES20.glUniform1i(s_texture, 1);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previewTexture.getName());
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
			    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
			    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		int uniPosition = shader.attributeWithName("position");
		int uniTexcoord = shader.attributeWithNameQuiet("tcoord");
		GLES20.glEnableVertexAttribArray(uniPosition);
		GLES20.glEnableVertexAttribArray(uniTexcoord);
		int matrix = shader.uniformWithName("matrix");
		GLES20.glUniformMatrix4fv(matrix, 1, false, Mat4f.Identity, 0);
		int mat3 = shader.uniformWithName("textureBaseMatrix");
		GLES20.glUniformMatrix3fv(mat3, 1, false, Mat3f.Identity, 0);
		mat3 = shader.uniformWithName("textureEffectMatrix");
		GLES20.glUniformMatrix3fv(mat3, 1, false, Mat3f.Identity, 0);
		GLES20.glUniform1f(shader.uniformWithName("hue"), t);
		
		// Sizes the quad in clip space. For a wide area the horizontal extent shrinks: at 1600x900
		// the aspect is 0.5625, wgtx is about 1.78 and x spans ±0.51. For a tall area x spans ±0.9
		// and the height is divided by the aspect. waspect is the vertical half-extent from the
		// texture's aspect ratio.
		float wgtx = 1;
		float aspect = stableSize.height/stableSize.width;
		if (aspect < 1) {
			wgtx = 1f/aspect;
			aspect = 1f;
		}
		float waspect = 0.9f*previewTexture.aspectRatio/aspect;
		{
			float pos[] = {
					-0.9f/wgtx, waspect,
					-0.9f/wgtx, -waspect,
					 0.9f/wgtx,  waspect,
					 0.9f/wgtx,  -waspect,			
			};
			StandardEffect.loadVertexFloatAttribBuffer(uniPosition, 2, 4, pos);
			// Texture coordinates follow the strip order of the positions above: top-left,
			// bottom-left, top-right, bottom-right.
			float tex[] = {
					0, 0,
					0, 1,
					1, 0,
					1, 1
			};
			StandardEffect.loadVertexFloatAttribBuffer(uniTexcoord, 2, 4, tex);
		}

		// draw it
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDisableVertexAttribArray(uniPosition);
		GLES20.glDisableVertexAttribArray(uniTexcoord);
	}
	
	/**
	 * Draws the current frame, if any, over the whole view in whatever viewport the caller has
	 * set.
	 */
	void drawFrame() {
		if (frame != null) {
			CGSize fullSize = CGSize.Make(view.getWidth(), view.getHeight());
			// viewport already set
			frame.size = fullSize;
			frame.fullSize = fullSize;
			frame.stableSize = fullSize;
			frame.stableScaleFactor = view.contentScaleFactor;
			frame.scaleFactor = sceneSize.width/view.getWidth();
			frame.fullScreen = true;
			frame.draw();
		}
	}

	/**
	 * Enables the buttons for the current source and effect. Focus and background work only
	 * outside viewOnly, and only when the effect is not scaled to fill the view or has flag bit
	 * 0x10000. The timer button acts as a camera button when the source is not the camera, and is
	 * enabled then or in photo mode. The swap button hides while recording or when cameras cannot
	 * be swapped.
	 */
	void enableDisableButtons() {
		boolean supp = SourceHandler.theHandler().suppressUI;
		boolean canFocus = !viewOnly && (!view.scaleToFillView && !effect.neverScaleToFillView() ||
				(((StandardEffect)effect).flags & 0x10000) != 0); 
		boolean canBackground = canFocus;
		timerIsCameraButton = !SourceHandler.theHandler().mainSource.isCamera();
		view.timerButton.setImageResource(timerIsCameraButton ? AppResources.drawable.ic_camera :  AppResources.drawable.timer); // show camera : show timer
		setButtonEnabled(view.timerButton, timerIsCameraButton || !MainActivity.inVideoMode);
		view.cameraSwapButton.setVisibility(SourceHandler.theHandler().recording ||
				!SourceHandler.theHandler().mainSource.canSwapCameras() ? View.INVISIBLE : View.VISIBLE);
		setButtonEnabled(view.cropButton, SourceHandler.theHandler().mainSource.canCrop());
		setButtonEnabled(view.backgroundButton, canBackground && !supp);
		setButtonEnabled(view.stickerButton, !supp && !viewOnly);
		setButtonEnabled(view.embeddedButton, !supp && !viewOnly);
		setButtonEnabled(view.frameButton, !supp && !viewOnly);
		setButtonEnabled(view.audioButton, !supp && !viewOnly && MainActivity.inVideoMode);
		setButtonEnabled(view.blurButton, !supp && !viewOnly);
	}
	
	/**
	 * The color choice button shows only while colorChoicesAvailable is more than 0.
	 */
	void enableDisableColorChoice() {
		setColorChoiceButtonHidden(colorChoicesAvailable() == 0, true);
	}
	
	@Override
	void expandButtonPressed() {
		FirebaseCrashlytics.getInstance().log("expand button");
		dontShowContractedHelp = true;
		dismissDirections();
		helpView.stopTutorial();
		expandOrContract(headerViewHidden);
	}
	
	/**
	 * Shows or hides the header and footer together and does nothing if they are already in that
	 * state. Contracting deselects the tool bar button and closes the adjust view, blur, vignette
	 * and the four menus. The toolbar is brought in front of the sliding bars, and the effect rect
	 * animates because the safe area changes. The multi menu shows only while contracted and
	 * needed.
	 */
	void expandOrContract(boolean toVisible) {
		if (headerViewHidden == !toVisible)
			return;
		if (!toVisible)
			setSelectedButton(null, null);
		animateBarView(view.headerView, !toVisible, true);
		if (!toVisible) {
			setAdjustViewHidden(true, true);
		}
		animateBarView(view.footerView, !toVisible, false);
		view.toolbar.bringToFront();
		headerViewHidden = footerViewHidden = !toVisible;
		animateCameraSwapButtonPosition();
		startAnimatedFrameChange();
		if (!toVisible && !blurViewHidden)
			view.setHidden(view.blurView, true);
		if (!toVisible && !vignetteSliderViewHidden)
			view.setHidden(view.vignetteSliderView, true);
		if (toVisible || !needsMultiMenu)
			multiMenu.setUIHidden(true);
		else
			multiMenu.setUIHidden(false);
		if (!toVisible) {
			setFrameMenuHidden(true);
			setEmbeddedMenuHidden(true);
			setBackgroundMenuHidden(true);
			setStickerMenuHidden(true);
		}
		// The expand button turns to 180 degrees when expanded and 0 when contracted, 90 less in
		// landscape, so landscape gives 90 and -90.
		float angle0 = toVisible ? 180f : 0f;
		Configuration config = MainActivity.mainActivity.getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			angle0 -= 90f;
		view.expandButton.animate()
		.rotation(angle0)
		.setDuration(300)
		.start();
		// The expanded-state tutorial is scheduled only while there are no favorites and nothing
		// is recording.
		if (toVisible && Favorite.favorites().isEmpty() && !SourceHandler.theHandler().recording)
			helpView.setTimerForExpandedTutorial();
		else if (!toVisible)
			helpView.stopTutorial();
	}

	@Override
	public void favoriteButtonPressed() {
		FirebaseCrashlytics.getInstance().log("favorite button");
		helpView.stopTutorial();
		if (favorite != null) {
			// pressed while looking at a favorite: un-favorite it
			Favorite.removeFavorite(favorite);
			favorite = null;
			updateFavoriteButtonHighlight();
			return;
		}
		// see if this effect is a favorite
		Favorite fav = Favorite.findInFavoritesList(effect);
		if (fav != null) {
			// yes -- remove from favorites
			Favorite.removeFavorite(fav);
			updateFavoriteButtonHighlight();
			return;
		}
		// if there are too many favorites, prompt pro purchase
		if (Favorite.favorites().size() >= 8 && !StandardEffect.isPro()) {
			view.activity.showMomentaryText(AppResources.string.need_to_upgrade, 30);
			return;
		}
		// not a favorite: add to favorites
		boolean empty = Favorite.favorites().isEmpty();
		effect.effectMods = effectMods;
		Favorite.addFavorite(effect.makeFavorite());
		updateFavoriteButtonHighlight();
		view.activity.showMomentaryText(AppResources.string.favorited, 30);
		if (empty)
			showLongToast(view.activity.getResources().getString(AppResources.string.your_favorite_effects_can_be_found_on_the_far_left_side_of_the_effects_menu_));
	}
	
	/**
	 * Runs on the UI thread when the effect rect animation ends, so sticker views follow the new
	 * rect.
	 */
	public void frameChangeAnimationDone() {
		positionStickerViews();
	}
	
	@Override
	public void framesButtonPressed() {
		if (frameMenuHidden) {
			view.activity.showMomentaryText(AppResources.string.frames, 30);
			setSelectedButton(view.frameButton, new SelectionCallback() {
				@Override
				public void onSelected(boolean selected) {
					setFrameMenuHidden(!selected);
					setFooterViewHidden(selected, true);
				}
			});
		} else {
			setSelectedButton(null, null);
		}
	}
	
	/**
	 * Returns the screen rect of help button i in helpView coordinates, or null when no such
	 * button exists. Indices 1 to 5 are toolbar buttons 0 to 4, 6 to 10 are footer buttons 0 to 4,
	 * and 11 and up are header buttons from 0, so i = 7 is footer button 1.
	 */
	public CGRect getButtonRect(int i) {
		View v;
		View bv;
		if (i <= 5) {
			v = view.toolbar.getSortedButtonAtIndex(i-1);
			bv = view.toolbar;
		} else if (i <= 10) {
			v = view.footerView.getSortedButtonAtIndex(i-6);	
			bv = view.footerView;
		} else {
			v = view.headerView.getSortedButtonAtIndex(i-11);	
			bv = view.headerView;
		}
		if (v == null)
			return null;
		int []pos = new int[2];
		v.getLocationInWindow(pos);
		CGRect rect = CGRect.Make(pos[0], pos[1], v.getWidth(), v.getHeight());
		int []pos2 = new int[2];
		helpView.getLocationInWindow(pos2);
		rect.origin.x -= pos2[0];
		rect.origin.y -= pos2[1];
		// For toolbar and footer buttons the rect is moved to its bar's edge: x becomes the bar's
		// x relative to helpView in landscape, or y the bar's y in portrait.
		if (i <= 10) {
			Configuration config = MainActivity.mainActivity.getResources().getConfiguration();
			int []cpos = new int[2];
			bv.getLocationInWindow(cpos);
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				rect.origin.x -= rect.origin.x-(cpos[0]-pos2[0]);
			else
				rect.origin.y -= rect.origin.y-(cpos[1]-pos2[1]);
		}
		return rect;
	}
	
	/**
	 * Returns the color in slot i of the background while its menu is open, otherwise of
	 * colorChangeSticker, or -1 when neither applies.
	 */
	int getColorForIndex(int i) {
		if (changingBackgroundColor) {
			if (effectMods.background != null)
				return effectMods.background.getColorForIndex(i);
		} else if (colorChangeSticker != null)
			return colorChangeSticker.getColorForIndex(i);
		return -1;
	}

	/**
	 * Help text for 1-based index i, covering indices 1 to 19; i = 12 gives the frames text. In
	 * video mode index 3 reads as take video instead of take photo, and index 9 as take photos
	 * instead of take videos.
	 */
	public String getHelpText(int i) {
        Context context = MainActivity.mainActivity;
        // Special case for index 3
		if (i == 3 && MainActivity.inVideoMode)
			return context.getString(AppResources.string.take_video);
		// Special case for index 9
		if (i == 9 && MainActivity.inVideoMode)
			return context.getString(AppResources.string.take_photos);

		String[] helpStrings = new String[] {
			context.getString(AppResources.string.back_to_effects),
			context.getString(AppResources.string.action_settings),
			context.getString(AppResources.string.take_photo),
			context.getString(AppResources.string.more_options),
			context.getString(AppResources.string.gallery),
			context.getString(AppResources.string.timer),
			context.getString(AppResources.string.aspect_ratio),
			context.getString(AppResources.string.photo_library),
			context.getString(AppResources.string.take_videos),
			context.getString(AppResources.string.tilt_shift),
			context.getString(AppResources.string.layered_effects),
			context.getString(AppResources.string.frames),
			context.getString(AppResources.string.adjustments),
			context.getString(AppResources.string.crop),
			context.getString(AppResources.string.stickers),
			context.getString(AppResources.string.voice_change),
			context.getString(AppResources.string.backgrounds),
			context.getString(AppResources.string.vignette),
			context.getString(AppResources.string.make_favorite),
		};

		return helpStrings[i-1];
	}
	
	/**
	 * Collects the picked URIs for an OK result with data, from the clip data when several were
	 * picked or else from the single data URI, and passes them on with the background or sticker
	 * choice.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			ArrayList<Uri> imageUris = new ArrayList<>();
			if (data.getClipData() != null) {
				for (int i = 0; i < data.getClipData().getItemCount(); i++) {
					Uri imageUri = data.getClipData().getItemAt(i).getUri();
					imageUris.add(imageUri);
				}
			} else if (data.getData() != null) {
				imageUris.add(data.getData());
			}

			handlePickedImages(imageUris, requestCode == PICK_BACKGROUND_IMAGE_REQUEST);
		}
	}

	@Override
	void handleResize() {
		view.activity.runOnUiThread(() -> {
			effect.positionUIInRect(view.frame, false);
			embeddedMenu.positionUIInRect(view.frame, false);
			frameMenu.positionUIInRect(view.frame, false);
			multiMenu.positionUIInRect(view.frame, false);
			switchMenu.positionUIInRect(view.frame, false);
			view.setHidden(view.headerView, headerViewHidden);
			view.setHidden(view.footerView, footerViewHidden);
			updateCameraSwapButtonPosition();
			updateExpandButtonRotation();
			positionStickerViews();
		});
	}
	
	/**
	 * Hides the embedded menu and brings back the multi menu for effects that use it.
	 */
	void hideEmbeddedMenu() {
		embeddedMenu.setUIHidden(true); // hidden
		if (needsMultiMenu)
			multiMenu.setUIHidden(false); // not hidden
	}

	void hideFrameMenu() {
		frameMenu.setUIHidden(true); // hidden
		if (needsMultiMenu)
			multiMenu.setUIHidden(false); // not hidden
	}

	void hideMenusToShowAnotherOne() {
		embeddedMenu.setUIHidden(true); // hidden
		frameMenu.setUIHidden(true); // hidden
		multiMenu.setUIHidden(true); // hidden
	}

	/**
	 * The chosen slot button is drawn at full opacity and the other at half.
	 */
	void highlightColorButton(int i) {
		Button cb1 = view.activity.findViewById(AppResources.id.colorButton1);
		Button cb2 = view.activity.findViewById(AppResources.id.colorButton2);
		if (cb1 != null)
			cb1.setAlpha(i == 0 ? 1f : 0.5f);
		if (cb2 != null)
			cb2.setAlpha(i == 1 ? 1f : 0.5f);
	}
	
	/**
	 * Picks a random target rect for a new sticker inside the effect rect. Width is defaultWidth
	 * times the rect width, and height uses the same width scale. A sticker that would be taller
	 * than the rect is shrunk to full height. y is flipped to bottom-up, undone in
	 * stickerAnimationDone. Example: 1000x800, defaultWidth 0.3, aspect 1 gives 300x300 at x in
	 * 0..700, y in 0..500; aspect 4 gives 200x800.
	 */
	CGRect initialRectOfStickerForClass(StickerClass stickerClass) {
		CGRect r = view.effectRect;
		float w = r.size.width, h = r.size.height;
		float aspectRatio = stickerClass.getAspectRatio();
		float width = stickerClass.defaultWidth;
		float height = width*aspectRatio;
		float fx = width*w, fy = height*w;
		if (fx*aspectRatio > h) {
			height = h/w;
			width = height/aspectRatio;
		}
		fx = width*w;
		fy = height*w;
		float fw = w - fx, fh = h - fy;
		float rx = StandardEffect.randomFloat()*fw, ry = StandardEffect.randomFloat()*fh; 
		return CGRect.Make(r.origin.x+rx, view.getHeight()-r.origin.y-ry-fy, fx, fy);
	}
	
	/**
	 * True when a favorite is loaded or the current effect matches a saved favorite.
	 */
	boolean isFavorite() {
		if (favorite != null)
			return true;
		return Favorite.findInFavoritesList(effect) != null;
	}
	
	@Override
	public void itemClosed(PreviewItem p, PreviewMenu m) {
		if (m == backgroundMenu || m == stickerMenu) {
			String title = MainActivity.mainActivity.getString(android.R.string.dialog_alert_title);
			String message = m == backgroundMenu ? MainActivity.mainActivity.getString(AppResources.string.delete_this_background_) : MainActivity.mainActivity.getString(AppResources.string.delete_this_image_);
			String cancelButton = MainActivity.mainActivity.getString(android.R.string.cancel);
			String okButton = MainActivity.mainActivity.getString(android.R.string.ok);
			new AlertDialog.Builder(MainActivity.mainActivity).setTitle(title)
					.setMessage(message).setCancelable(true)
					.setNegativeButton(cancelButton, null)
					.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							if (m.getItems().contains(p)) {
								// make sure the indexes are correct
								for (PreviewItem pi : m.getItems()) {
									if (pi.getIndex() > p.getIndex())
										pi.setIndex(pi.getIndex()-1);
								}
								m.removeItem(p);
								try {
									if (m == backgroundMenu) {
										Background bg = Background.backgrounds().get(p.getIndex());
										bg.remove();
									} else {
										StickerClass sc = StickerClass.stickerClasses().get(p.getIndex());
										synchronized (EffectScene.this.effectMods.getStickers()) {
											RelativeLayout rlayout = (RelativeLayout) view.activity.findViewById(AppResources.id.rlayout);
											for (int i = effectMods.getStickers().size()-1; i >= 0; i--) {
												if (effectMods.getStickers().get(i).getStickerClass() == sc) {
													effectMods.getStickers().get(i).stickerView.clearFocus();
													rlayout.removeView(effectMods.getStickers().get(i).stickerView);
													effectMods.getStickers().remove(i);
												}
											}
										}
										effectMods.nextSequence();
										sc.remove();
									}
								} catch (Exception ex) {
									// ignore
								}
							}
						}
					})
					.show();
		}
	}
	
	@Override
	public void itemSelected(PreviewItem p, PreviewMenu m) {
		if (m == frameMenu) {
			frame = Frame.frameList().get(p.index);
		} else if (m == backgroundMenu) {
			if (p.index >= Background.backgrounds().size())
				addUserBackground();
			else {
				effectMods.background = Background.backgrounds().get(p.index);
				enableDisableColorChoice();
			}
		} else if (m == stickerMenu) {
			// prevent two stickers from being added at once
			if (stickerAnimationStartTime != 0)
				return;
			if (p.index >= StickerClass.stickerClasses().size()) {
				addUserStickerClass();
				return;
			}
			stickerClassBeingAdded = StickerClass.stickerClasses().get(p.index);
			stickerStartRect = stickerMenu.positionOfItem(p);
			stickerEndRect = initialRectOfStickerForClass(stickerClassBeingAdded);
			stickerAnimationStartTime = t;
		} else if (m == switchMenu) {
			FastSwitchItem switchItem = fastSwitchItems.get(p.index);
			StandardEffect e = switchItem.effect;
			Favorite fav = switchItem.favorite; 
			if (fav != null)
				e = fav.effect;
			else
				effectMods.reset();
			loadEffect(e, menu, fav);
			multiMenu.setUIHidden(true); // hidden
			embeddedMenu.setUIHidden(true); // hidden
			directions.setUIHidden(true); // hidden
			transitionDone();
		} else {
			StandardEffect e = StandardEffect.effects.get(p.index);
			if (e == effectMods.secondEffect)
				return;
			effectMods.secondEffect = p.index == 0 ? null : e;
		}
	}
	
	@Override
	public void layerButtonPressed() {
		if (embeddedMenuHidden) {
			view.activity.showMomentaryText(AppResources.string.layered_effects, 30);
			setSelectedButton(view.embeddedButton, new SelectionCallback() {
				@Override
				public void onSelected(boolean selected) {
					setEmbeddedMenuHidden(!selected);
					setFooterViewHidden(selected, true);
				}
			});
		} else
			setSelectedButton(null, null);
	}
	
	/**
	 * Makes e the current effect, taking the menu and its view. A favorite loads its settings, and
	 * when it carries mods a clone is used so edits do not change the saved favorite; its
	 * directions count as done. viewOnly is worked out here, and a sticker view is made and placed
	 * for each sticker already in the mods.
	 */
	void loadEffect(StandardEffect e, MenuScene menu, Favorite fav) {
		effect = e;
		FirebaseCrashlytics.getInstance().log(effect.toString());
		this.menu = menu;
		view = menu.view;
		favorite = fav;
		if (fav != null) {
			effect.loadFromFavorite(fav);
			if (fav.mods != null && fav.mods.hasMods())
				// use a copy of the favorite's saved mods
				effectMods = fav.mods.clone();
			effect.directionsDone = true;
		}
		effect.fullScreen = true;
		hasDirections = false;
		needsMultiMenu = false;
		hasEmbedded = false;
		viewOnly = !StandardEffect.allowProEffects() && effect.isPro;
		e.viewOnly = viewOnly;
		view.drawBehindToolbar = e.realEffect().drawBehindToolbar();
		view.setImageButtonEnabled(view.takePictureButton, !viewOnly);
		List<Sticker> stickers = effectMods.getStickers();
		if (!stickers.isEmpty()) {
			synchronized (stickers) {
				for (Sticker s : stickers) {
					s.setStickerView(createStickerView());
					positionViewForSticker(s);
				}
			}
		}
	}
	
	@Override
	public void maybeShowAd() {
		if (MainActivity.isPro())
			return;
		if (System.currentTimeMillis()-lastAd < 3.5*60*1000) {
			return;
		}
		if (interstitialAd != null && !SourceHandler.theHandler().recording) {
			lastAd = System.currentTimeMillis();
			interstitialAd.show(view.activity);
			interstitialAd = null;
		}
	}
	
	@Override
	public void onStickerViewDidBeginEditing(StickerView stickerView) {
		stickerSelected();
		if (selectedSticker != null && selectedSticker.getStickerView() == stickerView) {
			return;
		}
		deselectSticker();
		List<Sticker> stickers = effectMods.getStickers();
		for (Sticker next : stickers) {
			if (next.getStickerView() == stickerView) {
				selectSticker(next);
				synchronized (stickers) {
					stickers.remove(next);
					stickers.add(next);
				}
				effectMods.nextSequence();
				stickerView.bringToFront();
				stickerMenu.bringScrollviewToFront();
				break;
			}
		}
	}
	
	@Override
	public void onStickerViewDidCancelEditing(StickerView stickerView) {
	}
	
	@Override
	public void onStickerViewDidClose(StickerView stickerView) {
		deselectSticker();
		List<Sticker> stickers = effectMods.getStickers();
		for (Sticker next : stickers) {
			if (next.stickerView == stickerView) {
				synchronized (stickers) {
					stickers.remove(next);
				}
				effectMods.nextSequence();
				break;
			}
		}
	}
	@Override
	public void onStickerViewDidCustomButtonTap(StickerView stickerView) {
	}

	@Override
	public void onStickerViewDidEndEditing(StickerView stickerView) {
	}
	
	@Override
	public void onStickerViewDidLongPressed(StickerView arg0) {
	}

	@Override
	public void onStickerViewDidMove(StickerView stickerView) {
		if (selectedSticker != null && selectedSticker.getStickerView() == stickerView) {
			CGRect rect = centeredEffectRectWithCorrectAspect(false);
			CGPoint center = stickerView.getCenter();
			float centerX = center.x/view.contentScaleFactor;
			float centerY = center.y/view.contentScaleFactor;

			selectedSticker.setX(((centerX-rect.origin.x-rect.size.width/2)/(rect.size.width/2)));
			selectedSticker.setY(-((centerY-rect.origin.y-rect.size.height/2)/(rect.size.width/2)));

			float ax = stickerView.getContentView().getWidth()/((rect.size.width*view.contentScaleFactor)/2);
			float ay = stickerView.getContentView().getHeight()/((view.contentScaleFactor*rect.size.width)/2);
			if (selectedSticker.getStickerClass().isFixedAspectRatio()) {
				selectedSticker.setWidth(Math.min(ax, ay/selectedSticker.getAspectRatio()));
				selectedSticker.setHeight(ax*selectedSticker.getAspectRatio());
			} else {
				selectedSticker.setWidth(ax);
				selectedSticker.setHeight(ay);
			}
			selectedSticker.setRotation(stickerView.getRotation());
		} else {
			FirebaseCrashlytics.getInstance().log("onStickerViewDidMove: stickerView mismatch, ignoring");
		}
	}
	
	@Override
	public void itemsHiddenForMenu(PreviewMenu m) {
	}
	@Override
	public void completedTransitionTo(PreviewItem item) {
	}
	
	/**
	 * Places each sticker view from its stored values; stickers with an aspect ratio of 0 are
	 * skipped.
	 */
	public void positionStickerViews() {
		List<Sticker> stickers = effectMods.getStickers();
		for (Sticker s : stickers) {
			if (s.getAspectRatio() == 0)
				continue;
			positionViewForSticker(s);
		}
	}
	/**
	 * Converts a sticker's stored position and size, in units of half the effect rect's width, to
	 * view bounds in pixels. With rect (0,0,400,600), x 0.5, y 0 and width 0.5 the center is
	 * (300,300) and the width 100 dp. Fixed-aspect stickers take their height from the width.
	 */
	public void positionViewForSticker(Sticker s) {
		CGRect r = centeredEffectRectWithCorrectAspect(false);
		float cx0 = s.getX()*(r.size.width/2) + r.origin.x+r.size.width/2;
		float cy0 = -s.getY()*(r.size.width/2)+r.origin.y+r.size.height/2;
		float swidth = r.size.width/2*s.getWidth();
		float sheight = r.size.width/2*s.getHeight();
		if (s.getStickerClass().isFixedAspectRatio())
			sheight = swidth*s.getAspectRatio();
		StickerView sv = s.getStickerView();
		sv.setContentBounds(new RectF(
			dpToPx(cx0-swidth/2), dpToPx(cy0-sheight/2), dpToPx(cx0+swidth/2), dpToPx(cy0+sheight/2)));
		s.getStickerView().setRotation(s.getRotation());
	}
	
	/**
	 * Both a stop and a pause hide the fast switch menu.
	 */
	void recordingDidStop() {
	    switchMenu.setUIHidden(true); // hidden
	}
	
	/**
	 * When the videoFastSwitch preference is on, builds the fast switch menu: favorites first,
	 * then effects that are not null and lack flag bit 0x40000. Each item's index is its position
	 * in fastSwitchItems, which drawItem and itemSelected rely on. The other menus are hidden
	 * either way.
	 */
	void recordingWillStart() {
        SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(view.activity.getApplicationContext());
	    videoFastSwitch = pref.getBoolean("videoFastSwitch", false);
	    if (videoFastSwitch) {
		    fastSwitchItems = new ArrayList<>();
		    ArrayList<PreviewItem> pitems = new ArrayList<>();
		    for (Favorite fav : Favorite.favorites()) {
			    FastSwitchItem item = new FastSwitchItem();
			    item.favorite = fav;
			    item.effect = fav.effect;
			    PreviewItem pi = new PreviewItem();
			    pi.index = fastSwitchItems.size();
			    pitems.add(pi);
			    fastSwitchItems.add(item);
		    }
		    for (int i = 0; i < StandardEffect.effects.size(); i++) {
			    StandardEffect e = StandardEffect.effects.get(i);
			    if (e == null || (e.flags & 0x40000) != 0)
				    continue;
			    FastSwitchItem item = new FastSwitchItem();
			    item.effect = e;
			    PreviewItem pi = new PreviewItem();
			    pi.index = fastSwitchItems.size();
			    pitems.add(pi);
			    fastSwitchItems.add(item);
		    }
		    switchMenu.items = pitems;
		    switchMenu.delegate = this;
		    switchMenu.positionUIInRect(view.getBounds(), true);
		    switchMenu.setUIHidden(false);
	    }
		multiMenu.setUIHidden(true); // hidden
		embeddedMenu.setUIHidden(true); // hidden
		frameMenu.setUIHidden(true); // hidden
	}
	
	@Override
	void rotateBy(float angle, float changex) {
		if (viewOnly)
			return;
		changex /= view.frame.size.width;
		StandardEffect e = tapEffect();
		if (e == null)
			return;
		e.rotateBy(angle, changex);
		e.realEffect().zoomForZoom(changex);
	}

	/**
	 * Area the content may use. With bars hidden it is the whole frame when drawing behind the
	 * toolbar, or else the frame minus the toolbar. With bars shown it also leaves out the header
	 * and the camera swap button, then the open bottom panel in this order: adjust view, vignette
	 * slider, footer, then toolbar.
	 */
	CGRect safeRectWithToolbar(boolean drawBehindToolbar) {
		CGRect r = view.frame;
		if (headerViewHidden) {
			if (drawBehindToolbar)
				return r;
			CGRect toolbar = view.toolbar.getFrame();
			return CGRectTrimRect(r, toolbar);
		}
		CGRect toolbarFrame = view.headerView.getFrame();
		r = CGRectTrimRect(CGRectTrimRect(r, toolbarFrame), view.getFrame(cameraSwapButton));
		if (!adjustViewHidden) {
			toolbarFrame = view.adjustView.getFrame();
		} else if (!vignetteSliderViewHidden) {
			toolbarFrame = view.getFrame(view.vignetteSliderView);
		} else {
			toolbarFrame = !footerViewHidden ? view.footerView.getFrame() : view.toolbar.getFrame();
		}
		return CGRectTrimRect(r, toolbarFrame);
	}
	
	/**
	 * Scrolls the header over 300 ms just far enough for help button i, counted from 11, to be
	 * fully visible, then runs onCompletion. If there is no such button or no scroll is needed,
	 * onCompletion runs at once. Example: scroll 0, width 500 and a button from 600 to 700 scroll
	 * to 200.
	 */
	public void scrollTopBar(int i, Runnable onCompletion) {
		View v = view.headerView.getSortedButtonAtIndex(i - 11);
		if (v == null) {
			if (onCompletion != null) {
				onCompletion.run();
			}
			return;
		}
		View scrollView = view.headerView.getScrollView();
		int scrollX = scrollView.getScrollX();
		int scrollY = scrollView.getScrollY();

		ObjectAnimator scrollAnimator;
		boolean scrollNeeded;

		if (scrollView instanceof HorizontalScrollView) {
			int left = v.getLeft();
			int right = left + v.getWidth();
			int newScrollX = scrollX;
			if (left < scrollX) {
				newScrollX = left;
			} else if (right > scrollX + scrollView.getWidth()) {
				newScrollX = right - scrollView.getWidth();
			}
			scrollNeeded = newScrollX != scrollX;
			scrollAnimator = ObjectAnimator.ofInt(scrollView, "scrollX", newScrollX);
		} else { // Assumes ScrollView
			int top = v.getTop();
			int bottom = top + v.getHeight();
			int newScrollY = scrollY;
			if (top < scrollY) {
				newScrollY = top;
			} else if (bottom > scrollY + scrollView.getHeight()) {
				newScrollY = bottom - scrollView.getHeight();
			}
			scrollNeeded = newScrollY != scrollY;
			scrollAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", newScrollY);
		}

		if (scrollNeeded) {
			scrollAnimator.setDuration(300);
			scrollAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (onCompletion != null) {
						onCompletion.run();
					}
				}
			});
			scrollAnimator.start();
		} else {
			if (onCompletion != null) {
				onCompletion.run();
			}
		}
	}
	
	/**
	 * Fits the source aspect into the safe rect (stable) or the touch rect and centers it.
	 * scaleToFillView forces the stable rect. Example: r (0,100,1080,1600) with a 1080x1440 fit
	 * gives origin y 180.
	 */
	public CGRect centeredEffectRectWithCorrectAspect(boolean stable) {
		stable = view.scaleToFillView || stable;
		CGRect r = stable ? safeRectWithToolbar(view.drawBehindToolbar) : view.effectRectForTouches;
		CGSize size = view.sizeWithCorrectAspect(r.size, stable);
		return CGRect.Make(r.origin.x + (r.size.width-size.width)/2, r.origin.y + (r.size.height-size.height)/2, size.width, size.height);
	}
	
	/**
	 * Clears any old selection before showing handles, and makes the sticker the target for color
	 * changes.
	 */
	public void selectSticker(Sticker sticker) {
		deselectSticker();
		sticker.getStickerView().showEditingHandles();
		selectedSticker = sticker;
		colorChangeSticker = sticker;
		enableDisableColorChoice();
	}
	
	/**
	 * Shows or hides the adjustment buttons. Opening rebuilds them, closes blur, vignette and the
	 * four menus, and auto-selects the first adjustable, which sets up the slider; this must
	 * follow setupAdjustView because that rebuilds the buttons. The footer is hidden while the
	 * adjust view shows, and closing also hides the slider.
	 */
	void setAdjustViewHidden(boolean hidden, boolean animate) {
		if (adjustViewHidden == hidden)
			return;
		if ((adjustViewHidden = hidden) == false) {
			setupAdjustView();
			view.setHidden(view.blurView, true); // hidden
			view.setHidden(view.vignetteSliderView, true); // hidden
			setFrameMenuHidden(true);
			setBackgroundMenuHidden(true);
			setEmbeddedMenuHidden(true);
			setStickerMenuHidden(true);
		}
		setFooterViewHidden(!adjustViewHidden, animate);
		if (adjustViewHidden)
			setSliderViewHidden(true, animate);
		else
			view.adjustView.selectButtonWithIndex(0); // auto-select
		view.setHidden(view.adjustView, hidden);
	}
	
	/**
	 * Items are rebuilt only when opening from hidden, so the menu follows a new group or a
	 * changed list. changingBackgroundColor follows the menu's state.
	 */
	void setBackgroundMenuHidden(boolean hidden) {
		if (hidden == false && backgroundMenuHidden) {
			createBackgroundMenuItems();
			backgroundMenu.delegate = this;
			backgroundMenu.t = t;
			backgroundMenu.positionUIInRect(CGRect.Make(0, 0, view.getWidth(), view.getHeight()), false);
			if (directions != null)
				directions.setUIHidden(true); // hidden 
		}
		backgroundMenuHidden = hidden;
		backgroundMenu.setUIHidden(hidden);
		changingBackgroundColor = !backgroundMenuHidden;
		enableDisableColorChoice();
	}

	/**
	 * Blur editing follows the panel, so tapEffect picks the blur effect only while it is open;
	 * the footer hides while it shows.
	 */
	void setBlurViewHidden(boolean hidden) {
		if (blurViewHidden == hidden)
			return;
		blurViewHidden = hidden;
		editingBlur = !hidden;
		setFooterViewHidden(!hidden, true);
		view.setHidden(view.blurView, hidden);
	}
	
	/**
	 * Disabled buttons are drawn at 30 % opacity.
	 */
	void setButtonEnabled(ImageButton b, boolean en) {
		b.setEnabled(en);
		b.setAlpha(en ? 1f: 0.3f);
	}
	
	/**
	 * Sends a picked color to the same target getColorForIndex reads from.
	 */
	void setColor(int color, int buttonIndex) {
		if (changingBackgroundColor) {
			if (effectMods.background != null)
				effectMods.background.setColor(color, buttonIndex);
		} else if (colorChangeSticker != null)
			colorChangeSticker.setColor(color, buttonIndex);
	}
	
	/**
	 * Posted to the UI thread. An animated hide sets GONE only when the fade ends. An animated
	 * show puts the button at alpha 0 and makes it visible so the fade-in starts from transparent.
	 */
	void setColorChoiceButtonHidden(boolean hidden, boolean animate) {
		view.activity.runOnUiThread(() -> {
			ImageButton colorChoiceButton = view.activity.colorChoiceButton;
			if (colorChoiceButton == null)
				return;
			if (animate) {
				colorChoiceButton.animate()
					.alpha(hidden ? 0 : 1)
					.setDuration(250)
					.withEndAction(() -> {
						if (hidden)
							colorChoiceButton.setVisibility(View.GONE);
					})
					.start();
				if (!hidden) {
					colorChoiceButton.setAlpha(0f);
					colorChoiceButton.setVisibility(View.VISIBLE);
				}
			} else {
				colorChoiceButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
				colorChoiceButton.setAlpha(hidden ? 0f : 1f);
			}
		});
	}
	
	/**
	 * The flag changes at once, while the view work is posted to the UI thread. Opening hides the
	 * color choice button, slides out the toolbar and footer, hides the swap button, loads the
	 * slot's color when it is not 0 and shows the two slot buttons only when 2 or more colors
	 * exist. Closing brings the toolbar back, and the footer only if its flag says it is shown.
	 */
	void setColorPickerViewHidden(boolean hidden) {
		colorPickerViewHidden = hidden;
		view.activity.runOnUiThread(() -> {
			View colorPickerContainer = view.activity.findViewById(AppResources.id.colorPickerContainer);
			if (colorPickerContainer == null)
				return;
			if (!hidden) {
				setColorChoiceButtonHidden(true, true);
				animateBarView(view.toolbar, true, false);
				animateBarView(view.footerView, true, false);
				view.setHidden(view.cameraSwapButton, true);
				int backgroundColor = getColorForIndex(currentColor);
				ColorPickerView colorPickerView = view.activity.findViewById(AppResources.id.colorPickerView);
				if (colorPickerView != null && backgroundColor != 0) {
					colorPickerView.setInitialColor(backgroundColor);
				}
				int choices = colorChoicesAvailable();
				Button cb1 = view.activity.findViewById(AppResources.id.colorButton1);
				Button cb2 = view.activity.findViewById(AppResources.id.colorButton2);
				if (cb1 != null)
					cb1.setVisibility(choices >= 2 ? View.VISIBLE : View.GONE); 
				if (cb2 != null)
					cb2.setVisibility(choices >= 2 ? View.VISIBLE : View.GONE); 
				if (choices >= 2)
					highlightColorButton(currentColor);
				colorPickerContainer.setVisibility(View.VISIBLE);
				setupColorPicker();
			} else {
				colorPickerContainer.setVisibility(View.GONE);
				animateBarView(view.toolbar, false, false);
				if (!footerViewHidden)
					animateBarView(view.footerView, false, false);
				view.setHidden(view.cameraSwapButton, !SourceHandler.theHandler().mainSource.canSwapCameras());
			}
		});
	}
	
	void setControlsButtonFrameWhenHidden(boolean hide, boolean animate) {
	}
	
	/**
	 * Lists only effects compatible with the current one. The counter also counts null entries, so
	 * each index stays a position in StandardEffect.effects.
	 */
	void setEmbeddedMenuHidden(boolean hidden) {
		if (hidden == false && embeddedMenuHidden) {
			ArrayList<PreviewItem> pitems = new ArrayList<>();
			int i = 0;
			for (StandardEffect e : StandardEffect.effects) {
				if (e != null && effect.isCompatibleWith(e)) {
					PreviewItem pi = new PreviewItem();
					pi.index = i;
					pitems.add(pi);
				}
				i++;
			}
			embeddedMenu.items = pitems;
			embeddedMenu.delegate = this;
			embeddedMenu.t = t;
			embeddedMenu.positionUIInRect(view.frame, false);
			embeddedMenu.setUIHidden(false);
			if (directions != null)
				directions.setUIHidden(true); // hidden 
		}
		embeddedMenuHidden = hidden;
		embeddedMenu.setUIHidden(hidden);
	}
	
	/**
	 * Any change closes the timer view; showing the footer also marks the video select button to
	 * match the current mode.
	 */
	void setFooterViewHidden(boolean hidden, boolean animate) {
		if (footerViewHidden == hidden)
			return;
		footerViewHidden = hidden;
		if (!hidden) {
			view.footerView.setButtonHighlight(view.videoSelectButton, MainActivity.inVideoMode);
		}
		setTimerViewHidden(true, true);
		view.setHidden(view.footerView, footerViewHidden);
	}

	/**
	 * Frame items are rebuilt from Frame.frameList() only when opening from hidden.
	 */
	void setFrameMenuHidden(boolean hidden) {
		if (frameMenuHidden && hidden == false) {
			List<Frame> frames = Frame.frameList();
			ArrayList<PreviewItem> pitems = new ArrayList<>();
			for (int i = 0; i != frames.size(); i++) {
				PreviewItem pi = new PreviewItem();
				pi.index = i;
				pitems.add(pi);
			}
			frameMenu.items = pitems;
			frameMenu.delegate = this;
			frameMenu.t = t;
			frameMenu.positionUIInRect(view.frame, false);
			frameMenu.setUIHidden(false); // not hidden
			if (directions != null)
				directions.setUIHidden(true); // hidden 
		}
		frameMenuHidden = hidden;
		frameMenu.setUIHidden(hidden);
	}
	
	void setSliderFramesWhenHidden(boolean wide) {
	}
	
	/**
	 * Pressing the selected button again deselects it. The old button gets a light gray filter and
	 * its callback is told false before the new button is tinted and its callback told true, so
	 * panels close before others open.
	 */
	public void setSelectedButton(ImageButton button, SelectionCallback callback) {
		helpView.stopTutorial();
		if (button == selectedButton) {
			button = null;
			callback = null;
		}
		if (selectedButton != null) {
			selectedButton.setColorFilter(Color.LTGRAY); // reset color filter
			if (selectedButtonCallback != null) {
				selectedButtonCallback.onSelected(false);
			}
		}
		selectedButton = button;
		if (selectedButton != null) {
			selectedButton.setColorFilter(Color.argb(255, 255, 255, 191));
			selectedButtonCallback = callback;
			if (selectedButtonCallback != null)
				selectedButtonCallback.onSelected(true);
		}
	}

	void setSliderViewHidden(boolean hidden, boolean animate) {
		view.setHidden(view.sliderView, hidden);
	}
	
	/**
	 * Also starts the effect rect animation, which clears the sticker selection, because the safe
	 * area changes.
	 */
	void setStickerMenuHidden(boolean hidden) {
		if (hidden == false && stickerMenuHidden) {
			createStickerMenuItems();
			stickerMenu.delegate = this;
			stickerMenu.t = t;
			stickerMenu.positionUIInRect(CGRect.Make(0, 0, view.getWidth(), view.getHeight()), false);
			if (directions != null)
				directions.setUIHidden(true); // hidden 
		}
		stickerMenuHidden = hidden;
		stickerMenu.setUIHidden(hidden);
		enableDisableColorChoice();
		startAnimatedFrameChange();
	}
	
	/**
	 * Showing the timer view displays the self-timer duration and clears the header's selected
	 * button.
	 */
	void setTimerViewHidden(boolean hidden, boolean animate) {
		if (hidden == timerViewHidden)
			return;
		timerViewHidden = hidden;
		if (!hidden) {
			view.activity.showSelfTimerDuration();
			view.headerView.setSelectedButton(null);
		}
		view.timerView.setHidden(timerViewHidden, animate);
	}
	
	/**
	 * Sets effectRect and the GL viewport. During capture the effect fills the view and touches
	 * use the aspect-correct rect. Otherwise the stable pass eases from lastEffectRect over 0.25
	 * s, 40 % of the way after 0.1 s, and at the end posts frameChangeAnimationDone. The lock
	 * pairs with startAnimatedFrameChange. If the touch rect moved, the sticker views are moved on
	 * the UI thread.
	 */
	void setViewportForDrawing(boolean stable) {
		CGRect oldTouches = view.effectRectForTouches;
		if (SourceHandler.theHandler().mainSource.takingPictureOrVideo) {
			view.effectRect = CGRect.Make(0, 0, view.getWidth(), view.getHeight());
			view.effectRectForTouches = centeredEffectRectWithCorrectAspect(true);
		} else {
			view.effectRect = centeredEffectRectWithCorrectAspect(stable);
			if (!stable)
				;
			else {
				synchronized (this) {
					if (effectRectAnimationStartTime != 0) {
						float tx = (t-effectRectAnimationStartTime)/0.25f;
						if (tx > 1f)
							tx = 1f;
						CGRect oldRect = lastEffectRect;
						view.effectRect = CGRect.interpCGRect(oldRect, view.effectRect, tx);
						if (tx >= 1f) {
							effectRectAnimationStartTime = 0;
							lastEffectRect = view.effectRect;
							view.activity.runOnUiThread(this::frameChangeAnimationDone);
						}
					} else
						lastEffectRect = view.effectRect;
				}
			}

			view.setFlippedViewport(view.effectRect);
			view.effectRectForTouches = view.effectRect;
		}
		if (oldTouches != null && !view.effectRectForTouches.equals(oldTouches))
			view.activity.runOnUiThread(this::positionStickerViews);
	}

	/**
	 * Opening closes blur and the four menus and loads the slider with the vignette value times
	 * 10, so 2.5 shows as 25.
	 */
	public void setVignetteSliderViewHidden(boolean hidden) {
		if (vignetteSliderViewHidden == hidden)
			return;
		if (!hidden) {
			setBlurViewHidden(true);
			setEmbeddedMenuHidden(true);
			setFrameMenuHidden(true);
			setBackgroundMenuHidden(true);
			setStickerMenuHidden(true);
			view.vignetteSlider.setProgress((int)(effectMods.vignetteValue*10));
		}
		vignetteSliderViewHidden = hidden;
		view.setHidden(view.vignetteSliderView, hidden);
	}
	
	/**
	 * Rebuilds the adjustable list and one button per entry in the same order. Fade, zoom and
	 * speed come first when flag bits 0x80000, 0x100000 or either of 0x30000 are set. The three
	 * flip and rotate entries carry one method name and act once; adjustViewDidSelectButton sends
	 * entries with no getter down that path.
	 */
	public void setupAdjustView() {
		if (adjustables == null) {
			adjustables = new ArrayList<>();
		}
		else {
			adjustables.clear();
		}
		AdjustView adjustView = view.adjustView;
		adjustView.setScene(this);
		if ((((StandardEffect)effect).flags & 0x80000) != 0)
			adjustables.add(new Adjustable(AppResources.string.fade, AppResources.drawable.fader, AppResources.drawable.fader_sel, "setFade", "getFade"));
		if ((((StandardEffect)effect).flags & 0x100000) != 0)
			adjustables.add(new Adjustable(AppResources.string.zoom, AppResources.drawable.zoom, "setZoom", "getZoom")); // no selection icon
		if ((((StandardEffect)effect).flags & 0x30000) != 0)
			adjustables.add(new Adjustable(AppResources.string.speed, AppResources.drawable.rabbit, "setSpeedAdjust", "getSpeedAdjust")); // no selection icon
		adjustables.addAll(Arrays.asList(
				new Adjustable(AppResources.string.brightness, AppResources.drawable.brightness, "setBrightness", "getBrightness"), // no selection icon
				new Adjustable(AppResources.string.contrast, AppResources.drawable.contrast, "setContrast", "getContrast"), // no selection icon
				new Adjustable(AppResources.string.exposure, AppResources.drawable.exposure, "setExposure", "getExposure"), // no selection icon
				new Adjustable(AppResources.string.saturation, AppResources.drawable.sat02, AppResources.drawable.sat_sel, "setSaturation", "getSaturation"),
				new Adjustable(AppResources.string.rotation, AppResources.drawable.rotatesmall, "setRotation", "getRotation"), // no selection icon
				new Adjustable(AppResources.string.flip_horizontal, AppResources.drawable.fliphoriz, "changeFlipHorizontal"), // action
				new Adjustable(AppResources.string.flip_vertical, AppResources.drawable.flipvert, "changeFlipVertical"), // no selection icon
				new Adjustable(AppResources.string.rotate_90_, AppResources.drawable.rotate90, "changeLargeRotation"), // no selection icon
				new Adjustable(AppResources.string.temperature, AppResources.drawable.temperature, "setTemperature", "getTemperature"), // no selection icon
				new Adjustable(AppResources.string.hue, AppResources.drawable.hue, AppResources.drawable.hue_sel, "setHue", "getHue"),
				new Adjustable(AppResources.string.highlight, AppResources.drawable.highlight, "setHighlight", "getHighlight"),
				new Adjustable(AppResources.string.shadow, AppResources.drawable.shadow, "setShadow", "getShadow")
		));
		List<View> buttons = new ArrayList<>();
		for (Adjustable item : adjustables) {
			Button b = new Button(adjustView.getContext());
			b.setOnClickListener(adjustView::defaultAction);
			// Icons without a selected version are tinted light gray; an entry with no icon shows
			// the first letter of its name.
			if (item.getIconName() > 0) {
				b.setBackgroundResource(item.getIconName());
				if (item.getSelectedIconName() == -1) {
					int color = ContextCompat.getColor(b.getContext(), AppResources.color.light_gray);
					Drawable drawable = b.getBackground();
					drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
			} else
				b.setText(item.getName().substring(0, 1));
			// Rotating by 90 degrees is disabled while recording.
			if ("changeLargeRotation".equals(item.getChangerMethod()))
				b.setEnabled(!SourceHandler.theHandler().recording);
			buttons.add(b);
		}
		adjustView.setSortedButtons(buttons);
		adjustView.adjustButtonSettings();
		adjustView.requestLayout();
		currentAdjustmentButton = null;
	}
	
	/**
	 * Connects the brightness bar and color listener once. If either view is missing nothing is
	 * marked done, so a later open tries again. Only colors picked by the user go to the current
	 * slot.
	 */
	void setupColorPicker() {
		if (colorPickerSetupDone)
			return;
		ColorPickerView colorPickerView = view.activity.findViewById(AppResources.id.colorPickerView);
		BrightnessSlideBar brightnessSlideBar = view.activity.findViewById(AppResources.id.brightnessSlideBar);

		if (colorPickerView != null && brightnessSlideBar != null) {
		    colorPickerView.attachBrightnessSlider(brightnessSlideBar);
		    
		    colorPickerView.setColorListener(new ColorEnvelopeListener() {
		        @Override
		        public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
		            if (fromUser) {
		                int newColor = envelope.getColor();
						setColor(newColor, currentColor);
		            }
		        }
		    });
            colorPickerSetupDone = true;
		}
	}

	@Override
	public void setupForCurrentScene() {
		view.setHidden(view.viewPager, true);
		view.setHidden(view.pageIndicator, true);
		directions.setHidden();
		view.setHidden(view.cameraSwapButton, !SourceHandler.theHandler().mainSource.canSwapCameras());
		enableDisableButtons();
	}
	
	/**
	 * 0 means no effect rect animation is running; the value and lastEffectRect are read and
	 * written under this object's lock.
	 */
	float effectRectAnimationStartTime;
	CGRect lastEffectRect;
	/**
	 * 0 means no sticker is flying in; the start and end rects use bottom-up view coordinates.
	 */
	float stickerAnimationStartTime;
	CGRect stickerStartRect, stickerEndRect;
	/**
	 * Restarts the effect rect animation from the last drawn rect and clears the sticker
	 * selection.
	 */
	public void startAnimatedFrameChange() {
		synchronized (this) {
			effectRectAnimationStartTime = t;
		}
		deselectSticker();
	}
	
	/**
	 * Turns the fly-in's end rect into a sticker. The center is flipped back to top-down and
	 * stored in units of half the effect rect's width. With r0 (0,0,1000,800) and center
	 * (750,400), x is 0.5 and y 0, and a 300 wide rect gives width 0.6. The class sets up the
	 * sticker, which is then selected, added under the lock and placed.
	 */
	public void stickerAnimationDone() {
		StickerClass stickyClass = stickerClassBeingAdded;
		FirebaseCrashlytics.getInstance().log("sticker "+stickyClass);
		StickerView sv = createStickerView();
		Sticker sticker = new Sticker ();
		sticker.setStickerView(sv);
		sticker.setStickerClass(stickyClass);
		CGRect r0 = view.effectRect;
		CGPoint c = CGRect.GetCenter(stickerEndRect);
		c.y = view.getHeight()-c.y;
		float cx0 = (c.x-r0.origin.x - r0.size.width/2)/(r0.size.width/2);
		float cy0 = (c.y-r0.origin.y - r0.size.height/2)/(r0.size.width/2);
		sticker.setX(cx0);
		sticker.setY(-cy0);
		float width = stickerEndRect.size.width/(r0.size.width/2);
		sticker.setWidth(width);
		sticker.setHeight(width*stickyClass.getAspectRatio());
		sticker.setAspectRatio(stickyClass.getAspectRatio());
		stickyClass.initSticker(sticker);

		selectSticker(sticker);
		synchronized (effectMods.getStickers()) {
			effectMods.getStickers().add(sticker);
		}
		effectMods.nextSequence();
		positionViewForSticker(sticker);
		stickerMenu.bringScrollviewToFront();
	}
	
	@Override
	public void stickerButtonPressed() {
		if (stickerMenuHidden == false) {
			setSelectedButton(null, null);
			return;
		}
		setSelectedButton(view.stickerButton, new SelectionCallback() {
			@Override
			public void onSelected(boolean selected) {
				view.setHidden(view.footerView, selected);
				footerViewHidden = selected;
				if (selected) {
					menuView = new MenuView(view.activity);
					CGRect rect = safeRectWithToolbar(true);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						(int)rect.size.width, (int)rect.size.height);
					params.leftMargin = menuView.dpToPx(rect.origin.x);
					params.topMargin = menuView.dpToPx(rect.origin.y);
					menuView.setLayoutParams(params);
					RelativeLayout rlayout = (RelativeLayout) view.activity.findViewById(AppResources.id.rlayout);
					rlayout.addView(menuView);
					menuView.setSelectionListener(groupIndex -> {
						menuGroup = groupIndex;
						menuView = null;
						if (groupIndex >= 0)
							setStickerMenuHidden(false);
						else
							setSelectedButton(null, null);
					});
					// Icons and titles are paired by position; the picked position becomes
					// menuGroup for StickerClass.getRangeForGroup.
					List<String> helpIcons = Arrays.asList(
					    "stickers_hair",        // Hair
					    "stickers_beards",      // Moustaches/Beards
					    "stickers_mouth",       // Facial Features
					    "stickers_glasses",     // Glasses
					    "stickers_hats",        // Hats
					    "backgroundeffect",     // Effects
					    "stickers_other",       // Other
					    "addimage100"          // Custom
					);
					List<String> helpStrings = Arrays.asList(
						view.activity.getResources().getString(AppResources.string.wigs),           // Hair
						view.activity.getResources().getString(AppResources.string.moustaches_beards),       // Moustaches/Beards
						view.activity.getResources().getString(AppResources.string.facial_features),       // Facial Features
						view.activity.getResources().getString(AppResources.string.glasses),           // Glasses
						view.activity.getResources().getString(AppResources.string.hats),            // Hats
						view.activity.getResources().getString(AppResources.string.effects),         // Effects
						view.activity.getResources().getString(AppResources.string.other),           // Other
						view.activity.getResources().getString(AppResources.string.custom)           // Custom
					);
					menuView.buildMenuWithTitle(view.activity.getResources().getString(AppResources.string.stickers), helpStrings, helpIcons, rect);
				} else {
					if (menuView != null)
						menuView.dismiss();
					setStickerMenuHidden(true);
				}
			}
		});
	}
	
	/**
	 * Only acts while the color picker is open: it closes it, expands the bars and reopens the
	 * sticker menu.
	 */
	void stickerSelected() {
		if (colorPickerViewHidden)
			return;
		setColorPickerViewHidden(true);
		expandOrContract(true);
		setStickerMenuHidden(false);
		helpView.stopTutorial();
	}
	
	/**
	 * Same steps as onStickerViewDidBeginEditing.
	 */
	public void stickerViewDidBeginEditing(StickerView stickerView) {
		stickerSelected();
		if (selectedSticker != null && selectedSticker.getStickerView() == stickerView) {
			return;
		}
		deselectSticker();
		List<Sticker> stickers = effectMods.getStickers();
		for (Sticker next : stickers) {
			if (next.getStickerView() == stickerView) {
				selectSticker(next);
				synchronized (stickers) {
					stickers.remove(next);
					stickers.add(next);
				}
				effectMods.nextSequence();
				stickerView.bringToFront();
				stickerMenu.bringScrollviewToFront();
				break;
			}
		}
	}
	
	public void stopTutorial() {
		helpView.stopTutorial();
	}

	@Override
	boolean supportsHighResolution() {
		return effect.supportsHighResolution(true);
	}
	
	@Override
	void tapAtPoint(CGPoint p, int count) {
		helpView.stopTutorial();
		deselectSticker();
		tapTime = t;
		tapPoint = p;
		if (!viewOnly && multiMenu.tapAtPoint(p))
			return;
		if (embeddedMenu.tapAtPoint(p))
			return;
		if (backgroundMenu.tapAtPoint(p))
			return;
		if (stickerMenu.tapAtPoint(p))
			return;
		if (switchMenu.tapAtPoint(p))
			return;
		if (frameMenu.tapAtPoint(p))
			return;
		if (tapsWillDismissUI()) {
			dismissUI();
			return;
		}
		if (hasDirections) {
			effect.directionsDone = true;
			directions.dismiss();
			hasDirections = false;
		}
		if (viewOnly)
			return;
		dragging = true;
		StandardEffect e = tapEffect();
		if (e == null)
			return;
		e.tapCount = count;
		p = e.mapPoint(p);
		e.tapAtPoint(p);
		e.realEffect().tapAtPointForZoom(p);
	}
	
	/**
	 * The blur effect while blur is being edited, if it exists; otherwise the main effect.
	 */
	StandardEffect tapEffect() {
		StandardEffect ret = effect;
		// get tilt effect if in blur view
		if (editingBlur) {
			GaussianBlurEffect g = effectMods.getBlurEffect();
			if (g != null)
				ret = g;
		}
		return ret;
	}
	
	@Override
	void tapUpAtPoint(CGPoint p) {
		if (!viewOnly && multiMenu.tapUpAtPoint(p))
			return;
		if (embeddedMenu.tapUpAtPoint(p))
			return;
		if (backgroundMenu.tapUpAtPoint(p))
			return;
		if (stickerMenu.tapUpAtPoint(p))
			return;
		if (switchMenu.tapUpAtPoint(p))
			return;
		frameMenu.tapUpAtPoint(p);
	}
	
	/**
	 * The open color picker always takes the tap. With the blur panel open taps reach the effect,
	 * to place the tilt-shift, and with both bars hidden there is nothing to close.
	 */
	boolean tapsWillDismissUI() {
		if (!colorPickerViewHidden)
			return true;
		if (!blurViewHidden)
			return false;
		if (headerViewHidden && footerViewHidden)
			return false;
		return true;
	}

	@Override
	public void timerButtonPressed() {
		helpView.stopTutorial();
		if (timerIsCameraButton) {
			SourceHandler.theHandler().useCamera();
			enableDisableButtons();
		} else {
			setSelectedButton(view.timerButton, new SelectionCallback() {
				@Override
				public void onSelected(boolean selected) {
					setTimerViewHidden(!selected, true);
				}
			});
		}
	}
	
	@Override
	void touch(UITouch touch, CGPoint p) {
		helpView.stopTutorial();
		if (viewOnly)
			return;
		p = effect.mapPoint(p);
        effect.touch(touch, p);
	}
	
	@Override
	void touchDone(UITouch touch) {
		if (viewOnly)
			return;
        effect.touchDone(touch);
	}
	
	@Override
	void touchMoved(UITouch touch, CGPoint p) {
		if (viewOnly)
			return;
		p = effect.mapPoint(p);
        effect.touchMoved(touch, p);
	}

	/**
	 * Finishes loading an effect. It starts an ad request for non-pro users when none is pending.
	 * An embedded effect is allowed when none of flag bits 0x244 are set and a frame when none of
	 * 0x8004 are; viewOnly allows neither. A setupMultiMenu(PreviewMenu) method found by
	 * reflection shows the multi menu if it returns non-null; if it is missing or throws, the menu
	 * stays hidden. Directions show unless viewOnly or recording.
	 */
	void transitionDone() {
		if (!MainActivity.isPro() && interstitialAd == null) {
			AdRequest.Builder adRequest = new AdRequest.Builder();
			String adUnitId = "ca-app-pub-0000000000000000/0000000000";
			InterstitialAd.load(view.activity, adUnitId, adRequest.build(), new InterstitialAdLoadCallback() {
	            @Override
	            public void onAdLoaded(InterstitialAd ad) {
	            	interstitialAd = ad;
	            }
	            
	            @Override
	            public void onAdFailedToLoad(LoadAdError adError) {
	            	interstitialAd = null;
	            }
	        });
		}
		int f = ((StandardEffect)effect).flags;
		hasEmbedded = (f & 0x244) == 0;
		hasFrame = ((f & 0x8004) == 0);
		if (viewOnly)
			hasEmbedded = hasFrame = false;
		frame = null;
		cameraDeviceChanged();
		needsControlsButton = effect.realEffect().needsControls();
		if (needsControlsButton) {
			setControlsButtonFrameWhenHidden(false, false);
			setSliderFramesWhenHidden(true);
		}
		needsMultiMenu = false;
		try {
			Method m = effect.getClass().getMethod("setupMultiMenu",
				new Class[] { PreviewMenu.class });
			multiMenu.t = t;
			if (m.invoke(effect, multiMenu) != null) {
				multiMenu.positionUIInRect(CGRect.Make(0, 0, view.getWidth(), view.getHeight()), false);
				multiMenu.setUIHidden(false); // not hidden
				needsMultiMenu = true;
			} else {
				multiMenu.setUIHidden(true); // hidden
				needsMultiMenu = false;
			}
		} catch (Exception e) {
			multiMenu.setUIHidden(true); // hidden
			needsMultiMenu = false;
		}
		String dir = effect.directions();
		if (dir != null && !viewOnly && !SourceHandler.theHandler().recording) {
			directions.setText(dir);
			directions.directionsDone = effect.directionsDone;
			directions.positionUIInRect(view.frame, false);
			directions.setUIHidden(false); // not hidden
			hasDirections = true;
		}
		switchMenu.positionUIInRect(view.getBounds(), true);
		selectedEmbeddedEffect = effect.secondEffect();
		enableDisableButtons();
		updateFavoriteButtonHighlight();
	}

	/**
	 * Instant version of animateCameraSwapButtonPosition, used after a resize.
	 */
	void updateCameraSwapButtonPosition() {
		Configuration config = MainActivity.mainActivity.getResources().getConfiguration();
		boolean vertical = config.orientation != Configuration.ORIENTATION_LANDSCAPE;
		float trans = view.contentScaleFactor*10;
		if (vertical) {
			float y = headerViewHidden ? trans : (trans + view.headerView.getHeight());
			cameraSwapButton.setY(y);
		} else {
			float x = headerViewHidden ? trans : (trans + view.headerView.getWidth());
			cameraSwapButton.setX(x);
			cameraSwapButton.setY(trans);
		}
	}
	
	/**
	 * Instant version of the expand arrow rotation in expandOrContract.
	 */
	void updateExpandButtonRotation() {
		float angle0 = headerViewHidden ? 0f : 180f;
		Configuration config = MainActivity.mainActivity.getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			angle0 -= 90f;
		view.expandButton.setRotation(angle0);
	}
	
	/**
	 * A pinkish tint marks a favorite and a pale yellow tint a non-favorite.
	 */
	void updateFavoriteButtonHighlight() {
		boolean fav = isFavorite();
		view.favoriteButton.setColorFilter(fav ? Color.argb(255, 255, 191, 191) : Color.argb(255, 255, 255, 191));
	}
	
	@Override
	boolean wantMultiTouch() {
		return effect.wantMultiTouch();
	}

	void cameraDeviceChanged() {}
	void dismissControls() {}

	@Override
	public void vignetteButtonPressed() {
		FirebaseCrashlytics.getInstance().log("vignette button");
		view.activity.showMomentaryText(AppResources.string.vignette, 30);
		setSelectedButton(view.vignetteButton, new SelectionCallback() {
			@Override
			public void onSelected(boolean selected) {
				setVignetteSliderViewHidden(!selected);
			}
		});
	}

	@Override
	public void aspectButtonPressed() {
	}

	@Override
	public void audioButtonPressed() {
	}

	@Override
	public void imageButtonPressed() {
	}

	@Override
	public void movieButtonPressed() {
	}
}
