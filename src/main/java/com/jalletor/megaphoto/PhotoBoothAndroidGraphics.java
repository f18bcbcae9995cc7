/*
 * Implements the libGDX Graphics interface for code that asks for the drawing size. Width and
 * height come from the shared GdxEffect, scaled by its scaleFactor and read again on each call, so
 * changes to the effect show at once. Every other query answers false, zero, null or an empty
 * array, and every setter ignores its argument.
 */
package com.jalletor.megaphoto;

import com.badlogic.gdx.AbstractGraphics;
import com.badlogic.gdx.Graphics;

import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.GL31;
import com.badlogic.gdx.graphics.GL32;
import com.badlogic.gdx.graphics.Pixmap;

// Minimal graphics stub; only the size of the effect is reported
class PhotoBoothAndroidGraphics extends AbstractGraphics {

    /**
     * The effect must be non-null before getWidth or getHeight is called, since both read its
     * fields.
     */
    PhotoBoothAndroidGraphics(GdxEffect gdxEffect) {
        effect = gdxEffect;  
    }

    /**
     * The effect whose size and scaleFactor define the reported width and height.
     */
    public GdxEffect effect;
    
    @Override
    public boolean isGL30Available() {
        // GLES 3.x is reported as unavailable, matching the null GL30, GL31 and GL32 getters.
        return false;
    }

    @Override
    public GL30 getGL30() {
        return null;
    }

    @Override
    public GL20 getGL20() {
        // No GL20 object is held; setGL20 discards what it is given, so this stays null.
        return null;
    }

    @Override
    public int getWidth() {
        // The cast drops any fraction: a width of 1279 with scaleFactor 0.5 gives 639.5, reported
        // as 639.
        return (int) (effect.size.width * effect.scaleFactor);
    }

    @Override
    public int getHeight() {
        // Same scaling and truncation as getWidth, applied to the effect height.
        return (int) (effect.size.height * effect.scaleFactor);
    }

    @Override
    public Graphics.BufferFormat getBufferFormat() {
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
    public GL31 getGL31() {
        return null;
    }

    @Override
    public GL32 getGL32() {
        return null;
    }

    @Override
    public void setGL20(GL20 gl20) {
        
    }

    @Override
    public void setGL30(GL30 gl30) {
        
    }

    @Override
    public void setGL31(GL31 gl31) {
        
    }

    @Override
    public void setGL32(GL32 gl32) {
        
    }

    @Override
    public int getBackBufferWidth() {
        // Unlike getWidth, the back buffer size is always 0 and does not follow the effect.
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
        // Frame timing is not tracked, so delta time, frame id and frames per second are all 0.
        return 0;
    }

    @Override
    public int getFramesPerSecond() {
        return 0;
    }

    @Override
    public Graphics.GraphicsType getType() {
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
    public boolean setFullscreenMode(Graphics.DisplayMode displayMode) {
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
    public Graphics.Monitor getMonitor() {
        return null;
    }

    @Override
    public Graphics.Monitor[] getMonitors() {
        // An empty array rather than null, so callers can loop over it without a null check.
        return new Graphics.Monitor[] {};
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
    public Graphics.Monitor getPrimaryMonitor() {
        return null;
    }

    @Override
    public Graphics.DisplayMode getDisplayMode(Graphics.Monitor monitor) {
        return null;
    }

    @Override
    public Graphics.DisplayMode getDisplayMode() {
        return null;
    }

    @Override
    public Graphics.DisplayMode[] getDisplayModes(Graphics.Monitor monitor) {
        // Also an empty array, so no display modes are ever listed.
        return new Graphics.DisplayMode[] {};
    }

    @Override
    public Graphics.DisplayMode[] getDisplayModes() {
        return new Graphics.DisplayMode[] {};
    }

    @Override
    public com.badlogic.gdx.graphics.glutils.GLVersion getGLVersion() {
        return null;
    }

    @Override
    public void setSystemCursor(Cursor.SystemCursor systemCursor) {
        
    }

    @Override
    public Cursor newCursor(Pixmap pixmap, int xHotspot, int yHotspot) {
        return null;
    }

    /**
     * Cursor changes are ignored; newCursor also returns null.
     */
    @Override
    public void setCursor(Cursor cursor) {
        
    }

    
    
}
