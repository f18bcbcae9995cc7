package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.TextureFile;

/**
 * Frame drawn from an image stretched over the whole view. The base shader keeps the dark parts of
 * the image and lets light parts show the effect through; subclasses key with their own shader.
 */
public class ImageFrame extends Frame {
    TextureFile texture;

    @Override
    void createShader() {
	// Output is premultiplied with alpha = 1 - luminance, so white vanishes and black stays.
	shader = Shader.createShader("SimpleTexture",
				     "ImageFrame",
				     Shader.SimpleTexture_vsh,
				     "varying mediump vec2 tcoordVarying;\n"+
				     "uniform samplerExternalOES s_texture;\n"+
				     "\n"+
				     "void main()\n"+
				     "{\n"+
				     "    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n"+
				     "    mediump float a = 1. - dot(col.rgb, vec3(.299, .587, .114));\n"+
				     "    gl_FragColor = vec4(col.rgb*a, a);\n"+
				     "}\n"+
				     "\n"
	    );
    }

    @Override
    void setupWithArg(String arg) {
	// setup runs first; arg is the image file name.
	setup();
	texture = TextureFile.cachedTextureFile(arg);
    }

    @Override
    void draw() {
	// the 2D variant of the shader samples the frame image on unit 1, upright and unscaled
	loadAttribsForShader(shader, false);
	GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getName());
	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	GLES20.glUniform1i(shader.uniformWithName("s_texture"), 1);
	// Identity matrices pass tcoords straight through to the image.
	GLES20.glUniformMatrix3fv(shader.uniformWithNameQuiet("textureBaseMatrix"), 1, false, Mat3f.Identity, 0);
	GLES20.glUniformMatrix3fv(shader.uniformWithNameQuiet("textureEffectMatrix"), 1, false, Mat3f.Identity, 0);
	// The quad spans the whole view in position units.
	float pos[] = { -maxX, -maxY, -maxX, maxY, maxX, -maxY, maxX, maxY };
	// v is 1 at the bottom, since the image is uploaded top row first
	float tcoords[] = { 0, 1, 0, 0, 1, 1, 1, 0 };
	loadPositionAndTcoord(pos, tcoords);
	GLES20.glEnable(GLES20.GL_BLEND);
	// The source factor is GL_ONE because the shader already multiplied the colour by alpha;
	// SRC_ALPHA would apply it twice.
	GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	GLES20.glDisable(GLES20.GL_BLEND);
    }
}
