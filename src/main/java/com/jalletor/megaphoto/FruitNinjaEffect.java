/*
 * Runs a slicing game over the picture textures. Photo-textured discs are launched up from below
 * the view and fall under constant gravity. A drag through one splits it into two half-disc pieces
 * plus a burst of point-sprite splatter. draw advances every object by dt and renders fruits and
 * pieces as triangle fans and splatter as GL_POINTS through a second shader. dragToPoint and
 * tapAtPoint share dragPoint, the previous touch, so a cut is judged from two successive
 * positions. Slicing a bomb sets bombExploded, which halves dt and blocks launches and slicing
 * until t passes it by 5. Fixed pools of fruits, pieces and splatter groups are reused through
 * their active flags.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class FruitNinjaEffect extends StandardEffect {
    Shader dotsShader;
    /**
     * Value of t at which the next launch batch fires.
     */
    float fruitTimer;
    /**
     * Size of the next launch batch; it starts at 0, so the first batch launches nothing and only
     * rolls a count.
     */
    int fruitLaunchCount;
    CGPoint dragPoint;
    /**
     * Time t of the last bomb hit; 0 means no explosion is running.
     */
    float bombExploded;
    final int SEGMENTS = 32;
    static final int FRUIT_COUNT = 10;
    static final int PIECE_COUNT = FRUIT_COUNT*3;
    static final int SPLATTER_COUNT = 50;
    static final int SPLATTER_GROUP_COUNT = 10;

    static class Fruit {
	float x, y, z, vx, vy, r;
	float rotation, vrotation;
	boolean bomb;
	boolean active;
	int texture;
	float entryAngle, exitAngle;
	boolean isInside(CGPoint p) {
	    // The hit radius is a fixed 0.5, whatever the fruit's r.
	    return Math.hypot(p.x - x, p.y-y) < .5;
	}
    }
    Fruit[] fruits;
    static class Piece {
	float x, y, z, vx, vy, r;
	float angle1, angle2;
	float rotation;
	boolean active;
	int texture;
    }
    Piece[] pieces;
    static class Splatter {
	float x, y, z, vx, vy;
	float r;
	float tx, ty;
    }
    static class SplatterGroup {
	boolean active, bomb;
	float expires;
	int texture;
	Splatter[] splatter = new Splatter[SPLATTER_COUNT];
	SplatterGroup() {
	    for (int i = 0; i != SPLATTER_COUNT; i++)
		splatter[i] = new Splatter();
	}
    }
    SplatterGroup[] sgroups;
    public FruitNinjaEffect() {
	dragPoint = CGPoint.Zero();
	fruits = new Fruit[FRUIT_COUNT];
	pieces = new Piece[PIECE_COUNT];
	sgroups = new SplatterGroup[SPLATTER_GROUP_COUNT];
	for (int i = 0; i != FRUIT_COUNT; i++)
	    fruits[i] = new Fruit();
	for (int i = 0; i != PIECE_COUNT; i++)
	    pieces[i] = new Piece();
	for (int i = 0; i != SPLATTER_GROUP_COUNT; i++)
	    sgroups[i] = new SplatterGroup();
    }
    
    /**
     * The dots shader draws each splatter as a round point sprite: it samples around the point's
     * tcoord, offset by gl_PointCoord times scale, and discards fragments outside the inscribed
     * circle.
     */
    void createShader() {
	shader = Shader.getSwapColorsShader();
	dotsShader = Shader.createShader("FruitParticles", "FruitParticles",
	    "\nattribute vec4 position;\nattribute vec2 tcoord;\nuniform mat4 matrix;\nuniform mat3 textureBaseMatrix;\nuniform mat3 textureEffectMatrix;\nattribute float dotSize;\n\nvarying vec2 tcoordVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n    gl_PointSize = dotSize;\n}\n\n",
	    "\nvarying mediump vec2 tcoordVarying;\nuniform samplerExternalOES s_texture;\nuniform mediump float scale;\nuniform mediump mat4 colorMatrix;\n\nvoid main()\n{\n    mediump vec2 offset = gl_PointCoord - vec2(.5, .5);\n    if (length(offset) > .5)\n        discard;\n    gl_FragColor = texture2D(s_texture, tcoordVarying+offset*scale) * colorMatrix;\n}\n\n");
    }

    String directions() {
        return NSLocalizedString("Tap to slice pictures.  Avoid X-rays.", R.string.tap_to_slice_pictures___avoid_x_rays_);
    }
    
    void dragToPoint(CGPoint pt) {
	// In portrait the axes are swapped to match the rotated projection built in loadMvpMatrix.
	if (size.width < size.height)
	    pt = CGPoint.Make(pt.y, pt.x);
	// During an explosion nothing is sliced and dragPoint is not updated.
	if (bombExploded != 0)
	    return;
	for (int i = 0; i != FRUIT_COUNT; i++) {
	    Fruit f = fruits[i];
	    if (!f.active)
		continue;
	    if (f.isInside(pt) || f.isInside(dragPoint)) {
		float a1 = (float) Math.atan2(pt.y-f.y, pt.x-f.x);
		float a2 = (float) Math.atan2(dragPoint.y-f.y, dragPoint.x-f.x);
		// If the two endpoint angles are less than π apart, a2 is turned to the opposite side.
		// Example: a1 = 0.2 and a2 = 0.5 give a2 = 3.64, so the cut runs straight through the
		// centre along a1.
		if (Math.abs(a2-a1) < M_PI)
		    a2 = fmodf(a2+M_PI, M_PI*2);
		slice(f, i, a1, a2);
	    }
	}
	// Kept so the next drag event is measured against this one.
	dragPoint = pt;
    }
    
    void tapAtPoint(CGPoint pt) {
	dismissDirections();
	scene.disableUI();
	// A tap starts a fresh stroke, so its first segment begins at the tapped point.
	dragPoint = (size.width < size.height) ? CGPoint.Make(pt.y, pt.x) : pt;
    }
    
    /**
     * Needs two free pieces; otherwise it returns early and the fruit stays whole. Both halves
     * inherit the fruit's motion, get opposite pushes across the cut and span complementary arcs.
     * Then one free splatter group, if any, is claimed for 1 time unit.
     */
    void slice(Fruit f, int n, float a1, float a2) {
	if (f.bomb) {
	    explodeBomb(f);
	    return;
	}
	Piece p1 = null, p2 = null;
	for (int i = 0; i != PIECE_COUNT; i++) {
	    Piece p = pieces[i];
	    if (!p.active) {
		if (p1 == null)
		    p1 = p;
		else {
		    p2 = p;
		    break;
		}
	    }
	}
	if (p2 == null)
	    return;
	float dx = (float) Math.cos(a1);
	float dy = (float) Math.sin(a1);
	p1.x = p2.x = f.x;
	p1.y = p2.y = f.y;
	p1.z = p2.z = f.z;
	p1.r = p2.r = f.r;
	p1.vx = p2.vx = f.vx;
	p1.vy = p2.vy = f.vy;
	p1.angle1 = p2.angle2 = a1;
	p1.angle2 = p2.angle1 = a2;
	// Each arc is normalised to sweep upward from angle1. Example: a1 = 0.2, a2 = 3.34 gives p1
	// 0.2 to 3.34 and p2 3.34 to 6.48.
	if (p1.angle2 < p1.angle1)
	    p1.angle2 += M_PI*2;
	if (p2.angle2 < p2.angle1)
	    p2.angle2 += M_PI*2;
	p1.rotation = p2.rotation = f.rotation;
	p1.texture = p2.texture = f.texture;
	float mag = .6f;
	// (-dy, dx) is perpendicular to the cut direction, so with mag 0.6 the halves drift apart
	// across the cut.
	p1.vx -= dy*mag;
	p1.vy += dx*mag;
	p2.vx += dy*mag;
	p2.vy -= dx*mag;
	p2.active = p1.active = true;
	f.active = false;
	SplatterGroup sg = null;
	for (int j = 0; j != SPLATTER_GROUP_COUNT; j++) {
	    SplatterGroup sg2 = sgroups[j];
	    if (!sg2.active) {
		sg = sg2;
		break;
	    }
	}
	if (sg == null)
	    return;
	sg.active = true;
	sg.texture = f.texture;
	sg.expires = t+1;
	sg.bomb = false;
	for (int j = 0; j != SPLATTER_COUNT; j++) {
	    Splatter sp = sg.splatter[j];
	    // Each coordinate gets its own random offset within ±r, scaled by the cut direction's
	    // matching component.
	    float d = f.r*2*(randomFloat()-.5f);
	    float xx = f.x + dx*d;
	    d = f.r*2*(randomFloat()-.5f);
	    float yy = f.y + dy*d;
	    sp.x = xx;
	    sp.y = yy;
	    // The first 25 splatters are large (size 8), slow and thrown back against the cut
	    // direction. The last 25 are small (size 3), faster and scattered evenly.
	    boolean chunk = (j >= SPLATTER_COUNT/2);
	    float vmag = (chunk ? 5 : 2);
	    sp.vx = (randomFloat() - .5f + (chunk ? 0 : -1.50f*dx))*vmag;
	    sp.vy = (randomFloat() - .5f + (chunk ? 0 : -1.50f*dy))*vmag;
	    sp.z = f.z;
	    sp.r = (chunk ? 3.f : 8.f);
	    sp.tx = randomFloat();
	    sp.ty = randomFloat();
	}
    }
    
    /**
     * Claims up to five free groups for 3 time units, all bursting from the bomb's centre with
     * bomb colouring. It stops early when the pool runs out.
     */
    void explodeBomb(Fruit f) {
	f.active = false;
	bombExploded = t;
	for (int i = 0; i != 5; i++) {
	    SplatterGroup sg = null;
	    for (int j = 0; j != SPLATTER_GROUP_COUNT; j++) {
		SplatterGroup sg2 = sgroups[j];
		if (!sg2.active) {
		    sg = sg2;
		    break;
		}
	    }
	    if (sg == null)
		return;
	    sg.active = true;
	    sg.expires = t+3;
	    sg.bomb = true;
	    for (int j = 0; j != SPLATTER_COUNT; j++) {
		Splatter sp = sg.splatter[j];
		float xx = f.x;
		float yy = f.y;
		sp.x = xx;
		sp.y = yy;
		boolean chunk = (j >= SPLATTER_COUNT/2);
		float vmag = (chunk ? 10 : 6);
		sp.vx = (randomFloat() - .5f)*vmag;
		sp.vy = (randomFloat() - .5f)*vmag;
		sp.z = f.z;
		sp.r = (chunk ? 6.f : 12.f);
		sp.tx = randomFloat();
		sp.ty = randomFloat();
	    }
	}
    }

    /**
     * In portrait mvpMatrix[1] maps x onto screen y and mvpMatrix[4] maps y onto screen x, turning
     * the scene a quarter turn. Example: 1080×1920 gives maxX = 1.78.
     */
    void loadMvpMatrix() {
	if (size.width >= size.height) {
	    super.loadMvpMatrix();
	    return;
	}
	maxX = size.height/size.width;
	maxY = 1;
	Mat4f.LoadIdentity(mvpMatrix);
	mvpMatrix[5] = mvpMatrix[0] = 0;
	mvpMatrix[1] = 1/maxX;
	mvpMatrix[4] = 1/maxY;
	flipYMatrix();
    }
    
    /**
     * Multiplied on the right of the sampled colour, each column gives one output channel. With
     * alpha 1, red becomes 1−red, and likewise green and blue, so bombs and their splatter appear
     * as colour negatives.
     */
    float[] bombMatrix = {
	-1f, 0f, 0f, 1f,
	0f, -1f, 0f, 1f,
	0f, 0f, -1f, 1f,
	0f, 0f, 0f, 1f
    };

    /**
     * Moves and draws fruits, then pieces, then splatter. Each object moves inside the pass that
     * draws it, so nothing moves unless draw runs.
     */
    void draw() {
	float[] verts = new float[SPLATTER_COUNT*3];
	float[] tcoords = new float[SPLATTER_COUNT*2];
	if (bombExploded != 0) {
	    // Slow motion for 5 time units after a bomb, after which the flag is cleared and launches
	    // resume.
	    if (t-bombExploded < 5)
		dt *= .5f;
	    else
		bombExploded = 0;
	}
	loadAttribs();
	GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	posDimension = 3;
	
	if (bombExploded == 0 && t >= fruitTimer) {
	    for (int i = 0; i < fruitLaunchCount; i++) {
		fruitTimer = t+.5f;
		Fruit f = null;
		for (int j = 0; j != FRUIT_COUNT; j++)
		    if (!fruits[j].active) {
			f = fruits[j];
			break;
		    }
		if (f == null)
		    break;
		// Radius is in [0.1, 0.5), and x keeps the whole disc within ±maxX. The start y,
		// -maxY-0.49, lies just above the removal line at -maxY-0.5, so a new fruit is not culled
		// at once.
		f.r  = randomFloat()*.4f+.1f;
		f.x  = 2*(maxX-f.r)*(randomFloat()-.5f);
		f.y  = -maxY-.49f;
		f.z  = randomFloat();
		f.bomb = randomFloat() < .04f;
		f.texture = random();
		if (f.bomb) {
		    f.r = .3f;
		    f.z = -.1f;
		    f.texture = 0;
		}
		float tx = 2*(maxX-f.r)*(randomFloat()-.5f);
		// Gravity is 4, so reaching height h takes vy = sqrt(8h), with the peak aimed at a random
		// y in [0, maxY-r). tt = 2vy/4 is the time to fall back to the start height, and vx lands
		// it at tx then. Example: maxY 1, start -1.49, peak 0.5 gives vy ≈ 3.99 and tt ≈ 2.0.
		float ty = (float) Math.sqrt((randomFloat()*(maxY-f.r)-f.y)*8);
		float tt = 2*ty/4;
		f.vx = (tx - f.x)/tt;
		f.vy = ty;
		f.rotation = randomFloat()*M_PI*2;
		f.vrotation = (randomFloat()-.5f)*8;
		f.active = true;
	    }
	    // Rolls above 5 become 1; the next batch then waits 0.5 per fruit, and a count of 0
	    // re-rolls on the next frame.
	    fruitLaunchCount = random() %15;
	    if (fruitLaunchCount <= 5)
		;
	    else
		fruitLaunchCount = 1;
	    fruitTimer = t+fruitLaunchCount*.5f;
	}
	
	float[] cornerCoords = new float[8];
	for (int i = 0; i != FRUIT_COUNT; i++) {
	    Fruit f = fruits[i];
	    if (!f.active)
		continue;
	    selectTextureForShader(shader, f.texture, cornerCoords, 1);
	    // Texture-space radii of the disc, measured from 0.5 to two corner-coordinate entries.
	    float ax = cornerCoords[2]-.5f;
	    float ay = cornerCoords[7]-.5f;
	    verts[0] = f.x; // center of the triangle fan
	    verts[1] = f.y;
	    verts[2] = f.z;
	    // The fan is built around the position captured above, so this frame draws the fruit
	    // before its move.
	    f.x += f.vx*dt;
	    float ny = f.y += f.vy*dt;
	    f.vy -= dt*4;
	    f.rotation += dt*f.vrotation;
	    if (ny < -maxY-.5f)
		f.active = false;
	    else {
		tcoords[1] = tcoords[0] = .5f;
		float astep = M_PI*2/SEGMENTS;
		GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, f.bomb ? bombMatrix : Mat4f.Identity, 0);
		// Runs to SEGMENTS inclusive so the rim closes; 33 rim vertices plus the centre make
		// SEGMENTS+2. Subtracting rotation spins the picture inside the disc.
		for (int j = 0; j <= SEGMENTS; j++) {
		    verts[3 + j*3] = verts[0] + (float) Math.cos(j*astep)*f.r;
		    verts[4 + j*3] = verts[1] + (float) Math.sin(j*astep)*f.r;
		    verts[5 + j*3] = f.z;
		    tcoords[2 + j*2] = tcoords[0] + (float) Math.cos(astep*j - f.rotation)*ax;
		    tcoords[3 + j*2] = tcoords[1] + (float) Math.sin(astep*j - f.rotation)*ay;
		}
		loadPositionAndTcoord(verts, tcoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, SEGMENTS+2);
	    }
	}
	// Reset so pieces are never drawn with bomb colours.
	GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, Mat4f.Identity, 0);

	for (int i = 0; i != PIECE_COUNT; i++) {
	    Piece p = pieces[i];
	    if (!p.active)
		continue;
	    selectTextureForShader(shader, p.texture, cornerCoords, 1);
	    float ax = cornerCoords[2]-.5f;
	    float ay = cornerCoords[7]-.5f;
	    p.x += p.vx*dt;
	    float ny = p.y += p.vy*dt;
	    p.vy -= dt*4;
	    if (ny < -maxY-.5f)
		p.active = false;
	    else {
		float angBase = p.angle1-p.rotation;
		float astep = (p.angle2-p.angle1)/SEGMENTS;
		// Only 32 arc points are placed, ending one step short of angle2. The centre is the
		// midpoint of the chord between the first and last points, which gives a half-disc. A
		// piece's rotation never changes after the cut.
		for (int j = 0; j != SEGMENTS; j++) {
		    verts[3 + j*3] = p.x + (float) Math.cos(p.angle1+astep*j)*p.r;
		    verts[4 + j*3] = p.y + (float) Math.sin(p.angle1+astep*j)*p.r;
		    verts[5 + j*3] = p.z;
		    tcoords[2 + j*2] = .5f + (float) Math.cos(astep*j+angBase)*ax;
		    tcoords[3 + j*2] = .5f + (float) Math.sin(astep*j+angBase)*ay;
		}
		verts[0] = (verts[3] + verts[3+(SEGMENTS-1)*3])*.5f;
		verts[1] = (verts[4] + verts[4+(SEGMENTS-1)*3])*.5f;
		verts[2] = p.z;
		tcoords[0] = (tcoords[2] + tcoords[2+(SEGMENTS-1)*2])*.5f;
		tcoords[1] = (tcoords[3] + tcoords[3+(SEGMENTS-1)*2])*.5f;
		loadPositionAndTcoord(verts, tcoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, SEGMENTS+1);
	    }
	}

	loadAttribsForShader(dotsShader);
	float[] sptsizes = new float[SPLATTER_COUNT];
	for (int i = 0; i != SPLATTER_GROUP_COUNT; i++) {
	    SplatterGroup sg = sgroups[i];
	    if (!sg.active)
		continue;
	    // A group dies once t passes its expiry, freeing it for the next slice or bomb.
	    if (t > sg.expires) {
		sg.active = false;
		continue;
	    }
	    selectTextureForShader(shader, sg.texture, cornerCoords, 1);
	    GLES20.glUniformMatrix4fv(dotsShader.uniformWithName("colorMatrix"), 1, false,
		sg.bomb ? bombMatrix : Mat4f.Identity, 0);
	    GLES20.glUniform1f(dotsShader.uniformWithName("scale"), .2f);
	    for (int j = 0; j != SPLATTER_COUNT; j++) {
		Splatter sp = sg.splatter[j];
		verts[j*3  ] = sp.x;
		verts[j*3+1] = sp.y;
		// Nudged so splatter doesn't share an exact depth with the fruit it came from.
		verts[j*3+2] = sp.z-.0001f;
		tcoords[j*2  ] = sp.tx;
		tcoords[j*2+1] = sp.ty;
		sptsizes[j] = scaleFactor*sp.r;
		// Each splatter is drawn at its old position, then moved under the same gravity as fruits.
		sp.x += sp.vx*dt;
		sp.y += sp.vy*dt;
		sp.vy -= dt*4;
	    }
	    loadPositionAndTcoord(verts, tcoords);
	    loadVertexFloatAttribBuffer(dotsShader.attributeWithName("dotSize"), 1, sptsizes.length, sptsizes);
	    GLES20.glDrawArrays(GLES20.GL_POINTS, 0, SPLATTER_COUNT);
	}

	GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }
    
    boolean needInterFrames() { return true; }
    
    boolean useCameraForPictureCount(int n) { return n<3; }
}
