/*
 * Sets up a picture effect on a 689 by 800 dog image. setup supplies the image size, face and hole
 * rectangles, base colour, centre and textures. cropPhotoForPortrait places the photo in screen
 * coordinates using the size that setup stored.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class DogEffect extends PictureEffect {

    @Override
    void cropPhotoForPortrait(boolean flip, float photoCoords[]) {
        float photoScreenCoords[] = {
            -maxX, -maxY,
            -maxX, maxY,
                maxX, -maxY,
                maxX, maxY,
        };
        if (size.width/size.height > origWidth/origHeight || !flip) {
            // The x extent follows the image aspect at full screen height, while y keeps the
            // screen's -maxY to maxY.
            System.arraycopy(photoScreenCoords, 0, photoCoords, 0, 8);
            float n = maxY*origWidth/origHeight;
            photoCoords[0] = photoCoords[2] = -n;
            photoCoords[4] = photoCoords[6] = n;
            return;
        }
        float cx = 422.5f;
        // sx works out to -(689 - 422.5) / 266.5 = -1, so the right edge sits at x = 1 while the
        // left edge is fixed at -1.5853659; sy sets the top and bottom from the image aspect and
        // that width.
        float sx = -(origWidth-cx)/266.5f;
        float sy = -origHeight/origWidth*(1.5853659f-sx)/2;
        photoCoords[0] = photoCoords[2] = -1.5853659f;
        photoCoords[1] = photoCoords[5] = sy;
        photoCoords[3] = photoCoords[7] = -sy;
        photoCoords[4] = photoCoords[6] = -sx;

        // scale down so the top edge fits the screen height
        if (-sy > maxY) {
            // For example, a top edge at 1.5 with maxY 1 gives scale 2/3 on all eight values,
            // which keeps the shape's proportions.
            float scale = maxY/-sy;
            for (int i = 0; i != 8; i++)
                photoCoords[i] *= scale;
        }
    }

    @Override
    void setup() {
        super.setup();
        origWidth = 689;
        origHeight = 800;
        // The hole's y is written as 160 - 112 = 48, using the same -112 offset as the face's y.
        holes[0].faceRect = CGRect.Make(339, -112, 356, 531);
        holes[0].holeRect = CGRect.Make(406, 160-112, 198, 107);
        color[0] = .2225f;
        color[1] = .1575f;
        color[2] = .085f;
        centerX = origWidth/2;
        centerY = 180;
        texture = TextureFile.cachedTextureFile("dog-alpha.jpg");
        baseTexture = ThumbnailTexture.textureWithThumbnailFile(
            "dog-rgb-thumb.jpg", "dog-rgb.jpg");
    }
}
