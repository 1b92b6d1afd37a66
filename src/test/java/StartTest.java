import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: splash, then the language menu on a first run and the title after a choice or on a later run. */
public class StartTest {

    @Test
    public void splashThenLanguageMenuThenTitle() throws Exception {
        // BoxingMIDlet's own loop timer runs the game in real time up to the language menu
        GameHarness h = GameHarness.startLive(GameHarness.JAD);
        long begin = System.currentTimeMillis();
        // At 4.5 s the 5 s splash must still be showing.
        Thread.sleep(4500);
        assertTrue("splash lasts 5 s", ((Boolean) h.field("mSplashScreenActive")).booleanValue());
        while (!(h.sceneId() == 0 && h.canvas.currentScene.finished && h.stage() == 17)) {
            // The language menu must appear within 20 s of the start.
            assertTrue("language menu", System.currentTimeMillis() - begin < 20000);
            Thread.sleep(50);
        }

        h.tap(h.DOWN);
        h.tap(h.FIRE);
        assertTrue("title after the choice", h.runUntil(() -> h.sceneId() == 0 && h.stage() == 0, 100, 50));
        assertFalse(h.destroyed());

        // a later run skips the language menu
        GameHarness r = h.restart();
        // After a choice the restarted game reaches the title, stage 0, without the menu.
        assertTrue(r.runUntil(() -> r.sceneId() == 0 && r.canvas.currentScene.finished, 200, 50));
        assertEquals(0, r.stage());
    }
}
