/*
 * Fills the PictureEffect setup for two variants of one picture, selected by type: 0 uses the
 * larger face rectangles and face texture, and any other value uses the smaller mouth rectangles
 * and mouth texture. Both share the 822×775 picture size, its centre, one colour and a thumbnail
 * base texture.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class ScreamEffect extends PictureEffect {
    
    int type;
    
    ScreamEffect(int t) {
	type = t;
    }
    
    /**
     * Returns one instance per variant, 0 then 1, for a parent multi-effect to hold.
     */
    public static StandardEffect[] multiEffectList() {
	return new StandardEffect[] { new ScreamEffect(0), new ScreamEffect(1) };
    }
    
    public static void multiEffectSetupWithParent(MultiEffect parent) {
	// Stops every child from receiving touches.
	parent.allChildrenGetTouches = false;
    }
    
    void setup() {
	super.setup();
	// The hole and face rectangles below share this 822×775 coordinate space.
	origWidth  = 822.f;
	origHeight = 775.f;
	if (type == 0) {
	    holes[0].holeRect = CGRect.Make(368, 229, 127, 160);
	    holes[0].faceRect = CGRect.Make(350, 170, 179, 269);
	} else {
	    holes[0].holeRect = CGRect.Make(403, 303,  56,  73);
	    holes[0].faceRect = CGRect.Make(372.074f, 199.063f, 127.703f, 226.673f);
	}
	// Colour channels are given as fractions; 0x10/255 is about 0.063.
	color[0] = 0.19705883f;
	color[1] = 0.1392157f;
	color[2] = 0x10/255.f;
	// The centre follows from the picture size: 411 by 387.5.
	centerX = origWidth/2;
	centerY = origHeight/2;
	
	if (type == 0) {
	    texture = TextureFile.cachedTextureFile("scream-face-alpha.jpg");
	} else {
	    texture = TextureFile.cachedTextureFile("scream-mouth-alpha.jpg");
	}
	baseTexture = ThumbnailTexture.textureWithThumbnailFile("scream-thumb.jpg", "scream.jpg");
    }

}
