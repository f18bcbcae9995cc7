/*
 * Two variants of one picture effect, set up in the 832x1024 pixel space of the base image; type 0
 * and type 1 differ in their face and hole rectangles and in the alpha texture they load.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class UncleSamEffect extends PictureEffect {
	
	int type;
	
    UncleSamEffect(int atype) {
        type = atype;
    }
    
    public static StandardEffect[] multiEffectList() {
    	return new StandardEffect[] { new UncleSamEffect(0), new UncleSamEffect(1) };
    }

    /**
     * The parent multi-effect does not pass touches to every child.
     */
    public static void multiEffectSetupWithParent(MultiEffect eff1) {
		eff1.allChildrenGetTouches = false;
    }

	@Override
	void setup() {
		super.setup();

		origWidth = 832;
		origHeight = 1024;

		if (type == 0) {
			holes[0].faceRect = CGRect.Make(278, 98, 277, 415);
			holes[0].holeRect = CGRect.Make(323, 230, 179, 174);
		} else {
			holes[0].faceRect = CGRect.Make(315.199f,115.6f,233.803f,415.00f);
			holes[0].holeRect = CGRect.Make(373, 343, 101, 58);
		}
		color[0] = 0.244117647f;
		color[1] = 0.193137255f;
		color[2] = 0.156862745f;
		// The center is at x 416, half of 832, and y 340, in the same pixel space as the
		// rectangles.
		centerX = origWidth/2;

		centerY = 340;

		if (type == 0)
			texture =
				TextureFile.cachedTextureFile("UncleSam-face-alpha.jpg");
		else
			texture =
				TextureFile.cachedTextureFile("UncleSam-mouth-alpha.jpg");
		baseTexture =
			ThumbnailTexture.textureWithThumbnailFile("UncleSam-thumb.jpg",
													  "UncleSam.jpg");
	}
}
