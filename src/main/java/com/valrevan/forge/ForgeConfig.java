/*
 * Builds one Forge config spec in a static initializer and exposes each of its values through the
 * shared config interface. The builder is filled in order under three sections, "general",
 * "detection" and "messages", each opened with push and closed with pop, and build() runs last so
 * that every value defined before it belongs to SPEC. The accessor methods read the live value on
 * each call, so a config reload is seen on the next call without a new instance.
 */
package com.valrevan.forge;

import com.valrevan.core.ValreVanConfig;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Forge-backed implementation of the shared config, reading every value from the spec below.
 */
public final class ForgeConfig implements ValreVanConfig {

    /**
     * Field initializers run in text order before the static block, so the builder already exists
     * when the block below starts defining values.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    private static final ForgeConfigSpec.BooleanValue ENABLED;

    /**
     * TPS bounds and timing values for the "general" section; each is defined with a range, and
     * Forge checks the stored value against it.
     */
    private static final ForgeConfigSpec.DoubleValue TPS_THRESHOLD;
    private static final ForgeConfigSpec.IntValue SUSTAINED_LOW_TPS_SECONDS;
    private static final ForgeConfigSpec.IntValue CHECK_INTERVAL_SECONDS;
    private static final ForgeConfigSpec.IntValue WARNING_DELAY_SECONDS;
    private static final ForgeConfigSpec.IntValue COOLDOWN_SECONDS;
    private static final ForgeConfigSpec.IntValue FAILED_ANALYSIS_COOLDOWN_SECONDS;
    private static final ForgeConfigSpec.IntValue STARTUP_GRACE_SECONDS;
    private static final ForgeConfigSpec.BooleanValue CANCEL_IF_RECOVERED;

    private static final ForgeConfigSpec.IntValue MIN_BLOCK_ITEMS;
    private static final ForgeConfigSpec.DoubleValue MIN_ENTITY_SHARE;
    private static final ForgeConfigSpec.BooleanValue COUNT_STACK_SIZE;
    private static final ForgeConfigSpec.BooleanValue INCLUDE_FALLING_BLOCKS;
    private static final ForgeConfigSpec.BooleanValue IGNORE_NAMED_ITEMS;
    private static final ForgeConfigSpec.IntValue MAX_REMOVALS_PER_TICK;

    /**
     * Held as a wildcard list because the Forge list definition returns that type; targetItems()
     * passes it on unchanged.
     */
    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> TARGET_ITEMS;

    private static final ForgeConfigSpec.BooleanValue ANNOUNCE_IN_CHAT;
    private static final ForgeConfigSpec.BooleanValue LOG_TO_CONSOLE;

    private static final ForgeConfigSpec.ConfigValue<String> MSG_WARNING;
    private static final ForgeConfigSpec.ConfigValue<String> MSG_CLEARED;
    private static final ForgeConfigSpec.ConfigValue<String> MSG_ABORTED;

    /**
     * SPEC is assigned once, at the end of the static block, after every value has been defined on
     * the builder.
     */
    public static final ForgeConfigSpec SPEC;

    static {
        // The text given to comment() is written above the section in the generated file, and push
        // nests the following keys under "general" until the matching pop.
        BUILDER.comment("Low TPS Guard - automatic cleanup of dropped low value blocks").push("general");

        ENABLED = BUILDER.comment("Master switch. Set to false to disable all automatic cleanups.")
                .define("enabled", true);

        // The upper bound of 20.0 matches the normal server tick rate, so a threshold can never
        // sit above full speed.
        TPS_THRESHOLD = BUILDER.comment("Cleanup logic only runs while the measured TPS is below this value.")
                .defineInRange("tpsThreshold", 15.0, 1.0, 20.0);

        // The key name differs from the constant's name; the key string is what is stored in the
        // file, so renaming it orphans existing user values.
        SUSTAINED_LOW_TPS_SECONDS = BUILDER.comment(
                        "How long (seconds) the TPS must stay below the threshold before anything happens.",
                        "Prevents reacting to single tick spikes (chunk generation, world save, ...).")
                .defineInRange("sustainedValreVanSeconds", 10, 1, 600);

        CHECK_INTERVAL_SECONDS = BUILDER.comment("How often (seconds) the TPS is evaluated.")
                .defineInRange("checkIntervalSeconds", 1, 1, 60);

        WARNING_DELAY_SECONDS = BUILDER.comment("Delay (seconds) between the chat warning and the actual cleanup.")
                .defineInRange("warningDelaySeconds", 5, 0, 300);

        COOLDOWN_SECONDS = BUILDER.comment("Minimum time (seconds) between two cleanups.")
                .defineInRange("cooldownSeconds", 60, 0, 3600);

        // The lower bound of 5 seconds keeps this value from dropping to zero, unlike the ordinary
        // cooldown, which allows 0.
        FAILED_ANALYSIS_COOLDOWN_SECONDS = BUILDER.comment(
                        "If the TPS is low but dropped blocks are NOT the cause, wait this long (seconds)",
                        "before analysing again. Keeps chat and console free of spam.")
                .defineInRange("failedAnalysisCooldownSeconds", 60, 5, 3600);

        STARTUP_GRACE_SECONDS = BUILDER.comment("Ignore low TPS for this many seconds after the server has started.")
                .defineInRange("startupGraceSeconds", 60, 0, 3600);

        CANCEL_IF_RECOVERED = BUILDER.comment(
                        "Cancel the scheduled cleanup if the TPS climbs back above the threshold during the countdown.")
                .define("cancelIfRecovered", true);

        // Closes "general"; without it the "detection" section would be nested inside it.
        BUILDER.pop();

        BUILDER.comment("Rules that decide whether the lag really is caused by dropped blocks")
                .push("detection");

        // The bound of 1 means at least one matching drop is always required, even when the entity
        // share is set to 0.0.
        MIN_BLOCK_ITEMS = BUILDER.comment(
                        "Minimum amount of matching dropped blocks that must exist before a cleanup is started.",
                        "Fewer than this means the lag has a different cause and nothing happens.")
                .defineInRange("minBlockItems", 500, 1, 1_000_000);

        // Worked case: with 2,000 loaded entities and the default 0.35, at least 700 of them must
        // be matching drops.
        MIN_ENTITY_SHARE = BUILDER.comment(
                        "Matching dropped blocks must also make up at least this share (0.0 - 1.0) of all loaded",
                        "entities. 0.35 means at least 35% of every entity on the server is a dropped block.",
                        "Set to 0.0 to rely on 'minBlockItems' alone.")
                .defineInRange("minEntityShare", 0.35, 0.0, 1.0);

        // The default of false counts entities rather than stack contents, so a single 64-item
        // stack adds 1.
        COUNT_STACK_SIZE = BUILDER.comment(
                        "true  = count items inside stacks (a stack of 64 cobblestone counts as 64),",
                        "false = count entities (a stack of 64 cobblestone counts as 1).",
                        "Entities are what actually costs TPS, so false is the more honest measurement.")
                .define("countStackSize", false);

        INCLUDE_FALLING_BLOCKS = BUILDER.comment(
                        "Also count and remove falling block entities (sand/gravel dupers, TNT cannons).")
                .define("includeFallingBlocks", true);

        IGNORE_NAMED_ITEMS = BUILDER.comment("Never remove items that were renamed in an anvil.")
                .define("ignoreNamedItems", true);

        // Worked case: 32,000 items at 500 per tick take 64 ticks, about 3.2 seconds at a full 20
        // TPS and longer while the server lags.
        MAX_REMOVALS_PER_TICK = BUILDER.comment(
                        "Removing an entity costs Minecraft a linear search inside its 16x16x16 section,",
                        "so deleting one huge pile in a single tick is itself a lag spike (32k items stacked",
                        "in one section = ~100ms freeze). The cleanup is therefore spread over several ticks.",
                        "500/tick keeps every tick under ~3ms and clears 32k items in about 3 seconds.",
                        "Set to 0 to remove everything in one tick anyway.")
                .defineInRange("maxRemovalsPerTick", 500, 0, 100_000);

        // Each entry must be a String that ResourceLocation.tryParse accepts, since tryParse
        // returns null for malformed ids; defineListAllowEmpty also lets an empty list pass
        // validation.
        TARGET_ITEMS = BUILDER.comment("Items considered low value. Only these are ever removed.")
                .defineListAllowEmpty("targetItems", DEFAULT_TARGET_ITEMS, o ->
                        o instanceof String s && ResourceLocation.tryParse(s) != null);

        BUILDER.pop();

        BUILDER.comment("Chat messages. Use & for colour codes and the placeholders listed per message.")
                .push("messages");

        ANNOUNCE_IN_CHAT = BUILDER.comment("Broadcast the warning / result to every player.")
                .define("announceInChat", true);

        LOG_TO_CONSOLE = BUILDER.comment("Also write what happened to the server log.")
                .define("logToConsole", true);

        // The braces mark placeholders named in the comment; the default text uses all four.
        MSG_WARNING = BUILDER.comment("Placeholders: {tps} {threshold} {count} {delay}")
                .define("warning", "&e[Low TPS Guard] &fTPS dropped to &c{tps}&f (threshold {threshold}) "
                        + "because of &c{count}&f dropped blocks. Clearing them in &e{delay}&f seconds.");

        MSG_CLEARED = BUILDER.comment("Placeholders: {count} {tps} {details}")
                .define("cleared", "&e[Low TPS Guard] &fRemoved &a{count}&f dropped blocks. ({details})");

        MSG_ABORTED = BUILDER.comment("Sent when the TPS recovered during the countdown. Placeholders: {tps}")
                .define("aborted", "&e[Low TPS Guard] &fTPS recovered to &a{tps}&f, cleanup cancelled.");

        BUILDER.pop();

        // Values defined after this call would not be part of SPEC, so build() must stay last.
        SPEC = BUILDER.build();
    }

    /**
     * Each accessor calls get() on every use instead of caching, so a value changed by a reload
     * takes effect on the next read.
     */
    @Override
    public boolean enabled() {
        return ENABLED.get();
    }

    @Override
    public double tpsThreshold() {
        return TPS_THRESHOLD.get();
    }

    /**
     * The method name follows the interface and the stored key, not the constant's name.
     */
    @Override
    public int sustainedValreVanSeconds() {
        return SUSTAINED_LOW_TPS_SECONDS.get();
    }

    @Override
    public int checkIntervalSeconds() {
        return CHECK_INTERVAL_SECONDS.get();
    }

    @Override
    public int warningDelaySeconds() {
        return WARNING_DELAY_SECONDS.get();
    }

    @Override
    public int cooldownSeconds() {
        return COOLDOWN_SECONDS.get();
    }

    @Override
    public int failedAnalysisCooldownSeconds() {
        return FAILED_ANALYSIS_COOLDOWN_SECONDS.get();
    }

    @Override
    public int startupGraceSeconds() {
        return STARTUP_GRACE_SECONDS.get();
    }

    @Override
    public boolean cancelIfRecovered() {
        return CANCEL_IF_RECOVERED.get();
    }

    @Override
    public int minBlockItems() {
        return MIN_BLOCK_ITEMS.get();
    }

    @Override
    public double minEntityShare() {
        return MIN_ENTITY_SHARE.get();
    }

    @Override
    public boolean countStackSize() {
        return COUNT_STACK_SIZE.get();
    }

    @Override
    public boolean includeFallingBlocks() {
        return INCLUDE_FALLING_BLOCKS.get();
    }

    @Override
    public boolean ignoreNamedItems() {
        return IGNORE_NAMED_ITEMS.get();
    }

    @Override
    public int maxRemovalsPerTick() {
        return MAX_REMOVALS_PER_TICK.get();
    }

    /**
     * The returned list is the one held by the config value, with the wildcard element type kept
     * as given.
     */
    @Override
    public List<? extends String> targetItems() {
        return TARGET_ITEMS.get();
    }

    @Override
    public boolean announceInChat() {
        return ANNOUNCE_IN_CHAT.get();
    }

    @Override
    public boolean logToConsole() {
        return LOG_TO_CONSOLE.get();
    }

    /**
     * Messages are returned raw, with & codes and placeholders still in place.
     */
    @Override
    public String msgWarning() {
        return MSG_WARNING.get();
    }

    @Override
    public String msgCleared() {
        return MSG_CLEARED.get();
    }

    @Override
    public String msgAborted() {
        return MSG_ABORTED.get();
    }
}
