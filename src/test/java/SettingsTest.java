/*
 * Drives a first run to the language menu, writes a distinctive value into each instance field of
 * GameSettings by reflection, lets the menu choice save them, restarts, and checks that every
 * field reads back equal. The set array is indexed like fields and holds what was written. A null
 * slot marks a skipped field (static, or localeIndex), and the check loop skips those too.
 * localeIndex is compared instead with the value the menu choice gave it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

/** GameSettings' load and save rules: every field back after a restart. */
public class SettingsTest {

    @Test
    public void everySavedFieldSurvivesARestart() throws Exception {
        GameHarness h = GameHarness.start();
        // This is the same condition StartTest waits on for the first-run language menu.
        assertTrue(h.runUntil(() -> h.sceneId() == 0 && h.canvas.currentScene.finished && h.stage() == 17, 200, 50));
        // every other field gets a value no first run has (large, negative, or the long's top bit)
        // before the language menu's choice saves them; the screens that set them have their own tests
        Field[] fields = GameSettings.class.getDeclaredFields();
        Object[] set = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            f.setAccessible(true);
            // localeIndex is left to the menu keys, so its saved value is the one the choice
            // produced.
            if (Modifier.isStatic(f.getModifiers()) || f.getName().equals("localeIndex")) {
                continue;
            }
            Class<?> t = f.getType();
            if (t == int.class) {
                // Alternating by index keeps every int distinct: field 4 gets 100004 and field 5
                // gets -100005, so a field loaded into the wrong slot fails.
                set[i] = Integer.valueOf(i % 2 == 0 ? 100000 + i : -100000 - i);
            } else if (t == boolean.class) {
                // Flipping the live value guarantees the boolean differs from what the first run
                // holds.
                set[i] = Boolean.valueOf(!f.getBoolean(h.canvas.gameSettings));
            } else if (t == long.class) {
                set[i] = Long.valueOf(0x8000000000000401L);
            } else if (t == char[].class) {
                set[i] = "\u00c9MILE JO.'".toCharArray();
            } else if (t == int[][].class) {
                // Each cell is 70000*p+k: row 2, column 1 is 140001. These values do not fit in 16
                // bits.
                int[][] table = new int[6][3];
                for (int p = 0; p < 6; p++) {
                    for (int k = 0; k < 3; k++) {
                        table[p][k] = 70000 * p + k;
                    }
                }
                set[i] = table;
            } else {
                // A new field type fails the test until a value is chosen for it here.
                throw new AssertionError("no test value for " + f);
            }
            f.set(h.canvas.gameSettings, set[i]);
        }
        h.tap(h.DOWN);
        h.tap(h.DOWN);
        h.tap(h.FIRE);
        // The test only asserts that the choice is non-zero.
        int locale = h.canvas.gameSettings.localeIndex;
        assertTrue(locale > 0);

        // The restarted harness's settings are compared field by field with what was written
        // before.
        GameSettings r = h.restart().canvas.gameSettings;
        assertEquals(locale, r.localeIndex);
        for (int i = 0; i < fields.length; i++) {
            if (set[i] == null) {
                continue;
            }
            Object back = fields[i].get(r);
            // Arrays need element-wise comparison, and the field name labels any mismatch.
            if (set[i] instanceof char[]) {
                assertArrayEquals(fields[i].getName(), (char[]) set[i], (char[]) back);
            } else if (set[i] instanceof int[][]) {
                assertArrayEquals(fields[i].getName(), (int[][]) set[i], (int[][]) back);
            } else {
                assertEquals(fields[i].getName(), set[i], back);
            }
        }
    }
}
