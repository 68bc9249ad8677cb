/*
 * Runs a MIDP game on one Canvas. startGameLoop starts run, which loads saved settings, the string
 * table, the glyph font and a sound, then loops about every 20 ms. Each frame it acts on the
 * shared screenState: the splash sequence, the Racer menus, GameState gameplay, or the level load,
 * resume and unload steps. Key callbacks set flags per logical key, which the loop and other
 * classes read and clear. Text is drawn glyph by glyph through charSet, with two line wrappers, a
 * timed message box and a scrolling typewriter line on top. Nearly all state is static and shared,
 * and run and saveGame must keep the field order of record 1 in the "ISOGAME" store in step.
 */
package unnamed;

import com.ixtatec.ff42d.FF42D;
import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Serves as both the display and the game thread's Runnable; commandAction is empty, so any
 * command attached to this canvas has no effect.
 */
public final class IsoGameCanvas extends Canvas implements Runnable, CommandListener
{
    // pairs of (key code, logical key index)
    public static final short[] keyMap =
    {
        -6, 1, -7, 2, -3, 3, -4, 4, -1, 5, -2, 6,
        Canvas.KEY_NUM4, 3, Canvas.KEY_NUM6, 4, Canvas.KEY_NUM2, 5, Canvas.KEY_NUM8, 6,
        Canvas.KEY_NUM5, 7, -5, 7
    };

    public String[] splashNames;
    public int[] splashColors;
    private static AudioClip clip;
    private static boolean showFps = false;
    private static String charSet = null;
    /**
     * UTF-8 bytes of every string kept by loadFontData, packed end to end; getString decodes them
     * on demand.
     */
    private static byte[] textData = null;
    private static short[] keyTable;
    private static String[] soundNames;
    private static SpriteSheet font = null;
    /**
     * Indexed by string id: the start of the string in textData and its byte count. Both are
     * shorts, so the kept text must stay under 32768 bytes.
     */
    private static short[] strOffsets = null;
    private static short[] strLengths = null;
    private static int strCount;
    /**
     * Flattened (first id, end id) pairs read from the text file header. Pair n is chosen by
     * putting n in the filter array passed to loadFontData.
     */
    private static int[] skipRanges;
    /**
     * Extra pixels added after each glyph but not after spaces; run sets it to 1 once the font is
     * loaded.
     */
    private static int charSpacing = 0;
    private static RecordStore recordStore = null;
    /**
     * Absolute gameTime deadline set by showPopup, with 0 meaning no popup; updateMessageTimers
     * resets it once the deadline has passed.
     */
    private static int popupTimer = 0;
    /**
     * Absolute gameTime deadline for the message box, with 0 meaning none; while messagePinned is
     * set the box outlives the deadline.
     */
    private static int messageTimer = 0;
    private static boolean messagePinned = false;
    private static String[] messageLines;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int textX;
    private static int textY;
    private static int textW;
    /**
     * Frame of Racer.iconSprites drawn inside the message box, or -1 for none; the
     * message-clearing methods reset it.
     */
    private static int pointerSlot;
    private static int pointerX;
    private static int pointerY;
    /**
     * Index in typewriterText where the visible window starts; advanceTypewriter recomputes it
     * from elapsed gameTime.
     */
    private static int typewriterPos = 0;
    private static int typewriterX;
    private static int typewriterY;
    private static int typewriterW;
    public static int screenW;
    public static boolean pauseRequested = false;
    public static int[] slotA;
    public static SpriteSheet particleSheet;
    /**
     * String ids shown in the bottom corners by drawHudText; the value 1000 means nothing is drawn
     * on that side.
     */
    public static int hudRightId = 1000;
    public static int frameCount = 0;
    /**
     * Set when the class initialises; getElapsedMillis measures real time from this point.
     */
    public static long startMillis = GameClock.now();
    /**
     * Milliseconds the last frame took. lastFrameMillis stays 0 until one frame has run, so this
     * starting value is used only for the first frame.
     */
    public static long frameDelta = 10000000L;
    public static long lastFrameMillis = 0L;
    /**
     * Game clock in milliseconds that advances only while clockRunning is set. Splash waits,
     * message and popup deadlines and the typewriter all measure against it.
     */
    public static long gameTime = 0L;
    public static boolean clockRunning = true;
    public static Thread gameThread;
    public static FF42D app = null;
    public static int screenH;
    public static int centerX;
    public static int centerY;
    public static Image splashImage = null;
    public static Image overlayImage = null;
    /**
     * -1 before the first splash; screenState 7 in run steps it through 0, 1 and 2 and hands over
     * to the menus when it reaches 3.
     */
    public static int splashIndex = -1;
    public static boolean showResult = false;
    public static boolean transitioning = false;
    public static int score;
    public static int bottomY;
    public static int typewriterTick = 0;
    public static String typewriterText;
    public static boolean saveDisabled;
    public static int lastScreenRequest;
    public static int spareCounter;
    public static boolean screenRequestHandled;
    public static boolean soundOn = true;
    public static int savedLevel;
    public static int[] slotKind;
    public static int[] slotSub;
    public static SpriteSheet[] slotSprite;
    public static int[] slotB;
    public static int[] slotC;
    public static int[] slotD;
    public static int[] slotE;
    public static int[][] slotPath;
    public static int[][] slotPath2;
    public static int[][] slotPath3;
    public static int scrollLine = 0;
    public static boolean scrollable = false;
    public static int lineTotal = 0;
    public static int hudLeftId = 1000;
    public static int digit5 = 53;
    public static int digit6 = 54;
    public static int digit7 = 55;
    public static int digit8 = 56;
    public static int digit9 = 57;
    public static int keyIdxA;
    public static int keyIdxB;
    public static int keyIdxC;
    /**
     * Range indices for loadFontData. fontIds is used at startup and on return to the menus;
     * fontIdsAlt is used when a level begins loading in state 2.
     */
    public static int[] fontIds = new int[] {1, 3, 4, 0, 5, 6};
    public static int[] fontIdsAlt = new int[] {1, 2, 3, 7, 6};
    public static boolean langAuto = false;
    public static boolean langDefaulted = false;
    public static GameState gameState;
    public static SpriteSheet menuFont;
    public static IsoGameCanvas instance;
    public static int lineHeight = 0;
    public static int lastStrWidth;
    public static int lastStrX;
    public static boolean exitRequested = false;
    public static boolean cheatsOn = true;
    public static Image spareImage;
    public static Racer racer;
    public static boolean soundEnabled = false;
    public static long[] keyDownTime;
    public static boolean[] keyPressedFlags;
    public static boolean[] keyRepeatFlags;
    public static boolean[] keyReleasedFlags;
    public static boolean hasRepeatEvents;
    public static int loadProgress = 0;
    /**
     * Phase served by run and paint: 7 splashes, 8 startup loading, 1 Racer menus, 0 gameplay, 2
     * and 3 level loading, 4 waiting to resume, 5 unloading, 6 exit. Change it through
     * setScreenState so the HUD ids follow.
     */
    public static int screenState = 7;
    public static int pendingScreen;
    public static String languageCode = "EN";
    public static String versionString = "0.0.0";
    public static String catalogUrl = "";
    public static boolean demoMode;
    public static int lastDigitKey = -999;
    public static int spareKey = -999;
    /**
     * Key codes of the number keys, equal to the character codes of '0' to '9', that is 48 to 57.
     */
    public static int digit0 = 48;
    public static int digit1 = 49;
    public static int digit2 = 50;
    public static int digit3 = 51;
    public static int digit4 = 52;
    /**
     * Counts RecordStoreFullException failures in saveGame; only the first one sets saveDisabled.
     */
    private int saveFailures;
    public int fpsValue;
    public long elapsedMs;
    /**
     * elapsedMs and frameCount at the start of the current FPS window; run recomputes fpsValue
     * once the window passes one second.
     */
    public long fpsWindowStart;
    public int fpsWindowFrames;
    /**
     * gameTime when the current splash was shown, or -1 before any splash.
     */
    public int splashStart;
    public Thread clockThread;
    /**
     * Ring of the last five raw key codes. keyBufferPos is the slot written next, which also holds
     * the oldest entry.
     */
    public int[] keyBuffer;
    public int keyBufferPos;

    /**
     * Only sets a flag. The consume methods clear it, or the end of the run frame clears it once
     * the key's release flag is seen.
     */
    public void keyRepeated(int keyCode)
    {
        keyRepeatFlags[mapKey(keyCode)] = true;
        return;
    }

    /**
     * The release is only recorded here. run clears the key's flags at the end of the frame, so a
     * press and release between two frames is still seen once.
     */
    public void keyReleased(int keyCode)
    {
        keyReleasedFlags[mapKey(keyCode)] = true;
        return;
    }

    public void keyPressed(int keyCode)
    {
        // Digit keys are stored by raw code here; for any other key, lastDigitKey is overwritten
        // below with the logical index instead.
        if (keyCode > 47 && keyCode < 58) lastDigitKey = keyCode;
        // remember the last five key codes for cheat entry
        keyBuffer[keyBufferPos] = keyCode;
        keyBufferPos++;
        if (keyBufferPos == 5) keyBufferPos = 0;
        // Unmapped codes give index 0, so they still set flag 0 and time entry 0.
        int i = mapKey(keyCode);
        if ((keyCode < Canvas.KEY_NUM0) || (keyCode > Canvas.KEY_NUM9))
        {
            lastDigitKey = i;
        }
        // Time of the latest press for each logical key, taken from the same clock as the frame
        // timing.
        keyDownTime[i] = GameClock.now();
        keyPressedFlags[i] = true;

        return;
    }

    public void paint(Graphics g)
    {
        // Each state check is its own if, but screenState holds one value, so one branch draws per
        // call; states 2 and 6 draw nothing apart from the FPS counter.
        if (screenState == 8)
        {
            drawLoadingBar(g, 0xFFFFFF, 0, 0xBB9900, false);
        }
        if (screenState == 0)
        {
            gameState.paint(g);
        }
        if (screenState == 1)
        {
            racer.draw(g);
        }

        // Fills with this splash's colour and centres the image. The overlay uses the same
        // top-left point, clamped to 0 when the splash is larger than the screen.
        if (screenState == 7 && splashIndex >= 0)
        {
            g.setColor(splashColors[splashIndex]);
            g.fillRect(0, 0, screenW, screenH);
            if (splashImage != null)
            {
                g.drawImage(splashImage, (screenW - splashImage.getWidth()) / 2, (screenH - splashImage.getHeight()) / 2, 0);
                if (overlayImage != null)
                {
                    int imgX = (screenW - splashImage.getWidth()) / 2;
                    int imgY = (screenH - splashImage.getHeight()) / 2;
                    if (imgX < 0) imgX = 0;
                    if (imgY < 0) imgY = 0;
                    g.drawImage(overlayImage, imgX, imgY, 0);
                }
                // The third splash adds string 23, wrapped with a margin of one eighth of the
                // width on each side and placed three quarters of the way down.
                if (splashIndex == 2)
                {
                    int margin = screenW / 8;
                    String[] lines = IsoGameCanvas.wrapTextByWords(IsoGameCanvas.getString(23), margin, screenW);
                    Racer.drawLines(g, lines, margin, screenH * 3 / 4, Graphics.HCENTER);
                }
            }
        }
        if ((screenState == 3) || (screenState == 4) || (screenState == 5))
        {
            // Loading, resume and unload states use a black background with a white bar outline;
            // the startup state 8 uses the reverse colours.
            drawLoadingBar(g, 0, 0xFFFFFF, 0xBB9900, true);
        }

        // Toggled by the cheat value 2005; the FPS value is drawn in green at four fifths of the
        // screen height.
        if (showFps)
        {
            g.setColor(0x00FF00);
            g.drawString(Integer.toString(fpsValue), 0, (4 * screenH) / 5, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public final void drawLoadingBar(Graphics g, int backGround, int barbFcolor, int barColor, boolean loadingText)
    {
        // State 4 clears the screen and shows only the HUD soft-key texts instead of the bar.
        if (screenState != 4)
        {
            // On a 176x208 screen the outer bar is 140x8 at (17,187) and the inner bar at most
            // 137x4 at (19,189), so loadProgress 50 fills 68 pixels. Both heights are made even so
            // the inner bar is centred exactly inside the outer one.
            int barWidth = (8 * screenW) / 10;
            int barHeight = (4 * screenH) / 100;
            if (barHeight % 2 != 0) barHeight--;
            int barY = (9 * screenH) / 10 + 0;
            int barX = (screenW / 10);
            int barndW = (78 * screenW) / 100;
            int barndH = (2 * screenH) / 100;
            if (barndH % 2 != 0) barndH--;
            int barndX = (screenW - barndW) / 2;

            // Clear
            g.setColor(backGround);
            // The inner bar is centred vertically on the outer bar: 187 + 4 - 2 = 189 in the
            // example above.
            int barndY = barY + (barHeight / 2) - (barndH / 2);
            g.fillRect(0, 0, screenW, screenH);
            // splashImage is loaded early in run, so the first splash appears behind the startup
            // progress bar.
            if (splashImage != null)
                g.drawImage(splashImage, (screenW - splashImage.getWidth()) / 2, (screenH - splashImage.getHeight()) / 2, 0);
            if (loadingText)
            {
                // String 41 sits one and a half line heights above the bar; the HCENTER anchor
                // centres it on centerX.
                drawTextAligned(g, IsoGameCanvas.getString(41), screenW >> 1, ((barY - ((lineHeight * 3) >> 1)) + 0), Graphics.HCENTER);
            }

            // Draw bar outline
            g.setColor(barbFcolor);
            g.fillRect(barX, barY, barWidth, barHeight);

            // Draw progress bar
            g.setColor(barColor);
            g.fillRect(barndX, barndY, ((loadProgress * barndW) / 100), barndH);
        }
        else
        {
            g.setColor(backGround);
            g.fillRect(0, 0, screenW, screenH);
            drawHudText(g);
        }
        if ((screenState == 3) || (screenState == 4))
        {
            // In states 3 and 4 a title and a panel chosen by GameState.loadingMode and the
            // current loading step are drawn over the bar area.
            int set = GameState.loadingMode;
            int seq = GameState.getLoadingStep();
            int stringId2 = GameState.getLoadingTitleId();
            if (stringId2 != -1)
            {
                drawTextAligned(g, getString(stringId2), 0, screenH / 40, Graphics.HCENTER);
            }
            // Mode 1, or mode 2 at step 2: an icon a quarter of the way down bottomY, then string
            // 309 wrapped to the screen width, one line every lineHeight + 3 pixels starting
            // halfway down.
            if ((set == 1) || ((set == 2) && (seq == 2)))
            {
                int frame = GameState.getLoadingIconFrame();
                Racer.iconSprites.drawFrame(g, frame, centerX, bottomY / 4, false);
                String[] names = IsoGameCanvas.wrapTextWithHyphens(getString(309), 0, screenW);
                int ty2 = bottomY / 2;
                for (int k = 0; k < names.length; k++)
                {
                    drawTextAligned(g, names[k], 0, ty2, Graphics.HCENTER);
                    ty2 += lineHeight + 3;
                }
            }
            else if ((set == 2) && ((seq == 3) || (seq == 5) || (seq == 4) || (seq == 6)))
            {
                int frame1 = GameState.getLoadingIconFrame();
                Racer.iconSprites.drawFrame(g, frame1, centerX, bottomY / 4, false);
                String[] names1 = IsoGameCanvas.wrapTextWithHyphens(GameState.getLoadingText(), 0, screenW);
                int ty3 = bottomY / 2;
                for (int k = 0; k < names1.length; k++)
                {
                    drawTextAligned(g, names1[k], 0, ty3, Graphics.HCENTER);
                    ty3 += lineHeight + 3;
                }
            }
            else if (set == 3)
            {
                // Mode 3 draws no icon and centres the text block above the HUD row. For example,
                // 3 lines with lineHeight 10 give totalH 36, so with bottomY 196 the text starts
                // at y 80.
                String[] names1 = IsoGameCanvas.wrapTextWithHyphens(GameState.getLoadingText(), 0, screenW);
                int totalH = names1.length * (lineHeight + 3) - 3;
                int ty4 = (bottomY - totalH) / 2;
                for (int k = 0; k < names1.length; k++)
                {
                    drawTextAligned(g, names1[k], 0, ty4, Graphics.HCENTER);
                    ty4 += lineHeight + 3;
                }
            }
        }
    }

    public static final int drawTextAligned(Graphics g, String text, int x, int y, int anchor)
    {
        // The width and left edge are kept in lastStrWidth and lastStrX so callers can read them
        // after drawing.
        lastStrWidth = measureString(text);
        lastStrX = x;
        // With HCENTER the x argument is ignored and the text is centred on centerX; with RIGHT, x
        // is taken as the right edge. The return value is the left x actually used.
        if ((anchor & Graphics.HCENTER) != 0)
        {
            lastStrX = (centerX - (lastStrWidth / 2));
        }
        if ((anchor & Graphics.RIGHT) != 0)
        {
            lastStrX = lastStrX - measureString(text);
        }

        drawText(g, text, lastStrX, y);
        return lastStrX;
    }

    public static final void drawText(Graphics g, String text, int x, int y)
    {
        // Each glyph advances x by the width drawChar returns, which includes charSpacing for
        // glyphs.
        for (int i = 0; i < text.length(); i++)
        {
            x += IsoGameCanvas.drawChar(g, text.charAt(i), x, y);
        }
    }

    public static final int drawChar(Graphics g, char ch, int x, int y)
    {
        // Also used for measuring: with g null it only returns the advance. Spaces and no-break
        // spaces advance by the width of frame 0, with no charSpacing.
        if ((ch == ' ') || (ch == '\u00A0'))
        {
            return IsoGameCanvas.font.getFrameWidth(0);
        }

        // The position in charSet is the font frame number, so charSet must list glyphs in the
        // sheet's frame order. Characters missing from it, such as '\n' and the soft hyphen,
        // return 0 and draw nothing.
        int index = IsoGameCanvas.charSet.indexOf(ch);
        if (index != -1)
        {
            int charWidth = IsoGameCanvas.font.getFrameWidth(index) + IsoGameCanvas.charSpacing;

            if (g != null)
            {
                IsoGameCanvas.font.drawFrame(g, index, x, y, false);
            }
            return charWidth;
        }
        return 0;
    }

    // first pass counts the lines, second pass fills them in
    public static final String[] wrapTextByWords(String s, int borderPixels, int maxWidth)
    {
        // dst stays null during the counting pass, so line strings are built and then dropped; the
        // do-while runs once more with an array of the counted size.
        String[] dst = null;
        int counter = 0;
        // Usable width; for example, a 22-pixel border on a 176-pixel screen leaves 132.
        int strWidth = maxWidth - (borderPixels * 2);
        // Empty input returns null, whereas wrapTextWithHyphens returns one empty line.
        if (s.length() == 0)
        {
            return null;
        }

        do
        {
            int start = 0;
            int caretWidth = 0;
            int caretPos = 0;
            int stringWidth = 0;
            int end = 0;
            if (counter != 0)
            {
                dst = new String[counter];
            }
            counter = 0;
            boolean lineDone = false;
            for (int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                // The width already collected is tested before the current character is added.
                if (stringWidth < (strWidth))
                {
                    if (c == ' ')
                    {
                        // at space
                        caretWidth = stringWidth;
                        // Remembers the width before this space and the index after it, so an
                        // overflow can break the line at the space.
                        caretPos = i + 1;
                        stringWidth += drawChar((Graphics)null, c, 0, 0);
                    }
                    else if (c == '\n')
                    {
                        // forced line
                        end = i + 1;
                        lineDone = true;
                    }
                    else
                    {
                        stringWidth += drawChar((Graphics)null, c, 0, 0);
                    }
                }
                // the text is wider than available
                else if (caretWidth != 0)
                {
                    // back track to last space
                    lineDone = true;
                    // Rewinds i so that, after the loop's increment, scanning resumes just after
                    // the last space; the next line starts there, and the trailing space is
                    // trimmed below.
                    i = caretPos - 1;
                    end = caretPos;
                    stringWidth = caretWidth - font.getFrameWidth(0);
                }
                else
                {
                    // force break, backtrack one character
                    lineDone = true;
                    // No space was seen on this line, so the word is cut before the current
                    // character, which is scanned again as the first character of the next line.
                    end = i;
                    i--;
                }

                // The last character ends the final line, whatever the width.
                if (i == (s.length() - 1))
                {
                    // reached end, break
                    lineDone = true;
                    end = i + 1;
                }
                if (lineDone)
                {
                    int wrappedWidth = 0;
                    int realEnd;
                    if (end != 0)
                    {
                        // A line ending in a space is stored without it, while start still moves
                        // past it.
                        if (s.charAt(end - 1) == ' ')
                        {
                            // skip trailing space
                            realEnd = end - 1;
                        }
                        else
                        {
                            realEnd = end;
                        }
                    }
                    else
                    {
                        realEnd = end;
                    }
                    // Only non-empty spans become lines. The '\n' of a forced break stays in the
                    // line text but has no glyph, so it draws as nothing.
                    if (start < realEnd)
                    {
                        String lineString = "";
                        while (start < realEnd)
                        {
                            c = s.charAt(start);
                            lineString += c;
                            wrappedWidth += drawChar((Graphics)null, c, borderPixels + wrappedWidth, 0);
                            start++;
                        }
                        if (dst != null)
                        {
                            dst[counter] = lineString;
                        }

                        counter++;
                    }
                    lineDone = false;
                    // The next line begins at the break position; widths and the space marker
                    // start again from zero.
                    start = end;
                    end = realEnd;
                    caretWidth = 0;
                    stringWidth = 0;
                }
            }
        }
        while (dst == null);

        return dst;
    }

    public static String[] wrapTextWithHyphens(String text, int borderPixels, int maxWidth)
    {
        // wrap words, insert hyphens
        String[] dst = null;
        // Usable width after the border on both sides.
        int strWidth = maxWidth - (borderPixels * 2);
        char[] chars = text.toCharArray();
        int charCount = chars.length;
        Vector lines = new Vector(10);
        // Empty text still yields one empty line rather than an empty array.
        if (chars.length == 0)
        {
            lines.addElement(chars);
        }
        else
        {
            int lineStart = 0;

            StringBuffer currentLine = new StringBuffer();
            // Index of the last space on the current line where it could be broken, or -1 when
            // none has been seen yet.
            int caretPosition = -1;
            for (int i = 0; i < charCount; i++)
            {
                char ch = chars[i];
                boolean isNewLine = ch == '\n';
                boolean newLineCreated = isNewLine;

                // append the char
                if (!isNewLine)
                {
                    currentLine.append(ch);
                }
                // Width is checked only at spaces, at newlines and at the last character, so a
                // line is measured one word at a time.
                if (((ch == ' ') || (i == (charCount - 1))) || isNewLine)
                {
                    // The span runs from lineStart through i inclusive, so a trailing space counts
                    // toward the width.
                    if (measureChars(chars, lineStart, (i + 1) - lineStart) > strWidth)
                    {
                        if (caretPosition == -1)
                        {
                            // words are too long
                            if (ch == ' ')
                            {
                                currentLine.deleteCharAt(currentLine.length() - 1);
                            }
                            else
                            {
                                // A word at the end of the text or before a newline does not fit.
                                // The loop looks for a soft hyphen first; otherwise it cuts at the
                                // first position whose preceding width reaches strWidth. i is
                                // rewound so the rest starts the next line.
                                for (int c = 0; c < ((i - lineStart)); c++)
                                {
                                    if (currentLine.charAt(c) == '\u00AD')
                                    {
                                        // soft hyphen marks the preferred wrap point
                                        currentLine.setCharAt(c, '-');
                                        currentLine.delete(c + 1, (i - lineStart) + 1);
                                        i = lineStart + c;
                                        break;
                                    }
                                    if (measureChars(chars, lineStart, c) >= strWidth)
                                    {
                                        currentLine.delete(c, (i - lineStart) + 1);
                                        i = (lineStart + c) - 1;
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // split at space
                            currentLine.delete(caretPosition - lineStart, (i - lineStart) + 1);
                            // Resuming at the remembered space makes the next line start at
                            // caretPosition + 1; the delete above removed the space and everything
                            // after it from this line.
                            i = caretPosition;
                        }

                        newLineCreated = true;
                    }
                    else if ((i != (charCount - 1)) && !isNewLine)
                    {
                        // mark space for future split
                        caretPosition = i;
                    }
                    else
                    {
                        // end of line
                        newLineCreated = true;
                    }
                }

                // The characters are copied out and a new buffer is started; lineStart moves past
                // the break and the break point is forgotten.
                if (newLineCreated)
                {
                    int len = currentLine.length();
                    char[] buf = new char[len];
                    currentLine.getChars(0, len, buf, 0);
                    currentLine = new StringBuffer();
                    lines.addElement(buf);
                    lineStart = i + 1;
                    caretPosition = -1;
                }
            }
        }

        // The lines gathered in the Vector are turned into a String array in the same order.
        char[][] brokenLines = new char[lines.size()][];
        for (int i = 0; i < lines.size(); i++)
        {
            brokenLines[i] = (char[])lines.elementAt(i);
        }
        dst = new String[brokenLines.length];

        for (int i = 0; i < brokenLines.length; i++)
        {
            dst[i] = new String(brokenLines[i]);
        }
        return dst;
    }

    public static final String getString(int index)
    {
        // Ids above 1000 are translated by the racer when one exists; a translated id of 999
        // returns Racer.overrideText instead of table text.
        if ((index <= 1000) || (racer == null))
        {
        }
        else
        {
            index = racer.mapStringId(index);
            if (index == 999)
            {
                return Racer.overrideText;
            }
        }

        try
        {
            // An id past the table throws and is answered with "" by the catch below; ids that
            // loadFontData dropped have length 0 and also give "".
            int length = IsoGameCanvas.strLengths[index];
            int startingOffset = IsoGameCanvas.strOffsets[index];
            int endOffset = startingOffset + length;
            char[] dst = new char[length];
            int dstOffset = 0;
            // decode the UTF-8 bytes of the string
            while (startingOffset < endOffset)
            {
                // Decodes one-, two- and three-byte sequences. For example, C3 A9 gives (0x03 <<
                // 6) | 0x29 = 0xE9, and E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC. dst is sized
                // in bytes, so it always has room for the chars.
                int c = IsoGameCanvas.textData[startingOffset++] & 0xFF;
                if (c >= 0x80)
                {
                    if (c >= 0xE0)
                    {
                        c = ((IsoGameCanvas.textData[startingOffset++] & 0x3F) << 6) | ((c & 0xF) << 12);
                    }
                    else
                    {
                        c = (c & 0x1F) << 6;
                    }
                    c |= IsoGameCanvas.textData[startingOffset++] & 0x3F;
                }
                dst[dstOffset++] = (char)c;
            }

            String result = new String(dst, 0, dstOffset);
            // Id 97 is returned with the MIDlet-Name and MIDlet-Vendor properties and
            // versionString on separate lines before the table text.
            if (index == 97)
            {
                StringBuffer original = new StringBuffer();

                original.append(getAppProperty2("MIDlet-Name"));
                original.append("\n");

                original.append(getAppProperty2("MIDlet-Vendor"));
                original.append("\n");

                original.append(versionString);
                original.append("\n").append(result);
                return original.toString();
            }
            return result;
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    public static final int measureString(String s)
    {
        // Uses the same widths as drawChar; the scan runs from the end, which does not change the
        // sum. Unlike measureText, it keeps the charSpacing after the last glyph.
        int left = s.length();
        int width = 0;
        while (left-- > 0)
        {
            char c = s.charAt(left);
            if ((c == ' ') || (c == '\u00A0'))
            {
                width += IsoGameCanvas.font.getFrameWidth(0);
            }
            else
            {
                int charIndex = IsoGameCanvas.charSet.indexOf(c);
                if (charIndex != -1)
                {
                    width += IsoGameCanvas.font.getFrameWidth(charIndex) + IsoGameCanvas.charSpacing;
                }
            }
        }
        return width;
    }

    public static void loadSound(String[] files)
    {
        // Only files[0] is read. The array is kept in soundNames so playSound can load the clip
        // again after stopSound has dropped it.
        soundNames = files;
        String fileName = files[0];
        byte[] data = null;
        InputStream is = SlicedInputStream.openStream(fileName.getClass(), ("/" + fileName));
        if (is != null)
        {
            DataInputStream dis = null;
            try
            {
                dis = new DataInputStream(is);
                // The byte count is found by reading to EOF; reset and readFully then read the
                // bytes again into an array of exactly that size. Exceptions here are swallowed.
                int n = 0;

                // count the bytes, then rewind and read them
                boolean eof = false;
                while (!eof)
                {
                    try
                    {
                        dis.readByte();
                        n++;
                    }
                    catch (EOFException e)
                    {
                        eof = true;
                    }
                }

                data = new byte[n];
                dis.reset();
                dis.readFully(data, 0, n);
            }
            catch (Throwable e)
            {
            }
            finally
            {
                try
                {
                    dis.close();
                }
                catch (Throwable e2)
                {
                }
            }
        }

        if (data != null)
        {
            try
            {
                // Errors while creating the clip are swallowed, leaving clip as it was.
                clip = new AudioClip(3, data, 0, data.length);
            }
            catch (Exception e)
            {
            }
        }
    }

    public static final boolean playSound(int type, boolean enable)
    {
        // Only type 0 is handled; any other type returns false without touching the clip.
        if (0 == type)
        {
            // The result is true when soundEnabled is set and a clip exists or could be loaded. If
            // play throws, the message is printed and true is still returned.
            boolean ok = soundEnabled;
            if (null == clip)
            {
                loadSound(soundNames);
            }
            if (null == clip)
            {
                ok = false;
            }
            if (ok)
            {
                try
                {
                    // enable selects 255 or 0 as the first argument to play.
                    clip.play(enable ? 255 : 0, 3);
                    return ok;
                }
                catch (Exception e)
                {
                    System.out.println("Exception in play sound : " + e.getMessage());
                }
            }

            return ok;
        }
        else
        {
            return false;
        }
    }

    // Reads a PNG (prefixed by two length bytes) and replaces its PLTE chunk with the palette file's data
    public static final Image loadPalettedImage(String pngPath, String palettePath)
    {
        byte[] png;
        try
        {
            // Bytes 0 and 1 are kept free for the length, so the PNG data is stored from offset 2.
            int length = 2;
            int bufferSize = 4096;
            png = new byte[4096];
            int trailing = -1;
            DataInputStream pngStream = null;
            try
            {
                pngStream = new DataInputStream(openResource(pngPath));
                // Reading stops when trailing reaches 0. IEND sets it to 5 and the same pass
                // lowers it to 4, so exactly four more bytes, the chunk CRC, are read. A read
                // error also ends the loop through the catch, keeping what was read.
                while (trailing != 0)
                {
                    png[length] = pngStream.readByte();
                    // The buffer grows by 1024 bytes when full, except when trailing is 1, because
                    // that byte is the last one to be stored.
                    if (++length == bufferSize && trailing != 1)
                    {
                        byte[] grown = new byte[bufferSize + 1024];
                        System.arraycopy(png, 0, grown, 0, length);
                        png = grown;
                        bufferSize += 1024;
                    }
                    // after "IEND" read the four CRC bytes and stop
                    if (length > 4)
                    {
                        if (png[length - 1] == 68 && png[length - 2] == 78 && png[length - 3] == 69 && png[length - 4] == 73)
                        {
                            trailing = 5;
                        }
                    }
                    if (trailing > 0)
                    {
                        trailing--;
                    }
                }
                pngStream.close();
            }
            catch (Exception ex)
            {
                try
                {
                    pngStream.close();
                }
                catch (Exception ex2)
                {
                }
            }
            // Trims the array to the bytes actually read unless the buffer ended up exactly full.
            if (length != bufferSize)
            {
                byte[] trimmed = new byte[length];
                System.arraycopy(png, 0, trimmed, 0, length);
                png = trimmed;
            }
            // The total length, including these two header bytes, is stored little-endian; it is
            // read back below to get the PNG size.
            png[0] = (byte)(length & 0xff);
            png[1] = (byte)(length >> 8);
            System.gc();
        }
        catch (Throwable ex)
        {
            return null;
        }

        DataInputStream paletteStream = null;
        int paletteLength;
        byte[] palette;
        try
        {
            // Palette file layout: an int giving the palette length, an int that is skipped, then
            // that many palette bytes followed by four more that replace the chunk CRC.
            paletteStream = new DataInputStream(openResource(palettePath));
            paletteLength = paletteStream.readInt();
            paletteStream.readInt();
            palette = new byte[paletteLength + 4];
            for (int i = 0; i < paletteLength + 4; i++)
            {
                palette[i] = paletteStream.readByte();
            }
        }
        catch (Throwable ex)
        {
            try
            {
                paletteStream.close();
            }
            catch (Throwable ex2)
            {
            }
            return null;
        }

        try
        {
            paletteStream.close();
            int pos = 0;
            // Finds the first "PLTE" chunk type and overwrites the data and CRC that follow in
            // place. The chunk's length field is not changed, so the palette file must hold as
            // many bytes as the PNG's own palette.
            while (png[pos] != 80 || png[pos + 1] != 76 || png[pos + 2] != 84 || png[pos + 3] != 69)
            {
                pos++;
            }
            int dst = pos + 4;
            for (int i = 0; i < paletteLength; i++)
            {
                png[dst++] = palette[i];
            }
            png[dst++] = palette[paletteLength];
            png[dst++] = palette[paletteLength + 1];
            png[dst++] = palette[paletteLength + 2];
            png[dst] = palette[paletteLength + 3];
            // For example, header bytes 0x34 and 0x12 give 0x1234 - 2 = 4658 bytes of PNG starting
            // at offset 2.
            int imageLength = (png[1] << 8 & 0xff00) + (png[0] & 0xff) - 2;
            System.gc();
            return Image.createImage(png, 2, imageLength);
        }
        catch (Throwable ex)
        {
        }
        return null;
    }

    public static boolean resourceExists(String path)
    {
        // Opens the resource only to test for it, closing it at once; any error counts as absent.
        try
        {
            InputStream is = SlicedInputStream.openStream(path.getClass(), ("/" + path));
            if (is != null)
            {
                is.close();
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    public static DataInputStream openResource(String path)
    {
        // Returns null when the resource is missing or opening it fails, so callers must check or
        // handle the resulting exception.
        try
        {
            InputStream is = SlicedInputStream.openStream(path.getClass(), "/" + path);
            if (is != null)
            {
                return new DataInputStream(is);
            }
            else
            {
                return null;
            }
        }
        catch (Throwable ex)
        {
            return null;
        }
    }

    public static Image loadImage(String path)
    {
        // Collects garbage before decoding so large images have the most free heap; any failure
        // returns null.
        System.gc();

        try
        {
            return SlicedInputStream.loadImage("/" + path);
        }
        catch (Throwable ex)
        {
            return null;
        }
    }

    // loads the text table; only strings inside the ranges listed in filterIds keep their bytes
    public static final void loadFontData(String fileName, int[] filterIds)
    {
        // Clears the old table first so its memory can be reclaimed before the new buffer is
        // allocated.
        textData = null;
        strOffsets = null;
        strLengths = null;
        strCount = 0;
        int bufferSize = 4096;
        int resultLength = 0;

        System.gc();
        byte[] rawData = null;
        DataInputStream dis = openResource(fileName + ".bin");
        try
        {
            // File layout: a short range count, that many (start, end) int pairs, a short string
            // count, then for each string a short length and its bytes.
            skipRanges = new int[(dis.readShort()) * 2];
            for (int i = 0; i < skipRanges.length; i++)
            {
                skipRanges[i] = dis.readInt();
            }
            rawData = new byte[bufferSize];
            strCount = dis.readShort();
            strOffsets = new short[strCount];
            strLengths = new short[strCount];
            for (int i = 0; i < strCount; i++)
            {
                short length = dis.readShort();
                // The buffer grows by 2048 bytes whenever the next string would not fit in the
                // space left.
                if ((resultLength + length) >= bufferSize)
                {
                    bufferSize = bufferSize + 2048;
                    byte[] temp = new byte[bufferSize];
                    System.arraycopy(rawData, 0, temp, 0, resultLength);
                    rawData = temp;
                }

                boolean keep = false;
                // The offset is recorded even for dropped strings; their length is zeroed below,
                // so getString returns "" for them.
                strOffsets[i] = (short)resultLength;
                // A string is kept if its id lies in [start, end) of any range named in filterIds;
                // filter entries beyond the header's range count are ignored.
                for (int s = 0; s < filterIds.length; s++)
                {
                    int sliceId = filterIds[s];

                    if (sliceId < ((skipRanges.length / 2)))
                    {
                        int sliceStart = skipRanges[sliceId * 2];
                        int sliceEnd = skipRanges[(sliceId * 2) + 1];
                        if ((i >= sliceStart) && (i < sliceEnd))
                        {
                            keep = true;
                            break;
                        }
                    }
                }

                strLengths[i] = length;
                // Dropped strings are still read so the stream stays aligned with the next length
                // field.
                for (int k = 0; k < length; k++)
                {
                    byte b = dis.readByte();
                    if (keep)
                    {
                        rawData[resultLength++] = b;
                    }
                }
                if (!keep)
                {
                    strLengths[i] = 0;
                }
            }
        }
        catch (Throwable ex)
        {
        }
        finally
        {
            try
            {
                dis.close();
            }
            catch (Throwable ex)
            {
            }
        }
        // Copies the kept bytes into an array of exact size; after a read error, the strings read
        // so far stay usable and the rest read as empty.
        textData = new byte[resultLength];
        if (rawData != null)
            System.arraycopy(rawData, 0, textData, 0, resultLength);
    }

    public final void run()
    {
        // Runs once on the game thread, in order: network setup, settings, language, string table,
        // font, Racer and sound. The frame loop after that never returns; state 6 ends the app
        // through destroyApp.
        NetworkTask.initFromApp(app);
        setFullScreenMode(true);
        setScreenState(8);
        showLoadProgress(0);
        GameState.initialize();
        clockRunning = true;
        String version = ((MIDlet)app).getAppProperty("MIDlet-Version");
        if (version != null)
        {
            versionString = version.trim();
        }
        cheatsOn = getBooleanProperty("CheatsOn", true);
        hasRepeatEvents = hasRepeatEvents();

        // centerX and centerY come from the measured canvas size; FORCEDSCREENWIDTH and
        // FORCEDSCREENHEIGHT then replace only screenW and screenH.
        screenW = getWidth();
        screenH = getHeight();
        centerX = screenW >> 1;
        centerY = screenH >> 1;

        String deviceW = ((MIDlet)app).getAppProperty("FORCEDSCREENWIDTH");
        if (deviceW != null)
        {
            screenW = Integer.parseInt(deviceW.trim());
        }

        splashImage = loadImage(splashNames[0]);
        String deviceH = ((MIDlet)app).getAppProperty("FORCEDSCREENHEIGHT");
        if (deviceH != null)
        {
            screenH = Integer.parseInt(deviceH.trim());
        }
        catalogUrl = ((MIDlet)app).getAppProperty("UNITYGAMECATALOGURL");
        demoMode = getBooleanProperty("UNITYDEMOMODE", false);
        languageCode = null;

        MathUtil.init();

        boolean loaded;
        try
        {
            if (recordStore == null)
            {
                // Opened without create, so the first run throws here, leaving loaded false;
                // saveGame later creates the store.
                recordStore = RecordStore.openRecordStore("ISOGAME", false);
            }
            if (recordStore != null)
            {
                // The field order here must match saveGame exactly; record 1 is the only record
                // used.
                byte[] data = recordStore.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

                soundEnabled = dis.readBoolean();
                byte tmp;
                byte tmp2;

                tmp = dis.readByte();
                tmp2 = dis.readByte();
                // A zero byte in either position means no language was saved.
                if ((tmp == 0) || (tmp2 == 0))
                {
                    languageCode = null;
                }
                else
                {
                    languageCode = "" + ((char)tmp) + ((char)tmp2);
                }

                GameState.savedProgress = dis.readInt();
                // Null player entries are skipped both here and in saveGame, so the record's size
                // depends on which players exist.
                for (int j = 0; j < GameState.players.length; j++)
                {
                    if (GameState.players[j] != null)
                    {
                        GameState.players[j].unlocked = dis.readBoolean();
                    }
                }
                GameState.highScore = dis.readInt();
                GameState.totalScore = dis.readInt();
                GameState.bestTime = dis.readInt();
                GameState.totalTime = dis.readInt();
                GameState.playCount = dis.readInt();
                GameState.winCount = dis.readInt();

                GameState.lastLevel = dis.readInt();
                // -1 means there is no last level, and savedLevel keeps its value.
                if (GameState.lastLevel != -1)
                {
                    savedLevel = GameState.lastLevel;
                }

                for (int i3 = 0; i3 < GameState.records.length; i3++)
                {
                    GameState.records[i3].unlocked = dis.readBoolean();
                    GameState.records[i3].bestValue = dis.readInt();
                }
                GameState.selectedCar = dis.readInt();

                GameState.selectedTrack = dis.readInt();

                for (int k = 0; k < Racer.savedFlags.length; k++)
                {
                    Racer.savedFlags[k] = dis.readBoolean();
                }

                soundOn = dis.readBoolean();

                NetworkTask.candidateScore = dis.readInt();
                NetworkTask.retryPending = dis.readBoolean();
                NetworkTask.lastScore = dis.readInt();

                dis.close();
                recordStore.closeRecordStore();
                recordStore = null;
                System.gc();
                loaded = true;
            }
            else
            {
                loaded = false;
            }
        }
        catch (Exception ex)
        {
            loaded = false;
        }

        showLoadProgress(20);
        // Without an operator, or with operator code 2, the UNITYFORCELANGUAGE property takes
        // priority, then the saved language, then English with langDefaulted set. Other operator
        // codes fix English.
        if (!NetworkTask.hasOperator || NetworkTask.operatorCode == 2)
        {
            String lang = ((MIDlet)app).getAppProperty("UNITYFORCELANGUAGE");
            if (lang == null)
            {
                langAuto = true;
                if (languageCode == null)
                {
                    languageCode = "EN";
                    langDefaulted = true;
                }
            }
            else
            {
                languageCode = lang;
            }
        }
        else
        {
            // operator build: fixed language
            langDefaulted = false;
            languageCode = "EN";
            langAuto = false;
        }

        NetworkTask.setup(app, languageCode);
        showLoadProgress(40);
        // The menu subset of strings is needed before the font and Racer are set up.
        loadFontData(languageCode, fontIds);

        // LOAD MAIN FONT
        SpriteSheet result;
        try
        {
            // Builds the glyph sheet; an error leaves menuFont null.
            SpriteSheet spr = new SpriteSheet();
            spr.image = loadImage("menufont.png");
            spr.loadData("menufont.dat");
            spr.setPivot(spr.computeOffsetX(0, 0, false), spr.computeOffsetY(0, 0));
            spr.animated = false;
            result = spr;
        }
        catch (Throwable t)
        {
            result = null;
        }
        menuFont = result;
        showLoadProgress(60);
        SpriteSheet f = menuFont;
        // Glyph order of the font sheet: drawChar uses the position in this string as the frame
        // number, so this order must match the sheet.
        charSet = "0123456789'\",()/\\?\u00BF.:!\u00A1+-#%$@\u00A9\u00BA"
                  + "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00DF"
                  + "\u00C2\u00CA\u00CE\u00D4\u00DB\u00C1\u00C9\u00CD\u00D3\u00DA"
                  + "\u00C0\u00C8\u00CC\u00D2\u00D9\u00C4\u00CB\u00CF\u00D6\u00DC"
                  + "\u00D1\u00C7\u00E7"
                  + "abcdefghijklmnopqrstuvwxyz\u00E2\u00EA\u00EE\u00F4"
                  + "\u00FB\u00E1\u00E9\u00ED\u00F3\u00FA\u00E0\u00E8"
                  + "\u00EC\u00F2\u00F9\u00E4\u00EB\u00EF\u00F6\u00FC\u00F1"
                  + "_;\u00AB\u00BB\u201E\u00AE\u2019\u201D\u00A3&\u20AC\u201C";

        font = f;
        charSpacing = 1;
        // All text layout spaces lines by lineHeight + 3, taken from the height of glyph frame 0.
        lineHeight = f.getFrameHeight(0);

        racer = new Racer();

        showLoadProgress(80);

        racer.init();

        loadSound(new String[]
                  {
                      "title"
                  });
        showLoadProgress(100);
        // A first run with a saved or forced language writes an initial record, then shows the
        // splashes; a defaulted language skips the splashes and opens Racer screen 11.
        if (!langDefaulted)
        {
            if (!loaded)
            {
                saveGame();
            }
            setScreenState(7);
        }
        else
        {
            setScreenState(1);
            racer.openScreen(11);
        }

        messageTimer = 0;
        messageLines = null;
        pointerSlot = -1;
        particleSheet = new SpriteSheet();
        particleSheet.load("particles.ani", "particles.png", "particles.dat");
        particleSheet.setPivot(particleSheet.frameWidth / 2, particleSheet.frameHeight / 2);
        GameState.setParticles(particleSheet);
        // Baseline row for the soft-key texts, 2 pixels above the last text line of the screen.
        bottomY = screenH - lineHeight - 2;
        while (true)
        {
            long curTime = GameClock.now();
            // cheat entry: '#' followed by four digits
            int pos = keyBufferPos;
            // A '#' (35) in the oldest slot means the four later entries, read with wrap-around,
            // should be digits. For example, keys # 6 7 3 6 leave [35,54,55,51,54] with pos 0,
            // giving 6736.
            if (keyBuffer[pos] == 35)
            {
                int potentialCheatValue = 0;
                int base = pos;
                boolean valid = true;
                for (int i = 1; i < 5; i++)
                {
                    // When the index would reach 5, base moves back by 5 so reading wraps to the
                    // front; with pos 2, i values 3 and 4 read slots 0 and 1.
                    if (base + i == 5) base -= 5;
                    int value = keyBuffer[base + i] - 48;
                    if (value > 9 || value < 0)
                    {
                        valid = false;
                        break;
                    }
                    potentialCheatValue *= 10;
                    potentialCheatValue += value;
                }
                if (valid)
                {
                    // 2005 toggles the FPS counter whatever cheatsOn says. The other values act
                    // only when the CheatsOn property allows, and each valid value is then also
                    // passed to the current GameState.
                    if (potentialCheatValue == 2005) showFps = !showFps;
                    if (cheatsOn == true)
                    {
                        if (potentialCheatValue == 6736)
                        {
                            Racer.cheatUnlocked = true;
                            GameState.unlockAll();
                        }
                        if (potentialCheatValue == 9473)
                        {
                            NetworkTask.clearRecordStore();
                        }
                        if (potentialCheatValue == 2277)
                        {
                            GameState.cheatNextLevel();
                        }
                        if (potentialCheatValue == 2274)
                        {
                            GameState.cheatPreviousLevel();
                        }
                        if (potentialCheatValue == 7668)
                        {
                            score += 1000;
                        }
                        if (potentialCheatValue == 9376)
                        {
                            score = 0;
                        }
                        if (gameState != null)
                        {
                            gameState.onCheat(potentialCheatValue);
                        }
                    }
                }
                // Clearing the '#' keeps the same sequence from firing again on the next frame.
                keyBuffer[pos] = 0;
            }
            switch (screenState)
            {
                case 7:
                    // Each splash stays 3000 ms of gameTime and the third one 10000 ms. Any key
                    // press skips ahead and is consumed. Because splashIndex starts at -1, the
                    // first splash appears on the first frame.
                    int wait = 3000;
                    if (splashIndex != 2) wait = 3000;
                    else wait = 10000;
                    boolean detectKey = false;
                    for (int i = 0; i < keyPressedFlags.length; i++)
                    {
                        if (keyPressedFlags[i] == true)
                        {
                            detectKey = true;
                            keyPressedFlags[i] = false;
                        }
                    }
                    if (detectKey == true || (splashIndex == -1 || (splashStart != -1 && (int)gameTime - splashStart > wait)))
                    {
                        splashIndex++;
                        // After the third splash, both images are freed and control passes to
                        // Racer screen 1.
                        if (splashIndex == 3)
                        {
                            splashImage = null;
                            overlayImage = null;
                            System.gc();
                            setScreenState(1);
                            racer.openScreen(1);
                        }
                        else
                        {
                            splashImage = loadImage(splashNames[splashIndex]);
                            Image g = null;
                            if (splashIndex == 2) g = loadImage("logo.png");
                            overlayImage = g;
                            splashStart = (int)gameTime;
                        }
                        break;
                    }

                    break;
                case 0:
                    // pauseRequested comes from hideNotify; it stops sound, pauses the game and
                    // opens Racer screen 4 through openLoadingScreen.
                    if (pauseRequested)
                    {
                        stopSound();
                        gameState.pause();
                        openLoadingScreen(4);
                    }
                    else
                    {
                        gameState.update();
                        gameState.animate();
                    }

                    break;
                case 1:
                    racer.update();
                    break;
                case 6:
                    stopSound();
                    app.destroyApp(true);
                    break;
            }
            // State 2 lasts one frame: it resets the load phase, moves to 3 and swaps in the
            // fontIdsAlt string subset.
            if (screenState == 2)
            {
                gameState.loadPhase = 0;
                setScreenState(3);
                loadFontData(languageCode, fontIdsAlt);
            }

            // The first loading frame releases the Racer. loadNext is then called once per frame
            // until it reports done, which leads to state 4 with HUD id 34 if showResult is set,
            // otherwise to gameplay. A pause during loading opens Racer screen 5 and sets
            // exitRequested.
            if (screenState == 3)
            {
                if (racer != null)
                {
                    racer.release();
                    racer = null;
                    System.gc();
                }
                if (pauseRequested == false)
                {
                    boolean levelLoaded = gameState.loadNext();
                    if (levelLoaded)
                    {
                        if (showResult)
                        {
                            setScreenState(4);
                            setHudTextIds(34, 1000);
                        }
                        else
                        {
                            setScreenState(0);
                        }
                    }
                }
                else
                {
                    stopSound();
                    openLoadingScreen(5);
                    exitRequested = true;
                }
            }
            if (screenState == 4)
            {
                // Waits for logical key 1, then resumes the level in gameplay.
                if (consumeKeyPress(1))
                {
                    setScreenState(0);
                    GameState.resumeLevel();
                }
            }
            if (screenState == 5)
            {
                transitioning = false;
                // The game state is dropped after unloading. When unloadLevel returns true, the
                // menus are rebuilt with the menu string subset and pendingScreen is opened.
                boolean cancelled = gameState.unloadLevel();
                gameState = null;
                if (cancelled)
                {
                    setScreenState(1);
                    racer = new Racer();
                    racer.init();
                    loadFontData(languageCode, fontIds);
                    racer.openScreen(pendingScreen);
                }
            }

            // clear released keys
            for (int i = 0; i < keyPressedFlags.length; i++)
            {
                // Done after the frame's logic, so a key pressed and released between two frames
                // is still seen once before its flags are cleared.
                if (keyReleasedFlags[i] == true)
                {
                    keyReleasedFlags[i] = false;
                    keyPressedFlags[i] = false;
                    keyRepeatFlags[i] = false;
                }
            }
            repaint();
            // serviceRepaints makes paint run before the frame continues, so drawing always sees
            // the state this frame just set.
            serviceRepaints();
            frameCount = frameCount + 1;
            int time2 = (int)(elapsedMs - fpsWindowStart);
            if (time2 > 1000)
            {
                // Frames in the window divided by its length; for example, 55 frames over 1100 ms
                // gives 50.
                fpsValue = ((frameCount - fpsWindowFrames) * 1000) / time2;
                fpsWindowStart = elapsedMs;
                fpsWindowFrames = frameCount;
            }

            // Sleeps for whatever remains of a 20 ms budget, capping the loop at about 50 frames
            // per second.
            long sleeptime = 20 - (GameClock.now() - curTime);
            if (sleeptime > 0)
            {
                try
                {
                    Thread.sleep(sleeptime);
                }
                catch (InterruptedException ie)
                {
                }
            }

            if (lastFrameMillis != 0)
            {
                // Real time since the end of the previous frame. elapsedMs takes it uncapped, but
                // gameTime gains at most 200 ms per frame and nothing while clockRunning is false.
                frameDelta = GameClock.now() - lastFrameMillis;
            }
            elapsedMs += frameDelta;
            if (frameDelta > 200)
            {
                frameDelta = 200;
            }
            if (clockRunning == true)
            {
                gameTime += frameDelta;
            }
            lastFrameMillis = GameClock.now();
        }
    }

    public static String formatTime(int millis, boolean showMinutes, boolean showHundredths)
    {
        String result = "";
        // For example, 83456 ms gives hundredths 45, 83 seconds and 1 minute: "01:23:45" with both
        // flags, or "23" with neither, because seconds wrap at 60 even when minutes are hidden.
        // millis * 100 is computed in int, so inputs must stay below about 21.4 million.
        int hundredths = millis * 100 / 1000 % 100;
        int totalSeconds = millis / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        if (showMinutes)
        {
            if (minutes < 10)
            {
                result = "" + "0";
            }
            result = result + minutes + ":";
        }
        if (seconds < 10)
        {
            result = result + "0";
        }
        String withSeconds = result + seconds;
        if (showHundredths)
        {
            String full = withSeconds + ":";
            if (hundredths < 10)
            {
                full = full + "0";
            }
            return full + hundredths;
        }
        return withSeconds;
    }

    public void commandAction(Command c, Displayable d)
    {
    }

    public static int[] randomPermutation(int count, boolean shuffle)
    {
        // Starts from the identity; with shuffle set it applies count swaps of two positions
        // picked by MathUtil.random. Only swaps are used, so the result is still a permutation of
        // 0 to count - 1.
        int[] mapping = new int[count];
        for (int i = 0; i < mapping.length; i++)
        {
            mapping[i] = i;
        }
        if (shuffle)
        {
            int i = 0;
            while (i < mapping.length)
            {
                int destination = MathUtil.random(mapping.length);
                int destination2 = MathUtil.random(mapping.length);
                int tmp = mapping[destination];
                i++;
                mapping[destination] = mapping[destination2];
                mapping[destination2] = tmp;
            }
        }
        return mapping;
    }

    public final void saveGame()
    {
        // Writes the same fields in the same order as run reads them. Record 1 is added on the
        // first save and overwritten after that. The store is closed and released in every case,
        // and errors other than a full store are swallowed.
        try
        {
            if (recordStore == null)
            {
                recordStore = RecordStore.openRecordStore("ISOGAME", true);
            }
            if (recordStore != null)
            {
                ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(outBuffer);
                o.writeBoolean(soundEnabled);

                // Zero bytes stand for no language, matching the check in run.
                char code1 = (char)0;
                char code2 = (char)0;
                if ((languageCode != null) && (languageCode.length() >= 2))
                {
                    code1 = languageCode.charAt(0);
                    code2 = languageCode.charAt(1);
                }
                o.writeByte(code1);
                o.writeByte(code2);
                o.writeInt(GameState.savedProgress);
                for (int k = 0; k < GameState.players.length; k++)
                {
                    if (GameState.players[k] != null)
                    {
                        o.writeBoolean(GameState.players[k].unlocked);
                    }
                }
                o.writeInt(GameState.highScore);
                o.writeInt(GameState.totalScore);
                o.writeInt(GameState.bestTime);
                o.writeInt(GameState.totalTime);
                o.writeInt(GameState.playCount);
                o.writeInt(GameState.winCount);
                o.writeInt(GameState.lastLevel);
                for (int k = 0; k < GameState.records.length; k++)
                {
                    o.writeBoolean(GameState.records[k].unlocked);
                    o.writeInt(GameState.records[k].bestValue);
                }
                o.writeInt(GameState.selectedCar);

                o.writeInt(GameState.selectedTrack);

                for (int k = 0; k < Racer.savedFlags.length; k++)
                {
                    o.writeBoolean(Racer.savedFlags[k]);
                }

                o.writeBoolean(soundOn);
                o.writeInt(NetworkTask.candidateScore);
                o.writeBoolean(NetworkTask.retryPending);
                o.writeInt(NetworkTask.lastScore);

                o.flush();
                byte[] data = outBuffer.toByteArray();
                o.close();

                if (recordStore.getNumRecords() == 0)
                {
                    recordStore.addRecord(data, 0, data.length);
                }
                else
                {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            }
            recordStore.closeRecordStore();
            recordStore = null;
        }
        catch (RecordStoreFullException ex)
        {
            // Only the first full-store failure sets saveDisabled; later ones just increase the
            // count.
            if (saveFailures++ == 0)
            {
                saveDisabled = true;
            }
        }
        catch (Throwable ex)
        {
        }
        finally
        {
            if (recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (Throwable ex2)
                {
                }
            }
            recordStore = null;
            System.gc();
        }
    }

    public static boolean getBooleanProperty(String name, boolean defaultValue)
    {
        // Values Y or y give true and N or n give false, ignoring surrounding spaces; a missing or
        // other value keeps the default.
        String prop = ((MIDlet)app).getAppProperty(name);

        if (prop != null)
        {
            prop = prop.trim();
            if (prop.equals("Y") || prop.equals("y"))
            {
                defaultValue = true;
            }
            if (prop.equals("N") || prop.equals("n"))
            {
                defaultValue = false;
            }
        }
        return defaultValue;
    }

    public static String getAppProperty2(String name)
    {
        // Returns null when the application descriptor does not define the property.
        String property = ((MIDlet)app).getAppProperty(name);
        return property;
    }

    public final void startGameLoop()
    {
        // Starts the loop thread once; later calls do nothing while gameThread is set.
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public IsoGameCanvas(Display display, FF42D app, boolean bla)
    {
        // this() goes through the four-boolean, two-boolean and one-boolean constructors to the
        // three-boolean one, which starts the GameClock thread before these fields are set.
        this();
        fpsValue = 0;
        elapsedMs = 0L;
        fpsWindowStart = 0L;
        fpsWindowFrames = 0;
        splashNames = new String[] {"splash1.png", "splash2.png", "splash3.png"};
        splashColors = new int[] {0xFFFFFF, 0xFFFFFF, 0x000000};
        splashStart = -1;
        keyBuffer = new int[5];
        keyBufferPos = 0;

        // The static fields are shared, so the most recently built canvas becomes instance and
        // receives all static state.
        instance = this;

        IsoGameCanvas.app = app;

        keyTable = IsoGameCanvas.keyMap;

        IsoGameCanvas.keyIdxA = 3;
        IsoGameCanvas.keyIdxB = 6;
        IsoGameCanvas.keyIdxC = 5;
        // The flag arrays have keyTable.length / 2 = 12 entries, one per map pair, though mapKey
        // yields only indices 0 to 7.
        keyDownTime = new long[IsoGameCanvas.keyTable.length / 2];
        keyPressedFlags = new boolean[IsoGameCanvas.keyTable.length / 2];
        keyReleasedFlags = new boolean[IsoGameCanvas.keyTable.length / 2];
        keyRepeatFlags = new boolean[IsoGameCanvas.keyTable.length / 2];

        display.setCurrent(this);
    }

    public IsoGameCanvas(boolean loadResources, boolean createFonts, boolean loadMenus)
    {
        // Every constructor chain ends here. clockThread is still null at this point, so each
        // canvas built starts its own GameClock thread at priority 10, the highest Java thread
        // priority.
        super();

        if (clockThread == null)
        {
            GameClock clock = new GameClock(this);
            clockThread = new Thread(clock);
            clockThread.setPriority(10);
            clockThread.start();
        }
    }

    public static void closeMenu(int screen)
    {
        // Leaves the menus for the given screen: the clock restarts, the Racer is released and
        // dropped, and gameplay (0) is told to resume.
        pauseRequested = false;
        clockRunning = true;
        setScreenState(screen);
        if (racer != null)
        {
            racer.release();
        }
        if (screen == 0)
        {
            gameState.onResume();
        }
        racer = null;
        System.gc();
        transitioning = false;
    }

    public static boolean isKeyActive(int k)
    {
        return peekKey(k);
    }

    public static void openLoadingScreen(int targetScreen)
    {
        // Stops the clock and sets transitioning so showNotify will not restart it until
        // closeMenu, then shows the requested Racer screen.
        clockRunning = false;
        transitioning = true;
        pauseRequested = false;

        racer = new Racer();
        IsoGameCanvas.setScreenState(1);

        racer.openScreen(targetScreen);
        return;
    }

    public static final void stopSound()
    {
        try
        {
            if (null != clip)
            {
                clip.stop();
            }
        }
        catch (Throwable t)
        {
        }
        // The clip is dropped even if stop fails, so the next playSound reloads it from
        // soundNames.
        clip = null;

        return;
    }

    public static void showPopup(int count)
    {
        // count is the number of gameTime milliseconds the popup stays.
        popupTimer = ((int)gameTime) + count;
    }

    public static void setLoadProgress(int progress)
    {
        // Unlike showLoadProgress, this only stores the value; it shows up at the next repaint.
        loadProgress = progress;
        System.gc();
    }

    public static int getScore()
    {
        return score;
    }

    public static void drawHudText(Graphics g)
    {
        // The left text starts 2 pixels from the left edge and the right text ends 2 pixels from
        // the right edge, both on row bottomY.
        if (hudLeftId != 1000)
        {
            drawText(g, getString(hudLeftId), 2, bottomY);
        }

        if (hudRightId != 1000)
        {
            String s = getString(hudRightId);
            drawText(g, s, (screenW - measureString(s)) - 2, bottomY);
        }
    }

    public static void setMessagePinned(boolean pinned)
    {
        messagePinned = pinned;
    }

    public static void initSlots()
    {
        // Four slots; kind -1 marks a free slot for allocSlot, and the other arrays hold each
        // slot's data.
        slotKind = new int[4];
        slotSub = new int[4];
        slotSprite = new SpriteSheet[4];
        slotA = new int[4];
        slotB = new int[4];
        slotC = new int[4];
        slotD = new int[4];
        slotE = new int[4];
        slotPath = new int[4][];
        slotPath2 = new int[4][];
        slotPath3 = new int[4][];
        for (int i3 = 0; i3 < 4; i3++)
        {
            slotKind[i3] = -1;
            slotSub[i3] = -1;
            slotSprite[i3] = null;
            slotA[i3] = 0;
            slotB[i3] = 0;
            slotC[i3] = 0;
            slotD[i3] = 0;
            slotE[i3] = 0;
            slotPath[i3] = null;
            slotPath2[i3] = null;
            slotPath3[i3] = null;
        }
    }

    public static void copySlot(int target)
    {
        // The target is briefly marked free so findSlot finds another slot of the same kind, or a
        // kind-0 slot, or slot 0. Its kind and sub are then restored and the rest is shared from
        // that slot.
        int prevKind = slotKind[target];
        int prevSub = slotSub[target];
        slotKind[target] = -1;
        slotSub[target] = -1;
        int src = findSlot(prevKind);
        slotKind[target] = prevKind;
        slotSub[target] = prevSub;
        slotSprite[target] = slotSprite[src];
        slotA[target] = slotA[src];
        slotB[target] = slotB[src];
        slotC[target] = slotC[src];
        slotD[target] = slotD[src];
        slotE[target] = slotE[src];
        slotPath[target] = slotPath[src];
        slotPath2[target] = slotPath2[src];
        slotPath3[target] = slotPath3[src];
    }

    public static void clearSlots()
    {
        // Drops the slot arrays; slot lookups fail on null until initSlots runs again.
        slotKind = null;
        slotSub = null;
        slotSprite = null;
        slotA = null;
        slotB = null;
        slotD = null;
        slotE = null;
        int[][] none = (int[][])null;
        slotPath = none;
        slotPath2 = none;
        slotPath3 = none;
    }

    public static int findSlot(int kind)
    {
        // Kind 6 is looked up as kind 1. Lookup order is an exact kind match, then the first
        // kind-0 slot, then slot 0.
        if (kind == 6)
        {
            kind = 1;
        }
        for (int i = 0; i < 4; i++)
        {
            if (slotKind[i] == kind)
            {
                return i;
            }
        }
        for (int i = 0; i < 4; i++)
        {
            if (slotKind[i] == 0)
            {
                return i;
            }
        }
        return 0;
    }

    public static int checkScreenAccess(int screen)
    {
        // Records the request and clears screenRequestHandled. The requested screen is returned
        // unless an operator code is set, Racer.unlocked is false and score exceeds
        // NetworkTask.lastScore; then 56 is returned, or 561 when purchasing is disabled.
        lastScreenRequest = screen;
        screenRequestHandled = false;
        boolean locked;
        if (NetworkTask.operatorCode != 0 && !Racer.unlocked && score > NetworkTask.lastScore)
        {
            locked = true;
        }
        else
        {
            locked = false;
        }
        if (locked)
        {
            if (!NetworkTask.purchaseEnabled)
            {
                return 561;
            }
            return 56;
        }
        return screen;
    }

    public static final int getGameTime()
    {
        return (int)gameTime;
    }

    public static void updateMessageTimers()
    {
        // A deadline that has passed clears the message, its lines and its icon, unless the
        // message is pinned; the popup deadline is cleared the same way.
        if ((messageTimer != 0) && !IsoGameCanvas.messagePinned)
        {
            if (messageTimer < (int)gameTime)
            {
                messageTimer = 0;
                messageLines = null;
                pointerSlot = -1;
            }
        }
        if (popupTimer != 0)
        {
            if (popupTimer < (int)gameTime)
            {
                popupTimer = 0;
            }
        }
    }

    public static int findSlotIndex(int kind, int sub)
    {
        // Needs both kind and sub to match; returns -1 when no slot does.
        for (int i3 = 0; i3 < 4; i3++)
        {
            if (slotKind[i3] == kind)
            {
                if (slotSub[i3] == sub)
                {
                    return i3;
                }
            }
        }
        return -1;
    }

    public static int allocSlot(int kind, int sub)
    {
        // Takes the first free slot; returns -1 when all four are taken, leaving them unchanged.
        for (int i2 = 0; i2 < 4; i2++)
        {
            if (slotKind[i2] == -1)
            {
                slotKind[i2] = kind;
                slotSub[i2] = sub;
                return i2;
            }
        }
        return -1;
    }

    public static final int getFrameDelta()
    {
        return (int)frameDelta;
    }

    public static final int getElapsedMillis()
    {
        // Real time since the class loaded, unaffected by clockRunning.
        return (int)(GameClock.now() - startMillis);
    }

    public static final int getFrameCount()
    {
        return frameCount;
    }

    public void hideNotify()
    {
        // When the canvas is hidden, gameplay and level loading ask for a pause, which run handles
        // on its next frame; the clock stops in every state.
        if (screenState == 0 || screenState == 3)
        {
            pauseRequested = true;
        }

        clockRunning = false;
    }

    public void showNotify()
    {
        // The clock restarts unless a menu transition is in progress. Key flags are cleared so
        // keys pressed while hidden do not act.
        if (!transitioning)
        {
            clockRunning = true;
        }
        clearKeyFlags();
    }

    public final void onHide()
    {
        hideNotify();
    }

    public final void onShow()
    {
        showNotify();
    }

    public static final void setClockRunning(boolean running)
    {
        clockRunning = running;
    }

    public static void startTypewriter(String toTypewrite, int tx, int ty, int width)
    {
        // Six leading spaces leave a gap between the end of the text and its repeat when the line
        // wraps around.
        typewriterText = "      " + toTypewrite;
        if (typewriterText != null)
        {
            typewriterX = tx;
            typewriterY = ty;
            typewriterW = width;
            typewriterPos = 0;
            typewriterTick = (int)gameTime;
        }
    }

    public static void advanceTypewriter()
    {
        // For example, 1300 ms after the start the window begins at character 6. Once it passes
        // the end it returns to 0 and the start tick resets.
        int delta = (int)gameTime - typewriterTick;
        // one character every 200 ms
        typewriterPos = delta / 200;
        if (typewriterPos >= typewriterText.length())
        {
            typewriterPos = 0;
            typewriterTick = (int)gameTime;
        }
    }

    public static void clearTypewriter()
    {
        typewriterPos = 0;
        typewriterTick = 0;
        typewriterText = null;
    }

    public static void resetMessage()
    {
        scrollLine = 0;
        messageTimer = 0;
        messageLines = null;
        pointerSlot = -1;
        messagePinned = false;
    }

    public static void showWrappedMessage(String text, int x, int y, int width, int duration)
    {
        // The box has 5 pixels of padding. For 3 lines with lineHeight 10, boxH is 3 * 13 - 3 + 10
        // = 46.
        messageLines = wrapTextWithHyphens(text, x, x + width);
        if (messageLines != null)
        {
            boxX = x - 5;
            boxW = width + 10;
            boxY = y - 5;

            textX = x;
            textY = y;
            textW = width;
            boxH = ((messageLines.length * (lineHeight + 3)) - 3) + 10;
            messageTimer = ((int)gameTime) + duration;

            scrollLine = 0;
        }
    }

    public static void showCenteredMessage(String text, int cx, int cy, int width, int duration)
    {
        // Centres both ways: x is half the width left of cx, and the text block starts half its
        // height above cy.
        int x = cx - (width >> 1);
        messageLines = wrapTextWithHyphens(text, x, x + width);
        if (messageLines != null)
        {
            int totalH = (messageLines.length * (lineHeight + 3)) - 3;
            boxX = x - 5;
            int y = cy - (totalH >> 1);
            boxY = y - 5;
            boxW = width + 10;
            boxH = totalH + 10;
            textX = x;
            textY = y;
            textW = width;
            messageTimer = ((int)gameTime) + duration;

            scrollLine = 0;
        }
    }

    public static void showMessageBox(String text, int boxX, int boxY, int boxW, int boxH, int textX, int textY, int width, int duration)
    {
        // The text is wrapped to width alone. Text offsets are relative to the box, and the box
        // grows to fit the text if the given height is too small.
        messageLines = wrapTextWithHyphens(text, 0, width);
        if (messageLines != null)
        {
            IsoGameCanvas.boxX = boxX - 5;
            IsoGameCanvas.boxY = boxY - 5;
            IsoGameCanvas.boxW = boxW + 10;
            IsoGameCanvas.boxH = boxH + 10;
            IsoGameCanvas.textX = boxX + textX;
            IsoGameCanvas.textY = boxY + textY;
            IsoGameCanvas.textW = width;
            int newH = textY + ((messageLines.length * (lineHeight + 3)) - 3) + 10;
            if (newH > IsoGameCanvas.boxH)
            {
                IsoGameCanvas.boxH = newH;
            }
            IsoGameCanvas.messageTimer = (int)gameTime + duration;
        }
    }

    public static void setPointer(int sprite, int x, int y)
    {
        pointerSlot = sprite;
        // x and y are relative to the box's inner corner, and half the sheet's frame size is added
        // to give the drawing point.
        int mX = (boxX + 5) + x;
        int mY = (boxY + 5) + y;

        pointerX = mX + (Racer.iconSprites.frameWidth / 2);
        pointerY = mY + (Racer.iconSprites.frameHeight / 2);
        // If the icon's bottom plus 10 pixels passes the box height, the box grows to that size
        // and the text moves down by half the growth.
        int maxY = (y + Racer.iconSprites.getFrameHeight(sprite)) + 10;

        if (maxY > boxH)
        {
            textY = (maxY - boxH) / 2 + textY;
            boxH = maxY;
        }
        scrollLine = 0;
    }

    public static void drawMessage(Graphics g)
    {
        // Drawn while the deadline is set or the message is pinned: a white 2-pixel frame, a black
        // inside, the optional icon, then each line centred within textW.
        if ((messageTimer != 0) || messagePinned)
        {
            messageTimer -= 0;
            scrollable = false;
            if (messageLines != null)
            {
                g.setColor(0xFFFFFF);
                g.fillRect(boxX, (boxY - 0) + 0, boxW, boxH + 0);
                g.setColor(0x000000);
                g.fillRect(boxX + 2, (((boxY + 2) - 0) + 0), (boxW - 4) - 0, (boxH - 4) + 0);

                if ((Racer.iconSprites != null) && (pointerSlot >= 0))
                {
                    Racer.iconSprites.drawFrame(g, pointerSlot, pointerX, pointerY - 0, false);
                }
                int maxLen = 100;
                int maxLines = 98;
                int lineY = 0 + (textY - 0);
                // Scrolling turns on only above 100 lines: after an indicator row, 98 lines from
                // scrollLine are shown, and lineTotal and scrollable tell the caller that
                // scrolling is possible.
                if (messageLines.length > maxLen)
                {
                    lineTotal = messageLines.length;

                    scrollable = true;

                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, screenW, 2);
                    g.fillRect(0, screenH - 2, screenW, 2);
                    Racer.drawScrollIndicator(g, lineY + 6, screenH - 12, screenW / 2);
                    lineY += lineHeight + 3;
                }

                for (int i = scrollLine; (i < messageLines.length) && ((i < (maxLines + scrollLine)) || !scrollable); i++)
                {
                    int lineX = textX + ((textW - measureString(messageLines[i])) >> 1);
                    drawText(g, messageLines[i], lineX, lineY);
                    lineY += lineHeight + 3;
                }
            }
        }
    }

    public static void drawTypewriter(Graphics g)
    {
        if (typewriterText != null)
        {
            int newW = 0;
            char[] chars = typewriterText.toCharArray();
            int len = 0;

            // Takes the longest run from typewriterPos that fits typewriterW, giving a marquee
            // that moves with advanceTypewriter.
            for (int j = typewriterPos; j <= typewriterText.length(); j++)
            {
                newW = measureChars(chars, typewriterPos, j - typewriterPos);
                if (newW > typewriterW)
                {
                    break;
                }
                len = j - typewriterPos;
            }
            if (len > 0)
            {
                drawText(g, new String(chars, typewriterPos, len), typewriterX, typewriterY);
            }
            // wrap around: fill the remaining width from the start of the text
            int affedLen = 0;
            // Any width left over is filled from the start of the text, so the line wraps around
            // seamlessly.
            if (newW < typewriterW)
            {
                for (int k = 0; k <= typewriterText.length(); k++)
                {
                    int newLen = measureChars(chars, 0, k);
                    if ((newLen + newW) > typewriterW)
                    {
                        break;
                    }
                    affedLen = k;
                }
                if (affedLen > 0)
                {
                    drawText(g, new String(chars, 0, affedLen), typewriterX + newW, typewriterY);
                }
            }
        }
    }

    // text width without the spacing after the last character
    public static int measureText(String text)
    {
        int i2 = 0;
        for (int i3 = 0; i3 < text.length(); i3++)
        {
            int i4 = drawChar(null, text.charAt(i3), 0, 0);
            i2 += i4;
        }
        // Returns -charSpacing for empty text.
        return i2 - IsoGameCanvas.charSpacing;
    }

    public static void setScreenState(int newState)
    {
        // Only gameplay gets soft-key labels, taken from GameState; every other state clears both
        // HUD ids to 1000.
        int newRight = 1000;
        int newLeft = 1000;
        if (newState == 0)
        {
            newLeft = GameState.getLeftSoftkeyId();
            newRight = GameState.getRightSoftkeyId();
        }
        screenState = newState;

        setHudTextIds(newLeft, newRight);
    }

    public static void setHudTextIds(int leftHudId, int rightHudId)
    {
        hudLeftId = leftHudId;
        hudRightId = rightHudId;
    }

    public final void showLoadProgress(int progress)
    {
        // Repaints at once; startup calls this on the game thread so the bar moves while loading
        // blocks the loop.
        loadProgress = progress;
        repaint();
        serviceRepaints();
    }

    public static boolean consumeKeyAny(int code)
    {
        // Reports a press or a repeat and clears both flags.
        boolean result = keyPressedFlags[code] || keyRepeatFlags[code];
        keyPressedFlags[code] = false;
        keyRepeatFlags[code] = false;
        return result;
    }

    public static boolean consumeKeyPress(int code)
    {
        // Reports only a fresh press, but clears the repeat flag too, so holding the key down does
        // not fire again.
        boolean result = keyPressedFlags[code];
        keyPressedFlags[code] = false;
        keyRepeatFlags[code] = false;
        return result;
    }

    public static boolean peekKey(int code)
    {
        // Reads without clearing, so the same press is seen again on later frames.
        return keyPressedFlags[code] || keyRepeatFlags[code];
    }

    public static boolean isMessageShowing()
    {
        return messageTimer != 0;
    }

    public static boolean isPopupShowing()
    {
        return 0 != popupTimer;
    }

    public static boolean isMessagePinned()
    {
        return messagePinned;
    }

    private static final byte mapKey(int code)
    {
        // Linear scan in which the first matching code wins; unknown codes return 0.
        for (int i = 0; i < IsoGameCanvas.keyTable.length; i += 2)
        {
            if (code == IsoGameCanvas.keyTable[i])
            {
                return (byte)IsoGameCanvas.keyTable[i + 1];
            }
        }
        return 0;
    }

    public static void clearKeyFlags()
    {
        // Release flags are left alone; the end of the run frame clears them.
        for (int i = 0; i < IsoGameCanvas.keyPressedFlags.length; i++)
        {
            keyPressedFlags[i] = false;
            keyRepeatFlags[i] = false;
        }
    }

    public static final void drawImageRegion(Graphics g, Image src, int xSrc, int ySrc, int width, int height, int transform, int x, int y, int anchor)
    {
        g.drawRegion(src, xSrc, ySrc, width, height, transform, x, y, anchor);
    }

    public static int measureChars(char[] buffer, int offset, int count)
    {
        int totalWidth = 0;
        // Sums drawChar advances over count chars from offset, including charSpacing after each
        // glyph.
        for (int i = offset; i < offset + count; i++)
        {
            totalWidth += IsoGameCanvas.drawChar(null, buffer[i], 0, 0);
        }
        return totalWidth;
    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

    public static long getTimeoutMillis()
    {
        return 2000;
    }

    public IsoGameCanvas(Display display, FF42D app)
    {
        // Passes false for the extra flag, which the three-argument constructor ignores.
        this(display, app, false);
    }

    public IsoGameCanvas(boolean loadResources)
    {
        this(false, false, false);
    }

    public IsoGameCanvas(boolean loadResources, boolean createFonts, boolean loadMenus, boolean loadSounds)
    {
        this(false, false);
    }

    public IsoGameCanvas()
    {
        this(false, false, false, false);
    }

    public IsoGameCanvas(boolean loadResources, boolean createFonts)
    {
        this(false);
    }
}
