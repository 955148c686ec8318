/*
 * Runs a console-driven server loop for trying the guard under either loader. The first argument
 * picks the loader, the second sets the milliseconds per tick, and each further argument spawns
 * entities through spawn. After the loader's entry point has run and the command and
 * server-started events have fired, main loops. Each pass drains the lines that a reader thread
 * queues from standard input, handles each as stop, mspt or a command, then fires the end-of-tick
 * event and sleeps 50 ms. The loader branch only decides which tick and stop events the shared
 * loop fires.
 */
package com.valrevan.example;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.valrevan.fabric.ValreVanFabric;
import com.valrevan.forge.ValreVanForge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** Plays the server on the stand-ins; see the README. */
public final class ExampleServer {

    private ExampleServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        MinecraftServer server = new MinecraftServer();
        // Milliseconds per tick, so at least two arguments are needed; 100 gives the guard a TPS
        // of 1000 / 100 = 10.
        server.setAverageTickTime(Float.parseFloat(args[1]));
        for (int i = 2; i < args.length; i++) {
            // An argument such as minecraft:stone=64 adds 64 item entities before any mod code
            // runs.
            spawn(server.overworld(), args[i]);
        }

        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        Runnable tick;
        Runnable stopped;
        if (args[0].equals("fabric")) {
            // The entry point runs before the events are fired so that the listeners it registers
            // receive them.
            new ValreVanFabric().onInitialize();
            CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, Commands.CommandSelection.DEDICATED);
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
            tick = () -> ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            stopped = () -> ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        } else {
            new ValreVanForge(new FMLJavaModLoadingContext());
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent());
            tick = () -> MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            stopped = () -> MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent());
        }

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            // Lines are trimmed so that stop and mspt match despite spaces; when input ends, the
            // queued stop fires the stopped event and ends main.
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(line -> input.add(line.trim()));
            input.add("stop");
        });
        // A daemon thread still blocked on input does not keep the JVM alive after main returns.
        reader.setDaemon(true);
        reader.start();

        // Permission level 4 lets console commands pass the level 2 check of /lowtps.
        CommandSourceStack console = new CommandSourceStack(server, 4);
        while (true) {
            // poll never blocks, so every waiting line is handled and the tick runs even when no
            // input came.
            for (String line = input.poll(); line != null; line = input.poll()) {
                if (line.equals("stop")) {
                    stopped.run();
                    return;
                }
                // For example, mspt 50 gives a TPS of 20 and mspt 200 one of 5, from the next tick
                // on.
                if (line.startsWith("mspt ")) {
                    server.setAverageTickTime(Float.parseFloat(line.substring(5)));
                } else if (!line.isEmpty()) {
                    try {
                        dispatcher.execute(line, console);
                    } catch (CommandSyntaxException e) {
                        System.out.println(e.getMessage());
                    }
                }
            }
            tick.run();
            // The guard measures real time, so this pacing only sets how often it looks.
            Thread.sleep(50);
        }
    }

    /** Spawns COUNT stacks of one for {@code ITEM_ID=COUNT}, or falling blocks for {@code falling=COUNT}. */
    public static void spawn(ServerLevel level, String arg) {
        String[] parts = arg.split("=");
        ResourceLocation id = ResourceLocation.tryParse(parts[0]);
        // An id not yet registered is registered here as a plain item, so the guard's registry
        // lookups find it.
        Item item = parts[0].equals("falling") ? null : BuiltInRegistries.ITEM.getOptional(id)
                .orElseGet(() -> Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties())));
        for (int n = Integer.parseInt(parts[1]); n > 0; n--) {
            level.addFreshEntity(item == null ? new FallingBlockEntity() : new ItemEntity(new ItemStack(item, 1)));
        }
    }
}
