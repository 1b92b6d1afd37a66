import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** Job 9: the training (SceneSparring) from the first title press: drills, free sparring, leaving through the menu. */
public class TrainingTest {

    private static int intField(SceneSparring s, String name) throws Exception {
        Field f = SceneSparring.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(s)).intValue();
    }

    private static boolean roundActive(SceneSparring s) throws Exception {
        Field f = SceneSparring.class.getDeclaredField("roundActive");
        f.setAccessible(true);
        return ((Boolean) f.get(s)).booleanValue();
    }

    /** Jumps ahead through the scene's own round advance (nextRound), to keep the test short. */
    private static void skipTo(SceneSparring s, int round) throws Exception {
        Method next = SceneSparring.class.getDeclaredMethod("nextRound");
        next.setAccessible(true);
        while (intField(s, "round") < round) {
            next.invoke(s);
        }
    }

    /** Presses a key, then lets the game run for ms; true when the drill has moved on. */
    private static boolean press(GameHarness h, SceneSparring s, int key, int ms) throws Exception {
        int round = intField(s, "round");
        h.tap(key);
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
        for (int i = 0; i < 100 && h.sceneId() != 7; i++) {
            h.tap(h.FIRE);
        }
        assertTrue("intro", h.runUntil(() -> h.sceneId() == 7 && h.canvas.currentScene.paused && h.stage() == 0, 300, 50));
        SceneSparring s = (SceneSparring) h.canvas.currentScene;
        for (int i = 0; i < 40 && h.stage() != 4; i++) {
            h.tap(h.FIRE);
        }
        assertEquals("drill running", 4, h.stage());
        assertEquals(0, intField(s, "round"));
        return s;
    }

    @Test
    public void drillsCompleteOnTheirMoveThenFreeSparringAndMenuExit() throws Exception {
        GameHarness h = GameHarness.start();
        SceneSparring s = startTraining(h);

        // drill 0, jab to the head: hooks that land do not count, a jab does
        assertFalse("hook in the jab drill", press(h, s, '3', 2000));
        assertFalse("hook in the jab drill", press(h, s, '3', 2000));
        assertTrue("a hook landed", s.player.getRoundPunchStat(1, 0) > 0);
        assertTrue("jab", press(h, s, '5', 2000));
        assertEquals(1, intField(s, "round"));

        // drill 1, combination (comboCount > 3): single jabs with pauses do not, four in a row do
        assertFalse(press(h, s, '5', 2000));
        assertFalse(press(h, s, '5', 2000));
        for (int i = 0; i < 4 && intField(s, "round") == 1; i++) {
            h.tap('5');
            h.runUntil(() -> !s.player.isAttackingMove(), 40, 50);
        }
        boolean done = h.runUntil(() -> intField(s, "round") != 1, 40, 50);
        assertTrue("four jabs in a row", done);
        assertEquals(2, intField(s, "round"));

        // drill 17, clinch: a jab does not, 0 does
        skipTo(s, 17);
        assertFalse("jab in the clinch drill", press(h, s, '5', 2000));
        assertTrue("clinch", press(h, s, '0', 6000));
        assertEquals(18, intField(s, "round"));

        // drill 19 (last), special blow: catching breath (*) does not, # does
        skipTo(s, 19);
        assertFalse("* in the special-blow drill", press(h, s, '*', 3000));
        assertTrue("special blow", press(h, s, '#', 6000));
        assertFalse("drills over", roundActive(s));

        // free sparring: the partner, no longer scripted, attacks on its own AI
        assertTrue("partner fights back", h.runUntil(() -> s.opponent.isAttackingMove(), 400, 50));

        // menu -> Exhibition -> Yes leaves to boxer select
        h.tap(GameHarness.SOFT_RIGHT);
        h.tap(h.DOWN);
        h.tap(h.FIRE);
        h.tap(GameHarness.SOFT_LEFT);
        assertTrue("boxer select", h.runUntil(() -> h.sceneId() == 0 && h.stage() == 7, 300, 50));
    }

    @Test
    public void guardDrillCountsTenBlocks() throws Exception {
        GameHarness h = GameHarness.start();
        SceneSparring s = startTraining(h);
        skipTo(s, 6);
        // The partner mixes head and body punches; the player keeps the high guard and blocks the head ones.
        int lastCount = 0;
        for (int i = 0; i < 6000 && intField(s, "round") == 6; i++) {
            lastCount = intField(s, "countA");
            h.frame(50);
        }
        assertEquals("drill 6 ends on the tenth block, not before", 10, lastCount);
        assertEquals(7, intField(s, "round"));
    }
}
