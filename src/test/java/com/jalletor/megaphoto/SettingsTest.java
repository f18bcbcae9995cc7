package com.jalletor.megaphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.jalletor.megaphoto.imagepicker.ImagePickerActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The settings screen the app's settings button opens, and what the app does with it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	DeviceHost d;
	SettingsActivity settings;

	void openSettings() {
		d = DeviceHost.start();
		// the settings button sits in an effect's tool bar
		assertTrue(d.openEffect("MosaicEffect"));
		assertTrue(d.click("settingsButton"));
		Intent i = d.nextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
		// The main activity is paused while settings covers it, matching the resume once settings
		// closes.
		d.controller.pause();
		settings = d.open(SettingsActivity.class, i);
	}

	/** a user's tap on the preference's row of the settings list */
	void tapPreference(String key) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListAdapter rows = screen.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (key.equals(((Preference) rows.getItem(i)).getKey())) {
				// The tap goes through the screen's item click so the preference's own click
				// handling runs; the row index serves as both position and id.
				screen.onItemClick(settings.getListView(), null, i, i);
				// Lets the work the click posted run before the caller checks preferences.
				d.idle();
				return;
			}
		// A key with no row fails the test instead of passing silently.
		throw new AssertionError("no preference " + key);
	}

	@Test
	public void theNewGridSettingGivesSixteenEffectsAPage() {
		openSettings();
		// Nine effects a page is the value before the setting is turned on.
		assertEquals(9, MenuScene.theMenuScene.effectViewsPerPage);
		tapPreference("newEffectsGrid");
		assertTrue(d.prefs().getBoolean("newEffectsGrid", false));
		settings.finish();
		d.controller.resume();
		d.back();
		// Waits at most 60 frames for the menu to come back.
		assertTrue(d.until(() -> MainRenderer.scene instanceof MenuScene, 60));
		d.frames(3);
		assertEquals(16, MenuScene.theMenuScene.effectViewsPerPage);
	}

	@Test
	public void theLogoSettingsStayClosedInTheFreeBuild() {
		openSettings();
		assertFalse(settings.findPreference("logoOnPictures").isEnabled());
		assertFalse(settings.findPreference("logoOnVideos").isEnabled());
		// the free build puts its logo on pictures, and a tap on the closed setting leaves it
		assertTrue(d.prefs().getBoolean("logoOnPictures", false));
		tapPreference("logoOnPictures");
		assertTrue(d.prefs().getBoolean("logoOnPictures", false));
	}

	/** a picture of w x h in the app's cache, as the system's picker hands one over */
	static Uri picture(String name, int w, int h) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the file keeps exactly w x h for the ratio checks.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(f);
	}

	/** the thumbnails the grid shows */
	int thumbnails(GridView grid) {
		// Two frames let the grid lay out its cells and load their thumbnails before they are
		// counted.
		d.frames(2);
		int n = 0;
		for (int i = 0; i < grid.getChildCount(); i++)
			if (((ImageView) grid.getChildAt(i)).getDrawable() != null)
				n++;
		return n;
	}

	/** what slot k of the effect draws: 0 for the camera, else the height/width of the picture */
	static float slot(StandardEffect e, int k) {
		TextureInfo info = new TextureInfo();
		// A return other than -1 means the slot draws the camera; otherwise the ratio comes from
		// the texture, e.g. 48/64 = .75 for the wide picture and 64/48 = 4/3 for the tall one.
		if (e.selectTextureForShader(null, k, new float[8], 1, -1, info) != -1)
			return 0;
		return info.maxY / info.maxX;
	}

	StandardEffect openEffect(String name) {
		assertTrue(d.openEffectAfterBack(name));
		// Ten frames give the effect time to load its textures.
		d.frames(10);
		return ((EffectScene) MainRenderer.scene).effect.realEffect();
	}

	@Test
	public void picturesChosenInSettingsFillTheMultiImageEffectsAndGames() throws Exception {
		openSettings();
		tapPreference("imagePicker");
		Intent i = shadowOf(settings).getNextStartedActivity();
		ImagePickerActivity picker = d.open(ImagePickerActivity.class, i);
		assertTrue(d.click(picker.findViewById(R.id.add_photo)));
		d.frames(2);
		assertTrue(d.clickText(picker.getString(R.string.choose_photo)));
		Intent pick = shadowOf(picker).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The two items stand for a multiple selection, with the wide picture first.
		ClipData two = ClipData.newRawUri(null, picture("wide.png", 64, 48));
		two.addItem(new ClipData.Item(picture("tall.png", 48, 64)));
		Intent result = new Intent();
		result.setClipData(two);
		// The result goes straight to the picker, as if the system's picker had returned it.
		shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, result);
		GridView grid = picker.findViewById(R.id.grid);
		assertEquals(2, thumbnails(grid));

		// back in the app, a panel effect and a game draw the camera and then the two pictures
		picker.finish();
		settings.finish();
		d.controller.resume();
		PhotoPickerDB db = PhotoPickerDB.thePhotoDB();
		StandardEffect panels = openEffect("FlyingPanelsEffect");
		assertEquals(2, db.count());
		// A nonzero texture name means the picture was uploaded.
		assertTrue(db.textureForIndex(0).getName() != 0);
		assertEquals(0, slot(panels, 0), 0);
		assertEquals(.75f, slot(panels, 1), .01f);
		assertEquals(4 / 3f, slot(panels, 2), .01f);
		// the game's pieces show only pictures, the opponent's one of them
		TicTacToeEffect game = (TicTacToeEffect) openEffect("TicTacToeEffect");
		assertEquals(.75f, slot(game, 0), .01f);
		assertEquals(4 / 3f, slot(game, 1), .01f);
		// The opponent's index wraps around the picture count, so it always lands on a picture.
		assertTrue(slot(game, game.opponent % db.count()) != 0);

		// the pictures entry again: the camera always in slot 0 (with two pictures it is anyway),
		// and the wide picture deleted
		picker = d.open(ImagePickerActivity.class, i);
		grid = picker.findViewById(R.id.grid);
		assertEquals(2, thumbnails(grid));
		assertTrue(d.click(picker.findViewById(R.id.use_camera)));
		assertTrue(db.alwaysUseCamera());
		// Cell 0 holds the wide picture, the first one added.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(d.click(picker.findViewById(R.id.delete_photo)));
		assertTrue(d.clickText(picker.getString(R.string.delete)));
		assertEquals(1, thumbnails(grid));
		assertEquals(1, db.count());
		// With only the tall picture left, the game shows it even though the camera is always on.
		assertEquals(4 / 3f, slot(game, 0), .01f);

		// the store is shared by the tests that run after this one in the same JVM
		db.deleteAll();
		db.setAlwaysUseCamera(false);
		PhotoPickerDB.forceReload();
	}
}
