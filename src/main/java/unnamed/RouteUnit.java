package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RouteUnit extends Unit {

	// Stage costs and speed factors
	public static final int[] stageCosts = {8 << 16, 10 << 16, 10 << 16, 10 << 16};
	public static final int[] speedFactors = {80, 75, 85, 85};
	public static final int[] speedBase = {55, 65, 60, 60};

	public int mode = 0;

	// Timers
	public static int nextStageTick;

	// Game vars
	public static int stage, scanRange;

	public int targetIndex;
	private int targetCode;
	public boolean hasLockedTarget;

	public int stateDone;
	public int spawnDelay;
	public boolean showHealth, waitingForPath;

	// Max damage/health
	public int damage, maxHealth;

	public int waypointIndex, waypointX, waypointY;
	public int pathIndex, stepDirection;
	public int hitCount;

	public static int roundDuration, aimBonus;
	public static int retreatDelay, retreatTime;
	public int nextRetryTime, stallTimeout;

	public boolean dead;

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
		super.reset();
	}

	public final boolean hasTarget() {
		return !(targetIndex == -1 && targetCode == -1);
	}

	public static void cycleStage() {
		if (Game.getTime() > nextStageTick) {
			nextStageTick = Game.getTime() + 6000;
			stage++;
			if (stage > 4) {
				stage = 1;
			}
		}
	}

	public final void paintUnit(Graphics g) {
		super.paintUnit(g);

		int x = MapController.mapXToScreen(getX());
		int y = MapController.mapYToScreen(getY());
		if (showHealth && !arrived) {
			int width = Game.sprites[spriteIndex].cols / 2;
			int health = width * (maxHealth - damage) / maxHealth;
			int x2 = x - width / 2;
			int y2 = y - Game.sprites[spriteIndex].rows / 2;
			g.setColor(0);
			g.fillRect(x2, y2, width, 2);
			int color = 100 * health / width > 33 ? 65280 : 16711680;
			g.setColor(color);
			g.fillRect(x2, y2, health, 2);
		}
	}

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
		if (kind == 3 && (GameScreen.flags & 128) != 0) {
			this.mode = 1;
		}
		this.stepDirection = 1;
	}

	public RouteUnit(int kind) {
		this(kind, true, true, true, true, true);
		this.nextRetryTime = -1;
		this.stallTimeout = -1;
		this.level = 1;
		this.targetCode = -1;
		this.targetIndex = -1;
		if (kind == 3) {
			this.scanEnabled = false;
		}
	}

	public final void setWaypoint(int target, int objectIndex) {
		int routeIndex = PathData.indexOfRoute(target);
		if (routeIndex == -1 || objectIndex < 0 || objectIndex >= PathData.pointCount(routeIndex)) {
			return;
		}
		this.waypointIndex = objectIndex;
		this.waypointX = MapController.pointToMapX(routeIndex, this.waypointIndex);
		this.waypointY = MapController.pointToMapY(routeIndex, this.waypointIndex);
	}

	public final boolean startPath(int target, int objectIndex) {
		int routeIndex = PathData.indexOfRoute(target);
		if (routeIndex == -1) return false;
		if (objectIndex < 0) {
			objectIndex = 0;
		}
		int max = PathData.pointCount(routeIndex) - 1;
		if (objectIndex > max) {
			objectIndex = max;
		}
		this.stateDone = 0;
		this.hasPath = true;
		this.pathIndex = objectIndex;
		this.waypointIndex = objectIndex + 1;
		if (this.waypointIndex > max) {
			this.waypointIndex = objectIndex - 1;
		}
		this.stepDirection = 1;
		int x = MapController.pointToMapX(routeIndex, objectIndex);
		int y = MapController.pointToMapY(routeIndex, objectIndex);
		if (this.waypointIndex > 0) {
			this.waypointX = MapController.pointToMapX(routeIndex, this.waypointIndex);
			this.waypointY = MapController.pointToMapY(routeIndex, this.waypointIndex);
		}
		this.beginSegment(x, y, this.waypointX - x, this.waypointY - y);
		return true;
	}

	public final void onArrive(Unit other) {
		if (other.kind == 1 && this.showHealth && !this.inactive) {
			this.damage++;
			if (this.damage >= this.maxHealth) {
				this.arrived = true;
				this.stateDone = 1;
				this.setTarget(-1, -1, 0, false);
				GameScreen.removeListener(this);
			}
			this.addDelay(1000);
		}
	}

	public final void updateMovement(int dt) {
		Unit player = Game.gameScreen.player;

		int powerMode = (GameScreen.flags & 128) == 0 ? 0 : 1;
		if (powerMode != 0 && (this.kind == 2 || this.kind == 5)) {
			int[] delta = relativeTo(player);
			int distSq = FixedMath.square(delta[0]) + FixedMath.square(delta[1]);
			int lapLength = MapController.routeLength(MapController.findRoute(100));
			// How far this unit is ahead of the player along the track
			int lead = this.trackPosition + this.lapCount * lapLength - (player.trackPosition + player.lapCount * lapLength);
			int stageIndex = (GameScreen.flags & 15) - 1;
			int thresh = FixedMath.square(stageCosts[stageIndex]);
			int ahead = lead > 0 ? 1 : 0;
			int percent = distSq / thresh * 100;
			if (percent > 100) {
				percent = 100;
			}
			int factor = ahead != 0 ? speedBase[stageIndex] : speedFactors[stageIndex];
			if (ahead != 0) {
				percent = -percent;
			}
			int bonus = percent * factor / 100;
			this.targetSpeed = bonus * this.baseSpeed / 100 + this.baseSpeed;
		}

		super.updateMovement(dt);
		if (this.stateDone == 1) {
			this.moveForward(dt);
		}
		if (this.stateDone == 1) {
			this.stopMoving(dt);
		}

		int speed = this.moveFlags;
		if (this.hasLockedTarget) {
			boolean noWaypoint = !MapController.map.isIndexValid(this.waypointIndex);
			if (noWaypoint || isVisibleTo(player, 262144)) {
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

		boolean targetSet = this.targetCode == -11 || this.targetCode == -12 || this.targetCode == -13;
		if (this.targetIndex == -1 && targetSet) {
			if (this.kind == 4 && (GameScreen.anchor == 13 || GameScreen.anchor == 14 || fixedAim)) {
				this.stopMoving(dt);
			} else {
				boolean scanned = true;
				Unit target = Game.gameScreen.player;
				int tx = target.getX();
				int ty = target.getY();
				int[] pos = target.velocity;
				boolean alive = target.idleTime < 500;
				boolean isTank = this.kind == 4;

				if (alive) {
					this.waypointX = tx;
					this.waypointY = ty;
					this.steerToward(dt, -1);
					this.setAimTarget(null, 100);
				} else {
					if (isTank && this.targetCode == -14) {
						this.waypointX = tx;
						this.waypointY = ty;
						this.steerToward(dt, -1);
						this.setAimTarget(target, 50);
						if (!this.isLocked()) {
							int[] delta = this.relativeTo(target);
							int distSq = FixedMath.square(delta[0]) + FixedMath.square(delta[1]);
							int range = FixedMath.square(327680);
							if (distSq > range) {
								this.setTarget(-1, -1, 0, false);
								GameScreen.removeListener(this);
								Game.gameScreen.kind--;
								this.setAimTarget(null, 100);
							}
						}
					} else {
						if (this.targetCode == -11) {
							if (this.stallTimeout == -1 || Game.getTime() >= this.stallTimeout) {
								if (!this.paused) {
									this.waypointX = target.position[0];
									this.waypointY = target.position[1];
									this.steerToward(dt, -1);
								} else {
									this.stallTimeout = Game.getTime() + 1000;
								}
							} else {
								this.moveForward(dt);
							}
						}

						if (this.targetCode == -12) {
							boolean bypass = this.steerToward(dt, 98304);
							bypass = bypass && this.isVisibleTo(target);
							if (bypass) {
								CountingSprite aimTarget = (CountingSprite) target;
								this.waypointX = tx + pos[0] * 65536 / 256;
								this.waypointY = ty + pos[1] * 65536 / 256;
								this.setAimTarget(aimTarget, 100);
							} else {
								this.waypointX = tx + pos[1] * 65536 / 256;
								this.waypointY = ty - pos[0] * 65536 / 256;
								this.setAimTarget(null, 100);
							}
						}

						if (this.targetCode == -13) {
							int cy = ty + pos[1] * 65536 * 3 / 256;
							int movedY = ty + pos[1] * 65536 * 2 / 256;
							boolean hidden;
							if (!this.isVisibleTo(target)) {
								hidden = true;
							} else {
								hidden = false;
							}
							boolean outOfReach = hidden || !this.isNear(tx, movedY, target.velocity);
							int cx;
							if (outOfReach && (hidden || !this.waitingForPath)) {
								this.waitingForPath = false;
								this.setAimTarget(null, 100);
								int dir = this.getX() - tx >= 0 ? 1 : -1;
								cx = tx + 131072 * dir;
							} else {
								this.waitingForPath = true;
								this.setAimTarget(target, 100);
								cx = (tx + this.getX()) / 2;
							}
							this.waypointX = cx;
							this.waypointY = cy;
							this.steerToward(dt, -1);
						}

						if (isTank) {
							scanned = this.isVisibleTo(Game.gameScreen.player, scanRange);
							if (!scanned) {
								boolean delay = Game.getTime() - this.nextRetryTime > retreatDelay;
								if (delay) {
									this.nextRetryTime = Game.getTime() + retreatTime;
								}
								if (delay && Math.abs(measureOffset(this.getX(), this.getY(), target.getX(), target.getY(), this.velocity[0], this.velocity[1])) < 32 && (!this.isVisibleTo(target))) {
									this.targetSpeed = this.baseSpeed + aimBonus;
								}
							}
						}
					}
				}

				if (isTank && this.nextRetryTime != -1 && (scanned || Game.getTime() > this.nextRetryTime)) {
					this.targetSpeed = this.baseSpeed;
				}
				if (isTank) {
					this.setFrozen(true);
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
						boolean matchesStage = (index & 1) != 0 && stage == 1 || (index & 2) != 0 && stage == 2 || (index & 4) != 0 && stage == 3;
						boolean blocked = matchesStage || (index & 8) != 0 && stage == 4;
						if (blocked) {
							moved = false;
							this.stopMoving(dt);
						}
					}
				}
			}
			int inactiveGate = this.targetIndex;
			if (moved) {
				int routeIndex = PathData.indexOfRoute(inactiveGate);
				if (routeIndex != -1 && this.steerToward(dt, speed)) {
					this.pathIndex = this.waypointIndex;
					int np = this.pathIndex + this.stepDirection;
					if (np >= 0) {
						int max = PathData.pointCount(routeIndex);
						if (np >= max) {
							switch (this.mode) {
								case 0:
									this.stateDone = 1;
									break;
								case 1:
									if (this.maxHits != -1) {
										this.hitCount++;
										if (this.hitCount == this.maxHits) {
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
									np = PathData.pointCount(routeIndex) - 2;
							}
						}
					} else {
						switch (this.mode) {
							case 0:
								this.stateDone = 1;
								break;
							case 1:
								np = PathData.pointCount(routeIndex) - 1;
								if (this.maxHits != -1) {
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
					this.setWaypoint(inactiveGate, np);
				}
			}
		} else if (this.targetCode == -2) {
			this.steerToward(dt, -1);
			this.waypointY = this.getY() + 196608;
		} else if (this.targetCode == -3) {
			this.steerToward(dt, -1);
			this.waypointY = this.getY() - 196608;
		}
	}

	// Returns true if the unit is near waypoint
	public final boolean steerToward(int dt, int tolerance) {
		int offset = measureOffset(this.getX(), this.getY(), this.waypointX, this.waypointY, this.velocity[0], this.velocity[1]);
		if (Math.abs(offset) > 7) {
			if (offset >= 0) {
				this.turnRight(dt);
			} else {
				this.turnLeft(dt);
			}
		}

		this.advance(dt, true);
		if (tolerance > 0) {
			int wx = this.waypointX - this.getX();
			int wy = this.waypointY - this.getY();
			if (FixedMath.square(wx) + FixedMath.square(wy) < tolerance) return true;
		}
		return false;
	}
}
