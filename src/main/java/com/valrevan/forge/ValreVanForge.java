package com.valrevan.forge;

import com.valrevan.core.ValreVanCommands;
import com.valrevan.core.ValreVanConfig;
import com.valrevan.core.ValreVanGuard;
import com.valrevan.core.TargetItems;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Forge entry point. All of the actual guard logic lives in {@code core}, this class only
 * wires Forge events to the shared engine.
 */
@Mod("low_tps_mod")
public class ValreVanForge {

    public ValreVanForge(FMLJavaModLoadingContext context) {
        // Register the spec and hand its live values to the shared core.
        context.registerConfig(ModConfig.Type.COMMON, ForgeConfig.SPEC, "low_tps_mod.toml");
        // The shared core must receive the config here, before any server event can reach code
        // that reads it.
        ValreVanConfig.set(new ForgeConfig());

        // Drop the cached target item lookup whenever the config changes.
        IEventBus modBus = context.getModEventBus();
        // Both reload and unload drop the cached target item lookup, so it is rebuilt from the
        // current list rather than a stale one.
        modBus.addListener((ModConfigEvent.Reloading event) -> TargetItems.invalidate());
        modBus.addListener((ModConfigEvent.Unloading event) -> TargetItems.invalidate());

        // Registering a Class only subscribes its static @SubscribeEvent methods, which is why
        // every handler below is static.
        MinecraftForge.EVENT_BUS.register(GameEvents.class);
    }

    /**
     * Static game bus listeners, registered by class.
     */
    public static final class GameEvents {

        /**
         * Never instantiated; the class is registered by type only.
         */
        private GameEvents() {
        }

        @SubscribeEvent
        public static void onServerStarted(ServerStartedEvent event) {
            ValreVanGuard.onServerStarted();
        }

        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
            ValreVanGuard.onServerStopped();
        }

        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
            // ServerTickEvent fires in both START and END phases. Filtering on END runs the guard
            // once per tick, after that tick's work has finished.
            if (event.phase == TickEvent.Phase.END) {
                ValreVanGuard.onServerTick(event.getServer());
            }
        }

        @SubscribeEvent
        public static void onRegisterCommands(RegisterCommandsEvent event) {
            ValreVanCommands.register(event.getDispatcher());
        }
    }
}
