/* Stand-in for Minecraft's ServerCommandSource (class_2168): who runs a command, at which permission level. */
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final int level;

    /** player is null for the server console. */
    public class_2168(MinecraftServer server, class_3222 player, int level) {
        this.server = server;
        this.player = player;
        this.level = level;
    }

    /** hasPermissionLevel */
    public boolean method_9259(int required) {
        return level >= required;
    }

    /** sendMessage: to the player, or to the console's log. */
    public void method_45068(class_2561 message) {
        if (player != null) player.method_43496(message);
        else System.out.println(message.getString());
    }

    /** getServer */
    public MinecraftServer method_9211() {
        return server;
    }
}
