/*
 * Background that draws a StandardEffect looked up by the class name given to setupWithArg. It
 * creates the effect lazily on first draw and copies this background's size into it every frame.
 */
package com.jalletor.megaphoto;

public class EffectBackground extends Background {
    private String className;
    private StandardEffect effect;

    public void setupWithArg(String e) {
        super.setup();
        className = e;
    }

    public void setEffectMods(EffectMods mods) {
        if (effect != null)
            effect.setEffectMods(mods);
    }

    public void draw() {
        if (effect == null)
            effect = StandardEffect.effectByClassName(className);
        effect.copySizeFrom(this);
        effect.draw();
    }
}
