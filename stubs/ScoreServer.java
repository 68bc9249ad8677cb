/*
 * A stand-in for the game's score server (not rebuilt): it speaks ServerWorker's protocol over HTTP on 127.0.0.1.
 * Start it with `java stubs/ScoreServer.java [port]` (port 8642 by default, the one FF42D-online.jad points at);
 * tests start it in-process with ScoreServer.start(0), which returns the bound port (stop(port) ends it). It logs one
 * line per request.
 *
 * Request (POST body, DataOutputStream): int 90001, UTF userId, int deviceId, int gameId, UTF language, int 0, int 1,
 * UTF command, then the command's arguments. Reply: long time, int 90001, UTF command, int 0 (a header the game skips),
 * int status, then the command's data:
 *   LookupUserProp  (UTF "nickname")           1 + UTF nickname of this userId, or -40 + "" when it has none
 *   REGISTERUSER    (UTF name [, UTF code])    1 + UTF message; -1 + UTF message when another user has the name
 *   addHighScore    (int score, UTF, UTF)      rank of the user's best score + UTF message
 *   getHighScore    (int first, int count, UTF) n, then UTF nickname, int players, int rank (0 = none), int best,
 *                                               int n, n x {int place, UTF name, int score, UTF ""}
 *   RATEGAME        (int rating)               the rating echoed
 *   M7RecommendGame ()                         number of games seen, then int n, n x UTF: every other game id seen
 *                                               in the requests' headers, best average rating first
 * Everything lives in memory: nicknames per userId, each user's best score per game id, ratings per game id.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ScoreServer {
    private static final Map<Integer, HttpServer> running = new HashMap<>();
    private final Map<String, String> nicknames = new HashMap<>();                 // userId -> nickname
    private final Map<Integer, Map<String, Integer>> scores = new HashMap<>();     // gameId -> userId -> best score
    private final Map<Integer, int[]> ratings = new TreeMap<>();                   // gameId seen -> {sum, count}

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println("score server stand-in on http://127.0.0.1:" + port + "/community");
    }

    /** Starts a server with empty tables on 127.0.0.1 (port 0 = any free one) and returns its port. */
    public static int start(int port) throws IOException {
        ScoreServer tables = new ScoreServer();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            byte[] reply;
            try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
                reply = tables.answer(in);
            } catch (IOException | RuntimeException e) {
                System.out.println("bad request: " + e);
                reply = null;
            }
            exchange.sendResponseHeaders(reply == null ? 400 : 200, reply == null ? -1 : reply.length);
            if (reply != null) exchange.getResponseBody().write(reply);
            exchange.close();
        });
        http.start();
        running.put(http.getAddress().getPort(), http);
        return http.getAddress().getPort();
    }

    public static void stop(int port) {
        running.remove(port).stop(0);
    }

    private synchronized byte[] answer(DataInputStream in) throws IOException {
        if (in.readInt() != 90001) throw new IOException("not a ServerWorker request");
        String user = in.readUTF();
        in.readInt();
        int game = in.readInt();
        in.readUTF();
        in.readInt();
        in.readInt();
        String command = in.readUTF();
        ratings.putIfAbsent(game, new int[2]);
        Map<String, Integer> best = scores.computeIfAbsent(game, g -> new HashMap<>());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis());
        out.writeInt(90001);
        out.writeUTF(command);
        out.writeInt(0);
        String said;
        if (command.equals("LookupUserProp")) {
            in.readUTF();
            String nick = nicknames.get(user);
            out.writeInt(nick != null ? 1 : -40);
            out.writeUTF(said = nick != null ? nick : "");
        } else if (command.equals("REGISTERUSER")) {
            String name = in.readUTF();                         // a digits-only code may follow; it is not checked
            String owner = null;
            for (Map.Entry<String, String> e : nicknames.entrySet()) if (e.getValue().equalsIgnoreCase(name)) owner = e.getKey();
            boolean refused = name.isEmpty() || owner != null && !owner.equals(user);
            if (!refused) nicknames.put(user, name);
            out.writeInt(refused ? -1 : 1);
            out.writeUTF(said = refused ? "Name " + name + " is taken" : "Welcome, " + name);
        } else if (command.equals("addHighScore")) {
            int score = in.readInt();
            best.merge(user, score, Math::max);
            int rank = table(best).indexOf(user) + 1;
            out.writeInt(rank);
            out.writeUTF(said = "Score " + score + " sent, rank " + rank);
        } else if (command.equals("getHighScore")) {
            int first = in.readInt(), count = in.readInt();
            List<String> table = table(best);
            int n = Math.max(0, Math.min(count, table.size() - first));
            out.writeInt(n);
            out.writeUTF(name(user));
            out.writeInt(table.size());
            out.writeInt(table.indexOf(user) + 1);
            out.writeInt(best.getOrDefault(user, 0));
            out.writeInt(n);
            said = "rank " + (table.indexOf(user) + 1) + ":";
            for (int i = first; i < first + n; i++) {
                out.writeInt(i + 1);
                out.writeUTF(name(table.get(i)));
                out.writeInt(best.get(table.get(i)));
                out.writeUTF("");
                said += " " + name(table.get(i)) + "=" + best.get(table.get(i));
            }
        } else if (command.equals("RATEGAME")) {
            int rating = in.readInt();
            ratings.get(game)[0] += rating;
            ratings.get(game)[1]++;
            out.writeInt(rating);
            said = "" + rating;
        } else if (command.equals("M7RecommendGame")) {
            List<Integer> others = new ArrayList<>(ratings.keySet());
            others.remove((Integer) game);
            others.sort((a, b) -> Double.compare(average(b), average(a)));
            out.writeInt(ratings.size());
            out.writeInt(others.size());
            said = "";
            for (int other : others) {
                String text = "game " + other + (ratings.get(other)[1] > 0 ? " (" + average(other) + ")" : "");
                out.writeUTF(text);
                said += text + ";";
            }
        } else {
            throw new IOException("unknown command " + command);
        }
        System.out.println(user + " game " + game + ": " + command + " -> " + said);
        return bytes.toByteArray();
    }

    /** The userIds of a game's scores, best first. */
    private static List<String> table(Map<String, Integer> best) {
        List<String> users = new ArrayList<>(best.keySet());
        users.sort((a, b) -> best.get(b) - best.get(a));
        return users;
    }

    private String name(String user) {
        return nicknames.getOrDefault(user, user);
    }

    private double average(int game) {
        int[] r = ratings.get(game);
        return r[1] == 0 ? 0 : Math.round(10.0 * r[0] / r[1]) / 10.0;
    }
}
