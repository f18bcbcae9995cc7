/*
 * Base class for scenes, holding shared time, size and view state. advanceTime accumulates elapsed
 * time into t; other input, button and lifecycle hooks do nothing or return false until a subclass
 * overrides them.
 */
package com.jalletor.megaphoto;

import android.view.View;

public class Scene {
    
    /**
     * t is the running total of every dt passed to advanceTime; dt is the latest frame step.
     */
    float t, dt;
    CGSize sceneSize;
    boolean scaleFactorChanged;
    PhotoBoothView view;
    
    /**
     * Only newDt is used; the time argument is ignored here.
     */
    void advanceTime(float newDt, long time) {
	dt = newDt;
	t += dt;
    }
    
    void draw() {
    }

    void drawPostRecording() {}

    void tapAtPoint(CGPoint p, int touches) {}
    void tapUpAtPoint(CGPoint p) {}
    void dragToPoint(CGPoint p) {}
    void dragDone(float tx, float ty) {}
    void touch(UITouch t, CGPoint p) { }
    void touchDone(UITouch t) { }
    void touchMoved(UITouch t, CGPoint p) { }

    /**
     * Delegates to the static MainRenderer.switchScenes, so any scene can hand control to another.
     */
    void switchScenes(Scene s) {
	MainRenderer.switchScenes(s);
    }
    
    void rotateBy(float x, float y) {}

    void handleResize() {}

    void dismissDirections() {}
    
    void setScaleFactor() {
    }
    
    void maybeShowAd() {}

    /**
     * These defaults leave high resolution and multi-touch off, and back() returns false to signal
     * the press was not handled.
     */
    boolean supportsHighResolution() { return false; }
    
    boolean back() { return false; }
    
    void expandButtonPressed() {}
    public void framesButtonPressed() {}
    public void audioButtonPressed() {}
    public void adjustButtonPressed() {}
    public void blurButtonPressed() {}
    public void blurViewButtonPressed(View view) {}
    public void vignetteButtonPressed() {}
    public void movieButtonPressed() {}
    public void timerButtonPressed() {}
    public void cropButtonPressed() {}
    public void imageButtonPressed() {}
    public void layerButtonPressed() {}
    public void backgroundButtonPressed() {}
    public void aspectButtonPressed() {}
    public void stickerButtonPressed() {}
    public void favoriteButtonPressed() {}
    
    boolean wantMultiTouch() { return false; }

    void disableTopButtons() {}
    void disableUI() {}
    void setupForCurrentScene() {}

}
