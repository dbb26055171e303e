package org.evrivel.experiment;

/** Which target, group, thread role and environment a measurement window belongs to. */
public record MeasurementScope(
        ExperimentTargetKey targetKey,
        ExperimentGroupKey groupKey,
        String threadRole,
        String environmentFingerprintHash) {
    public MeasurementScope {
        if (targetKey == null || groupKey == null) {
            throw new IllegalArgumentException("target/group key is required");
        }
        threadRole = ContractValues.requireText(threadRole, "threadRole");
        environmentFingerprintHash =
                ContractValues.requireText(environmentFingerprintHash, "environmentFingerprintHash");
    }
}
