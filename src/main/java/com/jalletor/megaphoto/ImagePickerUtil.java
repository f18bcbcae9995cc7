package com.jalletor.megaphoto;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.net.URLConnection;

/**
 * Picks a photo or video from the library as the main source, and takes back the cropped image
 * of EffectScene.cropButtonPressed (request code 3).
 */
public class ImagePickerUtil {
	static final int PICK_IMAGE_REQUEST = 1;
	static final int CROP_IMAGE_REQUEST = 3;

	public static void startImageSelection(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
		try {
			activity.startActivityForResult(intent, PICK_IMAGE_REQUEST);
		} catch (Exception e) {
			// no picker available
		}
	}

	public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Any other request, a cancelled pick or a result without a URI is ignored.
		if ((requestCode != PICK_IMAGE_REQUEST && requestCode != CROP_IMAGE_REQUEST)
				|| resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
			return;
		Uri uri = data.getData();
		String type = activity.getContentResolver().getType(uri);
		if (type == null)
			type = URLConnection.guessContentTypeFromName(uri.getPath());
		if (type != null && type.startsWith("video/")) {
			// Effects on library videos are for the pro build, and this build has no video source.
			Toast.makeText(activity, MainActivity.isPro(activity) ? AppResources.string.videos_not_supported_
					: AppResources.string.you_must_upgrade_to_apply_effects_to_videos_from_your_library_,
					Toast.LENGTH_LONG).show();
			return;
		}
		// A crop replaces the picked image with the cropped one; an unreadable image keeps the source.
		ImageSource source = new ImageSource(uri.toString());
		if (source.bitmap != null)
			SourceHandler.theHandler().setSource(source);
	}
}
