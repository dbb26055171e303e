/*
 * Coordinates two kinds of writers with one fair read-write lock: legacy callers take shared
 * permits, and a coordinated intervention reserves sole ownership and receives a token. Ownership
 * is the volatile owner field. Permits are granted only while it is null, and acquiring ownership
 * needs the write lock, so it waits until every open permit is closed. A holder passes its token
 * to requireCurrent before each mutation and to release at the end. Tokens are matched by
 * identity, so an older token stays rejected after a newer acquisition.
 */
package org.evrivel;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BooleanSupplier;

/**
 * Fair lane between still-unmigrated legacy hooks and coordinated interventions.
 *
 * The exclusive section is used only for reserve, eligibility validation and release.
 * Legacy mutation permits are shared and can be acquired only when no coordinated owner
 * exists.
 */
public final class LegacyInterventionLane {
    public enum Mode { LEGACY, COORDINATED }
    public enum AcquireStatus { ACQUIRED, BUSY, NOT_QUIESCENT }

    /**
     * BUSY and NOT_QUIESCENT results always carry a null token.
     */
    public record AcquireResult(AcquireStatus status, CoordinatedToken token) {
        public AcquireResult {
            Objects.requireNonNull(status, "status");
            if ((status == AcquireStatus.ACQUIRED) != (token != null)) {
                throw new IllegalArgumentException("token must exist exactly when acquired");
            }
        }
        public boolean acquired() { return status == AcquireStatus.ACQUIRED; }
    }

    /** Ownership witness; each acquisition gets a fresh epoch. */
    public static final class CoordinatedToken {
        /**
         * Lets isCurrentUnsafe reject a token from another lane instance; currency itself is
         * decided by identity with owner, not by epoch or id.
         */
        private final LegacyInterventionLane lane;
        private final String experimentId;
        private final long epoch;
        private CoordinatedToken(LegacyInterventionLane lane, String experimentId, long epoch) {
            this.lane = lane;
            this.experimentId = experimentId;
            this.epoch = epoch;
        }
        public String experimentId() { return experimentId; }
        public long epoch() { return epoch; }
    }

    /** Close-once scope over the shared read lock. */
    public final class LegacyMutationPermit implements AutoCloseable {
        /**
         * A refused permit starts with held false, so its close never unlocks a lock it doesn't
         * hold, and a second close on an allowed permit does nothing.
         */
        private boolean held;
        private LegacyMutationPermit(boolean held) { this.held = held; }
        public boolean allowed() { return held; }
        @Override public void close() {
            if (!held) return;
            held = false;
            // ReentrantReadWriteLock requires the read lock to be released by the thread that took
            // it, so a permit must be closed on its opening thread.
            lock.readLock().unlock();
        }
    }

    /**
     * In fair mode a new read request queues behind a waiting writer, so a steady flow of legacy
     * permits cannot hold off tryAcquireIfNeutral indefinitely.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    /**
     * Incremented before use, so the first token gets epoch 1 and 0 stays free to mean "no owner"
     * in currentEpoch.
     */
    private final AtomicLong nextEpoch = new AtomicLong();
    private volatile CoordinatedToken owner;

    public LegacyMutationPermit tryEnterLegacyMutation() {
        // The read lock is taken before owner is checked, and owner changes only under the write
        // lock, so the answer holds until the permit closes; a refusal releases the lock at once.
        lock.readLock().lock();
        if (owner == null) return new LegacyMutationPermit(true);
        lock.readLock().unlock();
        return new LegacyMutationPermit(false);
    }

    /** Inspects the supplied neutrality evidence only after ownership is reserved. */
    public AcquireResult tryAcquireIfNeutral(String experimentId, BooleanSupplier neutralInspection) {
        experimentId = requireText(experimentId, "experimentId");
        Objects.requireNonNull(neutralInspection, "neutralInspection");
        // Blocks until every open legacy permit is closed.
        lock.writeLock().lock();
        try {
            if (owner != null) return new AcquireResult(AcquireStatus.BUSY, null);
            long epoch = nextEpoch.updateAndGet(previous -> {
                // A throw here leaves the counter unchanged and exits before owner is set; the
                // finally still unlocks.
                if (previous == Long.MAX_VALUE) throw new IllegalStateException("lane epoch exhausted");
                return previous + 1L;
            });
            CoordinatedToken candidate = new CoordinatedToken(this, experimentId, epoch);
            // Owner is set before inspection, so during it mode() reports COORDINATED and a permit
            // requested on this thread is refused.
            owner = candidate;
            boolean neutral;
            try {
                neutral = neutralInspection.getAsBoolean();
            } catch (Throwable failure) {
                // A throwing inspection clears the reservation and rethrows the same exception, so
                // no owner is left behind.
                owner = null;
                throw failure;
            }
            if (!neutral) {
                owner = null;
                return new AcquireResult(AcquireStatus.NOT_QUIESCENT, null);
            }
            return new AcquireResult(AcquireStatus.ACQUIRED, candidate);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Returns false for foreign, stale or already-released tokens. */
    public boolean release(CoordinatedToken token) {
        // Holding the write lock keeps release from interleaving with an acquisition or a permit
        // check.
        lock.writeLock().lock();
        try {
            if (!isCurrentUnsafe(token)) return false;
            owner = null;
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void requireCurrent(CoordinatedToken token) {
        if (!isCurrent(token)) throw new SecurityException("stale or foreign intervention token");
    }

    public boolean isCurrent(CoordinatedToken token) {
        lock.readLock().lock();
        try { return isCurrentUnsafe(token); } finally { lock.readLock().unlock(); }
    }

    /**
     * Both reads skip the lock, so the answer can be outdated once returned; only a held permit
     * pins the state.
     */
    public Mode mode() { return owner == null ? Mode.LEGACY : Mode.COORDINATED; }
    public boolean legacyMutationAllowed() { return owner == null; }

    /*
     * Query-only values; 0 and the empty string mean that no coordinated owner exists.
     */
    public long currentEpoch() {
        // A single read of owner keeps the null check and the epoch from the same token even if
        // release runs concurrently.
        CoordinatedToken current = owner;
        return current == null ? 0L : current.epoch;
    }

    public String currentExperimentId() {
        CoordinatedToken current = owner;
        return current == null ? "" : current.experimentId;
    }

    private boolean isCurrentUnsafe(CoordinatedToken token) {
        // Reads owner without locking; both callers already hold the read or write lock.
        return token != null && token.lane == this && owner == token;
    }

    private static String requireText(String value, String field) {
        // Whitespace-only counts as missing, and the trimmed value is what the token stores, so "
        // exp1 " becomes "exp1".
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException(field + " is required");
        return value.trim();
    }
}
