package com.jalletor.megaphoto;

import k0.b_2;
import k0.d_2;
import k0.e_2;
import k0.f_2;
import k0.h_2;
import k0.i_2;
import k0.k_2;
import k0.l_2;
import k0.m_2;

// Minimal application stub; every member does nothing
class PhotoBoothGdxApp implements b_2 {

    /**
     * Every getter returns null and every setter, logger and runnable call is ignored, so any code
     * that reaches the application through this object must not depend on a result.
     */
    @Override
    public k0.c_2 getApplicationListener() {
        return null;
    }

    @Override
    public h_2 getGraphics() {
        return null;
    }

    @Override
    public e_2 getAudio() {
        return null;
    }

    @Override
    public i_2 getInput() {
        return null;
    }

    @Override
    public f_2 getFiles() {
        return null;
    }

    @Override
    public l_2 getNet() {
        return null;
    }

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

    @Override
    public int getLogLevel() {
        // The log level is always zero and setLogLevel keeps nothing, so it cannot be changed.
        return 0;
    }

    @Override
    public b_2.a_2 getType() {
        return null;
    }

    @Override
    public int getVersion() {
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
    public m_2 getPreferences(String name) {
        return null;
    }

    @Override
    public com.badlogic.gdx.utils.c_2 getClipboard() {
        return null;
    }

    @Override
    public void postRunnable(Runnable runnable) {
        
    }

    @Override
    public void exit() {
        
    }

    @Override
    public void addLifecycleListener(k_2 listener) {
        
    }

    @Override
    public void removeLifecycleListener(k_2 listener) {
        
    }

    @Override
    public d_2 getApplicationLogger() {
        return null;
    }

    @Override
    public void setApplicationLogger(d_2 applicationLogger) {
        
    }

    
    
}
