/*
 * Renders the camera image as a field of round point sprites that drift, bounce off the frame
 * edges and get pushed away by touches. setup seeds one position and velocity per dot. Each draw
 * uploads the current positions as GL points and then steps every drawn dot forward by dt, so a
 * frame shows the positions computed on the previous frame. touch and touchMoved add outward
 * velocity to dots near the finger. The vertex shader sizes each point from the dotSize uniform,
 * and the fragment shader discards texels outside the inscribed circle.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class MovingDotsEffect extends StandardEffect {
    int dotCount;
    Dot dots[];
    CGPoint dragPoint;
    float dragTime;

    @Override
    void createShader() {
        shader = Shader.createShader("MovingDots", "MovingDots",
                "\nattribute vec4 position;\nuniform mat3 screenToTextureMatrix;\nuniform mat4 matrix;\nuniform float dotSize;\n\nvarying vec2 tcoordVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    tcoordVarying = (screenToTextureMatrix * vec3(position.xy, 1.)).xy;\n    \n    gl_PointSize = dotSize;\n}\n\n",
                "\nvarying mediump vec2 tcoordVarying;\nuniform samplerExternalOES s_texture;\n\nvoid main()\n{\n    if (distance(gl_PointCoord, vec2(.5, .5)) > .5)\n        discard;\n    gl_FragColor = texture2D(s_texture, tcoordVarying); // * (1.5+tx2.r+tx2.g+tx2.b) * .1666;\n}\n\n");
    }

    @Override
    String directions() {
        return NSLocalizedString("Drag finger to move dots.", R.string.drag_finger_to_move_dots_);
    }

    @Override
    void draw() {
        loadAttribs();
        loadScreenToTextureMatrix();
        // Point size scales with the shorter side, e.g. 1080×1920 at scaleFactor 1 gives 1080/20 =
        // 54 px, or 27 px off a phone, clamped to at least 1.
        float dotSize = Math.min(size.width, size.height)/20*scaleFactor;
        if (!isPhone())
            dotSize /= 2;
        if (dotSize < 1)
            dotSize = 1;
        GLES20.glUniform1f(shader.uniformWithName("dotSize"), dotSize);
        // Outside full screen only the first quarter of the dots is drawn and moved, e.g. 3000/4 =
        // 750.
        int cnt = fullScreen ? dotCount : dotCount/4;
        float pos[] = new float[cnt*2];
        int i;
        for (i = 0; i != cnt; i++) {
            Dot dot = dots[i];

            // The position is copied before stepping, so this frame shows where the previous step
            // left the dot.
            pos[i*2] = dot.x;
            pos[i*2+1] = dot.y;
            dot.x += dot.vx*dt;
            // Bouncing clamps the coordinate back onto the edge and reverses that velocity
            // component, so a dot never stays beyond ±maxX or ±maxY.
            if (dot.x > maxX) {
                dot.x = maxX;
                dot.vx *= -1;
            }
            if (dot.x < -maxX) {
                dot.x = -maxX;
                dot.vx *= -1;
            }
            dot.y += dot.vy*dt;
            if (dot.y > maxY) {
                dot.y = maxY;
                dot.vy *= -1;
            }
            if (dot.y < -maxY) {
                dot.y = -maxY;
                dot.vy *= -1;
            }
            // Friction applies only above speed .3, so a pushed dot slows by 5% per frame until it
            // drops to about that speed, e.g. a speed of 1 needs about 24 frames.
            if ((float) Math.hypot(dot.vx, dot.vy) > .3f) {
                dot.vx *= .95f;
                dot.vy *= .95f;
            }
        }
        loadVertexFloatAttribBuffer(attrib_position, 2, cnt, pos);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, cnt);
    }

    @Override
    void setup() {
        super.setup();
        dotCount = isPhone() ? 3000 : 6000;
        dots = new Dot[dotCount];
        int i;
        for (i = 0; i != dotCount; i++) {
            Dot di = dots[i] = new Dot();
            di.x = (randomFloat()*2-1)*2;
            di.y = (randomFloat()*2-1)*2;
            // Velocities are redrawn until the speed reaches at least .02, so no dot starts nearly
            // still.
            do {
                di.vx = randomFloat()-.5f;
                di.vy = randomFloat()-.5f;
            } while ((float) Math.hypot(di.vx, di.vy) < .02f);
        }
    }

    @Override
    void touch(UITouch t, CGPoint p) {
        dismissDirections();
        // The push radius is a fixed 64 pixels turned into view units, e.g. 64/1080 ≈ .059 on a
        // 1080-wide screen.
        float sz = 64f/Math.min(size.width, size.height);
        float minX = p.x-sz;
        float maxX = p.x+sz;
        float minY = p.y-sz;
        float maxY = p.y+sz;
        int i;
        for (i = 0; i != dotCount; i++) {
            Dot dot = dots[i];
            // The cheap box test rejects most dots before hypot is computed for the circle test
            // below.
            if (dot.x < minX || dot.x > maxX || dot.y < minY || dot.y > maxY)
                continue;
            float dx = dot.x-p.x;
            float dy = dot.y-p.y;
            float dist = (float) Math.hypot(dx, dy);
            if (dist > sz)
                continue;
            // Each nearby dot gains a push of length .5 pointing from the finger to the dot,
            // whatever its distance inside the radius.
            dot.vx += dx*.5f/dist;
            dot.vy += dy*.5f/dist;
        }
    }

    @Override
    void touchMoved(UITouch t, CGPoint p) {
        touch(null, p);
    }

    @Override
    boolean needInterFrames() {
        return true;
    }

    @Override
    boolean wantMultiTouch() {
        return true;
    }

    static class Dot {
        float x, y, vx, vy;
    }
}
