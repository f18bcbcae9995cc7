/*
 * Lists six color-map effects, each created from one map image file name handed to ColorMapEffect.
 */
package com.jalletor.megaphoto;

public class ColorMapEffectXproYellowGroup extends ColorMapEffect {
    ColorMapEffectXproYellowGroup(String s) {
	super(s);
    }
    
    /**
     * Returns a new six-entry array of new instances on each call.
     */
    public static StandardEffect [] multiEffectList() {
	StandardEffect effects[] = new StandardEffect[] {
	  new ColorMapEffectXproYellowGroup("map-oldphoto.png"),
	  new ColorMapEffectXproYellowGroup("map-jwcross1.png"),
	  new ColorMapEffectXproYellowGroup("map-jwcross2.png"),
	  new ColorMapEffectXproYellowGroup("map-xpro2.PNG"),
	  new ColorMapEffectXproYellowGroup("map-amatorka2.png"),
	  new ColorMapEffectXproYellowGroup("map-jwcrossc41.png"),
	};
	
	return effects;
    }
}
