/*
 * Tints the live camera image as a two-tone poster and cuts it to a shape taken from a picture
 * texture. In each fragment, camera pixels whose summed RGB is above a threshold turn red, and the
 * rest turn black. The alpha comes from the picture's red channel: fully transparent where that
 * channel is above 0.98, otherwise 1 minus it. loadAttribs sets the threshold from the source's
 * average brightness, and setup places the picture's face and hole rectangles and loads its
 * textures.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class CheEffect extends PictureEffect {

	/**
	 * Scales the source's average brightness into the shader threshold, so the red/black split
	 * follows the scene's lighting.
	 */
	static float adj = 2.25f;
	
    @Override
    void createShader() {
        // The picture is sampled with its y flipped (1 - y). For example, a picture red value of
        // 0.2 gives alpha 0.8, and 0.99 gives alpha 0.
        shader = Shader.createShader("Picture", "Che",
                "\n" +
                "attribute vec4 position;\n" +
                "attribute vec2 tcoord;\n" +
                "uniform mat3 textureBaseMatrix;\n" +
                "uniform mat3 textureEffectMatrix;\n" +
                "uniform mat4 matrix;\n" +
                "\n" +
                "varying vec2 tcoordCameraVarying;\n" +
                "varying vec2 tcoordPictureVarying;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = matrix * position;\n" +
                "    tcoordCameraVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
                "    tcoordPictureVarying = tcoord;\n" +
                "}\n" +
                "\n",
                "varying mediump vec2 tcoordCameraVarying;\n" +
                "varying mediump vec2 tcoordPictureVarying;\n" +
                "uniform samplerExternalOES s_texture;\n" +
                "uniform sampler2D s_picture;\n" +
                "uniform mediump float threshold;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    mediump vec4 col2 = texture2D(s_picture, vec2(tcoordPictureVarying.x, 1.-tcoordPictureVarying.y));\n" +
                "    \n" +
                "    // can't move texture fetch inside else, or will break in iPad 2 w/ iOS 5\n" +
                "    mediump vec4 col1 = texture2D(s_texture, tcoordCameraVarying);\n" +
                "    \n" +
                "    col1.rgb = (col1.r+col1.g+col1.b > threshold) ? vec3(253./255., 1./255., 0.) : vec3(0.);\n" +
                "    col1.a = (col2.r > .98) ? 0. : 1.-col2.r;\n" +
                "    gl_FragColor = col1;\n" +
                "}\n");
    }

    @Override
    void loadAttribs() {
        super.loadAttribs();
        // Uses the threshold as a sum of three channels. For example, an average of 0.3 gives 2.25
        // × 0.3 = 0.675, so a camera pixel with r+g+b = 0.9 turns red and one at 0.6 turns black.
        GLES20.glUniform1f(shader.uniformWithName("threshold"), adj * source().average);
    }
	
	@Override
	void setup() {
		super.setup();
		
        // Dimensions of the picture in its own pixel units; the face and hole rectangles below are
        // given in the same units.
        origWidth = 757;
        origHeight = 1024;

        holes[0].faceRect = CGRect.Make(105, 119, 574, 776);
        holes[0].holeRect = CGRect.Make(203, 229, 372, 449);
        
        color[0] = color[1] = color[2] = .25f;
        
        centerX = origWidth/2;
        centerY = 450;
        
        texture = TextureFile.cachedTextureFile("che-alpha.jpg");
        
        baseTexture = ThumbnailTexture.textureWithThumbnailFile("che-rgb-thumb.jpg", "che-rgb.jpg");
    	   landscapeScale = 1.0f;
       portraitScale = 1.0f;
	}
}
