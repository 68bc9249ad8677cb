/*
 * Drives the game's online community against a local ScoreServer. start() wipes the emulator's
 * record stores, starts a server on a free port and launches the game with application properties
 * aimed at it, then presses FIRE until the sound prompt (screen 1). phone() posts requests in the
 * same wire layout the game uses, so nicknames, scores and ratings can be seeded before the game
 * asks for them. Each test walks screens by id and checks ServerWorker's fields against the
 * server's in-memory tables; each start() builds a new server with empty tables, and exit()
 * destroys the MIDlet after every test.
 */
package emu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import stubs.ScoreServer;

/** The community (OPERATORCOMMUNITY SPR) through ServerWorker against the stand-in score server. */
public class OnlineTest {
    /**
     * Kept so phone() and a restarted server in the resend test reach the same address the game
     * was given.
     */
    private int port;
    private Emu emu;

    /** A fresh stand-in and a first run of the game (no record stores), up to the sound prompt (screen 1). */
    private void start() throws Exception {
        // Sorting the walk in reverse puts children before their directories, so each directory is
        // already empty when it is deleted; no nickname or setting survives from an earlier test.
        if (Emu.home() != null) {
            File stores = new File(Emu.home(), ".microemulator");
            if (stores.exists()) Files.walk(stores.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        // Port 0 lets the system pick a free port; start returns the one actually bound.
        port = ScoreServer.start(0);
        // Key/value pairs: the entry point's path matches the one phone() posts to, u1 is the user
        // the server keys nicknames and scores by, and 42 is the game id its tables are split on.
        emu = Emu.start("OPERATORCOMMUNITY", "SPR", "UNITYENTRYPOINT", "http://127.0.0.1:" + port + "/community",
                "UNITYUSERID", "u1", "UNITYDEVICEID", "1", "UNITYGAMEID", "42");
        // Bounded at 50 presses so the loop ends even if state 1 never comes; the screen check
        // below then reports it.
        for (int k = 0; k < 50 && emu.i("Game.state") != 1; k++) emu.key(Emu.FIRE);   // skip the splashes
        emu.screen(1);
    }

    @After
    public void exit() throws Exception {
        if (emu != null) MIDletBridge.getMIDletAccess(emu.midlet).destroyApp(true);
    }

    /** Another phone's request in ServerWorker's layout (user on game id), sent straight to the stand-in. */
    private void phone(String user, int game, String command, Object... args) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/community").openConnection();
        c.setDoOutput(true);
        try (DataOutputStream out = new DataOutputStream(c.getOutputStream())) {
            out.writeInt(90001);
            out.writeUTF(user);
            out.writeInt(2);
            out.writeInt(game);
            out.writeUTF("EN");
            out.writeInt(0);
            out.writeInt(1);
            out.writeUTF(command);
            for (Object a : args) if (a instanceof Integer) out.writeInt((Integer) a); else out.writeUTF((String) a);
        }
        // The server answers 400 for an unknown command or a short body, so a wrong argument list
        // fails here.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** u1 registered AB earlier: the sound prompt's nickname lookup finds it (47), continue to the community. */
    private void community() throws Exception {
        // With AB already on file, LookupUserProp returns 1, so the game opens screen 47 instead
        // of 46.
        phone("u1", 42, "REGISTERUSER", "AB", "");
        emu.key(Emu.SOFT_RIGHT);
        emu.screen(47);
        emu.choose(553);
        emu.screen(0);
        emu.choose(43);
        emu.screen(43);
    }

    /** Quick play, then pause and quit: the race hands back to the menu (state 5). */
    private void raceAndQuit() throws Exception {
        emu.choose(531);
        emu.waitFor("the press-a-key page", 20000, () -> emu.i("Game.state") == 4);
        emu.key(Emu.SOFT_LEFT);
        emu.waitFor("the race", 5000, () -> emu.i("Game.state") == 0);
        // Up to five presses, because the first may be taken by the briefing before the pause menu
        // opens.
        for (int k = 0; k < 5 && emu.i("Game.state") == 0; k++) emu.key(Emu.SOFT_LEFT);
        emu.screen(4);
        emu.choose(548);
        emu.screen(10);
        emu.key(Emu.SOFT_LEFT);
    }

    private String[] lines() {
        return (String[]) emu.get("Game.currentScreen.lines");
    }

    @Test
    public void registersTheNicknameTypedOnTheKeypad() throws Exception {
        start();
        emu.key(Emu.SOFT_RIGHT);
        emu.screen(46);                  // the stand-in has no nickname for u1 (-40)
        emu.choose(45);
        // Multi-tap: the LEFT deletes the first A, the next '2' gives A again, and after the
        // 700-tick pause "22" starts a new letter and cycles it to B, giving "AB".
        emu.key('2');
        emu.key(Emu.LEFT);               // deleted: the next '2' starts again at 'A'
        emu.key('2');
        int pressed = emu.i("Game.gameClock");
        emu.waitFor("a multi-tap pause", 5000, () -> emu.i("Game.gameClock") > pressed + 700);
        emu.type("22");                  // after the pause '2' starts a new letter
        emu.key(Emu.DOWN);               // the code field takes digits
        emu.type("12");
        assertEquals("AB/12", emu.get("ServerWorker.secondaryInput") + "/" + emu.get("ServerWorker.primaryInput"));
        emu.key(Emu.SOFT_LEFT);
        emu.screen(61);
        assertEquals("Welcome, AB", lines()[0]);
        emu.key(Emu.SOFT_LEFT);
        emu.screen(0);
        emu.choose(43);                  // the community is in the main menu now
        emu.screen(43);
    }

    @Test
    public void refusesANameTakenByAnotherPlayer() throws Exception {
        start();
        // The server compares names ignoring case, so u2 owning A makes u1's A fail with status
        // -1.
        phone("u2", 42, "REGISTERUSER", "A", "");
        emu.key(Emu.SOFT_RIGHT);
        emu.screen(46);
        emu.choose(45);
        emu.key('2');
        emu.key(Emu.SOFT_LEFT);
        emu.screen(53);
        assertEquals("Name A is taken", lines()[0]);
        assertFalse(emu.b("ServerWorker.nicknameSaved"));
        emu.key(Emu.SOFT_LEFT);
        emu.screen(45);                  // try another name
    }

    @Test
    public void submitsTheScoreWhenARaceEnds() throws Exception {
        start();
        community();
        emu.key(Emu.SOFT_RIGHT);
        emu.screen(0);
        emu.type("#7668");
        raceAndQuit();
        emu.screen(57);
        assertEquals(1000, emu.i("ServerWorker.confirmedScore"));
        emu.key(Emu.SOFT_LEFT);
        emu.screen(0);
    }

    @Test
    public void listsTheTopTenWithThePlayersRank() throws Exception {
        start();
        // The server ranks by best score descending: u2 2500, u1 1000, u3 500, so u1 is 2nd; u3
        // has no nickname, so its userId is listed.
        phone("u2", 42, "REGISTERUSER", "Zed", "");
        phone("u2", 42, "addHighScore", 2500, "", "");
        phone("u1", 42, "addHighScore", 1000, "", "");
        phone("u3", 42, "addHighScore", 500, "", "");
        community();
        emu.choose(557);
        emu.screen(44);
        assertEquals("Your rank: 2", lines()[0]);
        // Three players in the game's table.
        assertEquals(3, emu.i("ServerWorker.highScore"));
        assertArrayEquals(new String[] {"Zed", "AB", "u3"}, Arrays.copyOf((String[]) emu.get("ServerWorker.scoreParser.entryNames"), 3));
        assertArrayEquals(new int[] {2500, 1000, 500}, Arrays.copyOf((int[]) emu.get("ServerWorker.scoreParser.entryFlags"), 3));
    }

    @Test
    public void ratesTheGame() throws Exception {
        start();
        community();
        emu.choose(564);
        emu.screen(55);
        emu.key(Emu.DOWN);
        emu.key(Emu.DOWN);
        emu.key(Emu.SOFT_LEFT);          // the third of ten: rating 8, which the stand-in echoes
        emu.screen(49);
    }

    @Test
    public void recommendsTheGamesOthersPlay() throws Exception {
        start();
        // Rating game 7 puts it in the server's ratings; game 42's recommendation lists every
        // other id seen, with the average 9/1 shown as 9.0.
        phone("u2", 7, "RATEGAME", 9);
        community();
        emu.choose(559);
        emu.screen(59);
        assertTrue(String.join("", lines()), String.join("", lines()).contains("game 7 (9.0)"));
    }

    @Test
    public void resendsAScoreKeptForLater() throws Exception {
        start();
        community();
        emu.key(Emu.SOFT_RIGHT);
        emu.screen(0);
        emu.type("#7668");
        // With the server down the submit fails, so the game offers screen 62.
        ScoreServer.stop(port);
        raceAndQuit();
        emu.screen(62);                  // the submit failed
        emu.key(Emu.SOFT_LEFT);          // 563: later
        emu.screen(0);
        assertTrue(emu.b("ServerWorker.retryPending"));
        // The restarted server has empty tables, so the resent 1000 is the only score and u1 ranks
        // 1.
        ScoreServer.start(port);
        emu.choose(43);
        emu.choose(557);                 // the kept score goes first, then the list
        emu.screen(44);
        assertFalse(emu.b("ServerWorker.retryPending"));
        assertEquals(1000, emu.i("ServerWorker.confirmedScore"));
        assertEquals("Your rank: 1", lines()[0]);
    }
}
