/*
 * Loads a tile-based track and its sprites from resource files, then draws a sprite with optional
 * debug path lines and a nitro trail. loadAssets reads the files in a fixed order: a sprite .dat,
 * a .map, a .png that is recomposited with .tff row shifts, a .trg, and finally the parent2
 * sprite. Values from earlier files size the arrays and images built in later steps. drawUnitFrame
 * resolves an entry index through a fallback chain and fills a shared slot in the Display2 arrays
 * with image, point offsets and a cosine table. It then selects that slot for this sprite. Static
 * fields such as cellWidth, cellHeight, nitroFrames and current are shared by every instance.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{

    /**
     * Static fields shared by every instance; cellWidth and cellHeight scale the .dtm point
     * offsets in drawUnitFrame, and the three strides are recomputed at the end of loadAssets.
     */
    public static final int[] speedTable;
    public static final int[] angleTable;
    public static final boolean[] flags;
    private static int cameraXSpeed;
    public static int paletteStride;
    public static Sprite[] nitroFrames;
    public static Sprite current;
    public static boolean active3;
    public static boolean enabled;
    public static int bottomY;
    public static int currentIndex2;
    public static int startTime;
    public static int viewWidth;
    public static boolean cameraEnabled;
    public static int rank;
    public static int stage;
    public static int tileCount;
    public static int cursorX;
    public static int cursor;
    public static int[] buffer;
    public static int alphaValue;
    public static int frameStride;
    public static int cellHeight;
    public static int cellWidth;
    public static int bufferSize;

    /**
     * Stored as pairs: a map base name followed by its sprite base name.
     */
    private static final String[] mapNames =
    {
            "la", "la_spr",
            "santafe", "santafe_spr",
            "batonrouge", "batonrouge_spr",
            "miami", "miami_spr"
    };

    /**
     * Stored as triples of base names, each row ending with the same sprite name.
     */
    private static final String[] spriteNames =
    {
            "LAtut", "LAtut", "LAint_spr",

            "LAint", "LAint", "LAint_spr",

            "SFint", "SFint", "LAint_spr",

            "BRint", "BRint", "LAint_spr",

            "FCint", "FCint", "LAint_spr"
    };

    private static final int[] lookupTable;

    /**
     * Map header values filled by loadAssets; when bit 0 of mapFlags is clear, blockRows and
     * colorIndex are forced to 1.
     */
    private short mapWidth;
    private short mapHeight;
    private short layerCount;
    private short mapFlags;
    private short blockRows;
    private short colorIndex;
    private short tileShift;
    private short lastBlockRow;
    private short tileMaskY;

    private short entryCount;
    private short cellsWide;
    private short cellsHigh;
    private short cellShift;
    /**
     * Holds mapWidth * mapHeight bytes, followed by layerCount blocks of blockRows * colorIndex
     * bytes each; amounts holds each block's start offset.
     */
    private byte[] tileData;

    private int[][] pointX;
    private boolean[] segmentActive;
    private int[][] colorTable;

    private int[] keyFrames;

    private int[] boneAngles;

    /**
     * listIndex holds the start of each of the count2 records in infoTable, and cellIndex does the
     * same for the colCount records in edges.
     */
    private short[] listIndex;
    private short[] infoTable;

    /**
     * Trigger payload from the .trg file, or null when its stored size is zero.
     */
    private byte[] data;
    private byte[] frameData2;
    private short aniCount;
    private short nameCount;

    public int cellX;
    public Image  image;

    public String[] entryNames;
    public String[] labels;

    public int frameHeight;
    public Sprite parent2;

    public int currentFrame;
    public int alphaLevel;
    public short count2;

    public int[][] pointY;
    public short colCount;
    public int cellY;

    public short[] offsets;
    public int cameraY2;
    public short[] edges;
    public int animFrame2;
    public byte[] animData;
    public boolean hasPath;
    public byte[] byteBuffer1;
    public boolean completed;
    public short[] partYOffsets;
    public Sprite[] childSprites;

    public int pageCount;
    public int firstRow;
    public int baseSize;
    public int speed;
    public int bestLap;
    public int offsetX;

    public boolean hasBlocks;
    public int collisionState;
    public int[] bodyPoints;

    public int[][] frameData;
    public short[] cellIndex;
    public int activeCount3;
    public int groupIndex;

    public boolean frozen;
    public boolean debugOn;
    public int  alpha;
    public int[] amounts;
    public int[] accelVec;

    public int bodyCount;


    public void draw(Graphics g)
    {
        // The centre is converted before any drawing, and the result is used only at the end to
        // place the child.
        int[] screenPos = toWorldPoint(getCenterX(), getCenterY());

        if (debugOn & hasPath)
        {
            int yIndex = 0;
            Display2.setClip(g, 0, 0, Display2.screenWidth, Display2.screenHeight);

            // Segments are taken in pairs (y, y + 1) for y = 0, 2, ... 18, so pointX, pointY,
            // segmentActive and colorTable need at least 20 rows; each active pair draws its two
            // edges in the pair's own colour.
            for (int y = yIndex; y < 19; y += 2)
            {
                if (segmentActive[y])
                {
                    g.setColor(colorTable[y][0], colorTable[y][1], colorTable[y][2]);

                    for (int xIndex = 0; xIndex < 2; xIndex++)
                    {
                        if (segmentActive[y])
                            g.drawLine(toWorldY(pointX[y][xIndex]),
                                    toWorldX(pointY[y][xIndex]),
                                    toWorldY(pointX[y + 1][xIndex]),
                                    toWorldX(pointY[y + 1][xIndex]));
                    }
                }
            }

            if (hasPath)
            {
                // The guide lines show only for fewer than 3 ticks after the tick stored in
                // bodyCount.
                int delta = Display2.getTick() - bodyCount;
                if (delta < 3)
                {
                    // Steps back one segment and wraps around the 20-entry ring; for example,
                    // cameraY2 = 0 gives segIndex 19.
                    int segIndex = cameraY2 - 1;
                    if (segIndex < 0) segIndex += 20;

                    int originX = toWorldY(bodyPoints[10]);
                    int originY = toWorldX(bodyPoints[11]);
                    int targetAX = toWorldY(bodyPoints[8]);
                    int targetAY = toWorldX(bodyPoints[9]);
                    int targetBX = toWorldY(pointX[segIndex][0]);
                    int targetBY = toWorldX(pointY[segIndex][0]);
                    int targetCX = toWorldY(pointX[segIndex][1]);
                    int targetCY = toWorldX(pointY[segIndex][1]);

                    // The key-frame value of the previous segment picks one of three colours, and
                    // any other value draws nothing.
                    switch (keyFrames[segIndex - 1])
                    {
                        case 1:
                            g.setColor(0, 0, 0);
                            g.drawLine(originX, originY, targetBX, targetBY);
                            g.drawLine(targetAX, targetAY, targetCX, targetCY);
                            break;
                        case 2:
                            g.setColor(162, 150, 121);
                            g.drawLine(originX, originY, targetBX, targetBY);
                            g.drawLine(targetAX, targetAY, targetCX, targetCY);
                            break;
                        case 4:
                            g.setColor(255, 180, 100);
                            g.drawLine(originX, originY, targetBX, targetBY);
                            g.drawLine(targetAX, targetAY, targetCX, targetCY);
                            break;
                    }
                }
            }
        }

        // The nitro trail is drawn only when a current sprite and trail frames exist and this
        // sprite is marked completed.
        if ((current != null) && (nitroFrames != null) && completed)
        {
            int i1 = 0;
            int i2 = 0;
            int i3 = 0;
            int i4 = 0;

            int[] direction = new int[2];

            i1 = bodyPoints[6];
            i2 = bodyPoints[7];
            i3 = bodyPoints[4];
            i4 = bodyPoints[5];

            // Direction runs from body point 3 (indices 6 and 7) toward body point 0. It is
            // normalised here, and the products below are divided by 256.
            direction[0] = bodyPoints[0] - bodyPoints[6];
            direction[1] = bodyPoints[1] - bodyPoints[7];

            MathMidlet.normalize(direction);

            // Two emitter points, a quarter and three quarters of the way from point 3 toward
            // point 2; with i1 = 100 and i3 = 20, l1 comes from 100 - 80/4 = 80 and l3 from 100 -
            // 240/4 = 40.
            int l1 = toWorldY(i1 - (i1 - i3) / 4);
            int l2 = toWorldX(i2 - (i2 - i4) / 4);
            int l3 = toWorldY(i1 - (i1 - i3) * 3 / 4);
            int l4 = toWorldX(i2 - (i2 - i4) * 3 / 4);

            for (int i = 0; i < nitroFrames.length; i++)
            {
                // Frame i is placed i half-offsets back along the direction from each emitter, so
                // frame 0 sits exactly on the emitter and later frames trail behind.
                int j = l1 - direction[0] * (i * current.getYOffset(1) / 2) / 256;
                int k = l2 - direction[1] * (i * current.getXOffset(1) / 2) / 256;
                nitroFrames[i].setZOrder(j, k);
                nitroFrames[i].paintFrame(g);

                j = l3 - direction[0] * (i * current.getYOffset(1) / 2) / 256;
                k = l4 - direction[1] * (i * current.getXOffset(1) / 2) / 256;
                nitroFrames[i].setZOrder(j, k);
                nitroFrames[i].paintFrame(g);
            }
        }

        // frozen records whether the sprite was off screen on this draw, and the child is drawn
        // only when visible.
        if (isOnScreen()) { frozen = false; drawChild(g, screenPos[0], screenPos[1]); }
        else frozen = true;
    }

    /**
     * Resolves an entry, through its fallback chain, to one whose PNG exists, and loads it into a
     * Display2 slot unless a slot for that pair already exists. The slot then becomes groupIndex,
     * and applyStep(frame) runs.
     */
    public final void drawUnitFrame(int targetIdx, int fallbackFrame, int frame)
    {
        // Entry 6 always uses palette entry 5, whatever was passed.
        if (targetIdx == 6) fallbackFrame = 5;

        // follow the fallback chain until an entry whose image exists
        int[] realPair = new int[2];
        realPair[0] = targetIdx;
        realPair[1] = fallbackFrame;
        // Each frameData row is a (next entry, next palette) link. The walk stops at the first
        // entry whose PNG exists, or at entry 0 without checking its PNG.
        while (realPair[0] != 0)
        {
            if (Display2.resourceExists(entryNames[realPair[0]] + ".png")) break;

            realPair[1] = frameData[realPair[0]][1];
            realPair[0] = frameData[realPair[0]][0];
        }

        // An existing slot for the same (entry, palette) pair is reused as is, with no loading.
        int s = Display2.findSpriteSlot(realPair[0], realPair[1]);
        if (s == -1)
        {
            s = Display2.allocateSpriteSlot(realPair[0], realPair[1]);
            if (s != -1)
            {
                boolean loadedOk = false;

                String baseName = entryNames[realPair[0]];

                String palette = null;
                // A palette index of -1 means the plain PNG is loaded; otherwise the palette file
                // name is the base name plus the label from the .trg file.
                if (realPair[1] != -1) palette = baseName + labels[realPair[1]] + ".pal";

                String name_png = baseName + ".png";
                String name_dat = baseName + ".dat";
                String name_dtm = baseName + ".dtm";
                Image image = null;
                if (palette != null) image = Display2.loadPalettedImage(name_png, palette);
                else image = Display2.loadImage(name_png);

                if (image != null)
                {
                    boolean created = true;
                    int tcw = 0, tch = 0, tdx = 0, tdy = 0;
                    int fh = 0;
                    try
                    {
                        // Any exception while building the slot sprite from its .dat clears the
                        // slot and stops the later steps.
                        Display2.sprites[s] = new Sprite(false, false, false, false, false, false, false, false, false, false);
                        Display2.sprites[s].image = image;
                        Display2.sprites[s].loadSpriteData(name_dat);

                        tcw = Display2.sprites[s].activeCount3;
                        tch = Display2.sprites[s].cellX;
                        // Half the cell size serves as the centre; a 32 x 24 cell gives tdx 16 and
                        // tdy 12.
                        tdx = tcw >> 1;
                        tdy = tch >> 1;

                        Display2.spriteWidths[s] = tcw;
                        Display2.spriteHeights[s] = tch;
                        Display2.sprites[s].shiftOffsets(tdx, tdy);

                        fh = Display2.sprites[s].frameHeight;
                        int ba = Display2.sprites[s].alphaLevel;
                        // Direction and frame counts both come from the sprite's frameHeight;
                        // extraFrameFlags marks sprites whose alphaLevel exceeds it.
                        Display2.directionCounts[s] = Display2.frameCounts[s] = fh;
                        if (ba > fh) Display2.extraFrameFlags[s] = 1;
                    }
                    catch (Throwable error)
                    {
                        Display2.sprites[s] = null;
                        created = false;
                    }

                    if (created)
                    {
                        try
                        {
                            DataInputStream dtm = Display2.openStream(name_dtm);
                            try
                            {
                                int count;
                                int[] dtmPositionsX, dtmPositionsY;
                                int x, y;

                                // The frame count is unsigned and capped at fh. Each frame owns
                                // six consecutive entries, and entries not read from the file stay
                                // 0.
                                count = dtm.readByte() & 0xff;
                                if (count > fh) count = fh;
                                dtmPositionsX = new int[fh * 6];
                                dtmPositionsY = new int[fh * 6];

                                for (int i = 0; i < count; i++)
                                {
                                    int pcount = dtm.readByte() & 0xff;
                                    for (int p = 0; p < pcount; p++)
                                    {
                                        dtmPositionsX[i * 6 + p] = dtm.readByte() & 0xff;
                                        dtmPositionsY[i * 6 + p] = dtm.readByte() & 0xff;
                                    }
                                }

                                // Every entry, read or not, is recentred on the cell and scaled;
                                // raw x 20 with tdx 16 and cellWidth 4 gives 16.
                                for (int i = 0; i < fh * 6; i++)
                                {
                                    x = dtmPositionsX[i] - tdx;
                                    y = dtmPositionsY[i] - tdy;
                                    dtmPositionsX[i] = x * cellWidth;
                                    dtmPositionsY[i] = y * cellHeight;
                                }

                                Display2.pointOffsetsX[s] = dtmPositionsX;
                                Display2.pointOffsetsY[s] = dtmPositionsY;
                            }
                            finally
                            {
                                // The stream is closed even when a read fails, and the failure
                                // still reaches the catch below.
                                dtm.close();
                            }
                        }
                        catch (Throwable error)
                        {
                            // A bad or missing .dtm file undoes the whole slot, so no slot is left
                            // with an image but no point offsets.
                            Display2.sprites[s] = null;
                            Display2.pointOffsetsX[s] = null;
                            Display2.pointOffsetsY[s] = null;
                            created = false;
                        }
                    }

                    if (created)
                    {
                        // Cosines are kept for half the directions, each taken at the middle of
                        // its arc. With 16 directions, the step is 22, pangle is (22 + 1) / 2 =
                        // 11, and the angles are 11, 33, 56, and so on, for 8 entries.
                        int fa = Display2.directionCounts[s] / 2;
                        Display2.directionCosines[s] = new int[fa];
                        int pangle = ((360 / Display2.directionCounts[s]) + 1) / 2;
                        for (int i = 0; i < fa; i++)
                        {
                            int angle = pangle + i * 360 / Display2.directionCounts[s];
                            Display2.directionCosines[s][i] = MathMidlet.cos(angle);
                        }
                        loadedOk = true;
                    }
                }

                // The slot is released on any failure, so a failed load never stays allocated.
                if (!loadedOk) Display2.freeSpriteSlot(s);
            }
            else s = Display2.findFallbackSlot(realPair[0]);
        }

        groupIndex = s;
        applyStep(frame);
    }


    /**
     * Each file is read in its own try block, and errors are swallowed, so a missing file leaves
     * its fields at their previous or default values and loading continues. System.gc runs between
     * steps to free the streams and temporary buffers.
     */
    public void loadAssets(String mapName, String spriteName, String mapSprName, int maxActive)
    {
        this.pageCount = maxActive;
        this.alpha = 255;

        short spriteSize = 0;
        DataInputStream dis = null;
        try
        {
            dis = Display2.openStream(spriteName + ".dat");
            try
            {
                // Tile width, tile height and tile count in the tile image; the composite image
                // below is one tile wide and spriteSize tiles tall.
                animFrame2 = dis.readByte();
                speed = dis.readByte();
                spriteSize = dis.readShort();

                frameData2 = new byte[spriteSize];
                for (short i = 0; i < spriteSize; i++) frameData2[i] = dis.readByte();

                short framesCount = dis.readShort();

                offsets = null;
                if (framesCount > 0)
                {
                    offsets = new short[framesCount];
                    for (short i = 0; i < framesCount; i++)
                    {
                        // Offsets are signed bytes multiplied by 4, so -3 becomes -12.
                        short value = dis.readByte();
                        offsets[i] = (short) (value << 2);
                    }
                }
            }
            finally { dis.close(); }
        }
        catch (Throwable error) { }

        System.gc();

        try
        {
            dis = Display2.openStream(mapName + ".map");
            try
            {
                mapWidth = dis.readShort();
                mapHeight = dis.readShort();
                count2 = dis.readShort();
                colCount = dis.readShort();

                // Header bytes are read unsigned with the 0xff mask, so values from 128 to 255 do
                // not turn negative.
                layerCount = (short) (dis.readByte() & 0xff);

                mapFlags = (short) (dis.readByte() & 0xff);
                blockRows = (short) (dis.readByte() & 0xff);
                colorIndex = (short) (dis.readByte() & 0xff);

                hasBlocks = ((mapFlags & 1) != 0);
                if (!hasBlocks)
                {
                    blockRows = 1;
                    colorIndex = 1;
                }

                // lastBlockRow and tileMaskY hold the block counts minus one.
                lastBlockRow = (short) (blockRows - 1);
                tileMaskY = (short) (colorIndex - 1);
                tileShift = (short) MathMidlet.log2(blockRows);

                cellsWide = (short) (dis.readByte() & 0xff);
                cellsHigh = (short) (dis.readByte() & 0xff);
                // Example: mapWidth 64, blockRows 4 and cellsWide 8 give 64 * 4 / 8 = 32 entries.
                entryCount = (short) ((mapWidth * blockRows) / cellsWide);
                cellShift = (short) MathMidlet.log2(cellsWide);

                int totalSize;
                int nColors;
                int pos;

                // One header byte is skipped.
                dis.readByte();

                nColors = dis.readByte() & 0xff;
                accelVec = new int[nColors];
                for (int i = 0; i < nColors; i++)
                {
                    // Three unsigned bytes are packed as 0xRRGGBB.
                    int color = ((dis.readByte() & 0xff) << 16)
                            + ((dis.readByte() & 0xff) << 8)
                            + (dis.readByte() & 0xff);
                    accelVec[i] = color;
                }

                // Map size in pixels; 64 columns * 4 block rows * 16-pixel tiles gives a width of
                // 4096.
                bestLap = mapWidth * blockRows * animFrame2;
                frameHeight = mapHeight * colorIndex * speed;

                amounts = new int[layerCount];

                totalSize = mapWidth * mapHeight;
                // Layer blocks follow the base grid; a 64 x 48 map with 4 x 4 blocks puts the
                // layers at 3072, 3088, 3104, and so on.
                for (pos = 0; pos < layerCount; pos++)
                {
                    amounts[pos] = totalSize;
                    totalSize += blockRows * colorIndex;
                }

                tileData = new byte[totalSize];

                for(int i = 0; i < totalSize; i++) tileData[i] = dis.readByte();


                int dataSize = dis.readShort();
                listIndex = new short[count2];
                infoTable = new short[dataSize];

                for(int i = 0; i < dataSize; i++) infoTable[i] = (short)dis.readShort();

                short dataPos = 0;
                // Each record's length is in the low byte of its second short, and a record spans
                // 2 * n + 2 shorts; n = 3 means the next record starts 8 shorts later.
                for (int k = 0; k < count2; k++)
                {
                    listIndex[k] = dataPos;
                    dataPos += ((infoTable[dataPos + 1] & 0xFF) << 1) + 2;
                }

                int listSize = dis.readShort();
                cellIndex = new short[colCount];
                edges = new short[listSize];

                for(int i = 0; i < listSize; i++) edges[i] = (short)dis.readShort();

                short edgeIndex = 0;
                // Edge records span 5 * n + 5 shorts, where n is the low byte of their first
                // short.
                for (short k = 0; k < colCount; k++)
                {
                    cellIndex[k] = edgeIndex;
                    edgeIndex += (( edges[edgeIndex] & 0xFF) * 5 + 5);
                }
            }
            finally { dis.close(); }
        }
        catch(Throwable error){ }

        System.gc();

        Image loadedImg;
        Graphics g2;

        try
        {
            String imgPath = spriteName + ".png";
            // A blank image one tile wide and spriteSize tiles tall receives a copy of the tile
            // PNG at the origin; the .tff data then redraws selected rows.
            loadedImg = Image.createImage(animFrame2, spriteSize * speed);
            g2 = loadedImg.getGraphics();
            image = Display2.loadImage(imgPath);
            g2.drawImage(this.image, 0, 0, 0);
            dis = Display2.openStream(spriteName + ".tff");
            try
            {
                if(dis != null)
                {
                    // The length counts bytes; it is halved to give byte pairs. The first pair is
                    // the starting row, and each later pair's second byte is a frame index.
                    short tffLength = dis.readShort();
                    if(tffLength > 2)
                    {
                        int fc = tffLength >> 1;
                        int row = dis.readShort();
                        byte[] tffIndexes = new byte[fc - 1];

                        for(int i = 0; i < fc - 1; i++)
                        {
                            dis.readByte();
                            tffIndexes[i] = dis.readByte();
                        }

                        // redraw each tile row column by column, shifted by its frame offset
                        for(int i = 0; i < fc - 1; i++)
                        {
                            int frame = tffIndexes[i] & 0xFF;
                            for(short j = 0; j < animFrame2; j++)
                            {
                                // The clip limits each draw to a single pixel column, one tile
                                // high, in the current row.
                                Display2.setClip(g2, j, row * speed, 1, speed);
                                g2.drawImage(image, (j - animFrame2 + 1) + j, row * speed - (frame * speed), 0);
                            }
                            // The listed frames go to consecutive rows, starting from the row read
                            // first.
                            row++;
                        }
                    }
                }

                // The composite replaces the loaded PNG only if this step completes.
                image = loadedImg;
            }
            finally { dis.close(); }
        }
        catch(Throwable error){ }

        System.gc();

        // Resets both values before the trigger file is read.
        offsetX = 0;
        cameraY2 = 0;

        try
        {
            dis = Display2.openStream(mapName + ".trg");
            try
            {
                // Trigger records are a fixed 9 bytes each.
                aniCount = dis.readShort();
                animData = new byte[aniCount * 9];
                for (int i = 0; i < (aniCount * 9); i++) animData[i] = dis.readByte();

                nameCount = dis.readShort();
                labels = new String[nameCount];
                // These labels are the palette suffixes that drawUnitFrame appends to entry names.
                for (int i = 0; i < nameCount; i++) labels[i] = dis.readUTF();

                short dataSize = dis.readShort();
                if (dataSize > 0)
                {
                    data = new byte[dataSize];
                    for (int i = 0; i < dataSize; i++) data[i] = dis.readByte();
                }
                else data = null;
            }
            finally { dis.close(); }
        }
        catch(Throwable error){ }

        System.gc();

        try
        {
            // With labels present, parent2 is loaded as an animated sprite from the .ani file;
            // otherwise it gets the plain image and .dat with an offset shift of 0, 0.
            parent2 = new Sprite(false, false, false, false, false, false, false, false, false, false);
            if(nameCount > 0)
            {
                parent2.loadFile(mapSprName + ".ani", mapSprName + ".png", mapSprName + ".dat");
            }
            else
            {
                Image outputImg = Display2.loadImage(mapSprName + ".png");
                String dataFileName = mapSprName + ".dat";
                parent2.image = outputImg;
                parent2.loadSpriteData(dataFileName);
                parent2.shiftOffsets(0, 0);
            }

            // The loop below writes 64 entries into partYOffsets, byteBuffer1 and childSprites, so
            // unpackFrames must leave those arrays at least that long.
            unpackFrames();
            for (int i = 0; i < 64; i++)
            {
                partYOffsets[i] = 0;
                // Each entry points to the one before it, and entry 0 holds -1, which chains all
                // 64 slots downward.
                byteBuffer1[i] = (byte)(i - 1);
                childSprites[i] = null;
            }
             // 63 is the last of the 64 slots, the head of the chain built above.
             collisionState = 63;
             baseSize = -1;
             firstRow = -1;
             cellY = -1;
             activeCount3 = -1;
        }
        catch(Throwable error){ parent2 = null; }

        // The shared strides are 6, 3 and 3 times the tile width.
        frameStride = animFrame2 * 6;
        paletteStride = animFrame2 * 3;
        alphaValue = animFrame2 * 3;
    }


}
