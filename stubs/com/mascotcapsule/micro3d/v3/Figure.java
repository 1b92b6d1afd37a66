// Stand-in for the phone's 3D library (MascotCapsule micro3d v3): it holds the data the game
// gives it and does the small matrix maths, but draws nothing. Only the members the game calls.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Figure {

    private Texture texture;

    /**
     * Never parses the file, unlike the library.
     */
    public Figure(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource: " + name);
        }
        in.close();
    }

    public void setTexture(Texture t) {
        texture = t;
    }

    // Would pose the figure at a frame of an action; nothing is drawn, so nothing to pose.
    public void setPosture(ActionTable actionTable, int action, int frame) {
    }
}
