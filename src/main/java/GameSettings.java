import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The game's saved state: the options, the last boxer selection and the career. All of it is kept
 * in the single record of one record store.
 */
public final class GameSettings {

    /**
     * One store with one record: load reads record 1 and save writes it.
     */
    private static final String STORE_NAME = "settings";

    /**0 de, 1 en, 2 es, 3 fr, 4 it; -1 until a language has been chosen.*/
    public int localeIndex = -1;

    public boolean soundEnabled = true;

    public boolean vibrationEnabled = true;

    /**The boxers picked last on the selection screen, -1 when none.*/
    public int lastLeftIndex = -1;

    public int lastRightIndex = -1;

    public int lastSlot = 0;

    /**The first press on the title goes to the training.*/
    public boolean firstRun = true;

    /**The title goes to the career screen until boxer selection has been reached.*/
    public boolean showTutorial = true;

    /**A career boxer has been created.*/
    public boolean boxerCreated;

    /**Set whenever the career screen loads.*/
    public boolean sessionReady;

    /**An opponent is booked.*/
    public boolean opponentBooked;

    /**A career fight has ended and its result is still to be taken on the career screen.*/
    public boolean resultPending;

    /**That fight was won, so the upgrade is due.*/
    public boolean upgradeDue;

    /**The career tiers reached; each one keeps the flags of the tiers below it.*/
    public boolean ladderMode, bossMode, finalMode;

    /**
     * Room for a name of up to 10 chars.
     */
    public char[] nameChars = new char[10];

    public int nameLength;

    /**The career boxer's hand speed, power, stamina, defense and chin.*/
    public int handSpeed, power, stamina, defense, chin;

    /**The career boxer's skin, gloves, trunks and shoes options.*/
    public int skinStyle, gloveStyle, trunksStyle, shoeStyle;

    /**Place in the current tier, 1 being the top.*/
    public int rank = 999;

    public int wins, losses, knockouts, knockdowns, money;

    /**Landed, thrown and damage of each of the six punch types over the whole career.*/
    public int[][] statTable = new int[6][3];

    /**Index in the current pool of the booked opponent.*/
    public int selectedFighter;

    /**One bit per opponent of the current pool that has been beaten.*/
    private long beaten;

    /**
     * Reads the saved record. Without one, the first-run values stay.
     */
    public final void load() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
            // The record is read into memory, so the store can be closed before the fields are
            // parsed.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            // The reads follow save's writes field by field. A field added or moved must change
            // both methods, or every later field shifts. The record is 196 bytes.
            localeIndex = in.readInt();
            soundEnabled = in.readBoolean();
            vibrationEnabled = in.readBoolean();
            lastLeftIndex = in.readInt();
            lastRightIndex = in.readInt();
            lastSlot = in.readInt();
            firstRun = in.readBoolean();
            showTutorial = in.readBoolean();
            boxerCreated = in.readBoolean();
            sessionReady = in.readBoolean();
            opponentBooked = in.readBoolean();
            resultPending = in.readBoolean();
            upgradeDue = in.readBoolean();
            ladderMode = in.readBoolean();
            bossMode = in.readBoolean();
            finalMode = in.readBoolean();
            // All ten chars are stored whatever the name length; nameLength says how many are
            // used.
            for (int i = 0; i < nameChars.length; ++i) {
                nameChars[i] = in.readChar();
            }
            nameLength = in.readInt();
            handSpeed = in.readInt();
            power = in.readInt();
            stamina = in.readInt();
            defense = in.readInt();
            chin = in.readInt();
            skinStyle = in.readInt();
            gloveStyle = in.readInt();
            trunksStyle = in.readInt();
            shoeStyle = in.readInt();
            rank = in.readInt();
            wins = in.readInt();
            losses = in.readInt();
            knockouts = in.readInt();
            knockdowns = in.readInt();
            money = in.readInt();
            for (int p = 0; p < 6; ++p) {
                for (int f = 0; f < 3; ++f) {
                    statTable[p][f] = in.readInt();
                }
            }
            selectedFighter = in.readInt();
            beaten = in.readLong();
        } catch (Exception e) {
            BoxingCanvas.log("no settings loaded");
        }
    }

    /**
     * Writes everything back into the record.
     */
    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(localeIndex);
            out.writeBoolean(soundEnabled);
            out.writeBoolean(vibrationEnabled);
            out.writeInt(lastLeftIndex);
            out.writeInt(lastRightIndex);
            out.writeInt(lastSlot);
            out.writeBoolean(firstRun);
            out.writeBoolean(showTutorial);
            out.writeBoolean(boxerCreated);
            out.writeBoolean(sessionReady);
            out.writeBoolean(opponentBooked);
            out.writeBoolean(resultPending);
            out.writeBoolean(upgradeDue);
            out.writeBoolean(ladderMode);
            out.writeBoolean(bossMode);
            out.writeBoolean(finalMode);
            for (int i = 0; i < nameChars.length; ++i) {
                out.writeChar(nameChars[i]);
            }
            out.writeInt(nameLength);
            out.writeInt(handSpeed);
            out.writeInt(power);
            out.writeInt(stamina);
            out.writeInt(defense);
            out.writeInt(chin);
            out.writeInt(skinStyle);
            out.writeInt(gloveStyle);
            out.writeInt(trunksStyle);
            out.writeInt(shoeStyle);
            out.writeInt(rank);
            out.writeInt(wins);
            out.writeInt(losses);
            out.writeInt(knockouts);
            out.writeInt(knockdowns);
            out.writeInt(money);
            for (int p = 0; p < 6; ++p) {
                for (int f = 0; f < 3; ++f) {
                    out.writeInt(statTable[p][f]);
                }
            }
            out.writeInt(selectedFighter);
            out.writeLong(beaten);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first save adds the record, which a new store numbers 1; later saves overwrite
            // that record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            BoxingCanvas.log("settings not saved");
        }
    }

    /**
     * Returns the career boxer: the career template with the saved name, looks and stats.
     */
    public final FighterStats getOwnFighter() {
        // The career template is the last fighter record, and it is given the saved career boxer's
        // fields.
        FighterStats fighter = BoxingCanvas.fighters.getLastItem();
        setOwnFighter(fighter);
        return fighter;
    }

    /**
     * Copies the saved name, looks and stats of the career boxer into the given record. Without a
     * career boxer the record keeps its own.
     */
    public final void setOwnFighter(FighterStats fighter) {
        if (!boxerCreated) {
            return;
        }
        // The nickname stays as the record had it. The look options are 0 to 5 and fit in a byte.
        fighter.setName(new String(nameChars, 0, nameLength));
        fighter.skinStyle = (byte) skinStyle;
        fighter.gloveStyle = (byte) gloveStyle;
        fighter.trunksStyle = (byte) trunksStyle;
        fighter.shoeStyle = (byte) shoeStyle;
        fighter.handSpeed = handSpeed;
        fighter.power = power;
        fighter.stamina = stamina;
        fighter.defense = defense;
        fighter.chin = chin;
    }

    /**
     * Starts a new career with the created boxer: his stats and looks, the given rank and an empty
     * record.
     */
    public final void applyCreation(int handSpeed, int power, int stamina, int defense, int chin,
                                    int skin, int gloves, int trunks, int shoes, int startRank) {
        this.handSpeed = handSpeed;
        this.power = power;
        this.stamina = stamina;
        this.defense = defense;
        this.chin = chin;
        skinStyle = skin;
        gloveStyle = gloves;
        trunksStyle = trunks;
        shoeStyle = shoes;
        rank = startRank;
        boxerCreated = true;
        opponentBooked = resultPending = upgradeDue = false;
        ladderMode = bossMode = finalMode = false;
        wins = losses = knockouts = knockdowns = money = 0;
        // A fresh table, so a career started over keeps nothing of the old one.
        statTable = new int[6][3];
        selectedFighter = 0;
        beaten = 0;
    }

    /**
     * Adds the points spent in the upgrade to the stats.
     */
    public final void addStats(int handSpeed, int power, int stamina, int defense, int chin) {
        this.handSpeed += handSpeed;
        this.power += power;
        this.stamina += stamina;
        this.defense += defense;
        this.chin += chin;
    }

    /**
     * Ends the upgrade after a won fight; the next opponent can then be chosen.
     */
    public final void endUpgrade() {
        // This saves at once, unlike addStats, which changes only the fields in memory.
        opponentBooked = resultPending = upgradeDue = false;
        save();
    }

    /**
     * Whether the opponent at the given index of the current pool has been beaten.
     */
    public final boolean isBeaten(int index) {
        // The index runs from 0 to 63. Java takes a long shift modulo 64, so index 64 shares bit
        // 0.
        return (beaten & (1L << index)) != 0;
    }

    public final void setBeaten(int index) {
        beaten |= 1L << index;
    }

    /**
     * Forgets every beaten opponent, as a new tier begins.
     */
    public final void clearBeaten() {
        beaten = 0;
    }
}
