/*
 * Lists four color-map effects of this group, one per named map image, returned in the array's
 * order rather than numeric order.
 */
package com.jalletor.megaphoto;

public class ColorMapEffectExtraExtra4Group extends ColorMapEffect {

    ColorMapEffectExtraExtra4Group(String map) {
	super(map);
    }
    
    public static StandardEffect[] multiEffectList() {
	return new StandardEffect[] {
	    new ColorMapEffectExtraExtra4Group("map_0121.png"),
		new ColorMapEffectExtraExtra4Group("map_0123.png"),
		new ColorMapEffectExtraExtra4Group("map_0119.png"),
		new ColorMapEffectExtraExtra4Group("map_0127.png")
	};
    }
}
