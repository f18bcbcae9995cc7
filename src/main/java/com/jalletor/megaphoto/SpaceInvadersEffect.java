/*
 * Runs a Space Invaders game drawn over the camera image: a grid of camera-textured invaders, four
 * green shields backed by a byte mask, a gun, a pool of three shots, and particle bursts when an
 * invader or the gun is destroyed. draw() both renders and advances the game each frame. It draws
 * the shields, invaders, gun, shots and particles, then moves the grid, gun and shots, fires, and
 * restarts when the grid is cleared or has dropped off the bottom. Taps set the gun's goal or
 * request a player shot; when interaction is not allowed, the gun steers and fires by itself.
 * moveShot leaves xn, yn and baseTcoords in fields that initParticle reads while the particle
 * group it creates is filled.
 */
package com.jalletor.megaphoto;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.jalletor.megaphoto.texture.Texture;

import java.nio.ByteBuffer;

public class SpaceInvadersEffect extends StandardEffect implements ParticleSystem.ParticleSystemDelegate{
	
	/**
	 * One shot drawn as a vertical segment from y up to y + h, moving at vy units per second;
	 * player separates gun shots from invader shots, and active marks a slot in use.
	 */
	static class Shot {
		float x, y, vy, h;
		boolean player, active;
	}
	
	/**
	 * y1 is the top and y2 the bottom of the gun body, x its centre and r its half-width; the gun
	 * walks toward goal while moving is set.
	 */
	static class Gun {
		float y1, y2, x, goal, r;
		boolean moving, fire;
	}
	
	Gun gun;
	
	/**
	 * Starts a four-second death phase, during which draw halves dt and hides the gun, and bursts
	 * 400 particles as group -1 from the gun's centre.
	 */
	void destroyShip() {
		deathTimer = 4;
		partSystem.createParticleGroupWithId(-1, 400);
	}
	
	@Override
	void setUIHidden(boolean hide) {
		// The labels stay hidden once the directions are dismissed or whenever the user cannot
		// interact.
		boolean hidden = hide || invadersDirectionsDone || !canInteract();
		PhotoBoothView.theView.setHidden(labelFire, hidden);
		PhotoBoothView.theView.setHidden(labelLeft, hidden);
		PhotoBoothView.theView.setHidden(labelRight, hidden);
	}
	
	/**
	 * Sizes in model units: an invader's width and height, the pitch between grid cells, and the
	 * horizontal band the shields occupy.
	 */
	static float invW = 0.187f;
	static float invH = 0.16f;
	static float invSlotW = 0.233f;
	static float invSlotH = 0.2f;
	static float shieldTop = -0.6f;
	static float shieldBottom = -0.9f;
	
	/**
	 * The shield mask is 200 by 20 bytes stretched across the full width of the shield band.
	 */
	final int ARRAYSIZEX = 6;
	final int ARRAYSIZEY = 5;
	final int SHOTCOUNT = 3;
	final int SHIELDSIZEX = 200;
	final int SHIELDSIZEY = 20;
	final String TAG = "SpaceInvadersEffect";
	
	Shader shieldShader, dotsShader, plainColorShader;
	
	boolean colors;
	
	/**
	 * arrayX and arrayY are the grid's top-left corner; arrayYMove is the downward distance still
	 * to travel before sideways motion resumes; arrayBottom is the lowest live invader edge,
	 * recomputed every frame.
	 */
	float arrayX, arrayY, arrayDirX, arrayBottom, deathTimer, arrayYMove;
	float arrayVx, arrayVy;
	/**
	 * The first and last columns holding a live invader are used to bounce the grid, so emptied
	 * outer columns do not stop it early.
	 */
	int invadersLeft, lastFullColumn, firstFullColumn;
	boolean starting;
	/**
	 * Indexed [column][row], with row 0 at the top; true means that invader is alive.
	 */
	boolean array[][];
	Shot[] shots;
	/**
	 * Row-major mask, row 0 at shieldBottom; any nonzero byte is solid, and regrowth writes -1,
	 * which uploads as full luminance.
	 */
	byte[] shields;
	
	boolean playerTakeShot;
	boolean playerLost;
	
	/**
	 * Counts up to 3 seconds after each restart; meanwhile the shields regrow row by row and the
	 * invaders hold fire.
	 */
	float rebuildShieldsTimer;
	
	Texture shieldsTexture;
	
	float aspectAdjust;
	
	boolean tappedLeft, tappedRight, tappedFire;
	
	
	/**
	 * Columns are scanned left to right, so the first live invader fixes firstFullColumn and each
	 * later one overwrites lastFullColumn. With no invaders left, firstFullColumn stays -1 and
	 * lastFullColumn keeps its old value.
	 */
	void countInvaders() {
		int x, y;
		firstFullColumn = -1;
		invadersLeft	= 0;
		for (x = 0; x != ARRAYSIZEX; x++) {
			for (y = 0; y != ARRAYSIZEY; y++)
				if (array[x][y]) {
					invadersLeft++;
					lastFullColumn = x;
					if (firstFullColumn == -1) {
						firstFullColumn = x;
					}
				}
		}
	}
	
	static final float[] revMatrix = {
		-1,0,0,+1,
		 0,-1,0,+1,
		 0,0,-1,+1,
		 0,0,0,+1,
	};
	static final float DIMCOLOR = 0.6f;
	static final float DIMSHIFT = 0.4f;
	/**
	 * One colour matrix per invader row, applied as texel * matrix. The dimmed entries lift green
	 * and blue toward 1 while keeping red, so a mid grey 0.5 becomes (0.5, 0.7, 0.7) under the
	 * second matrix.
	 */
	static float [][] rainbowMatrix = {
		{ 1,0,0,0,
			0,1,0,0,
			0,0,1,0,
			0,0,0,1 },
		
		{ 1,0,0,0,
			0,DIMCOLOR,0,DIMSHIFT,
			0,0,DIMCOLOR,DIMSHIFT,
			0,0,0,1 },
		
		{ 1,0,0,0,
			0,DIMCOLOR,0,DIMSHIFT,
			0,0,DIMCOLOR,DIMSHIFT,
			0,0,0,1 },
		
		{
			DIMCOLOR,0,0,DIMSHIFT,
			0,1,0,0,
			0,0,DIMCOLOR,DIMSHIFT,
			0,0,0,1 },
		
		{
			DIMCOLOR,0,0,DIMSHIFT,
			0,1,0,0,
			0,0,DIMCOLOR,DIMSHIFT,
			0,0,0,1 },
		
	};

	@Override
	void createShader() {
		shader = Shader.getSwapColorsShader();
		plainColorShader = Shader.plainColorShader();
		
		// The shield fragment output has only a green channel: mask value times 0.2 + 0.8 times
		// the camera green. A solid cell over a black camera pixel shows 0.2 green, and a cleared
		// cell is black. fract wraps the camera coordinates.
		shieldShader = Shader.createShader("SpaceInvadersShields", "SpaceInvadersShields",
			"\n" +
			"attribute vec4 position;\n" +
			"attribute vec2 tcoord;\n" +
			"attribute vec2 shieldTcoord;\n" +
			"uniform mat3 textureBaseMatrix;\n" +
			"uniform mat3 textureEffectMatrix;\n" +
			"uniform mat4 matrix;\n" +
			"\n" +
			"varying vec2 tcoordCameraVarying;\n" +
			"varying vec2 tcoordShieldVarying;\n" +
			"\n" +
			"void main()\n" +
			"{\n" +
			"    gl_Position = matrix * position;\n" +
			"    tcoordCameraVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
			"    tcoordShieldVarying = shieldTcoord;\n" +
			"}\n" + "\n" ,
			
			"\n" +
			"varying mediump vec2 tcoordCameraVarying;\n" +
			"varying mediump vec2 tcoordShieldVarying;\n" +
			"uniform samplerExternalOES s_texture;\n" +
			"uniform sampler2D s_shield;\n" +
			"\n" +
			"void main()\n" +
			"{\n" +
			"    mediump vec4 col2 = texture2D(s_shield, tcoordShieldVarying);\n" +
			"    mediump vec4 col1 = texture2D(s_texture, fract(tcoordCameraVarying));\n" +
			"    gl_FragColor = vec4(0., col2.r*(.2+.8*col1.g), 0., 1.);\n" +
			"}\n" + "\n");
		
		// Draws particles as point sprites of dotSize pixels and discards fragments outside the
		// inscribed circle, so each particle is a round dot of camera colour tinted by
		// colorMatrix.
		dotsShader = Shader.createShader("BreakoutParticles", "BreakoutParticles",
			"\n" +
			"attribute vec4 position;\n" +
			"attribute vec2 tcoord;\n" +
			"uniform mat4 matrix;\n" +
			"uniform float dotSize;\n" +
			"uniform mat3 textureBaseMatrix;\n" +
			"uniform mat3 textureEffectMatrix;\n" +
			"\n" +
			"varying vec2 tcoordVarying;\n" +
			"\n" +
			"void main()\n" +
			"{\n" +
			"    gl_Position = matrix * position;\n" +
			"    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
			"    gl_PointSize = dotSize;\n" +
			"}\n" + "\n" ,
			
			"\n" +
			"varying mediump vec2 tcoordVarying;\n" +
			"uniform samplerExternalOES s_texture;\n" +
			"uniform mediump mat4 colorMatrix;\n" +
			"\n" +
			"void main()\n" +
			"{\n" +
			"    if (distance(gl_PointCoord, vec2(.5, .5)) > .5)\n" +
			"        discard;\n" +
			"    gl_FragColor = texture2D(s_texture, tcoordVarying) * colorMatrix;\n" +
			"}\n" + "\n");
	}
	
	
	@Override
	void loadMvpMatrix() {
		// Model space spans x in [-maxX, maxX] and y in [-maxY, maxY]. aspectAdjust scales the
		// aspect ratios passed to getTextureCoords so that camera patches keep their shape.
		if (size.width <= size.height) {
			maxX = 1;
			maxY  = 1.5f;
			Mat4f.LoadIdentity(mvpMatrix);
			mvpMatrix[0] = 1 / maxX;
			mvpMatrix[5] = 1 / maxY;
			aspectAdjust = (float) (size.height / size.width) / maxY;
			flipYMatrix();
		} else {
			maxX  = 1;
			maxY  = 1.5f;
			Mat4f.LoadIdentity(mvpMatrix);
			// In landscape the x scale depends on height over twice the width, narrowing the
			// playfield horizontally.
			mvpMatrix[0] = (float) (size.height / (size.width * 2));
			mvpMatrix[5] = 1 / maxY;
			aspectAdjust = maxY;
			flipYMatrix();
		}
		
	}
	
	/**
	 * Rebuilds all game state. Replacing the shot array drops any shots in flight, and the shields
	 * start empty and regrow through rebuildShieldsTimer.
	 */
	void startGame() {
		
		int x, y;
		gun = new Gun();
		shots = new Shot[SHOTCOUNT];
		for (x = 0; x != SHOTCOUNT; x++)
			shots[x] = new Shot();
		// Centres the grid: -(0.233*5 + 0.187)/2 = -0.676.
		arrayX = -(invSlotW * (ARRAYSIZEX - 1) + invW) / 2;
		// Starts the grid above the top edge; arrayYMove of 2 lowers it to y = 1.5 at the entry
		// speed of 1 unit per second.
		arrayY = 3.5f;
		
		arrayDirX = 1;
		arrayYMove = 2;
		starting = true;
		playerTakeShot = false;
		array = new boolean[ARRAYSIZEX][ARRAYSIZEY];
		for (x = 0; x != ARRAYSIZEX; x++)
			for (y = 0; y != ARRAYSIZEY; y++)
				array[x][y] = true;
		countInvaders();
		playerLost = false;
		shields = new byte[SHIELDSIZEX * SHIELDSIZEY];
		rebuildShieldsTimer = 0;
	}
	
	ParticleSystem partSystem;
	float[] baseTcoords;
	StarField starField;
	
	@Override
	void setup() {
		// Reads dotsShader, so createShader must already have run.
		super.setup();
		shieldsTexture = Texture.cachedTexture();
		partSystem = new ParticleSystem();
		partSystem.delegate = this;
		partSystem.effect = this;
		partSystem.shader = dotsShader;
		starField = new StarField();
		startGame();
	}
	
	@Override
	void draw() {
		if (fullScreen)
			starField.drawAtTime(t);
		
		// The timer counts down with the full dt; the halved dt then slows every later step of
		// this frame, particles included.
		if (deathTimer != 0) {
			deathTimer -= dt;
			if (deathTimer < 0)
				deathTimer = 0;
			dt /= 2;
		}
		loadAttribs();
		float[] vertBuf = new float[72];
		float[] tcoord = new float[72];
		float[] currentTcoords = new float[8];
		getTextureCoords(currentTcoords, ((invH / invW) * aspectAdjust	), 1);
		
		
		loadAttribsForShader(shieldShader);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shieldsTexture.getName());
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		// The mask is uploaded again every frame because shots and invaders change it; the unpack
		// alignment of 1 matches its tightly packed byte rows.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, SHIELDSIZEX, SHIELDSIZEY, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(shields));
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
			GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
			GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		GLES20.glUniform1i(shieldShader.uniformWithName("s_shield"), 1);
		
		
		float[] shieldTcoords = new float[] {
			0, 0
			, 1, 0
			, 0, 1
			, 1, 1
		};
		
		// Camera coordinates are sized for one shield: band height times aspectAdjust over the
		// shield width of 0.35.
		getTextureCoords(tcoord, ((shieldTop - shieldBottom) * aspectAdjust) / (maxX * 2 * 0.175f), 1);
		float shieldWidth = 0.35f;
		int shieldTcoordAttrib = shieldShader.attributeWithName("shieldTcoord");
		pfEnableVertexAttribArray(shieldTcoordAttrib);
		int sx;
		// Shield sx covers the width fraction 0.25*sx + 0.0375 to that plus 0.175; for sx = 1 that
		// is 0.2875 to 0.4625, or x from -0.425 to -0.075. The mask coordinates use the same
		// fractions, so each quad samples only its own slice of the mask.
		for (sx = 0; sx != 4; sx++) {
			float x1 = 0.25f * sx + 0.0375f;
			float x2 = x1 + shieldWidth * 0.5f;
			vertBuf[0] = vertBuf[4] = -maxX + maxX * 2 * x1;
			vertBuf[2] = vertBuf[6] = -maxX + maxX * 2 * x2;
			vertBuf[1] = vertBuf[3] = shieldBottom;
			vertBuf[5] = vertBuf[7] = shieldTop;
			
			shieldTcoords[4] = shieldTcoords[0] = x1;
			shieldTcoords[6] = shieldTcoords[2] = x2;
			loadPositionAndTcoord(vertBuf, tcoord);
			loadVertexFloatAttribBuffer(shieldTcoordAttrib, 2, 4, shieldTcoords);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}
		pfDisableVertexAttribArray(shieldTcoordAttrib);
		loadAttribs();
		
		// The gun body spans y from -1.4 to -1.3 when maxY is 1.5.
		gun.y1 = -maxY + .2f;
		gun.y2 = -maxY + .1f;
		gun.r  = 0.1f;
		
		int x, y;
		arrayBottom = maxY;
		
		float[] currentOuterTcoords = new float[8];
		// When hasUniqueTextures is false for the five rows, the rows are told apart by
		// rainbowMatrix tints instead.
		colors = !hasUniqueTextures(ARRAYSIZEY);
		for (y = 0; y != ARRAYSIZEY; y++) {
			GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, rainbowMatrix[colors ? y : 0], 0);
			selectTextureForShader(shader, y, currentOuterTcoords, ((invH / invW) * aspectAdjust));
			int count = 0;
			// Each live invader adds two triangles of 12 floats, (left,bottom), (left,top),
			// (right,bottom) and (left,top), (right,bottom), (right,top); six invaders fill the
			// 72-float buffers.
			for (x = 0; x != ARRAYSIZEX; x++)
				if (array[x][y]) {
					vertBuf[count + 2] = vertBuf[count + 6] = vertBuf[count + 0] = arrayX + invSlotW * x;
					vertBuf[count + 8] = vertBuf[count + 10] = vertBuf[count + 4] = arrayX + invSlotW * x + invW;
					vertBuf[count + 9] = vertBuf[count + 5] = vertBuf[count + 1] = arrayY - invSlotH * y - invH;
					vertBuf[count + 11] = vertBuf[count + 7] = vertBuf[count + 3] = arrayY - invSlotH * y;
					
					tcoord[count + 2] = tcoord[count + 6] = tcoord[count + 0] = currentOuterTcoords[0];
					tcoord[count + 8] = tcoord[count + 10] = tcoord[count + 4] = currentOuterTcoords[6];
					tcoord[count + 9] = tcoord[count + 5] = tcoord[count + 1] = currentOuterTcoords[7];
					tcoord[count + 11] = tcoord[count + 7] = tcoord[count + 3] = currentOuterTcoords[1];
					
					if (vertBuf[count + 1] < arrayBottom)
						arrayBottom = vertBuf[count + 1];
					
					// Invaders erase any shield cells they overlap, so a descending grid eats
					// through the shields.
					CGRect eraseRect = CGRect.Make(vertBuf[count], vertBuf[count + 1],
						vertBuf[count + 4] - vertBuf[count],
						vertBuf[count + 3] - vertBuf[count + 1]);
					eraseShieldRect(eraseRect);
					
					count += 12;
				}
			loadPositionAndTcoord(vertBuf, tcoord);
			// Each vertex takes two floats, so the vertex count is count / 2.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count / 2);
		}
		
		GLES20.glUniform1i(shader.uniformWithName("s_texture"), sourceTextureUnit);
		GLES20.glUniformMatrix3fv(shader.uniformWithNameQuiet("textureBaseMatrix"), 1, false, textureBaseMatrix, 0);
		
		// The player loses once the lowest invader falls below the tip of the gun's turret, y1 +
		// 0.05. arrayYMove of 100 then drives the grid below -maxY, which triggers a restart
		// further down.
		if (arrayBottom < gun.y1 + (gun.y1 - gun.y2) / 2 &&
			deathTimer == 0 && !playerLost) {
			destroyShip();
			playerLost = true;
			arrayYMove = 100;
		}
		
		// draw gun at gun.x, gun.y
		if (deathTimer == 0 && !playerLost) {
			// Nine vertices form three triangles: two for the body rectangle and one for a turret
			// half as wide that rises half the body's height. Its texture coordinates map the same
			// shape, giving the body the lower third of the patch.
			getTextureCoords(currentTcoords, ((gun.y1 - gun.y2) * 1.5f * aspectAdjust / (gun.r * 2)), 1);
			GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, Mat4f.Identity, 0);
			vertBuf[10] = vertBuf[2] = vertBuf[0] = gun.x - gun.r;
			vertBuf[8] = vertBuf[6] = vertBuf[4] = gun.x + gun.r;
			vertBuf[12] = gun.x + gun.r / 2;
			vertBuf[14] = gun.x - gun.r / 2;
			vertBuf[16] = gun.x;
			vertBuf[11] = vertBuf[9] = vertBuf[1] = gun.y2;
			vertBuf[15] = vertBuf[13] = vertBuf[7] = vertBuf[5] = vertBuf[3] = gun.y1;
			vertBuf[17] = gun.y1 + (gun.y1 - gun.y2) / 2;
			
			tcoord[10] = tcoord[2] = tcoord[0] = currentTcoords[0];
			tcoord[8] = tcoord[6] = tcoord[4] = currentTcoords[2];
			tcoord[12] = currentTcoords[0] * .25f + currentTcoords[2] * .75f;
			tcoord[14] = currentTcoords[0] * .75f + currentTcoords[2] * .25f;
			tcoord[16] = currentTcoords[0] * .5f + currentTcoords[2] * .5f;
			tcoord[11] = tcoord[9] = tcoord[1] = currentTcoords[1];
			tcoord[15] = tcoord[13] = tcoord[7] = tcoord[5] = tcoord[3]
				= currentTcoords[1] * .33f + currentTcoords[5] * .66f;
			tcoord[17] = currentTcoords[5];
			loadPositionAndTcoord(vertBuf, tcoord);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 9);
		}
		
		int i;
		loadAttribsForShader(plainColorShader);
		int colorAttrib = plainColorShader.attributeWithName("color");
		pfDisableVertexAttribArray(colorAttrib);
		// With the colour array disabled, the constant white set here applies to every shot
		// vertex.
		GLES20.glVertexAttrib3f(colorAttrib, 1, 1, 1);
		for (i = 0; i != SHOTCOUNT; i++) {
			Shot p = shots[i];
			GLES20.glLineWidth(3);
			if (p.active) {
				vertBuf[0] = vertBuf[2] = p.x;
				vertBuf[1] = p.y;
				vertBuf[3] = p.y + p.h;
				loadPositionAndTcoord(vertBuf, null);
				GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2);
			}
		}
		
		loadAttribsForShader(dotsShader);
		partSystem.drawAtTime(t, dt);
		
		// Speed grows as invaders die: 30 left gives 0.083 units per second, and the last one 2.5.
		float arraySpeed = 2.5f / invadersLeft;
		if (starting)
			arraySpeed = 1;
		// Pending downward motion takes priority. Each step is capped at what remains; with 0.05
		// left and mv of 0.08, the grid drops exactly 0.05 and the move ends.
		if (arrayYMove != 0) {
			float mv = dt * arraySpeed;
			arrayVx = 0;
			arrayVy = arraySpeed;
			if (mv > arrayYMove) {
				arrayY -= arrayYMove;
				arrayYMove = 0;
				starting = false;
			} else {
				arrayY -= mv;
				arrayYMove -= mv;
			}
		} else if (deathTimer == 0) {
			float newx = arrayX + dt * arrayDirX * arraySpeed;
			arrayVx = arrayDirX * arraySpeed;
			arrayVy = 0;
			float left  = newx + firstFullColumn * invSlotW;
			float right = newx + lastFullColumn * invSlotW + invW;
			arrayX = newx;
			// On a bounce, the grid is clamped so the outermost live column touches the edge, half
			// a slot (0.1) of drop is queued, and the direction flips.
			if (left < -maxX || right > maxX) {
				arrayX = (left < -maxX) ? -maxX - (left - newx) :
					maxX - (right - newx);
				arrayYMove = invSlotH / 2;
				arrayDirX *= -1;
			}
		}
		
		// The gun moves at most dt units per frame toward goal and lands exactly on it when
		// closer. At a wall, goal is pulled in so the gun stops chasing past the edge.
		if (gun.moving || !canInteract()) {
			float diff = gun.goal - gun.x;
			if (Math.abs(diff) > dt) {
				if (diff > 0)
					diff = dt;
				else
					diff = -dt;
			}
			gun.x += diff;
			if (gun.x - gun.r < -maxX) {
				gun.x = -maxX + gun.r;
				gun.goal = gun.x;
			}
			if (gun.x + gun.r > maxX) {
				gun.x = maxX - gun.r;
				gun.goal = gun.x;
			}
		}
		
		// With no user control, the gun bounces between x = -0.8 and 0.8; the exact comparison
		// works because the step above snaps to goal. It fires whenever the mask cell in row 0 at
		// the gun's column is empty, so it does not shoot into a shield.
		if (!canInteract()) {
			// computer control
			if (gun.x == gun.goal) {
				gun.goal = gun.goal >= 0 ? -.8f : .8f;
			}
			int x1 = (int) (SHIELDSIZEX * (gun.x + maxX) / (maxX * 2));
			if (x1 >= 0 && x1 < SHIELDSIZEX && shields[x1] == 0)
				playerTakeShot = true;
		}
		for (i = 0; i != SHOTCOUNT; i++) {
			Shot p = shots[i];
			if (p.active)
				moveShot(p);
		}
		
		// takePlayerShot clears the request even when a player shot is already in flight.
		if (playerTakeShot && deathTimer == 0 && !playerLost)
			takePlayerShot();
		
		// When random() % 10 is 3, the invaders try to fire, but only when not descending and once
		// the shields have regrown.
		if (random() % 10 == 3)
			if (arrayYMove == 0) {
				if (rebuildShieldsTimer >= 3)
					takeShot();
			}
		if (invadersLeft == 0 || arrayY < -maxY) {
			startGame();
		}
		
		// The number of rows to fill is timer * 20 / 3, so at 1.5 s rows 0 to 9 are solid. Here x
		// runs over rows and y steps over the shield offsets 0, 50, 100 and 150; each shield is 35
		// cells wide from column y + 7, matching the quads drawn above.
		if (rebuildShieldsTimer < 3) {
			rebuildShieldsTimer += dt;
			int by = (int) (rebuildShieldsTimer * SHIELDSIZEY / 3);
			for (x = 0; x != by && x != SHIELDSIZEY; x++)
				for (y = 0; y < SHIELDSIZEX; y += (int) (SHIELDSIZEX * .25))
					for (int xx = 0; xx != (int) (SHIELDSIZEX * .175); xx++)
						shields[x * SHIELDSIZEX + xx + y + (int) (SHIELDSIZEX * .0375)] = -1;
		}
		
	}
	
	/**
	 * Clips the rectangle to the shield band and maps it to mask cells at 0.01 units per column
	 * and 0.015 per row. Both ends are inclusive and clamped into range; x from -0.5 to -0.313
	 * clears columns 50 to 68.
	 */
	void eraseShieldRect(CGRect cbe) {
		CGRect shieldRect = CGRect.Make(-maxX, shieldBottom, 2 * maxX, shieldTop - shieldBottom);
		if (!CGRect.IntersectsRect(cbe, shieldRect))
			return;
		cbe = CGRect.Intersection(cbe, shieldRect);
		int top = (int) (SHIELDSIZEY * (CGRect.GetMinY(cbe) - shieldBottom) / shieldRect.size.height);
		int bot = (int) (SHIELDSIZEY * (CGRect.GetMaxY(cbe) - shieldBottom) / shieldRect.size.height);
		int left = (int) (SHIELDSIZEX * (CGRect.GetMinX(cbe) + maxX) / (2 * maxX));
		int right = (int) (SHIELDSIZEX * (CGRect.GetMaxX(cbe) + maxX) / (2 * maxX));
		int y;
		
		if (left < 0)
			left = 0;
		if (top < 0)
			top = 0;
		if (right >= SHIELDSIZEX)
			right = SHIELDSIZEX - 1;
		if (bot >= SHIELDSIZEY)
			bot = SHIELDSIZEY - 1;
		for (; left <= right; left++)
			for (y = top; y <= bot; y++)
				shields[y * SHIELDSIZEX + left] = 0;
	}
	
	int xn, yn;
	
	/**
	 * Moves a shot and resolves what it hits: the field edges, then the shields, then the gun for
	 * invader shots or an invader for player shots. Any hit deactivates the shot.
	 */
	void moveShot(Shot p) {
		if (!p.active)
			return;
		p.y += p.vy * dt;
		if (p.y + p.h > maxY || p.y < -maxY) {
			p.active = false;
			return;
		}
		// Checks the mask column under the shot across every row the segment covers, clearing each
		// solid cell it finds.
		if (p.y + p.h >= shieldBottom && p.y <= shieldTop) {
			// hit shield?
			int py = (int) (SHIELDSIZEY * (p.y - shieldBottom) / (shieldTop - shieldBottom));
			int py2 = (int) (SHIELDSIZEY * (p.y + p.h - shieldBottom) / (shieldTop - shieldBottom));
			int px = (int) (SHIELDSIZEX * (p.x + maxX) / (maxX * 2));
			int hit = 0;
			int top = 0, bot = 0;
			for (; py <= py2; py++) {
				if (px >= 0 && px < SHIELDSIZEX && py >= 0 && py < SHIELDSIZEY) {
					if (shields[py * SHIELDSIZEX + px] != 0) {
						shields[py * SHIELDSIZEX + px] = 0;
						if (hit == 0)
							top = py;
						bot = py;
						hit = 1;
					}
				}
			}
			if (hit != 0) {
				// Punches a 7 by 7 hole centred on the middle hit row. Outer cells where x*x + y*y
				// > 5 and xx + yy is even are kept, which roughens the edge.
				hit = (top + bot) / 2;
				// make a hole
				int x, y;
				for (x = -3; x <= 3; x++)
					for (y = -3; y <= 3; y++) {
						int xx = px + x;
						int yy = hit + y;
						if (xx >= 0 && xx < SHIELDSIZEX && yy >= 0 && yy < SHIELDSIZEY) {
							if ((xx + yy) % 2 == 0 && (x * x + y * y) > 5)
								continue;
							shields[yy * SHIELDSIZEX + xx] = 0;
						}
					}
				
				p.active = false;
				return;
			}
		}
		// An invader shot hits when it lies within r of the gun's centre and its segment overlaps
		// y2 to y1. Invader shots never hit invaders.
		if (!p.player) {
			if (deathTimer == 0) {
				if (Math.abs(p.x - gun.x) > gun.r || p.y > gun.y1 || p.y + p.h < gun.y2) {
				} else {
					p.active = false;
					destroyShip();
				}
			}
			return;
		}
		// check if we hit an invader
		float relX = p.x - arrayX;
		float relY = arrayY - p.y;
		if (relX < 0 || relY < 0)
			return;
		// Only the shot's bottom point is tested. Cell indices come from the slot pitch, and the
		// remainder checks make gaps between invaders miss; relX 0.25 gives column 1 with a
		// remainder of 0.017, a hit.
		xn = (int) (relX / invSlotW);
		yn = (int) (relY / invSlotH);
		if (xn >= 0 && xn < ARRAYSIZEX &&
			yn >= 0 && yn < ARRAYSIZEY &&
			fmodf(relX, invSlotW) <= invW &&
			fmodf(relY, invSlotH) <= invH) {
			if (!array[xn][yn])
				return;
			array[xn][yn] = false;
			p.active = false;
			
			// The group id is the row, used for its tint. initParticle splits first into first /
			// 10 and first % 10, so indices 0 to 99 cover a 10 by 10 grid over the dead invader.
			getTextureCoords(baseTcoords = new float[8], ((invH / invW) * aspectAdjust), 1);
			partSystem.createParticleGroupWithId(yn, 100);
			countInvaders();
			return;
		}
	}
	
	/**
	 * Allows one player shot at a time. With none active, at most two invader shots exist because
	 * takeShot caps them, so a free slot is always found.
	 */
	void takePlayerShot() {
		int i;
		playerTakeShot = false;
		for (i = 0; i != SHOTCOUNT; i++)
			if (shots[i].active && shots[i].player)
				return;
		for (i = 0; i != SHOTCOUNT; i++) {
			Shot p = shots[i];
			if (!p.active) {
				p.active = true;
				p.x = gun.x;
				p.h = gun.y1 - gun.y2;
				p.y = gun.y1;
				p.vy = 4;
				p.player = true;
				return;
			}
		}
	}
	
	/**
	 * Fires from the lowest live invader in a random column, at most two invader shots at once. An
	 * empty column skips the shot.
	 */
	void takeShot() {
		if (deathTimer != 0)
			return;
		int i, count = 0;
		for (i = 0; i != SHOTCOUNT; i++) {
			Shot p = shots[i];
			if (p.active && !p.player)
				count++;
			
		}
		if (count >= 2)
			return;
		int col = random() % ARRAYSIZEX;
		int row = ARRAYSIZEY - 1;
		for (; row >= 0; row--)
			if (array[col][row])
				break;
		if (row < 0)
			return;
		
		for (i = 0; i != SHOTCOUNT; i++) {
			Shot p = shots[i];
			if (!p.active) {
				p.active = true;
				p.x = arrayX + col * invSlotW + invW / 2;
				p.h = 0.1f;
				p.y = arrayY - row * invSlotH - invH - p.h;
				p.vy = -1;
				p.player = false;
				return;
			}
		}
	}
	
	
	@Override
	public void initParticle(ParticleSystem.Particle p, int first, int group) {
		// The gun burst starts at the gun's centre with random texture coordinates. The + .4 in
		// its vertical speed biases the pieces upward.
		if (group == -1) {
			p.x = gun.x;
			p.y = (gun.y1 + gun.y2) * .5f;
			p.tx = randomFloat();
			p.ty = randomFloat();
			p.endTime = t + 2 + randomFloat() * 2;
			float angle = randomFloat() * 2 * (float) Math.PI;
			float speed = randomFloat() * .5f;
			p.vx = speed * 5.0f * (float) Math.cos(angle);
			p.vy = speed * ((float) Math.sin(angle) + .4f) * 4;
		}
		else {
			// Each invader piece starts at its fraction of the invader's rectangle and flies
			// outward from the centre plus jitter; the left column (x = 0) gets a base vx of -0.3.
			int x = first / 10;
			int y = first % 10;
			p.x = arrayX + xn * invSlotW + invW * x / 10;
			p.y = arrayY - yn * invSlotH - invH * y / 10;
			p.tx = baseTcoords[0] + x * (baseTcoords[2] - baseTcoords[0]) / 10;
			p.ty = baseTcoords[7] - y * (baseTcoords[7] - baseTcoords[1]) / 10;
			p.endTime = t + randomFloat();
			p.vx = .6f * (x / 10.0f - .5f) + (randomFloat() - .5f) * .2f;
			p.vy = -.6f * (y / 10.0f - .5f) + (randomFloat() - .5f) * .2f;
		}
	}
	
	
	@Override
	boolean needsPreload() {
		// Preloading stays needed until both the shield and dots shaders have been drawn with.
		if (shieldShader.drawnWith && dotsShader.drawnWith)
			return false;
		return true;
	}
	
	@Override
	void preload() {
		super.preload();
		preloadShader(shieldShader);
		preloadShader(dotsShader);
		preloadShader(plainColorShader);
	}
	
	@Override
	public void prepareToDrawParticleGroupWithId(int id) {
		// The explosion group -1 and every group without row colours use the untinted matrix 0.
		int colorIndex = id;
		if (colorIndex < 0)
			colorIndex = 0;
		if (!colors)
			colorIndex = 0;
		GLES20.glUniformMatrix4fv(dotsShader.uniformWithName("colorMatrix"), 1, false, rainbowMatrix[colorIndex], 0);
		GLES20.glUniform1f(dotsShader.uniformWithName("dotSize"), scaleFactor * 3);
		
		float[] currentTcoords = new float[8];
		selectTextureForShader(dotsShader, id, currentTcoords, 1f);
	}
	
	/**
	 * Frames are given in points and scaled by contentScaleFactor into pixels.
	 */
	void setLabelFrame(TextView theLabel, CGRect frameRect)
	{
		double zoom = PhotoBoothView.theView.contentScaleFactor;
		theLabel.setWidth((int) (frameRect.size.width * zoom));
		theLabel.setHeight((int) (frameRect.size.height * zoom));
		theLabel.setX((int)(frameRect.origin.x * zoom));
		theLabel.setY((int)(frameRect.origin.y * zoom));
	}

	@Override
	void positionUIInRect(CGRect rect, boolean isPort) {
		// The labels are created on the first layout.
		if (labelFire == null) {
			createUIInView(PhotoBoothView.theView);
		}
		setLabelFrame(labelFire, CGRect.Make(rect.size.width / 8, isPort ? -40 : 20, rect.size.width * 6 / 8, 40));
		setLabelFrame(labelLeft, CGRect.Make(isPort ? -120 : 20, rect.size.height - 100, 120, 40));
		setLabelFrame(labelRight, CGRect.Make(rect.size.width - (isPort ? 0 : 140) , rect.size.height - 100, 120, 40));
	}
	
	boolean invadersDirectionsDone;
	
	TextView labelLeft, labelRight, labelFire;
	
	@Override
	void dismissDirections() {
		if (invadersDirectionsDone)
			return;
		invadersDirectionsDone = true;
		labelFire.animate().alpha(0).setDuration(500).withEndAction(() -> {
			PhotoBoothView.theView.setHidden(labelFire, true);
			PhotoBoothView.theView.setHidden(labelLeft, true);
			PhotoBoothView.theView.setHidden(labelRight, true);
		});
		labelLeft.animate().alpha(0).setDuration(500);
		labelRight.animate().alpha(0).setDuration(500);
	}
	
	@Override
	void createUIInView(PhotoBoothView superview) {
		TextView label;
		Context ctx = PhotoBoothView.theView.activity.getApplicationContext();
		label = makeDirectionsLabelInView(superview);
		label.setText(NSLocalizedString("Tap here to go left", R.string.tap_here_to_go_left));
		labelLeft = label;

		label = makeDirectionsLabelInView(superview);
		label.setText(NSLocalizedString("Tap here to go right", R.string.tap_here_to_go_right));
		labelRight = label;

		label = makeDirectionsLabelInView(superview);
		label.setText(NSLocalizedString("Tap up here to fire", R.string.tap_up_here_to_fire));
		labelFire = label;
	}

	TextView makeDirectionsLabelInView(PhotoBoothView photoBoothView) {
		View superview = photoBoothView.getView();
		Context ctx = PhotoBoothView.theView.activity.getApplicationContext();

		TextView mLabelDone;
		mLabelDone = new TextView(ctx);
		mLabelDone.setMaxLines(Integer.MAX_VALUE);
		mLabelDone.setAlpha(0.9f);
		mLabelDone.setGravity(Gravity.CENTER);
		mLabelDone.setTextSize(12);
		mLabelDone.setBackgroundColor(Color.argb(255, 204, 204, 204));
		// The label is attached to the parent of the board's view only when that parent is a
		// ViewGroup.
		ViewParent superParent = superview.getParent();
		if (superParent instanceof ViewGroup) {
			((ViewGroup)superParent).addView(mLabelDone);
		}
		return mLabelDone;
	}
	
	@Override
	void dragDone(float f, float f2) {
		// The gun stops where it is, short of goal, unless the game is in computer control.
		gun.moving = false;
	}
	
	
	@Override
	void tapAtPoint(CGPoint p) {
		scene.disableUI();
		p.x /= mvpMatrix[0];
		p.y /= mvpMatrix[5] * maxY * source().yFlip;
		if (p.y < shieldTop) {
			gun.moving = true;
			gun.goal = p.x;
			if (gun.x < gun.goal)
				tappedRight = true;
			else
				tappedLeft = true;
		} else {
			playerTakeShot = true;
			tappedFire = true;
		}
		if (tappedLeft && tappedRight && tappedFire)
			dismissDirections();
	}
	
	@Override
	boolean useCameraForPictureCount(int cnt) {
		// True for the first five pictures, the same count as ARRAYSIZEY, whose rows draw selects
		// textures by index.
		return cnt < 5;
	}
	
	@Override
	boolean drawBehindToolbar() {
		return false;
	}
	
	@Override
	boolean needInterFrames() {
		return true;
	}
	
}
