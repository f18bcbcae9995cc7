package com.jalletor.megaphoto;

// simulate night vision goggles by rendering in shades of green
public class NightVisionEffect extends XrayEffect {
    void setColors() {
	// Green channel only, at 0.8.
	SingleColorEffect.loadColorsForShader(shader, 0, 0.8f, 0, 0, 0, 0);
    }
}
