// Plain stand-in for the host (Forge), written from this mod's calls; not the real class.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

/** Posted each time the server reloads its data. */
public class AddReloadListenerEvent extends Event {
}
