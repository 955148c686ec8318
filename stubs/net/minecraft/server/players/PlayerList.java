// Stand-in for Minecraft 1.20.1: the chat is standard output.
package net.minecraft.server.players;

import net.minecraft.network.chat.Component;

public class PlayerList {

    public void broadcastSystemMessage(Component message, boolean overlay) {
        System.out.println(message.getString());
    }
}
