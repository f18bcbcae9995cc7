package com.jalletor.megaphoto;

public class VertexArray extends Vector2dVector {
	static final int ARC_SEGMENTS = 12;

	public VertexArray() {
	}

	public void addVert(float x, float y) {
		add(x, y);
	}

	/** Appends the arc around (cx,cy) from startDeg to endDeg (either direction), both ends included. */
	public void addArc(float cx, float cy, float r, float startDeg, float endDeg) {
		// ARC_SEGMENTS+1 = 13 points; a 0 to 90 degree arc steps 7.5 degrees.
		for (int i = 0; i <= ARC_SEGMENTS; i++) {
			double a = Math.toRadians(startDeg + (endDeg-startDeg)*i/ARC_SEGMENTS);
			add(cx + r*(float) Math.cos(a), cy + r*(float) Math.sin(a));
		}
	}
}
