/*
 * Runs one online request per thread, with the branch chosen by taskType: nickname lookup,
 * high-score fetch, game recommendations, user registration, score submission or game rating. Each
 * static start method sets racer state 52, then creates and starts a worker. The worker opens a
 * connection, writes the shared request header from openRequest followed by a command name and its
 * arguments, and reads the reply through openResponse. It closes everything with closeQuietly and
 * reports the outcome by setting a racer state. Static fields carry state between calls: the
 * session id, the operator settings from initFromApp, the nickname cached in the GAMEROOM record
 * store, and the multi-tap entry buffers edited by handleKey.
 */
package unnamed;

import com.ixtatec.ff42d.FF42D;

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
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class NetworkTask extends Thread {
   /**
    * Each array lists the characters one number key cycles through, in tap order. The last element
    * is always the key's own digit, and appendChar relies on that for the nickname buffer.
    */
   private static final char[] keysSymbols = new char[]{'_', '0'};
   private static final char[] keysAbc2 = new char[]{'A', 'B', 'C', 'a', 'b', 'c', '2'};
   private static final char[] keysDef3 = new char[]{'D', 'E', 'F', 'd', 'e', 'f', '3'};
   private static final char[] keysGhi4 = new char[]{'G', 'H', 'I', 'g', 'h', 'i', '4'};
   private static final char[] keysJkl5 = new char[]{'J', 'K', 'L', 'j', 'k', 'l', '5'};
   private static final char[] keysMno6 = new char[]{'M', 'N', 'O', 'm', 'n', 'o', '6'};
   private static final char[] keysPqrs7 = new char[]{'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7'};
   private static final char[] keysTuv8 = new char[]{'T', 'U', 'V', 't', 'u', 'v', '8'};
   private static final char[] keysWxyz9 = new char[]{'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'};
   /**
    * Opened lazily, and set back to null after every load or save so that the next call reopens
    * the store.
    */
   private static RecordStore recordStore;
   /**
    * Holds the most recently started task; each start method overwrites it.
    */
   private static Thread worker;
   private int taskType;
   /**
    * Computed by startRateGame, then sent by the rating task and compared with the server's reply.
    */
   private static int rating;
   public static MIDlet midlet;
   /**
    * Stays 0 unless initFromApp recognises the operator property; a nonzero value makes
    * initFromApp call setup.
    */
   public static int operatorCode;
   public static boolean operatorFlag;
   public static String sessionId = "";
   public static boolean hasNickname;
   public static String nickname;
   /**
    * handleKey and appendChar grow this buffer and userIdBuffer to at most 10 characters.
    */
   public static StringBuffer nickBuffer = new StringBuffer(10);
   public static StringBuffer userIdBuffer = new StringBuffer(10);
   public static boolean canSubmit = true;
   /**
    * Holds multi-tap state. charIndex is the position in the current key's array, with -1 meaning
    * no cycle is under way. lastKeyCode is the key last handled. startNewChar decides whether the
    * next tap appends a character or replaces the last one.
    */
   public static int pendingKey = -1;
   /**
    * Set to the elapsed time plus 666 ms on each multi-tap edit of a buffer other than the
    * nickname buffer.
    */
   public static int lastEditTime;
   public static int charIndex = -1;
   public static int lastKeyCode = -1;
   public static boolean startNewChar = true;
   /**
    * Created in initFromApp and filled by the high-score task from the server reply.
    */
   public static Geometry highScores;
   public static int currentScore;
   public static boolean retryPending;
   public static int lastScore;
   public static int candidateScore;
   public static int rank = 0;
   public static boolean hasOperator = false;
   /**
    * Both values are computed once, when the class loads, from the Engine values at that moment;
    * for example, a screenWidth of 240 gives a maxTime of 160.
    */
   public static int maxTries = 3 + Engine.fontHeight;
   public static int maxTime = Engine.screenWidth * 2 / 3;
   public static Vector recommendedGames;
   public static StringBuffer responseBuffer;
   public static StringBuffer registerResult;

   /**
    * Only the static start methods and loadSavedData create instances; taskType selects the branch
    * in run.
    */
   private NetworkTask(int taskType) {
      this.taskType = taskType;
   }

   public static void setup(MIDlet midletApp, String session) {
      midlet = midletApp;
      sessionId = session;
   }

   /**
    * Reads the endpoint from the application property on every call and trims it before opening.
    */
   public static HttpConnection openConnection() throws IOException {
      String uri = midlet.getAppProperty("UNITYENTRYPOINT");
      uri = uri.trim();
      return (HttpConnection)Connector.open(uri);
   }

   /**
    * Returns null when the status is not 200, and treats a failure to read the status as status 0.
    * Callers then read from the null stream, and their catch blocks turn that into their own
    * failure values.
    */
   public static DataInputStream openResponse(HttpConnection connection) {
      try {
         DataInputStream stream = null;

         int responseCode;
         try {
            responseCode = connection.getResponseCode();
         } catch (IOException ex) {
            responseCode = 0;
         }

         if (responseCode == 200) {
            stream = ((InputConnection)connection).openDataInputStream();
            // skip the response header
            try {
               stream.readLong();
               stream.readInt();
               stream.readUTF();
               stream.readInt();
            } catch (IOException e) {
               closeQuietly(stream, null, null);
               // Closes the stream before rethrowing so that a partly read header does not leave
               // it open. sneakyThrow lets the checked IOException pass out of this method, which
               // does not declare it.
               throw e;
            }
         }

         return stream;
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   /**
    * Any failure, including a store that does not exist, is ignored.
    */
   public static void clearRecordStore() {
      try {
         RecordStore.deleteRecordStore("GAMEROOM");
      } catch (Throwable ex) {
         // ignore
      }
   }

   /**
    * Joins the lobby base property and the main-page property into one URL and asks the platform
    * to open it.
    */
   public static void openLobby() {
      StringBuffer url = new StringBuffer();
      url.append(((MIDlet)Engine.midlet).getAppProperty("PCS-Game-Lobby-URI"));
      url.append(((MIDlet)Engine.midlet).getAppProperty("PCS-Game-Main"));
      Engine.midlet.openUrl(url.toString());
   }

   /**
    * Maps the operator property to operatorCode and operatorFlag. An unrecognised name still sets
    * hasOperator but leaves operatorCode unchanged. Because the fields are static, a code set by
    * an earlier call persists.
    */
   public static void initFromApp(FF42D app) {
      highScores = new Geometry(false);
      String operatorName = ((MIDlet)app).getAppProperty("OPERATORCOMMUNITY");
      if (((MIDlet)app).getAppProperty("OPERATORCOMMUNITY") != null) {
         hasOperator = true;
         if (operatorName.equals("SPR")) {
            operatorCode = 1;
            operatorFlag = false;
         }

         if (operatorName.equals("CNG")) {
            operatorCode = 3;
            operatorFlag = true;
         }

         if (operatorName.equals("IPC")) {
            operatorCode = 2;
            operatorFlag = true;
         }
      }

      if (operatorCode != 0) {
         setup(Engine.midlet, Engine.sessionKey);
      }
   }

   /**
    * Resubmits candidateScore without collecting response text. A negative server result, or a
    * failed request (which returns -1), resets menuIndex, keeps retryPending set, shows state 62
    * for operator 1 or 58 otherwise, and returns false so that the caller skips its own request.
    */
   private static boolean retryScoreSubmit() {
      responseBuffer = null;
      if (addHighScore(candidateScore, null, null, null) < 0) {
         Engine.menuIndex = 0;
         retryPending = true;
         int msgCode;
         Racer racer;
         if (operatorCode == 1) {
            msgCode = 62;
            racer = Engine.racer;
         } else {
            msgCode = 58;
            racer = Engine.racer;
         }

         racer.setState(msgCode);
         return false;
      } else {
         lastScore = candidateScore;
         retryPending = false;
         Engine.scoreBoard.reset();
         return true;
      }
   }

   /**
    * Synchronized on the class. A fresh responseBuffer collects the server text. On success the
    * score becomes lastScore and state 57 is shown; on failure the state is 62 or 58, as in
    * retryScoreSubmit.
    */
   private static synchronized void submitScore() {
      responseBuffer = new StringBuffer();
      currentScore = Engine.getScore();
      Racer racer;
      int msgCode;
      if (addHighScore(currentScore, null, null, responseBuffer) >= 0) {
         lastScore = currentScore;
         retryPending = false;
         Engine.scoreBoard.reset();
         racer = Engine.racer;
         msgCode = 57;
      } else if (operatorCode == 1) {
         racer = Engine.racer;
         msgCode = 62;
      } else {
         racer = Engine.racer;
         msgCode = 58;
      }

      racer.setState(msgCode);
   }

   public static void startSubmitScore() {
      // Every start method first switches the racer to state 52, then runs its request on a new
      // thread so that the caller does not block on the network.
      Engine.racer.setState(52);
      worker = new NetworkTask(5);
      worker.start();
   }

   public static void startRegister() {
      Engine.racer.setState(52);
      worker = new NetworkTask(4);
      worker.start();
   }

   public static void startFetchHighScores() {
      Engine.racer.setState(52);
      worker = new NetworkTask(2);
      worker.start();
   }

   public static void startRecommendGames() {
      Engine.racer.setState(52);
      worker = new NetworkTask(3);
      worker.start();
   }

   public static void startRateGame(int ratingIndex) {
      int ratingValue;
      // Converts a menu index counted from the top into a rating: operator 2 uses a scale of 5,
      // and all others use 10. For example, index 3 gives 2 on the 5 scale and 7 on the 10 scale.
      if (operatorCode == 2) {
         ratingValue = 5;
      } else {
         ratingValue = 10;
      }

      rating = ratingValue - ratingIndex;
      Engine.racer.setState(52);
      worker = new NetworkTask(6);
      worker.start();
   }

   // Multi-tap text entry: each number key cycles through its characters
   public static void handleKey(StringBuffer buffer) {
      // The key comes from Engine.keyCode rather than a parameter; the select key leaves the
      // buffer untouched.
      int key = Engine.keyCode;
      if (key == Engine.keySelect) {
         return;
      }

      if (key == Engine.keyClear) {
         // Deleting a character also ends the current cycle, so the next tap appends instead of
         // replacing the character before it.
         if (buffer.length() > 0) {
            buffer.setLength(buffer.length() - 1);
            startNewChar = true;
            charIndex = -1;
         }
      } else if (key == Engine.key0) {
         // A key that differs from the last one ends the previous cycle. The same key pressed
         // again keeps charIndex, so appendChar advances through that key's characters: pressing 2
         // twice first appends 'A', then replaces it with 'B'.
         if (charIndex != -1 && lastKeyCode != Engine.key0) {
            charIndex = -1;
            startNewChar = true;
         }

         appendChar(keysSymbols, buffer);
         lastKeyCode = Engine.key0;
      } else if (key == Engine.key1) {
         // && binds tighter than ||, so the literal '1' is appended only to the two known buffers,
         // and only while they hold fewer than 10 characters.
         if (buffer.length() < 10 && buffer == nickBuffer || buffer.length() < 10 && buffer == userIdBuffer) {
            buffer.append('1');
         }

         lastKeyCode = Engine.key1;
         startNewChar = true;
      } else if (key == Engine.key2) {
         if (charIndex != -1 && lastKeyCode != Engine.key2) {
            charIndex = -1;
            startNewChar = true;
         }

         appendChar(keysAbc2, buffer);
         lastKeyCode = Engine.key2;
      } else if (key == Engine.key3) {
         if (charIndex != -1 && lastKeyCode != Engine.key3) {
            charIndex = -1;
            startNewChar = true;
         }

         appendChar(keysDef3, buffer);
         lastKeyCode = Engine.key3;
      } else if (key == Engine.key4) {
         if (charIndex != -1 && lastKeyCode != Engine.key4) {
            charIndex = -1;
            startNewChar = true;
         }

         appendChar(keysGhi4, buffer);
         lastKeyCode = Engine.key4;
      } else if (key == Engine.key5) {
         if (charIndex != -1 && lastKeyCode != Engine.key5) {
            charIndex = -1;
            startNewChar = true;
         }

         appendChar(keysJkl5, buffer);
         lastKeyCode = Engine.key5;
      } else if (key == Engine.key6) {
         if (charIndex != -1 && lastKeyCode != Engine.key6) {
            charIndex = -1;
            startNewChar = true;
         }

         appendChar(keysMno6, buffer);
         lastKeyCode = Engine.key6;
      } else if (key == Engine.key7) {
         if (charIndex != -1 && lastKeyCode != Engine.key7) {
            charIndex = -1;
            startNewChar = true;
         }

         appendChar(keysPqrs7, buffer);
         lastKeyCode = Engine.key7;
      } else if (key == Engine.key8) {
         if (charIndex != -1 && lastKeyCode != Engine.key8) {
            charIndex = -1;
            startNewChar = true;
         }

         appendChar(keysTuv8, buffer);
         lastKeyCode = Engine.key8;
      } else if (key == Engine.key9) {
         if (charIndex != -1 && lastKeyCode != Engine.key9) {
            charIndex = -1;
            startNewChar = true;
         }

         appendChar(keysWxyz9, buffer);
         lastKeyCode = Engine.key9;
      }
   }

   private static void appendChar(char[] chars, StringBuffer buffer) {
      // Advances through the key's characters and wraps around: keysAbc2 has 7 entries, so after
      // '2' at index 6 the next tap returns to 'A' at index 0.
      ++charIndex;
      if (charIndex >= chars.length) {
         charIndex = 0;
      }

      // For buffers other than the nickname buffer, a new cycle appends a character if there is
      // room, and a repeated tap overwrites the last character.
      if (buffer != nickBuffer) {
         if (startNewChar) {
            if (buffer.length() < 10) {
               buffer.append(chars[charIndex]);
            }
         } else {
            char c = chars[charIndex];
            buffer.setCharAt(userIdBuffer.length() - 1, c);
         }

         lastEditTime = Engine.getElapsedMillis() + 666;
         startNewChar = false;
      } else {
         // this buffer only takes the key's digit
         if (nickBuffer.length() < 10) {
            nickBuffer.append(chars[chars.length - 1]);
         }

         // Resetting the index makes every tap start the key's cycle afresh.
         charIndex = -1;
      }
   }

   /**
    * Closes the output, then the input, then the connection. Any argument may be null, and an
    * IOException from any close is swallowed, so the remaining resources are still closed.
    */
   public static void closeQuietly(DataInputStream input, DataOutputStream output, HttpConnection connection) {
      if (output != null) {
         try {
            output.close();
         } catch (IOException e) {
            // ignore
         }
      }

      if (input != null) {
         try {
            input.close();
         } catch (IOException e) {
            // ignore
         }
      }

      if (connection != null) {
         try {
            ((Connection)connection).close();
         } catch (IOException e) {
            // ignore
         }
      }
   }

   public static DataOutputStream openRequest(HttpConnection connection, int version) {
      try {
         connection.setRequestMethod("POST");
         String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
         if (contentType != null) {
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
         DataOutputStream output = new DataOutputStream(((OutputConnection)connection).openOutputStream());
         String userIdKey;
         // The user-tag property, when present, names which application property holds the user
         // id; otherwise the default key is used.
         if (midlet.getAppProperty("UNITYUSERTAG") != null) {
            userIdKey = midlet.getAppProperty("UNITYUSERTAG");
            userIdKey = userIdKey.trim();
         } else {
            userIdKey = "UNITYUSERID";
         }

         output.writeInt(90001);
         output.writeUTF(midlet.getAppProperty(userIdKey).trim());
         output.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
         // A missing or unparsable game id is sent as -1 instead of failing the request. A bad
         // device id, by contrast, throws and is rethrown unchecked.
         int gameId = -1;

         try {
            String gameIdStr = midlet.getAppProperty("UNITYGAMEID");
            if (gameIdStr != null) {
               gameId = Integer.parseInt(gameIdStr.trim());
            }
         } catch (Exception e) {
            gameId = -1;
         }

         output.writeInt(gameId);
         output.writeUTF(sessionId);
         output.writeInt(0);
         output.writeInt(version);
         return output;
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   /**
    * Returns the server's status, or -1 if any step fails, including a non-200 reply whose null
    * stream makes the read throw. When a response buffer is given, the server's text is appended
    * to it.
    */
   public static int addHighScore(int score, String userId, String nick, StringBuffer response) {
      DataInputStream responseStream = null;
      int result = -1;
      DataOutputStream output = null;
      HttpConnection connection = null;

      try {
         connection = openConnection();
         output = openRequest(connection, 1);
         output.writeUTF("addHighScore");
         output.writeInt(score);
         output.writeUTF("");
         output.writeUTF("");
         DataInputStream input = openResponse(connection);
         responseStream = input;
         int returnCode = input.readInt();
         result = returnCode;
         if (response != null) {
            response.append(input.readUTF());
         }
      } catch (Exception e) {
         // ignore
      } finally {
         closeQuietly(responseStream, output, connection);
      }

      return result;
   }

   public final void run() {
      try {
         int returnCode;
         // Looks up the nickname on the server. This local nickBuffer hides the static field of
         // the same name.
         if (this.taskType == 1) {
            DataInputStream myStream = null;
            DataOutputStream session = null;
            StringBuffer nickBuffer = new StringBuffer();
            returnCode = 0;
            HttpConnection connection = null;

            try {
               connection = openConnection();
               session = openRequest(connection, 1);
               session.writeUTF("LookupUserProp");
               session.writeUTF("nickname");
               myStream = openResponse(connection);
               returnCode = myStream.readInt();
               nickBuffer.append(myStream.readUTF());
            } catch (Exception e) {
               // ignore
            } finally {
               closeQuietly(myStream, session, connection);
            }

            // A positive result stores and caches the nickname and shows state 47. A result of -40
            // shows state 46. A result of 0, which a failed request also leaves, shows state 60.
            // Any other negative value changes no state.
            if (returnCode > 0) {
               hasNickname = true;
               nickname = nickBuffer.toString();
               saveNickname();
               Engine.racer.setState(47);
            } else if (returnCode == -40) {
               Engine.racer.setState(46);
            } else if (returnCode == 0) {
               Engine.racer.setState(60);
            }
         }

         if (this.taskType == 2) {
            boolean canFetch = true;
            // A pending score resubmission runs first; if it fails, the fetch is skipped and the
            // retry state set by retryScoreSubmit remains shown.
            if (retryPending) {
               canFetch = retryScoreSubmit();
            }

            if (canFetch) {
               try {
                  Geometry geometry = highScores;
                  DataInputStream input = null;
                  DataOutputStream output = null;
                  HttpConnection connection = null;

                  DataInputStream responseStream = null;
                  try {
                     connection = openConnection();
                     output = openRequest(connection, 1);
                     output.writeUTF("getHighScore");
                     output.writeInt(0);
                     output.writeInt(10);
                     output.writeUTF("");
                     responseStream = openResponse(connection);
                     // A negative status discards the stream, so readScores receives null.
                     if (responseStream.readInt() < 0) {
                        responseStream.close();
                        responseStream = null;
                     }
                  } catch (Exception e) {
                     closeQuietly(responseStream, null, null);
                     responseStream = null;
                  } finally {
                     // the response stream stays open for reading the scores
                     closeQuietly(input, output, connection);
                  }

                  // The stream is only read here, after the finally block has closed the output
                  // and the connection.
                  rank = geometry.readScores(responseStream);
               } catch (Exception e) {
                  // An exception while fetching or reading shows state 51 and ends the task;
                  // otherwise state 44 follows.
                  Engine.racer.setState(51);
                  return;
               } catch (Throwable e) {
                  Racer racer;
                  if (0 != 0) {
                     racer = Engine.racer;
                     returnCode = 51;
                  } else {
                     racer = Engine.racer;
                     returnCode = 44;
                  }

                  racer.setState(returnCode);
                  throw e;
               }

               Engine.racer.setState(44);
            }
         }

         if (this.taskType == 3) {
            boolean proceed = true;
            if (retryPending) {
               proceed = retryScoreSubmit();
            }

            if (proceed) {
               DataInputStream recResponse = null;
               returnCode = 0;
               DataOutputStream recOutput = null;
               Connection recConnection = null;

               try {
                  try {
                     HttpConnection conn = openConnection();
                     recConnection = conn;
                     recOutput = openRequest(conn, 1);
                     recOutput.writeUTF("M7RecommendGame");
                     DataInputStream resp = openResponse(conn);
                     recResponse = resp;
                     // A positive count is followed by a second int, the number of game names, and
                     // then that many UTF strings. Each success replaces recommendedGames with a
                     // new Vector.
                     int count = resp.readInt();
                     if (count > 0) {
                        returnCode = count;
                        int numGames = resp.readInt();
                        recommendedGames = new Vector(numGames);

                        for (int j = 0; j < numGames; ++j) {
                           recommendedGames.addElement(resp.readUTF());
                        }
                     }

                     returnCode = count;
                  } finally {
                     closeQuietly(recResponse, recOutput, (HttpConnection)recConnection);
                  }
               } catch (Exception e) {
                  Engine.racer.setState(51);
                  return;
               } catch (Throwable e) {
                  if (returnCode > 0) {
                     Engine.racer.setState(59);
                  } else {
                     Engine.racer.setState(51);
                  }

                  throw e;
               }

               // State 59 means at least one result was reported; a zero or negative count shows
               // state 51.
               if (returnCode > 0) {
                  Engine.racer.setState(59);
               } else {
                  Engine.racer.setState(51);
               }
            }
         }

         if (this.taskType == 4) {
            String userIdStr = null;
            // The nickBuffer text is sent as a second string for every operator except 2.
            if (operatorCode != 2) {
               userIdStr = nickBuffer.toString();
            }

            registerResult = new StringBuffer();
            String userId = userIdBuffer.toString();
            DataOutputStream regOutput = null;
            DataInputStream regInput = null;
            HttpConnection regConnection = null;
            returnCode = 0;
            StringBuffer responseBuf = registerResult;

            try {
               regConnection = openConnection();
               regOutput = openRequest(regConnection, 1);
               regOutput.writeUTF("REGISTERUSER");
               regOutput.writeUTF(userId);
               if (userIdStr != null) {
                  regOutput.writeUTF(userIdStr);
               }

               regInput = openResponse(regConnection);
               returnCode = regInput.readInt();
               responseBuf.append(regInput.readUTF());
            } catch (Exception e) {
               // ignore
            } finally {
               closeQuietly(regInput, regOutput, regConnection);
            }

            // A positive result caches the userIdBuffer text as the nickname and saves it (state
            // 61). A negative result shows state 53. A result of 0, which a failed request also
            // leaves, shows state 54.
            hasNickname = false;
            if (returnCode > 0) {
               hasNickname = true;
               nickname = userIdBuffer.toString();
               saveNickname();
               Engine.racer.setState(61);
            } else if (returnCode != 0) {
               Engine.racer.setState(53);
            } else {
               Engine.racer.setState(54);
            }
         }

         if (this.taskType == 5) {
            submitScore();
         }

         if (this.taskType == 6) {
            boolean proceed = true;
            if (retryPending) {
               proceed = retryScoreSubmit();
            }

            if (proceed) {
               // The server is expected to echo the rating it received. A mismatch, or a failed
               // request that leaves 0, shows state 51; a matching echo shows state 49.
               int ratingValue = rating;
               DataOutputStream ratingOutput = null;
               int ratingResult = 0;
               DataInputStream ratingInput = null;
               HttpConnection ratingConnection = null;

               try {
                  ratingConnection = openConnection();
                  ratingOutput = openRequest(ratingConnection, 1);
                  ratingOutput.writeUTF("RATEGAME");
                  ratingOutput.writeInt(ratingValue);
                  ratingInput = openResponse(ratingConnection);
                  ratingResult = ratingInput.readInt();
               } catch (Exception e) {
                  // ignore
               } finally {
                  closeQuietly(ratingInput, ratingOutput, ratingConnection);
               }

               if (ratingResult != rating) {
                  returnCode = 51;
                  Engine.racer.setState(returnCode);
               } else {
                  Engine.racer.setState(49);
               }
            }
         }
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   /**
    * Tries the locally saved nickname in record 1 without creating the store. If the store or the
    * record is missing, or reading fails, it falls back to the server lookup in task 1.
    */
   public static void loadSavedData() {
      boolean success = false;
      DataInputStream input = null;
      hasNickname = false;

      try {
         if (recordStore == null) {
            recordStore = RecordStore.openRecordStore("GAMEROOM", false);
         }

         if (recordStore != null) {
            byte[] nicknameBytes = recordStore.getRecord(1);

            try {
               input = new DataInputStream(new ByteArrayInputStream(nicknameBytes));
               nickname = input.readUTF();
               input.close();
               recordStore.closeRecordStore();
               recordStore = null;
               // On success the store is closed and released before the nickname is reported
               // through state 47.
               System.gc();
               success = true;
            } finally {
               input.close();
            }
         }
      } catch (Exception e) {
         // ignore
      }

      if (!success) {
         Engine.racer.setState(52);
         worker = new NetworkTask(1);
         worker.start();
      } else {
         hasNickname = true;
         Engine.racer.setState(47);
      }
   }

   /**
    * Opens the store, creating it if needed, and writes the nickname as UTF. An empty store gets
    * its first record through addRecord, which in a new store receives id 1; otherwise record 1 is
    * overwritten. The store is always released afterwards.
    */
   private static void saveNickname() {
      try {
         if (recordStore == null) {
            recordStore = RecordStore.openRecordStore("GAMEROOM", true);
         }

         if (recordStore != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(baos);
            output.writeUTF(nickname);
            output.flush();
            output.close();
            byte[] data = baos.toByteArray();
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

   // Rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast lets the compiler infer T as an unchecked type at each call site. The
      // RuntimeException return type lets callers write throw sneakyThrow(t), so the compiler
      // treats the call as ending the method.
      throw (T) thrown;
   }
}
