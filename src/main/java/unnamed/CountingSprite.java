/*
 * Counts qualifying hits in three tiers of three, adding 1000 to the score for each counted hit,
 * and sets triggered once all nine are full. Key presses record the sprite on the shared map when
 * that map is enabled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CountingSprite extends Unit {
    public int firstCount;
    public int secondCount;
    public int thirdCount;
    public boolean done;

    public CountingSprite() {
        super(1, true, true, true);
        screenId = 0;
    }

    public final void paint(Graphics canvas) {
        super.paint(canvas);
    }

    public final void keyPressed(int key) {
        super.keyPressed(key);
        if (MapController.map.enabled) {
            MapController.map.recordPoint(this);
        }

        setActive(true);
    }

    public final void onHit(Unit other) {
        int level = GameScreen.getCurrentCount();
        // Type 4 always counts; type 5 counts only outside levels 1, 3 and 11.
        if (other.typeId == 4 || other.typeId == 5 && level != 3 && level != 11 && level != 1) {
            // The first qualifying contact while dirty is set calls startLevel(324, -1), and
            // clearing the flag keeps that from happening twice.
            if (GameScreen.dirty) {
                GameScreen.startLevel(324, -1);
                GameScreen.dirty = false;
            }

            if (!paused && !done) {
                if (firstCount < 3) {
                    ++firstCount;
                } else if (secondCount < 3) {
                    ++secondCount;
                } else if (thirdCount < 3) {
                    ++thirdCount;
                } else {
                    triggered = true;
                }

                addScore(1000);
            }

        }
    }

    public final void reset() {
        super.reset();
        firstCount = 0;
        secondCount = 0;
        thirdCount = 0;
        animSpeed = 3;
        done = false;
        // Unless bit 128 of GameScreen.flags is set, the current value starts at 80% of maxValue,
        // for example 40 for a maxValue of 50.
        if ((GameScreen.flags & 128) == 0) {
            setCurrent(maxValue * 80 / 100);
        }

    }
}
