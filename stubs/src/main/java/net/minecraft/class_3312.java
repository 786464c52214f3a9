/*
 * Stand-in for Minecraft's UserCache (class_3312) on an offline-mode server: names of players who
 * joined map to their profiles; any other name resolves to its offline-mode profile.
 */
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class class_3312 {
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();

    /** findByName */
    public Optional<GameProfile> method_14515(String name) {
        GameProfile known = byName.get(name.toLowerCase(Locale.ROOT));
        if (known != null) return Optional.of(known);
        UUID offline = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return Optional.of(new GameProfile(offline, name));
    }

    public void add(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }
}
