/*
 * Keeps one JSON object in wm-config.json under the Fabric config directory and exposes its
 * discord_server_id entry. Every accessor reloads the whole file through load, so nothing is
 * cached and each call sees what is on disk now. setDiscordServerId reads, changes and then saves
 * the object, so other keys already in the file are kept. Read and write failures are logged and
 * swallowed: load always returns an object, and save never throws.
 */
package wmmc.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import wmmc.WMMC;

/**
 * Reads and writes wm-config.json in the Fabric config directory.
 */
public class WMMCConfig {

    /**
     * Pretty printing only affects save, where the file is written indented and on several lines;
     * load parses with JsonParser and does not use this instance.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_FILE_NAME = "wm-config.json";

    private static Path getConfigPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(CONFIG_FILE_NAME);
    }

    /** Load the config file. Returns an empty JsonObject if the file doesn't exist yet or can't be read. */
    public static JsonObject load() {
        Path path = getConfigPath();
        // A missing file is the normal first-run case, so it returns an empty object without
        // logging.
        if (!Files.exists(path)) {
            return new JsonObject();
        }
        try (Reader reader = new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8)) {
            // If the top-level value is not an object, for example an array or an empty file,
            // getAsJsonObject throws, and the catch below also turns that into an empty object.
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            WMMC.LOGGER.error("[WMMC] Failed to read wm-config.json: {}", e.getMessage());
            return new JsonObject();
        }
    }

    /** Get the stored discord_server_id, or null if unset. */
    public static String getDiscordServerId() {
        JsonObject cfg = load();
        // A key that holds only whitespace counts as absent, so callers only ever get null or a
        // non-blank string.
        if (cfg.has("discord_server_id") && !cfg.get("discord_server_id").getAsString().isBlank()) {
            return cfg.get("discord_server_id").getAsString();
        }
        return null;
    }

    /** Persist the full config object, overwriting any previous content. */
    public static void save(JsonObject config) {
        Path path = getConfigPath();
        // Files.newOutputStream with no options creates the file or truncates an existing one, so
        // the old content is replaced entirely. The config directory itself is not created here.
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(path), StandardCharsets.UTF_8)) {
            GSON.toJson(config, writer);
        } catch (Exception e) {
            WMMC.LOGGER.error("[WMMC] Failed to write wm-config.json: {}", e.getMessage());
        }
    }

    /** Set and persist the discord_server_id field. */
    public static void setDiscordServerId(String id) {
        JsonObject cfg = load();
        cfg.addProperty("discord_server_id", id);
        save(cfg);
        WMMC.LOGGER.info("[WMMC] Saved discord_server_id '{}' to wm-config.json", id);
    }
}
