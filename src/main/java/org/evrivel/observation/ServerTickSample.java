package org.evrivel.observation;

/**
 * One server tick, START to END. Times are System.nanoTime() values taken by the monitor; the
 * recorded duration is the server's own figure for the same tick, read at END.
 */
public record ServerTickSample(
        long sequence,
        long eventStartNs,
        long eventEndNs,
        long forgeEventSpanNs,
        long minecraftRecordedServerTickDurationNs) {

    public long durationNs(TickDurationProvenance provenance) {
        return switch (provenance) {
            case FORGE_EVENT_SPAN -> forgeEventSpanNs;
            case MINECRAFT_RECORDED -> minecraftRecordedServerTickDurationNs;
        };
    }
}
