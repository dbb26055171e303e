/*
 * Drives ServerTickMonitor through the stub server and the shared EVENT_BUS, then checks what its
 * snapshots report: sequences from one, both duration sources, cursor filtering, sessions across a
 * restart, ring overwrite, unpaired phases and off-thread events. JUnit builds a fresh instance
 * per test, so each test gets a new monitor and server. The monitor is registered before start()
 * so it is on the bus when the start events are posted, and unregistered afterwards because the
 * bus is static and outlives the test.
 */
package org.evrivel.observation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerTickMonitorTest {
    private final ServerTickMonitor monitor = new ServerTickMonitor();
    private final MinecraftServer server = new MinecraftServer("world", "minecraft:overworld");

    @BeforeEach
    void start() {
        MinecraftForge.EVENT_BUS.register(monitor);
        server.start();
    }

    @AfterEach
    void unregister() {
        MinecraftForge.EVENT_BUS.unregister(monitor);
    }

    /**
     * Each tick posts START and then END on the calling thread, with no work in between.
     */
    private void tick(int count) {
        for (int i = 0; i < count; i++) server.tick(() -> {});
    }

    /**
     * Posts one phase alone, to build unpaired sequences that server.tick never produces.
     */
    private void post(TickEvent.Phase phase) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(phase, server));
    }

    @Test
    void recordsEveryTickOfTheSession() {
        tick(30);
        ServerTickSnapshot all = monitor.snapshotSince(server, 0L);
        assertTrue(all.sessionId() > 0L && all.active());
        // Sequences start at 1, so 30 ticks end at sequence 30.
        assertEquals(30L, all.lastAvailableSequence());
        List<ServerTickSample> samples = all.samples();
        assertEquals(30, samples.size());
        for (int i = 0; i < samples.size(); i++) {
            ServerTickSample sample = samples.get(i);
            assertEquals(i + 1L, sample.sequence());
            assertEquals(sample.eventEndNs() - sample.eventStartNs(),
                    sample.durationNs(TickDurationProvenance.FORGE_EVENT_SPAN));
        }
        // The server keeps only its latest tick's duration, so only the last sample, sequence 30,
        // can be compared.
        assertEquals(server.lastTickDurationNs(),
                samples.get(29).durationNs(TickDurationProvenance.MINECRAFT_RECORDED));

        // The cursor is exclusive: cursor 25 gives sequences 26 to 30.
        ServerTickSnapshot later = monitor.snapshotSession(all.sessionId(), 25L);
        assertEquals(List.of(26L, 27L, 28L, 29L, 30L),
                later.samples().stream().map(ServerTickSample::sequence).toList());
        assertEquals(0L, later.lostBeforeCursorCount());
        // A cursor past the last sequence gives an empty list, not null, while an unknown session
        // or a server that never started gives null.
        assertTrue(monitor.snapshotSince(server, Long.MAX_VALUE).samples().isEmpty());
        assertNull(monitor.snapshotSession(all.sessionId() + 1L, 0L));
        assertNull(monitor.snapshotSince(new MinecraftServer("other", "minecraft:overworld"), 0L));

        server.stop();
        ServerTickSnapshot stopped = monitor.snapshotSession(all.sessionId(), 0L);
        assertFalse(stopped.active());
        assertEquals(30, stopped.samples().size());
        server.start();
        assertTrue(monitor.snapshotSince(server, 0L).sessionId() > all.sessionId());
    }

    @Test
    void ringOverwritesOldestAndReportsTicksLostBeforeTheCursor() {
        // With capacity plus 5 ticks, sequences 1 to 5 are overwritten and the ring holds 6
        // onward. Cursor 2 asked for 3, 4 and 5, which are gone, so 3 are lost before the cursor.
        tick(ServerTickMonitor.RING_CAPACITY + 5);
        ServerTickSnapshot snapshot = monitor.snapshotSince(server, 2L);
        assertEquals(ServerTickMonitor.RING_CAPACITY, snapshot.samples().size());
        assertEquals(6L, snapshot.samples().get(0).sequence());
        assertEquals(3L, snapshot.lostBeforeCursorCount());
        assertEquals(5L, snapshot.overwrittenSampleCount());
    }

    @Test
    void unpairedEventsAreCountedAndNotRecorded() {
        // Of the events END, START, START, END, only the last START/END forms a pair, giving one
        // sample. The other two events account for one anomaly and one incomplete pair.
        post(TickEvent.Phase.END);
        post(TickEvent.Phase.START);
        post(TickEvent.Phase.START);
        post(TickEvent.Phase.END);
        ServerTickSnapshot snapshot = monitor.snapshotSince(server, 0L);
        assertEquals(1L, snapshot.anomalyCount());
        assertEquals(1L, snapshot.incompletePairCount());
        assertEquals(1, snapshot.samples().size());
    }

    @Test
    void eventsFromAnotherThreadAreViolations() throws InterruptedException {
        // A thread other than the one that started the server ticks once, so both of its events
        // count as violations and no sample is kept.
        Thread other = new Thread(() -> server.tick(() -> {}));
        other.start();
        other.join();
        ServerTickSnapshot snapshot = monitor.snapshotSince(server, 0L);
        assertEquals(2L, snapshot.threadViolationCount());
        assertTrue(snapshot.samples().isEmpty());
    }
}
