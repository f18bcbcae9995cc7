/*
 * Draws a ring of soft-edged balls, each filled with the centre of the camera image, that travel
 * along a circle, a figure eight or a Lissajous curve over an optional full-frame background. The
 * angle advances each frame by dt times angleVel. tapAtPoint turns the ring toward the touch and
 * stops it, and dragDone turns the swipe from the tap point to the release point into a new
 * angular velocity. Each ball is a 20-vertex triangle fan drawn with a shader whose per-vertex
 * alpha fades from centre to rim.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.HashMap;

public class JugglerEffect extends StandardEffect {
    float angle, angleVel;
    Shader alphaShader;
    boolean dragging;
    CGPoint lastPoint;
    
    /**
     * Builds the child effects for a multi-effect: three with a fixed shape, and others that offer
     * choices for background, ball count and ball size.
     */
    public static StandardEffect[] multiEffectList() {
        StandardEffect e1 = new JugglerEffect();
        StandardEffect e2 = new JugglerEffect();
        StandardEffect e3 = new JugglerEffect();
        StandardEffect e4 = new JugglerEffect();
        StandardEffect e5 = new JugglerEffect();
        StandardEffect e6 = new JugglerEffect();
        StandardEffect e7 = new JugglerEffect();
        e4.attributeName = "background";
        e4.attributeChoices = new ArrayList<Attribute>();
        e4.attributeChoices.add(new Attribute("on"));
        e4.attributeChoices.add(new Attribute("off"));
        e5.attributeName = "ballCount";
        e5.attributeChoices = new ArrayList<Attribute>();
        e5.attributeChoices.add(new Attribute(2));
        e5.attributeChoices.add(new Attribute(3));
        e5.attributeChoices.add(new Attribute(4));
        e5.attributeChoices.add(new Attribute(5));
        e5.attributeChoices.add(new Attribute(6));
        e1.attributeName = "shape";
        e1.attributes = new HashMap<String, Attribute>();
        e1.attributes.put("shape", new Attribute("circle"));
        e2.attributeName = "shape";
        e2.attributes = new HashMap<String, Attribute>();
        e2.attributes.put("shape", new Attribute("figure 8"));
        e3.attributeName = "shape";
        e3.attributes = new HashMap<String, Attribute>();
        e3.attributes.put("shape", new Attribute("lissajous"));
        e6.attributeName = "ballSize";
        e6.attributeChoices = new ArrayList<Attribute>();
        e6.attributeChoices.add(new Attribute(1.0f));
        e6.attributeChoices.add(new Attribute(0.35f));
        e6.attributeChoices.add(new Attribute(0.2f));
        e7.attributeName = "moving";
        e7.attributeChoices = new ArrayList<Attribute>();
        e7.attributeChoices.add(new Attribute("yes"));
        e7.attributeChoices.add(new Attribute("no"));
        StandardEffect effects[] = { e1, e2, e3, e4, e5, e6 };
        return effects;
    }
    
    /**
     * Defaults the parent starts with: five balls of size 0.35 on a moving circle over the
     * background.
     */
    public static void multiEffectSetupWithParent(MultiEffect parent) {
        HashMap<String, Attribute> attrs = new HashMap<String, Attribute>();
        attrs.put("background", new Attribute("on"));
        attrs.put("ballCount", new Attribute(5));
        attrs.put("shape", new Attribute("circle"));
        attrs.put("moving", new Attribute("yes"));
        attrs.put("ballSize", new Attribute(.35f));
        parent.setAttributes(attrs);
    }

    /**
     * The alpha shader passes a per-vertex alpha through to the fragment stage and replaces the
     * sampled colour's alpha with it, which together with blending gives each ball a faded edge.
     */
    void createShader() {
        super.createShader();
        alphaShader = Shader.createShader("MosaicZoomPlain", "MosaicZoomPlain", 
                                    "\n" +
                                    "attribute vec4 position;\n" +
                                    "attribute vec2 tcoord;\n" +
                                    "uniform mat3 textureBaseMatrix;\n" +
                                    "uniform mat3 textureEffectMatrix;\n" +
                                    "uniform mat4 matrix;\n" +
                                    "\n" +
                                    "varying vec2 tcoordVarying;\n" +
                                    "varying vec2 baseTcoordVarying;\n" +
                                    "\n" +
                                    "attribute float alpha;\n"+
                                    "varying mediump float alphaVarying;\n" +
                                    "\n" +
                                    "void main()\n" +
                                    "{\n" +
                                    "    gl_Position = matrix * position;\n" +
                                    "    baseTcoordVarying = tcoord;\n"+
                                    "    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
                                    "    alphaVarying = alpha;\n" +
                                    "}\n\n",
                                    
                                    "\n" +
                                    "varying mediump vec2 tcoordVarying;\n" + 
                                    "uniform samplerExternalOES s_texture;\n" +
                                    "varying mediump float alphaVarying;\n" +
                                    "\n" +
                                    "void main()\n" +
                                    "{\n" +
                                    "    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
                                    "    col.a = alphaVarying;\n" +
                                    "    gl_FragColor = col;\n" +
                                    "}\n\n");
        // Starts the balls turning at one radian per unit of dt.
        angleVel = 1;
    }
    
    void dragDone(float x, float y) {
        if (dragging) {
            // get angular velocity
            float mag = (float) Math.hypot(lastPoint.x, lastPoint.y);
            if (mag > 1e-8)
                angleVel = (lastPoint.x*y-lastPoint.y*x)/mag;
        }
        dragging = false;
    }
    
    void draw() {
        // With background off, only the attributes are loaded and the camera frame is not drawn
        // underneath.
        if (attributes.get("background").isEqualToString("on"))
            super.draw();
        else
            loadAttribs();
        loadAttribsForShader(alphaShader);
        
        float[] vertex = new float[40];
        float[] tcoord = new float[40];
        float[] alpha = new float[20];
        
        // Standard alpha blending; blending itself is switched on only around each ball's draw
        // call.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        
        int ballCount = attributes.get("ballCount").intValue;
        float ballSize = attributes.get("ballSize").floatValue;
 
        if (attributes.get("moving").isEqualToString("yes"))
            angle += dt*angleVel;
        
        int i;
        
        String sa = attributes.get("shape").stringValue;
        
        for (i = 0; i != ballCount; i++) {
            // Balls are spread evenly along the curve; with 5 balls they are 2π/5 (72 degrees)
            // apart.
            float ang = angle+i*2*(float)Math.PI/ballCount;

            if (sa.equals("circle")) {
                vertex[0] = 0.65f*(float)Math.cos(ang);
                vertex[1] = 0.65f*(float)Math.sin(ang);
            } else if (sa.equals("figure 8")) {
                float c = (float)Math.cos(ang);
                float s = (float)Math.sin(ang);
                // A vertical lemniscate of Bernoulli, reaching ±1 in y and about ±0.35 in x.
                vertex[1] = c/(s*s+1);
                vertex[0] = c*s/(s*s+1);
            } else {
                vertex[0] = maxX*0.65f*(float)Math.cos(2.2f*ang);
                vertex[1] = maxY*0.65f*(float)Math.sin(1.0f*ang);
            }

            // Vertex 0 is the fan centre at the texture centre with alpha 2; rim vertices have
            // alpha 0, so the interpolated alpha stays at or above 1 over the inner half of the
            // radius and falls to 0 at the edge.
            tcoord[0] = 0.5f;
            tcoord[1] = 0.5f;
            alpha[0] = 2;
            int j;
            // j runs 0 to 18, giving 19 rim points where the last repeats the first to close the
            // fan; indices reach 39 in the 40-float arrays and 19 in alpha.
            for (j = 0; j<=18; j++) {
                float cs = (float)Math.cos(j*2*(float)Math.PI/18);
                float sn = (float)Math.sin(j*2*(float)Math.PI/18);
                vertex[j*2+2] = ballSize*cs+vertex[0];
                vertex[j*2+3] = ballSize*sn+vertex[1];
                // The texture disc does not depend on ballSize, so each ball shows the same
                // central part of the image however large it is drawn.
                tcoord[j*2+2] = 0.5f+0.5f*cs/maxX;
                tcoord[j*2+3] = 0.5f+0.5f*sn/maxY;
                alpha[j+1] = 0;
            }
            loadPositionAndTcoord(vertex, tcoord);
            GLES20.glEnable(GLES20.GL_BLEND);
            pfEnableVertexAttribArray(alphaShader.attributeWithName("alpha"));
            loadVertexFloatAttribBuffer(alphaShader.attributeWithName("alpha"), 1, 20, alpha);
            // center vertex plus 19 rim vertices
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 20);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        // Restores attribute and depth state once all balls are drawn.
        pfDisableVertexAttribArray(alphaShader.attributeWithName("alpha"));
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    } 
    
    void tapAtPoint(CGPoint p) {
        // Points the ring toward the touch and halts it until release; lastPoint keeps the tap for
        // dragDone.
        angle = (float) Math.atan2(p.y, p.x);
        angleVel = 0;
        dragging = true;
        lastPoint = p;
    }
    
    boolean needInterFrames() {
        return true;
    }
    
}
