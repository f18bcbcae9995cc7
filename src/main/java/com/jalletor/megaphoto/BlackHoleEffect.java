/*
 * Warps the camera image on a 16 by 16 mesh whose points drift toward a hole point. Once every
 * point is within .2 of the hole, the mesh is rebuilt and a new random hole is picked. draw calls
 * update to move the points, then renders 15 triangle strips. Their texture coordinates stay on
 * the regular grid, so the picture stretches as the mesh collapses. After each rebuild the mesh
 * fades in over one second through fadeShader, whose alpha is t minus the rebuild time. A tap
 * moves the hole to the tapped point.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

public class BlackHoleEffect extends StandardEffect {
    CGPoint[][] pos;
    final int GRIDSIZEX = 16, GRIDSIZEY = 16;
    CGPoint hole;
    float timer;
    Shader fadeShader;
    boolean fading;

    
    public BlackHoleEffect() {
        pos = new CGPoint[GRIDSIZEX][GRIDSIZEY];
        reset();
	timer = 0;
    }

    void createHole() {
        hole = CGPoint.Make(-maxX+maxX*2*randomFloat(),
			    -maxY+maxY*2*randomFloat());
    }

    void createShader() {
	super.createShader();
	fadeShader = Shader.createShader("MosaicZoomPlain", "MosaicZoomPlain",
"""

attribute vec4 position;
attribute vec2 tcoord;
uniform mat3 textureBaseMatrix;
uniform mat3 textureEffectMatrix;
uniform mat4 matrix;

varying vec2 tcoordVarying;
varying vec2 baseTcoordVarying;

attribute float alpha;
varying mediump float alphaVarying;

void main()
{
    gl_Position = matrix * position;
    baseTcoordVarying = tcoord;
    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;
    alphaVarying = alpha;
}

""",
"""

varying mediump vec2 tcoordVarying;
uniform samplerExternalOES s_texture;
varying mediump float alphaVarying;

void main()
{
    mediump vec4 col = texture2D(s_texture, tcoordVarying);
    col.a = alphaVarying;
    gl_FragColor = col;
}

""");
    }
    
    void draw() {
	super.loadAttribs();
        update();
        int i, j;
	float[] tcoords = new float[(GRIDSIZEX)*4];
	float[] vertices = new float[(GRIDSIZEX)*4];

	if (fading) {
	    loadAttribsForShader(fadeShader, true);
	    // The alpha array is disabled so this one constant applies to every vertex. It is 0 right
	    // after a rebuild and reaches 1 one second later, when fading is cleared.
	    glVertexAttrib1f(fadeShader.attributeWithName("alpha"), t-timer);
	    pfDisableVertexAttribArray(fadeShader.attributeWithName("alpha"));
	    glEnable(GL_BLEND);
	    glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
	    if (t > timer+1)
		fading = false;
	}
        for (i = 0; i != GRIDSIZEY-1; i++) {
            for (j = 0; j != GRIDSIZEX; j++) {
                // Each strip pairs row i with row i+1 in every column, so 16 columns give 32
                // vertices.
                tcoords[j*4] = j/(GRIDSIZEX-1.f);
                tcoords[j*4+1] = i/(GRIDSIZEY-1.f);
                tcoords[j*4+2] = tcoords[j*4];
                tcoords[j*4+3] = (i+1.f)/(GRIDSIZEY-1.f);
                vertices[j*4] = pos[j][i].x;
                vertices[j*4+1] = pos[j][i].y;
                vertices[j*4+2] = pos[j][i+1].x;
                vertices[j*4+3] = pos[j][i+1].y;
            }
            loadPositionAndTcoord(vertices, tcoords);
            glDrawArrays(GL_TRIANGLE_STRIP, 0, GRIDSIZEX*2);
        }
	glDisable(GL_BLEND);
    }
    
    void reset() {
        int i, j;
        for (i = 0; i != GRIDSIZEX; i++)
            for (j = 0; j != GRIDSIZEY; j++)
		pos[i][j] =
		    CGPoint.Make(-maxX+i*2*maxX/(GRIDSIZEX-1.f),
			         -maxY+j*2*maxY/(GRIDSIZEY-1.f));
	createHole();

        timer = t;
        fading = true;

    }

    void tapAtPoint(CGPoint p) {
	hole = p;
	if (!fading)
	    timer = t+100;
    }
    
    void update() {
        int i, j;
        // gravitate towards hole

	boolean doReset = true;
        for (i = 0; i != GRIDSIZEX; i++) {
            for (j = 0; j != GRIDSIZEY; j++) {
                CGPoint pp = pos[i][j].copy();
                pp.x -= hole.x;
                pp.y -= hole.y;

                float dist = (float) Math.hypot(pp.x, pp.y);
		if (dist > .2f) {
		    // some point is still away from the hole
		    doReset = false;
		}

                // Dividing by dist makes every step a fixed length of .4 per second toward the
                // hole, however far the point is; with dt .05 each point moves .02 closer.
                float velmag = -dt*.4f;
                pp.x = pp.x * velmag / dist;
                pp.y = pp.y * velmag / dist;
                
                pos[i][j].x += pp.x;
                pos[i][j].y += pp.y;
            }
        }
	if (doReset)
	    reset();
        
    }
    
    boolean needInterFrames() { return true; }

}
