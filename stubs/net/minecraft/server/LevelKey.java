// Plain stand-in for the host (Minecraft), written from this mod's calls; not the real class.
package net.minecraft.server;

/** A dimension key. */
public final class LevelKey {
    private final Location location;

    LevelKey(Location location) { this.location = location; }

    /** The dimension's location. */
    public Location m_135782_() { return location; }
}
