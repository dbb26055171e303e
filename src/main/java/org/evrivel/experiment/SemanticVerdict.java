package org.evrivel.experiment;

/** NOT_VERIFIED means no semantic check ran to completion. */
public enum SemanticVerdict {
    PASS,
    FAIL,
    NOT_VERIFIED
}
