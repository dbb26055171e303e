/*
 * Exercises the pilot intervention against the static hook flags and a real lane. Because those
 * hooks are static and shared, each test starts and ends with both flags false and the cap
 * restored to its value when the test instance was made. acquire sets the cap to 256, then takes
 * the lane only if the pilot reports a ready control state, keeping just the token.
 */
package org.evrivel;

import static org.junit.jupiter.api.Assertions.*;

import org.evrivel.FriendlyByteBufPilotIntervention.InterventionFailure;
import org.evrivel.FriendlyByteBufPilotIntervention.MutationPoint;
import org.evrivel.FriendlyByteBufPilotIntervention.PhysicalState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FriendlyByteBufPilotInterventionTest {
    private final LegacyInterventionLane lane = new LegacyInterventionLane();
    private final int originalCap = EvriVel.Hooks.AO2_VARINT_FAST_CAP.get();

    @BeforeEach @AfterEach
    void neutral() {
        EvriVel.Hooks.AO2_FBB_PACK = false;
        EvriVel.Hooks.VARINT_FAST_ENABLED = false;
        EvriVel.Hooks.AO2_VARINT_FAST_CAP.set(originalCap);
    }

    private LegacyInterventionLane.CoordinatedToken acquire(FriendlyByteBufPilotIntervention pilot) {
        // Setting the cap first makes 256 the value that snapshot captures and rollback returns
        // to.
        EvriVel.Hooks.AO2_VARINT_FAST_CAP.set(256);
        return lane.tryAcquireIfNeutral("exp", pilot::isReadyControlState).token();
    }

    @Test
    void applyThenRollbackEndsNeutralWithCapturedCap() {
        var pilot = new FriendlyByteBufPilotIntervention(lane);
        var token = acquire(pilot);
        PhysicalState captured = pilot.snapshot();
        pilot.apply(token, captured);
        assertEquals(pilot.expectedAppliedState(), pilot.snapshot());
        pilot.rollback(token, captured);
        // Rollback restores the captured state: both flags false and the cap of 256 set in
        // acquire.
        assertEquals(new PhysicalState(false, false, 256), pilot.snapshot());
    }

    @Test
    void faultMidApplyLeavesNeutralAndThrows() {
        // The hook throws when apply reaches AFTER_FBB_FLAG; apply must surface
        // InterventionFailure and leave the state equal to the captured one.
        var pilot = new FriendlyByteBufPilotIntervention(lane, point -> {
            if (point == MutationPoint.AFTER_FBB_FLAG) throw new IllegalStateException("injected");
        });
        var token = acquire(pilot);
        PhysicalState captured = pilot.snapshot();
        assertThrows(InterventionFailure.class, () -> pilot.apply(token, captured));
        assertEquals(captured, pilot.snapshot());
    }

    @Test
    void staleTokenThrowsBeforeAnyWrite() {
        var pilot = new FriendlyByteBufPilotIntervention(lane);
        var stale = acquire(pilot);
        PhysicalState captured = pilot.snapshot();
        assertTrue(lane.release(stale));
        assertThrows(SecurityException.class, () -> pilot.apply(stale, captured));
        assertEquals(captured, pilot.snapshot());
        // The flag is set true so any write by rollback would show; it still reads true, so the
        // released token was refused before writing.
        EvriVel.Hooks.AO2_FBB_PACK = true;
        assertThrows(SecurityException.class, () -> pilot.rollback(stale, captured));
        assertTrue(EvriVel.Hooks.AO2_FBB_PACK);
    }
}
