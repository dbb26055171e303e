/*
 * Compares server tick timing across pre, experiment and recovery windows using two independent
 * tick provenances, forge and minecraft, and turns them into a verdict plus a flat string map of
 * evidence. evaluate first records raw statistics for all three windows, then passes gates in a
 * fixed order: comparability and exposure, enough complete tick pairs, recovery back near
 * baseline, then agreement between provenances. Each early exit still fills the same effect keys,
 * so every result carries a comparable summary. The evaluator keeps no state between calls.
 */
package org.evrivel.experiment;

import java.util.LinkedHashMap;
import java.util.Map;

/** Deterministically classifies paired performance from one pre/experiment/recovery window triplet. */
public final class PilotPerformanceEvaluator {
    /**
     * minimumCompleteTickPairs must be at least 1; both fractions pass through ContractValues.unit
     * and are stored as it returns them.
     */
    public record Thresholds(
            int minimumCompleteTickPairs,
            double minimumEffectFraction,
            double maximumRecoveryDeviationFraction
    ) {
        public Thresholds {
            if (minimumCompleteTickPairs < 1) throw new IllegalArgumentException("minimumCompleteTickPairs must be positive");
            minimumEffectFraction = ContractValues.unit(minimumEffectFraction, "minimumEffectFraction");
            maximumRecoveryDeviationFraction = ContractValues.unit(maximumRecoveryDeviationFraction,
                    "maximumRecoveryDeviationFraction");
        }
    }

    public record Result(
            PerformanceVerdict verdict,
            EvidenceQuality evidenceQuality,
            Map<String, String> effectSummary
    ) {
        /**
         * Map.copyOf makes the summary unmodifiable and does not keep the LinkedHashMap insertion
         * order, so readers should look keys up rather than rely on iteration order; a null map
         * becomes empty.
         */
        public Result {
            if (verdict == null || evidenceQuality == null) {
                throw new IllegalArgumentException("verdict and evidenceQuality are required");
            }
            effectSummary = Map.copyOf(effectSummary == null ? Map.of() : effectSummary);
        }
    }

    public Result evaluate(
            WindowSummary pre,
            WindowSummary experiment,
            WindowSummary recovery,
            ComparabilityResult comparability,
            boolean exposureSufficient,
            Thresholds thresholds
    ) {
        if (pre == null || experiment == null || recovery == null
                || comparability == null || thresholds == null) {
            throw new IllegalArgumentException("complete evaluation input is required");
        }
        // Window statistics go in before any gate, so even INCONCLUSIVE results carry 48 keys of
        // raw evidence: three phases, two provenances, eight statistics each.
        LinkedHashMap<String, String> effects = new LinkedHashMap<>();
        appendWindowEvidence(effects, "pre", pre);
        appendWindowEvidence(effects, "experiment", experiment);
        appendWindowEvidence(effects, "recovery", recovery);
        // When exposure is insufficient that reason wins even if comparability is also invalid;
        // only with sufficient exposure is the failure reported as not comparable.
        if (comparability.status() != ComparabilityStatus.VALID || !exposureSufficient) {
            effects.put("evaluation", exposureSufficient ? "not-comparable" : "insufficient-exposure");
            effects.put("performanceDiagnostic", exposureSufficient
                    ? "COMPARABILITY_INVALID" : "INSUFFICIENT_EXPOSURE");
            appendUnavailableEffects(effects, "INCONCLUSIVE_INSUFFICIENT_EVIDENCE");
            return new Result(PerformanceVerdict.INCONCLUSIVE, EvidenceQuality.INSUFFICIENT, effects);
        }
        MetricSummary preForge = pre.metric(MetricSignal.FORGE_SERVER_TICK_EVENT_SPAN);
        MetricSummary expForge = experiment.metric(MetricSignal.FORGE_SERVER_TICK_EVENT_SPAN);
        MetricSummary recForge = recovery.metric(MetricSignal.FORGE_SERVER_TICK_EVENT_SPAN);
        MetricSummary preMc = pre.metric(MetricSignal.MINECRAFT_RECORDED_SERVER_TICK_DURATION);
        MetricSummary expMc = experiment.metric(MetricSignal.MINECRAFT_RECORDED_SERVER_TICK_DURATION);
        MetricSummary recMc = recovery.metric(MetricSignal.MINECRAFT_RECORDED_SERVER_TICK_DURATION);
        // Both provenances must be complete in all three windows; one short window, for example a
        // count of 9 against a minimum of 10, makes the whole evaluation inconclusive.
        if (!complete(preForge, expForge, recForge, thresholds.minimumCompleteTickPairs())
                || !complete(preMc, expMc, recMc, thresholds.minimumCompleteTickPairs())) {
            effects.put("evaluation", "insufficient-complete-tick-pairs");
            effects.put("performanceDiagnostic", "INSUFFICIENT_COMPLETE_TICK_PAIRS");
            appendUnavailableEffects(effects, "INCONCLUSIVE_INSUFFICIENT_EVIDENCE");
            return new Result(PerformanceVerdict.INCONCLUSIVE, EvidenceQuality.INSUFFICIENT, effects);
        }
        // Effects are positive when the experiment mean is below the pre mean: pre 50.0 and
        // experiment 45.0 give 0.10, while experiment 55.0 gives -0.10.
        double forgeEffect = relativeImprovement(preForge.mean(), expForge.mean());
        double mcEffect = relativeImprovement(preMc.mean(), expMc.mean());
        // Recovery deviation is unsigned: pre 50.0 with recovery 52.0 or 48.0 both give 0.04.
        double forgeRecovery = relativeDeviation(preForge.mean(), recForge.mean());
        double mcRecovery = relativeDeviation(preMc.mean(), recMc.mean());
        effects.put("forge.effectFraction", Double.toString(forgeEffect));
        effects.put("minecraft.effectFraction", Double.toString(mcEffect));
        effects.put("forge.recoveryDeviationFraction", Double.toString(forgeRecovery));
        effects.put("minecraft.recoveryDeviationFraction", Double.toString(mcRecovery));
        // Per-provenance classifications are recorded before the combined gates, so the summary
        // shows each provenance's own reading even when the verdict is inconclusive.
        effects.put("forge.performanceClassification",
                classifyProvenance(forgeEffect, forgeRecovery, thresholds));
        effects.put("minecraft.performanceClassification",
                classifyProvenance(mcEffect, mcRecovery, thresholds));
        // Recovery is checked before effect size, so a large improvement whose recovery window
        // stays far from baseline still ends INCONCLUSIVE with INSUFFICIENT evidence.
        if (forgeRecovery > thresholds.maximumRecoveryDeviationFraction()
                || mcRecovery > thresholds.maximumRecoveryDeviationFraction()) {
            effects.put("evaluation", "recovery-did-not-return");
            effects.put("performanceDiagnostic", "RECOVERY_DEVIATION_EXCEEDED");
            return new Result(PerformanceVerdict.INCONCLUSIVE, EvidenceQuality.INSUFFICIENT, effects);
        }
        double minimum = thresholds.minimumEffectFraction();
        // Opposite-direction effects that both reach the minimum count as disagreement, with
        // SUFFICIENT evidence because the data itself was complete.
        if ((forgeEffect >= minimum && mcEffect <= -minimum)
                || (mcEffect >= minimum && forgeEffect <= -minimum)) {
            effects.put("evaluation", "discordant-provenance");
            effects.put("performanceDiagnostic", "PROVENANCE_DISAGREEMENT");
            return new Result(PerformanceVerdict.INCONCLUSIVE, EvidenceQuality.SUFFICIENT, effects);
        }
        // Both provenances must clear the minimum in the same direction; with a minimum of 0.05,
        // forge 0.10 and minecraft 0.02 match neither concordant branch and fall through to
        // NO_EFFECT.
        if (forgeEffect >= minimum && mcEffect >= minimum) {
            effects.put("evaluation", "concordant-improvement");
            effects.put("performanceDiagnostic", "CONCORDANT_IMPROVEMENT");
            return new Result(PerformanceVerdict.IMPROVED, EvidenceQuality.SUFFICIENT, effects);
        }
        if (forgeEffect <= -minimum && mcEffect <= -minimum) {
            effects.put("evaluation", "concordant-regression");
            effects.put("performanceDiagnostic", "CONCORDANT_REGRESSION");
            return new Result(PerformanceVerdict.REGRESSED, EvidenceQuality.SUFFICIENT, effects);
        }
        effects.put("evaluation", "below-minimum-effect");
        effects.put("performanceDiagnostic", "EFFECT_BELOW_THRESHOLD");
        return new Result(PerformanceVerdict.NO_EFFECT, EvidenceQuality.SUFFICIENT, effects);
    }

    /**
     * Reads the raw server-tick measurement of one window and writes its forge and minecraft
     * statistics under keys such as pre.forge.meanNs.
     */
    private static void appendWindowEvidence(
            Map<String, String> effects, String phase, WindowSummary window
    ) {
        ServerTickWindowMeasurement measurement = window.serverTickMeasurement();
        appendStatistics(effects, phase + ".forge", measurement.forgeServerTickEventSpan());
        appendStatistics(effects, phase + ".minecraft",
                measurement.minecraftRecordedServerTickDuration());
    }

    private static void appendStatistics(
            Map<String, String> effects, String prefix, ServerTickStatistics statistics
    ) {
        effects.put(prefix + ".availability", statistics.availability().name());
        effects.put(prefix + ".count", Integer.toString(statistics.count()));
        effects.put(prefix + ".meanNs", Double.toString(statistics.meanNs()));
        effects.put(prefix + ".p50Ns", Long.toString(statistics.p50Ns()));
        effects.put(prefix + ".p95Ns", Long.toString(statistics.p95Ns()));
        effects.put(prefix + ".p99Ns", Long.toString(statistics.p99Ns()));
        effects.put(prefix + ".maxNs", Long.toString(statistics.maximumNs()));
        effects.put(prefix + ".overBudgetFraction",
                Double.toString(statistics.overBudgetFraction01()));
    }

    /**
     * Fills the six per-provenance keys that the full path would compute, keeping the key set the
     * same across all outcomes.
     */
    private static void appendUnavailableEffects(
            Map<String, String> effects, String classification
    ) {
        for (String provenance : new String[] {"forge", "minecraft"}) {
            effects.put(provenance + ".effectFraction", "UNAVAILABLE");
            effects.put(provenance + ".recoveryDeviationFraction", "UNAVAILABLE");
            effects.put(provenance + ".performanceClassification", classification);
        }
    }

    /**
     * Mirrors the gate order of evaluate for one provenance: recovery deviation first, then
     * improvement, then regression.
     */
    private static String classifyProvenance(
            double effect, double recovery, Thresholds thresholds
    ) {
        if (recovery > thresholds.maximumRecoveryDeviationFraction()) {
            return "INCONCLUSIVE_RECOVERY_DEVIATION";
        }
        if (effect >= thresholds.minimumEffectFraction()) {
            return "IMPROVED";
        }
        if (effect <= -thresholds.minimumEffectFraction()) {
            return "REGRESSED";
        }
        return "NO_EFFECT";
    }

    /**
     * A missing summary in any window counts as incomplete rather than throwing.
     */
    private static boolean complete(
            MetricSummary pre, MetricSummary experiment, MetricSummary recovery, int minimum) {
        return pre != null && experiment != null && recovery != null
                && pre.isAvailable() && experiment.isAvailable() && recovery.isAvailable()
                && pre.count() >= minimum && experiment.count() >= minimum
                && recovery.count() >= minimum;
    }

    /**
     * A non-positive baseline yields 0.0, which reads as no effect for any positive minimum.
     */
    private static double relativeImprovement(double baseline, double treatment) {
        return baseline <= 0.0 ? 0.0 : (baseline - treatment) / baseline;
    }

    /**
     * A non-positive baseline yields positive infinity, which exceeds any finite maximum and so
     * always fails the recovery gate.
     */
    private static double relativeDeviation(double baseline, double recovered) {
        return baseline <= 0.0 ? Double.POSITIVE_INFINITY : Math.abs(recovered - baseline) / baseline;
    }
}
