/*
 * Repeats the image in a grid that drifts with the last fling. The vertex shader multiplies
 * texture coordinates by textureEffectMatrix, whose entries 0 and 4 hold zoom. The fragment shader
 * samples the fract of the result, so zoom 4 shows 4 copies across each axis.
 */
package com.jalletor.megaphoto;

public class MultiWallEffect extends StandardEffect {
    float zoom, vx, vy;

    String directions() {
	return NSLocalizedString("Swipe to move images.  Pinch to adjust image sizes.",
				 AppResources.string.swipe_to_move_images___pinch_to_adjust_i);
    }

    void dragDone(float x, float y) {
	vx = -x/2;
	vy = -y/2;
    }

    void setup() {
	super.setup();
	zoom = 4;
	textureEffectMatrix[0] = zoom;
	textureEffectMatrix[4] = zoom;
	vx = -0.5f;
	vy = 0;
    }

    void loadAttribs() {
	textureEffectMatrix[0] = zoom;
	textureEffectMatrix[4] = zoom;
	super.loadAttribs();
	
   	// Java's % keeps the dividend's sign, so the drifting offset stays strictly between -zoom and
   	// zoom.
   	tOffsetX = (tOffsetX+dt*vx) % zoom;
	tOffsetY = (tOffsetY+dt*vy) % zoom;
    }

    void createShader() {
	shader = Shader.createShader("RepeatedTexture", "RepeatedTexture",
		"\nattribute vec4 position;\nattribute vec2 tcoord;\nuniform highp mat3 textureBaseMatrix;\nuniform mat3 textureEffectMatrix;\nuniform mat4 matrix;\n\nvarying highp vec2 tcoordVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    tcoordVarying = (textureEffectMatrix * vec3(tcoord, 1.)).xy;\n}\n\n",
		"\nvarying mediump vec2 tcoordVarying;\nuniform samplerExternalOES s_texture;\nuniform highp mat3 textureBaseMatrix;\n\nvoid main()\n{\n    gl_FragColor = texture2D(s_texture, (textureBaseMatrix * vec3(fract(tcoordVarying), 1.)).xy);\n}\n\n");
    }

    /**
     * Clamped to 2..100. A dy of about -0.69 doubles zoom.
     */
    void rotateBy(float dx, float dy) {
	zoom *= (float) Math.exp(-dy);
	if (zoom < 2)
	    zoom = 2;
	if (zoom > 100)
	    zoom = 100;
    }

    boolean needInterFrames() {
	return true;
    }

    void tapAtPoint(CGPoint p) {
	dismissDirections();
	tOffsetX = -p.x/2;
	tOffsetY = -p.y/2;
	vx = vy = 0;
    }
}
