/*
 * Keeps the active TileMap, its scale factors, the camera and a small minimap overlay as shared
 * static state, and wraps an LCDUI Graphics, a single Image or a grid of Image tiles as a drawing
 * target or source. loadSprites loads a level into map and sets scaleX/scaleY and unitX/unitY,
 * which every coordinate conversion relies on. map has to be set first, for example by the no-arg
 * constructor. centerCamera, followObject and stepTrack each compute cameraX/cameraY, clamp them
 * to the map and write map.offsetX/offsetY, which toTileX/toTileY subtract to turn map positions
 * into screen positions. setupOverlay picks the marker bits and creates the overlay, drawMinimap
 * paints into it, and drawHud blits it to the screen.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class MapCanvas
{
	/** Lookup tables mapping game state (1-4) to overlay/level names */
	private static final String[] spriteNames = {
		"la", "la_spr", "santafe", "santafe_spr",
		"batonrouge", "batonrouge_spr", "miami", "miami_spr" };
	/**
	 * loadSprites indexes this by ((state & 15) - 1) * 3, so low nibbles 1 to 5 read "LAtut",
	 * "LAint", "SFint", "BRint" and "FCint". The other two entries in each group of three are not
	 * read in this file. The iso names above use a stride of 2 instead, so state 0x82 reads
	 * "santafe".
	 */
	private static final String[] spriteKeys = {
		"LAtut", "LAtut", "LAint_spr", "LAint",
		"LAint", "LAint_spr", "SFint", "SFint",
		"LAint_spr", "BRint", "BRint", "LAint_spr",
		"FCint", "FCint", "LAint_spr"};

	/** Ids shown in turn as banners during the track animation */
	private static final int[] targetTypes = { 78, 79, 80, 326, 326 };

	/** Smoothed camera X offset (exponential filter) */
	private static int smoothX;

	/** Smoothed camera Y offset (exponential filter) */
	private static int smoothY;

	/** Index of the currently visited object for track animation */
	private static int targetIndex = -1;

	/** Current cell index within the target object's path */
	private static int stepIndex;

	/** Number of banners shown during the track animation */
	private static int collectedCount;

	/** Current X position on the track path */
	private static int trackX;

	/** Current Y position on the track path */
	private static int trackY;

	/** Saved external camera X override (when lockCamera is true) */
	public static int savedX;

	/** Saved external camera Y override (when lockCamera is true) */
	public static int savedY;

	/** When true, camera uses savedX/savedY instead of following player */
	public static boolean lockCamera;

	/** Current camera center X in pixels */
	public static int cameraX;

	/** Current camera center Y in pixels */
	public static int cameraY;

	/** Horizontal scale factor (65536 normally, 32768 for iso maps) */
	public static int scaleX;

	/** Vertical scale factor (65536 normally, 32768 for iso maps) */
	public static int scaleY;

	/** Horizontal scale per tile (scaleX / map.tileW) */
	public static int unitX = 1;

	/** Vertical scale per tile (scaleY / map.tileH) */
	public static int unitY = 1;

	/** The currently active tile map instance */
	public static TileMap map;

	/** Off-screen overlay canvas for minimap and markers */
	public static MapCanvas overlay;

	/** Overlay draw position X on screen */
	public static int overlayX;

	/** Overlay draw position Y on screen */
	public static int overlayY;

	/** Bit flags controlling which markers appear on the minimap overlay */
	public static int markerFlags;
	/**
	 * Set only by the Graphics constructor, so canvases built from an Image or a tile grid have
	 * none. Every drawing method calls through it directly, so draw only on a canvas from that
	 * constructor or from createCanvas.
	 */
	private Graphics graphics;
	/**
	 * Single-image form, used as a source by drawImage and drawRegion. It is null for tiled
	 * canvases.
	 */
	public Image image;
	/**
	 * Row-major grid, tiles[row][col], used when image is null. loadImage gives every row the same
	 * column count.
	 */
	public Image tiles[][];

	/**
	 * Returns a new two-element screen point for a position in scaled map units, using the current
	 * camera offset.
	 */
	static public int[] toTilePoint(int px, int py)
	{
		return new int[]{ toTileX(px), toTileY(py) };
	}

	final public static TileMap getMap()
	{
		return map;
	}

	/**
	 * Image.getGraphics works only on mutable images such as those from createBlank. MIDP throws
	 * IllegalStateException for immutable ones such as fromBytes results.
	 */
	public MapCanvas createCanvas()
	{
		return new MapCanvas(image.getGraphics());
	}

	public static MapCanvas fromBytes(byte data[], int offset, int length)
	{
		return new MapCanvas(Image.createImage(data, offset, length));
	}

	public static MapCanvas createBlank(int width, int height)
	{
		return new MapCanvas(Image.createImage(width, height));
	}

	public MapCanvas(Graphics g)
	{
		graphics = g;
	}

	private MapCanvas(Image image)
	{
		this.image = image;
	}

	private MapCanvas(Image[][] images)
	{
		tiles = images;
	}

	/**
	 * Replaces the shared static map on every call. The instance itself has no graphics, image or
	 * tiles.
	 */
	public MapCanvas()
	{
		map = new TileMap();
	}

	/**
	 * A targetIndex of -1 makes the next stepTrack search for the track object again and restart
	 * it from its first cell.
	 */
	public static void resetTrack()
	{
		targetIndex  = -1;
		stepIndex = 0;
		collectedCount = 0;
		trackX  = 0;
		trackY  = 0;
	}

	/**
	 * Afterwards the methods that test map do nothing, but conversions such as toTileX read map
	 * without a check, so they need a map loaded again.
	 */
	final public static void releaseMap()
	{
		map = null;
		overlay = null;
	}

	/**
	 * Scaled units are map pixels times scaleX. With scaleX 65536 the int product leaves range
	 * once |x| reaches 32768.
	 */
	public static int toScaledX(int x)
	{
		return x * scaleX;
	}

	public static int toScaledY(int y)
	{
		return y * scaleY;
	}

	public static int toPixelX(int x)
	{
		return x * unitX;
	}

	public static int toPixelY(int y)
	{
		return y * unitY;
	}

	/**
	 * Integer division truncates toward zero, so this only reverses toPixelY for exact multiples
	 * of unitY.
	 */
	public static int toUnitY(int y)
	{
		return y / unitY;
	}

	public static int toUnitX(int x)
	{
		return x / unitX;
	}

	/**
	 * Gives a screen X. For example, with unitX 4096, x = 409600 is map pixel 100, and with
	 * offsetX 40 it lands at screen column 60.
	 */
	public static int toTileX(int x)
	{
		return x / unitX - map.offsetX;
	}

	public static int toTileY(int y)
	{
		// Adds hudHeight so map row 0 at the camera top is drawn below the HUD strip.
		return y / unitY - map.offsetY + LookupTables.hudHeight;
	}

	/**
	 * A cellX of -2 selects a trail point instead of a cell centre, as in getPixelX.
	 */
	public static int getScreenX(int cellX, int cellY)
	{
		return toTileX(getPixelX(cellX, cellY));
	}

	public static int getScreenY(int cellX, int cellY)
	{
		return toTileY(getPixelY(cellX, cellY));
	}

	public void setColor(int colorValue)
	{
		graphics.setColor(colorValue);
	}

	public void setColorRgb(int r, int g, int b)
	{
		graphics.setColor(r, g, b);
	}

	/**
	 * Reads only src.image, so tiled sources go through drawImage instead.
	 */
	public void drawRegion(MapCanvas src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor)
	{
		graphics.drawRegion(src.image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
	}

	public void drawText(String text, int x, int y, int anchor)
	{
		graphics.drawString(text, x, y, anchor);
	}

	public void setClip(int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}

	public void drawRect(int x, int y, int width, int height)
	{
		graphics.drawRect(x, y, width, height);
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	public void fillRect(int x, int y, int width, int height)
	{
		graphics.fillRect(x, y, width, height);
	}

	public void translate(int x, int y)
	{
		graphics.translate(x, y);
	}

	/**
	 * Compute the height of the canvas, whether it uses a single image
	 * or a tiled array.
	 */
	public int getHeight2()
	{
		// For a tile grid, sums the height of the first tile in each row, and rows whose first
		// tile is null add nothing. For example, three rows of 64-pixel tiles give 192.
		int totalHeight = 0;

		if (image == null) {
			if (tiles != null) {
				for (int row = 0; row < tiles.length; row++) {
					if (tiles[row][0] != null) {
						totalHeight += tiles[row][0].getHeight();
					}
				}
				return totalHeight;
			}
			return 0;
		}
		return image.getHeight();
	}

	/**
	 * Compute the width of the canvas, whether it uses a single image
	 * or a tiled array.
	 */
	public int getWidth2()
	{
		// For a tile grid, sums only row 0's widths and relies on all rows being equally wide. It
		// returns 0 when row 0 is null.
		int totalWidth = 0;

		if (image == null) {
			if (tiles != null && tiles[0] != null) {
				for (int col = 0; col < tiles[0].length; col++) {
					totalWidth += tiles[0][col].getWidth();
				}
				return totalWidth;
			}
			return 0;
		}
		return image.getWidth();
	}

	public static MapCanvas loadImage(String name) throws IOException
	{
		// Tries the plain name first. If that fails, it loads a tile grid named by inserting row
		// then column digits before the extension. For "map.png" that means map00.png, map01.png
		// and so on for row 0, then map10.png, map11.png and so on. The name needs a '.', or
		// substring throws in the fallback.
		MapCanvas img = null;

		// Try loading as single image
		try {
			Image image = BoundedInputStream.loadImage(name);
			img = new MapCanvas(image);
		} catch (IOException ex) {
			img = null;
		}
		if (img == null) {
			Vector rows    = new Vector();
			Vector columns = new Vector();
			int    colCount;
			int    rowIdx;
			colCount = 0;
			try {
				// Loads row 0 until a load fails, and the column count it reaches fixes the width
				// of every later row. The 0 is appended as text because the left operand is
				// already a String.
				for ( ; ; ) {
					columns.addElement(BoundedInputStream.loadImage(
						name.substring(0, name.lastIndexOf('.')) + 0 + colCount + 
						name.substring(name.lastIndexOf('.'))));
					colCount++;
				}
			} catch (IOException ex) {
				// If row 0 has no tiles at all, neither form exists and the failure is reported as
				// an IOException.
				if (colCount > 0) {
					rowIdx = 1;
					rows.addElement(columns);
					try {
						// Each further row must load all colCount tiles. The first row with a
						// missing tile ends the grid, and its partial Vector is never added.
						for ( ; ; ) {
							columns = new Vector();

							for (int c = 0; c < colCount; c++) {
								columns.addElement(BoundedInputStream.loadImage(
									name.substring(0, name.lastIndexOf('.')) + rowIdx + c + 
									name.substring(name.lastIndexOf('.'))));
							}
							rows.addElement(columns);
							rowIdx++;
						}
					} catch (IOException ex2) {
						// Copies the Vectors into a plain array. Every row stored here is
						// complete, because partial rows were dropped above.
						Image[][] tiles = new Image[rows.size()][];

						for (int r = 0; r < rows.size(); r++) {
							int c = 0;
							columns = (Vector)rows.elementAt(r);
							tiles[r] = new Image[columns.size()];

							for (; c < columns.size(); c++) {
								tiles[r][c] = (Image)columns.elementAt(c);
							}
						}
						return new MapCanvas(tiles);
					}
				} else {
					throw new IOException("Can not load image " + name);
				}
			}
		}
		// Reached only when the single image loaded, since the tiled path returns or throws inside
		// the catch.
		return img;
	}

	/**
	 * px and py are scaled map units, and radius is in screen pixels. The upper screen limit is
	 * LookupTables.baseLine rather than 0.
	 */
	public static boolean isVisible(int px, int py, int radius)
	{
		int screenX = toTileX(px);
		int screenY = toTileY(py);

		if (screenX + radius >= 0 &&
			screenX - radius < GameCanvas.canvasWidth  &&
			screenY + radius >= LookupTables.baseLine                  &&
			screenY - radius < GameCanvas.canvasHeight) {
			return true;
		}
		return false;
	}

	public final static void updateMap()
	{
		if (map != null) {
			map.update(true, false);
		}
	}

	public final static void renderMap(MapCanvas canvas)
	{
		if (map != null) {
			map.draw(canvas);
		}
	}

	public final static int getObjectCount(int objectType)
	{
		// A type of -1 is treated as absent and counts as zero.
		if (map != null && objectType != -1) {
			return map.countAt(objectType);
		}
		return 0;
	}

	public final static int findObject(int objectType)
	{
		if (map != null) {
			return map.findObject(objectType);
		}
		return -1;
	}

	/**
	 * A cellX of -2 is a sentinel returning trail point cellY without unitY scaling. Otherwise the
	 * cell centre in map pixels is scaled to map units.
	 */
	public final static int getPixelY(int cellX, int cellY)
	{
		if (cellX == -2) {
			return map.trailY(cellY);
		}
		return map.cellCenterY(cellX, cellY) * unitY;
	}

	public final static int getPixelX(int cellX, int cellY)
	{
		if (cellX == -2) {
			return map.trailX(cellY);
		}
		return map.cellCenterX(cellX, cellY) * unitX;
	}

	/**
	 * Look up the map value at a pixel position, using the block
	 * lookup when blocks are active and the palette lookup otherwise.
	 */
	public final static int mapToScreen(int x, int y)
	{
		// Converts scaled units to map pixels and reads the block lookup or the palette lookup,
		// depending on map.useBlocks.
		int tx = x / unitX;
		int ty = y / unitY;

		if (!map.useBlocks) {
			return map.paletteAt(tx, ty);
		}
		return map.blockPaletteAt(tx, ty);
	}

	private static void drawMarker(MapCanvas canvas, int cellX, int cellY, boolean circle)
	{
		// The minimap window is 20 by 20 tiles, 0 to 19 on each axis, with its centre at (10,10).
		// Inside it the marker is a 2 by 2 square.
		if (cellX >= 0 && cellY >= 0 && cellX <= 19 && cellY <= 19) {
			canvas.fillRect(cellX, cellY, 2, 2);
		} else {
			// Off-window targets get a 5 by 5 circle pushed toward them from the centre and pinned
			// near the border. A target far to the right clamps ex to 19 and then 17. Without
			// circle, off-window markers are not drawn.
			if (circle) {
				int[] v = { cellX - 10, cellY - 10 };
				GameMath.normalize(v);
				GameMath.scale(v, 24);
				(new int[][]{ v })[0][0] >>= 8;
				(new int[][]{ v })[0][1] >>= 8;
				// The two statements above wrap v in a throwaway outer array, so the shifts act on
				// v itself, and examountFactor is that same array.
				int[] examountFactor = v;
				int ex = examountFactor[0] + 10;
				int ey = examountFactor[1] + 10;
				ex = GameMath.clamp(ex, 0, 19) - 2;
				ey = GameMath.clamp(ey, 0, 19) - 2;
				canvas.graphics.fillArc(ex, ey, 5, 5, 0, 360);
			}
		}
	}

	//-------------------------------------------------------------------------
	//  drawHud() -- Draw the map background, bottom bar and overlay
	//-------------------------------------------------------------------------

	public final static void drawHud(MapCanvas canvas, boolean config)
	{
		if (map != null) {
			TileMap.drawBackground(canvas);
			canvas.setColor(0x000000);
			// Blacks out a 32-pixel strip along the bottom of the screen. The overlay is drawn
			// only when config is set.
			canvas.fillRect(0, GameCanvas.canvasHeight - 32, GameCanvas.canvasWidth, 32);

			if (config && overlay != null) {
				canvas.drawImage(overlay, overlayX, overlayY, 0);
			}
		}
	}

	public final static void setupOverlay(MenuScreen game)
	{
		if (map != null) {
			// Marker bits: 1 marks the current item's object, 2 the behavior actors, 4 every
			// active spawn actor and 8 only the first spawn actor. For example, 6 maps to 7, which
			// is 1|2|4.
			switch (game.scrollOffset) {
			case 9: // '\t'
				markerFlags = 2;
				break;

			case 8: // '\b'
				markerFlags = 1;
				break;

			case 3: // '\003'
				markerFlags = 10;
				break;

			case 4: // '\004'
				// With maxTextWidth other than 1 or 2 there is no default case, so markerFlags
				// keeps its previous value.
				switch (game.maxTextWidth) {
				case 1: // '\001'
					markerFlags = 10;
					break;

				case 2: // '\002'
					markerFlags = 11;
					break;
				}
				break;

			case 5: // '\005'
				markerFlags = 3;
				break;

			case 6: // '\006'
				markerFlags = 7;
				break;

			case 2: // '\002'
				markerFlags = 6;
				break;

			default:
				markerFlags = 0;
				break;
			}
			// With no bits set, no new overlay is made and overlay keeps what it held before.
			if (markerFlags != 0) {
				overlay = MapCanvas.createBlank(26, 26);
				// A 26-pixel overlay is placed from the right edge. For example, activeCount 240
				// gives 240 - 9 - 26 = 205. overlayY is shifted down 32 pixels.
				overlayX = 0 + (LookupTables.activeCount - LookupTables.activeCount / 26) - 26;
				overlayY = LookupTables.gridWidth - LookupTables.bufferLength / 26 - 26;
				overlayY += 32;
			}
		}
	}

	//-------------------------------------------------------------------------
	//  loadSprites() -- Load the map for a level and set the scale factors
	//-------------------------------------------------------------------------

	public final static void loadSprites(int state, int param)
	{
		int scale = 65536;

		// Bit 0x80 selects an iso map at half scale on both axes. The low nibble must be 1 to 4
		// for iso maps and 1 to 5 otherwise, or the index leaves the table.
		if ((state & 0x80) != 0) {
			int nameIndex = ((state & 15) - 1) * 2;
			scale = 32768;
			map.load(spriteNames[nameIndex], spriteNames[nameIndex], "iso_spr", param);
			scaleX = 32768;
		} else {
			int keyIndex = ((state & 15) - 1) * 3;
			map.load(spriteKeys[keyIndex], "Int", "int_spr", param);
			scaleX = 65536;
		}
		scaleY = scale;
		// Clearing the lookahead stops the camera from carrying a lead over from the previous
		// level.
		smoothX = 0;
		smoothY = 0;
		// unitX is scaled units per map pixel. For example, 65536 / 16 = 4096.
		unitX = scaleX / map.tileW;
		unitY = scaleY / map.tileH;
	}

	//-------------------------------------------------------------------------
	//  traceRoute() -- Sample map tiles along the line between two points
	//-------------------------------------------------------------------------

	public final static int[] traceRoute(int x1, int y1, int x2, int y2)
	{
		// Returns triples of (tile value, x, y) in map pixels. Sampling starts at the second point
		// and steps one tile along the longer axis toward the first. Two extra steps reach or pass
		// the first point.
		int tileX1 = x1 / unitX;
		int tileY1 = y1 / unitY;
		int tileX2 = x2 / unitX;
		int tileY2 = y2 / unitY;
		int[] path = null;
		int deltaX = tileX1 - tileX2;
		int absDX  = GameMath.abs(deltaX);
		int deltaY = tileY1 - tileY2;
		int absDY  = GameMath.abs(deltaY);

		// When both points are within half a tile on each axis, only the first point is sampled.
		if (absDX < map.tileW / 2 && absDY < map.tileH / 2) {
			path = new int[3];
			path[0] = map.useBlocks
				? map.blockTileAt(tileX1, tileY1) : map.rawTileAt(tileX1, tileY1);
			path[1] = tileX1;
			path[2] = tileY1;
		} else if (absDX >= absDY) {
			// Example with tileW 16 and x from 20 to 100: absDX 80 gives 7 steps at x 20, 36, ...,
			// 116.
			int steps   = absDX / map.tileW + 2;
			path = new int[steps * 3];

			for (int i = 0; i < steps; i++) {
				if (!map.useBlocks) {
					path[i * 3] = map.rawTileAt(tileX2, tileY2);
				} else {
					path[i * 3] = map.blockTileAt(tileX2, tileY2);
				}
				path[i * 3 + 1] = tileX2;
				path[i * 3 + 2] = tileY2;
				tileX2 += deltaX < 0 ? -map.tileW : map.tileW;
				// The minor axis moves by the slope per tile step. absDX is never 0 here, because
				// absDX >= absDY and the short-distance case has already returned.
				tileY2 += deltaY * map.tileW / absDX;
			}
		} else {
			// The vertical case mirrors the horizontal one. absDY is at least 1 here because it
			// exceeds absDX.
			int steps   = absDY / map.tileH + 2;
			path = new int[steps * 3];

			for (int i = 0; i < steps; i++) {
				if (map.useBlocks) {
					path[i * 3] = map.blockTileAt(tileX2, tileY2);
				} else {
					path[i * 3] = map.rawTileAt(tileX2, tileY2);
				}
				path[i * 3 + 1] = tileX2;
				path[i * 3 + 2] = tileY2;
				tileY2 += deltaY < 0 ? -map.tileH : map.tileH;
				// Integer division truncates the per-step slope, so the minor axis can drift short
				// over long routes.
				tileX2 += deltaX * map.tileH / absDY;
			}
		}
		return path;
	}

	public void drawImage(MapCanvas lockImg, int x, int y, int anchor)
	{
		if (lockImg.image != null) {
			graphics.drawImage(lockImg.image, x, y, anchor);
			return;
		} else if (lockImg.tiles != null && lockImg.tiles[0] != null) {
			// Tile grids cannot use Graphics anchoring, so MIDP anchor bits are applied by hand:
			// HCENTER 1, RIGHT 8, VCENTER 2, and BASELINE 64 or BOTTOM 32. LEFT and TOP need no
			// shift.
			if ((anchor & 0x1) == 1) {
				x -= lockImg.getWidth2() / 2;
			}
			if ((anchor & 0x8) == 8) {
				x -= lockImg.getWidth2();
			}
			if ((anchor & 0x2) == 2) {
				y -= lockImg.getHeight2() / 2;
			}
			if ((anchor & 0x40) == 64 || (anchor & 0x20) == 32) {
				y -= lockImg.getHeight2();
			}
			// Draws each row left to right, then moves down by the height of that row's last tile.
			for (int lockIndex = 0; lockIndex < lockImg.tiles.length; lockIndex++) {
				int i = 0;
				int xpos = x;

				for (; i < lockImg.tiles[lockIndex].length; i++) {
					graphics.drawImage(lockImg.tiles[lockIndex][i], xpos, y, Graphics.TOP | Graphics.LEFT);
					xpos += lockImg.tiles[lockIndex][i].getWidth();
				}
				y += lockImg.tiles[lockIndex][i - 1].getHeight();
			}
		}
	}

	public final static void drawMinimap(HitCounterSprite cop, Actor[] behaviors, Actor[] spawnParams)
	{
		if (map != null && overlay != null) {
			boolean isBlue;

			// Bit 256 in the game flags decides whether the circle form of off-window markers is
			// used and whether the red background applies.
			if ((GameCanvas.getFlags() & 256) != 0) {
				isBlue = false;
			} else {
				isBlue = true;
			}
			// Below 100 coins, except in state 9, the background becomes a gauge whose filled part
			// grows with the coin count.
			boolean isGray = LookupTables.coinCount < 100 && LookupTables.currentState() != 9;
			MapCanvas canvas = overlay.createCanvas();
			// createCanvas gives a fresh Graphics, and undoing its translation makes later
			// coordinates start at the overlay's top-left.
			canvas.translate(-canvas.graphics.getTranslateX(), -canvas.graphics.getTranslateY());
			canvas.setColor(15790320);
			int rectX = 0;
			int rectY = 0;
			int rectW;
			int rectH;

			// Full form: a 24 by 24 fill inside the 1-pixel border, red when isBlue is set and
			// itemCursor is 1 or 2.
			if (!isGray) {
				rectW = 26;
				rectH = 26;

				if (isBlue && (LookupTables.itemCursor == 1 || LookupTables.itemCursor == 2)) {
					canvas.setColor(16711680);
				}
				rectX = 1;
				rectY = 1;
				rectW -= 2;
				rectH -= 2;
			} else {
				// Filled part grows from the bottom with the coin count
				rectH = 26 * LookupTables.coinCount / 100;
				// For example, 50 coins gives rectH 13, so rows 0 to 12 keep the light colour and
				// rows 13 to 25 get the fill colour. Here red does not depend on isBlue.
				canvas.fillRect(rectX, rectY, 26, 26 - rectH);

				if (LookupTables.itemCursor == 1 || LookupTables.itemCursor == 2) {
					canvas.setColor(16711680);
				}
				rectW = 26;
				rectY = 26 - rectH;
			}
			canvas.fillRect(rectX, rectY, rectW, rectH);
			canvas.setColor(0);
			canvas.drawRect(0, 0, 25, 25);
			// Scaled units divided by unitX give map pixels, and dividing by tileW gives tiles.
			// camX is tileX - 10, so the player is always at local (10,10).
			int tileX  = cop.getX() / unitX / map.tileW;
			int camX = tileX - 10;
			int localX  = tileX - camX;
			int tileY  = cop.getY() / unitY / map.tileH;
			int camY = tileY - 10;
			int localY  = tileY - camY;
			map.drawFog(canvas, camX, camY);
			canvas.setColor(16728160);
			canvas.fillRect(localX, localY, 2, 2);

			// Draw the marker for the current item's object
			if ((markerFlags & 1) != 0) {
				// Targets the first object instance whose hit flag is clear. With no hitFlags
				// array, that is instance 0.
				int objectId = findObject(LookupTables.currentItem().objectType);

				if (objectId != -1) {
					int idx = 0;
					if (cop.hitFlags != null) {
						for (; idx < cop.hitFlags.length && cop.hitFlags[idx]; idx++) {
							;
						}
					}
					if (idx < getObjectCount(objectId)) {
						// objectW and objectH are used here as tile coordinates and are made local
						// by subtracting the window origin.
						int markerX  = map.objectW(objectId, idx) - camX;
						int markerY = map.objectH(objectId, idx) - camY;
						canvas.setColor(16777024);
						drawMarker(canvas, markerX, markerY, isBlue);
					}
				}
			}
			// Actor markers are skipped while the gauge form is shown. Their colour follows flag
			// bit 9.
			if ((markerFlags & 2) != 0 && !isGray) {
				if (behaviors != null) {
					for (int actorIndex = 0; actorIndex < behaviors.length; actorIndex++) {
						int colorValue = (GameCanvas.getFlags() >> 9 & 1) != 0 ? 16728160 : 4227327;
						canvas.setColor(colorValue);
						int actorX = behaviors[actorIndex].getX() / unitX / map.tileW - camX;
						int actorY = behaviors[actorIndex].getY() / unitY / map.tileH - camY;
						drawMarker(canvas, actorX, actorY, false);
					}
				}
			}
			if ((markerFlags & 4) != 0) {
				if (spawnParams != null) {
					int l1 = 0;
					canvas.setColor(4259648);

					for (; l1 < spawnParams.length; l1++) {
						// Inactive spawn actors get no marker.
						if (spawnParams[l1].isActive()) {
							int spawnX = spawnParams[l1].getX() / unitX / map.tileW - camX;
							int spawnY = spawnParams[l1].getY() / unitY / map.tileH - camY;
							drawMarker(canvas, spawnX, spawnY, false);
						}
					}
				}
			}
			// Only the first spawn actor is marked.
			if ((markerFlags & 8) != 0 && spawnParams != null && spawnParams.length != 0) {
				int spawnX = spawnParams[0].getX() / unitX / map.tileW - camX;
				int spawnY = spawnParams[0].getY() / unitY / map.tileH - camY;
				canvas.setColor(4259648);
				drawMarker(canvas, spawnX, spawnY, isBlue);
			}
		}
	}

	//-------------------------------------------------------------------------
	//  centerCamera() -- Smoothly center the camera on a sprite
	//-------------------------------------------------------------------------

	public final static void centerCamera(GameSprite cop, boolean immediate)
	{
		if (map != null) {
			if (!lockCamera) {
				// Lookahead reaches 33% of activeCount and bufferLength at full speed. The camera
				// sits at half those values on screen, and the clamp keeps the view inside the
				// map.
				int halfOffX  = LookupTables.activeCount * 33 / 100;
				int halfOffY  = LookupTables.bufferLength * 33 / 100;
				int maxLookX  = LookupTables.activeCount * 50 / 100;
				int maxLookY  = LookupTables.bufferLength * 50 / 100;
				int maxX = LookupTables.activeCount - maxLookX;
				int maxY = LookupTables.bufferLength - maxLookY;
				int cx = cop.getX();
				int cy = cop.getY();
				int lookX, lookY;

				if (!immediate) {
					// Speed is capped at 3000 so the lookahead cannot grow past its 33% limit.
					int speed = cop.speed;
					if (speed > 3000) {
						speed = 3000;
					}
					int lx  = cop.velocity[0] * speed * halfOffX;
					int ly  = cop.velocity[1] * speed * halfOffY;
					lookX = lx / 3000 >> 8;
					// Each call closes a quarter of the gap. For example, a target of 40 from 0
					// gives 10, then 17.
					smoothX  += (lookX - smoothX) >> 2;
					lookY = ly / 3000 >> 8;
					smoothY  += (lookY - smoothY) >> 2;
				} else {
					smoothY = lookY = 0;
					smoothX  = lookX = 0;
				}
				// Example: activeCount 240 gives maxLookX 120 and maxX 120. With pixelWidth 1000,
				// cameraX is clamped to 120 to 879 and offsetX to 0 to 759.
				cameraX = cx / unitX + smoothX;
				cameraY = cy / unitY + smoothY;
				if (cameraX < maxLookX) {
					cameraX = maxLookX;
				}
				if (cameraX > map.pixelWidth - 1 - maxX) {
					cameraX = map.pixelWidth - 1 - maxX;
				}
				if (cameraY < maxLookY) {
					cameraY = maxLookY;
				}
				if (cameraY > map.pixelHeight - 1 - maxY) {
					cameraY = map.pixelHeight - 1 - maxY;
				}
				map.offsetX = cameraX - maxLookX;
				map.offsetY = cameraY - maxLookY;
			} else {
				// When locked, savedX and savedY are used directly as offsets, not as centres.
				map.offsetX = savedX;
				map.offsetY = savedY;
			}
			return;
		}
	}

	//-------------------------------------------------------------------------
	//  followObject() -- Center camera on a specific map object
	//-------------------------------------------------------------------------

	public final static void followObject(int objectType, int objectIndex)
	{
		// There is no null check, so map must be loaded. If the object type is missing, the camera
		// is left unchanged.
		int i = map.findObject(objectType);
		if (i != -1) {
			cameraX = map.cellCenterX(i, objectIndex);
			cameraY = map.cellCenterY(i, objectIndex);
			// colorCode and depth serve as the camera's screen margins. The upper bounds also keep
			// one tile clear of the right and bottom edges.
			if (cameraX < LookupTables.colorCode) {
				cameraX = LookupTables.colorCode;
			}
			if (cameraX > map.pixelWidth - map.tileW - 1 - LookupTables.colorCode) {
				cameraX = map.pixelWidth - map.tileW - 1 - LookupTables.colorCode;
			}
			if (cameraY < LookupTables.depth) {
				cameraY = LookupTables.depth;
			}
			if (cameraY > map.pixelHeight - map.tileH - 1 - LookupTables.depth) {
				cameraY = map.pixelHeight - map.tileH - 1 - LookupTables.depth;
			}
			map.offsetX = cameraX - LookupTables.colorCode;
			map.offsetY = cameraY - LookupTables.depth;
		}
	}

	//-------------------------------------------------------------------------
	//  stepTrack() -- Advance the camera along the track path by one frame
	//-------------------------------------------------------------------------

	public final static boolean stepTrack()
	{
		// Returns true when the track is done or there is no type-80 object. Each call moves at
		// most one step, and while paused only the camera clamp runs.
		int speed;
		int v[];

		v = new int[2];
		if (map != null) {
			if (targetIndex != -1) {
				if (!GameCanvas.isPaused()) {
					// Each cell of the object is one waypoint, in index order.
					if (stepIndex >= map.countAt(targetIndex)) {
						return true;
					}
					int s = map.cellCenterFlags(targetIndex, stepIndex);
					// Flag bit 2 makes the track jump straight to this waypoint instead of
					// travelling to it.
					if ((s & 0x2) != 0) {
						trackX = map.cellCenterX(targetIndex, stepIndex);
						trackY = map.cellCenterY(targetIndex, stepIndex);
					}
					// Pixels per frame scale with tile height and frame time. For example, tileH
					// 16 and timeScale 50 give 11.
					speed = (14 * map.tileH * GameCanvas.getTimeScale()) / 1000;
					v[0] = map.cellCenterX(targetIndex, stepIndex) - trackX;
					v[1] = map.cellCenterY(targetIndex, stepIndex) - trackY;
					// A waypoint counts as reached when it lies within one step, compared as
					// squared distances to avoid a square root.
					if (v[0] * v[0] + v[1] * v[1] < speed * speed) {
						// Flag bit 1 snaps to the waypoint and shows the next banner from
						// targetTypes, so at most five waypoints may carry it.
						if ((s & 0x1) != 0) {
							trackX = map.cellCenterX( targetIndex, stepIndex);
							trackY = map.cellCenterY( targetIndex, stepIndex);
							int bannerX = LookupTables.activeCount >> 5;
							int bannerWidth = LookupTables.activeCount - (bannerX << 1);
							int bannerY = LookupTables.baseLine + (LookupTables.bufferLength >> 4);

							if (MenuScreen.portraitSprite != null) {
								// When a portrait sprite exists, the text starts one pixel past
								// its first frame's width.
								int iconOffset = MenuScreen.portraitSprite.getFrameWidth(0) + 1;
								GameCanvas.showBannerWithLayout(GameCanvas.getSoundId( targetTypes[collectedCount]),
									bannerX, bannerY, bannerWidth, 1, iconOffset, 0, bannerWidth - iconOffset, 2000);
								GameCanvas.setBannerMode(1, 0, 0);
							} else {
								GameCanvas.showBanner( GameCanvas.getSoundId(targetTypes[collectedCount]), bannerX, bannerY, bannerWidth, 2000);
							}
							collectedCount++;
						}
						stepIndex++;
					} else {
						GameMath.normalize(v);
						// Moves by speed along the normalized direction. The shift by 8 matches
						// the same scaling in drawMarker.
						trackX += (v[0] * speed >> 8);
						trackY += (v[1] * speed >> 8);
					}
				}
			} else {
				// The first call only sets up waypoint 0 and returns false, so movement begins on
				// the next call.
				targetIndex = map.findObject(80);
				if (targetIndex == -1) {
					return true;
				}
				stepIndex = 0;
				collectedCount = 0;
				trackX = map.cellCenterX(targetIndex, 0);
				trackY = map.cellCenterY(targetIndex, 0);
			}
			// Clamps the camera with the same margins as followObject.
			cameraX = trackX;
			cameraY = trackY;
			if (cameraX < LookupTables.colorCode) {
				cameraX = LookupTables.colorCode;
			}
			if (cameraX > map.pixelWidth - map.tileW - 1 - LookupTables.colorCode) {
				cameraX = map.pixelWidth - map.tileW - 1 - LookupTables.colorCode;
			}
			if (cameraY < LookupTables.depth) {
				cameraY = LookupTables.depth;
			}
			if (cameraY > map.pixelHeight - map.tileH - 1 - LookupTables.depth) {
				cameraY = map.pixelHeight - map.tileH - 1 - LookupTables.depth;
			}
			map.offsetX = cameraX - LookupTables.colorCode;
			map.offsetY = cameraY - LookupTables.depth;
		}
		return false;
	}
}
