/*
 * Simulates a pachinko board with Box2D and draws it as 3D spheres. setup loads the native library
 * and builds two side walls, thirteen pegs and ten dynamic balls of radius 1. Each draw steps the
 * world under a lock and draws each ball with a rotation that follows its movement. Balls that
 * drop below the board are put back in at the top. A tap picks a ball and deactivates it, dragging
 * moves it, and releasing the drag makes it active again.
 */
package com.jalletor.megaphoto;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.World;

import java.util.ArrayList;

import com.badlogic.gdx.math.Vector2;

class PachinkoEffect extends StandardEffect {
	Vector2 gravity;
	World world;
	Body groundBody;
	
	/**
	 * One ball: its body and radius, an accumulated rolling rotation in matx, and the position
	 * seen at the previous frame.
	 */
	class PachinkoElement {
		Body bubbleBody;
		World world;
		float r;
		float matx[] = new float[16];
		Vector2 oldPos;
	}
	
	ArrayList<PachinkoElement> bubbles;
	boolean updating;
	boolean nativeLoadFailed;
	
	@Override
	void dragDone(float ix, float iy) {
		if (dragBall == null) return;
		synchronized(this) {
			dragBall.bubbleBody.setActive(true);
		}
	}

	@Override
	void dragToPoint(CGPoint p) {
		if (dragBall == null) return;
		Vector2 pos = new Vector2(p.x*5, p.y*5);
		synchronized(this) {
		dragBall.bubbleBody.setTransform(pos, 0);
		}
	}
	
	@Override
	void draw() {
		if (nativeLoadFailed) return;
		loadAttribs();
		
		float time = dt;
		if (fullScreen && !updating)
			updating = true;
		// When full screen ends, gravity is reset to straight down at 10.
		if (!fullScreen && updating) {
			updating = false;
			gravity.set(0, -10);
		}
			
		synchronized(this) {
			world.setGravity(gravity);
			// Caps the step at 1/30 s, so a long frame cannot move the balls far in one step.
			float mindt = 1f/30;
			time = Math.min(mindt, time);
			world.step(time, 6, 2);
		
			for (PachinkoElement elm : bubbles) {
				Body b = elm.bubbleBody;
				Vector2 p = b.getPosition();
				float pp[] = new float[] { p.x, p.y, -13 }; 
				drawSphereAt(pp, elm.matx, 1);
				// Rolls the ball about the axis perpendicular to its movement, by an angle
				// proportional to the distance moved. No movement leaves matx unchanged.
				float dx = pp[0]-elm.oldPos.x;
				float dy = pp[1]-elm.oldPos.y;
				elm.oldPos.set(p);
				float rot[] = new float[16];
				float ax[] = new float[] {dy, -dx, 0};
				float rdist = (float) Math.hypot(dx, dy);
				if (rdist > 0) {
					Mat4f.LoadAxisRotation(-.5f*rdist, ax, rot);
					Mat4f.MultiplyMat4fInPlace(rot, elm.matx);
					Mat4f.Copy(elm.matx, rot);
				}
				// ball fell out of the bottom: drop it in again from the top
				if (p.y < -7.35f-elm.r) {
					// Respawns at a random x in -5..5, just above the top edge at 7.5 plus the
					// radius.
					float xx = rightX;
					float yy = topY;
					float x = (float) ((randomFloat()*2-1)*xx);
					Vector2 newPos = new Vector2(x, yy+elm.r);
					b.setTransform(newPos, 0);
				}
			}
			
		}
		
		// Pegs are drawn only in full screen, as spheres scaled by 0.05.
		if (fullScreen) {
			for (int i = 0; i != PIN_COUNT; i++) {
				CGPoint p = pins[i];
				float pp[] = new float[] { (float) p.x, (float) p.y, -13 }; 
				drawSphereAt(pp, Mat4f.Identity, .05f);
			}
		}
		
	}

	float rightX, topY;
	
	@Override
	void loadMvpMatrix() {
		// Moves the camera back 4.5, or 3.5 in landscape, and 2 further on tall phones.
		float zval = -4.5f;
		if (maxX > maxY)
			zval = -3.5f;
		if (isTallPhone())
			zval -= 2.0f;
		
		Mat4f.LoadPerspective(M_PI/4, maxX/maxY, 1, 20, mvpMatrix);
		Mat4f.MultTranslationInPlace(mvpMatrix, 0, 0, zval);
		flipYMatrix();	
	}

	final int PIN_COUNT = 13;
	CGPoint pins[] = new CGPoint[PIN_COUNT];
	
	@Override
	void setup() {
		super.setup();
		try {
			// If the native library cannot load, the effect stays empty and draw returns at once.
			System.loadLibrary("gdx-box2d");
		} catch (UnsatisfiedLinkError e) {
			nativeLoadFailed = true;
			return;
		}
		
		posDimension = 3;
		gravity = new Vector2(0, -10);
		world = new World(gravity, true);

		// make borders
		float xb = 5, yb = 7.5f;
		// The walls run from y -7.5 to 15 at x = -5 and x = 5. There is no floor, so balls fall
		// out and respawn.
		rightX = xb;
		topY = yb;
		Vector2 pt1 = new Vector2(-xb, -yb);
		Vector2 pt2 = new Vector2( xb, -yb);
		Vector2 pt3 = new Vector2(-xb,  yb*2);
		Vector2 pt4 = new Vector2( xb,  yb*2);
		BodyDef bodyDef = new BodyDef();
		Body groundBody = null;
		FixtureDef fixtureDef = null;

		bodyDef.position.set(0, 0);
		groundBody = world.createBody(bodyDef);
		EdgeShape edgeShape = new EdgeShape();
		edgeShape.set(pt2, pt4);
		groundBody.createFixture(edgeShape, 0);
		edgeShape.set(pt3, pt1);
		groundBody.createFixture(edgeShape, 0);
		
		// build up pegs
		int level = 0;
		int pinNumber = 0;
		int lastm = 3;
		float px = 1;
		// Pegs sit in rows of 3, 2, 3, 2, 3 at y -6, -3, 0, 3, 6. Rows of 3 are at x -2.5, 0, 2.5
		// and rows of 2 at x -1.25, 1.25.
		for (int i = 0; i != PIN_COUNT; i++) {
			CircleShape cs = new CircleShape();
			float xx = -1 + (pinNumber+px)*2/4;
			float yy = -1 + (level+.5f)*2/5;
			xx *= xb;
			yy *= yb;
			pins[i] = CGPoint.Make(xx, yy);
			cs.setPosition(new Vector2(xx, yy));
			cs.setRadius(.05f);
			groundBody.createFixture(cs, 0);
			pinNumber++;
			if (pinNumber == lastm) {
				level++;
				lastm = 5-lastm;
				px = 2.5f-px;
				pinNumber = 0;
			}
		}
		
		bubbles = new ArrayList<PachinkoElement>();
		// Ten balls start at random points across the board.
		for (int i = 0; i != 10; i++) {
			bodyDef = new BodyDef();
			bodyDef.type = BodyDef.BodyType.DynamicBody;
			bodyDef.position.set((float)((randomFloat()*2-1)*xb), (float)((randomFloat()*2-1)*yb));
			Body bubbleBody = world.createBody(bodyDef);
			CircleShape dynamicCircle = new CircleShape();
			dynamicCircle.setPosition(new Vector2(0, 0));
			float r = (float) (1);
			dynamicCircle.setRadius(r);
			fixtureDef = new FixtureDef();
			fixtureDef.shape = dynamicCircle;
			fixtureDef.density = 1;
			fixtureDef.friction = .1f;
			fixtureDef.restitution = .5f;
			bubbleBody.createFixture(fixtureDef);
			PachinkoElement elm = new PachinkoElement();
			elm.bubbleBody = bubbleBody;
			elm.world = world;
			elm.r = dynamicCircle.getRadius();
			// Each ball has its own BodyDef, so no two balls share this vector.
			elm.oldPos = bodyDef.position;
			Mat4f.LoadIdentity(elm.matx);
			bubbles.add(elm);
		}
	}
			
	PachinkoElement dragBall;
	
	@Override
	boolean needInterFrames() {
		return true;
	}

	@Override
	void tapAtPoint(CGPoint p) {
		// Scales the caller's point in place. If several balls contain the point, the last one in
		// the list is picked.
		dragBall = null;
		p.x *= 5; p.y *= 5;
		synchronized(this) {
		for (PachinkoElement elm : bubbles) {
			Body b = elm.bubbleBody;
			Vector2 old = b.getPosition();
			if ((float) Math.hypot(p.x-old.x, p.y-old.y) < elm.r) {
				dragBall = elm;
			}
		}
		// Deactivating the ball keeps it out of the simulation while dragToPoint moves it.
		if (dragBall != null)
			dragBall.bubbleBody.setActive(false);
		}
	}
}
