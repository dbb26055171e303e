/*
 * Builds a causal learning ledger file in a temporary directory from records ingested with their
 * own record hash, then loads a CandidateKnowledgeStore from it. The first test rebuilds the
 * knowledge file from two records of one candidate, then shows a fresh store reads that file back
 * unchanged. The second appends a corrupt second line and expects the load to degrade with no
 * snapshot.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CandidateKnowledgeStoreTest {
    private static final String FORM = "action=FBB_PACK;cap=69";
    /**
     * The candidate id and the form hash field are both "sha256:" plus the digest of FORM.
     */
    private static final String CANDIDATE = "sha256:" + ContractValues.sha256(FORM);

    @TempDir Path dir;

    /**
     * Only id, verdict, performance and session vary between records; every other field, including
     * the hash of "env", is the same, while the last hash is taken from the id.
     */
    private static CausalLearningRecord record(String id, ExperimentVerdict verdict,
            PerformanceVerdict performance, long session) {
        return new CausalLearningRecord(1, new ExperimentId(id), new CandidateId(CANDIDATE), FORM, CANDIDATE,
                "pilot-v1", new ExperimentTargetKey("ao:fbb-varint-hook"), new ExperimentGroupKey("ao:fbb-network"),
                "sha256:" + ContractValues.sha256("env"), verdict, LearningEligibility.ELIGIBLE, performance,
                SafetyVerdict.SAFE, SemanticVerdict.PASS, ComparabilityVerdict.VALID, EvidenceQuality.SUFFICIENT,
                EnumSet.noneOf(ExperimentReason.class), "", "", null, 1_000L, 2_000L, session,
                "sha256:" + ContractValues.sha256(id), null, null, null, null);
    }

    private Path ledger(CausalLearningRecord... records) throws Exception {
        Path ledger = dir.resolve("causal-learning-ledger.jsonl");
        CausalLearningLedgerStore store = new CausalLearningLedgerStore(ledger);
        CausalLearningRecordCodec codec = new CausalLearningRecordCodec();
        for (CausalLearningRecord record : records) {
            // Each record is ingested under the hash the codec computes for it, at time 3,000.
            store.ingest(record, codec.recordHash(record), 3_000L);
        }
        return ledger;
    }

    @Test
    void materializesTheLedgerAndServesTheSecondLoadFromTheFile() throws Exception {
        Path ledger = ledger(record("exp-1", ExperimentVerdict.ACCEPT, PerformanceVerdict.IMPROVED, 1L),
                record("exp-2", ExperimentVerdict.REJECT, PerformanceVerdict.REGRESSED, 2L));
        Path file = dir.resolve("candidate-knowledge.json");

        // No knowledge file exists yet, so this load rebuilds from the ledger at time 5,000.
        CandidateKnowledgeStore.LoadResult first = new CandidateKnowledgeStore(file).loadOrRebuild(ledger, 5_000L);

        assertTrue(first.ready(), first.health().detail());
        assertEquals("rebuilt", first.health().source());
        // Two ledger records for the same candidate give a record count of 2 and a candidate count
        // of 1.
        assertEquals(2L, first.health().ledgerRecordCount());
        assertEquals(1L, first.health().candidateCount());
        CandidateKnowledgeSnapshot.CandidateKnowledge knowledge = first.snapshot().candidates().get(CANDIDATE);
        CandidateKnowledgeSnapshot.GlobalCandidateKnowledge global = knowledge.global();
        assertEquals(new CandidateKnowledgeSnapshot.EvidenceSupport(2, 2, 2, 1, 1, 0, 0, 1, 1, 2), global.support());
        // Two sessions of one exact context: no unit is conflicted, the context is.
        assertEquals(new CandidateKnowledgeSnapshot.DirectionSummary(1, 1, 1, 1, 0, 0D, true, false),
                global.direction());
        assertEquals(Map.of("IMPROVED", 1L, "REGRESSED", 1L), global.axes().performance());
        assertEquals(Map.of("SAFE", 2L), global.axes().safety());
        assertEquals(CandidateKnowledgeSnapshot.ContextRichness.HASH_ONLY, global.contextRichness());
        assertEquals(CandidateKnowledgeSnapshot.EffectRichness.AXES_ONLY, global.effectRichness());
        assertTrue(global.effectsByProvenance().isEmpty());
        assertEquals(1, knowledge.exactContexts().size());
        // The one exact context holds both records, so its support equals the global support.
        assertEquals(global.support(), knowledge.exactContexts().values().iterator().next().support());

        // A new store at a later time, 9,000, reads the file instead of rebuilding: source is
        // "loaded", snapshot and hash match, and materializedAt stays 5,000.
        CandidateKnowledgeStore.LoadResult second = new CandidateKnowledgeStore(file).loadOrRebuild(ledger, 9_000L);

        assertEquals("loaded", second.health().source());
        assertEquals(first.snapshot(), second.snapshot());
        assertEquals(first.health().snapshotHash(), second.health().snapshotHash());
        assertEquals(5_000L, second.health().materializedAtEpochMs());
    }

    @ParameterizedTest
    @ValueSource(strings = {"not json", "wrong record hash"})
    void aCorruptLedgerLineDegradesWithoutSnapshot(String corruption) throws Exception {
        CausalLearningRecord record = record("exp-1", ExperimentVerdict.ACCEPT, PerformanceVerdict.IMPROVED, 1L);
        Path ledger = ledger(record);
        // The second line repeats the first one's payload under another hash.
        String bad = corruption.equals("not json") ? "{\"schemaVersion\":\n" : Files.readString(ledger)
                .replace(new CausalLearningRecordCodec().recordHash(record), "sha256:" + ContractValues.sha256("x"));
        Files.writeString(ledger, bad, StandardCharsets.UTF_8, StandardOpenOption.APPEND);

        // A knowledge file name not yet written here, so the store must read the ledger.
        CandidateKnowledgeStore.LoadResult result = new CandidateKnowledgeStore(dir.resolve("k.json"))
                .loadOrRebuild(ledger, 5_000L);

        assertFalse(result.ready());
        assertNull(result.snapshot());
        assertEquals(CandidateKnowledgeStore.Status.DEGRADED, result.health().status());
        assertTrue(result.health().detail().contains("line 2"), result.health().detail());
    }
}
