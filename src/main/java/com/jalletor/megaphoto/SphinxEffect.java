/*
 * Defines two sphinx picture effects: one with a large face hole and one with a small mouth hole.
 * multiEffectList offers both together, and the parent is told not to pass touches to every child.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class SphinxEffect extends PictureEffect {
    int type;

    public static StandardEffect[] multiEffectList() {
        return new StandardEffect[]{new SphinxEffect(0), new SphinxEffect(1)};
    }

    public static void multiEffectSetupWithParent(MultiEffect parent) {
        parent.allChildrenGetTouches = false;
    }

    SphinxEffect(int t) {
        type = t;
    }

    @Override
    void setup() {
        super.setup();
        origWidth = 960;
        origHeight = 640;
        // Both types share the face rectangle in the 960 x 640 picture; only the hole rectangle
        // and the alpha texture differ.
        if (type == 0) {
            holes[0].faceRect = CGRect.Make(386.25f, -24.5f, 179, 267);
            holes[0].holeRect = CGRect.Make(414, 52, 116, 122);
        } else {
            holes[0].faceRect = CGRect.Make(386.25f, -24.5f, 179, 267);
            holes[0].holeRect = CGRect.Make(432, 133, 60, 32);
        }
        color[0] = .301f;
        color[1] = .2275f;
        color[2] = .1575f;
        centerY = origHeight / 2f;
        centerX = 579;
        if (type == 0)
            texture = TextureFile.cachedTextureFile("sphinx-alpha.jpg");
        else
            texture = TextureFile.cachedTextureFile("sphinx-mouth-alpha.jpg");
        // Both types share the same RGB base image and its thumbnail.
        baseTexture = ThumbnailTexture.textureWithThumbnailFile("sphinx-rgb-thumb.jpg", "sphinx-rgb.jpg");
    }
}
