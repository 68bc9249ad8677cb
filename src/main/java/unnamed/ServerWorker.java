/*
 * Runs the game's online features on background threads and handles multi-tap text entry for two
 * input fields. Each start method shows screen 52 and then launches a ServerWorker, whose task
 * number selects a branch of run(): nickname lookup, high-score list, recommendations,
 * registration, score submission or rating. Every request follows the same path: openConnection,
 * openRequest for the common binary header, a command string and its arguments, openResponse to
 * skip the reply header, and finally closeStreams. configure must set midlet before any request is
 * made. Results reach the UI only through static fields and GameCanvas.currentScreen.goTo. The
 * nickname is cached in record 1 of the "GAMEROOM" record store.
 */
package unnamed;

import com.ixtatec.game.FF42D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class ServerWorker extends Thread {
    private static final char[] KEY_MAP_SYMBOL;
    private static final char[] KEY_MAP_2;
    private static final char[] KEY_MAP_3;
    private static final char[] KEY_MAP_4;
    private static final char[] KEY_MAP_5;
    private static final char[] KEY_MAP_6;
    private static final char[] KEY_MAP_7;
    private static final char[] KEY_MAP_8;
    private static final char[] KEY_MAP_9;
    /**
     * Value sent by task 6. startRateGame sets it to the scale maximum minus the chosen value.
     */
    private static int rating;
    /**
     * Holds only the most recently started worker; each start method replaces it without waiting
     * for the previous one to finish.
     */
    private static Thread worker;
    /**
     * Stays 0 until initialize recognises the operator property, then becomes 1, 2 or 3. It
     * selects the rating scale, whether a registration code is sent, and which failure screen
     * follows a failed submit.
     */
    public static int transportVer;
    public static boolean transportProtocol;
    public static String userId;
    public static boolean nicknameSaved;
    public static String nickname;
    /**
     * Both buffers are capped at 10 characters by handleKey and cycleKey. Task 4 sends
     * secondaryInput as the name and, unless transportVer is 2, primaryInput as the code.
     */
    public static StringBuffer primaryInput;
    public static StringBuffer secondaryInput;
    public static boolean enabled;
    public static int pendingKey;
    /**
     * cycleKey sets this to 666 ms after the current Game.getGameClock(), the clock Definition
     * compares it with, whenever it enters a character in the secondary field.
     */
    public static int nextTime;
    /**
     * Position in the current key's character table, or -1 when no multi-tap cycle is running.
     */
    public static int keyIndex;
    /**
     * The key handled last; comparing it with the new key decides whether a cycle continues.
     */
    public static int lastAction;
    /**
     * True when the next multi-tap character is appended. False while repeated presses of the same
     * key replace the last character.
     */
    public static boolean appendMode;
    public static MapController scoreParser;
    public static int score;
    /**
     * Set when a retried submission fails. Tasks 2, 3 and 6 then resend retryScore before their
     * own request and stop if that resend fails again.
     */
    public static boolean retryPending;
    public static int confirmedScore;
    public static int retryScore;
    public static int highScore;
    public static boolean operatorKnown;
    public static int threshold;
    public static int maxLength;
    public static Vector recommendedGames;
    public static StringBuffer submitMessage;
    public static boolean initialized;
    public static StringBuffer registerMessage;
    private int task;
    public static MIDlet midlet;
    private static RecordStore recordStore;

    static {
        KEY_MAP_SYMBOL = new char[]{'_', '0'};
        KEY_MAP_2 = new char[]{'A', 'B', 'C', 'a', 'b', 'c', '2'};
        KEY_MAP_3 = new char[]{'D', 'E', 'F', 'd', 'e', 'f', '3'};
        KEY_MAP_4 = new char[]{'G', 'H', 'I', 'g', 'h', 'i', '4'};
        KEY_MAP_5 = new char[]{'J', 'K', 'L', 'j', 'k', 'l', '5'};
        KEY_MAP_6 = new char[]{'M', 'N', 'O', 'm', 'n', 'o', '6'};
        KEY_MAP_7 = new char[]{'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7'};
        KEY_MAP_8 = new char[]{'T', 'U', 'V', 't', 'u', 'v', '8'};
        KEY_MAP_9 = new char[]{'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'};
        userId = "";
        primaryInput = new StringBuffer(10);
        secondaryInput = new StringBuffer(10);
        enabled = true;
        pendingKey = -1;
        keyIndex = -1;
        lastAction = -1;
        appendMode = true;
        highScore = 0;
        operatorKnown = false;
        // Computed once at class load from GameCanvas values, so those values must already be set
        // at that point; for example, screenHeight 240 gives maxLength 160.
        threshold = 3 + Game.lineHeight;
        maxLength = 2 * Game.screenHeight / 3;
        initialized = false;
    }

    private ServerWorker(int task) {
        this.task = task;
    }

    /**
     * Applies GameCanvas.lastDigit to buffer only when it differs from GameCanvas.lastKeyCode.
     * Game.keyLeft (the LEFT action) deletes a character, key1 appends a plain '1', key0 and key2 to key9 go through
     * cycleKey with their character table, and any other key is ignored. lastAction records the
     * key so the next press can tell whether it continues the same cycle.
     */
    public static void handleKey(StringBuffer buffer) {
        int key = Game.lastDigit;
        if (key != Game.lastKeyCode) {
            // Deleting turns append mode back on, so the next letter starts a new character
            // instead of overwriting the one before it.
            if (key == Game.keyLeft) {
                // delete the last character
                if (buffer.length() > 0) {
                    buffer.setLength(buffer.length() - 1);
                    appendMode = true;
                    keyIndex = -1;
                }
                return;
            }

            int pressed;
            if (key == Game.key0) {
                // Pressing a different key from last time ends the running cycle. keyIndex returns
                // to -1 and append mode turns on, so cycleKey starts at the table's first entry
                // and adds a new character. The same check repeats for each key below.
                if (keyIndex != -1 && lastAction != Game.key0) {
                    appendMode = true;
                    keyIndex = -1;
                }

                cycleKey(KEY_MAP_SYMBOL, buffer);
                pressed = Game.key0;
            } else if (key == Game.key1) {
                // '1' has no multi-tap table, so it is appended directly, up to 10 characters. It
                // also ends any cycle by turning append mode on.
                if (buffer == primaryInput && buffer.length() < 10 || buffer == secondaryInput && buffer.length() < 10) {
                    buffer.append('1');
                }

                lastAction = Game.key1;
                appendMode = true;
                return;
            } else if (key == Game.key2) {
                if (keyIndex != -1 && lastAction != Game.key2) {
                    appendMode = true;
                    keyIndex = -1;
                }

                cycleKey(KEY_MAP_2, buffer);
                pressed = Game.key2;
            } else if (key == Game.key3) {
                if (keyIndex != -1 && lastAction != Game.key3) {
                    appendMode = true;
                    keyIndex = -1;
                }

                cycleKey(KEY_MAP_3, buffer);
                pressed = Game.key3;
            } else if (key == Game.key4) {
                if (keyIndex != -1 && lastAction != Game.key4) {
                    appendMode = true;
                    keyIndex = -1;
                }

                cycleKey(KEY_MAP_4, buffer);
                pressed = Game.key4;
            } else if (key == Game.key5) {
                if (keyIndex != -1 && lastAction != Game.key5) {
                    appendMode = true;
                    keyIndex = -1;
                }

                cycleKey(KEY_MAP_5, buffer);
                pressed = Game.key5;
            } else if (key == Game.key6) {
                if (keyIndex != -1 && lastAction != Game.key6) {
                    appendMode = true;
                    keyIndex = -1;
                }

                cycleKey(KEY_MAP_6, buffer);
                pressed = Game.key6;
            } else if (key == Game.key7) {
                if (keyIndex != -1 && lastAction != Game.key7) {
                    appendMode = true;
                    keyIndex = -1;
                }

                cycleKey(KEY_MAP_7, buffer);
                pressed = Game.key7;
            } else if (key == Game.key8) {
                if (keyIndex != -1 && lastAction != Game.key8) {
                    appendMode = true;
                    keyIndex = -1;
                }

                cycleKey(KEY_MAP_8, buffer);
                pressed = Game.key8;
            } else {
                // Keys outside 0 to 9, other than delete, return without touching lastAction.
                if (key != Game.key9) {
                    return;
                }

                if (keyIndex != -1 && lastAction != Game.key9) {
                    appendMode = true;
                    keyIndex = -1;
                }

                cycleKey(KEY_MAP_9, buffer);
                pressed = Game.key9;
            }

            lastAction = pressed;
        }
    }

    // Multi-tap entry: cycles through the key's characters; the primary field only takes the digit.
    private static void cycleKey(char[] keys, StringBuffer buffer) {
        // Advances and wraps the cycle. For KEY_MAP_2 starting from -1, successive presses give
        // 'A', 'B', 'C', 'a', 'b', 'c', '2', and the eighth press wraps back to 'A' at index 0.
        ++keyIndex;
        if (keyIndex >= keys.length) {
            keyIndex = 0;
        }

        // In a non-primary field the first press appends a character and clears appendMode.
        // Further presses of the same key then overwrite that last character in place.
        if (buffer != primaryInput) {
            if (appendMode) {
                if (buffer.length() < 10) {
                    buffer.append(keys[keyIndex]);
                }
            } else {
                buffer.setCharAt(secondaryInput.length() - 1, keys[keyIndex]);
            }

            nextTime = Game.getGameClock() + 666;
            appendMode = false;
        } else {
            // The primary field accepts only the table's last entry, for example '2' for KEY_MAP_2
            // or '0' for KEY_MAP_SYMBOL. keyIndex is reset so every press adds a new digit.
            if (primaryInput.length() < 10) {
                primaryInput.append(keys[keys.length - 1]);
            }

            keyIndex = -1;
        }
    }

    /**
     * Reads the cached nickname from record 1 of "GAMEROOM", opening the store without creating
     * it. On success it marks the nickname as saved and shows screen 47. On any failure, including
     * a missing store or record, it shows screen 52 and starts task 1 to fetch the nickname from
     * the server.
     */
    public static void loadNickname() {
        nicknameSaved = false;
        boolean loaded = false;
        DataInputStream stream = null;

        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("GAMEROOM", false);
            }

            if (recordStore != null) {
                byte[] record = recordStore.getRecord(1);
                try {
                    stream = new DataInputStream(new ByteArrayInputStream(record));
                    nickname = stream.readUTF();
                } finally {
                    stream.close();
                }

                // The store is closed and the field nulled after each use, so the next access
                // opens it again.
                recordStore.closeRecordStore();
                recordStore = null;
                System.gc();
                loaded = true;
            }
        } catch (Exception e) {
            loaded = false;
        }

        if (!loaded) {
            Game.currentScreen.goTo(52);
            worker = new ServerWorker(1);
            worker.start();
        } else {
            nicknameSaved = true;
            Game.currentScreen.goTo(47);
        }
    }

    /**
     * Writes nickname as a UTF string into record 1, replacing the record when the store already
     * has records and adding one otherwise. Errors are swallowed, and recordStore is reset to null
     * afterwards.
     */
    private static void saveNickname() {
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("GAMEROOM", true);
            }

            if (recordStore != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytes);
                output.writeUTF(nickname);
                output.flush();
                byte[] data = bytes.toByteArray();
                output.close();
                if (recordStore.getNumRecords() != 0) {
                    recordStore.setRecord(1, data, 0, data.length);
                } else {
                    recordStore.addRecord(data, 0, data.length);
                }
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }

        recordStore = null;
        System.gc();
    }

    /**
     * Writes the common request prefix and returns the open stream so the caller can append a
     * command name and its arguments. The order is: the int 90001, the value of the property named
     * by UNITYUSERTAG (or UNITYUSERID), the int from UNITYDEVICEID, the game id, userId, 0, then
     * requestType. A missing user or device property makes this throw, which the callers in run
     * and addHighScore catch.
     */
    public static DataOutputStream openRequest(HttpConnection connection, int requestType) throws IOException {
        connection.setRequestMethod("POST");
        String contentType;
        if ((contentType = midlet.getAppProperty("UNITYCONTENTTYPE")) != null) {
            contentType = contentType.trim();
            if ("NONE".equals(contentType)) {
                contentType = null;
            }
        } else {
            contentType = "*/*";
        }

        if (contentType != null) {
            connection.setRequestProperty("content-type", contentType);
        }

        connection.setRequestProperty("accept", "*/*");
        DataOutputStream request = new DataOutputStream(connection.openOutputStream());
        String userTag;
        if (midlet.getAppProperty("UNITYUSERTAG") != null) {
            userTag = midlet.getAppProperty("UNITYUSERTAG").trim();
        } else {
            userTag = "UNITYUSERID";
        }

        request.writeInt(90001);
        request.writeUTF(midlet.getAppProperty(userTag).trim());
        request.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
        // -1 stands in for a missing or unparsable UNITYGAMEID, so the header always carries this
        // int.
        int gameId = -1;

        try {
            String gameIdText;
            if ((gameIdText = midlet.getAppProperty("UNITYGAMEID")) != null) {
                gameId = Integer.parseInt(gameIdText.trim());
            }
        } catch (Exception e) {
            gameId = -1;
        }

        request.writeInt(gameId);
        request.writeUTF(userId);
        request.writeInt(0);
        request.writeInt(requestType);
        return request;
    }

    /**
     * Creates scoreParser once, then maps OPERATORCOMMUNITY to a transport: SPR gives version 1
     * without transportProtocol, CNG gives version 3 with it, and IPC gives version 2 with it.
     * configure is called with GameCanvas.midlet and GameCanvas.language only when a version was
     * chosen, so an unknown or missing operator leaves midlet and userId as they were.
     */
    public static void initialize(FF42D game) {
        if (!initialized) {
            scoreParser = new MapController();
            initialized = true;
        }

        String operator = game.getAppProperty("OPERATORCOMMUNITY");
        if (game.getAppProperty("OPERATORCOMMUNITY") != null) {
            operatorKnown = true;
            if (operator.equals("SPR")) {
                transportVer = 1;
                transportProtocol = false;
            }

            if (operator.equals("CNG")) {
                transportVer = 3;
                transportProtocol = true;
            }

            if (operator.equals("IPC")) {
                transportVer = 2;
                transportProtocol = true;
            }
        }

        if (transportVer != 0) {
            configure(Game.midlet, Game.language);
        }
    }

    /**
     * Runs on the task 5 worker. It sends the score from GameCanvas.getCheatScore and collects the
     * server's message in submitMessage. A status of 0 or more records confirmedScore, clears
     * retryPending, saves the game and shows 57. A failure shows 62 when transportVer is 1 and 58
     * otherwise.
     */
    private static synchronized void submitScore() {
        submitMessage = new StringBuffer();
        score = Game.getCheatScore();

        if (addHighScore(score, null, null, submitMessage) >= 0) {
            confirmedScore = score;
            retryPending = false;
            Game.instance.saveGame();
            Game.currentScreen.goTo(57);
        } else if (transportVer == 1) {
            Game.currentScreen.goTo(62);
        } else {
            Game.currentScreen.goTo(58);
        }
    }

    /**
     * Resends retryScore without collecting a message. On failure it resets GameCanvas.lastStage,
     * keeps retryPending set, shows the failure screen and returns false, so the calling task
     * skips its own request. On success it confirms retryScore and saves the game.
     */
    private static boolean retryPendingSubmit() {
        submitMessage = null;
        if (addHighScore(retryScore, null, null, null) < 0) {
            Game.lastStage = 0;
            retryPending = true;
            if (transportVer == 1) {
                Game.currentScreen.goTo(62);
            } else {
                Game.currentScreen.goTo(58);
            }

            return false;
        } else {
            confirmedScore = retryScore;
            retryPending = false;
            Game.instance.saveGame();
            return true;
        }
    }

    /**
     * Each branch handles one task number passed to the constructor, so only one branch matches
     * per worker. Branches report their outcome by moving GameCanvas.currentScreen.
     */
    public final void run() {
        if (task == 1) {
            StringBuffer result = new StringBuffer();
            int status = 0;
            HttpConnection connection = null;
            DataOutputStream request = null;
            DataInputStream response = null;
            try {
                connection = openConnection();
                request = openRequest(connection, 1);
                request.writeUTF("LookupUserProp");
                request.writeUTF("nickname");
                response = openResponse(connection);
                // A reply with a code other than 200 gives a null stream from openResponse, so
                // this read throws and status stays 0.
                status = response.readInt();
                result.append(response.readUTF());
            } catch (Exception e) {
                // the status read so far decides the next screen
            } finally {
                closeStreams(response, request, connection);
            }

            // A positive status means the reply string is the nickname, which is cached and leads
            // to 47. A status of 0, including any failure before the status was read, leads to 60.
            // -40 leads to 46, and any other negative value leaves the screen unchanged.
            if (status <= 0) {
                if (status != 0) {
                    if (status == -40) {
                        Game.currentScreen.goTo(46);
                    }
                } else {
                    Game.currentScreen.goTo(60);
                }
            } else {
                nicknameSaved = true;
                nickname = result.toString();
                saveNickname();
                Game.currentScreen.goTo(47);
            }
        }

        if (task == 2) {
            boolean proceed = true;
            if (retryPending) {
                proceed = retryPendingSubmit();
            }

            if (proceed) {
                boolean failed = false;
                try {
                    HttpConnection connection = null;
                    DataOutputStream request = null;
                    DataInputStream response = null;
                    MapController parser = scoreParser;
                    DataInputStream scores = null;
                    boolean requestFailed = false;
                    try {
                        connection = openConnection();
                        request = openRequest(connection, 1);
                        request.writeUTF("getHighScore");
                        // The arguments 0, 10 and "" follow the command name.
                        request.writeInt(0);
                        request.writeInt(10);
                        request.writeUTF("");
                        scores = openResponse(connection);
                        response = scores;
                        // A negative status closes the stream, and null is handed to the parser
                        // instead.
                        if (scores.readInt() < 0) {
                            scores.close();
                            scores = null;
                        }
                    } catch (Exception e) {
                        requestFailed = true;
                        scores = null;
                    } finally {
                        // the response stays open for the parser unless the request failed
                        closeStreams(requestFailed ? response : null, request, connection);
                    }

                    // parser.load receives either the still-open reply or null, and its return
                    // value becomes highScore. Any exception it throws leads to screen 51 instead
                    // of 44.
                    highScore = parser.load(scores);
                } catch (Exception e) {
                    failed = true;
                } finally {
                    Game.currentScreen.goTo(failed ? 51 : 44);
                }
            }
        }

        if (task == 3) {
            boolean proceed = true;
            if (retryPending) {
                proceed = retryPendingSubmit();
            }

            if (proceed) {
                HttpConnection connection = null;
                int count = 0;
                DataOutputStream request = null;
                DataInputStream response = null;
                boolean failed = false;
                try {
                    try {
                        connection = openConnection();
                        request = openRequest(connection, 1);
                        request.writeUTF("M7RecommendGame");
                        response = openResponse(connection);
                        int status = response.readInt();
                        // A positive status is kept as count and is followed by a size and that
                        // many UTF game names. A status of 0 or less leaves recommendedGames
                        // untouched and leads to 51.
                        if (status > 0) {
                            count = status;
                            int size = response.readInt();
                            recommendedGames = new Vector(size);

                            for (int index = 0; index < size; ++index) {
                                recommendedGames.addElement(response.readUTF());
                            }
                        }
                    } finally {
                        closeStreams(response, request, connection);
                    }
                } catch (Exception e) {
                    failed = true;
                } finally {
                    Game.currentScreen.goTo(!failed && count > 0 ? 59 : 51);
                }
            }
        }

        if (task == 4) {
            String code = null;
            // The registration code from primaryInput is sent only when transportVer is not 2;
            // with 2 the request carries the name alone.
            if (transportVer != 2) {
                code = primaryInput.toString();
            }

            DataInputStream response = null;
            registerMessage = new StringBuffer();
            String name = secondaryInput.toString();
            HttpConnection connection = null;
            int status = 0;
            DataOutputStream request = null;
            StringBuffer message = registerMessage;

            try {
                connection = openConnection();
                request = openRequest(connection, 1);
                request.writeUTF("REGISTERUSER");
                request.writeUTF(name);
                if (code != null) {
                    request.writeUTF(code);
                }

                response = openResponse(connection);
                status = response.readInt();
                message.append(response.readUTF());
            } catch (Exception e) {
                // the status read so far decides the next screen
            } finally {
                closeStreams(response, request, connection);
            }

            // A positive status saves secondaryInput as the nickname and shows 61. A negative
            // status shows 53. A status of 0, including a failed request, shows 54.
            nicknameSaved = false;
            if (status > 0) {
                nicknameSaved = true;
                nickname = secondaryInput.toString();
                saveNickname();
                Game.currentScreen.goTo(61);
            } else if (status != 0) {
                Game.currentScreen.goTo(53);
            } else {
                Game.currentScreen.goTo(54);
            }
        }

        if (task == 5) {
            submitScore();
        }

        if (task == 6) {
            boolean proceed = true;
            if (retryPending) {
                proceed = retryPendingSubmit();
            }

            if (proceed) {
                HttpConnection connection = null;
                DataInputStream response = null;
                DataOutputStream request = null;
                // Success means the server echoed the same value back. For rating 7, a reply of 7
                // shows 49; any other reply, or a failed request, shows 51.
                int value = rating;
                int status;

                try {
                    connection = openConnection();
                    request = openRequest(connection, 1);
                    request.writeUTF("RATEGAME");
                    request.writeInt(value);
                    response = openResponse(connection);
                    status = response.readInt();
                } catch (Exception e) {
                    status = 0;
                } finally {
                    closeStreams(response, request, connection);
                }

                Definition current;
                int next;
                if (status != rating) {
                    current = Game.currentScreen;
                    next = 51;
                } else {
                    current = Game.currentScreen;
                    next = 49;
                }

                current.goTo(next);
            }
        }
    }

    /**
     * Sends addHighScore with value and two empty strings, and returns the reply status, or -1 if
     * the request failed before the status was read. When message is non-null, the reply text is
     * appended to it.
     */
    public static int addHighScore(int value, String first, String second, StringBuffer message) {
        int result = -1;
        HttpConnection connection = null;
        DataInputStream response = null;
        DataOutputStream request = null;

        try {
            connection = openConnection();
            request = openRequest(connection, 1);
            request.writeUTF("addHighScore");
            request.writeInt(value);
            request.writeUTF("");
            request.writeUTF("");
            response = openResponse(connection);
            result = response.readInt();
            if (message != null) {
                message.append(response.readUTF());
            }
        } catch (Exception e) {
            // result keeps the status read so far, or -1
        } finally {
            closeStreams(response, request, connection);
        }

        return result;
    }

    /**
     * Closes output, then input, then the connection. It skips nulls and ignores IOException from
     * each, so one failed close does not stop the rest.
     */
    public static void closeStreams(DataInputStream input, DataOutputStream output, HttpConnection connection) {
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
        }

        if (input != null) {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }

    }

    /**
     * Returns null for any response code other than 200, including when getResponseCode throws.
     * For 200 it reads past a fixed reply header of a long, an int, a UTF string and an int, so
     * the caller's first read is the status int.
     */
    public static DataInputStream openResponse(HttpConnection connection) throws IOException {
        int responseCode;

        try {
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            responseCode = 0;
        }

        if (responseCode != 200) {
            return null;
        } else {
            DataInputStream response = connection.openDataInputStream();
            // skip the reply header
            try {
                response.readLong();
                response.readInt();
                response.readUTF();
                response.readInt();
            } catch (IOException e) {
                closeStreams(response, null, null);
                throw e;
            }
            return response;
        }
    }

    /**
     * Inverts the chosen value against the scale, which is 5 when transportVer is 2 and 10
     * otherwise. For example, value 2 gives rating 3 on the 5 scale and 8 on the 10 scale.
     */
    public static void startRateGame(int value) {
        int maxRating = transportVer == 2 ? 5 : 10;
        rating = maxRating - value;
        Game.currentScreen.goTo(52);
        worker = new ServerWorker(6);
        worker.start();
    }

    /**
     * The start methods share one pattern: show screen 52, then run the matching task on a new
     * worker without waiting for it to finish.
     */
    public static void startRecommendations() {
        Game.currentScreen.goTo(52);
        worker = new ServerWorker(3);
        worker.start();
    }

    public static void startHighScores() {
        Game.currentScreen.goTo(52);
        worker = new ServerWorker(2);
        worker.start();
    }

    public static void startRegistration() {
        Game.currentScreen.goTo(52);
        worker = new ServerWorker(4);
        worker.start();
    }

    public static void startSubmitScore() {
        Game.currentScreen.goTo(52);
        worker = new ServerWorker(5);
        worker.start();
    }

    /**
     * Opens the URL formed by joining the PCS-Game-Lobby-URI and PCS-Game-Main properties; no
     * separator is added between them.
     */
    public static void openLobby() {
        StringBuffer url;
        (url = new StringBuffer()).append(((MIDlet) Game.midlet).getAppProperty("PCS-Game-Lobby-URI"));
        url.append(((MIDlet) Game.midlet).getAppProperty("PCS-Game-Main"));
        Game.midlet.openUrl(url.toString());
    }

    /**
     * Sets the MIDlet whose properties every request reads, and the userId written into each
     * request header. initialize passes the language as userId.
     */
    public static void configure(MIDlet owner, String id) {
        midlet = owner;
        userId = id;
    }

    /**
     * The endpoint is the trimmed UNITYENTRYPOINT property of the configured midlet.
     */
    public static HttpConnection openConnection() throws IOException {
        return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
    }

    /**
     * Deleting the store makes the next loadNickname fail to open it and fall back to the server
     * lookup. Any error, such as a missing store, is ignored.
     */
    public static void clearSavedNickname() {
        try {
            RecordStore.deleteRecordStore("GAMEROOM");
        } catch (Throwable e) {
        }

    }
}
