/*
 * Wraps an offscreen framebuffer whose color attachment is a texture, so drawing can target a
 * texture that is later sampled. Callers bracket drawing with saveAndBind and restore; bind loads
 * lazily through loaded(), which allocates both GL objects from size and bitsPerPixel. A static
 * scratch pool reuses targets: getScratchRenderTexture takes one out, releaseScratchRenderTexture
 * puts it back marked used, markScratchBuffersUnused clears the marks, and flushOldScratchBuffers
 * frees GL storage of entries not released since. markScratchBuffersUnused creates the pool list,
 * so it has to run before the other pool methods.
 */
package com.jalletor.megaphoto.texture;

import android.opengl.GLES20;

import com.jalletor.megaphoto.CGSize;

import java.util.ArrayList;
import java.util.Iterator;

public class RenderTexture extends Texture {
    static final String TAG = "RenderTexture";
    /**
     * Pool of released targets; an entry is removed when handed out and added again on release.
     */
    static ArrayList<RenderTexture> scratchCache;
    public static RenderTexture scratchRenderTexture;
    public static RenderTexture scratchRenderTexture2;
    public boolean depth;
    /**
     * Framebuffer object name; 0 means nothing is allocated, which makes bind do nothing.
     */
    int fb;
    public boolean flushed;
    /**
     * Framebuffer binding and viewport saved by saveAndBind for restore, so saveAndBind has to run
     * first.
     */
    int[] oldFb;
    int[] oldVp;
    public boolean preserve;
    /**
     * Set on release and cleared by markScratchBuffersUnused; pooled entries still false when
     * flushOldScratchBuffers runs lose their GL objects.
     */
    public boolean scratchUsed;
    protected CGSize size = new CGSize(0.0f, 0.0f);

    RenderTexture() {
        this.synchronous = true;
    }

    /**
     * Every call makes a new instance registered with the global cache; nothing is reused here.
     */
    public static RenderTexture cachedRenderTexture() {
        RenderTexture rt = new RenderTexture();
        TextureCache.theCache().add(rt);
        return rt;
    }

    /**
     * Each fixed target is created once; both start with zero size, so they cannot load until
     * setSize is given a non-zero size.
     */
    public static void createScratchRenderTextures() {
        if (scratchRenderTexture == null) {
            scratchRenderTexture = cachedRenderTexture();
        }
        if (scratchRenderTexture2 == null) {
            scratchRenderTexture2 = cachedRenderTexture();
        }
    }

    public static void flushOldScratchBuffers() {
        Iterator<RenderTexture> it = scratchCache.iterator();
        while (it.hasNext()) {
            RenderTexture rt = it.next();
            // Flushed entries stay in the pool; the next bind rebuilds their GL objects through
            // loaded().
            if (!rt.scratchUsed) {
                rt.flush();
            }
        }
    }

    public static RenderTexture getScratchRenderTexture(CGSize size) {
        Iterator<RenderTexture> it = scratchCache.iterator();
        while (it.hasNext()) {
            RenderTexture rt = it.next();
            // Size is the only match key here, so an entry of any bitsPerPixel or depth can be
            // returned.
            if (CGSize.EqualToSize(size, rt.size)) {
                // The loop returns right after this removal, so the iterator is never advanced
                // over the changed list.
                scratchCache.remove(rt);
                // ArrayList.remove drops only the first occurrence, so this detects a texture that
                // was released twice into the pool.
                if (scratchCache.contains(rt)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("appears multiple timees: ");
                    sb.append(rt);
                }
                return rt;
            }
        }
        // With no pooled match a new registered target is made; its GL objects are allocated on
        // first bind.
        RenderTexture created = cachedRenderTexture();
        created.setSize(size);
        return created;
    }

    public static RenderTexture getScratchRenderTexture(CGSize size, int bitsPerPixel, boolean depth) {
        Iterator<RenderTexture> it = scratchCache.iterator();
        while (it.hasNext()) {
            RenderTexture rt = it.next();
            // Size, bitsPerPixel and depth must all match for reuse.
            if (CGSize.EqualToSize(size, rt.size)) {
                if (rt.bitsPerPixel == bitsPerPixel) {
                    if (rt.depth == depth) {
                        scratchCache.remove(rt);
                        if (scratchCache.contains(rt)) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("appears multiple timees: ");
                            sb.append(rt);
                        }
                        return rt;
                    }
                }
            }
        }
        // The format fields are set before any load, so the first allocation uses them.
        RenderTexture created = cachedRenderTexture();
        created.setSize(size);
        created.bitsPerPixel = bitsPerPixel;
        created.depth = depth;
        return created;
    }

    /**
     * Also creates the pool list on first call.
     */
    public static void markScratchBuffersUnused() {
        if (scratchCache == null) {
            scratchCache = new ArrayList<>();
        }
        Iterator<RenderTexture> it = scratchCache.iterator();
        while (it.hasNext()) {
            RenderTexture rt = it.next();
            rt.scratchUsed = false;
        }
    }

    /**
     * A released target is marked used for the current round, which keeps flushOldScratchBuffers
     * from freeing it. Releasing the same target twice adds it twice.
     */
    public static void releaseScratchRenderTexture(RenderTexture rt) {
        scratchCache.add(rt);
        rt.scratchUsed = true;
    }

    /**
     * loaded() allocates on demand; if that fails because the size is zero, fb stays 0 and nothing
     * is bound. Otherwise the viewport covers the whole texture, with float sizes truncated to
     * ints.
     */
    public void bind() {
        loaded();
        if (this.fb == 0) {
            return;
        }
        GLES20.glViewport(0, 0, (int) this.size.width, (int) this.size.height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.fb);
        this.inUse = true;
    }

    @Override // com.jalletor.megaphoto.texture.Texture
    public void flush() {
        // Synchronized so loaded, fb and name are reset together; GL objects are deleted only when
        // a framebuffer exists.
        synchronized (this) {
            this.loaded = false;
            if (this.fb != 0) {
                int[] fbs = {this.fb};
                int[] names = {this.name};
                GLES20.glDeleteFramebuffers(1, fbs, 0);
                GLES20.glDeleteTextures(1, names, 0);
            }
            this.fb = 0;
            this.name = 0;
            this.flushed = true;
        }
    }

    public CGSize getSize() {
        return this.size;
    }

    @Override // com.jalletor.megaphoto.texture.Texture
    public boolean load() {
        // A zero side returns false, leaving loaded false so a later call tries again.
        if (this.size.width == 0.0f || this.size.height == 0.0f) {
            return false;
        }
        int[] oldfb = new int[1];
        // The current framebuffer binding is saved here and rebound at the end, so load leaves the
        // caller's target unchanged.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldfb, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        int[] textures = new int[1];
        int[] temp = new int[1];
        GLES20.glGenFramebuffers(1, temp, 0);
        GLES20.glGenTextures(1, textures, 0);
        this.name = textures[0];
        this.fb = temp[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.name);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // bitsPerPixel 4 gives 8-bit RGBA, 2 gives packed 5-5-5-1 RGBA, and any other value
        // allocates no storage.
        if (this.bitsPerPixel == 4) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, (int) this.size.width, (int) this.size.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        } else if (this.bitsPerPixel == 2) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, (int) this.size.width, (int) this.size.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_SHORT_5_5_5_1, null);
        }
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Nearest filtering with edge clamping and no mipmaps lets non-power-of-two sizes sample
        // under GLES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.fb);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.name, 0);
        // Clears the new attachment to the current clear color while it is bound, so the first use
        // does not start from undefined contents.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            StringBuilder sb = new StringBuilder();
            sb.append("framebuffer not complete ");
            sb.append(status);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldfb[0]);
        return true;
    }

    @Override // com.jalletor.megaphoto.texture.Texture
    public void recreate() {
        // Unlike flush, this zeroes fb without deleting GL objects; the super call clears loaded
        // so the next bind allocates afresh.
        this.fb = 0;
        this.flushed = true;
        super.recreate();
    }

    public void restore() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.oldFb[0]);
        GLES20.glViewport(this.oldVp[0], this.oldVp[1], this.oldVp[2], this.oldVp[3]);
    }

    /**
     * Records the current framebuffer and the four viewport ints that restore hands back to
     * glViewport, then binds this target. Each call overwrites the saved state, so nested calls on
     * the same instance keep only the latest.
     */
    public void saveAndBind() {
        this.oldFb = new int[1];
        this.oldVp = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, this.oldFb, 0);
        GLES20.glGetIntegerv(2978, this.oldVp, 0);
        bind();
    }

    /**
     * An equal size keeps the GL objects; a different size flushes them so the next bind
     * reallocates at the new size. The given CGSize object is stored as is.
     */
    public void setSize(CGSize sz) {
        if (CGSize.EqualToSize(this.size, sz)) {
            return;
        }
        flush();
        this.size = sz;
    }
}
