/*
 * End-to-end tests of the mod running inside host.Server against the WMD test server, all sharing
 * the one server, config folder and WMD that Harness starts on first use. Each test drives the
 * server through console lines and player chat written as "Name: text", then checks the printed
 * output, config files, MuteManager state or what WMD holds. Because state carries over from test
 * to test, each test uses its own player names. Steps that pass through WMD or another thread are
 * polled with eventually or awaitPrinted rather than checked once.
 */
package wmmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import host.Server;
import wmmc.network.WMMCApiClient;
import wmmc.punishment.MuteManager;

/** Each job of the mod, started by the host stand-in with its mixin applied, against the WMD stand-in. */
class ServerJobsTest {

    /**
     * Resolves the profile through the server's lookup and throws when the name is unknown;
     * calling Harness.server() first starts everything on first use.
     */
    private static UUID uuid(String name) {
        return Harness.server().method_3793().method_14515(name).orElseThrow().getId();
    }

    /**
     * A failed fetch gives null and so counts as false, which lets this be polled inside
     * eventually until a sync lands.
     */
    private static boolean wmdHasRule(String guild, String id) {
        JsonObject rules = WMMCApiClient.fetchRules(guild);
        return rules != null && rules.has(id);
    }

    @Test
    void modStartWritesDefaultRulesAndRegistersCommands() throws Exception {
        Harness.server();
        assertTrue(Files.readString(Path.of("config/wm-rules.json")).contains("\"Hacking/X-Ray\""));
        String out = Harness.run("wmmc rules");
        assertTrue(out.contains("§f1a§7: §eHacking/X-Ray §8(1 degree)"), out);
        assertTrue(out.contains("§f2§7: §eClaim Extension §8(Manual)"), out);
    }

    @Test
    void startupSyncsRulesToWmdAndPullsItsMutes() {
        // Griefer was muted on the WMD side before the server started, so the local mute can only
        // come from the startup pull.
        Harness.eventually(() -> wmdHasRule(Harness.GUILD, "1a"));
        Harness.eventually(() -> MuteManager.isMuted(uuid("Griefer")));
        Harness.run("join Griefer");
        String out = Harness.run("Griefer: let me talk");
        assertTrue(out.contains("[to Griefer] §c[WMMC] You are permanently muted"), out);
        // A muted line is answered privately and never broadcast as "<Griefer>".
        assertFalse(out.contains("<Griefer>"), out);
    }

    @Test
    void setupTethersOnlyToAWellFormedHandshake() throws Exception {
        Harness.server();
        // With the tether file gone, status reports untethered and the first setup finds nothing
        // answering the handshake.
        Files.delete(Path.of("config/wm-config.json"));
        assertTrue(Harness.run("wmmc status").contains("Not tethered"));
        int mark = Harness.mark();
        Harness.run("wmmc setup");
        Harness.awaitPrinted(mark, "Connection refused!");

        // A server on the handshake port that answers an empty JSON object must be rejected for
        // lacking the guild id; it is stopped to free the port before WMD takes over the
        // handshake.
        HttpServer wrong = HttpServer.create(new InetSocketAddress("localhost", 7913), 0);
        wrong.createContext("/handshake", ex -> {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        wrong.start();
        mark = Harness.mark();
        Harness.run("wmmc setup");
        Harness.awaitPrinted(mark, "missing 'discord_server_id'");
        wrong.stop(0);

        Harness.wmd().console("setup " + Harness.GUILD);
        mark = Harness.mark();
        Harness.run("wmmc setup");
        // Setup runs off the server thread, so its result is awaited in the output instead of read
        // from run's return value.
        Harness.awaitPrinted(mark, "Handshake successful!");
        assertTrue(Harness.run("wmmc status").contains("Discord server ID: §f" + Harness.GUILD));
    }

    @Test
    void reloadRereadsRulesAndMutesAndResyncsWmd() throws Exception {
        Path rules = Path.of("config/wm-rules.json");
        // Prepends rule 8, with an unknown punishment, and rule 9, with no name and an odd-cased,
        // padded mute, ahead of the existing rules.
        Files.writeString(rules, Files.readString(rules).replaceFirst("\\{",
            "{\"8\": {\"name\": \"Typo\", \"punishments\": [\"slap\"]}, \"9\": {\"punishments\": [\" MUTE_10m\"]},"));
        Path mutes = Path.of("config/wm-mutes.json");
        // Existing mutes are kept so that reload still sees them; -1 adds Quiet as a permanent
        // mute.
        JsonObject muted = Files.exists(mutes) ? JsonParser.parseString(Files.readString(mutes)).getAsJsonObject() : new JsonObject();
        muted.addProperty(uuid("Quiet").toString(), -1);
        Files.writeString(mutes, muted.toString());

        assertTrue(Harness.run("wmmc reload").contains("Rules and mutes reloaded from disk."));
        assertTrue(MuteManager.isMuted(uuid("Quiet")));
        String list = Harness.run("wmmc rules");
        // Rule 9 has no name, so it is listed under the default "Rule 9".
        assertTrue(list.contains("§f9§7: §eRule 9 §8(1 degree)"), list);
        Harness.eventually(() -> wmdHasRule(Harness.GUILD, "9"));

        Harness.run("join Shouter");
        String out = Harness.run("punish Shouter 9 1");
        assertTrue(out.contains("Shouter has been muted for §f10m"), out);
        assertTrue(Harness.run("Shouter: HEY").contains("You are muted for"));
        // Reload accepts the bad rule 8; the unknown punishment only shows up when that rule is
        // applied.
        assertTrue(Harness.run("punish Shouter 8 1").contains("Unknown punishment '§fslap§c' in rule §f8"));
    }

    @Test
    void punishAppliesEachKindOfRuleAndRefusesBadInput() {
        // Mod is an operator, so Mod receives the manual-infraction notice as a private line.
        Harness.run("op Mod");
        for (String name : new String[] {"Mod", "Alice", "Bob", "Carl", "Dave"}) Harness.run("join " + name);
        String manual = Harness.run("punish Alice 2");
        assertTrue(manual.contains("[to Mod] §6[WMMC] §7Manual infraction logged — §fAlice §7violated rule §f2"), manual);
        assertTrue(manual.contains("No automatic action was taken"), manual);
        assertTrue(Harness.run("punish Alice 1 1").contains("[to Alice] §c§l[WMMC] ⚠ Warning"));
        String temp = Harness.run("punish Bob 1 2");
        assertTrue(temp.contains("Bob was kicked: §c§lYou have been temporarily banned for 7d."), temp);
        assertTrue(Harness.run("join Bob").contains("You are banned from this server"));
        assertTrue(Harness.run("punish Carl 1a 1").contains("Carl was kicked: §c§lYou have been permanently banned."));
        assertTrue(Harness.run("join Carl").contains("You are banned from this server"));

        assertTrue(Harness.run("punish Dave nope").contains("Rule '§fnope§c' not found"));
        assertTrue(Harness.run("punish Dave 1").contains("requires a degree (1–3)"));
        assertTrue(Harness.run("punish Dave 1a 2").contains("only has §f1 §cdegree(s) defined"));
        assertTrue(Harness.run("punish Dave 2 1").contains("is a manual rule — no degree needed"));
        // The degree argument is limited to 1–3, so 4 fails at parse time with the dispatcher's
        // range message, before the command runs.
        assertTrue(Harness.run("punish Dave 1 4").contains("Integer must not be more than 3, found 4"));
        assertTrue(Harness.run("punish Nobody 1 1").contains("Player not found or not online"));
    }

    @Test
    void muteDropsChatUntilUnmute() {
        Harness.run("join Frank");
        Harness.run("join Gina");
        assertTrue(Harness.run("mute Frank 10m spam").contains("§a[WMMC] Muted Frank for 10m."));
        String out = Harness.run("Frank: hello");
        assertTrue(out.contains("[to Frank] §c[WMMC] You are muted for §f") && !out.contains("<Frank>"), out);
        assertTrue(Harness.run("Gina: hi").contains("<Gina> hi"));
        // Muting without a duration makes the mute permanent.
        assertTrue(Harness.run("mute Gina").contains("Muted Gina permanently."));
        assertTrue(Harness.run("Gina: hi").contains("You are permanently muted"));
        // A fractional duration is refused and Frank's existing mute stays, so his chat is only
        // restored by the unmute below.
        assertTrue(Harness.run("mute Frank 1.5h").contains("Invalid duration: 1.5h"));
        Harness.run("unmute Frank");
        assertTrue(Harness.run("Frank: back").contains("<Frank> back"));
    }

    @Test
    void onlyOperatorsMayUseTheCommands() {
        Harness.run("join Pleb");
        Harness.run("op Boss");
        Harness.run("join Boss");
        // Pleb does not meet the operator requirement, so the node is skipped and the command
        // reads as unknown instead of refused.
        String out = Harness.run("Pleb: /mute Boss");
        assertTrue(out.contains("[to Pleb] §cUnknown or incomplete command"), out);
        assertFalse(MuteManager.isMuted(uuid("Boss")));
        assertTrue(Harness.run("Boss: /mute Pleb 5m").contains("[to Boss] §a[WMMC] Muted Pleb for 5m."));
    }

    @Test
    void hwarnListsWhatWmdKeptForThePlayer() throws Exception {
        Harness.run("join Eve");
        Harness.run("punish Eve 3 1");
        Harness.run("mute Eve 10m spam");
        String out = "";
        // hwarn output depends on WMD having stored both records, so the command is repeated up to
        // 50 times, 200 ms apart, until the mute shows with its 600 s duration (10 m).
        for (int i = 0; i < 50 && !out.contains("[DUR: 600S]"); i++) {
            int mark = Harness.mark();
            Harness.run("hwarn Eve");
            Thread.sleep(200);
            out = Harness.since(mark);
        }
        assertTrue(out.contains("(Total: §f2§e)") && out.contains("§8[§7M§8] §eWARNING §7- "), out);
        assertTrue(out.contains("§cMUTE (FOR 10M) [DUR: 600S]"), out);
        int mark = Harness.mark();
        Harness.run("hwarn Clean");
        Harness.awaitPrinted(mark, "No infractions on record for §fClean");
    }

    @Test
    void commandServerRunsWhatWmdSends() throws Exception {
        Harness.run("join Henry");
        Harness.eventually(() -> wmdHasRule(Harness.GUILD, "1"));
        // WMD posts "mute Henry 5m" to the mod's command port, and the mute is applied on the
        // server thread.
        Harness.wmd().console("run mute Henry 5m");
        Harness.eventually(() -> MuteManager.isMuted(uuid("Henry")));
        // A body without a command must get 400.
        HttpResponse<String> bad = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create("http://localhost:7914/command")).POST(HttpRequest.BodyPublishers.ofString("{}")).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(400, bad.statusCode());
    }

    @Test
    void restartLeavesOneMutePollAndMovesTheCommandServerToTheNewServer() throws Exception {
        // Restart stops the server from its console and starts a new one in this JVM, so the
        // command port and mute poll must be set up again.
        Harness.restart();
        // Exactly one wmmc-mute-sync thread must be left, so the old server's poll has to end.
        Harness.eventually(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("wmmc-mute-sync")).count() == 1);
        Harness.run("join Ivan");
        Harness.wmd().console("run mute Ivan 5m");
        // A command from WMD reaching Ivan proves the command server now serves the new server.
        Harness.eventually(() -> MuteManager.isMuted(uuid("Ivan")));
    }

    @Test
    void apiClientCallsSucceedAgainstWmd() {
        Harness.wmd();
        JsonObject rules = JsonParser.parseString("{\"1\": {\"name\": \"Griefing\"}}").getAsJsonObject();
        assertTrue(WMMCApiClient.ping());
        // guild-2 keeps these calls apart from the tethered guild-1 that the other tests share.
        assertTrue(WMMCApiClient.identify("guild-2"));
        assertTrue(WMMCApiClient.syncRules("guild-2", rules));
        assertTrue(WMMCApiClient.logPunishment("guild-2", "Steve", "1", 1, "warn", "griefing", "42"));
        assertEquals(rules, WMMCApiClient.fetchRules("guild-2"));
    }

    @Test
    void datagenRunsTheModsEntrypoint() {
        Harness.server();
        int mark = Harness.mark();
        Server.runDatagen();
        // The datagen run prints to the captured console, so its output is read from the mark.
        assertTrue(Harness.since(mark).contains("Ran datagen entrypoint wmmc.WMMCDataGenerator"));
    }
}
