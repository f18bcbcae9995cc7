package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * Splits the picture into 20 sectors around a center point that turn over time; each pixel is
 * blended with a sample taken along its sector's direction, more strongly farther out.
 */
public class IllusionEffect extends StandardEffect {
    CGPoint center;
    
    void createShader() {
        shader = Shader.createShader("SimpleTextureWithPosition", "Illusion",
                Shader.SimpleTextureWithPosition_vsh, Shader.Illusion_fsh);
    }
    
    void loadAttribs() {
        super.loadAttribs();
        // Half a radian per time unit; kept within one turn so the shader's float stays precise.
        GLES20.glUniform1f(shader.uniformWithName("rotation"), (float) ((t*.5f) % (2*Math.PI)));
        GLES20.glUniform2f(shader.uniformWithName("center"), center.x, center.y);
        loadScreenToTextureMatrix();
    }
    
    void setup() {
        super.setup();
        // The centre starts at position (0, 0), the middle of the view.
        center = CGPoint.Zero();
    }

    /**
     * The center is in screen position space, as the shader subtracts it from positionVarying.
     */
    void tapAtPoint(CGPoint p) {
        center = CGPoint.Make(p.x, p.y);
    }

    boolean needInterFrames() {
        // The sectors turn with t, so frames are needed even without input.
        return true;
    }
}
