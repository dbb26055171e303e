package org.evrivel.experiment;

/** VALID when the three windows can be compared, INVALID when any comparability rule failed. */
public enum ComparabilityStatus {
    VALID,
    INVALID
}
