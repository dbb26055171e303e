package org.evrivel.target;

/** Holder of the target identity vocabularies. The constant names are persisted in hashes and JSON. */
public final class TargetIdentity {
    private TargetIdentity() {
    }

    public enum Origin {
        UNKNOWN
    }

    public enum Subsystem {
        UNKNOWN,
        NETWORK
    }

    public enum OwnershipProvenance {
        UNRESOLVED
    }
}
