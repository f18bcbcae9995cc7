/*
 * Draws the camera image as a turning stack of camera-textured tiles, five depth layers of a 3×3
 * grid, each tile masked by a frame texture through alpha blending. createShader builds a program
 * whose fragment alpha comes from the frame texture, and draw binds both textures, rotates the
 * grid by angle and issues one four-vertex strip per tile. loadMvpMatrix places the stack in front
 * of a perspective camera. The animated flag ties the rest together: while set, draw advances tt
 * and recomputes angle and needInterFrames reports true; tapAtPoint clears it and fixes angle,
 * returnToMenu sets it again.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.CircleFrameTexture;

public class Array3DEffect extends StandardEffect {

	/**
	 * tt is the animation clock in the units of dt; angle is the grid rotation passed to cos and
	 * sin in draw.
	 */
	float tt, angle;
	boolean animated;

	@Override
	void createShader() {
		// Fragment alpha is twice the frame texture's red channel, so the frame texture is the
		// mask for each tile; colorMatrix multiplies the colour as a row vector and draw loads it
		// as the identity.
		shader = Shader.createShader("MultiplyTextures", "MultiplyTextures", 
				"\n"+
				"attribute vec4 position;\n" +
				"attribute vec2 tcoord;\n" +
				"attribute vec2 tcoordFrame;\n" +
				"uniform mat3 textureBaseMatrix;\n" +
				"uniform mat3 textureEffectMatrix;\n" +
				"uniform mat4 matrix;\n" +
	      		"\n" +
				"varying vec2 tcoordCameraVarying;\n" +
				"varying vec2 tcoordFrameVarying;\n" +
	      		"                                                                       \n" +
	      		"void main()\n" +
	      		"{\n" +
	      		"    gl_Position = matrix * position;\n" +
	      		"    tcoordCameraVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
	      		"    tcoordFrameVarying = tcoordFrame;\n" +
	      		"}\n" +
	      		"\n", 
	      		"                                                                                                             \n" +
			    "varying mediump vec2 tcoordCameraVarying;\n" +
			    "varying mediump vec2 tcoordFrameVarying;\n" +
			    "uniform samplerExternalOES s_texture;\n" +
				"uniform sampler2D s_frameTexture;\n" +
				"uniform mediump mat4 colorMatrix;\n" +
				"                                                                                                             \n" +
			    "uniform mediump vec3 color;\n" +
			    "                                                                                                             \n" +
			    "void main()\n" +
			    "{\n" +
			    "    mediump vec4 col2 = texture2D(s_frameTexture, tcoordFrameVarying);\n" +
			    "    mediump vec4 col1 = texture2D(s_texture, tcoordCameraVarying); //  * colorMatrix;\n" +
			    "    gl_FragColor = vec4(col1.rgb, col2.r*2.) * colorMatrix;\n" +
			    "}\n" +
	      		"\n");
		
		animated = true;
	}
	
	@Override
	void draw() {
		if (animated)
			tt += dt;
		float tx, ty;
		loadAttribs();
		
	    // bind frame texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		// Texture unit 1 holds the frame mask while the camera stays on sourceTextureUnit; the two
		// glUniform1i calls tell each sampler which unit to read.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, CircleFrameTexture.circleFrameTexture().getName());
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,	GLES20.GL_LINEAR);
	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	    GLES20.glUniform1i(shader.uniformWithName("s_texture"), sourceTextureUnit);
	    GLES20.glUniform1i(shader.uniformWithName("s_frameTexture"), 1);
	    
	    // Blending uses the shader's alpha so masked areas show the tiles behind; it is turned off
	    // after the loop so later draws are unaffected.
	    GLES20.glEnable(GLES20.GL_BLEND);
	    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	    
	    int pAttr = shader.attributeWithName("tcoordFrame");
	    StandardEffect.pfEnableVertexAttribArray(pAttr);
	    
	    GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, Mat4f.Identity, 0);
	    
	    if (animated)
	    	angle = 3*(float) Math.cos(tt*.5f);
	    float a1 = (float) Math.cos(angle), a2 = (float) Math.sin(angle);
	    float sc = 1.2f;
	    // Each i gives xp and yp in -1..1 for the grid cell and zp in 0..4 for the layer; for
	    // example i=44 gives xp=1, yp=1, zp=4. The cell offset is then rotated by angle and spaced
	    // by sc.
	    for (int i = 0; i != 45; i++) {
	    	int xp = i % 3 - 1;
	    	int yp = (i/3) % 3 - 1;
	    	float xpa = sc*xp*a1 + sc*yp*a2;
	    	float ypa = -sc*xp*a2 + sc*yp*a1;
	    	// Only xp=yp=0 lands exactly on (0,0), since every other offset keeps a nonzero length
	    	// after rotation, so the centre tile is drawn only where zp is 4.
	    	int zp = i/9;
	    	// skip the tile that rotates onto the centre axis, except in the middle layer
	    	if (xpa == 0 && ypa == 0 && zp != 4)
	    		continue;
	    	float[] tdata = new float[8];
	        getTextureCoords(tdata, (float) (size.height/size.width), -1);
	        	    	
	    	// Each quad is centred on its rotated cell with half-extents maxX/2 and maxY/2,
	    	// corners in strip order.
	    	float dx = maxX/2;
	    	float dy = maxY/2;
	    	tx = xpa-dx;
	    	ty = ypa+dy;
	    	float rx = xpa+dx, ry = ypa-dy;
	    	// Layers sit at z = 3*(zp-4), from -12 for zp=0 up to 0 for zp=4.
	    	zp -= 4;
	    	float z = 3*zp;
	    	float ptdata[] = { 
	    			tx, ty, z,
	    			rx, ty, z,
	    			tx, ry, z, 
	    			rx, ry, z 
	    	};

	    	// Positions carry x, y and z here, so the dimension must be set before loading them.
	    	posDimension = 3;
	    	loadPositionAndTcoord(ptdata, tdata);

	    	    	
	    	// The mask covers the whole quad; its second corner changes v where the second
	    	// position changes x, so the mask's axes are swapped relative to the quad.
	    	float[] tdataFrame = {
	    			0, 0,
	    			0, 1,
	    			1, 0,
	    			1, 1,
		        };
	    	
	    	StandardEffect.loadVertexFloatAttribBuffer(pAttr, 2, 4, tdataFrame);
	    	

	    	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	    }
	    
	    GLES20.glDisable(GLES20.GL_BLEND);
	    StandardEffect.pfDisableVertexAttribArray(pAttr);
	}
	
	@Override
	void loadMvpMatrix() {
		// 0.7853982 is π/4. A portrait full size pulls the stack back to 4.5 instead of 3.5, so
		// the deepest layer at -12 ends at -16.5 or -15.5, inside the depth of 20.
		float fval = 0.7853982f;
		float zpos = fullSize.height > fullSize.width ? -4.5f : -3.5f;
	    float aspectRatio = maxX / maxY;
	    float depth = 20f;
	    float depthOfField = 1;
	    
	    Mat4f.LoadPerspective (fval, aspectRatio, depthOfField, depth, mvpMatrix);
	    
	    Mat4f.MultTranslationInPlace(mvpMatrix, 0, 0, zpos);
	    
	    flipYMatrix();
	}
	
	@Override
	boolean needInterFrames() {
		return animated;
	}
	@Override
	void returnToMenu() {
		animated = true;
	}
	@Override
	void tapAtPoint(CGPoint p) {
		animated = false;
		// The tap direction, negated, becomes the fixed rotation; animation stays off until
		// returnToMenu.
		angle = -(float) Math.atan2(p.y, p.x);
	}
}
