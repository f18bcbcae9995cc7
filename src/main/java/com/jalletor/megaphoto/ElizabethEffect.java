package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

/**
 * Portrait of Elizabeth; type 0 replaces the whole face and type 1 only the mouth, and both use the
 * same face rect.
 */
public class ElizabethEffect extends PictureEffect {
    int type;

    public ElizabethEffect() {
        // The public constructor gives the whole-face variant.
        this(0);
    }

    ElizabethEffect(int t) {
        type = t;
    }

    public static StandardEffect[] multiEffectList() {
        return new StandardEffect[] { new ElizabethEffect(0), new ElizabethEffect(1) };
    }

    public static void multiEffectSetupWithParent(MultiEffect parent) {
        // Touches are not passed to every child of the MultiEffect.
        parent.allChildrenGetTouches = false;
    }

    @Override
    void setup() {
        super.setup();
        // Rectangles below are in pixels of this 600 by 800 picture.
        origWidth = 600;
        origHeight = 800;
        holes[0].faceRect = CGRect.Make(225, 150, 150, 225);
        // Both holes lie inside faceRect (x 225..375, y 150..375): the face hole is 110 by 140,
        // and the mouth hole is 64 by 40 at y 300.
        if (type == 0)
            holes[0].holeRect = CGRect.Make(245, 200, 110, 140);
        else
            holes[0].holeRect = CGRect.Make(268, 300, 64, 40);
        color[0] = .25f;
        color[1] = .2f;
        color[2] = .16f;
        // 600/2 = 300, so the centre is at (300, 300).
        centerX = origWidth/2;
        centerY = 300;
        if (type == 0)
            texture = TextureFile.cachedTextureFile("elizabeth-face-alpha.jpg");
        else
            texture = TextureFile.cachedTextureFile("elizabeth-mouth-alpha.jpg");
        baseTexture = ThumbnailTexture.textureWithThumbnailFile("elizabeth-thumb.jpg", "elizabeth.jpg");
    }
}
