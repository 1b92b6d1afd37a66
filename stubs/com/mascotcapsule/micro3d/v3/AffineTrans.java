// Stand-in for the phone's 3D library (MascotCapsule micro3d v3): it holds the data the game
// gives it and does the small matrix maths, but draws nothing. Only the members the game calls.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {

    // 3x4 matrix, 4096 = 1.0; column 3 is the translation.
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
    }

    public void setIdentity() {
        m00 = 4096; m01 = 0; m02 = 0; m03 = 0;
        m10 = 0; m11 = 4096; m12 = 0; m13 = 0;
        m20 = 0; m21 = 0; m22 = 4096; m23 = 0;
    }

    // Rotation about Y by r (4096 = a full turn); the translation is kept.
    public void rotationY(int r) {
        double a = r * Math.PI / 2048;
        int c = (int) Math.round(Math.cos(a) * 4096);
        int s = (int) Math.round(Math.sin(a) * 4096);
        m00 = c; m01 = 0; m02 = s;
        m10 = 0; m11 = 4096; m12 = 0;
        m20 = -s; m21 = 0; m22 = c;
    }

    public void set(AffineTrans a) {
        m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
        m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
        m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
    }

    // this = this * a
    public void mul(AffineTrans a) {
        int r00 = m00 * a.m00 + m01 * a.m10 + m02 * a.m20 >> 12;
        int r01 = m00 * a.m01 + m01 * a.m11 + m02 * a.m21 >> 12;
        int r02 = m00 * a.m02 + m01 * a.m12 + m02 * a.m22 >> 12;
        int r03 = (m00 * a.m03 + m01 * a.m13 + m02 * a.m23 >> 12) + m03;
        int r10 = m10 * a.m00 + m11 * a.m10 + m12 * a.m20 >> 12;
        int r11 = m10 * a.m01 + m11 * a.m11 + m12 * a.m21 >> 12;
        int r12 = m10 * a.m02 + m11 * a.m12 + m12 * a.m22 >> 12;
        int r13 = (m10 * a.m03 + m11 * a.m13 + m12 * a.m23 >> 12) + m13;
        int r20 = m20 * a.m00 + m21 * a.m10 + m22 * a.m20 >> 12;
        int r21 = m20 * a.m01 + m21 * a.m11 + m22 * a.m21 >> 12;
        int r22 = m20 * a.m02 + m21 * a.m12 + m22 * a.m22 >> 12;
        int r23 = (m20 * a.m03 + m21 * a.m13 + m22 * a.m23 >> 12) + m23;
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
    }

    // View transform of a camera at pos looking along look, with up as the up direction.
    public void lookAt(Vector3D pos, Vector3D look, Vector3D up) {
        double[] z = unit(-look.x, -look.y, -look.z);
        double[] x = unit(up.y * z[2] - up.z * z[1], up.z * z[0] - up.x * z[2], up.x * z[1] - up.y * z[0]);
        double[] y = {z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0]};
        m00 = (int) Math.round(x[0] * 4096); m01 = (int) Math.round(x[1] * 4096); m02 = (int) Math.round(x[2] * 4096);
        m10 = (int) Math.round(y[0] * 4096); m11 = (int) Math.round(y[1] * 4096); m12 = (int) Math.round(y[2] * 4096);
        m20 = (int) Math.round(z[0] * 4096); m21 = (int) Math.round(z[1] * 4096); m22 = (int) Math.round(z[2] * 4096);
        m03 = -(int) Math.round(x[0] * pos.x + x[1] * pos.y + x[2] * pos.z);
        m13 = -(int) Math.round(y[0] * pos.x + y[1] * pos.y + y[2] * pos.z);
        m23 = -(int) Math.round(z[0] * pos.x + z[1] * pos.y + z[2] * pos.z);
    }

    private static double[] unit(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        if (l == 0) {
            return new double[] {0, 0, 0};
        }
        return new double[] {x / l, y / l, z / l};
    }
}
