package org.evrivel.experiment;

import java.util.Base64;
import java.util.Objects;

/**
 * The learning record a terminal journal entry still has to hand to the ledger. It carries the
 * record's canonical bytes (Base64) and expected hash, so delivery after a restart needs nothing
 * but the journal.
 */
public record CausalOutboxEntry(
        CausalOutboxStatus status,
        String experimentId,
        String recordHash,
        String canonicalRecordBase64,
        String detail) {
    /**
     * A PENDING entry must carry a record to deliver. Null text becomes "".
     */
    public CausalOutboxEntry {
        Objects.requireNonNull(status, "status");
        experimentId = ContractValues.requireText(experimentId, "experimentId");
        recordHash = recordHash == null ? "" : recordHash;
        canonicalRecordBase64 = canonicalRecordBase64 == null ? "" : canonicalRecordBase64;
        detail = detail == null ? "" : detail;
        if (status == CausalOutboxStatus.PENDING
                && (recordHash.isBlank() || canonicalRecordBase64.isBlank())) {
            throw new IllegalArgumentException("a pending outbox needs a record and its hash");
        }
    }

    public static CausalOutboxEntry pending(
            String experimentId, String recordHash, byte[] canonicalRecord) {
        return new CausalOutboxEntry(
                CausalOutboxStatus.PENDING,
                experimentId,
                recordHash,
                Base64.getEncoder().encodeToString(canonicalRecord),
                "");
    }

    public static CausalOutboxEntry failedInvalid(String experimentId, String detail) {
        return new CausalOutboxEntry(CausalOutboxStatus.FAILED_INVALID, experimentId, "", "", detail);
    }

    /** For phase, restart and corrupt-restart entries: blocks nothing. */
    public static CausalOutboxEntry notRequired(String experimentId) {
        return new CausalOutboxEntry(CausalOutboxStatus.NOT_REQUIRED, experimentId, "", "", "");
    }

    /** The same record with the delivery result; the bytes stay for inspection. */
    public CausalOutboxEntry resolved(CausalOutboxStatus next, String nextDetail) {
        return new CausalOutboxEntry(next, experimentId, recordHash, canonicalRecordBase64, nextDetail);
    }

    /** Throws IllegalArgumentException when the stored text is not Base64. */
    public byte[] canonicalRecord() {
        return Base64.getDecoder().decode(canonicalRecordBase64);
    }
}
