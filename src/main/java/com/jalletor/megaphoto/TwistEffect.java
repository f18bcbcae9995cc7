/*
 * Draws a twisted disc after the base draw: concentric ring strips around center whose texture is
 * sampled at angles turned by up to a quarter turn on the inside and by none at the outer edge. A
 * tap moves the center, horizontal drags change spin, and vertical drags change the radius.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class TwistEffect extends StandardEffect {

    final int COUNTR=10;
    final int COUNTTH= 100;

    CGPoint center;
    float spin;
    float radius;
    boolean outer;

    @Override
    void createShader() {
        shader = Shader.getSimpleTextureShader();
   }
    
    @Override
    void tapAtPoint(CGPoint p) {
	center = p;
    }
    
    @Override
    void rotateBy(float dx, float dy) {
	spin = spin+dx*5;
	radius = radius+dy*.5f;
	if (radius < .01f)
	    radius = .01f;
    }
    
    @Override
    void setup() {
	super.setup();
	spin = 3.6f;
        radius = .83f;
        center = CGPoint.Zero();
        outer = false;
    }

    @Override
    void draw() {
	super.draw();
	// Maps view x in [-maxX, maxX] to texture u in [0, 1]; with maxX = 1, x = 0 gives .5.
	float pix = 1/(float) maxX/2;
	float piy = 1/(float) maxY/2;

	float[] position = new float[(COUNTTH+1)*4];
	float[] texPos = new float[(COUNTTH+1)*4];
	CGPoint c = center;
	float r = radius;
	float dr;
	
	// Off full screen, there are more rings and fewer angular steps; large radii off phones double
	// the rings again.
	int rings = fullScreen ? COUNTR : COUNTR*2;

	if (radius > 1 && !isPhone())
	    rings *= 2;
	
	int nth = fullScreen ? COUNTTH : 40;
	
	float ax[] = new float[COUNTTH+1];
	float ay[] = new float[COUNTTH+1];
	
	for (int i = 0; i <= nth; i++) {
	    float th = (float) (Math.PI*2)*i/(float) nth;
	    ax[i] = (float)Math.cos(th);
	    ay[i] = (float)Math.sin(th);
	    if (ay[i] == 0 && i == 2)
		ay[i] = -ay[i];
	}
	
	// Rings span from half the radius to the radius; the first ring's inner edge is pulled to 0 so
	// the disc has no hole.
	r = r*.5f;
	for (int j = 0; j != rings; j++) {
	    dr = (radius - r)*j/(float) rings + r;
	    float dr2 = (radius - r)*(j+1)/(float) rings + r;
	    if (j == 0)
		dr = 0;
	    
	    // twist angle falls off from the center outward
	    float rot = 1-j/(float) rings;
	    rot *= (float) Math.PI/2;
	    float rot2 = 1-(j+1)/(float) rings;
	    rot2 *= (float) Math.PI/2;
	    
	    for (int i = 0; i <= nth; i++) {
		float th = (float) (Math.PI*2)*i/(float) nth;
		float th2 = th+rot;
		th += rot2;
		
		// Inner and outer vertices alternate, forming one strip per ring.
		int i4 = i*4;
		position[ i4  ] = c.x+dr*ax[i];
		position[i4+1] = c.y+dr*ay[i];
		position[i4+2] = c.x+dr2*ax[i];
		position[i4+3] = c.y+dr2*ay[i];

		texPos[ i4  ] = (c.x+maxX+(float) Math.cos(th2)*dr)*pix;
		texPos[i4+1] = (c.y+maxY+(float) Math.sin(th2)*dr)*piy;
		texPos[i4+2] = (c.x+maxX+(float) Math.cos(th)*dr2)*pix;
		texPos[i4+3] = (c.y+maxY+(float) Math.sin(th)*dr2)*piy;
	    }
	    
	    loadPositionAndTcoord(position, texPos);
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (nth+1)*2);
	}
    }
    
}
