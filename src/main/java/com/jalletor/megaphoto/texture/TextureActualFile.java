/*
 * Loads an image file from a filesystem path into a GL texture when first needed. Each call to
 * cachedTextureFile makes a new instance and registers it with the texture cache, with no reuse by
 * path. When decoding throws or yields nothing, load sets name to 0 and returns false, so a later
 * access tries again.
 */
package com.jalletor.megaphoto.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class TextureActualFile extends Texture {
    static final String TAG = "TextureActualFile";
    String file;

    TextureActualFile(String file) {
        this.file = file;
    }

    public static TextureActualFile cachedTextureFile(String path) {
        TextureActualFile newFile = new TextureActualFile(path);
        TextureCache.theCache().add(newFile);
        return newFile;
    }

    @Override // com.jalletor.megaphoto.texture.Texture
    public boolean load() {
        int[] temp = new int[1];
        // The texture name is made before decoding, and a failed decode deletes it again.
        GLES20.glGenTextures(1, temp, 0);
        this.name = temp[0];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.name);
        // Minification is nearest and magnification linear, with no mipmaps generated, so the
        // texture stays complete under GLES 2.0.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeFile(this.file);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("error reading texture ");
            sb.append(this.file);
            sb.append(": ");
            sb.append(e);
            GLES20.glDeleteTextures(1, temp, 0);
            this.name = 0;
            return false;
        }
        // decodeFile reports an unreadable file by returning null
        if (bmp == null) {
            GLES20.glDeleteTextures(1, temp, 0);
            this.name = 0;
            return false;
        }
        // Format and size come from the bitmap; aspectRatio keeps its default of 1.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        bmp.recycle();
        return true;
    }

    @Override
    public String toString() {
        // Appends the path to the default identity string.
        return super.toString() + "(" + this.file + ")";
    }
}
