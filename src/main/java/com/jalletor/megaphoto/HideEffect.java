/*
 * Hides a round spot in the image. It averages the colors sampled on a ring around the center,
 * redraws the disc with texture coordinates pulled toward the middle, then blends a fan of that
 * average color over it, opaque at the center and transparent at the rim. setup gives a default
 * center and radius, tapAtPoint moves the center, and draw reads both each frame.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class HideEffect extends StandardEffect
{

	Shader plainShader;
	CGPoint center;
	float radius;
	
	@Override
	void createShader()
	{
		super.createShader();
		plainShader = Shader.plainColorShader();
	}
	

	@Override
	void draw()
	{

	    // get average color on ring 
		float cx = this.center.x/this.maxX*.5f+.5f;
		float cy = this.center.y/this.maxY*.5f+.5f;
		float rf = radius*.5f*0.8f;
		byte []b = readTextureRect(cx-rf, cy-rf, cx+rf, cy+rf);

	    // The read bytes are indexed as a 16x16 RGBA grid, with 16 samples on a circle at 0.45 of
	    // the grid width from its middle. For i = 0: x = (0.5+0.45)*16 = 15, y = 8, idx =
	    // 4*(8*16+15) = 572.
	    int reg = 16;
	    int sum = 16;
	    float nr = 0;
	    float ng = 0;
	    float nb = 0;
	    for (int i = 0; i != sum; i++) {
	        float th = (float) Math.PI*2*i/sum;
	        int x = (int) ((0.5 + Math.cos(th) * 0.9 * 0.5) * reg);
	        int y = (int) ((0.5 + Math.sin(th) * 0.9 * 0.5) * reg);
	        int idx = 4 * (y * reg + x);
	        nr += b[idx] & 0xff;
	        ng += b[idx+1] & 0xff;
	        nb += b[idx+2] & 0xff;
	    }
	    
	    
		super.draw();
		
		// Each of the 40 triangles takes 6 floats, so 240 floats hold the whole fan; the color fan
		// later reuses the same array.
		float []pos = new float[4*3*5*4];
		float []pt = new float[4*3*5*4];
		int div = 40;
		
		// fan of triangles around the center; the center vertex samples the
		// texture halfway out toward the ring, which smears the middle of the disc
		for (int i = 0; i != div; i++) {
			float th = (float) Math.PI*2*i/div;
			float dx = (float) Math.cos(th)*radius;
			float dy = (float) Math.sin(th)*radius;
			float th2 = (float) Math.PI*2*(i+1)/div;
			float dx2 = (float) Math.cos(th2)*radius;
			float dy2 = (float) Math.sin(th2)*radius;
			
			//center
			pos[6*i+0] = this.center.x;
			pos[6*i+1] = this.center.y;
			pt[6*i+0] = (this.center.x+dx*.5f)*.5f/maxX+.5f;
			pt[6*i+1] = (this.center.y+dy*.5f)*.5f/maxY+.5f;
			
			//ring
			pos[6*i+2] = dx+this.center.x;
			pos[6*i+3] = dy+this.center.y;
			pt [6*i+2] = (dx+this.center.x)*.5f/maxX+.5f;
			pt [6*i+3] = (dy+this.center.y)*.5f/maxY+.5f;
			pos[6*i+4] = dx2+this.center.x;
			pos[6*i+5] = dy2+this.center.y;
			pt [6*i+4] = (dx2+this.center.x)*.5f/maxX+.5f;
			pt [6*i+5] = (dy2+this.center.y)*.5f/maxY+.5f;
		}
		this.loadPositionAndTcoord(pos, pt);
		
		// draw the textured disc
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, div*3);
		
		
		this.loadAttribsForShader(plainShader);
		int colorAttr =plainShader.attributeWithName("color");
		pfEnableVertexAttribArray(colorAttr);
		
		// Holds 20 RGBA vertices: the center plus 19 ring points, where i = 0 and i = 18 fall on
		// the same spot to close the fan.
		float []col = new float[80];
		
		// color fan: opaque average color at the center, transparent at the edge
		pos[0] = this.center.x;
		pos[1] = this.center.y;
		// Divides each channel sum by the 16 samples and by 255 to get an average in 0..1.
		col[0] = nr/sum/255f;
		col[1] = ng/sum/255f;
		col[2] = nb/sum/255f;
		col[3] = 1;
		for (int i = 0; i <= 18; i++) {
			float th = (float) Math.PI*2*i/18f;
			float dx = (float) Math.cos(th);
			float dy = (float) Math.sin(th);
			pos[2*i+2] = pos[0]+dx*radius;
			pos[2*i+3] = pos[1]+dy*radius;
			col[4*i+4] = col[0];
			col[4*i+5] = col[1];
			col[4*i+6] = col[2];
			col[4*i+7] = 0; 
		}
		
		loadPositionAndTcoord(pos, null);
		
		// per-vertex colors
		loadVertexFloatAttribBuffer(colorAttr, 4, 20, col);
	    // Blending lets the zero alpha at the rim show the textured disc beneath.
	    GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 20);
		
		pfDisableVertexAttribArray(colorAttr);
	    GLES20.glDisable(GLES20.GL_BLEND);		
		
	}
	
	@Override
	void setup()
	{
		super.setup();

		radius = .353f;
		center = CGPoint.Make(0.036f, 0.140f);
	}
	@Override
	void tapAtPoint(CGPoint p)
	{
	    center = p;
	}
}
