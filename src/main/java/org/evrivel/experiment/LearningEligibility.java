package org.evrivel.experiment;

/** Produced only by CausalLearningGate. Aborted runs are kept apart from other ineligible ones. */
public enum LearningEligibility {
    ELIGIBLE,
    INELIGIBLE_ABORTED,
    INELIGIBLE
}
