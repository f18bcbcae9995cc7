/*
 * Runs a bubble-shooter game inside a GL effect, drawing with raw OpenGL ES 2 calls and libGDX
 * sprites. Each frame, draw() calls firstDraw once to load the sprite textures and a BobbleLayer,
 * rebuilds the camera whenever the GL viewport size changes, and advances the layer by the time
 * since the last frame. It then draws the grid and moving bubbles, the sprites, and the ready
 * bubble, rebinding the texture that was bound on entry before each pass. Bubbles are triangle
 * fans built from circlePoints, which setup fills, and touches are mapped into the 320x480 game
 * space before they go to the layer. draw and the touch handlers are synchronized on the instance,
 * so they never interleave.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.jalletor.megaphoto.bobble.BobbleLayer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;

public class BobbleEffect extends GdxEffect {
   /**
    * Stays false until the first draw; restartLayer clears it so the next draw reruns firstDraw.
    */
   boolean drawn = false;
   Texture bottomTexture, borderTexture, arrowTexture, compressTexture, compressExtTexture;
   Sprite bottomSprite, borderSprite, arrowSprite;
   SpriteBatch spriteBatch;
   
   /**
    * Viewport size the camera was built for; draw compares these against the live viewport.
    */
   int lastCameraW, lastCameraH;
   /**
    * Value of t at the previous frame; draw steps the layer by t - lastT.
    */
   double lastT;
   BobbleLayer layer;
   
   public static BobbleEffect currentEffect;
   
   /**
    * Number of rim points in a bubble fan; the coordinate arrays hold one centre pair plus these,
    * so CIRCLE_COUNT + 1 pairs.
    */
   final static int CIRCLE_COUNT = 20;
   
   static final float DIMCOLOR = .4f;
   static final float DIMSHIFT = .6f;
   /**
    * Indexed by bubble colour value 0..7; entry 0 is the identity, and the others scale some
    * channels by DIMCOLOR with a DIMSHIFT offset so one shared texture can show different colours.
    */
   static final float colorMatrices[][] = {
     {1, 0, 0, 0,
      0, 1, 0, 0,
      0, 0, 1, 0,
      0, 0, 0, 1f,},
     
     {1, 0, 0, 0,
      0, DIMCOLOR, 0, DIMSHIFT,
      0, 0, DIMCOLOR, DIMSHIFT,
      0, 0, 0, 1f,},
     
     {DIMCOLOR, 0, 0, DIMSHIFT,
      0, 1, 0, 0,
      0, 0, DIMCOLOR, DIMSHIFT,
      0, 0, 0, 1f,},
     
     {1, 0, 0, 0,
      0, 1, 0, 0,
      0, 0, DIMCOLOR, DIMSHIFT,
      0, 0, 0, 1f},
     
     {DIMCOLOR, 0, 0, DIMSHIFT,
      0, 1, 0, 0,
      0, 0, 1, 0,
      0, 0, 0, 1f},
     
     {DIMCOLOR, 0, 0, DIMSHIFT,
      0, DIMCOLOR, 0, DIMSHIFT,
      0, 0, 1, 0,
      0, 0, 0, 1f},
     
     {1, 0, 0, 0,
      0, DIMCOLOR, 0, DIMSHIFT,
      0, 0, 1, 0,
      0, 0, 0, 1f},
     
     {1, 0, 0, 0,
      0, .7f, 0, .3f,
      0, 0, DIMCOLOR, DIMSHIFT,
      0, 0, 0, 1f},
   };
   
   /**
    * Unit circle: pair 0 is the centre (0,0), and pairs 1..CIRCLE_COUNT are rim points.
    */
   float[] circlePoints = new float[(CIRCLE_COUNT + 1) * 2];
   
   /**
    * Maps a point in the ±maxX/±maxY range around the camera centre (160,240); e.g. p.x = maxX
    * with a viewport width of 360 gives 160 + 180 = 340.
    */
   private void mappedToGame(CGPoint p, float[] out) {
     out[0] = 160 + p.x / maxX * (camera.viewportWidth / 2);
     out[1] = 240 + p.y / maxY * (camera.viewportHeight / 2);
   }

   /**
    * Half extents come from the first and fourth corner pairs of the rectangle filled by
    * selectTextureForShader; e.g. an x span of 0.8 gives 0.4, so the rim point with cos = 1 lands
    * at s = 0.9, and y is subtracted to flip the image vertically.
    */
   void computeCircleTcoords(float[] vertexCoords, float[] outTcoords) {
     float halfXSize = (vertexCoords[6] - vertexCoords[0]) * .5f;
     float halfYSize = (vertexCoords[7] - vertexCoords[1]) * .5f;

     for (int i = 0; i != CIRCLE_COUNT + 1; i++) {
       int i2 = i * 2;
       outTcoords[i2]   = .5f + circlePoints[i2]   * halfXSize;
       outTcoords[i2+1] = .5f - circlePoints[i2+1] * halfYSize;
     }
   }
   
   void createCamera()
   {
     try {
       // orthographic camera covering at least 320x480 game units,
       // keeping the aspect ratio of the screen
       setCurrentGdxEffect();
       readGlViewport();
       lastCameraW = glViewport[2];
       lastCameraH = glViewport[3];
       camera = new OrthographicCamera();
       camera.setToOrtho(false, lastCameraW, lastCameraH);
       float aspect = lastCameraW / (float) lastCameraH;
       // Wider than 2:3 keeps 480 units of height: a 1200x1600 viewport (aspect .75) gives
       // 360x480, while 1080x1920 (aspect .5625) takes the else branch and gives 320x568.9.
       if (aspect > 320/480.f) {
         camera.viewportHeight = 480;
         camera.viewportWidth = 480 * aspect;
       } else {
         camera.viewportWidth = 320;
         camera.viewportHeight = 320 / aspect;
       }
       // put center of screen at 160,240
       camera.position.set(160, 240, 0);
     } catch (Exception e2) {
     }
   }

   @Override
   void createShader() {
     shader = Shader.getSwapColorsShader();
   }

   @Override
   String directions() {
     return MainActivity.mainActivity.getString(R.string.tap_where_you_want_to_shoot_the_bubble_to_get_three_or_more_of_the_same_color_);
   }

   @Override
   synchronized void draw() {
     // Computed before the body because lastT is only updated at the end of the frame.
     double dt = t - lastT;

     GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
     
     currentEffect = this;
  
     // Saves whichever texture is bound on entry so each pass below can restore it.
     int textureID[] = new int[1];
     GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, textureID, 0);
     
     if (!drawn)
       firstDraw();
     
     readGlViewport();
     // A resize or rotation changes the viewport, so the camera is rebuilt to keep the 320x480
     // field fitted.
     if (camera == null || lastCameraW != glViewport[2] || lastCameraH != glViewport[3]) {
       createCamera();
     }
     
     drawn = true;

     // The layer stays null when loading in firstDraw threw, and then no game content is drawn.
     if (layer == null)
       return;
     
     // While interaction is not allowed, waitingTime is set back to 10 on every frame.
     if (!canInteract()) {
       layer.waitingTime = 10;
     }

     layer.update((float) dt);
     
     camera.update();
     applyCameraFlip();
     
     // rebind the previously bound texture before each pass
     GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
     GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID[0]);

     drawBubbles();
     
     GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
     GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID[0]);
     
     drawSprites();

     GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
     GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID[0]);

     drawReadyBubble();

     GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
     GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID[0]);
     
     lastT = t;
   }
   
   /**
    * Radius is 37*scale/2, which is 18.5 units at scale 1; the fan starts at the centre and then
    * walks the rim points, and the camera matrix is uploaded on each call.
    */
   void drawBubbleAt(float x, float y, float scale, float[] tcoords) {
     // draw a bubble.  turn off GL_BLEND to get opaque version
     float radius = 37*scale / 2;
     
     float[] vertexCoords = new float[(CIRCLE_COUNT + 1) * 2];
     
     vertexCoords[0] = x;
     vertexCoords[1] = y;
     
     for (int i = 0; i != CIRCLE_COUNT; i++) {
       int i2 = (i+1) * 2;
       vertexCoords[i2]   = x + circlePoints[i2]   * radius;
       vertexCoords[i2+1] = y + circlePoints[i2+1] * radius;
     }
     
     int matrixLoc = shader.uniformWithNameQuiet("matrix");
     GLES20.glUniformMatrix4fv(matrixLoc, 1, false, camera.combined.val, 0);
     
     loadPositionAndTcoord(vertexCoords, tcoords);
       
     GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, CIRCLE_COUNT+1);
   }

   /**
    * Loops over the nine colour values and scans every tag for each one, so the texture setup for
    * a colour happens once, on its first match, rather than once per bubble.
    */
   void drawBubbles() {
     loadAttribs();

     float[] rectCoords = new float[8];
     float[] tcoords = new float[2*(CIRCLE_COUNT+1)];

     boolean multiTexture = hasUniqueTextures(9);
     
     GLES20.glEnable(GLES20.GL_BLEND);
     GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
     for (int i = 0; i != 9; i++) {
       boolean preppedTexture = false;
       for (int key : layer.bubbleTags) {
         // Tags encode row*100 + col*10 + (colour+1); e.g. 347 gives row 3, col 4, val 6, and a
         // last digit of 0 gives -1, which matches no pass.
         int val = key % 10 - 1;
         
         if (val != i)
           continue;
         
         int row = key / 100;
         int col = (key % 100) / 10;
         
         // set up the texture if we haven't done it yet
         if (!preppedTexture) {
           selectTextureForShader(shader, i, rectCoords, 1);
           computeCircleTcoords(rectCoords, tcoords);
           preppedTexture = true;
         }

         // each color has its own texture: use the identity color matrix
         int colorType = multiTexture ? 0 : i;
         
         float[] matrix = new float[16];
         System.arraycopy(colorMatrices[colorType], 0, matrix, 0, 16);
         
         int colorMatrixIndex = shader.uniformWithName("colorMatrix");
         GLES20.glUniformMatrix4fv(colorMatrixIndex, 1, false, matrix, 0);
         
         float x = layer.getBubbleX(row, col);
         float y = layer.getBubbleY(row, col);
         
         drawBubbleAt(x, y, 1, tcoords);  
       }
     }
     
     // Read once here; the null and done checks below guard this snapshot.
     BobbleLayer.BubbleActor a = layer.snapActor;
     
     if (layer.shotInFlight) {
       drawColoredBubble(layer.shootColor, layer.shootX, layer.shootY, 1, 1, rectCoords, tcoords);
     }
     
     if (a != null && !a.done) {
       drawColoredBubble(a.color, a.getX(), layer.snapActor.getY(), 1, 1, rectCoords, tcoords);
     }
     
     // Preview of the next colour at a fixed spot, (80,32) in game units.
     drawColoredBubble(layer.newColorNo, 32 + 48, 32, 1, 1, rectCoords, tcoords);

     // and now bubbles falling
     for (BobbleLayer.FallingBubble b : layer.dropBubbles)
       drawColoredBubble(b.color, b.x, b.y, 1, 1, rectCoords, tcoords);
     
     // and actors going away
     for (BobbleLayer.BubbleActor a2 : layer.removingActors) {
       // Fading actors use their own scale and colour alpha, so they shrink and fade as they
       // animate.
       if (!a2.done) {
         drawColoredBubble(a2.color, a2.getX(), a2.getY(), a2.getScaleX(), a2.getColor().a, rectCoords, tcoords);
       }
     }
     
     GLES20.glDisable(GLES20.GL_BLEND);

   }
   
   // draw a bubble by its color number
   void drawColoredBubble(int colorNo, float x, float y, float scale, float alpha, float rectCoords[], float[] tcoords) {
     // Colour numbers 1..8 are valid; 0 or anything above 8 draws nothing.
     int val = colorNo - 1;
     
     if (val < 0 || 8 <= val)
       return;
     
     // Unlike drawBubbles, the texture and tcoords are recomputed on each call, because
     // consecutive calls may use different colours.
     selectTextureForShader(shader, val, rectCoords, 1);
     computeCircleTcoords(rectCoords, tcoords);
     
     // each color has its own texture: use the identity color matrix
     int colorType = hasUniqueTextures(9) ? 0 : val;
     
     float[] matrix = new float[16];
     System.arraycopy(colorMatrices[colorType], 0, matrix, 0, 16);
     // Replaces the last matrix element with alpha; at alpha 1 this matches the stored matrices,
     // where that element is already 1.
     matrix[15] = alpha;
     
     int colorMatrixIndex = shader.uniformWithName("colorMatrix");
     GLES20.glUniformMatrix4fv(colorMatrixIndex, 1, false, matrix, 0);
     
     drawBubbleAt(x, y, scale, tcoords);
   }

   void drawReadyBubble() {
     // The ready bubble shows only while aiming, never while a shot is still travelling.
     if (layer == null || layer.shotInFlight || !layer.shooting)
       return;
     
     loadAttribs();

     float[] rectCoords = new float[8];
     float[] tcoords = new float[2*(CIRCLE_COUNT+1)];
     
     GLES20.glEnable(GLES20.GL_BLEND);
     GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
     
     drawColoredBubble(layer.readyColorNo, layer.serveX, layer.serveY, 1, 1, rectCoords, tcoords);

     GLES20.glDisable(GLES20.GL_BLEND);
   }
   
   void drawSprites() {
     // spriteBatch is null when firstDraw failed before creating it.
     if (spriteBatch == null)
       return;
     
     spriteBatch.setProjectionMatrix(camera.combined);
     spriteBatch.begin();

     borderSprite.setBounds(0, 0, 320, 480);
     borderSprite.draw(spriteBatch);
     bottomSprite.setPosition(layer.serveX - bottomSprite.getWidth()/2, layer.serveY-bottomSprite.getHeight()/2);
     bottomSprite.draw(spriteBatch);
     // The pivot at 30% of the arrow's width is placed on the serve point, so rotating by
     // layer.angle degrees swings the arrow about the shooter.
     arrowSprite.setOrigin(.30f * arrowSprite.getWidth(), .5f * arrowSprite.getHeight());
     arrowSprite.setScale(1.2f);
     arrowSprite.setPosition(layer.serveX - .30f * arrowSprite.getWidth(), layer.serveY-.5f*arrowSprite.getHeight());
     arrowSprite.setRotation(layer.angle);
     arrowSprite.draw(spriteBatch);

     for (int i = 0; i < layer.moveClip; i++) {
       Texture txt = (i == 0 ? compressTexture : compressExtTexture);
       Sprite sprite = new Sprite(txt);
       // Strips stack down from the top edge in 30-unit steps; with moveClip 3 they sit at y =
       // 390, 420 and 450, and only the first uses compressTexture.
       float y = 480 - (layer.moveClip - i) * 30;
       sprite.setPosition(160-sprite.getWidth()/2, y - sprite.getHeight()/2);
       sprite.draw(spriteBatch);
     }
     spriteBatch.end();
     // Leaves texture unit 0 active for the raw GL pass that follows.
     GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
   }
   
   @Override
   void firstDraw() {
     super.firstDraw();
     
     try {
       arrowTexture = new Texture(Gdx.files.internal("arrow.png"));
       borderTexture = new Texture(Gdx.files.internal("border.png"));
       bottomTexture = new Texture(Gdx.files.internal("bottom.png"));
       compressTexture = new Texture(Gdx.files.internal("compress.png"));
       compressExtTexture = new Texture(Gdx.files.internal("compress_ext.png"));

       arrowSprite = new Sprite(arrowTexture);
       borderSprite = new Sprite(borderTexture);
       bottomSprite = new Sprite(bottomTexture);
       spriteBatch = new SpriteBatch();
       
       // A fresh layer means a new game, which is how restartLayer takes effect.
       layer = new BobbleLayer();
     } catch (Exception e) {
     }
   }

   /**
    * Only clears the flag; the next draw reloads the textures and builds a new BobbleLayer through
    * firstDraw.
    */
   public void restartLayer() {
     drawn = false;
   };
   
   @Override
   boolean drawBehindToolbar() {
     return false;
   }

   @Override
   boolean needInterFrames() {
     return true;
   }
   
   @Override
   boolean useCameraForPictureCount(int index) {
     return (index < 9);
   }
   
   @Override
   boolean wantMultiTouch() {
     return true;
   }

   @Override
   void setup() {
     super.setup();
     
     // setup circle for bubbles    
     circlePoints[0] = 0;
     circlePoints[1] = 0;
     
     for (int i = 0; i != CIRCLE_COUNT; i++) {
       // The step is 2π/(CIRCLE_COUNT-1), so i = 19 gives 2π, repeating the first rim point and
       // closing the fan with 19 edges.
       float angle = (float) (i * Math.PI * 2 / (CIRCLE_COUNT-1));
       circlePoints[(1 + i) * 2]     = (float) Math.cos(angle);
       circlePoints[(1 + i) * 2 + 1] = (float) Math.sin(angle);
     }
   }

   @Override
   synchronized void touch(UITouch t, CGPoint p)
   {
     // Touches that arrive before the first draw has created the layer and camera are ignored.
     if (layer == null || camera == null)
       return;

     dismissDirections();
     
     float[] values = new float[2];
     mappedToGame(p, values);
     layer.touchBegan(values[0], values[1]);
   }
   
   @Override
   synchronized void touchDone(UITouch t)
   {
     if (layer == null || camera == null)
       return;

     // release at a point 100 units from the serve position along the aim angle
     float dragDist = 100; 
     // The lift-off position is ignored; the release is placed along the current aim instead, e.g.
     // an angle of 90° gives (serveX, serveY + 100).
     layer.touchEnded(layer.serveX + (float) (dragDist * Math.cos(layer.angle * Math.PI / 180)), layer.serveY + (float) (dragDist * Math.sin(layer.angle * Math.PI / 180)));
   }

   @Override
   synchronized void touchMoved(UITouch t, CGPoint p)
   {
     if (layer == null || camera == null)
       return;

     float values[] = new float[2];
     // Same mapping as touch, so a drag steers the aim in game coordinates.
     mappedToGame(p, values);
     layer.touchMoved(values[0], values[1]);
   }
}
