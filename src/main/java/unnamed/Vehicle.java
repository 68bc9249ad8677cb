/*
 * Simulates one car as a rear point (position2) and a front point (direction) in fixed-point world
 * coordinates, each with its own velocity (velocity for the rear, accel for the front), and
 * resolves its collisions, effects and race progress. update drives each step: boost and drive
 * forces, integration, then collision passes against track objects, zone polygons, wall tiles or
 * the map border, and other vehicles. Each pass leaves a correction in pendingDx and pendingDy,
 * which refreshCorners applies. After that the step emits effects, extends the skid trail and
 * updates checkpoint, segment and target state. Frame, corner and trail code reads Engine tables
 * at spriteId and, with hasTrail, arrays that only setup allocates, so a sprite slot and setup are
 * expected before place or update.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses can override onCollide, resetRace, render and update; onCollide is empty here and is
 * called on both cars after a car-to-car contact.
 */
public abstract class Vehicle {

    public String[] imageNames;
    public String[] palSuffixes;
    /**
     * Holds a pair {fallback image, fallback palette} per image index, which loadSprite follows
     * when an image file is missing; imageNames and palSuffixes give the file name stems and
     * palette suffixes indexed the same way.
     */
    public int[][]  neighbors;

    /**
     * Subtracts scale*d/128 from each coordinate of pos. Callers pass the normal component of a
     * velocity (n·v/256) as scale together with a 256-long normal, so that component is removed
     * twice and the velocity is mirrored across the surface: v={-512,0} and n={256,0} give scale
     * -512, shift (-512*256)>>7 = -1024, result {512,0}.
     */
    public static void moveBy(int[] pos, int scale, int dx, int dy) {
        int x = pos[0] - (scale * dx >> 7);
        int y = pos[1] - (scale * dy >> 7);
        pos[0] = x;
        pos[1] = y;
    }

    /**
     * Game time until which ready stays true; holdReady sets it and update clears ready once it
     * has passed, so the initial -1 clears ready as soon as game time is non-negative.
     */
    private int        respawnTime;
    /**
     * Set during a step by unclamped acceleration, coasting, braking above speed 200, drift or
     * rough ground; it gates skid marks and tyre smoke, and update clears it at the end of every
     * step.
     */
    private boolean    impact;
    /**
     * True after update finds surface bits 6 under the car; applySpeed then caps speed at 99
     * percent of its limit.
     */
    private boolean    offRoad;
    private int        collidedWith;
    private int        collideSide;
    /**
     * Corner number 0 to 3 that hit a wall or zone edge this step, -1 otherwise; soundFx uses it
     * to place sparks.
     */
    private int        hitSegment;
    /**
     * Translation queued by the collision routines and applied to both body points by
     * refreshCorners, which then zeroes it; update also zeroes it before integration so
     * corrections from an earlier step are dropped.
     */
    private int        pendingDx;
    private int        pendingDy;
    /**
     * Game time of the last dust puff; update spaces puffs more than 100 units apart.
     */
    private int        lastSmokeTime;
    private int        hoodTime;
    /**
     * Skid mark ring of 20 entries with a left (0) and right (1) column; an even entry holds a
     * mark's start points plus its colour, type and active flag, and the following odd entry holds
     * only its end points.
     */
    private int[][]    trailX;
    private int[][]    trailY;
    private boolean[]  trailActive;
    private int[][]    trailColor;
    private int[]      trailType;
    private int        trailTimer;
    private int        trailIndex;
    /**
     * Game time of the last fade step; marks fade at most once per 200 units.
     */
    private int        trailStamp;
    private boolean    trailReady;
    /**
     * Last recorded wheel points: prevPointA holds the x of the left (0) and right (1) points,
     * prevPointB their y; new marks start from here.
     */
    private int[]      prevPointA;
    private int[]      prevPointB;
    /**
     * Set while a boost or its fade runs and Game.flames exists; render then draws the exhaust
     * flames.
     */
    private boolean    drawTrail;
    /**
     * Random offset that puts the wheel animation of different cars out of phase in setWheelFrame.
     */
    public int          seed;
    public int          turnLimit;
    public boolean      resetPending;
    public boolean      nearFinish;
    public int          resetParam;
    public boolean      followLeader;
    public int          segIndex;
    public int          nextSeg;
    public int          segDist;
    public boolean      segReverse;
    public int          position;
    /**
     * Lap limit for followTrack; a lap is added only while lapCount is below it, so the default -1
     * parks nextSeg at -1 on the first wrap.
     */
    public int          lapMax;
    public int          lapCount;
    public boolean      tracking;
    public boolean      hitCheckpoint;
    /**
     * One flag per checkpoint of the current path, created on first use in update and dropped by
     * resetRace.
     */
    public boolean[]    checkpoints;
    public boolean      seekTarget;
    public boolean      targetReached;
    public boolean      targetSet;
    public boolean      flagHit;
    public int          bestLapTime;
    public boolean      inPit;
    public boolean      ready;
    public int[]        perpVector;
    public boolean      braking;
    public int          dragCoef;
    public int          engineForce;
    public int          maxBrakeSpeed;
    public int          steerAngle;
    public int          frictionScale;
    public int          turnRate;
    public int          accelRate;
    public int          minSpeed;
    public int          baseSpeed;
    public int          speed;
    public int          topSpeed;
    public int          boostCount;
    public boolean      boosting;
    public boolean      boostEnding;
    public int          boostStart;
    public int          maxSpeedCap;
    public int          surfaceFlags;
    public boolean      collided;
    public boolean      collidedCar;
    /**
     * Steps left since the last contact; while nonzero, the type 1 sideways doubling in update is
     * off.
     */
    public int          collisionCooldown;
    public boolean      hitPlayer;
    /**
     * Read only in car-to-car contacts, where differing masses change the separation kick.
     */
    public int          mass;
    public int          collisionSide;
    public boolean      stopped;
    public int          grip;
    public Vehicle      leader;
    public boolean      skidding;
    public int          carType;
    public int          spriteId;
    public TileMap      track;
    public boolean      active;
    public int          frame;
    public int          wheelFrame;
    public boolean      offscreen;
    public boolean      sparkFx;
    public boolean      dustFx;
    public boolean      hoodFx;
    public boolean      soundFx;
    public boolean      hasTrail;
    public int          frontFrictionY;
    public int          frontFrictionX;
    public int          latFrictionY;
    public int          latFrictionX;
    /**
     * Rear body point; the collision code shifts world positions right by 8 before comparing them
     * with edge data.
     */
    public int[]        position2;
    /**
     * Front body point, a position rather than a unit vector; updateAxes keeps it
     * 65536*forward/256 ahead of position2 and forward is derived from it.
     */
    public int[]        direction;
    /**
     * Rear point velocity, integrated into position2 each step.
     */
    public int[]        velocity;
    /**
     * Front point velocity, integrated into direction each step; the wall, zone and object passes
     * reflect this one.
     */
    public int[]        accel;
    /**
     * Heading, recomputed from rear to front by updateTransform and normalised; perpVector is it
     * turned a quarter turn.
     */
    public int[]        forward;
    /**
     * Six wheel points as x,y pairs built from the sprite's per-frame wheel offsets; points 0 to 3
     * are the body corners tested for collisions, and points 4 and 5 (indices 8 to 11) are the
     * right and left trail points.
     */
    public int[]        cornerPts;
    public int[]        prevCorners;
    /**
     * Midpoint of points 0 and 2 of cornerPts, set by updateCorners and refreshCorners; collisions
     * use these fields, while centerX() and centerY() give the midpoint of the two body points.
     */
    public int          centerX;
    public int          centerY;
    public int          prevCenterX;
    public int          prevCenterY;
    public int          hoodDelay;
    public int          lastSoundTime;
    public int          dustStart;

    /**
     * Draws the base frame, then, when wheelFrame is 1 or 2 and the sprite has extra frames,
     * overlays the frame one or two blocks of frameOffsets further on.
     */
    public final void drawSprite(Graphics graphics, int x, int y) {
        Sprite sprite = Engine.sprites[spriteId];
        if (sprite != null) {
            int frame = this.frame;
            sprite.draw(graphics, frame, x, y, false);
            if (wheelFrame > 0 && Engine.hasWheelFrames[spriteId] > 0) {
                sprite.draw(graphics, frame + Engine.frameOffsets[spriteId] * wheelFrame, x, y, false);
            }
        }
    }

    public void onCollide(Vehicle other) {
    }

    /**
     * Allocates nothing: vectors, corner arrays and tables stay null, so an instance built only
     * this way cannot run the physics or sprite code.
     */
    public Vehicle(boolean unused) {
    }

    /**
     * direction starts at {65536, 0} so the front point lies to the right of the rear point until
     * place sets a real pose; dustStart -1 means no smoke timer is running.
     */
    public Vehicle() {
        this(false);
        active = true;
        position2 = new int[]{0, 0};
        direction = new int[]{65536, 0};
        velocity = new int[]{0, 0};
        accel = new int[]{0, 0};
        forward = new int[]{0, 0};
        perpVector = new int[]{0, 0};
        cornerPts = new int[12];
        prevCorners = new int[12];
        dustStart = -1;
    }

    /**
     * The flags choose which effects and whether a skid trail this car produces; setup, reached
     * through loadSprite or assignSprite, fills the handling values later.
     */
    public Vehicle(int carType, boolean sparkFx, boolean dustFx, boolean hoodFx, boolean soundFx, boolean hasTrail) {
        this();
        seed = RandomSource.random();
        imageNames = new String[]{"ec", "tu", "hp", "ex", "po", "su", "tu"};
        String[] damagedNames = {"ecd", "tud", "hpd", "exd", "po", "sud", "tud"};
        palSuffixes = new String[]{"_b", "_g", "_r", "_s", "_y", "_p"};
        neighbors = new int[][]{{0, -1}, {0, 0}, {1, 3}, {2, 4}, {0, 0}, {0, 2}, {0, 5}};
        track = World.currentTrack();
        this.carType = carType;
        this.sparkFx = sparkFx;
        this.dustFx = dustFx;
        this.hoodFx = hoodFx;
        this.soundFx = soundFx;
        this.hasTrail = hasTrail;
        ready = false;
        respawnTime = -1;
        resetPending = false;
        nearFinish = false;
        followLeader = false;
        segIndex = 0;
        nextSeg = 0;
        segDist = 0;
        segReverse = false;
        lapMax = -1;
        lapCount = 1;
        tracking = false;
        hitCheckpoint = false;
        checkpoints = null;
        seekTarget = false;
        targetReached = false;
        targetSet = false;
        flagHit = false;
        bestLapTime = 0;
        // Light mass for type 1, heavier for every other type.
        if (this.carType == 1)
            mass = 100;
        else
            mass = 300;
    }

    /**
     * With a leader, applySpeed caps speed at leader.speed*grip/100 instead of topSpeed: a leader
     * at 3000 with grip 90 gives a 2700 cap. Passing null restores the topSpeed cap.
     */
    public final void setLeader(Vehicle leader, int grip) {
        this.grip = grip;
        this.leader = leader;
    }

    /**
     * Reuses the other car's sprite slot without loading anything, then reapplies setup.
     */
    public final void assignSprite(Vehicle other, int setupIndex) {
        spriteId = other.spriteId;
        setup(setupIndex);
    }

    /**
     * Exchanges slots with the other car; only this car is set up again.
     */
    public final void swapSprite(Vehicle other, int setupIndex) {
        int ownSprite = spriteId;
        spriteId = other.spriteId;
        other.spriteId = ownSprite;
        setup(setupIndex);
    }

    /**
     * Converts both the path point and the car centre to tile coordinates first, so the squared
     * distance is in tiles and inRange compares it with radius squared in the same units.
     */
    public final int segmentDistSq(int trackId, int segment) {
        int path = World.findPath(trackId);
        int segX = World.tileX(World.pointX(path, segment));
        int segY = World.tileY(World.pointY(path, segment));
        int carX = World.tileX(centerX());
        int carY = World.tileY(centerY());
        return (carX - segX) * (carX - segX) + (carY - segY) * (carY - segY);
    }

    /**
     * Averages the front and rear points; the shift applies after the addition, so this is (a+b)/2
     * rounded down.
     */
    public final int centerY() {
        return direction[1] + position2[1] >> 1;
    }

    public final int centerX() {
        return direction[0] + position2[0] >> 1;
    }

    /**
     * Wheel offset tables store six points per frame, so entry frame*6+wheel selects one.
     */
    private final int wheelY(int wheel) {
        return Engine.wheelOffsetsY[spriteId][frame * 6 + wheel];
    }

    private final int wheelX(int wheel) {
        return Engine.wheelOffsetsX[spriteId][frame * 6 + wheel];
    }

    /**
     * Keeps ready true until duration game-time units have passed; update clears it afterwards.
     */
    public final void holdReady(int duration) {
        respawnTime = Engine.getGameTime() + duration;
        ready = true;
    }

    /**
     * Marks all 20 entries empty; it needs the trail arrays that setup allocates for hasTrail
     * cars.
     */
    public final void resetTrail() {
        if (hasTrail) {
            trailTimer = Engine.getGameTime();
            trailStamp = Engine.getGameTime();
            trailIndex = 0;
            for (int i = 0; i < 20; i++) {
                trailX[i][0] = -1;
                trailY[i][0] = -1;
                trailX[i][1] = -1;
                trailY[i][1] = -1;
                trailActive[i] = false;
            }
            trailReady = false;
        }
    }

    // Returns true when the requested speed had to be clamped.
    public final boolean applySpeed(int newSpeed) {
        // The leader or topSpeed cap applies only above minSpeed; speeds at or below minSpeed snap
        // to it and report clamped, even when exactly equal.
        speed = newSpeed;
        if (speed > minSpeed) {
            int limit = topSpeed;
            if (leader != null)
                limit = leader.speed * grip / 100;

            // Off road the cap drops to 99 percent: topSpeed 3600 becomes 3564.
            if (offRoad)
                limit = limit * 99 / 100;

            if (speed <= limit)
                return false;

            speed = limit;
            return true;
        }
        speed = minSpeed;
        return true;
    }

    /**
     * (seed + time) >> 9 & 1 flips every 512 game-time units, giving overlay 1 or 2; 0 when not
     * animating or when the sprite has no wheel frames.
     */
    public final void setWheelFrame(boolean animate) {
        int wheel;
        if (animate && Engine.hasWheelFrames[spriteId] > 0)
            wheel = (seed + Engine.getGameTime() >> 9 & 1) + 1;
        else
            wheel = 0;

        wheelFrame = wheel;
    }

    /**
     * Clamps steering to the range -maxBrakeSpeed to maxBrakeSpeed: with 8960, 10000 becomes 8960
     * and -12000 becomes -8960.
     */
    public final void clampSteer(int steer) {
        int limit = maxBrakeSpeed;
        if (steer >= -limit) {
            if (steer > limit)
                steer = limit;
        } else {
            steer = -limit;
        }
        steerAngle = steer;
    }

    /**
     * Picks the sprite frame from the heading. frameAngles holds descending cosines for half the
     * frames, and the loop stops at the first entry not above -forward[1], or at half when none
     * is. A heading with negative x mirrors the index onto the other half: 16 frames and index 3
     * give frame 13. Index 0 is shared by both halves and is never mirrored.
     */
    public final int computeFrame() {
        int index = 0;
        int heading = -forward[1];
        int half = Engine.frameCounts[spriteId] / 2;

        while (true) {
            if (index >= half) {
                index = half;
                break;
            }

            if (Engine.frameAngles[spriteId][index] <= heading) {
                break;
            }

            ++index;
        }

        if (forward[0] < 0 && index > 0) {
            return Engine.frameCounts[spriteId] - index;
        }

        return index;
    }

    /**
     * Wraps below 0 to the last segment of the path.
     */
    public static int prevSeg(int trackId, int segment) {
        int count = World.segmentCount(World.findPath(trackId));
        if (segment - 1 < 0) {
            return count - 1;
        }
        return segment - 1;
    }

    /**
     * Wraps past the last segment to 0.
     */
    public static int nextSeg(int trackId, int segment) {
        if (segment + 1 < World.segmentCount(World.findPath(trackId))) {
            return segment + 1;
        }
        return 0;
    }

    /**
     * Sets nearFinish once the car centre reaches or passes above the path point's y; only
     * resetRace clears it.
     */
    public final void checkFinish(int trackId, int segment) {
        int path = World.findPath(trackId);
        if (path != -1 && centerY() <= World.pointY(path, segment)) {
            nearFinish = true;
        }
    }

    /**
     * Variant 0 of the smoke effect for type 1 cars, 1 for every other type.
     */
    private final void emitSmoke(int x, int y) {
        int variant = 0;
        if (carType != 1)
            variant = 1;
        Game.spawnEffect("tyresmoke", x, y, 0, 0, 0, variant, 0);
    }

    private static void emitSparks(int x, int y) {
        Game.spawnEffect("sparks", x, y, 0, 0, 0, 0, 0);
    }

    private static void emitDust(int x, int y) {
        Game.spawnEffect("dust", x, y, 0, 0, 0, 0, 0);
    }

    private static void emitDustAlt(int x, int y) {
        Game.spawnEffect("dust", x, y, 0, 0, 0, 0, 0);
    }

    /**
     * Returns a new array each call, pointing from this car's centre to the other's.
     */
    public final int[] offsetTo(Vehicle other) {
        return new int[]{other.centerX() - centerX(), other.centerY() - centerY()};
    }

    // Rebuilds the front point from the rear one and splits the front velocity
    // into the part along the heading (taken from the rear) and the lateral rest.
    private void updateAxes() {
        // Places the front point 65536*forward/256 beyond the rear, so the wheelbase length is
        // restored after each integration step whatever the two velocities did.
        RandomSource.copy(direction, forward);
        RandomSource.scale(direction, 65536);
        RandomSource.divide(direction, 256);
        RandomSource.add(direction, position2);
        // Component of the rear velocity along the heading, divided by 256 to stay in velocity
        // units.
        int rearSpeed = RandomSource.dot(velocity, forward) / 256;
        int[] rearAlong = new int[2];
        RandomSource.copy(rearAlong, forward);
        RandomSource.scale(rearAlong, rearSpeed);
        RandomSource.divide(rearAlong, 256);
        int frontSpeed = RandomSource.dot(accel, forward) / 256;
        int[] frontAlong = new int[2];
        RandomSource.copy(frontAlong, forward);
        RandomSource.scale(frontAlong, frontSpeed);
        RandomSource.divide(frontAlong, 256);
        int[] frontLateral = new int[2];
        RandomSource.copy(frontLateral, accel);
        RandomSource.subtract(frontLateral, frontAlong);
        // The front keeps only its lateral part and takes the rear's forward part, so both points
        // advance equally along the heading.
        RandomSource.copy(accel, rearAlong);
        RandomSource.add(accel, frontLateral);
    }

    /**
     * Turns a local force (lateral, along) into world space as forward*local[1]/256 +
     * perpVector*local[0]/256. With forward {256,0}, perpVector {0,-256} and local {0,256}, out is
     * {256,0}.
     */
    private final void rotateOffset(int[] local, int[] out) {
        out[0] = forward[0];
        out[1] = forward[1];
        out[0] = out[0] * local[1] / 256;
        out[1] = out[1] * local[1] / 256;
        int[] side = {perpVector[0], perpVector[1]};
        side[0] = side[0] * local[0] / 256;
        side[1] = side[1] * local[0] / 256;
        out[0] += side[0];
        out[1] += side[1];
    }

    /**
     * Normalises the given heading, sets both body points from it and zeroes all motion.
     * updateTransform already rebuilds the corners; the second updateCorners copies them into
     * prevCorners, so the first collision sweep starts at the new pose instead of dragging from
     * the old one.
     */
    public final void place(int x, int y, int dx, int dy) {
        forward[0] = dx;
        forward[1] = dy;
        RandomSource.normalize(forward);
        position2[0] = x;
        position2[1] = y;
        direction[0] = position2[0] + 65536 * forward[0] / 256;
        direction[1] = position2[1] + 65536 * forward[1] / 256;
        velocity[0] = 0;
        velocity[1] = 0;
        accel[0] = velocity[0];
        accel[1] = velocity[1];
        steerAngle = 0;
        speed = 0;
        braking = false;
        updateTransform();
        updateCorners();
    }

    /**
     * Order matters: forward must be fresh before computeFrame reads it, and frame must be set
     * before updateCorners reads the wheel offsets for it. perpVector is forward turned a quarter
     * turn (x = fy, y = -fx).
     */
    public final void updateTransform() {
        RandomSource.copy(forward, direction);
        RandomSource.subtract(forward, position2);
        RandomSource.normalize(forward);
        perpVector[0] = forward[1];
        perpVector[1] = -forward[0];
        updateAxes();
        frame = computeFrame();
        updateCorners();
    }

    /**
     * Stops a boost at once and restores topSpeed; collisions call it on every contact.
     */
    private void clearBoost() {
        boosting = false;
        boostEnding = false;
        topSpeed = baseSpeed;
    }

    /**
     * Starts the fade phase instead of cutting speed; update for type 1 then ramps speed down from
     * boostStart.
     */
    private void endBoost() {
        if (boosting) {
            boosting = false;
            boostEnding = true;
            boostStart = Engine.getGameTime();
        }
    }

    /**
     * stopped makes accelerate a no-op for the rest of this step, and update clears it; speed is
     * held at 0 here instead of going into reverse.
     */
    public final void brake(int dt) {
        stopped = true;
        decelerate(dt);
        if (speed < 0)
            speed = 0;
    }

    /**
     * Divides the impulse by frictionScale (65 during update), projects it on (nx, ny), divides by
     * 512 and adds it to speed: {6500,0} on normal {256,0} adds (100*256)>>9 = 50. Below 500 the
     * car loses boost and braking and cannot go negative.
     */
    public final void applyForce(int[] impulse, int nx, int ny) {
        int[] scaled = new int[2];
        RandomSource.copy(scaled, impulse);
        RandomSource.divide(scaled, frictionScale);
        applySpeed((scaled[0] * nx + scaled[1] * ny >> 9) + speed);
        if (speed < 500) {
            if (speed < 0)
                speed = 0;

            braking = false;
            clearBoost();
        }
    }

    /**
     * Scales speed by (256 + dir·n/256)/256, with dir the normalised impulse: for 256-long
     * vectors, a head-on dot of -65536 stops the car, a tangent hit keeps its speed, and a dot of
     * -32768 halves it.
     */
    public final void pushBack(int[] impulse, int nx, int ny) {
        int[] dir = new int[2];
        RandomSource.copy(dir, impulse);
        RandomSource.normalize(dir);
        applySpeed((256 + (dir[0] * nx + dir[1] * ny) / 256) * speed / 256);
        if (speed < 500) {
            if (speed < 0)
                speed = 0;

            braking = false;
        }
    }

    /**
     * Turns the heading toward the impulse direction, by an amount proportional to along/512, when
     * along (the impulse's share of (x, y) in 256ths) is under 180; a zero impulse or a speed
     * under 50 leaves the heading alone. forward is normalised again afterwards.
     */
    public final void applyImpulse(int[] impulse, int x, int y) {
        if ((impulse[0] != 0 || impulse[1] != 0) && speed >= 50) {
            int[] dir = new int[2];
            RandomSource.copy(dir, impulse);
            RandomSource.normalize(dir);
            int along = dir[0] * x + dir[1] * y >> 8;
            if (along < 180) {
                dir[0] = dir[0] * along >> 9;
                dir[1] = dir[1] * along >> 9;
                forward[0] += dir[0];
                forward[1] += dir[1];
                RandomSource.normalize(forward);
            }
        }
    }

    /**
     * Compares squared lengths so no root is taken; a car exactly at range does not count as near.
     */
    public final boolean isNear(Vehicle other, int range) {
        int[] offset = offsetTo(other);
        return RandomSource.square(offset[0]) + RandomSource.square(offset[1]) < RandomSource.square(range);
    }

    public final boolean inRange(int trackId, int segment, int radius) {
        return segmentDistSq(trackId, segment) <= radius * radius;
    }

    /**
     * True when this car lies in front of other along other's heading; null gives false.
     */
    public final boolean isAhead(Vehicle other) {
        if (other != null) {
            int[] diff = {centerX() - other.centerX(), centerY() - other.centerY()};
            RandomSource.normalize(diff);
            if (RandomSource.dot(other.forward, diff) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same test against a point (x, y) and a heading dir.
     */
    public final boolean isAheadOf(int x, int y, int[] dir) {
        int[] diff = {centerX() - x, centerY() - y};
        RandomSource.normalize(diff);
        return RandomSource.dot(dir, diff) > 0;
    }

    /**
     * Uses the stored sprite width and height as margins on each side, so a car just beyond the
     * view still counts as visible; the left edge is 0 and the other edges come from Game.
     */
    public final boolean isOnScreen() {
        int[] screen = World.toScreen(centerX(), centerY());
        int halfW = Engine.spriteWidths[spriteId];
        int halfH = Engine.spriteHeights[spriteId];
        return screen[0] + halfW >= 0 && screen[0] - halfW <= Game.viewRight && screen[1] + halfH >= Game.viewTop && screen[1] - halfH <= Game.viewBottom;
    }

    /**
     * Needs a stored boost and no boost already running. topSpeed rises by 40 percent, or by 50
     * with bit 0x80 of Game.options set: baseSpeed 3600 gives 5040 or 5400. update for type 1 then
     * drives the car up toward it.
     */
    public final boolean tryBoost() {
        if (boostCount >= 1 && !boosting) {
            --boostCount;
            boosting = true;
            boostEnding = false;
            boostStart = Engine.getGameTime();
            boolean widescreen = (Game.options & 0x80) != 0;
            int boostBonus = !widescreen ? 40 : 50;
            topSpeed = baseSpeed * (100 + boostBonus) / 100;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Advances along the race path. nextSeg moves on when the car gets within viewMarginX of it,
     * and segIndex follows the nearby segment, with segReverse set when that came from stepping
     * backwards.
     */
    public final void followTrack(int trackId) {
        int path = World.findPath(trackId);
        if (path != -1) {
            boolean advanced = false;
            int target = nextSeg;
            // A target of -1 means the lap limit was reached, so nothing advances any more.
            if (target >= 0 && inRange(trackId, target, TileMap.viewMarginX)) {
                int count = World.segmentCount(World.findPath(trackId));
                ++nextSeg;
                // Wrapping past the last segment counts a lap while laps remain, otherwise it
                // parks nextSeg at -1; with lapMax -1, lapCount 1 is not below it, so the first
                // wrap parks it.
                if (nextSeg >= count) {
                    int next;
                    if (lapCount < lapMax) {
                        ++lapCount;
                        next = 0;
                    } else {
                        next = -1;
                    }
                    nextSeg = next;

                    // In game mode 10 each wrap measures the lap from Game.lapStartTime and keeps
                    // the shortest, with 0 meaning none recorded yet.
                    if (Game.gameMode() == 10) {
                        int lapTime = Engine.getGameTime() - Game.lapStartTime;
                        if (lapTime < bestLapTime || bestLapTime == 0)
                            bestLapTime = lapTime;

                        Game.lapCompleted();
                    }
                }

                advanced = true;
            }

            // segDist is left unchanged once nextSeg is -1.
            int current = nextSeg;
            if (current >= 0) {
                segDist = segmentDistSq(trackId, current);
            }

            int candidate;
            boolean reverse;
            // Without an advance, segIndex stays while the car is near it. Otherwise the previous
            // neighbour is tried first (reverse), then the next one, and if neither is near the
            // method returns with segIndex and segReverse untouched.
            if (!advanced) {
                if (inRange(trackId, segIndex, TileMap.viewMarginX)) {
                    return;
                }
                if (segIndex != 0) {
                    if (segIndex == World.segmentCount(path) - 1) {
                        int prev = prevSeg(trackId, segIndex);
                        candidate = nextSeg(trackId, segIndex) + 1;
                        if (inRange(trackId, prev, TileMap.viewMarginX)) {
                            reverse = true;
                            segIndex = prev;
                        } else {
                            if (!inRange(trackId, candidate, TileMap.viewMarginX)) {
                                return;
                            }
                            segIndex = candidate;
                            reverse = false;
                        }
                    } else {
                        int prev = prevSeg(trackId, segIndex);
                        candidate = nextSeg(trackId, segIndex);
                        if (inRange(trackId, prev, TileMap.viewMarginX)) {
                            reverse = true;
                            segIndex = prev;
                        } else {
                            if (!inRange(trackId, candidate, TileMap.viewMarginX)) {
                                return;
                            }
                            segIndex = candidate;
                            reverse = false;
                        }
                    }
                } else {
                    int prev = prevSeg(trackId, segIndex) - 1;
                    candidate = nextSeg(trackId, segIndex);
                    if (inRange(trackId, prev, TileMap.viewMarginX)) {
                        segIndex = prev;
                        reverse = true;
                    } else {
                        if (!inRange(trackId, candidate, TileMap.viewMarginX)) {
                            return;
                        }
                        segIndex = candidate;
                        reverse = false;
                    }
                }
            } else {
                // After an advance, segIndex becomes the segment before the new target; for target
                // -1, prevSeg wraps to the last segment.
                candidate = prevSeg(trackId, current);
                segIndex = candidate;
                reverse = false;
            }
            segReverse = reverse;
        }
    }

    /**
     * Steers toward negative: a positive angle flips sign at once, otherwise it drops by
     * dragCoef*dt/25 (12800 at dt 25), and clampSteer then bounds it.
     */
    public final void slowDown(int dt) {
        int steer = steerAngle > 0 ? 1 : 0;
        if (steer == 0)
            steerAngle = steerAngle - dragCoef * dt / 25;
        else
            steerAngle = -steerAngle;

        clampSteer(steerAngle);
    }

    /**
     * Mirror of slowDown toward positive: a negative angle flips, otherwise it grows by
     * dragCoef*dt/25.
     */
    public final void speedUp(int dt) {
        int steer = steerAngle < 0 ? 1 : 0;
        if (steer == 0)
            steerAngle = dragCoef * dt / 25 + steerAngle;
        else
            steerAngle = -steerAngle;

        clampSteer(steerAngle);
    }

    /**
     * Adds turnRate*dt/25 to speed, e.g. 140 at dt 25. Skipped while stopped, during a boost fade,
     * or when braking is already set and keepBraking asks to hold.
     */
    public final void accelerate(int dt, boolean keepBraking) {
        if (!stopped) {
            int hold = braking && keepBraking ? 1 : 0;
            if (!boostEnding && hold == 0) {
                // Types 1 and 4 latch braking, so update keeps calling this every step with
                // keepBraking false until something clears the flag.
                if (carType == 1 || carType == 4)
                    braking = true;

                speed = turnRate * dt / 25 + speed;
                // impact marks only an unclamped gain, so at the cap no marks or smoke are
                // triggered from here.
                if (!applySpeed(speed))
                    impact = true;
            }
        }
    }

    public final void coast(int dt) {
        endBoost();
        // Drag weight runs from 128 at baseSpeed to 256 at speed 1000, and higher below that:
        // baseSpeed 3600 and speed 2300 give 128 + 1300*128/2600 = 192, so the loss is 1.5 times
        // accelRate*dt/25. baseSpeed must differ from 1000 or the division fails.
        int drag = 128 + (baseSpeed - speed) * 128 / (baseSpeed - 1000);
        speed -= accelRate * dt / 25 * drag / 128;
        applySpeed(speed);
        braking = false;
        boolean moving;
        // Below 200 the car stops and impact is cleared; otherwise impact is set.
        if (speed < 200) {
            moving = false;
            speed = 0;
        } else {
            moving = true;
        }
        impact = moving;
    }

    public final void decelerate(int dt) {
        int divisor;
        int amount;
        // Forward speed falls by the same drag-weighted amount as in coast but divided by 256
        // instead of 128, so by half as much; negative speed grows further negative by 160*dt/25
        // (160 at dt 25) until applySpeed holds it at minSpeed.
        if (speed >= 0) {
            divisor = 256;
            amount = (128 + (baseSpeed - speed) * 128 / (baseSpeed - 1000)) * (accelRate * dt / 25);
        } else {
            amount = 160 * dt;
            divisor = 25;
        }

        speed -= amount / divisor;
        applySpeed(speed);
        if (speed > 200)
            impact = true;

        // Unlike coast, this cancels a boost outright.
        clearBoost();
        braking = false;
    }

    /**
     * Clears per-race progress; lapMax, tracking, seekTarget, targetSet and followLeader keep
     * their values.
     */
    public void resetRace() {
        inPit = false;
        nearFinish = false;
        segIndex = 0;
        nextSeg = 0;
        segDist = 0;
        segReverse = false;
        lapCount = 1;
        hitCheckpoint = false;
        checkpoints = null;
        targetReached = false;
        flagHit = false;
        bestLapTime = 0;
    }

    /**
     * Writes the start of a mark into entry trailIndex and its end into trailIndex+1 for one side;
     * only the start entry gets type, colour and active flag, so trailIndex must be even and at
     * most 18. Types other than 2 and 4 are black.
     */
    private final void addTrailSegment(int x0, int y0, int x1, int y1, int side, int type) {
        trailReady = true;
        trailX[trailIndex][side] = x0;
        trailY[trailIndex][side] = y0;
        trailX[trailIndex + 1][side] = x1;
        trailY[trailIndex + 1][side] = y1;
        trailType[trailIndex] = type;
        switch (type) {
            case 1:
                trailColor[trailIndex][0] = 0;
                trailColor[trailIndex][1] = 0;
                trailColor[trailIndex][2] = 0;
                break;
            case 2:
                trailColor[trailIndex][0] = 162;
                trailColor[trailIndex][1] = 150;
                trailColor[trailIndex][2] = 121;
                break;
            case 3:
            default:
                trailColor[trailIndex][0] = 0;
                trailColor[trailIndex][1] = 0;
                trailColor[trailIndex][2] = 0;
                break;
            case 4:
                trailColor[trailIndex][0] = 255;
                trailColor[trailIndex][1] = 180;
                trailColor[trailIndex][2] = 100;
        }

        // Marks laid while skidding is set are stored but never drawn or faded.
        trailActive[trailIndex] = !skidding;
    }

    /**
     * Twelve rows of twelve values; setup reads columns 0 to 2 and 4 to 7 as handling values and,
     * for type 1, columns 8 to 11 as friction. Any other index throws.
     */
    public static int[] carSpecs(int index) {
        int[][] specs = new int[][]{{12800, 14080, 8960, 64, -1500, 120, 100, 4500, 6, 8, 6, 6}, {14080, 15360, 9216, 64, -1500, 140, 120, 4800, 7, 8, 7, 8}, {14080, 19200, 9728, 64, -1500, 220, 185, 5400, 8, 8, 7, 7}, {15360, 25600, 10240, 64, -1500, 300, 250, 6000, 6, 8, 8, 5}, {12800, 14080, 8960, 64, -1500, 300, 250, 6000, 6, 8, 6, 6}, {11520, 14080, 7680, 64, -1500, 160, 120, 4800, 6, 8, 6, 8}, {12800, 14080, 8960, 64, -1500, 110, 100, 3500, 6, 8, 6, 6}, {14080, 15360, 9216, 64, -1500, 120, 140, 3650, 7, 8, 7, 8}, {14080, 19200, 9728, 64, -1500, 200, 180, 3800, 8, 8, 7, 7}, {15360, 25600, 10240, 64, -1500, 300, 250, 4000, 6, 8, 8, 5}, {12800, 14080, 8960, 64, -1500, 300, 250, 4000, 6, 8, 6, 6}, {11520, 14080, 7680, 64, -1500, 150, 100, 3450, 6, 8, 6, 8}};
        return specs[index];
    }

    /**
     * Resets handling to defaults, then overrides per carType: type 3 gets its own speed and turn
     * limit, types 1, 2, 4 and 5 take a spec row when index is not -1, and type 4 also reads a
     * tuning row. It then derives topSpeed and maxSpeedCap and, for trail cars, allocates fresh
     * trail arrays, discarding any marks.
     */
    public final void setup(int index) {
        frontFrictionY = 6;
        frontFrictionX = 8;
        latFrictionY = 6;
        latFrictionX = 8;
        boostCount = 0;
        surfaceFlags = 0;
        boosting = false;
        boostEnding = false;
        frictionScale = 50;
        dragCoef = 12800;
        engineForce = 14080;
        maxBrakeSpeed = 8960;
        minSpeed = -1500;
        turnRate = 140;
        accelRate = 40;
        baseSpeed = 3600;
        turnLimit = 21845;
        // The type 3 turn limit widens when bit 0x80 of Game.options is set.
        if (carType == 3) {
            baseSpeed = 2000;
            accelRate = 200;
            int limit;
            if ((Game.options & 0x80) != 0)
                limit = 65536;
            else
                limit = 21845;
            turnLimit = limit;
        }

        int type = carType;
        if ((type == 4 || type == 1 || type == 2 || type == 5) && index != -1) {
            int[] specs = null;
            if (type != 1) {
                if (type != 4) {
                    if (type == 2 || type == 5) {
                        specs = (new int[][]{{12800, 14080, 8960, 64, -1500, 200, 160, 4770, 131072},
                                {12800, 14080, 8960, 64, -1500, 95, 160, 2750, 131072},
                                {12800, 14080, 8960, 64, -1500, 90, 160, 2650, 131072},
                                {12800, 14080, 8960, 64, -1500, 100, 160, 2725, 131072},
                                {12800, 14080, 8960, 64, -1500, 110, 140, 3200, 131072},
                                {12800, 14080, 8960, 64, -1500, 105, 140, 3170, 131072},
                                {12800, 14080, 8960, 64, -1500, 100, 140, 3150, 131072},
                                {12800, 14080, 8960, 64, -1500, 170, 180, 3520, 131072},
                                {12800, 14080, 8960, 64, -1500, 180, 180, 3500, 131072},
                                {12800, 14080, 8960, 64, -1500, 175, 180, 3570, 131072},
                                {12800, 14080, 8960, 64, -1500, 285, 200, 3500, 131072},
                                {12800, 14080, 8960, 64, -1500, 300, 200, 3550, 131072},
                                {12800, 14080, 8960, 64, -1500, 295, 200, 3600, 131072},
                                {12800, 14080, 8960, 64, -1500, 105, 70, 2700, 131072},
                                {12800, 14080, 8960, 64, -1500, 100, 70, 2650, 131072},
                                {12800, 14080, 8960, 64, -1500, 95, 160, 2750, 131072},
                                {12800, 14080, 8960, 64, -1500, 105, 70, 3200, 131072},
                                {12800, 14080, 8960, 64, -1500, 155, 160, 4300, 131072},
                                {12800, 14080, 8960, 64, -1500, 105, 70, 2600, 131072},
                                {12800, 14080, 8960, 64, -1500, 80, 70, 2950, 131072},
                                {12800, 14080, 8960, 64, -1500, 155, 160, 4800, 131072},
                                {12800, 14080, 8960, 64, -1500, 105, 70, 2600, 131072},
                                {12800, 14080, 8960, 64, -1500, 180, 200, 5000, 131072},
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
                                {12800, 14080, 8960, 64, -1500, 125, 160, 4000, 131072},
                                {12800, 14080, 8960, 64, -1500, 130, 160, 4100, 131072},
                                {12800, 14080, 8960, 64, -1500, 125, 160, 4250, 131072},
                                {12800, 14080, 8960, 64, -1500, 140, 140, 4600, 131072},
                                {12800, 14080, 8960, 64, -1500, 145, 140, 4600, 131072},
                                {12800, 14080, 8960, 64, -1500, 140, 140, 4550, 131072},
                                {12800, 14080, 8960, 64, -1500, 145, 180, 4650, 131072},
                                {12800, 14080, 8960, 64, -1500, 145, 180, 4600, 131072},
                                {12800, 14080, 8960, 64, -1500, 145, 180, 4550, 131072},
                                {12800, 14080, 8960, 64, -1500, 148, 200, 4700, 131072},
                                {12800, 14080, 8960, 64, -1500, 145, 200, 4675, 131072},
                                {12800, 14080, 8960, 64, -1500, 145, 200, 4650, 131072}})[index];
                    }
                } else {
                    // Type 4 copies the row of Game.playerCar; index is then used only for the
                    // tuning table below.
                    specs = carSpecs(Game.playerCar);
                }
            } else {
                // Only type 1 takes its friction columns from the row.
                specs = carSpecs(index);
                frontFrictionY = specs[8];
                frontFrictionX = specs[9];
                latFrictionY = specs[10];
                latFrictionX = specs[11];
            }
            dragCoef = specs[0];
            engineForce = specs[1];
            maxBrakeSpeed = specs[2];
            minSpeed = specs[4];
            turnRate = specs[5];
            accelRate = specs[6];
            baseSpeed = specs[7];
            // Types 2 and 5 read turnLimit from column 8 of their own table, type 4 gets 65536,
            // and type 1 keeps the default.
            if (carType != 2 && carType != 5) {
                if (carType == 4) {
                    turnLimit = 65536;
                }
            } else {
                turnLimit = specs[8];
            }
        }

        // Tuning goes into EnemyTuning statics shared by every instance, so the latest type 4
        // setup decides them for all; index must be below 24.
        if (carType == 4) {
            int[] tuning = (new int[][]{{350, 500, 5000, 1000, 262144}, {240, 400, 5000, 1000, 196608},
                    {600, 650, 5000, 1000, 196608}, {350, 500, 5000, 1000, 262144}, {400, 600, 5000, 1000, 262144},
                    {600, 650, 5000, 1000, 196608}, {400, 500, 5000, 1000, 262144}, {500, 650, 5000, 1000, 262144},
                    {750, 800, 5000, 1000, 196608}, {9000, 1400, 6000, 1000, 262144}, {1100, 1150, 6000, 1000, 262144},
                    {1150, 1100, 6000, 1000, 262144}, {500, 600, 5000, 1000, 262144}, {550, 650, 5000, 1000, 196608},
                    {550, 650, 4000, 1000, 262144}, {600, 750, 4000, 1000, 196608}, {550, 700, 5000, 1000, 262144},
                    {600, 750, 5000, 1000, 196608}, {550, 750, 5000, 1000, 262144}, {600, 750, 5000, 1000, 196608},
                    {900, 1100, 3000, 1000, 196608}, {1000, 1100, 3000, 1000, 196608}, {1300, 1400, 2000, 1000, 196608},
                    {1600, 1700, 2000, 1000, 196608}})[index];
            EnemyTuning.speedBonus = tuning[0];
            EnemyTuning.topBonus = tuning[1];
            EnemyTuning.duration = tuning[2];
            EnemyTuning.interval = tuning[3];
            EnemyTuning.distance = tuning[4];
            // baseSpeed grows by speedBonus before topSpeed and maxSpeedCap are derived from it.
            baseSpeed += EnemyTuning.speedBonus;
            topSpeed = baseSpeed;
        }

        // maxSpeedCap is 140 percent of baseSpeed, or 150 with bit 0x80: 3600 gives 5040 or 5400,
        // the same values tryBoost gives topSpeed.
        topSpeed = baseSpeed;
        int capPercent = (Game.options & 0x80) != 0 ? 150 : 140;
        maxSpeedCap = baseSpeed * capPercent / 100;
        if (sparkFx)
            lastSmokeTime = -1;

        if (hoodFx) {
            hoodDelay = -1;
            hoodTime = -1;
        }

        // Mark points start at -1 until written; trailReady false makes render skip the trail and
        // makes the next mark start at the current wheel points.
        if (hasTrail) {
            trailTimer = Engine.getGameTime();
            trailStamp = Engine.getGameTime();
            prevPointA = new int[2];
            prevPointB = new int[2];
            trailX = new int[20][2];
            trailY = new int[20][2];
            trailColor = new int[20][3];
            trailType = new int[20];
            trailActive = new boolean[20];
            trailIndex = 0;

            for (int i = 0; i < 20; ++i) {
                trailX[i][0] = -1;
                trailY[i][0] = -1;
                trailX[i][1] = -1;
                trailY[i][1] = -1;
                trailActive[i] = false;
            }

            trailReady = false;
        }

        drawTrail = false;
    }

    /**
     * Fades old marks, then, while the car is visible and has impact on a marked surface, lays a
     * left and a right segment from the last recorded wheel points to the current ones, at most
     * once per 200 game-time units.
     */
    public final void updateTrail() {
        int leftX = cornerPts[10];
        int leftY = cornerPts[11];
        int rightX = cornerPts[8];
        int rightY = cornerPts[9];
        if (hasTrail) {
            // One fade step per 200 units: type 1 marks lighten by 10 until 102 or more (11 steps
            // from 0), type 2 darkens until its red is under 129 (12 steps from 162), and type 4
            // until under 121 (11 steps from 255). Type 3 marks do not fade and stay until
            // overwritten.
            if (Engine.getGameTime() - trailStamp > 200) {
                trailStamp = Engine.getGameTime();

                // fade the marks and drop them once they have faded out
                for (int i = 0; i < 20; ++i) {
                    if (trailActive[i])
                        switch (trailType[i]) {
                            case 1:
                                trailColor[i][0] += 10;
                                trailColor[i][1] += 10;
                                trailColor[i][2] += 10;
                                if (trailColor[i][0] >= 102)
                                    trailActive[i] = false;
                                break;
                            case 2:
                                trailColor[i][0] -= 3;
                                trailColor[i][1] -= 5;
                                trailColor[i][2] -= 4;
                                if (trailColor[i][0] < 129)
                                    trailActive[i] = false;
                                break;
                            case 4:
                                trailColor[i][0] -= 13;
                                trailColor[i][1] -= 7;
                                trailColor[i][2]--;
                                if (trailColor[i][0] < 121)
                                    trailActive[i] = false;
                                break;
                            default:
                                break;
                        }
                }
            }

            // lastSoundTime records the frame so render joins the newest mark to the wheels for
            // the next 3 frames.
            if (impact && !offscreen) {
                lastSoundTime = Engine.getFrameCount();
                // Returning here keeps the previous points, so the next segment begins where the
                // last one ended and a long skid draws a connected line.
                if (Engine.getGameTime() - trailTimer <= 200) {
                    return;
                }
                trailTimer = Engine.getGameTime();
                // The first mark after a reset starts at the current points, giving a zero-length
                // segment instead of one from stale coordinates.
                if (!trailReady) {
                    prevPointA[0] = leftX;
                    prevPointB[0] = leftY;
                    prevPointA[1] = rightX;
                    prevPointB[1] = rightY;
                }

                // The low three surface bits pick the mark type; with none set, nothing is added.
                if ((surfaceFlags & 7) != 0) {
                    addTrailSegment(prevPointA[0], prevPointB[0], leftX, leftY, 0, surfaceFlags & 7);
                    addTrailSegment(prevPointA[1], prevPointB[1], rightX, rightY, 1, surfaceFlags & 7);
                    // Each mark takes two entries and after entry 18 the ring restarts at 0, so 10
                    // marks are kept.
                    trailIndex += 2;
                    if (trailIndex > 18)
                        trailIndex = 0;
                }
            }

            // Reached unless throttled above, so the next segment starts at this step's wheel
            // points.
            prevPointA[0] = leftX;
            prevPointB[0] = leftY;
            prevPointA[1] = rightX;
            prevPointB[1] = rightY;
        }
    }

    // Bounce off the border of the map.
    private final int segmentHit(int[] point, int[] vel) {
        // Callers reach this only when the corner's tile is -1. Tile coordinates are compared
        // against pixelW and pixelH as tile counts; past the top edge there is a wall only when
        // bit 0x80 of Game.options is set, otherwise 0 is returned.
        int tileX = World.tileX(point[0]);
        int tileY = World.tileY(point[1]);
        int offsetX = 0;
        int mapWidth = track.pixelW * World.tileWidth;
        int mapHeight = track.pixelH * World.tileHeight;
        int normalY = 0;
        int offsetY = 0;
        int normalX = 0;
        if (tileY >= 0) {
            if (tileY > track.pixelH - 1) {
                offsetY = point[1] - mapHeight;
                normalY = -256;
            }
        } else {
            if ((Game.options & 0x80) == 0)
                return 0;

            normalY = 256;
            offsetY = point[1];
        }

        if (tileX >= 0) {
            if (tileX > track.pixelW - 1) {
                offsetX = point[0] - mapWidth;
                normalX = -256;
            }
        } else {
            offsetX = point[0];
            normalX = 256;
        }

        // Depth is how far the point lies outside along the inward normal, and the push adds 1638
        // on top: 512 beyond the right edge gives depth 512 and pendingDx -(512+1638) = -2150.
        int depth = -(offsetX >> 8) * normalX - (offsetY >> 8) * normalY;
        pendingDx = (depth + 1638) * normalX / 256;
        pendingDy = (depth + 1638) * normalY / 256;
        clearBoost();
        int approach = (normalX * vel[0] + normalY * vel[1]) / 256;
        // Returns 2 when the corner was moving outward, so its velocity was reflected and its
        // heading pulled round, and 1 when only the position needs correcting.
        if (approach < 0) {
            pushBack(vel, normalX, normalY);
            moveBy(vel, approach, normalX, normalY);
            applyImpulse(vel, normalX, normalY);
            return 2;
        }

        return 1;
    }

    // Collide against the solid edge stored for a tile.
    private final int wallHit(int tile, int tileX, int tileY, int[] point, int[] vel) {
        // layerStarts holds four shorts per masked tile attribute: edge normal x and y, then edge
        // offset x and y; a track without this data never collides here.
        if (track.layerStarts != null) {
            int base = (tile & track.attrMask) * 4;
            short normalX = track.layerStarts[base + 0];
            short normalY = track.layerStarts[base + 1];
            int lineX = track.layerStarts[base + 2];
            int lineY = track.layerStarts[base + 3];
            // Rounds tile coordinates down to the start of their cell, so the edge is measured
            // from the cell origin: with cellW 4, tile 6 uses cell 4.
            int cellX = tileX / track.cellW * track.cellW;
            int cellY = tileY / track.cellH * track.cellH;
            int originX = cellX * World.tileWidth;
            int originY = cellY * World.tileHeight;
            int localX = point[0] - originX >> 8;
            int localY = point[1] - originY >> 8;
            if (World.zoomX == 32768) {
                lineX >>= 1;
                lineY >>= 1;
            }

            // Depth is non-negative when the corner lies on the solid side of the edge line;
            // otherwise 0 is returned.
            int depth = -((localX + lineX) * normalX + (localY + lineY) * normalY);
            if (depth >= 0) {
                pendingDx = (depth + 1638) * normalX >> 8;
                pendingDy = (depth + 1638) * normalY >> 8;
                clearBoost();
                int approach = normalX * vel[0] + normalY * vel[1] >> 8;
                if (approach < 0) {
                    pushBack(vel, normalX, normalY);
                    moveBy(vel, approach, normalX, normalY);
                    applyImpulse(vel, normalX, normalY);
                    return 2;
                }

                return 1;
            }
        }

        return 0;
    }

    // Intersect the corner's path with the polygon edges of a zone.
    private final int bounceOff(int zone, int[] point, int[] prevPoint, int[] otherPoint, int[] vel, int side) {
        // Sweeps the corner from where it was to where it is, with the motion reversed. If it
        // moved less than 256 (squared length under 65536), the sweep starts at the paired corner
        // instead, so a slow corner still tests a segment across the car.
        int[] motion = new int[2];
        motion[0] = -(point[0] - prevPoint[0]);
        motion[1] = -(point[1] - prevPoint[1]);
        int startX;
        if (RandomSource.lengthSquared(motion[0], motion[1]) < 65536) {
            motion[0] = -(point[0] - otherPoint[0]);
            motion[1] = -(point[1] - otherPoint[1]);
            startX = otherPoint[0] >> 8;
        } else {
            startX = prevPoint[0] >> 8;
            otherPoint = prevPoint;
        }

        // Zone layout: the low byte of the first short is the edge count, and vertices start 5
        // shorts later, each as x, y, a packed offset (x in the high byte, y in the low byte) and
        // the edge normal x and y.
        int first = zone + 5;
        int edge = first;
        int startY = otherPoint[1] >> 8;
        int endX = point[0] >> 8;
        int endY = point[1] >> 8;
        int edgeCount = track.zoneData[zone] & 0xff;

        for (int k = 0; k < edgeCount; k++) {
            short normalX = track.zoneData[edge + 3];
            short normalY = track.zoneData[edge + 4];
            // Only edges whose normal faces the reversed motion are tested, meaning the corner is
            // entering through them rather than leaving.
            if (normalX * motion[0] + normalY * motion[1] >> 8 > 0) {
                short aX = track.zoneData[edge + 0];
                short aY = track.zoneData[edge + 1];
                int aOffset = track.zoneData[edge + 2] & 0xffff;
                short bX;
                short bY;
                int bOffset;
                // The last vertex closes the polygon back to the first.
                if (k >= edgeCount - 1) {
                    bX = track.zoneData[first + 0];
                    bY = track.zoneData[first + 1];
                    bOffset = track.zoneData[first + 2] & 0xffff;
                } else {
                    bX = track.zoneData[edge + 5];
                    bY = track.zoneData[edge + 6];
                    bOffset = track.zoneData[edge + 7] & 0xffff;
                }

                // Vertex positions come from World.zoneX and World.zoneY plus the packed offset
                // scaled by the zoom, shifted to the same scale as the sweep ends.
                int segAX = (World.zoneX(aX) >> 8) + ((aOffset >> 8) * World.zoomX >> 16);
                int segAY = (World.zoneY(aY) >> 8) + ((aOffset & 0xff) * World.zoomY >> 16);
                int segBX = (World.zoneX(bX) >> 8) + ((bOffset >> 8) * World.zoomX >> 16);
                int segBY = (World.zoneY(bY) >> 8) + ((bOffset & 0xff) * World.zoomY >> 16);
                // Denominator of the segment intersection, shifted by 8 so t and u come out in
                // 256ths; parallel segments give 0 and are skipped.
                int denom = (segBY - segAY) * (endX - startX) - (segBX - segAX) * (endY - startY) >> 8;
                if (denom != 0) {
                    int t = ((segBX - segAX) * (startY - segAY) - (segBY - segAY) * (startX - segAX)) / denom;
                    // t is the fraction along the sweep and u the fraction along the edge; both in
                    // (0, 256] means the sweep crosses the edge, and t 128 puts the crossing
                    // halfway.
                    if (t > 0 && t <= 256) {
                        int u = ((endX - startX) * (startY - segAY) - (endY - startY) * (startX - segAX)) / denom;
                        if (u > 0 && u <= 256) {
                            // Moves the corner back from its end to the crossing point, then out
                            // along the normal by 1638*normal/128, i.e. 3276 for a 256-long
                            // normal.
                            pendingDx = -(endX - (startX + (t * (endX - startX) >> 8))) << 8;
                            pendingDy = -(endY - (startY + (t * (endY - startY) >> 8))) << 8;
                            pendingDx += 1638 * normalX >> 7;
                            pendingDy += 1638 * normalY >> 7;
                            clearBoost();
                            int approach = normalX * vel[0] + normalY * vel[1] >> 8;
                            if (approach < 0) {
                                pushBack(vel, normalX, normalY);
                                moveBy(vel, approach, normalX, normalY);
                                applyImpulse(vel, normalX, normalY);
                                // hitSegment records the corner only for edges with positive
                                // normal y.
                                if (normalY > 0)
                                    hitSegment = side;
                                return 2;
                            }
                            return 1;
                        }
                    }
                }
            }

            edge += 5;
        }

        return 0;
    }

    /**
     * Finds an image that exists, gets or creates a shared Engine slot for that image and palette,
     * and loads sprite, frame data and wheel offsets into it; finally it stores the slot in
     * spriteId and runs setup.
     */
    public final void loadSprite(int imageIndex, int palette, int setupIndex) {
        if (imageIndex == 6)
            palette = 5;

        int[] key = new int[2];
        key[0] = imageIndex;

        // fall back along the table until an image exists
        while (true) {
            key[1] = palette;
            // Image 0 ends the search unconditionally. The palette comes from the neighbours entry
            // of the image just left: starting from 3, the chain is image 2 palette 4, then
            // image 1 palette 3, then image 0 palette 0.
            if (key[0] == 0 || Engine.resourceExists(new StringBuffer().append(imageNames[key[0]]).append(".png").toString()))
                break;

            palette = neighbors[key[0]][1];
            key[0] = neighbors[key[0]][0];
        }

        // An existing slot for the same image and palette is reused without loading.
        int slot = Engine.findSlotIndex(key[0], key[1]);
        if (slot == -1) {
            slot = Engine.allocSlot(key[0], key[1]);
            if (slot != -1) {
                String name = imageNames[key[0]];
                int paletteIndex = key[1];
                String paletteFile = null;
                // Palette -1 loads the plain image with no palette file.
                if (paletteIndex != -1)
                    paletteFile = new StringBuffer().append(name).append(palSuffixes[paletteIndex]).append(".pal").toString();

                String imageFile = new StringBuffer().append(name).append(".png").toString();
                String dataFile = new StringBuffer().append(name).append(".dat").toString();
                String wheelFile = new StringBuffer().append(name).append(".dtm").toString();
                Image image;
                if (paletteFile == null)
                    image = Engine.loadImage(imageFile);
                else
                    image = Engine.loadImageWithPalette(imageFile, paletteFile);

                boolean loaded = false;
                if (image != null) {
                    int width = 0;
                    int height = 0;
                    int frames = 0;
                    boolean spriteReady;
                    // Any failure while building the sprite clears the slot entry.
                    try {
                        Engine.sprites[slot] = new Sprite();
                        Engine.sprites[slot].image = image;
                        Engine.sprites[slot].load(dataFile);
                        width = Engine.sprites[slot].width;
                        height = Engine.sprites[slot].height;
                        Engine.spriteWidths[slot] = width;
                        Engine.spriteHeights[slot] = height;
                        Engine.sprites[slot].setOrigin(width >> 1, height >> 1);
                        frames = Engine.sprites[slot].frameCount;
                        int total = Engine.sprites[slot].totalFrames;
                        // frameOffsets equals the frame count, so overlay frames for wheelFrame n
                        // start n blocks after the base frames; a sheet with more frames than one
                        // block marks the sprite as having them.
                        Engine.frameOffsets[slot] = frames;
                        Engine.frameCounts[slot] = frames;
                        if (total > frames)
                            Engine.hasWheelFrames[slot] = 1;
                        spriteReady = true;
                    } catch (Throwable t) {
                        Engine.sprites[slot] = null;
                        spriteReady = false;
                    }

                    if (spriteReady) {
                        boolean wheelsRead;
                        try {
                            DataInputStream stream = Engine.openResource(wheelFile);
                            try {
                                // Wheel file layout: a count byte, then per frame a point-count
                                // byte and x, y byte pairs in pixels. Rows beyond the sprite's
                                // frame count are not read, and missing points stay 0, which after
                                // centring lands at the sprite's top-left corner.
                                int count = stream.readByte() & 0xff;
                                int rows;
                                if (count > frames)
                                    rows = frames;
                                else
                                    rows = count;

                                int[] offsetsX = new int[frames * 6];
                                int[] offsetsY = new int[frames * 6];

                                for (int f = 0; f < rows; ++f) {
                                    int points = stream.readByte() & 0xff;

                                    for (int p = 0; p < points; ++p) {
                                        offsetsX[f * 6 + p] = stream.readByte() & 0xff;
                                        offsetsY[f * 6 + p] = stream.readByte() & 0xff;
                                    }
                                }

                                // Makes each offset relative to the sprite centre and converts it
                                // to world units, so the cornerPts entries are a centre plus these
                                // offsets.
                                for (int k = 0; k < frames * 6; ++k) {
                                    int dx = offsetsX[k] - (width >> 1);
                                    int dy = offsetsY[k] - (height >> 1);
                                    offsetsX[k] = World.pixelToWorldX(dx);
                                    offsetsY[k] = World.pixelToWorldY(dy);
                                }

                                Engine.wheelOffsetsX[slot] = offsetsX;
                                Engine.wheelOffsetsY[slot] = offsetsY;
                            } finally {
                                stream.close();
                            }
                            wheelsRead = true;
                        } catch (Throwable t) {
                            wheelsRead = false;
                        }

                        // frameAngles gets one cosine per frame over half the turn, offset by
                        // about half a frame step: for 16 frames the start is (22+1)/2 = 11 and
                        // the steps are k*360/16, giving 11, 33, 56, 78 and so on for computeFrame
                        // to compare against.
                        if (wheelsRead) {
                            int half = Engine.frameCounts[slot] / 2;
                            Engine.frameAngles[slot] = new int[half];
                            int startAngle = (360 / Engine.frameCounts[slot] + 1) / 2;

                            for (int k = 0; k < half; ++k) {
                                int angle = startAngle + k * 360 / Engine.frameCounts[slot];
                                Engine.frameAngles[slot][k] = RandomSource.cos(angle);
                            }

                            loaded = true;
                        } else {
                            Engine.sprites[slot] = null;
                            Engine.wheelOffsetsX[slot] = null;
                            Engine.wheelOffsetsY[slot] = null;
                        }
                    }
                }

                // A failed load falls back to Engine.copySlot for the slot.
                if (!loaded)
                    Engine.copySlot(slot);
            } else {
                // Without a free slot, a slot already holding this image is used whatever its
                // palette.
                slot = Engine.findSlot(key[0]);
            }
        }

        spriteId = slot;
        setup(setupIndex);
    }

    /**
     * Draws skid marks, then boost flames, then the car sprite when on screen; offscreen records
     * the result, and update uses it to skip the surface and car contact checks.
     */
    public void render(Graphics graphics) {
        int[] screen = World.toScreen(centerX(), centerY());
        if (hasTrail && trailReady) {
            Engine.setClipRect(graphics, 0, 0, Engine.screenWidth, Engine.screenHeight);
            // Only even entries carry colour and the active flag; each one draws both wheel lines
            // to the following odd entry.
            for (int i = 0; i < 19; i += 2) {
                if (trailActive[i]) {
                    graphics.setColor(trailColor[i][0], trailColor[i][1], trailColor[i][2]);

                    for (int side = 0; side < 2; ++side)
                        if (trailActive[i])
                            graphics.drawLine(World.screenX(trailX[i][side]), World.screenY(trailY[i][side]), World.screenX(trailX[i + 1][side]), World.screenY(trailY[i + 1][side]));
                }
            }

            // join the newest mark to the wheels while skidding
            if (trailReady && Engine.getFrameCount() - lastSoundTime < 3) {
                // The newest mark ends in the entry before trailIndex, and its type lives in the
                // even entry before that.
                int last = trailIndex - 1;
                if (last < 0)
                    last += 20;

                int leftX = World.screenX(cornerPts[10]);
                int leftY = World.screenY(cornerPts[11]);
                int rightX = World.screenX(cornerPts[8]);
                int rightY = World.screenY(cornerPts[9]);
                int markLeftX = World.screenX(trailX[last][0]);
                int markLeftY = World.screenY(trailY[last][0]);
                int markRightX = World.screenX(trailX[last][1]);
                int markRightY = World.screenY(trailY[last][1]);
                switch (trailType[last - 1]) {
                    case 1:
                        graphics.setColor(0, 0, 0);
                        graphics.drawLine(leftX, leftY, markLeftX, markLeftY);
                        graphics.drawLine(rightX, rightY, markRightX, markRightY);
                        break;
                    case 2:
                        graphics.setColor(162, 150, 121);
                        graphics.drawLine(leftX, leftY, markLeftX, markLeftY);
                        graphics.drawLine(rightX, rightY, markRightX, markRightY);
                        break;
                    case 4:
                        graphics.setColor(255, 180, 100);
                        graphics.drawLine(leftX, leftY, markLeftX, markLeftY);
                        graphics.drawLine(rightX, rightY, markRightX, markRightY);
                        break;
                    default:
                        break;
                }
            }
        }

        // Flames sit a quarter and three quarters of the way from point 3 to point 2, and each
        // further flame is set back by half a frame size against the direction from point 3 toward
        // point 0.
        if (Game.flameSprite != null && Game.flames != null && drawTrail) {
            int rearX = cornerPts[6];
            int rearY = cornerPts[7];
            int otherX = cornerPts[4];
            int otherY = cornerPts[5];
            int[] back = new int[2];
            back[0] = cornerPts[0] - cornerPts[6];
            back[1] = cornerPts[1] - cornerPts[7];
            RandomSource.normalize(back);
            int firstX = World.screenX(rearX - (rearX - otherX) / 4);
            int firstY = World.screenY(rearY - (rearY - otherY) / 4);
            int secondX = World.screenX(rearX - (rearX - otherX) * 3 / 4);
            int secondY = World.screenY(rearY - (rearY - otherY) * 3 / 4);

            for (int k = 0; k < Game.flames.length; ++k) {
                Game.flames[k].setPosition(firstX - back[0] * (k * Game.flameSprite.frameWidth(1) / 2) / 256, firstY - back[1] * (k * Game.flameSprite.frameHeight(1) / 2) / 256);
                Game.flames[k].paint(graphics);
                Game.flames[k].setPosition(secondX - back[0] * (k * Game.flameSprite.frameWidth(1) / 2) / 256, secondY - back[1] * (k * Game.flameSprite.frameHeight(1) / 2) / 256);
                Game.flames[k].paint(graphics);
            }
        }

        // The sprite is drawn at the midpoint of the body points, not at the corner-based centre
        // fields.
        if (isOnScreen()) {
            offscreen = false;
            drawSprite(graphics, screen[0], screen[1]);
            return;
        }
        offscreen = true;
    }

    /**
     * One physics step; dt feeds the drive change, while the engine frame delta feeds integration
     * and boost timing.
     */
    public void update(int dt) {
        // Reset every step, so applyForce during car contacts divides by 65 whatever setup chose.
        frictionScale = 65;
        if (braking)
            accelerate(dt, false);

        if (carType == 1) {
            boolean fastMode = (Game.options & 0x80) != 0;
            // For type 1, a boost runs for 900 or 1800 units (bit 0x80), pushing speed up each
            // step. The fade then lasts 700 or 2400 units and removes
            // delta*(topSpeed-baseSpeed)/fadeTime per step while topSpeed stays raised: 5040 over
            // 3600 with fade 2400 and delta 50 loses 30 per step. Afterwards topSpeed drops back.
            if (boosting || boostEnding) {
                if (!boosting) {
                    int fadeTime = fastMode ? 700 : 2400;
                    if (Engine.getGameTime() - boostStart <= fadeTime) {
                        int drop = Engine.getFrameDelta() * (topSpeed - baseSpeed) / fadeTime;
                        speed -= drop;
                        applySpeed(speed);
                    } else {
                        boostEnding = false;
                        topSpeed = baseSpeed;
                    }
                } else {
                    int boostTime = fastMode ? 900 : 1800;
                    if (Engine.getGameTime() - boostStart > boostTime)
                        endBoost();
                    else
                        accelerate(Engine.getFrameDelta(), false);
                }
            } else {
                topSpeed = baseSpeed;
            }
        }

        // angle between the front and rear velocities
        int drift;
        // drift is (65536 - dot)>>8 of the normalised front and rear velocities, so aligned
        // 256-long vectors give 0. A value above 32 means the dot fell below 57344, about 29
        // degrees, and sets impact; at speed 200 or below no drift is measured.
        if (speed > 200) {
            int[] frontDir = new int[2];
            RandomSource.copy(frontDir, accel);
            RandomSource.normalize(frontDir);
            int[] rearDir = new int[2];
            RandomSource.copy(rearDir, velocity);
            RandomSource.normalize(rearDir);
            drift = 65536 - RandomSource.dot(frontDir, rearDir) >> 8;
        } else {
            drift = 0;
        }

        if (drift > 32)
            impact = true;

        // Each axle aims for a target velocity in the car's frame, the front along the steering
        // angle (steerAngle/256 fed to sin and cos) and the rear straight ahead, both scaled by
        // speed*frictionScale/256. The force is target minus the current local velocity, weighted
        // per axis by the friction values.
        int frontDrive = speed * frictionScale;
        int steer = steerAngle / 256;
        int[] frontTarget = {RandomSource.sin(steer), RandomSource.cos(steer)};
        RandomSource.scale(frontTarget, frontDrive / 256);
        int[] frontActual = {RandomSource.dot(accel, perpVector) / 256, RandomSource.dot(accel, forward) / 256};
        int[] frontForce = new int[2];
        frontForce[0] = frontTarget[0] - frontActual[0];
        frontForce[1] = frontTarget[1] - frontActual[1];
        // For type 1 with no contact in the last 6 steps, the sideways correction is doubled on
        // the front under steering 2048 and on the rear under 4096.
        if (carType == 1 && collisionCooldown == 0 && Math.abs(steerAngle) < 2048)
            frontForce[0] <<= 1;

        frontForce[0] *= frontFrictionX;
        frontForce[1] *= frontFrictionY;
        int rearDrive = speed * frictionScale;
        int[] rearTarget = {0, rearDrive};
        int[] rearActual = {RandomSource.dot(velocity, perpVector) / 256, RandomSource.dot(velocity, forward) / 256};
        int[] rearForce = new int[2];
        rearForce[0] = rearTarget[0] - rearActual[0];
        rearForce[1] = rearTarget[1] - rearActual[1];
        if (carType == 1 && collisionCooldown == 0 && Math.abs(steerAngle) < 4096)
            rearForce[0] <<= 1;

        rearForce[0] *= latFrictionX;
        rearForce[1] *= latFrictionY;
        // Each axle's forward force becomes the sum of both, so front and rear are pushed equally
        // along the heading.
        int frontLong = frontForce[1];
        frontForce[1] += rearForce[1];
        rearForce[1] += frontLong;
        int[] frontWorld = new int[2];
        rotateOffset(frontForce, frontWorld);
        int[] rearWorld = new int[2];
        rotateOffset(rearForce, rearWorld);
        int delta = Engine.getFrameDelta();
        // Collision corrections from earlier steps are discarded before this step's passes.
        pendingDx = 0;
        pendingDy = 0;
        // Forces are divided by 16 into the velocities, and positions advance by
        // velocity*delta/1000.
        accel[0] += frontWorld[0] >> 4;
        accel[1] += frontWorld[1] >> 4;
        velocity[0] += rearWorld[0] >> 4;
        velocity[1] += rearWorld[1] >> 4;
        direction[0] += accel[0] * delta / 1000;
        direction[1] += accel[1] * delta / 1000;
        position2[0] += velocity[0] * delta / 1000;
        position2[1] += velocity[1] * delta / 1000;
        // Rebuilds heading and corners and saves last step's corners in prevCorners, which the
        // sweeps below start from.
        updateTransform();
        if (!offscreen) {
            // The surface is read only for visible cars; lateral friction is put back to 6 and 8
            // each time, and surface bits 6 count as off road.
            surfaceFlags = World.surfaceAt(this.centerX, this.centerY);
            offRoad = false;
            latFrictionY = 6;
            latFrictionX = 8;
            if ((surfaceFlags & 6) != 0) {
                offRoad = true;
                if (speed > 0)
                    impact = true;
            }
        }

        // hitSegment -1 and collided false are the no-contact defaults for the effect code further
        // down.
        hitSegment = -1;
        collided = false;
        int cx = this.centerX;
        int cy = this.centerY;
        int px = this.prevCenterX;
        int py = this.prevCenterY;
        int radius = World.pixelToWorldX(20);
        // Walks track objects until the first overlapping round one (flag 0x20); other objects
        // only halve speed for each step the car touches them.
        int obj = track.beginTraversal();
        boolean objectHit;
        while (true) {
            if (obj == -1) {
                objectHit = false;
                break;
            }

            if (track.hitTestObject(obj, cx, cy, 10)) {
                short def = track.objDef[obj];
                if ((track.objFlags[obj] & 0x20) != 0) {
                    byte size = track.objDefs[def + 2];
                    short objX = track.objX[obj];
                    short objY = track.objY[obj];
                    int objRadius = World.pixelToWorldX(size);
                    int worldX = World.pixelToWorldX(objX);
                    int worldY = World.pixelToWorldY(objY);
                    // Overlap when the centre distance is under the mean of the car and object
                    // radii, compared as squares.
                    int overlap = RandomSource.square(radius + objRadius >> 1) - RandomSource.lengthSquared(cx - worldX, cy - worldY);
                    if (overlap > 0) {
                        int[] normal = new int[2];
                        // The push direction runs from the object to where the car was last step,
                        // so a car that passed through still goes back the way it came; if it is
                        // already past the centre, the push grows by objRadius/512.
                        normal[0] = px - worldX;
                        normal[1] = py - worldY;
                        RandomSource.normalize(normal);
                        int push = RandomSource.sqrt(overlap);
                        int[] toCar = {cx - worldX, cy - worldY};
                        if (normal[0] * toCar[0] + normal[1] * toCar[1] < 0)
                            push += objRadius >> 9;

                        int total = push + 1638;
                        pendingDx = total * normal[0] >> 8;
                        pendingDy = total * normal[1] >> 8;
                        // Only the front velocity is reflected and slowed, and only when moving
                        // into the object; otherwise the loop ends without counting a hit.
                        int approach = normal[0] * accel[0] + normal[1] * accel[1] >> 8;
                        if (approach <= 0) {
                            clearBoost();
                            moveBy(accel, approach, normal[0], normal[1]);
                            pushBack(accel, normal[0], normal[1]);
                            objectHit = true;
                            break;
                        }
                        objectHit = false;
                        break;
                    }
                } else {
                    applySpeed(speed >> 1);
                }
            }

            obj = track.advanceNode();
        }

        // Position corrections are applied only after a counted hit.
        collided = objectHit;
        if (collided)
            refreshCorners();

        // Corners are tried in order 0, 1, 3, 2 (indices 0, 2, 6, 4), each paired with a neighbour
        // for short sweeps, and the first bounce ends the pass; the side number passed is the
        // corner number.
        if (track.zoneCount > 0) {
            int[] point = new int[2];
            int[] prevPoint = new int[2];
            int[] otherPoint = new int[2];
            point[0] = cornerPts[0];
            point[1] = cornerPts[1];
            prevPoint[0] = prevCorners[0];
            prevPoint[1] = prevCorners[1];
            otherPoint[0] = cornerPts[6];
            otherPoint[1] = cornerPts[7];
            int zone = track.findZoneAt(point[0], point[1]);
            boolean bounced;
            if (zone != -1 && bounceOff(zone, point, prevPoint, otherPoint, accel, 0) != 0) {
                bounced = true;
            } else {
                point[0] = cornerPts[2];
                point[1] = cornerPts[3];
                prevPoint[0] = prevCorners[2];
                prevPoint[1] = prevCorners[3];
                otherPoint[0] = cornerPts[4];
                otherPoint[1] = cornerPts[5];
                zone = track.findZoneAt(point[0], point[1]);
                if (zone != -1 && bounceOff(zone, point, prevPoint, otherPoint, accel, 1) != 0) {
                    bounced = true;
                } else {
                    point[0] = cornerPts[6];
                    point[1] = cornerPts[7];
                    prevPoint[0] = prevCorners[6];
                    prevPoint[1] = prevCorners[7];
                    otherPoint[0] = cornerPts[0];
                    otherPoint[1] = cornerPts[1];
                    zone = track.findZoneAt(point[0], point[1]);
                    if (zone != -1 && bounceOff(zone, point, prevPoint, otherPoint, accel, 3) != 0) {
                        bounced = true;
                    } else {
                        point[0] = cornerPts[4];
                        point[1] = cornerPts[5];
                        prevPoint[0] = prevCorners[4];
                        prevPoint[1] = prevCorners[5];
                        otherPoint[0] = cornerPts[2];
                        otherPoint[1] = cornerPts[3];
                        zone = track.findZoneAt(point[0], point[1]);
                        bounced = zone != -1 && bounceOff(zone, point, prevPoint, otherPoint, accel, 2) != 0;
                    }
                }
            }

            if (bounced) {
                collided = true;
                refreshCorners();
            }
        }

        // The labelled block lets the first wall contact skip the remaining corners. tilesAlong
        // returns triples of tile, tile x and tile y along each corner's sweep; tiles with
        // attribute bit 0x80 are walls, and tile -1 is the map border, handled only for type 1.
        boolean wallContact = false;
        int[] center = new int[2];
        int[] corner = new int[2];
        int[] prevCorner = new int[2];
        center[0] = this.centerX;
        center[1] = this.centerY;
        corners:
        {
            corner[0] = cornerPts[0];
            corner[1] = cornerPts[1];
            prevCorner[0] = prevCorners[0];
            prevCorner[1] = prevCorners[1];
            int[] tiles = World.tilesAlong(corner[0], corner[1], prevCorner[0], prevCorner[1]);
            for (int k = 0; k < tiles.length; k += 3) {
                int tile = tiles[k];
                // Any nonzero border result counts, while wallHit must return 2; the border branch
                // leaves hitSegment as it was.
                if (tile == -1 && carType == 1) {
                    if (segmentHit(corner, accel) != 0) {
                        wallContact = true;
                        break corners;
                    }
                } else if ((track.getTileAttr(tile) & 0x80) != 0 && wallHit(tile, tiles[k + 1], tiles[k + 2], corner, accel) == 2) {
                    hitSegment = 0;
                    wallContact = true;
                    break corners;
                }
            }

            corner[0] = cornerPts[2];
            corner[1] = cornerPts[3];
            prevCorner[0] = prevCorners[2];
            prevCorner[1] = prevCorners[3];
            tiles = World.tilesAlong(corner[0], corner[1], prevCorner[0], prevCorner[1]);
            for (int k = 0; k < tiles.length; k += 3) {
                int tile = tiles[k];
                if (tile == -1 && carType == 1) {
                    if (segmentHit(corner, accel) != 0) {
                        wallContact = true;
                        break corners;
                    }
                } else if ((track.getTileAttr(tile) & 0x80) != 0 && wallHit(tile, tiles[k + 1], tiles[k + 2], corner, accel) == 2) {
                    wallContact = true;
                    hitSegment = 1;
                    break corners;
                }
            }

            corner[0] = cornerPts[6];
            corner[1] = cornerPts[7];
            prevCorner[0] = prevCorners[6];
            prevCorner[1] = prevCorners[7];
            tiles = World.tilesAlong(corner[0], corner[1], prevCorner[0], prevCorner[1]);
            for (int k = 0; k < tiles.length; k += 3) {
                int tile = tiles[k];
                if (tile == -1 && carType == 1) {
                    if (segmentHit(corner, accel) != 0) {
                        wallContact = true;
                        break corners;
                    }
                } else if ((track.getTileAttr(tile) & 0x80) != 0 && wallHit(tile, tiles[k + 1], tiles[k + 2], corner, accel) == 2) {
                    wallContact = true;
                    hitSegment = 3;
                    break corners;
                }
            }

            corner[0] = cornerPts[4];
            corner[1] = cornerPts[5];
            prevCorner[0] = prevCorners[4];
            prevCorner[1] = prevCorners[5];
            tiles = World.tilesAlong(corner[0], corner[1], prevCorner[0], prevCorner[1]);
            for (int k = 0; k < tiles.length; k += 3) {
                int tile = tiles[k];
                if (tile == -1 && carType == 1) {
                    if (segmentHit(corner, accel) != 0) {
                        wallContact = true;
                        break corners;
                    }
                } else if ((track.getTileAttr(tile) & 0x80) != 0 && wallHit(tile, tiles[k + 1], tiles[k + 2], corner, accel) == 2) {
                    wallContact = true;
                    hitSegment = 2;
                    break corners;
                }
            }
        }

        if (wallContact) {
            collided = true;
            refreshCorners();
        }

        // Car contacts are checked only for visible cars and stop at the first vehicle overlapped;
        // itself, inactive cars and cars with a zero heading are skipped.
        hitPlayer = false;
        if (!offscreen) {
            collisionSide = 0;
            collidedWith = -1;
            collideSide = -1;
            if (Game.vehicles != null) {
                int count = Game.vehicles.size();
                int myX = this.centerX;
                int myY = this.centerY;
                int myPrevX = this.prevCenterX;
                int myPrevY = this.prevCenterY;
                int carRadius = World.pixelToWorldX(20);

                for (int k = 0; k < count; k++) {
                    Vehicle other = (Vehicle) Game.vehicles.elementAt(k);
                    if (!equals(other) && other.active && (other.forward[0] != 0 || other.forward[1] != 0)) {
                        int otherX = other.centerX;
                        int dx = myX - otherX;
                        int otherY = other.centerY;
                        int dy = myY - otherY;
                        // A cheap box test of 524288 on each axis comes before the squared
                        // distance.
                        if (RandomSource.abs(dx) <= 524288 && RandomSource.abs(dy) <= 524288) {
                            // Overlap means the centres are closer than one car radius, 20 pixels
                            // in world units.
                            int overlap = RandomSource.square(carRadius) - RandomSource.lengthSquared(dx, dy);
                            if (overlap > 0) {
                                int[] normal = new int[2];
                                collidedWith = k;
                                collideSide = 0;
                                normal[0] = myPrevX - otherX;
                                normal[1] = myPrevY - otherY;
                                RandomSource.normalize(normal);
                                // The push is half the square root of the overlap along the normal
                                // from the other car to this car's last position, plus
                                // carRadius/1024 if this car has already passed the other's
                                // centre.
                                int push = RandomSource.sqrt(overlap) >> 1;
                                int[] toMe = {myX - otherX, myY - otherY};
                                if (normal[0] * toMe[0] + normal[1] * toMe[1] < 0)
                                    push += carRadius >> 10;

                                // the car of type 1 is not pushed; the other takes double
                                int otherPushX = normal[0] * push;
                                int myPushY = normal[1] * push;
                                int myPushX;
                                int otherPushY;
                                // A type 1 car is not moved by the separation and the other car
                                // takes double the push: push 100 along {256,0} moves the other
                                // car 51200 and the type 1 car 0.
                                if (carType != 1) {
                                    if (other.carType == 1) {
                                        myPushX = otherPushX * 2;
                                        otherPushY = 0;
                                        myPushY *= 2;
                                        otherPushX = 0;
                                    } else {
                                        myPushX = otherPushX;
                                        otherPushY = myPushY;
                                    }
                                } else {
                                    otherPushX *= 2;
                                    otherPushY = myPushY * 2;
                                    myPushY = 0;
                                    myPushX = 0;
                                }

                                direction[0] += myPushX;
                                direction[1] += myPushY;
                                position2[0] += myPushX;
                                position2[1] += myPushY;
                                other.direction[0] -= otherPushX;
                                other.direction[1] -= otherPushY;
                                other.position2[0] -= otherPushX;
                                other.position2[1] -= otherPushY;
                                int[] otherVel = new int[2];
                                otherVel[0] = (other.accel[0] + other.velocity[0]) / 2;
                                otherVel[1] = (other.accel[1] + other.velocity[1]) / 2;
                                int side;
                                int[] myVel;
                                // A normal against the heading means contact at the front, so the
                                // front velocity is used (side 1); otherwise the rear (side 2).
                                // The other car's velocity is the mean of its two.
                                if (normal[0] * forward[0] + normal[1] * forward[1] < 0) {
                                    side = 1;
                                    myVel = accel;
                                } else {
                                    myVel = velocity;
                                    side = 2;
                                }
                                collisionSide = side;
                                int[] relative = new int[2];
                                relative[0] = myVel[0] - otherVel[0];
                                relative[1] = myVel[1] - otherVel[1];
                                int approach = (normal[0] * relative[0] + normal[1] * relative[1]) / 256;
                                int massFactor;
                                // With unequal masses the separation kick uses this car's mass: a
                                // 300 car against a 100 car adds 450*normal to the relative
                                // velocity, and a 100 car adds 150; equal masses use 100.
                                if (this.mass != other.mass)
                                    massFactor = this.mass;
                                else
                                    massFactor = 100;

                                relative[0] += normal[0] * 150 * massFactor / 100;
                                relative[1] += normal[1] * 150 * massFactor / 100;
                                // The same relative vector changes both cars' speeds, with
                                // opposite normals.
                                applyForce(relative, normal[0], normal[1]);
                                other.applyForce(relative, -normal[0], -normal[1]);
                                moveBy(relative, approach, normal[0], normal[1]);
                                moveBy(relative, approach, -normal[0], -normal[1]);
                                break;
                            }
                        }
                    }
                }
            }

            // Both cars get onCollide, the other car first; hitPlayer flags contact with the
            // player.
            collidedCar = collidedWith != -1;
            if (collidedCar) {
                Vehicle other = (Vehicle) Game.vehicles.elementAt(collidedWith);
                other.onCollide(this);
                this.onCollide(other);
                if (other == Engine.instance.player)
                    hitPlayer = true;

                refreshCorners();
            }
        } else {
            collidedCar = false;
        }

        // Any contact restarts a 6-step cooldown, which otherwise counts down by one per step.
        if (!collided && !collidedCar) {
            if (collisionCooldown > 0)
                collisionCooldown = collisionCooldown - 1;
        } else {
            collisionCooldown = 6;
        }

        // let the steering return towards the centre
        int steerDecay = delta * engineForce / 256;
        int newSteer = steerAngle - RandomSource.sign(steerAngle) * steerDecay;
        if (newSteer * steerAngle < 0)
            newSteer = 0;

        steerAngle = newSteer;
        // Point 5 is the left trail point and point 4 the right.
        int leftX = cornerPts[10];
        int leftY = cornerPts[11];
        int rightX = cornerPts[8];
        int rightY = cornerPts[9];
        // Off-road dust at both trail points, at most every 100 units and only above speed 200;
        // surface bit 2 selects emitDustAlt.
        if (sparkFx && (surfaceFlags & 6) != 0 && speed > 200 && Engine.getGameTime() - lastSmokeTime > 100) {
            lastSmokeTime = Engine.getGameTime();
            if ((surfaceFlags & 2) != 0) {
                emitDustAlt(leftX, leftY);
                emitDustAlt(rightX, rightY);
            } else {
                emitDust(leftX, leftY);
                emitDust(rightX, rightY);
            }
        }

        if (dustFx) {
            // Smoke starts only after more than 600 units of continuous impact on surface bit 1;
            // any step without it resets the timer.
            if (impact && !offscreen && (surfaceFlags & 1) != 0) {
                if (dustStart != -1) {
                    if (Engine.getGameTime() - dustStart > 600) {
                        emitSmoke(leftX, leftY);
                        emitSmoke(rightX, rightY);
                    }
                } else {
                    dustStart = Engine.getGameTime();
                }
            } else {
                dustStart = -1;
            }
        }

        // hoodDelay -1, as set by setup, keeps this off until a delay is set; the puff appears
        // 49152*forward/256 ahead of the rear point.
        if (hoodFx && hoodDelay >= 0 && Engine.getGameTime() - hoodTime > hoodDelay) {
            hoodTime = Engine.getGameTime();
            Game.spawnEffect("hoodsmoke", position2[0] + 49152 * forward[0] / 256, position2[1] + 49152 * forward[1] / 256, 8192, 8192, 0, 0, 0);
        }

        // Wall and zone sparks appear at the corner stored in hitSegment.
        if (soundFx) {
            if (collided) {
                switch (hitSegment) {
                    case 0:
                        emitSparks(cornerPts[0], cornerPts[1]);
                        break;
                    case 1:
                        emitSparks(cornerPts[2], cornerPts[3]);
                        break;
                    case 2:
                        emitSparks(cornerPts[4], cornerPts[5]);
                        break;
                    case 3:
                        emitSparks(cornerPts[6], cornerPts[7]);
                        break;
                    default:
                        break;
                }
            }

            if (collidedCar) {
                // collideSide is 0 after any car contact here, so sparks go to corner 0;
                // collisionSide adds the front or rear pair.
                switch (collideSide) {
                    case 0:
                        emitSparks(cornerPts[0], cornerPts[1]);
                        break;
                    case 1:
                        emitSparks(cornerPts[2], cornerPts[3]);
                        break;
                    case 2:
                        emitSparks(cornerPts[4], cornerPts[5]);
                        break;
                    case 3:
                        emitSparks(cornerPts[6], cornerPts[7]);
                        break;
                    default:
                        break;
                }

                switch (collisionSide) {
                    case 1:
                        emitSparks(cornerPts[0], cornerPts[1]);
                        emitSparks(cornerPts[2], cornerPts[3]);
                        break;
                    case 2:
                        emitSparks(cornerPts[6], cornerPts[7]);
                        emitSparks(cornerPts[4], cornerPts[5]);
                        break;
                    default:
                        break;
                }
            }
        }

        // Flames follow the boost and its fade, and every shared flame is marked unfinished each
        // step while that lasts.
        if (Game.flames != null) {
            if (!boosting && !boostEnding) {
                drawTrail = false;
            } else {
                drawTrail = true;

                for (int k = 0; k < Game.flames.length; ++k)
                    Game.flames[k].setFinished(false);
            }
        }

        // updateTrail must run before impact is cleared; impact, skidding and stopped then reset
        // for the next step.
        updateTrail();
        impact = false;
        skidding = false;
        stopped = false;
        if (respawnTime < Engine.getGameTime())
            ready = false;

        // In Game.state 1 only the finish test against path 88 runs; otherwise the first enabled
        // mode among resetPending, followLeader, tracking, seekTarget and targetSet is handled.
        if (Game.state != 1) {
            if (resetPending) {
                checkFinish(98, resetParam);
                return;
            }
            if (followLeader) {
                followTrack(Game.currentRace().trackId);
                return;
            }
            if (tracking) {
                int trackId = Game.currentRace().trackId;
                int path = World.findPath(trackId);
                if (path != -1) {
                    // Sized from the path's checkpoint count on first use; resetRace sets it back
                    // to null.
                    if (checkpoints == null) {
                        checkpoints = new boolean[World.pathSet.checkpointCount(path)];
                        for (int k = 0; k < checkpoints.length; ++k)
                            checkpoints[k] = false;
                    }

                    Racer race = Game.currentRace();
                    boolean done;
                    // Objective 1 needs only checkpoint 0, objective 2 or race type 8 needs
                    // checkpoints in order, objective 3 needs all of them in any order, and other
                    // objectives change nothing.
                    if (race.objective != 1) {
                        if (race.objective == 2 || race.raceType == 8) {
                            // checkpoints must be passed in order
                            int k = 0;
                            // Only the first unvisited checkpoint is examined per step; marking
                            // the last one sets hitCheckpoint.
                            while (k < checkpoints.length) {
                                if (checkpoints[k]) {
                                    k++;
                                    continue;
                                }
                                if (inRange(trackId, k, TileMap.viewMarginY)) {
                                    checkpoints[k] = true;
                                    if (k == checkpoints.length - 1) {
                                        hitCheckpoint = true;
                                        return;
                                    }
                                }
                                return;
                            }
                            return;
                        }
                        if (race.objective != 3)
                            return;

                        // Each unvisited checkpoint near the car is marked, and hitCheckpoint is
                        // true once every checkpoint has been marked.
                        done = true;
                        for (int k = 0; k < checkpoints.length; ++k) {
                            if (!checkpoints[k]) {
                                if (inRange(trackId, k, TileMap.viewMarginY))
                                    checkpoints[k] = true;
                                else
                                    done = false;
                            }
                        }
                    } else {
                        if (!inRange(trackId, 0, TileMap.viewMarginY))
                            return;

                        checkpoints[0] = true;
                        done = true;
                    }

                    hitCheckpoint = done;
                    return;
                }
            } else if (!seekTarget) {
                // targetSet and seekTarget both test path point 0 against viewMarginTop; the flag
                // they set stays until resetRace.
                if (targetSet) {
                    int trackId = Game.currentRace().trackId;
                    if (World.findPath(trackId) != -1 && inRange(trackId, 0, TileMap.viewMarginTop)) {
                        flagHit = true;
                        return;
                    }
                }
            } else {
                int trackId = Game.currentRace().trackId;
                if (World.findPath(trackId) != -1 && inRange(trackId, 0, TileMap.viewMarginTop)) {
                    targetReached = true;
                    return;
                }
            }
        } else {
            checkFinish(88, 0);
        }
    }

    /**
     * Applies the queued collision push to both body points, keeping the heading, then rebuilds
     * the corners without touching prevCorners, so later passes in the same step still sweep from
     * last step's corners.
     */
    public final void refreshCorners() {
        direction[0] += pendingDx;
        direction[1] += pendingDy;
        position2[0] += pendingDx;
        position2[1] += pendingDy;
        pendingDx = 0;
        pendingDy = 0;
        // forward is not renormalised here; perpVector is refreshed from it before updateAxes
        // rebuilds the front point.
        perpVector[0] = forward[1];
        perpVector[1] = -forward[0];
        updateAxes();
        frame = computeFrame();
        int cx = centerX();
        int cy = centerY();

        for (int i = 0; i < 6; ++i) {
            cornerPts[i * 2] = cx + wheelX(i);
            cornerPts[i * 2 + 1] = cy + wheelY(i);
        }

        cx = cornerPts[0];
        cy = cornerPts[1];
        cx += cornerPts[4] - cx >> 1;
        cy += cornerPts[5] - cy >> 1;
        centerX = cx;
        centerY = cy;
    }

    /**
     * Saves the current corners and centre as the previous ones before rebuilding, which gives the
     * collision sweeps their start points.
     */
    public final void updateCorners() {
        int cx = centerX();
        int cy = centerY();

        int i;
        for (i = 0; i < 12; ++i)
            prevCorners[i] = cornerPts[i];

        for (i = 0; i < 6; ++i) {
            cornerPts[i * 2] = cx + wheelX(i);
            cornerPts[i * 2 + 1] = cy + wheelY(i);
        }

        cx = cornerPts[0];
        cy = cornerPts[1];
        cx += cornerPts[4] - cx >> 1;
        cy += cornerPts[5] - cy >> 1;
        centerX = cx;
        centerY = cy;
        cx = prevCorners[0];
        cy = prevCorners[1];
        cx += prevCorners[4] - cx >> 1;
        cy += prevCorners[5] - cy >> 1;
        prevCenterX = cx;
        prevCenterY = cy;
    }
}
