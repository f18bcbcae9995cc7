/*
 * Turns the device camera into a GL texture source, feeding either a SurfaceTexture bound to an
 * external texture or YV12 preview buffers that a shader converts to RGB in a render texture.
 * Camera callbacks only store data and set flags (mUpdateST, frameData, pictureData,
 * lastCameraFrame), and startFrame consumes them on the render thread, binding the texture the
 * frame samples. initTex must run on the GL thread before openCamera, because it creates hTex and
 * reads maxTextureSize, which bounds the preview and picture sizes. While the camera starts or
 * swaps, a generated countdown frame stands in for it. A high-resolution still from takePicture
 * replaces one frame, latched by hasPicture and cleared by frameDone.
 */
package com.jalletor.megaphoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Surface;

import androidx.core.content.ContextCompat;

import com.jalletor.megaphoto.texture.RenderTexture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

public class CameraSource extends Source implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback {
    static final String TAG = "CameraSource";
    private Camera mCamera; 
    private SurfaceTexture mSTexture;
    /**
     * Set by onFrameAvailable on the camera's delivery thread and read and cleared under this
     * object's lock in startFrame, so a pending SurfaceTexture frame stays latched until
     * updateTexImage is called.
     */
    private boolean mUpdateST = false;
    /**
     * On the SurfaceTexture path [0] is the external camera texture and [1] receives wait frames
     * and stills; on the callback path [0], [1] and [2] hold the Y, V and U planes, and [1] is
     * also reused for wait frames and stills.
     */
    private int[] hTex;
    /**
     * front is the requested camera and actuallyFront what CameraInfo reports for the one opened;
     * inTransition keeps wait frames showing; waitingForPicture freezes preview updates between
     * takePicture and its callback; gotPicture marks a still ready to draw.
     */
    boolean front = true, inTransition, opf = false, gotPicture, waitingForPicture, actuallyFront, showedOpenCameraError;
    /**
     * frameData holds the latest preview buffer until convertCameraFrame takes it; pictureData
     * holds the JPEG bytes from the picture callback until startFrame uploads them.
     */
    byte[] frameData, uData, vData, yData, pictureData;
    /**
     * Milliseconds of the last delivered frame, or of the start of a camera transition;
     * createWaitFrame measures its countdown from it.
     */
    long lastCameraFrame;
    Camera.Size previewSize, pictureSize;
    int scaledPictureWidth, scaledPictureHeight;
    boolean drawingThisFrameWithPicture, usingSurfaceTextureForThisFrame, starting, cameraPermissionPending;
    /**
     * useSurfaceTexture picks the delivery path: true uses the SurfaceTexture listener, false the
     * YV12 preview callback and conversion shader.
     */
    boolean useSurfaceTexture = true, needsToCopyFrame;
    /**
     * Width-to-height ratio of the last wait frame, used by loadMatrix to fit it into the draw
     * area.
     */
    float fillerFrameRatio;
    /**
     * orientation is the camera's mounting rotation in degrees from CameraInfo, added to the
     * display rotation in loadMatrix.
     */
    int cameraId, maxTextureSize, orientation;
    /**
     * True when getDeviceDefaultOrientation reports landscape at the time the camera opens.
     */
    boolean naturalLandscape;
    
    /**
     * Target of the YV12-to-RGB pass on the callback path; startFrame binds its texture in place
     * of hTex[0].
     */
    RenderTexture yuvRenderTexture;
    Shader yuvShader;
    /**
     * Plain 2D render texture that each frame is redrawn into when needsToCopyFrame is set.
     */
    RenderTexture copyRenderTexture;
    
    CameraSource() {
        copyRenderTexture = RenderTexture.cachedRenderTexture();
    }
    
    /**
     * Returning true makes initTex set needsToCopyFrame directly, without compiling the Tunnel
     * test shader.
     */
    static boolean deviceNeedsToCopyFrame() {
        return true;
    }
    
    /**
     * canSwapCameras relies on this count of cameras reported by the platform.
     */
    static boolean hasTwoCameras() {
        @SuppressLint("NewApi")
        int n = Camera.getNumberOfCameras();
        return (n > 1);
    }
    
    /**
     * Decides whether frames must be copied, reads the texture size limit and creates the texture
     * names for the chosen path; surfaceCreated calls it before openCamera.
     */
    private void initTex() {
        if (deviceNeedsToCopyFrame()) {
            needsToCopyFrame = true;
        } else {
    // make sure tunnel effect works with this camera.
            Shader s = Shader.createShader("Tunnel", "Tunnel",
                "\n" +
                "attribute vec4 position;\n" +
                "attribute vec2 tcoord;\n" +
                "uniform mediump mat3 textureBaseMatrix;\n" +
                "uniform mat3 textureEffectMatrix;\n" +
                "uniform mat4 matrix;\n" +
                "\n" +
                "varying vec2 tcoordVarying;\n" +
                "varying float multVarying;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 pos = matrix * position;\n" +
                "    tcoordVarying = (textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
                "    float depth = pos.z / pos.w;\n" +
                "    depth -= .9;\n" +
                "    if (pos.z < 0.) depth = 0.;   // this is apparently necessary to stop weird flicker near edges of tunnel\n" +
                "    float mult = 1.-clamp(depth/.1, 0., 1.);\n" +
                "    multVarying = mult;\n" +
                "    gl_Position = pos;\n"+
                "}\n"+
                "\n", 
                "\n" + 
                "varying mediump vec2 tcoordVarying;\n"+
                "uniform samplerExternalOES s_texture;\n" +
                "uniform mediump mat3 textureBaseMatrix;\n" +
                "varying mediump float multVarying;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    mediump vec4 color = texture2D(s_texture, (textureBaseMatrix * vec3(fract(tcoordVarying), 1.)).xy);\n" +
                "    gl_FragColor = multVarying*color;\n" +
                "}\n"+
                "\n");
            // The Tunnel shader samples the external texture directly; if it reports that it
            // cannot work with the camera, every frame is copied to a 2D texture instead.
            needsToCopyFrame = !s.worksWithCamera();
        }
        int[] ibuf = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, ibuf, 0);
        // openCamera skips preview and picture sizes larger than this in either dimension; with 0
        // here every size would be skipped and the camera's current sizes kept.
        maxTextureSize = ibuf[0];
        
        // The SurfaceTexture path needs one external texture for the camera plus a second name for
        // stills and wait frames, which is bound as 2D later.
        if (useSurfaceTexture) {
            hTex = new int[2]; // generate two texture names and bind the first as an external
                               // texture.
            GLES20.glGenTextures(2, hTex, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, hTex[0]);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        } else {
            // The callback path needs three names, one per YV12 plane.
            hTex = new int[3];
            GLES20.glGenTextures(3, hTex, 0);
            GLES20.glBindTexture(GL10.GL_TEXTURE_2D, hTex[0]);
            GLES20.glTexParameteri(GL10.GL_TEXTURE,
                    GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GL10.GL_TEXTURE,
                    GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GL10.GL_TEXTURE,
                    GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameteri(GL10.GL_TEXTURE,
                    GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        }
    }

    @Override
    boolean canSwapCameras() { 
        return hasTwoCameras(); 
    }
    
    public static final String yuvConvertVertexShader = "attribute vec4 position;\n" +
        "attribute vec2 tcoord;\n" +
        "\n" +
        "varying vec2 tcoordVarying;\n" +
        "\n" +
        "void main()\n" +
        "{\n" +
        "    gl_Position = position;\n" +
        "    tcoordVarying = tcoord;\n" +
        "}\n";
        
    /**
     * Each plane is sampled from the single channel of a luminance texture at the same coordinate,
     * so the half-size chroma textures are stretched over the quad by linear filtering; luma is
     * offset and scaled and chroma centred on zero before the linear mix into RGB.
     */
    public static final String yuvConvertFragmentShader = "#ifdef GL_ES\n" +
         "precision highp float;\n" +
         "#endif\n" +
         "\n" +
         "varying vec2 tcoordVarying;\n" +
         "uniform sampler2D y_texture;\n" +
         "uniform sampler2D u_texture;\n" +
         "uniform sampler2D v_texture;\n" +
         "\n" +
         "void main()\n" +
         "{   \n" +
         "    float r,g,b,y,u,v;\n" +
         "    y=texture2D(y_texture,tcoordVarying).r;\n" +
         "    u=texture2D(u_texture,tcoordVarying).r;\n" +
         "    v=texture2D(v_texture,tcoordVarying).r;\n" +
         "\n" +
         "    y=1.1643*(y-0.0625);\n" +
         "    u=u-0.5;\n" +
         "    v=v-0.5;\n" +
         "\n" +
         "    r=y+1.5958*v;\n" +
         "    g=y-0.39173*u-0.81290*v;\n" +
         "    b=y+2.017*u;\n" +
         "\n" +
         "    gl_FragColor = vec4(r,g,b,1.0);\n" +
         "}\n";

    
    /**
     * Uploads the pending YV12 buffer as three luminance textures and draws a full-screen quad
     * through yuvShader into yuvRenderTexture. If no new buffer arrived, it returns before any GL
     * work, so the render texture keeps the previous frame.
     */
    void convertCameraFrame() {
        int width = previewSize.width;
        int height = previewSize.height;
        // For 640x480 the Y plane is 307200 bytes and each chroma plane 320x240 = 76800 bytes, so
        // V spans bytes 307200 to 384000 and U 384000 to 460800.
        int ychs = (int)width * height;
        int vchs = (int)width/2 * (height/2);
        if (frameData == null)
            return;
        byte[] data = frameData;
        // Taking the buffer and clearing the field means each preview buffer is converted once.
        frameData = null;
        int textureName;
        yuvRenderTexture.setSize(CGSize.Make(width, height));
        yuvRenderTexture.saveAndBind();
        textureName = hTex[0];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);
        // Rows are tightly packed bytes whose length need not be a multiple of four, so unpack
        // alignment is set to 1.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // Only the first width*height bytes go up here; GL_LUMINANCE places each byte in the r
        // channel that the shader reads.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, previewSize.width, previewSize.height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data, 0, ychs));
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,  GLES20.GL_CLAMP_TO_EDGE);

        textureName = hTex[1];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // In YV12 the V plane directly follows Y, so the first chroma plane goes to unit 1.
        byte[] b2 = Arrays.copyOfRange(data, ychs, ychs+vchs);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, previewSize.width/2, previewSize.height/2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(b2));
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,  GLES20.GL_CLAMP_TO_EDGE);

        textureName = hTex[2];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // The second chroma plane, U, goes to unit 2.
        byte[] b3 = Arrays.copyOfRange(data, ychs+vchs, ychs+vchs+vchs);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, previewSize.width/2, previewSize.height/2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(b3));
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,  GLES20.GL_CLAMP_TO_EDGE);
        
        yuvShader.useProgram(false);
        int aPos = yuvShader.attributeWithName("position");
        int aTC = yuvShader.attributeWithName("tcoord");
        // The four clip-space corners in triangle-strip order, with texture coordinates mapping
        // the whole source onto them.
        float[] vtx = new float[] { -1, -1, -1, 1, 1, -1, 1, 1 };
        float[] tex = new float[] { 0, 0, 0, 1, 1, 0, 1, 1 };
        StandardEffect.loadVertexFloatAttribBuffer(aPos, 2, 4, vtx);
        StandardEffect.loadVertexFloatAttribBuffer(aTC, 2, 4, tex);
        int uYTex = yuvShader.uniformWithName("y_texture");
        int uUTex = yuvShader.uniformWithName("u_texture");
        int uVTex = yuvShader.uniformWithName("v_texture");
        // Sampler units must match the planes' units: y_texture 0, v_texture 1 holding the first
        // chroma plane, u_texture 2 holding the second.
        GLES20.glUniform1i(uYTex, 0);
        GLES20.glUniform1i(uUTex, 2);
        GLES20.glUniform1i(uVTex, 1);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Pairs with saveAndBind above; the converted frame stays in yuvRenderTexture for
        // startFrame to bind.
        yuvRenderTexture.restore();
    }
    
    /**
     * Redraws whatever texture startFrame bound on unit 0 just before the call into
     * copyRenderTexture at preview size, and reports that size as sourceWidth and sourceHeight.
     * Returns without drawing until openCamera has set previewSize.
     */
    void copyCameraFrame() {
        if (previewSize == null)
            return;
        copyRenderTexture.setSize(CGSize.Make(previewSize.width, previewSize.height));
        copyRenderTexture.saveAndBind();
        sourceWidth = previewSize.width;
        sourceHeight = previewSize.height;
        
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,  GLES20.GL_CLAMP_TO_EDGE);

        Shader sh = StandardEffect.setupSimpleTexture(true, 0);
        int aPos = sh.attributeWithName("position");
        int aTC = sh.attributeWithName("tcoord");
        float[] vtx = new float[] { -1, -1, -1, 1, 1, -1, 1, 1 };
        float[] tex = new float[] { 0, 0, 0, 1, 1, 0, 1, 1 };
        StandardEffect.loadVertexFloatAttribBuffer(aPos, 2, 4, vtx);
        StandardEffect.loadVertexFloatAttribBuffer(aTC, 2, 4, tex);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        copyRenderTexture.restore();
    }
    
    /**
     * Draws a countdown dial into a bitmap and uploads it to hTex[1], standing in for camera
     * frames while the camera starts or swaps.
     */
    void createWaitFrame() {
        int w = (int)PhotoBoothView.theView.getWidth();
        int h = (int)PhotoBoothView.theView.getHeight();
        // A 240x400 view gives scale 400/480 ≈ 0.833, so the bitmap becomes 288x480; views whose
        // longer side is 480 or more keep their size because scale is capped at 1.
        float scale = Math.max(w, h)/(float)480;
        scale = Math.min(scale, 1);
        w /= scale;
        h /= scale;
        sourceWidth = w;
        sourceHeight = h;
        fillerFrameRatio = (w/(float)h);
        float f = 1;
        // Seconds since the last camera frame; with the 1-second period f, ang makes one full turn
        // each second, starting at pi/2, which points straight down in canvas coordinates.
        float t = (System.currentTimeMillis()-lastCameraFrame)*.001f;
        float t2 = t % f;
        double ang = Math.PI/2 + Math.PI*2*(t2) / f;
        Bitmap b = null;
        // Each OutOfMemoryError halves both sides and retries.
        while (w > 0) {
            try {
                // if we run out of memory, try again with a smaller bitmap
                b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                break;
            } catch (OutOfMemoryError e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                w /= 2;
                h /= 2;
            }
        }
        int m = Math.min(w, h)/2;
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        c.drawRGB(0xcc, 0xcc, 0xcc);
        p.setColor(Color.GRAY);
        // The arc starts at 90 degrees and sweeps 180*ang/pi - 90 = 360*t2 degrees, so the grey
        // sector grows from empty to a full circle each second; its box reaches w+h past the
        // centre so the sector covers the whole bitmap.
        c.drawArc(new RectF(w/2-w-h, h/2-w-h, w/2+w+h, h/2+w+h), 90, (float) (180*ang/Math.PI - 90.), true, p);
        p.setColor(Color.BLACK);
        c.drawLine(w/2, h/2, (int)(w/2+m*Math.cos(ang)), (int)(h/2+m*Math.sin(ang)), p);
        c.drawLine(w/2, 0, w/2, h, p);
        c.drawLine(0, h/2, w, h/2, p);
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.STROKE);
        c.drawCircle(w/2, h/2, m-10, p);
        c.drawCircle(w/2, h/2, m-20, p);
        p.setColor(Color.BLACK);
        p.setTextSize(180);
        // The flip affects only the text drawn afterwards, so the digit is placed with a negated y
        // coordinate and appears vertically mirrored in the bitmap.
        c.scale(1, -1);
        // Precedence makes this 4 - ((int)t % 5), counting 4, 3, 2, 1, 0 and repeating every five
        // seconds.
        String text = Integer.toString(4-(int) t % 5);
        Rect r = new Rect();
        p.getTextBounds(text, 0, 1, r);
        p.setStyle(Paint.Style.FILL);
        c.drawText(text, (w-p.measureText(text))/2, -(h-r.height())/2, p);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, hTex[1]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,  GLES20.GL_CLAMP_TO_EDGE);
        // GL keeps its own copy of the pixels, so the bitmap can be recycled straight after the
        // upload.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);
        b.recycle();
    }
    
    /**
     * The Camera API stops the preview when a picture is taken, so this restarts the live feed; a
     * failure is only printed.
     */
    @Override
    public void doneTakingPicture() {
        try {
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Clears the still after the frame that drew it, so the next hasPicture returns false and live
     * preview resumes.
     */
    @Override
    public void frameDone() {
        if (drawingThisFrameWithPicture) {
            pictureData = null;
            gotPicture = false;
        }
    }
    
    /**
     * Compares the current rotation with the configuration's orientation: rotation 0 or 180 while
     * the configuration reports landscape, or 90 or 270 while it reports portrait, means the
     * natural orientation is landscape; every other combination counts as portrait.
     */
    public int getDeviceDefaultOrientation() {
        MainActivity activity = PhotoBoothView.theView.activity;
        Configuration config = activity.getResources().getConfiguration();

        int rotation = activity.getWindowManager().getDefaultDisplay()
            .getRotation();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // the natural orientation is landscape if the current orientation disagrees with the rotation
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        else 
        if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                && config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } 
        else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }
    
    /**
     * Sets dataWidth and dataHeight, which loadMatrix uses as the source aspect ratio. A 4000x3000
     * still with a 2048 limit gets scale 0.512 and becomes 2048x1536. With a null size the
     * previous values remain.
     */
    @Override
    public void getFrameSize() {
        if (drawingThisFrameWithPicture) {
            if (pictureSize == null)
                return;
            scaledPictureWidth = pictureSize.width;
            scaledPictureHeight = pictureSize.height;
            if (scaledPictureWidth > maxTextureSize || scaledPictureHeight > maxTextureSize) {
                // scale pictures down to max size.
                float scale = Math.min(maxTextureSize/(float)scaledPictureWidth, maxTextureSize/(float)scaledPictureWidth);
                scaledPictureWidth *= scale;
                scaledPictureHeight *= scale;
            }
            dataWidth = scaledPictureWidth;
            dataHeight = scaledPictureHeight;
        } else {
            if (previewSize == null)
                return;
            dataWidth = previewSize.width;
            dataHeight = previewSize.height;
        }
    }
    
    /**
     * Normalizes so the shorter side is 1: a 1280x720 size gives maxX 1.778 and maxY 1.
     */
    @Override
    public void getTextureInfo(TextureInfo pt, CGSize s) {
        pt.average = average;
        if (s.width > s.height) {
            pt.maxX = s.width/(float)s.height;
            pt.maxY = 1;
        } else {
            pt.maxX = 1;
            pt.maxY = s.height/(float)s.width;
        }
    }
    
    @Override
    boolean hasPicture() {
        // The assignment latches gotPicture for the whole frame, so startFrame, getFrameSize and
        // frameDone agree even if the picture callback sets gotPicture mid-frame.
        return drawingThisFrameWithPicture = gotPicture;
    }
    
    @Override
    boolean hasSurfaceTexture() {
        // startFrame sets this to the delivery path and clears it when the frame was copied into a
        // plain 2D texture.
        return usingSurfaceTextureForThisFrame;
    }
    
    /**
     * Fills a 3x3 texture matrix whose m[6] and m[7] are the translation. For a wait frame only
     * one axis is scaled to keep its aspect: a draw ratio of 2.0 with filler ratio 0.5625 gives
     * m[4] = 0.28125 and, with zero off-diagonal entries, m[7] ≈ 0.359, centring it.
     */
    @Override
    void loadMatrix(float m[], CGSize drawSize) {
        if (fillerFrame) {
            float r = drawSize.width/drawSize.height;
            float r2 = fillerFrameRatio;
            m[0] = 1;
            m[4] = 1;
            if (r > r2)
                m[4] = 1*r2/(float)r;
            else
                m[0] = 1*r/(float)r2;
            m[8] = 1;
            
            m[6] = (1-m[0]-m[3])*.5f;
            m[7] = (1-m[4]-m[1])*.5f;
            return;
        }
        // For the camera the matrix starts as a quarter-turn (m[1] = 1, m[3] = -1), with m[1]
        // negated for a camera that is not front-facing.
        int cameraV = (actuallyFront ? 1 : -1);
        m[1] = 1;
        m[3] = -1;
        if (!actuallyFront)
            m[1] = -m[1];
        int dw = (int)drawSize.width;
        int dh = (int)drawSize.height;
        int rot = 90*PhotoBoothView.theView.activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean windowRotated = (rot == 90 || rot == 270);
        // When the window's rotation disagrees with the natural orientation, width and height are
        // swapped so the ratio is taken in the natural orientation.
        if (windowRotated != naturalLandscape) {
            // rotated from device default
            dw = (int)drawSize.height;
            dh = (int)drawSize.width;
        }
        float r = dw/(float)dh;
        // A 1080x1920 draw size (0.5625) with 640x480 data (1.333) gives r2 = 0.75, so dx = 0.75
        // and that axis shows three quarters of the source; r2 = 1 leaves both scales at 1.
        float r2 = r*(dataWidth/(float)dataHeight);
        float dx = 1, dy = 1;
        if (r2 < 1)
            dx = r2;
        if (r2 > 1)
            dy = 1/r2;
        // The sum of display rotation and camera orientation, mod 360, picks the case: 0 and 180
        // turn the quarter-turn into a diagonal matrix, 90 and 270 keep the axis swap and only
        // scale it; any other value leaves the base matrix.
        rot = rot + orientation;
        rot %= 360;
        switch (rot) {
        case    0: m[0] = -m[1]*cameraV*dy; m[4] = m[3]*cameraV*dx; m[3] = m[1] = 0; break;
        case   90: m[1] *= dx;  m[3] *= dy; break;
        case  180: m[0] = m[1]*cameraV*dy; m[4] = -m[3]*cameraV*dx; m[3] = m[1] = 0; break;
        case  270: m[1] *= -dx; m[3] *= -dy; break;
        }
        // True only for the 90 and 270 cases, where the off-diagonal entry survives.
        dataRotated = (m[1] != 0);
        // A camera that is not front-facing on a natural-landscape device gets all four entries
        // negated, a 180-degree turn.
        if (cameraV == -1 && naturalLandscape) {
            m[0] *= -1; m[1] *= -1; m[3] *= -1; m[4] *= -1;
        }
        // The translation keeps the texture centre fixed: (0.5, 0.5) maps to 0.5*(m[0]+m[3]) +
        // m[6] = 0.5, and likewise for the second coordinate, whatever the entries.
        m[6] = (1-m[0]-m[3])*.5f;
        m[7] = (1-m[1]-m[4])*.5f;
        m[8] = 1;
    }
    
    /**
     * Runs on the SurfaceTexture's delivery thread; synchronized with the block in startFrame so a
     * flag set here is not lost between updateTexImage and its clearing.
     */
    @Override
    public synchronized void onFrameAvailable(SurfaceTexture st) {
        mUpdateST = true;
        PhotoBoothView.theView.activity.mView.requestRender();
        lastCameraFrame = System.currentTimeMillis();
    }

    /**
     * Callback path: keeps a reference to the camera's buffer and asks for a render; a newer frame
     * replaces one not yet converted.
     */
    @Override
    public void onPreviewFrame(byte [] data, Camera camera) {
        opf  = true;
        frameData = data;
        PhotoBoothView.theView.activity.mView.requestRender();
        lastCameraFrame = System.currentTimeMillis();
    }
    
    /**
     * Returns at once if a camera is open. Without permission it requests once and returns; the
     * pending flag is reset when permission is found or in surfaceCreated, so a later surface can
     * ask again.
     */
    void openCamera() {
        if (mCamera != null)
            return;
        if (ContextCompat.checkSelfPermission(PhotoBoothView.theView.activity,  Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            if (!cameraPermissionPending) {
                cameraPermissionPending = true;
                PhotoBoothView.theView.activity.requestPermissions(new String[] { 
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    }, 1);
            }
            return;
        }
        cameraPermissionPending = false;
        // Id 1 is used when front is requested, but a single-camera device always gets 0, and
        // actuallyFront records what the opened camera really faces.
        cameraId = front ? 1 : 0;
        if (Camera.getNumberOfCameras() == 1)
            cameraId = 0;
        
        Camera.CameraInfo cameraInfo;
        try {
            mCamera = Camera.open(cameraId);
            // Treats a null camera like a thrown failure so both reach the error path.
            if (mCamera == null)
                throw new Exception();
            cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            actuallyFront = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        } catch (Exception e) {
            mCamera = null;
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            // The dialog appears at most once per instance, but every failure loads the test image
            // as the fallback source.
            PhotoBoothView.theView.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!showedOpenCameraError) {
                        showedOpenCameraError = true;
                        AlertDialog.Builder b = new AlertDialog.Builder(PhotoBoothView.theView.activity);
                        b.setTitle(PhotoBoothView.NSLocalizedString("Error", R.string.error));
                        b.setCancelable(false);
                        b.setMessage(PhotoBoothView.NSLocalizedString("Failed to open camera.", R.string.failed_to_open_camera_));
                        b.setPositiveButton(PhotoBoothView.NSLocalizedString("OK", android.R.string.ok), new DialogInterface.OnClickListener() { 
                            @Override
                            public void onClick(DialogInterface dlg, int x) {
                                dlg.dismiss();
                            }
                        } );
                        AlertDialog dlg = b.create();
                        dlg.show();
                    }
                    SourceHandler.theHandler().loadTestImage();
                }
            });
            return;
        }
        
        orientation = cameraInfo.orientation;
        
        
        DisplayMetrics metrics = new DisplayMetrics();
        PhotoBoothView.theView.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        naturalLandscape = (getDeviceDefaultOrientation() == Configuration.ORIENTATION_LANDSCAPE);

        try {
            Camera.Parameters parameters = mCamera.getParameters();

            // YV12 is requested only on the callback path, whose conversion assumes that plane
            // layout; a refusal is recorded and the camera's current format kept.
            if (!useSurfaceTexture) {
                parameters.setPreviewFormat(ImageFormat.YV12);
                try {
                    mCamera.setParameters(parameters);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
            }
            
            Camera.Size wantsize = null;
            // Picks the supported preview size with the largest area that fits within
            // maxTextureSize in both dimensions.
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if (size.width > maxTextureSize || size.height > maxTextureSize)
                    continue;
                if (wantsize == null || size.width*size.height > wantsize.width*wantsize.height)
                    wantsize = size;
            }
            
            previewSize = parameters.getPreviewSize();
            
            // Only the SurfaceTexture path applies it; the callback path keeps the camera's
            // current preview size.
            if (wantsize != null && useSurfaceTexture) {
                previewSize = wantsize;
                parameters.setPreviewSize(wantsize.width, wantsize.height);
                mCamera.setParameters(parameters);
            }
            
            
            // set picture size too
            pictureSize = parameters.getPictureSize();
            wantsize = null;
            // Unlike the preview loop, a size replaces the current pick if it is wider or taller
            // rather than larger in area, so the result can depend on list order; 1600x1200,
            // 2048x1536, 1920x1080 in that order ends on 2048x1536.
            for (Camera.Size size : parameters.getSupportedPictureSizes()) {
                if (size.width > maxTextureSize || size.height > maxTextureSize)
                    continue;
                if (wantsize == null || size.width > wantsize.width ||
                        size.height > wantsize.height)
                    wantsize = size;
            }
            if (wantsize != null) {
                pictureSize = wantsize;
                parameters.setPictureSize(wantsize.width, wantsize.height);
                mCamera.setParameters(parameters);
            }
 
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }

        frameData = null;
        // The preview always gets a SurfaceTexture on hTex[0]; on the callback path frames are
        // read from onPreviewFrame instead of the listener.
        mSTexture = new SurfaceTexture(hTex[0]); // create the SurfaceTexture
        try {
            mCamera.setPreviewTexture(mSTexture);
            if (!useSurfaceTexture)
                mCamera.setPreviewCallback(this);
            if (useSurfaceTexture)
                mSTexture.setOnFrameAvailableListener(this);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        // Under the same lock as startFrame: wait frames show until the first SurfaceTexture
        // frame, and lastCameraFrame is reset only when no transition was under way, so the
        // countdown runs on through swapCameras, which sets inTransition first.
        synchronized(this) {
            if (!inTransition)
                lastCameraFrame = System.currentTimeMillis();
            inTransition = true;
            starting = true;
            mUpdateST = false;
        }
    }

    /**
     * Chooses and binds what the frame samples: a still on hTex[1], a wait frame, or the camera
     * texture, optionally copied into copyRenderTexture.
     */
    @Override
    public void startFrame() {
        usingSurfaceTextureForThisFrame = false;
        fillerFrame = false;
        if (drawingThisFrameWithPicture) {
            // When the bytes are already gone, the still flag is dropped and nothing new is bound
            // for this frame.
            if (pictureData == null) {
                gotPicture = false;
                return;
            }
            PhotoBoothView.loadTexture(pictureData, hTex[1]);
            pictureData = null;
            return;
        }
        synchronized(this) {
            // Skipped while a still is pending, so the preview holds its last frame until the
            // picture arrives.
            if (useSurfaceTexture && mUpdateST &&
                !waitingForPicture) {
                try {
                    mSTexture.updateTexImage();
                } catch (Exception e) { 
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                mUpdateST = false;
                // The first frame latched after openCamera ends the transition and the wait
                // frames.
                if (starting) {
                    starting = false;
                    inTransition = false;
                }
            }
        }
        if (inTransition) {
            fillerFrame = true;
            createWaitFrame();
            return;
        }
        if (mCamera == null)
            return;
        // Skipped while waiting for a still, which leaves the previous converted frame in
        // yuvRenderTexture.
        if (!useSurfaceTexture && !waitingForPicture) {
            convertCameraFrame();
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (useSurfaceTexture) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, hTex[0]);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvRenderTexture.getName());
        }
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                GL10.GL_CLAMP_TO_EDGE);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        usingSurfaceTextureForThisFrame = useSurfaceTexture;
        // After the copy, the plain 2D copy is bound on unit 0 and the frame is no longer marked
        // as external.
        if (needsToCopyFrame) {
            copyCameraFrame(); // copy to render texture so the tunnel effect works
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, copyRenderTexture.getName());
            usingSurfaceTextureForThisFrame = false;
        }
    }
    
    /**
     * Stops preview and detaches both callbacks before release so no frame arrives for a released
     * camera; nulling mCamera lets openCamera reopen.
     */
    @Override
    public void stop() {
        mUpdateST = false;
        starting = false;
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            if (mSTexture != null) 
                mSTexture.setOnFrameAvailableListener(null);
            mCamera.release();
            mCamera = null;
        }
    }
    
    /**
     * A change arriving before textures exist runs surfaceCreated first; openCamera then returns
     * early if that call already opened the camera.
     */
    @Override
    public void surfaceChanged() {
        if (hTex == null)
            surfaceCreated();
        try {
            openCamera();
            if (mCamera == null)
                return;
            mCamera.startPreview();
        } catch (Exception e)  {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    
    @Override
    public void surfaceCreated() {
        // Reset so a permission request can be made again for the new surface.
        cameraPermissionPending = false;
        initTex();
        openCamera();
    }
    
    /**
     * inTransition is set before stop so wait frames show and openCamera keeps lastCameraFrame,
     * continuing the countdown.
     */
    @Override
    void swapCameras() {
        inTransition = true;
        stop();
        front = !front;
        try {
            openCamera();
            mCamera.startPreview();
        } catch (Exception ee) {
            ee.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ee);
        }
    }
    
    /**
     * Returns true only when a still was requested; false when either size is unknown, when the
     * picture size shares a width or height with the preview, or when the highResolutionPhotos
     * preference is off, which is its default.
     */
    @Override
    boolean takePicture() {
        if (pictureSize == null || previewSize == null ||
                (pictureSize.width == previewSize.width || pictureSize.height == previewSize.height))
            return false;
        Context context = PhotoBoothView.theView.activity.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("highResolutionPhotos", false)) {
            return false;
        }
        try {
            // Set before the call so startFrame stops updating the preview; cleared here on
            // failure or in the callback.
            waitingForPicture = true;
            mCamera.takePicture(null, null, pictureCallback);
            return true;
        } catch (Exception e) {
            waitingForPicture = false;
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }
    
    /**
     * Passed as the JPEG callback of takePicture, so pictureData holds encoded bytes that
     * startFrame hands to PhotoBoothView.loadTexture.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                pictureData = data;
                gotPicture = true;
                waitingForPicture = false;
                PhotoBoothView.theView.activity.mView.requestRender();
            }
        };

    @Override
    public boolean isCamera() { return true; }

}
