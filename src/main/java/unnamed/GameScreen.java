/*
 * Runs one play session of the driving screen. The static tables script chapters of levels
 * (eventTable) and side events (slotTable), and static query methods walk them from row cursors
 * such as matchIndex, groupIndex, cursorIndex, entryIndex and pendingEvent. A session is built
 * step by step through repeated loadNext calls, then driven each frame by handleInput, update and
 * paint, which share the static layout, timing and charge fields. update is a state machine on
 * anchor: 9 shows instruction text, 10 counts down, 11 checks the end conditions that fit the
 * current definition's count, 12, 13 and 14 follow endRound, 15 rebuilds the level through
 * resetLevel, and 1 plays a scripted intro tracked by phase and cursor. The player and three
 * RouteUnit arrays are registered in the entities vector, and queueSlot, updateSlots and
 * releaseSlots spawn, move and release them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An instance holds the units of one loaded level, while the static fields keep the script
 * position, screen layout, timing and charge that the static helpers and other screens read; the
 * two-argument constructor writes mode and flags into those statics.
 */
public final class GameScreen {
	// Rows of eventTable / slotTable: [0] row type.
	//   type 0 (playable): [1] level flags (bit 7 race map, low nibble city), [2] group (-1 chapter action,
	//     0 step, 1.. level), [3] index into levelData (eventTable) / definitions (slotTable), [4] title text,
	//     [5] portraits: low nibble win, high nibble loss
	//   type 2 (briefing): [1] step kind, [2] text, [3] portraits: low nibble left, high nibble right (15 none)
	//   type 3 (section): [1] key (also the header text), [2] $ needed, [4] header text
	public static final int[][] eventTable = {
		{0, 2, -1, 0, 169, 0x10},
		{3, 55, 1000, 0, 55, 0},
		{0, 129, 0, 5, 170, 0x10},
		{0, 2, 0, 9, 171, 0x10},
		{0, 2, 0, 8, 172, 0x10},
		{0, 2, 0, 7, 173, 0x10},
		{0, 2, 0, 15, 174, 0x10},
		{2, 3, 175, 0xf0, 0, 0},
		{0, 2, 1, 4, 176, 0x10},
		{2, 1, 177, 0xf0, 0, 0},
		{0, 2, -1, 1, 178, 0x10},
		{2, 6, 179, 0xf0, 0, 0},
		{3, 56, 2000, 0, 56, 0},
		{0, 129, 0, 10, 180, 0x10},
		{2, 3, 181, 0xf0, 0, 0},
		{0, 2, 1, 13, 182, 0x10},
		{2, 1, 183, 0xf0, 0, 0},
		{0, 2, -1, 3, 184, 0x10}
	};
	/**
	 * Read like eventTable but from groupIndex, with column 2 used as a unit kind and column 3
	 * indexing definitions. With groupIndex 0 the kind 3 rows are 4, 5 and 6, pointing at
	 * definitions 0, 1 and 2.
	 */
	public static final int[][] slotTable = {
		{3, 55, 0, 0, 55, 0},
		{0, 129, 0, 12, 156, 0},
		{0, 129, 1, 13, 155, 0},
		{0, 129, 2, 14, 188, 0},
		{0, 2, 3, 0, 12, 0},
		{0, 2, 3, 1, 12, 0},
		{0, 2, 3, 2, 12, 0}
	};
	// {text, portrait + 1 (> 0 left, < 0 right, 0 none)}; {0, x} ends a segment of the intro
	private static final int[][] stepTable = {
		{185, 1}, {0, 0},
		{186, 1}, {0, 0},
		{187, 1}, {0, 0}
	};
	public static final int[][] pairTable = {};
	// {model, palette, stats row} of the player car in modes 1 and 3, per city (flags & 0xf) - 1
	public static int[][] layoutTable = {
		{0, -1, 6}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}
	};
	// traffic {model, palette} pairs per city: mission maps / race maps
	public static final int[][] layoutsPlain = {
		{5, 0, 1, 2, 3, 4}, {5, 0, 1, 2, 3, 4}, {5, 0, 1, 2, 3, 4}, {5, 0, 1, 2, 3, 4}, {5, 0, 1, 2, 3, 4}
	};
	/**
	 * Used instead of layoutsPlain when flags bit 7 is set; it holds four rows, one for each city
	 * nibble from 1 to 4.
	 */
	public static final int[][] layoutsFlagged = {
		{5, 1, 1, 4, 2, 0}, {5, 1, 1, 4, 2, 0}, {5, 1, 1, 4, 2, 0}, {5, 1, 1, 4, 2, 0}
	};
	/**
	 * Screen width; with screenHeight, centerX, baseY, messageY, drawX, centerY, focusRow,
	 * barHeight and barBottom it is computed in loadNext step 15 and positions banners, timers and
	 * the progress bar.
	 */
	public static int barX;
	public static int screenHeight;
	/**
	 * Current slotTable row in mode 3, read by getCurrentKind and the other getCurrent helpers.
	 */
	public static int pendingEvent;
	public static int centerX;
	public static int baseY;
	public static int messageY;
	public static int drawX;
	public static int centerY;
	public static int focusRow;
	public static int barHeight;
	/**
	 * Set when charge reaches 100 so the full-charge actions in update run once per level;
	 * startLevel clears it.
	 */
	public static boolean paused;
	/**
	 * Game clock at the last captureRandomSeed call; round times, countdowns and time limits are
	 * all measured from it.
	 */
	public static int startTime;
	/**
	 * Game clock when endRound ran; while anchor is 12, 13 or 14 paint shows lastTick - startTime,
	 * so the clock on screen stops.
	 */
	public static int lastTick;
	/**
	 * Bits read by the spawn code: 2 lets queueSlot use chasers, 4 lets it use extras, 0x10 and
	 * 0x20 make processBatch skip points on screen and points behind the player, and 64 makes
	 * releaseSlots drop extras that fall behind off screen.
	 */
	public static int paintFlags;
	/**
	 * Map flags from the constructor: bit 7 switches race-map behaviour in this class, and the low
	 * nibble minus one indexes the per-city tables, so it has to lie between 1 and the length of
	 * the table read.
	 */
	public static int flags;
	/**
	 * State shared by update, paint and handleInput: 1 scripted intro, 9 instruction text, 10
	 * countdown, 11 running, 12, 13 and 14 set by endRound, 15 rebuild through resetLevel.
	 */
	public static int anchor;
	/**
	 * Step of the anchor 1 intro; cursor is the stepTable row shown next.
	 */
	public static int phase;
	public static int cursor;
	/**
	 * paint uses it as the left x of the timer text.
	 */
	public static int difficulty = 2;
	public static boolean dirty;
	/**
	 * Stored value for selectedSlot in applyDefinition; replaced by def.span when a mode 2
	 * definition unlocks a new levelDone entry.
	 */
	public static int frameCounter;
	/**
	 * First two arguments for player.load in mode 2; an unlock in applyDefinition sets gameSpeed
	 * to def.centerX and originRow to -1.
	 */
	public static int gameSpeed;
	public static int originRow;
	public static int barBottom;
	public static int musicSet;
	/**
	 * 1, 2 or 3 picks which table and cursor describe the level: entryIndex into eventTable,
	 * cursorIndex into eventTable, or pendingEvent into slotTable.
	 */
	public static int mode;
	public static int cursorIndex;
	/**
	 * Section row in eventTable after which the section queries start; several helpers move it for
	 * a lookup and put it back.
	 */
	public static int matchIndex;
	/**
	 * Group value compared with column 2 by the level queries such as countLevelUnits and
	 * findLevelStepIndex.
	 */
	public static int currentLevel;
	/**
	 * Raised by the definition's rowStride for each cleared mode 2 round and by 1000 in
	 * resetFlags; addBonusScore overwrites it.
	 */
	public static int bonusScore;
	/**
	 * Meter from 0 to 100 filled in update; baseScore keeps its value from level start so a failed
	 * or restarted round can put it back.
	 */
	public static int charge;
	public static Definition[] levelData;
	/**
	 * Set by handleInput when the anchor 9 text is acknowledged, so later levels skip it: dirty2
	 * in mode 1, isReady for count 2 in mode 2, extraDone for counts 3 to 6 in mode 2.
	 */
	public static boolean dirty2;
	public static boolean isReady;
	public static boolean extraDone;
	public static boolean stateFlag;
	public static boolean updateFlag;
	/**
	 * Countdown value of anchor 10; startLevel sets 4 and update lowers it each time the banner
	 * ends.
	 */
	public static int activeLevel;
	/**
	 * Section row in slotTable used by the sub-unit queries.
	 */
	public static int groupIndex;
	public static Definition[] definitions;
	public static int selectedSlot;
	/**
	 * Current eventTable row in mode 1.
	 */
	public static int entryIndex;
	/**
	 * Row of the last mode 1 round that endRound ended with event 12; findSkipTarget continues
	 * with the row after it.
	 */
	public static int posX;
	/**
	 * Time of the last timed round and the record it was compared with, both written by update
	 * right before endRound.
	 */
	public static int elapsed;
	public static int recordTime;
	/**
	 * Every unit registered through addListener, with no duplicates; clearLevel drops the whole
	 * vector.
	 */
	public static Vector entities;
	/**
	 * While true the charge meter stops filling; applyCheat toggles it.
	 */
	private boolean paused2;
	/**
	 * Clock of the last periodic charge step, or -1 right after startLevel so that the next update
	 * only records the time.
	 */
	private int lastTick2;
	private SpriteSheet arrowSprites;
	private Animator aimLine;
	public SpriteSheet dashSheet;
	public boolean active;
	public boolean canAttack;
	public boolean forced;
	public boolean abortRequested;
	public int counter;
	/**
	 * Step number of loadNext, raised once per call.
	 */
	public int loadStep;
	/**
	 * Message ids that applyView restores; captureView copies the current ones from Game.
	 */
	public int savedTopMsg;
	public int savedBottomMsg;
	public int auxValue;
	public CountingSprite player;
	public boolean needsRefresh;
	/**
	 * Charge captured by startLevel; saveCursor, resume in mode 1 and resetLevel copy it back into
	 * charge.
	 */
	public int baseScore;
	/**
	 * Opponents built by loadSlots, one per definition cell whose map object exists.
	 */
	public RouteUnit[] enemies;
	/**
	 * Traffic units built by spawnProjectiles and handed out by queueSlot.
	 */
	public RouteUnit[] extraSlots;
	/**
	 * Three chasers built by initMainSlots when the definition has prices, positioned by
	 * placeSlot.
	 */
	public RouteUnit[] enemies2;
	/**
	 * Units moved this frame; update resets it and updateSlots and releaseSlots raise it, and
	 * queueSlot refuses extras once it reaches 6.
	 */
	public int actionCount;
	/**
	 * Extras releaseSlots kept this frame; processBatch compares it with extraSlots.length to see
	 * how many extras are free.
	 */
	public int skipped;
	/**
	 * Chasers placed so far, capped at 3, which also picks the target type of ordinary requests in
	 * placeSlot; comboTimer is the count up to which ordinary spawn requests may still become
	 * chasers.
	 */
	public int comboCount;
	public int comboTimer;
	/**
	 * Unit the camera follows instead of the player, chosen by selectNext.
	 */
	public Unit overlay;
	/**
	 * Point of the previous spawn request on mission maps; oldX and oldY keep the last such point
	 * found off screen, which updateSlots uses to bring far chasers back. -1 means none yet and 0
	 * means used.
	 */
	public int lastX;
	public int lastY;
	public int oldX;
	public int oldY;

	/**
	 * Walks the rows after groupIndex up to the next section row, counting playable rows of the
	 * given kind from 1. With groupIndex 0, isUnitDone(2, 3) counts rows 4 and 5 and returns
	 * definitions[1].cleared; an index of 0 or past the last row of that kind gives false.
	 */
	public static boolean isUnitDone(int index, int kind) {
		int count = 0;
		for (int idx = groupIndex + 1; idx < GameScreen.slotTable.length; idx++) {
			if (GameScreen.slotTable[idx][0] == 0 && GameScreen.slotTable[idx][2] == kind) {
				if (++count == index) return GameScreen.definitions[GameScreen.slotTable[idx][3]].cleared;
			} else if (GameScreen.slotTable[idx][0] == 3) break;
		}
		return false;
	}

	/**
	 * Same walk as isUnitDone, returning savedScreen, where update stores the record time of a
	 * timed round and treats 0 as no record; -1 when no such row exists.
	 */
	public static int getUnitLevel(int index, int kind) {
		int count = 0;
		for (int idx = groupIndex + 1; idx < GameScreen.slotTable.length; idx++) {
			if (GameScreen.slotTable[idx][0] == 0 && GameScreen.slotTable[idx][2] == kind) {
				if (++count == index) return GameScreen.definitions[GameScreen.slotTable[idx][3]].savedScreen;
			} else if (GameScreen.slotTable[idx][0] == 3) break;
		}
		return -1;
	}

	/**
	 * Same walk as isUnitDone, returning the slotTable row itself, or -1.
	 */
	public static int findUnitIndex(int index, int kind) {
		int count = 0;
		for (int idx = groupIndex + 1; idx < GameScreen.slotTable.length; idx++) {
			if (GameScreen.slotTable[idx][0] == 0 && GameScreen.slotTable[idx][2] == kind) {
				if (++count == index) return idx;
			} else if (GameScreen.slotTable[idx][0] == 3) break;
		}
		return -1;
	}

	/**
	 * Counts only kind 2 rows and returns their column 4 text id; with groupIndex 0 the first is
	 * row 3, so getUnitParam(1) gives 188.
	 */
	public static int getUnitParam(int index) {
		int count = 0;
		for (int idx = groupIndex + 1; idx < GameScreen.slotTable.length; idx++) {
			if (GameScreen.slotTable[idx][0] == 0 && GameScreen.slotTable[idx][2] == 2) {
				if (++count == index) return GameScreen.slotTable[idx][4];
			} else if (GameScreen.slotTable[idx][0] == 3) break;
		}
		return -1;
	}

	/**
	 * Counts step rows (group 0) in the current section. With matchIndex 1 step 1 is row 2 and
	 * gives 170, step 5 is row 6 and gives 174, and step 6 runs into row 12 and gives -1.
	 */
	public static int getStepParam(int step) {
		int count = 0;
		for (int idx = matchIndex + 1; idx < GameScreen.eventTable.length; idx++) {
			if (GameScreen.eventTable[idx][0] == 0 && GameScreen.eventTable[idx][2] == 0) {
				if (++count == step) return GameScreen.eventTable[idx][4];
			} else if (GameScreen.eventTable[idx][0] == 3) break;
		}
		return -1;
	}

	/**
	 * Same walk as getStepParam, returning the eventTable row instead of its text.
	 */
	public static int findStepIndex(int step) {
		int count = 0;
		for (int index = matchIndex + 1; index < GameScreen.eventTable.length; index++) {
			if (GameScreen.eventTable[index][0] == 0 && GameScreen.eventTable[index][2] == 0) {
				if (++count == step) return index;
			} else if (GameScreen.eventTable[index][0] == 3) break;
		}
		return -1;
	}

	/**
	 * Counts rows whose group equals currentLevel; with matchIndex 1 and currentLevel 1, step 1 is
	 * row 8. currentLevel 0 makes it match step rows and -1 chapter actions.
	 */
	public static int findLevelStepIndex(int step) {
		int count = 0;
		for (int index = matchIndex + 1; index < GameScreen.eventTable.length; index++) {
			if (GameScreen.eventTable[index][0] == 0 && GameScreen.eventTable[index][2] == currentLevel) {
				if (++count == step) return index;
			} else if (GameScreen.eventTable[index][0] == 3) break;
		}
		return -1;
	}

	/**
	 * Reports whether the section before matchIndex has no chapter action left to play. It returns
	 * true without moving matchIndex when no earlier section row exists, otherwise it moves back,
	 * looks for the first uncleared action, then seeks forward again, which lands on the starting
	 * row when matchIndex was on a section row.
	 */
	public static boolean atScriptEnd() {
		boolean atEnd = false;
		if (seekPrevSection(false)) {
			int firstPrefix = -1;
			int target = -1;
			for (int idx = matchIndex + 1; idx < GameScreen.eventTable.length; idx++) {
				if (GameScreen.eventTable[idx][0] == 0 && GameScreen.eventTable[idx][2] == -1) {
					if (!levelData[GameScreen.eventTable[idx][3]].cleared) {
						// prefix steps of type 1 or 5 directly in front of the action
						for (int prev = idx - 1; prev >= 0 && GameScreen.eventTable[prev][0] == 2
								&& (GameScreen.eventTable[prev][1] == 1
										|| GameScreen.eventTable[prev][1] == 5); prev--)
							firstPrefix = prev;
						// Only whether target stays -1 matters for the result. With matchIndex 12,
						// the previous section starts at row 1; if levelData[1] is not cleared,
						// row 10 is found, its prefix row 9 gives firstPrefix 9, so target is set
						// and the result is false.
						if (firstPrefix == -1) target = idx;
						else if (cursorIndex >= firstPrefix && cursorIndex < idx) target = cursorIndex + 1;
						else target = firstPrefix;
						break;
					}
				} else if (GameScreen.eventTable[idx][0] == 3) break;
			}
			if (target == -1) atEnd = true;
			// Seeking forward with no wrap undoes the earlier seekPrevSection when matchIndex
			// started on a section row; checkSubSlot also restores matchIndex itself.
			seekNextSection(false);
			return atEnd;
		}
		return true;
	}

	/**
	 * Finds the row to show before a chapter action. skip -1 searches from matchIndex for the
	 * first action; any other value searches from row 0 and passes over skip actions first. Unlike
	 * the section queries it does not stop at section rows.
	 */
	public static int findActionIndex(int skip, boolean noPrefix) {
		int firstPrefix = -1;
		int idx;
		if (skip == -1) idx = matchIndex;
		else idx = 0;
		for (/**/; idx < GameScreen.eventTable.length; idx++) {
			if (GameScreen.eventTable[idx][0] == 0 && GameScreen.eventTable[idx][2] == -1) {
				if (skip <= 0) {
					// Walks back over the type 2 rows of step kind 1 or 5 directly in front of the
					// action; firstPrefix ends as the topmost of them.
					if (!noPrefix) for (int prev = idx - 1; prev >= 0 && GameScreen.eventTable[prev][0] == 2
							&& (GameScreen.eventTable[prev][1] == 1
									|| GameScreen.eventTable[prev][1] == 5); prev--)
						firstPrefix = prev;
					if (firstPrefix != -1) {
						// When the cursor already stands inside the prefix run, the next row in it
						// is returned. Example with skip 1: row 0 is passed, row 10 is the action
						// and row 9 its prefix, so the result is 9, or 10 when cursorIndex is 9.
						if (cursorIndex >= firstPrefix && cursorIndex < idx) return cursorIndex + 1;
						return firstPrefix;
					}
					return idx;
				}
				skip--;
			}
		}
		return -1;
	}

	/**
	 * Picks the next eventTable row to show for the current level group, or -1 when the cursor is
	 * at the group's end or the table's last row.
	 */
	public static int nextActionTarget() {
		int lastTrailing = -1;
		int groupStart = findGroupStart(1);
		int lastUnit = findLevelStepIndex(countLevelUnits());
		// Type 2 rows of step kind 4 right after the last level row belong to the group and extend
		// its end.
		for (int idx = lastUnit + 1; idx < GameScreen.eventTable.length && GameScreen.eventTable[idx][0] == 2
				&& GameScreen.eventTable[idx][1] == 4; idx++)
			lastTrailing = idx;
		int groupEnd;
		if (lastTrailing != -1) groupEnd = lastTrailing;
		else groupEnd = lastUnit;
		// Example with matchIndex 1 and currentLevel 1: the only level row is 8, its kind 3 row 7
		// starts the group and row 9 has kind 1, so the group runs from 7 to 8. cursorIndex 7
		// gives 8, cursorIndex 8 gives -1.
		if (cursorIndex != GameScreen.eventTable.length - 1 && cursorIndex != groupEnd) {
			if (cursorIndex >= groupStart && cursorIndex < groupEnd) return cursorIndex + 1;
			// Outside the group, a fully cleared level restarts at its first row, otherwise the
			// group start of the first uncleared unit is returned.
			if (GameScreen.getLevelCompletion(GameScreen.currentLevel) == 100) return groupStart;
			for (int unit = 1; unit <= countLevelUnits(); unit++) {
				if (!GameScreen.levelData[GameScreen.eventTable[findLevelStepIndex(unit)][3]].cleared) return findGroupStart(unit);
			}
		}
		return -1;
	}

	/**
	 * Chooses where mode 1 play resumes: the step rows after the section that follows the last
	 * cleared chapter action.
	 */
	public static int findSkipTarget() {
		int lastCleared = 0;
		for (int idx = 0; idx < GameScreen.eventTable.length; idx++) {
			if (GameScreen.eventTable[idx][0] == 0 && GameScreen.eventTable[idx][2] == -1) {
				if (!GameScreen.levelData[GameScreen.eventTable[idx][3]].cleared) break;
				lastCleared = idx;
			}
		}
		// The action scan stops at the first uncleared action, so lastCleared stays 0 when none is
		// cleared. From it the next section row is searched forward.
		int sectionStart = lastCleared;
		while (sectionStart < GameScreen.eventTable.length && GameScreen.eventTable[sectionStart][0] != 3) sectionStart++;
		if (sectionStart >= GameScreen.eventTable.length) {
			// no section start after it: take the one before it, or -1
			sectionStart = lastCleared;
			while (sectionStart >= 0 && GameScreen.eventTable[sectionStart][0] != 3) sectionStart--;
		}
		// first is the row after the section; last ends on the final row of the step run that
		// follows directly. With section row 1, rows 2 to 6 are steps, so first is 2 and last 6.
		int first = sectionStart + 1;
		int last = first;
		for (int idx = first; idx < GameScreen.eventTable.length && GameScreen.eventTable[idx][0] == 0
				&& GameScreen.eventTable[idx][2] == 0; idx++)
			last = idx;
		// Continues after posX when that row lies in the run: posX 3 gives 4, while posX 6 gives
		// 7, past the run, so 2 is returned.
		if (posX + 1 > first && posX + 1 <= last) return posX + 1;
		return first;
	}

	/**
	 * Integer share of cleared step rows in the section; 2 of 5 gives 40, and a section without
	 * steps gives -1.
	 */
	public static int getDonePercent() {
		int total = 0;
		int cleared = 0;
		for (int idx = matchIndex + 1; idx < GameScreen.eventTable.length; idx++) {
			if (GameScreen.eventTable[idx][0] == 0 && GameScreen.eventTable[idx][2] == 0) {
				total++;
				if (GameScreen.levelData[GameScreen.eventTable[idx][3]].cleared) cleared++;
			} else if (GameScreen.eventTable[idx][0] == 3) break;
		}
		if (total != 0) return 100 * cleared / total;
		return -1;
	}

	/**
	 * First uncleared step row in the section, or -1 when all are cleared or none exist.
	 */
	public static int findFirstPendingIndex() {
		for (int index = matchIndex + 1; index < GameScreen.eventTable.length; index++) {
			if (GameScreen.eventTable[index][0] == 0 && GameScreen.eventTable[index][2] == 0) {
				if (!GameScreen.levelData[GameScreen.eventTable[index][3]].cleared) return index;
			} else if (GameScreen.eventTable[index][0] == 3) break;
		}
		return -1;
	}

	/**
	 * Looks up the section row with key section, keeping the current matchIndex when no row has
	 * that key, then restores matchIndex before returning.
	 */
	public static boolean hasClearedAction(int section) {
		boolean found = false;
		int savedIndex = matchIndex;
		findKindIndex(section);
		// The scan runs to the end of the table without stopping at later section rows, so a
		// cleared action in any later section also counts; with section 56 it checks row 17, whose
		// definition is levelData[3].
		for (int idx = matchIndex + 1; idx < GameScreen.eventTable.length; idx++) {
			if (GameScreen.eventTable[idx][0] == 0 && GameScreen.eventTable[idx][2] == -1
					&& levelData[GameScreen.eventTable[idx][3]].cleared) {
				found = true;
				break;
			}
		}
		matchIndex = savedIndex;
		return found;
	}

	/**
	 * Counts rows of group currentLevel in the section; with matchIndex 12 and currentLevel 1 only
	 * row 15 matches, giving 1.
	 */
	public static int countLevelUnits() {
		int i = matchIndex + 1;
		int count = 0;
		while (i < GameScreen.eventTable.length) {
			if (GameScreen.eventTable[i][0] == 0 && GameScreen.eventTable[i][2] == currentLevel) count++;
			else if (GameScreen.eventTable[i][0] == 3) break;
			i++;
		}
		return count;
	}

	/**
	 * Keeps the group of the last level row seen, so it is the highest level when levels are
	 * listed in rising order; 0 when the section has none. Both sections here give 1.
	 */
	public static int getMaxLevel() {
		int i = matchIndex + 1;
		int level = 0;
		while (i < GameScreen.eventTable.length) {
			if (GameScreen.eventTable[i][0] == 0 && GameScreen.eventTable[i][2] >= 1) level = GameScreen.eventTable[i][2];
			else if (GameScreen.eventTable[i][0] == 3) break;
			i++;
		}
		return level;
	}

	/**
	 * Number of step rows (group 0) in the section; with matchIndex 1 that is rows 2 to 6, so 5.
	 */
	public static int countStepUnits() {
		int count = 0;
		for (int idx = matchIndex + 1; idx < GameScreen.eventTable.length; idx++) {
			if (GameScreen.eventTable[idx][0] == 0 && GameScreen.eventTable[idx][2] == 0) count++;
			else if (GameScreen.eventTable[idx][0] == 3) break;
		}
		return count;
	}

	/**
	 * Number of kind 2 playable rows after groupIndex up to the next section row.
	 */
	public static int countSubUnits() {
		int count = 0;
		for (int idx = groupIndex + 1; idx < GameScreen.slotTable.length; idx++) {
			if (GameScreen.slotTable[idx][0] == 0 && GameScreen.slotTable[idx][2] == 2) count++;
			else if (GameScreen.slotTable[idx][0] == 3) break;
		}
		return count;
	}

	/**
	 * Moves groupIndex to the next section row, wrapping to the first one; false only when
	 * slotTable has no section row. Row 0 is the single section row in slotTable, so the search
	 * always lands on it.
	 */
	public static boolean seekNextSubSection() {
		for (int idx = groupIndex + 1; idx < GameScreen.slotTable.length; idx++) {
			if (GameScreen.slotTable[idx][0] == 3) {
				groupIndex = idx;
				return true;
			}
		}
		for (int idx = 0; idx < GameScreen.slotTable.length; idx++) {
			if (GameScreen.slotTable[idx][0] == 3) {
				groupIndex = idx;
				return true;
			}
		}
		return false;
	}

	/**
	 * Backward counterpart of seekNextSubSection, wrapping from the end of slotTable.
	 */
	public static boolean seekPrevSubSection() {
		for (int idx = groupIndex - 1; idx >= 0; idx--) {
			if (GameScreen.slotTable[idx][0] == 3) {
				groupIndex = idx;
				return true;
			}
		}
		for (int idx = GameScreen.slotTable.length - 1; idx >= 0; idx--) {
			if (GameScreen.slotTable[idx][0] == 3) {
				groupIndex = idx;
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves matchIndex to the nearest earlier section row, wrapping to the last one only when wrap
	 * is set; false leaves matchIndex unchanged.
	 */
	public static boolean seekPrevSection(boolean wrap) {
		for (int idx = matchIndex - 1; idx >= 0; idx--) {
			if (GameScreen.eventTable[idx][0] == 3) {
				matchIndex = idx;
				return true;
			}
		}
		if (wrap) for (int idx = GameScreen.eventTable.length - 1; idx >= 0; idx--) {
			if (GameScreen.eventTable[idx][0] == 3) {
				matchIndex = idx;
				return true;
			}
		}
		return false;
	}

	/**
	 * Forward counterpart of seekPrevSection; from row 12 with wrap it returns to row 1, the first
	 * section row.
	 */
	public static boolean seekNextSection(boolean wrap) {
		for (int idx = matchIndex + 1; idx < GameScreen.eventTable.length; idx++) {
			if (GameScreen.eventTable[idx][0] == 3) {
				matchIndex = idx;
				return true;
			}
		}
		if (wrap) for (int idx = 0; idx < GameScreen.eventTable.length; idx++) {
			if (GameScreen.eventTable[idx][0] == 3) {
				matchIndex = idx;
				return true;
			}
		}
		return false;
	}

	/**
	 * Integer percentage of cleared rows of one group in the section. A level above getMaxLevel or
	 * a group with no rows gives -1; with matchIndex 1, level 1 has only row 8, so the result is 0
	 * or 100.
	 */
	public static int getLevelCompletion(int level) {
		if (level <= getMaxLevel()) {
			int cleared = 0;
			int total = 0;
			for (int idx = matchIndex + 1; idx < GameScreen.eventTable.length; idx++) {
				if (GameScreen.eventTable[idx][0] == 0 && GameScreen.eventTable[idx][2] == level) {
					total++;
					int definitionIndex = GameScreen.eventTable[idx][3];
					if (levelData[definitionIndex].cleared) cleared++;
				} else if (GameScreen.eventTable[idx][0] == 3) break;
			}
			if (total != 0) return 100 * cleared / total;
		}
		return -1;
	}

	/**
	 * Ends the running round: event 12 is the cleared outcome and 13 and 14 the others, anchor
	 * takes the event so update and handleInput switch state, and a banner shows messageId.
	 */
	private void endRound(int event, int messageId) {
		if (event == 12) {
			int delay;
			// Mode 2 passes 1000 as the second message id, the other modes 71.
			if (mode != 2) delay = 71;
			else delay = 1000;
			Game.setMessageIds(34, delay);
			// The time bonus applies on mission maps. The limit doubles per city, from 120000 ms
			// for nibble 1, so the low nibble must be 1 to 5.
			if ((flags & 0x80) == 0) {
				int[] timeLimits = new int[5];
				timeLimits[0] = 120000;
				timeLimits[1] = 240000;
				timeLimits[2] = 480000;
				timeLimits[3] = 960000;
				timeLimits[4] = 1920000;
				int limitIndex = (flags & 0xf) - 1;
				// This local elapsed is separate from the static field. Example: city 1, 60000 ms
				// played and the three player counts adding to 3 give (120000 - 60000) * 6 / 100 =
				// 3600 added to Game.cheatScore; past the limit nothing is added.
				int elapsed = Game.getGameClock() - startTime;
				// bonus for the time left, reduced by the player's levels
				if (elapsed <= timeLimits[limitIndex]) Game.cheatScore = (timeLimits[limitIndex] - elapsed) * (9 - (Game.progress.player.firstCount + Game.progress.player.secondCount + Game.progress.player.thirdCount)) / 100 + Game.cheatScore;
			}
			// In mode 2 the definition is marked cleared, its rowStride is added to bonusScore and
			// the charge is capped at 75; mode 3 marks it cleared; mode 1 records the row in posX.
			Definition current = getCurrentObject();
			if (mode == 1) posX = entryIndex;
			else if (mode == 2) {
				current.cleared = true;
				bonusScore += current.rowStride;
				if (charge > 75) charge = 75;
			} else if (mode == 3) current.cleared = true;
			// Events other than 12, 13 and 14 leave anchor alone but still show the banner.
			anchor = event;
		} else if (event == 13 || event == 14) {
			Game.setMessageIds(34, 71);
			anchor = event;
		}
		// paint freezes the displayed time at this clock value.
		lastTick = Game.getGameClock();
		Game.showCenteredBanner(Game.getString(messageId), drawX, baseY + (GameScreen.screenHeight >> 2), focusRow, 7000);
		boolean single;
		// Counts 0 and 1, and a row that is not playable (-1), count as single and leave the units
		// running.
		if (getCurrentCount() != 1 && getCurrentCount() != 0) single = false;
		else single = true;
		// Otherwise every chaser gets target -15, and in count 4 every opponent too, with
		// stateDone set to 1 first.
		if (!single) {
			if (enemies2 != null) for (int idx = 0; idx < enemies2.length; idx++) {
				enemies2[idx].stateDone = 1;
				enemies2[idx].setTarget(-15, -1, 0, false);
			}
			// The opponents are only redirected in count 4.
			if (getCurrentCount() == 4 && enemies != null) for (int idx = 0; idx < enemies.length; idx++) {
				enemies[idx].stateDone = 1;
				enemies[idx].setTarget(-15, -1, 0, false);
			}
		}
	}

   /**
    * Runs one frame: simulation, charge meter, the end checks of the running state, the countdown
    * and the scripted intro, then the minimap.
    */
   public final void update() {
      // Both updateSlots and releaseSlots add to actionCount, and queueSlot checks it while
      // spawning, so it is zeroed before any of them run.
      this.actionCount = 0;
      // Timers are held in the outcome states and during the instruction text.
      if (anchor != 12 && anchor != 13 && anchor != 14 && anchor != 9) {
         Game.updateTimers();
      }

      // Units keep moving after the round ends, but not while a sticky banner is shown.
      if ((anchor == 11 || anchor == 12 || anchor == 13 || anchor == 14) && !Game.isBannerSticky()) {
         int tick = Game.getFrameDelta();
         MapController.refresh();
         this.player.keyPressed(tick);
         this.updateSlots(tick);
         this.releaseSlots(this.player, tick);
         this.updateRanks();
         // The camera follows the unit picked by selectNext when there is one.
         MapController.followUnit(this.overlay != null ? this.overlay : this.player, false);
         if (this.aimLine != null) {
            this.aimLine.update(false);
         }
      }

      // the charge meter fills over time; the interval and the extra rates depend on the level subtype
      if ((mode == 1 || mode == 2) && !this.paused2) {
         // Only subtypes with bit 7 set fill the meter.
         int subtype = getCurrentSubtype();
         if ((subtype & 128) != 0) {
            int clock = Game.getGameClock();
            // The first frame after startLevel just stores the clock, so loading time isn't
            // counted toward a charge step.
            if (this.lastTick2 != -1) {
               int upChargeRate;
               int downChargeRate;
               int threshold;
               switch(subtype) {
               case 129:
                  upChargeRate = 1;
                  downChargeRate = 1;
                  threshold = 5000;
                  break;
               case 130:
                  upChargeRate = 2;
                  downChargeRate = 2;
                  threshold = 4000;
                  break;
               case 131:
                  upChargeRate = 2;
                  downChargeRate = 2;
                  threshold = 3000;
                  break;
               case 132:
                  upChargeRate = 1;
                  downChargeRate = 1;
                  threshold = 2000;
                  break;
               default:
                  upChargeRate = 0;
                  downChargeRate = 0;
                  threshold = 0;
                  break;
               }

               // One point per threshold interval, plus the per-frame rates while boosting or
               // slowed. Example for subtype 130: +1 every 4000 ms, +2 each frame while boosting
               // and +2 more while slowed. A subtype with bit 7 outside 129 to 132 has threshold 0
               // and gains a point every frame.
               if (clock - this.lastTick2 >= threshold) {
                  ++charge;
                  this.lastTick2 = clock;
               }

               if (this.player.boosting) {
                  charge += upChargeRate;
               }

               if (this.player.slowed) {
                  charge += downChargeRate;
               }

               // The meter is capped at 100, which the next check waits for.
               if (charge > 100) {
                  charge = 100;
               }

               // paused makes this block run once; startLevel clears it again.
               if (!paused && charge == 100) {
                  Game.playMusic(5);
                  // comboTimer ends as the definition's slotCount, which lets queueSlot turn
                  // ordinary spawn requests into chasers until that many have been placed.
                  this.comboTimer = getCurrentObject().slotCount - this.comboTimer + this.comboTimer;
                  if (this.comboTimer > getCurrentObject().slotCount) {
                     this.comboTimer = getCurrentObject().slotCount;
                  }

                  // In count 2 a chaser is also requested through needsRefresh, which updateSlots
                  // serves when a spawn point is off screen.
                  paused = true;
                  if (getCurrentCount() == 2) {
                     this.needsRefresh = true;
                  }
               }
            } else {
               this.lastTick2 = clock;
            }
         }
      }

      // Each decided branch breaks out of this labelled block, so the later checks are skipped
      // while the intro and minimap code below still run.
      stateUpdate: {
         if (anchor != 9) {
            if (anchor != 10) {
               // The running state: end conditions are tested every frame while no sticky banner
               // shows.
               if (anchor == 11) {
                  if (!Game.isBannerSticky() && anchor == 11) {
                     switch(mode) {
                     case 1:
                        break;
                     // Mode 2 handles counts 0 and 1 here; any other count breaks out of the mode
                     // switch to the shared switch further down.
                     case 2: {
                        int count = getCurrentCount();
                        if (count != 0) {
                           // Count 1: the round is won when every opponent is marked or forced is
                           // set, lost with 13 when one of them reached the line or an abort was
                           // requested, and continues otherwise.
                           if (count == 1) {
                              if (this.enemies != null) {
                                 boolean anyHit = false;
                                 boolean allFinished = true;
                                 int length = this.enemies.length;

                                 for(int i = 0; i < length; ++i) {
                                    if (this.enemies[i].reachedLine) {
                                       anyHit = true;
                                    }

                                    if (!this.enemies[i].marked) {
                                       allFinished = false;
                                    }
                                 }

                                 if (!allFinished && !this.forced) {
                                    if (!anyHit && !this.abortRequested) {
                                       break stateUpdate;
                                    }

                                    this.endRound(13, 83);
                                 } else {
                                    this.endRound(12, 82);
                                 }
                              }
                              break stateUpdate;
                           }
                           break;
                        }

                        // Count 0: reaching the line or forced wins, being marked or an abort ends
                        // with 14 after the charge is restored.
                        if (!this.player.reachedLine && !this.forced) {
                           if (!this.player.marked && !this.abortRequested) {
                              break stateUpdate;
                           }

                           this.saveCursor();
                           this.endRound(14, 84);
                           break stateUpdate;
                        }

                        // A won count 0 round moves matchIndex to the next section and empties the
                        // charge.
                        seekNextSection(false);
                        charge = 0;
                        this.endRound(12, 85);
                        break stateUpdate;
                     }
                     // Mode 3 handles count 11 here, a time trial against the opponents; other
                     // counts go to the shared switch.
                     case 3: {
                        int count = getCurrentCount();
                        Definition data = getCurrentObject();
                        if (count == 11) {
                           if (this.enemies != null) {
                              boolean anyHit = false;
                              boolean allFinished = true;
                              int length = this.enemies.length;

                              for(int i = 0; i < length; ++i) {
                                 if (this.enemies[i].reachedLine) {
                                    anyHit = true;
                                 }

                                 if (!this.enemies[i].marked) {
                                    allFinished = false;
                                 }
                              }

                              if (!allFinished && !this.forced) {
                                 if (anyHit || this.abortRequested) {
                                    this.endRound(13, 52);
                                 }
                              } else {
                                 // A tie with the record counts as not beating it. Example: record
                                 // 30000 and time 28000 store 28000 and end with 12; time 30000 or
                                 // more ends with 13 and keeps the record. A record of 0 means
                                 // none yet, so any time wins.
                                 int time = Game.getGameClock() - startTime;
                                 elapsed = time;
                                 recordTime = data.savedScreen;
                                 int textId;
                                 int nextAnchor;
                                 if (time >= data.savedScreen && data.savedScreen != 0 && !this.forced) {
                                    textId = 52;
                                    nextAnchor = 13;
                                 } else {
                                    nextAnchor = 12;
                                    data.savedScreen = time;
                                    textId = 51;
                                 }

                                 this.endRound(nextAnchor, textId);
                              }
                           }
                           break stateUpdate;
                        }
                        break;
                     }
                     // Other modes skip the end checks.
                     default:
                        break stateUpdate;
                     }

                     // Shared end checks for mode 1 and the counts modes 2 and 3 did not handle.
                     switch(getCurrentCount()) {
                     case 2:
                        // A segmentStep of -1 ends the race; until then abort gives 13 and being
                        // marked gives 14 with the charge restored.
                        if (this.player.segmentStep != -1 && !this.forced) {
                           if (this.abortRequested) {
                              this.endRound(13, 83);
                              break stateUpdate;
                           }

                           if (!this.player.marked) {
                              break stateUpdate;
                           }

                           this.saveCursor();
                           this.endRound(14, 84);
                           break stateUpdate;
                        } else if (this.player.auxCounter == 1 || this.forced) {
                           this.endRound(12, 82);
                           break stateUpdate;
                        } else {
                           this.endRound(13, 83);
                           break stateUpdate;
                        }
                     // Count 3: the round is won once every opponent is marked. When cursorRow is
                     // 2 it is lost once every opponent has stateDone 1; when cursorRow is 1 it is
                     // lost once pageCount ms have passed.
                     case 3:
                        if (this.enemies != null) {
                           boolean allFinished = true;
                           for(int i = 0; i < this.enemies.length; ++i) {
                              if (!this.enemies[i].marked) {
                                 allFinished = false;
                                 break;
                              }
                           }

                           if (allFinished || this.forced) {
                              this.endRound(12, 86);
                              break stateUpdate;
                           }

                           Definition data = getCurrentObject();
                           // Failed outcomes in this switch use 14 with the charge restored when
                           // the row's column 5 high nibble is 2, and 13 otherwise.
                           if (data.cursorRow == 2) {
                              boolean allSettled = true;
                              for(int i = 0; i < this.enemies.length; ++i) {
                                 if (this.enemies[i].stateDone != 1) {
                                    allSettled = false;
                                    break;
                                 }
                              }

                              if (allSettled || this.abortRequested) {
                                 if (getCurrentHighNibble() == 2) {
                                    this.saveCursor();
                                    this.endRound(14, 84);
                                 } else {
                                    this.endRound(13, 83);
                                 }
                              }
                           } else if (data.cursorRow == 1 && (Game.getGameClock() - startTime > getCurrentObject().pageCount || this.abortRequested)) {
                              if (getCurrentHighNibble() == 2) {
                                 this.saveCursor();
                                 this.endRound(14, 84);
                              } else {
                                 this.endRound(13, 325);
                              }
                           }
                        }
                        break stateUpdate;
                     // Count 4: columnCount 2 is won by triggerA, columnCount 1 by lasting past
                     // pageCount ms; in both, being marked or an abort loses, and other
                     // columnCount values never end here.
                     case 4: {
                        Definition data = getCurrentObject();
                        if (data.columnCount == 2) {
                           if (this.player.triggerA || this.forced) {
                              this.endRound(12, 86);
                              break stateUpdate;
                           }

                           if (this.player.marked || this.abortRequested) {
                              if (getCurrentHighNibble() == 2) {
                                 this.saveCursor();
                                 this.endRound(14, 84);
                              } else {
                                 this.endRound(13, 83);
                              }
                           }
                           break stateUpdate;
                        } else {
                           if (data.columnCount != 1) {
                              break stateUpdate;
                           }

                           if (!(Game.getGameClock() - startTime > getCurrentObject().pageCount) && !this.forced) {
                              if (this.player.marked || this.abortRequested) {
                                 if (getCurrentHighNibble() == 2) {
                                    this.saveCursor();
                                    this.endRound(14, 84);
                                 } else {
                                    this.endRound(13, 83);
                                 }
                              }
                              break stateUpdate;
                           } else {
                              this.endRound(12, 86);
                              break stateUpdate;
                           }
                        }
                     }
                     // Count 5: finishing the route wins; running past pageCount ms or aborting
                     // loses, with message 325 for outcome 13.
                     case 5: {
                        int time = Game.getGameClock() - startTime;
                        if (!this.player.routeDone && !this.forced) {
                           if (time <= getCurrentObject().pageCount && !this.abortRequested) {
                              break stateUpdate;
                           }

                           if (getCurrentHighNibble() == 2) {
                              this.saveCursor();
                              this.endRound(14, 84);
                           } else {
                              this.endRound(13, 325);
                           }
                           break stateUpdate;
                        }

                        this.endRound(12, 86);
                        break stateUpdate;
                     }
                     // Count 6: the player's triggerB wins, an opponent's triggerB or an abort
                     // loses, and outcome 14 here shows message 83.
                     case 6:
                        if (!this.player.triggerB && !this.forced) {
                           if (this.enemies != null) {
                              int index = 0;

                              while(true) {
                                 if (index >= this.enemies.length) {
                                    break stateUpdate;
                                 }

                                 if (this.enemies[index].triggerB || this.abortRequested) {
                                    if (getCurrentHighNibble() == 2) {
                                       this.saveCursor();
                                       this.endRound(14, 83);
                                       break stateUpdate;
                                    }

                                    this.endRound(13, 83);
                                    break stateUpdate;
                                 }

                                 ++index;
                              }
                           }
                        } else {
                           this.endRound(12, 86);
                        }
                        break stateUpdate;
                     // Count 8: finishing the route compares the round time with the record. A tie
                     // loses, since only a strictly smaller time or an empty record of 0 wins.
                     case 8:
                        if (this.player.routeDone || this.forced) {
                           Definition data = getCurrentObject();
                           int time = Game.getGameClock() - startTime;
                           elapsed = time;
                           recordTime = data.savedScreen;
                           if (time < data.savedScreen || data.savedScreen == 0 || this.forced) {
                              this.endRound(12, 51);
                              data.savedScreen = time;
                              break stateUpdate;
                           }

                           this.endRound(13, 52);
                           break stateUpdate;
                        }

                        if (this.abortRequested) {
                           this.endRound(13, 52);
                        }
                        break stateUpdate;
                     // Count 9 releases chasers on a schedule and ends when the player is marked.
                     case 9: {
                        int time = Game.getGameClock() - startTime;
                        // The chaser at index i is flagged dead once releaseTimes[i] ms have
                        // passed and it has no target; updateSlots then respawns it off screen.
                        // The break releases at most one per frame.
                        int[] releaseTimes = new int[]{0, 30000, 60000};
                        int count = releaseTimes.length;
                        if (this.enemies2.length < count) {
                           count = this.enemies2.length;
                        }

                        for(int i = 0; i < count; ++i) {
                           if (!this.enemies2[i].hasTarget() && time >= releaseTimes[i]) {
                              this.enemies2[i].dead = true;
                              break;
                           }
                        }

                        // Same record rule as count 8, with a tie losing.
                        if (this.player.marked || this.forced) {
                           Definition data = getCurrentObject();
                           elapsed = time;
                           recordTime = data.savedScreen;
                           if (time <= data.savedScreen && data.savedScreen != 0 && !this.forced) {
                              this.endRound(13, 52);
                              break stateUpdate;
                           }

                           this.endRound(12, 51);
                           data.savedScreen = time;
                           break stateUpdate;
                        }

                        if (this.abortRequested) {
                           this.endRound(13, 52);
                        }
                        break stateUpdate;
                     }
                     // Count 10 uses the player's own bestTime instead of the clock and ends when
                     // segmentStep becomes -1.
                     case 10:
                        if (this.player.segmentStep == -1 || this.forced) {
                           Definition data = getCurrentObject();
                           elapsed = this.player.bestTime;
                           recordTime = data.savedScreen;
                           if (this.player.bestTime >= data.savedScreen && data.savedScreen != 0 && !this.forced) {
                              this.endRound(13, 52);
                              break stateUpdate;
                           }

                           this.endRound(12, 51);
                           data.savedScreen = this.player.bestTime;
                           break stateUpdate;
                        }

                        if (this.abortRequested) {
                           this.endRound(13, 52);
                        }
                        break stateUpdate;
                     default:
                        break stateUpdate;
                     }
                  }
               } else if (anchor != 12) {
                  // After a loss the player keeps taking damage over time; state 15 rebuilds the
                  // level once.
                  if (anchor == 13 || anchor == 14) {
                     this.player.applyDamage(Game.getFrameDelta());
                  } else if (anchor == 15) {
                     this.resetLevel();
                  }
               } else {
                  // After a win, damage keeps running except in count 0.
                  dirty = false;
                  if (getCurrentCount() != 0) {
                     this.player.applyDamage(Game.getFrameDelta());
                  }
               }
            } else {
               // Countdown state: in count 2 every racer is moved along its route to the
               // definition's lastCommand before the start.
               if (getCurrentCount() == 2) {
                  int index = 0;
                  int startCount = getCurrentObject().lastCommand;
                  this.player.advanceRoute(startCount);

                  while(index < this.enemies.length) {
                     this.enemies[index].advanceRoute(startCount);
                     ++index;
                  }

                  this.updateRanks();
               }

               if (this.aimLine != null) {
                  this.aimLine.update(false);
               }

               // Each time the banner ends activeLevel drops by one. From 4 the banners show 3, 2,
               // 1 and then text 326, and the next drop to -1 starts the round. Counts other than
               // 2, 8, 9 and 10 skip the numbers and show 326 at once.
               if (!Game.hasBanner()) {
                  --activeLevel;
                  if (activeLevel >= 0) {
                     int count = getCurrentCount();
                     if (count != 2 && count != 8 && count != 9 && count != 10) {
                        activeLevel = 0;
                     }

                     int textX = barX >> 4;
                     int textWidth = barX - (textX << 1);
                     int row = baseY + (screenHeight >> 4);
                     String text;
                     if (activeLevel > 0) {
                        text = "" + activeLevel;
                        Game.playMusic(1);
                     } else {
                        text = Game.getString(326);
                        Game.playMusic(2);
                     }

                     Game.showBannerAt(text, textX, row, textWidth, 1000);
                  } else {
                     // captureRandomSeed sets startTime here, so the round clock starts at the end
                     // of the countdown.
                     anchor = 11;
                     captureRandomSeed();
                  }
               }
            }
         } else {
            // Instruction state: the text is shown again after each banner until handleInput sets
            // the matching flag; once the flag is set, the countdown starts.
            int count = getCurrentCount();
            if (mode == 1 && !dirty2 || mode == 2 && count == 2 && !isReady || mode == 2 && (count == 3 || count == 5 || count == 4 || count == 6) && !extraDone) {
               if (!Game.hasBanner()) {
                  Game.setMessageIds(34, 1000);
                  String text = Game.getString(308);
                  int margin = 5;
                  int wrapWidth = barX - 10;
                  String[] lines = Game.wrapTextLines(text, margin, margin + wrapWidth);
                  // Height of the wrapped text with 3 pixels between lines, centred vertically.
                  // Example: 4 lines of height 12 give 57, so on a 208 pixel screen topY is 75.
                  int total = lines.length * (Game.lineHeight + 3) - 3;
                  int topY = (Game.screenHeight - total) / 2;
                  if (text != null) {
                     Game.showBannerAt(text, margin, topY, wrapWidth, 1000);
                  }
               }
            } else {
               anchor = 10;
            }
         }
      }

      // Scripted intro: phase moves through 0, 2, 3, then 4 or 5, then 6 or 7, then 8, and phase 1
      // restarts it after an opponent wins.
      if (anchor == 1) {
         int tick = Game.getFrameDelta();
         MapController.refresh();
         switch(phase) {
         case 0:
            phase = 2;
            cursor = 0;
            break;
         // Phase 1 waits for the message banner, then rebuilds the start positions and replays
         // from the first stepTable row.
         case 1:
            if (!Game.hasBanner()) {
               int tick2 = 0;
               this.startLevel();
               phase = 2;
               cursor = 0;
               this.player.resetTrail();
               moveSpriteTo(this.player, getCurrentObject().selectedSub);
               this.player.reset();
               this.player.swapSprite(this.enemies[0], 2);
               if (this.enemies != null) {
                  Game.setMessageTimer(1000);

                  while(tick2 < this.enemies.length) {
                     this.enemies[tick2].resetTrail();
                     this.enemies[tick2].reachedLine = false;
                     moveSpriteTo(this.enemies[tick2], getCurrentObject().cellData[tick2]);
                     ++tick2;
                  }
               }
            } else {
               this.player.applyDamage(tick);
            }

            this.player.keyPressed(tick);
            this.updateSlots(tick);
            this.releaseSlots(this.player, tick);
            MapController.followUnit(this.player, false);
            break;
         case 2:
         case 5:
         case 7:
            // cursor walks stepTable: rows 0 and 1 form the segment of phase 2, rows 2 and 3 that
            // of phase 5, and rows 4 and 5 that of phase 7. A text row shows a portrait banner
            // through drawUnit, and the {0, 0} row ends the segment and advances phase.
            if (!Game.hasBanner() && !Game.hasMessage()) {
               int stepType = stepTable[cursor][0];
               int stepArg = stepTable[cursor][1];
               if (stepType == 0) {
                  if (phase == 2) {
                     this.player.reset();
                     this.player.applyHealth(0);
                     this.player.locked = false;
                     phase = 3;
                  }

                  // Phase 7 sends the chasers off, moves the player to object type 89 and restores
                  // the normal paint flags before the hand-over in phase 8.
                  if (phase == 7) {
                     if (this.enemies2 != null && this.enemies2.length > 2) {
                        this.enemies2[1].setTarget(-1, -1, 0, false);
                        this.enemies2[2].setTarget(-1, -1, 0, false);
                     }

                     moveSpriteTo(this.player, 89);
                     // The same three-step sequence as startLevel: the final 70 sets bits 2, 4 and
                     // 64, enabling chaser spawns, extra spawns and the release of extras left
                     // behind.
                     paintFlags = 258;
                     MapController.map.update(false, true);
                     paintFlags = 4;
                     MapController.map.update(true, true);
                     paintFlags = 70;
                     this.player.swapSprite(this.enemies[0], 0);
                     this.player.reset();
                     phase = 8;
                  }

                  // Phase 5 goes to 6 when the level has more than two chasers, which are sent to
                  // their start objects while the camera centres; otherwise it goes straight to 7.
                  if (phase == 5) {
                     phase = 7;
                     if (this.enemies2 != null && this.enemies2.length > 2) {
                        phase = 6;
                        MapController.centerOn(52, 0);
                        this.player.resetTrail();
                        moveSpriteTo(this.player, 12);
                        this.enemies2[1].setTarget(-1, 13, 0, false);
                        this.enemies2[2].setTarget(-1, 14, 0, false);
                        this.enemies[0].setTarget(-1, -1, 0, false);
                     }
                  }
               } else {
                  drawUnit(stepType, stepArg);
               }

               ++cursor;
            }

            this.player.updateFrameAlt(true);
            if (this.enemies2 != null && this.enemies2.length > 2) {
               this.enemies2[1].updateFrameAlt(true);
               this.enemies2[2].updateFrameAlt(true);
            }

            this.enemies[0].updateFrameAlt(true);
            break;
         // Phase 3 lets the player drive. Reaching the line leads to phase 4 when opponents exist,
         // otherwise 5.
         case 3:
            this.player.keyPressed(tick);
            this.updateSlots(tick);
            this.releaseSlots(this.player, tick);
            MapController.followUnit(this.player, false);
            if (this.player.reachedLine) {
               phase = 5;
               if (this.enemies != null && this.enemies.length > 0) {
                  phase = 4;
                  MapController.centerOn(51, 0);
                  moveSpriteTo(this.enemies[0], 11);
                  this.enemies[0].setTarget(-1, 11, 0, false);
                  this.enemies[0].applyHealth(3600);
               }
            } else if (this.enemies != null) {
               // An opponent reaching the line first shows text 67 and restarts the intro through
               // phase 1.
               for(int i = 0; i < this.enemies.length; ++i) {
                  if (this.enemies[i].reachedLine) {
                     drawUnit(67, 2);
                     phase = 1;
                  }
               }
            }
            break;
         // Phase 4 runs opponent 0 with full health refilled each frame until it leaves the
         // screen.
         case 4:
            if (this.enemies != null) {
               this.player.applyDamage(tick);
               this.enemies[0].applyHealth(3600);
               this.enemies[0].applyDamage(tick);
               this.player.keyPressed(tick);
               this.updateSlots(tick);
               if (!this.enemies[0].offscreen) {
                  break;
               }
            }

            Game.setMessageTimer(1000);
            phase = 5;
            break;
         // Phase 6 locks the player and waits until both chasers drop below 10 health.
         case 6:
            this.player.locked = true;
            this.enemies[0].applyHealth(0);
            this.enemies[0].locked = false;
            this.player.keyPressed(tick);
            this.updateSlots(tick);
            if (this.enemies2[1].health < 10 && this.enemies2[2].health < 10) {
               Game.setMessageTimer(1000);
               phase = 7;
            }
            break;
         case 8:
            // Phase 8 starts the round once MapController.updateRoute reports true.
            if (MapController.updateRoute()) {
               anchor = 11;
               phase = 9;
               dirty = true;
               this.player.reachedLine = false;
            }
            break;
         default:
            anchor = 11;
            this.player.reachedLine = false;
         }

         // forced skips the rest of the intro.
         if (this.forced) {
            anchor = 11;
         }
      }

      MapController.drawMinimap(this.player, this.enemies2, this.enemies);
   }

   /**
    * Prepares the round: snapshots the charge, resets the player, opponents and scroll state, and
    * picks the starting state from the map flags and row.
    */
   private void startLevel() {
      // baseScore lets saveCursor, resume and resetLevel undo the charge gained during the round;
      // mode 1 starts from 0 and count 2 in mode 2 adds 15.
      this.baseScore = charge;
      if (mode == 1) {
         charge = 0;
      } else if (mode == 2 && getCurrentCount() == 2) {
         charge += 15;
      }

      paused = false;
      Game.resetBanner();
      Game.resetScroll();
      this.player.reset();
      if (this.enemies != null) {
         for(int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].reset();
         }
      }

      MapController.followUnit(this.player, true);
      anchor = 11;
      boolean hasArrow = (flags & 128) != 0;

      // The intro plays in mode 2 on mission maps only when cursorIndex is 0.
      if (mode == 2 && !hasArrow && cursorIndex == 0) {
         MapController.clearRoute();
         anchor = 1;
         phase = 0;
         this.player.swapSprite(this.enemies[0], 2);
         cursor = 0;
      }

      // Race maps start with the instruction text and a countdown from 4; the paint flags enable
      // chasers, plus extras unless the count is 2.
      if (hasArrow) {
         activeLevel = 4;
         anchor = 9;
         paintFlags = 8;
         paintFlags |= 2;
         MapController.map.update(true, true);
         if (getCurrentObject().count != 2) {
            paintFlags |= 4;
         }
      } else {
         // The intro starts with paint flags 0, so no traffic spawns during it until phase 7 sets
         // them.
         if (anchor != 1) {
            paintFlags = 258;
            MapController.map.update(false, true);
            paintFlags = 4;
            MapController.map.update(true, true);
            paintFlags = 70;
         } else {
            paintFlags = 0;
         }
      }

      Game.clearKeyFlags();
      // startTime and lastTick2 are reset together so the round clock and the charge steps start
      // here.
      captureRandomSeed();
      this.lastTick2 = -1;
      // Bits 0x10 and 0x20 are added, so processBatch skips spawn points on screen and behind the
      // player.
      paintFlags |= 48;
      MapController.getMap().reset();
   }

   /**
    * Builds a level one step per call and returns true on the twentieth call. The even steps do
    * nothing but collect garbage, spreading the work across frames.
    */
   public final boolean loadNext() {
      boolean done = false;
      System.gc();
      Definition level = getCurrentObject();
      switch(this.loadStep) {
      case 0:
         Game.setLoadProgressGc(0);
         break;
      case 1:
         Game.setLoadProgressGc(5);
         break;
      case 2:
         Game.setLoadProgressGc(15);
         break;
      case 3:
         // The map has to be loaded before step 5, since moveSpriteTo and loadSlots look up map
         // objects. The definition's slot is passed only for a playable row.
         MapController.loadMap(flags, getCurrentKind() == 0 ? getCurrentObject().slot : -1);
         Game.setLoadProgressGc(20);
         break;
      case 4:
      case 6:
      case 8:
      case 10:
      case 12:
      case 14:
      case 16:
      case 18:
      default:
         break;
      case 5:
         Game.initSlots();
         // Player setup from the current definition.
         applyDefinition(level);
         Game.setLoadProgressGc(40);
         break;
      case 7:
         this.dashSheet = new SpriteSheet();
         this.dashSheet.image = Game.loadImage("dash.png");
         this.dashSheet.loadData("dash.dat");
         // Race maps also load the arrow sprites and the aim line animation that paint and update
         // use.
         if ((flags & 128) != 0) {
            this.arrowSprites = new SpriteSheet();
            this.arrowSprites.load("arrowsign.ani", "arrowsign.png", "arrowsign.dat");
            this.arrowSprites.shift(this.arrowSprites.cols / 2, this.arrowSprites.rows);
            this.aimLine = new Animator(this.arrowSprites);
            this.aimLine.play("arrow");
         }

         Game.setLoadProgressGc(50);
         break;
      case 9:
         initMainSlots(level);
         Game.setLoadProgressGc(60);
         break;
      case 11:
         if (mode == 1 || mode == 2 || mode == 3) {
            if (level != null) {
               loadSlots(level);
            }
         }

         Game.setLoadProgressGc(70);
         break;
      case 13:
         if (mode == 2 || mode == 3 && getCurrentCount() != 10) {
            spawnProjectiles(6);
         }

         Game.setLoadProgressGc(80);
         break;
      case 15:
         // Layout depends on the dash sheet from step 7: the play area is the screen height minus
         // 40 and the dash bar. Example: a 176 x 208 screen with a 30 pixel bar gives screenHeight
         // 138, centerX 88, centerY 69, barBottom 168, messageY 99 and focusRow 154.
         barHeight = this.dashSheet.getFrameHeight(16);
         barX = Game.screenWidth;
         screenHeight = Game.screenHeight - 40 - barHeight;
         centerX = barX >> 1;
         centerY = screenHeight >> 1;
         baseY = barHeight;
         barBottom = baseY + screenHeight;
         drawX = 0 + centerX;
         messageY = baseY + centerY;
         focusRow = barX - (barX >> 3);
         Game.setLoadProgressGc(90);
         break;
      case 17:
         // startLevel runs after the map event is applied and the layout is known.
         MapController.applyEvent(level);
         this.startLevel();
         Game.setLoadProgressGc(100);
         break;
      case 19:
         done = true;
      }

      System.gc();
      // The step advances even on the last call, so calling again after true only runs garbage
      // collection.
      ++this.loadStep;
      return done;
   }

    /**
     * Builds the player for the definition, picks its model, places it on the definition's start
     * object and sets the per-count player flags.
     */
    public final void applyDefinition(Definition def) {
        player = new CountingSprite();
        // Race maps use a slot 6 higher than mission maps.
        selectedSlot = frameCounter;
        if ((flags & 0x80) != 0) {
            selectedSlot += 6;
        }
        // In mode 2 def.centerX -1 keeps the stored model; an index inside levelDone unlocks it
        // the first time and stores it; a larger index loads def.centerX with def.span for this
        // level only.
        if (mode == 2) {
            if (def.centerX == -1) {
                player.load(gameSpeed, originRow, selectedSlot);
            } else if (def.centerX < Definition.levelDone.length) {
                // The unlock is stored in the static fields, so later levels with centerX -1 reuse
                // this model.
                if (!Definition.levelDone[def.centerX]) {
                    Definition.levelDone[def.centerX] = true;
                    gameSpeed = def.centerX;
                    originRow = -1;
                    frameCounter = def.span;
                    selectedSlot = def.span;
                    if ((flags & 0x80) != 0) {
                        selectedSlot += 6;
                    }
                }
                player.load(gameSpeed, originRow, selectedSlot);
            } else {
                // selectedSlot here ignores the race-map offset.
                selectedSlot = def.span;
                player.load(def.centerX, -1, def.span);
            }
        } else if (mode == 1 || mode == 3) {
            // Count 11 in mode 3 uses a fixed load of 4, -1 and 2; other rows use layoutTable by
            // city, so flags low nibble must be 1 to 5.
            if (mode == 3 && getCurrentCount() == 11) {
                selectedSlot = 2;
                player.load(4, -1, 2);
            } else {
                // Start position and slot come from the layout row picked by the low flag bits
                int layoutRow = (flags & 0xf) - 1;
                selectedSlot = layoutTable[layoutRow][2];
                player.load(layoutTable[layoutRow][0], layoutTable[layoutRow][1], layoutTable[layoutRow][2]);
            }
        }
        moveSpriteTo(player, def.selectedSub);
        addListener(player);
        int count;
        count = getCurrentCount();
        // Count 2 and 10 count stops, up to itemTotal or 3; count 4 with columnCount 2 scans, 6
        // arms the player, 5 and 8 follow a route and 0 sets exiting.
        switch (count) {
            default:
                break;
            case 2:
                player.manual = true;
                player.maxStops = def.itemTotal;
                break;
            case 10:
                player.manual = true;
                player.maxStops = 3;
                break;
            case 4:
                Definition current = getCurrentObject();
                if (current.columnCount == 2) {
                    player.scanning = true;
                }
                break;
            case 6:
                player.armed = true;
                break;
            case 5:
            case 8:
                player.wantsRoute = true;
                break;
            case 0:
                player.exiting = true;
                break;
        }
    }

    // Initializes enemy route units from a definition.
    public final void loadSlots(Definition def) {
        // Cells whose map object is missing are set to -1 in the definition itself, so resetLevel
        // and later loads skip them too; the array size counts only the cells left.
        int unitCount = 0;
        for (int i = 0; i < def.offset; i++) {
            if (MapController.map.findObjectOfType(def.cellData[i]) == -1) {
                def.cellData[i] = -1;
            } else {
                unitCount++;
            }
        }
        this.enemies = new RouteUnit[unitCount];
        if (unitCount == 0) {
            return;
        }
        int slot = 0;
        // Create units
        for (int i = 0; i < def.offset; i++) {
            if (def.cellData[i] == -1) {
                continue;
            }
            // Count 2 definitions use RouteUnit kind 2, all others kind 5.
            if (def.count != 2) {
                enemies[slot] = new RouteUnit(5);
            } else {
                enemies[slot] = new RouteUnit(2);
            }
            // Place unit at its start position
            RouteUnit unit = enemies[slot];
            // Model, palette and percent come from the same index i as the cell.
            unit.load(def.items[i][0], def.items[i][1], def.percents[i]);

            addListener(unit);
            moveSpriteTo(unit, def.cellData[i]);

            // Per count: 0 and 6 arm units and send them along their cell's route; 1 and 11 show
            // health with charsPerLine hit points; 2 counts stops like the player; 4 uses target
            // -11 in mode 3; 3 sets the mode from cursorRow.
            int count = getCurrentCount();
            switch (count) {
                default:
                    break;
                case 0:
                case 6:
                    unit.setTarget(-1, def.cellData[i], 0, false);
                    enemies[slot].setMode(1);
                    enemies[slot].armed = true;
                    break;
                case 5:
                    enemies[slot].wantsRoute = true;
                    break;
                case 1:
                case 11:
                    unit.setTarget(-1, def.cellData[i], 0, false);
                    enemies[slot].setMode(0);
                    enemies[slot].showHealth = true;
                    enemies[slot].hitPoints = def.charsPerLine;
                    enemies[slot].exiting = true;
                    break;
                case 2:
                    unit.setTarget(-1, def.cellData[i], 0, false);
                    enemies[slot].setMode(1);
                    enemies[slot].manual = true;
                    enemies[slot].maxStops = getCurrentObject().itemTotal;
                    break;
                case 4:
                    unit.setTarget(-11, -1, 0, true);
                    enemies[slot].setMode(3);
                    break;
                case 3:
                    unit.setTarget(-1, def.cellData[i], 0, false);
                    if (def.cursorRow == 2) {
                        enemies[slot].setMode(0);
                    } else if (def.cursorRow == 1) {
                        enemies[slot].setMode(1);
                    }
                    enemies[slot].showHealth = true;
                    enemies[slot].hitPoints = def.charsPerLine;
                    break;
            }
            slot++;
        }
    }

    public final void initMainSlots(Definition def) {
        // Main unit setup
        if (def.prices != null) {
            // Three chasers share one sprite: the first loads from prices[0] and prices[1] and the
            // others copy it.
            enemies2 = new RouteUnit[3];
            for (int i = 0; i < enemies2.length; i++) {
                enemies2[i] = new RouteUnit(4);
            }
        }
        // Count 0 marks every chaser as exiting.
        if (enemies2 != null) {
            enemies2[0].load(def.prices[0], def.prices[1], 0);
            for (int i = 0; i < enemies2.length; i++) {
                if (i != 0) {
                    enemies2[i].copySprite(enemies2[0], 0);
                }
                if (getCurrentCount() == 0) {
                    enemies2[i].exiting = true;
                }
            }
            // Count 9 places chaser 0 at the first point of the route named by maxWidth, with
            // route id 40.
            if (getCurrentCount() == 9) {
                int levelSlot = MapController.findRoute(getCurrentObject().maxWidth);
                placeSlot(true, 0, 40, MapController.pointToMapX(levelSlot, 0), MapController.pointToMapY(levelSlot, 0), 0);
            }
        }
    }

    /**
     * Moves active chasers and opponents and respawns chasers flagged dead; every moved unit adds
     * to actionCount.
     */
    public final void updateSlots(int dt) {
        if (enemies2 != null) {
            int i = 0;
            for (i = 0; i < enemies2.length; i++) {
                if (enemies2[i].hasTarget()) {
                    if ((flags & 0x80) == 0) {
                        // On mission maps a chaser outside withinDistance 0x1e0000 of the player
                        // jumps to the stored off-screen point oldX, oldY, facing along the
                        // player's movement since then, and the point is cleared.
                        if (!enemies2[i].withinDistance(player, 0x1e0000)) {
                            int deltaX = player.centerX() - oldX;
                            int deltaY = player.centerY() - oldY;
                            Unit chaser = enemies2[i];
                            // Both the initial -1 and the used 0 fail this test.
                            if (oldX > 0 && oldY > 0) {
                                if (!MapController.isOnScreen(oldX, oldY, 15)) {
                                    chaser.place(oldX, oldY, deltaX, deltaY);
                                    oldX = oldY = 0;
                                }
                            }
                        }
                    }
                    enemies2[i].updateMovement(dt);
                    actionCount++;
                } else if (enemies2[i].dead) {
                    // A dead chaser stays dead until spawnPendingChaser finds a point off screen.
                    if (spawnPendingChaser()) {
                        enemies2[i].dead = false;
                    }
                }
            }
        }
        if (needsRefresh) {
            if (spawnPendingChaser()) {
                needsRefresh = false;
            }
        }

        // Opponents with a target move here; those without are left alone.
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].hasTarget()) {
                    enemies[i].updateMovement(dt);
                    actionCount++;
                }
            }
        }
    }

    /**
     * Handles one spawn request and returns true when a unit was placed. Route ids 11 to 16, 40
     * and 41 ask for a chaser; other requests may become a chaser while comboCount is below
     * comboTimer, otherwise they use an extra.
     */
    public final boolean queueSlot(int targetArg, int targetX, int targetY, int targetId, int pathId, int spawnCell) {
        boolean kind = false;
        boolean useCombo = false;
        if (targetArg == 14 || targetArg == 15 || targetArg == 16
                || targetArg == 11 || targetArg == 12 || targetArg == 13
                || targetArg == 40 || targetArg == 41) {
            kind = true;
        }
        if (comboCount < comboTimer) {
            useCombo = true;
        }
        int msgLvl = 0;
        // Chasers need paint bit 2 and a chaser without a target.
        if ((paintFlags & 2) != 0) {
            msgLvl = 1;
        }
        boolean chasersAvailable = false;
        if (enemies2 != null && msgLvl != 0) {
            chasersAvailable = true;
        }
        int freeChaser = -1;
        if (chasersAvailable) {
            for (int i = 0; i < enemies2.length; i++) {
                if (!enemies2[i].hasTarget()) {
                    freeChaser = i;
                    break;
                }
            }
        }
        if ((kind || useCombo) && freeChaser != -1) {
            return placeSlot(kind, freeChaser, targetArg, targetX, targetY, targetId);
        }
        // A chaser request with no free chaser is dropped, as is any request at a zero coordinate.
        if (kind || targetX == 0 || targetY == 0) {
            return false;
        }
        boolean complete = false;
        boolean extrasAvailable = false;
        if (extraSlots != null) {
            if ((paintFlags & 4) != 0) {
                extrasAvailable = true;
            }
        }
        int freeIdx = -1;
        // Extras need paint bit 4, a free slot and fewer than 6 units moved this frame.
        if (extraSlots != null && actionCount < 6) {
            for (int i = 0; i < extraSlots.length; i++) {
                if (!extraSlots[i].hasTarget()) {
                    freeIdx = i;
                    break;
                }
            }
        }
        if (freeIdx != -1 && extrasAvailable) {
            int pathIndex = -1;
            int pathRoute = MapController.findRoute(targetId);
            // targetId is kept only when it names an existing route.
            if (targetId == 0 || pathRoute == -1) {
                targetId = -1;
            }
            // Ids 9 and 10 use path index -2 or -3. With no route the extra is placed at the point
            // facing (0, 1) or (0, -1), with a waypoint 0x30000 further along y.
            if (targetArg == 9) {
                pathIndex = -2;
            }
            if (targetArg == 10) {
                pathIndex = -3;
            }
            if (freeIdx != -1) {
                extraSlots[freeIdx].spawnCell = spawnCell;
                if (pathIndex != -1) {
                    int dirY = 0;
                    if (pathIndex == -2) {
                        dirY = 1;
                    }
                    if (pathIndex == -3) {
                        dirY = -1;
                    }
                    if (targetId == -1) {
                        extraSlots[freeIdx].place(targetX, targetY, 0, dirY);
                        extraSlots[freeIdx].waypointX = targetX;
                        // The waypoint is derived from the placed centre, so place must come
                        // first.
                        extraSlots[freeIdx].waypointY = extraSlots[freeIdx].centerY() + 0x30000 * dirY;
                    }
                }
                extraSlots[freeIdx].setTarget(pathIndex, targetId, pathId, false);
                if (pathIndex != -1) {
                    extraSlots[freeIdx].setMode(3);
                }
                addListener(extraSlots[freeIdx]);
                complete = true;
            } else {
                complete = false;
            }
        }

        // Race maps don't track spawn points.
        boolean missionMap = true;
        if ((flags & 0x80) != 0) {
            missionMap = false;
        }
        if (!missionMap) {
            return complete;
        }
        boolean canSpawn = true;

        // When the previous request point is off screen it becomes oldX, oldY for updateSlots;
        // when it is still on screen the method returns early and lastX, lastY keep the older
        // point.
        if (lastX == -1 || lastY == -1) {
            canSpawn = false;
        }
        if (canSpawn) {
            if (MapController.isOnScreen(lastX, lastY, 15)) {
                return complete;
            }
            oldX = lastX;
            oldY = lastY;
        }
        lastX = targetX;
        lastY = targetY;
        return complete;
    }

    /**
     * Places chaser slotIdx at the point facing the player's heading and sends it on a target
     * type; always returns true.
     */
    public final boolean placeSlot(boolean wasInGame, int slotIdx, int routeId, int targetX, int targetY, int pathId) {
        boolean inGame = false;
        RouteUnit unit = enemies2[slotIdx];
        unit.place(targetX, targetY, player.heading[0], player.heading[1]);
        // The path id is kept only for chaser requests whose route exists.
        if (!wasInGame || MapController.findRoute(pathId) == -1) {
            pathId = -1;
        }
        int targetType = -11;
        // Chaser requests pick the type by route id: 12 and 15 give -12, 13 and 16 give -13, 40
        // gives -11 and 41 gives -12, the last two with inGame set; other ids keep -11.
        if (wasInGame) {
            if (routeId == 15 || routeId == 12) {
                targetType = -12;
            }
            if (routeId == 16 || routeId == 13) {
                targetType = -13;
            }
            if (routeId == 40) {
                targetType = -11;
                inGame = true;
            }
            if (routeId == 41) {
                targetType = -12;
                inGame = true;
            }
        } else if ((flags & 0x80) == 0) {
            // Ordinary requests on mission maps take -11, -12 and -13 for the first, second and
            // third chaser.
            if (comboCount == 1) {
                targetType = -12;
            } else if (comboCount == 2) {
                targetType = -13;
            }
        } else {
            // On race maps the second chaser takes -12 and the third -11, and inGame is always
            // set.
            inGame = true;
            if (comboCount == 1) {
                targetType = -12;
            } else if (comboCount == 2) {
                targetType = -11;
            }
        }
        Definition def = getCurrentObject();
        // The speed is margin for -11, top for -12 and bottom for -13.
        int spd = def.margin;
        switch (targetType) {
            case -12:
                spd = def.top;
                break;
            case -13:
                spd = def.bottom;
        }
        unit.configure(spd);
        unit.setTarget(targetType, pathId, 0, inGame);
        unit.setMode(3);
        addListener(unit);
        // comboCount stops at 3, and comboTimer is raised so it is never below it.
        comboCount++;
        if (comboCount >= 3) {
            comboCount = 3;
        }
        if (comboTimer < comboCount) {
            comboTimer = comboCount;
        }
        return true;
    }

    // Processes queued slot requests and assigns movement targets.
    public final void processBatch(byte[] data, int count, int[] state) {
        // Reads Game.progress.player rather than the player field. state holds four ints per
        // request: x, y, offset into data, and the result written back.
        Unit player = Game.progress.player;
        int px = player.centerX();
        int py = player.centerY();
        int[] toPoint = new int[2];

        int[] heading = player.heading;
        // When there are more requests than free extras, they are visited in shuffled order so the
        // first ones in the batch aren't always favoured.
        boolean useIndices = false;
        if (extraSlots != null && count > extraSlots.length - skipped) {
            useIndices = true;
        }

        int[] indices = null;
        if (useIndices) {
            indices = Game.shuffledIndices(count, useIndices);
        }

        for (int i = 0; i < count; i++) {
            int slotIdx = i;
            if (useIndices) {
                slotIdx = indices[i];
            }
            // Requests skipped by the screen or facing filters get result 0 without a call to
            // queueSlot.
            int base = slotIdx * 4;
            int sx = state[base + 0];
            int sy = state[base + 1];
            int mapX = MapController.toMapX(sx);
            int mapY = MapController.toMapY(sy);
            int success = 0;
            if ((paintFlags & 0x10) != 0 && MapController.isOnScreen(mapX, mapY, 15)) {
                state[base + 3] = 0;
                continue;
            }
            // A negative dot product between the heading and the normalised direction to the point
            // means the point lies behind the player.
            if ((paintFlags & 0x20) != 0) {
                toPoint[0] = mapX - px;
                toPoint[1] = mapY - py;
                FixedMath.normalize(toPoint);
                int facing = FixedMath.dot(heading, toPoint);
                if (facing < 0) {
                    state[base + 3] = 0;
                    continue;
                }
            }
            // Bytes 2 to 4 after the request's offset give the route id, the target id and the
            // path id passed to queueSlot.
            int cmdBase = state[base + 2];
            int routeId = data[cmdBase + 2] & 0xff;
            int flagsByte = data[cmdBase + 3] & 0xff;
            int reachRadius = data[cmdBase + 4] & 0xff;
            if (queueSlot(routeId, mapX, mapY, flagsByte, reachRadius, cmdBase)) {
                success = 1;
            }
            state[base + 3] = success;
        }
    }

    /**
     * Releases extras that have left the view and moves the rest; also steps the shared RouteUnit
     * stage once per frame.
     */
    public final void releaseSlots(Unit player, int dt) {
        RouteUnit.cycleStage();
        skipped = 0;
        if (extraSlots != null) {
            TileMap tileMap = MapController.getMap();
            for (int i = 0; i < extraSlots.length; i++) {
                if (extraSlots[i].hasTarget()) {
                    boolean shouldRelease = false;
                    int tx = MapController.screenXToTile(extraSlots[i].centerX());
                    int ty = MapController.screenYToTile(extraSlots[i].centerY());
                    // An extra is released when its tile is out of view or, with paint bit 64,
                    // when it is neither ahead of the player nor on screen.
                    shouldRelease = tileMap.isOutOfView(tx, ty);
                    if ((paintFlags & 64) != 0) {
                        RouteUnit slot = extraSlots[i];
                        if (!slot.isAhead(player) && !extraSlots[i].onScreen()) {
                            shouldRelease = true;
                        }
                    }
                    // Releasing frees the map cell the extra spawned from, so processBatch can use
                    // it again.
                    if (shouldRelease) {
                        tileMap.releaseCell(extraSlots[i].spawnCell, false);
                        // Reset target: (-1, -1, 0, false)
                        extraSlots[i].setTarget(-1, -1, 0, false);
                        removeListener(extraSlots[i]);
                    }
                    // Each kept extra counts in skipped and actionCount; a dt of 0 keeps it still.
                    if (!shouldRelease) {
                        skipped++;
                        actionCount++;
                        if (dt != 0) {
                            extraSlots[i].updateMovement(dt);
                        }
                    }
                }
            }
        }
    }


  /**
   * Draws the map, route markers, units, player, radar, dashboard, timers and counters, in that
   * order, so later layers cover earlier ones.
   */
  public final void paint(Graphics graphics)
  {
    // setColor takes 0xRRGGBB, so 0 is black; the whole screen is cleared first.
    graphics.setColor(0);
    graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    MapController.paintMap(graphics);
    int kind = getCurrentCount();
    // Counts 5 and 8 mark points on the route object named by lastCommand, in the manner set by
    // perRow.
    if (kind == 5 || kind == 8)
    {
      Definition target = getCurrentObject();
      int object = MapController.map.findObjectOfType(target.lastCommand);
      if (object != -1 && arrowSprites != null)
      {
        int pointCount = MapController.map.getObjectKind(object);
        graphics.setColor(16711680);
        switch (target.perRow)
        {
        case 1:
          // only the first point is marked
          if (player.routeVisited != null && !player.routeVisited[0])
          {
            int x = MapController.pointToScreenX(object, 0);
            int y = MapController.pointToScreenY(object, 0);
            arrowSprites.drawFrame(graphics, 0, x, y, false);
            aimLine.setOffset(x, y);
            aimLine.draw(graphics);
          }
          break;
        case 3:
          // every point not reached yet is marked
          if (player.routeVisited != null)
          {
            for (int point = 0; point < pointCount; point++)
            {
              if (!player.routeVisited[point])
              {
                int x = MapController.pointToScreenX(object, point);
                int y = MapController.pointToScreenY(object, point);
                arrowSprites.drawFrame(graphics, 0, x, y, false);
                aimLine.setOffset(x, y);
                aimLine.draw(graphics);
              }
            }
          }
          break;
        case 2:
        default:
          // the first point not reached yet is marked
          if (player.routeVisited != null)
          {
            for (int point = 0; point < pointCount; point++)
            {
              if (!player.routeVisited[point])
              {
                int x = MapController.pointToScreenX(object, point);
                int y = MapController.pointToScreenY(object, point);
                arrowSprites.drawFrame(graphics, 0, x, y, false);
                aimLine.setOffset(x, y);
                aimLine.draw(graphics);
                break;
              }
            }
          }
          break;
        }
      }
    }

    // Count 6 marks every point of its route.
    if (arrowSprites != null && getCurrentCount() == 6)
    {
      Definition target = getCurrentObject();
      int object = MapController.map.findObjectOfType(target.lastCommand);
      if (object != -1)
      {
        int pointCount = MapController.map.getObjectKind(object);
        graphics.setColor(16711680);
        for (int point = 0; point < pointCount; point++)
        {
          int x = MapController.pointToScreenX(object, point);
          int y = MapController.pointToScreenY(object, point);
          arrowSprites.drawFrame(graphics, 0, x, y, false);
          aimLine.setOffset(x, y);
          aimLine.draw(graphics);
        }
      }
    }

    if (getCurrentCount() == 3 && getCurrentObject().cursorRow == 2)
    {
      // the last point of every enemy's route is marked
      for (int e = 0; e < enemies.length; e++)
      {
        int object = MapController.map.findObjectOfType(enemies[e].targetIndex);
        if (object != -1 && arrowSprites != null)
        {
          int pointCount = MapController.map.getObjectKind(object);
          graphics.setColor(16711680);
          int x = MapController.pointToScreenX(object, pointCount - 1);
          int y = MapController.pointToScreenY(object, pointCount - 1);
          arrowSprites.drawFrame(graphics, 0, x, y, false);
          aimLine.setOffset(x, y);
          aimLine.draw(graphics);
        }
      }
    }

    if (arrowSprites != null && getCurrentCount() == 4)
    {
      Definition target = getCurrentObject();
      if (getCurrentObject().columnCount == 2)
      {
        int object = MapController.map.findObjectOfType(target.lastCommand);
        if (object != -1)
        {
          graphics.setColor(16711680);
          int x = MapController.pointToScreenX(object, 0);
          int y = MapController.pointToScreenY(object, 0);
          arrowSprites.drawFrame(graphics, 0, x, y, false);
          aimLine.setOffset(x, y);
          aimLine.draw(graphics);
        }
      }
    }

    // Extras are drawn first, then chasers, then opponents, so opponents cover traffic.
    if (extraSlots != null)
    {
      for (int i = 0; i < extraSlots.length; i++)
      {
        if (extraSlots[i].hasTarget())
        {
          extraSlots[i].paintUnit(graphics);
        }
      }
    }
    if (enemies2 != null)
    {
      for (int i = 0; i < enemies2.length; i++)
      {
        if (enemies2[i].hasTarget())
        {
          enemies2[i].paintUnit(graphics);
        }
      }
    }
    if (enemies != null)
    {
      for (int i = 0; i < enemies.length; i++)
      {
        if (enemies[i].hasTarget())
        {
          enemies[i].paintUnit(graphics);
        }
      }
    }

    player.paint(graphics);
    // During the countdown the aim line is drawn on the player.
    if (anchor == 10 && aimLine != null)
    {
      aimLine.setOffset(MapController.mapXToScreen(player.centerX()), MapController.mapYToScreen(player.centerY()));
      aimLine.draw(graphics);
    }

    // The radar is drawn in full only while counting down or running.
    boolean fullRadar;
    if (anchor != 11 && anchor != 10)
    {
      fullRadar = false;
    } else
    {
      fullRadar = true;
    }
    MapController.drawRadar(graphics, fullRadar);

    // The gauge shows player health, clamped at 0.
    int speed = player.health;
    if (speed < 0)
    {
      speed = 0;
    }

    if (dashSheet != null)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, Game.screenWidth, barHeight);
      int gaugeHeight = dashSheet.getFrameHeight(0);
      int gaugeWidth = dashSheet.getFrameWidth(0);
      int panelHeight = dashSheet.getFrameHeight(16);
      int panelWidth = dashSheet.getFrameWidth(16);
      // The gauge is centred on the free width left of the panel.
      int gaugeX = (Game.screenWidth - panelWidth) / 2;
      int needleLength = gaugeHeight / 2;
      int gaugeY = panelHeight / 2;
      dashSheet.drawFrame(graphics, 0, gaugeX - gaugeWidth / 2 - dashSheet.offsetX[0], 0 - dashSheet.offsetY[0], false);

      // speedometer: fixed marks at 225 and -40 degrees, needle in between
      int needleX = gaugeX - dashSheet.offsetX[0] / 2;
      // The needle turns from 225 degrees at 0 to 225 - 265 = -40 degrees at maxHealth, the angle
      // of the second mark. Example: half of maxHealth 200 gives 225 - 132 = 93 degrees.
      int needleAngle = 225 - speed * 265 / player.maxHealth;
      // The trig values are divided by 256 to get pixels, and y is subtracted because screen y
      // grows downward.
      int zeroEndX = FixedMath.cos(225) * needleLength / 256 + needleX;
      int zeroEndY = gaugeY - FixedMath.sin(225) * needleLength / 256;
      graphics.setColor(255);
      graphics.drawLine(needleX, gaugeY, zeroEndX, zeroEndY);
      int redEndX = FixedMath.cos(-40) * needleLength / 256 + needleX;
      int redEndY = gaugeY - FixedMath.sin(-40) * needleLength / 256;
      graphics.setColor(16711680);
      graphics.drawLine(needleX, gaugeY, redEndX, redEndY);
      int needleEndX = FixedMath.cos(needleAngle) * needleLength / 256 + needleX;
      int needleEndY = gaugeY - FixedMath.sin(needleAngle) * needleLength / 256;
      graphics.setColor(16777215);
      graphics.drawLine(needleX, gaugeY, needleEndX, needleEndY);

      // The panel is drawn at the right screen edge.
      int panelX = Game.screenWidth - panelWidth / 2 - panelWidth / 2;
      dashSheet.drawFrame(graphics, 16, panelX, panelHeight / 2 - panelHeight / 2, false);
      // Five icons share 90% of the panel width with six equal gaps. Example: panel 100 and icon
      // 12 give an area of 90 and gaps of (90 - 60) / 6 = 5.
      int iconAreaWidth = 90 * panelWidth / 100;
      int iconAreaX = Game.screenWidth - iconAreaWidth;
      int iconWidth = dashSheet.getFrameWidth(1);
      int iconHeight = dashSheet.getFrameHeight(1);
      int iconGap = (iconAreaWidth - 5 * iconWidth) / 6;
      int iconY = 40 * panelHeight / 100;
      int gearX = iconAreaX + iconGap + iconWidth / 2;
      int gearFrame;
      // charges 3, 2 and 1 pick frames 4, 3 and 2; any other value picks frame 1.
      if (player.charges != 3)
      {
        if (player.charges != 2)
        {
          if (player.charges == 1)
          {
            gearFrame = 2;
          } else
          {
            gearFrame = 1;
          }
        } else
        {
          gearFrame = 3;
        }
      } else
      {
        gearFrame = 4;
      }
      int gearStateX = gearX + (iconGap + iconWidth);
      dashSheet.drawFrame(graphics, gearFrame, gearX - iconWidth / 2, iconY - iconHeight / 2, false);
      int gearStateFrame;
      if (player.charges > 0)
      {
        gearStateFrame = 6;
      } else
      {
        gearStateFrame = 5;
      }
      int powerX = gearStateX + (iconGap + iconWidth);
      int gripX = powerX + (iconGap + iconWidth);
      dashSheet.drawFrame(graphics, gearStateFrame, gearStateX - iconWidth / 2, iconY - iconHeight / 2, false);
      // Each stat icon is its base frame plus the level, and level 3 blinks through
      // statIconOffset.
      int powerFrame = 7 + statIconOffset(player.firstCount);
      dashSheet.drawFrame(graphics, powerFrame, powerX - iconWidth / 2, iconY - iconHeight / 2, false);
      int gripFrame = 10 + statIconOffset(player.secondCount);
      dashSheet.drawFrame(graphics, gripFrame, gripX - iconWidth / 2, iconY - iconHeight / 2, false);
      int armorFrame = 13 + statIconOffset(player.thirdCount);
      dashSheet.drawFrame(graphics, armorFrame, gripX + (iconGap + iconWidth) - iconWidth / 2, iconY - iconHeight / 2, false);

      int kindNow = getCurrentCount();
      // Counts 0, 1 and 11 show a vertical bar of progress from the route with id 98 to the route
      // with id 99, except in the intro.
      if (anchor != 1 && (kindNow == 0 || kindNow == 1 || kindNow == 11))
      {
        // vertical progress bar between the start and the finish route
        int finishRoute = MapController.findRoute(99);
        int startRoute = MapController.findRoute(98);
        if (finishRoute != -1 && startRoute != -1)
        {
          int finishY = MapController.pointToMapY(finishRoute, 0);
          int startY = MapController.pointToMapY(startRoute, 0);
          int lineX = barX - 5;
          int markerX = lineX - 2;
          int top = baseY + 5;
          int bottom = barBottom - 5;
          graphics.setColor(0);
          graphics.drawLine(lineX, top, lineX, bottom);
          graphics.fillRect(markerX, top - 2, 5, 5);
          graphics.fillRect(markerX, bottom - 2, 5, 5);
          int length = bottom - top;
          if ((kindNow == 11 || kindNow == 1) && enemies != null)
          {
            for (int e = 0; e < enemies.length; e++)
            {
              if (!enemies[e].marked)
              {
                // Progress is the share of the y distance from start to finish, computed in long
                // so 100 times a large coordinate can't overflow. Example: start 1000, finish
                // 5000, unit at 3000 gives 50, half way down the bar.
                int percent = (int) ((long) 100 * (enemies[e].centerY() - startY) / (finishY - startY));
                int markerY = top + percent * length / 100 - 2;
                graphics.setColor(16711680);
                graphics.fillRect(markerX, markerY, 5, 5);
                graphics.setColor(0);
                graphics.drawRect(markerX, markerY, 5, 5);
              }
            }
          }
          int playerY = player.centerY();
          int percent;
          // A player before the start line is clamped to 0; opponents are not.
          if (playerY > startY)
          {
            percent = (int) ((long) 100 * (playerY - startY) / (finishY - startY));
          } else
          {
            percent = 0;
          }
          graphics.setColor(16777215);
          int markerY = top + percent * length / 100 - 2;
          graphics.fillRect(markerX, markerY, 5, 5);
          graphics.setColor(0);
          graphics.drawRect(markerX, markerY, 5, 5);
        }
      }
    }

    int timeKind = getCurrentCount();
    Definition current = getCurrentObject();
    // The clock shows 0 during the instruction text and countdown and stays frozen after the round
    // ends.
    int elapsed = Game.getGameClock() - startTime;
    if (anchor != 10 && anchor != 9)
    {
      if (anchor == 12 || anchor == 13 || anchor == 14)
      {
        elapsed = lastTick - startTime;
      }
    } else
    {
      elapsed = 0;
    }
    // Counts 3, 4 and 5 show the time left from pageCount, clamped at 0, except the variants
    // without a time limit (count 3 with cursorRow 2, count 4 with columnCount 2). Counts 8 to 11
    // show the time played.
    if (timeKind != 5 && timeKind != 3 && timeKind != 4)
    {
      if (timeKind == 8 || timeKind == 10 || timeKind == 9 || timeKind == 11)
      {
        Game.drawAlignedText(graphics, Game.formatTime(elapsed, true, true), 0 + difficulty, baseY, 4);
        if (timeKind == 10)
        {
          int best = current.savedScreen;
          // Count 10 also shows the better of the stored record and the player's bestTime, with 0
          // meaning none.
          if (best == 0 || player.bestTime != 0 && player.bestTime < best)
          {
            best = player.bestTime;
          }
          if (best != 0)
          {
            Game.drawAlignedText(graphics, Game.formatTime(best, true, true), 0 + difficulty, baseY + Game.lineHeight * 6 / 4, 4);
          }
        }
      }
    } else if ((timeKind != 3 || current.cursorRow != 2) && (timeKind != 4 || current.columnCount != 2))
    {
      int remaining = current.pageCount - elapsed;
      if (remaining < 0)
      {
        remaining = 0;
      }
      Game.drawAlignedText(graphics, Game.formatTime(remaining, true, true), 0 + difficulty, baseY, 4);
    }

    int lapKind = getCurrentCount();
    // Counts 2 and 10 show stops done out of maxStops; count 2 also shows the rank out of the
    // opponents plus the player.
    if (lapKind == 2 || lapKind == 10)
    {
      Game.drawAlignedText(graphics,
          new StringBuffer().append(Game.getString(329)).append(" ").append(player.stopCount).append("/").append(player.maxStops).toString(),
          Game.screenWidth, baseY, 8);
      if (lapKind == 2)
      {
        int racers = enemies.length + 1;
        Game.drawAlignedText(graphics,
            new StringBuffer().append(Game.getString(328)).append(" ").append(player.auxCounter).append("/").append(racers).toString(),
            Game.screenWidth, baseY + Game.lineHeight * 6 / 4, 8);
      }
      if (player.reverse)
      {
        int margin = Game.screenWidth / 20;
        Definition.drawLines(graphics, Game.wrapTextLines(Game.getString(327), margin, Game.screenWidth), 0, messageY, 1);
      }
    }

    int countKind = getCurrentCount();
    if (countKind == 5 || countKind == 8)
    {
      // reached points out of all points
      if (player.routeVisited != null)
      {
        int total = player.routeVisited.length;
        int reached = 0;
        for (int point = 0; point < total; point++)
        {
          if (player.routeVisited[point])
          {
            reached++;
          }
        }
        Game.drawAlignedText(graphics, new StringBuffer().append(reached).append("/").append(total).toString(), Game.screenWidth, baseY, 8);
      }
    }

    // canAttack, toggled by applyCheat, shows the camera view coordinates at the bottom.
    if (canAttack)
    {
      Game.drawText(graphics, new StringBuffer().append(MapController.viewX).append(",").append(MapController.viewY).toString(), 0, Game.screenHeight - Game.lineHeight - 2);
    }
    Game.drawOverlay(graphics);
    Game.drawBanner(graphics);
  }

  /**
   * Text for the current count, with a record time on the third line for counts 8 to 11; count 5
   * with a perRow other than 1 or 2, and any other count, give null.
   */
  public static String getStatusText()
  {

    int kind = getCurrentCount();
    Definition curObj = getCurrentObject();

    if (kind == 2) return Game.getString(308);
    if (kind == 6) return Game.getString(305);
    else if (kind == 3) return Game.getString(303);
    else if (kind == 4) return Game.getString(304);
    else if (kind == 5)
    {
      if (curObj.perRow == 1) return Game.getString(306);
      if (curObj.perRow == 2) return Game.getString(307);
    }
    else if (kind == 8) return Game.getString(301) + "\n" + Game.getString(53) + "\n" + Game.formatTime(curObj.savedScreen, true, true);
    else if (kind == 9) return Game.getString(302) + "\n" + Game.getString(53) + "\n" + Game.formatTime(curObj.savedScreen, true, true);
    else if (kind == 10) return Game.getString(300) + "\n" + Game.getString(53) + "\n" + Game.formatTime(curObj.savedScreen, true, true);
    else if (kind == 11) return Game.getString(54) + "\n" + Game.getString(53) + "\n" + Game.formatTime(curObj.savedScreen, true, true);
    return null;
  }

  /**
   * Rebuilds the units of the current level without reloading the map or sprites, in the order
   * loadNext uses.
   */
  public final void resetLevel()
  {

    Game.resetBanner();
    Definition def;

    // Forced and abort flags and chaser counts from the last attempt must not carry over.
    forced = false;
    abortRequested = false;
    comboCount = 0;
    comboTimer = 0;

    clearLevel();
    MapController.map.reset();

    def = getCurrentObject();
    applyDefinition(def);
    initMainSlots(def);
    loadSlots(def);

    if (mode == 2 || (mode == 3 && getCurrentCount() != 10)) {
      spawnProjectiles(6);
    }

    Game.setMessageIds(42, 1000);
    // charge returns to its start value before startLevel snapshots it again. Example: 40 at the
    // start of a count 2 level becomes 55; a restart sets 40, and startLevel makes it 55 again.
    charge = baseScore;

    startLevel();

    // An intro restart resumes through phase 1, which waits for the banner before placing the
    // units.
    if (anchor == 1) {
      phase = 1;
    }
    savedTopMsg = 42;
    savedBottomMsg = 1000;
  }

  /**
   * Maps key presses to the current state: outcome choices, scrolling and acknowledging the
   * instruction text, dismissing banners and driving.
   */
  public final void handleInput()
  {
    // Key 1 leaves to the next screen; key 2 retries through state 15, except after a won mode 2
    // round.
    if (anchor == 12 || anchor == 13 || anchor == 14)
    {
      if (Game.consumeKey(1))
      {
        resume(false);
        return;
      }
      if (Game.consumeKey(2))
      {
        if (mode == 2 && anchor == 12) {
          return;
        }
        anchor = 15;
        return;
      }
    }
    if (anchor == 9)
    {
      // Keys 6 and 5 scroll the instruction text one line at a time while it is scrollable.
      if ((Game.consumeKey(6)) && (Game.scrollable) && (Game.lineCount - 100 + 2 > Game.firstVisibleLine))
      {
        Game.firstVisibleLine += 1;
      }
      if ((Game.consumeKey(5)) && (Game.scrollable) && (Game.firstVisibleLine > 0))
        Game.firstVisibleLine -= 1;
      // Key 1 acknowledges the text, sets the flag that keeps it from returning and starts the
      // countdown.
      if (Game.consumeKey(1))
      {
        Game.setMessageIds(42, 1000);
        Game.resetBanner();
        if (mode != 1) {
          if (getCurrentCount() != 2) extraDone = true; else
            isReady = true;
        } else {
          dirty2 = true;
        }
        anchor = 10;
        return;
      }
    }
    // A sticky banner from the static startLevel is dismissed and the clock restarts; otherwise a
    // hide is requested.
    if (Game.consumeKey(1))
    {
      if (Game.isBannerSticky())
      {
        Game.setMessageIds(42, 1000);
        Game.resetBanner();
        Game.setClockRunning(true);
      } else {
        Game.hideRequested = true;
      }
    }
    // Driving input applies while running and in the intro's free-driving phase 3.
    if (anchor == 11 || (anchor == 1 && phase == 3))
    {
      int dt = Game.getFrameDelta();
      if (!MapController.cameraFixed)
      {
        if (Game.isKeyDown(6))
          player.recoil(dt);
        if (Game.isKeyHeld(3))
          player.applySpin(dt);
        if (Game.isKeyHeld(4))
          player.decaySpin(dt);
        if (Game.isKeyDown(5))
          player.applyThrust(dt, true);
        // A successful boost plays music 4 and ends input handling for the frame.
        if ((Game.consumeKey(7)) && (player.tryBoost()))
        {
          Game.playMusic(4);
          return;
        }

      }
      else
      {
        // the camera is moved freely instead of the player
        dt = 5 * dt / 50;
        // With the camera fixed the keys move the saved view instead, at a tenth of the frame
        // delta: dt 50 moves it 5.
        if (Game.isKeyDown(6))
          MapController.savedY += dt;
        if (Game.isKeyHeld(3))
          MapController.savedX -= dt;
        if (Game.isKeyHeld(4))
          MapController.savedX += dt;
        if (Game.isKeyDown(5))
          MapController.savedY -= dt;

      }

    }

  }

  /**
   * Ranks racers in count 2 as 1 plus the number of racers ahead. A racer is ahead with more
   * stops, or the same stops and a later segment, or the same segment and a smaller segmentDist.
   */
  public final void updateRanks()
  {
    int playerStep;
    if (getCurrentCount() != 2) {
      return;
    }
    playerStep = player.segmentStep;
    // A negative segmentStep means the racer has finished, per update's count 2 check; its rank is
    // no longer recomputed and it counts as ahead of anyone still racing.
    if (playerStep >= 0)
    {
      // rank is one more than the number of racers counted ahead
      player.auxCounter = 1;
      for (int i = 0; i < enemies.length; i++)
      {
        // Example: player with 2 stops, segment 3, dist 100; an opponent at 2 stops, segment 3,
        // dist 80 is ahead; one at 1 stop is behind; rank 2.
        if (player.stopCount >= enemies[i].stopCount)
        {
          if (player.stopCount != enemies[i].stopCount) continue;
          int step = enemies[i].segmentStep;
          if ((step >= 0) && (playerStep >= step) && ((step != playerStep) || (enemies[i].segmentDist >= player.segmentDist))) {
            continue;
          }
        }
        player.auxCounter += 1;
      }
    }

    for (int i = 0; i < enemies.length; i++)
    {
      int step = enemies[i].segmentStep;
      if (step < 0) {
        continue;
      }
      enemies[i].auxCounter = 1;

      // Whether the player is ahead of this opponent, using the same rule.
      if ((enemies[i].stopCount < player.stopCount) || (enemies[i].stopCount == player.stopCount) && ((playerStep < 0) || (step < playerStep) || (playerStep == step) && (player.segmentDist < enemies[i].segmentDist)))
      {
        enemies[i].auxCounter++;
      }

      // Then every other opponent ahead of this one adds a place.
      for (int j = 0; j < enemies.length; j++) {
        if (i != j) {
          if (enemies[i].stopCount >= enemies[j].stopCount)
          {
            if (enemies[i].stopCount != enemies[j].stopCount) continue;
            int otherStep = enemies[j].segmentStep;
            if ((otherStep >= 0) && (step >= otherStep) && ((otherStep != step) || (enemies[j].segmentDist >= enemies[i].segmentDist))) {
              continue;
            }
          }
          enemies[i].auxCounter++;
        }
      }
    }
  }

  /**
   * Each known code sets or toggles one flag: a forced win, an abort, the coordinate display, a
   * full charge, the charge freeze, player.done or the free camera, or steps the followed unit
   * through opponents, chasers or extras.
   */
  public final void applyCheat(int cheatCode)
  {
    if (cheatCode == 9464) {
      forced = true;
    }
    if (cheatCode == 3384)
    {
      abortRequested = true;
    }
    if (cheatCode == 6272) {
      canAttack = (!canAttack ? true : false);
    }
    if (cheatCode == 2677)
    {
      charge = 100;
    }
    if (cheatCode == 3739)
      paused2 = (!paused2 ? true : false);
    if ((cheatCode == 4278) && (player != null)) {
      player.done = (!player.done ? true : false);
    }
    if (cheatCode == 6226) {
      MapController.cameraFixed = (!MapController.cameraFixed ? true : false);
    }
    if (cheatCode == 7226) {
      selectNext(enemies);
    }
    if (cheatCode == 9999) {
      selectNext(enemies2);
    }
    if (cheatCode == 7777)
      selectNext(extraSlots);
  }

  /**
   * Builds count extras from the per-city layout row, so flags low nibble must index that table.
   */
  public final void spawnProjectiles(int count)
  {
    if (count > 0) {
      int layoutIndex;
      int[][] layouts;
      if ((flags & 0x80) != 0) {
        layoutIndex = (flags & 0xF) - 1;
        layouts = layoutsFlagged;
      } else {
        layoutIndex = (flags & 0xF) - 1;
        layouts = layoutsPlain;
      }
      int[] layout = layouts[layoutIndex];
      extraSlots = new RouteUnit[count];
      for (int i = 0; i < extraSlots.length; i++) {
        extraSlots[i] = new RouteUnit(3);
        // Units before half load pair col; later ones copy the sprite of the unit at col, so six
        // extras reuse three models.
        int half = layout.length / 2;
        int col = i % half;
        if (i < half)
        {
          extraSlots[i].load(layout[(col * 2)], layout[(col * 2 + 1)], -1);
        }
        else {
          RouteUnit source = extraSlots[col];
          extraSlots[i].copySprite(source, -1);
        }
      }
    }
  }

  /**
   * Moves the camera to the next unit with a target after the current overlay in the list; past
   * the end, or with a null list, overlay becomes null and the camera returns to the player.
   */
  private void selectNext(RouteUnit[] list)
  {
    if (list != null) {
      // Example: overlay at index 1 starts the search at 2; if units 2 onward have no target the
      // overlay is cleared.
      int start = 0;
      if (overlay != null) {
        for (int i = 0; i < list.length; i++) {
          if (list[i] == overlay) start = i + 1;
        }
      }
      overlay = null;
      for (int i = start; i < list.length; i++) {
        if (list[i].hasTarget()) {
          overlay = list[i];
          break;
        }
      }
    } else {
      overlay = null;
    }
  }

  /**
   * Gives the first chaser that has a target the target type -14, and no others.
   */
  public final void retreatFirstEnemy()
  {
    if (enemies2 != null)
      for (int i = 0; i < enemies2.length; i++)
        if (enemies2[i].hasTarget()) {
          enemies2[i].setTarget(-14, -1, 0, false);
          return;
        }
  }

  /**
   * Drops every reference to the level's units, including the entities vector, so a rebuild starts
   * empty.
   */
  public final void clearLevel()
  {
    player = null;
    if (enemies2 != null) {
      for (int i = 0; i < enemies2.length; i++) {
        enemies2[i] = null;
      }
      enemies2 = null;
    }
    if (enemies != null) {
      enemies = null;
    }
    if (extraSlots != null) {
      for (int i = 0; i < extraSlots.length; i++) {
        extraSlots[i] = null;
      }
      extraSlots = null;
    }
    entities = null;
  }

	/**
	 * -1 for the spawn points means none recorded yet.
	 */
	public GameScreen() {
		lastX = lastY = oldX = oldY = -1;
	}

	/**
	 * mode and flags go into the static fields read throughout the class; the MapController
	 * instance isn't kept here.
	 */
	public GameScreen(int mode, int flags) {
		this();
		savedTopMsg = 42;
		savedBottomMsg = 1000;
		selectedSlot = -1;
		GameScreen.mode = mode;
		GameScreen.flags = flags;
		new MapController(true);
	}

	/**
	 * Builds levelData (40 entries) and definitions (32 entries) once; the null checks make later
	 * calls keep the existing objects and their cleared and record values.
	 */
	public static void initSprites() {
		if (levelData == null) {
			levelData = new Definition[40];
			int[] layout = {4, -1};
			int[] cols = {2, -1};
			levelData[0] = new Definition(0, 5, 99, 3);
			levelData[0].setLimits(0, 0);
			levelData[0].addEntry(cols, 1, 2);
			levelData[0].setCommandStride(2, 0);
			levelData[0].setFrame(layout, 0, 1, 2);
			levelData[1] = new Definition(0, 5, 99, 3);
			levelData[1].setLimits(1, 1);
			levelData[1].setFrame(layout, 0, 1, 2);
			levelData[2] = new Definition(0, 5, 99, 3);
			levelData[2].setLimits(6, 1);
			levelData[2].setFrame(layout, 3, 4, 5);
			levelData[3] = new Definition(0, 5, 99, 3);
			levelData[3].setLimits(3, 3);
			levelData[3].setFrame(layout, 6, 7, 8);
			levelData[4] = new Definition(1, 3, 99, 3);
			levelData[4].setLimits(4, 2);
			levelData[4].addEntry(new int[] {5, -1}, 0, 160);
			levelData[4].charsPerLine = 20;
			Definition.setZTable(layout, 12, 13);
			levelData[5] = new Definition(2, 3, 99, 1);
			levelData[5].addEntry(new int[] {1, -1}, 1, 101);
			levelData[5].addEntry(new int[] {2, -1}, 2, 102);
			levelData[5].addEntry(new int[] {3, -1}, 3, 103);
			levelData[5].setCommandRows(100, 3, 200);
			levelData[6] = new Definition(2, 5, 99, 1);
			levelData[6].addEntry(new int[] {1, -1}, 1, 101);
			levelData[6].addEntry(new int[] {2, -1}, 2, 102);
			levelData[6].addEntry(new int[] {3, -1}, 3, 103);
			levelData[6].setCommandRows(100, 3, 250);
			levelData[7] = new Definition(6, 97, 121, 1);
			levelData[7].setCommandStride(120, 0);
			levelData[7].addEntry(new int[] {5, -1}, 13, 122);
			levelData[7].addEntry(new int[] {5, -1}, 14, 123);
			levelData[8] = new Definition(5, 97, 126, 2);
			levelData[8].setGrid(2, 125, 90000, 0);
			levelData[9] = new Definition(3, 97, 130, 2);
			levelData[9].addEntry(new int[] {5, -1}, 15, 132);
			levelData[9].setSelection(1, 6, 120000, 175);
			Definition.setZTable(layout, 14, 15);
			levelData[10] = new Definition(2, 3, 99, 1);
			levelData[10].addEntry(new int[] {1, -1}, 4, 101);
			levelData[10].addEntry(new int[] {2, -1}, 5, 102);
			levelData[10].addEntry(new int[] {3, -1}, 6, 103);
			levelData[10].setCommandRows(100, 3, 1000);
			levelData[11] = new Definition(2, 5, 99, 1);
			levelData[11].addEntry(new int[] {1, -1}, 4, 101);
			levelData[11].addEntry(new int[] {2, -1}, 5, 102);
			levelData[11].addEntry(new int[] {3, -1}, 6, 103);
			levelData[11].setCommandRows(100, 3, 1200);
			levelData[12] = new Definition(2, 9, 99, 1);
			levelData[12].addEntry(new int[] {1, -1}, 4, 101);
			levelData[12].addEntry(new int[] {2, -1}, 5, 102);
			levelData[12].addEntry(new int[] {3, -1}, 6, 103);
			levelData[12].setCommandRows(100, 3, 1300);
			levelData[13] = new Definition(5, 97, 126, 2);
			levelData[13].setGrid(1, 125, 31000, 0);
			levelData[14] = new Definition(6, 97, 121, 2);
			levelData[14].setCommandStride(120, 0);
			levelData[14].addEntry(new int[] {5, -1}, 16, 122);
			levelData[15] = new Definition(4, 97, 135, 2);
			levelData[15].addEntry(new int[] {5, -1}, 17, 136);
			levelData[15].setTextBlock(1, -1, 80000, 0x3e8);
			levelData[16] = new Definition(5, 161, 126, 2);
			levelData[16].setGrid(1, 125, 30000, 0);
			levelData[17] = new Definition(6, 161, 121, 2);
			levelData[17].setCommandStride(120, 0);
			levelData[17].addEntry(new int[] {5, -1}, 18, 122);
			levelData[17].addEntry(new int[] {5, -1}, 18, 123);
			levelData[18] = new Definition(3, 161, 130, 2);
			levelData[18].addEntry(new int[] {5, -1}, 19, 132);
			levelData[18].setSelection(1, 9, 85000, 0);
			levelData[18].setLimits(6, 7);
			levelData[19] = new Definition(5, 161, 133, 2);
			levelData[19].setGrid(1, 134, 30000, 0x4b0);
			levelData[19].setLimits(6, 7);
			Definition.setZTable(layout, 16, 17);
			levelData[20] = new Definition(2, 3, 99, 1);
			levelData[20].setLimits(2, 2);
			levelData[20].addEntry(new int[] {1, -1}, 7, 101);
			levelData[20].addEntry(new int[] {2, -1}, 8, 102);
			levelData[20].addEntry(new int[] {3, -1}, 9, 103);
			levelData[20].setCommandRows(100, 3, 5000);
			levelData[21] = new Definition(2, 5, 99, 1);
			levelData[21].addEntry(new int[] {1, -1}, 7, 101);
			levelData[21].addEntry(new int[] {2, -1}, 8, 102);
			levelData[21].addEntry(new int[] {3, -1}, 9, 103);
			levelData[21].setCommandRows(100, 3, 5200);
			levelData[22] = new Definition(2, 9, 99, 1);
			levelData[22].addEntry(new int[] {1, -1}, 7, 101);
			levelData[22].addEntry(new int[] {2, -1}, 8, 102);
			levelData[22].addEntry(new int[] {3, -1}, 9, 103);
			levelData[22].setCommandRows(100, 3, 5300);
			levelData[23] = new Definition(5, 97, 126, 2);
			levelData[23].setLimits(2, 2);
			levelData[23].setGrid(1, 125, 28000, 0);
			levelData[24] = new Definition(4, 97, 135, 2);
			levelData[24].addEntry(new int[] {5, -1}, 20, 136);
			levelData[24].setTextBlock(1, -1, 120000, 0);
			levelData[25] = new Definition(6, 97, 121, 2);
			levelData[25].setCommandStride(120, 0x1194);
			levelData[25].addEntry(new int[] {5, -1}, 21, 122);
			levelData[25].addEntry(new int[] {5, -1}, 21, 123);
			levelData[25].addEntry(new int[] {5, -1}, 21, 124);
			levelData[26] = new Definition(5, 161, 126, 2);
			levelData[26].setGrid(1, 125, 30000, 0);
			levelData[27] = new Definition(4, 161, 135, 2);
			levelData[27].addEntry(new int[] {5, -1}, 22, 136);
			levelData[27].setTextBlock(1, -1, 90000, 0);
			levelData[28] = new Definition(3, 161, 130, 2);
			levelData[28].addEntry(new int[] {5, -1}, 23, 132);
			levelData[28].setSelection(1, 11, 140000, 0);
			levelData[28].setLimits(6, 7);
			levelData[29] = new Definition(5, 161, 133, 2);
			levelData[29].setGrid(1, 134, 28000, 0);
			levelData[30] = new Definition(3, 161, 137, 2);
			levelData[30].addEntry(new int[] {5, -1}, 24, 139);
			levelData[30].setSelection(1, 11, 130000, 0x157c);
			Definition.setZTable(layout, 18, 19);
			levelData[31] = new Definition(2, 3, 99, 1);
			levelData[31].setLimits(3, 3);
			levelData[31].addEntry(new int[] {1, -1}, 10, 101);
			levelData[31].addEntry(new int[] {2, -1}, 11, 102);
			levelData[31].addEntry(new int[] {3, -1}, 12, 103);
			levelData[31].setCommandRows(100, 3, 6000);
			levelData[32] = new Definition(2, 5, 99, 1);
			levelData[32].addEntry(new int[] {1, -1}, 10, 101);
			levelData[32].addEntry(new int[] {2, -1}, 11, 102);
			levelData[32].addEntry(new int[] {3, -1}, 12, 103);
			levelData[32].setCommandRows(100, 3, 6000);
			levelData[33] = new Definition(2, 9, 99, 1);
			levelData[33].addEntry(new int[] {1, -1}, 10, 101);
			levelData[33].addEntry(new int[] {2, -1}, 11, 102);
			levelData[33].addEntry(new int[] {3, -1}, 12, 103);
			levelData[33].setCommandRows(100, 3, 6000);
			levelData[34] = new Definition(2, 17, 99, 1);
			levelData[34].addEntry(new int[] {1, -1}, 10, 101);
			levelData[34].addEntry(new int[] {2, -1}, 11, 102);
			levelData[34].addEntry(new int[] {3, -1}, 12, 103);
			levelData[34].setCommandRows(100, 3, 6000);
			levelData[35] = new Definition(5, 97, 126, 2);
			levelData[35].setLimits(3, 3);
			levelData[35].setGrid(1, 125, 30000, 0);
			levelData[36] = new Definition(3, 97, 130, 2);
			levelData[36].addEntry(new int[] {5, -1}, 25, 132);
			levelData[36].setSelection(1, 13, 0x2bf20, 0);
			levelData[37] = new Definition(4, 97, 135, 2);
			levelData[37].addEntry(new int[] {5, -1}, 26, 136);
			levelData[37].setTextBlock(1, -1, 90000, 0);
			levelData[38] = new Definition(5, 97, 133, 2);
			levelData[38].setGrid(1, 134, 0x88b8, 0);
			levelData[39] = new Definition(6, 97, 121, 2);
			levelData[39].setCommandStride(120, 90000);
			levelData[39].addEntry(new int[] {5, -1}, 27, 122);
			levelData[39].addEntry(new int[] {5, -1}, 28, 123);
			levelData[39].addEntry(new int[] {5, -1}, 29, 124);
		}
		// Definitions referenced by slotTable column 3 are entries 0, 1, 2, 12, 13 and 14.
		if (definitions == null) {
			definitions = new Definition[32];
			int[] layout2 = {4, -1};
			definitions[0] = new Definition(11, 3, 99, 3);
			definitions[0].setLimits(4, 2);
			definitions[0].addEntry(new int[] {5, -1}, 33, 160);
			definitions[0].charsPerLine = 6;
			definitions[1] = new Definition(11, 3, 99, 3);
			definitions[1].setLimits(4, 2);
			definitions[1].addEntry(new int[] {5, -1}, 33, 160);
			definitions[1].addEntry(new int[] {2, -1}, 34, 161);
			definitions[1].charsPerLine = 6;
			definitions[2] = new Definition(11, 3, 99, 3);
			definitions[2].setLimits(4, 2);
			definitions[2].addEntry(new int[] {5, -1}, 33, 160);
			definitions[2].addEntry(new int[] {2, -1}, 34, 161);
			definitions[2].addEntry(new int[] {3, -1}, 35, 162);
			definitions[2].charsPerLine = 6;
			definitions[3] = new Definition(11, 3, 99, 3);
			definitions[3].setLimits(4, 2);
			definitions[3].addEntry(new int[] {5, -1}, 36, 160);
			definitions[3].charsPerLine = 10;
			definitions[4] = new Definition(11, 3, 99, 3);
			definitions[4].setLimits(4, 2);
			definitions[4].addEntry(new int[] {5, -1}, 36, 160);
			definitions[4].addEntry(new int[] {2, -1}, 37, 161);
			definitions[4].charsPerLine = 10;
			definitions[5] = new Definition(11, 3, 99, 3);
			definitions[5].setLimits(4, 2);
			definitions[5].addEntry(new int[] {5, -1}, 36, 160);
			definitions[5].addEntry(new int[] {2, -1}, 37, 161);
			definitions[5].addEntry(new int[] {3, -1}, 38, 162);
			definitions[5].charsPerLine = 10;
			definitions[6] = new Definition(11, 3, 99, 3);
			definitions[6].setLimits(4, 2);
			definitions[6].addEntry(new int[] {5, -1}, 39, 160);
			definitions[6].charsPerLine = 15;
			definitions[7] = new Definition(11, 3, 99, 3);
			definitions[7].setLimits(4, 2);
			definitions[7].addEntry(new int[] {5, -1}, 39, 160);
			definitions[7].addEntry(new int[] {2, -1}, 40, 161);
			definitions[7].charsPerLine = 15;
			definitions[8] = new Definition(11, 3, 99, 3);
			definitions[8].setLimits(4, 2);
			definitions[8].addEntry(new int[] {5, -1}, 39, 160);
			definitions[8].addEntry(new int[] {2, -1}, 40, 161);
			definitions[8].addEntry(new int[] {3, -1}, 41, 162);
			definitions[8].charsPerLine = 15;
			definitions[9] = new Definition(11, 3, 99, 3);
			definitions[9].setLimits(4, 2);
			definitions[9].addEntry(new int[] {5, -1}, 42, 160);
			definitions[9].charsPerLine = 15;
			definitions[10] = new Definition(11, 3, 99, 3);
			definitions[10].setLimits(4, 2);
			definitions[10].addEntry(new int[] {5, -1}, 42, 160);
			definitions[10].addEntry(new int[] {2, -1}, 43, 161);
			definitions[10].charsPerLine = 15;
			definitions[11] = new Definition(11, 3, 99, 3);
			definitions[11].setLimits(4, 2);
			definitions[11].addEntry(new int[] {2, -1}, 42, 160);
			definitions[11].addEntry(new int[] {2, -1}, 43, 161);
			definitions[11].addEntry(new int[] {3, -1}, 44, 162);
			definitions[11].charsPerLine = 15;
			Definition.setZTable(layout2, 20, -1);
			definitions[12] = new Definition(8, 161, 0x9b, 0);
			definitions[12].lastCommand = 156;
			definitions[13] = new Definition(9, 161, 151, 3);
			definitions[13].setMaxWidth(152);
			definitions[14] = new Definition(10, 3, 101, 0);
			definitions[14].lastCommand = 100;
			definitions[15] = new Definition(10, 5, 101, 0);
			definitions[15].lastCommand = 100;
			Definition.setZTable(layout2, 21, -1);
			definitions[16] = new Definition(8, 161, 0x9b, 0);
			definitions[16].lastCommand = 156;
			definitions[17] = new Definition(9, 161, 151, 3);
			definitions[17].setMaxWidth(152);
			definitions[18] = new Definition(10, 3, 101, 0);
			definitions[18].lastCommand = 100;
			definitions[19] = new Definition(10, 5, 101, 0);
			definitions[19].lastCommand = 100;
			definitions[20] = new Definition(10, 5, 101, 0);
			definitions[20].lastCommand = 100;
			Definition.setZTable(layout2, 22, -1);
			definitions[21] = new Definition(8, 161, 0x9b, 0);
			definitions[21].lastCommand = 156;
			definitions[22] = new Definition(9, 161, 151, 3);
			definitions[22].setMaxWidth(152);
			definitions[23] = new Definition(10, 3, 101, 0);
			definitions[23].lastCommand = 100;
			definitions[24] = new Definition(10, 5, 101, 0);
			definitions[24].lastCommand = 100;
			definitions[25] = new Definition(10, 5, 101, 0);
			definitions[25].lastCommand = 100;
			Definition.setZTable(layout2, 23, -1);
			definitions[26] = new Definition(8, 161, 0x9b, 0);
			definitions[26].lastCommand = 156;
			definitions[27] = new Definition(9, 161, 151, 3);
			definitions[27].setMaxWidth(152);
			definitions[28] = new Definition(10, 3, 101, 0);
			definitions[28].lastCommand = 100;
			definitions[29] = new Definition(10, 5, 101, 0);
			definitions[29].lastCommand = 100;
			definitions[30] = new Definition(10, 5, 101, 0);
			definitions[30].lastCommand = 100;
			definitions[31] = new Definition(10, 5, 101, 0);
			definitions[31].lastCommand = 100;
		}
	}

	/**
	 * Type of the row under the active mode's cursor, or -1 when the cursor is out of range or the
	 * mode isn't 1 to 3.
	 */
	public static int getCurrentKind() {
		if (mode == 1 && entryIndex >= 0 && entryIndex < GameScreen.eventTable.length) return GameScreen.eventTable[entryIndex][0];
		if (mode == 2 && cursorIndex >= 0 && cursorIndex < GameScreen.eventTable.length) return GameScreen.eventTable[cursorIndex][0];
		if (mode == 3 && pendingEvent >= 0 && pendingEvent < GameScreen.slotTable.length) return GameScreen.slotTable[pendingEvent][0];
		return -1;
	}

	/**
	 * Column 1 of a playable row, used by update as the charge subtype.
	 */
	public static int getCurrentSubtype() {
		if (mode == 1 && getCurrentKind() == 0) return GameScreen.eventTable[entryIndex][1];
		if (mode == 2 && getCurrentKind() == 0) return GameScreen.eventTable[cursorIndex][1];
		if (mode == 3 && getCurrentKind() == 0) return GameScreen.slotTable[pendingEvent][1];
		return -1;
	}

	/**
	 * Maps column 3 into levelData in modes 1 and 2 and into definitions in mode 3; null for rows
	 * that aren't playable.
	 */
	public static Definition getCurrentObject() {
		if (mode == 1 && getCurrentKind() == 0) return levelData[GameScreen.eventTable[entryIndex][3]];
		if (mode == 2 && getCurrentKind() == 0) return levelData[GameScreen.eventTable[cursorIndex][3]];
		if (mode == 3 && getCurrentKind() == 0) return definitions[GameScreen.slotTable[pendingEvent][3]];
		return null;
	}

	/**
	 * -1 for a row that isn't playable, which no count branch in update matches.
	 */
	public static int getCurrentCount() {
		if (getCurrentKind() == 0) return getCurrentObject().count;
		return -1;
	}

	/**
	 * Column 4 of the current row, with no range check.
	 */
	public static int getCurrentHigh() {
		if (mode == 1) return GameScreen.eventTable[entryIndex][4];
		if (mode == 2) return GameScreen.eventTable[cursorIndex][4];
		if (mode == 3) return GameScreen.slotTable[pendingEvent][4];
		return -1;
	}

	/**
	 * Reads eventTable in every mode, using cursorIndex whenever mode isn't 1, so mode 3 also
	 * looks at eventTable. Example: 0x10 gives low nibble 0 and high nibble 1.
	 */
	public static int getCurrentLowNibble() {
		int index = mode != 1 ? cursorIndex : entryIndex;
		return GameScreen.eventTable[index][5] & 0xf;
	}

	public static int getCurrentHighNibble() {
		int index = mode != 1 ? cursorIndex : entryIndex;
		return (GameScreen.eventTable[index][5] & 0xf0) >> 4;
	}

	public static int getStatusIcon() {
		return getCurrentHighNibble();
	}

	/**
	 * For a type 2 row at cursorIndex, column 1; -1 otherwise. Row 7 {2, 3, 175, 0xf0} gives 3,
	 * text 175, width 0 and height 15.
	 */
	public static int getGroupStartX() {
		if (GameScreen.eventTable[cursorIndex][0] == 2) return GameScreen.eventTable[cursorIndex][1];
		return -1;
	}

	public static int getGroupOffset() {
		if (GameScreen.eventTable[cursorIndex][0] == 2) return GameScreen.eventTable[cursorIndex][2];
		return -1;
	}

	public static int getGroupWidth() {
		if (GameScreen.eventTable[cursorIndex][0] == 2) return GameScreen.eventTable[cursorIndex][3] & 0xf;
		return -1;
	}

	public static int getGroupHeight() {
		if (GameScreen.eventTable[cursorIndex][0] == 2) return (GameScreen.eventTable[cursorIndex][3] & 0xf0) >> 4;
		return -1;
	}

	/**
	 * The next row is returned when it is a type 2 row of step kind 2, 4 or 6.
	 */
	public static int findNextGroup() {
		if (cursorIndex != GameScreen.eventTable.length - 1 && GameScreen.eventTable[cursorIndex + 1][0] == 2
				&& (GameScreen.eventTable[cursorIndex + 1][1] == 2 || GameScreen.eventTable[cursorIndex + 1][1] == 4
						|| GameScreen.eventTable[cursorIndex + 1][1] == 6))
			return cursorIndex + 1;
		return -1;
	}

	/**
	 * The argument is passed as a step count to findLevelStepIndex, so it picks the n-th row of
	 * the current level. Type 2 rows of step kind 3 directly before that row open its group.
	 */
	public static int findGroupStart(int level) {
		int stepIndex = findLevelStepIndex(level);
		int start = -1;
		for (int prev = stepIndex - 1; prev >= 0 && GameScreen.eventTable[prev][0] == 2
				&& GameScreen.eventTable[prev][1] == 3; prev--)
			start = prev;
		if (start == -1) return stepIndex;
		return start;
	}

	/**
	 * First section row with that key; no match leaves matchIndex untouched and returns false.
	 */
	private static boolean findKindIndex(int key) {
		for (int idx = 0; idx < GameScreen.eventTable.length; idx++) {
			if (GameScreen.eventTable[idx][0] == 3 && GameScreen.eventTable[idx][1] == key) {
				matchIndex = idx;
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs atScriptEnd for the section keyed by the slotTable group. With groupIndex 0 the key 55
	 * selects row 1, which has no earlier section row, so the result is true.
	 */
	public static boolean checkSubSlot() {
		int savedIndex = matchIndex;
		findKindIndex(getSubParam());
		boolean done = atScriptEnd();
		matchIndex = savedIndex;
		return done;
	}

	/**
	 * True when the highest level of the keyed section is fully cleared; an unknown key checks the
	 * current section, and a section without levels gives -1 and so false.
	 */
	public static boolean hasCompletedUnit(int section) {
		int savedIndex = matchIndex;
		findKindIndex(section);
		boolean done = false;
		if (getLevelCompletion(getMaxLevel()) == 100) done = true;
		matchIndex = savedIndex;
		return done;
	}

	/**
	 * Columns 1 and 2 of the matched section row; row 12 gives 56 and 2000.
	 */
	public static int getMatchedParam() {
		return GameScreen.eventTable[matchIndex][1];
	}

	public static int getMatchedExtra() {
		return GameScreen.eventTable[matchIndex][2];
	}

	public static int getSubParam() {
		return GameScreen.slotTable[groupIndex][1];
	}

	public static void setLastValue(int value) {
		currentLevel = value;
	}

	/**
	 * The same pair resetLevel passes to setMessageIds and stores as the saved message ids.
	 */
	public static int getBaseLimit() {
		return 42;
	}

	public static int getTimeLimit() {
		return 1000;
	}

	/**
	 * startTime is the base of every round time, countdown and limit check.
	 */
	public static void captureRandomSeed() {
		startTime = Game.getGameClock();
	}

	/**
	 * With every entry set, applyDefinition's first-time unlock never runs.
	 */
	public static void loadLevelData() {
		for (int i = 0; i < Definition.levelDone.length; i++) Definition.levelDone[i] = true;
	}

	public static void resetFlags() {
		bonusScore += 1000;
	}

	/**
	 * Marks every playable row of both tables cleared; bonusScore ends as column 2 of the last
	 * section row, 2000 here.
	 */
	public static void addBonusScore() {
		if (cursorIndex == 0) seekNextSection(false);
		for (int idx = 0; idx < GameScreen.eventTable.length; idx++) {
			if (GameScreen.eventTable[idx][0] == 0) levelData[GameScreen.eventTable[idx][3]].cleared = true;
			else if (GameScreen.eventTable[idx][0] == 3) bonusScore = GameScreen.eventTable[idx][2];
		}
		for (int idx = 0; idx < GameScreen.slotTable.length; idx++) {
			if (GameScreen.slotTable[idx][0] == 0) definitions[GameScreen.slotTable[idx][3]].cleared = true;
		}
	}

	public final void captureView() {
		savedTopMsg = Game.topMessageId;
		savedBottomMsg = Game.bottomMessageId;
	}

	/**
	 * Key flags are cleared so a key held over from the previous screen doesn't act here.
	 */
	public final void applyView() {
		Game.setMessageIds(savedTopMsg, savedBottomMsg);
		Game.clearKeyFlags();
	}

	/**
	 * Frees the dash sheet, the map state, the units and Game's slots, and always returns true.
	 */
	public final boolean release() {
		dashSheet = null;
		MapController.reset();
		clearLevel();
		Game.releaseSlots();
		System.gc();
		return true;
	}

	/**
	 * instant picks 0 as the start value, otherwise 545; the game is saved before the state
	 * changes.
	 */
	public final void resume(boolean instant) {
		if (mode == 1) charge = baseScore;
		Game.resetBanner();
		if (instant) Game.startLevel = 0;
		else Game.startLevel = 545;
		Game.instance.saveGame();
		Game.changeState(5);
		Game.playMusic(0);
	}

	/**
	 * Puts the charge back to its level-start value; update calls it before ending a round with
	 * 14.
	 */
	private void saveCursor() {
		charge = baseScore;
	}

	/**
	 * The vector is created on first use, and a unit already present isn't added twice.
	 */
	public static void addListener(Unit unit) {
		if (entities == null) entities = new Vector();
		if (!entities.contains(unit)) entities.addElement(unit);
	}

	public static void removeListener(Unit unit) {
		if (entities != null) entities.removeElement(unit);
	}

	/**
	 * Places the unit on point 0 of the first map object of that type, facing point 1; nothing
	 * happens when the map has no such object.
	 */
	public static void moveSpriteTo(Unit unit, int type) {
		TileMap map = MapController.getMap();
		int object = map.findObjectOfType(type);
		if (object != -1) {
			int x = map.getTileCenterX(object, 0);
			int y = map.getTileCenterY(object, 0);
			int[] dir = {map.getTileCenterX(object, 1) - x, map.getTileCenterY(object, 1) - y};
			FixedMath.normalize(dir);
			unit.place(MapController.toMapX(x), MapController.toMapY(y), dir[0], dir[1]);
		}
	}

	/**
	 * Shows a text banner with a portrait: a positive value puts frame value - 1 on the left, a
	 * negative one frame -value - 1 on the right. Example: stepTable row {185, 1} shows frame 0 on
	 * the left. Value 0, or no portrait sprites, gives a centred banner instead.
	 */
	private static void drawUnit(int textId, int value) {
		int abs = value < 0 ? -value : value;
		int x = barX >> 5;
		int width = barX - (x << 1);
		int y = baseY + (screenHeight >> 4);
		int frame = abs - 1;
		if (Definition.portraitSprites != null && value != 0) {
			int iconWidth = Definition.portraitSprites.getFrameWidth(frame) + 1;
			int iconX;
			if (value >= 0) {
				iconX = 0;
				Game.showBannerMessage(Game.getString(textId), x, y, width, 1, iconWidth, 0, width - iconWidth, 2000);
			} else {
				iconX = width - iconWidth;
				Game.showBannerMessage(Game.getString(textId), x, y, width, 1, 0, 0, width - iconWidth, 2000);
			}
			Game.showIconBanner(frame, iconX, 0);
			return;
		}
		Game.showCenteredBanner(Game.getString(textId), drawX, baseY + (screenHeight >> 2), focusRow, 2000);
	}

	/**
	 * The banner stays until handleInput's key 1 dismisses it, which also restarts the stopped
	 * clock.
	 */
	public static void startLevel(int textId, int value) {
		drawUnit(textId, value);
		Game.setBannerSticky(true);
		Game.setMessageIds(34, 1000);
		Game.setClockRunning(false);
	}

	/**
	 * Walks route -2 from its last point back and spawns a chaser with route id 40 at the first
	 * point off screen; false when every point is on screen or the route is empty.
	 */
	public final boolean spawnPendingChaser() {
		for (int i = MapController.routeLength(-2) - 1; i >= 0; i--) {
			int x = MapController.pointToMapX(-2, i);
			int y = MapController.pointToMapY(-2, i);
			if (!MapController.isOnScreen(x, y, 15)) {
				return queueSlot(40, x, y, 0, 0, 0);
			}
		}
		return false;
	}

	/**
	 * Level 3 alternates between 0 and 2 over a 333 ms cycle. Example: clock 1000 gives 1000 % 333
	 * = 1, so 0; clock 1200 gives 201, and 402 >= 333, so 2.
	 */
	private static int statIconOffset(int level) {
		if (level == 3) {
			long ms = Game.getGameClock() % 333L;
			if (ms * 2L >= 333L) level = 2;
			else level = 0;
		}
		return level;
	}
}
