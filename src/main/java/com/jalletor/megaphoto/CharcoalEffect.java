package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.TextureFile;

/**
 * Charcoal drawing: a texture of dark strokes on white paper, tiled in screen space, shows through
 * more fully the darker the picture is. Light areas stay white; over black, bare paper gives .5
 * grey and a full stroke gives black.
 */
public class CharcoalEffect extends StandardEffect {
	TextureFile charcoalTexture;

	@Override void createShader() {
		// val = paper + 1.5*gray - .5. At gray 1/3 the paper value shows as it is, at gray .5 it
		// shows 0.25 brighter, and from gray 1 up the result is always white.
		shader = Shader.createShader("SimpleTextureWithPosition", "Charcoal",
				Shader.SimpleTextureWithPosition_vsh,
				"varying mediump vec2 tcoordVarying;\n"+
				"varying mediump vec4 positionVarying;\n"+
				"uniform samplerExternalOES s_texture;\n"+
				"uniform sampler2D s_charcoalTexture;\n"+
				"uniform highp mat3 charcoalMatrix;\n"+
				"\n"+
				"void main()\n"+
				"{\n"+
				"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n"+
				"    mediump float gray = .333*(col.r+col.g+col.b);\n"+
				"    mediump float paper = texture2D(s_charcoalTexture, fract(charcoalMatrix * vec3(positionVarying.xy, 1.)).xy).r;\n"+
				"    mediump float val = clamp(paper + 1.5*gray - .5, 0., 1.);\n"+
				"    gl_FragColor = vec4(val, val, val, 1.);\n"+
				"}\n");
	}

	/**
	 * The stroke texture goes on unit 1, repeating scaleFactor times per unit of view space, at
	 * most twice.
	 */
	@Override void loadAttribs() {
		super.loadAttribs();
		// The sampler points at unit 1 even while the texture is still loading.
		GLES20.glUniform1i(shader.uniformWithName("s_charcoalTexture"), 1);
		if (!charcoalTexture.loaded())
			return;
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, charcoalTexture.getName());
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		float scale = Math.min(scaleFactor, 2);
		// A column-major 3x3 scale. The shader's fract makes the texture repeat.
		float[] mat = { scale, 0, 0, 0, scale, 0, 0, 0, 1 };
		GLES20.glUniformMatrix3fv(shader.uniformWithName("charcoalMatrix"), 1, false, mat, 0);
	}

	@Override void setup() {
		super.setup();
		// Cached by file name.
		charcoalTexture = TextureFile.cachedTextureFile("charcoal.png");
	}
}
