/*
 * Common contract for textures: GL name, load check, aspect ratio, update.
 */
package com.jalletor.megaphoto.texture;

public interface BaseTexture {
    float getAspectRatio();

    float getAverage();

    int getBitsPerPixel();

    int getName();

    boolean loaded();

    void update();
}
