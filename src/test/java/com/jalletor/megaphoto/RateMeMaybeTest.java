/*
 * Checks when the rating prompt appears by writing its preferences before the app starts: a launch
 * count and a first-use time some days back. With 20 launches but only 13 days, no dialog appears.
 * With 9 launches and 15 days, the start shows the dialog, and its positive button opens the store
 * page for the app and sets the done flag.
 */
package com.jalletor.megaphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rating prompt at the app's start, once it has been launched ten times over fourteen days. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RateMeMaybeTest {

	static SharedPreferences counts(int launches, int days) {
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("RateMeMaybe", 0);
		// 24L makes the product long; 15 days back is 15 * 86,400,000 = 1,296,000,000 ms before
		// now. commit writes at once, before the start reads the values.
		p.edit().putInt("launches", launches).putLong("since", System.currentTimeMillis() - days * 24L * 3600 * 1000).commit();
		return p;
	}

	@Test
	public void notBeforeFourteenDays() {
		counts(20, 13);
		DeviceHost.start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theTenthLaunchAfterTwoWeeksAsksAndOkOpensTheStore() {
		// Nine launches are stored, so this start is the tenth.
		SharedPreferences p = counts(9, 15);
		DeviceHost d = DeviceHost.start();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(ask);
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.frames(2);
		Intent store = d.nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.jalletor.megaphoto", store.getDataString());
		assertTrue(p.getBoolean("done", false));
	}
}
