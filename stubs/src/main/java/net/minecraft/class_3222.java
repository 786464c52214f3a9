/* Stand-in for Minecraft's ServerPlayerEntity (class_3222): a connected player; what it is sent is printed with its name. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3222 {
    private final GameProfile profile;
    /** networkHandler */
    public class_3244 field_13987;

    public class_3222(MinecraftServer server, GameProfile profile) {
        this.profile = profile;
        this.field_13987 = new class_3244(server, this);
    }

    /** getUuid */
    public UUID method_5667() { return profile.getId(); }

    /** getUuidAsString */
    public String method_5845() { return profile.getId().toString(); }

    /** getName */
    public class_2561 method_5477() { return class_2561.method_43470(profile.getName()); }

    /** getGameProfile */
    public GameProfile method_7334() { return profile; }

    /** sendMessage */
    public void method_43496(class_2561 message) {
        System.out.println("[to " + profile.getName() + "] " + message.getString());
    }
}
