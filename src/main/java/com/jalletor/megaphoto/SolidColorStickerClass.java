/*
 * Draws an untextured rectangle in a flat colour with the plain colour shader, in three places:
 * the menu icon (grey), the sticker itself (its own colour and size) and the drag preview (a white
 * square). Each caller positions the quad with loadAttribsForPosition, then passes the full width
 * and height to drawWithWidth, which halves them and sets the colour as a constant vertex
 * attribute.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * A plain rectangle in the sticker's colour, which the user can change and stretch.
 */
public class SolidColorStickerClass extends StickerClass {

    @Override
    public int getColorChangeCount() {
        // Exactly one colour of this sticker can be changed.
        return 1;
    }

    @Override
    public boolean isFixedAspectRatio() {
        return false;
    }

    @Override
    public Shader getShader() {
        return Shader.plainColorShader();
    }

    @Override
    public void drawIconInView(PhotoBoothView view, CGSize size, float t) {
        loadAttribsForPosition(new CGPoint(0, 0), 0, size);
        drawWithWidth(1.8f, 1.8f, t, new float[] { .5f, .5f, .5f });
    }

    @Override
    public void drawSticker(Sticker sticker, StandardEffect view) {
        loadAttribsForPosition(new CGPoint(sticker.getX(), sticker.getY()), sticker.getRotation(), view.getSize());
        drawWithWidth(sticker.getWidth(), sticker.getHeight(), view.t, sticker.getColor());
    }

    @Override
    public void drawStickerAt(CGPoint p, float width, PhotoBoothView view) {
        CGSize size = new CGSize(view.getWidth(), view.getHeight());
        // Converts touch pixels to view units: x runs from -1 to 1 across the width, and y is
        // scaled by height/width so its units match x. Example: on a 1080x1920 view, p = (540,
        // 960) maps to (0, 0).
        loadAttribsForPosition(new CGPoint(p.x*2/size.width-1, size.height/size.width*(p.y*2/size.height-1)), 0, size);
        // The pixel width is converted to view units and used for both sides, so the preview is a
        // square.
        drawWithWidth(width*2f/size.width, width*2f/size.width, 0, new float[] { 1, 1, 1 });
    }

    /**
     * Width and height are full extents; with grow-shrink the width pulses like other stickers.
     */
    public void drawWithWidth(float width, float height, float t, float color[]) {
        float w = width/2, h = height/2;
        if (isGrowShrink())
            w *= .9f+.1f*(float) Math.sin(6*t);
        float quad[] = { -w, -h, -w, h, w, -h, w, h };
        Shader s = getShader();
        int colorAttr = s.attributeWithName("color");
        // The colour array is turned off so that the constant value set next applies to every
        // vertex, with alpha fixed at 1.
        StandardEffect.pfDisableVertexAttribArray(colorAttr);
        GLES20.glVertexAttrib4f(colorAttr, color[0], color[1], color[2], 1);
        // The corners are in strip order: (-w,-h), (-w,h), (w,-h), (w,h).
        StandardEffect.loadVertexFloatAttribBuffer(attrib_position, 2, 4, quad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        StandardEffect.pfDisableVertexAttribArray(attrib_position);
    }
}
