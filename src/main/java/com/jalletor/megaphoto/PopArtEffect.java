/*
 * Splits a quad into four quadrants, each showing the whole texture drawn through the same shader
 * with its own colorMatrix, loaded by SingleColorEffect.loadColorsForShader. draw passes the full
 * corners and the standard matrix; drawWithPoints can take any corners and matrix, swapping
 * mvpMatrixRef for the duration and restoring it at the end. createShader publishes the instance
 * in a static field.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class PopArtEffect extends StandardEffect {
    static PopArtEffect thePopArtEffect;
    
    /**
     * e.g. (0,0) and (2,4) give (1,2).
     */
    public static CGPoint midpoint(final CGPoint a, final CGPoint b) {
        return CGPoint.Make((a.x+b.x)*.5f, (a.y+b.y)*.5f);
    }

    void createShader() {
        // Alpha is forced to 1 before the matrix product, so the fourth input is always 1 and the
        // alpha weights act as fixed offsets.
        shader = Shader.createShader("SimpleTexture", "SwapColors",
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
                "uniform mediump mat4 colorMatrix;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
                "    col.a = 1.;\n" +
                "    gl_FragColor = col*colorMatrix;\n" +
                "}\n" +
                "\n");
        thePopArtEffect = this;
    }

    void draw() {
        // Pairs (0,0), (0,1), (1,0), (1,1) go to bottom-left, top-left, bottom-right, top-right,
        // the order every quadrant strip below uses.
        final float[] origTcoords = { 0, 0, .0f, 1, 1, 0, 1, 1 };
        
        loadAttribs();
        drawWithPoints(CGPoint.Make(-maxX, maxY), CGPoint.Make(maxX, maxY),
                         CGPoint.Make(-maxX, -maxY), CGPoint.Make(maxX, -maxY),
                         origTcoords, mvpMatrix);
    }
    
    void drawWithPoints(final CGPoint p1, final CGPoint p2,
                        final CGPoint p3, final CGPoint p4,
                        final float[] texcoords, final float[] matrix) {
        // Swapped so loadAttribs uploads the caller's matrix; restored at the end.
        mvpMatrixRef = matrix;
        loadAttribs();
        // With p1 to p4 as top-left, top-right, bottom-left and bottom-right, as draw passes them,
        // l, r, u and d are edge midpoints and m is the centre.
        CGPoint l = midpoint(p1, p3);
        CGPoint r = midpoint(p2, p4);
        CGPoint u = midpoint(p1, p2);
        CGPoint d = midpoint(p3, p4);
        CGPoint m = midpoint(u, d);
        
        // Each strip lists its quadrant as bottom-left, top-left, bottom-right, top-right, e.g.
        // points1 is p3, l, d, m, so the shared texcoords map the whole texture into each
        // quadrant.
        float[] points1 = { p3.x, p3.y, l.x, l.y, d.x, d.y, m.x, m.y };
        float[] points2 = { l.x, l.y, p1.x, p1.y, m.x, m.y, u.x, u.y };
        float[] points3 = { d.x, d.y, m.x, m.y, p4.x, p4.y, r.x, r.y };
        float[] points4 = { m.x, m.y, u.x, u.y, r.x, r.y, p2.x, p2.y };

        /* draw each quadrant with its own color mapping */
            
        loadVertexFloatAttribBuffer(attrib_tcoord, 2, 4, texcoords);
        loadVertexFloatAttribBuffer(attrib_position, posDimension, 4, points1);
        // Each quadrant gets its own pair of colour triples, so the four copies are tinted
        // differently.
        SingleColorEffect.loadColorsForShader(shader, 1,0,0, 0,1,0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        
        loadVertexFloatAttribBuffer(attrib_position, posDimension, 4, points2);
        SingleColorEffect.loadColorsForShader(shader, 1,0,1, 0,1,1);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        
        loadVertexFloatAttribBuffer(attrib_position, posDimension, 4, points3);
        SingleColorEffect.loadColorsForShader(shader, .7f,.7f,0, 0,1,1);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        
        loadVertexFloatAttribBuffer(attrib_position, posDimension, 4, points4);
        SingleColorEffect.loadColorsForShader(shader, .5f,0,.5f, 1,0,0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        
        // Restores the standard matrix for later draws.
        mvpMatrixRef = mvpMatrix;
    }
}
