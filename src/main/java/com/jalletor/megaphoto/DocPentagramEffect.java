/*
 * Draws five copies of a shape sliding between points on a circle, with optional trailing older
 * copies. It queues the shapes into a ShapeRenderer, which calls back flushBlock to issue GL
 * triangle draws. multiEffectList builds four attribute-carrying instances plus baseEffect.
 * multiEffectSetupWithParent then makes baseEffect the parent's current effect with default
 * attributes, so it relies on multiEffectList having run first. Each draw reads the shape,
 * rotating, pause and delay attributes afresh.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.HashMap;

class DocPentagramEffect extends StandardEffect implements ShapeRendererFlushBlock {

    /**
     * Null until multiEffectList runs, and replaced by each later call of it.
     */
    static DocPentagramEffect baseEffect;

    public static StandardEffect[] multiEffectList() {
        StandardEffect s = new DocPentagramEffect();
        s.attributeName = "shape";
        s.attributeChoices = new ArrayList<Attribute>();
        // Shape choices are 0 to 5: draw treats 0 as a star, 1 as a circle and any other value as
        // a polygon with shape + 1 sides, so 2 to 5 give three to six sides.
        for (int i = 0; i != 6; i++)
            s.attributeChoices.add(new Attribute(i));
        StandardEffect s2 = new DocPentagramEffect();
        s2.attributeName = "rotating";
        s2.attributeChoices = new ArrayList<Attribute>();
        s2.attributeChoices.add(new Attribute("yes"));
        s2.attributeChoices.add(new Attribute("no"));
        StandardEffect s3 = new DocPentagramEffect();
        s3.attributeName = "pause";
        s3.attributeChoices = new ArrayList<Attribute>();
        s3.attributeChoices.add(new Attribute("yes"));
        s3.attributeChoices.add(new Attribute("no"));
        StandardEffect s4 = new DocPentagramEffect();
        s4.attributeName = "delay";
        s4.attributeChoices = new ArrayList<Attribute>();
        s4.attributeChoices.add(new Attribute("short"));
        s4.attributeChoices.add(new Attribute("long"));
        s4.attributeChoices.add(new Attribute("sine"));
        s4.attributeChoices.add(new Attribute("none"));
        s4.attributeChoices.add(new Attribute("noTrail"));
        baseEffect = new DocPentagramEffect();
        StandardEffect e[] = {s, s2, s3, s4, baseEffect };
        return e;
    }

	public static void multiEffectSetupWithParent(MultiEffect parent) {
		parent.currentEffect = baseEffect;
		HashMap<String, Attribute> currentAttributes = new HashMap<String, Attribute>();
		currentAttributes.put("shape", new Attribute(0));
		currentAttributes.put("rotating", new Attribute("yes"));
		currentAttributes.put("pause", new Attribute("yes"));
		currentAttributes.put("delay", new Attribute("short"));
		parent.setAttributes(currentAttributes);
	}

    @Override
    void draw() {
        loadAttribs();
        int n = 5;
        int i, j;
        ShapeRenderer sr = new ShapeRenderer(3);
        sr.setBlock(this);
        float texCoords[] = new float[8];
        getTextureCoords(texCoords, 1, -1);
        float t = this.t;
        int points = 5;
        float delay = .1f;
        int starcount = 10;
        // Only "noTrail" changes the copy count, to one. "short" gives a .1 lag per copy, "none"
        // gives 0 so all ten copies overlap, and the else branch catches "long" and "sine" with
        // .5.
        Attribute delayAttr = attributes.get("delay");
        if (delayAttr.isEqualToString("short"))
            starcount = 10;
        else if (delayAttr.isEqualToString("none")) {
            starcount = 10;
            delay = 0;
        } else if (delayAttr.isEqualToString("noTrail"))
            starcount = 1;
        else {
            starcount = 10;
            delay = .5f;
        }
        boolean sine = delayAttr.isEqualToString("sine");
        int shape = attributes.get("shape").intValue;
        boolean pause = attributes.get("pause").isEqualToString("yes");
        boolean rotating = attributes.get("rotating").isEqualToString("yes");
        for (j = 0; j != starcount; j++) {
            for (i = 0; i != n; i++) {
                // Each older copy runs j * delay behind; with delay .1 the copy j = 3 is .3
                // behind.
                float dt = t - j * delay;
                // a1 starts at the top (pi/2) and steps 2 pi / 5, which is 72 degrees, per copy.
                float a1 = i * 2 * (float) Math.PI / points + .5f * (float) Math.PI;
                if (sine) {
                    // In sine mode the copies share one time and fan out by angle instead, by j *
                    // .3 * sin(t) radians.
                    a1 += j * .3f * (float) Math.sin(t);
                    dt = t;
                }
                // Adding .8 pi, which is 144 degrees or two 72-degree steps, targets the vertex
                // two places on, so the motion runs along a pentagram edge.
                float a2 = a1 + .8f * (float) Math.PI;
                // With pause the period given to fmodf is 2 and the clamp holds dt at 1 for the
                // second half, so each shape rests at a2 before restarting; without pause it
                // restarts at once.
                dt = fmodf(dt, pause ? 2 : 1);
                if (dt > 1)
                    dt = 1;
                float m = 0.8f;
                // Linear blend at radius m between angles a1 and a2: dt = 0 gives the a1 point, dt
                // = 1 the a2 point, and dt = .5 the chord's midpoint.
                CGPoint p = CGPoint.Make((m * dt) * (float) Math.cos(a2) + (m * (1 - dt)) * (float) Math.cos(a1),
                        (m * dt) * (float) Math.sin(a2) + (m * (1 - dt)) * (float) Math.sin(a1));
                float cAngle = 0;
                if (rotating)
                    cAngle = t;
                // The last argument puts older copies deeper: the newest (j = 0) is at
                // -4 and each older one is 2 further back.
                if (shape == 0)
                    sr.drawStar(p, .2f, 1, cAngle, 0, texCoords, -4 - j * 2);
                else if (shape == 1)
                    sr.drawCircle(p, .2f, 1, cAngle, 0, texCoords, -4 - j * 2);
                else
                    sr.drawPolygon(p, .2f, 1, cAngle, 0, texCoords, -4 - j * 2, shape + 1);
            }
        }
        sr.finish();
    }

    /**
     * count * 3 vertices are drawn, so count is a number of triangles; posDimension is set to 3,
     * matching the 3 passed when draw creates the ShapeRenderer.
     */
    public void flushBlock(int count, float vertexBuffer[], float texCoordBuffer[]) {
        posDimension = 3;
        loadPositionAndTcoord(vertexBuffer, texCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count * 3);
    }

	/**
	 * Perspective with a pi/4 field of view and a depth range of 1 to 100, which holds the depth
	 * arguments draw passes, from -4 for j = 0 down to -22 for j = 9.
	 */
	void loadMvpMatrix() {
		float aspect = maxX/maxY;
		Mat4f.LoadPerspective((float)Math.PI/4, aspect, 1, 100, mvpMatrix);
		flipYMatrix();
	}
}
