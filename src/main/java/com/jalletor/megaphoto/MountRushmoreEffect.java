/*
 * Configures a picture effect showing face holes on one background image, in ten variants.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class MountRushmoreEffect extends PictureEffect {
	int type;
	/**
	 * holeCount is fixed at 4 before setup fills holes 0 to 3.
	 */
	MountRushmoreEffect(int tp) {
		type = tp;
		holeCount = 4;
	}
	
	public static StandardEffect[] multiEffectList() {
		return new StandardEffect[] {
				new MountRushmoreEffect(0),
				new MountRushmoreEffect(1),
				new MountRushmoreEffect(2),
				new MountRushmoreEffect(3),
				new MountRushmoreEffect(4),
				new MountRushmoreEffect(5),
				new MountRushmoreEffect(6),
				new MountRushmoreEffect(7),
				new MountRushmoreEffect(8),
				new MountRushmoreEffect(9),
		};
	}

	public static void multiEffectSetupWithParent(MultiEffect eff) {
		eff.allChildrenGetTouches = false;
	}

	public static boolean multiEffectsProOnly() {
		return true;
	}

	@Override
	void setup() {
		super.setup();
		
		origWidth  = 683;
		origHeight = 1023;

		// Each faceRect is 164 by 246 and encloses its holeRect.
		holes[0].holeRect = CGRect.Make(82, 282, 120, 131);
		holes[0].faceRect = CGRect.Make( 54, 231, 164, 246);
		
		holes[1].holeRect = CGRect.Make(236, 363, 111, 124);
		holes[1].faceRect = CGRect.Make(214, 303, 164, 246);
		
		holes[2].holeRect = CGRect.Make(352, 451, 110, 145);
		holes[2].faceRect = CGRect.Make(336, 405, 164, 246);
		
		holes[3].holeRect = CGRect.Make(504, 447, 110, 140);
		holes[3].faceRect = CGRect.Make(474, 403, 164, 246);
		
		// types 4 and 9 show all holes, the others a single one
		holeFirst = holeLast = type%5;
		if (type % 5 == 4) {
			holeFirst = 0;
			holeLast = 3;
		}
		
		cropY1 = 228;
		cropY2 = 784;
		
		color[0] = color[1] = color[2] = 0.31411764f;

		centerX = origWidth/2;
		centerY = 459;
		
		// Types below 5 use the plain alpha texture and 5 to 9 the mouths one, so type 7 shows
		// only hole 2 with the mouths texture.
		if (type < 5) {
		texture = TextureFile.cachedTextureFile("rushmore-alpha.jpg");
		} else {
			texture = TextureFile.cachedTextureFile("rushmore-mouths-alpha.jpg");
		}
		baseTexture = ThumbnailTexture.textureWithThumbnailFile("rushmore-thumb.jpg", "rushmore.jpg");
	}

}
