/*
 * Checks the order in which ExperimentVerdictResolver weighs a safety verdict against a single
 * extra reason. Every other input is held at its most favourable value: performance IMPROVED,
 * semantics PASS, comparability VALID and evidence SUFFICIENT.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;
import java.util.Set;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ExperimentVerdictResolverTest {
  @ParameterizedTest
  @CsvSource({
    "UNSAFE, APPLY_FAILED, ABORTED", // abort reason outranks UNSAFE
    "UNSAFE, CONFOUNDED, REJECT", // UNSAFE outranks an invalidating reason
    "SAFE, CONFOUNDED, INCONCLUSIVE", // so does the reason over IMPROVED
    "SAFE, , ACCEPT"})
  void precedence(SafetyVerdict safety, ExperimentReason reason, ExperimentVerdict expected) {
    // An empty CSV cell arrives as null, so the last row runs with an empty reason set and gives
    // the baseline ACCEPT.
    Set<ExperimentReason> reasons =
        reason == null ? EnumSet.noneOf(ExperimentReason.class) : EnumSet.of(reason);
    assertEquals(expected, ExperimentVerdictResolver.resolve(safety, PerformanceVerdict.IMPROVED,
        SemanticVerdict.PASS, ComparabilityVerdict.VALID, EvidenceQuality.SUFFICIENT, reasons));
  }
}
