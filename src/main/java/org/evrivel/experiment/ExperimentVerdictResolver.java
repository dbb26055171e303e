/*
 * Collapses the safety, performance, semantic, comparability and evidence-quality axes plus a set
 * of reasons into one ExperimentVerdict. The checks run in a fixed order: abort reasons, then
 * rejection causes, then invalid comparability or evidence, then non-passing guards, and finally
 * the performance result. The two package-private helpers reuse the same reason sets for callers
 * that only classify reasons.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public final class ExperimentVerdictResolver {
  private static final Set<ExperimentReason> ABORT_REASONS = Collections.unmodifiableSet(
      EnumSet.of(
          ExperimentReason.RESTART,
          ExperimentReason.APPLY_FAILED,
          ExperimentReason.ROLLBACK_FAILED));
  private static final Set<ExperimentReason> INVALIDATING_REASONS =
      Collections.unmodifiableSet(
          EnumSet.of(
              ExperimentReason.INVALID_CONTEXT,
              ExperimentReason.CONFOUNDED,
              ExperimentReason.TARGET_DISAPPEARED,
              ExperimentReason.SAMPLING_DEGRADED,
              ExperimentReason.BASELINE_UNSTABLE,
              ExperimentReason.WORKLOAD_DRIFT));

  private ExperimentVerdictResolver() {}

  public static ExperimentVerdict resolve(
      SafetyVerdict safety,
      PerformanceVerdict performance,
      SemanticVerdict semantics,
      ComparabilityVerdict comparability,
      EvidenceQuality evidenceQuality,
      Set<ExperimentReason> reasons) {
    if (safety == null
        || performance == null
        || semantics == null
        || comparability == null
        || evidenceQuality == null) {
      throw new IllegalArgumentException("all verdict axes are required");
    }
    Set<ExperimentReason> reasonsOrEmpty = reasons == null ? Set.of() : reasons;
    // Abort reasons take precedence over everything, so RESTART together with UNSAFE safety still
    // yields ABORTED, not REJECT.
    if (!Collections.disjoint(reasonsOrEmpty, ABORT_REASONS)) {
      return ExperimentVerdict.ABORTED;
    }
    if (safety == SafetyVerdict.UNSAFE
        || semantics == SemanticVerdict.FAIL
        || reasonsOrEmpty.contains(ExperimentReason.SAFETY_VIOLATION)
        || reasonsOrEmpty.contains(ExperimentReason.SEMANTIC_FAILURE)) {
      return ExperimentVerdict.REJECT;
    }
    if (comparability != ComparabilityVerdict.VALID
        || evidenceQuality != EvidenceQuality.SUFFICIENT
        || reasonsOrEmpty.contains(ExperimentReason.INSUFFICIENT_EVIDENCE)
        || !Collections.disjoint(reasonsOrEmpty, INVALIDATING_REASONS)) {
      return ExperimentVerdict.INCONCLUSIVE;
    }
    // Reached only with VALID comparability and SUFFICIENT evidence. Any safety or semantic value
    // other than SAFE and PASS, or INCONCLUSIVE performance, stays INCONCLUSIVE.
    if (safety != SafetyVerdict.SAFE
        || semantics != SemanticVerdict.PASS
        || performance == PerformanceVerdict.INCONCLUSIVE) {
      return ExperimentVerdict.INCONCLUSIVE;
    }
    // Only IMPROVED accepts; every other remaining performance value rejects.
    return performance == PerformanceVerdict.IMPROVED
        ? ExperimentVerdict.ACCEPT
        : ExperimentVerdict.REJECT;
  }

  static boolean hasAbortReason(Set<ExperimentReason> reasons) {
    return reasons != null && !Collections.disjoint(reasons, ABORT_REASONS);
  }

  /**
   * Also counts abort reasons and INSUFFICIENT_EVIDENCE, but ignores SAFETY_VIOLATION and
   * SEMANTIC_FAILURE.
   */
  static boolean hasLearningInvalidatingReason(Set<ExperimentReason> reasons) {
    if (reasons == null) return false;
    return reasons.contains(ExperimentReason.INSUFFICIENT_EVIDENCE)
        || !Collections.disjoint(reasons, ABORT_REASONS)
        || !Collections.disjoint(reasons, INVALIDATING_REASONS);
  }
}
