/*
 * Loads rule definitions from a JSON object in the config directory, keyed by rule id, into a
 * static cache, writing a default file first when none exists. getRules and getRule load lazily on
 * first use. reload clears the cache and reads the file again. getRawJson returns the file text
 * unparsed. A failed load logs the error and leaves the cache as it was, so while it stays null
 * getRules returns an empty map and retries the read on each call.
 */
package wmmc.rules;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import wmmc.WMMC;

public class WMMCRules {
    private static final String RULES_FILE_NAME = "wm-rules.json";
    /**
     * Null means not yet loaded. A successful load replaces it wholesale; it is never partly
     * updated.
     */
    private static Map<String, Rule> rulesCache = null;

    private static Path getRulesPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(RULES_FILE_NAME);
    }

    public static Map<String, Rule> loadRules() {
        Path path = getRulesPath();
        if (!Files.exists(path)) {
            WMMC.LOGGER.info("[WMMC] {} not found — writing defaults.", RULES_FILE_NAME);
            writeDefaultRules(path);
        }
        try (Reader reader = new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // LinkedHashMap keeps rules in file order.
            Map<String, Rule> rules = new LinkedHashMap<>();
            // Any entry that is not an object, or any punishment that is not a string, throws and
            // discards the whole load rather than skipping that rule.
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                String id = entry.getKey();
                JsonObject obj = entry.getValue().getAsJsonObject();
                // name and description are optional and become null when absent. A rule without
                // punishments gets an empty list and so counts as manual.
                String name = obj.has("name") ? obj.get("name").getAsString() : null;
                String description = obj.has("description") ? obj.get("description").getAsString() : null;
                List<String> punishments = new ArrayList<>();
                if (obj.has("punishments")) {
                    for (JsonElement el : obj.getAsJsonArray("punishments")) punishments.add(el.getAsString());
                }
                // List.copyOf makes the stored list unmodifiable.
                rules.put(id, new Rule(id, name, description, List.copyOf(punishments)));
            }
            rulesCache = rules;
            WMMC.LOGGER.info("[WMMC] Loaded {} rule(s) from {}.", rules.size(), RULES_FILE_NAME);
            return Collections.unmodifiableMap(rules);
        } catch (Exception e) {
            WMMC.LOGGER.error("[WMMC] Failed to load {}: {}", RULES_FILE_NAME, e.getMessage());
            // The cache is not touched on this path.
            return Collections.emptyMap();
        }
    }

    public static Map<String, Rule> getRules() {
        if (rulesCache == null) loadRules();
        // The second check covers a failed load, which leaves rulesCache null.
        return rulesCache != null ? Collections.unmodifiableMap(rulesCache) : Collections.emptyMap();
    }

    public static Rule getRule(String id) { return getRules().get(id); }

    public static String getRawJson() {
        Path path = getRulesPath();
        if (!Files.exists(path)) writeDefaultRules(path);
        // Returns the text as written, without validation; "{}" is returned for any read failure.
        try { return Files.readString(path, StandardCharsets.UTF_8); }
        catch (Exception e) { WMMC.LOGGER.error("[WMMC] Failed to read raw {}: {}", RULES_FILE_NAME, e.getMessage()); return "{}"; }
    }

    public static void reload() { rulesCache = null; loadRules(); }

    private static void writeDefaultRules(Path path) {
        // Rule ids are strings such as "1a". Rule 2 has no punishments and so is manual. The
        // others escalate by degree: Griefing goes from a warning to a 7-day ban to a permanent
        // ban.
        String defaults = """
                {
                  "1": {
                    "name": "Griefing",
                    "punishments": [
                      "warn",
                      "temp_ban_7d",
                      "perm_ban"
                    ]
                  },
                  "1a": {
                    "name": "Hacking/X-Ray",
                    "punishments": [
                      "perm_ban"
                    ]
                  },
                  "2": {
                    "name": "Claim Extension",
                    "punishments": []
                  },
                  "3": {
                    "name": "Chat Toxicity",
                    "description": "Inappropriate language or slurs",
                    "punishments": [
                      "warn",
                      "temp_ban_1h",
                      "perm_ban"
                    ]
                  }
                }
                """;
        // If this write fails, the following read in loadRules fails too and an empty map is
        // returned.
        try { Files.writeString(path, defaults, StandardCharsets.UTF_8); }
        catch (Exception e) { WMMC.LOGGER.error("[WMMC] Failed to write default {}: {}", RULES_FILE_NAME, e.getMessage()); }
    }
}
