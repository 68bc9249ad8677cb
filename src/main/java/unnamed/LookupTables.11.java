/*
 * Runs one race scene: the player's `board`, the `enemies`, `allies` and `auxSprites` actor
 * arrays, and static layout and timing values that the HUD reads. The `init*` methods fill the
 * actor arrays from a `MenuScreen`, mostly choosing behaviour by `currentState()`. `render` then
 * draws each frame in a fixed back-to-front order: map, route markers, actors, board, dial and
 * icon HUD, progress bar, timers and counters, then dialogs. `updateRanks` recomputes race
 * positions from lap, checkpoint and checkpoint distance. `updateVisibility` writes a 0/1 flag
 * into the fourth int of each four-int record in a caller's table. Several `render` branches index
 * `enemies` and `board` without a null check, so they must be set before drawing.
 */
package unnamed;

public final class LookupTables {

    /**
     * Top y for the timer text and the progress bar; the bar starts 5 pixels below it.
     */
    public static int baseLine;
    /**
     * Phase value that `render` compares: 10 and 9 zero the clock, 12 to 14 freeze it, 10 and 11
     * change the HUD, and 1 hides the progress bar.
     */
    public static int counter;
    public static int flags2;
    /**
     * Frame 0 of this sprite set marks route points; `render` skips every marker when it is null.
     */
    private SpriteSet markerSprite;
    /**
     * Drawn at each marker position, and at the board's tile position when `counter` is 10.
     */
    private Label itemState;
    /**
     * HUD sprite set. Frame 0 is the dial, frame 16 the right-hand panel, frames 1 to 6 the gear
     * icons and 7 onward the status icons; no HUD is drawn while it is null.
     */
    public SpriteSet cursorItem;
    /**
     * When true, `render` prints the camera coordinates just above the footer.
     */
    public boolean hasPending;
    public int cursorY;
    public Board board;
    public Actor[] enemies;
    public Actor[] allies;
    public Actor[] auxSprites;
    public int activeCount2;
    /**
     * Subtracted from the number of allies to get the record count above which `updateVisibility`
     * picks records in shuffled order.
     */
    public int edgeOffset;

    /**
     * Finish timestamp: while `counter` is 12, 13 or 14 the clock shows this minus `startTime`
     * instead of the live time.
     */
    public static int barWidthLimit;
    /**
     * Bit 0x10 enables the occlusion test and bit 0x20 the facing test in `updateVisibility`.
     */
    public static int flagBits;

    /**
     * The progress bar ends 5 pixels above this y.
     */
    public static int gridWidth;
    /**
     * Height of the black strip painted behind the dial and icons.
     */
    public static int hudHeight;
    public static int infoY;
    /**
     * The progress bar is drawn 5 pixels left of this x.
     */
    public static int offsetX;
    /**
     * Low nibble picks the 1-based layout row for `initEffects`, and bit 0x80 switches to the
     * alternate table.
     */
    public static int flags;
    public static int bankIndex;
    public static int activeCount;
    public static int channelCount;
    /**
     * Game-time stamp the race clock counts from.
     */
    public static int startTime;
    public static boolean enabled;

    /**
     * Paints a whole frame onto the canvas; layers drawn later cover earlier ones, so the order of
     * the blocks below is the drawing order.
     */
    public final void render(final MapCanvas graphics2) {
        graphics2.setColor(0);
        graphics2.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        MapCanvas.renderMap(graphics2);
        // States 5 and 8 mark uncollected points on the route named by `item.rowsPerPage`;
        // `subIndex` chooses which points get a marker.
        final int markerState = currentState();
        if (markerState == 5 || markerState == 8) {
            final MenuScreen item = currentItem();
            final int path = MapCanvas.map.indexOf(item.rowsPerPage);
            // `indexOf` gives -1 for an unknown route, and then no marker is drawn.
            if (path != -1 && this.markerSprite != null) {
                final int pointCount = MapCanvas.map.pointCount(path);
                // 16711680 is 0xFF0000.
                graphics2.setColor(16711680);
                switch (item.subIndex) {
                    case 1:
                        // Case 1 checks only point 0, so its marker disappears once that point is
                        // collected, whatever the other points' states.
                        if (this.board.collected != null && !this.board.collected[0]) {
                            final int screenX = MapCanvas.getScreenX(path, 0);
                            final int screenY = MapCanvas.getScreenY(path, 0);
                            this.markerSprite.drawFrameAt(graphics2, 0, screenX, screenY, false);
                            this.itemState.setPosition(screenX, screenY);
                            this.itemState.draw(graphics2);
                        }
                        break;
                    case 2:
                        if (this.board.collected != null) {
                            // This `break` leaves only the `for` loop, so only the first
                            // uncollected point is marked. With flags {true, false, false}, only
                            // point 1 is drawn.
                            for (int i = 0; i < pointCount; ++i) {
                                if (!this.board.collected[i]) {
                                    final int screenX = MapCanvas.getScreenX(path, i);
                                    final int screenY = MapCanvas.getScreenY(path, i);
                                    this.markerSprite.drawFrameAt(graphics2, 0, screenX, screenY, false);
                                    this.itemState.setPosition(screenX, screenY);
                                    this.itemState.draw(graphics2);
                                    break;
                                }
                            }
                        }
                        break;
                    case 3:
                        if (this.board.collected != null) {
                            // Case 3 has no `break` in the loop, so every uncollected point is
                            // marked.
                            for (int i = 0; i < pointCount; ++i) {
                                if (!this.board.collected[i]) {
                                    final int screenX = MapCanvas.getScreenX(path, i);
                                    final int screenY = MapCanvas.getScreenY(path, i);
                                    this.markerSprite.drawFrameAt(graphics2, 0, screenX, screenY, false);
                                    this.itemState.setPosition(screenX, screenY);
                                    this.itemState.draw(graphics2);
                                }
                            }
                        }
                        break;
                    default:
                        if (this.board.collected != null) {
                            // Any other `subIndex` acts like case 2 and marks only the first
                            // uncollected point.
                            for (int i = 0; i < pointCount; ++i) {
                                if (!this.board.collected[i]) {
                                    final int screenX = MapCanvas.getScreenX(path, i);
                                    final int screenY = MapCanvas.getScreenY(path, i);
                                    this.markerSprite.drawFrameAt(graphics2, 0, screenX, screenY, false);
                                    this.itemState.setPosition(screenX, screenY);
                                    this.itemState.draw(graphics2);
                                    break;
                                }
                            }
                        }
                        break;
                }
            }
        }
        // State 6 marks every point of the route, whether collected or not.
        if (this.markerSprite != null && currentState() == 6) {
            final MenuScreen item = currentItem();
            final int path = MapCanvas.map.indexOf(item.rowsPerPage);
            if (path != -1) {
                final int pointCount = MapCanvas.map.pointCount(path);
                graphics2.setColor(16711680);
                for (int i = 0; i < pointCount; ++i) {
                    final int screenX = MapCanvas.getScreenX(path, i);
                    final int screenY = MapCanvas.getScreenY(path, i);
                    this.markerSprite.drawFrameAt(graphics2, 0, screenX, screenY, false);
                    this.itemState.setPosition(screenX, screenY);
                    this.itemState.draw(graphics2);
                }
            }
        }
        // State 3 with `contentHeight` 2 marks the last point of each enemy's own path. This needs
        // `enemies` to be non-null, as `initRacers` always leaves it.
        if (currentState() == 3 && currentItem().contentHeight == 2) {
            for (int i = 0; i < this.enemies.length; ++i) {
                final int path = MapCanvas.map.indexOf(this.enemies[i].pathId);
                if (path != -1 && this.markerSprite != null) {
                    final int pointCount = MapCanvas.map.pointCount(path);
                    graphics2.setColor(16711680);
                    // Index `pointCount - 1` is the final point; a path with zero points would
                    // give -1 here.
                    final int screenX = MapCanvas.getScreenX(path, pointCount - 1);
                    final int screenY = MapCanvas.getScreenY(path, pointCount - 1);
                    this.markerSprite.drawFrameAt(graphics2, 0, screenX, screenY, false);
                    this.itemState.setPosition(screenX, screenY);
                    this.itemState.draw(graphics2);
                }
            }
        }
        // State 4 with `maxTextWidth` 2 marks only the first point of the item's route.
        if (this.markerSprite != null && currentState() == 4) {
            final MenuScreen item = currentItem();
            if (currentItem().maxTextWidth == 2) {
                final int path = MapCanvas.map.indexOf(item.rowsPerPage);
                if (path != -1) {
                    graphics2.setColor(16711680);
                    final int screenX = MapCanvas.getScreenX(path, 0);
                    final int screenY = MapCanvas.getScreenY(path, 0);
                    this.markerSprite.drawFrameAt(graphics2, 0, screenX, screenY, false);
                    this.itemState.setPosition(screenX, screenY);
                    this.itemState.draw(graphics2);
                }
            }
        }
        // Actors are drawn in the order allies, aux sprites, enemies, so enemies cover the other
        // two.
        if (this.allies != null) {
            for (int i = 0; i < this.allies.length; ++i) {
                if (this.allies[i].isVisible()) {
                    this.allies[i].draw(graphics2);
                }
            }
        }
        if (this.auxSprites != null) {
            for (int i = 0; i < this.auxSprites.length; ++i) {
                if (this.auxSprites[i].isVisible()) {
                    this.auxSprites[i].draw(graphics2);
                }
            }
        }
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i].isVisible()) {
                    this.enemies[i].draw(graphics2);
                }
            }
        }
        // The map's own layer is drawn after the actors and before the board, so it covers the
        // actors but not the player.
        MapCanvas.map.draw(graphics2);
        this.board.draw(graphics2);
        // `toTileX` and `toTileY` turn the board's position into the coordinates the label is
        // placed at.
        if (counter == 10 && this.itemState != null) {
            this.itemState.setPosition(MapCanvas.toTileX(this.board.getX()), MapCanvas.toTileY(this.board.getY()));
            this.itemState.draw(graphics2);
        }
        MapCanvas.drawHud(graphics2, counter == 11 || counter == 10);
        // A negative speed is clamped to 0 so the needle never swings past the low-limit line.
        int speed = this.board.speed;
        if (speed < 0) {
            speed = 0;
        }
        if (this.cursorItem != null) {
            graphics2.setColor(0);
            graphics2.fillRect(0, 0, GameCanvas.screenWidth, hudHeight);
            // Frame 0 is the dial and frame 16 the panel; their sizes set the dial radius and the
            // centre height.
            final int dialHeight = this.cursorItem.frameHeight(0);
            final int dialWidth = this.cursorItem.frameWidth(0);
            final int panelHeight = this.cursorItem.frameHeight(16);
            final int panelWidth = this.cursorItem.frameWidth(16);
            final int dialX = (GameCanvas.screenWidth - panelWidth) / 2;
            final int radius = dialHeight / 2;
            final int centerY = panelHeight / 2;
            this.cursorItem.drawFrameAt(graphics2, 0, dialX - dialWidth / 2 - this.cursorItem.anchorX[0], 0 - this.cursorItem.anchorY[0], false);
            // The dial centre is taken from half the frame-0 anchor, not from the dial's width.
            final int centerX = dialX - this.cursorItem.anchorX[0] / 2;
            // The needle sweeps 265 degrees, from 225 at speed 0 down to -40 at `maxSpeed`. With
            // `maxSpeed` 200 and speed 100: 26500 / 200 = 132, so the angle is 93. `maxSpeed` must
            // be non-zero.
            final int needleAngle = 225 - speed * 265 / this.board.maxSpeed;
            // three lines from the dial centre: lower limit, upper limit and current value
            final int lowX = GameMath.cos(225) * radius / 256 + centerX;
            final int lowY = centerY - GameMath.sin(225) * radius / 256;
            graphics2.setColor(255);
            graphics2.drawLine(centerX, centerY, lowX, lowY);
            // Angle -40 matches the needle at full speed, so this line marks the top of the scale.
            final int highX = GameMath.cos(-40) * radius / 256 + centerX;
            final int highY = centerY - GameMath.sin(-40) * radius / 256;
            graphics2.setColor(16711680);
            graphics2.drawLine(centerX, centerY, highX, highY);
            final int needleX = GameMath.cos(needleAngle) * radius / 256 + centerX;
            final int needleY = centerY - GameMath.sin(needleAngle) * radius / 256;
            graphics2.setColor(16777215);
            graphics2.drawLine(centerX, centerY, needleX, needleY);
            // The two half-widths add up to a full `panelWidth`, so the panel sits flush with the
            // right edge at y 0.
            this.cursorItem.drawFrameAt(graphics2, 16, GameCanvas.screenWidth - panelWidth / 2 - panelWidth / 2, panelHeight / 2 - panelHeight / 2, false);
            // The icon strip covers the right 90% of the panel width and holds five icons with six
            // equal gaps. With `panelWidth` 100 and `iconWidth` 12: the strip is 90 wide, the gap
            // is (90 - 60) / 6 = 5, and the first centre is `screenWidth` - 90 + 5 + 6.
            final int iconsWidth = 90 * panelWidth / 100;
            final int iconsLeft = GameCanvas.screenWidth - iconsWidth;
            final int iconWidth = this.cursorItem.frameWidth(1);
            final int iconHeight = this.cursorItem.frameHeight(1);
            final int gap = (iconsWidth - 5 * iconWidth) / 6;
            final int firstIconX = iconsLeft + gap + iconWidth / 2;
            // Icon centres sit at 40% of the panel height; each draw subtracts half the icon size
            // to reach the top-left corner.
            final int iconY = 40 * panelHeight / 100;
            int gearFrame;
            // Gear 3, 2 and 1 map to frames 4, 3 and 2; gear 0 or any other value uses frame 1.
            if (this.board.gear == 3) {
                gearFrame = 4;
            }
            else if (this.board.gear == 2) {
                gearFrame = 3;
            }
            else if (this.board.gear == 1) {
                gearFrame = 2;
            }
            else {
                gearFrame = 1;
            }
            final int secondIconX = firstIconX + (gap + iconWidth);
            this.cursorItem.drawFrameAt(graphics2, gearFrame, firstIconX - iconWidth / 2, iconY - iconHeight / 2, false);
            int gearStateFrame;
            // Frame 6 is shown for any positive gear, frame 5 otherwise.
            if (this.board.gear > 0) {
                gearStateFrame = 6;
            }
            else {
                gearStateFrame = 5;
            }
            final int thirdIconX = secondIconX + (gap + iconWidth);
            this.cursorItem.drawFrameAt(graphics2, gearStateFrame, secondIconX - iconWidth / 2, iconY - iconHeight / 2, false);
            // The three status icons start at frames 7, 10 and 13, each offset by the value
            // `resolveMode` returns for its status.
            this.cursorItem.drawFrameAt(graphics2, 7 + resolveMode(this.board.firstStatus), thirdIconX - iconWidth / 2, iconY - iconHeight / 2, false);
            final int fourthIconX = thirdIconX + (gap + iconWidth);
            this.cursorItem.drawFrameAt(graphics2, 10 + resolveMode(this.board.secondStatus), fourthIconX - iconWidth / 2, iconY - iconHeight / 2, false);
            this.cursorItem.drawFrameAt(graphics2, 13 + resolveMode(this.board.thirdStatus), fourthIconX + (gap + iconWidth) - iconWidth / 2, iconY - iconHeight / 2, false);
            final int state = currentState();
            // The progress bar appears only in states 0, 1 and 11 when `counter` is not 1, and
            // only if both objects 98 and 99 exist on the map.
            if (counter != 1 && (state == 0 || state == 1 || state == 11)) {
                final int finishObject = MapCanvas.findObject(99);
                final int startObject = MapCanvas.findObject(98);
                if (finishObject != -1 && startObject != -1) {
                    final int finishY = MapCanvas.getPixelY(finishObject, 0);
                    final int startY = MapCanvas.getPixelY(startObject, 0);
                    // vertical progress bar between the start and finish objects
                    final int barX = offsetX - 5;
                    final int barTop = baseLine + 5;
                    final int barBottom = gridWidth - 5;
                    graphics2.setColor(0);
                    graphics2.drawLine(barX, barTop, barX, barBottom);
                    final int markerX = barX - 2;
                    graphics2.fillRect(markerX, barTop - 2, 5, 5);
                    graphics2.fillRect(markerX, barBottom - 2, 5, 5);
                    // The bar runs from `barTop` to `barBottom`; each racer's marker is a 5-pixel
                    // square, centred by the -2.
                    final int barLength = barBottom - barTop;
                    // Enemy markers are drawn only in states 1 and 11, and an enemy is skipped
                    // once `finished` is set.
                    if ((state == 11 || state == 1) && this.enemies != null) {
                        for (int i = 0; i < this.enemies.length; ++i) {
                            if (!this.enemies[i].finished) {
                                // The long arithmetic keeps 100 times a large y difference from
                                // overflowing. With `startY` 1000, `finishY` 200 and an enemy at y
                                // 600: 100 * -400 / -800 = 50, which is halfway down the bar.
                                // `finishY` must differ from `startY`.
                                final int percent = (int)(100L * (this.enemies[i].getY() - startY) / (finishY - startY));
                                graphics2.setColor(16711680);
                                final int markerY = barTop + percent * barLength / 100 - 2;
                                graphics2.fillRect(markerX, markerY, 5, 5);
                                graphics2.setColor(0);
                                graphics2.drawRect(markerX, markerY, 5, 5);
                            }
                        }
                    }
                    final int playerY = this.board.getY();
                    int percent;
                    // The player's percentage is used only when `playerY` is greater than
                    // `startY`; otherwise the marker stays at `barTop`.
                    if (playerY > startY) {
                        percent = (int)(100L * (playerY - startY) / (finishY - startY));
                    }
                    else {
                        percent = 0;
                    }
                    graphics2.setColor(16777215);
                    final int markerY = barTop + percent * barLength / 100 - 2;
                    graphics2.fillRect(markerX, markerY, 5, 5);
                    graphics2.setColor(0);
                    graphics2.drawRect(markerX, markerY, 5, 5);
                }
            }
        }
        final int state2 = currentState();
        final MenuScreen currentItem = currentItem();
        // The clock is live game time since `startTime`. It reads 0 while `counter` is 9 or 10,
        // and is frozen at `barWidthLimit - startTime` for 12 to 14.
        int elapsed = GameCanvas.getGameTime() - startTime;
        if (counter != 10 && counter != 9) {
            if (counter == 12 || counter == 13 || counter == 14) {
                elapsed = barWidthLimit - startTime;
            }
        }
        else {
            elapsed = 0;
        }
        // States 8 to 11 show elapsed time. States 3, 4 and 5 count down from `pendingLevel`,
        // clamped at 0, except state 3 with `contentHeight` 2 and state 4 with `maxTextWidth` 2,
        // which show no timer. Other states show nothing here.
        if (state2 != 5 && state2 != 3 && state2 != 4) {
            if (state2 == 8 || state2 == 10 || state2 == 9 || state2 == 11) {
                GameCanvas.drawAlignedText(graphics2, GameCanvas.formatTime(elapsed, true, true), 0, baseLine, 4);
                if (state2 == 10) {
                    // Zero means no record. The item's `rowHeight` is replaced by the board's best
                    // time when the item has none or the board's time is lower. With 0 and 0
                    // nothing is drawn; with 5000 and 4200 the value 4200 is shown.
                    int bestTime = currentItem.rowHeight;
                    if (bestTime == 0 || (this.board.bestTime != 0 && this.board.bestTime < bestTime)) {
                        bestTime = this.board.bestTime;
                    }
                    if (bestTime != 0) {
                        GameCanvas.drawAlignedText(graphics2, GameCanvas.formatTime(bestTime, true, true), 0, baseLine + GameCanvas.lineHeight * 6 / 4, 4);
                    }
                }
            }
        }
        else if ((state2 != 3 || currentItem.contentHeight != 2) && (state2 != 4 || currentItem.maxTextWidth != 2)) {
            int remaining = currentItem.pendingLevel - elapsed;
            if (remaining < 0) {
                remaining = 0;
            }
            GameCanvas.drawAlignedText(graphics2, GameCanvas.formatTime(remaining, true, true), 0, baseLine, 4);
        }
        final int state3 = currentState();
        if (state3 == 2 || state3 == 10) {
            // Anchor 8 with x `screenWidth` right-aligns the lap text; states 2 and 10 show
            // "lap/lapCount" after string 329.
            GameCanvas.drawAlignedText(graphics2, new StringBuffer().append(GameCanvas.readString(329)).append(" ").append(this.board.lap).append("/").append(this.board.lapCount).toString(), GameCanvas.screenWidth, baseLine, 8);
            if (state3 == 2) {
                // The field counts every enemy plus the player, so position is shown out of
                // `enemies.length + 1`.
                final int racerCount = this.enemies.length + 1;
                GameCanvas.drawAlignedText(graphics2, new StringBuffer().append(GameCanvas.readString(328)).append(" ").append(this.board.position).append("/").append(racerCount).toString(), GameCanvas.screenWidth, baseLine + GameCanvas.lineHeight * 6 / 4, 8);
            }
            if (this.board.showWarning) {
                // The warning text is wrapped with a margin of one twentieth of the screen width.
                final int margin = GameCanvas.screenWidth / 20;
                MenuScreen.drawLines(graphics2, GameCanvas.breakLines(GameCanvas.readString(327), margin, GameCanvas.screenWidth), 0, infoY, 1);
            }
        }
        final int state4 = currentState();
        // All three `subIndex` branches draw the same text: how many flags in `collected` are
        // true, over its length. Flags {true, false, true} give "2/3".
        if (state4 == 5 || state4 == 8) {
            final MenuScreen currentItem2 = currentItem();
            if (currentItem2.subIndex != 2) {
                if (currentItem2.subIndex != 3) {
                    if (this.board.collected != null) {
                        final int length = this.board.collected.length;
                        int collectedCount = 0;
                        for (int i = 0; i < length; ++i) {
                            if (this.board.collected[i]) {
                                ++collectedCount;
                            }
                        }
                        GameCanvas.drawAlignedText(graphics2, new StringBuffer().append(collectedCount).append("/").append(length).toString(), GameCanvas.screenWidth, baseLine, 8);
                    }
                }
                else if (this.board.collected != null) {
                    int collectedCount = 0;
                    final int length = this.board.collected.length;
                    for (int i = 0; i < length; ++i) {
                        if (this.board.collected[i]) {
                            ++collectedCount;
                        }
                    }
                    GameCanvas.drawAlignedText(graphics2, new StringBuffer().append(collectedCount).append("/").append(length).toString(), GameCanvas.screenWidth, baseLine, 8);
                }
            }
            else if (this.board.collected != null) {
                int collectedCount = 0;
                final int length = this.board.collected.length;
                for (int i = 0; i < length; ++i) {
                    if (this.board.collected[i]) {
                        ++collectedCount;
                    }
                }
                GameCanvas.drawAlignedText(graphics2, new StringBuffer().append(collectedCount).append("/").append(length).toString(), GameCanvas.screenWidth, baseLine, 8);
            }
        }
        // Draws the camera position one line above the footer.
        if (this.hasPending) {
            GameCanvas.drawText(graphics2, new StringBuffer().append(MapCanvas.cameraX).append(",").append(MapCanvas.cameraY).toString(), 0, GameCanvas.footerY - GameCanvas.lineHeight - 2);
        }
        // The dialog and labels are drawn last so they sit above the whole scene and HUD.
        GameCanvas.drawDialog(graphics2);
        GameCanvas.drawLabels(graphics2);
    }

    /**
     * Works only in state 2. Each racer's position is 1 plus the number of racers counted as
     * ahead: a higher lap; or the same lap and a negative checkpoint, a higher checkpoint, or the
     * same checkpoint with a smaller `checkpointDistance`. Equal distances count neither way, so
     * two racers can share a position.
     */
    public final void updateRanks() {
        if (currentState() == 2) {
            final int checkpoint = this.board.checkpoint;
            // The board's position is recomputed only while its checkpoint is non-negative;
            // otherwise it keeps its last value.
            if (checkpoint >= 0) {
                this.board.position = 1;
                for (int i = 0; i < this.enemies.length; ++i) {
                    // Example: the board is on lap 2, checkpoint 3, distance 50. Enemy A on lap 2,
                    // checkpoint 3, distance 20 is ahead; enemy B on lap 1 is not. The position
                    // becomes 2.
                    if (this.board.lap < this.enemies[i].lap || (this.board.lap == this.enemies[i].lap && (this.enemies[i].checkpoint < 0 || checkpoint < this.enemies[i].checkpoint || (this.enemies[i].checkpoint == checkpoint && this.enemies[i].checkpointDistance < this.board.checkpointDistance)))) {
                        ++this.board.position;
                    }
                }
            }
            // Each enemy with a non-negative checkpoint is ranked against the board first, then
            // against every other enemy, using the same rule. `checkpoint` still holds the board's
            // value here, and a negative board checkpoint counts the board as ahead.
            for (int k = 0; k < this.enemies.length; ++k) {
                final int enemyCheckpoint = this.enemies[k].checkpoint;
                if (enemyCheckpoint >= 0) {
                    this.enemies[k].position = 1;
                    if (this.enemies[k].lap < this.board.lap || (this.enemies[k].lap == this.board.lap && (checkpoint < 0 || enemyCheckpoint < checkpoint || (checkpoint == enemyCheckpoint && this.board.checkpointDistance < this.enemies[k].checkpointDistance)))) {
                        ++this.enemies[k].position;
                    }
                    for (int n = 0; n < this.enemies.length; ++n) {
                        if (k != n && (this.enemies[k].lap < this.enemies[n].lap || (this.enemies[k].lap == this.enemies[n].lap && (this.enemies[n].checkpoint < 0 || enemyCheckpoint < this.enemies[n].checkpoint || (this.enemies[n].checkpoint == enemyCheckpoint && this.enemies[n].checkpointDistance < this.enemies[k].checkpointDistance))))) {
                            ++this.enemies[k].position;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds `enemies` from the menu's rows, one actor per row whose route exists on the map.
     * Actor type and driving setup depend on `scrollOffset` and `currentState()`.
     */
    public final void initRacers(final MenuScreen menuScreen) {
        int count = 0;
        // First pass: rows with an unknown route are overwritten with -1 in the menu's own
        // `rowBuffer` and not counted, so the array below is sized exactly. When every row is
        // rejected it is empty, never null.
        for (int i = 0; i < menuScreen.rowsAdded; ++i) {
            if (MapCanvas.map.indexOf(menuScreen.rowBuffer[i]) == -1) {
                menuScreen.rowBuffer[i] = -1;
            }
            else {
                ++count;
            }
        }
        this.enemies = new Actor[count];
        if (count != 0) {
            // `j` fills the array densely while `k` walks every row, skipping those marked -1.
            int j = 0;
            for (int k = 0; k < menuScreen.rowsAdded; ++k) {
                if (menuScreen.rowBuffer[k] != -1) {
                    // Type 2 actors are used when `scrollOffset` is 2, type 5 otherwise.
                    if (menuScreen.scrollOffset == 2) {
                        this.enemies[j] = new Actor(2);
                    }
                    else {
                        this.enemies[j] = new Actor(5);
                    }
                    // Start position and id come from the row's first two values and `rowIds`;
                    // `register` and `drawTile` run before any route is assigned.
                    this.enemies[j].setStart(menuScreen.rows[k][0], menuScreen.rows[k][1], menuScreen.rowIds[k]);
                    this.register(this.enemies[j]);
                    this.drawTile(this.enemies[j], menuScreen.rowBuffer[k]);
                    // The state picks the setup. 2 gives a lap racer, 5 only a target flag with no
                    // route, 6 and 0 an idle actor in mode 1, and 3 an auto-driver with mode
                    // chosen by `contentHeight`. 4 uses route -11 with mode 3, 1 and 11 give
                    // racing auto-drivers in mode 0, and any other state no route.
                    final int state = currentState();
                    if (state != 2) {
                        if (state != 5) {
                            if (state != 6) {
                                if (state == 3) {
                                    this.enemies[j].setRoute(-1, menuScreen.rowBuffer[k], 0, false);
                                    // In state 3, `contentHeight` 2 gives mode 0 and 1 gives mode
                                    // 1; any other value leaves the mode unchanged.
                                    if (menuScreen.contentHeight == 2) {
                                        this.enemies[j].setMode(0);
                                    }
                                    else if (menuScreen.contentHeight == 1) {
                                        this.enemies[j].setMode(1);
                                    }
                                    this.enemies[j].autoDrive = true;
                                    // `driveSkill` is taken from the menu's `cursor`.
                                    this.enemies[j].driveSkill = menuScreen.cursor;
                                }
                                else if (state == 4) {
                                    this.enemies[j].setRoute(-11, -1, 0, true);
                                    this.enemies[j].setMode(3);
                                }
                                else if (state != 11) {
                                    if (state != 1) {
                                        if (state == 0) {
                                            this.enemies[j].setRoute(-1, menuScreen.rowBuffer[k], 0, false);
                                            this.enemies[j].setMode(1);
                                            this.enemies[j].idle = true;
                                        }
                                    }
                                    else {
                                        this.enemies[j].setRoute(-1, menuScreen.rowBuffer[k], 0, false);
                                        this.enemies[j].setMode(0);
                                        this.enemies[j].autoDrive = true;
                                        this.enemies[j].driveSkill = menuScreen.cursor;
                                        this.enemies[j].racing = true;
                                    }
                                }
                                else {
                                    this.enemies[j].setRoute(-1, menuScreen.rowBuffer[k], 0, false);
                                    this.enemies[j].setMode(0);
                                    this.enemies[j].autoDrive = true;
                                    this.enemies[j].driveSkill = menuScreen.cursor;
                                    this.enemies[j].racing = true;
                                }
                            }
                            else {
                                this.enemies[j].setRoute(-1, menuScreen.rowBuffer[k], 0, false);
                                this.enemies[j].setMode(1);
                                this.enemies[j].idle = true;
                            }
                        }
                        else {
                            this.enemies[j].target = true;
                        }
                    }
                    else {
                        this.enemies[j].setRoute(-1, menuScreen.rowBuffer[k], 0, false);
                        this.enemies[j].setMode(1);
                        this.enemies[j].lapRacer = true;
                        // The lap count comes from the current item's `lastCommand`, not from the
                        // menu passed in.
                        this.enemies[j].lapCount = currentItem().lastCommand;
                    }
                    ++j;
                }
            }
        }
    }

    /**
     * When `levelCosts` is present, creates three type-4 actors. The first starts at
     * `levelCosts[0]`, `levelCosts[1]` and the other two follow it.
     */
    public final void initAuxSprites(final MenuScreen menuScreen) {
        if (menuScreen.levelCosts != null) {
            this.auxSprites = new Actor[3];
            for (int i = 0; i < this.auxSprites.length; ++i) {
                this.auxSprites[i] = new Actor(4);
            }
        }
        if (this.auxSprites != null) {
            this.auxSprites[0].setStart(menuScreen.levelCosts[0], menuScreen.levelCosts[1], 0);
            for (int j = 0; j < this.auxSprites.length; ++j) {
                if (j != 0) {
                    this.auxSprites[j].follow(this.auxSprites[0], 0);
                }
                // Aux actors race only in state 0.
                if (currentState() == 0) {
                    this.auxSprites[j].racing = true;
                }
            }
            // In state 9, fires a shot at the pixel position of the map object named by the
            // current item's `pendingItems`.
            if (currentState() == 9) {
                final int objectIndex = MapCanvas.findObject(currentItem().pendingItems);
                this.fireShot(true, 0, 40, MapCanvas.getPixelX(objectIndex, 0), MapCanvas.getPixelY(objectIndex, 0), 0);
            }
        }
    }

    /**
     * Creates `count` type-3 allies; nothing is created for a count of zero or less. The layout
     * row holds x,y pairs: the first `pairCount` allies start on their own pair and later ones
     * follow an earlier ally.
     */
    public final void initEffects(final int count) {
        if (count > 0) {
            // The low nibble is a 1-based row index, so it must be at least 1; bit 0x80 selects
            // `altLayouts` instead of `layouts`.
            final int[] layout = ((flags & 0x80) == 0) ? layouts[(flags & 0xF) - 1] : altLayouts[(flags & 0xF) - 1];
            this.allies = new Actor[count];
            for (int i = 0; i < this.allies.length; ++i) {
                this.allies[i] = new Actor(3);
                final int pairCount = layout.length / 2;
                // Example: a layout of 6 ints gives `pairCount` 3. With `count` 5, allies 0 to 2
                // start at pairs 0 to 2; ally 3 (pair 0) follows ally 0 and ally 4 (pair 1)
                // follows ally 1.
                final int pair = i % pairCount;
                if (i < pairCount) {
                    this.allies[i].setStart(layout[2 * pair], layout[2 * pair + 1], -1);
                }
                else {
                    this.allies[i].follow(this.allies[pair], -1);
                }
            }
        }
    }

    /**
     * Each record in `entries` is four ints: cell x, cell y, an offset into `data`, and the result
     * slot, which is set to 1 or 0. Only `count` records are evaluated, and the slots of the rest
     * are left as they were.
     */
    public final void updateVisibility(final byte[] data, final int count, final int[] entries) {
        final GameSprite player = GameCanvas.gameScene.board;
        final int playerX = player.getX();
        final int playerY = player.getY();
        final int[] delta = new int[2];
        final int[] direction = player.direction;
        // When `count` exceeds the allies' length minus `edgeOffset`, the first `count` records
        // are taken in a shuffled order, which varies between calls; otherwise in their order.
        final boolean shuffle = this.allies != null && count > this.allies.length - this.edgeOffset;
        int[] shuffledIndices = null;
        if (shuffle) {
            shuffledIndices = GameCanvas.shuffledIndices(count, shuffle);
        }
        for (int i = 0; i < count; ++i) {
            int index;
            if (shuffle) {
                index = shuffledIndices[i];
            }
            else {
                index = i;
            }
            final int cellX = entries[index * 4 + 0];
            final int cellY = entries[index * 4 + 1];
            // Cell coordinates become world coordinates, so they can be compared with the player's
            // position.
            final int x = MapCanvas.cellToX(cellX);
            final int y = MapCanvas.cellToY(cellY);
            int visible = 0;
            check: {
                // With bit 0x10 set, an occluded point is marked 0 without further tests.
                if ((flagBits & 0x10) != 0x0 && MapCanvas.isOccluded(x, y, 15)) {
                    visible = 0;
                }
                else {
                    // skip entries behind the player's facing direction
                    if ((flagBits & 0x20) != 0x0) {
                        // `delta` is reused for every record and normalised in place before the
                        // dot product with the player's direction; a negative result means the
                        // point is behind the player.
                        delta[0] = x - playerX;
                        delta[1] = y - playerY;
                        GameMath.normalize(delta);
                        if (GameMath.dot(direction, delta) < 0) {
                            visible = 0;
                            // Leaving the labelled block skips `checkVisible`, so the record keeps
                            // 0.
                            break check;
                        }
                    }
                    final int offset = entries[index * 4 + 2];
                    // The three bytes after `offset + 1` are read unsigned, so each lies in 0 to
                    // 255, and `checkVisible` decides the result.
                    visible = (checkVisible(data[offset + 2] & 0xFF, x, y, data[offset + 3] & 0xFF, data[offset + 4] & 0xFF, offset) ? 1 : 0);
                }
            }
            entries[index * 4 + 3] = visible;
        }
    }

}
