/*
 * Draws a texture-backed sticker as an alpha-blended quad: as an icon inside a view, as a placed
 * sticker inside an effect, or at a pixel point in a view. Each path skips drawing while the
 * texture exists but is not yet loaded. It then positions the quad with loadAttribsForPosition,
 * binds the image with loadTexture on unit 1, and builds and draws the geometry with
 * drawWithWidth. With faded edges enabled, getShader switches to the multiply-textures shader, and
 * drawWithWidth adds a circle frame texture on unit 2 with its own coordinates. The optional
 * thumbnail texture is told whether the view is full screen before each draw.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.BaseTexture;
import com.jalletor.megaphoto.texture.CircleFrameTexture;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TextureStickerClass extends StickerClass {

    private BaseTexture texture_;
    private ThumbnailTexture thumbnailTexture;
    
    @Override
    public void drawIconInView(PhotoBoothView view, CGSize size, float t) {
        if (thumbnailTexture != null)
            thumbnailTexture.setFullScreen(false);
        BaseTexture tex = getTexture();
        if (tex != null && !tex.loaded())
            return;
        // Fits the icon into 90% of the width, or less if it would be too tall. For a 100x50 area
        // and aspect ratio 1: maxWidth 90 gives a height of 90, which is over 50, so maxWidth
        // becomes 50 and drawWithWidth gets 50*2/100 = 1.
        float maxWidth = size.width*.9f;
        
        // if the sticker is too tall for the area, scale it down
        if (getAspectRatio()*maxWidth > size.height)
            maxWidth = size.height / getAspectRatio();
        loadAttribsForPosition(new CGPoint(0, 0), 0, size);
        loadTexture();
        drawWithWidth(maxWidth*2f/size.width, t);
    }


    @Override
    public void drawSticker(Sticker sticker, StandardEffect view) {
        BaseTexture tex = getTexture();
        if (thumbnailTexture != null)
            thumbnailTexture.setFullScreen(view.isFullScreen());
        if (tex != null && !tex.loaded())
            return;
        // Sticker position and width are already in effect coordinates, so they are passed through
        // unscaled.
        loadAttribsForPosition(new CGPoint(sticker.getX(), sticker.getY()), sticker.getRotation(), view.getSize());
        loadTexture();
        drawWithWidth(sticker.getWidth(), view.t);
    }

    @Override
    public void drawStickerAt(CGPoint p, float width, PhotoBoothView view) {
        CGSize size = new CGSize(view.getWidth(), view.getHeight());
        BaseTexture tex = getTexture();
        if (tex == null || tex.loaded()) {
            // Converts pixels so x spans -1..1 and y uses the same units as x. For a 100x200 view
            // and p=(50,150): x = 0, y = 2*(300/200-1) = 1. A null texture still draws, matching
            // the other two paths.
            loadAttribsForPosition(new CGPoint(p.x*2/size.width-1, size.height/size.width*(p.y*2/size.height-1)), 0, size);
            loadTexture();
            drawWithWidth(width*2f/size.width, 0);
        }
    }
    
    /**
     * xwidth is the full width; the quad is built from half-extents. Height is width times the
     * aspect ratio, so the aspect ratio is height over width.
     */
    public void drawWithWidth(float xwidth, float t) {
        float flipY = 1.0f;
        float flipX = getFlipX();
        float width = xwidth/2;
        if (isGrowShrink()) {
            // The pulse scales the half-width between 0.8 and 1.0 as sin(6t) swings.
            width *= (float) Math.sin(t*6) * .1f + .9f;
        }
        float height = width*getAspectRatio();
        int left = 0, right = 1;
        // A negative flipX swaps the horizontal texture coordinates and mirrors the image.
        if (flipX < 0) {
            left = 1;
            right = 0;
        }

        // Pairs line up with quadData's vertex order: bottom-left, top-left, bottom-right,
        // top-right, which suits a 4-vertex triangle strip. With flipY at 1, the bottom vertices
        // get v=1 and the top ones v=0.
        float texco[] = {left, flipY, left, 1-flipY, right, flipY, right, 1-flipY };
        // glVertexAttribPointer with a Buffer needs direct native-order memory, and the position
        // is reset because put leaves it at the end.
        FloatBuffer tc = ByteBuffer.allocateDirect(texco.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(texco);
        ((Buffer) tc).position(0);
        
        float quadData[] = { -width, -height, -width, height,
                width, -height, width, height };
        FloatBuffer ib = ByteBuffer.allocateDirect(quadData.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(quadData);
        ((Buffer) ib).position(0);
        
        StandardEffect.pfEnableVertexAttribArray(attrib_tcoord);
        GLES20.glVertexAttribPointer(attrib_tcoord, 2, GLES20.GL_FLOAT, false, 0, tc);
        GLES20.glVertexAttribPointer(attrib_position, 2, GLES20.GL_FLOAT, false, 0, ib);
        Shader shader = getShader();
        // The frame coordinates always cover 0..1 and ignore flipX, so the circular fade does not
        // mirror with the image.
        if (isFadedEdges()) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            BaseTexture ftex = CircleFrameTexture.circleFrameTexture();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ftex.getName());
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            
            int tu = shader.uniformWithName("s_frameTexture");
            GLES20.glUniform1i(tu, 2); /* tex unit 2 */
            
            int tc_attr = shader.attributeWithName("tcoordFrame");
            StandardEffect.pfEnableVertexAttribArray(tc_attr);
            
            // Identity color matrix, leaving the sticker colors unchanged.
            float colorMatrix[] = { 1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1 };
            GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, colorMatrix, 0);
            float txmat[] = { 0,0, 0,1, 1,0, 1,1 };
            FloatBuffer txbuf = ByteBuffer.allocateDirect(txmat.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(txmat);
            ((Buffer) txbuf).position(0);
            GLES20.glVertexAttribPointer(tc_attr, 2, GLES20.GL_FLOAT, false, 0, txbuf);
            StandardEffect.pfEnableVertexAttribArray(tc_attr);
        }
        // Standard alpha-over blending. It is disabled right after the draw so later drawing
        // starts with blending off.
        if (!shouldSuppressBlending())
            GLES20.glEnable(GLES20.GL_BLEND);
        int dstFactor = GLES20.GL_ONE_MINUS_SRC_ALPHA;
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, dstFactor);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);
        
        // Attribute arrays are switched off after the draw so a later draw with a different shader
        // does not inherit them.
        StandardEffect.pfDisableVertexAttribArray(attrib_position);
        if (isFadedEdges()) {
            int tc_attr = shader.attributeWithName("tcoordFrame");
            StandardEffect.pfDisableVertexAttribArray(tc_attr);
        }
        StandardEffect.pfDisableVertexAttribArray(attrib_tcoord);
    }

    @Override
    public float getAspectRatio() {
        return getTexture().getAspectRatio();
    }
    
    @Override
    public Shader getShader() {
        // The same isFadedEdges check drives the frame binding in drawWithWidth, so the shader and
        // the extra texture unit stay in step.
        if (isFadedEdges())
            return Shader.multiplyTexturesShader();
        return super.getShader();
    }

    public BaseTexture getTexture() {
        return texture_;
    }
    
    public ThumbnailTexture getThumbnailTexture() {
        return thumbnailTexture;
    }
    
    /**
     * Does nothing without a texture. Otherwise update runs before binding, the image goes on unit
     * 1 with linear filtering, and s_texture points at that unit.
     */
    public void loadTexture() {
        BaseTexture tex = getTexture();
        if (tex == null)
            return;
        tex.update();
        
        Shader shader = getShader();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.getName());
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        int tu = shader.uniformWithName("s_texture");
        GLES20.glUniform1i(tu, 1); /* tex unit 1 */
    }
    
    public void setTexture(BaseTexture texture) { texture_ = texture; }
    public void setThumbnailTexture(ThumbnailTexture t) { thumbnailTexture = t; }
}
