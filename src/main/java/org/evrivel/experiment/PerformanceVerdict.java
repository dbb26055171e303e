/*
 * Outcomes PilotPerformanceEvaluator can assign to one experiment window triplet.
 */
package org.evrivel.experiment;

public enum PerformanceVerdict {
    IMPROVED,
    REGRESSED,
    NO_EFFECT,
    INCONCLUSIVE
}
