/*
 * Builds a MeasurementSample from a PressureReadings bundle plus separately supplied frame and
 * tick readings, leaving all remaining validation to the MeasurementSample constructor.
 */
package org.evrivel.experiment;

/** Adapts live pressure readings into a sample; missing frame or tick readings become unavailable. */
public final class MeasurementSampleRuntimeAdapter {
    private MeasurementSampleRuntimeAdapter() {
    }

    public static MeasurementSample adapt(
            long monotonicNs,
            WindowContextMarker context,
            SamplingObservation sampling,
            boolean exactTargetPresent,
            boolean groupPresent,
            PressureReadings pressure,
            MetricReading frameIntervalMs,
            MetricReading serverTickDurationMs,
            long observerOverheadNs
    ) {
        // pressure is dereferenced six times below, so it is rejected up front; a null context or
        // sampling is left for the MeasurementSample constructor to reject.
        if (pressure == null) {
            throw new IllegalArgumentException("pressure is required");
        }
        // Only the two trailing readings get a null fallback; a null pressure field reaches the
        // sample constructor and fails there as a required field.
        return new MeasurementSample(
                monotonicNs, context, sampling, exactTargetPresent, groupPresent,
                pressure.roleCpu01(),
                pressure.globalPressure01(),
                pressure.gcActivity01(),
                pressure.heapPressure01(),
                pressure.lockContention01(),
                pressure.networkActivity01(),
                frameIntervalMs == null ? MetricReading.unavailable() : frameIntervalMs,
                serverTickDurationMs == null ? MetricReading.unavailable() : serverTickDurationMs,
                observerOverheadNs
        );
    }
}
