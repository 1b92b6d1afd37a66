/**
 * One fighter's record. ItemTable.loadItems fills it from boxerstats.stats, Boxer fights with a
 * copy of it, the select cards and the career screens show it, and Track carries it.
 *
 * Layout of a record in boxerstats.stats (little-endian 16-bit words unless marked):
 *   name (word length + bytes)         name, equal to the fighter's modelanims.3da row name
 *   nickname (word length + bytes)     shown above the name on the cards
 *   w1 power, w2 handSpeed, w3 stamina, w4 chin     ratings 0 to 100
 *   w5 bodyRadius, w6 armReach                      tenths of a unit, stored as 16.16
 *   w7 defense                                      rating 0 to 100
 *   w8 reactionDelay, w9 attackDelay                milliseconds
 *   w10 aggression, w11 caution, w12 technique, w13 comboSkill   AI weights 1 to 10, never 0
 *   w14, w15                                        spare, read and not kept
 *   byte skinStyle, byte gloveStyle, byte trunksStyle, byte shoeStyle   look options 0 to 5
 *
 * The ratings are shown under the labels 19 to 23 in the order handSpeed, power, stamina,
 * defense, chin. Boxer takes chin as its health pool and defense as its blocking and recovery.
 */
public final class FighterStats {
    /**
     * Both names start empty rather than null, so getNameLength works before setName.
     */
    private String name = "";
    private String nickname = "";

    /**
     * The defaults sit midway in the 0 to 100 rating range.
     */
    public int handSpeed = 50;
    public int power = 50;
    public int stamina = 50;
    public int chin = 50;
    public int defense = 50;

    // Distances in 16.16 units: contact is the sum of both body radii, a punch reaches armReach
    // plus the opponent's body radius.
    public int bodyRadius = 65536;
    /**
     * 65536 is 1.0, so the defaults are 1.0 and about 1.3. Two default boxers touch at 131072 and
     * reach each other at 150732, about 2.3.
     */
    public int armReach = 85196;

    // Delays in milliseconds.
    public int reactionDelay = 500;
    public int attackDelay = 600;

    // AI weights share one scale and are summed into Random.nextInt bounds, so none is 0.
    public int aggression = 4;
    public int caution = 3;
    public int technique = 3;
    public int comboSkill = 3;

    /**
     * Look options default to 0, the first of 0 to 5.
     */
    public byte skinStyle;
    public byte gloveStyle;
    public byte trunksStyle;
    public byte shoeStyle;

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    public final int getNameLength() {
        return this.name.length();
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public final String getNickname() {
        return this.nickname;
    }

    /**
     * Every field is copied one by one. A field added to the class must be added here too, or the
     * copy falls back to the default.
     */
    public final FighterStats copy() {
        FighterStats stats = new FighterStats();
        stats.name = this.name;
        stats.nickname = this.nickname;
        stats.handSpeed = this.handSpeed;
        stats.power = this.power;
        stats.stamina = this.stamina;
        stats.chin = this.chin;
        stats.defense = this.defense;
        stats.bodyRadius = this.bodyRadius;
        stats.armReach = this.armReach;
        stats.reactionDelay = this.reactionDelay;
        stats.attackDelay = this.attackDelay;
        stats.aggression = this.aggression;
        stats.caution = this.caution;
        stats.technique = this.technique;
        stats.comboSkill = this.comboSkill;
        stats.skinStyle = this.skinStyle;
        stats.gloveStyle = this.gloveStyle;
        stats.trunksStyle = this.trunksStyle;
        stats.shoeStyle = this.shoeStyle;
        return stats;
    }
}
