package com.jalletor.megaphoto;

/**
 * A picture-in-picture sticker: the whole camera image, shrunk into the sticker. Like
 * OverlayStickerClass, argument 0 (the default) shows full colour and 1 a tint of the sticker's
 * colour.
 */
public class SourceStickerClass extends OverlayStickerClass {

    /**
     * The overlay samples the image under each corner; here the texture matrix is composed with
     * the inverse of that corner mapping, so the sticker's corners sample the image's corners.
     */
    @Override
    public void drawWithWidth(float width, float height, float t, float textureBaseMatrix[], float color[]) {
        float m[] = stickerMatrix();
        float yf = SourceHandler.theHandler().mainSource.yFlip;
        float w = width/2, h = height/2;
        // (u, v) in 0..1 across the sticker to the point the overlay feeds the texture matrix
        float a = m[0]*w, b = m[4]*h, c = yf*m[1]*w, d = yf*m[5]*h;
        float e = .5f*(m[12]+1-a-b), f = yf*.5f*(m[13]+1)-.5f*(c+d);
        float det = a*d-b*c;
        // A zero-sized sticker cannot be inverted, so nothing is drawn.
        if (det == 0)
            return;
        // This is the column-major inverse of the affine map u' = a*u+b*v+e, v' = c*u+d*v+f.
        float inverse[] = { d/det, -c/det, 0, -b/det, a/det, 0, (b*f-d*e)/det, (c*e-a*f)/det, 1 };
        float mat[] = new float[9];
        // The inverse applies first, and then the base texture matrix.
        Mat3f.MultiplyMat3f(textureBaseMatrix, inverse, mat);
        super.drawWithWidth(width, height, t, mat, color);
    }
}
