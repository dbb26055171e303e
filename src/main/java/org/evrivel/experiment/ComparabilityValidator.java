package org.evrivel.experiment;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

/**
 * Decides whether a pre, experiment and recovery window can be compared. Every rule that fails
 * adds the reason naming it, so one result can carry several reasons; the windows are VALID only
 * when no rule fails.
 */
public final class ComparabilityValidator {
    /** The windows are [pre, experiment, recovery], in that order. */
    public ComparabilityResult validate(
            List<WindowSummary> windows, ValidityContract contract, ComparabilityPolicy policy) {
        if (windows == null || windows.size() != 3 || windows.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("pre, experiment and recovery summaries are required");
        }
        if (contract == null || policy == null) {
            throw new IllegalArgumentException("contract and policy are required");
        }
        EnumSet<ExperimentReason> reasons = EnumSet.noneOf(ExperimentReason.class);
        if (contract.requireSameContext() && contextDiffers(windows)) {
            reasons.add(ExperimentReason.INVALID_CONTEXT);
        }
        for (WindowSummary window : windows) {
            if (samplingDegraded(window, policy)) {
                reasons.add(ExperimentReason.SAMPLING_DEGRADED);
            }
            if (targetDisappeared(window, contract, policy)) {
                reasons.add(ExperimentReason.TARGET_DISAPPEARED);
            }
            if (insufficientEvidence(window, contract, policy)) {
                reasons.add(ExperimentReason.INSUFFICIENT_EVIDENCE);
            }
        }
        WindowSummary pre = windows.get(0);
        if (contract.requireStableBaseline() && baselineUnstable(pre, policy)) {
            reasons.add(ExperimentReason.BASELINE_UNSTABLE);
        }
        for (WindowSummary later : windows.subList(1, 3)) {
            if (workloadDrifted(pre, later, contract)) {
                reasons.add(ExperimentReason.WORKLOAD_DRIFT);
            }
            if (confounded(pre, later, policy)) {
                reasons.add(ExperimentReason.CONFOUNDED);
            }
        }
        return new ComparabilityResult(reasons);
    }

    /** Every sample of all three windows must share world, dimension, reload epoch, session and lifecycle. */
    private static boolean contextDiffers(List<WindowSummary> windows) {
        WindowContextMarker first = null;
        for (WindowSummary window : windows) {
            for (WindowContextMarker marker : window.contextMarkers()) {
                if (first == null) {
                    first = marker;
                } else if (!first.sameContextAs(marker)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A window without samples is degraded. Otherwise the ineligible share of its samples, the lost
     * share and the capacity-rejected share of everything offered, and the number of subwindows
     * holding an eligible sample are each held to their limit.
     */
    private static boolean samplingDegraded(WindowSummary window, ComparabilityPolicy policy) {
        int samples = window.sampleCount();
        if (samples == 0) {
            return true;
        }
        double ineligible = (double) (samples - window.eligibleSampleCount()) / samples;
        double lost = window.lostSampleCount() / ((double) samples + window.lostSampleCount());
        double rejected = window.capacityRejectedSampleCount()
                / ((double) samples + window.capacityRejectedSampleCount());
        return ineligible > policy.maximumIneligibleSampleFraction()
                || lost > policy.maximumLostSampleFraction()
                || rejected > policy.maximumCapacityRejectedFraction()
                || window.populatedSubwindowCount() < policy.minimumPopulatedSubwindows();
    }

    /**
     * The share of samples with the target present, counting the exact target only when the
     * contract requires it and the target or its group otherwise. No samples is no evidence.
     */
    private static boolean targetDisappeared(
            WindowSummary window, ValidityContract contract, ComparabilityPolicy policy) {
        if (window.sampleCount() == 0) {
            return false;
        }
        int present = contract.requireExactTargetPresence()
                ? window.exactTargetPresentCount()
                : window.targetOrGroupPresentCount();
        return (double) present / window.sampleCount() < policy.minimumTargetPresentFraction();
    }

    private static boolean insufficientEvidence(
            WindowSummary window, ValidityContract contract, ComparabilityPolicy policy) {
        for (MetricSignal signal : policy.requiredSignals()) {
            MetricSummary summary = window.metric(signal);
            if (!summary.isAvailable() || summary.count() < contract.minimumTicksPerRequiredSignal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each required signal, the spread of the pre window's subwindow means (largest minus
     * smallest, over their average). Fewer than two subwindow means, or a zero average, show no
     * spread.
     */
    private static boolean baselineUnstable(WindowSummary pre, ComparabilityPolicy policy) {
        for (MetricSignal signal : policy.requiredSignals()) {
            List<Double> means = pre.subwindowMeans(signal);
            if (means.size() < 2) {
                continue;
            }
            double smallest = Double.POSITIVE_INFINITY;
            double largest = Double.NEGATIVE_INFINITY;
            double sum = 0.0;
            for (double mean : means) {
                smallest = Math.min(smallest, mean);
                largest = Math.max(largest, mean);
                sum += mean;
            }
            double average = sum / means.size();
            if (average > 0.0 && (largest - smallest) / average > policy.maximumBaselineSubwindowSpread()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The mean player count and workload bucket of a later window against the pre window, relative
     * to the pre value and at least 1, so one player joining an empty or single-player world is a
     * drift of 1.0. A window without samples shows no workload.
     */
    private static boolean workloadDrifted(WindowSummary pre, WindowSummary later, ValidityContract contract) {
        if (pre.sampleCount() == 0 || later.sampleCount() == 0) {
            return false;
        }
        return drift(pre.meanPlayerCount(), later.meanPlayerCount())
                        > contract.maximumPlayerCountDriftFraction()
                || drift(pre.meanEntityWorkloadBucket(), later.meanEntityWorkloadBucket())
                        > contract.maximumWorkloadBucketDriftFraction();
    }

    private static double drift(double before, double after) {
        return Math.abs(after - before) / Math.max(before, 1.0);
    }

    /**
     * A pressure reading confounds the comparison when its window mean moved from the pre window by
     * more than its limit. A reading unavailable in either window is not evidence of change.
     */
    private static boolean confounded(WindowSummary pre, WindowSummary later, ComparabilityPolicy policy) {
        MetricSignal[] pressures = {
            MetricSignal.ROLE_CPU, MetricSignal.GLOBAL_PRESSURE, MetricSignal.GC_ACTIVITY,
            MetricSignal.HEAP_PRESSURE, MetricSignal.LOCK_CONTENTION, MetricSignal.NETWORK_ACTIVITY
        };
        for (MetricSignal signal : pressures) {
            MetricSummary before = pre.metric(signal);
            MetricSummary after = later.metric(signal);
            if (before.isAvailable() && after.isAvailable()
                    && Math.abs(after.mean() - before.mean()) > maximumShift(signal, policy)) {
                return true;
            }
        }
        return false;
    }

    /** CPU covers role CPU and global pressure; memory covers GC activity and heap pressure. */
    private static double maximumShift(MetricSignal signal, ComparabilityPolicy policy) {
        return switch (signal) {
            case ROLE_CPU, GLOBAL_PRESSURE -> policy.maximumCpuPressureShift();
            case GC_ACTIVITY, HEAP_PRESSURE -> policy.maximumMemoryPressureShift();
            case LOCK_CONTENTION -> policy.maximumLockContentionShift();
            case NETWORK_ACTIVITY -> policy.maximumNetworkActivityShift();
            default -> throw new IllegalArgumentException(signal + " is not a pressure signal");
        };
    }
}
