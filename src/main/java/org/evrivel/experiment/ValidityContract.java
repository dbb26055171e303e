package org.evrivel.experiment;

/**
 * What one experiment needs from its windows. The tick minimum applies to every required signal
 * in every window. The two drift fractions bound how far the mean player count and workload
 * bucket of the experiment and recovery windows may move from the pre window, relative to the pre
 * value (at least 1). The switches turn on the context check, count only the exact target (not
 * its group) as present, and turn on the baseline stability check.
 */
public record ValidityContract(
        int minimumTicksPerRequiredSignal,
        double maximumPlayerCountDriftFraction,
        double maximumWorkloadBucketDriftFraction,
        boolean requireSameContext,
        boolean requireExactTargetPresence,
        boolean requireStableBaseline) {
    public ValidityContract {
        if (minimumTicksPerRequiredSignal < 1) {
            throw new IllegalArgumentException("minimumTicksPerRequiredSignal must be positive");
        }
        if (!Double.isFinite(maximumPlayerCountDriftFraction) || maximumPlayerCountDriftFraction < 0.0
                || !Double.isFinite(maximumWorkloadBucketDriftFraction)
                || maximumWorkloadBucketDriftFraction < 0.0) {
            throw new IllegalArgumentException("drift fractions must be finite and non-negative");
        }
    }
}
