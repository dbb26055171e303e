package org.evrivel.experiment;

/**
 * Declared in the order ExperimentVerdictResolver lists them: abort reasons, the invalidating
 * reasons, safety and semantic failures, then missing evidence. The journal shows the first reason
 * of an EnumSet, so when several apply the earliest declared one is shown.
 */
public enum ExperimentReason {
    RESTART,
    APPLY_FAILED,
    ROLLBACK_FAILED,
    INVALID_CONTEXT,
    CONFOUNDED,
    TARGET_DISAPPEARED,
    SAMPLING_DEGRADED,
    BASELINE_UNSTABLE,
    WORKLOAD_DRIFT,
    SAFETY_VIOLATION,
    SEMANTIC_FAILURE,
    INSUFFICIENT_EVIDENCE
}
