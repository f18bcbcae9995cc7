/*
 * Lists eight color-map effects of this group, one per named map image, in the array's order.
 * loadData resolves each name to a raw resource after dropping the extension and lowercasing.
 */
package com.jalletor.megaphoto;

public class ColorMapEffectExtraExtra7Group extends ColorMapEffect {

    ColorMapEffectExtraExtra7Group(String map) {
	super(map);
    }
    
    public static StandardEffect[] multiEffectList() {
	return new StandardEffect[] {
	    new ColorMapEffectExtraExtra7Group("map_0136.png"),
		new ColorMapEffectExtraExtra7Group("map_0140.png"),
		new ColorMapEffectExtraExtra7Group("map_0144.png"),
		new ColorMapEffectExtraExtra7Group("map_0141.png"),
		new ColorMapEffectExtraExtra7Group("map_0137.png"),
		new ColorMapEffectExtraExtra7Group("map_0135.png"),
		new ColorMapEffectExtraExtra7Group("map_0139.png"),
		new ColorMapEffectExtraExtra7Group("map_0138.png")
	};
    }
}
