/*
 * Holds a sprite's frame table and a six-point body pose, draws a fading two-point trail, runs
 * staged level loading, and walks a static action table to pick the next stage. isDone is called
 * over and over: each call runs the step keyed by loadStep, then increments it, and it returns
 * true only on step 19. startLevel rebuilds the same pieces in one go, while clearCaches and
 * unloadAll drop them again. advancePose and finishFrame rebuild bodyPoints around the centre each
 * frame. Many statics (clipFlags, mode, battleFlag, currentKind, actionTable) are shared by all
 * instances and read by the static lookup methods.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class Sprite {
	private Image backdrop;
	private Image backgroundImage;
	private short mapHeight;
	/**
	 * Last sampled trail positions: slot 0 follows bodyPoints 10/11 and slot 1 follows bodyPoints
	 * 8/9; boneAngles holds the matching y values.
	 */
	private int[] lastX;
	private int[] boneAngles;
	/**
	 * Per-segment RGB triples that updateParticles fades every 200 ms while segmentActive is set;
	 * keyFrames picks the fade mode (1, 2 or 4).
	 */
	private int[][] colorTable;
	private int[] keyFrames;
	/**
	 * Two coordinates per trail segment; resetParticles sets them to -1 to mark them empty.
	 */
	private int[][] pointX;
	public int[][] pointY;
	private boolean[] segmentActive;
	private Sprite arrowSprite2;
	private Sprite focusSprite;
	private boolean animating;
	private short cellsHigh;
	private Sprite[] children;
	public boolean hasPath;
	private static final int[] lookupTable;
	/**
	 * Read in pairs by ((clipFlags & 15) - 1) * 2, and only the even entry is passed; a low nibble
	 * of 3 gives index 4.
	 */
	private static final String[] mapNames = {"la", "la_spr", "santafe", "santafe_spr", "batonrouge", "batonrouge_spr", "miami", "miami_spr"};
	/**
	 * Read in triples by ((clipFlags & 15) - 1) * 3, and only the first entry of each triple is
	 * used.
	 */
	private static final String[] spriteNames = {"LAtut", "LAtut", "LAint_spr", "LAint", "LAint", "LAint_spr", "SFint", "SFint", "LAint_spr", "BRint", "BRint", "LAint_spr", "FCint", "FCint", "LAint_spr"};
	public boolean debugOn;
	public PatrolUnit[] actors;
	public int prevCenterX;
	public int prevCenterY;
	public int centerX;
	public int centerY2;
	/**
	 * Six x,y pairs (12 ints), each point being the centre plus getAngleA/getAngleB for its index.
	 */
	public int[] bodyPoints;
	public int[] bodyAnchors;
	public int[] bodyOffsets;
	/**
	 * finishFrame uses this as a 12-int copy of the previous bodyPoints, readFrameSet stores entry
	 * values in it, and buildTrackParts reads indices 0 and 1 of a level's copy as a start
	 * position.
	 */
	public int[] cacheB;
	public static int cameraX;
	public static int viewWidth;
	public static int viewHeight;
	public static int cursorX;
	public static int cursorY;
	public static int centerY;
	public static int battleFlag;
	public static Vector activeSprites;
	public static int stage;
	public static int rank;
	public static boolean enabled;
	
	public String[] labels;
	public PatrolUnit[] enemies;
	public PatrolUnit[] lowerParts;
	public int speed;
	public int offsetX;
	public int bodyCount;
	public boolean accelerating;
	public boolean braking;
	public int frameTick;
	public int collisionState;
	public boolean frozen;
	
	public Image image;
	public int activeCount3;
	public int cellX;
	public int[] amounts;
	public String[] entryNames;
	public Sprite parent2;
	public int currentFrame;
	public int alphaLevel;
	public int frameHeight;
	public int animFrame;
	public int cellY;
	public int animFrame2;
	public int cameraY2;
	
	public boolean dirty2;
	public boolean finished;
	public short[] edgeX;
	public short[] edgeY;
	public short[] edges;
	public short[] partYOffsets;
	public short[] iconOffsetY;
	public short[] cellIndex;
	public boolean completed;
	public int groundY;
	public static Sprite[] children2;
	public BonusItem camera;
	public int alpha;
	public int maxPoints;
	public int loadStep;
	public String name;
	public int cursorIndex;
	public int[] axisA;
	public int[] axisB;
	
	public static Sprite current;
	public static Sprite companion;
	public static Image backgroundImage2;
	public static Sprite activeMap;
	private static Sprite bodySprite;
	private static Sprite instance;
	public static Sprite[] nitroFrames;
	public static int currentIndex2;
	public static int clipFlags;
	public static int introStep;
	public static int currentKind;
	public static int phase;
	public static int borderX;
	public static int count;
	public static int baseY;
	public static int bottomY;
	public static int currentLap;
	public static int mode;
	public static int actionIndex;
	public static int savedIndex;
	public static int stateIndex;
	public static int fullWidth;
	public static int fullHeight;
	public static int cellWidth;
	public static int cellHeight;
	private static int cameraYOffset;
	private static int cameraXSpeed;
	public static int startTime;
	public static int elapsedTime;
	public static int backgroundX;
	public static int backgroundY;
	public static boolean cameraLocked;
	public static int debugOverlayMask;
	
	public static final int[] angleTable;
	public static final int[] speedTable;
	
	public static final boolean[] flags;
	public static final int[][] actionTable;
	public static final int[][] checkpointTable;
	public static final int[][] stanceTable;
	public static final int[][] altStanceTable;
	
	public final void advancePose() {
		// Applies the pending deltas in currentFrame and alphaLevel to both offset arrays, then
		// zeroes them so they are not applied again on the next call.
		this.bodyOffsets[0] += this.currentFrame;
		this.bodyOffsets[1] += this.alphaLevel;
		this.bodyAnchors[0] += this.currentFrame;
		this.bodyAnchors[1] += this.alphaLevel;
		
		this.currentFrame = 0;
		this.alphaLevel = 0;
		// Sets axisB to axisA rotated a quarter turn, (x, y) -> (y, -x); axisA (3, 4) gives axisB
		// (4, -3).
		this.axisB[0] = this.axisA[1];
		this.axisB[1] = -this.axisA[0];
		
		openItemMenu();
		this.groundY = countPoints();
		
		int x = getCenterX();
		int y = getCenterY();
		
		for (int i = 0; i < 6; i++) {
			this.bodyPoints[i * 2] = x + getAngleA(i);
			this.bodyPoints[i * 2 + 1] = y + getAngleB(i);
		}
		
		// Subtraction binds tighter than >>, so this is the midpoint of point 0 and point 2,
		// rounded down; x0 = 10 and x2 = 15 give 10 + (5 >> 1) = 12.
		int cx = (this.bodyPoints[0] + (this.bodyPoints[4] - this.bodyPoints[0] >> 1));
		int cy = (this.bodyPoints[1] + (this.bodyPoints[5] - this.bodyPoints[1] >> 1));
		this.centerX = cx;
		this.centerY2 = cy;
	}
	
	public final void finishFrame() {
		int x = getCenterX();
		int y = getCenterY();
		
		// Copies the old points before they are rebuilt, so prevCenterX/Y come from last frame's
		// pose and centerX/centerY2 from this one.
		for (int i = 0; i < 12; i++) {
			this.cacheB[i] = this.bodyPoints[i];
		}
		
		for (int i = 0; i < 6; i++) {
			this.bodyPoints[i * 2] = x + getAngleA(i);
			this.bodyPoints[i * 2 + 1] = y + getAngleB(i);
		}
		
		int cx = (this.bodyPoints[0] + (this.bodyPoints[4] - this.bodyPoints[0] >> 1));
		int cy = (this.bodyPoints[1] + (this.bodyPoints[5] - this.bodyPoints[1] >> 1));
		this.centerX = cx;
		this.centerY2 = cy;
		
		int pcx = (this.cacheB[0] + (this.cacheB[4] - this.cacheB[0] >> 1));
		int pcy = (this.cacheB[1] + (this.cacheB[5] - this.cacheB[1] >> 1));
		this.prevCenterX = pcx;
		this.prevCenterY = pcy;
	}
	
	public final void updateParticles() {
		int curX = this.bodyPoints[10];
		int curY = this.bodyPoints[11];
		int prevX = this.bodyPoints[8];
		int prevY = this.bodyPoints[9];
		
		if (this.debugOn) {
			// Every 200 ms, each active segment steps its colour: mode 1 brightens until red
			// reaches 102, mode 4 and mode 2 darken until red drops below 121 or 129, and other
			// modes stay active unchanged. A continue inside the switch moves on to the next
			// segment, so only a break reaches the deactivation; mode 1 with red 95 goes to 105,
			// breaks, and is cleared.
			if (Display2.getTime() - this.animFrame2 > 200) {
				this.animFrame2 = Display2.getTime();
				
				for (int i = 0; i < 20; i++) {
					if (this.segmentActive[i]) {
						switch (this.keyFrames[i]) {
							case 1:
								this.colorTable[i][0] += 10;
								this.colorTable[i][1] += 10;
								this.colorTable[i][2] += 10;
								if (this.colorTable[i][0] < 102) continue;
								break;
							case 4:
								this.colorTable[i][0] -= 13;
								this.colorTable[i][1] -= 7;
								this.colorTable[i][2] -= 1;
								if (this.colorTable[i][0] >= 121) continue;
								break;
							case 2:
								this.colorTable[i][0] -= 3;
								this.colorTable[i][1] -= 5;
								this.colorTable[i][2] -= 4;
								if (this.colorTable[i][0] >= 129) continue;
								break;
							default:
								continue;
						}
						this.segmentActive[i] = false;
					}
				}
			}
			
			if (this.animating && !this.frozen) {
				// Within 200 ms of the last trail step this returns early, which also skips the
				// position update at the end.
				this.bodyCount = Display2.getFrame();
				
				if (Display2.getTime() - this.cellY <= 200) {
					return;
				}
				this.cellY = Display2.getTime();
				
				// With no path yet, the last positions are seeded with the current ones so the
				// first segment has no length.
				if (!this.hasPath) {
					this.lastX[0] = curX;
					this.boneAngles[0] = curY;
					this.lastX[1] = prevX;
					this.boneAngles[1] = prevY;
				}
				
				if ((this.frameTick & 7) != 0) {
					setPoint(this.lastX[0], this.boneAngles[0], curX, curY, 0, this.frameTick & 7);
					setPoint(this.lastX[1], this.boneAngles[1], prevX, prevY, 1, this.frameTick & 7);
					// Steps by 2 and wraps after passing 18, so it cycles 2, 4, ... 18, 0.
					this.cameraY2 += 2;
					if (this.cameraY2 > 18) {
						this.cameraY2 = 0;
					}
				}
			}
			
			// Runs even when not animating or frozen, so the trail restarts from the current
			// positions instead of drawing a jump.
			this.lastX[0] = curX;
			this.boneAngles[0] = curY;
			this.lastX[1] = prevX;
			this.boneAngles[1] = prevY;
		}
	}
	
	public final void resetParticles() {
		if (this.debugOn) {
			// Stamping both timers with now makes the first fade and the first trail step wait a
			// full 200 ms.
			this.cellY = Display2.getTime();
			this.animFrame2 = Display2.getTime();
			this.cameraY2 = 0;
			
			for (int i = 0; i < 20; i++) {
				this.pointX[i][0] = -1;
				this.pointY[i][0] = -1;
				this.pointX[i][1] = -1;
				this.pointY[i][1] = -1;
				this.segmentActive[i] = false;
			}
			
			this.hasPath = false;
		}
	}
	
	public void clearCaches() {
		this.camera = null;
		
		// Each slot is nulled before the array itself is dropped; activeSprites below is static,
		// so this clears it for every instance.
		if (this.enemies != null) {
			for (int i = 0; i < this.enemies.length; i++) {
				this.enemies[i] = null;
			}
			this.enemies = null;
		}
		
		if (this.actors != null) {
			this.actors = null;
		}
		
		if (this.lowerParts != null) {
			for (int i = 0; i < this.lowerParts.length; i++) {
				this.lowerParts[i] = null;
			}
			this.lowerParts = null;
		}
		
		activeSprites = null;
	}
	
	/**
	 * Drops the nitro frames, map and background, clears the per-instance caches, asks Display2 to
	 * release its resources, then hints a GC; it always returns true.
	 */
	public boolean unloadAll() {
		this.parent2 = null;
		current = null;
		
		if (nitroFrames != null) {
			for (int i = 0; i < nitroFrames.length; i++) {
				nitroFrames[i] = null;
			}
			nitroFrames = null;
		}
		
		activeMap = null;
		backgroundImage2 = null;
		clearCaches();
		Display2.releaseAll();
		System.gc();
		return true;
	}
	
	// Runs one step of the staged level loading; returns true on the final step.
	public boolean isDone() {
		boolean wasLoading = false;
		System.gc();
		Sprite level = currentLevel();
		
		switch (this.loadStep) {
			case 0:
				Display2.setProgress(0);
				break;
			case 3:
				int actionState = getActionType();
				// Only action type 0 passes the level's animFrame as the variant; every other type
				// passes -1.
				int levelVariant = (actionState == 0 ? currentLevel().animFrame : -1);
				int height;
				
				// Bit 128 picks the map set with a 32768 world size; otherwise the interior set is
				// used with 65536 on each side.
				if ((clipFlags & 128) != 0) {
					height = 32768;
					int mapIndex = ((clipFlags & 15) - 1) * 2;
					activeMap.loadAssets(mapNames[mapIndex], mapNames[mapIndex], "iso_spr", levelVariant);
					fullWidth = 32768;
				} else {
					activeMap.loadAssets(spriteNames[((clipFlags & 15) - 1) * 3], "Int", "int_spr", levelVariant);
					fullWidth = 65536;
					height = 65536;
				}
				
				fullHeight = height;
				cameraYOffset = 0;
				cameraXSpeed = 0;
				// Cell size is the world size divided by the map's cell counts; 32768 across 64
				// cells gives 512.
				cellWidth = fullWidth / activeMap.animFrame2;
				cellHeight = fullHeight / activeMap.speed;
				Display2.setProgress(20);
				break;
			case 5:
				Display2.resetLevel();
				placeUnit(level);
				Display2.setProgress(40);
				break;
			case 7:
				this.parent2 = new Sprite(false, false, false, false, false, false, false, false, false, false);
				this.parent2.image = Display2.loadImage("dash.png");
				this.parent2.loadSpriteData("dash.dat");
				
				if ((clipFlags & 128) != 0) {
					this.focusSprite = new Sprite(false, false, false, false, false, false, false, false, false, false);
					this.focusSprite.loadFile("arrowsign.ani", "arrowsign.png", "arrowsign.dat");
					this.focusSprite.shiftOffsets(this.focusSprite.activeCount3 / 2, this.focusSprite.cellX);
					this.arrowSprite2 = new Sprite(this.focusSprite);
					this.arrowSprite2.setStateByName("arrow");
				}
				
				Display2.setProgress(50);
				break;
			case 9:
				buildTrackParts(level);
				Display2.setProgress(60);
				break;
			case 11:
				// Unit sprites are built only in modes 1 to 3 and only when a level exists.
				if ((mode == 1 || mode == 2 || mode == 3) && level != null) {
					createUnitSprites(level);
				}
				Display2.setProgress(70);
				break;
			case 13:
				// && binds tighter than ||, so mode 2 always gets the six wheels and mode 3 gets
				// them only when the action state is not 10.
				if (mode == 2 || mode == 3 && getActionState() != 10) {
					buildWheelSet(6);
				}
				Display2.setProgress(80);
				break;
			case 15:
				try {
					current = new Sprite(false, false, false, false, false, false, false, false, false, false);
					current.loadFile("nitro.ani", "nitro.png", "nitro.dat");
					current.shiftOffsets(current.activeCount3 / 2, current.cellX / 2);
					int i = 0;
					int length = current.children.length;
					nitroFrames = new Sprite[length];
					
					for (; i < length; i++) {
						nitroFrames[i] = new Sprite(current);
						nitroFrames[i].setStateByName(current.getChild(i).name);
					}
				} catch (Throwable e) {
					current = null;
					nitroFrames = null;
				}
				
				// The value from the dash sprite is the HUD height: the view below it is the
				// screen minus that height. With 240x320 and 40, viewHeight is 280, centerY is
				// 180, bottomY is 320 and stage is 210, which is seven eighths of the width.
				cameraX = this.parent2.getXOffset(16);
				viewWidth = Display2.screenWidth;
				viewHeight = Display2.screenHeight - 0 - cameraX;
				borderX = viewWidth >> 1;
				count = viewHeight >> 1;
				baseY = cameraX;
				bottomY = baseY + viewHeight;
				cursorX = 0 + borderX;
				centerY = baseY + count;
				stage = viewWidth - (viewWidth >> 3);
				Display2.setProgress(90);
				break;
			case 17:
				if (activeMap != null) {
					int overlay = debugOverlayMask;
					
					// The overlay is chosen from the level's cameraY2; in case 4 an offsetX other
					// than 1 or 2 keeps the previous mask, and case 7 or any unknown value turns
					// it off.
					switch (level.cameraY2) {
						case 2:
							overlay = 6;
							break;
						case 3:
							overlay = 10;
							break;
						case 4:
							if (level.offsetX == 1) {
								overlay = 10;
							} else if (level.offsetX == 2) {
								overlay = 11;
							}
							break;
						case 5:
							overlay = 3;
							break;
						case 6:
							overlay = 7;
							break;
						case 7:
						default:
							overlay = 0;
							break;
						case 8:
							overlay = 1;
							break;
						case 9:
							overlay = 2;
							break;
					}
					
					debugOverlayMask = overlay;
					if (debugOverlayMask != 0) {
						backgroundImage2 = Image.createImage(24, 24);
						// Places the 24x24 overlay one twenty-fourth in from the left and 24
						// pixels above the matching margin from the bottom; a width of 240 gives x
						// 10.
						backgroundX = 0 + viewWidth / 24;
						backgroundY = bottomY - viewHeight / 24 - 24;
						backgroundY += 0;
					}
				}
				
				startBattle();
				Display2.setProgress(100);
				break;
			case 19:
				wasLoading = true;
				break;
			default:
				break;
		}
		
		System.gc();
		// The step always advances, even on step 19, so calls after the last step fall to default
		// and return false.
		++this.loadStep;
		return wasLoading;
	}
	
	public void startLevel() {
		Display2.reset();
		this.accelerating = false;
		this.braking = false;
		this.collisionState = 0;
		this.alpha = 0;
		clearCaches();
		// Restarts with the already-loaded map (unpackFrames instead of loadAssets) and rebuilds
		// units, parts and wheels without progress updates.
		activeMap.unpackFrames();
		Sprite level = currentLevel();
		placeUnit(level);
		buildTrackParts(level);
		createUnitSprites(level);
		
		if (mode == 2 || mode == 3 && getActionState() != 10) {
			buildWheelSet(6);
		}
		
		Display2.configure(42, 1000);
		savedIndex = this.cursorIndex;
		startBattle();
		
		if (phase == 1) {
			introStep = 1;
		}
		
		// Sets the same 42 and 1000 just passed to Display2.configure.
		this.currentFrame = 42;
		this.maxPoints = 1000;
	}
	
	public void loadMenuAssets() {
		// instance, the logo and companion load only once, while bodySprite and the menu selection
		// are rebuilt on every call. A failed load nulls just its own sprite; the last two images
		// have no such guard.
		if (instance == null) {
			try {
				Image arrows = Display2.loadImage("arrows.png");
				instance = new Sprite(false, false, false, false, false, false, false, false, false, false);
				instance.image = arrows;
				instance.loadSpriteData("arrows.dat");
				instance.shiftOffsets(0, 0);
				instance.hasPath = false;
			} catch (Throwable e) {
				instance = null;
			}
		}
		
		if (Display2.logoImage == null) {
			Display2.logoImage = Display2.loadImage("logo.png");
		}
		
		if (companion == null) {
			companion = new Sprite(false, false, false, false, false, false, false, false, false, false);
			companion.image = Display2.loadImage("portraits.png");
			companion.loadSpriteData("portraits.dat");
			companion.shiftOffsets(companion.activeCount3 / 2, companion.cellX / 2);
		}
		
		try {
			bodySprite = new Sprite(false, false, false, false, false, false, false, false, false, false);
			loadPalette(Display2.paletteIndex);
			bodySprite.loadSpriteData("bs.dat");
		} catch (Throwable e) {
			bodySprite = null;
		}
		
		try {
			this.backgroundImage = Display2.loadImage("mback.png");
			this.focusSprite = new Sprite(false, false, false, false, false, false, false, false, false, false);
			Image selection = Display2.loadImage("msel.png");
			this.focusSprite.image = selection;
			this.focusSprite.loadSpriteData("msel.dat");
		} catch (Throwable e) {
			this.backgroundImage = null;
			this.focusSprite = null;
		}
		
		this.backdrop = Display2.loadImage("portraitsbackground.png");
		this.image = Display2.loadImage("newscaster.png");
	}
	
	public void loadSpriteData(String fileName) {
		DataInputStream stream;
		
		try {
			stream = Display2.openStream(fileName);
		} catch (Throwable e) {
			return;
		}
		
		try {
			// Header: frame count, frame height, then two unsigned bytes. Each frame takes 12
			// bytes: two shorts, two unsigned bytes (0 to 255 after & 255) and two shorts.
			this.alphaLevel = stream.readShort();
			this.frameHeight = stream.readShort();
			this.activeCount3 = stream.readByte() & 255;
			this.cellX = stream.readByte() & 255;
			this.edgeX = new short[this.alphaLevel];
			this.iconOffsetY = new short[this.alphaLevel];
			this.edgeY = new short[this.alphaLevel];
			this.edges = new short[this.alphaLevel];
			int i = 0;
			this.cellIndex = new short[this.alphaLevel];
			this.partYOffsets = new short[this.alphaLevel];
			
			for (; i < this.alphaLevel; i++) {
				this.edgeX[i] = stream.readShort();
				this.iconOffsetY[i] = stream.readShort();
				this.edgeY[i] = (short)(stream.readByte() & 255);
				this.edges[i] = (short)(stream.readByte() & 255);
				this.cellIndex[i] = stream.readShort();
				this.partYOffsets[i] = stream.readShort();
			}
		} catch (Throwable e) {
			try {
				stream.close();
			} catch (Throwable closeError) {
			}
			
			return;
		}
		
		try {
			stream.close();
		} catch (Throwable e) {
		}
	}
	
	public int readFrameSet(DataInputStream stream) {
		int result = -1;
		
		try {
			stream.readUTF();
			stream.readInt();
			this.activeCount3 = stream.readInt();
			stream.readInt();
			int entryCount = stream.readInt();
			
			// Buffers grow only when the new count exceeds the old one, so they can be longer than
			// cellX, which from here on is the number of valid entries.
			if (entryCount > this.cellX) {
				this.cacheB = new int[entryCount];
				this.entryNames = new String[entryCount];
				this.amounts = new int[entryCount];
				this.labels = new String[entryCount];
			}
			
			this.cellX = entryCount;
			
			for (int i = 0; i < this.cellX; i++) {
				this.cacheB[i] = stream.readInt();
				this.entryNames[i] = stream.readUTF();
				this.amounts[i] = stream.readInt();
				// Clearing the label first means a readUTF failure leaves this slot null rather
				// than holding the previous set's label.
				this.labels[i] = null;
				this.labels[i] = stream.readUTF();
			}
			
			result = entryCount;
		} catch (IOException e) {
			result = -1;
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
		
		return result;
	}
	
	public void buildTrackParts(Sprite level) {
		// Three followers of size 4 are made only when the level carries a start position;
		// otherwise any existing ones are kept.
		if (level.cacheB != null) {
			int i = 0;
			this.enemies = new PatrolUnit[3];
			
			for (; i < this.enemies.length; i++) {
				this.enemies[i] = new PatrolUnit(4);
			}
		}
		
		if (this.enemies != null) {
			// The first unit is placed at the level start, and the others follow it.
			this.enemies[0].setPosition(level.cacheB[0], level.cacheB[1], 0);
			
			for (int i = 0; i < this.enemies.length; i++) {
				if (i != 0) {
					this.enemies[i].follow(this.enemies[0], 0);
				}
				
				if (getActionState() == 0) {
					this.enemies[i].active = true;
				}
			}
			
			// Action state 9 adds a skid mark at the segment found for the level's currentFrame.
			if (getActionState() == 9) {
				int segment = findFirstAt(currentLevel().currentFrame);
				addSkidMark(true, 0, 40, getBaseY(segment, 0), getBaseX(segment, 0), 0);
			}
		}
	}
	
	public void buildWheelSet(int wheelCount) {
		if (wheelCount > 0) {
			int[][] stances;
			int stanceIndex;
			
			// Both branches compute the same index; bit 128 only decides which stance table
			// supplies the x,y pairs.
			if ((clipFlags & 128) != 0) {
				stanceIndex = (clipFlags & 15) - 1;
				stances = altStanceTable;
			} else {
				stanceIndex = (clipFlags & 15) - 1;
				stances = stanceTable;
			}
			
			int i = 0;
			int[] positions = stances[stanceIndex];
			this.lowerParts = new PatrolUnit[wheelCount];
			
			for (; i < this.lowerParts.length; i++) {
				this.lowerParts[i] = new PatrolUnit(3);
				// The first positionCount parts are placed at the table pairs and each later part
				// follows part i % positionCount; 6 wheels with 4 pairs place parts 0 to 3, then
				// part 4 follows 0 and part 5 follows 1.
				int positionCount = positions.length / 2;
				int slot = i % positionCount;
				
				if (i < positionCount) {
					this.lowerParts[i].setPosition(positions[slot * 2], positions[slot * 2 + 1], -1);
				} else {
					this.lowerParts[i].follow(this.lowerParts[slot], -1);
				}
			}
		}
	}
	
	public static int findNextLevel() {
		int firstRow = findFirstRow(1);
		int lastSegment = findLapSegment(countLapSegments());
		int lastExtra = -1;
		
		int row;
		// Rows directly after the last lap segment with kind 2 and subtype 4 extend the range, so
		// the end check below treats them as part of it.
		for (row = lastSegment + 1; row < actionTable.length && actionTable[row][0] == 2 && actionTable[row][1] == 4; ++row) {
			lastExtra = row;
		}
		
		if (lastExtra != -1) {
			lastSegment = lastExtra;
		}
		
		// Returns -1 at the table's end, the next row inside the range, the first row once the
		// current lap is at 100 percent, and otherwise the first row of the first lap whose level
		// has hasPath unset.
		if (battleFlag == actionTable.length - 1 || battleFlag == lastSegment) {
			return -1;
		} else if (battleFlag >= firstRow && battleFlag < lastSegment) {
			return battleFlag + 1;
		} else if (getLapPercent(currentLap) == 100) {
			return firstRow;
		} else {
			for (row = 1; row <= countLapSegments(); ++row) {
				if (!children2[actionTable[findLapSegment(row)][3]].hasPath) {
					return findFirstRow(row);
				}
			}
			
			return -1;
		}
	}
	
	public static int findStageSlot(int skip, boolean ignorePrefix) {
		int prefixStart = -1;
		int row = 0;
		
		// Finds the (skip + 1)-th row of kind 0 with column 2 set to -1; skip -1 starts the search
		// at currentKind and takes the first match.
		if (skip == -1) {
			row = currentKind;
		}
		
		for (; row < actionTable.length; ++row) {
			if (actionTable[row][0] == 0 && actionTable[row][2] == -1) {
				if (skip <= 0) {
					if (!ignorePrefix) {
						// Walks back over the kind 2 rows with subtype 1 or 5 just above the
						// match; the search index returns to prefix start, or to battleFlag + 1
						// when battleFlag is inside that span. With prefix rows 4 and 5, a match
						// at 6 and battleFlag 4, the result is 5.
						for (int prev = row - 1; prev >= 0 && actionTable[prev][0] == 2 && (actionTable[prev][1] == 1 || actionTable[prev][1] == 5); --prev) {
							prefixStart = prev;
						}
					}
					
					if (prefixStart != -1) {
						if (battleFlag >= prefixStart && battleFlag < row) {
							return battleFlag + 1;
						}
						
						return prefixStart;
					}
					
					return row;
				}
				
				--skip;
			}
		}
		
		return -1;
	}
	
	public static boolean canAdvanceStage() {
		boolean noneLeft = false;
		int nextRow = -1;
		
		// The early return skips the nextSegment call at the end.
		if (!prevSegment(false)) {
			return true;
		}
		
		// Scans forward for the first stage row whose level has hasPath unset; a kind 3 row stops
		// the scan with no stage, and the method returns true when none is found.
		for (int row = currentKind + 1; row < actionTable.length; ++row) {
			if (actionTable[row][0] == 0 && actionTable[row][2] == -1) {
				int levelIndex = actionTable[row][3];
				
				if (children2[levelIndex].hasPath) {
					continue;
				}
				
				int prev = row - 1;
				int prefixStart = -1;
				
				while (prev >= 0 && actionTable[prev][0] == 2 && (actionTable[prev][1] == 1 || actionTable[prev][1] == 5)) {
					prefixStart = prev;
					--prev;
				}
				
				if (prefixStart != -1) {
					if (battleFlag >= prefixStart) {
						if (battleFlag >= row) {
							nextRow = prefixStart;
						} else {
							nextRow = battleFlag + 1;
						}
					} else {
						nextRow = prefixStart;
					}
				} else {
					nextRow = row;
				}
				break;
			}
			
			if (actionTable[row][0] == 3) {
				nextRow = -1;
				break;
			}
		}
		
		if (nextRow == -1) {
			noneLeft = true;
		}
		
		nextSegment(false);
		return noneLeft;
	}
}
