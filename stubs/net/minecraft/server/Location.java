// Plain stand-in for the host (Minecraft), written from this mod's calls; not the real class.
package net.minecraft.server;

/** A namespaced id such as "minecraft:overworld"; toString() is the id. */
public final class Location {
    private final String id;

    Location(String id) { this.id = id; }

    @Override public String toString() { return id; }
}
