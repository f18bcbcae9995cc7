/*
 * Configures a picture effect for a 683x1024 image with one face hole, a base color, a centre
 * point and textures.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class WrestlerEffect extends PictureEffect {
    void setup() {
	super.setup();

	origWidth = 683;
	origHeight = 1024;

	// Hole position and size in the image's pixel coordinates, whose size is given by origWidth
	// and origHeight.
	holes[0].holeRect = CGRect.Make(215,  21, 117, 209);
	// The face area is the whole hole.
	holes[0].faceRect = holes[0].holeRect;
	color[0] = .24411765f;
	color[1] = .19313726f;
	color[2] = .15686275f;
	
	centerX = origWidth/2;
	centerY = 256;
	
	texture = TextureFile.cachedTextureFile("wrestler-alpha.jpg");
	baseTexture =  ThumbnailTexture.textureWithThumbnailFile("wrestler-thumb.jpg",
						 "wrestler.jpg");
    }
}
