/*
 * Draws the base effect and then a ring of small camera tiles around the screen edge, each masked
 * by a circle frame texture and tinted by one of a repeating set of color matrices.
 * multiEffectList builds six instances, five fixed to colorScheme 0 to 4 and one offering the
 * moving choices, and multiEffectSetupWithParent sets the parent's defaults. In draw the scheme
 * picks the matrix set and its size, and the tile counts are trimmed so that size divides the
 * ring. With moving enabled, the inherited t slides the tiles and rotates the colors one step per
 * unit.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

import com.jalletor.megaphoto.texture.CircleFrameTexture;

import java.util.ArrayList;
import java.util.HashMap;

public class TiledBorderEffect extends StandardEffect {
    Shader borderShader;
    /**
     * Each array packs consecutive 4x4 matrices of 16 floats, uploaded column-major; with the
     * shader's row-vector product each column yields one output channel. Here: identity, then gray
     * where every channel becomes .33(r+g+b).
     */
    static float colorMatrices1[] = new float[] {
	1, 0, 0, 0,
	0, 1, 0, 0,
	0, 0, 1, 0,
	0, 0, 0, 1,
	
	.33f, .33f, .33f, 0,
	.33f, .33f, .33f, 0,
	.33f, .33f, .33f, 0,
	0   , 0   , 0   , 1};

    /**
     * Red only, then gray at .5(r+g+b), which can exceed 1 before clamping.
     */
    static float colorMatrices2[] = new float[] {
	1, 0, 0, 0,
	0, 0, 0, 0,
	0, 0, 0, 0,
	0, 0, 0, 1,

	.5f, .5f, .5f, 0,
	.5f, .5f, .5f, 0,
	.5f, .5f, .5f, 0,
	0   , 0   , 0   , 1
    };
    
    /**
     * Keeps only red, only green, then only blue.
     */
    static float colorMatrices3[] = new float[] {
	1, 0, 0, 0,
	0, 0, 0, 0,
	0, 0, 0, 0,
	0, 0, 0, 1,
	
	0, 0, 0, 0,
	0, 1, 0, 0,
	0, 0, 0, 0,
	0, 0, 0, 1,

	0, 0, 0, 0,
	0, 0, 0, 0,
	0, 0, 1, 0,
	0   , 0   , 0   , 1
    };
    
    /**
     * Red only, gray, then blue only.
     */
    static float colorMatrices4[] = new float[] {
	1, 0, 0, 0,
	0, 0, 0, 0,
	0, 0, 0, 0,
	0, 0, 0, 1,

	.5f, .5f, .5f, 0,
	.5f, .5f, .5f, 0,
	.5f, .5f, .5f, 0,
	0   , 0   , 0   , 1,
	
	0, 0, 0, 0,
	0, 0, 0, 0,
	0, 0, 1, 0,
	0   , 0   , 0   , 1
    };

     /**
      * Java's % keeps the sign of n, so negative indices are wrapped: posmod(-1, 3) is -1 + 3 = 2.
      */
     static int posmod(int n, int m) {
	int r = n % m;
	return r < 0 ? r + m : r;
    }

    static public StandardEffect[] multiEffectList() {
	TiledBorderEffect e1 = new TiledBorderEffect();
	TiledBorderEffect e2 = new TiledBorderEffect();
	TiledBorderEffect e3 = new TiledBorderEffect();
	TiledBorderEffect e4 = new TiledBorderEffect();
	TiledBorderEffect e5 = new TiledBorderEffect();
	TiledBorderEffect e6 = new TiledBorderEffect();

	e1.attributeName = "colorScheme";
	e1.attributes = new HashMap<String,Attribute>();
	e1.attributes.put(e1.attributeName,
			  new Attribute(0));

	e2.attributeName = "colorScheme";
	e2.attributes = new HashMap<String,Attribute>();
	e2.attributes.put(e2.attributeName,
			  new Attribute(1));

	e3.attributeName = "colorScheme";
	e3.attributes = new HashMap<String,Attribute>();
	e3.attributes.put(e3.attributeName,
			  new Attribute(2));

	e4.attributeName = "colorScheme";
	e4.attributes = new HashMap<String,Attribute>();
	e4.attributes.put(e4.attributeName,
			  new Attribute(3));

	e5.attributeName = "colorScheme";
	e5.attributes = new HashMap<String,Attribute>();
	e5.attributes.put(e5.attributeName,
			  new Attribute(4));

	// Only this instance leaves attributes unset and offers moving as a list of choices.
	e6.attributeName = "moving";
	e6.attributeChoices = new ArrayList();
	e6.attributeChoices.add(new Attribute("yes"));
	e6.attributeChoices.add(new Attribute("justColors"));
	e6.attributeChoices.add(new Attribute("no"));
	
	
	return new StandardEffect[] { e1, e2, e3, e4, e5, e6 };
    }

    static public void multiEffectSetupWithParent(MultiEffect p) {
	HashMap a = new HashMap();
	a.put("background", new Attribute("on"));
	a.put("colorScheme", new Attribute(0));
	a.put("moving", new Attribute("yes"));
	p.setAttributes(a);
    }
    
    void createShader() {
	super.createShader();
	// Fragment alpha is the frame texture's red channel doubled, so red of 0.5 or more is fully
	// opaque; every matrix's last column is (0,0,0,1), which carries that alpha through unchanged.
	borderShader = Shader.createShader("MultiplyTextures",
	"MultiplyTextures",
	
	"\n" +
    	"attribute vec4 position;\n" +
        "attribute vec2 tcoord;\n" +
	"attribute vec2 tcoordFrame;\n" +
        "uniform mat3 textureBaseMatrix;\n" +
	"uniform mat3 textureEffectMatrix;\n" +
	"uniform mat4 matrix;\n" +
        "\n" +
	"varying vec2 tcoordCameraVarying;\n" +
	"varying vec2 tcoordFrameVarying;\n" +
        "                                                                       \n" +
	"void main()\n" +
	"{\n" +
	"    gl_Position = matrix * position;\n" +
	"    tcoordCameraVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
	"    tcoordFrameVarying = tcoordFrame;\n" +
	"}\n" +
	"\n",
	
	
	"                                                                                                             \n" +
	"varying mediump vec2 tcoordCameraVarying;\n" +
	"varying mediump vec2 tcoordFrameVarying;\n" +
	"uniform samplerExternalOES s_texture;\n" +
	"uniform sampler2D s_frameTexture;\n" +
    	"uniform mediump mat4 colorMatrix;\n" +
        "                                                                                                             \n" +
        "uniform mediump vec3 color;\n" +
        "                                                                                                             \n" +
	"void main()\n" +
	"{\n" +
	"    mediump vec4 col2 = texture2D(s_frameTexture, tcoordFrameVarying);\n" +
	"    mediump vec4 col1 = texture2D(s_texture, tcoordCameraVarying); //  * colorMatrix;\n" +
	"    gl_FragColor = vec4(col1.rgb, col2.r*2.) * colorMatrix;\n" +
	"}\n" +
	"\n"
	);
    }

    void draw() {
	super.draw();
	loadAttribsForShader(borderShader);
	// The frame texture goes on unit 1, apart from sourceTextureUnit, which the camera sampler
	// uses.
	glActiveTexture(GL_TEXTURE0+1);
	glBindTexture(GL_TEXTURE_2D, CircleFrameTexture.circleFrameTexture().getName());
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
	
	glUniform1i(borderShader.uniformWithName("s_texture"), sourceTextureUnit);
	glUniform1i(borderShader.uniformWithName("s_frameTexture"), 1);
	
	// Blending uses that alpha to lay the tiles over what super.draw rendered; it is switched off
	// again at the end.
	glEnable(GL_BLEND);
	glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
	
	pfEnableVertexAttribArray(borderShader.attributeWithName("tcoordFrame"));

	// Tiles are .4 wide, so maxX = 1 gives 5 per row.
	int tilesX = (int)Math.floor(maxX*2/.4f);
	int tilesY = (int)Math.floor(maxY*2/.4f);

	float cmatrix[];
	int count;
	int mode = attributes.get("colorScheme").intValue;
	cmatrix = colorMatrices1;
	switch (mode) {
	case 4: count = 3; cmatrix = colorMatrices4; break;
	case 3: count = 3; cmatrix = colorMatrices3; break;
	case 2: count = 2; cmatrix = colorMatrices2; break;
	case 1: count = 2; break;
	default: count = 1;
	}
	// The ring holds 2(tilesX-1)+2(tilesY-1) tiles; trimming until count divides it lets the color
	// cycle close without a seam. With maxX = 1, maxY = 1.5 and count 3, 5 and 7 give 20; 5/1 >
	// 7/1.5, so tilesX drops to 4, giving 18.
	while (((tilesX + tilesY-2)*2) % count != 0) {
	    if (tilesX/maxX > tilesY/maxY)
		tilesX--;
	    else
		tilesY--;
	}
	
	// 'yes' slides tiles and rotates colors, 'justColors' only rotates colors, and 'no' does
	// neither.
	boolean slide = attributes.get("moving").isEqualToString("yes");
	boolean nocolorSlide = attributes.get("moving").isEqualToString("no");
	float cameraOffX = (slide) ? fmodf(t, 1) : 0;
	
	float cameraWidth  = .4f;
	float cameraHeight = .4f;
	float borderSize = .4f;

	float spaceX = maxX*2 - cameraWidth;
	// Spreads the tiles so the first and last touch the edges; with maxX = 1 and 5 tiles the step
	// is (2-.4)/4 = .4, so neighbours abut.
	float stepX = spaceX/(tilesX-1);
	float spaceY = maxY*2 - cameraHeight;
	float stepY = spaceY/(tilesY-1);
	float cmatCameraOffX = cameraOffX*stepX;
	float cmatCameraOffY = cameraOffX*stepY;
	// Each whole unit of t shifts every color index back one, while the fraction slides tiles up
	// to one step, so when the fraction wraps the colors have reached the next position and the
	// motion looks continuous.
	int tiltCount = (int)(Math.floor(t));
	if (nocolorSlide)
	    tiltCount = 0;

	float tex[] = new float[8];
	float tex2[] = { 0, 0, 0, 1, 1, 0, 1, 1};
	// tex is filled here and reused as tcoord for every tile, so each tile shows the same source
	// region; tex2 spans the whole frame texture.
	selectTextureForShader(borderShader, 1, tex, 1.f);


	// top and bottom
	for (int i = 0; i != tilesX-1; i++) {
	    int cmatIndex;
	    float xx = -maxX+stepX*i;
	    float yy = -maxY;
	    CGRect posRect = CGRect.Make(xx+cmatCameraOffX, yy, cameraWidth, cameraHeight);
	    float pos[] = {
		posRect.x, posRect.y + posRect.height,  // top left
		posRect.x + posRect.width, posRect.y + posRect.height, // top right
		posRect.x, posRect.y, // bottom left
		posRect.x + posRect.width, posRect.y // bottom right
	    };
	    
	    // Color indices run counterclockwise around the ring: the bottom row from 0 left to right,
	    // the right column upward, the top row right to left, and the left column downward, ending
	    // at ring size minus 1 beside index 0.
	    cmatIndex = posmod(i-tiltCount, count);
	    // The offset cmatIndex*16 selects one packed matrix from cmatrix.
	    glUniformMatrix4fv(borderShader.uniformWithName("colorMatrix"), 1, false, cmatrix, cmatIndex*16);
	    loadPositionAndTcoord(pos, tex);
	    loadVertexFloatAttribBuffer(borderShader.attributeWithName("tcoordFrame"), 2, 4, tex2);
	    glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
	    
	    // Bottom tiles slide right and top tiles left, and in the sides loop the right column
	    // slides up and the left down, so all tiles move the same way around the ring.
	    xx = -maxX + stepX*(i+1) - cmatCameraOffX;
	    yy = maxY-borderSize;
	    posRect = CGRect.Make(xx, yy, cameraWidth, cameraHeight);
	    float pos2[] = {
		posRect.x, posRect.y + posRect.height,  // top left
		posRect.x + posRect.width, posRect.y + posRect.height, // top right
		posRect.x, posRect.y, // bottom left
		posRect.x + posRect.width, posRect.y // bottom right
	    };

	    cmatIndex = posmod((tilesX-(2+i))-tiltCount + tilesX + tilesY-2, count);
	    glUniformMatrix4fv(borderShader.uniformWithName("colorMatrix"), 1, false, cmatrix, cmatIndex*16);
	    loadPositionAndTcoord(pos2, tex);
	    glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
	}
	
	// sides
	for (int i = 0; i != tilesY-1; i++) {
	    int cmatIndex;
	    
	    float xx = -maxX;
	    float yy = -maxY+stepY*i+stepY-cmatCameraOffY;
	    CGRect posRect = CGRect.Make(xx, yy, cameraWidth, cameraHeight);
	    float pos[] = {
		posRect.x, posRect.y + posRect.height,  // top left
		posRect.x + posRect.width, posRect.y + posRect.height, // top right
		posRect.x, posRect.y, // bottom left
		posRect.x + posRect.width, posRect.y // bottom right
	    };
		
	    cmatIndex = posmod(2*tilesX + 2*tilesY - 5 - i - tiltCount, count);
	    glUniformMatrix4fv(borderShader.uniformWithName("colorMatrix"), 1, false, cmatrix, cmatIndex*16);
	    loadPositionAndTcoord(pos, tex);
	    loadVertexFloatAttribBuffer(borderShader.attributeWithName("tcoordFrame"), 2, 4, tex2);
	    glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
		
	    xx = maxX-borderSize;
	    yy = -maxY+stepY*i+cmatCameraOffY;
	    posRect = CGRect.Make(xx, yy, cameraWidth, cameraHeight);
	    float pos2[] = {
		posRect.x, posRect.y + posRect.height,  // top left
		posRect.x + posRect.width, posRect.y + posRect.height, // top right
		posRect.x, posRect.y, // bottom left
		posRect.x + posRect.width, posRect.y // bottom right
	    };
		
	    cmatIndex = posmod(i-tiltCount + tilesX-1, count);
	    glUniformMatrix4fv(borderShader.uniformWithName("colorMatrix"), 1, false, cmatrix, cmatIndex*16);
	    loadPositionAndTcoord(pos2, tex);
	    glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
	}
	
	glDisable(GL_BLEND);
    }
    
    boolean drawBehindToolbar() { return false; }
    boolean needInterFrames() { return true; }
}
