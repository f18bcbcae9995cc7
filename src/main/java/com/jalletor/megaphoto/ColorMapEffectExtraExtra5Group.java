/*
 * Lists eight color-map effects of this group, one per named map image, in the array's order.
 * loadData resolves each name to a raw resource after dropping the extension and lowercasing.
 */
package com.jalletor.megaphoto;

public class ColorMapEffectExtraExtra5Group extends ColorMapEffect {

    ColorMapEffectExtraExtra5Group(String map) {
	super(map);
    }
    
    public static StandardEffect[] multiEffectList() {
	return new StandardEffect[] {
	    new ColorMapEffectExtraExtra5Group("map_0101.png"),
		new ColorMapEffectExtraExtra5Group("map_0108.png"),
		new ColorMapEffectExtraExtra5Group("map_0103.png"),
		new ColorMapEffectExtraExtra5Group("map_0102.png"),
		new ColorMapEffectExtraExtra5Group("map_0107.png"),
		new ColorMapEffectExtraExtra5Group("map_0105.png"),
		new ColorMapEffectExtraExtra5Group("map_0104.png"),
		new ColorMapEffectExtraExtra5Group("map_0109.png")
	};
    }
}
