/*
 * Streams a compact byte-coded tile map into a small pool of slots as the camera moves, spawns
 * units, enemies and effects from the cells it reaches, and draws text lists. refreshVisible walks
 * the cells near the view and hands cells that carry an action to dispatchAction, which either
 * acts at once or queues the cell through storeEntry. refreshVisible then resolves that queue
 * through the world instance's checkCollision, which starts units or calls addSkidMark.
 * updateUnits and advanceObjects run the spawned objects each frame and release units that wander
 * off. Bit 0 of a cell's flag byte in data is shared state: it is set when the cell is spawned and
 * cleared when the cell should be scanned again.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    private static final int[] lookupTable;
    public static final int[] angleTable;
    public static final int[] speedTable;
    public static final boolean[] flags;
    public static int frameCount;
    public static int cameraMode;
    public static int clipFlags;
    public static Sprite companion;
    public static int stage;
    public static boolean hintShown2;
    public static boolean enabled;
    public static int cursorX;
    public static Sprite activeMap;
    public static int phase;
    public static int currentIndex2;
    public static boolean refreshPending;
    public static int viewWidth;
    public static int tickCount;
    public static int cellHeight;
    public static int cellWidth;
    /**
     * Map size as read by refreshVisible; when hasBlocks is false it is divided by cellsWide and
     * cellsHigh before being used as the column and row count.
     */
    private short mapWidth;
    private short mapHeight;
    private short blockRows;
    private short entryCount;
    private short cellsWide;
    private short cellsHigh;
    /**
     * Shift that turns a column or row index into its first cell index, so a value of 3 gives
     * eight cells per column or row.
     */
    private short cellShift;
    /**
     * Filled by loadFile, one entry per record in the stream.
     */
    private Sprite[] children;
    private int[] boneAngles;
    /**
     * Column table of two-byte big-endian offsets, followed by each column's count and cell
     * records; offsets into it identify a cell's flag byte.
     */
    private byte[] data;
    /**
     * Doubles as the last spawn x in checkCollision (-1 when none) and as the count of points
     * stored in bodyOffsets during phase 5.
     */
    public int cellX;

    /**
     * The image data for this sprite.
     */
    public Image image;
    public Tower camera;
    public String[] labels;
    public int animFrame;
    public int frameHeight;
    public int currentFrame;
    public int cellY;
    public int cameraY2;
    public int animFrame2;
    public byte[] animData;

    /**
     * Slot allocation data.
     */
    public byte[] byteBuffer1;
    /**
     * Previous link for each active slot, -1 at the head, so a slot can be unlinked from the
     * middle of the list.
     */
    public byte[] byteBuffer2;
    public short[] partYOffsets;
    /**
     * Slot position compared against cameraX2 and cameraY2 to decide whether the slot is still
     * near the view.
     */
    public short[] edgeX;
    public short[] edgeY;
    /**
     * Offset into data of the flag byte of the cell that filled this slot; its bit 0 is cleared
     * when the slot is released.
     */
    public short[] iconOffsetY;
    public byte[] byteBuffer3;
    public Sprite[] childSprites;
    public int cursorIndex;
    public int firstRow;

    /**
     * Head of the "active slot" index.
     */
    public int baseSize;
    public int speed;
    public int cameraX2;
    public boolean hasBlocks;
    /**
     * Head of the free slot list, which reuses byteBuffer1 as its next links; checkCollision
     * treats a value below maxSlots as a free slot being available.
     */
    public int freeSlot;
    public PatrolUnit[] actors;
    public PatrolUnit[] lowerParts;
    public PatrolUnit[] enemies;
    public int activeCount3;
    /**
     * Count of active units after the last updateUnits pass; refreshVisible compares it with
     * lowerParts.length to see how many unit slots are idle.
     */
    public int currentIndex;
    public int maxSlots;
    public int[] bodyOffsets;
    public int[] amounts;
    public int[] axisA;
    /**
     * Queue of up to 20 pending cells, four ints each: x, y, cell offset and a hit flag;
     * currentFrame holds the count.
     */
    public int[] axisB;

    /**
     * Loads the data and image first, and any failure there returns before the stream is opened.
     * Each child record is a name, two shorts, a list of unsigned byte amounts and an optional
     * sparse list of index and label pairs.
     */
    public boolean loadFile(String inputEName, String resourceName, String entryName2) {
        try {
            loadSpriteData(entryName2);
            image = Game.loadImage(resourceName);
        } catch (Throwable error) {
            return false;
        }

        DataInputStream inputStream = null;
        try {
            inputStream = Game.openStream(inputEName);
            
            // Read signed, so a count byte of 128 or more is negative and the array allocation
            // throws, which the catch below turns into false.
            int childCount = (int) inputStream.readByte();
            children = new Sprite[childCount];
            
            for (int i1 = 0; i1 < childCount; i1++) {
                String str2 = inputStream.readUTF();
                Sprite sprite = new Sprite(str2);
                
                sprite.cellX = (int) inputStream.readShort();
                sprite.activeCount3 = (int) inputStream.readShort();
                
                // Adding 256 maps a negative byte back to 0..255, for example -1 becomes 255.
                int byteValue = inputStream.readByte();
                if (byteValue < 0) {
                    byteValue += 256;
                }
                
                sprite.amounts = new int[byteValue];
                int i2 = 0;
                while (i2 < byteValue) {
                    int byteValue2 = inputStream.readByte();
                    if (byteValue2 < 0) {
                        byteValue2 += 256;
                    }
                    sprite.amounts[i2] = byteValue2;
                    i2++;
                }
                
                byteValue = inputStream.readByte();
                if (byteValue < 0) {
                    byteValue += 256;
                }
                
                // Labels are sized to the amounts list and filled only at the listed indices, so
                // gaps stay null; an index at or past amounts.length throws and ends the load with
                // false.
                if (byteValue > 0) {
                    sprite.labels = new String[sprite.amounts.length];
                    i2 = 0;
                    while (i2 < byteValue) {
                        int byteValue3 = inputStream.readByte();
                        if (byteValue3 < 0) {
                            byteValue3 += 256;
                        }
                        
                        str2 = inputStream.readUTF();
                        sprite.labels[byteValue3] = str2;
                        i2++;
                    }
                }
                
                children[i1] = sprite;
            }
            
            return false;
        } catch (Throwable error5) {
            return false;
        } finally {
            // If openStream threw, inputStream is still null and close throws, which the empty
            // catch absorbs.
            try {
                inputStream.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Update visible section of map and animate the sprite. Sprite properties must be set before calling.
     */
    public void refreshVisible(boolean limitToView, boolean force) {
        if (this.data == null) {
            return;
        }

        // baseSize is the head of the active slot list and -1 means the list is empty.
        int listHead = this.baseSize;
        int tileWidth = animFrame2 * cellsWide;
        int tileHeight = speed * cellsHigh;
        int viewBottom = tileHeight << 1;
        int mapCols = mapWidth;
        int mapRows = mapHeight;
        // A slot or unit counts as near the view while it lies within two blocks of the screen
        // edges, for example 256 pixels when a block is 128 wide.
        int viewRight = tileWidth << 1;

        // Without blocks, the map size is divided down so mapCols and mapRows count blocks rather
        // than cells.
        if (!hasBlocks) {
            mapCols /= cellsWide;
            mapRows /= cellsHigh;
        }

        // Walk the active slot list and release the slots that left the view
        while (listHead != -1) {
            // The next link is read before the release below overwrites byteBuffer1[slot] with the
            // free list link.
            int slot = listHead;
            listHead = byteBuffer1[slot];
            int dx = edgeX[slot] - cameraX2;
            int dy = edgeY[slot] - cameraY2;

            // Example: with viewRight 256 and a 240-wide screen, a slot is kept while dx runs from
            // -256 to 496.
            if (dx >= -viewRight && dx <= viewRight + Game.screenWidth && dy >= -viewBottom && dy <= viewBottom + Game.screenHeight) {
                if (childSprites[slot] != null && childSprites[slot].advanceFrame(false)
                        && (byteBuffer3[slot] & 4) != 0 && (byteBuffer3[slot] & 0x40) != 0) {
                    // Offset 7 of the slot's 9-byte type entry names the label that follows the
                    // finished animation; -1 drops the child sprite.
                    byte nextLabel = animData[partYOffsets[slot] + 7];
                    if (nextLabel != -1) {
                        childSprites[slot].setStateByName(labels[nextLabel]);
                    } else {
                        childSprites[slot] = null;
                    }
                    byteBuffer3[slot] &= ~0x40;
                }
                continue;
            }

            // Releasing a slot pushes it onto the free list and unlinks it from the active list,
            // fixing the previous slot's next link or baseSize when it was the head.
            if (this.data != null) {
                byte nextSlot = byteBuffer1[slot];
                short offset = iconOffsetY[slot];
                this.data[offset] &= ~1;
                // nextSlot and prevSlot were read before this, so overwriting byteBuffer1[slot]
                // does not lose the active list links.
                byte freeHead = (byte) freeSlot;
                freeSlot = slot;
                byteBuffer1[slot] = freeHead;
                byte prevSlot = byteBuffer2[slot];

                if (prevSlot != -1) {
                    byteBuffer1[prevSlot] = nextSlot;
                } else {
                    this.baseSize = nextSlot;
                }

                if (nextSlot != -1) {
                    byteBuffer2[nextSlot] = prevSlot;
                }
            }
        }

        // Without limitToView the whole map is scanned, columns 0..mapCols-1 and rows
        // 0..mapRows-1.
        int firstCol = 0;
        int lastCol = mapCols - 1;
        int lastRow = mapRows - 1;
        int firstRowIndex = 0;

        if (limitToView) {
            // Example: cameraY2 300, tileHeight 128 and screenHeight 320 give rows 172/128 = 1
            // through 748/128 + 1 = 6, before clamping.
            firstRowIndex = (cameraY2 - tileHeight) / tileHeight;
            lastRow = (cameraY2 + tileHeight + Game.screenHeight) / tileHeight + 1;

            // Columns are narrowed to the view only when getActionState is non-zero; otherwise
            // every column is scanned.
            if (getActionState() != 0) {
                firstCol = (cameraX2 - tileWidth) / tileWidth;
                lastCol = (cameraX2 + tileWidth + Game.screenWidth) / tileWidth + 1;
            }

            if (firstCol < 0) firstCol = 0;
            if (firstRowIndex < 0) firstRowIndex = 0;
            if (lastCol > mapCols - 1) lastCol = mapCols - 1;
            if (lastRow > mapRows - 1) lastRow = mapRows - 1;

            // firstRow stores the first column here; if neither the first column nor the first row
            // moved since the last scan and force is false, nothing new can come into range.
            if (firstRow == firstCol && cellY == firstRowIndex && !force) {
                return;
            }
        }

        firstRow = firstCol;
        cellY = firstRowIndex;

        for (int col = firstCol; col <= lastCol; col++) {
            // Each column starts with a two-byte offset to its cell list
            int columnStart = (this.data[col << 1] & 0xff) << 8 | this.data[(col << 1) + 1] & 0xff;

            // An offset of 0 marks an empty column. The list starts with a 16-bit record count,
            // and row markers do not use up that count.
            if (columnStart > 0) {
                int row = 0;
                // The high byte is shifted and cast to short, so a count of 32768 or more becomes
                // negative and the loop below does not run.
                short countHigh = (short) ((this.data[columnStart] & 0xff) << 8);
                int pos = columnStart + 2;
                int remaining = countHigh | (short) (this.data[columnStart + 1] & 0xff);
                int colBase = col << cellShift;

                while (remaining > 0) {
                    // Header byte: bit 7 marks a row marker, bits 4..6 give the row inside the
                    // block, bit 3 flags three extra action bytes, and bits 0..2 give the column
                    // inside the block.
                    byte header = this.data[pos++];
                    boolean hasAction = (header & 8) != 0;

                    if ((header & 0x80) != 0) {
                        // Row marker
                        row = header & 0x7f;
                        if (row >= firstRowIndex && row > lastRow) {
                            break;
                        }
                    } else {
                        int next = pos + 2;

                        // Records in rows above the view are skipped but still stepped over,
                        // because the row markers come in order.
                        if (row >= firstRowIndex) {
                            int cellFlags = this.data[pos] & 0xff;

                            // Any of the low three flag bits set means the cell is already spawned
                            // or blocked, so it is left alone.
                            if ((cellFlags & 7) == 0) {
                                int cellRow = (row << cellShift) + (header >> 4 & 7);
                                // Example: col 3, cellShift 3, local column 5 and animFrame2 16
                                // give (24 + 5) * 16 + 8 = 472, the centre of cell 29.
                                int centerX = (colBase + (header & 7)) * animFrame2 + (animFrame2 >> 1);
                                int centerY = cellRow * speed + (speed >> 1);
                                // Each cell type owns a 9-byte entry in animData.
                                int typeOffset = (this.data[pos + 1] & 0xff) * 9;
                                int newFlags = cellFlags | 1;

                                // A type with no animation at offset 5 and no next label at offset
                                // 7 gets no slot; when its action fails, bit 0 stays clear so the
                                // cell is tried again on a later scan.
                                if (animData[typeOffset + 5] == -1 && animData[typeOffset + 7] == -1) {
                                    if (hasAction && !dispatchAction(this.data[next] & 0xff, centerX, centerY, pos)) {
                                        newFlags &= ~1;
                                    }
                                    this.data[pos] = (byte) newFlags;
                                } else if (hasAction) {
                                    // Slot-backed cells are marked only when insertSlot succeeds,
                                    // so a full pool leaves them to be retried.
                                    if (insertSlot(centerX, centerY, typeOffset, pos, newFlags)) {
                                        dispatchAction(this.data[next] & 0xff, centerX, centerY, pos);
                                        this.data[pos] = (byte) newFlags;
                                    }
                                } else if (insertSlot(centerX, centerY, typeOffset, pos, newFlags)) {
                                    this.data[pos] = (byte) newFlags;
                                }
                            }
                        }

                        // A record takes two bytes after the header, flags and type, plus three
                        // more when it carries an action.
                        pos = next;
                        if (hasAction) {
                            pos += 3;
                        }
                        remaining--;
                    }
                }
            }
        }

        // Second stage: each queued cell is tested and handed to the world's checkCollision, which
        // may start a unit or enemy for it.
        Sprite world = Game.world;
        byte[] mapData = this.data;
        boolean shuffle = false;
        short worldRows = world.blockRows;
        int pendingCount = this.currentFrame;
        int[] pending = this.axisB;
        Sprite viewer = Game.world.camera;
        int viewerX = viewer.getCenterX();
        int viewerY = viewer.getCenterY();
        int[] direction = new int[2];
        int[] facing = viewer.axisA;

        // When more cells are queued than unit slots are idle, a shuffled order decides which
        // cells reach the free slots.
        if (world.lowerParts != null && pendingCount > world.lowerParts.length - world.currentIndex) {
            shuffle = true;
        }

        int[] order = null;
        if (shuffle) {
            order = Game.shuffledIndices(pendingCount, shuffle);
        }

        for (int k = 0; k < pendingCount; k++) {
            int entry = shuffle ? order[k] : k;
            int base = entry * 4;
            // Queued x and y are scaled by cellWidth and cellHeight before testing.
            int worldX = pending[base + 0] * cellWidth;
            int worldY = pending[base + 1] * cellHeight;
            int hit;

            // Mode bit 0x10 refuses cells that isVisibleAt reports as visible.
            if ((cameraMode & 0x10) != 0 && isVisibleAt(worldX, worldY, 15)) {
                hit = 0;
            } else {
                boolean behind = false;
                // Mode bit 0x20 refuses cells behind the viewer, meaning the normalized direction
                // to the cell has a negative dot product with the viewer's facing.
                if ((cameraMode & 0x20) != 0) {
                    direction[0] = worldX - viewerX;
                    direction[1] = worldY - viewerY;
                    MathUtil.normalize(direction);
                    behind = MathUtil.dot(facing, direction) < 0;
                }

                if (behind) {
                    hit = 0;
                } else {
                    int offset = pending[base + 2];
                    // offset points at the cell's flag byte; offsets 2 to 4 from it are the three
                    // action bytes, the first of which is the action type that dispatchAction
                    // received.
                    hit = world.checkCollision(mapData[offset + 2] & 0xff, worldX, worldY,
                            mapData[offset + 3] & 0xff, mapData[offset + 4] & 0xff, offset) ? 1 : 0;
                }
            }

            pending[base + 3] = hit;
        }

        // Cells whose entry was refused get bit 0 cleared so a later scan can queue them again;
        // the queue is then emptied.
        for (int k = 0; k < this.currentFrame; k++) {
            int base = k * 4;

            if (0 == this.axisB[base + 3]) {
                int offset = this.axisB[base + 2];
                this.data[offset] = (byte) (this.data[offset] & 0xff & ~1);
            }
        }

        this.currentFrame = 0;
    }

    /**
     * Counts the active units again into currentIndex and activeCount3, and releases any unit that
     * left the active map's margin or, under mode bit 0x40, is neither facing target nor on
     * screen.
     */
    public void updateUnits(Sprite target, int step) {
        PatrolUnit.advancePhase();
        currentIndex = 0;

        if (lowerParts == null) {
            return;
        }

        Sprite map = Sprite.activeMap;

        for (int k = 0; k < lowerParts.length; k++) {
            if (lowerParts[k].canAdvanceStage()) {
                int unitX = lowerParts[k].getCenterX() / cellWidth;
                int unitY = lowerParts[k].getCenterY() / cellHeight;
                boolean remove;

                if (map.data != null) {
                    int marginX = map.animFrame2 * map.cellsWide << 1;
                    int marginY = map.speed * map.cellsHigh << 1;
                    int dx = unitX - map.cameraX2;
                    int dy = unitY - map.cameraY2;

                    // Uses the same two-block margin test as the slot release in refreshVisible.
                    remove = !(dx >= -marginX && dx <= marginX + Game.screenWidth && dy >= -marginY && dy <= marginY + Game.screenHeight);
                } else {
                    remove = false;
                }

                if ((cameraMode & 0x40) != 0 && !lowerParts[k].isFacingTarget(target) && !lowerParts[k].isOnScreen()) {
                    remove = true;
                }

                if (remove) {
                    // lastTick holds the offset of the cell that spawned this unit, recorded in
                    // checkCollision, so clearing bit 0 lets that cell spawn again.
                    int offset = lowerParts[k].lastTick;
                    if (map.data != null) {
                        map.data[offset] &= ~1;
                        if (0 != 0) {
                            map.data[offset] |= 2;
                        }
                    }

                    lowerParts[k].setOrder(-1, -1, 0, false);
                    removeSprite(lowerParts[k]);
                }

                // Units are drawn only for a non-zero step, but they are counted either way.
                if (!remove) {
                    ++currentIndex;
                    ++activeCount3;

                    if (step != 0) {
                        lowerParts[k].drawFrame(step);
                    }
                }
            }
        }
    }

    /**
     * Runs active enemies and actors and counts them into activeCount3; a far enemy may be moved
     * to the stored point in cameraX2 and cameraY2.
     */
    public void advanceObjects(int step) {
        if (enemies != null) {
            for (int k = 0; k < enemies.length; ++k) {
                if (enemies[k].canAdvanceStage()) {
                    // This applies only while clip bit 0x80 is clear and the enemy is not near the
                    // camera.
                    if ((clipFlags & 0x80) == 0 && !enemies[k].isNearerThan(camera, 1966080)) {
                        int dx = camera.getCenterX() - cameraX2;
                        int dy = camera.getCenterY() - cameraY2;
                        Sprite enemy = enemies[k];

                        // The stored point, set by checkCollision, is used only when it is
                        // positive and not visible, then reset to 0 so only one enemy takes it.
                        if (cameraX2 > 0 && cameraY2 > 0 && !isVisibleAt(cameraX2, cameraY2, 15)) {
                            enemy.setTransform(cameraX2, cameraY2, dx, dy);
                            cameraX2 = 0;
                            cameraY2 = 0;
                        }
                    }

                    enemies[k].drawFrame(step);
                    ++activeCount3;
                } else if (enemies[k].flagged && isIdle()) {
                    enemies[k].flagged = false;
                }
            }
        }

        if (hasBlocks && isIdle()) {
            hasBlocks = false;
        }

        if (actors != null) {
            for (int k = 0; k < actors.length; ++k) {
                if (actors[k].canAdvanceStage()) {
                    actors[k].drawFrame(step);
                    ++activeCount3;
                }
            }
        }
    }

    /**
     * Tries addSkidMark when an idle enemy slot exists and either the type is a projectile type or
     * a free slot is left; otherwise a non-projectile at non-zero coordinates may start an idle
     * unit. Returns whether something was started.
     */
    public boolean checkCollision(int type, int x, int y, int direction, int extra, int offset) {
        boolean isProjectile;
        // Types 11 to 16, 40 and 41 count as projectiles.
        if (type != 14 && type != 15 && type != 16 && type != 11 && type != 12 && type != 13 && type != 40 && type != 41) {
            isProjectile = false;
        } else {
            isProjectile = true;
        }

        // Enemy slots are searched only when enemies exist and mode bit 2 is set, so without that
        // bit every call takes the unit path.
        boolean hasFreeSlot = freeSlot < maxSlots;
        boolean canSpawnEnemy = enemies != null && (cameraMode & 2) != 0;

        // Find an idle enemy slot
        int enemySlot = -1;
        if (canSpawnEnemy) {
            for (int k = 0; k < enemies.length; ++k) {
                if (!enemies[k].canAdvanceStage()) {
                    enemySlot = k;
                    break;
                }
            }
        }

        if (!isProjectile && !hasFreeSlot || enemySlot == -1) {
            if (!isProjectile && x != 0 && y != 0) {
                boolean spawned = false;
                boolean partsEnabled = lowerParts != null && (cameraMode & 4) != 0;

                // Find an idle unit slot
                int partSlot = -1;
                // Units are searched only while fewer than six objects were counted this frame.
                if (lowerParts != null && activeCount3 < 6) {
                    for (int k = 0; k < lowerParts.length; ++k) {
                        if (!lowerParts[k].canAdvanceStage()) {
                            partSlot = k;
                            break;
                        }
                    }
                }

                if (partSlot != -1 && partsEnabled) {
                    int directionSlot = directionIndex(direction);
                    int order = -1;

                    // A zero direction or one that directionIndex does not recognize becomes -1.
                    if (direction == 0 || directionSlot == -1) {
                        direction = -1;
                    }

                    // Type 9 gives order -2 with the unit placed to move one step down, and type
                    // 10 gives order -3 with one step up.
                    if (type == 9) {
                        order = -2;
                    } else if (type == 10) {
                        order = -3;
                    }

                    if (partSlot != -1) {
                        // The cell offset is kept so updateUnits can clear the cell's bit 0 when
                        // it removes the unit.
                        lowerParts[partSlot].lastTick = offset;

                        if (order != -1) {
                            int shiftY = 0;
                            if (order == -2) {
                                shiftY = 1;
                            } else if (order == -3) {
                                shiftY = -1;
                            }

                            // Only a special order without a direction places the unit at x, y and
                            // sets a vertical target from there.
                            if (direction == -1) {
                                lowerParts[partSlot].setTransform(x, y, 0, shiftY);
                                lowerParts[partSlot].targetX = x;
                                lowerParts[partSlot].targetY = lowerParts[partSlot].getCenterY() + 196608 * shiftY;
                            }
                        }

                        lowerParts[partSlot].setOrder(order, direction, extra, false);

                        if (order != -1) {
                            lowerParts[partSlot].getAngleA(3);
                        }

                        addSprite(lowerParts[partSlot]);
                        spawned = true;
                    } else {
                        spawned = false;
                    }
                }

                // While clip bit 0x80 is clear, the previous spawn point moves to cameraX2 and
                // cameraY2 unless it is still visible, and x, y become the new spawn point.
                if ((clipFlags & 0x80) == 0) {
                    boolean hasLast = cellX != -1 && this.cellY != -1;

                    if (hasLast) {
                        if (isVisibleAt(cellX, this.cellY, 15)) {
                            return spawned;
                        }
                        cameraX2 = cellX;
                        cameraY2 = this.cellY;
                    }

                    cellX = x;
                    this.cellY = y;
                }

                return spawned;
            }

            return false;
        }

        return addSkidMark(isProjectile, enemySlot, type, x, y, direction);
    }

    /**
     * Returns true when the cell was handled or queued; false makes refreshVisible leave the cell
     * unmarked.
     */
    private boolean dispatchAction(int type, int x, int y, int offset) {
        boolean queueable;
        if (type != 9 && type != 10 && type != 20 && type != 21 && type != 22 && type != 23) {
            queueable = false;
        } else {
            queueable = true;
        }

        if (phase != 5) {
            switch (type) {
                case 17:
                    // Type 17 in phase 11 gives the first active world enemy order -14; it returns
                    // true even when no enemy is active.
                    if (phase == 11) {
                        Sprite world = Game.world;

                        if (world.enemies != null) {
                            for (int k = 0; k < world.enemies.length; ++k) {
                                if (world.enemies[k].canAdvanceStage()) {
                                    world.enemies[k].setOrder(-14, -1, 0, false);
                                    return true;
                                }
                            }
                        }
                        return true;
                    }
                    break;

                default:
                    return storeEntry(type, x, y, offset);
            }
        } else {
            // In phase 5, type 18 stores up to five points as x, y pairs in bodyOffsets, so the
            // array needs at least ten ints.
            if (type == 18 && cellX < 5) {
                int base = 2 * cellX;
                bodyOffsets[base + 0] = x * cellWidth;
                bodyOffsets[base + 1] = y * cellHeight;
                ++cellX;
                return true;
            }

            // Only types 9, 10 and 20 to 23 are queued in phase 5; other types return false.
            if (queueable) {
                return storeEntry(type, x, y, offset);
            }
        }

        return false;
    }

    /**
     * Appends one cell to the axisB queue for refreshVisible's second stage.
     */
    private boolean storeEntry(int type, int x, int y, int offset)
    {
        boolean isEmitter;
        if (type != 11 && type != 12 && type != 13) {
            isEmitter = false;
        } else {
            isEmitter = true;
        }

        boolean restricted;
        // The mask test is true only when both bit 0x100 and bit 2 of cameraMode are set; then
        // only types 11 to 13 are queued.
        if ((cameraMode & 0x102) == 258) {
            restricted = true;
        } else {
            restricted = false;
        }

        // The queue holds 20 entries; for example, the third entry (currentFrame 2) goes to ints 8
        // to 11.
        if (!isEmitter && restricted || currentFrame >= 20) {
            return false;
        }

        int base = currentFrame * 4;
        axisB[base + 0] = x;
        axisB[base + 1] = y;
        axisB[base + 2] = offset;
        axisB[base + 3] = 0;
        currentFrame++;
        return true;
    }

    /**
     * Draws the labels from index firstRow down the screen, with up and down arrows when more
     * labels exist than activeCount3 lines fit, and returns the y after the last line.
     */
    public synchronized int drawMessages(Graphics graphics)
    {
        if (labels == null) {
            return 0;
        }

        int style;
        if (hasFlag(-1, 2)) {
            style = 4;
        } else {
            style = 1;
        }

        int visibleCount = labels.length;
        int first = this.firstRow;
        // Here activeCount3 acts as the number of lines that fit.
        boolean scrolling = visibleCount > activeCount3;

        if (scrolling) {
            visibleCount = activeCount3;
        }

        if (scrolling && first != 0) {
            drawScrollArrow(graphics, Game.screenHeight * 35 / 40, -1, -1);
        }

        // Example: currentFrame 200, cellX 20 and five lines start (200 - 100) / 2 = 50 below
        // cameraY2.
        int lineY = cameraY2 + (currentFrame - cellX * visibleCount) / 2;

        for (int k = first; k < first + visibleCount; k++) {
            // Labels loaded sparsely may be null; those are skipped without moving down.
            if (labels[k] != null) {
                Game.drawString(graphics, labels[k], 5, lineY, style);
                lineY = lineY + Game.fontHeight + 3;
            }
        }

        // The down arrow shows until the last page, whose first index is labels.length -
        // activeCount3.
        if (scrolling && first != labels.length - activeCount3) {
            drawScrollArrow(graphics, -1, Game.screenHeight * 37 / 40, -1);
        }

        return lineY;
    }

    /**
     * Draws one menu line and returns the height to advance.
     */
    public int drawLabel(Graphics graphics, String text, int y, int index) {
        if (hasFlag(-1, 4096)) {
            // In bar mode only the line at cursorIndex is drawn, inside a bar three font heights
            // above the bottom, and other lines take no height.
            if (index != cursorIndex) {
                return 0;
            }

            int bottomBar = Game.screenHeight - Game.fontHeight * 3;
            int leftHand = Game.screenHeight / 60;

            // Status bar with a grey border
            graphics.setColor(11184810);
            graphics.fillRect(0, bottomBar - Game.fontHeight / 2 - 1, Game.screenWidth, Game.fontHeight + 2);
            graphics.setColor(0);
            // The black fill is one pixel shorter at top and bottom than the grey one, which
            // leaves the grey edge.
            graphics.fillRect(0, bottomBar - Game.fontHeight / 2, Game.screenWidth, Game.fontHeight);

            paintCenteredTitle(graphics, leftHand, bottomBar);

            // The text is moved into the bar, so the y passed in is ignored.
            y = bottomBar - Game.fontHeight / 2;
        }

        int style;
        int x;
        // Flag 128 selects style 4 at cameraX2; otherwise style 1 at the left edge.
        if (hasFlag(-1, 128)) {
            style = 4;
            x = this.cameraX2;
        } else {
            style = 1;
            x = 0;
        }

        Game.drawString(graphics, text, x, y, style);
        // The returned advance is the same in bar mode as in list mode.
        return Game.fontHeight + 5;
    }
}
