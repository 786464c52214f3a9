/*
 * Stand-in for the host that loads the mod: Fabric Loader's start of the mods on a dedicated
 * Minecraft server, and that server's console. Each fabric.mod.json's `main` entrypoints are
 * created and initialised, once per process; then, for each server started, commands are
 * registered with its dispatcher, SERVER_STARTED fires, each console line runs on the server
 * thread, and SERVER_STOPPING fires once it stops:
 *   <command>          a command, run as the console (permission level 4)
 *   join <name>        a player connects (offline-mode UUID; refused while banned)
 *   op <name>          the player becomes an operator
 *   <name>: <text>     the player chats, or runs /<command> at level 4 if op, else 0
 *   stop               the server stops
 * With -Dfabric-api.datagen it runs the `fabric-datagen` entrypoints instead, and exits.
 */
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2797;
import net.minecraft.class_3222;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

public class Server {
    private static final Pattern PLAYER_LINE = Pattern.compile("(\\w+): (.*)");
    private static boolean initialised;

    public static void main(String[] args) throws Exception {
        if (System.getProperty("fabric-api.datagen") != null) {
            runDatagen();
            return;
        }
        MinecraftServer server = start();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String command = line.trim();
                    if (!command.isEmpty()) server.execute(() -> handle(server, command));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        run(server);
        System.exit(0);
    }

    /** Initialises the mods (first call only), registers their commands, starts a server and fires SERVER_STARTED. */
    public static synchronized MinecraftServer start() {
        if (!initialised) {
            for (ModInitializer mod : entrypoints("main", ModInitializer.class)) mod.onInitialize();
            initialised = true;
        }
        MinecraftServer server = new MinecraftServer();
        CommandRegistrationCallback.EVENT.invoker().register(server.method_3734().method_9235(), new class_7157(), class_2170.class_5364.DEDICATED);
        System.out.println("Done! For help, type \"help\"");
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        return server;
    }

    /** The server thread: runs tasks until the server stops, then fires SERVER_STOPPING. */
    public static void run(MinecraftServer server) throws InterruptedException {
        server.runTasks();
        System.out.println("Stopping server");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }

    public static void runDatagen() {
        for (DataGeneratorEntrypoint entry : entrypoints("fabric-datagen", DataGeneratorEntrypoint.class)) {
            entry.onInitializeDataGenerator(new FabricDataGenerator());
            System.out.println("Ran datagen entrypoint " + entry.getClass().getName());
        }
    }

    /** One console line, on the server thread. */
    public static void handle(MinecraftServer server, String line) {
        String[] words = line.split(" ", 2);
        Matcher chat = PLAYER_LINE.matcher(line);
        if (line.equals("stop")) {
            server.stop();
        } else if (words[0].equals("join") && words.length == 2) {
            server.method_3760().connect(server.method_3793().method_14515(words[1]).orElseThrow());
        } else if (words[0].equals("op") && words.length == 2) {
            server.method_3760().addOperator(server.method_3793().method_14515(words[1]).orElseThrow());
            System.out.println("Made " + words[1] + " a server operator");
        } else if (chat.matches()) {
            class_3222 player = server.method_3760().getPlayer(chat.group(1));
            String text = chat.group(2);
            if (player == null) {
                System.out.println(chat.group(1) + " is not online");
            } else if (text.startsWith("/")) {
                int level = server.method_3760().method_14569(player.method_7334()) ? 4 : 0;
                server.method_3734().method_44252(new class_2168(server, player, level), text);
            } else {
                player.field_13987.onChatMessage(new class_2797(text));
            }
        } else {
            server.method_3734().method_44252(server.method_3739(), line);
        }
    }

    private static <T> List<T> entrypoints(String key, Class<T> type) {
        List<T> instances = new ArrayList<>();
        for (JsonObject mod : MixinAgent.mods()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                try {
                    instances.add(type.cast(Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + entry.getAsString(), e);
                }
            }
        }
        return instances;
    }
}
