/*
 * Steers one patrol or pursuit sprite each tick, either along a stored route of points or after
 * the camera sprite. drawFrame is the per-tick entry point: it may rescale bestLap from distance
 * to the camera, then runs a camera-following order (-11 to -14) when no route is set, walks the
 * route named by targetId, or drifts vertically for orders -2 and -3. setOrder and isRacerFinished
 * place the unit at a route start, setPointZero picks each next waypoint, and moveTowards turns
 * toward it. Static phase state cycles through 1 to 4 and can hold level-3 units at flagged route
 * points. attachChild counts hits up to maxHits and draw shows the remaining health as a bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PatrolUnit extends Sprite {

    /**
     * Indexed by the low four bits of clipFlags minus one, so those bits must hold 1 to 4; the
     * squared entry divides the camera distance to give a 0 to 100 percent.
     */
    public static final int[] rangeLimits = new int[]{524288, 655360, 655360, 655360};
    /**
     * Percent applied to baseSize when this unit is not ahead of the camera, raising bestLap.
     */
    public static final int[] upPercents = new int[]{80, 75, 85, 85};
    /**
     * Percent applied when this unit is ahead of the camera; the distance percent is negated
     * first, so bestLap drops below baseSize.
     */
    public static final int[] downPercents = new int[]{55, 65, 60, 60};

    // Static mutable state
    public static int spawnCount;
    /**
     * Static, so shared by every instance: added to baseSize as the rescue boost.
     */
    public static int boostAmount;
    /**
     * Static: minimum time that must pass since retargetTime before a rescue unit can re-arm its
     * boost.
     */
    public static int retargetDelay;
    public static int retargetInterval;
    /**
     * Passed as the distance to isNearerThan when deciding whether a rescue unit is close to the
     * camera.
     */
    public static int blockMask;
    public static int nextPhaseTime;
    /**
     * Runs 1 to 4 and is matched against bits 1, 2, 4 and 8 of a route point's frame flags.
     */
    public static int currentPhase = 1;

    // Instance state
    public int targetX;
    public int targetY;
    public int nextIndex;
    private int orderType;
    public int targetId;
    public int pathIndex;
    public int step;
    public int loopMode = 0;
    public int loopCount;
    public boolean pendingCheck;
    public boolean active5;
    public int maxHits;
    public int hitCount;
    /**
     * -1 means no rescue boost is armed; otherwise the time after which the boost ends.
     */
    public int retargetTime;
    public boolean wasBlocked;
    public boolean flagged;
    /**
     * -1 means no wait; otherwise order -11 pauses until this time.
     */
    public int waitUntil;
    public int lastTick;
    public int stage2;

    /**
     * Despite its name, returns the signed angle difference between the normalized vector from
     * (ox, oy) to (px, py) and the reversed velocity (-vx, -vy). moveTowards passes the unit
     * centre and the target, so the sign tells which way to turn.
     */
    public static int getSquaredDistance(int px, int py, int ox, int oy, int vx, int vy) {
        int[] vec = new int[]{px -= ox, py -= oy};
        MathMidlet.normalize(vec);
        int tx = vec[0];
        int ty = vec[1];
        int playerAngle = MathMidlet.atan(tx, ty);
        int spriteAngle = MathMidlet.atan(-vx, -vy);
        return MathMidlet.angleDiff(playerAngle, spriteAngle);
    }

    public final void getAngleA(int v) {
        this.loopMode = v;
    }

    public final void reset() {
        super.reset();
    }

    /**
     * Must be called from outside; each time the clock passes nextPhaseTime, it schedules the next
     * change 6000 ms later and steps currentPhase 1, 2, 3, 4, then back to 1.
     */
    public static void advancePhase() {
        if (Display2.getTime() > nextPhaseTime) {
            nextPhaseTime = Display2.getTime() + 6000;
            if (++currentPhase > 4) currentPhase = 1;
        }
    }

    public final boolean canAdvanceStage() {
        return this.targetId != -1 || this.orderType != -1;
    }

    /**
     * The target id is checked twice against -1, so any other id places the unit on that route at
     * waitOrStartIndex. The order, target and link flag are stored whether or not that route
     * exists. The result is false only when the route is not found. Passing -1, -1 clears both
     * orders.
     */
    public final boolean setOrder(int order, int targetId, int waitOrStartIndex, boolean pendingLink) {
        boolean positionUpdated = true;
        if (targetId != -1 && targetId != -1) {
            positionUpdated = this.isRacerFinished(targetId, waitOrStartIndex);
        }
        this.orderType = order;
        this.targetId = targetId;
        this.pendingCheck = pendingLink;
        return positionUpdated;
    }

    /**
     * Only a child whose activeCount3 is 1 counts, and only while active5 is set and dirty3 is
     * clear. Each counted hit blinks for 1000 ms. The hit that reaches maxHits marks the unit
     * finished, clears its orders and removes it.
     */
    public final void attachChild(Sprite child) {
        if (child.activeCount3 == 1 && this.active5 && !this.dirty3) {
            ++this.hitCount;
            if (this.hitCount >= this.maxHits) {
                this.active = true;
                this.stage2 = 1;
                this.setOrder(-1, -1, 0, false);
                Sprite.removeSprite(this);
            }
            this.startBlink(1000);
        }
    }

    public PatrolUnit(int level, boolean colCh0, boolean colCh1, boolean colCh2, boolean colCh3, boolean colCh4) {
        super(level, colCh0, colCh1, colCh2, colCh3, colCh4);
        // Level-3 units wrap their route (loop mode 1) when bit 0x80 of clipFlags is set.
        if (level == 3 && (Sprite.clipFlags & '\u0080') != 0) this.loopMode = 1;
        this.step = 1;
    }

    public PatrolUnit(int level) {
        this(level, true, true, true, true, true);
        // The -1 values are sentinels: no boost timer, no wait, no order and no route.
        this.retargetTime = -1;
        this.waitUntil = -1;
        this.finishPlace = 1;
        this.orderType = -1;
        this.targetId = -1;
        if (level == 3) {
            this.enabledAl = false;
            this.enabledAm = false;
            this.enabledAn = false;
            this.debugOn = false;
        }
    }

    /**
     * Does nothing when the route is missing or the index is outside 0 to point count minus 1.
     * drawFrame relies on this: at a route end in loop modes 0 and 3, the out-of-range index
     * leaves the old target in place. targetX takes the getBaseY value and targetY takes the
     * getBaseX value, the same pairing used in isRacerFinished.
     */
    public final void setPointZero(int targetId, int index) {
        int targetIndex = this.parent.findIndex(targetId);
        if (targetIndex != -1 && index >= 0 && index < this.parent.getInfo(targetIndex)) {
            this.nextIndex = index;
            this.targetX = Sprite.getBaseY(targetIndex, this.nextIndex);
            this.targetY = Sprite.getBaseX(targetIndex, this.nextIndex);
        }
    }

    /**
     * Clamps startIndex into the route's points and aims at the following point, or at the
     * previous one when starting on the last point. For example, with 5 points and start 7: the
     * start clamps to 4, the next index would be 5, past the last point, so the next index becomes
     * 3. With a single point the next index is -1 and the target is left unchanged. The sprite is
     * then placed at the start, facing the target. Returns false without changes when the route is
     * missing.
     */
    public final boolean isRacerFinished(int routeId, int startIndex) {
        int routeIndex = this.parent.findIndex(routeId);
        if (routeIndex != -1) {
            if (startIndex < 0) {
                startIndex = 0;
            }
            int maxIndex = this.parent.getInfo(routeIndex) - 1;
            if (startIndex > maxIndex) {
                startIndex = maxIndex;
            }
            this.stage2 = 0;
            this.noCollision = true;
            this.pathIndex = startIndex;
            this.nextIndex = startIndex + 1;
            if (this.nextIndex > maxIndex) {
                this.nextIndex = startIndex - 1;
            }
            this.step = 1;
            int startX = Sprite.getBaseY(routeIndex, startIndex);
            int startY = Sprite.getBaseX(routeIndex, startIndex);
            if (this.nextIndex >= 0) {
                this.targetX = Sprite.getBaseY(routeIndex, this.nextIndex);
                this.targetY = Sprite.getBaseX(routeIndex, this.nextIndex);
            }
            this.setTransform(startX, startY, this.targetX - startX, this.targetY - startY);
            return true;
        }
        return false;
    }

    /**
     * Turns only when the angle error is more than 7 in magnitude: a non-negative error calls
     * accelerate(dt) and a negative one calls decelerate(dt). It then always calls accelerate(dt,
     * true). The result is true only when threshold is positive and the squared distance to the
     * target is below it, so -1 means never arrive.
     */
    public final boolean moveTowards(int dt, int threshold) {
        int targetAngleDiff;
        int angleDiff = targetAngleDiff = getSquaredDistance(this.getCenterX(), this.getCenterY(), this.targetX, this.targetY, this.axisA[0], this.axisA[1]);
        if (Math.abs(targetAngleDiff) > 7) {
            if (angleDiff >= 0) {
                this.accelerate(dt);
            } else {
                this.decelerate(dt);
            }
        }
        this.accelerate(dt, true);
        if (threshold > 0) {
            int dx = this.targetX - this.getCenterX();
            int dy = this.targetY - this.getCenterY();
            if (MathMidlet.square(dx) + MathMidlet.square(dy) < threshold) {
                return true;
            }
        }
        return false;
    }

    public final void draw(Graphics g) {
        super.draw(g);
        int x = Sprite.toWorldY(this.getCenterX());
        int y = Sprite.toWorldX(this.getCenterY());
        // The health bar shows only for units that count hits and are not yet destroyed. Its full
        // width is half the group's activeCount3. For example, with maxW 20, maxHits 3 and
        // hitCount 2: w is 20*1/3 = 6 and percent is 30, so the filled part is red rather than
        // green.
        if (this.active5 && !this.active) {
            int maxW = Display2.spriteInfo[this.groupIndex].activeCount3 / 2;
            int w = maxW * (this.maxHits - this.hitCount) / this.maxHits;
            int percent = 100 * w / maxW;
            y -= Display2.spriteInfo[this.groupIndex].cellX / 2;
            x -= maxW / 2;
            g.setColor(0);
            g.fillRect(x, y, maxW, 2);
            int color = 0xFF0000;
            if (percent > 33) color = 65280;
            g.setColor(color);
            g.fillRect(x, y, w, 2);
        }
    }

    public final void drawFrame(int dt) {
        Sprite camera = Display2.instance.camera;
        int i = 0;
        if ((Sprite.clipFlags & '\u0080') != 0) {
            i = 1;
        }
        boolean faceCamera = i != 0;
        // Only kinds 2 and 5 are speed-scaled against the camera, and only when bit 0x80 of
        // clipFlags is set.
        if (faceCamera && (this.activeCount3 == 2 || this.activeCount3 == 5)) {
            int[] vec = this.vectorTo(camera);
            int distSq = MathMidlet.square(vec[0]) + MathMidlet.square(vec[1]);
            int frameIndex = Sprite.findFirstAt(100);
            int frameCount = Sprite.countAt(frameIndex);
            // Progress is compared as animTime plus activeCount2 times the frame count at marker
            // 100. A positive difference means this unit is ahead of the camera.
            int detachDiff = this.animTime + this.activeCount2 * frameCount - (camera.animTime + camera.activeCount2 * frameCount);
            i = (Sprite.clipFlags & 15) - 1;
            int angle = MathMidlet.square(rangeLimits[i]);
            int i2 = 0;
            if (detachDiff > 0) {
                i2 = 1;
            }
            // The multiply is done in long so distSq times 100 cannot overflow int. The result is
            // capped at 100 below.
            int attachDiff = (int) ((long) distSq * 100 / angle);
            int percent = attachDiff;
            if (percent > 100) {
                percent = 100;
            }
            int n = 0;
            switch (i2) {
                case 0: {
                    n = upPercents[i];
                    break;
                }
                default: {
                    percent = -percent;
                    n = downPercents[i];
                }
            }
            // For example, with baseSize 1000 and percent 100 behind the camera using 80:
            // 100*80/100 = 80 and 80*1000/100 = 800, giving 1800. Ahead of the camera using 55,
            // the percent is -100, giving 450.
            this.bestLap = baseSize + percent * n / 100 * baseSize / 100;
        }
        super.drawFrame(dt);
        // stage2 of 1 marks a finished or destroyed unit, which levels out and coasts.
        if (this.stage2 == 1) {
            this.setLevel(dt);
        }
        if (this.stage2 == 1) {
            this.coast(dt);
        }
        // Despite its name, this is the squared arrival radius passed to moveTowards when
        // following a route.
        int speedLimit = this.cellX;
        // When the link check passes and the unit is not within 262144 of the camera, it switches
        // once to route -2 and snaps to the closest point there. It then uses a wider arrival
        // radius and is tracked. Once the condition fails, route -2 is dropped back to no route.
        if (this.pendingCheck) {
            boolean keep = Sprite.activeMap.isBelowLimit(this.nextIndex);
            if (keep && !this.isNearerThan(camera, 262144)) {
                if (this.targetId != -2) {
                    this.targetId = -2;
                    int index = Sprite.activeMap.findClosest((Sprite) this);
                    if (index != -1) {
                        this.setPointZero(-2, index);
                    }
                }
                speedLimit = 393216;
                Sprite.activeMap.track(this);
            } else if (this.targetId == -2) {
                this.targetId = -1;
            }
        }
        boolean followingBonus = false;
        // Orders -11 to -14 chase the camera, and only while no route is set.
        if (this.orderType == -11 || this.orderType == -12 || this.orderType == -13 || this.orderType == -14) {
            followingBonus = true;
        }
        if (this.targetId == -1 && followingBonus) {
            if (this.activeCount3 == 4 && (Sprite.phase == 13 || Sprite.phase == 14 || this.dirty)) {
                this.coast(dt);
            } else {
                Sprite camera2 = Display2.instance.camera;
                int rx = camera2.getCenterX();
                int ry = camera2.getCenterY();
                int[] dir = camera2.axisA;
                // A camera moving slower than 500 makes the unit simply head for the camera
                // centre, unlinked.
                boolean countAt = camera2.speed < 500;
                boolean alignedToIndex = true;
                boolean nearCamera = true;
                boolean isRescueUnit = false;
                int n2 = 0;
                if (this.activeCount3 == 4) {
                    n2 = 1;
                }
                isRescueUnit = n2 != 0;
                if (countAt) {
                    alignedToIndex = false;
                }
                if (alignedToIndex) {
                    // Kind 4 with order -14 chases and links to the camera. Once off screen and
                    // farther than 327680 squared, it clears its orders, removes itself and
                    // decrements collisionState.
                    if (this.activeCount3 == 4 && this.orderType == -14) {
                        this.targetX = rx;
                        this.targetY = ry;
                        this.moveTowards(dt, -1);
                        this.linkSprite(camera2, 50);
                        if (!this.isOnScreen()) {
                            int[] vec = this.vectorTo(camera2);
                            int distSq = MathMidlet.square(vec[0]) + MathMidlet.square(vec[1]);
                            if (distSq > MathMidlet.square(327680)) {
                                this.setOrder(-1, -1, 0, false);
                                Sprite.removeSprite(this);
                                --Display2.instance.collisionState;
                                this.linkSprite(null, 100);
                            }
                        }
                    } else {
                        // While not waiting, the unit steers to the camera's body anchor. Touching
                        // the player starts a 1000 ms wait, during which it only levels out.
                        if (this.orderType == -11) {
                            if (this.waitUntil == -1 || Display2.getTime() >= this.waitUntil) {
                                if (!this.hitPlayer) {
                                    this.targetX = camera2.bodyAnchors[0];
                                    this.targetY = camera2.bodyAnchors[1];
                                    this.moveTowards(dt, -1);
                                } else {
                                    this.waitUntil = Display2.getTime() + 1000;
                                }
                            } else {
                                this.setLevel(dt);
                            }
                        }
                        // After arriving near the camera and facing it, the unit aims one axis
                        // unit ahead of the camera and links to it. Otherwise it aims at a point
                        // to the camera's side, taken from the perpendicular (dir[1], -dir[0]).
                        if (this.orderType == -12) {
                            BonusItem bonusItem = null;
                            if (this.moveTowards(dt, 98304) && this.isFacingTarget(camera2)) {
                                this.targetX = rx + dir[0] * 65536 / 256;
                                this.targetY = ry + dir[1] * 65536 / 256;
                                bonusItem = (BonusItem) camera2;
                            } else {
                                this.targetX = rx + dir[1] * 65536 / 256;
                                this.targetY = ry - dir[0] * 65536 / 256;
                            }
                            this.linkSprite(bonusItem, 100);
                        }
                        // Aims three axis units ahead in y, offset 131072 in x to the side the
                        // unit is already on; a difference of zero counts as the positive side. If
                        // the unit is facing the camera and either the point two units ahead is in
                        // view or it was already blocked, it latches wasBlocked, links to the
                        // camera and aims halfway between its own x and the camera's x.
                        if (this.orderType == -13) {
                            boolean isTangentAhead = false;
                            int xDiff = 131072;
                            int yDiff = ry + dir[1] * 65536 * 3 / 256;
                            int extra = ry + dir[1] * 65536 * 2 / 256;
                            boolean isFacing = this.isFacingTarget(camera2);
                            if (isFacing) {
                                isTangentAhead = this.isFacing(rx, extra, camera2.axisA);
                            }
                            if (isTangentAhead || isFacing && this.wasBlocked) {
                                this.wasBlocked = true;
                                this.linkSprite(camera2, 100);
                                // aim at the midpoint between the camera and this unit
                                xDiff = (rx + this.getCenterX()) / 2 - rx;
                            } else {
                                this.wasBlocked = false;
                                this.linkSprite(null, 100);
                                i = 1;
                                int diff = this.getCenterX() - rx;
                                int n3 = i;
                                if (diff < 0) {
                                    n3 = -1;
                                }
                                xDiff *= n3;
                            }
                            this.targetX = rx + xDiff;
                            this.targetY = yDiff;
                            this.moveTowards(dt, -1);
                        }
                        // A rescue unit away from the camera can re-arm only after retargetDelay
                        // has passed since retargetTime. Re-arming pushes retargetTime forward by
                        // retargetInterval. If the unit is also within 32 of pointing at the
                        // camera but not facing it, bestLap is boosted by boostAmount.
                        if (isRescueUnit) {
                            boolean isOutOfRange = false;
                            nearCamera = this.isNearerThan(Display2.instance.camera, blockMask);
                            if (!nearCamera) {
                                if (Display2.getTime() - this.retargetTime > retargetDelay) {
                                    this.retargetTime = Display2.getTime() + retargetInterval;
                                    isOutOfRange = true;
                                }
                            }
                            if (isOutOfRange) {
                                int diff = getSquaredDistance(this.getCenterX(), this.getCenterY(), camera2.getCenterX(), camera2.getCenterY(), this.axisA[0], this.axisA[1]);
                                boolean nearTarget = false;
                                if (Math.abs(diff) < 32) {
                                    nearTarget = true;
                                }
                                if (nearTarget) {
                                    i = 0;
                                    if (!this.isFacingTarget(camera2)) {
                                        i = 1;
                                    }
                                    if (i != 0) {
                                        this.bestLap = baseSize + boostAmount;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    this.targetX = rx;
                    this.targetY = ry;
                    this.moveTowards(dt, -1);
                    this.linkSprite(null, 100);
                }
                // An armed boost ends once the unit is near the camera or retargetTime has passed.
                if (isRescueUnit && this.retargetTime != -1 && (nearCamera || Display2.getTime() > this.retargetTime)) {
                    this.bestLap = baseSize;
                }
            }
        }
        if (this.targetId != -1) {
            i = 1;
            // Kind 3 units look up the route in activeMap, not in parent. They hold and coast on a
            // point whose flag bit matches currentPhase: bit 1 for phase 1 up to bit 8 for phase
            // 4.
            if (this.activeCount3 == 3) {
                int blocked = this.pathIndex;
                int holdingIndex = Sprite.activeMap.findIndex(this.targetId);
                boolean holding = false;
                if (holdingIndex != -1) {
                    int packed = Sprite.activeMap.getFrameFlags(holdingIndex, blocked);
                    boolean p1 = false;
                    if (packed != 0) {
                        if ((packed & 1) != 0 && currentPhase == 1) {
                            p1 = true;
                        }
                        if ((packed & 2) != 0 && currentPhase == 2) {
                            p1 = true;
                        }
                        if ((packed & 4) != 0 && currentPhase == 3) {
                            p1 = true;
                        }
                        if ((packed & 8) != 0 && currentPhase == 4) {
                            p1 = true;
                        }
                        holding = p1;
                    }
                }
                if (holding) {
                    i = 0;
                    this.coast(dt);
                }
            }
            if (i != 0) {
                int pathId = this.targetId;
                int targetIndex = this.parent.findIndex(pathId);
                if (targetIndex != -1 && this.moveTowards(dt, speedLimit)) {
                    // On arrival, the reached point becomes pathIndex and the next candidate is
                    // one step further along.
                    this.pathIndex = this.nextIndex;
                    int nextTarget = this.pathIndex + this.step;
                    if (nextTarget < 0) {
                        // At the start of the route: mode 0 stops, mode 1 wraps to the last point
                        // and decrements loopCount unless indexM is -1, mode 3 drops the route,
                        // and any other mode reverses to index 1 with step 1.
                        switch (this.loopMode) {
                            case 0: {
                                this.stage2 = 1;
                                break;
                            }
                            case 1: {
                                nextTarget = this.parent.getInfo(targetIndex) - 1;
                                if (this.indexM == -1) break;
                                --this.loopCount;
                                break;
                            }
                            case 3: {
                                this.targetId = -1;
                                break;
                            }
                            default: {
                                this.step = 1;
                                nextTarget = 1;
                            }
                        }
                    } else if (nextTarget >= this.parent.getInfo(targetIndex)) {
                        // At the end of the route, mode 1 wraps to 0 until loopCount reaches
                        // indexM; an indexM of -1 loops forever. Any other mode ping-pongs. For
                        // example, with 5 points, arriving at 4 with step 1 gives 5, so the step
                        // becomes -1 and the next index becomes 3.
                        switch (this.loopMode) {
                            case 0: {
                                this.stage2 = 1;
                                break;
                            }
                            case 1: {
                                if (this.indexM != -1 && ++this.loopCount == this.indexM) {
                                    this.stage2 = 1;
                                } else {
                                    nextTarget = 0;
                                }
                                break;
                            }
                            case 3: {
                                this.targetId = -1;
                                break;
                            }
                            default: {
                                this.step = -1;
                                nextTarget = this.parent.getInfo(targetIndex) - 2;
                            }
                        }
                    }
                    this.setPointZero(pathId, nextTarget);
                }
            }
        } else if (this.orderType == -2) {
            // Orders -2 and -3 drift by resetting the target 196608 below or above the current y.
            // moveTowards runs first, so each tick steers toward the previous tick's target.
            this.moveTowards(dt, -1);
            this.targetY = this.getCenterY() + 196608;
        } else if (this.orderType == -3) {
            this.moveTowards(dt, -1);
            this.targetY = this.getCenterY() - 196608;
        }
    }
}
