/*
 * Maps integer resource IDs to file names through a fixed table offset by 1000, prefixes a
 * per-instance path, and opens the result as an image, raw stream, MascotCapsule figure, texture
 * or action table. The ID-based and filename-based loaders share the same path prefix, so both
 * resolve against the same location. An IOException during loading comes back as null. The figure,
 * texture and action-table loaders print the attempted name and the exception to standard error
 * first, while image loading returns null silently. readAll is a static helper that works on any
 * stream and ignores the path.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Manages model, texture, image, and animation resources.
 */
public final class ResourceLoader {

    /**
     * Resource IDs of the images a SpriteSet loads, indexed by image slot; each maps to
     * resourceNames[id - 1000], so 1014 names the fifteenth entry and 1113 the
     * hundred-and-fourteenth.
     */
    public final static int [] spriteImageIds = {
        1001, 1014, 1015, 1016, 1017,
        1020, 1021, 1022, 1060, 1062,
        1061, 1099, 1105, 1108, 1109, 1110, 1111, 1112, 1113
    };

    /**
     * Concatenated directly in front of every file name with no separator added, so a directory
     * prefix must carry its own trailing slash; it is set once in the constructor and never
     * reassigned.
     */
    private String path;

    public ResourceLoader() {
        // An empty prefix means names are looked up exactly as they appear in the table.
        this("");
    }

    public ResourceLoader(String path) {
        this.path = path;
    }

    /**
     * Only IOException is caught here; an ID outside the table fails earlier inside
     * getResourceName with ArrayIndexOutOfBoundsException, which reaches the caller.
     */
    public final Image loadImage(int resourceID) {
        try {
            return Image.createImage(path + getResourceName(resourceID));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Class.getResourceAsStream returns null instead of throwing when the resource is absent, so
     * callers must check for null; the returned stream belongs to the caller, who must close it.
     */
    public final InputStream openResourceStream(int resourceID) {
        return getClass().getResourceAsStream(path + getResourceName(resourceID));
    }

    /**
     * Reads a stream to its end, however many reads that takes, and returns exactly the bytes read.
     */
    public static final byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 4096-byte chunk only limits the size of each single read; the output buffer grows to
        // hold a stream of any total length.
        byte[] chunk = new byte[4096];
        int count;
        // Ends when read reports end of stream with -1; each positive count is copied before the
        // next read overwrites the chunk.
        while ((count = is.read(chunk)) > 0) {
            out.write(chunk, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * A missing or unreadable model becomes null after the full attempted name is logged, so
     * callers must test the result rather than catch an exception.
     */
    public final Figure loadFigure(int resourceID) {
        try {
            return new Figure(path + getResourceName(resourceID));
        } catch (IOException e) {
            System.err.println("unable to load: " + path + getResourceName(resourceID));
            System.err.println("e: " + e.toString());
            return null;
        }
    }

    /**
     * The mipmap flag goes unchanged to the Texture constructor; failure is handled exactly as in
     * loadFigure.
     */
    public final Texture loadTexture(int resourceID, boolean mipmap) {
        try {
            return new Texture(path + getResourceName(resourceID), mipmap);
        } catch (IOException e) {
            System.err.println("unable to load: " + path + getResourceName(resourceID));
            System.err.println("e: " + e.toString());
            return null;
        }
    }

    /**
     * Takes a literal file name instead of an ID, so it skips the table, but the path prefix is
     * still applied.
     */
    public final Texture loadTexture(String filename, boolean mipmap) {
        try {
            return new Texture(path + filename, mipmap);
        } catch (IOException e) {
            System.err.println("unable to load: " + path + filename);
            System.err.println("e: " + e.toString());
            return null;
        }
    }

    /**
     * Filename counterpart of loadFigure(int): no table lookup, same prefix and the same
     * null-on-IOException result.
     */
    public final Figure loadFigure(String filename) {
        try {
            return new Figure(path + filename);
        } catch (IOException e) {
            System.err.println("unable to load: " + path + filename);
            System.err.println("e: " + e.toString());
            return null;
        }
    }

    /**
     * Follows the same pattern as the other 3D loaders: an ID lookup, then the prefix, with null
     * and a log line on IOException.
     */
    public final ActionTable loadActionTable(int resourceID) {
        try {
            return new ActionTable(path + getResourceName(resourceID));
        } catch (IOException e) {
            System.err.println("unable to load: " + path + getResourceName(resourceID));
            System.err.println("e: " + e.toString());
            return null;
        }
    }

    public static final String getResourceName(int resourceID) {
        // Example: ID 1024 gives index 24, the twenty-fifth name. An ID below 1000 gives a
        // negative index, and an ID at or beyond 1000 plus the table length runs past the end;
        // both throw ArrayIndexOutOfBoundsException.
        return resourceNames[resourceID - 1000];
    }

    /**
     * Position in this array is the ID minus 1000, so inserting or removing an entry shifts the
     * meaning of every later ID, including those in spriteImageIds and those stored inside font
     * data.
     */
    private final static String resourceNames[] = {
            "BELL.amr",
            "bg_generic.png",
            "BLKH.amr",
            "BLKJ.amr",
            "BootsBase.bmp",
            "BootsBlack.act",
            "BootsBlue.act",
            "BootsGreen.act",
            "BootsOrange.act",
            "BootsRed.act",
            "BootsWhite.act",
            "boxerstats.stats",
            "careerguy.mbac",
            "careerguy.mtra",
            "career_cursors.png",
            "createchamp_option_slider.png",
            "ealogo_ring.png",
            "ealogo_text.png",
            "easports.amr",
            "eight.mbac",
            "fg_fightnight.png",
            "fg_fightstats.png",
            "fight.png",
            "five.mbac",
            "font.png",
            "fontblack.png",
            "font_ext.png",
            "font_gunplay.png",
            "font_gunplay_ext.png",
            "four.mbac",
            "GlovesBase.bmp",
            "GlovesBlack.act",
            "GlovesBlue.act",
            "GlovesGreen.act",
            "GlovesOrange.act",
            "GlovesRed.act",
            "GlovesWhite.act",
            "head_barrera.bmp",
            "head_barrera.mbac",
            "head_careerguy.mbac",
            "head_careerguy.mtra",
            "head_delahoya.bmp",
            "head_delahoya.mbac",
            "head_gatti.bmp",
            "head_gatti.mbac",
            "head_hatton.bmp",
            "head_hatton.mbac",
            "head_hopkins.bmp",
            "head_hopkins.mbac",
            "head_paquiao.bmp",
            "head_paquiao.mbac",
            "head_royjones.bmp",
            "head_royjones.mbac",
            "head_toney.bmp",
            "head_toney.mbac",
            "head_ward.bmp",
            "head_ward.mbac",
            "head_winky.bmp",
            "head_winky.mbac",
            "HITMATH.amr",
            "hud.png",
            "hudtop_training.png",
            "hud_corners.png",
            "icon.png",
            "nine.mbac",
            "one.mbac",
            "PNCHH.amr",
            "PNCHL.amr",
            "PNCHM.amr",
            "preknockoutedging.bmp",
            "RefEight.amr",
            "RefFive.amr",
            "RefFour.amr",
            "RefNine.amr",
            "RefOne.amr",
            "RefSeven.amr",
            "RefSix.amr",
            "RefTen.amr",
            "Refthree.amr",
            "RefTwo.amr",
            "ring.bmp",
            "ring.mbac",
            "seven.mbac",
            "ShortsBase.bmp",
            "ShortsBlack.act",
            "ShortsBlue.act",
            "ShortsGreen.act",
            "ShortsOrange.act",
            "ShortsRed.act",
            "ShortsWhite.act",
            "six.mbac",
            "Skin01.act",
            "Skin02.act",
            "Skin03.act",
            "Skin04.act",
            "Skin05.act",
            "Skin06.act",
            "SkinBase.bmp",
            "smallfont.png",
            "splash.png",
            "staples.bmp",
            "staples.mbac",
            "sweat.bmp",
            "TEN.amr",
            "ten.mbac",
            "tencount.png",
            "three.mbac",
            "two.mbac",
            "ui_bg_careercentral.png",
            "ui_bg_createchamp.png",
            "ui_buttons.png",
            "ui_softkey.png",
            "ui_softkey_ingame.png",
            "vs.png",
            "animdata.mks",
            "animdata.mky",
            "strings_de.bin",
            "strings_en.bin",
            "strings_es.bin",
            "strings_fr.bin",
            "strings_it.bin",
            "modelanims.3da",
            "font.mxf",
            "fontblack.mxf",
            "font_ext.mxf",
            "font_gunplay.mxf",
            "font_gunplay_ext.mxf",
            "smallfont.mxf",
    };
}
