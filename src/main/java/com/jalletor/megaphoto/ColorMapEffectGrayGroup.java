/*
 * Supplies a fixed list of color-map effects, each built from one map image file name handed to
 * ColorMapEffect's constructor. The list mixes instances of this class with ColorMapGrayEffect
 * instances, whose shader indexes the map by pixel brightness instead.
 */
package com.jalletor.megaphoto;

public class ColorMapEffectGrayGroup extends ColorMapEffect {
    ColorMapEffectGrayGroup(String s) {
	super(s);
    }
    
    /**
     * Builds a new 27-entry array on every call: nine entries of this class, then eighteen
     * ColorMapGrayEffect entries for maps 8182 through 8199.
     */
    public static StandardEffect [] multiEffectList() {
	StandardEffect effects[] = new StandardEffect[] {
	  new ColorMapEffectGrayGroup("map-sepia.png"),
	  new ColorMapEffectGrayGroup("map-inkwell.gif"),
	  new ColorMapEffectGrayGroup("map-lithprint.png"),
	  new ColorMapEffectGrayGroup("map-dimjade.png"),
	  new ColorMapEffectGrayGroup("map-cyanotype.png"),
	  new ColorMapEffectGrayGroup("map-gotham.gif"),
	  new ColorMapEffectGrayGroup("map-8410.png"),
	  new ColorMapEffectGrayGroup("map-8415.png"),
	  new ColorMapEffectGrayGroup("map-8414.gif"),
	    
	  new ColorMapGrayEffect("map_gray_8182.png"),
	  new ColorMapGrayEffect("map_gray_8183.png"),
	  new ColorMapGrayEffect("map_gray_8184.png"),
	  new ColorMapGrayEffect("map_gray_8185.png"),
	  new ColorMapGrayEffect("map_gray_8186.png"),
	  new ColorMapGrayEffect("map_gray_8187.png"),
	  new ColorMapGrayEffect("map_gray_8188.png"),
	  new ColorMapGrayEffect("map_gray_8189.png"),
	  new ColorMapGrayEffect("map_gray_8190.png"),
	  new ColorMapGrayEffect("map_gray_8191.png"),
	  new ColorMapGrayEffect("map_gray_8192.png"),
	  new ColorMapGrayEffect("map_gray_8193.png"),
	  new ColorMapGrayEffect("map_gray_8194.png"),
	  new ColorMapGrayEffect("map_gray_8195.png"),
	  new ColorMapGrayEffect("map_gray_8196.png"),
	  new ColorMapGrayEffect("map_gray_8197.png"),
	  new ColorMapGrayEffect("map_gray_8198.png"),
	  new ColorMapGrayEffect("map_gray_8199.png"),
	};
	
	return effects;
    }
}
