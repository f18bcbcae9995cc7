package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;

/**
 * Bubbles carrying the image float up over the background, bounce off the sides and each other
 * and come back in at the bottom. A bubble can be grabbed and flung; a double tap pops it.
 */
public class BubblesEffect extends StandardEffect {
	/**
	 * Distance from the camera to the plane of the bubbles. The far clipping plane is at twice
	 * this.
	 */
	static final float DEPTH = 10;
	final int BUBBLE_COUNT = 12;

	class Bubble {
		float x, y, z, vx, vy, r;
		float matx[] = new float[16];
	}

	ArrayList<Bubble> bubbles;
	Bubble dragBubble;
	float dragX, dragY;

	/**
	 * World units per effect unit in the plane of the bubbles.
	 */
	float worldScale() {
		// With a 45 degree vertical field of view, the half height at DEPTH is 10*tan(pi/8), about
		// 4.14 world units. With maxY = 1, k is about 4.14.
		return DEPTH*(float) Math.tan(Math.PI/8)/maxY;
	}

	void respawn(Bubble b, boolean anywhere) {
		float k = worldScale();
		b.r = .5f+randomFloat()*.7f;
		b.x = (randomFloat()*2-1)*(maxX*k-b.r);
		// A respawned bubble starts just below the bottom edge, fully out of view. Only setup
		// places bubbles anywhere.
		b.y = anywhere ? (randomFloat()*2-1)*maxY*k : -maxY*k-b.r;
		b.z = randomFloat()-.5f;
		b.vx = randomFloat()-.5f;
		b.vy = randomFloat();
	}

	@Override
	void setup() {
		super.setup();
		posDimension = 3;
		// Before layout the sizes are zero, and worldScale would divide by zero.
		if (maxX == 0)
			maxX = maxY = 1;
		bubbles = new ArrayList<Bubble>();
		for (int i = 0; i != BUBBLE_COUNT; i++) {
			Bubble b = new Bubble();
			respawn(b, true);
			Mat4f.LoadIdentity(b.matx);
			bubbles.add(b);
		}
	}

	@Override
	void loadMvpMatrix() {
		Mat4f.LoadPerspective((float) (Math.PI/4), maxX/maxY, 1, DEPTH*2, mvpMatrix);
		Mat4f.MultTranslationInPlace(mvpMatrix, 0, 0, -DEPTH);
		flipYMatrix();
	}

	@Override
	void draw() {
		loadAttribs();
		float k = worldScale();
		// Capped at 1/30 s so that one long frame cannot carry a bubble through a wall or another
		// bubble.
		float step = Math.min(dt, 1f/30);
		enableDepthTest();
		synchronized (this) {
			// When not full screen, only the first half is simulated and drawn; the rest stay
			// frozen. tapAtPoint uses the same count.
			int count = fullScreen ? BUBBLE_COUNT : BUBBLE_COUNT/2;
			for (int i = 0; i != count; i++) {
				Bubble b = bubbles.get(i);
				if (b != dragBubble) {
					// buoyancy and a gentle sideways wobble, with some drag
					b.vy += 1.5f*step;
					b.vx += (float) Math.sin(t*1.3f+i)*.5f*step;
					b.vx *= 1-.3f*step;
					b.vy *= 1-.3f*step;
					b.x += b.vx*step;
					b.y += b.vy*step;
				}
				float xm = maxX*k-b.r;
				// Reverses only when the bubble is moving outward, so a bubble past the wall does
				// not flip every frame. Each bounce keeps 80% of the speed.
				if ((b.x < -xm && b.vx < 0) || (b.x > xm && b.vx > 0))
					b.vx = -b.vx*.8f;
				// gone out of the top: come back in at the bottom
				if (b.y > maxY*k+b.r)
					respawn(b, false);
				// Each pair is checked once, with j < i.
				for (int j = 0; j != i; j++) {
					Bubble o = bubbles.get(j);
					float dx = b.x-o.x, dy = b.y-o.y;
					float d = (float) Math.hypot(dx, dy);
					if (d == 0 || d >= b.r+o.r)
						continue;
					// push the pair apart and swap their velocities along the line between them
					float nx = dx/d, ny = dy/d, push = (b.r+o.r-d)/2;
					b.x += nx*push; b.y += ny*push;
					o.x -= nx*push; o.y -= ny*push;
					float rel = (b.vx-o.vx)*nx+(b.vy-o.vy)*ny;
					// Acts only on pairs that are approaching. With equal masses, radius not
					// counted, this swaps the normal components of the two velocities.
					if (rel < 0) {
						b.vx -= rel*nx; b.vy -= rel*ny;
						o.vx += rel*nx; o.vy += rel*ny;
					}
				}
				// turn the bubble as it moves, so the picture on it rolls
				float rot[] = new float[16];
				float dist = (float) Math.hypot(b.vx, b.vy)*step;
				if (dist > 0) {
					// The axis is perpendicular to the motion in the plane. An angle of dist/r
					// rolls the bubble without slipping.
					Mat4f.LoadAxisRotation(-dist/b.r, new float[] { b.vy, -b.vx, 0 }, rot);
					Mat4f.MultiplyMat4fInPlace(rot, b.matx);
					Mat4f.Copy(b.matx, rot);
				}
				drawSphereAt(new float[] { b.x, b.y, b.z }, b.matx, b.r);
			}
		}
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	}

	@Override
	void tapAtPoint(CGPoint p) {
		float k = worldScale();
		synchronized (this) {
			dragBubble = null;
			int count = fullScreen ? BUBBLE_COUNT : BUBBLE_COUNT/2;
			for (Bubble b : bubbles.subList(0, count))
				if (Math.hypot(p.x*k-b.x, p.y*k-b.y) < b.r)
					dragBubble = b;
			if (dragBubble == null)
				return;
			if (tapCount == 2) {
				respawn(dragBubble, false);
				dragBubble = null;
				return;
			}
			// The held bubble skips the physics step in draw, but walls and collisions still push
			// it.
			dragBubble.vx = dragBubble.vy = 0;
			dragX = p.x*k;
			dragY = p.y*k;
		}
	}

	@Override
	void dragToPoint(CGPoint p) {
		float k = worldScale();
		synchronized (this) {
			if (dragBubble == null)
				return;
			dragBubble.x += p.x*k-dragX;
			dragBubble.y += p.y*k-dragY;
			dragX = p.x*k;
			dragY = p.y*k;
		}
	}

	@Override
	void dragDone(float vx, float vy) {
		synchronized (this) {
			if (dragBubble == null)
				return;
			// release velocities are fractions of the view per second
			dragBubble.vx = vx*maxX*2*worldScale();
			dragBubble.vy = vy*maxY*2*worldScale();
			dragBubble = null;
		}
	}

	@Override
	boolean needInterFrames() {
		return true;
	}
}
