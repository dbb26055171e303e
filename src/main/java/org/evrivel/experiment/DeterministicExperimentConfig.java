/*
 * Holds the phase tick counts, window durations, sample cap and evidence thresholds for a
 * deterministic experiment run, and rejects inconsistent combinations when the record is built.
 * fbbPilotDefaults supplies one fixed set of values that passes every check.
 */
package org.evrivel.experiment;

import java.util.EnumSet;
import java.util.Objects;

public record DeterministicExperimentConfig(
    int preTicks,
    int stabilizingTicks,
    int experimentTicks,
    int rollbackSettlingTicks,
    int recoveryTicks,
    long measurementWindowDurationNs,
    long subwindowDurationNs,
    int maximumSamples,
    long serverTickOverBudgetThresholdNs,
    long minimumExposureDelta,
    PilotPerformanceEvaluator.Thresholds performanceThresholds,
    ComparabilityPolicy comparabilityPolicy) {

  public DeterministicExperimentConfig {
    // The stabilizing and rollback-settling phases may be zero ticks, but the pre, experiment and
    // recovery phases need at least one.
    if (preTicks < 1 || stabilizingTicks < 0 || experimentTicks < 1 || rollbackSettlingTicks < 0
        || recoveryTicks < 1) {
      throw new IllegalArgumentException("phase tick counts are invalid");
    }
    // The subwindow must fit inside the measurement window. The defaults give 2 s inside 10 s.
    if (measurementWindowDurationNs <= 0L
        || subwindowDurationNs <= 0L
        || subwindowDurationNs > measurementWindowDurationNs) {
      throw new IllegalArgumentException("window durations are invalid");
    }
    // maximumSamples must cover the longest of the pre, experiment and recovery phases. With the
    // defaults max(200, 200, 200) = 200, so 512 passes. Stabilizing and settling ticks are not
    // counted here.
    if (maximumSamples < Math.max(preTicks, Math.max(experimentTicks, recoveryTicks))) {
      throw new IllegalArgumentException("maximumSamples cannot hold a complete window");
    }
    if (serverTickOverBudgetThresholdNs < 0L || minimumExposureDelta < 1L) {
      throw new IllegalArgumentException("evidence thresholds are invalid");
    }
    Objects.requireNonNull(performanceThresholds, "performanceThresholds");
    Objects.requireNonNull(comparabilityPolicy, "comparabilityPolicy");
  }

  public static DeterministicExperimentConfig fbbPilotDefaults() {
    return new DeterministicExperimentConfig(
        200, 40, 200, 40, 200,
        10_000_000_000L,
        2_000_000_000L,
        512,
        50_000_000L,
        120L,
        new PilotPerformanceEvaluator.Thresholds(120, 0.03, 0.10),
        new ComparabilityPolicy(0.20, 0.20, 0.10, 0.50, 4, 0.40, 0.20, 0.20, 0.20, 0.20,
            EnumSet.of(MetricSignal.SERVER_TICK_DURATION,
                MetricSignal.FORGE_SERVER_TICK_EVENT_SPAN,
                MetricSignal.MINECRAFT_RECORDED_SERVER_TICK_DURATION)));
  }
}
