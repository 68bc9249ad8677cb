/*
 * Loads a level in numbered steps, builds and places the player's board, turns key presses into
 * movement, camera panning or dialog actions, and runs shot, ally and enemy sprites. advanceStage
 * must be called until it returns true, and its steps run in a fixed order: the board and cursor
 * sprite exist before the geometry step, and setupLevel runs last. Static fields are shared with
 * GameCanvas and MapCanvas. flags bit 0x80 switches several behaviours, and flagBits enables shots
 * (bit 2), allies (bit 4) and forced ally removal (bit 0x40). spawnEffect, fireShot, updateSprites
 * and checkCollisions share the shot counters, the remembered spawn points and activeCount2.
 */
package unnamed;

public final class LookupTables {

    /**
     * Each row holds three values that are passed in order to board.setLayout. placePlayer picks
     * the row from the low four bits of flags minus one, so a value of 1 selects row 0 and a value
     * of 0 would index -1.
     */
    public static final int[][] layoutTable2;

    /**
     * activeCount through hitCount hold play-area sizes and centre points, which the loading step
     * at dirty 15 derives from GameCanvas dimensions and the cursor sprite.
     */
    public static int activeCount;
    public static int bufferLength;
    public static int colorCode;
    public static int depth;
    public static int baseLine;
    public static int gridWidth;
    public static int anchorX;
    public static int infoY;
    public static int hitCount;
    public static int hudHeight;
    public static boolean finished;
    public static int barWidthLimit;
    public static int flagBits;
    public static int flags;
    public static int counter;
    public static int bankIndex;
    public static int channelCount;
    public static int energyLevel;
    public static int flags2;
    public static int gainValue;
    public static int hitCount2;
    public static int itemCursor;
    public static int count;
    public static int blockCursor;
    public static int coinCount;
    public static boolean hintShown;
    public static boolean helpShown;
    public static boolean isSilent;
    public static int rowCursor;
    public static MenuScreen[] bulletTemplates;
    public static int anchor;
    public static int anchorJ;


    private int focusIndex;
    private Sprite markerSprite;
    private Task itemState;

    public Sprite cursorItem;
    public boolean forceSkip;
    /**
     * advanceStage uses this as its step counter and increments it on every call. The values 4, 6
     * and so on up to 18 match no case and only run garbage collection.
     */
    public int dirty;
    public int cursorX;
    public Board board;
    public boolean paused;
    public int offsetY;
    public Enemy[] enemies;
    public Enemy[] allies;
    public Enemy[] auxSprites;
    public int activeCount2;
    public int edgeOffset;
    /**
     * shotCount rises by one per fireShot and stops at 3. For non-player shots it selects the
     * mode.
     */
    public int shotCount;
    /**
     * maxShots records the highest shotCount reached. spawnEffect lets non-player kinds take an
     * aux slot only while shotCount is below it.
     */
    public int maxShots;
    /**
     * leftMargin and targetY hold the latest spawn point recorded by spawnEffect. rightMargin and
     * bottomMargin hold the previous point, which updateSprites uses once to relocate a distant
     * shot and then zeroes.
     */
    public int leftMargin;
    public int targetY;
    public int rightMargin;
    public int bottomMargin;

    /**
     * Resets the board and every enemy, then chooses the starting counter and flagBits. Every
     * entry of enemies must be non-null, and the itemCursor 2 first-run path also needs
     * enemies[0].
     */
    private void setupLevel() {
        // offsetY keeps the coin total from before the itemCursor adjustment below.
        offsetY = coinCount;
        switch (itemCursor) {
            case 1 -> coinCount = 0;
            case 2 -> {
                if (currentState() == 2)
                    coinCount += 15;
            }
            default -> {
            }
        }
        finished = false;
        GameCanvas.clearDialog();
        GameCanvas.clearScroll();
        board.reset();
        if (enemies != null) {
            for (int idx = 0; idx < enemies.length; idx++)
                enemies[idx].reset();
        }
        MapCanvas.centerCamera(board, true);
        counter = 11;
        boolean saved = (flags & 0x80) != 0;
        // The first run with itemCursor 2 and no 0x80 bit starts at counter 1 with bankIndex 0
        // instead of counter 11.
        if (itemCursor == 2 && !saved && count == 0) {
            MapCanvas.resetTrack();
            counter = 1;
            bankIndex = 0;
            board.placeAt(enemies[0], 2);
            channelCount = 0;
        }
        // flagBits is written before each map.update call, so every call sees its own value in the
        // shared static. On the saved path it ends as 10, plus 4 unless the current item's
        // scrollOffset is 2.
        if (saved) {
            energyLevel = 4;
            counter = 9;
            flagBits = 8;
            flagBits |= 2;
            MapCanvas.map.update(true, true);
            if (currentItem().scrollOffset != 2)
                flagBits |= 4;
        } else if (counter != 1) {
            // After the |= 0x30 below, this path ends as 0x76, which turns on shots, allies and
            // forced ally removal.
            flagBits = 0x102;
            MapCanvas.map.update(false, true);
            flagBits = 4;
            MapCanvas.map.update(true, true);
            flagBits = 0x46;
        } else {
            // At counter 1 only 0x30 remains, so spawnEffect can start neither aux shots nor
            // allies.
            flagBits = 0;
        }
        GameCanvas.clearKeyFlags();
        markStart();
        focusIndex = -1;
        flagBits |= 0x30;
        MapCanvas.getMap().resetTrail();
    }

    public final void handleInput() {
        // At counters 12 to 14, key 1 leaves through enterState(false). Key 2 switches to counter
        // 15, except at counter 12 with itemCursor 2, where it is ignored.
        if (counter == 12 || counter == 13 || counter == 14) {
            if (GameCanvas.consumeKeyPress(1)) {
                enterState(false);
                return;
            }
            if (GameCanvas.consumeKeyPress(2)) {
                if (itemCursor == 2 && counter == 12)
                    return;
                counter = 15;
                return;
            }
        }
        // At counter 9, listScroll stays between 0 and listSize - 98. For example, with a listSize
        // of 150 it can reach 52.
        if (counter == 9) {
            if (GameCanvas.consumeKeyPress(6)
                    && GameCanvas.listScrollable
                    && ((GameCanvas.listSize - 100) + 2) > GameCanvas.listScroll)
                GameCanvas.listScroll++;
            if (GameCanvas.consumeKeyPress(5)
                    && GameCanvas.listScrollable
                    && GameCanvas.listScroll > 0)
                GameCanvas.listScroll--;
            // Key 1 closes the dialog and records which notice was seen, based on itemCursor and
            // currentState. The early return keeps the general key-1 handling below from also
            // running.
            if (GameCanvas.consumeKeyPress(1)) {
                GameCanvas.setTitleIds(42, 1000);
                GameCanvas.clearDialog();
                switch (itemCursor) {
                    case 1 -> hintShown = true;
                    default -> {
                        if (currentState() == 2)
                            helpShown = true;
                        else
                            isSilent = true;
                    }
                }
                counter = 10;
                return;
            }
        }
        // Otherwise key 1 either closes a sticky dialog and restarts the clock, or sets the
        // options request.
        if (GameCanvas.consumeKeyPress(1)) {
            if (GameCanvas.isDialogSticky()) {
                GameCanvas.setTitleIds(42, 1000);
                GameCanvas.clearDialog();
                GameCanvas.setTimeRunning(true);
            } else {
                GameCanvas.options = true;
            }
        }
        // Movement is read only at counter 11, or at counter 1 once bankIndex reaches 3.
        if (counter == 11 || (counter == 1 && bankIndex == 3)) {
            int frameDelta = GameCanvas.getFrameDelta();
            if (!MapCanvas.lockCamera) {
                if (GameCanvas.isKeyActive(6))
                    board.moveDown(frameDelta);
                if (GameCanvas.isKeyHeld(3))
                    board.moveLeft(frameDelta);
                if (GameCanvas.isKeyHeld(4))
                    board.moveRight(frameDelta);
                if (GameCanvas.isKeyActive(5))
                    board.moveUp(frameDelta, true);
                if (GameCanvas.consumeKeyPress(7)
                        && board.canFire()) {
                    GameCanvas.playMusicTrack(4, 2 | GameCanvas.tickModulus, false);
                    return;
                }
            } else {
                // With the camera locked, the same keys pan the saved camera position instead. The
                // integer step is 5 * frameDelta / 50: a delta of 50 gives 5 and 20 gives 2, while
                // any delta below 10 gives 0.
                int step = 5 * frameDelta / 50;
                if (GameCanvas.isKeyActive(6))
                    MapCanvas.savedY += step;
                if (GameCanvas.isKeyHeld(3))
                    MapCanvas.savedX -= step;
                if (GameCanvas.isKeyHeld(4))
                    MapCanvas.savedX += step;
                if (GameCanvas.isKeyActive(5))
                    MapCanvas.savedY -= step;
            }
        }
    }

    public final void placePlayer(MenuScreen screen) {
        // Each call replaces the board. anchorJ starts from flags2, plus 6 when flags bit 0x80 is
        // set.
        board = new Board();
        int job = flags;
        anchorJ = flags2;
        if ((job & 0x80) != 0)
            anchorJ += 6;
        switch (itemCursor) {
            case 1 -> {
                // For example, flags 0x83 gives idx 2, so row 2 supplies the layout and its third
                // value overrides anchorJ.
                int idx = (job & 0xf) - 1;
                anchorJ = layoutTable2[idx][2];
                job = idx;
                board.setLayout(layoutTable2[job][0], layoutTable2[job][1], layoutTable2[job][2]);
            }
            case 2 -> {
                // When visibleRows is -1, the layout stored in gainValue, hitCount2 and anchorJ by
                // an earlier call is reused.
                if (screen.visibleRows != -1) {
                    if (screen.visibleRows < MenuScreen.levelUnlocked.length) {
                        // On the first visit to an entry, the entry is marked and its layout
                        // stored for later reuse; anchorJ gets the 6 offset under bit 0x80.
                        if (!MenuScreen.levelUnlocked[screen.visibleRows]) {
                            MenuScreen.levelUnlocked[screen.visibleRows] = true;
                            gainValue = screen.visibleRows;
                            hitCount2 = -1;
                            flags2 = screen.itemCount;
                            anchorJ = screen.itemCount;
                            if ((job & 0x80) != 0)
                                anchorJ += 6;
                            board.setLayout(gainValue, hitCount2, anchorJ);
                        } else {
                            // For an entry already marked, the stored gainValue and hitCount2 are
                            // reused together with anchorJ as recomputed from flags2 above.
                            board.setLayout(gainValue, hitCount2, anchorJ);
                        }
                    } else {
                        // Entries beyond levelUnlocked are used directly and never stored, and
                        // anchorJ gets no 0x80 offset.
                        anchorJ = screen.itemCount;
                        board.setLayout(screen.visibleRows, -1, screen.itemCount);
                    }
                } else {
                    board.setLayout(gainValue, hitCount2, anchorJ);
                }
            }
            case 3 -> {
                // State 11 uses the fixed layout (4, -1, 2). Any other state reads the table as
                // itemCursor 1 does.
                if (currentState() == 11) {
                    anchorJ = 2;
                    board.setLayout(4, -1, 2);
                } else {
                    int idx = (job & 0xf) - 1;
                    anchorJ = layoutTable2[idx][2];
                    job = idx;
                    board.setLayout(layoutTable2[job][0], layoutTable2[job][1], layoutTable2[job][2]);
                }
            }
        }
        drawTile(board, screen.selectedIndex);
        register(board);
        // The current state sets at most one mode on the new board. States 5 and 8 both freeze it,
        // and state 10 forces command value 3.
        switch (currentState()) {
            case 0 -> board.idle = true;
            case 2 -> {
                board.commandMode = true;
                board.commandValue = screen.lastCommand;
            }
            case 4 -> {
                if (currentItem().maxTextWidth == 2)
                    board.shielded = true;
            }
            case 5, 8 -> board.frozen = true;
            case 6 -> board.locked = true;
            case 10 -> {
                board.commandMode = true;
                board.commandValue = 3;
            }
        }
    }

    // Runs one loading step per call; returns true once loading is complete.
    public final boolean advanceStage() {
        // Garbage collection runs before and after every step, so each load step begins and ends
        // with a collection.
        System.gc();
        MenuScreen screen = currentItem();
        boolean result = false;
        switch (dirty) {
            case 0 -> GameCanvas.setProgressGc(0);
            case 1 -> GameCanvas.setProgressGc(5);
            case 2 -> GameCanvas.setProgressGc(15);
            case 3 -> {
                int idx = flags;
                int deck = -1;
                // The deck stays -1 unless currentType is 0.
                if (currentType() == 0)
                    deck = currentItem().bottomEdge;
                MapCanvas.loadSprites(idx, deck);
                GameCanvas.setProgressGc(20);
            }
            case 5 -> {
                GameCanvas.initSlots();
                // Placing the player at step 5 creates the board that setupLevel resets at step
                // 17.
                placePlayer(screen);
                GameCanvas.setProgressGc(40);
            }
            case 7 -> {
                cursorItem = new Sprite();
                cursorItem.image = GameCanvas.loadImage("dash.png");
                cursorItem.loadFrames("dash.dat");
                // The marker sprite exists only under flags bit 0x80. Its offsets shift by half
                // its block columns and by its full block rows.
                if ((flags & 0x80) != 0) {
                    markerSprite = new Sprite();
                    markerSprite.loadEntries("arrowsign.ani", "arrowsign.png", "arrowsign.dat");
                    markerSprite.shiftOffsets(markerSprite.blockCols / 2, markerSprite.blockRows);
                    itemState = new Task(markerSprite);
                    itemState.play("arrow");
                }
                GameCanvas.setProgressGc(50);
            }
            case 9 -> {
                initAuxSprites(screen);
                GameCanvas.setProgressGc(60);
            }
            case 11 -> {
                switch (itemCursor) {
                    case 1, 2, 3 -> {
                        if (screen != null)
                            initRacers(screen);
                    }
                    default -> {
                    }
                }
                GameCanvas.setProgressGc(70);
            }
            case 13 -> {
                switch (itemCursor) {
                    case 2 -> initEffects(6);
                    case 3 -> {
                        if (currentState() != 10)
                            initEffects(6);
                    }
                }
                GameCanvas.setProgressGc(80);
            }
            case 15 -> {
                // Step 15 needs cursorItem from step 7. For example, a 240-wide screen with an
                // areaHeight of 320 and a hudHeight of 16 gives bufferLength 272, centre (120,
                // 152), a bottom edge of 288 and hitCount 210.
                hudHeight = cursorItem.getFrameHeight(16);
                activeCount = GameCanvas.screenWidth;
                bufferLength = GameCanvas.areaHeight - 32 - hudHeight;
                colorCode = activeCount >> 1;
                depth = bufferLength >> 1;
                baseLine = hudHeight;
                gridWidth = baseLine + bufferLength;
                anchorX = 0 + colorCode;
                infoY = baseLine + depth;
                hitCount = activeCount - (activeCount >> 3);
                GameCanvas.setProgressGc(90);
            }
            case 17 -> {
                MapCanvas.setupOverlay(screen);
                // setupLevel comes last because it relies on the board, the enemies and the
                // overlay prepared before it.
                setupLevel();
                GameCanvas.setProgressGc(100);
            }
            case 19 -> result = true;
        }
        System.gc();
        dirty++;
        return result;
    }

    /**
     * Always returns true. auxSprites[slot] must already exist.
     */
    public final boolean fireShot(boolean fromPlayer, int slot, int kind, int startX, int startY, int target) {
        Enemy shot = auxSprites[slot];
        shot.move(startX, startY, board.offsets[0], board.offsets[1]);
        boolean lockOn = false;
        // The target is kept only for player shots whose object MapCanvas can find. Otherwise the
        // shot gets -1.
        int objIndex = (fromPlayer && MapCanvas.findObject(target) != -1) ? target : -1;
        int mode = -11;
        // Player kinds 12 and 15 map to mode -12, and 13 and 16 map to -13. Kinds 40 and 41 lock
        // on with modes -11 and -12, and 11 and 14 stay at -11.
        if (fromPlayer) {
            if (kind == 15 || kind == 12)
                mode = -12;
            if (kind == 16 || kind == 13)
                mode = -13;
            switch (kind) {
                case 40 -> {
                    mode = -11;
                    lockOn = true;
                }
                case 41 -> {
                    mode = -12;
                    lockOn = true;
                }
                default -> {
                }
            }
        } else {
            // Non-player shots cycle modes by shotCount. Under bit 0x80 they always lock on and
            // use -12 at a count of 1; at any other count they use -11.
            if ((flags & 0x80) != 0) {
                lockOn = true;
                switch (shotCount) {
                    case 1 -> mode = -12;
                    case 2 -> mode = -11;
                    default -> {
                    }
                }
            } else {
                switch (shotCount) {
                    case 1 -> mode = -12;
                    case 2 -> mode = -13;
                    default -> {
                    }
                }
            }
        }
        MenuScreen screen = currentItem();
        int speedValue = screen.textX;
        // Speed comes from the current screen: mode -11 uses textX, -12 uses labelX and -13 uses
        // topY.
        switch (mode) {
            case -12 -> speedValue = screen.labelX;
            case -13 -> speedValue = screen.topY;
            default -> {
            }
        }
        shot.setSpeed(speedValue);
        shot.setAction(mode, objIndex, 0, lockOn);
        shot.setState(3);
        register(shot);
        if (++shotCount >= 3)
            shotCount = 3;
        if (maxShots < shotCount)
            maxShots = shotCount;
        return true;
    }

    public final boolean spawnEffect(int kind, int x, int y, int slot, int extra, int tag) {
        // These eight kinds are player kinds. They need only a free aux slot, while other kinds
        // also need shotCount below maxShots.
        boolean isPlayerKind = kind == 14 || kind == 15 || kind == 16 || kind == 11 || kind == 12 || kind == 13 || kind == 40 || kind == 41;
        boolean canAdd = shotCount < maxShots;
        boolean shotsOn = (flagBits & 2) != 0;
        boolean auxReady = auxSprites != null && shotsOn;
        int freeAux = -1;
        if (auxReady) {
            for (int idx = 0; idx < auxSprites.length; idx++) {
                if (!auxSprites[idx].isActive()) {
                    freeAux = idx;
                    break;
                }
            }
        }
        // If no aux shot can be fired, non-player kinds fall through to the ally path.
        if ((isPlayerKind || canAdd) && freeAux != -1)
            return fireShot(isPlayerKind, freeAux, kind, x, y, slot);
        // Player kinds without a slot, and any spawn with a zero coordinate, return false.
        if (!isPlayerKind && x != 0 && y != 0) {
            boolean spawned = false;
            boolean allyReady = allies != null && (flagBits & 4) != 0;
            int freeAlly = -1;
            // Allies are searched only while activeCount2 is below 6. The spawn also needs
            // flagBits bit 4.
            if (allies != null && activeCount2 < 6) {
                for (int idx = 0; idx < allies.length; idx++) {
                    if (!allies[idx].isActive()) {
                        freeAlly = idx;
                        break;
                    }
                }
            }
            if (freeAlly != -1 && allyReady) {
                int objIndex = MapCanvas.findObject(slot);
                int actionCode = -1;
                // A slot of 0, or one MapCanvas cannot find, becomes -1, meaning no target object.
                if (slot == 0 || objIndex == -1)
                    slot = -1;
                // Kind 9 gives action -2 with direction +1, and kind 10 gives action -3 with
                // direction -1. Other kinds keep -1 and are not put in state 3.
                switch (kind) {
                    case 9 -> actionCode = -2;
                    case 10 -> actionCode = -3;
                }
                if (freeAlly != -1) {
                    allies[freeAlly].tag = tag;
                    if (actionCode != -1) {
                        int dirCode = 0;
                        switch (actionCode) {
                            case -3 -> dirCode = -1;
                            case -2 -> dirCode = 1;
                        }
                        // With no target object, the ally starts at the spawn point, and its y
                        // moves by 196608 times the direction code.
                        if (slot == -1) {
                            allies[freeAlly].move(x, y, 0, dirCode);
                            allies[freeAlly].x = x;
                            allies[freeAlly].y = allies[freeAlly].getY() + 196608 * dirCode;
                        }
                    }
                    allies[freeAlly].setAction(actionCode, slot, extra, false);
                    if (actionCode != -1)
                        allies[freeAlly].setState(3);
                    spawned = true;
                    register(allies[freeAlly]);
                }
            }
            // Without bit 0x80, the spawn point is remembered. The previous point moves to
            // rightMargin and bottomMargin only once it is no longer visible within 15; otherwise
            // the method returns early and both points stay unchanged.
            if ((flags & 0x80) == 0) {
                if (leftMargin != -1 && targetY != -1) {
                    if (MapCanvas.isVisible(leftMargin, targetY, 15))
                        return spawned;
                    rightMargin = leftMargin;
                    bottomMargin = targetY;
                }
                leftMargin = x;
                targetY = y;
            }
            return spawned;
        }
        return false;
    }


    public final void updateSprites(int step) {
        if (auxSprites != null) {
            for (int idx = 0; idx < auxSprites.length; idx++) {
                if (auxSprites[idx].isActive()) {
                    // Without bit 0x80, an active shot that isInside reports as outside 1966080 of
                    // the board moves to the stored earlier spawn point, heading toward the board.
                    // This happens only if that point is positive and off screen, and the point is
                    // cleared so it is used once.
                    if ((flags & 0x80) == 0 && !auxSprites[idx].isInside(board, 1966080)) {
                        int dx = board.getX() - rightMargin;
                        int dy = board.getY() - bottomMargin;
                        GameSprite shot = auxSprites[idx];
                        if (rightMargin > 0 && bottomMargin > 0 && !MapCanvas.isVisible(rightMargin, bottomMargin, 15)) {
                            shot.move(rightMargin, bottomMargin, dx, dy);
                            rightMargin = 0;
                            bottomMargin = 0;
                        }
                    }
                    auxSprites[idx].update(step);
                    // Every active shot or enemy adds to activeCount2, the counter spawnEffect
                    // compares with 6.
                    activeCount2++;
                } else if (auxSprites[idx].flagged && triggerFirstPending()) {
                    auxSprites[idx].flagged = false;
                }
            }
        }
        if (paused && triggerFirstPending())
            paused = false;
        if (enemies != null) {
            for (int idx = 0; idx < enemies.length; idx++) {
                if (enemies[idx].isActive()) {
                    enemies[idx].update(step);
                    activeCount2++;
                }
            }
        }
    }

    public final void checkCollisions(GameSprite sprite, int step) {
        // edgeOffset is reset and then counts the allies that survive this pass.
        Enemy.clearAll();
        edgeOffset = 0;
        if (allies != null) {
            TileMap map = MapCanvas.getMap();
            for (int idx = 0; idx < allies.length; idx++) {
                if (allies[idx].isActive()) {
                    // The position is converted to map units before isOutside is checked.
                    boolean out = map.isOutside(MapCanvas.toUnitX(allies[idx].getX()), MapCanvas.toUnitY(allies[idx].getY()));
                    // Under flagBits bit 0x40, an ally that is neither blocked by the given sprite
                    // nor done is removed as though it were outside.
                    if ((flagBits & 0x40) != 0
                            && !allies[idx].isBlocked(sprite)
                            && !allies[idx].isDone())
                        out = true;
                    if (out) {
                        // Removal clears the map flag under the tag spawnEffect stored, and resets
                        // the ally's action before removeAlly.
                        map.setFlag(allies[idx].tag, false);
                        allies[idx].setAction(-1, -1, 0, false);
                        removeAlly(allies[idx]);
                    }
                    if (!out) {
                        edgeOffset++;
                        activeCount2++;
                        // A step of 0 counts surviving allies without advancing them.
                        if (step != 0)
                            allies[idx].update(step);
                    }
                }
            }
        }
    }
}
