package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.evrivel.observation.ServerTickSample;
import org.evrivel.observation.TickDurationProvenance;

/**
 * What one window measured, and what the comparability rules read from it. Counts cover all
 * samples unless named eligible; metrics and populated subwindows use eligible samples only,
 * except the two tick sources, which come from the window's server-tick measurement.
 * subwindowMeans holds, per signal, the mean of each subwindow that has a value, in time order.
 */
public record WindowSummary(
        int sampleCount,
        int eligibleSampleCount,
        int exactTargetPresentCount,
        int targetOrGroupPresentCount,
        long lostSampleCount,
        long capacityRejectedSampleCount,
        int populatedSubwindowCount,
        Set<WindowContextMarker> contextMarkers,
        double meanPlayerCount,
        double meanEntityWorkloadBucket,
        Map<MetricSignal, MetricSummary> metrics,
        Map<MetricSignal, List<Double>> subwindowMeans,
        ServerTickWindowMeasurement serverTickMeasurement) {
    public WindowSummary {
        if (contextMarkers == null || metrics == null || subwindowMeans == null
                || serverTickMeasurement == null) {
            throw new IllegalArgumentException("complete window summary is required");
        }
        contextMarkers = Set.copyOf(contextMarkers);
        metrics = Map.copyOf(metrics);
        EnumMap<MetricSignal, List<Double>> means = new EnumMap<>(MetricSignal.class);
        subwindowMeans.forEach((signal, values) -> means.put(signal, List.copyOf(values)));
        subwindowMeans = Map.copyOf(means);
    }

    /** A signal the window never saw reads as unavailable. */
    public MetricSummary metric(MetricSignal signal) {
        MetricSummary summary = metrics.get(signal);
        return summary == null ? MetricSummary.unavailable() : summary;
    }

    /** The subwindow means of one signal, empty when it has none. */
    public List<Double> subwindowMeans(MetricSignal signal) {
        return subwindowMeans.getOrDefault(signal, List.of());
    }

    /**
     * The tick measurement is ServerTickMeasurementAdapter.measure of the window's snapshot over
     * the window's own range and threshold.
     */
    static WindowSummary of(MeasurementWindow window) {
        ServerTickWindowMeasurement ticks = ServerTickMeasurementAdapter.measure(
                window.serverTickSnapshot(),
                window.startMonotonicNs(),
                window.endMonotonicNs(),
                window.serverTickOverBudgetThresholdNs());
        EnumMap<MetricSignal, TreeMap<Long, double[]>> bySubwindow = new EnumMap<>(MetricSignal.class);
        LinkedHashSet<WindowContextMarker> markers = new LinkedHashSet<>();
        HashSet<Long> populated = new HashSet<>();
        int eligible = 0;
        int exactPresent = 0;
        int anyPresent = 0;
        long lost = 0L;
        double players = 0.0;
        double buckets = 0.0;
        for (MeasurementSample sample : window.samples()) {
            markers.add(sample.context());
            players += sample.context().playerCount();
            buckets += sample.context().entityWorkloadBucket();
            if (sample.exactTargetPresent()) {
                exactPresent++;
            }
            if (sample.exactTargetPresent() || sample.groupPresent()) {
                anyPresent++;
            }
            long sampleLost = sample.sampling().lostSamples();
            lost = Long.MAX_VALUE - lost < sampleLost ? Long.MAX_VALUE : lost + sampleLost;
            if (!sample.eligible()) {
                continue;
            }
            eligible++;
            long subwindow = subwindow(window, sample.monotonicNs());
            populated.add(subwindow);
            // The two tick sources always read as unavailable on a sample, so they are skipped here.
            for (MetricSignal signal : MetricSignal.values()) {
                MetricReading reading = sample.metric(signal);
                if (reading.isAvailable()) {
                    add(bySubwindow, signal, subwindow, reading.value());
                }
            }
        }
        // A tick belongs to the subwindow it started in.
        for (ServerTickSample tick : ticks.containedSamples()) {
            long subwindow = subwindow(window, tick.eventStartNs());
            add(bySubwindow, MetricSignal.FORGE_SERVER_TICK_EVENT_SPAN, subwindow,
                    tick.durationNs(TickDurationProvenance.FORGE_EVENT_SPAN));
            add(bySubwindow, MetricSignal.MINECRAFT_RECORDED_SERVER_TICK_DURATION, subwindow,
                    tick.durationNs(TickDurationProvenance.MINECRAFT_RECORDED));
        }

        EnumMap<MetricSignal, MetricSummary> metrics = new EnumMap<>(MetricSignal.class);
        EnumMap<MetricSignal, List<Double>> means = new EnumMap<>(MetricSignal.class);
        for (MetricSignal signal : MetricSignal.values()) {
            TreeMap<Long, double[]> subwindows = bySubwindow.getOrDefault(signal, new TreeMap<>());
            int count = 0;
            double sum = 0.0;
            ArrayList<Double> signalMeans = new ArrayList<>();
            for (double[] countAndSum : subwindows.values()) {
                count += (int) countAndSum[0];
                sum += countAndSum[1];
                signalMeans.add(countAndSum[1] / countAndSum[0]);
            }
            metrics.put(signal, count == 0 ? MetricSummary.unavailable() : new MetricSummary(count, sum / count));
            means.put(signal, signalMeans);
        }
        // The tick sources' counts and means are the measurement's statistics: count is the
        // number of contained ticks.
        metrics.put(MetricSignal.FORGE_SERVER_TICK_EVENT_SPAN, summary(ticks.forgeServerTickEventSpan()));
        metrics.put(MetricSignal.MINECRAFT_RECORDED_SERVER_TICK_DURATION,
                summary(ticks.minecraftRecordedServerTickDuration()));

        int samples = window.samples().size();
        return new WindowSummary(
                samples,
                eligible,
                exactPresent,
                anyPresent,
                lost,
                window.capacityRejectedSamples(),
                populated.size(),
                markers,
                samples == 0 ? 0.0 : players / samples,
                samples == 0 ? 0.0 : buckets / samples,
                metrics,
                means,
                ticks);
    }

    private static MetricSummary summary(ServerTickStatistics statistics) {
        return statistics.isAvailable()
                ? new MetricSummary(statistics.count(), statistics.meanNs())
                : MetricSummary.unavailable();
    }

    /** Subwindow 0 starts at the window start; an index is kept sparse rather than allocated. */
    private static long subwindow(MeasurementWindow window, long monotonicNs) {
        return Math.floorDiv(monotonicNs - window.startMonotonicNs(), window.subwindowDurationNs());
    }

    private static void add(
            EnumMap<MetricSignal, TreeMap<Long, double[]>> bySubwindow,
            MetricSignal signal, long subwindow, double value) {
        double[] countAndSum = bySubwindow.computeIfAbsent(signal, ignored -> new TreeMap<>())
                .computeIfAbsent(subwindow, ignored -> new double[2]);
        countAndSum[0]++;
        countAndSum[1] += value;
    }
}
