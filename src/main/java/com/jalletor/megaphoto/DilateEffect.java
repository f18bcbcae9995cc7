/*
 * Spreads dark areas of the picture: the fragment shader writes the per-channel minimum of a texel
 * and its four neighbours one step away. draw has two paths. The quick one is a single pass
 * straight into the current target. The other runs when fullScreen or bestQuality is set: it
 * renders a half-size pass into one offscreen texture, repeats the filter by swapping two render
 * textures, and then draws the last result scaled up to the bound target. setup must run before
 * draw because it creates both textures; flushCache releases them.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.RenderTexture;

public class DilateEffect extends StandardEffect {
    /**
     * Ping-pong pair for the offscreen passes; after the loop in draw, dilateRenderTexture holds
     * the newest result and dilateRenderTexture2 the previous one.
     */
    RenderTexture dilateRenderTexture, dilateRenderTexture2;
    Shader shader2;
    /**
     * Clear value for the offscreen pass; 1.0 is white, and white never lowers a minimum, so
     * cleared texels read at the edges leave the filter result unchanged.
     */
    float clearCol;
    boolean bestQuality;
    
    @Override
    void createShader() {
	shader = Shader.createShader("SimpleTexture", "Dilate", "\n" +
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
                "    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
                "}\n" +

                "\n",

        	"\n" +
                "varying mediump vec2 tcoordVarying;\n" +
                "uniform samplerExternalOES s_texture;\n" +
                "uniform mediump vec2 downPixel;\n" +
                "uniform mediump vec2 rightPixel;\n" +

                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_FragColor = min(texture2D(s_texture, tcoordVarying),\n" +
                "                   min(texture2D(s_texture, tcoordVarying-downPixel),\n" +
                "                   min(texture2D(s_texture, tcoordVarying+downPixel),\n" +
                "                   min(texture2D(s_texture, tcoordVarying-rightPixel),\n" +
                "                       texture2D(s_texture, tcoordVarying+rightPixel)))));\n" +
                "}\n" +

                "\n");
	clearCol = 1.0f;
    }
    

    @Override
    void draw() {
        // The quick path is taken only when both flags are false; since setup sets bestQuality to
        // true, it needs that flag cleared after setup.
        if (!fullScreen && !bestQuality) {
            loadAttribs();
            loadDownAndRightPixel();
            super.draw();
            return;
        }
        
        // draw at half resolution, repeat the dilation, then scale the result up
        
        // lower-res
        CGSize drawSize = CGSize.Make(stableSize.width/2, stableSize.height/2);
        dilateRenderTexture.setSize(drawSize);
        dilateRenderTexture2.setSize(drawSize);
        
        // First pass: sample the source through the normal attributes and base matrix, and write
        // one filtered frame into the first texture.
        dilateRenderTexture.saveAndBind();
        loadAttribs();
        
        float pos[] = new float[] {
                    -maxX, -maxY,
                    maxX, -maxY,
                    -maxX, maxY,
                    maxX, maxY,
        };
        
        float tc[] = new float[] {
                    0, 0,
                    1, 0,
                    0, 1,
                    1, 1,
        };

        loadDownAndRightPixel();
        
        int iter = 0;
        
        GLES20.glClearColor(clearCol, clearCol, clearCol, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        
        loadPositionAndTcoord(pos, tc);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4*3/3);
        
        dilateRenderTexture.restore();
        
        // The number of extra passes is 0 when only bestQuality is set, 1 on a phone and 3
        // otherwise, so there are 1, 2 or 4 filter passes in all.
        if (fullScreen) {
            iter = (isPhone() ? 1 : 3);
        }
        // Each step swaps the pair, so the previous output (now dilateRenderTexture2) becomes the
        // input and the other texture becomes the target.
        for (int i = 0; i != iter; i++) {
            // flip
            RenderTexture temp = dilateRenderTexture;
            dilateRenderTexture = dilateRenderTexture2;
            dilateRenderTexture2 = temp;
            
            dilateRenderTexture.saveAndBind();
            
            // Only before the first repeat: the offscreen texture already has the source
            // orientation baked in, so the base matrix is reset to identity instead of being
            // applied again.
            if (i == 0) {
                loadAttribsForShader(shader, false);
                loadDownAndRightPixel();
                Mat3f.LoadIdentity(textureBaseMatrix);
                GLES20.glUniformMatrix3fv(shader.uniformWithName("textureBaseMatrix"), 1, false, textureBaseMatrix, 0);
            }
            
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // The intermediate texture is read from texture unit 1, with linear filtering.
            GLES20.glUniform1i(shader.uniformWithName("s_texture"), 1);
	    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dilateRenderTexture2.getName());
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            loadPositionAndTcoord(pos, tc);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4*3/3);
            
            dilateRenderTexture.restore();
        }

        // now try to get it to high-res
        loadAttribsForShader(shader, false);
        // The final pass draws into whatever target was bound before the offscreen work, again
        // with an identity base matrix, sampling the last result on unit 1.
        Mat3f.LoadIdentity(textureBaseMatrix);
        GLES20.glUniformMatrix3fv(shader.uniformWithName("textureBaseMatrix"), 1,
                false, textureBaseMatrix, 0);
        GLES20.glUniform1i(shader.uniformWithName("s_texture"), 1);
        float[] tc2 = new float[8];
        // The height/width ratio lets getTextureCoords fit the half-size result to the output
        // shape; 1080x1920 gives 1.777.
        float aspect = size.height/size.width;
        getTextureCoords(tc2, aspect, 1);
        loadPositionAndTcoord(pos, tc2);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dilateRenderTexture.getName());
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4*3/3);
    }
    
    /**
     * Reports that the effect does not support high resolution, whatever periodic is.
     */
    @Override
    boolean supportsHighResolution(boolean periodic) {
        return false;
    }
    
    @Override
    void flushCache() {
        dilateRenderTexture.flush();
        dilateRenderTexture2.flush();
    }
     
    @Override
    void setup() {
        super.setup();
        bestQuality = true;
        // The null checks keep the cached textures across repeated setup calls instead of taking
        // new ones each time.
        if (dilateRenderTexture == null)
            dilateRenderTexture = RenderTexture.cachedRenderTexture();
        if (dilateRenderTexture2 == null)
            dilateRenderTexture2 = RenderTexture.cachedRenderTexture();
    }

}
