/*
 * Runs a Flappy-Bird-style game with a state machine. The first tap goes from START to PLAYING.
 * Hitting a wall or the ceiling goes to DYING, and reaching the floor goes to DEAD, where a tap
 * calls newGame. Each draw paints a flat background, applies gravity to the bird, scrolls the
 * floor, moves and draws up to four reused walls while testing collisions, and draws the bird as a
 * rotated textured circle.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class FlappyBirdEffect extends StandardEffect
{
	static float gapSize= .5f;
	
	static class FlappyWall
	{
		float x;
		float gapY;
		boolean active;
		int texture;
	}
	float wallTimer;
	float floorPos;
	static float wallW = .2f;

	/**
	 * Compares the circle's per-axis distance from the rectangle centre with the half sizes. Past
	 * half size plus r on either axis means no hit. Within half width or half height means a hit.
	 * Otherwise the nearest corner must lie within r.
	 */
	static boolean circleIntersectsRect(CGPoint circle, float r, CGRect rect)
	{
		CGPoint circleDist = CGPoint.Zero();
		circleDist.x = Math.abs(circle.x - (rect.origin.x + rect.size.width / 2));
		circleDist.y = Math.abs(circle.y - (rect.origin.y + rect.size.height / 2));

		if (circleDist.x > (rect.size.width / 2 + r))
			return false;
		if (circleDist.y > (rect.size.height / 2 + r))
			return false;

		if (circleDist.x <= (rect.size.width / 2))
			return true;
		if (circleDist.y <= (rect.size.height / 2))
			return true;

		float cornerX = circleDist.x - rect.size.width/2;
		float cornerY = circleDist.y - rect.size.height/2;
		float cornerDistance_sq = cornerX*cornerX + cornerY*cornerY;
		return cornerDistance_sq <= (r*r);
	}
	
	final int FBS_START=0;
	final int FBS_PLAYING=1;
	final int FBS_DYING=2;
	final int FBS_DEAD=3;
	
	int state;
	float dy,y;
	
	FlappyWall walls[];
	/**
	 * A fixed pool of four walls is reused: walls are switched on and off, never reallocated.
	 */
	public FlappyBirdEffect() { 
		walls = new FlappyWall[4];
		for (int i = 0; i != 4; i++)
			walls[i] = new FlappyWall();
	}
		
	@Override void createShader()
	{
		// newGame runs after the shader is created, so each shader creation also resets the game.
		super.createShader();
		newGame();
	}

	@Override String directions()
	{
		return NSLocalizedString("Tap to flap wings.", null);
	}
	
	@Override void draw()
	{
		// background box
		Shader sh = Shader.plainColorShader();
		loadAttribsForShader(sh);
		float bgvertices[] = {
				-1,-1,
				-1, 1,
				 1, -1,
				 1, 1,
		};
		sh.useProgram(false);
		int a_position = sh.attributeWithName("position");
		int a_color = sh.attributeWithName("color");
		// The identity matrix treats the background vertices as clip space, so they cover the
		// screen whatever maxX and maxY are.
		GLES20.glUniformMatrix4fv( sh.uniformWithName("matrix"), 1, false, Mat4f.Identity, 0);
		pfEnableVertexAttribArray(a_position);
		loadPositionAndTcoord( bgvertices, null);
		// With the colour array disabled, the constant from glVertexAttrib3f applies to all four
		// vertices.
		pfDisableVertexAttribArray( a_color);
		GLES20.glVertexAttrib3f(a_color, 99/255.f, 200/255.f, 210/255.f);
		GLES20.glDrawArrays( GLES20.GL_TRIANGLE_STRIP, 0, 4);
		pfDisableVertexAttribArray(a_position);

		// now draw bird & walls

		loadAttribs();

		// update bird
		CGPoint bird = CGPoint.Make(0, y);
		if (state == FBS_PLAYING || state == FBS_DYING)
		{
			// Gravity takes 7 per time unit off dy, and a tap sets dy to 2.
			dy -= dt*7;
			y += dt*dy;
		}
		// The floor limit is the .05 floor strip plus the .15 bird radius. Touching it clamps y
		// and sets DEAD from any state.
		if (y < -maxY+.15f+.05f)
		{
			y = -maxY+.15f+.05f;
			state = FBS_DEAD;
		}
		if (state != FBS_DEAD && state != FBS_DYING)
			floorPos += dt;
		if (state == FBS_PLAYING && t > wallTimer)
			makeWall();
		// For example 1080x1920 gives 1080/960 = 1.125. The floor uses the lower half of the
		// texture (v from .5 to 1) and repeats across the width, scrolled by floorPos.
		float texAspect = (float)size.width/(size.height*.5f);
		float floorTileWidth = maxX*2/.05f/texAspect;
		float floorX0=fmodf(floorPos*.7f*floorTileWidth/(maxX*2), 1);
		float floorx1 = floorTileWidth+floorX0;
		float floorTexCoords[] = {
				floorX0,.5f,
				floorX0, 1.f,
				floorx1, .5f,
				floorx1, 1.f,
		};
		float floorVerts[] = {
				-maxX, -maxY,
				-maxX, -maxY+.05f,
				 maxX, -maxY,
				 maxX, -maxY+.05f
		};
		loadPositionAndTcoord( floorVerts, floorTexCoords);
		GLES20.glDrawArrays( GLES20.GL_TRIANGLE_STRIP, 0, 4);
		
		for (int i = 0; i != 4; i++)
		{
			FlappyWall wall = walls[i];
			if (!wall.active)
				continue;
			if (state == FBS_PLAYING)
				wall.x -= dt*.7f;
			// A wall is switched off once its right edge passes the left edge of the view.
			if (wall.x+wallW < -maxX)
			{
				wall.active = false;
				continue;
			}
			
			float pTextureMatrix[] = new float[8];
			selectTextureForShader(shader, wall.texture, pTextureMatrix, 1/texAspect);
			// create vertices
			float gapyTop = wall.gapY+gapSize, gapyBot = wall.gapY;
			float vertices[] = {
					wall.x-wallW, gapyTop, 
					wall.x-wallW, maxY,
					wall.x+wallW, gapyTop, 
					wall.x+wallW, maxY,
			};
			float tv0=0;
			float tv1=(vertices[3]-vertices[1])/(2*wallW);
			// Scales v by the piece's height over its width, fitted to the texture aspect, so the
			// texture repeats vertically without stretching.
			tv1*=texAspect/(-(pTextureMatrix[2]-pTextureMatrix[0])/(pTextureMatrix[5]-pTextureMatrix[1]));
			float textureCoords[] = {
					0, tv0,
					0, tv1,
					1, tv0,
					1, tv1,
			};
			loadPositionAndTcoord( vertices, textureCoords);
			GLES20.glDrawArrays( GLES20.GL_TRIANGLE_STRIP, 0, 4);
			
			gapyBot -= wallW;
			float vertices2[] = {
					wall.x-wallW, -maxY, 
					wall.x-wallW, gapyBot,
					wall.x+wallW, -maxY, 
					wall.x+wallW, gapyBot,
			};
			tv0=0;
			tv1=wallW*2;
			tv1=(vertices2[1]-vertices2[3])/tv1;
			tv1*=texAspect/(-(pTextureMatrix[2]-pTextureMatrix[0])/(pTextureMatrix[5]-pTextureMatrix[1]));
			// The bottom piece's v runs from 1 upward, by its height-based amount, so it is
			// textured as the top piece mirrored.
			tv0 = 1;
			tv1 = 1+tv1;
			float textureCoords2[] = {
					0, tv0,
					0, tv1,
					1, tv0,
					1, tv1,
			};
			loadPositionAndTcoord( vertices2, textureCoords2);
			GLES20.glDrawArrays( GLES20.GL_TRIANGLE_STRIP, 0, 4);

			// The collision rectangles match the drawn pieces. Only PLAYING can collide. dy is
			// reset so the dying bird falls from rest.
			CGRect r1 = CGRect.Make(wall.x-wallW, wall.gapY+gapSize, 2*wallW, maxY-(wall.gapY+gapSize));
			CGRect r2 = CGRect.Make(wall.x-wallW, -maxY, 2*wallW, wall.gapY-wallW-(-maxY));
			if (state == FBS_PLAYING && (circleIntersectsRect(bird, .15f, r1) || 
					circleIntersectsRect(bird, .15f, r2) || bird.y+.15f > maxY))
			{
				state = FBS_DYING;
				dy = 0;
			}
		}

		// draw bird
		float pTextureMatrix[] = new float[8];
		float ang = 0;
		// The bird bobs while waiting. Otherwise the tilt follows dy, with a lower bound of −.5:
		// dy=2 gives −2.57, clamped to −.5, and dy=−4 gives about 1.21.
		if (state == FBS_START)
			ang = (float)Math.sin(t*10)*.2f;
		else
			ang = Math.max(-(float)Math.atan2(dy, 2)*2-1,-.5f);
		selectTextureForShader(shader, 0, pTextureMatrix, 1);
		drawCircleAt(bird, .15f, 1, ang);
	}

	/**
	 * A wall is added only if a slot is free and the rightmost active wall is left of maxX−1. It
	 * appears with its left edge at maxX and gapY = randomFloat − .5. wallTimer is not changed
	 * here, so after the first delay this is tried every PLAYING frame.
	 */
	void makeWall()
	{
		float latestX = -100;
		int freeIndex = -1;
		for (int i = 0; i != 4; i++)
		{
			FlappyWall wall = walls[i];
			if (wall.active)
			{
				if (wall.x > latestX)
					latestX = wall.x;
			}
			else
				freeIndex = i;
		}
		if (latestX < maxX-1 && freeIndex >= 0)
		{
			FlappyWall wall = walls[freeIndex];
			wall.x = maxX+wallW;
			wall.active = true;
			wall.gapY = randomFloat()-.5f;
			wall.texture = random();
		}
	}

	void newGame()
	{
		state = FBS_START;
		for (int i = 0; i != 4; i++)
			walls[i].active = false;
		dy = 0;
		y = 0;
		// The shared clock t is reset, which restarts the bobbing and the timing for wallTimer.
		t = 0;
	}
	
	@Override void tapAtPoint(CGPoint point)
	{
		// A tap flaps only in START or PLAYING. The first tap also starts play and holds walls off
		// for 2 units. Taps while DYING are ignored.
		if (state == FBS_START || state == FBS_PLAYING)
		{
			dy = 2;
			if (state == FBS_START)
			{
				state = FBS_PLAYING;
				wallTimer=t+2;
			}
		}
		if (state == FBS_DEAD)
			newGame();
	}

	@Override boolean drawBehindToolbar() { return false; }

	@Override void dragToPoint(CGPoint point) { }

}
