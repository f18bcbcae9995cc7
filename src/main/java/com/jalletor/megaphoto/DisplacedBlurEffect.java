/*
 * Shifts the four quad corners that MotionBlurEffect draws by a small offset. The offset circles
 * over time, or follows the dragged point while a drag is active. A tap and a drag both start
 * following the point, and dragDone returns the offset to circling.
 */
package com.jalletor.megaphoto;

public class DisplacedBlurEffect extends MotionBlurEffect {
    boolean dragging;
    CGPoint dragPoint;
    float angle;
    
    @Override
    void dragToPoint(CGPoint point) {
	tapAtPoint(point);
    }
    @Override
    void tapAtPoint(CGPoint point) {
        dragging = true;
        dragPoint = point;
        // The angle of the point in normalized coordinates; circling resumes from it after the
        // drag ends.
        angle = (float) Math.atan2(point.y/maxY, point.x/maxX);
    }

    @Override
    void dragDone(float vx, float vy) { 
	dragging = false;
    }

    @Override
    boolean needsMotion() {
	return false;
    }

    @Override
    void adjustPosition(float[] pos) {
	float mult = .05f;
	float mx = mult/maxX;
	float my = mult/maxY;
	float dx = mx*(float) Math.cos(angle);
	float dy = my*(float) Math.sin(angle);
	// The angle advances by the frame time and wraps into the range 0 to 2π.
	angle += dt;
	angle = fmodf(angle, (float) Math.PI*2);
	if (dragging) {
	    dx = dragPoint.x/maxX*mx;
	    dy = dragPoint.y/maxY*my;
	}
	// Each corner gets ±mx and ±my in its own sign pattern, plus the shared offset (dx, dy).
	pos[0] += mx + dx;
	pos[1] += my + dy;
	pos[2] += mx + dx;
	pos[3] += -my + dy;
	pos[4] += -mx + dx;
	pos[5] += my + dy;
	pos[6] += -mx + dx;
	pos[7] += -my + dy;
    }

}
