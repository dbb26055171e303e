// Plain stand-in for the host (Forge), written from this mod's calls; not the real class.
package net.minecraftforge.eventbus.api;

/** Base class of every event posted on the bus. */
public class Event {
}
