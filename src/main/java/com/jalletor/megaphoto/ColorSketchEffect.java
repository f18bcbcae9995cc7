/*
 * Draws an edge sketch in two passes: a base pass with the shared color-swap shader and a 4x4
 * color matrix chosen per scheme, then a Sobel edge pass blended over it. loadAttribs reads the
 * colorScheme attribute into scheme and loads that scheme's matrix. draw then reads the pick
 * attribute to choose base and mult, gives the edge shader its colors from the same scheme, and
 * draws a full quad with alpha blending. multiEffectList builds one instance per color scheme plus
 * one that offers the pick strengths.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.HashMap;

public class ColorSketchEffect extends StandardEffect {

    /**
     * Six matches the six pick choices offered in multiEffectList and the six base/mult pairs in
     * picks.
     */
    final int PICK_COUNT = 6;
    Shader sketchShader;
    int scheme;
    float lastChange;
    
    /**
     * Pairs of base and mult indexed by pick*2 and pick*2+1; a pick of 6 or more would read past
     * the 12 entries.
     */
    static float picks[] = { 1, .4f, 1, .6f, 1, .7f, 1, .9f, 1.2f, .7f, 1.2f, .9f };
    
    /**
     * Must equal the length of colorSchemes, since multiEffectList creates one instance for each
     * index below it.
     */
    static final int COLOR_SCHEME_COUNT = 8;
    
    /**
     * These matrices are declared above colorSchemes because instance initializers run in textual
     * order; declared below it, the schemes would capture null. They are uploaded with transpose
     * false, so each group of four floats is one column.
     */
    float tronMatrix[] = {
	0,0,0,0,
	0,0,0,0,
	.33f,.33f,.33f,0,
	0,0,0,1
    };
    float greenMatrix[] = {
	0,0,0,0,
	.33f,.33f,.33f,0,
	0,0,0,0,
	0,0,0,1
    };
    float redMatrix[] = {
	.33f,.33f,.33f,0,
	0,0,0,0,
	0,0,0,0,
	0,0,0,1
    };
    
    float grayMatrix[] = {
	.33f,.33f,.33f,0,
	.33f,.33f,.33f,0,
	.33f,.33f,.33f,0,
	0,0,0,1
    };
    /**
     * All zeros, used by the scheme that mixes edges over the texture.
     */
    float blackMatrix[] = new float[16];

    // foreground color, background color, color matrix for the base pass, whether edges are mixed over the texture
    ColorScheme colorSchemes[] = {
	    new ColorScheme(0,0,0,0,  0,0,0,1,
		    Mat4f.Identity, 0),
	    
	    new ColorScheme(0,0,0,0,  1,1,1,1,
		    Mat4f.Identity, 0),
		
	    new ColorScheme(0,0,0,0,  0,1,1,1,
		    tronMatrix, 0),

	    new ColorScheme(0,0,0,0,  1,1,0,1,
		    redMatrix, 0),

	    new ColorScheme(0,0,0,0,  0,1,0,1,
		    greenMatrix, 0),

		    new ColorScheme(0,0,0,0,  0,0,0,0,
    		    blackMatrix, 1),

		    new ColorScheme(0,0,0,0,  0,0,0,0,
		            grayMatrix, 1),
		    
		    new ColorScheme(0,0,0,0,  1,0,0,1,
		            grayMatrix, 0),
	    
	};
    
    /**
     * The loop leaves i at COLOR_SCHEME_COUNT, so the pick effect fills the last of the nine
     * slots. Each scheme instance gets its own attributes map holding only its colorScheme index;
     * the pick instance gets only attributeChoices 0 to 5.
     */
    public static StandardEffect [] multiEffectList() {
	StandardEffect set[] = new StandardEffect[COLOR_SCHEME_COUNT+1];
	int i;
	ColorSketchEffect pick = new ColorSketchEffect();
	pick.attributeName = "pick";
	pick.attributeChoices = new ArrayList<Attribute>();
	pick.attributeChoices.add(new Attribute(0));
	pick.attributeChoices.add(new Attribute(1));
	pick.attributeChoices.add(new Attribute(2));
	pick.attributeChoices.add(new Attribute(3));
	pick.attributeChoices.add(new Attribute(4));
	pick.attributeChoices.add(new Attribute(5));

	for (i = 0; i != COLOR_SCHEME_COUNT; i++) {
	    ColorSketchEffect scheme = new ColorSketchEffect();
	    scheme.attributeName = "colorScheme";
	    scheme.attributes = new HashMap<String, Attribute>();
	    scheme.attributes.put("colorScheme", new Attribute(i));
	    set[i] = scheme;
	}
	set[i] = pick;
	
	return set;
    }
    
    /**
     * Gives the parent defaults of 0 for both attributes that loadAttribs and draw read.
     */
    public static void multiEffectSetupWithParent(MultiEffect parent) {
	HashMap<String, Attribute> attrs = new HashMap<String, Attribute>();
	attrs.put("pick", new Attribute(0));
	attrs.put("colorScheme", new Attribute(0));
	parent.setAttributes(attrs);
    }

    /**
     * Per-scheme uniforms for the edge pass, plus the base-pass matrix. The color arrays are
     * copied into new arrays, but colorMatrix keeps the passed array by reference, so both gray
     * schemes share grayMatrix.
     */
    class ColorScheme {
	float foreground[];
	float background[];
	float colorMatrix[];
	int useTexture;
	
	ColorScheme(float rf, float gf, float bf, float af,
		    float rb, float gb, float bb, float ab,
		    float m[], int use) {
	    foreground = new float[] { rf, gf, bf, af };
	    background = new float[] { rb, gb, bb, ab };
	    colorMatrix = m;
	    useTexture = use;
	}
    }
    
    void createShader() {
	// The base pass uses the shared color-swap shader; the edge pass uses its own shader, which
	// samples the eight neighbors one pixel step away for a Sobel gradient of r+g+b.
	shader = Shader.getSwapColorsShader();
	sketchShader = Shader.createShader("Sketch", "Sketch",
// vertex shader
"\n" +
"attribute vec4 position;\n" +
"attribute vec2 tcoord;\n" +
"uniform mat3 textureBaseMatrix;\n" +
"uniform mat3 textureEffectMatrix;\n" +
"uniform mat4 matrix;\n" +
"uniform vec2 downPixel;\n" +
"uniform vec2 rightPixel;\n" +
"\n" +
"varying vec2 tcoordVarying;\n" +
"varying vec4 tcoordDxUVarying;\n" +
"varying vec4 tcoordLxRVarying;\n" +
"varying vec4 tcoordULxDLVarying;\n" +
"varying vec4 tcoordURxDRVarying;\n" +
"\n" +
"void main()\n" +
"{\n" +
"    gl_Position = matrix * position;\n" +
"    vec2 tx = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
"    tcoordVarying = tx;\n" +
"    tcoordDxUVarying = vec4(tx + downPixel, tx - downPixel);\n" +
"    tcoordLxRVarying = vec4(tx - rightPixel, tx + rightPixel);\n" +
"    tcoordULxDLVarying = vec4(tx - downPixel - rightPixel, tx + downPixel - rightPixel);\n" +
"    tcoordURxDRVarying = vec4(tx - downPixel + rightPixel, tx + downPixel + rightPixel);\n" +
"}\n" +
"\n",
// fragment shader
"\n" +
"varying mediump vec2 tcoordVarying;\n" +
"varying mediump vec4 tcoordDxUVarying;\n" +
"varying mediump vec4 tcoordLxRVarying;\n" +
"varying mediump vec4 tcoordULxDLVarying;\n" +
"varying mediump vec4 tcoordURxDRVarying;\n" +
"uniform samplerExternalOES s_texture;\n" +
"uniform mediump vec2 downPixel;\n" +
"uniform mediump vec2 rightPixel;\n" +
"uniform mediump float mult;\n" +
"uniform mediump float threshold;\n" +
"uniform mediump float base;\n" +
"uniform mediump vec4 foregroundColor;\n" +
"uniform mediump vec4 backgroundColor;\n" +
"uniform int useTexture;\n" +
"\n" +
"mediump float getVal(mediump vec2 x)\n" +
"{\n" +
"    mediump vec4 col = texture2D(s_texture, x);\n" +
"    return col.r+col.g+col.b;\n" +
"}\n" +
"\n" +
"void main()\n" +
"{\n" +
"    mediump float g1 = getVal(tcoordULxDLVarying.rg);\n" +
"    mediump float g2 = getVal(tcoordULxDLVarying.ba);\n" +
"    mediump float g3 = getVal(tcoordURxDRVarying.rg);\n" +
"    mediump float g4 = getVal(tcoordURxDRVarying.ba);\n" +
"    mediump float g5 = getVal(tcoordLxRVarying.rg);\n" +
"    mediump float g6 = getVal(tcoordLxRVarying.ba);\n" +
"    mediump float g7 = getVal(tcoordDxUVarying.ba);\n" +
"    mediump float g8 = getVal(tcoordDxUVarying.rg);\n" +
"    mediump float gx = -g1-2.*g5-g2 + g3+2.*g6+g4;\n" +
"    mediump float gy = -g1-2.*g7-g3 + g2+2.*g8+g4;\n" +
"    mediump float val = base-mult*length(vec2(gx, gy));\n" +
"    if (val > threshold)\n" +
"        val = 1.;\n" +
"    mediump vec4 bc = (useTexture == 0) ? backgroundColor : texture2D(s_texture, tcoordVarying);\n" +
"    gl_FragColor = vec4(mix(bc, foregroundColor, val));\n" +
"    //gl_FragColor = vec4(mix(texture2D(s_texture, tcoordVarying), vec4(0.), val));\n" +
"}\n" +
"\n");
    }

    boolean needsPreload() {
	// Reports a preload is needed until the sketch shader has been drawn with at least once.
	return !sketchShader.drawnWith;
    }
    
    void draw() {
	// The base pass is drawn first, so the blended edge pass lands on top of it.
	super.draw();
	// Indexes picks directly, so the value must stay within 0 to 5.
	int pick = attributes.get("pick").intValue;
	loadAttribsForShader(sketchShader);
	loadDownAndRightPixelForShader(sketchShader);
	GLES20.glUniform1f(sketchShader.uniformWithName("base"), picks[pick*2]);
	GLES20.glUniform1f(sketchShader.uniformWithName("mult"), picks[pick*2+1]);
	GLES20.glUniform1f(sketchShader.uniformWithName("threshold"), 10);
	// Every scheme's foreground is (0,0,0,0), so the shader's mix(bc, fg, val) keeps bc times (1 -
	// val). For example, with pick 0 (base 1, mult .4), a gradient length of 1 gives val .6, so
	// 40% of an opaque background is blended in; a flat area gives val 1 and stays fully
	// transparent.
	GLES20.glUniform4fv(sketchShader.uniformWithName("foregroundColor"), 1, colorSchemes[scheme].foreground, 0);
	GLES20.glUniform4fv(sketchShader.uniformWithName("backgroundColor"), 1, colorSchemes[scheme].background, 0);
	// At 1 the edge color is taken from the camera texture rather than the background color.
	GLES20.glUniform1i(sketchShader.uniformWithName("useTexture"), colorSchemes[scheme].useTexture);
	
	float maxX = this.maxX;
	float maxY = this.maxY;
	float pos[] = { -maxX, -maxY, maxX, -maxY, -maxX, maxY, maxX, maxY};
	float tc[] = new float[8];
	getTextureCoords(tc, size.height/size.width, 1);
	// Blending is enabled only around this draw and switched off afterwards, so other draws are
	// not affected.
	GLES20.glEnable(GLES20.GL_BLEND);
	GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	loadPositionAndTcoord(pos, tc);
	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	GLES20.glDisable(GLES20.GL_BLEND);
    }
    
    void loadAttribs() {
	super.loadAttribs();
	// draw indexes colorSchemes with scheme, so this must have run for the current attributes
	// before the edge pass reads it.
	scheme = attributes.get("colorScheme").intValue;
	int handle = shader.uniformWithName("colorMatrix");
	// The matrix is uploaded untransposed, so each scheme array is read in column order.
	GLES20.glUniformMatrix4fv(handle, 1, false, colorSchemes[scheme].colorMatrix, 0);
    }
}
