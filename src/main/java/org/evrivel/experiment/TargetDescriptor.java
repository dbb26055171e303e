/*
 * Describes an experiment target as a fixed set of identity fields and seals them with a SHA-256
 * hash of their canonical text. The compact constructor requires the schema version and both keys,
 * replaces null optional fields with empty strings or enum defaults, and passes the confidence
 * through unit. It then recomputes the hash and rejects any record whose supplied hash differs.
 * capture builds a descriptor from a target reference, with empty class, method, module and
 * loader, unresolved ownership and zero confidence, and computes the matching hash first so that
 * construction succeeds.
 */
package org.evrivel.experiment;

import org.evrivel.target.AttributionGroup;
import org.evrivel.target.TargetIdentity;

/** Immutable identity vector of an experiment target, sealed by a canonical hash. */
public record TargetDescriptor(int schemaVersion, ExperimentTargetKey targetKey, ExperimentGroupKey groupKey,
        String threadRole, TargetIdentity.Origin origin, String ownerId, String modId, String className,
        String methodName, TargetIdentity.Subsystem subsystem, AttributionGroup.Family semanticFamily,
        String moduleName, String loader, TargetIdentity.OwnershipProvenance ownershipProvenance,
        double ownershipConfidence01, String descriptorHash) {
    public static final int SCHEMA_VERSION = 1;

    public TargetDescriptor {
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported target descriptor schema");
        }
        if (targetKey == null || groupKey == null) {
            throw new IllegalArgumentException("target/group key is required");
        }
        // Unlike the other strings, threadRole is not defaulted to empty; it goes through
        // requireText instead.
        threadRole = ContractValues.requireText(threadRole, "threadRole");
        origin = origin == null ? TargetIdentity.Origin.UNKNOWN : origin;
        // The defaults are applied before hashing, so a null input and an empty one produce the
        // same hash.
        ownerId = ownerId == null ? "" : ownerId;
        modId = modId == null ? "" : modId;
        className = className == null ? "" : className;
        methodName = methodName == null ? "" : methodName;
        subsystem = subsystem == null ? TargetIdentity.Subsystem.UNKNOWN : subsystem;
        semanticFamily = semanticFamily == null ? AttributionGroup.Family.NONE : semanticFamily;
        moduleName = moduleName == null ? "" : moduleName;
        loader = loader == null ? "" : loader;
        ownershipProvenance = ownershipProvenance == null
                ? TargetIdentity.OwnershipProvenance.UNRESOLVED : ownershipProvenance;
        // The value returned by unit, not the raw argument, is what goes into the hash.
        ownershipConfidence01 = ContractValues.unit(ownershipConfidence01, "ownershipConfidence01");

        // The hash covers every field, so changing any field without recomputing descriptorHash
        // makes construction fail.
        String expected = hash(schemaVersion, targetKey, groupKey, threadRole, origin, ownerId, modId,
                className, methodName, subsystem, semanticFamily, moduleName, loader,
                ownershipProvenance, ownershipConfidence01);
        if (!expected.equals(descriptorHash)) {
            throw new IllegalArgumentException("target descriptor hash mismatch");
        }
    }

    public static TargetDescriptor capture(ExperimentTargetReference target) {
        if (target == null) {
            throw new IllegalArgumentException("target is required");
        }
        TargetIdentity.OwnershipProvenance provenance =
                TargetIdentity.OwnershipProvenance.UNRESOLVED;
        // These inputs must match the constructor arguments that follow, including the literal
        // empty strings and 0.0d, or the constructor's hash check rejects the record.
        String hash = hash(SCHEMA_VERSION, target.targetKey(), target.groupKey(), target.threadRole(),
                target.origin(), target.ownerId(), target.modId(), "", "", target.subsystem(),
                target.semanticFamily(), "", "", provenance, 0.0d);
        return new TargetDescriptor(SCHEMA_VERSION, target.targetKey(), target.groupKey(),
                target.threadRole(), target.origin(), target.ownerId(), target.modId(), "", "",
                target.subsystem(), target.semanticFamily(), "", "", provenance, 0.0d, hash);
    }

    private static String hash(int schemaVersion, ExperimentTargetKey targetKey,
            ExperimentGroupKey groupKey, String threadRole, TargetIdentity.Origin origin,
            String ownerId, String modId, String className, String methodName,
            TargetIdentity.Subsystem subsystem, AttributionGroup.Family family, String moduleName,
            String loader, TargetIdentity.OwnershipProvenance provenance,
            double ownershipConfidence01) {
        // 320 is only the starting capacity; the builder grows for longer values.
        StringBuilder out = new StringBuilder(320);
        ContractValues.appendCanonical(out, "schemaVersion", Integer.toString(schemaVersion));
        ContractValues.appendCanonical(out, "targetKey", targetKey.value());
        ContractValues.appendCanonical(out, "groupKey", groupKey.value());
        ContractValues.appendCanonical(out, "threadRole", threadRole);
        // Enums are hashed by name, so renaming a constant changes the hash of every descriptor
        // that uses it.
        ContractValues.appendCanonical(out, "origin", origin.name());
        ContractValues.appendCanonical(out, "ownerId", ownerId);
        ContractValues.appendCanonical(out, "modId", modId);
        ContractValues.appendCanonical(out, "className", className);
        ContractValues.appendCanonical(out, "methodName", methodName);
        ContractValues.appendCanonical(out, "subsystem", subsystem.name());
        ContractValues.appendCanonical(out, "semanticFamily", family.name());
        ContractValues.appendCanonical(out, "moduleName", moduleName);
        ContractValues.appendCanonical(out, "loader", loader);
        ContractValues.appendCanonical(out, "ownershipProvenance", provenance.name());
        // Double.toString fixes the text form, so the 0.0d used by capture is hashed as the text
        // 0.0.
        ContractValues.appendCanonical(out, "ownershipConfidence01",
                Double.toString(ownershipConfidence01));
        // The sha256: prefix is part of the stored value, so a supplied descriptorHash must
        // include it.
        return "sha256:" + ContractValues.sha256(out.toString());
    }
}
