/*
 * Checks that PersistentCeiling carries per-key suppression counts and per-side session counts
 * from one instance to the next through a file, and that a file it cannot parse gives an empty
 * start. Before each test, the runtime context gets hooks that put the config directory in a JUnit
 * temporary folder, fix the wall clock and run scheduled work inline. Each test bootstraps a
 * ceiling and then seeds a fresh SigState to read back what was stored.
 */
package evrinor.evrinor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistentCeilingTest {
    @TempDir
    Path dir;

    @BeforeEach
    void configDirIsTemporary() {
        EvriNorPlatformHooks java = EvriNorPlatformHooks.javaDefaults();
        EvriNorRuntimeContext.configure(new EvriNorPlatformHooks() {
            public long nowNanos() { return java.nowNanos(); }
            // The fixed wall clock lets the saved lastMillis be asserted exactly.
            public long currentTimeMillis() { return 1_700_000_000_000L; }
            public Path configDir() { return dir; }
            public void info(String text) { }
            public void warn(String text) { }
            public void debug(String text) { }
            // Running the task on the caller's thread means any work scheduled through the hooks
            // has finished before the call returns.
            public void scheduleAsync(String threadName, Runnable task) { task.run(); }
        });
    }

    /**
     * persistedKey is set before seed, because seeding fills the state from whatever was stored
     * under that key.
     */
    static LogNoiseGate.SigState seeded(PersistentCeiling ceiling, long key) {
        LogNoiseGate.SigState st = new LogNoiseGate.SigState();
        st.persistedKey = key;
        ceiling.seed(st);
        return st;
    }

    @Test
    void aFreshInstanceReadsTheCountsSessionsAndLowerCeilingOfTheLastOne() throws Exception {
        PersistentCeiling first = new PersistentCeiling();
        first.bootstrap();
        first.onSessionStart("server");
        LogNoiseGate.SigState st = seeded(first, 0x2aL);
        assertEquals(PersistentCeiling.DEFAULT_CEILING, st.ceiling);
        st.lifetimeSuppressed.set(120L);
        // This delta of 2 comes back in the next instance as lifetimeSummaryEmitted 2 and lowers
        // its starting ceiling by 2.
        st.persistSummaryEmittedDelta.set(2L);
        first.record(st);
        first.save();

        PersistentCeiling second = new PersistentCeiling();
        second.bootstrap();
        second.onSessionStart("server");
        LogNoiseGate.SigState again = seeded(second, 0x2aL);
        assertEquals(120L, again.lifetimeSuppressed.get());
        assertEquals(2L, again.lifetimeSummaryEmitted.get());
        // With the count of 2 recorded above, the second instance starts at DEFAULT_CEILING - 2.
        assertEquals(PersistentCeiling.DEFAULT_CEILING - 2, again.ceiling);
        String file = Files.readString(dir.resolve("evrinor").resolve(PersistentCeiling.FILE_NAME));
        // The count is 2 because each of the two instances called onSessionStart("server") once.
        assertTrue(file.contains("session.server.count=2"), file);
        assertTrue(file.contains("session.server.lastMillis=1700000000000"), file);
    }

    @Test
    void aBrokenFileStartsEmpty() throws Exception {
        Files.createDirectories(dir.resolve("evrinor"));
        // The count here is not a number.
        Files.writeString(dir.resolve("evrinor").resolve(PersistentCeiling.FILE_NAME), "2a.suppressed=lots\n");
        PersistentCeiling ceiling = new PersistentCeiling();
        ceiling.bootstrap();
        LogNoiseGate.SigState st = seeded(ceiling, 0x2aL);
        // The line that cannot be parsed leaves no stored count, so seeding gives zero and the
        // default ceiling.
        assertEquals(0L, st.lifetimeSuppressed.get());
        assertEquals(PersistentCeiling.DEFAULT_CEILING, st.ceiling);
    }
}
