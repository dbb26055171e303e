package org.evrivel.experiment;

/** The text is required and stored trimmed; equality is by value. */
public record ExperimentGroupKey(String value) {
    public ExperimentGroupKey {
        value = ContractValues.requireText(value, "groupKey");
    }
}
