/*
 * Posterizes the camera texture into five flat colors by summed brightness, scaled against the
 * parent's textureAverage, with one brightness band drawn as alternating horizontal stripes. The
 * instance that most recently built its shader is kept in a static field.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class ObamaEffect extends StandardEffect {

    /**
     * Assigned in createShader, so it stays null until some instance has built its shader.
     */
    static ObamaEffect theObamaEffect;

    @Override
    void createShader() {
        shader =
                Shader.createShader("SimpleTexture", "Obama",
"\n" +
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
"\n" +
"uniform mediump float adjust;\n" +
"uniform mediump float lineScale;\n" +
"\n" +
"void main()\n" +
"{\n" +
"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
"    mediump float gray = adjust*(col.r+col.g+col.b);\n" +
"    if (gray < .2)\n" +
"        gl_FragColor = vec4(0./255., 50./255., 77./255., 1.);\n" +
"    else if (gray < .4)\n" +
"        gl_FragColor = vec4(215./255., 26./255., 33./255., 1.);\n" +
"    else if (gray < .6)\n" +
"        gl_FragColor = vec4(124./255., 164./255., 174./255., 1.);\n" +
"    else if (gray < .8 && mod(gl_FragCoord.y*lineScale, 2.) < 1.) {\n" +
"        gl_FragColor = vec4(124./255., 164./255., 174./255., 1.);\n" +
"    } else\n" +
"        gl_FragColor = vec4(252./255., 228./255., 168./255., 1.);\n" +
"}\n" +
"\n"
        );
        theObamaEffect = this;
    }

    @Override
    void loadAttribs() {
        super.loadAttribs();
        // Dividing by textureAverage normalizes brightness: if textureAverage were .5, adjust is
        // .3, so a pixel whose r+g+b is 1.5 gets gray .45 and falls in the .4 to .6 band.
        GLES20.glUniform1f(shader.uniformWithName("adjust"), .15f/textureAverage );
        // With lineScale 1, fragment centers at y .5 and 1.5 give mod 2 values .5 and 1.5, so the
        // .6 to .8 band changes color on every pixel row.
        GLES20.glUniform1f(shader.uniformWithName("lineScale"), 1 );
    }

    @Override
    boolean zoomable() {
        return true;
    }

}
