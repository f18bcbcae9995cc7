/*
 * Draws a paper image full screen and then runs the sketch pass over it. Each menu entry differs
 * only in the image file it loads in setup().
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.Texture;
import com.jalletor.megaphoto.texture.TextureFile;

public class PaperSketchEffect extends StandardEffect {
	Texture texture;
	String name;
	
	PaperSketchEffect(String n) {
		name = n;
	}
	
	public static StandardEffect[] multiEffectList() {
		PaperSketchEffect effects[] = new PaperSketchEffect[] {
				new PaperSketchEffect("linedpaper.jpg"),
				new PaperSketchEffect("grungebackground.jpg"),
		};
		return effects;
	}
	
	@Override
	void draw() {
		loadAttribs();
		loadAttribsForShader(shader, false);
		float pos[] = { -maxX, -maxY, maxX, -maxY, -maxX, maxY, maxX, maxY };
		float tcoord[] = { 0, 0, 1, 0, 0, 1, 1, 1 };
		// Rotated mapping: bottom-left gets (1,0) and bottom-right (1,1), so screen x runs along
		// the texture's second axis, turning the paper 90 degrees for landscape output.
		float tcoord2[] = { 1, 0, 1, 1, 0, 0, 0, 1 };
		
		GLES20.glUniform1i(shader.uniformWithName("s_texture"), 1);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
				texture.getName());
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		int textureEffectMatrix = shader.uniformWithName("textureEffectMatrix");
		// Identity texture matrices keep the paper untransformed.
		GLES20.glUniformMatrix3fv(textureEffectMatrix, 1, false, Mat3f.Identity, 0);
		int textureBaseMatrix = shader.uniformWithName("textureBaseMatrix");
		GLES20.glUniformMatrix3fv(textureBaseMatrix, 1, false, Mat3f.Identity, 0);
		
		if (size.width > size.height)
			tcoord = tcoord2;
		loadPositionAndTcoord(pos, tcoord);
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		
		drawSketch(false);
	}
	
	@Override
	void setup() {
		super.setup();
		// Cached file texture; setup() must run before draw() binds it.
		texture = TextureFile.cachedTextureFile(name);
	}
}
