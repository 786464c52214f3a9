/*
 * Registers /hwarn. The command resolves one game profile, then fetches that player's infractions
 * from WMD's /history endpoint on a daemon thread, using the stored Discord server ID. The command
 * thread only checks the argument and announces the fetch. Every later reply, including the
 * untethered case, comes from the fetch thread. Each entry of the reply's infractions array
 * becomes one chat message.
 */
package wmmc.command;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Scanner;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2191;
import net.minecraft.class_2561;

import wmmc.config.WMMCConfig;
import wmmc.network.WMDClient;

public class HistoryCommand {

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
            class_2170.method_9247("hwarn")
                .requires(src -> src.method_9259(2))
                .then(class_2170.method_9244("player", class_2191.method_9329())
                    .executes(HistoryCommand::executeHistory))
        );
    }

    private static int executeHistory(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        
        Collection<GameProfile> profiles;
        try {
            // If the argument cannot be resolved, the exception is caught here and turned into a
            // reply with result 0 instead of a command error.
            profiles = class_2191.method_9330(ctx, "player");
        } catch (Exception e) {
            source.method_45068(class_2561.method_43470("§c[WMMC] Player not found."));
            return 0;
        }

        if (profiles.isEmpty()) {
            source.method_45068(class_2561.method_43470("§c[WMMC] Profile not found."));
            return 0;
        }

        // When the argument matches several profiles, only the first one from the collection's
        // iterator is used.
        GameProfile profile = profiles.iterator().next();
        source.method_45068(class_2561.method_43470("§6[WMMC] §eFetching infractions for §f" + profile.getName() + "§e..."));

        // Async fetch to avoid blocking the main thread
        Thread fetchThread = new Thread(() -> {
            // The tether check runs on the fetch thread, so an untethered server still shows the
            // 'Fetching' line before this error.
            String serverId = WMMCConfig.getDiscordServerId();
            if (serverId == null) {
                source.method_45068(class_2561.method_43470("§c[WMMC] Server not tethered to Discord. History unavailable."));
                return;
            }

            try {
                URL url = new URL(WMDClient.WMD_BASE_URL + "/history?server_id=" + serverId + "&player_uuid=" + profile.getId().toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Five-second connect and read limits bound how long this thread can wait; a
                // timeout throws into the catch below.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                if (conn.getResponseCode() != 200) {
                    source.method_45068(class_2561.method_43470("§c[WMMC] WMD returned error " + conn.getResponseCode() + " for history fetch."));
                    return;
                }

                StringBuilder responseStr = new StringBuilder();
                try (Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8")) {
                    while (scanner.hasNextLine()) {
                        responseStr.append(scanner.nextLine());
                    }
                }

                JsonObject json = JsonParser.parseString(responseStr.toString()).getAsJsonObject();
                // A body without an infractions array gives null and is shown as an empty record.
                JsonArray history = json.getAsJsonArray("infractions");

                if (history == null || history.size() == 0) {
                    source.method_45068(class_2561.method_43470("§6[WMMC] §7No infractions on record for §f" + profile.getName() + "§7."));
                } else {
                    source.method_45068(class_2561.method_43470("§6[WMMC] §eInfraction History for §f" + profile.getName() + "§e (Total: §f" + history.size() + "§e):"));
                    
                    for (JsonElement element : history) {
                        JsonObject inf = element.getAsJsonObject();
                        // The type, origin and reason fields must be present; a missing one, or an
                        // empty origin at the substring below, throws into the catch and ends the
                        // listing part-way.
                        String typeStr = inf.get("type").getAsString();
                        String origin = inf.get("origin").getAsString();
                        String reason = inf.get("reason").getAsString();
                        String dateStr = inf.has("date_label") ? inf.get("date_label").getAsString() : "Unknown date";
                        
                        // The colour is picked by substring: a type containing 'ban' gets one
                        // code, otherwise one containing 'mute' gets another, otherwise a default,
                        // so 'temp_ban' takes the ban colour.
                        String color = typeStr.toLowerCase().contains("ban") ? "§4" : typeStr.toLowerCase().contains("mute") ? "§c" : "§e";
                        
                        // Only the origin's first character, upper-cased, appears in the bracket;
                        // for example, 'game' becomes 'G'.
                        source.method_45068(class_2561.method_43470("§8[§7" + origin.substring(0, 1).toUpperCase() + "§8] " + color + typeStr.toUpperCase() + " §7- " + dateStr + "\n§8> §f" + reason));
                    }
                }
            } catch (Exception ex) {
                // Any exception in the request, parse or rendering lands here and is reported with
                // its message.
                source.method_45068(class_2561.method_43470("§c[WMMC] Connection failed: " + ex.getMessage()));
            }
        }, "wmmc-history-fetch");
        fetchThread.setDaemon(true);
        fetchThread.start();

        // A result of 1 means only that the fetch thread was started, not that any history was
        // found.
        return 1;
    }
}
