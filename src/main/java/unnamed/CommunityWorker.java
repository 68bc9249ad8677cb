/*
 * Runs the game's online community features on a background thread and provides the text entry
 * they need. Each start method shows screen 52 and launches a CommunityWorker whose task type
 * selects one branch of run: nickname lookup, high-score fetch, recommended-game fetch,
 * registration, score submission or rating. Every request goes through openConnection and
 * openPostStream, which writes a common header from application properties before the action name
 * and its arguments, and then through readResponse, which skips the reply header so callers read a
 * status int first. Outcomes are kept in shared static fields where needed, and tasks report by
 * switching screens. handleKey and cycleChar build names in primaryInput and secondaryInput by
 * multi-tap, and the nickname is kept in the GAMEROOM record store.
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

public final class CommunityWorker extends Thread
{
    /**
     * Multi-tap character sets, one per digit key; each lists capitals, then lower case, then the
     * digit last, and cycleChar wraps from the end back to index 0.
     */
    private static final char[] keypadCharsSpecial;
    
    private static final char[] keypadCharsAbc2;
    
    private static final char[] keypadCharsDef3;
    
    private static final char[] keypadCharsGhi4;
    
    private static final char[] keypadCharsJkl5;
    
    private static final char[] keypadCharsMno6;
    
    private static final char[] keypadCharsPqrs7;
    
    private static final char[] keypadCharsTuv8;
    
    private static final char[] keypadCharsWxyz9;
    
    /**
     * saveToRecordStore always sets this back to null when done; loadFromRecordStore sets it to
     * null only after a successful read.
     */
    private static RecordStore recordStore;
    
    /**
     * Most recently started worker thread; each start method replaces it without waiting for the
     * previous one.
     */
    private static Thread worker;
    
    /**
     * Value sent by task 6 and expected back in the reply; startRating sets it to the scale
     * maximum minus the chosen value.
     */
    private static int rating;
    
    /**
     * Set from OPERATORCOMMUNITY to 1, 2 or 3, or left at 0 when the property is absent or
     * unrecognised; 2 changes the rating scale and drops the second registration field, and 1
     * picks a different failure screen for score submission.
     */
    public static int community;
    
    public static MIDlet midlet;
    
    public static boolean paidCommunity;
    
    public static String userName = "";
    
    public static boolean nicknameSet;
    
    public static String nickname;
    
    /**
     * Both entry buffers are capped at 10 characters by handleKey and cycleChar; primaryInput is
     * sent to REGISTERUSER and saved as the nickname, and secondaryInput is the extra field sent
     * outside community 2.
     */
    public static StringBuffer secondaryInput = new StringBuffer(10);
    
    public static StringBuffer primaryInput = new StringBuffer(10);
    
    public static boolean keypadEnabled;
    
    public static int lastKey;
    
    public static int nextRepeatTime;
    
    /**
     * Multi-tap state: cycleIndex is the position in the current key's set, or -1 when the next
     * press starts a new character; lastKeyCode is the last digit key pressed; freshKeyPress means
     * the next character is appended instead of replacing the last one.
     */
    public static int cycleIndex;
    
    public static int lastKeyCode;
    
    public static boolean freshKeyPress;
    
    public static HighScoreParser scoreReader;
    
    public static int currentScore;
    
    /**
     * True while pendingScore has not reached the server; tasks 2, 3 and 6 resubmit it before
     * their own request.
     */
    public static boolean pendingSync;
    
    public static int submittedScore;
    
    public static int pendingScore;
    
    public static int topScore;
    
    public static boolean operatorConfigured;
    
    public static int threshold;
    
    public static int maxVisible;
    
    public static Vector recommendedGames;
    
    public static StringBuffer scoreMessage;
    
    public static StringBuffer registerMessage;
    
    /**
     * Selects the branch of run: 1 nickname lookup, 2 high scores, 3 recommended games, 4
     * registration, 5 score submission, 6 rating.
     */
    private int taskType;

    private CommunityWorker(int taskType) {
        this.taskType = taskType;
    }

    /**
     * Reads the endpoint URL from the UNITYENTRYPOINT property of midlet, so initialize must have
     * run before any request.
     */
    public static HttpConnection openConnection() throws IOException {
        return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
    }

    public static void initialize(MIDlet app, String name) {
        midlet = app;
        userName = name;
    }

    /**
     * Deletes the nickname store; any failure, including a store that does not exist, is ignored.
     */
    public static void clearSavedData() {
        try {
            RecordStore.deleteRecordStore("GAMEROOM");
        } catch (Throwable e) {
        }
    }

    /**
     * SPR gives community 1 unpaid, IPC 2 paid and CNG 3 paid. Any non-null value sets
     * operatorConfigured even when it matches none of these, and initialize is called only once
     * community is nonzero.
     */
    public static void readOperatorConfig
            (FF42D mainMidlet) {
        scoreReader = new HighScoreParser();
        String operatorProp = mainMidlet.getAppProperty("OPERATORCOMMUNITY");
        if (mainMidlet.getAppProperty("OPERATORCOMMUNITY") != null) {
            operatorConfigured = true;
            if (operatorProp.equals("SPR")) {
                community = 1;
                paidCommunity = false;
            }
            if (operatorProp.equals("CNG")) {
                community = 3;
                paidCommunity = true;
            }
            if (operatorProp.equals("IPC")) {
                community = 2;
                paidCommunity = true;
            }
        }
        if (community != 0)
            initialize(Game.effectAnimation, Game.communityName);
    }

    /**
     * Joins the lobby base URI and the game's entry from two application properties and hands the
     * result to openUrl.
     */
    public static void openLobby() {
        StringBuffer lobbyUrl = new StringBuffer();
        lobbyUrl.append(Game.effectAnimation.getAppProperty("PCS-Game-Lobby-URI"));
        lobbyUrl.append(Game.effectAnimation.getAppProperty("PCS-Game-Main"));
        Game.effectAnimation.openUrl(lobbyUrl.toString());
    }

    /**
     * Each start method shows screen 52 and launches a new thread for one task type.
     */
    public static void startSubmitScore() {
        Game.shots.changeScreen(52);
        worker = new CommunityWorker(5);
        worker.start();
    }

    public static void startRegister() {
        Game.shots.changeScreen(52);
        worker = new CommunityWorker(4);
        worker.start();
    }

    public static void startFetchScores() {
        Game.shots.changeScreen(52);
        worker = new CommunityWorker(2);
        worker.start();
    }

    public static void startFetchRecommended() {
        Game.shots.changeScreen(52);
        worker = new CommunityWorker(3);
        worker.start();
    }

    /**
     * Inverts the chosen value on a scale of 10, or 5 in community 2; value 3 gives rating 7 on
     * the 10 scale and 2 on the 5 scale.
     */
    public static void startRating(int value) {
        byte maxRating;
        if (community != 2) {
            maxRating = 10;
        } else
            maxRating = 5;
        rating = maxRating - value;
        Game.shots.changeScreen(52);
        worker = new CommunityWorker(6);
        worker.start();
    }

    /**
     * Returns a stream positioned after the reply header, a long, an int, a UTF string and an int
     * that are all skipped, so the caller's first read is the status int. Any status other than
     * HTTP 200, or an IOException while getting it, yields null, and callers then fail on their
     * first read and land in their catch. A header that cannot be read closes the stream and
     * rethrows.
     */
    public static DataInputStream readResponse(HttpConnection conn) throws IOException {
        int code;
        try {
            code = conn.getResponseCode();
        } catch (IOException e) {
            code = 0;
        }
        if (code == 200) {
            DataInputStream in = conn.openDataInputStream();
            try {
                in.readLong();
                in.readInt();
                in.readUTF();
                in.readInt();
            } catch (IOException e) {
                closeStreams(in, null, null);
                throw e;
            }
            return in;
        } else
            return null;

    }

    /**
     * Reads the pressed key from Game.mode and applies it to buffer. Clear deletes the last
     * character and makes the next press start a new one. A digit key different from the one
     * cycling so far ends that cycle, so 2 then 3 gives "AD" rather than replacing 'A'. Key 1
     * appends its digit directly without cycling.
     */
    public static void handleKey(StringBuffer buffer) {
        int key = Game.mode;
        if (key == Game.keyNone)
            return;
        if (key == Game.keyClear) {
            if (buffer.length() > 0) {
                buffer.setLength(buffer.length() - 1);
                freshKeyPress = true;
                cycleIndex = -1;
            }
            return;
        }
        if (key == Game.keyNum0) {
            // Switching keys commits the current character: with cycleIndex at -1, the next
            // cycleChar call starts at index 0 and appends.
            if (cycleIndex != -1 && lastKeyCode != Game.keyNum0) {
                freshKeyPress = true;
                cycleIndex = -1;
            }
            cycleChar(keypadCharsSpecial, buffer);
            lastKeyCode = Game.keyNum0;
        } else if (key == Game.keyNum1) {
            // Only the two known buffers accept '1', each up to 10 characters; freshKeyPress makes
            // the next multi-tap key append.
            if (buffer == secondaryInput && buffer.length() < 10
                    || buffer == primaryInput && buffer.length() < 10)
                buffer.append('1');
            lastKeyCode = Game.keyNum1;
            freshKeyPress = true;
        } else if (key == Game.keyNum2) {
            if (cycleIndex != -1 && lastKeyCode != Game.keyNum2) {
                freshKeyPress = true;
                cycleIndex = -1;
            }
            cycleChar(keypadCharsAbc2, buffer);
            lastKeyCode = Game.keyNum2;
        } else if (key == Game.keyNum3) {
            if (cycleIndex != -1 && lastKeyCode != Game.keyNum3) {
                freshKeyPress = true;
                cycleIndex = -1;
            }
            cycleChar(keypadCharsDef3, buffer);
            lastKeyCode = Game.keyNum3;
        } else if (key == Game.keyNum4) {
            if (cycleIndex != -1 && lastKeyCode != Game.keyNum4) {
                freshKeyPress = true;
                cycleIndex = -1;
            }
            cycleChar(keypadCharsGhi4, buffer);
            lastKeyCode = Game.keyNum4;
        } else if (key == Game.keyNum5) {
            if (cycleIndex != -1 && lastKeyCode != Game.keyNum5) {
                freshKeyPress = true;
                cycleIndex = -1;
            }
            cycleChar(keypadCharsJkl5, buffer);
            lastKeyCode = Game.keyNum5;
        } else if (key == Game.keyNum6) {
            if (cycleIndex != -1 && lastKeyCode != Game.keyNum6) {
                freshKeyPress = true;
                cycleIndex = -1;
            }
            cycleChar(keypadCharsMno6, buffer);
            lastKeyCode = Game.keyNum6;
        } else if (key == Game.keyNum7) {
            if (cycleIndex != -1 && lastKeyCode != Game.keyNum7) {
                freshKeyPress = true;
                cycleIndex = -1;
            }
            cycleChar(keypadCharsPqrs7, buffer);
            lastKeyCode = Game.keyNum7;
        } else if (key == Game.keyNum8) {
            if (cycleIndex != -1 && lastKeyCode != Game.keyNum8) {
                freshKeyPress = true;
                cycleIndex = -1;
            }
            cycleChar(keypadCharsTuv8, buffer);
            lastKeyCode = Game.keyNum8;
        } else if (key == Game.keyNum9) {
            if (cycleIndex != -1 && lastKeyCode != Game.keyNum9) {
                freshKeyPress = true;
                cycleIndex = -1;
            }
            cycleChar(keypadCharsWxyz9, buffer);
            lastKeyCode = Game.keyNum9;
        }
    }

    // Multi-tap entry: repeated presses of a key cycle through its characters;
    // the secondary input only takes the key's digit.
    private static void cycleChar(char[] charArray, StringBuffer buf) {
        // Advances through the set and wraps; pressing 2 twice on primaryInput appends 'A' and
        // then replaces it with 'B'.
        cycleIndex++;
        if (cycleIndex >= charArray.length)
            cycleIndex = 0;
        if (buf != secondaryInput) {
            if (freshKeyPress) {
                if (buf.length() < 10)
                    buf.append(charArray[cycleIndex]);
            } else
                buf.setCharAt(primaryInput.length() - 1, charArray[cycleIndex]);
            nextRepeatTime = Game.frameTick() + 666;
            freshKeyPress = false;
        } else {
            if (secondaryInput.length() < 10)
                secondaryInput.append(charArray[charArray.length - 1]);
            // Reset so that every press on the secondary buffer appends another digit instead of
            // cycling.
            cycleIndex = -1;
        }
    }

    /**
     * Performs the one task chosen by taskType; the branches are separate if tests, but only one
     * matches.
     */
    public final void run() {
        HttpConnection blockConn;
        DataInputStream blockIn;
        DataOutputStream blockOut;
        // Task 1 asks the server for the nickname property. A positive status stores and saves the
        // returned nickname and shows screen 47, -40 shows screen 46, 0 (also what any failure
        // leaves) shows screen 60, and other negative values leave the current screen.
        if (taskType == 1) {
            HttpConnection conn = null;
            DataOutputStream out = null;
            DataInputStream in = null;
            int result = 0;
            StringBuffer nicknameBuf = new StringBuffer();
            try {

                conn = openConnection();
                out = openPostStream(conn, 1);
                out.writeUTF("LookupUserProp");
                out.writeUTF("nickname");
                in = readResponse(conn);
                result = in.readInt();
                nicknameBuf.append(in.readUTF());

            } catch (Exception e) {

            } finally {

                closeStreams(in, out, conn);
            }

            if (result > 0) {
                nicknameSet = true;
                nickname = nicknameBuf.toString();
                saveToRecordStore();
                Game.shots.changeScreen(47);
            } else if (result != 0) {
                if (result == -40)
                    Game.shots.changeScreen(46);
            } else
                Game.shots.changeScreen(60);
        }
        // Task 2 first pushes any pending score; if that fails, submitPendingScore has already
        // shown its failure screen and no query is made.
        if (taskType == 2) {
            boolean readyForQuery = true;
            if (pendingSync) readyForQuery = submitPendingScore();
            if (readyForQuery) {
                boolean failed = false;
                try {
                    blockConn = null;
                    blockIn = null;
                    blockOut = null;
                    try {
                        blockConn = openConnection();
                        blockOut = openPostStream(blockConn, 1);
                        blockOut.writeUTF("getHighScore");
                        blockOut.writeInt(0);
                        blockOut.writeInt(10);
                        blockOut.writeUTF("");
                        blockIn = readResponse(blockConn);
                        // A negative status drops the stream, so parse receives null instead of
                        // the reply body.
                        if (blockIn.readInt() < 0) {
                            blockIn.close();
                            blockIn = null;
                        }

                    } catch (Exception e) {
                        closeStreams(blockIn, blockOut, blockConn);
                        blockIn = null;
                        blockOut = null;
                        blockConn = null;
                    } finally {
                        // Closes only the output and the connection; blockIn stays open for
                        // scoreReader.parse below.
                        closeStreams(null, blockOut, blockConn);
                    }
                    // Any exception from parse leads to screen 51; otherwise the parsed top score
                    // is kept and screen 44 follows.
                    topScore = scoreReader.parse(blockIn);
                } catch (Exception e) {
                    failed = true;
                } finally {
                    if (failed)
                        Game.shots.changeScreen(51);
                    else
                        Game.shots.changeScreen(44);
                }
            }
        }
        // Task 3 fetches recommended games: a positive status is followed by a count and that many
        // UTF strings, stored in recommendedGames; screen 59 follows on success, 51 otherwise.
        if (taskType == 3) {
            boolean readyForQuery = true;
            if (pendingSync) readyForQuery = submitPendingScore();
            if (readyForQuery) {
                int code = 0;
                blockConn = null;
                blockIn = null;
                blockOut = null;
                try {
                    try {
                        blockConn = openConnection();
                        blockOut = openPostStream(blockConn, 1);
                        blockOut.writeUTF("M7RecommendGame");
                        blockIn = readResponse(blockConn);
                        code = blockIn.readInt();
                        if (code > 0) {
                            int len = blockIn.readInt();
                            recommendedGames = new Vector(len);
                            for (int i = 0; i < len; i++)
                                recommendedGames.addElement(blockIn.readUTF());

                        }

                    } finally {
                        // Closes whichever of these were opened; a failed request is treated by
                        // the catch below as code 0.
                        closeStreams(blockIn, blockOut, blockConn);
                    }
                } catch (Exception e) {
                    code = 0;
                } finally {
                    if (code > 0)
                        Game.shots.changeScreen(59);
                    else
                        Game.shots.changeScreen(51);
                }
            }
        }
        // Task 4 registers primaryInput, adding secondaryInput outside community 2, and keeps the
        // server's message in registerMessage. nicknameSet is cleared first and set again only on
        // a positive status; 0, also left by any failure, shows screen 54 and a negative status
        // shows screen 53.
        if (taskType == 4) {
            HttpConnection conn = null;
            DataOutputStream out = null;
            DataInputStream in = null;
            int result = 0;
            String publicNick = null;
            if (community != 2)
                publicNick = secondaryInput.toString();
            registerMessage = new StringBuffer();
            String content = primaryInput.toString();
            StringBuffer msg = registerMessage;
            try {

                conn = openConnection();
                out = openPostStream(conn, 1);
                out.writeUTF("REGISTERUSER");
                out.writeUTF(content);
                if (publicNick != null)
                    out.writeUTF(publicNick);
                in = readResponse(conn);
                result = in.readInt();
                msg.append(in.readUTF());

            } catch (Exception e) {

            } finally {

                closeStreams(in, out, conn);
            }
            nicknameSet = false;
            if (result > 0) {
                nicknameSet = true;
                nickname = primaryInput.toString();
                saveToRecordStore();
                Game.shots.changeScreen(61);
            } else if (result == 0)
                Game.shots.changeScreen(54);
            else
                Game.shots.changeScreen(53);
        }
        if (taskType == 5)
            submitScore();
        else if (taskType == 6) {
            boolean readyForQuery = true;
            if (pendingSync) readyForQuery = submitPendingScore();
            if (readyForQuery) {
                int code = rating;
                int responseCode = 0;
                HttpConnection conn = null;
                DataInputStream in = null;
                DataOutputStream out = null;
                try {
                    conn = openConnection();
                    out = openPostStream(conn, 1);
                    out.writeUTF("RATEGAME");
                    out.writeInt(code);
                    in = readResponse(conn);
                    responseCode = in.readInt();

                } catch (Exception e) {

                } finally {

                    closeStreams(in, out, conn);
                }
                if (responseCode != rating)
                    Game.shots.changeScreen(51);
                else
                    Game.shots.changeScreen(49);
            }
        }
    }

    /**
     * Posts a score followed by two empty strings and returns the server's status, or -1 if the
     * exchange fails before the status is read. When buf is given, the server's message after the
     * status is appended to it.
     */
    public static int addHighScore
            (int score, String tag, String note,
             StringBuffer buf) {
        int code = -1;

        DataInputStream in = null;
        DataOutputStream out = null;
        HttpConnection conn = null;
        try {
            conn = openConnection();
            out = openPostStream(conn, 1);

            out.writeUTF("addHighScore");
            out.writeInt(score);
            out.writeUTF("");
            out.writeUTF("");
            in = readResponse(conn);
            code = in.readInt();
            if (buf != null)
                buf.append(in.readUTF());

        } catch (Exception e) {

        } finally {

            closeStreams(in, out, conn);
        }
        return code;

    }

    /**
     * Closes output, then input, then the connection, each only if non-null and ignoring
     * IOException, so it can take whatever a failed request managed to open.
     */
    public static void closeStreams
            (DataInputStream in,
             DataOutputStream out,
             HttpConnection conn) {
        if (out != null)
            try {
                out.close();
            } catch (final IOException e) {
            }
        if (in != null)
            try {
                in.close();
            } catch (final IOException e) {
            }
        if (conn != null)
            try {
                conn.close();

            } catch (final IOException e) {
            }
    }

    /**
     * Configures a POST and writes the common request header, returning the stream for the
     * caller's action name and arguments. The header is the int 90001, the user id from the
     * property named by UNITYUSERTAG (default UNITYUSERID), the UNITYDEVICEID number, the
     * UNITYGAMEID number, userName, an int 0 and type.
     */
    public static DataOutputStream openPostStream
            (HttpConnection conn,
             int type) throws IOException {
        conn.setRequestMethod("POST");
        String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
        if (contentType != null) {
            // Surrounding spaces are removed before "NONE" is matched.
            contentType = contentType.trim();
            if ("NONE".equals(contentType))
                contentType = null;
        } else
            contentType = "*/*";
        if (contentType != null)
            conn.setRequestProperty("content-type", contentType);
        conn.setRequestProperty("accept", "*/*");
        DataOutputStream out = new
                DataOutputStream(conn.openOutputStream());
        String deviceId = "UNITYUSERID";
        if (midlet.getAppProperty("UNITYUSERTAG") != null)
            deviceId = midlet.getAppProperty("UNITYUSERTAG").trim();
        // Stays -1 when UNITYGAMEID is absent or not a number.
        int gamId = -1;
        out.writeInt(90001);
        // The user-id and UNITYDEVICEID properties have no fallback: if either is missing, or the
        // device id is not a number, this throws and the caller's request fails.
        out.writeUTF(midlet.getAppProperty(deviceId).trim());
        out.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
        try {
            String g = midlet.getAppProperty("UNITYGAMEID");
            if (g != null)
                gamId = Integer.parseInt(g.trim());
        } catch (Exception e) {
            gamId = -1;
        }
        out.writeInt(gamId);
        out.writeUTF(userName);
        out.writeInt(0);
        out.writeInt(type);
        return out;
    }

    /**
     * Writes nickname as one UTF record in GAMEROOM and creates the store if needed. Record 1 is
     * overwritten once any record exists; otherwise the record is added, and as a store's first
     * record it gets id 1. Errors are swallowed after an attempt to close the store, and
     * recordStore is cleared either way so the next call reopens it.
     */
    private static void saveToRecordStore() {
        try {
            if (recordStore == null) recordStore = RecordStore
                    .openRecordStore("GAMEROOM", true);
            if (recordStore != null) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bout);
                out.writeUTF(nickname);
                out.flush();
                byte[] rec = bout.toByteArray();
                out.close();
                if (recordStore.getNumRecords() != 0)
                    recordStore.setRecord(1, rec, 0, rec.length);
                else
                    recordStore.addRecord(rec, 0, rec.length);
            }
            recordStore.closeRecordStore();

        } catch (Exception running) {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        recordStore = null;
        System.gc();
    }

    /**
     * Reads the saved nickname from record 1 of GAMEROOM without creating the store. On success
     * nicknameSet is true and screen 47 shows; any failure, such as no store yet, falls back to
     * task 1, which asks the server for the nickname.
     */
    public static void loadFromRecordStore() {
        DataInputStream in = null;
        nicknameSet = false;
        boolean noError = false;
        try {
            if (recordStore == null)
                recordStore = RecordStore.openRecordStore("GAMEROOM", false);
            if (recordStore != null) {
                byte[] rec = recordStore.getRecord(1);
                try {
                    in = new DataInputStream(new ByteArrayInputStream(rec));
                    nickname = in.readUTF();
                } finally {
                    in.close();
                }
                recordStore.closeRecordStore();
                recordStore = null;
                System.gc();
                noError = true;
            }

        } catch (final Exception loading) {

        }
        if (noError) {
            nicknameSet = true;
            Game.shots.changeScreen(47);
        } else {
            Game.shots.changeScreen(52);
            worker = new CommunityWorker(1);
            worker.start();
        }
    }

    /**
     * Submits the value from Game.nextId() and collects the server's message in scoreMessage. A
     * negative status shows screen 62 in community 1 or 58 elsewhere; success records
     * submittedScore, clears pendingSync, resets the save slot and shows screen 57.
     */
    private static synchronized void submitScore() {
        scoreMessage = new StringBuffer();
        currentScore = Game.nextId();
        int code = addHighScore(currentScore, null, null, scoreMessage);
        if (code < 0) {
            if (community == 1)
                Game.shots.changeScreen(62);
            else
                Game.shots.changeScreen(58);
        } else {
            submittedScore = currentScore;
            pendingSync = false;
            Game.saveSlot.reset();
            Game.shots.changeScreen(57);
        }
    }

    /**
     * Resubmits pendingScore before another request. On failure it clears Game.sessionFlag, keeps
     * pendingSync set so the next task tries again, shows the same failure screens as submitScore
     * and returns false so the caller skips its query.
     */
    private static boolean submitPendingScore() {
        scoreMessage = null;
        int code = addHighScore(pendingScore, null, null, null);
        if (code < 0) {
            Game.sessionFlag = 0;
            pendingSync = true;
            if (community == 1)
                Game.shots.changeScreen(62);
            else
                Game.shots.changeScreen(58);
            return false;
        } else {
            submittedScore = pendingScore;
            pendingSync = false;
            Game.saveSlot.reset();
        }
        return true;
    }

    static {
        keypadCharsSpecial = new char[]
                {'_', '0'};
        keypadCharsAbc2 = new char[]
                {'A', 'B', 'C', 'a', 'b', 'c', '2'};
        keypadCharsDef3 = new char[]
                {'D', 'E', 'F', 'd', 'e', 'f', '3'};
        keypadCharsGhi4 = new char[]
                {'G', 'H', 'I', 'g', 'h', 'i', '4'};
        keypadCharsJkl5 = new char[]
                {'J', 'K', 'L', 'j', 'k', 'l', '5'};
        keypadCharsMno6 = new char[]
                {'M', 'N', 'O', 'm', 'n', 'o', '6'};
        keypadCharsPqrs7 = new char[]
                {'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7'};
        keypadCharsTuv8 = new char[]
                {'T', 'U', 'V', 't', 'u', 'v', '8'};
        keypadCharsWxyz9 = new char[]
                {'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'};
        keypadEnabled = true;
        lastKey = -1;
        // -1 means no key is cycling, and freshKeyPress starting true makes the first press
        // append.
        cycleIndex = -1;
        lastKeyCode = -1;
        freshKeyPress = true;
        topScore = 0;
        operatorConfigured = false;
        threshold = 3 + Game.baseTime;
        // Integer division: maxItems 10 gives 6.
        maxVisible = Game.maxItems * 2 / 3;
    }
}
