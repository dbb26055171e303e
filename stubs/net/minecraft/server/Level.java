// Plain stand-in for the host (Minecraft), written from this mod's calls; not the real class.
package net.minecraft.server;

/** A level; only its dimension key is read. */
public final class Level {
    private final LevelKey key;

    Level(LevelKey key) { this.key = key; }

    /** Dimension key. */
    public LevelKey m_46472_() { return key; }
}
