/*
 * Runs a MIDP game canvas. startThread starts a single thread that loads a resource index and
 * packed resource files, restores saved settings from a record store, loads the text table and the
 * bitmap font, and then loops forever at about 20 ms per frame. Each frame acts on screenState
 * (splash, menu, loading, in-game, prompt, finish, exit), repaints, and advances gameTime by the
 * measured frame time, capped at 150 ms and added only while gameRunning is set. Key callbacks
 * translate device codes through keyMap into small action indices and set per-action flags, which
 * game code polls and consumes. Text drawing, wrapping and message boxes all measure with the same
 * font frames and charSpacing, so font, fontChars and lineHeight must be set before any of them
 * run. Most state is static and is read and written directly by Sprite and Config.
 */
package unnamed;

import com.ixtatec.launcher.FF42D;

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

public final class Display2 extends Canvas implements Runnable, CommandListener
{
	/**
	 * Pairs of (device key code, action index), read two entries at a time by mapKeyCode; several
	 * device codes map to the same action, for example a numeric-pad key and a soft key.
	 */
	public static final short keyMap[] = { -21, 1, -22, 2, -2, 3, -5, 4, -1, 5, -6, 6, KEY_NUM4, 3, KEY_NUM6, 4, KEY_NUM2, 5, KEY_NUM8, 6, KEY_NUM5, 7, -20, 7 };
	private static String packName = null;
	/**
	 * Number of the pak whose bytes are currently in pakData, or -1 when none is loaded; loadImage
	 * and openResource reload only when a resource lives in a different pak.
	 */
	private static int loadedPak = -1;
	private static byte pakData[] = null;
	private static int resourceCount = 0;
	/**
	 * resourceNames, resourceSizes, resourceOffsets and resourceFiles are parallel arrays indexed
	 * by the position that findResource returns; run fills them from the index file.
	 */
	private static String resourceNames[] = null;
	private static short resourceSizes[] = null;
	private static short resourceOffsets[] = null;
	private static byte resourceFiles[] = null;
	/**
	 * A character's position in this string is the frame index drawn for it from font; characters
	 * missing from the string are measured and drawn as zero width.
	 */
	private static String fontChars = null;
	private static Sprite font = null;
	private static int charSpacing = 0;
	public static int lineHeight = 0;
	/**
	 * Holds the UTF-8 bytes of the currently loaded text strings, filled by loadText and sliced by
	 * getText through glyphOffsets and glyphLengths, which are indexed by text id.
	 */
	private static byte glyphBytes[] = null;
	private static short glyphOffsets[] = null;
	private static short glyphLengths[] = null;
	private static int glyphCount;
	/**
	 * Pairs of (first id, end id exclusive) per text section, read from the language file;
	 * loadText keeps only the strings whose id falls in one of the requested sections.
	 */
	private static int glyphRanges[];
	/**
	 * slotKeyA and slotKeyB hold the keys of six slots; -1 in slotKeyA marks a free slot for
	 * allocSlot.
	 */
	public static int slotKeyA[];
	public static int slotKeyB[];

	/**
	 * Text ids drawn by drawHints; the value 1000 means that no hint is drawn on that side.
	 */
	public static int topMessageId = 1000;
	public static int bottomMessageId = 1000;
	public static int frameCount = 0;

	public static long startTime = System.currentTimeMillis();

	/**
	 * On the first frame lastFrameTime is still 0, so this starting value is added to elapsedTime
	 * unchanged and is then capped to 150 before it reaches gameTime.
	 */
	public static long frameTime = 10000000L;

	public static long lastFrameTime = 0L;

	/**
	 * Game-time clock in milliseconds; it advances only while gameRunning is true, and every
	 * deadline here (messages, notifications, scrolling, splash) is measured against it.
	 */
	public static long gameTime = 0L;
	public static boolean gameRunning = true;
	public static Thread gameThread;
	
	public static FF42D midlet = null;

	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static Image splashImage = null;
	public static Image logoImage = null;
	public static int splashIndex = -1;
	public static boolean transitioning = false;
	/**
	 * Set by hideNotify while in states 0 or 3; the run loop then stops the music and enters the
	 * pause screen through beginTransition.
	 */
	public static boolean pauseRequested = false;
	/**
	 * While true, showNotify leaves gameRunning false, so returning to the foreground during a
	 * transition does not restart game time until endTransition clears it.
	 */
	public static boolean deferredExit = false;
	public static boolean resumePending = false;
	public static boolean paused = false;
	/**
	 * When this is set, the run loop restarts track 0, once the canvas is shown and no pause is
	 * pending.
	 */
	public static boolean resumeRequested = false;
	public static int score;
	public static int bottomTextY;
	public static int scrollStartTime = 0;
	public static String scrollText;
	public static boolean saveFull;
	public static int requestedState;
	public static int extraCounter;
	public static boolean overrideActive;
	public static boolean soundOn = true;
	public static int savedLevel;
	public static int slotValA[];
	/**
	 * Modulus applied to the tick passed to playMusic to get a position within the bar.
	 */
	public static int musicTicks = 64;
	public static Sprite slotSprites[];
	public static int slotValB[];
	public static int slotValC[];
	public static int slotValD[];
	public static int slotValE[];
	public static int slotDataA[][];
	public static int slotDataB[][];
	public static int slotDataC[][];
	public int fps;
	public long fpsMark;
	public int fpsFrameMark;
	public static Sprite particles;
	private static boolean showFps = false;
	/**
	 * Values used here: 0 in game, 1 menu through mainScreen, 2 begin loading, 3 loading, 4 loaded
	 * and waiting for a key, 5 finishing the game, 6 exit, 7 splash, 8 startup loading.
	 */
	public static int screenState = 7;
	public static int returnMenu;
	/**
	 * Holds the raw code for digit keys and the mapped action index for every other key.
	 */
	public static int lastKeyCode = -999;
	public static int pendingTab = -999;
	private int saveFailures;
	public static int initialTab;
	public static int lastTab;
	public static int defaultTab;
	/**
	 * Section indices passed to loadText: defaultPackIds while in the menu and alternatePackIds
	 * while a game loads.
	 */
	public static int defaultPackIds[] = { 1, 3, 4, 0, 5, 6 };
	public static int alternatePackIds[] = { 1, 2, 3, 7, 6 };
	public static Sprite gameScreen;
	public static Sprite mainScreen;
	public static Sprite menuFont;
	public static Display2 instance;
	public static boolean cheatsEnabled = true;
	public static Image unusedImage;
	public static boolean musicEnabled = false;
	/**
	 * keyTimestamps, keysPressed, keysRepeated and keysReleased are indexed by the action number
	 * returned by mapKeyCode, not by device key code.
	 */
	public static long keyTimestamps[];
	public static boolean keysPressed[];
	public static boolean keysRepeated[];
	public static boolean keysReleased[];
	public static boolean hasRepeatEvents;
	public static int loadProgress = 0;

	public static String language = "EN";
	public static String appVersion = "0.0.0";
	public static String catalogUrl = "";
	public static boolean demoMode;
	
	private static Player musicPlayers[];
	private static Player currentPlayer;
	private static int musicCount;
	private static int musicPosition;
	/**
	 * Opened lazily by saveGame and run and set back to null after each use, so every save reopens
	 * the store.
	 */
	private static RecordStore saveStore = null;
	
	/**
	 * gameTime deadline for the notification; 0 means none is shown.
	 */
	private static int notifyUntil = 0;
	/**
	 * gameTime deadline after which tickTimers drops the message unless messageHold is set; 0
	 * means no message.
	 */
	private static int messageUntil = 0;
	private static boolean messageHold = false;
	private static String messageLines[];
	private static int messageBoxX;
	private static int messageBoxY;
	private static int messageBoxW;
	private static int messageBoxH;
	private static int messageTextX;
	private static int messageTextY;
	private static int messageTextW;
	/**
	 * Frame of Sprite.companion drawn inside the message box, or -1 for none.
	 */
	private static int hintIndex;
	private static int hintX;
	private static int hintY;
	private static int scrollPos = 0;
	private static int scrollX;
	private static int scrollY;
	private static int scrollWidth;
	
	public Display2(Display display, FF42D mainMidlet, boolean flag)
	{
		// The no-argument constructor only delegates down to the empty three-boolean constructor,
		// so this call runs nothing beyond the field initializers.
		this();
		fps = 0;
		elapsedTime = 0L;
		fpsMark = 0L;
		fpsFrameMark = 0;
		String as[] = {
			"splash1.png", "splash2.png", "logo.png"
		};
		int ai[] = {
			0xffffff, 0xffffff, 0
		};
		// Splash images shown in order by the run loop; splashColors gives the background fill for
		// each index.
		splashFiles = new String[] {
			"splash1.png", "splash2.png", "splash3.png"
		};
		splashColors = new int[] {
			0xffffff, 0xffffff, 0
		};
		// Stays -1 until the first splash image is shown; the splash timeout is measured from
		// here.
		splashStart = -1;
		keyHistory = new int[5];
		keyHistoryPos = 0;
		instance = this;
		midlet = mainMidlet;
		int i = 1;
		// keyPairs refers to the same array as the static keyMap, so the swap below edits the
		// shared table itself.
		keyPairs = keyMap;
		// swap the game actions mapped to 1 and 2
		for(; i < keyPairs.length; i += 2)
			if(keyPairs[i] == 1)
				keyPairs[i] = 2;
			else
			if(keyPairs[i] == 2)
				keyPairs[i] = 1;

		initialTab = 3;
		lastTab = 6;
		defaultTab = 5;
		// Each array gets one entry per pair in keyPairs: 24 entries give 12 slots, enough for
		// every action index from 0 to 7 that mapKeyCode can return.
		keyTimestamps = new long[((keyPairs.length >> 1) + 1) - 1];
		keysPressed = new boolean[((keyPairs.length >> 1) + 1) - 1];
		keysReleased = new boolean[((keyPairs.length >> 1) + 1) - 1];
		keysRepeated = new boolean[((keyPairs.length >> 1) + 1) - 1];
		// Makes this canvas current, so the platform starts delivering key, paint and show/hide
		// callbacks.
		display.setCurrent(this);
	}
	
	public static final int getGameTime()
	{
		// Narrows the long clock to int, which stays exact for about 24 days of game time (2^31
		// ms).
		return (int) gameTime;
	}

	public static final int getFrameTime()
	{
		return (int) frameTime;
	}
	
	public static final int getElapsedMillis()
	{
		return (int) (System.currentTimeMillis() - startTime);
	}

	/**
	 * Runs on the platform event thread and only sets flags; the game thread reads them on its
	 * next frame.
	 */
	public void keyPressed(int i)
	{
		if(i >= KEY_NUM0 && i <= KEY_NUM9)
			lastKeyCode = i;
		// The five-entry ring feeds the run loop's code detection, which reads it from
		// keyHistoryPos onward as oldest to newest.
		keyHistory[keyHistoryPos] = i;
		keyHistoryPos++;
		if(keyHistoryPos == 5)
			keyHistoryPos = 0;
		// Unknown codes map to action 0, so index 0 collects every unmapped key.
		byte byte0 = mapKeyCode(i);
		if(i < KEY_NUM0 || i > KEY_NUM9)
			lastKeyCode = byte0;
		// keysPressed stays set until a consume call, a clearKeys call, or the end-of-frame pass
		// that follows a release.
		keyTimestamps[byte0] = System.currentTimeMillis();
		keysPressed[byte0] = true;
	}
	
	/**
	 * Only devices reporting hasRepeatEvents call this; the flag counts as held for isKeyDown and
	 * consumeKey.
	 */
	public void keyRepeated(int i)
	{
		byte byte0 = mapKeyCode(i);
		keysRepeated[byte0] = true;
	}
	
	/**
	 * The release only marks the action; the run loop clears all three flags at the end of the
	 * frame, so a press and release within one frame still reads as pressed for that frame.
	 */
	public void keyReleased(int i)
	{
		byte byte0 = mapKeyCode(i);
		keysReleased[byte0] = true;
	}

	public static boolean isKeyDown(int i)
	{
		if(keysPressed[i] || keysRepeated[i])
			return true;
		else
			return false;
	}

	public static boolean isKeyActive(int i)
	{
		return isKeyDown(i);
	}

	/**
	 * keysReleased is left as it is; only the pressed and repeated flags are cleared.
	 */
	public static void clearKeys()
	{
		for(int i = 0; i < keysPressed.length; i++)
		{
			keysPressed[i] = false;
			keysRepeated[i] = false;
		}
	}

	/**
	 * Returns only the fresh-press flag but clears the repeat flag as well, so a held key does not
	 * trigger again until it is pressed again.
	 */
	public static boolean consumePress(int i)
	{
		boolean flag = keysPressed[i];
		keysPressed[i] = false;
		keysRepeated[i] = false;
		return flag;
	}

	/**
	 * Like consumePress, but a repeat event alone also counts as a hit.
	 */
	public static boolean consumeKey(int i)
	{
		boolean flag = keysPressed[i] || keysRepeated[i] ? true : false;
		keysPressed[i] = false;
		keysRepeated[i] = false;
		return flag;
	}

	/**
	 * Linear scan of the even entries of keyPairs; the first match wins, and a code that has no
	 * entry gives 0.
	 */
	private static final byte mapKeyCode(int i)
	{
		for(int j = 0; j < keyPairs.length; j += 2)
			if(i == keyPairs[j])
				return (byte) keyPairs[j + 1];

		return 0;
	}

	public static void setHintIds(int j, int k)
	{
		topMessageId = j;
		bottomMessageId = k;
	}

	public static boolean isMessageHold()
	{
		return messageHold;
	}

	public static int getScore()
	{
		return score;
	}

	/**
	 * repaint followed by serviceRepaints paints synchronously, so the progress bar updates even
	 * though loading runs on this same thread and no frame loop is running yet.
	 */
	public final void setLoadProgress(int i)
	{
		loadProgress = i;
		repaint();
		serviceRepaints();
	}

	/**
	 * Stores the value only, without repainting, and asks for garbage collection between loading
	 * steps.
	 */
	public static void setProgress(int i)
	{
		loadProgress = i;
		System.gc();
	}

	public static final int getFrameCount()
	{
		return frameCount;
	}

	public static boolean hasResources()
	{
		return resourceCount > 0;
	}

	public static boolean isMessageShown()
	{
		return messageUntil != 0;
	}

	public static boolean isNotifyShown()
	{
		return notifyUntil != 0;
	}

	public static void setMessageHold(boolean flag)
	{
		messageHold = flag;
	}

	public static final void setGameRunning(boolean flag)
	{
		gameRunning = flag;
	}

	public static final void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
	{
		graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
	}

	public static void setClip(Graphics graphics, int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}

	public static void clearScroll()
	{
		scrollPos = 0;
		scrollStartTime = 0;
		scrollText = null;
	}

	/**
	 * Example: with gameTime at 5000 and i = 2000, the notification is cleared by the first
	 * tickTimers call after gameTime passes 7000.
	 */
	public static void setNotifyDuration(int i)
	{
		notifyUntil = (int) gameTime + i;
	}

	/**
	 * Stops game time, builds a fresh menu object, switches to state 1 and sends it command i;
	 * deferredExit keeps showNotify from restarting game time until endTransition runs.
	 */
	public static void beginTransition(int i)
	{
		gameRunning = false;
		deferredExit = true;
		pauseRequested = false;
		mainScreen = new Sprite(false, false, false, false, false, false);
		setScreenState(1);
		mainScreen.onCommand(i);
	}

	/**
	 * Releases the menu built by beginTransition; in state 0 the game screen is told to resume
	 * before the menu reference is dropped.
	 */
	public static void endTransition(int state)
	{
		pauseRequested = false;
		gameRunning = true;
		setScreenState(state);
		if(mainScreen != null)
			mainScreen.releaseResources();
		if(state == 0)
			gameScreen.onResume();

		mainScreen = null;
		System.gc();
		deferredExit = false;
	}

	/**
	 * Called when the canvas leaves the screen; the paused flag keeps repeated calls from stopping
	 * the music twice.
	 */
	public void hideNotify()
	{
		if(!paused)
		{
			stopMusic();
			paused = true;
		}
		if(screenState == 0 || screenState == 3)
			pauseRequested = true;
		gameRunning = false;
	}

	/**
	 * Key flags are cleared so keys held while hidden do not act on return.
	 */
	public void showNotify()
	{
		if(!deferredExit)
			gameRunning = true;
		clearKeys();
	}

	/**
	 * Whether stop and deallocate succeed or throw, currentPlayer ends up null, so a later
	 * playMusic always starts from a clean reference.
	 */
	public static final void stopMusic()
	{
		if(null != currentPlayer)
		{
			try
			{
				currentPlayer.stop();
				currentPlayer.deallocate();
			}
			catch(Throwable _ex)
			{
				currentPlayer = null;
				return;
			}
			currentPlayer = null;
		}
	}

	/**
	 * Drops the pak buffer and sets loadedPak to -1, so the next resource lookup reloads its pak.
	 */
	public static void unloadPak()
	{
		loadedPak = -1;
		pakData = null;
		System.gc();
	}

	public static void hideMessage()
	{
		messageUntil = 0;
		messageLines = null;
		hintIndex = -1;
		messageHold = false;
	}

	/**
	 * The top id is drawn right-aligned with a 2-pixel margin and the bottom id at x = 2, both on
	 * the bottomTextY baseline.
	 */
	public static void drawHints(Graphics graphics)
	{
		if(topMessageId != 1000)
		{
			String s = getText(topMessageId);
			drawText(graphics, s, screenWidth - measureString(s) - 2
					, bottomTextY);
		}
		if(bottomMessageId != 1000)
		{
			drawText(graphics, getText(bottomMessageId), 2, bottomTextY);
		}
	}

	/**
	 * After this, allocSlot, findSlot and moveSlot need initSlots before they can be used again.
	 */
	public static void clearSlots()
	{
		slotKeyA = null;
		slotKeyB = null;
		slotSprites = null;
		slotValA = null;
		slotValB = null;
		slotValD = null;
		slotValE = null;
		int[][] empty = (int[][]) null;
		slotDataA = empty;
		slotDataB = empty;
		slotDataC = empty;
	}
	
	/**
	 * Returns 0..i-1, and when flag is set performs i swaps of two positions chosen by
	 * MathMidlet.randomInt; i = 0 gives an empty array.
	 */
	public static int[] shuffledIndices(int i, boolean flag)
	{
		int ai[] = new int[i];
		for(int j = 0; j < ai.length; j++)
			ai[j] = j;

		if(flag)
			for(int k = 0; k < ai.length; k++)
			{
				int l = MathMidlet.randomInt(ai.length);
				int i1 = MathMidlet.randomInt(ai.length);
				int j1 = ai[l];
				ai[l] = ai[i1];
				ai[i1] = j1;
			}

		return ai;
	}
	
	/**
	 * Passing a null Graphics makes drawChar measure only; each known non-space character adds its
	 * frame width plus charSpacing.
	 */
	public static int measureChars(char ac[], int i, int j)
	{
		int k = 0;
		for(int l = i; l < i + j; l++)
			k += drawChar((Graphics)null, ac[l], 0, 0);

		return k;
	}
	
	// reads a little-endian 32-bit value
	private static int readInt(byte abyte0[], int i)
	{

		// Java bytes are signed, so each negative byte is raised by 256 into 0..255 before
		// shifting; for example the bytes 0x10 0x00 0x00 0x00 give 16.
		int j = abyte0[i];
		int k = abyte0[i + 1];
		int l = abyte0[i + 2];
		int i1 = abyte0[i + 3];
		if(j < 0)
			j += 256;
		if(k < 0)
			k += 256;
		if(l < 0)
			l += 256;
		if(i1 < 0)
			i1 += 256;
		return j + (k << 8) + (l << 16) + (i1 << 24);
	}

	/**
	 * i is in milliseconds; j is hundredths of a second. Example: 83450 with both flags set gives
	 * l = 1, i1 = 23, j = 45, so "01:23:45".
	 */
	public static String formatTime(int i, boolean flag, boolean flag1)
	{
		int j = i * 100 / 1000 % 100;
		String s = "";
		int k = i / 1000;
		int l = k / 60;
		int i1 = k % 60;
		if(flag)
		{
			if(l < 10)
				s += "0";
			s += l + ":";
		}
		if(i1 < 10)
			s += "0";
		s += i1;
		if(flag1)
		{
			s += ":";
			if(j < 10)
				s += "0";
			s += j;
		}
		return s;
	}

	public static void startScrollText(String s, int i, int j, int k)
	{
		// The six leading spaces leave a gap between the end of the text and its repeat as it
		// loops.
		scrollText = "      " + s;
		if(scrollText != null)
		{
			scrollX = i;
			scrollY = j;
			scrollWidth = k;
			scrollPos = 0;
			scrollStartTime = (int) gameTime;
		}
	}

	public static void advanceScroll()
	{
		{
			// Moves one character every 200 ms of gameTime; after 1000 ms scrollPos is 5. It wraps
			// back to 0 once the position passes the end, and scrollText must be non-null before
			// this is called.
			scrollPos = ((int) gameTime - scrollStartTime) / 200;
			if(scrollPos >= scrollText.length())
			{
				scrollPos = 0;
				scrollStartTime = (int) gameTime;
			}
		}
	}

	/**
	 * Draws the longest run starting at scrollPos that fits scrollWidth, then fills any space left
	 * with the beginning of the text, so the loop appears continuous.
	 */
	public static void drawScrollText(Graphics graphics)
	{
		{
			if(scrollText != null)
			{
				char ac[] = scrollText.toCharArray();
				int i = 0;
				int j = 0;
				int k = scrollPos;
				// i ends as the width of the first run that no longer fits, or of the whole tail
				// when all of it fits, and j as the character count of the last run that fit.
				for(; k <= scrollText.length(); k++)
				{
					i = measureChars(ac, scrollPos, k - scrollPos);
					if(i > scrollWidth)
						break;
					j = k - scrollPos;
				}

				if(j > 0)
					drawText(graphics, new String(ac, scrollPos, j)
							, scrollX, scrollY);
				int i1 = 0;
				// The second part measures prefixes of the text and keeps the longest one that
				// still fits in the width left over.
				if(i < scrollWidth)
				{
					for(int j1 = 0; j1 <= scrollText.length(); j1++)
						if(measureChars(ac, 0, j1) + i <= scrollWidth)
							i1 = j1;
						else
							break;

					if(i1 > 0)
						drawText(graphics, new String(ac, 0, i1), scrollX
								+ i, scrollY);
				}
			}
		}
	}

	public final void startThread()
	{
		// A second call does nothing, so only one game thread ever runs.
		if(gameThread == null)
		{
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * Takes the first slot whose key is -1 and returns its index, or -1 when all six are in use.
	 */
	public static int allocSlot(int i, int j)
	{

		for(int k = 0; k < 6; k++)
			if(slotKeyA[k] == -1)
			{
				slotKeyA[k] = i;
				slotKeyB[k] = j;
				return k;
			}

		return -1;
	}

	public static int findSlot(int i, int j)
	{

		for(int k = 0; k < 6; k++)
			if(slotKeyA[k] == i && slotKeyB[k] == j)
				return k;

		return -1;
	}

	/**
	 * Only the in-game state takes its hint ids from Sprite; every other state clears both hints
	 * to 1000.
	 */
	public static void setScreenState(int i)
	{

		int k = 1000;
		int j = 1000;
		if(i == 0)
		{
			k = Sprite.getDefaultValue();
			j = Sprite.getFixedValue();
		}

		screenState = i;
		setHintIds(k, j);
	}

	/**
	 * Frees slot i for a moment so findSlotByKey(key) locates a different slot with the same key
	 * (or its fallback), restores slot i's keys, and then copies every value and data reference
	 * from that slot. The data arrays are shared between the two slots, not copied.
	 */
	public static void moveSlot(int i)
	{

		int i3 = slotKeyA[i];
		int i4 = slotKeyB[i];
		slotKeyA[i] = -1;
		slotKeyB[i] = -1;
		int k = findSlotByKey(i3);
		slotKeyA[i] = i3;
		slotKeyB[i] = i4;
		slotSprites[i] = slotSprites[k];
		slotValA[i] = slotValA[k];
		slotValB[i] = slotValB[k];
		slotValC[i] = slotValC[k];
		slotValD[i] = slotValD[k];
		slotValE[i] = slotValE[k];
		slotDataA[i] = slotDataA[k];
		slotDataB[i] = slotDataB[k];
		slotDataC[i] = slotDataC[k];
	}

	/**
	 * Six slots, all free (-1 keys) and empty; this must run before allocSlot, findSlot or
	 * moveSlot.
	 */
	public static void initSlots()
	{

		slotKeyA = new int[6];
		slotKeyB = new int[6];
		slotSprites = new Sprite[6];
		slotValA = new int[6];
		slotValB = new int[6];
		slotValC = new int[6];
		slotValD = new int[6];
		slotValE = new int[6];
		slotDataA = new int[6][];
		slotDataB = new int[6][];
		slotDataC = new int[6][];
		for(int i = 0; i < 6; i++)
		{
			slotKeyA[i] = -1;
			slotKeyB[i] = -1;
			slotSprites[i] = null;
			slotValA[i] = 0;
			slotValB[i] = 0;
			slotValC[i] = 0;
			slotValD[i] = 0;
			slotValE[i] = 0;
			slotDataA[i] = null;
			slotDataB[i] = null;
			slotDataC[i] = null;
		}
	}

	/**
	 * Expects to be called each frame: an expired message is dropped together with its hint unless
	 * messageHold is set, and the notification is cleared separately.
	 */
	public static void tickTimers()
	{
		if((messageUntil != 0) && (!messageHold) && (messageUntil < (int) gameTime))
		{
			messageUntil = 0;
			messageLines = null;
			hintIndex = -1;
		}
		if(notifyUntil != 0 && notifyUntil < (int) gameTime)
		{
			notifyUntil = 0;
		}
	}

	/**
	 * Centers the box on (centerX, centerY) with a 5-pixel border. Example: lineHeight 10 and
	 * three lines give boxHeight 3*13-3 = 36; with centerY 100 the text starts at 82 and the box
	 * at 77 with height 46.
	 */
	public static void showMessageBox(String msg, int centerX, int centerY, int boxWidth, int duration)
	{
		int textX = centerX - (boxWidth >> 1);
		messageLines = wrapTextLines(msg, textX, textX + boxWidth);
		if(messageLines != null)
		{
			int boxHeight = messageLines.length * (lineHeight + 3) - 3;
			messageBoxX = textX - 5;
			int textY = centerY - (boxHeight >> 1);
			messageBoxY = textY - 5;
			messageBoxW = boxWidth + 10;
			messageBoxH = boxHeight + 10;
			messageTextX = textX;
			messageTextY = textY;
			messageTextW = boxWidth;
			messageUntil = ((int) gameTime + duration);
		}
	}
	
	/**
	 * Same as showMessageBox but anchored at the top-left corner (x, y); the box height is the
	 * stacked line height plus the 10-pixel border.
	 */
	public static void showMessage(String msg, int x, int y, int width, int duration)
	{
		messageLines = wrapTextLines(msg, x, x + width);
		if(messageLines != null)
		{
			messageBoxX = x - 5;
			messageBoxW = width + 10;
			messageBoxY = y - 5;
			messageTextX = x;
			messageTextY = y;
			messageTextW = width;
			messageBoxH = messageLines.length * (lineHeight + 3) - 3 + 10;
			messageUntil = ((int) gameTime + duration);
		}
	}
	
	/**
	 * Places the companion frame at the center of the button offset inside the box. When the
	 * frame's extent goes past the box bottom, the box grows to fit and the text shifts down by
	 * half of the growth: box height 50, btnY 20 and an offset of 40 give textBottom 70, the text
	 * moves down 10, and the box becomes 70.
	 */
	public static void showHint(int hintIdx, int btnX, int btnY)
	{
		hintIndex = hintIdx;
		int absX = messageBoxX + 5 + btnX;
		int absY = messageBoxY + 5 + btnY;
		hintX = absX + Sprite.companion.spriteWidth / 2;
		hintY = absY + Sprite.companion.spriteHeight / 2;
		int textBottom = btnY + Sprite.companion.getXOffset(hintIdx) + 10;
		if(textBottom > messageBoxH)
		{
			messageTextY = (textBottom - messageBoxH) / 2 + messageTextY;
			messageBoxH = textBottom;
		}
	}
	
	public static void showMessagePanel(String msg, int boxX, int boxY, int boxW, int boxH, int offX, int offY, int boxWidth, int duration)
	{
		// Lines wrap to boxWidth; the box itself comes from boxX..boxH and grows downward only
		// when the text would overflow it.
		messageLines = wrapTextLines(msg, 0, boxWidth);
		if(messageLines != null)
		{
			messageBoxX = boxX - 5;
			messageBoxY = boxY - 5;
			messageBoxW = boxW + 10;
			messageBoxH = boxH + 10;
			messageTextX = boxX + offX;
			messageTextY = boxY + offY;
			messageTextW = boxWidth;
			int textBottom = offY + messageLines.length * (lineHeight + 3) - 3 + 10;
			if(textBottom > messageBoxH)
			{
				messageBoxH = textBottom;
			}
			messageUntil = ((int) gameTime + duration);
		}
	}

	/**
	 * A white rectangle with a black one inset by 2 pixels leaves a 2-pixel white frame; each line
	 * is centered within messageTextW, and lines are lineHeight + 3 apart.
	 */
	public static void drawMessage(Graphics graphics)
	{
		if((messageUntil != 0) || (messageHold))
		{
			if(messageLines != null)
			{
				graphics.setColor(0xffffff);
				graphics.fillRect(messageBoxX, messageBoxY - 0
						, messageBoxW, messageBoxH + 0);
				graphics.setColor(0);
				graphics.fillRect(messageBoxX + 2, messageBoxY
						+ 2 - 0, messageBoxW - 4, messageBoxH - 4 + 0);
				if(Sprite.companion != null && hintIndex >= 0)
					Sprite.companion.drawFrame(graphics, hintIndex, hintX, hintY - 0, false);
				int i = 0;
				int j = messageTextY - 0;
				for(; i < messageLines.length; i++)
				{
					int textX = messageTextX
							+ (messageTextW - measureString(messageLines[i])
							>> 1);
					drawText(graphics, messageLines[i], textX, j);
					j += lineHeight + 3;
				}
			}
		}
	}

	/**
	 * i is the background color, j the bar track color and k the fill color. On a 240x320 screen:
	 * track 192 wide and 12 high at (24, 288); fill up to 187 wide and 6 high at (26, 291), so 50%
	 * progress draws 93 pixels.
	 */
	public final void drawLoadingScreen(Graphics graphics, int i, int j, int k, boolean flag)
	{
		if(screenState != 4)
		{
			int l = screenWidth * 8 / 10;
			int i1 = screenHeight * 4 / 100;
			// The bar heights are forced even so the inner bar sits exactly centered in the track.
			if(i1 % 2 != 0)
				i1--;
			int j1 = screenHeight * 9 / 10;
			int k1 = screenWidth / 10;
			int l1 = screenWidth * 78 / 100;
			int i2 = screenHeight * 2 / 100;
			if(i2 % 2 != 0)
				i2--;
			int j2 = j1 + (i1 / 2) - (i2 / 2);
			int k2 = (screenWidth - l1) / 2;
			graphics.setColor(i);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if(splashImage != null)
				graphics.drawImage(splashImage, (screenWidth - (splashImage.getWidth())) / 2, (screenHeight - (splashImage.getHeight())) / 2, 0);
			if(flag)
			{
				drawAlignedText(graphics, getText(41), screenWidth >> 1, j1 - (lineHeight * 3 >> 1), Graphics.HCENTER);
			}
			graphics.setColor(j);
			graphics.fillRect(k1, j1, l, i1);
			graphics.setColor(k);
			graphics.fillRect(k2, j2, (loadProgress * l1) / 100, i2);
		}
		else
		{
			graphics.setColor(i);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawHints(graphics);
		}
		// States 3 and 4 add status text from Sprite over the screen; which branch runs depends on
		// Sprite.mode and the action state.
		if(screenState == 3 || screenState == 4)
		{
			int l2 = Sprite.mode;
			int i3 = Sprite.getActionState();
			int j3 = Sprite.getStatusId();
			if(j3 != -1)
				drawAlignedText(graphics, getText(j3), 0, screenHeight / 40, Graphics.HCENTER);
			if(l2 == 1 || (l2 == 2 && i3 == 2))
			{
				int k3 = Sprite.getIndexValue();
				Sprite.companion.drawFrame(graphics, k3, centerX, bottomTextY / 4, false);
				String as[] = wrapTextLines(getText(309), 0, screenWidth);
				int k5 = bottomTextY / 2;
				for(int j6 = 0; j6 < as.length; j6++)
				{
					drawAlignedText(graphics, as[j6], 0, k5, Graphics.HCENTER);
					k5 += lineHeight + 3;
				}
			} else if((l2 == 2) && ((i3 == 3) || (i3 == 5) || (i3 == 4) || (i3 == 6)))
			{
				int l3 = Sprite.getIndexValue();
				Sprite.companion.drawFrame(graphics, l3, centerX, bottomTextY / 4, false);
				String as1[] = wrapTextLines(Sprite.getStatusText(), 0, screenWidth);
				int l5 = bottomTextY / 2;
				for(int k6 = 0; k6 < as1.length; k6++)
				{
					drawAlignedText(graphics, as1[k6], 0, l5, Graphics.HCENTER);
					l5 += lineHeight + 3;
				}
			} else if(l2 == 3)
			{
				String as2[] = wrapTextLines(Sprite.getStatusText(), 0, screenWidth);
				// Mode 3 has no picture, so the wrapped block is centered vertically in the space
				// above the hint line.
				int i6 = as2.length * (lineHeight + 3) - 3;
				int i5 = (bottomTextY - i6) / 2;
				for(int i4 = 0; i4 < as2.length; i4++)
				{
					drawAlignedText(graphics, as2[i4], 0, i5, Graphics.HCENTER);
					i5 += lineHeight + 3;
				}

			}
		}
	}

	/**
	 * Each state check is a separate if, but only one can match the current screenState; the fps
	 * counter is drawn last, on top.
	 */
	public void paint(Graphics graphics)
	{
		if(screenState == 8)
			drawLoadingScreen(graphics, 0xffffff, 0, 0xbb9900, false);
		if(screenState == 0)
			gameScreen.paintMenu(graphics);
		if(screenState == 1)
			mainScreen.paint(graphics);
		if(screenState == 7 && splashIndex >= 0)
		{
			graphics.setColor(splashColors[splashIndex]);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if(splashImage != null)
			{
				graphics.drawImage(splashImage, (screenWidth - (splashImage.getWidth())) / 2, (screenHeight - (splashImage.getHeight())) / 2, 0);
				if(logoImage != null)
				{
					// The logo is drawn at the splash image's top-left corner, clamped to the
					// screen edge when the splash is larger than the screen.
					int i = (screenWidth - (splashImage.getWidth())) / 2;
					int j = (screenHeight - (splashImage.getHeight())) / 2;
					if(i < 0)
						i = 0;
					if(j < 0)
						j = 0;
					graphics.drawImage(logoImage, i, j, 0);
				}
				// Only the third splash shows text id 23, wrapped with a margin of one eighth of
				// the screen width.
				if(splashIndex == 2)
				{
					int k = screenWidth / 8;
					Sprite.drawLines(graphics, wrapText(getText(23), k, screenWidth), k, (screenHeight * 3) / 4, 1);
				}
			}
		}
		if(screenState == 3 || screenState == 4 || screenState == 5)
			drawLoadingScreen(graphics, 0, 0xffffff, 0xbb9900, true);
		if(showFps)
		{
			graphics.setColor(0xff00);
			graphics.drawString(Integer.toString(fps), 0, screenHeight * 4 / 5, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * With HCENTER the given x is ignored and the text is centered on the screen's center; with
	 * RIGHT the text width is subtracted from x. The chosen x and the width are kept in lastTextX
	 * and lastTextWidth.
	 */
	public static final int drawAlignedText(Graphics graphics, String s, int i, int j, int k)
	{
		lastTextWidth = measureString(s);
		lastTextX = i;
		if((k & Graphics.HCENTER) != 0)
			lastTextX = centerX - (lastTextWidth / 2);
		if((k & Graphics.RIGHT) != 0)
			lastTextX -= measureString(s);
		drawText(graphics, s, lastTextX, j);
		return lastTextX;
	}
	
	public static int lastTextWidth;

	public static int lastTextX;

	/**
	 * x advances by each character's width plus charSpacing; characters missing from fontChars
	 * advance by zero and draw nothing.
	 */
	public static final void drawText(Graphics graphics, String s, int i, int j)
	{
		for(int k = 0; k < s.length(); k++)
			i += drawChar(graphics, s.charAt(k), i, j);

	}
	
	/**
	 * Subtracts one trailing charSpacing, so the result is the inked width rather than the
	 * advance.
	 */
	public static int measureText(String s)
	{
		int i = 0;
		for(int j = 0; j < s.length(); j++)
			i += drawChar((Graphics)null, s.charAt(j), 0, 0);

		return i - charSpacing;
	}
	
	/**
	 * Spaces count frame 0's width without spacing, and other known characters their frame width
	 * plus charSpacing; unlike measureText, the trailing spacing is kept.
	 */
	public static final int measureString(String s)
	{
		int i = 0;
		for(int j = s.length(); j-- > 0; )
		{
			char c = s.charAt(j);
			if(c == ' ' || c == '\240')
				i += font.getFrameWidth(0);
			else
			{
				int k = fontChars.indexOf(c);
				if(k != -1)
					i += font.getFrameWidth(k) + charSpacing;
			}
		}

		return i;
	}
	
	/**
	 * Returns the pen advance; a null Graphics measures without drawing. A space or a no-break
	 * space only advances by frame 0's width and is never drawn.
	 */
	public static final int drawChar(Graphics graphics, char c, int i, int j)
	{
		if(c == ' ' || c == '\240')
			return font.getFrameWidth(0);
		int k = fontChars.indexOf(c);
		if(k != -1)
		{
			int l = font.getFrameWidth(k) + charSpacing;
			if(graphics != null)
				font.drawFrame(graphics, k, i, j, false);
			return l;
		} else
		{
			return 0;
		}
	}

	public static int resolveState(int i)
	{

		// The requested state is always recorded, even when the value returned is redirected.
		requestedState = i;
		overrideActive = false;
		// The redirect applies only when lock mode is on, Sprite is not unlocked and score is
		// above Config.confirmedId.
		boolean flag = (Config.lockMode != 0) && !Sprite.unlocked && (score > Config.confirmedId);
		if(flag)
		{
			if(Config.useAltState)
				i = 56;
			else
				i = 561;
		}
		return i;
	}

	/**
	 * Key 6 is looked up as key 1. Failing a match it takes the first slot with key 0, then slot
	 * 0, so it never returns -1.
	 */
	public static int findSlotByKey(int i)
	{
		if(i == 6)
			i = 1;
		for(int j = 0; j < 6; j++)
			if(slotKeyA[j] == i)
				return j;

		for(int j = 0; j < 6; j++)
			if(slotKeyA[j] == 0)
				return j;

		return 0;
	}

	/**
	 * The write order below must match the read order in run field for field; both skip the same
	 * null entries, and any change to one side must be made on the other.
	 */
	public final void saveGame()
	{
		try
		{
			if(saveStore == null)
				saveStore = RecordStore.openRecordStore("ISOGAME", true);
			if(saveStore != null)
			{
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
				dataoutputstream.writeBoolean(musicEnabled);
				char c = '\0';
				// The language is written as two bytes, with zeros when it is missing or shorter
				// than two characters; run treats a zero byte as no saved language.
				if(language != null && language.length() >= 2)
				{
					dataoutputstream.writeByte(language.charAt(0));
					c = language.charAt(1);
				} else
				{
					dataoutputstream.writeByte(0);
				}
				dataoutputstream.writeByte(c);
				dataoutputstream.writeInt(Sprite.savedProgress);
				// Null entries in children2 write nothing, so the record length depends on which
				// entries exist when saving and loading.
				for(int k = 0; k < Sprite.children2.length; k++)
					if(Sprite.children2[k] != null)
						dataoutputstream.writeBoolean(Sprite.children2[k].hasPath);

				dataoutputstream.writeInt(Sprite.battleFlag);
				dataoutputstream.writeInt(Sprite.currentKind);
				dataoutputstream.writeInt(Sprite.hintShown);
				dataoutputstream.writeInt(Sprite.savedIndex);
				dataoutputstream.writeInt(Sprite.currentStage);
				dataoutputstream.writeInt(Sprite.frameCounter);
				dataoutputstream.writeInt(Sprite.tileCount);
				for(int i = 0; i < Sprite.actorSprites.length; i++)
				{
					dataoutputstream.writeBoolean(Sprite.actorSprites[i].hasPath);
					{
						dataoutputstream.writeInt(Sprite.actorSprites[i].bestLap);
					}
				}

				dataoutputstream.writeInt(Sprite.stageIndex);
				dataoutputstream.writeInt(Sprite.rank);
				{
					for(int j = 0; j < Sprite.flags.length; j++)
						dataoutputstream.writeBoolean(Sprite.flags[j]);

				}
				dataoutputstream.writeBoolean(soundOn);
				dataoutputstream.writeInt(Config.savedCount);
				dataoutputstream.writeBoolean(Config.reconnectPending);
				dataoutputstream.writeInt(Config.confirmedId);
				dataoutputstream.flush();
				byte abyte0[] = bytearrayoutputstream.toByteArray();
				dataoutputstream.close();
				// A new store gets its first record through addRecord, which becomes record id 1;
				// every later save overwrites record 1, which run reads back.
				if(saveStore.getNumRecords() == 0)
					saveStore.addRecord(abyte0, 0, abyte0.length);
				else
					saveStore.setRecord(1, abyte0, 0, abyte0.length);
			}
			saveStore.closeRecordStore();
			saveStore = null;
		}
		catch(RecordStoreFullException _ex)
		{
			if(saveFailures == 0)
				saveFull = true;
			saveFailures++;
		}
		catch(Throwable _ex)
		{
		}
		try
		{
			if(saveStore != null)
				saveStore.closeRecordStore();
		}
		catch(Throwable _ex)
		{
		}
		saveStore = null;
		System.gc();
	}
	
	/**
	 * Linear name lookup in the pak index; it returns -1 when the name is missing or no index was
	 * loaded.
	 */
	private static int findResource(String s)
	{
		for(int i = 0; i < resourceCount; i++)
			if(s.equals(resourceNames[i]))
				return i;

		return -1;
	}

	/**
	 * Only Y or N in either case (after trimming) change the result; a missing or other value
	 * keeps the default.
	 */
	public static boolean getBooleanProperty(String key, boolean defaultValue)
	{
		String appProperty = ((MIDlet) midlet).getAppProperty(key);
		if(appProperty != null)
		{
			String interpreted = appProperty.trim();
			if(interpreted.equals("Y") || interpreted.equals("y"))
				defaultValue = true;
			if(interpreted.equals("N") || interpreted.equals("n"))
				defaultValue = false;
		}
		return defaultValue;
	}
	
	/**
	 * A standalone resource file takes precedence; the pak index is checked only when no stream
	 * opens.
	 */
	public static boolean resourceExists(String name)
	{
		try
		{
			InputStream inputstream = SegmentInputStream.openResource(name.getClass(), "/"+name);
			if(inputstream == null)
			{
				if(hasResources() && findResource(name) >= 0)
					return true;
				return false;
			} else
			{
				inputstream.close();
				return true;
			}
		}
		catch(Throwable _ex)
		{
			return false;
		}
	}
	
	/**
	 * Opens "/<packName><j>.pak", reads a 4-byte little-endian length, then that many bytes into
	 * pakData. If the file cannot be opened, pakData stays null and loadedPak keeps its old value.
	 */
	private static void loadPak(int j)
	{
		DataInputStream datainputstream;
		try
		{
			pakData = null;
			System.gc();
			String s = "/" + packName + j + ".pak";
			datainputstream = new DataInputStream(SegmentInputStream.openResource(s.getClass(), s));
		}
		catch(Throwable _ex)
		{
			return;
		}
		try
		{
			byte abyte0[] = new byte[4];
			datainputstream.read(abyte0);
			pakData = new byte[readInt(abyte0, 0)];
			datainputstream.readFully(pakData);
		}
		catch(Throwable _ex)
		{
		}
		try
		{
			datainputstream.close();
			loadedPak = j;
		}
		catch(Throwable _ex2)
		{
		}
	}
	
	public static Image loadImage(String s)
	{
		int ai[] = new int[2];
		byte abyte0[] = null;
		int i = findResource(s);
		if(i >= 0)
		{
			{
				// Offsets and sizes are stored as shorts, so masking with 0xffff reads them back
				// as 0..65535.
				int j = resourceFiles[i];
				if(loadedPak != j)
					loadPak(j);
				ai[0] = resourceOffsets[i] & 0xffff;
				ai[1] = resourceSizes[i] & 0xffff;
				abyte0 = pakData;

			}
		}
		// Returns null when decoding fails; names missing from the index are loaded as standalone
		// files.
		System.gc();
		try
		{
			if(abyte0 == null)
			{
				return SegmentInputStream.loadImage("/" + s);

			} else
			{
				return Image.createImage(abyte0, ai[0], ai[1]);
			}
		}
		catch(Throwable _ex)
		{
		}
		return null;
	}
	
	/**
	 * Prefers a standalone file and falls back to a byte-array stream over the slice of the pak
	 * buffer; it returns null when neither is found.
	 */
	public static DataInputStream openResource(String name)
	{
		try
		{
			InputStream inputstream = SegmentInputStream.openResource(name.getClass(), "/"+name);
			if(inputstream == null)
			{
				if(hasResources())
				{
					int i = findResource(name);
					{
						if(i >= 0)
						{
							int j = resourceFiles[i];
							if(loadedPak != j)
								loadPak(j);
							short word0 = resourceOffsets[i];
							short word1 = resourceSizes[i];
							ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(pakData, word0 & 0xffff, word1 & 0xffff);
							return new DataInputStream(bytearrayinputstream);
						}
					}
				}
				return null;
			} else
			{
				return new DataInputStream(inputstream);
			}
		}
		catch(Throwable _ex)
		{
		}
		return null;
	}
	
	public static String getAppProperty2(String key) { return ((MIDlet)midlet).getAppProperty(key); }
	public void commandAction(Command c, Displayable d) { }
	
	public static final boolean playMusic(int index, int tick, boolean forceRestart)
	{
		// Gives false with no players, an index out of range, music disabled or no player for that
		// index.
		if(musicPlayers == null || index >= musicCount)
			return false;
		boolean canPlay = true;
		// Example: with musicTicks 64, tick 70 gives position 6 in the bar.
		int tickInBar = tick % musicTicks;
		if(!musicEnabled)
			canPlay = false;
		if(canPlay)
		{
			Player player = musicPlayers[index];
			if(player != null)
				canPlay = true;
			else
				canPlay = false;
			// While a track is playing, a request later in the bar than the position recorded at
			// the last start is refused.
			if(tickInBar > musicPosition && currentPlayer != null && Player.STARTED == currentPlayer.getState())
				canPlay = false;
			if(canPlay)
			{
				try
				{
					stopMusic();
					if(currentPlayer != null && currentPlayer != player)
						currentPlayer.deallocate();
					currentPlayer = player;
					currentPlayer.realize();
					// A loop count of -1 makes the player repeat indefinitely.
					if(forceRestart)
						currentPlayer.setLoopCount(-1);
					currentPlayer.start();
					musicPosition = tickInBar;
				}
				catch(Exception _ex)
				{
					return canPlay;
				}
				return canPlay;
			} else
			{
				return canPlay;
			}
		} else
		{
			return false;
		}

	}

	public final void run()
	{
		// Runs once on the game thread: it loads everything and then never leaves the frame loop
		// below.
		Config.init(midlet);
		// packName becomes "p" only after the index parses, so a later run would skip reading it
		// again.
		if(!"p".equals(packName))
		{
			String s = "/" + "p" + ".dir";
			DataInputStream indexStream = null;
			boolean opened = true;
			try
			{
				indexStream = new DataInputStream(SegmentInputStream.openResource("p".getClass(), s));
			}
			catch(Throwable _ex)
			{
				opened = false;
			}
			if(opened)
			{
				// resource index: names, sizes, then pak number and offset of every entry
				try
				{
					// After a 4-byte length: the entry count, one 4-byte offset per entry pointing
					// at a zero-terminated name inside the same block, one 4-byte size per entry,
					// one byte per entry that is skipped, padding to a multiple of 4, and then
					// 8-byte (pak number, offset) pairs.
					byte header[] = new byte[4];
					indexStream.read(header);
					byte index[] = new byte[readInt(header, 0)];
					indexStream.readFully(index);
					resourceCount = readInt(index, 0);
					int pos = 4;
					resourceNames = new String[resourceCount];
					resourceSizes = new short[resourceCount];
					resourceOffsets = new short[resourceCount];
					resourceFiles = new byte[resourceCount];
					for(int k = 0; k < resourceCount; k++)
					{
						int nameStart = readInt(index, pos);
						pos += 4;
						int nameEnd = nameStart;
						int nameLength = 0;
						while(index[nameEnd] != 0)
						{
							nameEnd++;
							nameLength++;
						}
						char name[] = new char[nameLength];
						for(int c = 0; c < nameLength; c++)
							name[c] = (char) (index[nameStart + c] & 0xff);
						resourceNames[k] = new String(name, 0, nameLength);
					}
					for(int k = 0; k < resourceCount; k++)
					{
						// Sizes are narrowed to short; readers mask them back to 0..65535.
						resourceSizes[k] = (short) readInt(index, pos);
						pos += 4;
					}
					for(int k = 0; k < resourceCount; k++)
						pos++;
					// Pads the skipped one-byte column to 4-byte alignment: 5 entries skip 5 bytes
					// plus (8 - 5) = 3 bytes of padding.
					int entry = pos + ((resourceCount + 3 & ~3) - resourceCount);
					for(int k = 0; k < resourceCount; k++)
					{
						resourceFiles[k] = (byte) readInt(index, entry);
						resourceOffsets[k] = (short) readInt(index, entry + 4);
						entry += 8;
					}
					packName = "p";
				}
				catch(Throwable _ex)
				{
				}
				try
				{
					indexStream.close();
				}
				catch(Throwable _ex)
				{
				}
			}
			loadedPak = -1;
		}
		setFullScreenMode(true);
		setScreenState(8);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// The screen state is 8 here, so this paints the startup progress bar with the first
		// splash image once it is loaded.
		setLoadProgress(0);
		splashImage = loadImage(splashFiles[0]);
		setLoadProgress(5);
		Sprite.initialize();
		gameRunning = true;
		String version = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
		if(version != null)
			appVersion = version.trim();
		cheatsEnabled = getBooleanProperty("CheatsOn", true);
		hasRepeatEvents = hasRepeatEvents();
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		// The forced sizes are applied after centerX and centerY are computed, so the centers keep
		// the real canvas size.
		String forcedWidth = ((MIDlet) midlet).getAppProperty("FORCEDSCREENWIDTH");
		if(forcedWidth != null)
			screenWidth = Integer.parseInt(forcedWidth.trim());
		String forcedHeight = ((MIDlet) midlet).getAppProperty("FORCEDSCREENHEIGHT");
		if(forcedHeight != null)
			screenHeight = Integer.parseInt(forcedHeight.trim());
		catalogUrl = ((MIDlet) midlet).getAppProperty("UNITYGAMECATALOGURL");
		demoMode = getBooleanProperty("UNITYDEMOMODE", false);
		// Cleared so that only a saved record, a forced setting or the default below can set it.
		language = null;
		MathMidlet.initRandom();
		boolean loaded;
		try
		{
			// Opening with create set to false throws when no save exists, so a first run ends in
			// the catch with loaded false.
			if(saveStore == null)
				saveStore = RecordStore.openRecordStore("ISOGAME", false);
			if(saveStore != null)
			{
				byte record[] = saveStore.getRecord(1);
				DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(record));
				musicEnabled = datainputstream.readBoolean();
				byte first = datainputstream.readByte();
				byte second = datainputstream.readByte();
				String savedLanguage;
				// Both bytes must be nonzero for a language to be restored.
				if(first != 0 && second != 0)
					savedLanguage = "" + (char) first + (char) second;
				else
					savedLanguage = null;
				language = savedLanguage;
				Sprite.savedProgress = datainputstream.readInt();
				for(int k = 0; k < Sprite.children2.length; k++)
					if(Sprite.children2[k] != null)
						Sprite.children2[k].hasPath = datainputstream.readBoolean();

				Sprite.battleFlag = datainputstream.readInt();
				Sprite.currentKind = datainputstream.readInt();
				Sprite.hintShown = datainputstream.readInt();
				Sprite.savedIndex = datainputstream.readInt();
				Sprite.currentStage = datainputstream.readInt();
				Sprite.frameCounter = datainputstream.readInt();
				Sprite.tileCount = datainputstream.readInt();
				// A stored value of -1 leaves savedLevel unchanged.
				if(Sprite.tileCount != -1)
					savedLevel = Sprite.tileCount;
				for(int k = 0; k < Sprite.actorSprites.length; k++)
				{
					Sprite.actorSprites[k].hasPath = datainputstream.readBoolean();
					Sprite.actorSprites[k].bestLap = datainputstream.readInt();
				}

				Sprite.stageIndex = datainputstream.readInt();
				Sprite.rank = datainputstream.readInt();
				for(int k = 0; k < Sprite.flags.length; k++)
					Sprite.flags[k] = datainputstream.readBoolean();

				soundOn = datainputstream.readBoolean();
				Config.savedCount = datainputstream.readInt();
				Config.reconnectPending = datainputstream.readBoolean();
				Config.confirmedId = datainputstream.readInt();
				datainputstream.close();
				saveStore.closeRecordStore();
				saveStore = null;
				System.gc();
				loaded = true;
			} else
			{
				loaded = false;
			}
		}
		catch(Exception _ex)
		{
			loaded = false;
		}
		setLoadProgress(20);
		// Precedence: the Config English override, then the forced-language app property, then the
		// saved language, then "EN" with languageDefaulted set.
		if(Config.forceEnglish && Config.lockMode != 2)
		{
			languageDefaulted = false;
			language = "EN";
			languageAuto = false;
		} else
		{
			String forcedLanguage = ((MIDlet) midlet).getAppProperty("UNITYFORCELANGUAGE");
			if(forcedLanguage == null)
			{
				languageAuto = true;
				if(language == null)
				{
					languageDefaulted = true;
					language = "EN";
				}
			} else
			{
				language = forcedLanguage;
			}
		}
		Config.initLanguage(midlet, language);
		setLoadProgress(40);
		loadText(language, defaultPackIds);
		Sprite fontSprite;
		try
		{
			fontSprite = new Sprite(false, false, false, false, false, false, false, false, false, false);
			fontSprite.image = loadImage("menufont.png");
			fontSprite.loadData("menufont.dat");
			fontSprite.setAnchor(fontSprite.frameOffsetX(0, 0, false), fontSprite.frameOffsetY(0, 0));
			fontSprite.hasPath = false;
		}
		catch(Throwable _ex)
		{
			fontSprite = null;
		}
		menuFont = fontSprite;
		setLoadProgress(60);
		// The order of this string must match the frame order in the menu font data, since indexOf
		// gives the frame number.
		fontChars = "0123456789'\",()/\\?\u00bf.:!\u00a1+-#%$@\u00a9\u00baABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c2\u00ca\u00ce\u00d4\u00db\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c4\u00cb\u00cf\u00d6\u00dc\u00d1\u00c7\u00e7abcdefghijklmnopqrstuvwxyz\u00e2\u00ea\u00ee\u00f4\u00fb\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e4\u00eb\u00ef\u00f6\u00fc\u00f1_;\u00ab\u00bb\u201e\u00ae\u2019\u201d\u00a3&\u20ac\u201c";
		font = menuFont;
		charSpacing = 1;
		// Every line step in wrapping, message boxes and status text uses lineHeight + 3.
		lineHeight = menuFont.getXOffset(0);
		mainScreen = new Sprite(false, false, false, false, false, false);
		setLoadProgress(80);
		mainScreen.loadMenu();
		// Tracks are opened through openResource, so they may come from a pak; a track that fails
		// to open or realize leaves a null player, which playMusic then refuses.
		String tracks[] = new String[1];
		tracks[0] = "title";
		musicCount = tracks.length;
		musicPlayers = new Player[musicCount];
		for(int k = 0; k < musicCount; k++)
		{
			if(tracks[k] != null)
			{
				DataInputStream trackStream;
				try
				{
					trackStream = openResource(tracks[k]);
				}
				catch(Throwable _ex)
				{
					continue;
				}
				try
				{
					musicPlayers[k] = Manager.createPlayer(trackStream, "audio/midi");
					if(musicPlayers[k] != null)
						musicPlayers[k].realize();
				}
				catch(Throwable _ex)
				{
					try
					{
						trackStream.close();
					}
					catch(Throwable _ex2)
					{
					}
					continue;
				}
				try
				{
					trackStream.close();
				}
				catch(Throwable _ex)
				{
				}
			}
		}
		setLoadProgress(100);
		// With no saved or forced language, the app opens the menu with command 11 instead of the
		// splash; otherwise it writes a first save when none was loaded and shows the splash.
		if(!languageDefaulted)
		{
			if(!loaded)
				saveGame();
			setScreenState(7);
		} else
		{
			setScreenState(1);
			mainScreen.onCommand(11);
		}
		messageUntil = 0;
		messageLines = null;
		hintIndex = -1;
		particles = new Sprite(false, false, false, false, false, false, false, false, false, false);
		particles.loadAnimation("particles.ani", "particles.png", "particles.dat");
		particles.setAnchor(particles.spriteWidth / 2, particles.spriteHeight / 2);
		// The baseline for the bottom hints, 2 pixels above the bottom line of text.
		bottomTextY = screenHeight - lineHeight - 2;
		while(true)
		{
			long frameStart = System.currentTimeMillis();
			if(resumeRequested && isShown() && !pauseRequested)
			{
				playMusic(0, 1, true);
				paused = false;
				resumeRequested = false;
			}
			// keyHistoryPos is the next slot to be written, so this entry is the oldest of the
			// last five keys; if it is '#' (35) the four newer entries are read in ring order as
			// digits, for example # 1 2 3 4 giving 1234.
			int historyPos = keyHistoryPos;
			cheatInput:
			{
				// '#' followed by four digits forms a code
				if(keyHistory[historyPos] == 35)
				{
					int code = 0;
					int base = historyPos;
					for(int k = 1; k < 5; k++)
					{
						// Wraps the index around the five-entry ring.
						if(base + k == 5)
							base -= 5;
						int digit = keyHistory[base + k] - 48;
						if(digit < 0 || digit > 9)
						{
							// Clearing the '#' entry stops a non-matching sequence from being
							// examined again on every frame.
							keyHistory[historyPos] = 0;
							break cheatInput;
						}
						code = code * 10 + digit;
					}
					// Code 2005 always toggles the fps counter; the other codes act only when the
					// CheatsOn property allows it, and every code is also passed to the game
					// screen.
					if(code == 2005)
						showFps = !showFps;
					if(cheatsEnabled)
					{
						if(code == 6736)
						{
							Sprite.cheatsActive = true;
							Sprite.enableCheats();
						}
						if(code == 9473)
							Config.applyCheat();
						if(code == 2277)
							Sprite.cheat2277();
						if(code == 2274)
							Sprite.cheat2274();
						if(code == 7668)
							score += 1000;
						if(code == 9376)
							score = 0;
						if(gameScreen != null)
							gameScreen.onCheatCode(code);
					}
					// Clearing the '#' makes each entered code act once, not on every frame until
					// the next key.
					keyHistory[historyPos] = 0;
				}
			}
			// In states 1, 0, 6 and 7 at most one branch runs; states 2 to 5 follow as separate
			// checks, so a change to 2 or 3 made earlier in this frame is handled in the same
			// frame.
			if(screenState == 1)
			{
				mainScreen.updateMenu();
			} else if(screenState == 0)
			{
				if(pauseRequested)
				{
					stopMusic();
					gameScreen.pause();
					beginTransition(4);
				} else
				{
					gameScreen.update();
					gameScreen.postUpdate();
				}
			} else if(screenState == 6)
			{
				stopMusic();
				midlet.destroyApp(true);
			} else if(screenState == 7)
			{
				int limit;
				// Each splash lasts 3 s of game time and the third one lasts 10 s; any key press
				// ends it early.
				if(splashIndex != 2)
					limit = 3000;
				else
					limit = 10000;
				boolean anyKey = false;
				for(int k = 0; k < keysPressed.length; k++)
					if(keysPressed[k])
					{
						anyKey = true;
						keysPressed[k] = false;
					}

				// On the first frame splashIndex is -1, so the first image is loaded at once
				// without waiting.
				if(anyKey || splashIndex == -1 || splashStart != -1 && (int) gameTime - splashStart > limit)
				{
					splashIndex++;
					if(splashIndex != 3)
					{
						splashImage = loadImage(splashFiles[splashIndex]);
						if(splashIndex != 2)
							logoImage = null;
						else
							logoImage = loadImage("logo.png");
						splashStart = (int) gameTime;
					} else
					{
						splashImage = null;
						logoImage = null;
						System.gc();
						setScreenState(1);
						mainScreen.onCommand(1);
					}
				}
			}
			// Resets the game screen's load step and switches the text table to the in-game
			// sections before loading continues in state 3.
			if(screenState == 2)
			{
				gameScreen.loadStep = 0;
				setScreenState(3);
				loadText(language, alternatePackIds);
			}
			if(screenState == 3)
			{
				// The menu is released once loading starts, since its resources are no longer
				// needed.
				if(mainScreen != null)
				{
					mainScreen.releaseResources();
					mainScreen = null;
					System.gc();
				}
				if(!pauseRequested)
				{
					if(gameScreen.isLoaded())
					{
						if(transitioning)
						{
							setScreenState(4);
							setHintIds(34, 1000);
						} else
						{
							setScreenState(0);
						}
					}
				} else
				{
					stopMusic();
					beginTransition(5);
					resumePending = true;
				}
			}
			// Action 1 dismisses the loaded prompt and enters the game.
			if(screenState == 4 && consumePress(1))
			{
				setScreenState(0);
				Sprite.onPromptClosed();
			}
			if(screenState == 5)
			{
				deferredExit = false;
				// The game screen is dropped either way; only a true result from finish rebuilds
				// the menu, reloads the menu text sections and sends returnMenu.
				boolean finished = gameScreen.finish();
				gameScreen = null;
				if(finished)
				{
					setScreenState(1);
					mainScreen = new Sprite(false, false, false, false, false, false);
					mainScreen.loadMenu();
					loadText(language, defaultPackIds);
					mainScreen.onCommand(returnMenu);
				}
			}
			for(int k = 0; k < keysPressed.length; k++)
				if(keysReleased[k])
				{
					keysPressed[k] = false;
					keysReleased[k] = false;
					keysRepeated[k] = false;
				}

			repaint();
			serviceRepaints();
			frameCount++;
			int sinceMark = (int) (elapsedTime - fpsMark);
			if(sinceMark > 1000)
			{
				fps = (frameCount - fpsFrameMark) * 1000 / sinceMark;
				fpsMark = elapsedTime;
				fpsFrameMark = frameCount;
			}
			// Aims at 20 ms per frame: a frame that worked for 12 ms sleeps 8 ms, and a frame over
			// 20 ms does not sleep.
			long sleep = 20 - (System.currentTimeMillis() - frameStart);
			if(sleep > 0L)
			{
				try
				{
					Thread.sleep(sleep);
				}
				catch(InterruptedException _ex)
				{
				}
			}
			// The measured time is added to elapsedTime uncapped, but the cap makes a long stall,
			// such as 2 s spent hidden, advance gameTime by only 150 ms.
			if(lastFrameTime != 0L)
				frameTime = System.currentTimeMillis() - lastFrameTime;
			elapsedTime += frameTime;
			if(frameTime > 150)
				frameTime = 150;
			if(gameRunning)
				gameTime += frameTime;
			lastFrameTime = System.currentTimeMillis();
		}
	}

	public static final String getText(int id)
	{
		// Ids above 1000 are remapped through the menu, and a result of 999 selects
		// Sprite.customText.
		if(id > 1000 && mainScreen != null)
		{
			id = mainScreen.resolveTextId(id);
			if(id == 999)
				return Sprite.customText;
		}
		try
		{
			// An id outside the table or before loadText throws here and gives ""; strings outside
			// the loaded sections have length 0 and also give "".
			short length = glyphLengths[id];
			int pos = glyphOffsets[id];
			int end = pos + length;
			char chars[] = new char[length];
			int count = 0;
			// decode UTF-8 sequences of up to three bytes
			while(pos < end)
			{
				int c = glyphBytes[pos++] & 0xff;
				if(c >= 128)
				{
					int high;
					// Example: the two bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9, one char; a
					// lead byte of 0xE0 or above takes three bytes.
					if(c >= 224)
						high = (c & 0xf) << 12 | (glyphBytes[pos++] & 0x3f) << 6;
					else
						high = (c & 0x1f) << 6;
					c = high | glyphBytes[pos++] & 0x3f;
				}
				chars[count++] = (char) c;
			}
			String text = new String(chars, 0, count);
			// Text id 97 is returned with the MIDlet name, vendor and version lines in front of
			// it.
			if(id == 97)
				return getAppProperty2("MIDlet-Name") + "\n" + getAppProperty2("MIDlet-Vendor") + "\n" + appVersion + "\n" + text;
			return text;
		}
		catch(Exception _ex)
		{
			return "";
		}
	}

	// builds a PNG from one file and patches the PLTE chunk with the palette from another
	public static final Image loadPalettedImage(String imageName, String paletteName)
	{
		byte data[];
		try
		{
			// Bytes are stored from index 2 on, since the first two bytes later hold the total
			// length; the buffer grows in 1024-byte steps.
			int capacity = 4096;
			int remaining = -1;
			int length = 2;
			byte buffer[] = new byte[4096];
			DataInputStream imageStream = null;
			try
			{
				imageStream = new DataInputStream(openResource(imageName));
				// read up to the end of the IEND chunk and its CRC
				while(remaining != 0)
				{
					buffer[length] = imageStream.readByte();
					if(++length == capacity && remaining != 1)
					{
						byte grown[] = new byte[capacity + 1024];
						System.arraycopy(buffer, 0, grown, 0, length);
						buffer = grown;
						capacity += 1024;
					}
					// Seeing the IEND tag sets remaining to 5, which the next line lowers to 4, so
					// exactly the four following bytes are read before the loop stops.
					if(length > 4 && buffer[length - 1] == 68 && buffer[length - 2] == 78 && buffer[length - 3] == 69 && buffer[length - 4] == 73)
						remaining = 5;
					if(remaining > 0)
						remaining--;
				}
			}
			catch(Exception _ex)
			{
				try
				{
					imageStream.close();
				}
				catch(Exception _ex2)
				{
				}
				imageStream = null;
			}
			if(imageStream != null)
			{
				try
				{
					imageStream.close();
				}
				catch(Exception _ex)
				{
				}
			}
			if(length != capacity)
			{
				data = new byte[length];
				System.arraycopy(buffer, 0, data, 0, length);
			} else
			{
				data = buffer;
			}
			// The length goes in as two little-endian bytes and is read back as size minus 2, so
			// the image must stay under 65536 bytes; 3000 is stored as 0xB8 0x0B.
			data[0] = (byte) (length & 0xff);
			data[1] = (byte) (length >> 8);
			System.gc();
		}
		catch(Throwable _ex)
		{
			return null;
		}
		DataInputStream paletteStream = null;
		int paletteLength;
		byte palette[];
		try
		{
			paletteStream = new DataInputStream(openResource(paletteName));
			// The palette file holds an int length, a skipped int, and then length bytes plus four
			// more.
			paletteLength = paletteStream.readInt();
			paletteStream.readInt();
			palette = new byte[paletteLength + 4];
			for(int k = 0; k < paletteLength + 4; k++)
				palette[k] = paletteStream.readByte();
		}
		catch(Throwable _ex)
		{
			try
			{
				paletteStream.close();
			}
			catch(Throwable _ex2)
			{
			}
			return null;
		}
		try
		{
			paletteStream.close();
			int pos;
			// find "PLTE"
			for(pos = 0; data[pos] != 80 || data[pos + 1] != 76 || data[pos + 2] != 84 || data[pos + 3] != 69; pos++)
				;
			// The bytes overwrite from just after the PLTE tag, then the four extra bytes land
			// where PNG keeps that chunk's CRC; the chunk's length field is not changed, so the
			// palette must have the same length as the original.
			int out = pos + 4;
			for(int k = 0; k < paletteLength; k++)
				data[out++] = palette[k];
			data[out++] = palette[paletteLength];
			data[out++] = palette[paletteLength + 1];
			data[out++] = palette[paletteLength + 2];
			data[out] = palette[paletteLength + 3];
			int size = (data[1] << 8 & 0xff00) + (data[0] & 0xff) - 2;
			System.gc();
			return Image.createImage(data, 2, size);
		}
		catch(Throwable _ex)
		{
		}
		return null;
	}

	// loads the text table, keeping only the strings of the listed sections
	public static final void loadText(String lang, int sections[])
	{
		glyphBytes = null;
		glyphOffsets = null;
		glyphLengths = null;
		glyphCount = 0;
		System.gc();
		int capacity = 4096;
		byte buffer[] = null;
		short used = 0;
		// Layout: a short section count, then (first, end) int pairs, a short string count, then a
		// short length and that many bytes for each string.
		DataInputStream stream = openResource(lang + ".bin");
		try
		{
			glyphRanges = new int[stream.readShort() * 2];
			for(int k = 0; k < glyphRanges.length; k++)
				glyphRanges[k] = stream.readInt();

			buffer = new byte[4096];
			glyphCount = stream.readShort();
			glyphOffsets = new short[glyphCount];
			glyphLengths = new short[glyphCount];
			for(int id = 0; id < glyphCount; id++)
			{
				short length = stream.readShort();
				// The buffer grows by 2048 whenever the next string would reach its current
				// capacity.
				if(used + length >= capacity)
				{
					capacity += 2048;
					byte grown[] = new byte[capacity];
					System.arraycopy(buffer, 0, grown, 0, used);
					buffer = grown;
				}
				glyphOffsets[id] = used;
				boolean wanted = false;
				for(int k = 0; k < sections.length; k++)
				{
					int section = sections[k];
					if(section < glyphRanges.length / 2)
					{
						int first = glyphRanges[section * 2];
						int last = glyphRanges[section * 2 + 1];
						if(id >= first && id < last)
						{
							wanted = true;
							break;
						}
					}
				}
				glyphLengths[id] = length;
				for(int k = 0; k < length; k++)
				{
					// Every string's bytes are read to keep the stream in step, but only strings
					// in a requested section are kept; the others are given length 0.
					byte b = stream.readByte();
					if(wanted)
						buffer[used++] = b;
				}
				if(!wanted)
					glyphLengths[id] = 0;
			}
		}
		catch(Throwable _ex)
		{
		}
		try
		{
			stream.close();
		}
		catch(Throwable _ex)
		{
		}
		// Trims the buffer to the bytes actually kept.
		glyphBytes = new byte[used];
		if(buffer != null)
			System.arraycopy(buffer, 0, glyphBytes, 0, used);
	}

	// splits text into lines of at most width - 2 * margin; the first pass counts, the second fills
	public static final String[] wrapText(String text, int margin, int width)
	{
		// The do loop runs twice: the first pass, with lines null, only counts lines, and the
		// second allocates the array and fills it; empty text gives null.
		int lineCount = 0;
		String lines[] = null;
		int available = width - margin * 2;
		if(text.length() == 0)
			return null;
		do
		{
			int widthAtSpace = 0;
			int afterSpace = 0;
			int lineStart = 0;
			int lineWidth = 0;
			int lineEnd = 0;
			if(lineCount != 0)
				lines = new String[lineCount];
			lineCount = 0;
			boolean breakLine = false;
			int next;
			for(int pos = 0; pos < text.length(); pos = next + 1)
			{
				char c = text.charAt(pos);
				// Characters are added while the width is under the limit; once it is reached, the
				// break comes at the last space seen, or before the current character when no
				// space was seen.
				if(lineWidth < available)
				{
					if(c != ' ')
					{
						if(c == '\n')
						{
							next = pos;
							lineEnd = pos + 1;
							breakLine = true;
						} else
						{
							lineWidth += drawChar((Graphics)null, c, 0, 0);
							next = pos;
						}
					} else
					{
						afterSpace = pos + 1;
						widthAtSpace = lineWidth;
						lineWidth += drawChar((Graphics)null, c, 0, 0);
						next = pos;
					}
				} else if(widthAtSpace != 0)
				{
					lineEnd = afterSpace;
					breakLine = true;
					next = afterSpace - 1;
					// Rewinds to just after the last space, so the characters past it are measured
					// again on the next line.
					lineWidth = widthAtSpace - font.getFrameWidth(0);
				} else
				{
					breakLine = true;
					next = pos - 1;
					lineEnd = pos;
				}
				if(next == text.length() - 1)
				{
					lineEnd = next + 1;
					breakLine = true;
				}
				if(breakLine)
				{
					int x = 0;
					int end;
					// A trailing space is left out of the stored line.
					if(lineEnd != 0 && text.charAt(lineEnd - 1) == ' ')
						end = lineEnd - 1;
					else
						end = lineEnd;
					if(lineStart < end)
					{
						String line = "";
						for(; lineStart < end; lineStart++)
						{
							char ch = text.charAt(lineStart);
							line = line + ch;
							x += drawChar((Graphics)null, ch, x + margin, 0);
						}
						if(lines != null)
							lines[lineCount] = line;
						lineCount++;
					}
					breakLine = false;
					lineStart = lineEnd;
					widthAtSpace = 0;
					lineWidth = 0;
					lineEnd = end;
				}
			}
		} while(lines == null);
		return lines;
	}

	// splits text into lines at spaces, newlines and soft hyphens
	public static String[] wrapTextLines(String text, int left, int right)
	{
		char chars[] = text.toCharArray();
		int length = chars.length;
		Vector lines = new Vector(10);
		// The usable width is right minus twice left, so a call with left = 0 wraps to right.
		int available = right - left * 2;
		if(chars.length != 0)
		{
			int lineStart = 0;
			int lastSpace = -1;
			StringBuffer buffer = new StringBuffer();
			for(int pos = 0; pos < length; pos++)
			{
				char c = chars[pos];
				boolean breakLine = c == '\n';
				if(!breakLine)
					buffer.append(c);
				int space;
				// Width is measured only at a space, a newline or the last character, so words are
				// never split while they still fit.
				if(c != ' ' && pos != length - 1 && c != '\n')
				{
					space = lastSpace;
				} else if(measureChars(chars, lineStart, pos + 1 - lineStart) > available)
				{
					// With no earlier space on the line, an overlong word is cut at the first soft
					// hyphen (U+00AD), which becomes '-', or else at the first position whose
					// width reaches the limit; the scan resumes after the cut.
					if(lastSpace == -1)
					{
						if(c != ' ')
						{
							for(int k = 0; k < pos - lineStart; k++)
							{
								if(buffer.charAt(k) != '\u00ad')
								{
									if(measureChars(chars, lineStart, k) >= available)
									{
										buffer.delete(k, pos - lineStart + 1);
										pos = lineStart + k - 1;
									}
								} else
								{
									buffer.setCharAt(k, '-');
									buffer.delete(k + 1, pos - lineStart + 1);
									pos = lineStart + k;
								}
							}
						} else
						{
							buffer.deleteCharAt(buffer.length() - 1);
						}
					} else
					{
						// Breaks at the last space: the space and everything after it leave this
						// line, and the scan resumes just after the space.
						buffer.delete(lastSpace - lineStart, pos - lineStart + 1);
						pos = lastSpace;
					}
					space = lastSpace;
					breakLine = true;
				} else if(pos != length - 1 && c != '\n')
				{
					space = pos;
				} else
				{
					breakLine = true;
					space = lastSpace;
				}
				lastSpace = space;
				if(breakLine)
				{
					int lineLength = buffer.length();
					char line[] = new char[lineLength];
					buffer.getChars(0, lineLength, line, 0);
					lastSpace = -1;
					lineStart = pos + 1;
					buffer = new StringBuffer();
					lines.addElement(line);
				}
			}
		} else
		{
			// Empty input gives one empty line, unlike wrapText, which returns null.
			lines.addElement(chars);
		}
		char result[][] = new char[lines.size()][];
		for(int k = 0; k < lines.size(); k++)
			result[k] = (char[]) lines.elementAt(k);

		String out[] = new String[result.length];
		for(int k = 0; k < result.length; k++)
			out[k] = new String(result[k]);

		return out;
	}
	
	public long elapsedTime;

	/**
	 * These boolean constructors ignore their flags and only delegate to each other, ending at the
	 * empty three-boolean constructor.
	 */
	public Display2(boolean flag)
	{
		this(false, false, false, false);
	}

	public Display2(boolean flag, boolean flag1)
	{
		this(false);
	}

	public Display2(Display display, FF42D mainMidlet)
	{
		this(display, mainMidlet, false);
	}

	public Display2(boolean flag, boolean flag1, boolean flag2, boolean flag3)
	{
		this(false, false, false);
	}

	public Display2()
	{
		this(false, false);
	}

	public Display2(boolean flag, boolean flag1, boolean flag2)
	{
	}

	public String splashFiles[];
	public int splashColors[];
	/**
	 * Ring of the last five raw key codes, written at keyHistoryPos, which wraps from 5 back to 0.
	 */
	public int keyHistory[];
	public int keyHistoryPos;
	public int splashStart;
	/**
	 * Digit key codes 48 to 57, the values of Canvas.KEY_NUM0 to KEY_NUM9.
	 */
	public static int key0 = 48;
	public static int key1 = 49;
	public static int key2 = 50;
	public static int key3 = 51;
	public static int key4 = 52;
	public static int key5 = 53;
	public static int key6 = 54;
	public static int key7 = 55;
	public static int key8 = 56;
	public static int key9 = 57;
	/**
	 * languageAuto is set when no forced-language property exists; languageDefaulted is set when
	 * no language was found at all and "EN" was used.
	 */
	public static boolean languageAuto = false;
	public static boolean languageDefaulted = false;
	/**
	 * Set by the main constructor; mapKeyCode, and so every key callback, needs it before any key
	 * event arrives.
	 */
	private static short keyPairs[];
	
	
}
