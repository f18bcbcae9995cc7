/*
 * Renders the picture as a halftone: a solid background color, then grids of round dots that grow
 * larger where the texture is darker. It draws either one gray pass in a chosen ink color or three
 * staggered passes, one per RGB channel. multiEffectList builds four list entries plus a base
 * effect in static fields. multiEffectSelected steps a color index or toggles color on the current
 * effect and copies the result into the entries. multiEffectSetupWithParent installs these
 * statics, so multiEffectList must run before it.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class HalftoneEffect extends StandardEffect {
    Shader clearShader;
    boolean useColor = true;
    int foreground, background;
    static HalftoneEffect backgroundEffect, foregroundEffect, sketchEffect, colorEffect, baseEffect;
    
    static long[] foregroundColors = {
        0x000000,
        0x000080,
        0x006400,
        0x708090,
        0x800000,
        0x800080,
        0x8A2BE2,
        0xA52A2A,
        0xDC143C,
        0xFF00FF
    };
    /**
     * Equals the length of foregroundColors, so indices stepped modulo it stay in range;
     * BACKGROUND_COUNT does the same for backgroundColors.
     */
    static final int FOREGROUND_COUNT = 10;
    
    static long[] backgroundColors = {
        0xFFFFFF, // white
        0xFFFF00, // yellow
        0xFFFACD, // lemonchiffon
        0xFFF0F5, // lavenderblush
        0xFFE4C4, // bisque
        0xFFD700, // gold
        0xFFC0CB, // pink
        0xF4A460, // sandybrown
        0xAFEEEE, // powderblue
        0xD3D3D3, // lightgray
        0x808080,  // gray
    };
    static final int BACKGROUND_COUNT = 11;
        
    HalftoneEffect() {
    }
    
    public static StandardEffect[] multiEffectList() {
        StandardEffect[] efs  = {
                colorEffect = new HalftoneEffect(),
                sketchEffect = new HalftoneEffect(),
                backgroundEffect = new HalftoneEffect(),
                foregroundEffect = new HalftoneEffect(),
        };
        println("multieffectlist called, foreground = "+ foregroundEffect);
        baseEffect = new HalftoneEffect();
        sketchEffect.sketch = true;
        foregroundEffect.useColor = colorEffect.useColor = false;
        // The foreground and background entries hold the index their next selection will apply,
        // starting at 1 because the base effect starts at 0.
        foregroundEffect.foreground = 1;
        backgroundEffect.background = 1;
        return efs;
    }
    
    public static boolean multiEffectSelected(StandardEffect ef, int cmd, MultiEffect me) {
        HalftoneEffect efh = (HalftoneEffect) me.currentEffect;
        println("multi effect selected "+ef);
        if (ef == foregroundEffect) {
            efh.foreground = foregroundEffect.foreground;
            // Applies the stored index, then advances it, e.g. 9 wraps to 0.
            foregroundEffect.foreground = (foregroundEffect.foreground+1) % FOREGROUND_COUNT;
        }
        if (ef == backgroundEffect) {
            efh.background = backgroundEffect.background;
            backgroundEffect.background = (backgroundEffect.background+1) % BACKGROUND_COUNT;
        }
        if (ef == colorEffect) {
            // The color entry keeps the value the current effect had before toggling, which is
            // what selecting it again restores.
            colorEffect.useColor = efh.useColor;
            efh.useColor = !efh.useColor;
        }
        // Copies the current mode and colors into the other entries so they draw with the current
        // settings.
        backgroundEffect.useColor = sketchEffect.useColor = efh.useColor;
        foregroundEffect.background = sketchEffect.background = colorEffect.background = efh.background;
        backgroundEffect.foreground = sketchEffect.foreground = colorEffect.foreground = efh.foreground;
        me.setEffect(foregroundEffect, efh.useColor);
        return false;
    }
    
    public static void multiEffectSetupWithParent(MultiEffect par) {
        MultiEffect me = par;
        me.currentEffect = baseEffect;
        me.sketchEffect = sketchEffect;
        me.setEffect(foregroundEffect, true);
        me.leftSideCount = 2;
    }

    
    void draw() {
        float zoom = (float) Math.min(scaleFactor, 1.f);
        // Small outputs (width plus height under 260) halve both cell size and dot size.
        boolean small = size.width+size.height < 260;
        float f = small ? .5f : 1;
        // Cells grow as zoom drops below 1: at scaleFactor 0.5 a full-size cell is 16 by 12
        // instead of 8 by 6.
        int rowWidth = (int) (8*f/zoom);
        int rowHeight = (int) (6*f/zoom);
        // Two extra columns and rows cover a grid that starts one cell before the edge, plus the
        // half-cell stagger; width 800 with 8-pixel cells gives 2+101 = 103 columns.
        int columns = 2+(int)(size.width/rowWidth + 1);
        int rows = 2+(int)(size.height/rowHeight + 1);
        float temppts[] = new float[columns*2];
        float texpts[] = new float[columns*2];
        float clearpts[] = new float[] { -1, -1, -1, 1, 1, -1, 1, 1 };
        
        // first fill the background
        clearShader.useProgram(false);
        int apos, acol;
        apos = clearShader.attributeWithName("position");
        acol = clearShader.attributeWithName("color");
        // An identity matrix makes the quad's -1..1 corners fill the viewport.
        GLES20.glUniformMatrix4fv(clearShader.uniformWithName("matrix"), 1, false, Mat4f.Identity, 0);

        pfEnableVertexAttribArray(apos);
        loadPositionAndTcoord(clearpts, null);
        pfDisableVertexAttribArray(acol);
        long bg = backgroundColors[background];
        // With the color array disabled, every vertex gets this constant color, unpacked from
        // 0xRRGGBB, e.g. 0xFFD700 → (1, 0.84, 0).
        GLES20.glVertexAttrib3f(acol, (bg>>16)/255.f, ((bg>>8) & 255)/255.f, (bg & 255)/255.f);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        pfDisableVertexAttribArray(apos);
        loadAttribs();

        int mSize = shader.uniformWithName("msize");
        // Maximum dot diameter, which grows with scaleFactor above 1.
        GLES20.glUniform1f(mSize, 8.9f*f*Math.max(1.f, scaleFactor));
        // Color mode draws black ink, and the channel mask makes each pass zero only one channel,
        // so red-pass dots on white show as cyan.
        long fg = useColor ? 0 : foregroundColors[foreground];
        GLES20.glUniform3f(shader.uniformWithName("color"), (fg>>16)/255.f, ((fg>>8) & 255)/255.f, (fg & 255)/255.f);
        // filter texture in three colors (one gray pass for non-color)
        for (int pass = 0; pass < 3; pass++) {
            // Without color, setting pass to 3 runs the loop once with equal gray weights, and the
            // increment then ends it.
            if (useColor)
                GLES20.glColorMask(pass == 0, pass == 1, pass == 2, true);
            else
                pass = 3;
            float crMult[] = new float[3];
            if (pass == 3)
                GLES20.glUniform3f(shader.uniformWithName("brightnessMult"), .33333334f, .33333334f, .33333334f);
            else {
                crMult[0] = pass % 3 == 0 ? 1.0f : 0.0f;
                crMult[1] = pass % 3 == 1 ? 1.0f : 0.0f;
                crMult[2] = pass % 3 == 2 ? 1.0f : 0.0f;
                GLES20.glUniform3f(shader.uniformWithName("brightnessMult"), crMult[0], crMult[1], crMult[2]);
            }
            // Shifts each channel's grid by about half a cell (red in y, blue and gray in x and y,
            // green not at all) so the dots of different channels do not coincide.
            float xoff = pass > 1 ? .5f/columns : 0, yoff = pass != 1 ? .5f/rows : 0;
            for (int y = 0; y != rows; y++) {
                // Odd rows move half a column for a staggered pattern.
                float rowoffx = xoff+(y % 2 > 0 ? .5f/columns : 0);
                for (int x = 0; x != columns; x++) {
                    // pos runs in 0..1 texture space starting one cell before the edge; it maps to
                    // -maxX..maxX and -maxY..maxY for the points, and the vertex shader samples
                    // the texture at the same values to size each dot.
                    float pos[] = new float[] {
                            rowoffx+(float) ((x-1)*rowWidth)/size.width,
                            yoff+(float) ((y-1)*rowHeight)/size.height, 1 };
                    temppts[x*2  ] = -maxX+pos[0]*maxX*2;
                    temppts[x*2+1] = -maxY+pos[1]*maxY*2;
                    texpts[2*x] = pos[0];
                    texpts[2*x+1] = pos[1];
                }
                loadPositionAndTcoord(temppts, texpts);
                GLES20.glDrawArrays(GLES20.GL_POINTS, 0, columns);
            }
        }
        // Restores writing to all channels for later drawing.
        GLES20.glColorMask(true, true, true, true);
        if (sketch)
            drawSketch();
    }
    
    boolean supportsHighResolution(boolean slow) { return false; }
    
    void createShader() {
        // Point size is msize*sqrt(1-brightness), clamped to 1..msize, so brightness 0.75 gives
        // half the maximum; the fragment shader discards outside radius 0.5 to make the dots
        // round.
        shader = Shader.createShader("Halftone",
                "Halftone",
                /* vertex shader */
                "attribute vec4 position;\n" +
                    "attribute vec2 tcoord;\n" +
                    "\n" +
                    "uniform mat4 matrix;\n" +
                    "uniform vec3 brightnessMult;\n" +
                    "uniform mat3 textureBaseMatrix;\n" +
                    "uniform mat3 textureEffectMatrix;\n" +
                    "\n" +
                    "uniform samplerExternalOES s_texture;\n" +
                    "uniform mediump float msize;\n" +
                    "\n" +
                    "void main()\n" + "{\n" +
                    "    gl_Position = matrix * position;\n" +
                    "\n" +
                    "    float brightness = dot(brightnessMult, texture2D(s_texture, (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy).rgb);\n" +
                    "\n" +
                    "    // fractional point sizes are bad!\n" +
                    "    gl_PointSize = clamp(msize*sqrt(1.-brightness), 1., msize);\n" +
                    "}\n",
                    
                    /* fragment shader */
                    "uniform mediump vec3 color;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    if (distance(gl_PointCoord, vec2(.5, .5)) > .5)\n" +
                        "    discard;\n" +
                        "    gl_FragColor = vec4(color, 1.);\n" +
                        "}\n" +
                        "\n");
        // Draws the solid background quad.
        clearShader = Shader.plainColorShader();
    }
}
