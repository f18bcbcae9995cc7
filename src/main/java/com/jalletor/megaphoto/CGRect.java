/*
 * An axis-aligned rectangle. Every helper reads origin and size. Intersection signals "no overlap"
 * with an origin at infinity, which IsNull detects.
 */
package com.jalletor.megaphoto;

public class CGRect {
	public CGPoint origin;
	public CGSize size;
	// Snapshot of origin and size when the rect was made; they do not follow later changes.
	public float x, y, width, height;

	private CGRect(float x, float y, float w, float h) {
		origin = new CGPoint(x, y);
		size = new CGSize(w, h);
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	public static CGRect Make(float x, float y, float w, float h) {
		return new CGRect(x, y, w, h);
	}

	public static CGRect Zero() {
		return new CGRect(0, 0, 0, 0);
	}

	/** The rect Intersection gives for rects that don't overlap (CG's null rect). */
	private static CGRect Null() {
		return new CGRect(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, 0, 0);
	}

	public CGRect copy() {
		// Built from origin and size, so the copy's snapshot fields match their current values
		// rather than the old snapshot.
		return new CGRect(origin.x, origin.y, size.width, size.height);
	}

	public static float GetMinX(CGRect r) {
		return r.origin.x;
	}

	public static float GetMinY(CGRect r) {
		return r.origin.y;
	}

	public static float GetMaxX(CGRect r) {
		return r.origin.x + r.size.width;
	}

	public static float GetMaxY(CGRect r) {
		return r.origin.y + r.size.height;
	}

	public static float GetMidX(CGRect r) {
		return r.origin.x + r.size.width / 2;
	}

	public static float GetMidY(CGRect r) {
		return r.origin.y + r.size.height / 2;
	}

	public static CGPoint GetCenter(CGRect r) {
		return new CGPoint(GetMidX(r), GetMidY(r));
	}

	public static float Area(CGRect r) {
		return r.size.width * r.size.height;
	}

	public static boolean ContainsPoint(CGRect r, CGPoint p) {
		// Half-open: the min edges are inside and the max edges are outside, so a point at x equal
		// to GetMaxX is not contained.
		return p.x >= GetMinX(r) && p.x < GetMaxX(r) && p.y >= GetMinY(r) && p.y < GetMaxY(r);
	}

	public static boolean ContainsRect(CGRect outer, CGRect inner) {
		return GetMinX(inner) >= GetMinX(outer) && GetMaxX(inner) <= GetMaxX(outer)
				&& GetMinY(inner) >= GetMinY(outer) && GetMaxY(inner) <= GetMaxY(outer);
	}

	public static boolean IntersectsRect(CGRect a, CGRect b) {
		return !IsNull(Intersection(a, b));
	}

	public static CGRect Intersection(CGRect a, CGRect b) {
		float minX = Math.max(GetMinX(a), GetMinX(b));
		float minY = Math.max(GetMinY(a), GetMinY(b));
		float maxX = Math.min(GetMaxX(a), GetMaxX(b));
		float maxY = Math.min(GetMaxY(a), GetMaxY(b));
		// Rects that only touch count as not overlapping. For (0,0,1,1) and (1,0,1,1), minX and
		// maxX are both 1, so the null rect comes back. A zero-size rect likewise never
		// intersects.
		if (maxX <= minX || maxY <= minY)
			return Null();
		return new CGRect(minX, minY, maxX - minX, maxY - minY);
	}

	public static boolean IsNull(CGRect r) {
		// A null reference also counts as the null rect, so IntersectsRect never has to check for
		// it.
		return r == null || Float.isInfinite(r.origin.x) || Float.isInfinite(r.origin.y);
	}

	public static CGRect Inset(CGRect r, float dx, float dy) {
		// Positive dx and dy shrink the rect from both sides. Inset((0,0,10,10), 2, 3) gives
		// (2,3,6,4). Negative values grow it.
		return new CGRect(r.origin.x + dx, r.origin.y + dy, r.size.width - 2 * dx, r.size.height - 2 * dy);
	}

	public static float interp(float a, float b, float t) {
		// Unclamped: t of 0 gives a, 1 gives b, and values outside that range extrapolate.
		// interp(2, 6, .25) is 3.
		return a + (b - a) * t;
	}

	public static CGRect interpCGRect(CGRect a, CGRect b, float t) {
		return new CGRect(interp(a.origin.x, b.origin.x, t), interp(a.origin.y, b.origin.y, t),
				interp(a.size.width, b.size.width, t), interp(a.size.height, b.size.height, t));
	}

	public float width() {
		return size.width;
	}

	public float height() {
		return size.height;
	}

	public float right() {
		return origin.x + size.width;
	}

	public float bottom() {
		return origin.y + size.height;
	}

	public CGSize getSize() {
		return size;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CGRect))
			return false;
		CGRect r = (CGRect) o;
		// Equality uses only origin and size; the snapshot fields are ignored.
		return origin.x == r.origin.x && origin.y == r.origin.y
				&& size.width == r.size.width && size.height == r.size.height;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(origin.x, origin.y, size.width, size.height);
	}

	@Override
	public String toString() {
		return "{" + origin + ", " + size + "}";
	}
}
