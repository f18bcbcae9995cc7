package com.jalletor.megaphoto;

import k0.a_2;
import k0.h_2;

import q0.e_2;
import q0.f_2;
import q0.g_2;
import q0.l_2;

// Minimal graphics stub; only the size of the effect is reported
class PhotoBoothAndroidGraphics extends a_2 {

    /**
     * The width and height calls read effect.size and effect.scaleFactor, so the effect passed in
     * must not be null and must have its size set before any size is queried.
     */
    PhotoBoothAndroidGraphics(GdxEffect gdxEffect) {
        effect = gdxEffect;  
    }

    public GdxEffect effect;
    
    @Override
    public boolean isGL30Available() {
        // No GL 3.x context is claimed, so callers checking this stay on the GL 2.0 path; getGL20
        // still returns null, so nothing may draw through this object.
        return false;
    }

    @Override
    public f_2 getGL30() {
        return null;
    }

    @Override
    public e_2 getGL20() {
        return null;
    }

    @Override
    public int getWidth() {
        // The product is truncated toward zero, so 641 by 0.5 gives 320, not 321.
        return (int) (effect.size.width * effect.scaleFactor);
    }

    @Override
    public int getHeight() {
        return (int) (effect.size.height * effect.scaleFactor);
    }

    @Override
    public h_2.a_2 getBufferFormat() {
        return null;
    }

    @Override
    public boolean supportsExtension(String extension) {
        return false;
    }

    @Override
    public boolean isGL31Available() {
        return false;
    }

    @Override
    public boolean isGL32Available() {
        return false;
    }

    @Override
    public g_2 getGL31() {
        return null;
    }

    @Override
    public q0.h_2 getGL32() {
        return null;
    }

    @Override
    public void setGL20(e_2 gl20) {
        
    }

    @Override
    public void setGL30(f_2 gl30) {
        
    }

    @Override
    public void setGL31(g_2 gl31) {
        
    }

    @Override
    public void setGL32(q0.h_2 gl32) {
        
    }

    @Override
    public int getBackBufferWidth() {
        // The back buffer size is reported as zero and does not match getWidth, so code needing
        // real pixel sizes must use getWidth and getHeight.
        return 0;
    }

    @Override
    public int getBackBufferHeight() {
        return 0;
    }

    @Override
    public long getFrameId() {
        return 0;
    }

    @Override
    public float getDeltaTime() {
        return 0;
    }

    @Override
    public int getFramesPerSecond() {
        return 0;
    }

    @Override
    public h_2.c_2 getType() {
        return null;
    }

    @Override
    public float getPpiX() {
        return 0;
    }

    @Override
    public float getPpiY() {
        return 0;
    }

    @Override
    public float getPpcX() {
        return 0;
    }

    @Override
    public float getPpcY() {
        return 0;
    }

    @Override
    public boolean setFullscreenMode(h_2.b_2 displayMode) {
        return false;
    }

    @Override
    public boolean setWindowedMode(int width, int height) {
        return false;
    }

    @Override
    public void setTitle(String title) {
        
    }

    @Override
    public void setUndecorated(boolean undecorated) {
        
    }

    @Override
    public void setResizable(boolean resizable) {
        
    }

    @Override
    public void setVSync(boolean vsync) {
        
    }

    @Override
    public void setForegroundFPS(int fps) {
        
    }

    @Override
    public boolean isContinuousRendering() {
        return false;
    }

    @Override
    public void setContinuousRendering(boolean isContinuous) {
        
    }

    @Override
    public void requestRendering() {
        
    }

    @Override
    public boolean isFullscreen() {
        return false;
    }

    @Override
    public h_2.d_2 getMonitor() {
        return null;
    }

    @Override
    public h_2.d_2[] getMonitors() {
        // Empty arrays are returned here instead of null, so callers can iterate without a null
        // check.
        return new h_2.d_2[] {};
    }

    @Override
    public int getSafeInsetLeft() {
        return 0;
    }

    @Override
    public int getSafeInsetTop() {
        return 0;
    }

    @Override
    public int getSafeInsetBottom() {
        return 0;
    }

    @Override
    public int getSafeInsetRight() {
        return 0;
    }

    @Override
    public boolean supportsDisplayModeChange() {
        return false;
    }

    @Override
    public h_2.d_2 getPrimaryMonitor() {
        return null;
    }

    @Override
    public h_2.b_2 getDisplayMode(h_2.d_2 monitor) {
        return null;
    }

    @Override
    public h_2.b_2 getDisplayMode() {
        return null;
    }

    @Override
    public h_2.b_2[] getDisplayModes(h_2.d_2 monitor) {
        // Empty arrays are returned here as well, so loops over display modes simply do nothing.
        return new h_2.b_2[] {};
    }

    @Override
    public h_2.b_2[] getDisplayModes() {
        return new h_2.b_2[] {};
    }

    @Override
    public r0.b_2 getGLVersion() {
        return null;
    }

    @Override
    public void setSystemCursor(q0.d_2.a_2 systemCursor) {
        
    }

    @Override
    public q0.d_2 newCursor(l_2 pixmap, int xHotspot, int yHotspot) {
        return null;
    }

    @Override
    public void setCursor(q0.d_2 cursor) {
        
    }

    
    
}
