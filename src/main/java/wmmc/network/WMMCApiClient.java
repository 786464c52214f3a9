/*
 * A second client for the same WMD listener on port 7912. It takes the guild id from the caller
 * instead of reading config, and it reports results through boolean or nullable return values.
 * openConnection builds each request with shared headers and timeouts. postJson and getJson send
 * the request, read the body through readBody, parse it as a JSON object for 2xx codes, and
 * otherwise throw an IOException that carries the code and the body. Each public method wraps one
 * of these in a try block and maps any exception to false or null, logging in every case except
 * ping. It sends guild_id, where WMDClient sends discord_server_id.
 */
package wmmc.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import wmmc.WMMC;

/**
 * HTTP client for WMD's listener on localhost:7912.
 * Uses java.net.HttpURLConnection — zero extra dependencies.
 *
 * Failures never propagate; they are reported through the return value.
 *
 * Endpoints (on WMD side):
 *   POST /identify
 *   POST /sync-rules
 *   POST /punishment
 *   GET  /ping
 *   GET  /rules
 */
public class WMMCApiClient {

    public static final String BASE_URL = "http://localhost:7912";
    private static final int TIMEOUT_MS = 6000;

    // ── Low-level helpers ─────────────────────────────────────────────────────

    private static HttpURLConnection openConnection(String path, String method) throws IOException {
        URL url = new URL(BASE_URL + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        // Content-Type is set on GET requests too, but it only matters for postJson, which writes
        // a body.
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "WMMC/" + WMMC.MOD_VERSION);
        return conn;
    }

    /**
     * getInputStream throws for error status codes, so the error stream is read instead. This lets
     * postJson and getJson put the server's error text into their exception message.
     */
    private static String readBody(HttpURLConnection conn) throws IOException {
        InputStream is;
        try {
            is = conn.getInputStream();
        } catch (IOException e) {
            is = conn.getErrorStream();
        }
        // getErrorStream can return null, for example when an error reply has no body, and that
        // case yields an empty string.
        if (is == null) return "";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            return sb.toString();
        }
    }

    private static JsonObject postJson(String path, JsonObject body) throws IOException {
        HttpURLConnection conn = openConnection(path, "POST");
        conn.setDoOutput(true);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        conn.getOutputStream().write(bytes);
        // getResponseCode completes the exchange, so it must come after the body is written. The
        // body is read afterwards, which works for both success and error replies.
        int code = conn.getResponseCode();
        String raw = readBody(conn);
        if (code >= 200 && code < 300) {
            // A 2xx reply must still be a JSON object. An empty body, as with a 204, or an array
            // makes parsing throw, and the public callers then report failure even though WMD
            // accepted the request.
            return JsonParser.parseString(raw).getAsJsonObject();
        }
        throw new IOException("HTTP " + code + " from WMD: " + raw);
    }

    private static JsonObject getJson(String path) throws IOException {
        HttpURLConnection conn = openConnection(path, "GET");
        int code = conn.getResponseCode();
        String raw = readBody(conn);
        if (code >= 200 && code < 300) {
            return JsonParser.parseString(raw).getAsJsonObject();
        }
        throw new IOException("HTTP " + code + " from WMD: " + raw);
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Ping WMD to confirm the bot is running and reachable.
     * @return true if WMD responds successfully with status "ok".
     */
    public static boolean ping() {
        try {
            JsonObject response = getJson("/ping");
            // A reply without a status field makes get return null and the call throw, which the
            // catch turns into false, the same result as an unreachable bot.
            return "ok".equals(response.get("status").getAsString());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Identify this Minecraft server to WMD.
     *
     * @param guildId the Discord guild ID linked to this Minecraft world
     * @return true if successfully acknowledged
     */
    public static boolean identify(String guildId) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("guild_id", guildId);
            // The parsed reply is discarded; any 2xx whose body parses as a JSON object counts as
            // acknowledged.
            postJson("/identify", body);
            return true;
        } catch (Exception e) {
            WMMC.LOGGER.warn("[WMMC] identify() failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Push the current rules snapshot to WMD.
     *
     * @param guildId  Discord guild ID
     * @param rules    the rules JSON object
     * @return true if successfully acknowledged
     */
    public static boolean syncRules(String guildId, JsonObject rules) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("guild_id", guildId);
            // rules is nested as a JSON object through add, unlike WMDClient.syncRules, which
            // sends the rules as a string.
            body.add("rules", rules);
            JsonObject response = postJson("/sync-rules", body);
            // -1 in the log means WMD's reply had no count field, not that zero rules were sent.
            int count = response.has("count") ? response.get("count").getAsInt() : -1;
            WMMC.LOGGER.info("[WMMC] Rules synced ({} rules) to WMD for guild {}", count, guildId);
            return true;
        } catch (Exception e) {
            WMMC.LOGGER.warn("[WMMC] syncRules() failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Report a punishment that was applied in-game to WMD for logging.
     *
     * @param guildId             Discord guild ID
     * @param playerName          player affected
     * @param ruleId              rule that was violated
     * @param degree              offense degree
     * @param punishment          punishment type
     * @param reason              human-readable reason
     * @param moderatorDiscordId  Discord user ID of the moderator
     * @return true if successfully acknowledged
     */
    public static boolean logPunishment(
        String guildId,
        String playerName,
        String ruleId,
        int degree,
        String punishment,
        String reason,
        String moderatorDiscordId
    ) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("guild_id", guildId);
            body.addProperty("player", playerName);
            body.addProperty("rule_id", ruleId);
            body.addProperty("degree", degree);
            body.addProperty("punishment", punishment);
            // Gson stores a null reason or moderatorDiscordId as a JSON null member instead of
            // leaving the key out.
            body.addProperty("reason", reason);
            body.addProperty("moderator_discord_id", moderatorDiscordId);
            postJson("/punishment", body);
            return true;
        } catch (Exception e) {
            WMMC.LOGGER.warn("[WMMC] logPunishment() failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Fetch the current rules snapshot from WMD.
     *
     * @param guildId Discord guild ID
     * @return Rules JSON object, or null on failure
     */
    public static JsonObject fetchRules(String guildId) {
        try {
            // guildId goes into the query string without URL encoding. Any JSON object WMD returns
            // is passed back unchecked, and only a failure yields null.
            return getJson("/rules?guild_id=" + guildId);
        } catch (Exception e) {
            WMMC.LOGGER.warn("[WMMC] fetchRules() failed: {}", e.getMessage());
            return null;
        }
    }
}
