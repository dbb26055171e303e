package org.evrivel.experiment;

import java.util.Map;

/**
 * The environment an experiment ran in. World generation may be empty; the other texts are
 * required. Buckets and the reload epoch are non-negative, and the stable attributes are kept as a
 * key-sorted immutable copy.
 */
public record EnvironmentFingerprint(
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
        Map<String, String> stableAttributes) {
    public EnvironmentFingerprint {
        minecraftVersion = ContractValues.requireText(minecraftVersion, "minecraftVersion");
        runtimeIdentity = ContractValues.requireText(runtimeIdentity, "runtimeIdentity");
        worldIdentity = ContractValues.requireText(worldIdentity, "worldIdentity");
        worldGeneration = worldGeneration == null ? "" : worldGeneration;
        dimension = ContractValues.requireText(dimension, "dimension");
        side = ContractValues.requireText(side, "side");
        threadRole = ContractValues.requireText(threadRole, "threadRole");
        if (playerCountBucket < 0 || entityWorkloadBucket < 0 || reloadEpoch < 0L) {
            throw new IllegalArgumentException("buckets and reload epoch must be non-negative");
        }
        stableAttributes = ContractValues.immutableSorted(stableAttributes, "stableAttributes");
    }

    /**
     * The fields in declaration order, then each attribute in key order under an "attribute."
     * label. EnvironmentDescriptor rebuilds this text to check a stored descriptor.
     */
    public String canonicalForm() {
        StringBuilder out = new StringBuilder(384);
        ContractValues.appendCanonical(out, "minecraftVersion", minecraftVersion);
        ContractValues.appendCanonical(out, "runtimeIdentity", runtimeIdentity);
        ContractValues.appendCanonical(out, "worldIdentity", worldIdentity);
        ContractValues.appendCanonical(out, "worldGeneration", worldGeneration);
        ContractValues.appendCanonical(out, "dimension", dimension);
        ContractValues.appendCanonical(out, "side", side);
        ContractValues.appendCanonical(out, "threadRole", threadRole);
        ContractValues.appendCanonical(out, "playerCountBucket", Integer.toString(playerCountBucket));
        ContractValues.appendCanonical(out, "entityWorkloadBucket", Integer.toString(entityWorkloadBucket));
        ContractValues.appendCanonical(out, "reloadEpoch", Long.toString(reloadEpoch));
        // The stored copy is sorted, so this loop runs in key order.
        for (Map.Entry<String, String> attribute : stableAttributes.entrySet()) {
            ContractValues.appendCanonical(out, "attribute." + attribute.getKey(), attribute.getValue());
        }
        return out.toString();
    }

    /** "sha256:" plus the digest of the canonical form. */
    public String fingerprintHash() {
        return "sha256:" + ContractValues.sha256(canonicalForm());
    }
}
