/*
 * Splits the screen into count horizontal bands and, in each, mirrors the image across a fold line
 * set by tapping. In animated mode count cycles with t.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class HorizontalMirrorEffect extends PlainEffect {
    float count = 1;
    boolean panel = false;
    float x = -.64f;
    boolean animated;
    
    @Override
    void draw() {
        loadAttribs();
        float[] verts = new float[12];
        float[] cTexCoord = new float [12];
        if (animated) {
            // Example: t = 1.3 gives ceil(2.6) = 3 bands; t%4 of zero gives 0, replaced by 1.
            count = (float) Math.ceil((t%4)*2);
            if (count == 0)
                count = 1;
        }
        float inc = 2*maxY/count;
        float tt[] = new float[8];
        getTextureCoords(tt, maxY*inc/2, 1);
        float ttop=tt[1], tbot=tt[5];
        // An x of -100 puts the fold at the middle of the first band.
        if (x == -100) x = -maxY+inc/2;
        float frac=fmodf(x+maxY, inc);
        frac = ttop+frac*(tbot-ttop)/inc;
        if (panel)
            frac = tbot;
        if (count != Math.round(count))
            frac = (ttop+tbot)/2;
        verts[0]=-maxX;
        verts[2]=maxX;
        cTexCoord[0]=0;
        cTexCoord[2]=1;
        // tfrac is the fold's position as a fraction of band height.
        float tfrac=(frac-ttop)/(tbot-ttop)+.001f;
        for (int l = 0; l != Math.round(count); l++) {
            verts[1] = verts[3] = -maxY+l*inc;
            verts[9] = verts[11] = verts[1]+inc;
            
            verts[5] = verts[7] = verts[1]+inc*tfrac;
            
            verts[4]=verts[8]=-maxX;
            verts[6]=verts[10]=maxX;
            
            // Whichever side of the fold is larger shows the texture straight from the band edge;
            // the other side reflects it.
            cTexCoord[1]=cTexCoord[3]=tfrac>=.5f ? ttop : frac+(frac-ttop);
            cTexCoord[9] = cTexCoord[11] = tfrac<.5f ? tbot : frac-(tbot-frac);
            
            cTexCoord[5]=cTexCoord[7]=frac;
            cTexCoord[8]=0;
            cTexCoord[4]=0; 
            cTexCoord[10]=1;
            cTexCoord[6]=1;
            loadPositionAndTcoord(verts, cTexCoord);
            // With panel set, frac is tbot and only the first quad is drawn.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, panel ? 4 : 6);
        }
    }
    
    @Override
    void tapAtPoint(CGPoint p){
        x=p.y;
    }
}
