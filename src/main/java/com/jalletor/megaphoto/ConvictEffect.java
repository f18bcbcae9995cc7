/*
 * Sets up the picture effect with a 599×1024 source image, one hole rectangle and face rectangle,
 * an RGB color, a center point, and the two textures it loads.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class ConvictEffect extends PictureEffect {

	@Override
	void setup() {
		super.setup();
		origWidth = 599;
		origHeight = 1024;
		holes[0].holeRect = CGRect.Make(275,98,98,100);
		holes[0].faceRect = CGRect.Make(265,38,119,212);
		color[0] = .24411765f;
		color[1] = .19313726f;
		color[2] = .15686275f;
		centerX = (float) origWidth/2;
		centerY = 256;
		texture = TextureFile.cachedTextureFile("convict-alpha.jpg");
		baseTexture = ThumbnailTexture.textureWithThumbnailFile("convict-thumb.jpg", "convict.jpg");
	}
}
