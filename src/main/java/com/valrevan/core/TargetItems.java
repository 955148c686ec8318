package com.valrevan.core;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import org.slf4j.Logger;

/**
 * The configured {@code targetItems}, resolved to items once and kept until the config changes.
 */
public final class TargetItems {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static volatile Set<Item> items;

    private TargetItems() {
    }

    /** The target items; an id that is invalid or not registered is skipped with a warning. */
    public static Set<Item> get() {
        Set<Item> resolved = items;
        if (resolved == null) {
            resolved = new HashSet<>();
            for (String id : ValreVanConfig.get().targetItems()) {
                Optional.ofNullable(ResourceLocation.tryParse(id)).flatMap(BuiltInRegistries.ITEM::getOptional)
                        .ifPresentOrElse(resolved::add,
                                () -> LOGGER.warn("[Low TPS Guard] Skipping unknown item '{}' in targetItems", id));
            }
            items = resolved;
        }
        return resolved;
    }

    /** Drops the resolved items, so that the next use reads the config again. */
    public static void invalidate() {
        items = null;
    }
}
