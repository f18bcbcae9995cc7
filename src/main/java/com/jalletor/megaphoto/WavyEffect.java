/*
 * Ripples the image by shifting each texture lookup along a sine wave in the fragment shader.
 * waveDir1 picks the axis the wave varies along (0 = x, 1 = y), and waveDir2 picks the axis the
 * offset is applied along. waveMult1 is the amplitude, divided by maxX, and waveMult2 is the
 * spatial frequency. A tap sets the phase from the touch position and stops motion. A drag release
 * then sets the phase velocity, which loadAttribs integrates each frame.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class WavyEffect extends StandardEffect {
    float wavePos;
    float waveVel;
    float waveMult1, waveMult2;
    boolean dragging;
    int waveDir1, waveDir2;

    boolean needInterFrames() { return true; }
    
    void tapAtPoint(CGPoint p) {
	// The phase is set from the coordinate on the wave's axis. For example, p.y=0.25 with
	// waveDir1==1 gives a phase of -π.
	wavePos = -(waveDir1 == 1 ? p.y : p.x)*4.f*(float) Math.PI;
	waveVel = 0;
	dragging = true;
    }

    void dragDone(float dx, float dy) {
	if (dragging)
	    waveVel = -(waveDir1 == 1 ? dy : dx)*4*(float) Math.PI;
	dragging = false;
    }

    public static int multiEffectsFreeCount() { return 3; }
    public static StandardEffect[] multiEffectList() {
	// Each variant takes arguments in the order amplitude, frequency, waveDir1 and waveDir2.
	return new StandardEffect[] {
	    new WavyEffect(.05f,  80, 1, 0),
	    new WavyEffect(.05f,  80, 0, 0),
	    new WavyEffect(.05f,  80, 1, 1),
	    new WavyEffect(.05f,  10, 1, 1),
	    new WavyEffect(.05f,  10, 0, 0),
	    new WavyEffect(.05f,  10, 0, 1),
	    new WavyEffect(.05f,  10, 1, 0),
	    new WavyEffect(.1f,   20, 1, 0),
	    new WavyEffect(.25f,  10, 1, 0),
	    new WavyEffect(.01f,  80, 0, 1),
	    new WavyEffect(.01f,  80, 1, 0),
	    new WavyEffect(.02f, 200, 1, 1),
	    new WavyEffect(.02f, 200, 0, 1),
	    new WavyEffect(.02f, 200, 1, 0)
	};
    }
    
    void loadAttribs() {
	super.loadAttribs();
	// The phase is wrapped to one period so it stays small while sin gives the same result.
	wavePos = fmodf(wavePos+waveVel*dt, 2*(float) Math.PI);
	GLES20.glUniform1f(shader.uniformWithName("phase"), wavePos);
	GLES20.glUniform1f(shader.uniformWithName("waveMult"), waveMult1/maxX);
	GLES20.glUniform1f(shader.uniformWithName("waveMult2"), waveMult2);
	// Each direction index becomes a unit vector, with 0 mapping to (1,0) and 1 mapping to (0,1).
	GLES20.glUniform2f(shader.uniformWithName("waveDir1"), waveDir1 == 0 ? 1 : 0,
		     waveDir1 == 1 ? 1 : 0);
	GLES20.glUniform2f(shader.uniformWithName("waveDir2"), waveDir2 == 0 ? 1 : 0,
		     waveDir2 == 1 ? 1 : 0);
    }

    void createShader() {
	shader = Shader.createShader("GlassTile", "Wavy",
			   "\n" +
			   "attribute vec4 position;\n" +
			   "attribute vec2 tcoord;\n" +
			   "uniform mat4 matrix;\n" +
			   "\n" +
			   "varying vec2 tcoordVarying;\n" +
			   "\n" +
			   "void main()\n" +
			   "{\n" +
			   "    gl_Position = matrix * position;\n" +
			   "    tcoordVarying = tcoord;\n" +
			   "}\n" +
			   "\n",
			   "\n" +
			   "varying mediump vec2 tcoordVarying;\n" +
			   "uniform samplerExternalOES s_texture;\n" +
			   "uniform mediump float phase;\n" +
			   "uniform mediump float waveMult;\n" +
			   "uniform mediump float waveMult2; // 80\n" +
			   "uniform mediump vec2 waveDir1;\n" +
			   "uniform mediump vec2 waveDir2;\n" +
			   "\n" +
			   "uniform highp mat3 textureBaseMatrix;\n" +
			   "\n" +
			   "void main()\n" +
			   "{\n" +
			   "    mediump float wave = sin(dot(tcoordVarying, waveDir1)*waveMult2 + phase)*waveMult;\n" +
			   "    mediump vec4 col = texture2D(s_texture,\n" +
			   "                                 fract((textureBaseMatrix *\n" +
			   "                                        vec3(tcoordVarying+wave*waveDir2, 1.)).xy));\n" +
			   "    gl_FragColor = col;\n" +
			   "}\n" +
			   "\n");
    }
    
    void setup() {
	super.setup();
	// The wave starts with a nonzero phase velocity, so it moves before any touch.
	waveVel = 2;
    }

    WavyEffect(float ampsize, float frequency, int waveDir1_, int waveDir2_) {
	waveMult1 = ampsize;
	waveMult2 = frequency;
	waveDir1 = waveDir1_;
	waveDir2 = waveDir2_;
    }
}
