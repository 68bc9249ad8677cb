/*
 * Runs a MIDP game. The thread from startThread executes run, which reads a pack directory,
 * restores saved progress, picks a language and loads text, font and music. It then loops about
 * every 20 ms, stepping the screen chosen by the static state value and repainting. Almost all
 * data is static and shared by that thread and the event callbacks; key handlers only set flags
 * that game code reads and clears. Dialog and toast timers compare against gameTime, which grows
 * only while updating is set. The (Display, FF42D) constructor must run first, since it fills the
 * key arrays and sets instance.
 */
package unnamed;

import com.ixtatec.ff42d.FF42D;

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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class GameCanvas extends Canvas implements CommandListener, Runnable
{
    // =================================================================
    // Resources
    // =================================================================

    // pairs of (key code, key index)
    public static final short[] defaultKeys = {
        -6, 1, -7, 2, -3, 3, -4, 4,
        -1, 5, -2, 6, '4', 3, '6', 4,
        '2', 5, '8', 6, '5', 7, -5, 7
    };

    /**
     * Null until run has parsed the pack directory, after which it is set to "p". loadPack builds
     * each pack path as a slash, this prefix, the pack id and ".pak", and run skips parsing the
     * directory again once the prefix holds "p".
     */
    private static String resourcePrefix = null;
    /**
     * Images shown in turn by the splash state; splashIndex 0 to 2 picks both the image here and
     * the matching background fill colour in splashColors.
     */
    public String[] splashNames;
    public int[] splashColors;

    // =================================================================
    // Static fields
    // =================================================================

    private static boolean cheatToggle;
    /**
     * Characters the bitmap font can draw: a character's position in this string is the font frame
     * drawn for it, and characters missing from it are measured and drawn with zero width.
     */
    private static String glyphCharset;
    /**
     * Scene whose frames are the glyphs; run assigns the menu scene here, and advance(0) also
     * serves as the width of a space.
     */
    private static Scene font;
    /**
     * Text bytes kept by loadTextPack, addressed through textOffsets and textLengths by text id;
     * entries outside the requested packs have length 0 and no bytes here.
     */
    private static byte[] textData;
    private static short[] keyTable;
    /**
     * One Player per track name prepared in run, with playerCount as their number; a null entry
     * means that track could not be created.
     */
    private static Player[] players;
    private static short[] textOffsets;
    private static byte[] packData;
    /**
     * Player last started by playTrack; it stays referenced after a stop so it can be restarted or
     * deallocated when another track replaces it.
     */
    private static Player currentPlayer;
    private static short[] textLengths;
    private static int packCount;
    private static int entryCount;
    /**
     * Parallel arrays indexed by directory entry: name, byte size, owning pack id and byte offset
     * inside that pack. Sizes and offsets are stored as shorts and read back masked with 65535, so
     * each covers 0 to 65535.
     */
    private static String[] packNames;
    /**
     * Read from the text file: one pair of entry indices per text pack, so pack p covers entries
     * from packRanges[2p] up to but not including packRanges[2p+1].
     */
    private static int[] packRanges;
    private static short[] packSizes;
    private static short[] packOffsets;
    private static byte[] packIds;
    private static int letterSpacing;
    /**
     * Id of the pack whose bytes are currently in packData, or -1 when none is; openResource and
     * loadImage compare against it so a pack is only read again when a different one is needed.
     */
    private static int loadedPackId = -1;
    private static int playerCount;
    /**
     * position % 64 stored by the last playTrack that started a player; a new request with a
     * higher mark is refused while that player is still running.
     */
    private static int lastPlayerTick;
    private static RecordStore recordStore;
    /**
     * gameTime at which the toast expires, 0 when no toast is shown.
     */
    private static int toastEndTime;
    /**
     * gameTime at which the dialog expires, 0 when no dialog is shown; expireTimers leaves a
     * sticky dialog's end time alone, and drawDialog also shows a sticky dialog.
     */
    private static int dialogEndTime;
    private static boolean dialogSticky;
    private static String[] dialogLines;
    /**
     * Dialog geometry set by the showDialog methods: the box coordinates include a 5 px margin
     * around the text block, and text lines are centred within dialogTextW starting at
     * dialogTextX, dialogTextY.
     */
    private static int dialogBoxX;
    private static int dialogBoxY;
    private static int dialogBoxW;
    private static int dialogBoxH;
    private static int dialogTextX;
    private static int dialogTextY;
    private static int dialogTextW;
    private static int dialogIcon;
    private static int dialogIconX;
    private static int dialogIconY;
    /**
     * Scrolling toast state: typeStart is the first visible character, advanced by updateToast,
     * while typeX, typeY and typeMaxW give where it is drawn and how wide it may be.
     */
    private static int typeStart;
    private static int typeX;
    private static int typeY;
    private static int typeMaxW;

    public static int centerY;
    public static boolean wasHidden;

    public static int[] slotCounters;
    public static int[] slotFlags;

    /**
     * Bumped once per loop pass; run compares it against fpsFrameMark to compute fps.
     */
    public static int frameCount;
    public static long startTime;
    /**
     * Milliseconds between the last two loop passes, capped at 200 by run before it is added to
     * gameTime.
     */
    public static long frameDelta;
    public static long lastFrameTime;
    /**
     * Sum of capped frame deltas taken only while updating is true. Every timer in this class and
     * the splash delays measure against it, so they pause while the canvas is hidden or a
     * transition is running.
     */
    public static long gameTime;
    public static boolean updating;
    public static Thread gameThread;
    public static FF42D midlet;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static Image splashImage;
    public static Image logoImage;
    /**
     * -1 before the first splash; run advances it to 0, 1 and 2, and on reaching 3 leaves the
     * splash state for state 1.
     */
    public static int splashIndex;
    public static boolean pendingNext;
    /**
     * Set by hideNotify during state 0 or 3; run answers it by saving and switching to screen 4
     * from state 0, or to screen 5 from state 3.
     */
    public static boolean pendingSwitch;
    /**
     * True from switchToScreen until changeScreen or the state 5 handling in run clears it; while
     * set, showNotify does not resume updating.
     */
    public static boolean transitioning;
    public static boolean exitPending;
    /**
     * Set when the canvas is hidden in state 1; run restarts track 0 once the canvas is shown
     * again and no switch is pending.
     */
    public static boolean resumeNeeded;
    public static int score;
    public static int bottomY;
    public static int typeStartTime;
    public static String typeText;
    public static boolean storeFull;
    public static int currentScreenId;
    public static int statusCode;
    public static boolean skipDraw;
    public static boolean unlockFlag;
    public static int savedLevel;
    /**
     * Six-slot table kept in parallel arrays; after initSlots every id holds -1 for a free slot,
     * and findKeySlot, allocSlot, findSlot and releaseSlot all search these six entries.
     */
    public static int[] slotIds;
    public static int[] slotValues;
    public static Scene[] slotScreens;
    public static int[] slotAnchors;
    public static int[] slotKind;
    public static int[] slotStates;
    public static int[][] slotTable;
    public static int[][] slotList;
    public static int[][] slotData;
    public static Scene mainScene;
    public static int hudLeftId;
    public static int hudRightId;
    public static int keyDigit6;
    public static int keyDigit7;
    public static int keyDigit8;
    public static int keyDigit9;

    public static int cfgFirst;
    public static int cfgSecond;
    public static int cfgThird;

    /**
     * Text pack numbers passed to loadTextPack: menuPacks when scene screens are loaded, gamePacks
     * when state 2 starts gameplay. Each number selects one pair in packRanges.
     */
    public static int[] menuPacks;
    public static int[] gamePacks;
    public static boolean languageAuto;
    /**
     * Set when neither a saved nor a forced language exists; run then opens screen 11 directly
     * instead of running the splash sequence.
     */
    public static boolean languageDefault;
    public static Scene gameScene;
    public static Scene menuScene;
    public static GameCanvas instance;
    /**
     * Height of glyph frame 0; wrapped lines are always laid out lineHeight + 3 apart.
     */
    public static int lineHeight;
    /**
     * Width and left edge of the last string drawn by drawAlignedText.
     */
    public static int lastStringWidth;
    public static int stringX;

    public static boolean cheatsOn;
    public static Image spareImage;
    public static Scene currentScene;

    public static boolean soundEnabled;
    /**
     * Per key index: time of the last press, pressed flag, repeat flag and release flag. Event
     * callbacks set them; game code clears pressed and repeat through the consume methods, and run
     * clears all three for released keys at the end of each frame.
     */
    public static long[] keyTimes;
    public static boolean[] keyPressedFlags;
    public static boolean[] keyRepeatFlags;
    public static boolean[] keyReleaseFlags;
    public static boolean hasRepeatEvents;

    /**
     * Loading percentage 0 to 100, drawn as the fill of the bar in drawScreenFrame.
     */
    public static int progress;
    /**
     * Selects what run steps and paint draws each frame: 8 initial loading, 7 splash, 1 current
     * scene, 2 start of gameplay loading, 3 gameplay loading, 0 gameplay, 4 waiting for key 1, 5
     * returning from gameplay, 6 quit.
     */
    public static int state;
    public static int pendingTarget;
    public static String language;
    public static String version;
    public static String catalogUrl;
    public static boolean demoMode;

    public static int keyDigit0;
    public static int keyDigit1;
    public static int keyDigit2;
    public static int keyDigit3;
    public static int keyDigit4;
    public static int keyDigit5;
    /**
     * Last key seen by keyPressed: the raw code for digits 48 to 57, the mapped key index for any
     * other key.
     */
    public static int lastDigitKey;
    public static int lastKeyAlt;

    /**
     * Counts saves that hit a full record store; storeFull is raised only on the first of them.
     */
    private int saveFailures;

    static {
        packData = null;
        packCount = 0;
        packNames = null;
        packSizes = null;
        packOffsets = null;
        packIds = null;
        glyphCharset = null;
        font = null;
        letterSpacing = 0;
        lineHeight = 0;
        textData = null;
        textOffsets = null;
        textLengths = null;
        // 1000 is the value drawHud treats as no label for that side.
        hudLeftId = 1000;
        hudRightId = 1000;
        frameCount = 0;
        startTime = System.currentTimeMillis();
        frameDelta = 10000000L;
        lastFrameTime = 0L;
        gameTime = 0L;
        updating = true;
        midlet = null;
        splashImage = null;
        logoImage = null;
        splashIndex = -1;
        pendingNext = false;
        pendingSwitch = false;
        transitioning = false;
        exitPending = false;
        wasHidden = false;
        resumeNeeded = false;
        cheatsOn = true;
        soundEnabled = false;
        progress = 0;
        // run switches to 8 before loading and back to 7 afterwards unless the default language is
        // in use.
        state = 7;
        language = "EN";
        version = "0.0.0";
        catalogUrl = "";
        cheatToggle = false;
        lastDigitKey = -999;
        lastKeyAlt = -999;
        keyDigit0 = 48;
        keyDigit1 = 49;
        keyDigit2 = 50;
        keyDigit3 = 51;
        keyDigit4 = 52;
        keyDigit5 = 53;
        keyDigit6 = 54;
        keyDigit7 = 55;
        keyDigit8 = 56;
        keyDigit9 = 57;
        menuPacks = new int[] {1, 3, 4, 0, 5, 6};
        int[] tmpPacks = {1, 2, 7, 6};
        gamePacks = new int[] {1, 2, 3, 7, 6};
        languageAuto = false;
        languageDefault = false;
        recordStore = null;
        toastEndTime = 0;
        dialogEndTime = 0;
        dialogSticky = false;
        typeStartTime = 0;
        typeStart = 0;
        unlockFlag = true;
    }

    /**
     * Returns 0 to count-1 in order, or, when shuffle is set, after count swaps of two positions
     * drawn from RandomUtil.nextInt. A count of 0 gives an empty array; a position may be swapped
     * with itself, so some passes change nothing.
     */
    public static int[] shuffledIndices(int count, boolean shuffle) {
        int[] indices = new int[count];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        if (shuffle) {
            for (int i = 0; i < indices.length; i++) {
                int a = RandomUtil.nextInt(indices.length);
                int b = RandomUtil.nextInt(indices.length);
                int tmp = indices[a];
                indices[a] = indices[b];
                indices[b] = tmp;
            }
        }
        return indices;
    }

    /**
     * Draws the two HUD labels on the line at bottomY: the left one 2 px from the left edge and
     * the right one ending 2 px before the right edge. An id of 1000 leaves that side blank;
     * setMode and setScreenSize set both ids.
     */
    public static void drawHud(Graphics graphics) {
        if (hudLeftId != 1000)
        {
            drawText(graphics, getText(hudLeftId), 2, bottomY);
        }
        if (hudRightId != 1000)
        {
            String label = getText(hudRightId);
            drawText(graphics, label, screenWidth - measureString(label) - 2, bottomY);
        }
    }

    public static void setClip(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static final void drawRegion(Graphics graphics, Image image, int xSrc, int ySrc, int wSrc, int hSrc, int xDst, int yDst, int anchor, int transform) {
        graphics.drawRegion(image, xSrc, ySrc, wSrc, hSrc, xDst, yDst, anchor, transform);
    }

    /**
     * Every constructor without a Display chains down to the four-flag constructor, whose body is
     * empty, so the flags are ignored and no key arrays, instance or midlet are set up.
     */
    public GameCanvas(boolean flagA, boolean flagB, boolean flagC)
    {
        this(false, false);
    }

    /**
     * Removes the scrolling toast; drawTypewriterToast draws nothing while typeText is null.
     */
    public static void clearTextState() {
        typeStart = 0;
        typeStartTime = 0;
        typeText = null;
    }

    /**
     * Drops the loaded pack so the next openResource or loadImage of a packed name reads its pack
     * again.
     */
    public static void unloadPack() {
        loadedPackId = -1;
        packData = null;
        System.gc();
    }

    /**
     * Hides the current dialog, including a sticky one, and removes its icon.
     */
    public static void clearDialog() {
        dialogEndTime = 0;
        dialogLines = null;
        dialogIcon = -1;
        dialogSticky = false;
    }

    public void commandAction(Command command, Displayable displayable) {}

    /**
     * Truncates the long millisecond counter to int; gameTime only passes the int range after
     * about 24.8 days of running time.
     */
    public static final int getGameTime() {
        return (int) gameTime;
    }

    public static final int getFrameDelta() {
        return (int) frameDelta;
    }

    public static final int getUptimeMs() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public static int getScore() {
        return score;
    }

    public static final int getFrameCounter() {
        return frameCount;
    }

    public static boolean isDialogSticky() {
        return dialogSticky;
    }

    public static boolean hasPacks() {
        if (packCount > 0) return true;
        return false;
    }

    /**
     * Reads a key's pressed flag and clears both pressed and repeat, so one press is reported
     * once; a repeat alone returns false but is still cleared.
     */
    public static boolean consumeKeyPressed(int keyIndex) {
        boolean pressed = keyPressedFlags[keyIndex];
        keyPressedFlags[keyIndex] = false;
        keyRepeatFlags[keyIndex] = false;
        return pressed;
    }

    /**
     * Like consumeKeyPressed but also true for a repeat, so a held key fires again on each repeat
     * event.
     */
    public static boolean consumeKeyAny(int keyIndex) {
        boolean any = keyPressedFlags[keyIndex] || keyRepeatFlags[keyIndex];
        keyPressedFlags[keyIndex] = false;
        keyRepeatFlags[keyIndex] = false;
        return any;
    }

    /**
     * Records the requested screen and returns the id to actually open. When Settings.mode is
     * non-zero, Scene.isLocked is false and score is above Settings.trialLimit, it returns 561 if
     * the full version flag is clear and 56 if it is set; otherwise the id comes back unchanged.
     */
    public static int resolveScreenId(int id) {
        currentScreenId = id;
        skipDraw = false;
        boolean limited = Settings.mode != 0 && !Scene.isLocked && score > Settings.trialLimit;
        if (limited) {
            if (!Settings.fullVersion) {
                return 561;
            }
            return 56;
        }
        return id;
    }

    /**
     * Treats key 6 as key 1, then returns the first slot whose id equals the key, else the first
     * slot whose id is 0, else slot 0. Free slots hold -1 after initSlots, so the second search
     * only finds slots where an id of 0 was stored.
     */
    public static int findKeySlot(int key) {
        if (key == 6) {
            key = 1;
        }
        for (int i = 0; i < 6; i++) {
            if (slotIds[i] == key) return i;
        }
        for (int i = 0; i < 6; i++) {
            if (slotIds[i] == 0) return i;
        }
        return 0;
    }

    public static boolean isDialogShown() {
        if (dialogEndTime != 0) return true;
        return false;
    }

    public static boolean isToastShown() {
        if (toastEndTime != 0) return true;
        return false;
    }

    public static boolean isKeyHeld(int keyIndex) {
        if (keyPressedFlags[keyIndex] || keyRepeatFlags[keyIndex]) return true;
        return false;
    }

    /**
     * Prefixes six spaces so the text scrolls in from blank space, and restarts the scroll at the
     * current gameTime; after the concatenation the string is never null, so position and width
     * are always stored.
     */
    public static void showToast(String text, int x, int y, int maxWidth) {
        typeText = "      " + text;
        if (typeText != null) {
            typeX = x;
            typeY = y;
            typeMaxW = maxWidth;
            typeStart = 0;
            typeStartTime = (int) gameTime;
        }
    }

    /**
     * Sets the offset to one character per 200 ms of gameTime since the start; once it reaches the
     * string length it wraps to 0 and restarts the clock. For "Hi" padded to 8 characters, 1500 ms
     * gives offset 7 and 1600 ms wraps. Needs a prior showToast, as typeText is read without a
     * null check.
     */
    public static void updateToast() {
        typeStart = ((int) gameTime - typeStartTime) / 200;
        if (typeStart >= typeText.length()) {
            typeStart = 0;
            typeStartTime = (int) gameTime;
        }
    }

    /**
     * Stops the current player but keeps the reference for reuse; only when stop throws is the
     * reference dropped.
     */
    public static final void stopPlayer() {
        if (null != currentPlayer) {
            try {
                currentPlayer.stop();
                return;
            } catch (Throwable e1) {
                currentPlayer = null;
            }
        }
    }

    /**
     * Releases the slot arrays; initSlots must run before any slot method is used again.
     */
    public static void clearTables() {
        slotIds = null;
        slotValues = null;
        slotScreens = null;
        slotCounters = null;
        slotAnchors = null;
        slotKind = null;
        slotStates = null;
        int[][] none = (int[][])null;
        slotTable = none;
        slotList = none;
        slotData = none;
    }

    /**
     * Stores w and h as the left and right HUD text ids drawn by drawHud; 1000 for either leaves
     * that side blank.
     */
    public static void setScreenSize(int w, int h) {
        hudLeftId = w;
        hudRightId = h;
    }

    /**
     * Forces an immediate repaint so the loading bar updates while run is still doing blocking
     * loads on its own thread.
     */
    public final void setProgress(int value) {
        progress = value;
        repaint();
        serviceRepaints();
    }

    /**
     * Only marks the release; run clears the pressed, repeat and release flags after the frame's
     * logic, so game code still sees a key pressed and released within one frame.
     */
    public void keyReleased(int keyCode) {
        byte index = keyCodeToIndex(keyCode);
        keyReleaseFlags[index] = true;
    }

    public void keyRepeated(int keyCode) {
        byte index = keyCodeToIndex(keyCode);
        keyRepeatFlags[index] = true;
    }

    /**
     * Sets the toast end time ticks milliseconds of gameTime ahead; expireTimers clears it once
     * gameTime has passed it.
     */
    public static void setToastTimeout(int ticks) {
        toastEndTime = (int) gameTime + ticks;
    }

    /**
     * Freezes gameTime, marks a transition and builds a fresh Scene in state 1 to open the given
     * screen. The transition flag stays set until changeScreen or the state 5 handling in run
     * clears it, and until then showNotify will not restart updating.
     */
    public static void switchToScreen(int newState) {
        updating = false;
        transitioning = true;
        pendingSwitch = false;
        currentScene = new Scene(false, false, false, false, false, false, false);
        setMode(1);
        currentScene.openScreen(newState);
    }

    public GameCanvas(boolean flagA, boolean flagB)
    {
        this(false, false, false, false);
    }

    public GameCanvas(Display display, FF42D midletRef)
    {
        this(display, midletRef, false);
    }

    public GameCanvas(boolean flag)
    {
        this(false, false, false);
    }

    public GameCanvas()
    {
        this(false);
    }

    public static boolean isKeyHeldAlias(int keyIndex) {
        return isKeyHeld(keyIndex);
    }

    /**
     * Claims the first free slot, id -1, for the key and value and returns its index, or -1 when
     * all six are taken.
     */
    public static int allocSlot(int key, int value) {
        for (int i = 0; i < 6; i++) {
            if (slotIds[i] == -1) {
                slotIds[i] = key;
                slotValues[i] = value;
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the slot holding exactly this key and value, or -1 when none does.
     */
    public static int findSlot(int key, int value) {
        for (int i = 0; i < 6; i++) {
            if (slotIds[i] == key && slotValues[i] == value) return i;
        }
        return -1;
    }

    /**
     * Changes state and resets the HUD ids: state 0 takes them from Scene.displayWidth and
     * Scene.displayHeight, while every other state gets 1000 for both, which blanks the HUD.
     */
    public static void setMode(int newState) {
        int height = 1000;
        int width = 1000;
        if (newState == 0) {
            width = Scene.displayWidth();
            height = Scene.displayHeight();
        }
        state = newState;
        setScreenSize(width, height);
    }

    /**
     * Marks the slot free while findKeySlot runs so the search cannot match this slot by its key,
     * restores its id and value, then copies every other per-slot field from the slot found. When
     * no other slot matches, findKeySlot falls back to a slot with id 0 or to slot 0.
     */
    public static void releaseSlot(int index) {
        int key = slotIds[index];
        int value = slotValues[index];
        slotIds[index] = -1;
        slotValues[index] = -1;
        int found = findKeySlot(key);
        slotIds[index] = key;
        slotValues[index] = value;
        slotScreens[index] = slotScreens[found];
        slotCounters[index] = slotCounters[found];
        slotAnchors[index] = slotAnchors[found];
        slotFlags[index] = slotFlags[found];
        slotKind[index] = slotKind[found];
        slotStates[index] = slotStates[found];
        slotTable[index] = slotTable[found];
        slotList[index] = slotList[found];
        slotData[index] = slotData[found];
    }

    /**
     * Must run before any slot lookup; every id and value starts at -1, the free marker allocSlot
     * looks for.
     */
    public static void initSlots() {
        slotIds = new int[6];
        slotValues = new int[6];
        slotScreens = new Scene[6];
        slotCounters = new int[6];
        slotAnchors = new int[6];
        slotFlags = new int[6];
        slotKind = new int[6];
        slotStates = new int[6];
        slotTable = new int[6][];
        slotList = new int[6][];
        slotData = new int[6][];
        for (int i = 0; i < 6; i++) {
            slotIds[i] = -1;
            slotValues[i] = -1;
            slotScreens[i] = null;
            slotCounters[i] = 0;
            slotAnchors[i] = 0;
            slotFlags[i] = 0;
            slotKind[i] = 0;
            slotStates[i] = 0;
            slotTable[i] = null;
            slotList[i] = null;
            slotData[i] = null;
        }
    }

    /**
     * Ring of the last five key codes written by keyPressed; keyBufferIndex is the next write
     * position, which is also the oldest entry, and run looks there for the start of a code.
     */
    public int[] keyBuffer;
    public int keyBufferIndex;

    public GameCanvas(boolean flagA, boolean flagB, boolean flagC, boolean flagD) {}

    /**
     * Clears a dialog whose end time has passed unless it is sticky, and the toast likewise; an
     * end time of 0 means nothing is shown. Expiry is strict, so a dialog stays until gameTime
     * exceeds its end time.
     */
    public static void expireTimers() {
        if (dialogEndTime != 0 && !dialogSticky && dialogEndTime < (int) gameTime) {
            dialogEndTime = 0;
            dialogLines = null;
            dialogIcon = -1;
        }
        if (toastEndTime != 0 && toastEndTime < (int) gameTime) {
            toastEndTime = 0;
        }
    }

    /**
     * Puts an icon inside the current dialog box, so a showDialog method must have set the box
     * first. The icon centre sits 5 px plus the offset inside the box corner, plus half the icon
     * sprite size. When y, the icon height and 10 px exceed the box height, the box grows and the
     * text moves down by half the growth: box 40, y 10 and icon 40 give 60, and the text drops 10
     * px.
     */
    public static void showHint(int icon, int x, int y) {
        dialogIcon = icon;
        int boxX = dialogBoxX + 5 + x;
        int boxY = dialogBoxY + 5 + y;
        dialogIconX = boxX + Scene.iconSprite.width / 2;
        dialogIconY = boxY + Scene.iconSprite.height / 2;
        int h = y + Scene.iconSprite.frameHeight(icon) + 10;
        if (h > dialogBoxH) {
            dialogTextY = (h - dialogBoxH) / 2 + dialogTextY;
            dialogBoxH = h;
        }
    }

    /**
     * Centres a box of width w on cx, cy. The text height counts lineHeight + 3 per line minus the
     * gap after the last line: with lineHeight 10 and three lines the text is 36 px tall and the
     * box 46, its top 5 px above the text. Nothing changes if wrapping yields null.
     */
    public static void showDialogCentered(String text, int cx, int cy, int w, int duration) {
        int left = cx - (w >> 1);
        dialogLines = wrapLines(text, left, left + w);
        if (dialogLines != null) {
            int h = dialogLines.length * (lineHeight + 3) - 3;
            dialogBoxX = left - 5;
            dialogBoxY = (cy - (h >> 1)) - 5;
            dialogTextY = cy - (h >> 1);
            dialogBoxW = w + 10;
            dialogBoxH = h + 10;
            dialogTextX = left;
            dialogTextW = w;
            dialogEndTime = (int) gameTime + duration;
        }
    }

    /**
     * Same layout as showDialogCentered, with the text's top-left corner at x, y instead of
     * centred on a point.
     */
    public static void showDialogAt(String text, int x, int y, int w, int duration) {
        dialogLines = wrapLines(text, x, x + w);
        if (dialogLines != null) {
            dialogBoxX = x - 5;
            dialogBoxW = w + 10;
            dialogBoxY = y - 5;
            dialogTextX = x;
            dialogTextY = y;
            dialogTextW = w;
            dialogBoxH = dialogLines.length * (lineHeight + 3) - 3 + 10;
            dialogEndTime = (int) gameTime + duration;
        }
    }

    /**
     * Uses a caller-sized box whose text starts offX, offY inside it; wrapping uses only w, and
     * the box height is raised when offY plus the wrapped lines and the 10 px margin would
     * overflow it.
     */
    public static void showDialogAdvanced(String text, int x, int y, int boxW, int boxH, int offX, int offY, int w, int duration) {
        dialogLines = wrapLines(text, 0, w);
        if (dialogLines != null) {
            dialogBoxX = x - 5;
            dialogBoxY = y - 5;
            dialogBoxW = boxW + 10;
            dialogBoxH = boxH + 10;
            dialogTextX = x + offX;
            dialogTextY = y + offY;
            dialogTextW = w;
            int h = offY + dialogLines.length * (lineHeight + 3) - 3 + 10;
            if (h > dialogBoxH) {
                dialogBoxH = h;
            }
            dialogEndTime = (int) gameTime + duration;
        }
    }

    /**
     * Skips when no dialog is active and none is sticky, or when there are no lines. A white box
     * with a black box inset 2 px gives a 2 px white frame; each line is centred in dialogTextW
     * and spaced lineHeight + 3.
     */
    public static void drawDialog(Graphics graphics) {
        if ((dialogEndTime == 0 && !dialogSticky) || dialogLines == null) return;
        graphics.setColor(16777215);
        graphics.fillRect(dialogBoxX, dialogBoxY - 0 + (0 - 0), dialogBoxW, dialogBoxH + (0 - 0));
        graphics.setColor(0);
        graphics.fillRect(dialogBoxX + 2, (dialogBoxY + 2 - 0 + (0 - 0)), dialogBoxW - 4 - (0 - 0), dialogBoxH - 4 + (0 - 0));
        if (Scene.iconSprite != null && dialogIcon >= 0) {
            Scene.iconSprite.draw(graphics, dialogIcon, dialogIconX, dialogIconY - (0 - 0), false);
        }
        int y = 0 + (dialogTextY - 0);
        for (int i = 0; i < dialogLines.length; i++) {
            int x = dialogTextX + (dialogTextW - measureString(dialogLines[i]) >> 1);
            drawText(graphics, dialogLines[i], x, y);
            y += lineHeight + 3;
        }
    }

    /**
     * Draws as much of the text from typeStart as fits in typeMaxW, then, if width is left,
     * continues with characters from the start of the string. As typeStart advances, the text
     * therefore loops without a gap.
     */
    public static void drawTypewriterToast(Graphics graphics) {
        if (typeText == null) {
            return;
        }
        int w = 0;
        char[] chars = typeText.toCharArray();
        int shown = 0;
        for (int end = typeStart; end <= typeText.length(); end++) {
            w = measureChars(chars, typeStart, end - typeStart);
            if (w > typeMaxW) {
                break;
            }
            shown = end - typeStart;
        }
        if (shown > 0) {
            drawText(graphics, new String(chars, typeStart, shown), typeX, typeY);
        }
        int lastFit = 0;
        // the text wraps around: fill the remaining width from its start
        if (w < typeMaxW) {
            for (int k = 0; k <= typeText.length() && measureChars(chars, 0, k) + w <= typeMaxW; k++) {
                lastFit = k;
            }
            if (lastFit > 0) {
                drawText(graphics, new String(chars, 0, lastFit), typeX + w, typeY);
            }
        }
    }

    /**
     * Reads a JAD or manifest attribute: a trimmed Y or y gives true, N or n gives false, and
     * anything else or a missing attribute gives the fallback.
     */
    public static boolean readAppFlag(String name, boolean fallback) {
        String appProperty = ((MIDlet)midlet).getAppProperty(name);
        if (appProperty != null) {
            String value = appProperty.trim();
            if (value.equals("Y") || value.equals("y")) {
                fallback = true;
            }
            if (value.equals("N") || value.equals("n")) {
                return false;
            }
        }
        return fallback;
    }

    public static String readAppProperty(String name) {
        return ((MIDlet)midlet).getAppProperty(name);
    }

    public static void setDialogSticky(boolean sticky) {
        dialogSticky = sticky;
    }

    public static final void setRunning(boolean running) {
        updating = running;
    }

    /**
     * Linear search of the pack directory names; returns -1 before the directory is loaded, since
     * packCount is then 0.
     */
    private static int indexOfPack(String name) {
        for (int i = 0; i < packCount; i++) {
            if (name.equals(packNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sums the advances, each including letter spacing, then takes away one spacing for the last
     * glyph; no other adjustment is made when the text ends in a space or an unknown character.
     */
    public static int measureText(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += drawChar(null, text.charAt(i), 0, 0);
        }
        return w - letterSpacing;
    }

    /**
     * Draws glyph by glyph with no wrapping; each character moves x by the advance drawChar
     * returns, so spaces and unknown characters are handled as there.
     */
    public static final void drawText(Graphics graphics, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            x += drawChar(graphics, text.charAt(i), x, y);
        }
    }

    /**
     * Bit 1 centres the text on the screen centre and ignores x; bit 8 then shifts it left by its
     * width, so with bit 8 alone x becomes the right edge. A 40 px string with bit 1 and centerX
     * 88 starts at 68.
     */
    public static final int drawAlignedText(Graphics graphics, String text, int x, int y, int align) {
        lastStringWidth = measureString(text);
        stringX = x;
        if ((align & 1) != 0) {
            stringX = centerX - lastStringWidth / 2;
        }
        if ((align & 8) != 0) {
            stringX -= measureString(text);
        }
        drawText(graphics, text, stringX, y);
        return stringX;
    }

    public static void clearKeys() {
        for (int i = 0; i < keyPressedFlags.length; i++) {
            keyPressedFlags[i] = false;
            keyRepeatFlags[i] = false;
        }
    }

    /**
     * Unknown key codes map to index 0, so all unmapped keys share that flag slot.
     */
    private static final byte keyCodeToIndex(int keyCode) {
        for (int i = 0; i < keyTable.length; i += 2) {
            if (keyCode == keyTable[i]) {
                return (byte) keyTable[i + 1];
            }
        }
        return 0;
    }

    /**
     * Assembles four bytes least significant first, turning each signed byte into 0 to 255 before
     * shifting: bytes 16, 2, 0, 0 give 16 + 512 = 528.
     */
    private static int readIntLE(byte[] bytes, int offset) {
        int b0 = bytes[offset];
        int b1 = bytes[offset + 1];
        int b2 = bytes[offset + 2];
        int b3 = bytes[offset + 3];
        if (b0 < 0) {
            b0 += 0x100;
        }
        if (b1 < 0) {
            b1 += 0x100;
        }
        if (b2 < 0) {
            b2 += 0x100;
        }
        if (b3 < 0) {
            b3 += 0x100;
        }
        return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
    }

    /**
     * Width of count characters from start; unlike measureText, the trailing letter spacing is
     * kept in the total.
     */
    public static int measureChars(char[] chars, int start, int count) {
        int w = 0;
        for (int i = start; i < start + count; i++) {
            w += drawChar(null, chars[i], 0, 0);
        }
        return w;
    }

    /**
     * Walks the string from its end. Spaces and U+00A0 add glyph 0's advance without letter
     * spacing, other known glyphs their advance plus letterSpacing, and unknown characters
     * nothing. The result therefore includes spacing after the last glyph.
     */
    public static final int measureString(String text) {
        int w = 0;
        int n = text.length();
        while (n-- > 0) {
            char c = text.charAt(n);
            if (c == ' ' || c == 160) {
                w += font.advance(0);
                continue;
            }
            int index = glyphCharset.indexOf(c);
            if (index != -1) {
                w += font.advance(index) + letterSpacing;
            }
        }
        return w;
    }

    /**
     * Returns the advance and draws only when graphics is non-null, so the measuring methods call
     * it with null. Spaces are never drawn, only advanced by glyph 0's width.
     */
    public static final int drawChar(Graphics graphics, char c, int x, int y) {
        if (c == ' ' || c == 160) {
            return font.advance(0);
        }
        int index = glyphCharset.indexOf(c);
        if (index == -1) {
            return 0;
        }
        int w = font.advance(index) + letterSpacing;
        if (graphics != null) {
            font.draw(graphics, index, x, y, false);
        }
        return w;
    }

    /**
     * The constructor for the live canvas: it registers instance and the midlet, installs
     * defaultKeys, sizes the four key arrays to one entry per key pair and makes the canvas
     * current. The chained this() call sets none of these fields.
     */
    public GameCanvas(Display display, FF42D midletRef, boolean flag)
    {
        this();
        fps = 0;
        ticks = 0L;
        fpsMark = 0L;
        fpsFrameMark = 0;
        String[] defaultSplashNames = {
            "splash1.png", "splash2.png", "logo.png"
        };
        int[] defaultSplashColors = {
            16777215, 16777215, 0
        };
        splashNames = new String[] {
            "splash1.png", "splash2.png", "splash3.png"
        };
        splashColors = new int[] {
            16777215, 16777215, 0
        };
        splashStart = -1;
        keyBuffer = new int[5];
        keyBufferIndex = 0;
        instance = this;
        midlet = midletRef;
        keyTable = defaultKeys;
        cfgFirst = 3;
        cfgSecond = 6;
        cfgThird = 5;
        keyTimes = new long[keyTable.length / 2];
        keyPressedFlags = new boolean[keyTable.length / 2];
        keyReleaseFlags = new boolean[keyTable.length / 2];
        keyRepeatFlags = new boolean[keyTable.length / 2];
        display.setCurrent(this);
    }

    /**
     * Records every key code in the five-entry ring for code detection, then marks the mapped key
     * index as pressed with a timestamp. lastDigitKey gets the raw code for digits 48 to 57 and
     * the mapped index for any other key.
     */
    public void keyPressed(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            lastDigitKey = keyCode;
        }
        keyBuffer[keyBufferIndex] = keyCode;
        keyBufferIndex++;
        if (keyBufferIndex == 5) {
            keyBufferIndex = 0;
        }
        byte index = keyCodeToIndex(keyCode);
        if (keyCode < 48 || keyCode > 57) {
            lastDigitKey = index;
        }
        keyTimes[index] = System.currentTimeMillis();
        keyPressedFlags[index] = true;
    }

    /**
     * Ends a transition: resumes updating, switches state, disposes the current scene and, when
     * entering state 0, calls gameScene.saveAndExit. The collection runs only after the scene
     * reference has been dropped.
     */
    public static void changeScreen(int newState) {
        pendingSwitch = false;
        updating = true;
        setMode(newState);
        if (currentScene != null) {
            currentScene.dispose();
        }
        if (newState == 0) {
            gameScene.saveAndExit();
        }
        currentScene = null;
        System.gc();
        transitioning = false;
    }

    /**
     * When not already marked hidden, stops music and, in state 1, sets resumeNeeded so run
     * restarts track 0 later. In state 0 or 3 it requests pendingSwitch. Updating stops in every
     * case, freezing gameTime until showNotify.
     */
    public void hideNotify() {
        if (!wasHidden) {
            stopPlayer();
            wasHidden = true;
            if (state == 1) {
                resumeNeeded = true;
            }
        }
        if (state == 0 || state == 3) {
            pendingSwitch = true;
        }
        updating = false;
    }

    /**
     * Restarts gameTime unless a screen transition is running, and clears the key flags so keys
     * pressed before the hide do not register.
     */
    public void showNotify() {
        if (!transitioning) {
            updating = true;
        }
        clearKeys();
    }

    /**
     * Starts the loop thread only once; later calls do nothing while gameThread is set.
     */
    public final void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Returns false when players are not loaded, the index is past playerCount, sound is off or
     * the player is missing. position is reduced modulo 64, so 65 gives mark 1; a request whose
     * mark is above the last stored one is refused while the current player is started
     * (Player.STARTED, 400). Otherwise it stops and, if different, deallocates the current player,
     * realizes the new one, loops it forever when loop is set, starts it and stores the mark.
     */
    public static final boolean playTrack(int index, int position, boolean loop) {
        if (players != null && index < playerCount) {
            boolean ok = true;
            int mark = position % 64;
            if (!soundEnabled) {
                ok = false;
            }
            if (ok) {
                Player player = players[index];
                if (player != null) {
                    ok = true;
                } else {
                    ok = false;
                }
                if (mark > lastPlayerTick && currentPlayer != null && 400 == currentPlayer.getState()) {
                    ok = false;
                }
                if (ok) {
                    try {
                        stopPlayer();
                        if (currentPlayer != null && currentPlayer != player) {
                            currentPlayer.deallocate();
                        }
                        currentPlayer = player;
                        currentPlayer.realize();
                        if (loop) {
                            currentPlayer.setLoopCount(-1);
                        }
                        currentPlayer.start();
                        lastPlayerTick = mark;
                        return ok;
                    } catch (Exception e1) {
                        return ok;
                    }
                }
            }
            return ok;
        }
        return false;
    }

    /**
     * Frees the previous pack first so two packs are never held at once, then reads a 4-byte
     * little-endian length and exactly that many bytes into packData. loadedPackId is updated once
     * the stream is closed; an open failure returns with packData null.
     */
    private static void loadPack(int packId) {
        Throwable e1;
        DataInputStream stream;
        try {
            packData = null;
            System.gc();
            String path = "/" + resourcePrefix + packId + ".pak";
            stream = new DataInputStream(path.getClass().getResourceAsStream(path));
        } catch (Throwable e2) {
            e1 = e2;
            return;
        }
        try {
            byte[] header = new byte[4];
            stream.read(header);
            packData = new byte[readIntLE(header, 0)];
            stream.readFully(packData);
        } catch (Throwable e2) {
            try {
                stream.close();
                loadedPackId = packId;
                throw e2;
            } catch (Throwable e3) {
                e1 = e3;
                return;
            }
        }
        try {
            stream.close();
            loadedPackId = packId;
            return;
        } catch (Throwable e2) {
            e1 = e2;
            return;
        }
    }

    /**
     * Looks in the jar first, then in the pack directory; any error counts as not found.
     */
    public static boolean resourceExists(String name) {
        try {
            InputStream resourceAsStream = name.getClass().getResourceAsStream("/" + name);
            if (resourceAsStream == null) {
                if (hasPacks() && indexOfPack(name) >= 0) {
                    return true;
                }
                return false;
            }
            resourceAsStream.close();
            return true;
        } catch (Throwable e1) {
            return false;
        }
    }

    /**
     * Jar resources win over packed ones. For a packed name it loads the owning pack if another is
     * loaded, then returns a stream over that entry's slice of packData; a stream opened earlier
     * keeps reading the array it was given after packData is replaced. Returns null when the name
     * is found nowhere or an error occurs.
     */
    public static DataInputStream openResource(String name) {
        try {
            InputStream resourceAsStream = name.getClass().getResourceAsStream("/" + name);
            if (resourceAsStream == null) {
                if (hasPacks()) {
                    int index = indexOfPack(name);
                    if (index >= 0) {
                        byte packId = packIds[index];
                        if (loadedPackId != packId) {
                            loadPack(packId);
                        }
                        int offset = packOffsets[index] & 65535;
                        int size = packSizes[index] & 65535;
                        ByteArrayInputStream stream = new ByteArrayInputStream(packData, offset, size);
                        return new DataInputStream(stream);
                    }
                }
                return null;
            }
            return new DataInputStream(resourceAsStream);
        } catch (Throwable e1) {
            return null;
        }
    }

    /**
     * Checks the pack directory before the jar, the reverse of openResource, and decodes a packed
     * image straight from its slice of packData; returns null when decoding fails.
     */
    public static Image loadImage(String name) {
        byte[] data = null;
        int[] dims = new int[2];
        int index = indexOfPack(name);
        if (index >= 0) {
            byte packId = packIds[index];
            if (loadedPackId != packId) {
                loadPack(packId);
            }
            int offset = packOffsets[index] & 65535;
            int size = packSizes[index] & 65535;
            dims[0] = offset;
            dims[1] = size;
            data = packData;
        }
        System.gc();
        try {
            if (data == null) {
                return Image.createImage("/" + name);
            }
            return Image.createImage(data, dims[0], dims[1]);
        } catch (Throwable e1) {
            return null;
        }
    }

    /**
     * Formats milliseconds as seconds, with optional minutes before and hundredths after, each
     * zero-padded to two digits and joined by colons. For 75430 with both flags: minutes 1,
     * seconds 15, hundredths 43, giving 01:15:43. Minutes are not capped at 60.
     */
    public static String formatTime(int time, boolean showHours, boolean showFraction) {
        int frac = time * 100 / 1000 % 100;
        int secs = time / 1000;
        int mins = secs / 60;
        int sec = secs % 60;
        String result = "";
        if (showHours) {
            if (mins < 10) {
                result = result + "0";
            }
            result = result + mins + ":";
        }
        if (sec < 10) {
            result = result + "0";
        }
        result = result + sec;
        if (showFraction) {
            result = result + ":";
            if (frac < 10) {
                result = result + "0";
            }
            result = result + frac;
        }
        return result;
    }

    /**
     * Ids above 1000 are first mapped by the current scene, and a mapping to 999 returns its
     * placeholder. The char array has one slot per byte, enough since no sequence yields more
     * characters than bytes. An entry dropped by loadTextPack has length 0 and gives an empty
     * string, as does any id out of range. Id 97 gets the MIDlet name, vendor and version lines
     * prepended.
     */
    public static final String getText(int id) {
        if (id > 1000 && currentScene != null && (id = currentScene.resolveText(id)) == 999) {
            return Scene.placeholderText;
        }
        try {
            short length = textLengths[id];
            int offset = textOffsets[id];
            int end = offset + length;
            int count = 0;
            char[] chars = new char[length];
            // UTF-8 decoding of one to three byte sequences
            while (offset < end) {
                int c = textData[offset] & 255;
                if (c >= 128) {
                    int decoded;
                    // A lead byte of 224 or more starts a three-byte sequence, otherwise a
                    // two-byte one: bytes 195, 169 give (3 << 6) | 41 = 233.
                    if (c >= 224) {
                        decoded = (c & 15) << 12 | (textData[++offset] & 63) << 6;
                    } else {
                        decoded = (c & 31) << 6;
                    }
                    c = decoded | textData[++offset] & 63;
                }
                offset++;
                chars[count++] = (char) c;
            }
            String text = new String(chars, 0, count);
            if (id == 97) {
                return readAppProperty("MIDlet-Name") + "\n" + readAppProperty("MIDlet-Vendor") + "\n" + version + "\n" + text;
            }
            return text;
        } catch (Exception e1) {
            return "";
        }
    }

    /**
     * Writes all progress as one record with no tags, so the field order must match the read
     * sequence in run exactly and a new field needs changing in both places. Sub-scene flags are
     * written only for non-null entries, and the language as two bytes, or two zeros when shorter
     * than two characters. A full store sets storeFull on the first failure only; other errors are
     * ignored, and the store is closed and forgotten either way.
     */
    public final void saveProgress() {
        try {
            char second;
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("ISOGAME", true);
            }
            if (recordStore != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                out.writeBoolean(soundEnabled);
                if (language != null && language.length() >= 2) {
                    out.writeByte(language.charAt(0));
                    second = language.charAt(1);
                } else {
                    second = 0;
                    out.writeByte(0);
                }
                out.writeByte(second);
                out.writeInt(Scene.coins);
                for (int i = 0; i < Scene.subScenes.length; i++) {
                    if (Scene.subScenes[i] != null) {
                        out.writeBoolean(Scene.subScenes[i].active);
                    }
                }
                out.writeInt(Scene.gold);
                out.writeInt(Scene.lives);
                out.writeInt(Scene.ammo);
                out.writeInt(Scene.keys);
                out.writeInt(Scene.tokens);
                out.writeInt(Scene.rank);
                out.writeInt(Scene.lastLevel);
                for (int j = 0; j < Scene.levelScenes.length; j++) {
                    out.writeBoolean(Scene.levelScenes[j].active);
                    out.writeInt(Scene.levelScenes[j].progress);
                }
                out.writeInt(Scene.bonus);
                out.writeInt(Scene.time);
                for (int k = 0; k < Scene.flags.length; k++) {
                    out.writeBoolean(Scene.flags[k]);
                }
                out.writeBoolean(unlockFlag);
                out.writeInt(Settings.savedOption);
                out.writeBoolean(Settings.soundOn);
                out.writeInt(Settings.trialLimit);
                out.flush();
                byte[] bytes = buffer.toByteArray();
                out.close();
                // Record ids start at 1, so the first save adds record 1 and later saves replace
                // it.
                if (recordStore.getNumRecords() != 0) {
                    recordStore.setRecord(1, bytes, 0, bytes.length);
                } else {
                    recordStore.addRecord(bytes, 0, bytes.length);
                }
            }
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (RecordStoreFullException e1) {
            if (saveFailures == 0) {
                storeFull = true;
            }
            saveFailures++;
        } catch (Throwable e2) {
            // ignored
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Throwable e3) {
            // ignored
        }
        recordStore = null;
        System.gc();
    }

    public int fps;
    public long ticks;
    public long fpsMark;
    public int fpsFrameMark;
    public int splashStart;

    /**
     * Initial loading runs in a fixed order: pack directory, shared scene data, app properties and
     * screen size, saved progress, language, text, font, menu scene and music, with setProgress
     * moving the state 8 loading bar. Then the loop repeats forever: code check, the step for the
     * current state, clearing of released keys, repaint, a sleep to fill 20 ms, and time
     * bookkeeping.
     */
    public final void run() {
        setFullScreenMode(true);
        setMode(8);
        Settings.init(midlet);
        // Directory layout after the 4-byte length: entry count, one name offset per entry, one
        // size per entry, one byte per entry skipped, padding to a multiple of four, then per
        // entry a pack id and an offset, all little-endian ints.
        if (!"p".equals(resourcePrefix)) {
            String dirPath = "/" + "p" + ".dir";
            readDirectory:
            {
                Throwable e1;
                DataInputStream stream;
                try {
                    stream = new DataInputStream(dirPath.getClass().getResourceAsStream(dirPath));
                } catch (Throwable e2) {
                    e1 = e2;
                    break readDirectory;
                }
                try {
                    byte[] header = new byte[4];
                    stream.read(header);
                    byte[] directory = new byte[readIntLE(header, 0)];
                    stream.readFully(directory);
                    packCount = readIntLE(directory, 0);
                    packNames = new String[packCount];
                    packSizes = new short[packCount];
                    packOffsets = new short[packCount];
                    int pos = 4;
                    packIds = new byte[packCount];
                    for (int i = 0; i < packCount; i++) {
                        // offset of a zero-terminated name
                        int start = readIntLE(directory, pos);
                        pos += 4;
                        int len = 0;
                        while (directory[start + len] != 0) {
                            len++;
                        }
                        // Names are read as single bytes widened to chars up to the zero
                        // terminator.
                        char[] name = new char[len];
                        for (int k = 0; k < len; k++) {
                            name[k] = (char) (directory[start + k] & 255);
                        }
                        packNames[i] = new String(name, 0, len);
                    }
                    for (int i = 0; i < packCount; i++) {
                        packSizes[i] = (short) readIntLE(directory, pos);
                        pos += 4;
                    }
                    for (int i = 0; i < packCount; i++) {
                        pos++;
                    }
                    // Pads past the skipped bytes to a four-byte boundary: with 5 entries, (5 + 3)
                    // & -4 is 8, so 3 more bytes are skipped.
                    pos += (packCount + 3 & -4) - packCount;
                    for (int i = 0; i < packCount; i++) {
                        packIds[i] = (byte) readIntLE(directory, pos);
                        pos += 4;
                        packOffsets[i] = (short) readIntLE(directory, pos);
                        pos += 4;
                    }
                    // Set only after every entry is parsed, so a read error leaves the prefix
                    // unchanged.
                    resourcePrefix = "p";
                } catch (Throwable e2) {
                    try {
                        stream.close();
                        throw e2;
                    } catch (Throwable e3) {
                        e1 = e3;
                        break readDirectory;
                    }
                }
                try {
                    stream.close();
                } catch (Throwable e2) {
                    e1 = e2;
                }
            }
            // Discards any cached pack so the next lookup loads against the directory just read.
            loadedPackId = -1;
        }
        setProgress(0);
        Scene.loadShared();
        setRunning(true);
        String versionProp = ((MIDlet)midlet).getAppProperty("MIDlet-Version");
        if (versionProp != null) {
            version = versionProp.trim();
        }
        cheatsOn = readAppFlag("CheatsOn", true);
        hasRepeatEvents = hasRepeatEvents();
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The centre comes from the device size before the forced width and height properties
        // replace screenWidth and screenHeight, so centerX and centerY keep the device values.
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        String widthProp = ((MIDlet)midlet).getAppProperty("FORCEDSCREENWIDTH");
        if (widthProp != null) {
            screenWidth = Integer.parseInt(widthProp.trim());
        }
        splashImage = loadImage(splashNames[0]);
        String heightProp = ((MIDlet)midlet).getAppProperty("FORCEDSCREENHEIGHT");
        if (heightProp != null) {
            screenHeight = Integer.parseInt(heightProp.trim());
        }
        catalogUrl = ((MIDlet)midlet).getAppProperty("UNITYGAMECATALOGURL");
        demoMode = readAppFlag("UNITYDEMOMODE", false);
        // Cleared so the saved record decides the language; when nothing is restored, the
        // selection below falls back.
        language = null;
        RandomUtil.init();
        boolean restored = false;
        // Reads record 1 in exactly the order saveProgress writes it. A missing store or a short
        // or mismatched record throws, leaving restored false and whatever fields were already
        // read in place.
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("ISOGAME", false);
            }
            if (recordStore != null) {
                byte[] record = recordStore.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                soundEnabled = in.readBoolean();
                byte first = in.readByte();
                byte second = in.readByte();
                if (first != 0 && second != 0) {
                    language = "" + (char) first + (char) second;
                } else {
                    language = null;
                }
                Scene.coins = in.readInt();
                for (int i = 0; i < Scene.subScenes.length; i++) {
                    if (Scene.subScenes[i] != null) {
                        Scene.subScenes[i].active = in.readBoolean();
                    }
                }
                Scene.gold = in.readInt();
                Scene.lives = in.readInt();
                Scene.ammo = in.readInt();
                Scene.keys = in.readInt();
                Scene.tokens = in.readInt();
                Scene.rank = in.readInt();
                Scene.lastLevel = in.readInt();
                // -1 in lastLevel means no level to resume, so savedLevel keeps its value.
                if (Scene.lastLevel != -1) {
                    savedLevel = Scene.lastLevel;
                }
                for (int i = 0; i < Scene.levelScenes.length; i++) {
                    Scene.levelScenes[i].active = in.readBoolean();
                    Scene.levelScenes[i].progress = in.readInt();
                }
                Scene.bonus = in.readInt();
                Scene.time = in.readInt();
                for (int i = 0; i < Scene.flags.length; i++) {
                    Scene.flags[i] = in.readBoolean();
                }
                unlockFlag = in.readBoolean();
                Settings.savedOption = in.readInt();
                Settings.soundOn = in.readBoolean();
                Settings.trialLimit = in.readInt();
                in.close();
                recordStore.closeRecordStore();
                recordStore = null;
                System.gc();
                restored = true;
            }
        } catch (Exception e) {
            restored = false;
        }
        setProgress(20);
        // Demo builds outside Settings.mode 2 always use EN. Otherwise a forced-language property
        // wins; without one the saved language is kept, and when there is none EN is used and
        // languageDefault is set.
        if (Settings.demo && Settings.mode != 2) {
            languageDefault = false;
            language = "EN";
            languageAuto = false;
        } else {
            String forcedLang = ((MIDlet)midlet).getAppProperty("UNITYFORCELANGUAGE");
            if (forcedLang == null) {
                languageAuto = true;
                if (language == null) {
                    forcedLang = "EN";
                    languageDefault = true;
                    language = forcedLang;
                }
            } else {
                language = forcedLang;
            }
        }
        Settings.loadLanguage(midlet, language);
        setProgress(40);
        loadTextPack(language, menuPacks);
        Scene menu;
        try {
            menu = new Scene(false, false, false, false, false, false, false, false, false, false);
            menu.menuFont = loadImage("menufont.png");
            menu.loadMetrics("menufont.dat");
            menu.setPosition(menu.anchorX(0, 0, false), menu.anchorY(0, 0));
            menu.active = false;
        } catch (Throwable e1) {
            menu = null;
        }
        menuScene = menu;
        setProgress(60);
        Scene menuRef = menuScene;
        // The position of each character here is the font frame index drawChar draws for it.
        glyphCharset = "0123456789'\",()/\\?\u00bf.:!\u00a1+-#%$@\u00a9\u00baABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c2\u00ca\u00ce\u00d4\u00db\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c4\u00cb\u00cf\u00d6\u00dc\u00d1\u00c7\u00e7abcdefghijklmnopqrstuvwxyz\u00e2\u00ea\u00ee\u00f4\u00fb\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e4\u00eb\u00ef\u00f6\u00fc\u00f1_;\u00ab\u00bb\u201e\u00ae\u2019\u201d\u00a3&\u20ac\u201c";
        font = menuRef;
        letterSpacing = 1;
        // Line height comes from frame 0 of the font; all text layout adds a 3 px gap to it.
        lineHeight = menuRef.frameHeight(0);
        currentScene = new Scene(false, false, false, false, false, false, false);
        setProgress(80);
        currentScene.load();
        // One track, "title", opened through openResource and created as MIDI; any other name
        // would be created as AMR. A failure for a track leaves its slot null, which playTrack
        // refuses to play.
        String[] titles = {"title"};
        playerCount = titles.length;
        players = new Player[playerCount];
        for (int i = 0; i < playerCount; i++) {
            if (titles[i] != null) {
                Throwable e1;
                DataInputStream stream;
                try {
                    stream = openResource(titles[i]);
                } catch (Throwable e2) {
                    e1 = e2;
                    continue;
                }
                try {
                    if (!titles[i].equals("title")) {
                        players[i] = Manager.createPlayer(stream, "audio/amr");
                    } else {
                        players[i] = Manager.createPlayer(stream, "audio/midi");
                    }
                } catch (Throwable e2) {
                    try {
                        stream.close();
                        throw e2;
                    } catch (Throwable e3) {
                        e1 = e3;
                        continue;
                    }
                }
                try {
                    stream.close();
                } catch (Throwable e2) {
                    e1 = e2;
                }
                try {
                    if (players[i] != null) {
                        players[i].realize();
                    }
                } catch (Throwable e3) {
                    // ignored
                }
            }
        }
        setProgress(100);
        // Without the default language the splash sequence starts, saving first when nothing was
        // restored so a record exists; with it, state 1 opens screen 11 directly.
        if (!languageDefault) {
            if (!restored) {
                saveProgress();
            }
            setMode(7);
        } else {
            setMode(1);
            currentScene.openScreen(11);
        }
        dialogEndTime = 0;
        dialogLines = null;
        dialogIcon = -1;
        mainScene = new Scene(false, false, false, false, false, false, false, false, false, false);
        mainScene.loadAnimation("particles.ani", "particles.png", "particles.dat");
        mainScene.setPosition(mainScene.width / 2, mainScene.height / 2);
        Scene.setMainScene(mainScene);
        // HUD text line: one line height plus 2 px above the bottom edge.
        bottomY = screenHeight - lineHeight - 2;
        while (true) {
            long frameStart = System.currentTimeMillis();
            if (resumeNeeded && isShown() && !pendingSwitch) {
                playTrack(0, 1, true);
                wasHidden = false;
                resumeNeeded = false;
            }
            // The oldest ring entry is the next write position. The four entries after it wrap
            // past index 4 back to 0, so with the write index at 3 the digits come from 4, 0, 1
            // and 2. A non-digit clears the start entry so the same sequence is not scanned again,
            // and a complete code is cleared after use.
            int bufIndex = keyBufferIndex;
            // '#' followed by four digits forms a cheat code
            readCode:
            if (keyBuffer[bufIndex] == 35) {
                int digitPos = 1;
                int code = 0;
                int scan = bufIndex;
                while (digitPos < 5) {
                    if (scan + digitPos == 5) {
                        scan -= 5;
                    }
                    int digit = keyBuffer[scan + digitPos] - 48;
                    if (digit < 0 || digit > 9) {
                        keyBuffer[bufIndex] = 0;
                        break readCode;
                    }
                    digitPos++;
                    code = code * 10 + digit;
                }
                // Code 2005 toggles the fps counter drawn by paint even when cheats are off; all
                // other codes, and the call to gameScene.onCheat, act only when the CheatsOn
                // property allows them.
                if (code == 2005) {
                    cheatToggle = !cheatToggle;
                }
                if (cheatsOn) {
                    if (code == 6736) {
                        Scene.cheatUnlock = true;
                        Scene.unlockAll();
                    }
                    if (code == 9473) {
                        Settings.nextSetting();
                    }
                    if (code == 2277) {
                        Scene.addCoins();
                    }
                    if (code == 2274) {
                        Scene.skipLevel();
                    }
                    if (code == 7668) {
                        score += 1000;
                    }
                    if (code == 9376) {
                        score = 0;
                    }
                    if (gameScene != null) {
                        gameScene.onCheat(code);
                    }
                }
                keyBuffer[bufIndex] = 0;
            }
            // State 1 updates the current scene; state 0 steps gameplay or, once a hide requested
            // a switch, saves and opens screen 4; state 6 quits; state 7 runs the splash sequence.
            if (state != 1) {
                if (state != 0) {
                    if (state == 6) {
                        stopPlayer();
                        midlet.destroyApp(true);
                    } else if (state == 7) {
                        // Each splash advances on any key press or after its delay, 3 s, or 10 s
                        // for the third; splashIndex -1 advances on the first pass to show the
                        // first one. Pressed flags are cleared here so the key does not carry into
                        // the next screen.
                        int delay = (splashIndex == 2) ? 10000 : 3000;
                        int pressed = 0;
                        for (int i = 0; i < keyPressedFlags.length; i++) {
                            if (keyPressedFlags[i]) {
                                pressed = 1;
                                keyPressedFlags[i] = false;
                            }
                        }
                        if (pressed != 0 || splashIndex == -1
                                || (splashStart != -1 && (int) gameTime - splashStart > delay)) {
                            splashIndex++;
                            if (splashIndex != 3) {
                                splashImage = loadImage(splashNames[splashIndex]);
                                logoImage = (splashIndex == 2) ? loadImage("logo.png") : null;
                                splashStart = (int) gameTime;
                            } else {
                                splashImage = null;
                                logoImage = null;
                                System.gc();
                                setMode(1);
                                currentScene.openScreen(1);
                            }
                        }
                    }
                } else if (pendingSwitch) {
                    stopPlayer();
                    gameScene.saveAndExitGame();
                    switchToScreen(4);
                } else {
                    gameScene.tick();
                    gameScene.postStep();
                }
            } else {
                currentScene.update();
            }
            // State 2 loads the gameplay text packs and moves to state 3 within the same pass.
            if (state == 2) {
                gameScene.pendingLevel = 0;
                setMode(3);
                int[] packs = gamePacks;
                loadTextPack(language, packs);
            }
            // State 3 disposes the current scene, then waits for gameScene.isFinished: it goes to
            // state 4 with HUD left id 34 when pendingNext is set, otherwise straight to gameplay.
            // A pending switch leaves for screen 5 instead and sets exitPending.
            if (state == 3) {
                if (currentScene != null) {
                    currentScene.dispose();
                    currentScene = null;
                    System.gc();
                }
                if (!pendingSwitch) {
                    if (gameScene.isFinished()) {
                        if (pendingNext) {
                            setMode(4);
                            setScreenSize(34, 1000);
                        } else {
                            setMode(0);
                        }
                    }
                } else {
                    stopPlayer();
                    switchToScreen(5);
                    exitPending = true;
                }
            }
            if (state == 4 && consumeKeyPressed(1)) {
                setMode(0);
                Scene.restartGame();
            }
            // State 5 drops gameScene and, when it asked for a restart, builds and loads a new
            // scene with the menu text packs and opens pendingTarget.
            if (state == 5) {
                transitioning = false;
                boolean wantsRestart = gameScene.wantsRestart();
                gameScene = null;
                if (wantsRestart) {
                    setMode(1);
                    currentScene = new Scene(false, false, false, false, false, false, false);
                    currentScene.load();
                    loadTextPack(language, menuPacks);
                    currentScene.openScreen(pendingTarget);
                }
            }
            // Release flags take effect only here, after the frame's logic, so a key pressed and
            // released between two frames is still seen as pressed for one frame.
            for (int i = 0; i < keyPressedFlags.length; i++) {
                if (keyReleaseFlags[i]) {
                    keyPressedFlags[i] = false;
                    keyReleaseFlags[i] = false;
                    keyRepeatFlags[i] = false;
                }
            }
            repaint();
            serviceRepaints();
            frameCount++;
            // fps is recomputed once more than 1000 ms of ticks have passed since the last mark:
            // 45 frames over 1500 ms gives 30.
            int elapsed = (int) (ticks - fpsMark);
            if (elapsed > 1000) {
                fps = (frameCount - fpsFrameMark) * 1000 / elapsed;
                fpsMark = ticks;
                fpsFrameMark = frameCount;
            }
            // Sleeps whatever is left of a 20 ms frame; a frame that took longer starts the next
            // one at once.
            long sleepTime = 20 - (System.currentTimeMillis() - frameStart);
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    // ignored
                }
            }
            // frameDelta spans from the end of the previous pass, so it includes the sleep. ticks
            // takes the uncapped delta, while gameTime takes it capped at 200 ms and only while
            // updating, so a long stall moves game time by at most 200 ms.
            if (lastFrameTime != 0L) {
                frameDelta = System.currentTimeMillis() - lastFrameTime;
            }
            ticks += frameDelta;
            if (frameDelta > 200) {
                frameDelta = 200;
            }
            if (updating) {
                gameTime += frameDelta;
            }
            lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * Draws by state, matching the steps in run: the loading frame in state 8, gameplay in 0, the
     * current scene in 1, the splash in 7 once splashIndex is set, the loading frame with text in
     * 3, 4 and 5, and the fps value when toggled on.
     */
    public void paint(Graphics graphics) {
        if (state == 8) {
            drawScreenFrame(graphics, 16777215, 0, 12294400, false);
        }
        if (state == 0) {
            gameScene.paint(graphics);
        }
        if (state == 1) {
            currentScene.render(graphics);
        }
        // The splash colour fills the screen and the image is centred; a logo, loaded only for the
        // third splash, goes at the splash image's top-left clamped to the screen, and text 23 is
        // wrapped below at three quarters of the height.
        if (state == 7 && splashIndex >= 0) {
            graphics.setColor(splashColors[splashIndex]);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (splashImage != null) {
                graphics.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2,
                        (screenHeight - splashImage.getHeight()) / 2, 0);
                if (logoImage != null) {
                    int x = (screenWidth - splashImage.getWidth()) / 2;
                    int y = (screenHeight - splashImage.getHeight()) / 2;
                    if (x < 0) {
                        x = 0;
                    }
                    if (y < 0) {
                        y = 0;
                    }
                    graphics.drawImage(logoImage, x, y, 0);
                }
                if (splashIndex == 2) {
                    int x = screenWidth / 8;
                    Scene.drawLines(graphics, wrapText(getText(23), x, screenWidth), x, screenHeight * 3 / 4, 1);
                }
            }
        }
        if (state == 3 || state == 4 || state == 5) {
            drawScreenFrame(graphics, 0, 16777215, 12294400, true);
        }
        if (cheatToggle) {
            graphics.setColor(65280);
            // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT.
            graphics.drawString(Integer.toString(fps), 0, screenHeight * 4 / 5, 36);
        }
    }

    /**
     * Outside state 4, draws the background, the centred splash image, optional text 41 above the
     * bar and a progress bar: a track 80% wide and 4% high, rounded down to even, at 90% height,
     * with a fill area 78% wide and 2% high centred in it. On 176x208 the track is 140x8 at
     * 17,187, and progress 50 fills 68 of 137 px. State 4 shows only background and HUD; states 3
     * and 4 then add the title and a stage message.
     */
    public final void drawScreenFrame(Graphics graphics, int bgColor, int barColor, int fillColor, boolean showText) {
        if (state != 4) {
            int barW = (screenWidth * 8) / 10;
            int barH = (screenHeight * 4) / 100;
            if (barH % 2 != 0) {
                barH--;
            }
            int barY = ((screenHeight * 9) / 10) + 0;
            int barX = (screenWidth / 10);
            int frameW = (screenWidth * 78) / 100;
            int frameH = (screenHeight * 2) / 100;
            if (frameH % 2 != 0) {
                frameH--;
            }
            int frameX = (screenWidth - frameW) / 2;
            int frameY = (barY + barH / 2 - frameH / 2);

            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (splashImage != null) {
                graphics.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2,
                        (screenHeight - splashImage.getHeight()) / 2, 0);
            }
            if (showText) {
                drawAlignedText(graphics, getText(41), screenWidth >> 1, barY - (lineHeight * 3 >> 1) + 0, 1);
            }
            graphics.setColor(barColor);
            graphics.fillRect(barX, barY, barW, barH);
            graphics.setColor(fillColor);
            graphics.fillRect(frameX, frameY, (progress * frameW) / 100, frameH);
        } else {
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawHud(graphics);
        }
        if (state == 3 || state == 4) {
            int stage = Scene.stage;
            int subStage = Scene.subStage();
            int titleId = Scene.titleId();
            if (titleId != -1) {
                drawAlignedText(graphics, getText(titleId), 0, screenHeight / 40, 1);
            }
            // Stage 1, or stage 2 sub-stage 2, shows the icon at a quarter of bottomY and text 309
            // from half of bottomY; the listed stage 2 sub-stages show the scene's message the
            // same way; stage 3 centres the message vertically above bottomY.
            if (stage == 1 || (stage == 2 && subStage == 2)) {
                int i = 0;
                int iconIdx = Scene.iconIndex();
                Scene.iconSprite.draw(graphics, iconIdx, centerX, bottomY / 4, false);
                String[] linesUp = wrapLines(getText(309), 0, screenWidth);
                for (int y = bottomY / 2; i < linesUp.length; y += lineHeight + 3) {
                    drawAlignedText(graphics, linesUp[i], 0, y, 1);
                    i++;
                }
            } else if (stage == 2 && (subStage == 3 || subStage == 5 || subStage == 4 || subStage == 6)) {
                int iconIdx = Scene.iconIndex();
                Scene.iconSprite.draw(graphics, iconIdx, centerX, bottomY / 4, false);
                String[] msgLines = wrapLines(Scene.messageId(), 0, screenWidth);
                int y = bottomY / 2;
                int i = 0;
                while (i < msgLines.length) {
                    drawAlignedText(graphics, msgLines[i], 0, y, 1);
                    i++;
                    y += lineHeight + 3;
                }
            } else if (stage == 3) {
                String[] msgLines = wrapLines(Scene.messageId(), 0, screenWidth);
                int totalH = msgLines.length * (lineHeight + 3) - 3;
                int y = (bottomY - totalH) / 2;
                for (int i = 0; i < msgLines.length; i++) {
                    drawAlignedText(graphics, msgLines[i], 0, y, 1);
                    y += lineHeight + 3;
                }
            }
        }
    }

    /**
     * Sets the progress value without the repaint that setProgress forces.
     */
    public static void setProgressStatic(int value) {
        progress = value;
        System.gc();
    }

    // Builds a PNG from an image file and a separate palette file spliced into its PLTE chunk
    public static final Image loadAnimatedImage(String pngName, String datName) {
        // Reads the PNG byte by byte into buf from index 2, growing it by 1024 bytes when full,
        // and stops four bytes after the IEND type, which are that chunk's CRC: finding it sets
        // endState 5, counted down to 4 at once and then once per byte.
        int size = 0;
        DataInputStream stream = null;
        byte[] buf;
        Throwable e1;
        try {
            int n = 2;
            byte[] buf1 = null;
            int endState = -1;
            DataInputStream stream1 = null;
            l1:
            {
                l2:
                {
                    Exception e2;
                    try {
                        size = 4096;
                        buf = new byte[4096];
                    } catch (Exception e3) {
                        e2 = e3;
                        break l2;
                    }
                    DataInputStream stream2;
                    try {
                        buf1 = buf;
                        stream2 = new DataInputStream(openResource(pngName));
                        while (endState != 0) {
                            buf1 = buf;
                            stream1 = stream2;
                            int read = n;
                            n = read + 1;
                            buf[read] = stream2.readByte();
                            if (n == size && endState != 1) {
                                byte[] grown = new byte[size + 1024];
                                buf1 = grown;
                                System.arraycopy(buf, 0, grown, 0, n);
                                buf = grown;
                                size += 1024;
                            }
                            if (n > 4) {
                                buf1 = buf;
                                // "IEND" marks the last chunk; its CRC follows
                                if (buf[n - 1] == 68 && buf[n - 2] == 78 && buf[n - 3] == 69 && buf[n - 4] == 73) {
                                    endState = 5;
                                }
                            }
                            if (endState > 0) {
                                endState--;
                            }
                        }
                    } catch (Throwable e3) {
                        try {
                            stream1.close();
                            throw e3;
                        } catch (Exception e4) {
                            e2 = e4;
                            break l2;
                        }
                    }
                    try {
                        buf1 = buf;
                        stream2.close();
                        break l1;
                    } catch (Exception e3) {
                        e2 = e3;
                    }
                }
                buf = buf1;
            }
            // Trims buf to n bytes and stores n in the first two bytes, low byte first, so it can
            // be recovered after the palette splice; n counts these two bytes too.
            if (n != size) {
                byte[] trimmed = new byte[n];
                System.arraycopy(buf, 0, trimmed, 0, n);
                buf = trimmed;
            }
            buf[0] = (byte) (n & 255);
            buf[1] = (byte) (n >> 8);
            System.gc();
        } catch (Throwable e2) {
            e1 = e2;
            return null;
        }
        DataInputStream stream1;
        int datLength;
        byte[] datBytes;
        try {
            // The palette file holds an int length, an int that is skipped, then length bytes of
            // palette data followed by a 4-byte CRC.
            stream1 = new DataInputStream(openResource(datName));
            stream = stream1;
            datLength = stream1.readInt();
            stream1.readInt();
            datBytes = new byte[datLength + 4];
            for (int i = 0; i < datLength + 4; i++) {
                datBytes[i] = stream1.readByte();
            }
        } catch (Throwable e2) {
            try {
                stream.close();
                throw e2;
            } catch (Throwable e3) {
                e1 = e3;
                return null;
            }
        }
        try {
            int i = 0;
            stream1.close();
            // find the "PLTE" chunk
            for (; buf[i] != 80 || buf[i + 1] != 76 || buf[i + 2] != 84 || buf[i + 3] != 69; i++) {
            }
            // Overwrites the bytes after the PLTE type with the palette data and then its CRC in
            // place; nothing is shifted, so the file's palette must be exactly as long as the
            // PNG's own.
            int k = 0;
            int p = i + 4;
            while (k < datLength) {
                buf[p] = datBytes[k];
                k++;
                p++;
            }
            int p1 = p + 1;
            buf[p] = datBytes[datLength];
            buf[p1] = datBytes[datLength + 1];
            int p2 = p1 + 1;
            buf[p2] = datBytes[datLength + 2];
            buf[p2 + 1] = datBytes[datLength + 3];
            // Recovers n from the two leading bytes and decodes from index 2, leaving those two
            // bytes out.
            int len = ((buf[1] << 8) & 65280) + (buf[0] & 255);
            len -= 2;
            System.gc();
            return Image.createImage(buf, 2, len);
        } catch (Throwable e2) {
            e1 = e2;
        }
        return null;
    }

    /**
     * Reads "<prefix>.bin": a short range count, that many from/to int pairs, a short entry count,
     * and per entry a short length and its bytes. Only entries whose index lies in [from, to) of a
     * listed pack keep their bytes; the rest get length 0. For packs {1, 3} with pack 1 covering
     * 10 to 50, entry 12 is kept and entry 60 only if pack 3 covers it. Pack numbers past the
     * range table are skipped.
     */
    public static final void loadTextPack(String prefix, int[] packs) {
        short maxOffset = 0;
        byte[] buf = null;
        textData = null;
        textOffsets = null;
        int cap = 4096;
        textLengths = null;
        entryCount = 0;
        System.gc();
        short total = 0;
        DataInputStream stream;
        Throwable e1;
        try {
            stream = openResource(prefix + ".bin");
        } catch (Throwable e2) {
            e1 = e2;
            textData = new byte[total];
            System.arraycopy(buf, 0, textData, 0, total);
            return;
        }
        try {
            int i = 0;
            maxOffset = 0;
            packRanges = new int[stream.readShort() * 2];
            for (; i < packRanges.length; i++) {
                packRanges[i] = stream.readInt();
            }
            buf = new byte[4096];
            entryCount = stream.readShort();
            textOffsets = new short[entryCount];
            int e = 0;
            textLengths = new short[entryCount];
            for (; e < entryCount; e++) {
                maxOffset = total;
                short len = stream.readShort();
                byte[] grown;
                // Grows the buffer by 2048 bytes when the next entry might not fit, using the full
                // entry length even for entries that will be dropped. total is a short, so kept
                // text must stay under 32768 bytes.
                if (total + len >= cap) {
                    cap += 2048;
                    grown = new byte[cap];
                    System.arraycopy(buf, 0, grown, 0, total);
                } else {
                    grown = buf;
                }
                buf = grown;
                textOffsets[e] = total;
                // only entries inside one of the requested ranges are kept
                int inRange = 0;
                for (int r = 0; r < packs.length; r++) {
                    int pack = packs[r];
                    if (pack < packRanges.length / 2) {
                        int from = packRanges[pack * 2];
                        int to = packRanges[pack * 2 + 1];
                        if (e >= from && e < to) {
                            inRange = 1;
                            break;
                        }
                    }
                }
                int c = 0;
                textLengths[e] = len;
                for (; c < len; c++) {
                    maxOffset = total;
                    byte value = stream.readByte();
                    if (inRange != 0) {
                        short v = total;
                        maxOffset = (short) (v + 1);
                        buf[v] = value;
                        total = maxOffset;
                    }
                }
                if (inRange == 0) {
                    maxOffset = total;
                    textLengths[e] = 0;
                }
            }
        } catch (Throwable e2) {
            // On a read error mid-file the bytes kept so far become textData, so entries read
            // before the error still resolve.
            try {
                total = maxOffset;
                stream.close();
                throw e2;
            } catch (Throwable e3) {
                e1 = e3;
                textData = new byte[total];
                if (buf != null) {
                    System.arraycopy(buf, 0, textData, 0, total);
                }
                return;
            }
        }
        try {
            stream.close();
        } catch (Throwable e2) {
            e1 = e2;
        }
        textData = new byte[total];
        System.arraycopy(buf, 0, textData, 0, total);
    }

    // Two passes: the first counts the lines, the second fills them in
    public static final String[] wrapText(String text, int startX, int maxW) {
        // Pass one runs with lines null and only counts; pass two allocates that many lines and
        // fills them. breakAt is maxW minus twice startX. A line ends when its width reaches
        // breakAt, at the last space if one came after the line's first glyph, otherwise before
        // the current character; a newline or the end of text also ends it. A space just before
        // the break is left off the line, and empty text returns null.
        int lineIndex = 0;
        int breakAt = maxW - startX * 2;
        String[] lines = null;
        if (text.length() == 0) {
            return null;
        }
        do {
            int lastSpaceW = 0;
            int lineEnd = 0;
            int lastSpaceEnd = 0;
            int lineStart = 0;
            int lineW = 0;
            if (lineIndex != 0) {
                lines = new String[lineIndex];
            }
            lineIndex = 0;
            int forced = 0;
            int pos = 0;
            while (true) {
                int end = lineEnd;
                if (pos >= text.length()) {
                    break;
                }
                char ch = text.charAt(pos);
                if (lineW < breakAt) {
                    if (ch != ' ') {
                        if (ch == '\n') {
                            forced = 1;
                            end = pos + 1;
                        } else {
                            lineW += drawChar(null, ch, 0, 0);
                        }
                    } else {
                        lastSpaceW = lineW;
                        lastSpaceEnd = pos + 1;
                        lineW += drawChar(null, ch, 0, 0);
                    }
                } else if (lastSpaceW != 0) {
                    // Backs up to the character after the last space and resumes there, so the
                    // overflowing word starts the next line.
                    lineW = lastSpaceW - font.advance(0);
                    forced = 1;
                    pos = lastSpaceEnd - 1;
                    end = lastSpaceEnd;
                } else {
                    forced = 1;
                    end = pos;
                    pos--;
                }
                if (pos == text.length() - 1) {
                    forced = 1;
                    end = pos + 1;
                }
                if (forced != 0) {
                    int x = 0;
                    if (end != 0) {
                        if (text.charAt(end - 1) != ' ') {
                            lineEnd = end;
                        } else {
                            lineEnd = end - 1;
                        }
                    } else {
                        lineEnd = end;
                    }
                    if (lineStart < lineEnd) {
                        String line = "";
                        for (; lineStart < lineEnd; lineStart++) {
                            char c = text.charAt(lineStart);
                            line = line + c;
                            x += drawChar(null, c, x + startX, 0);
                        }
                        if (lines != null) {
                            lines[lineIndex] = line;
                        }
                        lineIndex++;
                    }
                    lastSpaceW = 0;
                    forced = 0;
                    lineStart = end;
                    lineW = 0;
                } else {
                    lineEnd = end;
                }
                pos++;
            }
        } while (lines == null);
        return lines;
    }

    /**
     * Never returns null: empty text gives one empty line. breakW is maxW minus twice startX. At
     * each space, newline or final character the width since the line start is measured; when too
     * wide, the line is cut back to the previous space and scanning resumes after it, or, with no
     * earlier space, a word is split at a soft hyphen, shown as '-', or where its width reaches
     * breakW. Newlines end a line and are not kept.
     */
    public static String[] wrapLines(String text, int startX, int maxW) {
        char[][] lines = null;
        char[] chars = text.toCharArray();
        int length = chars.length;
        Vector vector = new Vector(10);
        int breakW = maxW - startX * 2;
        if (chars.length == 0) {
            vector.addElement(chars);
        } else {
            int lastBreak = -1;
            StringBuffer buffer = new StringBuffer();
            int lineStart = 0;
            for (int pos = 0; pos < length; pos++) {
                char c = chars[pos];
                boolean flush = c == '\n';
                if (!flush) {
                    buffer.append(c);
                }
                if (c == ' ' || pos == length - 1 || c == '\n') {
                    // Soft hyphens are not in glyphCharset, so they count as zero width here
                    // unless one becomes the break point.
                    if (measureChars(chars, lineStart, pos + 1 - lineStart) > breakW) {
                        if (lastBreak == -1) {
                            if (c != ' ') {
                                // break inside the word, at a soft hyphen if there is one
                                for (int k = 0; k < pos - lineStart; k++) {
                                    if (buffer.charAt(k) != '\u00ad') {
                                        if (measureChars(chars, lineStart, k) >= breakW) {
                                            buffer.delete(k, pos - lineStart + 1);
                                            pos = lineStart + k - 1;
                                        }
                                    } else {
                                        buffer.setCharAt(k, '-');
                                        buffer.delete(k + 1, pos - lineStart + 1);
                                        pos = lineStart + k;
                                    }
                                }
                            } else {
                                // The space that overflowed is dropped from the end of the line.
                                buffer.deleteCharAt(buffer.length() - 1);
                            }
                        } else {
                            buffer.delete(lastBreak - lineStart, pos - lineStart + 1);
                            pos = lastBreak;
                        }
                        flush = true;
                    } else if (pos == length - 1 || c == '\n') {
                        flush = true;
                    } else {
                        lastBreak = pos;
                    }
                }
                if (flush) {
                    lastBreak = -1;
                    int lineLen = buffer.length();
                    char[] lineChars = new char[lineLen];
                    buffer.getChars(0, lineLen, lineChars, 0);
                    buffer = new StringBuffer();
                    vector.addElement(lineChars);
                    lineStart = pos + 1;
                }
            }
        }
        // Copies the collected lines out of the Vector into char arrays and then strings for the
        // caller.
        lines = new char[vector.size()][];
        for (int i2 = 0; i2 < vector.size(); i2++) {
            lines[i2] = (char[]) vector.elementAt(i2);
        }
        String[] result = new String[lines.length];
        for (int i2 = 0; i2 < lines.length; i2++) {
            result[i2] = new String(lines[i2]);
        }
        return result;
    }
}
