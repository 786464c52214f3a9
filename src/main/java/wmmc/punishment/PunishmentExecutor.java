/*
 * Applies one parsed punishment action to a target and returns a success flag with a message
 * written in § colour codes. The action is matched by type with instanceof checks. Warnings and
 * mutes send chat text to the target, and mutes also record the mute through MuteManager. Bans add
 * an entry built from the target to the list taken from the server, then pass the reason text
 * through the target's field_13987. logManualInfraction applies no punishment: it only sends a
 * notice to the players the filter selects and writes a log line.
 */
package wmmc.punishment;

import java.util.Date;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_3335;
import net.minecraft.class_3336;
import net.minecraft.server.MinecraftServer;

import wmmc.WMMC;
import wmmc.rules.PunishmentParser;

public class PunishmentExecutor {
    /**
     * success is false only when no action type matched; message describes the outcome.
     */
    public record Result(boolean success, String message) {}
    public static Result execute(MinecraftServer server, class_3222 target, PunishmentParser.PunishmentAction action, String reason) {
        class_3324 pm = server.method_3760();
        if (action instanceof PunishmentParser.PunishmentAction.Warn) {
            target.method_43496(class_2561.method_43470("§c§l[WMMC] ⚠ Warning\n§7You have received a formal warning from a moderator.\n§7Reason: §f" + reason + "\n§7Continued violations may result in a temporary or permanent ban."));
            return new Result(true, "§aWarning issued to §f" + target.method_5477().getString() + "§a.");
        }
        if (action instanceof PunishmentParser.PunishmentAction.PermBan) {
            class_3335 banList = pm.method_14563();
            // The fourth argument is null here, while the temporary branch passes an expiry Date.
            // Both branches pass "WMMC" as the third argument and the reason last.
            class_3336 entry = new class_3336(target.method_7334(), null, "WMMC", null, reason);
            banList.method_14633(entry);
            target.field_13987.method_14367(class_2561.method_43470("§c§lYou have been permanently banned.\n§7Reason: §f" + reason));
            return new Result(true, "§a" + target.method_5477().getString() + "§a has been permanently banned.");
        }
        if (action instanceof PunishmentParser.PunishmentAction.TempBan tb) {
            // Example: a 7d TempBan sets the Date 604,800,000 ms after now.
            Date expiry = new Date(System.currentTimeMillis() + tb.duration().toMillis());
            class_3335 banList = pm.method_14563();
            class_3336 entry = new class_3336(target.method_7334(), null, "WMMC", expiry, reason);
            banList.method_14633(entry);
            target.field_13987.method_14367(class_2561.method_43470("§c§lYou have been temporarily banned for " + tb.label() + ".\n§7Reason: §f" + reason));
            return new Result(true, "§a" + target.method_5477().getString() + " has been temporarily banned for §f" + tb.label() + "§a.");
        }
        if (action instanceof PunishmentParser.PunishmentAction.Mute m) {
            // A 1h mute gives 3600 seconds. A parsed duration of -1s would reach MuteManager as -1
            // and so be stored as permanent.
            long seconds = m.duration().getSeconds();
            MuteManager.mute(target.method_5667(), seconds);
            target.method_43496(class_2561.method_43470("§c§l[WMMC] You have been muted for " + m.label() + ".\n§7Reason: §f" + reason + "\n§7You will not be able to send messages during this time."));
            return new Result(true, "§a" + target.method_5477().getString() + " has been muted for §f" + m.label() + "§a.");
        }
        // Reached when action is null, since instanceof is false for null and the sealed interface
        // permits only the four types checked above.
        return new Result(false, "Unknown punishment action type.");
    }
    public static void logManualInfraction(MinecraftServer server, class_3222 target, String ruleId, String ruleName, String notes) {
        // The rule-name part is left out when ruleName is null, and the notes line when notes is
        // null or blank.
        String msg = "§6[WMMC] §7Manual infraction logged — §f" + target.method_5477().getString() + " §7violated rule §f" + ruleId + (ruleName != null ? " §7(§f" + ruleName + "§7)" : "") + (notes != null && !notes.isBlank() ? "\n§6[WMMC] §7Notes: §f" + notes : "");
        // Notify only online operators
        server.method_3760().method_14571().stream().filter(p -> server.method_3760().method_14569(p.method_7334())).forEach(op -> op.method_43496(class_2561.method_43470(msg)));
        WMMC.LOGGER.info("[WMMC] Manual infraction: {} violated rule {} ({})", target.method_5477().getString(), ruleId, ruleName);
    }
}
