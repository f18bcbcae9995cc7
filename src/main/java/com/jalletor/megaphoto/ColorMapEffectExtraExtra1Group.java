/*
 * Lists nine color-map effects of this group, one per named map image, in the array's order. Each
 * name resolves through loadData to a raw resource after the extension is dropped, hyphens are
 * removed and the name is lowercased.
 */
package com.jalletor.megaphoto;

public class ColorMapEffectExtraExtra1Group extends ColorMapEffect {

    ColorMapEffectExtraExtra1Group(String map) {
	super(map);
    }
    
    public static StandardEffect[] multiEffectList() {
	return new StandardEffect[] {
	    new ColorMapEffectExtraExtra1Group("map_0087.png"),
		new ColorMapEffectExtraExtra1Group("map_0085.png"),
		new ColorMapEffectExtraExtra1Group("map_0084.png"),
		new ColorMapEffectExtraExtra1Group("map_0083.png"),
		new ColorMapEffectExtraExtra1Group("map_0091.png"),
		new ColorMapEffectExtraExtra1Group("map_0086.png"),
		new ColorMapEffectExtraExtra1Group("map_0089.png"),
		new ColorMapEffectExtraExtra1Group("map_0090.png"),
		new ColorMapEffectExtraExtra1Group("map_0088.png")
	};
    }
}
