/*
 * Mirrors the camera image in stages. The image is cut into strips along one axis; in each strip
 * the two halves slide past each other while the content is read from the opposite strip.
 * loadAttribs advances a timer each frame and doubles the strip count when a stage ends. It also
 * passes the grid, two texture matrices and the slide amount to the fragment shader. When the
 * count exceeds size on that axis, the mirror is folded into flippedX or flippedY and the next
 * round works on the other axis. A tap pauses or resumes the timer.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

public class BlitFlipEffect extends StandardEffect {

    int grid;
    float buildTimer;
    final float DURATION = 2.6f;
    float dur;
    boolean flippedX, flippedY, flippingX;
    boolean stopped;

    void createShader() {
	// In the swap modes a fragment whose cell fraction lies in [moveMin, moveMax] is shifted back
	// by moveMin; otherwise the mirrored test shifts it forward, and a fragment that passes
	// neither test is black. With moveMin 0 the cell is unchanged, and with moveMin .5 its halves
	// trade places. The cell index comes from the flipped coordinates and the fraction from the
	// plain ones.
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
                // Each stage is shorter than the last: 2.6, then 1.93, then 1.49 seconds,
                // approaching .6.
                dur = (dur-.6f)/1.5f+.6f;
                if (grid > (flippingX ? size.width : size.height)) {
                    if (flippingX)
                        flippedX = !flippedX;
                    else
                        flippedY = !flippedY;
                    flippingX = !flippingX;
                    grid = 1;
                    dur = DURATION;
                }
		buildTimer = 0;
	    }
	}

	// The slide takes dur-.6 seconds and then holds for .6; at dur 2.6, buildTimer 1 gives
	// flipFactor .5.
	float flipFactor = buildTimer / (dur-.6f);
	if (flipFactor > 1)
	    flipFactor = 1;

	// Only the axis being flipped is split; the other axis keeps a single cell, so the cells are
	// full-length strips.
	glUniform2f(shader.uniformWithName("grid"), flippingX ? grid : 1,
                    flippingX ? 1 : grid);
        float[] plainMatrix = {
            1, 0, 0,
            0, 1, 0,
            0, 0, 1
        };
        float[] flipMatrix = {
            1, 0, 0,
            0, 1, 0,
            0, 0, 1
        };
        
        if (flippedX)
            flip(plainMatrix, 0);
        if (flippedX)
            flip(flipMatrix, 0);
        if (flippedY)
            flip(plainMatrix, 1);
        if (flippedY)
            flip(flipMatrix, 1);
        // Only flipMatrix gets this extra flip on the moving axis, so strip k reads its content
        // from strip grid-1-k.
        flip(flipMatrix, flippingX ? 0 : 1);
	glUniformMatrix3fv(shader.uniformWithName("plainMatrix"), 1, false, plainMatrix, 0);
	glUniformMatrix3fv(shader.uniformWithName("flipMatrix"), 1, false, flipMatrix, 0);
        glUniform1f(shader.uniformWithName("moveMin"), flipFactor/2);
        glUniform1f(shader.uniformWithName("moveMax"), flipFactor/2+.5f);
        glUniform1i(shader.uniformWithName("moveType"), flippingX ? 1 : 2);
    }
       
    /**
     * m is a column-major 3x3. Negating the diagonal entry and replacing the translation with 1
     * minus itself maps u to 1-u on axis mdp, and applying it twice restores the matrix.
     */
    void flip(float[] m, int mdp) {
	m[mdp*4] *= -1;
	m[mdp+6] = 1-m[mdp+6];
    }
    
    void setup() {
	super.setup();
	grid = 1;
        dur = DURATION;
        flippingX = true;
        flippedY = flippedX = false;
    }

    void returnToMenu() {
	stopped = false;
    }

    void dragToPoint(CGPoint p) {
    }

    @Override
    void tapAtPoint(CGPoint p) {
	stopped = !stopped;
    }
    
    boolean needInterFrames() { return true; }

}
