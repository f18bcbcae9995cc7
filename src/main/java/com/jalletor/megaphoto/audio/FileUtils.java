package com.jalletor.megaphoto.audio;

import android.content.Context;

import java.io.File;

public class FileUtils {
	/**
	 * A file named name in the app's private storage root, with any stale file of that name
	 * deleted. All such files share one directory, so they can be renamed onto each other.
	 */
	public static File createTempFileInRootAppStorage(Context ctx, String name) {
		File file = new File(ctx.getFilesDir(), name);
		// The result of delete is ignored; usually no file of that name exists.
		file.delete();
		return file;
	}
}
