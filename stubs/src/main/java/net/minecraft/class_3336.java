/* Stand-in for Minecraft's BannedPlayerEntry (class_3336): who is banned, until when (null: for ever), and why. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.Date;

public class class_3336 {
    private final GameProfile profile;
    private final Date expiry;
    private final String reason;

    public class_3336(GameProfile profile, Date created, String source, Date expiry, String reason) {
        this.profile = profile;
        this.expiry = expiry;
        this.reason = reason;
    }

    public GameProfile profile() { return profile; }
    public String reason() { return reason; }

    public boolean isExpired() {
        return expiry != null && expiry.before(new Date());
    }
}
