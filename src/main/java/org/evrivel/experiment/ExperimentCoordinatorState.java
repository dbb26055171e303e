package org.evrivel.experiment;

/**
 * States of one coordinated run. OBSERVING is the idle state; ABORTED marks a run that a restart
 * cut short, so it is never entered by a transition.
 */
public enum ExperimentCoordinatorState {
    OBSERVING,
    PRE,
    APPLYING,
    STABILIZING,
    EXPERIMENT,
    ROLLING_BACK,
    RECOVERY,
    EVALUATING,
    FINALIZED,
    ABORTED;

    /**
     * Allows exactly the moves the coordinator makes. Returns to OBSERVING are plain assignments
     * and never ask, so every other pair, including a second finalize, is refused.
     */
    public boolean mayTransitionTo(ExperimentCoordinatorState next) {
        if (next == null) {
            return false;
        }
        return switch (this) {
            case OBSERVING -> next == PRE;
            case PRE -> next == APPLYING || next == FINALIZED;
            case APPLYING -> next == STABILIZING || next == FINALIZED;
            case STABILIZING -> next == EXPERIMENT || next == ROLLING_BACK;
            case EXPERIMENT -> next == ROLLING_BACK;
            case ROLLING_BACK -> next == RECOVERY || next == FINALIZED;
            case RECOVERY -> next == EVALUATING || next == FINALIZED;
            case EVALUATING -> next == FINALIZED;
            case FINALIZED, ABORTED -> false;
        };
    }

    public boolean isTerminal() {
        return this == FINALIZED || this == ABORTED;
    }
}
