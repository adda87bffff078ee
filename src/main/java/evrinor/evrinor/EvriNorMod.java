/*
 * Forge entry point for the mod. The constructor installs the Forge platform hooks into the shared
 * runtime context, registers this instance on the Forge event bus, and then runs the context
 * bootstrap. Server start and stop events and tick events are forwarded to static
 * EvriNorRuntimeContext methods. Each tick handler reads the clock once and passes that stamp to
 * the START or END handler, so the context can take a tick's duration as end minus start. The
 * nested hooks class supplies monotonic and wall time, a relative config folder, log4j logging and
 * one daemon thread per async task.
 */
package evrinor.evrinor;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod("evrinor")
public final class EvriNorMod {
    public static final String MODID = "evrinor";
    private static final Logger LOGGER = LogManager.getLogger("EvriNor");

    public EvriNorMod() {
        // Runs before bootstrap so that anything bootstrap reaches through the context's hooks
        // uses these Forge hooks rather than the plain Java defaults.
        EvriNorRuntimeContext.configure(new Forge1201PlatformHooks());
        MinecraftForge.EVENT_BUS.register(this);
        EvriNorRuntimeContext.bootstrap();
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        EvriNorRuntimeContext.onServerStarting();
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        EvriNorRuntimeContext.onServerStopping();
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        long now = EvriNorRuntimeContext.nowNanos();
        // Any phase other than START is handled as the end of the tick.
        if (event.phase == TickEvent.Phase.START) {
            EvriNorRuntimeContext.onServerTickStart(now);
        } else {
            EvriNorRuntimeContext.onServerTickEnd(now);
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        long now = EvriNorRuntimeContext.nowNanos();
        if (event.phase == TickEvent.Phase.START) {
            EvriNorRuntimeContext.onClientTickStart(now);
        } else {
            EvriNorRuntimeContext.onClientTickEnd(now);
        }
    }

    private static final class Forge1201PlatformHooks implements EvriNorPlatformHooks {
        @Override
        public long nowNanos() {
            return System.nanoTime();
        }

        @Override
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public Path configDir() {
            // A relative path, resolved against the process working directory.
            return Paths.get("config");
        }

        @Override
        public void info(String text) {
            LOGGER.info(text);
        }

        @Override
        public void warn(String text) {
            LOGGER.warn(text);
        }

        @Override
        public void debug(String text) {
            LOGGER.debug(text);
        }

        @Override
        public void scheduleAsync(String threadName, Runnable task) {
            // A null or empty name falls back to a fixed worker name. Daemon threads do not keep
            // the JVM alive at shutdown.
            Thread worker = new Thread(task, (threadName == null || threadName.isEmpty()) ? "EvriNor-worker" : threadName);
            worker.setDaemon(true);
            worker.start();
        }
    }
}
