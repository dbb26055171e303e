package org.evrivel.experiment;

/** The names are persisted in evidence maps and JSON. */
public enum EvidenceAvailability {
    AVAILABLE,
    UNAVAILABLE
}
