/*
 * A mutable pair of float coordinates with factory methods, exact component equality and a "{x,
 * y}" string form.
 */
package com.jalletor.megaphoto;

public class CGPoint {
	public float x, y;

	public CGPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public static CGPoint Make(float x, float y) {
		return new CGPoint(x, y);
	}

	public static CGPoint Zero() {
		return new CGPoint(0, 0);
	}

	public static boolean EqualToPoint(CGPoint a, CGPoint b) {
		return a.x == b.x && a.y == b.y;
	}

	public CGPoint copy() {
		return new CGPoint(x, y);
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	@Override
	public String toString() {
		return "{" + x + ", " + y + "}";
	}
}
