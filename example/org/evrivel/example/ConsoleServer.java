// Plays the host: constructs the mod as the game would and runs a stand-in server from console lines.
package org.evrivel.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

import org.evrivel.EvriVel;

/**
 * Reads lines from standard input: "/command" runs as the server console, "tick N" runs N ticks
 * paced 50 ms apart, "players N" sets the online players, "reload" reloads data, "stop" stops the
 * server and exits. End of input without "stop" exits at once, as a crash would.
 */
public final class ConsoleServer {
    private static final long TICK_NS = 50_000_000L;
    /** VarInt writes per online player per tick, standing in for the game's packet encoding. */
    private static final int VARINTS_PER_PLAYER = 3;

    private ConsoleServer() {}

    public static void main(String[] args) throws IOException, InterruptedException {
        new EvriVel();
        MinecraftServer server = new MinecraftServer("example-world", "minecraft:overworld");
        server.start();
        CommandSourceStack console = new CommandSourceStack(server, System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+");
            if (line.startsWith("/")) {
                server.getCommands().performPrefixedCommand(console, line);
            } else if (words[0].equals("tick") && words.length == 2) {
                tick(server, Integer.parseInt(words[1]));
            } else if (words[0].equals("players") && words.length == 2) {
                server.setPlayerCount(Integer.parseInt(words[1]));
            } else if (line.equals("reload")) {
                server.reloadResources();
            } else if (line.equals("stop")) {
                server.stop();
                return;
            } else {
                System.out.println("unknown line; use /command, tick N, players N, reload or stop");
            }
        }
    }

    private static void tick(MinecraftServer server, int ticks) throws InterruptedException {
        long nextStartNs = System.nanoTime();
        for (int i = 0; i < ticks; i++) {
            long waitNs = nextStartNs - System.nanoTime();
            if (waitNs > 0) Thread.sleep(waitNs / 1_000_000L, (int) (waitNs % 1_000_000L));
            nextStartNs += TICK_NS;
            server.tick(() -> {
                for (int write = server.m_7416_() * VARINTS_PER_PLAYER; write > 0; write--) {
                    EvriVel.Hooks.onFbbVarInt();
                }
            });
        }
    }
}
