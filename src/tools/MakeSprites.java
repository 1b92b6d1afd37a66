/*
 * Reads animdata.txt line by line, drops '#' comments and acts on each line's first word. sheet
 * lines name a slot's PNG. Each box line immediately appends five shorts to mks and records its
 * order in index. seq and part lines build a list of parts per sequence. After the count check,
 * mky is built from seqs, with each box name resolved through index. Each of the 19 slots then
 * gets a PNG sized to enclose its boxes, each drawn in its own style and colour.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes animdata.mks (66 boxes of 5 little-endian shorts: slot, x, y, w, h), animdata.mky (45
 * sequences: parts, then per part ms, box count and box/dx/dy) and a blank placeholder PNG for each
 * sheet, from src/data/animdata.txt. Run from the project root: java src/tools/MakeSprites.java
 */
public class MakeSprites {
    public static void main(String[] args) throws Exception {
        String in = args.length > 0 ? args[0] : "src/data/animdata.txt";
        File out = new File(args.length > 1 ? args[1] : "src/main/resources");
        // Maps a box name to its position in file order, which is its number in animdata.mks.
        Map<String, Integer> index = new HashMap<>();
        List<String[]> boxes = new ArrayList<>();
        String[] sheets = new String[19];
        ByteArrayOutputStream mks = new ByteArrayOutputStream();
        ByteArrayOutputStream mky = new ByteArrayOutputStream();
        List<List<String[]>> seqs = new ArrayList<>();
        for (String line : Files.readAllLines(new File(in).toPath())) {
            // A blank or comment-only line leaves t[0] empty and matches no keyword.
            String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
            if (t[0].equals("sheet")) {
                sheets[Integer.parseInt(t[1])] = t[2];
            } else if (t[0].equals("box")) {
                // A repeated name points index at the later box, but both boxes are still written.
                index.put(t[1], boxes.size());
                boxes.add(t);
                // t[2] to t[6] are slot, x, y, w and h; t[7] (style) and t[8] (hex colour) are
                // used only for drawing.
                for (int i = 2; i <= 6; i++) {
                    word(mks, Integer.parseInt(t[i]));
                }
            } else if (t[0].equals("seq")) {
                // Sequences must be numbered 0, 1, 2 and so on, so that a sequence's position in
                // seqs equals its number.
                if (Integer.parseInt(t[1]) != seqs.size()) throw new Exception("sequence out of order: " + line);
                seqs.add(new ArrayList<>());
            } else if (t[0].equals("part")) {
                // A part belongs to the most recent seq line.
                seqs.get(seqs.size() - 1).add(t);
            }
        }
        if (boxes.size() != 66 || seqs.size() != 45) throw new Exception(boxes.size() + " boxes, " + seqs.size() + " sequences");
        for (List<String[]> parts : seqs) {
            word(mky, parts.size());
            for (String[] p : parts) {
                word(mky, Integer.parseInt(p[1]));
                // After "part" and ms come triples of box, dx and dy: 8 tokens give (8-2)/3 = 2
                // boxes. The loop condition skips a trailing incomplete triple, matching this
                // count.
                word(mky, (p.length - 2) / 3);
                for (int i = 2; i + 2 < p.length; i += 3) {
                    Integer b = index.get(p[i]);
                    if (b == null) throw new Exception("no box " + p[i]);
                    word(mky, b);
                    word(mky, Integer.parseInt(p[i + 1]));
                    word(mky, Integer.parseInt(p[i + 2]));
                }
            }
        }
        // write rejects output of 4096 bytes or more.
        write(new File(out, "animdata.mks"), mks.toByteArray());
        write(new File(out, "animdata.mky"), mky.toByteArray());

        for (int s = 0; s < 19; s++) {
            // Starting at 1 gives a slot with no boxes a 1x1 image, since BufferedImage needs
            // positive sizes.
            int w = 1, h = 1;
            for (String[] b : boxes) {
                if (Integer.parseInt(b[2]) == s) {
                    // The sheet must reach each box's far edge, x+w by y+h.
                    w = Math.max(w, Integer.parseInt(b[3]) + Integer.parseInt(b[5]));
                    h = Math.max(h, Integer.parseInt(b[4]) + Integer.parseInt(b[6]));
                }
            }
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            for (String[] b : boxes) {
                if (Integer.parseInt(b[2]) == s) {
                    draw(g, Integer.parseInt(b[3]), Integer.parseInt(b[4]), Integer.parseInt(b[5]),
                            Integer.parseInt(b[6]), b[7].charAt(0), new Color(Integer.parseInt(b[8], 16)));
                }
            }
            g.dispose();
            ImageIO.write(img, "png", new File(out, sheets[s]));
        }
    }

    private static void draw(Graphics2D g, int x, int y, int w, int h, char style, Color c) {
        g.setColor(c);
        // F is a filled box with a darker outline and O an outline only. L, R, U and D are
        // triangles whose apex points that way, for example L's apex at (x, y+h/2). Any other
        // style draws nothing.
        if (style == 'F') {
            g.fillRect(x, y, w, h);
            g.setColor(c.darker());
            // w-1 and h-1 keep the outline inside the box.
            g.drawRect(x, y, w - 1, h - 1);
        } else if (style == 'O') {
            g.drawRect(x, y, w - 1, h - 1);
        } else if (style == 'L') {
            g.fillPolygon(new int[] {x + w, x + w, x}, new int[] {y, y + h, y + h / 2}, 3);
        } else if (style == 'R') {
            g.fillPolygon(new int[] {x, x, x + w}, new int[] {y, y + h, y + h / 2}, 3);
        } else if (style == 'U') {
            g.fillPolygon(new int[] {x, x + w, x + w / 2}, new int[] {y + h, y + h, y}, 3);
        } else if (style == 'D') {
            g.fillPolygon(new int[] {x, x + w, x + w / 2}, new int[] {y, y, y + h}, 3);
        }
    }

    private static void word(ByteArrayOutputStream o, int v) {
        // Low byte first, cut to 16 bits: -1 becomes FF FF.
        o.write(v & 0xFF);
        o.write((v >> 8) & 0xFF);
    }

    private static void write(File f, byte[] data) throws Exception {
        // This is the same 4096-byte limit PackData enforces for the game's single read.
        if (data.length >= 4096) throw new Exception(f + " is " + data.length + " bytes");
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
    }
}
