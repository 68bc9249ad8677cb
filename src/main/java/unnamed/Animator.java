/*
 * Steps through named frame sequences of a SpriteSheet and draws the current frame at a settable
 * offset. play picks a sequence and rewinds it. update advances one frame each time its clock
 * reaches nextFrameTime. draw and drawWithFlags then look up the sprite frame for that position. A
 * sequence of -1 means nothing plays, and update, draw and drawWithFlags then do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Animator {

	private SpriteSheet sprites;
	private int sequence, frameIndex, loopCount;
	private int nextSequence, pendingSequence, pendingLoops, loopLimit;
	private int offsetX, offsetY;

	public int nextFrameTime;

	public final void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	public Animator(SpriteSheet sheet) {
		this.sprites = sheet;
		this.sequence = -1;
		this.frameIndex = -1;
		this.nextSequence = -1;
		this.pendingSequence = -1;
		this.pendingLoops = -1;
		this.loopLimit = -1;
		this.nextFrameTime = -1;
	}

	/**
	 * Returns false for an unknown name and changes nothing; replaying the running sequence keeps
	 * its position.
	 */
	public final boolean play(String frameName) {
		int index = this.sprites.findFrame(frameName);
		if (index >= 0) {
			if (index != this.sequence) {
				this.sequence = index;
				this.frameIndex = -1;
				this.loopCount = 0;
				this.loopLimit = -1;
				this.pendingSequence = -1;
				this.pendingLoops = -1;
				this.nextFrameTime = -1;
			}
			return true;
		}
		return false;
	}

	/**
	 * Callers check sequence >= 0 first, because a null frame here would throw.
	 */
	private int currentFrameIndex() {
		int index = this.frameIndex >= 0 ? this.frameIndex : 0;
		MapController frame = this.sequence >= 0 ? this.sprites.getFrame(this.sequence) : null;
		return frame.entryFlags[index];
	}

	public final boolean update(boolean superMode) {
		if (this.sequence >= 0) {
			int tick = superMode ? Game.getGameClock() : Game.elapsedMillis();
			// frame.version is the per-frame delay and entryCount the end rule: 0 ends, 1 wraps, 2
			// holds the last frame. With three frames and rule 1, frameIndex runs -1, 0, 1, 2, 3,
			// and the 3 wraps to 0.
			if (tick >= this.nextFrameTime) {
				MapController frame = this.sprites.getFrame(this.sequence);
				this.nextFrameTime = tick + frame.version;
				int looping = frame.entryCount;
				int frames = frame.entryFlags.length;
				this.frameIndex++;
				this.loopCount++;
				boolean pastEnd = this.frameIndex >= frames;
				boolean blocked = this.loopLimit != -1;
				blocked = blocked && this.loopCount >= this.loopLimit;
				if (pastEnd || blocked) {
					if (this.pendingSequence == -1) {
						// nextSequence stays at -1, so ending stops playback and update returns
						// true.
						if (looping == 0 || blocked) {
							this.sequence = this.nextSequence;
							this.frameIndex = 0;
							this.loopCount = 0;
							this.loopLimit = -1;
							return true;
						}
						if (looping == 1) {
							this.frameIndex = 0;
						} else if (looping == 2) {
							--this.frameIndex;
							return true;
						}
					} else {
						this.sequence = this.pendingSequence;
						this.frameIndex = 0;
						this.loopCount = 1;
						this.loopLimit = this.pendingLoops;
						this.pendingSequence = -1;
						this.pendingLoops = -1;
					}
				}
			}
		}
		return false;
	}

	public final void draw(Graphics g) {
		if (this.sequence >= 0) {
			// play leaves frameIndex at -1, so drawing before the first update shows frame 0.
			if (this.frameIndex < 0) {
				this.frameIndex = 0;
			}
			int frame = this.currentFrameIndex();
			if (frame >= 0) {
				this.sprites.drawFrame(g, frame, this.offsetX, this.offsetY, false);
			}
		}
	}

	public final void drawWithFlags(Graphics g, int flags) {
		if (this.sequence >= 0) {
			if (this.frameIndex < 0) {
				this.frameIndex = 0;
			}
			int frame = this.currentFrameIndex();
			if (frame >= 0) {
				this.sprites.drawFrameAligned(g, frame, this.offsetX, this.offsetY, flags);
			}
		}
	}
}
