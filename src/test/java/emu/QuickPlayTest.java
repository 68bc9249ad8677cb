package emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quick play (main menu 531): the first entry is the lap race on the race map la (3 laps against 3 racers). */
public class QuickPlayTest {
    /** Map units per la tile (8 px tiles, 0x8000 units each). */
    private static final int TILE = 0x8000;

    /** Quick play from the main menu: the level loads (state 3, 20 steps), the left soft key answers "press a key"
     *  (state 4) and the briefing, then the countdown runs until the car is handed over (anchor 11). */
    private static void startQuickPlay(Emu emu) throws Exception {
        emu.choose(531);
        emu.waitFor("press a key", 20000, () -> emu.i("Game.state") == 4);
        assertEquals("all 20 load steps ran", 20, emu.i("Game.progress.loadStep"));
        assertEquals(100, emu.i("Game.loadProgress"));
        emu.key(Emu.SOFT_LEFT);
        emu.waitFor("the briefing or the countdown", 5000, () -> emu.i("GameScreen.anchor") >= 9);
        if (emu.i("GameScreen.anchor") == 9) emu.key(Emu.SOFT_LEFT);   // the briefing, shown once a session
        if ((emu.i("GameScreen.flags") & 0x80) != 0) {  // race maps count down 3-2-1-GO, mission maps start at once
            emu.waitFor("the countdown", 5000, () -> emu.i("GameScreen.anchor") == 10);
        }
        emu.waitFor("go", 10000, () -> emu.i("GameScreen.anchor") == 11);
    }

    private static int x(Emu emu) {
        return (Integer) emu.call("Game.progress.player", "centerX");
    }

    private static int y(Emu emu) {
        return (Integer) emu.call("Game.progress.player", "centerY");
    }

    private static int speed(Emu emu) {
        return emu.i("Game.progress.player.health");
    }

    private static int[] heading(Emu emu) {
        return ((int[]) emu.get("Game.progress.player.heading")).clone();
    }

    /**
     * Drives the player's car with the arrow keys along the racers' line (route object 101 of la) until the race
     * ends: it steers towards the next point of the line from the car's position and heading, and lifts the gas
     * in sharp turns. Returns the laps seen, in order.
     */
    private static String driveTheRace(Emu emu) throws Exception {
        int line = (Integer) emu.call("MapController", "findRoute", 101);
        int points = (Integer) emu.call("MapController", "routeLength", line);
        StringBuilder laps = new StringBuilder();
        int next = 1, steer = 0;
        boolean gas = false;
        long end = System.currentTimeMillis() + 150000;
        while (emu.i("GameScreen.anchor") == 11 && System.currentTimeMillis() < end) {
            int lap = emu.i("Game.progress.player.stopCount");
            if (laps.length() == 0 || laps.charAt(laps.length() - 1) != '0' + lap) laps.append(lap);
            int dx = (Integer) emu.call("MapController", "pointToMapX", line, next) - x(emu);
            int dy = (Integer) emu.call("MapController", "pointToMapY", line, next) - y(emu);
            if (Math.hypot(dx, dy) < 2.5 * TILE) {
                next = (next + 1) % points;
                continue;
            }
            int[] h = heading(emu);
            double turn = Math.atan2((double) h[0] * dy - (double) h[1] * dx, (double) h[0] * dx + (double) h[1] * dy);
            int want = Math.abs(turn) < 0.1 ? 0 : turn > 0 ? Emu.RIGHT : Emu.LEFT;
            if (gas != Math.abs(turn) < 0.7) {
                gas = !gas;
                if (gas) emu.press(Emu.UP); else emu.release(Emu.UP);
            }
            if (want != steer) {
                if (steer != 0) emu.release(steer);
                if (want != 0) emu.press(want);
                steer = want;
            }
            emu.frames(1);
        }
        if (steer != 0) emu.release(steer);
        if (gas) emu.release(Emu.UP);
        return laps.toString();
    }

    @Test
    public void quickPlayRaceIsDrivenOverItsThreeLapsToTheResultAndBackToTheMenu() throws Exception {
        Emu emu = Emu.firstRun(false);
        startQuickPlay(emu);
        assertEquals("lap race", 2, (int) (Integer) emu.call("GameScreen", "getCurrentCount"));
        assertEquals(3, emu.i("Game.progress.player.maxStops"));

        assertEquals("each lap counted once, in order", "123", driveTheRace(emu));
        assertEquals("won: the laps done, first of four", 12, emu.i("GameScreen.anchor"));
        assertEquals(-1, emu.i("Game.progress.player.segmentStep"));
        assertEquals(1, emu.i("Game.progress.player.auxCounter"));
        assertEquals("no time bonus on the race map", 0, emu.i("Game.cheatScore"));

        emu.key(Emu.SOFT_LEFT);                        // continue
        emu.screen(28);                                // the quick-play result
        emu.key(Emu.SOFT_LEFT);
        emu.screen(0);
        assertEquals("the next quick play starts at the next entry", 2, emu.i("GameScreen.posX"));
    }

    @Test
    public void eachKeyDrivesTheCarAndTheWallStopsIt() throws Exception {
        Emu emu = Emu.firstRun(false);
        startQuickPlay(emu);
        int y0 = y(emu), max = emu.i("Game.progress.player.maxHealth");

        emu.press('2');                                // gas: north along the west side (the digit keys drive too)
        emu.waitFor("full speed", 5000, () -> speed(emu) == max);
        emu.key('5');                                  // nitro
        assertEquals(2, emu.i("Game.progress.player.charges"));
        emu.waitFor("faster than top speed", 3000, () -> speed(emu) > max);
        emu.waitFor("the north wall", 10000, () -> y(emu) < 4 * TILE);
        emu.frames(30);
        assertTrue("the wall (rows 0-1) holds the car", y(emu) >= 2 * TILE);
        assertTrue("stopped at the wall with the gas held", speed(emu) < max / 5);
        assertTrue(emu.b("Game.progress.player.contact") || emu.i("Game.progress.player.contactCooldown") > 0);
        emu.release('2');

        int yWall = y(emu);
        emu.press('8');                                // brake, then reverse: backwards to the south
        emu.waitFor("reversing", 5000, () -> speed(emu) < 0 && y(emu) > yWall + TILE);
        emu.release('8');
        assertTrue(y(emu) < y0);

        emu.press('2');
        emu.waitFor("forwards again", 5000, () -> speed(emu) > max / 3);
        int[] h = heading(emu);
        emu.press('4');                                // left
        emu.frames(10);
        emu.release('4');
        int[] left = heading(emu);
        assertTrue("turned left (anticlockwise)", (long) h[0] * left[1] - (long) h[1] * left[0] < 0);
        emu.press('6');                                // right
        emu.frames(20);
        emu.release('6');
        int[] right = heading(emu);
        assertTrue("turned right (clockwise)", (long) left[0] * right[1] - (long) left[1] * right[0] > 0);
        emu.release('2');
    }

    @Test
    public void aMissionMapWinAddsTheTimeLeftTimesNineLessTheHitsToTheOnlineScore() throws Exception {
        Emu emu = Emu.firstRun(false);
        emu.set("GameScreen.posX", 2);                 // as saved after the race: quick play goes on with entry 3
        startQuickPlay(emu);
        assertEquals("LAint, time limit tier 2 (240 s)", 2, emu.i("GameScreen.flags"));
        emu.set("GameScreen.startTime", emu.i("Game.gameClock") - 100000);
        Object player = emu.get("Game.progress.player");
        player.getClass().getField("firstCount").setInt(player, 3);   // four hits taken: one full tier and one more
        player.getClass().getField("secondCount").setInt(player, 1);

        emu.type("#9464");                             // cheat: win now
        emu.waitFor("the win", 5000, () -> emu.i("GameScreen.anchor") == 12);
        int elapsed = emu.i("GameScreen.lastTick") - emu.i("GameScreen.startTime");
        int hits = emu.i("Game.progress.player.firstCount") + emu.i("Game.progress.player.secondCount")
                + emu.i("Game.progress.player.thirdCount");
        assertTrue(elapsed >= 100000 && elapsed < 120000 && hits >= 4);
        assertEquals((240000 - elapsed) * (9 - hits) / 100, emu.i("Game.cheatScore"));
    }
}
