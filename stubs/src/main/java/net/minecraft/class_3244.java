/*
 * Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): a player's connection. Chat comes
 * in through onChatMessage, named as the mod's mixin names it, and goes out to everyone.
 */
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3244 {
    private final MinecraftServer server;
    /** player */
    public class_3222 field_14140;

    public class_3244(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.field_14140 = player;
    }

    public void onChatMessage(class_2797 packet) {
        server.method_3760().broadcastChat(field_14140, packet.chatMessage());
    }

    /** disconnect */
    public void method_14367(class_2561 reason) {
        System.out.println(field_14140.method_7334().getName() + " was kicked: " + reason.getString());
        server.method_3760().remove(field_14140);
    }
}
