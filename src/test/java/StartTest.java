import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: splash, then the language menu on a first run and the title after a choice or on a later run. */
public class StartTest {

    @Test
    public void splashThenLanguageMenuThenTitle() throws Exception {
        GameHarness h = GameHarness.start();
        for (int t = 0; t < 4900; t += 50) {
            h.frame(50);
        }
        assertTrue("splash lasts 5 s", ((Boolean) h.field("mSplashScreenActive")).booleanValue());

        assertTrue("language menu", h.runUntil(
                () -> h.sceneId() == 0 && h.canvas.currentScene.finished && h.stage() == 17, 100, 50));
        h.tap(h.DOWN);
        h.tap(h.FIRE);
        assertTrue("title after the choice", h.runUntil(() -> h.sceneId() == 0 && h.stage() == 0, 100, 50));
        assertFalse(h.destroyed());

        // a later run skips the language menu
        GameHarness r = h.restart();
        assertTrue(r.runUntil(() -> r.sceneId() == 0 && r.canvas.currentScene.finished, 200, 50));
        assertEquals(0, r.stage());
    }
}
