/*
 * Slices the image into a grid of cells whose boundaries drift and bounce, and draws each cell as
 * a quad whose texture window is shifted by a small random offset, so the picture looks cut into
 * sliding strips. setup seeds the offsets and the moving boundaries and must run before draw. Each
 * frame, draw advances the boundaries through updateDivisions and then emits one quad per cell.
 * multiEffectList builds five variants keyed on the axes, scale and backAndForth attributes, and
 * multiEffectSetupWithParent gives a parent their defaults.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.HashMap;

public class StripsEffect extends PlainEffect {
    division xDivisions[], yDivisions[];
    final int DIVISION_COUNT = 6;
    /**
     * xOffsets[j] shifts the texture x of every cell in row j, and yOffsets[i] shifts the texture
     * y of every cell in column i; seven slots cover the seven cells per axis.
     */
    float xOffsets[] = new float[DIVISION_COUNT+1], yOffsets[] = new float[DIVISION_COUNT+1];
    /**
     * The first three variants each pin axes to x, y or xy in their attributes map; the last two
     * instead offer attributeChoices for scale and backAndForth.
     */
    public static StandardEffect[] multiEffectList() {

        StandardEffect above = new StripsEffect();
        StandardEffect below = new StripsEffect();
        StandardEffect toRight = new StripsEffect();

        above.attributeName = "axes";
        above.attributes = new HashMap<String,Attribute>();
        above.attributes.put("axes", new Attribute("x"));
        below.attributeName = "axes";
        below.attributes = new HashMap<String,Attribute>();
        below.attributes.put("axes", new Attribute("y"));
        toRight.attributeName = "axes";
        toRight.attributes = new HashMap<String,Attribute>();
        toRight.attributes.put("axes", new Attribute("xy"));

        StandardEffect both = new StripsEffect();
        both.attributeName = "scale";
        both.attributeChoices = new ArrayList<Attribute>();
        both.attributeChoices.add(new Attribute("none"));
        both.attributeChoices.add(new Attribute("up"));
        both.attributeChoices.add(new Attribute("down"));

        StandardEffect backAndForth = new StripsEffect();
        backAndForth.attributeName = "backAndForth";
        backAndForth.attributeChoices = new ArrayList<Attribute>();
        backAndForth.attributeChoices.add(new Attribute("no"));
        backAndForth.attributeChoices.add(new Attribute("yes"));

        return new StandardEffect[] { above, below, toRight, both, backAndForth };
    }

    public static void multiEffectSetupWithParent(MultiEffect parent) {
        HashMap<String,Attribute> attributes = new HashMap<String,Attribute>();
        attributes.put("axes", new Attribute("x"));
        attributes.put("scale", new Attribute("none"));
        attributes.put("backAndForth", new Attribute("no"));
        parent.setAttributes(attributes);
    }

    void draw() {
        loadAttribs();
        int i, j;

        // Eight slots: the six cut positions plus 0 and 1, sorted ascending by updateDivisions, so
        // consecutive pairs bound seven cells.
        float xdivs[] = new float[DIVISION_COUNT+2];
        float ydivs[] = new float[DIVISION_COUNT+2];
        updateDivisions(xDivisions, xdivs);
        updateDivisions(yDivisions, ydivs);

        float texCoords[] = new float[8];
        float vertices[] = new float[8];

        vertices[0] = 0;
        vertices[1] = -maxY;
        vertices[2] = 0;
        vertices[3] = -maxY;
        vertices[4] = 0;
        vertices[5] = maxY;
        vertices[6] = 0;
        vertices[7] = maxY;

        texCoords[0] = 0;
        texCoords[1] = 0;
        texCoords[2] = 1;
        texCoords[3] = 0;
        texCoords[4] = 1;
        texCoords[5] = 1;
        texCoords[6] = 0;
        texCoords[7] = 1;

        int xCount = DIVISION_COUNT+2;
        int yCount = DIVISION_COUNT+2;
        // With axes x, the vertical range collapses to the single span 0..1, giving one row of
        // vertical strips, and zeroing xOffsets[0] makes them slide only vertically by
        // yOffsets[i]. Axes y mirrors this, and any other value keeps the full 7 by 7 grid.
        if (attributes.get("axes").equals("x")) {
            yCount = 2;
            ydivs[0] = 0;
            ydivs[1] = 1;
            xOffsets[0] = 0;
        } else if (attributes.get("axes").equals("y")) {
            xCount = 2;
            xdivs[0] = 0;
            xdivs[1] = 1;
            yOffsets[0] = 0;
        }

        float f = 1;
        // Cycles over 6 time units: ramp from 0 to 1 over 2, hold 1 for 1, ramp back to 0 over 2,
        // hold 0 for 1; for example ft = 4 gives f = (5-4)/2 = 0.5. Without backAndForth, f stays
        // 1 and the offsets apply in full.
        if (attributes.get("backAndForth").equals("yes")) {
            float ft = fmodf(t, 6);
            if (ft < 2)
                f = ft/2;
            else if (ft < 3)
                f = 1;
            else if (ft < 5)
                f = (5-ft)/2;
            else
                f = 0;
        }

        // q is the inset fraction: 0.2·f for up, -0.2·f for down, 0 otherwise; with f = 1 and a
        // cell 0.25 wide, CGRect.Inset receives 0.05 in x.
        float q = 0;
        if (attributes.get("scale").equals("up"))
            q = f*.2f;
        if (attributes.get("scale").equals("down"))
            q = -f*.2f;

        for (i = 0; i != xCount-1; i++) {
            for (j = 0; j != yCount-1; j++) {
                // Maps each boundary fraction d to -max + 2·max·d, so 0 and 1 reach the screen
                // edges; the corner order left-bottom, right-bottom, left-top, right-top suits a
                // four-vertex triangle strip.
                vertices[0] = vertices[4] = -maxX+maxX*2*xdivs[i];
                vertices[1] = vertices[3] = -maxY+maxY*2*ydivs[j];
                vertices[2] = vertices[6] = -maxX+maxX*2*xdivs[i+1];
                vertices[5] = vertices[7] = -maxY+maxY*2*ydivs[j+1];
                float dx = f;
                float dy = f;

                // The texture window keeps the cell's own size, but its origin moves by the row's
                // x offset and the column's y offset, both scaled by f.
                CGRect r = CGRect.Make(xdivs[i]+dx*(xOffsets[j]), ydivs[j] + dy*(yOffsets[i]),
                        xdivs[i+1]-xdivs[i],
                        ydivs[j+1]-ydivs[j]);
                r = CGRect.Inset(r, r.size.width*q, r.size.height*q);

                texCoords[0] = texCoords[4] = CGRect.GetMinX(r);
                texCoords[2] = texCoords[6] = CGRect.GetMaxX(r);
                texCoords[1] = texCoords[3] = CGRect.GetMinY(r);
                texCoords[5] = texCoords[7] = CGRect.GetMaxY(r);

                loadPositionAndTcoord(vertices, texCoords);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
        }
    }

    void setup() {
        super.setup();
        int i, j;
        for (j = 0; j != DIVISION_COUNT+1; j++) {
            xOffsets[j] = (randomFloat()-.5f)*.1f;
            yOffsets[j] = (randomFloat()-.5f)*.1f;
        }
        xDivisions = new division[DIVISION_COUNT];
        yDivisions = new division[DIVISION_COUNT];
        for (j = 0; j != DIVISION_COUNT; j++) {
            xDivisions[j] = new division();
            yDivisions[j] = new division();
            xDivisions[j].pos = randomFloat();
            xDivisions[j].vel = (randomFloat()-.5f);
            yDivisions[j].pos = randomFloat();
            yDivisions[j].vel = (randomFloat()-.5f);
        }
    }

    /**
     * Moves each cut by dt·vel·0.5 and reflects it at the ends: pos 0.98, vel 0.4 and dt 0.2 give
     * 1.02, which is clamped to 1 with vel -0.4. It then copies the positions into divlist,
     * appends 0 and 1, and selection-sorts all eight entries.
     */
    void updateDivisions(division divs[], float divlist[]) {
        int i, j;
        for (i = 0; i != DIVISION_COUNT; i++) {
            division div = divs[i];
            float d = div.pos;
            float v = div.vel;
            if ((div.pos = d+dt*v*.5f) < 0) {
                div.pos = 0;
                div.vel = Math.abs(v);
            }
            if (div.pos > 1) {
                div.pos = 1;
                div.vel = -Math.abs(div.vel);
            }
        }
        for (i = 0; i != DIVISION_COUNT; i++)
            divlist[i] = divs[i].pos;
        divlist[i++] = 0;
        divlist[i++] = 1;
        for (i = 0; i != DIVISION_COUNT+2; i++) {
            // sort
            int ci = i;
            for (j = i; j != DIVISION_COUNT+2; j++)
                if (divlist[j] < divlist[ci])
                    ci = j;
            float f = divlist[ci];
            divlist[ci] = divlist[i];
            divlist[i] = f;
        }
    }

    boolean needInterFrames() { return true; }

    static class division {
        float pos, vel;
    }
}
