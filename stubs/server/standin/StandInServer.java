/*
 * Stand-in for the maker's NuSDK server and the game's OGC (online game center) server, which
 * are not rebuilt here. One small HTTP server on this machine answers the requests the project's
 * own clients send (NuCore, AdBar, AlertWindow, UniteFiles and live tuning; OGCManager), from what
 * it was given and what it was sent: the ads, alerts and files given to it, the accounts,
 * preferences and scores the game sends.
 *
 * Run alone: java standin.StandInServer [port] [data dir], where the data dir may hold ads.json
 * (with gto and admob_id files beside it), alerts-N.json for entry point N, and files/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class StandInServer {
    /** The port the app's setting (servers.properties) names: the build's standin.port. */
    public static final int PORT = Integer.getInteger("standin.port", 18080);

    private final HttpServer http;
    private final String base;
    private final SecureRandom random = new SecureRandom();

    // NuSDK: games by app id, sessions, and what the server was given
    private final Map<String, String[]> games = new HashMap<>(); // app id -> {game id, game key}
    private final Map<String, String> sessionKeys = new HashMap<>(); // session id -> game key
    private String ads = "[]";
    private int gtoSeconds = 0;
    private String adMobId = "";
    private final Map<Integer, String> alerts = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    // OGC: accounts by user name, sessions, preferences and scores
    private final Map<String, Map<String, String>> accounts = new LinkedHashMap<>();
    private final Map<String, String> ogcSessions = new HashMap<>(); // session id -> user name
    private final Map<String, Map<Integer, String>> preferences = new HashMap<>();
    private final Map<Integer, Map<String, Integer>> scores = new TreeMap<>(); // board -> user -> best
    private final List<String> mails = Collections.synchronizedList(new ArrayList<>());

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + port;
        http.createContext("/nusdk/", handler(this::nusdk));
        http.createContext("/ogc/", handler(this::ogc));
        http.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        if (args.length > 1)
            server.load(new File(args[1]));
        System.out.println("stand-in server on " + server.base);
    }

    private void load(File dir) throws IOException {
        File[] entries = dir.listFiles();
        for (File entry : entries == null ? new File[0] : entries) {
            String name = entry.getName();
            if (name.equals("ads.json"))
                setAds(read(entry));
            else if (name.equals("gto"))
                setGto(Integer.parseInt(read(entry).trim()));
            else if (name.equals("admob_id"))
                setAdMobId(read(entry).trim());
            else if (name.matches("alerts-\\d+\\.json"))
                setAlerts(Integer.parseInt(name.replaceAll("\\D", "")), read(entry));
        }
        File[] given = new File(dir, "files").listFiles();
        for (File file : given == null ? new File[0] : given)
            putFile(file.getName(), Files.readAllBytes(file.toPath()));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // What the server is given

    /** The ad list: a JSON array of objects with adid, html and timeout (seconds). */
    public synchronized void setAds(String json) {
        ads = json;
    }

    /** The GTO sent with the ad list, in seconds; 0 sends none. */
    public synchronized void setGto(int seconds) {
        gtoSeconds = seconds;
    }

    public synchronized void setAdMobId(String id) {
        adMobId = id;
    }

    /** The alerts of an entry point: a JSON array of alert objects. */
    public synchronized void setAlerts(int entryPoint, String json) {
        alerts.put(entryPoint, json);
    }

    /** A file served at fileUrl(name). */
    public synchronized void putFile(String name, byte[] data) {
        files.put(name, data);
    }

    public String fileUrl(String name) {
        return base + "/nusdk/files/" + name;
    }

    /** The events the ad bar sent, each as "type adid". */
    public List<String> events() {
        return new ArrayList<>(events);
    }

    /** The password mails the OGC server sent, each as "email username". */
    public List<String> mails() {
        return new ArrayList<>(mails);
    }

    // HTTP plumbing

    private interface Route {
        Answer handle(String path, Map<String, String> params, HttpExchange exchange) throws Exception;
    }

    private static final class Answer {
        final int status;
        final byte[] body;
        final String type;

        Answer(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        static Answer json(JSONObject object) {
            return new Answer(200, object.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private HttpHandler handler(Route route) {
        return exchange -> {
            Answer answer;
            try {
                Map<String, String> params = new LinkedHashMap<>();
                parseForm(exchange.getRequestURI().getRawQuery(), params);
                parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
                answer = route.handle(exchange.getRequestURI().getPath(), params, exchange);
            } catch (Exception e) {
                answer = new Answer(400, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
            }
            if (answer == null)
                answer = new Answer(404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            exchange.getResponseHeaders().set("Content-Type", answer.type);
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        };
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private String token(int length) {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++)
            token.append(letters.charAt(random.nextInt(letters.length())));
        return token.toString();
    }

    // NuSDK server

    private synchronized Answer nusdk(String path, Map<String, String> params, HttpExchange exchange) throws Exception {
        String route = path.substring("/nusdk/".length());
        if (route.equals("init")) {
            String appId = params.get("appid");
            if (appId == null || appId.isEmpty())
                return new Answer(400, "appid missing".getBytes(StandardCharsets.UTF_8), "text/plain");
            String[] game = games.computeIfAbsent(appId, id -> new String[] { "" + (games.size() + 1), token(16) });
            String session = token(24);
            sessionKeys.put(session, game[1]);
            JSONObject servers = new JSONObject()
                    .put("nab", base + "/nusdk/ads")
                    .put("naw", base + "/nusdk/alerts")
                    .put("nse", base + "/nusdk/events");
            return Answer.json(new JSONObject().put("session_id", session).put("game_id", Integer.parseInt(game[0]))
                    .put("game_key", game[1]).put("admob_id", adMobId).put("test_mode", false).put("servers", servers));
        }
        if (route.startsWith("files/")) {
            byte[] data = files.get(route.substring("files/".length()));
            return data == null ? null : new Answer(200, data, "application/octet-stream");
        }

        String body;
        if (route.equals("ads")) {
            body = ads;
            if (gtoSeconds > 0)
                exchange.getResponseHeaders().set("x-nad-gto", "" + gtoSeconds);
        } else if (route.equals("alerts")) {
            body = alerts.getOrDefault(Integer.parseInt(params.getOrDefault("awid", "0")), "[]");
        } else if (route.equals("events")) {
            events.add(params.get("type") + " " + params.get("values[adid]"));
            body = "ok";
        } else {
            return null;
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // With encryption, the answer is encrypted with the game key of the caller's session.
        if ("1".equals(exchange.getRequestHeaders().getFirst("x-unite-encrypted"))) {
            String key = sessionKeys.get(exchange.getRequestHeaders().getFirst("x-unite-session"));
            if (key == null)
                return new Answer(403, "unknown session".getBytes(StandardCharsets.UTF_8), "text/plain");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            bytes = Base64.getEncoder().encode(cipher.doFinal(bytes));
        }
        return new Answer(200, bytes, "text/plain");
    }

    // OGC server

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("error_id", 0).put("error_message", "");
    }

    private static JSONObject error(int id, String message) throws Exception {
        return new JSONObject().put("error_id", id).put("error_message", message);
    }

    private synchronized Answer ogc(String path, Map<String, String> params, HttpExchange exchange) throws Exception {
        String route = path.substring("/ogc/".length());
        String user = ogcSessions.get(params.get("session_id"));
        switch (route) {
            case "ping":
            case "init":
                return Answer.json(ok());
            case "register": {
                String name = params.getOrDefault("username", "");
                if (name.isEmpty() || params.getOrDefault("password", "").isEmpty())
                    return Answer.json(error(3, "User name and password are needed"));
                if (accounts.containsKey(name))
                    return Answer.json(error(2, "User name taken"));
                Map<String, String> account = new HashMap<>(params);
                account.put("user_id", "" + (accounts.size() + 1));
                accounts.put(name, account);
                return Answer.json(ok().put("user_id", account.get("user_id")));
            }
            case "login": {
                Map<String, String> account = accounts.get(params.get("username"));
                if (account == null || !account.get("password").equals(params.get("password")))
                    return Answer.json(error(1, "Wrong user name or password"));
                String session = token(24);
                ogcSessions.put(session, account.get("username"));
                return Answer.json(ok().put("session_id", session).put("user_id", account.get("user_id"))
                        .put("leaderboard_cdn", base + "/ogc/leaderboard")
                        .put("user_firstname", account.get("first_name")).put("user_lastname", account.get("last_name"))
                        .put("user_email", account.get("email")).put("profile_info", profile(account.get("username"))));
            }
            case "forgot_password": {
                for (Map<String, String> account : accounts.values()) {
                    if (account.get("email").equalsIgnoreCase(params.getOrDefault("email", ""))) {
                        mails.add(account.get("email") + " " + account.get("username"));
                        return Answer.json(ok());
                    }
                }
                return Answer.json(error(5, "Unknown email"));
            }
            case "leaderboard":
                return new Answer(200, leaderboard(params.get("id")).getBytes(StandardCharsets.UTF_8), "text/xml");
            default:
                break;
        }
        if (!route.equals("logout") && !route.equals("profile") && !route.equals("preferences") && !route.equals("score"))
            return null;
        if (user == null)
            return Answer.json(error(4, "Not logged in"));
        switch (route) {
            case "logout":
                ogcSessions.remove(params.get("session_id"));
                return Answer.json(ok());
            case "profile":
                return Answer.json(ok().put("profile_info", profile(user)));
            case "preferences": {
                Map<Integer, String> prefs = preferences.computeIfAbsent(user, name -> new TreeMap<>());
                if ("true".equals(params.get("replace_all")))
                    prefs.clear();
                for (Map.Entry<String, String> param : params.entrySet())
                    if (param.getKey().startsWith("pref_"))
                        prefs.put(Integer.valueOf(param.getKey().substring(5)), param.getValue());
                return Answer.json(ok());
            }
            default: { // score
                Map<String, Integer> board = scores.computeIfAbsent(Integer.valueOf(params.get("leaderboard_id")), id -> new HashMap<>());
                board.merge(user, Integer.valueOf(params.get("score")), Math::max);
                return Answer.json(ok());
            }
        }
    }

    private JSONObject profile(String user) throws Exception {
        JSONObject profile = new JSONObject();
        for (Map.Entry<Integer, String> pref : preferences.getOrDefault(user, new TreeMap<>()).entrySet())
            profile.put("" + pref.getKey(), pref.getValue());
        return profile;
    }

    /** The scores of one board (or of all), best first, as XML. */
    private String leaderboard(String id) {
        StringBuilder xml = new StringBuilder("<leaderboards>");
        for (Map.Entry<Integer, Map<String, Integer>> board : scores.entrySet()) {
            if (id != null && !id.equals("" + board.getKey()))
                continue;
            xml.append("<leaderboard id=\"").append(board.getKey()).append("\">");
            List<Map.Entry<String, Integer>> entries = new ArrayList<>(board.getValue().entrySet());
            entries.sort((a, b) -> b.getValue() - a.getValue());
            int rank = 1;
            for (Map.Entry<String, Integer> entry : entries)
                xml.append("<entry rank=\"").append(rank++).append("\" user_name=\"").append(entry.getKey())
                        .append("\" score=\"").append(entry.getValue()).append("\"/>");
            xml.append("</leaderboard>");
        }
        return xml.append("</leaderboards>").toString();
    }
}
