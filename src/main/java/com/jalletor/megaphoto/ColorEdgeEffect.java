/*
 * Renders the image with its gray part removed and bright lines added along edges. The vertex
 * shader prepares the texture coordinate and its eight neighbors, and the fragment shader combines
 * them.
 */
package com.jalletor.megaphoto;

public class ColorEdgeEffect extends StandardEffect {

    @Override
    void createShader() {
    	// The fragment shader sums r+g+b at each neighbor and applies 3×3 Sobel weights (1,2,1)
    	// across columns for gx and across rows for gy; a fifth of the gradient length is added as
    	// white. Subtracting the smallest channel strips gray, so (.8,.2,.2) becomes 1.3×(.6,0,0)
    	// = (.78,0,0) before edges, and a flat gray area turns black.
    	shader = Shader.createShader("Sketch", "ColorEdge",
    		"\nattribute vec4 position;\nattribute vec2 tcoord;\nuniform mat3 textureBaseMatrix;\nuniform mat3 textureEffectMatrix;\nuniform mat4 matrix;\nuniform vec2 downPixel;\nuniform vec2 rightPixel;\n\nvarying vec2 tcoordVarying;\nvarying vec4 tcoordDxUVarying;\nvarying vec4 tcoordLxRVarying;\nvarying vec4 tcoordULxDLVarying;\nvarying vec4 tcoordURxDRVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    vec2 tx = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n    tcoordVarying = tx;\n    tcoordDxUVarying = vec4(tx + downPixel, tx - downPixel);\n    tcoordLxRVarying = vec4(tx - rightPixel, tx + rightPixel);\n    tcoordULxDLVarying = vec4(tx - downPixel - rightPixel, tx + downPixel - rightPixel);\n    tcoordURxDRVarying = vec4(tx - downPixel + rightPixel, tx + downPixel + rightPixel);\n}\n\n",
    		"varying mediump vec2 tcoordVarying;\nvarying mediump vec4 tcoordDxUVarying;\nvarying mediump vec4 tcoordLxRVarying;\nvarying mediump vec4 tcoordULxDLVarying;\nvarying mediump vec4 tcoordURxDRVarying;\nuniform samplerExternalOES s_texture;\n\nmediump float getVal(mediump vec2 x)\n{\n    mediump vec4 qol = texture2D(s_texture, x);\n    return qol.r+qol.g+qol.b;\n}\n\nvoid main()\n{\n    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n    mediump float minval = min(col.r, min(col.g, col.b));\n    mediump float maxval = max(col.r, max(col.g, col.b));\n    mediump float g1 = getVal(tcoordULxDLVarying.rg);\n    mediump float g2 = getVal(tcoordULxDLVarying.ba);\n    mediump float g3 = getVal(tcoordURxDRVarying.rg);\n    mediump float g4 = getVal(tcoordURxDRVarying.ba);\n    mediump float g5 = getVal(tcoordLxRVarying.rg);\n    mediump float g6 = getVal(tcoordLxRVarying.ba);\n    mediump float g7 = getVal(tcoordDxUVarying.ba);\n    mediump float g8 = getVal(tcoordDxUVarying.rg);\n    mediump float gx = -g1-2.*g5-g2 + g3+2.*g6+g4;\n    mediump float gy = -g1-2.*g7-g3 + g2+2.*g8+g4;\n    mediump float val = length(vec2(gx, gy)) * .2;\n    gl_FragColor = 1.3*vec4(col.r-minval, col.g-minval, col.b-minval, 1.) + vec4(val, val, val, 0.);\n}\n");
    }

    @Override
    void loadAttribs() {
	super.loadAttribs();
	// Comes after the inherited setup; the vertex shader reads downPixel and rightPixel to place
	// the neighbor samples.
	loadDownAndRightPixel();
    }

    @Override
    boolean needsPreRender() {
	// True only when the input is a CameraSource.
	return source() instanceof CameraSource;
    }
}
