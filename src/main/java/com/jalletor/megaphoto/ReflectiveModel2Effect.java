/*
 * Supplies a fixed list of reflective-model effects, each pairing a model with a boolean flag, and
 * defers selection checks to the parent class.
 */
package com.jalletor.megaphoto;

public class ReflectiveModel2Effect extends ReflectiveModelEffect {
    
    ReflectiveModel2Effect(Model m, boolean v) {
	super(m, v);
    }

    public static StandardEffect[] multiEffectList() {
	// One instance is both stored in the static colorEffect and placed last in the returned array,
	// so both references share the same object.
	ReflectiveModel2Effect colorEff = new ReflectiveModel2Effect(model_tetrahedron, true);
	colorEffect = colorEff;
	StandardEffect effects[] = {
	    new ReflectiveModel2Effect(model_tetrahedron, true),
	    new ReflectiveModel2Effect(model_star, true),
	    new ReflectiveModel2Effect(model_heart, true),
	    new ReflectiveModel2Effect(model_car, true),
	    new ReflectiveModel2Effect(model_dolphin, true),
	    new ReflectiveModel2Effect(model_apple, true),
	    new ReflectiveModel2Effect(model_pawn, true),
	    new ReflectiveModel2Effect(model_martini, true),
	    new ReflectiveModel2Effect(model_gdodec, true),
	    new ReflectiveModel2Effect(model_smstdo, true),
	    new ReflectiveModel2Effect(model_tetrahedron, false),
	    new ReflectiveModel2Effect(model_smstdo, false),
	    new ReflectiveModel2Effect(model_gdodec, false),
	    new ReflectiveModel2Effect(model_star, false),
	    colorEff,
	};
	// This is set after the array is built, but because the array holds the same object, the last
	// entry also sees color 1.
	colorEff.color = 1;
	return effects;
    }
    
    public static boolean multiEffectSelected(StandardEffect e, int ver, MultiEffect m) {
	// Passes the arguments through unchanged to the parent's static check.
	return ReflectiveModelEffect.multiEffectSelected(e, ver, m);
    }
}
