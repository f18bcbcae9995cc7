/*
 * Sets up a face-in-hole picture effect in two variants. Type 0 uses a 1392x960 frame with a large
 * hole, and every other type uses a 300x207 frame with a small hole and a different alpha texture.
 * Both variants share the tint and the base texture. multiEffectList supplies one instance of
 * each, and multiEffectSetupWithParent turns off touch delivery to a multi-effect's children.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class BabyEffect extends PictureEffect
{
    BabyEffect(int t) {
	type = t;
    }
    
    public static StandardEffect[] multiEffectList() {
	BabyEffect effect_list[] = { 
	    new BabyEffect(0),
	    new BabyEffect(1),
	};
	return effect_list;
    }
    
    public static void multiEffectSetupWithParent(MultiEffect e) {
	e.allChildrenGetTouches = false;
    }

    @Override
    void setup() {
	super.setup();
	origWidth = 1392;
	origHeight = 960;
	// Any type other than 0 takes the else branch and overrides the frame size that was just set.
	if (type == 0) {
	    holes[0].faceRect = CGRect.Make(421.15f, 34f, 560.48f, 838.788f);
	    holes[0].holeRect = CGRect.Make(556, 295, 312, 338);
	} else {
	    origWidth = 300;
	    origHeight = 207;
	    holes[0].holeRect = CGRect.Make(128, 104, 47, 30);
	    holes[0].faceRect = CGRect.Make(112.827f, 31.8734f, 84.9078f, 150.711f);
	}
	color[0] = 0.25f;
	color[1] = 0.22475f;
	color[2] = 0.169f;
	// These lines come after the branch, so they use whichever frame size it chose, e.g. 696 and
	// 480 for type 0.
	centerX = origWidth/2;
	centerY = origHeight/2;
	if (type == 0)
	    texture = TextureFile.cachedTextureFile("baby-alpha.jpg");
	else
	    texture = TextureFile.cachedTextureFile("baby-mouth-alpha.jpg");

	baseTexture = ThumbnailTexture.textureWithThumbnailFile("baby-rgb-thumb.jpg", "baby-rgb.jpg");
    }

    int type;
}
