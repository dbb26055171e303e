package org.evrivel.experiment;

/**
 * The runtime context one sample was taken in. World, dimension, reload epoch, session and
 * lifecycle are the context; player count and workload bucket describe the load within it.
 */
public record WindowContextMarker(
        String worldIdentity,
        String dimension,
        long reloadEpoch,
        long serverSessionId,
        LifecycleState lifecycleState,
        int playerCount,
        int entityWorkloadBucket) {
    public WindowContextMarker {
        if (worldIdentity == null || dimension == null || lifecycleState == null) {
            throw new IllegalArgumentException("world, dimension and lifecycle are required");
        }
        if (playerCount < 0 || entityWorkloadBucket < 0) {
            throw new IllegalArgumentException("player count and workload bucket must be non-negative");
        }
    }

    /** Compares the context only, so a change in players or workload is not a change of context. */
    public boolean sameContextAs(WindowContextMarker other) {
        return worldIdentity.equals(other.worldIdentity)
                && dimension.equals(other.dimension)
                && reloadEpoch == other.reloadEpoch
                && serverSessionId == other.serverSessionId
                && lifecycleState == other.lifecycleState;
    }
}
