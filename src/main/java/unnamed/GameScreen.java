package unnamed;

public final class GameScreen {
	// Rows of both tables: [0] row type (0 = unit, 2 = prefix step, 3 = section start), [2] level or kind, [3] definition index, [4] parameter
	public static final int[][] eventTable;
	public static final int[][] slotTable;
	public static int screenHeight;
	public static int pendingEvent;
	public static int baseY;
	public static int messageY;
	public static int drawX;
	public static int centerY;
	public static int focusRow;
	public static int startTime;
	public static int lastTick;
	public static int flags;
	public static int anchor;
	public static int cursor;
	public static int difficulty = 2;
	public static int frameCounter;
	public static int barBottom;
	public static int musicSet;
	public static int mode;
	public static int cursorIndex;
	public static int matchIndex;
	public static int currentLevel;
	public static int bonusScore;
	public static int charge;
	public static Definition[] levelData;
	public static boolean dirty2;
	public static boolean isReady;
	public static boolean extraDone;
	public static int activeLevel;
	public static int groupIndex;
	public static Definition[] definitions;
	public static int entryIndex;
	public static int posX;
	public SpriteSheet canvas;
	public Cursor player;
	public Slot[] enemies;
	public Slot[] enemies2;

	public static boolean isUnitDone(int index, int kind) {
		int count = 0;
		for (int idx = groupIndex + 1; idx < GameScreen.slotTable.length; idx++) {
			if (GameScreen.slotTable[idx][0] == 0 && GameScreen.slotTable[idx][2] == kind) {
				if (++count == index) return GameScreen.definitions[GameScreen.slotTable[idx][3]].cleared;
			} else if (GameScreen.slotTable[idx][0] == 3) break;
		}
		return false;
	}

	public static int getUnitLevel(int index, int kind) {
		int count = 0;
		for (int idx = groupIndex + 1; idx < GameScreen.slotTable.length; idx++) {
			if (GameScreen.slotTable[idx][0] == 0 && GameScreen.slotTable[idx][2] == kind) {
				if (++count == index) return GameScreen.definitions[GameScreen.slotTable[idx][3]].screenId;
			} else if (GameScreen.slotTable[idx][0] == 3) break;
		}
		return -1;
	}

	public static int findUnitIndex(int index, int kind) {
		int count = 0;
		for (int idx = groupIndex + 1; idx < GameScreen.slotTable.length; idx++) {
			if (GameScreen.slotTable[idx][0] == 0 && GameScreen.slotTable[idx][2] == kind) {
				if (++count == index) return idx;
			} else if (GameScreen.slotTable[idx][0] == 3) break;
		}
		return -1;
	}

	public static int getUnitParam(int index) {
		int count = 0;
		for (int idx = groupIndex + 1; idx < GameScreen.slotTable.length; idx++) {
			if (GameScreen.slotTable[idx][0] == 0 && GameScreen.slotTable[idx][2] == 2) {
				if (++count == index) return GameScreen.slotTable[idx][4];
			} else if (GameScreen.slotTable[idx][0] == 3) break;
		}
		return -1;
	}

	public static int getStepParam(int step) {
		int count = 0;
		for (int idx = matchIndex + 1; idx < GameScreen.eventTable.length; idx++) {
			if (GameScreen.eventTable[idx][0] == 0 && GameScreen.eventTable[idx][2] == 0) {
				if (++count == step) return GameScreen.eventTable[idx][4];
			} else if (GameScreen.eventTable[idx][0] == 3) break;
		}
		return -1;
	}

	public static int findStepIndex(int step) {
		int count = 0;
		for (int index = matchIndex + 1; index < GameScreen.eventTable.length; index++) {
			if (GameScreen.eventTable[index][0] == 0 && GameScreen.eventTable[index][2] == 0) {
				if (++count == step) return index;
			} else if (GameScreen.eventTable[index][0] == 3) break;
		}
		return -1;
	}

	public static int findLevelStepIndex(int step) {
		int count = 0;
		for (int index = matchIndex + 1; index < GameScreen.eventTable.length; index++) {
			if (GameScreen.eventTable[index][0] == 0 && GameScreen.eventTable[index][2] == currentLevel) {
				if (++count == step) return index;
			} else if (GameScreen.eventTable[index][0] == 3) break;
		}
		return -1;
	}

	public static boolean atScriptEnd() {
		boolean bool = false;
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
						if (firstPrefix == -1) target = idx;
						else if (cursorIndex >= firstPrefix && cursorIndex < idx) target = cursorIndex + 1;
						else target = firstPrefix;
						break;
					}
				} else if (GameScreen.eventTable[idx][0] == 3) break;
			}
			if (target == -1) bool = true;
			seekNextSection(false);
			return bool;
		}
		return true;
	}

	public static int findActionIndex(int skip, boolean noPrefix) {
		int firstPrefix = -1;
		int idx;
		if (skip == -1) idx = matchIndex;
		else idx = 0;
		for (/**/; idx < GameScreen.eventTable.length; idx++) {
			if (GameScreen.eventTable[idx][0] == 0 && GameScreen.eventTable[idx][2] == -1) {
				if (skip <= 0) {
					if (!noPrefix) for (int prev = idx - 1; prev >= 0 && GameScreen.eventTable[prev][0] == 2
							&& (GameScreen.eventTable[prev][1] == 1
									|| GameScreen.eventTable[prev][1] == 5); prev--)
						firstPrefix = prev;
					if (firstPrefix != -1) {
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

	public static int nextActionTarget() {
		int lastTrailing = -1;
		int groupStart = findGroupStart(1);
		int lastUnit = findLevelStepIndex(countLevelUnits());
		for (int idx = lastUnit + 1; idx < GameScreen.eventTable.length && GameScreen.eventTable[idx][0] == 2
				&& GameScreen.eventTable[idx][1] == 4; idx++)
			lastTrailing = idx;
		int groupEnd;
		if (lastTrailing != -1) groupEnd = lastTrailing;
		else groupEnd = lastUnit;
		if (cursorIndex != GameScreen.eventTable.length - 1 && cursorIndex != groupEnd) {
			if (cursorIndex >= groupStart && cursorIndex < groupEnd) return cursorIndex + 1;
			if (GameScreen.getLevelCompletion(GameScreen.currentLevel) == 100) return groupStart;
			for (int unit = 1; unit <= countLevelUnits(); unit++) {
				if (!GameScreen.levelData[GameScreen.eventTable[findLevelStepIndex(unit)][3]].cleared) return findGroupStart(unit);
			}
		}
		return -1;
	}

	public static int findSkipTarget() {
		int lastCleared = 0;
		for (int idx = 0; idx < GameScreen.eventTable.length; idx++) {
			if (GameScreen.eventTable[idx][0] == 0 && GameScreen.eventTable[idx][2] == -1) {
				if (!GameScreen.levelData[GameScreen.eventTable[idx][3]].cleared) break;
				lastCleared = idx;
			}
		}
		int sectionStart = lastCleared;
		while (sectionStart < GameScreen.eventTable.length && GameScreen.eventTable[sectionStart][0] != 3) sectionStart++;
		if (sectionStart >= GameScreen.eventTable.length) {
			// no section start after it: take the one before it, or -1
			sectionStart = lastCleared;
			while (sectionStart >= 0 && GameScreen.eventTable[sectionStart][0] != 3) sectionStart--;
		}
		int first = sectionStart + 1;
		int last = first;
		for (int idx = first; idx < GameScreen.eventTable.length && GameScreen.eventTable[idx][0] == 0
				&& GameScreen.eventTable[idx][2] == 0; idx++)
			last = idx;
		if (posX + 1 > first && posX + 1 <= last) return posX + 1;
		return first;
	}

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

	public static int findFirstPendingIndex() {
		for (int index = matchIndex + 1; index < GameScreen.eventTable.length; index++) {
			if (GameScreen.eventTable[index][0] == 0 && GameScreen.eventTable[index][2] == 0) {
				if (!GameScreen.levelData[GameScreen.eventTable[index][3]].cleared) return index;
			} else if (GameScreen.eventTable[index][0] == 3) break;
		}
		return -1;
	}

	public static boolean hasClearedAction(int section) {
		boolean found = false;
		int savedIndex = matchIndex;
		findKindIndex(section);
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

	public static int countStepUnits() {
		int i = 0;
		for (int idx = matchIndex + 1; idx < GameScreen.eventTable.length; idx++) {
			if (GameScreen.eventTable[idx][0] == 0 && GameScreen.eventTable[idx][2] == 0) i++;
			else if (GameScreen.eventTable[idx][0] == 3) break;
		}
		return i;
	}

	public static int countSubUnits() {
		int i = 0;
		for (int idx = groupIndex + 1; idx < GameScreen.slotTable.length; idx++) {
			if (GameScreen.slotTable[idx][0] == 0 && GameScreen.slotTable[idx][2] == 2) i++;
			else if (GameScreen.slotTable[idx][0] == 3) break;
		}
		return i;
	}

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
			return 100 * cleared / total;
		}
		return -1;
	}

	private void endRound(int event, int messageId) {
		if (event == 12) {
			int delay;
			if (mode != 2) delay = 71;
			else delay = 1000;
			Engine.scheduleState(34, delay);
			if ((flags & 0x80) == 0) {
				int[] timeLimits = new int[5];
				timeLimits[0] = 120000;
				timeLimits[1] = 240000;
				timeLimits[2] = 480000;
				timeLimits[3] = 960000;
				timeLimits[4] = 1920000;
				int limitIndex = (flags & 0xf) - 1;
				int elapsed = Engine.currentTime() - startTime;
				// bonus for the time left, reduced by the player's levels
				if (elapsed <= timeLimits[limitIndex]) Engine.score = (timeLimits[limitIndex] - elapsed) * (9 - (Engine.gameScreen.player.powerLevel + Engine.gameScreen.player.speedLevel + Engine.gameScreen.player.rangeLevel)) / 100 + Engine.score;
			}
			Definition current = getCurrentObject();
			if (mode == 1) posX = entryIndex;
			else if (mode == 2) {
				current.cleared = true;
				bonusScore += current.bonus;
				if (charge > 75) charge = 75;
			} else if (mode == 3) current.cleared = true;
			anchor = event;
		} else if (event == 13 || event == 14) {
			Engine.scheduleState(34, 71);
			anchor = event;
		}
		lastTick = Engine.currentTime();
		Engine.showMessage(Engine.getText(messageId), drawX, baseY + (GameScreen.screenHeight >> 2), focusRow, 7000);
		boolean single;
		if (getCurrentCount() != 1 && getCurrentCount() != 0) single = false;
		else single = true;
		if (!single) {
			if (enemies2 != null) for (int idx = 0; idx < enemies2.length; idx++) {
				enemies2[idx].stateDone = 1;
				enemies2[idx].setTarget(-15, -1, 0, false);
			}
			if (getCurrentCount() == 4 && enemies != null) for (int idx = 0; idx < enemies.length; idx++) {
				enemies[idx].stateDone = 1;
				enemies[idx].setTarget(-15, -1, 0, false);
			}
		}
	}
}
