/*
 * Builds the game's menu screens, resolves message ids into display text, ranks racers and moves a
 * scripted camera along a map path. Each menu builder calls setPointZero, addHeaderEntry and
 * queueActions, then any addMenuEntry calls, and ends with finishMenuBuild, though showInfoScreen
 * adds no entries and may skip setPointZero. chooseMessage writes composed text into the static
 * label and returns 999 in its place, so label must be read before the next composed id is
 * resolved. updateProgress advances a racer's checkpoint, lap, distance and node, and updatePlaces
 * ranks racers from those fields. updatePath and jumpToPathPoint share the static camera fields
 * cameraX2 and cameraY, clamp them to activeMap, and derive the map scroll offset from them.
 */
package unnamed;

public class Sprite {
	public static Sprite[] children2;
	public int finishPlace;
	public boolean dirty2;
	public static String label;
	public static int[]       buffer;
	private int               animTime;
	public static int cameraY;
	private short cellsWide;
	public static int elapsedTime;
	public int bestTime;
	public static Sprite activeMap;
	private static Sprite instance;
	private short mapHeight;
	public String[] labels;
	public int alphaLevel;
	public int pageCount;
	public int bestLap;
	public PatrolUnit[] actors;

	public int bodyCount;
	public static int baseY;
	public static int cameraX2;
	public static int viewWidth;
	public static int viewHeight;
	public static int frameStride;
	public Sprite parent2;
	public static int startTime;
	public static int frameCounter;
	public static int borderX;
	public static int actionIndex;
	public static int cursorX;
	public static int cursorY;
	public static int currentKind;
	public static int rank;
	public static boolean paused;
	public static int currentIndex2;
	public static boolean hintShown;
	public static final int[] angleTable;
	public static Sprite current;
	public static Sprite companion;
	private static final int[] lookupTable;
	private static final String[] mapNames = new String[]{
			"la", "la_spr", "santafe", "santafe_spr",
			"batonrouge", "batonrouge_spr", "miami", "miami_spr"};
	public static int count;
	
	public static final int[] speedTable;
	/**
	 * lastActionDx counts the flag-1 waypoints passed so far and indexes lookupTable for the next
	 * text line.
	 */
	private static int lastActionDx;
	/**
	 * lastActionY is the index of the waypoint the path cursor is heading to.
	 */
	private static int lastActionY;
	private static int lastActionFlag;
	public final static boolean[] flags;
	/**
	 * lastActionX holds the path action index from findIndex(80); updatePath only looks the action
	 * up and resets the cursor while this is -1.
	 */
	private static int lastActionX;
	/**
	 * bufferFlag and lastActionFlag are the path cursor's two coordinates, taken from
	 * getFrameHeight and getFrameWidth, and are copied into cameraX2 and cameraY.
	 */
	private static int bufferFlag;
	public final static int[][] actionTable;
	public final static int[][] extraTable;
	public final static int[][] offsetTable;
	public byte[] byteBuffer3;
	public static int battleFlag;
	public int speed;
	public static int currentIndex3;
	public static boolean active;
	public static int selection;
	public static int menuState;
	public static int reachRange;
	private Sprite[] children;
	public int node;
	public int checkpoint;
	public int distance;
	public boolean movingForward;
	public int lapCount;
	public int lap;
	public PlayerUnit player;
	public int variant;
	public int visibleLines;
	public int messageId;

	// Builds a menu with one entry per level step.
	public void clearBattleScreen() {
		setPointZero(34, 0);
		addHeaderEntry(35, 18);
		queueActions(getEnemyCount(), -1, 8192);
		int i = 1;
		// The loop runs from 1 to getLevelScale() inclusive, so a scale of 3 adds three identical
		// entries (text 166, action 529), and a scale of zero or less adds none.
		while(i <= getLevelScale()) {
			addMenuEntry(166, 529);
			i++;
		}
		finishMenuBuild();
	}

	// Builds a menu with one entry per waypoint.
	public void showResultScreen() {
			int i = 1;
		setPointZero(34, 0);
		addHeaderEntry(35, 22);
		queueActions(getResultTextId(), -1, 8192);
		// Waypoint numbering starts at 1, and getWaypointValue(i) supplies each entry's text id.
		while(i <= countWaypoints()) {
			addMenuEntry(getWaypointValue(i), 534);
			i++;
		}
		finishMenuBuild();
	}

	/**
	 * Entries 1010 to 1012 are composed by chooseMessage into numbered lines.
	 */
	public void showBonusScreen() {
		setPointZero(34, 0);
		addHeaderEntry(35, 22);
		queueActions(getResultTextId(), -1, 8192);
		addMenuEntry(1010, 535);
		// The two checks are independent, so entry 1012 can appear without entry 1011.
		if( isRacerFinished( 1, 3 ) )
			addMenuEntry(1011, 535);
		if( isRacerFinished( 2, 3 ) )
			addMenuEntry(1012, 535);
		finishMenuBuild();
	}

	public void resetScreenState() {
		boolean hint = false;
		// Entry 1001 is offered only once
		if( Session.optionEnabled && !Sprite.hintShown )
			hint = true;
		setPointZero(34, 0);
		addHeaderEntry(32, 6);
		queueActions(-1, -1, 4100);
		addMenuEntry(2, 531);
		addMenuEntry(87, 530);
		addMenuEntry(88, 22);
		addMenuEntry(31, 2);
        // The help entry appears only when Engine.helpData is not null.
        if (Engine.helpData != null)
			addMenuEntry(3, 12);
		addMenuEntry(89, 3);
		if( hint )
			addMenuEntry(1001, 43);
		addMenuEntry(32, 6);
		finishMenuBuild();
	}

	public void showInfoScreen() {
		int displayText;
		// Command types 1 and 5 map to text 526; types 2, 4 and 6 map to 546; type 3 maps to 525.
		switch( getCommandType() ) {
			case 1:
			case 5:
				displayText = 526;
				break;
			case 4:
			case 2:
			case 6:
				displayText = 546;
				break;
			case 3:
				displayText = 525;
				break;
			// Other command types leave the first entry untouched
			default:
				displayText = -1;
				break;
		}
		if (displayText != -1)
			setPointZero(34, displayText);
		addHeaderEntry(1000, 500);
		// The second argument is column 2 of the battleFlag row only when that row's column 0
		// equals 2; for a row such as {2, x, 7} it is 7, otherwise -1.
		queueActions( -1, (actionTable[battleFlag][0] == 2 ? actionTable[battleFlag][2] : -1), 0);
		finishMenuBuild();
	}

	public void showMapScreen() {
		setPointZero(34, 0);
		addHeaderEntry(35, 0);
		// The enemy count is kept because it also chooses the last entry's text further down.
		int fileName = getEnemyCount();
		queueActions(fileName, -1, 8192);
		if( Sprite.canAdvanceStage() ) {
			// The action is 523 while completion is under 100 percent and 20 once it reaches 100.
			addMenuEntry(1007, (getCompletionPercent() < 100 ? 523 : 20));
			addMenuEntry(1008, 524);
			// Entry 1009 requires lap 1 to be at exactly 100 percent and a maximum lap of 2.
			if( getLapPercent( 1 ) == 100 && getMaxLap() == 2 )
				addMenuEntry(1009, 524);
			addMenuEntry(167, 527);
			if( elapsedTime >= getLastInput() ) {
				// An enemy count of 58 shows text 18; any other count shows text 168.
				if( fileName == 58 )
					addMenuEntry(18, 526);
				else
					addMenuEntry(168, 526);
			}
		}
		else {
			// In this branch setPointZero is called after the entry is added, with a different
			// pair of values than the one at the top of the method.
			addMenuEntry(19, 500);
			setPointZero(1000, 500);
		}
		finishMenuBuild();
	}

	// Resolves a message id. Composed messages are written to label
	//    and reported as 999.
	public int chooseMessage(int stringIndex) {
		// Ids without a case are returned unchanged. Every composed case overwrites label, so the
		// caller must use it right after receiving 999.
		switch(stringIndex) {
			case 1007:
				// A completion of 75 gives text 164 followed by " (75%)".
				label = (new StringBuffer()).append(Engine.getText(164)).append(" (")
						.append(getCompletionPercent())
						.append("%)").toString();
				stringIndex = 999;
				break;
			case 1008:
				label = (new StringBuffer()).append(Engine.getText(165)).append(" 1").append(" (")
						.append(getLapPercent(1))
						.append("%)").toString();
				stringIndex = 999;
				break;
			case 1009:
				label = (new StringBuffer()).append(Engine.getText(165)).append(" 2").append(" (").
						append(getLapPercent(2))
						.append("%)").toString();
				stringIndex = 999;
				break;
			case 1017:
				label = (new StringBuffer()).append(Engine.getText(310))
						.append("\n").append(Engine.getText(311)).append("\n").append("$")
						.append(currentLevel().alphaLevel).toString();
				stringIndex = 999;
				break;
			case 1018:
				// findLapSegment(getLevelScale()) picks an actionTable row, and that row's column
				// 3 indexes children2, whose alphaLevel is shown after "$".
				label = (new StringBuffer()).append(Engine.getText(310))
						.append("\n").append(Engine.getText(311)).append("\n").append("$")
						.append(children2[actionTable[findLapSegment(getLevelScale())][3]].alphaLevel).toString();
				stringIndex = 999;
				break;
			case 1019:
				label = (new StringBuffer()).append(Engine.getText(311))
						.append("\n").append("$")
						.append(children2[actionTable[findLapSegment(getLevelScale())][3]].alphaLevel).toString();
				stringIndex = 999;
				break;
			case 1010:
				label = (new StringBuffer()).append("1 ").append(Engine.getText(16)).toString();
				stringIndex = 999;
				break;
			case 1011:
				label = (new StringBuffer()).append("2 ").append(Engine.getText(17)).toString();
				stringIndex = 999;
				break;
			case 1012:
				label = (new StringBuffer()).append("3 ").append(Engine.getText(17)).toString();
				stringIndex = 999;
				break;
			case 1014:
			case 1016:
				label = (new StringBuffer()).append(Engine.getText(14)).append(" ").append(
						Engine.formatNumber(currentIndex2, true, true))
						.append("\n").append(Engine.getText(15)).append(" ")
						.append(Engine.formatNumber(currentIndex3, true, true))
						.append("\n").toString();
				stringIndex = 999;
				break;
			case 1013:
				// In French a non-breaking space comes before the colon.
				String col = (Engine.language.equals("FR") == true) ? "\u00a0: "
						: ": ";
				label = (new StringBuffer()).append(Engine.getText(156)).append("\n")
						.append(Engine.formatNumber(getRacerPosition(1, 0), true, true)).append("\n").toString();
				label = (new StringBuffer(label)).append("\n")
						.append(Engine.getText(155)).append("\n").append(Engine.formatNumber(getRacerPosition(1, 1), true, true)).append("\n").toString();
				label = (new StringBuffer(label)).append("\n")
						.append(Engine.getText(154)).append("\n").toString();
				// One line per waypoint, pairing the waypoint's text with the column-2 value of
				// getRacerPosition.
				for(int n_1 = 1; n_1 <= countWaypoints(); ++n_1) {
					label = (new StringBuffer(label))
							.append(Engine.getText(getWaypointValue(n_1)))
							.append(col).append(Engine.formatNumber(getRacerPosition(n_1, 2), true, true)).append("\n").toString();
				}
				// The final block lists racers 1 to 3 from column 3; racers 2 and 3 share text 17.
				StringBuffer sb = new StringBuffer(label);
				sb.append("\n");
				sb.append(Engine.getText(12));
				sb.append("\n");
				sb.append("1 ");
				sb.append(Engine.getText(16) + col);
				sb.append(Engine.formatNumber(getRacerPosition(1, 3), true, true));
				sb.append("\n");
				sb.append("2 ");
				sb.append(Engine.getText(17) + col);
				sb.append(Engine.formatNumber(getRacerPosition(2, 3), true, true));
				sb.append("\n");
				sb.append("3 ");
				sb.append(Engine.getText(17) + col);
				sb.append(Engine.formatNumber(getRacerPosition(3, 3), true, true));
				sb.append("\n");
				label = sb.toString();
				stringIndex = 999;
				break;
			case 1020:
				label = (new StringBuffer()).append(Engine.getText(111))
						.append(" ").append(truncate(Session.nickname, speed / 2)).toString();
				stringIndex = 999;
				break;
			case 1001:
				// Operator mode 2 gives 100, mode 1 gives 127 and mode 3 gives 128; any other mode
				// leaves 1001.
				stringIndex = Session.operatorMode == 2 ? 100 : Session.operatorMode == 1 ? 127 : Session.operatorMode == 3 ? 128 : 1001;
				break;
			case 1002:
				stringIndex = Session.operatorMode == 2 ? 115 : Session.operatorMode == 1 ? 147 : Session.operatorMode == 3 ? 148 : 1002;
				break;
			case 1003:
				// Only operator mode 1 gets fixed text 118; every other mode shows
				// Session.nameReply through label.
				stringIndex = Session.operatorMode == 1 ? 118 : 999;
				if(stringIndex == 999)
					label = Session.nameReply.toString();
				break;
			case 1004:
				stringIndex = 129;
				if(Session.operatorMode == 2)
					stringIndex = 72;
				break;
			case 1005:
				// A null or empty registerReply falls back to text 121.
				if( Session.registerReply != null && Session.registerReply.length() > 0 ) {
					label = Session.registerReply.toString();
					stringIndex = 999;
				}
				else {
					stringIndex = 121;
				}
				break;
		}
		return stringIndex;
	}

	// Returns the message for the current game mode, or null if there is none.
	public static String getModeMessage() {
		// The level is fetched before the switch, but only case 5 and cases 8 to 11 read it.
		int mode = getGameMode();
		Sprite level = currentLevel();
		switch (mode) {
			case 2:
				return Engine.getText(308);
			case 6:
				return Engine.getText(305);
			case 3:
				return Engine.getText(303);
			case 4:
				return Engine.getText(304);
			case 5:
				// Variant 1 gives text 306 and variant 2 gives 307; any other variant yields null.
				if (level.variant == 1)
					return Engine.getText(306);
				if (level.variant == 2)
					return Engine.getText(307);
				return null;
			case 8:
				// Modes 8 to 11 share one layout: a title, text 53, then the formatted bestLap,
				// each on its own line.
				return new StringBuffer().append(Engine.getText(301)).append("\n").append(Engine.getText(53)).append("\n")
						.append(Engine.formatNumber(level.bestLap, true, true)).toString();
			case 9:
				return new StringBuffer().append(Engine.getText(302)).append("\n").append(Engine.getText(53)).append("\n")
						.append(Engine.formatNumber(level.bestLap, true, true)).toString();
			case 10:
				return new StringBuffer().append(Engine.getText(300)).append("\n").append(Engine.getText(53)).append("\n")
						.append(Engine.formatNumber(level.bestLap, true, true)).toString();
			case 11:
				return new StringBuffer().append(Engine.getText(54)).append("\n").append(Engine.getText(53)).append("\n")
						.append(Engine.formatNumber(level.bestLap, true, true)).toString();
		}
		return null;
	}

	// Wraps the current message into lines and computes how many scroll
	//    positions they need.
	public synchronized void buildLabels() {
		// labels is cleared first, so a null or empty text leaves labels null and pageCount
		// unchanged.
		labels = null;
		String text = Engine.getText(getMessageTextId(-1));
		if (text != null && text.length() != 0) {
			if (messageId == 49) {
				int textId;
				// Operator mode 2 selects text 48; every other mode selects 55.
				if (Session.operatorMode != 2) {
					textId = 55;
				} else {
					textId = 48;
				}
				text = new StringBuffer().append(text).append("\n\n").append(Engine.getText(truncate(textId, variant)))
						.append("\n\n").append(Engine.getText(152)).toString();
			}
			if (messageId == 59) {
				text = new StringBuffer().append(text).append("\n\n").toString();
				// The entries are joined with commas, or text 146 is used when there are none.
				int entryCount = Session.entries.size();
				if (entryCount != 0) {
					for (int i = 0; i < entryCount; i++) {
						text = new StringBuffer().append(text).append("").append(Session.entries.elementAt(i)).toString();
						if (i < entryCount - 1) {
							text = new StringBuffer().append(text).append(",").toString();
						}
					}
				} else {
					text = new StringBuffer().append(text).append("").append(Engine.getText(146)).toString();
				}
			}
			if (messageId == 53) {
				Engine.textWidth -= 0;
			}
			labels = Engine.wrapText(text, 5, Engine.textWidth);
			pageCount = 1;
			// pageCount is the number of scroll positions: 12 lines with 5 visible give 8, and any
			// text that fits gives 1.
			if (labels.length > visibleLines) {
				pageCount = labels.length - visibleLines + 1;
			}
		}
	}

	// Recomputes the race places of the player and of every other racer.
	public void updatePlaces() {
		// Places are computed only in game mode 2; in other modes they keep their old values.
		if (getGameMode() == 2) {
			int playerCheckpoint = player.checkpoint;
			// A negative checkpoint marks a racer who has finished every lap, and such a player
			// keeps the previous place.
			if (playerCheckpoint >= 0) {
				int k = 0;
				player.place = 1;
				for (; k < actors.length; k++) {
					// An actor is ahead of the player if it is on a higher lap, or on the same lap
					// and finished, at a later checkpoint, or at the same checkpoint with a
					// smaller distance. For example, both at checkpoint 4 with the actor at
					// distance 30 and the player at 50 gives the player place 2. Equal distances
					// do not count, so racers can share a place.
					if (player.lap >= actors[k].lap) {
						if (player.lap != actors[k].lap) {
							continue;
						}
						int otherCheckpoint = actors[k].checkpoint;
						if (otherCheckpoint >= 0 && playerCheckpoint >= otherCheckpoint
								&& (otherCheckpoint != playerCheckpoint || actors[k].distance >= player.distance)) {
							continue;
						}
					}
					player.place++;
				}
			}
			for (int k = 0; k < actors.length; k++) {
				int ownCheckpoint = actors[k].checkpoint;
				if (ownCheckpoint >= 0) {
					actors[k].place = 1;
					// The same rule, applied in reverse, decides whether the player is ahead of
					// actor k, with the player's strictly smaller distance winning.
					if (actors[k].lap < player.lap
							|| actors[k].lap == player.lap && (playerCheckpoint < 0 || ownCheckpoint < playerCheckpoint
									|| playerCheckpoint == ownCheckpoint && player.distance < actors[k].distance)) {
						actors[k].place++;
					}
					for (int other = 0; other < actors.length; other++) {
						// An actor is never compared with itself.
						if (k != other) {
							if (actors[k].lap >= actors[other].lap) {
								if (actors[k].lap != actors[other].lap) {
									continue;
								}
								int otherCheckpoint = actors[other].checkpoint;
								if (otherCheckpoint >= 0 && ownCheckpoint >= otherCheckpoint
										&& (otherCheckpoint != ownCheckpoint || actors[other].distance >= actors[k].distance)) {
									continue;
								}
							}
							actors[k].place++;
						}
					}
				}
			}
		}
	}

	// Advances checkpoint, lap and path node of this racer on the given track.
	public final void updateProgress(int track) {
		int route = getRoute(track);
		// A track with no route (-1) leaves all progress fields unchanged.
		if (route != -1) {
			boolean passedCheckpoint = false;
			int current = checkpoint;
			// The checkpoint advances only when the racer is within reachRange of it, and finished
			// racers (checkpoint -1) skip this step.
			if (current >= 0 && isNodeReached(track, current, reachRange)) {
				int nodeCount = getNodeCount(getRoute(track));
				checkpoint++;
				if (checkpoint >= nodeCount) {
					int next;
					// After the last node, checkpoint wraps to 0 and lap increases, unless lap has
					// already reached lapCount, in which case checkpoint becomes -1. With lapCount
					// 3, a racer on lap 3 finishes.
					if (lap >= lapCount) {
						next = -1;
					} else {
						next = 0;
						lap++;
					}
					checkpoint = next;
					if (getGameMode() == 10) {
						int lapTime = Engine.currentTime() - startTime;
						// A bestTime of 0 means no time has been recorded, so the first lap time
						// is always kept.
						if (lapTime < bestTime || bestTime == 0) {
							bestTime = lapTime;
						}
						recordLap();
					}
				}
				passedCheckpoint = true;
			}
			int reachedCheckpoint = checkpoint;
			// distance is refreshed only while the racer still has a checkpoint.
			if (reachedCheckpoint >= 0) {
				distance = getProgress(track, reachedCheckpoint);
			}
			int target;
			boolean towardForward;
			// Without a passed checkpoint, node changes only when the racer reaches the forward or
			// backward neighbour, with forward checked first; staying within reach of the current
			// node keeps everything as it is.
			if (!passedCheckpoint) {
				if (isNodeReached(track, node, reachRange)) {
					return;
				}
				// The neighbours are adjusted at the ends of the route: at node 0 the forward
				// index is reduced by one, and at the last node the backward index is raised by
				// one.
				if (node != 0) {
					if (node != getNodeCount(route) - 1) {
						int forward = forwardNode(track, node);
						target = backwardNode(track, node);
						if (isNodeReached(track, forward, reachRange)) {
							node = forward;
							towardForward = true;
						} else {
							if (!isNodeReached(track, target, reachRange)) {
								return;
							}
							towardForward = false;
							node = target;
						}
					} else {
						int forward = forwardNode(track, node);
						target = backwardNode(track, node) + 1;
						if (isNodeReached(track, forward, reachRange)) {
							towardForward = true;
							node = forward;
						} else {
							if (!isNodeReached(track, target, reachRange)) {
								return;
							}
							towardForward = false;
							node = target;
						}
					}
				} else {
					int forward = forwardNode(track, node) - 1;
					target = backwardNode(track, node);
					if (isNodeReached(track, forward, reachRange)) {
						towardForward = true;
						node = forward;
					} else {
						if (!isNodeReached(track, target, reachRange)) {
							return;
						}
						towardForward = false;
						node = target;
					}
				}
			} else {
				// After passing a checkpoint, node jumps to that checkpoint's forward neighbour
				// and movingForward becomes false.
				target = forwardNode(track, reachedCheckpoint);
				towardForward = false;
				node = target;
			}
			movingForward = towardForward;
			return;
		}
	}

	/**
	 * Moves the camera to the given step of a map action and clamps it to the map; if activeMap
	 * has no such action, nothing changes.
	 */
	public static void jumpToPathPoint(int actionId, int step) {
		int index = activeMap.findIndex(actionId);
		if (index == -1) {
			return;
		} else {
			Sprite.cameraX2 = activeMap.getFrameHeight(index, step);
			cameraY = activeMap.getFrameWidth(index, step);
			// The lower clamp runs first, so on a map narrower than the allowed range the upper
			// bound wins. With bestLap 400, animFrame2 240 and borderX 8, the horizontal maximum
			// is 151.
			if (cameraX2 < borderX) {
				cameraX2 = borderX;
			}

			if (Sprite.cameraX2 > activeMap.bestLap - activeMap.animFrame2 - 1
					- borderX) {
				cameraX2 = activeMap.bestLap - activeMap.animFrame2 - 1
						- borderX;
			}
			if (cameraY < count) {
				cameraY = count; 
			}
			if (cameraY > activeMap.frameHeight - activeMap.speed - 1 - count) {
				cameraY = activeMap.frameHeight - activeMap.speed - 1 - count;
			}
			// The scroll offsets are the camera position minus the border and count margins.
			activeMap.offsetX = cameraX2 - borderX;
			activeMap.cameraY2 = cameraY - count;
		}
	}
	/**
	 * Advances the currently active path animation.
	 *
	 * <p>
	 * Moves the virtual cursor along the active path, updates the camera
	 * position, and optionally displays text labels associated with the
	 * path.
	 * </p>
	 *
	 * @return {@code true} if the path has ended or is missing,
	 *         {@code false} otherwise.
	 */
	public static boolean updatePath() {
		// Temporary vector used for directional movement
		int[] direction = new int[2];

		// No active path to process
		if (activeMap == null) { 
			return false; 
		}

		// Compute / advance path cursor position
		if (lastActionX == -1) {
			// Locate the path action
			lastActionX = activeMap.findIndex(80);

			// Missing path action
			if (lastActionX == -1){ 
                return true; 
            }

			// Initialize path cursor state
			lastActionY = 0;
			lastActionDx = 0;
			// The cursor starts at the position of step 0 of the path action.
			bufferFlag = activeMap.getFrameHeight(lastActionX, 0);
			lastActionFlag = activeMap
					.getFrameWidth(lastActionX, 0);
		} else {
			// While the engine is busy the cursor stays where it is, but the camera is still
			// synced and clamped below.
			if (!Engine.isBusy()) {
				// Path has been fully traversed
				if (lastActionY >= activeMap.getInfo(lastActionX)){ 
                    return true; 
                }

				int reachedWaypoint = activeMap.getFrameFlags(
						lastActionX, lastActionY);

				// Flag 2: jump directly to this point
				if ((reachedWaypoint & 2) != 0) {
					bufferFlag = activeMap.getFrameHeight(
							lastActionX, lastActionY);

					lastActionFlag = activeMap
							.getFrameWidth(lastActionX, lastActionY);
				}

				// Compute frame-independent movement distance
				int move = 14 * activeMap.speed
						* Engine.frameTime() / 1000;

				// Compute movement
				direction[0] = activeMap.getFrameHeight(
						lastActionX, lastActionY) - bufferFlag;

				direction[1] = activeMap.getFrameWidth(
						lastActionX, lastActionY) - lastActionFlag;

				// Close enough to the point: settle on it and go to the next one
				if ((direction[0] * direction[0])
						+ (direction[1] * direction[1]) < move
						* move) {

					// Flag 1: display the next text line
					if ((reachedWaypoint & 1) != 0) {

						bufferFlag = activeMap.getFrameHeight(
								lastActionX, lastActionY);

						lastActionFlag = activeMap
								.getFrameWidth(lastActionX, lastActionY);

						// Compute text position / dimensions
						int textX = viewWidth >> 5;
						int textY = baseY
								+ (viewHeight >> 4);
						int maxWidth = viewWidth - (textX << 1);

						// Draw wrapped text
						if( companion != null ) {
							// With a companion present, the first line is indented by the
							// companion's getYOffset(0) plus one.
							int firstLineIndent = companion.getYOffset(0) + 1;
							Engine.showText(Engine.getText(lookupTable[lastActionDx]), textX,
									textY, maxWidth, 1, firstLineIndent, 0, maxWidth
											- firstLineIndent, 2000);
							Engine.setTextOptions(1, 0, 0);
						}
						else
							Engine.showText(Engine.getText(lookupTable[lastActionDx]), textX,
									textY, maxWidth, 2000);

						// Advance animated text entry
						lastActionDx++;
					}

					// Advance to next waypoint
					lastActionY++;
				}

				// Continue moving toward next waypoint
				else {
					// Normalize movement vector
					MathUtil.normalize( direction );

					// Advance movement
					bufferFlag = bufferFlag
							+ (direction[0] * move >> 8);

					lastActionFlag = lastActionFlag
							+ (direction[1] * move >> 8);
				}
			}
		}

		// Synchronize camera position
		Sprite.cameraX2 = bufferFlag;
		cameraY = lastActionFlag;

		// Enforce horizontal camera limits
		if (Sprite.cameraX2 < borderX) {
			Sprite.cameraX2 = borderX;
		}

		if (Sprite.cameraX2 > activeMap.bestLap
				- activeMap.animFrame2 - 1 - borderX) {
			Sprite.cameraX2 = activeMap.bestLap
					- activeMap.animFrame2 - 1 - borderX;
		}

		// Enforce vertical camera limits
		if (cameraY < count) {
			cameraY = count;
		}
		// The vertical range runs from count up to frameHeight - speed - 1 - count; if both bounds
		// apply, the upper one wins.
		if (cameraY > activeMap.frameHeight
				- Sprite.activeMap.speed - 1 - count) {
			cameraY = activeMap.frameHeight
					- Sprite.activeMap.speed - 1 - count;
		}

		// Scroll offset of the map
		activeMap.offsetX = Sprite.cameraX2
				- borderX;

		activeMap.cameraY2 = cameraY - count;

		// Path traversal not finished yet
		return false;
	}



}
