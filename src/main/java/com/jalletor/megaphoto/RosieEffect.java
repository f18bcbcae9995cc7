/*
 * Sets up a picture effect for one portrait of 791×1024. It sets one hole rectangle and one face
 * rectangle, a tint colour, the centre and scale, and then loads a face texture and a
 * thumbnail-backed base texture.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class RosieEffect extends PictureEffect {
    
    void setup() {
	super.setup();
	origWidth = 791;
	origHeight = 1024;
	holes[0].holeRect = CGRect.Make(90, 222, 260, 284);
	holes[0].faceRect = CGRect.Make(67, 71, 324, 576);
	color[0] = .24411765f;
	color[1] = .19313726f;
	color[2] = 40/255f;
	centerX = origWidth/2;
	centerY = 340;
	portraitScale = .9f;
	texture = TextureFile.cachedTextureFile("rosie-face-alpha.jpg");
	baseTexture = ThumbnailTexture.textureWithThumbnailFile("rosie-thumb.jpg", "rosie.jpg");
    }
}
