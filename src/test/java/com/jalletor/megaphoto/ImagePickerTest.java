/*
 * Drives the library picker of MosaicEffect through the activity's intents. pick expands the
 * option bars, clicks the image button, checks that a GET_CONTENT intent was started, and answers
 * it with the given file's URI, returning the main source as it was before the answer. A picked
 * photo must become an ImageSource of the same width. Cropping then starts CropImage, whose OK
 * result is handed back to the main activity and must become the new source. A picked video must
 * instead raise the upgrade toast and leave the source unchanged. button searches a view tree for
 * a button by its label.
 */
package com.jalletor.megaphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import eu.janmuller.android.simplecropimage.CropImage;

/** A photo or video picked from the library through the image button of an effect. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {
	DeviceHost d;

	/** the library picker the image button starts, answered with the file; returns the source before */
	Source pick(File f) {
		d = DeviceHost.start();
		assertTrue(d.openEffect("MosaicEffect"));
		// the more-options button opens the bars holding the library and crop buttons
		assertTrue(d.click("expandButton"));
		d.frames(15);
		assertTrue(d.click("imageButton"));
		Intent picker = d.nextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// Read before the result is delivered, so the video test can compare it with the source
		// afterwards.
		Source before = SourceHandler.theHandler().mainSource;
		// receiveResult hands the activity the result as if the picker had chosen this file.
		shadowOf(d.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		// Two frames let the app act on the result before the caller reads the source.
		d.frames(2);
		return before;
	}

	/**
	 * Depth-first over the children, returning the first Button whose text equals text, or null
	 * when none in the tree matches.
	 */
	static Button button(View v, String text) {
		// contentEquals compares with the CharSequence itself, so getText need not be a String.
		if (v instanceof Button && text.contentEquals(((Button) v).getText()))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}

	@Test
	public void aPickedPhotoIsTheSourceAndCropsToANewOne() throws Exception {
		File photo = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "library.jpg");
		// A 64 by 48 picture; its width 64 is what the check after loading expects.
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		pick(photo);
		Source s = SourceHandler.theHandler().mainSource;
		assertTrue(s instanceof ImageSource);
		assertEquals(64, ((ImageSource) s).bitmap.getWidth());

		assertTrue(d.click("cropButton"));
		Intent crop = d.nextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		// d.open launches the cropper with the very intent the app started.
		CropImage cropper = d.open(CropImage.class, crop);
		// The cropper's button labelled with the platform OK string accepts the crop and sets the
		// activity's result.
		button(cropper.getWindow().getDecorView(), cropper.getString(android.R.string.ok)).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		Intent cropped = shadowOf(cropper).getResultIntent();
		assertNotNull(cropped.getData());
		// The crop result goes back to the main activity against the crop intent it started.
		shadowOf(d.activity).receiveResult(crop, Activity.RESULT_OK, cropped);
		d.frames(2);
		ImageSource now = (ImageSource) SourceHandler.theHandler().mainSource;
		// The new source's URI matches the cropped data, so the cropped picture has replaced the
		// picked one.
		assertEquals(cropped.getData().toString(), now.info.uristr);
		assertNotNull(now.bitmap);
	}

	@Test
	public void aPickedVideoAsksForTheUpgradeInTheFreeBuild() throws Exception {
		File video = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "library.mp4");
		// The file is created empty; only its .mp4 name and the app's reaction are checked.
		new FileOutputStream(video).close();
		Source before = pick(video);
		assertEquals(d.activity.getString(R.string.you_must_upgrade_to_apply_effects_to_videos_from_your_library_),
				ShadowToast.getTextOfLatestToast());
		assertSame(before, SourceHandler.theHandler().mainSource);
	}
}
