/*
 * Builds the preference screen and wires listeners that push changes into shared app state: the
 * soundtrack choice into SourceHandler, the camera choice into the photo database. Picking music
 * goes through a system content picker; the result is copied into a private music folder,
 * replacing any earlier track, and its path is stored with a start of 0. The music position entry
 * opens a dialog that plays the stored file and saves the player's position on OK.
 * updateMusicSummaries refreshes both entries after each change.
 */
package com.jalletor.megaphoto;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import com.jalletor.megaphoto.imagepicker.ImagePickerActivity;
import com.jalletor.megaphoto.music.AudioPlayer;
import com.jalletor.megaphoto.music.ControllerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * The settings screen over xml/preferences. The soundtrack music is copied into the app's files,
 * because the player and the video writer open it by path, and its start is chosen by playing it.
 */
public class SettingsActivity extends PreferenceActivity {
	static final int PICK_MUSIC_REQUEST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The findPreference calls below depend on these keys existing in the resource, since each
		// result is used without a null check.
		addPreferencesFromResource(AppResources.xml.preferences);
		// No logo is part of the upgrade, so only the pro build may change these.
		findPreference("logoOnPictures").setEnabled(MainActivity.isPro(this));
		findPreference("logoOnVideos").setEnabled(MainActivity.isPro(this));
		findPreference("soundtrack").setOnPreferenceChangeListener((p, v) -> {
			// The list value arrives as a string and is parsed into the audioSource code;
			// returning true lets the preference save it.
			SourceHandler.theHandler().audioSource = Integer.parseInt((String) v);
			return true;
		});
		findPreference("alwaysUseCamera").setOnPreferenceChangeListener((p, v) -> {
			PhotoPickerDB.thePhotoDB(this).setAlwaysUseCamera((Boolean) v);
			return true;
		});
		findPreference("imagePicker").setIntent(new Intent(this, ImagePickerActivity.class));
		findPreference("musicPath").setOnPreferenceClickListener(p -> {
			try {
				// The picked audio comes back through onActivityResult with this request code.
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"), PICK_MUSIC_REQUEST);
			} catch (ActivityNotFoundException e) {
				// no picker available
			}
			return true;
		});
		findPreference("musicPosition").setOnPreferenceClickListener(p -> {
			showMusicPosition();
			return true;
		});
		// Summaries show the stored track and start as soon as the screen opens.
		updateMusicSummaries();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the pictures screen changes the same setting
		((CheckBoxPreference) findPreference("alwaysUseCamera")).setChecked(PhotoPickerDB.thePhotoDB(this).alwaysUseCamera());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one with no uri, leaves the stored music untouched.
		if (requestCode != PICK_MUSIC_REQUEST || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		Uri uri = data.getData();
		// Fallback name used when the provider gives no display name; getName drops any path part
		// of the name it does give.
		String name = "music";
		try (Cursor c = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
			if (c != null && c.moveToFirst() && c.getString(0) != null)
				name = new File(c.getString(0)).getName();
		} catch (RuntimeException e) {
		}
		// One chosen track is kept at a time.
		File dir = new File(getFilesDir(), "music");
		dir.mkdirs();
		// Every file already in the folder is deleted before the copy, so the folder ends up
		// holding only the new track.
		for (File f : dir.listFiles())
			f.delete();
		File file = new File(dir, name);
		try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[65536];
			int n;
			// Copies in 64 KB chunks until read returns -1.
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} catch (Exception e) {
			// A partial copy is removed, and the preferences are left unchanged.
			file.delete();
			return;
		}
		// The start is reset to 0 because the old start belonged to the previous track.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("musicPath", file.getPath()).putInt("musicPosition", 0).apply();
		updateMusicSummaries();
	}

	/** Plays the music in the controller; OK keeps the position it is at as the soundtrack's start. */
	void showMusicPosition() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String path = prefs.getString("musicPath", null);
		// With no track there is nothing to play; updateMusicSummaries also disables this entry in
		// that case.
		if (path == null)
			return;
		View view = getLayoutInflater().inflate(AppResources.layout.activity_audioplay, null);
		((TextView) view.findViewById(AppResources.id.textView1)).setText(new File(path).getName());
		ControllerView controller = (ControllerView) view.findViewById(AppResources.id.controller);
		AudioPlayer.init(this);
		AudioPlayer player = AudioPlayer.player();
		player.setPath(path);
		// Playback starts from the saved start, so OK without moving keeps it unchanged.
		player.seekTo(prefs.getInt("musicPosition", 0));
		controller.attach(player);
		new AlertDialog.Builder(this)
				.setTitle(AppResources.string.music_position)
				.setView(view)
				.setPositiveButton(AppResources.string.ok, (d, w) -> {
					// Stored in milliseconds; updateMusicSummaries divides by 1000 for display.
					prefs.edit().putInt("musicPosition", player.getCurrentPosition()).apply();
					updateMusicSummaries();
				})
				.setNegativeButton(AppResources.string.cancel, null)
				.setOnDismissListener(d -> {
					// Runs on OK, on cancel and on back alike, so the music always stops and the
					// controller is released.
					player.pause();
					controller.release();
				})
				.show();
	}

	void updateMusicSummaries() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String path = prefs.getString("musicPath", null);
		findPreference("musicPath").setSummary(path == null ? null : new File(path).getName());
		Preference position = findPreference("musicPosition");
		position.setEnabled(path != null);
		// Example: 125300 ms gives s = 125, shown as "02:05".
		int s = prefs.getInt("musicPosition", 0) / 1000;
		position.setSummary(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
	}
}
