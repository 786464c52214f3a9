/*
 * Registers /mute, with optional duration and reason, and /unmute; both act on one resolved player
 * through MuteManager. A mute stores the UUID and length locally, tells the target and the caller,
 * then logs the mute to WMD on a daemon thread. An unmute clears the local entry and tells both,
 * with nothing sent to WMD.
 */
package wmmc.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import wmmc.network.WMDClient;
import wmmc.punishment.MuteManager;
import wmmc.rules.PunishmentParser;

public class MuteCommand {

    // ── /mute <player> [duration] [reason] ───────────────────────────────────

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Each shorter form fills in the missing arguments: no duration means permanent, and the
        // reason defaults to 'Moderator action'. The reason is greedy, so it takes the rest of the
        // line.
        dispatcher.register(
            class_2170.method_9247("mute")
                .requires(src -> src.method_9259(2))
                .then(class_2170.method_9244("player", class_2186.method_9305())
                    .executes(ctx -> executeMute(ctx, null, "Moderator action"))
                    .then(class_2170.method_9244("duration", StringArgumentType.word())
                        .executes(ctx -> executeMute(ctx, StringArgumentType.getString(ctx, "duration"), "Moderator action"))
                        .then(class_2170.method_9244("reason", StringArgumentType.greedyString())
                            .executes(ctx -> executeMute(ctx, StringArgumentType.getString(ctx, "duration"), StringArgumentType.getString(ctx, "reason"))))))
        );

        // ── /unmute <player> ─────────────────────────────────────────────────

        dispatcher.register(
            class_2170.method_9247("unmute")
                .requires(src -> src.method_9259(2))
                .then(class_2170.method_9244("player", class_2186.method_9305())
                    .executes(MuteCommand::executeUnmute))
        );
    }

    // ── Mute logic ───────────────────────────────────────────────────────────

    private static int executeMute(CommandContext<class_2168> ctx, String durationStr, String reason) {
        class_2168 source = ctx.getSource();

        class_3222 target;
        try {
            target = class_2186.method_9315(ctx, "player");
        } catch (Exception e) {
            source.method_45068(class_2561.method_43470("§c[WMMC] Player not found."));
            return 0;
        }

        // An omitted duration passes -1 seconds to MuteManager.mute, paired with the 'permanently'
        // label.
        long durationSeconds = -1;
        String durationLabel = "permanently";

        if (durationStr != null) {
            var d = PunishmentParser.parseDuration(durationStr);
            // A null parse rejects the whole command before any mute is stored.
            if (d == null) {
                source.method_45068(class_2561.method_43470("§c[WMMC] Invalid duration: " + durationStr + ". Use e.g. 10m, 1h, 1d."));
                return 0;
            }
            durationSeconds = d.getSeconds();
            // The label echoes the raw text; for example, '10m' gives 'for 10m'.
            durationLabel = "for " + durationStr;
        }

        MuteManager.mute(target.method_5667(), durationSeconds);

        target.method_43496(class_2561.method_43470("§c§l[WMMC] You have been muted " + durationLabel + ".\n§7Reason: §f" + reason));
        source.method_45068(class_2561.method_43470("§a[WMMC] Muted " + target.method_5477().getString() + " " + durationLabel + "."));

        // Log to WMD asynchronously
        long finalSecs = durationSeconds;
        // durationSeconds and durationLabel are reassigned above, so the lambda needs these
        // effectively final copies; the UUID and name are also read here, on the command thread.
        String finalLabel = durationLabel;
        UUID uuid = target.method_5667();
        String name = target.method_5477().getString();
        // For a permanent mute the logged label reads 'Mute (permanently) [Dur: -1s]', sent under
        // rule 'manual_mute' with degree 0.
        Thread logThread = new Thread(
            () -> WMDClient.logPunishment(uuid.toString(), name, "manual_mute", 0,
                "Mute (" + finalLabel + ") [Dur: " + finalSecs + "s]", reason),
            "wmmc-mute-log"
        );
        logThread.setDaemon(true);
        logThread.start();

        // The mute is already in effect locally when 1 is returned, whatever the WMD log call does
        // later.
        return 1;
    }

    private static int executeUnmute(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();

        class_3222 target;
        try {
            target = class_2186.method_9315(ctx, "player");
        } catch (Exception e) {
            source.method_45068(class_2561.method_43470("§c[WMMC] Player not found."));
            return 0;
        }

        // The replies below are sent unconditionally after this call; this method checks no prior
        // mute state.
        MuteManager.unmute(target.method_5667());

        target.method_43496(class_2561.method_43470("§a§l[WMMC] You have been unmuted by a moderator."));
        source.method_45068(class_2561.method_43470("§a[WMMC] Unmuted " + target.method_5477().getString() + "."));

        return 1;
    }
}
