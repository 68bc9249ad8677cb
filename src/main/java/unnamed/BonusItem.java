/*
 * Sprite subclass: reset clears three counters and may set health from bestLap, and attachChild
 * advances those counters one touch at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Pickup that advances three counters in turn when touched by a sprite in state 4 or 5.
public final class BonusItem extends Sprite {

    public int tierOne;
    public int tierTwo;
    public int tierThree;
    public boolean paused2;

    public BonusItem() {
        super(1, true, true, true, true, true);
        finishPlace = 0;
    }

    public final void draw(Graphics g) {
        super.draw(g);
    }

    public final void drawFrame(int i) {
        super.drawFrame(i);
        // While the active map's active2 flag is set, each drawn frame passes this item to
        // followTarget.
        if (Sprite.activeMap.active2) {
            Sprite.activeMap.followTarget(this);
        }
    }

    public final void reset() {
        super.reset();
        tierOne = 0;
        tierTwo = 0;
        tierThree = 0;
        offsetX = 3;
        paused2 = false;
        // Bit 0x80 of clipFlags skips this; otherwise health is 80 percent of bestLap in integer
        // division, so bestLap 50 gives 40.
        if ((clipFlags & 0x80) == 0) {
            setHealth((bestLap * 80) / 100);
        }
    }

    public final void attachChild(Sprite sprite2) {
        int p = getActionState();
        // Only a sprite with activeCount3 4, or with 5 while this item's action state is not 1, 3
        // or 11, gets past here.
        if (sprite2.activeCount3 != 4
                && (sprite2.activeCount3 != 5 || p == 3 || p == 11 || p == 1)) {
            return;
        }
        if (Sprite.active3) {
            Sprite.playSound(324, -1);
            Sprite.active3 = false;
        }
        if (dirty3 || paused2) {
            return;
        }
        // Touches 1-3 raise tierOne, 4-6 tierTwo and 7-9 tierThree with bitCount 300; from the
        // tenth on, bitCount is 100 and active is set.
        if (tierOne < 3) {
            tierOne++;
        } else if (tierTwo < 3) {
            tierTwo++;
        } else {
            int s;
            if (tierThree < 3) {
                tierThree++;
                s = 300;
            } else {
                s = 100;
                active = true;
            }
            bitCount = s;
        }
        setDelay(1000);
    }
}
