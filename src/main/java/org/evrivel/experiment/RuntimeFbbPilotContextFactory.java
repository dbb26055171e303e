/*
 * Builds the ExperimentContext for one pilot run from a runtime observation: an environment
 * fingerprint, a fixed target and group, a non-gating frozen diagnosis, the candidate action with
 * its cap, and fixed safety and validity settings. Each call builds a new context and keeps no
 * state.
 */
package org.evrivel.experiment;

import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraftforge.versions.forge.ForgeVersion;

import org.evrivel.FriendlyByteBufPilotIntervention;
import org.evrivel.diagnosis.TargetDiagnosisSnapshot;
import org.evrivel.target.AttributionGroup;
import org.evrivel.target.TargetIdentity;

/** Creates the context for one FBB pilot experiment from live runtime facts. */
public final class RuntimeFbbPilotContextFactory {
    private RuntimeFbbPilotContextFactory() {
    }

    public static ExperimentContext create(
            String experimentId,
            ExperimentRuntimeObservation observation
    ) {
        // The player-derived field uses the same 1-or-0 convention as the window marker in
        // RuntimeFbbExperimentSources, so fingerprint and marker agree for one observation. A null
        // observation fails with NullPointerException while this fingerprint is built.
        EnvironmentFingerprint environment = new EnvironmentFingerprint(
                SharedConstants.m_183709_().m_132493_(),
                "java17-forge" + ForgeVersion.getVersion(),
                observation.worldIdentity(),
                "",
                observation.dimension(),
                "SERVER",
                "SERVER_TICK",
                observation.playerCount(),
                observation.playerCount() > 0 ? 1 : 0,
                observation.reloadEpoch(),
                Map.of("loader", "forge", "pilot", "manual-single-shot"));
        // Target and group keys, the diagnosis and the candidate strings are literals, with the
        // cap taken from FriendlyByteBufPilotIntervention.PILOT_CAP as a string, so every context
        // from this factory names the same target; only the id, environment and capture timestamps
        // vary per call.
        return new ExperimentContext(
                new ExperimentId(experimentId),
                new ExperimentTargetReference(
                        new ExperimentTargetKey("ao:fbb-varint-hook"),
                        new ExperimentGroupKey("ao:fbb-network"),
                        "SERVER_TICK",
                        TargetIdentity.Origin.UNKNOWN,
                        "evrivel",
                        "evrivel",
                        TargetIdentity.Subsystem.NETWORK,
                        AttributionGroup.Family.NONE),
                new FrozenDiagnosis(
                        TargetDiagnosisSnapshot.DiagnosisKind.UNKNOWN,
                        0.0,
                        TargetDiagnosisSnapshot.EvidenceLocality.NONE,
                        TargetDiagnosisSnapshot.Trend.SPORADIC,
                        "manual FBB pilot; target classification is non-gating"),
                new CandidateSpec(
                        FriendlyByteBufPilotIntervention.ACTION_ID,
                        "pilot-v1",
                        "fixed",
                        null,
                        null,
                        Map.of("cap", String.valueOf(FriendlyByteBufPilotIntervention.PILOT_CAP),
                                "varintFast", "false")),
                environment,
                new SafetyEnvelope(100_000L, 0.05, 0.10, 0.10, true),
                new ValidityContract(120, 0.20, 0.20, true, true, true),
                observation.capturedAtEpochMs(),
                observation.capturedAtMonotonicNs());
    }
}
