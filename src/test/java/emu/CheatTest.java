package emu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CheatTest {

    /** Quick play up to the running race. */
    private static void toRace(Emu emu) throws Exception {
        emu.choose(531);
        emu.waitFor("press a key", 15000, () -> emu.i("Game.state") == 4);
        emu.key(Emu.SOFT_LEFT);
        emu.key(Emu.SOFT_LEFT);                        // the briefing text
        emu.waitFor("the race", 15000, () -> emu.i("GameScreen.anchor") == 11);
    }

    private static boolean gameroomStored() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        return stores != null && Arrays.asList(stores).contains("GAMEROOM");
    }

    /** Canvas codes, in the menu, act once per entry: money, online score, unlocked cars, the saved nickname. */
    @Test
    public void canvasCodesActOncePerEntry() throws Exception {
        Emu emu = Emu.firstRun(false);
        emu.type("#2277");
        assertEquals(1000, emu.i("GameScreen.bonusScore"));
        emu.type("#7668");
        emu.type("#7668");                             // the same code again acts again
        assertEquals(2000, emu.i("Game.cheatScore"));
        emu.type("#6736");
        assertTrue(emu.b("Definition.finished"));
        assertArrayEquals(new boolean[] {true, true, true, true}, (boolean[]) emu.get("Definition.levelDone"));

        emu.set("ServerWorker.nickname", "ACE");       // a nickname the community has saved
        emu.call("ServerWorker", "saveNickname");
        assertTrue(gameroomStored());
        emu.type("#9473");
        assertFalse(gameroomStored());
    }

    /** In a race: 3384 loses it; the retry starts clean and 9464 wins it. */
    @Test
    public void levelCodesLoseAndWinTheRunningRace() throws Exception {
        Emu emu = Emu.firstRun(false);
        toRace(emu);
        emu.type("#3384");
        emu.waitFor("lost", 5000, () -> emu.i("GameScreen.anchor") == 13);
        emu.key(Emu.SOFT_RIGHT);                       // retry
        emu.waitFor("the race again", 15000, () -> emu.i("GameScreen.anchor") == 11);
        emu.frames(20);
        assertEquals(11, emu.i("GameScreen.anchor"));
        emu.type("#9464");
        emu.waitFor("won", 5000, () -> emu.i("GameScreen.anchor") == 12);
    }

    /** CheatsOn N: the codes do nothing, but 2005 still toggles the frame rate display. */
    @Test
    public void cheatsOffLeavesOnlyTheFrameRate() throws Exception {
        Emu emu = Emu.firstRun(false, "CheatsOn", "N");
        emu.type("#2277");
        assertEquals(0, emu.i("GameScreen.bonusScore"));
        toRace(emu);
        emu.type("#2005");                             // (digit 5 selects in the menus)
        assertTrue(emu.b("Game.cheatFlag"));
        emu.type("#9464");
        emu.frames(20);
        assertEquals(11, emu.i("GameScreen.anchor"));
        emu.type("#2005");
        assertFalse(emu.b("Game.cheatFlag"));
    }
}
