/*
 * Configures a picture effect for one fixed portrait image: its 478 by 716 pixel size, the face
 * and hole rectangles, crop rows, colour and the alpha textures. The two variants differ only in
 * texture: type 1 loads the mouth alpha image and any other type the face one.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class LibertyEffect extends PictureEffect {
    int type;
    public static StandardEffect[] multiEffectList() {
        StandardEffect effects[] = {
            new LibertyEffect(0),
            new LibertyEffect(1)
        };
        return effects;
    }
    
    public static void multiEffectSetupWithParent(MultiEffect parent) {
        // Touches are not handed to every child of the multi-effect.
        parent.allChildrenGetTouches = false;
    }

    public static boolean multiEffectsProOnly() {
        return true;
    }
    
    LibertyEffect(int t) {
        type = t;
    }
    void setup() {
        super.setup();
        origWidth = 478;
        origHeight = 716;
        
        holes[0].faceRect = CGRect.Make(195, 269, 96, 144);
        holes[0].holeRect = CGRect.Make(209, 310, 68, 71);
        cropY1 = 220;
        cropY2 = 528;
        color[0] = 0.115686275f;
        color[1] = 0.17941177f;
        color[2] = 0.1754902f;
        centerX = origWidth/2;
        centerY = origHeight/2;
        if (type == 1)
            texture = TextureFile.cachedTextureFile("liberty-mouth-alpha.jpg");
        else
            texture = TextureFile.cachedTextureFile("liberty-face-alpha.jpg");
        baseTexture = ThumbnailTexture.textureWithThumbnailFile("liberty-thumb.jpg", "liberty.jpg");
    }
}
