/*
 * Cuts the picture into a grid of cells and rotates the content of each cell about the cell's
 * centre. The shader scales coordinates by grid, keeps each cell's index with floor and rotates
 * the fractional part with displacementMatrix. While animated is true, loadAttribs drives both the
 * grid size and the angle from animationTime. A rotate gesture takes manual control until
 * returnToMenu restores the animation. Tapping pauses the clock.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

public class TiledMatrixEffect extends StandardEffect {
	float grid, angle, animationTime;
	boolean animated, stopped;
	
	@Override
	void createShader() {
		animated = true;
		shader = Shader.createShader("GlassTile", "TiledMatrix", "\nattribute vec4 position;\nattribute vec2 tcoord;\nuniform mat4 matrix;\n\nvarying vec2 tcoordVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    tcoordVarying = tcoord;\n}\n\n", "\nuniform samplerExternalOES s_texture;\nuniform sampler2D s_displacementMap;\nvarying mediump vec2 tcoordVarying;\nuniform highp mat3 textureBaseMatrix;\nuniform mediump mat3 displacementMatrix;\nuniform mediump mat3 tcoordMatrix;\nuniform mediump vec2 grid;\n                                                                                                    \nvoid main()\n{\n    highp vec2 tv = tcoordVarying*grid;\n    highp vec2 newCoords = (floor(tv) + (displacementMatrix * vec3(fract(tv), 1.)).xy) / grid;\n    mediump vec4 col = texture2D(s_texture, (textureBaseMatrix * vec3(newCoords, 1.)).xy);\n    gl_FragColor = col;\n}\n\n");					
}

	@Override
	void loadAttribs() {
		super.loadAttribs();
		
		if (animated) {
			if (!stopped) {
				animationTime += dt;
			}
			// grid size bounces between 1 and 80 on a log scale
			float maxg = ((float) Math.log(80));
			float at = animationTime*.5f;
			// Folding the log-time into 0..2·ln80 and mirroring the upper half gives a triangle
			// wave. For example, at 5 becomes 8.76 - 5 = 3.76, so grid is about 43.
			at = fmodf(at, maxg*2);
			if (at > maxg)
				at = maxg*2-at;
			angle = animationTime;
			grid = (float) Math.exp(at);
		}
		
		// Scaling by maxX and maxY keeps the cells square when the two extents differ.
		glUniform2f(shader.uniformWithName("grid"), maxX*grid, maxY*grid);
		
		float cosa = (float) Math.cos(angle);
		float sina = (float) Math.sin(angle);
		float omc = 1-cosa;
		// Rotates by angle about (0.5, 0.5). The translation column (1-cos+sin)/2, (1-cos-sin)/2
		// keeps the cell centre fixed, and corners rotated past the cell edge sample neighbouring
		// cells.
		float[] displacementMatrix = { cosa, sina, 0, -sina, cosa, 0, (omc+sina)*.5f, (omc-sina)*.5f, 1 };
		glUniformMatrix3fv(shader.uniformWithName("displacementMatrix"), 1, false, displacementMatrix, 0);
	}
	
	@Override
	void tapAtPoint(CGPoint p) {
		stopped = !stopped;
	}
	
	@Override
	void dragToPoint(CGPoint p) {
	}
	
	@Override
	void rotateBy(float x, float y) {
		animated = false;
		// Vertical movement removes 10 cells per unit, clamped to 2..400, and horizontal movement
		// turns the cells.
		grid -= y*10;
		if (grid < 2)
			grid = 2;
		if (grid > 400)
			grid = 400;
		angle += x;
	}
	
	@Override
	void returnToMenu() { animated = true; }
};
