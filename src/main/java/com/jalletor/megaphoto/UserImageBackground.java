/*
 * Draws a user-picked photo from the background photo database as a full-screen background, fitted
 * by getTextureCoords to the screen and image aspect ratios. remove also deletes the file from
 * that database.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.ThumbnailTexture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class UserImageBackground extends Background {
	
    private String file;

	public UserImageBackground(String file) {
		this.file = file;
		// restoreKey embeds the file name, for example UserImageBackground(a.jpg).
		restoreKey = String.format("UserImageBackground(%s)", file);
	}

	@Override
	public void draw() {
		if (shader == null)
			createShader();
		PhotoPickerDB photodb = PhotoPickerDB.theBackgroundPhotoDB();
        super.loadAttribs();
        float thex = maxX;
        float they = maxY;
        float texcoord[] = new float[8];
        ThumbnailTexture tt = photodb.textureForFile(file);
        tt.fullScreen = true;
        CGSize mysize = size;
        getTextureCoords(texcoord, mysize.height/mysize.width,
                tt.getAspectRatio(), 1);
        // The photo is bound on texture unit 2 and s_texture points at that unit; the identity
        // base matrix leaves the computed texture coordinates unchanged.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        tt.loaded();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tt.getName());
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glUniform1i(shader.uniformWithNameQuiet("s_texture"), 2);
        float mat3f[] = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        GLES20.glUniformMatrix3fv(shader.uniformWithNameQuiet("textureBaseMatrix"),
                1, false, mat3f, 0);
        // Positions run top-left, top-right, bottom-left, bottom-right, the zig-zag order a
        // four-vertex triangle strip needs.
        float apos[] = { -thex, they, thex, they, -thex, -they, thex, -they };
        // glVertexAttribPointer reads client arrays from direct, native-order buffers of 8 floats
        // (32 bytes); put advances the position, so it is reset to 0 before GL reads from the
        // start.
        FloatBuffer fb = ByteBuffer.allocateDirect(8*4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(apos);
        ((Buffer) fb).position(0);
        FloatBuffer fb2 = ByteBuffer.allocateDirect(8*4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(texcoord);
        ((Buffer) fb2).position(0);
        GLES20.glVertexAttribPointer(attrib_position, 2,
                GLES20.GL_FLOAT, false, 0, fb);
        GLES20.glVertexAttribPointer(attrib_tcoord, 2,
                GLES20.GL_FLOAT, false, 0, fb2);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	@Override
	public boolean neverUseCamera() { return true; }

	@Override
	public void remove() {
		PhotoPickerDB.theBackgroundPhotoDB().deleteFile(file);
		super.remove();
	}
}
