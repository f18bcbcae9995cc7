/*
 * Column-major 3x3 float matrix helpers on nine-element arrays, where element 3*c + r is row r of
 * column c. LoadIdentity copies from the shared Identity array, MultiplyMat3f composes two
 * matrices and MultiplyVec3f transforms a three-element vector.
 */
package com.jalletor.megaphoto;

public class Mat3f {
    /**
     * Shared source for LoadIdentity; writing into it would alter every later identity load.
     */
    static float[] Identity = {
        1f, 0f, 0f,
        0f, 1f, 0f,
        0f, 0f, 1f,
    };
    
    static void LoadIdentity(float[] matrix) {
        System.arraycopy(Identity, 0, matrix, 0, 9);
    }

    /**
     * result = left * right; entries are written while the inputs are still being read, so result
     * must be a different array from both.
     */
    static void MultiplyMat3f(float[] leftMat3f, float[] rightMat3f, float[] result) {
        result[0] = leftMat3f[0] * rightMat3f[0] +
                leftMat3f[3] * rightMat3f[1] +
                leftMat3f[6] * rightMat3f[2];
        result[1] = leftMat3f[1] * rightMat3f[0] +
                leftMat3f[4] * rightMat3f[1] +
                leftMat3f[7] * rightMat3f[2];
        result[2] = leftMat3f[2] * rightMat3f[0] +
                leftMat3f[5] * rightMat3f[1] +
                leftMat3f[8] * rightMat3f[2];
    
        result[3] = leftMat3f[0] * rightMat3f[3] +
                leftMat3f[3] * rightMat3f[4] +
                leftMat3f[6] * rightMat3f[5];
        result[4] = leftMat3f[1] * rightMat3f[3] +
                leftMat3f[4] * rightMat3f[4] +
                leftMat3f[7] * rightMat3f[5];
        result[5] = leftMat3f[2] * rightMat3f[3] +
                leftMat3f[5] * rightMat3f[4] +
                leftMat3f[8] * rightMat3f[5];
    
        result[6] = leftMat3f[0] * rightMat3f[6] +
                leftMat3f[3] * rightMat3f[7] +
                leftMat3f[6] * rightMat3f[8];
        result[7] = leftMat3f[1] * rightMat3f[6] +
                leftMat3f[4] * rightMat3f[7] +
                leftMat3f[7] * rightMat3f[8];
        result[8] = leftMat3f[2] * rightMat3f[6] +
                leftMat3f[5] * rightMat3f[7] +
                leftMat3f[8] * rightMat3f[8];
    }
    
    /**
     * result = matrix * vec, written element by element, so result must not be vec.
     */
    static void MultiplyVec3f(float[] matrix3f, float vec[], float result[]) {
        result[0] = matrix3f[0] * vec[0] +
                matrix3f[3] * vec[1] +
                matrix3f[6] * vec[2];
        result[1] = matrix3f[1] * vec[0] +
                matrix3f[4] * vec[1] +
                matrix3f[7] * vec[2];
        result[2] = matrix3f[2] * vec[0] +
                matrix3f[5] * vec[1] +
                matrix3f[8] * vec[2];
    }
}
