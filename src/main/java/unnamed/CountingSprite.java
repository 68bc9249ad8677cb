/*
 * The player's car. Counts qualifying hits in three tiers of three, starting a 1000 ms hit
 * cooldown (setTimer) for each counted hit, and sets marked (busted) on the hit after all nine are
 * full. Each frame (keyPressed) records the car on the map's breadcrumb trail when that trail is
 * enabled.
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
        exitPoint = 0;
    }

    public final void paint(Graphics canvas) {
        super.draw(canvas);
    }

    public final void keyPressed(int key) {
        super.step(key);
        if (MapController.map.enabled) {
            MapController.map.recordPoint(this);
        }

        updateFrameAlt(true);
    }

    public final void onArrive(Unit other) {
        int level = GameScreen.getCurrentCount();
        // Type 4 always counts; type 5 counts only outside levels 1, 3 and 11.
        if (other.kind == 4 || other.kind == 5 && level != 3 && level != 11 && level != 1) {
            // The first qualifying contact while dirty is set calls startLevel(324, -1), and
            // clearing the flag keeps that from happening twice.
            if (GameScreen.dirty) {
                GameScreen.startLevel(324, -1);
                GameScreen.dirty = false;
            }

            if (!requested && !done) {
                if (firstCount < 3) {
                    ++firstCount;
                } else if (secondCount < 3) {
                    ++secondCount;
                } else if (thirdCount < 3) {
                    ++thirdCount;
                } else {
                    marked = true;
                }

                setTimer(1000);
            }

        }
    }

    public final void reset() {
        super.resetProgress();
        firstCount = 0;
        secondCount = 0;
        thirdCount = 0;
        charges = 3;
        done = false;
        // Unless bit 128 of GameScreen.flags is set, the speed starts at 80% of healthLimit,
        // for example 40 for a healthLimit of 50.
        if ((GameScreen.flags & 128) == 0) {
            applyHealth(healthLimit * 80 / 100);
        }

    }
}
