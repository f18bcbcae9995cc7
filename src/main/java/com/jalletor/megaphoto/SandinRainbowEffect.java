/*
 * Recolors the image through a thermal-style palette whose phase drifts at phaseVel each frame. A
 * tap stops the drift and sets the phase from the tap height, and the vertical release speed
 * becomes the new drift rate. multiEffectList builds one variant per palette with its unique
 * count, plus a sweep variant and a random variant.
 */
package com.jalletor.megaphoto;

public class SandinRainbowEffect extends ThermalEffect
{
    boolean dragging;
    float phaseVel;
    final int COLOR_TIME = 3;
    
    public static StandardEffect[] multiEffectList() {
	StandardEffect[] ef = {
	    new SandinRainbowEffect(rainbow, 6),
	    new SandinRainbowEffect(flir, 6),
	    new SandinRainbowEffect(cold, 4),
	    new SandinRainbowEffect(hot, 4),
	    new SandinRainbowEffect(patriot2, 3),
	    new SandinRainbowEffect(x1, 3),
	    new SandinRainbowEffect(x1b, 3),
	    new SandinRainbowEffect(x1y, 3),
	    new SandinRainbowEffect(swim, 4),
	    new SandinRainbowEffect(x2, 3),
	    new SandinRainbowEffect(x3, 4),
	    new SandinRainbowEffect(x3b, 4),
	    new SandinRainbowEffect(mars, 3),
	    new SandinRainbowEffect(silver, 6),
	    new SandinRainbowEffect(therm2, 3),
	    new SandinRainbowEffect(bands, 22),
	    new SandinRainbowEffect(stormy, 4),
	    new SandinSweepEffect(),
	    new SandinRandomEffect(),
	};
	return ef;
    }

    SandinRainbowEffect(float[] colors, int unique) {
	super(colors, unique);
    }
    
    void advanceTime(float dt, long timeFrame)
    {
	// Skips a repeat call for the same frame, so the phase advances only once per frame.
	if (this.timeFrame == timeFrame)
	    return;
	super.advanceTime(dt, timeFrame);
	phase += this.dt*phaseVel;
    }
    
    void dragDone(float xSpeed, float ySpeed) {
	if (dragging)
	    phaseVel = ySpeed;
	dragging = false;
    }
    
    void setup()
    {
	super.setup();
	phaseVel = 1;
	sandin = true;
    }

    void tapAtPoint(CGPoint point)
    {
	phaseVel = 0;
	if (maxY != 0)
	    phase = .5f*(1+point.y/maxY);
	dragging = true;
    }
    
    boolean needInterFrames() {
        return true;
    }

    boolean zoomable() {
        return false;
    }
}
