// Stand-in for the phone's 3D library (MascotCapsule micro3d v3): it holds the data the game
// gives it and does the small matrix maths, but draws nothing. Only the members the game calls.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {

    private boolean transparency;
    private int shading;

    public Effect3D() {
    }

    public void setTransparency(boolean isEnable) {
        transparency = isEnable;
    }

    public void setShading(int shading) {
        this.shading = shading;
    }
}
