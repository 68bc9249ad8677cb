/*
 * Moves a unit along map routes or around the player, and draws a health bar over it.
 * updateMovement runs each tick. It first rescales healthLimit from the player's distance and
 * track lead. Then, by targetIndex and targetCode, it follows a route point by point, tracks a
 * route near the player, or chases the player in one of several patterns. steerToward turns and
 * thrusts toward waypointX/Y and reports arrival. The static stage, cycled by cycleStage, blocks
 * kind-3 units on flagged route points.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RouteUnit extends Unit {

	// Stage costs and speed factors
	public static final int[] stageCosts = {8 << 16, 10 << 16, 10 << 16, 10 << 16};
	/**
	 * Indexed by the low four bits of GameScreen.flags minus one, so those bits must be 1 to 4.
	 */
	public static final int[] speedFactors = {80, 75, 85, 85};
	public static final int[] speedBase = {55, 65, 60, 60};

	/**
	 * 0 stops at the route end, 1 loops, 3 drops the route, and any other value turns back.
	 */
	public int mode = 0;

	// Timers
	public static int nextStageTick;

	// Game vars
	public static int stage, scanRange;

	/**
	 * -1 means no route; -2 is the route tracked near the player while hasLockedTarget holds.
	 */
	public int targetIndex;
	private int targetCode;
	public boolean hasLockedTarget;

	/**
	 * 1 makes updateMovement call pushBack and applyDamage every tick.
	 */
	public int stateDone;
	public int spawnCell;
	public boolean showHealth, waitingForPath;

	// Max damage/health
	public int damage, hitPoints;

	public int waypointIndex, waypointX, waypointY;
	public int pathIndex, stepDirection;
	public int hitCount;

	public static int roundDuration, aimBonus;
	public static int retreatDelay, retreatTime;
	public int nextRetryTime, stallTimeout;

	public boolean dead;

	/**
	 * Gives the signed angle between the heading (dx, dy) and the direction from (x, y) toward
	 * (cx, cy). Both vectors are negated, which leaves the angle unchanged.
	 */
	public static int measureOffset(int x, int y, int cx, int cy, int dx, int dy) {
		int[] normalized = {x - cx, y - cy};
		FixedMath.normalize(normalized);
		int a = FixedMath.atan2(normalized[0], normalized[1]);
		int b = FixedMath.atan2(-dx, -dy);
		return FixedMath.angleDiff(a, b);
	}

	static {
		stage = 1;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void reset() {
		super.resetProgress();
	}

	public final boolean hasTarget() {
		return !(targetIndex == -1 && targetCode == -1);
	}

	/**
	 * Cycles stage 1, 2, 3, 4, 1, changing it at most once per 6000 ms of game clock.
	 */
	public static void cycleStage() {
		if (Game.getGameClock() > nextStageTick) {
			nextStageTick = Game.getGameClock() + 6000;
			stage++;
			if (stage > 4) {
				stage = 1;
			}
		}
	}

	public final void paintUnit(Graphics g) {
		super.draw(g);

		int x = MapController.mapXToScreen(centerX());
		int y = MapController.mapYToScreen(centerY());
		// The bar is half the sprite's width, green while more than a third of hitPoints remain
		// and red otherwise. hitPoints must be non-zero. E.g. width 16, hitPoints 4, damage 1:
		// health 12, 75 percent, green.
		if (showHealth && !marked) {
			int width = Game.slotObj[spriteId].cols / 2;
			int health = width * (hitPoints - damage) / hitPoints;
			int x2 = x - width / 2;
			int y2 = y - Game.slotObj[spriteId].rows / 2;
			g.setColor(0);
			g.fillRect(x2, y2, width, 2);
			int color = 100 * health / width > 33 ? 65280 : 16711680;
			g.setColor(color);
			g.fillRect(x2, y2, health, 2);
		}
	}

	/**
	 * Only a target other than -1 runs startPath, and its result is returned. Passing -1, -1 just
	 * clears the route and returns true.
	 */
	public final boolean setTarget(int targetType, int target, int objectIndex, boolean hasLockedTarget) {
		boolean success = true;
		if (target != -1 && target != -1) {
			success = startPath(target, objectIndex);
		}
		this.targetCode = targetType;
		this.targetIndex = target;
		this.hasLockedTarget = hasLockedTarget;
		return success;
	}

	public RouteUnit(int kind, boolean setValue, boolean hasText, boolean hides, boolean updatesState, boolean isPlayer) {
		super(kind, setValue, hides, isPlayer);
		// A kind-3 unit loops its route when flag 128 is set.
		if (kind == 3 && (GameScreen.flags & 128) != 0) {
			this.mode = 1;
		}
		this.stepDirection = 1;
	}

	public RouteUnit(int kind) {
		this(kind, true, true, true, true, true);
		this.nextRetryTime = -1;
		this.stallTimeout = -1;
		this.exitPoint = 1;
		this.targetCode = -1;
		this.targetIndex = -1;
		if (kind == 3) {
			this.trailOn = false;
		}
	}

	/**
	 * Keeps the old waypoint for an unknown route, or for an index outside 0 to the getObjectKind
	 * bound.
	 */
	public final void setWaypoint(int target, int objectIndex) {
		int routeIndex = MapController.map.findObjectOfType(target);
		if (routeIndex == -1 || objectIndex < 0 || objectIndex >= MapController.map.getObjectKind(routeIndex)) {
			return;
		}
		this.waypointIndex = objectIndex;
		this.waypointX = MapController.pointToMapX(routeIndex, this.waypointIndex);
		this.waypointY = MapController.pointToMapY(routeIndex, this.waypointIndex);
	}

	/**
	 * Clamps objectIndex into the route, aims at the next point (or the previous one at the end),
	 * and places the unit facing it. E.g. five points and index 7: clamped to 4, and waypoint 5 is
	 * past the end, so it becomes 3.
	 */
	public final boolean startPath(int target, int objectIndex) {
		int routeIndex = MapController.map.findObjectOfType(target);
		if (routeIndex == -1) return false;
		if (objectIndex < 0) {
			objectIndex = 0;
		}
		int max = MapController.map.getObjectKind(routeIndex) - 1;
		if (objectIndex > max) {
			objectIndex = max;
		}
		this.stateDone = 0;
		this.trailSuppressed = true;
		this.pathIndex = objectIndex;
		this.waypointIndex = objectIndex + 1;
		if (this.waypointIndex > max) {
			this.waypointIndex = objectIndex - 1;
		}
		this.stepDirection = 1;
		int x = MapController.pointToMapX(routeIndex, objectIndex);
		int y = MapController.pointToMapY(routeIndex, objectIndex);
		if (this.waypointIndex >= 0) {
			this.waypointX = MapController.pointToMapX(routeIndex, this.waypointIndex);
			this.waypointY = MapController.pointToMapY(routeIndex, this.waypointIndex);
		}
		this.place(x, y, this.waypointX - x, this.waypointY - y);
		return true;
	}

	/**
	 * While the bar shows, each contact from a kind-1 unit costs one point. Reaching hitPoints
	 * marks the unit, clears its route and unregisters it.
	 */
	public final void onArrive(Unit other) {
		if (other.kind == 1 && this.showHealth && !this.requested) {
			this.damage++;
			if (this.damage >= this.hitPoints) {
				this.marked = true;
				this.stateDone = 1;
				this.setTarget(-1, -1, 0, false);
				GameScreen.removeListener(this);
			}
			this.setTimer(1000);
		}
	}

	public final void updateMovement(int dt) {
		Unit player = Game.progress.player;

		// With flag 128 set, kinds 2 and 5 scale healthLimit from maxHealth by their distance,
		// capped at the stage's squared cost, and by whether they lead. E.g. stage index 0, half
		// the threshold, behind: 50*80/100 = 40, so 140 percent. Ahead: -50*55/100 = -27, so 73
		// percent.
		int powerMode = (GameScreen.flags & 128) == 0 ? 0 : 1;
		if (powerMode != 0 && (this.kind == 2 || this.kind == 5)) {
			int[] delta = offsetTo(player);
			int distSq = FixedMath.square(delta[0]) + FixedMath.square(delta[1]);
			int lapLength = MapController.routeLength(MapController.findRoute(100));
			// How far this unit is ahead of the player along the track
			int lead = this.routeCursor + this.stopCount * lapLength - (player.routeCursor + player.stopCount * lapLength);
			int stageIndex = (GameScreen.flags & 15) - 1;
			int thresh = FixedMath.square(stageCosts[stageIndex]);
			int ahead = lead > 0 ? 1 : 0;
			int percent = (int) ((long) distSq * 100 / thresh);
			if (percent > 100) {
				percent = 100;
			}
			int factor = ahead != 0 ? speedBase[stageIndex] : speedFactors[stageIndex];
			if (ahead != 0) {
				percent = -percent;
			}
			int bonus = percent * factor / 100;
			this.healthLimit = bonus * this.maxHealth / 100 + this.maxHealth;
		}

		super.step(dt);
		if (this.stateDone == 1) {
			this.pushBack(dt);
		}
		if (this.stateDone == 1) {
			this.applyDamage(dt);
		}

		// turnRate doubles as the squared arrival tolerance for steerToward.
		int speed = this.turnRate;
		if (this.hasLockedTarget) {
			boolean noWaypoint = !MapController.map.isIndexValid(this.waypointIndex);
			// Near the player or without a valid waypoint, route -2 is released. Farther away, the
			// unit joins route -2 once at the closest point and tracks it.
			if (noWaypoint || withinDistance(player, 262144)) {
				if (this.targetIndex == -2) {
					this.targetIndex = -1;
				}
			} else {
				if (this.targetIndex != -2) {
					this.targetIndex = -2;
					int point = MapController.map.findClosestPoint(this);
					if (point != -1) {
						this.setWaypoint(-2, point);
					}
				}
				speed = 393216;
				MapController.map.trackTarget(this);
			}
		}

		boolean targetSet = this.targetCode == -11 || this.targetCode == -12 || this.targetCode == -13 || this.targetCode == -14;
		if (this.targetIndex == -1 && targetSet) {
			// Chase patterns run only with no route. A kind-4 unit at anchor 13 or 14, or past
			// reachedLine, calls only applyDamage.
			if (this.kind == 4 && (GameScreen.anchor == 13 || GameScreen.anchor == 14 || reachedLine)) {
				this.applyDamage(dt);
			} else {
				boolean scanned = true;
				Unit target = Game.progress.player;
				int tx = target.centerX();
				int ty = target.centerY();
				int[] pos = target.heading;
				boolean alive = target.health < 500;
				boolean isTank = this.kind == 4;

				// Below 500 health, every pattern just steers at the player's centre with no link.
				if (alive) {
					this.waypointX = tx;
					this.waypointY = ty;
					this.steerToward(dt, -1);
					this.setLink(null, 100);
				} else {
					// Pattern -14 links and chases. Once it is off screen and farther than 327680,
					// it drops the chase and lowers comboCount.
					if (isTank && this.targetCode == -14) {
						this.waypointX = tx;
						this.waypointY = ty;
						this.steerToward(dt, -1);
						this.setLink(target, 50);
						if (!this.onScreen()) {
							int[] delta = this.offsetTo(target);
							int distSq = FixedMath.square(delta[0]) + FixedMath.square(delta[1]);
							int range = FixedMath.square(327680);
							if (distSq > range) {
								this.setTarget(-1, -1, 0, false);
								GameScreen.removeListener(this);
								Game.progress.comboCount--;
								this.setLink(null, 100);
							}
						}
					} else {
						if (this.targetCode == -11) {
							// Pattern -11 heads for the player's basePos. On hitsPlayer it pushes
							// back for 1000 ms.
							if (this.stallTimeout == -1 || Game.getGameClock() >= this.stallTimeout) {
								if (!this.hitsPlayer) {
									this.waypointX = target.basePos[0];
									this.waypointY = target.basePos[1];
									this.steerToward(dt, -1);
								} else {
									this.stallTimeout = Game.getGameClock() + 1000;
								}
							} else {
								this.pushBack(dt);
							}
						}

						if (this.targetCode == -12) {
							// Pattern -12 aims beside the player, along the heading turned a
							// quarter. Once it is within 98304 and ahead, it aims one heading step
							// in front and links.
							boolean bypass = this.steerToward(dt, 98304);
							bypass = bypass && this.isAhead(target);
							if (bypass) {
								CountingSprite aimTarget = (CountingSprite) target;
								this.waypointX = tx + pos[0] * 65536 / 256;
								this.waypointY = ty + pos[1] * 65536 / 256;
								this.setLink(aimTarget, 100);
							} else {
								this.waypointX = tx + pos[1] * 65536 / 256;
								this.waypointY = ty - pos[0] * 65536 / 256;
								this.setLink(null, 100);
							}
						}

						if (this.targetCode == -13) {
							// Pattern -13 aims in y three heading steps past the player. In x it
							// aims 131072 to the unit's own side, or midway once the unit is
							// ahead; waitingForPath keeps the midway choice until the unit falls
							// behind.
							int cy = ty + pos[1] * 65536 * 3 / 256;
							int movedY = ty + pos[1] * 65536 * 2 / 256;
							boolean hidden;
							if (!this.isAhead(target)) {
								hidden = true;
							} else {
								hidden = false;
							}
							boolean outOfReach = hidden || !this.isAheadOf(tx, movedY, target.heading);
							int cx;
							if (outOfReach && (hidden || !this.waitingForPath)) {
								this.waitingForPath = false;
								this.setLink(null, 100);
								int dir = this.centerX() - tx >= 0 ? 1 : -1;
								cx = tx + 131072 * dir;
							} else {
								this.waitingForPath = true;
								this.setLink(target, 100);
								cx = (tx + this.centerX()) / 2;
							}
							this.waypointX = cx;
							this.waypointY = cy;
							this.steerToward(dt, -1);
						}

						if (isTank) {
							// Out of scanRange, a tank behind the player and facing it within 32
							// gets aimBonus. This is rechecked only once retreatDelay has passed
							// since nextRetryTime. The bonus ends below once the tank is back in
							// range or retreatTime has run out.
							scanned = this.withinDistance(Game.progress.player, scanRange);
							if (!scanned) {
								boolean delay = Game.getGameClock() - this.nextRetryTime > retreatDelay;
								if (delay) {
									this.nextRetryTime = Game.getGameClock() + retreatTime;
								}
								if (delay && Math.abs(measureOffset(this.centerX(), this.centerY(), target.centerX(), target.centerY(), this.heading[0], this.heading[1])) < 32 && (!this.isAhead(target))) {
									this.healthLimit = this.maxHealth + aimBonus;
								}
							}
						}
					}
				}

				if (isTank && this.nextRetryTime != -1 && (scanned || Game.getGameClock() > this.nextRetryTime)) {
					this.healthLimit = this.maxHealth;
				}
				if (isTank) {
					this.updateFrameAlt(true);
				}
			}
		}

		if (this.targetIndex != -1) {
			boolean moved = true;
			if (this.kind == 3) {
				int pts = this.pathIndex;
				int objectIndex = MapController.map.findObjectOfType(this.targetIndex);
				if (objectIndex != -1) {
					int index = MapController.map.getTileFlags(objectIndex, pts);
					if (index != 0) {
						// Bits 1, 2, 4 and 8 block stages 1 to 4 respectively.
						boolean matchesStage = (index & 1) != 0 && stage == 1 || (index & 2) != 0 && stage == 2 || (index & 4) != 0 && stage == 3;
						boolean blocked = matchesStage || (index & 8) != 0 && stage == 4;
						if (blocked) {
							moved = false;
							this.applyDamage(dt);
						}
					}
				}
			}
			int inactiveGate = this.targetIndex;
			if (moved) {
				int routeIndex = MapController.map.findObjectOfType(inactiveGate);
				// On arrival the waypoint becomes pathIndex. E.g. five points in mode 2: 4 gives
				// 5, so the direction flips and 3 follows, while -1 gives 1. Mode 1 wraps 5 to 0
				// and -1 to 4, counting hitCount toward maxStops.
				if (routeIndex != -1 && this.steerToward(dt, speed)) {
					this.pathIndex = this.waypointIndex;
					int np = this.pathIndex + this.stepDirection;
					if (np >= 0) {
						int max = MapController.map.getObjectKind(routeIndex);
						if (np >= max) {
							switch (this.mode) {
								case 0:
									this.stateDone = 1;
									break;
								case 1:
									if (this.maxStops != -1) {
										this.hitCount++;
										if (this.hitCount == this.maxStops) {
											this.stateDone = 1;
											break;
										}
									}
									np = 0;
									break;
								default:
									if (this.mode == 3) {
										this.targetIndex = -1;
										break;
									}
									this.stepDirection = -1;
									np = MapController.map.getObjectKind(routeIndex) - 2;
							}
						}
					} else {
						switch (this.mode) {
							case 0:
								this.stateDone = 1;
								break;
							case 1:
								np = MapController.map.getObjectKind(routeIndex) - 1;
								if (this.maxStops != -1) {
									this.hitCount--;
								}
								break;
							default:
								if (this.mode == 3) {
									this.targetIndex = -1;
									break;
								}
								np = 1;
								this.stepDirection = 1;
						}
					}
					// When the route ends, np is out of range and setWaypoint keeps the old
					// waypoint.
					this.setWaypoint(inactiveGate, np);
				}
			}
		} else if (this.targetCode == -2) {
			// Steers at the previous waypoint, then resets it 196608 from the current centre.
			this.steerToward(dt, -1);
			this.waypointY = this.centerY() + 196608;
		} else if (this.targetCode == -3) {
			this.steerToward(dt, -1);
			this.waypointY = this.centerY() - 196608;
		}
	}

	// Returns true if the unit is near waypoint
	public final boolean steerToward(int dt, int tolerance) {
		// Turns only when more than 7 off course, then always thrusts. A tolerance of 0 or less
		// never reports arrival; otherwise the tolerance is compared with the squared distance.
		int offset = measureOffset(this.centerX(), this.centerY(), this.waypointX, this.waypointY, this.heading[0], this.heading[1]);
		if (Math.abs(offset) > 7) {
			if (offset >= 0) {
				this.applySpin(dt);
			} else {
				this.decaySpin(dt);
			}
		}

		this.applyThrust(dt, true);
		if (tolerance > 0) {
			int wx = this.waypointX - this.centerX();
			int wy = this.waypointY - this.centerY();
			if (FixedMath.square(wx) + FixedMath.square(wy) < tolerance) return true;
		}
		return false;
	}
}
