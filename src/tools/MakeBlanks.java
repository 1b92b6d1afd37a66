/*
 * Writes each asset into out (the first argument or src/main/resources), and every writer ends in
 * write. shades turns one base colour into a four-entry palette by scaling each channel. bmp lays
 * a fixed border-and-band pattern of those palette indices into an 8-bit bitmap, and act stores
 * the same palettes as 768-byte colour tables. file writes short text headers, and an icon is
 * drawn with AWT.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes the blank placeholders: 8-bit BMP textures (colours-used field set, as BmpImage reads it),
 * the .act palettes (256 RGB triples; BmpImage.readPalette takes the first colours-used of them),
 * stub models (.mbac/.mtra, opened and never parsed by the stand-in 3D library), silent sounds
 * (.amr header only) and icon.png. Run from the project root: java src/tools/MakeBlanks.java
 */
public class MakeBlanks {
    /**
     * Set once at the start of main, before any writer resolves a name against it.
     */
    static File out;

    /**
     * The head's index also picks its skin tone through i % 6, so the seventh head, royjones,
     * reuses SKIN_RGB[0].
     */
    static final String[] HEADS = {"barrera", "delahoya", "gatti", "hatton", "hopkins", "paquiao",
        "royjones", "toney", "ward", "winky"};
    static final String[] MODELS = {"careerguy.mbac", "careerguy.mtra", "head_careerguy.mbac",
        "head_careerguy.mtra", "ring.mbac", "staples.mbac", "one.mbac", "two.mbac", "three.mbac",
        "four.mbac", "five.mbac", "six.mbac", "seven.mbac", "eight.mbac", "nine.mbac", "ten.mbac"};
    static final String[] SOUNDS = {"BELL", "BLKH", "BLKJ", "easports", "HITMATH", "PNCHH", "PNCHL",
        "PNCHM", "TEN", "RefOne", "RefTwo", "Refthree", "RefFour", "RefFive", "RefSix", "RefSeven",
        "RefEight", "RefNine", "RefTen"};
    static final String[] KIT = {"Black", "Blue", "Green", "Orange", "Red", "White"};
    /**
     * Parallel to KIT: index 3, Orange, is 0xf08214.
     */
    static final int[] KIT_RGB = {0x202020, 0x2040c8, 0x209632, 0xf08214, 0xc81414, 0xf0f0f0};
    static final int[] SKIN_RGB = {0xffe0c4, 0xf1c2a0, 0xe0ac80, 0xc6865a, 0x8d5536, 0x5c3824};
    static final int MAGENTA = 0xff00ff;

    public static void main(String[] args) throws Exception {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        // Body texture and the kit overlays Boxer.buildSkin draws onto it at (69,100), (46,46), (30,90).
        bmp("SkinBase.bmp", 128, 128, shades(0xc0a080, false), false);
        bmp("GlovesBase.bmp", 32, 24, shades(0x808080, true), true);
        bmp("ShortsBase.bmp", 48, 40, shades(0x808080, true), true);
        bmp("BootsBase.bmp", 32, 32, shades(0x808080, true), true);
        for (int i = 0; i < 6; i++) {
            // i + 1 gives the names Skin01 to Skin06.
            act("Skin0" + (i + 1) + ".act", shades(SKIN_RGB[i], false));
            act("Gloves" + KIT[i] + ".act", shades(KIT_RGB[i], true));
            act("Shorts" + KIT[i] + ".act", shades(KIT_RGB[i], true));
            act("Boots" + KIT[i] + ".act", shades(KIT_RGB[i], true));
        }
        for (int i = 0; i < HEADS.length; i++) {
            bmp("head_" + HEADS[i] + ".bmp", 64, 64, shades(SKIN_RGB[i % 6], false), false);
            file("head_" + HEADS[i] + ".mbac", "MB");
        }
        bmp("ring.bmp", 128, 128, shades(0x3050a0, false), false);
        bmp("staples.bmp", 64, 64, shades(0x909090, false), false);
        bmp("sweat.bmp", 16, 16, shades(0xd0e8ff, true), true);
        bmp("preknockoutedging.bmp", 32, 32, shades(0xa00000, false), false);
        for (String m : MODELS) {
            // Each model file holds only its two-letter header.
            file(m, m.endsWith(".mtra") ? "MT" : "MB");
        }
        for (String s : SOUNDS) {
            file(s + ".amr", "#!AMR\n");
        }
        BufferedImage icon = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icon.createGraphics();
        g.setColor(new Color(0xc02020));
        g.fillRect(0, 0, 24, 24);
        g.setColor(new Color(0xffd000));
        // drawRect covers width+1 pixels, so 23 keeps the yellow border inside the 24-pixel icon.
        g.drawRect(0, 0, 23, 23);
        g.dispose();
        ImageIO.write(icon, "png", new File(out, "icon.png"));
    }

    /** Four colours: base, shade, deep shade, highlight; with a transparent key, magenta first. */
    static int[] shades(int rgb, boolean keyed) {
        // For 0x808080 (128 per channel), 80% gives 102 (0x666666) and 120% gives 153 (0x999999).
        int[] s = {rgb, scale(rgb, 80), scale(rgb, 60), scale(rgb, 120)};
        // The keyed palette drops the deep shade, so index 0 is magenta; bmp uses index 0 only at
        // the four corners.
        return keyed ? new int[] {MAGENTA, s[0], s[1], s[3]} : s;
    }

    static int scale(int rgb, int pct) {
        int v = 0;
        // Shifts 0, 8 and 16 are blue, green and red. The min keeps a highlight from carrying into
        // the next channel: 0xf0 at 120% is 288, clamped to 255.
        for (int sh = 0; sh <= 16; sh += 8) {
            v |= Math.min(255, ((rgb >> sh) & 0xff) * pct / 100) << sh;
        }
        return v;
    }

    /** Uncompressed 8-bit BMP, bottom-up rows, 40-byte info header, colours used = palette size. */
    static void bmp(String name, int w, int h, int[] pal, boolean keyed) throws Exception {
        // Rows are padded to a multiple of 4 bytes (w=30 would give 32). The pixels start after
        // the 14+40 header bytes and 4 bytes per colour: with 4 colours off is 70, so a 32x24
        // image is 70+768=838 bytes.
        int n = pal.length, stride = (w + 3) & ~3, off = 54 + 4 * n, size = off + stride * h;
        byte[] b = new byte[size];
        b[0] = 'B';
        b[1] = 'M';
        put(b, 2, size, 4);
        put(b, 10, off, 4);
        put(b, 14, 40, 4);
        put(b, 18, w, 4);
        put(b, 22, h, 4);
        // 1 plane and 8 bits per pixel; the two 2835 values are pixels per metre on each axis.
        put(b, 26, 1, 2);
        put(b, 28, 8, 2);
        put(b, 34, stride * h, 4);
        put(b, 38, 2835, 4);
        put(b, 42, 2835, 4);
        put(b, 46, n, 4);
        put(b, 50, n, 4);
        for (int i = 0; i < n; i++) {
            // Three little-endian bytes of 0xRRGGBB come out as blue, green, red, and the fourth
            // byte of the entry stays 0.
            put(b, 54 + 4 * i, pal[i], 3);
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c;
                // Keyed: corners get 0, the border gets the shade (2), the interior's top third
                // gets the highlight (3) and the rest gets the base (1). Unkeyed: the border gets
                // the shade (1), and the interior falls into quarters by y*4/h. For h=64, rows
                // 0-15 get the highlight (3), rows 48-63 the deep shade (2) and the rest the base
                // (0).
                if (keyed && (x == 0 || x == w - 1) && (y == 0 || y == h - 1)) {
                    c = 0;
                } else if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                    c = keyed ? 2 : 1;
                } else {
                    c = keyed ? (y < h / 3 ? 3 : 1) : (y * 4 / h == 3 ? 2 : y * 4 / h == 0 ? 3 : 0);
                }
                // Bottom-up storage puts y=0 in the last row of the file.
                b[off + (h - 1 - y) * stride + x] = (byte) c;
            }
        }
        write(name, b);
    }

    /** Adobe colour table: 256 RGB triples, unused ones black. */
    static void act(String name, int[] pal) throws Exception {
        byte[] b = new byte[768];
        for (int i = 0; i < pal.length; i++) {
            // Unlike the BMP palette, the table is in red, green, blue order.
            b[3 * i] = (byte) (pal[i] >> 16);
            b[3 * i + 1] = (byte) (pal[i] >> 8);
            b[3 * i + 2] = (byte) pal[i];
        }
        write(name, b);
    }

    static void put(byte[] b, int at, int v, int len) {
        for (int i = 0; i < len; i++) {
            // Low byte first, len bytes of v.
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    static void file(String name, String text) throws Exception {
        // ISO-8859-1 writes one byte per character, so "#!AMR\n" is 6 bytes.
        write(name, text.getBytes("ISO-8859-1"));
    }

    static void write(String name, byte[] b) throws Exception {
        try (FileOutputStream o = new FileOutputStream(new File(out, name))) {
            o.write(b);
        }
    }
}
