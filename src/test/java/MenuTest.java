import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.Test;

/** Language, the in-game menu and its pages, options, help and about, more games, quit. */
public class MenuTest {

    /**
     * Each index is the number of DOWN presses from de, where the language cursor starts.
     */
    static final int DE = 0, EN = 1;

    /** From the splash to the title, choosing the language on the first run's language menu (cursor starts on de). */
    static GameHarness toTitle(GameHarness h, int language) throws Exception {
        // 5000 ms in 100 ms frames, i.e. 50 frames, to get past the splash.
        for (int t = 0; t < 5000; t += 100) {
            h.frame(100);
        }
        // Either the first run's language menu (stage 17) or a locale already set, in which case
        // no menu appears.
        assertTrue(h.runUntil(() -> h.sceneId() == 0 && h.canvas.currentScene.finished
                && (h.stage() == 17 || h.canvas.gameSettings.localeIndex >= 0), 100, 50));
        if (h.stage() == 17) {
            for (int i = 0; i < language; i++) {
                h.tap(h.DOWN);
            }
            h.tap(h.FIRE);
        }
        assertTrue("title", h.runUntil(() -> h.sceneId() == 0 && h.stage() == 0, 100, 50));
        return h;
    }

    /** Title -> FIRE: the first run goes to the training (scene 7). */
    static void toTraining(GameHarness h) throws Exception {
        h.tap(h.FIRE);
        assertTrue("training", h.runUntil(() -> h.sceneId() == 7 && h.canvas.currentScene.active && !h.canvas.mPaintFade, 400, 50));
    }

    static Object menu(GameHarness h, String name) throws Exception {
        Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(h.canvas.mainMenu);
    }

    static int page(GameHarness h) throws Exception {
        return ((Integer) menu(h, "screen")).intValue();
    }

    /** Opens the menu with the right soft key and selects the main item at index (down from Resume). */
    static void openItem(GameHarness h, int index) throws Exception {
        // Opens the menu only if it is shut, so a call made with the menu open starts from the
        // cursor where it is.
        if (!h.canvas.mainMenu.running) {
            h.tap(GameHarness.SOFT_RIGHT);
            assertTrue("menu opens", h.canvas.mainMenu.running);
        }
        for (int i = 0; i < index; i++) {
            h.tap(h.DOWN);
        }
        h.tap(h.FIRE);
    }

    /** The settings record as it is stored now (the emulator also saves on hideNotify when a MIDlet ends). */
    static GameSettings saved() {
        // A fresh object read from the store, not the canvas's copy in memory.
        GameSettings s = new GameSettings();
        s.load();
        return s;
    }

    static int[] pixels(GameHarness h, int x, int y, int w, int hgt) {
        // The screen's pixels are readable only through the J2SE image behind it.
        BufferedImage img = (BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) h.screen).getImage();
        return img.getRGB(x, y, w, hgt, null, 0, w);
    }

    /** Text wrapping: a word wider than the line has a row of its own, and the text after it wraps on. */
    @Test
    public void aWordWiderThanTheLineGetsItsOwnRow() throws Exception {
        GameHarness h = GameHarness.start();
        String text = "a Weltmeisterschaftskampf b c";
        // A 40 px line: the long word cannot fit and must stand alone, while "b c" fits on one
        // row.
        h.canvas.wrapText(text.toCharArray(), 0, text.length(), h.canvas.fontLarge, 40);
        String[] rows = {"a", "Weltmeisterschaftskampf", "b c"};
        for (int i = 0; i < rows.length; i++) {
            // Rows are padded with NUL characters, so only the text before the first one is
            // compared.
            assertEquals(rows[i], new String(h.canvas.wordWrappedLines[i]).split("\0")[0]);
        }
    }

    /** The first-run choice loads its table and holds after a restart; Options -> Language changes it. */
    @Test
    public void languageChoiceLoadsTableAndSurvivesRestart() throws Exception {
        GameHarness h = toTitle(GameHarness.start(), DE);
        // Index 3 is the Options label, so it shows which table is loaded.
        assertEquals("Optionen", h.canvas.getString(3));
        GameHarness r = toTitle(h.restart(), EN); // no language menu on a later run
        assertEquals("German still in force after a restart", "Optionen", r.canvas.getString(3));

        toTraining(r);
        openItem(r, 3); // Options
        assertEquals(1, page(r));
        r.tap(r.DOWN);
        r.tap(r.DOWN);
        r.tap(r.FIRE); // Language (158), offered because the JAD forces no locale
        assertEquals(9, page(r));
        r.tap(r.DOWN); // cursor starts on the current language (de)
        r.tap(r.FIRE);
        assertEquals("back on the options page", 1, page(r));
        assertEquals("Options", r.canvas.getString(3));
        // DE is ignored: a later run shows no language menu.
        GameHarness s = toTitle(r.restart(), DE);
        assertEquals("English after a restart", "Options", s.canvas.getString(3));
    }

    /** Sound and vibration toggle, their labels change, and both are saved on leaving Options. */
    @Test
    public void optionsToggleAndPersist() throws Exception {
        GameHarness h = toTitle(GameHarness.start(), EN);
        toTraining(h);
        openItem(h, 3); // Options
        // The whole 176 x 220 screen, to compare with the screen after the toggle.
        int[] bothOn = pixels(h, 0, 0, 176, 220);
        // The cursor starts on sound.
        h.tap(h.FIRE);
        assertFalse(h.canvas.gameSettings.soundEnabled);
        int[] soundOff = pixels(h, 0, 0, 176, 220);
        assertFalse("the sound label changes", java.util.Arrays.equals(bothOn, soundOff));
        h.tap(h.DOWN);
        h.tap(h.FIRE);
        assertFalse(h.canvas.gameSettings.vibrationEnabled);
        // Sound is turned on and then off again, so both settings end up off before leaving.
        h.tap(h.UP);
        h.tap(h.FIRE);
        assertTrue(h.canvas.gameSettings.soundEnabled);
        h.tap(h.FIRE);
        h.tap(GameHarness.SOFT_RIGHT); // back: saves
        assertEquals("main page", 0, page(h));
        assertFalse("saved on leaving Options", saved().soundEnabled);

        GameHarness r = h.restart();
        assertFalse(r.canvas.gameSettings.soundEnabled);
        assertFalse(r.canvas.gameSettings.vibrationEnabled);
    }

    /**
     * Over the training, the pages open and close, the help text scrolls, About shows the version,
     * Resume gives the scene back its soft keys and text; Play asks, fades and goes to boxer select.
     */
    @Test
    public void menuPagesOpenAndCloseAndPlayGoesToBoxerSelect() throws Exception {
        GameHarness h = toTitle(GameHarness.start(), EN);
        toTraining(h);
        // Kept so the test can check that Resume restores the scene's soft keys and text.
        int left = h.canvas.leftSoftKeyMask, right = h.canvas.rightSoftKeyMask;
        int lines = h.canvas.wordWrappedLineCount;
        String text = new String(h.canvas.wordWrappedLines[0]);
        assertTrue(lines > 0);

        openItem(h, 4); // Help
        assertEquals(3, page(h));
        h.tap(h.FIRE); // first topic
        assertEquals(5, page(h));
        // At 10 px per line, more than 11 lines overflow the 110 px panel.
        assertTrue("the topic is longer than the panel", h.canvas.wordWrappedLineCount * 10 > 110);
        // DOWN held over ten 100 ms frames, so the scroll can move more than one step.
        h.canvas.keyPressed(h.DOWN);
        for (int i = 0; i < 10; i++) {
            h.frame(100);
        }
        h.canvas.keyReleased(h.DOWN);
        h.frame(50);
        int down = ((Integer) menu(h, "scrollPos")).intValue();
        assertTrue("scrolls down", down > 0);
        h.canvas.keyPressed(h.UP);
        h.frame(100);
        h.canvas.keyReleased(h.UP);
        h.frame(50);
        assertTrue("scrolls up", ((Integer) menu(h, "scrollPos")).intValue() < down);
        // The bottom-left corner on the Help page, to compare with the same corner on About.
        int[] helpCorner = pixels(h, 0, 200, 40, 20);
        h.tap(GameHarness.SOFT_RIGHT);
        assertEquals(3, page(h));
        h.tap(GameHarness.SOFT_RIGHT);
        assertEquals(0, page(h));

        openItem(h, 5); // About
        assertEquals(4, page(h));
        assertFalse("the version is drawn bottom left",
                java.util.Arrays.equals(helpCorner, pixels(h, 0, 200, 40, 20)));
        h.tap(GameHarness.SOFT_RIGHT);
        // Back from About, the cursor is on Resume again.
        h.tap(h.FIRE); // Resume (cursor back on item 0)
        assertFalse(h.canvas.mainMenu.running);
        assertEquals(left, h.canvas.leftSoftKeyMask);
        assertEquals(right, h.canvas.rightSoftKeyMask);
        assertEquals(lines, h.canvas.wordWrappedLineCount);
        assertEquals(text, new String(h.canvas.wordWrappedLines[0]));

        openItem(h, 1); // Exhibition: asks first
        // Mask 16 is the question's left soft key; the scene stays at 7 until the fade ends.
        assertEquals(16, h.canvas.leftSoftKeyMask);
        h.tap(GameHarness.SOFT_LEFT); // yes
        assertTrue("fades first", h.canvas.mPaintFade);
        assertEquals(7, h.sceneId());
        assertTrue("boxer select", h.runUntil(() -> h.sceneId() == 0 && h.stage() == 7
                && h.canvas.currentScene.active && !h.canvas.mPaintFade, 400, 50));
        assertFalse(h.canvas.mainMenu.running);
        assertEquals(4, h.canvas.leftSoftKeyMask);
        assertEquals(64, h.canvas.rightSoftKeyMask);
        openItem(h, 0); // Resume
        assertFalse(h.canvas.mainMenu.running);
        assertEquals(64, h.canvas.rightSoftKeyMask);
    }

    /** With MoreGames_Impl wap, More games offers the link; yes hands the URI to platformRequest and ends. */
    @Test
    public void moreGamesOpensTheWapLinkAndEnds() throws Exception {
        GameHarness.platformRequests.clear();
        GameHarness h = toTitle(GameHarness.start(), EN);
        toTraining(h);
        // With the wap property set, item 6 is More games.
        openItem(h, 6);
        assertEquals("More games page", 2, page(h));
        h.tap(GameHarness.SOFT_LEFT);
        // The URI comes from the JAD, and the MIDlet ends after handing it on.
        assertEquals("[http://localhost/]", GameHarness.platformRequests.toString());
        assertTrue(h.destroyed());
    }

    /** Quit (and More games without the property): the 7th item is Quit; yes saves the settings and ends the MIDlet. */
    @Test
    public void quitSavesAndEndsWithoutMoreGames() throws Exception {
        GameHarness.platformRequests.clear();
        GameHarness h = toTitle(GameHarness.start("src/test/resources/NoMoreGames.jad"), EN);
        toTraining(h); // firstRun becomes false, not saved yet
        // In this JAD item 6 is Quit, because no More games item is added.
        openItem(h, 6);
        assertTrue("the quit question, no More games item", ((Boolean) menu(h, "inDialog")).booleanValue());
        // Pressed only, no release: the first frame saves, and the second ends the MIDlet.
        h.canvas.keyPressed(GameHarness.SOFT_LEFT);
        h.frame(50);
        assertFalse("saved on quit", saved().firstRun);
        h.frame(50);
        assertTrue(h.destroyed());
        assertTrue(GameHarness.platformRequests.isEmpty());
    }
}
