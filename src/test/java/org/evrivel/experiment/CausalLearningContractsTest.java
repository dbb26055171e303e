/*
 * Covers the contracts between an experiment outcome and a causal learning record. The gate turns
 * a verdict into learning eligibility. The consumer turns a context, an outcome and captured
 * metadata into a record or a rejection. Further checks cover the record codec's round trip, the
 * self-hash checks on descriptors, and parsing of numeric text. context() always builds the same
 * runtime observation for a given experiment id. outcome() always evaluates a safe, improved,
 * passing, valid run with one fixed evidence map. Tests therefore vary only evidence quality,
 * reasons, or the metadata handed to the consumer.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CausalLearningContractsTest {
    /**
     * Only the experiment id differs between contexts, so two contexts differ in identity alone.
     */
    private static ExperimentContext context(String experimentId) {
        return RuntimeFbbPilotContextFactory.create(experimentId, new ExperimentRuntimeObservation(
                1_000L, 5_000L, 7L, 100L, true, "world", "minecraft:overworld", 2L, 1));
    }

    private static ExperimentOutcome outcome(
            ExperimentContext context, EvidenceQuality quality, Set<ExperimentReason> reasons) {
        Map<String, String> evidence = new HashMap<>();
        // The evidence includes a fractional value (50.5) and the text "Infinity". The record and
        // codec must therefore carry non-finite and non-integer values.
        for (String pair : ("evaluation=concordant-improvement,performanceDiagnostic=CONCORDANT_IMPROVEMENT,"
                + "semanticEvidenceAvailable=true,forge.effectFraction=0.12,"
                + "minecraft.recoveryDeviationFraction=Infinity,pre.forge.availability=AVAILABLE,"
                + "pre.forge.count=3,pre.forge.meanNs=50.5,pre.forge.p50Ns=40,pre.forge.p95Ns=60,"
                + "pre.forge.p99Ns=70,pre.forge.maxNs=80,pre.forge.overBudgetFraction=0.25").split(",")) {
            // Each pair is split on '=' and only parts 0 and 1 are kept, so a value that itself
            // contains '=' would be cut short.
            evidence.put(pair.split("=")[0], pair.split("=")[1]);
        }
        return ExperimentOutcome.evaluate(context, SafetyVerdict.SAFE, PerformanceVerdict.IMPROVED,
                SemanticVerdict.PASS, ComparabilityVerdict.VALID, quality, reasons, 1_000L, 2_000L, evidence);
    }

    @Test
    void finishedOutcomeBecomesARecordThatSurvivesTheCodec() {
        ExperimentContext context = context("exp-1");
        ExperimentOutcome outcome = outcome(context, EvidenceQuality.SUFFICIENT, Set.of());
        // The metadata is captured from the gate's own result and the outcome's own effect
        // summary. It agrees with the outcome on every point, so the consumer has no reason to
        // reject.
        CausalOutcomeConsumptionResult result = new CausalOutcomeConsumer().consume(context, outcome,
                CausalEvidenceMetadata.capture(7L, CausalLearningGate.evaluate(outcome), outcome.effectSummary()));

        // The consumer's detail text is the failure message, which shows why a rejection happened.
        assertEquals(CausalOutcomeConsumptionResult.Status.ACCEPTED_RECORD, result.status(), result.detail());
        CausalLearningRecordCodec codec = new CausalLearningRecordCodec();
        // Both the hash and record equality are checked, so a field lost or changed in encoding
        // fails the test.
        CausalLearningRecord decoded = codec.decode(codec.encode(result.record()));
        assertEquals(codec.recordHash(result.record()), codec.recordHash(decoded));
        assertEquals(result.record(), decoded);
    }

    @Test
    void consumerRejectsIdentityEvidenceAndEligibilityMismatches() {
        ExperimentContext context = context("exp-1");
        ExperimentOutcome outcome = outcome(context, EvidenceQuality.SUFFICIENT, Set.of());
        CausalOutcomeConsumer consumer = new CausalOutcomeConsumer();

        // Each call breaks one thing only. The context is exp-2 against an outcome for exp-1, the
        // evidence is cut to one entry, or the eligibility is INELIGIBLE where the gate gives
        // ELIGIBLE for a sufficient ACCEPT run.
        assertRejected(CausalOutcomeConsumptionResult.Status.REJECTED_IDENTITY_MISMATCH,
                consumer.consume(context("exp-2"), outcome, CausalEvidenceMetadata.capture(
                        7L, LearningEligibility.ELIGIBLE, outcome.effectSummary())));
        assertRejected(CausalOutcomeConsumptionResult.Status.REJECTED_EVIDENCE_MISMATCH,
                consumer.consume(context, outcome, CausalEvidenceMetadata.capture(
                        7L, LearningEligibility.ELIGIBLE, Map.of("evaluation", "concordant-improvement"))));
        assertRejected(CausalOutcomeConsumptionResult.Status.REJECTED_ELIGIBILITY_MISMATCH,
                consumer.consume(context, outcome, CausalEvidenceMetadata.capture(
                        7L, LearningEligibility.INELIGIBLE, outcome.effectSummary())));
    }

    private static void assertRejected(
            CausalOutcomeConsumptionResult.Status expected, CausalOutcomeConsumptionResult result) {
        assertEquals(expected, result.status(), result.detail());
        // A rejection never carries a record.
        assertNull(result.record());
    }

    @Test
    void descriptorsRejectAChangedFieldUnderTheOldHash() {
        ExperimentContext context = context("exp-1");
        // capture stores a hash of the fields. Rebuilding with one field changed but the old hash
        // kept must throw. The environment check below does the same with the dimension moved to
        // the_nether.
        CandidateDescriptor c = CandidateDescriptor.capture(context.candidate());
        assertThrows(IllegalArgumentException.class, () -> new CandidateDescriptor(c.schemaVersion(),
                c.candidateId(), c.candidateCanonicalForm(), c.candidateCanonicalHash(),
                c.implementationVersion(), c.actionId(), "doubled", c.variantReference(),
                c.planReference(), c.parameters(), c.ownershipDomain(), c.descriptorHash()));
        EnvironmentDescriptor e = EnvironmentDescriptor.capture(context.environment());
        assertThrows(IllegalArgumentException.class, () -> new EnvironmentDescriptor(e.schemaVersion(),
                e.minecraftVersion(), e.runtimeIdentity(), e.worldIdentity(), e.worldGeneration(),
                "minecraft:the_nether", e.side(), e.threadRole(), e.playerCountBucket(),
                e.entityWorkloadBucket(), e.reloadEpoch(), e.stableAttributes(), e.canonicalForm(),
                e.fingerprintHash()));
    }

    @ParameterizedTest
    @CsvSource(value = {"NULL, UNAVAILABLE", "Infinity, POSITIVE_INFINITY"}, nullValues = "NULL")
    void parseGivesNonFiniteTextItsOwnKind(String text, CausalNumericValue.Kind kind) {
        assertEquals(kind, CausalNumericValue.parse(text).kind());
    }

    @Test
    void parseRejectsBadText() {
        // Text that is neither a number nor a known non-finite word throws.
        assertThrows(IllegalArgumentException.class, () -> CausalNumericValue.parse("fast"));
    }

    @ParameterizedTest
    @CsvSource({
        "SUFFICIENT,,            ACCEPT,       ELIGIBLE",
        "INSUFFICIENT,,          INCONCLUSIVE, INELIGIBLE",
        "SUFFICIENT,APPLY_FAILED, ABORTED,     INELIGIBLE_ABORTED"})
    void gateAdmitsOnlyDecidedRunsAndNamesAbortsApart(EvidenceQuality quality, ExperimentReason reason,
            ExperimentVerdict verdict, LearningEligibility expected) {
        // An empty reason cell in the CSV arrives as null and becomes no reasons. Insufficient
        // evidence gives INCONCLUSIVE and INELIGIBLE. APPLY_FAILED aborts the run even with
        // sufficient evidence, and that run gets its own INELIGIBLE_ABORTED instead of plain
        // INELIGIBLE.
        ExperimentOutcome outcome = outcome(context("exp-1"), quality, reason == null ? Set.of() : Set.of(reason));
        assertEquals(verdict, outcome.verdict());
        assertEquals(expected, CausalLearningGate.evaluate(outcome));
    }
}
