/*
 * Draws a cartoon look: colours are posterized into fixed levels, and pixels on strong edges are
 * painted black. The vertex shader precomputes the eight neighbour texture coordinates one texel
 * step apart and passes each through textureBaseMatrix. The fragment shader runs a Sobel operator
 * on the red channel of those samples and zeroes the colour where the gradient is large.
 * loadAttribs sets the edge threshold, the level count and the texel steps after the base class
 * has loaded its attributes.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class ToonEffect extends StandardEffect {

	@Override void createShader() {
		// Builds the shader from the two source strings declared below.
		shader = Shader.createShader("Toon", "Toon", kGPUImageNearbyTexelSamplingVertexShaderString, kGPUImageToonFragmentShaderString);
	}
	
	@Override void loadAttribs() {
		super.loadAttribs();

		// Pixels whose gradient magnitude reaches 0.2 turn black; a lower value marks more edges.
		int uiLoc = shader.uniformWithName("threshold");
		GLES20.glUniform1f(uiLoc, 0.2f);
		// Ten levels: a channel value of 0.34 becomes floor(3.4+0.5)/10 = 0.3.
		uiLoc = shader.uniformWithName("quantizationLevels");
		GLES20.glUniform1f(uiLoc, 10f);
		// Steps are constants for a 640-wide, 960-high grid and do not follow the size of the
		// source.
		uiLoc = shader.uniformWithName("texelHeight");
		GLES20.glUniform1f(uiLoc, 1/960f);
		uiLoc = shader.uniformWithName("texelWidth");
		GLES20.glUniform1f(uiLoc, 1/640f);
	}
	
	@Override boolean zoomable() {
		return true;
	}
	
	/**
	 * A pre-render pass is requested only when the source is a camera.
	 */
	@Override boolean needsPreRender() {
		return source() instanceof CameraSource;
	}
	
	/**
	 * Offsets are added to tcoord before textureBaseMatrix is applied, so the steps are in
	 * untransformed coordinates. topRight uses (+w, -h) and bottomLeft uses (-w, +h).
	 */
	public final static String kGPUImageNearbyTexelSamplingVertexShaderString = " attribute vec4 position;\n" +
		" attribute vec4 tcoord;\n" +
		" \n" +
		" uniform highp float texelWidth;\n" +
		" uniform highp float texelHeight;\n" +
		" \n" +
		" varying vec2 textureCoordinate;\n" +
		" varying vec2 leftTextureCoordinate;\n" +
		" varying vec2 rightTextureCoordinate;\n" +
		" \n" +
		" varying vec2 topTextureCoordinate;\n" +
		" varying vec2 topLeftTextureCoordinate;\n" +
		" varying vec2 topRightTextureCoordinate;\n" +
		" \n" +
		" varying vec2 bottomTextureCoordinate;\n" +
		" varying vec2 bottomLeftTextureCoordinate;\n" +
		" varying vec2 bottomRightTextureCoordinate;\n" +
		" \n" +
		" uniform mat4 matrix;\n" +
		" uniform highp mat3 textureBaseMatrix;\n" +
		"\n" +
		" void main()\n" +
		" {\n" +
		"     gl_Position = matrix * position;\n" +
		"     \n" +
		"     vec4 inputTextureCoordinate = tcoord;\n" +
		"     \n" +
		"     vec2 widthStep = vec2(texelWidth, 0.0);\n" +
		"     vec2 heightStep = vec2(0.0, texelHeight);\n" +
		"     vec2 widthHeightStep = vec2(texelWidth, texelHeight);\n" +
		"     vec2 widthNegativeHeightStep = vec2(texelWidth, -texelHeight);\n" +
		"     \n" +
		"     textureCoordinate = (textureBaseMatrix * vec3(inputTextureCoordinate.xy, 1.)).xy;\n" +
		"     leftTextureCoordinate = (textureBaseMatrix * vec3(inputTextureCoordinate.xy - widthStep, 1.)).xy;\n" +
		"     rightTextureCoordinate = (textureBaseMatrix * vec3(inputTextureCoordinate.xy + widthStep, 1.)).xy;\n" +
		"     \n" +
		"     topTextureCoordinate = (textureBaseMatrix * vec3(inputTextureCoordinate.xy - heightStep, 1.)).xy;\n" +
		"     topLeftTextureCoordinate = (textureBaseMatrix * vec3(inputTextureCoordinate.xy - widthHeightStep, 1.)).xy;\n" +
		"     topRightTextureCoordinate = (textureBaseMatrix * vec3(inputTextureCoordinate.xy + widthNegativeHeightStep, 1.)).xy;\n" +
		"     \n" +
		"     bottomTextureCoordinate = (textureBaseMatrix * vec3(inputTextureCoordinate.xy + heightStep, 1.)).xy;\n" +
		"     bottomLeftTextureCoordinate = (textureBaseMatrix * vec3(inputTextureCoordinate.xy - widthNegativeHeightStep, 1.)).xy;\n" +
		"     bottomRightTextureCoordinate = (textureBaseMatrix * vec3(inputTextureCoordinate.xy + widthHeightStep, 1.)).xy;\n" +
		" }\n";
	
	/**
	 * Sobel: h is the bottom row minus the top row, v is the right column minus the left, each
	 * weighted 1, 2, 1. thresholdTest is 1 while mag is below threshold and 0 otherwise, so edge
	 * pixels keep only their alpha. A flat region gives h = v = 0 and keeps its posterized colour.
	 * A step in red from 0 on the left to 1 on the right gives v = 4, so that pixel turns black.
	 */
	public final static String kGPUImageToonFragmentShaderString = " precision highp float;\n" +
        " \n" +
        " varying vec2 textureCoordinate;\n" +
        " varying vec2 leftTextureCoordinate;\n" +
        " varying vec2 rightTextureCoordinate;\n" +
        " \n" +
        " varying vec2 topTextureCoordinate;\n" +
        " varying vec2 topLeftTextureCoordinate;\n" +
        " varying vec2 topRightTextureCoordinate;\n" +
        " \n" +
        " varying vec2 bottomTextureCoordinate;\n" +
        " varying vec2 bottomLeftTextureCoordinate;\n" +
        " varying vec2 bottomRightTextureCoordinate;\n" +
        " \n" +
        " uniform samplerExternalOES s_texture;\n" +
        " \n" +
        " uniform highp float intensity;\n" +
        " uniform highp float threshold;\n" +
        " uniform highp float quantizationLevels;\n" +
        " \n" +
        " const highp vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
        " \n" +
        " void main()\n" +
        " {\n" +
        "     vec4 textureColor = texture2D(s_texture, textureCoordinate);\n" +
        "     \n" +
        "     float bottomLeftIntensity = texture2D(s_texture, bottomLeftTextureCoordinate).r;\n" +
        "     float topRightIntensity = texture2D(s_texture, topRightTextureCoordinate).r;\n" +
        "     float topLeftIntensity = texture2D(s_texture, topLeftTextureCoordinate).r;\n" +
        "     float bottomRightIntensity = texture2D(s_texture, bottomRightTextureCoordinate).r;\n" +
        "     float leftIntensity = texture2D(s_texture, leftTextureCoordinate).r;\n" +
        "     float rightIntensity = texture2D(s_texture, rightTextureCoordinate).r;\n" +
        "     float bottomIntensity = texture2D(s_texture, bottomTextureCoordinate).r;\n" +
        "     float topIntensity = texture2D(s_texture, topTextureCoordinate).r;\n" +
        "     float h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;\n" +
        "     float v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;\n" +
        "     \n" +
        "     float mag = length(vec2(h, v));\n" +
        "\n" +
        "     vec3 posterizedImageColor = floor((textureColor.rgb * quantizationLevels) + 0.5) / quantizationLevels;\n" +
        "     \n" +
        "     float thresholdTest = 1.0 - step(threshold, mag);\n" +
        "     \n" +
        "     gl_FragColor = vec4(posterizedImageColor * thresholdTest, textureColor.a);\n" +
        " }\n";
}
