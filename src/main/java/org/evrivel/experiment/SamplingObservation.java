package org.evrivel.experiment;

/**
 * How healthy the sampling behind one sample was. lostSamples counts observations the sampler
 * missed; the sample itself is eligible only when all three health flags hold.
 */
public record SamplingObservation(
        boolean eligible,
        long lostSamples,
        double dropFraction01,
        boolean threadInfoAvailable,
        boolean identityResolutionHealthy,
        String source) {
    public SamplingObservation {
        if (lostSamples < 0L) {
            throw new IllegalArgumentException("lostSamples must be non-negative");
        }
        dropFraction01 = ContractValues.unit(dropFraction01, "dropFraction01");
        source = ContractValues.requireText(source, "source");
    }

    /** Eligible, nothing lost or dropped, thread info available and identity resolution healthy. */
    public static SamplingObservation healthy(String source) {
        return new SamplingObservation(true, 0L, 0.0, true, true, source);
    }
}
