/*
 * Draws rings of shapes that move along paths driven by time and leave trails of delayed copies,
 * in a perspective view. draw works out positions and hands each shape to a ShapeRenderer, which
 * batches triangles and calls flushBlock to issue the GL draws. multiEffectList builds 11
 * variants: the first 8 fix "type" to 0..7, and the other 3 offer choices for shape, rotation and
 * delay. multiEffectSetupWithParent supplies defaults for all four attributes that draw reads.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.HashMap;

class DocCircleEffect extends StandardEffect implements ShapeRendererFlushBlock {
    
    public static StandardEffect[] multiEffectList() {
	StandardEffect effList[] = new StandardEffect[11];
	for (int j = 0; j != effList.length; j++) {
	    StandardEffect c = new DocCircleEffect();
	    if (j < 8) {
		c.attributeName = "type";
		c.attributes = new HashMap<String, Attribute>();
		c.attributes.put("type", new Attribute(j));
	    } else if (j == 8) {
		c.attributeName = "shape";
		c.attributeChoices = new ArrayList<Attribute>();
		for (int i = 0; i != 6; i++)
		    c.attributeChoices.add(new Attribute(i));
	    } else if (j == 9) {
		c.attributeName = "rotating";
		c.attributeChoices = new ArrayList<Attribute>();
		c.attributeChoices.add(new Attribute("yes"));
		c.attributeChoices.add(new Attribute("no"));
	    } else if (j == 10) {
		c.attributeName = "delay";
		c.attributeChoices = new ArrayList<Attribute>();
		c.attributeChoices.add(new Attribute("short"));
		c.attributeChoices.add(new Attribute("long"));
		c.attributeChoices.add(new Attribute("sine"));
		c.attributeChoices.add(new Attribute("none"));
		c.attributeChoices.add(new Attribute("noTrail"));
	    }
	    effList[j] = c;
	}
	return effList;
    }
    
    public static void multiEffectSetupWithParent(MultiEffect parent) {
	HashMap<String, Attribute> atts = new HashMap<String, Attribute>();
	atts.put("shape", new Attribute(0));
	atts.put("type", new Attribute(1));
	atts.put("rotating", new Attribute("yes"));
	atts.put("delay", new Attribute("short"));
	parent.setAttributes(atts);
    }
    
    @Override
    void draw() {
	loadAttribs();

	ShapeRenderer renderer = new ShapeRenderer(3);
	renderer.setBlock(this);

	float tc[] = new float[8];
	getTextureCoords(tc, 1, -1);
	// The delay choice sets the time span and the count of trail copies: short gives 0.1 s over 10
	// copies, none 10 copies at the same time, noTrail a single copy, and long or sine 0.5 s over
	// 10 copies, with sine also setting useSine.
	String delay = (String) attributes.get("delay").stringValue;
	int numTrails;
	float delaySeconds;
	boolean useSine = false;
	if (delay == "short") {
	    delaySeconds = .10f;
	    numTrails = 10;
	} else if (delay == "none") {
	    numTrails = 10;
	    delaySeconds = 0;
	} else if (delay == "noTrail") {
	    delaySeconds = .5f;
	    numTrails = 1;
	} else {
	    delaySeconds = .5f;
	    numTrails = 10;
	    if (delay == "sine")
		useSine = true;
	}
	int sides = attributes.get("shape").intValue;
	int type = attributes.get("type").intValue;
	boolean rotating = attributes.get("rotating").isEqualToString("yes");
	float rad = .2f;
	// Copy i lags by i*del, so short gives 0.02 s per copy and copy 9 is 0.18 s behind.
	float del = delaySeconds / 5;
	// Type 8 places 4 shapes, and every other type places 10 spaced at 2πj/10.
	int nsides = (type == 8) ? 4 : 10;
	for (int i = 0; i != numTrails; i++) {
	    for (int j = 0; j != nsides; j++) {
		float t = this.t - i * del;
		float fj = 2 * (float) Math.PI * j / 10;
		// In sine mode all copies use the current time and instead spread in angle by .3*i*sin(t),
		// so the trail fans out and closes again.
		if (useSine) {
		    fj += .3f * i * (float) Math.sin(this.t);
		    t = this.t;
		}
		CGPoint p = CGPoint.Zero();
		if (type == 0) {
		    fj += t;
		    p = CGPoint.Make(.8f * (float) Math.cos(fj), .8f * (float) Math.sin(fj));
		}
		if (type == 1)
		    p = CGPoint.Make(.8f * (float) Math.cos(fj) * (float) Math.sin(t * 1.348f),
			    .8f * (float) Math.sin(fj) * (float) Math.sin(t));
		if (type == 2)
		    p = CGPoint.Make(.8f * (float) Math.cos(fj - t), .8f * (float) Math.sin(fj + t));
		if (type == 3 || type == 4 || type == 5) {
		    double tt = .4f * t;
		    if (type == 3)
			p = CGPoint.Make(.8f * (float) Math.sin(6 * tt + (tt + j * .2f) * 2.731f),
				.8f * (float) Math.sin(6 * tt + j * .2f));
		    else {
			p = CGPoint.Make(.8f * (float) Math.sin(6 * tt + j * .2f * .5),
				.8f * (float) Math.sin(6 * tt + (tt + j * .2f * .5) * 2.731f));
			// Type 5 folds the type 4 path: the old y becomes x, and y becomes 2|x|-1, which lies
			// in -1..0.6.
			if (type == 5) {
			    float p0 = p.y;
			    p.y = 2 * Math.abs(p.x) - 1;
			    p.x = p0;
			}
		    }
		}
		if (type == 6)
		    p = CGPoint.Make(.8f * (float) Math.sin(fj + 2.0 * t), .8f * (float) Math.sin(fj * .2f + 2.0
			    * t));
		if (type == 7)
		    p = CGPoint.Make(.8f * (float) Math.sin(fj * .2f + 2.0 * t), .8f * (float) Math.sin(fj
			    + 2.0 * t));
		if (type == 8) {
		    double ws = .8f * t;
		    double ph = (float) Math.PI * j / 2 + 6 * ws;
		    p = CGPoint.Make(.8f * (float) Math.sin(1 * (ws + 0) + ph), .8f * (float) Math.sin(0 + ph));
		    // For type 8, shapes with odd j are mirrored in x, which pairs them with the even
		    // ones.
		    if ((j & 1) > 0)
			p.x = -p.x;
		}
		float rot = (rotating) ? this.t : 0;
		// Depth is -4-(numTrails-1-i)*2: with 10 copies, the newest (i=0) sits at -22 and the
		// oldest at -4, nearest the camera. Shape 0 draws a star and shape 1 a circle; shape n
		// from 2 to 5 draws a polygon with n+1 sides.
		if (sides == 0)
		    renderer.drawStar(p, rad, 1, rot, 0, tc, -4 - (numTrails - 1 - i) * 2);
		else if (sides == 1)
		    renderer.drawCircle(p, rad, 1, rot, 0, tc, -4 - (numTrails - 1 - i) * 2);
		else
		    renderer.drawPolygon(p, rad, 1, rot, 0, tc, -4 - (numTrails - 1 - i) * 2, sides + 1);
	    }
	}
	// Sends any triangles still held in the renderer through flushBlock.
	renderer.finish();
    }
    
    @Override
    public void flushBlock(int count, float[] pos, float[] tc) {
	// The renderer gives x, y and z for each vertex, so positions are loaded as 3-component data
	// before count triangles (3*count vertices) are drawn.
	posDimension = 3;
	loadPositionAndTcoord(pos, tc);
	GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3*count);
    }
    
    @Override
    void loadMvpMatrix() {
        float near = 1;
        float pa = maxX / maxY;
        float far = 100;
	// A 45° field of view with near plane 1 and far plane 100 keeps the depths -4..-22 set in draw
	// inside the view; the aspect comes from maxX/maxY.
	Mat4f.LoadPerspective((float) Math.PI/4, pa, near, far, mvpMatrix);
	flipYMatrix();
    }
    
}
