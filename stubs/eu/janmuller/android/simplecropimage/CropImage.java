// Replacement for simplecropimage's CropImage activity. It shows the image named by the extra
// "com.jalletor.megaphoto.image-uri" (a content:// or file:// Uri string, or a plain file path) and lets the user
// move the crop rectangle (drag inside it) and resize it (drag an edge or corner). Result, for the caller's request
// code (3): the OK button gives RESULT_OK with an Intent whose getData() is the file:// Uri of the cropped JPEG,
// <cache dir>/cropped.jpg (read it with ContentResolver.openInputStream or getData().getPath()); Cancel, Back or an
// image that can't be read or written give RESULT_CANCELED with no data.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {

	private Bitmap bitmap;
	private CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only this extra is read; unlike simplecropimage's CropImage, this stub ignores the
		// aspectX, aspectY, outputX, outputY and scale extras, so the crop rectangle keeps no
		// fixed aspect ratio and the saved JPEG is never scaled.
		bitmap = load(getIntent().getStringExtra("com.jalletor.megaphoto.image-uri"));
		if (bitmap == null) {
			finish();
			return;
		}
		cropView = new CropView(this, bitmap);
		Button cancel = new Button(this);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(v -> finish());
		Button save = new Button(this);
		save.setText(android.R.string.ok);
		save.setOnClickListener(v -> save());
		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);
		root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	private Bitmap load(String name) {
		if (name == null)
			return null;
		Uri uri = Uri.parse(name);
		if (uri.getScheme() == null)
			uri = Uri.fromFile(new File(name));
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException | SecurityException e) {
			Log.w("CropImage", "can't read " + name, e);
			return null;
		}
	}

	private void save() {
		RectF r = cropView.crop;
		int left = Math.round(r.left), top = Math.round(r.top);
		int width = Math.max(1, Math.min(Math.round(r.right), bitmap.getWidth()) - left);
		int height = Math.max(1, Math.min(Math.round(r.bottom), bitmap.getHeight()) - top);
		Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, width, height);
		File file = new File(getCacheDir(), "cropped.jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
		} catch (IOException e) {
			Log.w("CropImage", "can't write " + file, e);
			finish();
			return;
		}
		setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		finish();
	}

	// The image fitted into the view, the crop rectangle (in image pixels) over it and the area outside it shaded.
	static class CropView extends View {
		final Bitmap bitmap;
		final RectF crop;
		private final Matrix toView = new Matrix();
		private final Matrix toImage = new Matrix();
		private final Paint frame = new Paint();
		private final Paint shade = new Paint();
		private boolean moveLeft, moveTop, moveRight, moveBottom, moveAll;
		private float lastX, lastY;

		CropView(Context context, Bitmap bitmap) {
			super(context);
			this.bitmap = bitmap;
			float w = bitmap.getWidth(), h = bitmap.getHeight();
			crop = new RectF(w / 10, h / 10, w * 9 / 10, h * 9 / 10);
			frame.setColor(Color.WHITE);
			frame.setStyle(Paint.Style.STROKE);
			frame.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
			shade.setColor(0x99000000);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			toView.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
					new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
			toView.invert(toImage);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(bitmap, toView, null);
			RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF c = new RectF(crop);
			toView.mapRect(image);
			toView.mapRect(c);
			canvas.drawRect(image.left, image.top, image.right, c.top, shade);
			canvas.drawRect(image.left, c.bottom, image.right, image.bottom, shade);
			canvas.drawRect(image.left, c.top, c.left, c.bottom, shade);
			canvas.drawRect(c.right, c.top, image.right, c.bottom, shade);
			canvas.drawRect(c, frame);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float[] p = { event.getX(), event.getY() };
			toImage.mapPoints(p);
			float x = p[0], y = p[1];
			// 24 dp around an edge grabs it, converted to image pixels.
			float grab = toImage.mapRadius(24 * getResources().getDisplayMetrics().density);
			float w = bitmap.getWidth(), h = bitmap.getHeight();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				boolean withinHeight = y > crop.top - grab && y < crop.bottom + grab;
				boolean withinWidth = x > crop.left - grab && x < crop.right + grab;
				moveLeft = withinHeight && Math.abs(x - crop.left) < grab;
				moveRight = withinHeight && !moveLeft && Math.abs(x - crop.right) < grab;
				moveTop = withinWidth && Math.abs(y - crop.top) < grab;
				moveBottom = withinWidth && !moveTop && Math.abs(y - crop.bottom) < grab;
				moveAll = !(moveLeft || moveRight || moveTop || moveBottom) && crop.contains(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				if (moveAll)
					crop.offset(Math.max(-crop.left, Math.min(x - lastX, w - crop.right)),
							Math.max(-crop.top, Math.min(y - lastY, h - crop.bottom)));
				if (moveLeft)
					crop.left = Math.max(0, Math.min(x, crop.right - grab));
				if (moveRight)
					crop.right = Math.min(w, Math.max(x, crop.left + grab));
				if (moveTop)
					crop.top = Math.max(0, Math.min(y, crop.bottom - grab));
				if (moveBottom)
					crop.bottom = Math.min(h, Math.max(y, crop.top + grab));
				invalidate();
				break;
			}
			lastX = x;
			lastY = y;
			return true;
		}
	}
}
