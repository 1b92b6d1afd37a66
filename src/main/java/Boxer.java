/*
 * Models one boxer in the ring: its scaled stats, energy and guard meters, ring position and
 * facing, punch tables, and the body, head and sweat particles drawn for it. Control runs through
 * a numbered state machine. setState enters a state and starts the matching action on both the
 * body and head animation players, and update(delta) advances timers, regenerates energy and
 * guard, then dispatches to a per-state handler that moves the boxer or leaves the state when its
 * animation ends. Punches flow from handleCommand or updateAi into throwPunch; updateAttack
 * resolves them at the impact event through the opponent's takePunch and charges the attacker's
 * energy on land, block or miss. Two boxers are linked through opponent and read and set each
 * other's state, so opponent and scene must be set before update, takePunch or movement run, and
 * run must load the figures and players first.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class Boxer implements Runnable {
  /**
   * Static two-element buffer shared by every Boxer; syncOpponentOffset writes the vector to the
   * opponent into it just before turning, so its contents only matter within that call.
   */
  private static int[] scratch = new int[2];

  /**
   * Active fighter stats; copyStats replaces them wholesale and updateStats rescales them in
   * place, and damage, reach, guard and AI weights are all read from here.
   */
  private FighterStats stats = new FighterStats();
  /**
   * Milliseconds gathered since the last decision; handleCommand and updateAi act only once it
   * reaches stats.attackDelay, then zero it.
   */
  private long idleTimer;
  private int characterIndex;
  /**
   * Current energy ceiling; it starts at the full tank (stamina << 16), reduceStamina wears it
   * down to no less than a quarter of getMaxEnergy, and recoverEnergy raises it again.
   */
  public int maxEnergy;
  /**
   * Current energy, held between 0 and maxEnergy; scaleByEnergy uses it to scale punch damage and
   * applyAnimDamping to scale punch speed.
   */
  public int energy;
  /**
   * Energy price of the punch in flight, set by throwPunch. onPunchLanded, onPunchBlocked,
   * finishPunch and endPunch each charge it and then zero it, so a cost is not charged twice.
   */
  private int punchCost;
  /**
   * Regeneration factor set to energy × 13107 from a full tank, so a boxer with more stamina also
   * refills more per millisecond.
   */
  private int regenRate;
  /**
   * Milliseconds left of the cooldown started by enterCooldown; while it is above zero throwPunch
   * charges no energy, and startRecovery zeroes it.
   */
  private long cooldown;
  /**
   * Stun countdown in milliseconds, -1 when inactive; startRecovery sets 16000, update counts it
   * down, and clearStun runs once it goes negative.
   */
  private int stunTimer;
  /**
   * Countdown to the next guard tick in regenGuard; it is -1 after reset, so the first eligible
   * frame ticks at once.
   */
  private int guardTimer;
  /**
   * Starting guard, chin × 10 + 50; guardCap, the cap floor and the knock-down rise time all
   * derive from it.
   */
  private int baseGuard;
  /**
   * Highest value the guard can regenerate to; applyHit recomputes it below baseGuard from
   * knockdowns and damage received, with a floor.
   */
  private int guardCap;
  /**
   * Current guard. 50 is the threshold: from 1 to 50 the boxer counts as guard-low, takePunch
   * staggers on crossing 50 from above, and reaching 0 from 50 or under leads to a knockdown or to
   * the guard being held at 1.
   */
  private int guard;

  /**
   * Facing in the units setHeading takes; setDirectionVector derives it from a vector, and render
   * converts it into the figure's Y rotation.
   */
  private int heading;
  /**
   * Ring coordinates; render places x into m03 and y into m23 of the transform.
   */
  private int[] position;
  /**
   * Unit facing vector along which moveByDelta steps; reset writes (0, 65536) before setHeading(0)
   * recomputes it.
   */
  private int[] direction;
  /**
   * Ring limits (this and maxBounds); moveByDelta clamps position to them and isOutOfBounds is
   * true on touching any of them.
   */
  private int[] minBounds;
  private int[] maxBounds;

  /**
   * Combo step of punch types 0 and 1, raised by endPunch. It selects the combo animation in
   * states 4 and 10 and multiplies damage and cost in throwPunch. throwPunch resets it to 0 once
   * it reaches 4, and update clears it when comboTimer reaches 1000 ms.
   */
  public byte comboCount;
  /**
   * Milliseconds since this boxer was last hit; frozen while in state 24 and zeroed by the hit
   * reaction and knockdown entries.
   */
  private long timeSinceHit;
  /**
   * Milliseconds since a punch of type 0 or 1 started or since a punch landed; update lets it
   * climb to 1000 and clears comboCount at that point.
   */
  private long comboTimer;
  public int state;
  public long stateTime;
  /**
   * The move this boxer is throwing; active stays true until the hit is resolved or the punch
   * ends, which keeps one punch from resolving twice.
   */
  public final Motion currentMove;
  /**
   * The guard side the boxer returns to after punches and reactions; raiseGuard, lowerGuard and
   * guard-specific state entries set it.
   */
  private boolean highGuard;
  /**
   * knockdowns counts every knockdown and feeds the rise time, knockdown time and guard cap;
   * knockdownCount is cleared by startRound and resetForRound.
   */
  public byte knockdowns;
  public byte knockdownCount;
  /**
   * Landed blows of types 12 and 13, counted in onPunchLanded instead of the punch tables.
   */
  public byte hitCount;
  /**
   * Linked boxer; punches, clinches and movement read and set its state and position directly.
   */
  public Boxer opponent;
  public GameThread scene;
  public FigureLayout layout = new FigureLayout();
  public Texture skin;
  public Figure figure;
  public Figure headFigure;
  public Effect3D effect = new Effect3D();
  public AnimPlayer animPlayer;
  public AnimPlayer headAnimPlayer;
  public AffineTrans transform = new AffineTrans();
  public ActionTable actionTable;
  public ActionTable headActionTable;
  private static AffineTrans tempTransform = new AffineTrans();
  public boolean visible = true;
  private int renderLeft;
  private int renderTop;
  /**
   * AI strategy chosen in updateAi, 0 to 4; setAttackStyle maps anything outside that range to 0.
   */
  public byte attackStyle;
  /**
   * Step within the current attackStyle; setAttackStyle restarts it at 0.
   */
  public byte aiSubState;
  /**
   * Queued punches: handleCommand uses these to back off or close to the right distance, then
   * throws types 6 or 8 (hookPending) or 7 or 9 (uppercutPending) on the next command 6.
   */
  private boolean hookPending;
  private boolean uppercutPending;
  /**
   * Chase mode in updateAi, a burst of chaseCount punches of type 0 or 1; a punch received in
   * takePunch cancels it.
   */
  private boolean chasing;
  /**
   * Set by takePunch when this boxer counters; style 1 in updateAi consumes it to follow up with a
   * punch.
   */
  private boolean counterPending;
  private int chaseCount;
  /**
   * Milliseconds the boxer needs to rise, rolled on entering state 26 and read by checkCount.
   */
  private int riseTime;
  /**
   * AI countdowns: waitTimer paces pauses within a style, decisionTimer times guard switches, and
   * thinkTimer times style changes.
   */
  private int waitTimer;
  private int decisionTimer;
  private int thinkTimer;
  /**
   * Lets updateAi reconsider its style after 2000 ms instead of 4000 ms; each style step sets or
   * clears it.
   */
  private boolean canChangeStyle;
  /**
   * Limits the mat sound to once per fall; entering state 24 clears it.
   */
  private boolean matSoundPlayed;
  public boolean playerControlled;
  /**
   * Movement flags: the walking handlers keep stepping while advancing or retreating is set and
   * drop to an idle state once it is cleared. stalled marks a boxer whose guard just crossed 50
   * and is cleared when its reaction ends.
   */
  public boolean advancing;
  public boolean retreating;
  public boolean stalled;
  /**
   * Set by startClinch; makes isHoldingClinch true while a clinch state lasts and lets moveByDelta
   * push into contact.
   */
  private boolean clinching;
  /**
   * Set on entering state 53; updateBackOff keeps pushing back from contact while it is set, and
   * entering state 0 or 1 clears it.
   */
  private boolean backingOff;
  /**
   * Playback speed used during the active phase of the countered animation; the state 61 entry
   * sets it from the punch type and defense.
   */
  private short counteredSpeed;
  public boolean characterLoaded;
  /**
   * Milliseconds during which tryAttack and tryRetreat refuse to start walking; handleCommand sets
   * 800 when it stops short for a queued punch.
   */
  private int lockTimer;
  /**
   * When false, applyHit leaves guard, cap and damage stats untouched, while reactions still play.
   */
  public boolean damageEnabled;
  /**
   * Names indexed by characterIndex to build the head mesh and texture file names; index 10 uses
   * the head figure loaded by id instead.
   */
  private String[] boxerNames = new String[]{"delahoya", "hopkins",
      "winky", "toney", "ward", "royjones", "paquiao", "barrera",
      "gatti", "hatton", "carrerguy"};
  /**
   * Six punch slots by three fields (landed, thrown, damage). Fields 0 and 1 count this boxer's
   * own punches, while field 2 is filled by applyHit with damage this boxer received. punchTally
   * holds the same for the current round only.
   */
  public int[][] punchStats;
  public int[][] punchTally;
  /**
   * Particle emitter that takePunch bursts on hits and render draws with the figure.
   */
  private Particles sweat;

  /**
   * Allocates the arrays before reset, which writes into them. sweat is still null during that
   * reset call, so reset skips its particle step, and the animation players are not created until
   * run.
   */
  public Boxer(int index) {
    this.currentMove = new Motion();
    this.position = new int[2];
    this.direction = new int[2];
    this.minBounds = new int[2];
    this.maxBounds = new int[2];
    this.punchStats = new int[6][3];
    this.punchTally = new int[6][3];
    System.gc();
    this.characterIndex = index;
    this.layout.setPerspective(1500, 32766, 572);
    this.reset();
    // Placeholder stats exist before changeCharacter sets a character.
    copyStats(this, new FighterStats());
    // Emitter settings; setPlayerControlled and setCpuControlled later mirror its direction by
    // side, and takePunch moves the origin before each burst.
    this.sweat = new Particles("sweat.bmp");
    this.sweat.setDirection(0, 49152, 0);
    this.sweat.setSpeedRange(32768, 65536);
    this.sweat.setSpread(24576, 24576, 24576);
    this.sweat.setOrigin(0, 50000, 0);
    this.sweat.setCenter(BoxingCanvas.getInstance().getWidth() >> 1,
        BoxingCanvas.getInstance().getHeight() >> 1);
    this.sweat.setPerspective(1500, 32766, 572);
    this.sweat.renderFlags = 48;
    System.gc();
  }

  /**
   * Returns per-bout fields to their start values: timers off, centred at the origin facing
   * heading 0, guard up, counters and both punch tables cleared, and player-controlled. Energy,
   * guard and stats are left for updateStats or resetFighter. If run has already created the
   * animation players, both restart the looping action 0 at speed 80.
   */
  public final void reset() {
    scratch[0] = 0;
    scratch[1] = 0;
    this.idleTimer = 0L;
    this.stunTimer = -1;
    this.guardTimer = -1;
    this.heading = 0;
    this.position[0] = 0;
    this.position[1] = 0;
    this.direction[0] = 0;
    this.direction[1] = 65536;
    // Square ring, ±688128 on both axes, centred at the origin.
    this.minBounds[0] = -688128;
    this.minBounds[1] = -688128;
    this.maxBounds[0] = 688128;
    this.maxBounds[1] = 688128;
    this.comboCount = 0;
    this.timeSinceHit = -1L;
    this.comboTimer = -1L;
    this.state = 0;
    this.stateTime = 0L;
    this.highGuard = true;
    this.knockdowns = 0;
    this.knockdownCount = 0;
    this.hitCount = 0;
    this.attackStyle = 0;
    this.aiSubState = 0;
    this.hookPending = false;
    this.uppercutPending = false;
    this.chasing = false;
    this.counterPending = false;
    this.chaseCount = 0;
    this.riseTime = 0;
    this.waitTimer = 0;
    this.decisionTimer = 0;
    this.thinkTimer = 0;
    this.canChangeStyle = true;
    this.matSoundPlayed = false;
    this.playerControlled = true;
    this.advancing = false;
    this.retreating = false;
    this.stalled = false;
    this.clinching = false;
    this.backingOff = false;
    this.counteredSpeed = 80;
    this.characterLoaded = false;
    this.effect.setTransparency(false);
    this.effect.setShading(0);
    this.lockTimer = 0;
    this.damageEnabled = true;

    for(int punch = 5; punch >= 0; --punch) {
      for(int field = 2; field >= 0; --field) {
        this.punchStats[punch][field] = 0;
        this.punchTally[punch][field] = 0;
      }
    }

    if(this.sweat != null) {
      this.sweat.reset();
    }

    this.visible = true;
    this.setPosition(0, 0);
    this.setHeading(0);
    this.setRenderOffset(0, 0);
    this.setViewCenter(BoxingCanvas.getInstance().getWidth() >> 1,
        BoxingCanvas.getInstance().getHeight() >> 1);
    this.setPerspective(1500, 32766, 572);
    if(this.animPlayer != null) {
      AnimPlayer.setSpeed(this.animPlayer, 80);
      AnimPlayer.play(this.animPlayer, 0, true, true);
    }

    if(this.headAnimPlayer != null) {
      AnimPlayer.setSpeed(this.headAnimPlayer, 80);
      AnimPlayer.play(this.headAnimPlayer, 0, true, true);
    }

  }

  /**
   * Maps each 0 to 100 stat onto 15 to 100 in place with 15 + 85 × value / 100. Example: stamina
   * 60 becomes 15 + 51 = 66. Because it writes back into stats, a second call rescales the already
   * scaled values again.
   */
  public final void updateStats() {
    this.stats.stamina = 15 + 85 * this.stats.stamina / 100;
    this.stats.chin = (short)(15 + 85 * this.stats.chin / 100);
    this.stats.power = (short)(15 + 85 * this.stats.power / 100);
    this.stats.defense = (short)(15 + 85 * this.stats.defense / 100);
    this.stats.handSpeed = (short)(15 + 85 * this.stats.handSpeed / 100);
    // Energy and its ceiling are the scaled stamina shifted left 16, so stamina 66 gives 4325376.
    // Stamina 0 is read as 1 so the tank is never empty, since applyAnimDamping and scaleByEnergy
    // divide by getMaxEnergy.
    this.energy = (this.stats.stamina == 0 ? 1 : this.stats.stamina) << 16;
    this.maxEnergy = (this.stats.stamina == 0 ? 1 : this.stats.stamina) << 16;
    // Example: chin 40 gives baseGuard 450, and guard and guardCap both start there.
    this.baseGuard = this.stats.chin * 10 + 50;
    this.guard = this.baseGuard;
    this.guardCap = this.baseGuard;
    // Computed from the freshly filled tank, so the regeneration factor follows stamina.
    this.regenRate = MathUtil.multiply(this.energy, 13107);
    if(!this.playerControlled && BoxingCanvas.getInstance().isCareerMode()) {
      // The CPU's boxer reacts a second slower, and only in career mode.
      this.stats.reactionDelay += 1000;
    }
  }

  private static final void copyStats(Boxer boxer, FighterStats source) {
    boxer.stats = source.copy();
    System.gc();
  }

  /**
   * Loads the body and head figures, their action tables and the skin texture, creates one
   * animation player per figure and starts action 0 on both, then enters state 0. Several methods,
   * such as playAnim, seekAnim and parts of setState and takePunch, pass animPlayer and
   * headAnimPlayer on without a null check, and those players are first created here.
   */
  public final synchronized void run() {
    this.idleTimer = 0L;
    this.hitCount = 0;
    System.gc();
    this.figure = BoxingCanvas.resourceLoader.loadFigure(1012);
    System.gc();
    this.headFigure = BoxingCanvas.resourceLoader.loadFigure(1039);
    System.gc();
    this.actionTable = BoxingCanvas.resourceLoader.loadActionTable(1013);
    System.gc();
    this.headActionTable = BoxingCanvas.resourceLoader.loadActionTable(1040);
    System.gc();
    this.skin = BoxingCanvas.resourceLoader.loadTexture(1097, true);
    System.gc();
    this.figure.setTexture(this.skin);
    System.gc();
    this.headFigure.setTexture(this.skin);
    System.gc();
    if(this.figure == null) {
      BoxingCanvas.log("mThisFigure == null");
    }

    System.gc();
    this.animPlayer = BoxingCanvas.models.createAnimPlayer(0, this.figure, this.actionTable);
    this.headAnimPlayer = BoxingCanvas.models.createAnimPlayer(0, this.headFigure, this.headActionTable);
    System.gc();
    if(this.animPlayer == null) {
      BoxingCanvas.log("mAnimPlayer3D == null");
    }

    AnimPlayer.play(this.animPlayer, 0, true, true);
    AnimPlayer.play(this.headAnimPlayer, 0, true, true);
    System.gc();
    this.setState(0);
  }

  /**
   * Applies a character and outfit. The comparisons below read the stats stored by the previous
   * call, so copyStats has to stay last; moved earlier, every outfit check would compare equal and
   * only a character change would rebuild the skin.
   */
  public final void changeCharacter(int index, FighterStats newStats) {
    if(newStats == null) {
      BoxingCanvas.log("b == null");
    }

    boolean characterChanged = false;
    if(this.characterIndex != index) {
      characterChanged = true;
    }

    this.characterIndex = index;
    // The skin is rebuilt when an outfit item or the character changes. The head is reloaded only
    // when the character changes.
    if(characterChanged || newStats.skinStyle != this.stats.skinStyle || newStats.trunksStyle != this.stats.trunksStyle || newStats.gloveStyle != this.stats.gloveStyle || newStats.shoeStyle != this.stats.shoeStyle) {
      this.skin = buildSkin(ItemTable.getSkinPaletteId(newStats.skinStyle), ItemTable.getGlovePaletteId(newStats.gloveStyle), ItemTable.getTrunksPaletteId(newStats.trunksStyle), ItemTable.getShoePaletteId(newStats.shoeStyle), BoxingCanvas.resourceLoader);
      System.gc();
      // Character 10 wears the head figure loaded by id 1039 with the composed skin, reloading
      // that figure only on switching to it; every other character gets its own head mesh and head
      // texture named from boxerNames.
      if(this.characterIndex == 10) {
        if(characterChanged) {
          System.gc();
          this.headFigure = BoxingCanvas.resourceLoader.loadFigure(1039);
          System.gc();
        }

        this.headFigure.setTexture(this.skin);
      } else if(characterChanged) {
        System.gc();
        this.headFigure = BoxingCanvas.resourceLoader.loadFigure("head_" + this.boxerNames[this.characterIndex] + ".mbac");
        this.headFigure.setTexture(BoxingCanvas.resourceLoader.loadTexture("head_" + this.boxerNames[this.characterIndex] + ".bmp", true));
        System.gc();
      }

      this.figure.setTexture(this.skin);
      System.gc();
    }

    // The head player is pointed at the current head figure on every call, since the branch above
    // may have just replaced it.
    AnimPlayer.setFigure(this.headAnimPlayer, this.headFigure);
    System.gc();
    this.characterLoaded = true;
    copyStats(this, newStats);
    System.gc();
  }

  /**
   * Per-frame step driven by elapsed milliseconds. The order matters: timers advance first, then
   * the stun countdown or guard regeneration, then both animation players, then energy and
   * down-time guard recovery, and only then the per-state handler, which reads the animation
   * events and timers just updated and may change state.
   */
  public final void update(long delta) {
    this.sweat.update((int)delta);
    // State 63 skips all timers, regeneration and handlers; only stateTime and the animation
    // advance there.
    if(this.state == 63) {
      this.updateKnockedDown(delta);
    } else {
      if(this.state != 24) {
        this.timeSinceHit += delta;
      }

      // The combo timer counts only up to 1000 ms. Crossing that clears comboCount once, and it
      // then stays at or above 1000 until a new punch of type 0 or 1 or a landed punch sets it to
      // 0. Example: 950 plus a delta of 60 gives 1010 and the combo resets.
      if(this.comboTimer < 1000L) {
        this.comboTimer += delta;
        if(this.comboTimer >= 1000L) {
          this.comboCount = 0;
        }
      }

      // Keeps counting past zero into negative values; tryAttack and tryRetreat only check that it
      // is at most 0.
      if(this.lockTimer >= 0) {
        this.lockTimer = (int)(this.lockTimer - delta);
      }

      if(this.cooldown > 0L) {
        this.cooldown -= delta;
      }

      this.stateTime += delta;
      // The stun countdown runs while stunTimer is set or the guard is low. With a low guard and
      // stunTimer at -1, one frame's decrement already makes it negative, so clearStun lifts the
      // guard to half its cap on the next frame.
      if(this.stunTimer >= 0 || this.isGuardLow()) {
        this.stunTimer = (int)(this.stunTimer - delta);
        if(this.stunTimer < 0) {
          this.clearStun();
        }
      } else if(this.guardCap > this.guard && (this.state == 0 || this.state == 1 || this.state == 20 || this.state == 21 || this.state == 23 || this.state == 22 || this.state == 55)) {
        this.regenGuard(delta);
      }

      if(this.animPlayer != null) {
        AnimPlayer.update(this.animPlayer, delta);
        AnimPlayer.update(this.headAnimPlayer, delta);
      }

      // Energy regenerates only while no punch is active, so the cost of a punch is not refilled
      // mid-swing.
      if(this.energy < this.getMaxEnergy() && !this.currentMove.active) {
        this.updateEnergy(delta);
      }

      // While in state 25, 26 or 27 the guard climbs by defense × delta / (damage received + 1),
      // capped at guardCap. Example: defense 50, delta 40 and 199 damage received add 10.
      if(this.opponent != null && isSpecialState(this)) {
        this.guard = (int)(this.guard + this.stats.defense * delta / (this.getPunchStat(-1, 6) + 1));
        if(this.guard > this.guardCap) {
          this.guard = this.guardCap;
        }
      }

      // Dispatch by state; states with no branch here, such as 0, 1, 26, 27 or 32, have no handler
      // and last until some caller changes them.
      if(this.state == 52) {
        this.updateRecovery(delta);
      } else if(this.state == 25) {
        this.updateGetUp(delta);
      } else if(this.state != 3 && this.state != 2) {
        if(this.state != 4 && this.state != 46 && this.state != 47 && this.state != 10 && this.state != 44 && this.state != 45 && this.state != 28 && this.state != 29) {
          if(this.state != 16 && this.state != 18 && this.state != 39 && this.state != 17 && this.state != 19 && this.state != 38) {
            if(this.state == 20) {
              this.updateAdvance(delta);
            } else if(this.state == 21) {
              this.updateAdvanceLowGuard(delta);
            } else if(this.state == 23) {
              this.updateRetreat(delta);
            } else if(this.state == 22) {
              this.updateRetreatLowGuard(delta);
            } else if(this.state == 24) {
              this.updateFalling(delta);
            } else if(this.state == 53) {
              this.updateClinch(delta);
            } else if(this.state == 54) {
              this.updateGrabbed(delta);
            } else if(this.state == 55) {
              this.updateClinchHold(delta);
            } else if(this.state == 56) {
              this.updateRetreatHold(delta);
            } else if(this.state == 58) {
              this.updateClinchMissed(delta);
            } else if(this.state == 57) {
              this.updateClinchBreak(delta);
            } else if(this.state != 40 && this.state != 42) {
              if(this.state != 41 && this.state != 43) {
                if(this.state != 48 && this.state != 49) {
                  if(this.state != 59 && this.state != 60) {
                    if(this.state == 61) {
                      this.updateCountered(delta);
                    } else if(this.state == 62) {
                      this.updateCatchBreath(delta);
                    }
                  } else {
                    this.updateCounter(delta);
                  }
                } else {
                  this.resetGuard();
                }
              } else {
                this.updateCharge(delta);
              }
            } else {
              this.updateWindUp(delta);
            }
          } else {
            this.updateReel(delta);
          }
        } else {
          this.updateAttack(delta);
        }
      } else {
        this.updateBlock(delta);
      }
    }
  }

  /**
   * Advances stateTime and both animation players itself, because update skips its timer,
   * regeneration and dispatch path for state 63.
   */
  private final void updateKnockedDown(long delta) {
    this.stateTime += delta;
    if(this.animPlayer != null) {
      AnimPlayer.update(this.animPlayer, delta);
      AnimPlayer.update(this.headAnimPlayer, delta);
      // During the counter punch animations the playback speed follows counteredSpeed in the
      // active phase and returns to normal (80) outside it.
      if(AnimPlayer.getAction(this.animPlayer) == 65 || AnimPlayer.getAction(this.animPlayer) == 66) {
        if(AnimPlayer.isActivePhase(this.animPlayer)) {
          this.setAnimSpeed(this.counteredSpeed);
          return;
        }

        this.setAnimSpeed(80);
      }
    }

  }

  /**
   * Adds baseGuard / 50 each time guardTimer runs out, capped at guardCap, then restarts the 2000
   * ms countdown. Example: baseGuard 550 gains 11 per tick. In state 55 the countdown drains 16
   * times faster (delta << 4), so a tick comes every 125 ms.
   */
  private final void regenGuard(long delta) {
    if(this.guardTimer <= 0) {
      this.guard += this.baseGuard / 50;
      if(this.guardCap < this.guard) {
        this.guard = this.guardCap;
      }

      this.guardTimer = 2000;
    } else if(this.state == 55) {
      this.guardTimer = (int)(this.guardTimer - (delta << 4));
    } else {
      this.guardTimer = (int)(this.guardTimer - delta);
    }

  }

  /**
   * Refills energy, then restarts the idle action of the current guard (0 in state 0, 2 in state
   * 1) only on the frame energy rises past 1703936 from at or below it.
   */
  private final void updateEnergy(long delta) {
    int previousEnergy = this.energy;
    this.regenEnergy(delta);
    if(previousEnergy <= 1703936 && this.energy > 1703936) {
      if(this.state == 0) {
        this.playAnim(0, true, true);
        return;
      }

      if(this.state == 1) {
        this.playAnim(2, true, true);
      }
    }

  }

  /**
   * When the current action finishes, replaces action 45 with looping action 0 and action 47 with
   * action 2, without changing state.
   */
  private final void updateRecovery(long delta) {
    if(!this.isAnimating()) {
      if(this.getAnimId() == 45) {
        this.playAnim(0, false, true);
        return;
      }

      if(this.getAnimId() == 47) {
        this.playAnim(2, false, true);
      }
    }

  }

  /**
   * Holds state 25 until stateTime reaches the animation's duration, then returns to state 0.
   */
  private final void updateGetUp(long delta) {
    if(this.stateTime >= AnimPlayer.getDuration(this.animPlayer)) {
      this.setState(0);
    }

  }

  /**
   * Block reactions (states 2 and 3) keep any back-off going, and when the reaction animation
   * stops return to state 0 if guarding high, otherwise state 1.
   */
  private final void updateBlock(long delta) {
    this.updateBackOff(delta);
    if(this.animPlayer == null || !AnimPlayer.isPlaying(this.animPlayer)) {
      if(this.isGuardingHigh()) {
        this.setState(0);
        return;
      }

      this.setState(1);
    }

  }

  /**
   * Resolves a punch while its animation plays. Event 1 marks the lunge of types 7 and 9, moving
   * forward 835 × delta. Event 0 is the impact: if the opponent is in reach and the move is still
   * active, takePunch decides blocked or landed, and the move is deactivated so later frames of
   * that event cannot hit again. If the impact event passes out of reach with cost unpaid,
   * finishPunch books a miss; when the animation stops, endPunch returns the boxer to guard.
   */
  private final void updateAttack(long delta) {
    if(this.animPlayer != null && AnimPlayer.isPlaying(this.animPlayer)) {
      if(AnimPlayer.hasEvent(this.animPlayer, 1) && (this.currentMove.type == 7 || this.currentMove.type == 9)) {
        this.moveByDelta((int)(835L * delta));
      }

      if(this.isInReach(this.currentMove.type)) {
        if(this.currentMove.active && AnimPlayer.hasEvent(this.animPlayer, 0)) {
          if(!this.opponent.takePunch(this.currentMove)) {
            this.onPunchLanded(delta);
          } else {
            this.onPunchBlocked(delta);
          }

          // Runs after takePunch even if a counter has already sent this boxer into state 61,
          // stamping the combo step onto the move.
          this.currentMove.group = this.comboCount;
          this.currentMove.deactivate();
        }
      } else if(AnimPlayer.hasEventPassed(this.animPlayer, 0) && this.punchCost > 0) {
        this.finishPunch(delta);
      }
    } else {
      this.endPunch(delta);
    }

  }

  /**
   * A landed punch restarts the combo timer, halves its cost and credits a landed count to its
   * slot; types 0 and 1 use one slot below combo step 2 and another from step 2. Example: cost
   * 32000 becomes 16000, lowering maxEnergy by 500 and energy by 16000.
   */
  private final void onPunchLanded(long delta) {
    this.comboTimer = 0L;
    if(this.currentMove.type == 0) {
      this.punchCost >>= 1;
      if(this.comboCount < 2) {
        this.addPunchStat(0, 0, 1);
      } else {
        this.addPunchStat(1, 0, 1);
      }
    } else if(this.currentMove.type == 1) {
      this.punchCost >>= 1;
      if(this.comboCount < 2) {
        this.addPunchStat(3, 0, 1);
      } else {
        this.addPunchStat(4, 0, 1);
      }
    } else if(this.currentMove.type == 6) {
      this.punchCost >>= 1;
      this.addPunchStat(1, 0, 1);
    } else if(this.currentMove.type == 7) {
      this.punchCost >>= 1;
      this.addPunchStat(2, 0, 1);
    } else if(this.currentMove.type == 8) {
      this.punchCost >>= 1;
      this.addPunchStat(4, 0, 1);
    } else if(this.currentMove.type == 9) {
      this.punchCost >>= 1;
      this.addPunchStat(5, 0, 1);
    } else if(this.currentMove.type == 12 || this.currentMove.type == 13) {
      // Types 12 and 13 add to hitCount instead of the punch tables; throwPunch gives them no
      // cost.
      ++this.hitCount;
    }

    this.reduceStamina(this.punchCost >> 5);
    this.energy -= this.punchCost;
    if(this.energy <= 0) {
      this.energy = 0;
    }

    this.punchCost = 0;
  }

  /**
   * A blocked punch pays its full cost but wears maxEnergy by only cost >> 6, half the rate of a
   * landed or missed one. Types 6 and 8 skip 1200 ahead in the animation and types 7 and 9 skip
   * 1800, cutting the follow-through short.
   */
  private final void onPunchBlocked(long delta) {
    if(this.isAttackingMove()) {
      if(this.currentMove.type != 8 && this.currentMove.type != 6) {
        if(this.currentMove.type == 7 || this.currentMove.type == 9) {
          this.seekAnim(AnimPlayer.getTime(this.animPlayer) + 1800);
        }
      } else {
        this.seekAnim(AnimPlayer.getTime(this.animPlayer) + 1200);
      }
    }

    if(this.punchCost > 0) {
      this.reduceStamina(this.punchCost >> 6);
      this.energy -= this.punchCost;
      if(this.energy <= 0) {
        this.energy = 0;
      }

      this.punchCost = 0;
    }

  }

  /**
   * Books a miss. Types 6 and 8 skip 1100 ahead and types 7 and 9 skip 1600, maxEnergy wears by
   * cost >> 5, and energy pays the full cost. The move is deactivated so updateAttack does not
   * book it again.
   */
  public final void finishPunch(long delta) {
    if(this.isAttackingMove()) {
      if(this.currentMove.type != 8 && this.currentMove.type != 6) {
        if(this.currentMove.type == 7 || this.currentMove.type == 9) {
          this.seekAnim(AnimPlayer.getTime(this.animPlayer) + 1600);
        }
      } else {
        this.seekAnim(AnimPlayer.getTime(this.animPlayer) + 1100);
      }
    }

    if(this.punchCost > 0) {
      this.reduceStamina(this.punchCost >> 5);
    }

    this.energy -= this.punchCost;
    if(this.energy <= 0) {
      this.energy = 0;
    }

    this.punchCost = 0;
    this.currentMove.deactivate();
  }

  /**
   * Runs when the punch animation stops. Only types 0 and 1 advance comboCount, so the next such
   * punch picks the next combo animation; any cost not yet charged is taken now, and the boxer
   * returns to the idle state of its guard side.
   */
  public final void endPunch(long delta) {
    if(this.currentMove != null) {
      if(this.currentMove.type == 0 || this.currentMove.type == 1) {
        ++this.comboCount;
      }

      this.energy -= this.punchCost;
      if(this.energy <= 0) {
        this.energy = 0;
      }

      this.punchCost = 0;
      if(this.highGuard) {
        this.setState(0);
      } else {
        this.setState(1);
      }

      this.currentMove.deactivate();
    }

  }

  /**
   * Hit reactions (16 to 19, 38 and 39). States 38 and 39 slide the boxer back 262 × delta, half
   * of 524; the others only continue a back-off. When the reaction ends, stalled is cleared and
   * the boxer returns to state 1 if guarding low, else state 0.
   */
  private final void updateReel(long delta) {
    if(this.state != 39 && this.state != 38) {
      this.updateBackOff(delta);
    } else {
      this.moveByDelta(-(int)(524L * delta >> 1));
    }

    if(this.animPlayer == null || !AnimPlayer.isPlaying(this.animPlayer)) {
      this.stalled = false;
      if(this.isGuardingLow()) {
        this.setState(1);
        return;
      }

      this.setState(0);
    }

  }

  /**
   * Walks forward while advancing is set and drops to state 0 once it is cleared or the bodies
   * touch; the low-guard version below does the same ending in state 1.
   */
  private final void updateAdvance(long delta) {
    if(this.advancing) {
      this.moveByDelta((int)(524L * delta));
    }

    if(this.isOpponentClose()) {
      this.advancing = false;
    }

    if(!this.advancing) {
      this.setState(0);
    }

  }

  private final void updateAdvanceLowGuard(long delta) {
    if(this.advancing) {
      this.moveByDelta((int)(524L * delta));
    }

    if(this.isOpponentClose()) {
      this.advancing = false;
    }

    if(!this.advancing) {
      this.setState(1);
    }

  }

  /**
   * Walks back while retreating and stops at the ring limit, returning to state 0; the low-guard
   * version returns to state 1.
   */
  private final void updateRetreat(long delta) {
    if(this.retreating) {
      this.moveByDelta(-(int)(524L * delta));
    }

    if(this.isOutOfBounds()) {
      this.retreating = false;
    }

    if(!this.retreating) {
      this.setState(0);
    }

  }

  private final void updateRetreatLowGuard(long delta) {
    if(this.retreating) {
      this.moveByDelta(-(int)(524L * delta));
    }

    if(this.isOutOfBounds()) {
      this.retreating = false;
    }

    if(!this.retreating) {
      this.setState(1);
    }

  }

  /**
   * Plays the mat sound at event 0 of the fall, once per fall because entering state 24 clears
   * matSoundPlayed, and vibrates only for the player's boxer.
   */
  private final void updateFalling(long delta) {
    if(this.hasAnimEvent(0) && !this.matSoundPlayed) {
      if(this.playerControlled) {
        BoxingCanvas.getInstance().vibrate();
      }

      BoxingCanvas.soundManager.startSound(1059);
      this.matSoundPlayed = true;
    }

  }

  /**
   * Clinch attempt (state 53) in three parts: close in during event 0, grab at event 1, and fall
   * into state 58 if event 1 passes without a catch. When the animation ends with the opponent
   * clinched, a low guard is cleared and action 52 loops.
   */
  private final void updateClinch(long delta) {
    if(this.animPlayer != null && AnimPlayer.isPlaying(this.animPlayer)) {
      // Steps forward only while more than 156000 apart, then pulls back half of any overlap so
      // the step does not end inside that spacing. Example: ending 150000 apart gives an overlap
      // of 6000 and a 3000 pull back along the facing.
      if(this.animPlayer != null && AnimPlayer.hasEvent(this.animPlayer, 0) && this.getDistanceSquared(this.opponent) > MathUtil.multiply(156000, 156000)) {
        this.moveByDelta((int)(524L * delta));
        int overlap;
        if((overlap = 156000 - this.getDistance(this.opponent)) > 0) {
          this.position[0] -= MathUtil.multiply(overlap >> 1, this.direction[0]);
          this.position[1] -= MathUtil.multiply(overlap >> 1, this.direction[1]);
        }
      }

      if(this.animPlayer != null && AnimPlayer.hasEvent(this.animPlayer, 1)) {
        // The grab works only if the opponent is not already in a clinch state; the opponent
        // enters 54 and turns to face this boxer.
        if(!this.opponent.isClinchState() && this.getDistanceSquared(this.opponent) <= MathUtil.multiply(156000, 156000)) {
          this.opponent.setState(54);
          this.opponent.syncOpponentOffset();
          return;
        }
      } else if(this.animPlayer != null && AnimPlayer.hasEventPassed(this.animPlayer, 1) && !this.opponent.isClinchState()) {
        this.setState(58);
      }
    } else if(this.opponent.isClinchState()) {
      if(this.isGuardLow()) {
        this.clearStun();
      }

      if(this.animPlayer != null) {
        AnimPlayer.play(this.animPlayer, 52, true, false);
        AnimPlayer.play(this.headAnimPlayer, 52, true, false);
        return;
      }
    }

  }

  /**
   * The grabbed boxer waits out its animation, then puts the holder into 55, whose entry in
   * setState in turn puts this boxer into 56.
   */
  private final void updateGrabbed(long delta) {
    if(this.animPlayer == null || !AnimPlayer.isPlaying(this.animPlayer)) {
      this.opponent.setState(55);
    }

  }

  /**
   * Holding (state 55): tryAttack keeps advancing set, the holder pushes forward and then backs
   * off by any overlap under 156000. Both boxers break into state 57 when isHoldingClinch holds
   * and either advancing has been cleared, as when the opponent reaches the ring limit, or
   * stateTime is over 1000 ms.
   */
  private final void updateClinchHold(long delta) {
    this.tryAttack();
    this.moveByDelta((int)(524L * delta));
    int overlap;
    if((overlap = 156000 - this.getDistance(this.opponent)) > 0) {
      this.position[0] -= MathUtil.multiply(overlap, this.direction[0]);
      this.position[1] -= MathUtil.multiply(overlap, this.direction[1]);
    }

    if(this.opponent.isOutOfBounds()) {
      this.advancing = false;
    }

    if(this.isHoldingClinch() && (!this.advancing || this.stateTime > 1000L)) {
      this.setState(57);
      this.opponent.setState(57);
    }

  }

  /**
   * Held (state 56) mirrors the holder: it sets retreating, is pushed back and corrected by the
   * overlap, and breaks the clinch the same way once retreating ends at the ring limit.
   */
  private final void updateRetreatHold(long delta) {
    this.retreating = true;
    this.moveByDelta(-(int)(524L * delta));
    int overlap;
    if((overlap = 156000 - this.getDistance(this.opponent)) > 0) {
      this.position[0] -= MathUtil.multiply(overlap, this.direction[0]);
      this.position[1] -= MathUtil.multiply(overlap, this.direction[1]);
    }

    if(this.isOutOfBounds()) {
      this.retreating = false;
    }

    if(this.isHoldingClinch() && (!this.retreating || this.stateTime > 1000L)) {
      this.setState(57);
      this.opponent.setState(57);
    }

  }

  /**
   * Missed clinch waits for its animation and returns to state 0.
   */
  private final void updateClinchMissed(long delta) {
    if(this.animPlayer == null || !AnimPlayer.isPlaying(this.animPlayer)) {
      this.setState(0);
    }

  }

  /**
   * Breaking apart (57) slides back during the animation's active phase; at the end clinching is
   * cleared and the boxer returns to the idle state of its guard.
   */
  private final void updateClinchBreak(long delta) {
    if(this.animPlayer != null && AnimPlayer.isPlaying(this.animPlayer)) {
      if(this.animPlayer != null && AnimPlayer.isActivePhase(this.animPlayer)) {
        this.moveByDelta(-(int)(524L * delta));
      }
      return;
    }

    this.clinching = false;
    this.setState(this.isGuardingHigh()?0:1);
  }

  /**
   * States 40 and 42 chain into a follow-up chosen by punch type once their animation ends: 8 to
   * 46, 6 to 44, 7 to 43, 9 to 41; other types go to 41 if movable, otherwise 43.
   */
  private final void updateWindUp(long delta) {
    if(this.animPlayer == null || !AnimPlayer.isPlaying(this.animPlayer)) {
      if(this.currentMove.type == 8) {
        this.setState(46);
      } else if(this.currentMove.type == 6) {
        this.setState(44);
      } else if(this.currentMove.type == 7) {
        this.setState(43);
      } else if(this.currentMove.type == 9) {
        this.setState(41);
      } else if(this.currentMove.isMovable()) {
        this.setState(41);
      } else {
        this.setState(43);
      }
    }

  }

  /**
   * States 41 and 43 continue into 47 for a movable move or 45 otherwise once their animation
   * ends.
   */
  private final void updateCharge(long delta) {
    if(this.animPlayer == null || !AnimPlayer.isPlaying(this.animPlayer) && this.currentMove.active) {
      if(this.currentMove.isMovable()) {
        this.setState(47);
      } else {
        this.setState(45);
      }
    }

  }

  /**
   * Counter states 59 and 60 keep a back-off going and return to the idle state of the guard when
   * the animation ends.
   */
  private final void updateCounter(long delta) {
    this.updateBackOff(delta);
    if(this.animPlayer == null || !AnimPlayer.isPlaying(this.animPlayer)) {
      if(this.highGuard) {
        this.setState(0);
      } else {
        this.setState(1);
      }
    }

  }

  /**
   * Countered (61) plays at counteredSpeed during the active phase and at 80 outside it, then
   * returns to idle.
   */
  private final void updateCountered(long delta) {
    if(this.animPlayer != null && AnimPlayer.isPlaying(this.animPlayer)) {
      if(AnimPlayer.isActivePhase(this.animPlayer)) {
        this.setAnimSpeed(this.counteredSpeed);
        return;
      }

      this.setAnimSpeed(80);
    } else if(this.highGuard) {
      this.setState(0);
    } else {
      this.setState(1);
    }

  }

  /**
   * After the state 62 animation, enterCooldown refills energy to maxEnergy and starts a 5000 ms
   * cooldown before returning to idle.
   */
  private final void updateCatchBreath(long delta) {
    if(this.animPlayer == null || !AnimPlayer.isPlaying(this.animPlayer)) {
      this.enterCooldown();
      if(this.isGuardingLow()) {
        this.setState(1);
      } else {
        this.setState(0);
      }
    }

  }

  public final boolean isAnimating() {
    return AnimPlayer.isPlaying(this.animPlayer);
  }

  public final boolean hasAnimEvent(int event) {
    return AnimPlayer.hasEvent(this.animPlayer, event);
  }

  /**
   * Changes the guard flag at once but switches animation only from states 0 and 1; in any other
   * state the new side shows when the boxer next returns to idle, since that return reads
   * highGuard.
   */
  public final void raiseGuard() {
    this.highGuard = true;
    if(this.state == 1 || this.state == 0) {
      this.setState(0);
    }

  }

  public final void lowerGuard() {
    this.highGuard = false;
    if(this.state == 1 || this.state == 0) {
      this.setState(1);
    }

  }

  /**
   * Slides back 835 × delta while in contact with backingOff set; losing contact clears the flag,
   * so the back-off does not resume on later contact.
   */
  private final void updateBackOff(long delta) {
    if(this.isOpponentClose() && this.backingOff) {
      this.moveByDelta(-(int)(835L * delta));
    } else {
      this.backingOff = false;
    }

  }

  /**
   * Mirrors the sweat spray sideways by control side; setCpuControlled below uses the opposite x
   * direction.
   */
  public final void setPlayerControlled() {
    this.playerControlled = true;
    this.sweat.setDirection(-24576, 49152, -8192);
  }

  public final void setCpuControlled() {
    this.playerControlled = false;
    this.sweat.setDirection(24576, 49152, -8192);
  }

  public final void getPunchStats(int[][] target) {
    for(int punch = 5; punch >= 0; --punch) {
      for(int field = 2; field >= 0; --field) {
        target[punch][field] = this.punchStats[punch][field];
      }
    }

  }

  public final long getAnimLength() {
    return AnimPlayer.getDuration(this.animPlayer);
  }

  public final void setAnimSpeed(int speed) {
    if(this.animPlayer != null) {
      AnimPlayer.setSpeed(this.animPlayer, speed);
      AnimPlayer.setSpeed(this.headAnimPlayer, speed);
    }

  }

  /**
   * Called when a guard first drops to 50 or below: stuns this boxer for 16000 ms and clears its
   * cooldown so its punches cost energy, while the opponent loses any low guard and gets a
   * cooldown with full energy.
   */
  public final void startRecovery() {
    this.cooldown = 0L;
    this.stunTimer = 16000;
    if(this.opponent.isGuardLow()) {
      this.opponent.clearStun();
    }

    this.opponent.enterCooldown();
  }

  private final void enterCooldown() {
    this.cooldown = 5000L;
    this.energy = this.maxEnergy;
  }

  /**
   * Ends a stun, refills energy with a cooldown, and lifts a guard at or under 50 to half the cap.
   * Example: guardCap 400 gives guard 200.
   */
  public final void clearStun() {
    this.stunTimer = -1;
    this.enterCooldown();
    if(this.guard <= 50) {
      this.guard = this.guardCap >> 1;
    }

  }

  /**
   * Lowers maxEnergy but never below a quarter of the full tank. Example: a full tank of 4325376
   * gives a floor of 1081344.
   */
  private void reduceStamina(int amount) {
    this.maxEnergy -= amount;
    if(this.maxEnergy <= this.getMaxEnergy() >> 2) {
      this.maxEnergy = this.getMaxEnergy() >> 2;
    }

  }

  public final void resetGuard() {
    this.guard = this.guardCap;
  }

  /**
   * Guard from 1 to 50 counts as low; 0 does not, and the down states 24 to 27 never count.
   */
  public final boolean isGuardLow() {
    return this.guard <= 50 && this.guard > 0 && this.state != 26 && this.state != 27 && this.state != 25 && this.state != 24;
  }

  public final boolean isClinchState() {
    return this.state == 55 || this.state == 56 || this.state == 54 || this.state == 57;
  }

  public final boolean hasCooldown() {
    return this.cooldown > 0L;
  }

  public final boolean isHoldingClinch() {
    return this.clinching && this.isClinchState();
  }

  /**
   * Body and head seek together so their poses stay matched.
   */
  public final void seekAnim(long time) {
    AnimPlayer.seek(this.animPlayer, time);
    AnimPlayer.seek(this.headAnimPlayer, time);
  }

  public final void setAnimTime(long time) {
    if(this.animPlayer != null) {
      AnimPlayer.setTime(this.animPlayer, time);
      AnimPlayer.setTime(this.headAnimPlayer, time);
    }

  }

  public final long getAnimPosition() {
    return this.animPlayer != null?AnimPlayer.getTime(this.animPlayer):0L;
  }

  public final int getAnimId() {
    return this.animPlayer != null?AnimPlayer.getAction(this.animPlayer):-1;
  }

  public final boolean isAnimLooping() {
    return this.animPlayer != null?AnimPlayer.isLooping(this.animPlayer):false;
  }

  // Punch animations play faster the more energy is left.
  private final void applyAnimDamping() {
    if(this.animPlayer == null) {
      return;
    }

    switch(AnimPlayer.getAction(this.animPlayer)) {
    case 1:
    case 3:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 32:
    case 33:
    case 36:
    case 37: {
      // These actions get a range of 44% of hand speed. Example: hand speed 66 gives range 29, so
      // at half energy the speed is 64 + 14 = 78. With a low guard the shift binds after the
      // addition, giving (64 + (29 >> 2)) >> 1 = 35.
      long range = 44 * this.stats.handSpeed / 100;
      long speed;
      if(this.isGuardLow()) {
        speed = 64L + (range >> 2) >> 1;
      } else {
        speed = 64L + range * this.energy / this.getMaxEnergy();
      }

      this.setAnimSpeed((int)speed);
      return;
    }
    case 30:
    case 31:
    case 34:
    case 35: {
      // These actions use 60% of hand speed on a base of 40. Example: hand speed 66 gives range
      // 39, so full energy plays at 79 and empty energy at 40.
      long range = 60 * this.stats.handSpeed / 100;
      long speed;
      if(this.isGuardLow()) {
        speed = 64L + (range >> 2) >> 1;
      } else {
        speed = 40 + (int)(range * this.energy / this.getMaxEnergy());
      }

      this.setAnimSpeed((int)speed);
      break;
    }
    default:
      break;
    }
  }

  /**
   * Starts the action on body and head, then sets speed: punch actions take the energy-based speed
   * from applyAnimDamping, a fixed group plays at 128, and every other action at 80.
   */
  public final void playAnim(int action, boolean restart, boolean loop) {
    AnimPlayer.play(this.animPlayer, action, restart, loop);
    AnimPlayer.play(this.headAnimPlayer, action, restart, loop);
    switch(action) {
    case 1:
    case 3:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 30:
    case 31:
    case 32:
    case 33:
    case 34:
    case 35:
    case 36:
    case 37:
      this.applyAnimDamping();
      return;
    case 49:
    case 50:
    case 59:
    case 60:
    case 65:
    case 66:
    case 67:
    case 68:
    case 69:
    case 70:
      this.setAnimSpeed(128);
      return;
    default:
      this.setAnimSpeed(80);
    }
  }

  public final void stopAnim() {
    AnimPlayer.setPlaying(this.animPlayer, false);
    AnimPlayer.setPlaying(this.headAnimPlayer, false);
  }

  public final short getPower() {
    return (short)this.stats.power;
  }

  /**
   * The full tank from the current stats, unlike maxEnergy, which shrinks with fatigue; it is
   * never 0.
   */
  public final int getMaxEnergy() {
    return (this.stats.stamina == 0?1:this.stats.stamina) << 16;
  }

  /**
   * Guard readings offset by the 50 threshold, so 0 means the guard sits at the low-guard line.
   */
  public final int getGuardLevel() {
    return this.guard - 50;
  }

  public final int getGuardMax() {
    return this.baseGuard - 50;
  }

  public final int getGuardCap() {
    return this.guardCap - 50;
  }

  public final int getBodyRadius() {
    return this.stats.bodyRadius;
  }

  public final int getArmReach() {
    return this.stats.armReach;
  }

  public final void resetCombo() {
    this.comboCount = 0;
  }

  public final void setComboCount(int count) {
    this.comboCount = (byte)count;
  }

  // Field 0 = landed, 1 = thrown, 2 = damage; punch index -1 asks for totals (fields 6..9).
  public final int getPunchStat(int punch, int field) {
    // For one slot, fields 3 to 5 give misses and percentages by integer division. Example: 8
    // thrown and 6 landed give 2, 75 and 25. Zero thrown gives 0 instead of dividing.
    if(punch >= 0 && punch < 6) {
      int thrown = this.punchStats[punch][1];
      int landed = this.punchStats[punch][0];
      int damage = this.punchStats[punch][2];
      switch(field) {
      case 0:
        return landed;
      case 1:
        return thrown;
      case 2:
        return damage;
      case 3:
        return thrown - landed;
      case 4:
        if(thrown == 0) {
          return 0;
        }
        return landed * 100 / thrown;
      case 5:
        if(thrown == 0) {
          return 0;
        }
        return (thrown - landed) * 100 / thrown;
      default:
        return -1;
      }
    }

    // Any punch index outside 0 to 5 reads totals over all six slots, and fields below 6 then
    // return -1.
    switch(field) {
    case 6: {
      int total = 0;
      for(int i = 5; i >= 0; --i) {
        total += this.punchStats[i][2];
      }
      return total;
    }
    case 7: {
      int total = 0;
      for(int i = 5; i >= 0; --i) {
        total += this.punchStats[i][1];
      }
      return total;
    }
    case 8: {
      int total = 0;
      for(int i = 5; i >= 0; --i) {
        total += this.punchStats[i][0];
      }
      return total;
    }
    case 9: {
      int thrown = 0;
      for(int i = 5; i >= 0; --i) {
        thrown += this.punchStats[i][1];
      }
      if(thrown <= 0) {
        return 0;
      }
      int landed = 0;
      for(int i = 5; i >= 0; --i) {
        landed += this.punchStats[i][0];
      }
      return landed * 100 / thrown;
    }
    default:
      return -1;
    }
  }

  /**
   * Same readings as getPunchStat but over punchTally, which clearRoundStats empties.
   */
  public final int getRoundPunchStat(int punch, int field) {
    if(punch >= 0 && punch < 6) {
      int thrown = this.punchTally[punch][1];
      int landed = this.punchTally[punch][0];
      int damage = this.punchTally[punch][2];
      switch(field) {
      case 0:
        return landed;
      case 1:
        return thrown;
      case 2:
        return damage;
      case 3:
        return thrown - landed;
      case 4:
        if(thrown == 0) {
          return 0;
        }
        return landed * 100 / thrown;
      case 5:
        if(thrown == 0) {
          return 0;
        }
        return (thrown - landed) * 100 / thrown;
      default:
        return -1;
      }
    }

    switch(field) {
    case 6: {
      int total = 0;
      for(int i = 5; i >= 0; --i) {
        total += this.punchTally[i][2];
      }
      return total;
    }
    case 7: {
      int total = 0;
      for(int i = 5; i >= 0; --i) {
        total += this.punchTally[i][1];
      }
      return total;
    }
    case 8: {
      int total = 0;
      for(int i = 5; i >= 0; --i) {
        total += this.punchTally[i][0];
      }
      return total;
    }
    case 9: {
      int thrown = 0;
      for(int i = 5; i >= 0; --i) {
        thrown += this.punchTally[i][1];
      }
      if(thrown <= 0) {
        return 0;
      }
      int landed = 0;
      for(int i = 5; i >= 0; --i) {
        landed += this.punchTally[i][0];
      }
      return landed * 100 / thrown;
    }
    default:
      return -1;
    }
  }

  /**
   * Adds to the match table and the round table together, so both move in step.
   */
  public final void addPunchStat(int punch, int field, int amount) {
    if((punch >= 0 || punch < 6) && (field >= 0 || field < 3)) {
      this.punchStats[punch][field] += amount;
      this.punchTally[punch][field] += amount;
    }

  }

  /**
   * Clears only the round table; punchStats keeps the match totals.
   */
  public final void clearRoundStats() {
    for(int punch = 5; punch >= 0; --punch) {
      for(int field = 2; field >= 0; --field) {
        this.punchTally[punch][field] = 0;
      }
    }

  }

  /**
   * Re-entering the current state is ignored only for the looping and reaction states listed; any
   * other state is replayed from scratch. Each accepted call resets speed to 80 before the entry
   * action, which may then set its own. States with no case below return without changing state or
   * stateTime; handled ones commit both at the end.
   */
  public final void setState(int newState) {
    if(this.state != newState || newState != 16 && newState != 17 && newState != 18 && newState != 19 && newState != 1 && newState != 0 && newState != 2 && newState != 3 && newState != 20 && newState != 21 && newState != 23 && newState != 22 && newState != 31) {
      switch(this.state) {
      // Leaving the knocked-down state gives a second vibration for the player's boxer. There is
      // no break here on purpose, so control falls through into the normal entry handling.
      case 24:
        if(this.playerControlled) {
          BoxingCanvas.getInstance().vibrate();
        }
      default:
        this.setAnimSpeed(80);
        switch(newState) {
        // States 0 and 1 play their idle action without restart, so a loop already running carries
        // on, and they cancel any back-off.
        case 0:
          if(this.animPlayer != null) {
            AnimPlayer.setReversed(this.animPlayer, false);
            AnimPlayer.setReversed(this.headAnimPlayer, false);
          }

          this.highGuard = true;
          this.backingOff = false;
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 0, false, true);
            AnimPlayer.play(this.headAnimPlayer, 0, false, true);
          }
          break;
        case 1:
          if(this.animPlayer != null) {
            AnimPlayer.setReversed(this.animPlayer, false);
            AnimPlayer.setReversed(this.headAnimPlayer, false);
          }

          this.highGuard = false;
          this.backingOff = false;
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 2, false, true);
            AnimPlayer.play(this.headAnimPlayer, 2, false, true);
          }
          break;
        // Block reactions restart action 15 or 16 at speed 128 and set the guard side to match.
        case 2:
          this.highGuard = true;
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 15, true, false);
            AnimPlayer.play(this.headAnimPlayer, 15, true, false);
            AnimPlayer.setSpeed(this.animPlayer, 128);
            AnimPlayer.setSpeed(this.headAnimPlayer, 128);
          }

          BoxingCanvas.soundManager.startSound(1003);
          break;
        case 3:
          this.highGuard = false;
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 16, true, false);
            AnimPlayer.play(this.headAnimPlayer, 16, true, false);
            AnimPlayer.setSpeed(this.animPlayer, 128);
            AnimPlayer.setSpeed(this.headAnimPlayer, 128);
          }

          BoxingCanvas.soundManager.startSound(1003);
          break;
        case 4:
          if(this.animPlayer != null) {
            // comboCount picks the animation: steps 1 to 3 have their own actions, and 0 or
            // anything higher uses the base action. Example: with two finished punches comboCount
            // is 2 and action 21 plays.
            switch(this.comboCount) {
            case 1:
              AnimPlayer.play(this.animPlayer, 20, true, false);
              AnimPlayer.play(this.headAnimPlayer, 20, true, false);
              break;
            case 2:
              AnimPlayer.play(this.animPlayer, 21, true, false);
              AnimPlayer.play(this.headAnimPlayer, 21, true, false);
              break;
            case 3:
              AnimPlayer.play(this.animPlayer, 22, true, false);
              AnimPlayer.play(this.headAnimPlayer, 22, true, false);
              break;
            default:
              AnimPlayer.play(this.animPlayer, 3, true, false);
              AnimPlayer.play(this.headAnimPlayer, 3, true, false);
            }
          }

          // Starting the punch restarts the combo window, and applyAnimDamping replaces the
          // default speed with the energy-based one.
          this.comboTimer = 0L;
          this.applyAnimDamping();
          break;
        case 10:
          if(this.animPlayer != null) {
            switch(this.comboCount) {
            case 1:
              AnimPlayer.play(this.animPlayer, 17, true, false);
              AnimPlayer.play(this.headAnimPlayer, 17, true, false);
              break;
            case 2:
              AnimPlayer.play(this.animPlayer, 18, true, false);
              AnimPlayer.play(this.headAnimPlayer, 18, true, false);
              break;
            case 3:
              AnimPlayer.play(this.animPlayer, 19, true, false);
              AnimPlayer.play(this.headAnimPlayer, 19, true, false);
              break;
            default:
              AnimPlayer.play(this.animPlayer, 1, true, false);
              AnimPlayer.play(this.headAnimPlayer, 1, true, false);
            }
          }

          this.comboTimer = 0L;
          this.applyAnimDamping();
          break;
        case 16:
          // The sound follows the parity of the clock here and of random.nextInt() % 2 in the next
          // three cases; any nonzero remainder, negative ones included, picks 1067.
          BoxingCanvas.soundManager.startSound((int)System.currentTimeMillis() % 2 == 0?1068:1067);
          this.comboCount = 0;
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 4, true, false);
            AnimPlayer.play(this.headAnimPlayer, 4, true, false);
            AnimPlayer.setSpeed(this.animPlayer, 80);
            AnimPlayer.setSpeed(this.headAnimPlayer, 80);
          }

          this.timeSinceHit = 0L;
          break;
        case 17:
          BoxingCanvas.soundManager.startSound(BoxingCanvas.random.nextInt() % 2 == 0?1068:1067);
          this.comboCount = 0;
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 5, true, false);
            AnimPlayer.play(this.headAnimPlayer, 5, true, false);
            AnimPlayer.setSpeed(this.animPlayer, 80);
            AnimPlayer.setSpeed(this.headAnimPlayer, 80);
          }

          this.timeSinceHit = 0L;
          break;
        case 18:
          BoxingCanvas.soundManager.startSound(BoxingCanvas.random.nextInt() % 2 == 0?1068:1067);
          this.comboCount = 0;
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 6, true, false);
            AnimPlayer.play(this.headAnimPlayer, 6, true, false);
            AnimPlayer.setSpeed(this.animPlayer, 128);
            AnimPlayer.setSpeed(this.headAnimPlayer, 128);
          }

          this.timeSinceHit = 0L;
          break;
        case 19:
          BoxingCanvas.soundManager.startSound(BoxingCanvas.random.nextInt() % 2 == 0?1068:1067);
          this.comboCount = 0;
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 7, true, false);
            AnimPlayer.play(this.headAnimPlayer, 7, true, false);
            AnimPlayer.setSpeed(this.animPlayer, 128);
            AnimPlayer.setSpeed(this.headAnimPlayer, 128);
          }

          this.timeSinceHit = 0L;
          break;
        case 20:
          this.highGuard = true;
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 9, false, true);
            AnimPlayer.play(this.headAnimPlayer, 9, false, true);
          }

          this.comboCount = 0;
          break;
        case 21:
          this.highGuard = false;
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 28, false, true);
            AnimPlayer.play(this.headAnimPlayer, 28, false, true);
          }

          this.comboCount = 0;
          break;
        case 22:
          this.highGuard = false;
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 29, false, true);
            AnimPlayer.play(this.headAnimPlayer, 29, false, true);
          }

          this.comboCount = 0;
          break;
        case 23:
          this.highGuard = true;
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 10, false, true);
            AnimPlayer.play(this.headAnimPlayer, 10, false, true);
          }

          this.comboCount = 0;
          break;
        // Knockdown entry picks fall action 61 at the ring limit and 8 elsewhere, counts the
        // knockdown in both counters and re-arms the mat sound; takePunch may replace the action
        // right after for movable punches.
        case 24:
          BoxingCanvas.soundManager.startSound(1066);
          this.matSoundPlayed = false;
          this.comboCount = 0;
          if(this.animPlayer != null) {
            if(this.isOutOfBounds()) {
              AnimPlayer.play(this.animPlayer, 61, true, false);
              AnimPlayer.play(this.headAnimPlayer, 61, true, false);
            } else {
              AnimPlayer.play(this.animPlayer, 8, true, false);
              AnimPlayer.play(this.headAnimPlayer, 8, true, false);
            }
          }

          ++this.knockdowns;
          ++this.knockdownCount;
          this.timeSinceHit = 0L;
          break;
        case 25:
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 59, true, false);
            AnimPlayer.play(this.headAnimPlayer, 59, true, false);
            AnimPlayer.setSpeed(this.animPlayer, 128);
            AnimPlayer.setSpeed(this.headAnimPlayer, 128);
            AnimPlayer.setPlaying(this.animPlayer, true);
            AnimPlayer.setPlaying(this.headAnimPlayer, true);
          }
          break;
        case 26: {
          int damageTaken = this.getPunchStat(-1, 6) * (this.knockdowns + 10);
          short recovery = this.stats.defense == 0?(short)1:(short)this.stats.defense;
          // The rise time (riseTime) is a random 0 to 2999 plus 10000 × weighted damage / (baseGuard ×
          // recovery). Example: 200 damage, first knockdown (×11), baseGuard 550, recovery 50
          // gives 10000 × 2200 / 27500 = 800, plus the random part. Recovery 0 is read as 1 so the
          // division always has a nonzero divisor.
          this.riseTime = BoxingCanvas.random.nextInt(3000) + 10000 * damageTaken / (this.baseGuard * recovery);
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 58, true, true);
            AnimPlayer.play(this.headAnimPlayer, 58, true, true);
            AnimPlayer.setPlaying(this.animPlayer, true);
            AnimPlayer.setPlaying(this.headAnimPlayer, true);
          }

          this.comboCount = 0;
          break;
        }
        case 27:
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 60, true, false);
            AnimPlayer.play(this.headAnimPlayer, 60, true, false);
            AnimPlayer.setSpeed(this.animPlayer, 128);
            AnimPlayer.setSpeed(this.headAnimPlayer, 128);
            AnimPlayer.setPlaying(this.animPlayer, true);
            AnimPlayer.setPlaying(this.headAnimPlayer, true);
          }
          break;
        // State 28 chooses its action and guard side from whether the move is movable.
        case 28:
          if(this.currentMove.isMovable()) {
            this.highGuard = false;
            if(this.animPlayer != null) {
              AnimPlayer.play(this.animPlayer, 47, true, false);
              AnimPlayer.play(this.headAnimPlayer, 47, true, false);
            }
          } else {
            this.highGuard = true;
            if(this.animPlayer != null) {
              AnimPlayer.play(this.animPlayer, 45, true, false);
              AnimPlayer.play(this.headAnimPlayer, 45, true, false);
            }
          }

          this.comboCount = 0;
          break;
        case 29:
          if(this.currentMove.fixed) {
            AnimPlayer.play(this.animPlayer, 75, false, false);
            AnimPlayer.play(this.headAnimPlayer, 75, false, false);
          } else {
            AnimPlayer.play(this.animPlayer, 76, false, false);
            AnimPlayer.play(this.headAnimPlayer, 76, false, false);
          }
          break;
        case 30:
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 23, true, false);
            AnimPlayer.play(this.headAnimPlayer, 23, true, false);
          }
          break;
        case 31:
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 14, true, false);
            AnimPlayer.play(this.headAnimPlayer, 14, true, false);
            AnimPlayer.setSpeed(this.animPlayer, 108);
            AnimPlayer.setSpeed(this.headAnimPlayer, 108);
          }
          break;
        case 32:
          if(this.animPlayer != null) {
            AnimPlayer.setSpeed(this.animPlayer, 128);
            AnimPlayer.setSpeed(this.headAnimPlayer, 128);
            AnimPlayer.play(this.animPlayer, 50, true, false);
            AnimPlayer.play(this.headAnimPlayer, 50, true, false);
          }
          break;
        // Both heavy reactions, 38 and 39, tell the scene through onStagger and zero idleTimer, so
        // the next decision waits a full attackDelay.
        case 38:
          BoxingCanvas.soundManager.startSound(1002);
          this.comboCount = 0;
          this.idleTimer = 0L;
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 39, true, false);
            AnimPlayer.play(this.headAnimPlayer, 39, true, false);
          }

          this.scene.onStagger();
          this.timeSinceHit = 0L;
          break;
        case 39:
          BoxingCanvas.soundManager.startSound(1066);
          this.comboCount = 0;
          this.idleTimer = 0L;
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 38, true, false);
            AnimPlayer.play(this.headAnimPlayer, 38, true, false);
          }

          this.scene.onStagger();
          this.timeSinceHit = 0L;
          break;
        case 40:
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 34, false, false);
            AnimPlayer.play(this.headAnimPlayer, 34, false, false);
          }

          this.applyAnimDamping();
          break;
        case 41:
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 35, false, false);
            AnimPlayer.play(this.headAnimPlayer, 35, false, false);
          }

          this.applyAnimDamping();
          break;
        case 42:
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 30, false, false);
            AnimPlayer.play(this.headAnimPlayer, 30, false, false);
          }

          this.applyAnimDamping();
          break;
        case 43:
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 31, false, false);
            AnimPlayer.play(this.headAnimPlayer, 31, false, false);
          }

          this.applyAnimDamping();
          break;
        case 44:
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 32, false, false);
            AnimPlayer.play(this.headAnimPlayer, 32, false, false);
          }

          this.applyAnimDamping();
          break;
        case 45:
          this.comboCount = 0;
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 33, false, false);
            AnimPlayer.play(this.headAnimPlayer, 33, false, false);
          }

          this.applyAnimDamping();
          break;
        case 46:
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 36, false, false);
            AnimPlayer.play(this.headAnimPlayer, 36, false, false);
          }

          this.applyAnimDamping();
          break;
        case 47:
          this.comboCount = 0;
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 37, false, false);
            AnimPlayer.play(this.headAnimPlayer, 37, false, false);
          }

          this.applyAnimDamping();
          break;
        case 48:
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 40, true, true);
            AnimPlayer.play(this.headAnimPlayer, 40, true, true);
          }
          break;
        case 49:
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 48, true, false);
            AnimPlayer.play(this.headAnimPlayer, 48, true, false);
          }
          break;
        case 51:
          if(this.animPlayer != null) {
            AnimPlayer.setSpeed(this.animPlayer, 128);
            AnimPlayer.setSpeed(this.headAnimPlayer, 128);
            AnimPlayer.play(this.animPlayer, 49, true, false);
            AnimPlayer.play(this.headAnimPlayer, 49, true, false);
          }
          break;
        // Clinch attempt: any punch is cancelled and walking stops; backingOff is set and cleared
        // only when state 0 or 1 is entered.
        case 53:
          if(this.currentMove != null) {
            this.currentMove.deactivate();
          }

          this.retreating = false;
          this.advancing = false;
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 51, true, false);
            AnimPlayer.play(this.headAnimPlayer, 51, true, false);
          }

          this.backingOff = true;
          break;
        case 54:
          if(this.currentMove != null) {
            this.currentMove.deactivate();
          }

          this.clinching = false;
          if(this.animPlayer != null) {
            AnimPlayer.play(this.animPlayer, 55, true, false);
            AnimPlayer.play(this.headAnimPlayer, 55, true, false);
            AnimPlayer.setSpeed(this.animPlayer, 108);
            AnimPlayer.setSpeed(this.headAnimPlayer, 108);
          }
          break;
        // Entering 55 puts the opponent into 56 from inside this call, so both boxers enter the
        // clinch together.
        case 55:
          if(this.currentMove != null) {
            this.currentMove.deactivate();
          }

          AnimPlayer.play(this.animPlayer, 52, false, true);
          AnimPlayer.play(this.headAnimPlayer, 52, false, true);
          this.opponent.setState(56);
          break;
        case 56:
          if(this.currentMove != null) {
            this.currentMove.deactivate();
          }

          AnimPlayer.play(this.animPlayer, 53, false, true);
          AnimPlayer.play(this.headAnimPlayer, 53, false, true);
          break;
        // The boxer that started the clinch, with clinching still set, plays 56; the other plays
        // 54.
        case 57:
          this.currentMove.deactivate();
          if(this.isHoldingClinch()) {
            AnimPlayer.play(this.animPlayer, 56, true, false);
            AnimPlayer.play(this.headAnimPlayer, 56, true, false);
          } else {
            AnimPlayer.play(this.animPlayer, 54, true, false);
            AnimPlayer.play(this.headAnimPlayer, 54, true, false);
          }
          break;
        case 58:
          this.currentMove.deactivate();
          AnimPlayer.play(this.animPlayer, 57, true, false);
          AnimPlayer.play(this.headAnimPlayer, 57, true, false);
          break;
        case 59:
          if(this.isGuardingHigh()) {
            AnimPlayer.play(this.animPlayer, 63, true, false);
            AnimPlayer.play(this.headAnimPlayer, 63, true, false);
          } else {
            AnimPlayer.play(this.animPlayer, 64, true, false);
            AnimPlayer.play(this.headAnimPlayer, 64, true, false);
          }
          break;
        case 60:
          if(this.isGuardingHigh()) {
            AnimPlayer.play(this.animPlayer, 65, true, false);
            AnimPlayer.play(this.headAnimPlayer, 65, true, false);
          } else {
            AnimPlayer.play(this.animPlayer, 66, true, false);
            AnimPlayer.play(this.headAnimPlayer, 66, true, false);
          }

          this.setAnimSpeed(128);
          break;
        // counteredSpeed = base + defense / 8, with base 20 for types 6 and 8, 10 for 7 and 9, and
        // 40 otherwise. Example: defense 64 gives 28, 18 or 48.
        case 61:
          switch(this.currentMove.type) {
          case 6:
          case 8:
            this.counteredSpeed = (short)(20 + (this.stats.defense >> 3));
            break;
          case 7:
          case 9:
            this.counteredSpeed = (short)(10 + (this.stats.defense >> 3));
            break;
          default:
            this.counteredSpeed = (short)(40 + (this.stats.defense >> 3));
          }

          // The countered animation depends on whether the move was type 0 or 1 and whether it was
          // fixed; the move is then deactivated so it cannot land.
          if(this.currentMove.type == 0 || this.currentMove.type == 1) {
            if(this.currentMove.fixed) {
              AnimPlayer.play(this.animPlayer, 67, true, false);
              AnimPlayer.play(this.headAnimPlayer, 67, true, false);
            } else {
              AnimPlayer.play(this.animPlayer, 69, true, false);
              AnimPlayer.play(this.headAnimPlayer, 69, true, false);
            }
          } else if(this.currentMove.fixed) {
            AnimPlayer.play(this.animPlayer, 68, true, false);
            AnimPlayer.play(this.headAnimPlayer, 68, true, false);
          } else {
            AnimPlayer.play(this.animPlayer, 70, true, false);
            AnimPlayer.play(this.headAnimPlayer, 70, true, false);
          }

          this.currentMove.deactivate();
          this.setAnimSpeed(128);
          break;
        case 62:
          AnimPlayer.play(this.animPlayer, 77, false, false);
          AnimPlayer.play(this.headAnimPlayer, 77, false, false);
          this.setAnimSpeed(108);
          break;
        // State 63 changes no animation; it takes effect only through the commit below.
        case 63:
          break;
        default:
          return;
        }

        // Reached only by cases that break, so a committed change always restarts stateTime at 0.
        this.state = newState;
        this.stateTime = 0L;
      }
    }
  }

  public final int getPosX() {
    return this.position[0];
  }

  public final int getPosY() {
    return this.position[1];
  }

  /**
   * Down covers the fall (24) plus 25 to 27; takePunch ignores punches in all of them and
   * moveByDelta skips re-facing.
   */
  public final boolean isDownState() {
    return this.state == 24 || isSpecialState(this);
  }

  public static final boolean isSpecialState(Boxer boxer) {
    return boxer.state == 26 || boxer.state == 27 || boxer.state == 25;
  }

  public final boolean isHitMove() {
    return this.state == 40 || this.state == 41 || this.state == 42 || this.state == 43;
  }

  public final boolean isLowPunchState() {
    return this.state == 41 || this.state == 43;
  }

  public final boolean isLowPunchIdle() {
    return this.isLowPunchState() && !AnimPlayer.isPlaying(this.animPlayer);
  }

  /**
   * True while a move is live or the boxer is in any punch animation state, including after the
   * hit has been resolved.
   */
  public final boolean isAttackingMove() {
    return this.currentMove.active || this.state == 4 || this.state == 46 || this.state == 47 || this.state == 10 || this.state == 44 || this.state == 45 || this.state == 29 || this.state == 28;
  }

  /**
   * Both guard checks are false while attacking or in state 62, so a boxer in those states blocks
   * nothing.
   */
  public final boolean isGuardingHigh() {
    return this.highGuard && !this.isAttackingMove() && this.state != 62;
  }

  public final boolean isGuardingLow() {
    return !this.highGuard && !this.isAttackingMove() && this.state != 62;
  }

  /**
   * Refills energy and guard from the current stats and clears knockdowns and both punch tables,
   * leaving state and position alone; it uses updateStats' formulas but does not rescale stats.
   */
  public final void resetFighter() {
    this.energy = this.getMaxEnergy();
    this.maxEnergy = this.getMaxEnergy();
    this.baseGuard = this.stats.chin * 10 + 50;
    this.guard = this.baseGuard;
    this.guardCap = this.baseGuard;
    this.regenRate = MathUtil.multiply(this.energy, 13107);
    this.idleTimer = 0L;
    this.hitCount = 0;
    this.knockdowns = 0;
    this.knockdownCount = 0;

    for(int punch = 0; punch < 6; ++punch) {
      for(int field = 0; field < 3; ++field) {
        this.punchStats[punch][field] = 0;
        this.punchTally[punch][field] = 0;
      }
    }

  }

  /**
   * maxEnergy regains 3/32 of itself plus 5/32 of the full tank, capped, and energy is topped up
   * to it. Example: full 4325376 and maxEnergy 2162688 give 2162688 + 202752 + 675840 = 3041280.
   */
  public final void recoverEnergy() {
    this.maxEnergy += (this.maxEnergy * 3 >> 5) + (this.getMaxEnergy() * 5 >> 5);
    if(this.maxEnergy > this.getMaxEnergy()) {
      this.maxEnergy = this.getMaxEnergy();
    }

    this.energy = this.maxEnergy;
  }

  /**
   * Touching a limit counts, and moveByDelta clamps exactly to the limit, so a clamped boxer reads
   * as out of bounds.
   */
  public final boolean isOutOfBounds() {
    return this.position[0] <= this.minBounds[0]?true:(this.position[1] <= this.minBounds[1]?true:(this.position[0] >= this.maxBounds[0]?true:this.position[1] >= this.maxBounds[1]));
  }

  public final void getOffsetToOpponent(int[] offset) {
    offset[0] = this.opponent.position[0] - this.position[0];
    offset[1] = this.opponent.position[1] - this.position[1];
  }

  /**
   * Turns this boxer toward the opponent through the shared static buffer.
   */
  public final void syncOpponentOffset() {
    this.getOffsetToOpponent(scratch);
    this.setDirectionVector(scratch[0], scratch[1]);
  }

  /**
   * Contact means centres within the sum of both body radii, compared squared to avoid a square
   * root.
   */
  public final boolean isOpponentClose() {
    int contact = this.stats.bodyRadius + this.opponent.stats.bodyRadius;
    return this.getDistanceSquared(this.opponent) <= MathUtil.multiply(contact, contact);
  }

  /**
   * Starts walking in when the bodies are apart and lockTimer has run out, or in any clinch state
   * regardless; a held clinch re-enters 55, otherwise 20 or 21 by guard. When neither holds it
   * only clears advancing.
   */
  public final void tryAttack() {
    if(this.getDistance(this.opponent) > this.stats.bodyRadius + this.opponent.stats.bodyRadius && this.lockTimer <= 0 || this.isClinchState()) {
      if(this.isHoldingClinch()) {
        this.setState(55);
      } else if(this.isGuardingHigh()) {
        this.setState(20);
      } else {
        this.setState(21);
      }

      this.advancing = true;
    } else {
      this.advancing = false;
    }
  }

  /**
   * Returns to 0 only from 20; any other state, 21 included, goes to 1.
   */
  public final void stopAdvance() {
    this.advancing = false;
    this.setState(this.state == 20?0:1);
  }

  /**
   * Starts backing off unless at the ring limit or locked, choosing 23 or 22 by guard side.
   */
  public final void tryRetreat() {
    if(!this.isOutOfBounds() && this.lockTimer <= 0) {
      if(this.isGuardingHigh()) {
        this.setState(23);
      } else {
        this.setState(22);
      }

      this.retreating = true;
    } else {
      this.retreating = false;
    }
  }

  public final void stopRetreat() {
    this.retreating = false;
    this.setState(this.state == 23?0:1);
  }

  /**
   * Round start clears stun, cooldown, the round's knockdown count and any live move, then enters
   * state 32.
   */
  public final void startRound() {
    this.stunTimer = -1;
    this.cooldown = 0L;
    this.knockdownCount = 0;
    this.currentMove.deactivate();
    this.visible = true;
    this.setState(32);
  }

  public final void resetForRound() {
    this.knockdownCount = 0;
    this.hitCount = 0;
    this.currentMove.deactivate();
    this.setState(0);
  }

  /**
   * clinching is set first so the clinch handlers treat this boxer as the holder, and the turn
   * comes before state 53 so the lunge heads toward the opponent.
   */
  public final void startClinch() {
    this.clinching = true;
    this.syncOpponentOffset();
    this.setState(53);
  }

  // Scales a punch by the remaining energy, from half strength when empty to full when topped up.
  private final int scaleByEnergy(int damage) {
    // The factor is energy × 32768 / full tank + 32768, from 32768 when empty to 65536 when full.
    // Example: half energy gives 49152.
    return MathUtil.multiply(damage, (int)(((long)this.energy << 15) / this.getMaxEnergy() + 32768L));
  }

  /**
   * Starts a punch only from an idle, block, walking or 40 to 43 state; any other state ignores
   * the call. Sets the move and its cost, computes damage by type, counts a throw for types 0, 1
   * and 6 to 9, and enters the matching animation state.
   */
  public final void throwPunch(byte type, short power, boolean costsEnergy) {
    if(this.state != 1 && this.state != 0 && this.state != 3 && this.state != 2 && this.state != 40 && this.state != 41 && this.state != 42 && this.state != 43
        && this.state != 20 && this.state != 21 && this.state != 23 && this.state != 22) {
      return;
    }

    this.hookPending = false;
    this.uppercutPending = false;
    // setType runs before the type checks, so an unhandled type still replaces the move and cost,
    // then returns without a new state.
    this.currentMove.setType(type, power);
    if(this.comboCount >= 4) {
      this.comboCount = 0;
    }

    // Only costsEnergy calls outside a cooldown pay; every other throw costs 0.
    if(costsEnergy && this.cooldown <= 0L) {
      this.punchCost = this.currentMove.energyCost;
      if(!this.playerControlled) {
        // When costsEnergy is set, the CPU's punch costs it 1.5 times the move's energy, and
        // the player's costs 0.8 times (13107 is 0.2 in 16.16). Example:
        // a cost of 1000 becomes 1500 or 800.
        this.punchCost += this.punchCost >> 1;
      } else {
        this.punchCost -= MathUtil.multiply(this.punchCost, 13107);
      }
    } else {
      this.punchCost = 0;
    }

    // Types 0 and 1 share one path: damage steps up with the combo, cost is multiplied by the
    // combo step, and power / 10 is added. Without costsEnergy a combo past step 1 restarts at 0.
    if(this.currentMove.type == 1) {
      if(!costsEnergy && this.comboCount > 1) {
        this.comboCount = 0;
      }

      int damage = this.currentMove.damage;
      if(this.comboCount > 0) {
        for(int i = 0; i < this.comboCount; ++i) {
          // Each combo step multiplies damage by 1.5 in integer steps. Example: damage 40 at
          // combo 2 becomes 60, then 90.
          damage += damage >> 1;
        }

        // Example: cost 800 at combo step 2 becomes 1600.
        this.punchCost *= this.comboCount;
      }

      this.currentMove.group = this.comboCount;
      // Example: base 40 at step 2 gives 90 before scaling; at half energy scaleByEnergy brings
      // that to about 67, then power / 10 is added.
      this.currentMove.setDamage(this.scaleByEnergy(damage) + this.stats.power / 10);
      if(this.comboCount < 2) {
        this.addPunchStat(3, 1, 1);
      } else {
        this.addPunchStat(4, 1, 1);
      }

      this.setState(4);
      return;
    }

    if(this.currentMove.type == 0) {
      if(!costsEnergy && this.comboCount > 1) {
        this.comboCount = 0;
      }

      int damage = this.currentMove.damage;
      if(this.comboCount > 0) {
        for(int i = 0; i < this.comboCount; ++i) {
          damage += damage >> 1;
        }

        this.punchCost *= this.comboCount;
      }

      this.currentMove.group = this.comboCount;
      this.currentMove.setDamage(this.scaleByEnergy(damage) + this.stats.power / 10);
      if(this.comboCount < 2) {
        this.addPunchStat(0, 1, 1);
      } else {
        this.addPunchStat(1, 1, 1);
      }

      this.setState(10);
      return;
    }

    // Type 6 adds power / 4 after scaling and goes to 44 from states 40 to 43, else 42.
    if(this.currentMove.type == 6) {
      this.addPunchStat(1, 1, 1);
      this.currentMove.setDamage(this.scaleByEnergy(this.currentMove.damage) + this.stats.power / 4);
      if(this.isHitMove()) {
        this.setState(44);
        return;
      }

      this.setState(42);
      return;
    }

    // Type 7 adds full power after scaling and goes to 45 from 41 or 43, else 42.
    if(this.currentMove.type == 7) {
      this.addPunchStat(2, 1, 1);
      this.currentMove.setDamage(this.scaleByEnergy(this.currentMove.damage) + this.stats.power);
      if(this.isLowPunchState()) {
        this.setState(45);
        return;
      }

      this.setState(42);
      return;
    }

    // Type 8 adds power / 4 after scaling and goes to 46 from states 40 to 43, else 40.
    if(this.currentMove.type == 8) {
      this.addPunchStat(4, 1, 1);
      this.currentMove.setDamage(this.scaleByEnergy(this.currentMove.damage) + this.stats.power / 4);
      if(this.isHitMove()) {
        this.setState(46);
        return;
      }

      this.setState(40);
      return;
    }

    // Type 9 scales damage and power together, so its power bonus also shrinks with energy; it
    // goes to 47 from 41 or 43, else 40.
    if(this.currentMove.type == 9) {
      this.addPunchStat(5, 1, 1);
      this.currentMove.setDamage(this.scaleByEnergy(this.currentMove.damage + this.stats.power));
      if(this.isLowPunchState()) {
        this.setState(47);
        return;
      }

      this.setState(40);
      return;
    }

    // Types 12 and 13 are free and go to 29 with power / 4 inside the scaled base; types 10 and 11
    // fall through to state 28 with full power.
    if(this.currentMove.type != 10 && this.currentMove.type != 11) {
      if(this.currentMove.type == 12 || this.currentMove.type == 13) {
        this.currentMove.setDamage(this.scaleByEnergy(this.currentMove.damage + this.stats.power / 4));
        this.punchCost = 0;
        this.setState(29);
      }
      return;
    }

    this.currentMove.setDamage(this.scaleByEnergy(this.currentMove.damage + this.stats.power));
    this.setState(28);
  }

  /**
   * Takes a count in milliseconds and acts only in state 26.
   */
  public final void checkCount(long count) {
    if(this.state != 26) {
      return;
    }

    // A rise time of 8501 to 12000 never ends the count from here, so the boxer stays down until
    // the caller moves him on.
    if(this.riseTime > 8500 && this.riseTime <= 12000) {
      return;
    }

    // A count of 10000 or more ends in state 27 regardless of rise time, unless the early return
    // above applied.
    if(count < 10000L) {
      // A rise time above 12000 means the boxer fails to rise once the count passes 5000.
      // Otherwise he gets up as soon as the count exceeds his rise time.
      if(this.riseTime > 12000 && count > 5000L) {
        this.setState(27);
        return;
      }

      if(count > this.riseTime) {
        this.setState(25);
        return;
      }

      // While still down and counting, the guard is held at its cap.
      this.resetGuard();
      if(this.guard > this.guardCap) {
        this.guard = this.guardCap;
        return;
      }
    } else {
      this.setState(27);
    }
  }

  /**
   * Returns 0 unless count > 0, count² ≤ limit, base > 0 and (count × (knockdowns + 1))² ≥ limit.
   * Otherwise time = base × damage received × (knockdowns + 5) / (baseGuard × max(defense, 8)).
   * Example: base 1000, count 5, limit 100, one knockdown, 200 damage, baseGuard 550, defense 50:
   * 25 ≤ 100 and 10² = 100 pass, time = 1200000 / 27500 = 43, not over base, so 43.
   */
  public final int getKnockdownTime(int base, int count, int limit) {
    if(count <= 0) {
      return 0;
    }

    if(count * count > limit) {
      return 0;
    }

    if(base <= 0) {
      return 0;
    }

    int scaled = count + count * this.knockdowns;
    if(scaled * scaled < limit) {
      return 0;
    }

    int damageWeight = this.getPunchStat(-1, 6) * (this.knockdowns + 5);
    int resistance = this.baseGuard * (this.stats.defense < 8 ? 8 : this.stats.defense);
    if(resistance <= 0) {
      resistance = 1;
    }

    // With count raised by 10 the scaled value time × count² / limit is capped at time, and it is
    // returned only when time exceeds base.
    count += 10;
    int time = base * damageWeight / resistance;
    int scaledTime = time * count * count / limit;
    if(scaledTime > time) {
      scaledTime = time;
    }

    if(time > base) {
      return scaledTime;
    }

    return time;
  }

  // Returns true when the punch was blocked or ignored, false when it landed.
  public final boolean takePunch(Motion punch) {
    // Punches are ignored while down, and a zero-damage punch counts as blocked. Any hit clears
    // clinching, stalled and chase mode before the outcome is decided.
    if(!this.isDownState() && !isSpecialState(this)) {
      if(punch.damage == 0) {
        return true;
      }

      // Types 0 and 1 use speed 102 for the light reaction animations below; other types use 0.
      int reactionSpeed;
      if(punch.type != 0 && punch.type != 1) {
        reactionSpeed = 0;
      } else {
        reactionSpeed = 102;
      }

      if(this.clinching) {
        this.clinching = false;
      }

      if(this.stalled) {
        this.stalled = false;
      }

      if(this.chasing) {
        this.chasing = false;
        this.chaseCount = 0;
      }

      // A boxer in the counter stance during its active phase, guarding the side the punch comes
      // from, turns the blow into a counter; the special blows 12 and 13 cannot be countered. The
      // attacker is sent to the hit reaction instead.
      if(this.state == 59 && AnimPlayer.isActivePhase(this.animPlayer) && (this.isGuardingHigh() && punch.fixed || this.isGuardingLow() && punch.isMovable()) && (punch.type != 12 && punch.type != 13)) {
        this.counterPending = true;
        this.setState(60);
        this.opponent.setState(61);
        return true;
      }

      // Fixed punches are blocked by a high guard and movable ones by a low guard, unless the
      // defender is attacking or in 59 or 61; both blocks apply damage × (100 - defense) / 200.
      if(punch.fixed) {
        if(this.isGuardingHigh() && !this.isAttackingMove() && this.state != 61 && this.state != 59) {
          this.retreating = false;
          this.advancing = false;
          int previousGuard = this.guard;
          // A blocked punch takes damage × (100 - recovery) / 200 off the guard. Example: damage 60
          // with recovery 40 costs 18.
          this.applyHit(punch, punch.damage * (100 - this.stats.defense) / 200);
          // A blocked punch of a type other than 0 or 1 hitting a guard already at 0 knocks the
          // boxer down through the guard; otherwise a broken guard is held at 1.
          if(this.guard <= 0 && previousGuard <= 50) {
            if(punch.type != 0 && punch.type != 1 && previousGuard == 0) {
              this.stunTimer = -1;
              this.sweat.setOrigin(0, 50000, 0);
              this.sweat.spawnBurst(8, 500);
              if(this.isOutOfBounds()) {
                this.scene.onKnockdown(this.playerControlled, 61);
              } else {
                this.scene.onKnockdown(this.playerControlled, 8);
              }

              this.setState(24);
              return true;
            } else {
              this.guard = 1;
            }
          } else if(this.guard <= 50 && previousGuard > 50) {
            this.startRecovery();
            this.stalled = true;
            this.setState(39);
          }

          // The guard reaction state is entered last, so it overrides a staggered state set just
          // above; a knockdown has returned already.
          this.setState(2);
          return true;
        }

        // Unblocked: the defender's own move is cancelled and the full damage is applied.
        if(this.currentMove.active) {
          this.currentMove.deactivate();
        }

        this.timeSinceHit = 0L;
        int previousGuard = this.guard;
        this.applyHit(punch, punch.damage);
        this.sweat.setOrigin(0, 50000, 0);
        this.sweat.spawnBurst(8, 500);
        // Reaching 0 from 50 or under knocks down. applyHit floors types 0 and 1 at 1 unless the
        // attacker's combo is 2 or more, so those punches knock down only by bringing the guard
        // exactly to 0.
        if(this.guard <= 0 && previousGuard <= 50) {
          this.guard = 0;
          this.stunTimer = -1;
          this.sweat.setOrigin(0, 50000, 0);
          this.sweat.spawnBurst(8, 500);
          if(this.isOutOfBounds()) {
            this.scene.onKnockdown(this.playerControlled, 61);
          } else {
            this.scene.onKnockdown(this.playerControlled, 8);
          }

          this.setState(24);
        } else if(this.guard <= 50 && previousGuard > 50) {
          this.sweat.setOrigin(0, 50000, 0);
          this.sweat.spawnBurst(8, 500);
          this.startRecovery();
          this.stalled = true;
          this.setState(39);
        } else if(punch.type == 7) {
          this.sweat.spawnBurst(8, 500);
          this.setState(39);
        } else if(punch.type != 6 && punch.type != 12 && punch.damage <= 80) {
          if(!this.isGuardingLow() && (!this.isAttackingMove() || !this.currentMove.isMovable())) {
            if(this.isGuardingHigh() || this.isAttackingMove() && this.currentMove.fixed || this.state == 62) {
              this.sweat.spawnBurst(8, 500);
              this.setState(16);
              if(punch.group < 2) {
                AnimPlayer.play(this.animPlayer, 71, true, false);
                AnimPlayer.play(this.headAnimPlayer, 71, true, false);
                AnimPlayer.setSpeed(this.animPlayer, reactionSpeed);
                AnimPlayer.setSpeed(this.headAnimPlayer, reactionSpeed);
              }
            }
          } else {
            this.setState(18);
            if(punch.group < 2) {
              AnimPlayer.play(this.animPlayer, 72, true, false);
              AnimPlayer.play(this.headAnimPlayer, 72, true, false);
              AnimPlayer.setSpeed(this.animPlayer, reactionSpeed);
              AnimPlayer.setSpeed(this.headAnimPlayer, reactionSpeed);
            }
          }
        } else {
          // Heavier punches stagger into 39, and type 12 also gives the defender a cooldown with
          // full energy.
          if(punch.type == 12) {
            this.enterCooldown();
          }

          this.setState(39);
        }

        return false;
      }

      // Movable punches follow the fixed path with low-guard blocking, 38 in place of 39, 17 and
      // 19 for light reactions, actions 73 and 74, and a lower sweat origin.
      if(punch.isMovable()) {
        if(this.isGuardingLow() && !this.isAttackingMove() && this.state != 61 && this.state != 59) {
          this.retreating = false;
          this.advancing = false;
          int previousGuard = this.guard;
          this.applyHit(punch, punch.damage * (100 - this.stats.defense) / 200);
          // A blocked movable punch never knocks down; a broken guard is held at 1.
          if(this.guard <= 0 && previousGuard <= 50) {
            this.guard = 1;
          } else if(this.guard <= 50 && previousGuard > 50) {
            this.startRecovery();
            this.stalled = true;
            this.setState(39);
          }

          this.setState(3);
          return true;
        }

        if(this.currentMove.active) {
          this.currentMove.deactivate();
        }

        this.timeSinceHit = 0L;
        int previousGuard = this.guard;
        this.applyHit(punch, punch.damage);
        this.sweat.setOrigin(0, 30000, 0);
        this.sweat.spawnBurst(8, 500);
        if(this.guard <= 0 && previousGuard <= 50) {
          this.guard = 0;
          this.stunTimer = -1;
          this.sweat.setOrigin(0, 30000, 0);
          this.sweat.spawnBurst(8, 500);
          if(this.isOutOfBounds()) {
            this.scene.onKnockdown(this.playerControlled, 62);
          } else {
            this.scene.onKnockdown(this.playerControlled, 46);
          }

          // The knockdown action chosen by the state 24 entry is replaced with 62 or 46 for
          // movable punches.
          this.setState(24);
          if(this.isOutOfBounds()) {
            AnimPlayer.play(this.animPlayer, 62, true, false);
            AnimPlayer.play(this.headAnimPlayer, 62, true, false);
          } else {
            AnimPlayer.play(this.animPlayer, 46, true, false);
            AnimPlayer.play(this.headAnimPlayer, 46, true, false);
          }
        } else if(this.guard <= 50 && previousGuard > 50) {
          this.sweat.setOrigin(0, 30000, 0);
          this.sweat.spawnBurst(8, 500);
          this.startRecovery();
          this.stalled = true;
          this.setState(38);
        } else if(punch.type == 9) {
          this.setState(38);
        } else if(punch.type != 8 && punch.type != 13 && punch.damage <= 80) {
          if(!this.isGuardingLow() && (!this.isAttackingMove() || !this.currentMove.isMovable())) {
            if(this.isGuardingHigh() || this.isAttackingMove() && this.currentMove.fixed || this.state == 62) {
              this.setState(17);
              if(punch.group < 2) {
                AnimPlayer.play(this.animPlayer, 73, true, false);
                AnimPlayer.play(this.headAnimPlayer, 73, true, false);
                AnimPlayer.setSpeed(this.animPlayer, reactionSpeed);
                AnimPlayer.setSpeed(this.headAnimPlayer, reactionSpeed);
              }
            }
          } else {
            this.setState(19);
            if(punch.group < 2) {
              AnimPlayer.play(this.animPlayer, 74, true, false);
              AnimPlayer.play(this.headAnimPlayer, 74, true, false);
              AnimPlayer.setSpeed(this.animPlayer, reactionSpeed);
              AnimPlayer.setSpeed(this.headAnimPlayer, reactionSpeed);
            }
          }
        } else {
          if(punch.type == 13) {
            this.enterCooldown();
          }

          this.setState(38);
        }

        return false;
      }

      // A punch that is neither fixed nor movable has no effect and counts as blocked.
      return true;
    }

    return true;
  }

  /**
   * With no live move, reach is checked for move type -1.
   */
  private boolean isCurrentMoveInReach() {
    if(this.currentMove.active) {
      return this.isInReach(this.currentMove.type);
    }

    return this.isInReach(-1);
  }

  /**
   * Reach is arm reach plus the opponent's body radius plus the move's extra range, compared
   * squared; with no opponent nothing is in reach.
   */
  private boolean isInReach(int moveType) {
    if(this.opponent == null) {
      return false;
    }

    int reach = this.getArmReach() + this.opponent.getBodyRadius() + Motion.rangeFor(moveType);
    return this.getDistanceSquared(this.opponent) <= MathUtil.multiply(reach, reach);
  }

  /**
   * A missing opponent reads as 1000000 apart.
   */
  private final int getDistance(Boxer other) {
    return other == null?1000000:MathUtil.sqrt(this.getDistanceSquared(other));
  }

  private final int getDistanceSquared(Boxer other) {
    if(other == null) {
      return 1000000;
    } else {
      int dx = this.position[0] - other.position[0];
      int dy = this.position[1] - other.position[1];
      return MathUtil.multiply(dx, dx) + MathUtil.multiply(dy, dy);
    }
  }

  /**
   * Records the damage in this defender's own damage field, by the attacker's punch type and combo
   * group, before the cap is recomputed, so the new cap already includes this hit.
   */
  private void applyHit(Motion punch, int damage) {
    if(damage <= 0) {
      return;
    }

    if(!this.damageEnabled) {
      return;
    }

    switch(punch.type) {
    case 0:
      if(punch.group < 2) {
        this.addPunchStat(0, 2, damage);
        break;
      }
      this.addPunchStat(1, 2, damage);
      break;
    case 1:
      if(punch.group < 2) {
        this.addPunchStat(3, 2, damage);
        break;
      }
      this.addPunchStat(4, 2, damage);
      break;
    case 6:
      this.addPunchStat(1, 2, damage);
      break;
    case 7:
      this.addPunchStat(2, 2, damage);
      break;
    case 8:
      this.addPunchStat(4, 2, damage);
      break;
    case 9:
      this.addPunchStat(5, 2, damage);
      break;
    default:
      break;
    }

    // A hit from above 50 stops at 50, so one blow cannot take a healthy guard straight to a
    // knockdown; it only starts the stun.
    if(this.guard > 50 && this.guard - damage <= 50) {
      this.guard = 50;
    } else {
      this.guard -= damage;
    }

    // Below 0, types 0 and 1 leave 1 unless the attacker's combo is at step 2 or more; every other
    // case leaves 0.
    if(this.guard < 0) {
      if(punch.type != 1 && punch.type != 0 || this.opponent.comboCount >= 2) {
        this.guard = 0;
      } else {
        this.guard = 1;
      }
    }

    // The ceiling only drops when the full damage landed or the guard broke. Blocked, reduced
    // hits leave guardCap alone.
    if(punch.damage <= damage || this.guard == 0) {
      // Example: baseGuard 550, one knockdown, 200 damage received, defense 50 give 550 - 50 - 200
      // × 55 / 100 = 390. The floor is baseGuard / 5 but at least 150.
      this.guardCap = this.baseGuard - this.knockdowns * 50 - this.getPunchStat(-1, 6) * (100 - this.stats.defense + this.stats.defense / 10) / 100;
      int floor;
      if((floor = this.baseGuard / 5) < 150) {
        floor = 150;
      }

      if(this.guardCap < floor) {
        this.guardCap = floor;
      }
    }
  }

  private void regenEnergy(long delta) {
    if(this.state == 0 || this.state == 1 || this.state == 20 || this.state == 21 || this.state == 23 || this.state == 22 || this.state == 2 || this.state == 3
        || this.state == 59 || this.state == 60 || this.state == 55) {
      // Only calm states regain energy: idle, walking, blocking, countering and holding a clinch.
      this.energy += MathUtil.multiply(this.regenRate, (int)delta << 6);
    }

    if(this.energy >= this.maxEnergy) {
      this.energy = this.maxEnergy;
    }
  }

  /**
   * Turns a command code into action. First a queued punch manages distance; then nothing happens
   * until idleTimer reaches attackDelay, which also deactivates the move when reached. After that
   * one command is acted on and idleTimer restarts.
   */
  public final void handleCommand(int command, long delta) {
    // With a punch queued, an advance stops at that punch's range; otherwise at jab range.
    if(this.state != 20 && this.state != 21 || this.hookPending || this.uppercutPending) {
      // A pending hookPending punch stops an advance once type 6 reach is met, or a retreat once
      // out of type 0 reach, and locks walking for 800 ms; a pending uppercutPending punch does
      // the same with type 7 and type 6 reach.
      if(this.hookPending) {
        switch(this.state) {
        case 20:
        case 21:
          if(this.isInReach(6)) {
            this.advancing = false;
            this.lockTimer = 800;
          }
          break;
        case 22:
        case 23:
          if(!this.isInReach(0)) {
            this.retreating = false;
            this.lockTimer = 800;
          }
          break;
        default:
          break;
        }
      } else if(this.uppercutPending) {
        switch(this.state) {
        case 20:
        case 21:
          if(this.isInReach(7)) {
            this.advancing = false;
            this.lockTimer = 800;
          }
          break;
        case 22:
        case 23:
          if(!this.isInReach(6)) {
            this.retreating = false;
            this.lockTimer = 800;
          }
          break;
        default:
          break;
        }
      }
    } else if(this.isInReach(0)) {
      this.advancing = false;
    }

    if(this.idleTimer < this.stats.attackDelay) {
      if(!this.isAttackingMove() || this.isIdleState()) {
        this.idleTimer += delta;
        if(this.idleTimer >= this.stats.attackDelay) {
          this.currentMove.deactivate();
        }
      }
      return;
    }

    this.idleTimer = 0L;
    // Commands 0, 1, 7 and 8 lower the guard and walk in if the live move is out of reach; 2, 3, 9
    // and 10 do the same with the guard raised.
    switch(command) {
    case 0:
    case 1:
    case 7:
    case 8:
      if(this.isGuardingHigh()) {
        this.lowerGuard();
      }

      if((this.state == 0 || this.state == 1) && !this.isCurrentMoveInReach()) {
        this.tryAttack();
      }
      return;
    case 2:
    case 3:
    case 9:
    case 10:
      if(this.isGuardingLow()) {
        this.raiseGuard();
      }

      if((this.state == 0 || this.state == 1) && !this.isCurrentMoveInReach()) {
        this.tryAttack();
      }
      return;
    // Command 4 raises the guard and throws type 1 when in reach, command 5 lowers it and throws
    // type 0; both walk in otherwise, and these throws pass costsEnergy false.
    case 4:
      if(this.isGuardingLow()) {
        this.raiseGuard();
      }

      if(this.state == 0 || this.state == 1) {
        if(this.isCurrentMoveInReach()) {
          this.throwPunch((byte)1, this.getPower(), false);
          return;
        }

        this.tryAttack();
      }
      return;
    case 5:
      if(this.isGuardingHigh()) {
        this.lowerGuard();
      }

      if(this.state == 0 || this.state == 1) {
        if(this.isCurrentMoveInReach()) {
          this.throwPunch((byte)0, this.getPower(), false);
          return;
        }

        this.tryAttack();
      }
      return;
    // Command 6 fires a queued punch or rolls a new plan. A queued hookPending punch throws type 8
    // against a high guard and 6 otherwise, but only between type 0 and type 6 reach; a queued
    // uppercutPending punch throws 9 or 7 within type 7 reach. Either way the queue is cleared.
    case 6:
      if(this.state == 0 || this.state == 1) {
        if(this.hookPending) {
          if(!this.isInReach(0) && this.isInReach(6)) {
            if(this.opponent.isGuardingHigh()) {
              this.throwPunch((byte)8, this.getPower(), true);
            } else {
              this.throwPunch((byte)6, this.getPower(), true);
            }
          }

          this.hookPending = false;
          return;
        }

        if(this.uppercutPending) {
          if(this.isInReach(7)) {
            if(this.opponent.isGuardingHigh()) {
              this.throwPunch((byte)9, this.getPower(), true);
            } else {
              this.throwPunch((byte)7, this.getPower(), true);
            }
          }

          this.uppercutPending = false;
          return;
        }

        // A coin flip picks the guard side, then a roll of 0 to 99 picks the plan: under 50 throws
        // type 0 or 1 by guard, 50 to 79 aims for types 6 or 8, and 80 or more for types 7 or 9.
        if(BoxingCanvas.random.nextInt(100) < 50) {
          if(this.isGuardingLow()) {
            this.raiseGuard();
          }
        } else if(this.isGuardingHigh()) {
          this.lowerGuard();
        }

        int roll;
        if((roll = BoxingCanvas.random.nextInt(100)) < 50) {
          if(this.isGuardingHigh() && this.isInReach(0)) {
            this.throwPunch((byte)0, this.getPower(), false);
            return;
          }

          if(this.isGuardingLow() && this.isInReach(1)) {
            this.throwPunch((byte)1, this.getPower(), false);
            return;
          }

          this.tryAttack();
          return;
        }

        if(roll < 80) {
          // Too close for type 6: the punch is queued and the boxer backs off, so the pending
          // check above stops the retreat at the right distance.
          if(this.isInReach(0)) {
            this.hookPending = true;
            this.tryRetreat();
            return;
          }

          if(this.isGuardingHigh() && this.isInReach(6)) {
            this.throwPunch((byte)6, this.getPower(), false);
            return;
          }

          if(this.isGuardingLow() && this.isInReach(8)) {
            this.throwPunch((byte)8, this.getPower(), false);
            return;
          }

          this.hookPending = true;
          this.tryAttack();
          return;
        }

        // Same for types 7 and 9; when out of their reach entirely, the fallback queues
        // hookPending and walks in.
        if(this.isInReach(6)) {
          this.uppercutPending = true;
          this.tryRetreat();
          return;
        }

        if(this.isGuardingHigh() && this.isInReach(7)) {
          this.throwPunch((byte)7, this.getPower(), false);
          return;
        }

        if(this.isGuardingLow() && this.isInReach(9)) {
          this.throwPunch((byte)9, this.getPower(), false);
          return;
        }

        this.hookPending = true;
        this.tryAttack();
      }
      return;
    // Commands 11 to 16 each throw one type with a set guard (0, 1, 6, 8, 7, 9), walking in when
    // out of that type's reach.
    case 11:
      if(this.isInReach(0)) {
        this.raiseGuard();
        this.throwPunch((byte)0, this.getPower(), false);
        return;
      }

      this.tryAttack();
      return;
    case 12:
      if(this.isInReach(1)) {
        this.lowerGuard();
        this.throwPunch((byte)1, this.getPower(), false);
        return;
      }

      this.tryAttack();
      return;
    case 13:
      if(this.isInReach(6)) {
        this.raiseGuard();
        this.throwPunch((byte)6, this.getPower(), false);
        return;
      }

      this.tryAttack();
      return;
    case 14:
      if(this.isInReach(8)) {
        this.lowerGuard();
        this.throwPunch((byte)8, this.getPower(), false);
        return;
      }

      this.tryAttack();
      return;
    case 15:
      if(this.isInReach(7)) {
        this.raiseGuard();
        this.throwPunch((byte)7, this.getPower(), false);
        return;
      }

      this.tryAttack();
      return;
    case 16:
      if(this.isInReach(9)) {
        this.lowerGuard();
        this.throwPunch((byte)9, this.getPower(), false);
        return;
      }

      this.tryAttack();
      return;
    // Commands 17 to 19 drop any non-idle, non-clinch state back to the idle state of the guard
    // side.
    case 17:
    case 18:
    case 19:
      if(this.state != 0 && this.state != 1 && !this.isClinchState()) {
        if(this.isGuardingLow()) {
          this.setState(1);
          return;
        }

        this.setState(0);
      }
      return;
    // Any other code hands control to updateAi.
    default:
      this.updateAi(delta);
      return;
    }
  }

  public final void setAttackStyle(byte style) {
    this.attackStyle = style;
    this.aiSubState = 0;
    if(this.attackStyle > 4 || this.attackStyle < 0) {
      this.attackStyle = 0;
    }
  }

  private boolean isIdleState() {
    return this.state == 1 || this.state == 0;
  }

  /**
   * CPU decision step. It pauses while the opponent reels in 38 or 39 or this boxer is in a clinch
   * state or 53, then waits for idleTimer to reach attackDelay. After that it runs chase mode if
   * active; otherwise it times guard switches, reconsiders the style and runs one step of that
   * style's small state machine.
   */
  public final void updateAi(long delta) {
    if(this.opponent.state != 39 && this.opponent.state != 38) {
      if(!this.isClinchState() && this.state != 53) {
        if(this.idleTimer < this.stats.attackDelay) {
          if(!this.isAttackingMove() || this.isIdleState()) {
            this.idleTimer += delta;
            if(this.idleTimer >= this.stats.attackDelay) {
              this.currentMove.deactivate();
            }
          }
          return;
        }

        // Chase ends when out of type 0 reach with no punch running. Otherwise it throws type 0
        // with a high guard or type 1 with a low one, always against an idle opponent and with a
        // 768 or 256 in 2560 chance against an attacking one.
        if(this.chasing) {
          if(!this.isInReach(0) && !this.isAttackingMove()) {
            this.chasing = false;
            this.chaseCount = 0;
            this.idleTimer = 0L;
          } else if(this.isGuardingHigh()) {
            if(!this.opponent.isAttackingMove() || BoxingCanvas.random.nextInt(2560) < 768) {
              this.throwPunch((byte)0, this.getPower(), true);
              --this.chaseCount;
            }

            // The guard switches to match the opponent's when the roll exceeds comboSkill.
            // Example: caution 60 and comboSkill 40 roll 0 to 99 and switch on 41 to 99, 59 times
            // in 100.
            if(this.opponent.isGuardingHigh() && BoxingCanvas.random.nextInt(this.stats.caution + this.stats.comboSkill) > this.stats.comboSkill) {
              this.lowerGuard();
            }

            this.idleTimer = 0L;
          } else if(this.isGuardingLow()) {
            if(!this.opponent.isAttackingMove() || BoxingCanvas.random.nextInt(2560) < 256) {
              this.throwPunch((byte)1, this.getPower(), true);
              --this.chaseCount;
            }

            if(this.opponent.isGuardingLow() && BoxingCanvas.random.nextInt(this.stats.caution + this.stats.comboSkill) > this.stats.comboSkill) {
              this.raiseGuard();
            }

            this.idleTimer = 0L;
          }

          // chaseCount drops per throw, and chase ends at 0.
          if(this.chaseCount <= 0) {
            this.idleTimer = 0L;
            this.chasing = false;
          }
          return;
        }

        // While the opponent attacks on the side this guard covers, the switch timer resets to a
        // random 0 to 999 plus reactionDelay; otherwise it counts down, and on expiry in an idle
        // state the guard flips.
        if(this.isGuardingLow() && this.opponent.currentMove.isMovable() && this.opponent.isAttackingMove() || this.isGuardingHigh() && this.opponent.currentMove.fixed && this.opponent.isAttackingMove()) {
          this.decisionTimer = BoxingCanvas.random.nextInt(1000) + this.stats.reactionDelay;
        } else {
          this.decisionTimer = (int)(this.decisionTimer - delta);
        }

        if(this.decisionTimer < 0 && this.isIdleState()) {
          if(this.isIdleState()) {
            if(this.isGuardingLow()) {
              this.raiseGuard();
            } else {
              this.lowerGuard();
            }

            this.idleTimer = 0L;
          }

          this.decisionTimer = BoxingCanvas.random.nextInt(1000) + this.stats.reactionDelay;
        }

        this.thinkTimer = (int)(this.thinkTimer + delta);
        // The style is reconsidered when idle and thinkTimer has passed 2000 with canChangeStyle
        // or 4000 without, or when either boxer's guard is low. An opponent's low guard forces
        // style 4 and this boxer's own forces style 3.
        if(this.isIdleState() && (this.canChangeStyle && this.thinkTimer > 2000 || this.thinkTimer > 4000 || this.opponent.isGuardLow() || this.isGuardLow())) {
          if(this.opponent.isGuardLow()) {
            this.setAttackStyle((byte)4);
          } else if(this.isGuardLow()) {
            this.setAttackStyle((byte)3);
          } else {
            // Out of type 7 reach, a roll above 900 of 1000 (99 chances in 1000) enters state 62
            // instead of picking a style.
            if(!this.isInReach(7) && BoxingCanvas.random.nextInt(1000) > 900) {
              this.setState(62);
              return;
            }

            // Weighted pick. Example: aggression 30, technique 20, caution 50 give a pick of 0 to
            // 99: 1 to 29 picks style 0, 0 or 30 to 49 style 2, and 50 and up style 1.
            int pressureWeight = this.stats.aggression + this.stats.technique;
            int totalWeight = pressureWeight + this.stats.caution;
            int pick = BoxingCanvas.random.nextInt(totalWeight << 4) >> 4;
            if(pick > 0 && pick < this.stats.aggression) {
              this.setAttackStyle((byte)0);
            } else if(pick < pressureWeight) {
              this.setAttackStyle((byte)2);
            } else {
              this.setAttackStyle((byte)1);
            }
          }

          this.canChangeStyle = false;
          this.thinkTimer = 0;
          // A new style stops any retreat in progress.
          if(this.state == 23 || this.state == 22) {
            this.stopRetreat();
          }
        }

        switch(this.attackStyle) {
        // Style 0 steps: walk in (0), chase (1), back off (2), rest (3).
        case 0:
          switch(this.aiSubState) {
          case 0:
            if(this.opponent.isAttackingMove() && this.isIdleState()) {
              break;
            }

            this.canChangeStyle = true;
            if(this.isInReach(0)) {
              // At type 0 reach it rests when below half of maxEnergy; otherwise it starts a chase
              // of 1 to comboSkill punches.
              if(this.energy < this.maxEnergy >> 1) {
                this.aiSubState = 3;
                this.waitTimer = BoxingCanvas.random.nextInt(1000) + 500;
              } else {
                this.chasing = true;
                this.aiSubState = 1;
                this.chaseCount = (BoxingCanvas.random.nextInt(this.stats.comboSkill << 4) >> 4) + 1;
              }
            } else if(this.isIdleState()) {
              this.tryAttack();
            }

            // If the opponent attacks while this boxer walks in, caution weighed against
            // aggression decides whether to stop and wait up to 499 ms.
            if(this.opponent.isAttackingMove() && BoxingCanvas.random.nextInt(this.stats.caution + this.stats.aggression) < this.stats.caution && (this.state == 20 || this.state == 21)) {
              this.stopAdvance();
              this.waitTimer = BoxingCanvas.random.nextInt(500);
            }
            break;
          case 1:
            this.canChangeStyle = false;
            if(this.isIdleState()) {
              if(this.isOutOfBounds()) {
                this.aiSubState = 0;
                if(this.isInReach(0)) {
                  this.startClinch();
                }
                break;
              }

              this.waitTimer = BoxingCanvas.random.nextInt(500);
              this.aiSubState = 2;
            }
            break;
          case 2:
            this.canChangeStyle = true;
            this.waitTimer = (int)(this.waitTimer - delta);
            // Backs off until out of type 2 reach with the wait expired, or until the ring limit;
            // at the limit with the opponent in type 0 reach it clinches instead.
            if(!this.isInReach(2) && this.waitTimer < 0 || this.isOutOfBounds()) {
              if(this.isOutOfBounds() && this.isInReach(0)) {
                this.startClinch();
                break;
              }

              this.aiSubState = 3;
              this.waitTimer = BoxingCanvas.random.nextInt(1000) + 500;
              if(this.state != 23 && this.state != 22) {
                break;
              }

              this.stopRetreat();
              break;
            }

            if(this.isIdleState()) {
              this.tryRetreat();
            }
            break;
          case 3:
            this.canChangeStyle = false;
            this.waitTimer = (int)(this.waitTimer - delta);
            // Rest ends when waitTimer runs out, or when energy reaches 29/32 of maxEnergy with
            // under 500 ms left.
            if(this.waitTimer >= 0 && (this.energy < this.maxEnergy * 29L >> 5 || this.waitTimer >= 500)) {
              break;
            }

            this.aiSubState = 0;
            break;
          default:
            break;
          }
          return;
        case 1:
          // Style 1 adds delta to thinkTimer a second time, so its time-based style checks come
          // after half the elapsed time.
          this.thinkTimer = (int)(this.thinkTimer + delta);
          switch(this.aiSubState) {
          case 0:
            this.canChangeStyle = true;
            if(!this.isInReach(7)) {
              if(this.isIdleState()) {
                this.tryAttack();
              }
              break;
            }

            // Style 1 waits in type 7 reach and takes the counter stance (59) when the opponent
            // attacks; a counter sets counterPending, and step 1 follows up with type 6 or 8, or 7
            // or 9, by reach.
            if(this.isIdleState() && this.opponent.isAttackingMove()) {
              this.setState(59);
              this.aiSubState = 2;
            }
            break;
          case 1:
            this.canChangeStyle = false;
            if(this.isIdleState()) {
              if(this.isInReach(6)) {
                if(this.opponent.isGuardingHigh()) {
                  this.throwPunch((byte)8, this.getPower(), true);
                } else {
                  this.throwPunch((byte)6, this.getPower(), true);
                }
              } else if(this.isInReach(7)) {
                if(this.opponent.isGuardingHigh()) {
                  this.throwPunch((byte)9, this.getPower(), true);
                } else {
                  this.throwPunch((byte)7, this.getPower(), true);
                }
              }

              this.aiSubState = 3;
            }
            break;
          case 2:
            if(this.state == 1 || this.state == 0) {
              this.aiSubState = 0;
            }

            if(this.counterPending) {
              this.counterPending = false;
              this.aiSubState = 1;
            }
            break;
          case 3:
            this.canChangeStyle = true;
            if(this.isIdleState()) {
              this.aiSubState = 0;
            }
            break;
          default:
            break;
          }
          return;
        // Style 2 throws type 6 or 8 in type 6 reach, backs off out of type 0 reach, throws 7 or 9
        // if still in type 7 reach, then waits for energy above 3/4 of maxEnergy.
        case 2:
          switch(this.aiSubState) {
          case 0:
            this.canChangeStyle = true;
            if(this.isInReach(6)) {
              if(this.isGuardingLow()) {
                this.throwPunch((byte)8, this.getPower(), true);
              } else {
                this.throwPunch((byte)6, this.getPower(), true);
              }

              this.aiSubState = 1;
              break;
            }

            if(this.isIdleState()) {
              this.tryAttack();
            }
            break;
          case 1:
            this.canChangeStyle = true;
            if(this.isIdleState()) {
              if(this.isOutOfBounds()) {
                this.aiSubState = 0;
                if(this.isInReach(0)) {
                  this.startClinch();
                }
              } else {
                this.aiSubState = 2;
              }

              this.idleTimer = 0L;
            }
            break;
          case 2:
            this.canChangeStyle = false;
            if(!this.isInReach(0)) {
              if(this.isInReach(7)) {
                if(this.isGuardingLow()) {
                  this.throwPunch((byte)9, this.getPower(), true);
                } else {
                  this.throwPunch((byte)7, this.getPower(), true);
                }

                this.aiSubState = 3;
              } else if(this.isIdleState()) {
                this.tryAttack();
                this.aiSubState = 0;
              }

              this.idleTimer = 0L;
              break;
            }

            if(this.isIdleState()) {
              this.tryRetreat();
            }
            break;
          case 3:
            this.canChangeStyle = false;
            if(this.isIdleState()) {
              this.aiSubState = 4;
            }
            break;
          case 4:
            this.canChangeStyle = false;
            if(this.energy > this.maxEnergy * 3 >> 2 && this.isIdleState()) {
              this.aiSubState = 0;
            }
            break;
          default:
            break;
          }
          return;
        // Style 3 runs only while its own guard is low; once it recovers, thinkTimer jumps to 2001
        // so a new style is picked on the next idle frame.
        case 3:
          this.canChangeStyle = true;
          if(!this.isGuardLow()) {
            this.thinkTimer = 2001;
            return;
          }

          this.waitTimer = (int)(this.waitTimer - delta);
          if(this.waitTimer < 0) {
            int roll = BoxingCanvas.random.nextInt(1024);
            // After the wait runs out, a 64 in 1024 roll clinches when within type 7 reach.
            if(this.isInReach(7) && roll < 64) {
              this.startClinch();
              return;
            }
          }

          if(this.waitTimer <= 0) {
            // A roll over caution skips this frame without restarting the wait, so it is retried
            // every frame.
            if(BoxingCanvas.random.nextInt(this.stats.aggression + this.stats.caution + this.stats.technique) > this.stats.caution) {
              return;
            }

            this.waitTimer = 500;
            // The counter stance is taken only when idle or blocking, with the opponent attacking
            // on the covered side within type 7 reach, and not for a type 0 or 1 punch below combo
            // step 2.
            if(!this.isIdleState() && this.state != 2 && this.state != 3 || !this.opponent.isAttackingMove() || this.attackStyle != 3
                || (!this.isGuardingLow() || !this.opponent.currentMove.isMovable()) && (!this.isGuardingHigh() || !this.opponent.currentMove.fixed) || !this.isInReach(7)) {
              break;
            }

            if(this.opponent.currentMove.type != 0 && this.opponent.currentMove.type != 1 || this.opponent.comboCount >= 2) {
              this.setState(59);
              return;
            }

            return;
          }
          break;
        // Style 4 presses an opponent whose guard is low: in type 0 reach it starts a chase or
        // throws type 6 or 8 by its own guard, then waits for idle; out of reach it walks in. Once
        // the opponent's guard recovers, a new style is forced.
        case 4:
          if(!this.opponent.isGuardLow()) {
            this.thinkTimer = 2001;
            this.canChangeStyle = true;
            return;
          }

          switch(this.aiSubState) {
          case 0:
            if(this.isInReach(0)) {
              if(BoxingCanvas.random.nextInt(this.stats.technique + this.stats.aggression) < this.stats.aggression) {
                this.chasing = true;
                // Example: comboSkill 100 gives a roll of 0 to 99, shifted right 5 to 0 to 3, so 3
                // to 6 punches.
                this.chaseCount = 3 + (BoxingCanvas.random.nextInt(this.stats.comboSkill) >> 5);
              } else if(this.isGuardingLow()) {
                this.throwPunch((byte)8, this.getPower(), true);
              } else {
                this.throwPunch((byte)6, this.getPower(), true);
              }

              this.aiSubState = 1;
              return;
            }

            if(this.isIdleState()) {
              this.tryAttack();
              return;
            }
            return;
          case 1:
            if(this.isIdleState()) {
              this.aiSubState = 0;
            }
            return;
          default:
            return;
          }
        default:
          break;
        }
        return;
      }
      return;
    }
  }

  /**
   * Faces along a vector: scales it by 4294967296 / length, takes the acos of the y part, mirrors
   * the angle when x is negative, and converts it to heading units with 3754936.
   */
  public final void setDirectionVector(int dx, int dy) {
    int[] unit = new int[]{dx, dy};
    int inverseLength = (int)(4294967296L / MathUtil.sqrt(MathUtil.multiply(dx, dx) + MathUtil.multiply(dy, dy)));
    unit[0] = MathUtil.multiply(unit[0], inverseLength);
    unit[1] = MathUtil.multiply(unit[1], inverseLength);
    int angle = MathUtil.acos(unit[1]);
    if(unit[0] < 0) {
      angle = -angle;
    }

    this.heading = MathUtil.multiply(angle, 3754936);
    this.direction[0] = unit[0];
    this.direction[1] = unit[1];
  }

  public final void getDirection(int[] out) {
    out[0] = this.direction[0];
    out[1] = this.direction[1];
  }

  public final void setPosition(int x, int y) {
    this.position[0] = x;
    this.position[1] = y;
  }

  public final void getPosition(int[] out) {
    out[0] = this.position[0];
    out[1] = this.position[1];
  }

  /**
   * Places the boxer, sets a fixed heading and enters state 48, which loops action 40.
   */
  public final void resetPosition(int x, int y) {
    this.setPosition(x, y);
    this.setHeading(-2949120);
    this.setState(48);
  }

  /**
   * Stores the heading and rebuilds the facing vector from the sine and cosine of the heading
   * scaled by 1144.
   */
  public final void setHeading(int newHeading) {
    int angle = MathUtil.multiply(newHeading, 1144);
    this.heading = newHeading;
    this.direction[0] = MathUtil.sin(angle);
    this.direction[1] = MathUtil.cos(angle);
  }

  /**
   * Moves along the facing. Forward steps are refused in contact unless clinching; a guard-low
   * boxer outside clinches moves at 13/16 speed (1600 becomes 1300). The result is clamped to the
   * ring, and both boxers re-face each other unless down.
   */
  public final void moveByDelta(int distance) {
    if(this.isOpponentClose() && distance >= 0 && !this.isClinchState() && !this.clinching) {
      return;
    }

    // Backing off also turns the boxer a little.
    if(distance < 0) {
      this.setHeading(this.heading + MathUtil.multiply((MathUtil.clamp(-65536, 0, distance) >> 1) + 32768, 983040));
    }

    if(this.isGuardLow() && !this.isClinchState() && this.state != 53) {
      distance = distance * 13 >> 4;
    }

    this.position[0] += MathUtil.multiply(distance, this.direction[0]);
    this.position[1] += MathUtil.multiply(distance, this.direction[1]);
    if(this.position[0] < this.minBounds[0]) {
      this.position[0] = this.minBounds[0];
    }

    if(this.position[1] < this.minBounds[1]) {
      this.position[1] = this.minBounds[1];
    }

    if(this.position[0] > this.maxBounds[0]) {
      this.position[0] = this.maxBounds[0];
    }

    if(this.position[1] > this.maxBounds[1]) {
      this.position[1] = this.maxBounds[1];
    }

    if(!this.isDownState()) {
      this.syncOpponentOffset();
    }

    if(!this.opponent.isDownState()) {
      this.opponent.syncOpponentOffset();
    }
  }

  public final String getFullName() {
    return new String(this.stats.getNickname() + " " + this.stats.getName());
  }

  public final String getLastName() {
    return this.stats.getName();
  }

  // Composes the body texture from the base bitmap and three overlays.
  private static Texture buildSkin(int skinId, int gloveId, int trunksId, int shoeId, ResourceLoader loader) {
    // Each overlay is loaded, recoloured with its palette resource and copied onto the recoloured
    // base at fixed coordinates, with garbage collection between steps; the result is the one
    // texture shared by body and, for character 10, head.
    System.gc();
    BmpImage base = new BmpImage(loader.openResourceStream(1097));
    System.gc();
    base.readPalette(loader.openResourceStream(skinId));
    System.gc();
    BmpImage gloves = new BmpImage(loader.openResourceStream(1030));
    gloves.readPalette(loader.openResourceStream(gloveId));
    base.copyRegionFrom(gloves, 69, 100, gloves.width, gloves.height);
    System.gc();
    BmpImage trunks = new BmpImage(loader.openResourceStream(1083));
    trunks.readPalette(loader.openResourceStream(trunksId));
    base.copyRegionFrom(trunks, 46, 46, trunks.width, trunks.height);
    System.gc();
    BmpImage shoes = new BmpImage(loader.openResourceStream(1004));
    shoes.readPalette(loader.openResourceStream(shoeId));
    base.copyRegionFrom(shoes, 30, 90, shoes.width, shoes.height);
    System.gc();
    Texture texture = new Texture(base.toBytes(), true);
    System.gc();
    return texture;
  }

  public final void setRenderOffset(int left, int top) {
    this.renderLeft = left;
    this.renderTop = top;
  }

  public final void setViewCenter(int x, int y) {
    if(this.layout != null) {
      this.layout.setCenter(x, y);
    }

  }

  /**
   * Keeps the sweat projection the same as the figure's.
   */
  public final void setPerspective(int near, int far, int angle) {
    if(this.layout != null) {
      this.layout.setPerspective(near, far, angle);
    }

    if(this.sweat != null) {
      this.sweat.setPerspective(near, far, angle);
    }

  }

  /**
   * Draws nothing while hidden. Builds the world transform from position (scaled by 51000, then
   * shifted right 7) and heading, combines it with the view in the static tempTransform shared by
   * all boxers, poses both players, then draws body and head with one layout and the sweat with
   * the same transform.
   */
  public final void render(Graphics3D graphics, AffineTrans view) {
    if(this.visible) {
      this.transform.setIdentity();
      this.transform.m03 = MathUtil.multiply(this.position[0], 51000) >> 7;
      this.transform.m23 = MathUtil.multiply(this.position[1], 51000) >> 7;
      this.transform.rotationY(MathUtil.multiply(this.heading, 91) >> 3);
      tempTransform.set(view);
      tempTransform.mul(this.transform);
      this.layout.setAffineTrans(tempTransform);
      AnimPlayer.applyPose(this.animPlayer);
      AnimPlayer.applyPose(this.headAnimPlayer);
      graphics.renderFigure(this.figure, this.renderLeft, this.renderTop, this.layout, this.effect);
      graphics.renderFigure(this.headFigure, this.renderLeft, this.renderTop, this.layout, this.effect);
      this.sweat.render(graphics, tempTransform);
    }
  }
}
