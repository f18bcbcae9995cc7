/*
 * Captures one pointer of a MotionEvent: its position at index i and its pointer id.
 */
package com.jalletor.megaphoto;

import android.view.MotionEvent;

public class UITouch {
	public CGPoint previousLocation;
	public CGPoint point;
	public int pointerId;
	static final String TAG = "UITouch";
	
	UITouch(MotionEvent e, int i) {
		point = new CGPoint(e.getX(i), e.getY(i));
		pointerId = e.getPointerId(i);
	}
}
