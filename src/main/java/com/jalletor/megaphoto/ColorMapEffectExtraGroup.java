/*
 * Lists five color-map effects, one per named map image. loadData drops the extension, removes
 * hyphens and lowercases, so map-earlybird.PNG looks up mapearlybird.
 */
package com.jalletor.megaphoto;

public class ColorMapEffectExtraGroup extends ColorMapEffect {

    ColorMapEffectExtraGroup(String map) {
	super(map);
    }
    
    public static StandardEffect[] multiEffectList() {
	return new StandardEffect[] {
	    new ColorMapEffectExtraGroup("map-earlybird.PNG"),
		new ColorMapEffectExtraGroup("map-1977.PNG"),
		new ColorMapEffectExtraGroup("map-palebright.png"),
		new ColorMapEffectExtraGroup("map-jwcrosse6.png"),
		new ColorMapEffectExtraGroup("map-8406.png")
	};
    }
}
