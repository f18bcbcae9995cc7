/*
 * Checks CGRect's geometry rules: a point test that includes the minimum edges but excludes the
 * maximum ones, rect containment that accepts shared edges, and intersection, which is empty for
 * rects that only touch.
 */
package com.jalletor.megaphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CGRectTest {

	@Test
	public void containsPointIncludesTheMinimumEdgesOnly() {
		CGRect r = CGRect.Make(0, 0, 10, 20);
		assertTrue(CGRect.ContainsPoint(r, CGPoint.Make(0, 0)));
		assertTrue(CGRect.ContainsPoint(r, CGPoint.Make(9.99f, 19.99f)));
		// x = 10 is origin plus width, the excluded maximum edge.
		assertFalse(CGRect.ContainsPoint(r, CGPoint.Make(10, 5)));
		assertFalse(CGRect.ContainsPoint(r, CGPoint.Make(5, 20)));
	}

	@Test
	public void containsRectAcceptsSharedEdges() {
		CGRect outer = CGRect.Make(0, 0, 10, 10);
		assertTrue(CGRect.ContainsRect(outer, CGRect.Make(0, 0, 10, 10)));
		// Shifted right by 1, the inner rect's right edge at 11 passes the outer one at 10.
		assertFalse(CGRect.ContainsRect(outer, CGRect.Make(1, 0, 10, 10)));
		assertFalse(CGRect.ContainsRect(outer, CGRect.Make(0, -1, 5, 5)));
	}

	@Test
	public void rectsThatOnlyTouchDoNotIntersect() {
		CGRect a = CGRect.Make(0, 0, 10, 10);
		CGRect touching = CGRect.Make(10, 0, 5, 10);
		assertFalse(CGRect.IntersectsRect(a, touching));
		assertTrue(CGRect.IsNull(CGRect.Intersection(a, touching)));
		assertTrue(CGRect.IsNull(CGRect.Intersection(a, CGRect.Make(0, 20, 5, 5))));
		assertTrue(CGRect.IsNull(null));

		// This spans x 5 to 15 and y -5 to 5, so its overlap with a is x 5 to 10 and y 0 to 5,
		// which is (5, 0, 5, 5).
		CGRect overlap = CGRect.Make(5, -5, 10, 10);
		assertTrue(CGRect.IntersectsRect(a, overlap));
		assertEquals(CGRect.Make(5, 0, 5, 5), CGRect.Intersection(a, overlap));
		assertFalse(CGRect.IsNull(CGRect.Intersection(a, overlap)));
	}
}
