/*
 * Keeps the guard's state in static fields shared by the tick hook, the commands and the start and
 * stop hooks, driven from onServerTick. Each tick does at most one thing, by priority: drain a
 * running cleanup, reset when disabled, start a cleanup whose countdown ran out, or evaluate every
 * checkIntervalSeconds. An evaluation that finds TPS low long enough, outside cooldowns, with
 * enough matching dropped blocks, warns and starts the countdown; the cleanup then snapshots the
 * matches and discards them a few per tick.
 */
package com.valrevan.core;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;

import org.slf4j.Logger;

/**
 * The automatic cleanup of both loaders: watches the TPS, decides whether dropped low value blocks
 * are to blame, warns, then removes them over several ticks. All times are real time, not ticks.
 */
public final class ValreVanGuard {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * False until onServerStarted, so ticks before start or after stop change nothing.
     */
    private static boolean running;
    private static long startedAt;
    /**
     * 0 after a reset, so the first tick after start evaluates at once.
     */
    private static long lastCheck;
    /** Since when every evaluation found TPS low, or -1. */
    private static long lowSince = -1;
    /** When the announced cleanup starts, or -1. */
    private static long countdownEnd = -1;
    /** No cleanup starts before this time. */
    private static long cooldownUntil;
    /** No analysis starts before this time. */
    private static long analysisPausedUntil;
    /** What the running cleanup has still to remove, or null. */
    private static Deque<Entity> queue;
    /**
     * Removed weight per item id, or per falling blocks, for the cleared message; emptied when a
     * cleanup starts.
     */
    private static final Map<String, Integer> removedByKind = new HashMap<>();

    private ValreVanGuard() {
    }

    /** The matching entities, their count by the configured measure, and all entities. */
    public record Analysis(List<Entity> matching, int count, int total) {

        /**
         * Counts entities, not weight: 30 matching stacks among 120 entities give 0.25 whatever
         * their stack sizes.
         */
        public double share() {
            return total == 0 ? 0 : (double) matching.size() / total;
        }
    }

    public static void onServerStarted() {
        onServerStopped();
        running = true;
        startedAt = System.currentTimeMillis();
    }

    /** Drops all state: the countdown, the queue and the timers. */
    public static void onServerStopped() {
        running = false;
        lastCheck = 0;
        lowSince = -1;
        countdownEnd = -1;
        cooldownUntil = 0;
        analysisPausedUntil = 0;
        // Dropping the queue leaves its entities in place; removedByKind keeps its counts until
        // the next cleanup starts.
        queue = null;
    }

    public static void onServerTick(MinecraftServer server) {
        if (!running) {
            return;
        }
        ValreVanConfig config = ValreVanConfig.get();
        long now = System.currentTimeMillis();
        // A running cleanup goes on even when the guard is disabled, and a due countdown is
        // handled before any evaluation.
        if (queue != null) {
            removeSome(server, config, now);
        } else if (!config.enabled()) {
            lowSince = -1;
            countdownEnd = -1;
        } else if (countdownEnd >= 0 && now >= countdownEnd) {
            countdownEnd = -1;
            // If nothing matches any more, no cleanup starts and the countdown is still gone.
            startCleanup(server);
        } else if (now - lastCheck >= config.checkIntervalSeconds() * 1000L) {
            lastCheck = now;
            evaluate(server, config, now);
        }
    }

    private static void evaluate(MinecraftServer server, ValreVanConfig config, long now) {
        double tps = tps(server);
        // Any evaluation at or above the threshold restarts the sustained count, and aborts a
        // countdown only when cancelIfRecovered.
        if (tps >= config.tpsThreshold()) {
            lowSince = -1;
            if (countdownEnd >= 0 && config.cancelIfRecovered()) {
                countdownEnd = -1;
                announce(server, config.msgAborted(), "tps", oneDecimal(tps));
            }
            return;
        }
        // lowSince stays unset during the startup grace or a countdown, so sustained time counts
        // from the first low evaluation after them.
        if (countdownEnd >= 0 || now - startedAt < config.startupGraceSeconds() * 1000L) {
            return;
        }
        if (lowSince < 0) {
            lowSince = now;
        }
        // With sustainedValreVanSeconds 30, TPS must be low at every evaluation for 30 s; a
        // cooldown only delays, as lowSince stays set.
        if (now - lowSince < config.sustainedValreVanSeconds() * 1000L
                || now < cooldownUntil || now < analysisPausedUntil) {
            return;
        }
        Analysis analysis = analyse(server);
        // Both limits must be met: with countStackSize, 4 stacks of 64 give a count of 256 against
        // minBlockItems, while share still counts 4 entities.
        if (analysis.count() < config.minBlockItems() || analysis.share() < config.minEntityShare()) {
            analysisPausedUntil = now + config.failedAnalysisCooldownSeconds() * 1000L;
            if (config.logToConsole()) {
                LOGGER.info("[Low TPS Guard] TPS {} is low, but {} matching dropped blocks ({}% of entities) "
                        + "are too few: another cause", oneDecimal(tps), analysis.count(),
                        Math.round(analysis.share() * 100));
            }
            return;
        }
        announce(server, config.msgWarning(), "tps", oneDecimal(tps), "threshold", oneDecimal(config.tpsThreshold()),
                "count", analysis.count(), "delay", config.warningDelaySeconds());
        // A delay of 0 starts the cleanup in this same evaluation, right after the warning.
        if (config.warningDelaySeconds() == 0) {
            startCleanup(server);
        } else {
            countdownEnd = now + config.warningDelaySeconds() * 1000L;
        }
    }

    /**
     * Collects the matching entities now and queues them for removal over the next ticks.
     *
     * @return how many were queued; 0 starts nothing
     */
    public static int startCleanup(MinecraftServer server) {
        // A new analysis, so entities gone or added since the warning are taken into account.
        List<Entity> matching = analyse(server).matching();
        if (!matching.isEmpty()) {
            countdownEnd = -1;
            // A non-null queue sends the next ticks to the removal branch; during a running
            // cleanup this replaces its queue and counts.
            queue = new ArrayDeque<>(matching);
            removedByKind.clear();
        }
        return matching.size();
    }

    private static void removeSome(MinecraftServer server, ValreVanConfig config, long now) {
        int max = config.maxRemovalsPerTick();
        // maxRemovalsPerTick 0 means no limit; entities already removed are skipped without
        // counting, so at 50 per tick, 120 live entities take 3 ticks.
        for (int done = 0; !queue.isEmpty() && (max == 0 || done < max); ) {
            Entity entity = queue.poll();
            if (!entity.isRemoved()) {
                entity.discard();
                done++;
                removedByKind.merge(entity instanceof ItemEntity item
                        ? BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).toString() : "falling blocks",
                        weight(entity, config), Integer::sum);
            }
        }
        if (queue.isEmpty()) {
            queue = null;
            cooldownUntil = now + config.cooldownSeconds() * 1000L;
            // Largest first, as in minecraft:stone: 300, minecraft:dirt: 40.
            String details = removedByKind.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .map(entry -> entry.getKey() + ": " + entry.getValue())
                    .collect(Collectors.joining(", "));
            // A sum of weights, so with countStackSize it counts items, not entities.
            int removed = removedByKind.values().stream().mapToInt(Integer::intValue).sum();
            announce(server, config.msgCleared(), "count", removed, "tps", oneDecimal(tps(server)), "details", details);
        }
    }

    /** Finds the matching dropped blocks in every level, by the configured rules. */
    public static Analysis analyse(MinecraftServer server) {
        ValreVanConfig config = ValreVanConfig.get();
        Set<Item> targets = TargetItems.get();
        List<Entity> matching = new ArrayList<>();
        int count = 0;
        int total = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                total++;
                // An item entity matches by its item, unless it is named and ignoreNamedItems is
                // on; any other entity matches only as a falling block when includeFallingBlocks
                // is on.
                boolean matches = entity instanceof ItemEntity item
                        ? targets.contains(item.getItem().getItem())
                                && !(config.ignoreNamedItems() && item.getItem().hasCustomHoverName())
                        : config.includeFallingBlocks() && entity instanceof FallingBlockEntity;
                if (matches) {
                    matching.add(entity);
                    count += weight(entity, config);
                }
            }
        }
        return new Analysis(matching, count, total);
    }

    /** How much an entity counts: the items in its stack when {@code countStackSize}, else one. */
    private static int weight(Entity entity, ValreVanConfig config) {
        return config.countStackSize() && entity instanceof ItemEntity item ? item.getItem().getCount() : 1;
    }

    public static double tps(MinecraftServer server) {
        // For example 50 ms gives 20, 100 ms gives 10, and 25 ms gives 40, capped at 20.
        return Math.min(20.0, 1000.0 / server.getAverageTickTime());
    }

    /** The guard's state in words. */
    public static String state() {
        // The checks follow the priority of onServerTick; the cooldown shown is whichever of the
        // two pauses ends later.
        long now = System.currentTimeMillis();
        if (queue != null) {
            return "cleaning";
        }
        if (!ValreVanConfig.get().enabled()) {
            return "disabled";
        }
        if (countdownEnd >= 0) {
            return "countdown";
        }
        if (now < Math.max(cooldownUntil, analysisPausedUntil)) {
            return "cooldown";
        }
        return lowSince >= 0 ? "low for " + (now - lowSince) / 1000 + " s" : "idle";
    }

    private static String oneDecimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /** Fills the {name} placeholders from name/value pairs and sends the message. */
    private static void announce(MinecraftServer server, String template, Object... placeholders) {
        String message = template;
        // Pairs of name and value: tps with 12.3 turns {tps} into 12.3.
        for (int i = 0; i < placeholders.length; i += 2) {
            message = message.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));
        }
        ValreVanConfig config = ValreVanConfig.get();
        if (config.announceInChat()) {
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal(message.replaceAll("&([0-9a-fk-or])", "§$1")), false);
        }
        if (config.logToConsole()) {
            LOGGER.info(message.replaceAll("&[0-9a-fk-or]", ""));
        }
    }
}
