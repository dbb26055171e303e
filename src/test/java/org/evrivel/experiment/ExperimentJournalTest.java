/*
 * Runs whole deterministic experiments through DeterministicFixture against a journal in a
 * temporary directory. It then checks what the coordinator leaves in the journal, the causal
 * ledger, the pilot and the lane. A finished run is journaled FINALIZED with its record delivered.
 * Startup recovery aborts an interrupted run, replaces a damaged journal, or delivers a pending
 * outbox. Reusing an experiment id for a different record marks the outbox FAILED_CONFLICT and
 * blocks the next start. The ledger used is causal-learning-ledger.jsonl next to the journal.
 * ingestAgain re-ingests the record an outbox holds, and ALREADY_COMMITTED shows the ledger
 * already has it.
 */
package org.evrivel.experiment;

import static org.evrivel.experiment.CausalOutboxStatus.DELIVERED;
import static org.evrivel.experiment.CausalOutboxStatus.FAILED_CONFLICT;
import static org.evrivel.experiment.CausalOutboxStatus.NOT_REQUIRED;
import static org.evrivel.experiment.CausalOutboxStatus.PENDING;
import static org.evrivel.experiment.ExperimentCoordinatorState.ABORTED;
import static org.evrivel.experiment.ExperimentCoordinatorState.EXPERIMENT;
import static org.evrivel.experiment.ExperimentCoordinatorState.FINALIZED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.evrivel.EvriVel;
import org.evrivel.LegacyInterventionLane;
import org.evrivel.experiment.ExperimentCoordinator.StartupRecoveryResult;
import org.evrivel.experiment.ExperimentCoordinator.StartupRecoveryStatus;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class ExperimentJournalTest {
    @TempDir Path dir;
    private Path journal;
    private ExperimentJournalStore store;

    @BeforeEach
    void neutralPilot() {
        // These hooks are process-wide static fields and are reset before every test, so pilot
        // state set by one test does not carry into the next.
        EvriVel.Hooks.AO2_FBB_PACK = false;
        EvriVel.Hooks.VARINT_FAST_ENABLED = false;
        journal = dir.resolve("experiment-journal.json");
        store = new ExperimentJournalStore(journal);
    }

    @Test
    void runFinalizesJournalsItsRecordIntoTheLedgerAndLeavesPilotAndLaneFree() throws IOException {
        DeterministicFixture run = new DeterministicFixture("exp-1", 7L);
        assertTrue(run.start(journal));
        run.runToEnd();

        assertEquals(FINALIZED, run.coordinator.lastDeterministicRunForTest().finalState());
        ExperimentJournalEntry entry = store.read().orElseThrow();
        // Comparing lists checks all three fields in one assertion, and a failure shows all of
        // them.
        assertEquals(List.of(FINALIZED, "exp-1", DELIVERED),
                List.of(entry.state(), entry.experimentId(), entry.causalOutbox().status()));
        assertEquals(CausalLearningLedgerStore.IngestStatus.ALREADY_COMMITTED, ingestAgain(entry));
        assertTrue(run.pilot.snapshot().neutral());
        assertEquals(LegacyInterventionLane.Mode.LEGACY, run.lane.mode());
    }

    @Test
    void restartWithoutJournalOrAfterAnInterruptedRun() throws IOException {
        // No journal file exists yet, so there is nothing to recover.
        assertEquals(StartupRecoveryStatus.NO_JOURNAL,
                new DeterministicFixture("exp-0", 6L).coordinator.recoverAtStartup(journal).status());
        DeterministicFixture crashed = new DeterministicFixture("exp-2", 7L);
        assertTrue(crashed.start(journal));
        // The run stops in the EXPERIMENT state without finishing, the state a crash would leave.
        crashed.tickUntil(EXPERIMENT);
        long interruptedRevision = store.read().orElseThrow().journalRevision();

        DeterministicFixture restarted = new DeterministicFixture("exp-3", 8L);
        // A fresh fixture's pilot is not neutral here, which shows the interrupted run left
        // process-wide pilot state set. Recovery must clear it.
        assertFalse(restarted.pilot.snapshot().neutral());
        StartupRecoveryResult result = restarted.coordinator.recoverAtStartup(journal);

        assertEquals(StartupRecoveryStatus.ABORTED_NON_TERMINAL, result.status());
        ExperimentJournalEntry aborted = store.read().orElseThrow();
        // The entry keeps exp-2, gains one revision and the reason RESTART, and needs no outbox
        // delivery.
        assertEquals(List.of(ABORTED, "RESTART", interruptedRevision + 1, "exp-2", NOT_REQUIRED),
                List.of(aborted.state(), aborted.reason(), aborted.journalRevision(),
                        aborted.experimentId(), aborted.causalOutbox().status()));
        assertTrue(restarted.pilot.snapshot().neutral());
        assertTrue(restarted.start(journal), "an aborted entry blocks no new run");
    }

    /**
     * The first damage gives the state an unknown value. The second removes the reason field. The
     * third replaces every "}}" with "}", which unbalances the braces. Each must make the entry
     * unreadable.
     */
    static Stream<Arguments> damage() {
        return Stream.of(
                Arguments.of("\"state\":\"PRE\"", "\"state\":\"PAUSED\""),
                Arguments.of("\"reason\":\"\",", ""),
                Arguments.of("}}", "}"));
    }

    @ParameterizedTest
    @MethodSource("damage")
    void unreadableJournalIsQuarantinedAndReplacedByAnAbortedEntry(String from, String to)
            throws IOException {
        // A valid PRE entry is committed first so that the damage is applied to real journal text.
        store.commit(ExperimentJournalEntry.phase(3L, "exp-4", ExperimentCoordinatorState.PRE,
                1L, 1L, 1L, false, false, false, 69));
        String damaged = Files.readString(journal).replace(from, to);
        Files.writeString(journal, damaged);
        DeterministicFixture restarted = new DeterministicFixture("exp-5", 7L);

        StartupRecoveryResult result = restarted.coordinator.recoverAtStartup(journal);

        assertEquals(StartupRecoveryStatus.ABORTED_CORRUPT, result.status());
        // The quarantined file holds exactly the damaged text.
        assertEquals(damaged, Files.readString(result.quarantinedPath()));
        ExperimentJournalEntry replaced = store.read().orElseThrow();
        // The replacement starts again at revision 1, with an id made from the fixture's epoch
        // milliseconds.
        assertEquals(List.of(ABORTED, 1L, "corrupt-recovery-" + restarted.epochMs(), NOT_REQUIRED),
                List.of(replaced.state(), replaced.journalRevision(), replaced.experimentId(),
                        replaced.causalOutbox().status()));
        assertTrue(restarted.start(journal));
    }

    @Test
    void pendingOutboxLeftByAFailedDeliveryIsDeliveredAtStartup() throws IOException {
        // A directory where the ledger file belongs makes the first delivery fail.
        Path blocked = Files.createDirectory(dir.resolve("causal-learning-ledger.jsonl"));
        DeterministicFixture run = new DeterministicFixture("exp-6", 7L);
        assertTrue(run.start(journal));
        run.runToEnd();
        ExperimentJournalEntry pending = store.read().orElseThrow();
        assertEquals(List.of(FINALIZED, PENDING), List.of(pending.state(), pending.causalOutbox().status()));
        // With the directory gone, delivery at the next startup can create the ledger file.
        Files.delete(blocked);

        StartupRecoveryResult result =
                new DeterministicFixture("exp-7", 8L).coordinator.recoverAtStartup(journal);

        // The journal was already terminal, and delivery raised its revision by one and marked it
        // DELIVERED.
        assertEquals(StartupRecoveryStatus.TERMINAL_JOURNAL, result.status());
        ExperimentJournalEntry delivered = store.read().orElseThrow();
        assertEquals(List.of(pending.journalRevision() + 1, DELIVERED),
                List.of(delivered.journalRevision(), delivered.causalOutbox().status()));
        assertEquals(CausalLearningLedgerStore.IngestStatus.ALREADY_COMMITTED, ingestAgain(pending));
    }

    @Test
    void conflictingRecordForTheSameExperimentIdFailsTheOutboxAndBlocksNewRuns() throws IOException {
        DeterministicFixture first = new DeterministicFixture("exp-8", 7L);
        assertTrue(first.start(journal));
        first.runToEnd();
        // Same id in another server session: a different record.
        DeterministicFixture second = new DeterministicFixture("exp-8", 8L);
        assertTrue(second.start(journal));
        second.runToEnd();
        // The second run's record clashes with the first one already in the ledger.
        assertEquals(FAILED_CONFLICT, store.read().orElseThrow().causalOutbox().status());

        DeterministicFixture third = new DeterministicFixture("exp-9", 9L);
        // The failed outbox blocks the start, and the lane stays LEGACY, so no intervention was
        // engaged.
        assertFalse(third.start(journal));
        assertEquals(LegacyInterventionLane.Mode.LEGACY, third.lane.mode());
    }

    private CausalLearningLedgerStore.IngestStatus ingestAgain(ExperimentJournalEntry entry)
            throws IOException {
        CausalOutboxEntry outbox = entry.causalOutbox();
        // A new ledger store reads the file itself, so the result reflects what was written to
        // disk.
        return new CausalLearningLedgerStore(dir.resolve("causal-learning-ledger.jsonl"))
                .ingest(new CausalLearningRecordCodec().decode(outbox.canonicalRecord()),
                        outbox.recordHash(), 1L)
                .status();
    }
}
