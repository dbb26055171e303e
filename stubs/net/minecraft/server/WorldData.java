// Plain stand-in for the host (Minecraft), written from this mod's calls; not the real class.
package net.minecraft.server;

/** The world's saved data; only its name is read. */
public final class WorldData {
    private final String name;

    WorldData(String name) { this.name = name; }

    /** World name. */
    public String m_5462_() { return name; }
}
