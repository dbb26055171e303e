package org.evrivel;

import com.mojang.brigadier.Command;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.evrivel.experiment.ExperimentCoordinator;
import org.evrivel.experiment.ExperimentRuntimeObservationBridge;
import org.evrivel.observation.ServerTickMonitor;
import org.slf4j.Logger;

/** The mod's start: builds the pilot, coordinator, tick monitor and bridge, and the two admin commands. */
@Mod("evrivel")
public final class EvriVel {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** State the game-side hooks read and count; the pilot writes the flags and the cap. */
    public static final class Hooks {
        public static volatile boolean AO2_FBB_PACK = false;
        public static volatile boolean VARINT_FAST_ENABLED = false;
        /** The VarInt fast-path cap; always inside 8..1024. */
        public static final AtomicInteger AO2_VARINT_FAST_CAP = new AtomicInteger(128);
        /** Runs of the FriendlyByteBuf VarInt hook so far: the pilot's exposure. */
        public static final AtomicLong FBB_EXPOSURE = new AtomicLong();

        private Hooks() {}

        /** Called by the FriendlyByteBuf VarInt hook each time it runs. */
        public static void onFbbVarInt() {
            FBB_EXPOSURE.incrementAndGet();
        }
    }

    private final AtomicLong reloadEpoch = new AtomicLong();
    private final Path journalPath;
    private final ServerTickMonitor monitor = new ServerTickMonitor();
    private final ExperimentCoordinator coordinator;
    private final ExperimentRuntimeObservationBridge bridge;

    /** The journal, ledger and candidate files land in evrivel/ under the game (working) directory. */
    public EvriVel() {
        this(Path.of("evrivel", "experiment-journal.json"));
    }

    EvriVel(Path journalPath) {
        this.journalPath = journalPath;
        LegacyInterventionLane lane = new LegacyInterventionLane();
        coordinator = new ExperimentCoordinator(lane, new FriendlyByteBufPilotIntervention(lane));
        bridge = new ExperimentRuntimeObservationBridge(
                monitor, coordinator, reloadEpoch::get, Hooks.FBB_EXPOSURE::get, () -> journalPath);
        MinecraftForge.EVENT_BUS.register(monitor);
        MinecraftForge.EVENT_BUS.register(bridge);
        MinecraftForge.EVENT_BUS.register(this);
    }

    /** Runs before the bridge's LOWEST start handler, so it observes a recovered coordinator. */
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        ExperimentCoordinator.StartupRecoveryResult recovery = coordinator.recoverAtStartup(journalPath);
        LOGGER.info("[AO2 Experiment] startup recovery {}: {}", recovery.status(), recovery.detail());
    }

    @SubscribeEvent
    public void onDataReload(AddReloadListenerEvent event) {
        reloadEpoch.incrementAndGet();
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("evrivel").then(Commands.literal("pilot")
                .then(Commands.literal("arm").executes(context -> reply(context.getSource(),
                        bridge.armFbbPilot(context.getSource().getServer()).toString())))
                .then(Commands.literal("status").executes(context -> reply(context.getSource(), status())))));
    }

    private String status() {
        String persistence;
        try {
            persistence = coordinator.causalPersistenceHealth().toString();
        } catch (IOException failure) {
            persistence = "causal persistence health unavailable: " + failure;
        }
        return coordinator.runtimeSnapshot() + "\n" + persistence
                + "\n" + coordinator.candidateKnowledgeHealth()
                + "\n" + coordinator.candidateLifecycleHealth()
                + coordinator.candidateLifecycleSnapshot().map(snapshot -> "\n" + snapshot).orElse("");
    }

    private static int reply(CommandSourceStack source, String text) {
        source.sendSuccess(Component.literal(text), false);
        return Command.SINGLE_SUCCESS;
    }

    ExperimentCoordinator coordinator() {
        return coordinator;
    }

    /** Takes the mod off the shared bus again; tests construct more than one. */
    void unregister() {
        MinecraftForge.EVENT_BUS.unregister(monitor);
        MinecraftForge.EVENT_BUS.unregister(bridge);
        MinecraftForge.EVENT_BUS.unregister(this);
    }
}
