/*
 * Renders a half-pipe tunnel textured with the camera image and a sphere rolling along it. draw
 * ramps speed up toward 6, or down toward 0 once tapAtPoint has set slowing, and scrolls tOffsetY
 * by it. It then emits fifty triangle strips from far to near and places and spins the sphere
 * three segments ahead. loadMvpMatrix aims the view along the same segmentX/segmentY path,
 * blending neighbouring segments by zOffset. dragDone turns the drag velocity after a tap into
 * angleVel and clears slowing.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class MarbleRollEffect extends StandardEffect {
    final int TUNNEL_SEGMENTS = 50;
    /**
     * Segment i spans z from -i*ZSTEP to -(i+1)*ZSTEP and reads path entries i and i+1, so the
     * arrays hold 51 offsets for 50 segments.
     */
    float[] segmentX = new float[TUNNEL_SEGMENTS+1];
    float[] segmentY = new float[TUNNEL_SEGMENTS+1];
    CGPoint lastPoint;
    float oldYRotation;
    float newYRotation;
    /**
     * Treated as a distance into one ZSTEP-long segment: zOffset/2 is the weight blending path
     * entry k with k+1.
     */
    float zOffset;
    int segmentStep;
    boolean slowing, stopped;
    float speed, angle, angleVel;
    /**
     * Sphere orientation, reset to identity in setup and post-multiplied by a roll rotation in
     * every draw.
     */
    float[] ballMatrix = new float[16];
    
    /**
     * Depth of one tunnel segment in world units, also the run in the atan2 slopes of
     * loadMvpMatrix.
     */
    final int ZSTEP = 2;
    void createShader() {
        // With normalized depth d = z/w, mult = 1 - clamp((d - 0.9)/0.1, 0, 1) fades fragments
        // from full brightness at d = 0.9 to black at d = 1.0; d = 0.95 gives 0.5.
        final String vshader = "\n" +
            "attribute vec4 position;\n" +
            "attribute vec2 tcoord;\n" +
            "uniform mediump mat3 textureBaseMatrix;\n" +
            "uniform mat3 textureEffectMatrix;\n" +
            "uniform mat4 matrix;\n" +
            "\n" +
            "varying vec2 tcoordVarying;\n" +
            "varying float multVarying;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 pos = matrix * position;\n" +
            "    tcoordVarying = (textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
            "    float depth = pos.z / pos.w;\n" +
            "    depth -= .9;\n" +
            "    if (pos.z < 0.) depth = 0.;   // this is apparently necessary to stop weird flicker near edges of tunnel\n" +
            "    float mult = 1.-clamp(depth/.1, 0., 1.);\n" +
            "    multVarying = mult;\n" +
            "    gl_Position = pos;\n" +
            "}\n" +
            "\n";
        // Taking fract of the texture coordinate repeats the image, which the tunnel's u of 0.5 to
        // 8.5 and ever-growing v depend on.
        final String fshader = "\n" +
            "varying mediump vec2 tcoordVarying;\n" +
            "uniform samplerExternalOES s_texture;\n" +
            "uniform mediump mat3 textureBaseMatrix;\n" +
            "varying mediump float multVarying;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    mediump vec4 color = texture2D(s_texture, (textureBaseMatrix * vec3(fract(tcoordVarying), 1.)).xy);\n" +
            "    gl_FragColor = multVarying*color;\n" +
            "}\n" +
            "\n";
        
        
        shader = Shader.createShader("Tunnel", "Tunnel", vshader, fshader);
    }
    
    /**
     * Acts only while slowing is set by tapAtPoint: the cross product of lastPoint and the
     * velocity over |lastPoint| is the velocity across the touch radius, e.g. lastPoint (1,0) and
     * velocity (0,3) give angleVel 3; near-zero radii are skipped.
     */
    void dragDone(float vx, float vy) {
        if (slowing) {
            float len = (float)Math.hypot(lastPoint.x, lastPoint.y);
            if (len > 1e-8)
                angleVel = (lastPoint.x*vy-vx*lastPoint.y)/len;
        }
        slowing = false;
    }
    
    void draw() {
        // Keeps the yscale division below from dividing by zero.
        if (maxY == 0)
            maxY = 1;
        if (slowing)
            speed = Math.max(speed-dt, 0);
        else
            speed = Math.min(speed+dt, 6);
        // With maxY 1, yscale is 50, so yscale/50 is 1 and tOffsetY drops by dt*speed this frame.
        float yscale = (100/(maxY*2));
        tOffsetY = fmodf(tOffsetY-(dt*speed)*yscale/50, 1f);
        
        
        // 17 ring points each emit two vertices: 68 texture floats at 2 per vertex and 102
        // position floats at 3 per vertex.
        float[] tcoords = new float[16*4+4];
        float[] verts = new float[16*6+6];
        loadAttribs();
        posDimension = 3;
        
        // draw the tunnel from far to near, each segment a half-ring triangle strip
        for (int i = TUNNEL_SEGMENTS-1; i >= 0; i--) {
            float z = 0-i*(float)ZSTEP;
            for (int j = 0; j <= 16; j++) {
                // Angles from π to 2π trace the lower half of a unit circle, so the tunnel floor
                // spans y from centre - 1 to centre.
                float ang = (float)Math.PI*j/16+(float)Math.PI;
                float x = (float) Math.cos(ang)*1.0f;
                float y = (float) Math.sin(ang)*1.0f;
                int pi = j*6;
                int ti = j*4;
                // The near vertex uses this segment's centre and z, the far one the next segment's
                // centre and z - ZSTEP, so neighbouring strips share an edge.
                verts[pi] = segmentX[i]+x;
                verts[pi+1] = segmentY[i]+y;
                verts[pi+2] = z;
                verts[pi+3] = segmentX[i+1]+x;
                verts[pi+4] = segmentY[i+1]+y;
                verts[pi+5] = z-ZSTEP;
                // u runs from 0.5 to 8.5, repeating the image eight times around the half ring; v
                // = -z*yscale/100 advances by 1 per segment when yscale is 50.
                tcoords[ti  ] = .5f+j*8f/16;
                tcoords[ti+1] = z*yscale/-100;
                tcoords[ti+2] = .5f+j*8f/16;
                tcoords[ti+3] = (z-ZSTEP)*yscale/-100;
            }
            loadPositionAndTcoord(verts, tcoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 16*2+2);
            if (z > 0)
                break;
        }
        // Elements 6 and 7 of the column-major 3x3 texture matrix are its translation; zeroing and
        // re-uploading them drops that offset for the sphere.
        textureEffectMatrix[6] = textureEffectMatrix[7] = 0;
        GLES20.glUniformMatrix3fv(shader.uniformWithName("textureEffectMatrix"), 1, false, textureEffectMatrix, 0);
        
        // The sphere sits between path entries 3 and 4 blended by zOffset/2, 0.2 lower (the cosine
        // term is zero), and at rz = -6 - zOffset.
        float interX = zOffset/2;
        float rx = (segmentX[4]*interX + segmentX[3]*(1-interX)) + (float)Math.cos((float)Math.PI/2)*-.2f;
        float ry = (segmentY[4]*interX + segmentY[3]*(1-interX)) + Math.abs((float)Math.sin((float)Math.PI/2))*-.2f;
        float rz = 0-ZSTEP*3-zOffset;
        drawSphereAt(new float[] { rx, ry, rz}, ballMatrix, .8f);
        // The axis (2, 0, dx) is perpendicular to the segment direction (dx, 0, -2) since their
        // dot product is 2dx - 2dx = 0, so turning by dt*speed about it rolls the ball along the
        // tunnel.
        float[] rotaxis = new float[] { 2, 0, -segmentX[3]+segmentX[4] };
        
        Mat4f.MultAxisRotationInPlace(ballMatrix, rotaxis, dt*speed);
        
    }
    
    void loadMvpMatrix() {
        // Near 1 and far 100 set the z/w depth range that the shader fades.
        Mat4f.LoadPerspective((float)Math.PI/4, maxX/maxY, 1, 100, mvpMatrix);
        
        float interX = zOffset/2;
        // Pitch follows the path's rise over one ZSTEP, atan2(dy, 2), for segments 0-1 and 1-2
        // blended by interX, plus a fixed 0.3 rad.
        float angx0 = -(float)Math.atan2(segmentY[1]-segmentY[0], 2);
        float angx1 = -(float)Math.atan2(segmentY[2]-segmentY[1], 2);
        Mat4f.MultXRotationInPlace(mvpMatrix, .3f+angx0*(1-interX)+angx1*interX);
        
        float ang0 = (float)Math.atan2(segmentX[1]-segmentX[0], 2);
        float ang1 = (float)Math.atan2(segmentX[2]-segmentX[1], 2);
        oldYRotation = newYRotation;
        newYRotation = ang0*(1-interX)+ang1*interX;
        Mat4f.MultYRotationInPlace(mvpMatrix, newYRotation);
        
        // Each InPlace call post-multiplies, so vertices are translated, then yawed, pitched and
        // projected; the eye lands on the blended path point, 1 above its centre line, at z =
        // -zOffset.
        float posX = segmentX[0]*(1-interX) + segmentX[1]*interX;
        float posY = segmentY[0]*(1-interX) + segmentY[1]*interX;
        Mat4f.MultTranslationInPlace(mvpMatrix, -posX, -posY-1, zOffset);

        flipYMatrix();
    }
    
    void setup() {
        // super.setup runs first, then path position, yaw and sphere orientation are reset.
        super.setup();
        zOffset = 0;
        oldYRotation = 0;
        Mat4f.LoadIdentity(ballMatrix);
    }
    
    void tapAtPoint(CGPoint pt) {
        // Records the touch direction and point and stops any spin; slowing makes draw decelerate
        // and lets dragDone use this point.
        angle = (float) Math.atan2(pt.y, pt.x);
        angleVel = 0;
        slowing = true;
        lastPoint = pt;
    }
    
    boolean needInterFrames() { return true; }

}
