package org.evrivel.experiment;

import java.util.Map;

/**
 * Immutable description of an environment fingerprint, sealed by its canonical form and hash in
 * the same way as TargetDescriptor.
 */
public record EnvironmentDescriptor(
        int schemaVersion,
        String minecraftVersion,
        String runtimeIdentity,
        String worldIdentity,
        String worldGeneration,
        String dimension,
        String side,
        String threadRole,
        int playerCountBucket,
        int entityWorkloadBucket,
        long reloadEpoch,
        Map<String, String> stableAttributes,
        String canonicalForm,
        String fingerprintHash) {
    /** The constructor rejects any other version. */
    public static final int SCHEMA_VERSION = 1;

    /**
     * The fields are normalized exactly as EnvironmentFingerprint does, attributes included as a
     * key-sorted copy, and the canonical form and hash are rebuilt from them. Both must equal the
     * stored ones, so a copy with a field changed but the old hash is rejected.
     */
    public EnvironmentDescriptor {
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported environment descriptor schema");
        }
        EnvironmentFingerprint fingerprint = new EnvironmentFingerprint(minecraftVersion, runtimeIdentity,
                worldIdentity, worldGeneration, dimension, side, threadRole, playerCountBucket,
                entityWorkloadBucket, reloadEpoch, stableAttributes);
        minecraftVersion = fingerprint.minecraftVersion();
        runtimeIdentity = fingerprint.runtimeIdentity();
        worldIdentity = fingerprint.worldIdentity();
        worldGeneration = fingerprint.worldGeneration();
        dimension = fingerprint.dimension();
        side = fingerprint.side();
        threadRole = fingerprint.threadRole();
        stableAttributes = fingerprint.stableAttributes();
        if (!fingerprint.canonicalForm().equals(canonicalForm)
                || !fingerprint.fingerprintHash().equals(fingerprintHash)) {
            throw new IllegalArgumentException("environment descriptor hash mismatch");
        }
    }

    /** The descriptor carries the fingerprint's own canonical form and hash. */
    public static EnvironmentDescriptor capture(EnvironmentFingerprint environment) {
        if (environment == null) {
            throw new IllegalArgumentException("environment is required");
        }
        return new EnvironmentDescriptor(SCHEMA_VERSION, environment.minecraftVersion(),
                environment.runtimeIdentity(), environment.worldIdentity(), environment.worldGeneration(),
                environment.dimension(), environment.side(), environment.threadRole(),
                environment.playerCountBucket(), environment.entityWorkloadBucket(),
                environment.reloadEpoch(), environment.stableAttributes(), environment.canonicalForm(),
                environment.fingerprintHash());
    }
}
