/*
 * Moves three process-wide hook values (two flags and a VarInt cap) from a neutral control state
 * to one fixed pilot state, and back again. Each public mutation first checks that the caller's
 * token is still the lane's current owner. It then writes the hooks one at a time and re-reads all
 * three to confirm the outcome. The call order is: capture a snapshot while both flags are off,
 * pass it to apply, and later pass that same snapshot to rollback. emergencySafe is the fallback
 * when a restore cannot be confirmed.
 */
package org.evrivel;

import java.util.Objects;

/**
 * Applies, verifies and rolls back the physical flag vector of the FBB pilot.  Every
 * mutation requires the current token of the supplied lane.
 */
public final class FriendlyByteBufPilotIntervention {
    /**
     * Each point sits between two hook writes; an injector that throws there leaves the hooks
     * partly written and drives the recovery path.
     */
    public enum MutationPoint {
        BEFORE_CAP, AFTER_CAP, AFTER_FBB_FLAG, BEFORE_VERIFY,
        ROLLBACK_AFTER_FBB_FLAG, ROLLBACK_AFTER_VARINT_FLAG, ROLLBACK_AFTER_CAP
    }

    @FunctionalInterface public interface FaultInjector {
        FaultInjector NONE = point -> {};
        void at(MutationPoint point);
    }

    /**
     * The cap must lie in 8..1024 inclusive, and snapshot builds through this constructor, so a
     * hook cap outside that range makes snapshot throw IllegalArgumentException; neutral ignores
     * the cap, so (false, false, 500) and (false, false, 69) are both neutral.
     */
    public record PhysicalState(boolean ao2FbbPack, boolean varintFastEnabled, int varintFastCap) {
        public PhysicalState {
            if (varintFastCap < 8 || varintFastCap > 1024) throw new IllegalArgumentException("VarInt cap outside physical bounds");
        }
        public boolean neutral() { return !ao2FbbPack && !varintFastEnabled; }
    }

    public static final class InterventionFailure extends RuntimeException {
        public InterventionFailure(String message, Throwable cause) { super(message, cause); }
        public InterventionFailure(String message) { super(message); }
    }

    public static final String ACTION_ID = "FBB_PACK";
    /**
     * Lies inside 8..1024, so writeCap stores it unchanged and apply's read-back can equal
     * expectedAppliedState.
     */
    public static final int PILOT_CAP = 69;

    private final LegacyInterventionLane lane;
    private final FaultInjector faults;

    public FriendlyByteBufPilotIntervention(LegacyInterventionLane lane) { this(lane, FaultInjector.NONE); }
    public FriendlyByteBufPilotIntervention(LegacyInterventionLane lane, FaultInjector faults) {
        this.lane = Objects.requireNonNull(lane, "lane");
        // A null injector falls back to NONE, so faults.at needs no null check.
        this.faults = faults == null ? FaultInjector.NONE : faults;
    }

    /**
     * Reads the three hooks separately and takes no lock.
     */
    public PhysicalState snapshot() {
        return new PhysicalState(
                EvriVel.Hooks.AO2_FBB_PACK,
                EvriVel.Hooks.VARINT_FAST_ENABLED,
                EvriVel.Hooks.AO2_VARINT_FAST_CAP.get());
    }

    public boolean isReadyControlState() { return snapshot().neutral(); }

    public PhysicalState expectedAppliedState() {
        return new PhysicalState(true, false, PILOT_CAP);
    }

    /**
     * The token check and both state checks run before the try, so a stale token, a non-neutral
     * capture or drift since capture throws before any hook is written and without a rollback.
     */
    public void apply(LegacyInterventionLane.CoordinatedToken token, PhysicalState capturedControl) {
        Objects.requireNonNull(capturedControl, "capturedControl");
        lane.requireCurrent(token);
        if (!capturedControl.neutral()) throw new InterventionFailure("pilot control state is not neutral");
        if (!snapshot().equals(capturedControl)) throw new InterventionFailure("physical state changed after capture");
        // Write order is cap, then FBB on, then VarInt off; any throw from a write, the injector
        // or the read-back lands in the catch below.
        try {
            faults.at(MutationPoint.BEFORE_CAP);
            writeCap(PILOT_CAP);
            faults.at(MutationPoint.AFTER_CAP);
            writeFbb(true);
            faults.at(MutationPoint.AFTER_FBB_FLAG);
            writeVarint(false);
            faults.at(MutationPoint.BEFORE_VERIFY);
            if (!snapshot().equals(expectedAppliedState())) throw new InterventionFailure("applied FBB vector failed read-back verification");
        } catch (Throwable failure) {
            // If the restore also fails, including a SecurityException when the token lost
            // ownership, its error is added as suppressed and both flags are cleared; an
            // emergencySafe failure here propagates in place of the original.
            try { rollback(token, capturedControl); }
            catch (Throwable rollbackFailure) { failure.addSuppressed(rollbackFailure); emergencySafe(); }
            // InterventionFailure passes through unchanged; anything else thrown inside the try,
            // Errors included, is wrapped with it as cause.
            if (failure instanceof InterventionFailure interventionFailure) throw interventionFailure;
            throw new InterventionFailure("FBB apply failed", failure);
        }
    }

    public void rollback(LegacyInterventionLane.CoordinatedToken token, PhysicalState capturedControl) {
        Objects.requireNonNull(capturedControl, "capturedControl");
        lane.requireCurrent(token);
        try {
            // The captured state is not checked for neutrality here; whatever was captured is
            // written back, flags before the cap, the reverse of apply's order.
            writeFbb(capturedControl.ao2FbbPack());
            faults.at(MutationPoint.ROLLBACK_AFTER_FBB_FLAG);
            writeVarint(capturedControl.varintFastEnabled());
            faults.at(MutationPoint.ROLLBACK_AFTER_VARINT_FLAG);
            writeCap(capturedControl.varintFastCap());
            faults.at(MutationPoint.ROLLBACK_AFTER_CAP);
            if (!snapshot().equals(capturedControl)) throw new InterventionFailure("rolled-back FBB vector failed read-back verification");
        } catch (Throwable failure) {
            // Any restore failure ends with both flags cleared rather than left partly restored,
            // unless emergencySafe's own read-back throws first.
            emergencySafe();
            if (failure instanceof InterventionFailure interventionFailure) throw interventionFailure;
            throw new InterventionFailure("FBB rollback failed", failure);
        }
    }

    /**
     * Returns the neutral snapshot it read back; if either flag still reads as set it throws and
     * attempts nothing more.
     */
    public PhysicalState emergencySafe() {
        // Only the flags are cleared; the cap is left as it is.
        writeFbb(false);
        writeVarint(false);
        PhysicalState safe = snapshot();
        if (!safe.neutral()) throw new InterventionFailure("emergency safe read-back failed");
        return safe;
    }

    /**
     * Null yields false rather than an exception.
     */
    public boolean verify(PhysicalState expected) { return expected != null && snapshot().equals(expected); }

    private static void writeFbb(boolean value) {
        EvriVel.Hooks.AO2_FBB_PACK = value;
    }
    private static void writeVarint(boolean value) {
        EvriVel.Hooks.VARINT_FAST_ENABLED = value;
    }
    private static void writeCap(int value) {
        // Clamping keeps the stored cap within PhysicalState's bounds, so the next snapshot cannot
        // fail on it; 2000 is stored as 1024 and 3 as 8.
        EvriVel.Hooks.AO2_VARINT_FAST_CAP.set(Math.max(8, Math.min(1024, value)));
    }
}
