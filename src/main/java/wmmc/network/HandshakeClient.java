/*
 * Makes one blocking GET to HANDSHAKE_URL on port 7913 and reports the outcome as a
 * HandshakeResult instead of throwing. A 200 reply whose JSON body holds a non-blank
 * discord_server_id gives SUCCESS with that id. Other status codes and a missing or blank id give
 * BAD_RESPONSE, a refused connection gives CONNECTION_REFUSED, and anything else gives ERROR. The
 * errorMessage text is meant for the person running setup, and only the ERROR path writes to the
 * log.
 */
package wmmc.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import wmmc.WMMC;

/**
 * Client for WMD's handshake endpoint on localhost:7913 (a GET request).
 * On success returns the discord server id so WMMC can store it to wm-config.json.
 */
public class HandshakeClient {

    public static final String HANDSHAKE_URL = "http://localhost:7913/handshake";
    /**
     * Applies to connecting and to reading separately, so each wait is capped at 8000 ms.
     */
    private static final int TIMEOUT_MS = 8000;

    public enum Status {
        SUCCESS,
        CONNECTION_REFUSED,
        BAD_RESPONSE,
        ERROR
    }

    /**
     * Every path fills discordServerId only when status is SUCCESS and fills errorMessage only
     * when it is not, so read the id only after isSuccess returns true.
     */
    public record HandshakeResult(Status status, String discordServerId, String errorMessage) {
        public boolean isSuccess() { return status == Status.SUCCESS; }
    }

    /**
     * Perform the handshake. Blocking — run off the main thread.
     */
    public static HandshakeResult attemptHandshake() {
        try {
            URL url = new URL(HANDSHAKE_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "WMMC/" + WMMC.MOD_VERSION);

            int responseCode = conn.getResponseCode();
            // Any code other than exactly 200, including other 2xx codes, becomes BAD_RESPONSE
            // without the body being read.
            if (responseCode != 200) {
                return new HandshakeResult(Status.BAD_RESPONSE, null,
                    "WMD returned HTTP " + responseCode + ". Make sure you've run /minecraft setup in Discord first.");
            }

            try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                // A body that is not a JSON object throws here and falls to the generic catch, so
                // it gives ERROR rather than BAD_RESPONSE.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (!json.has("discord_server_id")) {
                    return new HandshakeResult(Status.BAD_RESPONSE, null,
                        "Handshake response was missing 'discord_server_id' field.");
                }
                String serverId = json.get("discord_server_id").getAsString();
                if (serverId == null || serverId.isBlank()) {
                    return new HandshakeResult(Status.BAD_RESPONSE, null,
                        "WMD returned an empty discord_server_id.");
                }
                return new HandshakeResult(Status.SUCCESS, serverId, null);
            }

        } catch (ConnectException e) {
            // ConnectException has to be caught before the general Exception clause. It is raised
            // when nothing accepts the connection on the port, and that case is reported as
            // CONNECTION_REFUSED.
            return new HandshakeResult(Status.CONNECTION_REFUSED, null,
                "Could not connect to WMD on localhost:7913. "
                + "Run /minecraft setup in Discord first, then try again within the 10-minute window.");
        } catch (Exception e) {
            WMMC.LOGGER.error("[WMMC] Handshake error: {}", e.getMessage());
            return new HandshakeResult(Status.ERROR, null,
                "Unexpected error: " + e.getMessage());
        }
    }
}
