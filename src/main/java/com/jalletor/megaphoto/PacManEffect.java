/*
 * Runs a Pac-Man game as a GL effect. Each frame it advances the scheduled events and the game
 * layer by the elapsed time, then renders the tiled maze through a libGDX camera fitted to the GL
 * viewport. It then draws the player and the ghosts as textured quads through the color-matrix
 * shader. firstDraw builds the scheduler, layer and map renderer before createCamera reads the map
 * size, and draw keeps that order through the drawn flag. Taps are converted from view pixels into
 * map coordinates and passed to the player.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.pacman.EventScheduler;
import com.jalletor.megaphoto.pacman.Ghost;
import com.jalletor.megaphoto.pacman.PacMan;
import com.jalletor.megaphoto.pacman.PacManLayer;

import com.badlogic.gdx.graphics.OrthographicCamera;

import com.badlogic.gdx.maps.tiled.TiledMap;

import com.badlogic.gdx.math.Vector3;

import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;

public class PacManEffect extends GdxEffect {

	PacManLayer layer;
	TiledMap tiledMap;
	/**
	 * Set on every draw, so the instance currently drawing can be reached statically.
	 */
	public static PacManEffect currentEffect;
	float debugTapY;

	
	/**
	 * Clearing drawn makes the next draw call firstDraw again, which builds a new scheduler, layer
	 * and map renderer.
	 */
	public void restartLayer() {
		drawn = false;
	}
	
    public PacManEffect() {
    }

    private OrthogonalTiledMapRenderer mapRenderer;
    boolean drawn = false;
    /**
     * Viewport size the camera was built for. draw rebuilds the camera whenever glViewport no
     * longer matches it.
     */
    int lastCameraW, lastCameraH;
    /**
     * Stays NaN until the first tap, and drawDebugTap draws nothing while it is NaN.
     */
    float debugTapX = Float.NaN;
    double lastT;
    
    /**
     * Fits the whole map inside the viewport without distortion: the camera spans the map along
     * one axis, is widened along the other to match the viewport's aspect ratio, and is centered
     * on the map.
     */
    void createCamera() {
    	try {
	    	setCurrentGdxEffect();
	    	readGlViewport();
	    	lastCameraW = glViewport[2];
	    	lastCameraH = glViewport[3];
			camera = new OrthographicCamera();
			camera.setToOrtho(false,  lastCameraW, lastCameraH);
			float w = (Integer) tiledMap.getProperties().get("width", Integer.class) * (Integer) tiledMap.getProperties().get("tilewidth", Integer.class);
			float h = (Integer) tiledMap.getProperties().get("height", Integer.class) * (Integer) tiledMap.getProperties().get("tileheight", Integer.class);
			float cameraRatio = (float) lastCameraW / lastCameraH;
			float mapRatio = w / h;
			// Example: a 1080x1920 viewport gives ratio 0.5625; a 448x496 map gives about 0.903,
			// so the camera width is 448 and its height is 448/0.5625, about 796.
			if (cameraRatio > mapRatio) {
				camera.viewportHeight = h;
				camera.viewportWidth = h*cameraRatio;		
			} else {
				camera.viewportWidth = w;
				camera.viewportHeight = w/cameraRatio;		
			}
			camera.position.set(w/2.0f, h/2.0f, 0);
    	} catch (Exception e) {
    	}
    }
    
    @Override
    void createShader() {
 		shader = Shader.getSwapColorsShader();    	
    }
    
    @Override
    void draw() {
    	// lastT starts at 0, so on the first frame dt is the whole of t.
    	double dt = t-lastT;
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    	PacManEffect.currentEffect = this;
   		int boundTexture[] = new int[1];
   		// Records the current 2D texture binding so it can be restored after the map renderer has
   		// drawn.
   		GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, boundTexture, 0);  		

   		if (!drawn)
   			firstDraw();
    	
    	readGlViewport();
    	// The camera is rebuilt on the first frame and again after any change in viewport size,
    	// for example on rotation.
    	if (camera != null && (lastCameraW != glViewport[2] || lastCameraH != glViewport[3]))
        	createCamera();
    	else if (camera == null)
    		createCamera();
    	drawn = true;
    	
    	OrthographicCamera cam = camera;
    	
    	// Events and layer state are advanced before drawing, so the sprites show this frame's
    	// positions.
    	EventScheduler.theScheduler.process(t);
   
        layer.update((float)dt);
       
   		cam.update();

   		applyCameraFlip();
    	
        // point the map renderer at the camera's view
        mapRenderer.setView(cam);
        
       	// While pills are hidden, only the layer indices listed in allButPillIndices are rendered.
       	if (layer.pillsHidden) {
       		// render every layer except the pills
    		mapRenderer.render(layer.tileMapInfo.allButPillIndices);

       	} else {
    		// render all map layers
       		mapRenderer.render();
       	}
       	// Restores the binding saved before the map pass, so the sprite draws below start from it.
       	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, boundTexture[0]);
 	
   		// draw all graphics objects
        drawPlayer(layer.pacMan);
        	
        for (Ghost g : layer.ghosts) {
        	drawGhost(g);
        }
        
    	lastT = t;
    }
    
	final float DIMCOLOR = 0.3f;
	/**
	 * A channel scaled by DIMCOLOR plus DIMSHIFT sums to 1, for example 0.3 plus 0.7.
	 */
	final float DIMSHIFT = 1-DIMCOLOR;
	
    /**
     * Index 0 is untinted, 1 is for escaping ghosts, 2 to 5 are tints chosen by ghost.index+2, and
     * 6 darkens dead ghosts.
     */
    final float colorMatrices[][] = {
    		{1, 0, 0, 0,  // normal
    		 0, 1, 0, 0,
    		 0, 0, 1, 0, 
    		 0, 0, 0, 1},
    		 
    		{1, 0, 0, 0, // escaping ghost
    		 0, 1, 0, 0,
    		 0, 0, DIMCOLOR, DIMSHIFT, 
    		 0, 0, 0, 1},
   		 
    		{1, 0, 0, 0, // ghost 0
    		 0, DIMCOLOR, 0, DIMSHIFT,
    		 0, 0, DIMCOLOR, DIMSHIFT, 
    		 0, 0, 0, 1},
  		 
    		{DIMCOLOR, 0, 0, DIMSHIFT, // ghost 1
    		 0, 1, 0, 0,
    		 0, 0, 1, 0, 
    		 0, 0, 0, 1},
    		 
    		{DIMCOLOR, 0, 0, DIMSHIFT, // ghost 2
    		 0, DIMCOLOR, 0, DIMSHIFT,
    		 0, 0, 1, 0, 
    		 0, 0, 0, 1},
    		 
    		{1, 0, 0, 0, // ghost 3
    		 0, DIMCOLOR, 0, DIMSHIFT,
    		 0, 0, 1, 0, 
    		 0, 0, 0, 1},
    		 
    		{0.4f, 0, 0, 0, // dead ghost
    		 0, 0.4f, 0, 0,
    		 0, 0, 0.4f, 0, 
    		 0, 0, 0, 0.4f},
    		 
    };
    
    /**
     * Draws a 16x16 marker in map units at the last tap position, using texture 1 and the
     * escaping-ghost color matrix.
     */
    void drawDebugTap() {
    	if (Float.isNaN(debugTapX))
    		return;
		loadAttribs();
		float textureCoords[] = new float[8];
		
		// select the texture for this shader
		selectTextureForShader(shader, 1, textureCoords, 1);
		
		// select the color matrix
		int cmIndex = 1;
		GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, colorMatrices[cmIndex], 0);

		float w = 8;
		// determine the box in tile coordinates
		float rect[] = {
				debugTapX-w,debugTapY+w,
				debugTapX+w,debugTapY+w,
				debugTapX-w,debugTapY-w,
				debugTapX+w,debugTapY-w};

		GLES20.glUniformMatrix4fv(shader.uniformWithNameQuiet("matrix"), 1, false, camera.combined.val, 0);
		loadPositionAndTcoord(rect, textureCoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
    
    void drawGhost(Ghost ghost) {
		loadAttribs();
		float textureCoords[] = new float[8];
		
		// select the texture for this shader
		selectTextureForShader(shader, ghost.index+1, textureCoords, 1);
		
		// Matrices 2 to 5 tint the ghosts only when the textures are not unique. With unique
		// textures a live, non-escaping ghost uses matrix 0.
		boolean uniqueTextures = hasUniqueTextures(5);
		int cm = uniqueTextures ? 0 : ghost.index+2;
		if (ghost.activeState == Ghost.GhostStateEnum.Escape) {
			cm = 1;
		}
		if (ghost.activeState == Ghost.GhostStateEnum.Dead)
			cm = 6;
		
		// blink while the escape state is about to end
		if (ghost.activeState == Ghost.GhostStateEnum.Escape && ghost.almostFinished)
			cm = (fmodf(t, 1)<.5) ? 1 : (uniqueTextures ? 0 :  ghost.index+2);
		
		// Example: at t = 3.2 the remainder 0.2 is below 0.5, so an almost-finished escaping ghost
		// uses matrix 1; at t = 3.7 it uses its normal matrix.
		GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, colorMatrices[cm], 0);

		float w = 16;
		// determine the box in tile coordinates
		CGPoint p = ghost.position;
		// Corners in triangle-strip order (top-left, top-right, bottom-left, bottom-right) of a
		// 32x32 box centered on the ghost.
		float rect[] = {p.x-w,p.y+w,
				p.x+w,p.y+w,
				p.x-w,p.y-w,
				p.x+w,p.y-w};

		GLES20.glUniformMatrix4fv(shader.uniformWithNameQuiet("matrix"), 1, false, camera.combined.val, 0);
		loadPositionAndTcoord(rect, textureCoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
    
    void drawPlayer(PacMan player) {
		loadAttribs();
		float textureCoords[] = new float[8];
		GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, colorMatrices[0], 0);

		CGPoint center = player.position;
		float r = 24;
		getTextureCoords(textureCoords, 1, -1);
		float dir = player.rotation;
		// Converts to radians after adding 180 degrees, except for 90 and 270. For example,
		// rotation 0 gives pi and rotation 90 gives pi/2.
		float deg = ((float) (dir+180)*M_PI)/180;
		if (dir == 270 || dir == 90)
			deg = (float) (dir*M_PI)/180;
		// Hinge point of the jaws, offset 24 from the center along -(cos deg, sin deg). With
		// rotation 0 it sits 24 to the right of the center.
		float x0 = center.x-(float) Math.cos(deg)*r;
		float y0 = center.y-(float) Math.sin(deg)*r;
		float frac = 0.3f;
		// Folds time into a triangle wave from 0 to 0.15 with a 0.3 period. After scaling by
		// 4*pi/6 this opens the mouth up to about 0.31 rad. For example, t = 1.0 gives 0.1 and
		// then about 0.21 rad.
		float cd = fmodf(t, frac);
		if (cd > frac/2)
			cd = frac-cd;
		// mouth opening angle
		cd = cd*4*M_PI/6;
			// Unit-24 vectors rotated by +cd and -cd. Each jaw is a 48x24 rectangle along its
			// vector, with the two jaws extending to opposite sides.
			float x1 = 24*(float) Math.cos(deg+cd);
			float y1 = 24*(float) Math.sin(deg+cd);
			float x2 = 24*(float) Math.cos(deg-cd);
			float y2 = 24*(float) Math.sin(deg-cd);
			// two quads per jaw, each split into two triangles
			float rect[] = {x0,y0,
					x0+2*x1,y0+2*y1,
					x0+2*x1-y1,y0+2*y1+x1,
					
					x0,y0,
					x0+2*x1-y1,y0+2*y1+x1,
					x0-y1,y0+x1,
					
					x0,y0,
					x0+2*x2,y0+2*y2,
					x0+2*x2+y2,y0+2*y2-x2,
					
					x0,y0,
					x0+2*x2+y2,y0+2*y2-x2,
					x0+y2,y0-x2};

		// texture rows for the two jaws
		int op = (dir == 0) ? 5 : 1;
		// The outer edge of each jaw takes the texture's v at index 1 or 5, and the hinge takes
		// their midpoint. Rotation 0 swaps the two edges.
		int cl = (dir == 0) ? 1 : 5;
		float[] tc = new float[] {
				  textureCoords[0],  (textureCoords[1]+textureCoords[5])*(float).5, textureCoords[2],    (textureCoords[1]+textureCoords[5])*(float).5,
				  textureCoords[2], textureCoords[op],
				  textureCoords[0], (textureCoords[1]+textureCoords[5])*(float).5, textureCoords[2], textureCoords[op],
				  textureCoords[0], textureCoords[op],
				
				  textureCoords[0],  (textureCoords[1]+textureCoords[5])*(float).5, textureCoords[2],    (textureCoords[1]+textureCoords[5])*(float).5,
				  textureCoords[2], textureCoords[cl],
				  textureCoords[0], (textureCoords[1]+textureCoords[5])*(float).5, textureCoords[2], textureCoords[cl],
				  textureCoords[0], textureCoords[cl]
				  };
		
		GLES20.glUniformMatrix4fv(shader.uniformWithNameQuiet("matrix"), 1, false, camera.combined.val, 0);
		loadPositionAndTcoord(rect, tc);
		// 12 vertices: two triangles for each of the two jaws.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 12);
    }

    
	@Override
	void firstDraw() {
		super.firstDraw();
		try {
			// Replaces the shared static scheduler, so events from an earlier layer are not
			// carried over.
			EventScheduler.theScheduler = new EventScheduler();
			layer = new PacManLayer();
			tiledMap = layer.tileMapInfo.tiledMap;
			mapRenderer = new OrthogonalTiledMapRenderer(tiledMap);
		} catch (Exception e) {}
	}

	@Override
	CGPoint mapPoint(CGPoint p) {
		// Taps are passed through unchanged; tapAtPoint does the conversion itself.
		return p;
	}

	@Override
	void tapAtPoint(CGPoint p) {
		if (camera == null)
			return;
		PhotoBoothView v = PhotoBoothView.theView;
		float x = p.x * v.contentScaleFactor;
		float y = p.y * v.contentScaleFactor;
		// Scales the point to pixels and normalizes it to 0..1 across the GL viewport. For
		// example, x 540 in a viewport at 0 with width 1080 gives 0.5.
		float rx = (x-glViewport[0])/glViewport[2];
		float ry = (y-glViewport[1])/glViewport[3];
		
		Vector3 cp = camera.position;
		// Maps the fraction onto the camera's visible rectangle, so 0.5 lands on the camera
		// position.
		rx = cp.x - camera.viewportWidth/2 + rx*camera.viewportWidth;
		ry = cp.y - camera.viewportHeight/2 + ry*camera.viewportHeight;
		debugTapX = rx;
		debugTapY = ry;
		layer.pacMan.tapAtPoint(new CGPoint(rx, ry));
	}
	
}
