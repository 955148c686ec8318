/*
 * Constructs the Forge entry point and checks that it installs a ForgeConfig as the live config,
 * whose tpsThreshold comes out at 15.0 with no file read. It then posts command registration,
 * server start and a server tick of each phase to the global event bus, running status and clear
 * as a level-4 source over five spawned dirt items.
 */
package com.valrevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.mojang.brigadier.CommandDispatcher;
import com.valrevan.core.ValreVanConfig;
import com.valrevan.example.ExampleServer;
import com.valrevan.forge.ForgeConfig;
import com.valrevan.forge.ValreVanForge;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.junit.jupiter.api.Test;

class ForgeStartTest {

    @Test
    void constructingTheModHandsItsConfigAndEventsToTheCore() throws Exception {
        new ValreVanForge(new FMLJavaModLoadingContext());
        assertInstanceOf(ForgeConfig.class, ValreVanConfig.get());
        assertEquals(15.0, ValreVanConfig.get().tpsThreshold());

        MinecraftServer server = new MinecraftServer();
        ExampleServer.spawn(server.overworld(), "minecraft:dirt=5");
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        CommandSourceStack console = new CommandSourceStack(server, 4);
        assertEquals(1, dispatcher.execute("lowtps status", console));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent());
        assertEquals(5, dispatcher.execute("lowtps clear", console));

        // clear has already reported 5, yet a START tick removes nothing; the five go on the END
        // tick.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        assertEquals(5, server.overworld().getAllEntities().spliterator().estimateSize());
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        assertEquals(0, server.overworld().getAllEntities().spliterator().estimateSize());
    }
}
