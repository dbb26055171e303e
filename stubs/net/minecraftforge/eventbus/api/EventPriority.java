// Plain stand-in for the host (Forge), written from this mod's calls; not the real class.
package net.minecraftforge.eventbus.api;

/** Handlers run in this order; within one priority, in registration order. */
public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
