/*
 * Keeps one global list of every registered texture so that recreate can mark them all for reload.
 * Both add and recreate lock on the cache instance, and entries are never removed.
 */
package com.jalletor.megaphoto.texture;

import java.util.ArrayList;
import java.util.Iterator;

public class TextureCache {
    private static TextureCache theCache = null;
    ArrayList<Texture> cache = new ArrayList<>();

    TextureCache() {
    }

    public static TextureCache theCache() {
        if (theCache == null) {
            theCache = new TextureCache();
        }
        return theCache;
    }

    void add(Texture t) {
        t.cache = this;
        synchronized (this) {
            this.cache.add(t);
        }
    }

    public void recreate() {
        synchronized (this) {
            Iterator<Texture> it = this.cache.iterator();
            while (it.hasNext()) {
                it.next().recreate();
            }
        }
    }
}
