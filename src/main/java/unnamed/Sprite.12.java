/*
 * Holds two static tables of preset Sprite objects, built once by initTracks, plus per-sprite
 * motion code that changes speed, steers a heading and keeps a trail of points behind a target.
 * The speed methods (accelerate, brake, coast, applyHeadwind, applyDrag) scale their change by
 * dt/25 and pass the new speed to setHealth, and several of them clear accelerating2, which is
 * what lets accelerate act again while boost is held. axisA serves both as the heading vector
 * steered by nudge and as the flat x,y point list written by followTarget and scanned by
 * resolveCollision. followTarget sets frameTotal when it drops the oldest point, and
 * resolveCollision and applyDrag read it, so they see that shift only if they run after
 * followTarget in the same step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite {

    // --- Constants ---

    private static final String[] mapNames = {
            "la", "la_spr", "santafe", "santafe_spr",
            "batonrouge", "batonrouge_spr", "miami", "miami_spr"
    };
    public static final int[] angleTable;
    public static final int[] speedTable;
    public static final int[][] curvesA;
    public static final int[][] curvesB;
    public static final int[][] curvesC;
    public static final int[][] frameTable;
    public static final int[][] animTable;
    public static final int[][] poseTable;
    public static final int[][] checkpointTable;
    public static final int[][] bonusTable;
    /**
     * Threshold on squared distance: in followTarget a move whose squared length exceeds this can
     * store a new point even without a large index jump.
     */
    public static final int   nearGap;
    /**
     * Lower bound on squared distance: unless the trail is empty, followTarget never stores a
     * point whose squared distance from the last one is at or below this.
     */
    public static final int   minDistance;
    public static final int[][] curvesD;
    private static final int[] lookupTable;

    // --- Static state ---

    public static int         activeCount;
    public static Sprite      current;
    public static Sprite[]    children2;
    public static boolean     cameraEnabled;
    public static int         rank;
    public static Sprite[]    actorSprites;
    public static int[]       buffer;
    public static int         carIndex;
    public static int         battleFlag;

    // --- Sprite fields ---

    private boolean          animating;
    private int[]            keyFrames;
    private Sprite[]         children;
    private int[]            boneAngles;
    public int               cellX, cellY;
    public int               frameTotal;      // non-zero after followTarget shifted the stored points
    /**
     * Capacity of the trail in followTarget, in points, so axisA needs 2 * maxPoints ints;
     * accelerate also uses it as the speed gain per 25 time units.
     */
    public int               maxPoints;
    /**
     * Number of trail points stored and the next free pair in axisA; brake and coast also scale
     * their slowdown by it.
     */
    public int               cursorIndex;
    /**
     * Reference speed in brake and coast: at speed == baseSize their factor is 128, rising toward
     * 256 as speed falls to 1000; it must not equal 1000 or those divisions throw
     * ArithmeticException.
     */
    public int               baseSize;
    public int               speed;
    public boolean           braking;
    public int               carId;
    public boolean           dirtyFlag;
    /**
     * When accelerate runs with this at 1 or 4 it sets accelerating2, so a later call with boost
     * true is held off.
     */
    public int               activeCount3;
    /**
     * Index returned by PatrolUnit.setPoint when followTarget last stored a point; a jump of more
     * than 14 from it is one way a new point gets accepted.
     */
    public int               currentIndex;
    public int[]             axisA;
    /**
     * Set by accelerate and cleared by brake, coast, and by applyHeadwind or applyDrag once speed
     * falls below 500; while true, accelerate does nothing if boost is passed.
     */
    public boolean           accelerating2;

    // Builds the fixed sprite tables on first use; later calls leave them as they are.
    public static void initTracks() {
        if (children2 == null) {
            children2 = new Sprite[40];

            // tn and td are two-element arrays ending in -1; td goes to every setClipData call and
            // to the setClip calls that split this table.
            int[] tn = {2, -1};
            int[] td = {4, -1};
            children2[0] = new Sprite(0, 5, 99, 3);
            children2[0].setTargetPos(0, 0);
            children2[0].enqueue(tn, 1, 2);
            children2[0].setPhaseAlpha(2, 0);
            children2[0].setClipData(td, 0, 1, 2);
            children2[1] = new Sprite(0, 5, 99, 3);
            children2[1].setTargetPos(1, 1);
            children2[1].setClipData(td, 0, 1, 2);
            children2[2] = new Sprite(0, 5, 99, 3);
            children2[2].setTargetPos(6, 1);
            children2[2].setClipData(td, 3, 4, 5);
            children2[3] = new Sprite(0, 5, 99, 3);
            children2[3].setTargetPos(3, 3);
            children2[3].setClipData(td, 6, 7, 8);
            children2[4] = new Sprite(1, 3, 99, 3);
            children2[4].setTargetPos(4, 2);
            children2[4].enqueue(angleTable, 0, 0xa0);
            children2[4].cellX = 20;
            // Each static setClip call starts a new group of entries; its second and third
            // arguments climb in pairs (12,13; 14,15; 16,17; 18,19) as the table goes on.
            setClip(td, 12, 13);
            // Each run of type-2 entries repeats the same three enqueue calls on the rows of one
            // table (frameTable, animTable, poseTable or checkpointTable) with ids 101 to 103,
            // differing in the second constructor argument and the setStartState value.
            children2[5] = new Sprite(2, 3, 99, 1);
            children2[5].enqueue(frameTable[0], 1, 101);
            children2[5].enqueue(frameTable[1], 2, 102);
            children2[5].enqueue(frameTable[2], 3, 103);
            children2[5].setStartState(100, 3, 200);
            children2[6] = new Sprite(2, 5, 99, 1);
            children2[6].enqueue(frameTable[0], 1, 101);
            children2[6].enqueue(frameTable[1], 2, 102);
            children2[6].enqueue(frameTable[2], 3, 103);
            children2[6].setStartState(100, 3, 250);
            children2[7] = new Sprite(6, 97, 121, 1);
            children2[7].setPhaseAlpha(120, 0);
            children2[7].enqueue(bonusTable[0], 13, 122);
            children2[7].enqueue(bonusTable[0], 14, 123);
            children2[8] = new Sprite(5, 97, 126, 2);
            children2[8].setValueState(2, 125, 90000, 0);
            children2[9] = new Sprite(3, 97, 130, 2);
            children2[9].enqueue(bonusTable[1], 15, 132);
            children2[9].setLinkState(1, 6, 120000, 175);
            setClip(td, 14, 15);
            children2[10] = new Sprite(2, 3, 99, 1);
            children2[10].enqueue(animTable[0], 4, 101);
            children2[10].enqueue(animTable[1], 5, 102);
            children2[10].enqueue(animTable[2], 6, 103);
            children2[10].setStartState(100, 3, 1000);
            children2[11] = new Sprite(2, 5, 99, 1);
            children2[11].enqueue(animTable[0], 4, 101);
            children2[11].enqueue(animTable[1], 5, 102);
            children2[11].enqueue(animTable[2], 6, 103);
            children2[11].setStartState(100, 3, 1200);
            children2[12] = new Sprite(2, 9, 99, 1);
            children2[12].enqueue(animTable[0], 4, 101);
            children2[12].enqueue(animTable[1], 5, 102);
            children2[12].enqueue(animTable[2], 6, 103);
            children2[12].setStartState(100, 3, 1300);
            children2[13] = new Sprite(5, 97, 126, 2);
            children2[13].setValueState(1, 125, 31000, 0);
            children2[14] = new Sprite(6, 97, 121, 2);
            children2[14].setPhaseAlpha(120, 0);
            children2[14].enqueue(bonusTable[2], 16, 122);
            children2[15] = new Sprite(4, 97, 135, 2);
            children2[15].enqueue(bonusTable[2], 17, 136);
            children2[15].setTargetState(1, -1, 80000, 1000);
            children2[16] = new Sprite(5, 161, 126, 2);
            children2[16].setValueState(1, 125, 30000, 0);
            children2[17] = new Sprite(6, 161, 121, 2);
            children2[17].setPhaseAlpha(120, 0);
            children2[17].enqueue(bonusTable[3], 18, 122);
            children2[17].enqueue(bonusTable[3], 18, 123);
            children2[18] = new Sprite(3, 161, 130, 2);
            children2[18].enqueue(bonusTable[3], 19, 132);
            children2[18].setLinkState(1, 9, 85000, 0);
            children2[18].setTargetPos(6, 7);
            children2[19] = new Sprite(5, 161, 133, 2);
            children2[19].setValueState(1, 134, 27000, 1200);
            children2[19].setTargetPos(6, 7);
            setClip(td, 16, 17);
            children2[20] = new Sprite(2, 3, 99, 1);
            children2[20].setTargetPos(2, 2);
            children2[20].enqueue(poseTable[0], 7, 101);
            children2[20].enqueue(poseTable[1], 8, 102);
            children2[20].enqueue(poseTable[2], 9, 103);
            children2[20].setStartState(100, 3, 5000);
            children2[21] = new Sprite(2, 5, 99, 1);
            children2[21].enqueue(poseTable[0], 7, 101);
            children2[21].enqueue(poseTable[1], 8, 102);
            children2[21].enqueue(poseTable[2], 9, 103);
            children2[21].setStartState(100, 3, 5200);
            children2[22] = new Sprite(2, 9, 99, 1);
            children2[22].enqueue(poseTable[0], 7, 101);
            children2[22].enqueue(poseTable[1], 8, 102);
            children2[22].enqueue(poseTable[2], 9, 103);
            children2[22].setStartState(100, 3, 5300);
            children2[23] = new Sprite(5, 97, 126, 2);
            children2[23].setTargetPos(2, 2);
            children2[23].setValueState(1, 125, 28000, 0);
            children2[24] = new Sprite(4, 97, 135, 2);
            children2[24].enqueue(bonusTable[3], 20, 136);
            children2[24].setTargetState(1, -1, 120000, 0);
            children2[25] = new Sprite(6, 97, 121, 2);
            children2[25].setPhaseAlpha(120, 4500);
            children2[25].enqueue(bonusTable[3], 21, 122);
            children2[25].enqueue(bonusTable[3], 21, 123);
            children2[25].enqueue(bonusTable[3], 21, 124);
            children2[26] = new Sprite(5, 161, 126, 2);
            children2[26].setValueState(1, 125, 30000, 0);
            children2[27] = new Sprite(4, 161, 135, 2);
            children2[27].enqueue(bonusTable[5], 22, 136);
            children2[27].setTargetState(1, -1, 90000, 0);
            children2[28] = new Sprite(3, 161, 130, 2);
            children2[28].enqueue(bonusTable[5], 23, 132);
            children2[28].setLinkState(1, 11, 140000, 0);
            children2[28].setTargetPos(6, 7);
            children2[29] = new Sprite(5, 161, 133, 2);
            children2[29].setValueState(1, 134, 28000, 0);
            children2[30] = new Sprite(3, 161, 137, 2);
            children2[30].enqueue(bonusTable[5], 24, 139);
            children2[30].setLinkState(1, 11, 130000, 5500);
            setClip(td, 18, 19);
            children2[31] = new Sprite(2, 3, 99, 1);
            children2[31].setTargetPos(3, 3);
            children2[31].enqueue(checkpointTable[0], 10, 101);
            children2[31].enqueue(checkpointTable[1], 11, 102);
            children2[31].enqueue(checkpointTable[2], 12, 103);
            children2[31].setStartState(100, 3, 6000);
            children2[32] = new Sprite(2, 5, 99, 1);
            children2[32].enqueue(checkpointTable[0], 10, 101);
            children2[32].enqueue(checkpointTable[1], 11, 102);
            children2[32].enqueue(checkpointTable[2], 12, 103);
            children2[32].setStartState(100, 3, 6000);
            children2[33] = new Sprite(2, 9, 99, 1);
            children2[33].enqueue(checkpointTable[0], 10, 101);
            children2[33].enqueue(checkpointTable[1], 11, 102);
            children2[33].enqueue(checkpointTable[2], 12, 103);
            children2[33].setStartState(100, 3, 6000);
            children2[34] = new Sprite(2, 17, 99, 1);
            children2[34].enqueue(checkpointTable[0], 10, 101);
            children2[34].enqueue(checkpointTable[1], 11, 102);
            children2[34].enqueue(checkpointTable[2], 12, 103);
            children2[34].setStartState(100, 3, 6000);
            children2[35] = new Sprite(5, 97, 126, 2);
            children2[35].setTargetPos(3, 3);
            children2[35].setValueState(1, 125, 30000, 0);
            children2[36] = new Sprite(3, 97, 130, 2);
            children2[36].enqueue(bonusTable[1], 25, 132);
            children2[36].setLinkState(1, 13, 180000, 0);
            children2[37] = new Sprite(4, 97, 135, 2);
            children2[37].enqueue(bonusTable[6], 26, 136);
            children2[37].setTargetState(1, -1, 90000, 0);
            children2[38] = new Sprite(5, 97, 133, 2);
            children2[38].setValueState(1, 134, 35000, 0);
            children2[39] = new Sprite(6, 97, 121, 2);
            children2[39].setPhaseAlpha(120, 90000);
            children2[39].enqueue(bonusTable[1], 27, 122);
            children2[39].enqueue(bonusTable[6], 28, 123);
            children2[39].enqueue(bonusTable[7], 29, 124);
        }
        // Checked apart from children2, so a null actorSprites is rebuilt even when children2
        // already exists.
        if (actorSprites == null) {
            actorSprites = new Sprite[32];
            int[] nullPath = {4, -1};

            // Entries 0 to 11 form four families of three type-11 sprites, one family per curve
            // table (curvesD, curvesA, curvesB, curvesC); within a family each entry enqueues one
            // more curve than the one before, and all three share a cellX.
            actorSprites[0] = new Sprite(11, 3, 99, 3);
            actorSprites[0].setTargetPos(4, 2);
            actorSprites[0].enqueue(curvesD[0], 33, 0xa0);
            actorSprites[0].cellX = 6;
            actorSprites[1] = new Sprite(11, 3, 99, 3);
            actorSprites[1].setTargetPos(4, 2);
            actorSprites[1].enqueue(curvesD[0], 33, 0xa0);
            actorSprites[1].enqueue(curvesD[1], 34, 0xa1);
            actorSprites[1].cellX = 6;
            actorSprites[2] = new Sprite(11, 3, 99, 3);
            actorSprites[2].setTargetPos(4, 2);
            actorSprites[2].enqueue(curvesD[0], 33, 0xa0);
            actorSprites[2].enqueue(curvesD[1], 34, 0xa1);
            actorSprites[2].enqueue(curvesD[2], 35, 0xa2);
            actorSprites[2].cellX = 6;
            actorSprites[3] = new Sprite(11, 3, 99, 3);
            actorSprites[3].setTargetPos(4, 2);
            actorSprites[3].enqueue(curvesA[0], 36, 0xa0);
            actorSprites[3].cellX = 10;
            actorSprites[4] = new Sprite(11, 3, 99, 3);
            actorSprites[4].setTargetPos(4, 2);
            actorSprites[4].enqueue(curvesA[0], 36, 0xa0);
            actorSprites[4].enqueue(curvesA[1], 37, 0xa1);
            actorSprites[4].cellX = 10;
            actorSprites[5] = new Sprite(11, 3, 99, 3);
            actorSprites[5].setTargetPos(4, 2);
            actorSprites[5].enqueue(curvesA[0], 36, 0xa0);
            actorSprites[5].enqueue(curvesA[1], 37, 0xa1);
            actorSprites[5].enqueue(curvesA[2], 38, 0xa2);
            actorSprites[5].cellX = 10;
            actorSprites[6] = new Sprite(11, 3, 99, 3);
            actorSprites[6].setTargetPos(4, 2);
            actorSprites[6].enqueue(curvesB[0], 39, 0xa0);
            actorSprites[6].cellX = 15;
            actorSprites[7] = new Sprite(11, 3, 99, 3);
            actorSprites[7].setTargetPos(4, 2);
            actorSprites[7].enqueue(curvesB[0], 39, 0xa0);
            actorSprites[7].enqueue(curvesB[1], 40, 0xa1);
            actorSprites[7].cellX = 15;
            actorSprites[8] = new Sprite(11, 3, 99, 3);
            actorSprites[8].setTargetPos(4, 2);
            actorSprites[8].enqueue(curvesB[0], 39, 0xa0);
            actorSprites[8].enqueue(curvesB[1], 40, 0xa1);
            actorSprites[8].enqueue(curvesB[2], 41, 0xa2);
            actorSprites[8].cellX = 15;
            actorSprites[9] = new Sprite(11, 3, 99, 3);
            actorSprites[9].setTargetPos(4, 2);
            actorSprites[9].enqueue(curvesC[0], 42, 0xa0);
            actorSprites[9].cellX = 15;
            actorSprites[10] = new Sprite(11, 3, 99, 3);
            actorSprites[10].setTargetPos(4, 2);
            actorSprites[10].enqueue(curvesC[0], 42, 0xa0);
            actorSprites[10].enqueue(curvesC[1], 43, 0xa1);
            actorSprites[10].cellX = 15;
            actorSprites[11] = new Sprite(11, 3, 99, 3);
            actorSprites[11].setTargetPos(4, 2);
            actorSprites[11].enqueue(curvesC[1], 42, 0xa0);
            actorSprites[11].enqueue(curvesC[1], 43, 0xa1);
            actorSprites[11].enqueue(curvesC[2], 44, 0xa2);
            actorSprites[11].cellX = 15;
            // From here each setClip(nullPath, n, -1), n running 20 to 23, opens a group of one
            // type-8 sprite with carId 156, one type-9 sprite with frame index 152, then type-10
            // sprites with carId 100: two in the first group, three in the next two and four in
            // the last.
            setClip(nullPath, 20, -1);
            actorSprites[12] = new Sprite(8, 161, 155, 0);
            actorSprites[12].carId = 156;
            actorSprites[13] = new Sprite(9, 161, 151, 3);
            actorSprites[13].setFrameIndex(152);
            actorSprites[14] = new Sprite(10, 3, 101, 0);
            actorSprites[14].carId = 100;
            actorSprites[15] = new Sprite(10, 5, 101, 0);
            actorSprites[15].carId = 100;
            setClip(nullPath, 21, -1);
            actorSprites[16] = new Sprite(8, 161, 155, 0);
            actorSprites[16].carId = 156;
            actorSprites[17] = new Sprite(9, 161, 151, 3);
            actorSprites[17].setFrameIndex(152);
            actorSprites[18] = new Sprite(10, 3, 101, 0);
            actorSprites[18].carId = 100;
            actorSprites[19] = new Sprite(10, 5, 101, 0);
            actorSprites[19].carId = 100;
            actorSprites[20] = new Sprite(10, 5, 101, 0);
            actorSprites[20].carId = 100;
            setClip(nullPath, 22, -1);
            actorSprites[21] = new Sprite(8, 161, 155, 0);
            actorSprites[21].carId = 156;
            actorSprites[22] = new Sprite(9, 161, 151, 3);
            actorSprites[22].setFrameIndex(152);
            actorSprites[23] = new Sprite(10, 3, 101, 0);
            actorSprites[23].carId = 100;
            actorSprites[24] = new Sprite(10, 5, 101, 0);
            actorSprites[24].carId = 100;
            actorSprites[25] = new Sprite(10, 5, 101, 0);
            actorSprites[25].carId = 100;
            setClip(nullPath, 23, -1);
            actorSprites[26] = new Sprite(8, 161, 155, 0);
            actorSprites[26].carId = 156;
            actorSprites[27] = new Sprite(9, 161, 151, 3);
            actorSprites[27].setFrameIndex(152);
            actorSprites[28] = new Sprite(10, 3, 101, 0);
            actorSprites[28].carId = 100;
            actorSprites[29] = new Sprite(10, 5, 101, 0);
            actorSprites[29].carId = 100;
            actorSprites[30] = new Sprite(10, 5, 101, 0);
            actorSprites[30].carId = 100;
            actorSprites[31] = new Sprite(10, 5, 101, 0);
            actorSprites[31].carId = 100;
        }
    }

    // Points inside the 18x18 area are drawn as a dot; others, if clamp is set, as a marker on its border.
    private static void drawPoint(Graphics g, int px, int py, boolean clamp) {
        // The visible area spans 0 to 17 on both axes.
        if (px < 0 || py < 0 || px > 17 || py > 17) {
            if (clamp) {
                // Direction from the area centre (9,9) toward the off-area point.
                int[] dir = {px - 9, py - 9};
                MathUtil.normalize(dir);
                MathUtil.scale(dir, 20);
                // The shift by 8 drops eight fractional bits of the scaled vector to get whole
                // pixels before moving back to centre (9,9); the clamp keeps the marker inside
                // 0..17 however far away the point lies.
                int cx = (dir[0] >> 8) + 9, cy = (dir[1] >> 8) + 9;
                int dx = MathUtil.clamp(cx, 0, 17), dy = MathUtil.clamp(cy, 0, 17);
                // Offsetting by 2 with a 5x5 box centres the disc on (dx, dy), so a marker pinned
                // at 17 spans 15 to 19 and spills two pixels past the area.
                g.fillArc(dx - 2, dy - 2, 5, 5, 0, 360);
            }
        } else {
            g.fillRect(px, py, 2, 2);
        }
    }

    /**
     * Adds vel's unit direction, weighted by how it lines up with (vx, vy), into the heading axisA
     * and renormalizes axisA; nothing happens when vel is zero or speed is below 50.
     */
    public final void nudge(int[] vel, int vx, int vy) {
        if ((vel[0] != 0 || vel[1] != 0) && speed >= 50) {
            int[] a = new int[2];
            MathUtil.copy(a, vel);
            MathUtil.normalize(a);
            // Dot product of vel's unit direction with (vx, vy), shifted right by 8; the
            // adjustment runs only while this stays under 180.
            int dot = (a[0] * vx + a[1] * vy) >> 8;
            // Only adjust when the two directions differ enough
            if (dot < 180) {
                // The shift by 9 multiplies by dot/512, so a dot of 128 adds a quarter of the unit
                // direction and a negative dot adds it reversed.
                a[0] = (a[0] * dot) >> 9;
                a[1] = (a[1] * dot) >> 9;
                axisA[0] += a[0];
                axisA[1] += a[1];
                MathUtil.normalize(axisA);
            }
        }
    }

    /**
     * Scales speed by (256 + dot/256)/256 where dot compares vel's unit direction with (vx, vy):
     * dot 0 leaves speed as is, dot -32768 gives 256 - 128 = 128 and halves it, a positive dot
     * raises it. The result goes through setHealth; if speed then reads under 500, a negative
     * value is set to 0 and accelerating2 is cleared.
     */
    public final void applyHeadwind(int[] vel, int vx, int vy) {
        int[] a = new int[2];
        MathUtil.copy(a, vel);
        MathUtil.normalize(a);
        int dot = a[0] * vx + a[1] * vy;
        // The multiplication runs before the final /256, and dot/256 truncates toward zero, so a
        // dot smaller than 256 in size changes nothing.
        setHealth(speed * (256 + dot / 256) / 256);
        if (speed < 500) {
            if (speed < 0) speed = 0;
            accelerating2 = false;
        }
    }

    /**
     * Adds to speed instead of scaling it: vel is scaled down by frameTotal, dotted with (vx, vy)
     * and shifted right by 9, so a dot of 1024 adds 2. Below 500 it floors speed at 0, clears
     * accelerating2 and also calls commitPending, which applyHeadwind does not.
     */
    public final void applyDrag(int[] vel, int vx, int vy) {
        int[] a = new int[2];
        MathUtil.copy(a, vel);
        MathUtil.scaleDown(a, frameTotal);
        int dot = a[0] * vx + a[1] * vy;
        setHealth(speed + (dot >> 9));
        if (speed < 500) {
            if (speed < 0) speed = 0;
            accelerating2 = false;
            commitPending();
        }
    }

    /**
     * Forward, the slowdown is factor * (cursorIndex * dt / 25) / 256. Example: baseSize 3000,
     * cursorIndex 50, dt 50 give a step of 100; at speed 3000 the factor is 128 and speed drops by
     * 12800/256 = 50, at speed 1000 it is 256 and speed drops by 100. Below 0 speed instead falls
     * by 160 * dt / 25 per call, 160 when dt is 25, going further negative.
     */
    public final void brake(int dt) {
        int div, num;
        if (speed >= 0) {
            div = 256;
            num = (128 + (baseSize - speed) * 128 / (baseSize - 1000)) * (cursorIndex * dt / 25);
        } else {
            num = 160 * dt;
            div = 25;
        }
        speed -= num / div;
        setHealth(speed);
        // brake only turns animating on above 200 and leaves it unchanged otherwise.
        if (speed > 200) {
            animating = true;
        }
        commitPending();
        accelerating2 = false;
    }

    /**
     * Uses the same factor as brake's forward branch but divides by 128, not 256, so it slows
     * twice as fast: with brake's example numbers at speed 3000, speed drops by 100 per call.
     * clearSelection runs before any speed change.
     */
    public final void coast(int dt) {
        clearSelection();
        int a0 = 128 + (baseSize - speed) * 128 / (baseSize - 1000);
        speed -= (cursorIndex * dt / 25) * a0 / 128;
        setHealth(speed);
        accelerating2 = false;
        // setHealth has already seen the unrounded speed; only afterwards is a value under 200
        // snapped to 0 with animating off.
        animating = speed >= 200;
        if (speed < 200) {
            speed = 0;
        }
    }

    /**
     * Adds maxPoints * dt / 25 to speed, e.g. 40 for maxPoints 20 and dt 50. Does nothing while
     * dirtyFlag or braking is set, or while boost is passed and accelerating2 is already true;
     * since activeCount3 of 1 or 4 sets accelerating2, holding boost then gives one increase and
     * none after until brake, coast or a drop below 500 clears it.
     */
    public final void accelerate(int dt, boolean boost) {
        if (dirtyFlag) {
            return;
        }
        boolean held = accelerating2 && boost;
        if (!braking && !held) {
            if (activeCount3 == 1 || activeCount3 == 4) {
                accelerating2 = true;
            }
            speed = maxPoints * dt / 25 + speed;
            // A false result from setHealth turns animating on.
            if (!setHealth(speed)) {
                animating = true;
            }
        }
    }

    /**
     * Moves the block's point index back by frameTotal to match the shift followTarget made in
     * axisA, and resets the block's point when such a shift happened.
     */
    public void resolveCollision(PatrolUnit block) {
        boolean isDisplaced = false;
        if (frameTotal != 0) {
            isDisplaced = true;
            block.nextIndex -= frameTotal;
        }
        if (block.nextIndex < 0) {
            block.nextIndex = 0;
            if (!block.isOnScreen()) {
                int last = -1;
                // Walks stored points from the oldest and stops at the first that isVisibleAt
                // accepts with margin 15; last ends as the index just before it, or -1 when the
                // oldest is already visible or no points are stored.
                for (int i = 0; i < cursorIndex && !isVisibleAt(axisA[i * 2], axisA[i * 2 + 1], 15); i++) {
                    last = i;
                }
                if (last != -1) {
                    block.isRacerFinished(-2, last);
                }
            }
        }
        if (isDisplaced) {
            if (block.nextIndex == -1) {
                block.nextIndex = 0;
            }
            // Runs only when followTarget dropped a point in this step.
            block.setPointZero(-2, block.nextIndex);
        }
    }

    // Stores the target's position as a new point once it has turned or moved far enough;
    // when full, the oldest point is dropped.
    public void followTarget(Sprite target) {
        boolean first = false;
        // Index from PatrolUnit.setPoint for the target's centre and its heading axisA[0..1]; it
        // becomes currentIndex only if the point is stored.
        int newIdx = PatrolUnit.setPoint(target.getCenterX(), target.getCenterY(),
                target.getCenterX(), target.getCenterX() + 65536,
                target.axisA[0], target.axisA[1]);
        // With an empty trail last becomes 0 and first forces storing, so the stale axisA[0..1]
        // only feeds dSq, which is then ignored.
        int last = cursorIndex - 1;
        if (last == -1) {
            first = true;
            last = 0;
        }
        int lx = target.getCenterX() - axisA[last * 2];
        int ly = target.getCenterY() - axisA[last * 2 + 1];
        int dSq = MathUtil.lengthSquared(lx, ly);
        // Cleared on every call, so frameTotal is non-zero only right after a call that dropped
        // the oldest point.
        frameTotal = 0;
        // Reads as first || ((index jump > 14 || dSq > nearGap) && dSq > minDistance): a turn and
        // a long move both still need dSq above minDistance, so an index jump of 20 with dSq at or
        // below minDistance stores nothing.
        if (first || (Math.abs(currentIndex - newIdx) > 14 || dSq > nearGap) && dSq > minDistance) {
            currentIndex = newIdx;
            if (cursorIndex == maxPoints) {
                frameTotal++;
                // Moves every pair one slot down, 2 * maxPoints - 2 ints: with maxPoints 3,
                // axisA[0..3] takes axisA[2..5], losing the oldest x,y, and the new point then
                // goes into axisA[4..5].
                for (int i = 0; i < maxPoints * 2 - 2; i++) {
                    axisA[i] = axisA[i + 2];
                }
                // After the shift cursorIndex is maxPoints - 1 while the newest point fills that
                // last pair.
                cursorIndex = maxPoints - 1;
                axisA[cursorIndex * 2] = target.getCenterX();
                axisA[cursorIndex * 2 + 1] = target.getCenterY();
            } else {
                axisA[cursorIndex * 2] = target.getCenterX();
                axisA[cursorIndex * 2 + 1] = target.getCenterY();
                cursorIndex++;
            }
        }
    }

}
