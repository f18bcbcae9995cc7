/*
 * Lists three color-map effects, each created from one map image file name passed to
 * ColorMapEffect.
 */
package com.jalletor.megaphoto;

public class ColorMapEffectHardGroup extends ColorMapEffect {
    ColorMapEffectHardGroup(String s) {
	super(s);
    }
    
    public static StandardEffect [] multiEffectList() {
	StandardEffect effects[] = new StandardEffect[] {
	  new ColorMapEffectHardGroup("map-infection.png"),
	  new ColorMapEffectHardGroup("map-hardlove.png"),
	  new ColorMapEffectHardGroup("map-fallen.png"),
	};
	
	return effects;
    }
}
