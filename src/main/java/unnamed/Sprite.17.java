/*
 * Holds one type used as sprite, row builder, map view and moving body, with much of its state in
 * static fields that every instance shares. Static setClip stores a cell buffer, count and width,
 * and the per-instance state setters then push that clip into the instance through applyClip and
 * setClipData. Rows are built in axisA by setPointZero, addHeaderEntry, queueActions and
 * addMenuEntry, and finishMenuBuild then copies each finished row into frameData. Body motion runs
 * through setTransform and updateTransform, which rebuild two axis vectors and project the
 * velocity vectors with VectorMath in 256-based fixed point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    private static final int[] dataTable;
    public static final int[] angleTable;
    public static final int[] speedTable;
    public static final int[][] actionTable;
    public static final int[][] animTable;
    public static final int[][] poseTable;
    public static final int[][] bonusTable;
    public static final int[][] stateTable;
    public String name;
    public int cellX;
    public int cellY;
    public int cameraY2;
    public int animFrame2;
    public byte[] animData;
    public boolean hasPath;
    public Sprite parent2;
    public short[] edges;
    public byte[] byteBuffer1;
    public byte[] byteBuffer2;
    private short mapHeight;
    public short[] partYOffsets;
    public short[] edgeX;
    public short[] edgeY;
    public short[] iconOffsetY;
    public byte[] byteBuffer3;
    public Sprite[] childSprites;
    private short colorIndex;
    private int[] keyFrames;
    private int[] boneAngles;
    private short[] infoTable;
    private Sprite[] children;
    public static Sprite[] children2;
    private static Sprite bodySprite;
    private static Sprite activeGame;
    public Image image;
    public int pageCount;
    public static int activeCount;
    public static int cameraX;
    public static boolean paused;
    public static int clipFlags;
    public static Sprite current;
    public static boolean active3;
    public static boolean enabled;
    public static boolean cameraLocked;
    public int frameTotal;
    public static int bottomY;
    public int maxPoints;
    public static Sprite activeMap;
    public static boolean active4;
    public int cursorIndex;
    public static boolean cameraEnabled;
    public static int rank;
    public static boolean isReleased;
    public static int stage;
    public static int cursorX;
    public static int cursorY;
    public static int actionIndex;
    public static String label;
    public static int mode;
    public static int cursor;
    public static int[] buffer;
    public static int elapsedTime;
    public static int lastTime;
    public static int currentLap;
    public static int currentStage;
    public static int carIndex;
    public static int currentKind;
    public static int savedIndex;
    public int baseSize;
    public int speed;
    public int bestLap;
    public boolean braking;
    public boolean accelerating;
    public boolean active2;
    public int animIndex;
    public int carId;
    public static int selectedIndex;
    public static int extraValue;
    public int frameHeight;
    public int alphaLevel;
    public int animDelay;
    public int frameTick;
    public int collisionState;
    public int offsetX;
    public int activeCount3;
    public int bestTime;
    public int animFrame;
    public int currentFrame;
    public int[][] frameData;
    public int[] cacheB;
    public int linkIndex;
    public Sprite hovered;
    public static int cellHeight;
    public static int cellWidth;
    public int groupIndex;
    public static int clipFlag;
    public boolean completed;
    public int groundY;
    public int[] bodyAnchors;
    public int[] bodyOffsets;
    public int[] amounts;
    public int[] accelVec;
    public int[] axisA;
    public int frameWidth;
    public int[] axisB;
    public boolean accelerating2;
    public boolean dirty3;

    /**
     * Clears both drive flags and puts bestLap back to baseSize; with the two-boolean constructor
     * on a 240-pixel-wide screen, baseSize is 240 / 40 = 6.
     */
    private void clearSelection() {
        accelerating = false;
        braking = false;
        bestLap = baseSize;
    }

    /**
     * Snapshots the row built so far: row frameTotal gets the five fixed slots of axisA (point
     * zero, header, three queued values) plus maxPoints packed entries, and the entry counter
     * restarts at zero. frameData must already have room for row frameTotal, and axisA must hold
     * at least 5 + maxPoints values or the copy throws.
     */
    public void finishMenuBuild() {
        frameData[frameTotal] = new int[5 + maxPoints];
        System.arraycopy(axisA, 0, frameData[frameTotal], 0, frameData[frameTotal].length);
        // Incrementing after the copy makes frameTotal both the count of finished rows and the
        // index of the next one.
        frameTotal++;
        maxPoints = 0;
    }

    /**
     * savedIndex is static, so only the cursor of the last instance to call this is kept.
     */
    private void saveIndex() {
        savedIndex = cursorIndex;
    }

    /**
     * loadPalette writes through bodySprite, so bodySprite must be assigned again before that is
     * called.
     */
    public void releaseResources() {
        GameCanvas.cache = null;
        bodySprite = null;
        activeGame = null;
    }

    /**
     * Builds one full row: point zero packs to 49 + 40 * 10000 = 400049 and the header to 35 + 22
     * * 10000 = 220035. The queued values are the current rank's level scale, 1013 and 8192, and
     * finishMenuBuild then commits them with any entries addMenuEntry has added.
     */
    public void resetDefaults() {
        setPointZero(49, 40);
        addHeaderEntry(35, 22);
        queueActions(getLevelScale(), 1013, 8192);
        finishMenuBuild();
    }

    /**
     * i3 picks one of five palette files, so only 0 to 4 are valid and any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void loadPalette(int i3)  {
        Image i = GameCanvas.loadImage("bs.png", new String[]{"bs_b.pal", "bs_g.pal", "bs_r.pal", "bs_s.pal", "bs_y.pal"}[i3]);
        bodySprite.image = i;
    }

    /**
     * Passes -1 as the clip height; nothing is applied until setClip has stored a non-null buffer.
     */
    private static void applyClip(Sprite s) {
        if (buffer != null) {
            s.setClipData(buffer, activeCount, Sprite.clipFlag, -1);
        }
    }

    // index 3 alternates between 0 and 2 over time
    private static int resolveIndex(int index) {
        // The expression groups as (t % 333) * 2, giving 0 to 664, so 0 comes back while t % 333
        // is below 167 and 2 for the rest of each cycle; t = 1000 gives 1 * 2 = 2, so 0.
        if (index == 3) {
            if (GameCanvas.currentTime() % 333 * 2 < 333) {
                return 0;
            }
            return 2;
        }
        return index;
    }

    /**
     * Example: worldX 640, cellHeight 16, cameraY2 10 and cameraX 20 give 40 - 10 + 20 = 50.
     * activeMap must be set and cellHeight non-zero.
     */
    public static int toScreenX(int worldX) {
        return worldX / Sprite.cellHeight - activeMap.cameraY2 + Sprite.cameraX;
    }

    /**
     * Unlike x, y divides by cellWidth and subtracts the map's offsetX, with no static offset
     * added.
     */
    public static int toScreenY(int worldY) {
        return worldY / Sprite.cellWidth - activeMap.offsetX;
    }

    public static int screenXOf(int i, int i1) {
        return toScreenX(getBaseX(i, i1));
    }

    public static int screenYOf(int i, int i1) {
        return toScreenY(getBaseY(i, i1));
    }

    public static void start(int i, int i1) {
        prepare(i, i1);
        GameCanvas.setRunning(true);
        GameCanvas.storeValues(34, 1000);
        GameCanvas.setWaiting(false);
    }

    public int getXOffset(int i) {
        return this.edges[i];
    }

    public int getYOffset(int i) {
        return this.edgeY[i];
    }

    public Sprite getChild(int i) {
        return this.children[i];
    }

    /**
     * ix and iy act as fractions of 128 because of the shift: d 10, ix 128 and iy 64 move v by
     * (-10, -5). The shift rounds negative products down, not toward zero.
     */
    public static void moveVector(int[] v, int d, int ix, int iy) {
        int x = v[0] - (d * ix >> 7);
        int y = v[1] - (d * iy >> 7);
        v[0] = x;
        v[1] = y;
    }

    public void attach(Sprite sprite) {}

    /**
     * Keeps the array reference itself, so later writes to the caller's array show through here;
     * the result is always true.
     */
    public boolean setClipData(int[] buffer, int animFrame2, int clipWidth, int clipHeight) {
        this.cacheB = buffer;
        this.animFrame2 = animFrame2;
        this.animDelay = clipWidth;
        this.bestTime = clipHeight;
        return true;
    }

    /**
     * Each group row holds six entries per groundY value, so groundY 2 and index 1 read slot 13;
     * getAngleB reads the second table the same way.
     */
    private final int getAngleA(int index) {
        return GameCanvas.firstGroupTable[this.groupIndex][this.groundY * 6 + index];
    }

    private final int getAngleB(int index) {
        return GameCanvas.secondGroupTable[this.groupIndex][this.groundY * 6 + index];
    }

    public static int getLevelScale() {
        return stateTable[rank][1];
    }

    public static int getEnemyCount() {
        return actionTable[currentKind][1];
    }

    /**
     * The shift halves the sum and rounds down for negatives too; anchors (0, 0) and offsets (10,
     * 7) give a center of (5, 3).
     */
    public final int getCenterX() {
        return (this.bodyOffsets[0] + this.bodyAnchors[0]) >> 1;
    }

    public final int getCenterY() {
        return (this.bodyOffsets[1] + this.bodyAnchors[1]) >> 1;
    }

    /**
     * The result holds the screen y of n first and the screen x of n2 second.
     */
    public static int[] toWorldPoint(int n, int n2) {
        return new int[]{Sprite.toScreenY(n), Sprite.toScreenX(n2)};
    }

    public static int getLastInput() {
        return actionTable[currentKind][2];
    }

    public static int getDefaultValue() {
        return 42;
    }

    public static int getIndexValue() {
        return getHighNibble();
    }

    public static int getFixedValue() {
        return 1000;
    }

    public static void advanceTimer() {
        elapsedTime += 1000;
    }

    public static void recordTick() {
        lastTime = GameCanvas.currentTime();
    }

    public static void setClip(int[] cells, int count, int width) {
        buffer = cells;
        activeCount = count;
        clipFlag = width;
    }

    /**
     * Works in cell units and returns the squared distance without a square root. The target's
     * base y over cellWidth is paired with this center x over cellWidth, and its base x over
     * cellHeight with center y over cellHeight; a cell gap of (3, 4) gives 25.
     */
    public final int distanceSquared(int n, int n2) {
        n = Sprite.findFirstAt(n);
        final int d = Sprite.getBaseY(n, n2) / cellWidth;
        final int d2 = Sprite.getBaseX(n, n2) / cellHeight;
        n = this.getCenterX() / cellWidth;
        int n4 = this.getCenterY() / cellHeight;
        return (n - d) * (n - d) + (n4 - d2) * (n4 - d2);
    }

    public final int[] vectorTo(Sprite s) {
        return new int[]{s.getCenterX() - this.getCenterX(), s.getCenterY() - this.getCenterY()};
    }

    /**
     * Fills slots 2 to 4, between the header slot and the entries that start at index 5.
     */
    public void queueActions(int n, int n2, int n3) {
        this.axisA[2] = n;
        this.axisA[3] = n2;
        this.axisA[4] = n3;
    }

    /**
     * Each frame uses infoTable entries n + n2 * 2 + 2 and + 3. The low 14 bits are a count scaled
     * by animFrame2 plus half of it, so count 3 with animFrame2 8 gives 24 + 4 = 28.
     */
    public int getFrameWidth(int n, int n2) {
        return (this.infoTable[n + n2 * 2 + 2] & 0x3FFF) * this.animFrame2 + (this.animFrame2 >> 1);
    }

    /**
     * Same layout on the second entry, scaled by speed: count 2 with speed 10 gives 25.
     */
    public int getFrameHeight(int n, int n2) {
        return (this.infoTable[n + n2 * 2 + 3] & 0x3FFF) * this.speed + (this.speed >> 1);
    }

    /**
     * The top two bits of the first entry land in bits 0 to 1 and those of the second in bits 2 to
     * 3, giving 0 to 15. The mask drops the sign extension of the short values, so the result is
     * never negative.
     */
    public int getFrameFlags(int n, int n2) {
        final int n3 = n + n2 * 2 + 2;
        return (0xC000 & this.infoTable[n3]) >> 14 | (0xC000 & this.infoTable[n3 + 1]) >> 12;
    }

    public int getWidthAt(int n, int n2) {
        return n + this.iconOffsetY[n2];
    }

    /**
     * Each of these setters stores its values and then reapplies the shared clip, which overwrites
     * cacheB, animFrame2, animDelay and bestTime (with -1) whenever a clip buffer is set.
     */
    public void setFrameIndex(final int currentFrame) {
        this.currentFrame = currentFrame;
        applyClip(this);
    }

    public void setStartState(final int carId, final int frameHeight, final int alphaLevel) {
        this.carId = carId;
        this.frameHeight = frameHeight;
        this.alphaLevel = alphaLevel;
        applyClip(this);
    }

    public void setValueState(final int collisionState, final int carId, final int frameTick, final int alphaLevel) {
        this.collisionState = collisionState;
        this.carId = carId;
        this.frameTick = frameTick;
        this.alphaLevel = alphaLevel;
        applyClip(this);
    }

    public void setTargetState(final int offsetX, final int carId, final int frameTick, final int alphaLevel) {
        this.offsetX = offsetX;
        this.carId = carId;
        this.frameTick = frameTick;
        this.alphaLevel = alphaLevel;
        applyClip(this);
    }

    public void setLinkState(final int activeCount3, final int cellX, final int frameTick, final int alphaLevel) {
        this.activeCount3 = activeCount3;
        this.cellX = cellX;
        this.frameTick = frameTick;
        this.alphaLevel = alphaLevel;
        applyClip(this);
    }

    public void setPhaseAlpha(final int carId, final int alphaLevel) {
        this.carId = carId;
        this.alphaLevel = alphaLevel;
        applyClip(this);
    }

    public void setZOrder(final int bestTime, final int animFrame) {
        this.bestTime = bestTime;
        this.animFrame = animFrame;
    }

    public void setTargetPos(final int speed, final int cellY) {
        this.speed = speed;
        this.cellY = cellY;
    }

    public final void linkSprite(final Sprite hovered, final int linkIndex) {
        this.linkIndex = linkIndex;
        this.hovered = hovered;
    }

    public final void copyGroup(final Sprite sprite, final int n) {
        this.groupIndex = sprite.groupIndex;
        this.applyStep(n);
    }

    /**
     * frameHeight becomes an absolute time, now plus n, rather than a length.
     */
    public final void setDelay(final int n) {
        this.frameHeight = GameCanvas.currentTime() + n;
        this.dirty3 = true;
    }

    /**
     * The local keeps this sprite's old group so the two can be exchanged; only this sprite then
     * runs applyStep.
     */
    public final void swapGroup(final Sprite sprite, final int n) {
        final int groupIndex = this.groupIndex;
        this.groupIndex = sprite.groupIndex;
        sprite.groupIndex = groupIndex;
        this.applyStep(n);
    }

    public void loadState() {
        this.currentFrame = GameCanvas.storedFrame;
        this.maxPoints = GameCanvas.storedPoints;
    }

    /**
     * Stores the values before save so the saved data includes them; loadState reads them back
     * from GameCanvas.storedFrame and storedPoints.
     */
    public void saveState() {
        GameCanvas.storeValues(this.currentFrame, this.maxPoints);
        GameCanvas.save();
    }

    /**
     * currentFrame is the span between the bounds and activeCount3 the number of rows of
     * fontHeight + 3 that fit. On a 240-wide screen the two-boolean constructor passes 36 and 204,
     * so with fontHeight 12 the span of 168 holds 168 / 15 = 11 rows.
     */
    public void setRange(final int cameraY2, final int animFrame2) {
        this.cameraY2 = cameraY2;
        this.animFrame2 = animFrame2;
        this.currentFrame = this.animFrame2 - this.cameraY2;
        this.cellX = GameCanvas.fontHeight + 3;
        this.activeCount3 = this.currentFrame / this.cellX;
    }

    /**
     * The constructors differ only in how many booleans they take, and the boolean values are
     * ignored. This one gives a 25-slot axisA and leaves frameData null, so frameData must be
     * allocated before finishMenuBuild.
     */
    public Sprite(boolean b, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6, boolean b7) {
        this.frameData = (int[][]) null;
        this.axisA = new int[25];
        this.cursorIndex = -1;
    }

    /**
     * axisA gets 20 slots (maxPoints 10 times 2). bodyAnchors, amounts and accelVec are not
     * allocated here, so they must be assigned before setTransform.
     */
    public Sprite(boolean iar, boolean bl2, boolean b, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6) {
        this.byteBuffer1 = new byte[64];
        this.byteBuffer2 = new byte[64];
        this.partYOffsets = new short[64];
        this.edgeX = new short[64];
        this.edgeY = new short[64];
        this.iconOffsetY = new short[64];
        this.byteBuffer3 = new byte[64];
        this.childSprites = new Sprite[64];
        this.active2 = true;
        this.maxPoints = 10;
        this.axisA = new int[this.maxPoints * 2];
        this.axisB = new int[80];
        this.bodyOffsets = new int[10];
    }

    public Sprite(boolean b, boolean bl2, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6, boolean b7, boolean b8, boolean b9) {
        this.hasPath = true;
    }

    public Sprite(boolean b, boolean b2, boolean b3) {
        this(false, false);
    }

    public Sprite(final String name) {
        this.name = name;
        this.cellX = 100;
    }

    public Sprite(final Sprite parent) {
        this.parent2 = parent;
        this.cellX = -1;
        this.animIndex = -1;
        this.carId = -1;
        this.frameHeight = -1;
        this.activeCount3 = -1;
        this.animDelay = -1;
        this.alphaLevel = -1;
    }

    public Sprite(final boolean b, final boolean b2, final boolean b3, final boolean b4, final boolean b5) {
        this(false, false, false, false);
        this.cellX = -1;
        this.cellY = -1;
        this.offsetX = -1;
        this.cameraY2 = -1;
    }

    public Sprite(final boolean b, final boolean b2, final boolean b3, final boolean b4) {}

    public Sprite(final boolean b) {}

    /**
     * Chains through the five-boolean constructor and then overwrites the static mode, clipFlags
     * and selectedIndex, so creating one resets that shared state. The nine-boolean object is
     * discarded, but its constructor replaces the static activeMap.
     */
    public Sprite(int mode, int i) {
        this(false, false, false, false, false);
        this.currentFrame = 42;
        this.maxPoints = 1000;
        selectedIndex = -1;
        Sprite.mode = mode;
        clipFlags = i;
        new Sprite(false, false, false, false, false, false, false, false, false);
    }

    public Sprite(boolean b, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6, boolean b7, boolean b8, boolean b9) {
        activeMap = new Sprite(false, false, false, false, false, false, false, false);
    }

    public Sprite(boolean b, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6, boolean b7, boolean b8, boolean b9,
            boolean b10, boolean b11) {}

    public Sprite(boolean b, boolean b2) {
        this(false, false, false, false, false, false, false);
        this.baseSize = GameCanvas.width / 40 + 0;
        this.bestLap = GameCanvas.height;
        this.setRange(GameCanvas.width * 3 / 20, GameCanvas.width * 17 / 20);
        // speed is textWidth divided by what drawChar returns for 'W' with a null Graphics; a zero
        // return throws ArithmeticException.
        this.speed = GameCanvas.textWidth / GameCanvas.drawChar((Graphics) null, 'W', 0, 0);
    }

    // two values are packed into one int as low + high * 10000
    public void addMenuEntry(final int n, final int n2) {
        // Entry k lands at axisA[5 + k]; n must stay below 10000 or it spills into the high part,
        // and (12, 3) packs to 30012.
        this.axisA[5 + this.maxPoints] = n + n2 * 10000;
        ++this.maxPoints;
    }

    public void setPointZero(final int n, final int n2) {
        this.axisA[0] = n + n2 * 10000;
    }

    public void addHeaderEntry(final int n, final int n2) {
        this.axisA[1] = n + n2 * 10000;
    }

    /**
     * Mixes the two axes with weights from array in 8.8 fixed point: axisA times array[1] / 256
     * plus axisB times array[0] / 256. With array (128, 256), axisA (256, 0) and axisB (0, -256),
     * the result is (256, -128).
     */
    private final void transformPoint(final int[] array, final int[] array2) {
        array2[0] = this.axisA[0];
        array2[1] = this.axisA[1];
        array2[0] = array2[0] * array[1] / 256;
        array2[1] = array2[1] * array[1] / 256;
        final int[] array3 = {this.axisB[0], this.axisB[1]};
        array3[0] = array3[0] * array[0] / 256;
        array3[1] = array3[1] * array[0] / 256;
        final int[] array4 = array2;
        array4[0] += array3[0];
        final int[] array5 = array2;
        array5[1] += array3[1];
    }

    /**
     * Going by how openItemMenu uses VectorMath.copy, the destination comes first, so axisA
     * becomes the normalized direction from anchors to offsets. axisB is that direction turned a
     * quarter turn, (x, y) to (y, -x).
     */
    public final void updateTransform() {
        VectorMath.copy(this.axisA, this.bodyOffsets);
        VectorMath.subtract(this.axisA, this.bodyAnchors);
        VectorMath.normalize(this.axisA);
        this.axisB[0] = this.axisA[1];
        this.axisB[1] = -this.axisA[0];
        this.openItemMenu();
        this.groundY = this.countPoints();
        this.finishFrame();
    }

    /**
     * The offset point sits 65536 * axis / 256 from the anchor. Both velocity vectors, pageCount
     * and speed are zeroed before updateTransform rebuilds the axes, and finishFrame runs inside
     * updateTransform and once more here.
     */
    public final void setTransform(final int n, final int n2, final int n3, final int n4) {
        this.axisA[0] = n3;
        this.axisA[1] = n4;
        VectorMath.normalize(this.axisA);
        this.bodyAnchors[0] = n;
        this.bodyAnchors[1] = n2;
        this.bodyOffsets[0] = this.bodyAnchors[0] + 65536 * this.axisA[0] / 256;
        this.bodyOffsets[1] = this.bodyAnchors[1] + 65536 * this.axisA[1] / 256;
        final int n5 = 0;
        this.amounts[0] = n5;
        this.amounts[1] = n5;
        this.accelVec[0] = this.amounts[0];
        this.accelVec[1] = this.amounts[1];
        this.pageCount = 0;
        this.speed = 0;
        this.accelerating2 = false;
        this.updateTransform();
        this.finishFrame();
    }

    // projects both vectors onto the current axis
    private void openItemMenu() {
        // First resets the offsets to the anchor plus axis * 65536 / 256, which keeps the body
        // length fixed whatever the velocities did.
        VectorMath.copy(this.bodyOffsets, this.axisA);
        VectorMath.scale(this.bodyOffsets, 65536);
        VectorMath.scaleDown(this.bodyOffsets, 256);
        VectorMath.add(this.bodyOffsets, this.bodyAnchors);
        // Dividing by 256 after the dot product and again after scaling keeps 8.8 fixed point:
        // axis (256, 0) and amounts (300, 50) project to (300, 0).
        final int n = VectorMath.dot(this.amounts, this.axisA) / 256;
        final int[] array = new int[2];
        VectorMath.copy(array, this.axisA);
        VectorMath.scale(array, n);
        VectorMath.scaleDown(array, 256);
        final int[] array2 = array;
        final int n2 = VectorMath.dot(this.accelVec, this.axisA) / 256;
        final int[] array3 = new int[2];
        VectorMath.copy(array3, this.axisA);
        VectorMath.scale(array3, n2);
        VectorMath.scaleDown(array3, 256);
        final int[] array4 = new int[2];
        VectorMath.copy(array4, this.accelVec);
        VectorMath.subtract(array4, array3);
        final int[] array5 = array4;
        // accelVec ends as the projection of amounts plus its own part across the axis; accelVec
        // (20, 40) with the axis above becomes (300, 40).
        VectorMath.copy(this.accelVec, array2);
        VectorMath.add(this.accelVec, array5);
    }

}
