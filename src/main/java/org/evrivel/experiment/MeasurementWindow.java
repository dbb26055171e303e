package org.evrivel.experiment;

import java.util.List;

import org.evrivel.observation.ServerTickSnapshot;

/**
 * One closed window [start, end): its samples in monotonic order, the samples refused for lack of
 * room, and the server-tick snapshot read at close with the over-budget threshold to measure it
 * by. Without a snapshot, null and a threshold of 0 are stored.
 */
public record MeasurementWindow(
        WindowPhase phase,
        MeasurementScope scope,
        long startMonotonicNs,
        long endMonotonicNs,
        long subwindowDurationNs,
        long capacityRejectedSamples,
        List<MeasurementSample> samples,
        ServerTickSnapshot serverTickSnapshot,
        long serverTickOverBudgetThresholdNs) {
    public MeasurementWindow {
        if (phase == null || scope == null) {
            throw new IllegalArgumentException("phase and scope are required");
        }
        if (startMonotonicNs < 0 || endMonotonicNs <= startMonotonicNs) {
            throw new IllegalArgumentException("window must have a positive monotonic range");
        }
        if (subwindowDurationNs <= 0 || subwindowDurationNs > endMonotonicNs - startMonotonicNs) {
            throw new IllegalArgumentException("subwindowDurationNs must fit inside the window");
        }
        if (capacityRejectedSamples < 0 || serverTickOverBudgetThresholdNs < 0) {
            throw new IllegalArgumentException("counts and threshold must be non-negative");
        }
        if (samples == null) {
            throw new IllegalArgumentException("samples are required");
        }
        samples = List.copyOf(samples);
    }

    /** Summarizes the window afresh on each call; the window itself never changes. */
    public WindowSummary summary() {
        return WindowSummary.of(this);
    }
}
