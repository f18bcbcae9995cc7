package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.RenderTexture;

/**
 * A square sticker showing a registered effect, named by its class, e.g.
 * "EffectStickerClass(DitherEffect)". The effect is drawn into a scratch texture each time the
 * sticker is drawn.
 */
public class EffectStickerClass extends TextureStickerClass {
    private String effectName;
    private StandardEffect effect;

    @Override public void setupWithArg(String arg) {
        // The argument is only the effect's class name; the base class gets the plain setup.
        super.setup();
        effectName = arg;
    }

    /**
     * Looked up on first use, because stickers can be listed before the effects are registered.
     */
    private StandardEffect getEffect() {
        // A failed lookup is not cached, so it is retried on every use until the effect is
        // registered.
        if (effect == null && StandardEffect.effects != null)
            effect = StandardEffect.effectByClassName(effectName);
        // a group of effects is registered under its own name only as a restore key
        if (effect == null && StandardEffect.effects != null)
            effect = StandardEffect.effectByRestoreKey("MultiEffect(" + effectName + ")");
        return effect;
    }

    /**
     * Draws the effect into a square scratch texture as wide as a fraction of the current view;
     * returns null when the effect is not available.
     */
    private RenderTexture renderEffect(float fraction, StandardEffect parent) {
        StandardEffect e = getEffect();
        if (e == null)
            return null;
        int vp[] = new int[4];
        // Read before the scratch texture is bound, so this is the viewport of the target being
        // drawn to.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, vp, 0);
        // A fraction of the smaller viewport side, kept to 16..512 px. For example, a 1080x1920
        // viewport at .5 gives 540, clamped to 512.
        float side = Math.max(16, Math.min(512, Math.min(vp[2], vp[3])*fraction));
        CGSize sz = CGSize.Make((int) side, (int) side);
        RenderTexture tex = RenderTexture.getScratchRenderTexture(sz, 4, false);
        tex.saveAndBind();
        // Cleared to transparent, so whatever the effect does not draw stays see-through on the
        // sticker.
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (e.effectMods == null)
            e.setEffectMods(EffectMods.nullEffectMods());
        // The effect instance is shared, so its sizes, scale, full screen flag and tap count are
        // overwritten on every sticker draw.
        e.setFullSize(sz);
        e.setStableSize(sz);
        e.setSize(sz);
        e.setScaleFactor(1);
        e.setStableScaleFactor(1);
        e.setFullScreen(false);
        e.setTapCount(0);
        // The effect samples the same source unit as the view the sticker sits on, or unit 0
        // without one.
        e.setSourceTextureUnit(parent != null ? parent.sourceTextureUnit : 0);
        e.draw();
        // Depth testing is turned off here, whatever state the effect left, before drawing returns
        // to the outer target.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        tex.restore();
        // The caller must pass the returned texture to done, which hands it back to the scratch
        // pool.
        setTexture(tex);
        return tex;
    }

    private void done(RenderTexture tex) {
        if (tex == null)
            return;
        RenderTexture.releaseScratchRenderTexture(tex);
        // Drops the reference, so the sticker does not hold a texture the pool may hand out again.
        setTexture(null);
    }

    @Override
    public void drawIconInView(PhotoBoothView view, CGSize size, float t) {
        RenderTexture tex = renderEffect(1, null);
        if (tex != null)
            super.drawIconInView(view, size, t);
        done(tex);
    }

    @Override
    public void drawSticker(Sticker sticker, StandardEffect view) {
        // Half the sticker width, at most the full view.
        RenderTexture tex = renderEffect(Math.min(1, sticker.getWidth()/2), view);
        if (tex != null)
            super.drawSticker(sticker, view);
        done(tex);
    }

    @Override
    public void drawStickerAt(CGPoint p, float width, PhotoBoothView view) {
        RenderTexture tex = renderEffect(.5f, null);
        if (tex != null)
            super.drawStickerAt(p, width, view);
        done(tex);
    }

    @Override
    public float getAspectRatio() {
        return 1;
    }

    /**
     * Rows of a render texture run bottom to top, so the texture is turned upright here.
     */
    @Override
    public void loadTexture() {
        super.loadTexture();
        Shader shader = getShader();
        // Shaders without this uniform are skipped. The matrix maps (u, v) to (u, 1 - v).
        if (shader.uniformWithNameQuiet("textureBaseMatrix") >= 0)
            GLES20.glUniformMatrix3fv(shader.uniformWithName("textureBaseMatrix"), 1, false,
                    new float[] { 1, 0, 0, 0, -1, 0, 0, 1, 1 }, 0);
    }

    @Override public String toString() {
        return String.format("EffectStickerClass(%s)", effectName);
    }
}
