package com.jalletor.megaphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		d.controller.pause();
		settings = d.open(SettingsActivity.class, i);
	}

	/** a user's tap on the preference's row of the settings list */
	void tapPreference(String key) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListAdapter rows = screen.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (key.equals(((Preference) rows.getItem(i)).getKey())) {
				screen.onItemClick(settings.getListView(), null, i, i);
				d.idle();
				return;
			}
		throw new AssertionError("no preference " + key);
	}

	@Test
	public void theNewGridSettingGivesSixteenEffectsAPage() {
		openSettings();
		assertEquals(9, MenuScene.theMenuScene.effectViewsPerPage);
		tapPreference("newEffectsGrid");
		assertTrue(d.prefs().getBoolean("newEffectsGrid", false));
		settings.finish();
		d.controller.resume();
		d.back();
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
}
