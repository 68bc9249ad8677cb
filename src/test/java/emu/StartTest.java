package emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletCreatesTheCanvasAndItsLoaderRuns() throws Exception {
        Emu emu = Emu.start();
        assertNotNull(emu.get("Game.instance"));
        // the loader (state 8) has read texts and font, and a first run opens the language page
        assertNotNull(emu.get("Game.font"));
        emu.screen(11);
    }
}
