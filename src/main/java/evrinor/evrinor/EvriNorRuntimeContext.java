/*
 * Holds process-wide mod state in static fields and routes host callbacks into it. Platform
 * services come through a swappable volatile hooks object. Tick start and end callbacks become
 * per-tick durations in SIGNALS, and observeLogFormat stamps SIGNALS with the time it sees
 * reload-, render-, problem- or overload-looking log formats. Query methods compare these
 * durations and timestamps against fixed thresholds to decide whether to skip work or lower the
 * sampling cap. Bootstrap runs once per process through an atomic flag, and onServerStopping
 * zeroes the session signals so the next server session starts clean.
 */
package evrinor.evrinor;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class EvriNorRuntimeContext {
    public static final String MODID = "evrinor";
    static final Logger LOGGER = LogManager.getLogger("EvriNor");
    /**
     * Starts with the Java defaults so that time and logging work before configure is called. The
     * field is volatile so a swap is seen by every thread.
     */
    private static volatile EvriNorPlatformHooks HOOKS = EvriNorPlatformHooks.javaDefaults();
    static final int CPU_CORES = Math.max(1, Runtime.getRuntime().availableProcessors());
    /**
     * Captured with System.nanoTime rather than the hooks. inTransitionWindow compares hook time
     * against it, which agrees because both shown hook implementations also use System.nanoTime.
     */
    static final long BOOT_NS = System.nanoTime();
    static final Budgets BUDGETS = new Budgets();
    static final OverheadContract OVERHEAD = new OverheadContract();
    static final Reporter REPORTER = new Reporter();
    static final RuntimeSignals SIGNALS = new RuntimeSignals();
    static final Regulator REG = new Regulator();
    static final StallGuard STALL_GUARD = new StallGuard();
    static final PersistentCeiling CEILING = new PersistentCeiling();
    /**
     * Deadline in nanoseconds for aggressive mode. 0 means it was never set, and
     * markAggressiveSignal only moves it later.
     */
    static final AtomicLong AGGRESSIVE_UNTIL_NS = new AtomicLong(0L);
    /**
     * Time of the last suppressed-error debug line, used to throttle logSuppressed.
     */
    static final AtomicLong LAST_SUPPRESSED_LOG_NS = new AtomicLong(0L);
    static final AtomicBoolean MOD_BOOTSTRAP_DONE = new AtomicBoolean(false);
    static final String[] RELOAD_WORDS = new String[]{"reload", "reloading", "resource", "resources", "datapack", "recipe", "recipes", "tag", "tags", "model", "models", "shader", "shaders"};
    static final String[] RENDER_WORDS = new String[]{"render", "chunk", "buffer", "texture", "shader", "model"};
    static final String[] RENDER_LOGGER_WORDS = new String[]{"render", "renderer", "chunk"};
    static final String[] PROBLEM_WORDS = new String[]{"error", "exception", "failed", "timeout", "disconnect", "packet", "network"};
    /**
     * Non-null only between server start and server stop. While it is null, client ticks stand in
     * for server ticks.
     */
    static volatile Thread SERVER_THREAD = null;
    /**
     * 0 means no tick start has been seen, and the end handlers check for this before computing a
     * cost.
     */
    static volatile long serverTickStartNs = 0L;
    static volatile long clientTickStartNs = 0L;
    static volatile boolean STATE_LOGNOISE_ACTIVE = false;
    static final AtomicLong LAST_CLIENT_TICK_COST_NS = new AtomicLong(0L);
    static final AtomicLong LAST_SERVER_TICK_COST_NS = new AtomicLong(0L);

    private EvriNorRuntimeContext() {
    }

    public static void configure(EvriNorPlatformHooks hooks) {
        // A null argument falls back to the Java defaults, so HOOKS is never null.
        HOOKS = hooks == null ? EvriNorPlatformHooks.javaDefaults() : hooks;
    }

    static EvriNorPlatformHooks hooks() {
        return HOOKS;
    }

    static long nowNanos() {
        return HOOKS.nowNanos();
    }

    static long currentTimeMillis() {
        return HOOKS.currentTimeMillis();
    }

    static Path modConfigDir() {
        return HOOKS.configDir().resolve("evrinor");
    }

    static void scheduleAsync(String threadName, Runnable task) {
        HOOKS.scheduleAsync(threadName, task);
    }

    public static void bootstrap() {
        // The client ceiling session opens on every call, while launchBootstrap does its work only
        // once.
        CEILING.onSessionStart("client");
        launchBootstrap();
        LOGGER.info("[EvriNor] Log rework loaded as standalone mod");
    }

    static void launchBootstrap() {
        // Only the first caller, from bootstrap or onServerStarting, gets past this check. Later
        // callers return at once.
        if (!MOD_BOOTSTRAP_DONE.compareAndSet(false, true)) {
            return;
        }
        // Each step is caught on its own, so a failing ceiling bootstrap does not prevent the gate
        // bootstrap.
        try {
            CEILING.bootstrap();
        } catch (Throwable t) {
            logSuppressed("mod_bootstrap_ceiling_fail", t);
        }
        try {
            LogNoiseGate.bootstrap();
        } catch (Throwable t) {
            logSuppressed("mod_bootstrap_gate_fail", t);
        }
    }

    public static void onServerStarting() {
        // Records the thread that delivers server start. A non-null value makes onClientTickEnd
        // leave the overall tick signal and the gate ticking to the server.
        SERVER_THREAD = Thread.currentThread();
        CEILING.onSessionStart("server");
        launchBootstrap();
    }

    public static void onServerStopping() {
        long now = nowNanos();
        // The gate shuts down first. Then every session signal and tick cost returns to 0, so
        // stale values cannot trip thresholds in the next session.
        LogNoiseGate.shutdown(now);
        SERVER_THREAD = null;
        serverTickStartNs = 0L;
        clientTickStartNs = 0L;
        SIGNALS.lastTickNs.set(0L);
        SIGNALS.lastClientTickNs.set(0L);
        SIGNALS.lastServerTickNs.set(0L);
        SIGNALS.lastReloadLikeNs.set(0L);
        SIGNALS.lastRenderLikeNs.set(0L);
        SIGNALS.lastProblemLikeNs.set(0L);
        SIGNALS.lastOverloadLikeNs.set(0L);
        SIGNALS.lastStormStartNs.set(0L);
        SIGNALS.lastStormPeakRate.set(0L);
        SIGNALS.lastStormPressureNs.set(0L);
        SIGNALS.lastStormActiveNs.set(0L);
        LAST_SERVER_TICK_COST_NS.set(0L);
        LAST_CLIENT_TICK_COST_NS.set(0L);
    }

    public static void onServerTickStart(long now) {
        serverTickStartNs = now;
    }

    public static void onServerTickEnd(long now) {
        long st = serverTickStartNs;
        // Skipped when no start was recorded or the clock ran backwards. For example, a start of
        // 1_000_000 and an end of 51_000_000 record a 50 ms cost. The gate ticks either way.
        if (st != 0L && now >= st) {
            long cost = now - st;
            SIGNALS.lastTickNs.set(cost);
            SIGNALS.lastServerTickNs.set(cost);
            LAST_SERVER_TICK_COST_NS.set(cost);
        }
        LogNoiseGate.onTick(now);
    }

    public static void onClientTickStart(long now) {
        clientTickStartNs = now;
    }

    public static void onClientTickEnd(long now) {
        long st = clientTickStartNs;
        if (st != 0L && now >= st) {
            long cost = now - st;
            SIGNALS.lastClientTickNs.set(cost);
            // With no server session, the client tick also counts as the overall tick.
            if (SERVER_THREAD == null) {
                SIGNALS.lastTickNs.set(cost);
            }
            LAST_CLIENT_TICK_COST_NS.set(cost);
        }
        // The gate is driven by client ticks only when no server is ticking it.
        if (SERVER_THREAD == null) {
            LogNoiseGate.onTick(now);
        }
    }

    static void observeLogFormat(String fmt, String loggerName) {
        if (fmt == null || fmt.isEmpty()) {
            return;
        }
        long now = nowNanos();
        // Only the first 320 characters are examined. Lower-casing uses the root locale so matches
        // do not depend on the system language.
        String text = safeShort(fmt, 320);
        String logger = loggerName == null ? "" : loggerName;
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        String lowerLogger = logger.isEmpty() ? "" : logger.toLowerCase(java.util.Locale.ROOT);
        // The overload check uses the original-case text, while the keyword checks below use the
        // lowered copies. One format can set several signals.
        if (LogNoiseGate.containsCantKeepUp(text)) {
            markAggressiveSignal(now);
            SIGNALS.lastOverloadLikeNs.set(now);
        }
        if (LogNoiseGate.uevContainsAnyLower(lower, RELOAD_WORDS)) {
            SIGNALS.lastReloadLikeNs.set(now);
        }
        if (LogNoiseGate.uevContainsAnyLower(lower, RENDER_WORDS) || LogNoiseGate.uevContainsAnyLower(lowerLogger, RENDER_LOGGER_WORDS)) {
            SIGNALS.lastRenderLikeNs.set(now);
        }
        if (LogNoiseGate.uevContainsAnyLower(lower, PROBLEM_WORDS)) {
            SIGNALS.lastProblemLikeNs.set(now);
        }
    }

    static boolean containsAnyIgnoreCase(String text, String[] needles) {
        return LogFxSupport.containsAnyIgnoreCase(text, needles);
    }

    static boolean containsIgnoreCase(String text, String needle) {
        return LogFxSupport.containsIgnoreCase(text, needle);
    }

    static boolean containsAllIgnoreCase(String text, String[] needles) {
        return LogFxSupport.containsAllIgnoreCase(text, needles);
    }

    static boolean cameraStressActive(long now) {
        long client = SIGNALS.lastClientTickNs.get();
        // A 17 ms client tick counts as stress on its own. A 12 ms tick counts only if a
        // render-like format was seen within the last 2 seconds.
        if (client >= 16_000_000L) {
            return true;
        }
        long renderNs = SIGNALS.lastRenderLikeNs.get();
        return renderNs != 0L && now - renderNs <= TimeUnit.SECONDS.toNanos(2L) && client >= 10_000_000L;
    }

    static boolean visualHotspotActive(long now) {
        long renderNs = SIGNALS.lastRenderLikeNs.get();
        if (renderNs != 0L && now - renderNs <= TimeUnit.SECONDS.toNanos(3L)) {
            return true;
        }
        return SIGNALS.lastClientTickNs.get() >= 18_000_000L;
    }

    static boolean isReloadPhase() {
        long now = nowNanos();
        long reloadNs = SIGNALS.lastReloadLikeNs.get();
        // The reload phase lasts 18 seconds after the last reload-like format.
        return reloadNs != 0L && now - reloadNs <= TimeUnit.SECONDS.toNanos(18L);
    }

    static boolean inTransitionWindow(long now) {
        // Transition covers the first 45 seconds after class load and the 8 seconds after any
        // overload-like format.
        if (now - BOOT_NS < TimeUnit.SECONDS.toNanos(45L)) return true;
        long overloadNs = SIGNALS.lastOverloadLikeNs.get();
        return overloadNs != 0L && now - overloadNs <= TimeUnit.SECONDS.toNanos(8L);
    }

    static boolean shouldSkipServer(long now) {
        long server = SIGNALS.lastServerTickNs.get();
        // A server tick of 90 ms or more always skips. From 50 ms up it skips only within 4
        // seconds of a can't-keep-up mark, so a 60 ms tick skips 2 seconds after the mark but not
        // 5 seconds after it.
        if (server >= 90_000_000L) {
            return true;
        }
        return cantKeepUpEmergencyActive(now) && server >= 50_000_000L;
    }

    static boolean shouldSkipClient(long now) {
        long client = SIGNALS.lastClientTickNs.get();
        // Client thresholds are 22 ms always, 14 ms under camera stress and 12 ms during a visual
        // hotspot.
        if (client >= 22_000_000L) {
            return true;
        }
        if (cameraStressActive(now) && client >= 14_000_000L) {
            return true;
        }
        return visualHotspotActive(now) && client >= 12_000_000L;
    }

    static void observeCantKeepUp(long now, CharSequence severityText) {
        // Stamps the can't-keep-up time that cantKeepUpEmergencyActive reads, feeds the storm
        // counter and extends aggressive mode.
        LogNoiseGate.LAST_CANT_KEEP_UP_NS.set(now);
        LogNoiseGate.stormObserveEvent(now);
        markAggressiveSignal(now);
    }

    static void markAggressiveSignal(long now) {
        // Moves the deadline to now plus 12 s only if that is later than the current deadline. The
        // loop retries on contention and stops once another thread has set a later one.
        long until = safeAddNs(now, TimeUnit.SECONDS.toNanos(12L));
        long cur;
        while (until > (cur = AGGRESSIVE_UNTIL_NS.get())) {
            if (AGGRESSIVE_UNTIL_NS.compareAndSet(cur, until)) return;
        }
    }

    static boolean hasRecentAggressiveSignal(long now, long windowNs) {
        // Returns true until the deadline and for windowNs after it. With a deadline at 12 s and a
        // 20 s window, calls up to 32 s return true.
        long until = AGGRESSIVE_UNTIL_NS.get();
        if (until == 0L) return false;
        if (now <= until) return true;
        return now - until <= windowNs;
    }

    static boolean cantKeepUpEmergencyActive(long now) {
        long last = LogNoiseGate.LAST_CANT_KEEP_UP_NS.get();
        if (last == 0L) return false;
        return now - last < TimeUnit.SECONDS.toNanos(4L);
    }

    static boolean heavyProbeEnvironmentBlocked(long now) {
        return hasRecentAggressiveSignal(now, TimeUnit.SECONDS.toNanos(20L));
    }

    static long capSampling(long now) {
        // The base cap is 420 µs per window, cut to 180 µs during a storm and to 220 µs after a
        // recent aggressive signal. The smallest applies, so both conditions together give 180000.
        long cap = 420000L;
        if (LogNoiseGate.stormActive(now)) cap = Math.min(cap, 180000L);
        if (hasRecentAggressiveSignal(now, TimeUnit.SECONDS.toNanos(20L))) cap = Math.min(cap, 220000L);
        return cap;
    }

    static long safeAddNs(long base, long delta) {
        return LogFxSupport.safeAddNs(base, delta);
    }

    static void logSuppressed(String area, Throwable t) {
        long now = nowNanos();
        long last = LAST_SUPPRESSED_LOG_NS.get();
        long cooldown = TimeUnit.SECONDS.toNanos(30L);
        // Errors within 30 seconds of the last logged one are dropped. A thread that loses the
        // compare-and-set is also dropped, so concurrent failures produce a single line.
        if (last != 0L && now - last < cooldown) return;
        if (!LAST_SUPPRESSED_LOG_NS.compareAndSet(last, now)) return;
        // Logging failures are swallowed so this helper never throws into its caller.
        try {
            LOGGER.debug("[EvriNor][suppressed:{}] {}", area, String.valueOf(t));
        } catch (Throwable ignored) {
        }
    }

    static String safeShort(String s, int max) {
        return LogFxSupport.safeShort(s, max);
    }
}
