/*
 * Builds three synthetic measurement windows, pre, experiment and recovery, and checks how
 * ComparabilityValidator judges them. One case also runs them through PilotPerformanceEvaluator.
 * window() fills a WindowAccumulator with 200 ticks 50 ms apart over 10 s and takes one sample per
 * tick from a Samples function. It then attaches a server tick snapshot whose tick list a
 * UnaryOperator may rewrite. The parameterized test changes a single window per case, through its
 * samples or its ticks. It expects exactly the reasons that case names, and INVALID whenever any
 * reason is present.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.evrivel.observation.ServerTickSample;
import org.evrivel.observation.ServerTickSnapshot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class ComparabilityValidatorTest {
    /**
     * Nanoseconds in one millisecond.
     */
    private static final long MS = 1_000_000L;
    private static final DeterministicExperimentConfig CONFIG = DeterministicExperimentConfig.fbbPilotDefaults();
    private static final ValidityContract CONTRACT = new ValidityContract(120, 0.20, 0.20, true, true, true);
    private static final MetricReading NONE = MetricReading.unavailable();
    private static final SamplingObservation HEALTHY = SamplingObservation.healthy("test");

    /** The sample taken on one 50 ms tick. */
    interface Samples {
        MeasurementSample at(int tick, long ns);
    }

    /**
     * Reload epoch 0, one player, healthy sampling, target present and CPU share 0.1 in every
     * sample, so STEADY windows match each other in context.
     */
    private static final Samples STEADY = (tick, ns) -> sample(ns, marker(0L, 1), HEALTHY, true, 0.1);

    @Test
    void tenPercentFasterTicksThatRecoverAreAnImprovementOnValidWindows() {
        // The experiment window runs 9 ms and 7.2 ms against 10 ms and 8 ms before and after, so
        // both timings are 10% lower. Recovery returns to the pre level.
        WindowSummary pre = window(0, 10 * MS, 8 * MS, STEADY, UnaryOperator.identity()).summary();
        WindowSummary experiment = window(1, 9 * MS, 7_200_000L, STEADY, UnaryOperator.identity()).summary();
        WindowSummary recovery = window(2, 10 * MS, 8 * MS, STEADY, UnaryOperator.identity()).summary();
        ComparabilityResult comparability = new ComparabilityValidator()
                .validate(List.of(pre, experiment, recovery), CONTRACT, CONFIG.comparabilityPolicy());

        PilotPerformanceEvaluator.Result result = new PilotPerformanceEvaluator().evaluate(
                pre, experiment, recovery, comparability, true, CONFIG.performanceThresholds());

        assertEquals(ComparabilityStatus.VALID, comparability.status());
        assertEquals(PerformanceVerdict.IMPROVED, result.verdict());
    }

    static Stream<Arguments> rules() {
        UnaryOperator<List<ServerTickSample>> same = UnaryOperator.identity();
        // Per case: epoch 7 differs from 0 in the experiment window. Every fourth sample is
        // unhealthy, which is 50 of 200. The target is present only when tick % 5 is 3 or 4, so it
        // is absent on 3 ticks of every 5. Sequences 1 to 40 of the pre window become 30 ms ticks.
        // Recovery has 2 players instead of 1. CPU share is 0.5 against 0.1. CPU is unavailable.
        // Recovery keeps only 100 of its 200 ticks.
        return Stream.of(
                Arguments.of(Set.of(ExperimentReason.INVALID_CONTEXT), 1,
                        (Samples) (tick, ns) -> sample(ns, marker(7L, 1), HEALTHY, true, 0.1), same),
                Arguments.of(Set.of(ExperimentReason.SAMPLING_DEGRADED), 1,
                        (Samples) (tick, ns) -> sample(ns, marker(0L, 1), tick % 4 == 0
                                ? new SamplingObservation(false, 0L, 0.0, true, true, "test") : HEALTHY, true, 0.1),
                        same),
                Arguments.of(Set.of(ExperimentReason.TARGET_DISAPPEARED), 1,
                        (Samples) (tick, ns) -> sample(ns, marker(0L, 1), HEALTHY, tick % 5 > 2, 0.1), same),
                Arguments.of(Set.of(ExperimentReason.BASELINE_UNSTABLE), 0, STEADY,
                        (UnaryOperator<List<ServerTickSample>>) ticks -> ticks.stream()
                                .map(t -> t.sequence() > 40 ? t : new ServerTickSample(t.sequence(),
                                        t.eventStartNs(), t.eventStartNs() + 30 * MS, 30 * MS, 8 * MS))
                                .toList()),
                Arguments.of(Set.of(ExperimentReason.WORKLOAD_DRIFT), 2,
                        (Samples) (tick, ns) -> sample(ns, marker(0L, 2), HEALTHY, true, 0.1), same),
                Arguments.of(Set.of(ExperimentReason.CONFOUNDED), 1,
                        (Samples) (tick, ns) -> sample(ns, marker(0L, 1), HEALTHY, true, 0.5), same),
                // A pressure reading that becomes unavailable is not evidence of change.
                Arguments.of(Set.of(), 1,
                        (Samples) (tick, ns) -> sample(ns, marker(0L, 1), HEALTHY, true, -1.0), same),
                Arguments.of(Set.of(ExperimentReason.INSUFFICIENT_EVIDENCE), 2, STEADY,
                        (UnaryOperator<List<ServerTickSample>>) ticks -> ticks.subList(0, 100)));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rules")
    void eachFailedRuleAddsTheReasonNamingIt(
            Set<ExperimentReason> expected, int changedWindow, Samples samples,
            UnaryOperator<List<ServerTickSample>> ticks) {
        List<WindowSummary> windows = new ArrayList<>();
        for (int index = 0; index < 3; index++) {
            // Every window other than the changed one uses STEADY samples and unchanged 10 ms and
            // 8 ms ticks.
            windows.add(index == changedWindow
                    ? window(index, 10 * MS, 8 * MS, samples, ticks).summary()
                    : window(index, 10 * MS, 8 * MS, STEADY, UnaryOperator.identity()).summary());
        }

        ComparabilityResult result = new ComparabilityValidator()
                .validate(windows, CONTRACT, CONFIG.comparabilityPolicy());

        assertEquals(expected, result.reasons());
        assertEquals(expected.isEmpty() ? ComparabilityVerdict.VALID : ComparabilityVerdict.INVALID,
                result.asExperimentAxis());
    }

    /** A 10 s window of 2 s subwindows with one tick and one sample every 50 ms. */
    private static MeasurementWindow window(int index, long forgeNs, long minecraftNs, Samples samples,
            UnaryOperator<List<ServerTickSample>> ticks) {
        // Windows start at 20 s, 40 s and 60 s and each lasts 10 s, so they never overlap. For
        // example, index 1 starts at 40_000 ms.
        long start = (index + 1) * 20_000 * MS;
        // The phase is picked by index, so pre, experiment and recovery depend on the order of the
        // WindowPhase constants.
        WindowAccumulator accumulator = new WindowAccumulator(WindowPhase.values()[index],
                new MeasurementScope(new ExperimentTargetKey("target"), new ExperimentGroupKey("group"),
                        "SERVER_TICK", "hash"),
                start, start + 10_000 * MS, 2_000 * MS, 512);
        List<ServerTickSample> recorded = new ArrayList<>();
        for (int tick = 0; tick < 200; tick++) {
            // Each tick lasts the full forgeNs, and its sample is taken 20 ms after the tick
            // starts.
            long tickStart = start + tick * 50 * MS;
            // Sequences run from 1 to 200, which the BASELINE_UNSTABLE case uses to pick its first
            // 40 ticks.
            recorded.add(new ServerTickSample(tick + 1, tickStart, tickStart + forgeNs, forgeNs, minecraftNs));
            accumulator.add(samples.at(tick, tickStart + 20 * MS));
        }
        // The operator runs after recording, so cases can drop or replace ticks without touching
        // the samples.
        accumulator.attachServerTickSnapshot(new ServerTickSnapshot(1L, true, 200L, ticks.apply(recorded),
                0L, 0L, 0L, 0L, 0L, new ServerTickSnapshot.Overhead(0L, 0L)), 50 * MS);
        return accumulator.close();
    }

    private static WindowContextMarker marker(long reloadEpoch, int players) {
        return new WindowContextMarker("world", "minecraft:overworld", reloadEpoch, 1L,
                LifecycleState.ACTIVE, players, 1);
    }

    /** A negative CPU share means the reading is unavailable. */
    private static MeasurementSample sample(long ns, WindowContextMarker context, SamplingObservation sampling,
            boolean targetPresent, double cpu) {
        // MetricReading.available(8.0) and every other reading are the same in every sample, so
        // only the CPU share and the arguments above can differ between windows.
        return new MeasurementSample(ns, context, sampling, targetPresent, true,
                cpu < 0 ? NONE : MetricReading.available(cpu), NONE, NONE, NONE, NONE, NONE, NONE,
                MetricReading.available(8.0), 0L);
    }
}
