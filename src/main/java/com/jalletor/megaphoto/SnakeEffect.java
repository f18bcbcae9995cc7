/*
 * Runs a snake game as a visual effect, with Box2D physics moving the segments and OpenGL points
 * drawing each one as a round window onto a texture. setup loads the native Box2D library and
 * creates a zero-gravity world. Each draw call steers the head toward the guide point, rebuilds
 * the world when stableSize changes, then advances the snake or plays the death animation. It then
 * draws the segments, the food piece and the dotted border. Touch callbacks set guidePoint and
 * guiding, which guide reads on the next frame.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.DistanceJointDef;

import java.util.ArrayList;

import com.badlogic.gdx.math.Vector2;

class SnakeEffect extends StandardEffect {

    // physical units stuff
    float leftBound, rightBound, topBound, bottomBound;
    float playWidth, playHeight;
    CGSize worldSize;

    // world and snake stuff
    float segmentRadius, borderRadius, borderDiameter, segmentDiameter;
    float pieceX, pieceY;
    float timer, deathTime;
    int pieceCol, snakeLen;
    ArrayList<SnakeSegment> snake;
    CGPoint guidePoint;
    boolean guiding, atePiece;
    World world;
    Body screenBorderBody;
    Vector2 gravity;
    
    // colors
    static final float DIMCOLOR = .6f;
    static final float DIMSHIFT = .4f;

    /**
     * Eight 4x4 color matrices, indexed by a segment's col. They are uploaded untransposed and the
     * shader multiplies the color on their left, so each written row gives one output channel. For
     * example, the second row of the first block gives g' = 0.6g + 0.4a. Blocks 4, 6 and 7 are
     * identity.
     */
    static float colorMatrices[] = {
	1, 0, 0, 0,
	0, DIMCOLOR, 0, DIMSHIFT,
	0, 0, DIMCOLOR, DIMSHIFT,
	0, 0, 0, 1,

	1, 0, 0, 0,
	0, 1, 0, 0,
	0, 0, DIMCOLOR, DIMSHIFT,
	0, 0, 0, 1,
	
	DIMCOLOR, 0, 0, DIMSHIFT,
	0, 1, 0, 0,
	0, 0, 1, 0,
	0, 0, 0, 1,

	DIMCOLOR, 0, 0, DIMSHIFT,
	0, DIMCOLOR, 0, DIMSHIFT,
	0, 0, 1, 0,
	0, 0, 0, 1,
	
	1, 0, 0, 0,
	0, 1, 0, 0,
	0, 0, 1, 0,
	0, 0, 0, 1,
	
	1, 0, 0, 0,
	0, DIMCOLOR, 0, DIMSHIFT,
	0, 0, 1, 0,
	0, 0, 0, 1,
	
	1, 0, 0, 0,
	0, 1, 0, 0,
	0, 0, 1, 0,
	0, 0, 0, 1,
	
	1, 0, 0, 0,
	0, 1, 0, 0,
	0, 0, 1, 0,
	0, 0, 0, 1
    };

    /**
     * x and y are copied from the body after each physics step. vx and vy hold the heading, which
     * is used as the velocity only for the last list entry, the head.
     */
    class SnakeSegment {
	Body body;
	float x, y;
	float vx, vy;
	int col;
	World world;
    }
    
    /**
     * Must run after setup has created world. Recording worldSize lets draw skip this until
     * stableSize changes again.
     */
    void generateWorld() {
	// clean up from last time
	for (SnakeSegment s : snake) {
	    if (s.body != null) {
		world.destroyBody(s.body);
		s.body = null;
	    }
	}
	snake.clear();
	if (screenBorderBody != null) {
	    world.destroyBody(screenBorderBody);
	    screenBorderBody = null;
	}
	    
	// add screen border
	Vector2 topLeft = new Vector2(-maxX, -maxY);
	Vector2 topRight = new Vector2(maxX, -maxY);
	Vector2 bottomLeft = new Vector2(-maxX, maxY);
	Vector2 bottomRight = new Vector2(maxX, maxY);
	
	//Create our  physic body
	BodyDef bodyDef = new BodyDef();
	bodyDef.position.set(0.0f, 0.0f);
	screenBorderBody = world.createBody(bodyDef);
	EdgeShape groundBox = new EdgeShape();
	groundBox.set(topLeft, topRight);
	screenBorderBody.createFixture(groundBox, 0.0f);
	groundBox.set(topRight, bottomRight);
	screenBorderBody.createFixture(groundBox, 0.0f);
	groundBox.set(bottomRight, bottomLeft);
	screenBorderBody.createFixture(groundBox, 0.0f);
	groundBox.set(bottomLeft, topLeft);
	screenBorderBody.createFixture(groundBox, 0.0f);

	groundBox.dispose();

	resetSnake();
	
	worldSize = stableSize;
    }
    
    public SnakeEffect() {
    }

    /**
     * Must be called before s is added to snake, so that the last entry is still the previous
     * head. Recreating that body also drops its joints, so both of its links are built again: one
     * to the new head and one to the segment behind it.
     */
    void createLinkedSegmentBody(SnakeSegment s) {
	createSegmentBody(s, true);
	if (snake.size() == 0)
	    return;
	// connect to next segment if we need to
	SnakeSegment orig = snake.get(snake.size()-1);
	createSegmentBody(orig, false);
	createSegmentLink(s, orig);
	if (snake.size() > 1)
	    createSegmentLink(orig, snake.get(snake.size()-2));
    }
    
    /**
     * goodDamping true makes a kinematic body, which follows its set velocity. Otherwise the body
     * is dynamic and gets pulled along by its joints.
     */
    void createSegmentBody(SnakeSegment s, boolean goodDamping) {
	Body body;
	if (s.body != null) {
	    world.destroyBody(s.body);
	    s.body = null;
	}

	// Create a BodyDef, this holds all initialization parameters
	BodyDef bodyDef = new BodyDef();

	// the newest segment is kinematic, the others are dynamic
	bodyDef.type = goodDamping ? BodyDef.BodyType.KinematicBody : BodyDef.BodyType.DynamicBody;
	bodyDef.position.set(s.x, s.y);
	// This huge damping removes almost all of a dynamic body's own velocity each step, so trailing
	// segments stop coasting.
	bodyDef.linearDamping = 1e10f;

	// to actually create the body (and body definition), the
	// world must do it.  this ensures that the resulting
	// body is properly registered in the world physics simulation.
	body = world.createBody(bodyDef);
	
	// A fixture (which has a shape describing the segment size) which is linked to the body
	CircleShape shape = new CircleShape();
	shape.setPosition(new Vector2(0, 0));
	shape.setRadius(segmentRadius);
	FixtureDef fixtureDef = new FixtureDef();
	fixtureDef.shape = shape;
	fixtureDef.density = 1.0f;
	fixtureDef.friction = 0.1f;
	fixtureDef.restitution = .5f; // bounce
	body.createFixture(fixtureDef);
	shape.dispose();
	s.body = body;
	s.world = world;
    }

    /**
     * Keeps the two centers one segment diameter apart, with a stiff and critically damped spring.
     * collideConnected lets linked neighbours still touch.
     */
    void createSegmentLink(SnakeSegment from, SnakeSegment to) {
	DistanceJointDef diff = new DistanceJointDef();
	diff.initialize(from.body, to.body, from.body.getPosition(), to.body.getPosition());
	diff.length = segmentDiameter;
	diff.collideConnected = true;
	diff.frequencyHz = 20;
	diff.dampingRatio = 1;
	world.createJoint(diff);
    }

    @Override
    void setup() {
	super.setup();
	// On failure only the flag is set, and snake and world stay null. draw checks the flag first,
	// so nothing touches them.
	try {
	    System.loadLibrary("gdx-box2d");
	} catch (UnsatisfiedLinkError e) {
	    nativeLoadFailed = true;
	    return;
	}
	snake = new ArrayList<>();
	gravity = new Vector2(0, 0);
	world = new World(gravity, false);
    }
    
    boolean nativeLoadFailed;
    
    @Override
    void tapAtPoint(CGPoint p) {
	scene.disableUI();
	guidePoint = p;
	guiding = true;
	dismissDirections();
    }

    @Override
    void dragToPoint(CGPoint p) {
	if (guiding)
	    guidePoint = p; 
    }

    @Override
    void dragDone(float x, float y) {
	guiding = false;
    }

    @Override
    void draw() {
	if (nativeLoadFailed)
	    return;
	loadAttribs();
	
	// When the user cannot interact, guide steers toward the piece by itself.
	if (guiding || !canInteract())
	    guide();

	// These are in world units, where the view spans 2*maxX. With maxX = 1, borderDiameter is 0.1,
	// leftBound is -0.9 and playWidth is 1.8.
	segmentDiameter = 0.2f;
	segmentRadius = segmentDiameter/2;
	borderRadius = segmentRadius/2;
	borderDiameter = borderRadius*2;
	leftBound = -maxX + borderDiameter;
	rightBound = -leftBound;
	topBound = maxY - borderDiameter;
	bottomBound = -topBound;
	playWidth = rightBound - leftBound;
	playHeight = topBound - bottomBound;

	synchronized (this) {
	    // if size changed, we need to regenerate the world
	    if (worldSize == null || !CGSize.EqualToSize(stableSize, worldSize)) {
		generateWorld();
	    }

	    if (deathTime == 0)
		moveSnake();
	    else
		snakeDead();
	    
	    boolean dying = deathTime > 0;
	    
	    // The extra slot keeps index 0 available for the piece even if the snake is empty.
	    int len = snake.size()+1;
	    float bufferFloat[] = new float[len*2];
	    float colBuffer[] = new float[len*1];
	    loadVertexFloatAttribBuffer(attrib_position, 2, len, bufferFloat);
	    loadPointTextureMatrixForShader(shader);
	    
	    // While dying, the size pulses between 0.5 and 1.5 segment diameters.
	    float p = dying ? segmentDiameter*(1+.5f*(float) Math.cos(t*4)) : segmentDiameter;
	    // Converts world units to pixels. With width 1080, scaleFactor 1, maxX 1 and p 0.2, each
	    // point is 108 px.
	    GLES20.glUniform1f(shader.uniformWithName("pointSize"), size.width * scaleFactor * p/(maxX*2));

	    GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrices"), 8, false, colorMatrices, 0);
	    
	    int colorIndex = shader.attributeWithName("colorIndex");
	    loadVertexFloatAttribBuffer(colorIndex, 1, len, colBuffer);
	    pfEnableVertexAttribArray(colorIndex);

	    int i = 0;
	    for (SnakeSegment s : snake) {
		bufferFloat[i*2+0] = s.x;
		bufferFloat[i*2+1] = s.y;
		colBuffer[i*1+0] = s.col;
		i++;
	    }
	    loadVertexFloatAttribBuffer(attrib_position, 2, i, bufferFloat);
	    loadVertexFloatAttribBuffer(colorIndex, 1, i, colBuffer);
	    GLES20.glDrawArrays(GLES20.GL_POINTS, 0, i);

	    // draw the next piece
	    bufferFloat[0] = pieceX;
	    bufferFloat[1] = pieceY;
	    colBuffer[0] = pieceCol;
	    // The piece pulses by ±10% of a diameter, five times faster than the death pulse.
	    GLES20.glUniform1f(shader.uniformWithName("pointSize"), size.width * scaleFactor * (((float) Math.cos(t*10)*.1f+1)*segmentDiameter)/(maxX*2));
	    loadVertexFloatAttribBuffer(attrib_position, 2, 1, bufferFloat);
	    loadVertexFloatAttribBuffer(colorIndex, 1, 1, colBuffer);
	    GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);

	    // Holds 50 pairs of two-float points, which is why both dot counts are capped at 50.
	    float lines[] = new float[50*2*2];
	    pfDisableVertexAttribArray(colorIndex);
	    // With the array disabled, every border dot takes the constant colorIndex of the current
	    // piece.
	    GLES20.glVertexAttrib1f(colorIndex, pieceCol);
	    int numLines;
	    GLES20.glUniform1f(shader.uniformWithName("pointSize"), size.width * scaleFactor * borderDiameter/(maxX*2));
	    
	    // Each iteration writes one left dot and its mirrored right dot, centered in equal slices
	    // of the height.
	    numLines = (int) (maxY*2/borderDiameter);
	    if (numLines > 50)
		numLines = 50;
	    for (i = 0; i != numLines; i++) {
		lines[i*4+0] = -maxX+borderRadius;
		lines[i*4+1] = -maxY+maxY*2*(i+.5f)/numLines;
		lines[i*4+2] = -lines[i*4+0];
		lines[i*4+3] = lines[i*4+1];
	    }
	    loadVertexFloatAttribBuffer(attrib_position, 2, 2*i, lines);
	    GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 2*i);
	    
	    // The width is split into numLines+2 slots and only slots 1 to numLines are used, leaving
	    // the corners to the side columns. With maxX 1 this gives 18 dots, the first at x = -0.85.
	    numLines = (int) (maxX*2/borderDiameter)-2;
	    if (numLines > 50)
		numLines = 50;
	    for (i = 0; i != numLines; i++) {
		lines[i*4+0] = -maxX+maxX*2*(i+1.5f)/(numLines+2);
		lines[i*4+1] = -maxY+borderRadius;
		lines[i*4+2] = lines[i*4+0];
		lines[i*4+3] = -lines[i*4+1];
	    }
	    loadVertexFloatAttribBuffer(attrib_position, 2, 2*i, lines);
	    GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 2*i);
	}
    }

    /**
     * The head is added before placePiece runs, so the piece avoids it. It starts at the origin
     * heading along +x.
     */
    void resetSnake() {
	for (SnakeSegment s : snake) {
	    if (s.body != null) {
		world.destroyBody(s.body);
		s.body = null;
	    }
	}
	snake.clear();
    
	SnakeSegment block = new SnakeSegment();
	block.x = 0;
	block.y = 0;
	createLinkedSegmentBody(block);
	snake.add(block);
	
	block.vx = 1;
	block.vy = 0;

	timer = 0;
	deathTime = 0;
	placePiece();
	snakeLen = 1;
    }
    
    /**
     * The head is the last list entry.
     */
    void guide() {
	if (snake.size() == 0)
	    return;
	SnakeSegment block = snake.get(snake.size()-1);

	if (!canInteract())
	    guidePoint = CGPoint.Make(pieceX, pieceY);
	
	
	float dx = guidePoint.x - block.x;
	float dy = guidePoint.y - block.y;
	float dist = (float) Math.hypot(dx, dy);
	
	// Within one diameter of the target the heading is left unchanged.
	float minDist1 = segmentDiameter*(1f);
	if (dist < minDist1)
	    return;

	// limit turning angle to 72 degrees
	float ang1 = (float) Math.atan2(dy, dx);
	if (snake.size() > 1) {
	    SnakeSegment last = snake.get(snake.size()-2);
	    float ang2 = (float) Math.atan2(block.y-last.y, block.x-last.x);
	    // Adding 4π before the modulo keeps the result non-negative. The next step maps it into
	    // (-π, π]. For example, heading 0 and a target at 100° gives 100°, which is clamped to
	    // 72°.
	    float angdiff = (float) ((ang1 - ang2+Math.PI*4) % (Math.PI*2));
	    if (angdiff > Math.PI)
		angdiff -= Math.PI*2;
	    if (angdiff > (float) (Math.PI/2.5f))
		ang1 = ang2+(float) (Math.PI/2.5f);
	    if (angdiff < -(float) (Math.PI/2.5f))
		ang1 = ang2-(float) (Math.PI/2.5f);
	}
	block.vx = (float) Math.cos(ang1);
	block.vy = (float) Math.sin(ang1);
    }

    /**
     * Skips the head itself and the segment just before it, which its joint holds exactly one
     * diameter away. With fewer than three segments, nothing is compared.
     */
    boolean intersectsSelf() {
	SnakeSegment s = snake.get(snake.size()-1);
	int i = 0;
	for (SnakeSegment s2 : snake) {
	    if (i+2 >= snake.size())
		break;
	    i++;
	    float dist = (float) Math.hypot(s2.x-s.x, s2.y-s.y);
	    if (dist < segmentDiameter)
		return true;
	}
	return false;
    }
    
    void moveSnake() {
	// timer marks the last reset or meal, so movement pauses for 0.25 s after each.
	if (t-timer < 0.25f)
	    return;
	// The interval shrinks as the snake grows, from 0.5341 at length 1 down to the 0.125 floor
	// from length 13.
	float spt = 0.5682f-snakeLen*0.0341f;
	if (spt < 0.125f)
	    spt = 0.125f;
	float stepTime = dt/spt;
	SnakeSegment block = snake.get(snake.size()-1);
	block.body.setLinearVelocity(new Vector2(block.vx, block.vy));
	// Here the local t shadows the field and holds the simulated time still to run. It is fed to
	// the world in slices of at most 1/60 s.
	for (float t = stepTime/5; t > 0; t -= 1/60f) {
	    world.step((t > 1/60f) ? 1/60f : t, 10, 5);
	}

	for (SnakeSegment s : snake) {
	    Vector2 pos = s.body.getPosition();
	    s.x = pos.x;
	    s.y = pos.y;
	}
	float x = block.x;
	float y = block.y;
	float dist = (float) Math.hypot(x-pieceX, y-pieceY);
	// The eaten piece becomes the new head, taking over the old head's heading and the piece's
	// color.
	if (dist < segmentDiameter) {
	    snakeLen++;
	    block = new SnakeSegment();
	    block.x = pieceX;
	    block.y = pieceY;
	    block.vx = snake.get(snake.size()-1).vx;
	    block.vy = snake.get(snake.size()-1).vy;
	    block.col = pieceCol;
	    createLinkedSegmentBody(block);
	    snake.add(block);
	    placePiece();
	    timer = t;
	} else {
	    if (outOfBounds(x, y) || intersectsSelf())
		deathTime = t;
	}
    }

    /**
     * Tests the segment's edge, not its center, against the inset bounds.
     */
    boolean outOfBounds(float x, float y) {
	return (x+segmentRadius > rightBound || x-segmentRadius < leftBound || 
		y+segmentRadius > topBound || y-segmentRadius < bottomBound);
    }
    
    void placePiece() {
	big: for (;;) {
	    // Keeps the piece 1.5 diameters inside the bounds on each side. The loop retries until no
	    // segment lies within one diameter of it.
	    float x = StandardEffect.randomFloat()*(playWidth-segmentDiameter*3)+leftBound+segmentRadius*3;
	    float y = StandardEffect.randomFloat()*(playHeight-segmentDiameter*3)+bottomBound+segmentRadius*3;
	    for (SnakeSegment s : snake) {
		float dist = (float) Math.hypot(x-s.x, y-s.y);
		if (dist < segmentDiameter)
		    continue big;
	    }
	    pieceX = x;
	    pieceY = y;
	    // The % 6 keeps the index in 0 to 5 even if the product reaches 6.
	    pieceCol = ((int) (StandardEffect.randomFloat()*6) % 6);
	    return;
	}
    }
    
    void snakeDead() {
	// Every 0.05 s a new random color enters at the head, and each segment's color shifts one
	// index toward the tail.
	if (t - timer > 0.05f) {
	    timer = t;
	    int col = (int) (StandardEffect.randomFloat()*6) % 6;
	    for (int i = snake.size()-1; i >= 0; i--) {
		SnakeSegment s = snake.get(i);
		int c2 = s.col;
		s.col = col;
		col = c2;
	    }
	    // After 3 s, one head segment is destroyed each tick. The snake resets once none remain.
	    if (t > deathTime+3) {
		SnakeSegment s = snake.get(snake.size()-1);
		if (s.body != null) {
		    world.destroyBody(s.body);
		    s.body = null;
		}
		snake.remove(snake.size()-1);
		if (snake.size() == 0)
		    resetSnake();
	    }
	}
    }

    @Override
    String directions() {
	return NSLocalizedString("Tap and hold to change direction.",
				 AppResources.string.tap_and_hold_to_change_direction_);
    }

    @Override
    boolean drawBehindToolbar() {
	return false;
    }

    @Override
    boolean needInterFrames() {
	return true;
    }


    @Override
    void createShader() {
	shader = Shader.createShader("SnakePoint_vsh", "SnakePoint_fsh",
"attribute vec4 position;\n"+
"uniform mat4 matrix;\n"+
"attribute float colorIndex;\n"+
"uniform mediump mat4 colorMatrices[8];\n"+
"uniform float pointSize;\n"+
"varying mat4 colorMatrixVarying;\n"+
"\n"+
"void main()\n"+
"{\n"+
"    gl_Position = matrix * position;\n"+
"    colorMatrixVarying = colorMatrices[int(colorIndex)];\n"+
"    gl_PointSize = pointSize;\n"+
"}\n", 
"uniform samplerExternalOES s_texture;\n"+
"varying highp mat4 colorMatrixVarying;\n"+
"uniform mediump mat3 textureBaseMatrix;\n"+
"uniform mediump mat3 textureMatrix;\n"+
"\n"+
"void main()\n"+
"{\n"+
"    if (distance(gl_PointCoord, vec2(.5, .5)) > .5)\n"+
"        discard;\n"+
"    mediump vec4 color = texture2D(s_texture, (textureBaseMatrix * textureMatrix * vec3(gl_PointCoord, 1.)).xy);\n"+
"    gl_FragColor = color * colorMatrixVarying;\n"+
"}\n");
    }

    @Override
    void preload() {
	loadAttribs();

	float bufferFloat[] = {
	    0, 0,
	    0, 1,
	    1, 0,
	    1, 1,
	};
	loadVertexFloatAttribBuffer(attrib_position, 2, 4, bufferFloat);
	loadPointTextureMatrixForShader(shader);
	
	GLES20.glUniform1f(shader.uniformWithName("pointSize"), 1);

	GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrices"), 8, false, colorMatrices, 0);
	
	int colorIndex = shader.attributeWithName("colorIndex");
	loadVertexFloatAttribBuffer(colorIndex, 1, 4, bufferFloat);
	pfEnableVertexAttribArray(colorIndex);

	GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
	
	pfDisableVertexAttribArray(colorIndex);
    }

}
