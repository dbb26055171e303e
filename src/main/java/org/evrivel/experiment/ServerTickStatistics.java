/*
 * Holds tick-duration statistics for one provenance and checks their shape when built. All values
 * must be non-negative and finite, and the over-budget fraction must lie within [0, 1]. An
 * unavailable record carries zeros everywhere but the threshold, and an available record needs at
 * least one sample with p50 ≤ p95 ≤ p99 ≤ maximum.
 */
package org.evrivel.experiment;

import org.evrivel.observation.TickDurationProvenance;

public record ServerTickStatistics(
        TickDurationProvenance provenance,
        EvidenceAvailability availability,
        int count,
        double meanNs,
        long p50Ns,
        long p95Ns,
        long p99Ns,
        long maximumNs,
        long overBudgetThresholdNs,
        double overBudgetFraction01) {
    public ServerTickStatistics {
        if (provenance == null || availability == null) {
            throw new IllegalArgumentException("provenance and availability are required");
        }
        if (count < 0
                || !Double.isFinite(meanNs) || meanNs < 0.0
                || p50Ns < 0 || p95Ns < 0 || p99Ns < 0
                || maximumNs < 0 || overBudgetThresholdNs < 0
                || !Double.isFinite(overBudgetFraction01)
                || overBudgetFraction01 < 0.0
                || overBudgetFraction01 > 1.0) {
            throw new IllegalArgumentException("invalid tick statistics");
        }
        // The threshold is exempt, so an unavailable record still reports the budget its ticks
        // would have been judged against.
        if (availability == EvidenceAvailability.UNAVAILABLE
                && (count != 0 || meanNs != 0.0 || p50Ns != 0 || p95Ns != 0
                || p99Ns != 0 || maximumNs != 0 || overBudgetFraction01 != 0.0)) {
            throw new IllegalArgumentException("unavailable statistics cannot contain values");
        }
        // The mean is not checked against the percentiles, because one very long tick can raise
        // the mean above p99.
        if (availability == EvidenceAvailability.AVAILABLE
                && (count == 0
                || p50Ns > p95Ns
                || p95Ns > p99Ns
                || p99Ns > maximumNs)) {
            throw new IllegalArgumentException("available statistics are inconsistent");
        }
    }

    public boolean isAvailable() {
        return availability == EvidenceAvailability.AVAILABLE;
    }
}
