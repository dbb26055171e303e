/*
 * Checks that CandidateLifecycleStore combines one candidate-knowledge snapshot with a log of
 * disposition events into a state per candidate, writes that state, and returns the same snapshot
 * when it loads again. Each test uses the shared codec to write JSON lines to events.jsonl, then
 * calls load(). load() builds a fresh store on candidate-lifecycle.json and rebuilds from fixed
 * knowledge at time 1000. The store file stays in the temporary directory, so a second load()
 * reports "loaded" instead of "rebuilt". The other tests cover a release that is counted as
 * rejected, and a bad log that degrades the result and leaves no snapshot.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.evrivel.experiment.CandidateDispositionEvent.EventType;
import org.evrivel.experiment.CandidateDispositionEvent.Reason;
import org.evrivel.experiment.CandidateKnowledgeSnapshot.*;
import org.evrivel.experiment.CandidateLifecycleMaterializedSnapshot.CandidateState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CandidateLifecycleStoreTest {
    @TempDir Path dir;
    /**
     * Lines are encoded with the same codec the store decodes with, so a test fails only on
     * lifecycle logic and never on format.
     */
    private final CandidateDispositionEventCodec codec = new CandidateDispositionEventCodec();

    @Test
    void materializesStatesFromKnowledgeAndEventsThenLoadsThemBack() throws IOException {
        // Written out of timestamp order, with the quarantine repeated byte for byte.
        String quarantine = line("e1", "cand-a", EventType.QUARANTINE, Reason.UNSAFE_OBSERVED, 10, null);
        // The file lists the release at time 20 before the quarantine at time 10. cand-a ends
        // ACTIVE under e2, which shows events are applied in timestamp order and not file order.
        // The two identical quarantine lines count once, so three events remain: e1, e2 and e3.
        writeEvents(line("e2", "cand-a", EventType.RELEASE_QUARANTINE, Reason.VERIFIED_FALSE_POSITIVE, 20, null),
                quarantine, quarantine,
                line("e3", "cand-b", EventType.SUPERSEDE, Reason.REPLACED_BY_SUCCESSOR, 30, "cand-c"));

        CandidateLifecycleStore.LoadResult built = load();

        assertTrue(built.ready());
        CandidateLifecycleStore.Health health = built.health();
        assertEquals("rebuilt", health.source());
        assertEquals(3, health.eventCount());
        // The three candidates are cand-a, cand-b and cand-c. The successor cand-c is the only
        // other id in play, so it must be the second ACTIVE one.
        assertEquals(3, health.candidateCount());
        assertEquals(Map.of("ACTIVE", 2L, "QUARANTINED", 0L, "SUPERSEDED", 1L), health.stateCounts());
        assertEquals(1, health.supersededCount());
        assertEquals(0, health.rejectedEventCount());
        var a = built.snapshot().candidates().get("cand-a");
        assertEquals(CandidateState.ACTIVE, a.state());
        assertEquals("e2", a.eventId());
        assertEquals(Reason.VERIFIED_FALSE_POSITIVE, a.reason());
        // Evidence count and hazard come from the knowledge fixture. No event carries them.
        assertEquals(2, a.eligibleEvidenceCount());
        assertTrue(a.safetyHazardPresent());
        var b = built.snapshot().candidates().get("cand-b");
        assertEquals(CandidateState.SUPERSEDED, b.state());
        assertEquals("cand-c", b.successorCandidateId());

        // The second store reads the file the first one wrote. Its hash and snapshot must equal
        // the rebuilt ones.
        CandidateLifecycleStore.LoadResult again = load();
        assertEquals("loaded", again.health().source());
        assertEquals(health.snapshotHash(), again.health().snapshotHash());
        assertEquals(built.snapshot(), again.snapshot());
    }

    @Test
    void releaseOfAnActiveCandidateIsRejected() throws IOException {
        // cand-a has no earlier quarantine, so the release has nothing to undo.
        writeEvents(line("e1", "cand-a", EventType.RELEASE_QUARANTINE, Reason.MANUAL_SAFETY_REVIEW, 10, null));

        CandidateLifecycleStore.LoadResult result = load();

        assertTrue(result.ready());
        assertEquals(1, result.health().rejectedEventCount());
        assertEquals(CandidateState.ACTIVE, result.snapshot().candidates().get("cand-a").state());
        // A null event id shows the rejected event left no trace on the candidate, which keeps its
        // default state.
        assertNull(result.snapshot().candidates().get("cand-a").eventId());
    }

    @ParameterizedTest
    @ValueSource(strings = {"conflicting-id", "undecodable"})
    void badEventLogIsDegraded(String fault) throws IOException {
        String first = line("e1", "cand-a", EventType.QUARANTINE, Reason.UNSAFE_OBSERVED, 10, null);
        // Two faults: e1 repeated with timestamp 11 instead of 10, which is the same id with
        // different content and not a byte-identical repeat, or a line that cannot be decoded.
        // Either one degrades the whole load.
        writeEvents(first, fault.equals("undecodable") ? "{not an event"
                : line("e1", "cand-a", EventType.QUARANTINE, Reason.UNSAFE_OBSERVED, 11, null));

        CandidateLifecycleStore.LoadResult result = load();

        assertFalse(result.ready());
        assertNull(result.snapshot());
        assertEquals(CandidateLifecycleStore.Status.DEGRADED, result.health().status());
    }

    private CandidateLifecycleStore.LoadResult load() {
        // A new store is built on each call, so state can pass between loads only through the
        // file.
        return new CandidateLifecycleStore(dir.resolve("candidate-lifecycle.json"))
                .loadOrRebuild(knowledge(), dir.resolve("events.jsonl"), 1_000L);
    }

    /** Knowledge of one candidate, cand-a: two eligible experiments, one of them unsafe. */
    private static CandidateKnowledgeStore.LoadResult knowledge() {
        var global = new GlobalCandidateKnowledge(ContextRichness.HASH_ONLY, EffectRichness.AXES_ONLY,
                new EvidenceSupport(2, 2, 1, 1, 1, 0, 0, 1, 1, 1),
                new AxisDistributions(null, null, null, null, null),
                new EvidenceHazards(1, 0, 0, 0, null),
                new DirectionSummary(1, 1, 1, 1, 0, 0D, false, false), null);
        var snapshot = new CandidateKnowledgeSnapshot(
                Map.of("cand-a", new CandidateKnowledge("cand-a", null, null, null, global)));
        // The knowledge result is ready and READY, so the lifecycle store is given usable input.
        return new CandidateKnowledgeStore.LoadResult(true, snapshot, new CandidateKnowledgeStore.Health(
                CandidateKnowledgeStore.Status.READY, 2L, 1L, "sha256:ledger", 500L, "sha256:knowledge",
                "candidate-knowledge-core-v1", "rebuilt", "ready"));
    }

    private String line(String id, String candidate, EventType type, Reason reason, long at, String successor) {
        // The actor "review-1", the MANUAL_REVIEW source and the current schema version are fixed.
        // A successor id is set only when one is given. The codec's bytes are returned as UTF-8
        // text.
        return new String(codec.encode(new CandidateDispositionEvent(CandidateDispositionEvent.SCHEMA_VERSION,
                id, new CandidateId(candidate), type, reason, "review-1", at,
                CandidateDispositionEvent.Source.MANUAL_REVIEW,
                successor == null ? null : new CandidateId(successor))), StandardCharsets.UTF_8);
    }

    private void writeEvents(String... lines) throws IOException {
        // The whole log is rewritten each time, with each string ending in a line separator.
        Files.write(dir.resolve("events.jsonl"), List.of(lines), StandardCharsets.UTF_8);
    }
}
