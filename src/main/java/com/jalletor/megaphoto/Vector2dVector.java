/*
 * Growable list of 2D points packed into one float array, read back by index or as a whole array.
 */
package com.jalletor.megaphoto;

import java.util.Arrays;

public class Vector2dVector {
	// packed x0,y0,x1,y1...; may be longer than 2*size() until getArray trims it
	private float[] points = new float[32];
	private int size;

	public Vector2dVector() {
	}

	public int size() {
		return size;
	}

	public float getX(int i) {
		return points[i*2];
	}

	public float getY(int i) {
		return points[i*2+1];
	}

	public void add(float x, float y) {
		// Doubles capacity when the next pair won't fit; Math.max restores 32 after getArray
		// trimmed an empty list to zero.
		if (size*2+2 > points.length)
			points = Arrays.copyOf(points, Math.max(32, points.length*2));
		points[size*2] = x;
		points[size*2+1] = y;
		size++;
	}

	public void push_back(Vector2dVector src, int i) {
		add(src.getX(i), src.getY(i));
	}

	public float[] getArray() {
		if (points.length != size*2)
			points = Arrays.copyOf(points, size*2);
		return points;
	}
}
