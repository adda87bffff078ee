/*
 * Turns per-state noise counters into throttled warning summaries along three paths. Causal states
 * are queued by requestCausalSummary and drained by emitCausalSummaryIfNeeded, which checks each
 * one against an adaptive threshold and cooldown and logs a single line. Signature states are
 * queued by requestSummarySoon and drained by emitSmartSummaryIfNeeded, which filters them, drops
 * repeats by a hashed signature, ranks the rest and logs one block of at most six families.
 * emitSummaryRows instead scans all of STATES under a read lock and logs one line per top-scored
 * row. The queued flags and the last-summary timestamps are shared across these paths, and a
 * timestamp of zero means "never".
 */
package evrinor.evrinor;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static helpers; the private constructor below keeps it from being instantiated.
 */
final class SummaryEngine {

    private SummaryEngine() {}

    /**
     * Marks the state as wanting a summary and queues it at most once. The compareAndSet lets only
     * the first caller offer it while summaryEnqueued is true, so repeated requests just refresh
     * the flag instead of filling CAUSAL_SUMMARY_QUEUE with duplicates. A null state is ignored.
     */
    static void requestCausalSummary(LogNoiseGate.CausalState cs) {
        if (cs == null) return;
        // The request flag is set before the enqueue check, so the request is still recorded when
        // the state is already waiting in the queue.
        cs.summaryRequested = true;
        if (cs.summaryEnqueued.compareAndSet(false, true)) {
            LogNoiseGate.CAUSAL_SUMMARY_QUEUE.offer(cs);
        }
    }

    /**
     * Builds a flat key=value line from the causal counters, or returns "" for null. The cause
     * goes through uevSafe inside quotes, and the finished line is passed to uevShort with a limit
     * of 320.
     */
    static String universalSummaryText(LogNoiseGate.CausalState cs) {
        if (cs == null) return "";
        String out =
                LogNoiseGate.categoryName(cs.category)
                        + " phase=" + LogNoiseGate.phaseName(cs.phase)
                        + " subsystem=" + LogNoiseGate.subsystemName(cs.subsystem)
                        + " seen=" + cs.windowSeen.get()
                        + " allowed=" + cs.windowAllowed.get()
                        + " suppressed=" + cs.windowSuppressed.get()
                        + " variants=" + cs.variantCount.get()
                        + " roots=" + cs.rootCount.get()
                        + " cascades=" + cs.cascadeCount.get()
                        + " repeatedState=" + cs.repeatedStateCount.get()
                        + " cause=\"" + LogNoiseGate.uevSafe(cs.shortCause) + "\"";
        return LogNoiseGate.uevShort(out, 320);
    }

    /**
     * Starts from 4 suppressions and adds 2 for each of global pressure, storm severity of at
     * least 2 and systemic failure. It adds 2 more for confirmed high value and 1 for cascade
     * dominance, and takes 1 off when value is 0. The result is clamped to 2..10. Example:
     * pressure, storm and high value give 4+2+2+2=10; systemic failure on top would reach 12,
     * which clamps to 10.
     */
    static int adaptiveSummaryThreshold(LogNoiseGate.CausalState cs, long now) {
        int base = 4;
        if (LogNoiseGate.cumulativePressureActive(now)) base += 2;
        if (LogNoiseGate.stormSeverity(now) >= 2) base += 2;
        if (LogNoiseGate.globalSystemicFailureActive(now)) base += 2;
        if (cs != null) {
            if (cs.highValueConfirmed) base += 2;
            if (cs.cascadeDominant) base += 1;
            if (cs.value == 0) base -= 1;
        }
        return LogNoiseGate.clamp(base, 2, 10);
    }

    /**
     * Derives the wait between summaries from SUMMARY_COOLDOWN_NS (C). It doubles for high value,
     * halves for cascade dominance, halves again at 10 or more suppressions, then adds C/2 per
     * summaryStreak, clamped to [C/2, 6C]. Example: high value and cascade dominance cancel to C;
     * a streak of 3 adds 1.5C for 2.5C; a streak of 20 would reach 11C and clamps to 6C. Each
     * emitted summary raises the streak, so a state that keeps firing is spaced out more and more.
     */
    static long adaptiveSummaryCooldown(LogNoiseGate.CausalState cs) {
        long base = LogNoiseGate.SUMMARY_COOLDOWN_NS;
        if (cs == null) return base;
        if (cs.highValueConfirmed) base *= 2L;
        if (cs.cascadeDominant) base /= 2L;
        if (cs.windowSuppressed.get() >= 10) base /= 2L;
        base += cs.summaryStreak * (LogNoiseGate.SUMMARY_COOLDOWN_NS / 2L);
        return LogNoiseGate.clamp(base, LogNoiseGate.SUMMARY_COOLDOWN_NS / 2L, LogNoiseGate.SUMMARY_COOLDOWN_NS * 6L);
    }

    /**
     * Rejects in order: not requested, nothing suppressed, still in the cooldown, category 0 or 9,
     * missing or short cause, a "redirecting " cause, below the adaptive threshold, or below the
     * category floor. Because lastSummaryNs is 0 until the first emission, the cooldown cannot
     * block the first summary.
     */
    static boolean shouldEmitCausalSummary(LogNoiseGate.CausalState cs, long now) {
        if (cs == null) return false;
        if (!cs.summaryRequested) return false;
        if (cs.windowSuppressed.get() <= 0) return false;
        if (cs.lastSummaryNs != 0L && (now - cs.lastSummaryNs) < LogNoiseGate.adaptiveSummaryCooldown(cs)) return false;
        if (cs.category == 0) return false;
        if (cs.category == 9) return false;

        String cause = cs.shortCause;
        if (cause == null || cause.isEmpty()) return false;

        // Lowercases with Locale.ROOT so the prefix test does not depend on the default locale;
        // the length check also runs on this lowercased text.
        String lc = cause.toLowerCase(Locale.ROOT);
        if (lc.startsWith("redirecting ")) return false;
        if (lc.length() < 18) return false;

        if (cs.windowSuppressed.get() < LogNoiseGate.adaptiveSummaryThreshold(cs, now)) return false;

        if (cs.category == 1 && cs.windowSuppressed.get() < 6) return false;
        if (cs.category == 2 && cs.windowSuppressed.get() < 6) return false;
        if (cs.category == 7 && cs.windowSuppressed.get() < 5) return false;

        return true;
    }

    /**
     * Builds the logged causal line: a fixed tag, then a headline, then the counters. Three
     * category/subsystem pairs get a fixed headline, and any other pair uses categoryName.
     */
    static String buildCausalSummary(LogNoiseGate.CausalState cs) {
        if (cs == null) return "";

        StringBuilder sb = new StringBuilder(320);
        sb.append("[EvriNor/Universal] ");

        if (cs.category == 1
                && cs.subsystem == 6) {
            sb.append("resource parse failure");
        } else if (cs.category == 6
                && cs.subsystem == 7) {
            sb.append("worldgen state warning");
        } else if (cs.category == 7
                && cs.subsystem == 6) {
            sb.append("resource processing failure");
        } else {
            sb.append(LogNoiseGate.categoryName(cs.category));
        }

        sb.append(" phase=").append(LogNoiseGate.phaseName(cs.phase));

        // Only two pairs get fixed subsystem labels. Category 7 with subsystem 6 keeps its special
        // headline but still takes its subsystem label from subsystemName.
        if (cs.subsystem == 6
                && cs.category == 1) {
            sb.append(" subsystem=resources");
        } else if (cs.subsystem == 7
                && cs.category == 6) {
            sb.append(" subsystem=worldgen");
        } else {
            sb.append(" subsystem=").append(LogNoiseGate.subsystemName(cs.subsystem));
        }

        sb.append(" seen=").append(cs.windowSeen.get());
        sb.append(" allowed=").append(cs.windowAllowed.get());
        sb.append(" suppressed=").append(cs.windowSuppressed.get());

        // Variant, cascade and repeated-state counts appear only when positive. The seen, allowed
        // and suppressed counts above are always written, even when they are zero.
        int vars = cs.variantCount.get();
        if (vars > 0) sb.append(" variants=").append(vars);

        int casc = cs.cascadeCount.get();
        if (casc > 0) sb.append(" cascades=").append(casc);

        int rep = cs.repeatedStateCount.get();
        if (rep > 0) sb.append(" repeatedState=").append(rep);

        if (cs.shortCause != null && !cs.shortCause.isEmpty()) {
            sb.append(" cause=\"").append(cs.shortCause).append('"');
        }
        if (cs.highValueConfirmed) sb.append(" highValue=true");

        String out = sb.toString();
        // A plain cut at 320 characters, so a long cause can lose its closing quote or later
        // fields such as highValue.
        return out.length() <= 320 ? out : out.substring(0, 320);
    }

    /**
     * Processes one dequeued causal state. Categories 0 and 9 clear both flags and drop out. A
     * state that was never requested is left as is. A state below the threshold loses its request,
     * so it stays quiet until something requests it again. A state held back only by the cooldown
     * or the text checks in shouldEmitCausalSummary keeps summaryRequested set but is not put back
     * in the queue, so it waits for the next requestCausalSummary.
     */
    static void tryEmitCausalSummary(LogNoiseGate.CausalState cs, long now) {
        if (cs == null) return;

        if (cs.category == 9 || cs.category == 0) {
            cs.summaryRequested = false;
            cs.summaryEnqueued.set(false);
            return;
        }
        if (!cs.summaryRequested) return;

        if (cs.windowSuppressed.get() < LogNoiseGate.adaptiveSummaryThreshold(cs, now)) {
            cs.summaryRequested = false;
            cs.summaryEnqueued.set(false);
            return;
        }
        // shouldEmitCausalSummary checks the threshold again. The early check above exists so that
        // a state below the threshold has its request cleared rather than left pending.
        if (!LogNoiseGate.shouldEmitCausalSummary(cs, now)) return;

        String text = LogNoiseGate.buildCausalSummary(cs);
        if (!text.isEmpty()) {
            // Any Throwable from the logger is swallowed, so the bookkeeping below still runs and
            // the state cannot be retried in a loop.
            try { LogNoiseGate.L.warn(text); } catch (Throwable ignored) {}
        }

        // Records the text and the time, clears both flags and bumps summaryStreak. The streak
        // feeds adaptiveSummaryCooldown, so each emission lengthens the next wait by
        // SUMMARY_COOLDOWN_NS/2 up to the 6x cap.
        cs.shortSummary = text;
        cs.lastSummaryNs = now;
        cs.summaryRequested = false;
        cs.summaryEnqueued.set(false);
        cs.summaryStreak++;
    }

    /**
     * Drains at most 16 states under hard self-protection and 64 otherwise, and stops early when
     * the queue is empty. Anything left over waits for the next call.
     */
    static void emitCausalSummaryIfNeeded(long now) {
        int budget = LogNoiseGate.selfProtectHardActive(now) ? 16 : 64;

        for (int i = 0; i < budget; i++) {
            LogNoiseGate.CausalState cs = LogNoiseGate.CAUSAL_SUMMARY_QUEUE.poll();
            if (cs == null) return;
            // summaryEnqueued is cleared before the attempt, so a requestCausalSummary that
            // arrives during or after the attempt can queue the state again.
            cs.summaryEnqueued.set(false);
            LogNoiseGate.tryEmitCausalSummary(cs, now);
        }
    }

    /**
     * Asks for a state summary and a report. A null state only requests the report. A per-state
     * 4-second gate drops repeated requests entirely, without even calling requestReport.
     * Otherwise the state goes onto STATE_SUMMARY_QUEUE once while summaryQueued is set.
     */
    static void requestSummarySoon(LogNoiseGate.SigState st, long now) {
        if (st == null) {
            LogNoiseGate.requestReport();
            return;
        }

        long last = st.lastSummaryRequestNs;
        if (last != 0L && (now - last) < TimeUnit.SECONDS.toNanos(4)) return;
        // The request time is stamped before the queue check, so the 4-second gate applies even
        // when the state is already queued.
        st.lastSummaryRequestNs = now;

        if (st.summaryQueued.compareAndSet(false, true)) {
            LogNoiseGate.STATE_SUMMARY_QUEUE.offer(st);
        }
        LogNoiseGate.requestReport();
    }

    /**
     * Decides whether a state counts as summary-dominant. The rules are tried in order, and the
     * first rule that matches sets the flag, refreshes summaryDominantSinceNs and returns.
     * summaryCycles rises only on a false-to-true change, so it counts entries into dominance
     * rather than refreshes. Several families are dominant unconditionally, while others need
     * window activity. Some keys appear in more than one rule, so only the earliest matching rule
     * decides for them.
     */
    static void updateSummaryDominance(LogNoiseGate.SigState st, long now) {
        if (st == null) return;

        long lastSeen = st.lastSeenNs.get();
        // A state that was never seen, or not seen for over 6 seconds, loses dominance at once
        // with no hold period, unlike the quiet-state path near the end.
        if (lastSeen == 0L || (now - lastSeen) > TimeUnit.SECONDS.toNanos(6)) {
            // Inactive state loses its summary dominance
            st.summaryDominant = false;
            st.summaryDominantSinceNs = 0L;
            return;
        }

        int suppressed = st.windowSuppressed.get();

        // The adaptive family state is read once and used again in the priority rules further
        // down. It may be null, in which case those rules are skipped.
        LogNoiseGate.AdaptiveFamilyState af = LogNoiseGate.adaptiveFamilyState(st.familyKey);
        // A family that was ever dominant, or peaked at a priority of 0.55 or more, stays dominant
        // while it is active, whatever its current counters.
        if (af != null && (af.everDominant || af.maxObservedPriority >= 0.55d)) {
            if (!st.summaryDominant) {
                st.summaryDominant = true;
                st.summaryCycles++;
            }
            st.summaryDominantSinceNs = now;
            return;
        }

        if (LogNoiseGate.protectedAggressiveFamily(st.familyKey)) {
            if (!st.summaryDominant) {
                st.summaryDominant = true;
                st.summaryCycles++;
            }
            st.summaryDominantSinceNs = now;
            return;
        }

        if ("compat_repeat".equals(st.familyKey)
                || "u:compat_registration_repeat".equals(st.familyKey)
                || "class_missing".equals(st.familyKey)
                || "u:class_missing_load_error".equals(st.familyKey)
                || "mixin_target_missing".equals(st.familyKey)
                || "refmap_missing".equals(st.familyKey)) {
            if (!st.summaryDominant) {
                st.summaryDominant = true;
                st.summaryCycles++;
            }
            st.summaryDominantSinceNs = now;
            return;
        }

        // For these asset families a single sighting is enough: windowSeen of 1 or more alone
        // satisfies the condition.
        if ("texture_load_missing".equals(st.familyKey)
                || "model_load_error".equals(st.familyKey)
                || "resource_parse_error".equals(st.familyKey)
                || "texture_issue".equals(st.familyKey)) {
            if (st.windowSeen.get() >= 1
                    || suppressed >= 1
                    || st.pathVariantHits.get() >= 1
                    || st.universalBurstHits.get() >= 1
                    || st.normalizedUnique.get() >= 1) {
                if (!st.summaryDominant) {
                    st.summaryDominant = true;
                    st.summaryCycles++;
                }
                st.summaryDominantSinceNs = now;
                return;
            }
        }

        if (LogNoiseGate.highImpactResourceFamily(st.familyKey)) {
            if (st.windowSeen.get() >= 1
                    || suppressed >= 1
                    || st.pathVariantHits.get() >= 1
                    || st.universalBurstHits.get() >= 1
                    || st.normalizedUnique.get() >= 1) {
                if (!st.summaryDominant) {
                    st.summaryDominant = true;
                    st.summaryCycles++;
                }
                st.summaryDominantSinceNs = now;
                return;
            }
        }

        // Families that prefer the universal summary need at least 2 on one of the listed
        // counters, not just one sighting.
        if (LogNoiseGate.universalSummaryPreferred(st)) {
            if (st.positionVariantHits.get() >= 2
                    || st.workerRepeatHits.get() >= 2
                    || st.pathVariantHits.get() >= 2
                    || st.initOrderHits.get() >= 2
                    || st.universalBurstHits.get() >= 2
                    || suppressed >= 2) {
                if (!st.summaryDominant) {
                    st.summaryDominant = true;
                    st.summaryCycles++;
                }
                st.summaryDominantSinceNs = now;
                return;
            }
        }

        if ("u:raid_entity_removed_cleanup".equals(st.familyKey)
         || "u:mixin_repeat_warning".equals(st.familyKey)
         || "u:holder_replacing_value_repeat".equals(st.familyKey)
         || "u:entity_missing_attributes_repeat".equals(st.familyKey)
         || "u:unknown_attribute_repeat".equals(st.familyKey)
         || "u:embeddium_taint_repeat".equals(st.familyKey)) {
            if (!st.summaryDominant) {
                st.summaryDominant = true;
                st.summaryCycles++;
            }
            st.summaryDominantSinceNs = now;
            return;
        }

        // Only a window sighting or a burst hit counts here; suppressions and path variants do
        // not.
        if ("u:class_missing_load_error".equals(st.familyKey)
         || "u:missing_sound_event_repeat".equals(st.familyKey)) {
            if (st.windowSeen.get() >= 1 || st.universalBurstHits.get() >= 1) {
                if (!st.summaryDominant) {
                    st.summaryDominant = true;
                    st.summaryCycles++;
                }
                st.summaryDominantSinceNs = now;
                return;
            }
        }

        if ("u:raid_entity_removed_cleanup".equals(st.familyKey)
         || "u:chunk_unknown_registry_key_recoverable".equals(st.familyKey)
         || "u:class_missing_load_error".equals(st.familyKey)) {
            if (st.windowSeen.get() >= 1
                    || suppressed >= 1
                    || st.pathVariantHits.get() >= 1
                    || st.universalBurstHits.get() >= 1
                    || st.normalizedUnique.get() >= 1) {
                if (!st.summaryDominant) {
                    st.summaryDominant = true;
                    st.summaryCycles++;
                }
                st.summaryDominantSinceNs = now;
                return;
            }
        }

        if ("u:raid_entity_removed_cleanup".equals(st.familyKey)
         || "u:mixin_repeat_warning".equals(st.familyKey)
         || "u:class_missing_load_error".equals(st.familyKey)
         || "u:holder_replacing_value_repeat".equals(st.familyKey)) {
            if (st.windowSeen.get() >= 1
                    || suppressed >= 1
                    || st.universalBurstHits.get() >= 1) {
                if (!st.summaryDominant) {
                    st.summaryDominant = true;
                    st.summaryCycles++;
                }
                st.summaryDominantSinceNs = now;
                return;
            }
        }

        if ("u:unknown_structure_reference_discarded".equals(st.familyKey)
         || "u:unknown_structure_start".equals(st.familyKey)) {
            if (st.windowSeen.get() >= 1
                    || suppressed >= 1
                    || st.pathVariantHits.get() >= 1
                    || st.universalBurstHits.get() >= 1
                    || st.normalizedUnique.get() >= 1) {
                if (!st.summaryDominant) {
                    st.summaryDominant = true;
                    st.summaryCycles++;
                }
                st.summaryDominantSinceNs = now;
                return;
            }
        }

        if ("u:entity_missing_attributes_repeat".equals(st.familyKey)
         || "u:unknown_attribute_repeat".equals(st.familyKey)) {
            if (st.windowSeen.get() >= 1
                    || suppressed >= 1
                    || st.pathVariantHits.get() >= 1
                    || st.universalBurstHits.get() >= 1
                    || st.normalizedUnique.get() >= 1) {
                if (!st.summaryDominant) {
                    st.summaryDominant = true;
                    st.summaryCycles++;
                }
                st.summaryDominantSinceNs = now;
                return;
            }
        }

        if ("u:renderer_layer_incompatible_repeat".equals(st.familyKey)) {
            if (st.windowSeen.get() >= 1
                    || suppressed >= 1
                    || st.pathVariantHits.get() >= 1
                    || st.universalBurstHits.get() >= 1
                    || st.normalizedUnique.get() >= 1) {
                if (!st.summaryDominant) {
                    st.summaryDominant = true;
                    st.summaryCycles++;
                }
                st.summaryDominantSinceNs = now;
                return;
            }
        }

        if ("u:model_variant_missing".equals(st.familyKey)
                || "u:model_resource_missing".equals(st.familyKey)
                || "u:texture_reference_missing".equals(st.familyKey)
                || "u:texture_atlas_or_asset_missing".equals(st.familyKey)
                || "u:versioncheck_remote_parse_failure".equals(st.familyKey)) {
            if (st.windowSeen.get() >= 1
                    || suppressed >= 1
                    || st.pathVariantHits.get() >= 1
                    || st.universalBurstHits.get() >= 1
                    || st.normalizedUnique.get() >= 1) {
                if (!st.summaryDominant) {
                    st.summaryDominant = true;
                    st.summaryCycles++;
                }
                st.summaryDominantSinceNs = now;
                return;
            }
        }

        // Two adaptive tiers apply. A strong priority (p at least 0.72 with confidence at least
        // 0.35) is enough on its own. A moderate one (p at least 0.58 with confidence at least
        // 0.45) also needs window activity. Example: p=0.65 and c=0.5 with no sightings,
        // suppressions or bursts matches neither tier and falls through.
        if (af != null) {
            double p = af.adaptivePriority;
            double c = af.adaptiveConfidence;

            if (c >= 0.35d && p >= 0.72d) {
                if (!st.summaryDominant) {
                    st.summaryDominant = true;
                    st.summaryCycles++;
                }
                st.summaryDominantSinceNs = now;
                return;
            }

            if (c >= 0.45d && p >= 0.58d && (st.windowSeen.get() >= 1 || suppressed >= 1 || st.universalBurstHits.get() >= 1)) {
                if (!st.summaryDominant) {
                    st.summaryDominant = true;
                    st.summaryCycles++;
                }
                st.summaryDominantSinceNs = now;
                return;
            }
        }

        if ("u:chunk_unknown_registry_key_recoverable".equals(st.familyKey)
         || "u:block_entity_skip_missing_id".equals(st.familyKey)
         || "u:unknown_structure_reference_discarded".equals(st.familyKey)
         || "u:unknown_structure_start".equals(st.familyKey)) {
            if (!st.summaryDominant) {
                st.summaryDominant = true;
                st.summaryCycles++;
            }
            st.summaryDominantSinceNs = now;
            return;
        }

        if ("u:class_missing_load_error".equals(st.familyKey)
         || "u:versioncheck_remote_parse_failure".equals(st.familyKey)
         || "u:model_variant_missing".equals(st.familyKey)
         || "u:model_resource_missing".equals(st.familyKey)
         || "u:texture_reference_missing".equals(st.familyKey)
         || "u:texture_atlas_or_asset_missing".equals(st.familyKey)
         || "u:missing_sound_event_repeat".equals(st.familyKey)) {
            if (st.windowSeen.get() >= 1
                    || suppressed >= 1
                    || st.pathVariantHits.get() >= 1
                    || st.universalBurstHits.get() >= 1
                    || st.normalizedUnique.get() >= 1) {
                if (!st.summaryDominant) {
                    st.summaryDominant = true;
                    st.summaryCycles++;
                }
                st.summaryDominantSinceNs = now;
                return;
            }
        }

        // Listed universal families need a count of at least 2 in one of these counters. A single
        // sighting is not enough here.
        if ("u:versioncheck_remote_parse_failure".equals(st.familyKey)
         || "u:model_variant_missing".equals(st.familyKey)
         || "u:model_resource_missing".equals(st.familyKey)
         || "u:texture_reference_missing".equals(st.familyKey)
         || "u:sound_asset_missing".equals(st.familyKey)
         || "u:sound_event_missing".equals(st.familyKey)
         || "u:dynamic_asset_generation_failure".equals(st.familyKey)
         || "u:chunk_unknown_registry_key_recoverable".equals(st.familyKey)
         || "u:block_entity_skip_missing_id".equals(st.familyKey)
         || "u:class_missing_load_error".equals(st.familyKey)
         || "u:texture_atlas_or_asset_missing".equals(st.familyKey)
         || "u:compat_registration_repeat".equals(st.familyKey)
         || "u:raid_entity_removed_cleanup".equals(st.familyKey)
         || "u:invalid_statistic_unknown_entry".equals(st.familyKey)
         || "u:unrecognized_recipe_removed".equals(st.familyKey)
         || "u:unknown_structure_reference_discarded".equals(st.familyKey)
         || "u:unknown_structure_start".equals(st.familyKey)
         || "u:renderer_layer_incompatible_repeat".equals(st.familyKey)
         || "u:missing_sound_event_repeat".equals(st.familyKey)
         || "u:holder_replacing_value_repeat".equals(st.familyKey)
         || "u:entity_missing_attributes_repeat".equals(st.familyKey)
         || "u:unknown_attribute_repeat".equals(st.familyKey)
         || "u:mixin_repeat_warning".equals(st.familyKey)) {
            if (suppressed >= 2 || st.evolvingClusterHits.get() >= 2 || st.pathVariantHits.get() >= 2 || st.universalBurstHits.get() >= 2 || st.normalizedUnique.get() >= 2) {
                if (!st.summaryDominant) {
                    st.summaryDominant = true;
                    st.summaryCycles++;
                }
                st.summaryDominantSinceNs = now;
                return;
            }
        }

        if ("u:ingredient_removal_target_missing".equals(st.familyKey)
         || "u:shader_property_map_parse".equals(st.familyKey)) {
            if (suppressed >= 2 || st.positionVariantHits.get() >= 2 || st.pathVariantHits.get() >= 2 || st.universalBurstHits.get() >= 2 || st.evolvingClusterHits.get() >= 2) {
                if (!st.summaryDominant) {
                    st.summaryDominant = true;
                    st.summaryCycles++;
                }
                st.summaryDominantSinceNs = now;
                return;
            }
        }

        // Init-order families qualify on 2 suppressions or 3 loot-order hits.
        if ("block_entity_loot_order_error".equals(st.familyKey)) {
            if (suppressed >= 2 || st.lootOrderHits.get() >= 3) {
                if (!st.summaryDominant) {
                    st.summaryDominant = true;
                    st.summaryCycles++;
                }
                st.summaryDominantSinceNs = now;
                return;
            }
        }

        if ("texture_load_missing".equals(st.familyKey)) {
            int textureHits = st.textureFamilyHits.get();
            int evolvingHits = st.evolvingClusterHits.get();
            int normalized = st.normalizedUnique.get();
            if (suppressed >= 2 || textureHits >= 3 || evolvingHits >= 3 || normalized >= 3) {
                if (!st.summaryDominant) {
                    st.summaryDominant = true;
                    st.summaryCycles++;
                }
                st.summaryDominantSinceNs = now;
                return;
            }
        }

        // Category-based fallbacks: each universalCategory (2, 3, 1) is tested on the counters
        // listed for it, and 2 on any of them is enough.
        if (st.universalCategory == 2
                && (st.positionVariantHits.get() >= 2
                || st.initOrderHits.get() >= 2
                || suppressed >= 2)) {
            if (!st.summaryDominant) {
                st.summaryDominant = true;
                st.summaryCycles++;
            }
            st.summaryDominantSinceNs = now;
            return;
        }

        if (st.universalCategory == 3
                && (st.workerRepeatHits.get() >= 2
                || st.positionVariantHits.get() >= 2
                || suppressed >= 2)) {
            if (!st.summaryDominant) {
                st.summaryDominant = true;
                st.summaryCycles++;
            }
            st.summaryDominantSinceNs = now;
            return;
        }

        if (st.universalCategory == 1
                && (st.pathVariantHits.get() >= 2
                || st.universalBurstHits.get() >= 2
                || suppressed >= 2)) {
            if (!st.summaryDominant) {
                st.summaryDominant = true;
                st.summaryCycles++;
            }
            st.summaryDominantSinceNs = now;
            return;
        }

        // Quiet case: every listed counter is under its limit (suppressed under 4, the others
        // under 2). A quiet state is never made dominant here. If it is already dominant, it keeps
        // the flag while its adaptive family was dominant in the last 45 seconds, and otherwise
        // loses it once SUMMARY_DOMINANT_DURATION_NS has passed since the last refresh.
        if (suppressed < 4 && st.evolvingClusterHits.get() < 2 && st.textureFamilyHits.get() < 2
                && st.positionVariantHits.get() < 2 && st.workerRepeatHits.get() < 2
                && st.pathVariantHits.get() < 2 && st.universalBurstHits.get() < 2) {
            if (st.summaryDominant) {
                LogNoiseGate.AdaptiveFamilyState afHold = LogNoiseGate.adaptiveFamilyState(st.familyKey);
                if (afHold != null
                        && (afHold.everDominant || afHold.maxObservedPriority >= 0.60d)
                        && afHold.lastDominantNs != 0L
                        && (now - afHold.lastDominantNs) <= TimeUnit.SECONDS.toNanos(45)) {
                    return;
                }

                long since = st.summaryDominantSinceNs;
                // A since value of 0 means the state has no refresh time to hold on to, so
                // dominance is cleared at once.
                if (since == 0L || (now - since) > LogNoiseGate.SUMMARY_DOMINANT_DURATION_NS) {
                    st.summaryDominant = false;
                    st.summaryDominantSinceNs = 0L;
                }
            }
            return;
        }

        // Reached only when at least one counter exceeded the quiet limits. Example: a family that
        // matches no rule but has 4 suppressions becomes dominant here.
        if (!st.summaryDominant) {
            st.summaryDominant = true;
            st.summaryCycles++;
        }
        st.summaryDominantSinceNs = now;
    }

    static boolean isSummaryDominant(LogNoiseGate.SigState st) {
        return st != null && st.summaryDominant;
    }

    /**
     * A lastSeen of 0 counts as never active. The age test is inclusive, so an age exactly equal
     * to maxAgeNs still counts as recent.
     */
    static boolean stateRecentlyActive(LogNoiseGate.SigState st, long now, long maxAgeNs) {
        if (st == null) return false;
        long lastSeen = st.lastSeenNs.get();
        if (lastSeen == 0L) return false;
        return (now - lastSeen) <= maxAgeNs;
    }

    /**
     * Returns the current window's important-allow count when it is positive. Once the window
     * count has dropped to 0, it still returns 1 if the last important allow was within WINDOW_NS.
     * Otherwise it returns 0.
     */
    static int effectiveRecentImportantSignals(LogNoiseGate.SigState st, long now) {
        if (st == null) return 0;

        int window = st.importantAllowed.get();
        if (window > 0) return window;

        long last = st.lastImportantAllowNs;
        if (last != 0L && (now - last) <= LogNoiseGate.WINDOW_NS) return 1;

        return 0;
    }

    /**
     * Keeps three distinct samples with the newest in A. A sample already held in any slot is
     * ignored without reordering the slots. A new one shifts A to B and B to C, discarding the old
     * C. Null or empty samples are ignored.
     */
    static void rememberSummarySample(LogNoiseGate.SigState st, String sample) {
        if (st == null || sample == null || sample.isEmpty()) return;
        if (sample.equals(st.summarySampleA)
                || sample.equals(st.summarySampleB)
                || sample.equals(st.summarySampleC)) {
            return;
        }

        st.summarySampleC = st.summarySampleB;
        st.summarySampleB = st.summarySampleA;
        st.summarySampleA = sample;
    }

    /**
     * Picks the first non-empty of structural, normalized, family and last raw sample, collapses
     * its whitespace and cuts it to 180 characters. Returns "" when none is set.
     */
    static String bestSummarySample(LogNoiseGate.SigState st) {
        if (st == null) return "";

        String s = st.lastStructuralSampleSeen;
        if (s == null || s.isEmpty()) s = st.normalizedSampleA;
        if (s == null || s.isEmpty()) s = st.familySampleA;
        if (s == null || s.isEmpty()) s = st.lastSampleSeen;
        if (s == null) s = "";

        s = LogNoiseGate.collapseWhitespace(s);
        if (s.length() > 180) s = s.substring(0, 180);
        return s;
    }

    /**
     * Ranks states for the smart summary. Null or unseen states get Integer.MIN_VALUE and sort
     * last. Each counter is weighted and capped on its own; for example suppressions add 6 each up
     * to 5000, reached at 834. Only the first matching tier bonus applies, and cascade-medium is
     * checked before hard-important, so a state that is both gets 1400, not 2500. Example: 100
     * suppressed, 10 allowed, systemic, hard cascade, dominant gives 600+20+900+3000+1200=5720.
     */
    static int summaryPriorityScore(LogNoiseGate.SigState st) {
        if (st == null) return Integer.MIN_VALUE;
        if (st.windowSeen.get() == 0) return Integer.MIN_VALUE;

        int score = 0;
        score += Math.min(5000, st.windowSuppressed.get() * 6);
        score += Math.min(2500, st.windowAllowed.get() * 2);
        score += Math.min(1800, st.windowStructuralUnique.get() * 10);
        score += Math.min(1800, st.windowUnique.get() * 8);
        score += Math.min(1400, st.importantAllowed.get() * 25);
        score += Math.min(1200, st.cascadePassThrough.get() * 30);
        score += Math.min(900, st.budgetPassThrough.get() * 16);
        score += Math.min(900, st.reloadErrorPassThrough.get() * 18);
        score += Math.min(1200, st.cascadeHits * 120);
        // Negative importance scores count as 0; positive ones add 120 each with no cap.
        score += Math.max(0, st.importanceScore) * 120;
        if (st.systemicCandidate) score += 900;

        if (LogNoiseGate.isCascadeHard(st)) score += 3000;
        else if (LogNoiseGate.isCascadeMedium(st)) score += 1400;
        else if (LogNoiseGate.isHardImportant(st)) score += 2500;
        else if (LogNoiseGate.isMediumImportant(st)) score += 900;

        if (LogNoiseGate.isSummaryDominant(st)) score += 1200;

        return score;
    }

    /**
     * Gate for one queued state. It must have been seen within 45 seconds. Hard-important states
     * use their own interval and their own timestamp. Dominant states skip both the interval and
     * the counter checks and only need 4 seconds since their last summary. Example: a plain family
     * with 3 suppressions and 1 unique variant fails the last rule, which needs 4 suppressions or
     * 2 uniques.
     */
    static boolean shouldEmitSummaryForState(LogNoiseGate.SigState st, long now) {
        if (st == null) return false;
        if (!LogNoiseGate.stateRecentlyActive(st, now, TimeUnit.SECONDS.toNanos(45))) return false;

        long minInterval = LogNoiseGate.isHardImportant(st)
                ? LogNoiseGate.SUMMARY_IMPORTANT_MIN_INTERVAL_NS
                : LogNoiseGate.SUMMARY_MIN_INTERVAL_NS;

        long last = LogNoiseGate.isHardImportant(st) ? st.lastImportantSummaryNs : st.lastSummaryEmitNs;

        if (LogNoiseGate.isSummaryDominant(st)) {
            return last == 0L || (now - last) >= TimeUnit.SECONDS.toNanos(4);
        }

        if (last != 0L && (now - last) < minInterval) return false;

        long suppressed = st.windowSuppressed.get();
        long allowed = st.windowAllowed.get();
        int importantSignals = LogNoiseGate.effectiveRecentImportantSignals(st, now);
        int reloadSignals = LogNoiseGate.effectiveRecentReloadSignals(st, now);
        int normalizedWindow = st.windowStructuralUnique.get() + st.windowUnique.get();

        // Reload-error families are judged by reload signals only while a reload phase or
        // transition window is active. Outside one they fall through to the normal rules.
        if (LogNoiseGate.isReloadErrorFamily(st.familyKey)
                && (EvriNorRuntimeContext.isReloadPhase() || EvriNorRuntimeContext.inTransitionWindow(now))) {
            return suppressed >= 2L || allowed >= 1L || reloadSignals >= 1;
        }

        if (LogNoiseGate.isHardImportant(st)) {
            return suppressed >= 1L || allowed >= 1L || importantSignals >= 1;
        }

        if (LogNoiseGate.isMediumImportant(st)) {
            return suppressed >= 2L || importantSignals >= 1 || normalizedWindow >= 2;
        }

        return suppressed >= 4L || st.windowStructuralUnique.get() >= 2 || st.windowUnique.get() >= 2;
    }

    /**
     * Rounds a count up to the next 2^k-1 boundary. Non-positive counts give 0, and anything above
     * 255 gives 511. Example: 5 gives 7, 16 gives 31, 1000 gives 511. The signature therefore
     * changes only when a count crosses one of these steps, not on every increment.
     */
    static long summaryCountBucket(long v) {
        if (v <= 0L) return 0L;
        if (v == 1L) return 1L;
        if (v <= 3L) return 3L;
        if (v <= 7L) return 7L;
        if (v <= 15L) return 15L;
        if (v <= 31L) return 31L;
        if (v <= 63L) return 63L;
        if (v <= 127L) return 127L;
        if (v <= 255L) return 255L;
        return 511L;
    }

    /**
     * Builds a text shape from family, logger, category, the dominance bit, bucketed counters and
     * the best sample cut to 180 characters, then hashes it with fnv1a64 and mix64. Null family or
     * logger count as empty. The thread-local builder is reset before use, so earlier contents
     * from the same thread cannot leak into the shape.
     */
    static long computeSummarySignature(LogNoiseGate.SigState st) {
        if (st == null) return 0L;

        String family = st.familyKey == null ? "" : st.familyKey;
        String logger = st.srcLogger == null ? "" : st.srcLogger;
        String sample = LogNoiseGate.bestSummarySample(st);

        StringBuilder sb = LogNoiseGate.TL_SHAPE.get();
        sb.setLength(0);
        sb.append(family).append('|');
        sb.append(logger).append('|');
        sb.append(st.universalCategory).append('|');
        sb.append(LogNoiseGate.isSummaryDominant(st) ? 1 : 0).append('|');

        sb.append(LogNoiseGate.summaryCountBucket(st.windowSuppressed.get())).append('|');
        sb.append(LogNoiseGate.summaryCountBucket(st.windowAllowed.get())).append('|');
        sb.append(LogNoiseGate.summaryCountBucket(st.windowStructuralUnique.get())).append('|');
        sb.append(LogNoiseGate.summaryCountBucket(st.windowUnique.get())).append('|');
        sb.append(LogNoiseGate.summaryCountBucket(st.importantAllowed.get())).append('|');
        sb.append(LogNoiseGate.summaryCountBucket(st.cascadePassThrough.get())).append('|');
        sb.append(LogNoiseGate.summaryCountBucket(st.budgetPassThrough.get())).append('|');
        sb.append(LogNoiseGate.summaryCountBucket(st.reloadErrorPassThrough.get())).append('|');
        sb.append(LogNoiseGate.summaryCountBucket(st.cascadeHits)).append('|');
        sb.append(LogNoiseGate.summaryCountBucket(st.lootOrderHits.get())).append('|');

        sb.append(LogNoiseGate.safeShort(sample, 180));

        return LogNoiseGate.mix64(LogNoiseGate.fnv1a64(sb.toString()));
    }

    /**
     * A summary counts as a duplicate when the signature equals the stored non-zero one and the
     * later of the two emit timestamps is within SUMMARY_DUPLICATE_SUPPRESS_NS. Because 0 means
     * "no stored signature", a signature that hashes to 0 is never suppressed.
     */
    static boolean duplicateSummarySuppressed(LogNoiseGate.SigState st, long now, long sig) {
        if (st == null) return false;

        long lastSig = st.lastSummarySignature;
        long lastNs = Math.max(st.lastSummaryEmitNs, st.lastImportantSummaryNs);

        return lastSig != 0L
                && lastSig == sig
                && lastNs != 0L
                && (now - lastNs) < LogNoiseGate.SUMMARY_DUPLICATE_SUPPRESS_NS;
    }

    /**
     * Copies the counters into a bucket at collection time, so sorting, totals and formatting all
     * use one set of numbers while the live atomics keep changing. st must not be null, because
     * its fields are read directly. Family is cut to 80 characters and logger to 100.
     */
    static SummaryBucket toSummaryBucket(long key, LogNoiseGate.SigState st) {
        SummaryBucket b = new SummaryBucket();
        b.key = key;
        b.st = st;
        b.score = LogNoiseGate.summaryPriorityScore(st);

        b.suppressed = st.windowSuppressed.get();
        b.allowed = st.windowAllowed.get();
        b.unique = st.windowUnique.get();
        b.structuralUnique = st.windowStructuralUnique.get();
        b.familyUnique = st.familyUnique.get();
        b.normalizedUnique = st.normalizedUnique.get();

        b.importantAllowed = st.importantAllowed.get();
        b.cascadePass = st.cascadePassThrough.get();
        b.budgetPass = st.budgetPassThrough.get();
        b.reloadPass = st.reloadErrorPassThrough.get();
        b.cascadeHits = st.cascadeHits;
        b.selfProtectionSkips = st.selfProtectionSkips;
        b.systemicCandidate = st.systemicCandidate;

        b.family = st.familyKey == null ? "" : LogNoiseGate.safeShort(st.familyKey, 80);
        b.logger = st.srcLogger == null ? "" : LogNoiseGate.safeShort(st.srcLogger, 100);
        b.sample = LogNoiseGate.bestSummarySample(st);

        return b;
    }

    /**
     * Formats one bucket. It writes a single tier tag (first match, in the same order as the score
     * bonuses, with reload-error added before noise), then an optional [summary] tag, then a fixed
     * label for known families. Keys starting with "e:" go through emergentFamilyLabel. Any other
     * key falls back to the raw family, then the logger, then "log-family". b.family and b.logger
     * are never null because toSummaryBucket replaces null with "".
     */
    static String formatSummaryLine(SummaryBucket b) {
        StringBuilder sb = new StringBuilder(384);

        if (b.st != null && LogNoiseGate.isCascadeHard(b.st)) sb.append("[systemic] ");
        else if (b.st != null && LogNoiseGate.isCascadeMedium(b.st)) sb.append("[cascade] ");
        else if (b.st != null && LogNoiseGate.isHardImportant(b.st)) sb.append("[important] ");
        else if (b.st != null && LogNoiseGate.isMediumImportant(b.st)) sb.append("[relevant] ");
        else if (b.st != null && LogNoiseGate.isReloadErrorFamily(b.st.familyKey)) sb.append("[reload-error] ");
        else sb.append("[noise] ");

        if (b.st != null && LogNoiseGate.isSummaryDominant(b.st)) sb.append("[summary] ");

        if ("u:registry_realization_repeat".equals(b.family)) sb.append("registry realization mismatch");
        else if ("u:versioncheck_remote_parse_failure".equals(b.family)) sb.append("version-check remote parse failure");
        else if ("u:model_variant_missing".equals(b.family)) sb.append("model variant missing");
        else if ("u:model_resource_missing".equals(b.family)) sb.append("model resource missing");
        else if ("u:texture_reference_missing".equals(b.family)) sb.append("texture reference missing");
        else if ("u:sound_asset_missing".equals(b.family)) sb.append("sound asset missing");
        else if ("u:sound_event_missing".equals(b.family)) sb.append("sound event missing");
        else if ("u:dynamic_asset_generation_failure".equals(b.family)) sb.append("dynamic asset generation failure");
        else if ("u:chunk_unknown_registry_key_recoverable".equals(b.family)) sb.append("chunk load unknown registry key using default");
        else if ("u:block_entity_skip_missing_id".equals(b.family)) sb.append("block entity skipped missing id");
        else if ("u:class_missing_load_error".equals(b.family)) sb.append("class missing load error");
        else if ("u:texture_atlas_or_asset_missing".equals(b.family)) sb.append("texture atlas or asset missing");
        else if ("u:compat_registration_repeat".equals(b.family)) sb.append("compat registration repeat");
        else if ("compat_repeat".equals(b.family)) sb.append("compat registration repeat");
        else if ("class_missing".equals(b.family)) sb.append("class missing load error");
        else if ("mixin_target_missing".equals(b.family)) sb.append("mixin target missing");
        else if ("refmap_missing".equals(b.family)) sb.append("refmap missing");
        else if ("u:raid_entity_removed_cleanup".equals(b.family)) sb.append("raid entity removed cleanup");
        else if ("u:invalid_statistic_unknown_entry".equals(b.family)) sb.append("invalid statistic unknown entry");
        else if ("u:unrecognized_recipe_removed".equals(b.family)) sb.append("unrecognized recipe removed");
        else if ("u:unknown_structure_reference_discarded".equals(b.family)) sb.append("unknown structure reference discarded");
        else if ("u:unknown_structure_start".equals(b.family)) sb.append("unknown structure start");
        else if ("u:renderer_layer_incompatible_repeat".equals(b.family)) sb.append("renderer layer incompatible repeat");
        else if ("u:missing_sound_event_repeat".equals(b.family)) sb.append("missing sound for event repeat");
        else if ("u:holder_replacing_value_repeat".equals(b.family)) sb.append("holder replacing value repeat");
        else if ("u:entity_missing_attributes_repeat".equals(b.family)) sb.append("entity missing attributes repeat");
        else if ("u:unknown_attribute_repeat".equals(b.family)) sb.append("unknown attribute repeat");
        else if ("u:embeddium_taint_repeat".equals(b.family)) sb.append("embeddium taint repeat");
        else if ("u:mixin_repeat_warning".equals(b.family)) sb.append("mixin repeat warning");
        else if ("u:ingredient_removal_target_missing".equals(b.family)) sb.append("ingredient removal target missing");
        else if ("u:shader_property_map_parse".equals(b.family)) sb.append("shader property-map parse mismatch");
        else if ("block_entity_loot_order_error".equals(b.family)) sb.append("block entity init-order warning");
        else if ("texture_load_missing".equals(b.family)) sb.append("texture atlas or asset missing");
        else if ("texture_signature_missing".equals(b.family)) sb.append("texture signature missing");
        else if ("model_load_error".equals(b.family)) sb.append("model resource missing");
        else if ("recipe_parse_error".equals(b.family)) sb.append("recipe parse error");
        else if ("resource_parse_error".equals(b.family)) sb.append("resource parse error");
        else if ("tag_missing_refs".equals(b.family)) sb.append("tag missing references");
        else if ("generic_repetitive_info".equals(b.family)) sb.append("generic repetitive info");
        else if (b.family.startsWith("e:")) sb.append(LogNoiseGate.emergentFamilyLabel(b.family));
        else if (!b.family.isEmpty()) sb.append(b.family);
        else if (!b.logger.isEmpty()) sb.append(b.logger);
        else sb.append("log-family");

        // sup is always written, even when 0. Every later field appears only when positive.
        sb.append(" sup=").append(b.suppressed);
        if (b.allowed > 0L) sb.append(" pass=").append(b.allowed);
        if (b.reloadPass > 0L) sb.append(" reloadPass=").append(b.reloadPass);
        if (b.structuralUnique > 0L) sb.append(" struct=").append(b.structuralUnique);
        if (b.normalizedUnique > 0L) sb.append(" norm=").append(b.normalizedUnique);

        if (b.importantAllowed > 0L) sb.append(" important=").append(b.importantAllowed);
        if (b.cascadePass > 0L) sb.append(" cascadePass=").append(b.cascadePass);
        if (b.cascadeHits > 0) sb.append(" cascadeHits=").append(b.cascadeHits);
        if (b.budgetPass > 0L) sb.append(" budgetPass=").append(b.budgetPass);
        if (b.selfProtectionSkips > 0) sb.append(" selfProtectSkips=").append(b.selfProtectionSkips);

        if (!b.sample.isEmpty()) sb.append(" sample=\"").append(b.sample).append('"');

        return sb.toString();
    }

    /**
     * Drains STATE_SUMMARY_QUEUE into at most six ranked lines. Nothing runs when STATES is empty,
     * or under extreme self-protection unless a systemic failure is active. Up to 12 or 48 states
     * are polled, and filtered states are simply skipped. The 1.2 ms guard compares
     * System.nanoTime() with now, so now must come from that clock.
     */
    static void emitSmartSummaryIfNeeded(long now) {
        if (LogNoiseGate.STATES.isEmpty()) return;
        if (LogNoiseGate.selfProtectExtremeActive(now) && !LogNoiseGate.globalSystemicFailureActive(now)) return;

        ArrayList<SummaryBucket> buckets = new ArrayList<>();
        boolean didWork = false;

        try {
            int budget = LogNoiseGate.selfProtectHardActive(now)
                    ? 12
                    : 48;

            for (int i = 0; i < budget; i++) {
                LogNoiseGate.SigState st = LogNoiseGate.STATE_SUMMARY_QUEUE.poll();
                if (st == null) break;

                didWork = true;
                // The queued flag is cleared on poll, before any filter. A state skipped below, or
                // dropped when the time guard trips, is therefore not re-queued until another
                // requestSummarySoon call.
                st.summaryQueued.set(false);

                if ((System.nanoTime() - now) > 1_200_000L) break;
                if (!LogNoiseGate.stateRecentlyActive(st, now, TimeUnit.SECONDS.toNanos(45))) continue;
                if (!LogNoiseGate.shouldEmitSummaryForState(st, now)) continue;

                long sig = LogNoiseGate.computeSummarySignature(st);
                if (LogNoiseGate.duplicateSummarySuppressed(st, now, sig)) continue;

                // Under hard self-protection collection stops at 10 buckets; otherwise it stops at
                // 24. Either way only the top 6 are printed.
                if (LogNoiseGate.selfProtectHardActive(now) && buckets.size() >= 10) break;

                buckets.add(LogNoiseGate.toSummaryBucket(st.persistedKey, st));
                if (buckets.size() >= 24) break;
            }
        } catch (Throwable t) {
            EvriNorRuntimeContext.logSuppressed("summary_scan_fail", t);
            return;
        }

        if (didWork) LogNoiseGate.recordSelfProtectCost(null, now, false, true, false);

        // With nothing worth printing, the report is still marked done. Otherwise REPORT_REQUESTED
        // would stay set and the next call would rescan at once.
        if (buckets.isEmpty()) {
            LogNoiseGate.LAST_REPORT_NS.set(now);
            LogNoiseGate.REPORT_REQUESTED.set(false);
            return;
        }

        // Sorts by score, highest first. Integer.compare keeps the MIN_VALUE scores from
        // overflowing the way a subtraction would.
        buckets.sort((a, b) -> Integer.compare(b.score, a.score));

        int maxLines = 6;
        // Clearing the subList view trims the backing list in place to the top 6.
        if (buckets.size() > maxLines) buckets.subList(maxLines, buckets.size()).clear();

        StringBuilder sb = new StringBuilder(1024);
        sb.append("[Logs Fixer] Summary ");
        sb.append("families=").append(buckets.size());

        if (LogNoiseGate.globalSystemicFailureActive(now)) {
            sb.append(" systemic=true");
            sb.append(" activeFamilies=").append(LogNoiseGate.GLOBAL_SYSTEMIC_ACTIVE_FAMILIES.get());
            sb.append(" systemicScore=").append(LogNoiseGate.GLOBAL_SYSTEMIC_SCORE.get());
        }
        if (LogNoiseGate.selfProtectSoftActive(now)) {
            sb.append(" selfProtect=true");
            sb.append(" selfProtectScore=").append(LogNoiseGate.SELFPROTECT_SCORE.get());
            sb.append(" budgetBypass=").append(LogNoiseGate.SELFPROTECT_BYPASSES.get());
            sb.append(" budgetDrops=").append(LogNoiseGate.SELFPROTECT_DROPS.get());
        }

        // The totals cover only the kept buckets, not every state that was dropped or trimmed.
        long totalSuppressed = 0L;
        long totalAllowed = 0L;
        long totalImportant = 0L;
        for (SummaryBucket b : buckets) {
            totalSuppressed += b.suppressed;
            totalAllowed += b.allowed;
            totalImportant += b.importantAllowed;
        }

        sb.append(" suppressed=").append(totalSuppressed);
        if (totalAllowed > 0L) sb.append(" passed=").append(totalAllowed);
        if (totalImportant > 0L) sb.append(" important=").append(totalImportant);

        for (SummaryBucket b : buckets) sb.append('\n').append(" - ").append(LogNoiseGate.formatSummaryLine(b));

        if (LogNoiseGate.selfProtectExtremeActive(now) && !LogNoiseGate.globalSystemicFailureActive(now)) {
            sb.append('\n').append(" - ").append("[selfprotect] summary condensed=true");
        }

        EvriNorRuntimeContext.LOGGER.warn(sb.toString());

        // After logging, the live state is marked. The signature and sample are recomputed from
        // current counters, so they reflect any change since the scan. The stored signature and
        // emit time feed duplicateSummarySuppressed and shouldEmitSummaryForState on later calls,
        // and the important timestamp is stamped only for hard-important states.
        try {
            for (SummaryBucket b : buckets) {
                LogNoiseGate.SigState st = b.st;
                if (st == null) continue;

                String sample = LogNoiseGate.bestSummarySample(st);
                long sig = LogNoiseGate.computeSummarySignature(st);

                st.lastSummarySignature = sig;
                st.lastSummaryEmitNs = now;
                if (LogNoiseGate.isHardImportant(st)) st.lastImportantSummaryNs = now;

                st.summaryEmits++;
                st.summaryEmitted.incrementAndGet();
                st.lifetimeSummaryEmitted.incrementAndGet();
                st.persistSummaryEmittedDelta.incrementAndGet();

                LogNoiseGate.rememberSummarySample(st, sample);
                LogNoiseGate.queuePersist(st);
            }
        } catch (Throwable t) {
            // A failure while marking is logged, but the report flags below are still reset,
            // because the summary has already been printed.
            EvriNorRuntimeContext.logSuppressed("summary_mark_fail", t);
        }

        LogNoiseGate.LAST_REPORT_NS.set(now);
        LogNoiseGate.REPORT_REQUESTED.set(false);
    }

    /**
     * True only when shouldPreferUniversalOverHint agrees and universalCategory is one of 1
     * through 9. Example: category 0 or 10 returns false.
     */
    static boolean universalSummaryPreferred(LogNoiseGate.SigState st) {
        if (st == null) return false;
        if (!LogNoiseGate.shouldPreferUniversalOverHint(st)) return false;

        int cat = st.universalCategory;
        return cat == 2
                || cat == 3
                || cat == 1
                || cat == 5
                || cat == 6
                || cat == 7
                || cat == 8
                || cat == 4
                || cat == 9;
    }

    /**
     * Joins up to three family samples, each cut to 100 characters, with " || ", and caps the
     * result at 340. Unlike structuralSamplesSummary it does not skip repeated samples. It uses
     * TL_SAMPLE, not TL_REPORT_SB, which summaryLineForState is still holding when it calls this.
     */
    static String familySamplesSummary(LogNoiseGate.SigState st) {
        if (st == null) return "";

        String a = st.familySampleA;
        String b = st.familySampleB;
        String c = st.familySampleC;

        StringBuilder sb = LogNoiseGate.TL_SAMPLE.get();
        sb.setLength(0);

        if (a != null && !a.isEmpty()) sb.append(LogNoiseGate.safeShort(a, 100));
        if (b != null && !b.isEmpty()) {
            if (sb.length() > 0) sb.append(" || ");
            sb.append(LogNoiseGate.safeShort(b, 100));
        }
        if (c != null && !c.isEmpty()) {
            if (sb.length() > 0) sb.append(" || ");
            sb.append(LogNoiseGate.safeShort(c, 100));
        }
        return LogNoiseGate.safeShort(sb.toString(), 340);
    }

    /**
     * Joins up to three structural samples, skipping any that equal an earlier one. count only
     * decides whether a separator is needed. The samples are not cut one by one; only the joined
     * text is capped, at 420.
     */
    static String structuralSamplesSummary(LogNoiseGate.SigState st) {
        if (st == null) return "";

        String a = st.structuralSampleA;
        String b = st.structuralSampleB;
        String c = st.structuralSampleC;

        StringBuilder sb = LogNoiseGate.TL_SAMPLE.get();
        sb.setLength(0);

        int count = 0;
        if (a != null && !a.isEmpty()) {
            sb.append(a);
            count++;
        }
        if (b != null && !b.isEmpty() && !b.equals(a)) {
            if (count > 0) sb.append(" || ");
            sb.append(b);
            count++;
        }
        if (c != null && !c.isEmpty() && !c.equals(a) && !c.equals(b)) {
            if (count > 0) sb.append(" || ");
            sb.append(c);
            count++;
        }

        return LogNoiseGate.safeShort(sb.toString(), 420);
    }

    /**
     * Builds one report line. Level comes from levelBucket: 3 or more is ERROR, 2 WARN, 1 INFO,
     * and anything else, including negatives, is "?". Logger, family and signature label appear
     * only when set. Window counts are always written. The sample falls back from the joined
     * family samples to the canonical sample, then to the last raw one. The whole line is capped
     * at 760.
     */
    static String summaryLineForState(LogNoiseGate.SigState st) {
        if (st == null) return "";

        StringBuilder sb = LogNoiseGate.TL_REPORT_SB.get();
        sb.setLength(0);

        String level;
        if (st.levelBucket >= 3) level = "ERROR";
        else if (st.levelBucket == 2) level = "WARN";
        else if (st.levelBucket == 1) level = "INFO";
        else level = "?";

        sb.append(level);

        if (st.srcLogger != null && !st.srcLogger.isEmpty()) {
            sb.append(" logger=");
            sb.append(LogNoiseGate.safeShort(st.srcLogger, 80));
        }

        if (st.familyKey != null && !st.familyKey.isEmpty()) {
            sb.append(" family=");
            sb.append(LogNoiseGate.safeShort(st.familyKey, 48));
        }

        if (st.signatureLabel != null && !st.signatureLabel.isEmpty()) {
            sb.append(" sig=");
            sb.append(LogNoiseGate.safeShort(st.signatureLabel, 140));
        }

        int supp = st.windowSuppressed.get();
        int allow = st.windowAllowed.get();
        int uniq = st.windowUnique.get();
        int structural = st.windowStructuralUnique.get();
        int causal = st.windowCausalUnique.get();
        int famUniq = st.familyUnique.get();

        sb.append(" suppressed=").append(supp);
        sb.append(" allowed=").append(allow);
        sb.append(" variants=").append(uniq);
        sb.append(" structural=").append(structural);
        sb.append(" causal=").append(causal);
        sb.append(" familyUnique=").append(famUniq);

        String familySamples = LogNoiseGate.familySamplesSummary(st);
        if (!familySamples.isEmpty()) {
            sb.append(" samples=").append(familySamples);
        } else if (st.lastCanonicalSampleSeen != null && !st.lastCanonicalSampleSeen.isEmpty()) {
            sb.append(" sample=").append(LogNoiseGate.safeShort(st.lastCanonicalSampleSeen, 180));
        } else if (st.lastSampleSeen != null && !st.lastSampleSeen.isEmpty()) {
            sb.append(" sample=").append(LogNoiseGate.safeShort(st.lastSampleSeen, 180));
        }

        long lifeSupp = st.lifetimeSuppressed.get();
        long lifeStructural = st.lifetimeStructuralUnique.get();
        long lifeCausal = st.lifetimeCausalUnique.get();
        long lifeFamily = st.lifetimeFamilyUnique.get();
        // The four lifetime counts are written together whenever any one of them is positive, so
        // zeros can appear next to a non-zero count.
        if (lifeSupp > 0L || lifeStructural > 0L || lifeCausal > 0L || lifeFamily > 0L) {
            sb.append(" lifeSupp=").append(lifeSupp);
            sb.append(" lifeStructural=").append(lifeStructural);
            sb.append(" lifeCausal=").append(lifeCausal);
            sb.append(" lifeFamily=").append(lifeFamily);
        }

        int noveltyPasses = st.noveltyPasses.get();
        if (noveltyPasses > 0) sb.append(" noveltyPasses=").append(noveltyPasses);
        int familyPasses = st.familyNoveltyPasses.get();
        if (familyPasses > 0) sb.append(" familyPasses=").append(familyPasses);

        return LogNoiseGate.safeShort(sb.toString(), 760);
    }

    /**
     * Scores a state for the row report from weighted window counts plus 100 per level bucket. A
     * recency bonus of 120, 60 or 25 applies for ages up to 2, 5 or 10 seconds, and global storm
     * or pressure adds a flat amount. Example: 10 suppressed, 2 structural, 3 unique, 1 allowed,
     * level 2, seen 3 seconds ago gives 70+22+15+2+200+60=369.
     */
    static long scoreForReport(LogNoiseGate.SigState st, long now) {
        if (st == null) return Long.MIN_VALUE;

        long score = 0L;
        score += st.windowSuppressed.get() * 7L;
        score += st.windowStructuralUnique.get() * 11L;
        score += st.windowUnique.get() * 5L;
        score += st.windowAllowed.get() * 2L;
        score += st.levelBucket * 100L;

        long ageNs = now - st.lastSeenNs.get();
        if (ageNs <= TimeUnit.SECONDS.toNanos(2)) score += 120L;
        else if (ageNs <= TimeUnit.SECONDS.toNanos(5)) score += 60L;
        else if (ageNs <= TimeUnit.SECONDS.toNanos(10)) score += 25L;

        if (LogNoiseGate.stormSeverity(now) >= 3) score += 90L;
        if (LogNoiseGate.cumulativePressureActive(now)) score += 140L;

        return score;
    }

    /**
     * A row is kept only when the window shows some activity and the state was seen within 3
     * minutes. A lastSeen of 0 disqualifies it.
     */
    static boolean reportRowStillUseful(LogNoiseGate.SigState st, long now) {
        if (st == null) return false;

        int supp = st.windowSuppressed.get();
        int allow = st.windowAllowed.get();
        int uniq = st.windowUnique.get();
        int structural = st.windowStructuralUnique.get();

        if (supp <= 0 && allow <= 0 && uniq <= 0 && structural <= 0) return false;

        long lastSeen = st.lastSeenNs.get();
        if (lastSeen == 0L) return false;

        return (now - lastSeen) <= TimeUnit.MINUTES.toNanos(3);
    }

    /**
     * Keeps a bounded top-N list without sorting it. Rows are added until maxRows is reached.
     * After that the worst entry is found (lowest score, with the older lastSeen losing ties, and
     * a null slot chosen at once) and replaced only by a strictly better row. Example: with
     * maxRows 2 holding scores 50 and 30, a 40 replaces the 30, but a 30 with the same lastSeen
     * does not. rows must not be null.
     */
    static void offerReportRow(ArrayList<ReportRow> rows, ReportRow row, int maxRows) {
        if (row == null || maxRows <= 0) return;

        if (rows.size() < maxRows) {
            rows.add(row);
            return;
        }

        int worst = -1;
        for (int i = 0; i < rows.size(); i++) {
            ReportRow cur = rows.get(i);
            if (cur == null) {
                worst = i;
                break;
            }

            if (worst < 0) {
                worst = i;
                continue;
            }

            ReportRow w = rows.get(worst);
            if (cur.score < w.score || (cur.score == w.score && cur.lastSeenNs < w.lastSeenNs)) {
                worst = i;
            }
        }

        if (worst >= 0) {
            ReportRow cur = rows.get(worst);
            if (cur == null || row.score > cur.score || (row.score == cur.score && row.lastSeenNs > cur.lastSeenNs)) {
                rows.set(worst, row);
            }
        }
    }

    /**
     * Collects the best rows without blocking. A zero stamp from tryReadLock means the lock was
     * not obtained, and an empty list is returned instead of waiting. The value is taken from each
     * entry at once, because a fastutil fastIterator may reuse one entry object. On any failure
     * the partial result is discarded. The lock is released in finally on every path after a
     * successful acquire.
     */
    static List<ReportRow> collectTopReportRows(long now, int maxRows) {
        ArrayList<ReportRow> rows = new ArrayList<>();

        long r = LogNoiseGate.STATES_LOCK.tryReadLock();
        if (r == 0L) return rows;

        try {
            ObjectIterator<Long2ObjectMap.Entry<LogNoiseGate.SigState>> it =
                    LogNoiseGate.STATES.long2ObjectEntrySet().fastIterator();

            while (it.hasNext()) {
                LogNoiseGate.SigState st = it.next().getValue();
                if (!LogNoiseGate.reportRowStillUseful(st, now)) continue;

                ReportRow row = new ReportRow();
                row.st = st;
                row.lastSeenNs = st.lastSeenNs.get();
                row.score = LogNoiseGate.scoreForReport(st, now);

                LogNoiseGate.offerReportRow(rows, row, maxRows);
            }
        } catch (Throwable t) {
            EvriNorRuntimeContext.logSuppressed("logfilter_collect_report_rows_fail", t);
            rows.clear();
        } finally {
            LogNoiseGate.STATES_LOCK.unlockRead(r);
        }

        // Highest score first, and the more recently seen state first when scores tie.
        rows.sort((a, b) -> {
            int cmp = Long.compare(b.score, a.score);
            if (cmp != 0) return cmp;
            return Long.compare(b.lastSeenNs, a.lastSeenNs);
        });

        if (rows.size() > maxRows) return new ArrayList<>(rows.subList(0, maxRows));
        return rows;
    }

    /**
     * Logs one line per collected row, at most maxRows lines. A state is skipped when it was
     * summarised in the last 8 seconds. lastSummaryEmitNs is also stamped by
     * emitSmartSummaryIfNeeded, so either path delays the other. A state is also skipped when it
     * has already been summarised 6 or more times and has been idle over 25 seconds. summaryEmits
     * counts emissions from both paths.
     */
    static void emitSummaryRows(long now, int maxRows) {
        List<ReportRow> rows = LogNoiseGate.collectTopReportRows(now, maxRows);
        if (rows.isEmpty()) return;

        int emitted = 0;
        for (int i = 0; i < rows.size(); i++) {
            ReportRow row = rows.get(i);
            if (row == null || row.st == null) continue;

            LogNoiseGate.SigState st = row.st;

            long lastEmit = st.lastSummaryEmitNs;
            if (lastEmit != 0L && (now - lastEmit) < TimeUnit.SECONDS.toNanos(8)) continue;
            if (st.summaryEmits >= 6 && (now - st.lastSeenNs.get()) > TimeUnit.SECONDS.toNanos(25)) continue;

            String line = LogNoiseGate.summaryLineForState(st);
            // Rows whose line comes back empty are skipped without being stamped, so they do not
            // count toward the limit.
            if (line == null || line.isEmpty()) continue;

            EvriNorRuntimeContext.LOGGER.warn("[EvriNor] summary {}", line);
            st.lastSummaryEmitNs = now;
            st.summaryEmits++;
            emitted++;

            if (emitted >= maxRows) break;
        }
    }

}
