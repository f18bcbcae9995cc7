/*
 * Two picture effects on the same 590 by 775 image, chosen by the constructor's type. They share
 * the face rectangle, colour, centre and base texture, and differ only in hole rectangle and mask.
 * multiEffectSetupWithParent turns off the parent's allChildrenGetTouches.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class DucreuxEffect extends PictureEffect {
    int type;

    DucreuxEffect(int t) {
        type = t;
    }

    public static StandardEffect[] multiEffectList() {
        StandardEffect e[] = {
            new DucreuxEffect(0),
            new DucreuxEffect(1)
        };
        return e;
    }

    public static void multiEffectSetupWithParent(MultiEffect parent) {
        parent.allChildrenGetTouches = false;
    }

    @Override
    void setup() {
        super.setup();
        origWidth = 590;
        origHeight = 775;
        if (type == 0) {
            holes[0].faceRect = CGRect.Make(167, 103, 208, 313);
            // Hole y is 300 - 134 = 166 here and 549 - 303 = 246 for any other type, which also
            // has the smaller 71 by 47 hole.
            holes[0].holeRect = CGRect.Make(208, 300-134, 121, 140);
        } else {
            holes[0].holeRect = CGRect.Make(232, 549-303, 71, 47);
            holes[0].faceRect = CGRect.Make(167, 103, 208, 313);
        }
        color[0] = .24901960784313726f;
        color[1] = .2176470588235294f;
        color[2] = .1803921568627451f;
        centerX = origWidth/2;
        centerY = 300;
        if (type == 0)
            texture = TextureFile.cachedTextureFile("ducreux-face-alpha.jpg");
        else
            texture = TextureFile.cachedTextureFile("ducreux-mouth-alpha.jpg");
        baseTexture = ThumbnailTexture.textureWithThumbnailFile(
            "ducreux-thumb.jpg", "ducreux.jpg");
    }

}
