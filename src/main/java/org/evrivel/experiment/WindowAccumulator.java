/*
 * Collects measurement samples for one window phase and scope, then freezes them once. add accepts
 * samples whose monotonic time falls in [start, end) until maximumSamples is reached, and counts
 * later samples as capacity rejections. A server-tick snapshot and its over-budget threshold can
 * be attached once before closing. close marks the accumulator closed, sorts the samples by time
 * and hands everything to a MeasurementWindow; after that, add returns CLOSED, while attach or a
 * second close throws. Nothing here is synchronized.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Comparator;

import org.evrivel.observation.ServerTickSnapshot;

/** Mutable accumulator that collects samples for one window and freezes them into a MeasurementWindow. */
public final class WindowAccumulator {
    private final WindowPhase phase;
    private final MeasurementScope scope;
    private final long startMonotonicNs;
    private final long endMonotonicNs;
    private final long subwindowDurationNs;
    private final int maximumSamples;
    private final ArrayList<MeasurementSample> samples = new ArrayList<>();

    /**
     * Counts only the samples refused for capacity, not those outside the window or added after
     * closing.
     */
    private long capacityRejectedSamples;
    private ServerTickSnapshot serverTickSnapshot;
    /**
     * Stays zero when no snapshot is attached.
     */
    private long serverTickOverBudgetThresholdNs;
    private boolean closed;

    public WindowAccumulator(
            WindowPhase phase,
            MeasurementScope scope,
            long startMonotonicNs,
            long endMonotonicNs,
            long subwindowDurationNs,
            int maximumSamples) {
        if (phase == null) {
            throw new IllegalArgumentException("phase is required");
        }
        if (scope == null) {
            throw new IllegalArgumentException("scope is required");
        }
        if (startMonotonicNs < 0 || endMonotonicNs <= startMonotonicNs) {
            throw new IllegalArgumentException("window must have a positive monotonic range");
        }
        // The subwindow may equal the full window but not exceed it; a 1,000 ns window allows
        // subwindows of 1 to 1,000 ns.
        if (subwindowDurationNs <= 0
                || subwindowDurationNs > endMonotonicNs - startMonotonicNs) {
            throw new IllegalArgumentException("subwindowDurationNs must fit inside the window");
        }
        if (maximumSamples < 1) {
            throw new IllegalArgumentException("maximumSamples must be positive");
        }
        this.phase = phase;
        this.scope = scope;
        this.startMonotonicNs = startMonotonicNs;
        this.endMonotonicNs = endMonotonicNs;
        this.subwindowDurationNs = subwindowDurationNs;
        this.maximumSamples = maximumSamples;
    }

    public WindowAddResult add(MeasurementSample sample) {
        if (sample == null) {
            throw new IllegalArgumentException("sample is required");
        }
        // Checked before the range test, so a closed window reports CLOSED even for out-of-range
        // samples; a null sample still throws first.
        if (closed) {
            return WindowAddResult.CLOSED;
        }
        if (sample.monotonicNs() < startMonotonicNs || sample.monotonicNs() >= endMonotonicNs) {
            return WindowAddResult.OUTSIDE_WINDOW;
        }
        // Once the window is full, every in-range sample is refused and not kept, so the window
        // holds the first maximumSamples that arrived.
        if (samples.size() >= maximumSamples) {
            // The counter stops at Long.MAX_VALUE instead of wrapping to a negative value.
            if (capacityRejectedSamples < Long.MAX_VALUE) {
                capacityRejectedSamples++;
            }
            return WindowAddResult.CAPACITY_REACHED;
        }
        samples.add(sample);
        return WindowAddResult.ADDED;
    }

    public void attachServerTickSnapshot(
            ServerTickSnapshot snapshot, long overBudgetThresholdNs) {
        if (closed) {
            throw new IllegalStateException("window already closed");
        }
        if (snapshot == null) {
            throw new IllegalArgumentException("snapshot is required");
        }
        if (overBudgetThresholdNs < 0) {
            throw new IllegalArgumentException("overBudgetThresholdNs must be non-negative");
        }
        // A second snapshot is refused instead of replacing the first.
        if (serverTickSnapshot != null) {
            throw new IllegalStateException("server tick snapshot already attached");
        }
        serverTickSnapshot = snapshot;
        serverTickOverBudgetThresholdNs = overBudgetThresholdNs;
    }

    public MeasurementWindow close() {
        if (closed) {
            throw new IllegalStateException("window already closed");
        }
        // Set before the window is built, so later add calls return CLOSED and later close calls
        // throw even if building the window fails.
        closed = true;
        // Samples may arrive out of time order, so they are sorted here before the window receives
        // them; this list is passed on without being copied here.
        samples.sort(Comparator.comparingLong(MeasurementSample::monotonicNs));
        return new MeasurementWindow(
                phase,
                scope,
                startMonotonicNs,
                endMonotonicNs,
                subwindowDurationNs,
                capacityRejectedSamples,
                samples,
                serverTickSnapshot,
                serverTickOverBudgetThresholdNs);
    }

    public boolean isClosed() {
        return closed;
    }

    public int acceptedSamples() {
        return samples.size();
    }
}
