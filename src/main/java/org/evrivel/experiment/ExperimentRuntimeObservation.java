package org.evrivel.experiment;

/**
 * One look at the running server. A null world or dimension becomes "", so callers can test
 * them with isBlank.
 */
public record ExperimentRuntimeObservation(
        long capturedAtEpochMs,
        long capturedAtMonotonicNs,
        long serverSessionId,
        long lastServerTickSequence,
        boolean lifecycleActive,
        String worldIdentity,
        String dimension,
        long reloadEpoch,
        int playerCount) {
    public ExperimentRuntimeObservation {
        worldIdentity = worldIdentity == null ? "" : worldIdentity;
        dimension = dimension == null ? "" : dimension;
    }
}
