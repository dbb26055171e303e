/*
 * Turns a snapshot of recorded server ticks into statistics for one monotonic window. measure
 * checks the window and threshold, keeps only the samples whose whole span lies inside the window,
 * and counts the samples that only overlap an edge. It copies the snapshot's loss and error
 * counters alongside. The kept samples are summarized twice, once per duration provenance, by
 * sorting their durations and reading the mean, nearest-rank percentiles, maximum and over-budget
 * fraction. A null snapshot yields a measurement marked unavailable, with zero counters, instead
 * of an error.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.evrivel.observation.ServerTickSample;
import org.evrivel.observation.ServerTickSnapshot;
import org.evrivel.observation.TickDurationProvenance;

/** Converts a server-tick snapshot into window-local tick statistics. */
public final class ServerTickMeasurementAdapter {
    private ServerTickMeasurementAdapter() {}

    public static ServerTickWindowMeasurement measure(ServerTickSnapshot snapshot, long windowStartInclusiveNs,
            long windowEndExclusiveNs, long overBudgetThresholdNs) {
        // Checked before the null-snapshot test, so a bad window or a negative threshold is
        // rejected even when there is no snapshot.
        if (windowStartInclusiveNs < 0 || windowEndExclusiveNs <= windowStartInclusiveNs) {
            throw new IllegalArgumentException("window must have a positive monotonic range");
        }
        if (overBudgetThresholdNs < 0) {
            throw new IllegalArgumentException("overBudgetThresholdNs must be non-negative");
        }
        if (snapshot == null) {
            return unavailable(
                    windowStartInclusiveNs, windowEndExclusiveNs, overBudgetThresholdNs);
        }

        ArrayList<ServerTickSample> contained = new ArrayList<>();
        int boundaryDiscarded = 0;
        for (ServerTickSample sample : snapshot.samples()) {
            // A sample is kept only if it starts at or after the window start and ends strictly
            // before the exclusive end; with window [100, 200), a sample spanning 150–199 is kept,
            // while one ending at 200 falls through to the overlap test.
            if (sample.eventStartNs() >= windowStartInclusiveNs
                    && sample.eventEndNs() < windowEndExclusiveNs) {
                contained.add(sample);
            } else if (intervalsTouch(
                    sample.eventStartNs(), sample.eventEndNs(), windowStartInclusiveNs, windowEndExclusiveNs)) {
                // Edge-crossing samples such as 90–120 or 180–250 in window [100, 200) are dropped
                // but counted, so partial coverage stays visible; samples wholly outside are
                // ignored.
                boundaryDiscarded++;
            }
        }
        return new ServerTickWindowMeasurement(
                windowStartInclusiveNs,
                windowEndExclusiveNs,
                snapshot.sessionId(),
                contained,
                boundaryDiscarded,
                snapshot.lostBeforeCursorCount(),
                snapshot.overwrittenSampleCount(),
                snapshot.anomalyCount(),
                snapshot.incompletePairCount(),
                snapshot.threadViolationCount(),
                summarize(contained, TickDurationProvenance.FORGE_EVENT_SPAN, overBudgetThresholdNs),
                summarize(contained, TickDurationProvenance.MINECRAFT_RECORDED, overBudgetThresholdNs));
    }

    private static boolean intervalsTouch(long sampleStart, long sampleEnd, long windowStart, long windowEnd) {
        // Inclusive at the window start: a sample ending exactly at windowStart counts as
        // touching, while one starting exactly at windowEnd does not.
        return sampleEnd >= windowStart && sampleStart < windowEnd;
    }

    /**
     * Also used for a null snapshot: the session id and every counter are zero, and both
     * statistics are unavailable.
     */
    private static ServerTickWindowMeasurement unavailable(long start, long end, long threshold) {
        return new ServerTickWindowMeasurement(
                start,
                end,
                0L,
                List.of(),
                0,
                0L,
                0L,
                0L,
                0L,
                0L,
                unavailable(TickDurationProvenance.FORGE_EVENT_SPAN, threshold),
                unavailable(TickDurationProvenance.MINECRAFT_RECORDED, threshold));
    }

    private static ServerTickStatistics summarize(
            List<ServerTickSample> samples, TickDurationProvenance provenance, long threshold) {
        // With no samples there is no mean, percentile or maximum to take (the division and the
        // last-element read need at least one value), so the statistics are marked unavailable.
        if (samples.isEmpty()) {
            return unavailable(provenance, threshold);
        }
        long[] durations = new long[samples.size()];
        double sum = 0.0;
        int overBudget = 0;
        for (int index = 0; index < samples.size(); index++) {
            long duration = samples.get(index).durationNs(provenance);
            durations[index] = duration;
            // The sum is kept as a double so the mean can be fractional.
            sum += duration;
            // Strictly greater: a tick that lasts exactly the threshold is not over budget.
            if (duration > threshold) {
                overBudget++;
            }
        }
        // percentile indexes by rank and needs sorted input; sorting also makes the last element
        // the maximum.
        Arrays.sort(durations);
        return new ServerTickStatistics(
                provenance,
                EvidenceAvailability.AVAILABLE,
                durations.length,
                sum / durations.length,
                percentile(durations, 0.50),
                percentile(durations, 0.95),
                percentile(durations, 0.99),
                durations[durations.length - 1],
                threshold,
                (double) overBudget / durations.length);
    }

    private static ServerTickStatistics unavailable(TickDurationProvenance provenance, long threshold) {
        return new ServerTickStatistics(
                provenance, EvidenceAvailability.UNAVAILABLE, 0, 0.0, 0, 0, 0, 0, threshold, 0.0);
    }

    private static long percentile(long[] sorted, double percentile) {
        // Nearest rank: for p50 of 4 values, ceil(2.0) = 2, so index 1 is used; for p99 of 10
        // values, ceil(9.9) = 10, so index 9 is used. The clamp keeps a rank of 0, and any rank
        // past the end, inside the array.
        int rank = (int) Math.ceil(percentile * sorted.length);
        return sorted[Math.min(Math.max(0, rank - 1), sorted.length - 1)];
    }
}
