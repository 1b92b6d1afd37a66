/*
 * Runs a guided sparring drill. init loads a player-controlled boxer and a CPU boxer, places them
 * at mirrored positions with damage disabled, and enters intro stage 0. A key press on the intro
 * switches to stage 4 and starts rounds 0 to 19. In stage 4, each tick updates both boxers, counts
 * the player's entries into tracked states and moves to the next round once isRoundComplete holds.
 * draw shows the intro text in stage 0; in other stages it draws the 3D ring plus a HUD with the
 * current instruction. All stage changes go through onFinished. control and charge share the
 * charging and chargeTime fields.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;

/**
 * Relies on the GameThread fields stage, stageTime, active, finished, stopped and loadProgress,
 * and updates them directly through super.
 */
public final class SceneSparring extends GameThread {

    // Text ids of the drill instructions, indexed by drill round
    private int[] instructionIds;

    /**
     * Assigned in init and set to null in release. tick checks it for null before use, while draw
     * and control's charge path use it directly.
     */
    Boxer player;
    Boxer opponent;

    /**
     * The same AffineTrans is handed to camera in the constructor, then passed to renderFigures
     * and to both boxers' render calls in draw.
     */
    private AffineTrans cameraTrans;
    private TransformAnimator camera;

    /**
     * onStagger sets this to 500. Each tick subtracts delta while it is above zero, and the else
     * branch in tick clamps it back to 0.
     */
    private int shakeTime;
    private int frameCount;
    private boolean charging;
    private long chargeTime;
    /**
     * tick passes this to onFinished when the canvas fade finishes. Like any int field, it starts
     * at 0.
     */
    private int stageAfterFade;
    /**
     * Set together with targetStage by stage 20 and read by stage 23 when switching scene.
     */
    private int targetScene;
    private int targetStage;
    /**
     * True from startRound until nextRound passes lastRound. While it is true, the opponent takes
     * handleCommand instead of its AI, the tracked-state counters run, and drawHud shows the
     * instruction text.
     */
    private boolean roundActive;
    /**
     * Starts at -1, becomes 5 when the intro starts the drill, and returns to -1 when the drill
     * ends. drawHud shows instructions only when it is 5.
     */
    private int phase;
    private int round;
    /**
     * Inclusive upper bound on round, set by startRound.
     */
    private int lastRound;
    /**
     * Each flag and counter pair below works the same way. The flag is true while the player is in
     * the matching state, and the counter adds one per entry into that state. Both are reset by
     * startRound and by nextRound.
     */
    private boolean blocking;
    private int blockCount;
    private boolean countering;
    private int counterCount;
    private boolean clinching;
    private int clinchCount;
    private boolean specialBlow;
    private int specialBlowCount;
    private boolean catchingBreath;
    private int breathCount;
    /**
     * Drives the slide of the round-6 block-count panel in drawHud. It grows during round 6 and
     * shrinks after the drill ends.
     */
    private long panelSlideTime;

    /**
     * Only sets up the camera and the instruction table. Boxers and assets are not touched until
     * init.
     */
    public SceneSparring(SpriteSet spriteSet) {
        this.phase = -1;
        this.cameraTrans = new AffineTrans();
        this.camera = new TransformAnimator();
        this.camera.setTransform(this.cameraTrans);
        // instructionIds holds one text id per drill round, indices 0 to 19, in the order
        // startRound and nextRound read them.
        this.instructionIds = new int[20];
        this.instructionIds[0] = 77;
        this.instructionIds[1] = 78;
        this.instructionIds[2] = 79;
        this.instructionIds[3] = 80;
        this.instructionIds[4] = 81;
        this.instructionIds[5] = 82;
        this.instructionIds[6] = 83;
        this.instructionIds[7] = 84;
        this.instructionIds[8] = 85;
        this.instructionIds[9] = 86;
        this.instructionIds[10] = 87;
        this.instructionIds[11] = 89;
        this.instructionIds[12] = 90;
        this.instructionIds[13] = 91;
        this.instructionIds[14] = 92;
        this.instructionIds[15] = 93;
        this.instructionIds[16] = 94;
        this.instructionIds[17] = 95;
        this.instructionIds[18] = 96;
        this.instructionIds[19] = 97;
    }

    /**
     * Loads both boxers in a fixed order: reset, then changeCharacter, then control mode, stats,
     * view and perspective. Only after both are ready are they linked to each other.
     */
    public final void init() {
        BoxingCanvas.log("SceneSparring.start()");
        // loadProgress rises step by step to 100 as init advances. It ends with the intro stage entered
        // and active set.
        super.loadProgress = 1;
        BoxingCanvas.log("start");
        super.loadProgress = 2;
        this.player = BoxingCanvas.getBoxerA();
        super.loadProgress = 3;
        this.player.scene = this;
        // The player's stats are the last entry of the fighters list, and setOwnFighter also
        // records them in the game settings.
        FighterStats playerStats = BoxingCanvas.fighters.getLastItem();
        BoxingCanvas.getInstance().gameSettings.setOwnFighter(playerStats);
        this.player.reset();
        this.player.changeCharacter(10, playerStats);
        super.loadProgress = 7;
        // The player controls his boxer and the CPU the opponent. During a drill the opponent is
        // driven only through handleCommand.
        this.player.setPlayerControlled();
        this.player.updateStats();
        // Halving width and height with >> 1 puts the view centre at the middle of the screen, for
        // example (120, 160) on a 240x320 display.
        this.player.setViewCenter(BoxingCanvas.getInstance().getWidth() >> 1, BoxingCanvas.getInstance().getHeight() >> 1);
        this.player
                .setPerspective(1500, 32766, 572);
        super.loadProgress = 10;
        this.opponent = BoxingCanvas.getBoxerB();
        this.opponent.scene = this;
        // Uses the second-to-last stats entry, so the stats list must hold at least two entries.
        FighterStats opponentStats = BoxingCanvas.fighters.getItem(BoxingCanvas.fighters.lastIndex() - 1);
        super.loadProgress = 12;
        this.opponent.reset();
        // The opponent's model is found by its name, while the player's model is the fixed index
        // 10.
        this.opponent.changeCharacter(BoxingCanvas.models.indexOfName("Career Guy"), opponentStats);
        this.opponent.setCpuControlled();
        this.opponent.updateStats();
        this.opponent.setViewCenter(BoxingCanvas.getInstance().getWidth() >> 1, BoxingCanvas.getInstance().getHeight() >> 1);
        this.opponent
                .setPerspective(1500, 32766, 572);
        super.loadProgress = 15;
        super.loadProgress = 25;
        BoxingCanvas.sprites.loadFrame(BoxingCanvas.resourceLoader, 23);
        super.loadProgress = 30;
        BoxingCanvas.getInstance().loadBonusAssets();
        super.loadProgress = 40;
        BoxingCanvas.getInstance().loadExtraAssets();
        super.loadProgress = 50;
        // Each boxer gets the other as its opponent only after both have a character.
        // damageEnabled is cleared on both for the drill.
        this.player.opponent = this.opponent;
        this.player.damageEnabled = false;
        super.loadProgress = 55;
        this.opponent.opponent = this.player;
        this.opponent.damageEnabled = false;
        super.loadProgress = 75;
        // Headings are equal in size with opposite sign, and x positions are mirrored about 0, so
        // the two boxers start on opposite sides of the centre.
        this.player.setHeading(5898240);
        super.loadProgress = 76;
        this.player.setPosition(-327680, 0);
        super.loadProgress = 77;
        super.loadProgress = 78;
        super.loadProgress = 79;
        this.opponent.setHeading(-5898240);
        super.loadProgress = 80;
        this.opponent.setPosition(327680, 0);
        super.loadProgress = 81;
        super.loadProgress = 82;
        super.loadProgress = 85;
        // onFinished(0) sets the intro soft keys and wraps text 13 at width 132, the same width
        // draw uses in stage 0.
        super.finished = true;
        super.loadProgress = 90;
        this.onFinished(0);
        // active is set only after stage 0 is prepared, so tick, draw and onEvent do nothing while
        // init is still running.
        super.active = true;
        BoxingCanvas.log("end start");
        super.loadProgress = 100;
    }

    public final void release() {
        // Frame 23 is the HUD panel sprite that init loaded.
        BoxingCanvas.sprites.unloadFrame(23);
        this.player = null;
        this.opponent = null;
        this.cameraTrans = null;
    }

    public final void onStagger() {
        // tick reads the 500 and shakes the camera until it has run down, so one stagger gives one
        // shake period plus a vibration.
        this.shakeTime = 500;
        BoxingCanvas.getInstance().vibrate();
    }

    /**
     * Runs only while active is set, which init sets as its last step. Stage 4 is the live drill;
     * other stages only advance the camera shake and fade.
     */
    public final void tick(long delta) {
        if (super.active) {
            super.stageTime += delta;
            int offset;
            if (this.shakeTime > 0) {
                // Shake the camera while the time set by onStagger runs down
                offset = BoxingCanvas.random.nextInt(65536) - 32768;
                if (this.shakeTime <= 0) {
                    offset = 0;
                }

                this.camera.setOffset(0, 0, 0, 0, offset, 0);
                // Example: with shakeTime 500 and delta 60, the value goes 440, 380 and onward,
                // becoming -40 after the ninth tick. The next tick then resets the offset and
                // stores 0.
                this.shakeTime = (int)(this.shakeTime - delta);
            } else {
                this.camera.resetOffset();
                this.shakeTime = 0;
            }

            // This runs before the stage switch below, so a stage entered through onFinished has
            // its case run in this same tick.
            if (BoxingCanvas.getInstance().isFadeFinished()) {
                BoxingCanvas.getInstance().reverseFade();
                this.onFinished(this.stageAfterFade);
            }

            switch (super.stage) {
                case 4:
                    // charge runs before the player's update, so a state it sets is seen by that
                    // update in the same tick.
                    this.charge(delta);

                    if (this.player != null) {
                        this.player.recoverEnergy();
                        this.player.update(delta);
                    }

                    if (this.opponent != null) {
                        this.opponent.recoverEnergy();
                        if (this.roundActive) {
                            // During a drill the opponent is scripted by the current round index.
                            // Outside a drill its AI runs instead.
                            this.opponent.handleCommand(this.round, delta);
                        } else {
                            this.opponent.updateAi(delta);
                        }

                        this.opponent.update(delta);
                    }

                    if (this.roundActive) {
                        // panelSlideTime only grows during round 6. It is zeroed at every round
                        // change.
                        if (this.round == 6) {
                            this.panelSlideTime += delta;
                        }

                        // Count each entry into a tracked state once
                        if (this.blocking) {
                            // Both states 2 and 3 count as blocking. Example: holding state 2 for
                            // 30 ticks adds 1 to blockCount; leaving and re-entering adds another.
                            if (this.player.state != 2 && this.player.state != 3) {
                                this.blocking = false;
                            }
                        } else if (this.player.state == 2 || this.player.state == 3) {
                            this.blocking = true;
                            ++this.blockCount;
                        }

                        if (this.countering) {
                            if (this.player.state != 60) {
                                this.countering = false;
                            }
                        } else if (this.player.state == 60) {
                            this.countering = true;
                            ++this.counterCount;
                        }

                        if (this.clinching) {
                            if (!this.player.isClinchState()) {
                                this.clinching = false;
                            }
                        } else if (this.player.isClinchState()) {
                            this.clinching = true;
                            ++this.clinchCount;
                        }

                        if (this.specialBlow) {
                            if (this.player.state != 29) {
                                this.specialBlow = false;
                            }
                        } else if (this.player.state == 29) {
                            this.specialBlow = true;
                            ++this.specialBlowCount;
                        }

                        if (this.catchingBreath) {
                            if (this.player.state != 62) {
                                this.catchingBreath = false;
                            }
                        } else if (this.player.state == 62) {
                            this.catchingBreath = true;
                            ++this.breathCount;
                        }

                        // Counters are updated earlier in this tick, so a round that needs the
                        // player to leave a state completes on the tick the exit is seen.
                        if (this.isRoundComplete()) {
                            this.nextRound();
                        }
                    } else if (this.panelSlideTime > 0L) {
                        if (this.panelSlideTime > 800L) {
                            this.panelSlideTime = 800L;
                        }

                        this.panelSlideTime -= delta;
                    }
                    // The camera follows both boxers after their updates, so it uses this tick's
                    // positions.
                    BoxingCanvas.updateCamera(false, this.player, this.opponent, this.camera);
                    this.camera.updatePose(delta);
            }

        }
    }

    public final void draw(Graphics g) {
        if (super.active) {
            if (super.stage == 0) {
                BoxingCanvas.sprites.drawFrame(g, 0, 0, 0, 0);
                // Text id 11 is centred in the special font with its bottom at y 45. Text 13 is
                // then drawn below it, using the 132-wide wrap prepared in onFinished(0).
                BoxingCanvas.getInstance().drawString(g, 11, BoxingCanvas.getInstance().fontSpecial, BoxingCanvas.getInstance().getWidth() >> 1, 45, Graphics.BOTTOM | Graphics.HCENTER);
                BoxingCanvas.getInstance().drawWrappedTextAt(g, 13, BoxingCanvas.getInstance().fontLarge, 132, 10, BoxingCanvas.getInstance().getWidth() >> 1, 51, Graphics.TOP | Graphics.HCENTER);
            } else {
                Graphics3D g3d = BoxingCanvas.g3d;
                // Outside stage 0 the screen is cleared first. Figures are then rendered and
                // flushed before both boxers, and the 3D context is released before any 2D
                // drawing.
                g.setColor(3289397);
                g.fillRect(0, 0, BoxingCanvas.getInstance().getWidth(), BoxingCanvas.getInstance().getHeight());
                g3d.bind(g);
                BoxingCanvas.renderFigures(this.cameraTrans);
                g3d.flush();
                this.player.render(g3d, this.cameraTrans);
                this.opponent.render(g3d, this.cameraTrans);
                g3d.flush();
                g3d.release(g);
                // The HUD is drawn after g3d.release, so its 2D calls do not mix with the bound 3D
                // context.
                this.drawHud(g);
            }

            // Soft keys are painted last, over both the intro and the 3D view.
            BoxingCanvas.getInstance().paintSoftKeys(g);
            ++this.frameCount;
        }
    }

    public final void onEvent(int keyState, int keyAction) {
        // Input is ignored while a fade is being painted, and also before init sets active or
        // while the scene is stopped.
        if (!BoxingCanvas.getInstance().mPaintFade) {
            if (super.active && !super.stopped) {
                boolean menuRequested = false;
                // keyAction 64 matches the soft key set in onFinished. It skips all other
                // handling, and openMenu is deferred to the end of the handler.
                if (keyAction == 64) {
                    menuRequested = true;
                    BoxingCanvas.getInstance().resetKeyAction();
                } else if (super.stage == 0) {
                    // The 4096 or 32 key bits, or key action 2, start the drill. Key action 8
                    // opens the menu right away.
                    if ((keyState & 4096) > 0 || (keyState & 32) > 0 || keyAction == 2) {
                        // onFinished(4) runs while roundActive is still false, so it wraps text
                        // 98. startRound then wraps the round 0 instruction in its place.
                        this.onFinished(4);
                        this.phase = 5;
                        // Starting from the intro runs the whole drill, rounds 0 to 19 inclusive.
                        // This matches the 20 entries of instructionIds.
                        this.startRound(0, 19);
                    } else if (keyAction == 8) {
                        BoxingCanvas.getInstance().openMenu();
                    }
                } else if (super.stage == 4) {
                    this.control(keyState);
                }

                if (menuRequested) {
                    BoxingCanvas.getInstance().openMenu();
                }

            }
        }
    }

    /**
     * The player's stage-4 charge; FightScene's live bout runs it too.
     */
    final void charge(long delta) {
                    // Runs every stage-4 tick. After more than 600 of accumulated delta, a player
                    // with energy who is not in a hit move changes from state 1 or 3 to 40, or
                    // from 0 or 2 to 42. Example: with delta 50, chargeTime first passes 600 on
                    // the thirteenth tick, at 650.
                    if (this.charging) {
                        this.chargeTime += delta;
                        if (this.chargeTime > 600L && !this.player.isHitMove() && this.player.energy > 0) {
                            if (this.player.state != 1 && this.player.state != 3) {
                                if (this.player.state == 0 || this.player.state == 2) {
                                    this.player.setState(42);
                                }
                            } else {
                                this.player.setState(40);
                            }
                        }

                        // Once the low punch is idle, charging stops and punch 7 (from state 43)
                        // or 9 is thrown. Here the last argument is false, while every throw in
                        // control passes true.
                        if (this.player.isLowPunchIdle()) {
                            this.charging = false;
                            if (this.player.state == 43) {
                                this.player.throwPunch((byte) 7, this.player.getPower(), false);
                            } else {
                                this.player.throwPunch((byte) 9, this.player.getPower(), false);
                            }
                        }
                    }
    }

    /**
     * The player's stage-4 keys; FightScene's live bout runs them too.
     */
    final void control(int keyState) {
                // No key is handled during a clinch or in states 53, 59 or 60. This includes the
                // guard and movement bits below.
                if (this.player != null && !this.player.isClinchState() && this.player.state != 53 && this.player.state != 59 && this.player.state != 60) {
                    if (this.charging) {
                        // Releasing the charge key throws the charged punch
                        if ((keyState & 4128) == 0) {
                            this.charging = false;
                            // A punch is thrown on release only while isHitMove holds. Low states
                            // give 7 (state 43) or 9, and high states give 6 (state 42) or 8.
                            if (this.player.isHitMove()) {
                                if (this.player.isLowPunchState()) {
                                    if (this.player.state == 43) {
                                        this.player.throwPunch((byte) 7, this.player.getPower(), true);
                                    } else {
                                        this.player.throwPunch((byte) 9, this.player.getPower(), true);
                                    }
                                } else if (this.player.state == 42) {
                                    this.player.throwPunch((byte) 6, this.player.getPower(), true);
                                } else {
                                    this.player.throwPunch((byte) 8, this.player.getPower(), true);
                                }
                            }
                        }
                    } else if (this.player.state == 1 || this.player.state == 3 || this.player.state == 0 || this.player.state == 2) {
                        // Pressing the charge bits from states 0 to 3 throws punch 0 from states 0
                        // or 2, or punch 1 from states 1 or 3. It also starts a charge with
                        // chargeTime at 0, and charge then builds on that.
                        if ((keyState & 4128) != 0) {
                            if (this.player.state != 1 && this.player.state != 3) {
                                if (this.player.state == 0 || this.player.state == 2) {
                                    this.player.throwPunch((byte) 0, this.player.getPower(), true);
                                }
                            } else {
                                this.player.throwPunch((byte) 1, this.player.getPower(), true);
                            }

                            this.charging = true;
                            this.chargeTime = 0L;
                        }

                        // Each single action below clears its own flag after acting. The charge
                        // bits and movement bits are not cleared, because they are read as held
                        // keys.
                        if ((keyState & 2) != 0) {
                            this.player.throwPunch((byte) 7, this.player.getPower(), true);
                            BoxingCanvas.getInstance().clearKeyFlags(2);
                        }

                        if ((keyState & 128) != 0) {
                            this.player.throwPunch((byte) 9, this.player.getPower(), true);
                            BoxingCanvas.getInstance().clearKeyFlags(128);
                        }

                        if ((keyState & 8) != 0) {
                            this.player.throwPunch((byte) 6, this.player.getPower(), true);
                            BoxingCanvas.getInstance().clearKeyFlags(8);
                        }

                        if ((keyState & 512) != 0) {
                            this.player.throwPunch((byte) 8, this.player.getPower(), true);
                            BoxingCanvas.getInstance().clearKeyFlags(512);
                        }

                        if ((keyState & 2048) != 0) {
                            this.player.setState(62);
                            BoxingCanvas.getInstance().clearKeyFlags(2048);
                        }

                        if ((keyState & 1024) != 0) {
                            // Key 1024 picks punch 13 if the opponent guards high, and 12
                            // otherwise.
                            if (this.opponent.isGuardingHigh()) {
                                this.player.throwPunch((byte) 13, this.player.getPower(), true);
                            } else {
                                this.player.throwPunch((byte) 12, this.player.getPower(), true);
                            }

                            BoxingCanvas.getInstance().clearKeyFlags(1024);
                        }

                        if ((keyState & 1) != 0) {
                            this.player.startClinch();
                            BoxingCanvas.getInstance().clearKeyFlags(1);
                        }

                        // 32784 is 32768 | 16 and 65600 is 65536 | 64, so each movement action has
                        // two bits that trigger it.
                        if ((keyState & 32784) != 0) {
                            this.player.tryRetreat();
                        }

                        if ((keyState & 65600) != 0) {
                            this.player.tryAttack();
                        }
                    }

                    // 8196 is 8192 | 4. If the player already guards high, states 0 or 2 change to
                    // 59; otherwise raiseGuard is called. The 16640 branch (16384 | 256) mirrors
                    // this for the low guard and states 1 or 3. These run even while charging.
                    if ((keyState & 8196) != 0) {
                        if (this.player.isGuardingHigh()) {
                            if (this.player.state == 0 || this.player.state == 2) {
                                this.player.setState(59);
                            }
                        } else {
                            this.player.raiseGuard();
                        }

                        BoxingCanvas.getInstance().clearKeyFlags(8196);
                    } else if ((keyState & 16640) > 0) {
                        if (this.player.isGuardingLow()) {
                            if (this.player.state == 1 || this.player.state == 3) {
                                this.player.setState(59);
                            }
                        } else {
                            this.player.lowerGuard();
                        }

                        BoxingCanvas.getInstance().clearKeyFlags(16640);
                    }

                    // advancing and retreating are cleared only when none of their bits are held,
                    // so holding a movement key keeps the flag set across calls.
                    if (this.player != null && (keyState & 65600) == 0) {
                        this.player.advancing = false;
                    }

                    if (this.player != null && (keyState & 32784) == 0) {
                        this.player.retreating = false;
                    }
                }
    }

    public final void onFinished(int newStage) {
        // super.stage still holds the old stage here, so leaving stage 4 for any stage cancels a
        // charge in progress.
        if (super.stage == 4) {
            this.charging = false;
            this.chargeTime = 0L;
        }

        switch (newStage) {
            case 0:
                // Soft key action 64 is the value onEvent treats as a menu request.
                BoxingCanvas.getInstance().setSoftKeys(2, 64);
                BoxingCanvas.getInstance().wrapStringIndex(13, BoxingCanvas.getInstance().fontLarge, 132);
                break;
            case 4:
                this.charging = false;
                this.chargeTime = 0L;
                BoxingCanvas.getInstance().setSoftKeys(-1, 64);
                this.player.resetForRound();
                this.opponent.resetForRound();
                this.player.recoverEnergy();
                this.opponent.recoverEnergy();
                this.player.clearRoundStats();
                this.opponent.clearRoundStats();
                // Text 98 is wrapped at full screen width only when no drill is running. While a
                // drill runs, its round instruction stays wrapped.
                if (!this.roundActive) {
                    BoxingCanvas.getInstance().wrapStringIndex(98, BoxingCanvas.getInstance().fontLarge, BoxingCanvas.getInstance().getWidth());
                }

                this.charging = false;
                this.chargeTime = 0L;
                break;
            case 20:
                // Stage 20 stores itself and its targets, then goes straight to 23. The return
                // skips the common tail, so keys are not reset on this path.
                super.stage = newStage;
                super.stageTime = 0L;
                this.targetStage = 7;
                this.targetScene = 0;
                this.onFinished(23);
                return;
            // Stage 23 switches scene and returns before storing itself, so super.stage keeps its
            // earlier value.
            case 23:
                // A targetStage of -1 is passed through as -1. Stage 20 sets it to 7 and
                // targetScene to 0 before switching scene.
                if (this.targetStage != -1) {
                    BoxingCanvas.getInstance().switchScene(this.targetScene, this.targetStage);
                } else {
                    BoxingCanvas.getInstance().switchScene(this.targetScene, -1);
                }

                return;
        }

        // Stages 0 and 4, and any stage number not listed, end here. Resetting key state and
        // action keeps the key that caused the change from being read again in the new stage.
        super.stage = newStage;
        super.stageTime = 0L;
        BoxingCanvas.getInstance().resetKeyState();
        BoxingCanvas.getInstance().resetKeyAction();
    }

    private void drawHud(Graphics g) {
        // Black bars at the top and bottom take their heights from sprite frames 23 and 37, so the
        // HUD follows the sprite sizes.
        int topHeight = BoxingCanvas.sprites.measureHeight(23, 0);
        int bottomHeight = BoxingCanvas.sprites.measureHeight(37, 0);
        g.setColor(0);
        g.fillRect(0, 0, BoxingCanvas.getInstance().getWidth(), topHeight);
        g.fillRect(0, BoxingCanvas.getInstance().getHeight() - bottomHeight, BoxingCanvas.getInstance().getWidth(), bottomHeight);
        // No HUD text or frame is drawn while a fade is being painted.
        if (!BoxingCanvas.getInstance().mPaintFade) {
            int textX;
            int clamped;
            int slide;
            // The instruction branch needs a running drill with phase 5. The phase >= 0 test adds
            // nothing beyond phase == 5.
            if (this.roundActive && this.phase >= 0 && this.phase == 5) {
                if (this.round != 6) {
                    this.drawFrame(g, 0, 0, BoxingCanvas.getInstance().getWidth(), topHeight);
                } else {
                    // Block-count panel slides in as panelSlideTime grows
                    clamped = MathUtil.progress(0, 800, (int) this.panelSlideTime);
                    slide = MathUtil.multiply(clamped, 58);
                    BoxingCanvas.sprites.drawFrame(g, 23, 0, 68 - slide, 0);
                    g.setColor(0);
                    g.fillRect(0, 0, BoxingCanvas.getInstance().getWidth() - slide, topHeight);
                    this.drawFrame(g, 0, 0, BoxingCanvas.getInstance().getWidth() - slide, topHeight);
                    // Label 12 and the blockCount value are right-aligned at width - slide + 57,
                    // so they move with the panel edge.
                    BoxingCanvas.getInstance().drawString(g, 12, BoxingCanvas.getInstance().fontLarge, BoxingCanvas.getInstance().getWidth() - slide + 58 - 1, 8, Graphics.TOP | Graphics.RIGHT);
                    BoxingCanvas.getInstance().fontLarge.drawString(g, (new StringBuffer()).append("").append(this.blockCount).toString(), BoxingCanvas.getInstance().getWidth() - slide + 58 - 1, 19, Graphics.TOP | Graphics.RIGHT);
                }

                // textX is the wrap width given to drawWrappedTextAt: width - 10 normally and
                // width - 68 in round 6. These match the widths used in startRound and nextRound.
                textX = BoxingCanvas.getInstance().getWidth() - 10;
                if (this.round == 6) {
                    textX = BoxingCanvas.getInstance().getWidth() - 5 - 63;
                }

                BoxingCanvas.getInstance().drawWrappedTextAt(g, this.instructionIds[this.round], BoxingCanvas.getInstance().fontLarge, textX, BoxingCanvas.getInstance().fontLarge.cellHeight + 1, 5, 5, Graphics.TOP | Graphics.LEFT);
            } else if (this.panelSlideTime > 0L) {
                clamped = MathUtil.progress(0, 800, (int) this.panelSlideTime);
                slide = MathUtil.multiply(clamped, 58);
                BoxingCanvas.sprites.drawFrame(g, 23, 0, 68 - slide, 0);
                BoxingCanvas.getInstance().drawPanel(g, (char) 2, 0, 0, BoxingCanvas.getInstance().getWidth() - slide, topHeight, -1);
            } else {
                // With no drill and no sliding panel, the box shows text 99, which nextRound wraps
                // when the drill ends.
                this.drawFrame(g, 0, 0, BoxingCanvas.getInstance().getWidth(), topHeight);
                textX = BoxingCanvas.getInstance().getWidth() - 10;
                BoxingCanvas.getInstance().drawWrappedTextAt(g, 99, BoxingCanvas.getInstance().fontLarge, textX, BoxingCanvas.getInstance().fontLarge.cellHeight + 1, 5, 5, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Punch rounds complete once the round's punch statistic for the given type is above zero and
     * the player is no longer attacking. Combo rounds need comboCount above 3. State rounds need
     * at least one entry and the flag cleared, except round 18, which needs only one entry. Any
     * round outside 0 to 19 counts as complete.
     */
    private boolean isRoundComplete() {
        switch (this.round) {
            case 0:
                if (this.player.getRoundPunchStat(0, 0) > 0 && !this.player.isAttackingMove()) {
                    return true;
                }

                return false;
            case 1:
                if (this.player.comboCount > 3) {
                    return true;
                }

                return false;
            case 2:
                if (this.player.getRoundPunchStat(3, 0) > 0 && !this.player.isAttackingMove()) {
                    return true;
                }

                return false;
            case 3:
                if (this.player.comboCount > 3) {
                    return true;
                }

                return false;
            case 4:
            case 5:
                if (this.blockCount > 0 && !this.blocking) {
                    return true;
                }

                return false;
            case 6:
                // Example: when the tenth block starts, blockCount is 10 but blocking is true. The
                // round completes on the first tick after the player leaves states 2 and 3.
                if (this.blockCount >= 10 && !this.blocking) {
                    return true;
                }

                return false;
            case 7:
                if (this.player.getRoundPunchStat(1, 0) > 0 && !this.player.isAttackingMove()) {
                    return true;
                }

                return false;
            case 8:
                if (this.player.getRoundPunchStat(2, 0) > 0 && !this.player.isAttackingMove()) {
                    return true;
                }

                return false;
            case 9:
                if (this.player.getRoundPunchStat(4, 0) > 0 && !this.player.isAttackingMove()) {
                    return true;
                }

                return false;
            case 10:
                if (this.player.getRoundPunchStat(5, 0) > 0 && !this.player.isAttackingMove()) {
                    return true;
                }

                return false;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                if (this.counterCount > 0 && !this.countering) {
                    return true;
                }

                return false;
            case 17:
                if (this.clinchCount > 0 && !this.clinching) {
                    return true;
                }

                return false;
            case 18:
                if (this.breathCount > 0) {
                    return true;
                }

                return false;
            case 19:
                if (this.specialBlowCount > 0 && !this.specialBlow) {
                    return true;
                }

                return false;
            default:
                return true;
        }
    }

    private void startRound(int firstRound, int lastRound) {
        // Starts with every counter, flag and round stat cleared, so nothing from before the drill
        // counts toward round firstRound.
        this.roundActive = true;
        this.round = firstRound;
        this.lastRound = lastRound;
        this.blocking = false;
        this.blockCount = 0;
        this.countering = false;
        this.counterCount = 0;
        this.clinching = false;
        this.clinchCount = 0;
        this.specialBlow = false;
        this.specialBlowCount = 0;
        this.catchingBreath = false;
        this.breathCount = 0;
        this.panelSlideTime = 0L;
        this.player.clearRoundStats();
        this.opponent.clearRoundStats();
        // Round 6 wraps at width - 5 - 63, leaving space on the right for the block-count panel
        // drawn by drawHud.
        if (this.round == 6) {
            BoxingCanvas.getInstance().wrapStringIndex(this.instructionIds[this.round], BoxingCanvas.getInstance().fontLarge, BoxingCanvas.getInstance().getWidth() - 5 - 63);
        } else {
            BoxingCanvas.getInstance().wrapStringIndex(this.instructionIds[this.round], BoxingCanvas.getInstance().fontLarge, BoxingCanvas.getInstance().getWidth() - 10);
        }

    }

    private void nextRound() {
        // nextRound runs only from tick while roundActive is true, so round increases by exactly
        // one per completed round.
        ++this.round;
        // lastRound is inclusive. Once round passes it, the drill ends and phase returns to -1.
        // drawHud indexes instructionIds by round only while roundActive, so the out-of-range round
        // is never read.
        if (this.round > this.lastRound) {
            BoxingCanvas.getInstance().wrapStringIndex(99, BoxingCanvas.getInstance().fontLarge, BoxingCanvas.getInstance().getWidth() - 10);
            this.phase = -1;
            this.roundActive = false;
        } else {
            this.blocking = false;
            this.blockCount = 0;
            this.countering = false;
            this.counterCount = 0;
            this.clinching = false;
            this.clinchCount = 0;
            this.specialBlow = false;
            this.specialBlowCount = 0;
            this.catchingBreath = false;
            this.breathCount = 0;
            // Unlike startRound, each new round also calls player.resetFighter before clearing the
            // round statistics.
            this.player.resetFighter();
            this.player.clearRoundStats();
            this.opponent.clearRoundStats();
            this.panelSlideTime = 0L;
            if (this.round == 6) {
                BoxingCanvas.getInstance().wrapStringIndex(this.instructionIds[this.round], BoxingCanvas.getInstance().fontLarge, BoxingCanvas.getInstance().getWidth() - 5 - 63);
            } else {
                BoxingCanvas.getInstance().wrapStringIndex(this.instructionIds[this.round], BoxingCanvas.getInstance().fontLarge, BoxingCanvas.getInstance().getWidth() - 10);
            }

        }
    }

    private void drawFrame(Graphics g, int x, int y, int width, int height) {
        // Draws three nested rectangles, each inset 1 pixel with width and height 2 smaller. The
        // outer and inner use one colour, with a different colour between them.
        g.setColor(15765006);
        g.drawRect(x, y, width, height);
        g.setColor(16763674);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(15765006);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
    }
}
