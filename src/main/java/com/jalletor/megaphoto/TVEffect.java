/*
 * Imitates a poor TV picture: the image is drawn as a stack of horizontal bands, each nudged
 * sideways at random, and the shader blends the colour image, its gray version and a random static
 * texture. The constructor picks one of five weight rows. draw jitters a vertical texture offset
 * and the band edges by that row's noise factor. loadAttribs binds the static texture on unit 1
 * with a fresh random offset and uploads the three blend weights.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.RandomTexture;

public class TVEffect extends StandardEffect {
    final int SELECT_COUNT = 5;
    float vx, vy, weights[][];
    int select;

    TVEffect(int s) {
        super();
        // Rows are indexed by select, 0 to 4 as multiEffectList creates them; the fourth column
        // only scales the geometric jitter in draw, and the first three go to the shader.
        weights = new float[][] {
                // weight for color image, weight for gray image, weight for static, noise factor
                { .35f, .35f, .8f, 1 },
                { 1, 0, .8f, .5f },
                { 0, .35f, .8f, 1 },
                { .6f, .24f, .4f, .25f },
                { 1, 0, .6f, .1f },
        };
        select = s;
    }

    public static StandardEffect[] multiEffectList() {

        StandardEffect result[] = new StandardEffect[5];
        int i;
        for (i = 0; i != 5; i++)
            result[i] = new TVEffect(i);
        return result;
    }

    void createShader() {
        shader = Shader.createShader("SimpleTextureWithPosition",
                "TV",
                "\n" +
                        "attribute vec4 position;\n" +
                        "attribute vec2 tcoord;\n" +
                        "uniform mat3 textureBaseMatrix;\n" +
                        "uniform mat3 textureEffectMatrix;\n" +
                        "uniform mat4 matrix;\n" +
                        "\n" +
                        "varying vec4 positionVarying;\n" +
                        "varying vec2 tcoordVarying;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = matrix * position;\n" +
                        "    tcoordVarying = (textureEffectMatrix * textureBaseMatrix * vec3(tcoord, 1.)).xy;\n" +
                        "    positionVarying = position;\n" +
                        "}\n" +
                        "\n",
                "\n" +
                        "varying mediump vec2 tcoordVarying;\n" +
                        "varying mediump vec4 positionVarying;\n" +
                        "uniform samplerExternalOES s_texture;\n" +
                        "uniform sampler2D s_static;\n" +
                        "uniform mediump mat3 staticMatrix;\n" +
                        "uniform mediump vec3 weights;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    mediump vec4 col = texture2D(s_texture, fract(tcoordVarying));\n" +
                        "    mediump float gray = .3333*(col.r+col.g+col.b);\n" +
                        "    mediump vec4 kernel = texture2D(s_static, fract(staticMatrix * vec3(positionVarying.xy, 1.)).xy);\n" +
                        "    // was .35, 1, .8\n" +
                        "    gl_FragColor = weights.x*col+weights.y*vec4(gray, gray, gray, 0.)+weights.z*kernel;\n" +
                        "}\n" +
                        "\n");
    }

    void draw() {
        int i;

        float noiseFactor = weights[select][3];
        // The jitter scales with the noise factor, so row 4 (0.1) shakes ten times less than rows
        // 0 and 2 (1).
        tOffsetY = (randomFloat()-.5f)*.02f*noiseFactor;
        loadAttribs();

        // The band count is 100 or 30; the arrays are sized for 100 so either fits. Row i sits at
        // height -maxY + 2·maxY·i/realCount (with 30 bands, i = 15 lands at 0) and spans the full
        // texture width.
        int realCount = fullScreen ? 100 : 30;
        float realVertices[] = new float[(100+1)*4];
        float texCoords[] = new float[(100+1)*4];
        for (i = 0; i <= realCount; i++) {
            realVertices[i*4+1] = realVertices[i*4+3] = -maxY+maxY*2*i/realCount;
            texCoords[i*4+1] = texCoords[i*4+3] = i/(float) realCount;
            // Only the left edge is random and the right edge follows at the fixed width 2·maxX,
            // so a band slides sideways rather than stretching.
            realVertices[i*4] = -maxX+randomFloat()*0.1f*noiseFactor;
            realVertices[i*4+2] = realVertices[i*4]+maxX*2;
            texCoords[i*4] = 0;
            texCoords[i*4+2] = 1;
        }
        loadPositionAndTcoord(realVertices, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (realCount+1)*2);
    }

    void loadAttribs() {
        super.loadAttribs();
        GLES20.glUniform1i(shader.uniformWithName("s_static"), 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, RandomTexture.randomTexture().getName());
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        float mat[] = new float[9];
        // This is a column-major 3x3: entries 0 and 4 scale the position by width/512 and
        // height/512, and entries 6 and 7 end up random, so the static tiles through fract and
        // moves on every call.
        mat[0] = mat[6]  = (float) Math.floor(size.width)/512;
        mat[4] = mat[7]  = size.height/512;
        mat[6] = randomFloat();
        mat[7] = randomFloat();
        mat[8] = 1;
        GLES20.glUniformMatrix3fv(shader.uniformWithName("staticMatrix"), 1, false, mat, 0);
        GLES20.glUniform3f(shader.uniformWithName("weights"),
                weights[select][0], weights[select][1], weights[select][2]);
    }

    boolean needInterFrames() { return true; }
}
