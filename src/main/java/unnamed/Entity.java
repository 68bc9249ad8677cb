/*
 * Runs one frame of a vehicle level through update(), which branches on the static phase field.
 * During play it steps the player vehicle held in camera, the actors and the view, and fills a
 * power meter inside special zones. It then judges win or loss from mode, the action state and
 * per-vehicle flags, and passes the resulting next phase and cause number to updateLevelState.
 * Other phases show a hint, run a start countdown, play a scripted intro, wait for a transition or
 * let the vehicle coast. After the phase logic, the same call redraws the power meter and a
 * scrolling radar into the shared radarImage.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An instance can be the running level that update() is called on, using its actors, enemies and
 * camera. Instances are also reached through currentLevel() and activeMap, where update() reads
 * fields such as bestTime, timeLimit, tiles and tileFlags.
 */
public class Entity {
    private static final int[] speedTable;
    /**
     * Four names, each followed by the same name with an _spr suffix.
     */
    private static final String[] mapNames = {"la", "la_spr", "santafe", "santafe_spr", "batonrouge", "batonrouge_spr",
            "miami", "miami_spr"};
    /**
     * Intro script: each row is read as [kind, arg] at index introStep; kind 0 advances the intro
     * state and any other kind goes to playCue.
     */
    private static final int[][] phaseTable;
    public static final int[] lookupTable;
    public static final int[] angleTable;
    public static final boolean[] flags;
    public static final int[][] actionTable;
    public static final int[][] bonusTable;
    public static final int[][] checkpointTable;
    private static Entity instance;
    public static int viewHeight;
    /**
     * Set when the power meter first reaches 100, so the energy refill and its sound happen on
     * that frame only; update() never clears it.
     */
    public static boolean powerFull;
    public static int drawMode;
    /**
     * Index of the next intro script row in phaseTable; reset to 0 when an intro starts and
     * advanced once per row consumed.
     */
    public static int introStep;
    /**
     * update() only reads the three hint flags, so phase 9 keeps showing its hint until the
     * matching flag is true.
     */
    public static boolean hintShownMissions;
    public static Entity current;
    public static boolean introFinished;
    public static int savedIndex;
    /**
     * Time of the last timed finish, stored before it is compared with the level record.
     */
    public static int lastTime;
    public static int frameCounter;
    public static Entity activeMap;
    public static Image radarImage;
    public static int startTime;
    /**
     * update() changes this partway through a frame (9 to 10, 10 to 11, 1 or 5 to 11). The
     * stepping at the top runs only for 11 to 14, so the intro and countdown do their own
     * stepping.
     */
    public static int phase;
    /**
     * Used as the width available for text: countdown text gets a margin of cursorX / 16 on each
     * side, and hint text gets a width of cursorX - 10.
     */
    public static int cursorX;
    public static boolean hintShownMode1;
    public static int stage;
    public static boolean hintShownType2;
    public static int rank;
    public static int lastState;
    public static int frameCount;
    public static int mode;
    public static int[] resultValues;
    /**
     * Level record captured just before a timed result may overwrite bestTime, so the old value
     * stays readable afterwards.
     */
    public static int previousBest;
    public static Vector activeSprites;
    public static int bottomY;
    /**
     * Decremented once per countdown message in phase 10; dropping below zero starts phase 11.
     */
    public static int countdown;
    /**
     * Intro state machine: 0 starts it, 1 restarts it after an actor collision, 2, 5 and 7 play
     * script rows, 3 lets the player drive, 4 and 6 run scripted motion, 8 waits for a transition,
     * and any other value ends it.
     */
    public static int introState;
    /**
     * Ranges from 0 to 100 and is clamped after each increase; reaching 100 refills energy once.
     */
    public static int powerMeter;
    public static int baseY;
    /**
     * cellHeight and cellWidth divide positions into radar cells, so both must be nonzero.
     */
    public static int cellHeight;
    public static int cellWidth;
    /**
     * Bit 1 shows the next checkpoint, bit 2 the enemies (only while the meter reads full), bit 4
     * the active actors, and bit 8 a blinking marker for the first actor.
     */
    public static int radarFlags;
    /**
     * mapWidth and mapHeight bound the radar scan; tiles is row-major, indexed as row * mapWidth +
     * column.
     */
    private short mapWidth;
    private short mapHeight;
    private short mapLayers;
    private short mapType;
    private byte[] tiles;
    private boolean enabled;
    private Entity[] children;
    private int[] boneAngles;
    private Entity arrowSprite2;
    /**
     * The radar reads a checkpoint's coordinates at first + 2 * index + 2 and first + 2 * index +
     * 3, keeping the low 14 bits.
     */
    private short[] camTile;
    /**
     * Indexed by a masked tile value; bit 1 marks a tile that is drawn as a radar pixel.
     */
    private byte[] tileFlags;
    public boolean collided;
    public int targetId;
    public int outcome;
    public boolean finished;
    /**
     * Leading true entries count as passed checkpoints, and the radar points at the first false
     * one.
     */
    public boolean[] checkpointHit;
    public boolean reachedGoal;
    public boolean goalMet;
    public int raceTime;
    public boolean destroyed;
    /**
     * Player vehicle: it is stepped, drawn at the radar center, and tested for collided,
     * destroyed, finished, goalMet, reachedGoal, targetId and outcome.
     */
    public Tower camera;
    /**
     * Time of the last power meter tick. -1 means no sample yet, so the first frame inside a zone
     * only records the time.
     */
    public int lastTick;
    public int maxEnergy;
    public int unitHeight;
    /**
     * 0 means no record yet; the timed checks then treat any completion as a new best.
     */
    public int bestTime;
    public int goalType;
    /**
     * forceWin and forceLose short-circuit most result checks in phase 11, and forceWin also ends
     * the intro at once.
     */
    public boolean forceWin;
    public boolean forceLose;
    public int startPos;
    public int carId;
    public int timeLimit;
    public boolean boosted;
    public boolean skidding;
    /**
     * In action state 9 the first three enemies are released on a timer; the intro moves enemies 1
     * and 2 when more than two exist.
     */
    public PatrolUnit[] actors;
    public PatrolUnit[] extras;
    public PatrolUnit[] enemies;
    /**
     * When set, the view centers on this instead of the player vehicle.
     */
    public Entity followTarget;
    /**
     * Read on the current level in action state 3: 2 loses once every actor has status 1, and 1
     * loses once the time limit passes.
     */
    public int winCondition;
    /**
     * On the map object this masks the tile bytes for the radar lookup; on the running object it
     * is refilled to the level's maxEnergy when the meter fills.
     */
    public int energy;
    /**
     * One start position per actor index, passed to placeAt when the intro restarts.
     */
    public int[] actorStarts;
    public boolean locked;

    // Per-frame update of the race state, the intro sequence and the radar image.
    public void update() {
        // Cleared on the object update() runs on at the start of each frame; the checks below read
        // winCondition from currentLevel().
        winCondition = 0;
        // Phase 9 and phases 12 to 14 skip the game-wide update; the countdown, intro and play
        // phases still get it.
        if (phase != 12 && phase != 13 && phase != 14 && phase != 9) {
            Game.update();
        }
        // Order matters here. The player vehicle steps after controls are read, then the actors
        // move, then the camera follows, and ranks are computed before the view is centered.
        if ((phase == 11 || phase == 12 || phase == 13 || phase == 14) && !Game.isPaused()) {
            int delta = Game.getFrameDelta();
            updateControls();
            camera.step(delta);
            updateActors(delta);
            updateCamera(camera, delta);
            computeRanks();
            Entity target;
            if (this.followTarget != null) {
                target = this.followTarget;
            } else {
                target = camera;
            }
            centerOn(target, false);
            if (arrowSprite2 != null) {
                arrowSprite2.advanceFrame(false);
            }
        }
        // The power meter fills over time inside special zones, faster while boosting or skidding.
        if ((mode == 1 || mode == 2) && !skidding) {
            int zoneType = getZoneType();
            // Only zone values with bit 0x80 set fill the meter; 129 to 132 have their own rates,
            // and any other such value takes the default case.
            if ((zoneType & 0x80) != 0) {
                int now = Game.getTime();
                if (lastTick != -1) {
                    int interval;
                    int skidBonus;
                    int boostBonus;
                    // Example: in zone 131 the meter gains 1 every 3000 time units. It also gains
                    // 2 on each frame the player vehicle is boosted and 2 more on each frame it
                    // skids.
                    switch (zoneType) {
                        case 129:
                            boostBonus = 1;
                            interval = 5000;
                            skidBonus = 1;
                            break;
                        case 130:
                            skidBonus = 2;
                            interval = 4000;
                            boostBonus = 2;
                            break;
                        case 131:
                            boostBonus = 2;
                            interval = 3000;
                            skidBonus = 2;
                            break;
                        case 132:
                            interval = 2000;
                            skidBonus = 1;
                            boostBonus = 1;
                            break;
                        // Unlisted zone values use interval 0, so the meter gains 1 on each frame
                        // that passes the time test, with no extra bonus.
                        default:
                            interval = 0;
                            skidBonus = 0;
                            boostBonus = 0;
                            break;
                    }
                    // lastTick moves only when a tick is awarded, so the interval is measured from
                    // the previous tick, not from the previous frame.
                    if (now - lastTick >= interval) {
                        powerMeter++;
                        lastTick = now;
                    }
                    if (camera.boosted) {
                        powerMeter += boostBonus;
                    }
                    if (camera.skidding) {
                        powerMeter += skidBonus;
                    }
                    // The clamp makes the meter land on exactly 100, which the equality test below
                    // relies on.
                    if (powerMeter > 100) {
                        powerMeter = 100;
                    }
                    if (!powerFull && powerMeter == 100) {
                        Game.playSound(5, 1 | Game.soundFlags, false);
                        // The expression reduces to the level's maxEnergy, so energy is refilled
                        // to full; the clamp after it keeps energy within that maximum.
                        energy = currentLevel().maxEnergy - energy + energy;
                        if (energy > currentLevel().maxEnergy) {
                            energy = currentLevel().maxEnergy;
                        }
                        powerFull = true;
                        // In action state 2 a full meter also sets boosted on this object.
                        if (getActionState() == 2) {
                            boosted = true;
                        }
                    }
                } else {
                    lastTick = now;
                }
            }
        }
        // Each branch leaves through break updateState or by falling to the end, so at most one
        // phase branch runs per frame.
        updateState: {
            if (phase != 9) {
                if (phase != 10) {
                    if (phase == 11) {
                        // Results are judged only while unpaused. The next phase passed on is 12
                        // where forceWin leads, 13 for a loss, and 14 only after prepareRetry.
                        if (!Game.isPaused() && phase == 11) {
                            // Mode 1 goes straight to the shared checks after the switch. Modes 2
                            // and 3 handle some action states themselves and pass the rest on, and
                            // any other mode judges nothing.
                            switch (mode) {
                                case 1:
                                    break;
                                case 2:
                                    {
                                        int actionState = getActionState();
                                        // Action state 1 wins when every actor is destroyed and
                                        // loses as soon as any actor has collided; with a null
                                        // actors array it judges nothing.
                                        if (actionState != 0) {
                                            if (actionState == 1) {
                                                if (this.actors != null) {
                                                    int allDestroyed = 1;
                                                    int anyCollided = 0;
                                                    int length = this.actors.length;
                                                    for (int i = 0; i < length; i++) {
                                                        if (this.actors[i].collided) {
                                                            anyCollided = 1;
                                                        }
                                                        if (!this.actors[i].destroyed) {
                                                            allDestroyed = 0;
                                                        }
                                                    }
                                                    int cause;
                                                    int nextPhase;
                                                    // Winning is tested first: if all actors are
                                                    // destroyed on the same frame that one collides, the
                                                    // result is 12 with cause 82.
                                                    if (allDestroyed == 0 && !forceWin) {
                                                        if (anyCollided == 0 && !forceLose) {
                                                            break updateState;
                                                        }
                                                        cause = 83;
                                                        nextPhase = 13;
                                                    } else {
                                                        cause = 82;
                                                        nextPhase = 12;
                                                    }
                                                    updateLevelState(nextPhase, cause);
                                                }
                                                break updateState;
                                            }
                                            // Any other nonzero action state falls through to the
                                            // shared checks after the switch.
                                            break;
                                        }
                                        // Action state 0: a collision of the player vehicle wins,
                                        // which also deactivates it and empties the power meter.
                                        // Destruction of the player vehicle goes to retry with
                                        // phase 14.
                                        if (!camera.collided && !forceWin) {
                                            if (!camera.destroyed && !forceLose) {
                                                break updateState;
                                            }
                                            prepareRetry();
                                            updateLevelState(14, 84);
                                            break updateState;
                                        }
                                        setActive(false);
                                        powerMeter = 0;
                                        updateLevelState(12, 85);
                                        break updateState;
                                    }
                                case 3:
                                    {
                                        int actionState = getActionState();
                                        Entity level = currentLevel();
                                        // Action state 11 combines the actor test with a best
                                        // time: on a win, the elapsed time since startTime is
                                        // compared with the level record.
                                        if (actionState == 11) {
                                            if (this.actors != null) {
                                                int length = this.actors.length;
                                                int allDestroyed = 1;
                                                int anyCollided = 0;
                                                for (int i = 0; i < length; i++) {
                                                    if (this.actors[i].collided) {
                                                        anyCollided = 1;
                                                    }
                                                    if (!this.actors[i].destroyed) {
                                                        allDestroyed = 0;
                                                    }
                                                }
                                                if (allDestroyed == 0 && !forceWin) {
                                                    if (anyCollided != 0 || forceLose) {
                                                        updateLevelState(13, 52);
                                                    }
                                                } else {
                                                    int elapsed = Game.getTime() - startTime;
                                                    Entity.lastTime = elapsed;
                                                    previousBest = level.bestTime;
                                                    int cause;
                                                    int nextPhase;
                                                    // Example: with bestTime 45000, a win at 50000 gives
                                                    // 13 with cause 52. A win at 40000 gives 12 with
                                                    // cause 51 and stores 40000, and with bestTime 0 any
                                                    // win is a new best.
                                                    if (elapsed >= level.bestTime && level.bestTime != 0 && !forceWin) {
                                                        cause = 52;
                                                        nextPhase = 13;
                                                    } else {
                                                        level.bestTime = elapsed;
                                                        nextPhase = 12;
                                                        cause = 51;
                                                    }
                                                    updateLevelState(nextPhase, cause);
                                                }
                                            }
                                            break updateState;
                                        }
                                        // Other action states in mode 3 fall through to the shared
                                        // checks.
                                        break;
                                    }
                                default:
                                    break updateState;
                            }
                            // Shared checks: each action state either sets nextPhase and cause and
                            // leaves pickResult for the single updateLevelState call below, or
                            // leaves updateState because there is no result yet.
                            int actionState = getActionState();
                            int cause;
                            int nextPhase;
                            pickResult: {
                                if (actionState != 2) {
                                    // Action state 5 is a timed run: finishing wins with cause 86.
                                    // Passing the time limit loses, retrying in play mode 2 and
                                    // otherwise giving 13 with cause 325.
                                    if (actionState == 5) {
                                        int elapsed = Game.getTime() - startTime;
                                        int resultPhase;
                                        int resultCause;
                                        if (!camera.finished && !forceWin) {
                                            // The limit is inclusive: elapsed equal to timeLimit
                                            // keeps the run going, and one unit more ends it.
                                            if (elapsed <= currentLevel().timeLimit && !forceLose) {
                                                break updateState;
                                            }
                                            if (getPlayMode() == 2) {
                                                prepareRetry();
                                                resultPhase = 14;
                                                resultCause = 84;
                                            } else {
                                                resultCause = 325;
                                                resultPhase = 13;
                                            }
                                        } else {
                                            resultPhase = 12;
                                            resultCause = 86;
                                        }
                                        updateLevelState(resultPhase, resultCause);
                                        break updateState;
                                    }
                                    if (actionState != 6) {
                                        // Action state 3: destroying every actor wins, and an
                                        // empty actors array counts as all destroyed, so it wins
                                        // at once. Otherwise the level's winCondition decides how
                                        // the round is lost.
                                        if (actionState == 3) {
                                            if (this.actors != null) {
                                                int allDestroyed = 1;
                                                for (int i = 0; i < this.actors.length; i++) {
                                                    if (!this.actors[i].destroyed) {
                                                        allDestroyed = 0;
                                                        break;
                                                    }
                                                }
                                                if (allDestroyed != 0 || forceWin) {
                                                    updateLevelState(12, 86);
                                                    break updateState;
                                                }
                                                Entity level = currentLevel();
                                                // winCondition 2 loses once every actor reports
                                                // status 1; an empty array never gets here because
                                                // it has already won above.
                                                if (level.winCondition == 2) {
                                                    int allStopped = 1;
                                                    for (int i = 0; i < this.actors.length; i++) {
                                                        if (this.actors[i].status != 1) {
                                                            allStopped = 0;
                                                            break;
                                                        }
                                                    }
                                                    if (allStopped != 0 || forceLose) {
                                                        int resultCause;
                                                        int resultPhase;
                                                        if (getPlayMode() == 2) {
                                                            resultCause = 84;
                                                            prepareRetry();
                                                            resultPhase = 14;
                                                        } else {
                                                            resultPhase = 13;
                                                            resultCause = 83;
                                                        }
                                                        updateLevelState(resultPhase, resultCause);
                                                    }
                                                } else if (level.winCondition == 1
                                                        && (Game.getTime() - startTime > currentLevel().timeLimit || forceLose)) {
                                                    // winCondition 1 loses once elapsed time exceeds the
                                                    // limit; any other winCondition never loses in this
                                                    // state.
                                                    int resultPhase;
                                                    int resultCause;
                                                    if (getPlayMode() == 2) {
                                                        resultPhase = 14;
                                                        resultCause = 84;
                                                        prepareRetry();
                                                    } else {
                                                        resultCause = 325;
                                                        resultPhase = 13;
                                                    }
                                                    updateLevelState(resultPhase, resultCause);
                                                }
                                            }
                                            break updateState;
                                        }
                                        // Action state 4 depends on goalType. With 2 the player
                                        // vehicle wins by meeting its goal, with 1 it wins by
                                        // lasting past the time limit, and in both its destruction
                                        // loses; other goal types judge nothing.
                                        if (actionState == 4) {
                                            Entity level = currentLevel();
                                            int resultPhase;
                                            int resultCause;
                                            if (level.goalType != 2) {
                                                if (level.goalType != 1) {
                                                    break updateState;
                                                }
                                                // For goalType 1 the time test comes first, so being
                                                // destroyed on the frame the limit passes still
                                                // counts as a win.
                                                if (Game.getTime() - startTime > currentLevel().timeLimit || forceWin) {
                                                    resultPhase = 12;
                                                    resultCause = 86;
                                                } else {
                                                    if (!camera.destroyed && !forceLose) {
                                                        break updateState;
                                                    }
                                                    if (getPlayMode() != 2) {
                                                        resultPhase = 13;
                                                        resultCause = 83;
                                                    } else {
                                                        prepareRetry();
                                                        resultPhase = 14;
                                                        resultCause = 84;
                                                    }
                                                }
                                            } else if (camera.goalMet || forceWin) {
                                                resultCause = 86;
                                                resultPhase = 12;
                                            } else {
                                                if (!camera.destroyed && !forceLose) {
                                                    break updateState;
                                                }
                                                if (getPlayMode() != 2) {
                                                    resultPhase = 13;
                                                    resultCause = 83;
                                                } else {
                                                    prepareRetry();
                                                    resultPhase = 14;
                                                    resultCause = 84;
                                                }
                                            }
                                            updateLevelState(resultPhase, resultCause);
                                            break updateState;
                                        }
                                        // Action states 8, 10 and 9 record times; forceLose in any
                                        // of them reaches the shared result of 13 with cause 52
                                        // below.
                                        if (actionState != 8) {
                                            if (actionState != 10) {
                                                if (actionState != 9) {
                                                    break updateState;
                                                }
                                                // Action state 9 measures survival: the clock runs
                                                // from startTime until the player vehicle is
                                                // destroyed.
                                                int elapsed = Game.getTime() - startTime;
                                                // Enemies are let loose one after another at these elapsed times.
                                                int[] releaseTimes = new int[3];
                                                releaseTimes[0] = 0;
                                                releaseTimes[1] = 30000;
                                                releaseTimes[2] = 60000;
                                                // Only as many release slots are used as there are
                                                // enemies, so with fewer than three enemies the
                                                // later times are ignored.
                                                int length = releaseTimes.length;
                                                if (this.enemies.length < length) {
                                                    length = this.enemies.length;
                                                }
                                                // At most one enemy is released per frame: the first
                                                // inactive one whose release time has come.
                                                for (int i = 0; i < length; i++) {
                                                    if (!this.enemies[i].isActive() && elapsed >= releaseTimes[i]) {
                                                        this.enemies[i].released = true;
                                                        break;
                                                    }
                                                }
                                                if (camera.destroyed || forceWin) {
                                                    Entity level = currentLevel();
                                                    Entity.lastTime = elapsed;
                                                    previousBest = level.bestTime;
                                                    // Here a longer time is better: a run loses only if
                                                    // elapsed does not exceed a nonzero record. Example:
                                                    // with record 45000, destruction at 50000 gives 12
                                                    // with cause 51 and stores 50000.
                                                    if (elapsed <= level.bestTime && level.bestTime != 0 && !forceWin) {
                                                        updateLevelState(13, 52);
                                                    } else {
                                                        updateLevelState(12, 51);
                                                        level.bestTime = elapsed;
                                                    }
                                                    break updateState;
                                                }
                                                if (!forceLose) {
                                                    break updateState;
                                                }
                                            } else {
                                                // Action state 10 uses the player vehicle's own
                                                // raceTime rather than the clock, and is complete
                                                // once targetId becomes -1.
                                                if (camera.targetId == -1 || forceWin) {
                                                    Entity level = currentLevel();
                                                    Entity.lastTime = camera.raceTime;
                                                    previousBest = level.bestTime;
                                                    if (camera.raceTime >= level.bestTime && level.bestTime != 0 && !forceWin) {
                                                        updateLevelState(13, 52);
                                                        break updateState;
                                                    }
                                                    updateLevelState(12, 51);
                                                    level.bestTime = camera.raceTime;
                                                    break updateState;
                                                }
                                                if (!forceLose) {
                                                    break updateState;
                                                }
                                            }
                                        } else {
                                            // Action state 8 is complete once the player vehicle
                                            // has finished; the time since startTime is compared
                                            // with the record as in state 11.
                                            if (camera.finished || forceWin) {
                                                Entity level = currentLevel();
                                                int elapsed = Game.getTime() - startTime;
                                                Entity.lastTime = elapsed;
                                                previousBest = level.bestTime;
                                                if (elapsed >= level.bestTime && level.bestTime != 0 && !forceWin) {
                                                    updateLevelState(13, 52);
                                                    break updateState;
                                                }
                                                updateLevelState(12, 51);
                                                level.bestTime = elapsed;
                                                break updateState;
                                            }
                                            if (!forceLose) {
                                                break updateState;
                                            }
                                        }
                                        cause = 52;
                                        nextPhase = 13;
                                    } else {
                                        // Action state 6 is a race to the goal: the player vehicle
                                        // reaching it wins with cause 86, and any actor reaching
                                        // it loses. forceLose acts only inside the actor loop, so
                                        // with null or empty actors it judges nothing.
                                        if (!camera.reachedGoal && !forceWin) {
                                            if (this.actors != null) {
                                                int i = 0;
                                                while (i < this.actors.length) {
                                                    if (!this.actors[i].reachedGoal && !forceLose) {
                                                        i++;
                                                        continue;
                                                    }
                                                    // Both the retry and the plain loss use cause 83
                                                    // here.
                                                    if (getPlayMode() == 2) {
                                                        prepareRetry();
                                                        cause = 83;
                                                        nextPhase = 14;
                                                        break pickResult;
                                                    }
                                                    nextPhase = 13;
                                                    cause = 83;
                                                    break pickResult;
                                                }
                                            }
                                            break updateState;
                                        }
                                        nextPhase = 12;
                                        cause = 86;
                                    }
                                } else if (camera.targetId != -1 && !forceWin) {
                                    if (!forceLose) {
                                        if (!camera.destroyed) {
                                            break updateState;
                                        }
                                        prepareRetry();
                                        nextPhase = 14;
                                        cause = 84;
                                    } else {
                                        nextPhase = 13;
                                        cause = 83;
                                    }
                                } else if (camera.outcome != 1 && !forceWin) {
                                    nextPhase = 13;
                                    cause = 83;
                                } else {
                                    nextPhase = 12;
                                    cause = 82;
                                }
                            }
                            updateLevelState(nextPhase, cause);
                        }
                    } else if (phase != 12) {
                        if (phase != 13 && phase != 14) {
                            if (phase == 15) {
                                updateFinalPhase();
                            }
                        } else {
                            camera.coast(Game.getFrameDelta());
                        }
                    } else {
                        introFinished = false;
                        if (getActionState() != 0) {
                            camera.coast(Game.getFrameDelta());
                        }
                    }
                } else {
                    // In action state 2 the level's car is applied to the player vehicle and to
                    // each actor on every countdown frame, and ranks are recomputed.
                    if (getActionState() == 2) {
                        int carId = currentLevel().carId;
                        camera.selectCar(carId);
                        for (int i = 0; i < this.actors.length; i++) {
                            this.actors[i].selectCar(carId);
                        }
                        computeRanks();
                    }
                    if (arrowSprite2 != null) {
                        arrowSprite2.advanceFrame(false);
                    }
                    // The countdown advances one step per message. Each step shows a message with
                    // 1000 as its last argument, and the next decrement waits until no message is
                    // showing.
                    if (!Game.isMessageShowing()) {
                        countdown--;
                        if (countdown >= 0) {
                            int actionState = getActionState();
                            // Only action states 2, 8, 9 and 10 get a numbered countdown; the
                            // others jump straight to the final text.
                            if (actionState != 2 && actionState != 8 && actionState != 9 && actionState != 10) {
                                countdown = 0;
                            }
                            // Centers the text horizontally: with cursorX 176, textX is 11 and
                            // textWidth is 154, leaving 11 on each side.
                            int textX = cursorX >> 4;
                            int textWidth = cursorX - (textX << 1);
                            int textY = baseY + (viewHeight >> 4);
                            String s;
                            // Example: a countdown of 4 on entry shows 3, 2 and 1, each with sound
                            // 1 and countdown + 1 in its flags, then text 326. The next decrement
                            // to -1 starts phase 11.
                            if (countdown > 0) {
                                s = new StringBuffer().append("").append(countdown).toString();
                                Game.playSound(1, countdown + 1 | Game.soundFlags, false);
                            } else {
                                s = Game.getText(326);
                                Game.playSound(2, 1 | Game.soundFlags, false);
                            }
                            Game.showMessage(s, textX, textY, textWidth, 1000);
                        } else {
                            phase = 11;
                            recordTick();
                        }
                    }
                }
            } else {
                // Phase 9 shows a hint in mode 1, or in mode 2 with action state 2 or action
                // states 3 to 6, until the matching flag is true; otherwise it moves on to phase
                // 10.
                int actionState = getActionState();
                if (mode == 1 && !hintShownMode1 || mode == 2 && actionState == 2 && !hintShownType2
                        || mode == 2 && (actionState == 3 || actionState == 5 || actionState == 4 || actionState == 6)
                        && !hintShownMissions) {
                    if (!Game.isMessageShowing()) {
                        Game.showPopup(34, 1000);
                        String s = Game.getText(308);
                        int textWidth = cursorX - 10;
                        // Height is the line count times (fontHeight + 3), minus the last gap: 4
                        // lines at fontHeight 12 give 57, which is then centered vertically.
                        int textHeight = Game.wrapText(s, 5, 5 + textWidth).length * (Game.fontHeight + 3) - 3;
                        int textY = (Game.screenHeight - textHeight) / 2;
                        if (s != null) {
                            Game.showMessage(s, 5, textY, textWidth, 1000);
                        }
                    }
                } else {
                    phase = 10;
                }
            }
        }
        // The phase 1 intro is a state machine in introState that mixes scripted phaseTable rows
        // with short stretches where the player drives.
        if (phase == 1) {
            int delta = Game.getFrameDelta();
            updateControls();
            switch (introState) {
                // State 0 starts the script at row 0 without resetting any positions.
                case 0:
                    introState = 2;
                    introStep = 0;
                    break;
                // State 1 follows an actor collision in state 3. Once the cue message is gone it
                // resets and repositions the player vehicle and each actor, then replays the
                // script from row 0; until then the player vehicle coasts.
                case 1:
                    if (!Game.isMessageShowing()) {
                        prepareIntro();
                        introState = 2;
                        introStep = 0;
                        camera.reset();
                        placeAt(camera, currentLevel().startPos);
                        camera.halt();
                        camera.lookAt(this.actors[0], 2);
                        if (this.actors != null) {
                            int i = 0;
                            // This delay holds back the script, because the scripted states wait
                            // until isDelaying is false.
                            Game.delay(1000);
                            for (; i < this.actors.length; i++) {
                                this.actors[i].reset();
                                this.actors[i].collided = false;
                                placeAt(this.actors[i], currentLevel().actorStarts[i]);
                            }
                        }
                    } else {
                        camera.coast(delta);
                    }
                    camera.step(delta);
                    updateActors(delta);
                    updateCamera(camera, delta);
                    centerOn(camera, false);
                    break;
                case 2:
                case 5:
                case 7:
                    // One script row is consumed per frame, and only when no message is showing
                    // and no delay is running.
                    if (!Game.isMessageShowing() && !Game.isDelaying()) {
                        // A script entry of kind 0 advances the intro; any other kind plays a cue.
                        int kind = phaseTable[introStep][0];
                        int arg = phaseTable[introStep][1];
                        if (kind == 0) {
                            // The checks run in the order 2, 7, 5, so a kind 0 row advances one
                            // stage only: a state 5 that becomes 7 is not also taken on to 8 by
                            // the same row.
                            if (introState == 2) {
                                camera.halt();
                                camera.setThrottle(0);
                                camera.locked = false;
                                introState = 3;
                            }
                            // State 7 ends the script: enemies 1 and 2 are held, and the player
                            // vehicle is placed at 89. Both map layers are then rendered with draw
                            // modes 258 and 4 before drawMode is left at 70.
                            if (introState == 7) {
                                if (this.enemies != null && this.enemies.length > 2) {
                                    this.enemies[1].setOrder(-1, -1, 0, false);
                                    this.enemies[2].setOrder(-1, -1, 0, false);
                                }
                                placeAt(camera, 89);
                                drawMode = 258;
                                Entity.activeMap.renderLayers(false, true);
                                drawMode = 4;
                                Entity.activeMap.renderLayers(true, true);
                                drawMode = 70;
                                camera.lookAt(this.actors[0], 0);
                                camera.halt();
                                introState = 8;
                            }
                            // State 5 moves to 7, or to 6 when there are more than two enemies. In
                            // that case the player vehicle is placed at 12, enemies 1 and 2 get
                            // orders with 13 and 14, and actor 0 is held.
                            if (introState == 5) {
                                introState = 7;
                                if (this.enemies != null && this.enemies.length > 2) {
                                    introState = 6;
                                    queueEvent(52, 0);
                                    camera.reset();
                                    placeAt(camera, 12);
                                    this.enemies[1].setOrder(-1, 13, 0, false);
                                    this.enemies[2].setOrder(-1, 14, 0, false);
                                    this.actors[0].setOrder(-1, -1, 0, false);
                                }
                            }
                        } else {
                            playCue(kind, arg);
                        }
                        introStep++;
                    }
                    // Animation runs on each frame of these states, even while a row waits for a
                    // message or a delay.
                    camera.animate();
                    if (this.enemies != null && this.enemies.length > 2) {
                        this.enemies[1].animate();
                        this.enemies[2].animate();
                    }
                    this.actors[0].animate();
                    break;
                // State 3 gives control to the player: a collision of the player vehicle moves on
                // (to 4 if there are actors), while an actor collision plays a cue and restarts
                // through state 1.
                case 3:
                    camera.step(delta);
                    updateActors(delta);
                    updateCamera(camera, delta);
                    centerOn(camera, false);
                    if (camera.collided) {
                        introState = 5;
                        if (this.actors != null && this.actors.length > 0) {
                            introState = 4;
                            queueEvent(51, 0);
                            placeAt(this.actors[0], 11);
                            this.actors[0].setOrder(-1, 11, 0, false);
                            this.actors[0].setThrottle(3600);
                        }
                        break;
                    }
                    if (this.actors != null) {
                        for (int i = 0; i < this.actors.length; i++) {
                            if (this.actors[i].collided) {
                                playCue(67, 2);
                                introState = 1;
                            }
                        }
                    }
                    break;
                // State 4 drives actor 0 at throttle 3600 until it is boosted, then delays 1000
                // and moves to 5; with null actors it moves on at once.
                case 4:
                    if (this.actors != null) {
                        camera.coast(delta);
                        this.actors[0].setThrottle(3600);
                        this.actors[0].coast(delta);
                        camera.step(delta);
                        updateActors(delta);
                        if (!this.actors[0].boosted) {
                            break;
                        }
                    }
                    Game.delay(1000);
                    introState = 5;
                    break;
                // State 6 locks the player vehicle and frees actor 0, then waits until enemies 1
                // and 2 both have a unitHeight below 10.
                case 6:
                    {
                        camera.locked = true;
                        this.actors[0].setThrottle(0);
                        this.actors[0].locked = false;
                        camera.step(delta);
                        updateActors(delta);
                        if (this.enemies[1].unitHeight < 10 && this.enemies[2].unitHeight < 10) {
                            Game.delay(1000);
                            introState = 7;
                        }
                        break;
                    }
                // State 8 waits for isTransitionDone, then starts play and clears the player
                // vehicle's collided flag so the intro collision is not judged as a result.
                case 8:
                    if (isTransitionDone()) {
                        phase = 11;
                        introState = 9;
                        introFinished = true;
                        camera.collided = false;
                    }
                    break;
                // Any other state, including 9 set on completion, starts play directly.
                default:
                    phase = 11;
                    camera.collided = false;
                    break;
            }
            // forceWin skips the rest of the intro.
            if (forceWin) {
                phase = 11;
            }
        }
        // Phase 5 keeps controls and the view live with zero elapsed time until the transition
        // finishes.
        if (phase == 5) {
            updateControls();
            updateCamera(camera, 0);
            if (isTransitionDone()) {
                phase = 11;
            }
        }
        // Draws the power meter and the radar into radarImage.
        Entity player = camera;
        // Local copies of both arrays, so all the drawing below reads the same references.
        PatrolUnit[] enemies = this.enemies;
        PatrolUnit[] actors = this.actors;
        if (Entity.activeMap != null && radarImage != null) {
            boolean blink;
            // blink follows bit 0x100 of the clock, so it flips every 256 time units.
            if ((Game.getTime() & 0x100) == 0) {
                blink = true;
            } else {
                blink = false;
            }
            int full;
            // The meter reads full at 100, and at any level in action state 9.
            if (powerMeter < 100 && getActionState() != 9) {
                full = 0;
            } else {
                full = 1;
            }
            Graphics graphics = radarImage.getGraphics();
            // Undoes any existing translation so the meter is drawn from the image origin; the
            // radar is offset by (3, 3) afterwards.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setColor(15790320);
            int barHeight;
            int barWidth;
            int barY;
            int barX;
            if (full == 0) {
                // A partial meter fills from the bottom: powerMeter 50 gives barHeight 12, so rows
                // 0 to 11 keep the background color and rows 12 to 23 get the bar. Outside modes 1
                // and 2 the bar stays in the background color.
                barHeight = 24 * powerMeter / 100;
                graphics.fillRect(0, 0, 24, 24 - barHeight);
                if (mode == 1 || mode == 2) {
                    graphics.setColor(16711680);
                }
                barWidth = 24;
                barY = 24 - barHeight;
                barX = 0;
            } else {
                // A full meter fills the inside of the border, taking the bar color only on blink
                // frames in modes 1 and 2.
                if (blink && (mode == 1 || mode == 2)) {
                    graphics.setColor(16711680);
                }
                barWidth = 22;
                barY = 1;
                barX = 1;
                barHeight = 22;
            }
            graphics.fillRect(barX, barY, barWidth, barHeight);
            graphics.setColor(0);
            graphics.drawRect(0, 0, 23, 23);
            // Player cell: the position divided by cellWidth and then by the active map's lastTick
            // (unitHeight for y); all these divisors must be nonzero.
            int tileX = player.getPosX() / cellWidth / Entity.activeMap.lastTick;
            int tileY = player.getPosY() / cellHeight / Entity.activeMap.unitHeight;
            Entity map = Entity.activeMap;
            short layers = map.mapLayers;
            graphics.translate(3, 3);
            graphics.setColor(12632256);
            graphics.fillRect(0, 0, 18, 18);
            graphics.setColor(4210752);
            // The radar is an 18 by 18 window of map cells at one pixel each, with the player at
            // offset 9; left and top are the window's map coordinates.
            int left = tileX - 9;
            int top = tileY - 9;
            for (int row = 0; row < 18; row++) {
                int mapRow = top + row;
                // Rows and columns outside the map are skipped, so they keep the fill color.
                if (mapRow >= 0 && mapRow < map.mapHeight) {
                    int mapCol = left;
                    int rowStart = mapRow * map.mapWidth;
                    for (int col = 0; col < 18; col++) {
                        if (mapCol >= 0 && mapCol < map.mapWidth) {
                            // The tile byte is masked with the map's energy field before it
                            // indexes tileFlags, and bit 1 of the flag draws the pixel.
                            int tile = map.tiles[rowStart + mapCol] & map.energy;
                            if ((map.tileFlags[tile] & 1) != 0) {
                                graphics.fillRect(col, row, 1, 1);
                            }
                        }
                        mapCol++;
                    }
                }
            }
            graphics.setColor(16728160);
            // The player marker always sits at window offset (9, 9), 2 by 2 pixels.
            graphics.fillRect(tileX - left, tileY - top, 2, 2);
            if ((radarFlags & 1) != 0) {
                // Checkpoint marker: findFirstAt returns -1 when there is no entry. next counts
                // hit checkpoints from the front only, so a hit checkpoint after an unhit one does
                // not move the marker.
                int first = findFirstAt(currentLevel().carId);
                if (first != -1) {
                    int next = 0;
                    if (player.checkpointHit != null) {
                        for (; next < player.checkpointHit.length && player.checkpointHit[next]; next++) {}
                    }
                    // Example: first 10 and next 1 read the marker coordinates from camTile[14]
                    // and camTile[15], masked to the low 14 bits.
                    if (next < countAt(first)) {
                        int markX = (Entity.activeMap.camTile[first + next * 2 + 2] & 0x3fff) - left;
                        int markY = (Entity.activeMap.camTile[first + next * 2 + 3] & 0x3fff) - top;
                        graphics.setColor(16777024);
                        drawMarker(graphics, markX, markY, blink);
                    }
                }
            }
            // Enemies appear only while the meter reads full, in a color that alternates every 512
            // time units with bit 9 of the clock.
            if ((radarFlags & 2) != 0 && full != 0 && enemies != null) {
                for (int i = 0; i < enemies.length; i++) {
                    int color;
                    if ((Game.getTime() >> 9 & 1) == 0) {
                        color = 4227327;
                    } else {
                        color = 16728160;
                    }
                    graphics.setColor(color);
                    drawMarker(graphics, enemies[i].getPosX() / cellWidth / Entity.activeMap.lastTick - left,
                            enemies[i].getPosY() / cellHeight / Entity.activeMap.unitHeight - top, false);
                }
            }
            // Actors are marked only while active.
            if ((radarFlags & 4) != 0 && actors != null) {
                graphics.setColor(4259648);
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].isActive()) {
                        drawMarker(graphics, actors[i].getPosX() / cellWidth / Entity.activeMap.lastTick - left,
                                actors[i].getPosY() / cellHeight / Entity.activeMap.unitHeight - top, false);
                    }
                }
            }
            // The first actor gets a blinking marker in the actor color, whether or not it is
            // active.
            if ((radarFlags & 8) != 0 && actors != null && actors.length != 0) {
                int markX = actors[0].getPosX() / cellWidth / Entity.activeMap.lastTick - left;
                int markY = actors[0].getPosY() / cellHeight / Entity.activeMap.unitHeight - top;
                graphics.setColor(4259648);
                drawMarker(graphics, markX, markY, blink);
            }
        }
    }
}
