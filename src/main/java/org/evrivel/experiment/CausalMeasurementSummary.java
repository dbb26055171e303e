package org.evrivel.experiment;

/**
 * One phase's tick statistics as a learning record keeps them. The rules match
 * ServerTickStatistics: values are finite and non-negative, an unavailable summary is all zero,
 * and an available one has count > 0 and p50 <= p95 <= p99 <= maximum.
 */
public record CausalMeasurementSummary(
        EvidenceAvailability availability,
        int count,
        double meanNs,
        long p50Ns,
        long p95Ns,
        long p99Ns,
        long maximumNs,
        double overBudgetFraction01) {
    public CausalMeasurementSummary {
        if (availability == null) {
            throw new IllegalArgumentException("availability is required");
        }
        if (count < 0 || !Double.isFinite(meanNs) || meanNs < 0.0
                || p50Ns < 0 || p95Ns < 0 || p99Ns < 0 || maximumNs < 0) {
            throw new IllegalArgumentException("invalid measurement summary");
        }
        overBudgetFraction01 = ContractValues.unit(overBudgetFraction01, "overBudgetFraction01");
        if (availability == EvidenceAvailability.UNAVAILABLE
                && (count != 0 || meanNs != 0.0 || p50Ns != 0 || p95Ns != 0 || p99Ns != 0
                || maximumNs != 0 || overBudgetFraction01 != 0.0)) {
            throw new IllegalArgumentException("unavailable measurement cannot contain values");
        }
        if (availability == EvidenceAvailability.AVAILABLE
                && (count == 0 || p50Ns > p95Ns || p95Ns > p99Ns || p99Ns > maximumNs)) {
            throw new IllegalArgumentException("available measurement is inconsistent");
        }
    }

    /** Stands for a phase whose evidence carries no availability key at all. */
    public static CausalMeasurementSummary unavailable() {
        return new CausalMeasurementSummary(EvidenceAvailability.UNAVAILABLE, 0, 0.0, 0L, 0L, 0L, 0L, 0.0);
    }
}
