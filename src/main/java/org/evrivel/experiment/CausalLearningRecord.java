/*
 * Validates and normalizes one finished experiment's learning record in its compact constructor.
 * Identities, required text and every verdict axis must be present, reasons are copied into an
 * unmodifiable EnumSet, and optional strings become "". The schema version decides whether the
 * four descriptor fields must all be set or all be null.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Immutable learning record of one finished experiment, so that equal records encode to identical
 * bytes. Version 1 carries no descriptors; version 2 carries all four.
 */
public record CausalLearningRecord(
        int schemaVersion,
        ExperimentId experimentId,
        CandidateId candidateId,
        String candidateCanonicalForm,
        String candidateCanonicalHash,
        String implementationVersion,
        ExperimentTargetKey targetKey,
        ExperimentGroupKey groupKey,
        String environmentFingerprintHash,
        ExperimentVerdict experimentVerdict,
        LearningEligibility learningEligibility,
        PerformanceVerdict performanceVerdict,
        SafetyVerdict safetyVerdict,
        SemanticVerdict semanticVerdict,
        ComparabilityVerdict comparabilityVerdict,
        EvidenceQuality evidenceQuality,
        Set<ExperimentReason> experimentReasons,
        String performanceDiagnostic,
        String semanticSource,
        Boolean semanticEvidenceAvailable,
        long startedAtEpochMs,
        long finishedAtEpochMs,
        long serverSessionId,
        String evidenceHash,
        CandidateDescriptor candidateDescriptor,
        TargetDescriptor targetDescriptor,
        EnvironmentDescriptor environmentDescriptor,
        CausalEffectVector effectVector) {
    /**
     * The diagnostic and semantic source may be "" (null becomes ""), and semanticEvidenceAvailable
     * may be null for unknown. The reasons are copied, so later changes to the caller's set do not
     * reach the record.
     */
    public CausalLearningRecord {
        // Checked first, so an unknown version fails before any other field is examined.
        if (schemaVersion != 1 && schemaVersion != 2) {
            throw new IllegalArgumentException("unsupported record schema");
        }
        if (experimentId == null || candidateId == null || targetKey == null || groupKey == null) {
            throw new IllegalArgumentException("experiment, candidate, target and group identity are required");
        }
        candidateCanonicalForm = ContractValues.requireText(candidateCanonicalForm, "candidateCanonicalForm");
        candidateCanonicalHash = ContractValues.requireText(candidateCanonicalHash, "candidateCanonicalHash");
        implementationVersion = ContractValues.requireText(implementationVersion, "implementationVersion");
        environmentFingerprintHash =
                ContractValues.requireText(environmentFingerprintHash, "environmentFingerprintHash");
        if (experimentVerdict == null || learningEligibility == null || performanceVerdict == null
                || safetyVerdict == null || semanticVerdict == null || comparabilityVerdict == null
                || evidenceQuality == null) {
            throw new IllegalArgumentException("every verdict axis and the eligibility are required");
        }
        // The copy is an EnumSet, which iterates in enum declaration order, so equal reason sets
        // read in the same order whatever set the caller passed.
        if (experimentReasons == null) {
            throw new IllegalArgumentException("experimentReasons is required");
        }
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so empty input takes
        // the noneOf branch.
        experimentReasons = Collections.unmodifiableSet(experimentReasons.isEmpty()
                ? EnumSet.noneOf(ExperimentReason.class)
                : EnumSet.copyOf(experimentReasons));
        // Unlike evidenceHash below, these two may stay empty.
        performanceDiagnostic = performanceDiagnostic == null ? "" : performanceDiagnostic;
        semanticSource = semanticSource == null ? "" : semanticSource;
        evidenceHash = ContractValues.requireText(evidenceHash, "evidenceHash");
        // Example: version 2 with effectVector null fails because not all are set. Version 1 with
        // only targetDescriptor set fails because one is set. Version 1 with all four null passes.
        boolean anyDescriptor = candidateDescriptor != null || targetDescriptor != null
                || environmentDescriptor != null || effectVector != null;
        boolean allDescriptors = candidateDescriptor != null && targetDescriptor != null
                && environmentDescriptor != null && effectVector != null;
        if (schemaVersion == 2 ? !allDescriptors : anyDescriptor) {
            throw new IllegalArgumentException(
                    "version 2 requires all four descriptors and version 1 carries none");
        }
    }
}
