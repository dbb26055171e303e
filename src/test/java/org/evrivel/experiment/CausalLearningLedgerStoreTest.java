/*
 * Tests the append-only ledger of causal learning records in ledger.jsonl. Ingest decides per
 * experiment id, health counts each outcome, and a torn last line is cut off and kept apart.
 * record() builds a fixed v1 record in which only the experiment id and the hash of the evidence
 * text change. ingest() hashes that record with the real codec at time 3000. The torn-line tests
 * either throw from a commit hook in the middle of an append or append bytes directly. A fresh
 * store then opens the file, must cut it back to its last durable bytes, and must copy the tail to
 * a quarantine file.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import org.evrivel.experiment.CausalLearningLedgerStore.IngestStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CausalLearningLedgerStoreTest {
  private final CausalLearningRecordCodec codec = new CausalLearningRecordCodec();
  @TempDir Path dir;

  /** v1 record; {@code evidence} varies the payload. */
  private static CausalLearningRecord record(String experimentId, String evidence) {
    String form = "FBB_PACK:cap=69";
    // The candidate id is the prefixed hash of the canonical form, the same value passed as the
    // canonical hash.
    String hash = "sha256:" + ContractValues.sha256(form);
    return new CausalLearningRecord(1, new ExperimentId(experimentId), new CandidateId(hash), form, hash,
        "1.0.0", new ExperimentTargetKey("ao:fbb-varint-hook"), new ExperimentGroupKey("ao:fbb-network"),
        "sha256:" + ContractValues.sha256("env"), ExperimentVerdict.ACCEPT, LearningEligibility.ELIGIBLE,
        PerformanceVerdict.IMPROVED, SafetyVerdict.SAFE, SemanticVerdict.PASS, ComparabilityVerdict.VALID,
        EvidenceQuality.SUFFICIENT, EnumSet.noneOf(ExperimentReason.class), "", "", Boolean.TRUE,
        1_000L, 2_000L, 1L, "sha256:" + ContractValues.sha256(evidence), null, null, null, null);
  }

  private IngestStatus ingest(CausalLearningLedgerStore store, CausalLearningRecord r) throws IOException {
    // The hash comes from the codec, so it always matches the record.
    return store.ingest(r, codec.recordHash(r), 3_000L).status();
  }

  @Test
  void ingestDecidesPerExperimentIdAndHealthCountsEach() throws IOException {
    var store = new CausalLearningLedgerStore(dir.resolve("ledger.jsonl"));
    var first = record("exp-1", "a");
    assertEquals(IngestStatus.COMMITTED, ingest(store, first));
    assertEquals(IngestStatus.ALREADY_COMMITTED, ingest(store, first));
    // Same id with different evidence is a CONFLICT. The store never commits a second record for
    // one id.
    assertEquals(IngestStatus.CONFLICT, ingest(store, record("exp-1", "b")));
    assertEquals(IngestStatus.REJECTED_CORRUPT,
        store.ingest(record("exp-2", "a"), "sha256:" + "0".repeat(64), 3_000L).status());
    // Each of the four outcomes above is counted once in health, and the corrupt rejection is the
    // last status reported.
    assertEquals(new CausalLearningLedgerStore.Health(1, 1, 1, 1, 1, "REJECTED_CORRUPT"), store.health(0L));
  }

  @Test
  void tornLastLineIsQuarantinedOnNextLoad() throws IOException {
    Path ledger = dir.resolve("ledger.jsonl");
    var torn = record("exp-2", "a");
    ingest(new CausalLearningLedgerStore(ledger), record("exp-1", "a"));
    byte[] durable = Files.readAllBytes(ledger);
    // The hook runs at each commit point. Throwing at MID_APPEND leaves a partly written line on
    // disk.
    var tearing = new CausalLearningLedgerStore(ledger, point -> {
      if (point == CausalLearningLedgerStore.CommitPoint.MID_APPEND) throw new IOException("torn");
    });
    assertThrows(IOException.class, () -> ingest(tearing, torn));

    // A fresh store has to find the torn line while reading the file on load.
    var store = new CausalLearningLedgerStore(ledger);
    assertEquals(new CausalLearningLedgerStore.Health(1, 1, 0, 0, 1, "REJECTED_CORRUPT"), store.health(0L));
    assertArrayEquals(durable, Files.readAllBytes(ledger));
    // The quarantine name carries the time passed to health, where 0 gives 1970-01-01T00-00-00Z
    // with dashes in place of colons.
    assertTrue(Files.size(dir.resolve("ledger.jsonl.corrupt-tail-1970-01-01T00-00-00Z")) > 0);
    // The torn record never committed, so it can be ingested now as new.
    assertEquals(IngestStatus.COMMITTED, ingest(store, torn));
  }

  @Test
  void loadThatFailsToQuarantineIsRetriedFromTheFileAlone() throws IOException {
    Path ledger = dir.resolve("ledger.jsonl");
    ingest(new CausalLearningLedgerStore(ledger), record("exp-1", "a"));
    byte[] durable = Files.readAllBytes(ledger);
    // No trailing newline is written, so the garbage forms an unfinished last line.
    Files.write(ledger, "{torn".getBytes(), StandardOpenOption.APPEND);
    // A dangling link holds the quarantine name, so the first load's copy of the torn tail fails.
    Path quarantine = dir.resolve("ledger.jsonl.corrupt-tail-1970-01-01T00-00-00Z");
    Files.createSymbolicLink(quarantine, dir.resolve("absent"));
    var store = new CausalLearningLedgerStore(ledger);
    assertThrows(IOException.class, () -> store.health(0L));

    // The same store, asked again, must reload from the file alone. The failed first attempt left
    // nothing applied in memory.
    Files.delete(quarantine);
    assertEquals(new CausalLearningLedgerStore.Health(1, 1, 0, 0, 1, "REJECTED_CORRUPT"), store.health(0L));
    assertArrayEquals(durable, Files.readAllBytes(ledger));
    // The record from before the tear is still known after the file is cut back.
    assertEquals(IngestStatus.ALREADY_COMMITTED, ingest(store, record("exp-1", "a")));
  }
}
