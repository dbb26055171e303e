package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The limits ComparabilityValidator holds every window triplet to. Each number drives one rule:
 * the first three and the subwindow minimum mark sampling as degraded, the target share marks the
 * target as disappeared, the spread marks the baseline as unstable, and the four shifts mark an
 * available pressure reading that moved between windows as a confounder. The required signals
 * must be available with enough ticks in every window, and are the signals the baseline spread
 * is measured on.
 */
public record ComparabilityPolicy(
        double maximumIneligibleSampleFraction,
        double maximumLostSampleFraction,
        double maximumCapacityRejectedFraction,
        double minimumTargetPresentFraction,
        int minimumPopulatedSubwindows,
        double maximumBaselineSubwindowSpread,
        double maximumCpuPressureShift,
        double maximumMemoryPressureShift,
        double maximumLockContentionShift,
        double maximumNetworkActivityShift,
        Set<MetricSignal> requiredSignals) {
    public ComparabilityPolicy {
        maximumIneligibleSampleFraction =
                ContractValues.unit(maximumIneligibleSampleFraction, "maximumIneligibleSampleFraction");
        maximumLostSampleFraction =
                ContractValues.unit(maximumLostSampleFraction, "maximumLostSampleFraction");
        maximumCapacityRejectedFraction =
                ContractValues.unit(maximumCapacityRejectedFraction, "maximumCapacityRejectedFraction");
        minimumTargetPresentFraction =
                ContractValues.unit(minimumTargetPresentFraction, "minimumTargetPresentFraction");
        if (minimumPopulatedSubwindows < 0) {
            throw new IllegalArgumentException("minimumPopulatedSubwindows must be non-negative");
        }
        // The spread is relative to the mean, so a limit above 1 is meaningful.
        if (!Double.isFinite(maximumBaselineSubwindowSpread) || maximumBaselineSubwindowSpread < 0.0) {
            throw new IllegalArgumentException("maximumBaselineSubwindowSpread must be finite and non-negative");
        }
        maximumCpuPressureShift = ContractValues.unit(maximumCpuPressureShift, "maximumCpuPressureShift");
        maximumMemoryPressureShift =
                ContractValues.unit(maximumMemoryPressureShift, "maximumMemoryPressureShift");
        maximumLockContentionShift =
                ContractValues.unit(maximumLockContentionShift, "maximumLockContentionShift");
        maximumNetworkActivityShift =
                ContractValues.unit(maximumNetworkActivityShift, "maximumNetworkActivityShift");
        if (requiredSignals == null) {
            throw new IllegalArgumentException("requiredSignals is required");
        }
        requiredSignals = Collections.unmodifiableSet(requiredSignals.isEmpty()
                ? EnumSet.noneOf(MetricSignal.class)
                : EnumSet.copyOf(requiredSignals));
    }
}
