/*
 * Holds three kinds of game object in one class: the loaded track map with its tile blocks,
 * trigger entries and camera; a sprite sheet of direction frames shared through GameCanvas slots;
 * and a car driven by a two-point physics model. The four-boolean constructor builds the static
 * current map, and loadStage then fills it. After that, updateCamera scrolls it, drawMap paints
 * it, and updateCurrent refreshes its trigger node list through drawLayers. Cars take current as
 * their owner when constructed, call loadLevel to bind a sprite slot and resetState tuning, and
 * then call update each frame. Each update moves the front and rear points, samples the surface,
 * traces corner paths against wall tiles and separates overlapping cars. Many fields change
 * meaning with the role, so each role's uses are noted where they are set or read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    /**
     * Stage file base names; loadStage reads entry ((level & 0xF) - 1) * 3, so level 1 picks index
     * 0 and level 2 picks index 3.
     */
    private static final String[] mapNames;
    /**
     * Per car model, the model and palette to try next when the model's image resource is missing;
     * loadLevel follows these pairs until one is found.
     */
    public int[][] links;
    /**
     * Eased camera look-ahead in pixels, shared by every call of updateCamera and reset to zero by
     * loadStage.
     */
    private static int camScrollX;
    private static int camScrollY;
    /**
     * World units per screen pixel on each axis; loadStage sets them to viewScaleX or viewScaleY
     * divided by the tile size, so one tile spans about 65536 world units.
     */
    public static int tileWidthScale;
    public static int tileHeightScale;
    /**
     * World units per tile that the pixel scales are derived from; collideWithEdge halves its edge
     * offsets when this is 32768.
     */
    public static int viewScaleX;
    /**
     * The active map; the static helpers dereference it, most without a null check, so the
     * four-boolean constructor and loadStage must run first.
     */
    public static BitmapFont current;
    public static int viewScaleY;
    /**
     * Camera centre in map pixels from the last updateCamera call, after clamping.
     */
    public static int camX;
    public static int camY;
    /**
     * Map size in blocks (in tiles when blocks are 1x1) from the .map header; the pixel size is
     * this times tilesPerBlock times the tile size.
     */
    private short mapTilesW;
    private short mapTilesH;
    /**
     * Number of distinct tile blocks stored after the block index grid.
     */
    private short blockCount;
    private short mapFlags;
    private short tilesPerBlockW;
    private short tilesPerBlockH;
    /**
     * log2 of tilesPerBlockW, used for both axes together with blockMaskX and blockMaskY, so
     * blocks must be power-of-two squares.
     */
    private short blockShift;
    private short blockMaskX;
    private short blockMaskY;
    /**
     * Number of trigger columns clearTriggers walks: the map width in tiles divided by subdivX.
     */
    private short triggerColumns;
    /**
     * Trigger cell size in tiles; subdivShift is log2 of subdivX and turns a trigger column or row
     * into a tile coordinate.
     */
    private short subdivX;
    private short subdivY;
    private short subdivShift;
    /**
     * The block index grid followed by the block tiles in block mode, or one byte per tile in flat
     * mode; each tile byte has the image index in its low seven bits and a mirror flag in bit 7.
     */
    private byte[] tileData;
    /**
     * Start of each group in groupTable; a group is a mask word, then a word with the sensor type
     * in its high byte and the point count in its low byte, then that many x,y tile pairs.
     */
    private short[] groupOffsets;
    private short[] groupTable;
    /**
     * Trigger stream from the .trg file: a two-byte offset per column, then at each offset a
     * two-byte entry count followed by row markers and entries whose status byte is changed in
     * place.
     */
    private byte[] collisionData;
    /**
     * Surface flags per tile index: bit 7 marks a wall that update tests with collideWithEdge, and
     * the bit values 2 and 4 mark a slow surface.
     */
    private byte[] paletteData;
    private short triggerTypeCount;
    private short stringCount;
    /**
     * Game time after which update clears usesTiles, set by armTimer.
     */
    private int lastTimer;
    /**
     * Set by update when the surface under the car has bit value 2 or 4; it makes setSpeed lower
     * the limit to 99 percent.
     */
    private boolean slowSurface;
    /**
     * Index in GameState.activeRaceCars of the car hit this frame, or -1.
     */
    private int collidedCarIndex;
    /**
     * Separation found by the last wall test, in world units; applyVelocity adds it to both points
     * and zeroes it.
     */
    private int pushX;
    private int pushY;
    /**
     * Map: head of the sorted trigger node list, -1 when empty. Sprite sheet: number of stored
     * direction frames. Car: the point index of the finish sensor group that update compares
     * against.
     */
    public int firstNode;
    public int pathIndex;
    /**
     * On a sprite sheet, makes applyCameraOffset apply the frame offsets; clearActive clears it.
     */
    public boolean usesCamera;
    /**
     * Map: block mode when set, flat mode otherwise. Sprite sheet: makes drawNode reset the clip
     * after drawing. Car: raised by armTimer until lastTimer passes.
     */
    public boolean usesTiles;
    /**
     * Car: image base names indexed by model, with suffixes holding the palette names; loadStrings
     * and loadStage put other data into these arrays.
     */
    public String[] names;
    public String[] suffixes;
    /**
     * Set by tickBrake and cleared at the end of update; while it is set, accelerate does nothing.
     */
    public boolean braking;
    /**
     * Map: camera left edge in pixels. Car: the percentage of the leader's speed that setSpeed
     * allows, set by attachTo.
     */
    public int cameraOffsetX;
    /**
     * Car whose speed caps this one in setSpeed, or null.
     */
    public BitmapFont leader;
    /**
     * Car: type tested by resetState, accelerate and update; kind 1 gets the boost timing, the
     * map-bound collisions and a fixed position in car pushes. Sprite sheet: total frame count.
     * Map: first trigger column of the last scan.
     */
    public int kind;
    /**
     * Car: GameCanvas slot of its sprite. Sprite sheet: sprite width byte from the .dat header.
     * Map: first trigger row of the last scan.
     */
    public int frameIndex;
    /**
     * Map the car was created against; the wall tests read its tiles, palette and step table.
     */
    public BitmapFont owner;
    /**
     * Only solid cars are pushed apart in update.
     */
    public boolean solid;
    /**
     * Sprite direction from computeDirection, from 0 to slotCounts - 1; values at or above the
     * stored frame count are drawn mirrored.
     */
    public int directionIndex;
    /**
     * 0 for no overlay, else 1 or 2, selecting which extra frame set draw overlays.
     */
    public int animPhase;
    /**
     * Set by draw when the car is outside the view; update then skips the surface lookup and car
     * contacts.
     */
    public boolean isInvisible;
    /**
     * Multipliers applied in update to the force components, Y along the heading and X sideways;
     * the rear pair is reset to 6 and 8 every frame.
     */
    public int frontGripY;
    public int frontGripX;
    /**
     * Sprite sheet: per-frame x offset from the sprite centre after shiftOrigin. Map: the start of
     * each animation in frameImageY.
     */
    public short[] frameOffsetX;
    public int rearGripY;
    public int rearGripX;
    /**
     * Rear and front reference points in world units, kept one tile (65536) apart along the
     * heading by updateVectors; their midpoint is getCenterX and getCenterY.
     */
    public int[] rear;
    public int[] front;
    /**
     * Car: velocities of the two points, added to the positions as velocity times frame delta /
     * 1000. Map: allocated with 80 ints, room for the 20 actions queueEvent allows.
     */
    public int[] rearVelocity;
    public int[] frontVelocity;
    /**
     * Car: direction from rear to front; the fixed-point products throughout divide by 256,
     * treating a normalized heading as length 256. Map: allocated with 10 ints for five x,y
     * points.
     */
    public int[] heading;
    /**
     * Number of sensor groups; animCount is the number of animations in frameImageY.
     */
    public short groupCount;
    public short animCount;
    /**
     * Four shorts per tile index (normal x, normal y, offset x, offset y), each read as a byte
     * times 4 and used by collideWithEdge; null when the file has none, which disables the edge
     * test.
     */
    public short[] stepTable;
    /**
     * Sprite sheet: per-frame source y in the image. Map: the animation table.
     */
    public short[] frameImageY;
    /**
     * Nine bytes per trigger type: byte 1 is tested against the level mask, byte 3 gives the node
     * flags, and bytes 5 and 7 both -1 mean the entry gets no node.
     */
    public byte[] triggerData;
    /**
     * Links of the map's 64-node pool; nextIdx also chains the free list, and both use -1 as the
     * end.
     */
    public byte[] nextIdx;
    public byte[] prevIdx;
    public short[] frameOffsetY;
    public short[] frameWidth;
    public short[] frameImageX;
    public short[] frameHeight;
    /**
     * Per node: the low six bits from the trigger type, plus 0x40 when the entry's status had bit
     * 3.
     */
    public byte[] nodeFlags;
    /**
     * Random per car, so the blinking driven by setBoostFlag is out of step between cars.
     */
    public int startTime;
    public int massFactor;
    /**
     * When set, update marks the car finished once its centre passes the finish sensor's point.
     */
    public boolean checkFinish;
    public boolean finished;
    public Image image;
    /**
     * Car: midpoint of corner points 0 and 2, refreshed by updateCorners and applyVelocity and
     * used for surface and car contacts; it can differ from getCenterX. Map: the level mask that
     * trigger types and sensor groups must share a bit with.
     */
    public int centerX;
    public int centerY;
    /**
     * The same midpoint taken from the previous corners; it gives the approach direction in car
     * contacts.
     */
    public int prevCenterX;
    public int prevCenterY;
    /**
     * Car: the heading turned a quarter turn, as (heading y, -heading x).
     */
    public int[] side;
    /**
     * Keeps update calling accelerate each frame until brake, coast or a slow impact clears it.
     */
    public boolean accelerating;
    /**
     * Steering added per 25 time units by steerLeft and steerRight.
     */
    public int steerAccel;
    /**
     * Map: pixel size. Car: mapPixelW is the steering return rate and mapPixelH the steering
     * limit, both set by resetState.
     */
    public int mapPixelW;
    public int mapPixelH;
    /**
     * Car: steering in 1/256 steps of the angle passed to sin and cos; steerLeft raises it and
     * steerRight lowers it.
     */
    public int steerAngle;
    /**
     * Car: multiplies speed into the drive targets and divides impulses in applyImpulse;
     * resetState sets it to 50, update to 65 each frame.
     */
    public int grip;
    /**
     * Map: tile height in pixels. Car: speed gained per 25 time units in accelerate.
     */
    public int tileH;
    /**
     * Base slowdown per 25 time units for brake and coast.
     */
    public int friction;
    /**
     * Lowest speed setSpeed allows; negative values allow reversing.
     */
    public int minSpeed;
    /**
     * Normal speed limit; maxSpeed is the current limit, raised by tryBoost and brought back as
     * the boost fades.
     */
    public int topSpeed;
    public int speed;
    public int maxSpeed;
    /**
     * Boosts left; tryBoost spends one.
     */
    public int powerUps;
    /**
     * Boost phases: boosting while it is active, then boostFading while the extra limit drains,
     * both timed from boostStartTime.
     */
    public boolean boosting;
    public boolean boostFading;
    public int boostStartTime;
    public int boostTopSpeed;
    /**
     * Map: camera top edge in pixels.
     */
    public int cameraOffsetY;
    /**
     * Set when a wall or map bound reflected the velocity this frame; hitCar and hitPlayer are set
     * the same way for car contacts.
     */
    public boolean hitWall;
    public boolean hitCar;
    /**
     * Map: tile width in pixels.
     */
    public int tileW;
    public boolean hitPlayer;
    /**
     * Map: head of the free node list, -1 when all 64 nodes are in use.
     */
    public int freeNode;
    /**
     * Six points around the car in world units, taken from the slot's outline tables for the
     * current direction; prevCorners holds the set from before the last move.
     */
    public int[] corners;
    public int[] prevCorners;

    static {
        String[] cityNames = {"la", "la_spr", "santafe", "santafe_spr", "batonrouge", "batonrouge_spr", "miami", "miami_spr"};
        mapNames = new String[]{"LAtut", "LAtut", "LAint_spr", "LAint", "LAint", "LAint_spr", "SFint", "SFint", "LAint_spr",
                "BRint", "BRint", "LAint_spr", "FCint", "FCint", "LAint_spr"};
        int[] sensorIds = {78, 79, 80, -1, -1};
        // A scale of 1 leaves coordinates unchanged, so the conversions do not divide by zero
        // before loadStage sets the real values.
        tileWidthScale = 1;
        tileHeightScale = 1;
    }

    /**
     * Subtracts factor times the direction, divided by 128, from outVec in place. With a direction
     * of length 256 and factor equal to the component along it, this removes twice that component,
     * which is how the wall and car contacts reflect a velocity; for example, factor -100 along
     * (256, 0) adds 200 to x.
     */
    public static void applyOffset(int[] outVec, int factor, int dirX, int dirY) {
        int x = outVec[0] - (factor * dirX >> 7);
        int y = outVec[1] - (factor * dirY >> 7);
        outVec[0] = x;
        outVec[1] = y;
    }

    /**
     * Map constructor: sizes the 64-node pool, the 80-int action queue (20 actions of four ints)
     * and 10 ints for five collected points; the flags are not read.
     */
    public BitmapFont(boolean map, boolean unused) {
        this.nextIdx = new byte[64];
        this.prevIdx = new byte[64];
        this.frameOffsetY = new short[64];
        this.frameWidth = new short[64];
        this.frameImageX = new short[64];
        this.frameHeight = new short[64];
        this.nodeFlags = new byte[64];
        this.rearVelocity = new int[80];
        this.heading = new int[10];
    }

    public static BitmapFont getCurrent() {
        return BitmapFont.current;
    }

    public static void clearCurrent() {
        BitmapFont.current = null;
    }

    public BitmapFont(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5) {
    }

    /**
     * Does nothing; the no-argument car constructor chains through it.
     */
    public BitmapFont(boolean z1) {
    }

    /**
     * Vector from this object's front/rear midpoint to c's midpoint, in world units.
     */
    public final int[] offsetFrom(BitmapFont c) {
        return new int[]{c.getCenterX() - this.getCenterX(), c.getCenterY() - this.getCenterY()};
    }

    /**
     * Requires current; see toScreenX and toScreenY.
     */
    public static int[] toScreenPoint(int x, int y) {
        return new int[]{BitmapFont.toScreenX(x), BitmapFont.toScreenY(y)};
    }

    /**
     * Raises usesTiles until dt time units from now; update lowers it once getGameTime passes
     * lastTimer.
     */
    public final void armTimer(int dt) {
        this.lastTimer = GameCanvas.getGameTime() + dt;
        this.usesTiles = true;
    }

    /**
     * Sprite sheet constructor used by loadLevel; the two flags make drawNode apply the frame
     * offsets and reset the clip.
     */
    public BitmapFont(boolean z1, boolean z2, boolean z3) {
        this.usesCamera = true;
        this.usesTiles = true;
    }

    /**
     * Creates a fresh map and makes it current; loadStage then fills it.
     */
    public BitmapFont(boolean z1, boolean z2, boolean z3, boolean z4) {
        BitmapFont.current = new BitmapFont(false, false);
    }

    /**
     * Car base: the front starts one tile (65536 world units) ahead of the rear along +x, with
     * zero velocities and heading; setPlacement or refreshPosition set the real heading.
     */
    public BitmapFont() {
        this(false);
        this.solid = true;
        this.rear = new int[]{0, 0};
        this.front = new int[]{65536, 0};
        this.rearVelocity = new int[]{0, 0};
        this.frontVelocity = new int[]{0, 0};
        this.heading = new int[]{0, 0};
        this.side = new int[]{0, 0};
        this.corners = new int[12];
        this.prevCorners = new int[12];
    }

    /**
     * Midpoint of front and rear; for example, rear y 0 and front y 65536 give 32768.
     */
    public final int getCenterY() {
        return this.front[1] + this.rear[1] >> 1;
    }

    public final int getCenterX() {
        return this.front[0] + this.rear[0] >> 1;
    }

    /**
     * Clears status bit 0 of a trigger entry and, when value is set, sets bit 1. Bit 1 keeps
     * drawLayers from spawning the entry again until clearTriggers rebuilds the status.
     */
    public void setCollisionBits(int index, boolean value) {
        if (this.collisionData != null) {
            this.collisionData[index] &= ~1;
            if (value) {
                this.collisionData[index] |= 2;
            }
        }
    }

    /**
     * Rescans triggers for the current view; the scan is skipped when the first column and row are
     * unchanged.
     */
    public static void updateCurrent() {
        if (BitmapFont.current != null) {
            BitmapFont.current.drawLayers(true, false);
        }
    }

    /**
     * Returns the low byte of groupTable[sensorType + 1], or 0 without a map or for -1; the
     * argument is used directly as a table offset, the way flagAt does.
     */
    public static int getSensorValue(int sensorType) {
        if (BitmapFont.current != null && sensorType != -1) {
            return BitmapFont.current.flagAt(sensorType);
        }
        return 0;
    }

    /**
     * Offset in groupTable of the first group of that type enabled for the level, or -1 when there
     * is no map or no match.
     */
    public static int findSensorIndex(int sensorType) {
        if (BitmapFont.current != null) {
            return BitmapFont.current.findSensorEntry(sensorType);
        }
        return -1;
    }

    /**
     * Dividing world units by the scale gives pixels, and multiplying goes back; with tileW 16 the
     * scale is 4096, so 65536 world units is 16 pixels.
     */
    public static int tileFromPixelX(int x) {
        return x / BitmapFont.tileWidthScale;
    }

    public static int pixelFromTileX(int x) {
        return x * BitmapFont.tileWidthScale;
    }

    public static int pixelFromTileY(int y) {
        return y * BitmapFont.tileHeightScale;
    }

    public static int tileFromPixelY(int y) {
        return y / BitmapFont.tileHeightScale;
    }

    /**
     * World y to screen y: pixels minus the camera top plus the view's vertical offset; toScreenX
     * has no such offset.
     */
    public static int toScreenY(int y) {
        return y / BitmapFont.tileHeightScale - BitmapFont.current.cameraOffsetY + GameState.viewOffsetY;
    }

    public static int toScreenX(int x) {
        return x / BitmapFont.tileWidthScale - BitmapFont.current.cameraOffsetX;
    }

    public int getFrameHeight(int index) {
        return this.frameHeight[index];
    }

    public int getFrameWidth(int index) {
        return this.frameWidth[index];
    }

    /**
     * Outline point 0 to 5 of the current direction from the car's slot tables, already scaled to
     * world units by loadLevel; toCtrlX reads the x table.
     */
    private final int toCtrlY(int point) {
        return GameCanvas.slotTableC[this.frameIndex][this.directionIndex * 6 + point];
    }

    private final int toCtrlX(int point) {
        return GameCanvas.slotTableB[this.frameIndex][this.directionIndex * 6 + point];
    }

    /**
     * Low byte of the word after entryIndex; for a group offset, that is its point count.
     */
    public int flagAt(int entryIndex) {
        return this.groupTable[entryIndex + 1] & 0xFF;
    }

    /**
     * World position of point entryIndex of the group at areaIndex in the current map.
     */
    public static int tileToPixelY(int areaIndex, int entryIndex) {
        return BitmapFont.current.getTileY(areaIndex, entryIndex) * BitmapFont.tileHeightScale;
    }

    public static int tileToPixelX(int areaIndex, int entryIndex) {
        return BitmapFont.current.getTileX(areaIndex, entryIndex) * BitmapFont.tileWidthScale;
    }

    public int getOffsetY(int y, int index) {
        return y + this.frameOffsetY[index];
    }

    /**
     * Point y in the group: the tile row in the low 14 bits times the tile height, plus half a
     * tile, gives the tile centre in pixels. For example, row 5 with tileH 16 gives 88.
     */
    public int getTileY(int areaIndex, int entryIndex) {
        return (this.groupTable[areaIndex + entryIndex * 2 + 3] & 0x3FFF) * this.tileH + (this.tileH >> 1);
    }

    /**
     * The x of pair n sits at areaIndex + 2n + 2 and its y one word later; both are turned into
     * tile centres the same way.
     */
    public int getTileX(int areaIndex, int entryIndex) {
        return (this.groupTable[areaIndex + entryIndex * 2 + 2] & 0x3FFF) * this.tileW + (this.tileW >> 1);
    }

    // Rebuilds the front point from the heading and keeps only the forward part of the rear velocity.
    private void updateVectors() {
        // Places the front exactly one tile from the rear along the heading: with heading length
        // 256, 256 * 65536 / 256 = 65536.
        MathUtil.copyVector(this.front, this.heading);
        MathUtil.scaleVector(this.front, 65536);
        MathUtil.divideVector(this.front, 256);
        MathUtil.addVector(this.front, this.rear);
        // Forward speed of the rear point; both ends share it so the car neither stretches nor
        // shrinks.
        int rearAlong = MathUtil.dotProduct(this.rearVelocity, this.heading) / 256;
        int[] rearForward = new int[2];
        MathUtil.copyVector(rearForward, this.heading);
        MathUtil.scaleVector(rearForward, rearAlong);
        MathUtil.divideVector(rearForward, 256);
        int frontAlong = MathUtil.dotProduct(this.frontVelocity, this.heading) / 256;
        int[] frontForward = new int[2];
        MathUtil.copyVector(frontForward, this.heading);
        MathUtil.scaleVector(frontForward, frontAlong);
        MathUtil.divideVector(frontForward, 256);
        // The front keeps only its sideways part and then takes the rear's forward part, so
        // turning comes from the front while forward motion stays matched.
        int[] frontSide = new int[2];
        MathUtil.copyVector(frontSide, this.frontVelocity);
        MathUtil.subtractVector(frontSide, frontForward);
        MathUtil.copyVector(this.frontVelocity, rearForward);
        MathUtil.addVector(this.frontVelocity, frontSide);
    }

    /**
     * Turns a local (sideways, forward) vector into world axes: forward times heading plus
     * sideways times side, each divided by 256. For example, local (0, 256) with heading (256, 0)
     * gives (256, 0).
     */
    private final void toObjectSpace(int[] localAxis, int[] out) {
        out[0] = this.heading[0];
        out[1] = this.heading[1];
        out[0] = out[0] * localAxis[1] / 256;
        out[1] = out[1] * localAxis[1] / 256;
        int[] tmp = new int[]{this.side[0], this.side[1]};
        tmp[0] = tmp[0] * localAxis[0] / 256;
        tmp[1] = tmp[1] * localAxis[0] / 256;
        out[0] += tmp[0];
        out[1] += tmp[1];
    }

    /**
     * Puts the car at posX,posY facing dirX,dirY with the front one tile ahead, and clears
     * velocities, steering and speed.
     */
    public final void setPlacement(int posX, int posY, int dirX, int dirY) {
        this.heading[0] = dirX;
        this.heading[1] = dirY;
        MathUtil.normalize(this.heading);
        this.rear[0] = posX;
        this.rear[1] = posY;
        this.front[0] = this.rear[0] + 65536 * this.heading[0] / 256;
        this.front[1] = this.rear[1] + 65536 * this.heading[1] / 256;
        this.rearVelocity[0] = 0;
        this.rearVelocity[1] = 0;
        this.frontVelocity[0] = this.rearVelocity[0];
        this.frontVelocity[1] = this.rearVelocity[1];
        this.steerAngle = 0;
        this.speed = 0;
        this.accelerating = false;
        // refreshPosition already rebuilt the corners; running updateCorners again makes
        // prevCorners equal corners, so the next wall trace starts with no movement.
        this.refreshPosition();
        this.updateCorners();
    }

    /**
     * Called after the points move. It derives the heading from rear to front, then the side
     * vector, the matched velocities, the sprite direction and the corners, in that order, since
     * each step reads the one before.
     */
    public final void refreshPosition() {
        MathUtil.copyVector(this.heading, this.front);
        MathUtil.subtractVector(this.heading, this.rear);
        MathUtil.normalize(this.heading);
        this.side[0] = this.heading[1];
        this.side[1] = -this.heading[0];
        this.updateVectors();
        this.directionIndex = this.computeDirection();
        this.updateCorners();
    }

    /**
     * Hook that update calls on both cars after a contact; it does nothing here.
     */
    public void onCollision(BitmapFont c) {
    }

    /**
     * Takes another car's sprite slot and reapplies tuning row state through resetState.
     */
    public final void syncFrame(BitmapFont other, int state) {
        this.frameIndex = other.frameIndex;
        this.resetState(state);
    }

    /**
     * percent caps this car at that share of c's speed in setSpeed; for example, 90 with c at 3000
     * gives 2700.
     */
    public final void attachTo(BitmapFont c, int percent) {
        this.cameraOffsetX = percent;
        this.leader = c;
    }

    public void clearActive() {
        this.usesCamera = false;
        this.finished = false;
    }

    /**
     * Drops any boost and restores the normal limit; called on braking, wall contact and slow
     * impacts.
     */
    private void resetBoost() {
        this.boosting = false;
        this.boostFading = false;
        this.maxSpeed = this.topSpeed;
    }

    /**
     * Switches an active boost to its fading phase and restarts the timer that update uses for the
     * drain.
     */
    private void endBoost() {
        if (this.boosting) {
            this.boosting = false;
            this.boostFading = true;
            this.boostStartTime = GameCanvas.getGameTime();
        }
    }

    /**
     * Braking that stops at zero instead of reversing; the braking flag blocks accelerate for the
     * rest of the frame.
     */
    public final void tickBrake(int dt) {
        this.braking = true;
        this.brake(dt);
        if (this.speed < 0) {
            this.speed = 0;
        }
    }

    /**
     * Moves every frame offset by -dx,-dy; loadLevel passes half the sprite width and height so
     * the offsets become relative to the sprite centre.
     */
    public void shiftOrigin(int dx, int dy) {
        for (int i = 0; i < this.frameOffsetX.length; i++) {
            this.frameOffsetX[i] = (short) (this.frameOffsetX[i] - dx);
            this.frameOffsetY[i] = (short) (this.frameOffsetY[i] - dy);
        }
    }

    /**
     * Picks the sprite direction from the heading. slotTableA holds falling cosine values for half
     * the directions, and the first one not above -heading y gives the index. A heading toward
     * negative x mirrors the index to slotCounts - index; with 16 directions, index 3 becomes 13,
     * and index 0 is never mirrored.
     */
    public final int computeDirection() {
        int level = -this.heading[1];
        int index = 0;
        int half = GameCanvas.slotCounts[this.frameIndex] / 2;
        while (index < half && GameCanvas.slotTableA[this.frameIndex][index] > level) {
            index++;
        }
        if (this.heading[0] < 0 && index > 0) {
            return GameCanvas.slotCounts[this.frameIndex] - index;
        }
        return index;
    }

    /**
     * Screen x of a frame's left edge: the sprite x plus the frame offset, or for a mirrored frame
     * the offset and width taken off so the frame flips around the sprite centre. For example,
     * offset -10 and width 20 at x 100 give 90 both ways.
     */
    public int applyCameraOffset(int x, int index, boolean mirror) {
        if (this.usesCamera) {
            if (!mirror) {
                return x + this.frameOffsetX[index];
            }
            return x - this.frameOffsetX[index] - this.frameWidth[index];
        }
        return x;
    }

    /**
     * Walks the groups in file order and returns the first one whose mask word shares a bit with
     * the level mask in centerX and whose type byte matches.
     */
    public int findSensorEntry(int sensorType) {
        for (int i = 0; i < this.groupCount; i++) {
            short entry = this.groupOffsets[i];
            if ((this.groupTable[entry] & this.centerX) != 0 && (this.groupTable[entry + 1] >> 8 & 0xFF) == sensorType) {
                return entry;
            }
        }
        return -1;
    }

    /**
     * True when a pixel point is more than two trigger cells outside the camera view; with tileW
     * 16 and subdivX 4 the horizontal margin is 128 pixels. It is always false without trigger
     * data.
     */
    public boolean isOutsideView(int worldX, int worldY) {
        if (this.collisionData != null) {
            int marginX = this.tileW * this.subdivX << 1;
            int marginY = this.tileH * this.subdivY << 1;
            int viewX = worldX - this.cameraOffsetX;
            int viewY = worldY - this.cameraOffsetY;
            if (viewX < -marginX || viewX > marginX + GameCanvas.screenWidth || viewY < -marginY || viewY > marginY + GameCanvas.screenHeight) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tile byte at a pixel point in block mode, or -1 outside the map. For example, with 4x4
     * blocks tile (9, 6) is cell (1, 2) of the block listed at row 1, column 2 of the block grid,
     * so it reads tileData[side[block] + 8 + 1].
     */
    public int tileAt(int worldX, int worldY) {
        if (worldX >= 0 && worldY >= 0 && worldX < this.mapPixelW && worldY < this.mapPixelH) {
            int tx = worldX / this.tileW;
            int ty = worldY / this.tileH;
            int cellX = tx & this.blockMaskX;
            int blockX = tx >> this.blockShift;
            int cellOffset = (ty & this.blockMaskY) * this.tilesPerBlockW;
            int blockIndex = (ty >> this.blockShift) * this.mapTilesW + blockX;
            byte block = this.tileData[blockIndex];
            // Block numbers index side as signed bytes, so they must stay below 128.
            return this.tileData[this.side[block] + cellOffset + cellX] & 0xFF;
        }
        return -1;
    }

    /**
     * Flat mode: one tile byte per tile, row by row with mapTilesW tiles per row.
     */
    public int tileIndexAt(int worldX, int worldY) {
        if (worldX >= 0 && worldY >= 0 && worldX < this.mapPixelW && worldY < this.mapPixelH) {
            int index = worldX / this.tileW + worldY / this.tileH * this.mapTilesW;
            return this.tileData[index] & 0xFF;
        }
        return -1;
    }

    /**
     * Surface flags of a tile; on the map, speed is 127, which strips the mirror bit before the
     * lookup, and -1 from an off-map sample gives 0.
     */
    public int paletteAt(int tileIndex) {
        if (tileIndex >= 0) {
            return this.paletteData[tileIndex & this.speed];
        }
        return 0;
    }

    /**
     * True when c's centre is closer than r; both sides are squared through MathUtil.squareFixed,
     * so no square root is needed.
     */
    public final boolean isWithin(BitmapFont c, int r) {
        int[] v = this.offsetFrom(c);
        if (MathUtil.squareFixed(v[0]) + MathUtil.squareFixed(v[1]) < MathUtil.squareFixed(r)) {
            return true;
        }
        return false;
    }

    /**
     * True when this object lies in front of c along c's heading; false for null.
     */
    public final boolean isAhead(BitmapFont c) {
        if (c != null) {
            int[] offset = new int[]{this.getCenterX() - c.getCenterX(), this.getCenterY() - c.getCenterY()};
            MathUtil.normalize(offset);
            if (MathUtil.dotProduct(c.heading, offset) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when this object lies on the side of (tx, ty) that direction points to.
     */
    public final boolean isFacingPoint(int tx, int ty, int[] direction) {
        int[] offset = new int[]{this.getCenterX() - tx, this.getCenterY() - ty};
        MathUtil.normalize(offset);
        if (MathUtil.dotProduct(direction, offset) > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when a square margin of r pixels around a world point overlaps the screen area below
     * GameState.viewTop.
     */
    public static boolean isOnScreen(int worldX, int worldY, int r) {
        int sx = BitmapFont.toScreenX(worldX);
        int sy = BitmapFont.toScreenY(worldY);
        if (sx + r >= 0 && sx - r < GameCanvas.screenWidth && sy + r >= GameState.viewTop && sy - r < GameCanvas.screenHeight) {
            return true;
        }
        return false;
    }

    /**
     * Uses the slot's sprite width and height from slotFlags and slotLevels as the margins around
     * the centre.
     */
    public final boolean isInView() {
        int[] center = BitmapFont.toScreenPoint(this.getCenterX(), this.getCenterY());
        int halfW = GameCanvas.slotFlags[this.frameIndex];
        int halfH = GameCanvas.slotLevels[this.frameIndex];
        if (center[0] + halfW >= 0 && center[0] - halfW <= GameState.screenWidth && center[1] + halfH >= GameState.viewTop && center[1] - halfH <= GameState.viewBottom) {
            return true;
        }
        return false;
    }

    /**
     * Stores the speed and caps it, returning true when it was capped. Above minSpeed the cap is
     * maxSpeed, or the leader's share, lowered to 99 percent on a slow surface; at or below
     * minSpeed the speed becomes minSpeed and true is returned.
     */
    public final boolean setSpeed(int nextSpeed) {
        this.speed = nextSpeed;
        if (this.speed > this.minSpeed) {
            int limit = this.maxSpeed;
            if (this.leader != null) {
                limit = this.leader.speed * this.cameraOffsetX / 100;
            }
            if (this.slowSurface) {
                limit = limit * 99 / 100;
            }
            if (this.speed > limit) {
                this.speed = limit;
                return true;
            }
            return false;
        }
        this.speed = this.minSpeed;
        return true;
    }

    /**
     * When enabled and the slot has extra frame sets, animPhase alternates between 1 and 2 every
     * 512 time units, offset per car by startTime; otherwise it is 0.
     */
    public final void setBoostFlag(boolean enabled) {
        int phase;
        if (enabled && GameCanvas.slotMaxValues[this.frameIndex] > 0) {
            phase = (this.startTime + GameCanvas.getGameTime() >> 9 & 1) + 1;
        } else {
            phase = 0;
        }
        this.animPhase = phase;
    }

    /**
     * Limits steering to plus or minus mapPixelH, which holds the steering limit for cars.
     */
    public final void clampAngle(int angle) {
        int limit = this.mapPixelH;
        if (angle >= -limit) {
            if (angle > limit) {
                angle = limit;
            }
        } else {
            angle = -limit;
        }
        this.steerAngle = angle;
    }

    /**
     * Steering that points the other way first has its sign flipped instead of winding back
     * through zero; otherwise steerAccel is added per 25 time units. For example, steerAccel 12800
     * with dt 25 from 0 gives 12800, clamped to a limit of 8960.
     */
    public final void steerLeft(int dt) {
        if (this.steerAngle < 0) {
            this.steerAngle = -this.steerAngle;
        } else {
            this.steerAngle = this.steerAccel * dt / 25 + this.steerAngle;
        }
        this.clampAngle(this.steerAngle);
    }

    /**
     * Mirror of steerLeft, toward negative angles.
     */
    public final void steerRight(int dt) {
        if (this.steerAngle > 0) {
            this.steerAngle = -this.steerAngle;
        } else {
            int accel = this.steerAccel * dt / 25;
            this.steerAngle = this.steerAngle - accel;
        }
        this.clampAngle(this.steerAngle);
    }

    /**
     * Adds tileH per 25 time units, for example 140 * 50 / 25 = 280. Nothing is added while
     * braking, while the boost is fading, or when reverse is passed while already accelerating.
     * Only kinds 1 and 4 latch accelerating, which makes update keep calling this.
     */
    public final void accelerate(int dt, boolean reverse) {
        if (!this.braking) {
            boolean held = this.accelerating && reverse;
            if (!this.boostFading && !held) {
                if (this.kind == 1 || this.kind == 4) {
                    this.accelerating = true;
                }
                this.speed = this.tileH * dt / 25 + this.speed;
                this.setSpeed(this.speed);
            }
        }
    }

    /**
     * Forward braking grows as speed falls below topSpeed: with topSpeed 3600, friction 40 and dt
     * 25, the loss is 20 at full speed and 40 at speed 1000. Below zero the speed drops by 160 per
     * 25 time units, going further into reverse down to minSpeed. topSpeed must not be 1000, which
     * would divide by zero.
     */
    public final void brake(int dt) {
        int divisor;
        int decel;
        if (this.speed >= 0) {
            divisor = 256;
            decel = (128 + (this.topSpeed - this.speed) * 128 / (this.topSpeed - 1000)) * (this.friction * dt / 25);
        } else {
            divisor = 25;
            decel = 160 * dt;
        }
        this.speed -= decel / divisor;
        this.setSpeed(this.speed);
        this.resetBoost();
        this.accelerating = false;
    }

    /**
     * Rolling loss with the same speed factor as brake: 40 * 128 / 128 = 40 at top speed for
     * friction 40 and dt 25. Below 200 the car stops.
     */
    public final void coast(int dt) {
        this.endBoost();
        int off = 128 + (this.topSpeed - this.speed) * 128 / (this.topSpeed - 1000);
        this.speed -= this.friction * dt / 25 * off / 128;
        this.setSpeed(this.speed);
        this.accelerating = false;
        if (this.speed < 200) {
            this.speed = 0;
        }
    }

    /**
     * Changes speed by the impulse's component along the normal: the impulse is divided by grip,
     * dotted with the normal and shifted right by 9. Ending below 500 clamps the speed at zero,
     * stops accelerating and cancels any boost.
     */
    public final void applyImpulse(int[] impulse, int nx, int ny) {
        int[] n = new int[2];
        MathUtil.copyVector(n, impulse);
        MathUtil.divideVector(n, this.grip);
        this.setSpeed((n[0] * nx + n[1] * ny >> 9) + this.speed);
        if (this.speed < 500) {
            if (this.speed < 0) {
                this.speed = 0;
            }
            this.accelerating = false;
            this.resetBoost();
        }
    }

    /**
     * Scales speed by 1 plus the cosine between the impulse and the normal, with both at length
     * 256: a head-on hit (cosine -1) gives 0, and a grazing hit keeps the speed.
     */
    public final void dampSpeed(int[] impulse, int nx, int ny) {
        int[] n = new int[2];
        MathUtil.copyVector(n, impulse);
        MathUtil.normalize(n);
        this.setSpeed((256 + (n[0] * nx + n[1] * ny) / 256) * this.speed / 256);
        if (this.speed < 500) {
            if (this.speed < 0) {
                this.speed = 0;
            }
            this.accelerating = false;
        }
    }

    /**
     * After a bounce at speed 50 or more, turns the heading toward the new velocity. When the unit
     * velocity's component along the normal (256 scale) is below 180, the velocity direction times
     * that component / 512 is added to the heading, which is then normalized again.
     */
    public final void pushSideways(int[] v, int nx, int ny) {
        if ((v[0] != 0 || v[1] != 0) && this.speed >= 50) {
            int[] n = new int[2];
            MathUtil.copyVector(n, v);
            MathUtil.normalize(n);
            int dot = n[0] * nx + n[1] * ny >> 8;
            if (dot < 180) {
                n[0] = n[0] * dot >> 9;
                n[1] = n[1] * dot >> 9;
                this.heading[0] += n[0];
                this.heading[1] += n[1];
                MathUtil.normalize(this.heading);
            }
        }
    }

    /**
     * Resets every trigger entry's status at stage load: the low four bits are cleared, then bit 2
     * is set when the trigger type's byte 1 shares no bit with the level mask, which keeps
     * drawLayers from spawning it.
     */
    public void clearTriggers() {
        if (this.collisionData != null) {
            for (int col = 0; col < this.triggerColumns; col++) {
                // Two-byte big-endian offset of this column's list; 0 means the column has none.
                int ptr = (this.collisionData[col << 1] & 0xFF) << 8 | this.collisionData[(col << 1) + 1] & 0xFF;
                if (ptr > 0) {
                    short high = (short) ((this.collisionData[ptr] & 0xFF) << 8);
                    int pos = ptr + 2;
                    int count = high | (short) (this.collisionData[ptr + 1] & 0xFF);
                    while (count > 0) {
                        byte flags = this.collisionData[pos];
                        pos++;
                        // A negative flags byte is a row marker, one byte long and not counted;
                        // entries are two bytes after the flags, or five when bit 3 adds action
                        // data.
                        if (flags >= 0) {
                            if ((flags & 8) == 0) {
                                this.collisionData[pos] &= ~0xF;
                                int type = (this.collisionData[pos + 1] & 0xFF) * 9 + 1;
                                if ((this.triggerData[type] & this.centerX) == 0) {
                                    this.collisionData[pos] |= 4;
                                }
                                pos += 2;
                            } else {
                                this.collisionData[pos] &= ~0xF;
                                int type = (this.collisionData[pos + 1] & 0xFF) * 9 + 1;
                                if ((this.triggerData[type] & this.centerX) == 0) {
                                    this.collisionData[pos] |= 4;
                                }
                                pos += 5;
                            }
                            count--;
                        }
                    }
                }
            }
        }
    }

    // Drops trigger nodes that left the view and adds the ones of the visible columns and rows.
    public void drawLayers(boolean usePage, boolean opaque) {
        // Coordinates here are in pixels; blockW and blockH are one trigger cell, and nodes more
        // than two cells outside the view are dropped.
        if (this.collisionData != null) {
            int node = this.firstNode;
            int blockW = this.tileW * this.subdivX;
            int blockH = this.tileH * this.subdivY;
            int marginY = blockH << 1;
            int columns = this.mapTilesW;
            int rows = this.mapTilesH;
            int marginX = blockW << 1;
            // In flat mode the tile counts are divided by the cell size to give trigger columns
            // and rows.
            if (!this.usesTiles) {
                columns /= this.subdivX;
                rows /= this.subdivY;
            }
            // The successor is read before unlinking, because the node's nextIdx is overwritten
            // when it joins the free list.
            while (node != -1) {
                int cur = node;
                node = this.nextIdx[cur];
                int ox = this.frameWidth[cur] - this.cameraOffsetX;
                int oy = this.frameImageX[cur] - this.cameraOffsetY;
                if (ox >= -marginX && ox <= marginX + GameCanvas.screenWidth && oy >= -marginY && oy <= marginY + GameCanvas.screenHeight || this.collisionData == null) {
                    continue;
                }
                byte next = this.nextIdx[cur];
                short entry = this.frameHeight[cur];
                // Clearing bit 0 lets the entry spawn again when it comes back into range.
                this.collisionData[entry] &= ~1;
                byte freeHead = (byte) this.freeNode;
                this.freeNode = cur;
                this.nextIdx[cur] = freeHead;
                byte prev = this.prevIdx[cur];
                if (prev != -1) {
                    this.nextIdx[prev] = next;
                } else {
                    this.firstNode = next;
                }
                if (next != -1) {
                    this.prevIdx[next] = prev;
                }
            }
            // Without paging, every column and row is scanned.
            int last = columns - 1;
            int first = 0;
            int lastRow = rows - 1;
            int firstRow = 0;
            if (usePage) {
                // Rows run from one trigger cell above the screen to one past the cell below it;
                // columns are limited only when the layout mode is not 0. For example, camera y
                // 300, cell 64 and screen height 320 give rows 3 to 11 before clamping.
                firstRow = (this.cameraOffsetY - blockH) / blockH;
                lastRow = (this.cameraOffsetY + blockH + GameCanvas.screenHeight) / blockH + 1;
                if (GameState.getLayoutMode() != 0) {
                    first = (this.cameraOffsetX - blockW) / blockW;
                    last = (this.cameraOffsetX + blockW + GameCanvas.screenWidth) / blockW + 1;
                }
                if (first < 0) {
                    first = 0;
                }
                if (firstRow < 0) {
                    firstRow = 0;
                }
                if (last > columns - 1) {
                    last = columns - 1;
                }
                if (lastRow > rows - 1) {
                    lastRow = rows - 1;
                }
                // The rescan is skipped when the first column and row match the last scan, unless
                // opaque forces it; loadStage sets both to -1, so the first call always scans.
                if (this.kind == first && this.frameIndex == firstRow && !opaque) {
                    return;
                }
            }
            this.kind = first;
            this.frameIndex = firstRow;
            for (int col = first; col <= last; col++) {
                int ptr = (this.collisionData[col << 1] & 0xFF) << 8 | this.collisionData[(col << 1) + 1] & 0xFF;
                if (ptr > 0) {
                    short high = (short) ((this.collisionData[ptr] & 0xFF) << 8);
                    int pos = ptr + 2;
                    int count = high | (short) (this.collisionData[ptr + 1] & 0xFF);
                    // Trigger column to tile column: col shifted by subdivShift.
                    int tileX = col << this.subdivShift;
                    int tileY = 0;
                    while (count > 0) {
                        byte flags = this.collisionData[pos];
                        pos++;
                        boolean hasAction = (flags & 8) != 0;
                        // Row marker: bit 7 is set and the row number is in the low seven bits; a
                        // row past lastRow ends this column.
                        if ((flags & 0x80) != 0) {
                            tileY = flags & 0x7F;
                            if (tileY >= firstRow && tileY > lastRow) {
                                break;
                            }
                        } else {
                            int next = pos + 2;
                            if (tileY >= firstRow) {
                                int status = this.collisionData[pos] & 0xFF;
                                // Only entries with status bits 0 to 2 clear are spawned: not
                                // live, not blocked by setCollisionBits and not disabled for the
                                // level.
                                if ((status & 7) == 0) {
                                    // The flags give the tile within the cell, x in bits 0 to 2
                                    // and y in bits 4 to 6, and that tile's centre is used. For
                                    // example, column 3, row 1, subdivShift 2, flags 0x25 and a
                                    // 16-pixel tile give tile (17, 6), centre (280, 104).
                                    int cellY = (tileY << this.subdivShift) + (flags >> 4 & 7);
                                    int px = (tileX + (flags & 7)) * this.tileW;
                                    int py = cellY * this.tileH;
                                    int tilePX = px + (this.tileW >> 1);
                                    int tilePY = py + (this.tileH >> 1);
                                    int curStatus = status | 1;
                                    int tableIndex = (this.collisionData[pos + 1] & 0xFF) * 9;
                                    // Types with bytes 5 and 7 both -1 get no node and only queue
                                    // their action; if the action is refused, bit 0 is cleared so
                                    // a later scan tries again.
                                    if (this.triggerData[tableIndex + 5] == -1 && this.triggerData[tableIndex + 7] == -1) {
                                        if (hasAction && !this.queueAction(this.collisionData[next] & 0xFF, tilePX, tilePY, pos)) {
                                            curStatus &= ~1;
                                        }
                                        this.collisionData[pos] = (byte) curStatus;
                                    } else if (hasAction) {
                                        if (this.addNode(tilePX, tilePY, tableIndex, pos, curStatus)) {
                                            this.queueAction(this.collisionData[next] & 0xFF, tilePX, tilePY, pos);
                                            this.collisionData[pos] = (byte) curStatus;
                                        }
                                    } else if (this.addNode(tilePX, tilePY, tableIndex, pos, curStatus)) {
                                        this.collisionData[pos] = (byte) curStatus;
                                    }
                                }
                            }
                            // Skips the type byte and, for action entries, three more bytes.
                            if (!hasAction) {
                                pos = next;
                            } else {
                                pos = next + 3;
                            }
                            count--;
                        }
                    }
                }
            }
            // On the map, steerAngle counts the queued actions and rearVelocity holds four ints per action.
            GameCanvas.menuState.processActions(this.collisionData, this.steerAngle, this.rearVelocity);
            // Queued actions whose fourth int is still 0 after processActions have bit 0 of their
            // entry cleared, so the entry can fire again on a later scan; the queue is then
            // emptied.
            for (int i = 0; i < this.steerAngle; i++) {
                int base = i * 4;
                if (0 == this.rearVelocity[base + 3]) {
                    int entry = this.rearVelocity[base + 2];
                    byte b = (byte) (this.collisionData[entry] & 0xFF & ~1);
                    this.collisionData[entry] = b;
                }
            }
            this.steerAngle = 0;
        }
    }

    // Node x, y, entry and table index are kept in frameWidth, frameImageX, frameHeight and frameOffsetY.
    private boolean addNode(int nodeX, int nodeY, int tableIndex, int entryIndex, int status) {
        // Pops the free list, which loadStage chains as 63, 62 down to 0, ending at -1; returns
        // false when it is empty.
        if (this.collisionData != null) {
            int free = this.freeNode;
            if (free >= 0 && free < 64) {
                this.freeNode = this.nextIdx[free];
                this.frameWidth[free] = (short) nodeX;
                this.frameImageX[free] = (short) nodeY;
                this.frameHeight[free] = (short) entryIndex;
                this.frameOffsetY[free] = (short) tableIndex;
                // Node flags are the type's byte 3 masked to six bits, plus 0x40 when status bit 3
                // is set.
                int fl = this.triggerData[tableIndex + 3] & 0x3F;
                if ((status & 8) != 0) {
                    fl |= 0x40;
                }
                this.nodeFlags[free] = (byte) fl;
                // Inserts before the first node with a greater y, or the same y and a greater x,
                // keeping the list sorted; a node equal to an existing one goes after it.
                if (this.firstNode != -1) {
                    int p = -1;
                    int q = this.firstNode;
                    boolean searching = true;
                    while (q != -1 && searching) {
                        if (this.frameImageX[q] > nodeY || this.frameImageX[q] == nodeY && this.frameWidth[q] > nodeX) {
                            this.prevIdx[free] = (byte) p;
                            this.nextIdx[free] = (byte) q;
                            if (p != -1) {
                                this.nextIdx[p] = (byte) free;
                            } else {
                                this.firstNode = free;
                            }
                            if (q != -1) {
                                this.prevIdx[q] = (byte) free;
                            }
                            searching = false;
                        }
                        int following = this.nextIdx[q];
                        p = q;
                        q = following;
                    }
                    // Every node precedes the new one, so it becomes the tail.
                    if (q == -1 && searching) {
                        this.prevIdx[free] = (byte) p;
                        if (p != -1) {
                            this.nextIdx[p] = (byte) free;
                        } else {
                            this.firstNode = free;
                        }
                        this.nextIdx[free] = -1;
                    }
                } else {
                    this.firstNode = free;
                    this.nextIdx[free] = -1;
                    this.prevIdx[free] = -1;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a sprite sheet .dat: the frame count into kind, the stored direction count into
     * firstNode, and the width and height bytes into frameIndex and speed. Then, per frame, it
     * reads x and y offsets (shorts), width and height (bytes) and image x and y (shorts). Read
     * errors are swallowed, which leaves the arrays partly filled.
     */
    public void loadData(String fileName) {
        try {
            DataInputStream is = GameCanvas.openResource(fileName);
            try {
                this.kind = is.readShort();
                this.firstNode = is.readShort();
                this.frameIndex = is.readByte() & 0xFF;
                this.speed = is.readByte() & 0xFF;
                this.frameOffsetX = new short[this.kind];
                this.frameOffsetY = new short[this.kind];
                this.frameWidth = new short[this.kind];
                this.frameHeight = new short[this.kind];
                this.frameImageX = new short[this.kind];
                this.frameImageY = new short[this.kind];
                for (int i = 0; i < this.kind; i++) {
                    this.frameOffsetX[i] = is.readShort();
                    this.frameOffsetY[i] = is.readShort();
                    this.frameWidth[i] = (short) (is.readByte() & 0xFF);
                    this.frameHeight[i] = (short) (is.readByte() & 0xFF);
                    this.frameImageX[i] = is.readShort();
                    this.frameImageY[i] = is.readShort();
                }
            } catch (Throwable ex) {
            }
            try {
                is.close();
            } catch (Throwable ex) {
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Reads a string table, growing side, names, heading and suffixes only when the new count
     * exceeds kind, so smaller tables reuse the longer arrays. Returns the count, or -1 on a read
     * error; the stream is closed either way.
     */
    public int loadStrings(DataInputStream is) {
        int newLen;
        try {
            is.readUTF();
            is.readInt();
            this.frameIndex = is.readInt();
            is.readInt();
            newLen = is.readInt();
            if (newLen > this.kind) {
                this.side = new int[newLen];
                this.names = new String[newLen];
                this.heading = new int[newLen];
                this.suffixes = new String[newLen];
            }
            this.kind = newLen;
            for (int i = 0; i < this.kind; i++) {
                this.side[i] = is.readInt();
                this.names[i] = is.readUTF();
                this.heading[i] = is.readInt();
                this.suffixes[i] = null;
                this.suffixes[i] = is.readUTF();
            }
        } catch (IOException ex) {
            newLen = -1;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return newLen;
    }

    /**
     * Loads stage data into the current map in four phases, each swallowing its own errors: the
     * tile set Int.dat, the stage .map, the tile image Int.png and the stage .trg. It then resets
     * the trigger state and the scales. current must already be set, and mask becomes the level
     * mask in centerX.
     */
    public static void loadStage(int level, int mask) {
        BitmapFont c = BitmapFont.current;
        String map = mapNames[((level & 0xF) - 1) * 3];
        c.centerX = mask;
        // 127 masks off the tile mirror bit wherever the map's speed field is used.
        c.speed = 127;
        try {
            DataInputStream dis = GameCanvas.openResource("Int" + ".dat");
            try {
                c.tileW = dis.readByte();
                c.tileH = dis.readByte();
                short size = dis.readShort();
                c.paletteData = new byte[size];
                for (int i = 0; i < size; i++) {
                    c.paletteData[i] = dis.readByte();
                }
                short stepCount = dis.readShort();
                c.stepTable = null;
                if (stepCount > 0) {
                    c.stepTable = new short[stepCount];
                    for (int i = 0; i < stepCount; i++) {
                        // Each step value is a signed byte times 4.
                        short v = (short) (dis.readByte() << 2);
                        c.stepTable[i] = v;
                    }
                }
            } catch (Throwable e) {
            }
            try {
                dis.close();
            } catch (Throwable e) {
            }
        } catch (Throwable e) {
        }
        System.gc();
        try {
            DataInputStream dis = GameCanvas.openResource(map + ".map");
            try {
                c.mapTilesW = dis.readShort();
                c.mapTilesH = dis.readShort();
                c.groupCount = dis.readShort();
                c.animCount = dis.readShort();
                c.blockCount = (short) (dis.readByte() & 0xFF);
                c.mapFlags = (short) (dis.readByte() & 0xFF);
                c.tilesPerBlockW = (short) (dis.readByte() & 0xFF);
                c.tilesPerBlockH = (short) (dis.readByte() & 0xFF);
                // Bit 0 of the flags selects block mode; in flat mode blocks are a single tile, so
                // both masks are 0.
                c.usesTiles = (c.mapFlags & 1) != 0;
                if (!c.usesTiles) {
                    c.tilesPerBlockW = 1;
                    c.tilesPerBlockH = 1;
                }
                c.blockMaskX = (short) (c.tilesPerBlockW - 1);
                c.blockMaskY = (short) (c.tilesPerBlockH - 1);
                c.blockShift = (short) MathUtil.log2(c.tilesPerBlockW);
                c.subdivX = (short) (dis.readByte() & 0xFF);
                c.subdivY = (short) (dis.readByte() & 0xFF);
                // Trigger columns across the map; for example, 20 blocks of 4 tiles with subdivX 4
                // give 20.
                c.triggerColumns = (short) (c.mapTilesW * c.tilesPerBlockW / c.subdivX);
                c.subdivShift = (short) MathUtil.log2(c.subdivX);
                dis.readByte();
                int colorCount = dis.readByte() & 0xFF;
                // On the map, frontVelocity holds the 24-bit colours.
                c.frontVelocity = new int[colorCount];
                for (int i = 0; i < colorCount; i++) {
                    // Big-endian 24-bit colour from three bytes.
                    int v = ((dis.readByte() & 0xFF) << 16) + ((dis.readByte() & 0xFF) << 8) + (dis.readByte() & 0xFF);
                    c.frontVelocity[i] = v;
                }
                c.mapPixelW = c.mapTilesW * c.tilesPerBlockW * c.tileW;
                c.mapPixelH = c.mapTilesH * c.tilesPerBlockH * c.tileH;
                // On the map, side holds the start of each tile block in tileData.
                c.side = new int[c.blockCount];
                // tileData starts with the mapTilesW * mapTilesH block grid, followed by each
                // block's tiles. For example, a 10x8 grid of 4x4 blocks puts block 0 at 80 and
                // block 1 at 96.
                int tileIndicesSize = c.mapTilesW * c.mapTilesH;
                int i = 0;
                while (i < c.blockCount) {
                    c.side[i] = tileIndicesSize;
                    i++;
                    tileIndicesSize += c.tilesPerBlockW * c.tilesPerBlockH;
                }
                c.tileData = new byte[tileIndicesSize];
                for (i = 0; i < tileIndicesSize; i++) {
                    c.tileData[i] = dis.readByte();
                }
                short groupTableSize = dis.readShort();
                c.groupOffsets = new short[c.groupCount];
                c.groupTable = new short[groupTableSize];
                for (i = 0; i < groupTableSize; i++) {
                    c.groupTable[i] = dis.readShort();
                }
                short p2 = 0;
                i = 0;
                while (i < c.groupCount) {
                    c.groupOffsets[i] = p2;
                    i++;
                    // Next group: two header words plus two words per point, with the count taken
                    // from the header's low byte; for example, 3 points make an 8-word group.
                    p2 += ((c.groupTable[p2 + 1] & 0xFF) << 1) + 2;
                }
                short animTableSize = dis.readShort();
                c.frameOffsetX = new short[c.animCount];
                c.frameImageY = new short[animTableSize];
                for (i = 0; i < animTableSize; i++) {
                    c.frameImageY[i] = dis.readShort();
                }
                short p2b = 0;
                for (i = 0; i < c.animCount; i++) {
                    c.frameOffsetX[i] = p2b;
                    // Next animation: five shorts plus five per item, with the count taken from
                    // the low byte of the animation's first short.
                    p2b = (short) ((short) (p2b + 5) + (c.frameImageY[p2b] & 0xFF) * 5);
                }
            } catch (Throwable e) {
            }
            try {
                dis.close();
            } catch (Throwable e) {
            }
        } catch (Throwable e) {
        }
        System.gc();
        try {
            c.image = GameCanvas.loadImage("Int" + ".png");
        } catch (Throwable e) {
        }
        System.gc();
        try {
            c.cameraOffsetX = 0;
            c.cameraOffsetY = 0;
            DataInputStream dis = GameCanvas.openResource(map + ".trg");
            try {
                c.triggerTypeCount = dis.readShort();
                // Trigger types are nine bytes each.
                c.triggerData = new byte[c.triggerTypeCount * 9];
                for (int i = 0; i < c.triggerTypeCount * 9; i++) {
                    c.triggerData[i] = dis.readByte();
                }
                c.stringCount = dis.readShort();
                // The stage strings replace the map's suffixes array.
                c.suffixes = new String[c.stringCount];
                for (int i = 0; i < c.stringCount; i++) {
                    c.suffixes[i] = dis.readUTF();
                }
                short dataSize = dis.readShort();
                // A zero or negative size leaves the map with no trigger data, which turns the
                // trigger methods into no-ops.
                if (dataSize > 0) {
                    c.collisionData = new byte[dataSize];
                    for (int i = 0; i < dataSize; i++) {
                        c.collisionData[i] = dis.readByte();
                    }
                } else {
                    c.collisionData = null;
                }
            } catch (Throwable e) {
            }
            try {
                dis.close();
            } catch (Throwable e) {
            }
        } catch (Throwable e) {
        }
        System.gc();
        try {
            c.clearTriggers();
            // Builds the node pool: each free node links to the one below it, node 0 ends with -1,
            // and the free head is 63.
            for (int i = 0; i < 64; i++) {
                c.frameOffsetY[i] = 0;
                c.nextIdx[i] = (byte) (i - 1);
            }
            c.freeNode = 63;
            c.firstNode = -1;
            // kind and frameIndex at -1 force the first drawLayers call to scan, since a clamped
            // first column or row is never negative.
            c.kind = -1;
            c.frameIndex = -1;
        } catch (Throwable e) {
        }
        BitmapFont.viewScaleX = 65536;
        BitmapFont.viewScaleY = 65536;
        BitmapFont.camScrollX = 0;
        BitmapFont.camScrollY = 0;
        // Scale = 65536 / tile size; for example, tileW 16 gives 4096 world units per pixel.
        BitmapFont.tileWidthScale = BitmapFont.viewScaleX / BitmapFont.current.tileW;
        BitmapFont.tileHeightScale = BitmapFont.viewScaleY / BitmapFont.current.tileH;
    }

    /**
     * Samples tiles along a segment for the wall tests. World points are turned into pixels, and
     * the samples start at (x2, y2) and step one tile along the longer axis toward (x1, y1). The
     * count is length / tile + 2, so both ends are covered. Each sample is three ints: the tile
     * byte (-1 off the map), pixel x and pixel y.
     */
    public static int[] traceLine(int x1, int y1, int x2, int y2) {
        int tx1 = x1 / BitmapFont.tileWidthScale;
        int ty1 = y1 / BitmapFont.tileHeightScale;
        int tx2 = x2 / BitmapFont.tileWidthScale;
        int ty2 = y2 / BitmapFont.tileHeightScale;
        int dfY = ty1 - ty2;
        int dfX = tx1 - tx2;
        int dfx = MathUtil.abs(dfX);
        int dfy = MathUtil.abs(dfY);
        BitmapFont c = BitmapFont.current;
        int[] buffer;
        // A move under half a tile on both axes samples only the first point.
        if (dfx < c.tileW / 2 && dfy < c.tileH / 2) {
            buffer = new int[3];
            // Flat maps index tiles directly; block maps go through the block grid.
            buffer[0] = !c.usesTiles ? c.tileIndexAt(tx1, ty1) : c.tileAt(tx1, ty1);
            buffer[1] = tx1;
            buffer[2] = ty1;
        } else if (dfx >= dfy) {
            // For example, dx -40, dy 10 and tileW 16 give 4 samples, with x stepping -16 and y
            // stepping 10 * 16 / 40 = 4.
            int count = dfx / c.tileW + 2;
            buffer = new int[count * 3];
            for (int i = 0; i < count; i++) {
                buffer[i * 3] = !c.usesTiles ? c.tileIndexAt(tx2, ty2) : c.tileAt(tx2, ty2);
                buffer[i * 3 + 1] = tx2;
                buffer[i * 3 + 2] = ty2;
                tx2 += dfX < 0 ? -c.tileW : c.tileW;
                ty2 += dfY * c.tileW / dfx;
            }
        } else {
            int count = dfy / c.tileH + 2;
            buffer = new int[count * 3];
            for (int i = 0; i < count; i++) {
                buffer[i * 3] = c.usesTiles ? c.tileAt(tx2, ty2) : c.tileIndexAt(tx2, ty2);
                buffer[i * 3 + 1] = tx2;
                buffer[i * 3 + 2] = ty2;
                ty2 += dfY < 0 ? -c.tileH : c.tileH;
                tx2 += dfX * c.tileH / dfy;
            }
        }
        return buffer;
    }

    /**
     * Binds a car to a sprite slot for a model and palette, loading the slot if needed, then
     * applies tuning row lod through resetState.
     */
    public final void loadLevel(int model, int palette, int lod) {
        // Model 6 always uses palette 5.
        if (model == 6) {
            palette = 5;
        }
        int[] r = new int[2];
        r[0] = model;
        // Falls back through links while the model's png is missing, stopping at model 0; for
        // example, model 3 without ex.png moves to model 2 with palette 4.
        while (true) {
            r[1] = palette;
            if (r[0] == 0 || GameCanvas.resourceExists(this.names[r[0]] + ".png")) {
                break;
            }
            palette = this.links[r[0]][1];
            r[0] = this.links[r[0]][0];
        }
        // Reuses a slot already holding this model and palette; otherwise a slot is allocated, and
        // if that fails any slot with the model is taken.
        int ci = GameCanvas.findSlot(r[0], r[1]);
        if (ci == -1) {
            ci = GameCanvas.allocSlot(r[0], r[1]);
            if (ci != -1) {
                String f = this.names[r[0]];
                int paletteIndex = r[1];
                String paletteFile = null;
                // Palette -1 loads the png as it is; otherwise the palette file is the base name
                // plus the suffix, so model 1 with palette 0 gives tu_b.pal.
                if (paletteIndex != -1) {
                    paletteFile = f + this.suffixes[paletteIndex] + ".pal";
                }
                String pngFile = f + ".png";
                String datFile = f + ".dat";
                String dtmFile = f + ".dtm";
                Image img;
                if (paletteFile == null) {
                    img = GameCanvas.loadImage(pngFile);
                } else {
                    img = GameCanvas.loadPngWithPalette(pngFile, paletteFile);
                }
                boolean loaded = false;
                if (img != null) {
                    int wf = 0;
                    int wl = 0;
                    int frames = 0;
                    int size = 0;
                    boolean created = true;
                    try {
                        GameCanvas.slotSprites[ci] = new BitmapFont(false, false, false);
                        GameCanvas.slotSprites[ci].image = img;
                        GameCanvas.slotSprites[ci].loadData(datFile);
                        wf = GameCanvas.slotSprites[ci].frameIndex;
                        wl = GameCanvas.slotSprites[ci].speed;
                        GameCanvas.slotFlags[ci] = wf;
                        GameCanvas.slotLevels[ci] = wl;
                        // The frame offsets become relative to the sprite centre.
                        GameCanvas.slotSprites[ci].shiftOrigin(wf >> 1, wl >> 1);
                        frames = GameCanvas.slotSprites[ci].firstNode;
                        int totalFrames = GameCanvas.slotSprites[ci].kind;
                        GameCanvas.slotTimers[ci] = frames;
                        // Directions total 2 * (stored - 1): the stored ones cover one half
                        // including both ends, and the rest are mirrored. For example, 9 stored
                        // give 16.
                        size = (frames - 1) * 2;
                        GameCanvas.slotCounts[ci] = size;
                        // More frames than directions means extra frame sets exist, which
                        // setBoostFlag and draw overlay.
                        if (totalFrames > frames) {
                            GameCanvas.slotMaxValues[ci] = 1;
                        }
                    } catch (Throwable e) {
                        GameCanvas.slotSprites[ci] = null;
                        created = false;
                    }
                    if (created) {
                        boolean outlineRead = false;
                        try {
                            DataInputStream in = GameCanvas.openResource(dtmFile);
                            try {
                                int stored = in.readByte() & 0xFF;
                                int rows;
                                // Rows beyond the direction count are not read; each row holds up
                                // to six points, the stride of both tables.
                                if (stored <= size) {
                                    rows = stored;
                                } else {
                                    rows = size;
                                }
                                int[] xtable = new int[size * 6];
                                int[] ytable = new int[size * 6];
                                for (int n = 0; n < rows; n++) {
                                    int points = in.readByte() & 0xFF;
                                    for (int p = 0; p < points; p++) {
                                        xtable[n * 6 + p] = in.readByte() & 0xFF;
                                        ytable[n * 6 + p] = in.readByte() & 0xFF;
                                    }
                                }
                                // The remaining directions mirror the stored ones around the centre line.
                                int x0 = xtable[0] + (xtable[1] - xtable[0]) / 2;
                                // x0 is the midpoint between points 0 and 1 of direction 0.
                                // Direction i copies direction size - i, swapping points 0 and 1,
                                // 2 and 3, and 4 and 5, and reflects x about x0; with 16
                                // directions, direction 9 comes from 7.
                                int i = frames;
                                while (i < size) {
                                    int off = i * 6;
                                    int off2 = (size - i) * 6;
                                    i++;
                                    xtable[off + 0] = x0 + (x0 - xtable[off2 + 1]);
                                    ytable[off + 0] = ytable[off2 + 1];
                                    xtable[off + 1] = x0 + (x0 - xtable[off2 + 0]);
                                    ytable[off + 1] = ytable[off2 + 0];
                                    xtable[off + 3] = x0 + (x0 - xtable[off2 + 2]);
                                    ytable[off + 3] = ytable[off2 + 2];
                                    xtable[off + 2] = x0 + (x0 - xtable[off2 + 3]);
                                    ytable[off + 2] = ytable[off2 + 3];
                                    xtable[off + 5] = x0 + (x0 - xtable[off2 + 4]);
                                    ytable[off + 5] = ytable[off2 + 4];
                                    xtable[off + 4] = x0 + (x0 - xtable[off2 + 5]);
                                    ytable[off + 4] = ytable[off2 + 5];
                                }
                                // Makes the points relative to the sprite centre and converts
                                // pixels to world units with the current scales, so a stage must
                                // be loaded first.
                                for (i = 0; i < size * 6; i++) {
                                    int x = xtable[i] - (wf >> 1);
                                    int y = ytable[i] - (wl >> 1);
                                    xtable[i] = x * BitmapFont.tileWidthScale;
                                    ytable[i] = y * BitmapFont.tileHeightScale;
                                }
                                GameCanvas.slotTableB[ci] = xtable;
                                GameCanvas.slotTableC[ci] = ytable;
                            } finally {
                                in.close();
                            }
                            outlineRead = true;
                        } catch (Throwable e) {
                        }
                        if (outlineRead) {
                            // Direction thresholds for computeDirection are cosines of angles
                            // starting half a step in. For example, with 16 directions the step is
                            // 360 / 16 = 22, the start is (22 + 1) / 2 = 11, and the angles are
                            // 11, 33, 56, 78 and so on for 8 entries.
                            int half = GameCanvas.slotCounts[ci] / 2;
                            GameCanvas.slotTableA[ci] = new int[half];
                            int startAngle = (360 / GameCanvas.slotCounts[ci] + 1) / 2;
                            for (int n = 0; n < half; n++) {
                                int a = startAngle + n * 360 / GameCanvas.slotCounts[ci];
                                GameCanvas.slotTableA[ci][n] = MathUtil.cos(a);
                            }
                            loaded = true;
                        } else {
                            GameCanvas.slotSprites[ci] = null;
                            GameCanvas.slotTableB[ci] = null;
                            GameCanvas.slotTableC[ci] = null;
                        }
                    }
                }
                // Any failure after allocation passes the slot to GameCanvas.copySlot.
                if (!loaded) {
                    GameCanvas.copySlot(ci);
                }
            } else {
                ci = GameCanvas.findSlotForId(r[0]);
            }
        }
        this.frameIndex = ci;
        this.resetState(lod);
    }

    /**
     * Adds an action to the map's queue as x, y, entry and a zero handled flag. It fails when 20
     * are queued, and while GameState.stateFlags has both 0x100 and 0x2 set, only types 11 to 13
     * are accepted.
     */
    private boolean queueEvent(int type, int x, int y, int entry) {
        boolean isPU = type == 11 || type == 12 || type == 13;
        boolean restricted = (GameState.stateFlags & 0x102) == 258;
        if (!isPU && restricted || this.steerAngle >= 20) {
            return false;
        }
        int idx = this.steerAngle * 4;
        this.rearVelocity[idx + 0] = x;
        this.rearVelocity[idx + 1] = y;
        this.rearVelocity[idx + 2] = entry;
        this.rearVelocity[idx + 3] = 0;
        this.steerAngle++;
        return true;
    }

    /**
     * Decides what a trigger entry's action id does. In mode 5 the listed ids are queued and id 18
     * records a point. In other modes id 17 collects a bonus in mode 11 and otherwise does
     * nothing, and every other id is queued. For entries without a node, false lets drawLayers
     * retry the entry.
     */
    private boolean queueAction(int id, int x, int y, int idx) {
        boolean queued = id == 9 || id == 10 || id == 20 || id == 21 || id == 22 || id == 23;
        if (GameState.mode == 5) {
            // On the map, grip counts the collected points and heading stores their positions.
            if (id == 18 && this.grip < 5) {
                // Points are stored in world units, scaled up from pixels; at most five fit in the
                // ten ints.
                int idx2 = 2 * this.grip;
                this.heading[idx2 + 0] = x * BitmapFont.tileWidthScale;
                this.heading[idx2 + 1] = y * BitmapFont.tileHeightScale;
                this.grip++;
                return true;
            }
            if (queued) {
                return this.queueEvent(id, x, y, idx);
            }
        } else {
            switch (id) {
                case 17:
                    if (GameState.mode == 11) {
                        GameCanvas.menuState.collectBonus();
                        return true;
                    }
                    break;
                default:
                    return this.queueEvent(id, x, y, idx);
            }
        }
        return false;
    }

    /**
     * Draws the car sprite at its screen centre, or marks the car invisible. Directions from the
     * stored count up are drawn as the mirror of slotCounts - direction; direction 12 of 16 with 9
     * stored draws frame 4 flipped. animPhase overlays the same direction from frame set 1 or 2.
     */
    public void draw(Graphics g) {
        int[] s = BitmapFont.toScreenPoint(this.getCenterX(), this.getCenterY());
        if (this.isInView()) {
            this.isInvisible = false;
            int sx = s[0];
            int sy = s[1];
            BitmapFont img = GameCanvas.slotSprites[this.frameIndex];
            if (img != null) {
                int idx = this.directionIndex;
                boolean m = false;
                if (this.directionIndex >= GameCanvas.slotTimers[this.frameIndex]) {
                    idx = GameCanvas.slotCounts[this.frameIndex] - this.directionIndex;
                    m = true;
                }
                img.drawNode(g, idx, sx, sy, m);
                if (this.animPhase > 0 && GameCanvas.slotMaxValues[this.frameIndex] > 0) {
                    img.drawNode(g, idx + GameCanvas.slotTimers[this.frameIndex] * this.animPhase, sx, sy, m);
                }
            }
            return;
        }
        this.isInvisible = true;
    }

    /**
     * Draws frame idx with its top-left at the frame offset: the clip is set to the frame's
     * rectangle and the whole image is drawn shifted by the frame's image position, so only that
     * frame shows. Frames entirely off screen are skipped, and a negative index draws nothing.
     */
    public void drawNode(Graphics g, int idx, int sx, int sy, boolean m) {
        if (idx >= 0) {
            short imageX = this.frameImageX[idx];
            short imageY = this.frameImageY[idx];
            short wF = this.frameWidth[idx];
            short hF = this.frameHeight[idx];
            int sx1 = this.applyCameraOffset(sx, idx, m);
            int sy1 = this.getOffsetY(sy, idx);
            if (sx1 + wF >= 0 && sx1 <= GameCanvas.screenWidth && sy1 <= GameCanvas.screenHeight && sy1 + hF >= 0) {
                GameCanvas.setClipRect(g, sx1, sy1, wF, hF);
                // A mirrored frame is cut from the flipped image, whose x runs from the right
                // edge, hence imageX - image width + frame width.
                if (m) {
                    int sx2 = sx1 + imageX - this.image.getWidth() + wF;
                    GameCanvas.drawImageFlip(g, this.image, sx2, sy1 - imageY, true);
                } else {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    g.drawImage(this.image, sx1 - imageX, sy1 - imageY, 20);
                }
                if (this.usesTiles) {
                    GameCanvas.setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
            }
        }
    }

    /**
     * Draws the visible tiles of the current map, one clipped image draw per tile. Drawing starts
     * at the tile under the camera's top-left corner, offset by the camera's remainder within a
     * tile, and the clip is reset to the full screen at the end.
     */
    public static void drawMap(Graphics g) {
        if (BitmapFont.current != null) {
            BitmapFont c = BitmapFont.current;
            if (c.image != null) {
                if (c.usesTiles) {
                    // In block mode the tile image is laid out in columns of tilesY tiles, so tile
                    // index n comes from column n / tilesY, row n % tilesY; with 8 tiles per
                    // column, index 19 is column 2, row 3.
                    int tilesY = c.image.getHeight() / c.tileH;
                    int tilesX = c.image.getWidth() / c.tileH;
                    int tx1 = c.cameraOffsetX / c.tileW;
                    int tx2 = tx1 + GameState.screenWidth / c.tileW + 1;
                    if (tx2 > c.mapTilesW * c.tilesPerBlockW - 1) {
                        tx2 = c.mapTilesW * c.tilesPerBlockW - 1;
                    }
                    int y = c.cameraOffsetY / c.tileH;
                    int ty2 = y + GameState.screenHeight / c.tileH + 1;
                    if (ty2 > c.mapTilesH * c.tilesPerBlockH - 1) {
                        ty2 = c.mapTilesH * c.tilesPerBlockH - 1;
                    }
                    // For example, camera x 70 and tileW 16 give first column 4, drawn from x -6.
                    int sx1 = 0 - c.cameraOffsetX % c.tileW;
                    int sy1 = GameState.viewTop - c.cameraOffsetY % c.tileH;
                    while (y <= ty2) {
                        int sx2 = sx1;
                        int blkOffset = (y >> c.blockShift) * c.mapTilesW;
                        int cellY = (y & c.blockMaskY) * c.tilesPerBlockW;
                        for (int x = tx1; x <= tx2; x++) {
                            // Same block lookup as tileAt; bit 7 of the tile byte flips the tile
                            // horizontally.
                            byte block = c.tileData[blkOffset + (x >> c.blockShift)];
                            byte tile = c.tileData[c.side[block] + cellY + (x & c.blockMaskX)];
                            int index = tile & 0x7F;
                            int mirror = tile & 0x80;
                            GameCanvas.setClipRect(g, sx2, sy1, c.tileW, c.tileH);
                            int srcY = index % tilesY * c.tileH;
                            if (mirror != 0) {
                                // In the flipped image columns count from the right, so column c
                                // is found at tilesX - c - 1.
                                int px = sx2 - (tilesX - index / tilesY - 1) * c.tileW;
                                GameCanvas.drawImageFlip(g, c.image, px, sy1 - srcY, true);
                            } else {
                                int px = sx2 - index / tilesY * c.tileW;
                                g.drawImage(c.image, px, sy1 - srcY, 20);
                            }
                            sx2 += c.tileW;
                        }
                        y++;
                        sy1 += c.tileH;
                    }
                } else {
                    // In flat mode the tile image is a single column, with index n at y n * tileH.
                    int tx12 = c.cameraOffsetX / c.tileW;
                    int tx22 = tx12 + GameState.screenWidth / c.tileW + 1;
                    if (tx22 > c.mapTilesW - 1) {
                        tx22 = c.mapTilesW - 1;
                    }
                    int y = c.cameraOffsetY / c.tileH;
                    int ty22 = y + GameState.screenHeight / c.tileH + 1;
                    if (ty22 > c.mapTilesH - 1) {
                        ty22 = c.mapTilesH - 1;
                    }
                    int sx12 = 0 - c.cameraOffsetX % c.tileW;
                    int sy12 = GameState.viewTop - c.cameraOffsetY % c.tileH;
                    for (; y <= ty22; y++) {
                        int sx2 = sx12;
                        int py = y * c.mapTilesW;
                        for (int x = tx12; x <= tx22; x++) {
                            int tile = c.tileData[py + x] & 0xFF;
                            int index = tile & 0x7F;
                            int mirror = tile & 0x80;
                            GameCanvas.setClipRect(g, sx2, sy12, c.tileW, c.tileH);
                            if (mirror == 0) {
                                g.drawImage(c.image, sx2, sy12 - index * c.tileH, 20);
                            } else {
                                GameCanvas.drawImageFlip(g, c.image, sx2, sy12 - index * c.tileH, true);
                            }
                            sx2 += c.tileW;
                        }
                        sy12 += c.tileH;
                    }
                }
            }
            GameCanvas.setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Centres the camera on target with a look-ahead that grows with speed and eases in by a
     * quarter of the gap per call. It then clamps so the view stays inside the map and stores the
     * top-left in the map's cameraOffsetX and cameraOffsetY; realTime drops the look-ahead.
     */
    public static void updateCamera(BitmapFont target, boolean realTime) {
        if (BitmapFont.current != null) {
            int dx = GameState.screenWidth * 33 / 100;
            int dy = GameState.screenHeight * 33 / 100;
            int sd = GameState.screenWidth * 50 / 100;
            int sdh = GameState.screenHeight * 50 / 100;
            int ud = GameState.screenWidth - sd;
            int udh = GameState.screenHeight - sdh;
            int checkX = target.getCenterX();
            int checkY = target.getCenterY();
            int scrollY;
            if (!realTime) {
                int targetSpeed = target.speed;
                if (targetSpeed > 3000) {
                    targetSpeed = 3000;
                }
                // Look-ahead in pixels: heading (length 256) times speed capped at 3000 times a
                // third of the screen, divided by 3000 and 256. For example, screen width 240,
                // heading (256, 0) and speed 3000 give 79 pixels, reached a quarter at a time,
                // with a first step of 19.
                int aheadX = target.heading[0] * targetSpeed * dx;
                int aheadY = target.heading[1] * targetSpeed * dy;
                int targetScrollX = aheadX / 3000 >> 8;
                BitmapFont.camScrollX += targetScrollX - BitmapFont.camScrollX >> 2;
                scrollY = BitmapFont.camScrollY + ((aheadY / 3000 >> 8) - BitmapFont.camScrollY >> 2);
            } else {
                BitmapFont.camScrollX = 0;
                scrollY = 0;
            }
            BitmapFont.camScrollY = scrollY;
            BitmapFont.camX = checkX / BitmapFont.tileWidthScale + BitmapFont.camScrollX;
            BitmapFont.camY = checkY / BitmapFont.tileHeightScale + BitmapFont.camScrollY;
            // Keeps half a screen between the camera centre and each map edge; when the map is
            // smaller than the screen, the far clamp wins.
            if (BitmapFont.camX < sd) {
                BitmapFont.camX = sd;
            }
            if (BitmapFont.camX > BitmapFont.current.mapPixelW - 1 - ud) {
                BitmapFont.camX = BitmapFont.current.mapPixelW - 1 - ud;
            }
            if (BitmapFont.camY < sdh) {
                BitmapFont.camY = sdh;
            }
            if (BitmapFont.camY > BitmapFont.current.mapPixelH - 1 - udh) {
                BitmapFont.camY = BitmapFont.current.mapPixelH - 1 - udh;
            }
            BitmapFont.current.cameraOffsetX = BitmapFont.camX - sd;
            BitmapFont.current.cameraOffsetY = BitmapFont.camY - sdh;
        }
    }

    /**
     * Tests a world point against the edge inside a wall tile. The tile's step entry gives an edge
     * normal and offset, and the point's position within the tile cell, 0 to 255 across, gives a
     * signed depth. A non-negative depth sets the push out along the normal. Returns 0 for no
     * contact, 1 for contact while moving away, and 2 when the velocity was reflected.
     */
    private final int collideWithEdge(int tile, int cx, int cy, int[] point, int[] velocity) {
        if (this.owner.stepTable != null) {
            int stepIndex = (tile & this.owner.speed) * 4;
            int stpX = this.owner.stepTable[stepIndex + 0];
            short stpY = this.owner.stepTable[stepIndex + 1];
            int offX = this.owner.stepTable[stepIndex + 2];
            int offY = this.owner.stepTable[stepIndex + 3];
            // Cell origin in pixels, then in world units.
            int cellX = cx / this.owner.tileW * this.owner.tileW;
            int cellY = cy / this.owner.tileH * this.owner.tileH;
            int worldX = cellX * BitmapFont.tileWidthScale;
            int worldY = cellY * BitmapFont.tileHeightScale;
            int localX = point[0] - worldX >> 8;
            int localY = point[1] - worldY >> 8;
            // Mirrored tiles flip the normal's x and reflect the x offset across the tile width of
            // 256.
            if ((tile & 0x80) != 0) {
                offX = -256 - offX;
                stpX = -stpX;
            }
            if (BitmapFont.viewScaleX == 32768) {
                offY >>= 1;
                offX >>= 1;
            }
            int depth = -((localX + offX) * stpX + (localY + offY) * stpY);
            if (depth >= 0) {
                // The push is the depth plus a fixed margin of 1638, along the normal.
                this.pushX = (depth + 1638) * stpX >> 8;
                this.pushY = (depth + 1638) * stpY >> 8;
                this.resetBoost();
                // Velocity component along the normal; a negative value means moving into the
                // edge, and then the speed is damped, the velocity reflected and the heading
                // turned toward it.
                int dp = stpX * velocity[0] + stpY * velocity[1] >> 8;
                if (dp < 0) {
                    this.dampSpeed(velocity, stpX, stpY);
                    BitmapFont.applyOffset(velocity, dp, stpX, stpY);
                    this.pushSideways(velocity, stpX, stpY);
                    return 2;
                }
                return 1;
            }
        }
        return 0;
    }

    /**
     * Pushes a point that left the map back in. The normal is 256 toward the inside on each axis
     * that is out of range, and the depth is how far out the point is, in world units / 256. Above
     * the map this applies only when GameState.settingsFlags has 0x80; otherwise 0 is returned.
     * For example, x -5120 gives depth 5120 and a push of 6758 to the right.
     */
    private final int collideWithBounds(int[] point, int[] velocity) {
        int stX = 0;
        int xT = point[0] / BitmapFont.tileWidthScale;
        int yT = point[1] / BitmapFont.tileHeightScale;
        int maxX = this.owner.mapPixelW * BitmapFont.tileWidthScale;
        int maxY = this.owner.mapPixelH * BitmapFont.tileHeightScale;
        int stY = 0;
        int overX = 0;
        int overY = 0;
        if (yT >= 0) {
            if (yT > this.owner.mapPixelH - 1) {
                stY = -256;
                overY = point[1] - maxY;
            }
        } else {
            if ((GameState.settingsFlags & 0x80) == 0) {
                return 0;
            }
            overY = point[1];
            stY = 256;
        }
        if (xT >= 0) {
            if (xT > this.owner.mapPixelW - 1) {
                stX = -256;
                overX = point[0] - maxX;
            }
        } else {
            stX = 256;
            overX = point[0];
        }
        int depth = -(overX >> 8) * stX - (overY >> 8) * stY;
        this.pushX = (depth + 1638) * stX / 256;
        this.pushY = (depth + 1638) * stY / 256;
        this.resetBoost();
        // Same reflect-or-touch result as collideWithEdge: 2 when moving outward, else 1.
        int dp2 = (stX * velocity[0] + stY * velocity[1]) / 256;
        if (dp2 < 0) {
            this.dampSpeed(velocity, stX, stY);
            BitmapFont.applyOffset(velocity, dp2, stX, stY);
            this.pushSideways(velocity, stX, stY);
            return 2;
        }
        return 1;
    }

    /**
     * Spends a power-up when not already boosting and raises the limit by 60 percent, or 65 with
     * settings bit 0x80; topSpeed 3600 gives 5760.
     */
    public final boolean tryBoost() {
        if (this.powerUps >= 1 && !this.boosting) {
            this.powerUps--;
            this.boosting = true;
            this.boostFading = false;
            this.boostStartTime = GameCanvas.getGameTime();
            int bonus;
            if ((GameState.settingsFlags & 0x80) != 0) {
                bonus = 65;
            } else {
                bonus = 60;
            }
            this.maxSpeed = this.topSpeed * (100 + bonus) / 100;
            return true;
        }
        return false;
    }

    /**
     * Car constructor: binds the car to the current map as owner, seeds startTime, and sets the
     * model names, palette suffixes and fallback links that loadLevel reads.
     */
    public BitmapFont(int kind, boolean duplicate, boolean sharedData) {
        this();
        this.startTime = MathUtil.nextRandom();
        this.names = new String[]{"ec", "tu", "hp", "ex", "po", "su", "tu"};
        String[] damagedNames = {"ecd", "tud", "hpd", "exd", "po", "sud", "tud"};
        this.suffixes = new String[]{"_b", "_g", "_r", "_s", "_y", "_p"};
        // Each pair is the model and palette to try next; model 0 ends the chain.
        this.links = new int[][]{{0, -1}, {0, 0}, {1, 3}, {2, 4}, {0, 0}, {0, 2}, {0, 5}};
        this.owner = BitmapFont.current;
        this.kind = kind;
        this.usesTiles = false;
        this.lastTimer = -1;
        this.checkFinish = false;
        this.finished = false;
        this.pathIndex = -1;
        // For cars, freeNode is the bounce strength in percent.
        if (this.kind != 1) {
            this.freeNode = 300;
        } else {
            this.freeNode = 100;
        }
    }

    /**
     * Tuning rows used for kind 1 and for kind 4's selected car: steering rate, steering return
     * rate, steering limit, a column resetState does not read, minimum speed, acceleration,
     * friction and top speed. Then come the front and rear grip factors along and across the
     * heading.
     */
    public static int[] getTuning(int i) {
        return (new int[][]{{12800, 14080, 8960, 64, -1500, 100, 100, 3400, 6, 8, 6, 6},
                {14080, 15360, 9216, 64, -1500, 110, 120, 3500, 7, 8, 7, 8},
                {14080, 19200, 9728, 64, -1500, 220, 185, 4000, 8, 8, 7, 7},
                {15360, 25600, 10240, 64, -1500, 300, 250, 6000, 6, 8, 8, 5},
                {12800, 14080, 8960, 64, -1500, 300, 250, 6000, 6, 8, 6, 6},
                {11520, 14080, 7680, 64, -1500, 150, 100, 3600, 6, 8, 6, 8},
                {12800, 14080, 8960, 64, -1500, 110, 100, 3200, 6, 8, 6, 6},
                {14080, 15360, 9216, 64, -1500, 120, 140, 3300, 7, 8, 7, 8},
                {14080, 19200, 9728, 64, -1500, 200, 180, 3800, 8, 8, 7, 7},
                {15360, 25600, 10240, 64, -1500, 300, 250, 4500, 6, 8, 8, 5},
                {12800, 14080, 8960, 64, -1500, 300, 250, 4500, 6, 8, 6, 6},
                {11520, 14080, 7680, 64, -1500, 150, 100, 3450, 6, 8, 6, 8}})[i];
    }

    /**
     * Resets the car's tuning and boost state, then, for kinds 1, 2, 4 and 5 with i not -1, copies
     * a tuning row over the defaults. Kind 1 reads row i of getTuning including the grip factors,
     * kind 4 reads the row for GameState.selectedCarIndex, and kinds 2 and 5 read row i of their
     * own table with massFactor in column 8. boostTopSpeed ends at 160 or 165 percent of topSpeed.
     */
    public final void resetState(int i) {
        this.frontGripY = 6;
        this.frontGripX = 8;
        this.rearGripY = 6;
        this.rearGripX = 8;
        this.powerUps = 0;
        this.cameraOffsetY = 0;
        this.boosting = false;
        this.boostFading = false;
        this.grip = 50;
        this.steerAccel = 12800;
        this.mapPixelW = 14080;
        this.mapPixelH = 8960;
        this.minSpeed = -1500;
        this.tileH = 140;
        this.friction = 40;
        this.topSpeed = 3600;
        this.massFactor = 21845;
        if (this.kind == 3) {
            this.topSpeed = 2000;
            this.friction = 200;
            if ((GameState.settingsFlags & 0x80) != 0) {
                this.massFactor = 65536;
            } else {
                this.massFactor = 21845;
            }
        }
        int kind = this.kind;
        if ((kind == 4 || kind == 1 || kind == 2 || kind == 5) && i != -1) {
            int[] buf = null;
            if (kind != 1) {
                if (kind != 4) {
                    if (kind == 2 || kind == 5) {
                        buf = (new int[][]{{12800, 14080, 8960, 64, -1500, 160, 160, 3000, 131072},
                                {12800, 14080, 8960, 64, -1500, 95, 160, 2750, 131072},
                                {12800, 14080, 8960, 64, -1500, 90, 160, 2650, 131072},
                                {12800, 14080, 8960, 64, -1500, 100, 160, 2700, 131072},
                                {12800, 14080, 8960, 64, -1500, 110, 140, 3170, 131072},
                                {12800, 14080, 8960, 64, -1500, 105, 140, 3150, 131072},
                                {12800, 14080, 8960, 64, -1500, 100, 140, 3100, 131072},
                                {12800, 14080, 8960, 64, -1500, 170, 180, 3500, 131072},
                                {12800, 14080, 8960, 64, -1500, 180, 180, 3450, 131072},
                                {12800, 14080, 8960, 64, -1500, 175, 180, 3550, 131072},
                                {12800, 14080, 8960, 64, -1500, 285, 200, 3500, 196608},
                                {12800, 14080, 8960, 64, -1500, 300, 200, 3550, 196608},
                                {12800, 14080, 8960, 64, -1500, 295, 200, 3600, 196608},
                                {12800, 14080, 8960, 64, -1500, 105, 70, 2700, 131072},
                                {12800, 14080, 8960, 64, -1500, 100, 70, 2650, 131072},
                                {12800, 14080, 8960, 64, -1500, 95, 160, 2750, 131072},
                                {12800, 14080, 8960, 64, -1500, 105, 70, 3200, 131072},
                                {12800, 14080, 8960, 64, -1500, 155, 160, 4300, 131072},
                                {12800, 14080, 8960, 64, -1500, 105, 70, 2600, 131072},
                                {12800, 14080, 8960, 64, -1500, 80, 70, 2950, 131072},
                                {12800, 14080, 8960, 64, -1500, 155, 160, 4800, 131072},
                                {12800, 14080, 8960, 64, -1500, 105, 70, 2600, 131072},
                                {12800, 14080, 8960, 64, -1500, 175, 200, 4900, 131072},
                                {12800, 14080, 8960, 64, -1500, 75, 70, 3150, 131072},
                                {12800, 14080, 8960, 64, -1500, 80, 70, 3280, 131072},
                                {12800, 14080, 8960, 64, -1500, 95, 70, 3400, 131072},
                                {12800, 14080, 8960, 64, -1500, 230, 200, 5300, 131072},
                                {12800, 14080, 8960, 64, -1500, 230, 250, 2800, 131072},
                                {12800, 14080, 8960, 64, -1500, 240, 250, 2800, 131072},
                                {12800, 14080, 8960, 64, -1500, 250, 250, 2850, 131072},
                                {12800, 14080, 8960, 64, -1500, 100, 70, 2700, 131072},
                                {12800, 14080, 8960, 64, -1500, 100, 70, 2600, 131072},
                                {12800, 14080, 8960, 64, -1500, 100, 70, 2650, 131072},
                                {12800, 14080, 8960, 64, -1500, 125, 160, 3200, 131072},
                                {12800, 14080, 8960, 64, -1500, 130, 160, 3100, 131072},
                                {12800, 14080, 8960, 64, -1500, 125, 160, 3000, 131072},
                                {12800, 14080, 8960, 64, -1500, 140, 140, 3300, 131072},
                                {12800, 14080, 8960, 64, -1500, 145, 140, 3200, 131072},
                                {12800, 14080, 8960, 64, -1500, 140, 140, 3150, 131072},
                                {12800, 14080, 8960, 64, -1500, 145, 180, 3450, 131072},
                                {12800, 14080, 8960, 64, -1500, 145, 180, 3300, 131072},
                                {12800, 14080, 8960, 64, -1500, 145, 180, 3250, 131072},
                                {12800, 14080, 8960, 64, -1500, 148, 200, 3600, 131072},
                                {12800, 14080, 8960, 64, -1500, 145, 200, 3550, 131072},
                                {12800, 14080, 8960, 64, -1500, 145, 200, 3400, 131072}})[i];
                    }
                } else {
                    buf = BitmapFont.getTuning(GameState.selectedCarIndex);
                }
            } else {
                buf = BitmapFont.getTuning(i);
                this.frontGripY = buf[8];
                this.frontGripX = buf[9];
                this.rearGripY = buf[10];
                this.rearGripX = buf[11];
            }
            this.steerAccel = buf[0];
            this.mapPixelW = buf[1];
            this.mapPixelH = buf[2];
            this.minSpeed = buf[4];
            this.tileH = buf[5];
            this.friction = buf[6];
            this.topSpeed = buf[7];
            if (this.kind != 2 && this.kind != 5) {
                if (this.kind == 4) {
                    this.massFactor = 65536;
                }
            } else {
                this.massFactor = buf[8];
            }
        }
        if (this.kind == 4) {
            int[] tuning = (new int[][]{{350, 450, 5000, 1000, 262144}, {300, 450, 5000, 1000, 196608},
                    {700, 700, 5000, 1000, 196608}, {350, 450, 5000, 1000, 262144}, {600, 750, 5000, 1000, 131072},
                    {700, 700, 5000, 1000, 196608}, {550, 700, 6000, 1000, 196608}, {600, 750, 6000, 1000, 196608},
                    {750, 750, 6000, 1000, 196608}, {650, 750, 5000, 1000, 196608}, {700, 800, 5000, 1000, 196608},
                    {750, 850, 5000, 1000, 131072}, {500, 600, 5000, 1000, 262144}, {550, 650, 5000, 1000, 196608},
                    {550, 650, 4000, 1000, 262144}, {600, 750, 4000, 1000, 196608}, {550, 700, 5000, 1000, 262144},
                    {600, 750, 5000, 1000, 196608}, {550, 750, 5000, 1000, 262144}, {600, 750, 5000, 1000, 196608},
                    {900, 1100, 3000, 1000, 196608}, {1000, 1100, 3000, 1000, 196608}, {1300, 1400, 2000, 1000, 196608},
                    {1600, 1700, 2000, 1000, 196608}})[i];
            // Row i of the kind 4 table sets the shared PathMover parameters, and its first value
            // is added to topSpeed.
            PathMover.curveRadius = tuning[0];
            PathMover.turnRate = tuning[1];
            PathMover.decelLimit = tuning[2];
            PathMover.turnDelay = tuning[3];
            PathMover.lookAhead = tuning[4];
            this.topSpeed += PathMover.curveRadius;
            this.maxSpeed = this.topSpeed;
        }
        this.maxSpeed = this.topSpeed;
        int percent;
        if ((GameState.settingsFlags & 0x80) != 0) {
            percent = 165;
        } else {
            percent = 160;
        }
        this.boostTopSpeed = this.topSpeed * percent / 100;
    }

    /**
     * Advances the car one frame. It applies throttle and boost timing, computes forces on the
     * front and rear points from speed and steering, moves both points and reads the surface. It
     * then traces four corners from their old to new positions against wall tiles, separates from
     * at most one other car, relaxes the steering and checks the finish line. Wall and car
     * contacts both end with applyVelocity, which rebuilds the corners.
     */
    public void update(int dt) {
        this.grip = 65;
        if (this.accelerating) {
            this.accelerate(dt, false);
        }
        if (this.kind == 1) {
            boolean cd = (GameState.settingsFlags & 0x80) != 0;
            boolean itemOn = this.boosting || this.boostFading;
            // Boost timing for kind 1: boosting keeps accelerating for 2000 time units (1200 with
            // settings bit 0x80), then fading drains the extra limit over 3500 (700). For example,
            // maxSpeed 5760, topSpeed 3600, a 3500 wait and a frame delta of 50 drop 30 per frame.
            if (itemOn) {
                if (!this.boosting) {
                    int wait = cd ? 700 : 3500;
                    boolean expired = GameCanvas.getGameTime() - this.boostStartTime > wait;
                    if (!expired) {
                        int drop = GameCanvas.getFrameDelta() * (this.maxSpeed - this.topSpeed) / wait;
                        this.speed -= drop;
                        this.setSpeed(this.speed);
                    } else {
                        this.boostFading = false;
                        this.maxSpeed = this.topSpeed;
                    }
                } else {
                    int wait = cd ? 1200 : 2000;
                    boolean expired = GameCanvas.getGameTime() - this.boostStartTime > wait;
                    if (!expired) {
                        this.accelerate(GameCanvas.getFrameDelta(), false);
                    } else {
                        this.endBoost();
                    }
                }
            } else {
                this.maxSpeed = this.topSpeed;
            }
        }
        if (this.speed > 200) {
            int[] frontDir = new int[2];
            MathUtil.copyVector(frontDir, this.frontVelocity);
            MathUtil.normalize(frontDir);
            int[] rearDir = new int[2];
            MathUtil.copyVector(rearDir, this.rearVelocity);
            MathUtil.normalize(rearDir);
            MathUtil.dotProduct(frontDir, rearDir);
        }
        // Front target in local (sideways, forward) axes: speed times grip, pointed by the
        // steering angle; for example, steerAngle 8960 gives angle 35.
        int force = this.speed * this.grip;
        int angle = this.steerAngle / 256;
        int[] drive = {MathUtil.sin(angle), MathUtil.cos(angle)};
        MathUtil.scaleVector(drive, force / 256);
        int[] frontLocal = {MathUtil.dotProduct(this.frontVelocity, this.side) / 256, MathUtil.dotProduct(this.frontVelocity, this.heading) / 256};
        int[] frontForce = new int[2];
        // The force is the target minus the front point's local velocity.
        frontForce[0] = drive[0] - frontLocal[0];
        frontForce[1] = drive[1] - frontLocal[1];
        // For cars, tileW counts down the frames since the last hit.
        if (this.kind == 1 && this.tileW == 0 && Math.abs(this.steerAngle) < 2048) {
            // With tileW at 0 and steering below 2048, kind 1 doubles the sideways correction.
            frontForce[0] <<= 1;
        }
        frontForce[0] *= this.frontGripX;
        frontForce[1] *= this.frontGripY;
        // The rear is pulled toward straight ahead at the same speed.
        int rearDrive = this.speed * this.grip;
        int[] rearTarget = {0, rearDrive};
        int[] rearLocal = {MathUtil.dotProduct(this.rearVelocity, this.side) / 256, MathUtil.dotProduct(this.rearVelocity, this.heading) / 256};
        int[] rearForce = new int[2];
        rearForce[0] = rearTarget[0] - rearLocal[0];
        rearForce[1] = rearTarget[1] - rearLocal[1];
        if (this.kind == 1 && this.tileW == 0 && Math.abs(this.steerAngle) < 4096) {
            rearForce[0] <<= 1;
        }
        rearForce[0] *= this.rearGripX;
        rearForce[1] *= this.rearGripY;
        // Both points get the summed forward force, so they speed up together along the heading.
        int t = frontForce[1];
        frontForce[1] += rearForce[1];
        rearForce[1] += t;
        int[] frontWorld = new int[2];
        this.toObjectSpace(frontForce, frontWorld);
        int[] rearWorld = new int[2];
        this.toObjectSpace(rearForce, rearWorld);
        int tdt = GameCanvas.getFrameDelta();
        this.pushX = 0;
        this.pushY = 0;
        // A sixteenth of the force goes into each velocity, and positions move by velocity times
        // frame delta / 1000.
        this.frontVelocity[0] += frontWorld[0] >> 4;
        this.frontVelocity[1] += frontWorld[1] >> 4;
        this.rearVelocity[0] += rearWorld[0] >> 4;
        this.rearVelocity[1] += rearWorld[1] >> 4;
        this.front[0] += this.frontVelocity[0] * tdt / 1000;
        this.front[1] += this.frontVelocity[1] * tdt / 1000;
        this.rear[0] += this.rearVelocity[0] * tdt / 1000;
        this.rear[1] += this.rearVelocity[1] * tdt / 1000;
        // Re-derives the heading, matched velocities, direction and corners from the moved points.
        this.refreshPosition();
        if (!this.isInvisible) {
            // Surface under the corner midpoint, found with the same lookup as tileAt and
            // tileIndexAt and masked like paletteAt; off the map it is 128.
            int px = this.centerX / BitmapFont.tileWidthScale;
            int py = this.centerY / BitmapFont.tileHeightScale;
            int surface;
            BitmapFont map = BitmapFont.current;
            if (map.usesTiles) {
                if (px >= 0 && py >= 0 && px < map.mapPixelW && py < map.mapPixelH) {
                    int tx = px / map.tileW;
                    int ty = py / map.tileH;
                    int cellX = tx & map.blockMaskX;
                    int blockX = tx >> map.blockShift;
                    int cellOffset = (ty & map.blockMaskY) * map.tilesPerBlockW;
                    int blockIndex = (ty >> map.blockShift) * map.mapTilesW + blockX;
                    byte block = map.tileData[blockIndex];
                    int tile = map.tileData[map.side[block] + cellOffset + cellX] & map.speed;
                    surface = map.paletteData[tile];
                } else {
                    surface = 128;
                }
            } else {
                if (px >= 0 && py >= 0 && px < map.mapPixelW && py < map.mapPixelH) {
                    int index = px / map.tileW + py / map.tileH * map.mapTilesW;
                    int tile = map.tileData[index] & map.speed;
                    surface = map.paletteData[tile];
                } else {
                    surface = 128;
                }
            }
            // For cars, cameraOffsetY holds the surface flags under the car.
            this.cameraOffsetY = surface;
            // Rear grip and the slow flag are reset each frame before the surface bits are read.
            this.slowSurface = false;
            this.rearGripY = 6;
            this.rearGripX = 8;
            if ((this.cameraOffsetY & 6) != 0) {
                this.slowSurface = true;
            }
        }
        int[] centerPoint = new int[2];
        int[] start = new int[2];
        int[] end = new int[2];
        this.hitWall = false;
        this.hitWall = false;
        centerPoint[0] = this.centerX;
        centerPoint[1] = this.centerY;
        boolean wallHit = false;
        scan:
        {
            // Traces corner points 0, 1, 3 and 2 from their previous to current positions, and the
            // first hit ends the scan. Off-map samples count only for kind 1, and wall tiles
            // (palette bit 7) count only when the velocity was reflected. Each test uses the
            // corner's current position with the sampled tile's cell.
            start[0] = this.corners[0];
            start[1] = this.corners[1];
            end[0] = this.prevCorners[0];
            end[1] = this.prevCorners[1];
            int[] coords = BitmapFont.traceLine(start[0], start[1], end[0], end[1]);
            for (int i = 0; i < coords.length; i += 3) {
                int tile = coords[i];
                if (tile == -1 && this.kind == 1) {
                    if (this.collideWithBounds(start, this.frontVelocity) != 0) {
                        wallHit = true;
                        break scan;
                    }
                } else if ((this.owner.paletteAt(tile) & 0x80) != 0 && this.collideWithEdge(tile, coords[i + 1], coords[i + 2], start, this.frontVelocity) == 2) {
                    wallHit = true;
                    break scan;
                }
            }
            start[0] = this.corners[2];
            start[1] = this.corners[3];
            end[0] = this.prevCorners[2];
            end[1] = this.prevCorners[3];
            coords = BitmapFont.traceLine(start[0], start[1], end[0], end[1]);
            for (int i = 0; i < coords.length; i += 3) {
                int tile = coords[i];
                if (tile == -1 && this.kind == 1) {
                    if (this.collideWithBounds(start, this.frontVelocity) != 0) {
                        wallHit = true;
                        break scan;
                    }
                } else if ((this.owner.paletteAt(tile) & 0x80) != 0 && this.collideWithEdge(tile, coords[i + 1], coords[i + 2], start, this.frontVelocity) == 2) {
                    wallHit = true;
                    break scan;
                }
            }
            start[0] = this.corners[6];
            start[1] = this.corners[7];
            end[0] = this.prevCorners[6];
            end[1] = this.prevCorners[7];
            coords = BitmapFont.traceLine(start[0], start[1], end[0], end[1]);
            for (int i = 0; i < coords.length; i += 3) {
                int tile = coords[i];
                if (tile == -1 && this.kind == 1) {
                    if (this.collideWithBounds(start, this.frontVelocity) != 0) {
                        wallHit = true;
                        break scan;
                    }
                } else if ((this.owner.paletteAt(tile) & 0x80) != 0 && this.collideWithEdge(tile, coords[i + 1], coords[i + 2], start, this.frontVelocity) == 2) {
                    wallHit = true;
                    break scan;
                }
            }
            start[0] = this.corners[4];
            start[1] = this.corners[5];
            end[0] = this.prevCorners[4];
            end[1] = this.prevCorners[5];
            coords = BitmapFont.traceLine(start[0], start[1], end[0], end[1]);
            for (int i = 0; i < coords.length; i += 3) {
                int tile = coords[i];
                if (tile == -1 && this.kind == 1) {
                    if (this.collideWithBounds(start, this.frontVelocity) != 0) {
                        wallHit = true;
                        break scan;
                    }
                } else if ((this.owner.paletteAt(tile) & 0x80) != 0 && this.collideWithEdge(tile, coords[i + 1], coords[i + 2], start, this.frontVelocity) == 2) {
                    wallHit = true;
                    break scan;
                }
            }
        }
        if (wallHit) {
            this.hitWall = true;
            this.applyVelocity();
        }
        this.hitPlayer = false;
        if (!this.isInvisible) {
            this.collidedCarIndex = -1;
            if (GameState.activeRaceCars != null) {
                // Car contact: other solid cars with a nonzero heading within 8 tiles (524288) on
                // both axes are checked for being closer than 20 pixels in world units; the first
                // overlap is resolved and the loop ends.
                int s = GameState.activeRaceCars.size();
                int cx = this.centerX;
                int cy = this.centerY;
                int xx = this.prevCenterX;
                int yy = this.prevCenterY;
                int sLevel = 20 * BitmapFont.tileWidthScale;
                for (int j = 0; j < s; j++) {
                    BitmapFont c = (BitmapFont) GameState.activeRaceCars.elementAt(j);
                    if (!this.equals(c) && c.solid && (c.heading[0] != 0 || c.heading[1] != 0)) {
                        int cx2 = c.centerX;
                        int cy2 = c.centerY;
                        int sh = cy - cy2;
                        int sw = cx - cx2;
                        if (MathUtil.abs(sw) <= 524288 && MathUtil.abs(sh) <= 524288) {
                            int ln = MathUtil.squareFixed(sLevel) - MathUtil.lengthSquared(sw, sh);
                            if (ln > 0) {
                                int[] t1 = new int[2];
                                this.collidedCarIndex = j;
                                // t1 points from the other car to this car's previous centre and
                                // is the push direction. The push is half the square root of
                                // radius squared minus distance squared, plus a little more when
                                // the current offset runs against t1.
                                t1[0] = xx - cx2;
                                t1[1] = yy - cy2;
                                MathUtil.normalize(t1);
                                int push = MathUtil.sqrt(ln) >> 1;
                                int[] t2 = {cx - cx2, cy - cy2};
                                if (t1[0] * t2[0] + t1[1] * t2[1] < 0) {
                                    push += sLevel >> 10;
                                }
                                int fx = t1[0] * push;
                                int fy = t1[1] * push;
                                int fy2;
                                int deltax;
                                int fx2;
                                // Kind 1 is never displaced: when either car is kind 1 the other
                                // takes twice the push; otherwise both move apart by one push
                                // each.
                                if (this.kind != 1) {
                                    if (c.kind == 1) {
                                        fy2 = 0;
                                        deltax = fx * 2;
                                        fx2 = 0;
                                        fy *= 2;
                                    } else {
                                        fy2 = fy;
                                        fx2 = fx;
                                        deltax = fx;
                                    }
                                } else {
                                    fy2 = fy * 2;
                                    deltax = 0;
                                    fy = 0;
                                    fx2 = fx * 2;
                                }
                                this.front[0] += deltax;
                                this.front[1] += fy;
                                this.rear[0] += deltax;
                                this.rear[1] += fy;
                                c.front[0] -= fx2;
                                c.front[1] -= fy2;
                                c.rear[0] -= fx2;
                                c.rear[1] -= fy2;
                                int[] v2 = new int[2];
                                v2[0] = (c.frontVelocity[0] + c.rearVelocity[0]) / 2;
                                v2[1] = (c.frontVelocity[1] + c.rearVelocity[1]) / 2;
                                int[] own;
                                // Uses the rear velocity when the other car is behind (t1 along
                                // the heading), else the front velocity.
                                if (t1[0] * this.heading[0] + t1[1] * this.heading[1] >= 0) {
                                    own = this.rearVelocity;
                                } else {
                                    own = this.frontVelocity;
                                }
                                int[] v1 = new int[2];
                                v1[0] = own[0] - v2[0];
                                v1[1] = own[1] - v2[1];
                                int dp = (t1[0] * v1[0] + t1[1] * v1[1]) / 256;
                                int bounce;
                                // The bounce percent is 100 between cars of equal bounce, else
                                // this car's own value. The relative velocity gets 150 along t1
                                // scaled by it, and both cars then take the impulse with opposite
                                // normals.
                                if (this.freeNode == c.freeNode) {
                                    bounce = 100;
                                } else {
                                    bounce = this.freeNode;
                                }
                                v1[0] += t1[0] * 150 * bounce / 100;
                                v1[1] += t1[1] * 150 * bounce / 100;
                                this.applyImpulse(v1, t1[0], t1[1]);
                                c.applyImpulse(v1, -t1[0], -t1[1]);
                                BitmapFont.applyOffset(v1, dp, t1[0], t1[1]);
                                BitmapFont.applyOffset(v1, dp, -t1[0], -t1[1]);
                                break;
                            }
                        }
                    }
                }
            }
            // Both onCollision hooks run, hitPlayer is set when the other car is menuState.player,
            // and applyVelocity rebuilds the heading and corners after the points moved.
            this.hitCar = this.collidedCarIndex != -1;
            if (this.hitCar) {
                BitmapFont c = (BitmapFont) GameState.activeRaceCars.elementAt(this.collidedCarIndex);
                c.onCollision(this);
                this.onCollision(c);
                if (c == GameCanvas.menuState.player) {
                    this.hitPlayer = true;
                }
                this.applyVelocity();
            }
        } else {
            this.hitCar = false;
        }
        // tileW restarts at 6 on any hit and counts down on frames without one; the sideways grip
        // doubling waits for it to reach 0.
        if (!this.hitWall && !this.hitCar) {
            if (this.tileW > 0) {
                this.tileW = this.tileW - 1;
            }
        } else {
            this.tileW = 6;
        }
        // Steering returns toward zero by mapPixelW per 256 time units and stops at zero instead
        // of crossing it; for example, a frame delta of 50 with mapPixelW 14080 gives 2750 per
        // frame.
        int damping = tdt * this.mapPixelW / 256;
        int nextAngle = this.steerAngle - MathUtil.signum(this.steerAngle) * damping;
        if (nextAngle * this.steerAngle < 0) {
            nextAngle = 0;
        }
        this.steerAngle = nextAngle;
        this.braking = false;
        // Lowers the timer flag raised by armTimer once its time has passed.
        if (this.lastTimer < GameCanvas.getGameTime()) {
            this.usesTiles = false;
        }
        // Finish check: point firstNode of the first enabled sensor group of type 98; the car is
        // finished once its centre is at or above that point's y.
        if (this.checkFinish) {
            int line = this.firstNode;
            int entry = BitmapFont.findSensorIndex(98);
            if (entry != -1 && this.getCenterY() <= BitmapFont.tileToPixelY(entry, line)) {
                this.finished = true;
            }
        }
    }

    /**
     * Moves both points by the pending push and rebuilds side, velocities, direction and corners.
     * Unlike updateCorners, it leaves prevCorners alone, so the next trace still starts from
     * before the push.
     */
    public final void applyVelocity() {
        this.front[0] += this.pushX;
        this.front[1] += this.pushY;
        this.rear[0] += this.pushX;
        this.rear[1] += this.pushY;
        this.pushX = 0;
        this.pushY = 0;
        this.side[0] = this.heading[1];
        this.side[1] = -this.heading[0];
        this.updateVectors();
        this.directionIndex = this.computeDirection();
        int cx = this.getCenterX();
        int cy = this.getCenterY();
        for (int i = 0; i < 6; i++) {
            this.corners[i * 2] = cx + this.toCtrlX(i);
            this.corners[i * 2 + 1] = cy + this.toCtrlY(i);
        }
        int x1 = this.corners[0];
        int y1 = this.corners[1];
        this.centerX = x1 + (this.corners[4] - x1 >> 1);
        this.centerY = y1 + (this.corners[5] - y1 >> 1);
    }

    /**
     * Shifts the corners into prevCorners and rebuilds the six corners around the front/rear
     * midpoint from the slot's outline for the current direction. It then sets centerX/centerY and
     * prevCenterX/prevCenterY to the midpoints of points 0 and 2 of each set.
     */
    public final void updateCorners() {
        int cx = this.getCenterX();
        int cy = this.getCenterY();
        for (int i = 0; i < 12; i++) {
            this.prevCorners[i] = this.corners[i];
        }
        for (int j = 0; j < 6; j++) {
            this.corners[j * 2] = cx + this.toCtrlX(j);
            this.corners[j * 2 + 1] = cy + this.toCtrlY(j);
        }
        int x1 = this.corners[0];
        int y1 = this.corners[1];
        this.centerX = x1 + (this.corners[4] - x1 >> 1);
        this.centerY = y1 + (this.corners[5] - y1 >> 1);
        int px1 = this.prevCorners[0];
        int py1 = this.prevCorners[1];
        this.prevCenterX = px1 + (this.prevCorners[4] - px1 >> 1);
        this.prevCenterY = py1 + (this.prevCorners[5] - py1 >> 1);
    }
}
