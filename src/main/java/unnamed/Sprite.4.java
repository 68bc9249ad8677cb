/*
 * Routes menu commands and screen changes for the game's front end, and records how a race ended.
 * selectCommand treats numbers below 500 as screens. It may first divert or remap them, then
 * resets list state and runs per-screen setup; numbers of 500 and above go to onCommand instead.
 * onCommand tests each command code in turn and updates shared static progress such as mode,
 * phase, battleFlag and stageIndex. It starts races by placing a new Sprite in Game.race and often
 * ends by calling selectCommand, which can call back into onCommand for chained codes. finishRace
 * sets phase, which later steers commands 545, 546 and 549.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public class Sprite {

    private static final int[] lookupTable;
    private static final String[] trackNames = {"la", "la_spr", "santafe", "santafe_spr", "batonrouge", "batonrouge_spr",
            "miami", "miami_spr"};
    public static final int[] angleTable;
    public static final int[] speedTable;
    /**
     * Gates command 538: only an index whose flag is true is committed as the current stage;
     * command 509 clears every entry.
     */
    public static final boolean[] flags;
    /**
     * In the scans below, a row whose column 0 is 3 marks a group boundary. Rows with column 0 of
     * 0 are entries: column 2 tells their kind apart (-1 or 0), and column 3 indexes children2.
     */
    public static final int[][] actionTable;
    public static final int[][] checkpointTable;
    /**
     * Scanned like actionTable by commands 532 to 535, with column 2 holding the entry type 0 to 3
     * and column 0 of 3 ending a group.
     */
    public static final int[][] stateTable;
    public static final int[][] curveTable;
    private static Sprite instance;
    private static int lastMapType;
    private static int lastScroll;
    private static Sprite current;
    private static int viewWidth;
    private static int bottomY;
    private static int bufferFlag;
    public static int lineHeight;
    public static boolean hintShown;
    public static int cameraY;
    public static int cameraYOffset;
    /**
     * The low nibble, 1 to 5, picks the time limit for the finish bonus; bit 0x80 set turns that
     * bonus off.
     */
    public static int raceFlags;
    public static Sprite bodySprite;
    public static Sprite activeSprite;
    public static boolean enabled;
    public static boolean spriteDirty;
    public static int stage;
    public static int startTime;
    public static int frameCounter;
    public static Image backgroundImage;
    public static int raceStartTime;
    public static boolean active4;
    /**
     * Race outcome written by finishRace (12, 13 or 14) and read by commands 545, 546 and 549 to
     * choose follow-up screens.
     */
    public static int phase;
    /**
     * Indexed by column 3 of actionTable rows; the scans for commands 523 and 531 treat an entry
     * whose hasPath is true as already cleared.
     */
    public static Sprite[] children2;
    public static int queueLength;
    public static int rank;
    public static int messageStyle;
    public static int tileCount;
    public static int centerX;
    public static int cursorY;
    public static Sprite[] actorSprites;
    public static int actionIndex;
    /**
     * Kind of play in progress, 1, 2 or 3, set by the commands that start each kind of race and
     * used afterwards to pick screens.
     */
    public static int mode;
    public static int cursor;
    public static int[] buffer;
    public static int stageIndex;
    /**
     * Balance credited with the level's prize on a mode 2 win and debited by amounts[currentStage]
     * when command 542 confirms a purchase.
     */
    public static int elapsedTime;
    public static int finishTime;
    public static int currentLap;
    public static int currentStage;
    /**
     * actionTable row chosen for the next mode 2 race; the scans written out in onCommand leave -1
     * when nothing matches.
     */
    public static int battleFlag;
    public static int currentKind;
    public static int introStep;
    public static int savedIndex;
    public static int baseLine;
    public static int scrollTop;
    public static int scrollBottom;
    private Image backdrop;
    private short mapHeight;
    private short rowCount;
    private short columnCount;
    private byte[] data;
    private boolean animating;
    private boolean isLocked;
    private Sprite[] children;
    private Sprite linkedSprite;
    public boolean visible;
    public BonusItem camera;
    public String[] labels;
    public int animIndex;
    public int prize;
    public short itemId;
    public int cellY;
    public int originX;
    public int originY;
    public boolean hasPath;
    public boolean selectable;
    /**
     * Pending purchase chosen by command 543, or -1 once command 542 has applied it.
     */
    public int accel;
    public int brakeForce;
    /**
     * Selection on the current screen; reset to 0 whenever a screen below 500 is selected, after
     * which screens 36 and 37 set it from their own state.
     */
    public int dragCoeff;
    public int pageCount;
    public int offsetX;
    public int cursorIndex;
    public int firstRow;
    public int speed;
    public int bestLap;
    public int menuLeft;
    public boolean scrolling;
    public int itemHeight;
    public int collisionState;
    public Entity[] extraEntities;
    /**
     * Pixel width of the widest item label, measured in selectCommand for screens flagged 1024 and
     * used to centre screens 48 and 55.
     */
    public int linkIndex;
    public Entity[] entities;
    public int activeCount3;
    /**
     * Last command handled, written at the very end of onCommand, so during a call it still holds
     * the previous command.
     */
    public int groupIndex;
    /**
     * Id of the screen last selected below 500.
     */
    public int currentIndex;
    public int alpha;
    /**
     * Price per stage, compared with and taken from elapsedTime.
     */
    public int[] amounts;
    public int rowStart;
    public int rowEnd;

    /**
     * Only results 12, 13 and 14 change phase and the soft keys, and only 12 can add a time bonus
     * and mark progress. Every result still stamps finishTime and shows the message. Unless the
     * action state is 0 or 1, every entity is also set to state 1 with action -15.
     */
    private void finishRace(int result, int messageId) {
        if (result == 12) {
            int softKey;
            if (mode == 2) {
                softKey = 1000;
            } else {
                softKey = 71;
            }
            Game.setSoftKeys(34, softKey);
            // The bonus applies only while bit 0x80 of raceFlags is clear.
            if ((raceFlags & 0x80) == 0) {
                // time bonus: the faster below the limit, the more points
                int[] timeLimits = {120000, 240000, 480000, 960000, 1920000};
                // A low nibble of 1 to 5 maps to limits 0 to 4, so the nibble must lie in that
                // range to index the array.
                int limitIndex = (raceFlags & 0xf) - 1;
                int raceTime = Game.currentTime() - raceStartTime;
                if (raceTime <= timeLimits[limitIndex]) {
                    // For example, limit 120000 and raceTime 100000 leave 20000. With power,
                    // handling and braking summing to 3, that gives 20000 * 6 / 100 = 1200 points.
                    // Finishing after the limit adds nothing.
                    Game.score = (timeLimits[limitIndex] - raceTime)
                            * (9 - (Game.race.camera.power + Game.race.camera.handling + Game.race.camera.braking)) / 100
                            + Game.score;
                }
            }
            Sprite level = currentLevel();
            // Mode 1 stores the finished row in cursorY so command 531 can offer the next entry;
            // modes 2 and 3 mark the level as cleared, and mode 2 also pays its prize.
            if (mode != 1) {
                if (mode == 2) {
                    level.hasPath = true;
                    elapsedTime += level.prize;
                    // Caps savedIndex at 75 after a mode 2 win.
                    if (savedIndex > 75) {
                        savedIndex = 75;
                    }
                } else if (mode == 3) {
                    level.hasPath = true;
                }
            } else {
                cursorY = actionIndex;
            }
            phase = result;
        } else if (result == 13 || result == 14) {
            Game.setSoftKeys(34, 71);
            phase = result;
        }
        finishTime = Game.currentTime();
        // The message is centred on centerX a quarter of a line below baseLine; 7000 is passed
        // straight through to showMessage.
        Game.showMessage(Game.getText(messageId), centerX, baseLine + (lineHeight >> 2), messageStyle, 7000);
        boolean skipEntities = getActionState() == 1 || getActionState() == 0;
        if (!skipEntities) {
            if (entities != null) {
                for (int i = 0; i < entities.length; i++) {
                    entities[i].state = 1;
                    entities[i].setAction(-15, -1, 0, false);
                }
            }
            // Extra entities are stopped only when the action state is 4.
            if (getActionState() == 4 && extraEntities != null) {
                for (int i = 0; i < extraEntities.length; i++) {
                    extraEntities[i].state = 1;
                    extraEntities[i].setAction(-15, -1, 0, false);
                }
            }
        }
    }

    /**
     * Every if below is tested in order with no else, so a rewritten command falls into a later
     * block in the same call: 506 and 511 become 555, and 563 becomes 562. Screen requests of 500
     * and above reach this method again through selectCommand.
     */
    public void onCommand(int command) {
        if (command == 501) {
            Game.setGameState(6);
        }
        if (command == 502) {
            Game.setMenuState(3);
            Game.resumable = false;
        }
        if (command == 504) {
            Game.setMenuState(0);
            Game.playSound(0, 1, true);
        }
        if (command == 503) {
            Game.race.startLevel();
            Game.setMenuState(0);
        }
        if (command == 548 || command == 549) {
            // Only 549 after a finished race (phase 12 or 13) leaves the level before screen 10 is
            // selected; 548 goes to screen 10 directly.
            if (command == 549 && phase == 13 || command == 549 && phase == 12) {
                Game.setMenuState(0);
                Game.race.exitLevel(false);
            }
            selectCommand(10);
        }
        if (command == 505) {
            battleFlag = currentKind;
            savedIndex = Game.race.cursorIndex;
            Game.prepareRace(true);
            // groupIndex still holds the previous command here, so a preceding 548, or being on
            // screen 5, changes the argument given to exitLevel.
            Game.race.exitLevel(groupIndex == 548 || currentIndex == 5);
        }
        if (command == 506 || command == 511) {
            Game.restartRequested = false;
            if (command == 506) {
                Game.restartRequested = true;
                Game.playSound(0, 1, true);
            }
            // Rewriting the code lets the 555 block below run in this same call, and groupIndex
            // then ends as 555 rather than 506 or 511.
            command = 555;
            Game.storage.save();
        }
        if (command == 555) {
            if (!Game.arcadeMode) {
                if (OnlineService.operatorMode != 0) {
                    OnlineService.restoreGame();
                } else {
                    selectCommand(0);
                }
            } else {
                hintShown = true;
                selectCommand(531);
            }
        }
        if (command == 507) {
            // cursorIndex must be 0 to 4 to pick one of these five codes; the same code goes to
            // the language loader and the online service before saving.
            String[] codes = {"EN", "DE", "ES", "FR", "IT"};
            Game.language = codes[cursorIndex];
            Game.loadLanguage(Game.language, Game.textResource);
            OnlineService.setup(Game.settings, codes[cursorIndex]);
            Game.storage.save();
            if (Game.resumeState != -1) {
                selectCommand(2);
            } else {
                Game.setGameState(7);
            }
        }
        if (command == 508) {
            Game.settings.apply(Game.defaultSettings);
            selectCommand(0);
            Game.restart();
            // Set after selectCommand(0) has run, so Game.refreshNeeded is raised by the next
            // screen selection, not this one.
            active4 = true;
        }
        if (command == 531) {
            int lastCleared = 0;
            mode = 1;
            // Walks the entries of kind -1 in order and stops at the first one not yet cleared;
            // lastCleared is the last cleared one, or 0 if none.
            for (int i = 0; i < actionTable.length; i++) {
                if (actionTable[i][0] == 0 && actionTable[i][2] == -1) {
                    if (!children2[actionTable[i][3]].hasPath) {
                        break;
                    }
                    lastCleared = i;
                }
            }
            // group end marker after the last cleared entry, else the one before it
            int groupEnd = lastCleared;
            // Looks forward for the next group boundary and falls back to the one before
            // lastCleared. If neither exists, groupEnd becomes -1 and the run starts at row 0.
            while (groupEnd < actionTable.length && actionTable[groupEnd][0] != 3) {
                groupEnd++;
            }
            if (groupEnd >= actionTable.length) {
                groupEnd = lastCleared;
                while (groupEnd >= 0 && actionTable[groupEnd][0] != 3) {
                    groupEnd--;
                }
            }
            int p1 = groupEnd + 1;
            int p2 = p1;
            // p2 is the last row of the unbroken run of kind 0 entries starting at p1; it stays p1
            // if that first row already breaks the run.
            for (int i = p1; i < actionTable.length; i++) {
                if (actionTable[i][0] != 0 || actionTable[i][2] != 0) {
                    break;
                }
                p2 = i;
            }
            // Offers the row after cursorY when it lies inside the run, else its first row. With
            // p1 5 and p2 8, cursorY 6 gives 7, while cursorY 8 gives 9, which is outside, so 5.
            actionIndex = cursorY + 1 > p1 && cursorY + 1 <= p2 ? cursorY + 1 : p1;
            if (getActionType() == 0) {
                Game.race = new Sprite(1, getActionArg());
                Game.showIntro = true;
                Game.setGameState(2);
            }
        }
        if (command == 530) {
            mode = 2;
            // A code of 500 or above passed to selectCommand comes back here, so 526 runs the mode
            // 2 slot search below.
            selectCommand(battleFlag == 0 && currentKind == 0 ? 526 : 18);
        }
        if (command == 550) {
            if (Game.showUnlock) {
                selectCommand(34);
                Game.showUnlock = false;
            } else {
                selectCommand(37);
            }
        }
        if (command == 542) {
            // Confirms the purchase chosen by 543: pays the price, makes the pending item the
            // selected one and clears the pending marker before showing screen 37.
            elapsedTime -= amounts[currentStage];
            savedIndex = 0;
            tileCount = accel;
            Game.selectedItem = accel;
            accel = -1;
            Game.storage.save();
            selectCommand(37);
        }
        if (command == 543) {
            accel = dragCoeff;
            // Screen 38 when the balance covers the price, 39 otherwise.
            selectCommand(amounts[currentStage] <= elapsedTime ? 38 : 39);
        }
        if (command == 540) {
            Game.enterShop();
            selectCommand(36);
        }
        if (command == 541) {
            Game.leaveShop();
            selectCommand(35);
        }
        if (command == 538) {
            brakeForce = dragCoeff;
            // A stage is committed only when its flag is set; otherwise brakeForce changes and
            // nothing else happens.
            if (flags[brakeForce]) {
                currentStage = brakeForce;
                frameCounter = brakeForce;
                tileCount = -1;
                Game.storage.save();
                selectCommand(36);
            }
        }
        if (command == 513) {
            if (Game.arcadeMode) {
                mode = 2;
                battleFlag = findStageSlot(0, true);
            }
            // Both checks may apply; when both do, the slot searched from dragCoeff replaces the
            // arcade one.
            if (currentIndex == 0) {
                mode = 2;
                battleFlag = findStageSlot(dragCoeff, true);
            }
            if (getActionType() == 0) {
                Game.race = new Sprite(2, getActionArg());
                Game.setGameState(2);
            }
        }
        if (command == 523 || command == 525 || command == 526 || command == 528 || command == 529) {
            mode = 2;
            if (command == 523) {
                int p1 = -1;
                // Finds the first uncleared kind 0 entry after currentKind within its group; a
                // boundary row ends the search, leaving -1.
                for (int i = currentKind + 1; i < actionTable.length; i++) {
                    if (actionTable[i][0] == 0 && actionTable[i][2] == 0) {
                        if (!children2[actionTable[i][3]].hasPath) {
                            p1 = i;
                            break;
                        }
                    } else if (actionTable[i][0] == 3) {
                        break;
                    }
                }
                battleFlag = p1;
            } else if (command == 526) {
                battleFlag = findStageSlot(-1, false);
            } else if (command == 525) {
                battleFlag = findNextLevel();
            } else if (command == 528) {
                int seen = 0;
                int p1 = -1;
                // Picks the (cursorIndex + 1)th kind 0 entry after currentKind in the group
                // whether cleared or not; cursorIndex 2 gives the third.
                for (int i = currentKind + 1; i < actionTable.length; i++) {
                    if (actionTable[i][0] == 0 && actionTable[i][2] == 0) {
                        if (++seen == cursorIndex + 1) {
                            p1 = i;
                            break;
                        }
                    } else if (actionTable[i][0] == 3) {
                        break;
                    }
                }
                battleFlag = p1;
            } else if (command == 529) {
                battleFlag = findFirstRow(cursorIndex + 1);
            }
            // Action type 0 starts a mode 2 race and type 2 opens screen 19; type 1 does nothing.
            if (getActionType() == 0) {
                Game.race = new Sprite(2, getActionArg());
                lastMapType = getActionState();
                Game.showIntro = lastMapType != 1 && lastMapType != 0;
                Game.setGameState(2);
            } else if (getActionType() != 1 && getActionType() == 2) {
                selectCommand(19);
            }
        }
        if (command == 524) {
            currentLap = cursorIndex;
            // With enabled false the lap choice goes straight to the next-level search in 525
            // instead of screen 21.
            if (!enabled) {
                onCommand(525);
            } else {
                selectCommand(21);
            }
        }
        if (command == 545) {
            // Chooses the screen after a result by phase, then by mode, then by action state. A
            // finished mode 2 race with action state 0 or 1 is handed to 546.
            if (phase == 12) {
                if (mode != 1) {
                    if (mode != 3) {
                        int p1 = getActionState();
                        if (p1 == 2) {
                            selectCommand(26);
                        } else if (p1 == 0 || p1 == 1) {
                            onCommand(546);
                        } else {
                            // Screen 27 appears only when battleFlag equals the segment found and
                            // the low nibble is not 15; otherwise 546 picks the next screen.
                            selectCommand(battleFlag != findLapSegment(countLapSegments()) || getLowNibble() == 15
                                    ? 546
                                    : 27);
                        }
                    } else {
                        selectCommand(32);
                    }
                } else {
                    selectCommand(28);
                }
            } else if (phase != 13) {
                if (phase == 14) {
                    selectCommand(currentLevel() != null && currentLevel().speed == 6 ? 31 : 30);
                } else {
                    switch (mode) {
                        case 1:
                            selectCommand(0);
                            break;
                        case 2:
                            selectCommand(18);
                            break;
                        case 3:
                            selectCommand(22);
                            break;
                    }
                }
            } else {
                selectCommand(mode != 3 ? 29 : 33);
            }
        }
        if (command == 546) {
            switch (mode) {
                case 1:
                    selectCommand(0);
                    break;
                case 2:
                    if (phase != 12) {
                        selectCommand(battleFlag == 0 && currentKind == 0 ? 0 : 18);
                        break;
                    }
                    // When no level is left to unlock, map types 3 to 6 may lead on to the next
                    // level or screen 21; all other types return to screen 18.
                    if (countUnlockedLevels() == -1) {
                        if (lastMapType != 3 && lastMapType != 5 && lastMapType != 4 && lastMapType != 6) {
                            selectCommand(18);
                        } else if (!enabled) {
                            if (findNextLevel() != -1) {
                                selectCommand(525);
                            } else {
                                selectCommand(18);
                            }
                        } else {
                            selectCommand(21);
                        }
                        break;
                    }
                    // Otherwise the returned row becomes battleFlag and screen 19 shows it.
                    battleFlag = countUnlockedLevels();
                    selectCommand(19);
                    break;
                case 3:
                    selectCommand(22);
                    break;
            }
        }
        if (command == 527) {
            selectCommand(35);
        }
        if (command == 532 || command == 533 || command == 534 || command == 535 || command == 536) {
            mode = 3;
            int type = -1;
            int targetSeen = 0;
            // Code 536 keeps type -1, so stageIndex stays unchanged and only mode and the race
            // check apply.
            switch (command) {
                case 532:
                    type = 0;
                    targetSeen = 1;
                    break;
                case 533:
                    type = 1;
                    targetSeen = 1;
                    break;
                case 534:
                    type = 2;
                    targetSeen = cursorIndex + 1;
                    break;
                case 535:
                    type = 3;
                    targetSeen = cursorIndex + 1;
                    break;
            }
            if (type != -1) {
                int seen = 0;
                int p1Idx = -1;
                // Counts stateTable rows of the wanted type after rank until targetSeen is
                // reached. For 534 with cursorIndex 1, that is the second type 2 row; a boundary
                // row stops the search with -1.
                for (int i = rank + 1; i < stateTable.length; i++) {
                    if (stateTable[i][0] == 0 && stateTable[i][2] == type) {
                        if (++seen == targetSeen) {
                            p1Idx = i;
                            break;
                        }
                    } else if (stateTable[i][0] == 3) {
                        break;
                    }
                }
                stageIndex = p1Idx;
            }
            if (getActionType() == 0) {
                Game.race = new Sprite(3, getActionArg());
                Game.showIntro = true;
                Game.setGameState(2);
            }
        }
        if (command == 547) {
            // Slots may be null here and are skipped.
            for (int i = 0; i < actorSprites.length; i++) {
                if (actorSprites[i] != null) {
                    actorSprites[i].bestLap = 0;
                }
            }
            Game.storage.save();
            selectCommand(25);
        }
        if (command == 509) {
            // Clears all progress: cleared markers, selections, balance, stage flags and best
            // laps, then saves and returns to screen 0.
            for (int i = 0; i < children2.length; i++) {
                if (children2[i] != null) {
                    children2[i].hasPath = false;
                }
            }
            battleFlag = 0;
            currentKind = 0;
            elapsedTime = 0;
            savedIndex = 0;
            introStep = 0;
            frameCounter = 0;
            currentStage = 0;
            tileCount = -1;
            for (int i = 0; i < flags.length; i++) {
                flags[i] = false;
            }
            for (int i = 0; i < actorSprites.length; i++) {
                actorSprites[i].hasPath = false;
                actorSprites[i].bestLap = 0;
            }
            stageIndex = 0;
            rank = 0;
            enabled = false;
            Game.storage.save();
            selectCommand(0);
        }
        if (command == 552) {
            OnlineService.startRegisterUser();
        }
        if (command == 557) {
            OnlineService.startLoadScores();
        }
        if (command == 556) {
            hintShown = true;
            selectCommand(0);
        }
        if (command == 553) {
            hintShown = false;
            selectCommand(0);
        }
        if (command == 554) {
            collisionState = cursorIndex;
            OnlineService.startRateGame(collisionState);
        }
        if (command == 559) {
            OnlineService.startRecommendGames();
        }
        if (command == 560) {
            OnlineService.openLobby();
        }
        if (command == 564) {
            selectCommand(OnlineService.operatorMode != 2 ? 55 : 48);
        }
        if (command == 561) {
            OnlineService.startSubmitScore();
        }
        // next carries the rewritten code so 563 can fall into the 562 handling while groupIndex
        // keeps 563.
        int next = command;
        if (command == 563) {
            next = 562;
            OnlineService.pendingId = OnlineService.sessionId;
            OnlineService.reconnectPending = true;
            Game.storage.save();
        }
        if (next == 562) {
            selectCommand(Game.previousScreen);
        }
        if (next == 522) {
            selectCommand(Game.returnScreen);
        }
        if (next == 565) {
            Game.setMenuState(0);
        }
        this.groupIndex = command;
    }

    /**
     * Numbers below 500 are screens and 500 and above are commands. A screen first goes through
     * interrupt diversion or remapping, then gets shared resets and its own setup. Every number
     * except 500 ends with a sound, unless the final screen is 1.
     */
    public void selectCommand(int screen) {
        boolean replaceCommand = false;
        // 500 is ignored outright, with no sound.
        if (screen == 500) return;
        if (screen < 500) {
            // A pending interrupt shows screen 13 and keeps the requested screen in
            // Game.returnScreen, which command 522 later reopens.
            if (Game.interruptPending) {
                Game.returnScreen = screen;
                screen = 13;
                Game.interruptPending = false;
            }
            else if (Game.redirectScreens && !Game.inGame)
                screen = Game.remapScreen(screen);
        }
        // Tested again because remapping may produce a number of 500 or more, which is then sent
        // to onCommand.
        if (screen < 500) {
            firstRow = 0;
            // While in game, screen 0 becomes 5 when play can resume, else 4.
            if (screen == 0 && Game.inGame) screen = Game.resumable ? 5 : 4;
            // The list area defaults to 15 to 85 percent of the height; at a height of 320 that is
            // 48 to 272.
            setRange(Game.height * 3 / 20, Game.height * 17 / 20);
            switch (screen) {
                case 4:
                    offsetX = 4;
                    buildRetreatMenu();
                    break;
            }
            switch (screen) {
                // Screens 18 to 25 store their own id in offsetX before building their content.
                case 18:
                    battleFlag = currentKind;
                    offsetX = 18;
                    showMapScreen();
                    break;
                case 19:
                    // With a backdrop, the list starts below its height instead of at 15 percent.
                    if (backdrop != null) {
                        setRange(backdrop.getHeight(), ((Game.height * 17) / 20));
                    }
                    Game.prepareInfo();
                    offsetX = 19;
                    showInfoScreen();
                    break;
                case 20:
                    offsetX = 20;
                    buildAttackQueue();
                    break;
                case 21:
                    offsetX = 21;
                    clearBattleScreen();
                    break;
                case 22:
                    offsetX = 22;
                    runEnemyTurn();
                    break;
                case 23:
                    offsetX = 23;
                    showResultScreen();
                    break;
                case 24:
                    offsetX = 24;
                    showBonusScreen();
                    break;
                case 25:
                    offsetX = 25;
                    resetDefaults();
                    break;
            }
            switch (screen) {
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                    if (backdrop != null) {
                        setRange(backdrop.getHeight(), ((Game.height * 17) / 20));
                    }
                    break;
            }
            switch (screen) {
                case 0:
                    dragCoeff = 0;
                    offsetX = 0;
                    resetScreenState();
                    break;
            }
            // Shared resets run after the per-screen builders: cursor takes the frame count, and
            // the highlighted item and current screen id are updated.
            cursor = Game.frameCount();
            cursorIndex = 0;
            currentIndex = screen;
            alpha = getPointCount(-1);
            Game.setSoftKeys(getCoord(-1, -1), getCoord(-1, -2));
            // These resets come before the setup for screens 36 and 37, which then restore
            // dragCoeff and animIndex for themselves.
            if (!replaceCommand) {
                dragCoeff = 0;
                animIndex = 0;
            }
            if (hasFlag(-1, 1024)) {
                linkIndex = 0;
                int count = getPointCount(screen);
                for (int i = 0; i < count; i++) {
                    int width = Game.stringWidth(Game.getText(getCoord(screen, i)));
                    if (width > linkIndex) linkIndex = width;
                }
            }
            if (screen == 55 || screen == 48) {
                // Centres the widest label: width 240 and linkIndex 100 give menuLeft 70.
                menuLeft = (Game.width - linkIndex) / 2;
                if (screen == 55 && OnlineService.operatorMode == 3) {
                    cursorIndex = 5;
                }
            }
            if (screen == 44) {
                // Screen 44 pages the high scores. With lineSpacing 2 the entry height is 10, and
                // at height 300 the area is 200, giving 20 entries per page. highScore 45 then
                // needs 2 full pages plus 1 partial, so 3.
                OnlineService.entryLimit = (3 + Game.lineSpacing) * 2;
                OnlineService.entryThreshold = (Game.height * 2) / 3;
                cellY = OnlineService.entryThreshold / OnlineService.entryLimit;
                pageCount = OnlineService.highScore / cellY;
                if (OnlineService.highScore % cellY != 0) {
                    pageCount++;
                }
                // Uses text 125 with the count, or text 126 when the count is below 1, wrapped to
                // the screen width.
                String count = Game.getText(125) + " " + OnlineService.highScores.activeCount3;
                if (OnlineService.highScores.activeCount3 < 1) {
                    count = Game.getText(126);
                }
                labels = Game.wrapText(count, 5, Game.width);
            }
            if (currentIndex == 37) {
                animIndex = lastScroll;
                // Shows the pending purchase if one exists, else the item already selected.
                dragCoeff = (this.accel != -1 ? this.accel : Game.selectedItem);
                loadPalette(dragCoeff);
            }
            if (currentIndex == 36) {
                animIndex = speedTable.length;
                // Shows the stage being chosen, or the current stage when brakeForce is -1.
                dragCoeff = (brakeForce == -1 ? currentStage : brakeForce);
                loadMapData();
            }
            if (getFrameDuration(-1) != -1) {
                resetBattleState();
            }
            // Consumes the one-shot request set by command 508.
            if (active4) {
                Game.refreshNeeded = true;
                active4 = false;
            }
        } else {
            // Commands may select further screens and so recurse back into this method.
            onCommand(screen);
        }
        // Screen 1, including one reached after remapping, is shown without this sound.
        if (screen != 1) {
            Game.playSound(3, 2 | Game.soundFlags, false);
        }
    }
}
