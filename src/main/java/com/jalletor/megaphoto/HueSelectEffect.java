/*
 * Shows in colour only pixels whose hue lies just above the hue uniform on the 0 to 6 hue wheel,
 * and turns the rest into dim gray. Unless stopped, hue advances every time attributes load; a tap
 * freezes or resumes it.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class HueSelectEffect extends StandardEffect {
    float hue;
    boolean stopped;
    
    @Override
    void createShader() {
        
        // c has a small floor so gray pixels don't divide by zero. Adding 60 keeps the mod
        // argument positive; pixels with h in [hue, hue+2) modulo 6 are kept. Example hue = 1: h =
        // 1.5 stays coloured, h = 4 becomes gray at .2 times the channel sum.
        final String fragSource = "" +
                "\nvarying mediump vec2 tcoordVarying;\n" +
                "uniform samplerExternalOES s_texture;\n" +
                "uniform mediump float hue;\n\n" +
                
                "void main()\n{\n" +
                "    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n"   +
                "    mediump float minval = min(col.r, min(col.g, col.b));\n"     +
                "    mediump float maxval = max(col.r, max(col.g, col.b));\n"     +
                "    mediump float c = max(maxval-minval, .00001);\n"             +
                "    mediump float h = 0.;\n"                                     +
                "    if (maxval == col.r) {\n"                                    +
                "        h = (col.g-col.b)/c;\n"                                  +
                "    } else if (maxval == col.g)\n"                               +
                "        h = (col.b-col.r)/c + 2.;\n"                             +
                "    else if (maxval == col.b)\n"                                 +
                "        h = (col.r-col.g)/c + 4.;\n"                             +
                "    if (mod(h-hue+60., 6.) < 2.)\n"                            +
                "        gl_FragColor = col;\n"                                   +
                "    else\n"                                                      +
                "        gl_FragColor = vec4(1., 1., 1., 1.) * (col.r+col.g+col.b) * .2;\n"  +
                "    /*mediump float q = mod(h-hue+63., 6.);\n"                    +
                "    mediump float q2 = clamp(1.9*abs(q-3.), 0., 1.);\n"                    +
                "    gl_FragColor = mix(col, vec4((col.r+col.g+col.b) * .2), q2);*/\n"                   +
                "}\n\n" +
                "";
        
        
        
        // Both base and effect matrices are applied to the texture coordinates here.
        shader = Shader.createShader("SimpleTexture", "HueSelect",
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
        // At 2 per unit time modulo 6, the selected hue completes a cycle every 3 time units.
        if (!stopped)
            hue = (hue + dt*2) % 6;
        GLES20.glUniform1f(shader.uniformWithName("hue"), hue);
    }
    
    @Override
    void tapAtPoint(CGPoint p) {
        // A tap toggles the hue freeze.
        stopped = !stopped;
    }
    
    @Override
    void dragToPoint(CGPoint p) {}
    
}
