/*
 * Lets WMD send commands back to the mod: listens on localhost:7914 (reported to WMD as
 * listen_port), and POST /command with a JSON body {"command": "<command line>"} hands the command
 * to the server thread, which runs it as the server console. A body without a command gets 400.
 * A port that is taken is logged and does not stop the server from starting. stop releases the port.
 */
package wmmc.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.MinecraftServer;

import wmmc.WMMC;

public class CommandServer {

    private static final int PORT = 7914;
    private static HttpServer http;

    public static void start(MinecraftServer server) {
        try {
            http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            http.createContext("/command", exchange -> handleCommand(exchange, server));
            http.setExecutor(Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "wmmc-command-server");
                thread.setDaemon(true);
                return thread;
            }));
            http.start();
            WMMC.LOGGER.info("[WMMC] CommandServer listening on localhost:{}", PORT);
        } catch (IOException e) {
            WMMC.LOGGER.error("[WMMC] CommandServer could not listen on localhost:{}: {}", PORT, e.getMessage());
        }
    }

    public static void stop() {
        if (http == null) return;
        http.stop(0);
        ((ExecutorService) http.getExecutor()).shutdown();
        http = null;
    }

    public static int getPort() {
        return PORT;
    }

    private static void handleCommand(HttpExchange exchange, MinecraftServer server) throws IOException {
        String command = null;
        try {
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if ("POST".equals(exchange.getRequestMethod()) && body.has("command")) command = body.get("command").getAsString();
        } catch (Exception ignored) {
            // A body that is not a JSON object carries no command.
        }
        if (command == null || command.isBlank()) {
            reply(exchange, 400, "{\"error\":\"missing command\"}");
            return;
        }
        String line = command;
        WMMC.LOGGER.info("[WMMC] WMD command: {}", line);
        // Runs on the server thread, as a console line does.
        server.execute(() -> server.method_3734().method_44252(server.method_3739(), line));
        reply(exchange, 200, "{\"status\":\"ok\"}");
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
