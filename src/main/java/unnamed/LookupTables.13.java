/*
 * Builds and holds the shared spawn and menu template tables, plus static counters and cursors
 * that the game loop reads. initTemplates fills enemyTemplates and bulletTemplates once. After
 * that, applyWaveSettings marks templates active from phaseTable and waveTable rows. The getters
 * read columns of the rows that blockCursor and clock select, and checkWaveSpawn looks ahead
 * without moving blockCursor. Instances also save and restore GameCanvas title ids, and resetGame
 * releases map, handler and slot state.
 */
package unnamed;

public final class LookupTables {
    public static final int[][] spawnTableC;
    public static final int[][] spawnTableD;
    public static int bankIndex;
    public static int offsetX, flags;
    public static int coinCount;
    public static int flags2, itemCursor, clock, counter, counter2;
    public static int difficultyLevel, count, blockCursor, rowCursor;
    public int cursorX, cursorY;
    public int leftMargin, bottomMargin, rightMargin, activeCount2;
    public static int anchorJ;
    public int offsetY;
    /**
     * Forty entries, filled only by initTemplates and indexed by column 3 of phaseTable rows in
     * applyWaveSettings; null until initTemplates runs.
     */
    public static MenuScreen[] enemyTemplates;
    /**
     * Thirty-two entries, filled only by initTemplates and indexed by column 3 of waveTable rows
     * in applyWaveSettings; null until initTemplates runs.
     */
    public static MenuScreen[] bulletTemplates;
    public static int hitCount;
    public static int energyLevel;
    public int targetY;
    public int health;
    public Sprite cursorItem;
    public static int flagBits;
    /**
     * Overwritten by applyWaveSettings from column 2 of any phaseTable row whose kind is 3, and
     * raised by 1000 on each addSpawnBonus call.
     */
    public static int bonus;
    public static int hudHeight, barWidthLimit;

    /**
     * Finds the cell holding object i and places the sprite at the pixel position of the cell's
     * point 0, facing toward its point 1. Returns false and leaves the sprite untouched when
     * findObject gives -1.
     */
    public static boolean drawTile(GameSprite sprite, int i)
    {
        TileMap tilemap;
        boolean flag;
        tilemap = MapCanvas.getMap();
        int cell = tilemap.findObject(i);

        flag = true;
        if (cell == -1)
        {
            flag = false;
        }
        else
        {
            int left = tilemap.cellCenterX(cell, 0);
            int top = tilemap.cellCenterY(cell, 0);
            int right = tilemap.cellCenterX(cell, 1);
            int bottom = tilemap.cellCenterY(cell, 1);

            // The direction is point 1 minus point 0, so if the two points coincide the vector
            // passed to normalize is (0, 0).
            int dx = right - left;
            int dy = bottom - top;

            int delta[] = {dx, dy};
            // The array is read back after this call, so the sprite gets the normalized components
            // rather than the raw dx and dy.
            GameMath.normalize(delta);

            // Only the start point is converted to pixels; the direction components are passed as
            // they come back from normalize.
            sprite.setPositionAndDirection(MapCanvas.toPixelX(left), MapCanvas.toPixelY(top), delta[0], delta[1]);
        }
        if(cell == -1) {
            flag = false;
        }
        return flag;
    }

    /**
     * Mode 3 is a blinking mode that resolves to 2 or 0 by game time; every other id is returned
     * unchanged.
     */
    private static int resolveMode(int modeId)
    {
        if(modeId == 3) {
            // The time is taken modulo 333, and the first half of each cycle gives 0 and the
            // second half gives 2. For example, time 500 leaves 167, and 334 >= 333 gives 2; time
            // 400 leaves 67, and 134 < 333 gives 0.
            long ms = GameCanvas.getGameTime() % 333L;
            if (ms * 2L >= 333L) {
                modeId = 2;
            } else {
                modeId = 0;
            }
        }
        return modeId;
    }

    /**
     * Needs initTemplates to have run first, since rows of kind 0 index straight into both
     * template arrays.
     */
    public static void applyWaveSettings()
    {
        // When count is 0 the level is advanced first, so the table scans below see the tables as
        // advanceLevel leaves them.
        if(count == 0) {
            advanceLevel(false);
        }
        for(int i = 0; i < phaseTable.length; i++) {
            // Column 0 is the row kind. Kind 0 activates the enemy template named in column 3,
            // kind 3 copies column 2 into bonus, and other kinds are skipped. With several kind 3
            // rows, the last one wins.
            if(phaseTable[i][0] != 0) {
                if(phaseTable[i][0] == 3) {
                    bonus = phaseTable[i][2];
                }
            } else {
                enemyTemplates[phaseTable[i][3]].active = true;
            }
        }

        // Only kind 0 rows of waveTable matter here; they activate the bullet template named in
        // column 3. Activation is never cleared in this method, so templates stay active from
        // earlier calls.
        for(int i = 0; i < waveTable.length; i++) {
            if(waveTable[i][0] == 0) {
                bulletTemplates[waveTable[i][3]].active = true;
            }
        }
    }

    /**
     * Sets every entry of MenuScreen.levelUnlocked to true; an empty array is left as is.
     */
    public static void enableAllFlags() {
        for(int i = 0; i < MenuScreen.levelUnlocked.length; i++) {
            MenuScreen.levelUnlocked[i] = true;
        }
    }

    // The first char holds the length; each following char is one value, chars above 32767 stand for negatives.
    public static int[] readIntArray(int offset, String s) {
        // The offset is a local copy, so the caller must work out where the next array starts:
        // offset + 1 + count. A length char of 0 gives an empty array. A string shorter than the
        // length claims throws StringIndexOutOfBoundsException.
        int count = s.charAt(offset);
        int[] data = new int[count];
        offset++;
        for(int i = 0; i < count; i++) {
            int value = s.charAt(offset);
            offset++;
            // Chars run from 0 to 65535, so 32768 maps to -1 and 65535 maps to -32768, while 0 to
            // 32767 are kept as they are.
            if(value > 32767)
                value = 32767 - value;
            data[i] = value;
        }
        return data;
    }

    /**
     * Each array is built only while it is null, so repeat calls do nothing and cannot undo
     * activation flags set by applyWaveSettings. Statements run strictly in order, and
     * MenuScreen.startGroup calls sit between constructions, so moving a template past a
     * startGroup call changes which group call precedes it.
     */
    public static void initTemplates() {
        if(enemyTemplates == null) {
            enemyTemplates = new MenuScreen[40];
            // The same layout array instance goes to every setLayout and startGroup call below.
            int[] layout = {4, -1};
            int[] cols = {2, -1};
            enemyTemplates[0] = new MenuScreen(0, 5, 99, 3);
            enemyTemplates[0].setVisibleRange(0, 0);
            enemyTemplates[0].addRow(cols, 1, 2);
            enemyTemplates[0].setRowsAndScreen(2, 0);
            enemyTemplates[0].setLayout(layout, 0, 1, 2);
            enemyTemplates[1] = new MenuScreen(0, 5, 99, 3);
            enemyTemplates[1].setVisibleRange(1, 1);
            enemyTemplates[1].setLayout(layout, 0, 1, 2);
            enemyTemplates[2] = new MenuScreen(0, 5, 99, 3);
            enemyTemplates[2].setVisibleRange(6, 1);
            enemyTemplates[2].setLayout(layout, 3, 4, 5);
            enemyTemplates[3] = new MenuScreen(0, 5, 99, 3);
            enemyTemplates[3].setVisibleRange(3, 3);
            enemyTemplates[3].setLayout(layout, 6, 7, 8);
            enemyTemplates[4] = new MenuScreen(1, 3, 99, 3);
            enemyTemplates[4].setVisibleRange(4, 2);
            enemyTemplates[4].addRow(baseRow, 0, 160);
            enemyTemplates[4].cursor = 20;
            MenuScreen.startGroup(layout, 12, 13);
            // Templates 5 and 6 get the same three rows from tables and differ only in their
            // second constructor argument and the last setScreen value, 200 versus 250. Later
            // groups repeat this pattern with entries, tables2 and lookupTable.
            enemyTemplates[5] = new MenuScreen(2, 3, 99, 1);
            enemyTemplates[5].addRow(tables[0], 1, 101);
            enemyTemplates[5].addRow(tables[1], 2, 102);
            enemyTemplates[5].addRow(tables[2], 3, 103);
            enemyTemplates[5].setScreen(100, 3, 200);
            enemyTemplates[6] = new MenuScreen(2, 5, 99, 1);
            enemyTemplates[6].addRow(tables[0], 1, 101);
            enemyTemplates[6].addRow(tables[1], 2, 102);
            enemyTemplates[6].addRow(tables[2], 3, 103);
            enemyTemplates[6].setScreen(100, 3, 250);
            enemyTemplates[7] = new MenuScreen(6, 97, 121, 1);
            enemyTemplates[7].setRowsAndScreen(120, 0);
            enemyTemplates[7].addRow(keyTable[0], 13, 122);
            enemyTemplates[7].addRow(keyTable[0], 14, 123);
            enemyTemplates[8] = new MenuScreen(5, 97, 126, 2);
            enemyTemplates[8].setSlotState(2, 125, 90000, 0);
            enemyTemplates[9] = new MenuScreen(3, 97, 130, 2);
            enemyTemplates[9].addRow(keyTable[1], 15, 132);
            enemyTemplates[9].setScreenParams(1, 6, 120000, 175);
            MenuScreen.startGroup(layout, 14, 15);
            enemyTemplates[10] = new MenuScreen(2, 3, 99, 1);
            enemyTemplates[10].addRow(entries[0], 4, 101);
            enemyTemplates[10].addRow(entries[1], 5, 102);
            enemyTemplates[10].addRow(entries[2], 6, 103);
            enemyTemplates[10].setScreen(100, 3, 1000);
            enemyTemplates[11] = new MenuScreen(2, 5, 99, 1);
            enemyTemplates[11].addRow(entries[0], 4, 101);
            enemyTemplates[11].addRow(entries[1], 5, 102);
            enemyTemplates[11].addRow(entries[2], 6, 103);
            enemyTemplates[11].setScreen(100, 3, 1200);
            enemyTemplates[12] = new MenuScreen(2, 9, 99, 1);
            enemyTemplates[12].addRow(entries[0], 4, 101);
            enemyTemplates[12].addRow(entries[1], 5, 102);
            enemyTemplates[12].addRow(entries[2], 6, 103);
            enemyTemplates[12].setScreen(100, 3, 1300);
            enemyTemplates[13] = new MenuScreen(5, 97, 126, 2);
            enemyTemplates[13].setSlotState(1, 125, 31000, 0);
            enemyTemplates[14] = new MenuScreen(6, 97, 121, 2);
            enemyTemplates[14].setRowsAndScreen(120, 0);
            enemyTemplates[14].addRow(keyTable[2], 16, 122);
            enemyTemplates[15] = new MenuScreen(4, 97, 135, 2);
            enemyTemplates[15].addRow(keyTable[2], 17, 136);
            // 0x3e8 is 1000 in decimal, matching the decimal style used by the other calls.
            enemyTemplates[15].setScreenRange(1, -1, 80000, 0x3e8);
            enemyTemplates[16] = new MenuScreen(5, 161, 126, 2);
            enemyTemplates[16].setSlotState(1, 125, 30000, 0);
            enemyTemplates[17] = new MenuScreen(6, 161, 121, 2);
            enemyTemplates[17].setRowsAndScreen(120, 0);
            enemyTemplates[17].addRow(keyTable[3], 18, 122);
            enemyTemplates[17].addRow(keyTable[3], 18, 123);
            enemyTemplates[18] = new MenuScreen(3, 161, 130, 2);
            enemyTemplates[18].addRow(keyTable[3], 19, 132);
            enemyTemplates[18].setScreenParams(1, 9, 85000, 0);
            enemyTemplates[18].setVisibleRange(6, 7);
            enemyTemplates[19] = new MenuScreen(5, 161, 133, 2);
            // 0x4b0 is 1200.
            enemyTemplates[19].setSlotState(1, 134, 30000, 0x4b0);
            enemyTemplates[19].setVisibleRange(6, 7);
            MenuScreen.startGroup(layout, 16, 17);
            enemyTemplates[20] = new MenuScreen(2, 3, 99, 1);
            enemyTemplates[20].setVisibleRange(2, 2);
            enemyTemplates[20].addRow(tables2[0], 7, 101);
            enemyTemplates[20].addRow(tables2[1], 8, 102);
            enemyTemplates[20].addRow(tables2[2], 9, 103);
            enemyTemplates[20].setScreen(100, 3, 5000);
            enemyTemplates[21] = new MenuScreen(2, 5, 99, 1);
            enemyTemplates[21].addRow(tables2[0], 7, 101);
            enemyTemplates[21].addRow(tables2[1], 8, 102);
            enemyTemplates[21].addRow(tables2[2], 9, 103);
            enemyTemplates[21].setScreen(100, 3, 5200);
            enemyTemplates[22] = new MenuScreen(2, 9, 99, 1);
            enemyTemplates[22].addRow(tables2[0], 7, 101);
            enemyTemplates[22].addRow(tables2[1], 8, 102);
            enemyTemplates[22].addRow(tables2[2], 9, 103);
            enemyTemplates[22].setScreen(100, 3, 5300);
            enemyTemplates[23] = new MenuScreen(5, 97, 126, 2);
            enemyTemplates[23].setVisibleRange(2, 2);
            enemyTemplates[23].setSlotState(1, 125, 28000, 0);
            enemyTemplates[24] = new MenuScreen(4, 97, 135, 2);
            enemyTemplates[24].addRow(keyTable[3], 20, 136);
            enemyTemplates[24].setScreenRange(1, -1, 120000, 0);
            enemyTemplates[25] = new MenuScreen(6, 97, 121, 2);
            // 0x1194 is 4500.
            enemyTemplates[25].setRowsAndScreen(120, 0x1194);
            enemyTemplates[25].addRow(keyTable[3], 21, 122);
            enemyTemplates[25].addRow(keyTable[3], 21, 123);
            enemyTemplates[25].addRow(keyTable[3], 21, 124);
            enemyTemplates[26] = new MenuScreen(5, 161, 126, 2);
            enemyTemplates[26].setSlotState(1, 125, 30000, 0);
            enemyTemplates[27] = new MenuScreen(4, 161, 135, 2);
            enemyTemplates[27].addRow(keyTable[5], 22, 136);
            enemyTemplates[27].setScreenRange(1, -1, 90000, 0);
            enemyTemplates[28] = new MenuScreen(3, 161, 130, 2);
            enemyTemplates[28].addRow(keyTable[5], 23, 132);
            enemyTemplates[28].setScreenParams(1, 11, 140000, 0);
            enemyTemplates[28].setVisibleRange(6, 7);
            enemyTemplates[29] = new MenuScreen(5, 161, 133, 2);
            enemyTemplates[29].setSlotState(1, 134, 28000, 0);
            enemyTemplates[30] = new MenuScreen(3, 161, 137, 2);
            enemyTemplates[30].addRow(keyTable[5], 24, 139);
            // 0x157c is 5500.
            enemyTemplates[30].setScreenParams(1, 11, 130000, 0x157c);
            MenuScreen.startGroup(layout, 18, 19);
            enemyTemplates[31] = new MenuScreen(2, 3, 99, 1);
            enemyTemplates[31].setVisibleRange(3, 3);
            enemyTemplates[31].addRow(lookupTable[0], 10, 101);
            enemyTemplates[31].addRow(lookupTable[1], 11, 102);
            enemyTemplates[31].addRow(lookupTable[2], 12, 103);
            enemyTemplates[31].setScreen(100, 3, 6000);
            enemyTemplates[32] = new MenuScreen(2, 5, 99, 1);
            enemyTemplates[32].addRow(lookupTable[0], 10, 101);
            enemyTemplates[32].addRow(lookupTable[1], 11, 102);
            enemyTemplates[32].addRow(lookupTable[2], 12, 103);
            enemyTemplates[32].setScreen(100, 3, 6000);
            enemyTemplates[33] = new MenuScreen(2, 9, 99, 1);
            enemyTemplates[33].addRow(lookupTable[0], 10, 101);
            enemyTemplates[33].addRow(lookupTable[1], 11, 102);
            enemyTemplates[33].addRow(lookupTable[2], 12, 103);
            enemyTemplates[33].setScreen(100, 3, 6000);
            enemyTemplates[34] = new MenuScreen(2, 17, 99, 1);
            enemyTemplates[34].addRow(lookupTable[0], 10, 101);
            enemyTemplates[34].addRow(lookupTable[1], 11, 102);
            enemyTemplates[34].addRow(lookupTable[2], 12, 103);
            enemyTemplates[34].setScreen(100, 3, 6000);
            enemyTemplates[35] = new MenuScreen(5, 97, 126, 2);
            enemyTemplates[35].setVisibleRange(3, 3);
            enemyTemplates[35].setSlotState(1, 125, 30000, 0);
            enemyTemplates[36] = new MenuScreen(3, 97, 130, 2);
            enemyTemplates[36].addRow(keyTable[1], 25, 132);
            // 0x2bf20 is 180000.
            enemyTemplates[36].setScreenParams(1, 13, 0x2bf20, 0);
            enemyTemplates[37] = new MenuScreen(4, 97, 135, 2);
            enemyTemplates[37].addRow(keyTable[6], 26, 136);
            enemyTemplates[37].setScreenRange(1, -1, 90000, 0);
            enemyTemplates[38] = new MenuScreen(5, 97, 133, 2);
            // 0x88b8 is 35000.
            enemyTemplates[38].setSlotState(1, 134, 0x88b8, 0);
            enemyTemplates[39] = new MenuScreen(6, 97, 121, 2);
            enemyTemplates[39].setRowsAndScreen(120, 90000);
            enemyTemplates[39].addRow(keyTable[1], 27, 122);
            enemyTemplates[39].addRow(keyTable[6], 28, 123);
            enemyTemplates[39].addRow(keyTable[7], 29, 124);
        }
        if(bulletTemplates == null) {
            bulletTemplates = new MenuScreen[32];
            int[] layout2 = {4, -1};
            // Bullet templates 0 to 11 form four families of three. Each family member adds one
            // more row, with ids 160, 161 and 162 in turn, and all members of a family share one
            // cursor value: 6, 10, 15 and 15.
            bulletTemplates[0] = new MenuScreen(11, 3, 99, 3);
            bulletTemplates[0].setVisibleRange(4, 2);
            bulletTemplates[0].addRow(lookupTable2[0], 33, 160);
            bulletTemplates[0].cursor = 6;
            bulletTemplates[1] = new MenuScreen(11, 3, 99, 3);
            bulletTemplates[1].setVisibleRange(4, 2);
            bulletTemplates[1].addRow(lookupTable2[0], 33, 160);
            bulletTemplates[1].addRow(lookupTable2[1], 34, 161);
            bulletTemplates[1].cursor = 6;
            bulletTemplates[2] = new MenuScreen(11, 3, 99, 3);
            bulletTemplates[2].setVisibleRange(4, 2);
            bulletTemplates[2].addRow(lookupTable2[0], 33, 160);
            bulletTemplates[2].addRow(lookupTable2[1], 34, 161);
            bulletTemplates[2].addRow(lookupTable2[2], 35, 162);
            bulletTemplates[2].cursor = 6;
            bulletTemplates[3] = new MenuScreen(11, 3, 99, 3);
            bulletTemplates[3].setVisibleRange(4, 2);
            bulletTemplates[3].addRow(layoutTable[0], 36, 160);
            bulletTemplates[3].cursor = 10;
            bulletTemplates[4] = new MenuScreen(11, 3, 99, 3);
            bulletTemplates[4].setVisibleRange(4, 2);
            bulletTemplates[4].addRow(layoutTable[0], 36, 160);
            bulletTemplates[4].addRow(layoutTable[1], 37, 161);
            bulletTemplates[4].cursor = 10;
            bulletTemplates[5] = new MenuScreen(11, 3, 99, 3);
            bulletTemplates[5].setVisibleRange(4, 2);
            bulletTemplates[5].addRow(layoutTable[0], 36, 160);
            bulletTemplates[5].addRow(layoutTable[1], 37, 161);
            bulletTemplates[5].addRow(layoutTable[2], 38, 162);
            bulletTemplates[5].cursor = 10;
            bulletTemplates[6] = new MenuScreen(11, 3, 99, 3);
            bulletTemplates[6].setVisibleRange(4, 2);
            bulletTemplates[6].addRow(spawnTableC[0], 39, 160);
            bulletTemplates[6].cursor = 15;
            bulletTemplates[7] = new MenuScreen(11, 3, 99, 3);
            bulletTemplates[7].setVisibleRange(4, 2);
            bulletTemplates[7].addRow(spawnTableC[0], 39, 160);
            bulletTemplates[7].addRow(spawnTableC[1], 40, 161);
            bulletTemplates[7].cursor = 15;
            bulletTemplates[8] = new MenuScreen(11, 3, 99, 3);
            bulletTemplates[8].setVisibleRange(4, 2);
            bulletTemplates[8].addRow(spawnTableC[0], 39, 160);
            bulletTemplates[8].addRow(spawnTableC[1], 40, 161);
            bulletTemplates[8].addRow(spawnTableC[2], 41, 162);
            bulletTemplates[8].cursor = 15;
            bulletTemplates[9] = new MenuScreen(11, 3, 99, 3);
            bulletTemplates[9].setVisibleRange(4, 2);
            bulletTemplates[9].addRow(spawnTableD[0], 42, 160);
            bulletTemplates[9].cursor = 15;
            bulletTemplates[10] = new MenuScreen(11, 3, 99, 3);
            bulletTemplates[10].setVisibleRange(4, 2);
            bulletTemplates[10].addRow(spawnTableD[0], 42, 160);
            bulletTemplates[10].addRow(spawnTableD[1], 43, 161);
            bulletTemplates[10].cursor = 15;
            bulletTemplates[11] = new MenuScreen(11, 3, 99, 3);
            bulletTemplates[11].setVisibleRange(4, 2);
            bulletTemplates[11].addRow(spawnTableD[1], 42, 160);
            bulletTemplates[11].addRow(spawnTableD[1], 43, 161);
            bulletTemplates[11].addRow(spawnTableD[2], 44, 162);
            bulletTemplates[11].cursor = 15;
            // From here each startGroup call, with ids 20 to 23, opens a block. A block holds one
            // kind 8 template with rowsPerPage 156, one kind 9 template with 152 pending, then
            // kind 10 templates with rowsPerPage 100. The blocks hold 4, 5, 5 and 6 templates.
            MenuScreen.startGroup(layout2, 20, -1);
            // 0x9b is 155.
            bulletTemplates[12] = new MenuScreen(8, 161, 0x9b, 0);
            bulletTemplates[12].rowsPerPage = 156;
            bulletTemplates[13] = new MenuScreen(9, 161, 151, 3);
            bulletTemplates[13].setPendingItems(152);
            bulletTemplates[14] = new MenuScreen(10, 3, 101, 0);
            bulletTemplates[14].rowsPerPage = 100;
            bulletTemplates[15] = new MenuScreen(10, 5, 101, 0);
            bulletTemplates[15].rowsPerPage = 100;
            MenuScreen.startGroup(layout2, 21, -1);
            bulletTemplates[16] = new MenuScreen(8, 161, 0x9b, 0);
            bulletTemplates[16].rowsPerPage = 156;
            bulletTemplates[17] = new MenuScreen(9, 161, 151, 3);
            bulletTemplates[17].setPendingItems(152);
            bulletTemplates[18] = new MenuScreen(10, 3, 101, 0);
            bulletTemplates[18].rowsPerPage = 100;
            bulletTemplates[19] = new MenuScreen(10, 5, 101, 0);
            bulletTemplates[19].rowsPerPage = 100;
            bulletTemplates[20] = new MenuScreen(10, 5, 101, 0);
            bulletTemplates[20].rowsPerPage = 100;
            MenuScreen.startGroup(layout2, 22, -1);
            bulletTemplates[21] = new MenuScreen(8, 161, 0x9b, 0);
            bulletTemplates[21].rowsPerPage = 156;
            bulletTemplates[22] = new MenuScreen(9, 161, 151, 3);
            bulletTemplates[22].setPendingItems(152);
            bulletTemplates[23] = new MenuScreen(10, 3, 101, 0);
            bulletTemplates[23].rowsPerPage = 100;
            bulletTemplates[24] = new MenuScreen(10, 5, 101, 0);
            bulletTemplates[24].rowsPerPage = 100;
            bulletTemplates[25] = new MenuScreen(10, 5, 101, 0);
            bulletTemplates[25].rowsPerPage = 100;
            MenuScreen.startGroup(layout2, 23, -1);
            bulletTemplates[26] = new MenuScreen(8, 161, 0x9b, 0);
            bulletTemplates[26].rowsPerPage = 156;
            bulletTemplates[27] = new MenuScreen(9, 161, 151, 3);
            bulletTemplates[27].setPendingItems(152);
            bulletTemplates[28] = new MenuScreen(10, 3, 101, 0);
            bulletTemplates[28].rowsPerPage = 100;
            bulletTemplates[29] = new MenuScreen(10, 5, 101, 0);
            bulletTemplates[29].rowsPerPage = 100;
            bulletTemplates[30] = new MenuScreen(10, 5, 101, 0);
            bulletTemplates[30].rowsPerPage = 100;
            bulletTemplates[31] = new MenuScreen(10, 5, 101, 0);
            bulletTemplates[31].rowsPerPage = 100;
        }
    }

    /**
     * Delegates to the empty boolean constructor, then sets targetY and the three margins to -1
     * through a chained assignment.
     */
    public LookupTables() {
        this(false);
        targetY = rightMargin = bottomMargin = leftMargin = -1;
    }

    /**
     * Records the current GameCanvas title and subtitle ids so that restoreCursor can bring them
     * back later.
     */
    public final void saveCursor() {
        cursorX = GameCanvas.titleId;
        cursorY = GameCanvas.subtitleId;
    }

    /**
     * Puts back the ids captured by saveCursor, or 42 and 1000 as set by the two-int constructor,
     * and then clears the key flags.
     */
    public final void restoreCursor() {
        GameCanvas.setTitleIds(cursorX, cursorY);
        GameCanvas.clearKeyFlags();
    }

    /**
     * Copies this instance's offsetY into the static coinCount, so the last instance to call this
     * sets the shared value.
     */
    private void syncCoins() {
        coinCount = offsetY;
    }

    public static void setLastSpeed(int i) {
        counter2 = i;
    }

    /**
     * Does nothing; the no-arg constructor chains here before setting its -1 defaults.
     */
    public LookupTables(boolean flag) {
    }

    /**
     * Runs the no-arg defaults first, then writes statics. itemCursor, flags and anchorJ are
     * shared, so every construction overwrites the values set by earlier instances. The new
     * MapCanvas is not stored in any field here.
     */
    public LookupTables(int i, int j) {
        this();
        cursorX = 42;
        cursorY = 1000;
        anchorJ = -1;
        itemCursor = i;
        flags = j;
        new MapCanvas();
    }

    /**
     * Runs findStartOfRun before touching GameCanvas. It then makes the dialog sticky, shows title
     * ids 34 and 1000, and stops the game time.
     */
    public static void startGame(int i, int j) {
        findStartOfRun(i, j);
        GameCanvas.setDialogSticky(true);
        GameCanvas.setTitleIds(34, 1000);
        GameCanvas.setTimeRunning(false);
    }

    /**
     * Drops the cursor item, releases the map, clears handlers and GameCanvas slots, then requests
     * garbage collection. Always returns true.
     */
    public final boolean resetGame() {
        cursorItem = null;
        MapCanvas.releaseMap();
        clearHandlers();
        GameCanvas.clearSlots();
        System.gc();
        return true;
    }

    /**
     * A lookahead: blockCursor is saved first and restored after seekMarkerByKind and finishBlock.
     * Whatever those calls do to it is undone, so getWaveStart and getWaveSpeed still read the
     * same phase row afterward.
     */
    public static boolean checkWaveSpawn() {
        boolean flag;
        int i = blockCursor;
        // The seek key is column 1 of the waveTable row selected by clock.
        seekMarkerByKind(getPhaseLength());
        flag = finishBlock();
        blockCursor = i;
        return flag;
    }

    /**
     * Column 1 of the phaseTable row at blockCursor; blockCursor must be a valid row index.
     */
    public static int getWaveStart() {
        return phaseTable[blockCursor][1];
    }

    public static int getWaveSpeed() {
        // Column 2 of the current phase row, the same column that applyWaveSettings copies into
        // bonus for kind 3 rows.
        return phaseTable[blockCursor][2];
    }

    /**
     * Reads through clock, not blockCursor, so it follows the wave table independently of the
     * phase cursor.
     */
    public static int getPhaseLength() {
        return waveTable[clock][1];
    }

    public static int getDefaultTimer() {
        // Fixed at 42, the same number the two-int constructor stores in cursorX.
        return 42;
    }

    public static int getScoreBonus() {
        // Delegates entirely to currentFlagsHigh and adds nothing.
        return currentFlagsHigh();
    }

    public static int getMaxCount() {
        return 1000;
    }

    public static void addSpawnBonus() {
        // No cap is applied, so repeated calls keep adding 1000 until int overflow wraps the value
        // negative.
        bonus += 1000;
    }

}
