package org.evrivel.experiment;

/** The overall verdict, always derived by ExperimentVerdictResolver. */
public enum ExperimentVerdict {
    ACCEPT,
    REJECT,
    INCONCLUSIVE,
    ABORTED
}
