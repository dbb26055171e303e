package org.evrivel.experiment;

import java.util.Map;
import java.util.Objects;

/**
 * One durable line of a run's history. Phase entries carry no verdict, eligibility or evidence;
 * terminal entries carry all three. Every entry carries an outbox, NOT_REQUIRED when there is
 * nothing to deliver.
 */
public record ExperimentJournalEntry(
        long journalRevision,
        String experimentId,
        ExperimentCoordinatorState state,
        long epochMs,
        long monotonicNs,
        long laneEpoch,
        boolean physicalApplyConfirmed,
        boolean capturedAo2FbbPack,
        boolean capturedVarintFastEnabled,
        int varintFastCap,
        String reason,
        ExperimentVerdict verdict,
        LearningEligibility learningEligibility,
        Map<String, String> effectSummary,
        CausalOutboxEntry causalOutbox) {
    /**
     * Revisions start at 1. Verdict and eligibility may be null on phase entries only. The effect
     * summary is kept as an immutable sorted copy.
     */
    public ExperimentJournalEntry {
        if (journalRevision < 1L) {
            throw new IllegalArgumentException("journalRevision must be positive");
        }
        experimentId = ContractValues.requireText(experimentId, "experimentId");
        Objects.requireNonNull(state, "state");
        if (epochMs < 0L || monotonicNs < 0L || laneEpoch < 0L) {
            throw new IllegalArgumentException("stamps and lane epoch must be non-negative");
        }
        reason = reason == null ? "" : reason;
        effectSummary = ContractValues.immutableSorted(
                effectSummary == null ? Map.of() : effectSummary, "effectSummary");
        Objects.requireNonNull(causalOutbox, "causalOutbox");
        if (state.isTerminal() && (verdict == null || learningEligibility == null)) {
            throw new IllegalArgumentException("a terminal entry needs a verdict and eligibility");
        }
    }

    public static ExperimentJournalEntry phase(
            long journalRevision,
            String experimentId,
            ExperimentCoordinatorState state,
            long epochMs,
            long monotonicNs,
            long laneEpoch,
            boolean physicalApplyConfirmed,
            boolean capturedAo2FbbPack,
            boolean capturedVarintFastEnabled,
            int capturedVarintFastCap) {
        if (state == null || state.isTerminal()) {
            throw new IllegalArgumentException("a phase entry needs a non-terminal state");
        }
        return new ExperimentJournalEntry(
                journalRevision, experimentId, state, epochMs, monotonicNs, laneEpoch,
                physicalApplyConfirmed, capturedAo2FbbPack, capturedVarintFastEnabled,
                capturedVarintFastCap, "", null, null, Map.of(),
                CausalOutboxEntry.notRequired(experimentId));
    }

    /**
     * Finish leaves the pilot neutral, so both flags are recorded false; the cap is the one read
     * at finish.
     */
    public static ExperimentJournalEntry finalized(
            long journalRevision,
            String experimentId,
            long epochMs,
            long monotonicNs,
            int varintFastCap,
            String reason,
            ExperimentVerdict verdict,
            LearningEligibility learningEligibility,
            Map<String, String> effectSummary,
            CausalOutboxEntry causalOutbox) {
        return new ExperimentJournalEntry(
                journalRevision, experimentId, ExperimentCoordinatorState.FINALIZED, epochMs,
                monotonicNs, 0L, false, false, false, varintFastCap, reason, verdict,
                learningEligibility, effectSummary, causalOutbox);
    }

    /** Replaces a journal that could not be read: aborted, no learning, nothing to deliver. */
    public static ExperimentJournalEntry corruptRestart(
            long journalRevision,
            String experimentId,
            long epochMs,
            long monotonicNs,
            int varintFastCap) {
        return new ExperimentJournalEntry(
                journalRevision, experimentId, ExperimentCoordinatorState.ABORTED, epochMs,
                monotonicNs, 0L, false, false, false, varintFastCap,
                ExperimentReason.RESTART.name(), ExperimentVerdict.ABORTED,
                LearningEligibility.INELIGIBLE_ABORTED, Map.of(),
                CausalOutboxEntry.notRequired(experimentId));
    }

    /**
     * The next revision of a run the previous process left mid-phase. It keeps the id, lane epoch
     * and captured vector, and ends as ABORTED with reason RESTART and nothing to deliver.
     */
    public ExperimentJournalEntry abortedRestart(long nowEpochMs, long nowMonotonicNs) {
        return new ExperimentJournalEntry(
                journalRevision + 1L, experimentId, ExperimentCoordinatorState.ABORTED, nowEpochMs,
                nowMonotonicNs, laneEpoch, physicalApplyConfirmed, capturedAo2FbbPack,
                capturedVarintFastEnabled, varintFastCap, ExperimentReason.RESTART.name(),
                ExperimentVerdict.ABORTED, LearningEligibility.INELIGIBLE_ABORTED, Map.of(),
                CausalOutboxEntry.notRequired(experimentId));
    }

    /** The next revision with a new outbox state and stamps; everything else is kept. */
    public ExperimentJournalEntry withOutbox(
            CausalOutboxEntry outbox, long nowEpochMs, long nowMonotonicNs) {
        return new ExperimentJournalEntry(
                journalRevision + 1L, experimentId, state, nowEpochMs, nowMonotonicNs, laneEpoch,
                physicalApplyConfirmed, capturedAo2FbbPack, capturedVarintFastEnabled,
                varintFastCap, reason, verdict, learningEligibility, effectSummary, outbox);
    }
}
