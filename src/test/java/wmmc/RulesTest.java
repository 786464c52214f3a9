/*
 * Checks two pieces of the mod directly, without Harness: PunishmentParser turning rule strings
 * into actions, and MuteManager merging a mute list from WMD into the local mutes.
 */
package wmmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.server.MinecraftServer;
import wmmc.punishment.MuteManager;
import wmmc.rules.PunishmentParser;
import wmmc.rules.PunishmentParser.PunishmentAction;

class RulesTest {

    @Test
    void punishmentStringsParseInAnyCaseAndSpacing() {
        // Case and surrounding spaces are ignored, while a fractional amount such as 1.5h or an
        // unknown kind gives null instead of an action.
        assertEquals(new PunishmentAction.TempBan(Duration.ofDays(7), "7d"), PunishmentParser.parse("TEMP_BAN_7d"));
        assertEquals(new PunishmentAction.Mute(Duration.ofMinutes(10), "10m"), PunishmentParser.parse(" mute_10m "));
        assertEquals(new PunishmentAction.Warn(), PunishmentParser.parse("WARN"));
        assertNull(PunishmentParser.parse("temp_ban_1.5h"));
        assertNull(PunishmentParser.parse("slap"));
    }

    @Test
    void wmdPermanentMuteReplacesLocalTimedMuteOnly() {
        MinecraftServer server = new MinecraftServer();
        UUID timed = server.method_3793().method_14515("Timed").orElseThrow().getId();
        UUID perm = server.method_3793().method_14515("Perm").orElseThrow().getId();
        MuteManager.mute(timed, 600);
        MuteManager.mute(perm, -1);
        // Timed is made permanent by WMD, while Perm gets a WMD expiry one minute ahead in epoch
        // seconds; both are then expected to have no remaining time, so WMD's timed entry must not
        // shorten Perm's local permanent mute.
        JsonArray fromWmd = JsonParser.parseString("[{\"playerName\": \"Timed\", \"expiry\": -1},"
            + " {\"playerName\": \"Perm\", \"expiry\": " + (System.currentTimeMillis() / 1000 + 60) + "}]").getAsJsonArray();
        MuteManager.syncWithWMD(fromWmd, server);
        assertTrue(MuteManager.isMuted(timed));
        assertNull(MuteManager.getMuteRemainingString(timed));
        assertNull(MuteManager.getMuteRemainingString(perm));
    }
}
