package org.evrivel.diagnosis;

/** Holder of the diagnosis vocabularies a frozen diagnosis is built from. */
public final class TargetDiagnosisSnapshot {
    private TargetDiagnosisSnapshot() {
    }

    public enum DiagnosisKind {
        UNKNOWN
    }

    public enum EvidenceLocality {
        NONE
    }

    public enum Trend {
        SPORADIC
    }
}
