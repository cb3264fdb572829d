/*
 * Stand-in for VTM's org.oscim.renderer.GLMatrix (vtm 0.6.0): the real class keeps its 4x4
 * matrix in memory of the native "vtm-jni" library, which no JVM host here has, and the map's
 * viewport makes these matrices as soon as an org.oscim.map.Map is created. This one keeps the
 * matrix in a float array, column-major as OpenGL reads it, and does its sums with
 * android.opengl.Matrix. It has what the map's viewport and view controller call; the GL
 * renderers' calls (uniforms, depth offset) are left out, as no GL frame is drawn here.
 */
package org.oscim.renderer;

import android.opengl.Matrix;

public class GLMatrix {

    private final float[] m = new float[16];
    private final float[] tmp = new float[16];

    public void set(float[] values) {
        System.arraycopy(values, 0, m, 0, 16);
    }

    public void get(float[] values) {
        System.arraycopy(m, 0, values, 0, 16);
    }

    public void copy(GLMatrix other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    /** Projects the point (x, y, z) in vec3 through this matrix, dividing by w. */
    public void prj(float[] vec3) {
        float x = vec3[0], y = vec3[1], z = vec3[2];
        float w = 1f / (m[3] * x + m[7] * y + m[11] * z + m[15]);
        vec3[0] = (m[0] * x + m[4] * y + m[8] * z + m[12]) * w;
        vec3[1] = (m[1] * x + m[5] * y + m[9] * z + m[13]) * w;
        vec3[2] = (m[2] * x + m[6] * y + m[10] * z + m[14]) * w;
    }

    /** this = this * rhs */
    public void multiplyRhs(GLMatrix rhs) {
        System.arraycopy(m, 0, tmp, 0, 16);
        Matrix.multiplyMM(m, 0, tmp, 0, rhs.m, 0);
    }

    /** this = lhs * this */
    public void multiplyLhs(GLMatrix lhs) {
        System.arraycopy(m, 0, tmp, 0, 16);
        Matrix.multiplyMM(m, 0, lhs.m, 0, tmp, 0);
    }

    /** this = lhs * rhs; this must be neither of them. */
    public void multiplyMM(GLMatrix lhs, GLMatrix rhs) {
        Matrix.multiplyMM(m, 0, lhs.m, 0, rhs.m, 0);
    }

    /** A rotation by a degrees around the axis (x, y, z). */
    public void setRotation(float a, float x, float y, float z) {
        Matrix.setRotateM(m, 0, a, x, y, z);
    }

    public void setTranslation(float x, float y, float z) {
        Matrix.setIdentityM(m, 0);
        m[12] = x;
        m[13] = y;
        m[14] = z;
    }

    public void setScale(float x, float y, float z) {
        Matrix.setIdentityM(m, 0);
        m[0] = x;
        m[5] = y;
        m[10] = z;
    }

    public static void frustumM(float[] m, int offset, float left, float right, float bottom,
            float top, float near, float far) {
        Matrix.frustumM(m, offset, left, right, bottom, top, near, far);
    }

    public static boolean invertM(float[] mInv, int mInvOffset, float[] m, int mOffset) {
        return Matrix.invertM(mInv, mInvOffset, m, mOffset);
    }
}
