/* Stand-in for Minecraft's GameProfileArgumentType (class_2191): a name, resolved to profiles, offline players included. */
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.List;

public class class_2191 implements ArgumentType<String> {

    /** gameProfile */
    public static class_2191 method_9329() {
        return new class_2191();
    }

    /** getProfileArgument */
    public static Collection<GameProfile> method_9330(CommandContext<class_2168> context, String name) {
        // The user cache holds every player who joined, so online players resolve there too.
        return List.of(context.getSource().method_9211().method_3793().method_14515(context.getArgument(name, String.class)).orElseThrow());
    }

    @Override
    public String parse(StringReader reader) {
        return reader.readUnquotedString();
    }
}
