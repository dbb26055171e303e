/*
 * Converts disposition events to and from UTF-8 bytes of one flat JSON object, storing enums by
 * name, and hashes the encoded text. Decoding checks the schema version first, then the presence
 * of a successor against the event type. The record's constructor then applies the remaining
 * validation, so decode yields only events that pass it.
 */
package org.evrivel.experiment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

public final class CandidateDispositionEventCodec {
    public byte[] encode(CandidateDispositionEvent event) {
        if (event == null) throw new IllegalArgumentException("event is required");
        JsonObject out = new JsonObject();
        out.addProperty("schemaVersion", event.schemaVersion());
        out.addProperty("eventId", event.eventId());
        // Candidate ids are stored as their plain value strings and rebuilt with new CandidateId
        // on decode.
        out.addProperty("candidateId", event.candidateId().value());
        out.addProperty("eventType", event.eventType().name());
        out.addProperty("reason", event.reason().name());
        out.addProperty("evidenceReference", event.evidenceReference());
        out.addProperty("timestampEpochMs", event.timestampEpochMs());
        out.addProperty("source", event.source().name());
        // The key is left out when there is no successor, matching decode, which rejects the key
        // on any non-SUPERSEDE event.
        if (event.supersedingCandidateId() != null) {
            out.addProperty("supersedingCandidateId", event.supersedingCandidateId().value());
        }
        // Gson's JsonObject keeps insertion order, so property order follows these addProperty
        // calls; eventHash hashes this text, so reordering or renaming properties changes every
        // hash.
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    public CandidateDispositionEvent decode(byte[] encoded) {
        if (encoded == null || encoded.length == 0) throw new IllegalArgumentException("encoded event is required");
        // Input that isn't a JSON object fails inside Gson before any field is read; keys not
        // named below are ignored.
        JsonObject in = JsonParser.parseString(new String(encoded, StandardCharsets.UTF_8)).getAsJsonObject();
        // The version is checked before any other field, so an unsupported schema fails with that
        // message even if other fields differ.
        int schema = integer(in, "schemaVersion");
        if (schema != CandidateDispositionEvent.SCHEMA_VERSION) throw new IllegalArgumentException("unsupported event schema");
        CandidateDispositionEvent.EventType type = CandidateDispositionEvent.EventType.valueOf(text(in, "eventType"));
        CandidateId successor = type == CandidateDispositionEvent.EventType.SUPERSEDE
                ? new CandidateId(text(in, "supersedingCandidateId")) : null;
        // has is true even for an explicit JSON null, so a QUARANTINE carrying
        // "supersedingCandidateId": null is rejected too.
        if (type != CandidateDispositionEvent.EventType.SUPERSEDE && in.has("supersedingCandidateId")) {
            throw new IllegalArgumentException("unexpected superseding candidate");
        }
        // Enum valueOf throws IllegalArgumentException for unknown or differently cased names.
        return new CandidateDispositionEvent(schema, text(in, "eventId"),
                new CandidateId(text(in, "candidateId")), type,
                CandidateDispositionEvent.Reason.valueOf(text(in, "reason")),
                text(in, "evidenceReference"), number(in, "timestampEpochMs"),
                CandidateDispositionEvent.Source.valueOf(text(in, "source")), successor);
    }

    public String eventHash(CandidateDispositionEvent event) {
        // Equal events encode to identical bytes and so hash identically; the result is the digest
        // text prefixed with "sha256:".
        return "sha256:" + ContractValues.sha256(new String(encode(event), StandardCharsets.UTF_8));
    }

    private static String text(JsonObject in, String key) {
        require(in, key); return in.get(key).getAsString();
    }
    private static int integer(JsonObject in, String key) {
        require(in, key); return in.get(key).getAsInt();
    }
    private static long number(JsonObject in, String key) {
        require(in, key); return in.get(key).getAsLong();
    }
    private static void require(JsonObject in, String key) {
        // Absent keys and JSON nulls are both reported as missing; a wrong JSON type fails later
        // in Gson's getAs conversion.
        if (!in.has(key) || in.get(key).isJsonNull()) throw new IllegalArgumentException("missing " + key);
    }
}
