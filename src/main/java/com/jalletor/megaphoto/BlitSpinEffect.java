/*
 * Turns the camera image a quarter at a time. The image is cut into a square grid of cells; in
 * each cell the four quadrants slide one place around, while the cell to sample is chosen through
 * a further quarter turn. loadAttribs advances a timer, doubles the grid when a stage ends, and
 * passes the grid, both matrices and the slide amount to the shader. Once the grid exceeds a third
 * of size.width, it restarts at one cell and rotation advances. A tap pauses or resumes the timer.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

public class BlitSpinEffect extends StandardEffect {

    int grid;
    float buildTimer;
    final float DURATION = 2.6f;
    float dur;
    boolean stopped;
    /**
     * Column-major texture matrices for 0 to 3 quarter turns of the unit square: entry 1 maps
     * (u,v) to (v, 1-u), entry 2 to (1-u, 1-v), and entry 3 to (1-v, u).
     */
    float[][] flipMatrix = {
	{ 1, 0, 0, 0, 1, 0, 0, 0, 1 },
	{ 0, -1, 0, 1, 0, 0, 0, 1, 1 },
	{ -1, 0, 0, 0, -1, 0, 1, 1, 1 },
	{ 0, 1, 0, -1, 0, 0, 1, 0, 1 },
    };
    int rotation;
    
    void createShader() {
	shader = Shader.createShader("BlitSpin", "BlitSpin",
"""

attribute vec4 position;
attribute vec2 tcoord;

uniform mat4 matrix;
uniform mat3 flipMatrix;
uniform mat3 plainMatrix;

varying vec2 tcoordVarying;
varying vec2 tcoordFlipVarying;

void main()
{
    gl_Position = matrix * position;
    tcoordVarying = (plainMatrix * vec3(tcoord, 1.)).xy;
    tcoordFlipVarying = (flipMatrix * vec3(tcoord, 1.)).xy;
}

""",
"""

varying mediump vec2 tcoordVarying;
varying mediump vec2 tcoordFlipVarying;
uniform samplerExternalOES s_texture;

uniform highp mat3 textureBaseMatrix;
uniform mediump vec2 grid;

uniform mediump float moveMin;
uniform mediump float moveMax;
uniform int moveType;

highp mat3 textureEffectMatrix;

void main()
{
    mediump vec2 tf = fract(tcoordVarying * grid);
    int found = 0;
    if (moveType == 0) {
        // rotate
        if (tf.y < .5) {
            if (tf.x >= moveMin && tf.x <= moveMax) {
                tf.x -= moveMin;
                found = 1;
            }
        } else {
            mediump float tfx2 = 1.-tf.x;
            if (tfx2 >= moveMin && tfx2 <= moveMax) {
                tf.x += moveMin;
                found = 1;
            }
        }
        if (found == 0) {
            if (tf.x > .5) {
                if (tf.y >= moveMin && tf.y <= moveMax) {
                    tf.y -= moveMin;
                    found = 1;
                }
            } else {
                mediump float tfy2 = 1.-tf.y;
                if (tfy2 >= moveMin && tfy2 <= moveMax) {
                    tf.y += moveMin;
                    found = 1;
                }
            }
        }
    } else if (moveType == 1) {
        // swap horizontal
        if (tf.x >= moveMin && tf.x <= moveMax) {
            tf.x -= moveMin;
            found = 1;
        } else {
            mediump float tfx2 = 1.-tf.x;
            if (tfx2 >= moveMin && tfx2 <= moveMax) {
                tf.x += moveMin;
                found = 1;
            }
        }
    } else {
        // swap vertical
        if (tf.y >= moveMin && tf.y <= moveMax) {
            tf.y -= moveMin;
            found = 1;
        } else {
            mediump float tfy2 = 1.-tf.y;
            if (tfy2 >= moveMin && tfy2 <= moveMax) {
                tf.y += moveMin;
                found = 1;
            }
        }       \s
    }
    if (found == 0)
        gl_FragColor = vec4(0., 0., 0., 1.);
    else {
        mediump vec2 tc = (tf + floor(tcoordFlipVarying * grid)) / grid;
        gl_FragColor = texture2D(s_texture,
                                 (textureBaseMatrix *
                                        vec3(tc, 1.)).xy);
    }
}

""");
    }

    void loadAttribs() {
	super.loadAttribs();
	
	if (!stopped) {
	    buildTimer += dt;
	    if (buildTimer > dur) {
                grid *= 2;
                // Stages shorten toward .6 seconds (2.6, 1.93, 1.49); the slide runs for dur-.6
                // and then holds.
                dur = (dur-.6f)/1.5f + .6f;
                if (grid > size.width/3) {
                    grid = 1;
                    dur = DURATION;
		    // rotation cycles through 0 to 3, so every fourth round starts again from the identity
		    // matrix.
		    rotation = (rotation+1) % 4;
                }
		buildTimer = 0;
	    }
	}

	float flipFactor = buildTimer / (dur-.6f);
	if (flipFactor > 1)
	    flipFactor = 1;

	glUniform2f(shader.uniformWithName("grid"), grid, grid);
       
	glUniformMatrix3fv(shader.uniformWithName("plainMatrix"), 1, false, flipMatrix[rotation], 0);
	// plainMatrix gives the position within each cell, and flipMatrix, one quarter turn further,
	// picks which cell is sampled.
	glUniformMatrix3fv(shader.uniformWithName("flipMatrix"), 1, false, flipMatrix[(rotation+1) % 4], 0);
        glUniform1f(shader.uniformWithName("moveMin"), flipFactor/2);
        glUniform1f(shader.uniformWithName("moveMax"), flipFactor/2+.5f);
        // In mode 0 at moveMin .5, each quadrant shows its neighbour: bottom-left shows top-left
        // in texture coordinates, and so on round the cell. At moveMin 0 the cell is unchanged.
        glUniform1i(shader.uniformWithName("moveType"), 0);
    }
       
    void setup() {
	super.setup();
	grid = 1;
        dur = DURATION;
	rotation = 0;
    }

    void dragToPoint(CGPoint p) {
    }

    void tapAtPoint(CGPoint p) {
	stopped = !stopped;
    }
    
    void returnToMenu() {
	stopped = false;
    }

    boolean needInterFrames() { return true; }

}
