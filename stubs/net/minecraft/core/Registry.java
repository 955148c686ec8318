// Stand-in for Minecraft 1.20.1, as a plain class.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {

    private final Map<ResourceLocation, T> byKey = new HashMap<>();
    private final Map<T, ResourceLocation> keys = new HashMap<>();

    /**
     * No frozen check here; Minecraft throws once a registry is frozen.
     */
    public static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        registry.byKey.put(id, value);
        registry.keys.put(value, id);
        return value;
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(byKey.get(id));
    }

    public ResourceLocation getKey(T value) {
        return keys.get(value);
    }
}
