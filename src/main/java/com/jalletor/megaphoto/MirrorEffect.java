/*
 * Mirror effect: it splits the frame into count vertical strips and draws each strip as a texture
 * slice plus its reflection about a mirror point. A tap moves that point. Panel variants draw a
 * single quad per strip, so each strip repeats the slice without reflection. The animated variant
 * derives count from the time t. multiEffectList supplies twelve preset variants.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class MirrorEffect extends PlainEffect {
    float count;
    boolean panel;
    float x;
    boolean animated;

    /**
     * -100 marks that no tap has happened yet. The first draw replaces it with the centre of the
     * first strip.
     */
    MirrorEffect(float c, boolean p) {
        count = c;
        panel = p;
        x = -100;
    }

    public static StandardEffect[] multiEffectList() {
        MirrorEffect me = new MirrorEffect(1, true);
        me.animated = true;
        return new StandardEffect[] {
                new MirrorEffect(1, false),
                new MirrorEffect(1.5f, false),
                new MirrorEffect(2, false),
                new MirrorEffect(2.5f, false),
                new MirrorEffect(3, false),
                new MirrorEffect(4, false),
                new MirrorEffect(2, true),
                new MirrorEffect(3, true),
                new MirrorEffect(4, true),
                new MirrorEffect(6, true),
                new MirrorEffect(8, true),
                me
        };
    }

    static void multiEffectSetupWithParent(MultiEffect mef) {
        mef.allChildrenGetTouches = false;
    }

    void draw() {
        loadAttribs();
        float[] pp = new float[12];
        float[] tt = new float[12];
        if (animated) {
            // count cycles through 1 to 8 as t runs through each 4-unit period: for example t =
            // 1.3 gives ceil(2.6) = 3. A t that is a multiple of 4 would give 0, which is forced
            // to 1.
            count = (float) Math.ceil((t % 4) * 2);
            if (count == 0)
                count = 1;
        }
        // Strip width in position units, where the full width is 2 * maxX: count 2.5 gives w2 =
        // 0.8 * maxX.
        float w2 = (float) maxX*2/count;
        float[] txTmp = new float[8];
        getTextureCoords(txTmp, this.maxY*2/w2, 1);
        float tx1 = txTmp[0];
        float tx2 = txTmp[2];
        if (x == -100)
            x = -maxX+w2/2;
        float xoff = (x + maxX);
        float xoff2 = (xoff % w2);

        // mirror point
        float tm = (xoff2*(tx2-tx1)/(w2))+tx1;

        if (panel)
            tm = tx2;
        // For fractional counts Math.round rounds half up, so 2.5 draws 3 strips and the last
        // spans 0.6 * maxX to 1.4 * maxX. In that case the mirror point is fixed at the centre of
        // the slice.
        if (count != Math.round(count))
            tm = (tx2+tx1)/2;

        pp[1] = -this.maxY;
        pp[3] = this.maxY;
        tt[1] = 0;
        tt[3] = 1;
        float divPt = ((tm-tx1)/(tx2-tx1))+.001f;
        int cnt = Math.round(count);
        // Each strip has six vertices: one quad from the strip's left edge to xm, then one from xm
        // to xb. The texture runs into tm from the left and back out of it on the right, which
        // reflects it about tm. The wider side keeps the real slice edge, and the narrower side
        // reuses the mirrored span.
        for (int i = 0; i != cnt; i++) {
            float xa = -maxX + i * w2;
            float xb = xa + w2;
            pp[2] = xa;
            pp[0] = xa;
            pp[5] = pp[9] = -maxY;
            pp[11] = pp[7] = maxY;
            float xm = w2 * divPt + xa;
            pp[6] = xm;
            pp[4] = xm;
            pp[10] = xb;
            pp[8] = xb;
            tt[2] = divPt >= .5 ? tx1 : tm+(tm-tx1);
            tt[0] = tt[2];
            tt[9] = tt[5] = 0;
            tt[11] = tt[7] = 1;
            tt[6] = tt[4] = tm;
            tt[10] = tt[8] = divPt < .5 ? tx2 : tm-(tx2-tm);
            loadPositionAndTcoord(pp, tt);
            // Panel mode draws only the first four vertices. Because tm is tx2 there, divPt is
            // about 1.001 and that single quad covers the whole strip with tx1 to tx2.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, panel ? 4 : 6);
        }
    }

    void tapAtPoint(CGPoint p) {
        x = p.x;
    }
}
