import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * AnimPlayer on the game's own modelanims.3da (ModelLoader, as initGame loads it): times at the
 * rate speed / 80, events, the active phase, looping and the end of a non-looping action.
 * Timings used (src/data/modelanims.txt): 0 guard loop 1000; 1 jab 450, contact 150-210;
 * 33 heavy 650, contact 220-290; 63 counter 700, active 100-450.
 */
public class AnimPlayerTest {

    private AnimPlayer p;

    @Before
    public void load() {
        ModelLoader m = new ModelLoader();
        m.loadModel(ModelLoader.class.getResourceAsStream("/modelanims.3da"));
        p = m.createAnimPlayer(0, null, null);
    }

    @Test
    public void eventsAndEndOfAPunchAtDoubleSpeed() {
        // 160 is twice the normal 80, so each 50 ms update moves the action 100 ms.
        AnimPlayer.setSpeed(p, 160);
        AnimPlayer.play(p, 1, true, false);
        assertEquals(450, AnimPlayer.getDuration(p));
        AnimPlayer.update(p, 50);
        assertEquals(100, AnimPlayer.getTime(p));
        assertFalse(AnimPlayer.hasEvent(p, 0));
        AnimPlayer.update(p, 50);
        assertTrue("contact at 150-210", AnimPlayer.hasEvent(p, 0));
        assertFalse(AnimPlayer.hasEventPassed(p, 0));
        AnimPlayer.update(p, 50);
        // At 300 the time is past 210. hasEvent still reports the window because this step's span,
        // 200-300, meets it.
        assertTrue("the window still meets 200-300", AnimPlayer.hasEvent(p, 0));
        AnimPlayer.update(p, 50);
        assertFalse(AnimPlayer.hasEvent(p, 0));
        assertTrue(AnimPlayer.hasEventPassed(p, 0));
        assertFalse("no second event on a jab", AnimPlayer.hasEvent(p, 1));
        assertTrue(AnimPlayer.isPlaying(p));
        // 400 + 60 = 460 is past 450, so the time stops at the end.
        AnimPlayer.update(p, 30);
        assertTrue("460 is past the end", !AnimPlayer.isPlaying(p));
        assertEquals("the last pose is held", 450, AnimPlayer.getTime(p));
        assertEquals(1, AnimPlayer.getAction(p));
    }

    @Test
    public void slowSpeedCarriesTheFractionAndASeekReportsNothing() {
        // At 60/80 each 1 ms update adds 0.75 ms. The fraction is carried between updates, so 80
        // updates reach 60 rather than 0.
        AnimPlayer.setSpeed(p, 60);
        AnimPlayer.play(p, 33, true, false);
        for (int i = 0; i < 80; i++) {
            AnimPlayer.update(p, 1);
        }
        assertEquals("80 ms at 60/80", 60, AnimPlayer.getTime(p));
        // a jump reports nothing it skipped, and a jump to the end ends the action
        AnimPlayer.seek(p, 300);
        assertFalse(AnimPlayer.hasEvent(p, 0));
        AnimPlayer.seek(p, 650);
        assertFalse(AnimPlayer.isPlaying(p));
    }

    @Test
    public void activePhaseAndLooping() {
        AnimPlayer.setSpeed(p, 40);
        AnimPlayer.play(p, 63, true, false);
        // 40 is half speed. 180 ms reaches 90, 40 more reaches 110, and 700 more reaches 460.
        AnimPlayer.update(p, 180);
        assertFalse("90 is before the parry window", AnimPlayer.isActivePhase(p));
        AnimPlayer.update(p, 40);
        assertTrue(AnimPlayer.isActivePhase(p));
        AnimPlayer.update(p, 700);
        assertFalse("460 is after it", AnimPlayer.isActivePhase(p));
        // the same action again without restart keeps its time
        AnimPlayer.play(p, 63, false, false);
        assertEquals(460, AnimPlayer.getTime(p));

        // A different action starts at 0 even without restart. The last argument makes it loop.
        AnimPlayer.play(p, 0, false, true);
        assertEquals(0, AnimPlayer.getTime(p));
        assertFalse("no active phase on the guard", AnimPlayer.isActivePhase(p));
        // At half speed 2400 ms is 1200 of a 1000 ms loop.
        AnimPlayer.update(p, 2400);
        assertTrue(AnimPlayer.isPlaying(p));
        assertTrue(AnimPlayer.isLooping(p));
        assertEquals("1200 wraps to 200", 200, AnimPlayer.getTime(p));

        // reversed, a non-looping action runs from its end to 0 and stops
        AnimPlayer.setReversed(p, true);
        AnimPlayer.play(p, 1, true, false);
        assertEquals(450, AnimPlayer.getTime(p));
        AnimPlayer.update(p, 1000);
        assertEquals(0, AnimPlayer.getTime(p));
        assertFalse(AnimPlayer.isPlaying(p));
    }
}
