/*
 * Fills each glasses lens with the shared random-noise texture, shifted by a fresh random offset
 * every frame so it flickers like static.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.RandomTexture;

public class StaticGlassesLensEffect extends GlassesLensEffect {
    @Override
    void loadAttribsForLens(Lens lens) {
        super.loadAttribsForLens(lens, false);
        float texScale[] = new float[9];
        // The scale is the lens size in 512-texel units; the third column, entries 6 and 7, is
        // then overwritten with the random offset.
        texScale[0] = texScale[6] = (float) Math.floor(glasses.size.width) / 512;
        texScale[4] = texScale[7] = glasses.size.height / 512;
        texScale[6] = randomFloat();
        texScale[7] = randomFloat();
        texScale[8] = 1;
        GLES20.glUniformMatrix3fv(shader.uniformWithName("textureEffectMatrix"), 1, false, texScale, 0);
        GLES20.glUniform1i(shader.
                uniformWithName("s_texture"), 2);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        // The noise texture goes on unit 2, matching s_texture above, with linear filtering.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, RandomTexture.randomTexture().getName());
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    }

    @Override
    void setup() {
        if (wasSetup)
            return;
        super.setup();
        shader = textureShader();
    }
}
