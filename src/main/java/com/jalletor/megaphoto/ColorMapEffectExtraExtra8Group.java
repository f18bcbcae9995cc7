/*
 * Lists eight color-map effects of this group, one per named map image, in the array's order.
 * loadData resolves each name to a raw resource after dropping the extension and lowercasing.
 */
package com.jalletor.megaphoto;

public class ColorMapEffectExtraExtra8Group extends ColorMapEffect {

    ColorMapEffectExtraExtra8Group(String map) {
	super(map);
    }
    
    public static StandardEffect[] multiEffectList() {
	return new StandardEffect[] {
	    new ColorMapEffectExtraExtra8Group("map_0149.png"),
		new ColorMapEffectExtraExtra8Group("map_0145.png"),
		new ColorMapEffectExtraExtra8Group("map_0146.png"),
		new ColorMapEffectExtraExtra8Group("map_0147.png"),
		new ColorMapEffectExtraExtra8Group("map_0150.png"),
		new ColorMapEffectExtraExtra8Group("map_0152.png"),
		new ColorMapEffectExtraExtra8Group("map_0151.png"),
		new ColorMapEffectExtraExtra8Group("map_0148.png")
	};
    }
}
