package com.jalletor.megaphoto;

/**
 * Dither effect set up with crosshatch.png; multiEffectList offers it in both reverse modes, and
 * the no-argument constructor passes false and null.
 */
public class CrosshatchEffect extends DitherEffect {
    CrosshatchEffect() {
        this(false, null);
    }
    public static StandardEffect[] multiEffectList() {
    	StandardEffect list[] = new StandardEffect[] {
    			new CrosshatchEffect(true, "crosshatch.png"),
    			new CrosshatchEffect(false, "crosshatch.png")
    	};
    	return list;
	}
    
	CrosshatchEffect(boolean reverse, String texFile) {
		super(reverse, texFile);
	}
	
}
