/*
 * Configures a picture effect for one fixed scene: source size, a single hole and face rectangle,
 * three color components, a center point, the overlay and thumbnail-backed base textures, and a
 * portrait scale.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class TvGuyEffect extends PictureEffect {
	    
    @Override
    void setup() {
        super.setup();
	origWidth = 1024;
	origHeight = 683;

	holes[0].holeRect = CGRect.Make(527,84,182,199);
	holes[0].faceRect = CGRect.Make(503,-15,225,400);
	color[0] = .24411765f;
	color[1] = .19313726f;
	color[2] = .15686275f;
	centerX = 600; centerY = 340;
	texture = TextureFile.cachedTextureFile("tvguy-alpha.jpg");
	baseTexture = ThumbnailTexture.textureWithThumbnailFile("tvguy-thumb.jpg", "tvguy.jpg");
	portraitScale = .8f;
    }
    
}
