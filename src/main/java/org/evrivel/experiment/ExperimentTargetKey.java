package org.evrivel.experiment;

/** The text is required and stored trimmed; equality is by value. */
public record ExperimentTargetKey(String value) {
    public ExperimentTargetKey {
        value = ContractValues.requireText(value, "targetKey");
    }
}
