/*
 * Renders a localized fixed label into an alpha-only bitmap with an Android canvas, uploads it as
 * a GL texture and records height over width as the aspect ratio. Instances come from textTexture,
 * which registers each one with the texture cache, and load runs when the texture is first needed.
 */
package com.jalletor.megaphoto.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.jalletor.megaphoto.AppResources;
import com.jalletor.megaphoto.PhotoBoothView;

public class TextTexture extends Texture {
    static int pointSize = 150;
    String text;

    TextTexture() {
        this.synchronous = false;
        this.text = PhotoBoothView.NSLocalizedString("FREE PREVIEW", AppResources.string.free_preview);
    }

    public static TextTexture textTexture() {
        TextTexture tt = new TextTexture();
        TextureCache.theCache().add(tt);
        return tt;
    }

    @Override // com.jalletor.megaphoto.texture.Texture
    public boolean load() {
        Rect bounds = new Rect();
        Paint textPaint = new Paint();
        textPaint.setTextSize((float) pointSize);
        // Height comes from the bounds of the first character only, while width comes from
        // measuring the whole string.
        textPaint.getTextBounds(this.text, 0, 1, bounds);
        int width = (int) textPaint.measureText(this.text);
        int height = bounds.height();
        // ALPHA_8 keeps only coverage, so the uploaded texture carries the glyph shape as alpha.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(0, 0, 0, 0);
        textPaint.setColor(-1);
        // The baseline sits at the bitmap's bottom edge, so anything drawn below the baseline
        // falls outside the bitmap.
        canvas.drawText(this.text, 0.0f, (float) height, textPaint);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.name = CreateTexture());
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // The bitmap is recycled after the upload, since GL holds its own copy of the pixels.
        bitmap.recycle();
        // Example: a 600x110 bitmap gives 110/600, about 0.183.
        this.aspectRatio = ((float) height) / ((float) width);
        return true;
    }
}
