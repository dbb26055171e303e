// Plain stand-in for the host (Minecraft), written from this mod's calls; not the real class.
package net.minecraft.network.chat;

/** A chat text. */
public interface Component {
    String getString();

    static Component literal(String text) { return () -> text; }
}
