package evrinor.evrinor;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * History that lasts across sessions, in config/evrinor/history.properties: sessions per kind, and
 * per state key the lines held back and the summaries written. A key held back heavily before
 * starts with a lower ceiling.
 */
final class PersistentCeiling {
    static final String FILE_NAME = "history.properties";
    /**
     * Lines of one kind that pass per window when the key has no history.
     */
    static final int DEFAULT_CEILING = 4;
    /**
     * Lines held back in earlier sessions that lower a key's ceiling by one; each tenfold more
     * lowers it by one again.
     */
    static final long HEAVY_SUPPRESSED = 10L;

    private final Properties history = new Properties();
    private final Object fileLock = new Object();
    private boolean loaded;

    /**
     * Reads the history once. A missing file starts empty; a broken one starts empty too and is
     * only noted, nothing throws.
     */
    synchronized void bootstrap() {
        if (loaded) return;
        loaded = true;
        Path file = EvriNorRuntimeContext.modConfigDir().resolve(FILE_NAME);
        if (!Files.isRegularFile(file)) return;
        try (Reader in = Files.newBufferedReader(file)) {
            Properties read = new Properties();
            read.load(in);
            for (String name : read.stringPropertyNames()) Long.parseLong(read.getProperty(name));
            history.putAll(read);
        } catch (Throwable t) {
            EvriNorRuntimeContext.logSuppressed("ceiling_load_fail", t);
        }
    }

    /**
     * Counts a session of this kind and when it started, and saves.
     */
    void onSessionStart(String kind) {
        synchronized (this) {
            bootstrap();
            add("session." + kind + ".count", 1L);
            history.setProperty("session." + kind + ".lastMillis", Long.toString(EvriNorRuntimeContext.currentTimeMillis()));
        }
        save();
    }

    /**
     * Lines of this kind that pass per window: lower for a key held back heavily in earlier
     * sessions (10, 100, 1000 lines), never below 1.
     */
    synchronized int ceiling(long key) {
        long suppressed = get(key, "suppressed");
        int ceiling = DEFAULT_CEILING;
        for (long heavy = HEAVY_SUPPRESSED; suppressed >= heavy && ceiling > 1; heavy *= 10L) ceiling--;
        return ceiling;
    }

    /**
     * Gives a new state its ceiling and its lifetime counts from the history.
     */
    synchronized void seed(LogNoiseGate.SigState st) {
        st.ceiling = ceiling(st.persistedKey);
        st.lifetimeSuppressed.set(get(st.persistedKey, "suppressed"));
        st.lifetimeSummaryEmitted.set(get(st.persistedKey, "summaries"));
    }

    /**
     * Takes a state's lifetime counts into the history; the summary delta is drained.
     */
    synchronized void record(LogNoiseGate.SigState st) {
        String prefix = Long.toHexString(st.persistedKey) + ".";
        history.setProperty(prefix + "suppressed", Long.toString(Math.max(get(st.persistedKey, "suppressed"), st.lifetimeSuppressed.get())));
        add(prefix + "summaries", st.persistSummaryEmittedDelta.getAndSet(0L));
    }

    /**
     * Writes the history, creating the directory when missing; a failure is only noted.
     */
    void save() {
        synchronized (fileLock) {
            Properties copy = new Properties();
            synchronized (this) {
                copy.putAll(history);
            }
            try {
                Path dir = EvriNorRuntimeContext.modConfigDir();
                Files.createDirectories(dir);
                try (Writer out = Files.newBufferedWriter(dir.resolve(FILE_NAME))) {
                    copy.store(out, "EvriNor history");
                }
            } catch (Throwable t) {
                EvriNorRuntimeContext.logSuppressed("ceiling_save_fail", t);
            }
        }
    }

    private long get(long key, String field) {
        return Long.parseLong(history.getProperty(Long.toHexString(key) + "." + field, "0"));
    }

    private void add(String name, long delta) {
        history.setProperty(name, Long.toString(Long.parseLong(history.getProperty(name, "0")) + delta));
    }
}
