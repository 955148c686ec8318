/*
 * Registers the /lowtps command for sources at permission level 2 or higher. status runs a fresh
 * analysis and reports TPS, threshold, guard state and matching counts, and clear starts a cleanup
 * at once through the guard, skipping its warning and countdown.
 */
package com.valrevan.core;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * {@code /lowtps} for operators: {@code status} reports what the guard sees, {@code clear} starts its cleanup now.
 */
public final class ValreVanCommands {

    private ValreVanCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("lowtps")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("status").executes(context -> status(context.getSource())))
                .then(Commands.literal("clear").executes(context -> clear(context.getSource()))));
    }

    private static int status(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        // Each call scans every entity of every level.
        ValreVanGuard.Analysis analysis = ValreVanGuard.analyse(server);
        // The percentage is the share of matching entities, rounded, so 0.254 shows as 25%.
        String text = String.format(Locale.ROOT,
                "TPS %.1f (threshold %.1f), %s; %d matching dropped blocks, %d%% of %d entities",
                ValreVanGuard.tps(server), ValreVanConfig.get().tpsThreshold(), ValreVanGuard.state(),
                analysis.count(), Math.round(analysis.share() * 100), analysis.total());
        source.sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    private static int clear(CommandSourceStack source) {
        int queued = ValreVanGuard.startCleanup(source.getServer());
        if (queued == 0) {
            source.sendFailure(Component.literal("Nothing to clear."));
        } else {
            // true also tells other operators that a cleanup began.
            source.sendSuccess(() -> Component.literal("Clearing " + queued + " dropped blocks."), true);
        }
        // The command result is the number queued, 0 when nothing matched.
        return queued;
    }
}
