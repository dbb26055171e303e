/*
 * Wires live server state into a DeterministicExperimentSources: the system clocks, a per-tick
 * sample built from the server tick monitor, tick evidence read by session and sequence, a
 * non-negative exposure count and a health guard. Every callback fetches a fresh runtime
 * observation through current and a fresh monitor snapshot, so nothing is cached between calls.
 * sample and guard apply the same snapshot health counters, and guard also requires an active
 * lifecycle and at least one player.
 */
package org.evrivel.experiment;

import java.util.List;
import java.util.Objects;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

import org.evrivel.observation.ServerTickMonitor;
import org.evrivel.observation.ServerTickSample;
import org.evrivel.observation.ServerTickSnapshot;

/** Runtime adapter from real runtime observers to deterministic experiment-source contracts. */
public final class RuntimeFbbExperimentSources {
    private final ServerTickMonitor monitor;
    private final MinecraftServer server;
    private final LongSupplier exposure;
    private final Supplier<ExperimentRuntimeObservation> observation;
    private final DeterministicExperimentSources sources;

    public RuntimeFbbExperimentSources(
            ServerTickMonitor monitor,
            MinecraftServer server,
            LongSupplier exposure,
            Supplier<ExperimentRuntimeObservation> observation
    ) {
        this.monitor = Objects.requireNonNull(monitor, "monitor");
        this.server = Objects.requireNonNull(server, "server");
        this.exposure = Objects.requireNonNull(exposure, "exposure");
        this.observation = Objects.requireNonNull(observation, "observation");
        // The clock pairs wall time for epoch stamps with System.nanoTime for intervals; exposure
        // is clamped so a negative supplier value reads as 0.
        this.sources = new DeterministicExperimentSources(
                new DeterministicExperimentSources.ExperimentClock() {
                    @Override public long epochMillis() { return System.currentTimeMillis(); }
                    @Override public long monotonicNanos() { return System.nanoTime(); }
                },
                this::sample,
                new DeterministicExperimentSources.ServerTickEvidenceSource() {
                    // Each accessor calls current anew, so session and sequence reflect the
                    // supplier's latest observation.
                    @Override public long sessionId() { return current().serverSessionId(); }
                    @Override public long currentSequence() { return current().lastServerTickSequence(); }
                    @Override public ServerTickSnapshot snapshotSince(
                            long sessionId, long afterSequence
                    ) {
                        return monitor.snapshotSession(sessionId, afterSequence);
                    }
                },
                () -> Math.max(0L, this.exposure.getAsLong()),
                this::guard
        );
    }

    public DeterministicExperimentSources sources() { return sources; }

    /**
     * Asks the monitor for ticks after the sequence just before the latest one, clamped at 0. The
     * last sample's duration is converted from nanoseconds to milliseconds, so 48_500_000 ns
     * becomes 48.5 ms; with no snapshot or no samples the reading stays unavailable and overhead
     * stays 0.
     */
    private MeasurementSample sample(WindowPhase phase, int phaseTick, long monotonicNs) {
        ExperimentRuntimeObservation current = current();
        ServerTickSnapshot latest = monitor.snapshotSession(
                current.serverSessionId(), Math.max(0L, current.lastServerTickSequence() - 1L));
        MetricReading tickDuration = MetricReading.unavailable();
        long overhead = 0L;
        if (latest != null) {
            List<ServerTickSample> samples = latest.samples();
            if (!samples.isEmpty()) {
                tickDuration = MetricReading.available(
                        samples.get(samples.size() - 1).minecraftRecordedServerTickDurationNs() / 1_000_000.0);
            }
            // Overhead is the larger of the snapshot's end-handler and record-write maxima.
            overhead = Math.max(latest.overhead().endHandlerMaxNs(), latest.overhead().recordWriteMaxNs());
        }
        // No pressure signals are collected here, so every pressure reading is unavailable, and
        // the frame interval is passed as null for the adapter to replace.
        MetricReading unavailable = MetricReading.unavailable();
        PressureReadings pressure = new PressureReadings(
                unavailable, unavailable, unavailable, unavailable,
                unavailable, unavailable, EvidenceAvailability.UNAVAILABLE, false);
        // Any positive exposure marks both the exact target and its group as present.
        boolean hookObserved = Math.max(0L, exposure.getAsLong()) > 0L;
        return MeasurementSampleRuntimeAdapter.adapt(
                monotonicNs, marker(current), sampling(latest), hookObserved, hookObserved,
                pressure, null, tickDuration, overhead);
    }

    /**
     * Looks back over the last 20 sequences; the guard is SAFE only when the lifecycle is active,
     * at least one player is online and the snapshot is active with zero lost, anomaly,
     * incomplete-pair and thread-violation counts. The semantic verdict is always NOT_VERIFIED.
     */
    private DeterministicExperimentSources.GuardSnapshot guard(
    ) {
        ExperimentRuntimeObservation current = current();
        ServerTickSnapshot latest = monitor.snapshotSession(
                current.serverSessionId(), Math.max(0L, current.lastServerTickSequence() - 20L));
        boolean healthy = current.lifecycleActive()
                && current.playerCount() > 0
                && latest != null
                && latest.active()
                && latest.lostBeforeCursorCount() == 0L
                && latest.anomalyCount() == 0L
                && latest.incompletePairCount() == 0L
                && latest.threadViolationCount() == 0L;
        return new DeterministicExperimentSources.GuardSnapshot(current.serverSessionId(), healthy,
                healthy ? SafetyVerdict.SAFE : SafetyVerdict.UNSAFE,
                SemanticVerdict.NOT_VERIFIED,
                "RUNTIME_FBB_GUARD",
                "NO_EXPLICIT_SEMANTIC_FAILURE_OBSERVED", false, "");
    }

    /**
     * Uses the same four zero counters as guard, but not lifecycle or player count. When
     * unhealthy, the lost count passed on is 1 if no snapshot exists, else the snapshot's
     * lost-before-cursor count.
     */
    private SamplingObservation sampling(ServerTickSnapshot latest) {
        boolean healthy = latest != null && latest.active()
                && latest.lostBeforeCursorCount() == 0L
                && latest.anomalyCount() == 0L
                && latest.incompletePairCount() == 0L
                && latest.threadViolationCount() == 0L;
        return healthy ? SamplingObservation.healthy("SERVER_TICK_MONITOR")
                : new SamplingObservation(false, latest == null ? 1L : latest.lostBeforeCursorCount(),
                0.0, latest != null, latest != null, "SERVER_TICK_MONITOR_DEGRADED");
    }

    /**
     * Lifecycle maps only to ACTIVE or SHUTTING_DOWN; the last argument is 1 when any player is
     * present and 0 otherwise.
     */
    private WindowContextMarker marker(ExperimentRuntimeObservation current) {
        return new WindowContextMarker(
                current.worldIdentity(), current.dimension(), current.reloadEpoch(),
                current.serverSessionId(), current.lifecycleActive()
                ? LifecycleState.ACTIVE : LifecycleState.SHUTTING_DOWN,
                current.playerCount(), current.playerCount() > 0 ? 1 : 0);
    }

    /**
     * A null observation from the supplier throws NullPointerException naming the runtime
     * observation, which propagates out of whichever callback asked.
     */
    private ExperimentRuntimeObservation current() {
        return Objects.requireNonNull(observation.get(), "runtime observation");
    }
}
