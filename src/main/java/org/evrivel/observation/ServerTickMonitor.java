package org.evrivel.observation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Records every server tick, START to END, into a fixed ring per server session. Handlers run at
 * HIGHEST priority, so a session exists and the END record is written before the runtime bridge's
 * LOWEST handlers read them. The server thread writes; snapshots may be taken from any thread.
 */
public final class ServerTickMonitor {
    /**
     * 1024 ticks are 51.2 s at 20 ticks a second: five times a 200-tick (10 s) measurement window,
     * so a window read at its close is still whole even when the server runs fast for a while.
     */
    static final int RING_CAPACITY = 1024;

    /**
     * Guarded by itself, together with sessionsById and lastSessionId. Weak keys, so the monitor
     * does not keep a stopped server alive; its session stays readable by id.
     */
    private final Map<MinecraftServer, Session> sessionsByServer = new WeakHashMap<>();
    private final Map<Long, Session> sessionsById = new HashMap<>();
    private long lastSessionId;

    /** Opens a new session for the server, noting the calling thread as its server thread. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onServerStarted(ServerStartedEvent event) {
        Session previous;
        synchronized (sessionsByServer) {
            Session session = new Session(++lastSessionId, Thread.currentThread());
            previous = sessionsByServer.put(event.getServer(), session);
            sessionsById.put(session.id, session);
        }
        // A second start of the same server ends the session it replaces.
        if (previous != null) previous.stop();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onServerTick(TickEvent.ServerTickEvent event) {
        long now = System.nanoTime();
        Session session = session(event.getServer());
        if (session == null) return;
        if (event.phase == TickEvent.Phase.START) {
            session.start(now);
        } else {
            session.end(now, event.getServer().lastTickDurationNs());
        }
    }

    /** The session becomes inactive and stays readable. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onServerStopped(ServerStoppedEvent event) {
        Session session = session(event.getServer());
        if (session != null) session.stop();
    }

    /**
     * The server's latest session with its samples after the exclusive sequence; null for a server
     * that never started while the monitor was registered.
     */
    public ServerTickSnapshot snapshotSince(MinecraftServer server, long sinceSequenceExclusive) {
        Session session = session(server);
        return session == null ? null : session.snapshot(sinceSequenceExclusive);
    }

    /** As snapshotSince, for a session by id; null for an id the monitor never issued. */
    public ServerTickSnapshot snapshotSession(long sessionId, long afterSequenceExclusive) {
        Session session;
        synchronized (sessionsByServer) {
            session = sessionsById.get(sessionId);
        }
        return session == null ? null : session.snapshot(afterSequenceExclusive);
    }

    private Session session(MinecraftServer server) {
        synchronized (sessionsByServer) {
            return sessionsByServer.get(server);
        }
    }

    /**
     * One server run. Samples carry sequences 1..lastSequence with no gaps; sequence s sits at
     * ring index (s - 1) % RING_CAPACITY. All state is guarded by the session's own lock.
     */
    private static final class Session {
        private final long id;
        private final Thread serverThread;
        private final ServerTickSample[] ring = new ServerTickSample[RING_CAPACITY];
        private boolean active = true;
        private long lastSequence;
        private boolean open;
        private long openStartNs;
        private long anomalies;
        private long incompletePairs;
        private long threadViolations;
        private long endHandlerMaxNs;
        private long recordWriteMaxNs;

        Session(long id, Thread serverThread) {
            this.id = id;
            this.serverThread = serverThread;
        }

        synchronized void start(long startNs) {
            if (!accepts()) return;
            // The open tick never ends; the new START replaces it.
            if (open) incompletePairs++;
            open = true;
            openStartNs = startNs;
        }

        synchronized void end(long endNs, long recordedNs) {
            if (!accepts()) return;
            if (!open || endNs - openStartNs < 0L) {
                // Nothing is recorded, so the sequence stays gapless.
                anomalies++;
            } else {
                long writeStart = System.nanoTime();
                long sequence = ++lastSequence;
                ring[index(sequence)] = new ServerTickSample(
                        sequence, openStartNs, endNs, endNs - openStartNs, recordedNs);
                recordWriteMaxNs = Math.max(recordWriteMaxNs, System.nanoTime() - writeStart);
            }
            open = false;
            // endNs was taken on entry to the END handler.
            endHandlerMaxNs = Math.max(endHandlerMaxNs, System.nanoTime() - endNs);
        }

        synchronized void stop() {
            active = false;
            open = false;
        }

        /** Events after the stop are ignored; events off the server thread are counted and ignored. */
        private boolean accepts() {
            if (!active) return false;
            if (Thread.currentThread() != serverThread) {
                threadViolations++;
                return false;
            }
            return true;
        }

        synchronized ServerTickSnapshot snapshot(long afterSequenceExclusive) {
            long oldest = Math.max(1L, lastSequence - RING_CAPACITY + 1L);
            ArrayList<ServerTickSample> samples = new ArrayList<>();
            long lost = 0L;
            // Tested before adding 1, so Long.MAX_VALUE cannot overflow and reads no samples.
            if (afterSequenceExclusive < lastSequence) {
                long first = Math.max(afterSequenceExclusive, 0L) + 1L;
                lost = Math.max(0L, oldest - first);
                for (long sequence = Math.max(first, oldest); sequence <= lastSequence; sequence++) {
                    samples.add(ring[index(sequence)]);
                }
            }
            return new ServerTickSnapshot(id, active, lastSequence, samples, lost,
                    Math.max(0L, lastSequence - RING_CAPACITY), anomalies, incompletePairs,
                    threadViolations, new ServerTickSnapshot.Overhead(endHandlerMaxNs, recordWriteMaxNs));
        }

        private static int index(long sequence) {
            return (int) ((sequence - 1L) % RING_CAPACITY);
        }
    }
}
