package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** The reasons the windows cannot be compared. The windows are comparable exactly when there are none. */
public record ComparabilityResult(Set<ExperimentReason> reasons) {
    public ComparabilityResult {
        if (reasons == null) {
            throw new IllegalArgumentException("reasons are required");
        }
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet.
        reasons = Collections.unmodifiableSet(reasons.isEmpty()
                ? EnumSet.noneOf(ExperimentReason.class)
                : EnumSet.copyOf(reasons));
    }

    public ComparabilityStatus status() {
        return reasons.isEmpty() ? ComparabilityStatus.VALID : ComparabilityStatus.INVALID;
    }

    public ComparabilityVerdict asExperimentAxis() {
        return status() == ComparabilityStatus.VALID
                ? ComparabilityVerdict.VALID
                : ComparabilityVerdict.INVALID;
    }
}
