package com.jalletor.megaphoto.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Texture decoded from a file-system path, with no sharing between equal paths.
 */
public class TextureActualFile extends Texture {
    static final String TAG = "TextureActualFile";
    String file;

    TextureActualFile(String file) {
        this.file = file;
    }

    public static TextureActualFile cachedTextureFile(String path) {
        TextureActualFile hotf = new TextureActualFile(path);
        TextureCache.theCache().add(hotf);
        return hotf;
    }

    @Override // com.jalletor.megaphoto.texture.Texture
    public boolean load() {
        int[] temp = new int[1];
        // The texture name is made before decoding, and a failed decode deletes it again.
        GLES20.glGenTextures(1, temp, 0);
        this.name = temp[0];
        GLES20.glActiveTexture(33985);
        GLES20.glBindTexture(3553, this.name);
        // Nearest filtering when minifying, linear when magnifying.
        GLES20.glTexParameterf(3553, 10241, 9728.0f);
        GLES20.glTexParameterf(3553, 10240, 9729.0f);
        GLES20.glTexParameteri(3553, 10242, 33071);
        GLES20.glTexParameteri(3553, 10243, 33071);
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
        GLUtils.texImage2D(3553, 0, bmp, 0);
        bmp.recycle();
        return true;
    }

    @Override
    public String toString() {
        return super.toString() + "(" + this.file + ")";
    }
}
