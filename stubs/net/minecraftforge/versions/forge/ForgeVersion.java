// Plain stand-in for the host (Forge), written from this mod's calls; not the real class.
package net.minecraftforge.versions.forge;

public final class ForgeVersion {
    private ForgeVersion() {}

    public static String getVersion() { return "standin-1"; }
}
