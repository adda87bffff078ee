/*
 * Abstracts what the runtime context needs from its host: monotonic and wall-clock time, the base
 * config directory, three log levels and fire-and-forget background work. javaDefaults builds a
 * plain-JVM implementation from System time, a relative "config" folder, the shared logger below
 * and a new daemon thread per task. EvriNorRuntimeContext starts with this default and returns to
 * it when it is configured with null.
 */
package evrinor.evrinor;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface EvriNorPlatformHooks {
    /**
     * Interface fields are implicitly public static final, so every default instance shares this
     * one logger.
     */
    Logger DEFAULT_LOGGER = LogManager.getLogger("EvriNor");

    long nowNanos();

    long currentTimeMillis();

    Path configDir();

    void info(String text);

    void warn(String text);

    void debug(String text);

    void scheduleAsync(String threadName, Runnable task);

    static EvriNorPlatformHooks javaDefaults() {
        return new EvriNorPlatformHooks() {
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
                return Paths.get("config");
            }

            @Override
            public void info(String text) {
                DEFAULT_LOGGER.info(text);
            }

            @Override
            public void warn(String text) {
                DEFAULT_LOGGER.warn(text);
            }

            @Override
            public void debug(String text) {
                DEFAULT_LOGGER.debug(text);
            }

            @Override
            public void scheduleAsync(String threadName, Runnable task) {
                // Each call starts its own thread with no pooling. The thread is named from
                // threadName, or from a fixed default when threadName is null or empty.
                Thread worker = new Thread(task, (threadName == null || threadName.isEmpty()) ? "EvriNor-worker" : threadName);
                worker.setDaemon(true);
                worker.start();
            }
        };
    }
}
