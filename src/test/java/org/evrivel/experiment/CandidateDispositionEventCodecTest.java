/*
 * Checks the disposition event codec: an encoded and decoded event equals the original with the
 * same eventHash, and JSON whose event type and reason break the codec's rules is refused with
 * IllegalArgumentException.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

class CandidateDispositionEventCodecTest {
    private final CandidateDispositionEventCodec codec = new CandidateDispositionEventCodec();

    @Test
    void roundTripKeepsEventHash() {
        // A SUPERSEDE event carrying a successor, cand-b, so the round trip also covers the
        // successor field.
        CandidateDispositionEvent event = new CandidateDispositionEvent(
                CandidateDispositionEvent.SCHEMA_VERSION, "evt-1", new CandidateId("cand-a"),
                CandidateDispositionEvent.EventType.SUPERSEDE, CandidateDispositionEvent.Reason.REPLACED_BY_SUCCESSOR,
                "ledger:exp-1", 1_000L, CandidateDispositionEvent.Source.TEST, new CandidateId("cand-b"));
        CandidateDispositionEvent decoded = codec.decode(codec.encode(event));
        assertEquals(event, decoded);
        assertEquals(codec.eventHash(event), codec.eventHash(decoded));
    }

    @ParameterizedTest
    @ValueSource(strings = {
        // SUPERSEDE without a successor
        "\"eventType\":\"SUPERSEDE\",\"reason\":\"REPLACED_BY_SUCCESSOR\"",
        // a reason that does not fit QUARANTINE
        "\"eventType\":\"QUARANTINE\",\"reason\":\"VERIFIED_FALSE_POSITIVE\""})
    void refusesEventsBreakingTypeRules(String typeAndReason) {
        // Every field but the spliced type and reason is a fixed valid set, with no successor
        // field, so the refusal comes from that pair alone.
        String json = "{\"schemaVersion\":1,\"eventId\":\"evt-1\",\"candidateId\":\"cand-a\"," + typeAndReason
                + ",\"evidenceReference\":\"ledger:exp-1\",\"timestampEpochMs\":1000,\"source\":\"TEST\"}";
        assertThrows(IllegalArgumentException.class, () -> codec.decode(json.getBytes(StandardCharsets.UTF_8)));
    }
}
