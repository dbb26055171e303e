/*
 * Drives the mod end to end on a test MinecraftServer: start builds a fresh EvriVel whose journal
 * lives under the temporary directory, starts a server with a given player count, and console
 * sends a command whose replies are gathered into a shared list. One test arms the pilot and ticks
 * until the coordinator's journal is FINALIZED, then checks the hook flags and lane are back to
 * neutral; the other checks that arming with no player is refused.
 */
package org.evrivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

import org.evrivel.experiment.ExperimentCoordinator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EvriVelTest {
    @TempDir Path dir;
    private EvriVel mod;
    private final List<String> replies = new ArrayList<>();

    @AfterEach
    void leaveBus() {
        // mod is assigned only in start, so every test must call start before it ends.
        mod.unregister();
    }

    private MinecraftServer start(int players) {
        mod = new EvriVel(dir.resolve("evrivel").resolve("experiment-journal.json"));
        MinecraftServer server = new MinecraftServer("test-world", "minecraft:overworld");
        server.setPlayerCount(players);
        server.start();
        return server;
    }

    private String console(MinecraftServer server, String line) {
        replies.clear();
        // The source's reply sink is replies::add, so clearing first leaves only this command's
        // reply lines, which are joined with newlines.
        server.getCommands().performPrefixedCommand(new CommandSourceStack(server, replies::add), line);
        return String.join("\n", replies);
    }

    @Test
    void armedPilotRunsToFinalizedWithFlagsNeutralAndLaneReleased() {
        MinecraftServer server = start(2);
        assertTrue(console(server, "/evrivel pilot arm").contains("status=ARMED_WAITING"), replies::toString);
        ExperimentCoordinator coordinator = mod.coordinator();
        // The loop stops as soon as the journal reads FINALIZED; the 2,000-tick bound ends a run
        // that never gets there, and the assertion below then fails showing the snapshot.
        for (int tick = 0; tick < 2_000 && !"FINALIZED".equals(coordinator.runtimeSnapshot().journalState()); tick++) {
            server.tick(() -> {
                // Each tick body makes six hook calls.
                for (int write = 0; write < 6; write++) EvriVel.Hooks.onFbbVarInt();
            });
        }
        ExperimentCoordinator.RuntimeSnapshot snapshot = coordinator.runtimeSnapshot();
        assertEquals("FINALIZED", snapshot.journalState(), snapshot::toString);
        // After finalizing, both static hook flags must read false and the lane must be in LEGACY
        // mode with an empty owner.
        assertFalse(EvriVel.Hooks.AO2_FBB_PACK);
        assertFalse(EvriVel.Hooks.VARINT_FAST_ENABLED);
        assertEquals(LegacyInterventionLane.Mode.LEGACY, snapshot.laneMode());
        assertEquals("", snapshot.laneOwner());
        server.stop();
    }

    @Test
    void armWithNoPlayerOnlineIsRejectedAndIdleStatusReplies() {
        MinecraftServer server = start(0);
        // With zero players, arm replies REJECTED_INVALID_SESSION, and a following status still
        // reports journalState=NONE.
        assertTrue(console(server, "/evrivel pilot arm").contains("status=REJECTED_INVALID_SESSION"), replies::toString);
        assertTrue(console(server, "/evrivel pilot status").contains("journalState=NONE"), replies::toString);
    }
}
