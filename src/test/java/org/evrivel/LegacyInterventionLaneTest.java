/*
 * LegacyInterventionLane grants a legacy mutation permit only while no coordinated owner holds the
 * lane. A token is current only on the lane that issued it and only until it is released. A failed
 * quiescence check leaves the lane free.
 */
package org.evrivel;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LegacyInterventionLaneTest {
    private final LegacyInterventionLane lane = new LegacyInterventionLane();

    private boolean permitAllowed() {
        // try-with-resources closes the permit before returning, so no permit stays open across
        // assertions.
        try (var permit = lane.tryEnterLegacyMutation()) {
            return permit.allowed();
        }
    }

    @Test
    void legacyPermitOnlyWhileNoCoordinatedOwner() {
        assertTrue(permitAllowed());
        var token = lane.tryAcquireIfNeutral("exp", () -> true).token();
        assertFalse(permitAllowed());
        assertTrue(lane.release(token));
        assertTrue(permitAllowed());
    }

    @Test
    void releasedOrForeignTokenIsNotCurrent() {
        // A token from another lane instance is not current here and cannot release this lane.
        var foreign = new LegacyInterventionLane().tryAcquireIfNeutral("exp", () -> true).token();
        var first = lane.tryAcquireIfNeutral("exp", () -> true).token();
        assertFalse(lane.isCurrent(foreign));
        assertFalse(lane.release(foreign));
        assertTrue(lane.release(first));
        // A second release of the same token returns false, and after a new acquisition the old
        // token makes requireCurrent throw SecurityException.
        assertFalse(lane.release(first));
        assertTrue(lane.tryAcquireIfNeutral("exp", () -> true).acquired());
        assertThrows(SecurityException.class, () -> lane.requireCurrent(first));
    }

    @Test
    void negativeInspectionReturnsNotQuiescentAndLeavesLaneFree() {
        // The inspection returns false, so acquisition yields NOT_QUIESCENT and the mode stays
        // LEGACY.
        var result = lane.tryAcquireIfNeutral("exp", () -> false);
        assertEquals(LegacyInterventionLane.AcquireStatus.NOT_QUIESCENT, result.status());
        assertEquals(LegacyInterventionLane.Mode.LEGACY, lane.mode());
        assertTrue(permitAllowed());
        assertTrue(lane.tryAcquireIfNeutral("exp", () -> true).acquired());
    }
}
