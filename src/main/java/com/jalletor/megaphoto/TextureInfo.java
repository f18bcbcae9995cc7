/*
 * Plain holder of three public floats: average, maxX and maxY.
 */
package com.jalletor.megaphoto;

public class TextureInfo {
    public float average;
    public float maxX;
    public float maxY;
}
