package wmmc;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import host.Server;
import net.minecraft.server.MinecraftServer;
import wmd.WMD;

/**
 * Starts, once per test JVM, the WMD stand-in (tethered to guild-1, with a Discord-side mute for
 * Griefer) and the mod in the host stand-in, with a fresh config/ that is tethered to guild-1;
 * runs console lines on the server thread and reads what the server printed.
 */
final class Harness {
    static final String GUILD = "guild-1";
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static MinecraftServer server;
    private static Thread thread;
    private static WMD wmd;

    static synchronized MinecraftServer server() {
        if (server != null) return server;
        PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                synchronized (OUT) { OUT.write(b); }
            }
        }, true, StandardCharsets.UTF_8));
        try {
            Path config = Path.of("config");
            if (Files.exists(config)) {
                try (Stream<Path> files = Files.walk(config)) {
                    for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
                }
            }
            Files.createDirectories(config);
            Files.writeString(config.resolve("wm-config.json"), "{\"discord_server_id\": \"" + GUILD + "\"}");
            wmd = new WMD();
            wmd.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        wmd.console("mute Griefer perm");
        return startServer();
    }

    /** Stops the server from its console and starts another in this process, as reopening a world does. */
    static synchronized void restart() throws InterruptedException {
        run("stop");
        thread.join();
        startServer();
    }

    private static MinecraftServer startServer() {
        MinecraftServer s = Server.start();
        server = s;
        thread = new Thread(() -> {
            try { Server.run(s); } catch (InterruptedException ignored) { }
        }, "Server thread");
        thread.setDaemon(true);
        thread.start();
        return s;
    }

    static WMD wmd() {
        server();
        return wmd;
    }

    static int mark() {
        synchronized (OUT) { return OUT.size(); }
    }

    static String since(int mark) {
        synchronized (OUT) { return new String(OUT.toByteArray(), mark, OUT.size() - mark, StandardCharsets.UTF_8); }
    }

    /** Runs one console line on the server thread and returns what it printed. */
    static String run(String line) {
        MinecraftServer s = server();
        int mark = mark();
        CompletableFuture.runAsync(() -> Server.handle(s, line), s).join();
        return since(mark);
    }

    /** Waits up to 10 s for text to be printed after mark; returns all printed since. */
    static String awaitPrinted(int mark, String text) {
        eventually(() -> since(mark).contains(text));
        return since(mark);
    }

    static void eventually(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out; printed:\n" + since(0));
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }
}
