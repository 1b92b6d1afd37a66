/*
 * Holds four six-entry palette id tables, filled by the constructor, and a list of fighter stat
 * records that loadItems parses from a packed little-endian byte file. The static getters read the
 * shared tables and return -1 for an index outside 0..5. They see zeros until some instance has
 * been constructed. loadItems must succeed before lastIndex, getItem or getLastItem is called,
 * because items stays null until then.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the palette resource ids of the six skin, glove, trunks and shoe colours plus the fighter
 * stat records read from a packed file.
 */
public final class ItemTable {
    /**
     * Null until loadItems runs; each record is then filled field by field in file order.
     */
    private FighterStats[] items;
    public static short[] skinPaletteIds = new short[6];
    public static short[] glovePaletteIds = new short[6];
    public static short[] trunksPaletteIds = new short[6];
    public static short[] shoePaletteIds = new short[6];

    /**
     * Writes into the static arrays, so constructing a second instance rewrites the same ids that
     * every caller shares.
     */
    public ItemTable() {
        skinPaletteIds[0] = 1091;
        skinPaletteIds[1] = 1092;
        skinPaletteIds[2] = 1093;
        skinPaletteIds[3] = 1094;
        skinPaletteIds[4] = 1095;
        skinPaletteIds[5] = 1096;

        glovePaletteIds[0] = 1031;
        glovePaletteIds[1] = 1032;
        glovePaletteIds[2] = 1033;
        glovePaletteIds[3] = 1034;
        glovePaletteIds[4] = 1035;
        glovePaletteIds[5] = 1036;

        trunksPaletteIds[0] = 1084;
        trunksPaletteIds[1] = 1085;
        trunksPaletteIds[2] = 1086;
        trunksPaletteIds[3] = 1087;
        trunksPaletteIds[4] = 1088;
        trunksPaletteIds[5] = 1089;

        shoePaletteIds[0] = 1005;
        shoePaletteIds[1] = 1006;
        shoePaletteIds[2] = 1007;
        shoePaletteIds[3] = 1008;
        shoePaletteIds[4] = 1009;
        shoePaletteIds[5] = 1010;
    }

    /**
     * The bounds check uses the array length, so index 6 or -1 gives -1 rather than an exception;
     * the glove, trunks and shoe getters below follow the same rule.
     */
    public static final int getSkinPaletteId(int index) {
        if (index < 0 || index >= skinPaletteIds.length) {
            return -1;
        }
        return skinPaletteIds[index];
    }

    public static final int getGlovePaletteId(int index) {
        if (index < 0 || index >= glovePaletteIds.length) {
            return -1;
        }
        return glovePaletteIds[index];
    }

    public static final int getTrunksPaletteId(int index) {
        if (index < 0 || index >= trunksPaletteIds.length) {
            return -1;
        }
        return trunksPaletteIds[index];
    }

    public static final int getShoePaletteId(int index) {
        if (index < 0 || index >= shoePaletteIds.length) {
            return -1;
        }
        return shoePaletteIds[index];
    }

    /**
     * Parses every record in one pass with a single cursor i, so each field must be read in
     * exactly this order. The fixed part of a record is 38 bytes, plus the bytes given by its two
     * name lengths. Returns false only when reading the stream fails; data shorter than its counts
     * claim throws ArrayIndexOutOfBoundsException, which is not caught here.
     */
    public final boolean loadItems(InputStream is) {
        try {
            // The whole item file is read first, however many reads the stream needs.
            byte[] data = ResourceLoader.readAll(is);
            int i = 0;

            // Values are stored as little-endian 16-bit words.
            short numItems = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
            i += 2;

            // The count is signed: bytes 0x03 0x00 give 3 records, while a second byte of 0x80 or
            // more makes the count negative and this allocation throws.
            this.items = new FighterStats[numItems];

            for (int idx = 0; idx < this.items.length; idx++) {
                this.items[idx] = new FighterStats();
                
                // Each name byte becomes one char in 0..255 with no charset decoding; for example,
                // the bytes 0x02 0x00 'A' 'l' give the name "Al".
                short nameLen = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;
                StringBuffer sb = new StringBuffer(nameLen);
                for (int c = 0; c < nameLen; c++) {
                    sb.append((char) (data[i] & 0xFF));
                    i++;
                }
                this.items[idx].setName(sb.toString());

                // The nickname uses the same length-then-bytes layout as the name.
                short nicknameLen = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;
                sb = new StringBuffer(nicknameLen);
                for (int c = 0; c < nicknameLen; c++) {
                    sb.append((char) (data[i] & 0xFF));
                    i++;
                }
                this.items[idx].setNickname(sb.toString());

                // These four stats are stored unscaled, each as a signed little-endian word.
                this.items[idx].power = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;
                this.items[idx].handSpeed = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;
                this.items[idx].stamina = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;
                this.items[idx].chin = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;

                short val = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;
                // The stored word is scaled by 6554 rather than used as is: a stored 5 gives
                // 32770. The short is sign-extended first, so a negative word gives a negative
                // result.
                this.items[idx].bodyRadius = val * 6554;

                val = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;
                // Same scaling as bodyRadius: a stored 3 gives 19662.
                this.items[idx].armReach = val * 6554;

                // These seven values are also taken unscaled, one word each.
                this.items[idx].defense = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;
                this.items[idx].reactionDelay = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;
                this.items[idx].attackDelay = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;
                this.items[idx].aggression = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;
                this.items[idx].caution = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;
                this.items[idx].technique = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;
                this.items[idx].comboSkill = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;

                // The last two words are spare and are skipped.
                i += 4;

                // Each style byte is cast back to byte after masking, so values 128..255 come out
                // negative.
                this.items[idx].skinStyle = (byte) (data[i] & 0xFF);
                i++;
                this.items[idx].gloveStyle = (byte) (data[i] & 0xFF);
                i++;
                this.items[idx].trunksStyle = (byte) (data[i] & 0xFF);
                i++;
                this.items[idx].shoeStyle = (byte) (data[i] & 0xFF);
                i++;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * With no records this returns -1, and getLastItem would then throw.
     */
    public final short lastIndex() {
        return (short) (this.items.length - 1);
    }

    /**
     * The index is not checked; a value outside the loaded range throws
     * ArrayIndexOutOfBoundsException.
     */
    public final FighterStats getItem(int index) {
        return this.items[index].copy();
    }

    public final FighterStats getLastItem() {
        return this.items[this.items.length - 1].copy();
    }
}
