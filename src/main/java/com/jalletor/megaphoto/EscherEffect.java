/*
 * Maps the camera image into a disc of radius 2 in model space. The fragment shader turns each
 * pixel's distance from the centre into a new radius and scales its position by that ratio. It
 * then samples the texture with wraparound, so the image repeats and enlarges toward the rim.
 * Pixels outside the disc, or where the new radius is negative or at least 3, stay black.
 * loadAttribs supplies yScale as maxX/maxY to stretch the vertical axis.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class EscherEffect extends StandardEffect {
    public EscherEffect() {}

    void createShader() {
        String varying = "\nvarying mediump vec4 positionVarying;\n";
        String uniforms = "uniform samplerExternalOES s_texture;\n";
    	// Example: r = 1 gives x = 0.5 and newR = .4*(2*.5*sqrt(.75))/.5 ≈ 0.69. The denominator
    	// 1-2x² turns negative once r passes √2 ≈ 1.41, so those pixels stay black. Adding .0001
    	// to r avoids dividing by zero at the centre. fract after textureBaseMatrix wraps
    	// coordinates into 0..1, which tiles the image.
    	shader = Shader.createShader("SimplePosition", "Escher",
    			// vertex
                "\n" +
                "attribute vec4 position;\n" +
                "uniform mat4 matrix;\n" +
                "\n" +
                "varying vec4 positionVarying;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = matrix * position;\n" +
    	        "    positionVarying = position;\n" +
                "}\n\n", 
    	        
                // fragment
                varying +
                uniforms +
                "uniform highp mat3 textureBaseMatrix;\n" +
                "uniform mediump float yScale;\n" +
                "\n" +
                "mediump float ballR = 2.; // was 1.5\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    mediump vec2 tc = positionVarying.xy;\n" +
                "    mediump float r = length(tc)+.0001;\n" +
                "    mediump vec4 col = vec4(0., 0., 0., 1.);\n" +
                "    if (r < ballR) {\n" +
                "        mediump float x = r/ballR;\n" +
                "        mediump float x2 = x*x;\n" +
                "        mediump float newR = .4*(2.*x*sqrt(1.-x2))/(1.-2.*x2);\n" +
                "        if (newR >= 0. && newR < 3.) {\n" +
                "            tc *= newR/r;\n" +
                "            tc.y *= yScale;\n" +
                "            col = texture2D(s_texture, fract((textureBaseMatrix * vec3(tc.x+.5, tc.y+.5, 1.)).xy));\n" +
                "        }\n" +
                "    }\n" +
                "    gl_FragColor = col;\n" +
                "}\n" +
                "\n"
        	);
    }
    
    void loadAttribs() {
        super.loadAttribs();

        GLES20.glUniform1f(shader.uniformWithName("yScale"), maxX / maxY);
    }
}
