// Plain stand-in for the host (Minecraft), written from this mod's calls; not the real class.
package net.minecraft;

/** The game's version; only its name is read. */
public final class GameVersionInfo {
    private final String name;

    GameVersionInfo(String name) { this.name = name; }

    /** Version name. */
    public String m_132493_() { return name; }
}
