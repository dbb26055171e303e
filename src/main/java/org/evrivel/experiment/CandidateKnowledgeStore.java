/*
 * Turns the committed lines of the causal learning ledger into a per-candidate knowledge snapshot
 * and caches it as one JSON file. loadOrRebuild reads the ledger only up to its last newline,
 * decodes each line with the ledger store's own check, rejects a repeated experiment id and hashes
 * the committed text. An empty ledger gives an empty ready snapshot. Otherwise the stored file is
 * served when its schema, algorithm, ledger hash and recomputed snapshot hash all match; if not,
 * materialize groups the records by candidate, exact context, target and overall, and the result
 * is written durably. Any failure yields a DEGRADED result without a snapshot.
 */
package org.evrivel.experiment;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import org.evrivel.observation.TickDurationProvenance;

/**
 * Materializes {@link CandidateKnowledgeSnapshot} from the committed lines of the causal learning
 * ledger and keeps it in one JSON file beside the ledger. The ledger stays the only source of
 * truth: the file is reused only while it was built from a ledger with the same content hash.
 */
public final class CandidateKnowledgeStore {
    /**
     * ready() always reports READY; DEGRADED comes only from the failure branch of loadOrRebuild.
     */
    public enum Status { READY, DEGRADED }

    /** The snapshot is null unless the result is ready. */
    public record LoadResult(boolean ready, CandidateKnowledgeSnapshot snapshot, Health health) {}

    /** Source is "rebuilt", "loaded", "empty-ledger" or "failed" ("not-initialized" before the first load). */
    public record Health(Status status, long ledgerRecordCount, long candidateCount, String ledgerHash,
            long materializedAtEpochMs, String snapshotHash, String algorithm, String source,
            String detail) {}

    /**
     * Written into the file and compared by staleness, so renaming it makes every stored snapshot
     * stale and forces a rebuild on the next load.
     */
    public static final String ALGORITHM = "candidate-knowledge-core-v1";
    /**
     * Checked together with ALGORITHM: a file with any other schema version is rebuilt rather than
     * read as current.
     */
    private static final int FILE_SCHEMA_VERSION = 1;
    /** Direction bits of a unit or an exact context. */
    private static final int POSITIVE = 1;
    /**
     * A separate bit from POSITIVE, so OR-ing both gives 3, which marks a conflicted unit or
     * context. A value of 0 means eligible evidence that was neither ACCEPT nor REJECT.
     */
    private static final int NEGATIVE = 2;

    /** What the knowledge file holds: the snapshot and the ledger it was built from. */
    private record StoredSnapshot(int schemaVersion, String algorithm, String ledgerHash,
            long ledgerRecordCount, long materializedAtEpochMs, String snapshotHash,
            CandidateKnowledgeSnapshot snapshot) {}

    /** Committed ledger records in file order, the hash of the committed text and the torn tail length. */
    private record Ledger(List<CausalLearningRecord> records, String hash, long uncommittedBytes) {}

    /**
     * Made absolute and normalized in the constructor.
     */
    private final Path file;
    /**
     * Serializes both the stored file and the text that snapshotHash hashes, so the hash written
     * and the hash rechecked come from the same serialization.
     */
    private final Gson gson = new Gson();
    /**
     * Handed to the ledger store's line decoder, so lines are checked exactly as the ledger itself
     * checks them.
     */
    private final CausalLearningRecordCodec codec = new CausalLearningRecordCodec();

    public CandidateKnowledgeStore(Path file) {
        // A root path has no file name, so it is refused: the knowledge cache must be a single
        // file.
        if (file == null || file.getFileName() == null) {
            throw new IllegalArgumentException("knowledge path must name a file");
        }
        this.file = file.toAbsolutePath().normalize();
    }

    /**
     * Never throws. Any failure, a single unreadable ledger line included, gives a DEGRADED result
     * without a snapshot, so no partial knowledge is ever served.
     */
    public synchronized LoadResult loadOrRebuild(Path ledgerPath, long nowEpochMs) {
        // Declared outside the try so a failure after the ledger was read still reports its hash
        // in the DEGRADED health. It stays "" when reading the ledger itself fails.
        String ledgerHash = "";
        try {
            if (ledgerPath == null) {
                throw new IllegalArgumentException("ledger path is required");
            }
            Ledger ledger = readLedger(ledgerPath);
            ledgerHash = ledger.hash();
            // For example, 17 torn bytes add "; ignored 17 uncommitted tail bytes" to the detail
            // of whichever ready result follows.
            String tail = ledger.uncommittedBytes() == 0L ? ""
                    : "; ignored " + ledger.uncommittedBytes() + " uncommitted tail bytes";
            // No records means the knowledge file is neither read nor written. The snapshot is an
            // empty map, and its materialization time is now.
            if (ledger.records().isEmpty()) {
                CandidateKnowledgeSnapshot empty = new CandidateKnowledgeSnapshot(Map.of());
                return ready(empty, 0L, ledgerHash, nowEpochMs, snapshotHash(empty), "empty-ledger",
                        "ledger holds no committed records" + tail);
            }
            String why;
            // Problems with the stored file only lead to a rebuild. Problems with the ledger were
            // already raised above and go to the outer catch.
            try {
                StoredSnapshot stored = readStored();
                why = stored == null ? "no stored snapshot" : staleness(stored, ledgerHash);
                // A served file keeps its own record count and materialization time rather than
                // taking nowEpochMs.
                if (why == null) {
                    return ready(stored.snapshot(), stored.ledgerRecordCount(), ledgerHash,
                            stored.materializedAtEpochMs(), stored.snapshotHash(), "loaded",
                            "snapshot matches the ledger" + tail);
                }
            } catch (IOException | RuntimeException unreadable) {
                // Malformed JSON from Gson raises a RuntimeException and lands here, so a damaged
                // file is rebuilt instead of failing the load.
                why = "snapshot file unreadable: " + unreadable.getMessage();
            }
            // A rebuild always covers every committed record; nothing is merged incrementally into
            // the old file.
            CandidateKnowledgeSnapshot snapshot = materialize(ledger.records());
            String hash = snapshotHash(snapshot);
            long count = ledger.records().size();
            // Written before the result is returned. A write failure throws to the outer catch, so
            // the caller gets DEGRADED even though a snapshot was built.
            ExperimentJournalStore.writeDurably(file, gson.toJson(new StoredSnapshot(
                    FILE_SCHEMA_VERSION, ALGORITHM, ledgerHash, count, nowEpochMs, hash, snapshot)));
            return ready(snapshot, count, ledgerHash, nowEpochMs, hash, "rebuilt",
                    "rebuilt from " + count + " ledger records (" + why + ")" + tail);
        } catch (IOException | RuntimeException failure) {
            // Counts and the materialization time are zero and the snapshot hash is "". The detail
            // names the exception class and its message.
            return new LoadResult(false, null, new Health(Status.DEGRADED, 0L, 0L, ledgerHash, 0L, "",
                    ALGORITHM, "failed", failure.getClass().getSimpleName() + ": " + failure.getMessage()));
        }
    }

    private static LoadResult ready(CandidateKnowledgeSnapshot snapshot, long ledgerRecordCount,
            String ledgerHash, long materializedAtEpochMs, String snapshotHash, String source, String detail) {
        // candidateCount is the number of candidate entries in the snapshot, not the number of
        // ledger records.
        return new LoadResult(true, snapshot, new Health(Status.READY, ledgerRecordCount,
                snapshot.candidates().size(), ledgerHash, materializedAtEpochMs, snapshotHash,
                ALGORITHM, source, detail));
    }

    /** Returns null when the stored snapshot can be served, otherwise why it cannot. */
    private String staleness(StoredSnapshot stored, String ledgerHash) {
        // The checks run in order: format, then source ledger, then integrity. The first that
        // fails becomes the reason shown in the rebuild detail.
        if (stored.schemaVersion() != FILE_SCHEMA_VERSION || !ALGORITHM.equals(stored.algorithm())) {
            return "snapshot written by another algorithm";
        }
        // A file without a ledger hash never equals the current one, so it is treated as built
        // from another ledger.
        if (!ledgerHash.equals(stored.ledgerHash())) {
            return "snapshot built from another ledger";
        }
        // The hash is recomputed from the parsed snapshot, so an edited or damaged file is rebuilt.
        if (stored.snapshot() == null || !snapshotHash(stored.snapshot()).equals(stored.snapshotHash())) {
            return "snapshot hash mismatch";
        }
        // Null is returned only when all three checks pass.
        return null;
    }

    private StoredSnapshot readStored() throws IOException {
        // A missing file is not an error; it gives the reason "no stored snapshot".
        if (!Files.exists(file)) {
            return null;
        }
        return gson.fromJson(Files.readString(file, StandardCharsets.UTF_8), StoredSnapshot.class);
    }

    private String snapshotHash(CandidateKnowledgeSnapshot snapshot) {
        // Every map in the snapshot is sorted, so equal snapshots serialize to equal text.
        return "sha256:" + ContractValues.sha256(gson.toJson(snapshot));
    }

    /**
     * Reads the lines the ledger store commits: the newline is the commit marker, so bytes after
     * the last newline are a torn append and are left out, as the ledger itself would quarantine
     * them. Each line goes through the ledger store's own check on load. A missing file is an
     * empty ledger.
     */
    private Ledger readLedger(Path ledgerPath) throws IOException {
        // A missing ledger reads as zero bytes: committed stays 0, the text is empty, and the
        // caller takes the empty-ledger path.
        byte[] bytes = Files.exists(ledgerPath) ? Files.readAllBytes(ledgerPath) : new byte[0];
        int committed = 0;
        // Scans back to the last newline; committed is the index just after it. Example: the bytes
        // "a\nb" have a newline at index 1, so committed is 2 and 1 tail byte is ignored.
        for (int i = bytes.length - 1; i >= 0; i--) {
            if (bytes[i] == '\n') {
                committed = i + 1;
                break;
            }
        }
        // Only the committed prefix is decoded and hashed, so a torn tail does not change the
        // ledger hash and does not invalidate a stored snapshot.
        String text = new String(bytes, 0, committed, StandardCharsets.UTF_8);
        List<CausalLearningRecord> records = new ArrayList<>();
        Set<String> experimentIds = new HashSet<>();
        // The limit of -1 keeps the empty string after the final newline. That string, like any
        // blank line, is skipped below.
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isEmpty()) {
                continue;
            }
            CausalLearningRecord record;
            try {
                // The line is decoded without its newline, through the same check the ledger store
                // uses on load.
                record = CausalLearningLedgerStore.decodeDurableLine(
                        lines[i].getBytes(StandardCharsets.UTF_8), codec).record();
            } catch (RuntimeException unreadable) {
                // Line numbers are 1-based and count blank lines too. One bad line fails the whole
                // load, so a partial ledger is never summarized.
                throw new IllegalArgumentException(
                        "ledger line " + (i + 1) + " is unreadable: " + unreadable.getMessage(), unreadable);
            }
            // Each experiment may appear only once; a second line with the same id fails the load
            // rather than being counted twice.
            if (!experimentIds.add(record.experimentId().value())) {
                throw new IllegalArgumentException("ledger line " + (i + 1) + " repeats experiment "
                        + record.experimentId().value());
            }
            records.add(record);
        }
        // The hash covers the committed text exactly, byte for byte after UTF-8 decoding, not the
        // parsed records.
        return new Ledger(List.copyOf(records), "sha256:" + ContractValues.sha256(text),
                bytes.length - committed);
    }

    // ---- materialization -------------------------------------------------------------------

    private static CandidateKnowledgeSnapshot materialize(List<CausalLearningRecord> records) {
        // Grouping keeps ledger order inside each group. The TreeMap then orders candidates by id,
        // which keeps the serialized snapshot, and so its hash, stable.
        Map<String, List<CausalLearningRecord>> byCandidate = group(records, r -> r.candidateId().value());
        Map<String, CandidateKnowledgeSnapshot.CandidateKnowledge> candidates = new TreeMap<>();
        byCandidate.forEach((candidateId, own) -> candidates.put(candidateId, candidate(candidateId, own)));
        return new CandidateKnowledgeSnapshot(candidates);
    }

    private static CandidateKnowledgeSnapshot.CandidateKnowledge candidate(
            String candidateId, List<CausalLearningRecord> records) {
        // Keyed by descriptor hash, which covers every descriptor field, so a repeated descriptor
        // collapses into one variant. Records without a descriptor add none.
        Map<String, CandidateDescriptor> variants = new TreeMap<>();
        for (CausalLearningRecord record : records) {
            if (record.candidateDescriptor() != null) {
                variants.put(record.candidateDescriptor().descriptorHash(), record.candidateDescriptor());
            }
        }
        Map<String, CandidateKnowledgeSnapshot.ExactContextKnowledge> contexts = new TreeMap<>();
        // The target key and environment fingerprint go into the context key, so the first
        // record's values stand for the whole group.
        group(records, CandidateKnowledgeStore::contextKey).forEach((key, own) -> {
            CausalLearningRecord first = own.get(0);
            // Descriptors come from the newest fully described record. If no record in the group
            // is described, both descriptors are null.
            CausalLearningRecord described = newestDescribed(own);
            Summary s = Summary.of(own);
            contexts.put(key, new CandidateKnowledgeSnapshot.ExactContextKnowledge(key,
                    targetIdentityKey(first), first.targetKey().value(), first.environmentFingerprintHash(),
                    described == null ? null : described.targetDescriptor(),
                    described == null ? null : described.environmentDescriptor(),
                    s.context(), s.effect(), s.support(), s.axes(), s.hazards(), s.direction(), s.effects()));
        });
        Map<String, CandidateKnowledgeSnapshot.TargetKnowledge> targets = new TreeMap<>();
        // A target entry pools records from every environment the target was seen in.
        group(records, CandidateKnowledgeStore::targetIdentityKey).forEach((key, own) -> {
            CausalLearningRecord described = newestDescribed(own);
            Summary s = Summary.of(own);
            targets.put(key, new CandidateKnowledgeSnapshot.TargetKnowledge(key,
                    own.get(0).targetKey().value(), described == null ? null : described.targetDescriptor(),
                    s.context(), s.effect(), s.support(), s.axes(), s.hazards(), s.direction(), s.effects()));
        });
        // The global level summarizes every record of the candidate with the same Summary used for
        // contexts and targets.
        Summary s = Summary.of(records);
        return new CandidateKnowledgeSnapshot.CandidateKnowledge(candidateId, variants, contexts, targets,
                new CandidateKnowledgeSnapshot.GlobalCandidateKnowledge(s.context(), s.effect(), s.support(),
                        s.axes(), s.hazards(), s.direction(), s.effects()));
    }

    /**
     * A target's identity is its target key and group key, the fields every record version
     * carries, so hash-only and described records of one target meet in one entry.
     */
    private static String targetIdentityKey(CausalLearningRecord record) {
        // The group key is hashed together with the target key, so the same target key under two
        // group keys gives two identities.
        StringBuilder out = new StringBuilder(128);
        ContractValues.appendCanonical(out, "targetKey", record.targetKey().value());
        ContractValues.appendCanonical(out, "groupKey", record.groupKey().value());
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /** Target identity times environment fingerprint. The identity key has a fixed length, so the join is unambiguous. */
    private static String contextKey(CausalLearningRecord record) {
        return targetIdentityKey(record) + "|" + record.environmentFingerprintHash();
    }

    private static String unitKey(CausalLearningRecord record) {
        // Adding the session id separates units. The same exact context seen in two server
        // sessions counts as two units.
        return contextKey(record) + "#" + record.serverSessionId();
    }

    private static boolean described(CausalLearningRecord record) {
        // Both descriptors are required. A record carrying only one of them counts as not
        // described, which can make a level MIXED.
        return record.targetDescriptor() != null && record.environmentDescriptor() != null;
    }

    /** The newest described record (by finish time, then experiment id) stands for a level's descriptors. */
    private static CausalLearningRecord newestDescribed(List<CausalLearningRecord> records) {
        // When finish times are equal, the greater experiment id in string order wins, so the
        // choice does not depend on ledger order.
        return records.stream().filter(CandidateKnowledgeStore::described)
                .max(Comparator.comparingLong(CausalLearningRecord::finishedAtEpochMs)
                        .thenComparing(r -> r.experimentId().value()))
                .orElse(null);
    }

    private static <K> Map<K, List<CausalLearningRecord>> group(
            List<CausalLearningRecord> records, Function<CausalLearningRecord, K> key) {
        // The LinkedHashMap keeps first-seen order, so own.get(0) in candidate() is the group's
        // earliest record in the ledger.
        Map<K, List<CausalLearningRecord>> groups = new LinkedHashMap<>();
        for (CausalLearningRecord record : records) {
            groups.computeIfAbsent(key.apply(record), ignored -> new ArrayList<>()).add(record);
        }
        return groups;
    }

    /** Everything one level (exact context, target or global) computes from its records. */
    private record Summary(CandidateKnowledgeSnapshot.ContextRichness context,
            CandidateKnowledgeSnapshot.EffectRichness effect, CandidateKnowledgeSnapshot.EvidenceSupport support,
            CandidateKnowledgeSnapshot.AxisDistributions axes, CandidateKnowledgeSnapshot.EvidenceHazards hazards,
            CandidateKnowledgeSnapshot.DirectionSummary direction,
            Map<TickDurationProvenance, CandidateKnowledgeSnapshot.EffectDistribution> effects) {

        static Summary of(List<CausalLearningRecord> records) {
            // Example: of 3 records, 0 described gives HASH_ONLY, 3 gives DESCRIBED and 2 gives
            // MIXED. Effect vectors are classified the same way.
            long describedCount = records.stream().filter(CandidateKnowledgeStore::described).count();
            long vectorCount = records.stream().filter(r -> r.effectVector() != null).count();
            return new Summary(
                    describedCount == 0 ? CandidateKnowledgeSnapshot.ContextRichness.HASH_ONLY
                            : describedCount == records.size() ? CandidateKnowledgeSnapshot.ContextRichness.DESCRIBED
                            : CandidateKnowledgeSnapshot.ContextRichness.MIXED,
                    vectorCount == 0 ? CandidateKnowledgeSnapshot.EffectRichness.AXES_ONLY
                            : vectorCount == records.size() ? CandidateKnowledgeSnapshot.EffectRichness.EFFECT_COMPLETE
                            : CandidateKnowledgeSnapshot.EffectRichness.MIXED,
                    CandidateKnowledgeStore.support(records), CandidateKnowledgeStore.axes(records),
                    CandidateKnowledgeStore.hazards(records), CandidateKnowledgeStore.direction(records),
                    CandidateKnowledgeStore.effects(records));
        }
    }

    private static boolean eligible(CausalLearningRecord record) {
        // Only ELIGIBLE records feed accept and reject counts, the eligible sets and the direction
        // summary.
        return record.learningEligibility() == LearningEligibility.ELIGIBLE;
    }

    private static CandidateKnowledgeSnapshot.EvidenceSupport support(List<CausalLearningRecord> records) {
        Set<Long> sessions = new HashSet<>();
        Set<Long> eligibleSessions = new HashSet<>();
        Set<String> eligibleContexts = new HashSet<>();
        Set<String> eligibleTargets = new HashSet<>();
        // Inconclusive and aborted are counted over all records before the eligibility gate;
        // positive and negative are counted only among eligible ones.
        long eligibleCount = 0L, positive = 0L, negative = 0L, inconclusive = 0L, aborted = 0L;
        for (CausalLearningRecord record : records) {
            // The session count includes ineligible records; eligibleSessions below does not.
            sessions.add(record.serverSessionId());
            if (record.experimentVerdict() == ExperimentVerdict.INCONCLUSIVE) inconclusive++;
            if (record.experimentVerdict() == ExperimentVerdict.ABORTED) aborted++;
            if (!eligible(record)) continue;
            eligibleCount++;
            if (record.experimentVerdict() == ExperimentVerdict.ACCEPT) positive++;
            if (record.experimentVerdict() == ExperimentVerdict.REJECT) negative++;
            eligibleSessions.add(record.serverSessionId());
            eligibleContexts.add(contextKey(record));
            eligibleTargets.add(targetIdentityKey(record));
        }
        return new CandidateKnowledgeSnapshot.EvidenceSupport(records.size(), eligibleCount, sessions.size(),
                positive, negative, inconclusive, aborted, eligibleContexts.size(), eligibleTargets.size(),
                eligibleSessions.size());
    }

    private static CandidateKnowledgeSnapshot.AxisDistributions axes(List<CausalLearningRecord> records) {
        // Each axis tallies verdict names in a TreeMap, so key order is fixed for serialization
        // and hashing.
        return new CandidateKnowledgeSnapshot.AxisDistributions(
                counts(records, r -> r.performanceVerdict().name()),
                counts(records, r -> r.safetyVerdict().name()),
                counts(records, r -> r.semanticVerdict().name()),
                counts(records, r -> r.comparabilityVerdict().name()),
                counts(records, r -> r.evidenceQuality().name()));
    }

    private static Map<String, Long> counts(
            List<CausalLearningRecord> records, Function<CausalLearningRecord, String> value) {
        Map<String, Long> counts = new TreeMap<>();
        records.forEach(record -> counts.merge(value.apply(record), 1L, Long::sum));
        return counts;
    }

    private static CandidateKnowledgeSnapshot.EvidenceHazards hazards(List<CausalLearningRecord> records) {
        long unsafe = 0L, semanticFailures = 0L, rollbackFailures = 0L, restartAborts = 0L;
        Map<String, Long> reasons = new TreeMap<>();
        for (CausalLearningRecord record : records) {
            if (record.safetyVerdict() == SafetyVerdict.UNSAFE) unsafe++;
            if (record.semanticVerdict() == SemanticVerdict.FAIL) semanticFailures++;
            // A record whose reasons include both ROLLBACK_FAILED and RESTART counts in both
            // totals. The reasons map tallies every reason listed.
            if (record.experimentReasons().contains(ExperimentReason.ROLLBACK_FAILED)) rollbackFailures++;
            if (record.experimentReasons().contains(ExperimentReason.RESTART)) restartAborts++;
            record.experimentReasons().forEach(reason -> reasons.merge(reason.name(), 1L, Long::sum));
        }
        return new CandidateKnowledgeSnapshot.EvidenceHazards(
                unsafe, semanticFailures, rollbackFailures, restartAborts, reasons);
    }

    /**
     * A unit is an (exact context, session) pair with eligible evidence. Directions are collected
     * per unit and per exact context as POSITIVE/NEGATIVE bits; contexts disagree when their
     * direction sets (positive, negative or both) are not all the same.
     */
    private static CandidateKnowledgeSnapshot.DirectionSummary direction(List<CausalLearningRecord> records) {
        Map<String, Integer> units = new HashMap<>();
        Map<String, Integer> contexts = new HashMap<>();
        long positive = 0L, negative = 0L;
        for (CausalLearningRecord record : records) {
            if (!eligible(record)) continue;
            // An eligible record with neither verdict still creates its unit with bits 0. That
            // unit then counts in the conflict-rate denominator but in neither direction.
            int bits = 0;
            if (record.experimentVerdict() == ExperimentVerdict.ACCEPT) {
                bits = POSITIVE;
                positive++;
            } else if (record.experimentVerdict() == ExperimentVerdict.REJECT) {
                bits = NEGATIVE;
                negative++;
            }
            // OR-merge gathers every direction seen in a unit. Accept in one record and reject in
            // another make 3.
            units.merge(unitKey(record), bits, (a, b) -> a | b);
            contexts.merge(contextKey(record), bits, (a, b) -> a | b);
        }
        long positiveUnits = units.values().stream().filter(b -> (b & POSITIVE) != 0).count();
        long negativeUnits = units.values().stream().filter(b -> (b & NEGATIVE) != 0).count();
        long conflicted = units.values().stream().filter(b -> b == (POSITIVE | NEGATIVE)).count();
        // Example: unit bits {3, 1, 2, 0} give 1 conflicted unit of 4, a rate of 0.25. With no
        // eligible units the rate is 0.
        double conflictRate = units.isEmpty() ? 0D : (double) conflicted / units.size();
        boolean withinContextConflict = contexts.values().stream().anyMatch(b -> b == (POSITIVE | NEGATIVE));
        // Contexts with no direction are ignored. Sets {1, 2} are heterogeneous; {3, 3} are not
        // heterogeneous, but they do show a conflict within a context.
        boolean heterogeneous = contexts.values().stream().filter(b -> b != 0).distinct().count() > 1;
        return new CandidateKnowledgeSnapshot.DirectionSummary(positive, negative, positiveUnits,
                negativeUnits, conflicted, conflictRate, withinContextConflict, heterogeneous);
    }

    /** Only records with a v2 effect vector count; a level without any gets an empty map. */
    private static Map<TickDurationProvenance, CandidateKnowledgeSnapshot.EffectDistribution> effects(
            List<CausalLearningRecord> records) {
        List<CausalLearningRecord> withVector =
                records.stream().filter(r -> r.effectVector() != null).toList();
        Map<TickDurationProvenance, CandidateKnowledgeSnapshot.EffectDistribution> effects =
                new EnumMap<>(TickDurationProvenance.class);
        // A level without any effect vectors gets an empty EnumMap rather than entries full of
        // nulls.
        if (withVector.isEmpty()) {
            return effects;
        }
        // Once any vector exists, every provenance gets an entry, even when all of its values are
        // non-finite.
        for (TickDurationProvenance provenance : TickDurationProvenance.values()) {
            Set<String> units = new HashSet<>();
            FiniteStatistics effect = new FiniteStatistics();
            FiniteStatistics recovery = new FiniteStatistics();
            Map<String, Long> classifications = new TreeMap<>();
            for (CausalLearningRecord record : withVector) {
                CausalProvenanceEffect value = record.effectVector().effectByProvenance().get(provenance);
                String unit = unitKey(record);
                units.add(unit);
                // The outer units set counts every unit that has a vector. The statistics' own
                // units count only those with at least one finite value.
                effect.add(unit, value.effectFraction());
                recovery.add(unit, value.recoveryDeviationFraction());
                classifications.merge(value.performanceClassification(), 1L, Long::sum);
            }
            effects.put(provenance, new CandidateKnowledgeSnapshot.EffectDistribution(units.size(),
                    withVector.size(), effect.units.size(), effect.count, recovery.units.size(),
                    recovery.count, effect.mean(), effect.min(), effect.max(), recovery.mean(),
                    recovery.min(), recovery.max(), classifications));
        }
        return effects;
    }

    /** Mean, minimum and maximum over finite values only; all three are null when there are none. */
    private static final class FiniteStatistics {
        final Set<String> units = new HashSet<>();
        long count;
        double sum;
        double min = Double.POSITIVE_INFINITY;
        /**
         * The starting infinities are replaced by the first finite value and are never exposed,
         * since the getters return null while count is 0.
         */
        double max = Double.NEGATIVE_INFINITY;

        void add(String unit, CausalNumericValue value) {
            // Null and non-finite values are skipped completely, so they add neither to count nor
            // to the unit set.
            if (value == null || value.kind() != CausalNumericValue.Kind.FINITE) return;
            double v = value.finiteValue();
            units.add(unit);
            count++;
            sum += v;
            min = Math.min(min, v);
            max = Math.max(max, v);
        }

        /**
         * Boxed Double, so a level with no finite values reports null instead of NaN or an
         * infinity.
         */
        Double mean() { return count == 0 ? null : sum / count; }
        Double min() { return count == 0 ? null : min; }
        Double max() { return count == 0 ? null : max; }
    }
}
