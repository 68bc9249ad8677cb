/*
 * Checks the menu flows: options for language and sound, resets of records and progress, the help
 * pages and About, the catalog link and exit. Each test begins from a fresh phone through
 * Emu.firstRun. Several then call Emu.start again without wiping the record stores, so the saved
 * state of the earlier run must come back. The catalog test swaps the emulator's platform object
 * for a proxy, and restores it in a finally block.
 */
package emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class MenusTest {

    /** Sends the key that ends the MIDlet and waits until the emulator has dropped it (Emu.key would wait for frames). */
    private static boolean pressEndsMidlet(Emu emu, int key) throws Exception {
        // The key is posted with callSerially rather than Emu.key, because Emu.key waits for
        // frames that no longer run once the MIDlet has ended.
        Display.getDisplay(emu.midlet).callSerially(() -> emu.call("com.ixtatec.game.FF42D.engine", "keyPressed", key));
        // A null MIDlet context shows the emulator has dropped the MIDlet; the static destroyed
        // flag is still read through the loader Emu holds.
        emu.waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getMIDletContext(emu.midlet) == null);
        return emu.b("com.ixtatec.game.FF42D.destroyed");
    }

    private static int[] records(Emu emu) throws Exception {
        Object[] defs = (Object[]) emu.get("GameScreen.definitions");
        int[] r = new int[defs.length];
        for (int i = 0; i < defs.length; i++) {
            // getField finds only public fields, so savedScreen must be public on each definition
            // class.
            Field f = defs[i].getClass().getField("savedScreen");
            r[i] = f.getInt(defs[i]);
        }
        return r;
    }

    /** After a restart (no language page on a later run): through the splash and the sound prompt (no). */
    private static Emu restart() throws Exception {
        Emu emu = Emu.start();
        // A later run begins in state 7, the splash, instead of the language page of a first run.
        assertEquals(7, emu.i("Game.state"));
        emu.toMenu(false);
        return emu;
    }

    @Test
    public void optionsSoundAndLanguageLastAfterARestart() throws Exception {
        Emu emu = Emu.firstRun(false);
        emu.choose(2);
        emu.screen(2);
        emu.choose(11);
        emu.screen(11);
        for (int i = 0; i < 2; i++) emu.key(Emu.DOWN);
        emu.key(Emu.SOFT_LEFT);                        // Espanol: back to the options, now from ES.bin
        emu.screen(2);
        // String 31 is the options title, now looked up in the Spanish table.
        assertEquals("ES Options", emu.call("Game", "getString", 31));
        emu.choose(551);                               // sound on: the music plays
        assertTrue(emu.b("Game.musicPlayed"));
        assertNotNull(emu.get("Game.midiPlayer"));
        // FIRE toggles the highlighted sound item; the MIDI player is dropped when it goes off.
        emu.key(Emu.FIRE);                             // off: it stops
        assertNull(emu.get("Game.midiPlayer"));
        emu.key(Emu.FIRE);                             // and on again
        emu.key(Emu.SOFT_RIGHT);                       // back from the options saves
        emu.screen(0);

        // No freshPhone here, so the language and sound saved on leaving the options are read
        // back.
        emu = Emu.start();
        assertEquals("ES", emu.get("Game.language"));
        assertEquals("ES Options", emu.call("Game", "getString", 31));
        assertTrue(emu.b("Game.musicPlayed"));
    }

    @Test
    public void resetRecordsAndResetProgressAskFirstAndLastAfterARestart() throws Exception {
        Emu emu = Emu.firstRun(false);
        emu.type("#2274");                             // cheat: every level cleared (challenges open), money
        for (Object d : (Object[]) emu.get("GameScreen.definitions"))
            d.getClass().getField("savedScreen").setInt(d, 5000); // stand-in for played challenge records
        emu.choose(22);
        emu.choose(25);                                // records
        // SOFT_LEFT on the records item opens the confirmation screen 40.
        emu.key(Emu.SOFT_LEFT);
        emu.screen(40);
        emu.key(Emu.SOFT_RIGHT);                       // no
        emu.screen(25);
        assertEquals(5000, records(emu)[0]);
        emu.key(Emu.SOFT_LEFT);
        // The first SOFT_LEFT opens the confirmation again; the second answers yes.
        emu.key(Emu.SOFT_LEFT);                        // yes
        emu.screen(25);
        for (int r : records(emu)) assertEquals(0, r);

        emu = restart();
        for (int r : records(emu)) assertEquals(0, r);
        // The money from cheat 2274 survived the restart, so a later 0 can only come from the
        // reset.
        int money = emu.i("GameScreen.bonusScore");
        assertTrue(money > 0);
        emu.choose(2);
        emu.choose(14);
        emu.screen(14);
        emu.key(Emu.SOFT_RIGHT);                       // no: nothing reset
        emu.screen(2);
        assertEquals(money, emu.i("GameScreen.bonusScore"));
        emu.choose(14);
        emu.key(Emu.SOFT_LEFT);                        // yes
        emu.screen(0);
        assertEquals(0, emu.i("GameScreen.bonusScore"));

        // A third start shows the progress reset was saved, not only applied in memory.
        emu = Emu.start();
        assertEquals(0, emu.i("GameScreen.bonusScore"));
    }

    @Test
    public void helpPagesAndAboutWithNameVendorAndVersionFromTheJad() throws Exception {
        // The overridden MIDlet-Version in the JAD must appear on the About page.
        Emu emu = Emu.firstRun(false, "MIDlet-Version", "2.7.1");
        emu.choose(3);
        emu.screen(3);
        for (int page : new int[] {15, 7, 8, 9}) {
            emu.choose(page);
            emu.screen(page);
            if (page == 8) {
                String about = String.join("", (String[]) emu.get("Game.currentScreen.lines"));
                assertEquals("FF42D\nixtatec\n2.7.1\nAbout this game", about);
            }
            emu.key(Emu.SOFT_LEFT);                    // OK: back to the help list
            emu.screen(3);
        }
        emu.key(Emu.SOFT_RIGHT);
        emu.screen(0);
    }

    @Test
    public void moreGamesOnlyWithTheCatalogUrlOpensItAndExitsWhenThePlatformAsks() throws Exception {
        // A null value drops the catalog URL property, and no main menu item may then carry value
        // 12.
        Emu emu = Emu.firstRun(false, "UNITYGAMECATALOGURL", null);
        for (int i = 0; i < (Integer) emu.call("Game.currentScreen", "itemCount", -1); i++)
            assertFalse(((Integer) emu.call("Game.currentScreen", "cellValue", -1, i)) == 12);

        emu = Emu.firstRun(false);
        emu.choose(12);
        emu.screen(12);
        emu.key(Emu.SOFT_RIGHT);                       // no
        emu.screen(0);
        emu.choose(12);
        emu.key(Emu.SOFT_LEFT);                        // yes: the platform is asked; this one lets the game run on
        emu.screen(0);
        // The default platform reports the URL it opens through the messages Emu collects.
        emu.waitFor("the URL request", 5000, () -> String.valueOf(Emu.messages).contains("http://127.0.0.1:8642/catalog"));

        MicroEmulator platform = MIDletBridge.getMicroEmulator();
        // The proxy answers platformRequest with true, meaning the MIDlet must close first, and
        // forwards every other call to the real platform.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (p, m, a) ->
                        m.getName().equals("platformRequest") ? Boolean.TRUE : m.invoke(platform, a)));
        try {
            emu.choose(12);
            assertTrue(pressEndsMidlet(emu, Emu.SOFT_LEFT));  // a platform that must close the MIDlet first: it ends
        } finally {
            MIDletBridge.setMicroEmulator(platform);
        }
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Emu emu = Emu.firstRun(false);
        emu.choose(6);
        emu.screen(6);
        emu.key(Emu.SOFT_RIGHT);                       // no
        emu.screen(0);
        emu.choose(6);
        assertTrue(pressEndsMidlet(emu, Emu.SOFT_LEFT));
        // After exit the game is left in state 6.
        assertEquals(6, emu.i("Game.state"));
    }
}
