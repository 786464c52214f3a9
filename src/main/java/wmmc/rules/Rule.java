/*
 * Immutable rule entry whose punishments list is indexed by offence degree starting at 1. A null
 * or empty list marks a rule handled by hand.
 */
package wmmc.rules;

import java.util.List;

public record Rule(String id, String name, String description, List<String> punishments) {
    public boolean isManual() { return punishments == null || punishments.isEmpty(); }
    /**
     * Caps at 3 even when more entries exist, while getPunishmentForDegree still accepts any
     * degree up to the list size.
     */
    public int maxDegree() { return isManual() ? 0 : Math.min(punishments.size(), 3); }
    public String getPunishmentForDegree(int degree) {
        if (isManual() || degree < 1 || degree > punishments.size()) return null;
        return punishments.get(degree - 1);
    }
    public String displayName() { return (name != null && !name.isBlank()) ? name : ("Rule " + id); }
}
