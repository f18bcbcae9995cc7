/*
 * Lists seven color-map effects of this group, one per named map image, in the array's order.
 * loadData resolves each name to a raw resource without its extension.
 */
package com.jalletor.megaphoto;

public class ColorMapEffectExtraExtra6Group extends ColorMapEffect {

    ColorMapEffectExtraExtra6Group(String map) {
	super(map);
    }
    
    public static StandardEffect[] multiEffectList() {
	return new StandardEffect[] {
	    new ColorMapEffectExtraExtra6Group("map_0130.png"),
		new ColorMapEffectExtraExtra6Group("map_0128.png"),
		new ColorMapEffectExtraExtra6Group("map_0132.png"),
		new ColorMapEffectExtraExtra6Group("map_0134.png"),
		new ColorMapEffectExtraExtra6Group("map_0133.png"),
		new ColorMapEffectExtraExtra6Group("map_0131.png"),
		new ColorMapEffectExtraExtra6Group("map_0129.png")
	};
    }
}
