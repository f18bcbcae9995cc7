/*
 * Renders the camera texture wrapped onto a spinning globe. A fragment shader bends a square into
 * a sphere, and the horizontal texture offset phase advances each frame by phaseSpeed. Swipes move
 * phase directly, and the swipe speed at release becomes the new spin rate; a tap stops the spin.
 * Pinch changes zoom. Twist changes rotation, which turns the texture-coordinate square and sets
 * which screen direction counts as a swipe along the globe.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class SphereEffect extends StandardEffect {
    float zoom, rotation;
    CGPoint tapPoint;
    float phase;
    float phaseSpeed;

    public SphereEffect() {
    }

    @Override
    String directions() {
        return NSLocalizedString("Swipe to turn globe.  You can also use two-finger pinch or rotate.", R.string.swipe_to_turn_globe___you_can_also_use_t);
    }

    @Override
    void createShader() {
        // In the fragment shader, each point's distance r from the centre is remapped to asin(r /
        // ballR), so texture detail compresses toward the rim as on a sphere. Points beyond ballR
        // are discarded, and fract wraps the coordinates so the texture repeats as the globe
        // turns.
        shader = Shader.createShader("GlassTile", "Sphere",
                "\n" +
                        "attribute vec4 position;\n" +
                        "attribute vec2 tcoord;\n" +
                        "uniform mat4 matrix;\n" +
                        "\n" +
                        "varying vec2 tcoordVarying;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = matrix * position;\n" +
                        "    tcoordVarying = tcoord;\n" +
                        "}\n" +
                        "\n",
                "\n" +
                        "varying mediump vec2 tcoordVarying;\n" +
                        "uniform samplerExternalOES s_texture;\n" +
                        "uniform highp mat3 textureBaseMatrix;\n" +
                        "uniform mediump float phase;\n" +
                        "uniform mediump float xScale;\n" +
                        "uniform mediump float yScale;\n" +
                        "\n" +
                        "mediump float ballR = .5;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    mediump vec2 tc = vec2(tcoordVarying.x-.5, tcoordVarying.y-.5);\n" +
                        "    mediump float r = clamp(length(tc), 1e-2, 1e8);\n" +
                        "    mediump vec4 col = vec4(0., 0., 0., 1.);\n" +
                        "    mediump float x = r/ballR;\n" +
                        "    mediump float newR = asin(x);\n" +
                        "    tc *= newR/r;\n" +
                        "    gl_FragColor = texture2D(s_texture, (textureBaseMatrix * vec3(fract(tc.x*xScale+.5+phase),\n" +
                        "                                                                  fract(tc.y*yScale+.5), 1.)).xy);\n" +
                        "    if (r > ballR)\n" +
                        "        discard;\n" +
                        "}\n" +
                        "\n"
        );
        // The globe spins at one phase unit per second until a tap or swipe changes it; zoom 2
        // sets the starting texture scale used in draw.
        phaseSpeed = 1;
        zoom = 2;
    }

    void dragDone(float dx, float dy) {
        // keep spinning at the speed of the swipe
        phaseSpeed = -(float) Math.cos(rotation) * dx + (float) Math.sin(rotation) * dy;
    }

    @Override
    void dragToPoint(CGPoint pt) {
        // With no stored point, this drag only records where it starts.
        if (tapPoint == null) {
            tapPoint = pt;
            return;
        }
        float cosr = (float) Math.cos(rotation);
        float sinr = (float) Math.sin(rotation);
        float delta = -cosr * (pt.x - tapPoint.x) + sinr * (pt.y - tapPoint.y);
        phase += delta;
        tapPoint = pt;
    }

    @Override
    void draw() {
        loadAttribs();
        // Dividing by maxX and maxY keeps the texture's aspect; a larger zoom scales the
        // coordinates up, so more of the texture fits on the globe.
        GLES20.glUniform1f(shader.uniformWithName("xScale"), zoom / maxX);
        GLES20.glUniform1f(shader.uniformWithName("yScale"), zoom / maxY);
        phase += dt * phaseSpeed;
        // Wrapping by 1 keeps phase from growing without bound; the shader's fract makes
        // whole-unit jumps invisible.
        phase = fmod(phase, 1);
        GLES20.glUniform1f(shader.uniformWithName("phase"), phase);
        float vertices[] = {-1, -1, -1, 1, 1, -1, 1, 1};
        float tc[] = {0, 0, 0, 1, 1, 0, 1, 1};
        int mapping[] = {0, 1, -1, 2};
        ((StandardEffect) parentEffect).flags |= 0x100000;
        float f = 1;
        // effectMods.zoom of .5 leaves the quad at full size; 0 gives .25 and 1 gives 1.75.
        if (effectMods != null)
            f = 1 + (effectMods.zoom - .5f) * 1.5f;
        for (int i = 0; i != 8; i++)
            vertices[i] *= f;
        int i;
        for (i = 0; i != 4; i++) {
            // Turns the texture-coordinate corners by rotation around (.5, .5); mapping puts them
            // in strip order. At rotation 0, corner 0 gets angle -pi/4 and tc (0, 0), and corner 3
            // gets 3pi/4 and (1, 1), matching the unrotated square.
            float ang = -rotation - 0.7853982f + mapping[i] * 6.2831855f / 4;
            tc[i * 2] = (float) ((1 - Math.sqrt(2) * (float) Math.cos(ang)) * .5);
            tc[i * 2 + 1] = (float) ((1 + Math.sqrt(2) * (float) Math.sin(ang)) * .5);
        }
        loadPositionAndTcoord(vertices, tc);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    void rotateBy(float ds, float dt) {
        rotation += ds;
        // A pinch shrinks zoom by e^-dt, clamped to .5..10.
        zoom *= (float) Math.exp(-dt);
        if (zoom < .5)
            zoom = .5f;
        if (zoom > 10)
            zoom = 10;
    }

    @Override
    void tapAtPoint(CGPoint pt) {
        dismissDirections();
        tapPoint = pt;
        // Stops the spin; the tap point becomes the anchor for the next drag.
        phaseSpeed = 0;
    }

    @Override
    boolean needInterFrames() {
        return true;
    }
}
