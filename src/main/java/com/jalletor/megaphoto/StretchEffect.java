/*
 * Reuses PinchEffect with pinch set to -0.8 and radius to 1.7, offered as a one-entry effect list.
 */
package com.jalletor.megaphoto;

public class StretchEffect extends PinchEffect {
    public static StandardEffect[] multiEffectList() {
	StandardEffect list[] = new StandardEffect[] {
	    new StretchEffect(),
	};
	return list;
    }

    @Override
    void setup() {
	super.setup();
	pinch = -0.8f;
	radius = 1.7f;
    }

}
