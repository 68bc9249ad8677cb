/*
 * Shared animation, track and map logic for sprites, split into static race-table queries and
 * per-instance animation, hit-testing and frame patching. The static methods read two row tables,
 * segmentTable and waypointTable, where a row whose column 0 is 3 starts a group and rows whose
 * column 0 is 0 are entries. The cursors currentIndex and currentWaypoint each hold a group-start
 * row. The next and previous methods move a cursor, and the counting and lookup methods scan
 * forward from that cursor to the next group start. Instance methods advance a state's frames on a
 * timer, find which polygon in edges holds a point, and rewrite flag bits in data according to
 * pageCount2.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public class Sprite {
    private static final int[] baseTable;
    private static final String[] mapName = {"la", "la_spr", "santafe", "santafe_spr", "batonrouge", "batonrouge_spr",
            "miami", "miami_spr"};
    public static final int[] lookupTable;
    public static final int[] valueTable;
    /**
     * Rows are indexed by column: 0 is the row kind (3 starts a group, 0 is an entry), 2 is the
     * lap, and 3 indexes actorSprites.
     */
    public static final int[][] segmentTable;
    /**
     * Same row layout as segmentTable, except column 3 indexes racerSprites and column 4 holds the
     * value that getWaypointValue returns.
     */
    public static final int[][] waypointTable;
    private static Sprite current;
    private static int counter;
    public static int viewHeight;
    public static int rank;
    public static Sprite iconSprite;
    public static Sprite companion;
    public static int offX;
    public static int offY;
    public static int stage;
    public static Sprite activeMap;
    public static Image backgroundImage;
    public static Sprite[] actorSprites;
    public static int viewWidth;
    /**
     * Group-start row in waypointTable that the waypoint scans begin after; only canUseSkill and
     * canUseItem move it.
     */
    public static int currentWaypoint;
    public static int textWidth;
    public static int textX;
    public static int frameDelay;
    public static Sprite[] racerSprites;
    public static int bottomY;
    public static int currentLap;
    /**
     * Group-start row in segmentTable that the segment scans begin after; only nextSegment and
     * prevSegment move it.
     */
    public static int currentIndex;
    public static int headerY;
    public static int cellHeight;
    public static int fullHeight;
    public static int fullWidth;
    public static int cellWidth;
    private short mapHeight;
    private short entryCount;
    private Sprite[] children;
    private byte[] data;
    /**
     * Index of the current state among parent2's children; a negative value makes advanceFrame do
     * nothing.
     */
    public int cellX;
    public int frameIndex;
    public boolean enabled;
    public int layer;
    public int depth;
    /**
     * Cap on frames played before the state ends, or -1 for no cap.
     */
    public int animFrame;
    /**
     * State queued to start when the current one ends, or -1 for none; its cap waits in animWidth.
     */
    public int animHeight;
    public int kind;
    public Sprite parent2;
    public String name;
    /**
     * Time at which advanceFrame next steps a frame; -1 makes the next call step at once.
     */
    public int alphaLevel;
    public int[][] pointY;
    public short colCount;
    public int cameraY2;
    /**
     * Packed polygon records read by findHitSprite, each reached through an offset in cellIndex2.
     */
    public short[] edges;
    public byte[] tileFlags;
    /**
     * Bit mask tested against polygon masks in findHitSprite and tile flags in unpackFrames.
     */
    public int pageCount2;
    public int firstRow;
    public int speed;
    public int animCount;
    public int defaultState;
    public int animDelay;
    public int[] bodyPoints;
    public short[] cellIndex2;
    public Sprite hoverTarget;
    public int animWidth;
    public int[] amounts;

    public static int getCompletionPercent() {
        int finished = 0;
        // Entries with lap 0 between the cursor and the next group start are counted, e.g. 3 of 4
        // actors with hasPath gives 75; the division truncates, so 2 of 3 gives 66.
        int index = currentIndex + 1;
        int total = 0;
        for (; index < segmentTable.length; index++) {
            if (segmentTable[index][0] == 0 && segmentTable[index][2] == 0) {
                total++;
                if (actorSprites[segmentTable[index][3]].hasPath) {
                    finished++;
                }
            } else if (segmentTable[index][0] == 3) {
                break;
            }
        }
        // -1 tells the caller that the group has no lap-0 entries, so no percent is returned
        // instead of dividing by zero.
        if (total != 0) {
            return 100 * finished / total;
        }
        return -1;
    }

    public static int countLapSegments() {
        int count = 0;
        // When no later group start exists, the scan runs to the end of the table.
        for (int index = currentIndex + 1; index < segmentTable.length; index++) {
            if (segmentTable[index][0] == 0 && segmentTable[index][2] == currentLap) {
                count++;
            } else if (segmentTable[index][0] == 3) {
                return count;
            }
        }
        return count;
    }

    public static int getMaxLap() {
        int maxLap = 0;
        for (int index = currentIndex + 1; index < segmentTable.length; index++) {
            // This keeps the lap of the last matching entry, not the largest, so laps 1, 3, 2 in
            // that order give 2.
            if (segmentTable[index][0] == 0 && segmentTable[index][2] >= 1) {
                maxLap = segmentTable[index][2];
            } else if (segmentTable[index][0] == 3) {
                return maxLap;
            }
        }
        return maxLap;
    }

    public static int countWaypoints() {
        int index = currentWaypoint + 1;
        int count = 0;
        for (; index < waypointTable.length; index++) {
            // Only entries whose column 2 is 2 are counted.
            if (waypointTable[index][0] == 0 && waypointTable[index][2] == 2) {
                count++;
            } else if (waypointTable[index][0] == 3) {
                return count;
            }
        }
        return count;
    }

    public static boolean canUseSkill() {
        // The cursor moves to the next group start. If none follows, it wraps to the first one,
        // which can be the same row. False comes back only when the table has no group start at
        // all.
        for (int index = currentWaypoint + 1; index < waypointTable.length; index++) {
            if (waypointTable[index][0] == 3) {
                currentWaypoint = index;
                return true;
            }
        }
        for (int index = 0; index < waypointTable.length; index++) {
            if (waypointTable[index][0] == 3) {
                currentWaypoint = index;
                return true;
            }
        }
        return false;
    }

    public static boolean canUseItem() {
        // Backward counterpart of canUseSkill: with the cursor at 0 the first loop is skipped and
        // the search starts from the last row.
        for (int index = currentWaypoint - 1; index >= 0; index--) {
            if (waypointTable[index][0] == 3) {
                currentWaypoint = index;
                return true;
            }
        }
        for (int index = waypointTable.length - 1; index >= 0; index--) {
            if (waypointTable[index][0] == 3) {
                currentWaypoint = index;
                return true;
            }
        }
        return false;
    }

    public static boolean prevSegment(boolean wrap) {
        for (int index = currentIndex - 1; index >= 0; index--) {
            if (segmentTable[index][0] == 3) {
                currentIndex = index;
                return true;
            }
        }
        // Without wrap, currentIndex is left unchanged when no earlier group start exists.
        if (wrap) {
            for (int index = segmentTable.length - 1; index >= 0; index--) {
                if (segmentTable[index][0] == 3) {
                    currentIndex = index;
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean nextSegment(boolean wrap) {
        for (int index = currentIndex + 1; index < segmentTable.length; index++) {
            if (segmentTable[index][0] == 3) {
                currentIndex = index;
                return true;
            }
        }
        if (wrap) {
            for (int index = 0; index < segmentTable.length; index++) {
                if (segmentTable[index][0] == 3) {
                    currentIndex = index;
                    return true;
                }
            }
        }
        return false;
    }

    public static int findLapSegment(int position) {
        int count = 0;
        // Position is 1-based, so a position of 0 or below never matches and gives -1.
        for (int index = currentIndex + 1; index < segmentTable.length; index++) {
            if (segmentTable[index][0] == 0 && segmentTable[index][2] == currentLap) {
                if (++count == position) {
                    return index;
                }
            } else if (segmentTable[index][0] == 3) {
                return -1;
            }
        }
        return -1;
    }

    public static int getWaypointValue(int position) {
        int count = 0;
        // The lookup returns column 4 of the position-th entry whose column 2 is 2; -1 also means
        // not found, so a stored -1 cannot be told apart.
        for (int index = currentWaypoint + 1; index < waypointTable.length; index++) {
            if (waypointTable[index][0] == 0 && waypointTable[index][2] == 2) {
                if (++count == position) {
                    return waypointTable[index][4];
                }
            } else if (waypointTable[index][0] == 3) {
                return -1;
            }
        }
        return -1;
    }

    public static int getRacerPosition(int position, int lap) {
        int index = currentWaypoint + 1;
        int count = 0;
        for (; index < waypointTable.length; index++) {
            // Column 3 of the matching entry picks the racer, and that racer's bestLap is
            // returned.
            if (waypointTable[index][0] == 0 && waypointTable[index][2] == lap) {
                if (++count == position) {
                    return racerSprites[waypointTable[index][3]].bestLap;
                }
            } else if (waypointTable[index][0] == 3) {
                return -1;
            }
        }
        return -1;
    }

    public static boolean isRacerFinished(int position, int lap) {
        int count = 0;
        for (int index = currentWaypoint + 1; index < waypointTable.length; index++) {
            if (waypointTable[index][0] == 0 && waypointTable[index][2] == lap) {
                if (++count == position) {
                    return racerSprites[waypointTable[index][3]].hasPath;
                }
            } else if (waypointTable[index][0] == 3) {
                return false;
            }
        }
        return false;
    }

    public static int getLapPercent(int lap) {
        // Lap 0 always passes this guard, because getMaxLap never returns less than 0.
        if (lap <= getMaxLap()) {
            int finished = 0;
            int index = currentIndex + 1;
            int total = 0;
            for (; index < segmentTable.length; index++) {
                if (segmentTable[index][0] == 0 && segmentTable[index][2] == lap) {
                    total++;
                    int actor = segmentTable[index][3];
                    if (actorSprites[actor].hasPath) {
                        finished++;
                    }
                } else if (segmentTable[index][0] == 3) {
                    break;
                }
            }
            if (total == 0) {
                return -1;
            }
            return 100 * finished / total;
        }
        return -1;
    }

    // Returns triples of (tile, column, row) sampled along the line between the two points.
    public static int[] collectTiles(int x1, int y1, int x2, int y2) {
        // Pixel coordinates become cell column and row by integer division.
        int column1 = x1 / cellWidth;
        int row1 = y1 / cellHeight;
        int column2 = x2 / cellWidth;
        int row2 = y2 / cellHeight;
        int dy = row1 - row2;
        int dx = column1 - column2;
        int absDx = MathUtil.abs(dx);
        int absDy = MathUtil.abs(dy);
        int[] tiles;
        // When both distances are under half of tileWidth and speed, a single triple for the first
        // point is returned.
        if (absDx < activeMap.tileWidth / 2 && absDy < activeMap.speed / 2) {
            tiles = new int[3];
            int tile;
            // hasBlocks chooses between tileAt and tileIdAt for reading the map cell.
            if (!activeMap.hasBlocks) {
                tile = activeMap.tileIdAt(column1, row1);
            } else {
                tile = activeMap.tileAt(column1, row1);
            }
            tiles[0] = tile;
            tiles[1] = column1;
            tiles[2] = row1;
        } else if (absDx < absDy) {
            int steps = absDy / activeMap.speed + 2;
            tiles = new int[steps * 3];
            int step = 0;
            while (step < steps) {
                int slot;
                int tile;
                if (activeMap.hasBlocks) {
                    slot = step * 3;
                    tile = activeMap.tileAt(column2, row2);
                } else {
                    slot = step * 3;
                    tile = activeMap.tileIdAt(column2, row2);
                }
                tiles[slot] = tile;
                tiles[step * 3 + 1] = column2;
                tiles[step * 3 + 2] = row2;
                row2 += dy < 0 ? -activeMap.speed : activeMap.speed;
                step++;
                // The column moves dx*speed/absDy per step, truncated; with dx 5, speed 4 and
                // absDy 10 that is 2.
                column2 += dx * activeMap.speed / absDy;
            }
        } else {
            // Columns are the longer axis, or equal: each step moves tileWidth columns and
            // dy*tileWidth/absDx rows.
            int steps = absDx / activeMap.tileWidth + 2;
            tiles = new int[steps * 3];
            int step = 0;
            while (step < steps) {
                int slot;
                int tile;
                if (!activeMap.hasBlocks) {
                    slot = step * 3;
                    tile = activeMap.tileIdAt(column2, row2);
                } else {
                    slot = step * 3;
                    tile = activeMap.tileAt(column2, row2);
                }
                tiles[slot] = tile;
                tiles[step * 3 + 1] = column2;
                tiles[step * 3 + 2] = row2;
                column2 += dx < 0 ? -activeMap.tileWidth : activeMap.tileWidth;
                step++;
                row2 += dy * activeMap.tileWidth / absDx;
            }
        }
        return tiles;
    }

    // The sign of iconCode chooses on which side of the text the icon is drawn.
    private static void drawLabel(int textId, int iconCode) {
        int absCode;
        if (iconCode < 0) {
            absCode = -iconCode;
        } else {
            absCode = iconCode;
        }
        // The icon frame is the absolute code minus 1, so codes 3 and -3 both draw frame 2; code 0
        // means no icon.
        int icon = absCode - 1;
        // The margin is 1/32 of the view width on each side, e.g. viewWidth 240 gives margin 7 and
        // width 226.
        int margin = viewWidth >> 5;
        int width = viewWidth - (margin << 1);
        int y = headerY + (viewHeight >> 4) - 0;
        if (iconSprite != null && iconCode != 0) {
            int iconWidth = iconSprite.frameWidth(icon) + 1;
            int iconX;
            // For a positive code the text starts iconWidth in and the icon is drawn at 0. For a
            // negative code the text starts at 0 and the icon sits at the right end.
            if (iconCode >= 0) {
                Game.drawScrollingText(Game.getText(textId), margin, y, width, 1, iconWidth, 0, width - iconWidth, 2000);
                iconX = 0;
            } else {
                Game.drawScrollingText(Game.getText(textId), margin, y, width, 1, 0, 0, width - iconWidth, 2000);
                iconX = width - iconWidth;
            }
            Game.drawIcon(icon, iconX, 0);
            return;
        }
        // With no icon sprite or a zero code, the text is drawn lower, at a quarter of viewHeight
        // below headerY.
        Game.drawText(Game.getText(textId), textX, headerY + (viewHeight >> 2), textWidth, 2000);
    }

    // Returns the offset of the polygon that contains the point, or -1.
    public int findHitSprite(int x, int y) {
        // Column and row use the full coordinates, while pointX and pointY drop 8 fraction bits
        // for the edge tests.
        int column = x / fullWidth;
        int pointX = x >> 8;
        int pointYValue = y >> 8;
        int row = y / fullHeight;
        for (int index = 0; index < colCount; index++) {
            short offset = cellIndex2[index];
            // The header short holds the edge count in its low byte and a mask in its high byte.
            // The next four shorts are the min column, min row, max column and max row of the
            // bounding box.
            int edgeCount = this.edges[offset] & 0xff;
            int mask = (this.edges[offset] & 0xff00) >> 8;
            // A polygon needs at least 2 edges, a mask bit shared with pageCount2, and the point's
            // cell inside its box.
            if (edgeCount >= 2 && (mask & pageCount2) != 0 && column <= this.edges[offset + 3] && row <= this.edges[offset + 4] && column >= this.edges[offset + 1]
                    && row >= this.edges[offset + 2]) {
                int position = offset + 5;
                // Each edge takes 5 shorts: cell x, cell y, a packed byte pair of sub-cell x and y
                // fractions, then normal x and normal y.
                for (int edge = 0; edge < edgeCount; edge++) {
                    int next = position + 1;
                    short edgeX = this.edges[position];
                    short edgeY = this.edges[next];
                    next++;
                    int packed = this.edges[next] & 0xffff;
                    int baseX = edgeX * fullWidth >> 8;
                    int baseY = edgeY * fullHeight >> 8;
                    // The start point is the cell scaled by fullWidth plus the fraction byte
                    // scaled by fullWidth>>16, and likewise for y.
                    int startX = baseX + ((packed >> 8) * fullWidth >> 16);
                    int startY = baseY + ((packed & 0xff) * fullHeight >> 16);
                    int normalPosition = next + 1;
                    short normalX = this.edges[normalPosition];
                    int normalYPosition = normalPosition + 1;
                    position = normalYPosition + 1;
                    short normalY = this.edges[normalYPosition];
                    // The point is outside when its dot product with the edge normal is above the
                    // start point's. A point on the edge counts as inside, and one failing edge
                    // rejects the polygon by setting offset to -1.
                    if (normalY * startY + normalX * startX >> 8 < normalY * pointYValue + normalX * pointX >> 8) {
                        offset = -1;
                        break;
                    }
                }
                // The first polygon in cellIndex2 order that holds the point wins.
                if (offset != -1) {
                    return offset;
                }
            }
        }
        return -1;
    }

    public void unpackFrames() {
        if (data != null) {
            // data starts with entryCount big-endian 16-bit offsets; an offset of 0 marks an empty
            // entry.
            for (int entry = 0; entry < entryCount; entry++) {
                int start = (data[entry << 1] & 0xff) << 8 | data[(entry << 1) + 1] & 0xff;
                if (start > 0) {
                    int next = start + 1;
                    // The record count is 16 bits read as a short, so a count with its top bit set
                    // reads as negative and the entry is skipped.
                    int remaining = (short) ((data[start] & 0xff) << 8) | (short) (data[next] & 0xff);
                    int position = next + 1;
                    while (remaining > 0) {
                        // A negative flag byte is stepped over without lowering remaining, so it
                        // does not count as a record.
                        byte flag = data[position];
                        position++;
                        if (flag >= 0) {
                            if ((flag & 8) != 0) {
                                // The low four bits are cleared before 4 is set, so rerunning
                                // after pageCount2 changes recomputes the bit instead of adding to
                                // it.
                                data[position] &= ~0xf;
                                // The byte after the patched one picks a 9-byte tileFlags record,
                                // and byte 1 of that record is tested.
                                int flagIndex = (data[position + 1] & 0xff) * 9 + 1;
                                if ((tileFlags[flagIndex] & pageCount2) == 0) {
                                    data[position] |= 4;
                                }
                                // A flag with bit 8 set marks a 5-byte record body; otherwise the
                                // body is 2 bytes.
                                position += 5;
                            } else {
                                data[position] &= ~0xf;
                                int flagIndex = (data[position + 1] & 0xff) * 9 + 1;
                                if ((tileFlags[flagIndex] & pageCount2) == 0) {
                                    data[position] |= 4;
                                }
                                position += 2;
                            }
                            remaining--;
                        }
                    }
                }
            }
        }
    }

    private void updateHover(PatrolUnit[] units) {
        if (units != null) {
            int start = 0;
            // The search starts just after the current target; if it appears twice the later copy
            // counts, and if it is absent the search starts at 0.
            if (hoverTarget != null) {
                for (int index = 0; index < units.length; index++) {
                    if (units[index] == hoverTarget) {
                        start = index + 1;
                    }
                }
            }
            hoverTarget = null;
            // The search does not wrap: when no later unit can advance its stage, hoverTarget
            // stays null.
            for (; start < units.length; start++) {
                if (units[start].canAdvanceStage()) {
                    hoverTarget = units[start];
                    return;
                }
            }
        } else {
            hoverTarget = null;
        }
    }

    public boolean advanceFrame(boolean useGameTime) {
        if (cellX >= 0) {
            int now;
            if (useGameTime) {
                now = Game.getGameTime();
            } else {
                now = Game.getSystemTime();
            }
            // The step happens only once the deadline passes. The new deadline adds the state
            // child's cellX as the frame delay, and the child's amounts length is its frame count.
            if (now >= alphaLevel) {
                Sprite child = parent2.getChild(cellX);
                alphaLevel = child.cellX + now;
                int loopMode = child.animWidth;
                int length = child.amounts.length;
                animCount++;
                animDelay++;
                int reachedEnd;
                if (animCount >= length) {
                    reachedEnd = 1;
                } else {
                    reachedEnd = 0;
                }
                int reachedLimit;
                if (animFrame != -1 && animDelay >= animFrame) {
                    reachedLimit = 1;
                } else {
                    reachedLimit = 0;
                }
                if (reachedEnd != 0 || reachedLimit != 0) {
                    // A queued state takes over with animDelay 1, its queued cap moves into
                    // animFrame, and the queue is emptied; false is returned.
                    if (animHeight != -1) {
                        cellX = animHeight;
                        animCount = 0;
                        animDelay = 1;
                        animFrame = this.animWidth;
                        animHeight = -1;
                        this.animWidth = -1;
                        return false;
                    }
                    // Loop mode 0, or reaching the cap, returns to defaultState and returns true
                    // to report the end.
                    if (loopMode == 0 || reachedLimit != 0) {
                        cellX = defaultState;
                        animCount = 0;
                        animDelay = 0;
                        animFrame = -1;
                        return true;
                    }
                    // Mode 1 wraps to frame 0 (e.g. 4 frames: 3 goes to 4, then back to 0). Mode 2
                    // holds the last frame and returns true on each later step. Any other mode
                    // leaves animCount past the end and returns false.
                    if (loopMode != 1) {
                        if (loopMode == 2) {
                            animCount--;
                            return true;
                        }
                    } else {
                        animCount = 0;
                    }
                }
            }
        }
        return false;
    }

    public boolean setStateByName(String stateName) {
        Sprite parent2 = this.parent2;
        int length = parent2.children.length;
        int index = 0;
        while (true) {
            // A linear search of the parent's children by name; index -1 means no match, and the
            // state is left unchanged.
            if (index >= length) {
                index = -1;
                break;
            }
            if (parent2.children[index].name.equals(stateName)) {
                break;
            }
            index++;
        }
        if (index >= 0) {
            // Picking the current state again does not restart it. Otherwise animCount -1 and
            // alphaLevel -1 make the next advanceFrame step at once onto frame 0, with no cap and
            // no queued state.
            if (index != cellX) {
                cellX = index;
                animCount = -1;
                animDelay = 0;
                animFrame = -1;
                animHeight = -1;
                animWidth = -1;
                alphaLevel = -1;
            }
            return true;
        }
        return false;
    }

    public Sprite(int cameraY2, int kind, int animCount, int firstRow) {
        this.animCount = 99;
        speed = -1;
        this.cameraY2 = cameraY2;
        this.kind = kind;
        this.animCount = animCount;
        // When cameraY2 is 2, animHeight starts at 1, which advanceFrame treats as a switch to
        // state 1 queued for when the first animation ends.
        if (this.cameraY2 == 2) {
            animHeight = 1;
        }
        this.firstRow = firstRow;
        // Each of the three arrays gets 5 slots; the inner arrays of pointY stay null until
        // assigned.
        pointY = new int[5][];
        bodyPoints = new int[5];
        amounts = new int[5];
    }
}
