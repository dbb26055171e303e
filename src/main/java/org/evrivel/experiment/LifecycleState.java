package org.evrivel.experiment;

/** Server lifecycle as seen when a sample was taken. */
public enum LifecycleState {
    ACTIVE,
    SHUTTING_DOWN
}
