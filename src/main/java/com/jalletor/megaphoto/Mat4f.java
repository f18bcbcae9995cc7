/*
 * Column-major 4x4 float matrix helpers for OpenGL, each matrix a 16-element array with the
 * translation in elements 12 to 14. Every Load method overwrites all 16 elements of its target
 * with a fresh transform. The rotation and translation InPlace methods build such a transform in a
 * new array and post-multiply it onto the given matrix through MultiplyMat4fInPlace, so the
 * transform added last acts on vertices first. MultiplyVec applies a finished matrix to a
 * four-element vector.
 */
package com.jalletor.megaphoto;

public class Mat4f {
    static float[] Identity = {
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 0f, 0f, 1f
    };
    
    /**
     * Copies all 16 elements from m into res; the destination comes first.
     */
    static void Copy(float[] res, float[] m) {
        for (int i = 0; i != 16; i++)
            res[i] = m[i];
    }
    
    /**
     * Rotation by rad radians about an arbitrary axis. The axis is normalized first, so its length
     * does not matter, but a zero vector makes every component 0/0 = NaN. Example: axis (0,0,1)
     * with π/2 gives result[1] = 1 and result[4] = -1, the same as LoadZRotation(π/2).
     */
    static void LoadAxisRotation(float rad, float[] vecXYZ, float[] result) {
        float magnitude = (float)Math.sqrt(vecXYZ[0]*vecXYZ[0] + vecXYZ[1]*vecXYZ[1] + vecXYZ[2]*vecXYZ[2]);
        float x = vecXYZ[0] / magnitude;
        float y = vecXYZ[1] / magnitude;
        float z = vecXYZ[2] / magnitude;
        
        float c = (float)Math.cos(rad);
        float s = (float)Math.sin(rad);
        float omc = 1f-c;
    
        // Each group of four is one column, so result[0..2] is where the x axis goes.
        result[ 0] = c+x*x*omc; result[ 1] = x*y*omc+z*s; result[ 2] = z*x*omc-y*s; result[ 3] = 0f;
        result[ 4] = x*y*omc-z*s; result[ 5] = c+y*y*omc; result[ 6] = y*z*omc+x*s; result[ 7] = 0f;
        result[ 8] = x*z*omc+y*s; result[ 9] = y*z*omc-x*s; result[10] = z*z*omc+c; result[11] = 0f;
        result[12] = 0f; result[13] = 0f; result[14] = 0f; result[15] = 1f;
    }
    
    static void LoadIdentity(float[] matrix) {
        matrix[0] = 1.0f;
        matrix[1] = 0.0f;
        matrix[2] = 0.0f;
        matrix[3] = 0.0f;
        
        matrix[4] = 0.0f;
        matrix[5] = 1.0f;
        matrix[6] = 0.0f;
        matrix[7] = 0.0f;
        
        matrix[8] = 0.0f;
        matrix[9] = 0.0f;
        matrix[10] = 1.0f;
        matrix[11] = 0.0f;
        
        matrix[12] = 0.0f;
        matrix[13] = 0.0f;
        matrix[14] = 0.0f;
        matrix[15] = 1.0f;
    }
    
    /**
     * Orthographic projection mapping x from left to right, y from bottom to top and z from -near
     * to -far onto -1..1. Equal bounds on any axis divide by zero. Example: left -1, right 1 gives
     * result[0] = 1 and tx = 0.
     */
    static void LoadOrtho(float left, float right, float bottom, float top, float near, float far, float result[]) {
        float r_l = right - left;
        float t_b = top - bottom;
        float f_n = far - near;
        float tx = -(right + left) / r_l;
        float ty = -(top + bottom) / t_b;
        float tz = -(far + near) / f_n;
    
        result[0] = 2.0f / r_l;
        result[1] = 0.0f;
        result[2] = 0.0f;
        result[3] = 0.0f;
    
        result[4] = 0.0f;
        result[5] = 2.0f / t_b;
        result[6] = 0.0f;
        result[7] = 0.0f;
    
        result[8] = 0.0f;
        result[9] = 0.0f;
        result[10] = -2.0f / f_n;
        result[11] = 0.0f;
    
        result[12] = tx;
        result[13] = ty;
        result[14] = tz;
        result[15] = 1.0f;
    }

    /**
     * Perspective projection; result[11] = -1 makes clip w equal -z, so visible points have
     * negative z. With π/4, near 1 and far 100: cotan = 1/tan(π/8) ≈ 2.414, result[10] = -101/99 ≈
     * -1.020 and result[14] = -200/99 ≈ -2.020, so z = -1 maps to depth -1 and z = -100 to 1.
     */
    static void LoadPerspective(float fovyRadians, float aspect, float nearZ, float farZ, float result[]) {
        float cotan = 1.0f / (float)Math.tan(fovyRadians / 2.0f);

        // aspect is width over height, so x is narrowed to keep pixels square.
        result[0] = cotan / aspect;
        result[1] = 0.0f;
        result[2] = 0.0f;
        result[3] = 0.0f;

        result[4] = 0.0f;
        result[5] = cotan;
        result[6] = 0.0f;
        result[7] = 0.0f;

        result[8] = 0.0f;
        result[9] = 0.0f;
        result[10] = (farZ + nearZ) / (nearZ - farZ);
        result[11] = -1.0f;

        result[12] = 0.0f;
        result[13] = 0.0f;
        result[14] = (2.0f * farZ * nearZ) / (nearZ - farZ);
        result[15] = 0.0f;
    }
    
    /**
     * Uniform scale on x, y and z; the target comes first here, unlike most Load methods.
     */
    static void LoadScale(float[] matrix, float scale) {
        matrix[0] = scale;
        matrix[1] = 0.0f;
        matrix[2] = 0.0f;
        matrix[3] = 0.0f;
        matrix[4] = 0.0f;
        matrix[5] = scale;
        matrix[6] = 0.0f;
        matrix[7] = 0.0f;
        matrix[8] = 0.0f;
        matrix[9] = 0.0f;
        matrix[10] = scale;
        matrix[11] = 0.0f;
        matrix[12] = 0.0f;
        matrix[13] = 0.0f;
        matrix[14] = 0.0f;
        matrix[15] = 1.0f;
    }
    
    /**
     * Per-axis scale from scaleXYZ[0..2], target first as in LoadScale.
     */
    static void LoadScaleFromVec(float[] result, float[] scaleXYZ) {
        result[0] = scaleXYZ[0];
        result[1] = 0.0f;
        result[2] = 0.0f;
        result[3] = 0.0f;
    
        result[4] = 0.0f;
        result[5] = scaleXYZ[1];
        result[6] = 0.0f;
        result[7] = 0.0f;
    
        result[8] = 0.0f;
        result[9] = 0.0f;
        result[10] = scaleXYZ[2];
        result[11] = 0.0f;
    
        result[12] = 0.0f;
        result[13] = 0.0f;
        result[14] = 0.0f;
        result[15] = 1.0f;
    }
    
    /**
     * The offset goes in the fourth column, elements 12 to 14.
     */
    static void LoadTranslation(float tx, float ty, float tz, float[] matrix) {
        matrix[0] = 1.0f;
        matrix[1] = 0.0f;
        matrix[2] = 0.0f;
        matrix[3] = 0.0f;
        
        matrix[4] = 0.0f;
        matrix[5] = 1.0f;
        matrix[6] = 0.0f;
        matrix[7] = 0.0f;
        
        matrix[8] = 0.0f;
        matrix[9] = 0.0f;
        matrix[10] = 1.0f;
        matrix[11] = 0.0f;
        
        matrix[12] = tx;
        matrix[13] = ty;
        matrix[14] = tz;
        matrix[15] = 1.0f;
    }
    
    /**
     * The angle goes straight to Math.cos and Math.sin, so it is in radians; a positive angle
     * turns +y toward +z.
     */
    static void LoadXRotation(float degRadAngle, float[] result) {
        float c = (float)Math.cos(degRadAngle);
        float s = (float)Math.sin(degRadAngle);
        
        result[0] = 1.0f;
        result[1] = 0.0f;
        result[2] = 0.0f;
        result[3] = 0.0f;
        
        result[4] = 0.0f;
        result[5] = c;
        result[6] = s;
        result[7] = 0.0f;
        
        result[8] = 0.0f;
        result[9] = -s;
        result[10] = c;
        result[11] = 0.0f;
        
        result[12] = 0.0f;
        result[13] = 0.0f;
        result[14] = 0.0f;
        result[15] = 1.0f;
    }
    
    /**
     * Column 2 is (s, 0, c), so a positive angle turns +z toward +x.
     */
    static void LoadYRotation(float degRadAngle, float[] result) {
        float c = (float)Math.cos(degRadAngle);
        float s = (float)Math.sin(degRadAngle);
    
        result[0] = c;
        result[1] = 0.0f;
        result[2] = -s;
        result[3] = 0.0f;
    
        result[4] = 0.0f;
        result[5] = 1.0f;
        result[6] = 0.0f;
        result[7] = 0.0f;
    
        result[8] = s;
        result[9] = 0.0f;
        result[10] = c;
        result[11] = 0.0f;
    
        result[12] = 0.0f;
        result[13] = 0.0f;
        result[14] = 0.0f;
        result[15] = 1.0f;
    }
    
    /**
     * A positive angle turns +x toward +y.
     */
    static void LoadZRotation(float degRadAngle, float[] result) {
        float c = (float)Math.cos(degRadAngle);
        float s = (float)Math.sin(degRadAngle);
    
        result[0] = c;
        result[1] = s;
        result[2] = 0.0f;
        result[3] = 0.0f;
    
        result[4] = -s;
        result[5] = c;
        result[6] = 0.0f;
        result[7] = 0.0f;
    
        result[8] = 0.0f;
        result[9] = 0.0f;
        result[10] = 1.0f;
        result[11] = 0.0f;
    
        result[12] = 0.0f;
        result[13] = 0.0f;
        result[14] = 0.0f;
        result[15] = 1.0f;
    }
    
    /**
     * matrix becomes matrix * R, so R acts on vertices before what matrix already held; a new
     * 16-float array is allocated per call.
     */
    static void MultAxisRotationInPlace(float[] matrix, float[] vecXYZ, float degRadAngle) {
        float[] m = new float[16];
        LoadAxisRotation(degRadAngle, vecXYZ, m);
        MultiplyMat4fInPlace(matrix, m);
    }
    
    /**
     * Scales columns 0 to 2 in place, equal to matrix * diag(x, y, z, 1) without allocating;
     * column 3, the translation, keeps its value.
     */
    static void MultScaleInPlace(float[] matrix, float x, float y, float z) {
        matrix[0] *= x; matrix[1] *= x; matrix[2] *= x; matrix[3] *= x;
        matrix[4] *= y; matrix[5] *= y; matrix[6] *= y; matrix[7] *= y;
        matrix[8] *= z; matrix[9] *= z; matrix[10] *= z; matrix[11] *= z;
    }
    
    /**
     * Post-multiplies, so vertices are moved before the existing transform applies.
     */
    static void MultTranslationInPlace(float[] matrix, float x, float y, float z) {
        float[] m = new float[16];
        LoadTranslation(x, y, z, m);
        MultiplyMat4fInPlace(matrix, m);
    }
    
    /**
     * Same post-multiply order: the x rotation acts on vertices first.
     */
    static void MultXRotationInPlace(float[] matrix, float degRadAngle) {
        float[] m = new float[16];
        LoadXRotation(degRadAngle, m);
        MultiplyMat4fInPlace(matrix, m);
    }
    
    /**
     * Same order, for the y rotation.
     */
    static void MultYRotationInPlace(float[] matrix, float degRadAngle) {
        float[] m = new float[16];
        LoadYRotation(degRadAngle, m);
        MultiplyMat4fInPlace(matrix, m);
    }
    
    /**
     * Same order, for the z rotation.
     */
    static void MultZRotationInPlace(float[] matrix, float degRadAngle) {
        float[] m = new float[16];
        LoadZRotation(degRadAngle, m);
        MultiplyMat4fInPlace(matrix, m);
    }
    
    /**
     * result = left * right: element 4c + r is row r of left dotted with column c of right. All
     * sixteen sums go into locals before anything is written, so result may be the same array as
     * either input.
     */
    static void MultiplyMat4f(float[] leftMat4f, float[] rightMat4f, float[] result) {
        float tmp0 = leftMat4f[0] * rightMat4f[0] +
                leftMat4f[4] * rightMat4f[1] +
                leftMat4f[8] * rightMat4f[2] +
                leftMat4f[12] * rightMat4f[3];
        float tmp1 = leftMat4f[1] * rightMat4f[0] +
                leftMat4f[5] * rightMat4f[1] +
                leftMat4f[9] * rightMat4f[2] +
                leftMat4f[13] * rightMat4f[3];
        float tmp2 = leftMat4f[2] * rightMat4f[0] +
                leftMat4f[6] * rightMat4f[1] +
                leftMat4f[10] * rightMat4f[2] +
                leftMat4f[14] * rightMat4f[3];
        float tmp3 = leftMat4f[3] * rightMat4f[0] +
                leftMat4f[7] * rightMat4f[1] +
                leftMat4f[11] * rightMat4f[2] +
                leftMat4f[15] * rightMat4f[3];
        
        float tmp4 = leftMat4f[0] * rightMat4f[4] +
                leftMat4f[4] * rightMat4f[5] +
                leftMat4f[8] * rightMat4f[6] +
                leftMat4f[12] * rightMat4f[7];
        float tmp5 = leftMat4f[1] * rightMat4f[4] +
                leftMat4f[5] * rightMat4f[5] +
                leftMat4f[9] * rightMat4f[6] +
                leftMat4f[13] * rightMat4f[7];
        float tmp6 = leftMat4f[2] * rightMat4f[4] +
                leftMat4f[6] * rightMat4f[5] +
                leftMat4f[10] * rightMat4f[6] +
                leftMat4f[14] * rightMat4f[7];
        float tmp7 = leftMat4f[3] * rightMat4f[4] +
                leftMat4f[7] * rightMat4f[5] +
                leftMat4f[11] * rightMat4f[6] +
                leftMat4f[15] * rightMat4f[7];
        
        float tmp8 = leftMat4f[0] * rightMat4f[8] +
                leftMat4f[4] * rightMat4f[9] +
                leftMat4f[8] * rightMat4f[10] +
                leftMat4f[12] * rightMat4f[11];
        float tmp9 = leftMat4f[1] * rightMat4f[8] +
                leftMat4f[5] * rightMat4f[9] +
                leftMat4f[9] * rightMat4f[10] +
                leftMat4f[13] * rightMat4f[11];
        
        float tmp10 = leftMat4f[2] * rightMat4f[8] +
                leftMat4f[6] * rightMat4f[9] +
                leftMat4f[10] * rightMat4f[10] +
                leftMat4f[14] * rightMat4f[11];
        float tmp11 = leftMat4f[3] * rightMat4f[8] +
                leftMat4f[7] * rightMat4f[9] +
                leftMat4f[11] * rightMat4f[10] +
                leftMat4f[15] * rightMat4f[11];
        
        
        float tmp12 = leftMat4f[0] * rightMat4f[12] +
                leftMat4f[4] * rightMat4f[13] +
                leftMat4f[8] * rightMat4f[14] +
                leftMat4f[12] * rightMat4f[15];
        float tmp13 = leftMat4f[1] * rightMat4f[12] +
                leftMat4f[5] * rightMat4f[13] +
                leftMat4f[9] * rightMat4f[14] +
                leftMat4f[13] * rightMat4f[15];
        float tmp14 = leftMat4f[2] * rightMat4f[12] +
                leftMat4f[6] * rightMat4f[13] +
                leftMat4f[10] * rightMat4f[14] +
                leftMat4f[14] * rightMat4f[15];
        float tmp15 = leftMat4f[3] * rightMat4f[12] +
                leftMat4f[7] * rightMat4f[13] +
                leftMat4f[11] * rightMat4f[14] +
                leftMat4f[15] * rightMat4f[15];
        
        // Writing only after every sum exists is what lets result alias an input.
        result[0] = tmp0;
        result[1] = tmp1;
        result[2] = tmp2;
        result[3] = tmp3;
        result[4] = tmp4;
        result[5] = tmp5;
        result[6] = tmp6;
        result[7] = tmp7;
        result[8] = tmp8;
        result[9] = tmp9;
        result[10] = tmp10;
        result[11] = tmp11;
        result[12] = tmp12;
        result[13] = tmp13;
        result[14] = tmp14;
        result[15] = tmp15;
    }
    
    /**
     * leftMat4f becomes leftMat4f * rightMat4f by way of a scratch array.
     */
    static void MultiplyMat4fInPlace(float[] leftMat4f, float[] rightMat4f) {
        float temp[] = new float[16];
        MultiplyMat4f(leftMat4f, rightMat4f, temp);
        Copy(leftMat4f, temp);
    }
    
    /**
     * result = mat * vec; only vec[3] scales the translation column, so it is 1 for a point and 0
     * for a direction. Elements are written while vec is still being read, so result must not be
     * vec.
     */
    static void MultiplyVec(float[] mat, float[] vec, float[] result) {
        result[0] = vec[0] * mat[0] +
                vec[1] * mat[4] +
                vec[2] * mat[8] +
                vec[3] * mat[12];
        
        result[1] = vec[0] * mat[1]  +
                vec[1] * mat[5]  +
                vec[2] * mat[9]  +
                vec[3] * mat[13];
        
        result[2] = vec[0] * mat[2]  +
                vec[1] * mat[6]  +
                vec[2] * mat[10] +
                vec[3] * mat[14];
        
        result[3] = vec[0] * mat[3]  +
                vec[1] * mat[7]  +
                vec[2] * mat[11] +
                vec[3] * mat[15];
    }
}
