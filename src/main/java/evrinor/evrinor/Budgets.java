/*
 * Limits sampling work per one-second window. Each caller reports a cost in nanoseconds and is
 * admitted only while the window's running total stays within a cap of at least 80 microseconds.
 * The window start and the used total are shared atomics updated by compare-and-set, so concurrent
 * callers need no lock.
 */
package evrinor.evrinor;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class Budgets {
    static final long WINDOW_NS = TimeUnit.SECONDS.toNanos(1L);
    final AtomicLong windowStartNs = new AtomicLong(0L);
    final AtomicLong usedNs = new AtomicLong(0L);

    boolean allowSampling(long costNs, long capNs) {
        long now = EvriNorRuntimeContext.nowNanos();
        long ws = this.windowStartNs.get();
        // Only the thread whose compare-and-set wins resets the used total. A losing thread keeps
        // the old count until that reset lands.
        if ((ws == 0L || now - ws >= WINDOW_NS) && this.windowStartNs.compareAndSet(ws, now)) {
            this.usedNs.set(0L);
        }
        // The cap is floored, so a capNs of 50000 becomes 80000. Any single cost at or above the
        // cap is refused outright.
        long cap = Math.max(80000L, capNs);
        while (true) {
            long used = this.usedNs.get();
            if (used > cap) {
                return false;
            }
            if (costNs >= cap) {
                return false;
            }
            long next = used + Math.max(0L, costNs);
            if (next > cap) {
                return false;
            }
            if (this.usedNs.compareAndSet(used, next)) {
                return true;
            }
        }
    }
}
