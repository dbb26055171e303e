/*
 * Holds a session id, a stored eligibility and a sorted copy of string evidence, together with a
 * hash of that evidence. capture computes the hash from the values, while the public constructor
 * accepts any non-blank hash without checking it; integrityValid recomputes the hash and compares.
 * Only the schema version and the evidence entries feed the hash, not the session id or
 * eligibility.
 */
package org.evrivel.experiment;

import java.util.Map;
import java.util.SortedMap;

/**
 * Integrity-bound evidence metadata for a learning record.
 */
public final class CausalEvidenceMetadata {
  /**
   * Written first into the hash input, so changing it alters every evidence hash.
   */
  public static final int SCHEMA_VERSION = 1;

  private final long serverSessionId;
  private final LearningEligibility storedEligibility;
  private final SortedMap<String, String> evidenceValues;
  private final String evidenceHash;

  public CausalEvidenceMetadata(
      long serverSessionId,
      LearningEligibility storedEligibility,
      Map<String, String> evidenceValues,
      String evidenceHash) {
    if (serverSessionId < 0L) {
      throw new IllegalArgumentException("serverSessionId must be non-negative");
    }
    if (storedEligibility == null) {
      throw new IllegalArgumentException("storedEligibility is required");
    }
    this.serverSessionId = serverSessionId;
    this.storedEligibility = storedEligibility;
    // The stored map is a sorted copy, which is also the order computeEvidenceHash uses when
    // integrityValid runs.
    this.evidenceValues = ContractValues.immutableSorted(evidenceValues, "evidenceValues");
    this.evidenceHash = ContractValues.requireText(evidenceHash, "evidenceHash");
  }

  public static CausalEvidenceMetadata capture(
      long serverSessionId,
      LearningEligibility storedEligibility,
      Map<String, String> evidenceValues) {
    return new CausalEvidenceMetadata(
        serverSessionId,
        storedEligibility,
        evidenceValues,
        computeEvidenceHash(evidenceValues));
  }

  /**
   * Keys are sorted before hashing, so insertion order never matters; each entry is written as
   * "evidence." plus its key, for example "evidence.pre.forge.count".
   */
  public static String computeEvidenceHash(Map<String, String> evidenceValues) {
    SortedMap<String, String> ordered =
        ContractValues.immutableSorted(evidenceValues, "evidenceValues");
    StringBuilder canonical = new StringBuilder(256);
    ContractValues.appendCanonical(canonical, "schemaVersion", Integer.toString(SCHEMA_VERSION));
    for (Map.Entry<String, String> entry : ordered.entrySet()) {
      ContractValues.appendCanonical(
          canonical, "evidence." + entry.getKey(), entry.getValue());
    }
    return "sha256:" + ContractValues.sha256(canonical.toString());
  }

  public long serverSessionId() {
    return serverSessionId;
  }

  public LearningEligibility storedEligibility() {
    return storedEligibility;
  }

  public SortedMap<String, String> evidenceValues() {
    return evidenceValues;
  }

  public String evidenceHash() {
    return evidenceHash;
  }

  /**
   * This is the only check that a stored hash matches the stored values, since construction does
   * not verify it.
   */
  public boolean integrityValid() {
    return evidenceHash.equals(computeEvidenceHash(evidenceValues));
  }
}
