package org.evrivel.experiment;

/** What WindowAccumulator.add did with one sample. */
public enum WindowAddResult {
    ADDED,
    CLOSED,
    OUTSIDE_WINDOW,
    CAPACITY_REACHED
}
