package org.evrivel.experiment;

import org.evrivel.diagnosis.TargetDiagnosisSnapshot;

/** The diagnosis as it stood when the experiment was planned. A null note becomes "". */
public record FrozenDiagnosis(
        TargetDiagnosisSnapshot.DiagnosisKind kind,
        double confidence01,
        TargetDiagnosisSnapshot.EvidenceLocality locality,
        TargetDiagnosisSnapshot.Trend trend,
        String note) {
    public FrozenDiagnosis {
        if (kind == null || locality == null || trend == null) {
            throw new IllegalArgumentException("diagnosis kind, locality and trend are required");
        }
        confidence01 = ContractValues.unit(confidence01, "confidence01");
        note = note == null ? "" : note;
    }
}
