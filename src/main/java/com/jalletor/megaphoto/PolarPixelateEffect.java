/*
 * Quantises each fragment's distance from a centre point into rings and samples the texture on the
 * same ray at the ring's outer radius. The ring boundaries move with time t, and a tap moves the
 * centre. loadAttribs sends grid, offset and centre together with the matrix that maps positions
 * back to texture coordinates.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class PolarPixelateEffect extends StandardEffect {
    float grid;
    CGPoint center;
    
    void createShader() {
        // newr = (ceil(r*grid+offset)-offset)/grid; e.g. grid 20, offset 0.5, r 0.12 gives
        // ceil(2.9) = 3 and newr (3-0.5)/20 = 0.125, so the fragment samples 0.125 away along its
        // own direction.
        shader = Shader.createShader("SimpleTextureWithPosition", "PolarPixelate",
                "\nattribute vec4 position;\n" +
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
                "varying mediump vec4 positionVarying;\n" +
                "uniform mediump mat3 screenToTextureMatrix;\n" +
                "uniform samplerExternalOES s_texture;\n" +
                "uniform mediump float grid;\n" +
                "uniform mediump float offset;\n" +
                "uniform mediump vec2 center;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    mediump vec2 tc = positionVarying.xy-center;\n" +
                "    mediump float r = length(tc);\n" +
                "    mediump float newr = (ceil(r*grid+offset)-offset)/grid;\n" +
                "    gl_FragColor = texture2D(s_texture,\n" + 
                "                             (screenToTextureMatrix * vec3(center+tc*newr/r, 1.)).xy);\n" +
                "}\n" +
                "\n");
        // The centre starts at the origin of position space.
        center = new CGPoint(0, 0);
    }
    
    void loadAttribs() {
        super.loadAttribs();
        GLES20.glUniform1f(shader.uniformWithName("grid"), Math.round(grid));
        // offset falls from 1 toward 0 within each unit of t, e.g. t 2.25 gives 0.75, so ring
        // boundaries r*grid = k-offset move outward by one ring per unit of t.
        GLES20.glUniform1f(shader.uniformWithName("offset"), 1-t%1);
        GLES20.glUniform2f(shader.uniformWithName("center"), center.x, center.y);
        loadScreenToTextureMatrix();
    }
    
    void setup() {
        super.setup();
        grid = 20;
    }

    /**
     * The tapped point is stored and sent as the centre on the next loadAttribs.
     */
    void tapAtPoint(CGPoint p) {
        center = p;
    }
}
