/*
 * Groups one tick provenance's pre, experiment and recovery summaries with its effect and
 * recovery-deviation fractions; the constructor rejects a null in any part except the
 * classification.
 */
package org.evrivel.experiment;

import org.evrivel.observation.TickDurationProvenance;

/** The three phases and two fractions of one tick source. A null classification becomes "". */
public record CausalProvenanceEffect(
        TickDurationProvenance provenance,
        CausalMeasurementSummary pre,
        CausalMeasurementSummary experiment,
        CausalMeasurementSummary recovery,
        CausalNumericValue effectFraction,
        CausalNumericValue recoveryDeviationFraction,
        String performanceClassification) {
    public CausalProvenanceEffect {
        // A null fraction is rejected; an absent value is expressed as a CausalNumericValue of
        // kind UNAVAILABLE instead.
        if (provenance == null || pre == null || experiment == null || recovery == null
                || effectFraction == null || recoveryDeviationFraction == null) {
            throw new IllegalArgumentException("provenance, phases and fractions are required");
        }
        performanceClassification = performanceClassification == null ? "" : performanceClassification;
    }
}
