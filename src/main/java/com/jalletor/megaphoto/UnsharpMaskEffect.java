/*
 * Sharpens the source with an unsharp mask. A separable 5-tap blur is computed at a quarter of the
 * image size through two render textures, and a final pass subtracts a scaled blur from the
 * full-resolution source and amplifies the difference. The textures and blurredFrameNumber are
 * static, so all instances share them, and the blur is redone only when the source frame number
 * changes. setup must run before draw, since draw uses the textures it creates.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.RenderTexture;

public class UnsharpMaskEffect extends StandardEffect {

	Shader renderShader;

	@Override
	boolean needsPreRender() {
		// Returns true only for a CameraSource.
		return (source() instanceof CameraSource);
	}

	static RenderTexture blurTexture, blurTexture2;
	static long blurredFrameNumber;

	void createRenderShader() {
		// Final pass: samples the source through the base and effect matrices and the blur through
		// raw tcoord, then outputs 4*(source - 0.8*blur); where both are 0.5 this gives
		// 4*(0.5-0.4)=0.4, while detail brighter than its blur is boosted.
		renderShader =
            Shader.createShader("MotionBlur", "UnsharpMaskRender",
                                "" +
                    "\n" +
                    "attribute vec4 position;\n" +
                    "attribute vec2 tcoord;\n" +
                    "uniform mat3 textureBaseMatrix;\n" +
                    "uniform mat3 textureEffectMatrix;\n" +
                    "uniform mat4 matrix;\n" +
                    "\n" +
                    "varying vec2 tcoordVarying;\n" +
                    "varying vec2 positionVarying;\n" +
                    "varying vec2 blurTcoordVarying;\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = matrix * position;\n" +
                    "    positionVarying = position.xy;\n" +
                    "    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
                    "    blurTcoordVarying = tcoord;\n" +
                    "}\n" +
                    "\n" +
                    "",
                                "varying mediump vec2 tcoordVarying;\n" +
                    "varying mediump vec2 blurTcoordVarying;\n" +
                    "uniform samplerExternalOES s_texture;\n" +
                    "uniform sampler2D s_blurTexture;\n" +
                    "                                                                                                           \n" +
                    "void main()\n" +
                    "{\n" +
                    "    mediump vec4 col1 = texture2D(s_texture,     tcoordVarying);\n" +
                    "    mediump vec4 col2 = texture2D(s_blurTexture, blurTcoordVarying);\n" +
                    "//    gl_FragColor = step(-.01, col1-col2);\n" +
                    "    gl_FragColor = 4.*(col1-col2*.8);\n" +
                    "//    gl_FragColor = col1*step(-.01, (col1.r+col1.g+col1.b)-(col2.r+col2.g+col2.b));\n" +
                    "}\n" +
                    "\n" +
                    "");
	}

	@Override
	void createShader() {
		// Blur pass: weights .375, .25, .25, .0625 and .0625 (1,4,6,4,1 over 16, summing to 1)
		// taken at 0, ±spacing and ±2*spacing along one axis; draw sets spacing to one texel
		// horizontally, then vertically.
		shader = Shader.createShader("SimpleTexture", "UnsharpMask",
			"" +
			"\n" +
			"attribute vec4 position;\n" +
			"attribute vec2 tcoord;\n" +
			"uniform mat3 textureBaseMatrix;\n" +
			"uniform mat3 textureEffectMatrix;\n" +
			"uniform mat4 matrix;\n" +
			"\n" +
			"varying vec2 tcoordVarying;\n" +
			"varying vec2 baseTcoordVarying;\n" +
			"\n" +
			"void main()\n" +
			"{\n" +
			"    gl_Position = matrix * position;\n" +
			"    baseTcoordVarying = tcoord;\n" +
			"    tcoordVarying =" +
			" (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
			"}\n" +
			"\n" +
			"",
			"varying mediump vec2 tcoordVarying;\n" +
			"uniform highp samplerExternalOES s_texture;\n" +
			"uniform mediump vec2 spacing;\n" +
			"\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = .375*texture2D(s_texture, tcoordVarying) +\n" +
            "                .25*(texture2D(s_texture, tcoordVarying+spacing) +\n" +
            "                     texture2D(s_texture, tcoordVarying-spacing)) +\n" +
            "                .0625*(texture2D(s_texture, tcoordVarying+spacing*2.) +\n" +
            "                       texture2D(s_texture, tcoordVarying-spacing*2.));\n" +
            "}\n");
		// Both programs are built together, since draw uses both.
		createRenderShader();
	}

	@Override
	void draw() {
		loadAttribs();
		float x1 = maxX, y1 = maxY;
		float coord[] = { -x1, -y1, x1, -y1, -x1, y1, x1, y1 };
		float xt[] = { 0, 0, 1, 0, 0, 1, 1, 1 };
		// Blur once per source frame; later draws of the same frame reuse blurTexture2.
		if (blurredFrameNumber != source().frameNumber) {
            // Blur at a quarter of stableSize, or of the live size while a picture or video is
            // being taken; for example 1280x720 gives 320x180, so the horizontal spacing is 1/320.
            CGSize bsize = stableSize;
            if (source().takingPictureOrVideo)
                bsize = size;
            bsize = CGSize.Make(bsize.width/4, bsize.height/4);
            blurTexture.setSize(bsize);
            blurTexture2.setSize(bsize);
			blurTexture.saveAndBind();
			loadAttribs();
			blurTexture.bind();
			GLES20.glUniform1i(shader.uniformWithName("s_texture"), sourceTextureUnit);
			GLES20.glUniform2f(shader.uniformWithName("spacing"), 1/bsize.width, 0);
			loadPositionAndTcoord(coord, xt);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			blurTexture.restore();

			// The second pass reads the horizontal result from blurTexture on unit 1, with an
			// identity base matrix so xt is used unchanged, and blurs vertically into
			// blurTexture2.
			blurTexture2.saveAndBind();
			loadAttribsForShader(shader, false);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTexture.getName());
			GLES20.glUniform1i(shader.uniformWithName("s_texture"), 1);
			GLES20.glUniform2f(shader.uniformWithName("spacing"), 0, 1/bsize.height);
			GLES20.glUniformMatrix3fv(shader.uniformWithName("textureBaseMatrix"), 1, false, Mat3f.Identity, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			blurredFrameNumber = source().frameNumber;
			blurTexture2.restore();
		}
		// The finished blur goes on unit 1 with linear filtering, so the quarter-size image is
		// interpolated when stretched to full size; the source stays on sourceTextureUnit.
		loadAttribsForShader(renderShader);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTexture2.getName());
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glUniform1i(renderShader.uniformWithName("s_texture"), sourceTextureUnit);
        GLES20.glUniform1i(renderShader.uniformWithName("s_blurTexture"), 1);
        float txrot[] = new float[8];
        CGSize msize = size;
        // Blur coordinates come from getTextureCoords, using the output aspect ratio height/width.
        getTextureCoords(txrot, msize.height/msize.width, 1);
		loadPositionAndTcoord(coord, txrot);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	@Override
	void setup() {
		super.setup();
		// The shared textures are created on the first setup only.
		if (blurTexture == null) {
			blurTexture = RenderTexture.cachedRenderTexture();
			blurTexture2  = RenderTexture.cachedRenderTexture();
		}
	}
}
