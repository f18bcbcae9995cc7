/*
 * Tiles the camera image across the screen and doubles the tile count on each axis every time
 * unit, cycling back to a single tile every 7 units.
 */
package com.jalletor.megaphoto;

public class ShampooCommercialEffect extends StandardEffect {

    void createShader() {
	shader = Shader.createShader("RepeatedTexture",
		"RepeatedTexture",
		"""
			
		attribute vec4 position;
		attribute vec2 tcoord;
		uniform highp mat3 textureBaseMatrix;
		uniform mat3 textureEffectMatrix;
		uniform mat4 matrix;

		varying highp vec2 tcoordVarying;

		void main()
		{
		    gl_Position = matrix * position;
		    tcoordVarying = (textureEffectMatrix * vec3(tcoord, 1.)).xy;
		}

		""",
		"""
			
		varying mediump vec2 tcoordVarying;
		uniform samplerExternalOES s_texture;
		uniform highp mat3 textureBaseMatrix;

		void main()
		{
		    gl_FragColor = texture2D(s_texture, (textureBaseMatrix * vec3(fract(tcoordVarying), 1.)).xy);
		}

		""");
    }
    
    void loadAttribs() {
	// Elements 0 and 4 form the scale diagonal of the 3×3 matrix; for example, t of 9.5 gives 9.5
	// % 7 = 2.5, then floor 2, then a scale of 4. They are set before super.loadAttribs so that
	// call sees the new values.
	textureEffectMatrix[4] = textureEffectMatrix[0] = (float) Math.pow(2, Math.floor(t % 7));
	super.loadAttribs();
    }
}
