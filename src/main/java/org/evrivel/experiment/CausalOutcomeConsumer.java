/*
 * Checks an experiment outcome against its context and closed causal evidence, then builds a
 * version-2 CausalLearningRecord from them. The checks run in a fixed sequence: null inputs,
 * identity fields, candidate canonical hash, evidence integrity, evidence value equality, then
 * recomputed eligibility. The first failing check returns a result with a rejection status, a
 * detail message and a null record. Only after every check passes are the descriptors captured and
 * the record built. An IllegalArgumentException thrown during that step becomes a REJECTED_INVALID
 * result instead of propagating.
 */
package org.evrivel.experiment;

import java.util.Objects;

/** Fail-closed outcome-to-record consumer. It performs no I/O and mutates nothing. */
public final class CausalOutcomeConsumer {
    /**
     * The check sequence decides which status is reported when several problems coexist; for
     * example, an outcome with the wrong experimentId and tampered evidence yields
     * REJECTED_IDENTITY_MISMATCH.
     */
    public CausalOutcomeConsumptionResult consume(
            ExperimentContext context,
            ExperimentOutcome outcome,
            CausalEvidenceMetadata evidence) {
        if (context == null || outcome == null || evidence == null) {
            return rejected(CausalOutcomeConsumptionResult.Status.REJECTED_INVALID, "context, outcome and evidence are required");
        }
        if (!Objects.equals(context.experimentId(), outcome.experimentId())) {
            return rejected(CausalOutcomeConsumptionResult.Status.REJECTED_IDENTITY_MISMATCH, "experimentId mismatch");
        }
        if (!Objects.equals(context.candidate().candidateId(), outcome.candidateId())) {
            return rejected(CausalOutcomeConsumptionResult.Status.REJECTED_IDENTITY_MISMATCH, "candidateId mismatch");
        }
        // The target key and the environment fingerprint share one check, so the detail message
        // does not say which of the two differed.
        if (!Objects.equals(context.target().targetKey(), outcome.targetKey())
                || !Objects.equals(context.environment().fingerprintHash(), outcome.environmentFingerprintHash())) {
            return rejected(CausalOutcomeConsumptionResult.Status.REJECTED_IDENTITY_MISMATCH, "target/environment mismatch");
        }
        CandidateSpec candidate = context.candidate();
        // The candidate id must equal "sha256:" plus the hash of its canonical form; the record
        // stores this same string as candidateCanonicalHash, so both fields match in every
        // accepted record.
        String canonicalHash = "sha256:" + ContractValues.sha256(candidate.canonicalForm());
        if (!canonicalHash.equals(candidate.candidateId().value())) {
            return rejected(CausalOutcomeConsumptionResult.Status.REJECTED_IDENTITY_MISMATCH, "candidate canonical hash mismatch");
        }
        if (!evidence.integrityValid()) {
            return rejected(CausalOutcomeConsumptionResult.Status.REJECTED_EVIDENCE_MISMATCH, "causal evidence hash mismatch");
        }
        // The evidence values must equal the outcome's effect summary under map equality, so an
        // extra, missing or changed entry rejects the outcome.
        if (!evidence.evidenceValues().equals(outcome.effectSummary())) {
            return rejected(CausalOutcomeConsumptionResult.Status.REJECTED_EVIDENCE_MISMATCH, "closed causal evidence differs from outcome evidence");
        }
        // Eligibility is recomputed from the outcome rather than trusted. The record stores the
        // recomputed value, which by this point equals the stored one.
        LearningEligibility recomputed = CausalLearningGate.evaluate(outcome);
        if (evidence.storedEligibility() != recomputed) {
            return rejected(
                    CausalOutcomeConsumptionResult.Status.REJECTED_ELIGIBILITY_MISMATCH,
                    "stored eligibility differs from recomputed eligibility");
        }
        // Only descriptor capture and record construction are guarded; each earlier check returns
        // its own status directly.
        try {
            // The effect summary holds this flag as text; optionalBoolean turns it into a
            // tri-state value or throws.
            Boolean semanticEvidenceAvailable = optionalBoolean(outcome.effectSummary().get("semanticEvidenceAvailable"));
            CandidateDescriptor candidateDescriptor = CandidateDescriptor.capture(candidate);
            TargetDescriptor targetDescriptor = TargetDescriptor.capture(context.target());
            EnvironmentDescriptor environmentDescriptor = EnvironmentDescriptor.capture(context.environment());
            CausalEffectVector effectVector = CausalEffectVector.capture(
                    outcome.effectSummary(), evidence.evidenceHash());
            // The schema version is fixed at 2, so the codec always writes the four nested objects
            // for records built here.
            CausalLearningRecord record = new CausalLearningRecord(
                    2,
                    outcome.experimentId(),
                    outcome.candidateId(),
                    candidate.canonicalForm(),
                    canonicalHash,
                    candidate.implementationVersion(),
                    outcome.targetKey(),
                    context.target().groupKey(),
                    outcome.environmentFingerprintHash(),
                    outcome.verdict(),
                    recomputed,
                    outcome.performanceVerdict(),
                    outcome.safetyVerdict(),
                    outcome.semanticVerdict(),
                    outcome.comparabilityVerdict(),
                    outcome.evidenceQuality(),
                    outcome.reasons(),
                    value(outcome.effectSummary().get("performanceDiagnostic")),
                    value(outcome.effectSummary().get("semanticSource")),
                    semanticEvidenceAvailable,
                    outcome.startedAtEpochMs(),
                    outcome.finishedAtEpochMs(),
                    evidence.serverSessionId(),
                    evidence.evidenceHash(),
                    candidateDescriptor,
                    targetDescriptor,
                    environmentDescriptor,
                    effectVector);
            return new CausalOutcomeConsumptionResult(CausalOutcomeConsumptionResult.Status.ACCEPTED_RECORD, record, "");
        } catch (IllegalArgumentException invalid) {
            // The exception message becomes the result's detail text.
            return rejected(CausalOutcomeConsumptionResult.Status.REJECTED_INVALID, invalid.getMessage());
        }
    }

    /**
     * A missing summary entry becomes an empty string, so the diagnostic and source fields of the
     * record are never null.
     */
    private static String value(String text) { return text == null ? "" : text; }

    /**
     * A null or empty string means unknown and returns null. Only the exact lowercase "true" and
     * "false" are accepted, so "TRUE" throws, and consume reports it as REJECTED_INVALID.
     */
    private static Boolean optionalBoolean(String value) {
        if (value == null || value.isEmpty()) { return null; }
        if ("true".equals(value)) { return Boolean.TRUE; }
        if ("false".equals(value)) { return Boolean.FALSE; }
        throw new IllegalArgumentException("semanticEvidenceAvailable must be true or false");
    }

    /**
     * Every rejected result carries a null record together with its status and detail.
     */
    private static CausalOutcomeConsumptionResult rejected(CausalOutcomeConsumptionResult.Status status, String detail) {
        return new CausalOutcomeConsumptionResult(status, null, detail);
    }
}
