/*
 * Registers /punish, which looks up a rule by ID and branches on its kind. Manual rules take no
 * degree and only record an infraction, locally and with WMD. Automated rules need a degree from 1
 * up to the rule's maxDegree; that degree's punishment string is parsed by PunishmentParser and
 * carried out by PunishmentExecutor, then a WMD log is sent on a daemon thread. Degree 0 stands
 * for 'not given' throughout.
 */
package wmmc.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import wmmc.network.WMDClient;
import wmmc.punishment.PunishmentExecutor;
import wmmc.rules.PunishmentParser;
import wmmc.rules.Rule;
import wmmc.rules.WMMCRules;

public class PunishCommand {

    public static void register(CommandDispatcher<class_2168> dispatcher) {

        // The degree argument accepts only 1 to 3, so this command cannot reach degrees above 3
        // even if a rule defines them.
        dispatcher.register(
            class_2170.method_9247("punish")
                .requires(src -> src.method_9259(2))
                .then(class_2170.method_9244("player", class_2186.method_9305())
                    .then(class_2170.method_9244("rule", StringArgumentType.word())
                        .executes(ctx -> executePunish(ctx, 0))
                        .then(class_2170.method_9244("degree", IntegerArgumentType.integer(1, 3))
                            .executes(ctx -> executePunish(ctx, IntegerArgumentType.getInteger(ctx, "degree"))))))
        );
    }

    private static int executePunish(CommandContext<class_2168> ctx, int degree) {
        class_2168 source = ctx.getSource();

        // ── Resolve target player ────────────────────────────────────────────
        class_3222 target;
        try {
            target = class_2186.method_9315(ctx, "player");
        } catch (Exception e) {
            source.method_45068(class_2561.method_43470("§c[WMMC] Player not found or not online."));
            return 0;
        }

        String ruleId = StringArgumentType.getString(ctx, "rule");

        // ── Look up rule ─────────────────────────────────────────────────────
        Rule rule = WMMCRules.getRule(ruleId);
        // A null lookup means the ID is not among the loaded rules; the caller is pointed to /wmmc
        // rules.
        if (rule == null) {
            source.method_45068(class_2561.method_43470(
                "§c[WMMC] Rule '§f" + ruleId + "§c' not found.\n" +
                "§7Check your wm-rules.json or run §f/wmmc rules§7 for a list."
            ));
            return 0;
        }

        // ── Manual rule handling ─────────────────────────────────────────────
        if (rule.isManual()) {
            // An explicit degree on a manual rule is refused rather than ignored.
            if (degree != 0) {
                source.method_45068(class_2561.method_43470(
                    "§c[WMMC] Rule §f" + ruleId + " §c(" + rule.displayName() + ") §cis a manual rule — no degree needed.\n" +
                    "§7Usage: §f/punish " + target.method_5477().getString() + " " + ruleId
                ));
                return 0;
            }

            // No auto-punishment. Log it.
            String reason = null;
            // No reason is collected for manual rules, so both the local log and the WMD call
            // receive null.
            PunishmentExecutor.logManualInfraction(source.method_9211(), target, ruleId, rule.name(), reason);

            // Notify WMD
            Thread notifyThread = new Thread(
                () -> WMDClient.logManualInfraction(target.method_5845(), target.method_5477().getString(), ruleId, reason),
                "wmmc-wmd-log"
            );
            notifyThread.setDaemon(true);
            notifyThread.start();

            source.method_45068(class_2561.method_43470(
                "§6[WMMC] §7Manual infraction logged for §f" + target.method_5477().getString() +
                " §7on rule §f" + ruleId + " §7(§f" + rule.displayName() + "§7).\n" +
                "§7No automatic action was taken. Review and act manually if needed."
            ));

            // 1 is returned once the local log call has returned; the WMD notice may still be in
            // flight.
            return 1;
        }

        // ── Automated rule — degree is required ──────────────────────────────
        if (degree == 0) {
            // Degree 0 here means the optional argument was left out.
            source.method_45068(class_2561.method_43470(
                "§c[WMMC] Rule §f" + ruleId + " §c(" + rule.displayName() + ") §crequires a degree (1–" + rule.maxDegree() + ").\n" +
                "§7Usage: §f/punish " + target.method_5477().getString() + " " + ruleId + " <degree>"
            ));
            return 0;
        }

        // For example, a rule with maxDegree 2 and a requested degree of 3 ends here with result
        // 0.
        if (degree > rule.maxDegree()) {
            source.method_45068(class_2561.method_43470(
                "§c[WMMC] Rule §f" + ruleId + " §conly has §f" + rule.maxDegree() +
                " §cdegree(s) defined.\n§7Check wm-rules.json — this rule has " +
                rule.punishments().size() + " punishment(s)."
            ));
            return 0;
        }

        // ── Parse punishment string for this degree ──────────────────────────
        String rawPunishment = rule.getPunishmentForDegree(degree);
        PunishmentParser.PunishmentAction action = PunishmentParser.parse(rawPunishment);

        // A null action means the degree's punishment string matched nothing PunishmentParser
        // recognises, so nothing is executed.
        if (action == null) {
            source.method_45068(class_2561.method_43470(
                "§c[WMMC] Unknown punishment '§f" + rawPunishment + "§c' in rule §f" + ruleId + "§c.\n" +
                "§7Check your wm-rules.json for typos."
            ));
            return 0;
        }

        // ── Execute ──────────────────────────────────────────────────────────
        String reason = "Violated rule " + ruleId + " (" + rule.displayName() + ") — degree " + degree;
        // The reason reads, for example, 'Violated rule r1 (Spam) — degree 2', and the executor
        // and the WMD log share it.
        PunishmentExecutor.Result result = PunishmentExecutor.execute(source.method_9211(), target, action, reason);

        source.method_45068(class_2561.method_43470(result.message()));

        // ── Fire-and-forget WMD logging ──────────────────────────────────────
        String punishmentLabel = action.display();
        // This log is sent whether or not the executor reported success, and it uses the parsed
        // action's display label.
        Thread wmdThread = new Thread(
            () -> WMDClient.logPunishment(
                target.method_5845(),
                target.method_5477().getString(),
                ruleId, degree, punishmentLabel, reason
            ),
            "wmmc-wmd-log"
        );
        wmdThread.setDaemon(true);
        wmdThread.start();

        // The return value follows the executor's success flag, not the WMD call.
        return result.success() ? 1 : 0;
    }
}
