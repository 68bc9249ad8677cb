package emu;

import static org.junit.Assert.assertEquals;

/** Shared steps of the career tests: menus as a user goes through them, and a few placements on the map. */
final class Career {
    private Career() {
    }

    /** Main menu, cheat 2274 (every career row won, the last chapter's price in $), career: chapter A (screen 18). */
    static Emu chapterAllWon() throws Exception {
        Emu emu = Emu.firstRun(false);
        emu.type("#2274");
        emu.choose(530);
        emu.screen(18);
        return emu;
    }

    /** From screen 18 at 100 %: the step list (20), the k-th step. */
    static void step(Emu emu, int k) throws Exception {
        emu.choose(20);
        emu.screen(20);
        for (int i = 1; i < k; i++) emu.key(Emu.DOWN);
        emu.key(Emu.SOFT_LEFT);
        play(emu);
    }

    /** Waits for the level, then the keys a user presses: "press a key", the briefing text; returns once it runs. */
    static void play(Emu emu) throws Exception {
        emu.waitFor("the level loaded", 20000, () -> emu.i("Game.state") == 4 || emu.i("Game.state") == 0);
        if (emu.i("Game.state") == 4) emu.key(Emu.SOFT_LEFT);
        emu.waitFor("the level started", 10000, () -> anchor(emu) == 9 || anchor(emu) == 10 || anchor(emu) == 11);
        if (anchor(emu) == 9) emu.key(Emu.SOFT_LEFT);
        emu.waitFor("the countdown", 10000, () -> anchor(emu) == 11);
    }

    static int anchor(Emu emu) {
        return emu.i("GameScreen.anchor");
    }

    /** Waits for the end of the level (anchor 12 won, 13 lost, 14 busted) and checks its banner text. */
    static void ends(Emu emu, int anchor, int textId) throws Exception {
        emu.waitFor("the end " + anchor, 10000, () -> anchor(emu) >= 12 && anchor(emu) <= 14);
        assertEquals(anchor, anchor(emu));
        assertEquals(emu.call("Game", "getString", textId), ((String[]) emu.get("Game.bannerLines"))[0]);
    }

    /** After the end: the left soft key leaves the level for its result screen. */
    static void leave(Emu emu, int screen) throws Exception {
        emu.key(Emu.SOFT_LEFT);
        emu.screen(screen);
    }

    /** After a loss: the right soft key replays the level. */
    static void retry(Emu emu) throws Exception {
        emu.key(Emu.SOFT_RIGHT);
        emu.waitFor("the replay", 10000, () -> anchor(emu) == 11);
    }

    static Object player(Emu emu) {
        return emu.get("Game.progress.player");
    }

    static Object enemy(Emu emu, int i) {
        return ((Object[]) emu.get("Game.progress.enemies"))[i];
    }

    static Object police(Emu emu, int i) {
        return ((Object[]) emu.get("Game.progress.enemies2"))[i];
    }

    /** Places a car on point `point` of the map object of type `type`, facing north, between two frames. */
    static void put(Emu emu, Object unit, int type, int point) throws Exception {
        put(emu, unit, type, point, 0);
    }

    /** The same, `tilesSouth` map tiles south of the point. */
    static void put(Emu emu, Object unit, int type, int point, int tilesSouth) throws Exception {
        emu.onDisplay(() -> {
            int tile = emu.i("MapController.map.tileH") * emu.i("MapController.tileScaleY");
            int object = ((Number) emu.call("MapController", "findRoute", type)).intValue();
            int x = ((Number) emu.call("MapController", "pointToMapX", object, point)).intValue();
            int y = ((Number) emu.call("MapController", "pointToMapY", object, point)).intValue() + tilesSouth * tile;
            Emu.invoke(unit, "place", x, y, 0, -256);
        });
        emu.frames(2);
    }

    /** Places the player's car just behind `other`, nose to its tail, so that the next frame they touch. */
    static void ram(Emu emu, Object other) throws Exception {
        emu.onDisplay(() -> {
            int x = (Integer) Emu.field(other, "centerX");
            int y = (Integer) Emu.field(other, "centerY");
            Emu.invoke(player(emu), "place", x, y + 0xc000, 0, -256);
        });
        emu.frames(2);
    }

    /** Sets the level's clock: the level started `ms` ago. */
    static void clock(Emu emu, int ms) throws InterruptedException {
        emu.onDisplay(() -> emu.set("GameScreen.startTime", (int) (long) (Long) emu.get("Game.gameClock") - ms));
    }

    /** Takes a car through the points of lap route 100 in order, three times. */
    static void laps(Emu emu, Object unit) throws Exception {
        for (int lap = 0; lap < 3; lap++) {
            for (int i = 0; i < 8; i++) put(emu, unit, 100, i);
        }
    }

    static boolean cleared(Emu emu, int level) {
        return (Boolean) Emu.field(((Object[]) emu.get("GameScreen.levelData"))[level], "cleared");
    }

    static int i(Object o, String name) {
        Object v = Emu.field(o, name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }
}
