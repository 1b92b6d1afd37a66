import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;

/**
 * Scene 1, the bout between the two boxers of the canvas Track. Stages: 0 loaded, 7 round start,
 * 4 live, 5 knockdown count, 6 between rounds, 8 result, 20 leave.
 */
public final class FightScene extends GameThread {

    // Length of a round in ms of fight time; the clock stops during a knockdown count.
    private static final int ROUND_TIME = 60000;
    // The referee's count, one to ten, in the order loadExtraAssets loads them
    private static final int[] COUNT_SOUNDS = {1074, 1079, 1078, 1072, 1071, 1076, 1075, 1070, 1073, 1077};

    private Boxer player;
    private Boxer cpu;
    // The player's key handling, shared with the training scene
    private SceneSparring control;

    private AffineTrans cameraTrans;
    private TransformAnimator camera;

    /**
     * Milliseconds of camera shake left. It may drop below 0 before the next tick resets the
     * offset.
     */
    private int shakeTime;
    /**
     * 0 until the first round starts; stage 7 raises it to 1.
     */
    private int round;
    private int rounds;
    /**
     * Fight time of the current round in ms. It grows only in stage 4.
     */
    private long clock;
    private long countMs;
    // The boxer who went down, set by onKnockdown; null while both are up
    private Boxer down;
    private Boxer winner;
    private boolean knockout;

    public FightScene() {
        this.cameraTrans = new AffineTrans();
        this.camera = new TransformAnimator();
        this.camera.setTransform(this.cameraTrans);
        this.control = new SceneSparring(BoxingCanvas.sprites);
    }

    public final void init() {
        BoxingCanvas.log("FightScene.start()");
        // While finished is false the canvas paints the VS screen from the same Track and shows
        // loadProgress as the loading progress.
        super.loadProgress = 1;
        Track track = BoxingCanvas.getInstance().bout;
        this.rounds = track.rounds;
        this.player = track.beginWith(this);
        super.loadProgress = 30;
        this.cpu = track.endWith(this);
        super.loadProgress = 60;
        // The boxers are shared with the other scenes, so the last bout's counts are cleared.
        this.player.reset();
        this.player.resetFighter();
        this.player.setPlayerControlled();
        this.player.setViewCenter(BoxingCanvas.getInstance().getWidth() >> 1, BoxingCanvas.getInstance().getHeight() >> 1);
        this.player.setPerspective(1500, 32766, 572);
        this.cpu.reset();
        this.cpu.resetFighter();
        this.cpu.setCpuControlled();
        this.cpu.setViewCenter(BoxingCanvas.getInstance().getWidth() >> 1, BoxingCanvas.getInstance().getHeight() >> 1);
        this.cpu.setPerspective(1500, 32766, 572);
        // The boxers are linked both ways; the knockdown stage moves down.opponent to its corner.
        this.player.opponent = this.cpu;
        this.cpu.opponent = this.player;
        this.player.damageEnabled = true;
        this.cpu.damageEnabled = true;
        this.control.player = this.player;
        this.control.opponent = this.cpu;
        super.loadProgress = 70;
        BoxingCanvas.getInstance().loadBonusAssets();
        super.loadProgress = 80;
        BoxingCanvas.getInstance().loadExtraAssets();
        super.loadProgress = 90;
        super.finished = true;
        // Stage 0 and its soft keys are set before active, so the first tick starts from stage 0.
        this.onFinished(0);
        super.active = true;
        BoxingCanvas.log("end start");
        super.loadProgress = 100;
    }

    public final void release() {
        this.player = null;
        this.cpu = null;
        this.down = null;
        this.winner = null;
        this.control = null;
        this.cameraTrans = null;
    }

    /**
     * Boxer's knockdown report, made before the victim enters state 24 and while the attacker's
     * update still runs, so only the victim is noted here: true means the player went down.
     */
    public final void onKnockdown(boolean playerDown, int fallAction) {
        this.down = playerDown ? this.player : this.cpu;
    }

    public final void onStagger() {
        // A second stagger restarts the 500 ms of shake rather than adding to it.
        this.shakeTime = 500;
        BoxingCanvas.getInstance().vibrate();
    }

    public final void tick(long delta) {
        if (super.active) {
            super.stageTime += delta;
            if (this.shakeTime > 0) {
                // A new random offset is drawn each tick, from -32768 to 32767.
                this.camera.setOffset(0, 0, 0, 0, BoxingCanvas.random.nextInt(65536) - 32768, 0);
                this.shakeTime = (int) (this.shakeTime - delta);
            } else {
                this.camera.resetOffset();
            }

            // Only the result screen starts a fade; its end leaves the scene.
            if (BoxingCanvas.getInstance().isFadeFinished()) {
                BoxingCanvas.getInstance().reverseFade();
                this.onFinished(20);
                return;
            }

            // Stage 8 has no case here; the result screen only waits for a key in onEvent.
            switch (super.stage) {
                case 0:
                    // The loading screen does not touch the boxers, so the first round can set
                    // their stats.
                    this.onFinished(7);
                    break;
                case 4:
                    this.control.charge(delta);
                    this.player.update(delta);
                    // The AI would pull a downed boxer back into the fight, so it only runs while
                    // both are up.
                    if (this.down == null && !this.player.isDownState() && !this.cpu.isDownState()) {
                        this.cpu.updateAi(delta);
                    }

                    this.cpu.update(delta);
                    this.clock += delta;
                    // The knockdown is checked before the bell, so a knockdown in the last tick of
                    // the round still goes to the count.
                    if (this.down != null) {
                        this.onFinished(5);
                    } else if (this.clock >= ROUND_TIME) {
                        this.onFinished(6);
                    }
                    break;
                case 5:
                    this.player.update(delta);
                    this.cpu.update(delta);
                    // State 24 is the fall, and the count waits for its animation to end.
                    if (this.down.state == 24 && !this.down.isAnimating()) {
                        // The fall has ended: the count starts and the other boxer goes to a
                        // neutral corner.
                        this.down.setState(26);
                        // The two neutral corners mirror each other, and which one is used depends
                        // on who went down.
                        this.down.opponent.resetPosition(this.down == this.cpu ? -524288 : 524288, this.down == this.cpu ? 524288 : -524288);
                    } else if (this.down.state == 0) {
                        // Up again (25, then 0): both face each other and the round goes on.
                        this.down.opponent.setState(0);
                        this.player.syncOpponentOffset();
                        this.cpu.syncOpponentOffset();
                        this.down = null;
                        this.onFinished(4);
                    } else if (Boxer.isSpecialState(this.down)) {
                        // The second is taken before delta is added, so a count sound plays as
                        // each whole second is crossed. 990 ms plus a 30 ms tick gives 1020 and
                        // plays COUNT_SOUNDS[0]. A tick that crosses two seconds plays only one
                        // sound, and second < 10 keeps the index in range.
                        int second = (int) (this.countMs / 1000L);
                        this.countMs += delta;
                        if (this.countMs / 1000L > second && second < 10) {
                            BoxingCanvas.soundManager.startSound(COUNT_SOUNDS[second]);
                        }

                        this.down.checkCount(this.countMs);
                        // Ten seconds down is a knockout.
                        if (this.countMs >= 10000L && (this.down.state == 26 || this.down.state == 27)) {
                            this.winner = this.down.opponent;
                            this.knockout = true;
                            this.onFinished(8);
                        }
                    }
                    break;
                case 6:
                    this.player.update(delta);
                    this.cpu.update(delta);
                    if (super.stageTime > 3000L) {
                        // After 3 s between rounds comes the next round, or the result after the
                        // last round.
                        this.onFinished(this.round < this.rounds ? 7 : 8);
                    }
                    break;
                case 7:
                    this.player.update(delta);
                    this.cpu.update(delta);
                    // The round starts after 1.5 s of introduction.
                    if (super.stageTime > 1500L) {
                        this.player.resetForRound();
                        this.cpu.resetForRound();
                        this.onFinished(4);
                    }
                    break;
            }

            // The result screen has no 3D scene, so the camera stays still.
            if (super.stage != 8) {
                BoxingCanvas.updateCamera(false, this.player, this.cpu, this.camera);
                this.camera.updatePose(delta);
            }
        }
    }

    public final void draw(Graphics g) {
        if (super.active) {
            BoxingCanvas canvas = BoxingCanvas.getInstance();
            int w = canvas.getWidth();
            if (super.stage == 8) {
                this.drawResult(g, canvas, w);
            } else {
                Graphics3D g3d = BoxingCanvas.g3d;
                g.setColor(3289397);
                g.fillRect(0, 0, w, canvas.getHeight());
                g3d.bind(g);
                // The scene figures are flushed before the boxers are drawn over them.
                BoxingCanvas.renderFigures(this.cameraTrans);
                g3d.flush();
                this.player.render(g3d, this.cameraTrans);
                this.cpu.render(g3d, this.cameraTrans);
                g3d.flush();
                g3d.release(g);
                // HUD: health over energy for each boxer, the player on the left, the clock
                // between them.
                g.setColor(0);
                g.fillRect(0, 0, w, 16);
                drawBar(g, 3, 2, this.player.getGuardLevel(), this.player.getGuardMax(), 16716800);
                drawBar(g, 3, 9, this.player.energy, this.player.getMaxEnergy(), 16763674);
                drawBar(g, w - 59, 2, this.cpu.getGuardLevel(), this.cpu.getGuardMax(), 16716800);
                drawBar(g, w - 59, 9, this.cpu.energy, this.cpu.getMaxEnergy(), 16763674);
                canvas.fontLarge.drawString(g, BoxingCanvas.formatTime(ROUND_TIME - this.clock), w >> 1, 2, Graphics.TOP | Graphics.HCENTER);
                // The count is shown from 1 on; the first second has no number.
                if (super.stage == 5 && this.countMs >= 1000L) {
                    canvas.fontLarge.drawString(g, String.valueOf(this.countMs / 1000L), w >> 1, canvas.getHeight() >> 2, Graphics.TOP | Graphics.HCENTER);
                }
            }

            canvas.paintSoftKeys(g);
            if (super.stage != 8) {
                canvas.fontLarge.drawString(g, canvas.getString(160) + " " + this.round, w >> 1, canvas.getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * The winner, how he won, and the punches each boxer landed and threw by type, with the
     * knockdowns each scored.
     */
    private void drawResult(Graphics g, BoxingCanvas canvas, int w) {
        BoxingCanvas.sprites.drawFrame(g, 0, 0, 0, 0);
        canvas.fontLarge.drawString(g, this.winner.getFullName(), w >> 1, 16, Graphics.TOP | Graphics.HCENTER);
        canvas.drawString(g, this.knockout ? 161 : 162, canvas.fontLarge, w >> 1, 30, Graphics.TOP | Graphics.HCENTER);
        // The player's figures stand in the middle column, under his name on the left.
        canvas.fontLarge.drawString(g, this.player.getLastName(), 4, 50, Graphics.TOP | Graphics.LEFT);
        canvas.fontLarge.drawString(g, this.cpu.getLastName(), w - 4, 50, Graphics.TOP | Graphics.RIGHT);
        for (int p = 0; p < 6; ++p) {
            canvas.drawString(g, 49 + p, canvas.fontLarge, 4, 64 + p * 12, Graphics.TOP | Graphics.LEFT);
            // Each punch type shows landed/thrown. The player's column is at w - 66 and the
            // opponent's is at the right edge.
            canvas.fontLarge.drawString(g, this.player.getPunchStat(p, 0) + "/" + this.player.getPunchStat(p, 1), w - 66, 64 + p * 12, Graphics.TOP | Graphics.HCENTER);
            canvas.fontLarge.drawString(g, this.cpu.getPunchStat(p, 0) + "/" + this.cpu.getPunchStat(p, 1), w - 4, 64 + p * 12, Graphics.TOP | Graphics.RIGHT);
        }

        canvas.drawString(g, 74, canvas.fontLarge, 4, 138, Graphics.TOP | Graphics.LEFT);
        // The columns hold the knockdowns each boxer scored. Boxer counts a knockdown on the one
        // who went down, so the two boxers are swapped here.
        canvas.fontLarge.drawString(g, String.valueOf(this.cpu.knockdowns), w - 66, 138, Graphics.TOP | Graphics.HCENTER);
        canvas.fontLarge.drawString(g, String.valueOf(this.player.knockdowns), w - 4, 138, Graphics.TOP | Graphics.RIGHT);
    }

    private static void drawBar(Graphics g, int x, int y, int value, int max, int color) {
        g.setColor(15765006);
        g.drawRect(x, y, 56, 5);
        if (value > 0) {
            g.setColor(color);
            // The inner width is 55 px inside a 56 px frame, so 30 of 60 gives 27 px. The product
            // is taken in long.
            g.fillRect(x + 1, y + 1, (int) (55L * value / max), 4);
        }
    }

    public final void onEvent(int keyState, int keyAction) {
        if (!BoxingCanvas.getInstance().mPaintFade && super.active && !super.stopped) {
            // Key action 64 opens the menu in any stage; the soft keys of stages 0 and 8 carry it.
            if (keyAction == 64) {
                BoxingCanvas.getInstance().resetKeyAction();
                BoxingCanvas.getInstance().openMenu();
            } else if (super.stage == 4) {
                this.control.control(keyState);
            } else if (super.stage == 8 && super.stageTime > 1000L && ((keyState & 4128) != 0 || keyAction == 2)) {
                // The result stays a second, so the punches pressed as the bout ends do not skip it.
                BoxingCanvas.getInstance().startFadeIn(0, 8, 96);
            }
        }
    }

    public final void onFinished(int newStage) {
        switch (newStage) {
            case 0:
                BoxingCanvas.getInstance().setSoftKeys(-1, 64);
                break;
            case 5:
                // Each knockdown starts its own count from 0.
                this.countMs = 0L;
                break;
            case 6:
                // The bell ends the round; both rest in their corners and get some energy back.
                BoxingCanvas.soundManager.startSound(1000);
                this.player.recoverEnergy();
                this.cpu.recoverEnergy();
                this.player.clearRoundStats();
                this.cpu.clearRoundStats();
                this.player.resetPosition(-524288, -524288);
                this.cpu.resetPosition(524288, 524288);
                break;
            case 7:
                // updateStats runs once on the final stats, which the loading screen does not
                // replace.
                if (this.round == 0) {
                    this.player.updateStats();
                    this.cpu.updateStats();
                }

                // Round numbers start at 1; the round label and the stage 6 check read this.
                ++this.round;
                this.clock = 0L;
                // Both boxers start facing each other, with headings and positions mirrored.
                this.player.setHeading(5898240);
                this.player.setPosition(-327680, 0);
                this.cpu.setHeading(-5898240);
                this.cpu.setPosition(327680, 0);
                this.player.startRound();
                this.cpu.startRound();
                BoxingCanvas.soundManager.startSound(1000);
                break;
            case 8:
                // A bout that goes the distance is won by more knockdowns scored, then by more
                // damage dealt; a tie goes to the opponent.
                if (this.winner == null) {
                    this.winner = this.cpu.knockdowns > this.player.knockdowns || this.cpu.knockdowns == this.player.knockdowns && this.cpu.getPunchStat(-1, 6) > this.player.getPunchStat(-1, 6) ? this.player : this.cpu;
                }

                BoxingCanvas.getInstance().setSoftKeys(2, 64);
                break;
            case 20:
                if (BoxingCanvas.getInstance().bout.isCareerFight()) {
                    this.writeCareer();
                    BoxingCanvas.getInstance().switchScene(6, 7);
                } else {
                    BoxingCanvas.getInstance().switchScene(0, BoxingCanvas.getInstance().returnStage);
                }
                // Returning here skips the stage change below; the scene switch takes over and the
                // stage stays 8.
                return;
        }

        // Every stage change clears the keys, so a press made in the old stage does not act in the
        // new one.
        super.stage = newStage;
        super.stageTime = 0L;
        BoxingCanvas.getInstance().resetKeyState();
        BoxingCanvas.getInstance().resetKeyAction();
    }

    /**
     * A career fight's result goes into the saved career: record, punch statistics, purse, rank,
     * and promotion after a title win. The career screen's stage 7 then takes it.
     */
    private void writeCareer() {
        GameSettings gs = BoxingCanvas.getInstance().gameSettings;
        Track t = BoxingCanvas.getInstance().bout;
        boolean won = this.winner == this.player;
        // Six punch types by landed, thrown and damage, the same shape as statTable.
        int[][] stats = new int[6][3];
        this.player.getPunchStats(stats);
        for (int p = 0; p < 6; ++p) {
            for (int f = 0; f < 3; ++f) {
                gs.statTable[p][f] += stats[p][f];
            }
        }

        // Boxer counts the knockdowns it suffered, so the player's scored ones are the opponent's.
        gs.knockdowns += this.cpu.knockdowns;
        // This is set on a win or a loss; upgradeDue is set only on a win.
        gs.resultPending = true;
        gs.upgradeDue = won;
        if (won) {
            ++gs.wins;
            if (this.knockout) {
                ++gs.knockouts;
            }

            gs.money += t.purse;
            // A lower rank is better, so the best rank reached is kept.
            if (t.rank < gs.rank) {
                gs.rank = t.rank;
            }

            if (t.titleFight) {
                // A title win promotes to the next tier and keeps the tiers already reached.
                if (!gs.ladderMode) {
                    gs.ladderMode = true;
                } else if (!gs.bossMode) {
                    gs.bossMode = true;
                } else {
                    gs.finalMode = true;
                }

                // A new tier starts at rank 999, with no opponents beaten and the first opponent
                // selected.
                gs.rank = 999;
                gs.clearBeaten();
                gs.selectedFighter = 0;
            } else {
                gs.setBeaten(gs.selectedFighter);
            }
        } else {
            ++gs.losses;
        }

        // One save after all the changes, so the record holds the whole result.
        gs.save();
    }
}
