/*
 * Limits passes to roughly one per two milliseconds by keeping a shared next-allowed time.
 */
package evrinor.evrinor;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class StallGuard {
    final AtomicLong nextAllowNs = new AtomicLong(0L);

    boolean allow(final long now) {
        long next = nextAllowNs.get();
        if (next != 0L && now < next) return false;
        long step = TimeUnit.MILLISECONDS.toNanos(2L);
        // Compare-and-set lets only one racing caller claim the slot; the others get false.
        return nextAllowNs.compareAndSet(next, EvriNorRuntimeContext.safeAddNs(now, step));
    }
}
