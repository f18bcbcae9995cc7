/*
 * Recolors a camera texture by mapping each pixel's brightness onto a gradient between two colors,
 * uploaded each frame as a 4x4 color matrix. Each instance eases from an old color pair to a
 * randomly chosen target pair over 2.5 time units, then picks a new target. Three shared instances
 * serve as a base effect plus a foreground selector and a background selector. The base copies its
 * fade state into both selectors every frame, and a nonzero foreground or background index
 * replaces that animated color with a fixed table color.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

// map image brightness onto a gradient between two colors, and animate between random colors

public class SingleColorEffect extends StandardEffect {
	float[] color1, color2, color1_old, color2_old;
	float colorChangeStart;

	/**
	 * The matrix is stored column-major, so col*colorMatrix in the shader gives c1 + (c2 - c1) *
	 * (r+g+b)/3 for each channel. The shader forces alpha to 1, which turns m[3], m[7] and m[11]
	 * into constant terms, and the last column keeps alpha at 1. For example, with c1 red 0 and c2
	 * red 1, a pixel (0.5,0.5,0.5) gets red 0.5. Black gives c1 and white gives roughly c2.
	 */
	static void loadColorForMatrix(float []m, float []c1, float []c2) {
	    float rr = c2[0]-c1[0];
	    m[0] = m[1] = m[2] = rr*.3333f;
	    m[3] = c1[0];
	    float gg = c2[1]-c1[1];
	    m[4] = m[5] = m[6] = gg*.3333f;
	    m[7] = c1[1];
	    float bb = c2[2]-c1[2];
	    m[8] = m[9] = m[10] = bb*.3333f;
	    m[11] = c1[2];
	    m[12] = m[13] = m[14] = 0;
	    m[15] = 1;
	}
	
	/**
	 * Allocates a fresh matrix on every call and uploads it untransposed; glUniformMatrix4fv
	 * affects only the current program, so the shader must already be in use.
	 */
	static void loadColorForShader(Shader s, float []c1, float []c2) {
	    float mat[] = new float[16];
	    loadColorForMatrix(mat, c1, c2);
	    GLES20.glUniformMatrix4fv(s.uniformWithName("colorMatrix"), 1, false, mat, 0);
	}
	
	/**
	 * Packs six channel values into the two color arrays before uploading.
	 */
	static void loadColorsForShader(Shader s, float r1, float g1, float b1, float r2, float g2, float b2) {
	    float c1[] = new float[3];
	    float c2[] = new float[3];
	    c1[0] = r1; c1[1] = g1; c1[2] = b1;
	    c2[0] = r2; c2[1] = g2; c2[2] = b2;
	    loadColorForShader(s, c1, c2);
	}

	/**
	 * Both counts match the 22 entries of foregroundColors, which backgroundColors shares, so the
	 * modulo stepping in multiEffectSelected keeps indices in range.
	 */
	static final int FOREGROUND_COUNT = 22;
	static final int BACKGROUND_COUNT = 22;
	/**
	 * Zero means the animated color is used; any other value indexes the table, so loadAttribs
	 * never draws table entry 0.
	 */
	int foreground, background;
	/**
	 * multiEffectList sets these, and loadAttribs and multiEffectSelected read and write through
	 * them, so multiEffectList must run first.
	 */
	static SingleColorEffect baseEffect, foregroundEffect, backgroundEffect;

	public static StandardEffect[] multiEffectList() {
		StandardEffect effects[] = {
				backgroundEffect = new SingleColorEffect(),
				foregroundEffect = new SingleColorEffect(),
				baseEffect = new SingleColorEffect(),
		};
		// The selectors start at index 1, so they preview a fixed table color instead of the
		// animation.
		foregroundEffect.foreground = 1;
		backgroundEffect.background = 1;
		return effects;
	}

	public static void multiEffectSetupWithParent(MultiEffect parent) {
		parent.currentEffect = baseEffect;
		parent.setEffect(baseEffect, true);
		parent.leftSideCount = 1;
	}

	/**
	 * Copies element by element into arrays that already exist, so both effects must have run
	 * setup.
	 */
	void copyColors(SingleColorEffect other) {
		colorChangeStart = other.colorChangeStart;
		for (int i = 0; i != 3; i++) {
			color1[i] = other.color1[i];
			color2[i] = other.color2[i];
			color1_old[i] = other.color1_old[i];
			color2_old[i] = other.color2_old[i];
		}
	}
	
	static final long foregroundColors[] = {
		0x000000,  // black, 0x000000
		0x000000,  // black, 0x000000
		0x000080,  // navy, 0x000080
		0x006400,  // dark green, 0x006400
		0x708090,  // slate gray, 0x708090
		0x800000,  // maroon, 0x800000
		0x800080,  // purple, 0x800080
		0x8A2BE2,  // blue violet,	  0x8A2BE2
		0xA52A2A,  // brown,	  0xA52A2A
		0xDC143C,  // crimson,	  0xDC143C
		0xFF00FF,  // fuschia, 0xFF00FF
		0xFFFFFF,  // white, 0xFFFFFF
		0xFFFF00,  // yellow, 0xFFFF00
		0xFFFACD,  // lemon chiffon, 0xFFFACD
		0xFFF0F5,  // lavender blush, 0xFFF0F5
		0xFFE4C4,  // bisque,	  0xFFE4C4
		0xFFD700,  // gold, 0xFFD700
		0xFFC0CB,  // pink, 0xFFC0CB
		0xF4A460,  // sandy brown, 0xF4A460
		0xAFEEEE,  // pale turquoise, 0xAFEEEE
		0xD3D3D3,  // light gray, 0xD3D3D3
		0x808080,  // gray, 0x808080
	};

	static final long[] backgroundColors = foregroundColors;
	
    // load shader program
    void createShader() {
        shader = Shader.createShader("SimpleTexture", "SwapColors",
                "\n" +
                        "attribute vec4 position;\n" +
                        "attribute vec2 tcoord;\n" +
                        "uniform mat3 textureBaseMatrix;\n" +
                        "uniform mat3 textureEffectMatrix;\n" +
                        "uniform mat4 matrix;\n" +
                        "\n" +
                        "varying vec2 tcoordVarying;\n" +
                        "varying vec2 baseTcoordVarying;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = matrix * position;\n" +
                        "    baseTcoordVarying = tcoord;\n" +
                        "    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
                        "}\n\n",
                "\n" +
                        "varying mediump vec2 tcoordVarying;\n" +
                        "uniform samplerExternalOES s_texture;\n" +
                        "uniform mediump mat4 colorMatrix;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
                        "    col.a = 1.;\n" +
                        "    gl_FragColor = col*colorMatrix;\n" +
                        "}\n\n");
    }

    // load textures and other GPU data for each frame
    void loadAttribs() {
    	// Before drawing, the base effect pushes its fade state into both selectors, so their
    	// previews fade in step with it.
    	if (this == baseEffect) {
            foregroundEffect.copyColors(this);
            backgroundEffect.copyColors(this);
    	}
        super.loadAttribs();

    	// This is the fraction of the current fade, and it reaches 1 after 2.5 time units; for
    	// example, 1.25 units in gives 0.5.
    	float ct = (t - colorChangeStart)/2.5f;
        if (ct > 1)
            ct = 1;
        
        float color1[] = new float[3];
        float color2[] = new float[3];
        if (foreground == 0) {
            color1[0] = CGRect.interp(color1_old[0], this.color1[0], ct);
            color1[1] = CGRect.interp(color1_old[1], this.color1[1], ct);
            color1[2] = CGRect.interp(color1_old[2], this.color1[2], ct);
        } else {
            // Unpacks 0xRRGGBB into channels from 0 to 1; for example, 0xDC143C gives red 220/255,
            // about 0.86.
            long rgb = foregroundColors[foreground];
            color1[0] = (rgb >> 16)/255.f;
            color1[1] = (rgb >> 8 & 0xff)/255.f;
            color1[2] = (rgb & 0xff)/255.f;
        }
        if (background == 0) {
            color2[0] = CGRect.interp(color2_old[0], this.color2[0], ct);
            color2[1] = CGRect.interp(color2_old[1], this.color2[1], ct);
            color2[2] = CGRect.interp(color2_old[2], this.color2[2], ct);
        } else {
            long rgb = backgroundColors[background];
            color2[0] = (rgb >> 16)/255.f;
            color2[1] = (rgb >> 8 & 0xff)/255.f;
            color2[2] = (rgb & 0xff)/255.f;
        }
        loadColorForShader(shader, color1, color2);
        
        // Once a fade completes, the targets it reached become the new start colors and fresh
        // random targets are drawn, so the next fade begins where this one ended.
        if (ct == 1) {
            colorChangeStart = t;
            for (int i = 0; i != 3; i++) {
                color1_old[i] = this.color1[i];
                color2_old[i] = this.color2[i];
                this.color1[i] = randomFloat();
                this.color2[i] = randomFloat();
            }
        }
    }

    boolean embeddable() {
    	return true;
    }

    public static boolean multiEffectSelected(StandardEffect e, int x, MultiEffect p) {
        // Assumes the parent's current effect is a SingleColorEffect.
        SingleColorEffect eff = (SingleColorEffect) p.currentEffect;
        if (e == foregroundEffect) {
            // The current effect adopts the color the selector was previewing, and the selector
            // steps to the next index. After index 21 it wraps to 0, which is the animated color.
            eff.foreground = foregroundEffect.foreground;
            foregroundEffect.foreground = (foregroundEffect.foreground+1) % FOREGROUND_COUNT;
        }
        if (e == backgroundEffect) {
            eff.background = backgroundEffect.background;
            backgroundEffect.background = (backgroundEffect.background+1) % BACKGROUND_COUNT;
        }
        
        // Each selector previews the current effect's choice for the channel it does not control.
        backgroundEffect.foreground = eff.foreground;
        foregroundEffect.background = eff.background;
        
        return false;
    }


    // assign random colors
    void setup() {
    	super.setup();
    	// The old-color arrays stay zero, so the first fade starts from black at both ends of the
    	// gradient.
    	color1 = new float[3];
    	color2 = new float[3];
    	color1_old = new float[3];
    	color2_old = new float[3];
        for (int i = 0; i != 3; i++) {
        	color1[i] = 0;
            color2[i] = 1;
        	color1[i] = randomFloat();
            color2[i] = randomFloat();
        }
        colorChangeStart = 0;
    }
}
