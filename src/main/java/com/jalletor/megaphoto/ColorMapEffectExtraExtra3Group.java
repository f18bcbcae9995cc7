/*
 * Lists nine color-map effects of this group, one per named map image, in the array's order. Each
 * name resolves through loadData to a raw resource after the extension is dropped, hyphens are
 * removed and the name is lowercased.
 */
package com.jalletor.megaphoto;

public class ColorMapEffectExtraExtra3Group extends ColorMapEffect {

    ColorMapEffectExtraExtra3Group(String map) {
	super(map);
    }
    
    public static StandardEffect[] multiEffectList() {
	return new StandardEffect[] {
	    new ColorMapEffectExtraExtra3Group("map_0100.png"),
		new ColorMapEffectExtraExtra3Group("map_0092.png"),
		new ColorMapEffectExtraExtra3Group("map_0097.png"),
		new ColorMapEffectExtraExtra3Group("map_0096.png"),
		new ColorMapEffectExtraExtra3Group("map_0099.png"),
		new ColorMapEffectExtraExtra3Group("map_0095.png"),
		new ColorMapEffectExtraExtra3Group("map_0093.png"),
		new ColorMapEffectExtraExtra3Group("map_0094.png"),
		new ColorMapEffectExtraExtra3Group("map_0098.png")
	};
    }
}
