package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * A black sky with stars flying toward the viewer; each star that passes the near plane starts
 * again at the far end.
 */
public class Space3DBackground extends SpaceBackground {
    static final int STAR_COUNT = 200;
    static final float SPEED = 20f, NEAR = 1f, FAR = 100f;
    private float stars[] = new float[STAR_COUNT * 3];
    private Shader starShader;

    @Override
    protected void createShader() {
        super.createShader();
        starShader = Shader.createShader("Star2", "Star", Shader.Star2_vsh, Shader.Star_fsh);
    }

    @Override
    void setup() {
        super.setup();
        // spread over the whole depth at first, so the field starts full
        for (int i = 0; i != STAR_COUNT; i++)
            placeStar(i, -NEAR - (FAR - NEAR) * randomFloat());
    }

    // The camera sits at the origin looking down -z.
    private void placeStar(int i, float z) {
        // x and y lie in -25..25.
        stars[i * 3] = (randomFloat() - .5f) * 50;
        stars[i * 3 + 1] = (randomFloat() - .5f) * 50;
        stars[i * 3 + 2] = z;
    }

    @Override
    void drawStars() {
        for (int i = 0; i != STAR_COUNT; i++) {
            // At 20 units per second, a star crosses the 99-unit depth in about 5 s.
            stars[i * 3 + 2] += SPEED * dt;
            // A star that passes the near plane starts again just inside the far plane, so it is
            // not clipped.
            if (stars[i * 3 + 2] > -NEAR)
                placeStar(i, -FAR + .01f);
        }
        float mat[] = new float[16];
        // This is a 45 degree field of view at the view's aspect ratio.
        Mat4f.LoadPerspective((float) Math.PI / 4, maxX / maxY, NEAR, FAR, mat);
        starShader.useProgram(false);
        GLES20.glUniformMatrix4fv(starShader.uniformWithName("matrix"), 1, false, mat, 0);
        GLES20.glUniform1f(starShader.uniformWithName("pointSize"), 2);
        int pos = starShader.attributeWithName("position");
        pfEnableVertexAttribArray(pos);
        loadVertexFloatAttribBuffer(pos, 3, STAR_COUNT, stars);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, STAR_COUNT);
        pfDisableVertexAttribArray(pos);
    }
}
