package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * Banknote-style engraving: horizontal lines, thicker where the picture is darker, drawn over the
 * engraving texture. The lines are transparent, so the texture shows through them; the rest is
 * white, or the picture's hue at full value in the colour variant.
 */
public class EngravingEffect extends StandardEffect {
    float scale;
    boolean color;
    FileBackground engravingBackground;

    public EngravingEffect() {
        this(false);
    }

    EngravingEffect(boolean clr) {
        color = clr;
    }

    public static StandardEffect[] multiEffectList() {
        return new StandardEffect[] { new EngravingEffect(false), new EngravingEffect(true) };
    }

    @Override
    void createShader() {
        shader = Shader.createShader("SimpleTextureWithPosition", "Engraving",
                Shader.SimpleTextureWithPosition_vsh, Shader.Engraving_fsh);
    }

    @Override
    boolean supportsHighResolution(boolean post) {
        return false;
    }

    @Override
    void draw() {
        // The background is resized on every draw, so it follows changes in this effect's size.
        engravingBackground.copySizeFrom(this);
        engravingBackground.draw();
        // Blending starts only after the opaque background is drawn, so the transparent lines let
        // it show.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        loadAttribs();
        standardDraw();
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    void loadAttribs() {
        super.loadAttribs();
        // Lines are scale view units apart; positions span 2*maxY over the view height.
        GLES20.glUniform1f(shader.uniformWithName("grid"), scale*2*maxY/size.height);
        GLES20.glUniform1f(shader.uniformWithName("adjust"), 0);
        GLES20.glUniform1i(shader.uniformWithName("color"), color ? 1 : 0);
        loadScreenToTextureMatrix();
    }

    @Override
    void rotateBy(float x, float y) {
        // Spreading the fingers widens the lines, kept between 2 and 100 view units apart.
        scale *= (float) Math.exp(y);
        scale = Math.max(2, Math.min(scale, 100));
    }

    @Override
    void setup() {
        super.setup();
        scale = 6;
        // scale is reset on every setup, but the background is built once and reused.
        if (engravingBackground == null) {
            engravingBackground = new FileBackground();
            engravingBackground.setupWithArg("engraving.png,0");
            engravingBackground.createShader();
            // The texture is bound on unit 1; naming that unit keeps the shader's plain 2D variant.
            engravingBackground.sourceTextureUnit = 1;
        }
    }
}
