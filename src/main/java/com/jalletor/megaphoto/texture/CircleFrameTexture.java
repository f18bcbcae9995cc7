/*
 * Builds one shared 256x256 single-channel GL texture holding a radial falloff, brightest at the
 * centre and reaching zero at radius 128 and beyond. The instance is made on first request and
 * registered with the texture cache, so a cache-wide recreate marks it for reload and the next
 * access rebuilds it.
 */
package com.jalletor.megaphoto.texture;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class CircleFrameTexture extends Texture {
    static CircleFrameTexture theCircleFrameTexture;

    CircleFrameTexture() {
        this.synchronous = true;
    }

    public static CircleFrameTexture circleFrameTexture() {
        if (theCircleFrameTexture == null) {
            theCircleFrameTexture = new CircleFrameTexture();
            TextureCache.theCache().add(theCircleFrameTexture);
        }
        return theCircleFrameTexture;
    }

    @Override // com.jalletor.megaphoto.texture.Texture
    public boolean load() {
        byte[] data = new byte[65536];
        int x = 0;
        while (x != 256) {
            int y = 0;
            while (y != 256) {
                // Example: at (128,128) the distance is 0 and the byte is 255; at (192,128) the
                // distance is 64, giving 0.5*255 = 127.5, which truncates to 127; at (0,0) the
                // distance is about 181 and clamps to 0. Index y*256+x lays the bytes out row by
                // row.
                data[(y * 256) + x] = (byte) (Math.max(1.0f - (((float) Math.hypot(x - 128, y - 128)) / 128.0f), 0.0f) * 255.0f);
                y++;
            }
            x++;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.name = CreateTexture());
        // The array is tightly packed single bytes, so the unpack alignment is set to 1 to match.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, 256, 256, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
        return true;
    }
}
