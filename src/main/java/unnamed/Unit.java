/*
 * Models a moving body as two linked points, a base and a tip, each with its own velocity, and
 * runs its per-frame movement, collision and route logic. The body also loads and caches sprite
 * sheets in the shared Game slot arrays and draws itself with a fading ground trail. Each step(dt)
 * works in a fixed order. It first updates the boost state, then steers both velocities toward a
 * target built from spin and health times speedScale, and then moves both ends. refreshPose then
 * makes the pair rigid again before collisions are tested against round track items, polygon
 * edges, tiles and other units. The resolvers leave a correction in pendingX/pendingY, and
 * commitMove applies it. load or configure must run before step, because spriteId selects the
 * body-point offsets and the stats.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Unit {

	/**
	 * File-name stems indexed by resolved tag. load appends ".png", ".dat" and ".dtm" to these,
	 * and adds a palette suffix plus ".pal" when a variant is given.
	 */
	public String[] spritePrefixes;
	public String[] paletteSuffixes;
	/**
	 * Row n holds {next tag, next variant} for tag n. load follows these rows while the tag's
	 * image is missing and stops at tag 0.
	 */
	public int[][] fallbackTable;
	/**
	 * Direction from base to tip. Every vector it scales is divided by 256 afterwards, so it is
	 * used as a fixed-point unit vector.
	 */
	public int[] heading;
	/**
	 * Game-clock deadline set by setTimer. step clears requested once the clock passes it. It
	 * starts at -1.
	 */
	private int timer;
	/**
	 * Set during step by slip, terrain or a thrust that was not capped. updateTrail only records
	 * marks while it is set, and step clears it again at the end.
	 */
	private boolean damaged;
	/**
	 * Set when terrain bits 1 or 2 are present under the unit. applyHealth then lowers the cap to
	 * 99 percent.
	 */
	public boolean slowed;
	/**
	 * Index in GameScreen.entities of the unit hit during this step, or -1 when there was no hit.
	 */
	private int targetIndex;
	/**
	 * Positional correction left by the latest collision resolver. commitMove adds it to both ends
	 * and sets it back to zero.
	 */
	private int pendingX;
	private int pendingY;
	/**
	 * Ring buffer of 20 trail points for two sides (column 0 and column 1). recordTrail writes
	 * each segment as a pair: the start goes at an even head index and the end at head+1.
	 */
	private int[][] trailX;
	private int[][] trailY;
	private boolean[] trailActive;
	private int[][] trailColor;
	private int[] trailKind;
	/**
	 * Clock time of the last trail sample. updateTrail samples again only after more than 200 ms
	 * have passed.
	 */
	private int sampleTime;
	private int trailHead;
	/**
	 * Clock time of the last fade pass, which is also spaced more than 200 ms apart.
	 */
	private int fadeTime;
	/**
	 * Becomes true on the first recordTrail. draw skips the trail until then, and updateTrail uses
	 * it to seed the previous points with the current ones.
	 */
	private boolean trailFilled;
	/**
	 * The last sampled emitter positions for sides 0 and 1. Each new segment starts from them.
	 */
	private int[] prevX;
	private int[] prevY;
	/**
	 * Random phase that offsets the blink timing in updateFrameAlt, so units do not blink in
	 * unison.
	 */
	public int animSeed;
	public int turnRate;
	public boolean exiting;
	public boolean reachedLine;
	/**
	 * Route point whose y value crossedLine checks while exiting is set.
	 */
	public int exitPoint;
	public boolean manual;
	/**
	 * Route point the unit is currently near. advanceRoute moves it to a neighbouring point and
	 * sets reverse when it steps backwards.
	 */
	public int routeCursor;
	/**
	 * Next route point to reach, or -1 once all stops are used up.
	 */
	public int segmentStep;
	/**
	 * Squared tile distance to segmentStep, refreshed by advanceRoute.
	 */
	public int segmentDist;
	public boolean reverse;
	public int auxCounter;
	/**
	 * Number of laps allowed. With the default of -1, the first pass already ends with segmentStep
	 * at -1.
	 */
	public int maxStops;
	public int stopCount;
	public boolean wantsRoute;
	public boolean routeDone;
	/**
	 * One flag per route checkpoint. It is allocated lazily in step and reset to null by
	 * resetProgress.
	 */
	public boolean[] routeVisited;
	public boolean scanning;
	public boolean triggerA;
	public boolean armed;
	public boolean triggerB;
	/**
	 * Shortest elapsed time recorded by advanceRoute. A value of 0 means no time has been recorded
	 * yet.
	 */
	public int bestTime;
	public boolean marked;
	public boolean requested;
	/**
	 * Spin drag. At the end of each step, spin moves toward zero by tick*friction/256.
	 */
	public int friction;
	public int maxSpin;
	/**
	 * Signed turn amount kept within plus or minus maxSpin. step divides it by 256 to get the
	 * angle passed to sin and cos.
	 */
	public int spin;
	/**
	 * Divisor in pushAlong and multiplier for speed. configure sets it to 50, but step overwrites
	 * it with 65 every frame.
	 */
	public int speedScale;
	public int healRate;
	public int decayRate;
	public int minHealth;
	public int maxHealth;
	/**
	 * Drives forward speed, since step targets health*speedScale. applyHealth clamps it between
	 * minHealth and the current cap.
	 */
	public int health;
	/**
	 * Normal cap for health. tryBoost raises it, and endBoost or the end of recovery restores
	 * maxHealth.
	 */
	public int healthLimit;
	/**
	 * Number of boosts left. Each tryBoost uses one.
	 */
	public int charges;
	public boolean boosting;
	public boolean recovering;
	/**
	 * Clock time at which the current boost or recovery window started.
	 */
	public int boostTime;
	public int healthWarn;
	/**
	 * Terrain bits under the unit. The low three bits choose the trail colour stage, and bits 1
	 * and 2 slow the unit.
	 */
	public int terrainFlags;
	public boolean contact;
	public boolean contactUnit;
	/**
	 * Set to 6 after any contact and decremented once per contact-free step. The stronger lateral
	 * grip for kind 1 applies only while it is 0.
	 */
	public int contactCooldown;
	public boolean hitsPlayer;
	/**
	 * Mass weight used in unit collisions: 100 for kind 1 and 300 for every other kind.
	 */
	public int massPercent;
	/**
	 * Six x,y pairs taken from the sprite's per-frame offsets. Pairs 0 to 3 are the corners tested
	 * in collisions, and pairs 4 and 5 emit the trail.
	 */
	public int[] bodyPts;
	public int[] prevBodyPts;
	/**
	 * Cached midpoint of body pairs 0 and 2. This differs from the centerX() method, which
	 * averages tip and base.
	 */
	public int centerX;
	public int centerY;
	public int prevCenterX;
	public boolean idle;
	/**
	 * Percentage of linkedTo's health that applyHealth uses as the cap in place of healthLimit.
	 */
	public int linkPercent;
	public Unit linkedTo;
	public boolean trailSuppressed;
	public int kind;
	public int spriteId;
	/**
	 * Tile map from MapController taken at construction. All collision resolvers read from it.
	 */
	public TileMap collider;
	public boolean active;
	/**
	 * Sprite frame chosen by angleFrame. It also selects which six body offsets apply.
	 */
	public int frameIndex;
	public int frameAlt;
	/**
	 * Set by draw when the sprite is outside the screen. step then skips terrain, unit collisions
	 * and trail sampling.
	 */
	public boolean offscreen;
	public boolean trailOn;
	/**
	 * Gain on the tip's forward and lateral velocity correction in step. Only kind 1 takes these
	 * values from statTable.
	 */
	public int dirScaleY;
	public int dirScaleX;
	/**
	 * Gain on the base's correction. step resets it to 6/8 on every on-screen frame.
	 */
	public int rotScaleY;
	public int rotScaleX;
	public int[] basePos;
	public int[] tipPos;
	public int[] baseVel;
	public int[] tipVel;
	/**
	 * Heading rotated a quarter turn, (h1, -h0). step measures lateral velocity along it.
	 */
	public int[] normal;
	public boolean thrusting;
	/**
	 * Spin added per 25 ms of turning in applySpin and decaySpin.
	 */
	public int turnAccel;
	public int prevCenterY;
	/**
	 * Frame count of the last damaged on-screen step. For under 3 frames afterwards, draw also
	 * shows the live segment to the current emitters.
	 */
	public int trailStamp;
	public boolean locked;

	/**
	 * Subtracts amount*coeff/128 from the vector. With a length-256 normal and amount equal to the
	 * velocity's normal component, this removes that component twice, so the velocity is
	 * reflected. For example, v=(0,-512) and normal (0,256) give amount -512, and then v[1] = -512
	 * - (-512*256>>7) = 512.
	 */
	public static void nudge(int[] v, int amount, int coeffA, int coeffB) {
		int x = v[0] - (amount * coeffA >> 7);
		int y = v[1] - (amount * coeffB >> 7);
		v[0] = x;
		v[1] = y;
	}

	/**
	 * Midpoint of tip and base. step and collisions use the cached centerX field instead, which is
	 * based on the body points.
	 */
	public final int centerX() {
		return (this.tipPos[0] + this.basePos[0]) >> 1;
	}

	public final int centerY() {
		return (this.tipPos[1] + this.basePos[1]) >> 1;
	}

	/**
	 * Reads the y offset of body point index for the current frame. Each frame holds six entries,
	 * loaded into slotItems from the .dtm file.
	 */
	private final int offsetY(int index) {
		return Game.slotItems[this.spriteId][this.frameIndex * 6 + index];
	}

	/**
	 * The matching x offset, read from slotSkills.
	 */
	private final int offsetX(int index) {
		return Game.slotSkills[this.spriteId][this.frameIndex * 6 + index];
	}

	/**
	 * The deadline is measured on the game clock. requested stays true until step sees the clock
	 * pass it.
	 */
	public final void setTimer(int durationMs) {
		this.timer = Game.getGameClock() + durationMs;
		this.requested = true;
	}

	public final void setLink(Unit target, int percent) {
		this.linkPercent = percent;
		this.linkedTo = target;
	}

	/**
	 * Exchanges sprite slots with other but reconfigures only this unit. other keeps its previous
	 * stats until it is configured itself.
	 */
	public final void swapSprite(Unit other, int variant) {
		int temp = this.spriteId;
		this.spriteId = other.spriteId;
		other.spriteId = temp;
		configure(variant);
	}

	public final void copySprite(Unit other, int variant) {
		this.spriteId = other.spriteId;
		configure(variant);
	}

	/**
	 * Hook that step calls on both units after a unit collision, first on the other unit and then
	 * on this one.
	 */
	public void onArrive(Unit mover) {
	}

	/**
	 * Leaves every array null. Only the no-argument constructor allocates positions and body
	 * points.
	 */
	public Unit(boolean fromSave) {
	}

	/**
	 * Places the base at the origin and the tip 65536 to its right, so the first refreshPose has a
	 * non-zero heading.
	 */
	public Unit() {
		this(false);
		this.active = true;
		this.basePos = new int[]{0, 0};
		this.tipPos = new int[]{65536, 0};
		this.baseVel = new int[]{0, 0};
		this.tipVel = new int[]{0, 0};
		this.heading = new int[]{0, 0};
		this.normal = new int[]{0, 0};
		this.bodyPts = new int[12];
		this.prevBodyPts = new int[12];
	}

	/**
	 * Cancels both boost phases and restores the normal cap at once.
	 */
	private void endBoost() {
		this.boosting = false;
		this.recovering = false;
		this.healthLimit = this.maxHealth;
	}

	/**
	 * Places the tip a fixed distance along heading from the base, which keeps the pair rigid. The
	 * tip velocity is then rebuilt. Its forward part comes from the base velocity projected on
	 * heading, and it keeps its own sideways part. Both ends therefore share forward speed, and
	 * only the tip slides sideways.
	 */
	private void updateTransform() {
		FixedMath.copy(this.tipPos, this.heading);
		FixedMath.scale(this.tipPos, 65536);
		FixedMath.divide(this.tipPos, 256);
		FixedMath.add(this.tipPos, this.basePos);

		int[] tipHeading = new int[2];
		FixedMath.copy(tipHeading, this.heading);
		int projBase = FixedMath.dot(this.baseVel, this.heading);
		projBase = projBase / 256;
		FixedMath.scale(tipHeading, projBase);
		FixedMath.divide(tipHeading, 256);

		int[] baseHeading = new int[2];
		FixedMath.copy(baseHeading, this.heading);
		int projTip = FixedMath.dot(this.tipVel, this.heading);
		projTip = projTip / 256;
		FixedMath.scale(baseHeading, projTip);
		FixedMath.divide(baseHeading, 256);

		int[] baseSide = new int[2];
		FixedMath.copy(baseSide, this.tipVel);
		FixedMath.subtract(baseSide, baseHeading);

		FixedMath.copy(this.tipVel, tipHeading);
		FixedMath.add(this.tipVel, baseSide);
	}

	/**
	 * Heading is taken from the current tip-minus-base before updateTransform snaps the tip back.
	 * This order lets movement of either end turn the body. The method ends with refreshBody,
	 * which shifts the body points into prevBodyPts.
	 */
	public final void refreshPose() {
		FixedMath.copy(this.heading, this.tipPos);
		FixedMath.subtract(this.heading, this.basePos);
		FixedMath.normalize(this.heading);
		this.normal[0] = this.heading[1];
		this.normal[1] = -this.heading[0];
		updateTransform();
		this.frameIndex = angleFrame();
		refreshBody();
	}

	/**
	 * Teleports the unit and clears velocity, spin and health. refreshBody runs a second time
	 * after refreshPose so that prevBodyPts equals bodyPts. Without that, the next step's swept
	 * collision checks would see a jump from the old place.
	 */
	public final void place(int x, int y, int dirX, int dirY) {
		this.heading[0] = dirX;
		this.heading[1] = dirY;
		FixedMath.normalize(this.heading);
		this.basePos[0] = x;
		this.basePos[1] = y;
		this.tipPos[0] = this.basePos[0] + 65536 * this.heading[0] / 256;
		this.tipPos[1] = this.basePos[1] + 65536 * this.heading[1] / 256;
		this.baseVel[0] = 0;
		this.baseVel[1] = 0;
		this.tipVel[0] = this.baseVel[0];
		this.tipVel[1] = this.baseVel[1];
		this.spin = 0;
		this.health = 0;
		this.thrusting = false;
		refreshPose();
		refreshBody();
	}

	/**
	 * Converts a local vector to world axes. local[1] runs along heading and local[0] along
	 * normal, and both are divided by 256.
	 */
	private final void toWorld(int[] local, int[] out) {
		out[0] = this.heading[0];
		out[1] = this.heading[1];
		out[0] = ((out[0] * local[1]) / 256);
		out[1] = ((out[1] * local[1]) / 256);
		int[] side = new int[2];
		side[0] = this.normal[0];
		side[1] = this.normal[1];
		side[0] = ((side[0] * local[0]) / 256);
		side[1] = ((side[1] * local[0]) / 256);
		out[0] += side[0];
		out[1] += side[1];
	}

	public final int[] offsetTo(Unit other) {
		return new int[]{other.centerX() - centerX(), other.centerY() - centerY()};
	}

	/**
	 * Both points are converted to tiles first, so the result is a squared distance in tiles, not
	 * in map units.
	 */
	public final int distanceSq(int routeIndex, int segmentIndex) {
		int route = MapController.findRoute(routeIndex);
		int tx = MapController.screenXToTile(MapController.pointToMapX(route, segmentIndex));
		int ty = MapController.screenYToTile(MapController.pointToMapY(route, segmentIndex));
		int mx = MapController.screenXToTile(centerX());
		int my = MapController.screenYToTile(centerY());
		return (mx - tx) * (mx - tx) + (my - ty) * (my - ty);
	}

	/**
	 * Sets reachedLine once the center's y is at or above the route point's y. Nothing here ever
	 * clears it.
	 */
	public final void crossedLine(int routeIndex, int height) {
		int route = MapController.findRoute(routeIndex);
		if (route != -1 && centerY() <= MapController.pointToMapY(route, height)) {
			this.reachedLine = true;
		}
	}

	/**
	 * Marks the unit idle so applyThrust ignores input during this step, then removes speed
	 * through recoil and floors health at 0.
	 */
	public final void pushBack(int amount) {
		this.idle = true;
		recoil(amount);
		if (this.health < 0) {
			this.health = 0;
		}
	}

	/**
	 * Wraps to the last point of the route when index 0 is passed.
	 */
	public static int prevSegment(int routeIndex, int segmentIndex) {
		int route = MapController.findRoute(routeIndex);
		int length = MapController.routeLength(route);
		if (segmentIndex - 1 < 0) {
			return length - 1;
		}
		return segmentIndex - 1;
	}

	/**
	 * Wraps back to point 0 after the last point.
	 */
	public static int nextSegment(int routeIndex, int segmentIndex) {
		int route = MapController.findRoute(routeIndex);
		int length = MapController.routeLength(route);
		if (segmentIndex + 1 < length) {
			return segmentIndex + 1;
		}
		return 0;
	}

	/**
	 * Strict comparison, so a distance exactly equal to the limit is outside.
	 */
	public final boolean withinDistance(Unit other, int distance) {
		int[] off = offsetTo(other);
		return FixedMath.square(off[0]) + FixedMath.square(off[1]) < FixedMath.square(distance);
	}

	/**
	 * Inclusive test in tile units, because distanceSq works in tiles.
	 */
	public final boolean withinRange(int routeIndex, int segmentIndex, int range) {
		return distanceSq(routeIndex, segmentIndex) <= range * range;
	}

	/**
	 * True when this unit lies in front of other, meaning the direction from other to this unit
	 * has a positive dot product with other's heading.
	 */
	public final boolean isAhead(Unit other) {
		if (other == null) return false;
		int[] delta = new int[]{centerX() - other.centerX(), centerY() - other.centerY()};
		FixedMath.normalize(delta);
		return FixedMath.dot(other.heading, delta) > 0;
	}

	public final boolean isAheadOf(int px, int py, int[] dir) {
		int[] delta = new int[]{centerX() - px, centerY() - py};
		FixedMath.normalize(delta);
		return FixedMath.dot(dir, delta) > 0;
	}

	/**
	 * Uses the sprite's full width and height as the margin around the center. A partly visible
	 * sprite therefore still counts as on screen.
	 */
	public final boolean onScreen() {
		int[] screen = MapController.tileToScreen(centerX(), centerY());
		int width = Game.slotHp[this.spriteId];
		int height = Game.slotMp[this.spriteId];
		return !(screen[0] + width < 0 || screen[0] - width > GameScreen.barX || screen[1] + height < GameScreen.baseY || screen[1] - height > GameScreen.barBottom);
	}

	/**
	 * Scans the cosine thresholds made by load in descending order. The first one not above
	 * -heading[1] picks the frame, and if none qualifies the frame is count. Negative heading x
	 * mirrors the index to slotDef - index. For example, with 8 frames an index of 1 becomes 7,
	 * while index 0 is never mirrored.
	 */
	public final int angleFrame() {
		int value = -this.heading[1];
		int count = Game.slotDef[this.spriteId] / 2;
		int index = count;
		for (int i = 0; i < count; i++) {
			if (Game.slotEffects[this.spriteId][i] <= value) {
				index = i;
				break;
			}
		}
		if (this.heading[0] < 0 && index > 0) {
			return Game.slotDef[this.spriteId] - index;
		}
		return index;
	}

	/**
	 * Clears every trail slot without reallocating. configure, by contrast, builds the arrays
	 * anew.
	 */
	public final void resetTrail() {
		if (this.trailOn) {
			this.sampleTime = Game.getGameClock();
			this.fadeTime = Game.getGameClock();
			this.trailHead = 0;
			for (int i = 0; i < 20; i++) {
				this.trailX[i][0] = -1;
				this.trailY[i][0] = -1;
				this.trailX[i][1] = -1;
				this.trailY[i][1] = -1;
				this.trailActive[i] = false;
			}
			this.trailFilled = false;
		}
	}

	/**
	 * Only a running boost moves into recovery. Calling it in any other state does nothing.
	 */
	private void startRecovery() {
		if (this.boosting) {
			this.boosting = false;
			this.recovering = true;
			this.boostTime = Game.getGameClock();
		}
	}

	/**
	 * Clears route and trigger progress. maxStops, wantsRoute, scanning and armed keep their
	 * values.
	 */
	public void resetProgress() {
		this.marked = false;
		this.reachedLine = false;
		this.routeCursor = 0;
		this.segmentStep = 0;
		this.segmentDist = 0;
		this.reverse = false;
		this.stopCount = 1;
		this.routeDone = false;
		this.routeVisited = null;
		this.triggerA = false;
		this.triggerB = false;
		this.bestTime = 0;
	}

	/**
	 * Builds the file tables, picks the collider and sets route defaults. Sprites and stats come
	 * later, from load or configure.
	 */
	public Unit(int kind, boolean usePlayerStats, boolean ai, boolean hasTrail) {
		this();
		this.animSeed = FixedMath.nextRandom();
		this.spritePrefixes = new String[]{"ec", "tu", "hp", "ex", "po", "su", "tu"};
		String[] altNames = {"ecd", "tud", "hpd", "exd", "po", "sud", "tud"};
		this.paletteSuffixes = new String[]{"_b", "_g", "_r", "_s", "_y", "_p"};
		// Example of the chain: a missing tag 3 image falls back to tag 2 variant 4, then to tag 1
		// variant 3, then to tag 0 variant 0.
		this.fallbackTable = new int[][]{
				{0, -1},
				{0, 0},
				{1, 3},
				{2, 4},
				{0, 0},
				{0, 2},
				{0, 5}
		};
		this.collider = MapController.getMap();
		this.kind = kind;
		this.trailOn = hasTrail;
		this.requested = false;
		this.timer = -1;
		this.exiting = false;
		this.reachedLine = false;
		this.manual = false;
		this.routeCursor = 0;
		this.segmentStep = 0;
		this.segmentDist = 0;
		this.reverse = false;
		this.maxStops = -1;
		this.stopCount = 1;
		this.wantsRoute = false;
		this.routeDone = false;
		this.routeVisited = null;
		this.scanning = false;
		this.triggerA = false;
		this.armed = false;
		this.triggerB = false;
		this.bestTime = 0;
		this.massPercent = this.kind != 1 ? 300 : 100;
	}

	/**
	 * Limits spin to plus or minus maxSpin.
	 */
	public final void clampSpin(int value) {
		if (value < -this.maxSpin) {
			value = -this.maxSpin;
		} else if (value > this.maxSpin) {
			value = this.maxSpin;
		}
		this.spin = value;
	}

	/**
	 * Tag 6 is always forced to variant 5 before the fallback chain runs.
	 */
	public final void load(int tag, int variant, int param) {
		if (tag == 6) variant = 5;
		int resolvedTag = tag;
		int resolvedVariant = variant;
		// Walk the fallback chain until a sprite image exists
		while (resolvedTag != 0 && !Game.resourceExists(this.spritePrefixes[resolvedTag] + ".png")) {
			// The variant must be read before the tag changes, because both come from the row of
			// the current tag.
			resolvedVariant = this.fallbackTable[resolvedTag][1];
			resolvedTag = this.fallbackTable[resolvedTag][0];
		}
		// A slot already loaded for this tag and variant is reused. If allocSlot returns -1,
		// findFreeSlot supplies a slot and nothing is loaded into it here.
		int slot = Game.findSlot(resolvedTag, resolvedVariant);
		if (slot == -1) {
			slot = Game.allocSlot(resolvedTag, resolvedVariant);
			if (slot == -1) {
				slot = Game.findFreeSlot(resolvedTag);
			} else {
				// A variant of -1 means no palette, so the plain image is loaded. Otherwise the
				// image is combined with the chosen .pal file.
				String name = this.spritePrefixes[resolvedTag];
				String palFile =
						resolvedVariant == -1 ? null : name + this.paletteSuffixes[resolvedVariant] + ".pal";
				String imageFile = name + ".png";
				String dataFile = name + ".dat";
				String mapFile = name + ".dtm";
				Image image;
				if (palFile == null) {
					image = Game.loadImage(imageFile);
				} else {
					image = Game.loadSplitImage(imageFile, palFile);
				}
				boolean haveImage = image != null;
				if (haveImage) {
					try {
						Game.slotObj[slot] = new SpriteSheet();
						Game.slotObj[slot].image = image;
						Game.slotObj[slot].loadData(dataFile);
						// The sheet's cols and rows act as the sprite's width and height. They
						// feed the margin in onScreen, and shift recentres the frames on the
						// unit's position.
						int width = Game.slotObj[slot].cols;
						int height = Game.slotObj[slot].rows;
						Game.slotHp[slot] = width;
						Game.slotMp[slot] = height;
						Game.slotObj[slot].shift(width >> 1, height >> 1);
						// sequenceLength is the number of angle frames. When the sheet holds more
						// frames than that, slotSpeed marks it as having overlay frames, which are
						// drawn at frame + sequenceLength*frameAlt.
						int count = Game.slotObj[slot].sequenceLength;
						int altFrames = Game.slotObj[slot].frameCount;
						Game.slotLevel[slot] = count;
						Game.slotDef[slot] = count;
						if (altFrames > count) {
							Game.slotSpeed[slot] = 1;
						}
					} catch (Throwable e) {
						Game.slotObj[slot] = null;
						haveImage = false;
					}
					if (haveImage) {
						try {
							DataInputStream in = Game.openResource(mapFile);
							try {
								// The first byte gives the number of frames listed, capped at the
								// sheet's frame count. Each frame then gives a point count
								// followed by that many x,y byte pairs.
								int knownFrames = in.readByte() & 255;
								int limit = Game.slotDef[slot];
								if (knownFrames > limit) {
									knownFrames = limit;
								}
								int[] xs = new int[limit * 6];
								int[] ys = new int[limit * 6];
								for (int i = 0; i < knownFrames; i++) {
									int used = in.readByte() & 255;
									for (int j = 0; j < used; j++) {
										xs[i * 6 + j] = in.readByte() & 255;
										ys[i * 6 + j] = in.readByte() & 255;
									}
								}
								// Points are shifted so the sprite center becomes the origin, then
								// scaled to map units. Unlisted entries hold 0 before this shift.
								for (int i = 0; i < limit * 6; i++) {
									xs[i] -= Game.slotHp[slot] >> 1;
									ys[i] -= Game.slotMp[slot] >> 1;
									xs[i] = MapController.toMapX(xs[i]);
									ys[i] = MapController.toMapY(ys[i]);
								}
								Game.slotSkills[slot] = xs;
								Game.slotItems[slot] = ys;
							} finally {
								in.close();
							}
						} catch (Throwable e) {
							haveImage = false;
							Game.slotObj[slot] = null;
							Game.slotSkills[slot] = null;
							Game.slotItems[slot] = null;
						}
						if (haveImage) {
							// Builds one cosine threshold for each half of the frames, starting
							// half a frame width in. With 8 frames the base is (45+1)/2 = 23, so
							// the angles are 23, 68, 113 and 158.
							int frameCount = Game.slotDef[slot];
							int numBase = frameCount / 2;
							Game.slotEffects[slot] = new int[numBase];
							int base = (360 / Game.slotDef[slot] + 1) / 2;
							for (int i = 0; i < numBase; i++) {
								int angle = base + i * 360 / Game.slotDef[slot];
								Game.slotEffects[slot][i] = FixedMath.cos(angle);
							}
						}
					}
				}
				if (!haveImage) {
					Game.compactSlot(slot);
				}
			}
		}
		// The slot is stored even when loading failed. configure then applies stats for the
		// variant param.
		this.spriteId = slot;
		configure(param);
	}

	public final void paintSprite(Graphics g, int x, int y) {
		SpriteSheet sheet = Game.slotObj[this.spriteId];
		if (sheet != null) {
			int frame = this.frameIndex;
			sheet.drawFrame(g, frame, x, y, false);
			// The overlay frame is drawn only for sheets that have overlay frames and only while
			// updateFrameAlt selects one.
			if (this.frameAlt > 0 && Game.slotSpeed[this.spriteId] > 0) {
				sheet.drawFrame(g, frame + Game.slotLevel[this.spriteId] * this.frameAlt, x, y, false);
			}
		}
	}

	/**
	 * Alternates between overlays 1 and 2 every 512 ms of clock plus animSeed. For example,
	 * seed+clock = 1000 gives t=1 and value 2. Without blink, or without overlay frames, the value
	 * is 0.
	 */
	public final void updateFrameAlt(boolean blink) {
		int value = 0;
		if (blink && Game.slotSpeed[this.spriteId] > 0) {
			int t = (this.animSeed + Game.getGameClock()) >> 9;
			value = 1 + (t & 1);
		}
		this.frameAlt = value;
	}

	/**
	 * Returns true when the value was clamped. A value at or below minHealth snaps to minHealth.
	 * Above it, the cap is healthLimit, or linkedTo's health*linkPercent/100 when a link is set,
	 * and slowed lowers it to 99 percent (3600 becomes 3564).
	 */
	public final boolean applyHealth(int value) {
		this.health = value;
		if (this.health > this.minHealth) {
			int limit = this.healthLimit;
			if (this.linkedTo != null) {
				limit = (this.linkedTo.health * this.linkPercent) / 100;
			}
			if (this.slowed) {
				limit = (limit * 99) / 100;
			}
			if (this.health > limit) {
				this.health = limit;
				return true;
			}
			return false;
		}
		this.health = this.minHealth;
		return true;
	}

	/**
	 * Uses one charge and raises the cap by 40 percent, or by 50 percent when flag 128 is set. For
	 * example, maxHealth 3600 gives 5040 or 5400.
	 */
	public final boolean tryBoost() {
		if (this.charges >= 1 && !this.boosting) {
			this.charges--;
			this.boosting = true;
			this.recovering = false;
			this.boostTime = Game.getGameClock();
			int bonus = (GameScreen.flags & 128) != 0 ? 50 : 40;
			this.healthLimit = (this.maxHealth * (100 + bonus)) / 100;
			return true;
		}
		return false;
	}

	/**
	 * Advances segmentStep while the unit is within scaleLimit tiles of it. Passing the end either
	 * starts a new lap or sets segmentStep to -1. When the current count is 10, it also records
	 * the best lap time and captures the random seed.
	 */
	public final void advanceRoute(int routeIndex) {
		int route = MapController.findRoute(routeIndex);
		if (route != -1) {
			boolean progressed = false;
			int trackPos = this.segmentStep;
			if (trackPos >= 0 && withinRange(routeIndex, trackPos, TileMap.scaleLimit)) {
				int pathLen = MapController.routeLength(MapController.findRoute(routeIndex));
				this.segmentStep++;
				if (this.segmentStep >= pathLen) {
					if (this.stopCount < this.maxStops) {
						this.stopCount++;
						this.segmentStep = 0;
					} else {
						this.segmentStep = -1;
					}
					if (GameScreen.getCurrentCount() == 10) {
						int elapsed = Game.getGameClock() - GameScreen.startTime;
						if (elapsed < this.bestTime || this.bestTime == 0) {
							this.bestTime = elapsed;
						}
						GameScreen.captureRandomSeed();
					}
				}
				progressed = true;
			}
			// When finished (-1), the last segmentDist value is kept.
			if (this.segmentStep >= 0) {
				this.segmentDist = distanceSq(routeIndex, this.segmentStep);
			}
			// After progress, the cursor trails one point behind the target. Otherwise it only
			// moves when the unit has left its range, checking the previous point first and then
			// the next.
			if (progressed) {
				this.routeCursor = prevSegment(routeIndex, this.segmentStep);
				this.reverse = false;
			} else if (withinRange(routeIndex, this.routeCursor, TileMap.scaleLimit)) {
				return;
			} else if (this.routeCursor == 0) {
				// At cursor 0 the previous candidate is length-2, not the last point. For example,
				// with 10 points the candidates are 8 and 1.
				int prev = prevSegment(routeIndex, this.routeCursor) - 1;
				int next = nextSegment(routeIndex, this.routeCursor);
				if (withinRange(routeIndex, prev, TileMap.scaleLimit)) {
					this.routeCursor = prev;
					this.reverse = true;
				} else if (withinRange(routeIndex, next, TileMap.scaleLimit)) {
					this.routeCursor = next;
					this.reverse = false;
				}
			} else if (this.routeCursor != MapController.routeLength(route) - 1) {
				int prev = prevSegment(routeIndex, this.routeCursor);
				int next = nextSegment(routeIndex, this.routeCursor);
				if (withinRange(routeIndex, prev, TileMap.scaleLimit)) {
					this.routeCursor = prev;
					this.reverse = true;
				} else if (withinRange(routeIndex, next, TileMap.scaleLimit)) {
					this.routeCursor = next;
					this.reverse = false;
				}
			} else {
				int prev = prevSegment(routeIndex, this.routeCursor);
				// At the last point the next candidate is 1, not 0. For example, with 10 points
				// the candidates are 8 and 1.
				int next = nextSegment(routeIndex, this.routeCursor) + 1;
				if (withinRange(routeIndex, prev, TileMap.scaleLimit)) {
					this.routeCursor = prev;
					this.reverse = true;
				} else if (withinRange(routeIndex, next, TileMap.scaleLimit)) {
					this.routeCursor = next;
					this.reverse = false;
				}
			}
		}
	}

	/**
	 * A spin of zero or more grows by turnAccel*dt/25. A negative spin is only mirrored to
	 * positive on this call. For example, 12800*50/25 = 25600 added, then clamped to maxSpin.
	 */
	public final void applySpin(int dt) {
		int sign = this.spin >= 0 ? 0 : 1;
		if (sign == 0) {
			this.spin = (this.turnAccel * dt) / 25 + this.spin;
		} else {
			this.spin = -this.spin;
		}
		clampSpin(this.spin);
	}

	/**
	 * The mirror image of applySpin. A positive spin flips sign, and otherwise spin decreases by
	 * turnAccel*dt/25.
	 */
	public final void decaySpin(int dt) {
		int sign = this.spin > 0 ? 1 : 0;
		if (sign == 0) {
			this.spin -= (this.turnAccel * dt) / 25;
		} else {
			this.spin = -this.spin;
		}
		clampSpin(this.spin);
	}

	/**
	 * Ignored while idle or recovering, or when counter is passed while a thrust is already
	 * running. Otherwise health rises by healRate*dt/25, for example 140*50/25 = 280. If that gain
	 * was not capped, the unit is marked damaged.
	 */
	public final void applyThrust(int dt, boolean counter) {
		if (!this.idle) {
			boolean locked = this.thrusting && counter;
			if (this.recovering || locked) {
			} else {
				if (this.kind == 1 || this.kind == 4) {
					this.thrusting = true;
				}
				this.health = (this.healRate * dt) / 25 + this.health;
				boolean warned = applyHealth(this.health);
				if (!warned) {
					this.damaged = true;
				}
			}
		}
	}

	/**
	 * Loss grows as health falls below maxHealth. The factor is 128 at full health and 256 at
	 * health 1000 (with maxHealth 3600: 128 + 2600*128/2600). Below 200 the unit stops completely.
	 */
	public final void applyDamage(int dt) {
		startRecovery();
		int factor = 128 + (this.maxHealth - this.health) * 128 / (this.maxHealth - 1000);
		int loss = (this.decayRate * dt) / 25;
		loss = (loss * factor) / 128;
		this.health -= loss;
		applyHealth(this.health);
		this.thrusting = false;
		this.damaged = this.health >= 200;
		if (!this.damaged) {
			this.health = 0;
		}
	}

	/**
	 * Like applyDamage, but it uses half the scaled loss and always ends a boost. Negative health
	 * instead drops at a fixed 160 per 25 ms.
	 */
	public final void recoil(int dt) {
		if (this.health >= 0) {
			int factor = 128 + (this.maxHealth - this.health) * 128 / (this.maxHealth - 1000);
			int loss = (this.decayRate * dt) / 25;
			this.health -= (factor * loss) / 256;
		} else {
			this.health -= (160 * dt) / 25;
		}
		applyHealth(this.health);
		if (this.health > 200) {
			this.damaged = true;
		}
		endBoost();
		this.thrusting = false;
	}

	/**
	 * Adds the component of the pushing vector along (px,py), reduced by speedScale, to health.
	 * Below 500 it floors at 0 and drops thrust and boost.
	 */
	public final void pushAlong(int[] dirA, int px, int py) {
		int[] dirB = new int[2];
		FixedMath.copy(dirB, dirA);
		FixedMath.divide(dirB, this.speedScale);
		int dot = (dirB[0] * px + dirB[1] * py) >> 9;
		applyHealth(dot + this.health);
		if (this.health < 500) {
			if (this.health < 0) {
				this.health = 0;
			}
			this.thrusting = false;
			endBoost();
		}
	}

	/**
	 * Scales health by (256 + dot/256)/256, where dot compares the motion direction with the
	 * normal. For a length-256 normal and direction, a head-on hit gives factor 0 and a parallel
	 * one leaves health unchanged.
	 */
	public final void pushFlat(int[] dirA, int px, int py) {
		int[] dirB = new int[2];
		FixedMath.copy(dirB, dirA);
		FixedMath.normalize(dirB);
		int dot = 256 + ((dirB[0] * px + dirB[1] * py) / 256);
		this.health = dot * this.health / 256;
		applyHealth(this.health);
		if (this.health < 500) {
			if (this.health < 0) {
				this.health = 0;
			}
			this.thrusting = false;
		}
	}

	/**
	 * Runs only after nudge has reflected the velocity. When the outgoing direction is not almost
	 * straight away from the surface (impact below 180), the heading is bent toward it by
	 * impact/512. Slow units, below health 50, are not turned.
	 */
	public final void steerAway(int[] dirA, int px, int py) {
		if ((dirA[0] != 0 || dirA[1] != 0) && this.health >= 50) {
			int[] dirB = new int[2];
			FixedMath.copy(dirB, dirA);
			FixedMath.normalize(dirB);
			int impact = (dirB[0] * px + dirB[1] * py) >> 8;
			if (impact < 180) {
				dirB[0] = (dirB[0] * impact) >> 9;
				dirB[1] = (dirB[1] * impact) >> 9;
				this.heading[0] += dirB[0];
				this.heading[1] += dirB[1];
				FixedMath.normalize(this.heading);
			}
		}
	}

	/**
	 * Stages 2 and 4 get their own start colours, and every other stage starts black. Marks
	 * recorded while trailSuppressed is set are stored but stay inactive.
	 */
	private void recordTrail(int px1, int py1, int px2, int py2, int side, int stage) {
		this.trailFilled = true;
		this.trailX[this.trailHead][side] = px1;
		this.trailY[this.trailHead][side] = py1;
		this.trailX[this.trailHead + 1][side] = px2;
		this.trailY[this.trailHead + 1][side] = py2;
		this.trailKind[this.trailHead] = stage;
		switch (stage) {
			case 2:
				this.trailColor[this.trailHead][0] = 162;
				this.trailColor[this.trailHead][1] = 150;
				this.trailColor[this.trailHead][2] = 121;
				break;
			case 4:
				this.trailColor[this.trailHead][0] = 255;
				this.trailColor[this.trailHead][1] = 180;
				this.trailColor[this.trailHead][2] = 100;
				break;
			default:
				this.trailColor[this.trailHead][0] = 0;
				this.trailColor[this.trailHead][1] = 0;
				this.trailColor[this.trailHead][2] = 0;
				break;
		}
		this.trailActive[this.trailHead] = !this.trailSuppressed;
	}

	/**
	 * Columns: spin gain, friction, max spin, an unread value, min health, heal rate, decay rate
	 * and max health. For kind 1 only, columns 8 to 11 are the direction and rotation gains.
	 */
	public static int[] statTable(int kind) {
		int[][] data = {
				{12800, 14080, 8960, 64, -1500, 120, 100, 4500, 6, 8, 6, 6},
				{14080, 15360, 9216, 64, -1500, 140, 120, 4800, 7, 8, 7, 8},
				{14080, 19200, 9728, 64, -1500, 220, 185, 5400, 8, 8, 7, 7},
				{15360, 25600, 10240, 64, -1500, 300, 250, 6000, 6, 8, 8, 5},
				{12800, 14080, 8960, 64, -1500, 300, 250, 6000, 6, 8, 6, 6},
				{11520, 14080, 7680, 64, -1500, 160, 120, 4800, 6, 8, 6, 8},
				{12800, 14080, 8960, 64, -1500, 110, 100, 3500, 6, 8, 6, 6},
				{14080, 15360, 9216, 64, -1500, 120, 140, 3650, 7, 8, 7, 8},
				{14080, 19200, 9728, 64, -1500, 200, 180, 3800, 8, 8, 7, 7},
				{15360, 25600, 10240, 64, -1500, 300, 250, 4000, 6, 8, 8, 5},
				{12800, 14080, 8960, 64, -1500, 300, 250, 4000, 6, 8, 6, 6},
				{11520, 14080, 7680, 64, -1500, 150, 100, 3450, 6, 8, 6, 8}
		};
		return data[kind];
	}

	/**
	 * Uses the first eight columns of statTable. Column 8 becomes turnRate for kinds 2 and 5.
	 */
	private static final int[] minStats(int kind) {
		int[][] data = {
				{12800, 14080, 8960, 64, -1500, 200, 160, 4770, 131072},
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
				{12800, 14080, 8960, 64, -1500, 145, 200, 4650, 131072}
		};
		return data[kind];
	}

	/**
	 * Every call starts from defaults, so a reconfigure never carries over earlier stats. Kinds 1,
	 * 2, 4 and 5 then load a table row unless variant is -1. Kind 4 takes its row from
	 * GameScreen.selectedSlot, not from variant.
	 */
	public final void configure(int variant) {
		this.dirScaleY = 6;
		this.dirScaleX = 8;
		this.rotScaleY = 6;
		this.rotScaleX = 8;
		this.charges = 0;
		this.terrainFlags = 0;
		this.boosting = false;
		this.recovering = false;
		this.speedScale = 50;
		this.turnAccel = 12800;
		this.friction = 14080;
		this.maxSpin = 8960;
		this.minHealth = -1500;
		this.healRate = 140;
		this.decayRate = 40;
		this.maxHealth = 3600;
		this.turnRate = 21845;
		if (this.kind == 3) {
			this.maxHealth = 2000;
			this.decayRate = 200;
			this.turnRate = (GameScreen.flags & 128) != 0 ? 65536 : 21845;
		}
		if ((this.kind == 4 || this.kind == 1 || this.kind == 2 || this.kind == 5) && variant != -1) {
			int[] stats = null;
			if (this.kind == 1) {
				stats = statTable(variant);
				this.dirScaleY = stats[8];
				this.dirScaleX = stats[9];
				this.rotScaleY = stats[10];
				this.rotScaleX = stats[11];
			} else if (this.kind == 4) {
				stats = statTable(GameScreen.selectedSlot);
			} else if (this.kind == 2 || this.kind == 5) {
				stats = minStats(variant);
			}
			this.turnAccel = stats[0];
			this.friction = stats[1];
			this.maxSpin = stats[2];
			this.minHealth = stats[4];
			this.healRate = stats[5];
			this.decayRate = stats[6];
			this.maxHealth = stats[7];
			if (this.kind == 2 || this.kind == 5) {
				this.turnRate = stats[8];
			} else if (this.kind == 4) {
				this.turnRate = 65536;
			}
		}
		// Kind 4 writes its row into static RouteUnit fields, which are shared by every instance.
		// Row 0 is also added to maxHealth.
		if (this.kind == 4) {
			int[][] table = {
					{350, 500, 5000, 1000, 256 * 1024},
					{240, 400, 5000, 1000, 192 * 1024},
					{600, 650, 5000, 1000, 192 * 1024},
					{350, 500, 5000, 1000, 256 * 1024},
					{400, 600, 5000, 1000, 256 * 1024},
					{600, 650, 5000, 1000, 192 * 1024},
					{400, 500, 5000, 1000, 256 * 1024},
					{500, 650, 5000, 1000, 256 * 1024},
					{750, 800, 5000, 1000, 192 * 1024},
					{9000, 1400, 6000, 1000, 256 * 1024},
					{1100, 1150, 6000, 1000, 256 * 1024},
					{1150, 1100, 6000, 1000, 256 * 1024},
					{500, 600, 5000, 1000, 256 * 1024},
					{550, 650, 5000, 1000, 192 * 1024},
					{550, 650, 4000, 1000, 256 * 1024},
					{600, 750, 4000, 1000, 192 * 1024},
					{550, 700, 5000, 1000, 256 * 1024},
					{600, 750, 5000, 1000, 192 * 1024},
					{550, 750, 5000, 1000, 256 * 1024},
					{600, 750, 5000, 1000, 192 * 1024},
					{900, 1100, 3000, 1000, 192 * 1024},
					{1000, 1100, 3000, 1000, 192 * 1024},
					{1300, 1400, 2000, 1000, 192 * 1024},
					{1600, 1700, 2000, 1000, 192 * 1024}
			};
			int[] row = table[variant];
			RouteUnit.roundDuration = row[0];
			RouteUnit.aimBonus = row[1];
			RouteUnit.retreatDelay = row[2];
			RouteUnit.retreatTime = row[3];
			RouteUnit.scanRange = row[4];
			this.maxHealth += RouteUnit.roundDuration;
			this.healthLimit = this.maxHealth;
		}
		this.healthLimit = this.maxHealth;

		// Uses the same 40 or 50 percent rule as tryBoost, so healthWarn equals the boosted cap.
		int bonusPct = (GameScreen.flags & 128) != 0 ? 50 : 40;
		this.healthWarn = (this.maxHealth * (100 + bonusPct)) / 100;

		// The trail buffers are reallocated on each configure, which drops any marks already
		// drawn.
		if (this.trailOn) {
			this.sampleTime = Game.getGameClock();
			this.fadeTime = Game.getGameClock();
			this.prevX = new int[2];
			this.prevY = new int[2];
			this.trailX = new int[20][2];
			this.trailY = new int[20][2];
			this.trailColor = new int[20][3];
			this.trailKind = new int[20];
			this.trailActive = new boolean[20];
			this.trailHead = 0;
			for (int i = 0; i < 20; i++) {
				this.trailX[i][0] = -1;
				this.trailY[i][0] = -1;
				this.trailX[i][1] = -1;
				this.trailY[i][1] = -1;
				this.trailActive[i] = false;
			}
			this.trailFilled = false;
		}
	}

	public final void updateTrail() {
		// The trail comes from body pairs 5 and 4, one per side.
		int x1 = this.bodyPts[10];
		int y1 = this.bodyPts[11];
		int x2 = this.bodyPts[8];
		int y2 = this.bodyPts[9];
		if (this.trailOn) {
			// On each fade pass, stage 1 brightens by 10 until past 102 (11 passes), stage 2 red
			// drops by 3 until below 129 (12 passes), and stage 4 red drops by 13 until below 121
			// (11 passes).
			if (Game.getGameClock() - this.fadeTime > 200) {
				this.fadeTime = Game.getGameClock();
				for (int i = 0; i < 20; i++) {
					if (this.trailActive[i]) {
						int stage = this.trailKind[i];
						if (stage == 1) {
							this.trailColor[i][0] += 10;
							this.trailColor[i][1] += 10;
							this.trailColor[i][2] += 10;
							if (this.trailColor[i][0] < 102) continue;
							this.trailActive[i] = false;
							continue;
						}
						if (stage == 2) {
							this.trailColor[i][0] -= 3;
							this.trailColor[i][1] -= 5;
							this.trailColor[i][2] -= 4;
							if (this.trailColor[i][0] >= 129) continue;
							this.trailActive[i] = false;
							continue;
						}
						if (stage == 4) {
							this.trailColor[i][0] -= 13;
							this.trailColor[i][1] -= 7;
							this.trailColor[i][2] -= 1;
							if (this.trailColor[i][0] >= 121) continue;
							this.trailActive[i] = false;
						}
					}
				}
			}
			if (this.damaged && !this.offscreen) {
				this.trailStamp = Game.getFrameCount();
				// Returning early here keeps prevX/prevY, so the next segment covers the whole
				// interval since the last sample.
				if (Game.getGameClock() - this.sampleTime <= 200) return;
				this.sampleTime = Game.getGameClock();
				// The first sample seeds the start from the current points, giving a zero-length
				// segment instead of one from stale data.
				if (!this.trailFilled) {
					this.prevX[0] = x1;
					this.prevY[0] = y1;
					this.prevX[1] = x2;
					this.prevY[1] = y2;
				}
				// Only non-zero terrain stages leave marks. The head advances by two per sample
				// and wraps from 20 back to 0, so it stays even.
				int tint = this.terrainFlags & 7;
				if (tint != 0) {
					recordTrail(this.prevX[0], this.prevY[0], x1, y1, 0, tint);
					recordTrail(this.prevX[1], this.prevY[1], x2, y2, 1, tint);
					this.trailHead += 2;
					if (this.trailHead > 18) {
						this.trailHead = 0;
					}
				}
			}
			// Reached when no sample was due and the unit is not damaged, or is off screen.
			// Updating here stops a later segment from spanning the gap.
			this.prevX[0] = x1;
			this.prevY[0] = y1;
			this.prevX[1] = x2;
			this.prevY[1] = y2;
		}
	}

	public void draw(Graphics g) {
		int[] pos = MapController.tileToScreen(centerX(), centerY());
		if (this.trailOn && this.trailFilled) {
			Game.setClipRect(g, 0, 0, Game.screenWidth, Game.screenHeight);
			// Only even entries start segments. Each is drawn to the next entry, once per side.
			for (int i = 0; i < 19; i += 2) {
				if (this.trailActive[i]) {
					g.setColor(this.trailColor[i][0], this.trailColor[i][1], this.trailColor[i][2]);
					for (int j = 0; j < 2; j++) {
						if (this.trailActive[i]) {
							g.drawLine(
									MapController.mapXToScreen(this.trailX[i][j]),
									MapController.mapYToScreen(this.trailY[i][j]),
									MapController.mapXToScreen(this.trailX[i + 1][j]),
									MapController.mapYToScreen(this.trailY[i + 1][j])
							);
						}
					}
				}
			}
			if (this.trailFilled) {
				if (Game.getFrameCount() - this.trailStamp < 3) {
					// The head minus one is the end point of the newest pair. Its stage is stored
					// on the pair's start, one entry earlier. With a head of 0 this gives 19 and
					// 18.
					int h = this.trailHead - 1;
					if (h < 0) {
						h += 20;
					}
					int[] body = this.bodyPts;
					int x1 = MapController.mapXToScreen(body[10]);
					int y1 = MapController.mapYToScreen(body[11]);
					int x2 = MapController.mapXToScreen(body[8]);
					int y2 = MapController.mapYToScreen(body[9]);
					int tx1 = MapController.mapXToScreen(this.trailX[h][0]);
					int ty1 = MapController.mapYToScreen(this.trailY[h][0]);
					int tx2 = MapController.mapXToScreen(this.trailX[h][1]);
					int ty2 = MapController.mapYToScreen(this.trailY[h][1]);
					int stage = this.trailKind[h - 1];
					if (stage == 1) {
						g.setColor(0, 0, 0);
						g.drawLine(x1, y1, tx1, ty1);
						g.drawLine(x2, y2, tx2, ty2);
					} else if (stage == 2) {
						g.setColor(162, 150, 121);
						g.drawLine(x1, y1, tx1, ty1);
						g.drawLine(x2, y2, tx2, ty2);
					} else if (stage == 4) {
						g.setColor(255, 180, 100);
						g.drawLine(x1, y1, tx1, ty1);
						g.drawLine(x2, y2, tx2, ty2);
					}
				}
			}
		}
		// The offscreen flag set here is what the next step reads.
		if (onScreen()) {
			this.offscreen = false;
			paintSprite(g, pos[0], pos[1]);
		} else {
			this.offscreen = true;
		}
	}

	/**
	 * Handles corners that have left the map. The top edge is ignored unless flag 128 is set. The
	 * push equals the overshoot plus a 1638 margin along the inward normal. For example, pos x =
	 * -2560 gives depth 2560 and pendingX 4198. The return is 2 when moving outward (velocity
	 * reflected), 1 when only overlapping, and 0 otherwise.
	 */
	private final int resolveWall(int[] pos, int[] vel) {
		int tx = MapController.screenXToTile(pos[0]);
		int ty = MapController.screenYToTile(pos[1]);
		int width = this.collider.mapPixelW * MapController.tileScaleX;
		int height = this.collider.mapPixelH * MapController.tileScaleY;
		int normalX = 0;
		int overX = 0;
		int overY = 0;
		int normalY = 0;
		if (ty < 0) {
			if ((GameScreen.flags & 128) == 0) {
				return 0;
			}
			overY = pos[1];
			normalY = 256;
		} else if (ty > this.collider.mapPixelH - 1) {
			normalY = -256;
			overY = pos[1] - height;
		}
		if (tx < 0) {
			overX = pos[0];
			normalX = 256;
		} else if (tx > this.collider.mapPixelW - 1) {
			overX = pos[0] - width;
			normalX = -256;
		}
		int depth = -(overX >> 8) * normalX - (overY >> 8) * normalY;
		this.pendingX = (depth + 1638) * normalX / 256;
		this.pendingY = (depth + 1638) * normalY / 256;
		endBoost();
		int impact = (normalX * vel[0] + normalY * vel[1]) / 256;
		if (impact < 0) {
			pushFlat(vel, normalX, normalY);
			nudge(vel, impact, normalX, normalY);
			steerAway(vel, normalX, normalY);
			return 2;
		}
		return 1;
	}

	/**
	 * Each tile attribute has four shorts: a normal and a bump offset for its plane. Depth is the
	 * distance behind that plane from the tile's grid origin. A corner in front (depth < 0) is not
	 * hit.
	 */
	private final int resolveTile(int tileId, int tx, int ty, int[] pos, int[] vel) {
		if (this.collider.tileSlots == null) return 0;
		int slot = (tileId & this.collider.attribMask) * 4;
		short normalX = this.collider.tileSlots[slot + 0];
		short normalY = this.collider.tileSlots[slot + 1];
		int bumpX = this.collider.tileSlots[slot + 2];
		int bumpY = this.collider.tileSlots[slot + 3];
		int localX = tx;
		int localY = ty;
		localX = (localX / this.collider.tileW) * this.collider.tileW;
		localY = (localY / this.collider.tileH) * this.collider.tileH;
		localX *= MapController.tileScaleX;
		localY *= MapController.tileScaleY;
		int rx = (pos[0] - localX) >> 8;
		int ry = (pos[1] - localY) >> 8;
		// At half map scale the bump offset is halved to match.
		if (MapController.mapScaleX == 32768) {
			bumpY >>= 1;
			bumpX >>= 1;
		}
		int depth = -(((rx + bumpX) * normalX) + ((ry + bumpY) * normalY));
		if (depth < 0) {
			return 0;
		}
		this.pendingX = ((depth + 1638) * normalX) >> 8;
		this.pendingY = ((depth + 1638) * normalY) >> 8;
		endBoost();
		int impact = ((normalX * vel[0]) + (normalY * vel[1])) >> 8;
		if (impact < 0) {
			pushFlat(vel, normalX, normalY);
			nudge(vel, impact, normalX, normalY);
			steerAway(vel, normalX, normalY);
			return 2;
		}
		return 1;
	}

	/**
	 * Tests the swept path of one corner against a polygon stored at idx. The point count is in
	 * the low byte, and points start at idx+5 in groups of five ints: x, y, packed fraction and
	 * normal x,y. The last edge wraps to the first point. The return codes are as in resolveWall.
	 */
	private final int resolveSegment(int idx, int[] posA, int[] posB, int[] posC, int[] vel) {
		int[] ab = new int[2];
		ab[0] = -(posA[0] - posB[0]);
		ab[1] = -(posA[1] - posB[1]);
		int sx;
		int sy;
		// When the corner moved less than 256 units, the path runs from the neighbouring corner
		// instead, so edges between corners are still caught.
		if (FixedMath.lengthSquared(ab[0], ab[1]) < 65536) {
			ab[0] = -(posA[0] - posC[0]);
			ab[1] = -(posA[1] - posC[1]);
			sx = posC[0] >> 8;
			sy = posC[1] >> 8;
		} else {
			sx = posB[0] >> 8;
			sy = posB[1] >> 8;
		}
		int endX = posA[0] >> 8;
		int endY = posA[1] >> 8;
		int pointCount = this.collider.rectData[idx] & 255;
		int first = idx + 5;
		int p = first;
		for (int hit = 0; hit < pointCount; hit++) {
			int normalX = this.collider.rectData[p + 3];
			int normalY = this.collider.rectData[p + 4];
			// Only edges whose normal faces back along the motion are tested, so a corner leaving
			// through a face's back is not stopped.
			if ((normalX * ab[0] + normalY * ab[1]) >> 8 > 0) {
				int rawAX = this.collider.rectData[p + 0];
				int rawAY = this.collider.rectData[p + 1];
				int fracA = this.collider.rectData[p + 2] & 65535;
				int rawBX;
				int rawBY;
				int fracB;
				if (hit < pointCount - 1) {
					rawBX = this.collider.rectData[p + 5];
					rawBY = this.collider.rectData[p + 6];
					fracB = this.collider.rectData[p + 7] & 65535;
				} else {
					rawBX = this.collider.rectData[first + 0];
					rawBY = this.collider.rectData[first + 1];
					fracB = this.collider.rectData[first + 2] & 65535;
				}
				int ax = MapController.toMapScaledX(rawAX) >> 8;
				int ay = MapController.toMapScaledY(rawAY) >> 8;
				ax += ((fracA >> 8) * MapController.mapScaleX) >> 16;
				ay += ((fracA & 255) * MapController.mapScaleY) >> 16;
				int bx = MapController.toMapScaledX(rawBX) >> 8;
				int by = MapController.toMapScaledY(rawBY) >> 8;
				bx += ((fracB >> 8) * MapController.mapScaleX) >> 16;
				by += ((fracB & 255) * MapController.mapScaleY) >> 16;
				// Segment intersection with t and u in 8-bit fixed point, where 256 is the full
				// length. Parallel segments (denominator 0) are skipped.
				int denom = ((by - ay) * (endX - sx) - (bx - ax) * (endY - sy)) >> 8;
				if (denom != 0) {
					int t = ((bx - ax) * (sy - ay) - (by - ay) * (sx - ax)) / denom;
					if (t > 0 && t <= 256) {
						int u = ((endX - sx) * (sy - ay) - (endY - sy) * (sx - ax)) / denom;
						if (u > 0 && u <= 256) {
							// The correction moves the corner back to the crossing point plus
							// (1638*normal)>>7 in front of the edge.
							int hx = -(endX - (sx + (t * (endX - sx) >> 8))) << 8;
							int hy = -(endY - (sy + (t * (endY - sy) >> 8))) << 8;
							hx += (1638 * normalX) >> 7;
							hy += (1638 * normalY) >> 7;
							this.pendingX = hx;
							this.pendingY = hy;
							endBoost();
							int impact = ((normalX * vel[0]) + (normalY * vel[1])) >> 8;
							if (impact < 0) {
								pushFlat(vel, normalX, normalY);
								nudge(vel, impact, normalX, normalY);
								steerAway(vel, normalX, normalY);
								return 2;
							}
							return 1;
						}
					}
				}
			}
			p += 5;
		}
		return 0;
	}

	public void step(int dt) {
		// Overrides configure's 50 on every frame.
		this.speedScale = 65;
		if (this.thrusting) {
			applyThrust(dt, false);
		}
		// Kind 1 boost phases. Boosting keeps thrusting for 1800 ms (900 with flag 128), then
		// recovery starts. Recovery removes the extra cap evenly over 2400 ms (700). For example,
		// a limit of 5040 over 3600 with 40 ms frames loses 40*1440/2400 = 24 per frame.
		if (this.kind == 1) {
			boolean fast = (GameScreen.flags & 128) != 0;
			boolean active = this.boosting || this.recovering;
			if (active) {
				if (!this.boosting) {
					int window = fast ? 700 : 2400;
					boolean finished = Game.getGameClock() - this.boostTime > window;
					if (!finished) {
						int recover = Game.getFrameDelta() * (this.healthLimit - this.maxHealth) / window;
						this.health -= recover;
						applyHealth(this.health);
					} else {
						this.recovering = false;
						this.healthLimit = this.maxHealth;
					}
				} else {
					int window = fast ? 900 : 1800;
					boolean finished = Game.getGameClock() - this.boostTime > window;
					if (!finished) {
						applyThrust(Game.getFrameDelta(), false);
					} else {
						startRecovery();
					}
				}
			} else {
				this.healthLimit = this.maxHealth;
			}
		}
		int slip;
		if (this.health > 200) {
			int[] v = new int[2];
			FixedMath.copy(v, this.tipVel);
			FixedMath.normalize(v);
			int[] n = new int[2];
			FixedMath.copy(n, this.baseVel);
			FixedMath.normalize(n);
			// The subtraction happens before the shift. For length-256 vectors, slip is 0 when tip
			// and base move in parallel and passes 32 once the angle between them exceeds about 29
			// degrees.
			slip = 65536 - FixedMath.dot(v, n) >> 8;
		} else {
			slip = 0;
		}
		if (slip > 32) {
			this.damaged = true;
		}
		int speed = this.health * this.speedScale;
		int angle = this.spin / 256;
		// Target tip velocity in local axes, rotated by the spin angle. The current velocity is
		// also split into its normal part [0] and heading part [1].
		int[] desiredFwd = {FixedMath.sin(angle), FixedMath.cos(angle)};
		FixedMath.scale(desiredFwd, speed / 256);
		int[] localVel = new int[2];
		localVel[0] = FixedMath.dot(this.tipVel, this.normal) / 256;
		localVel[1] = FixedMath.dot(this.tipVel, this.heading) / 256;
		int[] delta = new int[2];
		delta[0] = desiredFwd[0] - localVel[0];
		delta[1] = desiredFwd[1] - localVel[1];
		// Kind 1 grips twice as hard sideways when there was no recent contact and the spin is
		// small.
		if (this.kind == 1 && this.contactCooldown == 0 && Math.abs(this.spin) < 2048) {
			delta[0] <<= 1;
		}
		delta[0] *= this.dirScaleX;
		delta[1] *= this.dirScaleY;

		// The base targets straight-ahead motion at the same speed, so only the tip is turned by
		// spin.
		int[] desiredBase = new int[]{0, this.health * this.speedScale};
		int[] localVelBase = new int[2];
		localVelBase[0] = FixedMath.dot(this.baseVel, this.normal) / 256;
		localVelBase[1] = FixedMath.dot(this.baseVel, this.heading) / 256;
		int[] deltaBase = new int[2];
		deltaBase[0] = desiredBase[0] - localVelBase[0];
		deltaBase[1] = desiredBase[1] - localVelBase[1];
		if (this.kind == 1 && this.contactCooldown == 0 && Math.abs(this.spin) < 4096) {
			deltaBase[0] <<= 1;
		}
		deltaBase[0] *= this.rotScaleX;
		deltaBase[1] *= this.rotScaleY;
		// Each end's forward correction becomes the sum of both, which ties the forward speeds of
		// tip and base together.
		int forwardTip = delta[1];
		delta[1] += deltaBase[1];
		deltaBase[1] += forwardTip;
		int[] headingVec = new int[2];
		toWorld(delta, headingVec);
		int[] tailVec = new int[2];
		toWorld(deltaBase, tailVec);

		int tick = Game.getFrameDelta();
		this.pendingX = 0;
		this.pendingY = 0;
		// A sixteenth of each correction is applied per step. Positions then move by
		// velocity*ms/1000.
		this.tipVel[0] += headingVec[0] >> 4;
		this.tipVel[1] += headingVec[1] >> 4;
		this.baseVel[0] += tailVec[0] >> 4;
		this.baseVel[1] += tailVec[1] >> 4;
		this.tipPos[0] += (this.tipVel[0] * tick) / 1000;
		this.tipPos[1] += (this.tipVel[1] * tick) / 1000;
		this.basePos[0] += (this.baseVel[0] * tick) / 1000;
		this.basePos[1] += (this.baseVel[1] * tick) / 1000;
		// The pair is made rigid again and the body points refreshed before any collision tests,
		// which read bodyPts and prevBodyPts.
		refreshPose();
		if (!this.offscreen) {
			// Terrain is read at the cached center. Bits 1 and 2 slow the unit, and this reset
			// overwrites kind 1's table gains.
			this.terrainFlags = MapController.terrainAt(this.centerX, this.centerY);
			this.slowed = false;
			this.rotScaleY = 6;
			this.rotScaleX = 8;
			if ((this.terrainFlags & 6) != 0) {
				this.slowed = true;
				if (this.health > 0) {
					this.damaged = true;
				}
			}
		}
		this.contact = false;

		// Round obstacles along the track
		{
			// Circular items (flag 32) are pushed out along the direction from the item to the
			// previous center. This works even when the center has already passed the item's
			// middle, and in that case a further scale>>9 is added. The first overlapping circle
			// ends the walk. Other items hit along the way halve health each time.
			int px0 = this.centerX;
			int py0 = this.centerY;
			int ppx = this.prevCenterX;
			int ppy = this.prevCenterY;
			int radius = MapController.toMapX(20);
			TileMap picker = this.collider;
			int index = picker.beginTrackWalk();
			boolean colliding;
			while (true) {
				if (index == -1) {
					colliding = false;
					break;
				}
				if (picker.tryHit(index, px0, py0, 10)) {
					int itemIndex = picker.trackTileIndex[index];
					if ((picker.trackFlags[index] & 32) != 0) {
						int size = picker.triggerData[itemIndex + 2];
						int ox = picker.trackX[index];
						int oy = picker.trackY[index];
						int scale = MapController.toMapX(size);
						int tx = MapController.toMapX(ox);
						int ty = MapController.toMapY(oy);
						int push = FixedMath.square(radius + scale >> 1) - FixedMath.lengthSquared(px0 - tx, py0 - ty);
						if (push > 0) {
							int[] dir = new int[2];
							dir[0] = ppx - tx;
							dir[1] = ppy - ty;
							FixedMath.normalize(dir);
							int depth = FixedMath.sqrt(push);
							int[] to = new int[]{px0 - tx, py0 - ty};
							if (dir[0] * to[0] + dir[1] * to[1] < 0) {
								depth += scale >> 9;
							}
							int shift = depth + 1638;
							this.pendingX = shift * dir[0] >> 8;
							this.pendingY = shift * dir[1] >> 8;
							int impact = (dir[0] * this.tipVel[0] + dir[1] * this.tipVel[1]) >> 8;
							if (impact <= 0) {
								endBoost();
								// The velocity is reflected before pushFlat scales health here, so
								// pushFlat sees the outgoing direction. This is the reverse of the
								// order in the resolvers.
								nudge(this.tipVel, impact, dir[0], dir[1]);
								pushFlat(this.tipVel, dir[0], dir[1]);
								colliding = true;
								break;
							}
							colliding = false;
							break;
						}
					} else {
						applyHealth(this.health >> 1);
					}
				}
				index = picker.nextTrackIndex();
			}
			this.contact = colliding;
			if (this.contact) {
				commitMove();
			}
		}

		if (this.collider.rectCount > 0) {
			// Corners are tried in the order 0, 1, 3, 2. Each is paired with a neighbouring corner
			// for the short-move fallback, and the first resolved hit ends the search.
			int[] point = new int[2];
			int[] prev = new int[2];
			int[] next = new int[2];
			point[0] = this.bodyPts[0];
			point[1] = this.bodyPts[1];
			prev[0] = this.prevBodyPts[0];
			prev[1] = this.prevBodyPts[1];
			next[0] = this.bodyPts[6];
			next[1] = this.bodyPts[7];
			int segIndex = this.collider.findTriggerAt(point[0], point[1]);
			boolean resolved = segIndex != -1 && resolveSegment(segIndex, point, prev, next, this.tipVel) != 0;
			if (!resolved) {
				point[0] = this.bodyPts[2];
				point[1] = this.bodyPts[3];
				prev[0] = this.prevBodyPts[2];
				prev[1] = this.prevBodyPts[3];
				next[0] = this.bodyPts[4];
				next[1] = this.bodyPts[5];
				segIndex = this.collider.findTriggerAt(point[0], point[1]);
				resolved = segIndex != -1 && resolveSegment(segIndex, point, prev, next, this.tipVel) != 0;
			}
			if (!resolved) {
				point[0] = this.bodyPts[6];
				point[1] = this.bodyPts[7];
				prev[0] = this.prevBodyPts[6];
				prev[1] = this.prevBodyPts[7];
				next[0] = this.bodyPts[0];
				next[1] = this.bodyPts[1];
				segIndex = this.collider.findTriggerAt(point[0], point[1]);
				resolved = segIndex != -1 && resolveSegment(segIndex, point, prev, next, this.tipVel) != 0;
			}
			if (!resolved) {
				point[0] = this.bodyPts[4];
				point[1] = this.bodyPts[5];
				prev[0] = this.prevBodyPts[4];
				prev[1] = this.prevBodyPts[5];
				next[0] = this.bodyPts[2];
				next[1] = this.bodyPts[3];
				segIndex = this.collider.findTriggerAt(point[0], point[1]);
				resolved = segIndex != -1 && resolveSegment(segIndex, point, prev, next, this.tipVel) != 0;
			}
			if (resolved) {
				this.contact = true;
				commitMove();
			}
		}

		// Tiles crossed by each body corner since the last step
		{
			// buildPath returns (tile, x, y) triples along each corner's path since the last step.
			// Tile -1 is treated as a wall only for kind 1, and attribute bit 128 marks a solid
			// tile. For tiles, only a reflected hit (2) stops the scan.
			int[] point = new int[2];
			int[] prev = new int[2];
			point[0] = this.bodyPts[0];
			point[1] = this.bodyPts[1];
			prev[0] = this.prevBodyPts[0];
			prev[1] = this.prevBodyPts[1];
			int[] tiles = MapController.buildPath(point[0], point[1], prev[0], prev[1]);
			boolean resolved = false;
			for (int i = 0; i < tiles.length; i += 3) {
				int tileId = tiles[i];
				if (tileId == -1 && this.kind == 1) {
					resolved = resolveWall(point, this.tipVel) != 0;
					if (resolved) {
						break;
					}
				} else if ((this.collider.getTileAttrib(tileId) & 128) != 0) {
					resolved = resolveTile(tileId, tiles[i + 1], tiles[i + 2], point, this.tipVel) == 2;
					if (resolved) {
						break;
					}
				}
			}
			if (!resolved) {
				point[0] = this.bodyPts[2];
				point[1] = this.bodyPts[3];
				prev[0] = this.prevBodyPts[2];
				prev[1] = this.prevBodyPts[3];
				tiles = MapController.buildPath(point[0], point[1], prev[0], prev[1]);
				for (int i = 0; i < tiles.length; i += 3) {
					int tileId = tiles[i];
					if (tileId == -1 && this.kind == 1) {
						resolved = resolveWall(point, this.tipVel) != 0;
						if (resolved) {
							break;
						}
					} else if ((this.collider.getTileAttrib(tileId) & 128) != 0) {
						resolved = resolveTile(tileId, tiles[i + 1], tiles[i + 2], point, this.tipVel) == 2;
						if (resolved) {
							break;
						}
					}
				}
			}
			if (!resolved) {
				point[0] = this.bodyPts[6];
				point[1] = this.bodyPts[7];
				prev[0] = this.prevBodyPts[6];
				prev[1] = this.prevBodyPts[7];
				tiles = MapController.buildPath(point[0], point[1], prev[0], prev[1]);
				for (int i = 0; i < tiles.length; i += 3) {
					int tileId = tiles[i];
					if (tileId == -1 && this.kind == 1) {
						resolved = resolveWall(point, this.tipVel) != 0;
						if (resolved) {
							break;
						}
					} else if ((this.collider.getTileAttrib(tileId) & 128) != 0) {
						resolved = resolveTile(tileId, tiles[i + 1], tiles[i + 2], point, this.tipVel) == 2;
						if (resolved) {
							break;
						}
					}
				}
			}
			if (!resolved) {
				point[0] = this.bodyPts[4];
				point[1] = this.bodyPts[5];
				prev[0] = this.prevBodyPts[4];
				prev[1] = this.prevBodyPts[5];
				tiles = MapController.buildPath(point[0], point[1], prev[0], prev[1]);
				for (int i = 0; i < tiles.length; i += 3) {
					int tileId = tiles[i];
					if (tileId == -1 && this.kind == 1) {
						resolved = resolveWall(point, this.tipVel) != 0;
						if (resolved) {
							break;
						}
					} else if ((this.collider.getTileAttrib(tileId) & 128) != 0) {
						resolved = resolveTile(tileId, tiles[i + 1], tiles[i + 2], point, this.tipVel) == 2;
						if (resolved) {
							break;
						}
					}
				}
			}
			if (resolved) {
				this.contact = true;
				commitMove();
			}
		}

		this.hitsPlayer = false;
		// Only the first overlapping active unit is handled. The 524288 box test skips the square
		// root for units far away.
		if (!this.offscreen) {
			this.targetIndex = -1;
			if (GameScreen.entities != null) {
				int totalEntries = GameScreen.entities.size();
				int ownX = this.centerX;
				int ownY = this.centerY;
				int ownPrevX = this.prevCenterX;
				int ownPrevY = this.prevCenterY;
				int radius = MapController.toMapX(20);
				for (int i = 0; i < totalEntries; i++) {
					Unit other = (Unit) GameScreen.entities.elementAt(i);
					if (!this.equals(other) && other.active && (other.heading[0] != 0 || other.heading[1] != 0)) {
						int otherCenterX = other.centerX;
						int otherCenterY = other.centerY;
						int dy = ownY - otherCenterY;
						int dx = ownX - otherCenterX;
						if (FixedMath.abs(dx) <= 524288 && FixedMath.abs(dy) <= 524288) {
							int push = FixedMath.square(radius) - FixedMath.lengthSquared(dx, dy);
							if (push > 0) {
								int[] dir = new int[2];
								this.targetIndex = i;
								dir[0] = ownPrevX - otherCenterX;
								dir[1] = ownPrevY - otherCenterY;
								FixedMath.normalize(dir);
								// Each side is pushed by half the overlap, in the direction from
								// the other unit to this unit's previous center.
								int depth = FixedMath.sqrt(push) >> 1;
								int[] to = new int[]{ownX - otherCenterX, ownY - otherCenterY};
								if (dir[0] * to[0] + dir[1] * to[1] < 0) {
									depth += radius >> 10;
								}
								int hitX = dir[0] * depth;
								int hitY = dir[1] * depth;
								int selfX;
								int selfY;
								int otherX;
								int otherY;
								// The player (kind 1) is never displaced; the other side takes a double push
								if (this.kind != 1) {
									if (other.kind != 1) {
										selfX = hitX;
										selfY = hitY;
										otherX = hitX;
										otherY = hitY;
									} else {
										selfX = hitX * 2;
										selfY = hitY * 2;
										otherX = 0;
										otherY = 0;
									}
								} else {
									selfX = 0;
									selfY = 0;
									otherX = hitX * 2;
									otherY = hitY * 2;
								}
								this.tipPos[0] += selfX;
								this.tipPos[1] += selfY;
								this.basePos[0] += selfX;
								this.basePos[1] += selfY;
								other.tipPos[0] -= otherX;
								other.tipPos[1] -= otherY;
								other.basePos[0] -= otherX;
								other.basePos[1] -= otherY;
								int[] relMom = new int[2];
								relMom[0] = (other.tipVel[0] + other.baseVel[0]) / 2;
								relMom[1] = (other.tipVel[1] + other.baseVel[1]) / 2;
								int[] ownVel;
								// The end facing the other unit supplies the velocity. The tip is
								// used when the other unit lies ahead of the heading.
								if (dir[0] * this.heading[0] + dir[1] * this.heading[1] < 0) {
									ownVel = this.tipVel;
								} else {
									ownVel = this.baseVel;
								}
								int[] relVec = new int[2];
								relVec[0] = ownVel[0] - relMom[0];
								relVec[1] = ownVel[1] - relMom[1];
								int impact = (dir[0] * relVec[0] + dir[1] * relVec[1]) / 256;
								// The mass weight applies only when the masses differ. It scales a
								// fixed 150 push added along the contact direction before both
								// units receive it through pushAlong.
								int massRatioA = this.massPercent != other.massPercent ? this.massPercent : 100;
								relVec[0] += dir[0] * 150 * massRatioA / 100;
								relVec[1] += dir[1] * 150 * massRatioA / 100;
								pushAlong(relVec, dir[0], dir[1]);
								other.pushAlong(relVec, -dir[0], -dir[1]);
								nudge(relVec, impact, dir[0], dir[1]);
								nudge(relVec, impact, -dir[0], -dir[1]);
								break;
							}
						}
					}
				}
			}
			// Callbacks run after both positions have moved. commitMove then rebuilds the normal,
			// frame and body points from the shifted ends.
			this.contactUnit = this.targetIndex != -1;
			if (this.contactUnit) {
				Unit other = (Unit) GameScreen.entities.elementAt(this.targetIndex);
				other.onArrive(this);
				this.onArrive(other);
				if (other == Game.progress.player) {
					this.hitsPlayer = true;
				}
				commitMove();
			}
		} else {
			this.contactUnit = false;
		}

		// Any contact restarts the 6-step cooldown.
		if (this.contact || this.contactUnit) {
			this.contactCooldown = 6;
		} else if (this.contactCooldown > 0) {
			this.contactCooldown--;
		}
		// Spin drag is stopped at zero rather than allowed to flip sign. For example, friction
		// 14080 with a 40 ms tick removes 2200.
		int drag = tick * this.friction / 256;
		int after = this.spin - FixedMath.sign(this.spin) * drag;
		if (after * this.spin < 0) {
			after = 0;
		}
		this.spin = after;
		// updateTrail must run before damaged is cleared, because it only records marks while
		// damaged is set.
		updateTrail();
		this.damaged = false;
		this.trailSuppressed = false;
		this.idle = false;
		if (this.timer < Game.getGameClock()) {
			this.requested = false;
		}
		// While exiting or anchored, only the line check runs and route progress is skipped.
		if (GameScreen.anchor == 1) {
			crossedLine(88, 0);
			return;
		}
		if (this.exiting) {
			crossedLine(98, this.exitPoint);
			return;
		}

		if (this.manual) {
			advanceRoute(GameScreen.getCurrentObject().lastCommand);
			return;
		}

		// Checkpoint modes come from the current definition. Mode 1 needs only point 0, modes 2
		// and count 8 need points in order, and mode 3 accepts any order. The visited array is
		// sized from the route's object count on first use.
		if (this.wantsRoute) {
			int routeIndex = GameScreen.getCurrentObject().lastCommand;
			int route = MapController.findRoute(routeIndex);
			if (route == -1) return;
			if (this.routeVisited == null) {
				int count = MapController.map.getObjectKind(route);
				this.routeVisited = new boolean[count];
				for (int i = 0; i < this.routeVisited.length; i++) {
					this.routeVisited[i] = false;
				}
			}
			Definition def = GameScreen.getCurrentObject();
			boolean completed;
			if (def.perRow == 1) {
				if (!withinRange(routeIndex, 0, TileMap.scaleStep)) return;
				this.routeVisited[0] = true;
				completed = true;
			} else if (def.perRow == 2 || def.count == 8) {
				// Checkpoints must be taken in order
				int index = 0;
				while (index < this.routeVisited.length && this.routeVisited[index]) {
					index++;
				}
				if (index < this.routeVisited.length && withinRange(routeIndex, index, TileMap.scaleStep)) {
					this.routeVisited[index] = true;
					if (index == this.routeVisited.length - 1) {
						this.routeDone = true;
					}
				}
				return;
			} else if (def.perRow == 3) {
				completed = true;
				int index = 0;
				while (index < this.routeVisited.length) {
					if (!this.routeVisited[index]) {
						if (withinRange(routeIndex, index, TileMap.scaleStep)) {
							this.routeVisited[index] = true;
						} else {
							completed = false;
						}
					}
					index++;
				}
			} else {
				return;
			}
			this.routeDone = completed;
		} else if (this.scanning) {
			int routeIndex = GameScreen.getCurrentObject().lastCommand;
			if (MapController.findRoute(routeIndex) != -1 && withinRange(routeIndex, 0, TileMap.scaleOffset)) {
				this.triggerA = true;
			}
		} else if (this.armed) {
			int routeIndex = GameScreen.getCurrentObject().lastCommand;
			if (MapController.findRoute(routeIndex) != -1 && withinRange(routeIndex, 0, TileMap.scaleOffset)) {
				this.triggerB = true;
			}
		}
	}

	/**
	 * Unlike refreshBody, this leaves prevBodyPts alone, so later sweeps in the same step still
	 * start from where the corners were before the step. Heading is kept, and only the tip and
	 * normal are rebuilt around it.
	 */
	public final void commitMove() {
		this.tipPos[0] += this.pendingX;
		this.tipPos[1] += this.pendingY;
		this.basePos[0] += this.pendingX;
		this.basePos[1] += this.pendingY;
		this.pendingX = 0;
		this.pendingY = 0;
		this.normal[0] = this.heading[1];
		this.normal[1] = -this.heading[0];
		updateTransform();
		this.frameIndex = angleFrame();
		int px = centerX();
		int py = centerY();

		for (int i = 0; i < 6; i++) {
			this.bodyPts[(i << 1)] = px + offsetX(i);
			this.bodyPts[(i << 1) + 1] = py + offsetY(i);
		}

		int ax = this.bodyPts[0];
		int ay = this.bodyPts[1];
		int bx = this.bodyPts[4];
		int by = this.bodyPts[5];
		px = ax + ((bx - ax) >> 1);
		py = ay + ((by - ay) >> 1);
		this.centerX = px;
		this.centerY = py;
	}

	/**
	 * Shifts the body points into prevBodyPts before recomputing them. The current and previous
	 * cached centers are both taken as the midpoint of body pairs 0 and 2.
	 */
	public final void refreshBody() {
		int px = centerX();
		int py = centerY();

		for (int i = 0; i < 12; i++) {
			this.prevBodyPts[i] = this.bodyPts[i];
		}

		for (int i = 0; i < 6; i++) {
			this.bodyPts[(i << 1)] = px + offsetX(i);
			this.bodyPts[(i << 1) + 1] = py + offsetY(i);
		}

		int ax = this.bodyPts[0];
		int ay = this.bodyPts[1];
		int bx = this.bodyPts[4];
		int by = this.bodyPts[5];
		px = ax + ((bx - ax) >> 1);
		py = ay + ((by - ay) >> 1);
		this.centerX = px;
		this.centerY = py;

		ax = this.prevBodyPts[0];
		ay = this.prevBodyPts[1];
		bx = this.prevBodyPts[4];
		by = this.prevBodyPts[5];
		px = ax + ((bx - ax) >> 1);
		py = ay + ((by - ay) >> 1);
		this.prevCenterX = px;
		this.prevCenterY = py;
	}
}
