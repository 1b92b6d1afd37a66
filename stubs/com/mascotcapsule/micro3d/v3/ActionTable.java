// Stand-in for the phone's 3D library (MascotCapsule micro3d v3): it holds the data the game
// gives it and does the small matrix maths, but draws nothing. Only the members the game calls.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class ActionTable {

    public ActionTable(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource: " + name);
        }
        in.close();
    }

    // Frames of an action in 16.16; the placeholder tables are not read, each counts as one frame.
    public int getNumFrames(int action) {
        return 1 << 16;
    }
}
