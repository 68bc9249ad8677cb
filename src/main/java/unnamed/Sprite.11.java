/*
 * Keeps a shared camera centred on a target with a speed-driven look-ahead, clamped to the active
 * map, and loads per-object driving parameters from preset tables. applyStep resets tuning fields
 * to defaults, then overrides them from a table chosen by activeCount3 and indexed by its
 * argument; it can also set static PatrolUnit values and allocate path buffers that setPoint later
 * fills. addSkidMark prepares a unit from the enemies array, picks a negative order code from a
 * hurt type or from collisionState, steps it with a value from currentLevel(), and registers it.
 * insertSlot keeps slots in a doubly linked list held in byte arrays and ordered by y, then x.
 * Static fields such as cameraXSpeed and cameraYOffset carry smoothing state from one updateCamera
 * call to the next.
 */
package unnamed;

public class Sprite {
    private static final int[] lookupTable;
    public static final int[] angleTable;
    /**
     * Smoothed look-ahead offsets in cells, carried across updateCamera calls; an instant update
     * zeroes both, cameraXSpeed directly and cameraYOffset through targetYOffset.
     */
    private static int cameraYOffset;
    private static int cameraXSpeed;
    public static int viewHeight;
    /**
     * Bit 0x80 switches between two modes for camera margins, skid-mark codes, kind 3 speedScale
     * and the carId percentage.
     */
    public static int clipFlags;
    public static int frameCount;
    public static Sprite current;
    public static boolean active3;
    /**
     * When set, updateCamera pins the map offset to savedX and bufferSize instead of following the
     * target; key code 6226 toggles it.
     */
    public static boolean cameraLocked;
    public static int currentIndex2;
    public static Sprite activeMap;
    public static int viewWidth;
    public static boolean cameraEnabled;
    public static int rank;
    public static int cursorX;
    public static int[] buffer;
    public static int carIndex;
    public static int savedIndex;
    public static int cellHeight;
    /**
     * Camera centre in cells after clamping; the map offset is this centre minus the margin.
     */
    public static int cameraY;
    public static int savedX;
    public static int cellWidth;
    public static int cameraX2;
    public static int bufferSize;
    private int lastHitTime;
    private int lastHornTime;
    /**
     * Path point rows indexed by cameraY2, two columns each; applyStep allocates 20 rows when
     * debugOn is set and fills every entry with -1.
     */
    private int[][] pointX;
    private boolean[] segmentActive;
    private int[][] colorTable;
    private int[] keyFrames;
    private int[] scratchA;
    private int[] boneAngles;
    private byte[] data;
    public int speedScale;
    public int animDelay;
    public int bestTime;
    public BonusItem camera;
    public String[] labels;
    public int frameHeight;
    public Sprite parent2;
    public int[][] pointY;
    public int cellY;
    public int cameraY2;
    public short[] edges;
    public int animFrame2;
    public byte[] animData;
    public boolean hasPath;
    /**
     * Next links of the slot list; free slots are chained through this array too, because
     * insertSlot reads the next free index from it.
     */
    public byte[] byteBuffer1;
    public boolean completed;
    /**
     * Previous links of the slot list, with -1 marking the head.
     */
    public byte[] byteBuffer2;
    public short[] partYOffsets;
    public short[] edgeX;
    public short[] edgeY;
    public short[] iconOffsetY;
    /**
     * Per-slot layer byte: the low six bits come from animData, and 0x40 is added when insertSlot
     * gets flag 0x8.
     */
    public byte[] byteBuffer3;
    public Sprite[] childSprites;
    public int accel;
    public int brakeForce;
    public int dragCoeff;
    public int frameTotal;
    public int maxPoints;
    public int cursorIndex;
    public int firstRow;
    /**
     * insertSlot uses this field as the slot list head, with -1 meaning empty, while applyStep
     * stores a tuning value in it.
     */
    public int baseSize;
    public int speed;
    public int bestLap;
    public int offsetX;
    public boolean accelerating;
    public boolean braking;
    public int carId;
    public int frameTick;
    public boolean active2;
    /**
     * insertSlot uses this field as the first free slot index, while addSkidMark uses it as a
     * counter capped at 3.
     */
    public int collisionState;
    public PatrolUnit[] actors;
    public PatrolUnit[] lowerParts;
    public PatrolUnit[] enemies;
    public boolean noCollision;
    public int activeCount3;
    public boolean tracksHits;
    public boolean tracksHorn;
    public boolean debugOn;
    public int currentIndex;
    public int alpha;
    public int frontTraction;
    public int rearTraction;
    public int[] axisA;
    public int bitCount;

    /**
     * Recomputes the map's scroll offset so the target sits near the view centre, shifted ahead
     * along axisA in proportion to speed. When instant is true the look-ahead is reset, so the
     * camera snaps onto the target. Nothing happens while activeMap is null.
     */
    public static void updateCamera(final Sprite target, final boolean instant) {
        if (Sprite.activeMap == null) {
            return;
        }
        if (Sprite.cameraLocked) {
            Sprite.activeMap.offsetX = Sprite.savedX;
            Sprite.activeMap.cameraY2 = Sprite.bufferSize;
            return;
        }
        final int rightLimit;
        final int bottomLimit;
        final int marginX;
        final int marginY;
        // Example with viewWidth 240: under bit 0x80, rightLimit is 60 and marginX is 96;
        // otherwise rightLimit is 79 (integer division of 7920 by 100) and marginX is 120.
        if ((Sprite.clipFlags & 0x80) != 0x0) {
            final int marginPercent = 40;
            rightLimit = Sprite.viewWidth * 25 / 100;
            bottomLimit = Sprite.viewHeight * 25 / 100;
            marginX = Sprite.viewWidth * 40 / 100;
            marginY = Sprite.viewHeight * marginPercent / 100;
        }
        else {
            final int marginPercent = 50;
            rightLimit = Sprite.viewWidth * 33 / 100;
            bottomLimit = Sprite.viewHeight * 33 / 100;
            marginX = Sprite.viewWidth * marginPercent / 100;
            marginY = Sprite.viewHeight * marginPercent / 100;
        }
        // Distance from the camera centre to the far edge of the view; with activeMap.bestLap as
        // map width and frameHeight as map height, it keeps the view inside the map.
        final int maxCameraX = Sprite.viewWidth - marginX;
        final int maxCameraY = Sprite.viewHeight - marginY;
        final int targetWorldX = target.getCenterX();
        final int targetWorldY = target.getCenterY();
        int targetYOffset;
        if (!instant) {
            int speed = target.speed;
            // With speed capped at 3000, speed/3000 is at most 1. For axisA[0] of 256, speed 3000
            // and rightLimit 60: 256*3000*60/3000 is 15360, and shifting right by 8 gives a
            // look-ahead of 60, equal to rightLimit.
            if (speed > 3000) {
                speed = 3000;
            }
            final int rawX = target.axisA[0] * speed * rightLimit;
            final int rawY = target.axisA[1] * speed * bottomLimit;
            // the look-ahead offset moves a quarter of the way toward its target on each call
            final int targetX = (rawX / 3000 >> 8) - Sprite.cameraXSpeed;
            // Example: with cameraXSpeed at 0 and a steady target of 60, successive calls give 15,
            // then 26, then 34, closing a quarter of the remaining gap each time.
            Sprite.cameraXSpeed += targetX >> 2;
            final int targetY = (rawY / 3000 >> 8) - Sprite.cameraYOffset;
            targetYOffset = Sprite.cameraYOffset + (targetY >> 2);
        }
        else {
            targetYOffset = 0;
            Sprite.cameraXSpeed = 0;
        }
        Sprite.cameraYOffset = targetYOffset;
        // The target's world centre is converted to cells by dividing by cellWidth and cellHeight,
        // so both must be non-zero or the division throws.
        Sprite.cameraX2 = targetWorldX / Sprite.cellWidth + Sprite.cameraXSpeed;
        Sprite.cameraY = targetWorldY / Sprite.cellHeight + Sprite.cameraYOffset;
        // The left and top clamps run before the right and bottom ones. On a map smaller than the
        // view, the far-edge clamp wins and the resulting offset can be negative.
        if (Sprite.cameraX2 < marginX) {
            Sprite.cameraX2 = marginX;
        }
        if (Sprite.cameraX2 > Sprite.activeMap.bestLap - 1 - maxCameraX) {
            Sprite.cameraX2 = Sprite.activeMap.bestLap - 1 - maxCameraX;
        }
        if (Sprite.cameraY < marginY) {
            Sprite.cameraY = marginY;
        }
        if (Sprite.cameraY > Sprite.activeMap.frameHeight - 1 - maxCameraY) {
            Sprite.cameraY = Sprite.activeMap.frameHeight - 1 - maxCameraY;
        }
        // The offset is the top-left cell of the view: the clamped centre minus the margin.
        Sprite.activeMap.offsetX = Sprite.cameraX2 - marginX;
        Sprite.activeMap.cameraY2 = Sprite.cameraY - marginY;
    }

    /**
     * Places the enemies unit at slot on x,y, oriented by the camera's axisA, gives it an order
     * code and a step value, and hands it to addSprite. Returns true on every path. slot must
     * index enemies, and camera must be set.
     */
    public boolean addSkidMark(final boolean byHurtType, final int slot, final int hurtType, final int x, final int y, final int targetId) {
        final PatrolUnit patrolUnit = this.enemies[slot];
        patrolUnit.setTransform(x, y, this.camera.axisA[0], this.camera.axisA[1]);
        int target = -1;
        // The target id is passed on only when findFirstAt finds it; otherwise setOrder receives
        // -1.
        if (byHurtType) {
            if (findFirstAt(targetId) != -1) {
                target = targetId;
            }
        }
        // -11 is the default. Hurt types 12 and 15 give -12, 13 and 16 give -13, and 40 and 41
        // give -11 and -12 with the special flag set.
        int markType = -11;
        boolean special = false;
        if (byHurtType) {
            if (hurtType == 15 || hurtType == 12) {
                markType = -12;
            }
            if (hurtType == 16 || hurtType == 13) {
                markType = -13;
            }
            if (hurtType == 40) {
                markType = -11;
                special = true;
            }
            if (hurtType == 41) {
                markType = -12;
                special = true;
            }
        }
        else if ((Sprite.clipFlags & 0x80) != 0x0) {
            special = true;
            switch (this.collisionState) {
                case 1: {
                    markType = -12;
                    break;
                }
                case 2: {
                    markType = -11;
                    break;
                }
            }
        }
        else {
            switch (this.collisionState) {
                case 1: {
                    markType = -12;
                    break;
                }
                case 2: {
                    markType = -13;
                    break;
                }
            }
        }
        final Sprite currentLevel = currentLevel();
        int stepValue = currentLevel.animFrame2;
        // The chosen code selects the current level's step value: -11 uses animFrame2, -12 uses
        // animDelay, -13 uses bestTime.
        switch (markType) {
            case -12: {
                stepValue = currentLevel.animDelay;
                break;
            }
            case -13: {
                stepValue = currentLevel.bestTime;
                break;
            }
        }
        patrolUnit.applyStep(stepValue);
        patrolUnit.setOrder(markType, target, 0, special);
        patrolUnit.getAngleA(3);
        addSprite(patrolUnit);
        // collisionState counts calls here up to a cap of 3, and alpha is raised to at least that
        // count.
        ++this.collisionState;
        if (this.collisionState >= 3) {
            this.collisionState = 3;
        }
        if (this.alpha < this.collisionState) {
            this.alpha = this.collisionState;
        }
        return true;
    }

    // Takes a free slot and links it into the list kept sorted by y, then x.
    private boolean insertSlot(final int x, final int y, final int part, final int iconY, final int flags) {
        // Returns false when data is unset or collisionState is outside 0..63, which is treated as
        // no free slot being left.
        if (this.data == null || this.collisionState < 0 || this.collisionState >= 64) {
            return false;
        }
        final int collisionState = this.collisionState;
        // Pops the free slot. The next free index is read from byteBuffer1 before the list links
        // below overwrite that entry.
        this.collisionState = this.byteBuffer1[collisionState];
        this.edgeX[collisionState] = (short)x;
        this.edgeY[collisionState] = (short)y;
        this.iconOffsetY[collisionState] = (short)iconY;
        this.partYOffsets[collisionState] = (short)part;
        // animData supplies the layer from the low six bits at part+3 and a label index at part+7;
        // a label index of -1 means no child sprite.
        int layer = this.animData[part + 3] & 0x3F;
        final byte labelIndex = this.animData[part + 7];
        if (labelIndex != -1) {
            (this.childSprites[collisionState] = new Sprite(this.parent2)).setZOrder(x, y);
            this.childSprites[collisionState].setStateByName(this.labels[labelIndex]);
        }
        else {
            this.childSprites[collisionState] = null;
        }
        if ((flags & 0x8) != 0x0) {
            layer |= 0x40;
        }
        this.byteBuffer3[collisionState] = (byte)layer;
        // The walk stops at the first node with a greater y, or an equal y and greater x, so equal
        // coordinates land after existing entries. Example: inserting y=7 into a list with y=5 and
        // y=10 links it between them.
        if (this.baseSize != -1) {
            boolean searching = true;
            int node = this.baseSize;
            int previous = -1;
            while (node != -1 && searching) {
                if (this.edgeY[node] > y || (this.edgeY[node] == y && this.edgeX[node] > x)) {
                    this.byteBuffer2[collisionState] = (byte)previous;
                    this.byteBuffer1[collisionState] = (byte)node;
                    if (previous != -1) {
                        this.byteBuffer1[previous] = (byte)collisionState;
                    }
                    else {
                        this.baseSize = collisionState;
                    }
                    if (node != -1) {
                        this.byteBuffer2[node] = (byte)collisionState;
                    }
                    searching = false;
                }
                // These two lines still run once after an insertion, but the loop then ends
                // because searching is false, and the tail case below is skipped.
                previous = node;
                node = this.byteBuffer1[node];
            }
            // Reaching the end without finding a larger node appends the slot as the new tail.
            if (node == -1 && searching) {
                this.byteBuffer2[collisionState] = (byte)previous;
                if (previous != -1) {
                    this.byteBuffer1[previous] = (byte)collisionState;
                }
                else {
                    this.baseSize = collisionState;
                }
                this.byteBuffer1[collisionState] = -1;
            }
        }
        else {
            // Empty list: the slot becomes the only node, with both links set to -1.
            this.baseSize = collisionState;
            this.byteBuffer1[collisionState] = -1;
            this.byteBuffer2[collisionState] = -1;
        }
        return true;
    }

    /**
     * Records a segment for one column: the start point goes in row cameraY2 and the end point in
     * row cameraY2+1, and the row also gets kind, three colour components and an active flag. The
     * arrays must first be allocated by applyStep with debugOn set, and cameraY2 must be at most
     * 18.
     */
    private final void setPoint(final int x1, final int y1, final int x2, final int y2, final int column, final int kind) {
        this.hasPath = true;
        this.pointX[this.cameraY2][column] = x1;
        this.pointY[this.cameraY2][column] = y1;
        this.pointX[this.cameraY2 + 1][column] = x2;
        this.pointY[this.cameraY2 + 1][column] = y2;
        this.keyFrames[this.cameraY2] = kind;
        // Kinds 2 and 4 get fixed component values; any other kind gets zeros.
        switch (kind) {
            case 2: {
                this.colorTable[this.cameraY2][0] = 162;
                this.colorTable[this.cameraY2][1] = 150;
                this.colorTable[this.cameraY2][2] = 121;
                break;
            }
            case 4: {
                this.colorTable[this.cameraY2][0] = 255;
                this.colorTable[this.cameraY2][1] = 180;
                this.colorTable[this.cameraY2][2] = 100;
                break;
            }
            default: {
                this.colorTable[this.cameraY2][0] = 0;
                this.colorTable[this.cameraY2][1] = 0;
                this.colorTable[this.cameraY2][2] = 0;
                break;
            }
        }
        // The row counts as active unless noCollision is set.
        this.segmentActive[this.cameraY2] = !this.noCollision;
    }

    // Applies the switch bound to the given numeric code.
    public void handleKeyCode(final int code) {
        // Each branch compares against a different constant, so at most one matches per call, and
        // codes not listed do nothing.
        if (code == 9464) {
            this.accelerating = true;
        }
        if (code == 3384) {
            this.braking = true;
        }
        if (code == 6272) {
            this.completed = !this.completed;
        }
        // Sets savedIndex to 100 rather than toggling it.
        if (code == 2677) {
            Sprite.savedIndex = 100;
        }
        if (code == 3739) {
            this.active2 = !this.active2;
        }
        // The null check guards only this code, the one that reaches into camera.
        if (code == 4278 && this.camera != null) {
            this.camera.paused2 = !this.camera.paused2;
        }
        if (code == 6226) {
            Sprite.cameraLocked = !Sprite.cameraLocked;
        }
        // Three codes each pass a different unit array to updateHover.
        if (code == 7226) {
            this.updateHover(this.actors);
        }
        if (code == 9999) {
            this.updateHover(this.enemies);
        }
        if (code == 7777) {
            this.updateHover(this.lowerParts);
        }
    }

    /**
     * Resets movement, traction and limit fields to defaults, then overrides them from a table
     * chosen by activeCount3, using the argument as the row index. For kinds 1, 2, 4 and 5, an
     * argument of -1 skips the main table lookup.
     */
    public final void applyStep(final int animFrame2) {
        this.currentIndex = 6;
        this.alpha = 8;
        this.frontTraction = 6;
        this.rearTraction = 8;
        this.offsetX = 0;
        this.frameTick = 0;
        this.accelerating = false;
        this.braking = false;
        this.frameTotal = 50;
        this.accel = 12800;
        this.brakeForce = 14080;
        this.dragCoeff = 8960;
        this.firstRow = -1500;
        this.maxPoints = 140;
        this.cursorIndex = 40;
        this.baseSize = 3600;
        this.speedScale = 21845;
        // Kind 3 gets a smaller baseSize and a larger cursorIndex; its speedScale is 65536 only
        // under clip bit 0x80.
        if (this.activeCount3 == 3) {
            this.baseSize = 2000;
            this.cursorIndex = 200;
            this.speedScale = (((Sprite.clipFlags & 0x80) == 0x0) ? 21845 : 65536);
        }
        // Row columns map as 0 accel, 1 brakeForce, 2 dragCoeff, 4 firstRow, 5 maxPoints, 6
        // cursorIndex and 7 baseSize; column 3 is not read. Kind 1 also takes columns 8 to 11 from
        // getCarParams for currentIndex, alpha and both tractions.
        if ((this.activeCount3 == 4 || this.activeCount3 == 1 || this.activeCount3 == 2 || this.activeCount3 == 5) && animFrame2 != -1) {
            int[] t = null;
            if (this.activeCount3 == 1) {
                t = getCarParams(animFrame2);
                this.currentIndex = t[8];
                this.alpha = t[9];
                this.frontTraction = t[10];
                this.rearTraction = t[11];
            }
            else if (this.activeCount3 == 2 || this.activeCount3 == 5) {
                final int[][] presets = {{12800, 14080, 8960, 64, -1500, 200, 160, 4770, 131072}, {12800, 14080, 8960, 64, -1500, 95, 160, 2750, 131072}, {12800, 14080, 8960, 64, -1500, 90, 160, 2650, 131072}, {12800, 14080, 8960, 64, -1500, 100, 160, 2700, 131072}, {12800, 14080, 8960, 64, -1500, 110, 140, 3170, 131072}, {12800, 14080, 8960, 64, -1500, 105, 140, 3150, 131072}, {12800, 14080, 8960, 64, -1500, 100, 140, 3100, 131072}, {12800, 14080, 8960, 64, -1500, 170, 180, 3500, 131072}, {12800, 14080, 8960, 64, -1500, 180, 180, 3450, 131072}, {12800, 14080, 8960, 64, -1500, 175, 180, 3550, 131072}, {12800, 14080, 8960, 64, -1500, 285, 200, 3500, 196608}, {12800, 14080, 8960, 64, -1500, 300, 200, 3550, 196608}, {12800, 14080, 8960, 64, -1500, 295, 200, 3600, 196608}, {12800, 14080, 8960, 64, -1500, 105, 70, 2700, 131072}, {12800, 14080, 8960, 64, -1500, 100, 70, 2650, 131072}, {12800, 14080, 8960, 64, -1500, 95, 160, 2750, 131072}, {12800, 14080, 8960, 64, -1500, 105, 70, 3200, 131072}, {12800, 14080, 8960, 64, -1500, 155, 160, 4300, 131072}, {12800, 14080, 8960, 64, -1500, 105, 70, 2600, 131072}, {12800, 14080, 8960, 64, -1500, 80, 70, 2950, 131072}, {12800, 14080, 8960, 64, -1500, 155, 160, 4800, 131072}, {12800, 14080, 8960, 64, -1500, 105, 70, 2600, 131072}, {12800, 14080, 8960, 64, -1500, 175, 200, 4900, 131072}, {12800, 14080, 8960, 64, -1500, 75, 70, 3150, 131072}, {12800, 14080, 8960, 64, -1500, 80, 70, 3280, 131072}, {12800, 14080, 8960, 64, -1500, 95, 70, 3400, 131072}, {12800, 14080, 8960, 64, -1500, 230, 200, 5300, 131072}, {12800, 14080, 8960, 64, -1500, 230, 250, 2800, 131072}, {12800, 14080, 8960, 64, -1500, 240, 250, 2800, 131072}, {12800, 14080, 8960, 64, -1500, 250, 250, 2850, 131072}, {12800, 14080, 8960, 64, -1500, 100, 70, 2700, 131072}, {12800, 14080, 8960, 64, -1500, 100, 70, 2600, 131072}, {12800, 14080, 8960, 64, -1500, 100, 70, 2650, 131072}, {12800, 14080, 8960, 64, -1500, 125, 160, 4000, 131072}, {12800, 14080, 8960, 64, -1500, 130, 160, 4100, 131072}, {12800, 14080, 8960, 64, -1500, 125, 160, 4250, 131072}, {12800, 14080, 8960, 64, -1500, 140, 140, 4600, 131072}, {12800, 14080, 8960, 64, -1500, 145, 140, 4600, 131072}, {12800, 14080, 8960, 64, -1500, 140, 140, 4550, 131072}, {12800, 14080, 8960, 64, -1500, 145, 180, 4650, 131072}, {12800, 14080, 8960, 64, -1500, 145, 180, 4600, 131072}, {12800, 14080, 8960, 64, -1500, 145, 180, 4550, 131072}, {12800, 14080, 8960, 64, -1500, 148, 200, 4700, 131072}, {12800, 14080, 8960, 64, -1500, 145, 200, 4675, 131072}, {12800, 14080, 8960, 64, -1500, 145, 200, 4650, 131072}};
                // Example: row 10 gives maxPoints 285, cursorIndex 200, baseSize 3500, and,
                // through column 8 below, speedScale 196608.
                t = presets[animFrame2];
            }
            else if (this.activeCount3 == 4) {
                // Kind 4 takes its car row from the static carIndex, not the argument; the
                // argument picks the traffic row below instead.
                t = getCarParams(Sprite.carIndex);
            }
            this.accel = t[0];
            this.brakeForce = t[1];
            this.dragCoeff = t[2];
            this.firstRow = t[4];
            this.maxPoints = t[5];
            this.cursorIndex = t[6];
            this.baseSize = t[7];
            if (this.activeCount3 == 2 || this.activeCount3 == 5) {
                this.speedScale = t[8];
            }
            else if (this.activeCount3 == 4) {
                this.speedScale = 65536;
            }
        }
        // Traffic rows set PatrolUnit statics shared by all units and add spawnCount to baseSize.
        // Example: carIndex 0 gives baseSize 4500, and traffic row 0 adds 350 for 4850.
        if (this.activeCount3 == 4) {
            final int[][] trafficParams = {{350, 500, 5000, 1000, 262144}, {300, 450, 5000, 1000, 196608}, {600, 650, 5000, 1000, 196608}, {350, 500, 5000, 1000, 262144}, {400, 600, 5000, 1000, 262144}, {600, 650, 5000, 1000, 196608}, {400, 500, 5000, 1000, 262144}, {450, 650, 5000, 1000, 262144}, {750, 800, 5000, 1000, 196608}, {9000, 1400, 6000, 1000, 262144}, {1100, 1150, 6000, 1000, 262144}, {1150, 1100, 6000, 1000, 262144}, {500, 600, 5000, 1000, 262144}, {550, 650, 5000, 1000, 196608}, {550, 650, 4000, 1000, 262144}, {600, 750, 4000, 1000, 196608}, {550, 700, 5000, 1000, 262144}, {600, 750, 5000, 1000, 196608}, {550, 750, 5000, 1000, 262144}, {600, 750, 5000, 1000, 196608}, {900, 1100, 3000, 1000, 196608}, {1000, 1100, 3000, 1000, 196608}, {1300, 1400, 2000, 1000, 196608}, {1600, 1700, 2000, 1000, 196608}};
            final int[] params = trafficParams[animFrame2];
            PatrolUnit.spawnCount = params[0];
            PatrolUnit.boostAmount = params[1];
            PatrolUnit.retargetDelay = params[2];
            PatrolUnit.retargetInterval = params[3];
            PatrolUnit.blockMask = params[4];
            this.baseSize += PatrolUnit.spawnCount;
            this.bestLap = this.baseSize;
        }
        this.bestLap = this.baseSize;
        // carId is baseSize scaled to 140 percent, or 150 percent under clip bit 0x80; baseSize
        // 3600 gives 5040 or 5400.
        this.carId = this.baseSize * (((Sprite.clipFlags & 0x80) == 0x0) ? 140 : 150) / 100;
        if (this.tracksHits) {
            this.lastHitTime = -1;
        }
        if (this.tracksHorn) {
            this.lastHornTime = (this.bitCount = -1);
        }
        // Debug path buffers hold 20 rows of two points, cleared to -1. cameraY2 is reset so
        // setPoint starts writing at row 0.
        if (this.debugOn) {
            this.cellY = Game.nextValue();
            this.animFrame2 = Game.nextValue();
            this.scratchA = new int[2];
            this.boneAngles = new int[2];
            this.pointX = new int[20][2];
            this.pointY = new int[20][2];
            this.colorTable = new int[20][3];
            this.keyFrames = new int[20];
            this.segmentActive = new boolean[20];
            this.cameraY2 = 0;
            for (int i = 0; i < 20; ++i) {
                this.pointX[i][0] = -1;
                this.pointY[i][0] = -1;
                this.pointX[i][1] = -1;
                this.pointY[i][1] = -1;
                this.segmentActive[i] = false;
            }
            this.hasPath = false;
        }
        this.completed = false;
    }

    /**
     * Returns a row of twelve values; only indexes 0 to 11 are valid, and any other index throws
     * ArrayIndexOutOfBoundsException. The table is built anew on every call, so each caller gets
     * its own array.
     */
    public static int[] getCarParams(final int index) {
        final int[][] carParams = {{12800, 14080, 8960, 64, -1500, 120, 100, 4500, 6, 8, 6, 6}, {14080, 15360, 9216, 64, -1500, 140, 120, 4800, 7, 8, 7, 8}, {14080, 19200, 9728, 64, -1500, 220, 185, 5400, 8, 8, 7, 7}, {15360, 25600, 10240, 64, -1500, 300, 250, 6000, 6, 8, 8, 5}, {12800, 14080, 8960, 64, -1500, 300, 250, 6000, 6, 8, 6, 6}, {11520, 14080, 7680, 64, -1500, 160, 120, 4800, 6, 8, 6, 8}, {12800, 14080, 8960, 64, -1500, 110, 100, 3500, 6, 8, 6, 6}, {14080, 15360, 9216, 64, -1500, 120, 140, 3650, 7, 8, 7, 8}, {14080, 19200, 9728, 64, -1500, 200, 180, 3800, 8, 8, 7, 7}, {15360, 25600, 10240, 64, -1500, 300, 250, 4000, 6, 8, 8, 5}, {12800, 14080, 8960, 64, -1500, 300, 250, 4000, 6, 8, 6, 6}, {11520, 14080, 7680, 64, -1500, 150, 100, 3450, 6, 8, 6, 8}};
        return carParams[index];
    }
}
