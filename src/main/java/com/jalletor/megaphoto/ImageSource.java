package com.jalletor.megaphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.jalletor.megaphoto.texture.Texture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Still image source: the bundled test image, or a picked image given by a file path or a
 * content URI. The bitmap is kept so it can be uploaded again after the GL context is lost.
 */
public class ImageSource extends Source {
    static final String TAG = "ImageSource";
    /**
     * This is the longest side allowed for the decoded bitmap and texture.
     */
    static final int MAX_SIZE = 2048;

    /** where a picked image came from; null for the test image */
    static class Info {
        String uristr;

        Info(String uristr) {
            this.uristr = uristr;
        }
    }

    Info info;
    Bitmap bitmap;

    /** one texture shared by still images, holding the bitmap of the source named below */
    static int texture;
    /**
     * All still images share one texture; uploaded names the source whose bitmap it holds, or null
     * if none does.
     */
    static ImageSource uploaded;

    /** the bundled test image */
    ImageSource() {
        bitmap = decode();
    }

    /** an image from a file path (starting with "/") or a content URI */
    ImageSource(String uristr) {
        info = new Info(uristr);
        bitmap = decode();
    }

    InputStream open() throws IOException {
        Context c = MainActivity.mainContext;
        if (info == null)
            return c.getResources().openRawResource(AppResources.raw.test);
        if (info.uristr.startsWith("/"))
            return new FileInputStream(info.uristr);
        return c.getContentResolver().openInputStream(Uri.parse(info.uristr));
    }

    /** decodes the image, halving it until its longer side fits MAX_SIZE */
    Bitmap decode() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size. The stream is opened again for the second pass,
        // because the first one is used up.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        Bitmap b = null;
        try {
            try (InputStream is = open()) {
                BitmapFactory.decodeStream(is, null, options);
            }
            // For example, 5000 by 3000: 5000/1 and 5000/2 exceed 2048, and 5000/4 = 1250 fits, so
            // the bitmap is about 1250 by 750.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE)
                options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            try (InputStream is = open()) {
                b = BitmapFactory.decodeStream(is, null, options);
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        if (b != null) {
            // The sizes are those of the decoded bitmap, after subsampling.
            dataWidth = sourceWidth = b.getWidth();
            dataHeight = sourceHeight = b.getHeight();
        }
        return b;
    }

    @Override
    public void surfaceCreated() {
        // names from an earlier context are gone
        texture = 0;
        uploaded = null;
    }

    @Override
    public void startFrame() {
        fillerFrame = false;
        if (bitmap == null)
            return;
        // The upload runs only when the texture holds another source's bitmap, or after
        // surfaceCreated cleared it.
        if (uploaded != this) {
            if (texture == 0)
                texture = Texture.CreateTexture();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            uploaded = this;
        }
        // However the upload went, the texture ends up bound on unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    }

    @Override
    public void stop() {
        // lets the bitmap go once another source is shown
        if (uploaded == this)
            uploaded = null;
    }

    @Override
    void loadMatrix(float m[], CGSize drawSize) {
        // Crops the image to the aspect of drawSize around its centre. The bitmap is uploaded top
        // row first, so v is flipped to keep it upright.
        float r = drawSize.width/drawSize.height;
        float r2 = getAspectRatio();
        float dx = 1, dy = 1;
        // For example, a 1080 by 1920 view (r .5625) over a 4:3 image (r2 1.333) gives dx = .42:
        // the middle 42% of the width is shown at full height.
        if (r > r2)
            dy = r2/r;
        else
            dx = r/r2;
        m[0] = dx;
        m[4] = -dy;
        m[8] = 1;
        // These offsets centre the kept part: dx .42 gives a u offset of .29, covering .29 to .71.
        // With dy 1, v runs from 1 down to 0.
        m[6] = (1-m[0]-m[3])*.5f;
        m[7] = (1-m[4]-m[1])*.5f;
    }

    @Override
    boolean canCrop() {
        // Only picked images can be cropped, not the bundled test image.
        return info != null;
    }

    @Override
    boolean hasMotion() {
        return false;
    }
}
