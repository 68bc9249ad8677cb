/*
 * Loads sprite frames cut from one image and draws them to a Graphics target. loadData reads each
 * frame's geometry (anchor offsets, size and source position in the image). load also fetches the
 * image and a list of named MapController entries. The draw methods clip to the frame rectangle
 * and offset the whole image so that only that region shows. Frame geometry must be loaded before
 * any draw or offset call, and the entry list before getFrame or findFrame.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	public int cols;
	public int frameCount;
	private MapController[] frames;
	public short[] frameHeight;
	public short[] frameWidth;
	public short[] imageX;
	public short[] imageY;
	public boolean flipEnabled;
	public Image image;
	public int rows;
	public short[] offsetX;
	public short[] offsetY;
	public int sequenceLength;
	/**
	 * Set by the constructor; when true, each draw restores the clip to the full screen
	 * afterwards.
	 */
	private boolean clearBackground;

	public SpriteSheet() {
		flipEnabled = true;
		clearBackground = true;
	}

	public final int applyOffsetY(int y, int index) {
		return y + offsetY[index];
	}

	public final MapController getFrame(int index) {
		return frames[index];
	}

	public final int getFrameHeight(int index) {
		return frameHeight[index];
	}

	public final int getFrameWidth(int index) {
		return frameWidth[index];
	}

	/**
	 * Moves every frame's anchor by subtracting dx and dy from its offsets.
	 */
	public final void shift(int dx, int dy) {
		for (int n = 0; n < offsetX.length; n++) {
			offsetX[n] -= dx;
			offsetY[n] -= dy;
		}
	}

	/**
	 * With flipping disabled the offsets are ignored and x is returned unchanged. When flipped,
	 * the offset is mirrored and the frame width subtracted, so offsetX 5 and width 20 at x 100
	 * give 75 instead of 105.
	 */
	public final int adjustX(int x, int index, boolean flipped) {
		if (!flipEnabled)
			return x;
		if (flipped)
			return x - offsetX[index] - frameWidth[index];
		return x + offsetX[index];
	}

	/**
	 * Linear search by entry name; returns -1 when no entry matches.
	 */
	public final int findFrame(String name) {
		int count = frames.length;
		for (int i = 0; i < count; i++) {
			if (frames[i].name.equals(name))
				return i;
		}
		return -1;
	}

	public final boolean load(String animFile, String imageName, String frameFile) {
		try {
			loadData(frameFile);
			image = Game.loadImage(imageName);
		} catch (Throwable e) {
			return false;
		}

		try {
			DataInputStream is = Game.openResource(animFile);
			try {
				// Animation file layout: a signed byte entry count, then per entry a UTF name,
				// short version, short entry count, and an unsigned byte flag count followed by
				// that many unsigned byte flags. After that comes an unsigned byte name count
				// followed by (index byte, UTF name) pairs.
				int count = is.readByte();
				frames = new MapController[count];
				for (int i = 0; i < count; i++) {
					String name = is.readUTF();
					MapController entry = new MapController(name);
					entry.version = is.readShort();
					entry.entryCount = is.readShort();
					int flagCount = is.readByte();
					// Bytes read as signed are shifted into 0..255.
					if (flagCount < 0)
						flagCount += 256;
					entry.entryFlags = new int[flagCount];
					for (int j = 0; j < flagCount; j++) {
						int value = is.readByte();
						if (value < 0)
							value += 256;
						entry.entryFlags[j] = value;
					}
					int nameCount = is.readByte();
					if (nameCount < 0)
						nameCount += 256;
					if (nameCount > 0) {
						// Each name is stored at the index read just before it, in an array sized
						// by the flag count.
						entry.entryNames = new String[flagCount];
						for (int j = 0; j < nameCount; j++) {
							int value = is.readByte();
							if (value < 0)
								value += 256;
							String entryName = is.readUTF();
							entry.entryNames[value] = entryName;
						}
					}
					frames[i] = entry;
				}
			} finally {
				is.close();
			}
		} catch (Throwable e) {
			return false;
		}
		return false;
	}

	public final void loadData(String dataFile) {
		try {
			DataInputStream is = Game.openResource(dataFile);
			try {
				// Data file layout: a short frame count, short sequence length, and unsigned byte
				// column and row counts. Then for each frame come short offsets, an unsigned byte
				// width and height, and a short source x and y. Read errors are ignored, which
				// leaves whatever was read so far.
				frameCount = is.readShort();
				sequenceLength = is.readShort();
				cols = is.readByte() & 0xff;
				rows = is.readByte() & 0xff;
				offsetX = new short[frameCount];
				offsetY = new short[frameCount];
				frameWidth = new short[frameCount];
				frameHeight = new short[frameCount];
				imageX = new short[frameCount];
				imageY = new short[frameCount];
				for (int i = 0; i < frameCount; i++) {
					offsetX[i] = is.readShort();
					offsetY[i] = is.readShort();
					frameWidth[i] = (short) (is.readByte() & 0xff);
					frameHeight[i] = (short) (is.readByte() & 0xff);
					imageX[i] = is.readShort();
					imageY[i] = is.readShort();
				}
			} finally {
				is.close();
			}
		} catch (Throwable e) {
		}
	}

	public final void drawFrame(Graphics g, int index, int x, int y, boolean flipped) {
		if (index >= 0) {
			short srcX = imageX[index];
			short srcY = imageY[index];
			short width = frameWidth[index];
			short height = frameHeight[index];
			x = adjustX(x, index, flipped);
			y = applyOffsetY(y, index);
			// Skips frames that lie wholly off screen.
			if (x + width >= 0 && x <= Game.screenWidth && y <= Game.screenHeight
					&& y + height >= 0) {
				// Clipping to the frame rectangle and drawing the whole image shifted by the
				// source position shows only this frame's region.
				Game.setClipRect(g, x, y, width, height);
				if (flipped) {
					// px equals x minus (image width - srcX - width), which is the frame's
					// distance from the image's right edge.
					int px = x + srcX - image.getWidth() + width;
					Game.drawFlippedImage(g, image, px, y - srcY, true);
				} else
					g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
				if (clearBackground)
					Game.setClipRect(g, 0, 0, Game.screenWidth, Game.screenHeight);
			}
		}
	}

	public final void drawFrameAligned(Graphics g, int index, int x, int y, int align) {
		if (index >= 0) {
			short srcX = imageX[index];
			short srcY = imageY[index];
			short width = frameWidth[index];
			short height = frameHeight[index];
			// Alignment 1 centres the frame on (x,y), and 2 puts its bottom centre there; other
			// values keep (x,y) as top-left. Offsets are not applied here.
			if (align == 1) {
				x -= (width >> 1);
				y -= (height >> 1);
			} else if (align == 2) {
				x -= (width >> 1);
				y -= height;
			}
			if (x + width >= 0 && x <= Game.screenWidth && y <= Game.screenHeight
					&& y + height >= 0) {
				Game.setClipRect(g, x, y, width, height);
				g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
				if (clearBackground)
					Game.setClipRect(g, 0, 0, Game.screenWidth, Game.screenHeight);
			}
		}
	}
}
