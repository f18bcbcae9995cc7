/*
 * Lists ten color-map effects built from map image file names, which are passed to ColorMapEffect
 * exactly as written, including the upper-case .PNG extensions.
 */
package com.jalletor.megaphoto;

public class ColorMapEffectRedGroup extends ColorMapEffect {
    ColorMapEffectRedGroup(String s) {
	super(s);
    }
    
    /**
     * Each call allocates fresh effect instances in a new array.
     */
    public static StandardEffect [] multiEffectList() {
	StandardEffect effects[] = new StandardEffect[] {
	  new ColorMapEffectRedGroup("map-kelvin.PNG"),
	  new ColorMapEffectRedGroup("map-happy.png"),
	  new ColorMapEffectRedGroup("map-summer.png"),
	  new ColorMapEffectRedGroup("map-semired.png"),
	  new ColorMapEffectRedGroup("map-hefe.PNG"),
	  new ColorMapEffectRedGroup("map-lofi.PNG"),
	  new ColorMapEffectRedGroup("map-toasterps.png"),
	  new ColorMapEffectRedGroup("map-8411.png"),
	  new ColorMapEffectRedGroup("map-8407.png"),
	  new ColorMapEffectRedGroup("map-8416.png"),
	};
	
	return effects;
    }
}
