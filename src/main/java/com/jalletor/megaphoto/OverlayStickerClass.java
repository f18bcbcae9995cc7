/*
 * Draws a square sticker that shows the camera picture beneath it, in full color or recolored by
 * the sticker's color, optionally masked by a circular frame texture. Each draw path positions the
 * sticker with loadAttribsForPosition, sets the sampler through loadTexture, then calls
 * drawWithWidth. drawWithWidth derives texture coordinates from the sticker's on-screen corners,
 * so the sticker samples the image at its own location. The type parsed in setupWithArg picks the
 * shader and whether a color matrix is loaded.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.CircleFrameTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class OverlayStickerClass extends StickerClass {
    private int type;

    public static final int OSCTYPE_FULLCOLOR = 0;

    private static final int attribPosition = 0;
    private static final int attribTcoord = 1;
    
    @Override
    public float getAspectRatio() {
        return 1;
    };
    
    @Override
    public boolean isFixedAspectRatio() {
        return false;
    };

    @Override
    public void setupWithArg(String str) {
        super.setup();
        type = Integer.parseInt(str);
    }
    
    private FloatBuffer createFloatBuffer(float[] arr) {
        // Direct buffer in native byte order at four bytes per float, rewound to position 0 so GL
        // reads from the first value.
        FloatBuffer mv = ByteBuffer.allocateDirect(arr.length * 4).
                    order(ByteOrder.nativeOrder()).
                    asFloatBuffer();
        mv.put(arr).position(0);
        return mv;
    }

    @Override
    public void drawIconInView(PhotoBoothView view, CGSize iconSize, float rotation) {
        StandardEffect effect;
        if (type == OSCTYPE_FULLCOLOR)
            effect = SwapColorsEffect.blackAndWhiteEffect();
        else
            effect = StandardEffect.effects.get(0);
        effect.setStableSize(iconSize);
        effect.setSize(iconSize);
        effect.setFullSize(view.getBounds().getSize());
        effect.setScaleFactor(view.getContentScaleFactor());
        effect.setStableScaleFactor(view.getContentScaleFactor());
        effect.draw();
        // At 90% of the icon width, the 1.8 passed below becomes half-extent .9 once drawWithWidth
        // halves it, so the sticker spans -.9 to .9; height is also divided by the width, keeping
        // it square.
        float stickerIconSize = 0.9f*iconSize.getWidth();
        float height = stickerIconSize*getAspectRatio();
        loadAttribsForPosition(new CGPoint(0, 0), 0, iconSize);
        loadTexture();
        drawWithWidth(stickerIconSize*2/iconSize.getWidth(), height*2/iconSize.getWidth(), 0, effect.textureBaseMatrix, new float[] { 1, 1, 1 });
    }

    @Override
    public void drawSticker(Sticker sticker, StandardEffect parent) {
        loadAttribsForPosition(CGPoint.Make(sticker.getX(), sticker.getY()), sticker.getRotation(), parent.size);
        loadTexture();
        drawWithWidth(sticker.getWidth(), sticker.getHeight(), parent.t, parent.textureBaseMatrix, sticker.getColor());
    }

    @Override
    public void drawStickerAt(CGPoint center, float radius, PhotoBoothView view) {
        CGSize viewSize = view.getBounds().getSize();
        // Maps the view point to x in -1..1 and y in units of the view width: a 1000 by 2000 view
        // with center (500, 1500) gives x 0 and y 2 * .5 = 1.
        loadAttribsForPosition(new CGPoint(2*center.getX()/viewSize.getWidth()-1,
                                           viewSize.getHeight()/viewSize.getWidth() *
                                           (2*center.getY()/viewSize.getHeight()-1)), 0, viewSize);
        loadTexture();
        float textureBaseMatrix[] = new float[9];
        int i;
        for (i = 0; i != 9; i++)
            textureBaseMatrix[i] = 0;
        SourceHandler.theHandler().mainSource.loadMatrix(textureBaseMatrix, viewSize);
        float diameter = radius*2;
        // Both sides are divided by the view width, so the diameter is measured as a fraction of
        // it.
        drawWithWidth(diameter/viewSize.getWidth(), diameter/viewSize.getWidth(), 0, textureBaseMatrix, new float[] { 1, 1, 1 });
    }

    public void drawWithWidth(float width, float height, float t, float textureBaseMatrix[], float color[]) {
        width /= 2;
        if (isGrowShrink())
            width *= .9f+.1f*(float) Math.sin(6*t);
        height /= 2;
        float m[] = stickerMatrix();
        float coords[] = { -width, -height,  -width, height,  width, -height,  width, height };
        float tcoords[] = new float[8];
        float xf[] = new float[4];
        float xft[] = new float[4];
        float tr[] = new float[3];
        int i, j;
        // Each corner goes through the sticker matrix and is mapped from -1..1 to 0..1 (a corner
        // at -1,-1 becomes 0,0). Its y is then scaled by yFlip and the result passed through
        // textureBaseMatrix. Index i*4+j*2 writes the corners in the same order as coords, so the
        // triangle strip lines up.
        for (i = 0; i < 2; i++)
            for (j = 0; j < 2; j++) {
                Mat4f.MultiplyVec(m, new float[] { (i == 1) ? width : -width, (j == 1) ? height : -height, 0, 1 }, xf);
                xf[0] = (xf[0]+1)/2;
                xf[1] = (xf[1]+1)/2;
                xft[0] = xf[0];
                xft[1] = xf[1]*SourceHandler.theHandler().mainSource.yFlip;
                xft[2] = 1;
                Mat3f.MultiplyVec3f(textureBaseMatrix, xft, tr);
                tcoords[i*4+j*2  ] = tr[0];
                tcoords[i*4+j*2+1] = tr[1];
            }
        StandardEffect.pfEnableVertexAttribArray(attribTcoord);
        GLES20.glVertexAttribPointer(attribTcoord, 2, GLES20.GL_FLOAT, false, 0, createFloatBuffer(tcoords));
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0,
                createFloatBuffer(coords));
        Shader s = getShader();
        // Faded edges multiply in the circle frame texture on unit 2 with its own full 0..1
        // coordinates; only the full-color type gets an identity color matrix here.
        if (isFadedEdges()) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, CircleFrameTexture.circleFrameTexture().getName());
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glUniform1i(s.uniformWithName("s_frameTexture"), 2);
            StandardEffect.pfEnableVertexAttribArray(s.attributeWithName("tcoordFrame"));
            if (type == OSCTYPE_FULLCOLOR)
                GLES20.glUniformMatrix4fv(s.uniformWithName("colorMatrix"), 1, false, Mat4f.Identity, 0);
            GLES20.glVertexAttribPointer(s.attributeWithName("tcoordFrame"), 2, GLES20.GL_FLOAT, false, 0,
                    createFloatBuffer(new float[] { 0, 0,  0, 1,  1, 0,  1, 1 }));
            StandardEffect.pfEnableVertexAttribArray(s.attributeWithName("tcoordFrame"));
        }
        // Non-full-color stickers get a color matrix built from black and the sticker color.
        if (type != OSCTYPE_FULLCOLOR) {
            float m2[] = new float[16];
            SingleColorEffect.loadColorForMatrix(m2, new float[] { 0, 0, 0 }, color);
            GLES20.glUniformMatrix4fv(s.uniformWithName("colorMatrix"), 1, false, m2, 0);
        }
        if (!shouldSuppressBlending())
            GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);
        StandardEffect.pfDisableVertexAttribArray(attribPosition);
        if (isFadedEdges()) {
            StandardEffect.pfDisableVertexAttribArray(s.attributeWithName("tcoordFrame"));
        }
        StandardEffect.pfDisableVertexAttribArray(attribTcoord);
    }

    @Override
    public Shader getShader() {
        if (isFadedEdges())
            return Shader.multiplyTexturesShader();
        else if (type == OSCTYPE_FULLCOLOR)
            return super.getShader();
        else
            return Shader.getSwapColorsShader();
    }

    @Override
    public int getColorChangeCount() {
        if (type == OSCTYPE_FULLCOLOR)
            return 0;
        else
            return 1;
    }

    @Override
    public void initSticker(Sticker sticker) {
        // Writes 1 into the first three entries of the array getColor returns, so each sticker
        // starts out white.
        float c[] = sticker.getColor();
        c[0] = 1;
        c[1] = 1;
        c[2] = 1;
    }

    public void loadTexture() {
        Shader s = getShader();
        // Points the sampler at texture unit 0 on whichever shader getShader picks for the current
        // type and edge mode.
        GLES20.glUniform1i(s.uniformWithName("s_texture"), 0);
    }
}
