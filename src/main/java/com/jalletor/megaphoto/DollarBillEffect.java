/*
 * Two dollar bill picture effects chosen by the constructor's type. Type 0 uses a 1099 by 480
 * layout with one mask, and any other value uses a 1024 by 447 layout with a mouth mask. Both
 * share one colour base texture. multiEffectSetupWithParent turns off the parent's
 * allChildrenGetTouches.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class DollarBillEffect extends PictureEffect {
    int type;

    DollarBillEffect(int t) {
        type = t;
    }

    public static StandardEffect[] multiEffectList() {
        StandardEffect e[] = {
            new DollarBillEffect(0),
            new DollarBillEffect(1)
        };
        return e;
    }

    public static void multiEffectSetupWithParent(MultiEffect parent) {
        parent.allChildrenGetTouches = false;
    }

    @Override
    void setup() {
        super.setup();
        if (type == 0) {
            origWidth = 1099;
            origHeight = 480;
            // Y values are written as differences: 246 - 120 = 126 for the hole and 226 - 113 =
            // 113 for the face.
            holes[0].holeRect = CGRect.Make(431, 246-120, 226, 278);
            holes[0].faceRect = CGRect.Make(431, 226-113, 226, 339);
        } else {
            origWidth = 1024;
            origHeight = 447;
            holes[0].holeRect = CGRect.Make(502,230,58,33);
            holes[0].faceRect = CGRect.Make(466.107f,291-184.984f,136.198f,241.751f);
        }
        color[0] = .20784313725490196f;
        color[1] = .2f;
        color[2] = .18137254901960784f;
        centerX = origWidth/2;
        centerY = origHeight/2;
        if (type == 0)
            texture = TextureFile.cachedTextureFile("dollar-alpha.jpg");
        else
            texture = TextureFile.cachedTextureFile("dollar-mouth-alpha.jpg");
        baseTexture = ThumbnailTexture.textureWithThumbnailFile(
            "dollar-rgb-thumb.jpg", "dollar-rgb.jpg");
    }
}
