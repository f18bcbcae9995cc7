/*
 * Lists five color-map effects built from map image file names, mixing lower-case .png and
 * upper-case .PNG names as written.
 */
package com.jalletor.megaphoto;

public class ColorMapEffectXproGroup extends ColorMapEffect {
    ColorMapEffectXproGroup(String s) {
	super(s);
    }
    
    /**
     * Every call creates new instances in a new array.
     */
    public static StandardEffect [] multiEffectList() {
	StandardEffect effects[] = new StandardEffect[] {
	  new ColorMapEffectXproGroup("map-brannanps.png"),
	  new ColorMapEffectXproGroup("map-nashville.PNG"),
	  new ColorMapEffectXproGroup("map-walden.PNG"),
	  new ColorMapEffectXproGroup("map-valencia.PNG"), 
	  new ColorMapEffectXproGroup("map-spring.png"),
	};
	
	return effects;
    }
}
