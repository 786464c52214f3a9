/* Stand-in for Minecraft's PlayerManager (class_3324): online players, operators and the ban list. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final class_3335 bans = new class_3335();

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    /** getPlayerList */
    public List<class_3222> method_14571() { return players; }

    /** isOperator */
    public boolean method_14569(GameProfile profile) { return ops.contains(profile.getId()); }

    /** getUserBanList */
    public class_3335 method_14563() { return bans; }

    public void addOperator(GameProfile profile) {
        ops.add(profile.getId());
    }

    public class_3222 getPlayer(String name) {
        return players.stream().filter(p -> p.method_7334().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Connects a player, or refuses one whose ban is in force; returns null when refused. */
    public class_3222 connect(GameProfile profile) {
        // Only the user ban list is checked, while Minecraft's PlayerManager also refuses IP bans,
        // players missing from an enforced whitelist, and joins to a full server.
        class_3336 ban = bans.get(profile);
        if (ban != null) {
            System.out.println("Disconnecting " + profile.getName() + ": You are banned from this server.\nReason: " + ban.reason());
            return null;
        }
        server.method_3793().add(profile);
        class_3222 player = new class_3222(server, profile);
        players.add(player);
        System.out.println(profile.getName() + " joined the game");
        return player;
    }

    public void remove(class_3222 player) {
        if (players.remove(player)) System.out.println(player.method_7334().getName() + " left the game");
    }

    public void broadcastChat(class_3222 sender, String text) {
        // The line is only printed and no player's sendMessage runs, while Minecraft sends the
        // chat to every online player.
        System.out.println("<" + sender.method_7334().getName() + "> " + text);
    }
}
