/*
 * Stand-in for the game's puzzle server, which can't be had: it serves uget.php (log-in),
 * qget.php (a puzzle) and aset.php (an answer) on this machine only, at the port of the
 * serverUrl in the JAD, for the qids of the JAD's PUZZLE990n rows. Accounts and gold live
 * only while it runs. Start: java stubs/PuzzleServer.java [ImageMaze.jad]
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

import com.sun.net.httpserver.*;

public class PuzzleServer implements HttpHandler {
    // qid -> JAD row: qid,status,level,value,time,name,description
    private final Map<String, String[]> puzzles = new LinkedHashMap<>();
    private final Map<String, String[]> accounts = new HashMap<>(); // uid -> name, password
    private final Map<String, Integer> gold = new HashMap<>();
    private final Random random = new Random();

    public static void main(String[] args) throws IOException {
        PuzzleServer server = new PuzzleServer();
        int port = 0;
        for (String line : Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "ImageMaze.jad"), StandardCharsets.UTF_8)) {
            if (line.startsWith("MIDlet-Info-URL:")) {
                port = new URL(line.substring(16).trim().split(" ")[1]).getPort();
            } else if (line.startsWith("PUZZLE990")) {
                String[] row = line.substring(line.indexOf(':') + 1).trim().split(",", 7);
                server.puzzles.put(row[0], row);
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", server);
        http.start();
        System.out.println("puzzle server on port " + port + ", " + server.puzzles.size() + " puzzles");
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                form.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String answer;
        if (path.endsWith("/uget.php")) {
            answer = login(form.get("uid"));
        } else if (path.endsWith("/qget.php")) {
            answer = puzzle(form.get("qid"));
        } else if (path.endsWith("/aset.php")) {
            answer = score(form.get("uid"), form.get("qid"), form.get("time"));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String login(String uid) {
        if (uid == null || uid.isEmpty()) {
            return "AUTH_NG\n";
        }
        String[] account = accounts.get(uid);
        if (account == null) {
            account = new String[] {"player" + (accounts.size() + 1), String.valueOf(10000000 + random.nextInt(90000000))};
            accounts.put(uid, account);
            gold.putIfAbsent(uid, 0);
        }
        return "OK\n" + account[0] + "\n" + account[1] + "\n" + gold.get(uid) + "\n"
                + "欢迎回来，" + account[0] + "！今天共有" + puzzles.size() + "个谜题等你挑战\n";
    }

    private String score(String uid, String qid, String time) {
        if (uid == null || !accounts.containsKey(uid)) {
            return "AUTH_NG\n";
        }
        String[] row = puzzles.get(qid);
        if (row == null) {
            return "NOTFOUND\n";
        }
        int got = Math.max(1, Integer.parseInt(row[3]) - Integer.parseInt(time));
        int total = gold.get(uid) + got;
        gold.put(uid, total);
        int rank = 1;
        for (int other : gold.values()) {
            if (other > total) {
                rank++;
            }
        }
        return "OK\n" + got + "\n" + total + "\n" + rank + "\n";
    }

    /**
     * A square maze made from the qid, its side growing with the level: start on the left edge,
     * goal on the right, every cell reachable. Each cell is two letters: 'A' + open sides
     * (1 up, 2 down, 4 left, 8 right), 'A' + colours (low nibble base, high nibble path), the
     * path colours drawing a diamond.
     */
    private String puzzle(String qid) {
        String[] row = puzzles.get(qid);
        if (row == null) {
            return "NOTFOUND\n";
        }
        int n = 6 + 4 * Integer.parseInt(row[2]);
        Random maze = new Random(qid.hashCode());
        int[][] open = new int[n][n];
        boolean[][] seen = new boolean[n][n];
        int[] dr = {-1, 1, 0, 0}, dc = {0, 0, -1, 1}, bit = {1, 2, 4, 8}, back = {2, 1, 8, 4};
        Deque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[] {0, 0});
        seen[0][0] = true;
        while (!stack.isEmpty()) {
            int[] cell = stack.peek();
            List<Integer> ways = new ArrayList<>();
            for (int d = 0; d < 4; d++) {
                int r = cell[0] + dr[d], c = cell[1] + dc[d];
                if (r >= 0 && r < n && c >= 0 && c < n && !seen[r][c]) {
                    ways.add(d);
                }
            }
            if (ways.isEmpty()) {
                stack.pop();
                continue;
            }
            int d = ways.get(maze.nextInt(ways.size()));
            int r = cell[0] + dr[d], c = cell[1] + dc[d];
            open[cell[0]][cell[1]] |= bit[d];
            open[r][c] |= back[d];
            seen[r][c] = true;
            stack.push(new int[] {r, c});
        }
        StringBuilder text = new StringBuilder("OK\n" + qid + " " + row[5] + "\n");
        text.append("0 ").append(maze.nextInt(n)).append('\n');
        text.append(n - 1).append(' ').append(maze.nextInt(n)).append('\n');
        text.append("3\n240 240 240\n230 60 60\n60 90 220\n");
        text.append(n).append(' ').append(n).append("\n#\n");
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < n; c++) {
                int path = (Math.abs(2 * r - n + 1) + Math.abs(2 * c - n + 1) < n) ? 1 : 2;
                text.append((char) ('A' + open[r][c])).append((char) ('A' + (path << 4)));
            }
            text.append('\n');
        }
        return text.toString();
    }
}
