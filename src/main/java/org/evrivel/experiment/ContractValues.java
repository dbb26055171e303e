package org.evrivel.experiment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/** Shared value checks and the canonical encoding every contract hash is built from. */
public final class ContractValues {
    private ContractValues() {
    }

    /**
     * Returns the trimmed text. Trimming twice changes nothing, so a value that was already
     * normalized seals to the same hash when it passes through here again.
     */
    public static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " is required");
        }
        return value.trim();
    }

    /**
     * The value must be finite and in [0,1]. Negative zero comes back as 0.0, so both print as
     * "0.0" in a hash.
     */
    public static double unit(double value, String field) {
        if (!Double.isFinite(value) || value < 0.0 || value > 1.0) {
            throw new IllegalArgumentException(field + " must be finite and in [0,1]");
        }
        return value == 0.0 ? 0.0 : value;
    }

    /** 64 lowercase hex characters of the SHA-256 digest of the text's UTF-8 bytes. */
    public static String sha256(String text) {
        if (text == null) {
            throw new IllegalArgumentException("text is required");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException("SHA-256 is not available", missing);
        }
    }

    /**
     * Appends one field as "length:label=length:value;". The lengths make the text unambiguous,
     * whatever characters a label or value holds, and an empty value is written as "0:".
     */
    public static void appendCanonical(StringBuilder out, String label, String value) {
        if (out == null || label == null || value == null) {
            throw new IllegalArgumentException("canonical output, label and value are required");
        }
        out.append(label.length()).append(':').append(label).append('=')
                .append(value.length()).append(':').append(value).append(';');
    }

    /** An unmodifiable copy sorted by key. A null map, key or value is rejected. */
    public static SortedMap<String, String> immutableSorted(Map<String, String> values, String field) {
        if (values == null) {
            throw new IllegalArgumentException(field + " is required");
        }
        TreeMap<String, String> copy = new TreeMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                throw new IllegalArgumentException(field + " cannot hold null keys or values");
            }
            copy.put(entry.getKey(), entry.getValue());
        }
        return Collections.unmodifiableSortedMap(copy);
    }
}
