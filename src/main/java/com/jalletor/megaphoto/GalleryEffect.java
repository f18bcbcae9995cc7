/*
 * Renders a gallery scene: the base picture fills a unit quad, then six quadrilaterals given in
 * picture pixel coordinates are filled, each by a different effect's output. setup fixes the
 * 960x619 picture size, the face and hole rectangles, the crop rows, a tint colour and the base
 * texture, and draw needs that texture, returning early until it reports loaded. loadMvpMatrix
 * fits that picture to the view size, and draw then changes the same mvpMatrix so the later quads
 * can be given in pixels.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class GalleryEffect extends PictureEffect {
	
	float tcoords[] = { 0, 1, 1, 1, 0, 0, 1, 0 };
	
	void createShader() {
		super.createShader();
		shader = Shader.getSimpleTextureShader();
	}
	
	void draw() {
	    // Full-screen mode is passed on to the base texture before it is checked, so loading uses
	    // that setting.
	    if (fullScreen)
	        baseTexture.fullScreen = true;
	    // Nothing is drawn until the base texture is loaded, so early frames stay empty instead of
	    // sampling an unready texture.
	    if (!loadPicture())
	        return;
	    loadAttribs();
        loadAttribsForShader(shader, false);
        float pos2[] = { 0, 0, 0, 1, 1, 0, 1, 1 };
        // Identity matrices make the base picture map straight onto the quad, with no crop or
        // effect transform.
        GLES20.glUniformMatrix3fv(shader.uniformWithNameQuiet("textureBaseMatrix"), 1, false, Mat3f.Identity, 0);
        GLES20.glUniformMatrix3fv(shader.uniformWithNameQuiet("textureEffectMatrix"), 1, false, Mat3f.Identity, 0);

        if (true) {
            // The base picture uses texture unit 1, and s_texture is pointed at that unit to match
            // the bind below.
            GLES20.glUniform1i(shader.uniformWithName("s_texture"), 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, baseTexture.getName());
    
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    
            // Texture corners are paired with pos2 so (0,0) takes texture (0,1), flipping the
            // picture vertically within the strip.
            float pos1[] = { 0, 1,   0, 0,   1, 1,  1, 0  };
            loadPositionAndTcoord(pos2, pos1);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

	    loadAttribs();
        // The translation by 1 in y and the scale by 1/960 and -1/619 make the quads below work in
        // picture pixels with y flipped.
        Mat4f.MultTranslationInPlace(mvpMatrix, 0, 1, 0);
	    Mat4f.MultScaleInPlace(mvpMatrix, 1.f/960, -1.f/619, 1);
        reloadMvpMatrix();
        
        float tcoords[] = new float[8];
        
        // fill a rectangle bounding the face with a quantizecolors
	    float pos2a[] = { 279, 154, 397, 169, 272, 393, 390, 377 };
        
	    float aratio = 1.9872612f;
	    // The slot index and the aspect ratio pick this effect's texture and fill tcoords. Each
	    // quad lists its corners top-left, top-right, bottom-left, bottom-right, the order a
	    // triangle strip needs.
	    selectTextureForEffect(QuantizeColorsEffect.theQuantizeColorsEffect, 0, tcoords, aratio);
        QuantizeColorsEffect.theQuantizeColorsEffect.drawVertices(pos2a, 2, tcoords, 5, 4, this);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // fill 2nd rectangle with popart
        aratio = 1.7357143f;
        selectTextureForEffect(PopArtEffect.thePopArtEffect, 1, tcoords, aratio);
        // The pop-art call takes its texture corners in a different order, so pairs 1 and 2 of
        // tcoords are swapped here.
        float pos2b[] = { tcoords[0], tcoords[1], tcoords[4], tcoords[5], tcoords[2], tcoords[3], tcoords[6], tcoords[7] };
        PopArtEffect.thePopArtEffect.drawWithPoints(CGPoint.Make(92, 423), CGPoint.Make(221, 402),
                                                    CGPoint.Make(94, 113), CGPoint.Make(224, 128), pos2b, mvpMatrix);
	    StandardEffect.handleGLerror("gallery 1");

        // fill 3rd rectangle with saturate
	    float pos2c[] = { 420, 185, 499, 191, 418, 358, 494, 345 };	    
        aratio = 1.75f;
        selectTextureForEffect(SaturateEffect.theSaturateEffect, 2, tcoords, aratio);
        SaturateEffect.theSaturateEffect.drawVertices(pos2c, 2, tcoords, 5, 4, this);
        StandardEffect.handleGLerror("gallery 2");

        // fill 4th rectangle with color separation
        float pos2d[] = { 526, 163, 576, 170, 522, 350, 571, 343 };        
        aratio = 2.735294f;
        selectTextureForEffect(ColorSeparationEffect.theColorSeparationEffect, 3, tcoords, aratio);
        ColorSeparationEffect.theColorSeparationEffect.drawVertices(pos2d, 2, tcoords, 5, 4, this);
        StandardEffect.handleGLerror("gallery 3");

        // fill 5th rectangle with color sketch
        float pos2g[] = { 652, 178, 684, 182, 648, 334, 682, 326 };        
        aratio = 3.12f;
        selectTextureForEffect(SketchEffect.theSketchEffect, 4, tcoords, aratio);
        SketchEffect.theSketchEffect.drawVertices(pos2g, 2, tcoords, 5, 4, this);
        StandardEffect.handleGLerror("gallery 4");
        
        // fill 6th rectangle with obama
        float pos2e[] = { 777, 197, 915, 194, 780, 306, 918, 304 };        
        aratio = 0.8014706f;
        selectTextureForEffect(ObamaEffect.theObamaEffect, 5, tcoords, aratio);
        // The obama effect is given this effect's textureAverage before it draws.
        ObamaEffect.theObamaEffect.textureAverage = textureAverage;
        ObamaEffect.theObamaEffect.drawVertices(pos2e, 2, tcoords, 5, 4, this);
        StandardEffect.handleGLerror("gallery 5");
        
	}
	
    void loadMvpMatrix() {
        // Landscape views keep the full picture width and fit y to the view's shape, while
        // portrait views show a fixed x band and fit y.
        if (size.width > size.height) {
            // scale compares the view's aspect with 960:619. For 1920x1080, scale =
            // 619/1080*1920/960 ≈ 1.146, so yb ≈ -0.073 and y runs from 0.073 to 0.927, cropping
            // top and bottom. A view narrower than 960:619 gives yb > 0 and margins instead.
            float scale = 619f/size.height*size.width/960;
            float yb = (1-scale)/2;
            Mat4f.LoadOrtho(0, 1, -yb, (1+yb), -1, 1, mvpMatrix);
        } else {
            // For 1080x1920, scale = 619*1080/(692*1920) ≈ 0.503, so xb ≈ 0.248 and y runs from
            // about -0.494 to 1.494.
            float scale = 619f/(size.height/(size.width/692));
            float xb = (1-scale)/2;
            // The x range is fixed at 248/960 to 940/960, a band 692/960 wide, the same 692 used
            // in scale.
            Mat4f.LoadOrtho(248/960f, 940/960f, -xb/scale, 1/scale - xb/scale, -1, 1, mvpMatrix);
        }
        // The ortho ranges above already use 0..1 units, so the maximum coordinates are set to 1
        // before the y flip is applied.
        maxX = maxY = 1;
        flipYMatrix();
    }
    
	boolean loadPicture() {
        return baseTexture.loaded();
	}
	
	void setup() {
		super.setup();
		origWidth = 960;
		origHeight = 619;
	    // The face rectangle starts at (176,58) and is 238 by 356. The hole rectangle starts at
	    // (234,182) and is 126 by 145.
	    holes[0].faceRect   = CGRect.Make( 176,  58,  414-176,  414-58);
	    holes[0].holeRect   = CGRect.Make( 234, 182,  360-234,  327-182);
		cropY1 = 85;
		cropY2 = 637;
	    // Tint components are 0.25, 0.20625 and 0.1025.
	    float bf = 0.25f;
		color[0] = bf;
		color[1] = bf*0.825f;
		color[2] = bf*0.41f;
	    baseTexture = ThumbnailTexture.textureWithThumbnailFile("gallery-thumb.jpg", "gallery.jpg");
	}
	
	String directions() {
		return null;
	}
}
