import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoxingCanvas extends GameCanvas {

    public static int keyState = 0, keyAction = 0; // held key bits, current soft key action
    private int[] keyBuffer;
    private int keyBufferCount;
    public int leftSoftKeyMask, rightSoftKeyMask;

    private BoxingMIDlet midlet;

    private boolean sceneActive;
    public GameThread currentScene;
    private int sceneId = -1;
    public boolean hidden;

    public int returnStage;
    public static Random random;

    private Boxer boxerA = null, boxerB = null;
    private static Figure staplesFigure = null, ringFigure = null;

    // fps display vars
    private boolean showFps;
    private long timeCount;
    private int frameCount, fps;

    private char[] stringBlob;
    private int[] stringOffsets;
    public int wordWrappedLineCount, wordWrappedStringIndex;
    public char[][] wordWrappedLines;
    public BitmapFont fontLarge, fontMedium, fontSmall, fontSpecial;

    public static ResourceLoader resourceLoader = null;
    public static SpriteSet sprites = null;
    public static ItemTable fighters = null;
    public static ModelLoader models = null;
    public static SoundManager soundManager = null;
    public GameSettings gameSettings;
    public PrimitiveRenderer renderer;
    public MenuScreen mainMenu;
    public static Graphics3D g3d = new Graphics3D();
    private static FigureLayout ringLayout = new FigureLayout();
    private static Effect3D effect = new Effect3D();
    private static FigureLayout staplesLayout = new FigureLayout();
    private Timer gameTimer;
    private boolean paintPending;

    public Track bout = new Track();

    // set while an error message is displayed
    private boolean err = false;
    private static BoxingCanvas instance = null;
    private static final int stringTableIds[] = {1116, 1117, 1118, 1119, 1120};
    public static final int NUM_LANGUAGES = stringTableIds.length;
    public static String MoreGames_customURL = null;
    public static boolean MoreGames_isCustomURL = false;

    public final static void createInstance(BoxingMIDlet midlet) {
        instance = new BoxingCanvas(midlet);
    }

    public final static BoxingCanvas getInstance() {
        return instance;
    }

    private BoxingCanvas(BoxingMIDlet midlet) {
        super(false);
        this.midlet = midlet;
        sceneActive = false;
        timeCount = 0;
        frameCount = fps = 0;
        keyBuffer = new int[8];
        keyBufferCount = 0;
        resourceLoader = new ResourceLoader("/");
        sprites = new SpriteSet();
        fighters = new ItemTable();
        models = new ModelLoader();
        soundManager = new SoundManager();
        gameSettings = new GameSettings();
        renderer = new PrimitiveRenderer();
        mainMenu = new MenuScreen();
        random = new Random();
        wordWrappedLines = new char[248][85];
        System.gc();
    }

    public final synchronized void initGame() {
        System.gc();
        err = false;

        sprites.loadBounds(resourceLoader.openResourceStream(1114));
        sprites.loadData(resourceLoader.openResourceStream(1115));
        fighters.loadItems(resourceLoader.openResourceStream(1011));

        models.loadModel(resourceLoader.openResourceStream(1121));

        System.gc();

        gameSettings.load();

        System.gc();

        int MoreGames_type = 0;
        String MoreGames_impl = null;
        String MoreGames_wapuri = null;
        try {
            MoreGames_impl = midlet.getAppProperty("MoreGames_Impl").toLowerCase().trim();
            if ((MoreGames_impl != null) && !MoreGames_impl.equals("off")) {
                MoreGames_impl = MoreGames_impl.toLowerCase();

                if (MoreGames_impl.equals("static")
                        || MoreGames_impl.equals("wap")
                        || MoreGames_impl.equals("wapstatic")) {
                    MoreGames_wapuri = midlet.getAppProperty("MoreGames_WAP_URI");
                    if (MoreGames_wapuri != null) {
                        MoreGames_wapuri = MoreGames_wapuri.trim();
                    }

                    if (MoreGames_impl.equals("wap")) {
                        MoreGames_type = ((MoreGames_wapuri == null) || (MoreGames_wapuri.length() == 0))
                                ? 2
                                : 1;
                    } else if (MoreGames_impl.equals("wapstatic")) {
                        MoreGames_type = ((MoreGames_wapuri == null) || (MoreGames_wapuri.length() == 0))
                                ? 2
                                : 1;
                    } else if (MoreGames_impl.equals("static")) {
                        MoreGames_type = 2;
                    }

                    MoreGames_customURL = null;
                    MoreGames_isCustomURL = false;

                    if ((MoreGames_type == 2)
                            && ((MoreGames_wapuri != null) && (MoreGames_wapuri.length() != 0))) {
                        MoreGames_customURL = MoreGames_wapuri;
                    }
                } else {
                    // besitzt es keine der drei angegebenen Werte, bedeutet es,
                    // dass MoreGames ausgeschaltet ist
                    MoreGames_type = 0;
                }
            } else {
                // ist der Wert auf "off" gesetzt ist MoreGames_impl
                // ausgeschaltet
                MoreGames_type = 0;
            }

        } catch (Exception e) {
            MoreGames_type = (MoreGames_type == 1) ? 2 : 0;
        }

        String version = null;
        try {
            version = midlet.getAppProperty("MIDlet-Version");
        } catch (Exception e) {
        }

        mainMenu.setMoreGames(MoreGames_type, MoreGames_wapuri, version);
        fontLarge = BitmapFont.loadFont(resourceLoader, 1122, 1);
        fontLarge.fallback = BitmapFont.loadFont(resourceLoader, 1124, 1);

        fontMedium = BitmapFont.loadFont(resourceLoader, 1123, 1);
        fontSmall = BitmapFont.loadFont(resourceLoader, 1127, 1);

        fontSpecial = BitmapFont.loadFont(resourceLoader, 1125, 0, true);
        fontSpecial.fallback = BitmapFont.loadFont(resourceLoader, 1126, 0, true);

        String forcedLocale = null;
        try {
            forcedLocale = midlet.getAppProperty("Force-Locale");
            forcedLocale = forcedLocale.toLowerCase();
        } catch (Exception e) {
        }

        // the locale is not forced by the descriptor
        if (matchLocale(forcedLocale, true) == -1) {
            mainMenu.initOptions(true);
        }

        int localeId = getLocaleStringId();
        if (localeId == -1) {
            loadStringTable(resourceLoader.openResourceStream(stringTableIds[1]));
        } else {
            loadStringTable(resourceLoader.openResourceStream(localeId));
        }

        {
            sprites.loadFrame(resourceLoader, 43, true);
            sprites.loadFrame(resourceLoader, 36, true);
            sprites.loadFrame(resourceLoader, 37, true);
            sprites.loadFrame(resourceLoader, 0, true);
            sprites.loadFrame(resourceLoader, 34, true);
            sprites.loadFrame(resourceLoader, 33, true);
            sprites.loadFrame(resourceLoader, 35, true);
            sprites.loadFrame(resourceLoader, 24, true);
            sprites.loadFrame(resourceLoader, 25, true);
        }

        System.gc();
        soundManager.setEnabled(gameSettings.soundEnabled);

        sprites.loadFrame(resourceLoader, 12);
        {
            // load splash screen sound
            soundManager.loadSound(1018, resourceLoader, 1, -1, 99);
        }

        mSplashScreenActive = true;
        mSplashScreenFlagSoundPlayed = false;
        mSplashScreenStateTimer = 0;

        sprites.startEffect(12, true, false);

        camera = new TransformAnimator();
        camera.setTransform(new AffineTrans());
        hidden = false;
    }

    public final void showNotify() {
        if (hidden) {
            resumeGame();
            startGameLoop();
        }
    }

    public final void hideNotify() {
        if (gameTimer != null) {
            gameTimer.cancel();
            gameTimer = null;
        }
        gameSettings.save();
        suspendGame();
    }

    public final void startGameLoop() {
        sceneActive = true;
        if (gameTimer != null) {
            gameTimer.cancel();
            gameTimer = null;
            System.gc();
        }
        resetKeyAction();
        resetKeyState();
        keyBufferCount = 0;
        gameTimer = new Timer();
        gameTimer.schedule(new TimerTask() {

            public long lastTime = System.currentTimeMillis();

            public final void run() {
                if (!BoxingCanvas.isRunning(BoxingCanvas.this)) {
                    BoxingCanvas.getMidlet(BoxingCanvas.this).destroyApp(true);
                    return;
                }
                if (!BoxingCanvas.isHidden(BoxingCanvas.this) && !BoxingCanvas.isPaintPending(BoxingCanvas.this)) {
                    BoxingCanvas.setPaintPending(BoxingCanvas.this, true);
                    long now = System.currentTimeMillis();
                    updateFrame(now - lastTime);
                    lastTime = now;
                    repaint();
                }
            }
        }, 0, 5);
    }
    private TransformAnimator camera;

    public final synchronized void updateFrame(long elapsedTime) {
        int i;
        for (i = keyBufferCount - 1; i >= 0; i--) {
            if (keyBuffer[i] < 0) {
                keyState &= ~-keyBuffer[i];
                if ((-keyBuffer[i] == 131072)
                        || (-keyBuffer[i] == 262144)
                        || (-keyBuffer[i] == 524288)) {
                    keyAction = 0;
                }
            }
        }

        for (i = keyBufferCount - 1; i >= 0; i--) {
            if (keyBuffer[i] > 0) {
                keyState |= keyBuffer[i];

                if (keyBuffer[i] == 131072) {
                    keyAction = leftSoftKeyMask;
                } else if (keyBuffer[i] == 262144) {
                    keyAction = rightSoftKeyMask;
                } else if (keyBuffer[i] == 524288) {
                    keyAction = 8;
                }
            }
        }

        if (err) {
            if ((keyState != 0) || (keyAction != 0)) {
                exitGame();
            }
        } else {
            if (mSplashScreenActive) {
                splashScreenUpdate(elapsedTime);
            } else {
                updateScene(elapsedTime);
            }
        }

        // update actions
        int bit;
        int releasedKeys = 0;
        for (bit = 1; bit <= 18; bit++) {
            for (i = 0; i < keyBufferCount; i++) {
                if (keyBuffer[i] < 0) {
                    releasedKeys |= -keyBuffer[i];
                } else if (releasedKeys == (1 << bit)) {
                    if (keyBuffer[i] > 0) {
                        releasedKeys &= ~keyBuffer[i];
                    }
                }

                keyBuffer[i] = 0;
            }
        }
        clearKeyFlags(releasedKeys);
        keyBufferCount = 0;

    }

    public final void launchUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception ex) {
            // link was not opened
        }

        midlet.destroyApp(true);
    }

    public final void exitGame() {
        soundManager.releaseAll();
        sceneActive = false;
        gameSettings.save();
    }

    public final void showErrorText(String errorText) {
        wrapText(errorText.toCharArray(), 0, errorText.length(),
                fontLarge, getWidth() - 2);

        err = true;
    }

    public final void suspendGame() {
        hidden = true;
        resetKeyAction();
        resetKeyState();
        keyBufferCount = 0;

        soundManager.pauseAll();
        if (currentScene != null) {
            // open the menu unless it is already open or scene 0 is in
            // stage 0, 16 or 17
            if (!mainMenu.running
                    && !((sceneId == 0) && (currentScene.stage == 0))
                    && !((sceneId == 0) && (currentScene.stage == 16))
                    && !((sceneId == 0) && (currentScene.stage == 17))) {
                openMenu();
            }
        }
    }

    public final void resumeGame() {
        soundManager.resumeAll();
        resetKeyAction();
        resetKeyState();
        keyBufferCount = 0;
        hidden = false;
    }
    public boolean careerMode;

    public final boolean isCareerMode() {
        if (careerMode) {
            return true;
        }
        if (bout != null) {
            return bout.isCareerFight();
        }
        return false;
    }

    public final void vibrate() {
        if (gameSettings.vibrationEnabled) {
            try {
                Display.getDisplay(midlet).vibrate(500);
            } catch (Exception e) {
                log("Couldn't perform vibration");
            }
        }
    }

    private final void updateScene(long elapsedTime) {
        if (elapsedTime > 120) {
            elapsedTime = 120;
        }

        timeCount += elapsedTime;
        // --- fps counter ---
        if (timeCount > 1000) {
            fps = frameCount;
            timeCount = 0;
            frameCount = 0;
        }

        if (currentScene != null) {
            if(currentScene.finished) {

                if (mainMenu.running) {
                    mainMenu.handleKey(keyState, keyAction);
                    mainMenu.update(elapsedTime);
                }else {

                    currentScene.onEvent(keyState, keyAction);

                    currentScene.tick(elapsedTime);
                }
            }
        }
    }
    private boolean loadingBoxersDrawn;

    public final void paint(Graphics g) {
        if (err) {
            g.setColor(0);
            fontLarge.drawString(g, "Error", 1, 1,
                    Graphics.TOP | Graphics.LEFT);
            drawWrappedText(g, fontLarge, -1, 1,
                    10,
                    Graphics.TOP | Graphics.LEFT);
            paintPending = false;
            return;
        }

        if (mSplashScreenActive) {
            // paint splash screen stuff
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            paintSplashScreen(g);
        } else {
            if ((currentScene != null) && sceneActive) {
                {
                    if (!currentScene.finished) {
                        paintLoadingScreen(g);
                    } else {
                        currentScene.draw(g);
                    }
                }

            }
        }

        // FPS text is built but not drawn
        if (showFps) {
            new StringBuffer().append("Boxing 2D: ").append(fps).append(" FPS\n").setLength(0);
        }
        frameCount++;

        if (mPaintFade && ((sceneId != 1) || currentScene.finished)) {
            int fadeColor = MathUtil.packRgb(mFadeAlpha);

            // render actual fade color
            renderer.setViewport(0, 0, getWidth(), getHeight());
            renderer.renderFlags = mFadeRenderFlags;
            renderer.setColor(fadeColor);
            render3d(g);

            // reached target color yet?
            if ((mFadeAlpha[0] == mFadeAlphaTarget[0])
                    && (mFadeAlpha[1] == mFadeAlphaTarget[1])
                    && (mFadeAlpha[2] == mFadeAlphaTarget[2])) {
                if (mFadingOut) {
                    mPaintFade = false;
                    mFadingOut = false;
                } else {
                    mFadeComplete = true;
                }
                paintPending = false;
                return;
            }

            // otherwise, update current fade color
            int alphaOffset = 1;
            if (mFadingOut) {
                alphaOffset = -1;
            }
            for (int i = 0; i < 3; ++i) {
                int offset = alphaOffset * mFadeAlphaOffset[i];

                int targetAlpha = mFadeAlphaTarget[i] & 255;
                int currentAlpha = mFadeAlpha[i] & 255;
                if (((offset > 0) && ((targetAlpha - currentAlpha) < offset))
                        || ((offset < 0) && ((currentAlpha - targetAlpha) < -offset))) {
                    mFadeAlpha[i] = mFadeAlphaTarget[i];
                } else {
                    mFadeAlpha[i] = (byte) ((currentAlpha + offset) & 255);
                }
            }
        }

        // also paint popup, in case it's opened
        if (mainMenu.running) {
            mainMenu.paint(g);
        }

        paintPending = false;
    }

    public final void paintLoadingScreen(Graphics g) {
        if ((sceneId == 1) && !loadingBoxersDrawn && (currentScene != null)) {

            sprites.drawFrame(g, 0, 0, 0, 0);

            Boxer redCorner = bout.beginWith(currentScene);

                Boxer blueCorner = bout.endWith(currentScene);
                if ((redCorner != null)
                        && (blueCorner != null)
                        && redCorner.characterLoaded
                        && blueCorner.characterLoaded) {
                    g3d.bind(g);
                    camera.snapPose(131072, 327680, 655360, 131072, 425984, 0);

                    {
                        redCorner.playAnim(0, true, false);
                        redCorner.stopAnim();
                    }

                    int headingA = 5898240;
                    redCorner.setRenderOffset(0, 0);
                    redCorner.setViewCenter(getWidth() >> 1, getHeight() >> 1);
                    redCorner.setHeading(headingA);
                    redCorner.setPosition(-32768, 0);
                    redCorner.setPerspective(1500, 32766, 572);
                    redCorner.visible = true;
                    redCorner.render(g3d, camera.transform);

                    camera.snapPose(-131072, 327680, 655360, -131072, 425984, 0);

                    {
                        blueCorner.playAnim(0, true, false);
                        blueCorner.stopAnim();
                    }

                    int headingB = -5898240;
                    blueCorner.setRenderOffset(0, 0);
                    blueCorner.setViewCenter(getWidth() >> 1, getHeight() >> 1);
                    blueCorner.setHeading(headingB);
                    blueCorner.setPosition(32768, 0);
                    blueCorner.setPerspective(1500, 32766, 572);
                    blueCorner.visible = true;
                    blueCorner.render(g3d, camera.transform);
                    g3d.flush();
                    g3d.release(g);
                    loadingBoxersDrawn = true;
                }

                int centerX = getWidth() >> 1;
                String redCornerName = bout.startStats.getNickname() + " " + bout.startStats.getName();
                String blueCornerName = bout.endStats.getNickname() + " " + bout.endStats.getName();
                drawString(g, 125, fontLarge, centerX, 7, Graphics.TOP | Graphics.HCENTER);
                fontSpecial.drawString(g, redCornerName, centerX, 23, Graphics.TOP | Graphics.HCENTER);
                drawString(g, 126, fontLarge, centerX, 38, Graphics.TOP | Graphics.HCENTER);
                fontSpecial.drawString(g, blueCornerName, centerX, 47, Graphics.TOP | Graphics.HCENTER);
        }
        int textY = (getHeight() * 3) >> 2;
        int barX = (getWidth() >> 1) - 40;
        int barY = textY + 15;

        g.setColor(0);
        if (sceneId != 1) {
            g.fillRect(0, 0, getWidth(), getHeight());
        } else {
            g.fillRect(barX, barY, 80, 8);
        }

        int progress = currentScene.loadProgress;
        int fillWidth = (80 * progress) / 100;
        g.setColor(0xffffff);
        g.fillRect(barX, barY, fillWidth, 8);
        g.drawRect(barX - 2, barY - 2, 83, 11);

        drawString(g, 24, fontLarge, getWidth() >> 1, textY, Graphics.VCENTER | Graphics.HCENTER);

        String percentText = progress + "%";
        fontLarge.drawString(g, percentText, (getWidth() >> 1), textY + 19, Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(0);

        g.setClip(barX, barY, fillWidth, 8);
        fontMedium.drawString(g, percentText, (getWidth() >> 1), textY + 19, Graphics.VCENTER | Graphics.HCENTER);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    public final void paintSoftKeys(Graphics g) {

        int rightSoftKey = getSoftKeyLabel(rightSoftKeyMask);
        int leftSoftKey = getSoftKeyLabel(leftSoftKeyMask);
        int barHeight = sprites.measureHeight(43, 0);

        int y = getHeight() - (barHeight >> 1);

        if ((sceneId == 0) || (sceneId == 6)) {
            sprites.drawFrame(g, 43, 0, 0, getHeight());

            if (leftSoftKey >= 0) {

                drawString(g, leftSoftKey, fontLarge, 5, y, Graphics.VCENTER | Graphics.LEFT);
            }
            if (rightSoftKey >= 0) {

                drawString(g, rightSoftKey, fontLarge, getWidth() - 5, y, Graphics.VCENTER | Graphics.RIGHT);
            }
        } else {
            g.setColor(0);
            g.fillRect(0, getHeight() - barHeight, getWidth(), barHeight);

            if (leftSoftKey >= 0) {
                sprites.drawFrame(g, 36, 0, 0, getHeight());
            }
            if (rightSoftKey >= 0) {
                sprites.drawFrame(g, 37, 0, getWidth(), getHeight());
            }

            if (leftSoftKey >= 0) {
                drawString(g, leftSoftKey, fontLarge, 20, y, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (rightSoftKey >= 0) {
                drawString(g, rightSoftKey, fontLarge, getWidth() - 20, y, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    public final void render3d(Graphics graphics)
    {
        g3d.bind( graphics );
        renderer.render( g3d );
        g3d.release( graphics );
    }

    public final synchronized void keyPressed(int keyCode) {

        // suppress inputs completely while the splash screen is shown
        if (mSplashScreenActive) {
            return;
        }
        if ((keyCode == -8) && (currentScene.stage != 15)) {
            return;
        }

        if (keyBufferCount < keyBuffer.length) {
            switch (keyCode) {
                case -8:
                    keyBuffer[keyBufferCount++] = 524288;
                    return;
                case -7:
                    keyBuffer[keyBufferCount++] = 262144;
                    return;
                case -6:
                    keyBuffer[keyBufferCount++] = 131072;
                    return;
                case KEY_NUM0:
                    keyBuffer[keyBufferCount++] = 1;
                    return;
                case KEY_NUM1:
                    keyBuffer[keyBufferCount++] = 2;
                    return;
                case KEY_NUM2:
                    keyBuffer[keyBufferCount++] = 4;
                    return;
                case KEY_NUM3:
                    keyBuffer[keyBufferCount++] = 8;
                    return;
                case KEY_NUM4:
                    keyBuffer[keyBufferCount++] = 16;
                    return;
                case KEY_NUM5:
                    keyBuffer[keyBufferCount++] = 32;
                    return;
                case KEY_NUM6:
                    keyBuffer[keyBufferCount++] = 64;
                    return;
                case KEY_NUM7:
                    keyBuffer[keyBufferCount++] = 128;
                    return;
                case KEY_NUM8:
                    keyBuffer[keyBufferCount++] = 256;
                    return;
                case KEY_NUM9:
                    keyBuffer[keyBufferCount++] = 512;
                    return;
                case KEY_POUND:
                    keyBuffer[keyBufferCount++] = 1024;
                    return;
                case KEY_STAR:
                    keyBuffer[keyBufferCount++] = 2048;
                    return;

                default:
                    switch (getGameAction(keyCode)) {
                        case UP:
                            keyBuffer[keyBufferCount++] = 8192;
                            return;
                        case LEFT:
                            keyBuffer[keyBufferCount++] = 32768;
                            return;
                        case RIGHT:
                            keyBuffer[keyBufferCount++] = 65536;
                            return;
                        case DOWN:
                            keyBuffer[keyBufferCount++] = 16384;
                            return;
                        case FIRE:
                            keyBuffer[keyBufferCount++] = 4096;
                            return;
                        default:
                            return;
                    }
            }
        } else {
            log("Error: Key Buffer Overrun");
        }
    }

    public final synchronized void keyReleased(int keyCode) {

        // suppress inputs completely while the splash screen is shown
        if (mSplashScreenActive) {
            return;
        }
        if ((keyCode == -8) && (currentScene.stage != 15)) {
            return;
        }

        if (keyBufferCount < keyBuffer.length) {
            switch (keyCode) {
                case -8:
                    keyBuffer[keyBufferCount++] = -524288;
                    return;

                case -7:
                    keyBuffer[keyBufferCount++] = -262144;
                    return;

                case -6:
                    keyBuffer[keyBufferCount++] = -131072;
                    return;

                case KEY_NUM0:
                    keyBuffer[keyBufferCount++] = -1;
                    return;
                case KEY_NUM1:
                    keyBuffer[keyBufferCount++] = -2;
                    return;
                case KEY_NUM2:
                    keyBuffer[keyBufferCount++] = -4;
                    return;
                case KEY_NUM3:
                    keyBuffer[keyBufferCount++] = -8;
                    return;
                case KEY_NUM4:
                    keyBuffer[keyBufferCount++] = -16;
                    return;
                case KEY_NUM5:
                    keyBuffer[keyBufferCount++] = -32;
                    return;
                case KEY_NUM6:
                    keyBuffer[keyBufferCount++] = -64;
                    return;
                case KEY_NUM7:
                    keyBuffer[keyBufferCount++] = -128;
                    return;
                case KEY_NUM8:
                    keyBuffer[keyBufferCount++] = -256;
                    return;
                case KEY_NUM9:
                    keyBuffer[keyBufferCount++] = -512;
                    return;
                case KEY_POUND:
                    keyBuffer[keyBufferCount++] = -1024;
                    return;
                case KEY_STAR:
                    keyBuffer[keyBufferCount++] = -2048;
                    return;

                default:
                    switch (getGameAction(keyCode)) {
                        case UP:
                            keyBuffer[keyBufferCount++] = -8192;
                            return;
                        case LEFT:
                            keyBuffer[keyBufferCount++] = -32768;
                            return;
                        case RIGHT:
                            keyBuffer[keyBufferCount++] = -65536;
                            return;
                        case DOWN:
                            keyBuffer[keyBufferCount++] = -16384;
                            return;
                        case FIRE:
                            keyBuffer[keyBufferCount++] = -4096;
                            return;
                        default:
                            return;
                    }
            }
        }
    }

    public final void clearKeyFlags(int mask) {
        keyState &= ~mask;

    }

    public final void resetKeyState() {
        keyState = 0;
    }

    public final void resetKeyAction() {

        keyAction = 0;
    }

    public final void setSoftKeys(int leftMask, int rightMask) {


        if (leftMask != leftSoftKeyMask) {
            leftSoftKeyMask = leftMask;
        }

        if (rightMask != rightSoftKeyMask) {
            rightSoftKeyMask = rightMask;
        }
    }

    private int getSoftKeyLabel(int softKeyMask) {
        switch (softKeyMask) {
            case 1:
                return 60;
            case 2:
                return 61;
            case 4:
                return 62;
            case 8:
                return 63;
            case 16:
                return 64;
            case 32:
                return 65;
            case 64:
                return 66;
            case 128:
                return 67;
            case 256:
                return 68;
            case 512:
                return 69;
            case 1024:
                return 70;
            default:
                return -1;
        }
    }

    public final void changeLocale(int num) {
        if ((num >= 0) && (num < NUM_LANGUAGES)) {
            wordWrappedStringIndex = -1;
            gameSettings.localeIndex = num;
            gameSettings.save();
            loadStringTable(resourceLoader.openResourceStream(stringTableIds[ num ]));

            // a locale has been selected
            localeLoaded = true;
        }
    }
    public boolean localeLoaded = false;

    private int getLocaleStringId() {
        // first look if the preference was already selected
        if ((gameSettings.localeIndex >= 0)
                && (gameSettings.localeIndex < NUM_LANGUAGES)) {
            return stringTableIds[ gameSettings.localeIndex ];
        }

        String forcedLocale = null;
        try {
            forcedLocale = midlet.getAppProperty("Force-Locale");
            forcedLocale = forcedLocale.toLowerCase();
        } catch (Exception e) {
            return -1;
        }

        return -1;
    }

    private int matchLocale(String language, boolean empty) {
        if ((language == null) || (language.length() == 0)) {
            return -1;
        }

        if (language.startsWith("de") || (language.equals("de") && empty)) {
            gameSettings.localeIndex = 0;
            return stringTableIds[ 0 ];
        } else if (language.startsWith("en") || (language.equals("en") && empty)) {
            gameSettings.localeIndex = 1;
            return stringTableIds[ 1 ];
        } else if (language.startsWith("es") || (language.equals("es") && empty)) {
            gameSettings.localeIndex = 2;
            return stringTableIds[ 2 ];
        } else if (language.startsWith("fr") || (language.equals("fr") && empty)) {
            gameSettings.localeIndex = 3;
            return stringTableIds[ 3 ];
        } else if (language.startsWith("it") || (language.equals("it") && empty)) {
            gameSettings.localeIndex = 4;
            return stringTableIds[ 4 ];
        }
        return -1;
    }

    private void loadStringTable(InputStream is) {
        try {
            // the first two bytes are skipped
            is.read();
            is.read();
            // two bytes for the number of strings
            int numStrings = is.read();
            numStrings |= is.read() << 8;
            // two bytes for size of the stringBlob
            int blobSize = is.read();
            blobSize |= is.read() << 8;
            stringOffsets = new int[numStrings << 1];
            for (int i = 0; i < (numStrings << 1); i += 2) {
                int offset = is.read();
                offset |= is.read() << 8;
                stringOffsets[ i ] = offset;

                int length = is.read();
                length |= is.read() << 8;
                stringOffsets[ i + 1 ] = length;
            }

            stringBlob = new char[blobSize];
            for (int i = 0; i < stringBlob.length; ++i) {
                stringBlob[i] = (char) is.read();
            }
            is.close();
        } catch (IOException e) {
            showErrorText(e.getMessage());
        }

    }

    public final String getString(int stringId) {
        int stringOffset = getStringOffset(stringId);
        int stringLength = getStringLength(stringId);
        return new String(stringBlob, stringOffset, stringLength);
    }

    public final int getStringOffset(int stringId) {
        return stringOffsets[stringId << 1];
    }

    private int getStringLength(int stringId) {
        return stringOffsets[(stringId << 1) + 1];
    }

    public final void drawString(Graphics graphics, int stringId, BitmapFont font, int x,
            int y, int anchor) {
        font.drawChars(graphics, stringBlob, getStringOffset(stringId), getStringLength(stringId), x, y, anchor);
    }

    public final void drawWrappedText(Graphics g, BitmapFont font, int lineDelta, int x, int y, int anchor) {

        if (wordWrappedLineCount <= 0) {
            log("assertion failed: (mNumWrappedLines > 0)");
        }

        if (lineDelta < font.cellHeight) {
            int extraSpace = font.cellHeight >> 1;
            if (extraSpace > 0) {
                lineDelta = extraSpace * 3;
            } else {
                lineDelta = font.cellHeight + 1;
            }
        }

        int currentY = y;
        if ((anchor & Graphics.BOTTOM) != 0) {
            currentY -= font.cellHeight + (lineDelta * (wordWrappedLineCount - 1));
            anchor &= ~Graphics.BOTTOM;
            anchor |= Graphics.TOP;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            currentY -= (font.cellHeight + (lineDelta * (wordWrappedLineCount - 1))) >> 1;
            anchor &= ~Graphics.VCENTER;
            anchor |= Graphics.TOP;
        }

        for (int i = 0; i < wordWrappedLineCount; i++) {
            font.drawChars(g, wordWrappedLines[i], 0, 85, x, currentY, anchor);
            currentY += lineDelta;
        }
    }

    public final void drawWrappedTextAt(Graphics g, int stringIndex, BitmapFont font, int wrapWidth, int lineDelta, int x, int y, int anchor) {
        if (wordWrappedStringIndex != stringIndex) {
            wrapStringIndex(stringIndex, font, wrapWidth);
        }

        drawWrappedText(g, font, lineDelta, x, y, anchor);
    }

    public final void copyWrappedLinesTo(char[][] destLines) {
        for (int i = 0; i < 248; ++i) {
            for (int j = 0; j < 85; ++j) {
                destLines[i][j] = wordWrappedLines[i][j];
            }
        }
    }

    public final void setWrappedLines(char[][] sourceLines, int numWrappedLines) {
        for (int i = 0; i < 248; ++i) {
            for (int j = 0; j < 85; ++j) {
                wordWrappedLines[i][j] = sourceLines[i][j];
            }
        }

        wordWrappedLineCount = numWrappedLines;
    }

    public final int wrapStringIndex(int stringIndex, BitmapFont font, int wrapWidth) {
        int lines = wrapText(stringBlob, getStringOffset(stringIndex),
                getStringLength(stringIndex), font, wrapWidth);
        if (lines > 0) {
            wordWrappedStringIndex = stringIndex;
        }
        return lines;
    }

    public final String applyUrlReplacement(char[] chars, int offset, int length) {

        String text = new String(chars, offset, length);
        String primary_url = "www.publisher.example";

        if (gameSettings.localeIndex == 3) {
            primary_url = new String("www.publisher-fr.example");
        }

        String result = null;
        if (MoreGames_customURL != null) {
            try {
                int pos = text.indexOf(primary_url);
                if (pos == -1) {
                    result = primary_url;
                } else {
                    String result_begin = text.substring(0, pos);
                    String result_end = text.substring(pos + primary_url.length(), text.length());
                    result = result_begin + MoreGames_customURL + result_end;
                }
            } catch (Exception e) {
                System.out.println("e:" + e);
            }
        }
        return result;
    }

    public final int wrapText(char[] inputText, int startPos, int numChars,
            BitmapFont font, int maxWidth) {

        if (MoreGames_isCustomURL) {
            char[] wrappingBuffer = applyUrlReplacement(inputText, startPos, numChars).toCharArray();
            startPos = 0;
            numChars = wrappingBuffer.length;
            inputText = wrappingBuffer;
        }

        int currentLine = 0,
                wordWrapStartOffset = startPos,
                wordWrapWidth = 0,
                wordWrapEndOffset = 0,
                srcIndex;

        boolean moreLines = false;

        if (numChars > 21080) {
            numChars = 21080;
        }

        // while there are still characters left, wrap words
        do {
            // sanitize line number
            if (currentLine >= 248) {
                log("assertion failed: (currentLine < WORDWRAP_MAX_LINES)");
            }

            // try to fill a line up with as many characters as possible
            int lineWidth;
            for (int currentIndex = wordWrapStartOffset;
                    currentIndex < (startPos + numChars)
                    && (lineWidth = font.stringWidth(inputText, wordWrapStartOffset,
                    currentIndex - wordWrapStartOffset + 1)) <= maxWidth; ++currentIndex) {
                try {
                    if (inputText[currentIndex] == '|' || inputText[currentIndex] == ' ' || (currentIndex == (startPos + numChars - 1))) {
                        wordWrapWidth = lineWidth;
                        wordWrapEndOffset = currentIndex;
                        if (currentIndex == (startPos + numChars - 1)) {
                            wordWrapWidth += BitmapFont.charWidth(font, inputText[currentIndex]);
                            ++wordWrapEndOffset;
                        }

                        if (inputText[currentIndex] == '|') {
                            break;
                        }
                    }
                } catch (Exception ex) {
                    log("failed finding a pipe");
                }

            }

            if (wordWrapWidth == 0 && ((wordWrapEndOffset == (startPos + numChars + 1)) || inputText[wordWrapEndOffset] != '|')) {
                try {
                    // a word wider than the line gets a row of its own, and wrapping goes on after it
                    while ((wordWrapEndOffset < (startPos + numChars)) && (inputText[wordWrapEndOffset] != ' ') && (inputText[wordWrapEndOffset] != '|')) {
                        ++wordWrapEndOffset;
                    }
                    moreLines = wordWrapEndOffset < (startPos + numChars);
                } catch (Exception ex) {
                    log("getStringWidth() failed");
                }
            } else {
                moreLines = true;
            }

            int destIndex = 0;
            for (srcIndex = wordWrapStartOffset; (srcIndex < wordWrapEndOffset); ) {

                if (destIndex >= 85) {
                    log("assertion failed: (destIndex < WORDWRAP_MAX_COLS)");
                }
                try {
                    wordWrappedLines[currentLine][destIndex++] = inputText[srcIndex++];
                } catch (Exception ex) {
                    log("srcIndex too large " + srcIndex);
                    showErrorText(ex.getMessage());
                }
            }
            wordWrappedLines[currentLine++][destIndex] = '\0';
            wordWrapStartOffset = wordWrapEndOffset + 1;
            wordWrapWidth = 0;
            wordWrapEndOffset = wordWrapStartOffset;
        } while (moreLines);

        wordWrappedLineCount = currentLine;
        return wordWrappedLineCount;
    }

    public final void drawDialog(Graphics g, char dialogType, int w,
            int titleStringID, int[] buttonStringIds, int selectedButtonIndex, int messageStringID) {
        String[] buttonLabels = null;
        if (buttonStringIds != null) {
            buttonLabels = new String[buttonStringIds.length];
            for (int i = 0; i < buttonStringIds.length; ++i) {
                buttonLabels[i] = getString(buttonStringIds[i]);
            }
        }

        drawDialogLines(g, dialogType, w, titleStringID, buttonLabels, selectedButtonIndex, messageStringID);

    }

    public final void drawDialogLines(Graphics g, char dialogType, int w,
            int titleStringID, String[] buttonLabels, int selectedButtonIndex, int messageStringID) {
        final boolean hasButtons = selectedButtonIndex >= 0;

        if (hasButtons) {
            if ((buttonLabels.length <= 0) || (selectedButtonIndex < 0)
                    || (selectedButtonIndex >= buttonLabels.length)) {
                return;
            }
        }

        if ((dialogType != '\0') && (dialogType != '\u0001') && (dialogType != '\u0002') && (dialogType != '\u0003')) {
            return;
        }

        final int midX = getWidth() >> 1;
        final int midY = getHeight() >> 1;

        if ((dialogType == '\0') || (dialogType == '\u0002')) {
            if (messageStringID != -1) {
                wrapStringIndex(messageStringID,
                        fontLarge, w - 10);
            }
        }

        boolean hasMessage = (dialogType == '\0') || (dialogType == '\u0002');
        int numLines = hasMessage ? wordWrappedLineCount : 0;

        int h;
        h = 28
                + fontLarge.cellHeight
                + (10 * (numLines - 1));

        if (hasButtons) {
            h += (numLines == 0 ? 7 : 10)
                    + (buttonLabels.length - 1) * 11
                    + fontLarge.cellHeight;
        }

        final int x = midX - (w >> 1);
        final int y = midY - (h >> 1);

        drawPanel(g, dialogType, x, y, w, h, titleStringID);

        if ((dialogType == '\0') || (dialogType == '\u0002')) {
            drawWrappedText(g, fontLarge, 11, midX, y
                    + 3
                    + 12
                    + 5, Graphics.TOP | Graphics.HCENTER);
        }

        if (hasButtons) {
            int bestIndex = 0;
            for (int i = 0; i < buttonLabels.length; ++i) {
                if (buttonLabels[i].length() > buttonLabels[bestIndex].length()) {
                    bestIndex = i;
                }
            }
            int selectionWidth = 10
                    + fontLarge.stringWidth(buttonLabels[bestIndex]);
            if (selectionWidth > w - 6 - 10) {
                selectionWidth = w - 6 - 10;
            }

            int optionY = y
                    + 3
                    + 12
                    + 5
                    + 10 * (numLines - 1)
                    + fontLarge.cellHeight
                    + (numLines == 0 ? 7 : 10)
                    + fontLarge.cellHeight;
            g.setColor(16716800);
            g.fillRect(midX - (selectionWidth >> 1), optionY
                    - fontLarge.cellHeight
                    - 1 + selectedButtonIndex
                    * 11, selectionWidth, fontLarge.cellHeight + 2);

            for (int i = 0; i < buttonLabels.length; ++i) {
                fontLarge.drawString(g, buttonLabels[i], midX, optionY
                        + i
                        * 11, Graphics.BOTTOM
                        | Graphics.HCENTER);
            }
        }
    }

    public final void drawPanel(Graphics graphics, char uiType, int x, int y, int width, int height,
            int titleStringID) {
        int bloodSplashWidth = sprites.measureWidth(34, 0);
        int altLeftWidth = sprites.measureWidth(33, 0);
        final int bloodSplashRightWidth = sprites.measureWidth(35, 0);

        int midX = x + (width >> 1);
        int topY = y + 3 + 6;

        graphics.setColor(15765006);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(16763674);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.setColor(15765006);
        graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
        int oldClipX, oldClipY, oldClipWidth, oldClipHeight;
        oldClipX = graphics.getClipX();
        oldClipY = graphics.getClipY();
        oldClipWidth = graphics.getClipWidth();
        oldClipHeight = graphics.getClipHeight();
        graphics.setClip(x + 3, y + 3 + 12, width - 6, height
                - 12 - 6);
        sprites.drawFrame(graphics, 0, 0, 0, 0);
        graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

        int bloodSplashLeftWidth = 0;

        if ((uiType == '\0')
                || (uiType == '\u0001')) {
            sprites.drawFrame(graphics, 34, 0, x + 3, y + 3);
            bloodSplashLeftWidth = bloodSplashWidth;
        } else {
            sprites.drawFrame(graphics, 33, 0, x + 3, y + 3);
            bloodSplashLeftWidth = altLeftWidth;
        }

        sprites.drawFrame(graphics, 35, 0, x + width - 3
                - bloodSplashRightWidth, y + 3);

        graphics.setColor(10690316);
        graphics.drawLine(x + 3 + bloodSplashLeftWidth, y + 3, x + width - 3
                - bloodSplashRightWidth, y + 3);
        graphics.setColor(11607565);
        graphics.drawLine(x + 3 + bloodSplashLeftWidth, y + 3 + 1, x + width - 3
                - bloodSplashRightWidth, y + 3 + 1);
        graphics.setColor(13376009);
        graphics.drawLine(x + 3 + bloodSplashLeftWidth, y + 3 + 2, x + width - 3
                - bloodSplashRightWidth, y + 3 + 2);
        graphics.setColor(14750981);
        graphics.drawLine(x + 3 + bloodSplashLeftWidth, y + 3 + 3, x + width - 3
                - bloodSplashRightWidth, y + 3 + 3);
        graphics.setColor(16716800);
        graphics.fillRect(x + 3 + bloodSplashLeftWidth, y + 3 + 4, width - 3
                - bloodSplashLeftWidth - bloodSplashRightWidth - 3, 8);

        if (titleStringID >= 0) {
            drawString(graphics, titleStringID, fontLarge, midX, topY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void drawProgressBar(Graphics graphics, int x, int y, int w, int mode) {
        if ((mode != 0) && (mode != 1)) {
            return;
        }

        int bodyWidth = w - sprites.measureWidth(24, 0);
        final int h = mode == 0 ? sprites.measureHeight(24, 0)
                : sprites.measureHeight(25, 0);
        if (bodyWidth < 0) {
            bodyWidth = 0;
        }

        // draw progress border
        graphics.setColor(10690316);
        graphics.drawRect(x, y, bodyWidth, h - 1);
        // fill energy bar
        graphics.setColor(16716800);
        graphics.fillRect(x + 1, y + 1, bodyWidth - 1, h - 2);

        int frameId = mode == 0 ? 24
                : 25;
        sprites.drawFrame(graphics, frameId, 0, x + bodyWidth, y);
    }
    private long mSplashScreenStateTimer = 0;
    private boolean mSplashScreenActive = false;
    private boolean mSplashScreenFlagSoundPlayed = false;

    public final static synchronized Boxer getBoxerA() {

        if (instance.boxerA == null) {
            instance.boxerA = new Boxer(-1);
            instance.boxerA.run();
            System.gc();
        }

        return instance.boxerA;
    }

    public final static synchronized Boxer getBoxerB() {
        if (instance.boxerB == null) {
            instance.boxerB = new Boxer(-1);
            instance.boxerB.run();
            System.gc();
        }

        return instance.boxerB;
    }

    private final static synchronized void initFigures() {
        if (staplesFigure == null) {
            System.gc();

            // load figure & texture
            staplesFigure = resourceLoader.loadFigure(1101);
            staplesFigure.setTexture(resourceLoader.loadTexture(1100, true));
            System.gc();

            // load figure & texture
            ringFigure = resourceLoader.loadFigure(1081);
            ringFigure.setTexture(resourceLoader.loadTexture(1080, true));
            System.gc();

            effect.setTransparency(false);
            effect.setShading(0);
            System.gc();

            // setup layout for big figure
            staplesLayout.setCenter(getInstance().getWidth() / 2, getInstance().getHeight() / 2);
            int zNear = 1500;
            int zFar = 32766;
            int angle = 572;
            staplesLayout.setPerspective(zNear, zFar, angle);
            System.gc();

            ringLayout.setCenter(getInstance().getWidth() / 2, getInstance().getHeight() / 2);

            ringLayout.setPerspective(zNear, zFar, angle);
            System.gc();

        }
    }

    public final static void renderFigures(AffineTrans affineTrans) {
        initFigures();
        ringLayout.setAffineTrans(affineTrans);
        g3d.renderFigure(ringFigure, 0, 0, ringLayout, effect);
        staplesLayout.setAffineTrans(affineTrans);
        g3d.renderFigure(staplesFigure, 0, 0, staplesLayout, effect);

    }
    private int mFadeRenderFlags;
    private byte[] mFadeAlpha = new byte[3];
    private byte[] mFadeAlphaTarget = new byte[3];
    private short[] mFadeAlphaOffset = new short[3];
    private boolean mFadingOut;
    public boolean mPaintFade;
    private boolean mFadeComplete;

    public final void splashScreenUpdate(long deltaTime) {
        // a held key skips the splash screen
        if (keyState != 0 && mSplashScreenStateTimer < 5000) {
            mSplashScreenStateTimer = 5000;
        }

        sprites.updateEffects(deltaTime);

        mSplashScreenStateTimer += deltaTime;

        if (!mSplashScreenFlagSoundPlayed && mSplashScreenStateTimer >= 200) {
            {
                soundManager.startSound(1018);
            }
            mSplashScreenFlagSoundPlayed = true;
        }

        if (mSplashScreenStateTimer >= 5000) {
            resetKeyState();
            resetKeyAction();

            mSplashScreenActive = false;
            {
                soundManager.releaseSound(1018);
            }

            sprites.unloadFrame(12);
            System.gc();

            if (gameSettings.localeIndex < 0) {
                switchScene(0, 17);
            } else {
                switchScene(0, 0);
            }


            resetKeyState();
            resetKeyAction();
        }
    }
    private static int[] tempPosition = new int[2];
    private static int[] tempOffset = new int[2];
    private static int[] tempDirection = new int[2];

    public final static void updateCamera(boolean unused, Boxer player,
            Boxer opponent, TransformAnimator camera) {
        int sideScale = 61440;

        player.getPosition(tempPosition);
        player.getOffsetToOpponent(tempOffset);

        int focusFraction = 32768;

        if (player.isGuardLow()) {
            focusFraction = 16384;
        } else if (opponent.isGuardLow()) {
            focusFraction = 49152;
        }

        int focusX = tempPosition[ 0] + MathUtil.multiply(focusFraction, tempOffset[ 0]);
        int focusY = 393216;
        int focusZ = tempPosition[ 1] + MathUtil.multiply(focusFraction, tempOffset[ 1]);

        player.getDirection(tempDirection);

        int distance = MathUtil.sqrt(MathUtil.multiply(tempOffset[0], tempOffset[0]) + MathUtil.multiply(tempOffset[1], tempOffset[1]));
        int minDistance = player.getBodyRadius() + opponent.getBodyRadius();
        if (distance < minDistance) {
            // scale the offset vector up to the sum of both body radii
            int scale = (int) (((long) minDistance << 16) / distance);
            tempOffset[0] = MathUtil.multiply(tempOffset[0], scale);
            tempOffset[1] = MathUtil.multiply(tempOffset[1], scale);
        }

        // the camera is placed beside the fighters and looks at the focus point
        int cameraX = focusX - MathUtil.multiply(sideScale, tempOffset[1] + MathUtil.multiply(player.getBodyRadius(), tempDirection[1]) + MathUtil.multiply(opponent.getBodyRadius(), tempDirection[1]));
        int cameraY = 430080;
        int cameraZ = focusZ + MathUtil.multiply(sideScale, tempOffset[0] + MathUtil.multiply(player.getBodyRadius(), tempDirection[0]) + MathUtil.multiply(opponent.getBodyRadius(), tempDirection[0]));

        camera.snapPose(cameraX, cameraY, cameraZ, focusX,
                focusY, focusZ);
    }

    public final void openMenu() {
        if (!mPaintFade) {

            mainMenu.setMenuVariant(sceneId);
            mainMenu.open();

        }
    }

    public final void switchScene(int sceneId, int stageId) {

        if (currentScene != null) {
            if (boxerA != null) {
                boxerA.scene = null;
            }
            if (boxerB != null) {
                boxerB.scene = null;
            }
            GameThread oldScene = currentScene;
            currentScene = null;
            oldScene.release();
        }
        soundManager.stopAll();
        System.gc();
        switch (sceneId) {
            case 0:
                currentScene = new BoxerSelectScene();
                currentScene.startThread(stageId);
                break;
            case 1:
                currentScene = new FightScene();
                currentScene.startThread(stageId);
                break;
            case 6:
                currentScene = new PlayerCreateScreen();
                currentScene.startThread(stageId);
                break;
            case 7:
                currentScene = new SceneSparring(sprites);
                currentScene.startThread(stageId);
                break;

            default:
                log("WARNING: scene ID " + sceneId + " doesn't exist");
        }

        this.sceneId = sceneId;

        if (this.sceneId == 1) {
            loadingBoxersDrawn = false;
        }
    }

    public final static String formatTime(long time) {
        if (time <= 0) {
            return "0:00";
        }

        String finalStr;
        long minutes = 0;
        long seconds = time / 1000;
        if (seconds >= 60) {
            minutes = seconds / 60;
            seconds %= 60;
        }
        String minutesString = String.valueOf(minutes);
        String secondsString = String.valueOf(seconds);

        if (seconds < 10) {
            finalStr = minutesString + ":0" + secondsString;
        } else {
            finalStr = minutesString + ":" + secondsString;
        }
        return finalStr;
    }

    public final static void log(String arg) {
        System.out.println(arg);
    }

    public final boolean isFadeFinished() {
        if (mPaintFade && mFadeComplete) {
            return true;
        }
        return false;
    }

    public final void startFadeIn(int fadeColor, int speed, int renderFlags) {

        if (mPaintFade) {
            if (fadeColor == MathUtil.packRgb(mFadeAlphaTarget)) {
                // same target color as the running fade: keep fading
                return;
            }
        }

        mFadeRenderFlags = renderFlags;
        if (mFadeRenderFlags == 64) {
            // background will be black
            mFadeAlpha[0] = 0;
            mFadeAlpha[1] = 0;
            mFadeAlpha[2] = 0;
        } else {
            // background will be white
            mFadeAlpha[0] = (byte) 255;
            mFadeAlpha[1] = (byte) 255;
            mFadeAlpha[2] = (byte) 255;
        }

        MathUtil.unpackRgb(mFadeAlphaTarget, fadeColor);

        if (speed > 0) {
            for (int i = 0; i < 3; ++i) {
                int step = (mFadeAlphaTarget[i] & 255) - (mFadeAlpha[i] & 255);
                // a channel nearer its target than speed still moves one step a frame
                if ((step != 0) && (step / speed == 0)) {
                    step = (step > 0) ? speed : -speed;
                }
                step /= speed;
                if (step > 127) {
                    step = 127;

                }
                if (step < -127) {
                    step = -127;
                }
                mFadeAlphaOffset[i] = (short) step;
            }
        } else {
            mFadeAlpha[0] = mFadeAlphaTarget[0];
            mFadeAlpha[1] = mFadeAlphaTarget[1];
            mFadeAlpha[2] = mFadeAlphaTarget[2];

            mFadeAlphaOffset[0] = 0;
            mFadeAlphaOffset[1] = 0;
            mFadeAlphaOffset[2] = 0;
        }

        mFadingOut = false;
        mFadeComplete = false;
        mPaintFade = true;
    }

    public final void startFadeOut(int fadeColor, int speed, int renderFlags) {

        mFadeRenderFlags = renderFlags;
        MathUtil.unpackRgb(mFadeAlpha, fadeColor);

        if (mFadeRenderFlags == 64) {
            // fading out to black
            mFadeAlphaTarget[0] = 0;
            mFadeAlphaTarget[1] = 0;
            mFadeAlphaTarget[2] = 0;
        } else {
            // fading out to white
            mFadeAlphaTarget[0] = (byte) 255;
            mFadeAlphaTarget[1] = (byte) 255;
            mFadeAlphaTarget[2] = (byte) 255;
        }

        if (speed > 0) {
            for (int i = 0; i < 3; ++i) {
                int step = (mFadeAlphaTarget[i] & 255) - (mFadeAlpha[i] & 255);
                // a channel nearer its target than speed still moves one step a frame
                if ((step != 0) && (step / speed == 0)) {
                    step = (step > 0) ? speed : -speed;
                }
                step /= speed;

                if (step > 127) {
                    step = 127;
                }
                if (step < -127) {
                    step = -127;
                }

                mFadeAlphaOffset[i] = (short) step;

            }
        } else {
            mFadeAlpha[0] = mFadeAlphaTarget[0];
            mFadeAlpha[1] = mFadeAlphaTarget[1];
            mFadeAlpha[2] = mFadeAlphaTarget[2];

            mFadeAlphaOffset[0] = 0;
            mFadeAlphaOffset[1] = 0;
            mFadeAlphaOffset[2] = 0;
        }

        mFadeComplete = false;
        mFadingOut = true;
        mPaintFade = true;
    }

    public final void reverseFade() {
        if (!mPaintFade) {
            return;
        }

        // reverse the current fade operation
        if (mFadeRenderFlags == 64) {
            mFadeAlphaTarget[0] = 0;
            mFadeAlphaTarget[1] = 0;
            mFadeAlphaTarget[2] = 0;
        } else {
            mFadeAlphaTarget[0] = (byte) 255;
            mFadeAlphaTarget[1] = (byte) 255;
            mFadeAlphaTarget[2] = (byte) 255;
        }
        mFadeComplete = false;
        mFadingOut = true;
    }

    private void paintSplashScreen(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        sprites.drawEffect(g, 12, getWidth()
                >> 1, getHeight() >> 1);

        long alpha = (1700L - mSplashScreenStateTimer) * 255L / 700L;
        if (alpha > 255) {
            alpha = 255;
        } else if (alpha < 0) {
            alpha = 0;
        }
        byte[] fadeAlpha = {(byte) alpha, (byte) alpha, (byte) alpha};
        int fadeColor = MathUtil.packRgb(fadeAlpha);
        renderer.setViewport(0, 0, getWidth(), getHeight());
        renderer.renderFlags = 64;
        renderer.setColor(fadeColor);
        render3d(g);

    }

    public final void loadBonusAssets() {
        if (mCachedBonusAssets) {
            return;
        }
        mCachedBonusAssets = true;

        soundManager.loadSound(1000, resourceLoader, 1, 1, 2);
        soundManager.loadSound(1003, resourceLoader, 1, 1, 1);
        soundManager.loadSound(1002, resourceLoader, 1, 1, 1);
        soundManager.loadSound(1066, resourceLoader, 1, 1, 1);
        soundManager.loadSound(1068, resourceLoader, 1, 1, 1);
        soundManager.loadSound(1067, resourceLoader, 1, 1, 1);
        soundManager.loadSound(1103, resourceLoader, 1, 1, 2);
        soundManager.loadSound(1059, resourceLoader, 1, 1, 2);
    }

    public final void loadExtraAssets() {
        if (mCachedExtraAssets) {
            return;
        }

        mCachedExtraAssets = true;

        soundManager.loadSound(1074, resourceLoader, 1, 1, 10);
        soundManager.loadSound(1079, resourceLoader, 1, 1, 9);
        soundManager.loadSound(1078, resourceLoader, 1, 1, 8);
        soundManager.loadSound(1072, resourceLoader, 1, 1, 7);
        soundManager.loadSound(1071, resourceLoader, 1, 1, 6);
        soundManager.loadSound(1076, resourceLoader, 1, 1, 5);
        soundManager.loadSound(1075, resourceLoader, 1, 1, 4);
        soundManager.loadSound(1070, resourceLoader, 1, 1, 3);
        soundManager.loadSound(1073, resourceLoader, 1, 1, 2);
        soundManager.loadSound(1077, resourceLoader, 1, 1, 1);
    }
    private boolean mCachedBonusAssets = false;
    private boolean mCachedExtraAssets = false;

    public static final boolean isRunning(BoxingCanvas boxingcanvas) {
        return boxingcanvas.sceneActive;
    }

    public static final BoxingMIDlet getMidlet(BoxingCanvas boxingcanvas) {
        return boxingcanvas.midlet;
    }

    public static final boolean isHidden(BoxingCanvas boxingcanvas) {
        return boxingcanvas.hidden;
    }

    public static final boolean isPaintPending(BoxingCanvas boxingcanvas) {
        return boxingcanvas.paintPending;
    }

    public static final boolean setPaintPending(BoxingCanvas boxingcanvas, boolean paintPending) {
        boxingcanvas.paintPending = paintPending;
        return paintPending;
    }
}
