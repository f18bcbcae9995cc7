/*
 * Warps the photo inside a circle around the touched point. It draws a 32×32-point grid whose
 * texture coordinates are pushed outward or inward by a power of a sine of the distance from the
 * center. Dragging changes the circle's radius. Type 1 swings the pinch strength with time instead
 * of keeping it fixed.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class PinchEffect extends PlainEffect {
	
	float pinch;
	float radius;
	CGPoint center;
	int type;
	
	public static StandardEffect[] multiEffectList() {
		StandardEffect eList[] = new StandardEffect[2];
		PinchEffect p;
		p = new PinchEffect();
		p.type = 0;
		eList[0] = p;
		p = new PinchEffect();
		p.type = 1;
		p.radius = .83f;
		eList[1] = p;
		return eList;
	}

	@Override
	void setup() {
		super.setup();
		center = CGPoint.Zero();
		pinch = .4f;
		radius = 1.3f;
	}

	@Override
	void tapAtPoint(CGPoint p) {
		center = p;
	}
	
	/**
	 * The radius floor keeps the division by radius in draw finite.
	 */
	@Override
	void rotateBy(float x, float y) {
		radius += y*.5f;
		if (radius < .01f) radius = .01f;
	}
	
	@Override
	void draw() {
		loadAttribs();
		float p[] = new float[128];
		float tc[] = new float[8];
		getTextureCoords(tc, size.height/size.width, 1);
		float tcx = tc[0];
		float tcy = tc[1];
		float tcxSize = tc[6]-tc[0];
		float tcySize = tc[7]-tc[1];
		float f[] = new float[128];
		float tless = 2/tcxSize;
		float sless = 2/tcySize;
		float midx = tcxSize/2+tcx;
		float midy = tcySize/2+tcy;
		// Both axes use w−1 = h steps, so the rows span exactly from −maxY to maxY.
		int w = 32;
		int h = 31;
		if (type == 1)
			pinch = .6f*(float)Math.sin(t);
		// each row is drawn as its own strip, so the buffers hold one row only
		for (int j = 0; j != h; j++) {
			for (int i = 0; i != w; i++) {
				float xval = i*maxX*2/(w-1)-maxX;
				float yval = j*maxY*2/(w-1)-maxY;
				float xf = xval-center.x;
				float yf = yval-center.y;
				float dist = (float) Math.hypot(xf, yf);
				float src_x = tcx+i*tcxSize/(w-1);
				float src_y = tcy+j*tcySize/(w-1);
				if (dist < radius) {
					// amt is 1 at the circle's edge, so the warp meets the unwarped area without a
					// seam. With pinch .4 at a third of the radius, sin(π/6)=.5 gives amt ≈ 1.32,
					// so the sample comes from farther out. A negative pinch samples nearer the
					// center.
					float amt = (float) Math.sin(dist*Math.PI/2/radius);
					amt = (float) Math.pow(amt, -pinch);
					float xp= xf*amt+center.x;
					float yp= yf*amt+center.y;
					// Maps the warped position linearly from ±maxX/±maxY onto the texture range
					// given by getTextureCoords.
					src_x = xp/(maxX*tless)+midx;
					src_y = yp/(maxY*sless)+midy;
				}
				p[i*4] = src_x;
				p[i*4+1] = src_y;
				
				yval = (j+1)*maxY*2/(w-1)-maxY;
				yf = yval-center.y;
				dist = (float) Math.hypot(xf, yf);
				src_y = tcy+(j+1)*tcySize/(w-1);
				if (dist < radius) {
					float amt = (float) Math.sin(dist*Math.PI/2/radius);
					amt = (float) Math.pow(amt, -pinch);
					float xp = xf*amt+center.x;
					float yp = yf*amt+center.y;
					src_x = xp/(maxX*tless)+midx;
					src_y = yp/(maxY*sless)+midy;
				}
				p[i*4+2] = src_x;
				p[i*4+3] = src_y;
				
				// Screen positions for column i: the bottom and top of row j.
				f[i*4  ] = i*maxX*2/(w-1)-maxX;
				f[i*4+1] = j*maxY*2/(w-1)-maxY;
				f[i*4+2] = f[i*4];
				f[i*4+3] = (j+1)*maxY*2/(w-1)-maxY;
			}
			loadPositionAndTcoord(f, p);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, w*2);
		}
	}
}
