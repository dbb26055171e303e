package org.evrivel.experiment;

/**
 * Limits an experiment must stay inside. The exposure limit must be positive and the three
 * fractions must lie in the unit range.
 */
public record SafetyEnvelope(
        long maximumExposureEvents,
        double maximumTickRegressionFraction,
        double maximumErrorFraction,
        double maximumRecoveryDeviationFraction,
        boolean rollbackOnViolation) {
    public SafetyEnvelope {
        if (maximumExposureEvents <= 0L) {
            throw new IllegalArgumentException("maximumExposureEvents must be positive");
        }
        maximumTickRegressionFraction =
                ContractValues.unit(maximumTickRegressionFraction, "maximumTickRegressionFraction");
        maximumErrorFraction = ContractValues.unit(maximumErrorFraction, "maximumErrorFraction");
        maximumRecoveryDeviationFraction = ContractValues.unit(
                maximumRecoveryDeviationFraction, "maximumRecoveryDeviationFraction");
    }
}
