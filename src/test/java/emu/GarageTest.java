package emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GarageTest {
    /** A fresh phone at the main menu with every level cleared ($2000, cheat 2274) and every car owned (cheat 6736). */
    private static Emu toCareer() throws Exception {
        Emu emu = Emu.firstRun(false);
        emu.type("#2274");
        emu.type("#6736");
        emu.choose(530);
        emu.screen(18);
        return emu;
    }

    /** Garage, car select: moves to the car and selects it (538), then back to the garage. */
    private static void selectCar(Emu emu, int car) throws Exception {
        emu.choose(527);
        emu.screen(35);
        emu.choose(540);
        emu.screen(36);
        for (int i = 0; i < car; i++) emu.key(Emu.RIGHT);
        assertEquals(car, ((int[]) emu.get("Game.slotId"))[emu.i("Definition.currentView.spriteId")]); // preview
        emu.key(Emu.SOFT_LEFT);
        emu.key(Emu.SOFT_RIGHT);
        emu.screen(35);
    }

    private static int previewPixel(Emu emu) {
        int[] rgb = new int[1];
        emu.call("Definition.bgSprites.image", "getRGB", rgb, 0, 1, 10, 10, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void paintedCarIsDrivenInTheNextLevelAndKeptInTheSave() throws Exception {
        Emu emu = toCareer();
        selectCar(emu, 1);
        assertEquals(1, emu.i("GameScreen.gameSpeed"));
        emu.choose(550);
        emu.screen(34);                                // first visit: the notice, then the paint shop
        emu.key(Emu.SOFT_LEFT);
        emu.screen(37);
        emu.key(Emu.RIGHT);
        emu.key(Emu.RIGHT);                            // paint 2 (bs_r.pal) on the preview
        assertEquals(0xe01010, previewPixel(emu));
        emu.key(Emu.SOFT_LEFT);
        emu.screen(38);
        emu.key(Emu.SOFT_LEFT);                        // pay: car 1's price
        emu.screen(37);
        assertEquals(2000 - 500, emu.i("GameScreen.bonusScore"));
        assertEquals(2, emu.i("GameScreen.originRow"));
        emu.key(Emu.SOFT_RIGHT);
        emu.screen(35);
        emu.key(Emu.SOFT_RIGHT);
        emu.screen(18);
        emu.choose(20);
        emu.screen(20);
        emu.key(Emu.SOFT_LEFT);                        // the first step: the race on la
        Emu game = emu;
        emu.waitFor("the level", 15000, () -> game.i("Game.state") == 4);
        int sprite = emu.i("Game.progress.player.spriteId");
        assertEquals(1, ((int[]) emu.get("Game.slotId"))[sprite]);
        assertEquals(2, ((int[]) emu.get("Game.slotArg"))[sprite]);
        int[] stats = (int[]) emu.call("Unit", "statTable", 1 + 6);   // car 1's stats row, race map
        assertEquals(stats[7], emu.i("Game.progress.player.maxHealth"));

        emu = Emu.start();                             // a restart reads ISOGAME
        assertEquals(1, emu.i("GameScreen.gameSpeed"));
        assertEquals(2, emu.i("GameScreen.originRow"));
        assertEquals(2, emu.i("Game.savedLevel"));
        assertEquals(1500, emu.i("GameScreen.bonusScore"));
        for (boolean owned : (boolean[]) emu.get("Definition.levelDone")) assertTrue(owned);
    }

    @Test
    public void paintShopRefusesWhenTheMoneyIsShort() throws Exception {
        Emu emu = toCareer();
        selectCar(emu, 3);                             // car 3: paint costs $6000, there are $2000
        emu.choose(550);
        emu.screen(34);
        emu.key(Emu.SOFT_LEFT);
        emu.screen(37);
        emu.key(Emu.SOFT_LEFT);
        emu.screen(39);                                // not enough money
        emu.key(Emu.SOFT_LEFT);
        emu.screen(37);
        assertEquals(2000, emu.i("GameScreen.bonusScore"));
        assertEquals(-1, emu.i("GameScreen.originRow"));
        emu.key(Emu.SOFT_RIGHT);
        emu.screen(35);
        emu.choose(550);                               // the notice came only once
        emu.screen(37);
    }
}
