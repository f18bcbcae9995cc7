package com.jalletor.megaphoto;

/**
 * Image source feeding texture unit 0 of every effect, and owner of the per-frame capture state
 * the effects read. For each frame the renderer calls, on the GL thread: hasPicture, startFrame,
 * getFrameSize, then draws, then frameDone.
 */
public abstract class Source {

    /** 1 normally; -1 while rendering into the inverted capture target destFrameBuffer */
    int yFlip = 1;

    /** framebuffer that is the final target of the current pass */
    int destFrameBuffer;

    /** true while a picture is rendered and for the whole recording */
    volatile boolean takingPictureOrVideo;

    /** writer receiving frames, or null */
    VideoWriter videoWriter;

    /** this frame shows a placeholder, not real content */
    boolean fillerFrame;

    /** mean brightness 0..1 of the current frame */
    float average = .5f;

    /** counts source frames */
    long frameNumber;

    /** size of the image data of the current frame */
    int dataWidth, dataHeight;

    /** size of the texture bound on unit 0 */
    int sourceWidth, sourceHeight;

    /** texture axes are swapped relative to the screen */
    boolean dataRotated;

    boolean canSwapCameras() { return false; }

    void swapCameras() { }

    /** true when a separately taken still is drawn this frame */
    boolean hasPicture() { return false; }

    /** true when unit 0 holds an external OES texture this frame */
    boolean hasSurfaceTexture() { return false; }

    /** column-major 3x3 matrix mapping quad tcoords to source texture coords */
    void loadMatrix(float m[], CGSize drawSize) {
        // Only the diagonal is written, so the caller must pass a zeroed array to get the
        // identity.
        m[0] = m[4] = m[8] = 1;
    }

    /** true when a high resolution still will arrive later through hasPicture */
    boolean takePicture() { return false; }

    public void startFrame() { }

    public void getFrameSize() { }

    public void frameDone() { }

    public void doneTakingPicture() { }

    public void getTextureInfo(TextureInfo pt, CGSize s) {
        pt.average = average;
        // The shorter side maps to 1. 1920x1080 gives maxX 1.78 and maxY 1; a square takes the
        // else branch with both 1.
        if (s.width > s.height) {
            pt.maxX = s.width/(float)s.height;
            pt.maxY = 1;
        } else {
            pt.maxX = 1;
            pt.maxY = s.height/(float)s.width;
        }
    }

    public void stop() { }

    public void surfaceCreated() { }

    public void surfaceChanged() { }

    public boolean isCamera() { return false; }

    boolean canCrop() { return false; }

    /** width/height of the source as displayed */
    float getAspectRatio() {
        // The size of the image data wins over the texture size. When neither is known, the ratio
        // is 1.
        if (dataWidth > 0 && dataHeight > 0)
            return dataWidth/(float)dataHeight;
        if (sourceWidth > 0 && sourceHeight > 0)
            return sourceWidth/(float)sourceHeight;
        return 1;
    }

    /** false for still images, which disables effects that need motion */
    boolean hasMotion() { return true; }

    /** the source's own soundtrack, or null */
    String getAudioPath() { return null; }

    /** playback position of the source's own audio in ms */
    int getAudioPosition() { return 0; }

    /** times a looping source has wrapped */
    int getRepeatCount() { return 0; }

    void startRecording() { }

    void recordingPaused() { }

    void recordingUnpaused() { }
}
