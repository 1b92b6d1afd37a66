import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

/**
 * The career, from the title through creation, a booked fight and what the fight writes
 * back, to the upgrade and a restart.
 */
public class CareerTest {

    @Test
    public void createWinUpgradeAndRestart() throws Exception {
        GameHarness h = create();
        GameSettings gs = h.canvas.gameSettings;
        // A and B were typed first. The third letter comes from string 159, so it depends on the
        // language.
        assertEquals("AB" + h.canvas.getString(159).charAt(1), new String(gs.nameChars, 0, gs.nameLength));
        assertEquals("looks", "0021", "" + gs.skinStyle + gs.gloveStyle + gs.trunksStyle + gs.shoeStyle);
        // Four stats at the cap of 30 use 120 points, and the 15 left go to chin.
        assertEquals("135 points, at most 30 a stat", "30,30,30,30,15", stats(gs));
        int rank = gs.rank;

        Track t = book(h);
        knockOut(h);
        leaveResult(h);
        toStage(h, 6, 7);
        assertEquals(1, gs.wins);
        assertEquals(1, gs.knockouts);
        assertTrue(gs.knockdowns >= 1);
        assertEquals("the purse", t.purse, gs.money);
        // A lower rank number is a better place. The winner takes the beaten opponent's place.
        assertTrue(t.rank < rank);
        assertEquals("the beaten opponent's place", t.rank, gs.rank);
        assertTrue("beaten", gs.isBeaten(gs.selectedFighter));
        assertTrue("punches thrown", gs.statTable[1][1] > 0);

        // the upgrade: 10 points, here all into speed
        hold(h, h.RIGHT, 1000);
        h.tap(GameHarness.SOFT_LEFT);
        toStage(h, 6, 2);
        assertEquals("40,30,30,30,15", stats(gs));
        assertFalse("booking cleared", gs.opponentBooked || gs.resultPending || gs.upgradeDue);

        String saved = summary(gs);
        GameHarness r = h.restart();
        // After the restart only the saved data is left. summary covers every field that must have
        // survived.
        assertTrue(r.runUntil(() -> r.sceneId() == 0 && r.canvas.currentScene.finished, 200, 50));
        r.tap(r.FIRE);
        toStage(r, 6, 2);
        assertEquals(saved, summary(r.canvas.gameSettings));
    }

    @Test
    public void lostFightRecordsTheLoss() throws Exception {
        GameHarness h = create();
        GameSettings gs = h.canvas.gameSettings;
        int rank = gs.rank;
        book(h);
        // no punch thrown and neither boxer let go down: the decision after four rounds goes to
        // the opponent (the game caps a frame at 120 ms)
        FightScene f = (FightScene) h.canvas.currentScene;
        // runUntil is allowed 3000 frames of 120 ms, 360 seconds of game time, for the four rounds
        // to end.
        assertTrue(h.runUntil(() -> {
            BoxingCanvas.getBoxerA().resetGuard();
            BoxingCanvas.getBoxerB().resetGuard();
            return h.stage() == 8;
        }, 3000, 120));
        // knockout is private, so it is read through reflection.
        Field knockout = FightScene.class.getDeclaredField("knockout");
        knockout.setAccessible(true);
        assertFalse("on points", knockout.getBoolean(f));
        leaveResult(h);
        toStage(h, 6, 2);
        assertEquals(0, gs.wins);
        assertEquals(1, gs.losses);
        // A lost fight pays no purse.
        assertEquals(0, gs.money);
        assertEquals(rank, gs.rank);
        assertEquals("no upgrade", "30,30,30,30,15", stats(gs));
        assertFalse("booking cleared", gs.opponentBooked || gs.resultPending);
    }

    @Test
    public void titleWinPromotesTier() throws Exception {
        GameHarness h = create();
        GameSettings gs = h.canvas.gameSettings;
        // second of the first tier, as after winning the bouts below: the title holder is offered
        gs.rank = 2;
        Track t = book(h);
        assertTrue("title fight", t.titleFight);
        knockOut(h);
        leaveResult(h);
        toStage(h, 6, 7);
        assertTrue(gs.ladderMode);
        assertFalse(gs.bossMode);
        assertTrue("bottom of the new tier", gs.rank > 15);
        assertFalse(gs.isBeaten(0));
        assertEquals(t.purse, gs.money);

        hold(h, h.RIGHT, 1000);
        h.tap(GameHarness.SOFT_LEFT);
        toStage(h, 6, 2);
        h.tap(h.FIRE);
        toStage(h, 6, 23);
        h.tap(h.FIRE);
        assertEquals("a ladder opponent", 2, h.canvas.bout.status);
    }

    @Test
    public void newCareerNeedsEveryPointSpent() throws Exception {
        GameHarness h = create();
        GameSettings gs = h.canvas.gameSettings;
        // saved stats of a boxer at the top, as after many upgrades
        gs.handSpeed = gs.power = gs.stamina = gs.defense = gs.chin = 100;
        h.tap(h.UP);
        h.tap(h.FIRE);
        assertEquals("new career?", 27, h.stage());
        h.tap(GameHarness.SOFT_LEFT);
        toStage(h, 6, 15);
        h.tap(GameHarness.SOFT_LEFT);
        h.tap(GameHarness.SOFT_LEFT);
        assertEquals(1, h.stage());
        h.tap(h.RIGHT);
        h.tap(GameHarness.SOFT_LEFT);
        assertEquals("134 points left: no confirm", 1, h.stage());
    }

    /** From the first start to the career menu: name, looks, stats, confirm. */
    private static GameHarness create() throws Exception {
        GameHarness h = GameHarness.start();
        assertTrue(h.runUntil(() -> h.sceneId() == 0 && h.canvas.currentScene.finished && h.stage() == 17, 300, 50));
        h.tap(h.DOWN);
        h.tap(h.FIRE);
        assertTrue(h.runUntil(() -> h.stage() == 0, 100, 50));
        // the first title press opens the training: start as after it
        h.canvas.gameSettings.firstRun = false;
        h.tap(h.FIRE);
        toStage(h, 6, 15);
        // The CLEAR presses empty the name entry before typing, so the name holds only the letters
        // typed below.
        for (int i = 0; i < 10; ++i) {
            h.tap(GameHarness.CLEAR);
        }
        h.tap(h.FIRE);
        h.tap(h.RIGHT);
        h.tap(h.FIRE);
        // B, K, T, then the second extra letter of string 159
        h.tap(h.DOWN);
        h.tap(h.DOWN);
        h.tap(h.DOWN);
        h.tap(h.FIRE);
        h.tap(GameHarness.SOFT_LEFT);
        assertEquals("looks", 0, h.stage());
        h.tap(h.UP);
        h.tap(h.RIGHT);
        h.tap(h.UP);
        h.tap(h.RIGHT);
        h.tap(h.RIGHT);
        h.tap(GameHarness.SOFT_LEFT);
        assertEquals("stats", 1, h.stage());
        for (int s = 0; s < 5; ++s) {
            hold(h, h.RIGHT, 1500);
            h.tap(h.DOWN);
        }
        h.tap(GameHarness.SOFT_LEFT);
        assertEquals("confirm", 13, h.stage());
        h.tap(GameHarness.SOFT_LEFT);
        toStage(h, 6, 2);
        return h;
    }

    /** Books the first opponent offered and starts the fight; returns his Track. */
    private static Track book(GameHarness h) throws Exception {
        h.tap(h.FIRE);
        toStage(h, 6, 23);
        h.tap(h.FIRE);
        Track t = h.canvas.bout;
        assertEquals(2, h.stage());
        h.tap(h.FIRE);
        toStage(h, 1, 4);
        return t;
    }

    /** Floors the opponent and lets the count run to ten. */
    private static void knockOut(GameHarness h) throws Exception {
        Boxer cpu = BoxingCanvas.getBoxerB();
        // 300 turns bound the loop if the fight never reaches stage 8.
        for (int i = 0; i < 300 && h.stage() != 8; ++i) {
            if (h.stage() == 4) {
                // an empty guard, as after a long beating, so the next hook floors him
                set(cpu, "guard", 0);
                h.tap('3');
                h.tap(h.RIGHT);
            } else {
                if (cpu.state == 26) {
                    // he stays down for the count, as he does once hurt enough
                    set(cpu, "riseTime", 9000);
                }
                h.frame(120);
            }
        }
        assertEquals("knocked out", 8, h.stage());
    }

    /** The result screen takes FIRE once it has been up for a second. */
    private static void leaveResult(GameHarness h) {
        // Eleven frames of 100 ms add up to 1100 ms, just over the second the result screen waits.
        for (int t = 0; t <= 1000; t += 100) {
            h.frame(100);
        }
        h.tap(h.FIRE);
    }

    private static void toStage(GameHarness h, int scene, int stage) throws Exception {
        // This also waits for mPaintFade to clear, so the next tap lands on a settled screen.
        assertTrue("scene " + scene + " stage " + stage, h.runUntil(() -> h.sceneId() == scene
                && h.canvas.currentScene.finished && h.stage() == stage && !h.canvas.mPaintFade, 300, 50));
    }

    private static void hold(GameHarness h, int key, int ms) {
        h.canvas.keyPressed(key);
        // 50 ms frames: 1500 ms is 30 frames with the key down.
        for (int t = 0; t < ms; t += 50) {
            h.frame(50);
        }
        h.canvas.keyReleased(key);
        // One more frame after the release lets it take effect before the next key.
        h.frame(50);
    }

    private static void set(Boxer b, String name, int value) throws Exception {
        Field f = Boxer.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(b, value);
    }

    private static String stats(GameSettings gs) {
        return gs.handSpeed + "," + gs.power + "," + gs.stamina + "," + gs.defense + "," + gs.chin;
    }

    private static String summary(GameSettings gs) {
        return new String(gs.nameChars, 0, gs.nameLength) + " " + stats(gs) + " " + gs.skinStyle + gs.gloveStyle
                + gs.trunksStyle + gs.shoeStyle + " " + gs.wins + "-" + gs.losses + " " + gs.knockouts + " "
                + gs.knockdowns + " " + gs.money + " " + gs.rank + " " + gs.ladderMode + gs.bossMode + gs.finalMode
                + " " + Arrays.deepToString(gs.statTable);
    }
}
