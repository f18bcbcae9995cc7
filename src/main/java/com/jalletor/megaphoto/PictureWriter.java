/*
 * Renders a photo off screen and saves it. createFb picks an output size from the source, the view
 * and the highResolution flag. It then creates a texture-backed framebuffer with a depth buffer
 * and leaves it bound with a matching viewport. After drawing, finishPicture reads the pixels,
 * frees the GL objects and tells the main source it is done. A background task meanwhile writes
 * the picture file and a one-eighth thumbnail, then on the UI thread either reports an error or
 * shows the photo and has the media scanner index the file.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders.EventBuilder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PictureWriter {
    static final String TAG = "PictureWriter";
    
    /**
     * Seventeen digits down to the millisecond in the default time zone, so file names collide
     * only within one millisecond.
     */
    public static String getDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return df.format(c.getTime());
    }
    
    static String getFileName() {
        return getDate() + ".jpg";
    }
    
    /**
     * When false, createFb uses the screen-sized target even if the source is larger.
     */
    boolean highResolution;
    public CGSize size;
    int texture, fb, width, height, depthRenderbuffer;
    PhotoBoothView view;
    boolean needsShutterSound;

    void createFb() {
        
        Source source = SourceHandler.theHandler().mainSource;

        width = source.dataWidth;
        height = source.dataHeight;
        
        CGSize targetSize = view.sizeWithCorrectAspect(view.frame.size, true);
        targetSize.width *= view.contentScaleFactor;
        targetSize.height *= view.contentScaleFactor;

        // use the view size if it is bigger than the source size or high resolution is off
        if (Math.max(targetSize.width, targetSize.height) > Math.max(width, height) || !highResolution) {
            width = (int) targetSize.width;
            height = (int) targetSize.height;
        }
        // Forces the target's aspect ratio, keeping height when the picture is not wider than
        // tall. A 1080x1920 target (ar 1.778) with a 3000x4000 source at high resolution gives
        // 2250x4000.
        float ar = Math.max(targetSize.width, targetSize.height)/Math.min(targetSize.width, targetSize.height);
        if (width > height)
            height = (int) (width/ar);
        else
            width = (int) (height/ar);
        
        // keep the picture at about 10 megapixels or less
        ar = width/(float) height;
        final float maxTextureArea = 1e7f;  // 10 megapixels
        // The check allows up to 11 megapixels, but any reduction aims at 10: 4000x3000 has ar
        // 1.333 and becomes 3650x2738.
        if (width*height > maxTextureArea*1.1) {
            height = (int) Math.sqrt(maxTextureArea/ar);
            width = (int) (height*ar);
        }

        // make sure photo aspect ratio matches what user sees on screen
        if ((width > height) != (targetSize.width > targetSize.height)) {
            // A swap is needed when the chosen size came from a source whose orientation differs
            // from the view's.
            int q = width;
            width = height;
            height = q;
        }
        
        // The color texture sits on unit 1, which finishPicture unbinds before reading back.
        glActiveTexture(GL_TEXTURE1);
        int t1[] = new int [1];
        glGenTextures(1, t1, 0);
        texture = t1[0];
        glBindTexture(GL_TEXTURE_2D, texture);

        // set parameters
        glTexParameterf( GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE );
        glTexParameterf( GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE );
        
        // create a blank texture
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
	
	// create frame buffer
	int fr[] = new int [1];
	glGenFramebuffers ( 1, fr, 0 );
	fb = fr[0];
	// The framebuffer stays bound when createFb returns, so later drawing lands in the texture.
	// The 16-bit depth buffer is sized to match.
	glBindFramebuffer ( GL_FRAMEBUFFER, fb);

        // attach it to frame buffer
	glFramebufferTexture2D ( GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0 );

	int dr[] = new int [1];
	glGenRenderbuffers ( 1, dr, 0 );
	depthRenderbuffer = dr[0];
	glBindRenderbuffer ( GL_RENDERBUFFER, depthRenderbuffer );
	glRenderbufferStorage ( GL_RENDERBUFFER, GL_DEPTH_COMPONENT16, width, height );

	glFramebufferRenderbuffer ( GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, depthRenderbuffer );
	
	glCheckFramebufferStatus(GL_FRAMEBUFFER);
	
	glViewport ( 0, 0, width, height );

        size = CGSize.Make(width, height);
    }

    /**
     * Pixels must be read in writePicture before the framebuffer and texture are deleted. Each
     * handle is zeroed after deletion, so a repeated call skips it.
     */
    void finishPicture() {
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, 0);
        
        writePicture();
	
        if (fb != 0) {
            int t1[] = new int[1];
            t1[0] = fb;
            glDeleteFramebuffers(1, t1, 0);
            fb = 0;
        }
	
        if (depthRenderbuffer != 0) {
            int t1[] = new int[1];
            t1[0] = depthRenderbuffer;
            glDeleteRenderbuffers(1, t1, 0);
            depthRenderbuffer = 0;
        }
	
        if (texture != 0) {
            int t1[] = new int[1];
            t1[0] = texture;
            glDeleteTextures(1, t1, 0);
            texture = 0;
        }

        SourceHandler.theHandler().mainSource.doneTakingPicture();
    }

    /**
     * Does the file work off the GL thread. error is 0 on success, 2 for a thumbnail failure, 3
     * for a write failure and 1 for any other exception; onPostExecute turns each nonzero code
     * into a toast.
     */
    private class FinishPictureTask extends AsyncTask<Integer, Integer, Integer> {
        File file;
        int error;
        Bitmap viewBitmap;

        protected Integer doInBackground(Integer... count) {
            String filename = getFileName();
            error = 0;
            File newdir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            // Files go in a MegaPhoto folder under the public Pictures directory, named by
            // timestamp.
            file = new File(newdir, "MegaPhoto/" +filename);
            try {
                file.getParentFile().mkdirs();
		int r;

                FirebaseCrashlytics.getInstance().log("PictureWriter 268 "+width+" " + height);
                // The thumbnail is one-eighth size on each axis, with integer division rounding
                // down.
                viewBitmap = Bitmap.createBitmap(width/8, height/8, Bitmap.Config.ARGB_8888);
                if ((r = PhotoBoothView.createThumbnail(viewBitmap, width, height)) != 0) {
                    error = 2;
                    throw new Exception("createThumbnail returned "+r);
                }
                if ((r = PhotoBoothView.writePicture(file.getPath(), width, height)) != 0) {
                    error = 3;
                    throw new Exception("writePicture returned "+r);
                }
                view.activity.setImageButton(viewBitmap);
                PhotoBoothView.freePicture();
            } catch (Exception e) {
                if (error == 0)
                    error = 1;
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                // freePicture is called on the failure path as well as after success.
                PhotoBoothView.freePicture();
            }
            return null;
        }

        /**
         * Runs on the UI thread. doneSavingPicture is called whether or not saving failed; only
         * success shows the flying photo and asks the media scanner to index the file.
         */
        protected void onPostExecute(Integer q) {
            if (error != 0) {
                if (error == 1)
                    Toast.makeText(PhotoBoothView.theView.activity, "Exception when creating photo", Toast.LENGTH_LONG).show();
                if (error == 2)
                    Toast.makeText(PhotoBoothView.theView.activity, "Exception when creating thumbnail", Toast.LENGTH_LONG).show();
                if (error == 3)
                    Toast.makeText(PhotoBoothView.theView.activity, "Exception when writing picture", Toast.LENGTH_LONG).show();
                MainRenderer.theRenderer.doneSavingPicture();
                return;
            }

            view.makeFlyingPhotoImage(viewBitmap);
            MainRenderer.theRenderer.doneSavingPicture();
            MediaScannerConnection.scanFile(view.activity,
					    new String[] { file.toString() }, null,
            new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) { }
                    });
        }
    }

    // write OpenGL render buffer to file
    void writePicture() {

        // Reads on the calling thread, where the GL calls run, before finishPicture deletes the
        // framebuffer.
        PhotoBoothView.readPicture(width, height);

        // finish saving in a background task started from the UI thread
        view.activity.runOnUiThread(new Runnable() {
                public void run() {
                    new FinishPictureTask().execute();
                }});
        // The analytics event is sent as soon as the task is queued, before the file is written.
        MainActivity.tracker.send(new EventBuilder().setCategory("takePicture").setAction("takePicture").build());
    }
}
