package org.evrivel.experiment;

/** The text is required and stored trimmed; equality is by value. */
public record CandidateId(String value) {
    public CandidateId {
        value = ContractValues.requireText(value, "candidateId");
    }
}
