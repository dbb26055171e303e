// Plain stand-in for the host (Minecraft), written from this mod's calls; not the real class.
package net.minecraft.commands;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/** Who runs a command: here the server console, whose replies go to the given output. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final Consumer<String> output;

    public CommandSourceStack(MinecraftServer server, Consumer<String> output) {
        this.server = server;
        this.output = output;
    }

    public MinecraftServer getServer() { return server; }

    public void sendSuccess(Component message, boolean broadcastToOps) { output.accept(message.getString()); }

    public void sendFailure(Component message) { output.accept(message.getString()); }
}
