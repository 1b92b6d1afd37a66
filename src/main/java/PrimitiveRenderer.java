/*
 * Draws one coloured primitive over a settable viewport through a MascotCapsule Graphics3D, using
 * a parallel layout sized to that viewport and a transparency-enabled effect. setColor and
 * setViewport only store values, and render applies them on each call.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public final class PrimitiveRenderer {
    private int viewX = 0;
    private int viewY = 0;
    private int viewW = 1;
    private int viewH = 1;
    public FigureLayout layout = new FigureLayout();
    public Effect3D effect = new Effect3D();
    public int[] vertices;
    public int[] colors = new int[1];
    public int renderFlags = 0;

    public PrimitiveRenderer() {
        this.effect.setTransparency(true);
        this.vertices = new int[]{-4096, 4096, 0, -4096, -4096, 0, 4096, -4096, 0, 4096, 4096, 0};
    }

    public final void setColor(int color) {
        // When renderFlags is 96, each RGB channel is stored inverted: 0x102030 becomes 0xEFDFCF.
        if (this.renderFlags == 96) {
            this.colors[0] = (255 - (color >> 16 & 0xFF)) << 16
                | (255 - (color >> 8 & 0xFF)) << 8
                | (255 - (color & 0xFF));
        } else {
            this.colors[0] = color;
        }
    }

    public final void setViewport(int x, int y, int w, int h) {
        this.viewX = x;
        this.viewY = y;
        this.viewW = w;
        this.viewH = h;
    }

    public final void render(Graphics3D g3d) {
        // The layout is resized on every call, so viewport changes take effect on the next render.
        this.layout.setParallelSize(this.viewW, this.viewH);
        g3d.renderPrimitives(null, this.viewX, this.viewY, this.layout, this.effect,
                0x4000800 | this.renderFlags, 1, this.vertices, this.vertices, this.vertices, this.colors);
        g3d.flush();
    }
}
