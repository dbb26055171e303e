package org.evrivel.experiment;

/** Count and mean of one signal over a window. It is available when anything was counted. */
public record MetricSummary(int count, double mean) {
    public MetricSummary {
        if (count < 0 || !Double.isFinite(mean)) {
            throw new IllegalArgumentException("count must be non-negative and mean finite");
        }
        if (count == 0 && mean != 0.0) {
            throw new IllegalArgumentException("an empty summary has no mean");
        }
    }

    public static MetricSummary unavailable() {
        return new MetricSummary(0, 0.0);
    }

    public boolean isAvailable() {
        return count > 0;
    }
}
