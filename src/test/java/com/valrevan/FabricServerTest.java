/*
 * Runs the Fabric entry point in-process: load() sets a temporary game folder, routes standard
 * output and error into one buffer, initializes the mod, which writes the default config file, and
 * registers its commands on a local dispatcher. Each case begins with restart(), which stops the
 * previous server, rewrites the config, ticks so the mod reloads it, and starts a fresh server
 * whose average tick time sets the TPS. Cases then spawn entities and tick in real time until an
 * expected chat line, command reply or log line appears in the buffer.
 */
package com.valrevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.valrevan.core.ValreVanConfig;
import com.valrevan.example.ExampleServer;
import com.valrevan.fabric.ValreVanFabric;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod as Fabric loads it, in a temporary game folder, with chat, replies and log captured. */
class FabricServerTest {

    /** Short times, grace 0, small piles; a case appends what it changes. */
    private static final String CONFIG = """
            [general]
            sustainedValreVanSeconds = 1
            checkIntervalSeconds = 1
            warningDelaySeconds = 0
            failedAnalysisCooldownSeconds = 5
            startupGraceSeconds = 0
            [detection]
            minBlockItems = 10
            minEntityShare = 0.5
            maxRemovalsPerTick = 7
            """;

    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    /**
     * Holds everything printed, chat, replies and log text alike, once load() redirects both
     * streams here; restart() empties it so each case searches only its own output.
     */
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static Path config;
    private static String defaults;
    private static MinecraftServer server = new MinecraftServer();
    private static int edits;

    @BeforeAll
    static void load() throws Exception {
        Path gameDir = Files.createTempDirectory("low_tps_mod");
        FabricLoader.getInstance().setGameDir(gameDir);
        config = gameDir.resolve("config/low_tps_mod.toml");
        System.setOut(new PrintStream(OUTPUT, true));
        System.setErr(System.out);
        // Must come before readString below, since initializing is what writes the config file.
        new ValreVanFabric().onInitialize();
        CommandRegistrationCallback.EVENT.invoker().register(DISPATCHER, null, null);
        defaults = Files.readString(config);
    }

    @Test
    void firstStartWritesTheDocumentedDefaultsAndTicksPickUpEdits() throws Exception {
        assertTrue(defaults.contains("minBlockItems = 500"));
        restart(defaults, 100);
        // Read again after the next restart, so the edit must show through this earlier reference.
        ValreVanConfig live = ValreVanConfig.get();
        assertEquals(15.0, live.tpsThreshold());
        restart(defaults.replace("tpsThreshold = 15.0", "tpsThreshold = 12.5")
                .replace("minBlockItems = 500", "minBlockItems = 0"), 100);
        assertEquals(12.5, live.tpsThreshold());
        assertEquals(500, live.minBlockItems(), "out of range: the default");
    }

    @Test
    void warnsThenRemovesOverSeveralTicksAndReports() throws Exception {
        restart(CONFIG, 100);
        // With the two stacks below there are 49 entities; 30 cobblestone, 5 + 1 dirt and 2
        // falling blocks make the 38, and the 10 diamonds and the named stack are the 11 left.
        spawn("minecraft:cobblestone=30", "minecraft:dirt=5", "falling=2", "minecraft:diamond=10");
        spawnStack("minecraft:dirt", 64);
        // The custom name keeps this stack out of the 38 and out of the report's cobblestone 30.
        spawnStack("minecraft:cobblestone", 1).setHoverName(Component.literal("Keep"));
        // With sustainedValreVanSeconds = 1, half a second of low TPS must not yet warn.
        assertFalse(tickFor(500, () -> times("TPS dropped") > 0), "sustained");
        assertSays(3000, "TPS dropped to §c10.0§f (threshold 15.0) because of §c38§f");
        // At maxRemovalsPerTick = 7, one tick takes 49 to 42.
        tick(1);
        assertEquals(42, entities(), "7 a tick");
        assertSays(1000, "Removed §a38§f dropped blocks. "
                + "(minecraft:cobblestone: 30, minecraft:dirt: 6, falling blocks: 2)");
        assertEquals(11, entities());
    }

    @Test
    void recoveryDuringTheCountdownAborts() throws Exception {
        // The appended [general] value replaces warningDelaySeconds = 0, leaving two seconds for
        // recovery.
        restart(CONFIG + "[general]\nwarningDelaySeconds = 2\n", 100);
        spawn("minecraft:cobblestone=30");
        assertSays(3000, "Clearing them in §e2§f");
        // 50 ms per tick shows as 20.0 TPS, above the 15.0 threshold.
        server.setAverageTickTime(50);
        assertSays(1500, "TPS recovered to §a20.0§f, cleanup cancelled.");
        tickFor(1500, () -> false);
        assertEquals(30, entities());
    }

    @Test
    void tooFewOrTooSmallAShareIsAnotherCause() throws Exception {
        restart(CONFIG, 100);
        // 9 is under minBlockItems = 10, so the drop is put down to another cause.
        spawn("minecraft:cobblestone=9");
        assertSays(3000, "another cause");
        // No second report within failedAnalysisCooldownSeconds = 5.
        tickFor(2500, () -> false);
        assertEquals(1, times("another cause"), "paused");

        restart(CONFIG, 100);
        // 20 of 50 is a 0.4 share, under minEntityShare = 0.5, so all 50 stay.
        spawn("minecraft:cobblestone=20", "minecraft:diamond=30");
        assertSays(3000, "another cause");
        assertEquals(50, entities());
    }

    @Test
    void stackSizesFallingBlocksAndUnknownIds() throws Exception {
        restart(CONFIG + "[detection]\ncountStackSize = true\nincludeFallingBlocks = false\n"
                + "targetItems = [\"minecraft:dirt\", \"bogus:thing\"]\n", 50);
        // countStackSize counts 2 + 64 = 66, and includeFallingBlocks = false leaves out the 3
        // falling blocks.
        spawn("minecraft:dirt=2", "falling=3");
        spawnStack("minecraft:dirt", 64);
        run("lowtps status", 4);
        // A second lookup must not warn again: TargetItems keeps its resolved set until
        // invalidated.
        run("lowtps status", 4);
        assertSays(0, "66 matching dropped blocks");
        assertEquals(1, times("'bogus:thing'"));
    }

    @Test
    void startupGraceCooldownAndMasterSwitch() throws Exception {
        restart(CONFIG + "[general]\nstartupGraceSeconds = 2\n", 100);
        spawn("minecraft:cobblestone=30");
        assertFalse(tickFor(1500, () -> times("Clearing") > 0), "startup grace");
        assertSays(2500, "Removed §a30§f");
        // Right after the cleanup, a new pile gets no second countdown within 2.2 s.
        spawn("minecraft:cobblestone=30");
        tickFor(2200, () -> false);
        assertEquals(1, times("Clearing them in §e"), "cooldown");

        restart(CONFIG + "[general]\nenabled = false\n", 100);
        spawn("minecraft:cobblestone=30");
        tickFor(1500, () -> false);
        assertEquals(30, entities(), "disabled");
    }

    @Test
    void lowtpsReportsAndClearsForOperatorsOnly() throws Exception {
        // 80 ms per tick shows as 12.5 TPS; 30 matching of 40 entities is the 75% share.
        restart(CONFIG, 80);
        spawn("minecraft:cobblestone=30", "minecraft:diamond=10");
        run("lowtps status", 4);
        assertSays(0, "TPS 12.5 (threshold 15.0), idle; 30 matching dropped blocks, 75% of 40 entities");
        assertEquals(30, run("lowtps clear", 4));
        assertSays(1000, "Removed §a30§f");
        assertEquals(10, entities());
        assertEquals(0, run("lowtps clear", 4));
        assertSays(0, "Nothing to clear");
        // Level 0 fails the command's requirement, and the dispatcher reports a syntax error.
        assertThrows(CommandSyntaxException.class, () -> run("lowtps status", 0));
    }

    /** Stops, writes the config file, gives the mod the 20 ticks that it reloads within, and starts anew. */
    private static void restart(String configFile, float mspt) throws Exception {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        Files.writeString(config, configFile);
        // Adding edits times 10 s puts each write's modified time after the previous one, even
        // when two writes fall within the same second.
        Files.setLastModifiedTime(config, FileTime.fromMillis(System.currentTimeMillis() + ++edits * 10_000L));
        tick(20);
        server = new MinecraftServer();
        server.setAverageTickTime(mspt);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        // Cleared last, so start-up and reload messages count against no case.
        OUTPUT.reset();
    }

    private static void spawn(String... args) {
        for (String arg : args) {
            ExampleServer.spawn(server.overworld(), arg);
        }
    }

    private static ItemStack spawnStack(String id, int size) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(id)).get(), size);
        server.overworld().addFreshEntity(new ItemEntity(stack));
        return stack;
    }

    private static long entities() {
        return server.overworld().getAllEntities().spliterator().estimateSize();
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }
    }

    /** Ticks for the given time or until the condition holds, and returns it. */
    private static boolean tickFor(long millis, BooleanSupplier until) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The 10 ms sleep lets wall-clock time pass, so the number of ticks a call runs depends on
        // timing, not on a fixed count.
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
            tick(1);
            Thread.sleep(10);
        }
        return until.getAsBoolean();
    }

    private static void assertSays(long millis, String text) throws InterruptedException {
        assertTrue(tickFor(millis, () -> times(text) > 0), text);
    }

    private static int times(String text) {
        // Pattern.quote keeps '.' and '(' literal, and limit -1 keeps trailing empty parts, so a
        // match at the very end counts: 'a.b' in 'xa.b' splits into two parts, giving 1.
        return OUTPUT.toString().split(Pattern.quote(text), -1).length - 1;
    }

    private static int run(String command, int permissionLevel) throws CommandSyntaxException {
        return DISPATCHER.execute(command, new CommandSourceStack(server, permissionLevel));
    }
}
