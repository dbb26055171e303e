// Plain stand-in for the host (Minecraft), written from this mod's calls; not the real class.
package net.minecraft;

public final class SharedConstants {
    private static final GameVersionInfo VERSION = new GameVersionInfo("standin-1");

    private SharedConstants() {}

    /** The running game's version. */
    public static GameVersionInfo m_183709_() { return VERSION; }
}
