package org.evrivel.observation;

import java.util.List;

/**
 * One tick session as read at one moment: its metadata and counts, and the samples after the
 * caller's cursor, oldest first. lastAvailableSequence is 0 until the first tick has been recorded.
 */
public record ServerTickSnapshot(
        long sessionId,
        boolean active,
        long lastAvailableSequence,
        List<ServerTickSample> samples,
        long lostBeforeCursorCount,
        long overwrittenSampleCount,
        long anomalyCount,
        long incompletePairCount,
        long threadViolationCount,
        Overhead overhead) {

    public ServerTickSnapshot {
        samples = List.copyOf(samples);
    }

    /** The largest time spent in the END handler and in writing one record, in nanoseconds. */
    public record Overhead(long endHandlerMaxNs, long recordWriteMaxNs) {}
}
