/*
 * Renders a flight through a winding textured tunnel. Each draw advances the camera depth zOffset
 * at a speed that ramps up or down. Every time zOffset passes ZSTEP, the segmentX/segmentY path
 * arrays shift by one and a new center point on an ellipse is appended. loadMvpMatrix aims and
 * places the camera from the first three path points, and draw emits one triangle strip per
 * segment ring. A tap slows the tunnel and sets the ring angle, and a drag released after a tap
 * sets a spin rate.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class TunnelEffect extends StandardEffect {

    int sides;

    TunnelEffect(int sides) {
        this.sides = sides;
    }

    /**
     * Zero sides makes draw fall back to a 32-sided, nearly round cross-section.
     */
    public TunnelEffect() {sides = 0;}

    final int TUNNEL_SEGMENTS=50;
    final int ZSTEP=2;
    /**
     * Path centers, one per ring boundary; index 0 is the ring at z = 0 and index TUNNEL_SEGMENTS
     * is the newest point.
     */
    float[] segmentX, segmentY;
    /**
     * Depth travelled into the current segment; draw keeps it at or below ZSTEP, and it is used to
     * blend the camera pose between path points.
     */
    float zOffset;
    float angle, angleVel;
    float speed;
    boolean stopped, slowing;
    int segmentStep;
    CGPoint lastPoint;

    @Override
    boolean needInterFrames() {return true;}

    @Override
    void createShader() {
        // The vertex shader scales color down as normalized depth runs from .9 to 1.0 (at .95,
        // mult = 1 - .05/.1 = .5). The fragment shader wraps coordinates with fract so the tiled
        // coordinates from draw repeat the image.
        shader = Shader.createShader("Tunnel", "Tunnel",
                "\n" +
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
                        "\n",
                "\n" +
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
                        "\n");
    }

    @Override
    void loadMvpMatrix() {
	// Perspective with a 45-degree field of view and near and far planes at 1 and 100.
	Mat4f.LoadPerspective((float) (Math.PI/4), (float) maxX/maxY, 1, 100, mvpMatrix);
	
	// Rotate tunnel based on segment position
	float rot1 = -(float)Math.atan2(segmentY[1] - segmentY[0], 2);
	// Pitch follows the vertical path slope over one ZSTEP of depth for the two nearest segments,
	// blended by mult, which runs from 0 to 1 as zOffset crosses the segment.
	float rot2 = -(float)Math.atan2(segmentY[2] - segmentY[1], 2);
	float mult = zOffset / ZSTEP;
	Mat4f.MultXRotationInPlace(mvpMatrix, rot1*(1-mult)+rot2*mult);

	// Yaw is blended the same way from the horizontal path slope.
	rot1 = (float)Math.atan2(segmentX[1] - segmentX[0], 2);
	rot2 = (float)Math.atan2(segmentX[2] - segmentX[1], 2);

	Mat4f.MultYRotationInPlace(mvpMatrix, rot1*(1-mult)+rot2*mult);

	// Translating by the negated interpolated center keeps the camera on the path, while zOffset
	// moves the rings toward it.
	float toff1 = -(segmentX[0]*(1-mult)+segmentX[1]*mult);
	float toff2 = -(segmentY[0]*(1-mult)+segmentY[1]*mult);
	
	Mat4f.MultTranslationInPlace(mvpMatrix, toff1, toff2, zOffset);

	flipYMatrix();
    }
    
    @Override
    void draw() {
	// Guards the division by maxY in toff below.
	if (maxY == 0)
	    maxY = 1;

	// Speed moves by dt each frame, falling to 0 while slowing and otherwise rising to a cap of
	// 3*ZSTEP = 6.
	if (slowing) {
	    speed = Math.max(speed-dt, 0);
	} else {
	    speed = Math.min(speed+dt, 3f*ZSTEP);
	}
	
	zOffset += speed*dt;
	angle += angleVel*dt;

	float toff = 100/(maxY*2);
	
	// Each whole ZSTEP travelled drops the nearest path point and appends a new one at the far
	// end.
	while (zOffset > ZSTEP) {
	    zOffset -= ZSTEP;

	    // shift down array
	    for (int i = 0; i != TUNNEL_SEGMENTS; i++) {
		segmentX[i] = segmentX[i+1];
		segmentY[i] = segmentY[i+1];
	    }
	    
	    // add another point to tunnel
	    segmentX[TUNNEL_SEGMENTS] = (float)Math.cos(segmentStep*(.75f/18))*20;
	    segmentY[TUNNEL_SEGMENTS] = (float)Math.sin(segmentStep*(.75f/18))*40;
	    tOffsetY += toff/TUNNEL_SEGMENTS;
	    // Keeps the accumulated offset below 1 for non-negative values.
	    tOffsetY %= 1;
	    segmentStep++;
	}
	
	int ndivy = TUNNEL_SEGMENTS;
	int ndivx = sides > 0 ? sides : 32;
	final float r = 1;
	// Each strip uses two vertices for each of ndivx+1 angles, so the seam angle repeats and the
	// ring closes; positions carry 3 components each.
	float[] position = new float[(ndivx+1)*6];
	float[] tcoord = new float[(ndivx+1)*4];

	loadAttribs();

	// Rings are drawn from the farthest (j = 49, z = -98) to the nearest (j = 0, z = 0).
	for (int j = ndivy-1; j >= 0; j--) {
	    float z = 0-j*ZSTEP;
	    float z2 = z-ZSTEP;
	    for (int i = 0; i <= ndivx; i++) {
		// angle turns the whole ring; taps set it directly and the drag spin changes it over time.
		float th = angle+(float) (Math.PI*2) * i / (float) ndivx;
		float x = r*(float)Math.cos(th);
		float y = r*(float)Math.sin(th);

		int f = 6*i;
		position[f  ] = x+segmentX[j];
		position[f+1] = y+segmentY[j];
		position[f+2] = z;
		position[f+3] = x+segmentX[j+1];
		position[f+4] = y+segmentY[j+1];
		position[f+5] = z2;

		f = 4*i;
		// u runs from .5 to 8.5 around the ring, so the image wraps eight times; v grows with
		// depth at toff/100 per unit of z.
		tcoord[f  ] = .5f+8*i/(float) ndivx;
		tcoord[f+1] = z*toff/-100;

		tcoord[f+2] = tcoord[f];
		tcoord[f+3] = z2*toff/-100;
	    }
	    
	    loadPositionAndTcoord(position, tcoord);
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (ndivx+1)*2);
	    if (z > 0)
		break;
	}
	
    }

    @Override
    void setup() {
        super.setup();
        segmentX = new float[TUNNEL_SEGMENTS+1];
        segmentY = new float[TUNNEL_SEGMENTS+1];
        // Starting past the full path length makes the first draw run the shift loop about
        // TUNNEL_SEGMENTS+1 times and fill the path before it is drawn.
        zOffset = (TUNNEL_SEGMENTS+1)*ZSTEP;
        posDimension = 3;
    }
    
    @Override
    String directions() {
	return
            NSLocalizedString("Tap and hold to slow down.  Drag to rotate tunnel.",
                    AppResources.string.tap_and_hold_to_slow_down___drag_to_rota);
    }

    @Override
    void tapAtPoint(CGPoint p) {
	// Snaps the ring angle to the tap's direction from the center and stops any spin; slowing
	// stays on until dragDone.
	angle = (float) Math.atan2(p.y, p.x);
	angleVel = 0;
	slowing = true;
	lastPoint = p;
	dismissDirections();
    }
    
    @Override
    void dragDone(float dx, float dy) {
	// angleVel is the drag's component across the line to the tap point, (p.x*dy - p.y*dx)/|p|;
	// for a tap at (1,0) and a drag of (0,.5) it is .5. A tap at the center leaves the 0 the tap
	// set.
	if (slowing) {
	    CGPoint p = lastPoint;
	    float dist = (float) Math.hypot(p.x, p.y);
	    if (dist > 1e-8)
		angleVel = (p.x*dy-p.y*dx)/dist;
	}
	slowing = false;
    }
    
}
