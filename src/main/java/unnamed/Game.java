/*
 * Runs the whole game on one canvas. loadGameData reads the data bank, settings, saved progress,
 * strings, font and music, then queues run. run re-queues itself with Display.callSerially, which
 * forms the frame loop. Each frame, run checks the key ring for cheat digits and dispatches on the
 * static state to the splash, menu (currentScreen), loading or play (progress) logic. It then
 * clears released keys, repaints and advances the pause-aware gameClock. Nearly all data is static
 * and shared with Definition, GameScreen and ServerWorker, so the load order in loadGameData and
 * the field order shared by saveGame and the restore code must be kept.
 */
package unnamed;

import com.ixtatec.game.FF42D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The display constructor stores the single working instance in instance. commandAction is empty,
 * so all input arrives through the key callbacks and is kept as per-action flags that the screens
 * poll each frame.
 */
public final class Game extends Canvas implements CommandListener, Runnable
{

    // Pairs of (key code, action index)
    public static final short[] charTable = 
    {
        -1, 1, -4, 2, -61, 3, -62, 4, -59, 5, -60, 6, 52, 3, 54, 4, 50, 5, 56, 6,
        53, 7, -26, 7
    };
    /**
     * File names of the splash pictures, shown in this order by the state 7 branch of run;
     * splashColors holds the background fill for the picture at the same index.
     */
    public String splashNames[];
    public int splashColors[];

    /**
     * Drops the slot arrays so their contents can be collected; initSlots must run again before
     * allocSlot, findSlot, findFreeSlot or compactSlot, since all of them index these arrays.
     */
    public static void releaseSlots()
    {
        slotId = null;
        slotArg = null;
        slotObj = null;
        slotHp = null;
        slotMp = null;
        slotDef = null;
        slotSpeed = null;
        // A typed null local lets one value be assigned to all three two-dimensional slot arrays.
        int emptyTable[][] = null;
        slotSkills = emptyTable;
        slotItems = emptyTable;
        slotEffects = emptyTable;
    }

    public Game(boolean first, boolean second)
    {
        this(false);
    }

    public void commandAction(Command command, Displayable displayable)
    {
    }

    public static void setClipRect(Graphics g, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
    }

    /**
     * Milliseconds since the class was loaded, taken from the real clock, so unlike getGameClock
     * it keeps counting while the game is hidden or paused.
     */
    public static final int elapsedMillis()
    {
        return (int)(System.currentTimeMillis() - startTime);
    }

    /**
     * Duration of the last frame as measured in run; once the loop has run a frame it is capped at
     * 90.
     */
    public static final int getFrameDelta()
    {
        return (int)frameDelta;
    }

    /**
     * The game clock only advances while clockRunning is set, so it stands still while hidden and
     * while a menu opened by startScreen is up; banner, message, scroll and splash timing all
     * compare against it.
     */
    public static final int getGameClock()
    {
        return (int)gameClock;
    }

    public static final int getFrameCount()
    {
        return frameCount;
    }

    /**
     * Raised by 1000 or reset to 0 by key codes handled in run, and compared with
     * ServerWorker.confirmedScore in resolveStage.
     */
    public static int getCheatScore()
    {
        return cheatScore;
    }

    public static boolean isBannerSticky()
    {
        return bannerSticky;
    }

    /**
     * A banner is active while its stored expiry time is non-zero; updateTimers and resetBanner
     * set it back to zero.
     */
    public static boolean hasBanner()
    {
        if(bannerTimer == 0)
            return false;
        else
            return true;
    }

    public static boolean hasMessage()
    {
        if(messageTimer == 0)
            return false;
        else
            return true;
    }

    /**
     * key is an action index from mapKey, not a raw key code. True while the action is pressed or
     * auto-repeating; unlike consumeKey, neither flag is cleared here.
     */
    public static boolean isKeyHeld(int key)
    {
        if(!keyDownFlags[key] && !keyRepeatFlags[key])
            return false;
        else
            return true;
    }

    public static String getAppProperty2(String key)
    {
        return midlet.getAppProperty(key);
    }

    /**
     * Only the trimmed values Y, y, N or n change the result; a missing property or any other text
     * returns defaultValue unchanged.
     */
    public static boolean getFlagProperty(String key, boolean defaultValue)
    {
        String value = midlet.getAppProperty(key);
        if(value != null)
        {
            value = value.trim();
            if(value.equals("Y") || value.equals("y"))
                defaultValue = true;
            if(value.equals("N") || value.equals("n"))
                defaultValue = false;
        }
        return defaultValue;
    }

    /**
     * Transform 2 is the MIDP mirror transform and anchor 20 is TOP|LEFT, so x and y give the
     * top-left corner of the whole image, flipped horizontally when flip is set.
     */
    public static void drawFlippedImage(Graphics g, Image img, int x, int y, boolean flip)
    {
        int flags = 0;
        if(flip)
            flags = 2;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), flags, x, y, 20);
    }

    /**
     * Starts from 0 to count-1 in order, and with shuffle performs count random swaps in place; a
     * swap may pick the same index twice, leaving that step without effect. A count of zero gives
     * an empty array.
     */
    public static int[] shuffledIndices(int count, boolean shuffle)
    {
        int indices[] = new int[count];
        for(int i = 0; i < indices.length; i++)
            indices[i] = i;

        if(shuffle)
        {
            for(int i = 0; i < indices.length; i++)
            {
                int first = FixedMath.randomInt(indices.length);
                int second = FixedMath.randomInt(indices.length);
                int tmp = indices[first];
                indices[first] = indices[second];
                indices[second] = tmp;
            }

        }
        return indices;
    }

    /**
     * Measures without drawing by passing a null Graphics to drawChar; the characters from offset
     * up to offset + length - 1 must lie inside chars.
     */
    public static int measureChars(char chars[], int offset, int length)
    {
        int width = 0;
        for(int i = offset; i < offset + length; i++)
            width += drawChar(null, chars[i], 0, 0);

        return width;
    }

    /**
     * Reads four bytes as a little-endian int. Each signed byte is first lifted into 0 to 255 so
     * its sign does not spill into the higher bits; for example, 0x10, 0x27, 0, 0 gives 16 + 39 *
     * 256 = 10000.
     */
    private static int readIntLE(byte data[], int offset)
    {
        int lowByte = data[offset];
        int secondByte = data[offset + 1];
        int thirdByte = data[offset + 2];
        int highByte = data[offset + 3];
        if(lowByte < 0)
            lowByte += 256;
        if(secondByte < 0)
            secondByte += 256;
        if(thirdByte < 0)
            thirdByte += 256;
        if(highByte < 0)
            highByte += 256;
        return lowByte + (secondByte << 8) + (thirdByte << 16) + (highByte << 24);
    }

    /**
     * Only track 0 plays, and only while musicPlayed is set; any earlier player is stopped first.
     * Returns true once playback was attempted, even when creating or starting the player threw,
     * and false when nothing was attempted.
     */
    public static boolean playMusic(int track)
    {
        if(track == 0 && musicPlayed)
        {
            stopMusic();
            try
            {
                // The player streams the title resource as MIDI and is taken through realize and
                // prefetch before start, following the MIDP player life cycle.
                midiPlayer = Manager.createPlayer(openResource("title"), "audio/midi");
                midiPlayer.realize();
                midiPlayer.prefetch();
                midiPlayer.start();
                return true;
            }
            catch(Exception e)
            {
                return true;
            }
        } else
        {
            return false;
        }
    }

    /**
     * Collects garbage first so the image decode has as much heap as possible; any failure,
     * including running out of memory, yields null, so callers must check the result.
     */
    public static Image loadImage(String name)
    {
        System.gc();
        try
        {
            return Image.createImage((new StringBuffer()).append("/").append(name).toString());
        }
        catch(Throwable t)
        {
            return null;
        }
    }

    /**
     * A slash is prefixed so the name is resolved from the root of the application's resources,
     * with String's class only serving as the lookup anchor. Opening and closing the stream is the
     * test, and any error counts as absent.
     */
    public static boolean resourceExists(String resName)
    {
        try
        {
            InputStream inputstream = resName.getClass().getResourceAsStream((new StringBuffer()).append("/").append(resName).toString());
            if(inputstream != null)
            {
                inputstream.close();
                return true;
            } else
            {
                return false;
            }
        }
        catch(Throwable t)
        {
            return false;
        }
    }

    /**
     * Same lookup as resourceExists, but the stream is returned wrapped for typed reads and the
     * caller must close it; a missing resource or any error gives null.
     */
    public static DataInputStream openResource(String resName)
    {
        try
        {
            InputStream inputstream = resName.getClass().getResourceAsStream((new StringBuffer()).append("/").append(resName).toString());
            if(inputstream != null)
                return new DataInputStream(inputstream);
            else
                return null;
        }
        catch(Throwable t)
        {
            return null;
        }
    }

    /**
     * midiPlayer is cleared on every path, even when stop or deallocate throws, so a failed player
     * is never reused by playMusic.
     */
    public static final void stopMusic()
    {
        if(null != midiPlayer)
            try
            {
                midiPlayer.stop();
                midiPlayer.deallocate();
            }
            catch(Throwable throwable)
            {
                midiPlayer = null;
                return;
            }
        midiPlayer = null;
    }

    /**
     * An id of 1000 means no message for that side. topMessageId is drawn 2 pixels from the left
     * edge and bottomMessageId right-aligned 2 pixels from the right edge, both on the row lineY
     * that loadGameData places near the bottom.
     */
    public static void drawOverlay(Graphics g)
    {
        String text;
        if(topMessageId != 1000)
        {
            text = getString(topMessageId);
            drawText(g, text, 2, lineY);
        }
        if(bottomMessageId != 1000)
        {
            text = getString(bottomMessageId);
            drawText(g, text, (screenWidth - textWidth(text)) - 2, lineY);
        }
    }

    /**
     * Positions the icon relative to a banner already set up by one of the show methods, so it
     * must be called after one of them. When the icon reaches below the banner, the banner grows
     * and the text moves down by half the growth. For example, with bannerHeight 40, dy 0 and a
     * frame 36 high, bottom is 46, textY rises by 3 and the height becomes 46.
     */
    public static void showIconBanner(int frame, int dx, int dy)
    {
        bannerIcon = frame;
        int x = (bannerX + 5) + dx;
        int y = (bannerY + 5) + dy;
        iconX = x + (Definition.portraitSprites.cols / 2);
        iconY = y + (Definition.portraitSprites.rows / 2);
        int bottom = dy + Definition.portraitSprites.getFrameHeight(frame) + 10;
        if(bottom > bannerHeight)
        {
            textY += (bottom - bannerHeight) / 2;
            bannerHeight = bottom;
        }
        firstVisibleLine = 0;
    }

    /**
     * Entering state 0 shows the two GameScreen limits as overlay messages; every other state
     * clears both to 1000. run checks state in several separate tests, so a change made by one
     * branch can trigger a later branch in the same frame.
     */
    public static void changeState(int newState)
    {
        int topMsg = 1000;
        int bottomMsg = 1000;
        if(newState == 0)
        {
            topMsg = GameScreen.getBaseLimit();
            bottomMsg = GameScreen.getTimeLimit();
        }
        state = newState;
        setMessageIds(topMsg, bottomMsg);
    }

    /**
     * A release is only recorded here; run clears the action's flags at the end of the frame, so a
     * press and release between two frames is still seen as down for one frame.
     */
    public void keyReleased(int key)
    {
        byte index = mapKey(key);
        keyUpFlags[index] = true;
    }

    /**
     * Repeats are kept apart from real presses so consumeKey can ignore them while consumeKeyAny
     * and isKeyHeld accept them.
     */
    public void keyRepeated(int key)
    {
        byte index = mapKey(key);
        keyRepeatFlags[index] = true;
    }

    /**
     * Forces an immediate paint so the loading bar moves during the long blocking work in
     * loadGameData, which runs before the frame loop exists.
     */
    public final void updateProgress(int value)
    {
        loadProgress = value;
        repaint();
        serviceRepaints();
    }

    public static void setMessageIds(int top, int bottom)
    {
        topMessageId = top;
        bottomMessageId = bottom;
    }

    /**
     * The flag constructors only call one another and end in the empty three-flag constructor, so
     * none of them prepares any state; only the display constructor sets up the key arrays and
     * splash lists.
     */
    public Game()
    {
        this(false, false, false, false);
    }

    public Game(boolean first)
    {
        this(false, false, false);
    }

    /**
     * Entry constructor; it delegates to the three-argument form, which does all the setup.
     */
    public Game(Display display, FF42D gameMidlet)
    {
        this(display, gameMidlet, false);
    }

    public Game(boolean first, boolean second, boolean third, boolean fourth)
    {
        this(false, false);
    }

    public Game(boolean first, boolean second, boolean third)
    {
    }

    /**
     * Same test as isKeyHeld; nothing is consumed.
     */
    public static boolean isKeyDown(int key)
    {
        return isKeyHeld(key);
    }

    public static final void setClockRunning(boolean running)
    {
        clockRunning = running;
    }

    public static void setBannerSticky(boolean sticky)
    {
        bannerSticky = sticky;
    }

    /**
     * Unlike updateProgress this does not repaint, so the new value only shows on the next regular
     * paint.
     */
    public static void setLoadProgressGc(int value)
    {
        loadProgress = value;
        System.gc();
    }

    /**
     * messageTimer holds an absolute expiry on the game clock, not a duration; updateTimers zeroes
     * it once gameClock passes it.
     */
    public static void setMessageTimer(int time)
    {
        messageTimer = (int)gameClock + time;
    }

    /**
     * Opens a fresh menu over the game. The clock stops, and suspended keeps showNotify from
     * restarting it. State 1 routes run and paint to the new screen, and goTo selects the page to
     * show.
     */
    public static void startScreen(int targetState)
    {
        clockRunning = false;
        suspended = true;
        hideRequested = false;
        currentScreen = new Definition();
        changeState(1);
        currentScreen.goTo(targetState);
    }

    /**
     * Undoes startScreen. The screen's resources are released and the reference dropped before the
     * collector runs, and for state 0 progress.applyView restores the game view. suspended is
     * cleared last, so a later showNotify may restart the clock.
     */
    public static void endScreen(int newState)
    {
        hideRequested = false;
        clockRunning = true;
        changeState(newState);
        if(currentScreen != null)
            currentScreen.releaseResources();
        if(newState == 0)
            progress.applyView();
        currentScreen = null;
        System.gc();
        suspended = false;
    }

    /**
     * The slot's own id is hidden as -1 so that findFreeSlot cannot return this slot by its id. It
     * then finds another slot with the same id (6 being looked up as 1), else the first slot with
     * id 0, else slot 0. The id and arg are put back, and every other field is copied from that
     * slot, so the per-slot arrays end up shared by reference with it.
     */
    public static void compactSlot(int slot)
    {
        int savedId = slotId[slot];
        int savedArg = slotArg[slot];
        slotId[slot] = -1;
        slotArg[slot] = -1;
        int srcSlot = findFreeSlot(savedId);
        slotId[slot] = savedId;
        slotArg[slot] = savedArg;
        slotObj[slot] = slotObj[srcSlot];
        slotHp[slot] = slotHp[srcSlot];
        slotMp[slot] = slotMp[srcSlot];
        slotLevel[slot] = slotLevel[srcSlot];
        slotDef[slot] = slotDef[srcSlot];
        slotSpeed[slot] = slotSpeed[srcSlot];
        slotSkills[slot] = slotSkills[srcSlot];
        slotItems[slot] = slotItems[srcSlot];
        slotEffects[slot] = slotEffects[srcSlot];
    }

    /**
     * Four slots, each marked free by id -1 with empty data; must run before allocSlot, findSlot
     * or compactSlot.
     */
    public static void initSlots()
    {
        slotId = new int[4];
        slotArg = new int[4];
        slotObj = new SpriteSheet[4];
        slotHp = new int[4];
        slotMp = new int[4];
        slotLevel = new int[4];
        slotDef = new int[4];
        slotSpeed = new int[4];
        slotSkills = new int[4][];
        slotItems = new int[4][];
        slotEffects = new int[4][];
        for(int i = 0; i < 4; i++)
        {
            slotId[i] = -1;
            slotArg[i] = -1;
            slotObj[i] = null;
            slotHp[i] = 0;
            slotMp[i] = 0;
            slotLevel[i] = 0;
            slotDef[i] = 0;
            slotSpeed[i] = 0;
            slotSkills[i] = null;
            slotItems[i] = null;
            slotEffects[i] = null;
        }

    }

    /**
     * Only the down and repeat flags are cleared; pending releases in keyUpFlags stay and are
     * applied at the end of the next frame.
     */
    public static void clearKeyFlags()
    {
        for(int i = 0; i < keyDownFlags.length; i++)
        {
            keyDownFlags[i] = false;
            keyRepeatFlags[i] = false;
        }

    }

    /**
     * Reports only a real press, not a repeat, yet clears both flags so the same press is never
     * seen twice.
     */
    public static boolean consumeKey(int index)
    {
        boolean result = keyDownFlags[index];
        keyDownFlags[index] = false;
        keyRepeatFlags[index] = false;
        return result;
    }

    /**
     * Like consumeKey, but an auto-repeat also counts as a press.
     */
    public static boolean consumeKeyAny(int index)
    {
        boolean result = keyDownFlags[index] || keyRepeatFlags[index];
        keyDownFlags[index] = false;
        keyRepeatFlags[index] = false;
        return result;
    }

    /**
     * Linear search of the keyMap pairs. Unknown codes map to 0, so index 0 of every key flag
     * array collects all keys that are not in the table.
     */
    private static final byte mapKey(int key)
    {
        for(int i = 0; i < keyMap.length; i += 2)
            if(key == keyMap[i])
                return (byte)keyMap[i + 1];

        return 0;
    }

    /**
     * Takes the first slot whose id is -1 and returns its index, or -1 when all four are in use;
     * it does not check whether the same id and arg already hold a slot.
     */
    public static int allocSlot(int id, int arg)
    {
        for(int i = 0; i < 4; i++)
            if(slotId[i] == -1)
            {
                slotId[i] = id;
                slotArg[i] = arg;
                return i;
            }

        return -1;
    }

    /**
     * Index of the slot matching both id and arg, or -1 when none does.
     */
    public static int findSlot(int id, int arg)
    {
        for(int i = 0; i < 4; i++)
            if(slotId[i] == id && slotArg[i] == arg)
                return i;

        return -1;
    }

    /**
     * Arg 6 is looked up as 1. When no slot has that id, the result falls back to the first slot
     * whose id is 0 and then to slot 0, so it is always a valid index even when nothing matches.
     */
    public static int findFreeSlot(int arg)
    {
        if(arg == 6)
            arg = 1;
        for(int i = 0; i < 4; i++)
            if(slotId[i] == arg)
                return i;

        for(int i = 0; i < 4; i++)
            if(slotId[i] == 0)
                return i;

        return 0;
    }

    /**
     * Records the requested mode and clears transitionFlag. The request is replaced by 56 or 561,
     * depending on ServerWorker.transportProtocol, when three conditions hold: ServerWorker
     * reports a non-zero operator, Definition is not blocked, and cheatScore exceeds the confirmed
     * score.
     * Otherwise levelMode is returned unchanged.
     */
    public static int resolveStage(int levelMode)
    {
        lastStage = levelMode;
        transitionFlag = false;
        boolean abused = ServerWorker.transportVer != 0 && !Definition.blocked && cheatScore > ServerWorker.confirmedScore;
        if(abused)
            if(ServerWorker.transportProtocol)
                return 56;
            else
                return 561;
        else
            return levelMode;
    }

    /**
     * Anchor bit 1 centres the text on the screen's centerX and ignores x; bit 8 then moves it
     * left by its full width, so x becomes the right edge. For example, a 40-pixel text with
     * centerX 120 and anchor 1 is drawn at 100. The x used is returned and kept in lastTextX, with
     * the width in lastTextWidth.
     */
    public static final int drawAlignedText(Graphics g, String text, int x, int y, int anchor)
    {
        lastTextWidth = textWidth(text);
        lastTextX = x;
        if((anchor & 1) != 0)
            lastTextX = centerX - lastTextWidth / 2;
        if((anchor & 8) != 0)
            lastTextX -= textWidth(text);
        drawText(g, text, lastTextX, y);
        return lastTextX;
    }

    /**
     * x advances by each width drawChar returns, which includes charSpacing; characters missing
     * from charset are skipped without taking space.
     */
    public static final void drawText(Graphics g, String text, int x, int y)
    {
        for(int i = 0; i < text.length(); i++)
            x += drawChar(g, text.charAt(i), x, y);

    }

    /**
     * Every glyph width already includes charSpacing, so one spacing is taken off for the last
     * character. For example, glyphs 5 and 6 wide with spacing 1 give 6 + 7 - 1 = 12. An empty
     * string returns -charSpacing.
     */
    public static int textWidthMinusSpacing(String text)
    {
        int width = 0;
        for(int i = 0; i < text.length(); i++)
            width += drawChar(null, text.charAt(i), 0, 0);

        return width - charSpacing;
    }

    /**
     * Walks the string backwards, which does not change the sum. A plain space adds frame 0's
     * width without spacing, a known glyph adds its frame width plus charSpacing, and anything
     * else adds nothing.
     */
    public static final int textWidth(String text)
    {
        int width = 0;
        for(int i = text.length(); i-- > 0;)
        {
            char ch = text.charAt(i);
            if(ch == ' ' || ch == '\240')
            {
                width += font.getFrameWidth(0);
                continue;
            }
            int index = charset.indexOf(ch);
            if(index != -1)
                width += font.getFrameWidth(index) + charSpacing;
        }

        return width;
    }

    /**
     * The glyph index is the position in charset and doubles as the frame index in the font sheet,
     * so charset order must match the frames. Space and non-breaking space return frame 0's width
     * but draw nothing. With g null, only the width is returned, which is how every measuring
     * method here works.
     */
    public static final int drawChar(Graphics g, char ch, int x, int y)
    {
        if(ch == ' ' || ch == '\240')
            return font.getFrameWidth(0);
        int index = charset.indexOf(ch);
        if(index != -1)
        {
            int width = font.getFrameWidth(index) + charSpacing;
            if(g != null)
                font.drawFrame(g, index, x, y, false);
            return width;
        } else
        {
            return 0;
        }
    }

    /**
     * Every raw code goes into a five-entry ring that run reads for cheat codes; keyBufferPos
     * always points at the oldest entry, the next one to be overwritten. Digit keys leave their
     * raw code in lastDigit, other keys their action index. The press time is stored per action in
     * keyTimes.
     */
    public void keyPressed(int key)
    {
        if(key >= 48 && key <= 57)
            lastDigit = key;
        keyBuffer[keyBufferPos] = key;
        keyBufferPos++;
        if(keyBufferPos == 5)
            keyBufferPos = 0;
        byte keyCode = mapKey(key);
        if(key < 48 || key > 57)
            lastDigit = keyCode;
        keyTimes[keyCode] = System.currentTimeMillis();
        keyDownFlags[keyCode] = true;
    }

    /**
     * Does the setup that the other constructors skip. It fills the splash lists and the key ring,
     * and creates one flag and time array per action, each half the keyMap length (12 with
     * charTable). The canvas becomes current at once, before loadGameData has loaded anything.
     */
    public Game(Display display, FF42D gameMidlet, boolean flag)
    {
        this();
        fpsValue = 0;
        fpsTime = 0L;
        fpsLastTime = 0L;
        fpsLastFrame = 0;
        String fileNames[] = {
            "splash1.png", "splash2.png", "logo.png"
        };
        int colors[] = {
            0xffffff, 0xffffff, 0
        };
        splashNames = new String[] {
            "splash1.png", "splash2.png", "splash3.png"
        };
        splashColors = new int[] {
            16777215, 16777215, 0
        };
        // -1 means no splash picture has been timed yet, which keeps the timeout test in run from
        // firing before the first picture is shown.
        splashTime = -1;
        keyBuffer = new int[5];
        keyBufferPos = 0;
        instance = this;
        midlet = gameMidlet;
        keyMap = charTable;
        keyLeft = 3;
        keyDown = 6;
        keyUp = 5;
        // keyMap must be set before these sizes are taken, because mapKey returns indices into the
        // table's action column.
        keyTimes = new long[keyMap.length / 2];
        keyDownFlags = new boolean[keyMap.length / 2];
        keyUpFlags = new boolean[keyMap.length / 2];
        keyRepeatFlags = new boolean[keyMap.length / 2];
        display.setCurrent(this);
        Game.display = display;
    }

    /**
     * Clearing scrollText turns drawScroll into a no-op; updateScroll reads scrollText's length,
     * so it must only run after startScroll.
     */
    public static void resetScroll()
    {
        scrollOffset = 0;
        scrollStart = 0;
        scrollText = null;
    }

    /**
     * Hides any banner at once, including a sticky one, and drops its icon.
     */
    public static void resetBanner()
    {
        firstVisibleLine = 0;
        bannerTimer = 0;
        bannerLines = null;
        bannerIcon = -1;
        bannerSticky = false;
    }

    /**
     * Expires the banner and the message once gameClock has passed their stored times. A sticky
     * banner is kept here until it is reset or made non-sticky.
     */
    public static void updateTimers()
    {
        if(bannerTimer != 0 && !bannerSticky && bannerTimer < (int)gameClock)
        {
            bannerTimer = 0;
            bannerLines = null;
            bannerIcon = -1;
        }
        if(messageTimer != 0 && messageTimer < (int)gameClock)
            messageTimer = 0;
    }

    /**
     * Hiding during state 0 or 3 sets hideRequested, which run later turns into menu page 4
     * (during play) or menu page 5 with quitFlag (during loading). The clock always stops.
     */
    public void hideNotify()
    {
        if(state == 0 || state == 3)
            hideRequested = true;
        clockRunning = false;
    }

    /**
     * The clock restarts only when no menu opened by startScreen is up; key flags are cleared so
     * keys held while the game was hidden do not stay down.
     */
    public void showNotify()
    {
        if(!suspended)
            clockRunning = true;
        clearKeyFlags();
    }

    /**
     * The offset advances one character per 200 ms of game clock, so after 1000 ms it is 5; once
     * it reaches the text length, the ticker restarts from the first character at the current
     * time.
     */
    public static void updateScroll()
    {
        scrollOffset = ((int)gameClock - scrollStart) / 200;
        if(scrollOffset >= scrollText.length())
        {
            scrollOffset = 0;
            scrollStart = (int)gameClock;
        }
    }

    /**
     * Six leading spaces form the gap between repeats of the text in drawScroll; timing starts at
     * the current game clock.
     */
    public static void startScroll(String text, int x, int y, int width)
    {
        scrollText = (new StringBuffer()).append("      ").append(text).toString();
        if(scrollText != null)
        {
            scrollX = x;
            scrollY = y;
            scrollWidth = width;
            scrollOffset = 0;
            scrollStart = (int)gameClock;
        }
    }

    /**
     * totalSecs is a millisecond count. For example, 75230 with both flags gives 01:15:23: 75230 *
     * 100 / 1000 = 7523, and 7523 % 100 = 23, while 75 whole seconds split into 1 and 15. Each
     * field is padded to two digits.
     */
    public static String formatTime(int totalSecs, boolean showHours, boolean showFrames)
    {
        String result = "";
        int frames = (totalSecs * 100) / 1000 % 100;
        int totalSeconds = totalSecs / 1000;
        int hours = totalSeconds / 60;
        totalSeconds %= 60;
        if(showHours)
        {
            if(hours < 10)
                result = (new StringBuffer()).append(result).append("0").toString();
            result = (new StringBuffer()).append(result).append(hours).append(":").toString();
        }
        if(totalSeconds < 10)
            result = (new StringBuffer()).append(result).append("0").toString();
        result = (new StringBuffer()).append(result).append(totalSeconds).toString();
        if(showFrames)
        {
            result = (new StringBuffer()).append(result).append(":").toString();
            if(frames < 10)
                result = (new StringBuffer()).append(result).append("0").toString();
            result = (new StringBuffer()).append(result).append(frames).toString();
        }
        return result;
    }

    /**
     * Draws the longest slice starting at scrollOffset that fits scrollWidth. The slice grows one
     * character at a time, keeping the last length that still fit and stopping at the text's end.
     */
    public static void drawScroll(Graphics g)
    {
        if(scrollText != null)
        {
            char chars[] = scrollText.toCharArray();
            int sliceWidth = 0;
            int length = 0;
            int endChar = scrollOffset;
            do
            {
                if(endChar > scrollText.length())
                    break;
                sliceWidth = measureChars(chars, scrollOffset, endChar - scrollOffset);
                if(sliceWidth > scrollWidth)
                    break;
                length = endChar - scrollOffset;
                endChar++;
            } while(true);
            if(length > 0)
                drawText(g, new String(chars, scrollOffset, length), scrollX, scrollY);
            // Fill the remaining width with the start of the text again
            if(sliceWidth < scrollWidth)
            {
                // The wrap part is measured together with the slice width already used and drawn
                // right after the slice, so the text appears to loop around.
                int wrapLength = 0;
                int wrapOffset = 0;
                do
                {
                    if(wrapOffset > scrollText.length())
                        break;
                    if(measureChars(chars, 0, wrapOffset) + sliceWidth > scrollWidth)
                        break;
                    wrapLength = wrapOffset++;
                } while(true);
                if(wrapLength > 0)
                    drawText(g, new String(chars, 0, wrapLength), scrollX + sliceWidth, scrollY);
            }
        }
    }

    /**
     * Returns null for empty text. The usable width is totalWidth minus horizontalPadding on both
     * sides. The width test runs before each character is added, so a line can end up to one glyph
     * wider than the limit. A full line breaks after the last space seen, or else before the
     * current character, and a newline always ends a line.
     */
    public static final String[] wrapTextLines(String text, int horizontalPadding, int totalWidth)
    {
        String result[] = null;
        int lineCount = 0;
        int width = totalWidth - horizontalPadding * 2;
        if(text.length() == 0)
            return null;
        // First pass counts the lines, second pass fills them
        do
        {
            int lineEnd = 0;
            int lineWidth = 0;
            int lastWhiteSpaceIndex = 0;
            int lastWhiteSpaceLineWidth = 0;
            int lineStart = 0;
            // On the second pass the array is sized from the first pass's count; both passes make
            // the same breaks, so every counted line gets a place.
            if(lineCount != 0)
                result = new String[lineCount];
            lineCount = 0;
            boolean addLine = false;
            for(int i = 0; i < text.length();)
            {
                char ch = text.charAt(i);
                int currentEndIndex;
                int currentNewStartIndex = lineEnd;
                if(lineWidth < width)
                {
                    if(ch == ' ')
                    {
                        lastWhiteSpaceIndex = i + 1;
                        lastWhiteSpaceLineWidth = lineWidth;
                        currentEndIndex = i;
                        lineWidth += drawChar(null, ch, 0, 0);
                    } else
                    if(ch == '\n')
                    {
                        currentEndIndex = i;
                        addLine = true;
                        currentNewStartIndex = i + 1;
                    } else
                    {
                        currentEndIndex = i;
                        lineWidth += drawChar(null, ch, 0, 0);
                    }
                } else
                if(lastWhiteSpaceLineWidth != 0)
                {
                    addLine = true;
                    lineWidth = lastWhiteSpaceLineWidth - font.getFrameWidth(0);
                    currentEndIndex = lastWhiteSpaceIndex - 1;
                    currentNewStartIndex = lastWhiteSpaceIndex;
                } else
                {
                    currentEndIndex = i - 1;
                    addLine = true;
                    currentNewStartIndex = i;
                }
                // The last character of the text always closes the final line.
                if(currentEndIndex == text.length() - 1)
                {
                    currentNewStartIndex = currentEndIndex + 1;
                    addLine = true;
                }
                if(addLine)
                {
                    int lineWidthMeasure = 0;
                    // A space just before the next line's start is left off this line, so lines do
                    // not end with a space.
                    if(currentNewStartIndex != 0 && text.charAt(currentNewStartIndex - 1) == ' ')
                        lineEnd = currentNewStartIndex - 1;
                    else
                        lineEnd = currentNewStartIndex;
                    if(lineStart < lineEnd)
                    {
                        String line = "";
                        for(int k = lineStart; k < lineEnd; k++)
                        {
                            char c = text.charAt(k);
                            line = (new StringBuffer()).append(line).append(c).toString();
                            lineWidthMeasure += drawChar(null, c, lineWidthMeasure + horizontalPadding, 0);
                        }

                        if(result != null)
                            result[lineCount] = line;
                        lineCount++;
                    }
                    lineWidth = 0;
                    lineStart = currentNewStartIndex;
                    addLine = false;
                    lastWhiteSpaceLineWidth = 0;
                } else
                {
                    lineEnd = currentNewStartIndex;
                }
                // After a width break, i goes back to the start of the new line, so those
                // characters are measured again on that line.
                i = currentEndIndex + 1;
            }

        } while(result == null);
        return result;
    }

    /**
     * Greedy word wrap into maxWidth minus marginLeft on both sides. The line is measured from its
     * start x to each space, newline or last character, and a space that still fits becomes
     * breakPoint. On overflow the line is cut at breakPoint and scanning resumes after it. With no
     * breakPoint, a trailing space is dropped, or a long word is cut at a soft hyphen (shown as
     * '-') or where the width runs out. Newlines end a line and are never copied, and empty text
     * yields one empty line.
     */
    public static String[] splitTextLines(String text, int marginLeft, int maxWidth)
    {
        int availableWidth = maxWidth - marginLeft * 2;
        char strArray[] = text.toCharArray();
        int strLength = strArray.length;
        Vector vector = new Vector(10);
        if(strArray.length != 0)
        {
            int breakPoint = -1;
            StringBuffer strBuff = new StringBuffer();
            int x = 0;
            for(int i = 0; i < strLength; i++)
            {
                char c = strArray[i];
                boolean isLineBreak = c == '\n';
                if(!isLineBreak)
                    strBuff.append(c);
                if(c == ' ' || i == strLength - 1 || c == '\n')
                {
                    if(measureChars(strArray, x, (i + 1) - x) > availableWidth)
                    {
                        if(breakPoint == -1)
                        {
                            if(c != ' ')
                            {
                                // No space to break at: cut at a soft hyphen or where the width runs out
                                for(int k = 0; k < i - x; k++)
                                {
                                    if(strBuff.charAt(k) != '\u00ad')
                                    {
                                        if(measureChars(strArray, x, k) >= availableWidth)
                                        {
                                            strBuff.delete(k, (i - x) + 1);
                                            i = (x + k) - 1;
                                        }
                                    } else
                                    {
                                        strBuff.setCharAt(k, '-');
                                        strBuff.delete(k + 1, (i - x) + 1);
                                        i = x + k;
                                    }
                                }

                            } else
                            {
                                strBuff.deleteCharAt(strBuff.length() - 1);
                            }
                        } else
                        {
                            // Everything from the break space on is removed, and i is set to that
                            // space, so the next line starts after it once x = i + 1 below.
                            strBuff.delete(breakPoint - x, (i - x) + 1);
                            i = breakPoint;
                        }
                        isLineBreak = true;
                    } else
                    if(i != strLength - 1 && c != '\n')
                    {
                        // Remember this space as the latest point where the line can still be
                        // broken.
                        breakPoint = i;
                    } else
                    {
                        isLineBreak = true;
                    }
                }
                if(isLineBreak)
                {
                    int size = strBuff.length();
                    char row[] = new char[size];
                    strBuff.getChars(0, size, row, 0);
                    strBuff = new StringBuffer();
                    breakPoint = -1;
                    x = i + 1;
                    vector.addElement(row);
                }
            }

        } else
        {
            vector.addElement(strArray);
        }
        char arrayOfRows[][] = new char[vector.size()][];
        for(int i = 0; i < vector.size(); i++)
            arrayOfRows[i] = (char[])vector.elementAt(i);

        String lines[] = new String[arrayOfRows.length];
        for(int i = 0; i < arrayOfRows.length; i++)
        {
            lines[i] = new String(arrayOfRows[i]);
        }

        return lines;
    }

    /**
     * Ids above 1000 are first mapped by the current screen, and a mapped id of 999 returns
     * Definition.message directly. Other ids index the tables filled by loadTextPack. Strings
     * outside the loaded groups have length 0 and come back empty, and any failure, such as an id
     * out of range or tables not yet loaded, also gives an empty string.
     */
    public static final String getString(int id)
    {
        if(id > 1000 && currentScreen != null)
        {
            id = currentScreen.resolveText(id);
            if(id == 999)
                return Definition.message;
        }
        try
        {
            short size = stringLengths[id];
            int offset = charOffsets[id];
            int charCount = 0;
            int end = offset + size;
            // A string never has more characters than bytes, so this array is large enough and is
            // trimmed to charCount below.
            char chars[] = new char[size];
            // Strings are stored UTF-8 encoded
            while(offset < end)
            {
                int code = stringData[offset++] & 0xff;
                // One-, two- and three-byte forms are handled; lead bytes from 224 up take two
                // continuation bytes. For example, 0xC3 followed by 0xA9 gives (3 << 6) | 0x29 =
                // 0xE9.
                if(code >= 128)
                {
                    if(code >= 224)
                    {
                        code = (code & 0xf) << 12 | (stringData[offset++] & 0x3f) << 6;
                        code |= stringData[offset++] & 0x3f;
                    } else
                    {
                        code = (code & 0x1f) << 6;
                        code |= stringData[offset++] & 0x3f;
                    }
                }
                chars[charCount++] = (char)code;
            }
            String text = new String(chars, 0, charCount);
            // String 97 is prefixed with the MIDlet name, vendor and version, one per line.
            if(id == 97)
                text = (new StringBuffer()).append(getAppProperty2("MIDlet-Name")).append("\n").append(getAppProperty2("MIDlet-Vendor")).append("\n").append(version).append("\n").append(text).toString();
            return text;
        }
        catch(Exception e)
        {
            return "";
        }
    }

    /**
     * One frame of the game. It ends by queuing itself again with callSerially, so frames run one
     * after another on the event thread, serialized with key callbacks and paints.
     */
    public final void run()
    {
        long loadStartTime = System.currentTimeMillis();
        // Starting at the oldest ring entry means the code must be exactly the last five keys
        // pressed. The ring wraps by taking 5 off base; for example, with nextCheatPos 3 the
        // digits come from entries 4, 0, 1 and 2.
        int nextCheatPos = keyBufferPos;
        // '#' followed by four digits in the key buffer forms a cheat code
cheat:
        if(keyBuffer[nextCheatPos] == 35)
        {
            int cheatValue = 0;
            int base = nextCheatPos;
            for(int i = 1; i < 5; i++)
            {
                if(base + i == 5)
                    base -= 5;
                int digit = keyBuffer[base + i] - 48;
                if(digit < 0 || digit > 9)
                {
                    // Clearing the first entry stops this sequence from being examined again on
                    // every later frame.
                    keyBuffer[nextCheatPos] = 0;
                    break cheat;
                }
                cheatValue = cheatValue * 10 + digit;
            }

            // Code 2005 toggles the frame-rate display in paint regardless of settings; all other
            // codes need cheatsEnabled, which the CheatsOn property controls and which defaults to
            // on.
            if(cheatValue == 2005)
                cheatFlag = !cheatFlag;
            if(cheatsEnabled)
            {
                if(cheatValue == 6736)
                {
                    Definition.finished = true;
                    GameScreen.loadLevelData();
                }
                if(cheatValue == 9473)
                    ServerWorker.clearSavedNickname();
                if(cheatValue == 2277)
                    GameScreen.resetFlags();
                if(cheatValue == 2274)
                    GameScreen.addBonusScore();
                if(cheatValue == 7668)
                    cheatScore += 1000;
                if(cheatValue == 9376)
                    cheatScore = 0;
                // progress also receives every accepted code, so GameScreen can act on codes not
                // handled here.
                if(progress != null)
                    progress.applyCheat(cheatValue);
            }
            // Clearing the marker keeps a matched code from firing again on the next frame.
            keyBuffer[nextCheatPos] = 0;
        }
        if(state == 1)
            currentScreen.handleInput();
        else
        if(state == 0)
        {
            // A hide during play stops music, saves the view and opens menu page 4 with the clock
            // stopped; otherwise the game takes input and updates once per frame.
            if(hideRequested)
            {
                stopMusic();
                progress.captureView();
                startScreen(4);
            } else
            {
                progress.handleInput();
                progress.update();
            }
        } else
        if(state == 6)
        {
            // State 6 ends the application after stopping music.
            stopMusic();
            midlet.destroyApp(true);
        } else
        if(state == 7)
        {
            boolean anyKeyPressed;
            int timeout;
            // Splash 2 stays up to 10 seconds and the others 3, counted on the game clock, so time
            // spent hidden does not count.
            switch(splashIndex)
            {
            default:
                timeout = 3000;
                break;

            case 0:
                timeout = 3000;
                break;

            case 1:
                timeout = 3000;
                break;

            case 2:
                timeout = 10000;
                break;
            }
            anyKeyPressed = false;
            // Any pressed key skips the current picture, and its flag is cleared so the press does
            // not leak into the menu.
            for(int i = 0; i < keyDownFlags.length; i++)
                if(keyDownFlags[i])
                {
                    keyDownFlags[i] = false;
                    anyKeyPressed = true;
                }

            // splashIndex -1 advances to the first picture on the first frame, while splashTime -1
            // blocks the timeout until a picture has been shown.
            if(anyKeyPressed || splashIndex == -1 || splashTime != -1 && (int)gameClock - splashTime > timeout)
            {
                splashIndex++;
                if(splashIndex != 3)
                {
                    splashImage = loadImage(splashNames[splashIndex]);
                    overlayImage = null;
                    // Picture 2 also gets logo.png drawn over it; paint places it at the picture's
                    // top-left corner.
                    if(splashIndex == 2)
                        overlayImage = loadImage("logo.png");
                    splashTime = (int)gameClock;
                } else
                {
                    // After the last picture the images are dropped and the menu opens at page 1.
                    splashImage = null;
                    overlayImage = null;
                    System.gc();
                    changeState(1);
                    currentScreen.goTo(1);
                }
            }
        }
        // Starts a load: progress begins at step 0, state becomes 3, and the strings are reloaded
        // with the raceTextGroups. Strings outside those groups read as empty until
        // menuTextGroups is loaded again. Because state is tested again below, the state 3 branch
        // runs in this same frame.
        if(state == 2)
        {
            progress.loadStep = 0;
            changeState(3);
            int order[] = raceTextGroups;
            loadTextPack(language, order);
        }
        if(state == 3)
        {
            // The menu is released before loading so its memory is free for the level.
            if(currentScreen != null)
            {
                currentScreen.releaseResources();
                currentScreen = null;
                System.gc();
            }
            if(!hideRequested)
            {
                // The state changes only once loadNext returns true, and the loading screen
                // repaints every frame until then. With pausedFlag set, state 4 waits for action 1
                // and shows message 34.
                if(progress.loadNext())
                {
                    if(pausedFlag)
                    {
                        changeState(4);
                        setMessageIds(34, 1000);
                    } else
                    {
                        changeState(0);
                    }
                }
            } else
            {
                // A hide during loading stops music and opens menu page 5 with quitFlag set
                // instead of continuing the load.
                stopMusic();
                startScreen(5);
                quitFlag = true;
            }
        }
        // Play starts only on a fresh press of action 1; the random seed is captured at that
        // moment.
        if(state == 4 && consumeKey(1))
        {
            changeState(0);
            GameScreen.captureRandomSeed();
        }
        // progress is released and dropped; a true result reopens the menu with the menuTextGroups
        // string groups and moves it to startLevel; transitionFlag lets the next page it opens be
        // replaced by the score submit (resolveStage) when the online score has risen.
        if(state == 5)
        {
            suspended = false;
            boolean reopenMenu = progress.release();
            progress = null;
            if(reopenMenu)
            {
                changeState(1);
                currentScreen = new Definition();
                currentScreen.loadSprites();
                loadTextPack(language, menuTextGroups);
                transitionFlag = true;
                currentScreen.goTo(startLevel);
            }
        }
        // Actions released during the frame are cleared only now, after all of the frame's logic
        // has seen them as down.
        for(int i = 0; i < keyDownFlags.length; i++)
            if(keyUpFlags[i])
            {
                keyUpFlags[i] = keyDownFlags[i] = false;
                keyRepeatFlags[i] = false;
            }

        repaint();
        serviceRepaints();
        frameCount++;
        int fpsTimeDiff = (int)(fpsTime - fpsLastTime);
        if(fpsTimeDiff > 1000)
        {
            fpsValue = ((frameCount - fpsLastFrame) * 1000) / fpsTimeDiff;
            fpsLastTime = fpsTime;
            fpsLastFrame = frameCount;
        }
        // When the frame took less than 20 ms the thread sleeps for the rest, as the other canvases
        // do: on a fast device frames of 1-2 ms would round the per-frame moves (flyover) to 0.
        if(20L - (System.currentTimeMillis() - loadStartTime) > 0L)
            try
            {
                Thread.sleep(20L - (System.currentTimeMillis() - loadStartTime));
            }
            catch(InterruptedException e) { }
        // lastFrameTime is 0 only before the first frame, when frameDelta keeps its large initial
        // value and is capped to 90 below.
        if(lastFrameTime != 0L)
            frameDelta = System.currentTimeMillis() - lastFrameTime;
        fpsTime += frameDelta;
        // Capping at 90 ms keeps a long stall, such as a garbage collection or resource loading,
        // from jumping the game clock forward.
        if(frameDelta > 90L)
            frameDelta = 90L;
        if(clockRunning)
            gameClock += frameDelta;
        lastFrameTime = System.currentTimeMillis();
        display.callSerially(this);
    }

    /**
     * Builds an image from a PNG resource whose palette is swapped for one stored in dataFile.
     * Either resource failing gives null. The length header in the first two bytes lets
     * createImage later skip those two bytes.
     */
    public static final Image loadSplitImage(String imageFile, String dataFile)
    {
        byte pngData[];
        try
        {
            // The buffer starts at 4096 bytes and grows by 1024 each time it fills.
            int capacity = 4096;
            pngData = new byte[capacity];
            // The first two bytes are reserved for the length
            int pngLength = 2;
            int endCount = -1;
            DataInputStream dataInputStream = null;
            try
            {
                dataInputStream = new DataInputStream(openResource(imageFile));
                byte nextByte;
                do
                {
                    // endCount is -1 until the end tag is seen. On the tag's last byte it is set
                    // to 5 and at once lowered to 4; each of the next four bytes lowers it again,
                    // and 0 stops the loop.
                    if(endCount == 0)
                        break;
                    nextByte = dataInputStream.readByte();
                    pngData[pngLength++] = nextByte;
                    if(pngLength == capacity && endCount != 1)
                    {
                        byte grown[] = new byte[capacity + 1024];
                        System.arraycopy(pngData, 0, grown, 0, pngLength);
                        pngData = grown;
                        capacity += 1024;
                    }
                    // Stop four bytes (the CRC) after the IEND chunk tag
                    if(pngLength > 4 && pngData[pngLength - 1] == 68 && pngData[pngLength - 2] == 78 && pngData[pngLength - 3] == 69 && pngData[pngLength - 4] == 73)
                        endCount = 5;
                    if(endCount > 0)
                        endCount--;
                } while(true);
            }
            catch(Exception e)
            {
                // a failed read keeps the bytes read so far
            }
            finally
            {
                try
                {
                    dataInputStream.close();
                }
                catch(Exception e)
                {
                }
            }
            // Trims the buffer to the exact byte count so the array matches the stored length.
            if(pngLength != capacity)
            {
                byte trimmed[] = new byte[pngLength];
                System.arraycopy(pngData, 0, trimmed, 0, pngLength);
                pngData = trimmed;
            }
            // Stores the total size little-endian. For example, 1502 bytes (2 header plus 1500)
            // store 0xDE and 0x05, which are read back below as 0x05DE - 2 = 1500. The 16-bit
            // field limits the total to 65535 bytes.
            pngData[0] = (byte)(pngLength & 0xff);
            pngData[1] = (byte)(pngLength >> 8);
            System.gc();
        }
        catch(Throwable t)
        {
            return null;
        }
        DataInputStream dataInput = null;
        int paletteLength;
        byte fileBuffer[];
        try
        {
            // dataFile layout: a palette length n, an int that is skipped, then n palette bytes
            // followed by four checksum bytes.
            dataInput = new DataInputStream(openResource(dataFile));
            paletteLength = dataInput.readInt();
            dataInput.readInt();
            fileBuffer = new byte[paletteLength + 4];
            for(int k = 0; k < paletteLength + 4; k++)
                fileBuffer[k] = dataInput.readByte();

        }
        catch(Throwable t)
        {
            try
            {
                dataInput.close();
            }
            catch(Throwable closeError)
            {
            }
            return null;
        }
        try
        {
            dataInput.close();
            // Replace the palette (PLTE) chunk data and its CRC with the ones from the data file
            int j;
            // The scan finds the first PLTE tag, and the bytes after it are overwritten in place
            // while the chunk's own length field is left alone. So the palette in dataFile must
            // have exactly the image palette's length. Without a tag, the scan runs off the array
            // and throws, which gives null.
            for(j = 0; pngData[j] != 80 || pngData[j + 1] != 76 || pngData[j + 2] != 84 || pngData[j + 3] != 69; j++);
            j += 4;
            for(int i = 0; i < paletteLength; i++)
            {
                pngData[j] = fileBuffer[i];
                j++;
            }

            pngData[j++] = fileBuffer[paletteLength];
            pngData[j++] = fileBuffer[paletteLength + 1];
            pngData[j++] = fileBuffer[paletteLength + 2];
            pngData[j++] = fileBuffer[paletteLength + 3];
            int imageLength = (pngData[1] << 8 & 0xff00) + (pngData[0] & 0xff) - 2;
            System.gc();
            Image image = Image.createImage(pngData, 2, imageLength);
            return image;
        }
        catch(Throwable t)
        {
            return null;
        }
    }

    /**
     * Loads the string bank prefix + ".bin" into stringData, charOffsets and stringLengths for
     * getString. The bank has a range-pair count and int start/end pairs, then a string count and
     * each string as a short length with its bytes. Only strings in the groups listed in indices
     * are kept, packed one after another.
     */
    public static final void loadTextPack(String prefix, int indices[])
    {
        short keptLength = 0;
        stringData = null;
        charOffsets = null;
        stringLengths = null;
        resourceCount = 0;
        System.gc();
        short totalDataLen = 0;
        int bufferCapacity = 4096;
        byte bankBuffer[] = null;
        DataInputStream dataIn = null;
        try
        {
            dataIn = openResource((new StringBuffer()).append(prefix).append(".bin").toString());
            ranges = new int[dataIn.readShort() * 2];
            for(int i = 0; i < ranges.length; i++)
                ranges[i] = dataIn.readInt();

            bankBuffer = new byte[4096];
            resourceCount = dataIn.readShort();
            charOffsets = new short[resourceCount];
            stringLengths = new short[resourceCount];
            for(int i = 0; i < resourceCount; i++)
            {
                keptLength = totalDataLen;
                short stringLen = dataIn.readShort();
                // The buffer grows by 2048 whenever the next string would reach its capacity; this
                // is checked for every string, kept or not.
                if(totalDataLen + stringLen >= bufferCapacity)
                {
                    bufferCapacity += 2048;
                    byte grownBuffer[] = new byte[bufferCapacity];
                    System.arraycopy(bankBuffer, 0, grownBuffer, 0, totalDataLen);
                    bankBuffer = grownBuffer;
                }
                // Only strings inside one of the requested ranges are kept
                boolean keep = false;
                charOffsets[i] = totalDataLen;
                // indices name groups in ranges: group g covers strings from ranges[2g] up to but
                // not including ranges[2g+1]. For example, if group 1 holds 10 and 20, strings 10
                // to 19 are kept. Group numbers past the table are ignored.
                for(int j = 0; j < indices.length; j++)
                {
                    int group = indices[j];
                    if(group < ranges.length / 2)
                    {
                        int start = ranges[group * 2];
                        int end = ranges[group * 2 + 1];
                        if(i >= start && i < end)
                        {
                            keep = true;
                            break;
                        }
                    }
                }

                stringLengths[i] = stringLen;
                for(int j = 0; j < stringLen; j++)
                {
                    keptLength = totalDataLen;
                    byte nextByte = dataIn.readByte();
                    if(keep)
                        bankBuffer[totalDataLen++] = nextByte;
                }

                // A skipped string keeps its offset but gets length 0, so getString returns an
                // empty string for it.
                if(!keep)
                {
                    keptLength = totalDataLen;
                    stringLengths[i] = 0;
                }
            }

        }
        catch(Throwable t)
        {
            // On a read error, the data kept so far is still used; keptLength holds the length
            // recorded just before the failed read.
            totalDataLen = keptLength;
        }
        finally
        {
            try
            {
                dataIn.close();
            }
            catch(Throwable t)
            {
            }
        }
        // stringData is trimmed to the bytes actually kept.
        stringData = new byte[totalDataLen];
        if(bankBuffer != null)
            System.arraycopy(bankBuffer, 0, stringData, 0, totalDataLen);
    }

    /**
     * Start-up sequence. It parses the data bank, sizes the screen, reads app properties and the
     * saved record, settles the language, then loads strings, font, menu sprites and music
     * players. Finally it chooses the splash or the language menu and queues run, which starts the
     * frame loop. updateProgress calls move the loading bar between steps.
     */
    public final void loadGameData()
    {
        ServerWorker.initialize(midlet);
        String bankFile = "p";
        // loadedBank keeps the bank from being parsed a second time.
        if(!bankFile.equals(loadedBank))
        {
            String path = (new StringBuffer()).append("/").append(bankFile).append(".dir").toString();
            try
            {
                DataInputStream in = new DataInputStream(BoundedInputStream.openResource(bankFile.getClass(), path));
                try
                {
                    // p.dir layout: a 4-byte little-endian size of the index block, then the block
                    // itself. The block holds an entry count, one offset per entry to a
                    // zero-terminated string, and one id per entry. Then come one byte per entry,
                    // padding to a multiple of four, and a key and a value per entry, all ints
                    // little-endian.
                    byte sizeBytes[] = new byte[4];
                    in.read(sizeBytes);
                    int indexSize = readIntLE(sizeBytes, 0);
                    byte indexBlock[] = new byte[indexSize];
                    in.readFully(indexBlock);
                    int i = 0;
                    int pos = 0;
                    entryCount = readIntLE(indexBlock, pos);
                    pos += 4;
                    stringTable = new String[entryCount];
                    stringIds = new short[entryCount];
                    entryValues = new short[entryCount];
                    entryKeys = new byte[entryCount];
                    for(i = 0; i < entryCount; i++)
                    {
                        int nameOffset = readIntLE(indexBlock, pos);
                        pos += 4;
                        int nameLength = 0;
                        int nameEnd = nameOffset;
                        while(indexBlock[nameEnd] != 0) 
                        {
                            nameLength++;
                            nameEnd++;
                        }
                        char chars[] = new char[nameLength];
                        for(int j = 0; j < nameLength; j++)
                            chars[j] = (char)(indexBlock[nameOffset + j] & 0xff);

                        stringTable[i] = new String(chars, 0, nameLength);
                    }

                    for(i = 0; i < entryCount; i++)
                    {
                        stringIds[i] = (short)readIntLE(indexBlock, pos);
                        pos += 4;
                    }

                    // The one-byte-per-entry area is skipped, then padding brings pos back to a
                    // four-byte boundary; with 5 entries, ((5 + 3) / 4) * 4 - 5 = 3 more bytes are
                    // skipped.
                    for(i = 0; i < entryCount; i++)
                        pos++;

                    pos += ((entryCount + 3) / 4) * 4 - entryCount;
                    for(i = 0; i < entryCount; i++)
                    {
                        entryKeys[i] = (byte)readIntLE(indexBlock, pos);
                        pos += 4;
                        entryValues[i] = (short)readIntLE(indexBlock, pos);
                        pos += 4;
                    }

                    loadedBank = bankFile;
                }
                finally
                {
                    try
                    {
                        in.close();
                    }
                    catch(Throwable throwable) { }
                }
            }
            catch(Throwable throwable) { }
        }
        // State 8 makes paint show the plain loading screen while the rest loads.
        setFullScreenMode(true);
        changeState(8);
        screenWidth = getWidth();
        screenHeight = getHeight();
        updateProgress(0);
        splashImage = loadImage(splashNames[0]);
        updateProgress(5);
        GameScreen.initSprites();
        clockRunning = true;
        String appVersion = midlet.getAppProperty("MIDlet-Version");
        if(appVersion != null)
            version = appVersion.trim();
        // CheatsOn defaults to on when the property is absent.
        cheatsEnabled = getFlagProperty("CheatsOn", true);
        hasRepeatEvents = hasRepeatEvents();
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        // Forced sizes replace the measured size for drawing, but centerX and centerY keep the
        // real canvas centre, since they were computed just before.
        String stringWidth = midlet.getAppProperty("FORCEDSCREENWIDTH");
        if(stringWidth != null)
            screenWidth = Integer.parseInt(stringWidth.trim());
        String stringHeight = midlet.getAppProperty("FORCEDSCREENHEIGHT");
        if(stringHeight != null)
            screenHeight = Integer.parseInt(stringHeight.trim());
        catalogUrl = midlet.getAppProperty("UNITYGAMECATALOGURL");
        demoMode = getFlagProperty("UNITYDEMOMODE", false);
        boolean valid = false;
        language = null;
        FixedMath.loadTables();
        try
        {
            // The store is opened without being created, so a first run with no store throws and
            // leaves valid false. The fields below must be read in exactly the order saveGame
            // writes them.
            if(recordStore == null)
                recordStore = RecordStore.openRecordStore("ISOGAME", false);
            if(recordStore != null)
            {
                byte bytes[] = recordStore.getRecord(1);
                DataInputStream recordIn = new DataInputStream(new ByteArrayInputStream(bytes));
                musicPlayed = recordIn.readBoolean();
                byte langA = recordIn.readByte();
                byte langB = recordIn.readByte();
                String savedLanguage = null;
                // Both bytes must be non-zero for a saved language to count; saveGame writes zeros
                // when there is none.
                if(langA != 0 && langB != 0)
                    savedLanguage = (new StringBuffer()).append("").append((char)langA).append((char)langB).toString();
                language = savedLanguage;
                GameScreen.posX = recordIn.readInt();
                for(int i = 0; i < GameScreen.levelData.length; i++)
                    if(GameScreen.levelData[i] != null)
                        GameScreen.levelData[i].cleared = recordIn.readBoolean();

                GameScreen.cursorIndex = recordIn.readInt();
                GameScreen.matchIndex = recordIn.readInt();
                GameScreen.bonusScore = recordIn.readInt();
                GameScreen.charge = recordIn.readInt();
                GameScreen.gameSpeed = recordIn.readInt();
                GameScreen.frameCounter = recordIn.readInt();
                GameScreen.originRow = recordIn.readInt();
                // An originRow of -1 leaves savedLevel unchanged.
                if(GameScreen.originRow != -1)
                    savedLevel = GameScreen.originRow;
                for(int i = 0; i < GameScreen.definitions.length; i++)
                {
                    GameScreen.definitions[i].cleared = recordIn.readBoolean();
                    GameScreen.definitions[i].savedScreen = recordIn.readInt();
                }

                GameScreen.pendingEvent = recordIn.readInt();
                GameScreen.groupIndex = recordIn.readInt();
                for(int i = 0; i < Definition.levelDone.length; i++)
                    Definition.levelDone[i] = recordIn.readBoolean();

                valid = true;
                musicEnabled = recordIn.readBoolean();
                ServerWorker.retryScore = recordIn.readInt();
                ServerWorker.retryPending = recordIn.readBoolean();
                ServerWorker.confirmedScore = recordIn.readInt();
                recordIn.close();
                recordStore.closeRecordStore();
                recordStore = null;
                System.gc();
            } else
            {
                valid = false;
            }
        }
        catch(Exception e)
        {
            valid = false;
        }
        updateProgress(20);
        // A known operator other than 2 forces English and marks the language as not detected.
        // Otherwise a forced-language property wins, then the saved language. Only when neither
        // exists does English become the default with languageDefault set, which later opens menu
        // page 11 instead of the splash.
        if(ServerWorker.operatorKnown && ServerWorker.transportVer != 2)
        {
            languageDefault = false;
            language = "EN";
            languageDetected = false;
        } else
        {
            String forced = midlet.getAppProperty("UNITYFORCELANGUAGE");
            if(forced == null)
            {
                languageDetected = true;
                if(language == null)
                {
                    forced = "EN";
                    languageDefault = true;
                    language = forced;
                }
            } else
            {
                language = forced;
            }
        }
        ServerWorker.configure(midlet, language);
        updateProgress(40);
        // Strings are loaded only now that the language is settled; menuTextGroups selects the groups
        // the menu needs.
        loadTextPack(language, menuTextGroups);
        SpriteSheet menuFont;
        try
        {
            // Any failure while building the menu font leaves the sheet null.
            menuFont = new SpriteSheet();
            menuFont.image = loadImage("menufont.png");
            menuFont.loadData("menufont.dat");
            menuFont.shift(menuFont.adjustX(0, 0, false), menuFont.applyOffsetY(0, 0));
            menuFont.flipEnabled = false;
        }
        catch(Throwable t)
        {
            menuFont = null;
        }
        defaultFont = menuFont;
        updateProgress(60);
        menuFont = defaultFont;
        // Each character's position in this string is its frame index in the font sheet, so the
        // two must be changed together.
        charset = "0123456789'\",()/\\?\u00bf.:!\u00a1+-#%$@\u00a9\u00baABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c2\u00ca\u00ce\u00d4\u00db\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c4\u00cb\u00cf\u00d6\u00dc\u00d1\u00c7\u00e7abcdefghijklmnopqrstuvwxyz\u00e2\u00ea\u00ee\u00f4\u00fb\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e4\u00eb\u00ef\u00f6\u00fc\u00f1_;\u00ab\u00bb\u201e\u00ae\u2019\u201d\u00a3&\u20ac\u201c";
        font = menuFont;
        charSpacing = 1;
        // lineHeight is the height of frame 0; banners and multi-line text step by lineHeight + 3.
        lineHeight = menuFont.getFrameHeight(0);
        currentScreen = new Definition();
        updateProgress(80);
        currentScreen.loadSprites();
        String files[] = {
            "title"
        };
        playerCount = files.length;
        players = new Player[playerCount];
        // Each music file becomes a realized MIDI player stored in players, and its stream is
        // closed right after creation. A failure leaves that entry null and loading continues.
        for(int i = 0; i < playerCount; i++)
            if(files[i] != null)
            {
                DataInputStream in = null;
                try
                {
                    in = openResource(files[i]);
                    try
                    {
                        players[i] = Manager.createPlayer(in, "audio/midi");
                        if(players[i] != null)
                            players[i].realize();
                    }
                    catch(Throwable throwable) { }
                    finally
                    {
                        try
                        {
                            in.close();
                        }
                        catch(Throwable closeError) { }
                    }
                }
                catch(Throwable throwable) { }
            }

        updateProgress(100);
        // With a detected or forced language, a missing or unreadable save is written first so the
        // store exists, and the splash follows. With the default language, the menu opens at page
        // 11 and nothing is saved yet.
        if(!languageDefault)
        {
            if(!valid)
                saveGame();
            changeState(7);
        } else
        {
            changeState(1);
            currentScreen.goTo(11);
        }
        bannerTimer = 0;
        bannerLines = null;
        bannerIcon = -1;
        // lineY keeps one text row 2 pixels above the bottom edge for the overlay messages.
        lineY = (screenHeight - lineHeight) - 2;
        // Queues the first frame; from then on run re-queues itself.
        display.callSerially(this);
    }

    /**
     * Writes the same fields in the same order that loadGameData reads them into record 1,
     * creating the store if needed. A full store sets saveFailed only on the first failure, while
     * writeErrors counts every one; other errors are ignored. The store reference is dropped on
     * every path.
     */
    public final void saveGame()
    {
        try
        {
            if(recordStore == null)
                recordStore = RecordStore.openRecordStore("ISOGAME", true);
            if(recordStore != null)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream os = new DataOutputStream(bytes);
                os.writeBoolean(musicPlayed);
                char firstChar = '\0';
                char secondChar = '\0';
                // Exactly two language bytes are always written, zeros when the language has fewer
                // than two characters, which loadGameData reads as no saved language.
                if(language != null && language.length() >= 2)
                {
                    firstChar = language.charAt(0);
                    os.writeByte(firstChar);
                    secondChar = language.charAt(1);
                } else
                {
                    os.writeByte(0);
                }
                os.writeByte(secondChar);
                os.writeInt(GameScreen.posX);
                for(int i = 0; i < GameScreen.levelData.length; i++)
                    if(GameScreen.levelData[i] != null)
                        os.writeBoolean(GameScreen.levelData[i].cleared);

                os.writeInt(GameScreen.cursorIndex);
                os.writeInt(GameScreen.matchIndex);
                os.writeInt(GameScreen.bonusScore);
                os.writeInt(GameScreen.charge);
                os.writeInt(GameScreen.gameSpeed);
                os.writeInt(GameScreen.frameCounter);
                os.writeInt(GameScreen.originRow);
                for(int i = 0; i < GameScreen.definitions.length; i++)
                {
                    os.writeBoolean(GameScreen.definitions[i].cleared);
                    os.writeInt(GameScreen.definitions[i].savedScreen);
                }

                os.writeInt(GameScreen.pendingEvent);
                os.writeInt(GameScreen.groupIndex);
                for(int i = 0; i < Definition.levelDone.length; i++)
                    os.writeBoolean(Definition.levelDone[i]);

                os.writeBoolean(musicEnabled);
                os.writeInt(ServerWorker.retryScore);
                os.writeBoolean(ServerWorker.retryPending);
                os.writeInt(ServerWorker.confirmedScore);
                os.flush();
                byte recordData[] = bytes.toByteArray();
                os.close();
                // The first save adds the record, which becomes record 1 in a new store; later
                // saves overwrite record 1.
                if(recordStore.getNumRecords() == 0)
                    recordStore.addRecord(recordData, 0, recordData.length);
                else
                    recordStore.setRecord(1, recordData, 0, recordData.length);
            }
            recordStore.closeRecordStore();
            recordStore = null;
        }
        catch(RecordStoreFullException rsfe)
        {
            if(writeErrors == 0)
                saveFailed = true;
            writeErrors++;
        }
        catch(Throwable throwable) { }
        if(recordStore != null)
            try
            {
                recordStore.closeRecordStore();
            }
            catch(Throwable throwable) { }
        recordStore = null;
        System.gc();
    }

    /**
     * Draws the banner set up by a show method. A banner of 100 or more lines covers the whole
     * screen, shows scroll arrows and draws at most 98 lines from firstVisibleLine. Shorter banners
     * draw every line inside their box, each centred within textWidth.
     */
    public static void drawBanner(Graphics g)
    {
        if(bannerTimer != 0 || bannerSticky)
        {
            bannerTimer -= 0;
            scrollable = false;
            if(bannerLines != null)
            {
                int boxWidth;
                int boxY;
                int boxX;
                int boxHeight;
                // 100 or more lines fill the whole screen and scroll
                if(bannerLines.length >= 100)
                {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    boxWidth = screenWidth - 4;
                    boxY = 2;
                    boxX = 2;
                    boxHeight = screenHeight - 4;
                } else
                {
                    g.setColor(0xffffff);
                    g.fillRect(bannerX, bannerY, bannerWidth, bannerHeight);
                    g.setColor(0);
                    boxX = bannerX + 2 + 2;
                    boxY = bannerY + 2;
                    boxWidth = bannerWidth - 4 - 4;
                    boxHeight = bannerHeight - 4;
                }
                // The inner box, inset 4 pixels horizontally and 2 vertically in the small form,
                // is filled over the white background, which leaves a white border.
                g.fillRect(boxX, boxY, boxWidth, boxHeight);
                if(Definition.portraitSprites != null && bannerIcon >= 0)
                    Definition.portraitSprites.drawFrame(g, bannerIcon, iconX, iconY, false);
                int y = textY;
                if(bannerLines.length >= 100)
                {
                    // lineCount and scrollable tell the caller how many lines there are and that
                    // firstVisibleLine may be moved.
                    lineCount = bannerLines.length;
                    scrollable = true;
                    Definition.drawArrowPair(g, y + 6, screenHeight - 12, screenWidth / 2);
                    y += lineHeight + 3;
                }
                int i = firstVisibleLine;
                while(i < bannerLines.length && (i < 98 + firstVisibleLine || !scrollable)) 
                {
                    // Centring uses half the space left in textWidth; for example, textWidth 100
                    // and a 60-pixel line give x = textX + 20.
                    int x = textX + (textWidth - textWidth(bannerLines[i]) >> 1);
                    drawText(g, bannerLines[i], x, y);
                    i++;
                    y += lineHeight + 3;
                }
            }
        }
    }

    /**
     * Paints by state: 8 shows the loading screen without text, 0 the game, 1 the menu, 7 the
     * current splash, and 3 to 5 the loading screen with text. The frame-rate number appears when
     * cheatFlag is on. A one-pixel line is drawn down the left and right edges on every paint.
     */
    public void paint(Graphics g)
    {
        if(state == 8)
            drawLoadingScreen(g, 0xffffff, 0, 0xbb9900, false);
        if(state == 0)
            progress.paint(g);
        if(state == 1)
            currentScreen.drawScreen(g);
        if(state == 7 && splashIndex >= 0)
        {
            g.setColor(splashColors[splashIndex]);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if(splashImage != null)
            {
                // Centred on the screen; MIDP treats anchor 0 as TOP|LEFT, so these are top-left
                // coordinates.
                g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 0);
                if(overlayImage != null)
                {
                    // The overlay sits at the picture's top-left corner, clamped to the screen
                    // when the picture is larger than the screen.
                    int overlayX = (screenWidth - splashImage.getWidth()) / 2;
                    int overlayY = (screenHeight - splashImage.getHeight()) / 2;
                    if(overlayX < 0)
                        overlayX = 0;
                    if(overlayY < 0)
                        overlayY = 0;
                    g.drawImage(overlayImage, overlayX, overlayY, 0);
                }
                if(splashIndex == 2)
                {
                    int margin = screenWidth / 8;
                    // Splash 2 also shows string 23, wrapped with a margin of one eighth of the
                    // width on each side, three quarters of the way down.
                    String lines[] = wrapTextLines(getString(23), margin, screenWidth);
                    Definition.drawLines(g, lines, margin, (screenHeight * 3) / 4, 1);
                }
            }
        }
        if(state == 3 || state == 4 || state == 5)
            drawLoadingScreen(g, 0, 0xffffff, 0xbb9900, true);
        if(cheatFlag)
        {
            g.setColor(65280);
            // Anchor 36 is BOTTOM|LEFT, so the number's bottom edge sits four fifths of the way
            // down.
            g.drawString(Integer.toString(fpsValue), 0, (screenHeight * 4) / 5, 36);
        }
        g.setColor(0);
        g.drawLine(0, 0, 0, screenHeight);
        g.drawLine(screenWidth - 1, 0, screenWidth - 1, screenHeight);
    }

    /**
     * Draws the progress bar over the first splash picture, or only the overlay messages in state
     * 4. For example, on a 240 by 320 screen the bar is 192 by 12 at (24, 288), and the fill is at
     * most 187 by 6 at (26, 291). In states 3 and 4, GameScreen's heading and status text are
     * added on top.
     */
    public final void drawLoadingScreen(Graphics g, int clear, int border, int fill, boolean displayText)
    {
        if(state != 4)
        {
            int barWidth = (screenWidth * 8) / 10;
            int barHeight = (screenHeight * 4) / 100;
            // Bar and fill heights are made even so the fill can be centred exactly inside the
            // bar.
            if(barHeight % 2 != 0)
                barHeight--;
            int barY = (screenHeight * 9) / 10;
            int barX = screenWidth / 10;
            int fillMaxWidth = (screenWidth * 78) / 100;
            int fillHeight = (screenHeight * 2) / 100;
            if(fillHeight % 2 != 0)
                fillHeight--;
            int fillX = (screenWidth - fillMaxWidth) / 2;
            g.setColor(clear);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int fillY = barY + barHeight / 2 - fillHeight / 2;
            if(splashImage != null)
                g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 0);
            (new StringBuffer()).append("  loading text: ").append(displayText).toString();
            if(displayText)
                drawAlignedText(g, getString(41), screenWidth >> 1, barY - (lineHeight * 3 >> 1), 1);
            (new StringBuffer()).append("  drawing bar at: (").append(fillX).append(", ").append(fillY).append(")").toString();
            g.setColor(border);
            g.fillRect(barX, barY, barWidth, barHeight);
            g.setColor(fill);
            // The fill grows with loadProgress from 0 to 100; at 50 on a 240-pixel screen it is
            // 187 * 50 / 100 = 93 pixels wide.
            g.fillRect(fillX, fillY, (loadProgress * fillMaxWidth) / 100, fillHeight);
        } else
        {
            g.setColor(clear);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawOverlay(g);
        }
        if(state == 3 || state == 4)
        {
            int mode = GameScreen.mode;
            int kind = GameScreen.getCurrentCount();
            int titleId = GameScreen.getCurrentHigh();
            if(titleId != -1)
                drawAlignedText(g, getString(titleId), 0, screenHeight / 40, 1);
            // && binds tighter than ||, so mode 1 always shows string 309, while mode 2 needs the
            // value 2.
            if(mode == 1 || mode == 2 && kind == 2)
            {
                int icon = GameScreen.getStatusIcon();
                Definition.portraitSprites.drawFrame(g, icon, centerX, lineY / 4, false);
                String lines[] = splitTextLines(getString(309), 0, screenWidth);
                int y = lineY / 2;
                for(int i = 0; i < lines.length; i++)
                {
                    drawAlignedText(g, lines[i], 0, y, 1);
                    y += lineHeight + 3;
                }

            } else
            if(mode == 2 && (kind == 3 || kind == 5 || kind == 4 || kind == 6))
            {
                int icon = GameScreen.getStatusIcon();
                Definition.portraitSprites.drawFrame(g, icon, centerX, lineY / 4, false);
                String lines[] = splitTextLines(GameScreen.getStatusText(), 0, screenWidth);
                int y = lineY / 2;
                for(int i = 0; i < lines.length; i++)
                {
                    drawAlignedText(g, lines[i], 0, y, 1);
                    y += lineHeight + 3;
                }

            } else
            if(mode == 3)
            {
                String lines[] = splitTextLines(GameScreen.getStatusText(), 0, screenWidth);
                // Height of all lines with 3-pixel gaps and none after the last, used to centre
                // the block above lineY.
                int textHeight = lines.length * (lineHeight + 3) - 3;
                int y = (lineY - textHeight) / 2;
                for(int i = 0; i < lines.length; i++)
                {
                    drawAlignedText(g, lines[i], 0, y, 1);
                    y += lineHeight + 3;
                }

            }
        }
    }

    /**
     * The box extends 5 pixels around the given area, and the text is placed at the given offsets
     * inside it. The box grows to fit the wrapped lines; for example, with lineHeight 10, three
     * lines and textOffsetY 0, it needs 3 * 13 - 3 + 10 = 46. The banner lasts showTime on the
     * game clock.
     */
    public static void showBannerMessage(String text, int x, int y, int width, int height, int textOffsetX, int textOffsetY, int wrapWidth, int showTime)
    {
        bannerLines = splitTextLines(text, 0, wrapWidth);
        if(bannerLines != null)
        {
            bannerX = x - 5;
            bannerY = y - 5;
            bannerWidth = width + 10;
            bannerHeight = height + 10;
            textX = x + textOffsetX;
            textY = y + textOffsetY;
            textWidth = wrapWidth;
            int bottom = textOffsetY + bannerLines.length * (lineHeight + 3) - 3 + 10;
            if(bottom > bannerHeight)
                bannerHeight = bottom;
            bannerTimer = (int)gameClock + showTime;
        }
    }

    /**
     * textCenterX is used as the horizontal centre and textCenterY as the vertical centre of the text
     * block; for example, centre 120 with contentWidth 100 gives textLeft 70. The box is sized to
     * the wrapped lines plus 5 pixels on each side.
     */
    public static void showCenteredBanner(String text, int textCenterX, int textCenterY, int contentWidth, int durationMs)
    {
        int textLeft = textCenterX - (contentWidth >> 1);
        int textRight = textLeft + contentWidth;
        bannerLines = splitTextLines(text, textLeft, textRight);
        if(bannerLines != null)
        {
            int totalHeight = bannerLines.length * (lineHeight + 3) - 3;
            bannerX = textLeft - 5;
            int bannerTop = textCenterY - (totalHeight >> 1);
            bannerY = bannerTop - 5;
            bannerWidth = contentWidth + 10;
            bannerHeight = totalHeight + 10;
            textX = textLeft;
            textY = bannerTop;
            textWidth = contentWidth;
            bannerTimer = (int)gameClock + durationMs;
            firstVisibleLine = 0;
        }
    }

    /**
     * Anchored at its top-left text corner; the box height follows the wrapped line count and the
     * banner starts at its first line.
     */
    public static void showBannerAt(String text, int x, int y, int width, int duration)
    {
        bannerLines = splitTextLines(text, x, x + width);
        if(bannerLines != null)
        {
            bannerX = x - 5;
            bannerWidth = width + 10;
            bannerY = y - 5;
            textX = x;
            textY = y;
            textWidth = width;
            bannerHeight = bannerLines.length * (lineHeight + 3) - 3 + 10;
            bannerTimer = (int)gameClock + duration;
            firstVisibleLine = 0;
        }
    }

    /**
     * Menu page opened when a finished game releases progress in state 5.
     */
    public static int startLevel = 0;
    /**
     * Counts full-store failures in saveGame; only the first sets saveFailed.
     */
    private int writeErrors;
    public static FF42D midlet;
    public int fpsValue;
    public long fpsTime;
    public long fpsLastTime;
    public int fpsLastFrame;
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Game-clock time at which the current splash picture appeared, or -1 before the first.
     */
    public int splashTime;
    /**
     * Ring of the last five raw key codes, written by keyPressed and read by the cheat check in
     * run.
     */
    public int keyBuffer[];
    public int keyBufferPos;
    public static SpriteSheet defaultFont;
    public static Game instance;
    public static boolean languageDetected;
    public static boolean languageDefault;
    public static int lineHeight;
    public static int centerX;
    public static int centerY;
    public static int lastTextWidth;
    public static int lastTextX;
    /**
     * Set while a menu is open; run and paint call it directly in state 1, so it must not be null
     * then.
     */
    public static Definition currentScreen;
    public static int keyLeft;
    public static int keyDown;
    public static int keyUp;
    public static String version;
    public static boolean hasRepeatEvents;
    public static boolean transitionFlag;
    /**
     * Byte offset and byte length of each string within stringData, filled by loadTextPack and
     * read by getString.
     */
    private static short charOffsets[];
    private static byte stringData[];
    private static short stringLengths[];
    public static int frameCount;
    public static long startTime;
    /**
     * Starts very large so the first frame is capped to 90 ms instead of using a missing previous
     * time.
     */
    public static long frameDelta;
    public static long lastFrameTime;
    public static long gameClock;
    /**
     * When false, gameClock does not advance; hideNotify, startScreen and endScreen switch it.
     */
    public static boolean clockRunning;
    public static boolean hideRequested;
    public static boolean pausedFlag;
    public static boolean quitFlag;
    /**
     * Set while a menu opened by startScreen is up, so showNotify does not restart the clock under
     * it.
     */
    public static boolean suspended;
    private static Display display;
    public static int loadProgress;
    /**
     * Selects which branches of run and paint act each frame; changeState also resets the overlay
     * messages.
     */
    public static int state;
    public static String language;
    private static String charset;
    private static SpriteSheet font;
    private static int charSpacing;
    public static int lineY;
    private static int scrollOffset;
    public static int scrollStart;
    public static String scrollText;
    private static int scrollX;
    private static int scrollY;
    private static int scrollWidth;
    /**
     * Overlay string ids drawn by drawOverlay; 1000 means nothing on that side.
     */
    public static int topMessageId;
    public static int bottomMessageId;
    public static boolean saveFailed;
    public static boolean musicEnabled;
    private static Player players[];
    private static Player midiPlayer;
    /**
     * Start and end string index pairs, one pair per group, read from the string bank.
     */
    private static int ranges[];
    private static int playerCount;
    public static int firstVisibleLine;
    public static boolean scrollable;
    public static int lineCount;
    private static RecordStore recordStore;
    private static int messageTimer;
    /**
     * Absolute expiry on the game clock, or 0 when no banner is shown.
     */
    private static int bannerTimer;
    private static String bannerLines[];
    private static int bannerX;
    private static int bannerY;
    private static int bannerWidth;
    private static int bannerHeight;
    private static int textX;
    private static int textY;
    private static int textWidth;
    /**
     * Icon frame drawn in the banner, or -1 for none.
     */
    private static int bannerIcon;
    private static int iconX;
    private static int iconY;
    private static int resourceCount;
    /**
     * Name of the data bank already parsed by loadGameData, so the bank is read only once.
     */
    private static String loadedBank = null;
    private static int entryCount = 0;
    private static String stringTable[];
    private static short stringIds[];
    private static short entryValues[];
    private static byte entryKeys[];
    private static boolean bannerSticky;
    /**
     * Flat pairs of key code and action index, searched by mapKey.
     */
    private static short keyMap[];
    public static long keyTimes[];
    public static boolean keyDownFlags[];
    public static boolean keyRepeatFlags[];
    public static boolean keyUpFlags[];
    /**
     * Owner of the play state: run drives its input, update and loading steps, and paint draws it
     * in state 0.
     */
    public static GameScreen progress;
    public static int lastStage;
    public static boolean musicPlayed;
    private static boolean cheatFlag;
    /**
     * Group numbers passed to loadTextPack: menuTextGroups for the menu, raceTextGroups while loading
     * a level.
     */
    public static int menuTextGroups[];
    public static int raceTextGroups[];
    /**
     * Four slots with parallel data arrays; an id of -1 marks a free slot.
     */
    public static int slotId[];
    public static int slotArg[];
    public static SpriteSheet slotObj[];
    public static int slotHp[];
    public static int slotMp[];
    public static int slotLevel[];
    public static int slotDef[];
    public static int slotSpeed[];
    public static int slotSkills[][];
    public static int slotItems[][];
    public static int slotEffects[][];
    public static int spareValue;
    public static Image spareImage;
    public static int savedLevel;
    public static Image splashImage;
    public static Image overlayImage;
    /**
     * Index of the splash picture on screen; -1 before the first, and 3 ends the sequence.
     */
    public static int splashIndex;
    public static boolean cheatsEnabled;
    public static String catalogUrl;
    public static boolean demoMode;
    public static int lastDigit;
    public static int lastKeyCode;
    public static int key0;
    public static int key1;
    public static int key2;
    public static int key3;
    public static int key4;
    public static int key5;
    public static int key6;
    public static int key7;
    public static int key8;
    public static int key9;
    /**
     * Menu page to open once the full-store notice is dismissed.
     */
    public static int pendingScreen;
    public static boolean autoStart;
    public static int cheatScore;

    /**
     * Sets the start values before any instance exists; startTime is taken here, so elapsedMillis
     * counts from class loading.
     */
    static 
    {
        stringTable = null;
        stringIds = null;
        entryValues = null;
        entryKeys = null;
        charset = null;
        font = null;
        charSpacing = 0;
        lineHeight = 0;
        stringData = null;
        charOffsets = null;
        stringLengths = null;
        topMessageId = 1000;
        bottomMessageId = 1000;
        frameCount = 0;
        startTime = System.currentTimeMillis();
        frameDelta = 10000000L;
        lastFrameTime = 0L;
        gameClock = 0L;
        clockRunning = true;
        midlet = null;
        splashImage = null;
        overlayImage = null;
        splashIndex = -1;
        pausedFlag = false;
        hideRequested = false;
        suspended = false;
        quitFlag = false;
        cheatsEnabled = true;
        musicPlayed = false;
        loadProgress = 0;
        // The splash state is the starting value; loadGameData moves to 8 while loading and then
        // to 7 or the menu.
        state = 7;
        language = "EN";
        version = "0.0.0";
        catalogUrl = "";
        cheatFlag = false;
        lastDigit = -999;
        lastKeyCode = -999;
        key0 = 48;
        key1 = 49;
        key2 = 50;
        key3 = 51;
        key4 = 52;
        key5 = 53;
        key6 = 54;
        key7 = 55;
        key8 = 56;
        key9 = 57;
        pendingScreen = 0;
        autoStart = false;
        menuTextGroups = new int[] {
            1, 3, 4, 0, 5, 6
        };
        int altOrder[] = {
            1, 2, 7, 6
        };
        raceTextGroups = new int[] {
            1, 2, 3, 7, 6
        };
        languageDetected = false;
        languageDefault = false;
        recordStore = null;
        messageTimer = 0;
        bannerTimer = 0;
        bannerSticky = false;
        scrollStart = 0;
        scrollOffset = 0;
        musicEnabled = true;
        firstVisibleLine = 0;
        scrollable = false;
        lineCount = 0;
    }

}
