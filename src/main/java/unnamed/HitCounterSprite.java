/*
 * Sprite that counts qualifying hits across three tiers of three each and sets options once all
 * tiers are full.
 */
package unnamed;

public final class HitCounterSprite extends GameSprite
{
    public int tierOne;
    
    public int tierTwo;
    
    public int tierThree;
    
    public boolean pendingReset;

    public final void draw(final MapCanvas canvas) {
        super.draw(canvas);
    }

    public final void onHit(final GameSprite other) {
        final int current = LookupTables.currentState();
        // && binds tighter than ||, so type 4 always counts, while type 5 counts only outside
        // states 3, 11 and 1.
        final boolean hitIf = other.type == 4 || other.type == 5 && current != 3
                && current != 11 && current != 1;
        if (hitIf) {
            if (LookupTables.debugMode) {
                LookupTables.startGame(324, -1);
                LookupTables.debugMode = false;
            }
            if (!player && !pendingReset) {
                // Fills tiers in order: with counts 3, 1, 0 a hit raises tierTwo to 2, and after
                // 3, 3, 3 it sets options instead. Each counted hit calls setTimer(1000).
                if (tierOne >= 3) {
                    if (tierTwo >= 3) {
                        if (tierThree >= 3)
                            options = true;
                        else
                            tierThree++;
                    } else
                        tierTwo++;
                } else
                    tierOne++;
                setTimer(1000);
            }
        }
    }

    public final void reset() {
        super.reset();
        tierOne = 0;
        tierTwo = 0;
        tierThree = 0;
        requiredHits = 3;
        pendingReset = false;
        // Unless bit 0x80 of flags is set, size drops to 80 percent; fullSize 50 gives 40.
        if ((LookupTables.flags & 0x80) == 0)
            setSize(fullSize * 80 / 100);
    }

    public HitCounterSprite() {
        super(1, true, true, true);
        endX = 0;
    }

    public final void onTick(final int tick) {
        super.onTick(tick);
        if (MapCanvas.map.needsRedraw)
            MapCanvas.map.trackTrail(this);
        this.enterState(true);
    }
}
