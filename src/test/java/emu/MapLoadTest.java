/*
 * Drives a quick-play race and then a career start through the emulator, checking the map size and
 * where the player car stands on each map. Pixel positions become map rows and columns by dividing
 * by one tile's on-screen size, tileH times tileScaleY. In the race, UP is held until the car
 * reaches the north wall. The level cheat then wins the race so the menus can be reached again
 * without driving a lap.
 */
package emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The maps of tools/maps.py as the game loads them: the race map la (quick play) and the mission map LAint (career). */
public class MapLoadTest {
    @Test
    public void raceMapHoldsTheCarAtAWallAndCountsALapPointThenTheMissionMapLoads() throws Exception {
        Emu emu = Emu.firstRun(false);

        emu.choose(531);
        emu.waitFor("the race loaded", 20000, () -> emu.i("Game.state") == 4);
        emu.key(Emu.SOFT_LEFT);
        emu.key(Emu.SOFT_LEFT);
        emu.waitFor("the start", 10000, () -> emu.i("GameScreen.anchor") == 11);
        // One map row in pixels; if tileH times tileScaleY were 16, a centerY of 456 would give
        // row 28.5.
        final int tile = emu.i("MapController.map.tileH") * emu.i("MapController.tileScaleY");
        assertEquals(8, emu.i("MapController.map.tileW"));
        // A tolerance of 1.5 accepts a centre anywhere from row 27 to row 30.
        assertEquals("start 99 at row 28", 28.5, emu.i("Game.progress.player.centerY") / (double) tile, 1.5);
        emu.press(Emu.UP);
        // Holding UP drives north; segmentStep reaching 1 shows the first lap point was counted on
        // the way.
        emu.waitFor("lap point 0 taken", 10000, () -> emu.i("Game.progress.player.segmentStep") == 1);
        emu.waitFor("the car at the north wall", 10000, () -> emu.i("Game.progress.player.centerY") < 4 * tile);
        // A second to settle, then two reads 500 ms apart: the car must stay south of rows 0-1 and
        // move less than a quarter tile.
        Thread.sleep(1000);
        int y = emu.i("Game.progress.player.centerY");
        Thread.sleep(500);
        assertTrue("the wall (rows 0-1) holds the car", y >= 2 * tile && emu.i("Game.progress.player.centerY") >= 2 * tile);
        assertTrue("the car stopped", Math.abs(emu.i("Game.progress.player.centerY") - y) < tile / 4);
        emu.release(Emu.UP);

        emu.type("#9464");
        emu.waitFor("the race won", 10000, () -> emu.i("GameScreen.anchor") == 12);
        // Up to five SOFT_LEFT presses, 500 ms apart, click through the post-race screens; the
        // loop stops as soon as the main menu (screen 0) shows.
        for (int k = 0; k < 5 && emu.screenId() != 0; k++) {
            emu.key(Emu.SOFT_LEFT);
            Thread.sleep(500);
        }
        emu.screen(0);
        emu.choose(530);
        // Career starts with the tutorial, seen as state 0 with anchor 1.
        emu.waitFor("the tutorial loaded", 20000, () -> emu.i("Game.state") == 0 && emu.i("GameScreen.anchor") == 1);
        int cell = emu.i("MapController.map.tileH") * emu.i("MapController.tileScaleY");
        assertEquals(16, emu.i("MapController.map.tileW"));
        assertEquals("start 99 at row 35", 35.5, emu.i("Game.progress.player.centerY") / (double) cell, 1.5);
        assertEquals("start 99 at column 20", 20.5, emu.i("Game.progress.player.centerX") / (double) cell, 0.5);
    }
}
