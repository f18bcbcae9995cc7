/*
 * Tiles the view with equilateral triangles, each textured with a mirrored copy of one base
 * triangle of the image, to give a kaleidoscope pattern. draw builds one triangle strip per row
 * from top to bottom, joins the rows with zero-area triangles into a buffer of up to 2000
 * vertices, and flushes it when full. The view spans 0 to 2·maxX and 0 to 2·maxY, tapAtPoint moves
 * the base triangle and rotateBy changes the triangle size.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class KaleidoscopeEffect extends PlainEffect {
    float spin, scale;
    CGPoint origin;
    
    float kMaxX, kMaxY;
    
    void draw() {
        loadAttribs();
        
        kMaxX = maxX*2; kMaxY = maxY*2;
        
        // Triangle side is scale, half-side w and height h = scale·√3/2; h2 = 0 keeps the bottom
        // edges horizontal.
        float w = .5f*scale;
        float w2 = scale;
        float sq3 = 0.8660254f;
        float h = sq3*scale;
        float h2 = 0;
        
        float[] vertices = new float[4000]; // n*2
        float[] tcoord = new float[4000]; // n*2
        
        // base triangle tex coords
        float[] ti = new float[6];
        
        // offset at middle under `+' sign.
        float baseOffX = 1*scale/3.0f;
        float baseOffY = h2+h/3.0f;
        
        // offset the texture by the mouse position
        CGPoint pos = CGPoint.Make(origin.x+maxX-baseOffX-w/3.0f,
                                   origin.y+maxY-baseOffY);
        
        // ti holds the three view-space corners of the base triangle, left, apex and right, later
        // scaled into texture space.
        ti[0] = pos.x; ti[1] = pos.y;
        ti[2] = pos.x+w; ti[3] = pos.y+h;
        ti[4] = pos.x+w2; ti[5] = pos.y+h2;
        int j;
        
        int vi = 0;
        
        // which row of triangle we're on.  We start from top to bottom.  0 is `+' row
           
        int row = (int) ((pos.y-kMaxY)/h);
        
        int i;
        // Starts at the row whose top lies within one triangle height of the top of the view and
        // walks down until y falls below -h or 40 rows are done.
        for (i = 0; i < 40; i++) {
            final float x = pos.x-row*w;
            final float y = pos.y-row*h;
            if (y < -h)
                break;
            
            // vertices and tex coords of this row's strip
            float[] rowVert = new float[200];
            float[] rowTex = new float[200];
            rowVert[0] = x;
            rowVert[1] = y;

            int vs = (int) (-(x+w)/w2 -2);
            
            // xi picks which base corner (0, 2 or 4) the strip starts with; the expression is
            // always even, and adding 6000 keeps it from going negative, since Java's % keeps the
            // sign of a negative operand. Cycling the corners along the strip mirrors each
            // triangle into its neighbour.
            int xi = (row*4+6000+2-vs*2) % 6;
            rowTex[0] = ti[(xi+4)%6];
            rowTex[1] = ti[(xi+5)%6];
            
            int n = 2;
            // n <= 4 covers the first two passes, before rowVert[n-4] holds a top vertex;
            // afterwards the strip grows by one top and one bottom vertex per pass until the last
            // top vertex passes the right edge kMaxX or the 100-vertex row buffer fills.
            while (n <= 4 || !(rowVert[n-4] > kMaxX)) {
                rowVert[n+0] = x + vs*w2 + w;
                rowVert[n+1] = vs*h2 + y + h;
                vs++;
                rowVert[n+2] = x + vs*w2;
                rowVert[n+3] = vs*h2 + y;
                rowTex[n+0] = ti[xi];
                rowTex[n+1] = ti[xi+1];
                xi = (xi + 2) % 6;
                rowTex[n+2] = ti[xi];
                rowTex[n+3] = ti[xi+1];
                xi = (xi + 2) % 6;
                n += 4;
                if (n >= 200)
                    break;
            }
        
            // scale tex coords
            for (j = 0; j != n; j += 2) {
                // Divides by the view size to turn view positions into texture coordinates in
                // 0..1.
                rowTex[j] /= kMaxX;
                rowTex[j+1] /= kMaxY;
            }

            // The check includes the 4 bridge floats added below.
            if (vi + ((vi > 0 ? 4 : 0) + n) > 4000) {
                // triangleStrip only, yuck!  Unfortunately, this breaks long strips
                // into multiple vertex buffers, so we have to join the strips.
                loadPositionAndTcoord(vertices, tcoord, vi/2);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vi/2);
                vi = 0;
            }
            // Repeating the previous row's last vertex and this row's first vertex adds zero-area
            // triangles, so all rows draw as one GL_TRIANGLE_STRIP.
            if (vi > 0) {
                vertices[vi+0] = vertices[vi-2];
                vertices[vi+1] = vertices[vi-1];
                tcoord[vi] = tcoord[vi-2];
                tcoord[vi+1] = tcoord[vi-1];
                vertices[vi+2] = rowVert[0];
                vertices[vi+3] = rowVert[1];
                tcoord[vi+2] = rowTex[0];
                tcoord[vi+3] = rowTex[1];
                vi += 4;
            }
            System.arraycopy(rowVert, 0, vertices, vi, n);
            System.arraycopy(rowTex, 0, tcoord, vi, n);

            vi += n;
            row++;
        }
        if (vi > 0) {
            loadPositionAndTcoord(vertices, tcoord, vi/2);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vi/2);
        }
    }
    
    /**
     * Orthographic view twice maxX by maxY, matching kMaxX/kMaxY in draw, then passed through
     * flipYMatrix.
     */
    void loadMvpMatrix() {
        Mat4f.LoadOrtho(0, maxX*2, 0, maxY*2, -1, 1, mvpMatrix);
        flipYMatrix();
    }
    
    
    void rotateBy(float rx, float ry) {
        spin += rx*5;
        scale += ry*.5f;
        // The lower bound keeps the triangle size positive, since draw divides by it; e.g. ry = -3
        // from 1.152 gives -0.348, clamped to 0.11.
        if (scale < .11)
            scale = .11f;
    }
    
    void setup() {
        super.setup();
        scale = 1.152f;
        spin = 0;
        origin = CGPoint.Zero();
    }

    void tapAtPoint(CGPoint p) {
        origin = p;
    }
}
