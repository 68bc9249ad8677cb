/*
 * Moves an object along a path of points held by owner or, with no path set, toward the object
 * tracked by GameCanvas.menuState according to the action code. setPath clamps the start index and
 * picks the first target point. On each tick, update brakes and coasts once finished2 is 1 and
 * runs the chase logic for actions -11 to -14 while no path is set. It then steps to the next
 * point whenever isOutsideView reports the target within the seed distance, and handles the path's
 * ends according to loopMode. onCollide counts hits that draw shows as a bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PathFollower extends LifecycleHandler {

    public static int speedFactor;
    /**
     * Added to maxSpeed to raise speedCap for a ball that is heading at the tracked object but
     * cannot aim at it.
     */
    public static int jumpDelay;
    /**
     * Minimum game time since nextCheckTime before a ball checks again whether to raise its speed
     * cap.
     */
    public static int waitDistance;
    /**
     * Added to the current game time to schedule the next check, which also ends the raised speed
     * cap.
     */
    public static int waitTicks;
    /**
     * Range passed to isInRange to decide whether a ball has reached the tracked object.
     */
    public static int fieldLevel;
    /**
     * Action code from setPath, with -1 for none: -11 to -14 select chase styles, and -2 and -3
     * move along y while no path is set.
     */
    private int lastAction;

    public int targetAngle;
    /**
     * Holds action -13 in pursuit after a clear path was seen, for as long as canAim still holds.
     */
    public boolean chasing;
    public int nextCheckTime;
    /**
     * Game time until which action -11 brakes; -1 means no wait.
     */
    public int waitUntil;
    public boolean active2;
    public int stuckCount;
    /**
     * Counted hits at which onCollide removes the object; draw divides by it, so it must be
     * nonzero while active2 is set.
     */
    public int stuckLimit;
    /**
     * 1 once the path is done or the hit limit is reached, which makes update brake and coast.
     */
    public int finished2;
    public int pathId;
    /**
     * At a path end, 0 finishes, 1 wraps around, 3 drops the path, and any other value reverses.
     */
    public int loopMode = 0;
    /**
     * Index of the point being approached, while pathIndex is the last point reached.
     */
    public int nextIndex;
    public int targetX2;
    public int targetY2;
    public int direction;
    public int pathIndex;
    public int loopCount;

    static {
        int aSpeeds[] = {524288, 655360, 655360, 655360};
        int RadiusQ22Values[] = {80, 75, 85, 85};
        int RadiusValues[] = {55, 65, 60, 60};
    }

    /**
     * Returns true while either a path or an action is set, so a chase action with no path still
     * counts.
     */
    public final boolean hasPath() {
        if (pathId == -1 && lastAction == -1) {
            return false;
        }
        return true;
    }

    public final void reset() {
        super.reset();
    }

    // Angle difference between the normalized direction to the target and the reversed vector.
    public static int offsetDistance(int centerX, int centerY, int targetX, int targetY, int vecX, int vecY) {
        int directionVector[] = {centerX - targetX, centerY - targetY};
        MathUtil.normalize(directionVector);
        int dirX = directionVector[0];
        int dirY = directionVector[1];
        int angleToTarget = MathUtil.atan2(dirX, dirY);
        // Negating both vectors shifts both angles by a half turn, and the shifts cancel, so a
        // result of zero means the velocity points straight at the target.
        int preferredAngle = MathUtil.atan2(-vecX, -vecY);
        return MathUtil.angleDiff(angleToTarget, preferredAngle);
    }

    public final void setLoopMode(int mode) {
        loopMode = mode;
    }

    public PathFollower(int i) {
        this(i, true, true, true, true, true);
        // The -1 values mark no scheduled check and no wait, and update tests for them.
        nextCheckTime = -1;
        waitUntil = -1;
        firstFreeNode = 1;
        lastAction = -1;
        pathId = -1;
    }

    public PathFollower(int i, boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        super(i, flag, flag2);
        // Type 3 starts in wrap mode when bit 0x80 of GameState.flags is set.
        if (i == 3 && (GameState.flags & 0x80) != 0) {
            loopMode = 1;
        }
        direction = 1;
    }


    public final void onCollide(LifecycleHandler otherSeed) {
        // Only hits from kind 1 count, and only while active2 is set and usesTiles is clear; each
        // counted hit, the last one included, restarts a 1000 timer.
        if (otherSeed.kind == 1 && active2 && !usesTiles) {
            if (++stuckCount >= stuckLimit) {
                active = true;
                finished2 = 1;
                setPath(-1, -1, 0);
                GameState.remove(this);
            }
            setTimer(1000);
        }
    }

    public final void draw(Graphics g) {
        super.draw(g);
        int sx = LifecycleHandler.screenX(getCenterX());
        int sy = LifecycleHandler.screenY(getCenterY());
        if (active2 && !active) {
            // With barW 20, stuckLimit 4 and stuckCount 1, remaining is 15 and hpPercent 75, so
            // the bar is drawn green (0x00FF00); 33 or less turns it red (0xFF0000).
            int barW = (GameCanvas.slotSprites[frameIndex].frameIndex) / 2;
            int remaining = barW * (stuckLimit - stuckCount) / stuckLimit;
            int hpPercent = (100 * remaining) / barW;
            int barY = sy - GameCanvas.slotSprites[frameIndex].speed / 2;
            g.setColor(0);
            g.fillRect(sx - barW / 2, barY, barW, 2);
            int color = hpPercent > 33 ? 65280 : 16711680;
            g.setColor(color);
            g.fillRect(sx - barW / 2, barY, remaining, 2);
        }
    }

    public final boolean isOutsideView(int dt, int alignThreshold) {
        int heading = offsetDistance(getCenterX(), getCenterY(), targetX2, targetY2,
                velocity[0], velocity[1]);
        // Headings within 7 of the target are not corrected, so the object does not swing back and
        // forth around the line.
        if (Math.abs(heading) > 7) {
            if (heading < 0) {
                steerRight(dt);
            } else {
                steerLeft(dt);
            }
        }
        accelerate(dt, true);
        // A threshold of zero or less only steers and never reports arrival; otherwise arrival
        // means the squared distance from squareFixed is below the threshold.
        if (alignThreshold > 0) {
            int dx = targetX2 - getCenterX();
            int dy = targetY2 - getCenterY();
            if (MathUtil.squareFixed(dx) + MathUtil.squareFixed(dy) < alignThreshold) {
                return true;
            }
        }
        return false;
    }

    // Returns false when the given path cannot be found.
    public final boolean setPath(int action, int pathId, int index) {
        boolean ok = true;
        // With a valid path the index is clamped to the last point and the next point is the one
        // after it, or the one before it at the end. For example, on a path of 5 points, index 7
        // becomes 4 and the next index becomes 3. On a single-point path the next index is -1, so
        // the old target remains.
        if (pathId != -1 && pathId != -1) {
            int slot = owner.findPath(pathId);
            if (slot != -1) {
                if (index < 0) {
                    index = 0;
                }
                int last = owner.flagAt(slot) - 1;
                if (index > last) {
                    index = last;
                }
                finished2 = 0;
                pathIndex = index;
                nextIndex = index + 1;
                if (nextIndex > last) {
                    nextIndex = index - 1;
                }
                direction = 1;
                int ax = LifecycleHandler.tileToPixelX(slot, index);
                int ay = LifecycleHandler.tileToPixelY(slot, index);
                if (nextIndex >= 0) {
                    targetX2 = LifecycleHandler.tileToPixelX(slot, nextIndex);
                    targetY2 = LifecycleHandler.tileToPixelY(slot, nextIndex);
                }
                setSegment(ax, ay, targetX2 - ax, targetY2 - ay);
            } else {
                ok = false;
            }
        }
        // The action and id are stored even when the path is not found, and setPath(-1, -1, 0)
        // clears both so hasPath returns false.
        lastAction = action;
        this.pathId = pathId;
        return ok;
    }

    public final void update(int dt) {
        super.update(dt);
        if (finished2 == 1) {
            tickBrake(dt);
        }
        if (finished2 == 1) {
            coast(dt);
        }


        // The seed value serves as the squared arrival distance for each path point further down.
        int aim = this.seed;
        boolean needsTrackerTarget;
        // Actions -11 to -14 chase the tracked object, and only while no path is set.
        if (lastAction == -11 || lastAction == -12 || lastAction == -13 || lastAction == -14) {
            needsTrackerTarget = true;
        } else {
            needsTrackerTarget = false;
        }
        if (this.pathId == -1 && needsTrackerTarget) {
            // A ball in mode 13 or 14, or one already finished, drifts instead of chasing.
            if (kind == 4
                    && (GameState.mode == 13 || GameState.mode == 14 || finished)) {
                coast(dt);
            } else {
                LifecycleHandler p = GameCanvas.menuState.subdivY;
                int px = p.getCenterX();
                int py = p.getCenterY();
                int[] pv = p.velocity;
                // When the tracked object's speed is below 500, the object simply heads for its
                // center without aiming.
                int idle = (p.speed >= 500) ? 0 : 1;
                int isBall = (kind == 4) ? 1 : 0;
                int tx;
                int tz = 0;
                int arrived = -1;
                if (idle != 0) {
                    targetX2 = px;
                    targetY2 = py;
                    isOutsideView(dt, -1);
                    aimAt(null, 100);
                } else {
                    if (kind == 4
                            && lastAction == -14) {
                        targetX2 = px;
                        targetY2 = py;
                        isOutsideView(dt, -1);
                        aimAt(p, 50);
                        if (!isBlocked()) {
                            int[] dist = offsetFrom(p);
                            // A ball on action -14 that is farther than this squared distance from
                            // the object and not blocked is removed and lowers
                            // menuState.playerCount by one.
                            if (MathUtil.squareFixed(dist[0]) + MathUtil.squareFixed(dist[1]) > MathUtil.squareFixed(327680)) {
                                setPath(-1, -1, 0);
                                GameState.remove(this);
                                int count;
                                count = GameCanvas.menuState.playerCount - 1;
                                GameCanvas.menuState.playerCount = count;
                                aimAt(null, 100);
                            }
                        }
                    } else {
                        if (lastAction == -11) {
                            if (waitUntil != -1
                                    && GameCanvas.getGameTime() < waitUntil) {
                                tickBrake(dt);
                            } else if (!wonRace) {
                                targetX2 = p.positionA[0];
                                targetY2 = p.positionA[1];
                                isOutsideView(dt, -1);
                            } else {
                                waitUntil = GameCanvas.getGameTime() + 1000;
                            }
                        }
                        if (lastAction == -12) {
                            if (isOutsideView(dt, 98304) && canAim(p)) {
                                aimAt((PromptTracker) p, 100);
                                // pv*65536/256 equals pv*256: inside the 98304 range the target
                                // leads the object along its velocity, and otherwise (pv[1],
                                // -pv[0]) turns that lead a quarter turn to the side.
                                targetX2 = px + pv[0] * 65536 / 256;
                                targetY2 = py + pv[1] * 65536 / 256;
                            } else {
                                aimAt(null, 100);
                                targetX2 = px + pv[1] * 65536 / 256;
                                targetY2 = py - pv[0] * 65536 / 256;
                            }
                        }
                        if (lastAction == -13) {
                            tx = px;
                            // The target lies three velocity steps ahead in y, while the
                            // clear-path test uses the point two steps ahead.
                            tz = ((py + ((pv[1] * 65536) * 3 / 256)));
                            int tq = (py + ((pv[1] * 65536) * 2 / 256));
                            int cannotAim = (canAim(p)) ? 0 : 1;
                            int pathClear = 0;
                            if (cannotAim == 0) {
                                pathClear = isPathClear(tx, tq, p.velocity) ? 1 : 0;
                            }
                            int tw;
                            if (pathClear != 0 || (cannotAim == 0 && chasing)) {
                                chasing = true;
                                aimAt(p, 100);
                                tw = (tx + getCenterX()) / 2;
                            } else {
                                chasing = false;
                                aimAt(null, 100);
                                // When not chasing, the target sits 131072 to whichever side of
                                // the object's x this follower is already on.
                                int side = (getCenterX() - tx) < 0 ? -1 : 1;
                                tw = tx + 131072 * side;
                            }
                            targetX2 = tw;
                            targetY2 = tz;
                            isOutsideView(dt, -1);
                        }
                        if (isBall != 0) {
                            arrived = isInRange(p, fieldLevel) ? 1 : 0;
                            if (arrived == 0) {
                                // nextCheckTime starts at -1, so the first check runs as soon as
                                // the game time passes waitDistance.
                                int timeUp = (GameCanvas.getGameTime() - nextCheckTime > waitDistance) ? 1 : 0;
                                if (timeUp != 0) {
                                    nextCheckTime = GameCanvas.getGameTime() + waitTicks;
                                    int ecx = offsetDistance(getCenterX(), getCenterY(), p.getCenterX(), p.getCenterY(), velocity[0], velocity[1]);
                                    if ((Math.abs(ecx) < 32 ? 1 : 0) != 0
                                            && (canAim(p) ? 0 : 1) != 0) {
                                        speedCap = maxSpeed + jumpDelay;
                                    }
                                }
                            }
                        }
                    }
                }
                // The raised cap falls back to maxSpeed once the ball is in range or the scheduled
                // time has passed.
                if (isBall != 0 && nextCheckTime != -1
                        && (arrived != 0 || GameCanvas.getGameTime() > nextCheckTime)) {
                    speedCap = maxSpeed;
                }
                if (kind == 4) {
                    setBoostFlag(true);
                }
            }
        }


        if (pathId != -1) {
            int pid = pathId;
            int slot = owner.findPath(pid);
            // The next point is chosen only when the current target is within the aim distance.
            if (slot != -1
                    && isOutsideView(dt, aim)) {
                pathIndex = nextIndex;
                int candidate = pathIndex + direction;
                int tNext = candidate;
                if (candidate >= 0) {
                    if (candidate >= owner.flagAt(slot)) {
                        // For example, on a 4-point path, reaching index 3 going forward gives
                        // candidate 4: reverse mode sets direction -1 and next index 2. Wrap mode
                        // goes to 0, or finishes when the lap count reaches targetIndex.
                        switch (loopMode) {
                            default:
                                direction = -1;
                                tNext = owner.flagAt(slot) - 2;
                                break;
                            case 0:
                                finished2 = 1;
                                break;
                            case 1:
                                if (targetIndex != -1) {
                                    loopCount = loopCount + 1;
                                    if (loopCount == targetIndex) {
                                        finished2 = 1;
                                        break;
                                    }
                                }
                                tNext = 0;
                                break;
                            case 3:
                                pathId = -1;
                                break;
                        }
                    }
                } else {
                    switch (loopMode) {
                        default:
                            tNext = 1;
                            direction = 1;
                            break;
                        case 0:
                            finished2 = 1;
                            break;
                        case 1:
                            tNext = owner.flagAt(slot) - 1;
                            if (targetIndex != -1) {
                                loopCount = loopCount - 1;
                            }
                            break;
                        case 3:
                            pathId = -1;
                            break;
                    }
                }
                // A next index outside the path, as left by the finish and drop cases, is
                // rejected, so the target stays at the last point.
                int newSlot = owner.findPath(pid);
                if (newSlot != -1) {
                    if (tNext >= 0
                            && tNext < owner.flagAt(newSlot)) {
                        nextIndex = tNext;
                        targetX2 = LifecycleHandler.tileToPixelX(newSlot, nextIndex);
                        targetY2 = LifecycleHandler.tileToPixelY(newSlot, nextIndex);
                    }
                }
            }
        } else {
            switch (lastAction) {
                // The y target is set after steering, so this tick steers toward the previous
                // target while x stays unchanged.
                case -3:
                    isOutsideView(dt, -1);
                    targetY2 = getCenterY() - 196608;
                    return;
                case -2:
                    isOutsideView(dt, -1);
                    targetY2 = getCenterY() + 196608;
                    return;
            }
        }
    }

}
