/*
 * Rotates every pixel's hue by a phase plus a gradient over the quad, producing a moving rainbow.
 * The fragment shader converts to hue, saturation and value, shifts the hue, and converts back.
 * advanceTime steps phase by phaseVel once per frame, a tap sets phase from the touch and stops
 * it, and lifting the finger after a tap sets a new velocity from the release point.
 * multiEffectList builds variants with different gradients.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class HueShiftEffect extends StandardEffect {
    float phase, phaseVel;
    boolean dragging;
    /**
     * hueVector is the hue gradient over raw texture coordinates; phaseForX also uses it.
     */
    float[] hueVector;
    
    HueShiftEffect(float xd, float yd) {
        hueVector = new float[] { xd, yd };
    }
    
    /**
     * Gradients along x, along y, diagonal, and none.
     */
    public static StandardEffect[] multiEffectList() {
        return new StandardEffect[] {
                new HueShiftEffect(4, 0),
                new HueShiftEffect(0, 4),
                new HueShiftEffect(4, 4),
                new HueShiftEffect(0, 0)
        };
    }

    @Override
    boolean embeddable() {
        return true;
    }
    
    @Override
    void advanceTime(float tt, long frame) {
        // Returning when frame equals timeFrame keeps phase from being stepped again for a frame
        // already handled.
        if (frame == timeFrame)
            return;
        super.advanceTime(tt, frame);
        // Java % keeps the sign, so a negative velocity gives negative phases, which the shader's
        // mod wraps.
        phase = (phase + phaseVel * dt) % 6;
    }
    
    /**
     * With a nonzero gradient the phase is -.5 times its dot product with the point; with none it
     * is -2*x. Example (4, 0) at x = .5 gives -1, as does the zero vector at the same x.
     */
    float phaseForX(float x, float y) {
        if ((float) Math.hypot(hueVector[0], hueVector[1]) > 0)
            return -.5f*(hueVector[0]*x + hueVector[1] * y);
        return -2*x;
    }
    
    @Override
    void createShader() {
        // Gray pixels get hue 0. Saturation is boosted 1.5 times and clamped to 1, value is the
        // largest channel, and the shifted hue is wrapped to 0..6 and turned back into colour by
        // its integer sextant.
        final String fragSource = "" +
                "\nvarying mediump vec2 tcoordVarying;\n" +
                "varying mediump vec4 positionVarying;\n" +
                "varying mediump vec2 baseTcoordVarying;\n" +
                "uniform samplerExternalOES s_texture;\n" +
                "uniform mediump float hue;\n" +
                "uniform mediump vec2 hueVector;\n\n" +
                
                "void main()\n{\n"                                               +
                "    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n"   +
                "    mediump float minval = min(col.r, min(col.g, col.b));\n"     +
                "    mediump float maxval = max(col.r, max(col.g, col.b));\n"     +
                "    mediump float c = maxval-minval;\n"                          +
                "    mediump float h = 0.;\n"                                     +
                "    if (c == 0.) {\n"                                            +
                "        h = 0.;\n"                                               +
                "    } else if (maxval == col.r) {\n"                             +
                "        h = (col.g-col.b)/c;\n"                                  +
                "    } else if (maxval == col.g)\n"                               +
                "        h = (col.b-col.r)/c + 2.;\n"                             +
                "    else if (maxval == col.b)\n"                                 +
                "        h = (col.r-col.g)/c + 4.;\n"                             +
                "    mediump float v = maxval;\n"                                 +
                "    mediump float s = clamp(c/v * 1.5, 0., 1.);\n"               +
                "    \n"                                                          +
                "    h = mod(h+hue+dot(baseTcoordVarying, hueVector)+60., 6.);\n" +
                "    //h = mod(60.-h*2., 6.);\n\n"                                +
                
                "    mediump float f = fract(h);\n"                               +
                "    mediump float p = 1.0-s;\n"                                  +
                "    mediump float q = 1.0-s*f;\n"                                +
                "    mediump float t = 1.0-s*(1.-f);\n"                           +
                "    \n"                                                          +
                "    if (h < 1.)\n"                                               +
                "        gl_FragColor = v*vec4(1., t, p, 1.);\n"                  +
                "    else if (h < 2.)\n"                                          +
                "        gl_FragColor = v*vec4(q, 1., p, 1.);\n"                  +
                "    else if (h < 3.)\n"                                          +
                "        gl_FragColor = v*vec4(p, 1., t, 1.);\n"                  +
                "    else if (h < 4.)\n"                                          +
                "        gl_FragColor = v*vec4(p, q, 1., 1.);\n"                  +
                "    else if (h < 5.)\n"                                          +
                "        gl_FragColor = v*vec4(t, p, 1., 1.);\n"                  +
                "    else\n"                                                      +
                "        gl_FragColor = v*vec4(1., p, q, 1.);\n"                  +
                "}\n\n" ;
        
        // baseTcoordVarying carries the untransformed tcoord, so the gradient follows the quad,
        // not the transformed texture.
        shader = Shader.createShader("SimpleTexture", "HueShift",
                "\nattribute vec4 position;\n" + 
                        "attribute vec2 tcoord;\n" +
                        "uniform mat3 textureBaseMatrix;\n" +
                        "uniform mat3 textureEffectMatrix;\n" +
                        "uniform mat4 matrix;\n\n" +
                        
                        "varying vec2 tcoordVarying;\n" +
                        "varying vec2 baseTcoordVarying;\n\n" +
                        
                        "void main()\n{\n" +
                        "    gl_Position = matrix * position;\n" +
                        "    baseTcoordVarying = tcoord;\n" +
                        "    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
                        "}\n\n" +
                        "", fragSource);
    }
    
    @Override
    void loadAttribs() {
        super.loadAttribs();
        // phase is passed as the hue uniform.
        GLES20.glUniform1f(shader.uniformWithName("hue"), phase);
        GLES20.glUniform2fv(shader.uniformWithName("hueVector"), 1, hueVector, 0);
    }
    
    @Override
    void setup() {
        super.setup();
        // Starts rotating at 2 hue units per unit time.
        phaseVel = 2;
    }
    
    @Override
    void tapAtPoint(CGPoint p) {
        dismissDirections();
        // The tap sets dragging so only a release following a tap changes the velocity.
        phase = phaseForX(p.x, p.y);
        phaseVel = 0;
        dragging = true;
    }
    
    @Override
    void dragDone(float x, float y) {
        // The release position sets the new velocity through the same mapping as the tap, so where
        // the finger lifts decides speed and direction.
        if (dragging)
            phaseVel = phaseForX(x, y);
        dragging = false;
    }

    @Override
    String directions() { return NSLocalizedString("Tap or swipe to adjust rainbow effect.", R.string.tap_or_swipe_to_adjust_rainbow_effect_); }
    
}
