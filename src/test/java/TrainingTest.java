import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** The training (SceneSparring) from the first title press: drills, free sparring, leaving through the menu. */
public class TrainingTest {

    /**
     * Read through Number, so byte, short and int fields all work.
     */
    private static int intField(SceneSparring s, String name) throws Exception {
        Field f = SceneSparring.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(s)).intValue();
    }

    private static boolean boolField(SceneSparring s, String name) throws Exception {
        Field f = SceneSparring.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Boolean) f.get(s)).booleanValue();
    }

    /** Presses a key, then lets the game run for ms; true when the drill has moved on. */
    private static boolean press(GameHarness h, SceneSparring s, int key, int ms) throws Exception {
        int round = intField(s, "round");
        h.tap(key);
        // Polls in 50 ms frames until the round changes or ms runs out, e.g. 2000 ms is at most 40
        // frames.
        for (int t = 0; t < ms && intField(s, "round") == round; t += 50) {
            h.frame(50);
        }
        return intField(s, "round") != round;
    }

    /** Title (first run) -> training intro -> drill 0 running. */
    private static SceneSparring startTraining(GameHarness h) throws Exception {
        assertTrue(h.runUntil(() -> h.sceneId() == 0 && h.canvas.currentScene.finished && h.stage() == 17, 300, 50));
        h.tap(h.DOWN);
        h.tap(h.FIRE);
        // FIRE goes through the title until scene 7, SceneSparring, is current, at most 100
        // presses.
        for (int i = 0; i < 100 && h.sceneId() != 7; i++) {
            h.tap(h.FIRE);
        }
        assertTrue("intro", h.runUntil(() -> h.sceneId() == 7 && h.canvas.currentScene.active && h.stage() == 0, 300, 50));
        SceneSparring s = (SceneSparring) h.canvas.currentScene;
        // Stage 4 is the running drill.
        for (int i = 0; i < 40 && h.stage() != 4; i++) {
            h.tap(h.FIRE);
        }
        assertEquals("drill running", 4, h.stage());
        assertEquals(0, intField(s, "round"));
        return s;
    }

    /** Each drill's keys, 0 to 19: jab, combo, body jab, body combo, low guard, high guard, none (drill 6 keeps
     *  it), hook, uppercut, body hook, body uppercut, counters (high 2, low 8), clinch, breath, special blow. */
    private static final String[] KEYS = {"5", "5555", "85", "5555", "28", "2", "", "3", "1", "9", "7",
            "2", "8", "2", "8", "2", "8", "0", "*", "#"};
    /** The tracked state whose end ends the drill: block A, counter B, clinch C, special D (SceneSparring's flags). */
    private static final String STANCE = "    AAA    BBBBBBC D";
    /**
     * Order must match the letters "ABCD" in STANCE; STANCE and KEYS both need 20 entries, one per
     * drill.
     */
    private static final String[] STANCE_FIELDS = {"blocking", "countering", "clinching", "specialBlow"};

    /** The partner, with a hook queued, stops his advance at hook range instead of walking in to jab range. */
    @Test
    public void aQueuedHookStopsTheAdvanceAtItsRange() throws Exception {
        GameHarness h = GameHarness.start();
        SceneSparring s = startTraining(h);
        Boxer partner = s.opponent;
        int[] p = new int[2];
        s.player.getPosition(p);
        // The partner is set 400000 units away, so tryAttack has to advance first.
        partner.setPosition(p[0], p[1] + 400000);
        partner.syncOpponentOffset();
        Field hook = Boxer.class.getDeclaredField("hookPending");
        hook.setAccessible(true);
        hook.setBoolean(partner, true);
        partner.tryAttack();
        assertTrue("advancing", partner.advancing);
        assertTrue("stops", h.runUntil(() -> !partner.advancing, 200, 50));
        Method inReach = Boxer.class.getDeclaredMethod("isInReach", int.class);
        inReach.setAccessible(true);
        // Reach 6 is hook range and reach 0 jab range.
        assertTrue("in hook range", (Boolean) inReach.invoke(partner, 6));
        assertFalse("short of jab range", (Boolean) inReach.invoke(partner, 0));
    }

    @Test
    public void drillsCompleteOnTheirMoveThenFreeSparringAndMenuExit() throws Exception {
        GameHarness h = GameHarness.start();
        SceneSparring s = startTraining(h);
        // drill 0, jab to the head: hooks that land do not count
        assertFalse("hook in the jab drill", press(h, s, '3', 2000));
        assertFalse("hook in the jab drill", press(h, s, '3', 2000));
        // The hooks were counted as landed, so the drill refused them rather than missing them.
        assertTrue("a hook landed", s.player.getRoundPunchStat(1, 0) > 0);
        // each drill in order on its own keys, the last one pressed again until it counts
        for (int d = 0; d < 20; d++) {
            h.frame(50);
            // the drill's own instruction is shown: text ids 77 to 87, then 89 to 97
            assertEquals("drill " + d + "'s instruction", d < 11 ? 77 + d : 78 + d, h.field("wordWrappedStringIndex"));
            // a combo starts once the last one lapsed, a second after its punch
            if (KEYS[d].equals("5555")) {
                h.runUntil(() -> s.player.comboCount == 0, 30, 50);
            }
            int blocks = 0;
            // True from the start for drills with no tracked state, a space in STANCE.
            boolean held = STANCE.charAt(d) == ' ';
            String keys = KEYS[d];
            // At most 20 attempts a drill, stopping once the round moves on.
            for (int k = 0; k < 20 && intField(s, "round") == d; k++) {
                for (char c : keys.toCharArray()) {
                    // Waits for the player's own move to end, so the next key is not lost.
                    h.runUntil(() -> !s.player.isAttackingMove(), 40, 50);
                    // a counter meets the partner's swing (states 40 to 43 wind up)
                    if (d > 10 && d < 17) {
                        // Drills 11 to 16 wait for a partner swing past its wind-up states.
                        h.runUntil(() -> s.opponent.isAttackingMove() && (s.opponent.state < 40 || s.opponent.state > 43), 100, 50);
                    }
                    assertEquals("drill " + d + " waits for its keys", d, intField(s, "round"));
                    h.tap(c);
                }
                // Later attempts press only the last key, e.g. "5555" becomes "5".
                keys = keys.substring(Math.max(0, keys.length() - 1));
                // Drill 6 has no key and waits up to 6000 frames for the partner's blocks; the
                // others get 100.
                for (int t = 0; t < (d == 6 ? 6000 : 100) && intField(s, "round") == d; t++) {
                    // Sampled before each frame, so the values are those of the frame before the
                    // round moved on; the asserts below check the state just before the end.
                    blocks = intField(s, "blockCount");
                    // The STANCE letter picks the flag, e.g. 'C' for drill 17 reads clinching.
                    held = STANCE.charAt(d) == ' ' || boolField(s, STANCE_FIELDS["ABCD".indexOf(STANCE.charAt(d))]);
                    h.frame(50);
                }
            }
            assertEquals("drill " + d, d + 1, intField(s, "round"));
            assertTrue("drill " + d + " ends as its move ends", held);
            if (d == 6) {
                assertEquals("drill 6 ends on the tenth block, not before", 10, blocks);
            }
        }
        // Drill 19 is the last one; its end closes the scripted rounds.
        assertFalse("drills over", boolField(s, "roundActive"));

        // free sparring: the partner, no longer scripted, attacks on its own AI
        assertTrue("partner fights back", h.runUntil(() -> s.opponent.isAttackingMove(), 400, 50));

        // menu -> Exhibition -> Yes leaves to boxer select
        h.tap(GameHarness.SOFT_RIGHT);
        // SOFT_RIGHT opens the menu; DOWN and FIRE pick Exhibition, SOFT_LEFT answers Yes.
        h.tap(h.DOWN);
        h.tap(h.FIRE);
        h.tap(GameHarness.SOFT_LEFT);
        // Stage 7 is boxer select.
        assertTrue("boxer select", h.runUntil(() -> h.sceneId() == 0 && h.stage() == 7, 300, 50));
    }
}
