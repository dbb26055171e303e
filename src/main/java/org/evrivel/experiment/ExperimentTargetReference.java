/*
 * Identifies one experiment target by key and group plus descriptive attribution, and fills in
 * defaults for missing optional fields when the record is built.
 */
package org.evrivel.experiment;

import org.evrivel.target.AttributionGroup;
import org.evrivel.target.TargetIdentity;

public record ExperimentTargetReference(
    ExperimentTargetKey targetKey,
    ExperimentGroupKey groupKey,
    String threadRole,
    TargetIdentity.Origin origin,
    String ownerId,
    String modId,
    TargetIdentity.Subsystem subsystem,
    AttributionGroup.Family semanticFamily) {

  public ExperimentTargetReference {
    if (targetKey == null) {
      throw new IllegalArgumentException("targetKey is required");
    }
    if (groupKey == null) {
      throw new IllegalArgumentException("groupKey is required");
    }
    threadRole = ContractValues.requireText(threadRole, "threadRole");
    // targetKey and groupKey must be present, and threadRole goes through
    // ContractValues.requireText. The other nulls become UNKNOWN, NONE or empty strings.
    origin = origin == null ? TargetIdentity.Origin.UNKNOWN : origin;
    ownerId = ownerId == null ? "" : ownerId;
    modId = modId == null ? "" : modId;
    subsystem = subsystem == null ? TargetIdentity.Subsystem.UNKNOWN : subsystem;
    semanticFamily = semanticFamily == null ? AttributionGroup.Family.NONE : semanticFamily;
  }
}
