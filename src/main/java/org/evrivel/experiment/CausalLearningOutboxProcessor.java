package org.evrivel.experiment;

import java.io.IOException;
import java.util.Objects;

/**
 * Turns a finished run into an outbox entry inside its terminal journal entry, and later delivers
 * that entry's record to the ledger. Every finished run goes to the ledger, eligible or not; the
 * record's eligibility tells them apart.
 */
public final class CausalLearningOutboxProcessor {
    /** The newest durable journal entry and the outbox status it carries. */
    public record ProcessResult(ExperimentJournalEntry durableEntry, CausalOutboxStatus status) {
        public ProcessResult {
            Objects.requireNonNull(durableEntry, "durableEntry");
            Objects.requireNonNull(status, "status");
        }
    }

    /**
     * The ledger's figures, then whether the last journal entry still has a PENDING outbox (1 or
     * 0), that entry's revision, and its outbox status ("NONE" without an entry).
     */
    public record Health(
            long ledgerRecords,
            long uniqueExperimentIds,
            long duplicatesSuppressed,
            long conflicts,
            long corruptRecords,
            long outboxPending,
            long lastJournalRevision,
            String lastOutboxStatus) {}

    private final ExperimentJournalStore journal;
    private final CausalLearningLedgerStore ledger;
    private final CausalLearningRecordCodec codec = new CausalLearningRecordCodec();

    public CausalLearningOutboxProcessor(
            ExperimentJournalStore journal, CausalLearningLedgerStore ledger) {
        this.journal = Objects.requireNonNull(journal, "journal");
        this.ledger = Objects.requireNonNull(ledger, "ledger");
    }

    /**
     * Performs no I/O. An accepted record becomes PENDING with its canonical bytes and hash; a
     * rejected one, or evidence that cannot be captured, becomes FAILED_INVALID with the reason.
     */
    public CausalOutboxEntry prepare(
            ExperimentContext context, ExperimentOutcome outcome, long serverSessionId) {
        String experimentId = outcome.experimentId().value();
        CausalEvidenceMetadata evidence;
        try {
            evidence = CausalEvidenceMetadata.capture(
                    serverSessionId, CausalLearningGate.evaluate(outcome), outcome.effectSummary());
        } catch (IllegalArgumentException invalid) {
            return CausalOutboxEntry.failedInvalid(experimentId, "evidence: " + invalid.getMessage());
        }
        CausalOutcomeConsumptionResult consumed =
                new CausalOutcomeConsumer().consume(context, outcome, evidence);
        if (consumed.status() != CausalOutcomeConsumptionResult.Status.ACCEPTED_RECORD) {
            return CausalOutboxEntry.failedInvalid(
                    experimentId, consumed.status() + ": " + consumed.detail());
        }
        CausalLearningRecord record = consumed.record();
        return CausalOutboxEntry.pending(
                experimentId, codec.recordHash(record), codec.encode(record));
    }

    /**
     * Delivers a PENDING outbox and commits the result as the entry's next revision. Any other
     * entry is returned as it is. Ledger and journal I/O failures propagate, leaving the journal
     * PENDING for a later attempt.
     */
    public ProcessResult process(ExperimentJournalEntry entry, long epochMs, long monotonicNs)
            throws IOException {
        Objects.requireNonNull(entry, "entry");
        CausalOutboxEntry outbox = entry.causalOutbox();
        if (outbox.status() != CausalOutboxStatus.PENDING) {
            return new ProcessResult(entry, outbox.status());
        }
        CausalLearningRecord record;
        try {
            record = codec.decode(outbox.canonicalRecord());
        } catch (RuntimeException undecodable) {
            // Carried bytes that no longer decode can never be delivered.
            return commit(entry, outbox.resolved(
                    CausalOutboxStatus.FAILED_INVALID,
                    "carried record does not decode: " + undecodable.getMessage()),
                    epochMs, monotonicNs);
        }
        CausalLearningLedgerStore.IngestResult ingested =
                ledger.ingest(record, outbox.recordHash(), epochMs);
        CausalOutboxStatus status = switch (ingested.status()) {
            case COMMITTED, ALREADY_COMMITTED -> CausalOutboxStatus.DELIVERED;
            case CONFLICT -> CausalOutboxStatus.FAILED_CONFLICT;
            case REJECTED_CORRUPT -> CausalOutboxStatus.FAILED_INVALID;
        };
        return commit(entry, outbox.resolved(status, ingested.status() + ": " + ingested.detail()),
                epochMs, monotonicNs);
    }

    public Health health(ExperimentJournalEntry lastEntry, long nowEpochMs) throws IOException {
        CausalLearningLedgerStore.Health figures = ledger.health(nowEpochMs);
        boolean pending = lastEntry != null
                && lastEntry.causalOutbox().status() == CausalOutboxStatus.PENDING;
        return new Health(
                figures.ledgerRecords(),
                figures.uniqueExperimentIds(),
                figures.duplicatesSuppressed(),
                figures.conflicts(),
                figures.corruptRecords(),
                pending ? 1L : 0L,
                lastEntry == null ? 0L : lastEntry.journalRevision(),
                lastEntry == null ? "NONE" : lastEntry.causalOutbox().status().name());
    }

    private ProcessResult commit(
            ExperimentJournalEntry entry, CausalOutboxEntry resolved, long epochMs, long monotonicNs)
            throws IOException {
        ExperimentJournalEntry next = entry.withOutbox(resolved, epochMs, monotonicNs);
        journal.commit(next);
        return new ProcessResult(next, resolved.status());
    }
}
