/*
 * Computes a pressure level from 0 to 3. It first checks the three recorded tick values against
 * rising nanosecond thresholds. It then raises the level to floors set by the emergency, camera,
 * hotspot, reload, recent-problem, log-storm and cumulative-pressure checks, and caps the result
 * at 3.
 */
package evrinor.evrinor;

import java.util.concurrent.TimeUnit;

final class Regulator {
    int level() {
        long now = EvriNorRuntimeContext.nowNanos();
        long tick = EvriNorRuntimeContext.SIGNALS.lastTickNs.get();
        long client = EvriNorRuntimeContext.SIGNALS.lastClientTickNs.get();
        long server = EvriNorRuntimeContext.SIGNALS.lastServerTickNs.get();
        int level = 0;
        // The tiers are checked in rising order, so the highest matching tier wins: a tick of 50
        // ms with a client tick of 10 ms reaches level 2 but not 3.
        if (tick >= 30_000_000L || client >= 12_000_000L || server >= 45_000_000L) level = 1;
        if (tick >= 45_000_000L || client >= 16_000_000L || server >= 60_000_000L) level = 2;
        if (tick >= 70_000_000L || client >= 22_000_000L || server >= 90_000_000L) level = 3;
        if (EvriNorRuntimeContext.cantKeepUpEmergencyActive(now)) level = Math.max(level, 2);
        if (EvriNorRuntimeContext.cameraStressActive(now) || EvriNorRuntimeContext.visualHotspotActive(now)) level = Math.max(level, 1);
        if (EvriNorRuntimeContext.isReloadPhase()) level = Math.max(level, 1);
        long problemNs = EvriNorRuntimeContext.SIGNALS.lastProblemLikeNs.get();
        // A zero timestamp means nothing has been recorded; otherwise the problem counts only
        // within three seconds of now.
        if (problemNs != 0L && now - problemNs <= TimeUnit.SECONDS.toNanos(3L)) level = Math.max(level, 1);
        int stormSev = LogNoiseGate.stormSeverity(now);
        if (stormSev >= 2) level = Math.max(level, 2);
        if (stormSev >= 4) level = Math.max(level, 3);
        if (LogNoiseGate.cumulativePressureActive(now)) level = Math.max(level, 3);
        return Math.min(level, 3);
    }
}
