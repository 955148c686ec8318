// Stand-in for Forge 47.
package net.minecraftforge.fml.event.config;

/**
 * Forge's event also carries its ModConfig.
 */
public class ModConfigEvent {

    public static class Reloading extends ModConfigEvent {
    }

    public static class Unloading extends ModConfigEvent {
    }
}
