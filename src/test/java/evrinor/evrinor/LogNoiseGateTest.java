/*
 * Each test runs as a fresh server session on a test clock: now() is BASE plus OFFSET, and only
 * advanceMillis moves it. A capture appender on the root logger records each formatted message
 * into LINES, so counts are of lines that got past the gate. log adds 100 ms per line and tick
 * adds a second after each tick. Window, rate and pressure effects therefore follow from how many
 * lines and ticks a test issues. The stop and start in freshSession open each session, and the
 * server-stop test checks that a stop leaves no per-key state.
 */
package evrinor.evrinor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gate as the mod runs it: installed by the runtime context, fed through log4j, driven by
 * server ticks on a clock the test moves.
 */
class LogNoiseGateTest {
    /**
     * Frozen unless a step moves it, and ahead of System.nanoTime, which SummaryEngine reads too.
     */
    static final long BASE = System.nanoTime() + TimeUnit.HOURS.toNanos(1L);
    /**
     * Nanoseconds added to BASE; it only ever grows, so the test clock never goes back.
     */
    static final AtomicLong OFFSET = new AtomicLong();
    /**
     * Every message that reached the root logger, in order; tests clear it and count exact
     * matches.
     */
    static final List<String> LINES = new CopyOnWriteArrayList<>();
    static final String LOGGER = "test.gate";
    static Path configDir;

    static long now() {
        return BASE + OFFSET.get();
    }

    static void advanceMillis(long ms) {
        OFFSET.addAndGet(TimeUnit.MILLISECONDS.toNanos(ms));
    }

    @BeforeAll
    static void installGate(@TempDir Path dir) {
        configDir = dir;
        EvriNorPlatformHooks java = EvriNorPlatformHooks.javaDefaults();
        // Info and warn go to the default hooks, and debug is dropped. currentTimeMillis is fixed
        // at 1000, so each session start is stamped with the same value. scheduleAsync runs the
        // task on the calling thread, so asynchronous work finishes before the next assertion.
        EvriNorRuntimeContext.configure(new EvriNorPlatformHooks() {
            public long nowNanos() { return now(); }
            public long currentTimeMillis() { return 1_000L; }
            public Path configDir() { return dir; }
            public void info(String text) { java.info(text); }
            public void warn(String text) { java.warn(text); }
            public void debug(String text) { }
            public void scheduleAsync(String threadName, Runnable task) { task.run(); }
        });
        // INFO as root level lets the storm test's info lines reach the appender.
        Configurator.setRootLevel(Level.INFO);
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        // Keeps only the formatted message, so assertions match on text with no layout, level or
        // logger name.
        AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                LINES.add(event.getMessage().getFormattedMessage());
            }
        };
        capture.start();
        ctx.getConfiguration().getRootLogger().addAppender(capture, null, null);
        ctx.updateLoggers();
    }

    @BeforeEach
    void freshSession() {
        // Moves ten minutes ahead so time-based state from the previous test lies well in the
        // past. It then stops, starts and ticks once, and clears anything those steps printed.
        advanceMillis(TimeUnit.MINUTES.toMillis(10L));
        EvriNorRuntimeContext.onServerStopping();
        EvriNorRuntimeContext.onServerStarting();
        tick(1L);
        LINES.clear();
    }

    /**
     * Logs the line, then moves the clock 100 ms on, so ten lines a second stay under a storm.
     */
    static void log(Level level, String message, Throwable t) {
        LogManager.getLogger(LOGGER).log(level, message, t);
        advanceMillis(100L);
    }

    /**
     * Counts the growth in exact matches, so copies logged by earlier steps are not counted as
     * passing.
     */
    static int repeat(Level level, String message, int times) {
        int before = count(message);
        for (int i = 0; i < times; i++) log(level, message, null);
        return count(message) - before;
    }

    static int count(String line) {
        return (int) LINES.stream().filter(line::equals).count();
    }

    static String captured(String prefix) {
        return LINES.stream().filter(l -> l.startsWith(prefix)).findFirst().orElse("");
    }

    /**
     * One server tick that costs costMs, then a second on, so the next tick walks the states.
     */
    static void tick(long costMs) {
        // The tick end is placed costMs after its start on the test clock, which is how a test
        // fakes a slow tick, such as 60 ms in the pressure test.
        long start = now();
        EvriNorRuntimeContext.onServerTickStart(start);
        EvriNorRuntimeContext.onServerTickEnd(start + TimeUnit.MILLISECONDS.toNanos(costMs));
        advanceMillis(1_000L);
    }

    @Test
    void repeatsAreHeldBackWhileNewKindsImportantErrorsAndOwnLinesPass() {
        String repeat = "Widget alpha sprocket refused the gizmo";
        // Of ten repeats, the first DEFAULT_CEILING (4) pass and six are held back; a different
        // sentence passes as a new kind.
        assertEquals(PersistentCeiling.DEFAULT_CEILING, repeat(Level.WARN, repeat, 10));
        assertEquals(1, repeat(Level.WARN, "Gadget omega turbine stalled quietly", 1));

        IllegalStateException boom = new IllegalStateException("gizmo jammed");
        boom.setStackTrace(new StackTraceElement[0]);
        // An ERROR with a thrown exception passes both times although its text already hit the
        // ceiling, so the count becomes 4 + 2. WARN repeats after it still pass none.
        log(Level.ERROR, repeat, boom);
        log(Level.ERROR, repeat, boom);
        assertEquals(PersistentCeiling.DEFAULT_CEILING + 2, count(repeat));
        assertEquals(0, repeat(Level.WARN, repeat, 3));

        String own = "[EvriNor] own line";
        // Lines from the EvriNor logger with its own prefix are not held back: all ten pass.
        for (int i = 0; i < 10; i++) LogManager.getLogger("EvriNor").warn(own);
        assertEquals(10, count(own));
    }

    @Test
    void heldBackLinesAreSummarizedWithTheirCounts() {
        // Twelve texture lines differing only in their number fall into one family.
        for (int i = 1; i <= 12; i++) {
            log(Level.WARN, "Texture minecraft:textures/atlas/blocks.png:mymod:block/foo_" + i + " does not exist", null);
        }
        tick(1L);

        // A texture line marks render activity, which raises the pressure level to 1: 3 of 12 pass.
        String summary = captured("[Logs Fixer] Summary");
        assertTrue(summary.contains("families=1 suppressed=9 passed=3"), summary);
        assertTrue(summary.contains("texture atlas or asset missing sup=9 pass=3"), summary);
        // The universal row reports the same lines under its resource subsystem, with 12 seen
        // split into 3 allowed and 9 suppressed.
        String universal = captured("[EvriNor/Universal]");
        assertTrue(universal.startsWith("[EvriNor/Universal] resource processing failure phase=runtime subsystem=resource seen=12 allowed=3 suppressed=9"), universal);
        assertTrue(universal.contains("cause=\"texture atlas processing issue\""), universal);
    }

    @Test
    void serverStopPrintsTheLastRowsSavesTheHistoryAndLeavesNoState() throws Exception {
        // Seven repeats: four pass at the default ceiling and three are held back.
        repeat(Level.WARN, "Sprocket beta lever wobbled sideways", 7);
        EvriNorRuntimeContext.onServerStopping();

        // Stopping prints the final row for the logger without another tick, and lifeSupp shows
        // the three held lines in the lifetime count.
        String row = captured("[EvriNor] summary WARN logger=test.gate");
        assertTrue(row.contains("suppressed=3 allowed=4"), row);
        assertTrue(row.contains("lifeSupp=3"), row);
        assertTrue(LogNoiseGate.STATES.isEmpty());
        assertTrue(LogNoiseGate.CAUSAL_STATES.isEmpty());
        assertTrue(LogNoiseGate.STATE_SUMMARY_QUEUE.isEmpty() && LogNoiseGate.CAUSAL_SUMMARY_QUEUE.isEmpty());
        assertFalse(LogNoiseGate.REPORT_REQUESTED.get());
        // The history is written under the evrinor folder of the config directory, and the key's
        // three held lines appear as its suppressed entry.
        String history = Files.readString(configDir.resolve("evrinor").resolve(PersistentCeiling.FILE_NAME));
        assertTrue(history.contains(".suppressed=3"), history);
    }

    @Test
    void pressureTightensTheGateAndItRelaxesWhenPressurePasses() {
        String repeat = "Lever gamma crank spun backwards";
        // A 60 ms tick raises the pressure level to 2, which lowers the ceiling by two: 2 of 8
        // pass.
        tick(60L);
        assertEquals(2, EvriNorRuntimeContext.REG.level());
        assertEquals(PersistentCeiling.DEFAULT_CEILING - 2, repeat(Level.WARN, repeat, 8));

        // After a full window and a fast tick, the level falls back to 0 and the full ceiling of 4
        // returns.
        advanceMillis(LogNoiseGate.WINDOW_NS / 1_000_000L);
        tick(1L);
        assertEquals(0, EvriNorRuntimeContext.REG.level());
        assertEquals(PersistentCeiling.DEFAULT_CEILING, repeat(Level.WARN, repeat, 8));

        // All three overload lines pass, and they push the level to at least 2 and block heavy
        // probes. While that holds, one new line adds exactly one self-protect bypass.
        String overload = "Can't keep up! Is the server overloaded? Running 2500ms or 50 ticks behind";
        assertEquals(3, repeat(Level.WARN, overload, 3));
        assertTrue(EvriNorRuntimeContext.REG.level() >= 2);
        assertTrue(EvriNorRuntimeContext.heavyProbeEnvironmentBlocked(now()));
        long bypasses = LogNoiseGate.SELFPROTECT_BYPASSES.get();
        log(Level.WARN, "Crank delta spring snapped loose", null);
        assertEquals(bypasses + 1, LogNoiseGate.SELFPROTECT_BYPASSES.get());

        // A minute later comes a tick, then twice STORM_RATE_PER_SEC info lines logged without
        // moving the clock, all in one second. They start a storm of severity 2 at pressure level
        // 2. Three seconds and a tick later, the storm ends, and both level and probe block clear.
        advanceMillis(TimeUnit.MINUTES.toMillis(1L));
        tick(1L);
        for (int i = 0; i < 2 * LogNoiseGate.STORM_RATE_PER_SEC; i++) {
            LogManager.getLogger(LOGGER).info("Storm line " + i);
        }
        assertTrue(captured("[LogsFixer][storm] started").length() > 0);
        assertEquals(2, LogNoiseGate.stormSeverity(now()));
        assertEquals(2, EvriNorRuntimeContext.REG.level());

        advanceMillis(3_000L);
        tick(1L);
        assertTrue(captured("[LogsFixer][storm] ended").length() > 0);
        assertEquals(0, EvriNorRuntimeContext.REG.level());
        assertFalse(EvriNorRuntimeContext.heavyProbeEnvironmentBlocked(now()));
    }

    @Test
    void concurrentOverloadSignalsNeverMoveTheAggressiveDeadlineBack() throws Exception {
        // Each signal value is unique and increasing across threads. After marking one, a check 12
        // seconds later must still see a recent signal. movedBack counts checks that no longer see
        // it, as when another thread's older signal replaces a newer deadline.
        AtomicLong signals = new AtomicLong(now());
        AtomicLong movedBack = new AtomicLong();
        CountDownLatch go = new CountDownLatch(1);
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    return;
                }
                // Four threads of 500,000 rounds each give the race many chances to interleave.
                for (int i = 0; i < 500_000; i++) {
                    long signal = signals.incrementAndGet();
                    EvriNorRuntimeContext.markAggressiveSignal(signal);
                    if (!EvriNorRuntimeContext.hasRecentAggressiveSignal(signal + TimeUnit.SECONDS.toNanos(12L), 0L)) movedBack.incrementAndGet();
                }
            });
            threads[t].start();
        }
        go.countDown();
        for (Thread thread : threads) thread.join();
        assertEquals(0L, movedBack.get());
    }

    @Test
    void selfProtectionCondensesThenSkipsSummariesUntilTheScoreDecays() {
        // Direct calls raise the score to the soft threshold, so the next summary is still printed
        // but marked selfProtect=true.
        for (long i = 0; i < LogNoiseGate.SELFPROTECT_SOFT_SCORE; i++) LogNoiseGate.recordSelfProtectCost(null, now(), false, false, false);
        repeat(Level.WARN, "Valve epsilon hissed twice", 8);
        tick(1L);
        assertTrue(captured("[Logs Fixer] Summary").contains("selfProtect=true"));

        LINES.clear();
        // At the extreme score, the window's summary is skipped altogether and a report is
        // requested instead.
        LogNoiseGate.SELFPROTECT_SCORE.set(LogNoiseGate.SELFPROTECT_EXTREME_SCORE);
        advanceMillis(TimeUnit.SECONDS.toMillis(4L));
        repeat(Level.WARN, "Valve epsilon hissed twice", 8);
        tick(1L);
        assertEquals("", captured("[Logs Fixer] Summary"));
        assertTrue(LogNoiseGate.REPORT_REQUESTED.get());

        // A window later with a fast tick, extreme self-protection is no longer active.
        advanceMillis(LogNoiseGate.WINDOW_NS / 1_000_000L);
        tick(1L);
        assertFalse(LogNoiseGate.selfProtectExtremeActive(now()));
    }
}
