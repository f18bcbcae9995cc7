/*
 * Shows twelve images as cards on a diagonal that recedes in depth, sliding every card one slot
 * forward per unit of t. It uses the same camera-color, frame-alpha shader as Shuffle3DEffect.
 * createShader picks the twelve image values once; draw slides positions with the fractional part
 * of t and shifts the slot-to-image mapping with its integer part, so each image travels
 * continuously from slot to slot.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.CircleFrameTexture;

public class SimpleMindsEffect extends StandardEffect {
    /**
     * Twelve values from random(), passed to selectTextureForShader to choose each card's image.
     */
    int images[];
    
    @Override
    void createShader() {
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
        images = new int[12];
        for (int i = 0; i != 12; i++)
            images[i] = random();
    }

    @Override
    void draw() {
	loadAttribs();
	GLES20.glActiveTexture(GLES20.GL_TEXTURE0+1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 
                             CircleFrameTexture.circleFrameTexture().getName());
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	GLES20.glUniform1i(shader.uniformWithName("s_texture"), sourceTextureUnit);
	GLES20.glUniform1i(shader.uniformWithName("s_frameTexture"), 1);
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

	pfEnableVertexAttribArray(shader.attributeWithName("tcoordFrame"));

        // ft is the fractional part of t; rn is 12 minus floor(t) mod 12, so 1 to 12: at t 13.25,
        // ft is 0.25 and rn is 11.
        float ft = fmodf(t, 1);
        int rn = 12-(int) fmod((float) Math.floor(t), 12);
        // the first image fades in with the fractional time
        float mat1[] = {
                1f, 0, 0, 0,
                0, 1f, 0, 0,
                0, 0, 1f, 0,
                0f, 0, 0, ft,
        };
        // Uploaded column-major, the last element scales alpha in the shader's vector-times-matrix
        // product, so card 0 goes from transparent to full frame alpha as ft runs from 0 to 1.
        GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1,
                                  false, mat1, 0);
        int i;
        for (i = 0; i != 12; i++) {
            // Each slot moves half a unit in x per unit of t, so at ft 1 slot i reaches where slot
            // i+1 starts; y is minus half of x, keeping cards on a diagonal.
            float x = -maxX+(i-7)*.5f+ft*.5f;
            float y = -x*.5f;
            // The identity matrix is set once at slot 1 and stays in effect for slots 1 to 11, so
            // only slot 0 fades.
            if (i == 1)
        	GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"),
        		1, false, Mat4f.Identity, 0);
            float tex[] = new float[8];
            // When floor(t) grows by one, rn drops by one, so slot i+1 takes the image slot i had
            // and the motion stays continuous.
            selectTextureForShader(
        	    shader, images[(i+rn)%12], tex, size.height/size.width);
            float x0 = x-maxX/3;
            float x1 = x+maxX/3;
            float y0 = y-maxY/3;
            float y1 = y+maxY/3;
            // z0 rises 1.5 per slot and with ft, so slots are drawn from farthest (slot 0, z from
            // -11 to -9.5) to nearest and nearer cards blend over those behind.
            float z0 = -8+(i+ft-2)*1.5f;
            float positions[] = {
                    x0, y1, z0,
                    x1, y1, z0,
                    x0, y0, z0,
                    x1, y0, z0,
            };
            
            posDimension = 3;
            loadPositionAndTcoord(positions, tex);
            float texf[] = {0,0,0,1,1,0,1,1};
            loadVertexFloatAttribBuffer(shader.attributeWithName("tcoordFrame"), 2, 4, texf);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
                GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    void loadMvpMatrix() {
	// Same projection as Shuffle3DEffect, with the camera 4.5 units back in portrait and 6.5
	// otherwise.
	float camera = (fullSize.height > fullSize.width) ? -4.5f : -6.5f;
        Mat4f.LoadPerspective((float) (Math.PI/4), maxX / maxY, 1, 20,
                              mvpMatrix);

        Mat4f.MultTranslationInPlace(mvpMatrix, 0.0f, 0.0f, camera);
        flipYMatrix();
    }
    
    @Override
    boolean needInterFrames() { return true; }
}
