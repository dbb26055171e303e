package org.evrivel.experiment;

/**
 * Decides whether an outcome may teach the learner. It reads the outcome alone and nothing else,
 * so the consumer can recompute it and compare it with a stored value.
 */
public final class CausalLearningGate {
    private CausalLearningGate() {
    }

    /**
     * Only an ACCEPT or REJECT verdict without a learning-invalidating reason is ELIGIBLE. An abort
     * reason gives INELIGIBLE_ABORTED whatever the verdict; everything else is INELIGIBLE.
     */
    public static LearningEligibility evaluate(ExperimentOutcome outcome) {
        if (outcome == null) {
            throw new IllegalArgumentException("outcome is required");
        }
        if (ExperimentVerdictResolver.hasAbortReason(outcome.reasons())) {
            return LearningEligibility.INELIGIBLE_ABORTED;
        }
        boolean decided = outcome.verdict() == ExperimentVerdict.ACCEPT
                || outcome.verdict() == ExperimentVerdict.REJECT;
        if (decided && !ExperimentVerdictResolver.hasLearningInvalidatingReason(outcome.reasons())) {
            return LearningEligibility.ELIGIBLE;
        }
        return LearningEligibility.INELIGIBLE;
    }
}
