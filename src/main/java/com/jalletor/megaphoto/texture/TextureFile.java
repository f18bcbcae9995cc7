/*
 * Loads an image into a GL texture, from an absolute path or from an app resource found by name,
 * and records its height-to-width aspect ratio. cachedTextureFile keeps one instance per path
 * string in a static map and registers new ones with the texture cache. For relative names, load
 * tries a raw resource first and a drawable second, rendering the drawable into a bitmap at its
 * intrinsic size.
 */
package com.jalletor.megaphoto.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.jalletor.megaphoto.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

public class TextureFile extends Texture {
    static final String TAG = "TextureFile";
    /**
     * Keyed by the exact path string; created on first use and never pruned.
     */
    static HashMap<String, TextureFile> textureFileCache;
    String file;

    TextureFile(String file) {
        this.file = file;
    }

    public static TextureFile cachedTextureFile(String path) {
        if (textureFileCache == null) {
            textureFileCache = new HashMap<>();
        }
        TextureFile cached = textureFileCache.get(path);
        if (cached != null) {
            return cached;
        }
        TextureFile newFile = new TextureFile(path);
        TextureCache.theCache().add(newFile);
        textureFileCache.put(path, newFile);
        return newFile;
    }

    @Override // com.jalletor.megaphoto.texture.Texture
    public boolean load() {
        int[] temp = new int[1];
        GLES20.glGenTextures(1, temp, 0);
        this.name = temp[0];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.name);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        Bitmap bmp = null;
        Context c = MainActivity.mainContext;
        // A leading slash means a filesystem path; anything else is treated as a resource name.
        if (this.file.startsWith("/")) {
            bmp = BitmapFactory.decodeFile(this.file);
        } else {
            String baseName = this.file;
            // The extension is dropped.
            int dot = baseName.lastIndexOf('.');
            if (dot >= 0) {
                baseName = baseName.substring(0, dot);
            }
            // Example: "Frame-Gold.png" becomes "framegold", the form that resource names take.
            String qname = baseName.replace("-", "").toLowerCase(Locale.US);
            // getIdentifier returns 0 when no resource of that name and type exists.
            int resId = c.getResources().getIdentifier(qname, "raw", c.getPackageName());
            if (resId != 0) {
                // The stream is closed in finally whether or not decoding throws.
                InputStream is = c.getResources().openRawResource(resId);
                try {
                    bmp = BitmapFactory.decodeStream(is);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("error closing stream for texture ");
                        sb.append(this.file);
                        sb.append(": ");
                        sb.append(e);
                    }
                }
            } else {
                // Reached only when no raw resource has the name.
                int drawableId = c.getResources().getIdentifier(qname, "drawable", c.getPackageName());
                if (drawableId != 0) {
                    try {
                        Drawable dr = c.getResources().getDrawable(drawableId, null);
                        if (dr != null) {
                            // Drawables without an intrinsic size report -1, which createBitmap
                            // rejects; that exception is caught below and bmp stays null.
                            bmp = Bitmap.createBitmap(dr.getIntrinsicWidth(), dr.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bmp);
                            dr.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                            dr.draw(canvas);
                        }
                    } catch (Exception e) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Error loading drawable resource ");
                        sb.append(qname);
                        sb.append(": ");
                        sb.append(e);
                    }
                }
            }
        }
        // All three sources end here on failure; the generated name is deleted and false leaves
        // loaded false, so a later access tries again.
        if (bmp == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("couldn't load ");
            sb.append(this.file);
            sb.append("!");
            GLES20.glDeleteTextures(1, temp, 0);
            return false;
        }
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        // The ratio is read before recycle, since a recycled bitmap must not be used. Example:
        // 1024 wide and 512 high gives 0.5.
        this.aspectRatio = ((float) bmp.getHeight()) / ((float) bmp.getWidth());
        bmp.recycle();
        return true;
    }

    @Override
    public String toString() {
        return super.toString() + "(" + this.file + ")";
    }
}
