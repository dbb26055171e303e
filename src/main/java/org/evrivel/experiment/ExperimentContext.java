package org.evrivel.experiment;

/**
 * Everything fixed before an experiment starts. The creation times come from the runtime
 * observation the context was built from; createdAtEpochMs becomes the outcome's start time and
 * createdAtMonotonicNs the floor of the PRE window.
 */
public record ExperimentContext(
        ExperimentId experimentId,
        ExperimentTargetReference target,
        FrozenDiagnosis diagnosis,
        CandidateSpec candidate,
        EnvironmentFingerprint environment,
        SafetyEnvelope safetyEnvelope,
        ValidityContract validityContract,
        long createdAtEpochMs,
        long createdAtMonotonicNs) {
    public ExperimentContext {
        if (experimentId == null || target == null || diagnosis == null || candidate == null
                || environment == null || safetyEnvelope == null || validityContract == null) {
            throw new IllegalArgumentException("every experiment context part is required");
        }
    }
}
