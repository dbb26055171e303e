/*
 * Holds what is known about each experiment candidate at three scopes (exact context, target and
 * global) as immutable records whose compact constructors check their inputs and throw
 * IllegalArgumentException instead of building an invalid value. Each CandidateKnowledge maps
 * string keys to ExactContextKnowledge and TargetKnowledge entries and must carry one
 * GlobalCandidateKnowledge. Every scope carries the same parts: support counts, axis
 * distributions, hazards, a direction summary and effect distributions keyed by
 * TickDurationProvenance. Every map passes through the shared sorted helper, so iteration follows
 * key order and a null map becomes an empty one.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.evrivel.observation.TickDurationProvenance;

/**
 * Exact independent-unit candidate knowledge. Unknown and measured values stay distinct.
 */
public record CandidateKnowledgeSnapshot(
        Map<String, CandidateKnowledge> candidates) {
    public CandidateKnowledgeSnapshot {
        // Replacing the caller's map with a sorted, unmodifiable copy means later changes to that
        // map never reach the snapshot, and candidates iterate in candidate-key string order.
        candidates = sorted(candidates);
    }

    /**
     * Only ExactContextKnowledge and TargetKnowledge enforce descriptor rules on HASH_ONLY and
     * DESCRIBED; MIXED places no constraint on which descriptors are present.
     */
    public enum ContextRichness { HASH_ONLY, DESCRIBED, MIXED }

    public enum EffectRichness { AXES_ONLY, EFFECT_COMPLETE, MIXED }

    public record EvidenceSupport(
            long rawExperiments, long eligibleExperiments, long sessions,
            long positiveEligible, long negativeEligible, long inconclusive, long aborted,
            long independentExactContexts, long independentTargets, long independentSessions) {
        /**
         * Only non-negativity is checked; the counts are not checked against each other, so
         * eligibleExperiments may exceed rawExperiments without failing.
         */
        public EvidenceSupport {
            if (rawExperiments < 0 || eligibleExperiments < 0 || sessions < 0
                    || positiveEligible < 0 || negativeEligible < 0 || inconclusive < 0
                    || aborted < 0 || independentExactContexts < 0 || independentTargets < 0
                    || independentSessions < 0) {
                throw new IllegalArgumentException("negative knowledge support");
            }
        }
    }

    public record AxisDistributions(
            Map<String, Long> performance, Map<String, Long> safety, Map<String, Long> semantics,
            Map<String, Long> comparability, Map<String, Long> evidenceQuality) {
        public AxisDistributions {
            performance = sorted(performance);
            safety = sorted(safety);
            semantics = sorted(semantics);
            comparability = sorted(comparability);
            evidenceQuality = sorted(evidenceQuality);
        }
    }

    public record EvidenceHazards(
            long unsafe, long semanticFailures, long rollbackFailures, long restartAborts,
            Map<String, Long> reasonCounts) {

        /**
         * Only the four scalar counts are range-checked; values inside reasonCounts may be
         * negative and still pass.
         */
        public EvidenceHazards {
            if (unsafe < 0 || semanticFailures < 0 || rollbackFailures < 0
                    || restartAborts < 0) {
                throw new IllegalArgumentException("negative hazard count");
            }
            reasonCounts = sorted(reasonCounts);
        }

        /**
         * Only unsafe drives this flag and only semanticFailures drives the next; rollbackFailures
         * and restartAborts raise neither.
         */
        public boolean safetyHazardPresent() { return unsafe > 0; }

        public boolean semanticHazardPresent() { return semanticFailures > 0; }
    }

    public record DirectionSummary(
            long positiveEligible, long negativeEligible, long positiveUnits, long negativeUnits,
            long conflictedUnits, double conflictRate, boolean withinContextConflict,
            boolean crossContextHeterogeneity) {
        public DirectionSummary {
            // Double.isFinite rejects NaN and infinities before the range test, so conflictRate
            // must lie in [0, 1]; for example 1.2 throws. The rate is not checked against
            // conflictedUnits or any other count.
            if (positiveEligible < 0 || negativeEligible < 0 || positiveUnits < 0
                    || negativeUnits < 0 || conflictedUnits < 0 || !Double.isFinite(conflictRate)
                    || conflictRate < 0D || conflictRate > 1D) {
                throw new IllegalArgumentException("invalid direction summary");
            }
        }
    }

    public record EffectDistribution(
            long sourceUnits, long observations, long finiteEffectSourceUnits,
            long finiteEffectObservations, long finiteRecoverySourceUnits,
            long finiteRecoveryObservations, Double meanEffectFraction,
            Double minimumEffectFraction, Double maximumEffectFraction,
            Double meanRecoveryDeviationFraction, Double minimumRecoveryDeviationFraction,
            Double maximumRecoveryDeviationFraction, Map<String, Long> performanceClassifications) {
        public EffectDistribution {
            // sourceUnits and observations must be at least one, so an empty distribution cannot
            // be built. Each statistic triple is tied to its finite source-unit count, not to its
            // observation count. For example, finiteEffectSourceUnits 0 with a mean of 0.1 throws,
            // and 3 units with minimum 0.2 and maximum 0.1 also throws.
            if (sourceUnits <= 0 || observations <= 0 || finiteEffectSourceUnits < 0
                    || finiteEffectObservations < 0 || finiteRecoverySourceUnits < 0
                    || finiteRecoveryObservations < 0
                    || !validFiniteTriple(finiteEffectSourceUnits, meanEffectFraction,
                    minimumEffectFraction, maximumEffectFraction)
                    || !validFiniteTriple(finiteRecoverySourceUnits, meanRecoveryDeviationFraction,
                    minimumRecoveryDeviationFraction, maximumRecoveryDeviationFraction)) {
                throw new IllegalArgumentException("invalid effect distribution");
            }
            performanceClassifications = sorted(performanceClassifications);
        }
    }

    public record ExactContextKnowledge(
            String contextKey, String targetIdentityKey, String targetKey, String environmentFingerprintHash,
            TargetDescriptor targetDescriptor, EnvironmentDescriptor environmentDescriptor,
            ContextRichness contextRichness, EffectRichness effectRichness, EvidenceSupport support,
            AxisDistributions axes, EvidenceHazards hazards, DirectionSummary direction,
            Map<TickDurationProvenance, EffectDistribution> effectsByProvenance) {
        /**
         * require rejects blank as well as null, so a key made only of spaces fails just like a
         * missing one.
         */
        public ExactContextKnowledge {
            require(contextKey, "contextKey");
            require(targetIdentityKey, "targetIdentityKey");
            require(targetKey, "targetKey");
            require(environmentFingerprintHash, "environmentFingerprintHash");
            if (contextRichness == null || effectRichness == null || support == null
                    || axes == null || hazards == null || direction == null) {
                throw new IllegalArgumentException("incomplete exact-context knowledge");
            }
            // A HASH_ONLY context must have neither descriptor and a DESCRIBED context must have
            // both. MIXED accepts any combination, including one descriptor present and the other
            // null.
            if (contextRichness == ContextRichness.HASH_ONLY
                    && (targetDescriptor != null || environmentDescriptor != null)) {
                throw new IllegalArgumentException("hash-only context cannot invent descriptors");
            }
            if (contextRichness == ContextRichness.DESCRIBED
                    && (targetDescriptor == null || environmentDescriptor == null)) {
                throw new IllegalArgumentException("described context requires descriptors");
            }
            // The sorted helper's bound requires TickDurationProvenance to be Comparable, and
            // entries iterate in its compareTo order.
            effectsByProvenance = sorted(effectsByProvenance);
        }
    }

    public record TargetKnowledge(
            String targetIdentityKey, String targetKey, TargetDescriptor targetDescriptor,
            ContextRichness contextRichness, EffectRichness effectRichness, EvidenceSupport support,
            AxisDistributions axes, EvidenceHazards hazards, DirectionSummary direction,
            Map<TickDurationProvenance, EffectDistribution> effectsByProvenance) {
        public TargetKnowledge {
            require(targetIdentityKey, "targetIdentityKey");
            require(targetKey, "targetKey");
            if (contextRichness == null || effectRichness == null || support == null
                    || axes == null || hazards == null || direction == null) {
                throw new IllegalArgumentException("incomplete target knowledge");
            }
            // At target scope only HASH_ONLY is restricted; unlike exact-context knowledge, a
            // DESCRIBED target may still have a null targetDescriptor.
            if (contextRichness == ContextRichness.HASH_ONLY && targetDescriptor != null) {
                throw new IllegalArgumentException("hash-only target cannot invent descriptor");
            }
            effectsByProvenance = sorted(effectsByProvenance);
        }
    }

    public record GlobalCandidateKnowledge(
            ContextRichness contextRichness, EffectRichness effectRichness, EvidenceSupport support,
            AxisDistributions axes, EvidenceHazards hazards, DirectionSummary direction,
            Map<TickDurationProvenance, EffectDistribution> effectsByProvenance) {
        /**
         * Global knowledge has no identity keys, so only the presence of its parts is checked.
         */
        public GlobalCandidateKnowledge {
            if (contextRichness == null || effectRichness == null || support == null
                    || axes == null || hazards == null || direction == null) {
                throw new IllegalArgumentException("incomplete global candidate knowledge");
            }
            effectsByProvenance = sorted(effectsByProvenance);
        }
    }

    public record CandidateKnowledge(
            String candidateId, Map<String, CandidateDescriptor> describedCandidateVariants,
            Map<String, ExactContextKnowledge> exactContexts, Map<String, TargetKnowledge> targets,
            GlobalCandidateKnowledge global) {
        /**
         * The candidate-id check runs before the maps are copied, and the global check runs after,
         * so a null global throws only once the other inputs have been processed.
         */
        public CandidateKnowledge {
            require(candidateId, "candidateId");
            describedCandidateVariants = sorted(describedCandidateVariants);
            exactContexts = sorted(exactContexts);
            targets = sorted(targets);
            if (global == null) throw new IllegalArgumentException("global knowledge is required");
        }
    }

    /**
     * Passing the field name in lets every record report which key was missing with the same
     * message shape.
     */
    private static void require(String value, String name) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(name + " is required");
    }

    // With no finite units all three statistics must be absent; otherwise all must be finite and ordered.
    private static boolean validFiniteTriple(
            long units, Double mean, Double minimum, Double maximum) {
        // Zero finite units means the statistics must be entirely absent; any non-null value with
        // zero units makes the triple invalid.
        if (units == 0L) return mean == null && minimum == null && maximum == null;
        // The mean is not required to fall between the minimum and maximum; only minimum <=
        // maximum and finiteness are enforced.
        return mean != null && minimum != null && maximum != null
                && Double.isFinite(mean) && Double.isFinite(minimum) && Double.isFinite(maximum)
                && minimum <= maximum;
    }

    /**
     * The copy holds no reference to the source map, so later changes to the source are not seen.
     * With natural ordering, TreeMap throws NullPointerException on a null key, while null values
     * are kept.
     */
    private static <K extends Comparable<? super K>, V> Map<K, V> sorted(Map<K, V> values) {
        var copy = new TreeMap<K, V>();
        if (values != null) copy.putAll(values);
        return Collections.unmodifiableMap(copy);
    }
}
