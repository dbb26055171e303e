package org.evrivel.experiment;

/** The text is required and stored trimmed; equality is by value. */
public record ExperimentId(String value) {
    public ExperimentId {
        value = ContractValues.requireText(value, "experimentId");
    }
}
