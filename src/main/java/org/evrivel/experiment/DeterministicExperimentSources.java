/*
 * Bundles the five non-null callbacks an experiment run reads from: a clock, a per-phase sample
 * source, server tick evidence, an exposure counter and a guard snapshot provider. GuardSnapshot
 * carries a server session id together with safety and semantic verdicts, and fills in defaults
 * for its optional text fields.
 */
package org.evrivel.experiment;

import java.util.Objects;

import org.evrivel.observation.ServerTickSnapshot;

public record DeterministicExperimentSources(
    DeterministicExperimentSources.ExperimentClock clock,
    DeterministicExperimentSources.ExperimentSampleSource samples,
    DeterministicExperimentSources.ServerTickEvidenceSource serverTicks,
    DeterministicExperimentSources.PilotExposureSource exposure,
    DeterministicExperimentSources.ExperimentGuardSource guards) {

  public DeterministicExperimentSources {
    Objects.requireNonNull(clock, "clock");
    Objects.requireNonNull(samples, "samples");
    Objects.requireNonNull(serverTicks, "serverTicks");
    Objects.requireNonNull(exposure, "exposure");
    Objects.requireNonNull(guards, "guards");
  }

  public interface ExperimentClock {
    long epochMillis();
    long monotonicNanos();
  }

  @FunctionalInterface
  public interface ExperimentSampleSource {
    MeasurementSample sample(WindowPhase phase, int sequence, long monotonicNanos);
  }

  public interface ServerTickEvidenceSource {
    long sessionId();
    long currentSequence();
    ServerTickSnapshot snapshotSince(long sessionId, long sinceSequenceExclusive);
  }

  @FunctionalInterface
  public interface PilotExposureSource {
    long currentCount();
  }

  @FunctionalInterface
  public interface ExperimentGuardSource {
    GuardSnapshot snapshot();
  }

  public record GuardSnapshot(
      long serverSessionId,
      boolean contextContinuous,
      SafetyVerdict safety,
      SemanticVerdict semantics,
      String semanticSource,
      String semanticChecksPerformed,
      boolean semanticEvidenceAvailable,
      String semanticFailure) {
    public GuardSnapshot {
      // Only positive session ids are accepted. This check runs before the null checks, so a bad
      // id is reported even when a verdict is also null.
      if (serverSessionId <= 0L) {
        throw new IllegalArgumentException("serverSessionId must be positive");
      }
      Objects.requireNonNull(safety, "safety");
      Objects.requireNonNull(semantics, "semantics");
      // A null or blank source becomes UNSPECIFIED_GUARD. Null check and failure texts become
      // empty strings, but blank values for those two are kept as given.
      semanticSource = semanticSource == null || semanticSource.isBlank()
          ? "UNSPECIFIED_GUARD"
          : semanticSource;
      semanticChecksPerformed = semanticChecksPerformed == null ? "" : semanticChecksPerformed;
      semanticFailure = semanticFailure == null ? "" : semanticFailure;
    }

    public GuardSnapshot(
        long serverSessionId,
        boolean contextContinuous,
        SafetyVerdict safety,
        SemanticVerdict semantics) {
      // The short form marks semantic evidence as unavailable and labels the checks UNSPECIFIED.
      // The canonical constructor instead turns a null checks value into an empty string.
      this(serverSessionId, contextContinuous, safety, semantics,
          "UNSPECIFIED_GUARD", "UNSPECIFIED", false, "");
    }

    /**
     * Builds a fixture snapshot that passes every guard axis: continuous context, SAFE, PASS and
     * evidence available. serverSessionId must still be positive.
     */
    public static GuardSnapshot healthy(long serverSessionId) {
      return new GuardSnapshot(
          serverSessionId,
          true,
          SafetyVerdict.SAFE,
          SemanticVerdict.PASS,
          "DETERMINISTIC_HEALTHY_FIXTURE",
          "FIXTURE_DECLARED_PASS",
          true,
          "");
    }
  }
}
