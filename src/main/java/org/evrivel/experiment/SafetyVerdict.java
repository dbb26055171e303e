package org.evrivel.experiment;

/** UNKNOWN means the run ended before safety could be judged. */
public enum SafetyVerdict {
    SAFE,
    UNSAFE,
    UNKNOWN
}
