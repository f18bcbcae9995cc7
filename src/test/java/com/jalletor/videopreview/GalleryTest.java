/*
 * Seeds the save directory with a real JPEG, an empty MP4 marked newer and a text file, then
 * reaches the gallery through an effect's gallery button. Each test then checks the grid or an
 * item screen that openItem starts from a grid click: listing order, sharing through a content
 * URI, loader threads ending on close, and deletion only after the confirmation dialog.
 */
package com.jalletor.videopreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.jalletor.megaphoto.DeviceHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The gallery the app's gallery button opens on Pictures/MegaPhoto, and its item view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
	DeviceHost d;
	File photo, video;
	GalleryActivity gallery;

	@Before
	public void openTheGallery() throws Exception {
		d = DeviceHost.start();
		File dir = DeviceHost.saveDir();
		dir.mkdirs();
		photo = new File(dir, "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		video = new File(dir, "video.mp4");
		new FileOutputStream(video).close();
		// Five seconds later than the photo, so newest-first order is fixed: video at position 0,
		// photo at position 1.
		video.setLastModified(photo.lastModified() + 5000);
		// Neither photo nor video, so the count of 2 in the listing test shows it is left out.
		new FileOutputStream(new File(dir, "notes.txt")).close();

		// the gallery button sits in an effect's tool bar
		assertTrue(d.openEffect("MosaicEffect"));
		assertTrue(d.click("galleryButton"));
		Intent i = d.nextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), i.getComponent().getClassName());
		gallery = d.open(GalleryActivity.class, i);
		GridView grid = gallery.findViewById(R.id.galleryView);
		// The adapter appears only after a delay, so this polls, giving up after 50 tries.
		assertTrue(d.until(() -> grid.getAdapter() != null, 50));
	}

	@Test
	public void listsThePhotosAndVideosNewestFirst() {
		GridView grid = gallery.findViewById(R.id.galleryView);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(video.getAbsolutePath(), grid.getAdapter().getItem(0));
		View item = grid.getAdapter().getView(0, null, grid);
		// The play overlay is visible on the video's cell.
		assertEquals(View.VISIBLE, item.findViewById(R.id.gallery_item_play).getVisibility());
		// rows keep the layout's height
		d.frames(2);
		float dp = gallery.getResources().getDisplayMetrics().density;
		// With a density of 1.5, for example, both rows must be 150 px tall, within 1 px.
		assertEquals(100 * dp, grid.getChildAt(0).getHeight(), 1);
		assertEquals(100 * dp, grid.getChildAt(1).getHeight(), 1);
	}

	ItemActivity openItem(int pos) {
		GridView grid = gallery.findViewById(R.id.galleryView);
		// The grid's click listener starts the item screen, and its intent is read back from the
		// gallery's shadow.
		grid.performItemClick(null, pos, 0);
		Intent i = shadowOf(gallery).getNextStartedActivity();
		return d.open(ItemActivity.class, i);
	}

	@Test
	public void anItemSharesThroughTheFileProvider() {
		// Position 1 is the photo, so the shared type is image/jpeg.
		ItemActivity item = openItem(1);
		item.findViewById(R.id.share_button).performClick();
		Intent chooser = shadowOf(item).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertNotNull(uri);
		assertEquals("content", uri.getScheme());
		assertEquals("com.jalletor.megaphoto.provider", uri.getAuthority());
		assertTrue(uri.getPath().endsWith("/MegaPhoto/photo.jpg"));
	}

	@Test
	public void closingAnItemEndsItsLoaderThreads() throws Exception {
		d.frames(2);   // the grid's thumbnails load first
		// Taken after the thumbnails load, so only threads started by the item screen count below.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		openItem(1);
		d.frames(2);
		List<Thread> pager = new ArrayList<>();
		// Only threads named like default executor pool threads are kept.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("pool-"))
				pager.add(t);
		assertFalse(pager.isEmpty());
		d.close();
		for (Thread t : pager) {
			// Each loader thread gets up to 2 s to finish after the screens close.
			t.join(2000);
			assertFalse(t.getName(), t.isAlive());
		}
	}

	@Test
	public void anItemIsDeletedAfterTheQuestion() {
		ItemActivity item = openItem(1);
		item.findViewById(R.id.delete_button).performClick();
		d.idle();
		// The click only asks the question, so the file must still exist here.
		assertTrue(photo.exists());
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(question.isShowing());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.frames(2);
		assertFalse(photo.exists());
		// Only the chosen item is removed.
		assertTrue(video.exists());
	}
}
