/*
 * Lazily creates one shared 256x256 luminance texture filled with values from
 * StandardEffect.random(), registering it with the texture cache on first request. Each load fills
 * the array anew, so a reload after a cache-wide recreate yields fresh values.
 */
package com.jalletor.megaphoto.texture;

import android.opengl.GLES20;

import com.jalletor.megaphoto.StandardEffect;

import java.nio.ByteBuffer;

public class RandomTexture extends Texture {
    static RandomTexture theRandomTexture;

    public static RandomTexture randomTexture() {
        if (theRandomTexture == null) {
            theRandomTexture = new RandomTexture();
            TextureCache.theCache().add(theRandomTexture);
        }
        return theRandomTexture;
    }

    @Override // com.jalletor.megaphoto.texture.Texture
    public boolean load() {
        byte[] data = new byte[65536];
        for (int x = 0; x != 65536; x++) {
            // The (byte) cast keeps only the low eight bits of each value.
            data[x] = (byte) StandardEffect.random();
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.name = CreateTexture());
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, 256, 256, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
        return true;
    }
}
