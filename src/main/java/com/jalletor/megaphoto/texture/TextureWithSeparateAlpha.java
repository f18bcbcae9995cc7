/*
 * Builds one RGBA GL texture from two raw image resources, color from the first and transparency
 * from the second. Both are decoded, scaled so neither side exceeds 2048 using the first image's
 * dimensions, merged by writing a byte of each alpha pixel into the fourth byte of the matching
 * color pixel, and uploaded. Instances come from the public constructor or from
 * cachedTextureWithSeparateAlpha, which also registers them with the texture cache so recreate
 * reaches them.
 */
package com.jalletor.megaphoto.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.jalletor.megaphoto.MainActivity;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TextureWithSeparateAlpha extends Texture {
    private String fileAlpha;
    private String fileRGB;

    public TextureWithSeparateAlpha(String fileRGB, String fileAlpha) {
        this.fileRGB = fileRGB;
        this.fileAlpha = fileAlpha;
        this.synchronous = false;
    }

    public static TextureWithSeparateAlpha cachedTextureWithSeparateAlpha(String rgb, String alpha) {
        TextureWithSeparateAlpha t = new TextureWithSeparateAlpha(rgb, alpha);
        TextureCache.theCache().add(t);
        return t;
    }

    /**
     * Unlike Texture.CreateTexture, this neither binds the name nor sets any parameters.
     */
    private int createTexture() {
        int[] temp = new int[1];
        GLES20.glGenTextures(1, temp, 0);
        return temp[0];
    }

    public String getFileAlpha() {
        return this.fileAlpha;
    }

    public String getFileRGB() {
        return this.fileRGB;
    }

    @Override // com.jalletor.megaphoto.texture.Texture
    public boolean load() {
        Context c = MainActivity.mainContext;
        String rgbFile = this.fileRGB;
        // The extension is dropped to get the resource name; unlike TextureFile, dashes are kept
        // and case is left unchanged.
        int dot = rgbFile.lastIndexOf('.');
        if (dot >= 0) {
            rgbFile = rgbFile.substring(0, dot);
        }
        // getIdentifier gives 0 for a missing name and openRawResource then throws, so a missing
        // resource leaves load as an exception.
        InputStream is = c.getResources().openRawResource(c.getResources().getIdentifier(rgbFile, "raw", c.getPackageName()));
        String alphaFile = this.fileAlpha;
        int alphaDot = alphaFile.lastIndexOf('.');
        if (alphaDot >= 0) {
            alphaFile = alphaFile.substring(0, alphaDot);
        }
        InputStream isAlpha = c.getResources().openRawResource(c.getResources().getIdentifier(alphaFile, "raw", c.getPackageName()));
        Bitmap bmpRgb = BitmapFactory.decodeStream(is);
        Bitmap bmpAlpha = BitmapFactory.decodeStream(isAlpha);
        // Returns false before any GL name is created, so a later access tries again.
        if (bmpRgb == null || bmpAlpha == null) {
            return false;
        }
        int width = bmpRgb.getWidth();
        int height = bmpRgb.getHeight();
        // Example: 4096x3000 becomes 2048x1500. Both bitmaps are scaled to the color image's size,
        // so the alpha image is stretched to match it.
        if (width > 2048) {
            height = (int) ((((float) height) * 2048.0f) / ((float) width));
            bmpRgb = Bitmap.createScaledBitmap(bmpRgb, 2048, height, false);
            bmpAlpha = Bitmap.createScaledBitmap(bmpAlpha, 2048, height, false);
            width = 2048;
        }
        // Example: 1000x3000 becomes 682x2048, since 1000*2048/3000 = 682.67 truncates.
        if (height > 2048) {
            width = (int) ((((float) width) * 2048.0f) / ((float) height));
            bmpRgb = Bitmap.createScaledBitmap(bmpRgb, width, 2048, false);
            bmpAlpha = Bitmap.createScaledBitmap(bmpAlpha, width, 2048, false);
            height = 2048;
        }
        // Sized for four bytes per pixel, so both decoded bitmaps are expected to use a 32-bit
        // config.
        int size = width * height * 4;
        ByteBuffer pix = ByteBuffer.allocate(size);
        ByteBuffer pixAlpha = ByteBuffer.allocate(size);
        bmpRgb.copyPixelsToBuffer(pix);
        bmpAlpha.copyPixelsToBuffer(pixAlpha);
        ((Buffer) pix).rewind();
        ((Buffer) pixAlpha).rewind();
        // Heap buffers expose their backing arrays, so writes to pixAr change the pixel data
        // directly.
        byte[] pixAr = pix.array();
        byte[] pixAlphaAr = pixAlpha.array();
        // copy the first channel of the alpha image into the alpha byte of each RGBA pixel
        int i = 3;
        // Example: i=3 takes byte 0 of the alpha image, i=7 takes byte 4, and so on, one pixel per
        // step.
        while (i < size) {
            pixAr[i] = pixAlphaAr[i - 3];
            i += 4;
        }
        // GL work runs under the texture cache's monitor, the same lock add and recreate take, so
        // a cache-wide recreate cannot interleave with this upload.
        synchronized (TextureCache.theCache()) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            this.name = createTexture();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.name);
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            // The merged array is copied into a direct buffer and rewound to position 0 for the
            // upload.
            ByteBuffer direct = ByteBuffer.allocateDirect(pixAr.length);
            direct.put(pixAr);
            ((Buffer) direct).position(0);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, direct);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            // x & (x-1) is zero only for powers of two or zero; for example 512&511 = 0 but
            // 600&599 = 592. Non-power-of-two sizes get edge clamping, which GLES 2.0 needs in
            // order to sample them.
            if ((width & (width - 1)) != 0 || (height & (height - 1)) != 0) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
        }
        // Skips the ratio when a side is 0, avoiding division by zero.
        if (!(width == 0 || height == 0)) {
            this.aspectRatio = ((float) height) / ((float) width);
        }
        bmpRgb.recycle();
        bmpAlpha.recycle();
        return true;
    }

    public void setFileAlpha(String file) {
        this.fileAlpha = file;
    }

    public void setFileRGB(String file) {
        this.fileRGB = file;
    }

    @Override
    public String toString() {
        // Names only the color file.
        return String.format("TextureWithSeparateAlpha %s", this.fileRGB);
    }
}
