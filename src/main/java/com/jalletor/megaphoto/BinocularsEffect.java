/*
 * Draws the camera texture as two soft-edged discs side by side. createShader builds a program
 * that copies a per-vertex alpha into the fragment color. draw then sends it two 38-vertex
 * triangle fans, one per eyepiece, with blending on during each fan. Both fans use the same
 * texture coordinates around 0.5,0.5, so the two discs show the same image.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

public class BinocularsEffect extends StandardEffect {
    void createShader() {
	shader = Shader.createShader("MosaicZoomPlain", "MosaicZoomPlain",
"""

attribute vec4 position;
attribute vec2 tcoord;
uniform mat3 textureBaseMatrix;
uniform mat3 textureEffectMatrix;
uniform mat4 matrix;

varying vec2 tcoordVarying;
varying vec2 baseTcoordVarying;

attribute float alpha;
varying mediump float alphaVarying;

void main()
{
    gl_Position = matrix * position;
    baseTcoordVarying = tcoord;
    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;
    alphaVarying = alpha;
}

""",
"""

varying mediump vec2 tcoordVarying;
uniform samplerExternalOES s_texture;
varying mediump float alphaVarying;

void main()
{
    mediump vec4 col = texture2D(s_texture, tcoordVarying);
    col.a = alphaVarying;
    gl_FragColor = col;
}

""");
    }
    
    void draw() {
        loadAttribs();
        int i, j;
	float c, s, xrad, yrad;
        float[] vertices = new float[76];
        float[] tcoord = new float[76];
        float[] alpha = new float[19*2];

        // Views wider than 1.4 times their height get radius .7, others .5.
        if (size.width > size.height*1.4f)
            xrad = .7f;
        else
            xrad = .5f;

        yrad = xrad;

        // Centers land at -off and +off, so each disc's outer edge touches -maxX or +maxX.
        float off = maxX-xrad;
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        for (i = 0; i != 2; i++) {
            // circle center, left side first, then right side
            vertices[0] = (i-.5f)*off*2;
            vertices[1] = 0;
            tcoord[0] = .5f;
            tcoord[1] = .5f;
            // Alpha falls linearly from 2 at the center to 0 on the rim, so it stays at or above 1
            // over the inner half of the radius and fades only in the outer half.
            alpha[0] = 2;
            // j runs to 36 inclusive so the last rim vertex repeats the first and closes the fan:
            // 1 center plus 37 rim vertices gives 38, which fills the 76-float arrays.
            for (j = 0; j <= 36; j++) {
                double ang = j * (float) Math.PI * 2 / 36;
                c = (float) Math.cos(ang);
                s = (float) Math.sin(ang);
                vertices[j*2+2] = c * xrad + vertices[0];
                vertices[j*2+3] = s * yrad + vertices[1];
                tcoord[j*2+2] = c*.5f/maxX+.5f;
                tcoord[j*2+3] = s*.5f/maxY+.5f;
                alpha[j+1] = 0;
            }
            loadPositionAndTcoord(vertices, tcoord);
            loadVertexFloatAttribBuffer(shader.attributeWithName("alpha"), 1, 38, alpha);
            glEnable(GL_BLEND);
            pfEnableVertexAttribArray(shader.attributeWithName("alpha"));
            glDrawArrays(GL_TRIANGLE_FAN, 0, alpha.length);
            pfDisableVertexAttribArray(shader.attributeWithName("alpha"));
            glDisable(GL_BLEND);
        }
        glDisable(GL_DEPTH_TEST);
    }

}
