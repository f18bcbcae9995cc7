/*
 * Makes the image ripple in short bursts. The fragment shader shifts texture coordinates along
 * (-1, 1) by a sine of the position along (1, 1), scaled by waveMult. loadAttribs raises that
 * amplitude in a quarter-second pulse at random intervals.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class MythbustersEffect extends StandardEffect {
    float timer, delay;

    void createShader() {
	shader = Shader.createShader("GlassTile", "Wavy",
		"\nattribute vec4 position;\nattribute vec2 tcoord;\nuniform mat4 matrix;\n\nvarying vec2 tcoordVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    tcoordVarying = tcoord;\n}\n\n",
		"\nvarying mediump vec2 tcoordVarying;\nuniform samplerExternalOES s_texture;\nuniform mediump float phase;\nuniform mediump float waveMult;\nuniform mediump float waveMult2; // 80\nuniform mediump vec2 waveDir1;\nuniform mediump vec2 waveDir2;\n\nuniform highp mat3 textureBaseMatrix;\n\nvoid main()\n{\n    mediump float wave = sin(dot(tcoordVarying, waveDir1)*waveMult2 + phase)*waveMult;\n    mediump vec4 col = texture2D(s_texture,\n                                 fract((textureBaseMatrix *\n                                        vec3(tcoordVarying+wave*waveDir2, 1.)).xy));\n    gl_FragColor = col;\n}\n\n");
    }

    void loadAttribs() {
	super.loadAttribs();
	// When the pause ends, a new pulse starts and the next pause is set to randomFloat()*2 + 0.25.
	if (t > timer + delay) {
	    timer = t;
	    delay = StandardEffect.randomFloat()*2 + 0.25f;
	}
	float tm = t-timer;
	// Half a sine over 0.25 s: at tm 0.125 the pulse is 1 and waveMult is 0.1, and after 0.25 it
	// stays 0.
	float pulse = tm > 0.25f ? 0 : (float) Math.sin(tm*Math.PI/0.25f);
	GLES20.glUniform1f(shader.uniformWithName("phase"), 0);
	GLES20.glUniform1f(shader.uniformWithName("waveMult"), 0.1f * pulse);
	GLES20.glUniform1f(shader.uniformWithName("waveMult2"), 40);
	GLES20.glUniform2f(shader.uniformWithName("waveDir1"), 1, 1);
	GLES20.glUniform2f(shader.uniformWithName("waveDir2"), -1, 1);
    }

    void tapAtPoint(CGPoint p) { timer = t; }
    void dragToPoint(CGPoint p) { }
}
