/*
 * Answers navigation questions over two row tables, steps and entries, each split into blocks by
 * marker rows. blockCursor and rowCursor hold the marker row of the current block in steps and
 * entries. Most queries scan forward from that cursor to the next marker, counting or testing
 * entry rows of one group against the active flag of the MenuScreen each row points to. count,
 * missionIndex and bonusIndex each point at a current row, and viewMode chooses which of them
 * getCurrentScreen, getCurrentKind and getCurrentParam read. The instance side starts and closes a
 * mission through GameCanvas and MapCanvas and keeps the actor arrays and the current selection.
 */
package unnamed;

import java.util.Vector;

public final class LookupTables {
    public static int screenWidth;
    public static int screenHeight;
    public static int panelLeft;
    public static int panelHeight;
    public static int panelTop;
    public static int panelBottom;
    public static int panelCenterX;
    public static int panelRight;
    public static int panelWidth;
    public static int lineHeight;
    public static boolean soundEnabled;
    public static int selectedOption;
    public static int previousMode;
    public static int gameMode;
    public static int pendingAction;
    public static int menuIndex;
    public static boolean needsRedraw;
    public static int scrollPosition;
    public static int frameCounter;
    public static int selectedLevel;
    public static int viewMode;
    /**
     * Current row in steps when viewMode is 2; getCurrentLowFlags and getCurrentHighFlags also
     * read it for every viewMode other than 1.
     */
    public static int count;
    /**
     * Index in steps of the marker row that opens the current block; block scans start at
     * blockCursor + 1 and stop at the next marker.
     */
    public static int blockCursor;
    /**
     * Group number that indexOfNthLevelStep and countStepsAtLevel match in column [2].
     */
    public static int counter2;
    /**
     * Copy of actC, taken when a mission starts and, in viewMode 1, again when it closes.
     */
    public static int savedActC;
    public static MenuScreen[] plnP;
    public static boolean retryPending;
    public static boolean skipPending;
    /**
     * Current row in entries when viewMode is 3.
     */
    public static int bonusIndex;
    /**
     * Index in entries of the marker row of the current block, moved by moveInt and
     * getBlockIntLESI.
     */
    public static int rowCursor;
    public static MenuScreen[] bulletTemplates;
    /**
     * Current row in steps when viewMode is 1.
     */
    public static int missionIndex;
    public static int lastStep;
    public static int menuRow;
    public static int menuColumn;
    /**
     * Created lazily by register and set back to null by clearActors.
     */
    public static Vector trackedSprites;
    public HitCounterSprite hitCounter;
    public boolean pDone;
    public boolean pWin;
    public boolean pSkip;
    public int pCMsg;
    public int pCMsgTime;
    public SpriteSet actY;
    public int actC;
    public Actor[] markers;
    public Actor[] props;
    public Actor[] triggers;
    public int selectionIndex;
    public int elapsedTime;
    public int frameTicks;
    public GameSprite selected;

    // Rows of steps and entries: [0] is the row type (0 entry, 2 follow-up, 3 block marker),
    // [2] the group of an entry, [3] its index into plnP / bulletTemplates.

    public static int getRequiredCount() {
        // firstStart is where the run before the first counter2 step begins, and levelStepIndex is
        // the last counter2 step, because the step count is used as nth. Example: rows 5 (type 2,
        // kind 3), 6 and 7 (counter2 entries) and 8 (type 2, kind 4) give firstStart 5,
        // levelStepIndex 7 and end 8, so count 6 yields 7 and count 8 yields -1.
        int firstStart = findStartOfRun(1);
        int levelStepIndex = indexOfNthLevelStep(countStepsAtLevel());
        int scan = levelStepIndex + 1;
        int lastFinish = -1;
        // Trailing type-2 rows of kind 4 after the last step extend the range that advances one
        // row at a time.
        while (scan < steps.length && steps[scan][0] == 2 && steps[scan][1] == 4) {
            lastFinish = scan;
            scan++;
        }
        int end = (lastFinish == -1) ? levelStepIndex : lastFinish;
        // No next row once count reaches the last table row or the end of the level's range.
        if (count == steps.length - 1 || count == end) return -1;
        if (count >= firstStart && count < end) return count + 1;
        // With every counter2 step active the flow restarts at the first run; otherwise it jumps
        // to the run before the first inactive step.
        if (percentDoneAtLevel(counter2) == 100) return firstStart;
        for (int level = 1; level <= countStepsAtLevel(); level++) {
            if (!plnP[steps[indexOfNthLevelStep(level)][3]].active) {
                return findStartOfRun(level);
            }
        }
        return -1;
    }

    public static boolean getBackPossible() {
        boolean perfect = false;
        // Looks at the previous block. When there is none, the answer is true without any scan,
        // and blockCursor stays where it was.
        if (retreatLevel(false)) {
            int scan = blockCursor + 1;
            int candidate = -1;
            while (true) {
                if (scan < steps.length) {
                    // Only the first inactive group -1 entry of that block matters. Reaching a
                    // marker or the table end instead sets scan to -1, which means every such
                    // entry is active.
                    if (steps[scan][0] == 0 && steps[scan][2] == -1) {
                        if (!plnP[steps[scan][3]].active) {
                            // Walks back over the contiguous type-2 rows of kind 1 or 5 in front
                            // of that entry. The loop update stores each passing index, so
                            // candidate ends on the earliest row of the run.
                            for (int i = scan - 1;
                                    i >= 0 && steps[i][0] == 2 && (steps[i][1] == 1 || steps[i][1] == 5);
                                    candidate = i, i--) {
                            }
                            if (candidate != -1) {
                                if (count >= candidate) {
                                    scan = (count >= scan) ? candidate : count + 1;
                                } else {
                                    scan = candidate;
                                }
                            }
                            break;
                        }
                        scan++;
                        continue;
                    }
                    if (steps[scan][0] != 3) {
                        scan++;
                        continue;
                    }
                }
                scan = -1;
                break;
            }
            if (scan == -1) perfect = true;
            // Steps blockCursor forward again to the next marker, undoing the retreat made above.
            advanceLevel(false);
            return perfect;
        }
        return true;
    }

    public static int getBackTarget() {
        // lastOpen ends on the last group -1 entry before the first inactive one, and stays 0 when
        // the very first such entry is inactive.
        int lastOpen = 0;
        for (int i = 0; i < steps.length; i++) {
            if (steps[i][0] == 0 && steps[i][2] == -1) {
                if (!plnP[steps[i][3]].active) break;
                lastOpen = i;
            }
        }
        // marker at or after the last finished entry, else the nearest one before it
        int scan = lastOpen;
        while (scan < steps.length && steps[scan][0] != 3) scan++;
        if (scan >= steps.length) {
            for (scan = lastOpen; scan >= 0 && steps[scan][0] != 3; scan--) {
            }
        }
        // If no marker exists at all, the backward search leaves scan at -1, so afterMarker is 0.
        int afterMarker = scan + 1;
        int last = afterMarker;
        // last is the final row of the group-0 entry run that starts right after the marker.
        for (int i = afterMarker; i < steps.length && steps[i][0] == 0 && steps[i][2] == 0; i++) {
            last = i;
        }
        // Moves one row past lastStep while that stays inside the run, else goes back to its
        // start. Example: afterMarker 10 and last 12 give 11 for lastStep 10, and 10 for lastStep
        // 12.
        return (lastStep + 1 > afterMarker && lastStep + 1 <= last) ? lastStep + 1 : afterMarker;
    }

    public static int getBackTargetEx(int level, boolean flag) {
        int scan = 0;
        int annfree = -1;
        // Level -1 starts at the current marker and returns the first group -1 entry after it;
        // otherwise the scan covers the whole table across markers.
        if (level == -1) scan = blockCursor;
        for (int i = scan; i < steps.length; i++) {
            if (steps[i][0] == 0 && steps[i][2] == -1) {
                // level counts 0-based: level 2 skips two group -1 entries and returns the third.
                if (level > 0) { level--; continue; }
                if (!flag) {
                    for (int j = i - 1;
                            j >= 0 && steps[j][0] == 2 && (steps[j][1] == 1 || steps[j][1] == 5);
                            annfree = j, j--) {
                    }
                }
                if (annfree != -1) {
                    // A count inside the run before the entry moves on one row; otherwise the
                    // run's first row is returned.
                    return (count >= annfree && count < i) ? count + 1 : annfree;
                }
                return i;
            }
        }
        return -1;
    }

    public static int getBossStart(int nth, int group) {
        int cb = 0;
        // nth counts from 1 among entries of the given group in rowCursor's block, so nth 0 or
        // less never matches and yields -1.
        for (int i = rowCursor + 1; i < entries.length; i++) {
            if (entries[i][0] == 0 && entries[i][2] == group) {
                cb++;
                if (cb == nth) return i;
            } else if (entries[i][0] == 3) {
                break;
            }
        }
        return -1;
    }

    public static int getBossDataInt(int nth, int group) {
        int cb = 0;
        for (int i = rowCursor + 1; i < entries.length; i++) {
            if (entries[i][0] == 0 && entries[i][2] == group) {
                cb++;
                // Same walk as getBossStart, but it returns the rowHeight of the matched
                // bulletTemplates screen.
                if (cb == nth) return bulletTemplates[entries[i][3]].rowHeight;
            } else if (entries[i][0] == 3) {
                break;
            }
        }
        return -1;
    }

    public static boolean getBossData(int nth, int group) {
        int cb = 0;
        for (int i = rowCursor + 1; i < entries.length; i++) {
            if (entries[i][0] == 0 && entries[i][2] == group) {
                cb++;
                // Returns that screen's active flag; a missing entry reads as false.
                if (cb == nth) return bulletTemplates[entries[i][3]].active;
            } else if (entries[i][0] == 3) {
                break;
            }
        }
        return false;
    }

    public static int getBossAddr(int blockId) {
        int cb = 0;
        for (int i = rowCursor + 1; i < entries.length; i++) {
            // The group is fixed at 2 here, and the result is column [4] of the entry row, not its
            // index.
            if (entries[i][0] == 0 && entries[i][2] == 2) {
                cb++;
                if (cb == blockId) return entries[i][4];
            } else if (entries[i][0] == 3) {
                break;
            }
        }
        return -1;
    }

    public static int getBossDataAddr(int blockId) {
        int cb = 0;
        // Works on steps and blockCursor, matching group-0 entries and returning their column [4].
        for (int i = blockCursor + 1; i < steps.length; i++) {
            if (steps[i][0] == 0 && steps[i][2] == 0) {
                cb++;
                if (cb == blockId) return steps[i][4];
            } else if (steps[i][0] == 3) {
                break;
            }
        }
        return -1;
    }

    public static int getBlockIndex(int blockId) {
        int cb = 0;
        for (int i = blockCursor + 1; i < steps.length; i++) {
            if (steps[i][0] == 0 && steps[i][2] == 0) {
                cb++;
                if (cb == blockId) return i;
            } else if (steps[i][0] == 3) {
                break;
            }
        }
        return -1;
    }

    public static int indexOfNthLevelStep(int nth) {
        int cb = 0;
        for (int i = blockCursor + 1; i < steps.length; i++) {
            // Counts entries whose group equals counter2; countStepsAtLevel gives the nth of the
            // last one.
            if (steps[i][0] == 0 && steps[i][2] == counter2) {
                cb++;
                if (cb == nth) return i;
            } else if (steps[i][0] == 3) {
                break;
            }
        }
        return -1;
    }

    public static int percentDoneAtLevel(int ref) {
        // A group beyond the last one in the block yields -1.
        if (ref <= getHighestBlockNumber()) {
            int max = 0;
            int zz = 0;
            int cb = 0;
            for (int i = blockCursor + 1; i < steps.length; i++) {
                if (steps[i][0] == 0 && steps[i][2] == ref) {
                    cb++;
                    if (plnP[steps[i][3]].active) zz++;
                    max = cb;
                } else if (steps[i][0] == 3) {
                    break;
                }
            }
            // max ends equal to cb, the number of matching entries, so integer division rounds
            // down. Example: 3 of 4 active gives 75.
            return (max != 0) ? (100 * zz) / max : -1;
        }
        return -1;
    }

    public static int getNumbAnim() {
        int last = 0;
        int zz = 0;
        int cb = 0;
        for (int i = blockCursor + 1; i < steps.length; i++) {
            if (steps[i][0] == 0 && steps[i][2] == 0) {
                cb++;
                if (plnP[steps[i][3]].active) zz++;
                last = cb;
            } else if (steps[i][0] == 3) {
                break;
            }
        }
        // Gives -1 when the block has no group-0 entries. Example: 1 active of 3 gives 33.
        return (last != 0) ? (100 * zz) / last : -1;
    }

    public static int getArmadaStart() {
        for (int i = blockCursor + 1; i < steps.length; i++) {
            if (steps[i][0] == 0 && steps[i][2] == 0) {
                // First inactive group-0 entry of the block; a marker reached first means all of
                // them are active.
                if (!plnP[steps[i][3]].active) return i;
            } else if (steps[i][0] == 3) {
                return -1;
            }
        }
        return -1;
    }

    public static boolean getAnimRestricted(int ref) {
        // seekMarkerByKind moves blockCursor, which must be restored before returning. If no
        // marker has this kind, the cursor stays put.
        int normRef = blockCursor;
        seekMarkerByKind(ref);
        boolean o = false;
        // The scan runs to the table end and does not stop at the next marker.
        for (int i = blockCursor + 1; i < steps.length; i++) {
            if (steps[i][0] == 0 && steps[i][2] == -1 && plnP[steps[i][3]].active) {
                o = true;
                break;
            }
        }
        blockCursor = normRef;
        return o;
    }

    public static int countStepsAtLevel() {
        int cb = 0;
        for (int i = blockCursor + 1; i < steps.length; i++) {
            if (steps[i][0] == 0 && steps[i][2] == counter2) {
                cb++;
            } else if (steps[i][0] == 3) {
                break;
            }
        }
        return cb;
    }

    public static int numberOfLives() {
        int cb = 0;
        for (int i = blockCursor + 1; i < steps.length; i++) {
            if (steps[i][0] == 0 && steps[i][2] == 0) {
                cb++;
            } else if (steps[i][0] == 3) {
                break;
            }
        }
        return cb;
    }

    public static int getHighestBlockNumber() {
        int last = 0;
        for (int i = blockCursor + 1; i < steps.length; i++) {
            // Returns the group of the last matching entry in row order, which is the highest only
            // when groups ascend; 0 when the block has none.
            if (steps[i][0] == 0 && steps[i][2] >= 1) {
                last = steps[i][2];
            } else if (steps[i][0] == 3) {
                break;
            }
        }
        return last;
    }

    public static int getNumbAnimEnd() {
        int cb = 0;
        for (int i = rowCursor + 1; i < entries.length; i++) {
            if (entries[i][0] == 0 && entries[i][2] == 2) {
                cb++;
            } else if (entries[i][0] == 3) {
                break;
            }
        }
        return cb;
    }

    public static boolean moveInt() {
        // Moves to the next marker and wraps to the first one, so a lone marker is found again;
        // false only when entries has no marker.
        for (int i = rowCursor + 1; i < entries.length; i++) {
            if (entries[i][0] == 3) {
                rowCursor = i;
                return true;
            }
        }
        for (int i = 0; i < entries.length; i++) {
            if (entries[i][0] == 3) {
                rowCursor = i;
                return true;
            }
        }
        return false;
    }

    public static boolean getBlockIntLESI() {
        // Mirror of moveInt going backwards, wrapping to the last marker.
        for (int i = rowCursor - 1; i >= 0; i--) {
            if (entries[i][0] == 3) {
                rowCursor = i;
                return true;
            }
        }
        for (int i = entries.length - 1; i >= 0; i--) {
            if (entries[i][0] == 3) {
                rowCursor = i;
                return true;
            }
        }
        return false;
    }

    public static boolean retreatLevel(boolean flag) {
        // Wrapping to the last marker happens only when flag is true; otherwise blockCursor is
        // left unchanged on failure.
        for (int i = blockCursor - 1; i >= 0; i--) {
            if (steps[i][0] == 3) {
                blockCursor = i;
                return true;
            }
        }
        if (flag) {
            for (int i = steps.length - 1; i >= 0; i--) {
                if (steps[i][0] == 3) {
                    blockCursor = i;
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean advanceLevel(boolean flag) {
        // Forward counterpart of retreatLevel; getBackPossible relies on the non-wrapping form to
        // return to the block it left.
        for (int i = blockCursor + 1; i < steps.length; i++) {
            if (steps[i][0] == 3) {
                blockCursor = i;
                return true;
            }
        }
        if (flag) {
            for (int i = 0; i < steps.length; i++) {
                if (steps[i][0] == 3) {
                    blockCursor = i;
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean seekMarkerByKind(int func) {
        // Takes the first marker whose column [1] equals func.
        for (int i = 0; i < steps.length; i++) {
            if (steps[i][0] == 3 && steps[i][1] == func) {
                blockCursor = i;
                return true;
            }
        }
        return false;
    }

    public static boolean getVisibilityGroupOut(int animLength) {
        int normRef = blockCursor;
        seekMarkerByKind(animLength);
        boolean o = false;
        // True when every entry of the block's highest group is active. blockCursor is restored
        // afterwards, as in getAnimRestricted.
        if (percentDoneAtLevel(getHighestBlockNumber()) == 100) {
            o = true;
        }
        blockCursor = normRef;
        return o;
    }

    public final void closeMission(boolean instant) {
        if (viewMode == 1) {
            // In viewMode 1 actC is saved again on close, on top of the copy made at startMission.
            savedActC = actC;
        }
        GameCanvas.resetInput();
        int offset;
        // The instant close starts with no scroll offset, and the normal close starts with 545.
        if (instant) {
            offset = 0;
        } else {
            offset = 545;
        }
        GameCanvas.scrollOffset = offset;
        // getCurrentKind yields -1 when the current row is not an entry, so highlightNext is not
        // set then.
        boolean plainKind = getCurrentKind() == 1 || getCurrentKind() == 0;
        if (gameMode == 12 && plainKind) {
            GameCanvas.highlightNext = true;
        }
        GameCanvas.overlay.clear();
        GameCanvas.setState(5);
        GameCanvas.startTransition(0, 1, true);
    }

    public final void startMission() {
        GameCanvas.resetInput();
        pWin = false;
        pSkip = false;
        elapsedTime = 0;
        frameTicks = 0;
        // Old actors are dropped and the map reset before the current screen is applied, set up
        // and prepared.
        clearActors();
        MapCanvas.map.reset();
        MenuScreen screen = getCurrentScreen();
        applyScreen(screen);
        setupScreen(screen);
        prepareScreen(screen);
        // && binds first, so phase 6 applies to all of viewMode 2, and to viewMode 3 except kind
        // 10.
        if (viewMode == 2 || viewMode == 3 && getCurrentKind() != 10) {
            setPhase(6);
        }
        // Message 42 for 1000 is shown and also stored in pCMsg and pCMsgTime.
        GameCanvas.setMessage(42, 1000);
        savedActC = actC;
        resetState();
        if (gameMode == 1) {
            pendingAction = 1;
        }
        pCMsg = 42;
        pCMsgTime = 1000;
    }

    public static String getResultMessage() {
        int kind = getCurrentKind();
        MenuScreen screen = getCurrentScreen();
        // Chooses a text by the current screen's kind. Kind 5 depends on its variant, and kinds 8
        // to 11 add a line with rowHeight formatted as a number. Any other kind gives null.
        if (kind == 2) {
            return GameCanvas.readString(308);
        }
        if (kind == 6) {
            return GameCanvas.readString(305);
        }
        if (kind == 3) {
            return GameCanvas.readString(303);
        }
        if (kind == 4) {
            return GameCanvas.readString(304);
        }
        if (kind == 5) {
            if (screen.variant == 1) {
                return GameCanvas.readString(306);
            }
            if (screen.variant == 2) {
                return GameCanvas.readString(307);
            }
            return null;
        }
        if (kind == 8) {
            return GameCanvas.readString(301) + "\n" + GameCanvas.readString(53) + "\n"
                    + GameCanvas.formatNumber(screen.rowHeight, true, true);
        }
        if (kind == 9) {
            return GameCanvas.readString(302) + "\n" + GameCanvas.readString(53) + "\n"
                    + GameCanvas.formatNumber(screen.rowHeight, true, true);
        }
        if (kind == 10) {
            return GameCanvas.readString(300) + "\n" + GameCanvas.readString(53) + "\n"
                    + GameCanvas.formatNumber(screen.rowHeight, true, true);
        }
        if (kind == 11) {
            return GameCanvas.readString(54) + "\n" + GameCanvas.readString(53) + "\n"
                    + GameCanvas.formatNumber(screen.rowHeight, true, true);
        }
        return null;
    }

    public static int getCurrentParam() {
        int kind = getCurrentKind();
        // Reads column [4] of the current row. In viewMode 2 only kind 2 reads it directly, and in
        // viewMode 3 only kind 10; other kinds use the fallback methods.
        if (viewMode == 1) {
            return steps[missionIndex][4];
        }
        if (viewMode == 2) {
            if (kind == 2) {
                return steps[count][4];
            }
            return getStepFallbackParam();
        }
        if (viewMode == 3) {
            if (kind != 10) {
                return getEntryFallbackParam();
            }
            return entries[bonusIndex][4];
        }
        return -1;
    }

    public static int getCurrentEntryType() {
        // Range checks make a bad index give -1 rather than reading outside the table.
        if (viewMode == 1 && missionIndex >= 0 && missionIndex < steps.length) {
            return steps[missionIndex][0];
        }
        if (viewMode == 2 && count >= 0 && count < steps.length) {
            return steps[count][0];
        }
        if (viewMode == 3 && bonusIndex >= 0 && bonusIndex < entries.length) {
            return entries[bonusIndex][0];
        }
        return -1;
    }

    public static int getCurrentEntrySubtype() {
        // Column [1] is given only for entry rows (type 0).
        if (viewMode == 1 && getCurrentEntryType() == 0) {
            return steps[missionIndex][1];
        }
        if (viewMode == 2 && getCurrentEntryType() == 0) {
            return steps[count][1];
        }
        if (viewMode == 3 && getCurrentEntryType() == 0) {
            return entries[bonusIndex][1];
        }
        return -1;
    }

    public static MenuScreen getCurrentScreen() {
        // Step rows point into plnP and entry rows into bulletTemplates; a non-entry row gives
        // null.
        if (viewMode == 1 && getCurrentEntryType() == 0) {
            return plnP[steps[missionIndex][3]];
        }
        if (viewMode == 2 && getCurrentEntryType() == 0) {
            return plnP[steps[count][3]];
        }
        if (viewMode == 3 && getCurrentEntryType() == 0) {
            return bulletTemplates[entries[bonusIndex][3]];
        }
        return null;
    }

    public static int getStepLowNibble() {
        if (steps[count][0] == 2) {
            // Follow-up rows pack two 4-bit values in column [3]. Example: 0x2A gives low 10 and
            // high 2.
            return steps[count][3] & 0xf;
        }
        return -1;
    }

    public static int getStepHighNibble() {
        if (steps[count][0] == 2) {
            return (steps[count][3] & 0xf0) >> 4;
        }
        return -1;
    }

    public static int getStepArg1() {
        if (steps[count][0] == 2) {
            return steps[count][1];
        }
        return -1;
    }

    public static int getStepArg2() {
        if (steps[count][0] == 2) {
            return steps[count][2];
        }
        return -1;
    }

    public static int getFollowUpStep() {
        // The first test keeps count + 1 inside the table; only follow-up rows of kind 2, 4 or 6
        // count.
        if (count != steps.length - 1 && steps[count + 1][0] == 2
                && (steps[count + 1][1] == 2 || steps[count + 1][1] == 4 || steps[count + 1][1] == 6)) {
            return count + 1;
        }
        return -1;
    }

    // first of the type-2/kind-3 rows right before the nth step of the level, else that step
    public static int findStartOfRun(int level) {
        int stepIndex = indexOfNthLevelStep(level);
        int start = -1;
        // If the nth step is missing, stepIndex is -1, the loop does not run and -1 is returned.
        for (int i = stepIndex - 1; i >= 0 && steps[i][0] == 2 && steps[i][1] == 3; i--) {
            start = i;
        }
        return (start == -1) ? stepIndex : start;
    }

    private static void drawSlot(int textId, int value) {
        int absVal = (value < 0) ? -value : value;
        // The margin is one 32nd of the width on each side. Example: screenWidth 240 gives x 7 and
        // width 226.
        int x = screenWidth >> 5;
        int width = screenWidth - (x << 1);
        int y = panelTop + (screenHeight >> 4);
        // The magnitude of value picks frame |value| - 1 of MenuScreen.pres, and its sign picks
        // the side.
        int spr = absVal - 1;

        if (MenuScreen.pres != null && value != 0) {
            int cull = MenuScreen.pres.getFrameWidth(spr) + 1;
            int cullX;
            // A positive value puts the frame at the left and starts the text after it; a negative
            // one puts the frame at the right edge and ends the text before it.
            if (value >= 0) {
                cullX = 0;
                GameCanvas.showWrappedDialog(GameCanvas.readString(textId), x, y, width, 1, cull, 0, width - cull, 2000);
            } else {
                cullX = width - cull;
                GameCanvas.showWrappedDialog(GameCanvas.readString(textId), x, y, width, 1, 0, 0, width - cull, 2000);
            }
            GameCanvas.setHighlight(spr, cullX, 0);
            return;
        }
        // With no frame set, or value 0, the text is centred lower down in the panel.
        GameCanvas.showCenteredDialog(GameCanvas.readString(textId), panelCenterX, panelTop + (screenHeight >> 2), panelWidth, 2000);
    }

    // selects the next active actor after the current selection
    private void selectNextActive(Actor[] actors) {
        if (actors != null) {
            int start = 0;
            if (selected != null) {
                // If selected appears more than once, its last position wins; if it is absent, the
                // search starts at 0.
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i] == selected) {
                        start = i + 1;
                    }
                }
            }
            selected = null;
            // No wrap-around: with no active actor after the current one, selected becomes null.
            for (; start < actors.length; start++) {
                if (actors[start].isActive()) {
                    selected = actors[start];
                    break;
                }
            }
            return;
        }
        selected = null;
    }

    public final void fireFirstActiveTrigger() {
        if (triggers != null) {
            for (int i = 0; i < triggers.length; i++) {
                if (triggers[i].isActive()) {
                    // Only the first active trigger is fired, one per call.
                    triggers[i].activate(-14, -1, 0, false);
                    return;
                }
            }
        }
    }

    public final void clearActors() {
        actY = null;
        if (triggers != null) {
            // The triggers and props elements are nulled before the arrays are dropped, while
            // markers is only dropped.
            for (int i = 0; i < triggers.length; i++) {
                triggers[i] = null;
            }
            triggers = null;
        }
        if (markers != null) {
            markers = null;
        }
        if (props != null) {
            for (int i = 0; i < props.length; i++) {
                props[i] = null;
            }
            props = null;
        }
        // The next register call then creates a fresh Vector.
        trackedSprites = null;
    }

    public final boolean placeMissingObject() {
        // Walks class -2 objects from last to first and spawns kind 40 at the first one whose cell
        // lacks flag 15, so each call places at most one.
        for (int i = MapCanvas.countObjects(-2) - 1; i >= 0; i--) {
            int objX = MapCanvas.objectX(-2, i);
            int objY = MapCanvas.objectY(-2, i);
            if (!MapCanvas.hasFlag(objX, objY, 15)) {
                spawn(40, objX, objY, 0, 0, 0);
                return true;
            }
        }
        return false;
    }

    public static int getCurrentLowFlags() {
        // Uses missionIndex only in viewMode 1; every other viewMode reads steps[count].
        int index = (viewMode != 1) ? count : missionIndex;
        // Column [5] packs two nibbles. Example: 0x53 gives low 3 and high 5.
        return steps[index][5] & 0xf;
    }

    public static int getCurrentHighFlags() {
        int index = (viewMode != 1) ? count : missionIndex;
        return (steps[index][5] & 0xf0) >> 4;
    }

    public static int getCurrentKind() {
        if (getCurrentEntryType() == 0) {
            return getCurrentScreen().kind;
        }
        return -1;
    }

    public static boolean unregister(GameSprite sprite) {
        if (trackedSprites != null) {
            // removeElement removes one occurrence, and register never adds duplicates.
            return trackedSprites.removeElement(sprite);
        }
        return false;
    }

    public static void register(GameSprite sprite) {
        if (trackedSprites == null) {
            trackedSprites = new Vector<>();
        }
        // The contains check keeps each sprite in the list at most once.
        if (!trackedSprites.contains(sprite)) {
            trackedSprites.addElement(sprite);
        }
    }
}
