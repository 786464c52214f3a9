/*
 * Sends fire-and-forget JSON to the local WMD service on port 7912 and fetches its active mute
 * list. Each public method first reads discord_server_id through WMMCConfig.getDiscordServerId,
 * which reloads the config file on every call, and sends nothing when no id is stored. POST bodies
 * go through post, which logs non-2xx replies and failures but never throws or returns a status,
 * so callers cannot tell whether a send arrived. fetchActiveMutes uses get, which returns the body
 * text only for HTTP 200 and null otherwise. Every call blocks up to the timeouts on the calling
 * thread.
 */
package wmmc.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import wmmc.WMMC;
import wmmc.config.WMMCConfig;

/**
 * HTTP client that sends data to the local WMD Discord bot server (localhost:7912).
 * Failures are logged and never propagate — non-fatal if the bot is down.
 */
public class WMDClient {

    public static final String WMD_BASE_URL = "http://localhost:7912";
    /**
     * Used as both the connect and the read timeout on every request made by get and post.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * Send the identification ping to WMD.
     * Skipped if no discord_server_id is set in config.
     */
    public static void identify() {
        String serverId = WMMCConfig.getDiscordServerId();
        if (serverId == null) {
            WMMC.LOGGER.info("[WMMC] No discord_server_id set — skipping WMD identify. Run /wmmc setup in-game to tether.");
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("discord_server_id", serverId);
        body.addProperty("wmmc_version", WMMC.MOD_VERSION);
        body.addProperty("listen_port", CommandServer.getPort());

        post("/identify", body.toString());
    }

    /**
     * Sync the full moderation rules JSON to WMD.
     * @param rulesJson the complete rules as a JSON string
     */
    public static void syncRules(String rulesJson) {
        String serverId = WMMCConfig.getDiscordServerId();
        if (serverId == null) {
            WMMC.LOGGER.info("[WMMC] No discord_server_id — skipping rule sync.");
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("discord_server_id", serverId);
        // rulesJson is added as a string value, not as a nested object. For example, a rulesJson
        // of {"a":1} is sent as "rules":"{\"a\":1}".
        body.addProperty("rules", rulesJson);

        post("/rules/sync", body.toString());
    }

    /**
     * Notify WMD that a punishment was applied.
     */
    public static void logPunishment(String playerUuid, String playerName,
                                      String ruleId, int degree,
                                      String punishmentType, String reason) {
        String serverId = WMMCConfig.getDiscordServerId();
        // Unlike identify and syncRules, a missing server id returns here without logging.
        if (serverId == null) return;

        JsonObject body = new JsonObject();
        body.addProperty("discord_server_id", serverId);
        body.addProperty("player_uuid", playerUuid);
        body.addProperty("player_name", playerName);
        body.addProperty("rule_id", ruleId);
        body.addProperty("degree", degree);
        body.addProperty("punishment_type", punishmentType);
        // A null reason is sent as an empty string, so the field always holds a string.
        body.addProperty("reason", reason != null ? reason : "");
        // Timestamp is whole seconds. Integer division truncates, so for example 5999 ms becomes
        // 5.
        body.addProperty("timestamp", System.currentTimeMillis() / 1000L);

        post("/punishment/log", body.toString());
    }

    /**
     * Notify WMD that a moderator manually logged an infraction in-game.
     */
    public static void logManualInfraction(String playerUuid, String playerName, String ruleId, String notes) {
        String serverId = WMMCConfig.getDiscordServerId();
        if (serverId == null) return;

        JsonObject body = new JsonObject();
        body.addProperty("discord_server_id", serverId);
        body.addProperty("player_uuid", playerUuid);
        body.addProperty("player_name", playerName);
        body.addProperty("rule_id", ruleId);
        // Manual entries reuse the punishment log endpoint and are marked by degree 0 and
        // punishment_type "manual".
        body.addProperty("degree", 0);
        body.addProperty("punishment_type", "manual");
        body.addProperty("reason", notes != null ? notes : "");
        body.addProperty("timestamp", System.currentTimeMillis() / 1000L);

        post("/punishment/log", body.toString());
    }

    /**
     * Fetch the current active mute list from WMD.
     * @return the "mutes" array from WMD's response, or null if unset or on failure
     */
    public static JsonArray fetchActiveMutes() {
        String serverId = WMMCConfig.getDiscordServerId();
        if (serverId == null) return null;

        // The server id is appended to the query string as it is, without URL encoding.
        String raw = get("/sync/mutes?server_id=" + serverId);
        if (raw == null) return null;

        try {
            JsonObject json = JsonParser.parseString(raw).getAsJsonObject();
            // getAsJsonArray returns null when "mutes" is absent, and it throws when the value is
            // not an array, which the catch turns into null. So null can mean no id, no reply, a
            // missing key or a malformed reply.
            return json.getAsJsonArray("mutes");
        } catch (Exception e) {
            WMMC.LOGGER.warn("[WMMC] Failed to parse mutes from WMD: {}", e.getMessage());
            return null;
        }
    }

    // ── HTTP helpers ───────────────────────────────────────────────────────

    private static String get(String endpoint) {
        // A leading slash is added when missing, so "sync/mutes" and "/sync/mutes" resolve to the
        // same path under WMD_BASE_URL.
        String urlString = WMD_BASE_URL + (endpoint.startsWith("/") ? endpoint : "/" + endpoint);
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", "WMMC/" + WMMC.MOD_VERSION);

            if (conn.getResponseCode() != 200) {
                // getResponseCode is called again only for the log message; HttpURLConnection
                // keeps the code from the first call, so no second request is made.
                WMMC.LOGGER.warn("[WMMC] WMD returned HTTP {} for GET {}", conn.getResponseCode(), endpoint);
                return null;
            }

            StringBuilder sb = new StringBuilder();
            // Lines are joined with no separator. This leaves a JSON body's meaning unchanged,
            // because JSON strings cannot contain raw newlines.
            try (Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8")) {
                while (scanner.hasNextLine()) sb.append(scanner.nextLine());
            }
            conn.disconnect();
            return sb.toString();
        } catch (Exception e) {
            WMMC.LOGGER.warn("[WMMC] WMD GET failed ({}): {}", endpoint, e.getMessage());
            return null;
        }
    }

    private static void post(String endpoint, String jsonBody) {
        // Unlike get, no slash is added here, so every caller passes an endpoint that starts with
        // "/".
        String urlString = WMD_BASE_URL + endpoint;
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("User-Agent", "WMMC/" + WMMC.MOD_VERSION);

            // The body has to be fully written and the stream closed before getResponseCode, which
            // sends the request and waits for the reply.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();
            // Any 2xx code counts as success here, while get accepts only 200.
            if (code < 200 || code >= 300) {
                WMMC.LOGGER.warn("[WMMC] WMD returned HTTP {} for POST {}", code, endpoint);
            }
            conn.disconnect();
        } catch (ConnectException e) {
            // A refused connection gets its own message naming the full URL. Other failures, such
            // as timeouts, fall to the next clause and log the endpoint with the exception
            // message.
            WMMC.LOGGER.warn("[WMMC] Could not reach WMD at {} — is the Discord bot running?", urlString);
        } catch (Exception e) {
            WMMC.LOGGER.warn("[WMMC] WMD request failed ({}): {}", endpoint, e.getMessage());
        }
    }
}
