import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;

import java.io.InputStream;

/**
 * Reads a packed model file into per-part action tables and a fighter list that maps each fighter
 * to a part index plus two further values.
 */
public final class ModelLoader {
    private ModelPart[] parts;
    private short[][] fighterRows;
    private String[] fighterNames;

    public final void loadModel(InputStream is) {
        try {
            // The whole model is read first, however many reads the stream needs; reading past
            // its end throws and is swallowed below.
            byte[] data = ResourceLoader.readAll(is);
            int i = 0;

            // Values are stored as little-endian 16-bit words.
            short numParts = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
            i += 2;

            this.parts = new ModelPart[numParts];

            for (int p = 0; p < numParts; p++) {
                short numActions = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                // Sixteen-bit words are sign-extended through the short cast, so a count above
                // 32767 turns negative and creates an empty or failing array.
                this.parts[p] = new ModelPart(numActions);
                i += 2;

                this.parts[p].names = new String[numActions];
                this.parts[p].lengths = new short[numActions];
                this.parts[p].activeStarts = new short[numActions];
                this.parts[p].activeEnds = new short[numActions];
                this.parts[p].eventStarts = new short[numActions][];
                this.parts[p].eventEnds = new short[numActions][];

                for (int a = 0; a < numActions; a++) {
                    short nameLen = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                    i += 2;

                    // An action with a zero or negative name length keeps a null name and consumes
                    // no name bytes.
                    if (nameLen > 0) {
                        char[] nameChars = new char[nameLen];
                        for (int c = 0; c < nameLen; c++) {
                            // Each name byte becomes one char in the range 0 to 255, so only
                            // single-byte text survives.
                            nameChars[c] = (char) (data[i++] & 0xFF);
                        }
                        this.parts[p].names[a] = new String(nameChars);
                    }

                    this.parts[p].lengths[a] = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                    i += 2;
                    this.parts[p].activeStarts[a] = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                    i += 2;
                    this.parts[p].activeEnds[a] = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                    i += 2;

                    short numEvents = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                    i += 2;

                    // Actions without events keep null event arrays, which readers of
                    // eventStarts and eventEnds must allow for.
                    if (numEvents > 0) {
                        this.parts[p].eventStarts[a] = new short[numEvents];
                        this.parts[p].eventEnds[a] = new short[numEvents];

                        for (int k = 0; k < numEvents; k++) {
                            this.parts[p].eventStarts[a][k] = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                            i += 2;
                            this.parts[p].eventEnds[a][k] = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                            i += 2;
                        }
                    }
                }
            }

            short numFighters = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
            i += 2;

            // Each fighter row holds the part index, then two words that follow the name in the
            // stream.
            this.fighterRows = new short[numFighters][3];
            this.fighterNames = new String[numFighters];

            for (int f = 0; f < numFighters; f++) {
                this.fighterRows[f][0] = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;

                short nameLen = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;

                if (nameLen > 0) {
                    char[] nameChars = new char[nameLen];
                    for (int c = 0; c < nameLen; c++) {
                        nameChars[c] = (char) (data[i++] & 0xFF);
                    }
                    this.fighterNames[f] = new String(nameChars);
                }

                this.fighterRows[f][1] = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;
                this.fighterRows[f][2] = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
                i += 2;
            }
        } catch (Exception e) {
        }
    }

    public final AnimPlayer createAnimPlayer(int fighterIndex, Figure figure, ActionTable actionTable) {
        // The first word of a fighter row selects the part, so it must be a valid index into parts.
        return new AnimPlayer(this.parts[this.fighterRows[fighterIndex][0]], figure, actionTable);
    }

    public final int indexOfName(String name) {
        for (int i = 0; i < this.fighterNames.length; i++) {
            // A fighter with no stored name has a null entry, which matches no name.
            if (name.equals(this.fighterNames[i])) {
                return i;
            }
        }
        return -1;
    }
}
