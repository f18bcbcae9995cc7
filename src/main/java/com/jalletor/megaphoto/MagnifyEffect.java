/*
 * Draws a disc of radius magsize at center as a triangle fan whose texture circle is only .2/maxX
 * of that radius, so the disc shows a small patch of the image enlarged. A vertical drag resizes
 * the disc and a tap moves it.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class MagnifyEffect extends PlainEffect {

	float magsize;
	CGPoint center;
	
	void draw() {
		super.draw();

		// 26 vertices: the center, 24 rim points, and a repeat of the first rim point to close the
		// fan.
		float vertices[] = new float[(24+2)*2];
		float tcoords[] = new float[(24+2)*2];
		
		CGPoint cent = center;

		// Maps center from -1..1 to 0..1 texture space.
		float texCenterX = (cent.x+1)*.5f;
		float texCenterY = (cent.y+1)*.5f;
		
		vertices[0] = cent.x;
		vertices[1] = cent.y;
		tcoords[0] = texCenterX;
		tcoords[1] = texCenterY;
		
		for (int i = 0; i <= 24; i++) {
			vertices[2*i+2] = magsize*(float) Math.cos(i*6.2831855f/24)+cent.x;
			vertices[2*i+3] = magsize*(float) Math.sin(i*6.2831855f/24)+cent.y;
			
			tcoords[2*i+2] = .2f*magsize*(float) Math.cos(i*6.2831855f/24)/maxX+texCenterX;
			tcoords[2*i+3] = .2f*magsize*(float) Math.sin(i*6.2831855f/24)/maxY+texCenterY;
		}
		
		loadPositionAndTcoord(vertices, tcoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 26);
	}

	@Override
	void rotateBy(float dx, float dy) {
		// Clamped to .01..1 so the disc never vanishes or grows beyond that size.
		magsize += .5f*dy;
		if (magsize < .01f)
			magsize = .01f;
		if (magsize > 1)
			magsize = 1;
	}
	
	void setup() {
		super.setup();
		
		center = CGPoint.Make(0, 0);
		magsize = .5f;
	}
	
	void tapAtPoint(CGPoint pt) {
		center = pt;
	}

}
