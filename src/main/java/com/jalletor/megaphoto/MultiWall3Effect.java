/*
 * Draws a drifting grid of textured shapes under a perspective camera tilted 45 degrees.
 * loadMvpMatrix builds that camera into mvpMatrix. draw projects each candidate tile through the
 * same matrix with pointIsVisible and skips tiles that fall off screen. It then queues the rest in
 * a ShapeRenderer, which returns filled buffers through flushBlock. Drags, taps and pinches set
 * the velocity, offset and zoom used by the next draw.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

class MultiWall3Effect extends StandardEffect implements ShapeRendererFlushBlock {
    float x, y, zoom;
    final int PANEL_COUNT = 100;
    int type;
    float vx, vy;

    void dragDone(float vx, float vy) {
	this.vx = vx;
	this.vy = vy;
    }

    MultiWall3Effect(int type) { this.type = type; }

    public static StandardEffect [] multiEffectList() {
	StandardEffect [] e = new StandardEffect[] {
	    new MultiWall3Effect(0x11),
	    new MultiWall3Effect(0x31),
	    new MultiWall3Effect(1),
	    new MultiWall3Effect(2),
	    new MultiWall3Effect(0x22),
	    new MultiWall3Effect(3),
	    new MultiWall3Effect(0x43),
	    new MultiWall3Effect(0x83),
	    new MultiWall3Effect(0xc3),
	    new MultiWall3Effect(0x13),
	    new MultiWall3Effect(0x53),
	    new MultiWall3Effect(0x93),
	    new MultiWall3Effect(0xd3),
	    new MultiWall3Effect(0x33),
	    new MultiWall3Effect(0x73),
	    new MultiWall3Effect(0xb3),
	    new MultiWall3Effect(0xf3)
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

	float PIECE_WIDTH = 1/zoom;
	float PIECE_HEIGHT = 1/zoom;

	// x and y wrap modulo 2/zoom, the spacing between tile centres.
	x = fmodf(x+vx*dt, PIECE_WIDTH*2);
	y = fmodf(y+vy*dt, PIECE_HEIGHT*2);
	
	int maxi2 = (int) Math.ceil(zoom*maxX/2)+1;
	int maxj2 = (int) Math.ceil(zoom*maxY/2)+1;
	// The loop reaches to twice maxi2 in i, and from -maxj2 up to twice maxj2 in j. The corner
	// test below drops any tile whose bounding square has no corner on screen.
	for (int i=-maxi2*2; i<=maxi2*2; i++) {
	    for (int j=-maxj2; j<=maxj2*2; j++) {
		CGPoint p = CGPoint.Make(2*i*PIECE_WIDTH+x, 2*j*PIECE_HEIGHT+y);

		// check to make sure anything is visible here before we render
		if (!pointIsVisible(p.x+PIECE_WIDTH, p.y+PIECE_WIDTH) &&
		    !pointIsVisible(p.x-PIECE_WIDTH, p.y+PIECE_WIDTH) &&
		    !pointIsVisible(p.x+PIECE_WIDTH, p.y-PIECE_WIDTH) &&
		    !pointIsVisible(p.x-PIECE_WIDTH, p.y-PIECE_WIDTH))
		    continue;
		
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

    float eyePositionForPortrait(boolean portrait) {
	return portrait ? -4.5f : -3.5f;
    }

    /**
     * Builds a perspective with a 45 degree field of view, aspect maxX/maxY and depth range 1 to
     * 10. The scene is then pushed to z = -4.5 in portrait or -3.5 otherwise and tilted -45
     * degrees about x. pointIsVisible reads this same matrix.
     */
    void loadMvpMatrix() {
	CGSize fullSize = this.fullSize;
	boolean portrait = fullSize.height > fullSize.width;
	float ez = eyePositionForPortrait(portrait);
	Mat4f.LoadPerspective((float) (45*Math.PI/180), maxX/maxY, 1, 10f, mvpMatrix);
	Mat4f.MultTranslationInPlace(mvpMatrix, 0, 0, ez);
	Mat4f.MultXRotationInPlace(mvpMatrix, (float) (-45*Math.PI/180));
	flipYMatrix();
    }

    /**
     * Projects (x, y, 0, 1) with the column-major matrix: elements 0, 4 and 12 give clip x, 1, 5
     * and 13 give clip y, and 3, 7 and 15 give clip w. It divides by w and requires both results
     * in -1..1. Depth is not tested.
     */
    boolean pointIsVisible(float x, float y) {
	float xx = mvpMatrix[0]*x + mvpMatrix[4]*y + mvpMatrix[12];
	float yy = mvpMatrix[1]*x + mvpMatrix[5]*y + mvpMatrix[13];
	float zz = mvpMatrix[3]*x + mvpMatrix[7]*y + mvpMatrix[15];
	xx /= zz;
	yy /= zz;
	return !(xx < -1 || xx > 1 || yy < -1 || yy > 1);
    }
    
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
