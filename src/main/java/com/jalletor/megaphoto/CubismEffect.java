package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * Breaks the image into translucent rotated pieces that drift from where they came from. The
 * pieces come in a few generations that fade in and out, each re-cut when it has faded.
 */
public class CubismEffect extends StandardEffect {
	static final int GENERATIONS = 4;
	static final int PIECES = 40;
	static final float LIFE = 4;

	/**
	 * Per generation: pos and tcoords hold 12 floats per piece (6 vertices of 2), angles holds 6.
	 */
	float pos[][] = new float[GENERATIONS][], tcoords[][] = new float[GENERATIONS][], angles[][] = new float[GENERATIONS][];
	float born[] = new float[GENERATIONS];

	public CubismEffect() {
	}

	@Override
	void createShader() {
		shader = Shader.createShader("Cubism", "Cubism", Shader.Cubism_vsh, Shader.Cubism_fsh);
	}

	@Override
	void setup() {
		super.setup();
		for (int g = 0; g != GENERATIONS; g++)
			pos[g] = null;
	}

	/**
	 * Cuts a generation of pieces: each is a rotated rectangle drawn with the texture of the
	 * unrotated one, and it drifts along its own angle.
	 */
	void cut(int g, float tc[]) {
		// 40 pieces full screen, 10 otherwise.
		int n = fullScreen ? PIECES : PIECES/4;
		float p[] = new float[n*12], t[] = new float[n*12], a[] = new float[n*6];
		for (int i = 0; i != n; i++) {
			// Centres lie anywhere in the view. Half sizes are 10% to 40% of the half extent, and
			// tilts are up to 0.4 radians either way.
			float cx = (randomFloat()*2-1)*maxX, cy = (randomFloat()*2-1)*maxY;
			float hw = (.1f+randomFloat()*.3f)*maxX, hh = (.1f+randomFloat()*.3f)*maxY;
			float rot = (randomFloat()-.5f)*.8f;
			float ang = randomFloat()*(float) (2*Math.PI);
			float c = (float) Math.cos(rot), s = (float) Math.sin(rot);
			// two triangles: corners (-,-) (+,-) (-,+) and (+,-) (+,+) (-,+)
			int corners[] = { -1, -1, 1, -1, -1, 1, 1, -1, 1, 1, -1, 1 };
			for (int v = 0; v != 6; v++) {
				float dx = corners[v*2]*hw, dy = corners[v*2+1]*hh;
				p[i*12+v*2] = cx+dx*c-dy*s;
				p[i*12+v*2+1] = cy+dx*s+dy*c;
				// Maps the unrotated corner linearly from -maxX..maxX onto tc[0]..tc[6] (and y
				// likewise), so each piece shows its own patch, turned.
				t[i*12+v*2] = tc[0]+(tc[6]-tc[0])*(cx+dx+maxX)/(2*maxX);
				t[i*12+v*2+1] = tc[1]+(tc[7]-tc[1])*(cy+dy+maxY)/(2*maxY);
				a[i*6+v] = ang;
			}
		}
		pos[g] = p;
		tcoords[g] = t;
		angles[g] = a;
	}

	@Override
	void draw() {
		loadAttribs();
		int sizeU = shader.uniformWithName("size");
		int alphaU = shader.uniformWithName("alpha");
		int angle = shader.attributeWithName("angle");
		// The whole image is drawn first, opaque, with no drift and angle 0.
		GLES20.glUniform1f(sizeU, 0);
		GLES20.glUniform1f(alphaU, 1);
		if (angle >= 0)
			GLES20.glVertexAttrib1f(angle, 0);
		standardDraw();
		float tc[] = new float[8];
		getTextureCoords(tc, size.height/size.width, 1);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		if (angle >= 0)
			pfEnableVertexAttribArray(angle);
		for (int g = 0; g != GENERATIONS; g++) {
			// The length check re-cuts when fullScreen has changed the piece count.
			if (pos[g] == null || pos[g].length != (fullScreen ? PIECES : PIECES/4)*12) {
				cut(g, tc);
				// Generation g starts LIFE*g/GENERATIONS (g seconds) old, so the generations fade
				// out one second apart.
				born[g] = t-LIFE*g/GENERATIONS;
			}
			float age = t-born[g];
			if (age > LIFE) {
				cut(g, tc);
				born[g] = t;
				age = 0;
			}
			// fade in and out over its life while drifting out and back
			float life = age/LIFE;
			// Alpha peaks at .7 at mid-life and is 0 at birth and at re-cut; size goes from 0 to
			// .15 and back.
			GLES20.glUniform1f(alphaU, .7f*(float) Math.sin(Math.PI*life));
			GLES20.glUniform1f(sizeU, .15f*(float) Math.sin(Math.PI*life));
			loadVertexFloatAttribBuffer(angle, 1, angles[g].length, angles[g]);
			loadPositionAndTcoord(pos[g], tcoords[g]);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, angles[g].length);
		}
		if (angle >= 0)
			pfDisableVertexAttribArray(angle);
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	@Override
	boolean needInterFrames() {
		return true;
	}
}
