/* Stand-in for Minecraft's BannedPlayerList (class_3335): bans by UUID; an expired ban is dropped when looked up. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class class_3335 {
    private final Map<UUID, class_3336> entries = new ConcurrentHashMap<>();

    /** add */
    public void method_14633(class_3336 entry) {
        entries.put(entry.profile().getId(), entry);
    }

    /** The ban in force for this player, or null. */
    public class_3336 get(GameProfile profile) {
        class_3336 entry = entries.get(profile.getId());
        if (entry != null && entry.isExpired()) {
            entries.remove(profile.getId());
            return null;
        }
        return entry;
    }
}
