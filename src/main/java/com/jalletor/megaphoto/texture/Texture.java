/*
 * Base GL texture whose name is created lazily: getName and loaded call load until it succeeds,
 * and flush or recreate reset the state so the next access loads again. Subclasses override load
 * to fill the texture; the base version only allocates an empty, linear-filtered, edge-clamped
 * name. Instances are registered with TextureCache through factory methods so that a cache-wide
 * recreate reaches them.
 */
package com.jalletor.megaphoto.texture;

import android.opengl.GLES20;

import java.nio.IntBuffer;

public class Texture implements BaseTexture {
    static final String TAG = "Texture";
    public float average;
    public int bitsPerPixel = 4;
    public TextureCache cache;
    public boolean saveData = false;
    boolean inUse;
    public float aspectRatio = 1.0f;
    protected boolean loaded;
    boolean loading;
    protected int name;
    public boolean preserve;
    public boolean synchronous = true;

    Texture() {
    }

    /**
     * Generates a name on texture unit 1 and leaves it bound so callers can upload right away;
     * unpack alignment 1 suits tightly packed rows.
     */
    public static int CreateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        int[] temp = new int[1];
        GLES20.glGenTextures(1, temp, 0);
        int tex = temp[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        return tex;
    }

    public static Texture cachedTexture() {
        Texture texture = new Texture();
        TextureCache.theCache().add(texture);
        return texture;
    }

    /**
     * Only a loaded texture deletes its name; otherwise nothing changes.
     */
    public void flush() {
        if (this.loaded) {
            int[] temp = {this.name};
            GLES20.glDeleteTextures(1, temp, 0);
            this.loaded = false;
            this.name = 0;
        }
    }

    @Override // com.jalletor.megaphoto.texture.BaseTexture
    public float getAspectRatio() {
        return this.aspectRatio;
    }

    @Override // com.jalletor.megaphoto.texture.BaseTexture
    public float getAverage() {
        return this.average;
    }

    @Override // com.jalletor.megaphoto.texture.BaseTexture
    public int getBitsPerPixel() {
        return this.bitsPerPixel;
    }

    @Override // com.jalletor.megaphoto.texture.BaseTexture
    public int getName() {
        // Loading on access issues GL calls, so a current GL context is needed here.
        if (!this.loaded) {
            this.loaded = load();
        }
        return this.name;
    }

    public boolean load() {
        this.name = CreateTexture();
        return true;
    }

    /**
     * Ensures a name exists, then replaces level 0 with width by height RGBA data; pixels must
     * hold at least width*height ints, one per pixel.
     */
    public void loadWithPixels(int[] pixels, int width, int height) {
        loaded();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.name);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
    }

    @Override // com.jalletor.megaphoto.texture.BaseTexture
    public boolean loaded() {
        if (!this.loaded) {
            this.loaded = load();
        }
        return this.loaded;
    }

    /**
     * Reports the state without triggering a load, unlike loaded().
     */
    public boolean loadedCheck() {
        return this.loaded;
    }

    /**
     * Returns 0 when not loaded instead of loading.
     */
    public int nameCheck() {
        if (!this.loaded) {
            return 0;
        }
        return this.name;
    }

    /**
     * Only clears the flag without deleting the old name, so the next access creates a new one.
     */
    void recreate() {
        this.loaded = false;
    }

    @Override // com.jalletor.megaphoto.texture.BaseTexture
    public void update() {
    }
}
