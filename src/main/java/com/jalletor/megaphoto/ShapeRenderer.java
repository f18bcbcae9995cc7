/*
 * Batches textured triangles into two fixed 1000-float buffers and passes each full batch to a
 * ShapeRendererFlushBlock. drawCircle, drawPolygon and drawStar each build a triangle fan around a
 * center and hand it to addTriangles, which copies triangle by triangle and flushes when another
 * would not fit. setBlock must be called before drawing, and finish after the last shape, to flush
 * the partial batch.
 */
package com.jalletor.megaphoto;

class ShapeRenderer {
    ShapeRendererFlushBlock block;
    int tptr, vptr;
    final int SR_FLOATCOUNT = 1000;
    float[] vertbuf, tcoordbuf;
    /**
     * Floats per triangle, vsize per vertex; the draw methods lay out 9-float triangles, so they
     * line up with addTriangles only when vsize is 3.
     */
    int triangleSize;

    ShapeRenderer(int vsize) {
	vertbuf = new float[SR_FLOATCOUNT];
	tcoordbuf = new float[SR_FLOATCOUNT];
	triangleSize = vsize*3;
    }

    /**
     * tcoords holds 6 floats (three u,v pairs) per triangle. The fit test runs after each copy:
     * with triangleSize 9, vptr reaches 999 after 111 triangles, 999+9 exceeds 1000, so those 111
     * are flushed and both positions reset.
     */
    void addTriangles(float[] coords, float[] tcoords, int cnt) {
	int i;
	for (i = 0; i != cnt; i++) {
	    System.arraycopy(coords, triangleSize*i, vertbuf, vptr,
		    triangleSize);
	    System.arraycopy(tcoords, 6*i, tcoordbuf, tptr, 6);
	    vptr += triangleSize;
	    tptr += 6;
	    if (vptr+triangleSize > SR_FLOATCOUNT) {
		int vnumtri = vptr/triangleSize;
		block.flushBlock(vnumtri, vertbuf, tcoordbuf);
		tptr = 0;
		vptr = 0;
	    }
	}
    }

    /**
     * Each of the 60 fan triangles is laid out as center, rim point i, rim point i+1, which is 9
     * position floats and 6 texture floats.
     */
    void drawCircle(CGPoint p, float radius, float texSize,
	    float angle, int mode, float[] tcoordMatrix, float depth) {
	float vertices[] = new float[3*3*60];
	float texcoords[] = new float[60*6];
	int i;
	int pos = 0;

	final int numPoints = 60;

	// Texture-space rim radii from entries 2 and 5 of tcoordMatrix; an entry of 1 with texSize 1
	// gives 0.5, so u spans 0 to 1 across the circle.
	float wnew = (tcoordMatrix[2]-.5f)*texSize;
	float hnew = (tcoordMatrix[5]-.5f)*texSize;

	// mode 2 tilts the shape around the vertical axis; otherwise the texture is rotated
	float c = 1, s = 0;
	// Outside mode 2 the offset goes only into the texture angle a1, so the outline stays put and
	// the image turns inside it.
	float adj = 0;
	if (mode == 2) {
	    c = (float) Math.cos(angle);
	    s = (float) Math.sin(angle);
	} else
	    adj = angle;

	for (i = 0; i != numPoints; i++) {
	    float a0 = 6.2831853f*i/numPoints;
	    float c0 = (float) Math.cos(a0);
	    float s0 = (float) Math.sin(a0);

	    float a1 = a0+adj;
	    float c1 = (float) Math.cos(a1);
	    float s1 = (float) Math.sin(a1);

	    float pa = c0*radius*c+p.x;
	    float pb = s0*radius+p.y;
	    float pc = depth-c0*radius*s;

	    vertices[pos  ] = p.x;
	    vertices[pos+1] = p.y;
	    vertices[pos+2] = depth;
	    vertices[pos+3] = pa;
	    vertices[pos+4] = pb;
	    vertices[pos+5] = pc;
	    // The current rim point is also the previous triangle's third vertex, so it is written 3
	    // floats back; the first triangle's third vertex is filled after the loop from rim point
	    // 0.
	    if (i > 0) {
		int i0 = pos-3;
		vertices[i0++] = pa;
		vertices[i0++] = pb;
		vertices[i0++] = pc;
	    }
	    pos += 9;

	    int tpos = 6*i;
	    texcoords[tpos  ] = .5f;
	    texcoords[tpos+1] = .5f;
	    texcoords[tpos+2] = 0.5f + c1*wnew;
	    texcoords[tpos+3] = 0.5f - s1*hnew;
	    if (i > 0) {
		texcoords[tpos-2] = texcoords[tpos+2];
		texcoords[tpos-1] = texcoords[tpos+3];
	    }
	}

	// last triangle to complete circle
	int v0 = pos-3;
	vertices[v0++] = vertices[3];
	vertices[v0++] = vertices[4];
	vertices[v0++] = vertices[5];

	int t0 = 6*i-2;
	texcoords[t0  ] = texcoords[2];
	texcoords[t0+1] = texcoords[3];

        addTriangles(vertices, texcoords, numPoints);
    }

    /**
     * sides must be positive: with 0 the closing step would index before the start of the arrays.
     */
    void drawPolygon(CGPoint p, float radius, float texSize,
	    float angle, int mode, float[] tcoordMatrix, float depth,
	    int sides) {
	int numPoints = sides;
	float vertices[] = new float[3*3*numPoints];
	float texcoords[] = new float[numPoints*6];
	int i;
	int pos = 0;
        
	float wnew = (tcoordMatrix[2]-.5f)*texSize;
	float hnew = (tcoordMatrix[5]-.5f)*texSize;

	// mode 2 tilts the shape around the vertical axis; otherwise the shape is rotated
	float c = 1, s = 0;
	float adj = 0;
	if (mode == 2) {
	    c = (float) Math.cos(angle);
	    s = (float) Math.sin(angle);
	} else
	    adj = angle;

	for (i = 0; i != numPoints; i++) {
	    // Unlike drawCircle, adj turns the vertex angle itself, and the texture uses that same
	    // angle, so the outline turns over an unrotated image.
	    float a0 = 6.2831853f*i/numPoints+adj;
	    float c0 = (float) Math.cos(a0);
	    float s0 = (float) Math.sin(a0);

	    float pa = c0*radius*c+p.x;
	    float pb = s0*radius+p.y;
	    float pc = depth-c0*radius*s;

	    vertices[pos  ] = p.x;
	    vertices[pos+1] = p.y;
	    vertices[pos+2] = depth;
	    vertices[pos+3] = pa;
	    vertices[pos+4] = pb;
	    vertices[pos+5] = pc;
	    if (i > 0) {
		int i0 = pos-3;
		vertices[i0++] = pa;
		vertices[i0++] = pb;
		vertices[i0++] = pc;
	    }
	    pos += 9;

	    int tpos = 6*i;
	    texcoords[tpos  ] = .5f;
	    texcoords[tpos+1] = .5f;
	    texcoords[tpos+2] = 0.5f + c0*wnew;
	    texcoords[tpos+3] = 0.5f - s0*hnew;
	    if (i > 0) {
		texcoords[tpos-2] = texcoords[tpos+2];
		texcoords[tpos-1] = texcoords[tpos+3];
	    }
	}

	// last triangle to complete the shape
	int v0 = pos-3;
	vertices[v0++] = vertices[3];
	vertices[v0++] = vertices[4];
	vertices[v0++] = vertices[5];

	int t0 = 6*i-2;
	texcoords[t0  ] = texcoords[2];
	texcoords[t0+1] = texcoords[3];

        addTriangles(vertices, texcoords, numPoints);
    }

    void drawStar(CGPoint p, float radius, float texSize,
	    float angle, int mode, float[] tcoordMatrix, float depth) {
	final int numPoints = 10;
	float vertices[] = new float[3*3*numPoints];
	float texcoords[] = new float[numPoints*6];
	int i;
	int pos = 0;
        
	float wnew = (tcoordMatrix[2]-.5f)*texSize;
	float hnew = (tcoordMatrix[5]-.5f)*texSize;

	// mode 2 tilts the shape around the vertical axis; otherwise the shape is rotated
	float c = 1, s = 0;
	float adj = 0;
	if (mode == 2) {
	    c = (float) Math.cos(angle);
	    s = (float) Math.sin(angle);
	} else
	    adj = angle;

	for (i = 0; i != numPoints; i++) {
	    // The quarter-turn start puts point 0, an outer tip, straight up; the even points are the
	    // five tips.
	    float a0 = 1.5707963f+6.2831853f*i/numPoints+adj;
	    // odd points are the inner corners of the star
	    float ratio3 = (i % 2 > 0) ? 0.38194436f : 1f;
	    float c0 = (float) Math.cos(a0);
	    float s0 = (float) Math.sin(a0);

	    float pa = radius*ratio3*c0*c+p.x;
	    float pb = radius*ratio3*s0+p.y;
	    float pc = depth-radius*ratio3*c0*s;

	    vertices[pos  ] = p.x;
	    vertices[pos+1] = p.y;
	    vertices[pos+2] = depth;
	    vertices[pos+3] = pa;
	    vertices[pos+4] = pb;
	    vertices[pos+5] = pc;
	    if (i > 0) {
		int i0 = pos-3;
		vertices[i0++] = pa;
		vertices[i0++] = pb;
		vertices[i0++] = pc;
	    }
	    pos += 9;

	    int tpos = 6*i;
	    texcoords[tpos  ] = .5f;
	    texcoords[tpos+1] = .5f;
	    texcoords[tpos+2] = 0.5f + wnew*ratio3*c0;
	    texcoords[tpos+3] = 0.5f - hnew*ratio3*s0;
	    if (i > 0) {
		texcoords[tpos-2] = texcoords[tpos+2];
		texcoords[tpos-1] = texcoords[tpos+3];
	    }
	}

	// last triangle to complete the shape
	int v0 = pos-3;
	vertices[v0++] = vertices[3];
	vertices[v0++] = vertices[4];
	vertices[v0++] = vertices[5];

	int t0 = 6*i-2;
	texcoords[t0  ] = texcoords[2];
	texcoords[t0+1] = texcoords[3];

        addTriangles(vertices, texcoords, numPoints);
    }

    /**
     * Flushes the remainder, possibly zero triangles; the buffers are passed whole, so only the
     * first count triangles hold current data.
     */
    void finish() {
	block.flushBlock(vptr/triangleSize, vertbuf, tcoordbuf);
	tptr = vptr = 0;
    }

    void setBlock(ShapeRendererFlushBlock b) {
	block = b;
    }
}
