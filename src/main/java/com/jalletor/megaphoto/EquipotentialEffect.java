/*
 * Draws the camera image as contour lines. The fragment shader sorts each pixel's summed RGB into
 * integer bands and gives one colour to pixels whose band differs from the pixel to the right or
 * below, and another colour to all other pixels. Four static instances act as menu entries, each
 * cycling one setting: foreground index, background index, swap, or band multiplier.
 * multiEffectSelected copies the tapped entry's pending value into the parent's current effect and
 * then spreads every setting to all effects in the parent. multiEffectSetupWithParent must run
 * first, because selection casts parent.currentEffect to this class.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class EquipotentialEffect extends StandardEffect {
    public EquipotentialEffect() {}
    
    /**
     * Shared menu entries. multiEffectList replaces them each time it runs, and
     * multiEffectSelected recognises an entry by reference identity against these fields.
     */
    static EquipotentialEffect backgroundEffect, foregroundEffect, swapEffect, multEffect;
    
    /**
     * Packed 0xRRGGBB values indexed by the foreground field. The length must stay equal to
     * FOREGROUND_COUNT, which bounds that index through the modulo in multiEffectSelected.
     */
    static long foregroundColors[] = new long[] {
        0,
        0x80,
        0x6400,
        0x708090,
        0x800000,
        0x800080,
        0x8A2BE2,
        0xA52A2A,
        0xDC143C,
        0xFF00FF
    };
    /**
     * Indexed by the background field; the length must stay equal to BACKGROUND_COUNT.
     */
    static long backgroundColors[] = new long[] {
        0xFFFFFF,
        0xFFFF00,
        0xFFFACD,
        0xFFF0F5,
        0xFFE4C4,
        0xFFD700,
        0xFFC0CB,
        0xF4A460,
        0xAFEEEE,
        0xD3D3D3,
        0x808080
    };
    
    static final int FOREGROUND_COUNT = 10, BACKGROUND_COUNT = 11;
    
    /**
     * All four are zero by default. On a menu entry, the field matching its role holds the value
     * the next tap will apply; on any other instance, the fields are the settings in use.
     * multIndex stays in 0..3 and swap in 0..1.
     */
    int foreground, background, swap, multIndex;

    public static StandardEffect[] multiEffectList() {
        backgroundEffect = new EquipotentialEffect();
        foregroundEffect = new EquipotentialEffect();
        swapEffect = new EquipotentialEffect();
        multEffect = new EquipotentialEffect();
        StandardEffect res[] = new StandardEffect[] {
                backgroundEffect,
                foregroundEffect,
                swapEffect,
                multEffect
        };
        // Each entry's own counter starts at 1 because 0 is already every instance's default, so
        // the first tap changes something.
        foregroundEffect.foreground = 1;
        backgroundEffect.background = 1;
        swapEffect.swap = 1;
        multEffect.multIndex = 1;
        return res;
    };
    
    /**
     * The entry's pending value goes into the current effect, then its counter advances and wraps:
     * foreground mod 10, background mod 11, multIndex mod 4, swap toggling. Example: the first tap
     * on foregroundEffect sets equip.foreground to 1 and the counter to 2; the tenth tap applies 9
     * and wraps the counter to 0. Any other effect returns true with nothing changed; a handled
     * tap returns false.
     */
    static public boolean multiEffectSelected(StandardEffect cur, int curIndex, MultiEffect parent) {
        EquipotentialEffect equip = (EquipotentialEffect) parent.currentEffect;

        if (cur == foregroundEffect) {
            equip.foreground = foregroundEffect.foreground;
            foregroundEffect.foreground = (foregroundEffect.foreground+1) % FOREGROUND_COUNT;
        } else if (cur == backgroundEffect) {
            equip.background = backgroundEffect.background;
            backgroundEffect.background = (backgroundEffect.background+1) % BACKGROUND_COUNT;
        } else if (cur == swapEffect) {
            equip.swap = swapEffect.swap;
            swapEffect.swap = 1-swapEffect.swap;
        } else if (cur == multEffect) {
            equip.multIndex = multEffect.multIndex;
            multEffect.multIndex = (multEffect.multIndex + 1) % 4;
        } else
            return true;
        
        // Copies all four settings onto every effect in the parent, but skips the field each entry
        // owns so its counter keeps cycling. Every element of parent.effects must be an
        // EquipotentialEffect, or the cast throws.
        for (int i = 0; i != parent.effects.size(); i++) {
            EquipotentialEffect a = (EquipotentialEffect) parent.effects.get(i);
            if (a != foregroundEffect)
                a.foreground = equip.foreground;
            if (a != backgroundEffect)
                a.background = equip.background;
            if (a != swapEffect)
                a.swap = equip.swap;
            if (a != multEffect)
                a.multIndex = equip.multIndex;
        }
        
        return false;
    }

    public static void multiEffectSetupWithParent(MultiEffect parent) {
        parent.currentEffect = new EquipotentialEffect();
    }

    void createShader() {
    	// The fragment shader computes floor(shift + (r+g+b)*mult) at the pixel and at its right
    	// and lower neighbours. Example: with mult 2 and shift 0.3, a sum of 1.2 gives floor(2.7)
    	// = 2, and a neighbour at 1.4 gives 3, so the pixel takes backgroundColor.
    	shader = Shader.createShader("SimpleTexture", "Equipotential",
    			// vertex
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
    	        
                // fragment
                "varying mediump vec2 tcoordVarying;\n" +
                "uniform samplerExternalOES s_texture;\n" +
                "uniform mediump vec2 downPixel;\n" +
                "uniform mediump vec2 rightPixel;\n" +
                "uniform mediump float mult;\n" +
                "uniform mediump float shift;\n" +
                "uniform mediump vec4 foregroundColor;\n" +
                "uniform mediump vec4 backgroundColor;\n" +
                "                                                                                                        \n" +
                "mediump float getVal(mediump vec2 x)\n" +
                "{\n" +
                "    mediump vec4 col = texture2D(s_texture, x);\n" +
                "    return floor(shift+(col.r+col.g+col.b)*mult);\n" +
                "}\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
                "    mediump float g1 = getVal(tcoordVarying);\n" +
                "    mediump float g2 = getVal(tcoordVarying+rightPixel);\n" +
                "    mediump float g3 = getVal(tcoordVarying+downPixel);\n" +
                "    if (g1 != g2 || g1 != g3)\n" +
                "        gl_FragColor = backgroundColor; // can be col\n" +
                "    else\n" +
                "        gl_FragColor = foregroundColor;\n" +
                "}\n"
        	);
    }
    
    void loadAttribs() {
        super.loadAttribs();
        
        // mult runs from 1 to 4, so a higher multIndex cuts the 0-to-3 channel sum into more
        // bands. shift is t's fractional part, so the band edges slide as t grows and repeat every
        // whole unit.
        GLES20.glUniform1f(shader.uniformWithName("mult"), multIndex+1);
        GLES20.glUniform1f(shader.uniformWithName("shift"), fmodf(t, 1));
        
        loadDownAndRightPixel();
        
        long fore = foregroundColors[foreground];
        long back = backgroundColors[background];
        // With swap 0 the pair is exchanged, so boundary pixels get the foregroundColors entry and
        // flat areas get the backgroundColors entry; swap 1 reverses this.
        if (swap == 0) { long tmp = fore; fore = back; back = tmp; }
        
        // Unpacks 0xRRGGBB into floats in 0..1 with alpha 1. For example, 0x708090 gives 112/255,
        // 128/255 and 144/255. The red shift needs no mask because every table value fits in 24
        // bits.
        GLES20.glUniform4f(shader.uniformWithName("foregroundColor"),
                (fore>>16)/255.f, ((fore>>8)&255)/255.f, (fore&255)/255.f, 1);
        GLES20.glUniform4f(shader.uniformWithName("backgroundColor"),
                (back>>16)/255.f, ((back>>8)&255)/255.f, (back&255)/255.f, 1);
    }
}
