/*
 * Runs a table-driven menu. Each screen is an int array in rows: five fixed slots (a packed header
 * entry, a packed second entry, a title string id, a body-text string id, flag bits), then one
 * packed entry per item. A packed entry keeps a string id in its low four decimal digits and a
 * target above them. changeScreen treats targets below 500 as screens and passes larger ones to
 * handleCommand, which updates GameCanvas, LookupTables and PushManager state. The no-argument
 * constructor fills the table through rowBuffer and commitRow, changeScreen rebuilds the
 * game-dependent pages, and handleInput and render read the current row every frame.
 */
package unnamed;

/**
 * Instances keep their own screen table and cursors, while sprites, level unlock flags and the
 * text made by resolveLabelId sit in static fields that every instance shares; the four-int
 * constructor makes a small instance with five-slot arrays for addRow instead of the menu table.
 */
public final class MenuScreen {
    /**
     * Has two uses: addRow's fill count (0 to 5) in four-int-constructor instances, and, in the
     * menu instance, the slot picked on screen 37, where -1 means none and changeScreen falls back
     * to GameCanvas.savedLevel.
     */
    public int rowsAdded;
    /**
     * Number of items on the current screen, copied from countItems by changeScreen; handleInput
     * wraps selectedIndex inside 0..itemCount-1 and render sizes the list from it.
     */
    public int itemCount;
    /**
     * Highlighted item; changeScreen resets it to 0, and commands 507, 528, 529, 534, 535 and 554
     * read it as the chosen option.
     */
    public int selectedIndex;
    /**
     * First shown line of wrapped text, or the page number on screen 44; handleInput keeps it in
     * 0..maxScroll-1 and changeScreen resets it to 0 for each new screen.
     */
    public int scrollOffset;
    public int rowHeight;
    public int marginTop;
    /**
     * topY, bottomEdge and contentHeight bound the body-text area that layoutRows sets, and
     * drawWrappedLines centres text inside it.
     */
    public int topY;
    public int bottomEdge;
    public int contentHeight;
    /**
     * Horizontal choice on screens 36 and 37, moved by keys 3 and 4 and wrapped over pageCount.
     */
    public int cursor;
    /**
     * How many wrapped lines fit in contentHeight; a value of -1 from the four-int constructor
     * stays until layoutRows or setVisibleRange runs.
     */
    public int visibleRows;
    /**
     * Level last picked on screen 36; -1 makes changeScreen start that screen at
     * LookupTables.gainValue instead.
     */
    public int pendingLevel;
    /**
     * Screen table indexed by screen id; slot layout is given with setHeaderPacked, setRowPacked
     * and getRowValue.
     */
    public int[][] rows;
    public int[] rowIds;
    public int rowCount;
    /**
     * Staging area for the row being built: slots 0 to 4 are the fixed fields and items start at
     * 5, so 25 entries hold at most 20 items.
     */
    public int[] rowBuffer;
    /**
     * Items staged since the last commitRow, so the next item goes to rowBuffer[5 + pendingItems].
     */
    public int pendingItems;
    public int screenId;
    public int textX;
    public int lastCommand;
    public int labelX;
    public int maxWidth;
    public int maxTextWidth;
    /**
     * Number of valid scroll positions: wrapText sets it to lines minus visibleRows plus 1 (at
     * least 1), and changeScreen sets it to the page count on screen 44.
     */
    public int maxScroll;
    public int rowsPerPage;
    /**
     * Number of horizontal choices; changeScreen sets 5 on screen 37, 4 on screen 36 and 0
     * elsewhere.
     */
    public int pageCount;
    public int subIndex;
    /**
     * Body text split into lines by wrapText, or the score heading built by changeScreen for
     * screen 44; null when the screen has no body text.
     */
    public String[] wrappedLines;
    public boolean active;
    private MapCanvas backgroundImage;
    /**
     * Price per level indexed by LookupTables.gainValue; applyTileOffsets replaces the whole array
     * with tileIds when that is set.
     */
    public int[] levelCosts;
    private static GameSprite portraitView;
    /**
     * String ids of the level names; its length of 4 is also the page count of screen 36 and the
     * size of levelUnlocked.
     */
    public static final int[] labelIds;
    /**
     * One flag per level, read by command 538 and by the screen 36 drawing; command 509 clears all
     * of them.
     */
    public static final boolean[] levelUnlocked;
    /**
     * Page count of screen 37, matching the five palette names chosen by loadBackgroundSprite.
     */
    private static int slotCount;
    public static SpriteSet portraitSprite;
    private static SpriteSet arrowSprite;
    private static SpriteSet backgroundSprite;
    /**
     * LookupTables.currentState() captured when commands 523 to 529 start play; command 546 reads
     * it later to pick where to go.
     */
    private static int resultCode;
    /**
     * When tileIds is non-null, every setter that calls applyTileOffsets copies tileIds,
     * tileOffsetX and tileOffsetY into levelCosts, textX and labelX.
     */
    public static int tileOffsetX;
    public static int tileOffsetY;
    public static int[] tileIds;

    /**
     * GameCanvas.time() at the last screen change; on screen 1, handleInput moves on by itself
     * once more than 10000 has passed since then.
     */
    public static int lastActionTime;
    /**
     * Set by command 556 and on first run, cleared by 553; while set, buildOptionsPage leaves out
     * the community item.
     */
    public static boolean extraMode;
    /**
     * Text produced by resolveLabelId when it returns 999, and by nothing else shown here.
     */
    public static String tooltipText;
    /**
     * When set, commands 524 and 546 go to screen 21 instead of running the next step; command 509
     * clears it.
     */
    public static boolean bonusAvailable;
    static {
        labelIds = new int[] { 159, 160, 162, 163 };
        levelUnlocked = new boolean[4];
        slotCount = 5;
    }

    /**
     * Root of the constructor chain; the boolean arguments are ignored, and selectedIndex stays -1
     * until changeScreen sets 0.
     */
    public MenuScreen(final boolean b, final boolean b2) {
        this.rows = null;
        this.rowBuffer = new int[25];
        this.selectedIndex = -1;
    }

    /**
     * Takes its layout from the current GameCanvas size: a title margin of 1/40 of the height, a
     * text area from 15% to 85% of the height, and maxTextWidth as the count of 'W' glyphs that
     * fit across, e.g. 240 / 12 = 20.
     */
    public MenuScreen(final boolean b, final boolean b2, final boolean b3) {
        this(false, false);
        this.marginTop = GameCanvas.screenHeight / 40 + 0;
        this.textX = GameCanvas.centerX;
        this.layoutRows(GameCanvas.screenHeight * 3 / 20, GameCanvas.screenHeight * 17 / 20);
        this.maxTextWidth = GameCanvas.screenWidth / GameCanvas.charWidth((MapCanvas) null, 'W', 0, 0);
    }

    public MenuScreen(final boolean b) {
        this(false, false, false);
    }

    /**
     * A string that fits is returned as is; otherwise it keeps maxLength - 2 characters and
     * appends three dots, so the result is one longer than maxLength: truncate("ABCDEFGH", 5)
     * gives "ABC...". A maxLength below 2 gives setLength a negative length, which StringBuffer
     * rejects with an exception.
     */
    public static String truncate(final String s, final int maxLength) {
        if (s.length() > maxLength) {
            final StringBuffer sb = new StringBuffer(s);
            sb.setLength(maxLength - 2);
            sb.append("...");
            return sb.toString();
        }
        return s;
    }

    /**
     * Builds the full menu table once. Each commitRow stores the staged row at index rowCount and
     * then increments it, so the order of the blocks below fixes every screen id: options is 0,
     * pause 4, the game-dependent pages 18 to 25 land where changeScreen rebuilds them, and the
     * community pages run from 43 to 62. Adding or removing a block shifts every later id and
     * breaks the numeric targets used all over this class.
     */
    public MenuScreen() {
        this(false);
        // -1 in both fields means no slot and no level chosen yet, so changeScreen falls back to
        // the saved values the first time screens 37 and 36 open.
        this.rowsAdded = -1;
        this.pendingLevel = -1;
        this.levelCosts = new int[] { 100, 500, 2500, 6000 };
        // Twelve percentages, three per level, drawn as the three bars on screen 36 at index level
        // * 3 + (bar - 1); level 2, bar 1 reads index 6, value 80.
        this.rowIds = new int[] { 20, 80, 40, 40, 60, 60, 80, 60, 100, 100, 100, 100 };
        // 65 slots hold the 63 rows committed below.
        this.rows = new int[65][];
        this.buildOptionsPage();
        // Row 1: the header 29/506 packs to 5060029, and flag 256 makes key 1 run command 506 and
        // key 2 run 511; handleInput also sends one of them by itself after the idle timeout.
        this.setHeaderPacked(29, 506);
        this.setRowPacked(30, 511);
        this.setRowAttributes(0, 1, 256);
        this.commitRow();
        // Row 2 holds settings. Item 36/551 is the sound toggle, which handleInput flips in place
        // and render suffixes with the on or off string.
        this.setHeaderPacked(33, 0);
        this.setRowPacked(35, 0);
        this.setRowAttributes(31, -1, 0);
        // The 4/11 item needs displayMode off and hasOption on, and the 39/14 item needs
        // displayMode off, so row 2 holds one to three items.
        if (!GameCanvas.displayMode && GameCanvas.hasOption) {
            this.addRowItem(4, 11);
        }
        this.addRowItem(36, 551);
        if (!GameCanvas.displayMode) {
            this.addRowItem(39, 14);
        }
        this.commitRow();
        this.setHeaderPacked(34, 0);
        this.setRowPacked(35, 0);
        this.setRowAttributes(89, -1, 0);
        this.addRowItem(90, 15);
        this.addRowItem(91, 7);
        this.addRowItem(92, 8);
        this.addRowItem(93, 9);
        this.commitRow();
        // Row 4 is built here and rebuilt by changeScreen, so pause-page items track LookupTables
        // state at each visit.
        this.buildPausePage();
        // Row 5: header target 1000/500 is label 1000 with the no-op target 500, so key 1 does
        // nothing; item 44/502 runs command 502, which sets menu state 3.
        this.setHeaderPacked(34, 0);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(43, -1, 0);
        this.addRowItem(44, 502);
        this.addRowItem(31, 2);
        this.addRowItem(45, 505);
        this.commitRow();
        // Rows 6 to 10 are single text screens: flag 256 routes key 1 to the header target (501,
        // then 3 three times, then 505 in row 10) and flag 2 places the wrapped text with drawText
        // anchor 4.
        this.setHeaderPacked(29, 501);
        this.setRowPacked(30, 0);
        this.setRowAttributes(32, 40, 256);
        this.commitRow();
        this.setHeaderPacked(34, 3);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(91, 96, 2);
        this.commitRow();
        this.setHeaderPacked(34, 3);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(92, 97, 2);
        this.commitRow();
        this.setHeaderPacked(34, 3);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(93, 98, 2);
        this.commitRow();
        this.setHeaderPacked(29, 505);
        this.setRowPacked(30, 4);
        this.setRowAttributes(32, 48, 256);
        this.commitRow();
        // Row 11 lists five languages; each item runs command 507, which uses the item's position
        // as an index into the language codes.
        this.setHeaderPacked(34, 0);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(4, -1, 0);
        this.addRowItem(5, 507);
        this.addRowItem(6, 507);
        this.addRowItem(7, 507);
        this.addRowItem(8, 507);
        this.addRowItem(9, 507);
        this.commitRow();
        this.setHeaderPacked(29, 508);
        this.setRowPacked(30, 0);
        this.setRowAttributes(3, 99, 256);
        this.commitRow();
        // Row 13 has header target 522, which sends the user back to GameCanvas.returnScreen;
        // changeScreen routes here while GameCanvas.hasOverride is set.
        this.setHeaderPacked(34, 522);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(-1, 70, 0);
        this.commitRow();
        this.setHeaderPacked(29, 509);
        this.setRowPacked(30, 2);
        this.setRowAttributes(39, 10, 256);
        this.commitRow();
        this.setHeaderPacked(34, 3);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(90, 297, 2);
        this.commitRow();
        // No setter runs before this commit, so row 16 repeats row 15's five fixed slots with no
        // items, because commitRow copies whatever rowBuffer still holds.
        this.commitRow();
        this.setHeaderPacked(29, 503);
        this.setRowPacked(30, 0);
        this.setRowAttributes(46, 299, 2048);
        this.commitRow();
        // These builders add rows 18 to 25 in the order changeScreen later rebuilds them: player
        // 18, result 19, select 20, stats 21, team 22, list 23, roster 24, detail 25.
        this.buildPlayerPage();
        this.buildResultPage();
        this.buildSelectPage();
        this.buildStatsPage();
        this.buildTeamPage();
        this.buildListPage();
        this.buildRosterPage();
        this.buildDetailPage();
        // Rows 26 to 31 are body-text screens whose header leads to command 546; body ids 1017 and
        // 1018 are composite ids that resolveLabelId expands.
        this.setHeaderPacked(34, 546);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(-1, 1017, 8192);
        this.commitRow();
        this.setHeaderPacked(34, 546);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(-1, 1018, 8192);
        this.commitRow();
        this.setHeaderPacked(34, 546);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(-1, 310, 8192);
        this.commitRow();
        this.setHeaderPacked(34, 546);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(-1, 67, 8192);
        this.commitRow();
        this.setHeaderPacked(34, 546);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(-1, 68, 8192);
        this.commitRow();
        this.setHeaderPacked(34, 546);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(-1, 69, 8192);
        this.commitRow();
        // Rows 32 and 33 show the totals text built for ids 1014 and 1016, with items for command
        // 536, screen 22 and screen 0.
        this.setHeaderPacked(34, 0);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(51, 1014, 8192);
        this.addRowItem(71, 536);
        this.addRowItem(88, 22);
        this.addRowItem(45, 0);
        this.commitRow();
        this.setHeaderPacked(34, 0);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(52, 1016, 8192);
        this.addRowItem(71, 536);
        this.addRowItem(88, 22);
        this.addRowItem(45, 0);
        this.commitRow();
        this.setHeaderPacked(34, 37);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(285, 288, 0);
        this.commitRow();
        // Row 35 offers command 540 (timed play, then screen 36) and 550 (screen 34 or 37).
        this.setHeaderPacked(34, 0);
        this.setRowPacked(35, 18);
        this.setRowAttributes(-1, -1, 0);
        this.addRowItem(284, 540);
        this.addRowItem(285, 550);
        this.commitRow();
        // Rows 36 and 37 use flags 68 = 4 | 64: the logo is drawn and scrolling moves one step per
        // key press.
        this.setHeaderPacked(34, 538);
        this.setRowPacked(35, 541);
        this.setRowAttributes(-1, -1, 68);
        this.commitRow();
        this.setHeaderPacked(34, 543);
        this.setRowPacked(35, 35);
        this.setRowAttributes(-1, -1, 68);
        this.commitRow();
        // Row 38 confirms a purchase through command 542; row 39 is shown instead when command 543
        // finds the price above LookupTables.bonus.
        this.setHeaderPacked(29, 542);
        this.setRowPacked(30, 37);
        this.setRowAttributes(-1, 289, 0);
        this.commitRow();
        this.setHeaderPacked(34, 37);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(-1, 290, 0);
        this.commitRow();
        this.setHeaderPacked(29, 547);
        this.setRowPacked(30, 25);
        this.setRowAttributes(-1, 50, 0);
        this.commitRow();
        // Row 41 repeats row 40's fixed slots for the same reason as row 16.
        this.commitRow();
        this.setHeaderPacked(34, 0);
        this.setRowPacked(35, 2);
        this.setRowAttributes(-1, -1, 0);
        this.commitRow();
        // n and n2 are 1 when PushManager.community is 1 or 3. Community 1 gets the 559 item
        // labelled 131 plus the 560 item, community 3 only the 559 item labelled 132.
        final int n = (PushManager.community == 1) ? 1 : 0;
        final int n2 = (PushManager.community == 3) ? 1 : 0;
        this.setHeaderPacked(34, 0);
        this.setRowPacked(35, 0);
        this.setRowAttributes(1001, -1, 0);
        this.addRowItem(1004, 557);
        this.addRowItem(101, 564);
        if (n != 0 || n2 != 0) {
            int n3;
            if (n != 0) {
                n3 = 131;
            }
            else {
                n3 = 132;
            }
            this.addRowItem(n3, 559);
        }
        if (n != 0) {
            this.addRowItem(133, 560);
        }
        this.commitRow();
        // Row 44 lists scores; flags 96 = 32 | 64 turn off item selection and make scrolling step
        // once per key press.
        this.setHeaderPacked(1000, 500);
        this.setRowPacked(35, 43);
        this.setRowAttributes(-1, -1, 96);
        this.commitRow();
        // Row 45 is the text-entry screen; its header target 552 starts a score fetch through
        // PushManager.
        this.setHeaderPacked(33, 552);
        this.setRowPacked(35, 46);
        this.setRowAttributes(113, -1, 256);
        this.commitRow();
        this.setHeaderPacked(33, 0);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(109, -1, 0);
        this.addRowItem(1002, 45);
        this.addRowItem(112, 556);
        this.commitRow();
        this.setHeaderPacked(33, 0);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(110, -1, 0);
        this.addRowItem(1020, 553);
        this.addRowItem(112, 556);
        this.commitRow();
        // Row 48 uses flags 1152 = 1024 | 128: changeScreen measures the widest item, and
        // drawLabel places items at labelX, which changeScreen centres; each item runs the rating
        // command 554.
        this.setHeaderPacked(33, 0);
        this.setRowPacked(35, 43);
        this.setRowAttributes(151, -1, 1152);
        this.addRowItem(106, 554);
        this.addRowItem(105, 554);
        this.addRowItem(104, 554);
        this.addRowItem(103, 554);
        this.addRowItem(102, 554);
        this.commitRow();
        // Row 49 shows body text 107, which wrapText extends with the label of the item rated on
        // screen 48 or 55.
        this.setHeaderPacked(34, 43);
        this.setRowPacked(35, 564);
        this.setRowAttributes(151, 107, 0);
        this.commitRow();
        // Rows 50 to 54 use the composite ids 1001 and 1005, which resolveLabelId turns into
        // per-community titles and PushManager message text.
        this.setHeaderPacked(34, 0);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(1001, 118, 0);
        this.commitRow();
        this.setHeaderPacked(34, 43);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(1001, 119, 0);
        this.commitRow();
        this.setHeaderPacked(1000, 500);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(1001, 120, 0);
        this.commitRow();
        this.setHeaderPacked(71, 45);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(1001, 1005, 0);
        this.commitRow();
        this.setHeaderPacked(122, 556);
        this.setRowPacked(71, 45);
        this.setRowAttributes(1001, 121, 0);
        this.commitRow();
        // Row 55 holds ten rating items; changeScreen preselects index 5 on it when
        // PushManager.community is 3.
        this.setHeaderPacked(33, 0);
        this.setRowPacked(35, 43);
        this.setRowAttributes(151, -1, 1152);
        this.addRowItem(143, 554);
        this.addRowItem(142, 554);
        this.addRowItem(141, 554);
        this.addRowItem(140, 554);
        this.addRowItem(139, 554);
        this.addRowItem(138, 554);
        this.addRowItem(137, 554);
        this.addRowItem(136, 554);
        this.addRowItem(135, 554);
        this.addRowItem(134, 554);
        this.commitRow();
        // Rows 56 to 62 end the table; row 57's body id 1003 shows PushManager.statusText unless
        // community is 1.
        this.setHeaderPacked(29, 561);
        this.setRowPacked(30, 562);
        this.setRowAttributes(1001, 144, 0);
        this.commitRow();
        this.setHeaderPacked(34, 562);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(1001, 1003, 0);
        this.commitRow();
        this.setHeaderPacked(34, 563);
        this.setRowPacked(71, 561);
        this.setRowAttributes(1001, 119, 0);
        this.commitRow();
        this.setHeaderPacked(34, 43);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(1001, 145, 0);
        this.commitRow();
        this.setHeaderPacked(122, 556);
        this.setRowPacked(71, 555);
        this.setRowAttributes(1001, 149, 0);
        this.commitRow();
        this.setHeaderPacked(34, 0);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(1001, 1005, 0);
        this.commitRow();
        this.setHeaderPacked(34, 563);
        this.setRowPacked(1000, 500);
        this.setRowAttributes(1001, 119, 0);
        this.commitRow();
    }

    /**
     * Standalone instance with five-slot arrays filled by addRow. selectedIndex is assigned twice
     * and keeps the parameter, and a first argument of 2 presets lastCommand to 1.
     */
    public MenuScreen(final int n, final int n2, final int selectedIndex, final int marginTop) {
        this.selectedIndex = 99;
        this.visibleRows = -1;
        this.scrollOffset = n;
        this.bottomEdge = n2;
        this.selectedIndex = selectedIndex;
        if (this.scrollOffset == 2) {
            this.lastCommand = 1;
        }
        this.marginTop = marginTop;
        this.rows = new int[5][];
        this.rowIds = new int[5];
        this.rowBuffer = new int[5];
    }

    /**
     * Stores the four values and returns true in every case; applyTileOffsets passes -1 for topY,
     * and that value is kept.
     */
    public final boolean setLayout(final int[] levelCosts, final int textX, final int labelX, final int topY) {
        this.levelCosts = levelCosts;
        this.textX = textX;
        this.labelX = labelX;
        this.topY = topY;
        return true;
    }

    /**
     * Like the setters below it, it stores its values and then calls applyTileOffsets, so when
     * tileIds is non-null, levelCosts, textX and labelX end up as the tile values whatever was set
     * before.
     */
    public final void setPendingItems(final int pendingItems) {
        this.pendingItems = pendingItems;
        applyTileOffsets(this);
    }

    /**
     * lastCommand set here feeds command 505, which enters play with true when lastCommand is 548.
     */
    public final void setScreen(final int rowsPerPage, final int lastCommand, final int screenId) {
        this.rowsPerPage = rowsPerPage;
        this.lastCommand = lastCommand;
        this.screenId = screenId;
        applyTileOffsets(this);
    }

    public final void setCursorState(final int contentHeight, final int cursor, final int pendingLevel, final int screenId) {
        this.contentHeight = contentHeight;
        this.cursor = cursor;
        this.pendingLevel = pendingLevel;
        this.screenId = screenId;
        applyTileOffsets(this);
    }

    public final void setSlotState(final int subIndex, final int rowsPerPage, final int pendingLevel, final int screenId) {
        this.subIndex = subIndex;
        this.rowsPerPage = rowsPerPage;
        this.pendingLevel = pendingLevel;
        this.screenId = screenId;
        applyTileOffsets(this);
    }

    public final void setWidthState(final int maxTextWidth, final int rowsPerPage, final int pendingLevel, final int screenId) {
        this.maxTextWidth = maxTextWidth;
        this.rowsPerPage = rowsPerPage;
        this.pendingLevel = pendingLevel;
        this.screenId = screenId;
        applyTileOffsets(this);
    }

    public final void setRowsAndScreen(final int rowsPerPage, final int screenId) {
        this.rowsPerPage = rowsPerPage;
        this.screenId = screenId;
        applyTileOffsets(this);
    }

    /**
     * Unlike the other setters it does not call applyTileOffsets, and it overrides the visibleRows
     * that layoutRows derived.
     */
    public final void setVisibleRange(final int visibleRows, final int itemCount) {
        this.visibleRows = visibleRows;
        this.itemCount = itemCount;
    }

    /**
     * Example: a screen height of 320 gives topY 48 and bottomEdge 272, so contentHeight is 224;
     * with lineHeight 14, rowHeight is 17 and visibleRows is 224 / 17 = 13.
     */
    public void layoutRows(final int topY, final int bottomEdge) {
        this.topY = topY;
        this.bottomEdge = bottomEdge;
        this.contentHeight = this.bottomEdge - this.topY;
        this.rowHeight = GameCanvas.lineHeight + 3;
        this.visibleRows = this.contentHeight / this.rowHeight;
    }

    /**
     * Packs into slot 1 as n + n2 * 10000: (30, 511) becomes 5110030, from which getRowValue(-1,
     * -2) returns 30 and getRowKind(-1, -2) returns 511. n must stay in 0..9999 for the split to
     * give back both parts.
     */
    public void setRowPacked(final int n, final int n2) {
        this.rowBuffer[1] = n + n2 * 10000;
    }

    /**
     * Unpacked fields: title string id, body-text string id (-1 means none for both) and the flag
     * bits tested by hasFlag.
     */
    public void setRowAttributes(final int n, final int n2, final int n3) {
        this.rowBuffer[2] = n;
        this.rowBuffer[3] = n2;
        this.rowBuffer[4] = n3;
    }

    /**
     * Slot 0 is packed the same way; its low part is the first value given to
     * GameCanvas.showMessage and its high part is the key 1 target on header-driven rows.
     */
    public void setHeaderPacked(final int n, final int n2) {
        this.rowBuffer[0] = n + n2 * 10000;
    }

    /**
     * No bounds check: more than 20 items staged before one commit would run past the 25-entry
     * rowBuffer.
     */
    public void addRowItem(final int n, final int n2) {
        this.rowBuffer[5 + this.pendingItems] = n + n2 * 10000;
        ++this.pendingItems;
    }

    /**
     * The new array is sized exactly 5 + pendingItems, so countItems can read the item count from
     * its length; pendingItems resets but slots 0 to 4 of rowBuffer keep their values for the next
     * row.
     */
    public void commitRow() {
        this.rows[this.rowCount] = new int[5 + this.pendingItems];
        System.arraycopy(this.rowBuffer, 0, this.rows[this.rowCount], 0, this.rows[this.rowCount].length);
        ++this.rowCount;
        this.pendingItems = 0;
    }

    /**
     * Drops the logo, background sprite and portrait view so they can be reloaded by
     * loadResources; arrowSprite and portraitSprite are kept.
     */
    public void releaseResources() {
        GameCanvas.logoImage = null;
        MenuScreen.backgroundSprite = null;
        MenuScreen.portraitView = null;
    }

    /**
     * Loads each shared sprite only when it is null, apart from the background sprite and
     * newscaster image, which are reloaded on every call.
     */
    public void loadResources() {
        if (MenuScreen.arrowSprite == null) {
            try {
                // Any failure while loading the arrows leaves arrowSprite null, and
                // drawHeaderSprites and drawFooter then draw nothing.
                final MapCanvas loadImage = GameCanvas.loadImage("arrows.png");
                (MenuScreen.arrowSprite = new SpriteSet()).image = loadImage;
                MenuScreen.arrowSprite.loadFrames("arrows.dat");
                MenuScreen.arrowSprite.shiftOffsets(0, 0);
                MenuScreen.arrowSprite.flippable = false;
            }
            catch (Throwable t) {
                MenuScreen.arrowSprite = null;
            }
        }
        if (GameCanvas.logoImage == null) {
            GameCanvas.logoImage = GameCanvas.loadImage("logo.png");
        }
        // Unlike the arrows, the portrait load is not wrapped in a try, so a load failure
        // propagates to the caller; the offsets are set to half a block so frames are positioned
        // around their centre.
        if (MenuScreen.portraitSprite == null) {
            MenuScreen.portraitSprite = new SpriteSet();
            MenuScreen.portraitSprite.image = GameCanvas.loadImage("portraits.png");
            MenuScreen.portraitSprite.loadFrames("portraits.dat");
            MenuScreen.portraitSprite.shiftOffsets(MenuScreen.portraitSprite.blockCols / 2, MenuScreen.portraitSprite.blockRows / 2);
        }
        // Any failure while loading the background leaves backgroundSprite null. The render code
        // for screen 37 then skips drawing it.
        try {
            MenuScreen.backgroundSprite = new SpriteSet();
            loadBackgroundSprite(GameCanvas.savedLevel);
            MenuScreen.backgroundSprite.loadFrames("bs.dat");
        }
        catch (Throwable t2) {
            MenuScreen.backgroundSprite = null;
        }
        this.backgroundImage = GameCanvas.loadImage("newscaster.png");
    }

    /**
     * Chooses one of five palettes for bs.png by n, which must be 0..4; when backgroundSprite is
     * null it does nothing.
     */
    private static void loadBackgroundSprite(final int n) {
        if (MenuScreen.backgroundSprite != null) {
            MenuScreen.backgroundSprite.image = GameCanvas.loadSprite("bs.png", new String[] { "bs_b.pal", "bs_g.pal", "bs_r.pal", "bs_s.pal", "bs_y.pal" }[n]);
        }
    }

    /**
     * Replaces the portrait for the level at cursor. The old view is dropped and System.gc is
     * called before the new HitCounterSprite is created, so the old one can be reclaimed first.
     * Message 296 is used for an unlocked level other than the current gainValue, and 1000
     * otherwise.
     */
    private void openPortrait() {
        int n = 1000;
        MenuScreen.portraitView = null;
        System.gc();
        MenuScreen.portraitView = new HitCounterSprite();
        MenuScreen.portraitView.setPortrait(this.cursor, -1, -1);
        if (MenuScreen.levelUnlocked[this.cursor] && LookupTables.gainValue != this.cursor) {
            n = 296;
        }
        GameCanvas.showMessage(n, 35);
    }

    /**
     * Does nothing while tileIds is null; otherwise it overwrites levelCosts, textX and labelX and
     * sets topY to -1 through setLayout.
     */
    private static void applyTileOffsets(final MenuScreen menuScreen) {
        if (MenuScreen.tileIds != null) {
            menuScreen.setLayout(MenuScreen.tileIds, MenuScreen.tileOffsetX, MenuScreen.tileOffsetY, -1);
        }
    }

    /**
     * True only when item n of the current screen has kind 551; an index at or past the item count
     * falls back to the header's kind through getRowKind.
     */
    public boolean isEnabledAt(final int n) {
        return this.getRowKind(-1, n) == 551;
    }

    /**
     * Stores into the next of five slots and returns false once five are used; the rowBuffer slot
     * holds the unpacked n2 here.
     */
    public final boolean addRow(final int[] array, final int n, final int n2) {
        if (this.rowsAdded < 5) {
            this.rows[this.rowsAdded] = array;
            this.rowIds[this.rowsAdded] = n;
            this.rowBuffer[this.rowsAdded] = n2;
            ++this.rowsAdded;
            return true;
        }
        return false;
    }

    /**
     * Null lines are skipped without moving y; returns the y below the last drawn line, advancing
     * lineHeight + 3 per line.
     */
    public static int drawLines(final MapCanvas mapCanvas, final String[] array, final int n, int n2, final int n3) {
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                if (array[i] != null) {
                    GameCanvas.drawText(mapCanvas, array[i], n, n2, n3);
                    n2 += GameCanvas.lineHeight + 3;
                }
            }
        }
        return n2;
    }

    /**
     * With flag 128 text goes at labelX with drawText anchor 4, otherwise at x 0 with anchor 1;
     * the returned lineHeight + 5 is the item step that render uses.
     */
    public int drawLabel(final MapCanvas mapCanvas, final String text, final int n) {
        int n2;
        int n3;
        if (this.hasFlag(-1, 128)) {
            n2 = this.labelX;
            n3 = 4;
        }
        else {
            n2 = 0;
            n3 = 1;
        }
        GameCanvas.drawText(mapCanvas, text, n2, n, n3);
        return GameCanvas.lineHeight + 5;
    }

    /**
     * Draws arrow frame 1 centred on y n and frame 2 centred on y n2, both centred on x n3 (half
     * the screen width when -1); passing -1 for a y skips that frame.
     */
    public static void drawHeaderSprites(final MapCanvas mapCanvas, int n, final int n2, int n3) {
        final int n4 = 0;
        if (MenuScreen.arrowSprite != null) {
            if (n3 == -1) {
                n3 = GameCanvas.screenWidth >> 1;
            }
            final int n5 = n3 - (MenuScreen.arrowSprite.getFrameWidth(1) >> 1);
            if (n != -1) {
                n = n - (MenuScreen.arrowSprite.getFrameHeight(1) >> 1) + n4;
                MenuScreen.arrowSprite.drawFrameAt(mapCanvas, 1, n5, n, false);
            }
            if (n2 != -1) {
                MenuScreen.arrowSprite.drawFrameAt(mapCanvas, 2, n5, n2 - (MenuScreen.arrowSprite.getFrameHeight(2) >> 1) + n4, false);
            }
        }
    }

    /**
     * Draws frame 3 at x n and frame 0 at the same distance from the right edge, both centred on y
     * n2 (half the screen height when -1), using frame 0's height for both.
     */
    public static void drawFooter(final MapCanvas mapCanvas, final int n, int n2) {
        if (MenuScreen.arrowSprite != null) {
            if (n2 == -1) {
                n2 = GameCanvas.screenHeight >> 1;
            }
            final int n3 = n2 - (MenuScreen.arrowSprite.getFrameHeight(0) >> 1);
            MenuScreen.arrowSprite.drawFrameAt(mapCanvas, 3, n, n3, false);
            MenuScreen.arrowSprite.drawFrameAt(mapCanvas, 0, GameCanvas.screenWidth - n - MenuScreen.arrowSprite.getFrameWidth(0), n3, false);
        }
    }

    /**
     * An argument of -1 means the current screen, as in the other row accessors below; the count
     * is the row length minus the five fixed slots.
     */
    public int countItems(final int n) {
        int screenId = n;
        if (n == -1) {
            screenId = this.screenId;
        }
        return this.rows[screenId].length - 5;
    }

    public int getRowLabelId(final int n) {
        int screenId = n;
        if (n == -1) {
            screenId = this.screenId;
        }
        return this.rows[screenId][2];
    }

    public int getRowIconId(final int n) {
        int screenId = n;
        if (n == -1) {
            screenId = this.screenId;
        }
        return this.rows[screenId][3];
    }

    /**
     * True when any bit of mask n2 is set in the row's flag slot; e.g. flags 1152 test true for
     * 1024 and for 128.
     */
    public boolean hasFlag(final int n, final int n2) {
        int screenId = n;
        if (n == -1) {
            screenId = this.screenId;
        }
        return (this.rows[screenId][4] & n2) != 0x0;
    }

    /**
     * Slot choice: -1 reads the header (slot 0), -2 the second entry (slot 1), and anything else
     * item 5 + n2, without a bounds check; the low four decimal digits are returned.
     */
    public int getRowValue(final int n, final int n2) {
        int screenId = n;
        final int n3 = 0;
        if (n == -1) {
            screenId = this.screenId;
        }
        int n4;
        if (n2 != -1) {
            if (n2 != -2) {
                n4 = 5 + n2;
            }
            else {
                n4 = 1;
            }
        }
        else {
            n4 = n3;
        }
        return this.rows[screenId][n4] % 10000;
    }

    /**
     * Uses the same slot choice as getRowValue, but an item index at or past the count falls back
     * to the header. Example: row 25 has no items, so getRowKind(25, 0) reads slot 0 and returns
     * 40, its header target.
     */
    public int getRowKind(final int n, final int n2) {
        int screenId = n;
        final int n3 = 0;
        if (n == -1) {
            screenId = this.screenId;
        }
        int n4;
        if (n2 != -1) {
            if (n2 != -2) {
                if (n2 < this.rows[screenId].length - 5) {
                    n4 = 5 + n2;
                }
                else {
                    n4 = 0;
                }
            }
            else {
                n4 = 1;
            }
        }
        else {
            n4 = n3;
        }
        return this.rows[screenId][n4] / 10000;
    }

    /**
     * Each check is a separate if, not an else chain, so a command that rewrites n (506 or 511 to
     * 555, 563 to 562) also runs the later block in the same call. lastCommand is written last, so
     * while this runs it still holds the previous command.
     */
    public void handleCommand(int n) {
        // 501 and 502 switch GameCanvas state; 502 also clears pauseEnabled, which changeScreen
        // reads when choosing between pause pages 4 and 5.
        if (n == 501) {
            GameCanvas.setState(6);
        }
        if (n == 502) {
            GameCanvas.setMenuState(3);
            GameCanvas.pauseEnabled = false;
        }
        if (n == 504) {
            GameCanvas.setMenuState(0);
            GameCanvas.showScene(0, 1, true);
        }
        if (n == 503) {
            GameCanvas.game.finish();
            GameCanvas.setMenuState(0);
        }
        // 548 and 549 always end on screen 10; for 549 with LookupTables.counter 12 or 13 the menu
        // state is reset and play is re-entered first.
        if (n == 548 || n == 549) {
            if ((n == 549 && LookupTables.counter == 13) || (n == 549 && LookupTables.counter == 12)) {
                GameCanvas.setMenuState(0);
                GameCanvas.game.enterState(false);
            }
            this.changeScreen(10);
        }
        // Restores the saved position and coin count before play resumes; enterState gets true
        // when the previous command was 548 or the current screen is 5.
        if (n == 505) {
            LookupTables.count = LookupTables.blockCursor;
            LookupTables.coinCount = GameCanvas.game.offsetY;
            GameCanvas.setRunning(true);
            GameCanvas.game.enterState(this.lastCommand == 548 || this.screenId == 5);
        }
        // soundOn ends true for 506 and false for 511; both then continue as command 555.
        if (n == 506 || n == 511) {
            GameCanvas.soundOn = false;
            if (n == 506) {
                GameCanvas.soundOn = true;
                GameCanvas.showScene(0, 1, true);
            }
            n = 555;
            GameCanvas.scene.clear();
        }
        if (n == 555) {
            // Not first run: with a community set, PushManager loads from the record store,
            // otherwise the main menu opens. First run enables extraMode and goes to command 531.
            if (!GameCanvas.firstRun) {
                if (PushManager.community != 0) {
                    PushManager.loadFromRecordStore();
                }
                else {
                    this.changeScreen(0);
                }
            }
            else {
                MenuScreen.extraMode = true;
                this.changeScreen(531);
            }
        }
        if (n == 507) {
            // selectedIndex picks one of five language codes in the order of row 11's items, and
            // the same code goes to loadLanguage and PushManager.initialize; with no start slot
            // the state becomes 7, otherwise screen 2 opens.
            GameCanvas.loadLanguage(GameCanvas.language = new String[] { "EN", "DE", "ES", "FR", "IT" }[this.selectedIndex], GameCanvas.languageIndex);
            PushManager.initialize(GameCanvas.midlet, new String[] { "EN", "DE", "ES", "FR", "IT" }[this.selectedIndex]);
            GameCanvas.scene.clear();
            if (GameCanvas.startSlot == -1) {
                GameCanvas.setState(7);
            }
            else {
                this.changeScreen(2);
            }
        }
        // Writes GameCanvas.savedData back through the midlet before returning to the main menu.
        if (n == 508) {
            GameCanvas.midlet.setSaved(GameCanvas.savedData);
            this.changeScreen(0);
        }
        // Sets item cursor 1 and starts play with bonusMode only when the current type is 0; other
        // types leave the menu on its current screen.
        if (n == 531) {
            LookupTables.itemCursor = 1;
            LookupTables.anchor = LookupTables.findStartBoundary();
            if (LookupTables.currentType() == 0) {
                GameCanvas.game = new LookupTables(1, LookupTables.currentSubtype());
                GameCanvas.bonusMode = true;
                GameCanvas.setState(2);
            }
        }
        // With both count and blockCursor at 0 it runs command 526 (start of the first block);
        // otherwise it opens screen 18.
        if (n == 530) {
            LookupTables.itemCursor = 2;
            this.changeScreen((LookupTables.count == 0 && LookupTables.blockCursor == 0) ? 526 : 18);
        }
        if (n == 550) {
            if (GameCanvas.resetRequested) {
                this.changeScreen(34);
                GameCanvas.resetRequested = false;
            }
            else {
                this.changeScreen(37);
            }
        }
        // Confirms a purchase: the price of the current level comes off the bonus, coinCount is
        // zeroed, and the slot stored by command 543 becomes the saved level before rowsAdded goes
        // back to -1.
        if (n == 542) {
            LookupTables.bonus -= this.levelCosts[LookupTables.gainValue];
            LookupTables.coinCount *= 0;
            LookupTables.hitCount2 = this.rowsAdded;
            GameCanvas.savedLevel = this.rowsAdded;
            this.rowsAdded = -1;
            GameCanvas.scene.clear();
            this.changeScreen(37);
        }
        // Remembers the slot under the cursor and opens screen 39 when the price exceeds the
        // bonus, or the confirmation screen 38 otherwise; e.g. gainValue 2 costs 2500, so a bonus
        // of 2000 gives 39.
        if (n == 543) {
            this.rowsAdded = this.cursor;
            this.changeScreen((this.levelCosts[LookupTables.gainValue] > LookupTables.bonus) ? 39 : 38);
        }
        if (n == 540) {
            GameCanvas.startTimed();
            this.changeScreen(36);
        }
        if (n == 541) {
            GameCanvas.startEndless();
            this.changeScreen(35);
        }
        // Chooses the level under the cursor, but only an unlocked level becomes gainValue and
        // opens screen 36.
        if (n == 538) {
            this.pendingLevel = this.cursor;
            if (MenuScreen.levelUnlocked[this.pendingLevel]) {
                LookupTables.gainValue = this.pendingLevel;
                LookupTables.flags2 = this.pendingLevel;
                LookupTables.hitCount2 = -1;
                GameCanvas.scene.clear();
                this.changeScreen(36);
            }
        }
        // Sets the start index for first run and for screen 0 (from cursor) before play starts;
        // play only starts when the current type is 0.
        if (n == 513) {
            if (GameCanvas.firstRun) {
                LookupTables.itemCursor = 2;
                LookupTables.count = LookupTables.findBlockStart(0, true);
            }
            if (this.screenId == 0) {
                LookupTables.itemCursor = 2;
                LookupTables.count = LookupTables.findBlockStart(this.cursor, true);
            }
            if (LookupTables.currentType() == 0) {
                GameCanvas.game = new LookupTables(2, LookupTables.currentSubtype());
                GameCanvas.setState(2);
            }
        }
        // All five commands set item cursor 2 and move LookupTables.count by their own rule; 528
        // and 529 use the 1-based selectedIndex + 1.
        if (n == 523 || n == 525 || n == 526 || n == 528 || n == 529) {
            LookupTables.itemCursor = 2;
            switch (n) {
                case 523: {
                    LookupTables.count = LookupTables.findUnfinishedIndex();
                    break;
                }
                case 526: {
                    LookupTables.count = LookupTables.findBlockStart(-1, false);
                    break;
                }
                case 525: {
                    LookupTables.count = LookupTables.findNextStep();
                    break;
                }
                case 528: {
                    LookupTables.count = LookupTables.indexOfNthStep(this.selectedIndex + 1);
                    break;
                }
                case 529: {
                    LookupTables.count = LookupTables.findStartOfRun(this.selectedIndex + 1);
                    break;
                }
            }
            // Type 0 starts play and records resultCode, with bonusMode on unless the state is 0
            // or 1; type 2 opens the result screen 19, and type 1 stays on the current screen.
            if (LookupTables.currentType() == 0) {
                GameCanvas.game = new LookupTables(2, LookupTables.currentSubtype());
                MenuScreen.resultCode = LookupTables.currentState();
                GameCanvas.bonusMode = (MenuScreen.resultCode != 1 && MenuScreen.resultCode != 0);
                GameCanvas.setState(2);
            }
            else if (LookupTables.currentType() != 1) {
                if (LookupTables.currentType() == 2) {
                    this.changeScreen(19);
                }
            }
        }
        // Stores the selected speed, then opens screen 21 when a bonus is available or falls into
        // command 525. That inner call sets lastCommand to 525 before this call overwrites it with
        // 524.
        if (n == 524) {
            LookupTables.setLastSpeed(this.selectedIndex);
            if (MenuScreen.bonusAvailable) {
                this.changeScreen(21);
            }
            else {
                this.handleCommand(525);
            }
        }
        // Picks the screen after a result from LookupTables.counter and itemCursor: counter 12
        // looks at itemCursor and currentState, 13 and 14 pick fixed screens, and any other
        // counter returns to the menu of the current item cursor.
        if (n == 545) {
            if (LookupTables.counter == 12) {
                if (LookupTables.itemCursor == 1) {
                    this.changeScreen(28);
                }
                else if (LookupTables.itemCursor == 3) {
                    this.changeScreen(32);
                }
                else {
                    switch (LookupTables.currentState()) {
                        default: {
                            // For states other than 0 to 2, screen 27 is chosen when count sits at
                            // the last step of the level and the low flags are not 15; otherwise
                            // command 546 runs.
                            this.changeScreen((LookupTables.count == LookupTables.indexOfNthLevelStep(LookupTables.countStepsAtLevel()) && LookupTables.currentFlagsLow() != 15) ? 27 : 546);
                            break;
                        }
                        case 2: {
                            this.changeScreen(26);
                            break;
                        }
                        case 0:
                        case 1: {
                            this.handleCommand(546);
                            break;
                        }
                    }
                }
            }
            else if (LookupTables.counter == 13) {
                this.changeScreen((LookupTables.itemCursor != 3) ? 29 : 33);
            }
            else if (LookupTables.counter == 14) {
                // Screen 31 when the current item exists and has kind 6, screen 30 otherwise.
                this.changeScreen((LookupTables.currentItem() != null && LookupTables.currentItem().kind == 6) ? 31 : 30);
            }
            else {
                switch (LookupTables.itemCursor) {
                    case 1: {
                        this.changeScreen(0);
                        break;
                    }
                    case 2: {
                        this.changeScreen(18);
                        break;
                    }
                    case 3: {
                        this.changeScreen(22);
                        break;
                    }
                }
            }
        }
        // With item cursor 2 and counter 12: if no start boundary is found, resultCode 3 to 6
        // leads to screen 21 (bonus available), 525 or 18; any other code goes to 18. A found
        // boundary becomes count and opens result screen 19.
        if (n == 546) {
            switch (LookupTables.itemCursor) {
                case 1: {
                    this.changeScreen(0);
                    break;
                }
                case 2: {
                    if (LookupTables.counter == 12) {
                        if (LookupTables.findStartBoundaryOrNeg() == -1) {
                            if (MenuScreen.resultCode != 3 && MenuScreen.resultCode != 5 && MenuScreen.resultCode != 4 && MenuScreen.resultCode != 6) {
                                this.changeScreen(18);
                            }
                            else if (!MenuScreen.bonusAvailable) {
                                this.changeScreen((LookupTables.findNextStep() == -1) ? 18 : 525);
                            }
                            else {
                                this.changeScreen(21);
                            }
                        }
                        else {
                            LookupTables.count = LookupTables.findStartBoundaryOrNeg();
                            this.changeScreen(19);
                        }
                    }
                    else {
                        // Outside counter 12, a position of 0 in both count and blockCursor
                        // returns to the main menu, anything else to screen 18.
                        this.changeScreen((LookupTables.count == 0 && LookupTables.blockCursor == 0) ? 0 : 18);
                    }
                    break;
                }
                case 3: {
                    this.changeScreen(22);
                    break;
                }
            }
        }
        if (n == 527) {
            this.changeScreen(35);
        }
        // All five set item cursor 3; 536 keeps the current rowCursor, and 534 and 535 take the
        // 1-based selectedIndex + 1.
        if (n == 532 || n == 533 || n == 534 || n == 535 || n == 536) {
            LookupTables.itemCursor = 3;
            switch (n) {
                case 532: {
                    LookupTables.rowCursor = LookupTables.findNthEntry(1, 0);
                    break;
                }
                case 533: {
                    LookupTables.rowCursor = LookupTables.findNthEntry(1, 1);
                    break;
                }
                case 534: {
                    LookupTables.rowCursor = LookupTables.findNthEntry(this.selectedIndex + 1, 2);
                    break;
                }
                case 535: {
                    LookupTables.rowCursor = LookupTables.findNthEntry(this.selectedIndex + 1, 3);
                    break;
                }
            }
            if (LookupTables.currentType() == 0) {
                GameCanvas.game = new LookupTables(3, LookupTables.currentSubtype());
                GameCanvas.bonusMode = true;
                GameCanvas.setState(2);
            }
        }
        // Clears ammo on every non-null bullet template and opens screen 25.
        if (n == 547) {
            for (int i = 0; i < LookupTables.bulletTemplates.length; ++i) {
                if (LookupTables.bulletTemplates[i] != null) {
                    LookupTables.bulletTemplates[i].ammo = 0;
                }
            }
            GameCanvas.scene.clear();
            this.changeScreen(25);
        }
        // Resets progress: enemy templates are turned off, position, bonus, coins and level fields
        // are zeroed, every level is locked and bullet templates are emptied before the main menu
        // opens.
        if (n == 509) {
            for (int j = 0; j < LookupTables.enemyTemplates.length; ++j) {
                if (LookupTables.enemyTemplates[j] != null) {
                    LookupTables.enemyTemplates[j].active = false;
                }
            }
            LookupTables.count = 0;
            LookupTables.blockCursor = 0;
            LookupTables.bonus = 0;
            LookupTables.coinCount = 0;
            LookupTables.bankIndex = 0;
            LookupTables.flags2 = 0;
            LookupTables.gainValue = 0;
            LookupTables.hitCount2 = -1;
            for (int k = 0; k < MenuScreen.levelUnlocked.length; ++k) {
                MenuScreen.levelUnlocked[k] = false;
            }
            // Unlike the loop for command 547, this loop reads each bullet template without a null
            // check.
            for (int l = 0; l < LookupTables.bulletTemplates.length; ++l) {
                LookupTables.bulletTemplates[l].active = false;
                LookupTables.bulletTemplates[l].ammo = 0;
            }
            LookupTables.clock = (LookupTables.rowCursor = 0);
            MenuScreen.bonusAvailable = false;
            GameCanvas.scene.clear();
            this.changeScreen(0);
        }
        // 552, 557, 559, 560 and 561 only start PushManager operations and stay on the current
        // screen.
        if (n == 552) {
            PushManager.startFetchScores();
        }
        if (n == 557) {
            PushManager.startRegister();
        }
        // 556 and 553 set or clear extraMode and return to the main menu, where buildOptionsPage
        // shows or hides the community item to match.
        if (n == 556) {
            MenuScreen.extraMode = true;
            this.changeScreen(0);
        }
        if (n == 553) {
            MenuScreen.extraMode = false;
            this.changeScreen(0);
        }
        // Remembers which rating item was chosen so wrapText can name it on screen 49.
        if (n == 554) {
            this.subIndex = this.selectedIndex;
            PushManager.startRating(this.subIndex);
        }
        if (n == 559) {
            PushManager.startFetchRecommended();
        }
        if (n == 560) {
            PushManager.openLobby();
        }
        // Community 2 goes to rating screen 48, any other community to screen 55.
        if (n == 564) {
            this.changeScreen(((PushManager.community == 2) ? 1 : 0) != 0 ? 48 : 55);
        }
        if (n == 561) {
            PushManager.startSubmitScore();
        }
        // 563 copies the current score into the pending one, flags it for sync and then continues
        // as 562; every other command passes through unchanged.
        int next;
        if (n == 563) {
            PushManager.pendingScore = PushManager.currentScore;
            PushManager.pendingSync = true;
            next = 562;
            GameCanvas.scene.clear();
        }
        else {
            next = n;
        }
        // 562 and 522 jump to screen ids kept in GameCanvas, and 565 only resets the menu state.
        if (next == 562) {
            this.changeScreen(GameCanvas.nextScreen);
        }
        if (next == 522) {
            this.changeScreen(GameCanvas.returnScreen);
        }
        if (next == 565) {
            GameCanvas.setMenuState(0);
        }
        this.lastCommand = n;
    }

    /**
     * Rebuilds row 0 at the current rowCount; changeScreen sets rowCount to 0 first. Item 1001/43
     * is labelled per community by resolveLabelId and opens screen 43.
     */
    public void buildOptionsPage() {
        final boolean b = PushManager.enabled && !MenuScreen.extraMode;
        this.setHeaderPacked(34, 0);
        this.setRowPacked(32, 6);
        this.setRowAttributes(-1, -1, 4);
        this.addRowItem(2, 531);
        this.addRowItem(87, 530);
        this.addRowItem(88, 22);
        this.addRowItem(31, 2);
        // The 3/12 item appears only while GameCanvas.savedData is non-null.
        if (GameCanvas.savedData != null) {
            this.addRowItem(3, 12);
        }
        this.addRowItem(89, 3);
        if (b) {
            this.addRowItem(1001, 43);
        }
        this.addRowItem(32, 6);
        this.commitRow();
    }

    /**
     * The 298/549 item is added only with item cursor 2, and then only when flag bit 0x80 is set
     * or the low nibble of LookupTables.flags is not 1.
     */
    public void buildPausePage() {
        this.setHeaderPacked(34, 0);
        this.setRowPacked(35, 504);
        this.setRowAttributes(43, -1, 0);
        this.addRowItem(44, 504);
        this.addRowItem(46, 17);
        this.addRowItem(31, 2);
        this.addRowItem(89, 3);
        if (LookupTables.itemCursor == 2) {
            final boolean b = (LookupTables.flags & 0x80) != 0x0;
            final boolean b2 = (LookupTables.flags & 0xF) == 0x1;
            if (b || !b2) {
                this.addRowItem(298, 549);
            }
        }
        this.addRowItem(45, 548);
        this.commitRow();
    }

    /**
     * The title is LookupTables.currentFlagsHigh(); when finishBlock reports false the page shows
     * one item with the no-op target 500 and header target 500.
     */
    public void buildPlayerPage() {
        this.setHeaderPacked(34, 0);
        this.setRowPacked(35, 0);
        final int waveStart = LookupTables.currentFlagsHigh();
        this.setRowAttributes(waveStart, -1, 8192);
        if (LookupTables.finishBlock()) {
            int n;
            // The first item's label 1007 shows the percent done; below 100% it runs command 523,
            // at 100% it opens screen 20.
            if (LookupTables.percentDone() < 100) {
                n = 523;
            }
            else {
                n = 20;
            }
            this.addRowItem(1007, n);
            this.addRowItem(1008, 524);
            // The 1009 item appears only when level 1 is at 100% and the maximum level is 2.
            if (LookupTables.percentDoneAtLevel(1) == 100 && LookupTables.maxLevel() == 2) {
                this.addRowItem(1009, 524);
            }
            this.addRowItem(167, 527);
            // The 526 item appears only when the bonus covers the wave speed; its label is 18 when
            // the title id is 58 and 168 otherwise.
            if (LookupTables.bonus >= LookupTables.getWaveSpeed()) {
                if (waveStart == 58) {
                    this.addRowItem(18, 526);
                }
                else {
                    this.addRowItem(168, 526);
                }
            }
        }
        else {
            this.addRowItem(19, 500);
            this.setHeaderPacked(1000, 500);
        }
        this.commitRow();
    }

    /**
     * Labels 1010 to 1012 expand to numbered strings in resolveLabelId; the second and third items
     * depend on checkPair, and all run command 535.
     */
    public void buildRosterPage() {
        this.setHeaderPacked(34, 0);
        this.setRowPacked(35, 22);
        this.setRowAttributes(LookupTables.currentLevelValue(), -1, 8192);
        this.addRowItem(1010, 535);
        if (LookupTables.checkPair(1, 3)) {
            this.addRowItem(1011, 535);
        }
        if (LookupTables.checkPair(2, 3)) {
            this.addRowItem(1012, 535);
        }
        this.commitRow();
    }

    /**
     * Has no items, so handleInput sends keys 1 and 7 to the header target 40; body text 1013 is
     * the stats summary that resolveLabelId builds.
     */
    public void buildDetailPage() {
        this.setHeaderPacked(49, 40);
        this.setRowPacked(35, 22);
        this.setRowAttributes(LookupTables.currentLevelValue(), 1013, 8192);
        this.commitRow();
    }

    /**
     * One 166/529 item per step at the current level; command 529 then turns the chosen position
     * into a run start.
     */
    public void buildStatsPage() {
        this.setHeaderPacked(34, 0);
        this.setRowPacked(35, 18);
        this.setRowAttributes(LookupTables.currentFlagsHigh(), -1, 8192);
        for (int i = 1; i <= LookupTables.countStepsAtLevel(); ++i) {
            this.addRowItem(166, 529);
        }
        this.commitRow();
    }

    /**
     * One item per pair in the block, labelled with that entry's extra value and running command
     * 534.
     */
    public void buildListPage() {
        this.setHeaderPacked(34, 0);
        this.setRowPacked(35, 22);
        this.setRowAttributes(LookupTables.currentLevelValue(), -1, 8192);
        for (int i = 1; i <= LookupTables.countPairsInBlock(); ++i) {
            this.addRowItem(LookupTables.extraOfNthEntry(i), 534);
        }
        this.commitRow();
    }

    /**
     * n stays 1 when neither the completion items nor the 12/24 item were added; then a single
     * no-op item and header target 500 are shown instead of the 13/25 item.
     */
    public void buildTeamPage() {
        this.setHeaderPacked(34, 0);
        this.setRowPacked(35, 0);
        final int currentLevelValue = LookupTables.currentLevelValue();
        this.setRowAttributes(currentLevelValue, -1, 8192);
        if (LookupTables.checkWaveSpawn()) {
            int n = 1;
            if (LookupTables.isLevelComplete(currentLevelValue)) {
                n = 0;
                this.addRowItem(156, 532);
                this.addRowItem(155, 533);
                this.addRowItem(154, 23);
            }
            if (LookupTables.hasFlaggedAfter(currentLevelValue)) {
                n = 0;
                this.addRowItem(12, 24);
            }
            if (n == 0) {
                this.addRowItem(13, 25);
            }
            else {
                this.addRowItem(19, 500);
                this.setHeaderPacked(1000, 500);
            }
        }
        else {
            this.addRowItem(19, 500);
            this.setHeaderPacked(1000, 500);
        }
        this.commitRow();
    }

    /**
     * One item per step, labelled by each step's extra value; setRowAttributes can follow the
     * items because the fixed slots are separate from item slots.
     */
    public void buildSelectPage() {
        this.setHeaderPacked(34, 0);
        this.setRowPacked(35, 18);
        for (int i = 1; i <= LookupTables.countSteps(); ++i) {
            this.addRowItem(LookupTables.extraOfNthStep(i), 528);
        }
        this.setRowAttributes(LookupTables.currentFlagsHigh(), -1, 8192);
        this.commitRow();
    }

    /**
     * The body text is LookupTables.getMaxCount() used as a string id.
     */
    public void buildResultPage() {
        final int currentKind = LookupTables.currentKind();
        // The header target depends on currentKind: 3 gives 525, 1 and 5 give 526, 2, 4 and 6 give
        // 546. Any other kind sets no header here, so slot 0 keeps whatever rowBuffer last held.
        if (currentKind == 3) {
            this.setHeaderPacked(34, 525);
        }
        else if (currentKind == 1 || currentKind == 5) {
            this.setHeaderPacked(34, 526);
        }
        else if (currentKind == 4 || currentKind == 2 || currentKind == 6) {
            this.setHeaderPacked(34, 546);
        }
        this.setRowPacked(1000, 500);
        this.setRowAttributes(-1, LookupTables.getMaxCount(), 0);
        this.commitRow();
    }

    // Builds the text for the composite label ids (1001 and up); sets tooltipText and returns 999 when the text is ready-made
    public int resolveLabelId(int n) {
        // Ids 1007 to 1019 build text first; any text found is stored in tooltipText and turns the
        // id into 999 at the end of this chain.
        String text = null;
        if (n == 1007) {
            text = GameCanvas.getString(164) + " (" + LookupTables.percentDone() + "%)";
        }
        else if (n == 1008) {
            text = GameCanvas.getString(165) + " 1" + " (" + LookupTables.percentDoneAtLevel(1) + "%)";
        }
        else if (n == 1009) {
            text = GameCanvas.getString(165) + " 2" + " (" + LookupTables.percentDoneAtLevel(2) + "%)";
        }
        else if (n == 1017) {
            // 1017 shows the current item's cost, while 1018 and 1019 look up the enemy template
            // named in column 3 of the last level step and show its cost.
            text = GameCanvas.getString(310) + "\n" + GameCanvas.getString(311) + "\n" + "$" + LookupTables.currentItem().cost;
        }
        else if (n == 1018) {
            final int entry = LookupTables.levelTable[LookupTables.indexOfNthLevelStep(LookupTables.countStepsAtLevel())][3];
            final int cost = LookupTables.enemyTemplates[entry].cost;
            text = GameCanvas.getString(310) + "\n" + GameCanvas.getString(311) + "\n" + "$" + cost;
        }
        else if (n == 1019) {
            final int entry = LookupTables.levelTable[LookupTables.indexOfNthLevelStep(LookupTables.countStepsAtLevel())][3];
            final int cost = LookupTables.enemyTemplates[entry].cost;
            text = GameCanvas.getString(311) + "\n" + "$" + cost;
        }
        else if (n == 1010) {
            text = "1 " + GameCanvas.getString(16);
        }
        else if (n == 1011) {
            text = "2 " + GameCanvas.getString(17);
        }
        else if (n == 1012) {
            text = "3 " + GameCanvas.getString(17);
        }
        else if (n == 1014 || n == 1016) {
            text = GameCanvas.getString(14) + " " + GameCanvas.formatNumber(LookupTables.scoreTotal, true, true) + "\n"
                    + GameCanvas.getString(15) + " " + GameCanvas.formatNumber(LookupTables.bonusTotal, true, true) + "\n";
        }
        else if (n == 1013) {
            String separator;
            // French text gets a no-break space before the colon, and other languages a plain ":
            // ".
            if (GameCanvas.language.equals("FR")) {
                separator = "\u00a0: ";
            }
            else {
                separator = ": ";
            }
            // tooltipText is used as an accumulator here, and the finished text is then stored
            // again through the shared step below.
            MenuScreen.tooltipText = GameCanvas.getString(156) + "\n" + GameCanvas.formatNumber(LookupTables.entryValue(1, 0), true, true) + "\n";
            MenuScreen.tooltipText = MenuScreen.tooltipText + "\n" + GameCanvas.getString(155) + "\n" + GameCanvas.formatNumber(LookupTables.entryValue(1, 1), true, true) + "\n";
            MenuScreen.tooltipText = MenuScreen.tooltipText + "\n" + GameCanvas.getString(154) + "\n";
            for (int i = 1; i <= LookupTables.countPairsInBlock(); ++i) {
                MenuScreen.tooltipText = MenuScreen.tooltipText + GameCanvas.getString(LookupTables.extraOfNthEntry(i)) + separator
                        + GameCanvas.formatNumber(LookupTables.entryValue(i, 2), true, true) + "\n";
            }
            // The summary ends with three numbered entries read from entry values 1 to 3 in column
            // 3.
            text = MenuScreen.tooltipText + "\n" + GameCanvas.getString(12) + "\n"
                    + "1 " + GameCanvas.getString(16) + separator + GameCanvas.formatNumber(LookupTables.entryValue(1, 3), true, true) + "\n"
                    + "2 " + GameCanvas.getString(17) + separator + GameCanvas.formatNumber(LookupTables.entryValue(2, 3), true, true) + "\n"
                    + "3 " + GameCanvas.getString(17) + separator + GameCanvas.formatNumber(LookupTables.entryValue(3, 3), true, true) + "\n";
        }
        if (text != null) {
            MenuScreen.tooltipText = text;
            n = 999;
        }
        // 1020 shows the PushManager user name cut to half of maxTextWidth by truncate.
        if (n == 1020) {
            n = 999;
            MenuScreen.tooltipText = GameCanvas.getString(111) + " " + truncate(PushManager.userName, this.maxTextWidth / 2);
        }
        // 1001 and 1002 become one of three string ids by PushManager.community; community 0
        // leaves the id unchanged.
        if (n == 1001) {
            if (PushManager.community == 2) {
                n = 100;
            }
            if (PushManager.community == 1) {
                n = 127;
            }
            if (PushManager.community == 3) {
                n = 128;
            }
        }
        if (n == 1002) {
            if (PushManager.community == 2) {
                n = 115;
            }
            if (PushManager.community == 1) {
                n = 147;
            }
            if (PushManager.community == 3) {
                n = 148;
            }
        }
        // 1003 becomes 118 for community 1; any other community shows PushManager.statusText
        // through tooltipText.
        if (n == 1003) {
            n = 118;
            if (PushManager.community != 1) {
                MenuScreen.tooltipText = PushManager.statusText.toString();
                n = 999;
            }
        }
        // 1004 becomes 72 for community 2 and 129 otherwise.
        if (n == 1004) {
            n = 129;
            if (PushManager.community == 2) {
                n = 72;
            }
        }
        // 1005 shows PushManager.messageText when it is non-empty, otherwise string 121; it
        // returns directly instead of falling to the final return.
        if (n == 1005) {
            if (PushManager.messageText != null && PushManager.messageText.length() > 0) {
                MenuScreen.tooltipText = PushManager.messageText.toString();
                return 999;
            }
            return 121;
        }
        // Ids not matched above come back unchanged as ordinary string ids.
        return n;
    }

    /**
     * Wraps the current screen's body text for drawWrappedLines; an empty or missing string leaves
     * wrappedLines null and maxScroll unchanged.
     */
    public synchronized void wrapText() {
        this.wrappedLines = null;
        String string = GameCanvas.getString(this.getRowIconId(-1));
        if (string != null && string.length() != 0) {
            if (this.screenId == 49) {
                int n;
                if (PushManager.community == 2) {
                    n = 48;
                }
                else {
                    n = 55;
                }
                // Screen 49 appends the label of the rating item chosen by command 554, read from
                // screen 48 or 55 at subIndex, followed by string 152.
                string = string + "\n\n" + GameCanvas.getString(this.getRowValue(n, this.subIndex)) + "\n\n" + GameCanvas.getString(152);
            }
            // Screen 59 lists PushManager.recommendedGames separated by commas, or string 146 when
            // the list is empty.
            if (this.screenId == 59) {
                string += "\n\n";
                // size() sets how many elements are read.
                final int capacity = PushManager.recommendedGames.size();
                if (capacity == 0) {
                    string = string + "" + GameCanvas.getString(146);
                }
                else {
                    for (int i = 0; i < capacity; ++i) {
                        string = string + "" + PushManager.recommendedGames.elementAt(i);
                        if (i < capacity - 1) {
                            string += ",";
                        }
                    }
                }
            }
            if (this.screenId == 53 || this.screenId == 57) {
                GameCanvas.screenWidth -= 0;
            }
            // Lines are wrapped with an indent of 5 across the full screen width.
            this.wrappedLines = GameCanvas.wrapText(string, 5, GameCanvas.screenWidth);
            if (this.screenId == 53 || this.screenId == 57) {
                GameCanvas.screenWidth += 0;
            }
            this.maxScroll = 1;
            if (this.wrappedLines.length > this.visibleRows) {
                this.maxScroll = this.wrappedLines.length - this.visibleRows + 1;
            }
        }
    }

    /**
     * The variable named rowHeight here holds the drawText anchor, 4 with flag 2 and 1 otherwise;
     * only up to visibleRows lines from scrollOffset are drawn, centred vertically in the text
     * area.
     */
    public synchronized int drawWrappedLines(final MapCanvas mapCanvas) {
        int rowHeight;
        if (this.wrappedLines != null) {
            if (this.hasFlag(-1, 2)) {
                rowHeight = 4;
            }
            else {
                rowHeight = 1;
            }
            int length = this.wrappedLines.length;
            final int scrollOffset = this.scrollOffset;
            // When the text is longer than the area, frame 1 is drawn at 35/40 of the height once
            // scrolled down, and frame 2 at 37/40 until the last offset is reached.
            final boolean b = length > this.visibleRows;
            if (b) {
                length = this.visibleRows;
            }
            if (b && scrollOffset != 0) {
                drawHeaderSprites(mapCanvas, GameCanvas.screenHeight * 35 / 40, -1, -1);
            }
            // Example: topY 48, contentHeight 224, field rowHeight 17 and 5 lines start at 48 +
            // (224 - 85) / 2 = 117.
            int i = this.topY + (this.contentHeight - this.rowHeight * length) / 2 + 0;
            for (int j = scrollOffset; j < scrollOffset + length; ++j) {
                if (this.wrappedLines[j] != null) {
                    GameCanvas.drawText(mapCanvas, this.wrappedLines[j], 5, i, rowHeight);
                    i += GameCanvas.lineHeight + 3;
                }
            }
            if (b && scrollOffset != this.wrappedLines.length - this.visibleRows) {
                drawHeaderSprites(mapCanvas, -1, GameCanvas.screenHeight * 37 / 40, -1);
            }
            // Returns the y below the text so render can start the item list under it; 0 when
            // there is no text.
            return i;
        }
        return 0;
    }

    /**
     * Reads keys for the current screen. Item movement, activation, back and scrolling run each
     * call, while the per-screen work at the end runs only when GameCanvas.tickPhase is 1; screen
     * -1 ignores input.
     */
    public void handleInput() {
        if (this.screenId == -1) {
            return;
        }
        int n = 0;
        // Flag 32 turns off item movement; flag 4096 uses keys 3 and 4 instead of 5 and 6, flag 8
        // swaps their direction and flag 16 clamps at the ends instead of wrapping.
        if (this.itemCount > 0 && !this.hasFlag(-1, 32)) {
            int stepDir;
            boolean b;
            if (!this.hasFlag(-1, 4096)) {
                stepDir = 6;
                b = GameCanvas.isKeyPressed(5);
            }
            else {
                stepDir = 4;
                b = GameCanvas.isKeyPressed(3);
            }
            final boolean b2 = GameCanvas.isKeyPressed(stepDir);
            final boolean hasFlag = this.hasFlag(-1, 8);
            final boolean b3 = !this.hasFlag(-1, 16);
            if ((!hasFlag && b) || (hasFlag && b2)) {
                --this.selectedIndex;
                // Example with 4 items: moving back from 0 gives -1, which wraps to 3, or stays at
                // 0 with flag 16.
                if (this.selectedIndex < 0) {
                    int selectedIndex;
                    if (b3) {
                        selectedIndex = this.itemCount - 1;
                    }
                    else {
                        selectedIndex = 0;
                    }
                    this.selectedIndex = selectedIndex;
                }
            }
            else if ((!hasFlag && b2) || (hasFlag && b)) {
                // Moving forward past the last item wraps to 0, or stays at itemCount - 1 with
                // flag 16.
                ++this.selectedIndex;
                if (this.selectedIndex == this.itemCount) {
                    int selectedIndex2;
                    if (b3) {
                        selectedIndex2 = 0;
                    }
                    else {
                        selectedIndex2 = this.itemCount - 1;
                    }
                    this.selectedIndex = selectedIndex2;
                }
            }
        }
        // When the selected item is the sound toggle, keys 1 and 7 flip soundOn in place instead
        // of leaving the screen.
        if (this.countItems(-1) > 0 && this.isEnabledAt(this.selectedIndex)) {
            if ((GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(7)) && this.getRowKind(-1, this.selectedIndex) == 551) {
                GameCanvas.soundOn = !GameCanvas.soundOn;
                if (GameCanvas.soundOn) {
                    if (GameCanvas.game != null) {
                        // With a game running, scene 3 is tried first and scene 0 is used when
                        // showScene returns false; with no game, scene 0 is shown with true.
                        if (!GameCanvas.showScene(3, 2 | GameCanvas.sceneFlags, false)) {
                            GameCanvas.showScene(0, 1, false);
                        }
                    }
                    else {
                        GameCanvas.showScene(0, 1, true);
                    }
                }
                else {
                    GameCanvas.stopSound();
                }
            }
        }
        else if (!this.hasFlag(-1, 256) && !this.hasFlag(-1, 2048)) {
            if (GameCanvas.isKeyPressed(7) || GameCanvas.isKeyPressed(1)) {
                final int selectedIndex3 = this.selectedIndex;
                this.changeScreen(this.getRowKind(-1, selectedIndex3));
            }
        }
        else if (GameCanvas.isKeyPressed(1)) {
            // With flag 256 or 2048 only key 1 acts, and it follows the header target.
            this.changeScreen(this.getRowKind(-1, -1));
        }
        // Key 2 follows the second entry's target; on screen 2 the scene is cleared first.
        if (GameCanvas.isKeyPressed(2)) {
            if (this.screenId == 2) {
                GameCanvas.scene.clear();
            }
            this.changeScreen(this.getRowKind(-1, -2));
        }
        // Flag 2048 turns off both horizontal cursor movement and scrolling.
        if (!this.hasFlag(-1, 2048)) {
            if (GameCanvas.isKeyPressed(3)) {
                // n records the horizontal direction (-1, 0 or 1) for the per-screen steps below;
                // the cursor wraps over pageCount.
                --this.cursor;
                n = -1;
                if (this.cursor < 0) {
                    this.cursor = this.pageCount - 1;
                }
            }
            if (GameCanvas.isKeyPressed(4)) {
                n = 1;
                ++this.cursor;
                if (this.cursor >= this.pageCount) {
                    this.cursor = 0;
                }
            }
            boolean b4;
            boolean b5;
            // Flag 64 scrolls one step per key press; without it a held key keeps scrolling, read
            // through isKeyHeld or, with useAltKeys, isKeyDown.
            if (!this.hasFlag(-1, 64)) {
                if (!GameCanvas.useAltKeys) {
                    b4 = GameCanvas.isKeyHeld(5);
                    b5 = GameCanvas.isKeyHeld(6);
                }
                else {
                    b4 = GameCanvas.isKeyDown(5);
                    b5 = GameCanvas.isKeyDown(6);
                }
            }
            else {
                b4 = GameCanvas.isKeyPressed(5);
                b5 = GameCanvas.isKeyPressed(6);
            }
            // scrollOffset is clamped to 0..maxScroll-1.
            if (b4) {
                --this.scrollOffset;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            }
            if (b5) {
                ++this.scrollOffset;
                if (this.scrollOffset >= this.maxScroll) {
                    this.scrollOffset = this.maxScroll - 1;
                }
            }
        }
        if (GameCanvas.tickPhase != 1) {
            return;
        }
        // On the text-entry screen 45, lastKey counts 0 to 9 and back, and render draws the
        // underscore cursor while it is below 8, i.e. 8 of every 10 ticks.
        if (PushManager.community != 0 && this.screenId == 45) {
            if (PushManager.keypadEnabled && GameCanvas.time() > PushManager.nextRepeatTime) {
                PushManager.freshKeyPress = true;
                PushManager.cycleIndex = -1;
            }
            if (PushManager.lastKey++ > 8) {
                PushManager.lastKey = 0;
            }
            // A pointer press or hold swaps the active field, except for community 2, which has a
            // single field; keys then go to the active buffer and the pointer state is reset.
            if (PushManager.community != 2 && (GameCanvas.pointerState == GameCanvas.statePressed || GameCanvas.pointerState == GameCanvas.stateHeld)) {
                PushManager.keypadEnabled = !PushManager.keypadEnabled;
            }
            PushManager.handleKey(PushManager.keypadEnabled ? PushManager.primaryInput : PushManager.secondaryInput);
            GameCanvas.pointerState = GameCanvas.stateIdle;
        }
        // Screen 1 moves on by itself once more than 10000 time units have passed since the last
        // screen change, keeping the current sound setting.
        if (this.screenId == 1 && GameCanvas.time() - MenuScreen.lastActionTime > 10000) {
            int stepDir2;
            if (GameCanvas.soundOn) {
                stepDir2 = 506;
            }
            else {
                stepDir2 = 511;
            }
            this.changeScreen(stepDir2);
        }
        // On screens 18, 22 and 25 a horizontal key moves to the next or previous level or marker,
        // and the page is rebuilt only when the move succeeded.
        if (this.screenId == 18) {
            final boolean advanceLevel = (n > 0) ? LookupTables.advanceLevel(true) : (n < 0 && LookupTables.retreatLevel(true));
            if (advanceLevel) {
                this.changeScreen(18);
            }
        }
        // For current kinds 5 and 6 on screen 19, each pass opens the dialog if none is shown and
        // closes it otherwise.
        if (this.screenId == 19) {
            final int currentKind = LookupTables.currentKind();
            if (currentKind == 5 || currentKind == 6) {
                if (GameCanvas.dialog == null) {
                    final String string = GameCanvas.getString(this.getRowIconId(-1));
                    int n2;
                    if (this.backgroundImage != null) {
                        // The dialog is centred between the bottom of the newscaster image and
                        // GameCanvas.bottomY: centerY 160, image height 100 and bottomY 300 give
                        // 255.
                        final int imageBottom = GameCanvas.centerY + this.backgroundImage.getHeight2() / 2;
                        n2 = imageBottom + (GameCanvas.bottomY - imageBottom) / 2;
                    }
                    else {
                        n2 = GameCanvas.screenHeight / 2;
                    }
                    GameCanvas.showDialog(string, 0, n2 - GameCanvas.lineHeight / 2, GameCanvas.screenWidth);
                }
                else {
                    GameCanvas.closeDialog();
                }
            }
        }
        if (this.screenId == 22) {
            final boolean advanceToNextMarker = (n > 0) ? LookupTables.advanceToNextMarker() : (n < 0 && LookupTables.retreatToPrevMarker());
            if (advanceToNextMarker) {
                this.changeScreen(22);
            }
        }
        if (this.screenId == 25) {
            final boolean advanceToNextMarker2 = (n > 0) ? LookupTables.advanceToNextMarker() : (n < 0 && LookupTables.retreatToPrevMarker());
            if (advanceToNextMarker2) {
                this.changeScreen(25);
            }
        }
        // A horizontal key on screen 37 remembers the slot and reloads the background palette; on
        // screen 36 it remembers the level and replaces the portrait.
        if (this.screenId == 37 && n != 0) {
            this.rowsAdded = this.cursor;
            loadBackgroundSprite(this.cursor);
        }
        if (this.screenId == 36 && n != 0) {
            this.pendingLevel = this.cursor;
            this.openPortrait();
        }
    }

    /**
     * Draws one frame of the current screen in layers: black background, screen-specific panels,
     * then logo or title, per-screen extras, body text, and finally the item list with its
     * highlight bar.
     */
    public void render(final MapCanvas mapCanvas) {
        if (this.screenId == -1) {
            return;
        }
        int first = 0;
        // first, selected and count describe the window of items to draw; they shrink below when
        // the list is taller than 60% of the screen.
        int selected = this.selectedIndex;
        int centerLine = GameCanvas.screenHeight >> 1;
        int y = 1;
        // With the logo (flag 4 and an image loaded) the header ends just below 110% of the logo
        // height; without it, list drawing starts at 1/8 of the screen height.
        final boolean b = GameCanvas.logoImage != null && this.hasFlag(-1, 4);
        int headerBottom = this.marginTop * 2 + GameCanvas.lineHeight;
        if (b) {
            headerBottom = GameCanvas.logoImage.getHeight2() * 110 / 100 + 1;
        }
        else {
            y = GameCanvas.screenHeight / 8 + 0;
        }
        mapCanvas.setColor(0);
        mapCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Screens 18, 22, 41 and 25 draw the side arrows at 1/20 of the width and 1/4 of the
        // height.
        if (this.screenId == 18 || this.screenId == 22 || this.screenId == 41 || this.screenId == 25) {
            drawFooter(mapCanvas, GameCanvas.screenWidth / 20 - 0, GameCanvas.screenHeight / 4 - 0);
        }
        // Screens 36 and 37 draw white lines below the header and above the footer text band.
        if (this.screenId == 36 || this.screenId == 37) {
            final int footerY = GameCanvas.screenHeight - GameCanvas.lineHeight * 3 / 2;
            mapCanvas.setColor(16777215);
            mapCanvas.drawLine(0, headerBottom, GameCanvas.screenWidth, headerBottom);
            mapCanvas.drawLine(0, footerY - 3, GameCanvas.screenWidth, footerY - 3);
            final int footerTextY = footerY - GameCanvas.lineHeight * 3 / 2;
            if (this.screenId == 37) {
                final int n2 = headerBottom + GameCanvas.lineHeight / 2;
                // Screen 37 shows the current level's price under the header and the bonus above
                // the footer, both at the right edge.
                GameCanvas.drawText(mapCanvas, "$" + this.levelCosts[LookupTables.gainValue], GameCanvas.screenWidth, n2, 8);
                GameCanvas.drawText(mapCanvas, "$" + LookupTables.bonus, GameCanvas.screenWidth, footerTextY, 8);
                // After a failed loadResources backgroundSprite is null, and nothing is drawn here.
                if (MenuScreen.backgroundSprite != null) {
                    // The background frame is centred between the two lines, and the side arrows
                    // sit halfway between the frame's left edge and the screen edge.
                    final int n3 = headerBottom + (footerY - headerBottom - MenuScreen.backgroundSprite.getFrameHeight(0)) / 2;
                    final int n4 = GameCanvas.centerX - MenuScreen.backgroundSprite.getFrameWidth(0) / 2;
                    MenuScreen.backgroundSprite.drawFrameAt(mapCanvas, 0, n4, n3, false);
                    drawFooter(mapCanvas, n4 / 2, headerBottom + (footerY - headerBottom) / 2);
                }
                GameCanvas.drawText(mapCanvas, GameCanvas.getString(MenuScreen.labelIds[LookupTables.gainValue]), GameCanvas.lineHeight / 2, n2);
            }
            // Screen 36 splits the area between the header and footer text: a banner from 8% to
            // 31%, with a fill of 23% in one colour, and a lower panel from 40%.
            if (this.screenId == 36) {
                ++headerBottom;
                final int areaHeight = footerTextY - headerBottom;
                final int level = this.cursor;
                mapCanvas.setColor(0);
                final int n5 = headerBottom + areaHeight * 8 / 100;
                final int n6 = headerBottom + areaHeight * 40 / 100;
                mapCanvas.fillRect(0, n5, GameCanvas.screenWidth, areaHeight * 28 / 100);
                mapCanvas.fillRect(0, n6, GameCanvas.screenWidth, footerTextY - n6);
                mapCanvas.setColor(5073016);
                final int bannerHeight = areaHeight * 23 / 100;
                mapCanvas.fillRect(0, n5, GameCanvas.screenWidth, bannerHeight);
                // The lower panel is 57% of the area tall, but on screens 128 pixels high or less
                // it reaches down to just above the footer line.
                int n7 = areaHeight * 57 / 100;
                if (GameCanvas.screenHeight <= 128) {
                    n7 = footerY - 1 - n6;
                }
                // A locked level shows string 19 instead of its name.
                int n8 = 19;
                mapCanvas.setColor(3099226);
                mapCanvas.fillRect(0, n6, GameCanvas.screenWidth, n7);
                final int n9 = n5 + bannerHeight / 2 - GameCanvas.lineHeight / 2;
                if (MenuScreen.levelUnlocked[level]) {
                    n8 = MenuScreen.labelIds[level];
                }
                GameCanvas.drawText(mapCanvas, GameCanvas.getString(n8), GameCanvas.screenWidth * 3 / 10, n9);
                MenuScreen.portraitView.draw(mapCanvas, GameCanvas.screenWidth * 2 / 10, n5 + bannerHeight / 2);
                drawFooter(mapCanvas, 5, n5 + bannerHeight / 2);
                // The four string ids are the row labels and array2 holds colour pairs per bar:
                // index (j - 1) * 2 is the value fill and the next entry the background fill.
                final int[] array = { 294, 293, 291, 292 };
                final int[] array2 = { 14614569, 9830424, 6261445, 3294101, 7914608, 29988 };
                int n10 = 0;
                for (int i = 0; i < array.length; ++i) {
                    final int stringWidth = GameCanvas.stringWidth(GameCanvas.getString(array[i]));
                    if (n10 < stringWidth) {
                        n10 = stringWidth;
                    }
                }
                // Bars start after the widest label plus two line heights and end at 95% of the
                // screen width.
                final int n11 = n10 + GameCanvas.lineHeight * 2;
                for (int j = 0; j < array.length; ++j) {
                    final String string = GameCanvas.getString(array[j]);
                    // Rows sit at fifths of the lower panel: row j is at n6 + n7 * (j + 1) / 5.
                    final int n12 = n6 + n7 * (j + 1) / (array.length + 1);
                    if (j != 0) {
                        GameCanvas.drawText(mapCanvas, string, GameCanvas.lineHeight / 2, n12 + 0 - GameCanvas.lineHeight / 2);
                        final int n13 = n12 + 0 - GameCanvas.lineHeight / 2;
                        int n14 = GameCanvas.screenWidth * 19 / 20 - n11;
                        final int lineHeight3 = GameCanvas.lineHeight;
                        mapCanvas.setColor(16777215);
                        mapCanvas.drawRect(n11, n13, n14, lineHeight3);
                        n14 -= 3;
                        final int n16 = (j - 1) * 2;
                        mapCanvas.setColor(array2[n16 + 1]);
                        mapCanvas.fillRect(n11 + 2, n13 + 2, n14, lineHeight3 - 3);
                        // The value fill is n14 * percent / 100; e.g. a 150-pixel bar at 80% fills
                        // 120 pixels.
                        final int n17 = n14 * this.rowIds[level * 3 + (j - 1)] / 100;
                        mapCanvas.setColor(array2[n16]);
                        mapCanvas.fillRect(n11 + 2, n13 + 2, n17, lineHeight3 - 3);
                    }
                    else if (MenuScreen.levelUnlocked[level] && level == LookupTables.gainValue) {
                        // Row 0 has no bar; it shows string 295 only when the level is unlocked
                        // and is the current gainValue.
                        GameCanvas.drawText(mapCanvas, GameCanvas.getString(295), GameCanvas.screenWidth / 2, n12 - GameCanvas.lineHeight / 2, 1);
                    }
                }
            }
        }
        int count = this.itemCount;
        final int step = GameCanvas.lineHeight + 5;
        if (b) {
            mapCanvas.drawImage(GameCanvas.logoImage, (GameCanvas.screenWidth - GameCanvas.logoImage.getWidth2()) / 2, y, 0);
            y += GameCanvas.logoImage.getHeight2();
            centerLine = y + (GameCanvas.screenHeight * 9 / 10 - y) / 2;
        }
        else if (this.getRowLabelId(-1) != -1) {
            // Without the logo the title string, if any, is centred at marginTop.
            GameCanvas.drawText(mapCanvas, GameCanvas.getString(this.getRowLabelId(-1)), 0, this.marginTop, 1);
        }
        // the newscaster screen draws its own ticker instead of the item list
        boolean tickerShown = false;
        switch (this.screenId) {
            case 18: {
                if (LookupTables.finishBlock()) {
                    GameCanvas.drawText(mapCanvas, "$" + LookupTables.bonus + "/" + "$" + LookupTables.getWaveSpeed(), 0, y, 1);
                }
                break;
            }
            case 19:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31: {
                int n18;
                int n19;
                // On screen 19, kinds other than 1 to 4 draw the newscaster image and ticker, and
                // break out early to skip the portraits.
                if (this.screenId == 19) {
                    final int currentKind = LookupTables.currentKind();
                    if (currentKind != 1 && currentKind != 2 && currentKind != 3 && currentKind != 4) {
                        if (this.backgroundImage != null) {
                            mapCanvas.drawImage(this.backgroundImage, GameCanvas.centerX - this.backgroundImage.getWidth2() / 2, GameCanvas.centerY - this.backgroundImage.getHeight2() / 2, 0);
                        }
                        GameCanvas.drawTicker(mapCanvas);
                        tickerShown = true;
                        break;
                    }
                    n18 = LookupTables.currentLowNibble();
                    n19 = LookupTables.currentHighNibble();
                }
                else if (this.screenId == 29) {
                    n18 = LookupTables.currentPortrait();
                    n19 = 15;
                }
                else if (this.screenId == 30 || this.screenId == 31) {
                    n18 = 2;
                    n19 = 15;
                }
                else {
                    n18 = LookupTables.currentFlagsLow();
                    n19 = 15;
                }
                // Portraits are centred half a block in from the edges; a second id of 15 means a
                // single portrait.
                final int n20 = MenuScreen.portraitSprite.blockRows / 2;
                final int n21 = MenuScreen.portraitSprite.blockCols / 2;
                // Portrait id 0 goes on the left with the second on the right, and any other id on
                // the right with the second on the left; frame 11 is drawn in the centre whenever
                // there are two.
                if (n18 == 0) {
                    MenuScreen.portraitSprite.drawFrameAt(mapCanvas, n18, n21, n20, false);
                    if (n19 != 15) {
                        MenuScreen.portraitSprite.drawFrameAt(mapCanvas, n19, GameCanvas.screenWidth - n21, n20, false);
                    }
                }
                else {
                    MenuScreen.portraitSprite.drawFrameAt(mapCanvas, n18, GameCanvas.screenWidth - n21, n20, false);
                    if (n19 != 15) {
                        MenuScreen.portraitSprite.drawFrameAt(mapCanvas, n19, n21, n20, false);
                    }
                }
                if (n19 != 15) {
                    MenuScreen.portraitSprite.drawFrameAt(mapCanvas, 11, GameCanvas.centerX, n20, false);
                }
                break;
            }
        }
        // Screens 44 and 45 are drawn only while a community is set.
        if (PushManager.community != 0) {
            if (this.screenId == 45) {
                // Each entry box is 10 'W' widths wide and centred, with the text vertically
                // centred inside it.
                final int n24 = GameCanvas.charWidth((MapCanvas) null, 'W', 0, 0) * 10;
                final int n25 = (GameCanvas.screenWidth - n24) / 2;
                final int n26 = GameCanvas.lineHeight * 16 / 8;
                final int n27 = GameCanvas.lineHeight * 6 / 2;
                final int n28 = GameCanvas.screenHeight / 2 - n27;
                final int n29 = (n26 - GameCanvas.lineHeight) / 2;
                String s = PushManager.primaryInput.toString();
                String s2 = PushManager.secondaryInput.toString();
                final String string2 = GameCanvas.getString(114);
                final String string3 = GameCanvas.getString(117);
                GameCanvas.drawText(mapCanvas, string2, this.textX, n28, 1);
                final int n30 = n28 + GameCanvas.lineHeight * 3 / 2;
                // Only the active field gets a frame, and an underscore or space while it holds
                // fewer than 10 characters, so the cursor blinks with lastKey.
                if (PushManager.keypadEnabled) {
                    mapCanvas.setColor(0);
                    mapCanvas.drawRect(n25, n30, n24, n26);
                    if (s.length() < 10) {
                        if (PushManager.lastKey < 8) {
                            s = s + '_';
                        }
                        else {
                            s = s + ' ';
                        }
                    }
                }
                GameCanvas.drawText(mapCanvas, s, this.textX, n30 + n29, 1);
                if (PushManager.community != 2) {
                    final int n32 = n30 + GameCanvas.lineHeight * 3;
                    GameCanvas.drawText(mapCanvas, string3, this.textX, n32, 1);
                    final int n31 = n32 + GameCanvas.lineHeight * 3 / 2;
                    if (!PushManager.keypadEnabled) {
                        mapCanvas.setColor(0);
                        mapCanvas.drawRect(n25, n31, n24, n26);
                        if (s2.length() < 10) {
                            if (PushManager.lastKey < 8) {
                                s2 = s2 + "_";
                            }
                            else {
                                s2 = s2 + " ";
                            }
                        }
                    }
                    GameCanvas.drawText(mapCanvas, s2, this.textX, n31 + n29, 1);
                }
            }
            // Scores are shown rowsPerPage at a time, each entry taking two half-threshold lines,
            // with the list block centred vertically.
            if (this.screenId == 44) {
                final int centerX = GameCanvas.centerX;
                final int threshold = PushManager.threshold;
                int i = (GameCanvas.screenHeight - this.rowsPerPage * threshold >> 1) + 0;
                // A topScore below 1 shows string 123 instead of a list.
                if (PushManager.topScore < 1) {
                    drawLines(mapCanvas, GameCanvas.wrapText(GameCanvas.getString(123), 5, GameCanvas.screenWidth), 5, GameCanvas.screenHeight >> 1, 1);
                }
                else {
                    // The arrows appear only when there are more scores than fit on one page,
                    // without the top arrow on the first page or the bottom arrow on the last.
                    if (PushManager.topScore > this.rowsPerPage) {
                        int n32 = GameCanvas.screenHeight * 35 / 40;
                        int n33 = GameCanvas.screenHeight * 37 / 40;
                        if (this.scrollOffset == 0) {
                            n32 = -1;
                        }
                        if (this.scrollOffset == this.maxScroll - 1) {
                            n33 = -1;
                        }
                        drawHeaderSprites(mapCanvas, n32, n33, -1);
                    }
                    drawLines(mapCanvas, this.wrappedLines, 5, this.marginTop, 1);
                    // The page's range is cut to at most 10 entries and to the count the reader
                    // holds; e.g. rowsPerPage 6 on page 1 draws entries 6 to 9.
                    int n34 = this.rowsPerPage * this.scrollOffset;
                    int n35 = n34 + this.rowsPerPage;
                    if (n35 > 10) {
                        n35 = 10;
                    }
                    if (n35 > PushManager.scoreReader.count) {
                        n35 = PushManager.scoreReader.count;
                    }
                    while (n34 < n35) {
                        GameCanvas.drawText(mapCanvas, "" + (n34 + 1) + ". ", 10, i, 4);
                        GameCanvas.drawText(mapCanvas, truncate(PushManager.scoreReader.names[n34], this.maxTextWidth * 5 / 8) + ":", centerX, i, 1);
                        i += threshold / 2;
                        GameCanvas.drawText(mapCanvas, "" + PushManager.scoreReader.scores[n34], centerX, i, 1);
                        i += threshold / 2;
                        ++n34;
                    }
                }
            }
        }
        // The body text and item list are skipped when the newscaster ticker was drawn.
        if (!tickerShown) {
            if (this.itemCount != 0) {
                // Example: 12 items with step 19 need 223 pixels, over the 192 allowed on a
                // 320-pixel screen, so 10 fit; with selectedIndex 11, items 2 to 11 are drawn and
                // the bar sits on row 9.
                int listHeight = this.itemCount * step - 5;
                final int maxHeight = GameCanvas.screenHeight * 6 / 10;
                if (listHeight > maxHeight) {
                    count = maxHeight / step;
                    listHeight = count * step - 5;
                    if (this.selectedIndex != this.itemCount - 1) {
                        drawHeaderSprites(mapCanvas, -1, GameCanvas.screenHeight * 9 / 10, -1);
                    }
                    if (this.selectedIndex >= count) {
                        first = this.selectedIndex - count + 1;
                        selected = count - 1;
                        count += first;
                        drawHeaderSprites(mapCanvas, GameCanvas.screenHeight * 35 / 40 + 0, -1, -1);
                    }
                }
                // The list is centred on centerLine, which is half the screen height, or the
                // middle of the space below the logo.
                y = centerLine - listHeight / 2;
            }
            // Body text pushes the list down to one step below the last wrapped line.
            if (this.getRowIconId(-1) != -1) {
                y = step + this.drawWrappedLines(mapCanvas);
            }
            if (count != 0) {
                // Without flag 4096 the highlight is a white block with a black block over it,
                // leaving white strips of lineHeight / 4 above and below the selected row.
                final int barHeight = GameCanvas.lineHeight + 4;
                if (!this.hasFlag(-1, 4096)) {
                    final int n12 = GameCanvas.lineHeight / 4;
                    mapCanvas.setColor(16777215);
                    final int n17 = y + selected * step - 2;
                    mapCanvas.fillRect(-1, n17 - 1, GameCanvas.screenWidth + 1, barHeight + n12);
                    mapCanvas.setColor(0);
                    mapCanvas.fillRect(-1, n17 - 1 + n12, GameCanvas.screenWidth + 1, barHeight - n12);
                }
                // Items are drawn from first to count at the step that drawLabel returns; the
                // sound toggle is suffixed with string 38 when sound is on and 37 when off.
                while (first < count) {
                    final String string = GameCanvas.getString(this.getRowValue(-1, first));
                    int n41;
                    if (this.isEnabledAt(first)) {
                        String s = GameCanvas.getString(this.getRowValue(-1, first));
                        if (this.getRowKind(-1, first) == 551) {
                            s = s + " " + GameCanvas.getString((!GameCanvas.soundOn) ? 37 : 38);
                        }
                        n41 = this.drawLabel(mapCanvas, s, y);
                    }
                    else {
                        n41 = this.drawLabel(mapCanvas, string, y);
                    }
                    ++first;
                    y += n41;
                }
            }
        }
        // flushPanel runs on every path except the early return for screen -1.
        GameCanvas.flushPanel(mapCanvas);
    }

    /**
     * Targets are split three ways: 500 does nothing, values below 500 open a screen, and any
     * other value runs handleCommand. After both paths, scene 3 is shown unless the target was
     * screen 1.
     */
    public void changeScreen(int screenId) {
        if (screenId == 500) {
            return;
        }
        // With hasOverride set, the requested screen is stored as returnScreen and screen 13 is
        // opened, whose header target 522 later goes back; otherwise, with the map on and display
        // mode off, redirectScreen may swap the id.
        if (screenId < 500) {
            if (!GameCanvas.hasOverride) {
                if (GameCanvas.mapEnabled && !GameCanvas.displayMode) {
                    screenId = GameCanvas.redirectScreen(screenId);
                }
            }
            else {
                GameCanvas.returnScreen = screenId;
                screenId = 13;
                GameCanvas.hasOverride = false;
            }
        }
        if (screenId < 500) {
            this.scrollOffset = 0;
            int n;
            // In display mode the main menu is replaced by pause page 5 or 4, depending on
            // pauseEnabled.
            if (screenId == 0) {
                if (GameCanvas.displayMode) {
                    if (GameCanvas.pauseEnabled) {
                        n = 5;
                    }
                    else {
                        n = 4;
                    }
                }
                else {
                    n = screenId;
                }
            }
            else {
                n = screenId;
            }
            // The text area is reset to the default 15% to 85% band before the row is read.
            this.layoutRows(GameCanvas.screenHeight * 3 / 20, GameCanvas.screenHeight * 17 / 20);
            // Game-dependent pages are rebuilt by pointing rowCount at their slot and calling the
            // builder, whose commitRow overwrites that slot and leaves rowCount one past it.
            switch (n) {
                case 4: {
                    this.rowCount = 4;
                    this.buildPausePage();
                    break;
                }
                case 18: {
                    LookupTables.count = LookupTables.blockCursor;
                    this.rowCount = 18;
                    this.buildPlayerPage();
                    break;
                }
                case 20: {
                    this.rowCount = 20;
                    this.buildSelectPage();
                    break;
                }
                case 21: {
                    this.rowCount = 21;
                    this.buildStatsPage();
                    break;
                }
                case 22: {
                    this.rowCount = 22;
                    this.buildTeamPage();
                    break;
                }
                case 23: {
                    this.rowCount = 23;
                    this.buildListPage();
                    break;
                }
                case 24: {
                    this.rowCount = 24;
                    this.buildRosterPage();
                    break;
                }
                case 25: {
                    this.rowCount = 25;
                    this.buildDetailPage();
                    break;
                }
            }
            // The result page also resets GameCanvas stats; screen 0 also resets the cursor before
            // rebuilding the options row.
            if (n == 19) {
                GameCanvas.resetStats();
                this.rowCount = 19;
                this.buildResultPage();
            }
            if (n == 0) {
                this.cursor = 0;
                this.rowCount = 0;
                this.buildOptionsPage();
            }
            // The time stamp restarts the idle timer of screen 1, and every screen opens with the
            // first item selected.
            MenuScreen.lastActionTime = GameCanvas.time();
            this.selectedIndex = 0;
            this.screenId = n;
            this.itemCount = this.countItems(-1);
            // The low parts of the header and second entry go to GameCanvas.showMessage.
            GameCanvas.showMessage(this.getRowValue(-1, -1), this.getRowValue(-1, -2));
            this.cursor = 0;
            this.pageCount = 0;
            // With flag 1024 the widest item label is measured, and screens 55 and 48 use it to
            // centre their labels through labelX.
            if (this.hasFlag(-1, 1024)) {
                this.maxWidth = 0;
                for (int itemCount = this.countItems(n), i = 0; i < itemCount; ++i) {
                    final int stringWidth = GameCanvas.stringWidth(GameCanvas.getString(this.getRowValue(n, i)));
                    if (stringWidth > this.maxWidth) {
                        this.maxWidth = stringWidth;
                    }
                }
            }
            if (n == 55 || n == 48) {
                this.labelX = (GameCanvas.screenWidth - this.maxWidth) / 2;
                if (n == 55 && PushManager.community == 3) {
                    this.selectedIndex = 5;
                }
            }
            // Score paging: each entry is two lines, so with lineHeight 14 threshold is 34, a
            // 320-pixel screen allows 213 pixels and 6 entries per page, and a topScore of 10
            // gives 1 + 1 = 2 pages.
            if (n == 44) {
                PushManager.threshold = (3 + GameCanvas.lineHeight) * 2;
                PushManager.maxVisible = GameCanvas.screenHeight * 2 / 3;
                this.rowsPerPage = PushManager.maxVisible / PushManager.threshold;
                this.maxScroll = PushManager.topScore / this.rowsPerPage;
                if (PushManager.topScore % this.rowsPerPage != 0) {
                    ++this.maxScroll;
                }
                String s = GameCanvas.getString(125) + " " + PushManager.scoreReader.size;
                if (PushManager.scoreReader.size < 1) {
                    s = GameCanvas.getString(126);
                }
                this.wrappedLines = GameCanvas.wrapText(s, 5, GameCanvas.screenWidth);
            }
            // Screen 37 opens on the slot picked by command 543, or the saved level when none is
            // pending, and loads its palette.
            if (this.screenId == 37) {
                this.pageCount = MenuScreen.slotCount;
                final int n3 = (this.rowsAdded == -1) ? GameCanvas.savedLevel : this.rowsAdded;
                this.cursor = n3;
                loadBackgroundSprite(this.cursor);
            }
            // Screen 36 opens on the last level picked there, or the current gainValue when none
            // is pending, and builds its portrait.
            if (this.screenId == 36) {
                this.pageCount = MenuScreen.labelIds.length;
                final int n4 = (this.pendingLevel == -1) ? LookupTables.gainValue : this.pendingLevel;
                this.cursor = n4;
                this.openPortrait();
            }
            // Any screen with body text wraps it now so that handleInput and render can use
            // maxScroll and wrappedLines.
            if (this.getRowIconId(-1) != -1) {
                this.wrapText();
            }
        }
        else {
            // Values above 500 are commands, and changeScreen recurses with whatever screen each
            // command chooses.
            this.handleCommand(screenId);
        }
        // screenId here may be a redirected screen or a command id, and any value other than 1
        // shows scene 3 with the current scene flags.
        if (screenId != 1) {
            GameCanvas.showScene(3, 2 | GameCanvas.sceneFlags, false);
        }
    }
}
