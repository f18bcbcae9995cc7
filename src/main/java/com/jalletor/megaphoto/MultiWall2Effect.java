/*
 * Tiles the view with a moving grid of textured stars, circles or regular polygons. Shapes are
 * queued in a ShapeRenderer, which hands filled buffers back through flushBlock for the GL draw.
 * Each draw advances the grid offset by the fling velocity and wraps it to one tile period. Drags,
 * taps and pinches only change the velocity, offset and zoom, and the next draw applies them.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

class MultiWall2Effect extends StandardEffect implements ShapeRendererFlushBlock {
    float x, y, zoom;
    final int PANEL_COUNT = 100;
    int type;
    float vx, vy;

    void dragDone(float vx, float vy) {
	this.vx = vx;
	this.vy = vy;
    }

    MultiWall2Effect(int type) { this.type = type; }

    /**
     * Seventeen variants. For example, 0xc3 draws polygons with 0xc3/64 % 4 + 3 = 6 sides, and
     * 0x13 draws triangles with the 0x10 flag set.
     */
    public static StandardEffect [] multiEffectList() {
	StandardEffect [] e = new StandardEffect[] {
	    new MultiWall2Effect(0x11),
	    new MultiWall2Effect(0x31),
	    new MultiWall2Effect(1),
	    new MultiWall2Effect(2),
	    new MultiWall2Effect(0x22),
	    new MultiWall2Effect(3),
	    new MultiWall2Effect(0x43),
	    new MultiWall2Effect(0x83),
	    new MultiWall2Effect(0xc3),
	    new MultiWall2Effect(0x13),
	    new MultiWall2Effect(0x53),
	    new MultiWall2Effect(0x93),
	    new MultiWall2Effect(0xd3),
	    new MultiWall2Effect(0x33),
	    new MultiWall2Effect(0x73),
	    new MultiWall2Effect(0xb3),
	    new MultiWall2Effect(0xf3)
	};
	return e;
    }

    void draw() {
	loadAttribs();

	ShapeRenderer sr = new ShapeRenderer(3);
	sr.setBlock(this);

	float[] coords = new float[8];
	int type = this.type;
	
	// type: bits 0-1 select the shape, bits 4-5 are animation flags,
	// bits 6-7 give the polygon's side count minus 3

	if (!fullScreen) {
	    zoom = 4;
	}

	// Shapes have size 1/zoom and centres 2/zoom apart, so at zoom 4 they are 0.25 in size and 0.5
	// apart. Wrapping x and y modulo that spacing keeps the offset small, and a shift of one full
	// period gives the same grid.
	float PIECE_WIDTH = 1/zoom;
	float PIECE_HEIGHT = 1/zoom;

	x = fmodf(x+vx*dt, PIECE_WIDTH*2);
	y = fmodf(y+vy*dt, PIECE_HEIGHT*2);
	
	// One spare column and row is added beyond the visible half-extent. With maxX 1.5 and zoom 4,
	// maxi2 is ceil(3)+1 = 4.
	int maxi2 = (int) Math.ceil(zoom*maxX/2)+1;
	int maxj2 = (int) Math.ceil(zoom*maxY/2)+1;
	for (int i=-maxi2; i<=maxi2; i++) {
	    for (int j=-maxj2; j<=maxj2; j++) {
		CGPoint p = CGPoint.Make(2*i*PIECE_WIDTH+x, 2*j*PIECE_HEIGHT+y);
		int subtype = type % 4;
		if (subtype == 0) {
		    CGSize s = size;
		    getTextureCoords(coords, s.height/s.width, -1);
		} else {
		    getTextureCoords(coords, 1, -1);
		}
		if (subtype == 1) {
		    sr.drawStar(p, PIECE_WIDTH, 1, (type & 0x10) > 0 ? t : 0,
				(type & 0x20) > 0 ? 2 : 0, coords, 0); 
		} else if (subtype == 2) {
		    sr.drawCircle(p, PIECE_WIDTH, 1, (type & 0x20) > 0 ? t : 0,
				  (type & 0x20) > 0 ? 2 : 0, coords, 0); 
		}  else {
		    sr.drawPolygon(p, PIECE_WIDTH, 1, (type & 0x10) > 0 ? t : 0,
				   (type & 0x20) > 0 ? 2 : 0,
				   coords, 0, (type/64 % 4)+3); 
		}
	    }
	}

	sr.finish();
    }
    
    public void flushBlock(int vertCount, float [] coordBuf, float [] texBuf) {
	posDimension = 3;
	loadPositionAndTcoord(coordBuf, texBuf);
	GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertCount*3);
    }

    /**
     * A dy of about -0.69 doubles zoom, which halves the shape size. Zoom is held within 2..25.
     */
    void rotateBy(float dx, float dy) {
	zoom *= (float) Math.exp(-dy);
	if (zoom < 2)
	    zoom = 2;
	if (zoom > 25)
	    zoom = 25;
    }

    boolean needInterFrames() {
	return true;
    }

    void setup() {
	super.setup();

	zoom = 4;
	vx = -0.5f;
	vy = 0;
    }

    void tapAtPoint(CGPoint p) {
	vx = vy = 0;
	x = p.x;
	y = p.y;
    }
}
