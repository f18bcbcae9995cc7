/*
 * Stretches each pixel's colour in the shader so its smallest channel becomes 0 while its largest
 * keeps its value. The instance that last built its shader is kept in a static field.
 */
package com.jalletor.megaphoto;

public class SaturateEffect extends StandardEffect {

    /**
     * Overwritten by each createShader call, so it holds the latest instance whose shader was
     * built.
     */
    static SaturateEffect theSaturateEffect;
    
    /**
     * Always reports true for this effect.
     */
    boolean embeddable() {
	return true;
    }
    
    void createShader() {
	shader = Shader.createShader("SimpleTexture",
		"Saturate",
		"""
			
		attribute vec4 position;
		attribute vec2 tcoord;
		uniform mat3 textureBaseMatrix;
		uniform mat3 textureEffectMatrix;
		uniform mat4 matrix;

		varying vec2 tcoordVarying;
		varying vec2 baseTcoordVarying;

		void main()
		{
		    gl_Position = matrix * position;
		    baseTcoordVarying = tcoord;
		    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;
		}

		""",
		"""
			
		varying mediump vec2 tcoordVarying;
		uniform samplerExternalOES s_texture;

		void main()
		{
		    mediump vec4 col = texture2D(s_texture, tcoordVarying);
		    mediump float minval = min(col.r, min(col.g, col.b));
		    mediump float maxval = max(col.r, max(col.g, col.b));
		    if (minval == maxval)
		        gl_FragColor = col;
		    else {
		        mediump float mult = maxval/(maxval-minval);
		        gl_FragColor = (col-minval)*mult;
		    }
		}

		""");

	// Recorded only after the shader exists, so the static never points at an instance without
	// one.
	theSaturateEffect = this;
    }
}
