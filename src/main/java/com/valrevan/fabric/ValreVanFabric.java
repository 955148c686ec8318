package com.valrevan.fabric;

import com.valrevan.core.ValreVanCommands;
import com.valrevan.core.ValreVanConfig;
import com.valrevan.core.ValreVanGuard;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Fabric entry point.
 *
 * <p>Every setting lives in {@code config/low_tps_mod.toml}, and that file is
 * checked for changes while the server runs, so edits apply without a restart.</p>
 */
public class ValreVanFabric implements ModInitializer {

    /** Ticks between two checks of the config file (once per second). */
    private static final int RELOAD_CHECK_TICKS = 20;

    private int ticksUntilReloadCheck = RELOAD_CHECK_TICKS;

    @Override
    public void onInitialize() {
        FabricConfig config = FabricConfig.load(FabricLoader.getInstance().getConfigDir());
        // The config is installed before any callback is registered, so no lifecycle, tick or
        // command handler runs without it.
        ValreVanConfig.set(config);

        ServerLifecycleEvents.SERVER_STARTED.register(server -> ValreVanGuard.onServerStarted());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ValreVanGuard.onServerStopped());

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // This counts ticks, not time, so at 10 TPS the file is checked every two seconds. The
            // first check comes after 20 ticks.
            if (--ticksUntilReloadCheck <= 0) {
                ticksUntilReloadCheck = RELOAD_CHECK_TICKS;
                // The reload runs before the guard's tick, so a changed setting already applies in
                // the same tick.
                config.reloadIfChanged();
            }
            ValreVanGuard.onServerTick(server);
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                ValreVanCommands.register(dispatcher));
    }
}
