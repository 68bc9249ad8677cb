/*
 * Each start method shows menu command 52 and launches a ScoreClient thread whose run() makes one
 * HTTP request chosen by taskType, then reports through Game.menu.selectCommand and static fields.
 * Every request opens with openEntryConnection, writes a shared header via openPostStream, adds a
 * command name and arguments, skips the reply header with openResponseStream and ends with
 * closeQuietly. initOperator runs first: when a mode matches it calls setup, which supplies the
 * MIDlet whose properties give the URL and header values. The nickname persists in a record store,
 * and onKeyPressed edits the name and code fields by multi-tap.
 */
package unnamed;

import com.ixtatec.launcher.FF42D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Operator game-community client: registers the player, submits and loads high scores,
// rates the game and fetches recommended games over the operator's HTTP entry point.
// Requests run on a worker thread; the registered nickname is kept in a record store.
public final class ScoreClient extends Thread {

    /**
     * Chooses the request run() makes: 1 nickname lookup, 2 high-score list, 3 recommended games,
     * 4 registration, 5 score submission, 6 rating; fixed by the constructor.
     */
    private int taskType;

    public static MIDlet midlet;
    /**
     * Sent as a string in every request header by openPostStream; stays empty unless setup is
     * called.
     */
    public static String userName = "";
    /**
     * Set true by initOperator for operator modes 2 and 3 and false for mode 1.
     */
    public static boolean useAltProtocol = false;
    /**
     * 0 until initOperator matches the OPERATORCOMMUNITY property; mode 2 drops the code from
     * registration and rates on a 5-point scale, and mode 1 shows 62 instead of 58 when a score is
     * refused.
     */
    public static int operatorMode = 0;

    /**
     * Set by a positive lookup or registration reply, or by restoreGame finding a stored nickname;
     * registration clears it before judging its reply.
     */
    public static boolean registered = false;
    public static String nickname = null;
    /**
     * Opened on demand by saveGame and restoreGame and set back to null after each, so no handle
     * stays open between calls.
     */
    private static RecordStore db = null;
    /**
     * Multi-tap buffers filled by onKeyPressed; key handling caps each at 10 characters, and
     * codeInput only ever receives digits.
     */
    public static StringBuffer codeInput = new StringBuffer(10);
    public static StringBuffer nameInput = new StringBuffer(10);
    public static boolean enabled = true;
    public static int pendingKey = -1;
    /**
     * Set to 666 past Game.currentTime() each time a multi-tap letter is placed in the name field.
     */
    public static int nextTick;
    /**
     * Position in the current key's character set; -1 means the next press starts from the first
     * character.
     */
    public static int charIndex = -1;
    public static int lastKeyCode = -1;
    /**
     * When true the next letter is appended; when false it replaces the last character, which is
     * how repeated presses of one key cycle its letters.
     */
    public static boolean resetInput = true;
    // Multi-tap character sets for keys 0 and 2-9
    private static final char[] tapUnderscoreZero = new char[] { '_', '0' };
    private static final char[] tapKeyTwo = new char[] { 'A', 'B', 'C', 'a', 'b', 'c', '2' };
    private static final char[] tapKeyThree = new char[] { 'D', 'E', 'F', 'd', 'e', 'f', '3' };
    private static final char[] tapKeyFour = new char[] { 'G', 'H', 'I', 'g', 'h', 'i', '4' };
    private static final char[] tapKeyFive = new char[] { 'J', 'K', 'L', 'j', 'k', 'l', '5' };
    private static final char[] tapKeySix = new char[] { 'M', 'N', 'O', 'm', 'n', 'o', '6' };
    private static final char[] tapKeySeven = new char[] { 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7' };
    private static final char[] tapKeyEight = new char[] { 'T', 'U', 'V', 't', 'u', 'v', '8' };
    private static final char[] tapKeyNine = new char[] { 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9' };

    /**
     * Created by initOperator; task 2 hands it the reply stream, and its readFrameSet result
     * becomes highScore.
     */
    public static Sprite highScores = null;
    public static int sessionId;
    /**
     * While true, tasks 2, 3 and 6 first resend pendingId through reconnectSession and skip their
     * own request if that fails; only reconnectSession sets it, and success there or in
     * submitScore clears it.
     */
    public static boolean reconnectPending = false;
    /**
     * reconnectSession resends pendingId and copies it here on success; submitScore also stores
     * each accepted score here.
     */
    public static int confirmedId = 0;
    public static int pendingId = 0;
    public static int highScore = 0;
    public static boolean operatorSet = false;
    /**
     * Both are computed once when the class is initialised, so the Game values they read must
     * already be set; with totalEntries 10, entryThreshold is 20 / 3 = 6.
     */
    public static int entryLimit = 3 + Game.extraEntries;
    public static int entryThreshold = Game.totalEntries * 2 / 3;
    /**
     * Replaced by task 3 only on a positive reply; otherwise the previous list, or null, remains.
     */
    public static Vector recommendedGames = null;
    /**
     * Collects the reply text in submitScore; reconnectSession sets it to null.
     */
    public static StringBuffer nameReply = null;
    public static StringBuffer registerReply = null;
    /**
     * Each start method overwrites this with a new thread without waiting for the previous one.
     */
    private static Thread worker = null;
    /**
     * Computed by startRateGame; task 6 sends it and treats the request as accepted only when the
     * server returns the same number.
     */
    private static int ratingValue;

    /**
     * Only the start methods and restoreGame create instances, each for one task.
     */
    private ScoreClient(int i) {
        taskType = i;
    }

    public static void setup(MIDlet midlet2, String str) {
        midlet = midlet2;
        userName = str;
    }

    /**
     * Any failure, such as the store not existing, is ignored; afterwards restoreGame finds no
     * nickname and starts a server lookup.
     */
    public static void clearRecordStore() {
        try {
            RecordStore.deleteRecordStore("GAMEROOM");
        } catch (Throwable th) {
        }
    }

    /**
     * Only the exact values SPR, CNG and IPC select a mode; any other non-null value still sets
     * operatorSet but leaves operatorMode 0, so setup is skipped and midlet and userName keep what
     * they held.
     */
    public static void initOperator(FF42D mainMidlet) {
        highScores = new Sprite(false, false, false, false, false, false, false, false, false, false, false);
        String propertyAppProperty = ((MIDlet) mainMidlet).getAppProperty("OPERATORCOMMUNITY");
        if (((MIDlet) mainMidlet).getAppProperty("OPERATORCOMMUNITY") != null) {
            operatorSet = true;
            if (propertyAppProperty.equals("SPR")) {
                operatorMode = 1;
                useAltProtocol = false;
            }
            if (propertyAppProperty.equals("CNG")) {
                operatorMode = 3;
                useAltProtocol = true;
            }
            if (propertyAppProperty.equals("IPC")) {
                operatorMode = 2;
                useAltProtocol = true;
            }
        }
        if (operatorMode != 0) {
            setup(Game.midlet, Game.userName);
        }
    }

    public static HttpConnection openEntryConnection() {
        try {
            // The URL is the trimmed UNITYENTRYPOINT property; if it is absent the trim throws
            // NullPointerException, and that or any connection error is rethrown unchecked.
            return (HttpConnection) Connector.open(((MIDlet) midlet).getAppProperty("UNITYENTRYPOINT").trim());
        } catch (Throwable th) {
            throw throwUnchecked(th);
        }
    }

    public static DataInputStream openResponseStream(HttpConnection httpConnection) {
        try {
            int i = 0;
            try {
                i = httpConnection.getResponseCode();
            } catch (IOException e) {
            }
            // A failure to read the status counts as code 0, so any reply but 200 yields null; the
            // caller's next read then throws NullPointerException, which each caller's catch for
            // Exception handles.
            if (i == 200) {
                DataInputStream openDataInputStream = ((InputConnection) httpConnection).openDataInputStream();
                try {
                    // A long, an int, a string and an int of reply header are read and discarded,
                    // leaving the stream at the command's own result; if that fails the stream is
                    // closed before the error propagates.
                    openDataInputStream.readLong();
                    openDataInputStream.readInt();
                    openDataInputStream.readUTF();
                    openDataInputStream.readInt();
                } catch (Throwable t) {
                    closeQuietly(openDataInputStream, null, null);
                    throw t;
                }
                return openDataInputStream;
            }
            return null;
        } catch (Throwable th) {
            throw throwUnchecked(th);
        }
    }

    public static DataOutputStream openPostStream(HttpConnection httpConnection, int i) {
        String propertyAppProperty;
        try {
            String str;
            httpConnection.setRequestMethod(HttpConnection.POST);
            String propertyAppProperty2 = ((MIDlet) midlet).getAppProperty("UNITYCONTENTTYPE");
            if (propertyAppProperty2 != null) {
                propertyAppProperty2 = propertyAppProperty2.trim();
                if ("NONE".equals(propertyAppProperty2)) {
                    propertyAppProperty2 = null;
                }
            } else {
                propertyAppProperty2 = "*/*";
            }
            if (propertyAppProperty2 != null) {
                httpConnection.setRequestProperty("content-type", propertyAppProperty2);
            }
            httpConnection.setRequestProperty("accept", "*/*");
            DataOutputStream dataOutputStream = new DataOutputStream(httpConnection.openOutputStream());
            // UNITYUSERTAG, when present, names the property holding the user id; otherwise
            // UNITYUSERID is read.
            if (((MIDlet) midlet).getAppProperty("UNITYUSERTAG") != null) {
                str = ((MIDlet) midlet).getAppProperty("UNITYUSERTAG").trim();
            } else {
                str = "UNITYUSERID";
            }
            // Header order: the int 90001, the user id string, the device id as an int, the game
            // id as an int, userName, 0 and the caller's i; a non-numeric device id throws
            // NumberFormatException, rethrown unchecked.
            dataOutputStream.writeInt(1000 + 89001);
            dataOutputStream.writeUTF((midlet).getAppProperty(str).trim());
            dataOutputStream.writeInt(Integer.parseInt(((MIDlet) midlet).getAppProperty("UNITYDEVICEID").trim()));
            int i3 = -1;
            // A missing or unparseable UNITYGAMEID sends -1 instead of failing, so " 12 " sends 12
            // and "x" sends -1.
            try {
                propertyAppProperty = ((MIDlet) midlet).getAppProperty("UNITYGAMEID");
                if (propertyAppProperty != null) {
                    i3 = Integer.parseInt(propertyAppProperty.trim());
                }
            } catch (Exception e) {
                i3 = -1;
            }
            dataOutputStream.writeInt(i3);
            dataOutputStream.writeUTF(userName);
            dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(i);
            return dataOutputStream;
        } catch (Throwable th) {
            throw throwUnchecked(th);
        }
    }

    public static void closeQuietly(DataInputStream dataInputStream, DataOutputStream dataOutputStream,
                                    HttpConnection httpConnection) {
        // Closes output, then input, then the connection, skipping null arguments and ignoring an
        // IOException from each close.
        if (dataOutputStream != null) {
            try {
                dataOutputStream.close();
            } catch (IOException e) {
            }
        }
        if (dataInputStream != null) {
            try {
                dataInputStream.close();
            } catch (IOException e2) {
            }
        }
        if (httpConnection != null) {
            try {
                ((Connection) httpConnection).close();
            } catch (IOException e3) {
            }
        }
    }

    public static int addHighScore(int i, String str, String str2, StringBuffer stringBuffer) {
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutputStream = null;
        int i2 = -1;
        HttpConnection httpConnection = null;
        try {
            // Sends addHighScore with score i and two empty strings and returns the server's
            // status int, reading reply text into stringBuffer only when one is given. On an
            // Exception it returns -1, unless a buffer was given and the status was already read,
            // in which case that status is returned.
            httpConnection = openEntryConnection();
            dataOutputStream = openPostStream(httpConnection, 1);
            dataOutputStream.writeUTF("addHighScore");
            dataOutputStream.writeInt(i);
            dataOutputStream.writeUTF("");
            dataOutputStream.writeUTF("");
            dataInputStream = openResponseStream(httpConnection);
            int readInt = dataInputStream.readInt();
            if (stringBuffer != null) {
                i2 = readInt;
                stringBuffer.append(dataInputStream.readUTF());
            }
            closeQuietly(dataInputStream, dataOutputStream, httpConnection);
            return readInt;
        } catch (Exception e) {
            closeQuietly(dataInputStream, dataOutputStream, httpConnection);
            return i2;
        } catch (Throwable th) {
            closeQuietly(dataInputStream, dataOutputStream, httpConnection);
            throw th;
        }
    }

    public final void run() {
        // The taskType branches are separate ifs; for the values 1 to 6 used by the start methods,
        // only one matches.
        if (taskType == 1) {
            int i2 = 0;
            StringBuffer stringBuffer2 = new StringBuffer();
            DataOutputStream dataOutputStream7 = null;
            DataInputStream dataInputStream5 = null;
            HttpConnection httpConnection = null;
            try {
                httpConnection = openEntryConnection();
                dataOutputStream7 = openPostStream(httpConnection, 1);
                dataOutputStream7.writeUTF("LookupUserProp");
                dataOutputStream7.writeUTF("nickname");
                dataInputStream5 = openResponseStream(httpConnection);
                i2 = dataInputStream5.readInt();
                stringBuffer2.append(dataInputStream5.readUTF());
                closeQuietly(dataInputStream5, dataOutputStream7, httpConnection);
            } catch (Exception e) {
                closeQuietly(dataInputStream5, dataOutputStream7, httpConnection);
            } catch (Throwable th) {
                closeQuietly(dataInputStream5, dataOutputStream7, httpConnection);
                throw th;
            }
            // A failed request leaves the status 0 and so shows 60 like a zero reply; positive
            // stores and saves the nickname and shows 47, -40 shows 46, and other negative values
            // select no command.
            if (i2 > 0) {
                registered = true;
                nickname = stringBuffer2.toString();
                saveGame();
                Game.menu.selectCommand(47);
            } else if (i2 == 0) {
                Game.menu.selectCommand(60);
            } else if (i2 == -40) {
                Game.menu.selectCommand(46);
            }
        }
        if (taskType == 2) {
            boolean z = true;
            if (reconnectPending) {
                z = reconnectSession();
            }
            if (z) {
                try {
                    DataOutputStream dataOutputStream8 = null;
                    DataInputStream dataInputStream6 = null;
                    HttpConnection httpConnection2 = null;
                    Sprite sprite = highScores;
                    try {
                        httpConnection2 = openEntryConnection();
                        dataOutputStream8 = openPostStream(httpConnection2, 1);
                        dataOutputStream8.writeUTF("getHighScore");
                        dataOutputStream8.writeInt(0);
                        dataOutputStream8.writeInt(10);
                        dataOutputStream8.writeUTF("");
                        dataInputStream6 = openResponseStream(httpConnection2);
                        int readInt = dataInputStream6.readInt();
                        // A negative status closes the stream and any Exception nulls it, so
                        // readFrameSet gets null in both cases; on success the input stays open
                        // for readFrameSet to read the scores.
                        if (readInt < 0) {
                            dataInputStream6.close();
                            dataInputStream6 = null;
                        }
                        closeQuietly(null, dataOutputStream8, httpConnection2);
                    } catch (Exception e2) {
                        closeQuietly(dataInputStream6, dataOutputStream8, httpConnection2);
                        dataInputStream6 = null;
                    } catch (Throwable th2) {
                        closeQuietly(null, dataOutputStream8, httpConnection2);
                        throw th2;
                    }
                    // An Exception from readFrameSet shows 51 and returns; otherwise 44 follows,
                    // and an Error also shows 44 before it is rethrown.
                    highScore = sprite.readFrameSet(dataInputStream6);
                } catch (Exception e3) {
                    Game.menu.selectCommand(51);
                    return;
                } catch (Throwable th3) {
                    Game.menu.selectCommand(44);
                    throw th3;
                }
                Game.menu.selectCommand(44);
            }
        }
        if (taskType == 3) {
            boolean z2 = true;
            if (reconnectPending) {
                z2 = reconnectSession();
            }
            if (z2) {
                int i3 = 0;
                DataOutputStream dataOutputStream9 = null;
                DataInputStream dataInputStream7 = null;
                Connection connection = null;
                try {
                    int readInt2;
                    try {
                        HttpConnection openEntryConnection = openEntryConnection();
                        connection = openEntryConnection;
                        DataOutputStream openPostStream = openPostStream((HttpConnection) openEntryConnection, 1);
                        dataOutputStream9 = openPostStream;
                        openPostStream.writeUTF("M7RecommendGame");
                        DataInputStream openResponseStream = openResponseStream((HttpConnection) openEntryConnection);
                        dataInputStream7 = openResponseStream;
                        readInt2 = openResponseStream.readInt();
                        // A positive status is followed by a count and that many strings, stored
                        // in a new Vector.
                        if (readInt2 > 0) {
                            i3 = readInt2;
                            int gameCount = openResponseStream.readInt();
                            recommendedGames = new Vector();
                            for (int i4 = 0; i4 < gameCount; i4++) {
                                recommendedGames.addElement(openResponseStream.readUTF());
                            }
                        }
                    } finally {
                        // The finally block closes streams and connection whether or not reading
                        // succeeded; a close error is an Exception like a read error and ends as
                        // status 0, shown as 51.
                        if (dataInputStream7 != null) {
                            dataInputStream7.close();
                        }
                        if (dataOutputStream9 != null) {
                            dataOutputStream9.close();
                        }
                        if (connection != null) {
                            connection.close();
                        }
                    }
                    i3 = readInt2;
                } catch (Exception e4) {
                    i3 = 0;
                } catch (Throwable th4) {
                    if (i3 > 0) {
                        Game.menu.selectCommand(59);
                    } else {
                        Game.menu.selectCommand(51);
                    }
                    throw th4;
                }
                if (i3 > 0) {
                    Game.menu.selectCommand(59);
                } else {
                    Game.menu.selectCommand(51);
                }
            }
        }
        if (taskType == 4) {
            String codeText = null;
            // In operator mode 2 no code string follows the name in the request.
            if (operatorMode != 2) {
                codeText = codeInput.toString();
            }
            registerReply = new StringBuffer();
            int i5 = 0;
            DataOutputStream dataOutputStream10 = null;
            HttpConnection httpConnection3 = null;
            DataInputStream dataInputStream8 = null;
            try {
                httpConnection3 = openEntryConnection();
                dataOutputStream10 = openPostStream(httpConnection3, 1);
                dataOutputStream10.writeUTF("REGISTERUSER");
                dataOutputStream10.writeUTF(nameInput.toString());
                if (codeText != null) {
                    dataOutputStream10.writeUTF(codeText);
                }
                dataInputStream8 = openResponseStream((HttpConnection) httpConnection3);
                i5 = dataInputStream8.readInt();
                registerReply.append(dataInputStream8.readUTF());
                closeQuietly(dataInputStream8, dataOutputStream10, (HttpConnection) httpConnection3);
            } catch (Exception e5) {
                closeQuietly(dataInputStream8, dataOutputStream10, httpConnection3);
            } catch (Throwable th5) {
                closeQuietly(dataInputStream8, dataOutputStream10, httpConnection3);
                throw th5;
            }
            // Positive reply registers and saves nameInput as the nickname (61); negative shows
            // 53; zero, also the value after a failed request, shows 54; registerReply keeps the
            // server's text.
            registered = false;
            if (i5 > 0) {
                registered = true;
                nickname = nameInput.toString();
                saveGame();
                Game.menu.selectCommand(61);
            } else if (i5 != 0) {
                Game.menu.selectCommand(53);
            } else {
                Game.menu.selectCommand(54);
            }
        }
        if (taskType == 5) {
            submitScore();
        }
        if (taskType == 6) {
            boolean z3 = true;
            if (reconnectPending) {
                z3 = reconnectSession();
            }
            if (z3) {
                int i6 = ratingValue;
                int i7 = 0;
                DataOutputStream dataOutputStream11 = null;
                HttpConnection httpConnection4 = null;
                DataInputStream dataInputStream9 = null;
                try {
                    httpConnection4 = openEntryConnection();
                    dataOutputStream11 = openPostStream(httpConnection4, 1);
                    dataOutputStream11.writeUTF("RATEGAME");
                    dataOutputStream11.writeInt(i6);
                    dataInputStream9 = openResponseStream(httpConnection4);
                    i7 = dataInputStream9.readInt();
                    closeQuietly(dataInputStream9, dataOutputStream11, httpConnection4);
                } catch (Exception e6) {
                    closeQuietly(dataInputStream9, dataOutputStream11, httpConnection4);
                    i7 = 0;
                } catch (Throwable th6) {
                    closeQuietly(dataInputStream9, dataOutputStream11, httpConnection4);
                    throw th6;
                }
                // A failed request leaves 0, so it shows 51 unless the value sent was itself 0.
                if (i7 != ratingValue) {
                    Game.menu.selectCommand(51);
                } else {
                    Game.menu.selectCommand(49);
                }
            }
        }
    }

    private static boolean reconnectSession() {
        nameReply = null;
        // Resends pendingId without reading reply text; a negative result, including -1 from a
        // failed request, zeroes Game.pendingScore, keeps reconnectPending set, shows 62 in mode 1
        // or 58 otherwise and returns false so the caller skips its request.
        if (addHighScore(pendingId, null, null, null) < 0) {
            Game.pendingScore = 0;
            reconnectPending = true;
            if (operatorMode == 1) {
                Game.menu.selectCommand(62);
            } else {
                Game.menu.selectCommand(58);
            }
            return false;
        }
        // Success promotes pendingId to confirmedId and resets Game.scoreKeeper before the
        // caller's request.
        confirmedId = pendingId;
        reconnectPending = false;
        Game.scoreKeeper.reset();
        return true;
    }

    public static void openLobby() {
        StringBuffer stringBuffer = new StringBuffer();
        // Appends PCS-Game-Main to PCS-Game-Lobby-URI and hands the result to the MIDlet's
        // openUrl.
        stringBuffer.append(((MIDlet) Game.midlet).getAppProperty("PCS-Game-Lobby-URI"));
        stringBuffer.append(((MIDlet) Game.midlet).getAppProperty("PCS-Game-Main"));
        Game.midlet.openUrl(stringBuffer.toString());
    }

    /**
     * Synchronized on the class, so two submit workers cannot interleave here. A negative status
     * shows 58, or 62 in mode 1, and leaves reconnectPending as it was; success records the score
     * as confirmedId, clears reconnectPending, resets Game.scoreKeeper and shows 57.
     */
    private static synchronized void submitScore() {
        nameReply = new StringBuffer();
        int m = Game.getScore();
        sessionId = m;
        if (addHighScore(m, null, null, nameReply) < 0) {
            if (operatorMode != 1) {
                Game.menu.selectCommand(58);
                return;
            } else {
                Game.menu.selectCommand(62);
                return;
            }
        }
        confirmedId = sessionId;
        reconnectPending = false;
        Game.scoreKeeper.reset();
        Game.menu.selectCommand(57);
    }

    /**
     * Keeps the nickname as one UTF record: the first save adds it, which in a new record store
     * gets id 1, and later saves overwrite record 1, the id restoreGame reads. A failure is
     * silent, and the store is closed and db nulled either way.
     */
    private static void saveGame() {
        try {
            if (db == null) {
                db = RecordStore.openRecordStore("GAMEROOM", true);
            }
            if (db != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeUTF(nickname);
                dataOutputStream.flush();
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                dataOutputStream.close();
                if (db.getNumRecords() == 0) {
                    db.addRecord(byteArray, 0, byteArray.length);
                } else {
                    db.setRecord(1, byteArray, 0, byteArray.length);
                }
            }
            db.closeRecordStore();
        } catch (Exception e) {
            try {
                if (db != null) {
                    db.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }
        db = null;
        System.gc();
    }

    /**
     * Opens GAMEROOM without creating it; a missing store or record throws, so a task-1 worker
     * then fetches the nickname from the server, with 52 shown. A stored nickname sets registered
     * and shows 47 without any request.
     */
    public static void restoreGame() {
        DataInputStream dataInputStream = null;
        registered = false;
        int i = 0;
        try {
            if (db == null) {
                db = RecordStore.openRecordStore("GAMEROOM", false);
            }
            if (db != null) {
                byte[] record = db.getRecord(1);
                try {
                    dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                    nickname = dataInputStream.readUTF();
                } catch (Throwable th) {
                    dataInputStream.close();
                    throw th;
                }
                i = 1;
                dataInputStream.close();
                db.closeRecordStore();
                db = null;
                System.gc();
            }
        } catch (Exception e) {
            i = 0;
        }
        if (i == 0) {
            Game.menu.selectCommand(52);
            worker = new ScoreClient(1);
            worker.start();
            return;
        }
        registered = true;
        Game.menu.selectCommand(47);
    }

    public static void onKeyPressed(StringBuffer stringBuffer) {
        // Name example: pressing 2 three times shows A, then B, then C in one position, since only
        // the first press appends; pressing 3 next sees a different lastKeyCode, resets charIndex
        // and appends D. Back deletes a character and makes the next press start a new one.
        int i = Game.keyCode;
        if (i == Game.keySkip) {
            return;
        }
        if (i == Game.keyBack) {
            if (stringBuffer.length() > 0) {
                stringBuffer.setLength(stringBuffer.length() - 1);
                resetInput = true;
                charIndex = -1;
            }
        } else if (i == Game.keyNum0) {
            // Each digit branch does this: a press of a different key while a letter is in
            // progress fixes that letter and starts a fresh one.
            if (charIndex != -1 && lastKeyCode != Game.keyNum0) {
                resetInput = true;
                charIndex = -1;
            }
            cycleChar(tapUnderscoreZero, stringBuffer);
            lastKeyCode = Game.keyNum0;
        } else if (i == Game.keyNum1) {
            // Key 1 has no letter set; it appends '1' directly to either field below 10 characters
            // and ends any letter in progress.
            if ((stringBuffer == codeInput && codeInput.length() < 10)
                    || (stringBuffer == nameInput && nameInput.length() < 10)) {
                stringBuffer.append('1');
            }
            lastKeyCode = Game.keyNum1;
            resetInput = true;
        } else if (i == Game.keyNum2) {
            if (charIndex != -1 && lastKeyCode != Game.keyNum2) {
                resetInput = true;
                charIndex = -1;
            }
            cycleChar(tapKeyTwo, stringBuffer);
            lastKeyCode = Game.keyNum2;
        } else if (i == Game.keyNum3) {
            if (charIndex != -1 && lastKeyCode != Game.keyNum3) {
                resetInput = true;
                charIndex = -1;
            }
            cycleChar(tapKeyThree, stringBuffer);
            lastKeyCode = Game.keyNum3;
        } else if (i == Game.keyNum4) {
            if (charIndex != -1 && lastKeyCode != Game.keyNum4) {
                resetInput = true;
                charIndex = -1;
            }
            cycleChar(tapKeyFour, stringBuffer);
            lastKeyCode = Game.keyNum4;
        } else if (i == Game.keyNum5) {
            if (charIndex != -1 && lastKeyCode != Game.keyNum5) {
                resetInput = true;
                charIndex = -1;
            }
            cycleChar(tapKeyFive, stringBuffer);
            lastKeyCode = Game.keyNum5;
        } else if (i == Game.keyNum6) {
            if (charIndex != -1 && lastKeyCode != Game.keyNum6) {
                resetInput = true;
                charIndex = -1;
            }
            cycleChar(tapKeySix, stringBuffer);
            lastKeyCode = Game.keyNum6;
        } else if (i == Game.keyNum7) {
            if (charIndex != -1 && lastKeyCode != Game.keyNum7) {
                resetInput = true;
                charIndex = -1;
            }
            cycleChar(tapKeySeven, stringBuffer);
            lastKeyCode = Game.keyNum7;
        } else if (i == Game.keyNum8) {
            if (charIndex != -1 && lastKeyCode != Game.keyNum8) {
                resetInput = true;
                charIndex = -1;
            }
            cycleChar(tapKeyEight, stringBuffer);
            lastKeyCode = Game.keyNum8;
        } else if (i == Game.keyNum9) {
            if (charIndex != -1 && lastKeyCode != Game.keyNum9) {
                resetInput = true;
                charIndex = -1;
            }
            cycleChar(tapKeyNine, stringBuffer);
            lastKeyCode = Game.keyNum9;
        }
    }

    private static void cycleChar(char[] cArr, StringBuffer stringBuffer) {
        // charIndex wraps to 0 past the end of the set, so the tenth press of key 7 returns to P.
        charIndex++;
        if (charIndex >= cArr.length) {
            charIndex = 0;
        }
        if (stringBuffer == codeInput) {
            // The code field only takes the key's digit
            if (codeInput.length() < 10) {
                codeInput.append(cArr[cArr.length - 1]);
            }
            // Resetting charIndex makes every press append a new digit instead of cycling.
            charIndex = -1;
            return;
        }
        // If the field already holds 10 characters, the first press appends nothing but still
        // clears resetInput, so further presses of that key overwrite the existing last character.
        if (resetInput) {
            if (stringBuffer.length() < 10) {
                stringBuffer.append(cArr[charIndex]);
            }
        } else {
            stringBuffer.setCharAt(nameInput.length() - 1, cArr[charIndex]);
        }
        nextTick = Game.currentTime() + 666;
        resetInput = false;
    }

    public static void startRegisterUser() {
        // Each start method shows 52 and then runs the matching task on a new worker, which picks
        // the next command when it finishes.
        Game.menu.selectCommand(52);
        worker = new ScoreClient(4);
        worker.start();
    }

    public static void startLoadScores() {
        Game.menu.selectCommand(52);
        worker = new ScoreClient(2);
        worker.start();
    }

    public static void startSubmitScore() {
        Game.menu.selectCommand(52);
        worker = new ScoreClient(5);
        worker.start();
    }

    public static void startRecommendGames() {
        Game.menu.selectCommand(52);
        worker = new ScoreClient(3);
        worker.start();
    }

    public static void startRateGame(int i) {
        int i2;
        if (operatorMode == 2) {
            i2 = 5;
        } else {
            i2 = 10;
        }
        // The picked value i is subtracted from the top of the scale, 5 in mode 2 and 10
        // otherwise: mode 2 with i = 1 sends 4, other modes with i = 3 send 7.
        ratingValue = i2 - i;
        Game.menu.selectCommand(52);
        worker = new ScoreClient(6);
        worker.start();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so a checked exception passes undeclared; nothing
        // is ever returned, and the RuntimeException return type lets callers write throw
        // throwUnchecked(th) to end a path.
        throw (T) thrown;
    }
}
