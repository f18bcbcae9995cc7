/*
 * Draws the photo as a ring of pie wedges that each show the same triangle cut from the texture,
 * so the picture repeats around a center. A touch points the ring's angle at the touch and stops
 * it, and the end of a drag sets a spin speed that draw applies each frame while moving is on.
 * multiEffectList lists the attributes and multiEffectSetupWithParent gives their defaults. The
 * attributes choose the wedge count and switch the background, spin, texture rotation, strobe and
 * pulsing offset.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.HashMap;

public class PieSectionsEffect extends PlainEffect {
	CGPoint lastPoint;
	boolean dragging;
	float angleVel;
	float angle;

	
	/**
	 * Returns six instances, each with one attribute name and its choices. The largest pieceCount
	 * is 20, which fits the 120-float buffers in draw (20 wedges × 6 floats).
	 */
	public static StandardEffect[] multiEffectList() {
		StandardEffect e1 = new PieSectionsEffect();
		StandardEffect e2 = new PieSectionsEffect();
		StandardEffect e3 = new PieSectionsEffect();
		StandardEffect e4 = new PieSectionsEffect();
		StandardEffect e5 = new PieSectionsEffect();
		StandardEffect e6 = new PieSectionsEffect();
		e1.attributeName = "background";
		e1.attributeChoices = new ArrayList<StandardEffect.Attribute>();
		e1.attributeChoices.add(new Attribute("on"));
		e1.attributeChoices.add(new Attribute("off"));
		e2.attributeName = "pieceCount";
		e2.attributeChoices = new ArrayList<StandardEffect.Attribute>();
		e2.attributeChoices.add(new Attribute(4));
		e2.attributeChoices.add(new Attribute(5));
		e2.attributeChoices.add(new Attribute(6));
		e2.attributeChoices.add(new Attribute(8));
		e2.attributeChoices.add(new Attribute(10));
		e2.attributeChoices.add(new Attribute(20));
		e3.attributeName = "moving";
		e3.attributeChoices = new ArrayList<StandardEffect.Attribute>();
		e3.attributeChoices.add(new Attribute("yes"));
		e3.attributeChoices.add(new Attribute("no"));
		e4.attributeName = "rotating";
		e4.attributeChoices = new ArrayList<StandardEffect.Attribute>();
		e4.attributeChoices.add(new Attribute("yes"));
		e4.attributeChoices.add(new Attribute("no"));
		e5.attributeName = "strobe";
		e5.attributeChoices = new ArrayList<StandardEffect.Attribute>();
		e5.attributeChoices.add(new Attribute("yes"));
		e5.attributeChoices.add(new Attribute("no"));
		e6.attributeName = "offset";
		e6.attributeChoices = new ArrayList<StandardEffect.Attribute>();
		e6.attributeChoices.add(new Attribute("yes"));
		e6.attributeChoices.add(new Attribute("no"));
		StandardEffect effectList[] = { e1, e2, e3, e4, e5, e6 };
		return effectList;
	}
	
	static public void multiEffectSetupWithParent(MultiEffect multi) {
		multi.currentEffect = new PieSectionsEffect();
		multi.allChildrenGetTouches = false;
		HashMap<String, Attribute> a = new HashMap<String, StandardEffect.Attribute>();
		a.put("background", new Attribute("off"));
		a.put("pieceCount", new Attribute(6));
		a.put("moving", new Attribute("yes"));
		a.put("rotating", new Attribute("no"));
		a.put("strobe", new Attribute("no"));
		a.put("offset", new Attribute("no"));
		multi.setAttributes(a);
	}

	@Override
	void setup() {
		super.setup();
		angleVel = .3f;
	}

	/**
	 * Points the ring's angle at the touch and stops the spin until dragDone sets a new speed.
	 */
	@Override
	void tapAtPoint(CGPoint p) {
		angle = (float) Math.atan2(p.y, p.x);
		angleVel = 0;
		dragging = true;
		lastPoint = p;
	}
	
	/**
	 * The new speed is the cross product of the last touch vector and the drag, divided by the
	 * touch's distance from center, which gives the drag's tangential part. A touch at (1,0)
	 * dragged by (0,.5) spins at .5. A touch at the center is skipped to avoid dividing by zero,
	 * so the speed stays 0.
	 */
	@Override
	void dragDone(float x, float y) {
		if (dragging) {
			float l = (float) Math.hypot(lastPoint.x, lastPoint.y);
			if (l > 1e-8) {
				angleVel = (lastPoint.x*y-lastPoint.y*x)/l;
			}
		}
		dragging = false;
	}
	
	@Override
	boolean needInterFrames() {
		return true;
	}
	
	@Override
	void draw() {
		if (attributes.get("background").isEqualToString("on"))
			super.draw();
		loadAttribs();
		float p[] = new float[120];
		float tc[] = new float[120];
		// This texture rotation angle stays nonzero only when rotating is on.
		float theta = fmodf(t, (float)(2*Math.PI));
		boolean rotating = attributes.get("rotating").isEqualToString("yes");
		if (!rotating)
			theta = 0;
		if (attributes.get("moving").isEqualToString("yes"))
			angle = fmodf(angle + dt*angleVel, (float)(2*Math.PI));
		float outAngle = angle;
		// Wedge apexes are pushed out along their bisectors by a distance that pulses between 0
		// and 0.2.
		float rad = 0.1f*(1+(float)Math.sin(t));
		if (attributes.get("offset").isEqualToString("no"))
			rad = 0;
		int pieces = attributes.get("pieceCount").intValue;
		float div = 2*(float)Math.PI/pieces;
		// Height of the sampled triangle. Its base half-width is tan(div/2) times the height, so
		// its apex angle equals one wedge, and the cap keeps that half-width within maxX. With 4
		// pieces, tan(π/4)=1 gives min(2·maxY, maxX). When rotating, the smaller half-extent is
		// used instead.
		float ys = Math.min(2*maxY, maxX/(float)Math.tan(div/2));
		if (rotating)
			ys = Math.min(maxX, maxY);
		float xs = -(float)Math.tan(div/2)*ys;
		float tCoord[] = new float[] { 0, ys/2, xs, -ys/2, -xs, -ys/2 };
		float ct = (float) Math.cos(theta);
		float st = (float) Math.sin(theta);
		// Rotates the three source corners by theta and maps them from ±maxX/±maxY into 0..1
		// texture space. Only the first six entries are filled here, and the loop below copies
		// them to every wedge.
		for (int i = 0; i != 3; i++) {
			float x = tCoord[i*2];
			float y = tCoord[i*2+1];
			tc[i*2]   = .5f + .5f*( ct*x + st*y)/maxX;
			tc[i*2+1] = .5f + .5f*(-st*x + ct*y)/maxY;
		}
		int i;
		for (i = 0; i != pieces; i++) {
			for (int j = 0; j != 6; j++) {
				tc[i*6+j] = tc[j];
			}
			// The apex sits at the offset point, and the outer corners lie at unit distance from
			// it along the wedge's two edge angles.
			float cx = (float) Math.cos((i+.5f)*2*(float)Math.PI/pieces+outAngle)*rad;
			float cy = (float) Math.sin((i+.5f)*2*(float)Math.PI/pieces+outAngle)*rad;
			p[i*6]   = cx;
			p[i*6+1] = cy;
			p[i*6+2] = cx+(float) Math.cos(i*2*(float)Math.PI/pieces+outAngle);
			p[i*6+3] = cy+(float) Math.sin(i*2*(float)Math.PI/pieces+outAngle);
			p[i*6+4] = cx+(float) Math.cos((i+1)*2*(float)Math.PI/pieces+outAngle);
			p[i*6+5] = cy+(float) Math.sin((i+1)*2*(float)Math.PI/pieces+outAngle);
		}
		if (attributes.get("strobe").isEqualToString("yes")) {
			// Zeroing one wedge's corners collapses it to a point, and the wedge that vanishes
			// changes ten times per unit of t.
			int skip = (int) fmodf(t*10, pieces);
			// get rid of one piece
			for (int j = 0; j != 6; j++) p[skip*6+j] = 0;
		}
		loadPositionAndTcoord(p, tc);
		// Here i equals pieces, with three vertices per wedge.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, i*3);
	}
}
