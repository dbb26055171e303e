package org.evrivel.experiment;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lifecycle state of every known candidate, built from one candidate knowledge snapshot and one
 * disposition event log, whose hashes it records.
 */
public record CandidateLifecycleMaterializedSnapshot(
        String algorithm, String eventLogHash, String knowledgeHash, long materializedAtEpochMs,
        long eventCount, long rejectedEventCount, Map<String, CandidateLifecycle> candidates) {

    public enum CandidateState { ACTIVE, QUARANTINED, SUPERSEDED }

    /**
     * reason and eventId are those of the event that set the state; both are null for a candidate
     * no event has changed. The evidence count and hazard flag come from the candidate's global
     * knowledge (0 and false when the knowledge does not know it).
     */
    public record CandidateLifecycle(
            String candidateId, CandidateState state, CandidateDispositionEvent.Reason reason,
            String eventId, String successorCandidateId, long eligibleEvidenceCount,
            boolean safetyHazardPresent) {
        public CandidateLifecycle {
            candidateId = ContractValues.requireText(candidateId, "candidateId");
            if (state == null) throw new IllegalArgumentException("state is required");
            if ((reason == null) != (eventId == null)) {
                throw new IllegalArgumentException("reason and event id are set together");
            }
            if (state != CandidateState.ACTIVE && eventId == null) {
                throw new IllegalArgumentException("only an event can leave ACTIVE");
            }
            // A successor is recorded for SUPERSEDED and for no other state.
            if ((state == CandidateState.SUPERSEDED) != (successorCandidateId != null)) {
                throw new IllegalArgumentException("successor is required only when superseded");
            }
            if (eligibleEvidenceCount < 0) throw new IllegalArgumentException("negative evidence count");
        }
    }

    public CandidateLifecycleMaterializedSnapshot {
        algorithm = ContractValues.requireText(algorithm, "algorithm");
        eventLogHash = ContractValues.requireText(eventLogHash, "eventLogHash");
        if (knowledgeHash == null) throw new IllegalArgumentException("knowledgeHash is required");
        if (materializedAtEpochMs < 0 || eventCount < 0 || rejectedEventCount < 0) {
            throw new IllegalArgumentException("negative time or count");
        }
        if (candidates == null) throw new IllegalArgumentException("candidates are required");
        // Sorted by candidate id, so the JSON form, and with it the snapshot hash, is stable.
        var copy = new TreeMap<String, CandidateLifecycle>();
        candidates.forEach((id, candidate) -> {
            if (candidate == null || !candidate.candidateId().equals(id)) {
                throw new IllegalArgumentException("candidate entry does not match its key");
            }
            copy.put(id, candidate);
        });
        candidates = Collections.unmodifiableMap(copy);
    }
}
