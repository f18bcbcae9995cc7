/*
 * Draws an image frame through a shader that blacks out strongly red pixels. Each of these pixels
 * becomes an all-zero colour, alpha included, and every other pixel is left as sampled. The vertex
 * stage maps texture coordinates through the base and effect matrices. The fragment stage wraps
 * them with fract before sampling the external texture.
 */
package com.jalletor.megaphoto;

public class RedKeyFrame extends ImageFrame {

    @Override
    void createShader() {
	// A pixel is keyed out only when red beats both green and blue by more than 0.1. For example,
	// (0.6, 0.4, 0.3) gives differences of 0.2 and 0.3 and is zeroed, while (0.5, 0.45, 0.1) fails
	// on green and is kept.
	shader = Shader.createShader("SimpleTexture",
				     "RedKeyFrame",
				     "\n"+
				     "attribute vec4 position;\n"+
				     "attribute vec2 tcoord;\n"+
				     "uniform mat3 textureBaseMatrix;\n"+
				     "uniform mat3 textureEffectMatrix;\n"+
				     "uniform mat4 matrix;\n"+
				     "\n"+
				     "varying vec2 tcoordVarying;\n"+
				     "varying vec2 baseTcoordVarying;\n"+
				     "\n"+
				     "void main()\n"+
				     "{\n"+
				     "    gl_Position = matrix * position;\n"+
				     "    baseTcoordVarying = tcoord;\n"+
				     "    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n"+
				     "}\n"+
				     "\n",
				     
				     "varying mediump vec2 tcoordVarying;\n"+
				     "uniform samplerExternalOES s_texture;\n"+
				     "\n"+
				     "void main()\n"+
				     "{\n"+
				     "    mediump vec4 col = texture2D(s_texture, fract(tcoordVarying));\n"+
				     "//    if (col.r > col.g+.1 && col.r > col.b+.1) // this does not work on iPod Touch 4 (5.x?)\n"+
				     "    if (col.r-col.g > .1 && col.r-col.b > .1)\n"+
				     "        col = vec4(0.);\n"+
				     "    gl_FragColor = col;\n"+
				     "}\n"+
				     "\n"
	    );
    }
}
