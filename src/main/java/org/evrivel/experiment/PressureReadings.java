package org.evrivel.experiment;

/**
 * The six unit-range pressure readings taken with one sample, whether pressure evidence was
 * available at all, and whether it could be attributed to the measured thread role.
 */
public record PressureReadings(
        MetricReading roleCpu01,
        MetricReading globalPressure01,
        MetricReading gcActivity01,
        MetricReading heapPressure01,
        MetricReading lockContention01,
        MetricReading networkActivity01,
        EvidenceAvailability availability,
        boolean attributed) {
    public PressureReadings {
        if (roleCpu01 == null || globalPressure01 == null || gcActivity01 == null
                || heapPressure01 == null || lockContention01 == null || networkActivity01 == null) {
            throw new IllegalArgumentException("every pressure reading is required");
        }
        if (availability == null) {
            throw new IllegalArgumentException("availability is required");
        }
    }
}
