package emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The win and loss rules of each level kind the career plays (GameScreen.update, anchor 11), through its own code. To
 * reach the deciding moment quickly a test places cars on map objects or sets the level's clock.
 */
public class CareerKindsTest {
    /** Nine hits taken: the next police contact is the tenth. */
    private static void nineHits(Emu emu) throws InterruptedException {
        emu.onDisplay(() -> {
            for (String tier : new String[] {"firstCount", "secondCount", "thirdCount"}) Emu.setField(Career.player(emu), tier, 3);
        });
    }

    private static boolean active(Object car) {
        return (Boolean) Emu.invoke(car, "hasTarget");
    }

    @Test
    public void kind0TheLineWinsAndTheTenthPoliceHitBustsTheCar() throws Exception {
        Emu emu = Career.chapterAllWon();
        emu.choose(526);                                   // chapter A's mission (row 10): drive to the line
        emu.screen(19);
        emu.key(Emu.SOFT_LEFT);
        Career.play(emu);
        assertEquals(10, emu.i("GameScreen.cursorIndex"));
        Career.put(emu, Career.player(emu), 60, 1);         // by a police trigger
        emu.waitFor("a police car", 10000, () -> active(Career.police(emu, 0)) || active(Career.police(emu, 1)));
        Object police = active(Career.police(emu, 0)) ? Career.police(emu, 0) : Career.police(emu, 1);
        nineHits(emu);
        Career.ram(emu, police);
        Career.ends(emu, 14, 84);                          // busted
        Career.retry(emu);

        Career.put(emu, Career.player(emu), 98, 0, 1);     // one tile short of the line
        emu.frames(3);
        assertEquals(11, Career.anchor(emu));
        Career.put(emu, Career.player(emu), 98, 0);
        Career.ends(emu, 12, 85);
    }

    @Test
    public void kind1RammingStopsTheFleeingCarAndItsEscapeLoses() throws Exception {
        Emu emu = Career.chapterAllWon();
        emu.choose(524);                                   // level 1 (row 8): the briefing, then the mission
        emu.screen(19);
        emu.key(Emu.SOFT_LEFT);
        Career.play(emu);
        assertEquals(8, emu.i("GameScreen.cursorIndex"));
        Career.put(emu, Career.enemy(emu, 0), 160, 11);     // the fleeing car at the end of its route, past the line
        Career.ends(emu, 13, 83);
        Career.retry(emu);

        Object car = Career.enemy(emu, 0);
        Career.ram(emu, car);
        Career.ram(emu, car);                              // within a second: one hit
        assertEquals(1, Career.i(car, "damage"));
        Thread.sleep(1100);
        emu.onDisplay(() -> Emu.setField(car, "damage", Career.i(car, "hitPoints") - 1));   // nineteen rams taken
        Career.ram(emu, car);
        Career.ends(emu, 12, 82);
        assertEquals(1, Career.i(car, "marked"));
    }

    @Test
    public void kind2ARaceIsWonFirstAndLostSecondAndTheFullMeterBringsThePolice() throws Exception {
        Emu emu = Career.chapterAllWon();
        Career.step(emu, 1);                               // row 2: a race on la
        assertEquals(2, emu.i("GameScreen.cursorIndex"));
        emu.press(Emu.UP);                                 // a trail for the police to come in on
        Thread.sleep(2000);
        assertFalse(active(Career.police(emu, 0)));
        emu.onDisplay(() -> emu.set("GameScreen.charge", 95));
        emu.key(Emu.FIRE);                                 // nitro fills the meter
        emu.waitFor("a police car", 10000, () -> active(Career.police(emu, 0)));
        emu.release(Emu.UP);
        assertEquals(100, emu.i("GameScreen.charge"));

        Career.laps(emu, Career.enemy(emu, 0));
        Career.laps(emu, Career.player(emu));
        Career.ends(emu, 13, 83);                          // second
        Career.retry(emu);
        int money = emu.i("GameScreen.bonusScore");
        Career.laps(emu, Career.player(emu));
        Career.ends(emu, 12, 82);
        assertEquals(money + 200, emu.i("GameScreen.bonusScore"));
    }

    @Test
    public void kind3SixRamsWinAndTheTimeLimitLoses() throws Exception {
        Emu emu = Career.chapterAllWon();
        Career.step(emu, 2);                               // row 3
        Career.clock(emu, 119500);
        Career.ends(emu, 13, 325);
        Career.retry(emu);

        int money = emu.i("GameScreen.bonusScore");
        Object target = Career.enemy(emu, 0);
        Career.ram(emu, target);
        assertEquals(1, Career.i(target, "damage"));
        assertEquals(11, Career.anchor(emu));
        Thread.sleep(1100);
        emu.onDisplay(() -> Emu.setField(target, "damage", 5));   // five rams taken
        Career.ram(emu, target);
        Career.ends(emu, 12, 86);
        assertEquals(money + 175, emu.i("GameScreen.bonusScore"));
    }

    @Test
    public void kind4SurvivingTheTimeWinsAndBeingBustedLoses() throws Exception {
        Emu emu = Career.chapterAllWon();
        Career.step(emu, 5);                               // row 6: a chaser for 80 s
        nineHits(emu);
        Career.ram(emu, Career.enemy(emu, 0));
        Career.ends(emu, 13, 83);
        Career.retry(emu);

        int money = emu.i("GameScreen.bonusScore");
        Career.clock(emu, 79000);
        emu.frames(5);
        assertEquals(11, Career.anchor(emu));
        Career.ends(emu, 12, 86);
        assertEquals(money + 1000, emu.i("GameScreen.bonusScore"));
    }

    @Test
    public void kind5CheckpointsTheFirstOrAllInOrderWinAndTheTimeLimitLoses() throws Exception {
        Emu emu = Career.chapterAllWon();
        emu.key(Emu.RIGHT);                                // chapter B, level 1 (row 15): the first checkpoint
        emu.screen(18);
        emu.choose(524);
        emu.screen(19);
        emu.key(Emu.SOFT_LEFT);
        Career.play(emu);
        assertEquals(15, emu.i("GameScreen.cursorIndex"));
        Career.put(emu, Career.player(emu), 125, 1);
        Career.clock(emu, 30500);
        Career.ends(emu, 13, 325);
        Career.retry(emu);
        Career.put(emu, Career.player(emu), 125, 0);
        Career.ends(emu, 12, 86);
        Career.leave(emu, 27);
        emu.key(Emu.SOFT_LEFT);
        emu.screen(18);

        emu.key(Emu.LEFT);                                 // chapter A, step 3 (row 4): all in order
        emu.screen(18);
        Career.step(emu, 3);
        assertEquals(4, emu.i("GameScreen.cursorIndex"));
        Career.put(emu, Career.player(emu), 125, 1);
        assertFalse(((boolean[]) Emu.field(Career.player(emu), "routeVisited"))[1]);
        for (int i = 0; i < 4; i++) Career.put(emu, Career.player(emu), 125, i);
        assertEquals(11, Career.anchor(emu));
        Career.put(emu, Career.player(emu), 125, 4);
        Career.ends(emu, 12, 86);
    }

    @Test
    public void kind6TheGoalWinsAndARivalThereFirstLoses() throws Exception {
        Emu emu = Career.chapterAllWon();
        Career.step(emu, 4);                               // row 5
        Career.put(emu, Career.enemy(emu, 0), 120, 0);
        Career.ends(emu, 13, 83);
        Career.retry(emu);
        Career.put(emu, Career.player(emu), 120, 0);
        Career.ends(emu, 12, 86);
    }
}
