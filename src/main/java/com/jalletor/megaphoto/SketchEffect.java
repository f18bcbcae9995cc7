/*
 * Draws a camera frame as a sketch. The fragment shader estimates brightness edges with a Sobel
 * filter over eight neighbouring samples and maps edge strength to a mix of two flat colors. Each
 * instance holds a pick index into a table of multiplier and threshold pairs, plus color indices
 * and a swap flag that decide which table color fills flat areas. In the multi-effect menu, six
 * instances preview the six picks and three more act as selectors that cycle foreground color,
 * background color and swap. multiEffectSelected copies the chosen values onto the other
 * instances.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class SketchEffect extends StandardEffect {
	static SketchEffect theSketchEffect;
	static SketchEffect foregroundEffect, backgroundEffect, swapEffect;
	/**
	 * The table holds six pairs of mult and threshold, read at pick*2 and pick*2+1, and PICK_COUNT
	 * counts the pairs. For example, pick 1 gives mult 0.7 and threshold 0.95.
	 */
	static float picks[] = { 0.7f, 0.5f, 0.7f, 0.95f, 0.7f, 0.25f, 0.4f, 0.95f, 0.2f, 0.75f, 0.4f, 0.5f };
	final int PICK_COUNT = 6;
	int pick;
	float mult, threshold, lastChange;
	int foreground, background;
	boolean swap;
	
	/**
	 * These counts match the table lengths, 10 and 11, so the modulo stepping in
	 * multiEffectSelected stays in range.
	 */
	static final int FOREGROUND_COUNT = 10;
	static final int BACKGROUND_COUNT = 11;
	
	static long foregroundColors[] = {
		0x000000,  // black, 0x000000
        0x000080,  // navy, 0x000080
        0x006400,  // dark green, 0x006400
        0x708090,  // slate gray, 0x708090
        0x800000,  // maroon, 0x800000
        0x800080,  // purple, 0x800080
        0x8A2BE2,  // blue violet, 0x8A2BE2
        0xA52A2A,  // brown, 0xA52A2A
        0xDC143C,  // crimson, 0xDC143C
        0xFF00FF,  // fuschia, 0xFF00FF
	};
	static long backgroundColors[] = {
        0xFFFFFF,  // white, 0xFFFFFF
        0xFFFF00,  // yellow, 0xFFFF00
        0xFFFACD,  // lemon chiffon, 0xFFFACD
        0xFFF0F5,  // lavender blush, 0xFFF0F5
        0xFFE4C4,  // bisque, 0xFFE4C4
        0xFFD700,  // gold, 0xFFD700
        0xFFC0CB,  // pink, 0xFFC0CB
        0xF4A460,  // sandy brown, 0xF4A460
        0xAFEEEE,  // pale turquoise, 0xAFEEEE
        0xD3D3D3,  // light gray, 0xD3D3D3
        0x808080,  // gray, 0x808080
	};

    SketchEffect(int p) {
        pick = p;
    }
    
	public static StandardEffect[] multiEffectList() {
		StandardEffect effects[] = {
            new SketchEffect(0),
            new SketchEffect(1),
			new SketchEffect(2),
			new SketchEffect(3),
			new SketchEffect(4),
			new SketchEffect(5),
			backgroundEffect = new SketchEffect(0),
			foregroundEffect = new SketchEffect(0),
			swapEffect = new SketchEffect(0)
		};
		// The color selectors start one index ahead of the defaults, and the swap selector starts
		// true, so each previews a value the other instances don't yet use.
		foregroundEffect.foreground = 1;
		backgroundEffect.background = 1;
		swapEffect.swap = true;
		return effects;
    }
    
	public static boolean multiEffectSelected(StandardEffect e, int x, MultiEffect p) {
        // Both the current effect and every entry of p.effects are cast to SketchEffect, so the
        // parent must hold only instances from this list.
        SketchEffect eff = (SketchEffect) p.currentEffect;
        if (e == foregroundEffect) {
            // The current effect takes the selector's previewed value, and the selector then
            // advances to show the next choice.
            eff.foreground = foregroundEffect.foreground;
            foregroundEffect.foreground = (foregroundEffect.foreground+1) % FOREGROUND_COUNT;
        } else if (e == backgroundEffect) {
            eff.background = backgroundEffect.background;
            backgroundEffect.background = (backgroundEffect.background+1) % BACKGROUND_COUNT;
        } else if (e == swapEffect) {
            eff.swap = swapEffect.swap;
            swapEffect.swap = !swapEffect.swap;
        } else {
            // When a pick preview is tapped, both color selectors take its pick so their previews
            // use the same edge settings; the method then returns before the propagation below.
            foregroundEffect.pick = backgroundEffect.pick = ((SketchEffect) e).pick;
            return true;
        }
        // Copies the current settings into every instance but skips each selector's own field, so
        // that selector keeps previewing its next value.
        for (StandardEffect qq: p.effects) {
            SketchEffect q = (SketchEffect) qq;
            if (q != foregroundEffect)
                q.foreground = eff.foreground;
            if (q != backgroundEffect)
                q.background = eff.background;
            if (q != swapEffect)
                q.swap = eff.swap;
        }
        return false;
	}
	
    // load shader program
    void createShader() {
        // The vertex shader precomputes eight neighbour coordinates offset by downPixel and
        // rightPixel. Each sample's r+g+b lies between 0 and 3. gx is the right column minus the
        // left, gy is the down row minus the up, and val = base - mult*|g|, with any val above
        // threshold snapped to 1. For example, with pick 1 a gradient of 0.2 gives 0.86, which is
        // kept, while a flat area gives 1. val is not clamped below zero before mix.
        shader = Shader.createShader("Sketch", "Sketch",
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
                        "}\n\n",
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
                        "}\n\n");
        // Remembers the first instance whose shader was created.
        if (theSketchEffect == null)
            theSketchEffect = this;
    }
    
    // load textures and other GPU data for each frame
    void loadAttribs() {
        super.loadAttribs();
        loadDownAndRightPixel();
    
        // The edge settings come from this instance's pick, and useTexture 0 makes the shader use
        // the flat backgroundColor uniform instead of the camera image.
        GLES20.glUniform1f(shader.uniformWithName("mult"), picks[pick*2]);
        GLES20.glUniform1f(shader.uniformWithName("threshold"), picks[pick*2+1]);
        GLES20.glUniform1f(shader.uniformWithName("base"), 1);
        GLES20.glUniform1i(shader.uniformWithName("useTexture"), 0);
        
        // When swap is false the two colors are exchanged. The light backgroundColors entry is
        // then sent as foregroundColor and fills flat areas, while edges pull toward the dark
        // entry; swap true gives the reverse.
        long rgb1 = foregroundColors[foreground];
        long rgb2 = backgroundColors[background];
        if (!swap) {
            long tmp = rgb2;
            rgb2 = rgb1;
            rgb1 = tmp;
        }
        
        // Channels are unpacked from 0xRRGGBB; for example, 0x000080 gives blue 128/255, about
        // 0.5.
        GLES20.glUniform4f(shader.uniformWithName("foregroundColor"), (rgb1 >> 16)/255.f, (rgb1 >> 8 & 0xff)/255.f, (rgb1 & 0xff)/255.f, 1);
        GLES20.glUniform4f(shader.uniformWithName("backgroundColor"), (rgb2 >> 16)/255.f, (rgb2 >> 8 & 0xff)/255.f, (rgb2 & 0xff)/255.f, 1);
    }
}
