/*
 * Holds a sprite sheet's per-frame layout and draws frames from its image. loadFrames reads
 * parallel per-frame arrays: an offset from the anchor point, a size, and the frame's top-left in
 * the image. loadEntries calls it, loads the image, then reads a list of named entries that
 * getEntry and indexOfEntry return. The drawing methods turn a frame index and a position into a
 * screen rectangle, skip it when it lies fully off screen, and copy the image region through
 * GameCanvas.drawRegion. loadFrames or loadEntries must run before any getter or draw call, since
 * the arrays start null.
 */
package unnamed;

import java.io.DataInputStream;

public final class SpriteSet {
    /**
     * Length of each per-frame array.
     */
    public int frameCount;
    public int tileCount;
    /**
     * Signed offsets from the draw position to the frame's top-left; shiftOffsets can move all of
     * them.
     */
    public short[] offsetX;
    public short[] offsetY;
    public short[] frameWidth;
    public short[] frameHeight;
    /**
     * Top-left of each frame inside image.
     */
    public short[] srcX;
    public short[] srcY;
    public int blockCols;
    public int blockRows;
    public MapCanvas image;
    private HighScoreParser[] entries;
    /**
     * When false, getDrawX returns the position as given, ignoring both offset and mirroring.
     */
    public boolean flippable = true;

    public final int getOffsetYAt(int position, int index) {
        return position + this.offsetY[index];
    }

    public final HighScoreParser getEntry(int index) {
        return this.entries[index];
    }

    public final int getFrameHeight(int index) {
        return this.frameHeight[index];
    }

    public final int getFrameWidth(int index) {
        return this.frameWidth[index];
    }

    /**
     * Subtracts from every frame's offsets and narrows the result to short, so values outside the
     * short range wrap.
     */
    public final void shiftOffsets(int dx, int dy) {
        for (int index = 0; index < this.offsetX.length; index++) {
            this.offsetX[index] = (short)(this.offsetX[index] - dx);
            this.offsetY[index] = (short)(this.offsetY[index] - dy);
        }
    }

    /**
     * Example: with offsetX -4 and width 20 at worldX 100, the normal frame spans 96..116. The
     * mirrored one starts at 100+4-20 = 84 and spans 84..104, a reflection about x = 100.
     */
    public final int getDrawX(int worldX, int frameIndex, boolean isHalf) {
        if (!this.flippable) {
            return worldX;
        }

        if (!isHalf) {
            return worldX + this.offsetX[frameIndex];
        }

        // Mirrored: the offset is applied to the opposite side of the frame.
        return worldX - this.offsetX[frameIndex] - this.frameWidth[frameIndex];
    }

    /**
     * Linear scan that returns the first entry whose title matches, or -1; entries must already be
     * loaded.
     */
    public final int indexOfEntry(String title) {
        int count = this.entries.length;

        for (int index = 0; index < count; index++) {
            if (this.entries[index].title.equals(title)) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Loads the frames, then the image, then the entry stream. That stream holds a byte count,
     * then per entry: a UTF name, two shorts, an unsigned byte count of unsigned mapping bytes,
     * and an unsigned byte count of (unsigned index byte, UTF string) pairs.
     */
    public final boolean loadEntries(String entryPath, String imagePath, String frameDataPath) {
        try {
            loadFrames(frameDataPath);
            this.image = GameCanvas.loadImage(imagePath);
        } catch (Throwable ignored) {
            return false;
        }

        DataInputStream in;

        try {
            in = GameCanvas.openStream(entryPath);
        } catch (Throwable ignored) {
            return false;
        }

        try {
            // Read as a signed byte, unlike the counts below.
            int entryCount = in.readByte();
            this.entries = new HighScoreParser[entryCount];

            for (int i = 0; i < entryCount; i++) {
                String name = in.readUTF();
                HighScoreParser entry = new HighScoreParser(name);
                entry.firstValue = in.readShort();
                entry.secondValue = in.readShort();
                int mappingCount = in.readByte();
                // Turns a signed byte into 0..255; for example -56 becomes 200.
                if (mappingCount < 0) {
                    mappingCount += 256;
                }

                entry.mappings = new int[mappingCount];

                for (int j = 0; j < mappingCount; j++) {
                    int mappingValue = in.readByte();
                    if (mappingValue < 0) {
                        mappingValue += 256;
                    }
                    entry.mappings[j] = mappingValue;
                }

                int translationCount = in.readByte();
                if (translationCount < 0) {
                    translationCount += 256;
                }

                // The translation array has one slot per mapping. Each pair fills the slot named
                // by its index byte, and slots without a pair stay null.
                if (translationCount > 0) {
                    entry.translations = new String[mappingCount];
                    for (int k = 0; k < translationCount; k++) {
                        int translationIndex = in.readByte();
                        if (translationIndex < 0) {
                            translationIndex += 256;
                        }
                        String translationValue = in.readUTF();
                        entry.translations[translationIndex] = translationValue;
                    }
                }

                this.entries[i] = entry;
            }
        } catch (Throwable ignored) {
            return false;
        } finally {
            try {
                in.close();
            } catch (Throwable ignored) {
                return false;
            }
        }

        return false;
    }

    /**
     * Stream layout: short frame count, short tile count, two unsigned bytes for block columns and
     * rows, then per frame two signed short offsets, unsigned byte width and height, and two short
     * source coordinates. A failure partway leaves the fields partly assigned.
     */
    public final void loadFrames(String path) {
        DataInputStream in;

        try {
            in = GameCanvas.openStream(path);
        } catch (Throwable ignored) {
            return;
        }

        try {
            this.frameCount = in.readShort();
            this.tileCount = in.readShort();
            this.blockCols = in.readByte() & 255;
            this.blockRows = in.readByte() & 255;
            this.frameWidth = new short[this.frameCount];
            this.offsetX = new short[this.frameCount];
            this.offsetY = new short[this.frameCount];
            this.frameHeight = new short[this.frameCount];
            this.srcX = new short[this.frameCount];
            this.srcY = new short[this.frameCount];

            for (int i = 0; i < this.frameCount; i++) {
                this.offsetX[i] = in.readShort();
                this.offsetY[i] = in.readShort();
                this.frameWidth[i] = (short)(in.readByte() & 255);
                this.frameHeight[i] = (short)(in.readByte() & 255);
                this.srcX[i] = in.readShort();
                this.srcY[i] = in.readShort();
            }
        } catch (Throwable ignored) {
            return;
        } finally {
            try {
                in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * A negative frame index draws nothing. Any anchor other than 1 or 2 treats x,y as the frame's
     * top-left corner.
     */
    public final void drawFrame(MapCanvas g, int frameIndex, int x, int y, int anchor) {
        if (frameIndex < 0) {
            return;
        }

        int sx = this.srcX[frameIndex];
        int sy = this.srcY[frameIndex];
        int w = this.frameWidth[frameIndex];
        int h = this.frameHeight[frameIndex];
        int drawX = x;
        int drawY = y;

        // anchor 1 centres the frame, anchor 2 centres horizontally on the bottom edge
        if (anchor != 1) {
            if (anchor == 2) {
                drawX = x - (w >> 1);
                drawY = y - h;
            }
        } else {
            drawX = x - (w >> 1);
            drawY = y - (h >> 1);
        }

        // Skips the draw only when the rectangle lies wholly outside the screen; frames partly on
        // screen are still drawn.
        if (drawX + w < 0 || drawX > GameCanvas.screenWidth || drawY > GameCanvas.screenHeight || drawY + h < 0) {
            return;
        }

        // The 20 matches MIDP's TOP|LEFT (16|4), consistent with drawX and drawY already being the
        // top-left corner.
        GameCanvas.drawRegion(g, this.image, sx, sy, w, h, 0, drawX, drawY, 20);
    }

    /**
     * Places the frame by its stored offsets instead of an anchor, and when inverted mirrors both
     * the placement and the image so the two agree.
     */
    public final void drawFrameAt(MapCanvas g, int frameIndex, int x, int y, boolean isInverted) {
        if (frameIndex < 0) {
            return;
        }

        int sx = this.srcX[frameIndex];
        int sy = this.srcY[frameIndex];
        int w = this.frameWidth[frameIndex];
        int h = this.frameHeight[frameIndex];
        // Uses the mirrored placement from getDrawX and adds offsetY, which is never mirrored.
        int drawX = getDrawX(x, frameIndex, isInverted);
        int drawY = getOffsetYAt(y, frameIndex);

        if (drawX + w < 0 || drawX > GameCanvas.screenWidth || drawY > GameCanvas.screenHeight || drawY + h < 0) {
            return;
        }

        // Transform 2 is TRANS_MIRROR.
        GameCanvas.drawRegion(g, this.image, sx, sy, w, h, isInverted ? 2 : 0, drawX, drawY, 20);
    }
}
