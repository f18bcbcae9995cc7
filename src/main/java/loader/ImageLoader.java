package loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows photos, and the first frame of .mp4 videos, in ImageViews. Decoding runs on background
 * threads; results are scaled down to a shorter side of about maxSize pixels and kept in a
 * memory cache.
 */
public class ImageLoader {

	private final LruCache<String, Bitmap> cache;
	/** The path each view waits for; a recycled view gets only its latest path. */
	private final Map<ImageView, String> pending = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int maxSize;
	private ExecutorService executor;

	/** Thumbnails for the gallery grid's five columns. */
	public ImageLoader(Context context) {
		// A 1080-pixel-wide screen gives thumbnails of about 216 pixels.
		this(context, context.getResources().getDisplayMetrics().widthPixels / 5);
	}

	public ImageLoader(Context context, int maxSize) {
		this.maxSize = Math.max(1, maxSize);
		// an eighth of the heap, counted in kilobytes
		cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap b) {
				return b.getByteCount() / 1024;
			}
		};
	}

	public void displayImage(String path, ImageView imageView) {
		Bitmap b = cache.get(path);
		if (b != null) {
			// Removing the entry stops an older load still running for this view from replacing
			// this image.
			pending.remove(imageView);
			imageView.setImageBitmap(b);
			return;
		}
		pending.put(imageView, path);
		// A recycled view would otherwise show its previous image while loading.
		imageView.setImageDrawable(null);
		if (executor == null)
			executor = Executors.newFixedThreadPool(2);
		executor.execute(() -> load(path, imageView));
	}

	/** Drops the loads not yet shown; a later displayImage starts loading again. */
	public void stopLoading() {
		if (executor != null)
			executor.shutdownNow();
		executor = null;
		pending.clear();
	}

	private void load(String path, ImageView imageView) {
		// This skips the decode when the view was given another path before the task began.
		if (!path.equals(pending.get(imageView)))
			return;
		Bitmap b = path.endsWith(".mp4") ? decodeVideo(path) : decodePhoto(path);
		if (b == null)
			return;
		cache.put(path, b);
		handler.post(() -> {
			// The view may have moved on during the decode; the bitmap stays cached either way.
			if (path.equals(pending.get(imageView))) {
				pending.remove(imageView);
				imageView.setImageBitmap(b);
			}
		});
	}

	/** Halves the size while both sides stay at least maxSize. */
	private Bitmap decodePhoto(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int scale = 1;
		// For 4000x3000 and maxSize 216 the scale becomes 8, giving 500x375, because 3000/8/2 =
		// 187 is below 216.
		while (options.outWidth / scale / 2 >= maxSize && options.outHeight / scale / 2 >= maxSize)
			scale *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, options);
	}

	/** The first frame, scaled down to a shorter side of maxSize, as photos are. */
	private Bitmap decodeVideo(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			Bitmap frame = retriever.getFrameAtTime();
			if (frame == null)
				return null;
			float s = maxSize / (float) Math.min(frame.getWidth(), frame.getHeight());
			// A frame is never enlarged.
			if (s >= 1)
				return frame;
			return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * s)),
					Math.max(1, Math.round(frame.getHeight() * s)), true);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// Errors from release are ignored so that they cannot replace the returned frame.
				retriever.release();
			} catch (Exception e) {
			}
		}
	}
}
