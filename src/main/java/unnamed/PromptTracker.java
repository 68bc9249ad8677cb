/*
 * Counts qualifying state changes in three stages on top of BitmapFont. Each event fills the first
 * count to 3, then the second, then the third, with setDelay(1000) each time, and once all three
 * are full it sets active. reset clears the counts and restores three boost charges.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PromptTracker extends BitmapFont {

	public PromptTracker() {
		super(1, true, true);
		firstSegmentSlot = 0;
	}

	public final void reset() {
		super.reset();
		firstCount = 0;
		secondCount = 0;
		thirdCount = 0;
		boostCharges = 3;
		completed = false;
		// Without flag 0x80 the speed cap drops to 80%, so 50 becomes 40.
		if ((GameState.flags & 0x80) == 0) {
			setSpeedCap(speedCap * 80 / 100);
		}
	}

	public final void onStateChanged (BitmapFont gat) {
		int stateCode = GameState.getState();
		
		if (gat.kind == 4 || (gat.kind == 5 && stateCode != 3 && stateCode != 11 && stateCode != 1)) {
			if (0 != 0) {
				GameState.setPosition(-1, -1);
			}
			if (!usesTiles && !completed) {
				if (firstCount >= 3) {
					if (secondCount >= 3) {
						if (thirdCount >= 3) {
							active = true;
						} else {
							thirdCount++;
						}
					} else {
						secondCount++;
					}
				} else {
					firstCount++;
				}
				setDelay(1000);
			}
		}
	}

	public final void draw (Graphics g) {
		super.draw(g);
	}

	public final void update(int deltaTime) {
		super.update(deltaTime);
		setBoostFlag(true);
	}

	public int firstCount;
	public int secondCount;
	public int thirdCount;
	public boolean completed;
	
}
