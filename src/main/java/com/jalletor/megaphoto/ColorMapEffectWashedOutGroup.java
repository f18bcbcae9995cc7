/*
 * Lists five color-map effects, each created from one map image file name given to ColorMapEffect.
 */
package com.jalletor.megaphoto;

public class ColorMapEffectWashedOutGroup extends ColorMapEffect {
    ColorMapEffectWashedOutGroup(String s) {
	super(s);
    }
    
    /**
     * A new array of new instances is built on every call, so separate callers never share effect
     * objects.
     */
    public static StandardEffect [] multiEffectList() {
	StandardEffect effects[] = new StandardEffect[] {
	  new ColorMapEffectWashedOutGroup("map-invertedmary.png"),
	  new ColorMapEffectWashedOutGroup("map-invertedmaryblue.png"),
	  new ColorMapEffectWashedOutGroup("map-missingmile.png"),
	  new ColorMapEffectWashedOutGroup("map-sutrops.png"),
	  new ColorMapEffectWashedOutGroup("map-8412.png"),
	};
	
	return effects;
    }
}
