/*
 * Turns Forge server start, tick-end and stop events into ExperimentRuntimeObservation values and
 * passes them to the ExperimentCoordinator. Each observation is built from the tick monitor's
 * cursor plus world, dimension, reload epoch and player count. The latest observation and a lazily
 * created RuntimeFbbExperimentSources are kept per server, and both maps are touched only under
 * the lastByServer lock. While the coordinator is armed, every tick end is observed and then
 * advances the pilot; otherwise only every twentieth tick is observed. Failures are swallowed and
 * counted in errorCount.
 */
package org.evrivel.experiment;

import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.evrivel.observation.ServerTickMonitor;
import org.evrivel.observation.ServerTickSnapshot;

/**
 * Forge event adapter that records per-server runtime observations and drives the armed pilot.
 */
public final class ExperimentRuntimeObservationBridge {
  private static final int PASSIVE_OBSERVE_EVERY_TICKS = 20;

  private final ServerTickMonitor monitor;
  private final ExperimentCoordinator coordinator;
  private final LongSupplier reloadEpoch;
  private final LongSupplier exposure;
  private final Supplier<Path> journalPath;
  /**
   * Keyed by server object identity. This map and sourcesByServer are read and written only while
   * holding the lastByServer monitor.
   */
  private final IdentityHashMap<MinecraftServer, ExperimentRuntimeObservation> lastByServer =
      new IdentityHashMap<>();
  private final IdentityHashMap<MinecraftServer, RuntimeFbbExperimentSources> sourcesByServer =
      new IdentityHashMap<>();
  private final AtomicLong errorCount = new AtomicLong();

  public ExperimentRuntimeObservationBridge(
      ServerTickMonitor monitor,
      ExperimentCoordinator coordinator,
      LongSupplier reloadEpoch,
      LongSupplier exposure,
      Supplier<Path> journalPath) {
    if (monitor == null || coordinator == null || reloadEpoch == null || exposure == null
        || journalPath == null) {
      throw new IllegalArgumentException("runtime bridge inputs are required");
    }
    this.monitor = monitor;
    this.coordinator = coordinator;
    this.reloadEpoch = reloadEpoch;
    this.exposure = exposure;
    this.journalPath = journalPath;
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public void onServerStarted(ServerStartedEvent event) {
    try {
      MinecraftServer server = event.getServer();
      ExperimentRuntimeObservation observation = observe(server, true);
      if (observation != null) source(server);
    } catch (Throwable ignored) {
      errorCount.incrementAndGet();
    }
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public void onServerTickEnd(TickEvent.ServerTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return;
    try {
      MinecraftServer server = event.getServer();
      boolean pilotArmed = coordinator.armed();
      // An unarmed tick is observed only when floorMod(server.m_129921_(), 20) is 0. A value of 40
      // is observed, while 41 is skipped.
      if (!pilotArmed
          && Math.floorMod(server.m_129921_(), PASSIVE_OBSERVE_EVERY_TICKS) != 0) {
        return;
      }
      ExperimentRuntimeObservation observation = observe(server, true);
      if (observation == null) return;
      if (pilotArmed) {
        // The default config is rebuilt on each armed tick, and the journal path is re-read from
        // its supplier every time.
        coordinator.tickRuntimeFbb(
            source(server).sources(),
            DeterministicExperimentConfig.fbbPilotDefaults(),
            journalPath.get());
      }
    } catch (Throwable ignored) {
      errorCount.incrementAndGet();
    }
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public void onServerStopped(ServerStoppedEvent event) {
    MinecraftServer server = event.getServer();
    // The removals happen before the try block, so both maps are cleared even if notifying the
    // coordinator throws.
    ExperimentRuntimeObservation prior;
    synchronized (lastByServer) {
      prior = lastByServer.remove(server);
      sourcesByServer.remove(server);
    }
    try {
      if (prior != null) {
        // Sends a final observation copied from the last one but marked inactive, with fresh
        // timestamps and reload epoch. The coordinator therefore sees the session end before
        // onRuntimeStopped.
        coordinator.observeRuntime(new ExperimentRuntimeObservation(
            System.currentTimeMillis(), System.nanoTime(), prior.serverSessionId(),
            prior.lastServerTickSequence(), false, prior.worldIdentity(), prior.dimension(),
            Math.max(0L, reloadEpoch.getAsLong()), prior.playerCount()));
      }
      coordinator.onRuntimeStopped();
    } catch (Throwable ignored) {
      errorCount.incrementAndGet();
    }
  }

  public long errorCount() { return errorCount.get(); }

  public ExperimentCoordinator.ManualArmResult armFbbPilot(MinecraftServer server) {
    try {
      ExperimentRuntimeObservation observation = observe(server, true);
      if (observation == null) {
        // A missing tick cursor and a failed observation both map to REJECTED_INVALID_SESSION with
        // zero and an empty string.
        return new ExperimentCoordinator.ManualArmResult(
            ExperimentCoordinator.ManualArmStatus.REJECTED_INVALID_SESSION, 0L, "",
            "server tick session is unavailable");
      }
      source(server);
      // Negative exposure counts are clamped to zero. The context factory captures this
      // observation, not any later one.
      return coordinator.armManualFbb(observation, Math.max(0L, exposure.getAsLong()),
          id -> RuntimeFbbPilotContextFactory.create(id, observation));
    } catch (Throwable ignored) {
      errorCount.incrementAndGet();
      return new ExperimentCoordinator.ManualArmResult(
          ExperimentCoordinator.ManualArmStatus.REJECTED_INVALID_SESSION, 0L, "",
          "runtime bridge could not prepare the manual arm");
    }
  }

  private ExperimentRuntimeObservation observe(MinecraftServer server, boolean active) {
    try {
      ServerTickSnapshot cursor = monitor.snapshotSince(server, Long.MAX_VALUE);
      // A null cursor makes observe return null, so the tick handler skips the tick and
      // armFbbPilot rejects.
      if (cursor == null) return null;
      String world = server.m_129910_() == null ? "" : server.m_129910_().m_5462_();
      String dimension = server.m_129783_() == null
          ? ""
          : server.m_129783_().m_46472_().m_135782_().toString();
      ExperimentRuntimeObservation observation = new ExperimentRuntimeObservation(
          System.currentTimeMillis(), System.nanoTime(), cursor.sessionId(),
          cursor.lastAvailableSequence(), active, world, dimension,
          Math.max(0L, reloadEpoch.getAsLong()), Math.max(0, server.m_7416_()));
      // The entry is stored before the coordinator is notified, so the sources' supplier already
      // returns this observation.
      synchronized (lastByServer) {
        lastByServer.put(server, observation);
      }
      coordinator.observeRuntime(observation);
      return observation;
    } catch (Throwable ignored) {
      errorCount.incrementAndGet();
      return null;
    }
  }

  private RuntimeFbbExperimentSources source(MinecraftServer server) {
    synchronized (lastByServer) {
      // computeIfAbsent under the lock keeps one sources object per server. Its supplier takes the
      // same lock on every call and returns whichever observation is newest then, or null once the
      // server has stopped.
      return sourcesByServer.computeIfAbsent(
          server,
          key -> new RuntimeFbbExperimentSources(
              monitor,
              key,
              exposure,
              () -> {
                synchronized (lastByServer) {
                  return lastByServer.get(key);
                }
              }));
    }
  }
}
