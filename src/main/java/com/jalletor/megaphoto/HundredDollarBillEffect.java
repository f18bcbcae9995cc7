/*
 * Configures a picture effect on a banknote image in two variants that differ in hole rectangle
 * and overlay texture but share face rectangle, colour, centre and base texture. setup calls the
 * superclass first and then overwrites these fields.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class HundredDollarBillEffect extends PictureEffect {
    int type;
    
    HundredDollarBillEffect(int ttype) {
        type = ttype;
    }
    
    public static StandardEffect[] multiEffectList() {
        return new StandardEffect[] {
                new HundredDollarBillEffect(0),
                new HundredDollarBillEffect(1)
        };
    }
    
    public static void multiEffectSetupWithParent(MultiEffect mparent) {
        // Turns off allChildrenGetTouches on the parent.
        mparent.allChildrenGetTouches = false;
    }
    
    @Override
    void setup() {
        super.setup();
        // centerY follows from origHeight: 432 / 2 = 216.
        origWidth = 1024;
        origHeight = 432;
        if (type == 0)
            holes[0].holeRect = CGRect.Make(372, 79, 203, 242);
        else
            holes[0].holeRect = CGRect.Make(432, 233, 97, 43);
        holes[0].faceRect = CGRect.Make(349, -9, 240, 427);
        color[0] = .20784313725490196f; color[1] = 0.2f; color[2] = 0.18137254901960784f;
        centerX = 444;
        centerY = origHeight/2;
        portraitScale = .5f;
        if (type == 0)
            texture = TextureFile.cachedTextureFile("x100-dollar-bill-face-alpha.jpg");
        else
            texture = TextureFile.cachedTextureFile("x100-dollar-bill-mouth-alpha.jpg");
        baseTexture = ThumbnailTexture.textureWithThumbnailFile("x100-dollar-bill-thumb.jpg", "x100-dollar-bill.jpg");
    }
}
