/*
 * Checks the game's data files against the code that reads them, through GameHarness, BoxingCanvas
 * and the loaders. One test walks every language table, requiring each used string id to be
 * non-empty and both drawing fonts to have a glyph for every character of those strings and the
 * fighter names. Another captures console output during a start up to the title, then opens every
 * resource id. A third compares loaders fed one byte per read with loads from whole streams, and
 * the last builds a bitmap in memory to test a palette of 256 colours. The field helpers read
 * private fields by reflection, so renaming those fields breaks these tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

/** The data files the game reads: string tables, fonts, fighter records, and a start that finds every file. */
public class DataTest {

    /** Ids no code draws (string_ids.md); every other id up to the bout's 162 is used. */
    private static final String UNUSED = ",10,28,39,40,41,42,72,88,119,120,121,142,143,144,";
    /**
     * Bounds the emptiness check only; strings with higher ids still go through the glyph check
     * but may be empty.
     */
    private static final int LAST_USED = 162;
    /** The name entry's own letters; string 159 adds the language's extra ones. */
    private static final String NAME_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ ";

    @Test
    public void everyUsedStringIsPresentAndEveryFontDrawsEveryCharacter() throws Exception {
        GameHarness h = GameHarness.start();
        BoxingCanvas c = h.canvas;
        // the two fonts the code draws strings and names with; fontMedium draws only the loading
        // screen's percentage, fontSmall nothing
        BitmapFont[] fonts = {c.fontLarge, c.fontSpecial};
        String[] fontNames = {"fontLarge", "fontSpecial"};
        // The loading screen shows 0% to 100%, so fontMedium needs only the digits and '%'; this
        // runs once, under whatever locale the start selected.
        for (int i = 0; i <= 100; i++) {
            String percent = i + "%";
            for (int k = 0; k < percent.length(); k++) {
                assertTrue(BitmapFont.charWidth(c.fontMedium, percent.charAt(k)) > 0);
            }
        }
        StringBuffer names = new StringBuffer(NAME_LETTERS);
        for (int i = 0; i <= BoxingCanvas.fighters.lastIndex(); i++) {
            names.append(BoxingCanvas.fighters.getItem(i).getName());
        }
        for (int lang = 0; lang < BoxingCanvas.NUM_LANGUAGES; lang++) {
            c.changeLocale(lang);
            // Two ints per string, hence the shift: 326 entries would give 163 strings, the least
            // that passes against LAST_USED 162.
            int count = ((int[]) h.field("stringOffsets")).length >> 1;
            assertTrue("table " + lang + " has " + count + " strings", count > LAST_USED);
            // Each language starts again from the name letters and fighter names, so those
            // characters are checked under every table as well as the table's own strings.
            StringBuffer all = new StringBuffer(names.toString());
            for (int id = 0; id < count; id++) {
                String s = c.getString(id);
                // The surrounding commas make the lookup match whole ids only: id 4 searches for
                // ",4,", which does not occur inside ",42,".
                if (id <= LAST_USED && UNUSED.indexOf("," + id + ",") < 0) {
                    assertFalse("table " + lang + " string " + id + " is empty", s.length() == 0);
                }
                all.append(s);
            }
            for (int f = 0; f < fonts.length; f++) {
                for (int i = 0; i < all.length(); i++) {
                    char ch = all.charAt(i);
                    // '|' is the forced line break, never drawn
                    if (ch != '|') {
                        assertTrue(fontNames[f] + " has no glyph for '" + ch + "' (table " + lang + ")",
                                BitmapFont.charWidth(fonts[f], ch) > 0);
                    }
                }
            }
        }
    }

    @Test
    public void theStartFindsEveryFileItOpens() throws Exception {
        // The real streams are kept so the finally block restores them even when a wait fails;
        // otherwise later tests would keep printing into this buffer.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once, so the text read after the start
        // holds everything printed.
        PrintStream both = new PrintStream(log, true);
        System.setOut(both);
        System.setErr(both);
        try {
            GameHarness h = GameHarness.start();
            // splash, language menu, then the title: initGame and the scenes load their files
            assertTrue(h.runUntil(() -> h.sceneId() == 0 && h.canvas.currentScene.finished && h.stage() == 17, 200, 50));
            h.tap(h.FIRE);
            assertTrue(h.runUntil(() -> h.sceneId() == 0 && h.stage() == 0, 100, 50));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String text = log.toString();
        // and every file the resource table names, which the later scenes open
        String[] table = (String[]) field(ResourceLoader.class, "resourceNames");
        ResourceLoader loader = new ResourceLoader("/");
        // Resource ids begin at 1000, so table entry k is id 1000 + k; each must open to a
        // non-null stream.
        for (int id = 1000; id < 1000 + table.length; id++) {
            assertTrue(ResourceLoader.getResourceName(id), loader.openResourceStream(id) != null);
        }
        // The whole log is the failure message, so a failing run shows which load went wrong.
        assertFalse(text, text.contains("unable to load"));
        assertFalse(text, text.contains("Exception"));
        // the fighter rows of modelanims.3da carry the names of boxerstats.stats, the career template last
        assertEquals(10, BoxingCanvas.models.indexOfName(BoxingCanvas.fighters.getLastItem().getName()));
        for (int i = 0; i < 10; i++) {
            assertEquals(i, BoxingCanvas.models.indexOfName(BoxingCanvas.fighters.getItem(i).getName()));
        }
    }

    @Test
    public void loadersReadFilesThatArriveAByteARead() throws Exception {
        // Each file is read twice, once through trickle and once whole; equal results show the
        // loader gathers every byte across short reads.
        ItemTable items = new ItemTable(), whole = new ItemTable();
        assertTrue(items.loadItems(trickle(1011)));
        whole.loadItems(open(1011));
        assertEquals(whole.lastIndex(), items.lastIndex());
        for (int i = 0; i <= whole.lastIndex(); i++) {
            assertEquals(whole.getItem(i).getName(), items.getItem(i).getName());
            assertEquals(whole.getItem(i).shoeStyle, items.getItem(i).shoeStyle);
        }
        SpriteSet sprites = new SpriteSet(), wholeSprites = new SpriteSet();
        assertTrue(sprites.loadBounds(trickle(1114)));
        assertTrue(sprites.loadData(trickle(1115)));
        wholeSprites.loadBounds(open(1114));
        wholeSprites.loadData(open(1115));
        assertEquals(Arrays.deepToString((Object[]) field(wholeSprites, "bounds")), Arrays.deepToString((Object[]) field(sprites, "bounds")));
        assertArrayEquals((short[]) field(wholeSprites, "frameData"), (short[]) field(sprites, "frameData"));
        ModelLoader models = new ModelLoader(), wholeModels = new ModelLoader();
        // The return value of loadModel is not checked; the fighter rows are compared instead, and
        // a name lookup confirms the rows were filled.
        models.loadModel(trickle(1121));
        wholeModels.loadModel(open(1121));
        assertEquals(Arrays.deepToString((Object[]) field(wholeModels, "fighterRows")), Arrays.deepToString((Object[]) field(models, "fighterRows")));
        assertEquals(10, models.indexOfName("Career Guy"));
    }

    private static InputStream open(int id) {
        return new ResourceLoader("/").openResourceStream(id);
    }

    /** A resource stream that hands out one byte a read, as a phone's stream may. */
    private static InputStream trickle(int id) {
        // Only the array read is capped, to one byte per call; a request for zero bytes still asks
        // for zero.
        return new FilterInputStream(open(id)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    @Test
    public void bitmapsWithAFullPaletteLoadAndCopyEveryIndex() {
        // 54 header bytes, 256 four-byte palette entries and 4 pixel bytes make 1082; the header
        // counts 0 colours, so keeping this size means toBytes wrote out the full palette.
        BmpImage skin = bitmap(0, 0, 0, 0);
        assertEquals("all 256 colours", 54 + 256 * 4 + 4, skin.toBytes().length);
        // The source row uses indices 255 and 254, which exist only when the full palette is read;
        // the last four output bytes are the pixel row and must repeat them.
        skin.copyRegionFrom(bitmap(255, 254, 1, 0), 0, 0, 4, 1);
        byte[] out = skin.toBytes();
        assertArrayEquals(new byte[] {(byte) 255, (byte) 254, 1, 0}, Arrays.copyOfRange(out, out.length - 4, out.length));
    }

    /** An 8-bit 4 x 1 bitmap whose header counts 0 colours, that is all 256; colour i is (i, i, 0). */
    private static BmpImage bitmap(int... pixels) {
        // The header fields are file size, reserved, pixel offset 1078, info size 40, width 4,
        // height 1, one plane, 8 bits, no compression, image size 4, the two resolution fields,
        // and 0 used and important colours.
        ByteBuffer b = ByteBuffer.allocate(54 + 256 * 4 + 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putInt(0).putInt(54 + 256 * 4).putInt(40).putInt(4).putInt(1)
                .putShort((short) 1).putShort((short) 8).putInt(0).putInt(4).putInt(2835).putInt(2835).putInt(0).putInt(0);
        // BMP palette entries are stored blue, green, red, reserved, so these four bytes give red
        // i, green i and blue 0.
        for (int i = 0; i < 256; i++) {
            b.put((byte) 0).put((byte) i).put((byte) i).put((byte) 0);
        }
        for (int p : pixels) {
            b.put((byte) p);
        }
        return new BmpImage(new ByteArrayInputStream(b.array()));
    }

    /**
     * Reads an instance field declared on the object's own class, not an inherited one.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Reads a static field, hence the null receiver.
     */
    private static Object field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
