/*
 * Draws a border of four bars, 0.1 units thick, along the edges of the visible area in baseColor
 * (white after setup), using the plain color shader.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class WhiteFrame extends Frame {
    public float baseColor[] = new float[3];
    
    void draw() {
	loadAttribs();
	drawFrame();
    }

    void drawFrame() {
	// The bars are drawn in the order left, right, bottom, top.
	drawRect(CGRect.Make(-maxX, -maxY, 0.1f, 2*maxY), baseColor);
	drawRect(CGRect.Make(maxX-0.1f, -maxY, 0.1f, 2*maxY), baseColor);
	drawRect(CGRect.Make(-maxX, -maxY, 2*maxX, 0.1f), baseColor);
	drawRect(CGRect.Make(-maxX, maxY-0.1f, 2*maxX, 0.1f), baseColor);
    }
    
    void drawRect(CGRect r, float colorv[]) {
	float pCoord[] = {
	    CGRect.GetMinX(r), CGRect.GetMinY(r), CGRect.GetMinX(r), CGRect.GetMaxY(r),
	    CGRect.GetMaxX(r), CGRect.GetMinY(r), CGRect.GetMaxX(r), CGRect.GetMaxY(r)
	};
	int ci = shader.attributeWithName("color");
	loadPositionAndTcoord(pCoord, null);
	// The per-vertex color array is disabled and a constant attribute is set instead, so all four
	// vertices share colorv.
	StandardEffect.pfDisableVertexAttribArray(ci);
	GLES20.glVertexAttrib3f(ci, colorv[0], colorv[1], colorv[2]);
	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    
    void setup() {
	super.setup();
	baseColor[0] = baseColor[1] = baseColor[2] = 1;
    }
    
    void createShader() {
	shader = Shader.plainColorShader();
    }
}
