/*
 * Growable vertex list holding components floats per vertex; addVert writes only x and y, doubling
 * the array when the next vertex would not fit.
 */
package com.jalletor.megaphoto;

import java.util.Arrays;

public class VertArray {
	public float[] verts;
	public int count;
	private final int components;

	public VertArray(int componentsPerVertex) {
		components = componentsPerVertex;
		verts = new float[64*components];
	}

	public void addVert(float x, float y) {
		int i = count*components;
		if (i+components > verts.length)
			verts = Arrays.copyOf(verts, verts.length*2);
		verts[i] = x;
		verts[i+1] = y;
		count++;
	}
}
