package org.evrivel.experiment;

import java.util.Map;

/**
 * Immutable description of a candidate as it was applied, sealed by a canonical hash in the same
 * way as TargetDescriptor.
 */
public record CandidateDescriptor(
        int schemaVersion,
        CandidateId candidateId,
        String candidateCanonicalForm,
        String candidateCanonicalHash,
        String implementationVersion,
        String actionId,
        String magnitude,
        String variantReference,
        String planReference,
        Map<String, String> parameters,
        String ownershipDomain,
        String descriptorHash) {
    /** The constructor rejects any other version, and the version is itself hashed. */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Null references become "" and the parameters are stored key-sorted before hashing. A
     * decoded ledger line is re-hashed, so the stored order has to be the order decode rebuilds.
     * The hash is then recomputed and must equal descriptorHash exactly.
     */
    public CandidateDescriptor {
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported candidate descriptor schema");
        }
        if (candidateId == null) {
            throw new IllegalArgumentException("candidateId is required");
        }
        candidateCanonicalForm = ContractValues.requireText(candidateCanonicalForm, "candidateCanonicalForm");
        candidateCanonicalHash = ContractValues.requireText(candidateCanonicalHash, "candidateCanonicalHash");
        implementationVersion = ContractValues.requireText(implementationVersion, "implementationVersion");
        actionId = ContractValues.requireText(actionId, "actionId");
        magnitude = ContractValues.requireText(magnitude, "magnitude");
        variantReference = variantReference == null ? "" : variantReference;
        planReference = planReference == null ? "" : planReference;
        parameters = ContractValues.immutableSorted(parameters, "parameters");
        ownershipDomain = ContractValues.requireText(ownershipDomain, "ownershipDomain");

        String expected = hash(schemaVersion, candidateId, candidateCanonicalForm, candidateCanonicalHash,
                implementationVersion, actionId, magnitude, variantReference, planReference, parameters,
                ownershipDomain);
        if (!expected.equals(descriptorHash)) {
            throw new IllegalArgumentException("candidate descriptor hash mismatch");
        }
    }

    /**
     * The canonical hash is the candidate id's own text. A spec has no owner field, so the action
     * id stands as the ownership domain: every variant of one action belongs to the same domain.
     */
    public static CandidateDescriptor capture(CandidateSpec candidate) {
        if (candidate == null) {
            throw new IllegalArgumentException("candidate is required");
        }
        String canonicalForm = candidate.canonicalForm();
        CandidateId candidateId = candidate.candidateId();
        String canonicalHash = candidateId.value();
        String hash = hash(SCHEMA_VERSION, candidateId, canonicalForm, canonicalHash,
                candidate.implementationVersion(), candidate.actionId(), candidate.magnitude(),
                candidate.variantReference(), candidate.planReference(), candidate.parameters(),
                candidate.actionId());
        return new CandidateDescriptor(SCHEMA_VERSION, candidateId, canonicalForm, canonicalHash,
                candidate.implementationVersion(), candidate.actionId(), candidate.magnitude(),
                candidate.variantReference(), candidate.planReference(), candidate.parameters(),
                candidate.actionId(), hash);
    }

    /**
     * Both callers pass an already sorted copy, so parameters enter in key order, each under a
     * "parameter." label so that a parameter key can never pass for a field name.
     */
    private static String hash(int schemaVersion, CandidateId candidateId, String canonicalForm,
            String canonicalHash, String implementationVersion, String actionId, String magnitude,
            String variantReference, String planReference, Map<String, String> parameters,
            String ownershipDomain) {
        StringBuilder out = new StringBuilder(512);
        ContractValues.appendCanonical(out, "schemaVersion", Integer.toString(schemaVersion));
        ContractValues.appendCanonical(out, "candidateId", candidateId.value());
        ContractValues.appendCanonical(out, "candidateCanonicalForm", canonicalForm);
        ContractValues.appendCanonical(out, "candidateCanonicalHash", canonicalHash);
        ContractValues.appendCanonical(out, "implementationVersion", implementationVersion);
        ContractValues.appendCanonical(out, "actionId", actionId);
        ContractValues.appendCanonical(out, "magnitude", magnitude);
        ContractValues.appendCanonical(out, "variantReference", variantReference);
        ContractValues.appendCanonical(out, "planReference", planReference);
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            ContractValues.appendCanonical(out, "parameter." + parameter.getKey(), parameter.getValue());
        }
        ContractValues.appendCanonical(out, "ownershipDomain", ownershipDomain);
        return "sha256:" + ContractValues.sha256(out.toString());
    }
}
