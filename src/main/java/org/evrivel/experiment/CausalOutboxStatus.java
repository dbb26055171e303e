package org.evrivel.experiment;

/**
 * Delivery state of a terminal entry's learning record. PENDING and both FAILED states block new
 * runs; NOT_REQUIRED marks entries with nothing to deliver.
 */
public enum CausalOutboxStatus {
    PENDING,
    DELIVERED,
    FAILED_INVALID,
    FAILED_CONFLICT,
    NOT_REQUIRED
}
