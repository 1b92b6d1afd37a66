import java.io.IOException;
import java.io.InputStream;

/**
 * Holds six fixed groups of text and icon resource ids plus stat records read from a packed file.
 */
public final class ItemTable {
    private FighterStats[] items;
    public static short[] nameIds = new short[6];
    public static short[] iconIds = new short[6];
    public static short[] descIds = new short[6];
    public static short[] priceIds = new short[6];

    /**
     * Each construction rewrites the shared static tables with the same values.
     */
    public ItemTable() {
        nameIds[0] = 1091;
        nameIds[1] = 1092;
        nameIds[2] = 1093;
        nameIds[3] = 1094;
        nameIds[4] = 1095;
        nameIds[5] = 1096;

        iconIds[0] = 1031;
        iconIds[1] = 1032;
        iconIds[2] = 1033;
        iconIds[3] = 1034;
        iconIds[4] = 1035;
        iconIds[5] = 1036;

        descIds[0] = 1084;
        descIds[1] = 1085;
        descIds[2] = 1086;
        descIds[3] = 1087;
        descIds[4] = 1088;
        descIds[5] = 1089;

        priceIds[0] = 1005;
        priceIds[1] = 1006;
        priceIds[2] = 1007;
        priceIds[3] = 1008;
        priceIds[4] = 1009;
        priceIds[5] = 1010;
    }

    public static final int getNameId(int index) {
        // Indexes outside 0 to 5 return -1 instead of throwing.
        if (index < 0 || index >= nameIds.length) {
            return -1;
        }
        return nameIds[index];
    }

    public static final int getIconId(int index) {
        if (index < 0 || index >= iconIds.length) {
            return -1;
        }
        return iconIds[index];
    }

    public static final int getDescId(int index) {
        if (index < 0 || index >= descIds.length) {
            return -1;
        }
        return descIds[index];
    }

    public static final int getPriceId(int index) {
        if (index < 0 || index >= priceIds.length) {
            return -1;
        }
        return priceIds[index];
    }

    public final boolean loadItems(InputStream is) {
        try {
            // The whole item file is read first, however many reads the stream needs.
            byte[] data = ResourceLoader.readAll(is);
            int i = 0;

            // Values are stored as little-endian 16-bit words.
            short numItems = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
            i += 2;

            this.items = new FighterStats[numItems];

            for (int idx = 0; idx < this.items.length; idx++) {
                this.items[idx] = new FighterStats();
                
                short nameLen = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;
                // A negative length throws when creating the buffer, and that exception is not
                // caught here.
                StringBuffer sb = new StringBuffer(nameLen);
                for (int c = 0; c < nameLen; c++) {
                    sb.append((char) (data[i] & 0xFF));
                    i++;
                }
                this.items[idx].setName(sb.toString());

                short descLen = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;
                sb = new StringBuffer(descLen);
                for (int c = 0; c < descLen; c++) {
                    sb.append((char) (data[i] & 0xFF));
                    i++;
                }
                this.items[idx].setDescription(sb.toString());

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
                // Multiplying by 6554, about 65536/10, turns a value in tenths into 16.16 fixed
                // point, e.g. 5 gives 32770, about 0.5.
                this.items[idx].bodyRadius = val * 6554;

                val = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;
                this.items[idx].armReach = val * 6554;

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

                // These four fields take single bytes, not 16-bit words, so the record ends with
                // four bytes.
                this.items[idx].skinStyle = (byte) (data[i] & 0xFF);
                i++;
                this.items[idx].gloveStyle = (byte) (data[i] & 0xFF);
                i++;
                this.items[idx].trunksStyle = (byte) (data[i] & 0xFF);
                i++;
                this.items[idx].shoeStyle = (byte) (data[i] & 0xFF);
                i++;
            }
            // Running past the buffer throws an index exception, which is not an IOException and
            // so leaves this method.
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public final short lastIndex() {
        // On an empty table this returns -1.
        return (short) (this.items.length - 1);
    }

    public final FighterStats getItem(int index) {
        // Callers get a copy, so changes do not alter the stored item.
        return this.items[index].copy();
    }

    public final FighterStats getLastItem() {
        return this.items[this.items.length - 1].copy();
    }
}
