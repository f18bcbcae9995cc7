/*
 * Recolors an external-texture image on the GPU through a 16x16x16 color lookup table packed into
 * a 256x16 RGBA texture on unit 1. loadData reads the table once from a raw image resource named
 * by textureArg, or builds an identity table when there is no name. adjustTexture rebuilds the
 * uploaded table from it: it blends with identity by fade, then applies the temperature, exposure,
 * brightness, contrast, highlight, shadow, saturation and hue settings from effectMods. setup must
 * run before loadAttribs, which loads the data, binds unit 1 and re-uploads only when the mods
 * sequence changes or the texture was lost; draw then renders a possibly rotated and flipped quad.
 */
package com.jalletor.megaphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.Texture;

import java.nio.ByteBuffer;
import java.util.Locale;

public class ColorMapEffect extends StandardEffect {

    /**
     * Keeps only the map file name; the image itself is read by loadData on the first loadAttribs.
     */
    ColorMapEffect(String map) {
	textureArg = map;
    }
	
    /**
     * Converts hue in degrees, with saturation and value in 0..1, into RGB by sector: h/60 picks
     * the sector and f is the position within it. For h=90, s=1, v=1 this gives sector 1, f=.5,
     * p=0, q=.5, so the result is (.5, 1, 0). Sector 5 and above, including h=360, falls to the
     * default case. Zero saturation skips hue entirely, so the -1 hue that RGBtoHSV gives for
     * black is never read here.
     */
    private void HSVtoRGB(float h, float s, float v, float[] result) {
	int i;
	float f, p, q, t;
	if (s == 0) {
	    result[0] = result[1] = result[2] = v;
	} else {
	    h /= 60;
	    i = (int) h;
	    f = h - i;
	    p = v * (1 - s);
	    q = v * (1 - s * f);
	    t = v * (1 - s * (1 - f));
	    switch (i) {
	    case 0:
		result[0] = v;
		result[1] = t;
		result[2] = p;
		break;
	    case 1:
		result[0] = q;
		result[1] = v;
		result[2] = p;
		break;
	    case 2:
		result[0] = p;
		result[1] = v;
		result[2] = t;
		break;
	    case 3:
		result[0] = p;
		result[1] = q;
		result[2] = v;
		break;
	    case 4:
		result[0] = t;
		result[1] = p;
		result[2] = v;
		break;
	    default:
		result[0] = v;
		result[1] = p;
		result[2] = q;
		break;
	    }
	}
    }

    /**
     * Writes hue in degrees, saturation and value into result. For (1, .5, 0) the max is 1 and
     * delta is 1, so saturation is 1; red is the max, so hue is (.5-0)/1*60 = 30. A negative hue,
     * which occurs when red is the max and blue exceeds green, is wrapped by adding 360. Black
     * gets saturation 0 and hue -1.
     */
    private void RGBtoHSV(float r, float g, float b, float[] result) {
	float minRGB = Math.min(r, Math.min(g, b));
	float maxRGB = Math.max(r, Math.max(g, b));
	result[2] = maxRGB;
	if (maxRGB != 0) {
	    float deltaRGB = maxRGB - minRGB;
	    result[1] = deltaRGB / maxRGB;
	    if (r == maxRGB) {
		result[0] = (g - b) / deltaRGB;
	    } else if (g == maxRGB) {
		result[0] = 2 + ((b - r) / deltaRGB);
	    } else {
		result[0] = 4 + ((r - g) / deltaRGB);
	    }
	    result[0] *= 60;
	    if (result[0] < 0) {
		result[0] += 360;
	    }
	} else {
	    result[1] = 0;
	    result[0] = -1;
	}
    }
	
    private float clamp(float a) {
	if (a < 0) {
	    return 0;
	}
	if (a > 1) {
	    return 1;
	}
	return a;
    }

    /**
     * Linear blend where fade 0 gives a and 1 gives b; values outside 0..1 extrapolate, which
     * happens in adjustTexture when temperature is below .5.
     */
    private float interp(float a, float b, float fade) {
	return a + (b-a)*fade;
    }

    /**
     * Holds the RGB result of the last adjustBrightnessContrastSaturation call; adjustTexture
     * reads it right after each call.
     */
    private float[] newDataArray = new float[3];
	
    /**
     * Negative exposure scales the value toward 0 and positive exposure moves it toward 1.
     * Brightness is then added, and contrast tilts the value about .5 with slope slant before
     * clamping. With every control at .5, exposure and brightness are 0 and slant is 1, so .3
     * stays .3.
     */
    private float adjustBrightnessContrast(float rval) {
	if (exposure < 0) {
	    rval = rval * (1+exposure);
	} else {
	    rval = rval + (1-rval)*exposure;
	}
	rval += brightness;
	rval = clamp((rval-.5f)*slant + .5f);
	return rval;
    }

    private void adjustBrightnessContrastSaturation(float[] dataArray) {
	float[] newDataArray = new float[3];
	float r = adjustBrightnessContrast(dataArray[0]);
	float g = adjustBrightnessContrast(dataArray[1]);
	float b = adjustBrightnessContrast(dataArray[2]);
				
	// Highlight and shadow scale all three channels by one factor p taken from their mean. Above
	// .66, p = 1 + (aver-.66)*highlight/aver; below .25, p = 1 - (aver-.25)*shadow/aver. For
	// example, aver .125 with shadow .5 gives p = 1.5.
	if (highlight != 0 || shadow != 0) {
	    float aver = (r+g+b)*.3333f;
	    float p = 1;
	    if (aver > .66f) {
		float x  = (aver-.66f);
		p = x*highlight / aver;
		p++;
	    }
	    if (aver < .25f) {
		// Very dark inputs are raised to .005 so the division by aver stays bounded.
		if (aver < .005f) {
		    r = g = b = aver = .005f;
		}
		p = (aver-.25f)*shadow / aver;
		p = 1-p;
	    }
	    r = clamp(r*p);
	    g = clamp(g*p);
	    b = clamp(b*p);
	}
	// Saturation scales the HSV saturation, and adding hueShift (360 when neutral) then taking %
	// 360 rotates the hue.
	float[] hsv = new float[3];
    	RGBtoHSV(r, g, b, hsv);
    	hsv[1] *= saturation;
    	hsv[0] = (hsv[0]+hueShift) % 360;
    	HSVtoRGB(hsv[0], hsv[1], hsv[2], newDataArray);

    	// The result is handed back through the field rather than as a return value.
    	this.newDataArray = newDataArray;
    }	

    /**
     * Scales 0..1 to 0..255, clamps and truncates. Values above 127 wrap to negative bytes; for
     * example 1.0 becomes -1, which readers turn back into 255 with & 255.
     */
    private byte floatToByte(float x) {
    	x*=255;
    	if (x < 0) x = 0;
    	if (x > 255) x = 255;
    	return (byte) x;
    }

    /**
     * Repacks the bitmap's ARGB ints into row-major RGBA bytes, four per pixel. adjustTexture
     * reads 256*16 entries, so the map image must hold at least that many pixels.
     */
    private byte[] bitmapToRGBA(Bitmap b) {
	int width = b.getWidth();
	int height = b.getHeight();
	int size = width*height;
	byte[] out = new byte[size*4];
	int[] pix = new int[size];
	b.getPixels(pix, 0, width, 0, 0, width, height);
	for (int i = 0; i != size; i++) {
	    int j = i*4;
	    int p = pix[i];
	    // android bitmap has colors in ARGB order.
	    out[j  ] = (byte) ((p >> 16) & 255);
	    out[j+1] = (byte) ((p >>  8) & 255);
	    out[j+2] = (byte) (p & 255);
	    out[j+3] = (byte) ((p >> 24) & 255);
	}
	return out;
    }
	
    /**
     * Builds the identity table and clears sequence so that the next adjustTexture uploads it.
     */
    private void generatePlainMapData() {
	sequence = 0;
    	mapData = new byte[16*16*16*4];
    	int i;
    	for (i = 0; i != 16*16*16; i++) {
    	    int j = i*4;
    	    float r = (i%16)/15f;
    	    float g = ((i/16)%16)/15f;
    	    float b = ((i/256)%16)/15f;
    	    // Byte 0 gets (i/256)/15, the texture row that the shader selects by red, and byte 2
    	    // gets i%16, selected by blue, so each entry maps a color to itself.
    	    mapData[j  ] = floatToByte(b);
    	    mapData[j+1] = floatToByte(g);
    	    mapData[j+2] = floatToByte(r);
    	    mapData[j+3] = -1;
    	}
    }

    /**
     * Maps each control so that .5 is neutral: brightness, contrast, exposure, highlight and
     * shadow become 0, saturation becomes 1 and slant becomes tan(pi/4) = 1.
     */
    private void setupForBrightnessContrastAdjustment(float br, float c, float s, float e, float hue, float high, float shad, float fade) {
    	brightness = (br-.5f) * 1.5f;
    	contrast   = (c-.5f) * 1.5f;
    	saturation = (s-.5f) * 2 + 1;
    	exposure   = (e-.5f) * 1.5f;
    	highlight  = (high-.5f)*2;
    	shadow     = shad-.5f;
    	slant = (float) Math.tan((contrast+1)*Math.PI/4);
    	this.fade  = fade;
    	this.fade1 = 1-fade;
    	// A hue away from .5 is cubed about the center so small moves are finer. For example, .75
    	// becomes .5, then .125, then .5625, so hueShift is 382.5, a 22.5 degree rotation after %
    	// 360; at .5, hueShift is 360 and there is no rotation.
    	if (hue != .5f) {
	    hue = (hue-.5f) * 2;
            hue = (1+(float) Math.pow(hue, 3))*.5f;
        }
    	hueShift = hue*360f + 180;
    }
	
	
    /**
     * Settings derived by setupForBrightnessContrastAdjustment and read for every table entry;
     * fade1 is 1-fade.
     */
    private float brightness, contrast, saturation, exposure, hueShift, highlight, shadow, slant, fade, fade1;
    /**
     * The EffectMods sequence of the last upload; 0 forces the next adjustTexture to rebuild.
     */
    private int sequence;
    private boolean sketch;
    private boolean needToLoadTexture;
    private float mixs;
    /**
     * RGBA bytes of the source map, loaded once; each upload is built into a separate array.
     */
    private byte[] mapData;
    Texture texture;
    /**
     * Table size: 16 blue steps times 16 green blocks across, and 16 red rows down.
     */
    protected int textureWidth = 256;
    protected int textureHeight = 16;
    String textureArg;

    /**
     * Rebuilds the table and uploads it into whatever texture is bound to GL_TEXTURE_2D, so
     * loadAttribs binds unit 1 first. It returns without work when there are no mods and no
     * pending load, when the mods sequence equals a nonzero stored one, or when no map data is
     * loaded.
     */
    public void adjustTexture() {
    	if (effectMods == null && !needToLoadTexture) {
	    return;
	}
    	if (effectMods == null) {
	    // A fresh EffectMods lets a pending load still run the adjustment.
	    effectMods = new EffectMods();
	}
    	if (sequence == effectMods.getSequence() && sequence != 0) {
	    return;
	}
    	byte[] mapData = this.mapData;
    	if (mapData == null) {
	    mapData = new byte[0];
	}
    	if (mapData.length == 0) {
	    return;
	}
    	byte[] data = new byte[16*16*16*4];
    	int i;
    	int size = textureWidth * textureHeight;
    	EffectMods em = effectMods;
    	setupForBrightnessContrastAdjustment(em.brightness, em.contrast, em.saturation, em.exposure,
    					     em.hue, em.highlight, em.shadow, em.fade);
    	// Temperature .5 gives mixs 0, which leaves colors unchanged; 1 applies the full overlay,
    	// and 0 pushes colors the opposite way.
    	float mixs = em.temperature*2 - 1;
    	float[] mburn = {.93f, .54f, 0};
	
    	for (i = 0; i != size; i++) {
    	    int j = i*4;
    	    float r = (mapData[j] & 255) / 255.0f;
    	    float g = (mapData[j+1] & 255) / 255.0f;
    	    float b = (mapData[j+2] & 255) / 255.0f;
    	    // identity color for this map entry
    	    float u = (i%16)/15f;
    	    float v = ((i/16)%16)/15f;
    	    float x = ((i/256)%16)/15f;
            // mix map color with identity color, and clamp to 0-1
    	    x = clamp(r*fade + x*fade1);
    	    v = clamp(g*fade + v*fade1);
    	    u = clamp(b*fade + u*fade1);

    	    // simulate overlay down pass
    	    float r2 = x;
    	    // Overlay against the fixed color mburn: below .5 the value is doubled and multiplied,
    	    // otherwise it is doubled and screened. For example, red .25 gives 2*.25*.93 = .465.
    	    if (r2 < .5f) {
    		r2 = 2*r2*mburn[0]; 
    	    } else {
    		r2 = 1 -2*(1-r2)*(1-mburn[0]);
    	    }
    	    float g2 = v;
    	    if (g2 < .5f) {
    		g2 = 2*g2*mburn[1]; 
    	    } else {
    		g2 = 1 -2*(1-g2)*(1-mburn[1]);
    	    }
    	    float b2 = u;
    	    if (b2 < .5f) {
    		b2 = 2*b2*mburn[2]; 
    	    } else {
    		b2 = 1 -2*(1-b2)*(1-mburn[2]);
    	    }

    	    // Blends the plain and overlaid colors by mixs, which may extrapolate.
    	    x = interp(x, r2, mixs);
    	    v = interp(v, g2, mixs);
    	    u = interp(u, b2, mixs);
    	    // The adjusted color comes back through newDataArray.
    	    adjustBrightnessContrastSaturation(new float[] {x, v, u});
    	    r = newDataArray[0];
    	    g = newDataArray[1];
    	    b = newDataArray[2];
    	    data[j  ] = floatToByte(r);
    	    data[j+1] = floatToByte(g);
    	    data[j+2] = floatToByte(b);
    	    data[j+3] = -1;
    	}
    	GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
    	// A direct buffer is used for glTexImage2D; the position is reset to 0 because put
    	// advanced it.
    	ByteBuffer texBuf = ByteBuffer.allocateDirect(data.length);
    	texBuf.put(data);
    	texBuf.position(0);
    	GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 
    			    textureWidth, textureHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, texBuf);
    	// Recording the sequence makes later calls skip the rebuild until the mods change.
    	sequence = em.getSequence();
    	needToLoadTexture = false;
    }
	
    @Override
		void createShader() {
	// The fragment shader scales the source color by .92, then picks the row from red, the column
	// inside a 16-texel block from blue, and blends two adjacent blocks chosen by green. Each
	// block is 240/(256*15) = 1/16 wide, so green .5 gives g 7.5, which selects blocks 7 and 8
	// mixed by .5. The offsets .5/16 and .5/256 land on texel centers, and the .99 clamp keeps
	// ceil(g) at most 15.
	shader = Shader.createShader("ColorMap", "ColorMap",
				     // vertex shader
				     "\n" +
				     "attribute vec4 position;\n" +
				     "attribute vec2 tcoord;\n" +
				     "uniform mat3 textureBaseMatrix;\n" +
				     "uniform mat3 textureEffectMatrix;\n" +
				     "uniform mat4 matrix;\n" +
				     "\n" +
				     "varying vec2 tcoordVarying;\n" +
				     "\n" +
				     "void main()\n" +
				     "{\n" +
				     "    gl_Position = matrix * position;\n" +
				     "    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
				     "}\n" +
				     "\n" +
				     "\n",
				     // fragment shader
				     "\n" +
				     "varying mediump vec2 tcoordVarying;\n" +
				     "uniform samplerExternalOES s_texture;\n" +
				     "uniform sampler2D s_mapTexture;\n" +
				     "\n" +
				     "void main()\n" +
				     "{\n" +
				     "    mediump vec4 col = texture2D(s_texture, tcoordVarying)*.92;\n" +
				     "    mediump float mapy = clamp(col.r, .05, .99)*(15./16.) + (.5/16.);\n" +
				     "    mediump float mapx0 = (.5/256.) + clamp(col.b, .05, .99)*(15./256.);\n" +
				     "    mediump float g = clamp(col.g, .05, .99)*15.;\n" +
				     "    mediump float mapx1 = mapx0 + floor(g)*(240./(256.*15.));\n" +
				     "    mediump float mapx2 = mapx0 + ceil (g)*(240./(256.*15.));\n" +
				     "    gl_FragColor = mix(texture2D(s_mapTexture, vec2(mapx1, mapy)),\n" +
				     "                       texture2D(s_mapTexture, vec2(mapx2, mapy)),\n" +
				     "                   fract(g));\n" +
				     "}\n" +
				     "\n");
	// Reset alongside the shader so the table size matches the shader's 256x16 addressing.
	textureWidth = 256;
	textureHeight = 16;
    }
	
    /**
     * Label for this effect, using ? when no map name is set.
     */
    String description() {
	return "ColorMapEffect(" + ((textureArg == null) ? "?" : textureArg) + ")"; 
    }
    
    @Override
    public void draw() {
	loadAttribs();
	GlobalMods gmod = SourceHandler.theHandler().getGlobalMods();
		
	// Without per-effect mods, and when the global settings need no color map, the ordinary draw
	// path is used instead.
	if (effectMods == null && !gmod.needsColorMap()) {
	    standardDraw();
	    return;
	}
	// Quad corners in triangle-strip order.
	float[] vertices = new float[8];
	vertices[0] = -maxX;
	vertices[1] = -maxY;
	vertices[2] = maxX;
	vertices[3] = -maxY;
	vertices[4] = -maxX;
	vertices[5] = maxY;
	vertices[6] = maxX;
	vertices[7] = maxY;
			
	float[] texcoords = new float[8];
	getTextureCoords(texcoords, size.height/size.width, gmod.getFlipVertical());
		
	float rotation = gmod.getRotation();
	// Rotation .5 means upright, so only the horizontal flip applies.
	if (rotation == .5f) {
	    for (int i = 0; i < 8; i += 2) {
		vertices[i] *= gmod.getFlipHorizontal();
	    }
	} else {
	    // Each unit of offset from .5 is a quarter turn; for example, rotation .75 gives theta
	    // -pi/8.
	    float theta = -(rotation-.5f)*(float) (Math.PI/2);
	    float[] rotMat = new float[16];
	    Mat4f.LoadZRotation(theta, rotMat);
	    // Enlarges the rotated quad so it still covers the original extent; for a square at theta
	    // pi/4 the scale is sin+cos = 1.414.
	    float scaleForRotate = Math.max((maxY*Math.abs((float) Math.sin(theta))+maxX*(float) Math.cos(theta)) / maxX,
					    (maxX*Math.abs((float) Math.sin(theta))+maxY*(float) Math.cos(theta)) / maxY);
	    for (int i = 0; i < 8; i += 2) {
		float x = vertices[i];
		float y = vertices[i+1];
		float rx = rotMat[0]*x + rotMat[1]*y;
		float ry = rotMat[4]*x + rotMat[5]*y;
		vertices[i  ] = rx*scaleForRotate*gmod.getFlipHorizontal();
		vertices[i+1] = ry*scaleForRotate;
	    }
	}
	loadPositionAndTcoord(vertices, texcoords);
	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
		void loadAttribs() {
	// Data is loaded first so that adjustTexture below has a table to work from.
	loadData();
	// When the texture reports it is not loaded, sequence is cleared and the load flag is set so
	// the table is uploaded again.
	if (!texture.loadedCheck()) {
	    sequence = 0;
	    needToLoadTexture = true;
	}
	super.loadAttribs();
		
	// load map texture
	GLES20.glUniform1i(shader.uniformWithName("s_mapTexture"), 1);
	// Binding unit 1 before adjustTexture makes its glTexImage2D target the map texture.
	GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getName());
	adjustTexture();
	// Linear filtering blends neighbouring table entries for coordinates that fall between texel
	// centers.
	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    }

    /**
     * Returns at once once mapData exists. A name such as map-1977.PNG becomes map1977: the
     * extension is dropped, hyphens are removed and the result is lowercased.
     */
    void loadData() {
	if (mapData != null) {
	    return;
	}
	if (textureArg == null) {
	    generatePlainMapData();
	    return;
	}
	int index = textureArg.lastIndexOf('.');
	String baseTexture = (index < 0) ? textureArg : textureArg.substring(0, index);
	baseTexture = baseTexture.replace("-", "").toLowerCase(Locale.US);

	Context context = PhotoBoothView.theView.activity;
		
	// get resource id from the raw resources
	int id = context.getResources().getIdentifier(baseTexture, "raw", context.getPackageName());
	// An unknown name leaves mapData null, so adjustTexture skips the upload and the lookup
	// repeats on the next call.
	if (id == 0) {
	    return;
	}

	// load bitmap
	BitmapFactory.Options opt = new BitmapFactory.Options();
	opt.inScaled = false; // we want exact texture data
	Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id, opt);
	mapData = bitmapToRGBA(bitmap);
	bitmap.recycle();
    }
		
    @Override
		void setup() {
	// The texture must exist before loadAttribs dereferences it.
	super.setup();
	texture = Texture.cachedTexture();
    }

    /**
     * With no map name, loadData builds the identity table.
     */
    public ColorMapEffect() {}

    @Override
		boolean embeddable() { return true; }
    @Override
		boolean zoomable() { return true; }
	
    @Override
		boolean canSelectEmbeddedEffects() { return false; }
    @Override
		boolean needsControls() { return true; }
}
