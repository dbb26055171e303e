/*
 * Materializes each candidate's lifecycle state by replaying disposition events over a candidate
 * knowledge snapshot, and caches the result in one JSON file tied to the hashes of both inputs.
 * loadOrRebuild reads, hashes and decodes the event log, then tries readStored. On a miss it runs
 * materialize and writes the snapshot together with its hash. Both paths end in ready, which
 * builds a Health with per-state counts, and any failure ends in degraded. The cache file path and
 * the event codec are the only instance state.
 */
package org.evrivel.experiment;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.evrivel.experiment.CandidateLifecycleMaterializedSnapshot.CandidateLifecycle;
import org.evrivel.experiment.CandidateLifecycleMaterializedSnapshot.CandidateState;

/**
 * Materializes candidate lifecycle states from the candidate knowledge and the disposition event
 * log. The result is kept in a file and reused while the hashes of both sources are unchanged.
 */
public final class CandidateLifecycleStore {
    /**
     * Recorded in every snapshot and compared by readStored, so a changed value makes every stored
     * file stale and forces a rebuild.
     */
    public static final String ALGORITHM = "candidate-lifecycle-materialized-v1";
    private static final Gson GSON = new Gson();

    public enum Status { READY, DEGRADED }

    /** snapshot is non-null exactly when ready is true. */
    public record LoadResult(boolean ready, CandidateLifecycleMaterializedSnapshot snapshot, Health health) {
        public LoadResult {
            // Health is required whether or not the result is ready.
            if (health == null || ready != (snapshot != null)) {
                throw new IllegalArgumentException("a snapshot comes with a ready result only");
            }
        }
    }

    public record Health(
            Status status, long eventCount, String eventLogHash, String knowledgeHash,
            long materializedAtEpochMs, String snapshotHash, String algorithm, long candidateCount,
            Map<String, Long> stateCounts, long quarantinedCount, long supersededCount,
            long rejectedEventCount, String source, String detail) {
        public Health {
            // A null map becomes empty; otherwise it is a key-sorted immutable copy, so states
            // read in name order and later changes to the caller's map do not reach the Health.
            stateCounts = stateCounts == null ? Map.of() : Collections.unmodifiableMap(new TreeMap<>(stateCounts));
        }
    }

    /** The file's content: the snapshot and the hash of its JSON form. */
    private record StoredSnapshot(String snapshotHash, CandidateLifecycleMaterializedSnapshot snapshot) {}

    private final Path file;
    private final CandidateDispositionEventCodec codec = new CandidateDispositionEventCodec();

    public CandidateLifecycleStore(Path file) {
        // getFileName is null for a root path, so a bare root is refused here.
        if (file == null || file.getFileName() == null) {
            throw new IllegalArgumentException("lifecycle path must name a file");
        }
        // Resolved to an absolute, normalized path once, at construction, so a later change of
        // working directory does not move the file.
        this.file = file.toAbsolutePath().normalize();
    }

    /**
     * Never throws: knowledge that is not ready, an event log that does not decode or binds one
     * event id to two events, and any I/O failure give a DEGRADED result without a snapshot.
     */
    public LoadResult loadOrRebuild(CandidateKnowledgeStore.LoadResult knowledge, Path eventsPath, long nowEpochMs) {
        // Both start as "" so a degraded result always carries text. Each is filled in as soon as
        // it is known, so a later failure reports the hashes already reached.
        String eventLogHash = "";
        String knowledgeHash = "";
        try {
            if (knowledge == null || !knowledge.ready() || knowledge.snapshot() == null) {
                return degraded(eventLogHash, knowledgeHash, "candidate knowledge is not ready: "
                        + (knowledge == null ? "no result" : knowledge.health().detail()));
            }
            knowledgeHash = knowledge.health().snapshotHash();
            // No file means no events.
            byte[] log = Files.exists(eventsPath) ? Files.readAllBytes(eventsPath) : new byte[0];
            String text = new String(log, StandardCharsets.UTF_8);
            // The hash covers the raw bytes, so any edit to the log, even one that decodes to the
            // same events, gives a new hash and a rebuild.
            eventLogHash = "sha256:" + ContractValues.sha256(text);
            // Decoded before the cache is checked, so a bad line or a conflicting event id
            // degrades the result even when a stored snapshot matches the log hash.
            List<CandidateDispositionEvent> events = decodeEvents(text);

            StoredSnapshot stored = readStored(eventLogHash, knowledgeHash);
            if (stored != null) {
                return ready(stored, "loaded", "stored snapshot matches the event log and knowledge");
            }
            CandidateLifecycleMaterializedSnapshot built =
                    materialize(knowledge.snapshot(), events, eventLogHash, knowledgeHash, nowEpochMs);
            StoredSnapshot fresh = new StoredSnapshot(hash(built), built);
            // The file is written only after a rebuild, so a load that reuses a stored snapshot
            // never rewrites it.
            ExperimentJournalStore.writeDurably(file, GSON.toJson(fresh));
            return ready(fresh, "rebuilt", "materialized from the event log and knowledge");
        } catch (IOException | RuntimeException failure) {
            // An exception without a message is reported by class name, e.g.
            // "NullPointerException".
            String why = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
            return degraded(eventLogHash, knowledgeHash, "candidate lifecycle materialization failed: " + why);
        }
    }

    /**
     * One event a line. An event repeated byte for byte counts once; an event id bound to a second
     * event hash, or a line that does not decode, fails the whole log.
     */
    private List<CandidateDispositionEvent> decodeEvents(String text) {
        Map<String, String> hashes = new HashMap<>();
        List<CandidateDispositionEvent> events = new ArrayList<>();
        int lineNumber = 0;
        // lines() splits on \n, \r and \r\n and yields no empty line after a final terminator, so
        // an empty log gives no events.
        for (String line : text.lines().toList()) {
            lineNumber++;
            CandidateDispositionEvent event;
            try {
                event = codec.decode(line.getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException undecodable) {
                throw new IllegalArgumentException("event line " + lineNumber + " does not decode: "
                        + undecodable.getMessage());
            }
            String eventHash = codec.eventHash(event);
            String previous = hashes.putIfAbsent(event.eventId(), eventHash);
            if (previous == null) {
                events.add(event);
            } else if (!previous.equals(eventHash)) {
                throw new IllegalArgumentException("event id " + event.eventId()
                        + " on line " + lineNumber + " is already bound to a different event");
            }
        }
        return events;
    }

    private static CandidateLifecycleMaterializedSnapshot materialize(
            CandidateKnowledgeSnapshot knowledge, List<CandidateDispositionEvent> events,
            String eventLogHash, String knowledgeHash, long nowEpochMs) {
        // Knowledge candidates are seeded first so they carry their evidence count and hazard
        // flag; the snapshot constructor re-sorts by id.
        Map<String, CandidateLifecycle> candidates = new LinkedHashMap<>();
        knowledge.candidates().values().forEach(candidate ->
                candidates.put(candidate.candidateId(), initial(candidate.candidateId(), candidate.global())));
        for (CandidateDispositionEvent event : events) {
            // Subjects and successors the knowledge lacks get an ACTIVE entry with zero evidence,
            // so the replay's get below never returns null.
            candidates.computeIfAbsent(event.candidateId().value(), id -> initial(id, null));
            if (event.supersedingCandidateId() != null) {
                candidates.computeIfAbsent(event.supersedingCandidateId().value(), id -> initial(id, null));
            }
        }

        // List.sort is stable, so events with the same timestamp keep their order in the log.
        List<CandidateDispositionEvent> ordered = new ArrayList<>(events);
        // Replay follows timestamps, not log order, so a late line with an early timestamp is
        // applied first.
        ordered.sort(Comparator.comparingLong(CandidateDispositionEvent::timestampEpochMs));
        long rejected = 0;
        for (CandidateDispositionEvent event : ordered) {
            CandidateLifecycle current = candidates.get(event.candidateId().value());
            CandidateLifecycle next = switch (event.eventType()) {
                // Each event type accepts only certain source states; any other gives null.
                // Example: QUARANTINE, RELEASE_QUARANTINE, RELEASE_QUARANTINE goes ACTIVE,
                // QUARANTINED, ACTIVE, and the third is rejected.
                case QUARANTINE -> current.state() == CandidateState.ACTIVE
                        ? transition(current, CandidateState.QUARANTINED, event, null) : null;
                case RELEASE_QUARANTINE -> current.state() == CandidateState.QUARANTINED
                        ? transition(current, CandidateState.ACTIVE, event, null) : null;
                // Superseded is final: a superseded candidate accepts no further event.
                case SUPERSEDE -> current.state() != CandidateState.SUPERSEDED
                        ? transition(current, CandidateState.SUPERSEDED, event,
                                event.supersedingCandidateId().value()) : null;
            };
            // A rejected event leaves the state unchanged and is only counted.
            if (next == null) {
                rejected++;
            } else {
                candidates.put(next.candidateId(), next);
            }
        }
        // eventCount is the number of distinct events after de-duplication, not the number of log
        // lines.
        return new CandidateLifecycleMaterializedSnapshot(ALGORITHM, eventLogHash, knowledgeHash,
                nowEpochMs, events.size(), rejected, candidates);
    }

    /**
     * No event has touched the candidate yet, so reason, event id and successor are all null, as
     * CandidateLifecycle requires for ACTIVE without an event.
     */
    private static CandidateLifecycle initial(String id, CandidateKnowledgeSnapshot.GlobalCandidateKnowledge global) {
        return global == null
                ? new CandidateLifecycle(id, CandidateState.ACTIVE, null, null, null, 0L, false)
                : new CandidateLifecycle(id, CandidateState.ACTIVE, null, null, null,
                        global.support().eligibleExperiments(), global.hazards().safetyHazardPresent());
    }

    private static CandidateLifecycle transition(
            CandidateLifecycle current, CandidateState state, CandidateDispositionEvent event, String successor) {
        // Only state, reason, event id and successor change; the evidence count and hazard flag
        // carry over from the current entry.
        return new CandidateLifecycle(current.candidateId(), state, event.reason(), event.eventId(),
                successor, current.eligibleEvidenceCount(), current.safetyHazardPresent());
    }

    /**
     * Returns the stored snapshot when it was built from these exact sources by this algorithm and
     * still hashes to its recorded hash; otherwise null, and the caller rebuilds.
     */
    private StoredSnapshot readStored(String eventLogHash, String knowledgeHash) throws IOException {
        if (!Files.exists(file)) {
            return null;
        }
        // An I/O failure here propagates, and loadOrRebuild degrades. JSON that does not parse
        // returns null, and the snapshot is rebuilt instead.
        String json = Files.readString(file, StandardCharsets.UTF_8);
        StoredSnapshot stored;
        try {
            stored = GSON.fromJson(json, StoredSnapshot.class);
        } catch (RuntimeException unreadable) {
            return null;
        }
        if (stored == null || stored.snapshot() == null) {
            return null;
        }
        CandidateLifecycleMaterializedSnapshot snapshot = stored.snapshot();
        boolean current = ALGORITHM.equals(snapshot.algorithm())
                && eventLogHash.equals(snapshot.eventLogHash())
                && knowledgeHash.equals(snapshot.knowledgeHash());
        // Recomputes the hash from the parsed snapshot, so a file edited without updating its
        // recorded hash is rebuilt rather than used.
        return current && hash(snapshot).equals(stored.snapshotHash()) ? stored : null;
    }

    private static String hash(CandidateLifecycleMaterializedSnapshot snapshot) {
        // Stable because the snapshot's candidates map is sorted by id.
        return "sha256:" + ContractValues.sha256(GSON.toJson(snapshot));
    }

    private static LoadResult ready(StoredSnapshot stored, String source, String detail) {
        CandidateLifecycleMaterializedSnapshot snapshot = stored.snapshot();
        Map<String, Long> counts = new TreeMap<>();
        // Every state starts at 0, so all three keys exist and the QUARANTINED and SUPERSEDED
        // lookups below never unbox a null. Example: three ACTIVE and one SUPERSEDED give
        // {ACTIVE=3, QUARANTINED=0, SUPERSEDED=1}.
        for (CandidateState state : CandidateState.values()) {
            counts.put(state.name(), 0L);
        }
        snapshot.candidates().values().forEach(candidate -> counts.merge(candidate.state().name(), 1L, Long::sum));
        return new LoadResult(true, snapshot, new Health(Status.READY, snapshot.eventCount(),
                snapshot.eventLogHash(), snapshot.knowledgeHash(), snapshot.materializedAtEpochMs(),
                stored.snapshotHash(), ALGORITHM, snapshot.candidates().size(), counts,
                counts.get(CandidateState.QUARANTINED.name()), counts.get(CandidateState.SUPERSEDED.name()),
                snapshot.rejectedEventCount(), source, detail));
    }

    private static LoadResult degraded(String eventLogHash, String knowledgeHash, String detail) {
        // Every figure is zero, the snapshot hash is "" and the source is "failed"; the two input
        // hashes are whatever loadOrRebuild had reached.
        return new LoadResult(false, null, new Health(Status.DEGRADED, 0L, eventLogHash, knowledgeHash,
                0L, "", ALGORITHM, 0L, Map.of(), 0L, 0L, 0L, "failed", detail));
    }
}
