/*
 * Simulates a few balls rolling on a flat floor at y = -.5 that has a round hole of radius 1
 * around the vertical axis, then draws the floor, the shaft under the hole and the balls with
 * depth testing on. Each draw call first steps the physics in five substeps of dt. It then builds
 * the floor as concentric textured rings and the shaft as a tube, and draws each ball as a sphere
 * using its own accumulated rotation. Touch handlers set phase and speed, whose fractional phase
 * feeds tOffsetY. setup must run before the first draw so every ball has a position, velocity and
 * radius.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class HoleEffect extends Rotating3DEffect {
    /**
     * BALL_COUNT is the number of simulated balls; ASTEPS is the largest angular segment count and
     * sizes the vertex arrays in draw.
     */
    final int BALL_COUNT;
    final int ASTEPS;
    HBall[] balls;
    /**
     * speed is how fast phase changes per unit of time; phase is wrapped into tOffsetY at the
     * start of each draw.
     */
    float speed, phase;
    
    public HoleEffect() {
        BALL_COUNT = 10;
        ASTEPS = 256;
        balls = new HBall[BALL_COUNT];
        for (int i = 0; i != BALL_COUNT; i++)
            balls[i] = new HBall();
    }
    
    @Override
    void createShader() {
        // fract is applied before the base matrix, so texture coordinates outside 0..1 (the
        // negative and large ring and tube coordinates built in draw) repeat the texture instead
        // of clamping.
        final String fragSource = "" +
        		"\nvarying mediump vec2 tcoordVarying;\n" +
        		"uniform samplerExternalOES s_texture;\n" +
        		"uniform highp mat3 textureBaseMatrix;\n" +
        		"\nvoid main()\n{\n" +
        		"    gl_FragColor = texture2D(s_texture, (textureBaseMatrix * vec3(fract(tcoordVarying), 1.)).xy);\n}\n\n" +
        		"";
        // The vertex shader applies only textureEffectMatrix; textureBaseMatrix is applied per
        // fragment after wrapping.
        shader = Shader.createShader("RepeatedTexture", "RepeatedTexture",
                "\nattribute vec4 position;\n" + 
                        "attribute vec2 tcoord;\n" +
                        "uniform highp mat3 textureBaseMatrix;\n" +
                        "uniform mat3 textureEffectMatrix;\n" +
                        "uniform mat4 matrix;\n\n" +
                        
                        "varying highp vec2 tcoordVarying;\n\n" +
                        
                        "void main()\n{\n" +
                        "    gl_Position = matrix * position;\n" +
                        "    tcoordVarying = (textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
                        "}\n\n" +
                        "", fragSource);
    }
    
    float hypotf3(float x, float y, float z) {
        return (float) Math.sqrt(x*x+y*y+z*z);
    }
    
    @Override
    void dragDone(float x, float y) {
        // The vertical component at release becomes the phase speed, so the texture keeps moving
        // after a flick.
        speed = y;
        super.dragDone(x, y);
    }
    
    @Override
    void dragToPoint(CGPoint p) {
        // Dragging pins phase to the finger and stops automatic motion until the next release.
        phase = p.y;
        speed = 0;
        super.dragToPoint(p);
    }
    
    @Override
    void draw() {
        // tOffsetY uses phase from before this frame's advance.
        tOffsetY = -fmodf(phase, 1);
        phase += speed * dt;
        
        // Five substeps of dt each, so the simulation advances 5*dt per frame.
        int loops = 5;
        for (int k = 0; k != loops; k++) {
            for (int i = 0; i != BALL_COUNT; i++) {
                HBall b = balls[i];
                // oldrad, the horizontal distance from the axis before moving, lets the code below
                // detect a ball crossing the hole's wall during this substep.
                float oldrad = (float) Math.hypot(b.pos[0], b.pos[2]);
                for (int j = 0; j != 3; j++)
                    b.pos[j] = b.pos[j] + dt * b.vel[j];
                float rad = (float) Math.hypot(b.pos[0], b.pos[2]);
                float r = b.r;
                // A ball whose centre is low enough to be inside the hole and crosses radius 1-r
                // outward has hit the shaft wall; its horizontal velocity is reversed and damped
                // to 90%, and it is pushed back onto radius 1-r. Example with r = .3: moving from
                // radius .68 to .72 scales x and z by .7/.72, putting it at .7.
                if (oldrad < 1-r && rad > 1-r && b.pos[1] < -.5f+r) {
                    // ball going through hole
                    b.vel[0] *= -.9f;
                    b.vel[2] *= -.9f;
                    b.pos[0] *= (1-r)/rad;
                    b.pos[2] *= (1-r)/rad;
                }
                // The floor exists only outside radius 1; there a ball whose bottom sinks below
                // -.5 is set to rest on it and its vertical velocity bounces at 90%. Inside radius
                // 1 nothing holds it up, so it falls into the hole.
                if (b.pos[1]-r < -.5f && (float) Math.hypot(b.pos[0], b.pos[2]) > 1) {
                    b.pos[1] = -.5f+b.r;
                    b.vel[1] *= -.9f;
                }
                // The rolling axis lies horizontal and perpendicular to the horizontal velocity,
                // and the angle is .02 times the horizontal speed; each substep's rotation is
                // premultiplied into b.matx and copied back.
                float[] rotaxis = { b.vel[2], 0, -b.vel[0] };
                float[] matrx = new float[16];
                Mat4f.LoadAxisRotation((float) Math.hypot(b.vel[0], b.vel[2])*.02f, rotaxis, matrx);
                Mat4f.MultiplyMat4fInPlace(matrx, b.matx);
                Mat4f.Copy(b.matx, matrx);
                for (int j = 0; j != BALL_COUNT; j++) {
                    if (j == i)
                        continue;
                    HBall b2 = balls[j];
                    float hdist = hypotf3(b.pos[0]-b2.pos[0], b.pos[1]-b2.pos[1], b.pos[2]-b2.pos[2]);
                    // shift balls back to compute correct impact
                    if (hdist > b.r+b2.r)
                        continue;
                    // dt2 approximates how far back in time b must move along its velocity for the
                    // overlap to vanish, so the impact normal is taken at first contact.
                    float dt2 = (b.r+b2.r-hdist)/hypotf3(b.vel[0], b.vel[1], b.vel[2]);
                    float[] dif = new float[3];
                    for (int l = 0; l != 3; l++) {
                        b.pos[l] -= dt2*b.vel[l];
                        dif[l] = b.pos[l]-b2.pos[l];
                    }
                    // The contact direction is normalised so dp below is a pure normal component.
                    float dl = hypotf3(dif[0], dif[1], dif[2]);
                    for (int l = 0; l != 3; l++)
                        dif[l] /= dl;
                    // dp is b's velocity relative to the pair's mean, projected on the normal,
                    // which is half the normal relative velocity.
                    float dp = 0;
                    for (int l = 0; l != 3; l++)
                        dp += dif[l] * (b.vel[l] - .5f*(b.vel[l]+b2.vel[l]));
                    // Moving 2*dp along the normal out of b and into b2 swaps their normal
                    // velocity components, an elastic impact between equal masses.
                    for (int l = 0; l != 3; l++) {
                        float dp2 = 2.0f * dp * dif[l];
                        b.vel[l] -= dp2;
                        b2.vel[l] += dp2;
                    }
                }
                // Gravity of .5 per unit time is applied after collisions.
                b.vel[1] -= .5f*dt;
                // Balls farther than 6 from the axis or below the shaft bottom at y = -10 are
                // respawned.
                if ((float) Math.hypot(b.pos[0], b.pos[2]) > 6 || b.pos[1] < -10)
                    placeBall(b);
            }
        }
        
        // outrad is how many times the texture wraps around each ring: 6, or 8 when the view is
        // taller than wide.
        float outrad = 6;
        // The arrays are always sized for ASTEPS, so the 16-step preview reuses them.
        int STEPS = fullScreen ? ASTEPS : 16;
        
        float[] cVerts = new float [(ASTEPS+1)*6];
        float[] cTexCoord = new float [(ASTEPS+1)*4];
        
        loadAttribs();
        // Set after loadAttribs because the vertices built here have three coordinates.
        posDimension = 3;
        
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        
        if (size.height > size.width)
            outrad = 8;
        
        int cylcnt = fullScreen ? 8 : 1;
        for (int cyl = 0; cyl != cylcnt; cyl++) {
            // Ring cyl spans radius 1+5*cyl/cylcnt to the next step, so all rings together cover
            // radius 1 to 6, and v spans 0 to 2. Example cylcnt = 8, cyl = 0: radius 1 to 1.625, v
            // 0 to .25.
            float rad0 = 1+5f*cyl/cylcnt;
            float rad1 = 1+5f*(cyl+1)/cylcnt;
            float tcy0 = 2*cyl/(float) cylcnt;
            float tcy1 = 2*(cyl+1)/(float) cylcnt;
            for (int i = 0; i <= STEPS; i++) {
                double ang=i*2*(float) Math.PI/STEPS;
                float xa = (float) Math.cos(ang);
                float ya = (float) Math.sin(ang);
                // Each step writes an inner and an outer vertex, so the strip alternates between
                // them for (STEPS+1)*2 vertices; step STEPS repeats angle zero to close the loop.
                cVerts[i*6 ]=rad0*xa;
                cVerts[i*6+1]=-.5f;
                cVerts[i*6+2]=rad0*ya;
                cVerts[i*6+3]=rad1*xa;
                cVerts[i*6+4]=-.5f;
                cVerts[i*6+5]=rad1*ya;
                // u falls from .5 to .5-outrad around the circle and is shared by both vertices of
                // a step.
                cTexCoord[i*4]=-outrad*i/(float) STEPS+.5f;
                cTexCoord[i*4+1]=tcy0;
                cTexCoord[i*4+2]=cTexCoord[i*4];
                cTexCoord[i*4+3]=tcy1;
            }
            loadPositionAndTcoord(cVerts, cTexCoord);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (STEPS+1)*2);
        }
        
        // The shaft is a radius-1 tube from y = -10 up to the floor, with v running from -10 to 0
        // so the texture repeats ten times down its length.
        for (int i = 0; i <= STEPS; i++) {
            double ang=i*2*(float) Math.PI/STEPS;
            float xa = (float) Math.cos(ang);
            float ya = (float) Math.sin(ang);
            float rad = 1;
            cVerts[i*6]   =rad*xa;
            cVerts[i*6+1]=-10;
            cVerts[i*6+2]=rad*ya;
            cVerts[i*6+3]=rad*xa;
            cVerts[i*6+4]=-.5f;
            cVerts[i*6+5]=rad*ya;
            cTexCoord[i*4  ]=-outrad*i/(float) STEPS+.5f;
            cTexCoord[i*4+1]=-10;
            cTexCoord[i*4+2]=cTexCoord[i*4];
            cTexCoord[i*4+3]=0;
        }
        
        loadPositionAndTcoord(cVerts, cTexCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (STEPS+1)*2);
        
        
        // The spheres are drawn with an identity effect matrix.
        GLES20.glUniformMatrix3fv(shader.uniformWithName("textureEffectMatrix"), 1, false, Mat3f.Identity, 0);
        for (int i = 0; i != BALL_COUNT; i++) {
            HBall b = balls[i];
            drawSphereAt(b.pos, b.matx, b.r);
        }
        
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        update();
    }
    
    @Override
    boolean needInterFrames() { return true; }

    @Override
    void loadMvpMatrix() {
        // The camera is pulled back 3.5 in landscape or 4.5 otherwise, uses a 45 degree
        // perspective with near 1 and far 10, and is tilted down by pi/8 before the user rotation.
        float z;
        if (maxX > maxY)
            z = -3.5f;
        else
            z = -4.5f;
        Mat4f.LoadPerspective((float) Math.PI/4, maxX/maxY, 1, 10, mvpMatrix);
        Mat4f.MultTranslationInPlace(mvpMatrix, 0, 0, z);
        Mat4f.MultXRotationInPlace(mvpMatrix, .5f*(float) Math.PI/4);
        Mat4f.MultiplyMat4fInPlace(mvpMatrix, rotationMatrix);
        flipYMatrix();
    }
    
    
    /**
     * Puts the ball at height 1 on a circle of radius 3 at a random angle, heading toward the axis
     * at .3 plus a random share of .5, with radius .3 and an orientation matching that heading.
     */
    void placeBall(HBall b) {
        float ang = StandardEffect.randomFloat()*2*(float) Math.PI;
        b.pos[0]=3*(float) Math.cos(ang);
        b.pos[1]=1;
        b.pos[2]=3*(float) Math.sin(ang);
        float vm = .3f+.5f*StandardEffect.randomFloat();
        b.vel[0]=-vm*(float) Math.cos(ang);
        b.vel[2]=-vm*(float) Math.sin(ang);
        b.vel[1]=0;
        b.r = .3f;
        Mat4f.LoadYRotation((float) Math.PI/2-ang, b.matx);
    }
    
    @Override
    void rotate(float x, float y) {
        // Horizontal rotation input is dropped; only the vertical component reaches the
        // superclass.
        super.rotate(0, y);
    }
    
    @Override
    void setup() {
        super.setup();
        // Starts phase moving at -.5 per unit time.
        speed = -.5f;
        for (int i = 0; i != BALL_COUNT; i++)
            placeBall(balls[i]);
    }
    
    @Override
    void tapAtPoint(CGPoint p) {
        phase = p.y;
        speed = 0;
        super.tapAtPoint(p);
    }
    
    /**
     * Per-ball state: radius, position, velocity and the 4x4 rotation accumulated by rolling.
     */
    static class HBall {
        float r;
        float[] pos = new float[3];
        float[] vel = new float[3];
        float[] matx = new float[16];
    }
}
