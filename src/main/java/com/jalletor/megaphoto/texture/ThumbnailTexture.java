/*
 * Pairs a thumbnail texture with a full-resolution one and answers each query from the full
 * texture once it reports loaded, otherwise from the thumbnail. The three factories build the pair
 * in different ways: from "_rgb"/"_alpha" name pairs, from a bitmap plus a file, or from two file
 * names. The fullScreen flag, set through setFullScreen, changes what loaded() requires. update()
 * forwards to both textures so each can progress on its own.
 */
package com.jalletor.megaphoto.texture;

import android.graphics.Bitmap;

public class ThumbnailTexture implements BaseTexture {

    Texture thumb;
    Texture main;

    public int bitsPerPixel;
    public boolean fullScreen;

    public static ThumbnailTexture textureWithThumbnailAndSeparateAlpha(String fullResName) {
        // Every "_rgb" in the name is replaced, so "sky_rgb" gives alpha "sky_alpha" and thumbnail
        // pair "sky_thumb_rgb"/"sky_thumb_alpha"; a name without "_rgb" leaves all four names
        // equal to fullResName.
        TextureWithSeparateAlpha mainTex = TextureWithSeparateAlpha.cachedTextureWithSeparateAlpha(fullResName, fullResName.replace("_rgb", "_alpha"));
        TextureWithSeparateAlpha thumbTex = TextureWithSeparateAlpha.cachedTextureWithSeparateAlpha(fullResName.replace("_rgb", "_thumb_rgb"), fullResName.replace("_rgb", "_thumb_alpha"));
        ThumbnailTexture retval = new ThumbnailTexture(thumbTex, mainTex);
        return retval;
    }

    public static ThumbnailTexture textureWithThumbnailBitmap(Bitmap bitmap, String fullResName) {
        ThumbnailTexture retval = new ThumbnailTexture();
        retval.main = TextureActualFile.cachedTextureFile(fullResName);
        // With no bitmap, thumb and main are the same object, so update() calls update on it twice
        // and every fallback lands on the same texture.
        if (bitmap != null)
            retval.thumb = TextureBitmap.cachedTextureBitmap(bitmap);
        else
            retval.thumb = retval.main;
        return retval;
    }

    public static ThumbnailTexture textureWithThumbnailFile(String name, String fullScreenName) {
        ThumbnailTexture retval = new ThumbnailTexture();
        retval.main = TextureFile.cachedTextureFile(fullScreenName);
        retval.thumb = TextureFile.cachedTextureFile(name);
        return retval;
    }

    /**
     * Both fields must be non-null before any getter runs, because each getter dereferences them;
     * the no-argument constructor leaves them null for the factories to fill.
     */
    ThumbnailTexture(Texture thumb, Texture main) {
        this.thumb = thumb;
        this.main = main;
    }

    ThumbnailTexture() {
    }

    public float getAspectRatio() {
        if (main.loadedCheck())
            return main.aspectRatio;
        if (thumb.loadedCheck())
            return thumb.aspectRatio;
        return thumb.aspectRatio;
    }

    public float getAverage() {
        if (main.loadedCheck()) {
            return main.average;
        }
        return thumb.average;
    }

    public int getBitsPerPixel() {
        return bitsPerPixel;
    }

    public int getName() {
        // A zero name from main counts as absent, so the thumbnail's name is used instead.
        int x = main.nameCheck();
        if (x != 0)
            return x;
        return thumb.nameCheck();
    }

    public boolean loaded() {
        // In full screen, main.loaded() is called on every check, and the thumbnail is consulted
        // only when it returns false; the result is true if either one passes.
        if (fullScreen) {
            if (!main.loaded() && !thumb.loadedCheck())
                return false;
            return true;
        }

        // Outside full screen the thumbnail is checked first, then main, and finally
        // thumb.loaded() decides.
        if (thumb.loadedCheck())
            return true;
        if (main.loadedCheck())
            return true;
        return thumb.loaded();
    }

    public void setFullScreen(boolean val) {
        fullScreen = val;
    }

    public void update() {
        thumb.update();
        main.update();
    }
}
