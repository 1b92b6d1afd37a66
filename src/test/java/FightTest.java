import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The exhibition from boxer select, the bout (scene 1) and the quick match. */
public class FightTest {

    /** First run to boxer select: language, title, training, menu, Play. */
    private static GameHarness toSelect() throws Exception {
        // This first launch exists only to clear the stores below. It has already read whatever an
        // earlier test left there.
        GameHarness first = GameHarness.start();
        // a first run: the in-memory store can hold the saves of an earlier test in this JVM
        for (String name : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
            RecordStore.deleteRecordStore(name);
        }
        // The restart reuses the same in-memory store, so this MIDlet is the one that sees it
        // empty and takes the first-run path.
        GameHarness h = first.restart();
        // the AI and the rise times draw from this; a seed keeps the bouts the same every run
        BoxingCanvas.random = new Random(7);
        // Stage 17 is the first run's language menu. The FIRE after it keeps the language the
        // cursor starts on.
        assertTrue(h.runUntil(() -> h.sceneId() == 0 && h.canvas.currentScene.finished && h.stage() == 17, 300, 50));
        h.tap(h.FIRE);
        assertTrue(h.runUntil(() -> h.sceneId() == 0 && h.stage() == 0, 100, 50));
        h.tap(h.FIRE);
        assertTrue("training", h.runUntil(() -> h.sceneId() == 7 && h.canvas.currentScene.finished && !h.canvas.mPaintFade, 200, 50));
        // The right soft key opens the menu, DOWN moves from Resume to item 1, FIRE asks, and the
        // left soft key answers yes.
        h.tap(GameHarness.SOFT_RIGHT);
        h.tap(h.DOWN);
        h.tap(h.FIRE);
        h.tap(GameHarness.SOFT_LEFT);
        assertTrue("boxer select", h.runUntil(() -> h.sceneId() == 0 && h.stage() == 7 && h.canvas.currentScene.finished && !h.canvas.mPaintFade, 200, 50));
        return h;
    }

    /** FIRE on own boxer, then on the opponent, each once its model has loaded; until the bout is live. */
    private static FightScene toBout(GameHarness h) throws Exception {
        // FIRE is tapped on every pass, so a press made before the own boxer can be chosen is
        // simply repeated until stage 9 shows the choice took.
        assertTrue(h.runUntil(() -> { h.tap(h.FIRE); return h.stage() == 9; }, 50, 100));
        // a FIRE on a confirmed opponent restarts the one-second wait, so it is pressed every 2 s
        assertTrue(h.runUntil(() -> { h.tap(h.FIRE); return h.runUntil(() -> h.sceneId() == 1, 20, 100); }, 10, 100));
        // Stage 4 is the bout running; stage 5 is a count and stage 8 the result.
        assertTrue("bout live", h.runUntil(() -> h.stage() == 4, 200, 100));
        return (FightScene) h.canvas.currentScene;
    }

    /**
     * getDeclaredField only sees fields declared on the object's own class, not inherited ones.
     */
    private static Object get(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String position(Boxer b) {
        int[] p = new int[2];
        b.getPosition(p);
        return p[0] + "," + p[1];
    }

    /** Sets a boxer's guard (health); keys take a round or more to wear it down. */
    private static void setGuard(Boxer b, int guard) throws Exception {
        // Looked up on Boxer.class, so this also works when b is of a subclass.
        Field f = Boxer.class.getDeclaredField("guard");
        f.setAccessible(true);
        f.setInt(b, guard);
    }

    /** The opponent change: another fighter in the same outfit as the one before still gets his own head. */
    @Test
    public void anotherOpponentInTheSameOutfitGetsHisOwnHead() throws Exception {
        GameHarness.start();
        Boxer cpu = BoxingCanvas.getBoxerB();
        FighterStats first = BoxingCanvas.fighters.getItem(0), second = BoxingCanvas.fighters.getItem(1);
        // The outfit styles are copied so the two fighters differ only in who they are; the head
        // must be rebuilt anyway.
        second.skinStyle = first.skinStyle;
        second.gloveStyle = first.gloveStyle;
        second.trunksStyle = first.trunksStyle;
        second.shoeStyle = first.shoeStyle;
        cpu.changeCharacter(0, first);
        Object head = cpu.headFigure;
        cpu.changeCharacter(1, second);
        assertNotSame(head, cpu.headFigure);
    }

    @Test
    public void exhibitionToResultAndBackThenQuickMatchAfterRestart() throws Exception {
        GameHarness h = toSelect();
        h.tap(h.RIGHT);
        FightScene f = toBout(h);
        Track t = h.canvas.bout;
        String own = t.startStats.getName(), other = t.endStats.getName();
        assertFalse(own.equals(other));
        Boxer player = (Boxer) get(f, "player"), cpu = (Boxer) get(f, "cpu");
        assertSame(BoxingCanvas.getBoxerA(), player);
        // Exhibition bouts are set to six rounds; toDecision checks the bout ends in round 6.
        assertEquals(6, ((Integer) get(f, "rounds")).intValue());
        // the player jabs; the CPU fights back through its AI until one of them wins
        assertTrue("result", h.runUntil(() -> { h.tap('5'); return h.stage() == 8; }, 6000, 100));
        assertTrue(player.getPunchStat(-1, 7) > 0 && cpu.getPunchStat(-1, 7) > 0);
        // A FIRE this early is ignored, because the result screen holds for a second.
        h.tap(h.FIRE);
        assertEquals("the result stays a second", 8, h.stage());
        // Ten 100 ms frames make that second pass before the next FIRE leaves.
        h.runUntil(() -> false, 10, 100);
        h.tap(h.FIRE);
        assertTrue("back at boxer select", h.runUntil(() -> h.sceneId() == 0 && h.stage() == 7 && h.canvas.currentScene.finished, 200, 50));

        // the saved pair: the next title press goes straight to a match with it
        GameHarness r = h.restart();
        // No language menu on a later run: the title (stage 0) comes straight up.
        assertTrue(r.runUntil(() -> r.sceneId() == 0 && r.stage() == 0 && r.canvas.currentScene.finished && !r.canvas.mPaintFade, 300, 50));
        r.tap(r.FIRE);
        assertTrue("quick match", r.runUntil(() -> r.sceneId() == 1 && r.stage() == 4, 300, 100));
        assertEquals(own, r.canvas.bout.startStats.getName());
        assertEquals(other, r.canvas.bout.endStats.getName());
    }

    @Test
    public void knockdownGetUpFightOnThenCountedOut() throws Exception {
        GameHarness h = toSelect();
        FightScene f = toBout(h);
        Boxer player = (Boxer) get(f, "player"), cpu = (Boxer) get(f, "cpu");
        // A guard of 1 lets the CPU's next landed punch floor him.
        setGuard(player, 1);
        // Up to 1200 frames of 100 ms, i.e. two minutes of game time, for the CPU to land a punch.
        assertTrue("knockdown", h.runUntil(() -> h.stage() == 5, 1200, 100));
        assertSame(player, get(f, "down"));
        assertTrue(h.runUntil(() -> player.state == 26, 100, 100));
        assertEquals(1, player.knockdowns);
        assertEquals("the CPU waits in a neutral corner", "524288,-524288", position(cpu));
        // the round clock stands still during the count
        long clock = ((Long) get(f, "clock")).longValue();
        // One 100 ms frame inside the count must leave the clock unchanged.
        h.frame(100);
        assertEquals(clock, ((Long) get(f, "clock")).longValue());
        assertTrue("gets up", h.runUntil(() -> h.stage() == 4, 150, 100));
        assertEquals(0, player.state);
        // He rose before the ten-second count ran out.
        assertTrue(((Long) get(f, "countMs")).longValue() < 10000L);
        // fights on: the clock runs and the jab goes out
        h.canvas.keyPressed('5');
        h.frame(100);
        h.canvas.keyReleased('5');
        assertTrue(((Long) get(f, "clock")).longValue() > clock);
        assertTrue(player.getPunchStat(0, 1) + player.getPunchStat(1, 1) > 0);

        // second knockdown of a boxer who has taken this much damage: the rise time passes ten seconds
        assertTrue(h.runUntil(() -> h.stage() == 4 && player.state <= 1, 100, 100));
        player.punchStats[0][2] = 15000;
        setGuard(player, 1);
        assertTrue("second knockdown", h.runUntil(() -> h.stage() == 5, 1200, 100));
        assertTrue("counted out", h.runUntil(() -> h.stage() == 8, 300, 100));
        assertTrue(((Long) get(f, "countMs")).longValue() >= 10000L);
        // Still down, in either of the two down states, when the count ends.
        assertTrue(player.state == 26 || player.state == 27);
        assertSame(cpu, get(f, "winner"));
        assertTrue((Boolean) get(f, "knockout"));
    }

    /** A heavy punch blocked on an empty guard floors the blocker, and the guard reaction does not stand him up again. */
    @Test
    public void aHookBlockedOnAnEmptyGuardFloors() throws Exception {
        GameHarness h = toSelect();
        FightScene f = toBout(h);
        Boxer cpu = (Boxer) get(f, "cpu");
        // With the guard at 0, a blocked heavy punch must floor the blocker.
        setGuard(cpu, 0);
        cpu.raiseGuard();
        Motion hook = new Motion();
        hook.setType((byte) 6, (short) 0);
        // takePunch reports the punch as blocked, yet the state is already down; the count (stage
        // 5) follows on a later frame.
        assertTrue("blocked", cpu.takePunch(hook));
        assertEquals("down", 24, cpu.state);
        assertTrue("the count", h.runUntil(() -> h.stage() == 5, 100, 100));
        assertSame(cpu, get(f, "down"));
    }

    /** Sweat still in the air when a boxer is reset for the next bout is cleared, so the next drops count from zero. */
    @Test
    public void sweatInTheAirAtAResetIsCleared() throws Exception {
        GameHarness.start();
        Boxer cpu = BoxingCanvas.getBoxerB();
        Particles sweat = (Particles) get(cpu, "sweat");
        // Eight drops are put in the air, then the reset must drop them; a count of 1 means only
        // the drop spawned after it is there.
        sweat.spawnBurst(8, 500);
        cpu.reset();
        sweat.update(1000);
        sweat.spawn(500);
        assertEquals(1, get(sweat, "count"));
    }

    @Test
    public void decisionGoesToTheKnockdownScoredThenToTheDamageDealt() throws Exception {
        GameHarness h = toSelect();
        FightScene f = toBout(h);
        Boxer player = (Boxer) get(f, "player"), cpu = (Boxer) get(f, "cpu");
        // the player floors the CPU once with a hook on an empty guard
        assertTrue("knockdown", h.runUntil(() -> {
            // The guard is zeroed on every pass so any time passes between tries, it cannot build
            // up again before the hook lands.
            setGuard(cpu, 0);
            h.tap('3');
            h.tap(h.RIGHT);
            return h.stage() == 5;
        }, 300, 100));
        assertTrue(h.runUntil(() -> cpu.state == 26, 100, 100));
        // The player waits in the corner mirrored from the one the CPU uses in the knockdown test.
        assertEquals("the player waits in a neutral corner", "-524288,524288", position(player));
        // then throws nothing for the rest of the bout
        toDecision(h, f);
        assertEquals(1, cpu.knockdowns);
        assertEquals(0, player.knockdowns);
        // The CPU's damage is higher, so only the knockdown can give the player the decision.
        assertTrue("the CPU dealt more damage", player.getPunchStat(-1, 6) > cpu.getPunchStat(-1, 6));
        assertSame("the knockdown outweighs the damage", player, get(f, "winner"));

        // no knockdown either way and no punch from the player: the CPU's damage wins
        h.runUntil(() -> false, 11, 100);
        h.tap(h.FIRE);
        assertTrue(h.runUntil(() -> h.sceneId() == 0 && h.stage() == 7 && h.canvas.currentScene.finished, 200, 50));
        // Straight from boxer select; toSelect is not needed again.
        FightScene g = toBout(h);
        toDecision(h, g);
        Boxer second = (Boxer) get(g, "player"), secondCpu = (Boxer) get(g, "cpu");
        assertEquals(0, second.knockdowns + secondCpu.knockdowns);
        assertEquals(0, second.getPunchStat(-1, 7));
        assertTrue(second.getPunchStat(-1, 6) > 0);
        assertSame(secondCpu, get(g, "winner"));
    }

    /** Runs the bout to its end while both boxers are kept from going down; it must end on points. */
    private static void toDecision(GameHarness h, FightScene f) throws Exception {
        Boxer player = (Boxer) get(f, "player"), cpu = (Boxer) get(f, "cpu");
        assertTrue("decision", h.runUntil(() -> {
            // Resetting both guards on every frame keeps either boxer from going down, so the bout
            // has to go all six rounds.
            player.resetGuard();
            cpu.resetGuard();
            return h.stage() == 8;
        }, 8000, 100));
        assertFalse((Boolean) get(f, "knockout"));
        assertEquals(6, ((Integer) get(f, "round")).intValue());
    }
}
