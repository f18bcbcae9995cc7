/*
 * Moves pixels by looking up, for each output pixel, a source coordinate stored in a displacement
 * map. The fragment shader decodes 10-bit x and y from the map's rgb: r and g give the low 8 bits,
 * and b packs the high bits, with b mod 4 for x and floor(b/4) for y. For example, r=255, g=0, b=3
 * gives x=1023 and y=0, which scale by 1/1023 to (1, 0). The map is bound on unit 1 in
 * loadAttribs. With forcePortrait set, the code swaps both the quad's texture coordinates and the
 * source axes for landscape sizes.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.RenderTexture;

public class DisplacementEffect extends StandardEffect {
    RenderTexture displacementTexture;
    boolean forcePortrait;
    
    @Override
    void createShader() {
	shader = Shader.createShader("GlassTile", "Displacement", "\n" +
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
        	"uniform samplerExternalOES s_texture;\n" +
        	"uniform sampler2D s_displacementMap;\n" +
        	"varying mediump vec2 tcoordVarying;\n" +
        	"uniform highp mat3 textureBaseMatrix;\n" +
        	"uniform mediump vec2 translation;\n" +

                "\n" +
                "void main()\n" +
                "{\n" +
                "    highp vec4 disp = texture2D(s_displacementMap, tcoordVarying);\n" +
                "    highp vec2 newCoords = disp.rg*255.;\n" +
                "    highp float b = disp.b*255.;\n" +
		"    newCoords.x += 256.*mod(b, 4.);\n" +
		"    newCoords.y += floor(b*.25 +.125)*256.;\n" +
                "    newCoords *= (1./1023.);\n" +
		"    newCoords = fract(newCoords+translation);\n" +
                "    mediump vec4 col = texture2D(s_texture, (textureBaseMatrix * vec3(newCoords, 1.)).xy);\n" +
                "    // this next line causes weird behavior\n" +
                "    // if (b < 1000.) col.r = 0.;\n" +
                "    gl_FragColor = col;\n" +
                "}\n" +

                "\n");
    }

    @Override
    void draw() {
        loadAttribs();
        
        // Corner order is left-bottom, left-top, right-bottom, right-top, so the triangle strip
        // covers the quad.
        float pos[] = new float[] {
                    -maxX, -maxY,
                    -maxX, maxY,
                    maxX, -maxY,
                    maxX, maxY,
        };
        
        float tc[] = new float[] {
                    0, 0,
                    0, 1,
                    1, 0,
                    1, 1,
        };

        float tc2[] = new float[] {
                    0, 0,
                    1, 0,
                    0, 1,
                    1, 1,
        };

	// For landscape output with forcePortrait set, the x-first coordinates are used instead,
	// keeping the map's orientation in step with the axis swap in loadAttribs.
	if (size.width > size.height && forcePortrait)
	    tc = tc2;
        loadPositionAndTcoord(pos, tc);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4*3/3);
    }
    
    @Override
    void flushCache() {
	displacementTexture.flush();
    }
    
    void loadDisplacementTexture() {
	
    }
    
    @Override
    void loadAttribs() {
        super.loadAttribs();
	float m[] = new float[9];
	float tm[] = new float[9];
	Mat3f.LoadIdentity(m);
	// When fullSize is landscape and forcePortrait is set, m becomes the swap of x and y, and it
	// is composed with textureBaseMatrix before the source lookup.
	if (fullSize.width > fullSize.height && forcePortrait) {
	    m[0] = m[4] = 0;
	    m[1] = 1;
	    m[3] = 1;
	}
	Mat3f.MultiplyMat3f(textureBaseMatrix, m, tm);
	// The quiet lookup is used here because textureBaseMatrix is declared only in this effect's
	// fragment shader.
	GLES20.glUniformMatrix3fv(shader.uniformWithNameQuiet("textureBaseMatrix"), 1, false, tm, 0);

	GLES20.glUniform1i(shader.uniformWithName("s_displacementMap"), 1);
	GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, displacementTexture.getName());
        // Nearest filtering keeps each texel's encoded bytes intact; linear filtering would blend
        // neighbouring codes into coordinates that belong to neither.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glUniform2f(shader.uniformWithName("translation"), 0, 0);
    }
    
    @Override
    void setup() {
        super.setup();
	// loadDisplacementTexture has an empty body, so setup itself does not assign
	// displacementTexture.
	loadDisplacementTexture();
        forcePortrait = true;
    }
    
}
