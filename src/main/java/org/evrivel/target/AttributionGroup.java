package org.evrivel.target;

/** Holder of the semantic family vocabulary. The constant names are persisted in hashes and JSON. */
public final class AttributionGroup {
    private AttributionGroup() {
    }

    public enum Family {
        NONE
    }
}
