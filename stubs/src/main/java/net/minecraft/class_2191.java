/* Stand-in for Minecraft's GameProfileArgumentType (class_2191): a name, resolved to profiles, offline players included. */
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public class class_2191 implements ArgumentType<String> {

    /** gameProfile */
    public static class_2191 method_9329() {
        return new class_2191();
    }

    /** getProfileArgument */
    public static Collection<GameProfile> method_9330(CommandContext<class_2168> context, String name) {
        String playerName = context.getArgument(name, String.class);
        MinecraftServer server = context.getSource().method_9211();
        class_3222 online = server.method_3760().getPlayer(playerName);
        return List.of(online != null ? online.method_7334() : server.method_3793().method_14515(playerName).orElseThrow());
    }

    @Override
    public String parse(StringReader reader) {
        return reader.readUnquotedString();
    }
}
