package org.evrivel.experiment;

/**
 * An effect fraction as the evaluator wrote it. Non-finite and missing values are recorded by
 * kind, so only FINITE carries a number; every other kind carries 0.0.
 */
public record CausalNumericValue(Kind kind, double finiteValue) {
    /** The names are persisted in hashes and JSON. UNAVAILABLE covers both "UNAVAILABLE" and an absent key. */
    public enum Kind {
        FINITE,
        POSITIVE_INFINITY,
        NEGATIVE_INFINITY,
        NAN,
        UNAVAILABLE
    }

    public CausalNumericValue {
        if (kind == null) {
            throw new IllegalArgumentException("numeric kind is required");
        }
        if (kind == Kind.FINITE ? !Double.isFinite(finiteValue) : finiteValue != 0.0) {
            throw new IllegalArgumentException("only a FINITE value carries a finite number, other kinds carry 0.0");
        }
    }

    /**
     * Accepts what the evaluator writes: null or "UNAVAILABLE", "Infinity", "-Infinity", "NaN", or
     * the text of a finite double. Any other text, or a number that overflows to infinity, throws
     * IllegalArgumentException.
     */
    public static CausalNumericValue parse(String text) {
        if (text == null || "UNAVAILABLE".equals(text)) {
            return new CausalNumericValue(Kind.UNAVAILABLE, 0.0);
        }
        switch (text) {
            case "Infinity":
                return new CausalNumericValue(Kind.POSITIVE_INFINITY, 0.0);
            case "-Infinity":
                return new CausalNumericValue(Kind.NEGATIVE_INFINITY, 0.0);
            case "NaN":
                return new CausalNumericValue(Kind.NAN, 0.0);
            default:
                break;
        }
        double value;
        try {
            value = Double.parseDouble(text);
        } catch (NumberFormatException malformed) {
            throw new IllegalArgumentException("malformed numeric value: " + text, malformed);
        }
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("numeric value is not finite: " + text);
        }
        return new CausalNumericValue(Kind.FINITE, value);
    }

    /** The Double.toString text for FINITE, otherwise the kind's name. This text is hashed. */
    public String canonicalValue() {
        return kind == Kind.FINITE ? Double.toString(finiteValue) : kind.name();
    }
}
