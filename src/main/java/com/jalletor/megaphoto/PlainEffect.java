/*
 * Draws with an embedded effect's shader when one is selected, otherwise as a standard effect with
 * an optional preEffect. setSecondEffect keeps at most one of the two set.
 */
package com.jalletor.megaphoto;

public class PlainEffect extends StandardEffect {

    StandardEffect embeddedEffect;
    
    void loadAttribs() {
        if (canSelectEmbeddedEffects()) {
            // When none is chosen, the first of embeddableShaders is cached, so an empty list
            // would throw here.
            StandardEffect eff = (embeddedEffect != null) ? embeddedEffect : (embeddedEffect = embeddableShaders.get(0));
            // The embedded effect reads from the same texture unit as this one.
            eff.sourceTextureUnit = sourceTextureUnit;
            eff.loadAttribs();
            // The shader is replaced before super.loadAttribs so that the base setup uses the
            // embedded effect's shader.
            shader = eff.realEffect().shader;
        }
        super.loadAttribs();
    }

    StandardEffect secondEffect() {
        if (embeddedEffect != null)
            return embeddedEffect;
        return preEffect;
    }
    
    void setEmbeddedEffect(StandardEffect e) {
        embeddedEffect = e;
    }
    
    void setSecondEffect(StandardEffect e) {
        // An embeddable effect becomes the embedded one and clears preEffect; anything else,
        // including null, clears the embedded effect.
        if (canSelectEmbeddedEffects() && e != null && e.embeddable()) {
            embeddedEffect = e;
            super.setSecondEffect(null);
        } else {
            embeddedEffect = null;
            super.setSecondEffect(e);
        }
    }
    
    boolean canSelectEmbeddedEffects() {
        return true;
    }
}
