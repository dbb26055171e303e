package org.evrivel.experiment;

/** UNKNOWN is used when the windows were never compared, for example after an early abort. */
public enum ComparabilityVerdict {
    VALID,
    INVALID,
    UNKNOWN
}
