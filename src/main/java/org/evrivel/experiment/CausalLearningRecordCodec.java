/*
 * Converts a CausalLearningRecord to compact UTF-8 JSON bytes and back, and derives a record hash
 * from that encoding. encode writes the flat top-level fields first. For schema version 2 it then
 * adds four nested objects, built by the private encode helpers, which in turn use the provenance,
 * measurement and numeric encoders. decode mirrors the same tree and reads every key through
 * require or its typed wrappers, so an absent key throws IllegalArgumentException, and enum names
 * go through valueOf, which also throws on unknown names. recordHash hashes encode's output, so
 * any change to key order or formatting in encode changes every stored hash.
 */
package org.evrivel.experiment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.evrivel.observation.TickDurationProvenance;
import org.evrivel.target.AttributionGroup;
import org.evrivel.target.TargetIdentity;

/** Strict fixed-schema JSON codec. Missing fields are rejected. */
public final class CausalLearningRecordCodec {
    /**
     * Properties are added in a fixed sequence, and Gson's JsonObject keeps insertion order, so
     * equal records always serialize to the same text; recordHash relies on that. A null record is
     * rejected before any field is read.
     */
    public byte[] encode(CausalLearningRecord record) {
        if (record == null) { throw new IllegalArgumentException("record is required"); }
        var o = new JsonObject();
        o.addProperty("schemaVersion", record.schemaVersion());
        o.addProperty("experimentId", record.experimentId().value());
        o.addProperty("candidateId", record.candidateId().value());
        o.addProperty("candidateCanonicalForm", record.candidateCanonicalForm());
        o.addProperty("candidateCanonicalHash", record.candidateCanonicalHash());
        o.addProperty("implementationVersion", record.implementationVersion());
        o.addProperty("targetKey", record.targetKey().value());
        o.addProperty("groupKey", record.groupKey().value());
        o.addProperty("environmentFingerprintHash", record.environmentFingerprintHash());
        o.addProperty("experimentVerdict", record.experimentVerdict().name());
        o.addProperty("learningEligibility", record.learningEligibility().name());
        o.addProperty("performanceVerdict", record.performanceVerdict().name());
        o.addProperty("safetyVerdict", record.safetyVerdict().name());
        o.addProperty("semanticVerdict", record.semanticVerdict().name());
        o.addProperty("comparabilityVerdict", record.comparabilityVerdict().name());
        o.addProperty("evidenceQuality", record.evidenceQuality().name());
        var reasons = new JsonArray();
        // Reason names are sorted so the array does not depend on the set's iteration order;
        // decode reads them back into an EnumSet, where order is irrelevant.
        record.experimentReasons().stream().map(Enum::name).sorted().forEach(reasons::add);
        o.add("experimentReasons", reasons);
        o.addProperty("performanceDiagnostic", record.performanceDiagnostic());
        o.addProperty("semanticSource", record.semanticSource());
        // The field is tri-state. A null value is written as an explicit JSON null rather than
        // omitted, because decode calls require on this key and would reject a record that lacks
        // it.
        if (record.semanticEvidenceAvailable() == null) { o.add("semanticEvidenceAvailable", JsonNull.INSTANCE); }
        else { o.addProperty("semanticEvidenceAvailable", record.semanticEvidenceAvailable()); }
        o.addProperty("startedAtEpochMs", record.startedAtEpochMs());
        o.addProperty("finishedAtEpochMs", record.finishedAtEpochMs());
        o.addProperty("serverSessionId", record.serverSessionId());
        o.addProperty("evidenceHash", record.evidenceHash());
        // Only version 2 carries the nested descriptors and effect vector; a version 1 record
        // yields just the flat fields, and decode returns null for all four when it reads version
        // 1.
        if (record.schemaVersion() == 2) {
            o.add("candidateDescriptor", encodeCandidate(record.candidateDescriptor()));
            o.add("targetDescriptor", encodeTarget(record.targetDescriptor()));
            o.add("environmentDescriptor", encodeEnvironment(record.environmentDescriptor()));
            o.add("effectVector", encodeEffectVector(record.effectVector()));
        }
        // toString produces compact JSON with no whitespace, which is the exact text recordHash
        // hashes.
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Rejects null or empty input before parsing; the bytes are read as UTF-8, matching encode,
     * and the top-level value must be a JSON object.
     */
    public CausalLearningRecord decode(byte[] encoded) {
        if (encoded == null || encoded.length == 0) { throw new IllegalArgumentException("encoded record is required"); }
        var parsed = JsonParser.parseString(new String(encoded, StandardCharsets.UTF_8));
        if (!parsed.isJsonObject()) { throw new IllegalArgumentException("record JSON object is required"); }
        var o = parsed.getAsJsonObject();
        // The schema version is read and checked before anything else, so a record with any other
        // version fails with "unsupported record schema" even if its other fields are malformed.
        int schemaVersion = require(o, "schemaVersion").getAsInt();
        if (schemaVersion != 1 && schemaVersion != 2) { throw new IllegalArgumentException("unsupported record schema"); }
        EnumSet<ExperimentReason> reasons = EnumSet.noneOf(ExperimentReason.class);
        var reasonArray = require(o, "experimentReasons").getAsJsonArray();
        // Duplicate names collapse in the EnumSet, so ["A","A"] decodes to a one-element set; an
        // unknown name makes valueOf throw IllegalArgumentException.
        for (JsonElement reason : reasonArray) { reasons.add(ExperimentReason.valueOf(reason.getAsString())); }
        var semantic = require(o, "semanticEvidenceAvailable");
        // JSON null maps back to a null Boolean, and true or false to the matching value,
        // reversing the encode branch.
        Boolean semanticEvidenceAvailable = semantic.isJsonNull() ? null : semantic.getAsBoolean();
        // For version 1 the nested keys are never read, so they may be absent or malformed without
        // causing an error; for version 2 each must be present and be an object.
        var candidateDescriptor = schemaVersion == 2 ? decodeCandidate(require(o, "candidateDescriptor").getAsJsonObject()) : null;
        var targetDescriptor = schemaVersion == 2 ? decodeTarget(require(o, "targetDescriptor").getAsJsonObject()) : null;
        var environmentDescriptor = schemaVersion == 2 ? decodeEnvironment(require(o, "environmentDescriptor").getAsJsonObject()) : null;
        var effectVector = schemaVersion == 2 ? decodeEffectVector(require(o, "effectVector").getAsJsonObject()) : null;
        // Arguments are positional and must stay in the record constructor's component order; the
        // descriptor values are null for version 1.
        return new CausalLearningRecord(schemaVersion, new ExperimentId(require(o, "experimentId").getAsString()),
                new CandidateId(require(o, "candidateId").getAsString()), require(o, "candidateCanonicalForm").getAsString(),
                require(o, "candidateCanonicalHash").getAsString(), require(o, "implementationVersion").getAsString(),
                new ExperimentTargetKey(require(o, "targetKey").getAsString()),
                new ExperimentGroupKey(require(o, "groupKey").getAsString()), require(o, "environmentFingerprintHash").getAsString(),
                ExperimentVerdict.valueOf(require(o, "experimentVerdict").getAsString()),
                LearningEligibility.valueOf(require(o, "learningEligibility").getAsString()),
                PerformanceVerdict.valueOf(require(o, "performanceVerdict").getAsString()),
                SafetyVerdict.valueOf(require(o, "safetyVerdict").getAsString()),
                SemanticVerdict.valueOf(require(o, "semanticVerdict").getAsString()),
                ComparabilityVerdict.valueOf(require(o, "comparabilityVerdict").getAsString()),
                EvidenceQuality.valueOf(require(o, "evidenceQuality").getAsString()), reasons,
                require(o, "performanceDiagnostic").getAsString(), require(o, "semanticSource").getAsString(),
                semanticEvidenceAvailable, require(o, "startedAtEpochMs").getAsLong(),
                require(o, "finishedAtEpochMs").getAsLong(), require(o, "serverSessionId").getAsLong(),
                require(o, "evidenceHash").getAsString(), candidateDescriptor, targetDescriptor,
                environmentDescriptor, effectVector);
    }

    /**
     * The hash is "sha256:" followed by ContractValues.sha256 of the encoded JSON text, so two
     * records with equal fields and the same reason set produce the same hash.
     */
    public String recordHash(CausalLearningRecord record) {
        return "sha256:" + ContractValues.sha256(new String(encode(record), StandardCharsets.UTF_8));
    }

    /**
     * A JSON null value is a JsonNull element, not a Java null, so it passes this check; only
     * semanticEvidenceAvailable handles it explicitly, and the typed getters fail on it elsewhere.
     */
    private static JsonElement require(JsonObject object, String key) {
        if (!object.has(key)) { throw new IllegalArgumentException("missing " + key); }
        var value = object.get(key);
        if (value == null) { throw new IllegalArgumentException("missing " + key); }
        return value;
    }

    /**
     * Parameter keys are written in the map's own iteration order, while decode rebuilds them into
     * a TreeMap, so a decoded descriptor's parameters are always key-sorted.
     */
    private static JsonObject encodeCandidate(CandidateDescriptor value) {
        var o = new JsonObject();
        o.addProperty("schemaVersion", value.schemaVersion());
        o.addProperty("candidateId", value.candidateId().value());
        o.addProperty("candidateCanonicalForm", value.candidateCanonicalForm());
        o.addProperty("candidateCanonicalHash", value.candidateCanonicalHash());
        o.addProperty("implementationVersion", value.implementationVersion());
        o.addProperty("actionId", value.actionId());
        o.addProperty("magnitude", value.magnitude());
        o.addProperty("variantReference", value.variantReference());
        o.addProperty("planReference", value.planReference());
        var parameters = new JsonObject();
        value.parameters().forEach(parameters::addProperty);
        o.add("parameters", parameters);
        o.addProperty("ownershipDomain", value.ownershipDomain());
        o.addProperty("descriptorHash", value.descriptorHash());
        return o;
    }

    /**
     * Each field is required; parameters must be an object whose values can each be read as
     * strings.
     */
    private static CandidateDescriptor decodeCandidate(JsonObject o) {
        return new CandidateDescriptor(requiredInt(o, "schemaVersion"), new CandidateId(requiredString(o, "candidateId")),
                requiredString(o, "candidateCanonicalForm"), requiredString(o, "candidateCanonicalHash"),
                requiredString(o, "implementationVersion"), requiredString(o, "actionId"), requiredString(o, "magnitude"),
                requiredString(o, "variantReference"), requiredString(o, "planReference"),
                stringMap(o, "parameters"), requiredString(o, "ownershipDomain"), requiredString(o, "descriptorHash"));
    }

    /**
     * Enum-valued fields are stored by constant name, so renaming an Origin, Subsystem, Family or
     * OwnershipProvenance constant makes older encodings fail in decodeTarget's valueOf.
     */
    private static JsonObject encodeTarget(TargetDescriptor value) {
        var o = new JsonObject();
        o.addProperty("schemaVersion", value.schemaVersion());
        o.addProperty("targetKey", value.targetKey().value());
        o.addProperty("groupKey", value.groupKey().value());
        o.addProperty("threadRole", value.threadRole());
        o.addProperty("origin", value.origin().name());
        o.addProperty("ownerId", value.ownerId());
        o.addProperty("modId", value.modId());
        o.addProperty("className", value.className());
        o.addProperty("methodName", value.methodName());
        o.addProperty("subsystem", value.subsystem().name());
        o.addProperty("semanticFamily", value.semanticFamily().name());
        o.addProperty("moduleName", value.moduleName());
        o.addProperty("loader", value.loader());
        o.addProperty("ownershipProvenance", value.ownershipProvenance().name());
        // Written as a plain double; on decode requiredDouble rejects it if it is not finite.
        o.addProperty("ownershipConfidence01", value.ownershipConfidence01());
        o.addProperty("descriptorHash", value.descriptorHash());
        return o;
    }

    private static TargetDescriptor decodeTarget(JsonObject o) {
        return new TargetDescriptor(requiredInt(o, "schemaVersion"), new ExperimentTargetKey(requiredString(o, "targetKey")),
                new ExperimentGroupKey(requiredString(o, "groupKey")), requiredString(o, "threadRole"),
                TargetIdentity.Origin.valueOf(requiredString(o, "origin")), requiredString(o, "ownerId"),
                requiredString(o, "modId"), requiredString(o, "className"), requiredString(o, "methodName"),
                TargetIdentity.Subsystem.valueOf(requiredString(o, "subsystem")),
                AttributionGroup.Family.valueOf(requiredString(o, "semanticFamily")), requiredString(o, "moduleName"),
                requiredString(o, "loader"), TargetIdentity.OwnershipProvenance.valueOf(requiredString(o, "ownershipProvenance")),
                requiredDouble(o, "ownershipConfidence01"), requiredString(o, "descriptorHash"));
    }

    /**
     * Stable attributes go into a nested object in map iteration order and are read back as a
     * sorted map by stringMap.
     */
    private static JsonObject encodeEnvironment(EnvironmentDescriptor value) {
        var o = new JsonObject();
        o.addProperty("schemaVersion", value.schemaVersion());
        o.addProperty("minecraftVersion", value.minecraftVersion());
        o.addProperty("runtimeIdentity", value.runtimeIdentity());
        o.addProperty("worldIdentity", value.worldIdentity());
        o.addProperty("worldGeneration", value.worldGeneration());
        o.addProperty("dimension", value.dimension());
        o.addProperty("side", value.side());
        o.addProperty("threadRole", value.threadRole());
        o.addProperty("playerCountBucket", value.playerCountBucket());
        o.addProperty("entityWorkloadBucket", value.entityWorkloadBucket());
        o.addProperty("reloadEpoch", value.reloadEpoch());
        var attributes = new JsonObject();
        value.stableAttributes().forEach(attributes::addProperty);
        o.add("stableAttributes", attributes);
        o.addProperty("canonicalForm", value.canonicalForm());
        o.addProperty("fingerprintHash", value.fingerprintHash());
        return o;
    }

    /**
     * The two bucket fields are read as ints and the reload epoch as a long.
     */
    private static EnvironmentDescriptor decodeEnvironment(JsonObject o) {
        return new EnvironmentDescriptor(requiredInt(o, "schemaVersion"), requiredString(o, "minecraftVersion"),
                requiredString(o, "runtimeIdentity"), requiredString(o, "worldIdentity"),
                requiredString(o, "worldGeneration"), requiredString(o, "dimension"), requiredString(o, "side"),
                requiredString(o, "threadRole"), requiredInt(o, "playerCountBucket"), requiredInt(o, "entityWorkloadBucket"),
                requiredLong(o, "reloadEpoch"), stringMap(o, "stableAttributes"), requiredString(o, "canonicalForm"),
                requiredString(o, "fingerprintHash"));
    }

    /**
     * The loop runs over every TickDurationProvenance constant rather than over the map's keys, so
     * each constant gets an entry named after it, in declaration order.
     */
    private static JsonObject encodeEffectVector(CausalEffectVector value) {
        var o = new JsonObject();
        o.addProperty("schemaVersion", value.schemaVersion());
        var effects = new JsonObject();
        for (TickDurationProvenance provenance : TickDurationProvenance.values()) {
            effects.add(provenance.name(), encodeProvenance(value.effectByProvenance().get(provenance)));
        }
        o.add("effectByProvenance", effects);
        o.addProperty("evaluation", value.evaluation());
        o.addProperty("performanceDiagnostic", value.performanceDiagnostic());
        o.addProperty("sourceEvidenceHash", value.sourceEvidenceHash());
        o.addProperty("vectorHash", value.vectorHash());
        return o;
    }

    private static CausalEffectVector decodeEffectVector(JsonObject o) {
        // Because every constant's name is required here, adding a provenance constant makes
        // effect vectors encoded before the addition undecodable.
        var effectsJson = require(o, "effectByProvenance").getAsJsonObject();
        // An EnumMap keeps entries in constant order, matching the order the encoder writes them.
        Map<TickDurationProvenance, CausalProvenanceEffect> effects = new EnumMap<>(TickDurationProvenance.class);
        for (TickDurationProvenance provenance : TickDurationProvenance.values()) {
            effects.put(provenance, decodeProvenance(require(effectsJson, provenance.name()).getAsJsonObject()));
        }
        return new CausalEffectVector(requiredInt(o, "schemaVersion"), effects, requiredString(o, "evaluation"),
                requiredString(o, "performanceDiagnostic"), requiredString(o, "sourceEvidenceHash"),
                requiredString(o, "vectorHash"));
    }

    /**
     * The three measurement phases and two fractions are nested objects; the fractions use the
     * kind-tagged numeric form.
     */
    private static JsonObject encodeProvenance(CausalProvenanceEffect value) {
        var o = new JsonObject();
        o.addProperty("provenance", value.provenance().name());
        o.add("pre", encodeMeasurement(value.pre()));
        o.add("experiment", encodeMeasurement(value.experiment()));
        o.add("recovery", encodeMeasurement(value.recovery()));
        o.add("effectFraction", encodeNumeric(value.effectFraction()));
        o.add("recoveryDeviationFraction", encodeNumeric(value.recoveryDeviationFraction()));
        o.addProperty("performanceClassification", value.performanceClassification());
        return o;
    }

    private static CausalProvenanceEffect decodeProvenance(JsonObject o) {
        return new CausalProvenanceEffect(TickDurationProvenance.valueOf(requiredString(o, "provenance")),
                decodeMeasurement(require(o, "pre").getAsJsonObject()),
                decodeMeasurement(require(o, "experiment").getAsJsonObject()),
                decodeMeasurement(require(o, "recovery").getAsJsonObject()),
                decodeNumeric(require(o, "effectFraction").getAsJsonObject()),
                decodeNumeric(require(o, "recoveryDeviationFraction").getAsJsonObject()),
                requiredString(o, "performanceClassification"));
    }

    /**
     * Counts and percentiles are integral; meanNs and overBudgetFraction01 are doubles, which
     * decode rejects if they are not finite.
     */
    private static JsonObject encodeMeasurement(CausalMeasurementSummary value) {
        var o = new JsonObject();
        o.addProperty("availability", value.availability().name());
        o.addProperty("count", value.count());
        o.addProperty("meanNs", value.meanNs());
        o.addProperty("p50Ns", value.p50Ns());
        o.addProperty("p95Ns", value.p95Ns());
        o.addProperty("p99Ns", value.p99Ns());
        o.addProperty("maximumNs", value.maximumNs());
        o.addProperty("overBudgetFraction01", value.overBudgetFraction01());
        return o;
    }

    private static CausalMeasurementSummary decodeMeasurement(JsonObject o) {
        return new CausalMeasurementSummary(EvidenceAvailability.valueOf(requiredString(o, "availability")),
                requiredInt(o, "count"), requiredDouble(o, "meanNs"), requiredLong(o, "p50Ns"),
                requiredLong(o, "p95Ns"), requiredLong(o, "p99Ns"), requiredLong(o, "maximumNs"),
                requiredDouble(o, "overBudgetFraction01"));
    }

    /**
     * Only the FINITE kind carries a value. For example, a finite 0.25 becomes
     * {"kind":"FINITE","value":0.25}, while any other kind is written with its kind alone.
     */
    private static JsonObject encodeNumeric(CausalNumericValue value) {
        var o = new JsonObject();
        o.addProperty("kind", value.kind().name());
        if (value.kind() == CausalNumericValue.Kind.FINITE) { o.addProperty("value", value.finiteValue()); }
        return o;
    }

    private static CausalNumericValue decodeNumeric(JsonObject o) {
        var kind = CausalNumericValue.Kind.valueOf(requiredString(o, "kind"));
        // For non-FINITE kinds any "value" key is ignored, and 0.0 is passed as the value.
        double value = kind == CausalNumericValue.Kind.FINITE ? requiredDouble(o, "value") : 0.0;
        return new CausalNumericValue(kind, value);
    }

    /**
     * Keys are sorted by the TreeMap. Each value must be a JSON primitive, because getAsString
     * throws on nested objects or arrays.
     */
    private static SortedMap<String, String> stringMap(JsonObject parent, String key) {
        var o = require(parent, key).getAsJsonObject();
        SortedMap<String, String> values = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : o.entrySet()) {
            values.put(entry.getKey(), entry.getValue().getAsString());
        }
        return values;
    }

    private static String requiredString(JsonObject o, String key) { return require(o, key).getAsString(); }
    private static int requiredInt(JsonObject o, String key) { return require(o, key).getAsInt(); }
    private static long requiredLong(JsonObject o, String key) { return require(o, key).getAsLong(); }
    /**
     * Rejects NaN and infinities; for example, a JSON number 1e400 parses to Infinity and fails
     * with "non-finite" plus the key name.
     */
    private static double requiredDouble(JsonObject o, String key) {
        double value = require(o, key).getAsDouble();
        if (!Double.isFinite(value)) { throw new IllegalArgumentException("non-finite " + key); }
        return value;
    }
}
