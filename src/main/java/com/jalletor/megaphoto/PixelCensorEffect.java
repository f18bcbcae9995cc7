/*
 * Draws the whole photo through the pixelate shader with gridX and gridY at 1000. It then redraws
 * a rotated ellipse around the touched point with both set to 20. Dragging resizes and turns the
 * ellipse.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class PixelCensorEffect extends StandardEffect {

	float angle;
	float censorSize;
	int uniform_grid;
	CGPoint center;
	
	@Override
	void setup() {
		super.setup();
		center = CGPoint.Make(0, -.49f);
		censorSize = .5f;
		shader = Shader.pixelateShader();
	}
	
	@Override
	void rotateBy(float x, float y) {
		censorSize += y*.5f;
		if (censorSize < .01f) censorSize = .01f;
		// Keeps the size within 0.01..1.
		if (censorSize > 1) censorSize = 1;
		angle += x;
	}

	@Override
	void tapAtPoint(CGPoint p) {
		center = p;
	}
	
	
	@Override
	void draw() {
		
		
		loadAttribsForShader(shader, true);
		
		GLES20.glUniform1f(shader.uniformWithName("gridX"), 1000);
		GLES20.glUniform1f(shader.uniformWithName("gridY"), 1000);
		super.draw();

		GLES20.glUniform1f(shader.uniformWithName("gridX"), 20);
		GLES20.glUniform1f(shader.uniformWithName("gridY"), 20);
		
		float xc[] = new float[52];
		float tc[] = new float[52];
		float px = center.x;
		float py = center.y;
		float tx = (center.x+1)*.5f;
		float ty = (center.y+1)*.5f;
		xc[0] = px;
		xc[1] = py;
		tc[0] = tx;
		tc[1] = ty;
		
		float ct = (float) Math.cos(angle);
		float st = -(float)Math.sin(angle);
		// i runs to 24 inclusive, so the last rim point repeats the first and closes the fan,
		// giving 26 vertices with the center. The half-axes are censorSize and half of it. The
		// texture coordinates use the same offsets halved, matching the (v+1)/2 mapping of the
		// center.
		for (int i = 0; i <= 24; i++) {
			float theta = i*2*(float)Math.PI/24;
			float xp = (float)Math.cos(theta)*censorSize;
			float yp = (float)Math.sin(theta)*censorSize*.5f;
			xc[(i+1)*2] = px+xp*ct+yp*st;
			xc[(i+1)*2+1] = py-yp*ct+xp*st;
			tc[(i+1)*2] = tx+(xp*ct+yp*st)*.5f;
			tc[(i+1)*2+1] = ty+(-yp*ct+xp*st)*.5f;
		}
		loadPositionAndTcoord(xc, tc);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 26);
	}
}
