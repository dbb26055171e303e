/*
 * Builds an immutable record of one finished experiment. Identity fields are read from the
 * ExperimentContext, and the four verdict axes and evidence quality are required. The overall
 * verdict is computed once through ExperimentVerdictResolver rather than passed in. Reasons are
 * copied into an EnumSet behind an unmodifiable view, and the effect summary passes through
 * ContractValues.immutableSorted. The private constructor leaves evaluate as the only way to
 * create an instance.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public final class ExperimentOutcome {
  public static final int SCHEMA_VERSION = 1;

  private final ExperimentId experimentId;
  private final CandidateId candidateId;
  private final ExperimentTargetKey targetKey;
  private final String environmentFingerprintHash;
  private final ExperimentVerdict verdict;
  private final SafetyVerdict safetyVerdict;
  private final PerformanceVerdict performanceVerdict;
  private final SemanticVerdict semanticVerdict;
  private final ComparabilityVerdict comparabilityVerdict;
  private final EvidenceQuality evidenceQuality;
  /**
   * Iterates in enum declaration order because it wraps an EnumSet.
   */
  private final Set<ExperimentReason> reasons;
  private final long startedAtEpochMs;
  private final long finishedAtEpochMs;
  private final SortedMap<String, String> effectSummary;

  private ExperimentOutcome(
      ExperimentContext context,
      SafetyVerdict safetyVerdict,
      PerformanceVerdict performanceVerdict,
      SemanticVerdict semanticVerdict,
      ComparabilityVerdict comparabilityVerdict,
      EvidenceQuality evidenceQuality,
      Set<ExperimentReason> reasons,
      long startedAtEpochMs,
      long finishedAtEpochMs,
      Map<String, String> effectSummary) {
    if (context == null) {
      throw new IllegalArgumentException("context is required");
    }
    // Only the start time must be non-negative. The finish check below then implies finish is
    // non-negative too, and equal start and finish, a zero duration, is allowed.
    if (startedAtEpochMs < 0L) {
      throw new IllegalArgumentException("startedAtEpochMs must be non-negative");
    }
    if (finishedAtEpochMs < startedAtEpochMs) {
      throw new IllegalArgumentException("finishedAtEpochMs must not precede startedAtEpochMs");
    }
    // The context's candidate, target and environment are dereferenced without null checks. A
    // context missing one of them fails here with a NullPointerException rather than
    // IllegalArgumentException.
    experimentId = context.experimentId();
    candidateId = context.candidate().candidateId();
    targetKey = context.target().targetKey();
    environmentFingerprintHash = context.environment().fingerprintHash();
    this.safetyVerdict = require(safetyVerdict, "safetyVerdict");
    this.performanceVerdict = require(performanceVerdict, "performanceVerdict");
    this.semanticVerdict = require(semanticVerdict, "semanticVerdict");
    this.comparabilityVerdict = require(comparabilityVerdict, "comparabilityVerdict");
    this.evidenceQuality = require(evidenceQuality, "evidenceQuality");
    // EnumSet.copyOf throws on an empty collection that is not an EnumSet because it cannot infer
    // the enum type, so null or empty input takes the noneOf branch instead.
    EnumSet<ExperimentReason> copiedReasons = reasons == null || reasons.isEmpty()
        ? EnumSet.noneOf(ExperimentReason.class)
        : EnumSet.copyOf(reasons);
    this.reasons = Collections.unmodifiableSet(copiedReasons);
    // The verdict is resolved from the copied reasons, so later changes to the caller's set cannot
    // alter it. The axis arguments have already passed the require checks above.
    this.verdict = ExperimentVerdictResolver.resolve(safetyVerdict, performanceVerdict,
        semanticVerdict, comparabilityVerdict, evidenceQuality, copiedReasons);
    this.startedAtEpochMs = startedAtEpochMs;
    this.finishedAtEpochMs = finishedAtEpochMs;
    this.effectSummary = ContractValues.immutableSorted(effectSummary, "effectSummary");
  }

  /**
   * Public entry point; all validation and verdict resolution happen in the constructor.
   */
  public static ExperimentOutcome evaluate(
      ExperimentContext context,
      SafetyVerdict safetyVerdict,
      PerformanceVerdict performanceVerdict,
      SemanticVerdict semanticVerdict,
      ComparabilityVerdict comparabilityVerdict,
      EvidenceQuality evidenceQuality,
      Set<ExperimentReason> reasons,
      long startedAtEpochMs,
      long finishedAtEpochMs,
      Map<String, String> effectSummary) {
    return new ExperimentOutcome(context, safetyVerdict, performanceVerdict, semanticVerdict,
        comparabilityVerdict, evidenceQuality, reasons, startedAtEpochMs, finishedAtEpochMs,
        effectSummary);
  }

  /**
   * Throws IllegalArgumentException rather than NullPointerException, matching the constructor's
   * other checks.
   */
  private static <T> T require(T value, String field) {
    if (value == null) throw new IllegalArgumentException(field + " is required");
    return value;
  }

  public ExperimentId experimentId() { return experimentId; }
  public CandidateId candidateId() { return candidateId; }
  public ExperimentTargetKey targetKey() { return targetKey; }
  public String environmentFingerprintHash() { return environmentFingerprintHash; }
  public ExperimentVerdict verdict() { return verdict; }
  public SafetyVerdict safetyVerdict() { return safetyVerdict; }
  public PerformanceVerdict performanceVerdict() { return performanceVerdict; }
  public SemanticVerdict semanticVerdict() { return semanticVerdict; }
  public ComparabilityVerdict comparabilityVerdict() { return comparabilityVerdict; }
  public EvidenceQuality evidenceQuality() { return evidenceQuality; }
  public Set<ExperimentReason> reasons() { return reasons; }
  public long startedAtEpochMs() { return startedAtEpochMs; }
  public long finishedAtEpochMs() { return finishedAtEpochMs; }
  public SortedMap<String, String> effectSummary() { return effectSummary; }
}
