package org.evrivel.experiment;

/** The three measured windows of one experiment, in the order they are taken. */
public enum WindowPhase {
    PRE,
    EXPERIMENT,
    RECOVERY
}
