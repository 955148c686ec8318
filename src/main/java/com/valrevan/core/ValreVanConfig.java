package com.valrevan.core;

import java.util.List;

/**
 * The settings of the guard, as each loader reads them. Their meaning is documented in the
 * default file of {@code FabricConfig} and in {@code ForgeConfig}.
 */
public interface ValreVanConfig {

    /** The low value blocks that the default file lists. */
    List<String> DEFAULT_TARGET_ITEMS = List.of("minecraft:stone", "minecraft:cobblestone", "minecraft:netherrack",
            "minecraft:deepslate", "minecraft:cobbled_deepslate", "minecraft:dirt");

    static void set(ValreVanConfig config) {
        Live.config = config;
    }

    /** The live config, set by the loader's entry point. */
    static ValreVanConfig get() {
        return Live.config;
    }

    boolean enabled();

    double tpsThreshold();

    int sustainedValreVanSeconds();

    int checkIntervalSeconds();

    int warningDelaySeconds();

    int cooldownSeconds();

    int failedAnalysisCooldownSeconds();

    int startupGraceSeconds();

    boolean cancelIfRecovered();

    int minBlockItems();

    double minEntityShare();

    boolean countStackSize();

    boolean includeFallingBlocks();

    boolean ignoreNamedItems();

    int maxRemovalsPerTick();

    List<? extends String> targetItems();

    boolean announceInChat();

    boolean logToConsole();

    String msgWarning();

    String msgCleared();

    String msgAborted();

    /** Holds the live config, since an interface keeps no state of its own. */
    final class Live {

        private static volatile ValreVanConfig config;

        private Live() {
        }
    }
}
