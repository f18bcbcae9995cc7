/*
 * Lists five color-map effects, each built from one map image file name passed to ColorMapEffect's
 * constructor.
 */
package com.jalletor.megaphoto;

public class ColorMapEffectXproBlueGroup extends ColorMapEffect {
    ColorMapEffectXproBlueGroup(String s) {
	super(s);
    }
    
    /**
     * Fresh instances and a fresh array are created on every call.
     */
    public static StandardEffect [] multiEffectList() {
	StandardEffect effects[] = new StandardEffect[] {
	  new ColorMapEffectXproBlueGroup("map-jwcross3.png"),
	  new ColorMapEffectXproBlueGroup("map-jwcrossai.png"),
	  new ColorMapEffectXproBlueGroup("map-jwcrosscmyk.png"),
	  new ColorMapEffectXproBlueGroup("map-jwcurves.png"),
	  new ColorMapEffectXproBlueGroup("map-jwgradient.png"),
	};
	
	return effects;
    }
}
