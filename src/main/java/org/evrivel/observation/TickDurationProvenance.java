package org.evrivel.observation;

/**
 * Where a tick duration comes from. Declaration order is the order of hashes and JSON that store
 * one value per provenance, so new constants cannot be added.
 */
public enum TickDurationProvenance {
    /** The span between the Forge server tick START and END events. */
    FORGE_EVENT_SPAN,
    /** The duration the server recorded for its own tick. */
    MINECRAFT_RECORDED
}
