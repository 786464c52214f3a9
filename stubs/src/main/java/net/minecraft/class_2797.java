/* Stand-in for Minecraft's ChatMessageC2SPacket (class_2797): a chat line a player sends. */
package net.minecraft;

public class class_2797 {
    private final String chatMessage;

    public class_2797(String chatMessage) {
        this.chatMessage = chatMessage;
    }

    public String chatMessage() {
        return chatMessage;
    }
}
