// Stand-in for Minecraft 1.20.1: one level.
package net.minecraft.server;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {

    private final ServerLevel overworld = new ServerLevel();
    private final PlayerList playerList = new PlayerList();
    /**
     * Changes only through the setter, unlike Minecraft, which measures it from ticks.
     */
    private float averageTickTime;

    public ServerLevel overworld() {
        return overworld;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.of(overworld);
    }

    public float getAverageTickTime() {
        return averageTickTime;
    }

    /** Host only. */
    public void setAverageTickTime(float milliseconds) {
        averageTickTime = milliseconds;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }
}
