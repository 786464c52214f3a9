package wmmc;

import com.google.gson.JsonArray;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import wmmc.command.HistoryCommand;
import wmmc.command.MuteCommand;
import wmmc.command.PunishCommand;
import wmmc.command.WMMCCommand;
import wmmc.network.CommandServer;
import wmmc.network.WMDClient;
import wmmc.punishment.MuteManager;
import wmmc.rules.WMMCRules;

/**
 * Fabric mod entry point: loads mutes and rules at init, registers commands, and starts network
 * work only after the server has fully started.
 */
public class WMMC implements ModInitializer {

	public static final String MOD_ID = "wmmc";
	public static final String MOD_VERSION = "1.0.0";

	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	private static Thread muteSyncThread;

	@Override
	public void onInitialize() {
		LOGGER.info("[WMMC] Weirdoes Moderator Minecraft initialising...");

		// Load persistent mute list
		MuteManager.load();

		// Load rules from disk into memory
		WMMCRules.loadRules();

		// Register commands
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			// All four command trees require permission level 2; registration order does not
			// matter since each uses a distinct literal.
			WMMCCommand.register(dispatcher);
			PunishCommand.register(dispatcher);
			MuteCommand.register(dispatcher);
			HistoryCommand.register(dispatcher);
		});

		// Start CommandServer + WMD sync once the server is fully running
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			// 1. Start the command server
			CommandServer.start(server);

			// 2. Async startup sync: identify with WMD + push rules
			Thread startupSyncThread = new Thread(() -> {
				LOGGER.info("[WMMC] Identifying with WMD and syncing rules...");
				// Runs before syncRules so the rules push follows identification; both calls
				// block, which is why they sit on their own thread.
				WMDClient.identify();
				WMDClient.syncRules(WMMCRules.getRawJson());
				LOGGER.info("[WMMC] WMD sync complete.");
			}, "wmmc-startup-sync");
			startupSyncThread.setDaemon(true);
			startupSyncThread.start();

			// 3. Timed mute sync: pull active WMD mutes every 60 seconds
			muteSyncThread = new Thread(() -> {
				// Loops until interrupted when the server stops; as a daemon thread it never keeps
				// the JVM alive at shutdown.
				while (true) {
					try {
						JsonArray mutes = WMDClient.fetchActiveMutes();
						// A null result means nothing was fetched, so local mutes are left
						// untouched rather than cleared.
						if (mutes != null) {
							MuteManager.syncWithWMD(mutes, server);
						}
					} catch (Exception e) {
						// Logged at debug so an offline WMD does not flood the log once a minute.
						LOGGER.debug("[WMMC] Mute poll failed (normal if WMD is offline).");
					}
					try {
						Thread.sleep(60_000); // 1 minute
					} catch (InterruptedException e) {
						// Interruption is the only exit from the loop.
						break;
					}
				}
			}, "wmmc-mute-sync");
			muteSyncThread.setDaemon(true);
			muteSyncThread.start();
		});

		// Stop the poll and the command server with their server (one that fails to start stops
		// without them), so a later start in this process runs against its own server alone
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			if (muteSyncThread != null) muteSyncThread.interrupt();
			CommandServer.stop();
		});

		LOGGER.info("[WMMC] Weirdoes Moderator Minecraft ready.");
	}
}
