/*
 * Runs one stage as a frame-driven state machine whose phase lives in the static `counter`, with
 * run data in static fields and the actors in instance arrays. `update()` runs each frame. It
 * advances dialog timers and simulates the board and sprites while `counter` is 11 to 14, and
 * builds up coins over time. It then steps the phase: 9 shows a hint, 10 counts down, 11 tests win
 * and loss, 12 to 14 let the end motion run, and 15 restarts. Phase 1 runs an intro sequence
 * driven by `bankIndex` and `delayTable`, and phase 5 waits for the map track. `updateState()`
 * enters an end state, and `handleKey()` sets the `forceNext` and `forceSkip` overrides that the
 * outcome tests read.
 */
package unnamed;

// Game state machine
public final class LookupTables {

	/**
	 * Rows are read as pairs `{eid, tx}` at `channelCount`. A row whose first value is 0 ends an
	 * intro segment, and any other row is passed to `drawSlot`.
	 */
	private static final int[][] delayTable;
	public static int activeCount;
	public static int bufferLength;
	public static int baseLine;
	public static int bannerX;
	public static int bannerWidth;
	public static boolean finished;
	/**
	 * Start timestamp written by `markStart()`. Every elapsed-time test computes `getGameTime() -
	 * offsetX`.
	 */
	public static int offsetX;
	/**
	 * Time of the most recent `updateState()` call.
	 */
	public static int stateTime;
	public static int flagBits;
	/**
	 * The low nibble picks the time-bonus tier, 1 to 5, and indexes `timeLimits` as nibble minus
	 * 1. Bit 0x80 turns the bonus off.
	 */
	public static int stageFlags;
	/**
	 * Phase value tested throughout `update()`. `updateState()` sets it to 12, 13 or 14.
	 */
	public static int counter;
	/**
	 * Intro sub-step, read only while `counter` is 1.
	 */
	public static int bankIndex;
	/**
	 * Row index into `delayTable`. It is not reset between intro segments, so segments sit one
	 * after another in the table, separated by zero rows. Case 1 resets it to 0 to replay from the
	 * top.
	 */
	public static int channelCount;
	public static boolean debugMode;
	/**
	 * Countdown value for phase 10. It is decremented only on frames when no dialog is visible,
	 * and it must fall below 0 before play starts.
	 */
	public static int energyLevel;
	public static int blockCursor;
	public static int rowCursor;
	/**
	 * Mode 1, 2 or 3, which selects the win rules in phase 11 and the rewards in `updateState()`.
	 */
	public static int itemCursor;
	public static int count;
	public static int clock;
	public static int anchor;
	public static int bonus;
	/**
	 * Capped at 100 by the passive gain. Case 2 of `updateState()` lowers it to 75 on a win, and
	 * one `handleKey` code sets it to 100.
	 */
	public static int coinCount;
	public static MenuScreen[] enemyTemplates;
	public static boolean hintShown;
	public static boolean helpShown;
	public static boolean stageHintShown;
	public static int gainValue;
	public static int hitCount;
	public static MenuScreen[] bulletTemplates;
	public static int currentLevel;
	public static int unlockedLevel;
	/**
	 * Measured time or lap time of the last timed run, stored together with `limit`, the record it
	 * was compared against.
	 */
	public static int yOffset;
	public static int limit;

	/**
	 * While true, passive coin gain in `update()` is suspended.
	 */
	private boolean hasFocus;
	/**
	 * Time of the last passive coin. When it is -1, the next frame only records the time and
	 * awards nothing.
	 */
	private int focusIndex;
	private Label itemState;
	public boolean hasPending;
	public boolean forceNext;
	public boolean forceSkip;
	public int cursorY;
	public int dirty;
	public HitCounterSprite board;
	public boolean paused;
	public Actor[] enemies;
	public Actor[] allies;
	public Actor[] auxSprites;
	public int activeCount2;
	/**
	 * Set to the current item's `marginTop` when coins reach 100, because `marginTop - health +
	 * health` equals `marginTop`. It is then clamped to that value.
	 */
	public int health;
	/**
	 * When it is non-null, the camera follows it instead of `board` during play.
	 */
	public GameSprite overlay;

	public static void markStart() {
		// Must be called when play begins, which phase 10 does after the countdown. Otherwise
		// every elapsed-time and time-bonus test measures from an older moment.
		offsetX = GameCanvas.getGameTime();
	}

	// Key input
	public final void handleKey(int key) {
		if (key == 9464) {
			forceNext = true;
		}
		if (key == 3384) {
			forceSkip = true;
		}
		if (key == 6272) {
			hasPending = !hasPending;
		}
		if (key == 2677) {
			coinCount = 100;
		}
		if (key == 3739) {
			hasFocus = !hasFocus;
		}
		// The `board` null check keeps this code from failing before a board exists.
		if (key == 4278 && board != null) {
			board.pendingReset = !board.pendingReset;
		}
		if (key == 6226) {
			MapCanvas.lockCamera = !MapCanvas.lockCamera;
		}
		if (key == 7226) {
			selectFirstEnabled(enemies);
		}
		if (key == 9999) {
			selectFirstEnabled(auxSprites);
		}
		if (key == 7777) {
			selectFirstEnabled(allies);
		}
	}

	/**
	 * Only states 12, 13 and 14 change `counter`. Any other state still shows the banner for
	 * `messageId` and may start the end motions.
	 */
	private void updateState(int state, int messageId) {
		if (state == 12) {
			int music;
			if (itemCursor != 2) {
				music = 71;
			} else {
				music = 1000;
			}
			GameCanvas.setTitleIds(34, music);
			// Time bonus for finishing under the tier's limit
			if ((stageFlags & 0x80) == 0) {
				// Example: stageFlags 0x02 gives tier index 1 and limit 240000. With elapsed
				// 200000 and upgrades summing to 3, the bonus is 40000 * 6 / 100 = 2400.
				int[] timeLimits = new int[] { 120000, 240000, 480000, 960000, 1920000 };
				int tier = (stageFlags & 0xf) - 1;
				int elapsed = GameCanvas.getGameTime() - offsetX;
				if (elapsed <= timeLimits[tier]) {
					GameCanvas.score = (timeLimits[tier] - elapsed)
							* (9 - (GameCanvas.player.upgrades.first + GameCanvas.player.upgrades.second
									+ GameCanvas.player.upgrades.third))
							/ 100 + GameCanvas.score;
				}
			}
			// Rewards depend on the mode. Mode 1 unlocks the current level, mode 2 marks the item
			// cleared, adds its reward to `bonus` and caps coins at 75, and mode 3 only marks it
			// cleared.
			MenuScreen item = currentItem();
			if (itemCursor != 1) {
				if (itemCursor != 2) {
					if (itemCursor == 3) {
						item.cleared = true;
					}
				} else {
					item.cleared = true;
					bonus += item.reward;
					if (coinCount > 75) {
						coinCount = 75;
					}
				}
			} else {
				unlockedLevel = currentLevel;
			}
			counter = state;
		} else if (state == 13 || state == 14) {
			GameCanvas.setTitleIds(34, 71);
			counter = state;
		}
		stateTime = GameCanvas.getGameTime();
		// The banner is placed at `bannerX` with its y a quarter of `bufferLength` below
		// `baseLine`, and it is shown with duration 7000.
		GameCanvas.showBanner(GameCanvas.readString(messageId), bannerX, baseLine + (bufferLength >> 2), bannerWidth, 7000);
		int frozen;
		// In item states 0 and 1 the actors are left alone. In every other state the side actors
		// get the -15 motion, and enemies get it too only in state 4.
		if (currentState() != 1 && currentState() != 0) {
			frozen = 0;
		} else {
			frozen = 1;
		}
		if (frozen == 0) {
			if (auxSprites != null) {
				for (int k = 0; k < auxSprites.length; k++) {
					auxSprites[k].stepCount = 1;
					auxSprites[k].applyMotion(-15, -1, 0, false);
				}
			}
			if (currentState() == 4 && enemies != null) {
				for (int k = 0; k < enemies.length; k++) {
					enemies[k].stepCount = 1;
					enemies[k].applyMotion(-15, -1, 0, false);
				}
			}
		}
	}

	// Per-frame simulation
	public final void update() {
		// Reset every frame before anything can count into it.
		activeCount2 = 0;
		// Dialog timers stop during the hint phase and the end states, so dialogs shown there do
		// not time out on their own.
		if (counter != 12 && counter != 13 && counter != 14 && counter != 9) {
			GameCanvas.updateDialogTimers();
		}

		// Simulation order: map, board, sprites, collisions, ranks, then the camera, so the camera
		// centers on positions after this frame's collisions.
		if (counter == 11 || counter == 12 || counter == 13 || counter == 14) {
			if (!GameCanvas.isDialogSticky()) {
				int dt = GameCanvas.getFrameDelta();
				MapCanvas.updateMap();
				board.onTick(dt);
				updateSprites(dt);
				checkCollisions(board, dt);
				updateRanks();
				MapCanvas.centerCamera(overlay != null ? overlay : board, false);
				if (itemState != null) {
					itemState.setVisible(false);
				}
			}
		}

		// Passive coin gain over time
		if ((itemCursor == 1 || itemCursor == 2) && !hasFocus) {
			int id = currentSubtype();
			if ((id & 0x80) != 0) {
				int t = GameCanvas.getGameTime();
				if (focusIndex != -1) {
					int passive;
					int fire;
					int hitInt;
					switch (id) {
						case 129:
							fire = 1;
							passive = 1;
							hitInt = 5000;
							break;
						case 130:
							passive = 2;
							fire = 2;
							hitInt = 4000;
							break;
						case 131:
							passive = 2;
							hitInt = 3000;
							fire = 2;
							break;
						case 132:
							fire = 1;
							hitInt = 2000;
							passive = 1;
							break;
						default:
							fire = 0;
							passive = 0;
							hitInt = 0;
							break;
					}
					if (t - focusIndex >= hitInt) {
						++coinCount;
						focusIndex = t;
					}
					if (board.boosting) {
						coinCount += fire;
					}
					if (board.slowing) {
						coinCount += passive;
					}
					if (coinCount > 100) {
						coinCount = 100;
					}
					// `finished` latches, so the jingle, the health refill and the pause in state
					// 2 happen once per run.
					if (!finished && coinCount == 100) {
						GameCanvas.playMusicTrack(5, 1 | GameCanvas.tickModulus, false);
						health = currentItem().marginTop - health + health;
						if (health > currentItem().marginTop) {
							health = currentItem().marginTop;
						}
						finished = true;
						if (currentState() == 2) {
							paused = true;
						}
					}
				} else {
					focusIndex = t;
				}
			}
		}

		// Phase state machine
		phase: {
			// This method never sets the three hint flags. The phase leaves 9 only when all three
			// conditions are false, and until then it re-shows text 308 whenever no dialog is
			// visible.
			if (counter == 9) {
				int state = currentState();
				boolean firstTime = itemCursor == 1 && !hintShown;
				boolean bossIntro = itemCursor == 2 && state == 2 && !helpShown;
				boolean bossState = itemCursor == 2
						&& (state == 3 || state == 5 || state == 4 || state == 6) && !stageHintShown;
				if (firstTime || bossIntro || bossState) {
					if (!GameCanvas.isDialogVisible()) {
						GameCanvas.setTitleIds(34, 1000);
						String msg = GameCanvas.readString(308);
						int w = activeCount - 10;
						// Text block height is lines * (lineHeight + 3) - 3, centered vertically
						// in `footerY`. For example, 3 lines at lineHeight 12 give 42, and footerY
						// 200 gives hy = 79.
						int th = GameCanvas.wrapLines(msg, 5, 5 + w).length * (GameCanvas.lineHeight + 3) - 3;
						int hy = (GameCanvas.footerY - th) / 2;
						if (msg != null) {
							GameCanvas.showScrollText(msg, 5, hy, w, 1000);
						}
					}
				} else {
					counter = 10;
				}
			} else if (counter == 10) {
				// In item state 2, the item's `rowsPerPage` is applied as the palette for the
				// board and every enemy before ranks are computed.
				if (currentState() == 2) {
					int palette = currentItem().rowsPerPage;
					board.setPalette(palette);
					for (int li = 0; li < enemies.length; ++li) {
						enemies[li].setPalette(palette);
					}
					updateRanks();
				}
				if (itemState != null) {
					itemState.setVisible(false);
				}
				// Countdown before the stage starts
				if (!GameCanvas.isDialogVisible()) {
					--energyLevel;
					if (energyLevel >= 0) {
						int st = currentState();
						// Item states other than 2, 8, 9 and 10 skip the numbers, so only the
						// final string 326 appears.
						if (st != 2 && st != 8 && st != 9 && st != 10) {
							energyLevel = 0;
						}
						// `eid` becomes a left margin of `activeCount` / 16 and `tx` the width
						// left after two such margins. For example, 240 gives 15 and 210.
						int eid = activeCount >> 4;
						int tx = activeCount - (eid << 1);
						int ty = baseLine + (bufferLength >> 4);
						String cstr;
						// Example with `energyLevel` 3: the frames show "2", then "1", then string
						// 326. The next decrement reaches -1, which switches to phase 11 and
						// stamps the start time.
						if (energyLevel > 0) {
							cstr = "" + energyLevel;
							GameCanvas.playMusicTrack(1, energyLevel + 1 | GameCanvas.tickModulus, false);
						} else {
							cstr = GameCanvas.readString(326);
							GameCanvas.playMusicTrack(2, 1 | GameCanvas.tickModulus, false);
						}
						GameCanvas.showScrollText(cstr, eid, ty, tx, 1000);
					} else {
						counter = 11;
						markStart();
					}
				}
			} else if (counter == 11) {
				if (!GameCanvas.isDialogSticky() && counter == 11) {
					// Mode 1 goes straight to the shared outcome tests. Mode 2 handles item states
					// 0 and 1 here and mode 3 handles state 11 here, and their other states fall
					// through to the shared tests. Any other mode runs no tests.
					switch (itemCursor) {
						case 1:
							break;
						case 2: {
							int st = currentState();
							if (st != 0) {
								if (st == 1) {
									if (enemies != null) {
										boolean allCanAct = true;
										boolean anyDone = false;
										// If all enemies can act, the result is a win (12, message
										// 82). Otherwise, if any enemy is done, it is a loss (13,
										// message 83), and if neither holds the phase keeps
										// waiting.
										for (int k = 0, n = enemies.length; k < n; ++k) {
											if (enemies[k].done) {
												anyDone = true;
											}
											if (!enemies[k].canAct) {
												allCanAct = false;
											}
										}
										int retId;
										int nextState;
										if (!allCanAct && !forceNext) {
											if (!anyDone && !forceSkip) {
												break phase;
											}
											retId = 83;
											nextState = 13;
										} else {
											retId = 82;
											nextState = 12;
										}
										updateState(nextState, retId);
									}
									break phase;
								}
								break;
							}
							// `board.done` is checked before `board.canAct`. A done board advances
							// the level, clears the coins and wins with 85, while an acting board
							// syncs coins and ends in 14 with 84.
							if (!board.done && !forceNext) {
								if (!board.canAct && !forceSkip) {
									break phase;
								}
								syncCoins();
								updateState(14, 84);
								break phase;
							}
							advanceLevel(false);
							coinCount = 0;
							updateState(12, 85);
							break phase;
						}
						case 3: {
							int st = currentState();
							MenuScreen cit = currentItem();
							if (st == 11) {
								if (enemies != null) {
									boolean anyDone = false;
									boolean allCanAct = true;
									for (int k = 0, n = enemies.length; k < n; ++k) {
										if (enemies[k].done) {
											anyDone = true;
										}
										if (!enemies[k].canAct) {
											allCanAct = false;
										}
									}
									if (!allCanAct && !forceNext) {
										if (anyDone || forceSkip) {
											updateState(13, 52);
										}
									} else {
										// Record attempt. If a record exists (`pendingLevel` is
										// non-zero) and `wt` reaches it, the run loses. Otherwise
										// the new time becomes the record, so a record of 0 always
										// lets the first run win.
										int wt = GameCanvas.getGameTime() - offsetX;
										yOffset = wt;
										limit = cit.pendingLevel;
										int retId;
										int nextState;
										if (wt >= cit.pendingLevel && cit.pendingLevel != 0 && !forceNext) {
											retId = 52;
											nextState = 13;
										} else {
											nextState = 12;
											cit.pendingLevel = wt;
											retId = 51;
										}
										updateState(nextState, retId);
									}
								}
								break phase;
							}
							break;
						}
						default:
							break phase;
					}

					// In the shared tests, each branch either sets `nextState` and `retId` and
					// breaks `outcome` to reach the single `updateState` call below, or calls
					// `updateState` itself and breaks `phase`.
					int st = currentState();
					int retId;
					int nextState;
					outcome: {
						if (st == 2) {
							// While `lockedIndex` is not -1, the run waits for `board.canAct`,
							// which ends in 14 after syncing coins. Once it is -1, `stance` 1 wins
							// and any other stance loses.
							if (board.lockedIndex != -1 && !forceNext) {
								if (!forceSkip) {
									if (!board.canAct) {
										break phase;
									}
									syncCoins();
									retId = 84;
									nextState = 14;
								} else {
									retId = 83;
									nextState = 13;
								}
							} else if (board.stance != 1 && !forceNext) {
								nextState = 13;
								retId = 83;
							} else {
								nextState = 12;
								retId = 82;
							}
						} else if (st == 5) {
							int elapsed = GameCanvas.getGameTime() - offsetX;
							// Charging wins. Otherwise the run waits until the item's `timeLimit`
							// has passed, then ends in 14 when `currentFlagsHigh()` is 2, or in 13
							// with message 325.
							if (!board.isCharging && !forceNext) {
								if (elapsed <= currentItem().timeLimit && !forceSkip) {
									break phase;
								}
								if (currentFlagsHigh() == 2) {
									retId = 84;
									syncCoins();
									nextState = 14;
								} else {
									retId = 325;
									nextState = 13;
								}
							} else {
								retId = 86;
								nextState = 12;
							}
						} else if (st == 6) {
							if (!board.blocked && !forceNext) {
								if (enemies != null) {
									int ai = 0;
									// The first blocked enemy ends the run, and with `forceSkip`
									// the first enemy is enough. If `enemies` is null or no enemy
									// is blocked, the phase waits.
									while (ai < enemies.length) {
										if (!enemies[ai].blocked && !forceSkip) {
											ai++;
											continue;
										}
										if (currentFlagsHigh() == 2) {
											syncCoins();
											retId = 83;
											nextState = 14;
											break outcome;
										}
										nextState = 13;
										retId = 83;
										break outcome;
									}
								}
								break phase;
							}
							retId = 86;
							nextState = 12;
						} else if (st == 3) {
							if (enemies != null) {
								boolean allCanAct = true;
								for (int ai = 0; ai < enemies.length; ++ai) {
									if (!enemies[ai].canAct) {
										allCanAct = false;
										break;
									}
								}
								if (allCanAct || forceNext) {
									updateState(12, 86);
									break phase;
								}
								MenuScreen cit = currentItem();
								// With `contentHeight` 2, the run is lost once every enemy has
								// `stepCount` 1. With `contentHeight` 1, it is lost once the time
								// limit passes. Any other value never loses here.
								if (cit.contentHeight == 2) {
									boolean allStepped = true;
									for (int ai = 0; ai < enemies.length; ++ai) {
										if (enemies[ai].stepCount != 1) {
											allStepped = false;
											break;
										}
									}
									if (allStepped || forceSkip) {
										if (currentFlagsHigh() == 2) {
											syncCoins();
											updateState(14, 84);
										} else {
											updateState(13, 83);
										}
									}
								} else if (cit.contentHeight == 1
										&& (GameCanvas.getGameTime() - offsetX > currentItem().timeLimit || forceSkip)) {
									if (currentFlagsHigh() == 2) {
										syncCoins();
										updateState(14, 84);
									} else {
										updateState(13, 325);
									}
								}
							}
							break phase;
						} else if (st == 4) {
							MenuScreen cit = currentItem();
							// With `maxTextWidth` 2, a stuck board wins. With 1, surviving past
							// the time limit wins. In both cases `board.canAct` is the losing
							// condition, and any other value runs no test.
							if (cit.maxTextWidth == 2) {
								if (board.stuck || forceNext) {
									nextState = 12;
									retId = 86;
								} else {
									if (!board.canAct && !forceSkip) {
										break phase;
									}
									if (currentFlagsHigh() != 2) {
										nextState = 13;
										retId = 83;
									} else {
										syncCoins();
										retId = 84;
										nextState = 14;
									}
								}
							} else if (cit.maxTextWidth == 1) {
								if (GameCanvas.getGameTime() - offsetX > currentItem().timeLimit || forceNext) {
									retId = 86;
									nextState = 12;
								} else {
									if (!board.canAct && !forceSkip) {
										break phase;
									}
									if (currentFlagsHigh() != 2) {
										retId = 83;
										nextState = 13;
									} else {
										syncCoins();
										retId = 84;
										nextState = 14;
									}
								}
							} else {
								break phase;
							}
						} else if (st == 8) {
							if (board.isCharging || forceNext) {
								MenuScreen cit = currentItem();
								int wt = GameCanvas.getGameTime() - offsetX;
								yOffset = wt;
								limit = cit.pendingLevel;
								// Racing against the clock: reaching the record loses. Note that
								// the new record is stored after `updateState`, which does not
								// read it.
								if (wt >= cit.pendingLevel && cit.pendingLevel != 0 && !forceNext) {
									updateState(13, 52);
									break phase;
								}
								updateState(12, 51);
								cit.pendingLevel = wt;
								break phase;
							}
							if (!forceSkip) {
								break phase;
							}
							retId = 52;
							nextState = 13;
						} else if (st == 10) {
							if (board.lockedIndex == -1 || forceNext) {
								MenuScreen cit = currentItem();
								// Same record rule as state 8, but it measures `board.lapTime`
								// instead of the clock.
								yOffset = board.lapTime;
								limit = cit.pendingLevel;
								if (board.lapTime >= cit.pendingLevel && cit.pendingLevel != 0 && !forceNext) {
									updateState(13, 52);
									break phase;
								}
								updateState(12, 51);
								cit.pendingLevel = board.lapTime;
								break phase;
							}
							if (!forceSkip) {
								break phase;
							}
							retId = 52;
							nextState = 13;
						} else if (st == 9) {
							int wt = GameCanvas.getGameTime() - offsetX;
							// Release the side actors one after another over time
							int[] releaseTimes = new int[] { 0, 30000, 60000 };
							int spawnCount = releaseTimes.length;
							if (auxSprites.length < spawnCount) {
								spawnCount = auxSprites.length;
							}
							for (int ai = 0; ai < spawnCount; ai++) {
								if (!auxSprites[ai].isActive() && wt >= releaseTimes[ai]) {
									auxSprites[ai].triggered = true;
									break;
								}
							}
							if (board.canAct || forceNext) {
								MenuScreen cit = currentItem();
								yOffset = wt;
								limit = cit.pendingLevel;
								// The comparison is reversed here. Finishing at or under the
								// record loses, so the record only grows. Example: with a record
								// of 90000, wt 60000 loses and wt 120000 wins and becomes the new
								// record.
								if (wt <= cit.pendingLevel && cit.pendingLevel != 0 && !forceNext) {
									updateState(13, 52);
								} else {
									updateState(12, 51);
									cit.pendingLevel = wt;
								}
								break phase;
							}
							if (!forceSkip) {
								break phase;
							}
							retId = 52;
							nextState = 13;
						} else {
							break phase;
						}
					}
					updateState(nextState, retId);
				}
			} else if (counter == 12) {
				// `debugMode` is cleared on the first frame of a win. In item state 0 the board
				// stops advancing after a win, but it keeps advancing after a loss (13 or 14).
				debugMode = false;
				if (currentState() != 0) {
					board.advance(GameCanvas.getFrameDelta());
				}
			} else if (counter == 13 || counter == 14) {
				board.advance(GameCanvas.getFrameDelta());
			} else if (counter == 15) {
				restart();
			}
		}

		// Begin / preview sequencer
		if (counter == 1) {
			int dt = GameCanvas.getFrameDelta();
			MapCanvas.updateMap();
			// Intro order: 0 goes to 2, which plays the table until a zero row, then 3, the
			// playable segment. From 3 it goes to 4, which waits for the enemy, then 5 and the
			// table again. Next comes 6 or 7, then 8 for the map track, and phase 11 follows. Case
			// 1 replays the intro after an enemy finishes first.
			switch (bankIndex) {
				case 0:
					bankIndex = 2;
					channelCount = 0;
					break;
				case 1:
					if (!GameCanvas.isDialogVisible()) {
						setupLevel();
						bankIndex = 2;
						channelCount = 0;
						board.init();
						drawTile(board, currentItem().selectedIndex);
						board.reset();
						board.attach(enemies[0], 2);
						if (enemies != null) {
							GameCanvas.showToast(1000);
							for (int i = 0; i < enemies.length; ++i) {
								enemies[i].init();
								enemies[i].done = false;
								drawTile(enemies[i], currentItem().rowBuffer[i]);
							}
						}
					} else {
						board.advance(dt);
					}
					board.onTick(dt);
					updateSprites(dt);
					checkCollisions(board, dt);
					MapCanvas.centerCamera(board, false);
					break;
				case 2:
				case 5:
				case 7:
					if (!GameCanvas.isDialogVisible() && !GameCanvas.isToastVisible()) {
						int eid = delayTable[channelCount][0];
						int tx = delayTable[channelCount][1];
						if (eid == 0) {
							if (bankIndex == 2) {
								board.reset();
								board.setTimer(0);
								board.animating = false;
								bankIndex = 3;
							}
							// Step 7 is tested before step 5, so that when a zero row moves 5 to 7
							// the setup for 7 does not also run in the same pass.
							if (bankIndex == 7) {
								if (auxSprites != null && auxSprites.length > 2) {
									auxSprites[1].applyMotion(-1, -1, 0, false);
									auxSprites[2].applyMotion(-1, -1, 0, false);
								}
								drawTile(board, 89);
								// `flagBits` is set to a different value before each of the two
								// map updates and is left at 70.
								flagBits = 258;
								MapCanvas.map.update(false, true);
								flagBits = 4;
								MapCanvas.map.update(true, true);
								flagBits = 70;
								board.attach(enemies[0], 0);
								board.reset();
								bankIndex = 8;
							}
							if (bankIndex == 5) {
								bankIndex = 7;
								if (auxSprites != null && auxSprites.length > 2) {
									bankIndex = 6;
									MapCanvas.followObject(52, 0);
									board.init();
									drawTile(board, 12);
									auxSprites[1].applyMotion(-1, 13, 0, false);
									auxSprites[2].applyMotion(-1, 14, 0, false);
									enemies[0].applyMotion(-1, -1, 0, false);
								}
							}
						} else {
							drawSlot(eid, tx);
						}
						++channelCount;
					}
					board.tick();
					if (auxSprites != null && auxSprites.length > 2) {
						auxSprites[1].tick();
						auxSprites[2].tick();
					}
					enemies[0].tick();
					break;
				case 3:
					board.onTick(dt);
					updateSprites(dt);
					checkCollisions(board, dt);
					MapCanvas.centerCamera(board, false);
					// If the board finishes first, the intro moves on. If an enemy finishes
					// instead, slot 67 is drawn and case 1 rebuilds the level and replays.
					if (board.done) {
						bankIndex = 5;
						if (enemies != null && enemies.length > 0) {
							bankIndex = 4;
							MapCanvas.followObject(51, 0);
							drawTile(enemies[0], 11);
							enemies[0].applyMotion(-1, 11, 0, false);
							enemies[0].setTimer(3600);
						}
						break;
					}
					if (enemies != null) {
						for (int i = 0; i < enemies.length; ++i) {
							if (enemies[i].done) {
								drawSlot(67, 2);
								bankIndex = 1;
							}
						}
					}
					break;
				case 4:
					if (enemies != null) {
						board.advance(dt);
						enemies[0].setTimer(3600);
						enemies[0].advance(dt);
						board.onTick(dt);
						updateSprites(dt);
						// Stays in step 4 until `enemies[0]` is boosting. If `enemies` is null, it
						// moves to step 5 at once.
						if (!enemies[0].boosting) {
							break;
						}
					}
					GameCanvas.showToast(1000);
					bankIndex = 5;
					break;
				case 6:
					board.animating = true;
					enemies[0].setTimer(0);
					enemies[0].animating = false;
					board.onTick(dt);
					updateSprites(dt);
					// Moves on only once both side actors have `remaining` below 10.
					if (auxSprites[1].remaining < 10 && auxSprites[2].remaining < 10) {
						GameCanvas.showToast(1000);
						bankIndex = 7;
					}
					break;
				case 8:
					if (MapCanvas.stepTrack()) {
						counter = 11;
						bankIndex = 9;
						debugMode = true;
						board.done = false;
					}
					break;
				default:
					counter = 11;
					board.done = false;
					break;
			}
			// `forceNext` skips straight to play from any intro step.
			if (forceNext) {
				counter = 11;
			}
		}

		// Waits until the map track finishes
		if (counter == 5) {
			MapCanvas.updateMap();
			checkCollisions(board, 0);
			if (MapCanvas.stepTrack()) {
				counter = 11;
			}
		}

		// The minimap is drawn every frame, whatever the phase.
		MapCanvas.drawMinimap(board, auxSprites, enemies);
	}
}
