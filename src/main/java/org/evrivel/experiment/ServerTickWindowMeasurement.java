package org.evrivel.experiment;

import java.util.List;

import org.evrivel.observation.ServerTickSample;

/**
 * The server ticks wholly inside one window [start, end), the snapshot's loss and fault counts,
 * and statistics for both tick sources. Without a snapshot every count is 0 and both statistics
 * are unavailable.
 */
public record ServerTickWindowMeasurement(
        long windowStartInclusiveNs,
        long windowEndExclusiveNs,
        long sessionId,
        List<ServerTickSample> containedSamples,
        int boundaryDiscardedSamples,
        long lostBeforeCursorCount,
        long overwrittenSampleCount,
        long anomalyCount,
        long incompletePairCount,
        long threadViolationCount,
        ServerTickStatistics forgeServerTickEventSpan,
        ServerTickStatistics minecraftRecordedServerTickDuration) {
    public ServerTickWindowMeasurement {
        if (containedSamples == null) {
            throw new IllegalArgumentException("containedSamples is required");
        }
        containedSamples = List.copyOf(containedSamples);
        if (forgeServerTickEventSpan == null || minecraftRecordedServerTickDuration == null) {
            throw new IllegalArgumentException("statistics for both tick sources are required");
        }
        if (boundaryDiscardedSamples < 0 || lostBeforeCursorCount < 0L || overwrittenSampleCount < 0L
                || anomalyCount < 0L || incompletePairCount < 0L || threadViolationCount < 0L) {
            throw new IllegalArgumentException("tick counts must be non-negative");
        }
    }
}
