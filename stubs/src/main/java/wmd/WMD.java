/*
 * Stand-in for WMD, the Discord moderation bot, doing its side of every call the mod makes, on
 * localhost. Port 7912 serves the API and keeps what it is sent; port 7913 answers the handshake
 * only while a setup window is open. Each request is printed. Console lines:
 *   setup <discord server id>         opens the setup window for 10 minutes or one handshake
 *   mute <player name> <minutes|perm> adds a Discord-side mute, served by GET /sync/mutes
 *   run <command>                     sends a command to the mod's CommandServer (listen_port)
 *   stop                              ends WMD
 */
package wmd;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WMD {
    public static final int API_PORT = 7912;
    public static final int HANDSHAKE_PORT = 7913;
    private static final long SETUP_WINDOW_MS = 10 * 60 * 1000;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'").withZone(ZoneOffset.UTC);

    private final Map<String, JsonObject> rules = new ConcurrentHashMap<>();
    private final List<JsonObject> infractions = new CopyOnWriteArrayList<>();
    private final Map<String, Long> mutes = new ConcurrentHashMap<>();
    private final Timer timer = new Timer("wmd-setup-window", true);
    private volatile int listenPort = -1;
    private HttpServer handshake;

    public static void main(String[] args) throws IOException {
        WMD wmd = new WMD();
        wmd.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("stop")) break;
            wmd.console(line.trim());
        }
        System.exit(0);
    }

    public void start() throws IOException {
        HttpServer api = HttpServer.create(new InetSocketAddress("localhost", API_PORT), 0);
        api.createContext("/", this::serve);
        api.start();
        System.out.println("WMD stand-in listening on localhost:" + API_PORT);
    }

    public void console(String line) {
        String[] words = line.split(" ", 3);
        try {
            switch (words[0]) {
                case "setup" -> openSetupWindow(words[1]);
                case "mute" -> {
                    long expiry = words[2].equals("perm") ? -1 : Instant.now().getEpochSecond() + Long.parseLong(words[2]) * 60;
                    mutes.put(words[1], expiry);
                    System.out.println("Muted " + words[1] + (expiry == -1 ? " permanently" : " for " + words[2] + " minute(s)"));
                }
                case "run" -> runOnServer(line.substring("run ".length()));
                default -> System.out.println("Unknown line. Use: setup <id> | mute <player> <minutes|perm> | run <command> | stop");
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            System.out.println("Use: setup <id> | mute <player> <minutes|perm> | run <command> | stop");
        } catch (IOException | InterruptedException e) {
            System.out.println("Failed: " + e.getMessage());
        }
    }

    private synchronized void openSetupWindow(String discordServerId) throws IOException {
        closeSetupWindow();
        handshake = HttpServer.create(new InetSocketAddress("localhost", HANDSHAKE_PORT), 0);
        handshake.createContext("/handshake", exchange -> {
            print(exchange, "");
            JsonObject reply = new JsonObject();
            reply.addProperty("discord_server_id", discordServerId);
            reply(exchange, 200, reply);
            new Thread(this::closeSetupWindow).start();
        });
        handshake.start();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                closeSetupWindow();
            }
        }, SETUP_WINDOW_MS);
        System.out.println("Setup window open on localhost:" + HANDSHAKE_PORT + " for Discord server " + discordServerId);
    }

    private synchronized void closeSetupWindow() {
        if (handshake == null) return;
        handshake.stop(0);
        handshake = null;
        System.out.println("Setup window closed");
    }

    private void runOnServer(String command) throws IOException, InterruptedException {
        if (listenPort < 0) {
            System.out.println("No Minecraft server has identified with a listen_port yet");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("command", command);
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + listenPort + "/command"))
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        System.out.println("CommandServer answered " + response.statusCode() + " " + response.body());
    }

    private void serve(HttpExchange exchange) throws IOException {
        String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        print(exchange, raw);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonObject reply = new JsonObject();
        try {
            JsonObject body = raw.isBlank() ? new JsonObject() : JsonParser.parseString(raw).getAsJsonObject();
            switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
                case "GET /ping" -> reply.addProperty("status", "ok");
                case "POST /identify" -> {
                    if (body.has("listen_port")) listenPort = body.get("listen_port").getAsInt();
                    reply.addProperty("status", "ok");
                }
                case "POST /rules/sync" -> {
                    JsonObject kept = JsonParser.parseString(body.get("rules").getAsString()).getAsJsonObject();
                    rules.put(serverId(body), kept);
                    reply.addProperty("count", kept.size());
                }
                case "POST /sync-rules" -> {
                    JsonObject kept = body.getAsJsonObject("rules");
                    rules.put(serverId(body), kept);
                    reply.addProperty("count", kept.size());
                }
                case "GET /rules" -> reply = rules.getOrDefault(query.getOrDefault("guild_id", ""), new JsonObject());
                case "POST /punishment/log", "POST /punishment" -> {
                    infractions.add(body);
                    reply.addProperty("status", "ok");
                }
                case "GET /history" -> reply.add("infractions", history(query.get("server_id"), query.get("player_uuid")));
                case "GET /sync/mutes" -> reply.add("mutes", activeMutes());
                default -> {
                    reply.addProperty("error", "not found");
                    reply(exchange, 404, reply);
                    return;
                }
            }
        } catch (RuntimeException e) {
            reply = new JsonObject();
            reply.addProperty("error", "bad request: " + e.getMessage());
            reply(exchange, 400, reply);
            return;
        }
        reply(exchange, 200, reply);
    }

    private JsonArray history(String serverId, String playerUuid) {
        JsonArray list = new JsonArray();
        for (JsonObject kept : infractions) {
            if (!kept.has("player_uuid") || !kept.get("player_uuid").getAsString().equals(playerUuid)
                || !serverId(kept).equals(serverId)) continue;
            String reason = kept.get("reason").getAsString();
            JsonObject entry = new JsonObject();
            entry.addProperty("type", kept.get("punishment_type").getAsString());
            entry.addProperty("origin", "minecraft");
            entry.addProperty("reason", reason.isEmpty() ? "Rule " + kept.get("rule_id").getAsString() : reason);
            entry.addProperty("date_label", DATE.format(Instant.ofEpochSecond(kept.get("timestamp").getAsLong())));
            list.add(entry);
        }
        return list;
    }

    private JsonArray activeMutes() {
        long now = Instant.now().getEpochSecond();
        mutes.values().removeIf(expiry -> expiry != -1 && expiry <= now);
        JsonArray list = new JsonArray();
        mutes.forEach((name, expiry) -> {
            JsonObject mute = new JsonObject();
            mute.addProperty("playerName", name);
            mute.addProperty("expiry", expiry);
            list.add(mute);
        });
        return list;
    }

    private static String serverId(JsonObject body) {
        return (body.has("discord_server_id") ? body.get("discord_server_id") : body.get("guild_id")).getAsString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void print(HttpExchange exchange, String body) {
        System.out.println("WMD <- " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
    }

    private static void reply(HttpExchange exchange, int code, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
