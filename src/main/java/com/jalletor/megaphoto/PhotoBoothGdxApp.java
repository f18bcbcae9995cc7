/*
 * Implements the libGDX Application interface in a way that keeps no state. Each getter answers
 * null or zero, and each other method ignores its arguments, so log, error and debug output is
 * lost and posted work or lifecycle listeners are never acted on.
 */
package com.jalletor.megaphoto;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;

// Minimal application stub; every member does nothing
class PhotoBoothGdxApp implements Application {

    @Override
    public com.badlogic.gdx.ApplicationListener getApplicationListener() {
        return null;
    }

    @Override
    public Graphics getGraphics() {
        // No Graphics object is held here, so this returns null.
        return null;
    }

    @Override
    public Audio getAudio() {
        return null;
    }

    @Override
    public Input getInput() {
        return null;
    }

    @Override
    public Files getFiles() {
        return null;
    }

    @Override
    public Net getNet() {
        return null;
    }

    /**
     * The message is dropped; the log level set elsewhere has no effect on this.
     */
    @Override
    public void log(String tag, String message) {
        
    }

    @Override
    public void log(String tag, String message, Throwable exception) {
        
    }

    @Override
    public void error(String tag, String message) {
        
    }

    @Override
    public void error(String tag, String message, Throwable exception) {
        
    }

    @Override
    public void debug(String tag, String message) {
        
    }

    @Override
    public void debug(String tag, String message, Throwable exception) {
        
    }

    @Override
    public void setLogLevel(int logLevel) {
        
    }

    /**
     * Always 0, because setLogLevel keeps nothing.
     */
    @Override
    public int getLogLevel() {
        return 0;
    }

    @Override
    public Application.ApplicationType getType() {
        return null;
    }

    @Override
    public int getVersion() {
        // No platform version is known, so 0 is reported.
        return 0;
    }

    @Override
    public long getJavaHeap() {
        return 0;
    }

    @Override
    public long getNativeHeap() {
        return 0;
    }

    @Override
    public Preferences getPreferences(String name) {
        return null;
    }

    @Override
    public com.badlogic.gdx.utils.Clipboard getClipboard() {
        return null;
    }

    /**
     * The runnable is neither run nor stored, so work posted here never happens.
     */
    @Override
    public void postRunnable(Runnable runnable) {
        
    }

    /**
     * Nothing is shut down or released.
     */
    @Override
    public void exit() {
        
    }

    /**
     * Listeners are not recorded and so are never notified of pause, resume or dispose.
     */
    @Override
    public void addLifecycleListener(LifecycleListener listener) {
        
    }

    @Override
    public void removeLifecycleListener(LifecycleListener listener) {
        
    }

    @Override
    public ApplicationLogger getApplicationLogger() {
        return null;
    }

    @Override
    public void setApplicationLogger(ApplicationLogger applicationLogger) {
        
    }

    
    
}
