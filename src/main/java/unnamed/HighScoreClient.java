/*
 * Runs one network request per background thread against a server whose URL comes from an
 * application property, and also stores the nickname locally and handles multi-tap text entry.
 * Each start method moves the game to state 52 and then starts a new thread. That thread's run
 * picks its branch by request kind. It builds a POST with openEntryConnection and openPostStream,
 * which writes a common header, reads the reply through openResponse, and ends by moving the game
 * to a result state. Static fields carry inputs and results between the UI and these threads.
 * configure must set midlet before any request, because every request reads properties from it.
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

/**
 * Each instance performs the one request chosen by jsrType; the static thread field only keeps the
 * most recently started worker.
 */
public final class HighScoreClient extends Thread {

	/**
	 * Character rings for multi-tap entry, one per key. Repeated taps cycle through a ring, and
	 * the last element is the key's digit, which is all the number entry takes.
	 */
	private static final char	multiTapDigits[]     = new char [] { '_', '0' };
	private static final char	multiTapAbc[]        = new char [] { 'A', 'B', 'C', 'a', 'b', 'c', '2' };
	private static final char	multiTapDef[]        = new char [] { 'D', 'E', 'F', 'd', 'e', 'f', '3' };
	private static final char	multiTapGhi[]        = new char [] { 'G', 'H', 'I', 'g', 'h', 'i', '4' };
	private static final char	multiTapJkl[]        = new char [] { 'J', 'K', 'L', 'j', 'k', 'l', '5' };
	private static final char	multiTapMno[]        = new char [] { 'M', 'N', 'O', 'm', 'n', 'o', '6' };
	private static final char	multiTapPqrs[]       = new char [] { 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7' };
	private static final char	multiTapTuv[]        = new char [] { 'T', 'U', 'V', 't', 'u', 'v', '8' };
	private static final char	multiTapWxyz[]       = new char [] { 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9' };

	private static Thread thread		= null;

	public static MIDlet midlet;
	private static RecordStore rs;

	/**
	 * Set by initFromAppProperties. Type 1 shows state 62 instead of 58 after a failed submit.
	 * Type 2 registers without the email and rates on a 5-point scale.
	 */
	public static int	operatorType		= 0; /* 0 is default, 1 is SPRINT, 2 is iPCS, 3 is ChiNG */
	public static boolean	operatorQuery		= false;

	/**
	 * One of the request constants below, fixed at construction and read only by run.
	 */
	private int jsrType;


	public static boolean	nicknameAvailable	= false;
	public static String	nickname		= null;
	public static String	gameTag			= "";

	/**
	 * Score resent by trySubmitScore; submittedScore holds the last score the server accepted.
	 */
	public static int	gamerScore;
	public static int	submittedScore;

	public static StringBuffer	serverMessage;

	// multi-tap key ring-buffer
	public static StringBuffer	nameEntryBuffer		= new StringBuffer (10);
	/**
	 * Holds the nickname being typed, up to 10 characters. nameEntryBuffer only ever gets digits,
	 * and registration sends it as the email.
	 */
	public static StringBuffer	registrationBuffer	= new StringBuffer (10);
	public static boolean		CONFIG_TAP_ENABLED	= true;
	public static int		lastKeyCode		= -1;
	/**
	 * Deadline in elapsed milliseconds, set 666 after each letter tap.
	 */
	public static int		multiTapTimer;
	public static int		charIndex		= -1; // -1 resets tapping
	/**
	 * Last digit key handled; pressing a different key while a tap cycle is running starts a new
	 * character.
	 */
	public static int		prevKey			= -1;
	/**
	 * True when the next tap appends a character, false when it replaces the last one.
	 */
	public static boolean		firstMultitap		= true;

	public static Vector	recommendedGames;

	public static BitmapFont	gOut;

	private static int	rating;
	public static StringBuffer	regMessage;

	/**
	 * Set by a failed trySubmitScore. While it is true, the highscore, recommendation and rating
	 * requests first resend gamerScore.
	 */
	public static boolean	pendingRetry	= false;
	public static int	pendingScore;

	public static int	serverRank		= 0;

	public static boolean	useDirectUrl		= false;

	/**
	 * Computed once at class initialization from GameCanvas values.
	 */
	public static int	entryRowHeight		= 3 + GameCanvas.lineHeight;
	public static int	entryBoxWidth		= GameCanvas.screenWidth * 2 / 3;


	/**
	 * Request kinds that select the branch taken in run.
	 */
	private static final int	GET_NICKNAME	= 1;
	private static final int	GET_HIGHSCORES	= 2;
	private static final int	GET_RECOMMENDED	= 3;
	private static final int	REGISTER	= 4;
	private static final int	SUBMIT_SCORE	= 5;
	private static final int	RATE		= 6;

	private HighScoreClient(final int jsrType) {
		super();
		this.jsrType = jsrType;
	}

	/**
	 * Tests jsrType against each kind in turn, and at most one branch matches. When GET_NICKNAME
	 * gets a negative code other than -40, no branch moves the game to a new state.
	 */
	public void run() {
		int numScores;
		DataOutputStream out = null;
		DataInputStream in = null;
		boolean doSubmitScore = true;
		HttpConnection conn = null;

		// The reply is a status int followed by the nickname string.
		if (jsrType == GET_NICKNAME) {
			int responseCode = 0;
			StringBuffer nicknameBuffer = new StringBuffer ();

			try {

				conn = openEntryConnection ();
				out = openPostStream (conn, 1);

				out.writeUTF ("LookupUserProp");
				out.writeUTF ("nickname");

				in = openResponse (conn);
				responseCode = in.readInt ();
				nicknameBuffer.append (in.readUTF ());

			}catch (Exception e){
				// responseCode keeps whatever was read before the failure
			} finally {
				closeQuietly (in, out, conn);
			}

			// A positive code keeps and stores the nickname and goes to 47. A failure before the
			// code is read leaves 0, which goes to 60 like a real 0 reply.
			if (responseCode > 0) {
				nicknameAvailable = true;
				nickname = nicknameBuffer.toString ();
				saveNickname ();
				GameCanvas.gameState.goToState (47);

				return;
			} else if( responseCode == -40 ){
				GameCanvas.gameState.goToState( 46 );
				return;
			} else if( responseCode == 0 ){
				GameCanvas.gameState.goToState (60);
				return;
			}
		}

		if ( jsrType == GET_HIGHSCORES ) {

			// A score left from a failed submission is resent first. If that fails again,
			// trySubmitScore has already moved to an error state and the fetch is skipped.
			if( pendingRetry ){
				doSubmitScore = trySubmitScore();
			}

			if( doSubmitScore == true ){

				BitmapFont of = gOut;
				boolean failed = false;
				try {
					try {
						conn = openEntryConnection ();

						out = openPostStream (conn, 1);

						out.writeUTF ("getHighScore");
						out.writeInt (0);
						out.writeInt (10); // max number of scores to get
						out.writeUTF ("");

						in = openResponse (conn);

						int rc = in.readInt ();

						// A negative status drops the stream, so loadStrings is passed null
						// instead.
						if( rc < 0 ){
							in.close ();
							in = null;
						}
					}catch (Exception e){
						// On failure everything is closed and cleared, so the finally below has
						// nothing left to close and loadStrings is passed null.
						closeQuietly (in, out, conn);
						in = null;
						out = null;
						conn = null;
					} finally {
						// the response stream stays open for the score list
						closeQuietly (null, out, conn);
					}
					// serverRank takes the value loadStrings returns. Any exception here leads to
					// state 51, otherwise to 44.
					serverRank = of.loadStrings (in);
				}catch (Exception e){
					failed = true;
				} finally {
					GameCanvas.gameState.goToState (failed ? 51 : 44);
				}
			}
		}

		if ( jsrType == GET_RECOMMENDED) {
			if( pendingRetry ){
				doSubmitScore = trySubmitScore();
			}

			if( doSubmitScore == true ){

				int resultCode = 0;

				try {
					try {

						conn = openEntryConnection ();
						out = openPostStream(conn, 1);
						out.writeUTF ("M7RecommendGame");
						in = openResponse(conn);

						// A positive status is followed by a count and then that many game name
						// strings.
						resultCode = in.readInt();

						if( resultCode > 0 ){

							numScores = in.readInt ();
							recommendedGames = new Vector(numScores);

							for (int i = 0; i < numScores; i++) {
								recommendedGames.addElement( in.readUTF() );
							}
						}
					} finally {
						// Null streams are skipped. A failure in the request reaches the outer catch,
						// which forces resultCode to 0 and leads to state 51.
						closeQuietly (in, out, conn);
					}

				}catch (Exception e){
					// any failure is reported as an error
					resultCode = 0;
				} finally {
					// Only a positive status reaches 59; a zero or negative status from the server
					// also goes to 51.
					if( resultCode > 0 ){
						GameCanvas.gameState.goToState (59);
					}else{
						GameCanvas.gameState.goToState(51);
					}
				}
			}
		}

		if ( jsrType == REGISTER ) {
			int rc = 0;
			String email = null;

			// Operator type 2 registers with the nickname only; every other type also sends
			// nameEntryBuffer as the email.
			if( operatorType != 2 ){
				email = nameEntryBuffer.toString();
			}

			regMessage = new StringBuffer ();

			String nn = registrationBuffer.toString ();

			// Alias of regMessage, so the server's reply text becomes visible through that static
			// field.
			StringBuffer bossString = regMessage;

			try {
				conn = openEntryConnection ();
				out = openPostStream (conn, 1);

				out.writeUTF ("REGISTERUSER");
				out.writeUTF (nn);

				if (email != null) {
					out.writeUTF (email);
				}

				in = openResponse (conn);
				rc = in.readInt ();
				bossString.append (in.readUTF ());

			} catch (Exception e) {
				// rc keeps whatever was read before the failure
			} finally {
				closeQuietly (in, out, conn);
			}

			// Cleared first, so only a positive code leaves a nickname marked available. Negative
			// codes go to 53, and 0, also left by a failure before the code is read, goes to 54.
			nicknameAvailable = false;

			if (rc > 0) {
				nicknameAvailable = true;
				nickname = registrationBuffer.toString ();
				saveNickname ();
				GameCanvas.gameState.goToState (61);
			} else if (rc != 0) {
				GameCanvas.gameState.goToState (53);
			} else {
				GameCanvas.gameState.goToState (54);
			}
		}

		if (jsrType == SUBMIT_SCORE) {
			submitScore ();
		}

		if (jsrType == RATE) {

			if( pendingRetry ){
				doSubmitScore = trySubmitScore();
			}

			if( doSubmitScore == true ){

				int rc = 0;

				try {
					conn = openEntryConnection ();
					out = openPostStream (conn, 1);

					out.writeUTF ("RATEGAME");
					out.writeInt (rating);

					in = openResponse (conn);
					rc = in.readInt ();

				} catch (Exception e) {
					// rc stays 0
				} finally {
					closeQuietly (in, out, conn);
				}

				// Success means the returned code equals the rating that was sent.
				if (rc == rating) {
					GameCanvas.gameState.goToState (49);
				} else {
					GameCanvas.gameState.goToState (51);
				}

			}
		}
	}

	/**
	 * Posts a score followed by two empty strings and returns the server's status code. It returns
	 * -1 when the request fails before the code is read. When message is non-null, the server's
	 * text is appended to it.
	 */
	public static int addHighScore (int points, String nn, String e, StringBuffer message) {
		int responseCode = -1;
		DataInputStream in = null;
		DataOutputStream out = null;
		HttpConnection conn = null;
		try {
			conn = openEntryConnection ();

			out = openPostStream (conn, 1);

			out.writeUTF ("addHighScore");
			out.writeInt (points);
			out.writeUTF ("");
			out.writeUTF ("");

			in = openResponse (conn);
			responseCode = in.readInt();
			if (message != null) {
				message.append (in.readUTF ());
			}

		} catch (Exception ex) {
			// responseCode keeps whatever was read before the failure
		} finally {
			closeQuietly (in, out, conn);
		}
		return responseCode;
	}

	/**
	 * Like each start method, this shows state 52 first and then launches a new worker thread.
	 */
	public static void startRecommendations () {
		GameCanvas.gameState.goToState (52);

		thread = new HighScoreClient (GET_RECOMMENDED);
		thread.start ();
	}

	// These 4 functions are where the other 4 threads start their life

		public static void startHighScoreFetch () {
			GameCanvas.gameState.goToState (52);
			thread = new HighScoreClient (GET_HIGHSCORES);
			thread.start ();
		}

		public static void startRegistration () {
			GameCanvas.gameState.goToState (52);
			thread = new HighScoreClient (REGISTER);
			thread.start ();
		}

		public static void startScoreSubmit () {
			GameCanvas.gameState.goToState (52);
			thread = new HighScoreClient (SUBMIT_SCORE);
			thread.start ();
		}

		/**
		 * Turns the selected index into the rating sent: 10 - r normally, 5 - r for operator type
		 * 2. For example, r = 3 sends 7, or 2 on type 2.
		 */
		public static void startRating (int r) {
			if (operatorType != 2) {
				rating = 10 - r;
			} else {
				rating = 5 - r;
			}
			GameCanvas.gameState.goToState (52);
			thread = new HighScoreClient (RATE);
			thread.start ();
		}


	/**
	 * Reads the nickname from record 1 of the GAMEROOM store, opened without creating it. Any
	 * failure, such as a missing store or record, falls back to fetching the nickname on a new
	 * thread. Success goes straight to state 47.
	 */
	public static void loadNickname() {
		nicknameAvailable = false;
		boolean found = false;

		DataInputStream in = null;
		try {

			if (rs == null) {
				rs = RecordStore.openRecordStore ("GAMEROOM", false);
			}

			if (rs != null) {
				byte[] data = rs.getRecord (1);

				try {
					in = new DataInputStream (new ByteArrayInputStream (data));
					nickname = in.readUTF ();
				} finally {
					in.close();
				}

				rs.closeRecordStore ();
				rs = null;
				found = true;
				System.gc ();
			}

		} catch (Exception e) {
		}

		if (found) {
			nicknameAvailable = true;
			GameCanvas.gameState.goToState (47);
			return;
		}


		// Nickname not available
		// Go online and get it.
		GameCanvas.gameState.goToState (52);
		thread = new HighScoreClient (GET_NICKNAME);
		thread.start ();
	}



	/**
	 * Writes the nickname as one UTF string into the GAMEROOM store, creating it if needed. The
	 * first save adds the record, which is ID 1 in a new store, and later saves overwrite record
	 * 1. rs is cleared afterwards on every path.
	 */
	private static void saveNickname () {
		try {
			if( rs == null ){
				rs = RecordStore.openRecordStore ("GAMEROOM", true);
			}

			if( rs != null ){
				ByteArrayOutputStream record = new ByteArrayOutputStream ();
				DataOutputStream out = new DataOutputStream (record);

				out.writeUTF (nickname);
				out.flush ();
				byte[] chunkArray = record.toByteArray ();

				out.close ();

				if( rs.getNumRecords () == 0 ){
					rs.addRecord (chunkArray, 0, chunkArray.length);
				}else{
					rs.setRecord (1, chunkArray, 0, chunkArray.length);
				}
			}
			rs.closeRecordStore();
		}catch (Exception e){
			try {
				if (rs != null) {
					rs.closeRecordStore ();
				}
			} catch (Exception ignored) {
			}
		};

		rs = null;
		System.gc ();
	}


	/**
	 * Starts a POST and writes the header every request begins with. In order: 90001, the user id,
	 * the device id, the game id, gameTag, 0 and requestType. Callers then write the command name
	 * and its arguments.
	 */
	public static DataOutputStream openPostStream( HttpConnection conn, int requestType ) throws IOException {
		conn.setRequestMethod ("POST");

		String contentType = midlet.getAppProperty ("UNITYCONTENTTYPE");

		if (contentType != null) {
			contentType = contentType.trim ();

			if ("NONE".equals(contentType)) {
				contentType = null;
			}
		} else {
			contentType = "*/*";
		}

		if (contentType != null) {
			conn.setRequestProperty ("content-type", contentType);
		}

		conn.setRequestProperty ("accept", "*/*");

		DataOutputStream out = new DataOutputStream (conn.openOutputStream());
		// The user id is read from the property named by UNITYUSERTAG, or from UNITYUSERID when
		// that tag is absent.
		String userId = "UNITYUSERID";

		if (midlet.getAppProperty ("UNITYUSERTAG") != null) {
			userId = midlet.getAppProperty ("UNITYUSERTAG").trim ();
		}

		out.writeInt (90001);
		out.writeUTF (midlet.getAppProperty (userId).trim ());
		// The device id must be present and numeric, otherwise the exception leaves this method
		// and the request fails.
		out.writeInt (Integer.parseInt (midlet.getAppProperty ("UNITYDEVICEID").trim()));

		// Stays -1 when the game id property is missing or not a number.
		int gameid = -1;

		try {
			String g = midlet.getAppProperty ("UNITYGAMEID");

			if (g != null) {
				gameid = Integer.parseInt (g.trim ());
			}
		} catch (Exception e) {
			gameid = -1;
		}

		out.writeInt (gameid);
		out.writeUTF (gameTag);
		out.writeInt (0);
		out.writeInt (requestType);

		return out;
	}


	/**
	 * Closes whichever of the three are non-null, output first, and ignores IOExceptions so one
	 * failed close does not stop the others.
	 */
	public static void closeQuietly (DataInputStream in, DataOutputStream out, HttpConnection hc) {
		if (out != null) {
			try {
				out.close ();
			} catch (IOException ignored) {
			}
		}

		if (in != null) {
			try {
				in.close ();
			} catch (IOException ignored) {
			}
		}

		if (hc != null) {
			try {
				hc.close ();
			} catch (IOException ignored) {
			}
		}
	}


	/**
	 * Returns the body stream positioned after the reply header, a long, an int, a string and an
	 * int, which are all discarded. Returns null when the HTTP status is not 200 or cannot be
	 * read. If the header cannot be read, the stream is closed and the exception rethrown.
	 */
	public static DataInputStream openResponse (HttpConnection conn) throws IOException {
		int carrierCode = 0;

		try {
			carrierCode = conn.getResponseCode ();
		} catch (IOException e) {
		}

		if (carrierCode == 200) {
			DataInputStream in = conn.openDataInputStream ();
			try {
				in.readLong ();
				in.readInt ();
				in.readUTF ();
				in.readInt ();
			} catch (IOException e) {
				closeQuietly (in, null, null);
				throw e;
			}
			return in;
		}
		return null;
	}

	/**
	 * Resends gamerScore. On failure it marks the retry pending, resets GameCanvas.pendingScreen,
	 * moves to 62 for operator type 1 or 58 otherwise, and returns false. On success it records
	 * the score, clears the retry and saves the game.
	 */
	private static boolean trySubmitScore() {
		// Make first call to server
		// Fail if network is inaccessible
		boolean doSubmitScore = true;
		serverMessage = null;

		int res = addHighScore( gamerScore, null, null, null );

		if( res < 0 ){
			GameCanvas.pendingScreen = 0;
			pendingRetry = true;
			if( operatorType == 1){
				GameCanvas.gameState.goToState (62);
			} else {
				GameCanvas.gameState.goToState(58);
			}
			doSubmitScore = false;
		} else {
			submittedScore = gamerScore;
			pendingRetry = false;
			GameCanvas.instance.saveGame ();
		}

		return doSubmitScore;
	}


	/**
	 * Sends the current coin count as the score and keeps the server's text in serverMessage. Any
	 * status of 0 or more counts as accepted and leads to 57; otherwise it goes to 58, or 62 for
	 * operator type 1.
	 */
	private static synchronized void submitScore () {

		serverMessage = new StringBuffer ();
		int next;

		pendingScore = GameCanvas.getCoins();
		int res = addHighScore (pendingScore, null, null, serverMessage);

		if( res >= 0 ){
			submittedScore = pendingScore;
			pendingRetry = false;
			next = 57;
			GameCanvas.instance.saveGame ();
		} else {
			if( operatorType != 1 ){
				next = 58;
			} else {
				next = 62;
			}
		}

		GameCanvas.gameState.goToState( next );
	}

	/*
	 * Keyboard related functions
	 */

	private static void tapKey (char[] keyChars, StringBuffer buffer) {
		// Advances the tap cycle, wrapping to 0 past the end of the ring. On the ABC key, taps one
		// to three give A, B and C, the seventh gives 2, and the eighth wraps back to A.
		charIndex++;
		if (charIndex >= keyChars.length) {
			charIndex = 0;
		}
		// Text buffers append on the first tap, capped at 10 characters, and then replace the last
		// character until the cycle is reset.
		if (buffer != nameEntryBuffer) {
			if (firstMultitap) {
				if (buffer.length () < 10) {
					buffer.append (keyChars [charIndex]);
				}
			} else {
				// replace the character entered by the previous tap
				buffer.setCharAt (registrationBuffer.length() - 1, keyChars [charIndex]);
			}
			multiTapTimer = GameCanvas.getElapsedMillis() + 666;
			firstMultitap = false;
			return;
		}

		// the number entry only takes the key's digit
		if (nameEntryBuffer.length () < 10) {
			nameEntryBuffer.append (keyChars [keyChars.length - 1]);
		}
		// Resetting the cycle makes every tap on the number entry add a new digit.
		charIndex = -1;
	}

	/**
	 * Acts only when GameCanvas.lastDigitKey differs from GameCanvas.lastKeyCopy. slotCountA
	 * deletes the last character, key 1 appends '1' directly, and keys 0 and 2 to 9 go through
	 * tapKey.
	 */
	public static void handleKey (StringBuffer buffer) {
		int key = GameCanvas.lastDigitKey;

		if (key != GameCanvas.lastKeyCopy) {
			// Deleting from an empty buffer does nothing; otherwise the next tap starts a new
			// character.
			if (key == GameCanvas.slotCountA) {
				if (buffer.length() <= 0) {
					return;
				}
				buffer.setLength (buffer.length() - 1);
				firstMultitap = true;
				charIndex = -1;
				return;
			}

			if (key == GameCanvas.key0) {
				// Moving here from another key in the middle of a cycle keeps that character and
				// starts a new one.
				if (charIndex != -1 && prevKey != GameCanvas.key0) {
					firstMultitap = true;
					charIndex = -1;
				}
				tapKey (multiTapDigits, buffer);
				prevKey = GameCanvas.key0;

				return;
			} else if (key == GameCanvas.key1) {
				// '1' goes only into the two entry buffers, up to 10 characters each, and ends any
				// tap cycle.
				if ((buffer == nameEntryBuffer && buffer.length() < 10) ||
					(buffer == registrationBuffer && buffer.length() < 10)) {
					buffer.append ('1');
				}
				prevKey = GameCanvas.key1;
				firstMultitap = true;
				return;
			}

			if (key == GameCanvas.key2) {
				if (charIndex != -1 && prevKey != GameCanvas.key2) {
					firstMultitap = true;
					charIndex = -1;
				}
				tapKey (multiTapAbc, buffer);
				prevKey = GameCanvas.key2;

				return;
			} else if (key == GameCanvas.key3) {
				if (charIndex != -1 && prevKey != GameCanvas.key3) {
					firstMultitap = true;
					charIndex = -1;
				}
				tapKey (multiTapDef, buffer);
				prevKey = GameCanvas.key3;

				return;
			} else if (key == GameCanvas.key4) {
				if (charIndex != -1 && prevKey != GameCanvas.key4) {
					firstMultitap = true;
					charIndex = -1;
				}
				tapKey (multiTapGhi, buffer);
				prevKey = GameCanvas.key4;

				return;
			} else if (key == GameCanvas.key5) {
				if (charIndex != -1 && prevKey != GameCanvas.key5) {
					firstMultitap = true;
					charIndex = -1;
				}
				tapKey (multiTapJkl, buffer);
				prevKey = GameCanvas.key5;

				return;
			} else if (key == GameCanvas.key6) {
				if (charIndex != -1 && prevKey != GameCanvas.key6) {
					firstMultitap = true;
					charIndex = -1;
				}
				tapKey (multiTapMno, buffer);
				prevKey = GameCanvas.key6;

				return;
			} else if (key == GameCanvas.key7) {
				if (charIndex != -1 && prevKey != GameCanvas.key7) {
					firstMultitap = true;
					charIndex = -1;
				}
				tapKey (multiTapPqrs, buffer);
				prevKey = GameCanvas.key7;

				return;
			} else if (key == GameCanvas.key8) {
				if (charIndex != -1 && prevKey != GameCanvas.key8) {
					firstMultitap = true;
					charIndex = -1;
				}
				tapKey (multiTapTuv, buffer);
				prevKey = GameCanvas.key8;

				return;
			} else if (key == GameCanvas.key9) {
				if (charIndex != -1 && prevKey != GameCanvas.key9) {
					firstMultitap = true;
					charIndex = -1;
				}
				tapKey (multiTapWxyz, buffer);
				prevKey = GameCanvas.key9;

				return;
			} else {
				return;
			}

		}

	}


	/*
	 * Bootstrapping methods and utility functions
	 *
	 */

	public static void initFromAppProperties (FF42D midlet) {
		// Creates the font that parses score lists and reads OPERATORCOMMUNITY. SPR gives type 1,
		// CNG gives type 3 and IPC gives type 2, and the last two also set useDirectUrl. Only a
		// recognized value calls configure.
		String s;
		gOut = new BitmapFont (false, false, false, false, false);
		
		s = midlet.getAppProperty ("OPERATORCOMMUNITY");
		if (midlet.getAppProperty ("OPERATORCOMMUNITY") != null) {
			operatorQuery = true;
			if (s.equals ("SPR")) {
				operatorType = 1;
				useDirectUrl = false;
			}
			if (s.equals ("CNG")) {
				operatorType = 3;
				useDirectUrl = true;
			}
			if (s.equals ("IPC")) {
				operatorType = 2;
				useDirectUrl = true;
			}
		}
		if (operatorType != 0) {
			configure (GameCanvas.midlet,  GameCanvas.languageCode);
		}
	}	
	
	public static void openLobby(){
		StringBuffer sb = new StringBuffer();
		// Opens the URL formed by joining the lobby URI and game main properties.
		sb.append (GameCanvas.midlet.getAppProperty ("PCS-Game-Lobby-URI"));
		sb.append (GameCanvas.midlet.getAppProperty ("PCS-Game-Main"));
		GameCanvas.midlet.openUrl( sb.toString() );
	}


	public static void deleteSavedData(){
		try{
			// Any error, including a missing store, is ignored.
			RecordStore.deleteRecordStore( "GAMEROOM" );
		}catch (Throwable t) { }
	}

	public static HttpConnection openEntryConnection() throws IOException {
		String url = midlet.getAppProperty( "UNITYENTRYPOINT" );

		// The entry point property must be set; if it is missing, trim throws and the request
		// fails.
		url = url.trim ();

		return (HttpConnection) Connector.open (url);
	}

	public static void configure (MIDlet parent, String tag) {
		// Every request reads its properties from midlet and sends gameTag in its header.
		midlet = parent;
		gameTag = tag;
	}

}
