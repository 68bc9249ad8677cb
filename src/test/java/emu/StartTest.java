package emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /** First run (no ISOGAME, no OPERATORCOMMUNITY): loader, language page, splash, sound prompt, main menu. */
    @Test
    public void firstRunAsksTheLanguageThenShowsSplashSoundPromptAndMenu() throws Exception {
        Emu.freshPhone();
        Emu emu = Emu.start();
        assertNotNull(emu.get("Game.font"));
        assertEquals(100, emu.i("Game.loadProgress"));
        emu.screen(11);
        emu.key(Emu.DOWN);
        emu.key(Emu.SOFT_LEFT);                       // Deutsch
        assertEquals("DE", emu.get("Game.language"));
        assertEquals("DE Options", emu.call("Game", "getString", 31));
        assertEquals(7, emu.i("Game.state"));
        for (int i = 0; i < 3; i++) emu.key(Emu.FIRE); // any key skips a splash picture
        emu.screen(1);
        emu.key(Emu.SOFT_LEFT);                       // sound: yes
        emu.screen(0);
        assertTrue(emu.b("Game.musicPlayed"));
        assertNotNull(emu.get("Game.midiPlayer"));
    }

    /** A later run restores language and sound from ISOGAME; the sound prompt answers with it by itself after 10 s. */
    @Test
    public void laterRunRestoresLanguageAndSoundAndThePromptAnswersItself() throws Exception {
        Emu.freshPhone();
        Emu emu = Emu.start();
        emu.screen(11);
        for (int i = 0; i < 4; i++) emu.key(Emu.DOWN);
        emu.key(Emu.SOFT_LEFT);                       // Italiano
        for (int i = 0; i < 3; i++) emu.key(Emu.FIRE);
        emu.screen(1);
        emu.key(Emu.SOFT_LEFT);                       // sound: yes
        emu.screen(0);

        emu = Emu.start();                            // restart
        assertEquals(7, emu.i("Game.state"));         // no language page: straight to the splash
        assertEquals("IT", emu.get("Game.language"));
        assertEquals("IT Options", emu.call("Game", "getString", 31));
        assertTrue(emu.b("Game.musicPlayed"));
        for (int i = 0; i < 3; i++) emu.key(Emu.FIRE);
        emu.screen(1);
        int asked = emu.i("Game.currentScreen.lastTick");
        assertEquals(null, emu.get("Game.midiPlayer"));
        emu.screen(0);                                // no key: the prompt answers with the saved choice
        assertTrue(emu.i("Game.gameClock") - asked > 10000);
        assertNotNull(emu.get("Game.midiPlayer"));
    }
}
