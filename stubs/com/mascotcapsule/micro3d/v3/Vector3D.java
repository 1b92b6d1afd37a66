// Stand-in for the phone's 3D library (MascotCapsule micro3d v3): it holds the data the game
// gives it and does the small matrix maths, but draws nothing. Only the members the game calls.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {

    public int x, y, z;

    public Vector3D(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
