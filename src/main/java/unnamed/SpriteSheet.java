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
	private boolean clearBackground;

	public SpriteSheet() {
		flipEnabled = true;
		clearBackground = true;
	}

	public final int applyOffsetY(int i, int index) {
		return i + offsetY[index];
	}

	public final MapController getFrame(int i) {
		return frames[i];
	}

	public final int getFrameHeight(int i) {
		return frameHeight[i];
	}

	public final int getFrameWidth(int i) {
		return frameWidth[i];
	}

	public final void shift(int dx, int dy) {
		for (int n = 0; n < offsetX.length; n++) {
			offsetX[n] -= dx;
			offsetY[n] -= dy;
		}
	}

	public final int adjustX(int x, int index, boolean flipped) {
		if (!flipEnabled)
			return x;
		if (flipped)
			return x - offsetX[index] - frameWidth[index];
		return x + offsetX[index];
	}

	public final int findFrame(String name) {
		int i = frames.length;
		for (int h = 0; h < i; h++) {
			if (frames[h].name.equals(name))
				return h;
		}
		return -1;
	}

	public final boolean load(String str, String imageName, String frameFile) {
		try {
			loadData(frameFile);
			image = Game.loadImage(imageName);
		} catch (Throwable e1) {
			return false;
		}

		try {
			DataInputStream is = Game.openResource(str);
			try {
				int balong = is.readByte();
				frames = new MapController[balong];
				for (int y = 0; y < balong; y++) {
					String mkey = is.readUTF();
					MapController key = new MapController(mkey);
					key.version = is.readShort();
					key.entryCount = is.readShort();
					int pl = is.readByte();
					if (pl < 0)
						pl += 256;
					key.entryFlags = new int[pl];
					for (int length = 0; length < pl; length++) {
						int value = is.readByte();
						if (value < 0)
							value += 256;
						key.entryFlags[length] = value;
					}
					int plk = is.readByte();
					if (plk < 0)
						plk += 256;
					if (plk > 0) {
						key.entryNames = new String[pl];
						for (int length = 0; length < plk; length++) {
							int value = is.readByte();
							if (value < 0)
								value += 256;
							String entryName = is.readUTF();
							key.entryNames[value] = entryName;
						}
					}
					frames[y] = key;
				}
			} finally {
				is.close();
			}
		} catch (Throwable e3) {
			return false;
		}
		return false;
	}

	public final void loadData(String str) {
		try {
			DataInputStream is = Game.openResource(str);
			try {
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
				for (int h = 0; h < frameCount; h++) {
					offsetX[h] = is.readShort();
					offsetY[h] = is.readShort();
					frameWidth[h] = (short) (is.readByte() & 0xff);
					frameHeight[h] = (short) (is.readByte() & 0xff);
					imageX[h] = is.readShort();
					imageY[h] = is.readShort();
				}
			} finally {
				is.close();
			}
		} catch (Throwable e3) {
		}
	}

	public final void drawFrame(Graphics g, int index, int x, int y, boolean flipped) {
		if (index >= 0) {
			short Opx = imageX[index];
			short Opy = imageY[index];
			short width = frameWidth[index];
			short height = frameHeight[index];
			x = adjustX(x, index, flipped);
			y = applyOffsetY(y, index);
			if (x + width >= 0 && x <= Game.screenWidth && y <= Game.screenHeight
					&& y + height >= 0) {
				Game.setClipRect(g, x, y, width, height);
				if (flipped) {
					int px = x + Opx - image.getWidth() + width;
					Game.drawFlippedImage(g, image, px, y - Opy, true);
				} else
					g.drawImage(image, x - Opx, y - Opy, Graphics.TOP | Graphics.LEFT);
				if (clearBackground)
					Game.setClipRect(g, 0, 0, Game.screenWidth, Game.screenHeight);
			}
		}
	}

	public final void drawFrameAligned(Graphics g, int index, int x, int y, int align) {
		if (index >= 0) {
			short Opx = imageX[index];
			short Opy = imageY[index];
			short width = frameWidth[index];
			short height = frameHeight[index];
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
				g.drawImage(image, x - Opx, y - Opy, Graphics.TOP | Graphics.LEFT);
				if (clearBackground)
					Game.setClipRect(g, 0, 0, Game.screenWidth, Game.screenHeight);
			}
		}
	}
}
