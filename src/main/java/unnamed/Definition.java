/*
 * Holds every menu screen of the game as a table of packed int rows and drives those screens: it
 * builds the rows, reacts to keys, runs menu commands and paints the current screen. The
 * no-argument constructor fills items so that each row's index is its screen id. goTo rebuilds the
 * rows that depend on game progress by pointing count back at that index before calling the
 * matching build method. On each tick, handleInput reads keys and passes a cell's command to goTo:
 * values below 500 open a screen, 500 does nothing, and larger values run handleCommand.
 * drawScreen then paints whatever screenId, selected, slot and cursorRow now hold, and the other
 * constructors create lighter instances whose fields GameScreen reads and writes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Definition {
	
	/**
	 * One row per screen, indexed by screen id. Slots 0 and 1 hold cell -1 and cell -2, slot 2 the
	 * header text id, slot 3 the footer text id, slot 4 the flag bits, and slots from 5 onward the
	 * packed list items. The four-argument constructor instead uses this array for up to five
	 * entries stored by addEntry.
	 */
	public int[][] items;
	/**
	 * Staging buffer for the row being built. The first five slots mirror a row's fixed part and
	 * later slots hold items added with addCell, so the 25 slots of the menu instance allow 20
	 * items; commitRow copies out only 5 + columnCount of them.
	 */
	public int[] cellData;
	/**
	 * count is the row index commitRow writes next; columnCount counts the items staged since the
	 * last commitRow; screenId is the row now shown, and handleInput and drawScreen do nothing
	 * while it is -1.
	 */
	public int count, columnCount, screenId;
	/**
	 * prices gives the cost for each GameScreen.gameSpeed, charged by command 542; percents holds
	 * the twelve bar values that screen 36 reads as percents[level * 3 + bar].
	 */
	public int[] prices, percents;
	public boolean cleared;
	/**
	 * On the menu instance, the level picked for purchase on screen 37, or -1 when none is
	 * pending; entries of GameScreen.definitions use the same field and have it reset to 0.
	 */
	public int savedScreen;
	/**
	 * offset counts the entries stored by addEntry and also serves as the left x of labels on rows
	 * with flag 128; lastCommand is the last code handleCommand finished; savedSelect keeps the
	 * rating chosen with command 554 for the text of screen 49; itemTotal is the number of
	 * selectable items on the current screen.
	 */
	public int offset, lastCommand, savedSelect, itemTotal;
	/**
	 * Number of values slot cycles through with keys 3 and 4, wrapping at both ends.
	 */
	public int slotCount;
	/**
	 * Widest item text on a flag-1024 screen, measured by goTo and used to center the lists of
	 * screens 48 and 55.
	 */
	public int maxWidth;
	/**
	 * Y at which the header text is drawn; drawScreen also uses it to size the header band when no
	 * logo shows.
	 */
	public int margin;

	/**
	 * Level chosen on screen 36, or -1 so that screen opens on GameScreen.gameSpeed instead.
	 */
	public int selectedSub;
	/**
	 * How many text lines of height lineHeight + 3 fit between top and bottom; setRange keeps it
	 * in step with span.
	 */
	public int rowsPerPage;
	/**
	 * Current left/right choice. goTo resets it to 0 on every screen change, before screens 36 and
	 * 37 set their own starting value.
	 */
	public int slot;
	/**
	 * Index of the highlighted list item, which handleInput keeps within 0..itemTotal-1.
	 */
	public int selected;
	/**
	 * cursorRow is the first visible text line, or the page number on screen 44; span is the
	 * height of the text area; pageCount is how many values cursorRow may take; top and bottom
	 * bound the text area.
	 */
	public int cursorRow, rowStride, span, pageCount, top, bottom;
	/**
	 * centerX is the x of the text-entry labels on screen 45; charsPerLine is the screen width
	 * measured in 'W' widths and bounds name truncation; perRow is the number of high-score
	 * entries per page.
	 */
	public int centerX, charsPerLine, perRow;
	/**
	 * Wrapped lines of the current footer text, or of the high-score title on screen 44; drawText
	 * shows them.
	 */
	public String lines[];

	/**
	 * Text built by resolveText for every id it turns into 999.
	 */
	public static String message;
	/**
	 * zStart, zStep and zTable are set together by setZTable; refreshZTable passes them on only
	 * once zTable is non-null.
	 */
	public static int zStart;
	public static int zStep;
	/**
	 * Loaded once by loadSprites and left null if loading fails, in which case drawSideIcons and
	 * drawArrowPair draw nothing.
	 */
	private static SpriteSheet arrowSprites;
	/**
	 * Frames drawn on dialog screens; drawScreen treats frame number 15 as meaning there is no
	 * second portrait.
	 */
	public static SpriteSheet portraitSprites;
	/**
	 * Sheet whose image loadBackground swaps for a palette variant; loadSprites rebuilds it and
	 * releaseResources clears it.
	 */
	private static SpriteSheet bgSprites;
	private Image newscasterImage;
	/**
	 * GameScreen.getCurrentCount() saved when commands 523 to 529 start a game; command 546 reads
	 * it later to pick the next screen.
	 */
	private static int lastResult;
	/**
	 * Slot count of screen 37, matching the five palettes of loadBackground.
	 */
	private static int visibleRows = 5;
	/**
	 * Text ids naming each of the four levels, indexed by gameSpeed or slot.
	 */
	public static final int labelIds[] = {159, 160, 162, 163};	
	/**
	 * Per-level flags: command 538 switches only to a level whose flag is set, and screen 36 shows
	 * that level's name only then.
	 */
	public static final boolean[] levelDone = new boolean[4];
	/**
	 * Game clock value when the current screen opened; screen 1 measures its timeout from it.
	 */
	public static int lastTick;
	/**
	 * Sprite painted on screen 36; openSubView replaces it whenever the level shown there changes.
	 */
	private static Unit currentView;
	/**
	 * When set, commands 524 and 546 lead to screen 21 instead of continuing play.
	 */
	public static boolean finished;
	/**
	 * Set by command 556 and by the auto-start path, cleared by command 553; while it is set,
	 * buildMainMenu leaves out the online entry.
	 */
	public static boolean blocked;
	public static int[] zTable;


	/**
	 * Stores the width, then reapplies the z table like the other layout setters.
	 */
	public void setMaxWidth(int w) {
		maxWidth = w;
		refreshZTable(this);
	}


    /**
     * Shortens s to len - 2 characters followed by "...", so the result is one character longer
     * than len: truncate("ABCDEFGH", 6) gives "ABCD...". Strings no longer than len come back
     * unchanged, and a len below 2 with a longer s makes setLength throw.
     */
    public static String truncate(String s, int len)
    {
        if (s.length() > len)
        {
            StringBuffer sb = new StringBuffer(s);
            sb.setLength(len - 2);
            sb.append("...");
            return sb.toString();
        }
        else
        {
            return s;
        }
    }

 

	/**
	 * Each layout setter calls this. When setZTable has stored a table, it calls setFrame, which
	 * puts the table into prices, zStart into margin, zStep into top and -1 into bottom.
	 */
	private static void refreshZTable(Definition m) {
		if (zTable != null)
			 m.setFrame(zTable, zStart, zStep, -1);
	}


	 /**
	  * Loads bs.png with the palette at idx (0 to 4, one per slot of screen 37) and hands the
	  * image to bgSprites when that sheet exists; an idx outside 0..4 throws
	  * ArrayIndexOutOfBoundsException.
	  */
	 private static void loadBackground(int idx)
	    {
	        final String palettes[] = { "bs_b.pal", "bs_g.pal", "bs_r.pal", "bs_s.pal", "bs_y.pal" };
	        Image image = Game.loadSplitImage("bs.png", palettes[idx]);
	        if (bgSprites != null)
	            bgSprites.image = image;
	    }


	/**
	 * Writes four layout values into fields that other screens also read (columnCount,
	 * lastCommand, pageCount and rowStride), then reapplies the z table.
	 */
	public void setTextBlock(int x, int width, int rows, int spacing) {
		columnCount = x;
		lastCommand = width;
		pageCount = rows;
		rowStride = spacing;
		refreshZTable(this);
	}

	/**
	 * Writes lastCommand, itemTotal and rowStride, then reapplies the z table.
	 */
	public void setCommandRows(int command, int rows, int stride) {
		lastCommand = command;
		itemTotal = rows;
		rowStride = stride;
		refreshZTable(this);
	}

	/**
	 * Writes lastCommand and rowStride, then reapplies the z table.
	 */
	public void setCommandStride(int command, int stride) {
		lastCommand = command;
		rowStride = stride;
		refreshZTable(this);
	}

	/**
	 * Drops the old sprite and runs System.gc() before creating the new CountingSprite for slot,
	 * so both are not held at once. It then replaces the two key-cell texts set by goTo: 296 when
	 * the level is unlocked but is not the active speed, otherwise 1000, with 35 on the other
	 * cell.
	 */
	private void openSubView()
    {
        currentView = null;
        System.gc();
        currentView = new CountingSprite();
        currentView.load(slot, -1, -1);
        int item = 1000;
        if (levelDone[slot] && GameScreen.gameSpeed != slot)
            item = 296;
        Game.setMessageIds(item, 35);
    }

	/**
	 * Fills the fixed slots 2 to 4 of the staging row; goTo and drawScreen treat -1 as no header
	 * or no footer text.
	 */
	public final void setHeaderIds(int topId, int midId, int flags) {
		cellData[2] = topId;
		cellData[3] = midId;
		cellData[4] = flags;
	}

	// Each cell packs a text id and a command: text + command * 10000.
	public final void setCell0(int textId, int command) {
		// Example: setCell0(29, 506) stores 5060029, which cellValue reads back as 506 and cellMod
		// as 29; the split only holds while text ids stay below 10000.
		cellData[0] = textId + command * 10000;
	}

	public final void setCell1(int textId, int command) {
		cellData[1] = textId + command * 10000;
	}

	/**
	 * Copies the five fixed slots and the staged items into items[count], advances count and
	 * clears only columnCount, so the fixed slots carry over into the next row unless they are set
	 * again. goTo moves count back to a screen id to overwrite that row in place.
	 */
	public final void commitRow() {
		items[count] = new int[5 + columnCount];
		System.arraycopy(cellData, 0, items[count], 0, items[count].length);
		count++;
		columnCount = 0;
	}

	 /**
	  * Returns the command half of a cell. Cell -1 is the first key cell, -2 the second, and 0
	  * upward are list items; an item index past the row end falls back to cell -1. Screen -1
	  * means the current screen.
	  */
	 public final int cellValue(int screen, int cell)
	    {
	        if (screen == -1)
	            screen = screenId;
	        int index;
	        if (cell == -1)
	            index = 0;
	        else
	        if (cell == -2)
	            index = 1;
	        else
	        if (cell < items[screen].length - 5)
	            index = 5 + cell;
	        else
	            index = 0;
	        return items[screen][index] / 10000;
	    }

	/**
	 * Returns the text half of the same lookup, but without the range fallback, so an item index
	 * past the row end throws.
	 */
	public final int cellMod(int screen, int cell) {
		int k;
		if (screen == -1) screen = screenId;
		if (cell == -1)
			k = 0;
		else
			if (cell == -2)
				k = 1;
			else
				k = 5 + cell;
		return items[screen][k] % 10000;
	}

	/**
	 * Tests bits of the row's flag slot; screen -1 means the current screen.
	 */
	public final boolean hasFlag(int screen, int mask) {
		if (screen == -1)
			screen = screenId;
		return (items[screen][4] & mask) != 0;
	}

	/**
	 * Number of list items, which is the row length minus the five fixed slots.
	 */
	public final int itemCount(int screen) {
		if (screen == -1)
			screen = screenId;
		return items[screen].length - 5;
	}

	public final int headerId(int screen) {
		if (screen == -1)
			screen = screenId;
		return items[screen][2];
	}

	public final int footerId(int screen) {
		if (screen == -1)
			screen = screenId;
		return items[screen][3];
	}

	/**
	 * True when the item's command is 551. handleInput makes that entry toggle music, and
	 * drawScreen adds an on/off suffix to its label.
	 */
	public final boolean isAvailable(int cell) {
		return cellValue(-1, cell) == 551;
	}

	/**
	 * Stages one more list item after the fixed slots; the 25-slot buffer of the menu instance
	 * holds up to 20.
	 */
	public final void addCell(int textId, int command) {
		cellData[5 + columnCount] = textId + command * 10000;
		columnCount++;
	}

	/**
	 * Fills the parallel arrays of a four-argument instance at position offset; after five entries
	 * it stores nothing and returns false.
	 */
	public boolean addEntry(int[] entry, int percent, int value) {
		if (offset < 5) {
			items[offset] = entry;
			percents[offset] = percent;
			cellData[offset] = value;
			offset++;
			return true;
		}
		return false;
	}

	 /**
	  * Replaces the table, margin and vertical bounds in one call and always returns true.
	  */
	 public boolean setFrame(int zOrder[], int margin, int top, int bottom)
	    {
	        prices = zOrder;
	        this.margin = margin;
	        this.top = top;
	        this.bottom = bottom;
	        return true;
	    }

  /**
   * Writes cursorRow, charsPerLine, pageCount and rowStride, then reapplies the z table.
   */
  public void setSelection(int x, int width, int rows, int spacing) {
		   this.cursorRow = x;
		   this.charsPerLine = width;
		   pageCount = rows;
		   rowStride = spacing;
		   refreshZTable(this);
	  }

  /**
   * Writes perRow, lastCommand, pageCount and rowStride, then reapplies the z table.
   */
  public void setGrid(int columns, int x, int width, int spacing) {
			perRow = columns;
			lastCommand = x;
		     pageCount = width;
		     rowStride = spacing;
		     refreshZTable(this);
	  }


    /**
     * Sets centerX and span without touching rowsPerPage, which only setRange recomputes.
     */
    public void setLimits(int x, int height)
    {
        centerX = x;
        span = height;
    }


	/**
	 * Rebuilds lines from the current footer text, wrapped to the screen width, and sets pageCount
	 * so cursorRow can scroll; lines stays null when the text is missing or empty. Synchronized
	 * together with drawText, so painting never sees a half-built array.
	 */
	public final synchronized void loadText() {
		lines = null;
		String text = Game.getString(footerId(-1));
		if (text != null && text.length() != 0) {
				// Screen 49 appends the text of the rating picked earlier: savedSelect indexes the
				// item list of screen 48 for transport version 2 and of screen 55 otherwise, the
				// same pair that command 564 chooses between.
				if (screenId == 49) {
					int form = ServerWorker.transportVer != 2 ? 55 : 48;
		          text = (new StringBuffer()).append(text).append("\n\n").append(Game.getString(cellMod(form, savedSelect))).append("\n\n").append(Game.getString(152)).toString();
				}

				// Screen 59 lists ServerWorker.recommendedGames separated by commas, or shows text
				// 146 when the list is empty.
				if (screenId == 59) {
					 text = (new StringBuffer()).append(text).append("\n\n").toString();
		             int gameCount = ServerWorker.recommendedGames.size();
		             if (gameCount == 0) {
		                 text = (new StringBuffer()).append(text).append("").append(Game.getString(146)).toString();
		             } else {
		            	 for (int k = 0; k < gameCount; k++) {
		                     text = (new StringBuffer()).append(text).append("").append(ServerWorker.recommendedGames.elementAt(k)).toString();
		                     if (k < gameCount - 1)
		                         text = (new StringBuffer()).append(text).append(",").toString();
		                 }
	             }
				}

	            if (screenId == 53 || screenId == 57)
	                Game.screenWidth -= 0;

			lines = Game.wrapTextLines(text, 5, Game.screenWidth);
  

			if (screenId == 53 || screenId == 57)
	                Game.screenWidth += 0;

			pageCount = 1;
			if (lines.length > rowsPerPage) {
				pageCount = lines.length - rowsPerPage + 1;
			}
		}
	}

	/**
	 * Draws up to rowsPerPage lines starting at cursorRow, centred vertically in span below top.
	 * It returns the y below the last line, which drawScreen uses to place the list under the
	 * text, or 0 when there is no text.
	 */
	public final synchronized int drawText(Graphics g) {
		if (lines != null) {
			int flags = 1;
			if (hasFlag(-1, 2)) flags = 4;
			int n = lines.length;
			int first = cursorRow;
			// Scrolling applies only when the text has more lines than fit on a page.
			boolean scroll = n > rowsPerPage;
			if (scroll) n = rowsPerPage;
			// The upper arrow appears only while lines above are hidden, and the lower one only
			// until the last page is reached.
			if (scroll && first != 0) drawArrowPair(g, Game.screenHeight*35/40, -1, -1);
			// Example: with span 224, rowStride 17 and 5 lines, drawing starts at top + (224 - 85)
			// / 2 = top + 69.
			int y = top + (span - rowStride * n) / 2 + 0;
			for (int i = first; i < first + n; i++) {
			  if (lines[i] != null) {
				  Game.drawAlignedText(g, lines[i], 5, y, flags);
					y += Game.lineHeight + 3;
				}
			}
			if (scroll && first != (lines.length - rowsPerPage)) drawArrowPair(g, -1, Game.screenHeight*37/40, -1);
			return y;
		}
		return 0;
	}

	 /**
	  * Derives the text area from its two edges. For a screen 320 high, goTo passes 48 and 272,
	  * giving span 224 and, with lineHeight 14, rowStride 17 and rowsPerPage 13.
	  */
	 public final void setRange(int topY, int bottomY)
	    {
	        top = topY;
	        bottom = bottomY;
	        span = bottom - top;
	        rowStride = Game.lineHeight + 3;
	        rowsPerPage = span / rowStride;
	    }

	 /**
	  * Draws each non-null line one lineHeight + 3 below the previous one and returns the y below
	  * the last; a null array returns startY unchanged.
	  */
	 public static int drawLines(Graphics g, String lines[], int startX, int startY, int align)
	 {
	        int y = startY;
	        if (lines != null)
	        	for (int i = 0; i < lines.length; i++)
	            {
	                if (lines[i] != null)
	                {
	                	Game.drawAlignedText(g, lines[i], startX, y, align);
	                	y += Game.lineHeight + 3;
	                }
	            }

	        return y;
	    }

	 /**
	  * Draws one list item, centred by default or at x offset with alignment 4 when flag 128 is
	  * set. It returns lineHeight + 5, the same step drawScreen uses to place the highlight.
	  */
	 public final int drawLabel(Graphics g, String text, int y)
	    {
	        int align = 1;
	        int x = 0;
	        if (hasFlag(-1, 128))
	        {
	            align = 4;
	            x = offset;
	        }
	        Game.drawAlignedText(g, text, x, y, align);
	        return Game.lineHeight + 5;
	    }


	/**
	 * Draws frame 3 at pad from the left edge and frame 0 at pad from the right edge, both centred
	 * vertically on y; a y of -1 means mid screen.
	 */
	public static void drawSideIcons(Graphics g, int pad, int y) {
		if (arrowSprites != null) {
			if (y == -1) y = Game.screenHeight>>1;
			int iconY = y - (arrowSprites.getFrameHeight(0)>>1);
			arrowSprites.drawFrame(g, 3, pad, iconY, false);
			arrowSprites.drawFrame(g, 0, Game.screenWidth - pad - arrowSprites.getFrameWidth(0), iconY, false);
		}
	}

	/**
	 * Draws frame 1 centred on yFirst and frame 2 centred on ySecond, skipping each one whose y is
	 * -1, in a column centred on x, or on mid screen when x is -1.
	 */
	public static void drawArrowPair(Graphics g, int yFirst, int ySecond, int x) {
		if (arrowSprites != null) {
			if (x == -1) x = Game.screenWidth>>1;
			x -= arrowSprites.getFrameWidth(1)>>1;
			if (yFirst != -1) {
				int y = yFirst - (arrowSprites.getFrameHeight(1)>>1);
				y += 0;
				arrowSprites.drawFrame(g, 1, x, y, false);
			}
			if (ySecond != -1) {
				int y = ySecond - (arrowSprites.getFrameHeight(2)>>1);
				y += 0;
				arrowSprites.drawFrame(g, 2, x, y, false);
			}
		}
	}

	/**
	 * Builds the menu instance. The constructor chain sets up the 25-slot staging buffer and the
	 * layout, and every commitRow below then lands at the next screen id, so adding or removing a
	 * row shifts every later screen number used by goTo and handleCommand.
	 */
	public Definition() {
		this(false, false, false);
		 savedScreen = -1;
		selectedSub = -1;
		prices = (new int[] {
         100, 500, 2500, 6000
     });
     percents = (new int[] {
         20, 80, 40, 40, 60, 60, 80, 60, 100, 100, 
         100, 100
     });
		// 65 rows leave room for the 63 screens committed below.
		items = new int[65][];
		// Row 0, the main menu, which goTo rebuilds whenever it opens.
		buildMainMenu();
		// Row 1: flag 256 sends confirm to cell -1 (506, music on) and key 2 to cell -2 (511);
		// handleInput also fires one of the two after a timeout.
		setCell0(29, 506);
		setCell1(30, 511);
		setHeaderIds(0, 1, 256);
		commitRow();


		// Row 2: the music entry 551 and the two optional entries depend on Game state at
		// construction time only, because goTo never rebuilds this row.
		setCell0(33, 0);
		setCell1(35, 0);
		setHeaderIds(31, -1, 0);
		if (!Game.suspended && Game.languageDetected)
			addCell(4, 11);
		addCell(36, 551);
		if (!Game.suspended)
			addCell(39, 14);
		commitRow();
		// Row 3.
		setCell0(34, 0);
		setCell1(35, 0);
		setHeaderIds(89, -1, 0);
		addCell(90, 15);
		addCell(91, 7);
		addCell(92, 8);
		addCell(93, 9);
		commitRow();
		// Row 4, rebuilt by goTo when a suspended game redirects the main menu there.
		buildPauseMenu();

			  // Row 5; rows 6 to 10 follow.
			  setCell0(34, 0);
		        setCell1(1000, 500);
		        setHeaderIds(43, -1, 0);
		        addCell(44, 502);
		        addCell(31, 2);
		        addCell(45, 505);
		        commitRow();

		        setCell0(29, 501);
		        setCell1(30, 0);
		        setHeaderIds(32, 40, 256);
		        commitRow();

				setCell0(34, 3);
				setCell1(1000, 500);
				setHeaderIds(91, 96, 2);
				commitRow();

				setCell0(34, 3);
				setCell1(1000, 500);
				setHeaderIds(92, 97, 2);
				commitRow();

				setCell0(34, 3);
				setCell1(1000, 500);
				setHeaderIds(93, 98, 2);
				commitRow();

				setCell0(29, 505);
				setCell1(30, 4);
				setHeaderIds(32, 48, 256);
				commitRow();



		// Row 11: all five entries run command 507, which picks the language by the selected
		// index.
		setCell0(34, 0);
		setCell1(1000, 500);
		setHeaderIds(4, -1, 0);
		addCell(5, 507);
		addCell(6, 507);
		addCell(7, 507);
		addCell(8, 507);
		addCell(9, 507);
		commitRow();

		// Row 12.
		setCell0(29, 508);
		setCell1(30, 0);
		setHeaderIds(3, 99, 256);
		commitRow();

		// Row 13, shown by goTo after a failed save; its command 522 goes on to
		// Game.pendingScreen.
		setCell0(34, 522);
		setCell1(1000, 500);
		setHeaderIds(-1, 70, 0);
		commitRow();



		// Row 14.
		setCell0(29, 509);
		setCell1(30, 2);
		setHeaderIds(39, 10, 256);
		commitRow();

		// Row 15.
		setCell0(34, 3);
		setCell1(1000, 500);
		setHeaderIds(90, 297, 2);
		commitRow();

		 // Row 16 repeats the fixed slots left in cellData by row 15, with no items, since
		 // commitRow resets only columnCount.
		 commitRow();

		// Row 17.
		setCell0(29, 503);
		setCell1(30, 0);
		setHeaderIds(46, 299, 2048);
		commitRow();






		// Rows 18 to 25, built from game progress and rebuilt by goTo each time one of them opens.
		buildTitleMenu();
		buildDifficultyMenu();
		buildSlotMenu();
		buildItemMenu();
		buildGameMenu();
		buildPlayerMenu();
		buildLevelMenu();
		buildReportMenu();


		// Rows 26 to 31 share command 546 on cell -1 and differ only in their footer text.
		setCell0(34, 546);
		setCell1(1000, 500);
		setHeaderIds(-1, 1017, 8192);
		commitRow();
		setCell0(34, 546);
		setCell1(1000, 500);
		setHeaderIds(-1, 1018, 8192);
		commitRow();
		setCell0(34, 546);
		setCell1(1000, 500);
		setHeaderIds(-1, 310, 8192);
		commitRow();
		setCell0(34, 546);
		setCell1(1000, 500);
		setHeaderIds(-1, 67, 8192);
		commitRow();
		setCell0(34, 546);
		setCell1(1000, 500);
		setHeaderIds(-1, 68, 8192);
		commitRow();
		setCell0(34, 546);
		setCell1(1000, 500);
		setHeaderIds(-1, 69, 8192);
		commitRow();

			// Rows 32 and 33; their footers 1014 and 1016 expand to the elapsed and record times.
			setCell0(34, 0);
			setCell1(1000, 500);
			setHeaderIds(51, 1014, 8192);
			addCell(71, 536);
			addCell(88, 22);
			addCell(45, 0);
			commitRow();
			setCell0(34, 0);
			setCell1(1000, 500);
			setHeaderIds(52, 1016, 8192);
			addCell(71, 536);
			addCell(88, 22);
			addCell(45, 0);
			commitRow();

		// Row 34.
		setCell0(34, 37);
		setCell1(1000, 500);
		setHeaderIds(285, 288, 0);
		commitRow();


				// Row 35: 540 sets up slots and opens 36, and 550 depends on the music state.
				setCell0(34, 0);
		        setCell1(35, 18);
		        setHeaderIds(-1, -1, 0);
		        addCell(284, 540);
		        addCell(285, 550);
		        commitRow();

		        // Row 36: flags 68 give it the logo and one-line scrolling, and its slot picks the
		        // level shown by openSubView.
		        setCell0(34, 538);
		        setCell1(35, 541);
		        setHeaderIds(-1, -1, 68);
		        commitRow();

		        // Row 37: command 543 checks the price before the confirmation in row 38.
		        setCell0(34, 543);
		        setCell1(35, 35);
		        setHeaderIds(-1, -1, 68);
		        commitRow();

		        // Row 38, whose confirm 542 completes the purchase.
		        setCell0(29, 542);
		        setCell1(30, 37);
		        setHeaderIds(-1, 289, 0);
		        commitRow();

				// Row 39.
				setCell0(34, 37);
				setCell1(1000, 500);
				setHeaderIds(-1, 290, 0);
				commitRow();


				// Row 40, whose confirm 547 resets every definition's savedScreen.
				setCell0(29, 547);
				setCell1(30, 25);
				setHeaderIds(-1, 50, 0);
				commitRow();




				// Row 41 repeats the fixed slots of row 40 with no items.
				commitRow();


		// Row 42.
		setCell0(34, 0);
		setCell1(35, 2);
		setHeaderIds(-1, -1, 0);
		commitRow();
		// The transport version decides which online entries row 43 gets: version 1 adds two,
		// version 3 adds one, and others add none.
		boolean flag = ServerWorker.transportVer == 1;
		boolean flag1 = ServerWorker.transportVer == 3;

		setCell0(34, 0);
		setCell1(35, 0);
		setHeaderIds(1001, -1, 0);
		addCell(1004, 557);
		addCell(101, 564);
		if (flag || flag1)
			addCell(flag ? 131 : 132, 559);
		if (flag)
			addCell(133, 560);
		commitRow();
		// Row 44, the high-score list that goTo lays out.
		setCell0(1000, 500);
		setCell1(35, 43);
		setHeaderIds(-1, -1, 96);
		commitRow();
		// Row 45, the text-entry screen whose keys handleInput passes to ServerWorker.
		setCell0(33, 552);
		setCell1(35, 46);
		setHeaderIds(113, -1, 256);
		commitRow();
		// Rows 46 and 47: entry 112 runs 556, which blocks online play.
		setCell0(33, 0);
		setCell1(1000, 500);
		setHeaderIds(109, -1, 0);
		addCell(1002, 45);
		addCell(112, 556);
		commitRow();
		setCell0(33, 0);
		setCell1(1000, 500);
		setHeaderIds(110, -1, 0);
		addCell(1020, 553);
		addCell(112, 556);
		commitRow();
		// Row 48: five rating entries, all with command 554, which passes selected on to
		// ServerWorker.startRateGame.
		setCell0(33, 0);
		setCell1(35, 43);
		setHeaderIds(151, -1, 1152);
		addCell(106, 554);
		addCell(105, 554);
		addCell(104, 554);
		addCell(103, 554);
		addCell(102, 554);
		commitRow();
	
		// Row 49, whose text loadText extends with the chosen rating.
		setCell0(34, 43);
		setCell1(35, 564);
		setHeaderIds(151, 107, 0);
		commitRow();
	
		// Rows 50 to 54.
		setCell0(34, 0);
		setCell1(1000, 500);
		setHeaderIds(1001, 118, 0);
		commitRow();
		setCell0(34, 43);
		setCell1(1000, 500);
		setHeaderIds(1001, 119, 0);
		commitRow();
		setCell0(1000, 500);
		setCell1(1000, 500);
		setHeaderIds(1001, 120, 0);
		commitRow();
		setCell0(71, 45);
		setCell1(1000, 500);
		setHeaderIds(1001, 1005, 0);
		commitRow();
		setCell0(122, 556);
		setCell1(71, 45);
		setHeaderIds(1001, 121, 0);
		commitRow();
	
		// Row 55: ten rating entries with the same command 554.
		setCell0(33, 0);
		setCell1(35, 43);
		setHeaderIds(151, -1, 1152);
		addCell(143, 554);
		addCell(142, 554);
		addCell(141, 554);
		addCell(140, 554);
		addCell(139, 554);
		addCell(138, 554);
		addCell(137, 554);
		addCell(136, 554);
		addCell(135, 554);
		addCell(134, 554);
		commitRow();
		// Rows 56 to 58.
		setCell0(29, 561);
		setCell1(30, 562);
		setHeaderIds(1001, 144, 0);
		commitRow();
		setCell0(34, 562);
		setCell1(1000, 500);
		setHeaderIds(1001, 1003, 0);
		commitRow();
		setCell0(34, 563);
		setCell1(71, 561);
		setHeaderIds(1001, 119, 0);
		commitRow();
	
		// Rows 59 and 60; loadText appends the recommended games to row 59.
		setCell0(34, 43);
		setCell1(1000, 500);
		setHeaderIds(1001, 145, 0);
		commitRow();
		setCell0(122, 556);
		setCell1(71, 555);
		setHeaderIds(1001, 149, 0);
		commitRow();
	
		// Rows 61 and 62.
		setCell0(34, 0);
		setCell1(1000, 500);
		setHeaderIds(1001, 1005, 0);
		commitRow();
		setCell0(34, 563);
		setCell1(1000, 500);
		setHeaderIds(1001, 119, 0);
		commitRow();
	}

	/**
	 * Row 25: its footer 1013 expands in resolveText to the full time report.
	 */
	public final void buildReportMenu() {
		setCell0(49, 40);
		setCell1(35, 22);
		setHeaderIds(GameScreen.getSubParam(), 1013, 8192);
		commitRow();
	}

	/**
	 * Row 24: entry 1 is always present, and entries 2 and 3 appear only once GameScreen reports
	 * the matching unit done; command 535 gets the selected index + 1.
	 */
	public final void buildLevelMenu() {
		setCell0(34, 0);
		setCell1(35, 22);
		setHeaderIds(GameScreen.getSubParam(), -1, 8192);
		addCell(1010, 535);
		if (GameScreen.isUnitDone(1, 3))
			addCell(1011, 535);
		if (GameScreen.isUnitDone(2, 3))
			addCell(1012, 535);
		commitRow();
	}

	/**
	 * Row 23: one entry per sub unit, each labelled by its own parameter; command 534 gets the
	 * selected index + 1.
	 */
	public final void buildPlayerMenu() {
        setCell0(34, 0);
        setCell1(35, 22);
        setHeaderIds(GameScreen.getSubParam(), -1, 8192);
        for (int j = 1; j <= GameScreen.countSubUnits(); j++)
            addCell(GameScreen.getUnitParam(j), 534);
        commitRow();
    }

    /**
     * Row 21: one entry per level unit, all with text 166; command 529 starts at group selected +
     * 1.
     */
    public final void buildItemMenu() {
        setCell0(34, 0);
        setCell1(35, 18);
        setHeaderIds(GameScreen.getMatchedParam(), -1, 8192);
        for (int j = 1; j <= GameScreen.countLevelUnits(); j++)
            addCell(166, 529);
        commitRow();
    }

    /**
     * Row 20: one entry per step unit; command 528 starts at step selected + 1.
     */
    public final void buildSlotMenu() {
        setCell0(34, 0);
        setCell1(35, 18);
        for (int j = 1; j <= GameScreen.countStepUnits(); j++)
            addCell(GameScreen.getStepParam(j), 528);
        setHeaderIds(GameScreen.getMatchedParam(), -1, 8192);
        commitRow();
    }


	/**
	 * Row 19: the command on cell -1 depends on the group kind (1 and 5 give 526, 3 gives 525, and
	 * 2, 4 and 6 give 546); any other kind keeps whatever cell 0 already holds.
	 */
	public final void buildDifficultyMenu() {
		switch (GameScreen.getGroupStartX()) {
		default:
			break;
		case 1:
		case 5:
			setCell0(34, 526);
			break;
		case 3:
			setCell0(34, 525);
			break;
		case 2:
		case 4:
		case 6:
			setCell0(34, 546);
			break;
		}
		setCell1(1000, 500);
		setHeaderIds(-1, GameScreen.getGroupOffset(), 0);
		commitRow();
	}


	 /**
	  * Row 0: the catalog entry needs Game.catalogUrl, and the online entry needs a saved nickname
	  * and blocked unset.
	  */
	 public final void buildMainMenu()
	    {
	        boolean showOnline = ServerWorker.nicknameSaved && !Definition.blocked;
	        setCell0(34, 0);
	        setCell1(32, 6);
	        setHeaderIds(-1, -1, 4);
	        addCell(2, 531);
	        addCell(87, 530);
	        addCell(88, 22);
	        addCell(31, 2);
	        if (Game.catalogUrl != null)
	            addCell(3, 12);
	        addCell(89, 3);
	        if (showOnline)
	            addCell(1001, 43);
	        addCell(32, 6);
	        commitRow();
	    }

	    /**
	     * Row 4: entry 298 appears only in mode 2, when bit 0x80 of GameScreen.flags is set or its
	     * low nibble is not 1.
	     */
	    public final void buildPauseMenu()
	    {
	        setCell0(34, 0);
	        setCell1(35, 504);
	        setHeaderIds(43, -1, 0);
	        addCell(44, 504);
	        addCell(46, 17);
	        addCell(31, 2);
	        addCell(89, 3);
	        if (GameScreen.mode == 2)
	        {
	            boolean flag = (GameScreen.flags & 0x80) != 0;
	            boolean flag1 = (GameScreen.flags & 0xf) == 1;
	            if (flag || !flag1)
	                addCell(298, 549);
	        }
	        addCell(45, 548);
	        commitRow();
	    }
	 
	/**
	 * Row 22: each entry appears only when GameScreen reports that part done. When none applies,
	 * the list shows only text 19 with command 500, which goTo ignores, and cell -1 gets the same
	 * no-op.
	 */
	public final void buildGameMenu() {
		setCell0(34, 0);
		setCell1(35, 0);
		int id = GameScreen.getSubParam();
		setHeaderIds(id, -1, 8192);
		if (GameScreen.checkSubSlot()) {
			boolean noneAdded = true;
			if (GameScreen.hasCompletedUnit(id)) {
				addCell(156, 532);
				addCell(155, 533);
				addCell(154, 23);
				noneAdded = false;
			}
			if (GameScreen.hasClearedAction(id)) {
				addCell(12, 24);
				noneAdded = false;
			}
			if (!noneAdded) {
				addCell(13, 25);
			} else {
				addCell(19, 500);
				setCell0(1000, 500);
			}
		} else {
			addCell(19, 500);
			setCell0(1000, 500);
		}
		commitRow();
	}

	 /**
	  * Row 18, offered only at the end of the script; otherwise it shows the same no-op entry as
	  * row 22.
	  */
	 public final void buildTitleMenu() {
			setCell0(34, 0);
			setCell1(35, 0);
			int id = GameScreen.getMatchedParam();
			setHeaderIds(id, -1, 8192);
			if (GameScreen.atScriptEnd()) {
				int val = 523;
				// The first entry resumes at the first pending index (523) until completion
				// reaches 100%, after which it opens screen 20.
				if (GameScreen.getDonePercent() >= 100) val = 20;
				addCell(1007, val);
				addCell(1008, 524);
				if (GameScreen.getLevelCompletion(1) == 100 &&
                    GameScreen.getMaxLevel() == 2)
					addCell(1009, 524);
				addCell(167, 527);
				// The extra entry appears once bonusScore reaches the matched threshold; id 58
				// uses text 18 instead of 168.
				if (GameScreen.bonusScore >= GameScreen.getMatchedExtra()) {
					if (id == 58) {
						addCell(18, 526);
					} else {
						addCell(168, 526);
					}
				}
			} else {
				addCell(19, 500);
				setCell0(1000, 500);
			}
			commitRow();
		}

	/**
	 * Turns dynamic text ids into either a plain text id or 999, with the text stored in message;
	 * any other id comes back unchanged.
	 */
	public final int resolveText(int id) {
		switch (id) {
		case 1007:
			message = (new StringBuffer()).append(Game.getString(164)).append(" (").append(GameScreen.getDonePercent()).append("%)").toString();
			id = 999;
			break;
		case 1008:
			message = (new StringBuffer()).append(Game.getString(165)).append(" 1").append(" (").append(GameScreen.getLevelCompletion(1)).append("%)").toString();
			id = 999;
			break;
		case 1009:
			message = (new StringBuffer()).append(Game.getString(165)).append(" 2").append(" (").append(GameScreen.getLevelCompletion(2)).append("%)").toString();
			id = 999;
			break;
		case 1010:
			message = (new StringBuffer()).append("1 ").append(Game.getString(16)).toString();
			id = 999;
			break;
		case 1011:
			message = (new StringBuffer()).append("2 ").append(Game.getString(17)).toString();
			id = 999;
			break;
		case 1012:
			message = (new StringBuffer()).append("3 ").append(Game.getString(17)).toString();
			id = 999;
			break;
		case 1013:
			// French gets a no-break space before the colon.
			String label;
			if (!Game.language.equals("FR")) label = ": ";
			else label = "\u00a0: ";
			// 1013 builds the report of screen 25: two unit times, one line per sub unit, then one
			// line for each of the three levels.
			message = (new StringBuffer()).append(Game.getString(156)).append("\n").append(Game.formatTime(GameScreen.getUnitLevel(1, 0), true, true)).append("\n").toString();
			message = (new StringBuffer()).append(message).append("\n").append(Game.getString(155)).append("\n").append(Game.formatTime(GameScreen.getUnitLevel(1, 1), true, true)).append("\n").toString();
			message = (new StringBuffer()).append(message).append("\n").append(Game.getString(154)).append("\n").toString();
			for (int i = 1; i <= GameScreen.countSubUnits(); i++)
				message = (new StringBuffer()).append(message).append(Game.getString(GameScreen.getUnitParam(i))).append(label).append(Game.formatTime(GameScreen.getUnitLevel(i, 2), true, true)).append("\n").toString();

			message = (new StringBuffer()).append(message).append("\n").append(Game.getString(12)).append("\n").append("1 ").append(Game.getString(16)).append(label).append(Game.formatTime(GameScreen.getUnitLevel(1, 3), true, true)).append("\n").append("2 ").append(Game.getString(17)).append(label).append(Game.formatTime(GameScreen.getUnitLevel(2, 3), true, true)).append("\n").append("3 ").append(Game.getString(17)).append(label).append(Game.formatTime(GameScreen.getUnitLevel(3, 3), true, true)).append("\n").toString();
			id = 999;
			break;
		case 1014:
		case 1016:
			message = (new StringBuffer()).append(Game.getString(14)).append(" ").append(Game.formatTime(GameScreen.elapsed, true, true)).append("\n").append(Game.getString(15)).append(" ").append(Game.formatTime(GameScreen.recordTime, true, true)).append("\n").toString();
			id = 999;
			break;
		case 1017:
			// 1017 shows the current object's rowStride as the amount.
			message = (new StringBuffer()).append(Game.getString(310)).append("\n").append(Game.getString(311)).append("\n").append("$").append(GameScreen.getCurrentObject().rowStride).toString();
			id = 999;
			break;
		case 1018:
			// The required score is the rowStride of the levelData entry named in column 3 of the
			// event at the last level step.
			int index = GameScreen.eventTable[GameScreen.findLevelStepIndex(GameScreen.countLevelUnits())][3];
			int reqScore = GameScreen.levelData[index].rowStride;
		    message = (new StringBuffer()).append(Game.getString(310)).append("\n").append(Game.getString(311)).append("\n").append("$").append(reqScore).toString();
			id = 999;
			break;
		case 1019:
			int dataIndex = GameScreen.eventTable[GameScreen.findLevelStepIndex(GameScreen.countLevelUnits())][3];
		    int required = GameScreen.levelData[dataIndex].rowStride;
		    message = (new StringBuffer()).append(Game.getString(311)).append("\n").append("$").append(required).toString();
			id = 999;
			break;

		}

		// 1020 shows the nickname, cut to half of charsPerLine.
		if (id == 1020) {
			message = (new StringBuffer()).append(Game.getString(111)).append(" ").append(truncate(ServerWorker.nickname, charsPerLine / 2)).toString();
			id = 999;
		}

		// 1001 and 1002 map by transport version 2, 1 or 3; any other version returns them
		// unchanged.
		if (id == 1001) 
	        {
	            if (ServerWorker.transportVer == 2) id = 100;
	            if (ServerWorker.transportVer == 1) id = 127;
	            if (ServerWorker.transportVer == 3) id = 128;
	        }
	        if (id == 1002)
	        {
	            if (ServerWorker.transportVer == 2) id = 115;
	            if (ServerWorker.transportVer == 1) id = 147;
	            if (ServerWorker.transportVer == 3) id = 148;
	        }
	        // 1003 uses the submit message unless the transport version is 1, and 1005 uses a
	        // non-empty register message or falls back to text 121.
	        if (id == 1003)
	        {
	            id = 118;
	            if (ServerWorker.transportVer != 1)
	            {
	                id = 999;
	                message = ServerWorker.submitMessage.toString();
	            }
	        }
	        if (id == 1004)
	        {
	            id = 129;
	            if (ServerWorker.transportVer == 2)
	                id = 72;
	        }
	        if (id == 1005)
	            if (ServerWorker.registerMessage != null && ServerWorker.registerMessage.length() > 0)
	            {
	                id = 999;
	                message = ServerWorker.registerMessage.toString();
	            } else
	            {
	                id = 121;
	            }
	        return id;
	}

	 /**
	  * Only stores the values; setters pick them up later through refreshZTable.
	  */
	 public static void setZTable(int[] table, int start, int step)
	    {
	        zTable = table;
	        zStart = start;
	        zStep = step;
	    }

	 /**
	  * Runs a menu command numbered 500 or above. The checks run in order within one call, so a
	  * branch that rewrites retCode (506 and 511 become 555) also triggers the later branch. Most
	  * branches end in goTo, which may reenter here for targets of 500 and up, and lastCommand
	  * gets retCode at the end.
	  */
	 public final void handleCommand(int retCode) {
         if (retCode == 501) Game.changeState(6);
		   if (retCode == 502) {
	            Game.endScreen(3);
	            Game.quitFlag = false;
	        }
	        if (retCode == 504) {
	            Game.endScreen(0);
	            Game.playMusic(0);
	        }
	        if (retCode == 503) {
	            Game.progress.resetLevel();
	            Game.endScreen(0);
	            Game.playMusic(0);
	        }
	        // 548 and 549 both return to screen 10; 549 first ends the screen and resumes play
	        // when the anchor is 12 or 13.
	        if (retCode == 548 || retCode == 549) {
	            if (retCode == 549 && GameScreen.anchor == 13 || retCode == 549 && GameScreen.anchor == 12) {
	                Game.endScreen(0);
	                Game.progress.resume(false);
	            }
	            goTo(10);
	        }
	        // 505 restores cursor and charge, restarts the clock and resumes; the resume argument
	        // reads lastCommand before this call overwrites it.
	        if (retCode == 505) {
	            GameScreen.cursorIndex = GameScreen.matchIndex;
	            GameScreen.charge = Game.progress.baseScore;
	            Game.setClockRunning(true);
	            Game.progress.resume(lastCommand == 548 || screenId == 5);
	        }
	        // 506 turns music on and 511 leaves it off; both save and then continue as 555.
	        if (retCode == 506 || retCode == 511) {
	            Game.musicPlayed = false;
	            if (retCode == 506) {
	                Game.musicPlayed = true;
	                Game.playMusic(0);
	            }
	            Game.instance.saveGame();
	            retCode = 555;
	        }
	        // 555 leaves the intro. With auto start, it blocks online play and starts through 531;
	        // otherwise it loads the nickname when a transport is present, or opens the main menu.
	        if (retCode == 555) {
	            if (!Game.autoStart)
	                if (ServerWorker.transportVer != 0) {
	                    ServerWorker.loadNickname();
	                } else {
	                    goTo(0);
	                }
	            else {
	                blocked = true;
	                goTo(531);
	            }
	        }
	        if (retCode == 507) {
	            // The selected index maps to these codes in the same order as the five entries of
	            // row 11.
	            String languages[] = {
	                    "EN", "DE", "ES", "FR", "IT"
	                };
	                Game.language = languages[selected];
	                Game.loadTextPack(Game.language, Game.menuTextGroups);
	                ServerWorker.configure(Game.midlet, languages[selected]);
	                Game.instance.saveGame();
	                if (Game.splashIndex != -1)
	                {
	                    goTo(2);
	                } else
	                {
	                    Game.changeState(7);
	                }
	            
	        }
	        if (retCode == 508) {
	            Game.midlet.openUrl(Game.catalogUrl);
	            goTo(0);
	        }
	        // 531 starts mode 1 at the skip target, but only if the current kind is 0.
	        if (retCode == 531) {
	            GameScreen.mode = 1;
	            GameScreen.entryIndex = GameScreen.findSkipTarget();
	            if (GameScreen.getCurrentKind() == 0) {
	                Game.progress = new GameScreen(1, GameScreen.getCurrentSubtype());
	                Game.pausedFlag = true;
	                Game.changeState(2);
	            }
	        }
	        // 530 opens title menu 18 when the cursor or match index is non-zero; otherwise it
	        // starts directly through 526.
	        if (retCode == 530) {
	            GameScreen.mode = 2;
	            goTo(GameScreen.cursorIndex != 0 || GameScreen.matchIndex != 0 ? 18 : 526);
	        }
	        // 550 goes to 34, clearing musicEnabled, when it was set; otherwise it goes to 37.
	        if (retCode == 550) {
	            if (Game.musicEnabled) {
	                goTo(34);
	                Game.musicEnabled = false;
	            } else {
	                goTo(37);
	            }
	        }
	        // 542 completes a purchase: it pays prices[gameSpeed] from bonusScore, stores the
	        // picked level as origin row and saved level, clears savedScreen and saves.
	        if (retCode == 542) {
	            GameScreen.bonusScore -= prices[GameScreen.gameSpeed];
	            GameScreen.charge *= 0;
	            GameScreen.originRow = savedScreen;
	            Game.savedLevel = savedScreen;
	            savedScreen = -1;
	            Game.instance.saveGame();
	            goTo(37);
	        }
	        // 543 records the slot and goes to 38 to confirm when bonusScore covers the price,
	        // otherwise to 39; a price of 500 with a bonusScore of 400 leads to 39.
	        if (retCode == 543) {
	            savedScreen = slot;
	            if (prices[GameScreen.gameSpeed] > GameScreen.bonusScore) {
	                goTo(39);
	            } else {
	                goTo(38);
	            }
	        }
	        if (retCode == 540) {
	            Game.initSlots();
	            goTo(36);
	        }
	        if (retCode == 541) {
	            Game.releaseSlots();
	            goTo(35);
	        }
	        // 538 makes the chosen level the speed only when its levelDone flag is set.
	        if (retCode == 538) {
	            selectedSub = slot;
	            if (levelDone[selectedSub]) {
	                GameScreen.gameSpeed = selectedSub;
	                GameScreen.frameCounter = selectedSub;
	                GameScreen.originRow = -1;
	                Game.instance.saveGame();
	                goTo(36);
	            }
	        }
	        // 513 picks a cursor for auto start or from screen 0's slot, then starts mode 2 if the
	        // current kind is 0.
	        if (retCode == 513) {
	            if (Game.autoStart) {
	                GameScreen.mode = 2;
	                GameScreen.cursorIndex = GameScreen.findActionIndex(0, true);
	            }
	            if (screenId == 0) {
	                GameScreen.mode = 2;
	                GameScreen.cursorIndex = GameScreen.findActionIndex(slot, true);
	            }
	            if (GameScreen.getCurrentKind() == 0) {
	                Game.progress = new GameScreen(2, GameScreen.getCurrentSubtype());
	                Game.changeState(2);
	            }
	        }
	        // All five commands start a mode-2 game at a cursor index chosen per command; 528 and
	        // 529 use selected + 1 because steps and groups count from 1.
	        if (retCode == 523 || retCode == 525 || retCode == 526 || retCode == 528 || retCode == 529) {
	            GameScreen.mode = 2;
	            switch (retCode) {
	            default:
	                break;

	            case 523:
	                GameScreen.cursorIndex = GameScreen.findFirstPendingIndex();
	                break;

	            case 526:
	                GameScreen.cursorIndex = GameScreen.findActionIndex(-1, false);
	                break;

	            case 525:
	                GameScreen.cursorIndex = GameScreen.nextActionTarget();
	                break;

	            case 528:
	                GameScreen.cursorIndex = GameScreen.findStepIndex(selected + 1);
	                break;

	            case 529:
	                GameScreen.cursorIndex = GameScreen.findGroupStart(selected + 1);
	                break;
	            }
	            // Kind 0 starts play and keeps getCurrentCount in lastResult, with Game.pausedFlag
	            // set unless that count is 0 or 1; kind 2 opens screen 19 instead.
	            if (GameScreen.getCurrentKind() == 0) {
	                Game.progress = new GameScreen(2, GameScreen.getCurrentSubtype());
	                lastResult = GameScreen.getCurrentCount();
	                Game.pausedFlag = lastResult != 1 && lastResult != 0;
	                Game.changeState(2);
	            } else if (GameScreen.getCurrentKind() != 1 && GameScreen.getCurrentKind() == 2) {
	                goTo(19);
	            }
	        }
	        // 524 stores the choice and either continues like 525 or, once finished is set, goes
	        // to 21; the nested call sets lastCommand to 525 before this call sets it to 524.
	        if (retCode == 524) {

	            GameScreen.setLastValue(selected);
	            if (!finished)
	                handleCommand(525);
	            else
	                goTo(21);
	        }
	        // 545 picks the follow-up screen from anchor and mode. In mode 2 with anchor 12, a
	        // count of 2 leads to 26 and 0 or 1 to command 546; any other count leads to 27 only
	        // at the last level step with a low nibble other than 15.
	        if (retCode == 545) {
	            if (GameScreen.anchor == 12) {
	                if (GameScreen.mode == 1) {
	                    goTo(28);
	                } else {
	                    if (GameScreen.mode == 3) { goTo(32);
	                    } else {
	                        int result = GameScreen.getCurrentCount();
	                        switch (result) {
	                        case 2:
	                            goTo(26);
	                            break;

	                        case 0:
	                        case 1:
	                            handleCommand(546);
	                            break;

	                        default:
	                            goTo((GameScreen.cursorIndex != GameScreen.findLevelStepIndex(GameScreen.countLevelUnits()) || GameScreen.getCurrentLowNibble() == 15) ? 546 : 27);
	                            break;
	                        }
	                    }
	                }
	            } else {
	                if (GameScreen.anchor == 13) { if (GameScreen.mode == 3) { goTo(33);
	                    } else {
	                        goTo(29);
	                    }
	                } else {
	                    // Anchor 14 shows 31 when the current object's count is 6, otherwise 30.
	                    if (GameScreen.anchor == 14) { goTo(GameScreen.getCurrentObject() == null || GameScreen.getCurrentObject().count != 6 ? 30 : 31);} else {
	                        switch (GameScreen.mode) {
	                        case 2:
	                            goTo(18);
	                            break;

	                        case 1:
	                            goTo(0);
	                            break;

	                        case 3:
	                            goTo(22);
	                            break;
	                        }
	                    }
	                }
	            }
	        }
	        // 546 continues after a result. In mode 2 with anchor 12, it moves to the next group's
	        // screen 19 if one exists; otherwise results 3 to 6 chain to 525 while targets remain,
	        // and everything else returns to 18.
	        if (retCode == 546)
	            switch (GameScreen.mode) {
	            case 1:
	                goTo(0);
	                break;

	            case 2:
	                if (GameScreen.anchor == 12) {
	                    if (GameScreen.findNextGroup() == -1) {
	                        if (lastResult != 3 && lastResult != 5 && lastResult != 4 && lastResult != 6) {
	                            goTo(18);
	                        } else {
	                            if (!finished) {
	                                int nextTarget = GameScreen.nextActionTarget();
	                                if (nextTarget == -1) {
	                                    goTo(18);
	                                } else {
	                                    goTo(525);
	                                }
	                            } else {
	                                goTo(21);
	                            }
	                        }
	                    } else {
	                        GameScreen.cursorIndex = GameScreen.findNextGroup();
	                        goTo(19);
	                    }
	                } else {
	                    goTo(GameScreen.cursorIndex != 0 || GameScreen.matchIndex != 0 ? 18 : 0);
	                }
	                break;

	            case 3:
	                goTo(22);
	                break;
	            }
	        if (retCode == 527) {
	            goTo(35);
	        }
	        // 532 to 536 start a mode-3 replay of the unit chosen by command and, for 534 and 535,
	        // the selected index + 1.
	        if (retCode == 532 || retCode == 533 || retCode == 534 || retCode == 535 || retCode == 536) {
	            GameScreen.mode = 3;
	            switch (retCode) {
	            case 532:
	                GameScreen.pendingEvent = GameScreen.findUnitIndex(1, 0);
	                break;

	            case 533:
	                GameScreen.pendingEvent = GameScreen.findUnitIndex(1, 1);
	                break;

	            case 534:
	                GameScreen.pendingEvent = GameScreen.findUnitIndex(selected + 1, 2);
	                break;

	            case 535:
	                GameScreen.pendingEvent = GameScreen.findUnitIndex(selected + 1, 3);
	                break;
	            }
	            if (GameScreen.getCurrentKind() == 0) {
	                Game.progress = new GameScreen(3, GameScreen.getCurrentSubtype());
	                Game.pausedFlag = true;
	                Game.changeState(2);
	            }
	        }
	        // 547 sets savedScreen to 0 on every non-null definition, then saves.
	        if (retCode == 547) {
	            for (int i = 0; i < GameScreen.definitions.length; i++) {
	                if (GameScreen.definitions[i] != null) {

	                    GameScreen.definitions[i].savedScreen = 0;
	                }
	            }

	            Game.instance.saveGame();
	            goTo(25);
	        }
	        // 509 resets all progress (level data, scores, level flags, every definition and
	        // finished), then saves and opens the main menu.
	        if (retCode == 509) {
	            for (int i = 0; i < GameScreen.levelData.length; i++) {
	                if (GameScreen.levelData[i] != null) {
	                    GameScreen.levelData[i].cleared = false;
	                }
	            }

	            GameScreen.cursorIndex = 0;
	            GameScreen.matchIndex = 0;
	            GameScreen.bonusScore = 0;
	            GameScreen.charge = 0;
	            GameScreen.phase = 0;
	            GameScreen.frameCounter = 0;
	            GameScreen.gameSpeed = 0;
	            GameScreen.originRow = -1;
	            for (int i = 0; i < levelDone.length; i++) {
	                levelDone[i] = false;
	            }

	            for (int i = 0; i < GameScreen.definitions.length; i++) {
	                GameScreen.definitions[i].cleared = false;
	                GameScreen.definitions[i].savedScreen = 0;
	            }

	            GameScreen.pendingEvent = 0;
	            GameScreen.groupIndex = 0;
	            finished = false;

	            Game.instance.saveGame();
	            goTo(0);
	        }
	        if (retCode == 552) ServerWorker.startRegistration();
	        if (retCode == 557) ServerWorker.startHighScores();
	        if (retCode == 556) {
	            blocked = true;
	            goTo(0);
	        }
	        if (retCode == 553) {
	            blocked = false;
	            goTo(0);
	        }
	        if (retCode == 554) {
	            savedSelect = selected;
	            ServerWorker.startRateGame(savedSelect);
	        }
	        if (retCode == 559) ServerWorker.startRecommendations();
	        if (retCode == 560) ServerWorker.openLobby();
	        // 564 opens rating screen 48 for transport version 2 and screen 55 otherwise.
	        if (retCode == 564) {
	            boolean flag1 = ServerWorker.transportVer == 2;
	            int target = flag1 ? 48 : 55;
	            goTo(target);
	        }
	        if (retCode == 561) ServerWorker.startSubmitScore();
	        // 563 stores the score for a retry and then follows the 562 path to Game.lastStage.
	        int next;
	        if (retCode == 563) {
	            ServerWorker.retryScore = ServerWorker.score;
	            ServerWorker.retryPending = true;
	            next = 562;
	            Game.instance.saveGame();
	        } else {
	            next = retCode;
	        }
	        if (next == 562) goTo(Game.lastStage);
	        if (next == 565) Game.endScreen(0);
	        if (next == 522) goTo(Game.pendingScreen);
	        lastCommand = retCode;
	}

	/**
	 * Opens screen target when it is below 500 or runs command target when it is above 500; 500
	 * does nothing. Screens first pass through the redirects below, then the dynamic rows are
	 * rebuilt and the per-screen state is reset.
	 */
	public final void goTo(int target) {
		if (target != 500) {
			if (target < 500) {
				// A failed save diverts any screen to 13 once, keeping the wanted screen in
				// Game.pendingScreen for command 522.
				if (!Game.saveFailed) {
					if (Game.transitionFlag && !Game.suspended)
						target = Game.resolveStage(target);
				} else {
					Game.pendingScreen = target;
					Game.saveFailed = false;
					target = 13;
				}
			}
			if (target < 500) {
				cursorRow = 0;
				int next = target;
				// While suspended, the main menu is replaced by screen 4 or 5 depending on
				// Game.quitFlag.
				if (target == 0 && Game.suspended)
					next = !Game.quitFlag ? 4 : 5;
				setRange(Game.screenHeight * 3 / 20, Game.screenHeight * 17 / 20);
				// count is pointed at the screen's own row so that the build call overwrites it in
				// place.
				if (next == 4) {
					count = 4;
					buildPauseMenu();
				}
				switch (next) {
				case 18:
					GameScreen.cursorIndex = GameScreen.matchIndex;
					count = 18;
					buildTitleMenu();
					break;
				case 20:
					count = 20;
					buildSlotMenu();
					break;
				case 21:
					count = 21;
					buildItemMenu();
					break;
				case 22:
					count = 22;
					buildGameMenu();
					break;
				case 23:
					count = 23;
					buildPlayerMenu();
					break;
				case 24:
					count = 24;
					buildLevelMenu();
					break;
				case 25:
					count = 25;
					buildReportMenu();
					break;
				}
				if (next == 19) {
					Game.resetScroll();
					count = 19;
					buildDifficultyMenu();
				}
				if (next == 0) {
					slot = 0;
					count = 0;
					buildMainMenu();
				}
				// Selection, slot and clock restart for every screen, and the two key-cell texts
				// come from the new row.
				lastTick = Game.getGameClock();
				selected = 0;
				screenId = next;
				itemTotal = itemCount(-1);
				Game.setMessageIds(cellMod(-1, -1), cellMod(-1, -2));
				if (0 == 0) {
					slot = 0;
					slotCount = 0;
				}
				// Flag 1024 measures every item so that screens 48 and 55 can centre the list at
				// offset = (screenWidth - maxWidth) / 2.
				if (hasFlag(-1, 1024)) {
					maxWidth = 0;
					int n = itemCount(next);
					for (int i = 0; i < n; i++) {
						int w = Game.textWidth(Game.getString(cellMod(next, i)));
						if (w > maxWidth)
							maxWidth = w;
					}
				}
				if (next == 55 || next == 48) {
					offset = (Game.screenWidth - maxWidth) / 2;
					// With transport version 3, screen 55 opens with selection 5.
					if (next == 55 && ServerWorker.transportVer == 3)
						selected = 5;
				}
				// Screen 44 splits a two-thirds-height area into entries two lines tall: a screen
				// 320 high with lineHeight 14 gives threshold 34, maxLength 213 and perRow 6, and
				// 10 scores make pageCount 2.
				if (next == 44) {
					ServerWorker.threshold = (3 + Game.lineHeight) * 2;
					ServerWorker.maxLength = Game.screenHeight * 2 / 3;
					perRow = ServerWorker.maxLength / ServerWorker.threshold;
					pageCount = ServerWorker.highScore / perRow;
					if (ServerWorker.highScore % perRow != 0)
						pageCount++;
					String s = (new StringBuffer()).append(Game.getString(125)).append(" ").append(ServerWorker.scoreParser.version).toString();
					// A version below 1 replaces the title with text 126.
					if (ServerWorker.scoreParser.version < 1)
						s = Game.getString(126);
					lines = Game.wrapTextLines(s, 5, Game.screenWidth);
				}
				// Screen 37 cycles five backgrounds, starting on the level awaiting purchase, or
				// on the saved level when none is pending.
				if (screenId == 37) {
					slotCount = visibleRows;
					slot = savedScreen == -1 ? Game.savedLevel : savedScreen;
					loadBackground(slot);
				}
				// Screen 36 cycles the four labelled levels, starting on the last one picked or on
				// the current speed.
				if (screenId == 36) {
					slotCount = labelIds.length;
					slot = selectedSub == -1 ? GameScreen.gameSpeed : selectedSub;
					openSubView();
				}
				// Screens with a footer text wrap it now, so drawing and scrolling use the new
				// lines.
				if (footerId(-1) != -1)
					loadText();
			} else {
				handleCommand(target);
			}
			// Music 3 plays after every target except 1, commands included.
			if (target != 1)
				Game.playMusic(3);
		}
	}

	/**
	 * Builds a small record rather than a menu: count, slot, selectedSub and slotCount take the
	 * arguments, itemTotal becomes 1 only when numItems is 2, and five-slot arrays receive the
	 * addEntry data.
	 */
	public Definition(int numItems, int aData, int aMode, int aCount) {
		selectedSub = 99;
		centerX = -1;
		count = numItems;
	    slot = aData;
	    selectedSub = aMode;
	    if (count == 2)
	        itemTotal = 1;
	    slotCount = aCount;
	    items = new int[5][];
	    percents = new int[5];
	    cellData = new int[5];
	}

/**
 * Base of the constructor chain: no row table yet, a 25-slot staging buffer, and no selection.
 */
public Definition(boolean sel) {
	items = null;
    cellData = new int[25];
    selected = -1;
}

/**
 * Adds layout: margin is 1/40 of the screen height, the text area spans 3/20 to 17/20 of it, and
 * charsPerLine divides the screen width by what Game.drawChar returns for 'W'.
 */
public Definition(boolean isFreeImageCheckEnabled, boolean selectedEvenColumns) {
	this(false);
	margin = (Game.screenHeight / 40) + 0;
   centerX = Game.centerX;
   setRange(Game.screenHeight * 3 / 20, Game.screenHeight * 17 / 20);
   charsPerLine = Game.screenWidth / Game.drawChar((Graphics) null, 'W', 0, 0);
}

/**
 * Forwards to the two-argument constructor; all three flags are ignored.
 */
public Definition(boolean first, boolean second, boolean third) {
	this(false, false);
}

/**
 * Loads the arrows and the logo only when they are missing, the portraits once with no failure
 * handling, and the background sheet and newscaster image on every call. The arrows and the
 * background fall back to null on any failure, so drawing skips them.
 */
public final void loadSprites() {
	
	 if (arrowSprites == null)
     {
         try
         {
        	 Image arrows = Game.loadImage("arrows.png");
             arrowSprites = new SpriteSheet();
             arrowSprites.image = arrows;
             arrowSprites.loadData("arrows.dat");
             arrowSprites.shift(0, 0);
             arrowSprites.flipEnabled = false;
     }
         catch (Throwable e)
         {
             arrowSprites = null;
         }
     }
     if (Game.overlayImage == null)
     {
         Game.overlayImage = Game.loadImage("logo.png");
     }
     if (portraitSprites == null)
     {
         portraitSprites = new SpriteSheet();
         portraitSprites.image = Game.loadImage("portraits.png");
         portraitSprites.loadData("portraits.dat");
         // Shifts the sheet by half its cols and rows, so frames are drawn around the given point.
         portraitSprites.shift(portraitSprites.cols / 2, portraitSprites.rows / 2);
     }
     try
     {
         bgSprites = new SpriteSheet();
         // The image is set from the saved level's palette before bs.dat is read.
         loadBackground(Game.savedLevel);
         bgSprites.loadData("bs.dat");
     }
     catch (Throwable _ex)
     {
         bgSprites = null;
     }
     newscasterImage = Game.loadImage("newscaster.png");
}

/**
 * Drops the logo, the background sheet and the sub-view sprite; arrows and portraits stay loaded.
 */
public final void releaseResources() {
	Game.overlayImage = null;
    bgSprites = null;
    currentView = null;
	
}


/**
 * Runs once per tick for the current screen. It moves the selection, confirms or backs out through
 * the cell commands, cycles slot and scrolls text, then does screen-specific work such as text
 * entry, ticker updates and section paging.
 */
public final void handleInput() {
	int direction = 0;
    if (screenId != -1) {
	    	// Selection moves with keys 5 and 6, or with 3 and 4 when flag 4096 is set. Flag 8
	    	// swaps which key goes back, and flag 16 clamps instead of wrapping: with 4 items,
	    	// going back from 0 gives 3 when wrapping and 0 when clamped.
	    	if (itemTotal > 0 && !hasFlag(-1, 32)) {
	    		boolean prevPressed;
	            int nextKey;
	            if (!hasFlag(-1, 4096))
	            {
	                prevPressed = Game.consumeKey(5);
	                nextKey = 6;
	            } else
	            {
	                nextKey = 4;
	                prevPressed = Game.consumeKey(3);
	            }
	            boolean nextPressed = Game.consumeKey(nextKey);
	            boolean isVertical = hasFlag(-1, 8);
	            boolean wrap = !hasFlag(-1, 16);
	            if ((!isVertical && prevPressed) || (isVertical && nextPressed)) {
	                selected--;
	                if (selected < 0) selected = wrap ? (itemTotal - 1) : 0; 
	            } else if ((!isVertical && nextPressed) || (isVertical && prevPressed)) {
	            	selected++;
	                if (selected == itemTotal) selected = wrap ? 0 : (itemTotal - 1); 
	            } 
	    	} 
            // On the 551 entry, the confirm keys toggle music instead of navigating; music 3 is
            // tried first while a game exists, with music 0 as the fallback.
            if (itemCount(-1) > 0 && isAvailable(selected)) {
	        if ((Game.consumeKey(1) || Game.consumeKey(7))) {
	            if (cellValue(-1, selected) == 551) {
	                Game.musicPlayed = !Game.musicPlayed;
	                if (Game.musicPlayed) {
	                    if (Game.progress != null) {
	                        if (!Game.playMusic(3)) Game.playMusic(0);
	                    } else Game.playMusic(0);
	                }
	                else Game.stopMusic();
	            }
	        } 
	    	} else {
            // Flags 256 and 2048 make key 1 run cell -1 whatever is selected; otherwise keys 1 and
            // 7 run the selected item's command.
            if (!hasFlag(-1, 256) && !hasFlag(-1, 2048)) {
                if (Game.consumeKey(7) || Game.consumeKey(1)) goTo(cellValue(-1, selected));
            } else if (Game.consumeKey(1)) goTo(cellValue(-1, -1));
            }

	    	// Key 2 runs cell -2, saving first on screen 2.
	    	if (Game.consumeKey(2)) { 
	        if (screenId == 2) Game.instance.saveGame();
	        if (0 == 0) goTo(cellValue(-1, -2));         
	    	}
		    // Flag 2048 also freezes slot and scrolling; keys 3 and 4 cycle slot with wraparound
		    // and record the direction used by the paging below.
		    if (!hasFlag(-1, 2048)) {
		    	if (Game.consumeKey(3) && 0 == 0) {
		            direction = -1;
		            slot--;
		            if (slot < 0) slot = slotCount - 1;
		        }
		        if (Game.consumeKey(4) && 0 == 0) {
		        	slot++;
		            direction = 1;
		            if (slot >= slotCount) slot = 0;
		        }
		        if (0 == 0) {
                    boolean scrollUp;
                    boolean scrollDown;
                    // Flag 64 scrolls one line per press; otherwise held keys keep scrolling, read
                    // through repeat events when Game reports them.
                    if (!hasFlag(-1, 64))
                    {
                        if (Game.hasRepeatEvents)
                        {
                            scrollUp = Game.consumeKeyAny(5);
                            scrollDown = Game.consumeKeyAny(6);
                        } else
                        {
                            scrollUp = Game.isKeyHeld(5);
                            scrollDown = Game.isKeyHeld(6);
                        }
                    } else
                    {
                        scrollUp = Game.consumeKey(5);
                        scrollDown = Game.consumeKey(6);
                    }
                    if (scrollUp)
                    {
                        cursorRow--;
                        if (cursorRow < 0)
                            cursorRow = 0;
                    }
                    if (scrollDown)
					 {
					       cursorRow++;
					       // cursorRow stays within 0..pageCount-1.
					       if (cursorRow >= pageCount)
					           cursorRow = pageCount - 1;
		            
					}
		        }
		    }
	 
            // Screen 45 text entry runs only while Game.state is 1 and a transport is present.
            if (Game.state == 1) { if (ServerWorker.transportVer != 0 && screenId == 45) {
                	boolean wasEnabled = ServerWorker.enabled;
                    if (ServerWorker.enabled && Game.getGameClock() > ServerWorker.nextTime)
                    {
                        ServerWorker.appendMode = true;
                        ServerWorker.keyIndex = -1;
                    }
                    // pendingKey runs through 0 to 9; drawScreen shows '_' for values below 8 and
                    // a space otherwise, so the cursor blinks.
                    if (ServerWorker.pendingKey++ > 8)
                        ServerWorker.pendingKey = 0;
                    // Except with transport version 2, which has one field, an up or down key
                    // switches the field that receives keys.
                    if (ServerWorker.transportVer != 2 && (Game.lastDigit == Game.keyUp || Game.lastDigit == Game.keyDown))
                        ServerWorker.enabled = !wasEnabled;
                    StringBuffer builder = null;
                    if (ServerWorker.enabled)
                        builder = ServerWorker.secondaryInput;
                    else
                        builder = ServerWorker.primaryInput;
                    ServerWorker.handleKey(builder);
                    Game.lastDigit = Game.lastKeyCode;
                }
                // Screen 1 answers itself once more than 10000 clock units have passed, choosing
                // 506 or 511 by musicPlayed.
                if (screenId == 1 && Game.getGameClock() - lastTick > 10000) goTo(Game.musicPlayed ? 506 : 511);
                
                // On paging screens, left and right seek a section and reopen the screen only when
                // the seek succeeds.
                if (screenId == 18) { if (direction > 0) { if (GameScreen.seekNextSection(true)) goTo(18); } else { if (direction < 0 && GameScreen.seekPrevSection(true)) goTo(18); }}
                if (screenId == 19) {
                    int mode = GameScreen.getGroupStartX();
                    // Group kinds 5 and 6 show a ticker: the first tick starts it halfway between
                    // the newscaster image bottom and Game.lineY, and later ticks advance it.
                    if (mode == 5 || mode == 6) { 
                        if (Game.scrollText == null)
                        {
                            String text = Game.getString(footerId(-1));
                            int startY;
                            if (newscasterImage != null)
                            {
                                startY = Game.centerY + newscasterImage.getHeight() / 2;
                                startY += (Game.lineY - startY) / 2;
                            } else
                            {
                                startY = Game.screenHeight / 2;
                            }
                            Game.startScroll(text, 0, startY - Game.lineHeight / 2, Game.screenWidth);
                        } else
                        {
                           Game.updateScroll();
                        }
                    }
                }
                if (screenId == 22) { if (direction > 0) { if (GameScreen.seekNextSubSection()) goTo(22); } else { if (direction < 0 && GameScreen.seekPrevSubSection()) goTo(22); }}
                if (screenId == 25) { if (direction > 0) { if (GameScreen.seekNextSubSection()) goTo(25); } else { if (direction < 0 && GameScreen.seekPrevSubSection()) goTo(25); }}
                // Moving on screens 37 and 36 remembers the choice and reloads that choice's
                // picture.
                if (screenId == 37 && direction != 0) { savedScreen = slot; loadBackground(slot); }
                if (screenId == 36 && direction != 0) { selectedSub = slot; openSubView(); }
         	}
       
	}
	
}

/**
 * Paints the current screen in this order: black background, level panels of screens 36 and 37,
 * logo or header, portraits, online screens, and finally the item list with its highlight,
 * scrolled so the selection stays visible.
 */
public final void drawScreen(Graphics g) {
 if (screenId != -1) {
    int sel = selected;
    int listCenterY = Game.screenHeight>>1;
    int firstItem = 0;
    int y = 1;
    boolean showLogo = Game.overlayImage != null && hasFlag(-1, 4);
    // headerBottom is the logo height plus 10%, or one header line with margins when no logo
    // shows.
    int headerBottom = margin*2 + Game.lineHeight;
    if (showLogo) headerBottom = (Game.overlayImage.getHeight()*110/100) + 1;
    else y = Game.screenHeight/8 + 0;
    g.setColor(0);
    g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    if (screenId == 18 || screenId == 22 || screenId == 41 || screenId == 25) drawSideIcons(g, Game.screenWidth / 20 - 0, Game.screenHeight / 4 - 0);
    // Screens 36 and 37 frame a panel between the header line and a footer line placed 1.5 text
    // lines above the bottom.
    if (screenId == 36 || screenId == 37) {
    int footerY = Game.screenHeight - (Game.lineHeight*3)/2;
    g.setColor(0xffffff);
 	g.drawLine(0, headerBottom, Game.screenWidth, headerBottom);
    g.drawLine(0, footerY - 0, Game.screenWidth, footerY - 0);
	int footerTextY = footerY - (Game.lineHeight*3)/2;

   if (screenId == 37) {
    		 int topTextY = headerBottom + Game.lineHeight/2;
	    	  // Screen 37 shows the price of the current speed at the top and the player's
	    	  // bonusScore at the bottom, with the background sheet centred between the two lines.
	    	  Game.drawAlignedText(g, (new StringBuffer()).append("$").append(prices[GameScreen.gameSpeed]).toString(), Game.screenWidth, topTextY, 8);
	    	  Game.drawAlignedText(g, (new StringBuffer()).append("$").append(GameScreen.bonusScore).toString(), Game.screenWidth, footerTextY, 8);
	        if (bgSprites != null) {
	            int bgY = headerBottom + (((footerY - headerBottom) - bgSprites.getFrameHeight(0))/2);
	            int bgX = Game.centerX - bgSprites.getFrameWidth(0)/2;
                bgSprites.drawFrame(g, 0, bgX, bgY, false);
	    	  drawSideIcons(g, bgX/2, headerBottom + (footerY - headerBottom)/2);
	        }
	    	  Game.drawText(g, Game.getString(labelIds[GameScreen.gameSpeed]), Game.lineHeight/2, topTextY);
    }

   if (screenId == 36) {
      int level = slot;
	    g.setColor(0);
	    int areaTop = headerBottom + 1;
	    // Screen 36 splits the panel height by percent: a banner from 8% (23% tall, on a 28% dark
	    // backing) and the stat bars from 40%, 57% tall, or reaching down to the footer line on
	    // screens up to 128 high.
	    int bannerOffset = ((footerTextY - areaTop)*8)/100;
	    int bannerBackHeight = ((footerTextY - areaTop)*28)/100;
	    int barsTop = (((footerTextY - areaTop)*40)/100) + areaTop;
		g.fillRect(0, bannerOffset + areaTop, Game.screenWidth, bannerBackHeight);
	    g.fillRect(0, barsTop, Game.screenWidth, footerTextY - barsTop);
	    g.setColor(0x4d6878);
	    int bannerHeight = ((footerTextY - areaTop)*23)/100;
		g.fillRect(0, bannerOffset + areaTop, Game.screenWidth, bannerHeight);
	    int barsHeight = ((footerTextY - areaTop)*57)/100;
		if (Game.screenHeight <= 128) barsHeight = (footerY - barsTop) - 1;
		g.setColor(0x2f4a5a);
		g.fillRect(0, barsTop, Game.screenWidth, barsHeight);
		Game.drawText(g, Game.getString(levelDone[level] ? labelIds[level] : 0x13), (Game.screenWidth*3)/10, (bannerOffset + areaTop) + bannerHeight/2 - Game.lineHeight/2);
		currentView.paintSprite(g, (Game.screenWidth*2)/10, (bannerOffset + areaTop) + bannerHeight/2);
		drawSideIcons(g, 5, (bannerOffset + areaTop) + bannerHeight/2);
	    // The row 0 label only widens the label column; rows 1 to 3 each draw a bar.
	    int barLabelIds[] = {
	            294, 293, 291, 292
	        };
	    int barColors[] = {
	            0xdf0029, 0x960018, 0x5f8ac5, 0x324395, 0x78c470, 0x7524
	        };
	    int maxTextW = 0;
		for (int i = 0; i < barLabelIds.length; i++)
	        {
	            int textW = Game.textWidth(Game.getString(barLabelIds[i]));
	            if (maxTextW < textW)
	                maxTextW = textW;
	        }

		int barX = maxTextW + Game.lineHeight*2;
	        for (int row = 0; row < barLabelIds.length; row++)
	        {
	            String label = Game.getString(barLabelIds[row]);
	            // Rows sit at equal fifths of the bar area.
	            int rowY = barsTop + (barsHeight*(row + 1))/(barLabelIds.length + 1);
	            if (row != 0)
	            {
	                Game.drawText(g, label, Game.lineHeight/2, (rowY + 0) - Game.lineHeight/2);
	                int barY = (rowY + 0) - Game.lineHeight/2;
	                int barW = (Game.screenWidth*19)/20 - barX;
	                int barH = Game.lineHeight;
	                g.setColor(0xffffff);
	                g.drawRect(barX, barY, barW, barH);
	                // Each bar uses a pair of colours, fill first and backing second, with row 1
	                // using the first pair. The fill width is the level's percent: for level 2,
	                // row 1 reads percents[6], which is 80, so 80% of the inner width is filled.
	                int colorIndex = (row - 1)*2;
	                g.setColor(barColors[colorIndex + 1]);
	                g.fillRect(barX + 2, barY + 2, barW - 2 - 1, barH - 2 - 1);
	                int innerW = barW - 2 - 1;
	                int fillW = ((innerW*percents[level*3 + (row - 1)])/100);
	                g.setColor(barColors[colorIndex]);
	                g.fillRect(barX + 2, barY + 2, fillW, barH - 2 - 1);
	            } else
	            if (levelDone[level] && level == GameScreen.gameSpeed)
	                Game.drawAlignedText(g, Game.getString(295), Game.screenWidth/2, rowY - Game.lineHeight/2, 1);
	        }
		}
	  }
    // rowStep (lineHeight + 5) is the same advance drawLabel returns.
    int rowEnd = itemTotal;
    int rowStep = Game.lineHeight + 3 + 2;
 if (showLogo) {
     	g.drawImage(Game.overlayImage, (Game.screenWidth - Game.overlayImage.getWidth())/2, y, 0);
          y += Game.overlayImage.getHeight();
          // With the logo shown, the list centres between the logo bottom and 9/10 of the screen
          // height.
          listCenterY = y + ((Game.screenHeight*9)/10 - y)/2;
		}
        else if (headerId(-1) != -1) Game.drawAlignedText(g, Game.getString(headerId(-1)), 0, margin, 1);
        boolean tickerShown = false;
        boolean showPortraits = false;
        int portraitFrame = 0;
        int secondFrame = 15;
        // Dialog screens pick portrait frames; screen 19 shows portraits for group kinds 1 to 4
        // and the newscaster ticker otherwise.
        switch (screenId) {
        case 18:
            if (GameScreen.atScriptEnd())
            {
                Game.drawAlignedText(g, (new StringBuffer()).append("$").append(GameScreen.bonusScore).append("/").append("$").append(GameScreen.getMatchedExtra()).toString(), 0, y, 1);
            }
            break;
        case 28: 
        case 26: 
        case 27: 
            portraitFrame = GameScreen.getCurrentLowNibble();
            showPortraits = true;
            break;
		case 29: 
			portraitFrame = GameScreen.getCurrentHighNibble();
            showPortraits = true;
            break;
	    case 31:
		case 30: 
			portraitFrame = 2;
            showPortraits = true;
            break;
        case 19: 
            int kind = GameScreen.getGroupStartX();
            if (kind == 1 || kind == 2 || kind == 3 || kind == 4)
            {
                portraitFrame = GameScreen.getGroupWidth();
                secondFrame = GameScreen.getGroupHeight();
                showPortraits = true;
            } else
            {
                if (newscasterImage != null)
                {
                    int imgX = Game.centerX - newscasterImage.getWidth()/2;
                    int imgY = Game.centerY - newscasterImage.getHeight()/2;
                    g.drawImage(newscasterImage, imgX, imgY, 0);
                }
                tickerShown = true;
                Game.drawScroll(g);
            }
            break;
        default:
        	break;
	    }
        // Frame 0 goes on the left and any other first frame on the right, with the second frame
        // on the opposite side; secondFrame 15 means there is none, and frame 11 is drawn between
        // two portraits.
        if (showPortraits)
        {
            int portraitY = portraitSprites.rows/2;
            int edgeX = portraitSprites.cols/2;
            if (portraitFrame == 0)
            {
            	portraitSprites.drawFrame(g, portraitFrame, edgeX, portraitY, false);
                if (secondFrame != 15)
                	portraitSprites.drawFrame(g, secondFrame, Game.screenWidth - edgeX, portraitY, false);
            } else
            {
            	portraitSprites.drawFrame(g, portraitFrame, Game.screenWidth - edgeX, portraitY, false);
                if (secondFrame != 15)
                	portraitSprites.drawFrame(g, secondFrame, edgeX, portraitY, false);
            }
            if (secondFrame != 15)
            	portraitSprites.drawFrame(g, 11, Game.centerX, portraitY, false);
        }
				   
	    if (ServerWorker.transportVer != 0)
	    {
	        // Screen 45 draws one or two ten-character fields; a box frames only the active field,
	        // and a field shorter than ten characters gets the blinking cursor character.
	        if (screenId == 45)
	        {
	            int boxW = Game.drawChar((Graphics) null, 'W', 0, 0) * 10;
	            int boxX = (Game.screenWidth - boxW)/2;
	            int boxH = Game.lineHeight*16/8;
	            int topOffset = Game.lineHeight*6/2;
	            int textY = Game.screenHeight/2 - topOffset;
	            int textInset = (boxH - Game.lineHeight)/2;
	            String secondaryText = ServerWorker.secondaryInput.toString();
	            String primaryText = ServerWorker.primaryInput.toString();
	            String topLabel = Game.getString(114);
	            String bottomLabel = Game.getString(117);
	            Game.drawAlignedText(g, topLabel, centerX, textY, 1);
	            textY += (Game.lineHeight*3)/2;
	            if (ServerWorker.enabled)
	            {
	                g.setColor(0);
	                g.drawRect(boxX, textY, boxW, boxH);
	                if (secondaryText.length() < 10)
	                {
	                    if (ServerWorker.pendingKey < 8)
	                        secondaryText += '_';
	                    else
	                        secondaryText += ' ';
	                }
	            }
	            Game.drawAlignedText(g, secondaryText, centerX, textY + textInset, 1);
	            if (ServerWorker.transportVer != 2)
	            {
	                textY += Game.lineHeight*3;
	                Game.drawAlignedText(g, bottomLabel, centerX, textY, 1);
	                textY += (Game.lineHeight*3)/2;
	                if (!ServerWorker.enabled)
	                {
	                    g.setColor(0);
	                    g.drawRect(boxX, textY, boxW, boxH);
	                    if (primaryText.length() < 10)
	                    {
	                        if (ServerWorker.pendingKey < 8)
	                            primaryText += '_';
	                        else
	                            primaryText += ' ';
	                    }
	                }
	                Game.drawAlignedText(g, primaryText, centerX, textY + textInset, 1);
	            }
	        }
	        // Screen 44 draws one page of at most perRow scores, never beyond the tenth entry or
	        // the parsed count, each entry taking threshold pixels as two half steps.
	        if (screenId == 44)
	        {
	            int midX = Game.centerX;
	            int entryH = ServerWorker.threshold;
	            int entryY = (Game.screenHeight - perRow*entryH >> 1) + 0;
	            if (ServerWorker.highScore >= 1)
	            {
	                if (ServerWorker.highScore > perRow)
	                {
	                    int upArrowY = Game.screenHeight*35/40;
	                    int downArrowY = Game.screenHeight*37/40;
	                    if (cursorRow == 0)
	                        upArrowY = -1;
	                    if (cursorRow == pageCount - 1)
	                        downArrowY = -1;
	                    drawArrowPair(g, upArrowY, downArrowY, -1);
	                }
	                drawLines(g, lines, 5, margin, 1);
	                int entry = perRow*cursorRow;
	                int entryEnd = entry + perRow;
	                if (entryEnd > 10)
	                    entryEnd = 10;
	                if (entryEnd > ServerWorker.scoreParser.entryCount)
	                    entryEnd = ServerWorker.scoreParser.entryCount;
	                for (; entry < entryEnd; entry++)
	                {
	                    int textX = 10;
	                    Game.drawAlignedText(g, (new StringBuffer()).append("").append(entry + 1).append(". ").toString(), textX, entryY, 4);
	                    textX = midX;
	                    Game.drawAlignedText(g, (new StringBuffer()).append(truncate(ServerWorker.scoreParser.entryNames[entry], (charsPerLine*5)/8)).append(":").toString(), textX, entryY, 1);
	                    textX = midX;
	                    entryY += entryH/2;
	                    Game.drawAlignedText(g, (new StringBuffer()).append("").append(ServerWorker.scoreParser.entryFlags[entry]).toString(), textX, entryY, 1);
	                    entryY += entryH/2;
	                }
	            } else
	            {
	                // With no scores, it shows text 123 at mid screen.
	                drawLines(g, Game.splitTextLines(Game.getString(123), 5, Game.screenWidth), 5, Game.screenHeight >> 1, 1);
	            }
	        }
	    }
	    if (!tickerShown)
	    {
	        if (rowEnd != 0)
	        {
	            // A list taller than 60% of the screen shows only maxListH / rowStep rows, and the
	            // window shifts when the selection is past them. Example: screen 320, rowStep 19
	            // and 11 items give rowEnd 10; selecting item 10 shows items 1 to 10 with the
	            // highlight in the tenth slot, an up arrow and no down arrow.
	            int listH = rowEnd*rowStep - 5;
	            int maxListH = (Game.screenHeight*6)/10;
	            if (listH > maxListH)
	            {
	                rowEnd = maxListH/rowStep;
	                listH = rowEnd*rowStep - 5;
	                if (sel != itemTotal - 1)
	                    drawArrowPair(g, -1, (Game.screenHeight*9)/10, -1);
	                if (sel >= rowEnd)
	                {
	                    firstItem = (sel - rowEnd) + 1;
	                    sel = rowEnd - 1;
	                    rowEnd += firstItem;
	                    drawArrowPair(g, ((Game.screenHeight*35)/40) + 0, -1, -1);
	                }
	            }
	            y = listCenterY - listH/2;
	        }
	        // With footer text, the list starts one rowStep below the end of the text instead of
	        // being centred.
	        if (footerId(-1) != -1)
	            y = rowStep + drawText(g);
	        if (rowEnd != 0)
	        {
	            int highlightH = Game.lineHeight + 3;
	            highlightH++;
	            // The highlight is a white bar with a black bar over it, lowered by lineHeight/4,
	            // which leaves white strips of that height above and below; flag 4096 screens show
	            // no highlight.
	            if (!hasFlag(-1, 4096))
	            {
	                int highlightY = (y + sel*rowStep) - 2;
	                int edgeH = Game.lineHeight/4;
	                g.setColor(0xffffff);
	                g.fillRect(0 - 1, highlightY - 1, (Game.screenWidth - 0) + 1, highlightH + edgeH);
	                g.setColor(0);
	                g.fillRect(0 - 1, (highlightY - 1) + edgeH, (Game.screenWidth - 0) + 1, highlightH - edgeH);
	            }
	            for (; firstItem < rowEnd; firstItem++)
	            {
	                String itemText = Game.getString(cellMod(-1, firstItem));
	                int advance;
	                if (isAvailable(firstItem))
	                {
	                    itemText = Game.getString(cellMod(-1, firstItem));
	                    // The music entry adds text 37 or 38 according to its current state.
	                    if (cellValue(-1, firstItem) == 551)
	                        itemText = (new StringBuffer()).append(itemText).append(" ").append(Game.getString(37 + (Game.musicPlayed ? 1 : 0))).toString();
	                    advance = drawLabel(g, itemText, y);
	                } else
	                {
	                    advance = drawLabel(g, itemText, y);
	                }
	                y += advance;
	            }
	            
	        }
	    }
	    // The overlay is drawn last, over everything on the screen.
	    Game.drawOverlay(g);
   }
}

}
