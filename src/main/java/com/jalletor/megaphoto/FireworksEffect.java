/*
 * Simulates fireworks as point sprites. While launching, a firework is one large textured point
 * drawn with launchShader. At its timer it bursts into thousands of dots drawn with the main
 * shader, tinted by a random colour and sampling its texture. setup must run before draw so the
 * list exists. draw auto-launches until the first tap, moves everything by dt times TIME_ADJUST,
 * and drops a firework once none of its drawn dots remain visible. draw and tapAtPoint both lock
 * on the instance while they use the shared fireworks list.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;

public class FireworksEffect extends StandardEffect {

    /**
     * tx and ty hold the dot's starting direction doubled into [-1,1], and draw maps them into the
     * texture so the burst shows the image.
     */
    static class Dot {
        float x, y;     // location
        float vx, vy;   // velocity
        float tx, ty;   // texel coords
        float life;     // when it expires
    }

    /**
     * timer is the burst time while launching, then set to four units later. sparkle is drawn
     * again every launching frame, and its last value sets how much dot brightness flickers.
     */
    static class Firework {
        float x, y;
        float vx, vy;
        boolean launching;
        float timer;
        float sparkle;
        int texture;
        float[] col = new float[3];
        int dotCount;
        Dot[] dots;
    }

    ArrayList<Firework> fireworks;
    boolean autoLaunch;
    float launchTimer;
    Shader launchShader;

    /**
     * Only position updates use this factor. Timers and lifetimes compare against the unscaled t.
     */
    final int TIME_ADJUST = 5; // factor to make things look faster

    @Override void createShader() {
        // The explosion shader colours a dot as mult × color × texture rgb. It discards fragments
        // more than .5 from the centre of gl_PointCoord, so points look round.
        final String vsh1 =
                "attribute vec4 position;\n" +
                        "attribute vec2 tcoord;\n" +
                        "attribute float mult;\n" +
                        "uniform mat4 matrix;\n" +
                        "uniform float dotSize;\n" +
                        "uniform mat3 textureBaseMatrix;\n" +
                        "uniform mat3 textureEffectMatrix;\n" +
                        "uniform vec3 color;\n" +
                        "\n" +
                        "varying vec2 tcoordVarying;\n" +
                        "varying vec3 colorVarying;\n                                                                 \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = matrix * position;\n" +
                        "    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
                        "    colorVarying = mult * color;\n" +
                        "    gl_PointSize = dotSize;\n" +
                        "}\n                                                                 \n";
        final String fsh1 =
                "varying mediump vec2 tcoordVarying;\n" +
                        "varying mediump vec3 colorVarying;\n" +
                        "uniform samplerExternalOES s_texture;\n" +
                        "varying mediump float mult;\n" +
                        "                                                                                                                     \n" +
                        "void main()\n" +
                        "{\n" +
                        "     if (distance(gl_PointCoord, vec2(.5, .5)) > .5)\n         discard;\n" +
                        "    gl_FragColor = vec4(colorVarying*texture2D(s_texture, tcoordVarying).rgb, 1.);\n" +
                        "}\n";
        this.shader = Shader.createShader("Firework_vsh", "Firework_fsh", vsh1, fsh1);
        // The launch shader samples the texture across the point's own gl_PointCoord, so the
        // rocket shows the whole image in a disc, mixed halfway with white.
        final String vsh2 =
                "attribute vec4 position;\n" +
                        "attribute vec2 tcoord;\n" +
                        "uniform mat4 matrix;\n" +
                        "uniform float dotSize;\n" +
                        "                                                                 \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = matrix * position;\n" +
                        "    gl_PointSize = dotSize;\n" +
                        "}\n                                                                 \n";
        final String fsh2 =
                "varying mediump vec2 tcoordVarying;\n" +
                        "uniform samplerExternalOES s_texture;\n" +
                        "uniform mediump mat3 textureBaseMatrix;\n" +
                        "uniform mediump mat3 textureMatrix;\n" +
                        "                                     \n" +
                        "void main()\n" +
                        "{\n" +
                        "    if (distance(gl_PointCoord, vec2(.5, .5)) > .5)\n        discard;\n" +
                        "    mediump vec4 color = texture2D(s_texture, (textureBaseMatrix * textureMatrix * vec3(gl_PointCoord, 1.)).xy);\n" +
                        "    gl_FragColor = mix(color, vec4(1., 1., 1., 1.), .5);\n" +
                        "}\n";

        this.launchShader = Shader.createShader("FireworkLaunch_vsh", "FireworkLaunch_fsh", vsh2, fsh2);
    }

    @Override String directions() {
        return NSLocalizedString("Tap to launch firework.", R.string.tap_to_launch_firework_);
    }

    @Override void draw() {
        float vertices[];	// array for vertex coordinates
        float tcoords[];	// array for texture coordinates

        // Auto-launch is skipped while maxX is zero, since launch targets are scaled by maxX and
        // maxY. The next launch is then set for between 0 and 4 times randomFloat units later.
        if (this.t > this.launchTimer && this.autoLaunch && this.maxX != 0) {
            launchFirework();
            this.launchTimer = this.t + StandardEffect.randomFloat()*4;
        }
        loadAttribs();

        // With 1080x1920 and scaleFactor 1: 1080/120 = 9 pixels. That is halved to 4.5 when
        // isPhone is false, and never goes below 1.
        float dotSize = (float) Math.min( this.size.width, this.size.height) / 120 * this.scaleFactor;
        if (!isPhone())
            dotSize /= 2;
        if (dotSize < 1)
            dotSize = 1;

        // This local t shadows the clock field and is the scaled step for this frame, while this.t
        // stays the clock.
        float t = this.dt * TIME_ADJUST;

        // The lock keeps tapAtPoint from adding to the ArrayList during this for-each, which would
        // throw ConcurrentModificationException.
        synchronized (this) {
            // Removal waits until after the loop, and only one firework goes per frame. If several
            // finish in the same frame, the last one found is removed and the others on later
            // frames.
            Firework debris = null;

            for (Firework fw : this.fireworks) {
                float pVertices[];	// array for launching firework coordinates

                float texCoords_prop[] = new float[8];

                if (fw.launching) {
                    loadAttribsForShader(this.launchShader);
                    selectTextureForShader(this.launchShader, fw.texture, texCoords_prop, 1.f);
                    // The point is drawn at its position before this frame's move, so what is
                    // drawn lags the state by one step.
                    pVertices = new float[]{ fw.x, fw.y };
                    fw.x += t * fw.vx;	// update the position
                    fw.y += t * fw.vy;
                    fw.sparkle = 2*StandardEffect.randomFloat();
                    GLES20.glUniform1f(this.launchShader.uniformWithName("dotSize"), 10*dotSize);
                    loadPointTextureMatrixForShader(this.launchShader, texCoords_prop);
                    loadPositionAndTcoord(pVertices, null);
                    GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
                    // The burst starts at the rocket's current position. Each dot adds 30% of the
                    // rocket velocity to its own outward velocity so the burst drifts the way the
                    // rocket was going. Lifetimes end 2 plus up to 3 × randomFloat units from now.
                    if (this.t > fw.timer) {
                        // time to explode
                        fw.launching = false;
                        fw.timer = this.t + 4;
                        for (int i = 0; i != fw.dotCount; i++) {
                            Dot dot = fw.dots[i];
                            dot.x = fw.x;
                            dot.y = fw.y;
                            dot.vx += fw.vx*.3f; // add some of the launching velocity
                            dot.vy += fw.vy*.3f;
                            dot.life = this.t+2+StandardEffect.randomFloat()*3;
                        }
                    }
                } else {
                    // exploding firework
                    int count = this.fullScreen ? fw.dotCount : fw.dotCount / 20;
                    vertices = new float[count*2];
                    tcoords = new float[count*2];
                    float[] mult = new float[count];
                    GLES20.glUniform1f( this.shader.uniformWithName( "dotSize"), dotSize);
                    GLES20.glUniform3fv( this.shader.uniformWithName( "color"), 1, fw.col, 0);
                    int a_mult = this.shader.attributeWithName( "mult");
                    selectTextureForShader( this.shader, fw.texture, texCoords_prop, 1.f);
                    // These values scale the dot's [-1,1] texel offsets around the texture centre.
                    // If texCoords_prop[0] is .1, txMult is .4, so tx from -1 to 1 maps to u from
                    // .1 to .9. v is subtracted, which flips the image vertically.
                    float txMult = .5f-texCoords_prop[0];
                    float tyMult = .5f-texCoords_prop[1];
                    pfEnableVertexAttribArray( a_mult);
                    int vi = 0;
                    boolean any = false;
                    for (int i = 0; i != count; i++) {
                        Dot dot = fw.dots[i];
                        // Dots that have expired or left the left, right or bottom edge are
                        // neither drawn nor moved. There is no top check. Kept dots are packed to
                        // the front by vi.
                        if (this.t > dot.life || dot.x < -maxX || dot.x > maxX || dot.y < -maxY)
                            continue;
                        any = true;
                        vertices[vi*2  ] = dot.x;
                        vertices[vi*2+1] = dot.y;
                        tcoords[vi*2  ] = .5f+dot.tx*txMult;
                        tcoords[vi*2+1] = .5f-dot.ty*tyMult;
                        // Brightness flickers around 1 by up to sparkle/2 either way.
                        mult[vi] = 1+fw.sparkle*(StandardEffect.randomFloat()-.5f);
                        dot.x += dot.vx * t;
                        dot.y += dot.vy * t;
                        // Gravity lowers vy by .01 per scaled time unit.
                        dot.vy -= .01f*t;
                        vi++;
                    }
                    // A firework with no visible dot in the drawn range is marked for removal
                    // instead of drawn.
                    if (!any)
                        debris = fw;
                    else {
                        loadPositionAndTcoord( vertices, tcoords);
                        // All count multipliers are uploaded, but only the first vi points are
                        // drawn.
                        loadVertexFloatAttribBuffer( a_mult, 1, count, mult);
                        GLES20.glDrawArrays( GLES20.GL_POINTS, 0, vi);
                    }
                    pfDisableVertexAttribArray( a_mult);
                }
            }

            if (debris != null)
                this.fireworks.remove( debris);
        }
    }

    /**
     * Returns with no launch once more than 20 fireworks exist, so at most 21 are live. Velocity
     * covers the distance to (x,y) in 10 scaled units. The timer is 2 clock units and the scaled
     * step is dt×5, so the rocket has travelled 10 scaled units, ending near the target, when it
     * bursts.
     */
    void launchFirework(float x, float y) {
        if (this.fireworks.size() > 20)
            return;
        Firework fw = new Firework();
        fw.dotCount = isPhone() ? 3000 : 6000;
        fw.dots = new Dot[fw.dotCount];
        fw.launching = true;
        fw.timer = this.t + 2;
        fw.x = StandardEffect.randomFloat() - .5f;
        fw.y = -this.maxY;
        final int lifetime = 10;
        fw.vy = (y-fw.y)/lifetime;
        fw.vx = (x-fw.x)/lifetime;
        fw.col[0] = StandardEffect.randomFloat();
        fw.col[1] = StandardEffect.randomFloat();
        fw.col[2] = StandardEffect.randomFloat();
        fw.texture = StandardEffect.random();
        // Scales the colour so its brightest channel is 1.5: (.2,.5,.3) gets sc=3 and becomes
        // (.6,1.5,.9).
        float sc = 1.5f/Math.max(fw.col[0], Math.max(fw.col[1], fw.col[2]));
        fw.col[0] *= sc;
        fw.col[1] *= sc;
        fw.col[2] *= sc;
        for (int i = 0; i != fw.dotCount; i++) {
            fw.dots[i] = new Dot();
            // only pick points inside the circle, that way the explosion is round
            while (true) {
                float fx = StandardEffect.randomFloat()-.5f;
                float fy = StandardEffect.randomFloat()-.5f;
                if (Math.hypot(fx, fy) <= .5) {
                    fw.dots[i].vx = .2f*fx;
                    fw.dots[i].vy = .2f*fy;
                    fw.dots[i].tx = 2*fx;
                    fw.dots[i].ty = 2*fy;
                    break;
                }
            }
        }
        this.fireworks.add(fw);
    }

    /**
     * Issues one point draw through each shader with size 1, a black colour and the mult attribute
     * enabled, using dummy positions, before any firework exists.
     */
    @Override void preload() {
        float[] pVertices = new float[] { 0, 0, 1, 0, 0, 1, 1, 1};
        loadAttribsForShader( this.launchShader);
        GLES20.glUniform1f( this.launchShader.uniformWithName( "dotSize"), 1);
        loadPointTextureMatrixForShader( this.launchShader);
        loadPositionAndTcoord( pVertices, null);
        GLES20.glDrawArrays( GLES20.GL_POINTS, 0, 1);

        loadAttribs();
        GLES20.glUniform1f( this.shader.uniformWithName( "dotSize"), 1);
        loadPositionAndTcoord( pVertices, pVertices);
        GLES20.glUniform3f( this.shader.uniformWithName( "color"), 0, 0, 0);

        int a_mult = this.shader.attributeWithName( "mult");
        pfEnableVertexAttribArray( a_mult);
        float[] mult = new float[] {1, 1, 1, 1};
        loadVertexFloatAttribBuffer( a_mult, 1, 4, mult);
        GLES20.glDrawArrays( GLES20.GL_POINTS, 0, 1);
        pfDisableVertexAttribArray( a_mult);
    }

    /**
     * Going back to the menu turns automatic launching on again.
     */
    @Override void returnToMenu() {
        this.autoLaunch = true;
    }

    @Override void setup() {
        super.setup();
        this.fireworks = new ArrayList<>();
        this.autoLaunch = true;
    }

    /**
     * The add is locked against draw's iteration. A tap also stops auto-launching and hides the
     * directions.
     */
    @Override void tapAtPoint(CGPoint point) {
        synchronized (this) {
            launchFirework( point.x, point.y);
        }
        this.autoLaunch = false;
        dismissDirections();
    }

    void launchFirework() {
        // The target x is maxX × (randomFloat − .5), and the target y is maxY × .5 × randomFloat.
        launchFirework( this.maxX*(StandardEffect.randomFloat()-0.5f), this.maxY*.5f*StandardEffect.randomFloat());
    }

    @Override void dragToPoint(CGPoint point) {
    }

    @Override boolean needInterFrames() {
        return true;
    }
}
