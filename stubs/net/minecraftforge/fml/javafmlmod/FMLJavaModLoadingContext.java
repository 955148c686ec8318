// Stand-in for Forge 47: reads no config file.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

public class FMLJavaModLoadingContext {

    private final IEventBus modEventBus = new IEventBus();

    /**
     * Empty here; Forge adds the spec to the active mod container as a ModConfig.
     */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
