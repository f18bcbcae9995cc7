/*
 * Lists eight color-map effects of this group, one per named map image, in the array's order.
 * loadData resolves each name to a raw resource after dropping the extension and lowercasing.
 */
package com.jalletor.megaphoto;

public class ColorMapEffectExtraExtra2Group extends ColorMapEffect {

    ColorMapEffectExtraExtra2Group(String map) {
	super(map);
    }
    
    public static StandardEffect[] multiEffectList() {
	return new StandardEffect[] {
	    new ColorMapEffectExtraExtra2Group("map_0111.png"),
		new ColorMapEffectExtraExtra2Group("map_0113.png"),
		new ColorMapEffectExtraExtra2Group("map_0114.png"),
		new ColorMapEffectExtraExtra2Group("map_0117.png"),
		new ColorMapEffectExtraExtra2Group("map_0115.png"),
		new ColorMapEffectExtraExtra2Group("map_0110.png"),
		new ColorMapEffectExtraExtra2Group("map_0116.png"),
		new ColorMapEffectExtraExtra2Group("map_0112.png")
	};
    }
}
