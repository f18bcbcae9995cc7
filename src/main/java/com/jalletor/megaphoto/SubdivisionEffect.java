/*
 * Splits the view into four quadrants, each showing the texture tiled at a different density that
 * keeps doubling over time. createShader builds a shader that repeats the texture through fract
 * and also creates the scale table, so it must run before draw. draw steps the table every 2 time
 * units and animates each quadrant's tiling smoothly within that step.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class SubdivisionEffect extends StandardEffect {
    float scale[], t0;

    void createShader() {
        shader = Shader.createShader("RepeatedTexture",
                "RepeatedTexture",
                "\n"+
                "attribute vec4 position;\n"+
                "attribute vec2 tcoord;\n"+
                "uniform highp mat3 textureBaseMatrix;\n"+
                "uniform mat3 textureEffectMatrix;\n"+
                "uniform mat4 matrix;\n"+
                "\n"+
                "varying highp vec2 tcoordVarying;\n"+
                "\n"+
                "void main()\n" +
                "{\n" +
                "    gl_Position = matrix * position;\n" +
                "    tcoordVarying = (textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
                "}\n" +
                "\n",
                "\n"+
                "varying mediump vec2 tcoordVarying;\n"+
                "uniform samplerExternalOES s_texture;\n"+
                "uniform highp mat3 textureBaseMatrix;\n"+
                "\n"+
                "void main()\n" +
                "{\n" +
                "    gl_FragColor = texture2D(s_texture, (textureBaseMatrix * vec3(fract(tcoordVarying), 1.)).xy);\n" +
                "}\n" +
                "\n");
        scale = new float[] { 1, 2, 4, 8 };
    }

    void draw() {
        int i, j, k;
        // Every 2 time units each scale doubles and 16 wraps to 1, so 1,2,4,8 becomes 2,4,8,16 and
        // then 4,8,16,1.
        if (t > t0+2) {
            for (i = 0; i != 4; i++)
                scale[i] = (scale[i] == 16) ? 1 : scale[i]*2;
            t0 = t;
        }
        float f = (float) (Math.min(t-t0, 2)/2.);
        for (i = 0; i != 2; i++) {
            for (j = 0; j != 2; j++) {
                k = j*2+i;
                // Within a step, s grows from scale to twice scale; for example scale 4 at f = 0.5
                // gives about 5.66. The quadrant at 16 instead shrinks from 16 to 1, which matches
                // its wrap to 1 at the next step.
                float s = scale[k]*(float) Math.pow(2, f);
                if (scale[k] == 16)
                    s = (float) Math.pow(2, (1-f)*4);
                textureEffectMatrix[4] = textureEffectMatrix[0] = s;

                loadAttribs();
                float dx = -maxX+maxX*i;
                float dy = -maxY+maxY*j;
                float realVertices[] = {
                        dx,          dy,
                        dx+maxX*1,   dy,
                        dx,          dy+maxY*1,
                        dx+maxX*1,   dy+maxY*1,
                };
                float texCoords[] = new float[8];
                getTextureCoords(texCoords, size.height/size.width, 1);
                loadPositionAndTcoord(realVertices, texCoords);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
        }
    }

    boolean needInterFrames() { return true; }
}
