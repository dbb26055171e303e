/*
 * Pairs a consumption status with a learning record and a detail text; the constructor enforces
 * that pairing, so no instance can hold an inconsistent combination.
 */
package org.evrivel.experiment;

/** A record comes only with ACCEPTED_RECORD. A null detail becomes "". */
public record CausalOutcomeConsumptionResult(Status status, CausalLearningRecord record, String detail) {
    public enum Status {
        ACCEPTED_RECORD,
        REJECTED_INVALID,
        REJECTED_IDENTITY_MISMATCH,
        REJECTED_EVIDENCE_MISMATCH,
        REJECTED_ELIGIBILITY_MISMATCH
    }

    public CausalOutcomeConsumptionResult {
        if (status == null) {
            throw new IllegalArgumentException("status is required");
        }
        // Comparing the two booleans with != acts as an exclusive-or, so a rejection that holds a
        // record throws too.
        if ((status == Status.ACCEPTED_RECORD) != (record != null)) {
            throw new IllegalArgumentException("a record is required exactly when accepted");
        }
        detail = detail == null ? "" : detail;
    }
}
