/*
 * Keeps a feedback image. At most once per frameDelay, it redraws the previous image slightly
 * enlarged and drifting into a scratch render texture, draws a shape of the live picture on top,
 * then swaps the textures so the result becomes the new history. Every frame then draws the
 * history to the view. multiEffectList yields nine entries: seven pick the shape, one the drift
 * speed and one the delay. setup must run first so the render textures exist.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

import com.jalletor.megaphoto.texture.RenderTexture;
import com.jalletor.megaphoto.texture.Texture;

import java.util.ArrayList;
import java.util.HashMap;

public class TimeDecayEffect extends StandardEffect {
	/**
	 * Holds the value of t at the last feedback pass.
	 */
	float timer;
	RenderTexture renderTexture;

	public static StandardEffect[] multiEffectList() {
		return new StandardEffect[] {
		        newShapeEffect(0),
		        newShapeEffect(1),
		        newShapeEffect(2),
		        newShapeEffect(3),
		        newShapeEffect(4),
		        newShapeEffect(5),
		        newShapeEffect(6),
		        newSpeedEffect(),
		        newLifeEffect()
				};
	}
	
	/**
	 * Sets the shared defaults: shape 0, speed 1 and delay 0.01.
	 */
	public static void multiEffectSetupWithParent(MultiEffect parent) {
		HashMap<String, Attribute> map = new HashMap<>();
		map.put("shape", new Attribute(0));
		map.put("speed1", new Attribute(1));
		map.put("frameDelay", new Attribute(.01f));
		parent.setAttributes(map);
	}
	
	/**
	 * Each shape entry stores its fixed shape number in its own attributes map, under the name
	 * given by attributeName.
	 */
	static TimeDecayEffect newShapeEffect(int n) {
		TimeDecayEffect e = new TimeDecayEffect();
		e.attributeName = "shape";
		e.attributes = new HashMap<>();
		e.attributes.put("shape", new Attribute(n));
		return e;
	}
	
	static TimeDecayEffect newSpeedEffect() {
		TimeDecayEffect e = new TimeDecayEffect();
		e.attributeName = "speed1";
		e.attributeChoices = new ArrayList<>();
		e.attributeChoices.add(new Attribute(0));
		e.attributeChoices.add(new Attribute(1));
		e.attributeChoices.add(new Attribute(3));
		return e;
	}
	
	static TimeDecayEffect newLifeEffect() {
		TimeDecayEffect e = new TimeDecayEffect();
		e.attributeName = "frameDelay";
		e.attributeChoices = new ArrayList<>();
		e.attributeChoices.add(new Attribute(.01f));
		e.attributeChoices.add(new Attribute(.04f));
		e.attributeChoices.add(new Attribute(.1f));
		e.attributeChoices.add(new Attribute(.25f));
		return e;
	}
	
	@Override
	void flushCache() {
		renderTexture.flush();
		
		// The scratch textures are flushed too, because the swaps in draw may have placed this
		// effect's history in either of them.
		RenderTexture.scratchRenderTexture.flush();
		RenderTexture.scratchRenderTexture2.flush();
	}
	
	void doShape() {
		glUniformMatrix3fv(shader.uniformWithNameQuiet("textureBaseMatrix"), 1, false, textureBaseMatrix, 0);
		glUniform1i(shader.uniformWithName("s_texture"), sourceTextureUnit);
		// Gives the angle for the spinning shapes. Because t is doubled, it cycles once every pi
		// units of t.
		float th = (float) fmodf(2*t, (float) (2*Math.PI));
		// Shape values outside 0..6 draw nothing, which leaves only the history.
		switch (attributes.get("shape").intValue) {
		case 0:	drawRectangleAt(CGPoint.Zero(), 1f/3);
			break;
		case 1:	drawSquareAt(CGPoint.Zero(), 1f/3, 0);
			break;
		case 2:	drawSquareAt(CGPoint.Zero(), 1f/3, th);
			break;
		case 3:	drawCircleAt(CGPoint.Zero(), 1f/3, 0);
			break;
		case 4:	drawCircleAt(CGPoint.Zero(), 1f/3, th);
			break;
		case 5:	drawStarAt(CGPoint.Zero(), 1, 0);
			break;
		case 6:	drawStarAt(CGPoint.Zero(), 1, th);
			break;
		}	
	}
	
	@Override
	void draw() {
		CGSize s = stableSize;
		renderTexture.setSize(s);
		RenderTexture rt = fullScreen ? RenderTexture.scratchRenderTexture : RenderTexture.scratchRenderTexture2;
		rt.setSize(s);
		// The final draw binds this texture. It still holds the history from before any swap made
		// on this frame.
		Texture origTex = renderTexture;
		loadAttribs();
		float dd = attributes.get("frameDelay").floatValue;
		// In the small preview, delays under 0.1 are raised to 0.1, except on the entry that picks
		// frameDelay itself.
		if (!fullScreen && dd < .1 && !attributeName.equals("frameDelay"))
			dd = .1f;
		if (t - timer > dd) {
			rt.saveAndBind();
			loadAttribsForShader(shader, false);
			loadMvpMatrix();
			reloadMvpMatrix();
			glUniform1i(shader.uniformWithName("s_texture"), 1);

			glActiveTexture(GL_TEXTURE1);
			glBindTexture(GL_TEXTURE_2D, renderTexture.getName());
			glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MIN_FILTER,GL_LINEAR);
			glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MAG_FILTER,GL_LINEAR);
			float xox = (float) Math.cos(t*3)*.01f;
			float yox = (float) Math.sin(t*3)*.01f;
			float speed = attributes.get("speed1").floatValue;
			xox *= speed;
			yox *= speed;
			float[] pos = { -maxX, -maxY, -maxX, maxY, maxX, -maxY, maxX, maxY };
			float a = .05f;
			float b = .95f;
			// Sampling the old image from 0.05 to 0.95 stretches its middle 90% over the whole
			// target, so history grows about 11% per pass. It also drifts in a circle of radius
			// 0.01 times speed, and speed 0 gives no drift.
			float[] tcoord = { a+xox, a+yox, a+xox, b+yox, b+xox, a+yox, b+xox, b+yox };
			glUniformMatrix3fv(shader.uniformWithNameQuiet("textureBaseMatrix"), 1, false, Mat3f.Identity, 0);
			loadPositionAndTcoord(pos, tcoord);
			glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
			
			loadAttribsForShader(shader, true); // reload
			
			doShape();
			
			rt.restore();
			// The fresh scratch becomes the history, and the old history becomes the next scratch.
			// The scratch fields are static, so the swap changes them for every instance.
			if (fullScreen) {
				RenderTexture tmp = RenderTexture.scratchRenderTexture;
				RenderTexture.scratchRenderTexture = renderTexture;
				renderTexture = tmp;
			} else {
				RenderTexture tmp = RenderTexture.scratchRenderTexture2;
				RenderTexture.scratchRenderTexture2 = renderTexture;
				renderTexture = tmp;
			}
			timer = t;
		} else if (fullScreen) {
			renderTexture.saveAndBind();
			loadMvpMatrix();
			reloadMvpMatrix();
			
			doShape();
			
			renderTexture.restore();
		}
		
		loadAttribsForShader(shader, false);
		loadMvpMatrix();
		reloadMvpMatrix();
		
		glUniform1i(shader.uniformWithName("s_texture"), 1);
		glUniformMatrix3fv(shader.uniformWithNameQuiet("textureBaseMatrix"), 1, false, Mat3f.Identity, 0);

		glActiveTexture(GL_TEXTURE1);
		glBindTexture(GL_TEXTURE_2D, origTex.getName());
		glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MIN_FILTER,GL_LINEAR);
		glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MAG_FILTER,GL_LINEAR);
		float[] pos = { -maxX, -maxY, maxX, -maxY, -maxX, maxY, maxX, maxY };
		float[] tcoord = new float[8];
		// Draws the history over the full view. The texture coordinates come from
		// getTextureCoords, which is given the height-to-width ratios of the view and of the
		// render texture.
		getTextureCoords( tcoord, size.height/size.width, s.height/s.width, 1);
		loadPositionAndTcoord(pos, tcoord);
		glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
	}
	
	@Override
	void setup() {
		super.setup();
		renderTexture = RenderTexture.cachedRenderTexture();
		RenderTexture.createScratchRenderTextures();
	}
}
