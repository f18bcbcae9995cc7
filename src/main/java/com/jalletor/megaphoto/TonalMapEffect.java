/*
 * Renders the camera image as patterns read from a dither texture split into eight equal cells
 * across its width. Two instances exist, gray and per-channel colour, and the flag picks which
 * fragment shader is built. Each fragment maps its tone (the RGB average, or each channel on its
 * own) to a pair of neighbouring cells. It samples both cells at a repeating pattern coordinate
 * and blends them by the fractional part. loadAttribs binds the dither texture on unit 1 and
 * uploads ditherMatrix, which scales position by the capped zoom and shifts it by the last tap
 * point.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.TextureFile;

public class TonalMapEffect extends StandardEffect {
	/**
	 * Eight cells side by side; darker tones read cells further to the right.
	 */
	TextureFile ditherTexture;
	float scale;
	/**
	 * Subtracted as the translation in ditherMatrix, which moves the pattern's origin.
	 */
	CGPoint tapPoint;
	boolean color;

	TonalMapEffect(boolean clr) {
		color = clr;
	}
	
	/**
	 * Returns the gray variant first, then the colour one.
	 */
	public static StandardEffect[] multiEffectList() {
		StandardEffect[] e = new StandardEffect[] {
			new TonalMapEffect(false), new TonalMapEffect(true)
		};
		return e;
	}

	@Override void createShader() {
		// Both variants share the vertex shader. Tone t gives off8 = (1-t)*6.99, so t=1 reads cell
		// 0 with blend 0, and t=0 gives 6.99, cell 6 blended 0.99 toward cell 7. For example gray
		// 0.5 gives 3.495: cells 3 and 4, weighted 0.505 and 0.495. pos.x is squeezed into
		// 0.02..0.96 of a cell width, so samples stay inside their cell.
		if (!color)
			shader = Shader.createShader("SimpleTextureWithPosition", "TonalMap",
				 "\nattribute vec4 position;\nattribute vec2 tcoord;\nuniform mat3 textureBaseMatrix;\nuniform mat3 textureEffectMatrix;\nuniform mat4 matrix;\n\nvarying vec4 positionVarying;\nvarying vec2 tcoordVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    tcoordVarying = (textureEffectMatrix * textureBaseMatrix * vec3(tcoord, 1.)).xy;\n    positionVarying = position;\n}\n\n",
				 "varying mediump vec2 tcoordVarying;\n"+
				 "varying mediump vec4 positionVarying;\n"+
				 "uniform samplerExternalOES s_texture;\n"+
				 "uniform sampler2D s_ditherTexture;\n"+
				 "uniform highp mat3 ditherMatrix; // need highp or get artifacts\n"+
				 "                                                                 \n"+
				 "void main()\n"+
				 "{\n"+
				 "    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n"+
				 "    mediump vec2 pos = fract(ditherMatrix * vec3(positionVarying.xy, 1.)).xy;\n"+
				 "    pos.x = .02+.94*pos.x; // 05 works\n"+
				 "    mediump float gray = .333*(col.r+col.g+col.b);\n"+
				 "    mediump float off8 = (1.-gray)*6.99;\n"+
				 "    mediump float off = floor(off8)/8.;\n"+
				 "    mediump float blend = fract(off8);\n"+
				 "    pos.x /= 8.;\n"+
				 "    mediump vec4 kernel1 = texture2D(s_ditherTexture, vec2(off+pos.x, pos.y));\n"+
				 "    mediump vec4 kernel2 = texture2D(s_ditherTexture, vec2(off+pos.x+1./8., pos.y));\n"+
				 "    gl_FragColor = blend*kernel2 + (1.-blend)*kernel1;\n"+
				 "}\n"
				 );
		else
			shader = Shader.createShader("SimpleTextureWithPosition", "TonalMap",
					 "\nattribute vec4 position;\nattribute vec2 tcoord;\nuniform mat3 textureBaseMatrix;\nuniform mat3 textureEffectMatrix;\nuniform mat4 matrix;\n\nvarying vec4 positionVarying;\nvarying vec2 tcoordVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    tcoordVarying = (textureEffectMatrix * textureBaseMatrix * vec3(tcoord, 1.)).xy;\n    positionVarying = position;\n}\n\n",
					 "varying mediump vec2 tcoordVarying;\n"+
					 "varying mediump vec4 positionVarying;\n"+
					 "uniform samplerExternalOES s_texture;\n"+
					 "uniform sampler2D s_ditherTexture;\n"+
					 "uniform highp mat3 ditherMatrix; // need highp or get artifacts\n"+ 
					 "                                                                 \n"+
					 "void main()\n"+
					 "{\n"+
					 "    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n"+
					 "    mediump vec2 pos = fract(ditherMatrix * vec3(positionVarying.xy, 1.)).xy;\n"+
					 "    pos.x = .02+.94*pos.x; // 05 works\n"+
					 "    mediump float off6r = (1.-col.r)*6.99;\n"+
					 "    mediump float offr = floor(off6r)/8.;\n"+
					 "    mediump float blendr = fract(off6r);\n"+
					 "    \n"+
					 "    mediump float off6g = (1.-col.g)*6.99;\n"+
					 "    mediump float offg = floor(off6g)/8.;\n"+
					 "    mediump float blendg = fract(off6g);\n"+
					 "    \n"+
					 "    mediump float off6b = (1.-col.b)*6.99;\n"+
					 "    mediump float offb = floor(off6b)/8.;\n"+
					 "    mediump float blendb = fract(off6b);\n"+
					 "    \n"+
					 "    pos.x /= 8.0;\n"+
					 "    mediump float kernel1r = texture2D(s_ditherTexture, vec2(offr+pos.x, pos.y)).r;\n"+
					 "    mediump float kernel2r = texture2D(s_ditherTexture, vec2(offr+pos.x+1./8., pos.y)).r;\n"+
					 "    mediump float kernel1g = texture2D(s_ditherTexture, vec2(offg+pos.x, pos.y)).g;\n"+
					 "    mediump float kernel2g = texture2D(s_ditherTexture, vec2(offg+pos.x+1./8., pos.y)).g;\n"+
					 "    mediump float kernel1b = texture2D(s_ditherTexture, vec2(offb+pos.x, pos.y)).b;\n"+
					 "    mediump float kernel2b = texture2D(s_ditherTexture, vec2(offb+pos.x+1./8., pos.y)).b;\n"+
					 "    gl_FragColor = vec4(blendr*kernel2r + (1.-blendr)*kernel1r,\n"+
					 "                        blendg*kernel2g + (1.-blendg)*kernel1g,\n"+
					 "                        blendb*kernel2b + (1.-blendb)*kernel1b,\n"+
					 "                        1.);\n"+
					 "}\n"+
					 "                                                                 \n"
					 );

	}

	@Override void loadAttribs() {
		super.loadAttribs();
		
		// The sampler is pointed at unit 1 every frame; until the texture has loaded, binding it
		// and uploading ditherMatrix are skipped.
		GLES20.glUniform1i(shader.uniformWithName("s_ditherTexture"), 1);
		if (!ditherTexture.loaded())
			return;
			
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ditherTexture.getName());
		// Nearest filtering reads dither texels as they are, without mixing in neighbouring
		// texels.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		
		float [] mat = new float[9];
		// scaleFactor is capped at 2, so the pattern repeats at most 4 times per position unit;
		// e.g. scaleFactor 1.5 gives 3 repeats.
		float scale = 2*(Math.min(scaleFactor, 2));
		// Column-major layout: mat[0] and mat[4] are the x and y scale, and mat[6] and mat[7] hold
		// the translation, which the next two lines set to the negated tap point.
		mat[0] = mat[6] = mat[4] = mat[7] = scale;
		mat[6] = -tapPoint.x;
		mat[7] = -tapPoint.y;
		mat[8] = 1;
		int uiLoc = shader.uniformWithName("ditherMatrix");
		GLES20.glUniformMatrix3fv(uiLoc, 1, false, mat, 0);
	}
	
	@Override void setup() {
		super.setup();
		scale = 8;
		tapPoint = new CGPoint(0, 0);
		// May not be loaded yet; loadAttribs checks loaded() before using it.
		ditherTexture = TextureFile.cachedTextureFile("tonalmap1.png");
	}
	
	/**
	 * Takes effect at the next loadAttribs call.
	 */
	@Override void tapAtPoint(CGPoint p) {
		tapPoint = p;
	}
}
