/*
 * Registers /wmmc with setup, status, rules and reload subcommands, for linking the server to WMD
 * and for inspecting or refreshing local state. Setup runs a handshake on a daemon thread and, on
 * success, stores the Discord server ID in WMMCConfig; status reads that ID, and /hwarn depends on
 * it. Reload re-reads rules and mutes from disk, then re-identifies with WMD and pushes the fresh
 * rules JSON in the background.
 */
package wmmc.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

import wmmc.WMMC;
import wmmc.config.WMMCConfig;
import wmmc.network.HandshakeClient;
import wmmc.network.WMDClient;
import wmmc.punishment.MuteManager;
import wmmc.rules.Rule;
import wmmc.rules.WMMCRules;

public class WMMCCommand {

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
            class_2170.method_9247("wmmc")
                .requires(src -> src.method_9259(2))
                .then(class_2170.method_9247("setup").executes(WMMCCommand::executeSetup))
                .then(class_2170.method_9247("status").executes(WMMCCommand::executeStatus))
                .then(class_2170.method_9247("rules").executes(WMMCCommand::executeRules))
                .then(class_2170.method_9247("reload").executes(WMMCCommand::executeReload))
        );
    }

    private static int executeSetup(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();

        source.method_45068(class_2561.method_43470("§6[WMMC] §eTrying to connect to Weirdoes Moderator Discord (WMD)..."));

        // The handshake is network-bound, so it runs off the command thread; its replies reach the
        // caller only after it finishes.
        Thread handshakeThread = new Thread(() -> {
            HandshakeClient.HandshakeResult result = HandshakeClient.attemptHandshake();

            if (result.isSuccess()) {
                String id = result.discordServerId();
                // The ID is stored only on success; a failed attempt never calls the setter, so
                // any earlier tether stays in place.
                WMMCConfig.setDiscordServerId(id);

                source.method_45068(class_2561.method_43470(
                    "§6[WMMC] §aHandshake successful!\n" +
                    "§6[WMMC] §7Discord server ID: §f" + id + "\n" +
                    "§6[WMMC] §7This Minecraft server is now tethered to your Discord server."
                ));

                WMMC.LOGGER.info("[WMMC] Setup complete. Tethered to Discord server: {}", id);
            } else {
                // CONNECTION_REFUSED and BAD_RESPONSE get tailored hints; any other status falls
                // to the generic message with the error text.
                String msg = switch (result.status()) {
                    case CONNECTION_REFUSED ->
                        "§6[WMMC] §cConnection refused!\n" +
                        "§6[WMMC] §7Run §f/minecraft setup§7 in your Discord server first,\n" +
                        "§6[WMMC] §7then run §f/wmmc setup§7 in-game within the 10-minute window.";
                    case BAD_RESPONSE ->
                        "§6[WMMC] §cWMD returned an unexpected response.\n" +
                        "§6[WMMC] §7" + result.errorMessage();
                    default ->
                        "§6[WMMC] §cSetup failed: §7" + result.errorMessage();
                };
                source.method_45068(class_2561.method_43470(msg));
                WMMC.LOGGER.warn("[WMMC] Setup failed: {}", result.errorMessage());
            }
        }, "wmmc-handshake");

        handshakeThread.setDaemon(true);
        handshakeThread.start();

        // A result of 1 only means the handshake thread started.
        return 1;
    }

    private static int executeStatus(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        String discordServerId = WMMCConfig.getDiscordServerId();

        // A null ID is the untethered state.
        if (discordServerId != null) {
            source.method_45068(class_2561.method_43470(
                "§6[WMMC] §aThis server is tethered to Discord.\n" +
                "§6[WMMC] §7Discord server ID: §f" + discordServerId
            ));
        } else {
            source.method_45068(class_2561.method_43470(
                "§6[WMMC] §cNot tethered to any Discord server.\n" +
                "§6[WMMC] §7Run §f/minecraft setup§7 in Discord, then §f/wmmc setup§7 in-game to link."
            ));
        }

        return 1;
    }

    private static int executeRules(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        // The listing order follows the iteration order of the map returned by WMMCRules.
        Map<String, Rule> rules = WMMCRules.getRules();

        // An empty map still returns 1, after a hint.
        if (rules.isEmpty()) {
            source.method_45068(class_2561.method_43470("§6[WMMC] §7No rules loaded. Check wm-rules.json."));
            return 1;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("§6[WMMC] §eLoaded Rules:\n");
        
        rules.forEach((id, rule) -> {
            sb.append("§6> §f").append(id).append("§7: §e").append(rule.displayName());
            if (rule.isManual()) {
                sb.append(" §8(Manual)");
            } else {
                // Automated rules show their punishments count, pluralised: 1 gives '(1 degree)'
                // and 3 gives '(3 degrees)'.
                int degreeCount = rule.punishments().size();
                sb.append(" §8(").append(degreeCount).append(" degree").append(degreeCount == 1 ? "" : "s").append(")");
            }
            sb.append("\n");
        });

        // trim() drops the newline appended after the last rule.
        source.method_45068(class_2561.method_43470(sb.toString().trim()));

        return 1;
    }

    private static int executeReload(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();

        // Rules are reloaded before the sync thread starts, so getRawJson below pushes the newly
        // loaded rules.
        WMMCRules.reload();
        MuteManager.load();

        source.method_45068(class_2561.method_43470("§6[WMMC] §aRules and mutes reloaded from disk."));

        // Re-push rules to WMD
        Thread syncThread = new Thread(() -> {
            // This uses the same identify-then-sync order as the startup sync in WMMC, on a daemon
            // thread, so reload replies immediately.
            WMDClient.identify();
            WMDClient.syncRules(WMMCRules.getRawJson());
        }, "wmmc-reload-sync");
        syncThread.setDaemon(true);
        syncThread.start();

        return 1;
    }
}
