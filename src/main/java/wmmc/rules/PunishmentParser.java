/*
 * Turns punishment strings into typed actions. It accepts the keywords warn and perm_ban, or the
 * prefixes temp_ban_ and mute_ followed by a single-unit duration such as 7d. Unrecognised or
 * malformed text yields null rather than an exception, and both prefixed forms share
 * parseDuration.
 */
package wmmc.rules;

import java.time.Duration;

public class PunishmentParser {
    /**
     * Sealed to exactly these four records. display() gives a readable name, and the two timed
     * records also keep the duration text as label.
     */
    public sealed interface PunishmentAction permits PunishmentAction.Warn, PunishmentAction.PermBan, PunishmentAction.TempBan, PunishmentAction.Mute {
        String display();
        record Warn() implements PunishmentAction { public String display() { return "Warning"; } }
        record PermBan() implements PunishmentAction { public String display() { return "Permanent Ban"; } }
        record TempBan(Duration duration, String label) implements PunishmentAction { public String display() { return "Temporary Ban (" + label + ")"; } }
        record Mute(Duration duration, String label) implements PunishmentAction { public String display() { return "Mute (" + label + ")"; } }
    }
    public static PunishmentAction parse(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // The keyword match and the prefix checks below are case-insensitive and trimmed.
        String text = raw.trim().toLowerCase();
        return switch (text) {
            case "warn" -> new PunishmentAction.Warn();
            case "perm_ban" -> new PunishmentAction.PermBan();
            default -> {
                if (text.startsWith("temp_ban_")) {
                    var d = parseDuration(text.substring("temp_ban_".length()));
                    // The label is the lowercased suffix, so " Temp_Ban_7D" gives label "7d" and a
                    // 7-day Duration.
                    yield d != null ? new PunishmentAction.TempBan(d, text.substring("temp_ban_".length())) : null;
                }
                if (text.startsWith("mute_")) {
                    var d = parseDuration(text.substring("mute_".length()));
                    yield d != null ? new PunishmentAction.Mute(d, text.substring("mute_".length())) : null;
                }
                yield null;
            }
        };
    }
    public static Duration parseDuration(String spec) {
        if (spec == null || spec.isBlank()) return null;
        spec = spec.trim().toLowerCase();
        try {
            // Only one unit is read, chosen by the last character. For "1d2h" the suffix is h,
            // "1d2" fails to parse, and null is returned. A bare "d" or an unknown unit such as
            // "w" also returns null. Long.parseLong accepts a sign, so "-5m" yields a negative
            // Duration.
            if (spec.endsWith("d")) return Duration.ofDays(Long.parseLong(spec.substring(0, spec.length()-1)));
            if (spec.endsWith("h")) return Duration.ofHours(Long.parseLong(spec.substring(0, spec.length()-1)));
            if (spec.endsWith("m")) return Duration.ofMinutes(Long.parseLong(spec.substring(0, spec.length()-1)));
            if (spec.endsWith("s")) return Duration.ofSeconds(Long.parseLong(spec.substring(0, spec.length()-1)));
        } catch (NumberFormatException ignored) {}
        return null;
    }
}
