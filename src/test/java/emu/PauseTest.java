/*
 * Checks the pause menu (screen 4), the loading pause (screen 5), the restart and quit
 * confirmations and the retry key after a round, each from a fresh Emu.firstRun. toRace must
 * follow choosing a level; drive holds UP for 30 frames so the car's centerY leaves its start,
 * which lets tests compare positions across a pause or restart. Whether time runs is judged by
 * reading Game.gameClock, advancing frames and reading it again.
 */
package emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    /** Starts the level chosen last, answers "press a key" and the briefing, and waits for the race (anchor 11). */
    private static void toRace(Emu emu) throws Exception {
        // State 4 is the press-a-key page; 15 s covers loading the level.
        emu.waitFor("press a key", 15000, () -> emu.i("Game.state") == 4);
        emu.key(Emu.SOFT_LEFT);
        emu.key(Emu.SOFT_LEFT);                        // the briefing text
        emu.waitFor("the race", 15000, () -> emu.i("GameScreen.anchor") == 11);
    }

    private static int playerY(Emu emu) {
        // The reflective call returns a boxed Integer, unboxed by the cast.
        return (Integer) emu.call("Game.progress.player", "centerY");
    }

    /** Holds the gas for a while: the car leaves its start. */
    private static void drive(Emu emu) throws Exception {
        // Held rather than tapped, so the gas acts on every one of the 30 frames.
        emu.press(Emu.UP);
        emu.frames(30);
        emu.release(Emu.UP);
    }

    @Test
    public void pauseStopsTheClockAndContinueGoesOnWhereItStood() throws Exception {
        Emu emu = Emu.firstRun(false);
        emu.choose(531);
        toRace(emu);
        drive(emu);
        emu.key(Emu.SOFT_LEFT);                        // pause
        emu.screen(4);
        // Clock and position are taken while paused; the trip to options and back must leave both
        // unchanged.
        int clock = emu.i("Game.gameClock");
        int y = playerY(emu);
        emu.choose(2);                                 // options, and back: to the pause menu, not the main menu
        emu.screen(2);
        emu.key(Emu.SOFT_RIGHT);
        emu.screen(4);
        assertEquals(clock, emu.i("Game.gameClock"));
        assertEquals(y, playerY(emu));
        emu.choose(504);                               // continue
        assertEquals(0, emu.i("Game.state"));
        assertEquals(11, emu.i("GameScreen.anchor"));
        assertEquals(42, emu.i("Game.topMessageId"));  // the race's soft key labels are back
        assertEquals(1000, emu.i("Game.bottomMessageId"));
        emu.frames(10);
        // Ten frames after continuing, the clock must pass the captured value, showing it runs
        // again.
        assertTrue(emu.i("Game.gameClock") > clock);
    }

    @Test
    public void hidingInALevelOrWhileLoadingOpensThePauseMenusAndShowingKeepsThem() throws Exception {
        Emu emu = Emu.firstRun(true);
        emu.choose(531);
        emu.waitFor("loading", 5000, () -> emu.i("Game.state") == 3);
        // Hiding during state 3 opens the loading pause; the load step taken here must not move
        // over ten frames after showing again.
        emu.pauseApp();                                // hidden while loading
        emu.screen(5);
        int step = emu.i("Game.progress.loadStep");
        emu.startApp();
        emu.frames(10);
        assertEquals(5, emu.screenId());
        assertEquals(step, emu.i("Game.progress.loadStep"));
        emu.choose(502);                               // continue loading
        toRace(emu);

        // Music is started on purpose so hiding can be seen to drop the player and continuing to
        // bring it back.
        emu.call("Game", "playMusic", 0);
        assertNotNull(emu.get("Game.midiPlayer"));
        emu.pauseApp();                                // hidden in the level
        emu.screen(4);
        assertNull(emu.get("Game.midiPlayer"));
        int clock = emu.i("Game.gameClock");
        emu.startApp();                                // shown again: still paused
        emu.frames(10);
        assertEquals(4, emu.screenId());
        assertFalse(emu.b("Game.clockRunning"));
        assertEquals(clock, emu.i("Game.gameClock"));
        emu.choose(504);
        assertEquals(11, emu.i("GameScreen.anchor"));
        assertNotNull(emu.get("Game.midiPlayer"));
        emu.frames(10);
        assertTrue(emu.i("Game.gameClock") > clock);
    }

    @Test
    public void restartAsksThenStartsTheLevelAgain() throws Exception {
        Emu emu = Emu.firstRun(false);
        emu.choose(531);
        toRace(emu);
        // Recorded before driving so the restart can be checked to put the car back exactly here.
        int start = playerY(emu);
        drive(emu);
        assertTrue(playerY(emu) != start);
        emu.key(Emu.SOFT_LEFT);
        emu.screen(4);
        emu.choose(17);
        emu.screen(17);
        emu.key(Emu.SOFT_RIGHT);                       // no: back to the pause menu
        emu.screen(4);
        emu.choose(17);
        emu.key(Emu.SOFT_LEFT);                        // yes
        assertEquals(0, emu.i("Game.state"));
        assertEquals(10, emu.i("GameScreen.anchor"));  // the countdown again
        assertEquals(start, playerY(emu));
    }

    @Test
    public void quitAsksThenLeavesTheLevelOrTheLoadingForTheMenu() throws Exception {
        Emu emu = Emu.firstRun(false);
        emu.choose(531);
        toRace(emu);
        emu.key(Emu.SOFT_LEFT);
        emu.screen(4);
        emu.choose(548);
        emu.screen(10);
        emu.key(Emu.SOFT_RIGHT);                       // no
        emu.screen(4);
        emu.choose(548);
        emu.key(Emu.SOFT_LEFT);                        // yes: the quick-play level is left for the main menu
        emu.screen(0);
        // Quitting drops the level's progress and leaves the game not suspended.
        assertNull(emu.get("Game.progress"));
        assertFalse(emu.b("Game.suspended"));

        emu.choose(531);
        emu.waitFor("loading", 5000, () -> emu.i("Game.state") == 3);
        emu.pauseApp();
        emu.screen(5);
        // 505 on the loading pause quits the load for the main menu.
        emu.choose(505);                               // quit while loading
        emu.screen(0);
        assertNull(emu.get("Game.progress"));
    }

    @Test
    public void rightKeyRetriesAfterARoundButNotAfterACareerWin() throws Exception {
        Emu emu = Emu.firstRun(false);
        emu.choose(531);
        toRace(emu);
        int start = playerY(emu);
        drive(emu);
        emu.type("#3384");                             // lose
        emu.waitFor("the lost round", 5000, () -> emu.i("GameScreen.anchor") == 13);
        emu.key(Emu.SOFT_RIGHT);                       // retry
        // Retry goes straight back to the countdown (anchor 10) with the car at its start.
        assertEquals(10, emu.i("GameScreen.anchor"));
        assertEquals(start, playerY(emu));
        emu.waitFor("the race", 15000, () -> emu.i("GameScreen.anchor") == 11);
        emu.type("#9464");                             // win
        emu.waitFor("the won round", 5000, () -> emu.i("GameScreen.anchor") == 12);
        emu.key(Emu.SOFT_LEFT);                        // on to the result
        emu.screen(28);

        emu.type("#2274");                             // career: every step open
        emu.key(Emu.SOFT_LEFT);
        emu.screen(0);
        emu.choose(530);
        emu.screen(18);
        emu.choose(20);
        emu.screen(20);
        emu.key(Emu.SOFT_LEFT);                        // the career race
        toRace(emu);
        emu.type("#9464");
        emu.waitFor("the won round", 5000, () -> emu.i("GameScreen.anchor") == 12);
        // After a career win the right key does nothing: five frames later the anchor is still 12,
        // and the left key leads to 26 rather than the quick-play result 28.
        emu.key(Emu.SOFT_RIGHT);                       // no retry after a career win
        emu.frames(5);
        assertEquals(12, emu.i("GameScreen.anchor"));
        emu.key(Emu.SOFT_LEFT);
        emu.screen(26);
    }
}
