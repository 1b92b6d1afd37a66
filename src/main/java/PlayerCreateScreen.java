/*
 * Runs the career screen as a stage machine on top of GameThread. init loads sprite frames,
 * prepares the player's 3D boxer, builds the opponent pool and picks the first stage. After that,
 * tick advances timers, fades and models, draw paints the current stage, and onEvent turns key
 * input into state changes or stage switches. Many stage switches go through a fade: onEvent
 * stores nextStage and starts the fade, and tick calls onFinished(nextStage) once the canvas
 * reports the fade finished. The stages share the stat-distribution fields, the look styles,
 * playerName, the candidate arrays and the canvas gameSettings, which save persists. buildPool
 * must fill allCandidates before buildCandidates or selectCandidate index it.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;

/**
 * Career screen: creating the player's boxer, distributing stat points, choosing opponents and
 * showing the record.
 */
public final class PlayerCreateScreen extends GameThread {

    /**Cursor position of the "clear" entry on the name entry stage.*/
    private static byte clearKey = 27;

    /**Cursor position of the "back" entry on the name entry stage.*/
    private static byte backKey = 28;

    /**String IDs of each stat displayed by the distributing stage.*/
    private final short[] statLabels = new short[5];

    /**String IDs of the rows on the record screen.*/
    private final short[] rowLabels = new short[6];

    /**The camera pose used while distributing stat points.*/
    private final int[] defaultPose = new int[6];

    /**
     * Created in init and handed to cameraRig, so camera tweens and snaps write into it. Every 3D
     * render call here passes it as the view. release sets it to null.
     */
    private AffineTrans viewTransform;

    /**The player's boxer, shown in 3D.*/
    private Boxer boxer;

    /**Toggled by the up and down keys in the confirmation dialogs.*/
    private int dialogChoice;

    /**The animator used when transitioning between two camera angles.*/
    private TransformAnimator cameraRig = new TransformAnimator();

    /**The stat the user is currently trying to increase or decrease.*/
    private byte selectedStat;

    /**The amount of stat points the user has left in the distributing stage.*/
    private short pointsLeft;

    /**The amount of stat points the user started with in the distributing stage.*/
    private short startPoints;

    /**The most points that may be put into a single stat during the distributing stage.*/
    private short statCap;

    /**The points the user has put into each stat so far.*/
    private short[] pendingPoints;

    /**The cursor position on the name entry stage.*/
    private byte cursorIndex;

    /**
     * Name typed on stage 15, at most 10 characters. Confirming the stage 13 dialog trims it and
     * copies it into gameSettings.nameChars.
     */
    private String playerName;

    /**The arrow animations beside each stat on the distributing stage.*/
    private final FramePlayer[] spinners;

    /**Colors of the swatches in the first look row.*/
    private final int[] firstRowBarColors = new int[6];

    /**Colors of the swatches in the other look rows.*/
    private final int[] barColors = new int[6];

    /**String IDs of the look rows.*/
    private final int[] titleLabels = new int[5];

    /**Camera positions for each look row.*/
    private final int[][] cameraPositions = new int[5][3];

    /**Camera angles for each look row.*/
    private final int[][] cameraAngles = new int[5][3];

    /**Delay in milliseconds before the next stat step is allowed.*/
    private short cooldownTimer;

    /**A timer used to detect when the user has been holding a key for a certain amount of time.*/
    private short holdTimer;

    /**User input flags indicating what keys the user has pressed recently.*/
    private int heldKeys;

    /**Whether the user is still holding down the previous key the user pressed.*/
    private boolean keyHeld;

    /**The look row the user is currently changing.*/
    private int selectedRow;

    /**Selected option of look row 1.*/
    private int gloveStyle;

    /**Selected option of look row 0.*/
    private int skinStyle;

    /**Selected option of look row 2.*/
    private int trunksStyle;

    /**Selected option of look row 3.*/
    private int shoeStyle;

    /**The stats of every fighter in the game.*/
    private FighterStats[] squad;

    /**Model index of each fighter in squad.*/
    private int[] squadIds;

    /**The player's own fighter stats.*/
    private FighterStats ownPlayer;

    /**The stage to switch to once the fade-out finishes.*/
    private int nextStage;

    /**The ID of the next screen to show once fading out.*/
    private int nextScene;

    /**
     * Second argument that stage 16 passes to switchScene. -1 means none, and stage 16 resets it
     * to -1 after use.
     */
    private int nextParam;

    /**
     * String IDs of the four stage 2 menu entries. onEvent switches on these same values, so each
     * ID also selects the action. Entry 0 changes with career state (106, 101 or 107) and the
     * other three stay fixed. The array is static, so every instance shares it.
     */
    private static int[] menuItems = new int[4];

    /**
     * Highlighted menu entry on stage 2. It wraps at both ends and onFinished(2) resets it to 0.
     */
    private int menuIndex;

    /**The index of the opponent currently shown on the opponent selection stage.*/
    private int candidateIndex;

    /**
     * Boxer built by the shown candidate's Track.endWith for the stage 23 thumbnail. It is null
     * while loading or just after the candidate changes; tick creates it once waitTicks has run
     * out.
     */
    private Boxer previewScene;

    /**Used by several screens to induce a brief wait time between key presses and when that action
     * is executed.*/
    private int waitTicks;

    /**Set when a look option changed; the model is refreshed once waitTicks runs out.*/
    private boolean lookChanged;

    /**Index into allCandidates for each entry of candidates.*/
    private int[] candidateIds;

    /**
     * Opponents offered on stage 23, a subset of allCandidates chosen by buildCandidates.
     * candidateIds holds the matching allCandidates indices at the same positions.
     */
    private Track[] candidates;

    /**Every opponent of the current mode.*/
    private Track[] allCandidates;

    /**
     * Static name-entry grid of 27 characters: 'A' to 'Z' at indices 0 to 25 and a space at 26.
     * Cursor indices 0 to 26 address it directly, drawn as three rows of nine.
     */
    private static char[] alphabet = new char[27];

    /**
     * Characters taken from string 159 and placed after the alphabet in extra grid rows. Their
     * count shifts clearKey and backKey, so cursor index 27 + k selects extraChars[k].
     */
    private static char[] extraChars;

    /**
     * Columns per extra grid row: 0 with no extra characters, otherwise 9 or 11. The cursor code
     * treats 0 as meaning no extra rows.
     */
    public int charsPerRow = 0;

    /**
     * Number of extra grid rows, 0 to 2. It moves the grid up and pushes the buttons and the name
     * box down.
     */
    public int extraRows = 0;

    /**
     * Locale index at the last loadNameChars call. Stage 15 drawing compares it with the current
     * locale to know when to reload.
     */
    private int savedLocale;

    /**
     * Sets up the label, color and camera tables and the arrow animations.
     */
    public PlayerCreateScreen() {
        // String IDs passed to canvas.drawString: the stat names used by the distributing stages
        // and the info panel.
        statLabels[0] = 19;
        statLabels[1] = 20;
        statLabels[2] = 21;
        statLabels[3] = 22;
        statLabels[4] = 23;
        // Labels of the six record-table rows on stage 4, each paired with a statTable row of the
        // same index through getStat.
        rowLabels[0] = 49;
        rowLabels[1] = 50;
        rowLabels[2] = 51;
        rowLabels[3] = 52;
        rowLabels[4] = 53;
        rowLabels[5] = 54;
        // Labels of the four look rows plus a fifth, the bottom entry, which has no swatches.
        titleLabels[0] = 55;
        titleLabels[1] = 56;
        titleLabels[2] = 57;
        titleLabels[3] = 58;
        titleLabels[4] = 59;
        // Packed 24-bit RGB swatch colours passed to drawBevelBox, one per option column 0 to 5 of
        // the first look row.
        firstRowBarColors[0] = 11829352;
        firstRowBarColors[1] = 9595726;
        firstRowBarColors[2] = 7755836;
        firstRowBarColors[3] = 11958618;
        firstRowBarColors[4] = 14128758;
        firstRowBarColors[5] = 13534814;
        // Packed RGB swatch colours shared by look rows 1 to 3, again one per option column.
        barColors[0] = 3158064;
        barColors[1] = 1052927;
        barColors[2] = 65280;
        barColors[3] = 16743936;
        barColors[4] = 16711680;
        barColors[5] = 16777215;
        // Row i of cameraPositions and cameraAngles is the pose used when look row i is selected.
        // The first three values go to startPoseTween and snapPose as position, the next three as
        // angles.
        cameraPositions[0][0] = 81920;
        cameraPositions[0][1] = 425984;
        cameraPositions[0][2] = 524288;
        cameraPositions[1][0] = 262144 - 524288;
        cameraPositions[1][1] = 327680;
        cameraPositions[1][2] = 262144;
        cameraPositions[2][0] = 327680;
        cameraPositions[2][1] = 262144;
        cameraPositions[2][2] = 262144;
        cameraPositions[3][0] = 327680;
        cameraPositions[3][1] = 262144;
        cameraPositions[3][2] = 327680;
        cameraPositions[4][0] = -458752;
        cameraPositions[4][1] = 393216;
        cameraPositions[4][2] = 393216 + 327680;
        cameraAngles[0][0] = 81920;
        cameraAngles[0][1] = 425984;
        cameraAngles[0][2] = 0;
        cameraAngles[1][0] = 65536;
        cameraAngles[1][1] = 327680;
        cameraAngles[1][2] = 98304;
        cameraAngles[2][0] = 65536;
        cameraAngles[2][1] = 262144;
        cameraAngles[2][2] = -32768;
        cameraAngles[3][0] = 65536;
        cameraAngles[3][1] = 65536;
        cameraAngles[3][2] = -65536;
        cameraAngles[4][0] = 163840;
        cameraAngles[4][1] = 327680;
        cameraAngles[4][2] = 32768;
        // Copies the pose of row 4, so stages 1 and 7 use the same camera pose as the bottom look
        // entry.
        defaultPose[0] = cameraPositions[4][0];
        defaultPose[1] = cameraPositions[4][1];
        defaultPose[2] = cameraPositions[4][2];
        defaultPose[3] = cameraAngles[4][0];
        defaultPose[4] = cameraAngles[4][1];
        defaultPose[5] = cameraAngles[4][2];

        // Fills 'A' to 'Z' from character code 65 + i. Index 26 holds a space, which the grid
        // draws as string 48 instead of a glyph.
        for (int i = 0; i < 26; ++i) {
            alphabet[i] = (char) (65 + i);
        }
        alphabet[26] = ' ';
        // Sets extraChars, the extra-row layout and the static clearKey and backKey. Because those
        // keys are static, building a new instance recomputes them for every instance.
        loadNameChars();

        playerName = "";
        // All five pending values start at 0, so stage 1 begins with nothing spent.
        pendingPoints = new short[5];
        for (int i = 0; i < 5; ++i) {
            pendingPoints[i] = 0;
        }
        // Two arrows per stat. Index 2 * stat is the lowering arrow and 2 * stat + 1 the raising
        // arrow, matching how adjustStat and draw index them.
        spinners = new FramePlayer[10];
        for (int i = 0; i < 10; ++i) {
            spinners[i] = BoxingCanvas.sprites.newEffect();
        }
    }

    /**
     * Loads the frames and models, builds the opponent pool and picks the first stage.
     */
    public final void init() {
        // loadProgress is raised step by step up to 100 as the work below completes; finished is
        // set only at the very end.
        System.gc();
        loadProgress = 1;
        // Loads the frame sets that draw and the arrows use by number, including frames 0, 7 to 11
        // and 13, and sequences 14 to 17 for the spinners.
        BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 1);
        BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 3);

        BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 4);
        BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 6);
        BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 0);
        BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 7);
        BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 8);
        BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 9);
        BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 10);
        BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 11);
        BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 13);
        loadProgress = 5;
        loadProgress = 10;
        BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 15);
        BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 17);
        BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 14);
        BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 16);
        loadProgress = 15;
        // The transform must exist and be bound to cameraRig before any pose call. The onFinished
        // call near the end of init moves the camera through cameraRig.
        viewTransform = new AffineTrans();
        cameraRig.setTransform(viewTransform);
        // The last fighter in the list is the player's own. It is registered in gameSettings and
        // shown on boxer A as character 10.
        ownPlayer = BoxingCanvas.fighters.getLastItem();
        BoxingCanvas.getInstance().gameSettings.setOwnFighter(ownPlayer);
        loadProgress = 20;
        int idx = 0;
        // Boxer A is reused as this screen's model, with scene pointed at this screen. Boxer B is
        // only reset here.
        boxer = BoxingCanvas.getBoxerA();
        boxer.scene = this;
        boxer.reset();
        boxer.changeCharacter(10, ownPlayer);
        BoxingCanvas.getBoxerB().reset();
        loadProgress = 30;
        boxer.setState(1);
        loadProgress = 40;
        BoxingCanvas.getInstance().loadBonusAssets();
        loadProgress = 50;
        BoxingCanvas.getInstance().loadExtraAssets();
        loadProgress = 60;
        // squad takes the fighter items from 0 up to lastIndex() - 1. Each squadIds entry is the
        // model with the same name, or the "Career Guy" model when indexOfName returns -1.
        short count = BoxingCanvas.fighters.lastIndex();
        squad = new FighterStats[count];
        squadIds = new int[count];
        for (idx = 0; idx < count; ++idx) {
            squad[idx] = BoxingCanvas.fighters.getItem(idx);
            int id;
            if ((id = BoxingCanvas.models.indexOfName(squad[idx].getName())) != -1) {
                squadIds[idx] = id;
            } else {
                squadIds[idx] = BoxingCanvas.models.indexOfName("Career Guy");
            }
        }
        loadProgress = 65;
        // allCandidates must exist before the rank clamp below and before selectCandidate, which
        // index it.
        buildPool();
        loadProgress = 66;
        // Caps the rank at one past the last opponent. For example, with 15 opponents a saved rank
        // of 20 becomes 16.
        if (BoxingCanvas.getInstance().gameSettings.rank > allCandidates.length) {
            BoxingCanvas.getInstance().gameSettings.rank = allCandidates.length + 1;
        }
        loadProgress = 67;
        int menuCode = 106;
        // The first menu entry depends on career state: 106 while no opponent is booked, 101 once
        // one is, 107 while a fight's result is still to be taken.
        if (BoxingCanvas.getInstance().gameSettings.opponentBooked && !BoxingCanvas.getInstance().gameSettings.resultPending) {
            menuCode = 101;
        } else if (BoxingCanvas.getInstance().gameSettings.opponentBooked && BoxingCanvas.getInstance().gameSettings.resultPending) {
            menuCode = 107;
        }
        loadProgress = 68;
        // With code 106 no opponent is booked, so selectCandidate would read
        // candidates[candidateIndex] before buildCandidates has filled candidates. It only runs
        // here when a booked opponent exists.
        if (menuCode != 106) {
            selectCandidate();
        }
        loadProgress = 69;
        menuItems[0] = menuCode;
        menuItems[1] = 102;
        menuItems[2] = 104;
        menuItems[3] = 103;
        loadProgress = 70;
        // Even arrows start looping sequence 15 and odd arrows sequence 17. tick restores these
        // loops whenever a one-shot sequence 14 or 16 ends.
        for (int spinIndex = 0; spinIndex < 10; ++spinIndex) {
            if ((spinIndex & 1) == 0) {
                FramePlayer.setSequence(spinners[spinIndex], 15, true, true);
            } else {
                FramePlayer.setSequence(spinners[spinIndex], 17, true, true);
            }
        }
        loadProgress = 80;
        // The flag is set and then saved, so the stored settings record that a session was
        // prepared.
        BoxingCanvas.getInstance().gameSettings.sessionReady = true;
        BoxingCanvas.getInstance().gameSettings.save();
        loadProgress = 90;
        // If the stage is already 7 it is kept. Otherwise a created boxer opens the menu (stage 2)
        // and a new player starts name entry through resetCreation.
        if (stage != 7) {
            if (BoxingCanvas.getInstance().gameSettings.boxerCreated) {
                onFinished(2);
            } else {
                resetCreation();
            }
        }
        loadProgress = 100;
        BoxingCanvas.log("end start");
        // tick and onEvent return at once unless active is true and stopped is false; draw checks
        // only active.
        finished = true;
        active = true;
        stopped = false;
        System.gc();
    }

    /**
     * Releases the 3D scenes and the transform and marks the screen as stopped.
     */
    public final void release() {
        System.gc();
        // active is cleared first so tick and draw stop touching the models. stopped is set last,
        // after the references are gone.
        active = false;
        viewTransform = null;
        boxer = null;
        previewScene = null;
        System.gc();
        stopped = true;
    }

    /**
     * Advances the timers, the animations and the 3D scene.
     */
    public final void tick(long dt) {
        if (!active || stopped) {
            return;
        }

        // holdTimer only counts down while it is not negative. Once it drops below 0 it stays
        // there, and adjustStat reads that as "key held long enough". For example, 500 set on a
        // press becomes negative after more than 500 ms of ticks.
        if (holdTimer >= 0) {
            holdTimer -= dt;
        }

        // Clamped at 0 so adjustStat's cooldownTimer <= 0 test passes on the next event once the
        // wait is over.
        cooldownTimer -= dt;

        if (cooldownTimer < 0) {
            cooldownTimer = 0;
        }

        // Second half of the fade handoff. The stage stored in nextStage is entered once the fade
        // finishes, then the fade is reversed to reveal it.
        if (BoxingCanvas.getInstance().isFadeFinished()) {
            onFinished(nextStage);
            BoxingCanvas.getInstance().reverseFade();
        }
        BoxingCanvas.sprites.updateEffects(dt);

        // Camera tweens and boxer animation advance only on stages that draw the boxer in the full
        // view. Stage 2 draws it through paintInfoPanel without these updates.
        if (stage == 0 || stage == 1 || stage == 2 || stage == 7) {
            if (boxer != null) {
                cameraRig.updatePose(dt);
                boxer.update(dt);
            }
        }
        // waitTicks counts down one per tick. The look preview is rebuilt only when it reaches 0,
        // so five ticks after the last look change.
        if (lookChanged && stage == 0) {
            if (waitTicks < 1) {
                previewLooks();
                lookChanged = false;
            } else {
                --waitTicks;
            }
        }
        // While the menu overlay is not running, stopped arrows are put back on their idle loop
        // and every arrow advances by dt. The confirm soft key is then recomputed from the points
        // left.
        if ((stage == 1 || stage == 7) && !BoxingCanvas.getInstance().mainMenu.running) {
            int i = 0;
            while (i < spinners.length) {
                if (!FramePlayer.isPlaying(spinners[i])) {
                    if (i % 2 == 0) {
                        FramePlayer.setSequence(spinners[i], 15, true, true);
                    } else {
                        FramePlayer.setSequence(spinners[i], 17, true, true);
                    }
                }
                FramePlayer.advanceTime(spinners[i], dt);
                ++i;
            }
            // The confirm key is hidden while points can still be spent
            int softKey = 2;
            // Points left only block confirming while some stat is below 100. Once every stat
            // reaches 100 the leftover points cannot be spent, so confirming is allowed again.
            // In stage 1 the stats are the pending points alone, without the saved ones.
            if (pointsLeft > 0 && (stage == 1 || BoxingCanvas.getInstance().gameSettings.handSpeed + pendingPoints[0] < 100
                    || BoxingCanvas.getInstance().gameSettings.power + pendingPoints[1] < 100
                    || BoxingCanvas.getInstance().gameSettings.stamina + pendingPoints[2] < 100
                    || BoxingCanvas.getInstance().gameSettings.defense + pendingPoints[3] < 100
                    || BoxingCanvas.getInstance().gameSettings.chin + pendingPoints[4] < 100)) {
                softKey = -1;
            }
            BoxingCanvas.getInstance().setSoftKeys(softKey, 64);
        }
        // The thumbnail model loads only after waitTicks ticks; onEvent sets 10 after each
        // candidate change, so fast browsing does not build every model. If endWith throws, its
        // message is shown, previewScene stays null, and the next tick with previewScene still
        // null tries again.
        if (stage == 23) {
            if (waitTicks < 1) {
                try {
                    if (candidateIndex >= 0 && previewScene == null) {
                        previewScene = candidates[candidateIndex].endWith(this);
                        previewScene.setState(1);
                    }
                } catch (Exception ex) {
                    BoxingCanvas.getInstance().showErrorText(ex.getMessage());
                }
            } else {
                --waitTicks;
            }
        }
    }

    /**
     * Draws the boxer, if present, into the 3D context bound to graphics, then flushes and
     * releases the context. Stages 1 and 7 call it between their background layers.
     */
    private void renderScene(Graphics graphics) {
        Graphics3D g3d;
        (g3d = BoxingCanvas.g3d).bind(graphics);
        if (boxer != null)
        boxer.render(g3d, viewTransform);
        g3d.flush();
        g3d.release(graphics);
    }

    /**
     * Draws the current stage.
     */
    public final void draw(Graphics graphics) {
        if (!active) {
            return;
        }
        String text = null;
        BoxingCanvas canvas = BoxingCanvas.getInstance();
        switch (stage) {
            case 0: {
                // Background frame 8, then the boxer 5 pixels lower. The top 64 rows of frame 8
                // are then painted again over the model, and overlay frame 10 goes on top.
                BoxingCanvas.sprites.drawFrame(graphics, 8, 0, 0, 0);
                Graphics3D g3d;
                (g3d = BoxingCanvas.g3d).bind(graphics);
                boxer.setRenderOffset(0, 5);
                boxer.render(g3d, viewTransform);
                boxer.setRenderOffset(0, 0);
                g3d.flush();
                g3d.release(graphics);
                // The clip is narrowed to the top 64 rows only for that repaint, then widened
                // again to the full canvas.
                graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                graphics.setClip(0, 0, canvas.getWidth(), 64);
                BoxingCanvas.sprites.drawFrame(graphics, 8, 0, 0, 0);
                graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                BoxingCanvas.sprites.drawFrame(graphics, 10, 0, 0, 0);
                canvas.drawString(graphics, 115, canvas.fontSpecial, 14, 7, Graphics.TOP | Graphics.LEFT);
                // The look panel starts 80 pixels from the right edge with rows 26 pixels apart
                // from y 77. The cursor bar is drawn behind the selected row; for example,
                // selectedRow 2 puts it at 77 + 52 - 11 = 118. Bar style 0 is used on the bottom
                // entry and style 1 on the others.
                int boxX = canvas.getWidth() - 80;
                int cursorX = boxX - 3;
                int barStyle = selectedRow == 4 ? 0 : 1;
                canvas.drawProgressBar(graphics, cursorX, 77 + selectedRow * 26 - 11, 110, barStyle);
                for (int row = 0; row < 4; ++row) {
                    canvas.drawString(graphics, titleLabels[row], canvas.fontLarge, boxX, 77 + row * 26 - 9, Graphics.TOP | Graphics.LEFT);
                    // Only the selected row marks its current option; every other row gets -1, so
                    // none of its swatches is highlighted.
                    int picked = -1;
                    if (row == 0) {
                        picked = skinStyle;
                    } else if (row == 1) {
                        picked = gloveStyle;
                    } else if (row == 2) {
                        picked = trunksStyle;
                    } else if (row == 3) {
                        picked = shoeStyle;
                    }
                    if (row != selectedRow) {
                        picked = -1;
                    }
                    // Six swatches 13 pixels apart. Each has a black 10x10 outline with a 9x9
                    // bevelled fill starting one pixel inside, and effect 1 marks the picked
                    // column.
                    for (int col = 0; col < 6; ++col) {
                        graphics.setColor(0);
                        graphics.drawRect(boxX + col * 13, 77 + row * 26, 10, 10);
                        if (col == picked) {
                            BoxingCanvas.sprites.drawEffect(graphics, 1, boxX + col * 13, 77 + row * 26);
                        }
                        if (row == 0) {
                            drawBevelBox(graphics, boxX + 1 + col * 13, 77 + row * 26 + 1, 9, 9, firstRowBarColors[col]);
                        } else {
                            drawBevelBox(graphics, boxX + 1 + col * 13, 77 + row * 26 + 1, 9, 9, barColors[col]);
                        }
                    }
                }
                // The bottom entry has a label only; selectedRow 4 selects it and the camera uses
                // pose row 4.
                canvas.drawString(graphics, titleLabels[4], canvas.fontLarge, boxX, 174, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 4: {
                // Record screen: a black drop panel, a lighter frame, then striped rows clipped to
                // the 161x112 area.
                BoxingCanvas.sprites.drawFrame(graphics, 0, 0, 0, 0);
                graphics.setColor(0);
                graphics.fillRect(2, 53, 172, 126);
                graphics.setColor(12682593);
                graphics.fillRect(8, 50, 165, 128);
                graphics.setClip(10, 58, 161, 112);
                // stripeY advances by 8 in the body and again in the update, so each pass paints
                // one 16-pixel pair of bands. Starting at 58, the passes begin at 58, 74 and so on
                // up to 154, seven pairs covering the 112-pixel area.
                for (int stripeY = 58; stripeY - 58 < 112; stripeY += 8) {
                    graphics.setColor(3088921);
                    graphics.fillRect(10, stripeY, 161, 8);
                    stripeY += 8;
                    graphics.setColor(0);
                    graphics.fillRect(10, stripeY, 161, 8);
                }
                graphics.setColor(9791567);
                graphics.fillRect(11, 59, 159, 10);
                graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                BoxingCanvas.sprites.drawFrame(graphics, 13, 0, 2, 49 - BoxingCanvas.sprites.measureHeight(13, 0));
                canvas.drawString(graphics, 112, canvas.fontSpecial, 134, 37, Graphics.TOP | Graphics.HCENTER);
                // Column centres are counted from the right edge. For a 176-pixel-wide canvas,
                // percentX is 158, secondX 130 and firstX 102, with values right-aligned at 169.
                int valueX = canvas.getWidth() - 7;
                int percentX = canvas.getWidth() - 18;
                int secondX = percentX - 28;
                int firstX = secondX - 28;
                canvas.drawString(graphics, 35, canvas.fontLarge, firstX, 60, Graphics.TOP | Graphics.HCENTER);
                canvas.drawString(graphics, 36, canvas.fontLarge, secondX, 60, Graphics.TOP | Graphics.HCENTER);
                canvas.drawString(graphics, 34, canvas.fontLarge, percentX, 60, Graphics.TOP | Graphics.HCENTER);
                // Six rows 9 pixels apart from y 71. The first two columns show getStat kinds 0
                // and 1, capped at 9999 so they fit four digits. The third shows kind 4, a whole
                // percentage.
                for (int row = 0; row < 6; ++row) {
                    int rowY = 71 + row * 9;
                    canvas.drawString(graphics, rowLabels[row], canvas.fontLarge, 15, rowY, Graphics.TOP | Graphics.LEFT);
                    int first;
                    if ((first = getStat(row, 0)) > 9999) {
                        first = 9999;
                    }
                    canvas.fontLarge.drawString(graphics, Integer.toString(first), firstX, rowY, Graphics.TOP | Graphics.HCENTER);
                    int second;
                    if ((second = getStat(row, 1)) > 9999) {
                        second = 9999;
                    }
                    canvas.fontLarge.drawString(graphics, Integer.toString(second), secondX, rowY, Graphics.TOP | Graphics.HCENTER);
                    String percent = new StringBuffer().append(getStat(row, 4)).append("%").toString();
                    canvas.fontLarge.drawString(graphics, percent, percentX, rowY, Graphics.TOP | Graphics.HCENTER);
                }
                graphics.setColor(12682593);
                graphics.fillRect(9, 125, 162, 2);
                canvas.drawString(graphics, 73, canvas.fontLarge, 15, 131, Graphics.TOP | Graphics.LEFT);
                canvas.fontLarge.drawString(graphics, Integer.toString(canvas.gameSettings.knockouts), valueX, 131, Graphics.TOP | Graphics.RIGHT);
                canvas.drawString(graphics, 74, canvas.fontLarge, 15, 140, Graphics.TOP | Graphics.LEFT);
                canvas.fontLarge.drawString(graphics, Integer.toString(canvas.gameSettings.knockdowns), valueX, 140, Graphics.TOP | Graphics.RIGHT);
                canvas.drawString(graphics, 75, canvas.fontLarge, 15, 149, Graphics.TOP | Graphics.LEFT);
                // Locale 2 puts currency string 38 after the amount; every other locale puts it
                // before.
                String moneyText;
                if (canvas.gameSettings.localeIndex == 2) {
                    moneyText = new StringBuffer().append(Integer.toString(canvas.gameSettings.money)).append(canvas.getString(38)).toString();
                } else {
                    moneyText = new StringBuffer().append(canvas.getString(38)).append(Integer.toString(canvas.gameSettings.money)).toString();
                }
                canvas.fontLarge.drawString(graphics, moneyText, valueX, 149, Graphics.TOP | Graphics.RIGHT);
                // The rank line is drawn only in ladder mode.
                if (canvas.gameSettings.ladderMode) {
                    canvas.drawString(graphics, 32, canvas.fontLarge, 15, 158, Graphics.TOP | Graphics.LEFT);
                    canvas.fontLarge.drawString(graphics, Integer.toString(canvas.gameSettings.rank), valueX, 158, Graphics.TOP | Graphics.RIGHT);
                }
                // Framed strip at the bottom holding the win and loss counts, with labels 43 and
                // 44 right-aligned just before each value.
                graphics.setColor(0);
                graphics.fillRect(9, 170, 162, 12);
                graphics.setColor(12682593);
                graphics.drawRect(9, 170, 162, 12);
                graphics.drawRect(8, 169, 164, 14);
                canvas.drawString(graphics, 43, canvas.fontLarge, 56, 173, Graphics.TOP | Graphics.RIGHT);
                canvas.drawString(graphics, 44, canvas.fontLarge, 148, 173, Graphics.TOP | Graphics.RIGHT);
                canvas.fontLarge.drawString(graphics, Integer.toString(canvas.gameSettings.wins), 58, 173, Graphics.TOP | Graphics.LEFT);
                canvas.fontLarge.drawString(graphics, Integer.toString(canvas.gameSettings.losses), 150, 173, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 2:
            case 27:
            case 31:
                paintInfoPanel(graphics);
                break;
            case 1:
            case 7:
                // Same layering as stage 0, but with overlay frame 11. The heading is string 116
                // on stage 1 and string 45 on stage 7.
                BoxingCanvas.sprites.drawFrame(graphics, 8, 0, 0, 0);
                boxer.setRenderOffset(0, 5);
                renderScene(graphics);
                boxer.setRenderOffset(0, 0);
                graphics.setClip(0, 0, canvas.getWidth(), 64);
                BoxingCanvas.sprites.drawFrame(graphics, 8, 0, 0, 0);
                graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                BoxingCanvas.sprites.drawFrame(graphics, 11, 0, 0, 0);
                text = null;
                int headingLabel = -1;
                if (stage == 1) {
                    headingLabel = 116;
                } else if (stage == 7) {
                    headingLabel = 45;
                }
                int rowHeight;
                if (headingLabel != -1) {
                    canvas.drawString(graphics, headingLabel, canvas.fontSpecial, 14, 7, Graphics.TOP | Graphics.LEFT);
                }
                // Row height comes from frame 24, and halfRow centres each line in its row.
                // pointsY centres the points value between the two label lines at 79 and 88; with
                // a 9-pixel font cell it is 79 + 9 = 88.
                int halfRow = (rowHeight = BoxingCanvas.sprites.measureHeight(24, 0)) >> 1;
                int pointsY = 79 + ((canvas.fontLarge.cellHeight + 9) >> 1);
                canvas.drawString(graphics, 29, canvas.fontLarge, 85, 79, Graphics.TOP | Graphics.LEFT);
                canvas.drawString(graphics, 30, canvas.fontLarge, 85, 88, Graphics.TOP | Graphics.LEFT);
                canvas.fontLarge.drawString(graphics, Integer.toString(pointsLeft), 167, pointsY, Graphics.VCENTER | Graphics.RIGHT);
                // The highlight bar sits at 102 + selectedStat * rowHeight, the top of the
                // selected stat's row.
                canvas.drawProgressBar(graphics, 82, 102 + selectedStat * rowHeight, 105, 0);
                int[] stats = new int[5];
                // Stage 1 shows only the points being spent. Stage 7 adds the pending points to
                // the saved stats, so the shown values are what the upgrade will produce.
                switch (stage) {
                    case 1:
                        stats[0] = pendingPoints[0];
                        stats[1] = pendingPoints[1];
                        stats[2] = pendingPoints[2];
                        stats[3] = pendingPoints[3];
                        stats[4] = pendingPoints[4];
                        break;
                    case 7:
                        stats[0] = canvas.gameSettings.handSpeed + pendingPoints[0];
                        stats[1] = canvas.gameSettings.power + pendingPoints[1];
                        stats[2] = canvas.gameSettings.stamina + pendingPoints[2];
                        stats[3] = canvas.gameSettings.defense + pendingPoints[3];
                        stats[4] = canvas.gameSettings.chin + pendingPoints[4];
                        break;
                    default:
                        stats[0] = canvas.gameSettings.handSpeed;
                        stats[1] = canvas.gameSettings.power;
                        stats[2] = canvas.gameSettings.stamina;
                        stats[3] = canvas.gameSettings.defense;
                        stats[4] = canvas.gameSettings.chin;
                }
                // Each row shows its label, the percentage right-aligned at 167, and its two
                // arrows at x 144 and 168, lowering arrow first.
                for (int row = 0; row < 5; ++row) {
                    int rowY = 102 + row * rowHeight + halfRow;
                    canvas.drawString(graphics, statLabels[row], canvas.fontLarge, 85, rowY, Graphics.VCENTER | Graphics.LEFT);
                    text = new StringBuffer().append(stats[row]).append("%").toString();
                    canvas.fontLarge.drawString(graphics, text, 167, rowY, Graphics.VCENTER | Graphics.RIGHT);
                    FramePlayer.paintAt(spinners[2 * row], graphics, 144, rowY);
                    FramePlayer.paintAt(spinners[2 * row + 1], graphics, 168, rowY);
                    text = null;
                }
                break;
            case 9:
                // The menu panel stays visible behind the two-button dialog; onFinished(9) wrapped
                // its text from string 25.
                paintInfoPanel(graphics);
                int[] buttonLabels = new int[2];
                buttonLabels[0] = 64;
                buttonLabels[1] = 65;
                canvas.drawDialog(graphics, '\0', 120, 100, buttonLabels, -1, -1);
                break;
            case 15: {
                // A change of language reloads the extra characters, because clearKey and
                // backKey depend on how many there are.
                if (savedLocale != canvas.gameSettings.localeIndex) {
                    loadNameChars();
                }
                // Background frame 8 under grid frame 9, with heading 113 and prompt 114. The
                // prompt and grid move up when there are two extra rows.
                BoxingCanvas.sprites.drawFrame(graphics, 8, 0, 0, 0);
                BoxingCanvas.sprites.drawFrame(graphics, 9, 0, 0, 0);
                canvas.drawString(graphics, 113, canvas.fontSpecial, 14, 7, Graphics.TOP | Graphics.LEFT);
                canvas.drawString(graphics, 114, canvas.fontLarge, 30, extraRows > 1 ? 70 : 78, Graphics.TOP | Graphics.LEFT);
                int gridY = extraRows > 1 ? 82 : 97;
                // Offsets the grid by half the width of 'M', so horizontally centred glyphs begin
                // near the 30-pixel margin.
                int gridX = 30 + (BitmapFont.charWidth(canvas.fontSpecial, 'M') >> 1);
                int col = 0;
                // Three rows of nine cover alphabet indices 0 to 26, and the cursor index equals
                // row * 9 + col. For example, cursor 20 sits at row 2, column 2.
                for (int row = 0; row < 3; ++row) {
                    for (col = 0; col < 9; ++col) {
                        if (alphabet[row * 9 + col] == ' ') {
                            canvas.drawString(graphics, 48, canvas.fontSpecial,
                                    gridX + col * 13, gridY + 15 * row, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            canvas.fontSpecial.drawChars(graphics, alphabet, row * 9 + col, 1,
                                    gridX + col * 13, gridY + 15 * row, Graphics.TOP | Graphics.HCENTER);
                        }
                        if (cursorIndex == row * 9 + col) {
                            BoxingCanvas.sprites.drawEffect(graphics, 1,
                                    gridX + col * 13 - 5, gridY + 15 * row);
                        }
                    }
                }
                // Extra rows start below the alphabet rows and use charsPerRow columns. Each row
                // stops early once extraChars runs out.
                for (int row = 3; row < extraRows + 3; ++row) {
                    for (col = 0; col < charsPerRow
                            && (row - 3) * charsPerRow + col < extraChars.length; ++col) {
                        canvas.fontSpecial.drawChars(graphics, extraChars, (row - 3) * charsPerRow + col,
                                1, gridX + col * 13, gridY + 15 * row, Graphics.TOP | Graphics.HCENTER);
                        // The cursor indices of the extra rows continue after the alphabet, as
                        // the input reads them.
                        if (cursorIndex == alphabet.length + (row - 3) * charsPerRow + col) {
                            BoxingCanvas.sprites.drawEffect(graphics, 1,
                                    gridX + col * 13 - 5, gridY + 15 * row);
                        }
                    }
                }
                // The buttons go one row below the last grid row. With no extra rows, gridY is 97
                // and buttonY is 97 + 45 + 3 = 145.
                int buttonY = gridY + 15 * (3 + extraRows) + 3;
                canvas.drawString(graphics, 47, canvas.fontSpecial, 30, buttonY, Graphics.TOP | Graphics.LEFT);
                // When selected, the clear label on the left is bracketed by effects 3 and 4,
                // placed from its measured width.
                if (cursorIndex == clearKey) {
                    int labelWidth = canvas.fontSpecial.stringWidth(canvas.getString(47));
                    BoxingCanvas.sprites.drawEffect(graphics, 3, 21, buttonY - 2);
                    BoxingCanvas.sprites.drawEffect(graphics, 4, 30 + labelWidth + 2, buttonY - 2);
                }
                canvas.drawString(graphics, 46, canvas.fontSpecial, 146, buttonY, Graphics.TOP | Graphics.RIGHT);
                // When selected, the back label, right-aligned at 146, is bracketed the same way,
                // mirrored.
                if (cursorIndex == backKey) {
                    int labelWidth = canvas.fontSpecial.stringWidth(canvas.getString(46));
                    BoxingCanvas.sprites.drawEffect(graphics, 4, 148, buttonY - 2);
                    BoxingCanvas.sprites.drawEffect(graphics, 3, 146 - labelWidth - 9, buttonY - 2);
                }
                // Name box one button-line below the buttons: a filled bar with darker top and
                // bottom lines.
                graphics.setColor(16716800);
                int nameY = buttonY + 15 + 3;
                text = null;
                graphics.fillRect(14, nameY, canvas.getWidth() - 28, 15);
                graphics.setColor(10690316);
                graphics.drawLine(14, nameY, canvas.getWidth() - 14, nameY);
                graphics.drawLine(14, nameY + 15 - 1, canvas.getWidth() - 14, nameY + 15 - 1);
                nameY += 1;
                // The caret (effect 6) follows the centred name while it has fewer than 10
                // characters, and sits at the centre when the name is empty. At 10 characters none
                // is drawn, since no more can be typed.
                if (playerName.length() > 0) {
                    canvas.fontSpecial.drawString(graphics, playerName, canvas.getWidth() >> 1, nameY, Graphics.TOP | Graphics.HCENTER);
                    if (playerName.length() < 10) {
                        int halfNameWidth = canvas.fontSpecial.stringWidth(playerName) >> 1;
                        BoxingCanvas.sprites.drawEffect(graphics, 6,
                                (canvas.getWidth() >> 1) + halfNameWidth + 3, nameY + 11);
                    }
                } else {
                    BoxingCanvas.sprites.drawEffect(graphics, 6, canvas.getWidth() >> 1, nameY + 11);
                }
                break;
            }
            case 14:
                BoxingCanvas.sprites.drawFrame(graphics, 0, 0, 0, 0);
                canvas.drawString(graphics, 104, canvas.fontSpecial, 14, 7, Graphics.TOP | Graphics.LEFT);
                int rank = canvas.gameSettings.rank;
                int tableWidth = canvas.getWidth() - 20;
                int rightX = 10 + (tableWidth >> 1);
                int rightDividerX = rightX + 15;
                // Label 130 by default, 132 in boss or final mode, and 131 in ladder mode.
                int tierLabel = 130;
                if (canvas.gameSettings.bossMode || canvas.gameSettings.finalMode) {
                    tierLabel = 132;
                } else if (canvas.gameSettings.ladderMode) {
                    tierLabel = 131;
                }
                canvas.drawString(graphics, tierLabel, canvas.fontLarge, rightX, 38, Graphics.BOTTOM | Graphics.HCENTER);
                // Twelve 10-pixel bands, six in each colour, alternate down the 120-pixel table
                // starting at y 40.
                graphics.setColor(-10928336);
                for (int row = 0; row < 6; ++row) {
                    graphics.fillRect(10, 40 + row * 2 * 10, tableWidth, 10);
                }
                graphics.setColor(-13819880);
                for (int row = 0; row < 6; ++row) {
                    graphics.fillRect(10, 40 + row * 2 * 10 + 10, tableWidth, 10);
                }
                graphics.setColor(-4094623);
                graphics.drawRect(10, 40, tableWidth, 120);
                // Dividers separate the left rank numbers, the left names, the right rank numbers
                // and the right names.
                graphics.drawLine(25, 40, 25, 159);
                graphics.drawLine(rightX, 40, rightX, 159);
                graphics.drawLine(rightDividerX, 40, rightDividerX, 159);
                // Number of entries in the left column; the rest go to the right one
                int leftCount;
                // With 15 opponents, leftCount becomes 16 >> 1 = 8, then 7 when the rank is 8 or
                // better, which leaves a left row free for the player. Ten or fewer opponents put
                // everything in the left column.
                if ((leftCount = allCandidates.length + 1) > 11) {
                    if ((leftCount = leftCount >> 1) >= rank) {
                        --leftCount;
                    }
                } else {
                    leftCount = allCandidates.length;
                }
                int slot;
                // Opponents below the player's rank shift down one row to leave the player's slot
                // free. With rank 5, slots 0 to 3 hold ranks 1 to 4 in rows 0 to 3, and slots 4 to
                // 6 hold ranks 6 to 8 in rows 5 to 7.
                for (slot = 0; slot < leftCount; ++slot) {
                    int yOff;
                    if (allCandidates[slot].rank < rank) {
                        yOff = slot * 10;
                    } else {
                        yOff = slot * 10 + 10;
                    }
                    canvas.fontLarge.drawString(graphics, Integer.toString(allCandidates[slot].rank), 23, 43 + yOff, Graphics.TOP | Graphics.RIGHT);
                    text = allCandidates[slot].endStats.getName();
                    canvas.fontLarge.drawString(graphics, text, 27, 43 + yOff, Graphics.TOP | Graphics.LEFT);
                }
                for (slot = leftCount; slot < allCandidates.length; ++slot) {
                    int yOff;
                    // The shift applies only when the player's line is also in the right column;
                    // the test reads as (length + 1) >> 1. With 15 opponents and rank 12, slots 8
                    // to 10 fill rows 0 to 2, the player takes row 3, and slot 11 (rank 13) moves
                    // to row 4.
                    if (allCandidates[slot].rank >= rank && rank > allCandidates.length + 1 >> 1) {
                        yOff = (slot - leftCount) * 10 + 10;
                    } else {
                        yOff = (slot - leftCount) * 10;
                    }
                    canvas.fontLarge.drawString(graphics, Integer.toString(allCandidates[slot].rank), rightDividerX - 2, 43 + yOff, Graphics.TOP | Graphics.RIGHT);
                    text = allCandidates[slot].endStats.getName();
                    canvas.fontLarge.drawString(graphics, text, rightDividerX + 2, 43 + yOff, Graphics.TOP | Graphics.LEFT);
                }
                // The player's own line goes in the right column only when the list is split and
                // the rank lies in the lower half. Its row there is rank-1-leftCount.
                if (leftCount != allCandidates.length && canvas.gameSettings.rank > allCandidates.length + 1 >> 1) {
                    int yOff;
                    yOff = (rank - 1 - leftCount) * 10;
                    canvas.fontLarge.drawString(graphics, Integer.toString(rank), rightDividerX - 2, 43 + yOff, Graphics.TOP | Graphics.RIGHT);
                    text = canvas.gameSettings.getOwnFighter().getName();
                    canvas.fontLarge.drawString(graphics, text, rightDividerX + 2, 43 + yOff, Graphics.TOP | Graphics.LEFT);
                } else {
                    int yOff;
                    yOff = (rank - 1) * 10;
                    canvas.fontLarge.drawString(graphics, Integer.toString(rank), 23, 43 + yOff, Graphics.TOP | Graphics.RIGHT);
                    text = canvas.gameSettings.getOwnFighter().getName();
                    canvas.fontLarge.drawString(graphics, text, 27, 43 + yOff, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 23:
                // Opponent selection: a framed 70x70 thumbnail area with the opponent's details to
                // its right and below.
                BoxingCanvas.sprites.drawFrame(graphics, 0, 0, 0, 0);
                graphics.setColor(-1);
                drawBevelBox(graphics, 6, 11, 74, 80, 16777215);
                graphics.setColor(-13619152);
                graphics.fillRect(8, 13, 70, 70);
                Graphics3D g3d = BoxingCanvas.g3d;
                // Clips to the thumbnail area so the 3D model cannot spill outside it.
                graphics.setClip(8, 13, 78, 83);
                if (previewScene != null) {
                    g3d.bind(graphics);
                    // The thumbnail gets its own heading, view centre, perspective and camera
                    // pose. Animation 2 is started and stopped again before rendering.
                    previewScene.setHeading(1769472);
                    previewScene.setPosition(0, 0);
                    previewScene.setRenderOffset(0, 0);
                    previewScene.setPerspective(1000, 10000, 250);
                    previewScene.setViewCenter(canvas.getWidth() >> 1, canvas.getHeight() >> 1);
                    cameraRig.snapPose(360448, 172032, 720896, 196608, 172032, 0);
                    previewScene.playAnim(2, true, false);
                    previewScene.stopAnim();
                    previewScene.visible = true;
                    previewScene.render(g3d, viewTransform);
                    g3d.flush();
                    g3d.release(graphics);
                    // After rendering, the camera angle is reset and the pose updated with zero
                    // elapsed time, so the shared transform leaves the thumbnail pose. The
                    // perspective goes back to 1500, 32766, 572, the values paintInfoPanel also
                    // restores.
                    cameraRig.resetAngle();
                    cameraRig.updatePose(0L);
                    previewScene.setPerspective(1500, 32766, 572);
                }
                graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                // While the model is still loading (candidate shown but previewScene null), string
                // 24 appears in the box instead.
                if (candidateIndex >= 0) {
                    if (previewScene == null) {
                        canvas.fontLarge.drawString(graphics, canvas.getString(24), 43, 44, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                // Counter such as "<> 2" + string 105 + "3". The arrow marks appear only when
                // there is more than one candidate to browse.
                if (candidates.length > 1) {
                    text = new StringBuffer().append("<> ").append(candidateIndex + 1).append(canvas.getString(105)).append(candidates.length).toString();
                } else {
                    text = new StringBuffer().append("   ").append(candidateIndex + 1).append(canvas.getString(105)).append(candidates.length).toString();
                }
                canvas.fontLarge.drawString(graphics, text, 127, 63, Graphics.VCENTER | Graphics.HCENTER);
                canvas.fontLarge.drawString(graphics, candidates[candidateIndex].endStats.getNickname(), 17, 105, Graphics.TOP | Graphics.LEFT);
                canvas.fontLarge.drawString(graphics, candidates[candidateIndex].endStats.getName(), 17, 115, Graphics.TOP | Graphics.LEFT);
                if (candidates[candidateIndex].isTitleFight()) {
                    tierLabel = 128;
                    if (candidates[candidateIndex].status == 1) {
                        tierLabel = 127;
                    } else if (candidates[candidateIndex].status == 4) {
                        tierLabel = 129;
                    }
                    canvas.drawString(graphics, tierLabel, canvas.fontSpecial, 124, 24, Graphics.TOP | Graphics.HCENTER);
                    canvas.drawString(graphics, 133, canvas.fontSpecial, 124, 38, Graphics.TOP | Graphics.HCENTER);
                } else if (candidates[candidateIndex].status == 4) {
                    canvas.drawString(graphics, 129, canvas.fontSpecial, 128, 24, Graphics.TOP | Graphics.HCENTER);
                } else if (canvas.gameSettings.isBeaten(candidateIds[candidateIndex])) {
                    canvas.drawString(graphics, 134, canvas.fontSpecial, 124, 38, Graphics.TOP | Graphics.HCENTER);
                }
                FighterStats fighter = candidates[candidateIndex].endStats;
                canvas.drawString(graphics, 19, canvas.fontLarge, 93, 78, Graphics.TOP | Graphics.LEFT);
                canvas.fontLarge.drawString(graphics, Integer.toString(fighter.handSpeed), 142, 78, Graphics.TOP | Graphics.LEFT);
                canvas.drawString(graphics, 20, canvas.fontLarge, 93, 88, Graphics.TOP | Graphics.LEFT);
                canvas.fontLarge.drawString(graphics, Integer.toString(fighter.power), 142, 88, Graphics.TOP | Graphics.LEFT);
                canvas.drawString(graphics, 21, canvas.fontLarge, 93, 98, Graphics.TOP | Graphics.LEFT);
                canvas.fontLarge.drawString(graphics, Integer.toString(fighter.stamina), 142, 98, Graphics.TOP | Graphics.LEFT);
                canvas.drawString(graphics, 22, canvas.fontLarge, 93, 108, Graphics.TOP | Graphics.LEFT);
                canvas.fontLarge.drawString(graphics, Integer.toString(fighter.defense), 142, 108, Graphics.TOP | Graphics.LEFT);
                canvas.drawString(graphics, 23, canvas.fontLarge, 93, 118, Graphics.TOP | Graphics.LEFT);
                canvas.fontLarge.drawString(graphics, Integer.toString(fighter.chin), 142, 118, Graphics.TOP | Graphics.LEFT);
                canvas.drawString(graphics, 135, canvas.fontLarge, 9, 141, Graphics.TOP | Graphics.LEFT);
                canvas.drawString(graphics, 124, canvas.fontLarge, 60, 141, Graphics.TOP | Graphics.LEFT);
                canvas.drawString(graphics, 136, canvas.fontLarge, 9, 151, Graphics.TOP | Graphics.LEFT);
                canvas.fontLarge.drawString(graphics, Integer.toString(candidates[candidateIndex].rounds), 60, 151, Graphics.TOP | Graphics.LEFT);
                canvas.drawString(graphics, 137, canvas.fontLarge, 9, 161, Graphics.TOP | Graphics.LEFT);
                // Same currency order as the record screen. In the other locales the currency
                // string is drawn first and the purse is offset by its measured width.
                if (canvas.gameSettings.localeIndex == 2) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(Integer.toString(candidates[candidateIndex].purse));
                    buffer.append(canvas.getString(38));
                    canvas.fontLarge.drawString(graphics, buffer.toString(), 60, 161, Graphics.TOP | Graphics.LEFT);
                } else {
                    int currencyWidth = canvas.fontLarge.stringWidth(canvas.getString(38));
                    canvas.drawString(graphics, 38, canvas.fontLarge, 60, 161, Graphics.TOP | Graphics.LEFT);
                    canvas.fontLarge.drawString(graphics, Integer.toString(candidates[candidateIndex].purse), 60 + currencyWidth, 161, Graphics.TOP | Graphics.LEFT);
                }
                // The opponent's rank is shown only in ladder mode without boss mode.
                if (canvas.gameSettings.ladderMode && !canvas.gameSettings.bossMode) {
                    canvas.drawString(graphics, 32, canvas.fontLarge, 9, 171, Graphics.TOP | Graphics.LEFT);
                    canvas.fontLarge.drawString(graphics, Integer.toString(candidates[candidateIndex].rank), 60, 171, Graphics.TOP | Graphics.LEFT);
                }
                text = null;
        }
        // Dialog text wrapped by onFinished goes on top. Stage 13 has no case above, so on that
        // stage only the dialog is drawn.
        if (stage == 13 || stage == 27 || stage == 31) {
            canvas.drawDialogLines(graphics, '\0', 120, -1, null, -1, -1);
        }
        // Soft keys are painted last so they stay above every stage's content.
        canvas.paintSoftKeys(graphics);
    }

    /**
     * Paints the stage 2 main menu: background frame 7, a framed name plate, a small boxer
     * portrait, the menu entries, and the player's tier, record, money, rank and stats.
     */
    public final void paintInfoPanel(Graphics graphics) {
        BoxingCanvas canvas = BoxingCanvas.getInstance();
        BoxingCanvas.sprites.drawFrame(graphics, 7, 0, 0, 0);
        graphics.setColor(7930882);
        graphics.fillRect(8, 154, 80, 22);
        graphics.setColor(15765006);
        graphics.drawRect(8, 154, 80, 22);
        graphics.setColor(16763674);
        graphics.drawRect(9, 155, 78, 20);
        graphics.setColor(15765006);
        graphics.drawRect(10, 156, 76, 18);
        Graphics3D g3d = BoxingCanvas.g3d;
        // The portrait uses its own clip, render offset, view centre and a narrower perspective.
        // Every change is undone right after rendering so other stages see the usual settings.
        graphics.setClip(11, 42, 70, 141);
        g3d.bind(graphics);
        if (boxer != null) {
            boxer.setRenderOffset(46, 85);
            boxer.setViewCenter(0, 0);
            boxer.setPerspective(1000, 10000, 350);
            boxer.render(g3d, viewTransform);
            boxer.setPerspective(1500, 32766, 572);
            boxer.setViewCenter(canvas.getWidth() >> 1, canvas.getHeight() >> 1);
            boxer.setRenderOffset(0, 0);
        }
        g3d.flush();
        g3d.release(graphics);
        graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawString(graphics, 118, canvas.fontSpecial, 14, 7, Graphics.TOP | Graphics.LEFT);
        int halfLineH = BoxingCanvas.sprites.measureHeight(24, 0) >> 1;
        // The highlight bar is at 34 + menuIndex * 12, matching the 12-pixel spacing of the menu
        // lines.
        canvas.drawProgressBar(graphics, 91, 34 + menuIndex * 12, canvas.getWidth() - 91 + 40, 0);
        for (int row = 0; row < menuItems.length; ++row) {
            canvas.drawString(graphics, menuItems[row], canvas.fontLarge, 94, 34 + 12 * row + halfLineH, Graphics.VCENTER | Graphics.LEFT);
        }
        // In ladder mode the rank is printed after string 32 only while it is within
        // fighters.lastIndex() + 1. Otherwise string 33 is shown.
        if (canvas.gameSettings.ladderMode && canvas.gameSettings.rank <= BoxingCanvas.fighters.lastIndex() + 1) {
            String rankText = new StringBuffer().append(canvas.getString(32)).append(" ").append(canvas.gameSettings.rank).toString();
            canvas.fontLarge.drawString(graphics, rankText, 94, 176, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            canvas.drawString(graphics, 33, canvas.fontLarge, 94, 176, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Money is capped at seven digits for display only; the stored value is unchanged.
        int money = canvas.gameSettings.money;
        if (money > 9999999) {
            money = 9999999;
        }
        String moneyText;
        // Locale 2 puts the currency after the amount, locale 3 adds a space before the colon, and
        // the others put the currency right after the colon.
        if (canvas.gameSettings.localeIndex == 2) {
            moneyText = new StringBuffer().append(canvas.getString(76)).append(":").append(money).append(canvas.getString(38)).toString();
        } else if (canvas.gameSettings.localeIndex == 3) {
            moneyText = new StringBuffer().append(canvas.getString(76)).append(" :").append(canvas.getString(38)).append(money).toString();
        } else {
            moneyText = new StringBuffer().append(canvas.getString(76)).append(":").append(canvas.getString(38)).append(money).toString();
        }
        canvas.fontLarge.drawString(graphics, moneyText, 94, 167, Graphics.BOTTOM | Graphics.LEFT);
        // The record reads wins-losses-draws followed by knockouts. Draws are always 0 and
        // knockouts are capped at wins; for example, 5 wins, 2 losses and 7 knockouts give "5-2-0
        // 5 KO".
        int wins = canvas.gameSettings.wins;
        int losses = canvas.gameSettings.losses;
        int draws = 0;
        int kos = canvas.gameSettings.knockouts;
        if (kos > wins) {
            kos = wins;
        }
        String record = new StringBuffer().append("").append(wins)
                .append("-").append(losses).append("-").append(draws)
                .append(" ").append(kos).append(" KO").toString();
        canvas.fontLarge.drawString(graphics, record, 94, 158, Graphics.BOTTOM | Graphics.LEFT);
        // Tier label 127 by default, 129 in boss or final mode, 128 in ladder mode, a different
        // set of IDs from stage 14's.
        int tierLabel = 127;
        if (canvas.gameSettings.bossMode || canvas.gameSettings.finalMode) {
            tierLabel = 129;
        } else if (canvas.gameSettings.ladderMode) {
            tierLabel = 128;
        }
        canvas.drawString(graphics, tierLabel, canvas.fontLarge, 94, 149, Graphics.BOTTOM | Graphics.LEFT);
        canvas.fontLarge.drawString(graphics, ownPlayer.getName(), 45, 166, Graphics.VCENTER | Graphics.HCENTER);
        int[] stats = new int[5];
        stats[0] = canvas.gameSettings.handSpeed;
        stats[1] = canvas.gameSettings.power;
        stats[2] = canvas.gameSettings.stamina;
        stats[3] = canvas.gameSettings.defense;
        stats[4] = canvas.gameSettings.chin;
        for (int row = 0; row < 5; ++row) {
            canvas.drawString(graphics, statLabels[row], canvas.fontLarge, 94, 92 + row * 9, Graphics.TOP | Graphics.LEFT);
            canvas.drawString(graphics, 37, canvas.fontLarge, 157 + canvas.fontLarge.spacing, 92 + row * 9, Graphics.TOP | Graphics.LEFT);
            canvas.fontLarge.drawString(graphics, Integer.toString(stats[row]), 157, 92 + row * 9, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Responds to user events such as key strokes.
     */
    public final void onEvent(int keyState, int keyAction) {
        // Input is ignored while a fade is painting or the screen is inactive or stopped.
        if (BoxingCanvas.getInstance().mPaintFade || !active || stopped) {
            return;
        }

        BoxingCanvas canvas = BoxingCanvas.getInstance();
        // True only when keyState is exactly the single 0x80000 flag. Back actions clear it, and
        // any path that keeps it opens the menu at the end. On stage 15 with a non-empty name,
        // that flag deletes a character instead.
        boolean openMenu = keyState == 524288;
        // The menu soft key (action 64) opens the menu and bypasses the stage handling.
        if (keyAction == 64) {
            canvas.openMenu();
            return;
        }
        switch (stage) {
            case 0:
                // Steps the selected row's option back with wrap-around, so (0 + 6 - 1) % 6 gives
                // 5. On the bottom entry no option changes and only the wait restarts.
                if ((keyState & 0x8010) > 0) {
                    switch (selectedRow) {
                        case 0:
                            skinStyle = (skinStyle + 6 - 1) % 6;
                            break;
                        case 1:
                            gloveStyle = (gloveStyle + 6 - 1) % 6;
                            break;
                        case 2:
                            trunksStyle = (trunksStyle + 6 - 1) % 6;
                            break;
                        case 3:
                            shoeStyle = (shoeStyle + 6 - 1) % 6;
                            break;
                        default:
                    }

                    // A look change only starts a 5-tick wait. tick rebuilds the model with
                    // previewLooks when the wait runs out, so fast key presses rebuild it
                    // once.
                    lookChanged = true;
                    waitTicks = 5;
                    // The cleared flags equal the tested mask (32784 is 0x8010), so one press
                    // counts once instead of repeating on every event.
                    canvas.clearKeyFlags(32784);
                    break;
                }
                if ((keyState & 0x10040) > 0) {
                    switch (selectedRow) {
                        case 0:
                            // Steps the option forward with wrap-around, so 5 becomes 0; 65600
                            // equals the tested mask 0x10040.
                            skinStyle = ++skinStyle % 6;
                            break;
                        case 1:
                            gloveStyle = ++gloveStyle % 6;
                            break;
                        case 2:
                            trunksStyle = ++trunksStyle % 6;
                            break;
                        case 3:
                            shoeStyle = ++shoeStyle % 6;
                            break;
                        default:
                    }

                    lookChanged = true;
                    waitTicks = 5;
                    canvas.clearKeyFlags(65600);
                    break;
                }
                if ((keyState & 0x2004) > 0) {
                    // Row selection wraps over all five rows, so row 0 steps back to row 4. The
                    // camera then tweens to that row's pose, with 500 passed for both durations.
                    selectedRow = (selectedRow + 5 - 1) % 5;
                    canvas.clearKeyFlags(8196);
                    cameraRig.startPoseTween(cameraPositions[selectedRow][0],
                            cameraPositions[selectedRow][1], cameraPositions[selectedRow][2], cameraAngles[selectedRow][0],
                            cameraAngles[selectedRow][1], cameraAngles[selectedRow][2], 500L, 500L);
                    break;
                }
                if ((keyState & 0x4100) > 0) {
                    // Steps to the next row with wrap-around, so row 4 becomes row 0, with the
                    // same 500 ms camera tween.
                    selectedRow = ++selectedRow % 5;
                    canvas.clearKeyFlags(16640);
                    cameraRig.startPoseTween(cameraPositions[selectedRow][0],
                            cameraPositions[selectedRow][1], cameraPositions[selectedRow][2], cameraAngles[selectedRow][0],
                            cameraAngles[selectedRow][1], cameraAngles[selectedRow][2], 500L, 500L);
                    break;
                }
                // Confirm moves on to the stat stage; back returns to name entry.
                if (keyAction == 2) {
                    if (stage == 0) {
                        onFinished(1);
                    }
                    break;
                }
                if (keyAction == 8) {
                    // Back keys clear openMenu so the menu does not open after leaving the stage.
                    openMenu = false;
                    if (stage == 0) {
                        onFinished(15);
                    }
                }
                break;
            case 1:
                // Arrow handling runs first, so one event can both change a stat and confirm. The
                // confirm is not checked against pointsLeft here, unlike stage 7; tick sets the
                // soft key to -1 while points remain.
                adjustStat(keyState);
                if (keyAction == 2) {
                    onFinished(13);
                    break;
                }
                if (keyAction == 8) {
                    openMenu = false;
                    if (stage == 1) {
                        onFinished(0);
                    } else {
                        onFinished(2);
                    }
                }
                break;
            case 2:
                // Menu selection wraps at both ends, and the cleared flags equal the tested masks.
                if ((keyState & 0x2004) > 0) {
                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = menuItems.length - 1;
                    }
                    canvas.clearKeyFlags(8196);
                    break;
                }
                if ((keyState & 0x4100) > 0) {
                    ++menuIndex;
                    if (menuIndex >= menuItems.length) {
                        menuIndex = 0;
                    }
                    canvas.clearKeyFlags(16640);
                    break;
                }
                // Either mask bit or keyAction 4 activates the highlighted entry, chosen by its
                // string ID. 101 fixes the bout and fades to stage 16, which calls switchScene(1,
                // -1). 102 opens the record, 103 opens dialog 27 without a fade, 104 the rankings,
                // 106 opponent selection and 107 the upgrade.
                if ((keyState & 0x1000) > 0 || (keyState & 0x20) > 0 || keyAction == 4) {
                    switch (menuItems[menuIndex]) {
                        case 101:
                            selectCandidate();
                            nextScene = 1;
                            nextParam = -1;
                            nextStage = 16;
                            canvas.startFadeIn(0, 8, 96);
                            break;
                        case 102:
                            nextStage = 4;
                            canvas.startFadeIn(0, 8, 96);
                            break;
                        case 103:
                            onFinished(27);
                            break;
                        case 104:
                            nextStage = 14;
                            canvas.startFadeIn(0, 8, 96);
                            break;
                        case 106:
                            nextStage = 23;
                            canvas.startFadeIn(0, 8, 96);
                            break;
                        case 107:
                            nextStage = 7;
                            canvas.startFadeIn(0, 8, 96);
                            break;
                        default:
                    }
                }
                break;
            case 4:
            case 14:
                // Both info stages return to the menu through a fade on keyAction 1024 or 8.
                if (keyAction == 1024 || keyAction == 8) {
                    openMenu = false;
                    nextStage = 2;
                    canvas.startFadeIn(0, 8, 96);
                }

                break;
            case 7:
                adjustStat(keyState);
                // Breaks unless a confirm arrived and either no points are left or every
                // saved-plus-pending stat is already at 100. For example, 3 points left with power
                // at 98 keeps the stage open, while 3 left with all five stats at 100 lets it
                // pass.
                if ((keyState & 0x1000) <= 0 && (keyState & 0x20) <= 0 && keyAction != 2
                        || pointsLeft > 0 && (canvas.gameSettings.handSpeed + pendingPoints[0] < 100
                        || canvas.gameSettings.power + pendingPoints[1] < 100
                        || canvas.gameSettings.stamina + pendingPoints[2] < 100
                        || canvas.gameSettings.defense + pendingPoints[3] < 100
                        || canvas.gameSettings.chin + pendingPoints[4] < 100)) {
                    break;
                }
                // The pending points are added to the settings, saved and zeroed inside one lock
                // on this screen, so they are applied only once.
                synchronized (this) {
                    canvas.gameSettings.addStats(pendingPoints[0], pendingPoints[1], pendingPoints[2],
                            pendingPoints[3], pendingPoints[4]);
                    canvas.gameSettings.save();
                    canvas.gameSettings.endUpgrade();
                    pendingPoints[0] = 0;
                    pendingPoints[1] = 0;
                    pendingPoints[2] = 0;
                    pendingPoints[3] = 0;
                    pendingPoints[4] = 0;
                }
                // After the upgrade the first menu entry goes back to choosing an opponent.
                menuItems[0] = 106;
                nextStage = 2;
                canvas.startFadeIn(0, 8, 96);
                break;
            case 9:
                // keyAction 16 leaves the game after clearing input; 32 or 8 returns to the menu.
                if (keyAction == 16) {
                    canvas.resetKeyAction();
                    canvas.resetKeyState();
                    canvas.exitGame();
                    break;
                }
                if (keyAction == 32 || keyAction == 8) {
                    openMenu = false;
                    onFinished(2);
                    canvas.resetKeyAction();
                    canvas.resetKeyState();
                }

                break;
            case 13:
            case 31:
            case 27:
                if (keyAction == 16) {
                    if (stage == 13) {
                        // Stage 13 commits creation: the pending points, the four look choices and
                        // 999 go to applyCreation. The name is then trimmed, copied character by
                        // character and zero-filled to the end of nameChars. The copy needs the
                        // name to fit nameChars, and the name is kept to at most 10 characters.
                        canvas.gameSettings.applyCreation(pendingPoints[0], pendingPoints[1],
                                pendingPoints[2], pendingPoints[3],
                                pendingPoints[4], skinStyle, gloveStyle,
                                trunksStyle, shoeStyle, 999);
                        playerName = playerName.trim();
                        canvas.gameSettings.nameLength = playerName.length();
                        for (int ci = 0; ci < playerName.length(); ++ci) {
                            canvas.gameSettings.nameChars[ci] = playerName.charAt(ci);
                        }
                        for (int len = playerName.length(); len < canvas.gameSettings.nameChars.length; ++len) {
                            canvas.gameSettings.nameChars[len] = 0;
                        }
                        // The pool and candidates are rebuilt from the settings just saved, and
                        // the first menu entry returns to opponent selection.
                        canvas.gameSettings.save();
                        menuItems[0] = 106;
                        buildPool();
                        buildCandidates();
                        nextStage = 2;
                        canvas.startFadeIn(0, 8, 96);
                    } else if (stage == 27) {
                        // Dialog 27 restarts creation from name entry; dialog 31 goes to stage 12,
                        // which saves and fades to scene 0 with parameter 7.
                        resetCreation();
                    } else if (stage == 31) {
                        onFinished(12);
                    }
                    canvas.resetKeyAction();
                    canvas.clearKeyFlags(4128);
                    break;
                }
                // No or back returns stage 13 to the stat stage, and stages 27 and 31 to the menu.
                if (keyAction == 32 || keyAction == 8) {
                    openMenu = false;
                    if (stage == 13) {
                        onFinished(1);
                    } else if (stage == 27 || stage == 31) {
                        onFinished(2);
                    } else {
                        onFinished(12);
                    }
                    canvas.resetKeyAction();
                    canvas.clearKeyFlags(4128);
                    canvas.resetKeyState();
                    break;
                }
                // Any vertical key toggles dialogChoice between 0 and 1.
                if ((keyState & 0x2000) > 0 || (keyState & 4) > 0 || (keyState & 0x4000) > 0 || (keyState & 0x100) > 0) {
                    dialogChoice = ++dialogChoice % 2;
                    canvas.clearKeyFlags(24836);
                }

                break;
            case 23:
                boolean candidateChanged = false;
                // Confirming books the shown opponent. selectCandidate runs while opponentBooked
                // is still false, so it reads candidates[candidateIndex]. Setting the flag first
                // would make it read selectedFighter, which is only stored afterwards as the
                // allCandidates index.
                if ((keyState & 0x1000) > 0 || (keyState & 0x20) > 0 || keyAction == 4) {
                    if (menuItems[0] == 106) {
                        menuItems[0] = 101;
                    }
                    selectCandidate();
                    canvas.gameSettings.opponentBooked = true;
                    canvas.gameSettings.selectedFighter = candidateIds[candidateIndex];
                    canvas.clearKeyFlags(4128);
                    canvas.resetKeyAction();
                    onFinished(2);
                } else if (keyAction == 8) {
                    openMenu = false;
                    onFinished(2);
                    canvas.resetKeyAction();
                } else if (candidates.length > 1) {
                    // Browsing wraps at both ends, and only when there are at least two
                    // candidates.
                    if ((keyState & 0x8000) > 0 || (keyState & 0x10) > 0) {
                        --candidateIndex;
                        if (candidateIndex < 0) {
                            candidateIndex = candidates.length - 1;
                        }
                        candidateChanged = true;
                        canvas.clearKeyFlags(32784);
                    } else if ((keyState & 0x10000) > 0 || (keyState & 0x40) > 0) {
                        ++candidateIndex;
                        if (candidateIndex >= candidates.length) {
                            candidateIndex = 0;
                        }
                        candidateChanged = true;
                        canvas.clearKeyFlags(65600);
                    }

                }

                // A new candidate drops the old thumbnail, and tick waits 10 ticks before loading
                // the next.
                if (candidateChanged) {
                    previewScene = null;
                    waitTicks = 10;
                }

                break;
            case 15:
                // The mask folds in the 0x20 bit only when that bit is present in keyState, so
                // either confirm key passes this test.
                if ((keyState & (0x1000 | keyState & 0x20)) != 0) {
                    // Clear empties the name and hides the confirm soft key.
                    if (cursorIndex == clearKey) {
                        playerName = "";
                        canvas.setSoftKeys(-1, 64);
                    } else if (cursorIndex == backKey) {
                        if (playerName.length() > 0) {
                            playerName = playerName.substring(0, playerName.length() - 1);
                        }
                        if (playerName.length() == 0) {
                            canvas.setSoftKeys(-1, 64);
                        }
                    } else if (cursorIndex == 26 && playerName.length() <= 0) {
                        canvas.clearKeyFlags(0x1000 | keyState & 0x20);
                    } else if (playerName.length() < 10) {
                        // Indices past the alphabet select extraChars[cursorIndex - 27]; for
                        // example, cursor 29 adds extraChars[2]. Any character shows the confirm
                        // soft key. The substring keeps the name at most 10 long.
                        if (cursorIndex >= alphabet.length) {
                            playerName = new StringBuffer().append(playerName).append(extraChars[cursorIndex - alphabet.length]).toString();
                        } else {
                            playerName = new StringBuffer().append(playerName).append(alphabet[cursorIndex]).toString();
                        }
                        canvas.setSoftKeys(2, 64);
                        if (playerName.length() >= 10) {
                            playerName = playerName.substring(0, 10);
                        }
                    }
                    canvas.clearKeyFlags(0x1000 | keyState & 0x20);
                    break;
                }
                // With a non-empty name, the flag that otherwise opens the menu deletes one
                // character, and openMenu is cleared so the menu stays shut.
                if ((keyState & 0x80000) != 0 && playerName.length() > 0) {
                    openMenu = false;
                    playerName = playerName.substring(0, playerName.length() - 1);
                    if (playerName.length() == 0) {
                        canvas.setSoftKeys(-1, 64);
                    }
                    canvas.clearKeyFlags(524288);
                    canvas.resetKeyAction();
                    break;
                }
                // The cursor steps linearly back through alphabet, extra characters, clear and
                // back, stopping at index 0.
                if ((keyState & 0x8010) != 0) {
                    --cursorIndex;
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                    }
                    canvas.clearKeyFlags(32784);
                    break;
                }
                if ((keyState & 0x10040) != 0) {
                    // The cursor steps forward, stopping at backKey, the last position.
                    ++cursorIndex;
                    if (cursorIndex > backKey) {
                        cursorIndex = backKey;
                    }
                    canvas.clearKeyFlags(65600);
                    break;
                }
                if ((keyState & 0x2004) != 0) {
                    // In the extra rows or on the buttons the cursor moves up by charsPerRow, or
                    // from the buttons by extraChars.length % charsPerRow. In the alphabet it
                    // moves by 9 when that stays at or above 0. For example, 20 becomes 11, and 27
                    // becomes 18 with nine columns.
                    if (cursorIndex > 26 && charsPerRow != 0) {
                        if (cursorIndex >= clearKey) {
                            cursorIndex -= extraChars.length % charsPerRow;
                        } else {
                            cursorIndex -= charsPerRow;
                        }
                    } else if (cursorIndex - 9 >= 0) {
                        cursorIndex -= 9;
                    }
                    canvas.clearKeyFlags(8196);
                    break;
                }
                if ((keyState & 0x4100) != 0) {
                    // Inside the alphabet the cursor moves down by 9; for example, 17 becomes 26.
                    // With no extra characters, 20 jumps to clear (27), and down then alternates
                    // between back (28) and clear.
                    if (cursorIndex + 9 <= 26) {
                        cursorIndex += 9;
                    } else if (cursorIndex - 26 + charsPerRow <= extraChars.length
                            && charsPerRow != 0) {
                        cursorIndex += charsPerRow;
                    } else if (cursorIndex == clearKey) {
                        cursorIndex = backKey;
                    } else {
                        cursorIndex = clearKey;
                    }
                    canvas.clearKeyFlags(16640);
                    break;
                }
                // Confirm opens the look stage.
                if (keyAction == 2) {
                    onFinished(0);
                    break;
                }
                // Back drops unconfirmed looks by restoring the saved styles and refreshing the
                // model before returning to the menu.
                if (keyAction == 8) {
                    openMenu = false;
                    skinStyle = canvas.gameSettings.skinStyle;
                    gloveStyle = canvas.gameSettings.gloveStyle;
                    trunksStyle = canvas.gameSettings.trunksStyle;
                    shoeStyle = canvas.gameSettings.shoeStyle;
                    previewLooks();
                    onFinished(2);
                }

                break;
        }
        if (openMenu) {
            canvas.openMenu();
        }

    }

    /**
     * Switches to the given stage and prepares it.
     */
    public final void onFinished(int newStage) {
        System.gc();
        BoxingCanvas.sprites.stopEffects();
        BoxingCanvas canvas = BoxingCanvas.getInstance();
        // Leaving opponent selection resets the camera angle, which the thumbnail drawing changes.
        switch (stage) {
            case 23:
                cameraRig.snapAngle(0);
                break;
        }
        switch (newStage) {
            case 0:
                // Effect 1 marks swatches. The bottom entry is selected and the camera snaps to
                // its pose. The model is refreshed and the pending look wait cleared, so no
                // rebuild is left over.
                BoxingCanvas.sprites.startEffect(1, true, true);
                selectedRow = 4;
                if (newStage == 0) {
                    cameraRig.snapPose(cameraPositions[selectedRow][0], cameraPositions[selectedRow][1], cameraPositions[selectedRow][2],
                            cameraAngles[selectedRow][0], cameraAngles[selectedRow][1], cameraAngles[selectedRow][2]);
                } else {
                    cameraRig.startPoseTween(cameraPositions[selectedRow][0], cameraPositions[selectedRow][1], cameraPositions[selectedRow][2],
                            cameraAngles[selectedRow][0], cameraAngles[selectedRow][1], cameraAngles[selectedRow][2], 250L, 250L);
                }
                if (boxer != null) {
                    boxer.visible = true;
                }
                previewLooks();
                lookChanged = false;
                waitTicks = 0;
                canvas.setSoftKeys(2, 64);
                break;
            case 1:
                // The camera tweens to the default pose over 250 ms. The budget is 135 points with
                // at most 30 per stat; 5 × 30 = 150, so all 135 can be spent.
                cameraRig.startPoseTween(defaultPose[0], defaultPose[1], defaultPose[2], defaultPose[3], defaultPose[4], defaultPose[5], 250L, 250L);
                if (boxer != null) {
                    boxer.visible = true;
                }
                previewLooks();
                for (int i = 0; i < 5; ++i) {
                    pendingPoints[i] = 0;
                }
                selectedStat = 0;
                pointsLeft = 135;
                startPoints = 135;
                statCap = 30;
                canvas.setSoftKeys(-1, 64);
                break;
            case 2:
                // The menu uses a fixed camera pose, highlights its top entry and registers the
                // player's fighter again.
                cameraRig.snapPose(-262144, 327680, 655360, 0, 327680, 0);
                menuIndex = 0;
                if (boxer != null) {
                    boxer.visible = true;
                }
                canvas.gameSettings.setOwnFighter(ownPlayer);
                canvas.setSoftKeys(4, 64);
                break;
            case 4:
            case 14:
                canvas.setSoftKeys(1024, 64);
                break;
            case 7:
                System.gc();
                selectedStat = 0;
                // An upgrade gives 10 points with a cap of 10 per stat, counted from the current
                // saved stats.
                if (canvas.gameSettings.upgradeDue) {
                    cameraRig.snapPose(defaultPose[0], defaultPose[1], defaultPose[2], defaultPose[3], defaultPose[4], defaultPose[5]);
                    for (int i = 0; i < 5; ++i) {
                        pendingPoints[i] = 0;
                    }
                    startPoints = 10;
                    pointsLeft = startPoints;
                    statCap = 10;
                    if (boxer != null) {
                        boxer.visible = true;
                    }
                    canvas.setSoftKeys(2, 64);
                    break;
                }
                // With no upgrade due the upgrade stage cannot run. The career flags are cleared and the
                // menu shows stage 2 instead; the early return leaves stage as it was set by the
                // nested call.
                canvas.gameSettings.opponentBooked = false;
                canvas.gameSettings.resultPending = false;
                menuItems[0] = 106;
                onFinished(2);
                return;
            case 9:
                // Two-button dialog with text string 25 wrapped to 116 pixels.
                canvas.setSoftKeys(16, 32);
                canvas.wrapStringIndex(25, canvas.fontLarge, 116);
                break;
            case 12:
                // Saves, then fades toward stage 16, which calls switchScene(0, 7). The return
                // leaves stage unchanged so the current screen stays drawn during the fade.
                canvas.gameSettings.save();
                nextScene = 0;
                nextParam = 7;
                nextStage = 16;
                canvas.startFadeIn(0, 8, 96);
                stageTime = 0L;
                canvas.resetKeyState();
                canvas.resetKeyAction();
                return;
            case 13:
                // A boxer that already exists gets text 71 and a new one text 31.
                if (canvas.gameSettings.boxerCreated) {
                    canvas.wrapStringIndex(71, canvas.fontLarge, 116);
                } else {
                    canvas.wrapStringIndex(31, canvas.fontLarge, 116);
                }
                canvas.setSoftKeys(16, 32);
                dialogChoice = 0;
                break;
            case 15:
                // Starts effects 1, 4, 3 and 6 (cursor marker, button brackets and caret) and
                // hides the boxer behind the grid. The confirm soft key shows only when a name
                // exists.
                BoxingCanvas.sprites.startEffect(1, true, true);
                BoxingCanvas.sprites.startEffect(4, true, true);
                BoxingCanvas.sprites.startEffect(3, true, true);
                BoxingCanvas.sprites.startEffect(6, true, true);
                cursorIndex = 0;
                if (boxer != null) {
                    boxer.visible = false;
                }
                if (playerName.length() > 0) {
                    playerName = playerName.trim();
                    canvas.setSoftKeys(2, 64);
                } else {
                    canvas.setSoftKeys(-1, 64);
                }
                break;
            case 16:
                // Leaves the screen for nextScene. The return skips the common tail below.
                if (nextParam != -1) {
                    canvas.switchScene(nextScene, nextParam);
                    nextParam = -1;
                } else {
                    canvas.switchScene(nextScene, -1);
                }
                return;
            case 23:
                // Candidates are rebuilt each time. Starting with no wait lets the next tick load
                // the first thumbnail at once.
                buildCandidates();
                candidateIndex = 0;
                previewScene = null;
                waitTicks = 0;
                canvas.setSoftKeys(4, 64);
                break;
            case 27:
                canvas.wrapStringIndex(108, canvas.fontLarge, 116);
                canvas.setSoftKeys(16, 32);
                break;
            case 31:
                canvas.wrapStringIndex(109, canvas.fontLarge, 116);
                canvas.setSoftKeys(16, 32);
        }
        // The stage changes only here, after the stage-specific setup, and stageTime and pending
        // input are cleared with it.
        stage = newStage;
        stageTime = 0L;
        canvas.resetKeyState();
        canvas.resetKeyAction();
        System.gc();
    }

    /**
     * Reads a value of the given row of the record table, or the total of column 2 over all rows
     * when kind is 6 and the row is out of range.
     */
    private int getStat(int index, int kind) {
        // Kind 0 reads column 0, kind 1 column 1 and kind 2 column 2. Kind 3 is column 1 minus
        // column 0, and kinds 4 and 5 are whole percentages of column 1 that give 0 when it is 0.
        // For example, 3 and 8 give 3 * 100 / 8 = 37. Unknown kinds return -1.
        int result = -1;
        if (index >= 0 && index < 6) {
            int total = BoxingCanvas.getInstance().gameSettings.statTable[index][1];
            int current = BoxingCanvas.getInstance().gameSettings.statTable[index][0];
            int extra = BoxingCanvas.getInstance().gameSettings.statTable[index][2];
            switch (kind) {
                case 0:
                    result = current;
                    break;
                case 1:
                    result = total;
                    break;
                case 2:
                    result = extra;
                    break;
                case 3:
                    result = total - current;
                    break;
                case 4:
                    result = total == 0 ? 0 : current * 100 / total;
                    break;
                case 5:
                    result = total == 0 ? 0 : (total - current) * 100 / total;
                    break;
            }

            return result;
        }

        // Reached only for an out-of-range row: kind 6 sums column 2 over all six rows, and any
        // other kind gives -1.
        switch (kind) {
            case 6:
                int spent = 0;
                for (int row = 0; row < 6; ++row) {
                    spent += BoxingCanvas.getInstance().gameSettings.statTable[row][2];
                }

                result = spent;
                break;
        }
        return result;
    }

    /**
     * Maps a level to an amount passed into the Track constructors in buildPool. Level 0 gives
     * 500000, 1 and 2 give 25000, 3 to 9 give 15000, 10 to 14 give 6000 and higher levels 1000. A
     * negative level falls into the 25000 band.
     */
    private static final int priceForLevel(int level) {
        if (level == 0) {
            return 500000;
        }
        if (level < 3) {
            return 25000;
        }
        if (level <= 9) {
            return 15000;
        }
        if (level <= 14) {
            return 6000;
        }
        return 1000;
    }

    /**
     * Applies the selected look options to a copy of the player's fighter and shows it in the scene.
     */
    public final void previewLooks() {
        // Styles are 0 to 5, so the byte casts keep the values. The model is then rebuilt as
        // character 10 from the FighterStats returned by copy().
        FighterStats copy;
        (copy = ownPlayer.copy()).skinStyle = (byte) skinStyle;
        copy.gloveStyle = (byte) gloveStyle;
        copy.trunksStyle = (byte) trunksStyle;
        copy.shoeStyle = (byte) shoeStyle;
        this.boxer.changeCharacter(10, copy);
    }

    /**
     * Handles the keys of the stat distributing stages, stepping by 10 once a key has been held
     * long enough.
     */
    private void adjustStat(int keys) {
        // The step is 1 on a fresh press. It becomes 10 when the same key is still held and
        // holdTimer has gone below 0, about 500 ms after the press; keyHeld drops once the held
        // bits are absent.
        int step = 1;
        if (keyHeld) {
            if ((heldKeys & keys) == 0) {
                keyHeld = false;
            } else if (holdTimer < 0) {
                step = 10;
            }
        }

        if ((keys & 0x8010) > 0) {
            // A new or different key restarts the hold timer. cooldownTimer then limits changes to
            // one per 100 ms while the key stays down.
            if (!keyHeld || (heldKeys & keys) == 0) {
                heldKeys = keys;
                keyHeld = true;
                holdTimer = 500;
            }
            if (cooldownTimer <= 0) {
                cooldownTimer = 100;
                FramePlayer spinner = spinners[selectedStat * 2];
                // A stat is lowered only while it has pending points, and its lowering arrow plays
                // sequence 14 once.
                if (pendingPoints[selectedStat] > 0) {
                    transferPoints(selectedStat, step, false, statCap, startPoints);
                    FramePlayer.setSequence(spinner, 14, true, false);
                }
            }
        } else if ((keys & 0x10040) > 0) {
            if (!keyHeld || (heldKeys & keys) == 0) {
                heldKeys = keys;
                keyHeld = true;
                holdTimer = 500;
            }
            if (cooldownTimer <= 0) {
                cooldownTimer = 100;
                // A stat is raised only while points remain and its pending value is below
                // statCap; transferPoints may cap it further at 100 total. The raising arrow plays
                // sequence 16 once.
                if (0 < pointsLeft) {
                    FramePlayer spinner = spinners[selectedStat * 2 + 1];
                    if (statCap > pendingPoints[selectedStat]) {
                        transferPoints(selectedStat, step, true, statCap, startPoints);
                        FramePlayer.setSequence(spinner, 16, true, false);
                    }
                }
            }
        } else if ((keys & 0x2004) > 0) {
            // Stat selection is clamped to 0 to 4 rather than wrapping.
            --selectedStat;
            if (0 > selectedStat) {
                selectedStat = 0;
            }
            BoxingCanvas.getInstance().clearKeyFlags(8196);
        } else if ((keys & 0x4100) > 0) {
            ++selectedStat;
            if (4 < selectedStat) {
                selectedStat = 4;
            }
            BoxingCanvas.getInstance().clearKeyFlags(16640);
        }

    }

    /**
     * Increases or subtracts a current stat while ensuring it conforms to the limits.
     */
    private void transferPoints(int stat, int amount, boolean add, short cap,
                                short limit) {
        // Out-of-range stat indices are ignored.
        if (stat < 0 || stat >= 5) {
            return;
        }
        int moved = amount;
        if (add) {
            short target = cap;
            int current = 0;
            // Only the upgrade stage counts saved stats, so stage 1 caps at cap alone. In stage 7
            // the target shrinks so saved plus pending stays at most 100.
            if (stage == 7) {
                switch (stat) {
                    case 0:
                        current = BoxingCanvas.getInstance().gameSettings.handSpeed;
                        break;
                    case 1:
                        current = BoxingCanvas.getInstance().gameSettings.power;
                        break;
                    case 2:
                        current = BoxingCanvas.getInstance().gameSettings.stamina;
                        break;
                    case 3:
                        current = BoxingCanvas.getInstance().gameSettings.defense;
                        break;
                    case 4:
                        current = BoxingCanvas.getInstance().gameSettings.chin;
                        break;
                    default:
                        current = 0;
                }

            }
            if (current + target > 100) {
                target = (short) (100 - current);
            }
            // Traced example on stage 7: power 95, cap 10, pending 3, step 10 and 8 points left.
            // Target is 5 and moved is 8; since 3 + 8 exceeds 5, moved becomes 2, pending becomes
            // 5 and 6 points remain.
            if (moved > pointsLeft) {
                moved = pointsLeft;
            }
            if (target < pendingPoints[stat] + moved) {
                moved = target - pendingPoints[stat];
                pendingPoints[stat] = target;
            } else {
                pendingPoints[stat] += moved;
            }
            pointsLeft -= moved;
            if (0 > pointsLeft) {
                pointsLeft = 0;
            }
        } else {
            // Returned points are limited so pointsLeft never exceeds the starting budget, and
            // pending never goes below 0. For example, pending 4, step 10, 130 left and limit 135
            // give moved 5, then 4; pending becomes 0 and 134 points are left.
            if (pointsLeft + moved > limit) {
                moved = limit - pointsLeft;
            }
            if (pendingPoints[stat] - moved < 0) {
                moved = pendingPoints[stat];
                pendingPoints[stat] = 0;
            } else {
                pendingPoints[stat] -= moved;
            }
            pointsLeft += moved;
            if (limit < pointsLeft) {
                pointsLeft = limit;
            }
        }

    }

    /**
     * Resets the creation choices and opens the name entry stage.
     */
    public final void resetCreation() {
        // The last fighter's name becomes the default when it has at most 10 characters, otherwise
        // "Bruno". startPoints and statCap are left for onFinished(1) to set.
        if (BoxingCanvas.fighters.getLastItem().getNameLength() <= 10) {
            playerName = BoxingCanvas.fighters.getLastItem().getName();
        } else {
            playerName = "Bruno";
        }
        selectedRow = 0;
        skinStyle = gloveStyle = trunksStyle = shoeStyle = 0;
        pointsLeft = 135;
        for (int i = 0; i < 5; ++i) {
            pendingPoints[i] = 0;
        }
        onFinished(15);
    }

    public final void buildCandidates() {
        int slot;
        // The previous id array is dropped before a new one is built.
        if (candidateIds != null) {
            candidateIds = null;
            System.gc();
        }
        if (BoxingCanvas.getInstance().gameSettings.finalMode) {
            // Final mode offers every opponent, with ids equal to positions.
            candidates = allCandidates;
            candidateIds = new int[candidates.length];
            for (int i = 0; i < candidateIds.length; ++i) {
                candidateIds[i] = i;
            }
        } else if (BoxingCanvas.getInstance().gameSettings.bossMode) {
            candidates = new Track[1];
            candidateIds = new int[1];
            // Boss mode offers only the highest of the first ten opponents not yet beaten.
            // If all are beaten, the first of them is offered.
            for (slot = 9; slot >= 0; --slot) {
                if (!BoxingCanvas.getInstance().gameSettings.isBeaten(slot) || slot == 0) {
                    candidates[0] = allCandidates[slot];
                    candidateIds[0] = slot;
                    return;
                }
            }
        } else if (BoxingCanvas.getInstance().gameSettings.ladderMode) {
            if (BoxingCanvas.getInstance().gameSettings.bossMode) {
                candidates = new Track[3];
                candidateIds = new int[3];
                for (int i = 0; i < candidates.length; ++i) {
                    slot = Math.abs(BoxingCanvas.random.nextInt(6));
                    candidates[i] = allCandidates[slot];
                    candidateIds[i] = slot;
                }
            } else {
                // In the ladder, opponents count down from index rank - 2, the opponents ranked
                // just above the player. Rank 7 gives indices 5, 4 and 3. Rank 3 gives 1 and 0,
                // rank 4 gives 2 and 1, and rank 2 or lower gives index 0 alone.
                if (BoxingCanvas.getInstance().gameSettings.rank > allCandidates.length) {
                    BoxingCanvas.getInstance().gameSettings.rank = allCandidates.length + 1;
                }
                slot = BoxingCanvas.getInstance().gameSettings.rank - 2;
                if (slot < 0) {
                    slot = 0;
                }
                if (slot == 2) {
                    candidates = new Track[2];
                    candidateIds = new int[2];
                } else if (slot < 2) {
                    candidates = new Track[slot + 1];
                    candidateIds = new int[slot + 1];
                } else {
                    candidates = new Track[3];
                    candidateIds = new int[3];
                }
                for (int idx = 0; idx < candidates.length; ++idx) {
                    int pick = slot - idx;
                    candidates[idx] = allCandidates[pick];
                    candidateIds[idx] = pick;
                }
            }
        } else {
            if (BoxingCanvas.getInstance().gameSettings.rank > allCandidates.length) {
                BoxingCanvas.getInstance().gameSettings.rank = allCandidates.length + 1;
            }
            // As in the ladder, the opponents count down from rank-2, but there are at most two.
            // Rank 1 or 2 gives the single index 0.
            slot = BoxingCanvas.getInstance().gameSettings.rank - 2;
            if (slot < 0) {
                slot = 0;
            }
            // For example, rank 5 gives slot 3 and candidates 3 and 2.
            if (slot < 2) {
                candidates = new Track[slot + 1];
                candidateIds = new int[slot + 1];
            } else {
                candidates = new Track[2];
                candidateIds = new int[2];
            }
            for (int idx = 0; idx < candidates.length; ++idx) {
                int pick = slot - idx;
                candidates[idx] = allCandidates[pick];
                candidateIds[idx] = pick;
            }
        }
    }

    public final void selectCandidate() {
        // With an opponent booked the bout comes from selectedFighter; otherwise it comes from the
        // shown candidate.
        BoxingCanvas.getInstance().careerMode = true;
        if (BoxingCanvas.getInstance().gameSettings.opponentBooked) {
            if (BoxingCanvas.getInstance().gameSettings.ladderMode) {
                BoxingCanvas.getInstance().bout = allCandidates[BoxingCanvas.getInstance().gameSettings.selectedFighter];
            } else {
                // Once an opponent is booked, the fighter stored in settings is used instead of the
                // one shown on the selection screen. Both branches index allCandidates.
                BoxingCanvas.getInstance().bout = allCandidates[BoxingCanvas.getInstance().gameSettings.selectedFighter];
            }
        } else {
            BoxingCanvas.getInstance().bout = candidates[candidateIndex];
        }
        // A status 2 opponent becomes a title fight in boss mode outside final mode.
        if (BoxingCanvas.getInstance().bout.status == 2 && BoxingCanvas.getInstance().gameSettings.bossMode && !BoxingCanvas.getInstance().gameSettings.finalMode) {
            BoxingCanvas.getInstance().bout.titleFight = true;
        }
        BoxingCanvas.getInstance().gameSettings.setOwnFighter(ownPlayer);
        FighterStats fighter = BoxingCanvas.getInstance().bout.endStats;
        // If the opponent's glove or trunks style equals the player's, it moves one step on with
        // wrap-around, so 5 becomes 0. This changes the same FighterStats object the bout holds as
        // endStats.
        if (ownPlayer.gloveStyle == fighter.gloveStyle) {
            fighter.gloveStyle = (byte) (++fighter.gloveStyle % 6);
        }
        if (ownPlayer.trunksStyle == fighter.trunksStyle) {
            fighter.trunksStyle = (byte) (++fighter.trunksStyle % 6);
        }
        BoxingCanvas.getInstance().bout.startStats = ownPlayer;
        BoxingCanvas.getInstance().bout.endStats = fighter;
    }

    /**
     * Returns how much higher the second fighter's average stat is than the first one's, kept
     * between 10 and 50, or 0 when the second fighter is weaker.
     */
    public static final int ratingGap(FighterStats first, FighterStats second) {
        // Averages use integer division. Traced values: 40 and 45 give 10, equal averages give 10,
        // 30 and 100 give 50, and a weaker second fighter gives 0.
        int avgA = (first.handSpeed + first.power + first.stamina + first.defense + first.chin) / 5;
        int avgB;
        if ((avgB = (second.handSpeed + second.power + second.stamina + second.defense + second.chin) / 5) < avgA) {
            return 0;
        }
        if (avgB - avgA > 50) {
            return 50;
        }
        if (avgB - avgA < 10) {
            return 10;
        }
        return avgB - avgA;
    }

    public final void buildPool() {
        // Each entry's rank is idx + 1, plus one at or past the player's rank, so the player fills
        // a gap. With rank 3, indices 0 and 1 get ranks 1 and 2 and index 2 gets 4. Strength is
        // 100 - 10 * idx, floored at 0 from idx 10 on.
        short squadSize = BoxingCanvas.fighters.lastIndex();
        if (BoxingCanvas.getInstance().gameSettings.finalMode) {
            // Final mode makes an entry for every squad fighter, with the level-0 amount.
            allCandidates = new Track[squadSize];
            for (int idx = 0; idx < allCandidates.length; ++idx) {
                int rank;
                if ((rank = idx + 1) >= BoxingCanvas.getInstance().gameSettings.rank) {
                    ++rank;
                }
                int strength;
                if ((strength = 100 - idx * 10) < 0) {
                    strength = 0;
                }
                allCandidates[idx] = new Track(2, 10, boxer, ownPlayer, squadIds[idx], null, squad[idx], rank,
                        priceForLevel(0), ratingGap(ownPlayer, squad[idx]), false, 0, strength, 10);
            }
        } else if (BoxingCanvas.getInstance().gameSettings.bossMode) {
            // Boss mode uses the first ten fighters, with each stat multiplied by (120 - idx) /
            // 100 and capped at 100. For example, stamina 80 at idx 0 becomes 96, while idx 9
            // scales by 1.11. The scaling writes into squad[idx] itself.
            allCandidates = new Track[10];
            FighterStats stats = new FighterStats();
            for (int idx = 0; idx < allCandidates.length; ++idx) {
                int rank;
                if ((rank = idx + 1) >= BoxingCanvas.getInstance().gameSettings.rank) {
                    ++rank;
                }
                int strength;
                if ((strength = 100 - idx * 10) < 0) {
                    strength = 0;
                }
                (stats = squad[idx]).stamina = (short) (stats.stamina * (110 + allCandidates.length - idx) / 100);
                if (stats.stamina > 100) {
                    stats.stamina = 100;
                }
                stats.handSpeed = (short) (stats.handSpeed * (110 + allCandidates.length - idx) / 100);
                if (stats.handSpeed > 100) {
                    stats.handSpeed = 100;
                }
                stats.power = (int) (stats.power * ((long) (110 + allCandidates.length - idx)) / 100l);
                if (stats.power > 100) {
                    stats.power = 100;
                }
                stats.chin = (short) (stats.chin * (110 + allCandidates.length - idx) / 100);
                if (stats.chin > 100) {
                    stats.chin = 100;
                }
                stats.defense = (short) (stats.defense * (110 + allCandidates.length - idx) / 100);
                if (stats.defense > 100) {
                    stats.defense = 100;
                }
                allCandidates[idx] = new Track(4, 10, boxer, ownPlayer, squadIds[idx], null, stats, rank,
                        priceForLevel(0), ratingGap(ownPlayer, squad[idx]), idx == 0, 0,
                        strength, 10);
            }
        } else if (BoxingCanvas.getInstance().gameSettings.ladderMode) {
            // The ladder uses the first fifteen fighters, with the amount stepping down by index
            // through priceForLevel. Only index 0 passes true.
            allCandidates = new Track[15];
            for (int idx = 0; idx < allCandidates.length; ++idx) {
                int rank;
                if ((rank = idx + 1) >= BoxingCanvas.getInstance().gameSettings.rank) {
                    ++rank;
                }
                int strength;
                if ((strength = 100 - idx * 10) < 0) {
                    strength = 0;
                }
                allCandidates[idx] = new Track(2, 10, boxer, ownPlayer, squadIds[idx], null, squad[idx], rank,
                        priceForLevel(idx), ratingGap(ownPlayer, squad[idx]), idx == 0, 0,
                        strength, 10);
            }
        } else {
            // The default pool uses fighters from index 15 on. The first entry passes true,
            // strength 100 and 8; later ones pass 50 and 4, with priceForLevel(14) = 6000 for the
            // first and 1000 for the rest.
            int poolSize = squadSize - 15;
            int poolIndex = 0;
            BoxingCanvas.getInstance().gameSettings.setOwnFighter(ownPlayer);
            allCandidates = new Track[poolSize];
            int rank = 1;
            if (rank >= BoxingCanvas.getInstance().gameSettings.rank) {
                ++rank;
            }
            allCandidates[poolIndex] = new Track(1, 10, boxer, ownPlayer, squadIds[15], null, squad[15], rank,
                    priceForLevel(14), 50, true, 0, 100, 8);
            ++poolIndex;
            for (int idx = 16; idx < squadSize; ++idx) {
                int rank2;
                if ((rank2 = poolIndex + 1) >= BoxingCanvas.getInstance().gameSettings.rank) {
                    ++rank2;
                }
                allCandidates[poolIndex] = new Track(1, 10, boxer, ownPlayer, squadIds[idx], null, squad[idx], rank2,
                        priceForLevel(idx), 50, false, 0, 50, 4);
                ++poolIndex;
            }
        }
    }

    /**
     * Draws a width x height box filled with color and edged by tones derived from it. Boxes with
     * no width or height draw nothing.
     */
    private void drawBevelBox(Graphics graphics, int x, int y, int width, int height, int color) {
        if (width <= 0 || height <= 0) return;
        char[] rgb = new char[3];
        float[] base = new float[3];
        float[] tint = new float[3];
        // Each edge colour scales saturation and brightness of the base colour by different factors,
        // giving a lighter top-left and darker bottom-right. hsbToRgb is expected to keep each
        // channel in a byte.
        rgb[0] = (char) ((color & 0xff0000) >> 16);
        rgb[1] = (char) ((color & 0xff00) >> 8);
        rgb[2] = (char) (color & 0xff);
        MathUtil.rgbToHsb(rgb, base);
        tint[0] = base[0];
        tint[1] = base[1] * 0.9F;
        tint[2] = base[2] * 1.2F;
        MathUtil.hsbToRgb(tint, rgb);
        int topTone = (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
        tint[0] = base[0];
        tint[1] = base[1] * 0.8F;
        tint[2] = base[2] * 1.4F;
        MathUtil.hsbToRgb(tint, rgb);
        int cornerTone = (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
        tint[0] = base[0];
        tint[1] = base[1] * 1.1F;
        tint[2] = base[2] * 0.7F;
        MathUtil.hsbToRgb(tint, rgb);
        int sideTone = (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
        tint[0] = base[0];
        tint[1] = base[1] * 1.15F;
        tint[2] = base[2] * 0.55F;
        MathUtil.hsbToRgb(tint, rgb);
        int cornerShadow = (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
        // Layout: cornerTone on the top-left pixel and topTone on the top and left edges. sideTone
        // goes on the right and bottom edges, cornerShadow on the bottom-right pixel, and the base
        // colour on the top-right and bottom-left pixels and the inside. A 9x9 box gets a 7x7
        // interior.
        graphics.setColor(cornerTone);
        graphics.fillRect(x, y, 1, 1);
        graphics.setColor(topTone);
        graphics.drawLine(x + 1, y, x + width - 2, y);
        graphics.setColor(color);
        graphics.fillRect(x + width - 1, y, 1, 1);
        graphics.setColor(topTone);
        graphics.drawLine(x, y + 1, x, y + height - 2);
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(sideTone);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
        graphics.setColor(color);
        graphics.fillRect(x, y + height - 1, 1, 1);
        graphics.setColor(sideTone);
        graphics.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        graphics.setColor(cornerShadow);
        graphics.fillRect(x + width - 1, y + height - 1, 1, 1);
    }

    private void loadNameChars() {
        // Rebuilds the extra-row layout from string 159 and records the locale it came from. The
        // cursor goes back to 0, since every position after the alphabet may move.
        extraChars = BoxingCanvas.getInstance().getString(159).toCharArray();
        savedLocale = BoxingCanvas.getInstance().gameSettings.localeIndex;
        cursorIndex = 0;
        charsPerRow = 0;
        extraRows = 0;
        clearKey = 27;
        backKey = 28;
        // Examples: 5 characters give one row of 9 with keys 32 and 33. 12 characters give two
        // rows of 9 with keys 39 and 40. 20 characters give two rows of 11 with keys 47 and 48.
        if (extraChars.length > 0) {
            ++extraRows;
            charsPerRow = 9;
            if (extraChars.length > charsPerRow) {
                ++extraRows;
            }
            if (extraChars.length > charsPerRow * 2) {
                charsPerRow += 2;
            }
            clearKey += extraChars.length;
            backKey += extraChars.length;
        }
    }
}
