/*
 * Holds one reading of every experiment signal taken at a single monotonic instant, together with
 * the window context and sampling health it was taken under. The compact constructor rejects nulls
 * and out-of-range values before anything else can read them. metric maps each MetricSignal to its
 * field, so callers can walk signals generically, and eligible combines the three sampling flags
 * into one admission test.
 */
package org.evrivel.experiment;

/** One contemporaneous measurement sample. Server-tick units are milliseconds. */
public record MeasurementSample(
        long monotonicNs,
        WindowContextMarker context,
        SamplingObservation sampling,
        boolean exactTargetPresent,
        boolean groupPresent,
        MetricReading roleCpu01,
        MetricReading globalPressure01,
        MetricReading gcActivity01,
        MetricReading heapPressure01,
        MetricReading lockContention01,
        MetricReading networkActivity01,
        MetricReading frameIntervalMs,
        MetricReading serverTickDurationMs,
        long observerOverheadNs
) {
    /**
     * All null checks must run before requireUnitIfAvailable, since that calls isAvailable on each
     * reading and would otherwise fail with a NullPointerException instead of the named
     * IllegalArgumentException. Zero is accepted for monotonicNs and observerOverheadNs.
     */
    public MeasurementSample {
        if (monotonicNs < 0) {
            throw new IllegalArgumentException("monotonicNs must be non-negative");
        }
        if (context == null) {
            throw new IllegalArgumentException("context is required");
        }
        if (sampling == null) {
            throw new IllegalArgumentException("sampling is required");
        }
        // require returns its argument unchanged; the reassignment only keeps the null check
        // inline.
        roleCpu01 = require(roleCpu01, "roleCpu01");
        globalPressure01 = require(globalPressure01, "globalPressure01");
        gcActivity01 = require(gcActivity01, "gcActivity01");
        heapPressure01 = require(heapPressure01, "heapPressure01");
        lockContention01 = require(lockContention01, "lockContention01");
        networkActivity01 = require(networkActivity01, "networkActivity01");
        frameIntervalMs = require(frameIntervalMs, "frameIntervalMs");
        serverTickDurationMs = require(serverTickDurationMs, "serverTickDurationMs");
        requireUnitIfAvailable(roleCpu01, "roleCpu01");
        requireUnitIfAvailable(globalPressure01, "globalPressure01");
        requireUnitIfAvailable(gcActivity01, "gcActivity01");
        requireUnitIfAvailable(heapPressure01, "heapPressure01");
        requireUnitIfAvailable(lockContention01, "lockContention01");
        requireUnitIfAvailable(networkActivity01, "networkActivity01");
        // The two millisecond readings skip the unit check and only need to be non-negative when
        // available, so 0.0 or 48.5 pass while -1.0 throws.
        if (frameIntervalMs.isAvailable() && frameIntervalMs.value() < 0.0) {
            throw new IllegalArgumentException("frameIntervalMs must be non-negative");
        }
        if (serverTickDurationMs.isAvailable() && serverTickDurationMs.value() < 0.0) {
            throw new IllegalArgumentException("serverTickDurationMs must be non-negative");
        }
        if (observerOverheadNs < 0) {
            throw new IllegalArgumentException("observerOverheadNs must be non-negative");
        }
    }

    /**
     * True only when the sampling observation is eligible, has thread info and reports healthy
     * identity resolution; any single false flag excludes the sample.
     */
    public boolean eligible() {
        return sampling.eligible() && sampling.threadInfoAvailable() && sampling.identityResolutionHealthy();
    }

    /**
     * The switch expression has no default, so adding a MetricSignal constant breaks compilation
     * here until it is mapped.
     */
    public MetricReading metric(MetricSignal signal) {
        return switch (signal) {
            case ROLE_CPU -> roleCpu01;
            case GLOBAL_PRESSURE -> globalPressure01;
            case GC_ACTIVITY -> gcActivity01;
            case HEAP_PRESSURE -> heapPressure01;
            case LOCK_CONTENTION -> lockContention01;
            case NETWORK_ACTIVITY -> networkActivity01;
            case FRAME_INTERVAL -> frameIntervalMs;
            case SERVER_TICK_DURATION -> serverTickDurationMs;
            // A sample never carries these two tick signals, so they always come back unavailable
            // from here.
            case FORGE_SERVER_TICK_EVENT_SPAN, MINECRAFT_RECORDED_SERVER_TICK_DURATION -> MetricReading.unavailable();
        };
    }

    private static MetricReading require(MetricReading reading, String field) {
        if (reading == null) {
            throw new IllegalArgumentException(field + " is required");
        }
        return reading;
    }

    /**
     * Unavailable readings are skipped, so their value is never inspected; available ones go to
     * ContractValues.unit along with the field name for its error message.
     */
    private static void requireUnitIfAvailable(MetricReading reading, String field) {
        if (reading.isAvailable()) {
            ContractValues.unit(reading.value(), field);
        }
    }
}
