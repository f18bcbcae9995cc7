/*
 * Turns the camera image into black and white, or 8 colours, by comparing each pixel with a dither
 * pattern tiled over the screen. In mono mode a pixel is white when r+g+b exceeds 3*(kernel-.004);
 * colour mode makes the same test on each channel against kernel-.004. loadMvpMatrix fixes
 * positions to span -1..1. loadAttribs then builds ditherMatrix, which turns those positions into
 * pattern coordinates so that one pattern tile covers scale pixels. rotateBy changes scale from a
 * gesture.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.Texture;
import com.jalletor.megaphoto.texture.TextureFile;

public class DitherEffect extends StandardEffect {
    float scale;
    Texture ditherTexture;
    String ditherFileName;
    boolean color;
    
    public static StandardEffect[] multiEffectList() {
        // Eight variants: each of four pattern files, once in colour (true) and once in black and
        // white (false).
        return new StandardEffect[] {
            new DitherEffect(true,  "bayer.png"),
            new DitherEffect(false, "bayer.png"),
            new DitherEffect(true,  "woodcut.png"),
            new DitherEffect(false, "woodcut.png"),
            new DitherEffect(true,  "diamond256.png"),
            new DitherEffect(false, "diamond256.png"),
            new DitherEffect(true,  "h8x8a.png"),
            new DitherEffect(false, "h8x8a.png")
        };             
    }

    @Override
    void createShader() {
	shader = Shader.createShader("SimpleTextureWithPosition", "Dither", "\n" +
		"attribute vec4 position;\n" +
                "attribute vec2 tcoord;\n" +
                "uniform mat3 textureBaseMatrix;\n" +
                "uniform mat3 textureEffectMatrix;\n" +
	        "uniform mat4 matrix;\n" +

                "\n" +
                "varying vec4 positionVarying;\n" +
                "varying vec2 tcoordVarying;\n" +

                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = matrix * position;\n" +
                "    tcoordVarying = (textureEffectMatrix * textureBaseMatrix * vec3(tcoord, 1.)).xy;\n" +
                "    positionVarying = position;\n" +
                "}\n" +

                "\n",

        	"\n" +
                "varying mediump vec2 tcoordVarying;\n" +
                "varying mediump vec4 positionVarying;\n" +
                "uniform samplerExternalOES s_texture;\n" +
                "uniform sampler2D s_ditherTexture;\n" +
                "uniform int color;\n" +
                "uniform highp mat3 ditherMatrix; // need highp or get artifacts\n" +

                "\n" +
                "void main()\n" +
                "{\n" +
                "    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
                "    mediump vec4 kernel = texture2D(s_ditherTexture, fract(ditherMatrix * vec3(positionVarying.xy, 1.)).xy);\n" +
                "    if (color == 0) {\n" +
                "        if (col.r+col.g+col.b > 3.*(kernel.r - .004))\n" +
                "            gl_FragColor = vec4(1., 1., 1., 1.);\n" +
                "        else\n" +
                "            gl_FragColor = vec4(0., 0., 0., 1.);\n" +
                "    } else {\n" +
                "        // in crosshatch, there are some blacks in kernel, so we subtract .004 to force FragColor to be white in that case\n" +
		"        mediump float br = kernel.r - .004;\n" +
                "//br *= 1.5;\n" +
                "        gl_FragColor = vec4(col.r > br ? 1. : 0.,\n" +
                "                            col.g > br ? 1. : 0.,\n" +
                "                            col.b > br ? 1. : 0.,\n" +
                "                            1.);\n" +
                "    }\n" +
                "}\n" +

                "\n");
    }
    
    DitherEffect(boolean _color, String textureFileName) {
        color = _color;
        ditherFileName = textureFileName;
    }
    
    String ditherTextureName() {
	return ditherFileName;
    }
    
    @Override
    boolean supportsHighResolution(boolean periodic) {
        return false;
    }
    
    @Override
    void loadMvpMatrix() {
        // Uses the source's y flip only when drawing into the source's own destination
        // framebuffer; any other bound framebuffer gets flip 1, meaning no flip.
        int flip = source().yFlip;
        int saveFrameBuffer[] = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, saveFrameBuffer, 0);
        if (source().destFrameBuffer != saveFrameBuffer[0])
            flip = 1;
        
        Mat4f.LoadIdentity(mvpMatrix);
        // With maxX and maxY at 1, the position attribute spans -1..1, which the dither matrix
        // depends on.
        maxY = 1;
        maxX = 1;
        // Element 5 is the y scale of the column-major matrix.
        mvpMatrix[5] = flip;
    }
    
    @Override
    void loadAttribs() {
        super.loadAttribs();
        GLES20.glUniform1i(shader.uniformWithName("s_ditherTexture"), 1);
        GLES20.glUniform1i(shader.uniformWithName("color"), (color) ? 1 : 0);
        // Until the pattern file has loaded, the texture and ditherMatrix are not set, and the
        // sampler and colour uniforms are the only ones updated.
        if (!ditherTexture.loaded())
            return;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ditherTexture.getName());
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        float dm[] = new float[9];
        float sc = scale;
        // In this column-major matrix, elements 0 and 4 scale and elements 6 and 7 translate, so
        // pattern x = (x+1)*width/(2*scale). For width 1080 and scale 8, x from -1 to 1 gives 0 to
        // 135 repeats, each 8 pixels wide; fract in the shader wraps the coordinate into the tile.
        dm[0] = dm[6] = (float) Math.floor(size.width)/(2*sc);
        dm[4] = dm[7] = size.height/(2*sc);
        dm[8] = 1;
        GLES20.glUniformMatrix3fv(shader.uniformWithName("ditherMatrix"), 1, false, dm, 0);
    }
    
    @Override
    void rotateBy(float x, float y) {
        // An upward or downward gesture scales the tile size exponentially: y=0.1 multiplies it by
        // about 0.905. The result is clamped to 1..400 pixels.
        scale *= (float) Math.exp(-y);
        if (scale < 1)
            scale = 1;
        if (scale > 400)
            scale = 400;
    }
    
    @Override
    void setup() {
        super.setup();
        // Tiles start 8 pixels wide, and the pattern texture comes from the file cache by name.
        scale = 8;
        ditherTexture = TextureFile.cachedTextureFile(ditherTextureName());
    }

}
