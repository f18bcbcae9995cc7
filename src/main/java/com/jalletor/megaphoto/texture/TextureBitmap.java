package com.jalletor.megaphoto.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Texture uploaded from a bitmap held in memory; the bitmap is kept so the texture can be reloaded
 * after context loss.
 */
public class TextureBitmap extends Texture {
    static final String TAG = "TextureBitmap";
    Bitmap bitmap;

    TextureBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // This is height over width: 640x480 gives 0.75.
        this.aspectRatio = ((float) bitmap.getHeight()) / ((float) bitmap.getWidth());
    }

    public static TextureBitmap cachedTextureBitmap(Bitmap bitmap) {
        TextureBitmap tb = new TextureBitmap(bitmap);
        TextureCache.theCache().add(tb);
        return tb;
    }

    @Override // com.jalletor.megaphoto.texture.Texture
    public boolean load() {
        // A recycled bitmap can't be uploaded, so load reports failure.
        if (this.bitmap.isRecycled()) {
            return false;
        }
        this.name = CreateTexture();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, this.bitmap, 0);
        return true;
    }
}
