/*
 * Renders a grey relief. The fragment shader estimates a luminance gradient from eight
 * neighbouring texels and shades it as a surface normal lit by a point light at center.
 * loadAttribs sends the current light position, then moves the light by the velocity (dx, dy)
 * times dt and reflects it off the view edges, so the light drifts across frames. setup must run
 * before loadAttribs because it creates center; tapAtPoint parks the light and dragDone sets a new
 * velocity.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class LitEmbossEffect  extends StandardEffect {

	float dx, dy;
	CGPoint center;
	
	void createShader() {
		shader = Shader.createShader("SimpleTextureWithPosition", "LitEmboss",
				"\nattribute vec4 position;\nattribute vec2 tcoord;\nuniform mat3 textureBaseMatrix;\nuniform mat3 textureEffectMatrix;\nuniform mat4 matrix;\n\nvarying vec4 positionVarying;\nvarying vec2 tcoordVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    tcoordVarying = (textureEffectMatrix * textureBaseMatrix * vec3(tcoord, 1.)).xy;\n    positionVarying = position;\n}\n\n",
				"\nvarying mediump vec2 tcoordVarying;\nvarying mediump vec4 positionVarying;\nuniform samplerExternalOES s_texture;\nuniform mediump vec2 downPixel;\nuniform mediump vec2 rightPixel;\nuniform mediump vec2 light;\n\nmediump float getVal(mediump vec2 x)\n{\n    mediump vec4 col = texture2D(s_texture, x);\n    return (col.r+col.g+col.b)*.3333;\n}\n\nmediump float lx = .75;\nmediump float ly = .433;\nmediump float lz = .5;\nmediump float nz = 2.;\nmediump float nz2 = 2.*2.;\nmediump float nzlz = 2.*.5;\nmediump float background = .5;\n\nvoid main()\n{\n    mediump float g1 = getVal(tcoordVarying-downPixel-rightPixel);\n    mediump float g2 = getVal(tcoordVarying+downPixel-rightPixel);\n    mediump float g3 = getVal(tcoordVarying-downPixel+rightPixel);\n    mediump float g4 = getVal(tcoordVarying+downPixel+rightPixel);\n    mediump float g5 = getVal(tcoordVarying-rightPixel);\n    mediump float g6 = getVal(tcoordVarying+rightPixel);\n    mediump float g7 = getVal(tcoordVarying-downPixel);\n    mediump float g8 = getVal(tcoordVarying+downPixel);\n    mediump float gu = -g1-g5-g2+g3+g6+g4;\n    mediump float gv = g1+g7+g3-g2-g8-g4;\n/*    if (gu == 0. && gv == 0.)\n        shade = background;\n    else {*/\n    mediump vec3 lightDist = normalize(vec3(light.x-positionVarying.x, light.y-positionVarying.y, .5));\n        mediump float ndotl = gu*lightDist.x+gv*lightDist.y+nz*lightDist.z;\n        mediump float shade = (ndotl < 0.) ? 0. : ndotl/sqrt(gu*gu+gv*gv+nz2);\n    gl_FragColor = vec4(shade, shade, shade, 1.);\n}\n\n");
	}

	void dragDone(float x, float y) {
		dx = x; dy = y;
	}

	void loadAttribs() {
		super.loadAttribs();
		
		super.loadDownAndRightPixel();
		
		// Sent before the move, so each frame is lit from where the previous frame's step left the
		// light.
		GLES20.glUniform2f(shader.uniformWithName("light"), center.x, center.y);
		
		// move the light, bouncing off the edges
		center.x += dx*dt;
		// When the light leaves the range, its velocity component is reversed and it is clamped to
		// the edge; with maxX 1 and center.x 1.05, dx flips and x becomes 1, so the next step
		// heads inward.
		if (center.x < -maxX || center.x > maxX) {
			dx = -dx;
			center.x = Math.min(maxX, Math.max(center.x, -maxX));
		}
		center.y += dy*dt;
		if (center.y < -maxY || center.y > maxY) {
			dy = -dy;
			center.y = Math.min(maxY, Math.max(center.y, -maxY));
		}
	}
	
	void setup() {
		super.setup();
		
		// Starting velocity; the unequal components make the light move off the diagonal as it
		// bounces.
		dx = 1;
		dy = 1.37f;

		center = CGPoint.Zero();
	}

	/**
	 * Zero velocity holds the light at the tapped point until dragDone supplies one. center now
	 * refers to the caller's point object, which loadAttribs moves in place.
	 */
	void tapAtPoint(CGPoint pt) {
		center = pt;
		dx = dy = 0;
	}

	
}
