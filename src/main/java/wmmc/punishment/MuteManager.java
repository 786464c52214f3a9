/*
 * Keeps a static map from player UUID to mute expiry in epoch seconds and mirrors it to a JSON
 * object in the config directory, with -1 meaning no expiry. load() replaces the map from the
 * file. mute, unmute, an expired check in isMuted, and a sync that changes something each rewrite
 * the whole file through save(). Every caller shares the one map, so entries from the file count
 * only after load() has run.
 */
package wmmc.punishment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import wmmc.WMMC;

public class MuteManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String MUTE_FILE = "wm-mutes.json";
    /**
     * Values are absolute epoch seconds, not durations, so a saved expiry stays meaningful across
     * restarts.
     */
    private static final Map<UUID, Long> mutes = new ConcurrentHashMap<>();

    private static Path getMutePath() {
        return FabricLoader.getInstance().getConfigDir().resolve(MUTE_FILE);
    }

    public static void load() {
        Path path = getMutePath();
        // A missing file leaves the current map untouched.
        if (!Files.exists(path)) return;
        try (Reader reader = new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // Clearing happens only after the root parses as an object, so a malformed file keeps
            // the earlier entries. A bad UUID key or a non-numeric value later in the loop stops
            // it with the map only partly filled.
            mutes.clear();
            for (var e : root.entrySet()) mutes.put(UUID.fromString(e.getKey()), e.getValue().getAsLong());
            WMMC.LOGGER.info("[WMMC] Loaded {} mute(s) from {}.", mutes.size(), MUTE_FILE);
        } catch (Exception e) { WMMC.LOGGER.error("[WMMC] Failed to load {}: {}", MUTE_FILE, e.getMessage()); }
    }

    private static void save() {
        JsonObject root = new JsonObject();
        mutes.forEach((uuid, expiry) -> root.addProperty(uuid.toString(), expiry));
        // The file is rebuilt in full from the map on every change, and Files.newOutputStream
        // truncates what was there.
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(getMutePath()), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (Exception e) { WMMC.LOGGER.error("[WMMC] Failed to save {}: {}", MUTE_FILE, e.getMessage()); }
    }

    public static void mute(UUID uuid, long durationSeconds) {
        // An expiry of -1 marks a permanent mute
        long expiry = durationSeconds == -1 ? -1 : Instant.now().getEpochSecond() + durationSeconds;
        mutes.put(uuid, expiry);
        save();
    }

    public static void unmute(UUID uuid) {
        mutes.remove(uuid);
        save();
    }

    public static boolean isMuted(UUID uuid) {
        Long expiry = mutes.get(uuid);
        if (expiry == null) return false;
        if (expiry == -1) return true;
        // Expiry is lazy: the first check at or after the stored second removes the entry and
        // saves the removal.
        if (Instant.now().getEpochSecond() >= expiry) { mutes.remove(uuid); save(); return false; }
        return true;
    }

    public static String getMuteRemainingString(UUID uuid) {
        Long expiry = mutes.get(uuid);
        // Returns null both for players who are not muted and for permanent mutes, so callers must
        // use isMuted to tell those cases apart.
        if (expiry == null || expiry == -1) return null;
        long remaining = expiry - Instant.now().getEpochSecond();
        if (remaining <= 0) return null;
        // Example: 90061 seconds left splits into 1 day, 1 hour, 1 minute and 1 second. Because
        // days is non-zero the seconds are dropped, giving "1d 1h 1m". Zero parts are skipped, so
        // 3600 gives "1h".
        long days = remaining / 86400, hours = (remaining % 86400) / 3600, minutes = (remaining % 3600) / 60, seconds = remaining % 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        if (seconds > 0 && days == 0) sb.append(seconds).append("s");
        // trim removes the trailing space left after the last unit appended.
        return sb.toString().trim();
    }

    public static void syncWithWMD(JsonArray data, MinecraftServer server) {
        if (data == null || server == null) return;
        boolean changed = false;
        for (JsonElement e : data) {
            try {
                JsonObject obj = e.getAsJsonObject();
                String name = obj.get("playerName").getAsString();
                long expiry = obj.get("expiry").getAsLong();
                // Players are matched by name. A name the lookup does not resolve is skipped
                // silently, while an entry missing playerName or expiry throws, is logged, and the
                // loop goes on.
                Optional<GameProfile> profile = server.method_3793().method_14515(name);
                if (profile.isPresent()) {
                    UUID uuid = profile.get().getId();
                    // Example: a local expiry of 1000 is replaced by an incoming 2000 or -1, but
                    // kept against an incoming 500.
                    Long current = mutes.get(uuid);
                    // Incoming entries only add new mutes, extend finite ones or make them
                    // permanent (-1). A local permanent mute is never replaced.
                    if (current == null || (current != -1 && (expiry == -1 || expiry > current))) { mutes.put(uuid, expiry); changed = true; }
                }
            } catch (Exception ex) { WMMC.LOGGER.warn("[WMMC] Error syncing mute: {}", ex.getMessage()); }
        }
        // Saving only when an entry changed avoids rewriting the file after a sync that added
        // nothing.
        if (changed) { save(); WMMC.LOGGER.info("[WMMC] Synced mutes with WMD."); }
    }
}
