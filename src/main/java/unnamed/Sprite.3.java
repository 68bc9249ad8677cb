/*
 * Runs one simulation step of a top-down car in drawFrame. Boost and brake timers first adjust
 * speed. A two-axle model then pulls the front velocity (accelVec) towards the steered heading and
 * the rear velocity (amounts) straight ahead, and both are integrated into body positions. Next
 * the step samples terrain from the shared static activeMap and resolves collisions with the
 * parent track's round objects, hit sprites and tile edges, and with the other cars in the static
 * activeSprites list. It ends with steering return, timestamps, checkpoint and bonus flags. Sprite
 * instances also act as maps, tracks and levels, so fields such as bestLap, speed and activeCount3
 * play different roles depending on which object is read.
 */
package unnamed;
import java.util.Vector;

public class Sprite {
    private static final int[] lookupTable;
    private static final String[] mapNames = {"la", "la_spr", "santafe", "santafe_spr", "batonrouge", "batonrouge_spr",
            "miami", "miami_spr"};
    private static final String[] spriteNames = {"LAtut", "LAtut", "LAint_spr", "LAint", "LAint", "LAint_spr", "SFint", "SFint",
            "LAint_spr", "BRint", "BRint", "LAint_spr", "FCint", "FCint", "LAint_spr"};
    public static final int[] angleTable;
    public static final int[] speedTable;
    public static final boolean[] flags;
    public static int activeCount;
    /**
     * Radius passed to isWithin when testing checkpoint progress in the flagO branch.
     */
    public static int paletteStride;
    /**
     * Subtracted from the second local coordinate when the car is tested against the track's round
     * objects.
     */
    public static int cameraX;
    /**
     * Shared by all cars; each entry advances once per step while this car accelerates or brakes.
     */
    public static Sprite[] nitroFrames;
    /**
     * Bit 0x80 selects the shorter boost and brake durations in drawFrame (900 and 700 instead of
     * 1800 and 2400).
     */
    public static int clipFlags;
    public static Sprite current;
    public static int bottomY;
    public static int currentIndex2;
    /**
     * Map read by the terrain lookup; its hasBlocks, bestLap, frameHeight, animFrame2, speed and
     * tile fields describe the grid.
     */
    public static Sprite activeMap;
    /**
     * When 1, drawFrame ends with checkHit(88, 0) and skips all race-progress checks.
     */
    public static int phase;
    public static int rank;
    public static int stage;
    public static int cursorX;
    public static int cursorY;
    public static int cursor;
    public static int[] buffer;
    /**
     * Cars tested against each other; drawFrame resolves only the first overlapping entry per
     * step.
     */
    public static Vector activeSprites;
    /**
     * Radius passed to isWithin for the bonus checks.
     */
    public static int alphaValue;
    /**
     * Cell size in world units; positions divide by it to get cells, and car radii are 20 cell
     * widths.
     */
    public static int cellHeight;
    public static int cellWidth;

    /**
     * Tiles (or blocks) per row; multiplies the row index in both lookup modes.
     */
    private short mapWidth;
    private short blockRows;
    /**
     * Bits dropped from a tile coordinate to get its block coordinate; tileMaskX and tileMaskY
     * keep the remaining inner bits.
     */
    private short tileShift;
    private short tileMaskX;
    private short tileMaskY;
    /**
     * Tile bytes; in block mode one byte per block picks a base offset from amounts, and the inner
     * tiles follow at that offset.
     */
    private byte[] tileData;
    /**
     * Set during a step by slip or by terrain under mask 6, read by the activeIndex timer, and
     * cleared at the end of drawFrame.
     */
    private boolean animating;
    private boolean isLocked;
    private int lastHitTime;
    private int lastHornTime;
    private byte[] data;
    /**
     * Maps a masked tile value to terrain flag bits.
     */
    private byte[] frameData2;
    public boolean finished;
    public int finishPlace;
    public boolean dirty2;
    public boolean flagO;
    public boolean completedLevel;
    /**
     * Created on first use with one entry per checkpoint; entries only ever change from false to
     * true.
     */
    public boolean[] checkpointHit;
    public boolean flagR;
    public boolean flagS;
    public boolean bonusCheck;
    public boolean bonusAwarded;
    public boolean dirty3;
    public BonusItem camera;
    public String[] labels;
    /**
     * On a map, the row count in cells; on a car, the time after which dirty3 is cleared.
     */
    public int frameHeight;
    /**
     * Index in activeSprites of the car hit this step, or -1.
     */
    public int animFrame;
    public Sprite parent2;
    /**
     * Together with alphaLevel, the push vector from the last round-object contact, reset to zero
     * each step.
     */
    public int currentFrame;
    public int alphaLevel;
    public short colCount;
    public int cameraY2;
    public short[] edges;
    public int animFrame2;
    public byte[] animData;
    /**
     * Next-index links of the track's object list; -1 ends the list.
     */
    public byte[] byteBuffer1;
    public boolean completed;
    /**
     * Per-object arrays of the track: type offset into animData, grid X and Y, and flag bits in
     * byteBuffer3 (0x10 tested for contact, 0x20 pushes out, 0x40 effect already fired).
     */
    public short[] partYOffsets;
    public short[] edgeX;
    public short[] edgeY;
    public byte[] byteBuffer3;
    /**
     * Effect sprite per object, created on the first trigger and reused later.
     */
    public Sprite[] childSprites;
    /**
     * Rate at which steering returns to zero, elapsed * brakeForce / 256 per step.
     */
    public int brakeForce;
    /**
     * Steering angle; divided by 256 it indexes MathMidlet.sin and cos, and it decays towards zero
     * each step.
     */
    public int pageCount;
    public int frameTotal;
    public int baseSize;
    public int speed;
    /**
     * Speed at the start of a brake ramp; reset to baseSize when neither boost nor brake runs.
     */
    public int bestLap;
    public int offsetX;
    public boolean accelerating;
    public boolean braking;
    /**
     * Start time of the current boost or brake, compared against Game.getTime().
     */
    public int animIndex;
    public int carId;
    /**
     * Terrain flags from the last sample; any bit in mask 6 sets isLocked, and bit 1 feeds the
     * activeIndex timer.
     */
    public int frameTick;
    /**
     * On a car, true when a static collision happened this step; on a map, selects block-mode
     * lookup.
     */
    public boolean hasBlocks;
    public boolean active2;
    /**
     * Counts steps since the last hit; while it is nonzero the doubled lateral grip is off.
     */
    public int recoverTimer;
    public boolean hitPlayer;
    /**
     * On a car, the bounce percentage used against cars with a different value; on a level,
     * selects the checkpoint rule (1, 2 or 3).
     */
    public int collisionState;
    /**
     * Four corners as x,y pairs at indices 0-1, 2-3, 4-5 and 6-7; cacheB holds the same corners
     * from the previous step.
     */
    public int[] bodyPoints;
    public int[] cacheB;
    public int centerX;
    public int centerY2;
    public boolean dirtyFlag;
    public boolean noCollision;
    /**
     * On a car, value 1 enables the boost timers, doubled grip and bounds collision, and makes the
     * car immovable against others; on the track, it is the cursor of the object-list walk.
     */
    public int activeCount3;
    public Sprite parent;
    public boolean isRacing;
    /**
     * Skips terrain sampling and car-to-car collision.
     */
    public boolean frozen;
    public boolean enabledAl;
    public boolean enabledAm;
    public boolean enabledAn;
    public int currentIndex;
    /**
     * Multiplier for the front axle's lateral force; on a map, the mask applied to tile bytes.
     */
    public int alpha;
    /**
     * Reset to 6 and 8 at each terrain sample; rearTraction scales the rear lateral force and
     * frontTraction the rear longitudinal force.
     */
    public int frontTraction;
    public int rearTraction;
    /**
     * Rear and front axle positions, moved by amounts and accelVec respectively, and shifted
     * directly by car pushes.
     */
    public int[] bodyAnchors;
    public int[] bodyOffsets;
    /**
     * Rear axle velocity in world space; accelVec below is the front axle's.
     */
    public int[] amounts;
    public int[] accelVec;
    /**
     * Forward and side axes; a velocity dotted with them and divided by 256 gives its body-frame
     * components.
     */
    public int[] axisA;
    public int[] axisB;
    public boolean accelerating2;
    /**
     * Center from the previous step; collision normals point from the obstacle to this point
     * rather than to the current center.
     */
    public int prevCenterX;
    public int prevCenterY;
    /**
     * Minimum interval between lastHornTime refreshes; a negative value disables them.
     */
    public int bitCount;
    /**
     * Time when the car began animating on terrain with bit 1, or -1.
     */
    public int activeIndex;

    /**
     * Advances this car by one step. The delta argument only feeds the optional accelerate call,
     * and integration uses Game.getDelta(). The sections run in a fixed order, so each collision
     * pass sees the velocity and position changes made by earlier passes.
     */
    public void drawFrame(int delta) {
        // Power multiplier for both axles, reset every step.
        frameTotal = 65;
        if (accelerating2) {
            accelerate(delta, false);
        }
        if (activeCount3 == 1) {
            boolean fastMode = (clipFlags & 0x80) != 0;
            boolean boosting = accelerating || braking;
            if (boosting) {
                if (!accelerating) {
                    // Brake ramp: speed falls linearly from bestLap towards baseSize over the
                    // duration. For example, bestLap 1200, baseSize 1000, duration 2400 and delta
                    // 48 give a step of 48*200/2400 = 4.
                    int duration = fastMode ? 700 : 2400;
                    boolean expired = Game.getTime() - animIndex > duration;
                    if (!expired) {
                        int step = Game.getDelta() * (bestLap - baseSize) / duration;
                        speed -= step;
                        setHealth(speed);
                    } else {
                        braking = false;
                        bestLap = baseSize;
                    }
                } else {
                    // Boost: accelerate is called every step until the duration since animIndex
                    // has passed, then stopAcceleration ends it.
                    int duration = fastMode ? 900 : 1800;
                    boolean expired = Game.getTime() - animIndex > duration;
                    if (!expired) {
                        accelerate(Game.getDelta(), false);
                    } else {
                        stopAcceleration();
                    }
                }
            } else {
                // With no boost or brake running, the next brake ramp starts from the base speed.
                bestLap = baseSize;
            }
        }

        // Slip: how far the front and rear velocity directions diverge
        int slip;
        // At speed 200 or below slip stays 0, so only a moving car can set animating from
        // skidding.
        if (speed > 200) {
            int[] frontDir = new int[2];
            MathMidlet.copy(frontDir, accelVec);
            MathMidlet.normalize(frontDir);
            int[] rearDir = new int[2];
            MathMidlet.copy(rearDir, amounts);
            MathMidlet.normalize(rearDir);
            // Parsed as (65536 - dot) >> 8: parallel directions give 0, and a dot of 57344 gives
            // 32, the threshold tested next.
            slip = 65536 - MathMidlet.dot(frontDir, rearDir) >> 8;
        } else {
            slip = 0;
        }
        if (slip > 32) {
            animating = true;
        }

        // Front axle force towards the steered direction
        int frontPower = speed * frameTotal;
        // The target points along (sin, cos) of the heading index, scaled by speed * frameTotal /
        // 256.
        int heading = pageCount / 256;
        int[] frontTarget = {MathMidlet.sin(heading), MathMidlet.cos(heading)};
        MathMidlet.scale(frontTarget, frontPower / 256);
        // Front velocity in the car's frame, x along axisB and y along axisA; the force is the gap
        // between target and current.
        int[] frontLocal = {MathMidlet.dot(accelVec, axisB) / 256, MathMidlet.dot(accelVec, axisA) / 256};
        int[] frontForce = new int[2];
        frontForce[0] = frontTarget[0] - frontLocal[0];
        frontForce[1] = frontTarget[1] - frontLocal[1];
        // Lateral grip doubles only for a car with activeCount3 1 that is not recovering and whose
        // steering is under 2048; the rear allows 4096.
        if (activeCount3 == 1 && recoverTimer == 0 && Math.abs(pageCount) < 2048) {
            frontForce[0] <<= 1;
        }
        // Lateral and longitudinal parts use separate multipliers.
        frontForce[0] *= alpha;
        frontForce[1] *= currentIndex;

        // Rear axle force straight ahead
        int rearPower = speed * frameTotal;
        // The rear axle aims straight along axisA at the same power.
        int[] rearTarget = {0, rearPower};
        int[] rearLocal = {MathMidlet.dot(amounts, axisB) / 256, MathMidlet.dot(amounts, axisA) / 256};
        int[] rearForce = new int[2];
        rearForce[0] = rearTarget[0] - rearLocal[0];
        rearForce[1] = rearTarget[1] - rearLocal[1];
        if (activeCount3 == 1 && recoverTimer == 0 && Math.abs(pageCount) < 4096) {
            rearForce[0] <<= 1;
        }
        rearForce[0] *= rearTraction;
        rearForce[1] *= frontTraction;

        // Each axle's longitudinal force becomes the sum of both: front 10 and rear 30 give 40 on
        // each.
        int frontLongitudinal = frontForce[1];
        frontForce[1] += rearForce[1];
        rearForce[1] += frontLongitudinal;
        int[] frontWorld = new int[2];
        transformPoint(frontForce, frontWorld);
        int[] rearWorld = new int[2];
        transformPoint(rearForce, rearWorld);
        int elapsed = Game.getDelta();
        // Cleared so they hold a push only when a round object is resolved this step.
        currentFrame = 0;
        alphaLevel = 0;
        // Forces are divided by 16 before being added to the velocities. Positions then move by
        // velocity * elapsed / 1000, so 2000 with elapsed 50 moves 100.
        accelVec[0] += frontWorld[0] >> 4;
        accelVec[1] += frontWorld[1] >> 4;
        amounts[0] += rearWorld[0] >> 4;
        amounts[1] += rearWorld[1] >> 4;
        bodyOffsets[0] += accelVec[0] * elapsed / 1000;
        bodyOffsets[1] += accelVec[1] * elapsed / 1000;
        bodyAnchors[0] += amounts[0] * elapsed / 1000;
        bodyAnchors[1] += amounts[1] * elapsed / 1000;
        // Must follow integration, because the terrain and collision code below reads centerX,
        // centerY2 and bodyPoints.
        updateTransform();

        // Sample the terrain type under the car from the active map
        if (!frozen) {
            // World position to cell; the map's bestLap and frameHeight bound the cells, and
            // animFrame2 and speed give cells per tile.
            int cellColumn = centerX / cellWidth;
            int cellRow = centerY2 / cellHeight;
            int terrain;
            if (Sprite.activeMap.hasBlocks) {
                Sprite map = Sprite.activeMap;
                if (cellColumn >= 0 && cellRow >= 0 && cellColumn < map.bestLap && cellRow < map.frameHeight) {
                    // A tile coordinate splits into a block part (shifted) and an inner part
                    // (masked). With tileShift 2 and tileMaskX 3, tileX 13 gives blockX 3 and
                    // innerX 1, and blockRows is the row length inside a block.
                    int tileX = cellColumn / map.animFrame2;
                    int tileY = cellRow / map.speed;
                    int innerX = tileX & map.tileMaskX;
                    int blockX = tileX >> map.tileShift;
                    int innerOffset = (tileY & map.tileMaskY) * map.blockRows;
                    int blockIndex = (tileY >> map.tileShift) * map.mapWidth + blockX;
                    byte block = map.tileData[blockIndex];
                    // The masked tile value indexes frameData2 to get the terrain flags.
                    int tile = map.tileData[map.amounts[block] + innerOffset + innerX] & map.alpha;
                    terrain = map.frameData2[tile];
                } else {
                    // Outside the map the terrain is 128, which has no bit in mask 6 and no bit 1.
                    terrain = 128;
                }
            } else {
                Sprite map = Sprite.activeMap;
                if (cellColumn >= 0 && cellRow >= 0 && cellColumn < map.bestLap && cellRow < map.frameHeight) {
                    // Flat mode: one tile byte per tile, row-major, with mapWidth tiles per row.
                    int tileIndex = cellColumn / map.animFrame2 + cellRow / map.speed * map.mapWidth;
                    int tile = map.tileData[tileIndex] & map.alpha;
                    terrain = map.frameData2[tile];
                } else {
                    terrain = 128;
                }
            }
            frameTick = terrain;
            isLocked = false;
            // Traction returns to its defaults at every sample; animating is also set only when
            // the car moves forward.
            frontTraction = 6;
            rearTraction = 8;
            if ((frameTick & 6) != 0) {
                isLocked = true;
                if (speed > 0) {
                    animating = true;
                }
            }
        }

        // Collide with the round objects of the track
        hasBlocks = false;
        int posX = this.centerX;
        int posY = this.centerY2;
        int prevX = this.prevCenterX;
        int prevY = this.prevCenterY;
        int radius = 20 * cellWidth;
        // Walks the track's object list: baseSize is the head, byteBuffer1 links to the next
        // index, and the track's activeCount3 is the cursor. The walk stops at the first push-out
        // object whose overlap is positive.
        Sprite track = this.parent;
        track.activeCount3 = track.baseSize;
        int objectIndex = track.activeCount3;
        boolean bumped;
        while (true) {
            if (objectIndex == -1) {
                bumped = false;
                break;
            }
            Sprite objects = this.parent;
            boolean touching;
            if (objects.data != null) {
                if (objectIndex != -1) {
                    // Car position in the object table's coordinates, using the track offsets and
                    // the static cameraX.
                    int localX = toWorldY(posX) + objects.offsetX;
                    int localY = toWorldX(posY) + objects.cameraY2 - cameraX;
                    byte objectFlags = objects.byteBuffer3[objectIndex];
                    // Contact reach is the type's size plus 10, compared as squares so no square
                    // root is needed.
                    if ((objectFlags & 0x10) != 0) {
                        short type = objects.partYOffsets[objectIndex];
                        short objectX = objects.edgeX[objectIndex];
                        short objectY = objects.edgeY[objectIndex];
                        int reach = objects.animData[type + 2] + 10;
                        int dx = objectX - localX;
                        int dy = objectY - localY;
                        if (reach * reach - (dx * dx + dy * dy) > 0) {
                            // A type with bit 0x40 fires its effect once per object. The effect
                            // index picks a label for the object's child sprite placed at the
                            // object, and -1 clears it. Setting 0x40 stops repeats, and objects
                            // with bit 8 also lose 0x10 and 0x20, so later steps skip them.
                            if ((objects.animData[type + 3] & 0x40) != 0 && (objects.byteBuffer3[objectIndex] & 0x40) == 0) {
                                byte effect = objects.animData[type + 8];
                                if (effect != -1) {
                                    if (objects.childSprites[objectIndex] == null) {
                                        objects.childSprites[objectIndex] = new Sprite(objects.parent2);
                                    }
                                    objects.childSprites[objectIndex].setZOrder(objectX, objectY);
                                    objects.childSprites[objectIndex].setStateByName(objects.labels[effect]);
                                } else {
                                    objects.childSprites[objectIndex] = null;
                                }
                                objects.byteBuffer3[objectIndex] |= 0x40;
                                if ((objectFlags & 8) != 0) {
                                    objects.byteBuffer3[objectIndex] &= ~0x30;
                                }
                            }
                            touching = true;
                        } else {
                            touching = false;
                        }
                    } else {
                        touching = false;
                    }
                } else {
                    touching = false;
                }
            } else {
                touching = false;
            }
            if (touching) {
                short type = this.parent.partYOffsets[objectIndex];
                // Objects without bit 0x20 do not push; contact only passes half the speed to
                // setHealth.
                if ((this.parent.byteBuffer3[objectIndex] & 0x20) != 0) {
                    byte size = this.parent.animData[type + 2];
                    short objectX = this.parent.edgeX[objectIndex];
                    short objectY = this.parent.edgeY[objectIndex];
                    int objectRadius = size * cellWidth;
                    int worldX = objectX * cellWidth;
                    int worldY = objectY * cellHeight;
                    // Parsed as ((radius + objectRadius) >> 1) squared minus the squared distance;
                    // a positive value means the car center lies within the mean of the two radii.
                    int overlap = MathMidlet.square(radius + objectRadius >> 1) - MathMidlet.lengthSquared(posX - worldX, posY - worldY);
                    if (overlap > 0) {
                        int[] normal = new int[2];
                        // The normal points from the object to the previous center, so a car that
                        // moved past the center is pushed back the way it came.
                        normal[0] = prevX - worldX;
                        normal[1] = prevY - worldY;
                        MathMidlet.normalize(normal);
                        int push = MathMidlet.sqrt(overlap);
                        int[] offset = {posX - worldX, posY - worldY};
                        // A current offset against the normal means the car crossed the center,
                        // and the push grows by objectRadius >> 9.
                        if (normal[0] * offset[0] + normal[1] * offset[1] < 0) {
                            push += objectRadius >> 9;
                        }
                        // A fixed 1638 makes even a tiny overlap push; scaled by the normal and
                        // shifted right 8, the push is kept in currentFrame and alphaLevel.
                        int pushForce = push + 1638;
                        currentFrame = pushForce * normal[0] >> 8;
                        alphaLevel = pushForce * normal[1] >> 8;
                        // Zero or negative means moving into the object: bumped is set and the
                        // front velocity is changed along the normal. Moving away also ends the
                        // walk, but without a bump.
                        int approach = normal[0] * accelVec[0] + normal[1] * accelVec[1] >> 8;
                        if (approach <= 0) {
                            bumped = true;
                            clearSelection();
                            moveVector(accelVec, approach, normal[0], normal[1]);
                            applyHeadwind(accelVec, normal[0], normal[1]);
                            break;
                        }
                        bumped = false;
                        break;
                    }
                } else {
                    setHealth(speed >> 1);
                }
            }
            Sprite list = this.parent;
            // The cursor stays at -1 once the list is exhausted, which ends the loop.
            if (list.activeCount3 != -1) {
                list.activeCount3 = list.byteBuffer1[list.activeCount3];
            }
            objectIndex = list.activeCount3;
        }
        // advancePose runs at most once for this pass.
        hasBlocks = bumped;
        if (hasBlocks) {
            advancePose();
        }

        // Collide each body corner with the track's hit sprites
        if (this.parent.colCount > 0) {
            // Corners are tried in the order (0,1), (2,3), (6,7), (4,5), each with its cacheB
            // position and a neighbouring corner, passing 0, 1, 3 and 2 as the last argument. The
            // first corner that strikes ends the pass.
            int[] corner = new int[2];
            int[] lastCorner = new int[2];
            int[] nextCorner = new int[2];
            corner[0] = bodyPoints[0];
            corner[1] = bodyPoints[1];
            lastCorner[0] = cacheB[0];
            lastCorner[1] = cacheB[1];
            nextCorner[0] = bodyPoints[6];
            nextCorner[1] = bodyPoints[7];
            // findHitSprite returns -1 when no hit sprite is found, and collideSegment is then not
            // called.
            int hit = this.parent.findHitSprite(corner[0], corner[1]);
            boolean struck;
            if (hit != -1 && collideSegment(hit, corner, lastCorner, nextCorner, accelVec, 0) != 0) {
                struck = true;
            } else {
                corner[0] = bodyPoints[2];
                corner[1] = bodyPoints[3];
                lastCorner[0] = cacheB[2];
                lastCorner[1] = cacheB[3];
                nextCorner[0] = bodyPoints[4];
                nextCorner[1] = bodyPoints[5];
                int hit1 = this.parent.findHitSprite(corner[0], corner[1]);
                if (hit1 != -1 && collideSegment(hit1, corner, lastCorner, nextCorner, accelVec, 1) != 0) {
                    struck = true;
                } else {
                    corner[0] = bodyPoints[6];
                    corner[1] = bodyPoints[7];
                    lastCorner[0] = cacheB[6];
                    lastCorner[1] = cacheB[7];
                    nextCorner[0] = bodyPoints[0];
                    nextCorner[1] = bodyPoints[1];
                    int hit2 = this.parent.findHitSprite(corner[0], corner[1]);
                    if (hit2 != -1 && collideSegment(hit2, corner, lastCorner, nextCorner, accelVec, 3) != 0) {
                        struck = true;
                    } else {
                        corner[0] = bodyPoints[4];
                        corner[1] = bodyPoints[5];
                        lastCorner[0] = cacheB[4];
                        lastCorner[1] = cacheB[5];
                        nextCorner[0] = bodyPoints[2];
                        nextCorner[1] = bodyPoints[3];
                        int hit3 = this.parent.findHitSprite(corner[0], corner[1]);
                        if (hit3 != -1 && collideSegment(hit3, corner, lastCorner, nextCorner, accelVec, 2) != 0) {
                            struck = true;
                        } else {
                            struck = false;
                        }
                    }
                }
            }
            if (struck) {
                hasBlocks = true;
                advancePose();
            }
        }

        // Collide each body corner's path with the tile edges it crosses
        int[] position = new int[2];
        // collectTiles splits each corner's path from cacheB to bodyPoints into triples: a tile
        // index, then two values handed to resolveEdgeCollision. A -1 tile on a car with
        // activeCount3 1 goes to collideWithBounds. Other tiles are resolved only with bit 0x80,
        // and a result of 2 ends all four corners through the labelled block.
        int[] corner = new int[2];
        int[] lastCorner = new int[2];
        position[0] = this.centerX;
        position[1] = this.centerY2;
        boolean edgeHit;
        edgeCheck:
        {
            corner[0] = bodyPoints[0];
            corner[1] = bodyPoints[1];
            lastCorner[0] = cacheB[0];
            lastCorner[1] = cacheB[1];
            int[] tiles = collectTiles(corner[0], corner[1], lastCorner[0], lastCorner[1]);
            for (int k = 0; k < tiles.length; k += 3) {
                int tile = tiles[k];
                if (tile == -1 && this.activeCount3 == 1) {
                    if (collideWithBounds(corner, accelVec) != 0) {
                        edgeHit = true;
                        break edgeCheck;
                    }
                } else if ((this.parent.readByteAt(tile) & 0x80) != 0 && resolveEdgeCollision(tile, tiles[k + 1], tiles[k + 2], corner, accelVec) == 2) {
                    edgeHit = true;
                    break edgeCheck;
                }
            }
            corner[0] = bodyPoints[2];
            corner[1] = bodyPoints[3];
            lastCorner[0] = cacheB[2];
            lastCorner[1] = cacheB[3];
            int[] tiles1 = collectTiles(corner[0], corner[1], lastCorner[0], lastCorner[1]);
            for (int k = 0; k < tiles1.length; k += 3) {
                int tile = tiles1[k];
                if (tile == -1 && this.activeCount3 == 1) {
                    if (collideWithBounds(corner, accelVec) != 0) {
                        edgeHit = true;
                        break edgeCheck;
                    }
                } else if ((this.parent.readByteAt(tile) & 0x80) != 0 && resolveEdgeCollision(tile, tiles1[k + 1], tiles1[k + 2], corner, accelVec) == 2) {
                    edgeHit = true;
                    break edgeCheck;
                }
            }
            corner[0] = bodyPoints[6];
            corner[1] = bodyPoints[7];
            lastCorner[0] = cacheB[6];
            lastCorner[1] = cacheB[7];
            int[] tiles2 = collectTiles(corner[0], corner[1], lastCorner[0], lastCorner[1]);
            for (int k = 0; k < tiles2.length; k += 3) {
                int tile = tiles2[k];
                if (tile == -1 && this.activeCount3 == 1) {
                    if (collideWithBounds(corner, accelVec) != 0) {
                        edgeHit = true;
                        break edgeCheck;
                    }
                } else if ((this.parent.readByteAt(tile) & 0x80) != 0 && resolveEdgeCollision(tile, tiles2[k + 1], tiles2[k + 2], corner, accelVec) == 2) {
                    edgeHit = true;
                    break edgeCheck;
                }
            }
            corner[0] = bodyPoints[4];
            corner[1] = bodyPoints[5];
            lastCorner[0] = cacheB[4];
            lastCorner[1] = cacheB[5];
            int[] tiles3 = collectTiles(corner[0], corner[1], lastCorner[0], lastCorner[1]);
            for (int k = 0; k < tiles3.length; k += 3) {
                int tile = tiles3[k];
                if (tile == -1 && this.activeCount3 == 1) {
                    if (collideWithBounds(corner, accelVec) != 0) {
                        edgeHit = true;
                        break edgeCheck;
                    }
                } else if ((this.parent.readByteAt(tile) & 0x80) != 0 && resolveEdgeCollision(tile, tiles3[k + 1], tiles3[k + 2], corner, accelVec) == 2) {
                    edgeHit = true;
                    break edgeCheck;
                }
            }
            // Reached only if no corner produced a hit.
            edgeHit = false;
        }
        if (edgeHit) {
            hasBlocks = true;
            advancePose();
        }

        // Collide with the other cars
        hitPlayer = false;
        // Only the first other car that overlaps is resolved; animFrame records its index for the
        // attach step below.
        if (!frozen) {
            animFrame = -1;
            if (activeSprites != null) {
                int count = activeSprites.size();
                int myX = this.centerX;
                int myY = this.centerY2;
                int myPrevX = this.prevCenterX;
                int myPrevY = this.prevCenterY;
                int carRadius = 20 * cellWidth;
                for (int index = 0; index < count; index++) {
                    Sprite other = (Sprite) activeSprites.elementAt(index);
                    // Skips this car, cars not racing and cars whose axisA is zero.
                    if (!equals(other) && other.isRacing && (other.axisA[0] != 0 || other.axisA[1] != 0)) {
                        int otherX = other.centerX;
                        int otherY = other.centerY2;
                        int dy = myY - otherY;
                        int dx = myX - otherX;
                        // Far cars are rejected per axis before the squared-distance test.
                        if (MathMidlet.abs(dx) <= 524288 && MathMidlet.abs(dy) <= 524288) {
                            // Both cars use the same radius of 20 cell widths, so the overlap is
                            // one radius squared minus the squared distance.
                            int overlap = MathMidlet.square(carRadius) - MathMidlet.lengthSquared(dx, dy);
                            if (overlap > 0) {
                                int[] normal = new int[2];
                                animFrame = index;
                                normal[0] = myPrevX - otherX;
                                normal[1] = myPrevY - otherY;
                                MathMidlet.normalize(normal);
                                // Each side takes half the penetration; a crossed center adds
                                // carRadius >> 10.
                                int push = MathMidlet.sqrt(overlap) >> 1;
                                int[] offset = {myX - otherX, myY - otherY};
                                if (normal[0] * offset[0] + normal[1] * offset[1] < 0) {
                                    push += carRadius >> 10;
                                }
                                int pushOtherX = normal[0] * push;
                                int pushOtherY = normal[1] * push;
                                int pushSelfY;
                                int pushSelfX;
                                // A car with activeCount3 1 is never moved, and the other car
                                // takes twice the half push. If only the other car has that value,
                                // this car takes twice the half push; otherwise each takes half.
                                // For example, normal (256, 0) and push 3 move this car by +768 in
                                // x and the other by -768.
                                if (this.activeCount3 != 1) {
                                    if (other.activeCount3 == 1) {
                                        pushSelfY = pushOtherY * 2;
                                        pushOtherY = 0;
                                        pushSelfX = pushOtherX * 2;
                                        pushOtherX = 0;
                                    } else {
                                        pushSelfY = pushOtherY;
                                        pushSelfX = pushOtherX;
                                    }
                                } else {
                                    pushSelfX = 0;
                                    pushSelfY = 0;
                                    pushOtherY *= 2;
                                    pushOtherX *= 2;
                                }
                                bodyOffsets[0] += pushSelfX;
                                bodyOffsets[1] += pushSelfY;
                                bodyAnchors[0] += pushSelfX;
                                bodyAnchors[1] += pushSelfY;
                                other.bodyOffsets[0] -= pushOtherX;
                                other.bodyOffsets[1] -= pushOtherY;
                                other.bodyAnchors[0] -= pushOtherX;
                                other.bodyAnchors[1] -= pushOtherY;
                                int[] otherVelocity = new int[2];
                                otherVelocity[0] = (other.accelVec[0] + other.amounts[0]) / 2;
                                otherVelocity[1] = (other.accelVec[1] + other.amounts[1]) / 2;
                                int[] contactVelocity;
                                // Uses the rear velocity when the normal has a nonnegative
                                // component along axisA, otherwise the front velocity. It is
                                // compared with the other car's mean axle velocity.
                                if (normal[0] * axisA[0] + normal[1] * axisA[1] >= 0) {
                                    contactVelocity = this.amounts;
                                } else {
                                    contactVelocity = accelVec;
                                }
                                int[] relative = new int[2];
                                relative[0] = contactVelocity[0] - otherVelocity[0];
                                relative[1] = contactVelocity[1] - otherVelocity[1];
                                // Closing speed along the normal, divided by 256.
                                int impact = (normal[0] * relative[0] + normal[1] * relative[1]) / 256;
                                int bounce;
                                // Bounce is 100 percent when both collision states match,
                                // otherwise this car's collisionState; 150 * bounce / 100 is then
                                // added along the normal.
                                if (this.collisionState != other.collisionState) {
                                    bounce = this.collisionState;
                                } else {
                                    bounce = 100;
                                }
                                relative[0] += normal[0] * 150 * bounce / 100;
                                relative[1] += normal[1] * 150 * bounce / 100;
                                // Drag is applied for both cars with opposite normals, then the
                                // relative vector is moved by impact along each normal in turn.
                                applyDrag(relative, normal[0], normal[1]);
                                other.applyDrag(relative, -normal[0], -normal[1]);
                                moveVector(relative, impact, normal[0], normal[1]);
                                moveVector(relative, impact, -normal[0], -normal[1]);
                                break;
                            }
                        }
                    }
                }
            }
            // The two cars are attached to each other, and hitPlayer marks contact with the
            // scene's camera car.
            active2 = animFrame != -1;
            if (active2) {
                Sprite other = (Sprite) activeSprites.elementAt(animFrame);
                other.attachChild(this);
                attachChild(other);
                if (other == Game.scene.camera) {
                    hitPlayer = true;
                }
                advancePose();
            }
        } else {
            active2 = false;
        }

        // Any hit restarts the six-step recovery window; otherwise the timer counts down to 0.
        if (!hasBlocks && !active2) {
            if (recoverTimer > 0) {
                recoverTimer = recoverTimer - 1;
            }
        } else {
            recoverTimer = 6;
        }

        // Let the steering return towards straight ahead
        int steerReturn = elapsed * brakeForce / 256;
        // Steering moves towards zero: 3000 with elapsed 50 and brakeForce 512 becomes 2900. A
        // step past zero flips the sign, so 50 with the same return becomes 0 rather than -50.
        int steering = pageCount - MathMidlet.sign(pageCount) * steerReturn;
        if (steering * pageCount < 0) {
            steering = 0;
        }
        pageCount = steering;

        // Refreshed at most once per 100 time units while on mask-6 terrain above speed 200.
        if (enabledAl && (frameTick & 6) != 0 && speed > 200 && Game.getTime() - lastHitTime > 100) {
            lastHitTime = Game.getTime();
        }
        // activeIndex keeps its first timestamp while the condition holds and returns to -1 when
        // it fails.
        if (enabledAm) {
            if (animating && !frozen && (frameTick & 1) != 0) {
                if (activeIndex != -1) {
                    if (Game.getTime() - activeIndex > 600) {}
                } else {
                    activeIndex = Game.getTime();
                }
            } else {
                activeIndex = -1;
            }
        }
        if (enabledAn && bitCount >= 0 && Game.getTime() - lastHornTime > bitCount) {
            lastHornTime = Game.getTime();
        }
        // completed mirrors whether a boost or brake runs, and the shared nitroFrames advance only
        // then.
        if (nitroFrames != null) {
            if (!accelerating && !braking) {
                completed = false;
            } else {
                completed = true;
                for (int k = 0; k < nitroFrames.length; k++) {
                    nitroFrames[k].advanceFrame(false);
                }
            }
        }
        updateParticles();
        // Per-step flags are cleared after updateParticles, so only the next step can set them
        // again.
        animating = false;
        noCollision = false;
        dirtyFlag = false;
        // dirty3 stays set until Game.getTime() passes frameHeight.
        if (this.frameHeight < Game.getTime()) {
            dirty3 = false;
        }

        // Race progress: a finished car reports its place through checkHit(98, ...), and dirty2
        // moves the cursor to the level's car. Otherwise the checkpoint or bonus rules run for the
        // level's carId.
        if (phase == 1) {
            checkHit(88, 0);
        } else {
            if (finished) {
                checkHit(98, finishPlace);
                return;
            }
            if (dirty2) {
                moveCursor(currentLevel().carId);
                return;
            }
            if (flagO) {
                int levelCar = currentLevel().carId;
                int checkpointSet = findFirstAt(levelCar);
                if (checkpointSet != -1) {
                    // Sized on first use from the active map's count for this checkpoint set.
                    if (checkpointHit == null) {
                        checkpointHit = new boolean[Sprite.activeMap.getInfo(checkpointSet)];
                        for (int k = 0; k < checkpointHit.length; k++) {
                            checkpointHit[k] = false;
                        }
                    }
                    Sprite level = currentLevel();
                    boolean done;
                    // collisionState 1: checkpoint 0 alone completes the level.
                    if (level.collisionState != 1) {
                        if (level.collisionState == 2 || level.cameraY2 == 8) {
                            // Checkpoints must be passed in order
                            int k = 0;
                            // Only the first unhit checkpoint is tested before returning, so at
                            // most one advances per step; with [true, false, false], checkpoint 1
                            // is tested. completedLevel becomes true only when the last one is
                            // marked.
                            while (k < checkpointHit.length) {
                                if (checkpointHit[k]) {
                                    k++;
                                    continue;
                                }
                                if (isWithin(levelCar, k, paletteStride)) {
                                    checkpointHit[k] = true;
                                    if (k == checkpointHit.length - 1) {
                                        done = true;
                                        completedLevel = done;
                                        return;
                                    }
                                }
                                return;
                            }
                            return;
                        }
                        // With any other state the method returns and changes nothing.
                        if (level.collisionState != 3) {
                            return;
                        }
                        // Checkpoints may be passed in any order
                        done = true;
                        // Every unhit checkpoint in range is marked, and done stays true only if
                        // none is left unhit after this pass.
                        for (int k = 0; k < checkpointHit.length; k++) {
                            if (!checkpointHit[k]) {
                                if (isWithin(levelCar, k, paletteStride)) {
                                    checkpointHit[k] = true;
                                } else {
                                    done = false;
                                }
                            }
                        }
                    } else {
                        if (!isWithin(levelCar, 0, paletteStride)) {
                            return;
                        }
                        done = true;
                        checkpointHit[0] = true;
                    }
                    completedLevel = done;
                    return;
                }
            } else if (!flagR) {
                // Without flagR, bonusCheck sets bonusAwarded when checkpoint 0 of the set is
                // within alphaValue.
                if (bonusCheck) {
                    int levelCar = currentLevel().carId;
                    if (findFirstAt(levelCar) != -1 && isWithin(levelCar, 0, alphaValue)) {
                        bonusAwarded = true;
                        return;
                    }
                }
            } else {
                // With flagR, the same test against checkpoint 0 sets flagS instead.
                int levelCar = currentLevel().carId;
                if (findFirstAt(levelCar) != -1 && isWithin(levelCar, 0, alphaValue)) {
                    flagS = true;
                    return;
                }
            }
        }
    }
}
