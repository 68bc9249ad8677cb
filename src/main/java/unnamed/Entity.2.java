/*
 * Handles per-frame input for menu screens and the driving map, and builds the menus shown around
 * a battle, with many static fields acting as shared game state. handleCommandInput moves the
 * cursor through the current menu and passes choices to selectCommand, then does per-tick work for
 * particular screens (currentIndex values). handleMapInput either drives the camera Tower or,
 * while cameraLocked is set, shifts savedX and bufferSize. startBattle resets units and timers and
 * picks the starting currentKind and cameraMode; placeUnit and createUnitSprites create the Tower
 * and the PatrolUnit actors and add them as sprites. Each of the three menu builders starts with
 * setPointZero(34, 0) and addHeaderEntry(35, …), adds entries, and ends with finishMenuBuild.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class Entity {
    private static final int[] lookupTable;
    private static final String[] spriteNames = { "LAtut", "LAtut", "LAint_spr", "LAint", "LAint", "LAint_spr", "SFint", "SFint", "LAint_spr", "BRint", "BRint", "LAint_spr", "FCint", "FCint", "LAint_spr" };
    public static final int[] angleTable;
    public static final int[] speedTable;
    /**
     * Indexed by entity.speed in placeUnit in mode 2; a false entry means that index has not been
     * used yet, and placeUnit sets it to true the first time.
     */
    public static final boolean[] flags;
    /**
     * Rows are picked by the low four bits of clipFlags minus one; columns 0, 1 and 2 go to
     * drawUnitFrame, and column 2 also becomes carIndex.
     */
    public static final int[][] stageTable;
    /**
     * Column 0 of each row is a row kind: kind 0 rows are units, and a kind 3 row ends the section
     * in buildAttackQueue. Column 2 filters rows, column 3 indexes children2 and column 4 holds
     * the id added to the menu.
     */
    public static final int[][] actionTable;
    public static final int[][] bonusTable;
    /**
     * Cleared together with the other lastAction fields in startBattle when the intro (currentKind
     * 1) begins.
     */
    private static int bufferFlag;
    private static int lastActionY;
    private static int cursorX;
    private static int lastActionDx;
    private static int lastActionFlag;
    private static int lastActionX;
    public static int cursorY;
    public static int rank;
    public static boolean paused;
    public static int cameraMode;
    /**
     * Bit 0x80 switches several paths (boost bonus 50 instead of 40, car index offset 6, the kind
     * 9 start in startBattle); the low four bits hold a 1-based stageTable row.
     */
    public static int clipFlags;
    public static int frameCount;
    public static boolean hintShown2;
    public static Entity current;
    public static boolean enabled;
    public static boolean cameraLocked;
    public static int fullHeight;
    public static int countdown;
    public static int frameCounter;
    public static Entity activeMap;
    public static Image backgroundImage2;
    public static boolean active4;
    /**
     * State code read by handleMapInput: 12 to 14 accept exit or back keys, 11 (or 1 at introStep
     * 3) accepts driving keys, 9 waits for key 1.
     */
    public static int currentKind;
    public static Entity[] children2;
    public static int phase;
    public static boolean cameraEnabled;
    public static int cameraX;
    public static boolean isReleased;
    public static int bottomY;
    public static int tileCount;
    public static int borderX;
    public static int cameraYOffset;
    public static String label;
    public static int mode;
    public static int lastState;
    public static int[] buffer;
    public static int frameDuration;
    public static Vector activeSprites;
    public static int currentStage;
    public static int carIndex;
    public static int battleFlag;
    /**
     * Start of the actionTable section scanned from markerIndex + 1; findMarker moves it, so
     * callers save and restore it around lookups.
     */
    public static int markerIndex;
    public static int animCount;
    public static int introStep;
    /**
     * Copied into cursorIndex by startBattle before being reset (mode 1) or advanced by 15 (mode
     * 2, action state 2).
     */
    public static int savedIndex;
    public static int cursor;
    public static int savedX;
    public static int bufferSize;
    private short cellsWide;
    private int[][] colorTable;
    private Entity[] linked;
    public int cellX;
    public boolean finished;
    public int offsetX;
    public boolean dirty2;
    public int accel;
    public int brakeForce;
    public Image image;
    public int indexM;
    public boolean flagO;
    public boolean flagR;
    public boolean bonusCheck;
    public Tower camera;
    public int frameHeight;
    public Entity parent;
    public int[][] pointY;
    public int cellY;
    public int cameraY2;
    public int animFrame2;
    public boolean hasPath;
    public boolean visible;
    public byte[] byteBuffer3;
    public int paletteIndex;
    public int mapIndex;
    /**
     * Wraps within 0 to frameHeight - 1 on keys 3 and 4.
     */
    public int columnIndex;
    public int pageCount;
    public int frameTotal;
    /**
     * Selected menu row, kept in 0 to alpha - 1 by handleCommandInput.
     */
    public int cursorIndex;
    /**
     * Clamped, not wrapped, to 0 to pageCount - 1 by the paging keys.
     */
    public int firstRow;
    public int baseSize;
    public int speed;
    public int boostedSize;
    /**
     * On the camera Tower this counts the remaining boost charges that key 7 spends.
     */
    public int bestLap;
    public boolean boosting;
    public boolean boostEnded;
    public int animIndex;
    public int[] bodyPoints;
    public PatrolUnit[] actors;
    public int activeCount3;
    public int currentIndex;
    public int alpha;
    /**
     * Map positions per slot; createUnitSprites overwrites slots not found on activeMap with -1.
     */
    public int[] amounts;

    public void handleCommandInput() {
        // Horizontal step this frame: -1 for key 3, +1 for key 4, 0 otherwise. If both keys are
        // pressed, key 4 wins because it is checked second. Screens 18, 22, 25, 36 and 37 use it
        // below.
        int frameDelta = 0;
        // currentIndex -1 means no active screen, so nothing is handled.
        if (this.currentIndex != -1) {
            // Moving the cursor needs at least one row (alpha > 0) and flag 32 clear.
            if (this.alpha > 0 && !this.hasFlag(-1, 32)) {
                int upIndex;
                boolean upKey;
                // Flag 4096 moves the cursor with keys 3 and 4 instead of 5 and 6.
                if (this.hasFlag(-1, 4096)) {
                    upIndex = 4;
                    upKey = Game.isKeyPressed(3);
                } else {
                    upIndex = 6;
                    upKey = Game.isKeyPressed(5);
                }
                boolean downKey = Game.isKeyPressed(upIndex);
                // bl2: wrap around at the ends instead of clamping
                boolean bl = this.hasFlag(-1, 8)
                        , bl2 = !this.hasFlag(-1, 16);
                // Flag 8 swaps the two directions. Example with alpha 4 and cursorIndex 0:
                // stepping back gives 3 when wrapping, or stays 0 when flag 16 is set.
                if (!bl && upKey || bl && downKey) {
                    --this.cursorIndex;
                    if (this.cursorIndex < 0) {
                        this.cursorIndex = bl2 ? this.alpha - 1 : 0;
                    }
                } else if (!bl && downKey || bl && upKey) {
                    ++this.cursorIndex;
                    if (this.cursorIndex == this.alpha) {
                        this.cursorIndex = bl2 ? 0 : this.alpha - 1;
                    }
                }
            }
            // When the row under the cursor is already done, confirm keys only toggle sound, and
            // only on the row whose first point is 551; other rows ignore them.
            if (this.getPointCount(-1) > 0 && this.isActionDone(this.cursorIndex)) {
                if ((Game.isKeyPressed(1) || Game.isKeyPressed(7))
                        && this.getPointFirst(-1, this.cursorIndex) == 551) {
                    Game.soundOn = !Game.soundOn;
                    // Turning sound on with a player present tries track 3 with the current sound
                    // flags and falls back to track 0 if that fails; with no player, track 0 is
                    // started with the last argument true.
                    if (Game.soundOn) {
                        if (Game.soundPlayer != null) {
                            if (!Game.playSound(3, 2 | Game.soundFlags, false)) {
                                Game.playSound(0, 1, false);
                            }
                        } else {
                            Game.playSound(0, 1, true);
                        }
                    } else {
                        Game.stopSound();
                    }
                }
            } else {
                // Flags 256 and 2048 make confirm ignore the cursor: key 1 selects the entry
                // stored under index -1.
                if (this.hasFlag(-1, 256) || this.hasFlag(-1, 2048)) {
                    if (Game.isKeyPressed(1)) {
                        this.selectCommand(this.getPointFirst(-1, -1));
                    }
                } else if (Game.isKeyPressed(7) || Game.isKeyPressed(1)) {
                    this.selectCommand(this.getPointFirst(-1, this.cursorIndex));
                }
            }
            // The back key selects the entry stored under index -2; on screen 2 the open dialog is
            // cancelled first.
            if (Game.isKeyPressed(2)) {
                if (this.currentIndex == 2) {
                    Game.activeDialog.cancel();
                }
                if (0 == 0) {
                    this.selectCommand(this.getPointFirst(-1, -2));
                }
            }
            // Flag 2048 also turns off the column and paging keys.
            if (!this.hasFlag(-1, 2048)) {
                if (Game.isKeyPressed(3) && 0 == 0) {
                    frameDelta = -1;
                    // Example: frameHeight 3 and columnIndex 0; key 3 wraps it to 2.
                    --this.columnIndex;
                    if (this.columnIndex < 0) {
                        this.columnIndex = this.frameHeight - 1;
                    }
                }
                if (Game.isKeyPressed(4) && 0 == 0) {
                    frameDelta = 1;
                    ++this.columnIndex;
                    if (this.columnIndex >= this.frameHeight) {
                        this.columnIndex = 0;
                    }
                }
                if (0 == 0) {
                    boolean bl3;
                    boolean bl4;
                    // Flag 64 pages once per press; otherwise paging follows held keys, or key
                    // repeat when Game.repeatKeys is set.
                    if (this.hasFlag(-1, 64)) {
                        bl3 = Game.isKeyPressed(5);
                        bl4 = Game.isKeyPressed(6);
                    } else {
                        if (!Game.repeatKeys) {
                            bl3 = Game.isKeyDown(5);
                            bl4 = Game.isKeyDown(6);
                        } else {
                            bl3 = Game.isKeyRepeated(5);
                            bl4 = Game.isKeyRepeated(6);
                        }
                    }
                    if (bl3) {
                        --this.firstRow;
                        if (this.firstRow < 0) {
                            this.firstRow = 0;
                        }
                    }
                    // With pageCount 0, key 6 leaves firstRow at -1.
                    if (bl4) {
                        ++this.firstRow;
                        if (this.firstRow >= this.pageCount) {
                            this.firstRow = this.pageCount - 1;
                        }
                    }
                }
            }
            // Per-screen work below runs only when the game tick phase is 1.
            if (Game.tickPhase == 1) {
                if (ScoreClient.inputMode != 0
                        && this.currentIndex == 45) {
                    // On screen 45 with text input on, shift turns off once shiftDeadline has
                    // passed, and the pending character is dropped.
                    if (ScoreClient.shifted && Game.getTime() > ScoreClient.shiftDeadline) {
                        ScoreClient.resetInput = true;
                        ScoreClient.pendingChar = -1;
                    }
                    // Post-increment means the counter runs 0 through 9: when it reads 9 it
                    // becomes 10 and is reset to 0, so it repeats every 10 ticks.
                    if (ScoreClient.blinkCounter++ > 8) {
                        ScoreClient.blinkCounter = 0;
                    }
                    // Shift toggles on the shift or alt-shift key unless inputMode is 2. The
                    // charset is applied on every tick, and lastKey is cleared so the same key is
                    // not read again.
                    if (ScoreClient.inputMode != 2
                            && (Game.lastKey == Game.shiftKey
                            || Game.lastKey == Game.altShiftKey)) {
                        ScoreClient.shifted = !ScoreClient.shifted;
                    }
                    ScoreClient.setCharset(ScoreClient.shifted ? ScoreClient.shiftedChars : ScoreClient.plainChars);
                    Game.lastKey = Game.noKey;
                }
                // Screen 1 picks 506 or 511, depending on sound, once more than 10000 time units
                // have passed since lastState.
                if (this.currentIndex == 1
                        && Game.getTime() - this.lastState > 10000) {
                    this.selectCommand(Game.soundOn ? 506 : 511);
                }
                // On screen 18 a horizontal step moves to the next or previous segment, and
                // selectCommand(18) runs only when that move succeeds.
                if (this.currentIndex == 18
                        && (frameDelta > 0 ? this.nextSegment(true) : frameDelta < 0 && this.prevSegment(true))) {
                    this.selectCommand(18);
                }
                if (this.currentIndex == 19) {
                    switch (this.getCommandType()) {
                        case 5:
                        case 6:
                            // The message is shown once; after that the popup exists, and each
                            // tick only updates it.
                            if (Game.popup == null) {
                                String string = Game.getText(this.getMaxLap(-1));

                                int y;
                                if (this.image != null) {
                                    // The message is centred between the image's vertical midpoint
                                    // and contentBottom. Example: contentTop 20, image height 60
                                    // and contentBottom 150 give n = 50 and y = 100, so the text
                                    // is drawn at 100 minus half a line height.
                                    int n = Game.contentTop + this.image.getHeight() / 2;
                                    y = n + ((Game.contentBottom - n)
                                                / 2);
                                } else {
                                    y = Game.screenHeight
                                            / 2;
                                }
                                Game.showMessage(string, 0, y - (Game.lineHeight
                                        / 2),
                                        Game.textColor);
                                break;
                            }
                            Game.updatePopup();
                            break;
                    }
                }
                // On screens 22 and 25, stepping right tests canUseSkill and stepping left tests
                // canUseItem; the screen is selected again only when the test passes.
                if (this.currentIndex == 22
                        && (frameDelta > 0 ? this.canUseSkill() : frameDelta < 0 && this.canUseItem())) {
                    this.selectCommand(22);
                }
                if (this.currentIndex == 25
                        && (frameDelta > 0 ? this.canUseSkill() : frameDelta < 0 && this.canUseItem())) {
                    this.selectCommand(25);
                }
                // Screens 37 and 36 copy the column into paletteIndex or mapIndex and reload right
                // away, so browsing shows each choice live.
                if (this.currentIndex == 37
                        && frameDelta != 0) {
                    this.paletteIndex = this.columnIndex;
                    this.loadPalette(this.columnIndex);
                }
                if (this.currentIndex == 36
                        && frameDelta != 0) {
                    this.mapIndex = this.columnIndex;
                    this.loadMapData();
                }
            }
        }
    }

    public void handleMapInput() {
        // In kinds 12 to 14, key 1 exits the level and key 2 goes to kind 15, except kind 12 in
        // mode 2. Both return early, so no pause or driving input is handled in the same frame.
        if (Entity.currentKind == 12
                || Entity.currentKind == 13
                || Entity.currentKind == 14) {
            if (Game.isKeyPressed(1)) {
                this.exitLevel(false);
                return;
            }
            if (Game.isKeyPressed(2)) {
                if (Entity.mode != 2
                        || Entity.currentKind != 12) {
                    Entity.currentKind = 15;
                }
                return;
            }
        }
        // The else branch runs only for kind 9 with key 1 pressed. Every other case handles pause
        // and driving here.
        if (Entity.currentKind != 9
                || !Game.isKeyPressed(1)) {
            if (Game.isKeyPressed(1)) {
                // If pausing is not possible now, only pauseRequested is set.
                if (Game.canPause()) {
                    Game.playEffect(42, 1000);
                    Game.resetKeys();
                    Game.pause(true);
                } else {
                    Game.pauseRequested = true;
                }
            }
            // Driving keys apply in kind 11, or in kind 1 once introStep reaches 3.
            if (Entity.currentKind == 11
                    || Entity.currentKind == 1
                    && Entity.introStep == 3) {
                // Frame time is passed to each Tower call so movement scales with frame time.
                int n = Game.getFrameTime();
                if (!Entity.cameraLocked) {
                    if (Game.isKeyDown(6)) {
                        this.camera.brake(n);
                    }
                    if (Game.isKeyHeld(3)) {
                        this.camera.accelerate(n);
                    }
                    if (Game.isKeyHeld(4)) {
                        this.camera.decelerate(n);
                    }
                    if (Game.isKeyDown(5)) {
                        this.camera.turn(n, true);
                    }
                    if (Game.isKeyPressed(7)) {
                        Entity entity = this.camera;
                        boolean started;
                        // spend one boost charge if none is running
                        if (entity.bestLap >= 1 && !entity.boosting) {
                            --entity.bestLap;
                            entity.boosting = true;
                            entity.boostEnded = false;
                            entity.animIndex = Game.getTicks();
                            int bonus = (Entity.clipFlags & 0x80) == 0 ? 40 : 50;
                            started = true;
                            entity.boostedSize = entity.baseSize * (100 + bonus) / 100;
                        } else {
                            started = false;
                        }
                        if (started) {
                            Game.playSound(4, 2 | Game.soundFlags, false);
                        }
                    }
                } else {
                    // While locked, the same keys shift savedX and bufferSize by a tenth of the
                    // frame time, rounded down: a frame time of 45 gives 225 / 50 = 4.
                    int n2 = (n * 5) / 50;
                    if (Game.isKeyDown(6)) {
                        Entity.bufferSize += n2;
                    }
                    if (Game.isKeyHeld(3)) {
                        Entity.savedX -= n2;
                    }
                    if (Game.isKeyHeld(4)) {
                        Entity.savedX += n2;
                    }
                    if (Game.isKeyDown(5)) {
                        Entity.bufferSize -= n2;
                    }
                }
            }
            return;

        } else {
            // Key 1 in kind 9 ends that state. Mode 1 sets cameraEnabled; other modes set
            // isReleased for action state 2 and hintShown2 otherwise. All paths then go to kind
            // 10.
            Game.playEffect(42, 1000);
            Game.resetKeys();
            if (Entity.mode != 1) {
                if (this.getActionState() != 2) {
                    Entity.hintShown2 = true;
                } else {
                    Entity.isReleased = true;
                }
            } else {
                Entity.cameraEnabled = true;
            }
            Entity.currentKind = 10;
        }

    }

    private void startBattle() {
        // The cursor takes the old savedIndex before it changes: mode 1 resets it to 0, and mode 2
        // with action state 2 adds 15 for the next start.
        this.cursorIndex = Entity.savedIndex;
        if (Entity.mode != 1) {
            if (Entity.mode == 2
                    && this.getActionState() == 2) {
                Entity.savedIndex += 15;
            }
        } else {
            Entity.savedIndex = 0;
        }
        Entity.paused = false;
        Game.resetKeys();
        Game.resetTimer();
        // The Tower and every actor are reset before updateCamera so the camera starts from their
        // reset positions.
        this.camera.reset();
        if (this.actors != null) {
            for (int i = 0; i < this.actors.length

                    ; ++i) {
                this.actors[i].reset();
            }
        }
        this.updateCamera(this.camera, true);
        // Default start is kind 11, where handleMapInput accepts driving keys.
        Entity.currentKind = 11;
        boolean flag = (Entity.clipFlags & 0x80) != 0;
        // In mode 2 without bit 0x80 and with battleFlag 0, the intro (kind 1, step 0) runs
        // instead. This needs actors to hold at least one unit, because actors[0] is swapped with
        // the Tower.
        if (Entity.mode == 2
                && !flag
                && Entity.battleFlag == 0) {
            Entity.lastActionX = -1;
            Entity.lastActionDx = 0;
            Entity.lastActionY = 0;
            Entity.bufferFlag = 0;
            Entity.lastActionFlag = 0;
            Entity.currentKind = 1;
            introStep = 0;
            this.camera.swapGroup(this.actors[0], 2);
            frameCount = 0;
        }
        // With bit 0x80 set, the battle starts in kind 9 with cameraMode 10, or 14 when the
        // level's cameraY2 is not 2.
        if (flag) {
            Entity.animCount = 4;
            Entity.currentKind = 9;
            Entity.cameraMode = 8;
            Entity.cameraMode |= 2;
            Entity.activeMap.refreshVisible(true, true);
            if (this.currentLevel().cameraY2 != 2) {
                Entity.cameraMode |= 4;
            }
        } else {
            int nextMode;
            // The values 258 and 4 apply only during the two refreshVisible calls. Afterwards
            // cameraMode is 70, or 0 for the intro.
            if (Entity.currentKind != 1) {
                Entity.cameraMode = 258;
                nextMode = 70;
                Entity.activeMap.refreshVisible(false, true);
                Entity.cameraMode = 4;
                Entity.activeMap.refreshVisible(true, true);
            } else {
                nextMode = 0;
            }
            Entity.cameraMode = nextMode;
        }
        Game.startTimer();
        this.recordTick();
        this.animFrame2 = -1;
        // Bits 48 are added on every path. Final values: 118 normally, 48 in the intro, 58 or 62
        // with bit 0x80.
        Entity.cameraMode |= 48;
        Game.repaintAll();
        Entity.activeMap.cursorIndex = 0;
        Entity.activeMap.frameTotal = 0;
    }

    public void placeUnit(final Entity entity) {
        // Each call replaces the camera with a new Tower.
        this.camera = new Tower();
        Entity.carIndex = Entity.frameCounter;
        int n = 0;
        // Bit 0x80 shifts the car index by 6. Mode 2 keeps this offset only for the first use of a
        // flags entry; the mode 1 and mode 3 branches replace carIndex without it.
        if ((Entity.clipFlags & 0x80) != 0) {
            n += 6;
        }
        Entity.carIndex += n;
        // Mode 3 with action state 11 always uses frame (4, -1, 2).
        if (Entity.mode == 3 && this.getActionState() == 11) {
            carIndex = 2;
            this.camera.drawUnitFrame(4,
                    -1,
                    carIndex);
        } else if (Entity.mode == 1 || Entity.mode == 3) {
            // The stage row is 1-based. Example: clipFlags 0x83 selects row 2.
            int row = (Entity.clipFlags & 0xF) - 1;
            Entity.carIndex = Entity.stageTable[row][2];
            this.camera.drawUnitFrame(Entity.stageTable[row][0],
                    Entity.stageTable[row][1],
                    Entity.stageTable[row][2]);
        } else if (Entity.mode == 2) {
            // In mode 2, speed -1 or an already-used flags index reuses the last stored stage,
            // tile and car. A first-time index stores a new stage and sets carIndex = cellY plus
            // the offset. An index past flags is drawn directly without storing the stage.
            if (entity.speed != -1) {
                if (entity.speed < Entity.flags.length) {
                    if (!Entity.flags[entity.speed]) {
                        Entity.flags[entity.speed] = true;
                        Entity.currentStage = entity.speed;
                        Entity.tileCount = -1;
                        Entity.frameCounter = entity.cellY;
                        Entity.carIndex = entity.cellY
                                + n;
                        this.camera.drawUnitFrame(Entity.currentStage,
                                Entity.tileCount,
                                Entity.carIndex);
                    } else {
                        this.camera.drawUnitFrame(Entity.currentStage,
                                Entity.tileCount,
                                Entity.carIndex);
                    }
                } else {
                    Entity.carIndex = entity.cellY;
                    this.camera.drawUnitFrame(entity.speed,
                            -1,
                            entity.cellY);
                }
            } else {
                this.camera.drawUnitFrame(Entity.currentStage,
                        Entity.tileCount,
                        Entity.carIndex);
            }
        }
        // The Tower is moved to the entity's position before it is added as a sprite.
        this.moveSpriteTo(this.camera, entity.animIndex);
        this.addSprite(this.camera);
        // Action state 4 sets bonusCheck only when the current level's bestLap is 2; states not
        // listed leave the Tower's flags unchanged.
        switch (this.getActionState()) {
            case 2:
                this.camera.dirty2 = true;
                this.camera.indexM = entity.frameHeight;
                break;
            case 0:
                this.camera.finished = true;
                break;
            case 10:
                this.camera.dirty2 = true;
                this.camera.indexM = 3;
                break;
            case 6:
                this.camera.flagR = true;
                break;
            case 8:
            case 5:
                this.camera.flagO = true;
                break;
            case 4:
                if (this.currentLevel().bestLap == 2) {
                    this.camera.bonusCheck = true;
                    break;
                }
                break;
        }
    }



    public void createUnitSprites(final Entity entity) {
        // The first pass counts valid slots and marks invalid ones -1 in the entity's amounts
        // array, so the second pass fills exactly n actors. If n is 0, actors becomes an empty
        // array.
        int n = 0;
        for (int i = 0; i < entity.baseSize; i++) {
            if (Entity.activeMap.findIndex(entity.amounts[i]) == -1) {
                entity.amounts[i] = -1;
            } else {
                ++n;
            }
        }
        this.actors = new PatrolUnit[n];
        if (n != 0) {
            int n2 = 0;
            // j walks every slot; n2 advances only for kept slots, so actors stays packed.
            for (int j = 0; j < entity.baseSize; j++) {
                if (entity.amounts[j] != -1) {
                    // cameraY2 2 builds PatrolUnit(2); any other value builds PatrolUnit(5).
                    if (entity.cameraY2 == 2) {
                        this.actors[n2] = new PatrolUnit(2);
                    } else {
                        this.actors[n2] = new PatrolUnit(5);
                    }
                    this.actors[n2].drawUnitFrame(entity.pointY[j][0],
                            entity.pointY[j][1],
                            entity.bodyPoints[j]);


                    this.addSprite(this.actors[n2]);
                    this.moveSpriteTo(this.actors[n2],
                            entity.amounts[j]);
                    // Action state picks the order and angle for each actor. States 5 and 8 set
                    // only flagO; state 4 uses setOrder(-11, -1, 0, true), which does not take the
                    // slot's position.
                    switch (this.getActionState()) {
                        case 2:
                            this.actors[n2].setOrder(-1,
                                    entity.amounts[j],
                                    0,
                                    false);
                            this.actors[n2].getAngleA(1);
                            this.actors[n2].dirty2 = true;
                            this.actors[n2].indexM = currentLevel().frameHeight;
                            break;
                        case 6:
                            this.actors[n2].setOrder(-1,
                                    entity.amounts[j],
                                    0,
                                    false);
                            this.actors[n2].getAngleA(1);
                            this.actors[n2].flagR = true;
                            break;
                        case 1:
                        case 11:
                            this.actors[n2].setOrder(-1,
                                    entity.amounts[j],
                                    0,
                                    false);
                            this.actors[n2].getAngleA(0);
                            this.actors[n2].active5 = true;
                            this.actors[n2].maxHits = entity.cellX;
                            this.actors[n2].finished = true;
                            break;
                        case 5:
                        case 8:
                            this.actors[n2].flagO = true;
                            break;
                        case 4:
                            this.actors[n2].setOrder(-11,
                                    -1,
                                    0,
                                    true);
                            this.actors[n2].getAngleA(3);
                            break;
                        case 3:
                            this.actors[n2].setOrder(-1,
                                    entity.amounts[j],
                                    0,
                                    false);
                            // In action state 3, an activeCount3 other than 1 or 2 leaves the
                            // angle unset.
                            if (entity.activeCount3 == 2) {
                                this.actors[n2].getAngleA(0);
                            } else if (entity.activeCount3 == 1) {
                                this.actors[n2].getAngleA(1);
                            }
                            this.actors[n2].active5 = true;
                            this.actors[n2].maxHits = entity.cellX;
                            break;
                        case 0:
                            this.actors[n2].setOrder(-1,
                                    entity.amounts[j],
                                    0,
                                    false);
                            this.actors[n2].getAngleA(1);
                            this.actors[n2].flagR = true;
                            break;
                    }
                    ++n2;
                }
            }
        }
    }

    public void runEnemyTurn() {
        this.setPointZero(34,
                0);
        this.addHeaderEntry(35,
                0);
        // The level scale value serves as the id for both queueActions and findMarker.
        int maxLap = this.getLevelScale();
        this.queueActions(maxLap,
                -1,
                8192);
        // findMarker moves markerIndex, so it is saved and restored around each lookup;
        // canAdvanceStage reads the moved marker.
        final int savedMarker = Entity.markerIndex;
        this.findMarker(this.getLevelScale());

        final boolean canAdvanceStage = canAdvanceStage();
        Entity.markerIndex = savedMarker;

        if (canAdvanceStage) {
            final int savedMarker2 = Entity.markerIndex;
            this.findMarker(maxLap);
            boolean b2 = false;
            // Only a lap percent of exactly 100 adds the three extra entries.
            if (this.getLapPercent(this.getLevelId())
                    == 100) {
                b2 = true;
            }
            Entity.markerIndex = savedMarker2;
            boolean b = true;
            if (b2) {
                b = false;
                this.addMenuEntry(156, 532);
                this.addMenuEntry(155, 533);
                this.addMenuEntry(154, 23);
            }
            final int n2 = Entity.markerIndex;
            this.findMarker(maxLap);
            boolean b3 = false;
            // Looks for any kind 0 row after the marker whose column 2 is -1 and whose children2
            // entry (column 3) has a path. Unlike buildAttackQueue, this scan does not stop at a
            // kind 3 row.
            for (int i = Entity.markerIndex + 1
                    ; i < Entity.actionTable.length; ++i) {
                if (Entity.actionTable[i][0] == 0) {
                    if (Entity.actionTable[i][2] == -1) {
                        if (Entity.children2[Entity.actionTable[i][3]].hasPath) {
                            b3 = true;
                            break;
                        }
                    }
                }
            }
            Entity.markerIndex = n2;
            if (b3) {
                b = false;
                this.addMenuEntry(12, 24);
            }
            // b stays true only when neither check matched; the menu then gets entry 19/500 with
            // setPointZero(1000, 500), the same as when the stage cannot advance.
            if (!b) {
                this.addMenuEntry(13, 25);
            } else {
                this.addMenuEntry(19, 500);
                this.setPointZero(1000, 500);
            }
        } else {
            this.addMenuEntry(19, 500);
            this.setPointZero(1000, 500);
        }
        this.finishMenuBuild();
    }

    public void buildAttackQueue() {
        this.setPointZero(34,
                0);
        this.addHeaderEntry(35,
                18);
        // i is the 1-based position of the unit being added. Each pass recounts the eligible rows
        // (kind 0 with column 2 == 0) up to the first kind 3 row. Example: eligible ids 7 and 9
        // give count 2; i = 1 adds 7, i = 2 adds 9, and i = 3 stops the loop.
        int i = 1;

        while (true) {


            int attackableUnits = 0;
            for (int j = Entity.markerIndex + 1
                    ; j < Entity.actionTable.length; ++j) {
                if (Entity.actionTable[j][0] == 0) {
                    if (Entity.actionTable[j][2] == 0) {
                        ++attackableUnits;
                    }
                } else {
                    if (Entity.actionTable[j][0] == 3) {
                        break;
                    }
                    continue;
                }
            }
            if (i > attackableUnits) {
                break;
            }
            // Finds the i-th eligible row with the same rules as the count, so unitID is always
            // found while i is within the count.
            int n2 = Entity.markerIndex + 1;
            int unitID = -1;
            int n4 = 0;
            while (n2 < Entity.actionTable.length) {
                if (Entity.actionTable[n2][0] == 0) {
                    if (Entity.actionTable[n2][2] == 0
                            && ++n4 == i) {
                        unitID = Entity.actionTable[n2][4];
                        break;
                    }
                } else {
                    if (Entity.actionTable[n2][0] == 3) {
                        break;
                    }
                }
                ++n2;
            }
            this.addMenuEntry(unitID,
                    528);
            ++i;
        }
        // The enemy actions are queued after all attack entries.
        this.queueActions(this.getEnemyCount(),
                -1,
                8192);
        this.finishMenuBuild();
    }

    public void buildRetreatMenu() {
        this.setPointZero(34,
                0);
        this.addHeaderEntry(35,
                504);
        this.queueActions(43,
                -1,
                0);
        this.addMenuEntry(44,
                504);
        this.addMenuEntry(46,
                17);
        this.addMenuEntry(31,
                2);
        this.addMenuEntry(89,
                3);
        // Mode 2 adds entry 298/549 when bit 0x80 is set or the stage nibble is not 1.
        if (Entity.mode == 2) {
            final boolean enemy = (Entity.clipFlags & 0x80) != 0;
            final boolean stage = (Entity.clipFlags & 0xF) == 1;
            if (enemy || !stage) {
                this.addMenuEntry(298,
                        549);
            }

        }
        // Entry 45/548 is always added last before the menu is finished.
        this.addMenuEntry(45,
                548);
        this.finishMenuBuild();
    }

}
