/*
 * Drives the career from a fresh save through the Emu harness, using key presses, plus field
 * changes or cheats where a step would be slow, and checks result screens, money and cleared
 * levels. Each test then calls Emu.restart() and reads the same fields from the new instance, so
 * those later checks cover what the game saved.
 */
package emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Career (main menu 530): the tutorial, chapters, rewards and the chapter bought with money, saved over a restart. */
public class CareerTest {
    @Test
    public void aNewCareerStartsWithTheTutorialThenARaceWonPaysItsRewardAndBothLastAfterARestart() throws Exception {
        Emu emu = Emu.firstRun(false);
        emu.choose(530);
        // On a fresh save, choosing career goes straight into the tutorial (cursorIndex 0), not
        // the chapter screen.
        emu.waitFor("the tutorial's intro", 20000, () -> emu.i("Game.state") == 0 && Career.anchor(emu) == 1);
        assertEquals(0, emu.i("GameScreen.cursorIndex"));
        emu.waitFor("the end of the intro", 60000, () -> {
            try {
                // Holds UP only during phase 3 of anchor 1 and lets go otherwise, polling until
                // the race itself runs at anchor 11; press and release can throw
                // InterruptedException, which is rethrown unchecked from the predicate.
                if (Career.anchor(emu) == 1 && emu.i("GameScreen.phase") == 3) emu.press(Emu.UP); else emu.release(Emu.UP);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return Career.anchor(emu) == 11;
        });
        emu.press(Emu.UP);                                 // north to the finish line
        Career.ends(emu, 12, 85);
        emu.release(Emu.UP);
        Career.leave(emu, 18);
        assertEquals(1, emu.i("GameScreen.matchIndex"));    // chapter A
        assertTrue(Career.cleared(emu, 0));

        // cursorIndex 2 below confirms that item 523 started the race row.
        emu.choose(523);                                   // continue: the first step, a race
        Career.play(emu);
        assertEquals(2, emu.i("GameScreen.cursorIndex"));
        Career.laps(emu, Career.player(emu));
        Career.ends(emu, 12, 82);
        Career.leave(emu, 26);
        // The $200 prize appears on result screen 26 and is added to bonusScore, which started at
        // 0.
        assertTrue(String.join(" ", (String[]) emu.get("Game.currentScreen.lines")).contains("$200"));
        assertEquals(200, emu.i("GameScreen.bonusScore"));
        emu.key(Emu.SOFT_LEFT);
        emu.screen(18);

        Emu later = Emu.restart();
        later.choose(530);
        later.screen(18);
        assertEquals(1, later.i("GameScreen.matchIndex"));
        assertEquals(200, later.i("GameScreen.bonusScore"));
        assertTrue(Career.cleared(later, 0));
        // Level 5 reads as cleared after these two wins, while level 9 does not.
        assertTrue(Career.cleared(later, 5));
        assertFalse(Career.cleared(later, 9));
    }

    private static java.util.List<Integer> items(Emu emu) {
        java.util.List<Integer> l = new java.util.ArrayList<>();
        // itemTotal is read again on each pass; cellValue(-1, i) gives the id of row i.
        for (int i = 0; i < emu.i("Game.currentScreen.itemTotal"); i++)
            l.add(((Number) emu.call("Game.currentScreen", "cellValue", -1, i)).intValue());
        return l;
    }

    @Test
    public void theNextChapterOpensOnceTheMoneyReachesItsPriceAndItsMissionIsWonThenItLastsAfterARestart() throws Exception {
        Emu emu = Emu.firstRun(false);
        // Set before career is chosen, so the first career screen shows chapter A instead of
        // starting the tutorial.
        emu.onDisplay(() -> {                      // the tutorial won, as a saved game holds it
            Emu.setField(((Object[]) emu.get("GameScreen.levelData"))[0], "cleared", true);
            emu.set("GameScreen.matchIndex", 1);
        });
        emu.choose(530);
        emu.screen(18);
        assertFalse(items(emu).contains(526));              // $0 of $1000
        emu.key(Emu.RIGHT);                                // chapter B: locked
        emu.screen(18);
        // Chapter B is matchIndex 12; while it is locked its list holds only item 500.
        assertEquals(12, emu.i("GameScreen.matchIndex"));
        assertEquals(java.util.Arrays.asList(500), items(emu));
        emu.key(Emu.LEFT);
        emu.screen(18);
        assertEquals(1, emu.i("GameScreen.matchIndex"));
        emu.key(Emu.SOFT_RIGHT);
        emu.screen(0);

        emu.type("#2277");                                 // +$1000
        emu.choose(530);
        emu.screen(18);
        emu.choose(526);                                   // the next chapter: its briefing, two portraits
        emu.screen(19);
        // The briefing reports groupStartX 1 and the page after the mission reports 6, which tells
        // the two pages of screen 19 apart.
        assertEquals(1, ((Number) emu.call("GameScreen", "getGroupStartX")).intValue());
        emu.key(Emu.SOFT_LEFT);
        Career.play(emu);
        assertEquals(10, emu.i("GameScreen.cursorIndex"));
        Career.put(emu, Career.player(emu), 98, 0);        // at the finish line
        Career.ends(emu, 12, 85);
        Career.leave(emu, 19);                             // the newscaster with the ticker
        assertEquals(6, ((Number) emu.call("GameScreen", "getGroupStartX")).intValue());
        emu.waitFor("the ticker", 5000, () -> emu.get("Game.scrollText") != null);
        emu.key(Emu.SOFT_LEFT);
        emu.screen(18);
        assertEquals(12, emu.i("GameScreen.matchIndex"));  // chapter B
        assertTrue(items(emu).contains(523));

        Emu later = Emu.restart();
        later.choose(530);
        later.screen(18);
        assertEquals(12, later.i("GameScreen.matchIndex"));
        assertTrue(Career.cleared(later, 1));
        // Still the $1000 from the cheat, so winning the mission left the money unchanged.
        assertEquals(1000, later.i("GameScreen.bonusScore"));
        assertTrue(((boolean[]) later.get("Definition.levelDone"))[1]);   // the car the mission granted
    }
}
