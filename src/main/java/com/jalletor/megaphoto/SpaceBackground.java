/*
 * Fills the background in opaque black through a plain-colour shader, then draws the star field at
 * time t on top.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * A black sky with a flat star field drifting down it.
 */
public class SpaceBackground extends Background {
    private StarField starField = new StarField();

    @Override
    protected void createShader() {
        shader = Shader.plainColorShader();
    }

    @Override
    protected void loadAttribs() {
        super.loadAttribs();
        int colorAttrib = shader.attributeWithName("color");
        GLES20.glVertexAttrib4f(colorAttrib, 0, 0, 0, 1);
        // Disabling the array makes every vertex use the constant black set just above.
        GLES20.glDisableVertexAttribArray(colorAttrib);
    }

    @Override
    void draw() {
        super.draw();
        drawStars();
    }

    void drawStars() {
        starField.drawAtTime(t);
    }
}
