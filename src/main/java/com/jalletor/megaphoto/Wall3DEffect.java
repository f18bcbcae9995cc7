package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * Shows the source texture tiled across a large tilted plane that can be scrolled. zoom is written
 * into the texture effect matrix as the repeat count, and the fragment shader's fract wraps the
 * coordinates into repeats. A tap sets the scroll offset and stops motion, and a drag release sets
 * a scroll velocity. loadAttribs advances the offset by velocity each frame. A pinch (rotateBy's
 * dy) scales zoom exponentially, clamped to 2..100.
 */
public class Wall3DEffect extends Rotating3DEffect {
    float vx, vy;
    float zoom;

    boolean canSelectEmbeddedEffects() { return false; }
    boolean needInterFrames() { return true; }
    
    void dragToPoint(CGPoint p) {
	tapAtPoint(p);
    }
    void dragDone(float dx, float dy) {
	// The velocity is one fifth of the drag distance, negated, matching the scale tapAtPoint uses
	// for offsets.
	vx = -dx/5.f;
	vy = -dy/5.f;
    }
    void tapAtPoint(CGPoint p) {
	tOffsetX = -p.x/5.f;
	tOffsetY = -p.y/5.f;
	vx = vy = 0;
    }

    void rotateBy(float dx, float dy) {
	// A positive dy shrinks zoom. For example, dy=0.1 multiplies it by about 0.905.
	zoom *= (float) Math.exp(-dy);
	if (zoom < 2)
	    zoom = 2;
	if (zoom > 100)
	    zoom = 100;
    }
    
    void loadAttribs() {
	textureEffectMatrix[0] = zoom;
	textureEffectMatrix[4] = zoom;
	super.loadAttribs();
	// The offset is wrapped modulo one tile (1/zoom), which keeps it bounded while the tiling
	// looks unchanged.
	tOffsetX = fmod(tOffsetX+dt*vx, 1.f/zoom);
	tOffsetY = fmod(tOffsetY+dt*vy, 1.f/zoom);
    }

    void draw() {
	loadAttribs();
	
	// The quad extends five times the view bounds so the tilted plane fills the screen.
	float sc = 5.f;
	float pCoord[] = {
	    -maxX*sc, -maxY*sc, .5f,
	    -maxX*sc,  maxY*sc, .5f,
	     maxX*sc, -maxY*sc, .5f,
	     maxX*sc,  maxY*sc, .5f,
	};
	float tCoord[] = {
	   0, 0,
	   0, 1,
	   1, 0,
	   1, 1
	};

	loadPositionAndTcoord(pCoord, tCoord);
	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	update();
    }
    
    void createShader() {
	shader = Shader.createShader("RepeatedTexture", "RepeatedTexture",
				 "\n" +
				 "attribute vec4 position;\n" +
				 "attribute vec2 tcoord;\n" +
				 "uniform highp mat3 textureBaseMatrix;\n" +
				 "uniform mat3 textureEffectMatrix;\n" +
				 "uniform mat4 matrix;\n" +
				 "\n" +
				 "varying highp vec2 tcoordVarying;\n" +
				 "\n" +
				 "void main()\n" +
				 "{\n" +
				 "    gl_Position = matrix * position;\n" +
				 "    tcoordVarying = (textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
				 "}\n" +
				 "\n",
				 "\n" +
				 "varying mediump vec2 tcoordVarying;\n" +
				 "uniform samplerExternalOES s_texture;\n" +
				 "uniform highp mat3 textureBaseMatrix;\n" +
				 "\n" +
				 "void main()\n" +
				 "{\n" +
				 "    gl_FragColor = texture2D(s_texture, (textureBaseMatrix * vec3(fract(tcoordVarying), 1.)).xy);\n" +
				 "}\n" +
				 "\n");
    }
    
    void setup() {
	super.setup();
	zoom = 20;
	textureEffectMatrix[0] = textureEffectMatrix[4] = zoom;
	vx = -.05f;
	vy = 0;
	xRotationSpeed = 0;
	// This sets the fixed tilt that gives the wall its perspective.
	rotate(-1.02f, 0);
    }
}
