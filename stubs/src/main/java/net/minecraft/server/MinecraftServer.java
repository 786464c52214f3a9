/*
 * Stand-in for Minecraft's dedicated server: its player manager, user cache and command manager,
 * and the server thread, which runs the tasks handed to it (console lines, commands from other
 * threads) one at a time until the server stops.
 */
package net.minecraft.server;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3312;
import net.minecraft.class_3324;

public class MinecraftServer implements Executor {
    private final class_3324 playerManager = new class_3324(this);
    private final class_3312 userCache = new class_3312();
    private final class_2170 commandManager = new class_2170();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile boolean running = true;

    /** getPlayerManager */
    public class_3324 method_3760() { return playerManager; }

    /** getUserCache */
    public class_3312 method_3793() { return userCache; }

    /** getCommandManager */
    public class_2170 method_3734() { return commandManager; }

    /** getCommandSource: the console, at permission level 4. */
    public class_2168 method_3739() { return new class_2168(this, null, 4); }

    /** Hands a task to the server thread. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The server thread's loop: runs handed tasks until stop. */
    public void runTasks() throws InterruptedException {
        while (running) {
            Runnable task = tasks.poll(50, TimeUnit.MILLISECONDS);
            if (task == null) continue;
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        running = false;
    }
}
