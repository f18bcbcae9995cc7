/*
 * Draws seven copies of the camera image as cards fanned about a pivot below them, taking color
 * from the camera texture and alpha from twice the red channel of the frame texture. draw swings
 * the fan with a sine of animationTime, which advances only while animated is set; tapAtPoint
 * toggles that flag and returnToMenu sets it again. loadMvpMatrix builds the perspective camera
 * that draw then rotates card by card.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.CircleFrameTexture;

public class Shuffle3DEffect extends StandardEffect {
    boolean animated;
    float animationTime;

    @Override
    void createShader() {
	// The fragment shader multiplies the color as a row vector by colorMatrix, so the identity
	// matrix loaded in draw leaves it unchanged.
	shader = Shader.createShader("MultiplyTextures", "MultiplyTextures",
                        "\n" +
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
        // dt accumulates only while animated, so a pause freezes the fan and resuming continues
        // from the same phase.
        if (animated)
            animationTime += dt;
	loadAttribs();
	// The frame texture goes on unit 1, matching the s_frameTexture value set below; the camera
	// texture stays on sourceTextureUnit.
	GLES20.glActiveTexture(GLES20.GL_TEXTURE0+1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 
                             CircleFrameTexture.circleFrameTexture().getName());
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	GLES20.glUniform1i(shader.uniformWithName("s_texture"), sourceTextureUnit);
	GLES20.glUniform1i(shader.uniformWithName("s_frameTexture"), 1);
                // Blending mixes each card with what is behind it by the frame-derived alpha; it
                // is turned off after the loop so later drawing is unaffected.
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

	pfEnableVertexAttribArray(shader.attributeWithName("tcoordFrame"));
        GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, 
                                      false, Mat4f.Identity, 0);

        float rhw = 0;
        int i;
        // rhx swings between -0.4 and 0.4 radians.
        float rhx = (float) Math.sin(animationTime)*.4f;
        float angle = 0;
        float tex[] = new float[8];
        getTextureCoords(tex, size.height/size.width, -1);
        float texf[] = {0,0,0,1,1,0,1,1};
        loadVertexFloatAttribBuffer(shader.attributeWithName("tcoordFrame"), 2, 4, texf);

        for (i = 0; i != 7; i++) {
            // i/2 is integer division, so the angles are rhx times 3, -3, 2, -2, 1, -1, 0: with
            // rhx 0.4, cards 0 and 1 sit at 1.2 and -1.2 and card 6 at 0.
            float newAngle = (i%2 != 0)  ? -rhx*(3-i/2) : rhx*(3-i/2);
            
            // rotate each card around a pivot one unit below its center
            Mat4f.MultTranslationInPlace(mvpMatrix, 0, -1, 0);
            // mvpMatrix keeps every earlier rotation, so only the change from the previous card's
            // angle is applied; since the last angle is 0, the matrix ends with no net rotation,
            // up to rounding.
            Mat4f.MultZRotationInPlace(mvpMatrix, newAngle-angle);
            angle = newAngle;
            Mat4f.MultTranslationInPlace(mvpMatrix, 0, 1, 0);
	    GLES20.glUniformMatrix4fv(shader.uniformWithName("matrix"), 1, false, mvpMatrix, 0);

    	    // rhw stays 0, so every card is a maxX by maxY rectangle centered on the axis at z
    	    // 1.5, with corners in triangle-strip order.
    	    float x0 = -maxX / 2 + rhw;
    	    float x1 = maxX / 2 + rhw;
    	    float y0 = -maxY / 2;
    	    float y1 = maxY / 2;
    	    float z0 = 1.5f;
    	    float positions[] = {
    		    x0, y1, z0,
    		    x1, y1, z0,
    		    x0, y0, z0,
    		    x1, y0, z0,
    	    };
    	    posDimension = 3;

    	    loadPositionAndTcoord(positions, tex);
	
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
                GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    void loadMvpMatrix() {
	// Field of view is a quarter of pi, near plane 1 and far plane 20; the camera moves back 4.5
	// units in portrait and 3.5 otherwise.
	float camera = (fullSize.height > fullSize.width) ? -4.5f : -3.5f;
        Mat4f.LoadPerspective((float) (Math.PI/4), maxX / maxY, 1, 20,
                              mvpMatrix);

        Mat4f.MultTranslationInPlace(mvpMatrix, 0.0f, 0.0f, camera);
        flipYMatrix();
    }

    @Override
    boolean needInterFrames() { return animated; }

    @Override
    void returnToMenu() { animated = true; }
    
    @Override
    void tapAtPoint(CGPoint p) {
        // Each tap pauses or resumes the swing without resetting animationTime.
        animated = !animated;
    }
    
    @Override
    void dragToPoint(CGPoint pt) {
    }
    
}
