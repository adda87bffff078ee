/*
 * Shared timings and storm figures held in atomic longs, so any thread can read or update them
 * without locks; each one starts at zero.
 */
package evrinor.evrinor;

import java.util.concurrent.atomic.AtomicLong;

final class RuntimeSignals {
    /**
     * Regulator compares these three values against nanosecond thresholds ranging from 12 ms to 90
     * ms.
     */
    final AtomicLong lastTickNs = new AtomicLong(0L);
    final AtomicLong lastClientTickNs = new AtomicLong(0L);
    final AtomicLong lastServerTickNs = new AtomicLong(0L);
    final AtomicLong lastReloadLikeNs = new AtomicLong(0L);
    final AtomicLong lastRenderLikeNs = new AtomicLong(0L);
    /**
     * Regulator treats zero as unset and ignores it.
     */
    final AtomicLong lastProblemLikeNs = new AtomicLong(0L);
    final AtomicLong lastOverloadLikeNs = new AtomicLong(0L);
    final AtomicLong lastStormStartNs = new AtomicLong(0L);
    final AtomicLong lastStormPeakRate = new AtomicLong(0L);
    final AtomicLong lastStormPressureNs = new AtomicLong(0L);
    final AtomicLong lastStormActiveNs = new AtomicLong(0L);
}
