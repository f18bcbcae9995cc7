/*
 * Renders the source texture as blocks by snapping each texture coordinate down to a grid of gridX
 * by gridY cells, so every fragment in a cell samples the same texel. loadAttribs uploads the
 * rounded grid sizes and then, for animated variants, steps them geometrically for the next frame,
 * bouncing between 6 and 400. draw runs the pixelate pass, can blend an unsnapped pass from
 * plainShader on top at 40% opacity, and can then call drawSketch. A pinch reaches rotateBy, which
 * rescales a square grid only when the effect is not animating.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;

public class PixelateEffect extends StandardEffect {

    /**
     * gridX and gridY count cells across the texture coordinate range; animDirX and animDirY are
     * growth rates in log space per unit of dt, and their sign says grow or shrink.
     */
    float gridX=30, gridY=30, animDirX, animDirY;
    Shader plainShader;
    /**
     * animate is fixed by the constructor; addPlain and sketch are only switched on for presets in
     * multiEffectList.
     */
    boolean animate, addPlain, sketch;

    /**
     * The five presets are: a static 30 by 30 grid; both axes animating together; X at rate 1 and
     * Y at 0.71911, so the axes drift out of step; a static 16 by 16 grid with the plain overlay;
     * and a static grid with the sketch pass.
     */
    public static StandardEffect[] multiEffectList() {
        PixelateEffect e1 = new PixelateEffect(0, 0);
        PixelateEffect e2 = new PixelateEffect(1, 1);
        PixelateEffect e3 = new PixelateEffect(1, 0.71911f);
        PixelateEffect e4 = new PixelateEffect(0, 0);
        PixelateEffect e5 = new PixelateEffect(0, 0);
        StandardEffect[] effects = { e1, e2, e3, e4, e5 };
        e4.addPlain = true;
        e4.gridX = e4.gridY = 16;
        e5.sketch = true;
        return effects;
    }

    /**
     * Relies on parent.effects ending with the entry built from e5, the sketch preset.
     */
    public static void multiEffectSetupWithParent(MultiEffect parent) {
        parent.sketchEffect = parent.effects.get(parent.effects.size()-1);
    }
    
    PixelateEffect(float animDirX, float animDirY) {
        this.animDirX = animDirX;
        this.animDirY = animDirY;
        // Any non-zero rate turns animation on, e.g. (1, 0.71911); (0, 0) gives a static grid.
        animate = (animDirX != 0 || animDirY != 0);
    }
    
    void createShader() {
        // The fragment shader maps t to floor(t*grid)/grid, e.g. with gridX 30 both 0.5 and 0.51
        // give floor(15.x)/30 = 0.5, so each cell is 1/30 wide and samples at its lower edge.
        shader = Shader.createShader("SimpleTexture", "Pixelate",
                "\nattribute vec4 position;\n" +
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
                "}\n" +
                "\n",
                "\n" +
                "varying mediump vec2 tcoordVarying;\n" +
                "uniform samplerExternalOES s_texture;\n" +
                "uniform mediump float gridX;\n" +
                "uniform mediump float gridY;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_FragColor = texture2D(s_texture, vec2(floor(tcoordVarying.x*gridX)/gridX, floor(tcoordVarying.y*gridY)/gridY));\n" +
                "}\n" +
                "\n");
        // Samples the unsnapped coordinate and takes its alpha from a vertex attribute, so it can
        // be laid over the pixelated result.
        plainShader = Shader.createShader("MosaicZoomPlain", "MosaicZoomPlain",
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
                        "attribute float alpha;\n" +
                        "varying mediump float alphaVarying;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = matrix * position;\n" +
                        "    baseTcoordVarying = tcoord;\n" +
                        "    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
                        "    alphaVarying = alpha;\n" +
                        "}\n" +
                        "\n",
                        "\n" +
                        "varying mediump vec2 tcoordVarying;\n" +
                        "uniform samplerExternalOES s_texture;\n" +
                        "varying mediump float alphaVarying;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
                        "    col.a = alphaVarying;\n" +
                        "    gl_FragColor = col;\n" +
                        "}\n" +
                        "\n");
    }

    /**
     * The pinch described here is handled by rotateBy.
     */
    String directions() {
        return NSLocalizedString("Use two-finger pinch to adjust pixel size.",
                R.string.use_two_finger_pinch_to_adjust_pixel_siz);
    }
    
    void draw() {
        // The pixelated pass is drawn first so the optional overlay blends over it.
        loadAttribs();
        standardDraw();
        if (addPlain) {
            loadAttribsForShader(plainShader);
            GLES20.glVertexAttrib1f(plainShader.attributeWithName("alpha"), 0.4f);
            // With the array disabled, every vertex reads the constant 0.4 set just above, so the
            // overlay has 40% opacity.
            pfDisableVertexAttribArray(plainShader.attributeWithName("alpha"));
            /* blend with previous drawing */
            GLES20.glEnable(GLES20.GL_BLEND);
            // Each pixel becomes 0.4 times the plain colour plus 0.6 times the pixelated colour
            // already drawn.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            standardDraw();
            // Blending is switched off again so later draws are not blended.
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        if (sketch)
            drawSketch();
    }

    void loadAttribs() {
        super.loadAttribs();
        // Values are rounded to whole cells before upload, while the stored float keeps its
        // fraction so small steps add up; the upload comes before the update, so each frame shows
        // the previous value.
        GLES20.glUniform1f(shader.uniformWithName("gridX"), Math.round(gridX));
        GLES20.glUniform1f(shader.uniformWithName("gridY"), Math.round(gridY));
        if (animate) {
            // Multiplies by exp(dt*animDirX), a fixed relative rate: with gridX 30, dt 0.1 and
            // rate 1 it becomes about 33.16; a rate of 0 leaves the value unchanged.
            gridX = (float) Math.exp(Math.log(gridX)+dt*animDirX);
            // Hitting either bound clamps the value and flips the sign of the rate, so the grid
            // bounces between 6 and 400.
            if (gridX > 400) {
                gridX = 400;
                animDirX = -Math.abs(animDirX);
            } else if (gridX < 6) {
                gridX = 6;
                animDirX = Math.abs(animDirX);
            }
            gridY = (float) Math.exp(Math.log(gridY)+dt*animDirY);
            if (gridY > 400) {
                gridY = 400;
                animDirY = -Math.abs(animDirY);
            } else if (gridY < 6) {
                gridY = 6;
                animDirY = Math.abs(animDirY);
            }
        }
    }

    /**
     * A pinch amount r2 scales the grid by exp(-r2), e.g. r2 0.5 turns 30 into about 18.2; the
     * result is clamped to 1 through 400 and copied to gridY, giving square cells.
     */
    void rotateBy(float r1, float r2) {
        dismissDirections();
        float f = 1;
        // Animated variants ignore the pinch, but the directions are still dismissed first.
        if (animate)
            return;
        gridX *= (float) Math.exp(-r2);
        if (gridX < f)
            gridX = f;
        if (gridX > 400)
            gridX = 400;
        gridY = gridX;
    }

    public static boolean multiEffectsProOnly() {
        return true;
    }
    
    /**
     * High resolution is refused for both photo and video.
     */
    boolean supportsHighResolution(boolean isVideo) {
        return false;
    }
}
