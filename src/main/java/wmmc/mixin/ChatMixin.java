/*
 * Mixin that runs at the start of class_3244.onChatMessage and drops chat from muted players. It
 * checks the id from field_14140.method_5667() with MuteManager, sends the player a notice, and
 * cancels the callback so the rest of onChatMessage never runs.
 */
package wmmc.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_2797;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import wmmc.punishment.MuteManager;

@Mixin(class_3244.class)
public abstract class ChatMixin {

    @Shadow public class_3222 field_14140;

    @Inject(method = "onChatMessage", at = @At("HEAD"), cancellable = true)
    private void wmmc$onChatMessage(class_2797 packet, CallbackInfo ci) {
        if (MuteManager.isMuted(field_14140.method_5667())) {
            String remaining = MuteManager.getMuteRemainingString(field_14140.method_5667());
            // A null remaining time from MuteManager is read as a mute with no end, so the
            // permanent wording is used.
            String msg = remaining != null
                ? "§c[WMMC] You are muted for §f" + remaining + " §cmore. You cannot send messages."
                : "§c[WMMC] You are permanently muted and cannot send messages.";
            field_14140.method_43496(class_2561.method_43470(msg));
            ci.cancel();
        }
    }
}
