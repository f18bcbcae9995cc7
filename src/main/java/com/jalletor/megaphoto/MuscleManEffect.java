/*
 * Sets up a picture effect on a 1024 by 826 image. It places the hole and face rectangles in that
 * image's pixels and sets an RGB color, a centre point, a portrait scale, and textures loaded from
 * named image files.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class MuscleManEffect extends PictureEffect {
    void setup() {
	super.setup();
	origWidth = 1024;
	origHeight = 826;

	holes[0].holeRect = CGRect.Make(393, 161, 201+2, 203-2+3);
	holes[0].faceRect = CGRect.Make(367+1, 25+3, 254+1, 453);
	color[0] = 0.24411765f;
	color[1] = 0.19313726f;
	color[2] = 0.15686275f;
	centerX = 491;
	centerY = 340;
	portraitScale = (float) 0.8;
	
	texture = TextureFile.cachedTextureFile("muscleman-alpha.jpg");
	baseTexture = ThumbnailTexture.textureWithThumbnailFile("muscleman-thumb.jpg", "muscleman.jpg");
    }
}
