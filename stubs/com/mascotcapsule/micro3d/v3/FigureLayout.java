// Stand-in for the phone's 3D library (MascotCapsule micro3d v3): it holds the data the game
// gives it and does the small matrix maths, but draws nothing. Only the members the game calls.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {

    private AffineTrans affine;
    private int centerX, centerY;
    private int zNear, zFar, angle;
    private int parallelWidth, parallelHeight;

    public FigureLayout() {
    }

    public void setAffineTrans(AffineTrans trans) {
        affine = trans;
    }

    public void setCenter(int cx, int cy) {
        centerX = cx;
        centerY = cy;
    }

    public void setPerspective(int zNear, int zFar, int angle) {
        this.zNear = zNear;
        this.zFar = zFar;
        this.angle = angle;
    }

    public void setParallelSize(int w, int h) {
        parallelWidth = w;
        parallelHeight = h;
    }
}
