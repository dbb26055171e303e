package org.evrivel.experiment;

import java.util.Map;

/**
 * What an experiment applies. Absent variant and plan references become "", and the parameters
 * are kept as a key-sorted immutable copy, so equal specs give equal canonical forms whatever
 * order the parameter map iterates in.
 */
public record CandidateSpec(
        String actionId,
        String implementationVersion,
        String magnitude,
        String variantReference,
        String planReference,
        Map<String, String> parameters) {
    public CandidateSpec {
        actionId = ContractValues.requireText(actionId, "actionId");
        implementationVersion = ContractValues.requireText(implementationVersion, "implementationVersion");
        magnitude = ContractValues.requireText(magnitude, "magnitude");
        variantReference = variantReference == null ? "" : variantReference;
        planReference = planReference == null ? "" : planReference;
        parameters = ContractValues.immutableSorted(parameters, "parameters");
    }

    /**
     * The fields in a fixed order, then each parameter in key order under a "parameter." label.
     * Changing this text changes every candidate id.
     */
    public String canonicalForm() {
        StringBuilder out = new StringBuilder(256);
        ContractValues.appendCanonical(out, "actionId", actionId);
        ContractValues.appendCanonical(out, "implementationVersion", implementationVersion);
        ContractValues.appendCanonical(out, "magnitude", magnitude);
        ContractValues.appendCanonical(out, "variantReference", variantReference);
        ContractValues.appendCanonical(out, "planReference", planReference);
        // The stored copy is sorted, so this loop runs in key order.
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            ContractValues.appendCanonical(out, "parameter." + parameter.getKey(), parameter.getValue());
        }
        return out.toString();
    }

    /** "sha256:" plus the digest of the canonical form; CausalOutcomeConsumer checks exactly this. */
    public CandidateId candidateId() {
        return new CandidateId("sha256:" + ContractValues.sha256(canonicalForm()));
    }
}
