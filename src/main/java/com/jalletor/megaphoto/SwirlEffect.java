/*
 * Draws the image with a swirl around a movable centre. Concentric rings are built as triangle
 * strips whose vertices sit on true circles, but whose texture angle is rotated by spin times the
 * distance from the swirl radius. setup sets the starting spin, radius and centre, rotateBy
 * adjusts spin and radius, and tapAtPoint moves the centre.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class SwirlEffect extends PlainEffect {
    float spin, radius;
    CGPoint center;
    boolean outer;
    final int COUNTR = 40;
    final int COUNTTH = 100;

    void draw() {
        super.draw();
        float fmaxX = .5f/maxX;
        float fmaxY = .5f/maxY;
        CGPoint center = this.center;
        float radius = this.radius;
        int i;
        int j;

        // Ring and segment counts drop outside full screen; radii above 1 off phones get twice the
        // rings.
        int jcountr = (fullScreen) ? 40 : 20;
        if (radius > 1 && !isPhone())
            jcountr *= 2;
        int jcountth = (fullScreen) ? 100 : 40;
        int count = (jcountth+1)*2;
        float realVertices[] = new float[count*2];
        float texCoords[] = new float[count*2];

        float sintab[] = new float[jcountth+1];
        float costab[] = new float[jcountth+1];
        for (i = 0; i <= jcountth; i++) {
            double a = (float) (i*Math.PI/jcountth)*2;
            costab[i] = (float) Math.cos(a);
            sintab[i] = (float) Math.sin(a);
            if (sintab[i] == 0 && i == 2)
                sintab[i] *= -1;
        }
        for (i = 0; i != jcountr; i++) {
            float r1 = radius*i/jcountr, r2 = radius*(i+1)/jcountr;

            if (outer) {
                // outer mode: rings run from radius out to 2
                r2 = radius + (2-radius)*(i+1)/jcountr;
                r1 = radius + (2-radius)*i/jcountr;
            }


            // <= so we get the last one
            for (j = 0; j <= jcountth; j++) {
                float th1 = j*((float) Math.PI*2)/jcountth;
                float th2 = th1;
                // The rotation is spin·(radius-r): with spin 3.6 and radius 0.83, the centre turns
                // about 2.99 radians and the rim not at all. In outer mode r exceeds radius, so
                // the twist reverses direction.
                th1 += spin*(radius-r1);
                th2 += spin*(radius-r2);
                int k = j*4;
                realVertices[k] = costab[j]*r1+center.x;
                realVertices[k+1] = sintab[j]*r1+center.y;
                realVertices[k+2] = costab[j]*r2+center.x;
                realVertices[k+3] = sintab[j]*r2+center.y;
                // (max + coord)·0.5/max maps -max..max to 0..1; for example 0 maps to 0.5.
                texCoords[k] = (maxX+center.x+(float) Math.cos(th1)*r1)*fmaxX;
                texCoords[k+1] = (maxY+center.y+(float) Math.sin(th1)*r1)*fmaxY;
                texCoords[k+2] = (maxX+center.x+(float) Math.cos(th2)*r2)*fmaxX;
                texCoords[k+3] = (maxY+center.y+(float) Math.sin(th2)*r2)*fmaxY;
            }
            loadPositionAndTcoord(realVertices, texCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (jcountth+1)*2);
        }
    }

    void rotateBy(float x, float y) {
        // For example x = 0.1 adds 0.5 to spin, while y = -1 subtracts 0.5 from radius, which is
        // held at 0.01 or more.
        spin += x*5;
        radius += y*.5f;
        if (radius < .01f)
            radius = .01f;
    }

    void setup() {
        super.setup();
        spin = 3.6f;
        radius = .83f;
        center = CGPoint.Zero();
        outer = false;
    }

    void tapAtPoint(CGPoint p) {
        center = p;
    }
}
