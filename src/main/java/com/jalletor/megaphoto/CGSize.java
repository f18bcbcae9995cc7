/*
 * A mutable float width and height with factory methods and a "{w, h}" string form. It has no
 * equals override, so sizes compare by value only through EqualToSize.
 */
package com.jalletor.megaphoto;

public class CGSize {
	public float width, height;

	public CGSize(float w, float h) {
		width = w;
		height = h;
	}

	public static CGSize Make(float w, float h) {
		return new CGSize(w, h);
	}

	public static CGSize Zero() {
		return new CGSize(0, 0);
	}

	public static boolean EqualToSize(CGSize a, CGSize b) {
		return a.width == b.width && a.height == b.height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return "{" + width + ", " + height + "}";
	}
}
