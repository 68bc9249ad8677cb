package emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Challenges (main menu 22, GameScreen mode 3): the blocks and lists, the four timed kinds and their records. */
public class ChallengeTest {

    /** The challenges block with every challenge open (cheat 2274: the career cleared). */
    private static Emu toChallenges() throws Exception {
        Emu emu = Emu.firstRun(false);
        emu.type("#2274");
        emu.choose(22);
        emu.screen(22);
        return emu;
    }

    /** Chooses the menu items in turn, then waits through the loading and the "press a key" page until the race runs. */
    private static void play(Emu emu, int... items) throws Exception {
        for (int item : items) emu.choose(item);
        emu.waitFor("the level to load", 20000, () -> emu.i("Game.state") == 4);
        emu.key(Emu.SOFT_LEFT);
        emu.waitFor("the countdown to end", 20000, () -> emu.i("Game.state") == 0 && emu.i("GameScreen.anchor") == 11);
    }

    /** The result (12 won, 13 lost), then the left soft key: the result page 32 or 33. */
    private static int result(Emu emu) throws Exception {
        emu.waitFor("the end of the run", 20000, () -> emu.i("GameScreen.anchor") >= 12 && emu.i("GameScreen.anchor") <= 14);
        int anchor = emu.i("GameScreen.anchor");
        emu.key(Emu.SOFT_LEFT);
        emu.screen(anchor == 12 ? 32 : 33);
        return anchor;
    }

    /** Moves the clock of the run back: the run has lasted ms longer. */
    private static void later(Emu emu, int ms) throws Exception {
        emu.onDisplay(() -> emu.set("GameScreen.startTime", emu.i("GameScreen.startTime") - ms));
    }

    private static int route(Emu emu, int type) {
        return (Integer) emu.call("MapController", "findRoute", type);
    }

    private static int x(Emu emu, int route, int point) {
        return (Integer) emu.call("MapController", "pointToMapX", route, point);
    }

    private static int y(Emu emu, int route, int point) {
        return (Integer) emu.call("MapController", "pointToMapY", route, point);
    }

    /** Puts a car on a point of a route, heading north, and lets frames run. */
    private static void put(Emu emu, Object car, int route, int point) throws Exception {
        emu.onDisplay(() -> Emu.invoke(car, "place", x(emu, route, point), y(emu, route, point), 0, -256));
        emu.frames(4);
    }

    private static Object player(Emu emu) {
        return emu.get("Game.progress.player");
    }

    /** Sets a field of a level (GameScreen.levelData or .definitions) as a saved game would hold it. */
    private static void setLevel(Emu emu, String table, int level, String name, Object value) throws Exception {
        emu.onDisplay(() -> Emu.setField(Array.get(emu.get("GameScreen." + table), level), name, value));
    }

    private static Object car(Emu emu, String array, int k) {
        return Array.get(emu.get("Game.progress." + array), k);
    }

    private static int record(Emu emu, int definition) {
        return (Integer) Emu.field(Array.get(emu.get("GameScreen.definitions"), definition), "savedScreen");
    }

    private static List<Integer> items(Emu emu) {
        List<Integer> ids = new ArrayList<>();
        int n = ((Number) emu.call("Game.currentScreen", "itemCount", -1)).intValue();
        for (int k = 0; k < n; k++) ids.add(((Number) emu.call("Game.currentScreen", "cellValue", -1, k)).intValue());
        return ids;
    }

    private static String page(Emu emu) {
        return String.join("", (String[]) emu.get("Game.currentScreen.lines"));
    }

    private static String time(Emu emu, int ms) {
        return (String) emu.call("Game", "formatTime", ms, true, true);
    }

    /** Drives the player at the nearest car not stopped yet, ramming it, for at most the given time. */
    private static void chase(Emu emu, long millis) throws Exception {
        int held = 0;
        emu.press(Emu.UP);
        long end = System.currentTimeMillis() + millis;
        while (emu.i("GameScreen.anchor") == 11 && System.currentTimeMillis() < end) {
            Object cars = emu.get("Game.progress.enemies");
            int px = (Integer) emu.call("Game.progress.player", "centerX"), py = (Integer) emu.call("Game.progress.player", "centerY");
            long best = Long.MAX_VALUE;
            int tx = px, ty = py;
            for (int k = 0; k < Array.getLength(cars); k++) {
                Object car = car(emu, "enemies", k);
                if ((Boolean) Emu.field(car, "marked")) continue;
                int cx = (Integer) Emu.invoke(car, "centerX"), cy = (Integer) Emu.invoke(car, "centerY");
                long d = Math.abs((long) cx - px) + Math.abs((long) cy - py);
                if (d < best) { best = d; tx = cx; ty = cy; }
            }
            int[] h = (int[]) emu.get("Game.progress.player.heading");
            double angle = Math.atan2((double) h[0] * (ty - py) - (double) h[1] * (tx - px), (double) h[0] * (tx - px) + (double) h[1] * (ty - py));
            int want = Math.abs(angle) < 0.15 ? 0 : angle > 0 ? Emu.RIGHT : Emu.LEFT;
            if (want != held) {
                if (held != 0) emu.release(held);
                if (want != 0) emu.press(want);
                held = want;
            } else {
                emu.frames(1);
            }
        }
        if (held != 0) emu.release(held);
        emu.release(Emu.UP);
    }

    @Test
    public void aRecordSetInAChallengeIsListedOnTheRecordsScreenAfterARestart() throws Exception {
        Emu emu = toChallenges();
        play(emu, 24, 535);                            // stop the cars: 1 car
        chase(emu, 60000);
        assertEquals(12, result(emu));
        int record = record(emu, 0);
        assertTrue(record > 0);
        assertEquals(record, emu.i("GameScreen.elapsed"));

        emu = Emu.restart();
        emu.choose(22);
        emu.choose(25);
        emu.screen(25);
        String line = "1 " + emu.call("Game", "getString", 16) + ": " + time(emu, record);
        assertTrue(page(emu), page(emu).contains(line));
    }

    /** Kind 8: the checkpoints count only in order; the first run sets the record, a slower one fails, a faster one replaces it. */
    @Test
    public void checkpointTrialTakesCheckpointsInOrderAndKeepsTheBestTime() throws Exception {
        Emu emu = toChallenges();
        play(emu, 532);
        Object[] traffic = (Object[]) emu.get("Game.progress.extraSlots"); // its second half repeats the first
        for (int k = 3; k < 6; k++) assertEquals(Emu.field(traffic[k - 3], "spriteId"), Emu.field(traffic[k], "spriteId"));
        emu.key(Emu.SOFT_LEFT);                        // restart from the pause menu: the traffic comes back
        emu.choose(17);
        emu.key(Emu.SOFT_LEFT);
        assertNotNull(emu.get("Game.progress.extraSlots"));
        emu.waitFor("the countdown to end", 20000, () -> emu.i("GameScreen.anchor") == 11);
        int checkpoints = route(emu, 156);
        put(emu, player(emu), checkpoints, 2);         // the third checkpoint first: not taken
        assertFalse(((boolean[]) Emu.field(player(emu), "routeVisited"))[2]);
        int[] lasts = {60000, 120000, 0};
        int[] results = {12, 13, 12};
        int first = 0;
        for (int run = 0; run < 3; run++) {
            if (run > 0) play(emu, 536);               // retry from the result page
            later(emu, lasts[run]);
            for (int k = 0; k < 5; k++) put(emu, player(emu), checkpoints, k);
            assertEquals(results[run], result(emu));
            if (run == 0) first = record(emu, 12);
        }
        assertTrue(first >= 60000);
        assertTrue(record(emu, 12) < first);
        assertEquals(record(emu, 12), emu.i("GameScreen.elapsed"));
    }

    /** Kind 9: one chaser at the start, one more at 30 s and 60 s; the run ends when busted and wins when it lasted longer. */
    @Test
    public void survivalReleasesChasersOverTimeAndTheLongerRunWins() throws Exception {
        Emu emu = toChallenges();
        play(emu, 533);
        assertTrue((Boolean) Emu.invoke(car(emu, "enemies2", 0), "hasTarget"));
        emu.frames(10);                                // the trail starts at the start
        put(emu, player(emu), route(emu, 156), 2);     // far from it: a released chaser comes in there
        emu.frames(10);
        for (int k = 1; k < 3; k++) assertFalse((Boolean) Emu.invoke(car(emu, "enemies2", k), "hasTarget"));
        for (int k = 1; k < 3; k++) {
            later(emu, 30000);
            Object chaser = car(emu, "enemies2", k);
            emu.waitFor("chaser " + k, 5000, () -> (Boolean) Emu.invoke(chaser, "hasTarget"));
            emu.frames(10);
            if (k == 1) assertFalse((Boolean) Emu.invoke(car(emu, "enemies2", 2), "hasTarget"));
        }
        int[] results = {12, 13};
        for (int run = 0; run < 2; run++) {
            if (run > 0) play(emu, 536);
            Object player = player(emu);
            for (String hits : new String[] {"firstCount", "secondCount", "thirdCount"}) Emu.setField(player, hits, 3);
            int px = (Integer) Emu.invoke(player, "centerX"), py = (Integer) Emu.invoke(player, "centerY");
            Object police = car(emu, "enemies2", 0);   // the tenth hit: busted
            emu.onDisplay(() -> Emu.invoke(police, "place", px, py + 3 * emu.i("MapController.map.tileH") * emu.i("MapController.tileScaleY"), 0, -256));
            assertEquals(results[run], result(emu));
        }
        assertTrue(record(emu, 13) >= 60000);
        assertTrue(emu.i("GameScreen.elapsed") < 60000);
    }

    /** Kind 10: three laps through the lap points; the record is the best lap, and a run without a better lap fails. */
    @Test
    public void lapTrialKeepsTheBestOfThreeLaps() throws Exception {
        Emu emu = toChallenges();
        play(emu, 23, 534);
        int[][] laps = {{50000, 40000, 45000}, {50000, 55000, 60000}};
        int[] results = {12, 13};
        for (int run = 0; run < 2; run++) {
            if (run > 0) play(emu, 536);
            int lapPoints = route(emu, 100);
            for (int lap = 0; lap < 3; lap++) {
                later(emu, laps[run][lap]);
                for (int k = 0; k < 8; k++) put(emu, player(emu), lapPoints, k);
            }
            assertEquals(results[run], result(emu));
            int record = record(emu, 14);
            assertTrue(String.valueOf(record), record >= 40000 && record < 45000);
        }
    }

    /** Kind 11 and its list: career progress opens the challenges, each stopped-cars entry won opens the next; a car
     *  that escapes, or stopping them slower than the record, fails. */
    @Test
    public void stoppedCarsOpenTheNextEntryButAnEscapeOrASlowerTimeFails() throws Exception {
        Emu emu = Emu.firstRun(false);
        emu.choose(22);
        emu.screen(22);
        assertEquals(Arrays.asList(500), items(emu));  // "Locked" only
        setLevel(emu, "levelData", 1, "cleared", true); // chapter A's action won: the stopped-cars list
        emu.key(Emu.SOFT_RIGHT);
        emu.choose(22);
        assertEquals(Arrays.asList(24, 25), items(emu));
        setLevel(emu, "levelData", 4, "cleared", true); // chapter A's level 1 won: the timed challenges
        emu.key(Emu.SOFT_RIGHT);
        emu.choose(22);
        assertEquals(Arrays.asList(532, 533, 23, 24, 25), items(emu));
        emu.choose(24);
        assertEquals(Arrays.asList(535), items(emu));
        setLevel(emu, "definitions", 0, "cleared", true); // 1 car won, in 1 s
        setLevel(emu, "definitions", 0, "savedScreen", 1000);
        emu.key(Emu.SOFT_RIGHT);
        emu.choose(24);
        assertEquals(Arrays.asList(535, 535), items(emu)); // 2 cars

        play(emu, 535);
        put(emu, car(emu, "enemies", 0), route(emu, 98), 0); // the car crosses the line: escaped
        assertEquals(13, result(emu));
        play(emu, 536);
        chase(emu, 60000);
        assertTrue(((Boolean) Emu.field(car(emu, "enemies", 0), "marked")));
        assertEquals(13, result(emu));
        assertEquals(1000, record(emu, 0));
    }
}
