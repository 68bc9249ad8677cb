/*
 * Loads a tile map and its assets from resource files, answers tile and attribute queries by pixel
 * position, and renders both the visible tiles and the trigger sprites. It also manages a pool of
 * 64 slots for triggers near the view, and keeps a short trail of a unit's positions that route
 * units follow. `load` must run first, because every other method reads the arrays it builds.
 * `update` streams trigger records from `trackData` into pool slots, queues their events in
 * `actionQueue` or `pointQueue`, hands the queue to `Game.progress.processBatch` and then empties
 * it. `draw` walks the same active slot list, which is sorted by Y and then X.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Compares only against the trail length, so it checks just the upper bound.
     */
    public final boolean isIndexValid(int idx) {
        return idx < this.trackCount;
    }

    public byte[] trackNext;                    // слот -> индекс следующего слота       [64]
    public byte[] trackPrevLink;                // слот -> индекс предыдущего слота      [64]
    public short[] trackTileIndex;              // слот -> смещение записи триггера      [64]
    public short[] trackX;                      // слот -> X на карте                    [64]
    public short[] trackY;                      // слот -> Y на карте                    [64]
    public short[] trackCell;                   // слот -> смещение байта состояния ячейки [64]
    public byte[] trackFlags;                   // слот -> флаги состояния               [64]
    // бит 0x10: срабатывание по расстоянию
    // бит 0x40: анимация активирована
    public Animator[] trackSprite;              // слот -> Animator (если у триггера задана анимация) [64]

    /**
     * The free list is chained through `trackNext`. `load` sets `trackNext[i] = i - 1` and starts
     * here at 63, so slots are handed out as 63, 62 and so on down to 0. The -1 after slot 0 ends
     * the list, and `addSprite` then refuses.
     */
    private int freeSlot;                       // голова свободного списка
    /**
     * Head of the active list, or -1 when it is empty. The list is kept ordered by `trackY` and
     * then `trackX`, so `draw` paints upper sprites first.
     */
    private int headSlot;                       // голова активного списка
    /**
     * Becomes -1 once the walk passes the last active slot. It is shared with any caller of
     * `beginTrackWalk`, so a second walk restarts the first.
     */
    private int currentTrack;                   // cursor для beginTrackWalk/nextTrackIndex()

    /**
     * Start chunk column and row of the last scan by `update`. A full update with an unchanged
     * start is skipped unless forced. `load` sets both to -1, so the first scan always runs.
     */
    private int lastCellX;
    private int lastCellY;
    public boolean enabled;
    /**
     * Trail capacity, set to 10 by the constructor. `trackPoints` stores x,y pairs, so its length
     * is twice this.
     */
    private int maxTrack;
    private int trackCount;
    /**
     * Value from `measureOffset` at the last recorded point. A change of more than 14 counts as a
     * turn in `recordPoint`.
     */
    private int lastSpot;
    /**
     * Interleaved trail coordinates: point i is at 2i (x) and 2i+1 (y), oldest first.
     */
    private int[] trackPoints;
    /**
     * Number of positions the trail moved in the most recent `recordPoint` call, either 0 or 1.
     * `trackTarget` subtracts it from a unit's waypoint index so the index still names the same
     * point.
     */
    public int shiftCount;
    /**
     * Up to 20 entries of 4 ints: x, y, the offset of the record's state byte in `trackData`, and
     * a word that `queueAction` sets to 0. After `processBatch`, `update` clears bit 0 of the
     * state byte for every entry whose fourth word is still 0.
     */
    public int[] actionQueue;
    public int queueCount;
    public int pointCount;
    /**
     * Up to 5 map-space x,y pairs added by type 18 events while `GameScreen.anchor` is 5.
     * `pointCount` counts the pairs.
     */
    public int[] pointQueue;
    /**
     * Pixel position of the view's top-left corner. Trigger slot coordinates are in the same
     * space.
     */
    public int scrollX;
    public int scrollY;
    public int tileW;
    public int tileH;
    /**
     * Map size in pixels, `mapCols * blockCols * tileW`. The height uses rows. Pixel queries
     * outside this size return their off-map value.
     */
    public int mapPixelW;
    public int mapPixelH;
    /**
     * Number of object records in `objData`. A record is word 0 (layer mask bits), then word 1
     * (low byte = point count n, high byte = type), then n column/row word pairs. Each pair keeps
     * its value in the low 14 bits and flags in the top 2 bits, so a record is 2 + 2n words long.
     */
    public short objCount;
    /**
     * Number of area records in `rectData`. A record is word 0 (low byte = edge count n, high byte
     * = layer mask), then words 1 to 4 as a bounding box (min x, min y, max x, max y), then 5
     * words per edge, for 5 + 5n words in all.
     */
    public short rectCount;
    /**
     * After `load`, a vertical strip one tile wide, with tile t at y = t * tileH. Drawing it at `y
     * - t * tileH` inside a one-tile clip therefore shows tile t.
     */
    private Image tileImage;
    /**
     * Set from `load`'s mask argument. It is ANDed with the masks of objects, areas and triggers,
     * and zero overlap makes those entries inactive.
     */
    private int layerMask;
    /**
     * Width and height of the top-level grid. In plain mode each cell is a block of `blockCols` x
     * `blockRows` tiles. Otherwise blocks are forced to 1x1, so each cell is a single tile.
     */
    private short mapCols;
    private short mapRows;
    private short layerCount;
    private short mapFlags;
    /**
     * Block size in tiles. `blockShift` is the log2 of `blockCols` and is applied to rows as well,
     * so block lookups assume square blocks with a power-of-two side.
     */
    private short blockCols;
    private short blockRows;
    private short blockShift;
    private short blockMaskX;
    private short blockMaskY;
    /**
     * Each entry packs three bytes from the `.map` header into a 24-bit RGB-style value.
     */
    private int[] tileTable;
    /**
     * Number of chunk columns across the map, `mapCols * blockCols / chunkCols`. `trackData`
     * begins with one 2-byte offset per chunk column.
     */
    private short chunkCount;
    private short chunkCols;
    private short chunkRows;
    /**
     * `update` applies this log2 of `chunkCols` to chunk rows too, and it reads in-chunk positions
     * from 3-bit fields. Chunks are therefore taken to be square and at most 8 tiles wide.
     */
    private short chunkShift;
    /**
     * Start of each block's tile bytes in `tileData`, placed after the `mapCols * mapRows` grid.
     * Example: a 10x8 grid with 4x4 blocks and 3 layers gives offsets 80, 96 and 112, and 128
     * bytes in all.
     */
    private int[] layerOffsets;
    private byte[] tileData;
    public boolean isPlain;                     // (mapFlags & 1) != 0: блочный режим слоёв
    private short[] objIndex;
    private short[] objData;
    private short[] rectIndex;
    public short[] rectData;
    /**
     * Comes from the `.trg` file. It holds `chunkCount` big-endian 2-byte offsets, where 0 means
     * the column has no records. Each offset points at a 2-byte record count followed by the
     * records. It is null when the file gives a zero length, and every trigger method then does
     * nothing.
     */
    private byte[] trackData;
    /**
     * Attribute byte per tile id. `attribMask` is 255, so a signed tile byte such as -1 indexes
     * entry 255.
     */
    private byte[] tileAttribs;
    public int attribMask;
    /**
     * Each value is a byte from the `.dat` file multiplied by 4.
     */
    public short[] tileSlots;

    /** кол-во записей в triggerData (по 9 байт) */
    private short trgCount;
    /**
     * Trigger records of 9 bytes each. Byte 1 is the layer mask and byte 2 the hit radius. Byte 3
     * holds flags: the low 6 bits are copied to the slot, and 0x40 makes the trigger activatable.
     * Byte 4 holds draw flags: 1 selects flip mode 2 and 2 hides the trigger. Bytes 5 and 6 are
     * the idle and active frames, and bytes 7 and 8 are the `strings` indexes of the idle and
     * activation animations. -1 in bytes 5 to 8 means none.
     */
    public byte[] triggerData;
    private short stringCount;
    public String[] strings;
    public SpriteSheet sprites;

    /**
     * Uses the same window that `update` uses to evict slots: two chunks beyond each screen edge.
     * Example: tileW 16 and chunkCols 8 give range 256, so x is in view from scrollX - 256 to
     * scrollX + screenWidth + 256. It always returns false when `trackData` is null.
     */
    public final boolean isOutOfView(int x, int y) {
        if (this.trackData != null) {
            int range = this.tileW * this.chunkCols << 1;
            int rangeY = this.tileH * this.chunkRows << 1;
            int dx = x - this.scrollX;
            int dy = y - this.scrollY;
            if (dx < -range || dx > range + Game.screenWidth || dy < -rangeY || dy > rangeY + Game.screenHeight) {
                return true;
            }
        }
        return false;
    }

    public final int getPointY(int idx) {
        return this.trackPoints[(idx << 1) + 1];
    }

    public final int getPointX(int idx) {
        return this.trackPoints[idx << 1];
    }

    /**
     * `kind` is a record offset from `findObjectOfType` and `tileIndex` is a point within that
     * record. The top two bits of the column word become bits 0-1 and those of the row word bits
     * 2-3. Example: column word 0xC005 and row word 0x4003 give 3 | 4 = 7.
     */
    public final int getTileFlags(int kind, int tileIndex) {
        int rowOff = kind + tileIndex * 2 + 2;
        return (this.objData[rowOff] & 49152) >> 14 | (this.objData[rowOff + 1] & 49152) >> 12;
    }

    /**
     * Returns the pixel center of the point's column, `col * tileW + tileW / 2`. Example: column 5
     * with tileW 16 gives 88.
     */
    public final int getTileCenterX(int kind, int tileIndex) {
        return (this.objData[kind + tileIndex * 2 + 2] & 16383) * this.tileW + (this.tileW >> 1);
    }

    public final int getTileCenterY(int kind, int tileIndex) {
        return (this.objData[kind + tileIndex * 2 + 3] & 16383) * this.tileH + (this.tileH >> 1);
    }

    public final int getTileRow(int kind, int tileIndex) {
        return this.objData[kind + tileIndex * 2 + 3] & 16383;
    }

    public final int getTileCol(int kind, int tileIndex) {
        return this.objData[kind + tileIndex * 2 + 2] & 16383;
    }

    /**
     * Empties the trail. `lastSpot` keeps its value.
     */
    public final void reset() {
        this.trackCount = 0;
        this.shiftCount = 0;
    }

    /**
     * Only resets the clip to the whole screen; nothing is painted.
     */
    public static void clearBackground(Graphics g) {
        Game.setClipRect(g, 0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Returns the first active slot, or -1. Call `nextTrackIndex` repeatedly until it returns -1.
     */
    public final int beginTrackWalk() {
        this.currentTrack = this.headSlot;
        return this.currentTrack;
    }

    public final int nextTrackIndex() {
        if (this.currentTrack != -1) {
            this.currentTrack = this.trackNext[this.currentTrack];
        }
        return this.currentTrack;
    }

    /**
     * -2 is the trail descriptor that `findObjectOfType` passes through, and it yields the trail
     * length. Any other value is a record offset, and the point count is read from the low byte of
     * word 1.
     */
    public final int getObjectKind(int desc) {
        return desc != -2 ? this.objData[desc + 1] & 255 : this.trackCount;
    }

    /**
     * A negative index, such as -1 from `getTileIndex` off the map, gives 0.
     */
    public final int getTileAttrib(int globalIdx) {
        return globalIdx >= 0 ? this.tileAttribs[globalIdx & this.attribMask] : 0;
    }

    /**
     * Does a two-level lookup: the grid byte picks a block, and the block bytes give the tile.
     * Example: tileW 16, 4x4 blocks (shift 2, mask 3), x=100, y=40 give cell (6,2), block (1,0) at
     * grid index 1, and in-block offset 2*4+2=10. Non-plain maps store tile ids directly in the
     * grid, which `draw`, `getTileId` and `getTileAttribOf` read.
     */
    public final int getTileIndex(int x, int y) {
        if (x >= 0 && y >= 0 && x < this.mapPixelW && y < this.mapPixelH) {
            int cellCol = x / this.tileW;
            int cellRow = y / this.tileH;
            int intraX = cellCol & this.blockMaskX;
            int blockX = cellCol >> this.blockShift;
            int intraRow = (cellRow & this.blockMaskY) * this.blockCols;
            int blockY = (cellRow >> this.blockShift) * this.mapCols;
            int idx = blockY + blockX;
            byte layer = this.tileData[idx];
            return this.tileData[this.layerOffsets[layer] + intraRow + intraX] & 255;
        }
        return -1;
    }

    /**
     * Uses the same two-level lookup as `getTileIndex`, but returns the attribute. Off the map it
     * returns 128 instead of -1.
     */
    public final int getTileAttribAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < this.mapPixelW && y < this.mapPixelH) {
            int cellCol = x / this.tileW;
            int cellRow = y / this.tileH;
            int intraX = cellCol & this.blockMaskX;
            int blockX = cellCol >> this.blockShift;
            int intraRow = (cellRow & this.blockMaskY) * this.blockCols;
            int blockY = (cellRow >> this.blockShift) * this.mapCols;
            int idx = blockY + blockX;
            byte layer = this.tileData[idx];
            int tileId = this.tileData[this.layerOffsets[layer] + intraRow + intraX];
            int tid = tileId & this.attribMask;
            return this.tileAttribs[tid];
        } else {
            return 128;
        }
    }

    /**
     * Uses a one-level lookup that treats the grid byte as the tile id, as in non-plain maps. It
     * returns 128 off the map.
     */
    public final int getTileAttribOf(int x, int y) {
        if (x >= 0 && y >= 0 && x < this.mapPixelW && y < this.mapPixelH) {
            int idx = x / this.tileW + y / this.tileH * this.mapCols;
            int tileId = this.tileData[idx];
            int tid = tileId & this.attribMask;
            return this.tileAttribs[tid];
        } else {
            return 128;
        }
    }

    public final int getTileId(int x, int y) {
        if (x >= 0 && y >= 0 && x < this.mapPixelW && y < this.mapPixelH) {
            int idx = x / this.tileW + y / this.tileH * this.mapCols;
            return this.tileData[idx] & 255;
        } else {
            return -1;
        }
    }

    /**
     * Clears bit 0, the in-use mark that `update` sets, so the record can be spawned again.
     * Setting bit 1 instead keeps it from spawning, because `update` only spawns records whose low
     * three state bits are zero.
     */
    public final void releaseCell(int byteOffset, boolean blocked) {
        if (this.trackData != null) {
            this.trackData[byteOffset] &= -2;
            if (blocked) {
                this.trackData[byteOffset] |= 2;
            }
        }

    }

    /**
     * Prepares every record's state byte. It clears the low four bits, then sets bit 2 when the
     * trigger's layer mask does not overlap `layerMask`. Bit 2 then stops `update` from ever
     * spawning that record. `load` calls this once after reading the triggers.
     */
    public final void updateAnimations() {
        if (this.trackData != null) {
            for (int cell = 0; cell < this.chunkCount; ++cell) {
                int cellDataStart = (this.trackData[cell << 1] & 255) << 8 | this.trackData[(cell << 1) + 1] & 255;
                if (cellDataStart > 0) {
                    short cntChunk = (short) ((this.trackData[cellDataStart] & 255) << 8);
                    short count = (short) (cntChunk | (short) (this.trackData[cellDataStart + 1] & 255));
                    int ptr = cellDataStart + 2;
                    // байты-маркеры строк (старший бит) записями не считаются
                    while (count > 0) {
                        // After this read, `ptr` points at the state byte, and the trigger index
                        // byte follows it.
                        byte b = this.trackData[ptr++];
                        if (b >= 0) {
                            // Records with position bit 3 set carry three event bytes, so they are
                            // 5 bytes past the state byte instead of 2.
                            if ((b & 8) != 0) {
                                this.trackData[ptr] = (byte) (this.trackData[ptr] & -16);
                                int trgIndex = 1 + (this.trackData[ptr + 1] & 255) * 9;
                                if ((this.triggerData[trgIndex] & this.layerMask) == 0) {
                                    this.trackData[ptr] = (byte) (this.trackData[ptr] | 4);
                                }
                                ptr += 5;
                            } else {
                                this.trackData[ptr] = (byte) (this.trackData[ptr] & -16);
                                int trgIndex = 1 + (this.trackData[ptr + 1] & 255) * 9;
                                if ((this.triggerData[trgIndex] & this.layerMask) == 0) {
                                    this.trackData[ptr] = (byte) (this.trackData[ptr] | 4);
                                }
                                ptr += 2;
                            }
                            --count;
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans backward from the newest point and stops at the first point farther away than the best
     * so far. It finds the nearest point along the trail's recent end rather than searching every
     * point. It returns -1 when the trail is empty.
     */
    public final int findClosestPoint(Unit unit) {
        int bestDist = FixedMath.square(FixedMath.square(655360));
        int best = -1;
        for (int i = this.trackCount - 1; i >= 0; --i) {
            int dist = FixedMath.lengthSquared(this.trackPoints[i << 1] - unit.centerX(), this.trackPoints[(i << 1) + 1] - unit.centerY());
            if (bestDist < dist) {
                break;
            }
            best = i;
            bestDist = dist;
        }

        return best;
    }

    /**
     * Keeps a route unit on the trail after `recordPoint` has moved it. Example: the unit targets
     * point 4 and one point was dropped, so it now targets point 3.
     */
    public final void trackTarget(RouteUnit unit) {
        boolean needAdvance = false;
        if (this.shiftCount != 0) {
            unit.waypointIndex -= this.shiftCount;
            needAdvance = true;
        }

        // Reached when the unit's target point was dropped from the trail.
        if (unit.waypointIndex < 0) {
            unit.waypointIndex = 0;
            if (!unit.onScreen()) {
                int best = -1;
                // Finds the last point in the leading run of points that are not on screen (margin
                // 15). It stays -1 if point 0 is already visible.
                for (int i = 0; i < this.trackCount && !MapController.isOnScreen(this.trackPoints[i << 1], this.trackPoints[(i << 1) + 1], 15); ++i) {
                    best = i;
                }
                if (best != -1) {
                    unit.startPath(-2, best);
                }
            }
        }

        if (needAdvance) {
            if (unit.waypointIndex == -1) {
                unit.waypointIndex = 0;
            }
            // Re-applies the adjusted index so the unit's target follows the shifted coordinates.
            unit.setWaypoint(-2, unit.waypointIndex);
        }

    }

    /**
     * Adds the unit's center to the trail when it has moved far enough. `spot` measures the
     * heading against a reference point 65536 below the center.
     */
    public final void recordPoint(Unit unit) {
        int spot = RouteUnit.measureOffset(unit.centerX(), unit.centerY(), unit.centerX(), unit.centerY() + 65536, unit.heading[0], unit.heading[1]);
        boolean firstPoint = false;
        int lastIdx = this.trackCount - 1;
        if (lastIdx == -1) {
            firstPoint = true;
            lastIdx = 0;
        }
        int lastX = this.trackPoints[lastIdx << 1];
        int lastY = this.trackPoints[(lastIdx << 1) + 1];
        int distFromLast = FixedMath.lengthSquared(unit.centerX() - lastX, unit.centerY() - lastY);
        // Reset on every call, so it reports only this call's shift.
        this.shiftCount = 0;
        // Every point after the first needs a distance beyond `farRadius`, plus either a heading
        // change over 14 or a distance beyond `nearRadius`.
        if (firstPoint || (Math.abs(this.lastSpot - spot) > 14 || distFromLast > nearRadius) && distFromLast > farRadius) {
            this.lastSpot = spot;
            if (this.trackCount != this.maxTrack) {
                this.trackPoints[this.trackCount << 1] = unit.centerX();
                this.trackPoints[(this.trackCount << 1) + 1] = unit.centerY();
                ++this.trackCount;
            } else {
                // The trail is full, so the oldest pair is dropped. Each pair moves down two ints
                // (with capacity 10, ints 2 to 19 go to 0 to 17) and the new point is written at
                // index 9.
                ++this.shiftCount;

                for (int i = 0; i < (this.maxTrack << 1) - 2; ++i) {
                    this.trackPoints[i] = this.trackPoints[i + 2];
                }

                this.trackCount = this.maxTrack - 1;
                this.trackPoints[this.trackCount << 1] = unit.centerX();
                this.trackPoints[(this.trackCount << 1) + 1] = unit.centerY();
            }

        }
    }

    /**
     * -2 passes through as the trail descriptor. Otherwise it returns the offset of the first
     * record in load order whose layer mask overlaps `layerMask` and whose type byte matches, or
     * -1 if none does. That offset is the `kind` argument of the `getTile*` methods.
     */
    public final int findObjectOfType(int targetType) {
        if (targetType != -2) {
            for (int i = 0; i < this.objCount; ++i) {
                int idx = this.objIndex[i];
                if ((this.objData[idx] & this.layerMask) != 0 && (this.objData[idx + 1] >> 8 & 255) == targetType) {
                    return idx;
                }
            }

            return -1;
        }
        return -2;
    }

    /**
     * Returns the `rectData` offset of the first active area containing the point, or -1. The
     * bounding box is tested in coordinates divided by `MapController.mapScaleX/Y`. The edges are
     * tested in coordinates shifted right by 8. Areas with fewer than 2 edges are skipped.
     */
    public final int findTriggerAt(int px, int py) {
        int sx = px / MapController.mapScaleX;
        int sy = py / MapController.mapScaleY;
        int ix = px >> 8;
        int iy = py >> 8;

        for (int r = 0; r < this.rectCount; ++r) {
            short recIdx = this.rectIndex[r];
            int dataCount = this.rectData[recIdx] & 255;
            int attribMaskLocal = (this.rectData[recIdx] & '\uff00') >> 8;
            if (dataCount >= 2 && (attribMaskLocal & this.layerMask) != 0 && sx <= this.rectData[recIdx + 3] && sy <= this.rectData[recIdx + 4] && sx >= this.rectData[recIdx + 1] && sy >= this.rectData[recIdx + 2]) {
                int ptr = recIdx + 5;

                // точка должна лежать по внутреннюю сторону каждой грани
                for (int p = 0; p < dataCount; ++p) {
                    short lx = this.rectData[ptr++];
                    short ly = this.rectData[ptr++];
                    short la = this.rectData[ptr++];
                    // Masking to 16 bits removes sign extension, so the high byte (x offset) and
                    // low byte (y offset) are both read as 0 to 255.
                    int nxFrac = la & '\uffff';
                    int lowX = MapController.toMapScaledX(lx) >> 8;
                    int lowY = MapController.toMapScaledY(ly) >> 8;
                    // The second point on the edge is the scaled base point plus the packed offset
                    // multiplied by the map scale and shifted right by 16.
                    int hiX = lowX + ((nxFrac >> 8) * MapController.mapScaleX >> 16);
                    int hiY = lowY + ((nxFrac & 255) * MapController.mapScaleY >> 16);
                    short nx = this.rectData[ptr++];
                    short ny = this.rectData[ptr++];
                    // The point passes this edge when its dot product with the normal (nx, ny),
                    // taken after the shift, is no larger than that of the edge point.
                    int deltaPoint = ny * iy + nx * ix;
                    int deltaHigh = ny * hiY + nx * hiX;
                    if ((deltaHigh >> 8) < (deltaPoint >> 8)) {
                        // -1 marks the area as rejected, so the check after the loop moves on to
                        // the next area.
                        recIdx = -1;
                        break;
                    }
                }

                if (recIdx != -1) {
                    return recIdx;
                }
            }
        }

        return -1;
    }

    /**
     * Allocates the pools and the trail with fixed sizes. `load` must still run before any query
     * or drawing.
     */
    public TileMap() {
        this.trackNext = new byte[64];
        this.trackPrevLink = new byte[64];
        this.trackTileIndex = new short[64];
        this.trackX = new short[64];
        this.trackY = new short[64];
        this.trackCell = new short[64];
        this.trackFlags = new byte[64];
        this.trackSprite = new Animator[64];
        this.enabled = true;
        this.maxTrack = 10;
        this.trackPoints = new int[this.maxTrack * 2];
        this.actionQueue = new int[80];
        this.pointQueue = new int[10];
    }

    /**
     * Reads the resources in a fixed order, each stage in its own try. A failing stage is
     * swallowed, and later stages run with whatever earlier fields hold. For example, a failed
     * `.dat` read leaves `tileW` 0 and the tile image 0 pixels tall. `System.gc()` runs between
     * stages.
     */
    public final void load(String mapBase, String assetBase, String aniBase, int mask) {
        short attrCount = 0;
        this.layerMask = mask;
        this.attribMask = 255;
        DataInputStream in;

        try {
            in = Game.openResource(assetBase + ".dat");
            try {
                this.tileW = in.readByte();
                this.tileH = in.readByte();
                attrCount = in.readShort();
                this.tileAttribs = new byte[attrCount];

                for (int i = 0; i < attrCount; i++) {
                    this.tileAttribs[i] = in.readByte();
                }

                short slotCount = in.readShort();
                this.tileSlots = null;
                if (slotCount > 0) {
                    this.tileSlots = new short[slotCount];

                    for (int i = 0; i < slotCount; ++i) {
                        // Each stored slot value is the file byte multiplied by 4.
                        short slot = (short) (in.readByte() << 2);
                        this.tileSlots[i] = slot;
                    }
                }
            } finally {
                in.close();
            }
        } catch (Throwable e) {
            // ошибки чтения ресурса пропускаются
        }

        System.gc();

        try {
            in = Game.openResource(mapBase + ".map");
            try {
                this.mapCols = in.readShort();
                this.mapRows = in.readShort();
                this.objCount = in.readShort();
                this.rectCount = in.readShort();
                this.layerCount = (short) (in.readByte() & 255);
                this.mapFlags = (short) (in.readByte() & 255);

                this.blockCols = (short) (in.readByte() & 255);
                this.blockRows = (short) (in.readByte() & 255);
                // Bit 0 of the flags selects block layout. Without it, blocks shrink to single
                // tiles, masks become 0 and the shift becomes 0.
                this.isPlain = (this.mapFlags & 1) != 0;
                if (!this.isPlain) {
                    this.blockCols = 1;
                    this.blockRows = 1;
                }

                this.blockMaskX = (short) (this.blockCols - 1);
                this.blockMaskY = (short) (this.blockRows - 1);
                this.blockShift = (short) FixedMath.log2(this.blockCols);
                this.chunkCols = (short) (in.readByte() & 255);
                this.chunkRows = (short) (in.readByte() & 255);
                // Counted from columns only, because `trackData` is indexed by chunk column.
                this.chunkCount = (short) (this.mapCols * this.blockCols / this.chunkCols);
                this.chunkShift = (short) FixedMath.log2(this.chunkCols);
                // One header byte is read and discarded.
                in.readByte();
                int tileEntries = in.readByte() & 255;
                this.tileTable = new int[tileEntries];

                for (int i = 0; i < tileEntries; ++i) {
                    int color = ((in.readByte() & 255) << 16) + ((in.readByte() & 255) << 8) + (in.readByte() & 255);
                    this.tileTable[i] = color;
                }

                this.mapPixelW = this.mapCols * this.blockCols * this.tileW;
                this.mapPixelH = this.mapRows * this.blockRows * this.tileH;
                this.layerOffsets = new int[this.layerCount];

                // The grid comes first. Each layer then adds one block of `blockCols * blockRows`
                // bytes after it.
                int dataSize = this.mapCols * this.mapRows;

                for (int i = 0; i < this.layerCount; ++i) {
                    this.layerOffsets[i] = dataSize;
                    dataSize += this.blockCols * this.blockRows;
                }

                this.tileData = new byte[dataSize];

                for (int i = 0; i < dataSize; ++i) {
                    this.tileData[i] = in.readByte();
                }

                short objDataSize = in.readShort();
                this.objIndex = new short[this.objCount];
                this.objData = new short[objDataSize];

                for (int i = 0; i < objDataSize; ++i) {
                    this.objData[i] = in.readShort();
                }

                short offset = 0;

                // Walks the variable-length records to index them. Example: a record at offset 0
                // with a count of 3 is 2 + 6 = 8 words long, so the next starts at 8.
                for (int i = 0; i < this.objCount; ++i) {
                    this.objIndex[i] = offset;
                    offset += ((this.objData[offset + 1] & 255) << 1) + 2;
                }

                short rectDataSize = in.readShort();
                this.rectIndex = new short[this.rectCount];
                this.rectData = new short[rectDataSize];

                for (int i = 0; i < rectDataSize; ++i) {
                    this.rectData[i] = in.readShort();
                }

                offset = 0;

                // Area records are 5 + 5n words long. Example: 4 edges give 25 words, so the next
                // record starts 25 words later.
                for (int i = 0; i < this.rectCount; ++i) {
                    this.rectIndex[i] = offset;
                    offset = (short) ((short) (offset + 5) + (this.rectData[offset] & 255) * 5);
                }
            } finally {
                in.close();
            }
        } catch (Throwable e) {
            // ошибки чтения ресурса пропускаются
        }

        System.gc();

        try {
            String pngName = assetBase + ".png";
            // The strip holds one tile per attribute entry. The `.png` is copied in at the origin,
            // and `.tff` rows are then redrawn over it.
            Image tilesTemp = Image.createImage(this.tileW, attrCount * this.tileH);
            Graphics g = tilesTemp.getGraphics();
            this.tileImage = Game.loadImage(pngName);
            g.drawImage(this.tileImage, 0, 0, 0);
            in = Game.openResource(assetBase + ".tff");

            try {
                if (in != null) {
                    short tffSize = in.readShort();
                    if (tffSize > 2) {
                        // The size counts bytes, including the 2-byte starting row. Example: size
                        // 8 gives 3 rows.
                        int rowCount = (tffSize >> 1) - 1;
                        int row = in.readShort();
                        byte[] shifts = new byte[rowCount];

                        for (int i = 0; i < rowCount; ++i) {
                            // The first byte of each pair is discarded, and the second is a source
                            // tile index.
                            in.readByte();
                            shifts[i] = in.readByte();
                        }

                        int i = 0;

                        while (i < rowCount) {
                            int shift = shifts[i] & 255;

                            for (int col = 0; col < this.tileW; ++col) {
                                Game.setClipRect(g, col, row * this.tileH, 1, this.tileH);
                                // Drawing at `2*col - tileW + 1` puts source column `tileW - 1 -
                                // col` at destination column `col`. The y offset shows source tile
                                // `shift` in tile slot `row`, so each listed tile becomes a
                                // left-right mirror of another tile.
                                g.drawImage(this.tileImage, col - this.tileW + 1 + col, row * this.tileH - shift * this.tileH, 0);
                            }

                            ++i;
                            ++row;
                        }
                    }
                }

                this.tileImage = tilesTemp;
            } finally {
                in.close();
            }
        } catch (Throwable e) {
            // ошибки чтения ресурса пропускаются
        }

        System.gc();

        try {
            // Scrolling restarts at the map origin.
            this.scrollX = 0;
            this.scrollY = 0;
            in = Game.openResource(mapBase + ".trg");
            try {
                this.trgCount = in.readShort();
                this.triggerData = new byte[this.trgCount * 9];

                for (int i = 0; i < this.trgCount * 9; ++i) {
                    this.triggerData[i] = in.readByte();
                }

                this.stringCount = in.readShort();
                this.strings = new String[this.stringCount];

                for (int i = 0; i < this.stringCount; ++i) {
                    this.strings[i] = in.readUTF();
                }

                short triggerCount = in.readShort();
                if (triggerCount > 0) {
                    // A zero length leaves `trackData` null, which turns off trigger spawning,
                    // drawing and hits.
                    this.trackData = new byte[triggerCount];

                    for (int i = 0; i < triggerCount; ++i) {
                        this.trackData[i] = in.readByte();
                    }
                } else {
                    this.trackData = null;
                }
            } finally {
                in.close();
            }
        } catch (Throwable e) {
            // ошибки чтения ресурса пропускаются
        }

        System.gc();

        try {
            this.sprites = new SpriteSheet();
            // With animation names present, the full sheet is loaded. Otherwise only the image and
            // data are loaded, and the sheet is shifted by (0,0).
            if (this.stringCount > 0) {
                this.sprites.load(aniBase + ".ani", aniBase + ".png", aniBase + ".dat");
            } else {
                Image img = Game.loadImage(aniBase + ".png");
                String data = aniBase + ".dat";
                this.sprites.image = img;
                this.sprites.loadData(data);
                this.sprites.shift(0, 0);
            }

            this.updateAnimations();

            // Rebuilds the free list as 63 → 62 → … → 0 → -1 and empties the active list, dropping
            // any slots from an earlier map.
            for (int i = 0; i < 64; ++i) {
                this.trackTileIndex[i] = 0;
                this.trackNext[i] = (byte) (i - 1);
                this.trackSprite[i] = null;
            }

            this.freeSlot = 63;
            this.headSlot = -1;
            this.lastCellX = -1;
            this.lastCellY = -1;
            this.currentTrack = -1;
        } catch (Throwable e) {
            // A failure here leaves `sprites` null, so `draw` skips all trigger sprites.
            this.sprites = null;
        }

        // Sizes derived from the tile width: 6, 3 and 3 tiles.
        scaleLimit = this.tileW * 6;
        scaleStep = this.tileW * 3;
        scaleOffset = this.tileW * 3;
    }

    /**
     * Takes the head of the free list and links it into the active list, keeping the Y-then-X
     * order. It returns false when there are no triggers or no free slot. `triggerIndex` is a byte
     * offset into `triggerData`, and `bitIndex` is the offset of the record's state byte.
     */
    private boolean addSprite(int px, int py, int triggerIndex, int bitIndex, int bitInfo) {
        if (this.trackData == null) {
            return false;
        } else {
            int idx = this.freeSlot;
            if (idx >= 0 && idx < 64) {
                this.freeSlot = this.trackNext[idx];
                this.trackX[idx] = (short) px;
                this.trackY[idx] = (short) py;
                this.trackCell[idx] = (short) bitIndex;
                this.trackTileIndex[idx] = (short) triggerIndex;
                int flags = this.triggerData[triggerIndex + 3] & 63;
                byte aniIndex = this.triggerData[triggerIndex + 7];
                if (aniIndex != -1) {
                    this.trackSprite[idx] = new Animator(this.sprites);
                    this.trackSprite[idx].setOffset(px, py);
                    this.trackSprite[idx].play(this.strings[aniIndex]);
                } else {
                    this.trackSprite[idx] = null;
                }

                // Bit 3 of the record's state starts the slot in its active state (0x40).
                if ((bitInfo & 8) != 0) {
                    flags |= 64;
                }

                this.trackFlags[idx] = (byte) flags;
                // список упорядочен по Y, затем по X
                if (this.headSlot != -1) {
                    int prev = -1;
                    int cur = this.headSlot;

                    boolean inserted;
                    // Stops at the first slot lower than the new position, or at the same Y
                    // further right. Equal positions go after existing slots. Example: with Y
                    // values 10 and 30 in the list, a new Y of 20 goes between them.
                    for (inserted = true; cur != -1 && inserted; cur = this.trackNext[cur]) {
                        if (this.trackY[cur] > py || this.trackY[cur] == py && this.trackX[cur] > px) {
                            this.trackPrevLink[idx] = (byte) prev;
                            this.trackNext[idx] = (byte) cur;
                            if (prev != -1) {
                                this.trackNext[prev] = (byte) idx;
                            } else {
                                this.headSlot = idx;
                            }

                            if (cur != -1) {
                                this.trackPrevLink[cur] = (byte) idx;
                            }

                            inserted = false;
                        }

                        prev = cur;
                    }

                    // No later slot was found, so the new slot becomes the tail, or the head if
                    // `prev` is -1.
                    if (cur == -1 && inserted) {
                        this.trackPrevLink[idx] = (byte) prev;
                        if (prev != -1) {
                            this.trackNext[prev] = (byte) idx;
                        } else {
                            this.headSlot = idx;
                        }

                        this.trackNext[idx] = -1;
                    }
                } else {
                    this.headSlot = idx;
                    this.trackNext[idx] = -1;
                    this.trackPrevLink[idx] = -1;
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Tests a distance-triggered slot (flag 0x10) against a map position, which is converted to
     * the same pixel space as the slot. A hit needs `(radius byte + radius)^2` to exceed dx²+dy².
     * Example: 10 + 6 = 16 gives 256, and dx 12, dy 9 give 225, so it hits. It returns true on any
     * hit, even when the slot is already active.
     */
    public final boolean tryHit(int bitIndex, int px, int py, int radius) {
        if (this.trackData != null && bitIndex != -1) {
            int mx = MapController.mapXToScreen(px) + this.scrollX;
            int my = MapController.mapYToScreen(py) + this.scrollY - GameScreen.barHeight;
            int cur = this.trackFlags[bitIndex];
            if ((cur & 16) != 0) {
                int triggerIndex = this.trackTileIndex[bitIndex];
                int x = this.trackX[bitIndex];
                int y = this.trackY[bitIndex];
                int distance = this.triggerData[triggerIndex + 2] + radius;
                int dx = x - mx;
                int dy = y - my;
                if (distance * distance - (dx * dx + dy * dy) > 0) {
                    // Runs only the first time an activatable trigger is hit: it plays the
                    // activation animation and marks the slot active.
                    if ((this.triggerData[triggerIndex + 3] & 64) != 0 && (this.trackFlags[bitIndex] & 64) == 0) {
                        byte ani = this.triggerData[triggerIndex + 8];
                        if (ani != -1) {
                            if (this.trackSprite[bitIndex] == null) {
                                this.trackSprite[bitIndex] = new Animator(this.sprites);
                            }

                            this.trackSprite[bitIndex].setOffset(x, y);
                            this.trackSprite[bitIndex].play(this.strings[ani]);
                        } else {
                            this.trackSprite[bitIndex] = null;
                        }

                        this.trackFlags[bitIndex] = (byte) (this.trackFlags[bitIndex] | 64);
                        if ((cur & 8) != 0) {
                            // Slots with flag 8 clear 0x10 and 0x20 here, so later hits are no
                            // longer tested.
                            this.trackFlags[bitIndex] = (byte) (this.trackFlags[bitIndex] & -49);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Types 11 to 13 are always accepted. Other types are refused while `GameScreen.paintFlags`
     * has both bits of 258 set. The queue holds at most 20 entries. The type is not stored; only
     * the two values and the state byte offset are.
     */
    private boolean queueAction(int type, int id, int extra, int triggerByte) {
        boolean important = type == 11 || type == 12 || type == 13;
        boolean priority = (GameScreen.paintFlags & 258) == 258;
        if (important || !priority) {
            if (this.queueCount >= 20) {
                return false;
            } else {
                int slot = this.queueCount * 4;
                this.actionQueue[slot + 0] = id;
                this.actionQueue[slot + 1] = extra;
                this.actionQueue[slot + 2] = triggerByte;
                this.actionQueue[slot + 3] = 0;
                ++this.queueCount;
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Routes a trigger event and returns whether it was taken. In `update`, a false result clears
     * bit 0 of a sprite-less record, so that record is dispatched again on the next scan.
     */
    private boolean dispatchEvent(int type, int x, int y, int byteIndex) {
        boolean important = type == 9 || type == 10 || type == 20 || type == 21 || type == 22 || type == 23;
        if (GameScreen.anchor == 5) {
            switch (type) {
            case 18:
                // At most 5 points are kept, and the pixel position is converted to map
                // coordinates.
                if (this.pointCount < 5) {
                    int slot = 2 * this.pointCount;
                    this.pointQueue[slot + 0] = MapController.toMapX(x);
                    this.pointQueue[slot + 1] = MapController.toMapY(y);
                    ++this.pointCount;
                    return true;
                }
                break;
            default:
                if (important) {
                    return this.queueAction(type, x, y, byteIndex);
                }
            }
        } else {
            switch (type) {
            // Type 17 is handled directly only when the anchor is 11. With any other anchor it
            // falls through and returns false.
            case 17:
                if (GameScreen.anchor == 11) {
                    Game.progress.retreatFirstEnemy();
                    return true;
                }
                break;
            default:
                return this.queueAction(type, x, y, byteIndex);
            }
        }

        return false;
    }

    /**
     * Draws an 18x18 overview at (3,3), one pixel per grid cell, starting from cell (offsetX,
     * offsetY). Cells whose tile has attribute bit 0 set become dark dots on a light grey square.
     * The grid bytes are read as tile ids, and cells outside the map are left blank.
     */
    public final void drawMinimap(Graphics g, int offsetX, int offsetY) {
        g.translate(3, 3);
        g.setColor(12632256);
        g.fillRect(0, 0, 18, 18);
        int sy = offsetY;

        g.setColor(4210752);

        for (int ddy = 0; ddy < 18; ++ddy) {
            if (sy >= 0 && sy < this.mapRows) {
                int rowBase = sy * this.mapCols;

                int sx = offsetX;
                for (int dx = 0; dx < 18; ++dx) {
                    if (sx >= 0 && sx < this.mapCols) {
                        int tileId = this.tileData[rowBase + sx];
                        int tid = tileId & this.attribMask;
                        if ((this.tileAttribs[tid] & 1) != 0) {
                            g.fillRect(dx, ddy, 1, 1);
                        }
                    }
                    ++sx;
                }
            }
            ++sy;
        }
    }

    /**
     * Draws the visible tiles, then the trigger sprites in list order. Tiles are drawn one at a
     * time through a one-tile clip, with the strip offset by `-tid * tileH`.
     */
    public final void draw(Graphics g) {
        int tpat;
        int patColor;
        if (this.tileImage != null) {
            if (!this.isPlain) {
                int startCol = this.scrollX / this.tileW;
                // Columns visible before `GameScreen.barX`, plus one more for the partial tile,
                // are drawn and clamped to the last map column.
                int endCol = startCol + GameScreen.barX / this.tileW + 1;
                if (endCol > this.mapCols - 1) {
                    endCol = this.mapCols - 1;
                }

                int startRow = this.scrollY / this.tileH;
                int endRow = startRow + GameScreen.screenHeight / this.tileH + 1;
                if (endRow > this.mapRows - 1) {
                    endRow = this.mapRows - 1;
                }

                int ox = 0 - this.scrollX % this.tileW;
                int oy = GameScreen.baseY - this.scrollY % this.tileH;
                // Low-nibble values 1 to 4 give 0, 2, 4 or 6. Each selects a fill colour and a set
                // of tile ids that are not drawn. Other values keep the current colour and skip
                // nothing beyond what the set for that value lists.
                tpat = ((GameScreen.flags & 15) - 1) * 2;

                switch (tpat) {
                case 0:
                    patColor = 6974058;
                    g.setColor(patColor);
                    break;
                case 1:
                case 3:
                case 5:
                default:
                    break;
                case 2:
                    patColor = 6710886;
                    g.setColor(patColor);
                    break;
                case 4:
                    patColor = 6513512;
                    g.setColor(patColor);
                    break;
                case 6:
                    patColor = 7105645;
                    g.setColor(patColor);
                }

                g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

                for (int y = startRow; y <= endRow; ++y) {
                    int x;
                    x = ox;
                    int rowPtr = this.mapCols * y;

                    for (int col = startCol; col <= endCol; ++col) {
                        int tid = this.tileData[rowPtr + col] & 255;
                        Game.setClipRect(g, x, oy, this.tileW, this.tileH);
                        // фоновые тайлы текущей палитры не рисуются
                        if ((tpat != 0 || tid != 0 && tid != 18 && tid != 144)
                                && (tpat != 2 || tid != 0 && tid != 18 && tid != 142)
                                && (tpat != 4 || tid != 0 && tid != 5 && tid != 131)
                                && (tpat != 6 || tid != 0 && tid != 95 && tid != 153)) {
                            // Anchor 20 is the top-left corner, so the tile lands exactly in its
                            // clip cell.
                            g.drawImage(this.tileImage, x, oy - tid * this.tileH, 20);
                        }

                        x += this.tileW;
                    }

                    oy += this.tileH;
                }
            } else {
                int startCol = this.scrollX / this.tileW;
                int endCol = startCol + GameScreen.barX / this.tileW + 1;
                if (endCol > this.mapCols * this.blockCols - 1) {
                    endCol = this.mapCols * this.blockCols - 1;
                }

                int startRow = this.scrollY / this.tileH;
                int endRow = startRow + GameScreen.screenHeight / this.tileH + 1;
                if (endRow > this.mapRows * this.blockRows - 1) {
                    endRow = this.mapRows * this.blockRows - 1;
                }

                int ox = 0 - this.scrollX % this.tileW;
                int oy = GameScreen.baseY - this.scrollY % this.tileH;

                for (int row = startRow; row <= endRow; ++row) {
                    int rowBase = (row >> this.blockShift) * this.mapCols;
                    // In plain mode `tpat` and `patColor` are reused as the in-block row offset
                    // and the x cursor.
                    tpat = (row & this.blockMaskY) * this.blockCols;
                    patColor = ox;

                    for (int col = startCol; col <= endCol; patColor += this.tileW) {
                        // Plain mode does the same two-level lookup as `getTileIndex`. No tiles
                        // are skipped and no background is filled.
                        byte blockIdx = this.tileData[rowBase + (col >> this.blockShift)];
                        int tid = this.tileData[this.layerOffsets[blockIdx] + tpat + (col & this.blockMaskX)] & 255;
                        Game.setClipRect(g, patColor, oy, this.tileW, this.tileH);
                        g.drawImage(this.tileImage, patColor, oy - tid * this.tileH, 20);
                        ++col;
                    }

                    oy += this.tileH;
                }
            }
        }

        Game.setClipRect(g, 0, 0, Game.screenWidth, Game.screenHeight);
        if (this.trackData != null && this.sprites != null) {
            int cur = this.headSlot;
            while (cur != -1) {
                int source = this.trackTileIndex[cur];
                byte flags = this.triggerData[source + 4];
                int predy;
                int flipIndex;
                // Draw flag 2 hides the trigger. Otherwise it draws the active frame when the slot
                // has 0x40 and the idle frame when it does not. When that frame is -1, it draws
                // the slot's Animator if there is one.
                if ((flags & 2) == 0) {
                    predy = this.trackX[cur] - this.scrollX;
                    int trackyOff = this.trackY[cur] - this.scrollY;
                    byte aniIndex;
                    if ((this.trackFlags[cur] & 64) == 0) {
                        aniIndex = this.triggerData[source + 5];
                    } else {
                        aniIndex = this.triggerData[source + 6];
                    }

                    int dty = trackyOff + GameScreen.barHeight;
                    if (aniIndex == -1) {
                        if (this.trackSprite[cur] != null) {
                            this.trackSprite[cur].setOffset(predy, dty);
                            if ((flags & 1) != 0) {
                                flipIndex = 2;
                                this.trackSprite[cur].drawWithFlags(g, flipIndex);
                            } else {
                                flipIndex = 1;
                                this.trackSprite[cur].drawWithFlags(g, flipIndex);
                            }
                        }
                    } else if ((flags & 1) == 0) {
                        this.sprites.drawFrameAligned(g, aniIndex, predy, dty, flipIndex = 1);
                    } else {
                        this.sprites.drawFrameAligned(g, aniIndex, predy, dty, flipIndex = 2);
                    }
                }

                cur = this.trackNext[cur];
            }
        }

    }

    /**
     * Runs the trigger pool in four steps. It evicts slots that are far from view and steps the
     * animations of the rest. It then scans chunk columns for records to spawn, and finally
     * flushes the action queue to `processBatch`. `force` makes it rescan an unchanged range.
     * `full` limits the scan to the neighbourhood of the view.
     */
    public final void update(boolean force, boolean full) {
        if (this.trackData != null) {
            int cur = this.headSlot;
            int chunkW = this.tileW * this.chunkCols;
            int range = chunkW << 1;
            int chunkH = this.tileH * this.chunkRows;
            int rangeY = chunkH << 1;
            int cols = this.mapCols;
            int rows = this.mapRows;
            // Plain maps count chunk rows and columns in grid cells. Other maps count them in
            // tiles divided by the chunk size.
            if (!this.isPlain) {
                cols /= this.chunkCols;
                rows /= this.chunkRows;
            }

            while (cur != -1) {
                int slot = cur;
                // The next link is read before a slot can be unlinked, because unlinking rewrites
                // `trackNext[slot]`.
                cur = this.trackNext[slot];
                int dx = this.trackX[slot] - this.scrollX;
                int dy = this.trackY[slot] - this.scrollY;
                if (dx < -range || dx > range + Game.screenWidth || dy < -rangeY || dy > rangeY + Game.screenHeight) {
                    // слот вне зоны видимости возвращается в свободный список
                    if (this.trackData != null) {
                        byte nextLink = this.trackNext[slot];
                        short bitIndex = this.trackCell[slot];
                        // Clearing the in-use bit lets the record spawn again when it comes back
                        // into range.
                        this.trackData[bitIndex] &= -2;
                        byte head = (byte) this.freeSlot;
                        this.freeSlot = slot;
                        this.trackNext[slot] = head;
                        byte prevLink = this.trackPrevLink[slot];
                        if (prevLink != -1) {
                            this.trackNext[prevLink] = nextLink;
                        } else {
                            this.headSlot = nextLink;
                        }

                        if (nextLink != -1) {
                            this.trackPrevLink[nextLink] = prevLink;
                        }
                    }
                } else {
                    // When the Animator's update returns true for an active slot with flag 4, the
                    // slot returns to its idle animation (or drops it) and loses 0x40.
                    if (this.trackSprite[slot] != null && this.trackSprite[slot].update(false) && (this.trackFlags[slot] & 4) != 0 && (this.trackFlags[slot] & 64) != 0) {
                        byte aniIndex = this.triggerData[this.trackTileIndex[slot] + 7];
                        if (aniIndex != -1) {
                            this.trackSprite[slot].play(this.strings[aniIndex]);
                        } else {
                            this.trackSprite[slot] = null;
                        }

                        this.trackFlags[slot] = (byte) (this.trackFlags[slot] & -65);
                    }
                }
            }

            int endRow = rows - 1;
            int startCol = 0;
            int startRow = 0;
            int endCol = cols - 1;
            // Only a full update narrows the range, to one chunk beyond the view on each side.
            // Columns narrow only when `GameScreen.getCurrentCount()` is non-zero. Otherwise every
            // chunk is scanned.
            if (full) {
                startRow = (this.scrollY - chunkH) / chunkH;
                endRow = (this.scrollY + chunkH + Game.screenHeight) / chunkH + 1;
                if (GameScreen.getCurrentCount() != 0) {
                    startCol = (this.scrollX - chunkW) / chunkW;
                    endCol = (this.scrollX + chunkW + Game.screenWidth) / chunkW + 1;
                }

                if (startCol < 0) {
                    startCol = 0;
                }

                if (startRow < 0) {
                    startRow = 0;
                }

                if (endCol > cols - 1) {
                    endCol = cols - 1;
                }

                if (endRow > rows - 1) {
                    endRow = rows - 1;
                }

                if (this.lastCellX == startCol && this.lastCellY == startRow && !force) {
                    return;
                }
            }

            this.lastCellX = startCol;
            this.lastCellY = startRow;

            for (int cellX = startCol; cellX <= endCol; ++cellX) {
                int cellDataStart = (this.trackData[cellX << 1] & 255) << 8 | this.trackData[(cellX << 1) + 1] & 255;
                if (cellDataStart > 0) {
                    short cntChunk = (short) ((this.trackData[cellDataStart] & 255) << 8);
                    short count = (short) (cntChunk | (short) (this.trackData[cellDataStart + 1] & 255));
                    int ptr = cellDataStart + 2;
                    int cellXBase = cellX << this.chunkShift;
                    int rowIndex = 0;

                    // запись: байт позиции, байт состояния, индекс триггера, [3 байта события]
                    while (count > 0) {
                        byte pcell = this.trackData[ptr];
                        int statePtr = ptr + 1;
                        boolean tipBegin = (pcell & 8) != 0;
                        // A byte with bit 7 set is a row marker. Its low 7 bits give the chunk row
                        // of the records that follow. It does not count as a record, and a row
                        // past `endRow` ends this column.
                        if ((pcell & 128) != 0) {
                            rowIndex = pcell & 127;
                            if (rowIndex >= startRow && rowIndex > endRow) {
                                break;
                            }
                            ptr = statePtr;
                            continue;
                        }

                        if (rowIndex >= startRow) {
                            int flags = this.trackData[statePtr] & 255;
                            int triggerPtr = statePtr + 1;
                            ptr = triggerPtr + 1;
                            // Only records whose low three state bits are all clear spawn. Bit 0
                            // marks one as in use, and bit 1 or bit 2 blocks it.
                            if ((flags & 7) == 0) {
                                // Bits 0-2 of the position byte are the tile column within the
                                // chunk and bits 4-6 the row. Example: chunkShift 3, cellX 2,
                                // rowIndex 1, byte 0x2D, 16-pixel tiles give tile (21,10) and
                                // center (344,168).
                                int yCell = (rowIndex << this.chunkShift) + (pcell >> 4 & 7);
                                int px = (cellXBase + (pcell & 7)) * this.tileW;
                                int py = yCell * this.tileH;
                                px += this.tileW >> 1;
                                flags |= 1;
                                py += this.tileH >> 1;
                                int tIdx = (this.trackData[triggerPtr] & 255) * 9;
                                // A trigger with an idle frame or animation needs a slot. Its
                                // event fires only if a slot was allocated, and without a slot the
                                // state byte is left untouched, so it retries on a later scan.
                                if (this.triggerData[tIdx + 5] != -1 || this.triggerData[tIdx + 7] != -1) {
                                    if (tipBegin) {
                                        if (this.addSprite(px, py, tIdx, statePtr, flags)) {
                                            this.dispatchEvent(this.trackData[ptr] & 255, px, py, statePtr);
                                            this.trackData[statePtr] = (byte) flags;
                                        }
                                    } else if (this.addSprite(px, py, tIdx, statePtr, flags)) {
                                        this.trackData[statePtr] = (byte) flags;
                                    }
                                } else {
                                    if (tipBegin) {
                                        if (!this.dispatchEvent(this.trackData[ptr] & 255, px, py, statePtr)) {
                                            flags &= -2;
                                        }
                                    }

                                    this.trackData[statePtr] = (byte) flags;
                                }
                            }
                        } else {
                            // Records in rows before `startRow` skip their state and trigger
                            // bytes. Event bytes are skipped below.
                            ptr = statePtr + 2;
                        }

                        if (tipBegin) {
                            ptr += 3;
                        }

                        --count;
                    }
                }
            }

            int i = 0;
            // Entries that `processBatch` leaves with a fourth word of 0 get their record's in-use
            // bit cleared, so they can fire again. The queue is then emptied.
            Game.progress.processBatch(this.trackData, this.queueCount, this.actionQueue);

            while (i < this.queueCount) {
                int slot = i * 4;
                if (0 == this.actionQueue[slot + 3]) {
                    int cell = this.actionQueue[slot + 2];
                    byte b = (byte) (this.trackData[cell] & 255 & -2);
                    this.trackData[cell] = b;
                }

                ++i;
            }

            this.queueCount = 0;
        }
    }

    /**
     * Squared distances compared with `FixedMath.lengthSquared` in `recordPoint`. Each new trail
     * point must be farther than `farRadius` from the last one, and farther than `nearRadius` when
     * the heading has not turned.
     */
    public static final int nearRadius = FixedMath.square(524288);
    public static final int farRadius = FixedMath.square(196608);
    /**
     * Set by `load` from `tileW`.
     */
    public static int scaleLimit;
    public static int scaleStep;
    public static int scaleOffset;
}
