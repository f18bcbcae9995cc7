/*
 * Fills the view with a texture loaded from an image file and, if asked, scrolls it diagonally
 * over time. setupWithArg must run before draw, because it parses a "file,flag" argument into the
 * texture and the animation flag. draw binds that texture to unit 1, fits the texture coordinates
 * to the view and texture aspect ratios, and draws one four-vertex triangle strip.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.TextureFile;

public class FileBackground extends Background {
    private TextureFile texture;
    private boolean animated;

    @Override public void draw() {
        // animated backgrounds scroll the texture offset over time
        this.tOffsetY = this.tOffsetX = animated ? fmodf(this.t/50f, 1f) : 0;
        loadAttribs();
        // The corners run bottom-left, bottom-right, top-left, top-right, so a triangle strip of
        // four vertices covers the whole ±maxX by ±maxY area.
        float vertices[] = {
                -this.maxX, -this.maxY,
                 this.maxX, -this.maxY,
                -this.maxX,  this.maxY,
                 this.maxX,  this.maxY,
        };
        // Texture unit 1 must match the value given to the s_texture sampler just before the draw
        // call.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, this.texture.getName());
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // The v coordinate is flipped: the bottom vertices get v=1 and the top ones v=0.
        float textureCoords[] = {
                0, 1,
                1, 1,
                0, 0,
                1, 0,
        };
        // The cast avoids integer division. For example, 1080x1920 gives h = 1920/1080 ≈ 1.78,
        // which is passed to getTextureCoords with the texture's own aspect ratio before the
        // coordinates are uploaded.
        float h = (float)this.size.height/this.size.width;
        getTextureCoords( textureCoords, h, this.texture.aspectRatio, -1);
        loadPositionAndTcoord( vertices,textureCoords);

        float[] mat3 = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
        GLES20.glUniformMatrix3fv( this.shader.uniformWithNameQuiet( "textureBaseMatrix"), 1, false, mat3, 0);
        GLES20.glUniform1i( this.shader.uniformWithName(  "s_texture"), 1);
        GLES20.glDrawArrays( GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override public void setupWithArg(String arg) {
        super.setup();
        // The argument needs at least two comma-separated parts, such as "sky.png,1". With no
        // comma comps[1] throws ArrayIndexOutOfBoundsException, and a non-integer flag throws
        // NumberFormatException. Any nonzero value turns animation on.
        String[] comps = arg.split(",");
        this.texture = TextureFile.cachedTextureFile(comps[0]);
        this.animated = (Integer.parseInt(comps[1]) != 0);
    }
}
