/*
 * Holds the time of the last activity poke. lazySet publishes the value without a full memory
 * fence.
 */
package evrinor.evrinor;

import java.util.concurrent.atomic.AtomicLong;

final class OverheadContract {
    final AtomicLong lastActiveNs = new AtomicLong(0L);

    void pokeActive(long now) {
        this.lastActiveNs.lazySet(now);
    }
}
