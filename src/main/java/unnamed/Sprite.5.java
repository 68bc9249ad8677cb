/*
 * Draws one full screen of a menu-driven display, choosing what to show from currentIndex. paint
 * clears to black, centres a background image, adds panels for particular screens (money and body
 * sprite on 37, per-track bars on 36, frame pairs on 19 and 26–31, name entry on 45 and a paged
 * score table on 44), then draws the scrolled entry list with the selection marked by two white
 * lines, and finishes with Game.drawOverlay. It reads instance fields and static fields such as
 * currentStage, elapsedTime, battleFlag, companion, activeGame and bodySprite, so these must be
 * set before painting; the static tables are indexed by them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    private static final int[] lookupTable;

    /**
     * Names come in pairs: each base name is followed by the same name with "_spr" appended, so
     * entries 2k and 2k+1 belong together.
     */
    private static final String[] mapNames = new String[]{
            "la", "la_spr",
            "santafe", "santafe_spr",
            "batonrouge", "batonrouge_spr",
            "miami", "miami_spr"
    };

    public static final int[] angleTable;

    /**
     * Indexed by stage or track and passed to Game.getString as a string id.
     */
    public static final int[] speedTable;

    /**
     * One flag per track; on screen 36 a set flag makes the track name come from speedTable
     * instead of string 19.
     */
    public static final boolean[] flags;

    /**
     * One row per battleFlag value; screen 19 reads column 3 as two 4-bit frame indexes only when
     * column 0 is 2.
     */
    public static final int[][] actionTable;

    private static Sprite bodySprite;

    public int cellX;

    private Image backdrop;

    private Image backgroundImage;

    public String[] entryNames;

    public String[] labels;

    private short mapHeight;

    private Sprite focusSprite;

    private Sprite[] children;

    public int cellY;

    private static Sprite activeGame;

    public int dragCoeff;

    public int pageCount;

    public int cursorIndex;

    public int firstRow;

    public int activeCount3;

    public int baseSize;

    public int speed;

    public int currentIndex;

    public int textX;

    public int alpha;

    /**
     * Indexed by currentStage on screen 37 and printed with a "$" prefix.
     */
    public int[] amounts;

    /**
     * Three percentages per track, read at currentTrack * 3 + row, so a value of 100 fills a whole
     * bar.
     */
    public int[] axisB;

    public int animIndex;

    public Image image;

    public static int cameraX;

    public static boolean paused;

    public static Sprite companion;

    public static boolean enabled;

    public static int bottomY;

    public static boolean active4;

    public static int viewWidth;

    public static int rank;

    public static int stage;

    public static int cursorX;

    public static int lastState;

    public static int elapsedTime;

    public static int lastTime;

    public static int currentLap;

    public static int currentStage;

    public static int battleFlag;

    /**
     * Nothing is drawn at all when currentIndex is -1, not even the black clear.
     */
    public void paint(Graphics g) {
        int y = 1;
        int cursorRow = this.cursorIndex;
        int menuCenterY = Game.screenHeight >> 1;
        int menuDrawStartIdx = 0;
        if (this.currentIndex == -1) return;
        // The title image is shown when flag 4 is set, or when there are entries, the screen index
        // is below 42 and flag 8192 is clear.
        boolean showTitle = Game.titleImage != null
                && (hasFlag(-1, 4) || (alpha > 0 && this.currentIndex < 42 && !hasFlag(-1, 8192)));
        int lineTop = baseSize * 2 + Game.fontHeight;
        // With a title, separators start just below 110% of its height plus one (height 40 gives
        // 45); otherwise the top margin is an eighth of the screen.
        if (showTitle) {
            lineTop = Game.titleImage.getHeight() * 110 / 100 + 1;
        } else y = Game.screenHeight / 8;

        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

        // Desenha fundo
        if (this.currentIndex != 19 && this.currentIndex != 28 && this.currentIndex != 26 && this.currentIndex != 27 && this.currentIndex != 29 && this.currentIndex != 30 && this.currentIndex != 31) {
            // Reached only for screens other than 19 and 26–31, which draw their own backdrop in
            // the switch below.
            if (this.backgroundImage != null) {
                int _x = Game.screenCenterX - this.backgroundImage.getWidth() / 2;
                int _y = Game.screenCenterY - this.backgroundImage.getHeight() / 2;
                g.drawImage(this.backgroundImage, _x, _y, 0);
                if (this.currentIndex == 0) {
                    // The frame drawn over the background follows the selected menu entry
                    int[] arrayKeys = {2, 31, 3, 88, 89, 1001, 87, 32};
                    // The index of the selected entry's id within arrayKeys is the frame number;
                    // no frame is drawn when the id is not listed, and break stops at the first
                    // match.
                    for (int i = 0; i < arrayKeys.length; i++)
                        if (getCoord(-1, this.cursorIndex) == arrayKeys[i]) {
                            this.focusSprite.drawFrameAt(g, i, _x, _y, false);
                            break;
                        }
                }
            }
        }

        if (this.currentIndex == 18 || this.currentIndex == 22 || this.currentIndex == 41 || this.currentIndex == 25) {
            paintCenteredTitle(g, Game.screenWidth / 20, Game.screenHeight / 4);
        }

        if (this.currentIndex == 36 || this.currentIndex == 37) {
            // The lower separator sits 1.5 font heights above the bottom edge, and j, derived from
            // it, another 1.5 font heights above that.
            int i = Game.screenHeight - Game.fontHeight * 3 / 2;
            g.setColor(0xffffff);

            g.drawLine(0, lineTop, Game.screenWidth, lineTop);
            g.drawLine(0, i, Game.screenWidth, i);

            int j = i - Game.fontHeight * 3 / 2;

            if (this.currentIndex == 37) {
                int k = lineTop + Game.fontHeight / 2;

                Game.drawString(g, new StringBuffer().append("$").append(this.amounts[currentStage]).toString(), Game.screenWidth, k, 8);
                Game.drawString(g, new StringBuffer().append("$").append(elapsedTime).toString(), Game.screenWidth, j, 8);

                // Places frame 0 of the body sprite inside the band between the two separators.
                int _y = lineTop + (i - lineTop - bodySprite.getXOffset(0)) / 2;
                int _x = Game.screenCenterX - bodySprite.getYOffset(0) / 2;
                bodySprite.drawFrameAt(g, 0, _x, _y, false);

                paintCenteredTitle(g, _x / 2, lineTop + (i - lineTop) / 2);

                String s = Game.getString(speedTable[currentStage]);
                Game.drawString(g, s, Game.fontHeight / 2, k);
            }

            if (this.currentIndex == 36) {
                // Starts below the separator drawn at lineTop so the fills do not cover it.
                lineTop++;
                int trackHeight = j - lineTop;
                int currentTrack = this.dragCoeff;
                g.setColor(0x000000);

                // All bands scale with trackHeight: for 100 px the name bar starts 8 px down
                // (black 28 px, coloured 23 px) and the info bar starts 40 px down, coloured for
                // 57 px.
                int nameBarY = lineTop + trackHeight * 8 / 100;
                int infoBarY = lineTop + trackHeight * 40 / 100;
                g.fillRect(0, nameBarY, Game.screenWidth, trackHeight * 28 / 100);
                g.fillRect(0, infoBarY, Game.screenWidth, j - infoBarY);
                g.setColor(0x4d6878);
                int nameBarH = trackHeight * 23 / 100;
                int infoBarH = trackHeight * 57 / 100;
                g.fillRect(0, nameBarY, Game.screenWidth, nameBarH);
                // On screens 128 px tall or less the info bar instead extends to one pixel above
                // the lower separator.
                if (Game.screenHeight <= 128) {
                    infoBarH = i - 1 - infoBarY;
                }
                g.setColor(0x2f4a5a);
                g.fillRect(0, infoBarY, Game.screenWidth, infoBarH);

                // Centres one line of text vertically within the name bar.
                int l = nameBarY + nameBarH / 2 - Game.fontHeight / 2;
                int nameId = 19;
                if (flags[currentTrack]) nameId = speedTable[currentTrack];
                Game.drawString(g, Game.getString(nameId), Game.screenWidth * 3 / 10, l);
                activeGame.drawChild(g, Game.screenWidth * 2 / 10, nameBarY + nameBarH / 2);

                paintCenteredTitle(g, 5, nameBarY + nameBarH / 2);

                int[] barNames = {
                        294,
                        293,
                        291,
                        292
                };
                // Two colours per bar: filled part, then background
                int[] barColours = {
                        0xdf0029,
                        0x960018,
                        0x5f8ac5,
                        0x324395,
                        0x78c470,
                        0x7524
                };

                // The widest label decides where every bar starts, so all bars line up.
                int maxNameWidth = 0;
                for (int h = 0; h < barNames.length; h++) {
                    int barNameWidth = Game.stringWidth(Game.getString(barNames[h]));
                    if (maxNameWidth < barNameWidth) maxNameWidth = barNameWidth;
                }

                int x1 = maxNameWidth + Game.fontHeight * 2;
                for (int h = 0; h < barNames.length; h++) {
                    String s1 = Game.getString(barNames[h]);
                    // Spreads the four rows evenly: with infoBarH 100 the rows sit at 20, 40, 60
                    // and 80.
                    int barY = infoBarY + infoBarH * (h + 1) / (barNames.length + 1);

                    // Row 0 never gets a bar; it shows string 295 only when the track is flagged
                    // and is the current stage.
                    if (h != 0) {
                        Game.drawString(g, s1, Game.fontHeight / 2, barY - Game.fontHeight / 2);
                        int boxX = x1;
                        int boxY = barY - Game.fontHeight / 2;
                        int boxW = Game.screenWidth * 19 / 20 - x1;
                        int boxH = Game.fontHeight;

                        // Desenha a borda da barra
                        g.setColor(0xffffff);
                        g.drawRect(boxX, boxY, boxW, boxH);

                        // Desenha a barra de fundo
                        int colour = (h - 1) * 2;
                        g.setColor(barColours[colour + 1]);
                        // Shrinks the inner width so the fill stays inside the white border with a
                        // 2 px inset.
                        boxW -= 3;
                        g.fillRect(boxX + 2, boxY + 2, boxW, boxH - 3);

                        // Desenha a barra de completude
                        int filled = boxW * axisB[currentTrack * 3 + (h - 1)] / 100;
                        g.setColor(barColours[colour]);
                        g.fillRect(boxX + 2, boxY + 2, filled, boxH - 3);
                    } else if (flags[currentTrack] && currentTrack == currentStage) {
                        Game.drawString(g, Game.getString(295), Game.screenWidth / 2, barY - Game.fontHeight / 2, 1);
                    }
                }
            }
        }

        // itemCount starts as the full entry count and may be cut below to what fits on screen.
        int itemCount = this.alpha;
        int itemHeight = Game.fontHeight + 5;

        // With a title, the list is centred between the title's bottom and 90% of the screen
        // height.
        if (showTitle) {
            g.drawImage(Game.titleImage,
                    (Game.screenWidth - Game.titleImage.getWidth()) / 2, y, 0);
            y += Game.titleImage.getHeight();
            menuCenterY = y + (Game.screenHeight * 9 / 10 - y) / 2;
        } else if (getFrameHeight(-1) != -1) { // Desenha título
            String s = Game.getString(getFrameHeight(-1));
            Game.drawString(g, s, 0, baseSize, 1);
        }

        boolean drawBackgroundImage = false;
        boolean drawFrames = false;
        int leftImageRawAction = -1;
        int rightImageRawAction = -1;
        switch (this.currentIndex) {
            case 18:
                if (canAdvanceStage()) {
                    // Shows elapsedTime over getLastInput, both with "$", only when
                    // canAdvanceStage allows it.
                    String s = new StringBuffer().append("$").append(elapsedTime).append("/").append("$").append(getLastInput()).toString();
                    Game.drawString(g, s, 0, y, 1);
                }
                break;

            case 19:
                int commandType0 = getCommandType();
                // Command types 1–4 draw a frame pair; any other type draws the results backdrop
                // and results instead.
                if (commandType0 == 1 || commandType0 == 2 || commandType0 == 3 || commandType0 == 4) {
                    // Low and high nibble pick the left and right frames
                    if (actionTable[battleFlag][0] == 2)
                        leftImageRawAction = actionTable[battleFlag][3] & 0xf;
                    // When column 0 is not 2 both frames stay -1.
                    if (actionTable[battleFlag][0] == 2)
                        rightImageRawAction = (actionTable[battleFlag][3] & 0xf0) >> 4;
                    drawFrames = true;
                } else {
                    // Desenha backdrop dos resultados
                    if (this.image != null) {
                        int _x = Game.screenCenterX - this.image.getWidth() / 2;
                        int _y = Game.screenCenterY - this.image.getHeight() / 2;

                        g.drawImage(this.image, _x, _y, 0);
                    }
                    Game.drawResults(g);
                    // Set so the entry list below is skipped while results are shown.
                    drawBackgroundImage = true;
                }
                break;

            case 26:
            case 27:
            case 28:
                // A right frame of 15 means no right frame, which also suppresses the middle frame
                // 11.
                leftImageRawAction = getLowNibble();
                rightImageRawAction = 15;
                drawFrames = true;
                break;

            case 29:
                leftImageRawAction = getHighNibble();
                rightImageRawAction = 15;
                drawFrames = true;
                break;

            case 30:
            case 31:
                leftImageRawAction = 2;
                rightImageRawAction = 15;
                drawFrames = true;
                break;
        }

        if (drawFrames) {
            // Desenha backdrop
            int height;
            // Without a backdrop image, companion.cellX is used as the height, and frames are
            // centred at half of it.
            if (backdrop != null) {
                g.drawImage(backdrop, Game.screenCenterX, 0, Graphics.HCENTER | Graphics.TOP);
                height = backdrop.getHeight();
            } else height = Sprite.companion.cellX;
            int h = height / 2;
            // Frames are centred half a companion width in from the left or right edge.
            int g0w = Sprite.companion.activeCount3 / 2;

            // Frame 0 goes on the left; any other left frame is drawn on the right side, with the
            // right frame moved to the left.
            if (leftImageRawAction != 0) {
                Sprite.companion.drawFrameAt(g, leftImageRawAction, Game.screenWidth - g0w, h, false);
                if (rightImageRawAction != 15)
                    Sprite.companion.drawFrameAt(g, rightImageRawAction, g0w, h, false);
            } else {
                Sprite.companion.drawFrameAt(g, leftImageRawAction, g0w, h, false);
                if (rightImageRawAction != 15)
                    Sprite.companion.drawFrameAt(g, rightImageRawAction, Game.screenWidth - g0w, h, false);
            }
            if (rightImageRawAction != 15) {
                // Frame 11 sits midway between the pair whenever a right frame is shown.
                Sprite.companion.drawFrameAt(g, 11, Game.screenCenterX, h, false);
            }
        }

        if (ScoreClient.operatorMode != 0) {
            if (this.currentIndex == 45) {
                // Both edit boxes are ten 'W' characters wide and two font heights tall.
                int textWidth = Game.charWidth(null, 'W', 0, 0) * 10;
                int boxX = (Game.screenWidth - textWidth) / 2; // Entry edit box X coord
                int boxH = Game.fontHeight * 16 / 8;
                int boxY = Game.screenHeight / 2 - Game.fontHeight * 6 / 2; // Entry edit box Y coord
                // Offset that centres one text line in a box: (2f - f) / 2 = f / 2.
                int y0 = (boxH - Game.fontHeight) / 2;

                String checkinText = ScoreClient.nameInput.toString();
                String codeText = ScoreClient.codeInput.toString();

                Game.drawString(g, Game.getString(114), textX, boxY, 1);
                int checkinTextY = boxY + Game.fontHeight * 3 / 2;

                // ScoreClient.enabled picks the box being edited: true outlines the name box,
                // false the code box.
                if (ScoreClient.enabled) {
                    // Desenha a edit box das iniciais do player
                    g.setColor(0x000000);
                    g.drawRect(boxX, checkinTextY, textWidth, boxH);

                    // Below ten characters a trailing '_' is added while pendingKey is under 8,
                    // otherwise a space, so the cursor shows or hides with pendingKey.
                    if (checkinText.length() < 10) {
                        if (ScoreClient.pendingKey < 8) checkinText += '_';
                        else checkinText += ' ';
                    }
                }
                Game.drawString(g, checkinText, textX, checkinTextY + y0, 1);

                // Operator mode 2 shows only the name field, with no code prompt or box.
                if (ScoreClient.operatorMode != 2) {
                    int checkinCodeY = checkinTextY + Game.fontHeight * 3;

                    Game.drawString(g, Game.getString(117), textX, checkinCodeY, 1);
                    int codeBoxY = checkinCodeY + Game.fontHeight * 3 / 2;

                    if (!ScoreClient.enabled) {
                        // Desenha a edit box do checkin code
                        g.setColor(0x000000);
                        g.drawRect(boxX, codeBoxY, textWidth, boxH);
                        if (codeText.length() < 10) {
                            if (ScoreClient.pendingKey < 8) codeText += "_";
                            else codeText += " ";
                        }
                    }
                    Game.drawString(g, codeText, textX, codeBoxY + y0, 1);
                }
            }

            if (this.currentIndex == 44) {  // High scores menu
                int bx = Game.screenCenterX;   // High scores list center X coord
                // entryLimit is the row pitch; by centres cellY rows, e.g. height 160, cellY 5,
                // pitch 20 gives by = 30.
                int h = ScoreClient.entryLimit;
                int by = ((Game.screenHeight - cellY * h) >> 1) + 0;

                if (ScoreClient.highScore >= 1) {
                    // Arrows appear only when there are more scores than one page holds; the left
                    // one is hidden on the first page and the right one on the last.
                    if (ScoreClient.highScore > cellY) {
                        int leftDirY = Game.screenHeight * 35 / 40;   // Left dir y coord
                        int rightDirY = Game.screenHeight * 37 / 40;  // Right dir y coord
                        if (firstRow == 0) leftDirY = -1;
                        if (firstRow == pageCount - 1) rightDirY = -1;
                        paintSideButtons(g, leftDirY, rightDirY, -1);
                    }

                    // Desenha o título da tabela
                    drawLines(g, labels, 5, baseSize, 1);

                    // The page runs from cellY * firstRow up to the page end, capped at 10 and at
                    // the number of stored entries.
                    int i = cellY * firstRow;
                    int l = i + cellY;
                    if (l > 10) l = 10;
                    if (l > ScoreClient.highScores.cellX) l = ScoreClient.highScores.cellX;

                    while (i < l) {
                        String s = new StringBuffer().append("").append(i + 1).append(". ").toString();
                        Game.drawString(g, s, 10, by, 4);
                        // The name is cut to speed * 5 / 8 before the colon; the score is drawn
                        // half a row lower, so each entry takes one full pitch.
                        s = new StringBuffer().append(truncate(ScoreClient.highScores.entryNames[i], speed * 5 / 8)).append(":").toString();
                        Game.drawString(g, s, bx, by, 1);
                        int nextY = by + h / 2;
                        s = new StringBuffer().append("").append(ScoreClient.highScores.amounts[i]).toString();
                        Game.drawString(g, s, bx, nextY, 1);
                        i++;
                        by = nextY + h / 2;
                    }
                } else {
                    // With no scores, string 123 is wrapped and centred instead of the table.
                    drawLines(g, Game.wrapText(Game.getString(123), 5, Game.screenWidth), 5, Game.screenHeight >> 1, 1);
                }
            }
        }

        if (!drawBackgroundImage) {
            if (this.alpha != 0) {
                // The last entry has no trailing 5 px gap.
                int menuHeight = this.alpha * itemHeight - 5;
                // Flag 4096 turns off both the height cap and the highlight lines.
                if (!hasFlag(-1, 4096)) {
                    // The list may use at most 60% of the screen: height 200 and font 15 give
                    // itemHeight 20 and cap 120, so 8 entries (155 px) are cut to 6 (115 px).
                    int maxHeight = Game.screenHeight * 6 / 10;
                    if (menuHeight > maxHeight) {
                        itemCount = maxHeight / itemHeight;
                        menuHeight = itemCount * itemHeight - 5;
                        // Draw down arrow
                        if (this.cursorIndex != this.alpha - 1)
                            paintSideButtons(g, -1, Game.screenHeight * 9 / 10, -1);   // down arrow
                        // When the cursor is past the visible rows the list scrolls so it sits on
                        // the last row: cursor 7 with 6 rows gives cursorRow 5 and draws entries 2
                        // to 7.
                        if (this.cursorIndex >= itemCount) {
                            cursorRow = itemCount - 1;
                            menuDrawStartIdx = this.cursorIndex - itemCount + 1;
                            itemCount += menuDrawStartIdx;
                            paintSideButtons(g, Game.screenHeight * 35 / 40, -1, -1);  // up arrow
                        }
                    }
                }
                // Centres the visible block on menuCenterY.
                y = menuCenterY - menuHeight / 2;
            }

            // When messages are shown, the list starts one item height below where drawMessages
            // ends instead.
            if (getFrameDuration(-1) != -1) {
                y = itemHeight + drawMessages(g);
            }

            if (itemCount != 0) {
                int highlightGap = Game.fontHeight + 4;
                if (!hasFlag(-1, 4096)) {
                    // Lines above and below the selected entry
                    int highlightY = y + cursorRow * itemHeight - 2;
                    int lineH = Game.fontHeight / 4;
                    g.setColor(0xffffff);
                    g.fillRect(-1, highlightY - 1, Game.screenWidth + 1, lineH);
                    g.fillRect(-1, highlightY - 1 + highlightGap, Game.screenWidth + 1, lineH);
                }

                for (int i = menuDrawStartIdx; i < itemCount; i++) {
                    String s = Game.getString(getCoord(-1, i));
                    int labelHeight;
                    if (isActionDone(i)) {
                        String s2 = Game.getString(getCoord(-1, i));
                        // Entry id 551 gets string 37 appended when Game.settingOn is false and 38
                        // when it is true.
                        if (getPointFirst(-1, i) == 551) {
                            s2 = new StringBuffer().append(s2).append(" ").append(Game.getString(37 + (!Game.settingOn ? 0 : 1))).toString();
                        }
                        labelHeight = drawLabel(g, s2, y, i);
                    } else {
                        labelHeight = drawLabel(g, s, y, i);
                    }
                    // Rows advance by what drawLabel returns, not by itemHeight.
                    y += labelHeight;
                }
            }
        }

        // Drawn last so the overlay lies on top of every screen.
        Game.drawOverlay(g);
    }
}
