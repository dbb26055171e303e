// Plain stand-in for the host (Minecraft), written from this mod's calls; not the real class.
package net.minecraft.server;

import net.minecraft.commands.Commands;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

/** One server: a world, one level, online players, a tick counter and the time it recorded for its last tick. */
public class MinecraftServer {
    private final WorldData worldData;
    private final Level overworld;
    private final Commands commands = new Commands();
    private volatile int playerCount;
    private volatile int tickCount;
    private volatile long lastTickDurationNs;

    public MinecraftServer(String worldName, String dimensionId) {
        this.worldData = new WorldData(worldName);
        this.overworld = new Level(new LevelKey(new Location(dimensionId)));
    }

    /** Ticks run so far. */
    public int m_129921_() { return tickCount; }

    /** The world's saved data. */
    public WorldData m_129910_() { return worldData; }

    /** The main level. */
    public Level m_129783_() { return overworld; }

    /** Online players. */
    public int m_7416_() { return playerCount; }

    public void setPlayerCount(int players) { this.playerCount = players; }

    /** Duration the server recorded for its own last tick; 0 before the first. */
    public long lastTickDurationNs() { return lastTickDurationNs; }

    public Commands getCommands() { return commands; }

    /** Lets mods register their commands, then announces the started server; on the calling thread. */
    public void start() {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** One tick: START event, the tick's work, its recorded duration, the counter, END event. */
    public void tick(Runnable work) {
        long startNs = System.nanoTime();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        work.run();
        lastTickDurationNs = System.nanoTime() - startNs;
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Reloads data packs, which lets mods hear of the reload. */
    public void reloadResources() {
        MinecraftForge.EVENT_BUS.post(new AddReloadListenerEvent());
    }

    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
