/*
 * Runs at most one manually armed FBB pilot experiment at a time and keeps a durable journal of
 * its phases so a restart can tell how far it got. armManualFbb only records permission;
 * tickRuntimeFbb later starts a DeterministicSession once the armed context, exposure and guards
 * qualify, then advances it one phase step per call: PRE, APPLYING, STABILIZING, EXPERIMENT,
 * ROLLING_BACK, RECOVERY, EVALUATING, FINALIZED. Each phase change is committed to the journal
 * before the run continues, and the final entry carries a causal outbox that is delivered to a
 * ledger next to the journal. recoverAtStartup forces the pilot safe and settles whatever journal
 * an earlier process left. The state field, the active session and the arm are shared, and are
 * changed through synchronized methods or session code called from them.
 */
package org.evrivel.experiment;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.LongSupplier;

import org.evrivel.FriendlyByteBufPilotIntervention;
import org.evrivel.LegacyInterventionLane;
import org.evrivel.observation.ServerTickSnapshot;
import org.slf4j.Logger;

/** Coordinates manually armed FBB pilot experiments and their durable journal; automatic start is disabled. */
public final class ExperimentCoordinator {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Result kinds of armManualFbb; ARMED_WAITING grants permission only, and nothing physical
     * changes until a later runtime tick starts the session.
     */
    public enum ManualArmStatus {
        ARMED_WAITING,
        REJECTED_ALREADY_ARMED,
        REJECTED_INVALID_SESSION
    }

    public record ManualArmResult(
            ManualArmStatus status, long armGeneration, String armId, String detail) {
        /**
         * Null armId and detail become empty strings so callers can print or compare them without
         * null checks; status is the one required field.
         */
        public ManualArmResult {
            Objects.requireNonNull(status, "status");
            armId = armId == null ? "" : armId;
            detail = detail == null ? "" : detail;
        }

        /**
         * True only for ARMED_WAITING; rejected results still carry the current or last generation
         * and id, so a non-zero generation alone does not mean armed.
         */
        public boolean armed() {
            return status == ManualArmStatus.ARMED_WAITING;
        }
    }

    /** Observable evidence for one completed or in-progress phase. Null means not observed yet. */
    public record WindowEvidence(Integer samples, Integer tickPairs, Long exposure) {}

    /** Semantic and causal evidence retained with the final decision. */
    public record OutcomeSnapshot(
            String performance,
            String safety,
            String semantics,
            String comparability,
            String verdict,
            String learningEligibility,
            String reason,
            String performanceDiagnostic,
            String semanticSource,
            String semanticChecksPerformed,
            Boolean semanticEvidenceAvailable,
            String semanticFailure,
            Map<String, String> causalEvidence) {
        /**
         * A null evidence map becomes empty; Map.copyOf makes an unmodifiable copy and throws
         * NullPointerException if any key or value is null.
         */
        public OutcomeSnapshot {
            causalEvidence = Map.copyOf(causalEvidence == null ? Map.of() : causalEvidence);
        }
    }

    /**
     * Each constant is the result of one branch in recoverAtStartup: no journal, settled terminal
     * journal, rewritten non-terminal journal, quarantined unreadable journal, or journal work
     * that itself failed.
     */
    public enum StartupRecoveryStatus {
        NO_JOURNAL,
        TERMINAL_JOURNAL,
        ABORTED_NON_TERMINAL,
        ABORTED_CORRUPT,
        SAFE_BUT_JOURNAL_IO_FAILED
    }

    public record StartupRecoveryResult(
            StartupRecoveryStatus status,
            ExperimentJournalEntry durableEntry,
            Path quarantinedPath,
            String detail) {
        public StartupRecoveryResult {
            Objects.requireNonNull(status, "status");
            detail = detail == null ? "" : detail;
        }

        /**
         * False only for SAFE_BUT_JOURNAL_IO_FAILED; recoverAtStartup calls emergencySafe before
         * any status is chosen, so false reports unsettled journal state rather than an applied
         * pilot.
         */
        public boolean safe() {
            return status != StartupRecoveryStatus.SAFE_BUT_JOURNAL_IO_FAILED;
        }
    }

    public record DeterministicRunResult(
            ExperimentCoordinatorState finalState,
            List<ExperimentCoordinatorState> stateTrace,
            MeasurementWindow pre,
            MeasurementWindow experiment,
            MeasurementWindow recovery,
            ExperimentOutcome outcome,
            LearningEligibility learningEligibility,
            long preEndNs,
            long physicalApplyTimestampNs,
            long preExposureDelta,
            long experimentExposureDelta,
            boolean laneRetained,
            int legacyLearningWrites) {
        /**
         * The trace is copied first so the record does not change when the session's ArrayList
         * grows later; List.copyOf also throws on null elements.
         */
        public DeterministicRunResult {
            stateTrace = List.copyOf(stateTrace);
            Objects.requireNonNull(finalState, "finalState");
            Objects.requireNonNull(outcome, "outcome");
            Objects.requireNonNull(learningEligibility, "learningEligibility");
        }
    }

    /** Immutable UI/QA view; never mutates coordinator state. */
    public record RuntimeSnapshot(
            ExperimentCoordinatorState state,
            boolean armed,
            boolean automaticStartAllowed,
            String experimentId,
            LegacyInterventionLane.Mode laneMode,
            String laneOwner,
            long laneEpoch,
            boolean journalPresent,
            String journalState,
            long journalRevision,
            boolean serverObservationAvailable,
            long serverSessionId,
            long lastServerTickSequence,
            boolean lifecycleActive,
            String worldIdentity,
            String dimension,
            long reloadEpoch,
            int playerCount,
            boolean physicalFbbPack,
            boolean physicalVarintFastEnabled,
            int physicalVarintFastCap,
            boolean restartRecoveryPerformed,
            String restartRecoveryStatus,
            String abortReason,
            long runtimeObservations,
            long experimentsStarted,
            long physicalApplications,
            long legacyLearningWrites,
            Long armGeneration,
            String armId,
            String candidateId,
            String phase,
            Integer phaseTick,
            WindowEvidence pre,
            WindowEvidence experiment,
            WindowEvidence recovery,
            OutcomeSnapshot outcome) {}

    /**
     * Exclusive intervention lane; a session holds it through a token from tryAcquireIfNeutral and
     * hands it back with release unless the run ends with the lane retained.
     */
    private final LegacyInterventionLane lane;
    /**
     * Physical switch under test; its snapshot is captured before apply and is the target of every
     * rollback and read-back check.
     */
    private final FriendlyByteBufPilotIntervention pilot;
    private final PilotPerformanceEvaluator performanceEvaluator = new PilotPerformanceEvaluator();
    private final ComparabilityValidator comparabilityValidator = new ComparabilityValidator();
    /**
     * Injected clocks used by recovery and health reads; nowEpoch and nowMonotonic clamp them to
     * zero or above. Session stamps come from the sources clock instead.
     */
    private final LongSupplier epochMillis;
    private final LongSupplier monotonicNanos;

    /**
     * Volatile so state() can be read without the lock; every write happens inside a synchronized
     * method or session code reached from one.
     */
    private volatile ExperimentCoordinatorState state = ExperimentCoordinatorState.OBSERVING;
    private volatile StartupRecoveryResult lastRecovery;
    /**
     * This and the following store fields are replaced together by initializePersistence and stay
     * null until recoverAtStartup or a session start has run it, which is why the health getters
     * copy them to a local and test for null.
     */
    private volatile ExperimentJournalStore journalStore;
    private volatile CausalLearningLedgerStore causalLedgerStore;
    private volatile CausalLearningOutboxProcessor causalOutboxProcessor;
    private volatile Path causalLedgerPath;
    private volatile CandidateKnowledgeStore candidateKnowledgeStore;
    private volatile CandidateKnowledgeStore.LoadResult candidateKnowledgeResult;
    private volatile Path candidateDispositionEventPath;
    private volatile CandidateLifecycleStore candidateLifecycleStore;
    private volatile CandidateLifecycleStore.LoadResult candidateLifecycleResult;
    /**
     * Most recent journal entry this coordinator committed or read back; runtimeSnapshot and
     * causalPersistenceHealth report from it.
     */
    private volatile ExperimentJournalEntry lastJournalEntry;
    /**
     * Written by observeRuntime without the lock; both eligibility and the drift check for a
     * running session compare it with the arm's armedAt observation.
     */
    private volatile ExperimentRuntimeObservation lastRuntimeObservation;
    private volatile boolean restartRecoveryPerformed;
    private final AtomicLong runtimeObservations = new AtomicLong();
    private final AtomicLong experimentsStarted = new AtomicLong();
    private final AtomicLong physicalApplications = new AtomicLong();
    /**
     * Only grows; the pre-increment in armManualFbb makes 1 the first generation and 0 a marker
     * for never armed.
     */
    private long nextArmGeneration;
    /**
     * At most one pending or running arm; cleared when a runtime run finalizes, on runtime
     * failure, and in onRuntimeStopped. Not volatile, so it is only read under the lock.
     */
    private ManualArm manualArm;
    /**
     * Kept after the arm is cleared so runtimeSnapshot and rejected arm results can still name the
     * last arm.
     */
    private long lastArmGeneration;
    private String lastArmId = "";

    /**
     * Non-null while a run is in progress; it blocks new arms and new starts, and finish sets it
     * back to null.
     */
    private DeterministicSession deterministicSession;
    /**
     * finish always fills lastDeterministicRun, and also lastRuntimeRun when the run was
     * runtime-managed; startSession clears only the slot matching the kind of run it starts.
     */
    private DeterministicRunResult lastDeterministicRun;
    private DeterministicRunResult lastRuntimeRun;

    /**
     * Arm permission with the context it was granted in; exposureBaseline is the count a later
     * start must exceed, and started blocks a second start attempt while one is being made.
     */
    private static final class ManualArm {
        final long generation;
        final String id;
        final long exposureBaseline;
        final ExperimentRuntimeObservation armedAt;
        final ExperimentContext context;
        boolean started;

        ManualArm(
                long generation,
                String id,
                long exposureBaseline,
                ExperimentRuntimeObservation armedAt,
                ExperimentContext context) {
            this.generation = generation;
            this.id = id;
            this.exposureBaseline = exposureBaseline;
            this.armedAt = armedAt;
            this.context = context;
        }
    }

    public ExperimentCoordinator(
            LegacyInterventionLane lane, FriendlyByteBufPilotIntervention pilot) {
        // Uses wall-clock milliseconds for journal epochs and System.nanoTime for monotonic
        // stamps.
        this(lane, pilot, System::currentTimeMillis, System::nanoTime);
    }

    public ExperimentCoordinator(
            LegacyInterventionLane lane,
            FriendlyByteBufPilotIntervention pilot,
            LongSupplier epochMillis,
            LongSupplier monotonicNanos) {
        this.lane = Objects.requireNonNull(lane, "lane");
        this.pilot = Objects.requireNonNull(pilot, "pilot");
        this.epochMillis = Objects.requireNonNull(epochMillis, "epochMillis");
        this.monotonicNanos = Objects.requireNonNull(monotonicNanos, "monotonicNanos");
    }

    /** Forces the pilot safe and reconciles the journal left behind by a previous run. */
    public synchronized StartupRecoveryResult recoverAtStartup(Path journalPath) {
        // Stores are built first so journalStore is usable in every branch below; the pilot is
        // then forced safe before the journal is read, so the physical state is neutral whatever
        // the journal holds.
        initializePersistence(journalPath);
        pilot.emergencySafe();
        state = ExperimentCoordinatorState.OBSERVING;
        // Any in-memory run or arm from before is dropped without journaling; the durable journal
        // alone decides what happened to it.
        deterministicSession = null;
        manualArm = null;
        restartRecoveryPerformed = true;
        try {
            Optional<ExperimentJournalEntry> existing = journalStore.read();
            if (existing.isEmpty()) {
                lastJournalEntry = null;
                return remember(new StartupRecoveryResult(
                        StartupRecoveryStatus.NO_JOURNAL,
                        null,
                        null,
                        "no prior experiment journal"));
            }
            ExperimentJournalEntry durable = existing.get();
            lastJournalEntry = durable;
            // A non-terminal entry means a run stopped mid-phase; it is rewritten as an aborted
            // restart and committed so later starts see a terminal journal, and no outcome or
            // learning is produced.
            if (!durable.state().isTerminal()) {
                ExperimentJournalEntry abandoned =
                        durable.abortedRestart(nowEpoch(), nowMonotonic());
                journalStore.commit(abandoned);
                lastJournalEntry = abandoned;
                return remember(new StartupRecoveryResult(
                        StartupRecoveryStatus.ABORTED_NON_TERMINAL,
                        abandoned,
                        null,
                        "non-terminal phase became ABORTED(RESTART); no learning"));
            }
            // Terminal with an outbox that is not pending means nothing is left to deliver, so the
            // entry is kept as is.
            if (durable.causalOutbox().status() != CausalOutboxStatus.PENDING) {
                return remember(new StartupRecoveryResult(
                        StartupRecoveryStatus.TERMINAL_JOURNAL,
                        durable,
                        null,
                        "terminal journal retained; no outcome replay"));
            }
            // A pending outbox is delivered to the ledger now; the result entry replaces
            // lastJournalEntry and the status stays TERMINAL_JOURNAL whether or not delivery
            // succeeds.
            try {
                CausalLearningOutboxProcessor.ProcessResult recovered =
                        causalOutboxProcessor.process(durable, nowEpoch(), nowMonotonic());
                lastJournalEntry = recovered.durableEntry();
                return remember(new StartupRecoveryResult(
                        StartupRecoveryStatus.TERMINAL_JOURNAL,
                        lastJournalEntry,
                        null,
                        "terminal outbox reconciled without physical outcome replay: "
                                + recovered.status()));
            } catch (IOException deliveryFailure) {
                // After a failed delivery the journal is read again so lastJournalEntry shows what
                // is on disk; if that read also fails the entry read at the start is kept.
                try {
                    lastJournalEntry = journalStore.read().orElse(durable);
                } catch (IOException ignored) {
                    lastJournalEntry = durable;
                }
                return remember(new StartupRecoveryResult(
                        StartupRecoveryStatus.TERMINAL_JOURNAL,
                        lastJournalEntry,
                        null,
                        "terminal outbox remains pending; no physical outcome replay: "
                                + deliveryFailure));
            }
        } catch (IOException malformedOrIo) {
            // Reached when the first read or the aborted-restart commit throws. The file is moved
            // aside and a fresh entry with revision 1 is committed; with epoch 5000 its id is
            // "corrupt-recovery-5000".
            try {
                long epoch = nowEpoch();
                Path quarantined = journalStore.quarantineCorrupt(epoch).orElse(null);
                ExperimentJournalEntry recovery = ExperimentJournalEntry.corruptRestart(
                        1L,
                        "corrupt-recovery-" + epoch,
                        epoch,
                        nowMonotonic(),
                        pilot.snapshot().varintFastCap());
                journalStore.commit(recovery);
                lastJournalEntry = recovery;
                return remember(new StartupRecoveryResult(
                        StartupRecoveryStatus.ABORTED_CORRUPT,
                        recovery,
                        quarantined,
                        "invalid journal quarantined; safe and no learning"));
            } catch (IOException recoveryFailure) {
                // If quarantine or the new commit also fails, that failure is kept as suppressed
                // on the first exception, whose text becomes the detail.
                malformedOrIo.addSuppressed(recoveryFailure);
                return remember(new StartupRecoveryResult(
                        StartupRecoveryStatus.SAFE_BUT_JOURNAL_IO_FAILED,
                        null,
                        null,
                        malformedOrIo.toString()));
            }
        }
    }

    /** Package-private entry point for deterministic tests. */
    synchronized boolean startDeterministicForTest(
            ExperimentContext context,
            DeterministicExperimentSources sources,
            DeterministicExperimentConfig config,
            Path journalPath)
            throws IOException {
        // runtimeManaged false: the result lands only in lastDeterministicRun, no arm is touched,
        // and phase changes are not logged.
        return startSession(context, sources, config, journalPath, false);
    }

    private boolean startSession(
            ExperimentContext context,
            DeterministicExperimentSources sources,
            DeterministicExperimentConfig config,
            Path journalPath,
            boolean runtimeManaged)
            throws IOException {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(sources, "sources");
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(journalPath, "journalPath");
        // Only one run at a time, and only from OBSERVING; a refused start returns false rather
        // than throwing.
        if (state != ExperimentCoordinatorState.OBSERVING || deterministicSession != null) {
            return false;
        }
        // Stores are rebuilt from the given path on each start, so a different path switches the
        // journal, ledger and candidate files together.
        initializePersistence(journalPath);
        Optional<ExperimentJournalEntry> prior = journalStore.read();
        // A prior journal gates the start: a non-terminal entry means an unrecovered run, so the
        // start is refused; a pending outbox is first delivered, and a delivery failure refuses
        // the start after re-reading the journal.
        if (prior.isPresent()) {
            ExperimentJournalEntry durable = prior.get();
            if (!durable.state().isTerminal()) {
                return false;
            }
            if (durable.causalOutbox().status() == CausalOutboxStatus.PENDING) {
                try {
                    durable = causalOutboxProcessor
                            .process(durable, nowEpoch(), nowMonotonic())
                            .durableEntry();
                    lastJournalEntry = durable;
                } catch (IOException unavailable) {
                    lastJournalEntry = journalStore.read().orElse(durable);
                    return false;
                }
            }
            // After any delivery attempt, a pending, FAILED_INVALID or FAILED_CONFLICT outbox
            // still blocks; any other outbox status lets the start go on.
            if (durable.causalOutbox().status() == CausalOutboxStatus.PENDING
                    || durable.causalOutbox().status() == CausalOutboxStatus.FAILED_INVALID
                    || durable.causalOutbox().status() == CausalOutboxStatus.FAILED_CONFLICT) {
                return false;
            }
        }
        // Throws instead of returning false, so in the runtime path the catch in tickRuntimeFbb
        // forces safe and disarms.
        if (!FriendlyByteBufPilotIntervention.ACTION_ID.equals(context.candidate().actionId())) {
            throw new IllegalArgumentException("only the fixed FBB pilot is supported");
        }
        // Guards must report a continuous context in the same server session the tick source is
        // on; otherwise the start is refused before the lane is touched.
        DeterministicExperimentSources.GuardSnapshot initial = sources.guards().snapshot();
        if (!initial.contextContinuous()
                || initial.serverSessionId() != sources.serverTicks().sessionId()) {
            return false;
        }
        // The lane is taken only if it is neutral and the pilot reports a ready control state; the
        // experiment id is passed as the owner.
        LegacyInterventionLane.AcquireResult acquired =
                lane.tryAcquireIfNeutral(context.experimentId().value(), pilot::isReadyControlState);
        if (!acquired.acquired()) {
            return false;
        }
        // The captured state is what every rollback restores and every later read-back compares
        // with.
        FriendlyByteBufPilotIntervention.PhysicalState captured = pilot.snapshot();
        // Revisions continue from the journal on disk, read again here because outbox delivery
        // above may have committed a newer entry.
        long priorRevision =
                journalStore.read().map(ExperimentJournalEntry::journalRevision).orElse(0L);
        DeterministicSession session = new DeterministicSession(
                context, sources, config, acquired.token(), captured, priorRevision, runtimeManaged);
        deterministicSession = session;
        // Clears only the result slot for this kind of run so a stale outcome is not shown while
        // the new run is in progress.
        if (runtimeManaged) {
            lastRuntimeRun = null;
        } else {
            lastDeterministicRun = null;
        }
        // enterPre commits the PRE entry; if it throws, the session is dropped, the lane given
        // back and state reset before the failure is rethrown, and the start counter counts only
        // successful starts.
        try {
            session.enterPre();
            experimentsStarted.incrementAndGet();
            return true;
        } catch (IOException | RuntimeException failure) {
            deterministicSession = null;
            lane.release(acquired.token());
            state = ExperimentCoordinatorState.OBSERVING;
            throw failure;
        }
    }

    /** Advances the active deterministic run by one tick. */
    synchronized void tickDeterministicForTest() throws IOException {
        // finish sets the session to null when a run ends, so a tick after a finished run throws
        // here.
        if (deterministicSession == null) {
            throw new IllegalStateException("no deterministic run is active");
        }
        deterministicSession.tick();
    }

    synchronized DeterministicRunResult lastDeterministicRunForTest() {
        return lastDeterministicRun;
    }

    synchronized boolean deterministicRunActiveForTest() {
        return deterministicSession != null;
    }

    public ExperimentCoordinatorState state() {
        return state;
    }

    /**
     * Synchronized because manualArm is not volatile.
     */
    public synchronized boolean armed() {
        return manualArm != null;
    }

    /** Automatic start is never allowed; runs begin only from a manual arm. */
    public boolean canStartExperiment() {
        return false;
    }

    public LegacyInterventionLane.Mode laneMode() {
        return lane.mode();
    }

    public StartupRecoveryResult lastRecovery() {
        return lastRecovery;
    }

    public ExperimentJournalStore journalStore() {
        return journalStore;
    }

    /** Returns a diagnostic snapshot of causal persistence. */
    public CausalLearningOutboxProcessor.Health causalPersistenceHealth() throws IOException {
        // Copied once so a concurrent initializePersistence cannot swap the processor mid-call;
        // before initialization an all-zero NOT_INITIALIZED health is returned.
        CausalLearningOutboxProcessor processor = causalOutboxProcessor;
        if (processor == null) {
            return new CausalLearningOutboxProcessor.Health(
                    0L, 0L, 0L, 0L, 0L, 0L, 0L, "NOT_INITIALIZED");
        }
        return processor.health(lastJournalEntry, nowEpoch());
    }

    public CandidateKnowledgeStore.Health candidateKnowledgeHealth() {
        // Stays null until remember has run refreshCandidateKnowledge, so before startup recovery
        // a DEGRADED not-initialized placeholder is returned.
        CandidateKnowledgeStore.LoadResult result = candidateKnowledgeResult;
        if (result != null) {
            return result.health();
        }
        return new CandidateKnowledgeStore.Health(
                CandidateKnowledgeStore.Status.DEGRADED,
                0L,
                0L,
                "",
                0L,
                "",
                CandidateKnowledgeStore.ALGORITHM,
                "not-initialized",
                "candidate knowledge startup integration has not run");
    }

    public CandidateLifecycleStore.Health candidateLifecycleHealth() {
        // Same pattern as candidateKnowledgeHealth: a DEGRADED placeholder until startup recovery
        // has loaded the lifecycle store.
        CandidateLifecycleStore.LoadResult result = candidateLifecycleResult;
        if (result != null) {
            return result.health();
        }
        return new CandidateLifecycleStore.Health(
                CandidateLifecycleStore.Status.DEGRADED,
                0L,
                "",
                "",
                0L,
                "",
                CandidateLifecycleStore.ALGORITHM,
                0L,
                Map.of(),
                0L,
                0L,
                0L,
                "not-initialized",
                "candidate lifecycle startup integration has not run");
    }

    /** Materialized lifecycle view; empty until startup integration produced a ready result. */
    public Optional<CandidateLifecycleMaterializedSnapshot> candidateLifecycleSnapshot() {
        CandidateLifecycleStore.LoadResult result = candidateLifecycleResult;
        // A result that exists but is not ready yields empty as well, so callers never see a
        // degraded snapshot.
        return result != null && result.ready()
                ? Optional.of(result.snapshot())
                : Optional.empty();
    }

    /**
     * All side files sit next to the absolute, normalized journal path: for
     * /data/ao2/experiment.json they are causal-learning-ledger.jsonl, candidate-knowledge.json,
     * candidate-lifecycle-events.jsonl and candidate-lifecycle.json in /data/ao2.
     */
    private void initializePersistence(Path journalPath) {
        journalStore = new ExperimentJournalStore(journalPath);
        // getFileName is null for a root path such as "/", which cannot name the journal file.
        Path fileName = journalPath.getFileName();
        if (fileName == null) {
            throw new IllegalArgumentException("journalPath must name a file");
        }
        Path ledgerPath = journalPath
                .toAbsolutePath()
                .normalize()
                .resolveSibling("causal-learning-ledger.jsonl");
        this.causalLedgerPath = ledgerPath;
        causalLedgerStore = new CausalLearningLedgerStore(ledgerPath);
        causalOutboxProcessor = new CausalLearningOutboxProcessor(journalStore, causalLedgerStore);
        candidateKnowledgeStore = new CandidateKnowledgeStore(
                ledgerPath.resolveSibling("candidate-knowledge.json"));
        candidateDispositionEventPath = ledgerPath.resolveSibling("candidate-lifecycle-events.jsonl");
        candidateLifecycleStore = new CandidateLifecycleStore(
                ledgerPath.resolveSibling("candidate-lifecycle.json"));
    }

    /**
     * Records manual permission only. The experiment itself starts later from tickRuntimeFbb once the
     * arm's runtime context, exposure and guards are eligible.
     */
    public synchronized ManualArmResult armManualFbb(
            ExperimentRuntimeObservation observation,
            long currentExposure,
            Function<String, ExperimentContext> contextFactory) {
        Objects.requireNonNull(observation, "observation");
        Objects.requireNonNull(contextFactory, "contextFactory");
        // The arm needs an active lifecycle, at least one player and non-blank world and
        // dimension; such rejections report generation 0 and an empty id.
        if (!observation.lifecycleActive()
                || observation.playerCount() <= 0
                || observation.worldIdentity().isBlank()
                || observation.dimension().isBlank()) {
            return new ManualArmResult(
                    ManualArmStatus.REJECTED_INVALID_SESSION,
                    0L,
                    "",
                    "active singleplayer/server session is required");
        }
        // One arm at a time, and none while a run is in progress or state is not OBSERVING; the
        // rejection echoes the pending arm if there is one, otherwise the last arm.
        if (manualArm != null
                || deterministicSession != null
                || state != ExperimentCoordinatorState.OBSERVING) {
            return new ManualArmResult(
                    ManualArmStatus.REJECTED_ALREADY_ARMED,
                    manualArm == null ? lastArmGeneration : manualArm.generation,
                    manualArm == null ? lastArmId : manualArm.id,
                    "one manual FBB arm is already pending or active");
        }
        // If the counter wraps past Long.MAX_VALUE it turns negative and arming stops for good.
        long generation = ++nextArmGeneration;
        if (generation <= 0L) {
            throw new IllegalStateException("arm generation exhausted");
        }
        // With generation 3 and capture time 5000 the id is "fbb-pilot-arm-3-5000"; a negative
        // capture time is written as 0.
        String id = "fbb-pilot-arm-" + generation + "-"
                + Math.max(0L, observation.capturedAtEpochMs());
        // The generation is already consumed here, so if the factory fails or returns a non-FBB
        // candidate the next arm skips that number and no arm is stored.
        ExperimentContext context = Objects.requireNonNull(contextFactory.apply(id), "context");
        if (!FriendlyByteBufPilotIntervention.ACTION_ID.equals(context.candidate().actionId())) {
            throw new IllegalArgumentException("manual arm supports only FBB_PACK");
        }
        // A negative exposure reading is stored as 0; runtimeEligible later needs the live count
        // to be strictly above this baseline.
        manualArm = new ManualArm(
                generation,
                id,
                Math.max(0L, currentExposure),
                observation,
                context);
        lastArmGeneration = generation;
        lastArmId = id;
        return new ManualArmResult(
                ManualArmStatus.ARMED_WAITING,
                generation,
                id,
                "permission granted; waiting for exposure, health, neutrality and lane eligibility");
    }

    /**
     * Advances the active runtime session, or starts the armed one once the runtime context is eligible.
     * Any failure forces the pilot safe and disarms.
     */
    public synchronized void tickRuntimeFbb(
            DeterministicExperimentSources sources,
            DeterministicExperimentConfig config,
            Path journalPath) {
        Objects.requireNonNull(sources, "sources");
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(journalPath, "journalPath");
        try {
            // A running session is aborted when there is no arm, which includes a session started
            // by the test entry point, or when the runtime context has drifted from the one armed;
            // otherwise it advances one step.
            if (deterministicSession != null) {
                if (manualArm == null
                        || !runtimeContextMatches(manualArm, lastRuntimeObservation)) {
                    deterministicSession.shutdownAbort();
                    return;
                }
                deterministicSession.tick();
                return;
            }
            // Without a session a start is tried only for an arm not yet started, and only from
            // OBSERVING.
            ManualArm arm = manualArm;
            if (arm == null || arm.started || state != ExperimentCoordinatorState.OBSERVING) {
                return;
            }
            if (!runtimeEligible(arm, sources)) {
                return;
            }
            // started is set before the attempt and reset if startSession declines, so the next
            // tick retries; if startSession throws, the catch below drops the arm entirely.
            arm.started = true;
            boolean started = startSession(
                    arm.context,
                    sources,
                    config,
                    journalPath,
                    true);
            if (!started) {
                arm.started = false;
            }
        } catch (IOException | RuntimeException failure) {
            // Any failure forces the pilot safe, gives the lane back if a session held it, and
            // clears session and arm; no journal entry is written on this path.
            LOGGER.error("[AO2 Experiment] runtime pilot failure; forcing safe and disarming", failure);
            pilot.emergencySafe();
            if (deterministicSession != null) {
                deterministicSession.releaseLaneBestEffort();
            }
            deterministicSession = null;
            manualArm = null;
            state = ExperimentCoordinatorState.OBSERVING;
        }
    }

    /** Disarms and aborts any active session; falls back to emergency safe if the abort fails. */
    public synchronized void onRuntimeStopped() {
        // The arm is dropped first so no new start can follow; shutdownAbort normally finishes the
        // session, and finish clears it.
        manualArm = null;
        if (deterministicSession == null) {
            state = ExperimentCoordinatorState.OBSERVING;
            return;
        }
        try {
            deterministicSession.shutdownAbort();
        } catch (IOException | RuntimeException failure) {
            LOGGER.error("[AO2 Experiment] shutdown abort failed; forcing emergency safe", failure);
            pilot.emergencySafe();
            deterministicSession.releaseLaneBestEffort();
            deterministicSession = null;
            state = ExperimentCoordinatorState.OBSERVING;
        }
    }

    /**
     * Checks in order: unchanged context, new exposure since arming, healthy guards in the same
     * server session, a positive tick sequence, and a clean recent tick stretch. For a baseline of
     * 10, a count of 10 waits and 11 passes.
     */
    private boolean runtimeEligible(
            ManualArm arm,
            DeterministicExperimentSources sources) {
        ExperimentRuntimeObservation current = lastRuntimeObservation;
        if (!runtimeContextMatches(arm, current)) {
            return false;
        }
        if (sources.exposure().currentCount() <= arm.exposureBaseline) {
            return false;
        }
        DeterministicExperimentSources.GuardSnapshot guard = sources.guards().snapshot();
        if (!guard.contextContinuous()
                || guard.serverSessionId() != current.serverSessionId()
                || guard.safety() == SafetyVerdict.UNSAFE
                || guard.semantics() == SemanticVerdict.FAIL) {
            return false;
        }
        // Sequence 0 or less means no server tick has been seen yet.
        long sequence = sources.serverTicks().currentSequence();
        if (sequence <= 0L) {
            return false;
        }
        // Require a clean recent stretch of server ticks before starting.
        ServerTickSnapshot recent =
                sources.serverTicks().snapshotSince(
                        current.serverSessionId(), Math.max(0L, sequence - 20L));
        return recent != null
                && recent.active()
                && !recent.samples().isEmpty()
                && recent.lostBeforeCursorCount() == 0L
                && recent.anomalyCount() == 0L
                && recent.incompletePairCount() == 0L
                && recent.threadViolationCount() == 0L;
    }

    /**
     * A null observation, meaning observeRuntime has not run yet, never matches. The player count
     * must equal the armed count exactly, so a join or leave invalidates the arm and aborts a
     * running session.
     */
    private boolean runtimeContextMatches(
            ManualArm arm, ExperimentRuntimeObservation current) {
        return arm != null
                && current != null
                && current.lifecycleActive()
                && current.playerCount() > 0
                && current.serverSessionId() == arm.armedAt.serverSessionId()
                && current.reloadEpoch() == arm.armedAt.reloadEpoch()
                && current.playerCount() == arm.armedAt.playerCount()
                && current.worldIdentity().equals(arm.armedAt.worldIdentity())
                && current.dimension().equals(arm.armedAt.dimension());
    }

    public void observeRuntime(ExperimentRuntimeObservation observation) {
        // Not synchronized: a volatile write plus an atomic counter, so observation never waits on
        // the coordinator lock.
        lastRuntimeObservation = Objects.requireNonNull(observation, "observation");
        runtimeObservations.incrementAndGet();
    }

    /**
     * Shared fields are copied into locals once so the snapshot is built from one reading; while a
     * run is active its live windows and deltas are shown, otherwise those of the last
     * runtime-managed run.
     */
    public synchronized RuntimeSnapshot runtimeSnapshot() {
        ExperimentJournalEntry journal = lastJournalEntry;
        ExperimentRuntimeObservation runtime = lastRuntimeObservation;
        FriendlyByteBufPilotIntervention.PhysicalState physical = pilot.snapshot();
        StartupRecoveryResult recovery = lastRecovery;
        ManualArm arm = manualArm;
        DeterministicSession session = deterministicSession;
        DeterministicRunResult run = lastRuntimeRun;
        ExperimentOutcome result = run == null ? null : run.outcome();
        // phase and phaseTick are null when no session is active; the recovery window never
        // carries an exposure value.
        return new RuntimeSnapshot(
                state,
                armed(),
                canStartExperiment(),
                lane.currentExperimentId(),
                lane.mode(),
                lane.currentExperimentId(),
                lane.currentEpoch(),
                journal != null,
                journal == null ? "NONE" : journal.state().name(),
                journal == null ? 0L : journal.journalRevision(),
                runtime != null,
                runtime == null ? 0L : runtime.serverSessionId(),
                runtime == null ? 0L : runtime.lastServerTickSequence(),
                runtime != null && runtime.lifecycleActive(),
                runtime == null ? "" : runtime.worldIdentity(),
                runtime == null ? "" : runtime.dimension(),
                runtime == null ? 0L : runtime.reloadEpoch(),
                runtime == null ? 0 : runtime.playerCount(),
                physical.ao2FbbPack(),
                physical.varintFastEnabled(),
                physical.varintFastCap(),
                restartRecoveryPerformed,
                recovery == null ? "NOT_RUN" : recovery.status().name(),
                journal == null ? "" : journal.reason(),
                runtimeObservations.get(),
                experimentsStarted.get(),
                physicalApplications.get(),
                run == null ? 0L : run.legacyLearningWrites(),
                lastArmGeneration == 0L ? null : lastArmGeneration,
                arm == null ? lastArmId : arm.id,
                candidateId(session, run),
                session == null ? null : state.name(),
                session == null ? null : session.phaseTick(),
                evidence(
                        session == null ? (run == null ? null : run.pre()) : session.pre,
                        session == null
                                ? (run == null ? null : run.preExposureDelta())
                                : (Long) session.preExposureDelta),
                evidence(
                        session == null
                                ? (run == null ? null : run.experiment())
                                : session.experiment,
                        session == null
                                ? (run == null ? null : run.experimentExposureDelta())
                                : (Long) session.experimentExposureDelta),
                evidence(session == null ? (run == null ? null : run.recovery()) : session.recovery, null),
                outcome(result, run));
    }

    private String candidateId(DeterministicSession session, DeterministicRunResult run) {
        // Prefers the live session's candidate, then the last runtime run's outcome, else an empty
        // string.
        if (session != null) {
            return session.context.candidate().candidateId().value();
        }
        return run == null ? "" : run.outcome().candidateId().value();
    }

    private WindowEvidence evidence(MeasurementWindow window, Long exposure) {
        // With no window only the exposure is known; otherwise tickPairs is the count of
        // server-tick samples the window contains.
        if (window == null) {
            return new WindowEvidence(null, null, exposure);
        }
        return new WindowEvidence(
                window.summary().sampleCount(),
                window.summary().serverTickMeasurement().containedSamples().size(),
                exposure);
    }

    private OutcomeSnapshot outcome(ExperimentOutcome result, DeterministicRunResult run) {
        // Before any runtime run every field is null and the evidence map is empty.
        if (result == null || run == null) {
            return new OutcomeSnapshot(
                    null, null, null, null, null, null, null, null, null, null, null, null, Map.of());
        }
        // The reported reason is the first one the outcome's reason set yields, or empty when
        // there are none.
        String reason = result.reasons().stream().findFirst().map(Enum::name).orElse("");
        return new OutcomeSnapshot(
                result.performanceVerdict().name(),
                result.safetyVerdict().name(),
                result.semanticVerdict().name(),
                result.comparabilityVerdict().name(),
                result.verdict().name(),
                run.learningEligibility().name(),
                reason,
                result.effectSummary().get("performanceDiagnostic"),
                result.effectSummary().get("semanticSource"),
                result.effectSummary().get("semanticChecksPerformed"),
                optionalBoolean(result.effectSummary().get("semanticEvidenceAvailable")),
                result.effectSummary().get("semanticFailure"),
                result.effectSummary());
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case; any other non-null text gives
     * false, and a missing key stays null.
     */
    private Boolean optionalBoolean(String value) {
        return value == null ? null : Boolean.valueOf(value);
    }

    private StartupRecoveryResult remember(StartupRecoveryResult result) {
        // Every recovery result refreshes candidate knowledge and lifecycle before it is
        // published, so both health views are loaded once startup recovery returns.
        refreshCandidateKnowledge();
        lastRecovery = result;
        return result;
    }

    /**
     * Called only through remember, so knowledge and lifecycle are rebuilt only during startup
     * recovery. Knowledge is loaded from the ledger first because the lifecycle load takes its
     * result.
     */
    private void refreshCandidateKnowledge() {
        CandidateKnowledgeStore store = candidateKnowledgeStore;
        Path ledgerPath = causalLedgerPath;
        if (store == null || ledgerPath == null) {
            return;
        }
        CandidateKnowledgeStore.LoadResult loaded =
                store.loadOrRebuild(ledgerPath, nowEpoch());
        candidateKnowledgeResult = loaded;
        // A degraded load is still stored, so the health getters report the degradation instead of
        // the not-initialized placeholder.
        if (!loaded.ready()) {
            LOGGER.warn(
                    "[AO2 CandidateKnowledge] startup materialization degraded: {}",
                    loaded.health().detail());
        }
        refreshCandidateLifecycle(loaded);
    }

    private void refreshCandidateLifecycle(CandidateKnowledgeStore.LoadResult knowledge) {
        CandidateLifecycleStore store = candidateLifecycleStore;
        Path eventsPath = candidateDispositionEventPath;
        if (store == null || eventsPath == null) {
            return;
        }
        // The lifecycle is built from the knowledge result plus the disposition event file,
        // whether or not that knowledge load was ready.
        CandidateLifecycleStore.LoadResult loaded =
                store.loadOrRebuild(knowledge, eventsPath, nowEpoch());
        candidateLifecycleResult = loaded;
        if (!loaded.ready()) {
            LOGGER.warn(
                    "[AO2 CandidateLifecycle] startup materialization degraded: {}",
                    loaded.health().detail());
        }
    }

    private long nowEpoch() {
        // Negative clock readings are clamped to 0 so journal epochs are never negative.
        return Math.max(0L, epochMillis.getAsLong());
    }

    private long nowMonotonic() {
        return Math.max(0L, monotonicNanos.getAsLong());
    }

    /**
     * One run from start to finalization; it mutates the coordinator's state, journal, lane and
     * result fields directly, and its tick methods act on the coordinator's state field. Each
     * finishing path ends in finish, which clears deterministicSession.
     */
    private final class DeterministicSession {
        private final ExperimentContext context;
        private final DeterministicExperimentSources sources;
        private final DeterministicExperimentConfig config;
        /**
         * Measurement scope shared by all three windows, built from the context's target and
         * environment fingerprint.
         */
        private final MeasurementScope scope;
        private final long serverSessionId;
        /**
         * Starts with OBSERVING and gains one entry per transition and for FINALIZED; finish
         * copies it into the run result.
         */
        private final ArrayList<ExperimentCoordinatorState> trace = new ArrayList<>();

        private final LegacyInterventionLane.CoordinatedToken token;
        private final FriendlyByteBufPilotIntervention.PhysicalState captured;
        private final boolean runtimeManaged;
        /**
         * Last journal revision used; each phase or final entry pre-increments it, and finish
         * raises it to any higher revision the outbox processor wrote.
         */
        private long revision;
        /**
         * Highest stamp handed out; orderedStampAfter keeps all session event stamps strictly
         * increasing.
         */
        private long lastEventNs;
        private WindowAccumulator accumulator;
        /**
         * Server tick sequence at window open; closeWindow attaches the ticks recorded since then.
         */
        private long cursor;
        /**
         * Ticks counted in the current phase; openWindow resets it, and so does the apply step,
         * since no window is opened for STABILIZING.
         */
        private int phaseTicks;
        private int rollbackSettlingTicks;
        /**
         * Exposure count at window open; the pre and experiment deltas are measured from it.
         */
        private long exposureStart;
        private long preExposureDelta;
        private long experimentExposureDelta;
        private long preEndNs;
        private long physicalApplyTimestampNs;
        private MeasurementWindow pre;
        private MeasurementWindow experiment;
        private MeasurementWindow recovery;
        /**
         * Safety and semantics observed while running; a semantic FAIL is kept to the end, and a
         * PASS is never lowered back to NOT_VERIFIED.
         */
        private SafetyVerdict observedSafety = SafetyVerdict.SAFE;
        private SemanticVerdict observedSemantics = SemanticVerdict.NOT_VERIFIED;
        private String semanticSource = "COORDINATOR_DEFAULT";
        private String semanticChecksPerformed = "NO_SEMANTIC_EVIDENCE_OBSERVED";
        private boolean semanticEvidenceAvailable;
        private String semanticFailure = "";
        /**
         * Null until apply or rollback succeeds; the causal evidence reports such a null as
         * unavailable.
         */
        private FriendlyByteBufPilotIntervention.PhysicalState applied;
        private FriendlyByteBufPilotIntervention.PhysicalState rolledBack;
        /**
         * Set by abortTreatment and read by beginRollback when it finishes right away.
         */
        private EnumSet<ExperimentReason> pendingAbortReasons;

        DeterministicSession(
                ExperimentContext context,
                DeterministicExperimentSources sources,
                DeterministicExperimentConfig config,
                LegacyInterventionLane.CoordinatedToken token,
                FriendlyByteBufPilotIntervention.PhysicalState captured,
                long priorRevision,
                boolean runtimeManaged) {
            this.context = context;
            this.sources = sources;
            this.config = config;
            this.token = token;
            this.captured = captured;
            this.runtimeManaged = runtimeManaged;
            this.revision = priorRevision;
            // Fixed at start; every later guard check compares the guards and the tick source with
            // this id.
            this.serverSessionId = sources.serverTicks().sessionId();
            this.scope = new MeasurementScope(
                    context.target().targetKey(),
                    context.target().groupKey(),
                    context.target().threadRole(),
                    context.environment().fingerprintHash());
            trace.add(ExperimentCoordinatorState.OBSERVING);
        }

        /**
         * During ROLLING_BACK the settling counter is reported instead of phaseTicks.
         */
        int phaseTick() {
            return state == ExperimentCoordinatorState.ROLLING_BACK
                    ? rollbackSettlingTicks
                    : phaseTicks;
        }

        /**
         * The PRE window starts strictly after the context's creation stamp and after any stamp
         * already issued.
         */
        void enterPre() throws IOException {
            transition(ExperimentCoordinatorState.PRE, false);
            openWindow(WindowPhase.PRE, context.createdAtMonotonicNs());
        }

        /**
         * APPLYING and EVALUATING are passed through within a single tick, so a tick seen in them,
         * or in OBSERVING or FINALIZED, is rejected.
         */
        void tick() throws IOException {
            switch (state) {
                case PRE -> tickPre();
                case STABILIZING -> tickStabilizing();
                case EXPERIMENT -> tickExperiment();
                case ROLLING_BACK -> tickRollbackSettling();
                case RECOVERY -> tickRecovery();
                default -> throw new IllegalStateException("state does not accept ticks: " + state);
            }
        }

        private void tickPre() throws IOException {
            // Nothing is applied yet, so broken context simply finishes; guardsHealthy(false)
            // ignores an UNSAFE safety verdict and a semantic FAIL.
            if (!guardsHealthy(false)) {
                finishWithoutTreatment(
                        Set.of(ExperimentReason.INVALID_CONTEXT),
                        SafetyVerdict.UNKNOWN,
                        SemanticVerdict.NOT_VERIFIED);
                return;
            }
            // The pilot no longer reads back as captured before any apply: it is restored and the
            // run ends as invalid context; if that restore throws, the run ends as a rollback
            // failure with the lane retained.
            if (!pilot.verify(captured)) {
                try {
                    pilot.rollback(token, captured);
                    finishWithoutTreatment(
                            Set.of(ExperimentReason.INVALID_CONTEXT),
                            SafetyVerdict.UNKNOWN,
                            SemanticVerdict.NOT_VERIFIED);
                } catch (RuntimeException failure) {
                    finishRollbackFailure();
                }
                return;
            }
            addSample(WindowPhase.PRE);
            // Sample first, then count: with preTicks 3 the window closes on the third tick, after
            // that tick's sample.
            if (++phaseTicks < config.preTicks()) {
                return;
            }
            pre = closeWindow();
            preEndNs = pre.endMonotonicNs();
            // Exposure that went backwards counts as 0; below the minimum the run ends with
            // insufficient evidence and nothing applied.
            preExposureDelta = delta(sources.exposure().currentCount(), exposureStart);
            if (preExposureDelta < config.minimumExposureDelta()) {
                finishWithoutTreatment(
                        Set.of(ExperimentReason.INSUFFICIENT_EVIDENCE),
                        SafetyVerdict.UNKNOWN,
                        SemanticVerdict.NOT_VERIFIED);
                return;
            }
            // APPLYING is committed with the apply not yet confirmed, so a crash during apply
            // leaves a non-terminal journal that startup recovery marks aborted.
            transition(ExperimentCoordinatorState.APPLYING, false);
            // The apply stamp is strictly after the end of the PRE window.
            physicalApplyTimestampNs = orderedStampAfter(preEndNs);
            try {
                pilot.apply(token, captured);
                applied = pilot.snapshot();
            } catch (RuntimeException failure) {
                // An apply failure forces the pilot safe and ends the run with APPLY_FAILED; the
                // lane is given back.
                finishApplyFailure();
                return;
            }
            physicalApplications.incrementAndGet();
            // STABILIZING is the first entry journaled with the apply confirmed.
            transition(ExperimentCoordinatorState.STABILIZING, true);
            phaseTicks = 0;
        }

        private void tickStabilizing() throws IOException {
            // On unhealthy guards guardsHealthy has already aborted and finished the run, so only
            // a return is left.
            if (!guardsHealthy(true)) {
                return;
            }
            // Drift from the expected applied state during treatment is treated as a safety
            // violation and rolled back right away.
            if (!pilot.verify(pilot.expectedAppliedState())) {
                abortTreatment(
                        Set.of(ExperimentReason.SAFETY_VIOLATION),
                        SafetyVerdict.UNSAFE,
                        SemanticVerdict.NOT_VERIFIED);
                return;
            }
            if (++phaseTicks < config.stabilizingTicks()) {
                return;
            }
            transition(ExperimentCoordinatorState.EXPERIMENT, true);
            // The EXPERIMENT window is floored at the transition stamp so it starts after the
            // STABILIZING to EXPERIMENT change.
            openWindow(WindowPhase.EXPERIMENT, lastEventNs);
        }

        private void tickExperiment() throws IOException {
            if (!guardsHealthy(true)) {
                return;
            }
            if (!pilot.verify(pilot.expectedAppliedState())) {
                abortTreatment(
                        Set.of(ExperimentReason.SAFETY_VIOLATION),
                        SafetyVerdict.UNSAFE,
                        SemanticVerdict.NOT_VERIFIED);
                return;
            }
            addSample(WindowPhase.EXPERIMENT);
            if (++phaseTicks < config.experimentTicks()) {
                return;
            }
            experiment = closeWindow();
            // Exposure is measured from the experiment window's open; the normal rollback then
            // keeps settling and recovery ticks.
            experimentExposureDelta =
                    delta(sources.exposure().currentCount(), exposureStart);
            beginRollback(false);
        }

        private void beginRollback(boolean abortImmediately) throws IOException {
            // ROLLING_BACK is committed before the physical rollback, so a crash mid-rollback
            // leaves a non-terminal journal.
            transition(ExperimentCoordinatorState.ROLLING_BACK, true);
            try {
                pilot.rollback(token, captured);
                // A rollback that returns but does not read back as captured is handled like a
                // thrown one: emergency safe, rollback failure, lane retained.
                if (!pilot.verify(captured)) {
                    throw new IllegalStateException("rollback read-back mismatch");
                }
                rolledBack = pilot.snapshot();
            } catch (RuntimeException failure) {
                finishRollbackFailure();
                return;
            }
            // An abort ends the run directly after a verified rollback, with no settling or
            // recovery window, using the reasons and verdicts abortTreatment stored.
            if (abortImmediately) {
                finishAfterSafeRollback(currentAbortReasons(), observedSafety, observedSemantics);
                return;
            }
            rollbackSettlingTicks = 0;
        }

        private void tickRollbackSettling() throws IOException {
            // Settling ticks take no samples but still require the captured state to read back
            // each tick.
            if (!pilot.verify(captured)) {
                finishRollbackFailure();
                return;
            }
            DeterministicExperimentSources.GuardSnapshot guard = sources.guards().snapshot();
            if (!guard.contextContinuous() || guard.serverSessionId() != serverSessionId) {
                finishAfterSafeRollback(
                        Set.of(ExperimentReason.INVALID_CONTEXT),
                        SafetyVerdict.UNKNOWN,
                        SemanticVerdict.NOT_VERIFIED);
                return;
            }
            // With rollbackSettlingTicks 2, the second settling tick moves to RECOVERY and opens
            // its window.
            if (++rollbackSettlingTicks < config.rollbackSettlingTicks()) {
                return;
            }
            transition(ExperimentCoordinatorState.RECOVERY, false);
            openWindow(WindowPhase.RECOVERY, lastEventNs);
        }

        private void tickRecovery() throws IOException {
            // Same read-back and context checks as settling; only recovery ticks add samples.
            if (!pilot.verify(captured)) {
                finishRollbackFailure();
                return;
            }
            DeterministicExperimentSources.GuardSnapshot guard = sources.guards().snapshot();
            if (!guard.contextContinuous() || guard.serverSessionId() != serverSessionId) {
                finishAfterSafeRollback(
                        Set.of(ExperimentReason.INVALID_CONTEXT),
                        SafetyVerdict.UNKNOWN,
                        SemanticVerdict.NOT_VERIFIED);
                return;
            }
            addSample(WindowPhase.RECOVERY);
            if (++phaseTicks < config.recoveryTicks()) {
                return;
            }
            recovery = closeWindow();
            // EVALUATING is journaled before the evaluation, and evaluateAndFinish finalizes
            // within the same tick.
            transition(ExperimentCoordinatorState.EVALUATING, false);
            evaluateAndFinish();
        }

        private boolean guardsHealthy(boolean treatmentActive) throws IOException {
            DeterministicExperimentSources.GuardSnapshot guard = sources.guards().snapshot();
            // Context is checked first, against both the guard's session and the tick source's
            // session. With treatment active any failure aborts and finishes the run, so callers
            // must return at once on false.
            if (!guard.contextContinuous()
                    || guard.serverSessionId() != serverSessionId
                    || sources.serverTicks().sessionId() != serverSessionId) {
                if (treatmentActive) {
                    abortTreatment(
                            Set.of(ExperimentReason.INVALID_CONTEXT),
                            SafetyVerdict.UNKNOWN,
                            SemanticVerdict.NOT_VERIFIED);
                }
                return false;
            }
            // Semantic evidence is recorded before the verdict checks so an abort outcome carries
            // the latest semantic source.
            observeSemanticEvidence(guard);
            if (treatmentActive && guard.safety() == SafetyVerdict.UNSAFE) {
                abortTreatment(
                        Set.of(ExperimentReason.SAFETY_VIOLATION),
                        SafetyVerdict.UNSAFE,
                        observedSemantics);
                return false;
            }
            if (treatmentActive && observedSemantics == SemanticVerdict.FAIL) {
                abortTreatment(
                        Set.of(ExperimentReason.SEMANTIC_FAILURE),
                        observedSafety,
                        SemanticVerdict.FAIL);
                return false;
            }
            return true;
        }

        private void abortTreatment(
                Set<ExperimentReason> reasons, SafetyVerdict safety, SemanticVerdict semantics)
                throws IOException {
            // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so an empty set
            // is mapped to noneOf first.
            pendingAbortReasons = reasons.isEmpty()
                    ? EnumSet.noneOf(ExperimentReason.class)
                    : EnumSet.copyOf(reasons);
            observedSafety = safety;
            observedSemantics = semantics;
            beginRollback(true);
        }

        private Set<ExperimentReason> currentAbortReasons() {
            // Empty when no abort was recorded.
            return pendingAbortReasons == null ? Set.of() : Set.copyOf(pendingAbortReasons);
        }

        private void evaluateAndFinish() throws IOException {
            // Comparability is judged over the PRE, EXPERIMENT and RECOVERY summaries together.
            ComparabilityResult comparability = comparabilityValidator.validate(
                    List.of(pre.summary(), experiment.summary(), recovery.summary()),
                    context.validityContract(),
                    config.comparabilityPolicy());
            // Only the pre and experiment deltas must meet the minimum; with a minimum of 50,
            // deltas 60 and 40 make the evidence insufficient.
            boolean exposureSufficient =
                    preExposureDelta >= config.minimumExposureDelta()
                            && experimentExposureDelta >= config.minimumExposureDelta();
            PilotPerformanceEvaluator.Result performance = performanceEvaluator.evaluate(
                    pre.summary(),
                    experiment.summary(),
                    recovery.summary(),
                    comparability,
                    exposureSufficient,
                    config.performanceThresholds());
            Map<String, String> evidence = causalEvidence(performance.effectSummary());
            // Same empty-set guard as abortTreatment; a shortfall in exposure adds
            // INSUFFICIENT_EVIDENCE to the comparability reasons.
            EnumSet<ExperimentReason> reasons =
                    comparability.reasons().isEmpty()
                            ? EnumSet.noneOf(ExperimentReason.class)
                            : EnumSet.copyOf(comparability.reasons());
            if (!exposureSufficient) {
                reasons.add(ExperimentReason.INSUFFICIENT_EVIDENCE);
            }
            ExperimentOutcome outcome = ExperimentOutcome.evaluate(
                    context,
                    observedSafety,
                    performance.verdict(),
                    observedSemantics,
                    comparability.asExperimentAxis(),
                    performance.evidenceQuality(),
                    reasons,
                    context.createdAtEpochMs(),
                    sources.clock().epochMillis(),
                    evidence);
            finish(outcome, false);
        }

        private void finishWithoutTreatment(
                Set<ExperimentReason> reasons, SafetyVerdict safety, SemanticVerdict semantics)
                throws IOException {
            // Used when nothing was applied; the lane is given back.
            finish(incompleteOutcome(reasons, safety, semantics), false);
        }

        private void finishApplyFailure() throws IOException {
            // The pilot is forced safe before the outcome is built; the lane is given back.
            pilot.emergencySafe();
            finish(
                    incompleteOutcome(
                            Set.of(ExperimentReason.APPLY_FAILED),
                            SafetyVerdict.UNKNOWN,
                            SemanticVerdict.NOT_VERIFIED),
                    false);
        }

        private void finishRollbackFailure() throws IOException {
            // The lane is retained so no other owner takes it after an unverified rollback.
            pilot.emergencySafe();
            finish(
                    incompleteOutcome(
                            Set.of(ExperimentReason.ROLLBACK_FAILED),
                            SafetyVerdict.UNKNOWN,
                            SemanticVerdict.NOT_VERIFIED),
                    true);
        }

        private void finishAfterSafeRollback(
                Set<ExperimentReason> reasons, SafetyVerdict safety, SemanticVerdict semantics)
                throws IOException {
            // Same outcome as finishWithoutTreatment; used once a rollback has been verified, and
            // the lane is given back.
            finish(incompleteOutcome(reasons, safety, semantics), false);
        }

        private ExperimentOutcome incompleteOutcome(
                Set<ExperimentReason> reasons, SafetyVerdict safety, SemanticVerdict semantics) {
            // Performance is INCONCLUSIVE, comparability UNKNOWN and quality INSUFFICIENT, with
            // evidence marking the cycle as not eligible for evaluation.
            return ExperimentOutcome.evaluate(
                    context,
                    safety,
                    PerformanceVerdict.INCONCLUSIVE,
                    semantics,
                    ComparabilityVerdict.UNKNOWN,
                    EvidenceQuality.INSUFFICIENT,
                    reasons,
                    context.createdAtEpochMs(),
                    sources.clock().epochMillis(),
                    causalEvidence(Map.of(
                            "evaluation", "cycle-not-eligible-for-performance-evaluation",
                            "performanceDiagnostic", "CYCLE_NOT_ELIGIBLE")));
        }

        private void finish(ExperimentOutcome outcome, boolean retainLane) throws IOException {
            // A pilot that is not neutral at the end overrides whatever outcome was passed: it is
            // forced safe, the run becomes a rollback failure, and the lane is retained.
            if (!pilot.snapshot().neutral()) {
                pilot.emergencySafe();
                outcome = incompleteOutcome(
                        Set.of(ExperimentReason.ROLLBACK_FAILED),
                        SafetyVerdict.UNKNOWN,
                        SemanticVerdict.NOT_VERIFIED);
                retainLane = true;
            }
            LearningEligibility eligibility = CausalLearningGate.evaluate(outcome);
            // The outbox is prepared before state changes, so if that call throws the session is
            // still in its last phase.
            CausalOutboxEntry outbox = causalOutboxProcessor.prepare(
                    context, outcome, serverSessionId);
            if (!state.mayTransitionTo(ExperimentCoordinatorState.FINALIZED)) {
                throw new IllegalStateException("cannot finalize from " + state);
            }
            state = ExperimentCoordinatorState.FINALIZED;
            trace.add(state);
            // Only the first reason is journaled; the full reason set remains in the outcome.
            String reason = outcome.reasons().stream().findFirst().map(Enum::name).orElse("");
            ExperimentJournalEntry finalEntry = ExperimentJournalEntry.finalized(
                    ++revision,
                    context.experimentId().value(),
                    sources.clock().epochMillis(),
                    orderedStampAfter(lastEventNs),
                    pilot.snapshot().varintFastCap(),
                    reason,
                    outcome.verdict(),
                    eligibility,
                    outcome.effectSummary(),
                    outbox);
            // The final entry is committed before the lane is released; a release that returns
            // false is recorded as a retained lane.
            journalStore.commit(finalEntry);
            lastJournalEntry = finalEntry;
            boolean laneRetained = retainLane;
            if (!retainLane && !lane.release(token)) {
                laneRetained = true;
            }
            lastDeterministicRun = new DeterministicRunResult(
                    state,
                    trace,
                    pre,
                    experiment,
                    recovery,
                    outcome,
                    eligibility,
                    preEndNs,
                    physicalApplyTimestampNs,
                    preExposureDelta,
                    experimentExposureDelta,
                    laneRetained,
                    0);
            // Only runtime-managed runs clear the arm and return to OBSERVING; a run from the test
            // entry point leaves state at FINALIZED, which blocks arms and starts until something
            // resets it, such as onRuntimeStopped with no active session or recoverAtStartup.
            if (runtimeManaged) {
                lastRuntimeRun = lastDeterministicRun;
                manualArm = null;
                LOGGER.info(
                        "[AO2 Experiment] FINALIZED experiment={} verdict={} learning={} neutral={} laneRetained={}",
                        context.experimentId().value(),
                        outcome.verdict(),
                        eligibility,
                        pilot.snapshot().neutral(),
                        laneRetained);
                state = ExperimentCoordinatorState.OBSERVING;
            }
            // Ledger delivery comes after the final commit; a delivery failure is logged but not
            // thrown, leaving a pending outbox for startup recovery or the next start to retry,
            // and the revision never moves backwards.
            if (outbox.status() == CausalOutboxStatus.PENDING) {
                try {
                    lastJournalEntry = causalOutboxProcessor
                            .process(
                                    finalEntry,
                                    sources.clock().epochMillis(),
                                    orderedStampAfter(lastEventNs))
                            .durableEntry();
                    revision = Math.max(revision, lastJournalEntry.journalRevision());
                } catch (IOException deliveryFailure) {
                    try {
                        lastJournalEntry = journalStore.read().orElse(finalEntry);
                        revision = Math.max(revision, lastJournalEntry.journalRevision());
                    } catch (IOException ignored) {
                        lastJournalEntry = finalEntry;
                    }
                    LOGGER.warn(
                            "[AO2 Causal Ledger] terminal outbox remains pending experiment={}",
                            context.experimentId().value(),
                            deliveryFailure);
                }
            }
            // Cleared last, so every path above still sees the session as active.
            deterministicSession = null;
        }

        void shutdownAbort() throws IOException {
            // PRE has nothing applied; STABILIZING and EXPERIMENT roll back and finish at once;
            // ROLLING_BACK and RECOVERY restore again only if the read-back differs. Any other
            // state gets emergency safe and cleanup without a final journal entry.
            if (state == ExperimentCoordinatorState.PRE) {
                finishWithoutTreatment(
                        Set.of(ExperimentReason.INVALID_CONTEXT),
                        SafetyVerdict.UNKNOWN,
                        SemanticVerdict.NOT_VERIFIED);
            } else if (state == ExperimentCoordinatorState.STABILIZING
                    || state == ExperimentCoordinatorState.EXPERIMENT) {
                abortTreatment(
                        Set.of(ExperimentReason.INVALID_CONTEXT),
                        SafetyVerdict.UNKNOWN,
                        SemanticVerdict.NOT_VERIFIED);
            } else if (state == ExperimentCoordinatorState.ROLLING_BACK
                    || state == ExperimentCoordinatorState.RECOVERY) {
                if (!pilot.verify(captured)) {
                    // If this restore throws, the exception reaches the caller, whose catch forces
                    // emergency safe.
                    pilot.rollback(token, captured);
                }
                finishAfterSafeRollback(
                        Set.of(ExperimentReason.INVALID_CONTEXT),
                        SafetyVerdict.UNKNOWN,
                        SemanticVerdict.NOT_VERIFIED);
            } else {
                pilot.emergencySafe();
                releaseLaneBestEffort();
                deterministicSession = null;
                state = ExperimentCoordinatorState.OBSERVING;
            }
        }

        void releaseLaneBestEffort() {
            // Exceptions from release are swallowed so cleanup cannot replace the failure being
            // handled.
            try {
                lane.release(token);
            } catch (RuntimeException ignored) {
                // Emergency cleanup must not hide the original terminal exception.
            }
        }

        private void openWindow(WindowPhase phase, long floor) {
            // The window starts strictly after the floor and all earlier stamps; its end adds the
            // configured duration with an overflow check.
            long start = orderedStampAfter(floor);
            accumulator = new WindowAccumulator(
                    phase,
                    scope,
                    start,
                    safeAdd(start, config.measurementWindowDurationNs()),
                    config.subwindowDurationNs(),
                    config.maximumSamples());
            // Tick cursor, exposure start and the phase counter are reset together so each window
            // measures only its own phase.
            cursor = sources.serverTicks().currentSequence();
            exposureStart = sources.exposure().currentCount();
            phaseTicks = 0;
        }

        private void observeSemanticEvidence(
                DeterministicExperimentSources.GuardSnapshot guard) {
            // FAIL is sticky: once seen, later guard readings cannot replace its details.
            if (observedSemantics == SemanticVerdict.FAIL) {
                return;
            }
            // A blank failure text from the guard is recorded as "GUARD_REPORTED_FAIL" so the
            // failure stays visible in the evidence.
            if (guard.semantics() == SemanticVerdict.FAIL) {
                observedSemantics = SemanticVerdict.FAIL;
                semanticSource = guard.semanticSource();
                semanticChecksPerformed = guard.semanticChecksPerformed();
                semanticEvidenceAvailable = guard.semanticEvidenceAvailable();
                semanticFailure = guard.semanticFailure().isBlank()
                        ? "GUARD_REPORTED_FAIL" : guard.semanticFailure();
                return;
            }
            // PASS counts only when the guard says evidence is available; a PASS without evidence
            // falls through.
            if (guard.semantics() == SemanticVerdict.PASS
                    && guard.semanticEvidenceAvailable()) {
                observedSemantics = SemanticVerdict.PASS;
                semanticSource = guard.semanticSource();
                semanticChecksPerformed = guard.semanticChecksPerformed();
                semanticEvidenceAvailable = true;
                semanticFailure = "";
                return;
            }
            // A PASS already recorded is kept when later readings have no evidence; otherwise
            // NOT_VERIFIED is recorded with the guard's source.
            if (observedSemantics == SemanticVerdict.PASS) {
                return;
            }
            observedSemantics = SemanticVerdict.NOT_VERIFIED;
            semanticSource = guard.semanticSource();
            semanticChecksPerformed = guard.semanticChecksPerformed();
            semanticEvidenceAvailable = false;
            semanticFailure = "";
        }

        private Map<String, String> causalEvidence(Map<String, String> performanceEvidence) {
            // Insertion order is kept: performance keys first, then the semantic keys, which
            // replace any same-named performance keys, then the three physical states.
            LinkedHashMap<String, String> evidence = new LinkedHashMap<>();
            if (performanceEvidence != null) {
                evidence.putAll(performanceEvidence);
            }
            evidence.put("semanticSource", semanticSource);
            evidence.put("semanticChecksPerformed", semanticChecksPerformed);
            evidence.put(
                    "semanticEvidenceAvailable", Boolean.toString(semanticEvidenceAvailable));
            evidence.put("semanticFailure", semanticFailure);
            appendPhysicalEvidence(evidence, "capturedPhysicalState", captured);
            appendPhysicalEvidence(evidence, "appliedPhysicalState", applied);
            appendPhysicalEvidence(evidence, "rollbackPhysicalState", rolledBack);
            return evidence;
        }

        private void appendPhysicalEvidence(
                Map<String, String> evidence,
                String prefix,
                FriendlyByteBufPilotIntervention.PhysicalState value) {
            // A null state writes only the availability flag: for applied it is
            // "appliedPhysicalState.available" set to "false".
            evidence.put(prefix + ".available", Boolean.toString(value != null));
            if (value == null) {
                return;
            }
            evidence.put(prefix + ".ao2FbbPack", Boolean.toString(value.ao2FbbPack()));
            evidence.put(
                    prefix + ".varintFastEnabled",
                    Boolean.toString(value.varintFastEnabled()));
            evidence.put(prefix + ".varintFastCap", Integer.toString(value.varintFastCap()));
        }

        private void addSample(WindowPhase phase) {
            // A null sample is skipped, so a window's sample count can be lower than its tick
            // count.
            MeasurementSample sample = sources.samples().sample(phase, phaseTicks, sources.clock().monotonicNanos());
            if (sample != null) {
                accumulator.add(sample);
            }
        }

        private MeasurementWindow closeWindow() {
            // The server ticks since the window opened are attached before closing; the
            // accumulator is then nulled, so a stray addSample would throw NullPointerException.
            accumulator.attachServerTickSnapshot(
                    sources.serverTicks().snapshotSince(serverSessionId, cursor),
                    config.serverTickOverBudgetThresholdNs());
            MeasurementWindow closed = accumulator.close();
            accumulator = null;
            return closed;
        }

        private void transition(ExperimentCoordinatorState next, boolean physicalApplyConfirmed)
                throws IOException {
            // Transitions follow the state type's own rules; an invalid step throws before
            // anything is journaled.
            if (!state.mayTransitionTo(next)) {
                throw new IllegalStateException("invalid transition " + state + " -> " + next);
            }
            state = next;
            trace.add(next);
            long entered = orderedStampAfter(lastEventNs);
            ExperimentJournalEntry phaseEntry = ExperimentJournalEntry.phase(
                    ++revision,
                    context.experimentId().value(),
                    next,
                    sources.clock().epochMillis(),
                    entered,
                    token.epoch(),
                    physicalApplyConfirmed,
                    captured.ao2FbbPack(),
                    captured.varintFastEnabled(),
                    captured.varintFastCap());
            journalStore.commit(phaseEntry);
            lastJournalEntry = phaseEntry;
            // Only runtime-managed runs log each phase, tagged with the last arm id and lane
            // epoch.
            if (runtimeManaged) {
                LOGGER.info(
                        "[AO2 Experiment] {} experiment={} arm={} laneEpoch={}",
                        next,
                        context.experimentId().value(),
                        lastArmId,
                        token.epoch());
            }
        }

        private long orderedStampAfter(long floor) {
            // The stamp is one above the largest of the clock, the last stamp and the floor: clock
            // 100, last 150 and floor 120 give 151, and a following call with clock 100 gives 152.
            long clock = Math.max(0L, sources.clock().monotonicNanos());
            long base = Math.max(Math.max(clock, lastEventNs), floor);
            if (base == Long.MAX_VALUE) {
                throw new IllegalStateException("monotonic order exhausted");
            }
            lastEventNs = base + 1L;
            return lastEventNs;
        }

        private long safeAdd(long left, long right) {
            // Throws instead of wrapping: a start of Long.MAX_VALUE minus 5 plus a duration of 10
            // fails here.
            if (Long.MAX_VALUE - left < right) {
                throw new IllegalStateException("timestamp overflow");
            }
            return left + right;
        }

        private long delta(long end, long start) {
            // A counter that went backwards gives 0, not a negative delta: end 40 and start 55
            // give 0.
            return end < start ? 0L : end - start;
        }
    }
}
