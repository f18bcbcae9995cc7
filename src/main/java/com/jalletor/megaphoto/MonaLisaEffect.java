/*
 * Sets up the picture effect for a Mona Lisa portrait. The numbers give the face and hole
 * rectangles, crop rows, tint and centre, all in pixels of a 640x960 source image. type chooses
 * between two alpha mask images. The base portrait texture is static, so it is loaded once and
 * shared by every instance, and these variants are pro-only.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class MonaLisaEffect extends PictureEffect {
    int type;
    static ThumbnailTexture monaTexture;

    MonaLisaEffect(int t) {
        type = t;
    }

    public static StandardEffect[] multiEffectList() {
        return new StandardEffect[] { new MonaLisaEffect(0), new MonaLisaEffect(1) };
    }

    public static void multiEffectSetupWithParent(MultiEffect mef) {
        mef.allChildrenGetTouches = false;
    }

    void setup() {
        super.setup();
        origWidth = 640;
        origHeight = 960;
        holes[0].faceRect = CGRect.Make(176, 58, 238, 356);
        holes[0].holeRect = CGRect.Make(219, 169, 147, 161);
        cropY1 = 85;
        cropY2 = 637;
        color[0] = 0.25f;
        color[1] = 165f/800f;
        color[2] = 82f/800f;
        centerX = origWidth/2;
        centerY = 251;
        if (type == 0)
            texture = TextureFile.cachedTextureFile("monalisa-alpha.jpg");
        else
            texture = TextureFile.cachedTextureFile("monalisa-mouth-alpha.jpg");
        // The first setup loads the shared thumbnail texture, and later instances reuse it.
        if (monaTexture == null)
            monaTexture = ThumbnailTexture.textureWithThumbnailFile("monalisa-thumb.jpg", "monalisa.jpg");
        baseTexture = monaTexture;
    }

    public static boolean multiEffectsProOnly() { return true; }
}
