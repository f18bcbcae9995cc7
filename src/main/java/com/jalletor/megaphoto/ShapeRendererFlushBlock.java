/*
 * Receives each batch of triangles that ShapeRenderer flushes from its buffers.
 */
package com.jalletor.megaphoto;

interface ShapeRendererFlushBlock {
    void flushBlock(int count, float[] verts, float[] tcoords);
}
