/*
 * An immutable record of one disposition decision about a candidate, validated entirely in its
 * compact constructor. No instance can exist with a wrong schema version, a missing field, a
 * misplaced successor or a reason that doesn't fit its event type.
 */
package org.evrivel.experiment;

public record CandidateDispositionEvent(
        int schemaVersion, String eventId, CandidateId candidateId,
        EventType eventType, Reason reason, String evidenceReference,
        long timestampEpochMs, Source source, CandidateId supersedingCandidateId) {
    /**
     * The constructor and the codec both reject any other version.
     */
    public static final int SCHEMA_VERSION = 1;

    public enum EventType { QUARANTINE, RELEASE_QUARANTINE, SUPERSEDE }
    public enum Reason {
        UNSAFE_OBSERVED, SEMANTIC_FAILURE, ROLLBACK_FAILURE, INTEGRITY_CONFLICT,
        VERIFIED_FALSE_POSITIVE, MANUAL_SAFETY_REVIEW, REPLACED_BY_SUCCESSOR
    }
    public enum Source { TEST, MANUAL_REVIEW, ADMINISTRATIVE }

    public CandidateDispositionEvent {
        if (schemaVersion != SCHEMA_VERSION) throw new IllegalArgumentException("unsupported event schema");
        eventId = ContractValues.requireText(eventId, "eventId");
        if (candidateId == null || eventType == null || reason == null || source == null) {
            throw new IllegalArgumentException("event identity, type, reason and source are required");
        }
        evidenceReference = ContractValues.requireText(evidenceReference, "evidenceReference");
        // Zero is accepted; only negative timestamps fail.
        if (timestampEpochMs < 0) throw new IllegalArgumentException("timestamp must be non-negative");
        // A successor is required for SUPERSEDE and forbidden for the other two types.
        boolean supersede = eventType == EventType.SUPERSEDE;
        if (supersede != (supersedingCandidateId != null)) {
            throw new IllegalArgumentException("superseding candidate is required only for SUPERSEDE");
        }
        if (supersede && candidateId.equals(supersedingCandidateId)) {
            throw new IllegalArgumentException("candidate cannot supersede itself");
        }

        // The exhaustive switch fixes which reasons each type allows: QUARANTINE with
        // VERIFIED_FALSE_POSITIVE fails, RELEASE_QUARANTINE with MANUAL_SAFETY_REVIEW passes, and
        // SUPERSEDE accepts only REPLACED_BY_SUCCESSOR.
        boolean valid = switch (eventType) {
            case QUARANTINE -> reason == Reason.UNSAFE_OBSERVED || reason == Reason.SEMANTIC_FAILURE
                    || reason == Reason.ROLLBACK_FAILURE || reason == Reason.INTEGRITY_CONFLICT;
            case RELEASE_QUARANTINE ->
                    reason == Reason.VERIFIED_FALSE_POSITIVE || reason == Reason.MANUAL_SAFETY_REVIEW;
            case SUPERSEDE -> reason == Reason.REPLACED_BY_SUCCESSOR;
        };
        if (!valid) throw new IllegalArgumentException("reason is invalid for event type");
    }
}
