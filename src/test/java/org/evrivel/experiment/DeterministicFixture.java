/*
 * Tests build the fixture with an experiment id and a session id, call start() with a journal
 * path, and then advance time through tick(), tickUntil() or runToEnd(). The lambdas given to
 * DeterministicExperimentSources read the mutable fields nowNs, ticks and exposure. Each tick()
 * updates those fields before it calls the coordinator, so the coordinator sees the new values
 * during that call. The session id given to the context, the tick source and the guard is the same
 * one, so two fixtures with different ids appear as separate server sessions.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.evrivel.FriendlyByteBufPilotIntervention;
import org.evrivel.LegacyInterventionLane;
import org.evrivel.observation.ServerTickSample;
import org.evrivel.observation.ServerTickSnapshot;

/**
 * One process's coordinator with deterministic sources: every tick moves the clock 40 ms, records
 * one ~20 ms server tick, raises exposure by 2 and takes one sample; guards stay healthy.
 */
final class DeterministicFixture {
    static final long TICK_NS = 40_000_000L;

    final LegacyInterventionLane lane = new LegacyInterventionLane();
    final FriendlyByteBufPilotIntervention pilot = new FriendlyByteBufPilotIntervention(lane);
    final ExperimentCoordinator coordinator;
    final ExperimentContext context;
    final DeterministicExperimentSources sources;
    private final List<ServerTickSample> ticks = new ArrayList<>();
    /**
     * Monotonic time starts at 1 ms, and epochMs is derived from it.
     */
    private long nowNs = 1_000_000L;
    private long exposure;

    DeterministicFixture(String experimentId, long sessionId) {
        // The coordinator and the sources read the same clock fields, so their times always agree.
        coordinator = new ExperimentCoordinator(lane, pilot, this::epochMs, () -> nowNs);
        context = RuntimeFbbPilotContextFactory.create(experimentId, new ExperimentRuntimeObservation(
                epochMs(), nowNs, sessionId, 0L, true, "world", "minecraft:overworld", 0L, 1));
        WindowContextMarker marker = new WindowContextMarker(
                "world", "minecraft:overworld", 0L, sessionId, LifecycleState.ACTIVE, 1, 1);
        MetricReading none = MetricReading.unavailable();
        sources = new DeterministicExperimentSources(
                new DeterministicExperimentSources.ExperimentClock() {
                    @Override public long epochMillis() { return epochMs(); }
                    @Override public long monotonicNanos() { return nowNs; }
                },
                (phase, sequence, monotonicNs) -> new MeasurementSample(
                        monotonicNs, marker, SamplingObservation.healthy("FIXTURE"), true, true,
                        none, none, none, none, none, none, none, MetricReading.available(20.0), 0L),
                new DeterministicExperimentSources.ServerTickEvidenceSource() {
                    @Override public long sessionId() { return sessionId; }
                    @Override public long currentSequence() { return ticks.size(); }
                    @Override public ServerTickSnapshot snapshotSince(long session, long since) {
                        // Sequence n sits at index n - 1, so the ticks after `since` start at index since.
                        return new ServerTickSnapshot(session, true, ticks.size(),
                                List.copyOf(ticks.subList((int) Math.min(since, ticks.size()), ticks.size())),
                                0L, 0L, 0L, 0L, 0L, new ServerTickSnapshot.Overhead(0L, 0L));
                    }
                },
                () -> exposure,
                () -> DeterministicExperimentSources.GuardSnapshot.healthy(sessionId));
    }

    long epochMs() {
        // Epoch milliseconds are a fixed base plus monotonic milliseconds. For example, nowNs =
        // 41_000_000 gives base + 41.
        return 1_700_000_000_000L + nowNs / 1_000_000L;
    }

    boolean start(Path journal) throws IOException {
        return coordinator.startDeterministicForTest(
                context, sources, DeterministicExperimentConfig.fbbPilotDefaults(), journal);
    }

    void tick() throws IOException {
        nowNs += TICK_NS;
        // Spans repeat 20.0, 20.1, 20.2, 20.3 and 20.4 ms every five ticks, so the timing is
        // near-constant but not identical.
        long span = 20_000_000L + (ticks.size() % 5) * 100_000L;
        // The server tick starts 30 ms before now, so it has ended before the coordinator is
        // ticked.
        long start = nowNs - 30_000_000L;
        // The sequence is the size before adding plus one, so sequence n sits at index n - 1 as
        // snapshotSince expects.
        ticks.add(new ServerTickSample(ticks.size() + 1, start, start + span, span, span - 1_000_000L));
        exposure += 2;
        coordinator.tickDeterministicForTest();
    }

    void tickUntil(ExperimentCoordinatorState state) throws IOException {
        // A cap of about two thousand ticks turns a run that never gets there into a failure and
        // not an endless loop.
        for (int i = 0; coordinator.state() != state; i++) {
            if (i > 2_000) {
                throw new AssertionError("never reached " + state);
            }
            tick();
        }
    }

    void runToEnd() throws IOException {
        // Runs until the coordinator reports no active deterministic run, with the same cap on
        // ticks.
        for (int i = 0; coordinator.deterministicRunActiveForTest(); i++) {
            if (i > 2_000) {
                throw new AssertionError("run did not finish");
            }
            tick();
        }
    }
}
