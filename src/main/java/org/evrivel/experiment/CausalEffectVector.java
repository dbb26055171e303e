/*
 * Builds and checks an immutable set of tick-duration measurements, one entry per
 * TickDurationProvenance, sealed by a SHA-256 hash of a canonical text form. capture turns a flat
 * string map of evidence into per-provenance effects, computes the hash and passes it to the
 * compact constructor. The constructor normalises the inputs, recomputes the hash and rejects any
 * vectorHash that differs, so a built vector always matches its own hash. Both paths share the
 * private hash method, so capture and later reconstruction produce the same value for the same
 * content.
 */
package org.evrivel.experiment;

import static org.evrivel.experiment.ContractValues.appendCanonical;
import static org.evrivel.experiment.ContractValues.requireText;
import static org.evrivel.experiment.ContractValues.sha256;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.evrivel.observation.TickDurationProvenance;

/**
 * Immutable pre/experiment/recovery measurements per provenance, bound by a canonical hash.
 */
public record CausalEffectVector(
    int schemaVersion,
    Map<TickDurationProvenance, CausalProvenanceEffect> effectByProvenance,
    String evaluation,
    String performanceDiagnostic,
    String sourceEvidenceHash,
    String vectorHash) {
  /**
   * Only accepted schema version; it is also the first entry of the hash input, so changing it
   * changes every hash.
   */
  public static final int SCHEMA_VERSION = 1;

  public CausalEffectVector {
    if (schemaVersion != SCHEMA_VERSION) {
      throw new IllegalArgumentException("unsupported causal effect vector schema");
    }
    // Entries are copied into a fresh EnumMap, so later changes to the caller's map do not show
    // here; a null map becomes empty and then fails the size check.
    EnumMap<TickDurationProvenance, CausalProvenanceEffect> copy =
        new EnumMap<>(TickDurationProvenance.class);
    if (effectByProvenance != null) {
      copy.putAll(effectByProvenance);
    }
    // Every enum constant must have an entry; a partial map is rejected rather than padded.
    if (copy.size() != TickDurationProvenance.values().length) {
      throw new IllegalArgumentException("all known effect provenances are required");
    }
    for (Map.Entry<TickDurationProvenance, CausalProvenanceEffect> entry : copy.entrySet()) {
      // Each value must name the same provenance as its key, and null values are refused.
      if (entry.getValue() == null || entry.getValue().provenance() != entry.getKey()) {
        throw new IllegalArgumentException("effect provenance identity mismatch");
      }
    }
    effectByProvenance = Collections.unmodifiableMap(copy);
    // Null text becomes "" before hashing, so a null and an empty evaluation hash identically.
    evaluation = evaluation == null ? "" : evaluation;
    performanceDiagnostic = performanceDiagnostic == null ? "" : performanceDiagnostic;
    sourceEvidenceHash = requireText(sourceEvidenceHash, "sourceEvidenceHash");
    // The expected form is "sha256:" followed by exactly 64 lowercase hex digits; uppercase or a
    // bare digest fails.
    if (!sourceEvidenceHash.matches("sha256:[0-9a-f]{64}")) {
      throw new IllegalArgumentException("sourceEvidenceHash must be lowercase SHA-256");
    }
    // The hash is recomputed from the normalised fields, so a supplied vectorHash must be computed
    // over "" wherever null was passed.
    String expected =
        hash(
            schemaVersion,
            effectByProvenance,
            evaluation,
            performanceDiagnostic,
            sourceEvidenceHash);
    if (!expected.equals(vectorHash)) {
      throw new IllegalArgumentException("causal effect vector hash mismatch");
    }
  }

  /**
   * A null evidence map is treated as empty, which makes each pre, experiment and recovery
   * measurement unavailable.
   */
  public static CausalEffectVector capture(
      Map<String, String> evidence, String sourceEvidenceHash) {
    Map<String, String> evidenceOrEmpty = evidence == null ? Map.of() : evidence;
    EnumMap<TickDurationProvenance, CausalProvenanceEffect> effects =
        new EnumMap<>(TickDurationProvenance.class);
    // Only FORGE_EVENT_SPAN and MINECRAFT_RECORDED are filled in; the constructor then requires an
    // entry for every enum constant.
    effects.put(
        TickDurationProvenance.FORGE_EVENT_SPAN,
        provenance(evidenceOrEmpty, "forge", TickDurationProvenance.FORGE_EVENT_SPAN));
    effects.put(
        TickDurationProvenance.MINECRAFT_RECORDED,
        provenance(evidenceOrEmpty, "minecraft", TickDurationProvenance.MINECRAFT_RECORDED));
    String evaluation = evidenceOrEmpty.getOrDefault("evaluation", "");
    String diagnostic = evidenceOrEmpty.getOrDefault("performanceDiagnostic", "");
    String hash =
        hash(SCHEMA_VERSION, effects, evaluation, diagnostic, sourceEvidenceHash);
    return new CausalEffectVector(
        SCHEMA_VERSION, effects, evaluation, diagnostic, sourceEvidenceHash, hash);
  }

  /**
   * Keys are composed from the short key, e.g. for "forge": "pre.forge.count",
   * "experiment.forge.meanNs", "forge.effectFraction" and "forge.performanceClassification".
   */
  private static CausalProvenanceEffect provenance(
      Map<String, String> evidence, String key, TickDurationProvenance provenance) {
    return new CausalProvenanceEffect(
        provenance,
        measurement(evidence, "pre." + key),
        measurement(evidence, "experiment." + key),
        measurement(evidence, "recovery." + key),
        CausalNumericValue.parse(evidence.get(key + ".effectFraction")),
        CausalNumericValue.parse(evidence.get(key + ".recoveryDeviationFraction")),
        evidence.getOrDefault(key + ".performanceClassification", ""));
  }

  /**
   * A missing availability key means unavailable; once it is present, every other field under the
   * prefix is required, and an unknown availability name makes valueOf throw.
   */
  private static CausalMeasurementSummary measurement(
      Map<String, String> evidence, String prefix) {
    String availability = evidence.get(prefix + ".availability");
    if (availability == null) {
      return CausalMeasurementSummary.unavailable();
    }
    return new CausalMeasurementSummary(
        EvidenceAvailability.valueOf(availability),
        requiredInt(evidence, prefix + ".count"),
        requiredDouble(evidence, prefix + ".meanNs"),
        requiredLong(evidence, prefix + ".p50Ns"),
        requiredLong(evidence, prefix + ".p95Ns"),
        requiredLong(evidence, prefix + ".p99Ns"),
        requiredLong(evidence, prefix + ".maxNs"),
        requiredDouble(evidence, prefix + ".overBudgetFraction"));
  }

  /**
   * NumberFormatException extends IllegalArgumentException, so missing and unparsable values both
   * surface as IllegalArgumentException.
   */
  private static int requiredInt(Map<String, String> values, String key) {
    String value = values.get(key);
    if (value == null) {
      throw new IllegalArgumentException("missing effect value " + key);
    }
    return Integer.parseInt(value);
  }

  private static long requiredLong(Map<String, String> values, String key) {
    String value = values.get(key);
    if (value == null) {
      throw new IllegalArgumentException("missing effect value " + key);
    }
    return Long.parseLong(value);
  }

  private static double requiredDouble(Map<String, String> values, String key) {
    String value = values.get(key);
    if (value == null) {
      throw new IllegalArgumentException("missing effect value " + key);
    }
    // parseDouble accepts "NaN" and "Infinity", so this explicit check is what rejects them.
    double parsed = Double.parseDouble(value);
    if (!Double.isFinite(parsed)) {
      throw new IllegalArgumentException("non-finite effect value " + key);
    }
    return parsed;
  }

  /**
   * Entries are appended in enum declaration order, not map order, so equal content always yields
   * the same canonical string and hash.
   */
  private static String hash(
      int schemaVersion,
      Map<TickDurationProvenance, CausalProvenanceEffect> effects,
      String evaluation,
      String diagnostic,
      String evidenceHash) {
    StringBuilder out = new StringBuilder(1024);
    appendCanonical(out, "schemaVersion", Integer.toString(schemaVersion));
    for (TickDurationProvenance provenance : TickDurationProvenance.values()) {
      CausalProvenanceEffect effect = effects.get(provenance);
      if (effect == null) {
        throw new IllegalArgumentException("missing provenance " + provenance);
      }
      String prefix = "provenance." + provenance.name();
      appendMeasurement(out, prefix + ".pre", effect.pre());
      appendMeasurement(out, prefix + ".experiment", effect.experiment());
      appendMeasurement(out, prefix + ".recovery", effect.recovery());
      appendCanonical(out, prefix + ".effectFraction", effect.effectFraction().canonicalValue());
      appendCanonical(
          out,
          prefix + ".recoveryDeviationFraction",
          effect.recoveryDeviationFraction().canonicalValue());
      appendCanonical(
          out, prefix + ".performanceClassification", effect.performanceClassification());
    }
    appendCanonical(out, "evaluation", evaluation);
    appendCanonical(out, "performanceDiagnostic", diagnostic);
    appendCanonical(out, "sourceEvidenceHash", evidenceHash);
    return "sha256:" + sha256(out.toString());
  }

  /**
   * Labels are written in a fixed order; renaming or reordering any of them changes every vector
   * hash.
   */
  private static void appendMeasurement(
      StringBuilder out, String prefix, CausalMeasurementSummary value) {
    appendCanonical(out, prefix + ".availability", value.availability().name());
    appendCanonical(out, prefix + ".count", Integer.toString(value.count()));
    appendCanonical(out, prefix + ".meanNs", Double.toString(value.meanNs()));
    appendCanonical(out, prefix + ".p50Ns", Long.toString(value.p50Ns()));
    appendCanonical(out, prefix + ".p95Ns", Long.toString(value.p95Ns()));
    appendCanonical(out, prefix + ".p99Ns", Long.toString(value.p99Ns()));
    appendCanonical(out, prefix + ".maximumNs", Long.toString(value.maximumNs()));
    appendCanonical(
        out, prefix + ".overBudgetFraction01", Double.toString(value.overBudgetFraction01()));
  }
}
