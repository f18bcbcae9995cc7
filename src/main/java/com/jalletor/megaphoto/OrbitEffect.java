/*
 * Renders the picture wrapped onto a ball-like disc whose texture scrolls sideways over time, plus
 * four small 3D panes circling it that reuse the disc's texture coordinates. draw advances phase
 * by dt, draws the disc as a 2D strip, then the panes with three-component positions under depth
 * testing. loadMvpMatrix supplies the perspective camera pulled back along z.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class OrbitEffect extends StandardEffect {

    /**
     * rotation turns the sampled texture square about its center, and phase is the horizontal
     * scroll offset wrapped by fmod modulo 1.
     */
    float rotation,phase,phaseSpeed, zoom;

    @Override
    void createShader() {
        // The fragment shader clamps each pixel's distance r from the center to at least .01 so
        // the division stays finite, then remaps it to asin(r/.5), bulging the middle like a ball;
        // at r .25 the offset grows by asin(.5)/.25, about 2.09. fract wraps the samples, and
        // pixels beyond radius .5 are discarded, leaving a disc.
        shader =
                Shader.createShader("GlassTile", "Sphere",
"\n" +
"attribute vec4 position;\n" +
"attribute vec2 tcoord;\n" +
"uniform mat4 matrix;\n" +
"\n" +
"varying vec2 tcoordVarying;\n" +
"\n" +
"void main()\n" +
"{\n" +
"    gl_Position = matrix * position;\n" +
"    tcoordVarying = tcoord;\n" +
"}\n" +
"\n",
"\n" +
"varying mediump vec2 tcoordVarying;\n" +
"uniform samplerExternalOES s_texture;\n" +
"uniform highp mat3 textureBaseMatrix;\n" +
"uniform mediump float phase;\n" +
"uniform mediump float xScale;\n" +
"uniform mediump float yScale;\n" +
"\n" +
"mediump float ballR = .5;\n" +
"\n" +
"void main()\n" +
"{\n" +
"    mediump vec2 tc = vec2(tcoordVarying.x-.5, tcoordVarying.y-.5);\n" +
"    mediump float r = clamp(length(tc), 1e-2, 1e8);\n" +
"    mediump vec4 col = vec4(0., 0., 0., 1.);\n" +
"    mediump float x = r/ballR;\n" +
"    mediump float newR = asin(x);\n" +
"    tc *= newR/r;\n" +
"    gl_FragColor = texture2D(s_texture, (textureBaseMatrix * vec3(fract(tc.x*xScale+.5+phase),\n" +
"                                                                  fract(tc.y*yScale+.5), 1.)).xy);\n" +
"    if (r > ballR)\n" +
"        discard;\n" +
"}\n" +
"\n"
        );
        phaseSpeed = -1;
        zoom = 1;
    }

    @Override
    void draw() {
        // plain mapping
        ((StandardEffect) parentEffect).flags |= 0x100000;
        posDimension = 2;
        loadAttribs();
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glUniform1f(shader.uniformWithName("xScale"), zoom/maxX);
        GLES20.glUniform1f(shader.uniformWithName("yScale"), zoom/maxY);
        // With phaseSpeed -1 the scroll moves backward one full texture width per unit of
        // accumulated dt.
        phase = fmod(phase + dt*phaseSpeed, 1);
        GLES20.glUniform1f(shader.uniformWithName("phase"), phase);
        float coords[] = { -.7f, -.7f,  -.7f, .7f,  .7f, -.7f,  .7f, .7f };
        float tcoords[] = { 0, 0,  0, 1,  1, 0,  1, 1 };
        int vertexCount = 4;
        int mult[] = { 0, 1, -1, 2 };
        int i;
        for (i = 0; i != 4; i++) {
            // Places the four corners around (.5,.5) at radius sqrt(2)/2: with rotation 0, i 0
            // gives angle -pi/4, so cos .707 and sin -.707 map to (0,0), and mult 2 gives 3pi/4,
            // mapping to (1,1), reproducing the default tcoords.
            float r = -rotation-(float) Math.PI/4;
            r += mult[i]*(float) Math.PI*2/4;
            tcoords[i*2  ] = .5f*(1-(float) Math.sqrt(2)*(float) Math.cos(r));
            tcoords[i*2+1] = .5f*(1+(float) Math.sqrt(2)*(float) Math.sin(r));
        }
        loadPositionAndTcoord(coords, tcoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);

        // pane mapping
        float r = 1.5f*t;
        float c = (float) Math.cos(r)*1.25f;
        float s = (float) Math.sin(r)*1.25f;
        float d = .2f;
        float coords3[] = { s-d, -d,  c, s-d,  d,  c, s+d, -d,  c, s+d,  d,  c };
        posDimension = 3;
        loadPositionAndTcoord(coords3, tcoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);

        float coords4[] = { -d, c-d,  s, -d, c+d,  s,  d, c-d,  s,  d, c+d, s};
        loadPositionAndTcoord(coords4, tcoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);

        float coords5[] = { s-d, s-d, -c,  s-d, s+d, -c,  s+d, s-d, -c,  s+d, s+d, -c };
        loadPositionAndTcoord(coords5, tcoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);

        float coords6[] = { c-d, -c-d, -s, c-d, -c+d, -s, c+d, -c-d, -s, c+d, -c+d, -s};
        loadPositionAndTcoord(coords6, tcoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }

    @Override
    void loadMvpMatrix() {
        // Portrait views move the camera further back, 4.5 units instead of 3.5.
        float yoff = (fullSize.height > fullSize.width) ? -4.5f : -3.5f;
        Mat4f.LoadPerspective((float) Math.PI/4, maxX/maxY, 1, 20, mvpMatrix);
        Mat4f.MultTranslationInPlace(mvpMatrix, 0, 0, yoff);

        // no zoom -> ((.5-.5) + 1) = 1, 100% zoom -> ((1-.5) + 1) = 1.5, 80% zoom -> ((.8-.5) + 1) = 1.3
        if (effectMods != null && effectMods.zoom != .5) {
            float xScale = (effectMods.zoom-.5f) + 1;
            Mat4f.MultScaleInPlace(mvpMatrix, xScale, xScale, 1);
        }

        flipYMatrix();
    }
}
