/*
 * Configures one photo-composite picture with three face holes, or a mouth variant with two holes,
 * and picks which holes are active from the type id. setup fills the face and hole rectangles in
 * the 852 by 1024 original image space and sets holeFirst and holeLast as an inclusive range. It
 * then chooses the matching alpha texture and a shared thumbnail base texture. multiEffectList
 * builds the seven variants, ids 0 through 6.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class AmericanGothicEffect extends PictureEffect {

	int type;

	AmericanGothicEffect(int id) {
		type = id;
		// Three hole slots are requested even for mouth variants, which fill only the first two.
		holeCount = 3;
	}

	public static StandardEffect[] multiEffectList() {
		return new StandardEffect[] { new AmericanGothicEffect(0),
				new AmericanGothicEffect(1), new AmericanGothicEffect(2),
				new AmericanGothicEffect(3), new AmericanGothicEffect(4),
				new AmericanGothicEffect(5), new AmericanGothicEffect(6) };
	}

	public static void multiEffectSetupWithParent(MultiEffect e) {
		// Touches are not handed to every child of the parent multi-effect.
		e.allChildrenGetTouches = false;
	}

	@Override
	void setup() {
		super.setup();
		origWidth = 852;
		origHeight = 1024;
		if (type < 4) {
			// face/hole rects for all three holes
			holes[0].faceRect = CGRect.Make(114, 185, 235, 353);
			holes[0].holeRect = CGRect.Make(153, 275, 137, 186);
			holes[1].faceRect = CGRect.Make(448, 7, 327, 490);
			holes[1].holeRect = CGRect.Make(507, 173, 174, 219);
			holes[2].faceRect = CGRect.Make(306, 55, 152, 270);
			holes[2].holeRect = CGRect.Make(329, 90, 85, 183);
			// Type 2 makes holes 0 and 1 active together; types 0, 1 and 3 each pick a single
			// hole.
			switch (type) {
			case 0:
				holeFirst = (holeLast = 0);
				break;
			case 1:
				holeFirst = (holeLast = 1);
				break;
			case 2:
				holeLast = 1;
				holeFirst = 0;
				break;
			case 3:
				holeFirst = (holeLast = 2);
				break;
			}
		} else {
			// face/hole rects for mouth
			holes[0].holeRect = CGRect.Make(553, 326, 94, 46);
			holes[0].faceRect = CGRect.Make(471.475f, 53.4f, 276.056f, 490);
			holes[1].holeRect = CGRect.Make(192, 401, 71, 40);
			holes[1].faceRect = CGRect.Make(138.054f, 205.8f, 198.873f, 353);
			// Types 4 and 5 pick one mouth each, and type 6 picks both.
			switch (type) {
			case 4:
				holeFirst = (holeLast = 0);
				break;
			case 5:
				holeFirst = (holeLast = 1);
				break;
			case 6:
				holeLast = 1;
				holeFirst = 0;
				break;
			}
		}
		color[0] = .22156863f;
		color[1] = .19019608f;
		color[2] = .16176471f;
		// The horizontal center is half the original width, 426, and the vertical center is fixed
		// at 360.
		centerX = origWidth / 2;
		centerY = 360;
		if (type < 4) {
			texture = TextureFile.cachedTextureFile("american-gothic-alpha.jpg");
		} else {
			// texture for mouth
			texture = TextureFile
					.cachedTextureFile("american-gothic-mouth-alpha.jpg");
		}
		baseTexture = ThumbnailTexture.textureWithThumbnailFile(
				"american-gothic-thumb.jpg", "american-gothic.jpg");
	}
}
