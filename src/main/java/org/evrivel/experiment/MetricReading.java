package org.evrivel.experiment;

/**
 * One reading of a signal, or the absence of one. An available reading must be finite; an
 * unavailable one carries no value and reads as 0.0, so callers check isAvailable() first.
 */
public record MetricReading(boolean available, double value) {
    private static final MetricReading UNAVAILABLE = new MetricReading(false, 0.0);

    public MetricReading {
        if (available && !Double.isFinite(value)) {
            throw new IllegalArgumentException("an available reading must be finite");
        }
        if (!available && value != 0.0) {
            throw new IllegalArgumentException("an unavailable reading has no value");
        }
    }

    public static MetricReading available(double value) {
        return new MetricReading(true, value);
    }

    public static MetricReading unavailable() {
        return UNAVAILABLE;
    }

    public boolean isAvailable() {
        return available;
    }
}
