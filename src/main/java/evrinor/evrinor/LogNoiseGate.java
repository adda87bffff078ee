package evrinor.evrinor;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.StampedLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

/**
 * The log gate: one log4j filter that classifies every line, lets the first lines of a kind pass
 * and holds back the repeats, plus the shared state, patterns and rules that SummaryEngine and
 * UniversalClassifier read. Everything is static; time comes from EvriNorRuntimeContext.nowNanos.
 */
final class LogNoiseGate {
    /**
     * Named the same as OWN_LOGGER, so GateFilter leaves every line logged through this logger
     * alone.
     */
    static final Logger L = LogManager.getLogger("EvriNor");
    /**
     * Compared with equals, so only this exact logger name is exempt; a child such as "EvriNor.x"
     * is still gated.
     */
    static final String OWN_LOGGER = "EvriNor";

    /**
     * onTick compares this only on walk ticks, which come at most once per WALK_INTERVAL_NS, so a
     * window lasts at least 10 s and can run a little longer; effectiveRecentReloadSignals also
     * uses it as its look-back.
     */
    static final long WINDOW_NS = TimeUnit.SECONDS.toNanos(10L);
    static final long SUMMARY_COOLDOWN_NS = TimeUnit.SECONDS.toNanos(10L);
    static final long SUMMARY_MIN_INTERVAL_NS = TimeUnit.SECONDS.toNanos(10L);
    static final long SUMMARY_IMPORTANT_MIN_INTERVAL_NS = TimeUnit.SECONDS.toNanos(5L);
    static final long SUMMARY_DUPLICATE_SUPPRESS_NS = TimeUnit.SECONDS.toNanos(30L);
    static final long SUMMARY_DOMINANT_DURATION_NS = TimeUnit.SECONDS.toNanos(15L);
    /**
     * onTick skips the walk, the summaries and the roll check until this long has passed since
     * LAST_WALK_NS.
     */
    static final long WALK_INTERVAL_NS = TimeUnit.SECONDS.toNanos(1L);
    /**
     * At a roll, a state unseen for more than 5 minutes is queued for the history and removed from
     * STATES.
     */
    static final long STATE_IDLE_DROP_NS = TimeUnit.MINUTES.toNanos(5L);
    /**
     * Causal states unseen for more than a minute are dropped at the next roll and are not saved.
     */
    static final long CAUSAL_IDLE_DROP_NS = TimeUnit.MINUTES.toNanos(1L);
    /**
     * walkStates counts an erroring state toward the systemic picture only if stateRecentlyActive
     * accepts it within this age.
     */
    static final long SYSTEMIC_ACTIVE_NS = TimeUnit.SECONDS.toNanos(5L);
    /**
     * Length of one storm counting second; stormObserveEvent resets STORM_SECOND_COUNT when it
     * ends.
     */
    static final long STORM_SECOND_NS = TimeUnit.SECONDS.toNanos(1L);
    /**
     * A storm stays active for 2 s after the last line that reached the storm rate.
     */
    static final long STORM_HOLD_NS = TimeUnit.SECONDS.toNanos(2L);
    /**
     * A storm that has run this long since lastStormStartNs marks cumulative pressure on each
     * further storm-rate line.
     */
    static final long STORM_PRESSURE_AFTER_NS = TimeUnit.SECONDS.toNanos(10L);
    /**
     * cumulativePressureActive holds for 15 s after the last pressure mark.
     */
    static final long PRESSURE_HOLD_NS = TimeUnit.SECONDS.toNanos(15L);

    /**
     * When STATES holds this many, state returns null for a new key and decide lets the line pass
     * unclassified, counting a bypass.
     */
    static final int MAX_STATES = 4096;
    /**
     * Only new causal buckets are refused at this size; existing ones keep updating.
     */
    static final int MAX_CAUSAL_STATES = 4096;
    /**
     * Shared by all five variant kinds in one set per state, and by CausalState.targets: once a
     * set holds 512 hashes, nothing counts as new in it until it is cleared.
     */
    static final int MAX_VARIANTS_TRACKED = 512;
    /**
     * thrownText keeps at most this many frames of the top throwable, this many Caused by links,
     * and this many characters in all.
     */
    static final int THROWN_FRAMES = 4;
    static final int THROWN_CAUSES = 4;
    static final int THROWN_MAX_CHARS = 1200;
    /**
     * Per-window pass budgets past the allowance; decide checks each against its own counter on
     * the state.
     */
    static final int IMPORTANT_PASSES_PER_WINDOW = 3;
    static final int CASCADE_PASSES_PER_WINDOW = 1;
    static final int RELOAD_PASSES_PER_WINDOW = 2;
    /**
     * importanceScore adds a level part, a throwable part and ue.value; for example an ERROR line
     * with a throwable and ue.value 2 scores 3 + 2 + 2 = 7, which reaches IMPORTANCE_HARD.
     */
    static final int IMPORTANCE_ERROR = 3;
    static final int IMPORTANCE_WARN = 1;
    static final int IMPORTANCE_THROWN = 2;
    static final int IMPORTANCE_MEDIUM = 3;
    static final int IMPORTANCE_HARD = 5;
    /**
     * isHardImportant also accepts a state that used two important passes this window, whatever
     * its score.
     */
    static final int IMPORTANT_HARD_PASSES = 2;
    /**
     * Thresholds on SigState.cascadeHits for isCascadeMedium and isCascadeHard.
     */
    static final int CASCADE_MEDIUM_HITS = 2;
    static final int CASCADE_HARD_HITS = 3;
    /**
     * causalState counts an event as high value from ue.value 2 upward and confirms the bucket on
     * the third such event in a window.
     */
    static final int HIGH_VALUE = 2;
    static final int HIGH_VALUE_CONFIRM_HITS = 3;
    /**
     * walkStates calls the picture systemic once erroring, recently active states span at least
     * this many distinct families.
     */
    static final int SYSTEMIC_MIN_FAMILIES = 3;
    /**
     * The 16th line within one storm second starts or extends a storm; stormSeverity grades the
     * peak in multiples of this rate.
     */
    static final int STORM_RATE_PER_SEC = 16;
    static final int SHUTDOWN_REPORT_ROWS = 8;
    /**
     * Self-protect costs: every recorded call adds the work cost, a bypass adds 1 more and a drop
     * adds 2 more, so a drop costs 3 and a bypass 2.
     */
    static final long SELFPROTECT_WORK_COST = 1L;
    static final long SELFPROTECT_BYPASS_COST = 1L;
    static final long SELFPROTECT_DROP_COST = 2L;
    /**
     * Score levels for the soft, hard and extreme checks; rollWindow halves the score, so for
     * example 300 falls to 150 after one roll, below the hard level.
     */
    static final long SELFPROTECT_SOFT_SCORE = 64L;
    static final long SELFPROTECT_HARD_SCORE = 256L;
    static final long SELFPROTECT_EXTREME_SCORE = 1024L;
    /**
     * walkStates reaches full adaptive confidence at 20 lines in a window and full importance at
     * an importanceScore of 8.
     */
    static final double ADAPTIVE_FULL_VOLUME = 20.0d;
    static final double ADAPTIVE_FULL_IMPORTANCE = 8.0d;

    // Kinds of variant tracked per state; each kind salts the hash it is stored under.
    static final int VARIANT_RAW = 1;
    /**
     * The kind number is mixed into each hash with fnv1aInt, so equal hashes of two kinds land as
     * different entries in the same set.
     */
    static final int VARIANT_SHAPE = 2;
    static final int VARIANT_CAUSAL = 3;
    static final int VARIANT_NORMALIZED = 4;
    static final int VARIANT_LOGGER = 5;

    /**
     * Not thread-safe by itself: lookups hold the read lock of STATES_LOCK, and inserts, removals
     * and clears hold the write lock.
     */
    static final Long2ObjectOpenHashMap<SigState> STATES = new Long2ObjectOpenHashMap<>();
    static final StampedLock STATES_LOCK = new StampedLock();
    /**
     * Created with computeIfAbsent and removed through the values iterator at a roll, with no
     * extra lock.
     */
    static final Map<Long, CausalState> CAUSAL_STATES = new ConcurrentHashMap<>();
    /**
     * Entries are created by walkStates for each non-empty family key and cleared by shutdown.
     */
    static final Map<String, AdaptiveFamilyState> ADAPTIVE_FAMILIES = new ConcurrentHashMap<>();
    static final ConcurrentLinkedQueue<SigState> STATE_SUMMARY_QUEUE = new ConcurrentLinkedQueue<>();
    static final ConcurrentLinkedQueue<CausalState> CAUSAL_SUMMARY_QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * A set, so a state queued twice before a roll is recorded once; rollWindow drains it into
     * CEILING.record.
     */
    static final Set<SigState> PERSIST_QUEUE = ConcurrentHashMap.newKeySet();
    /**
     * Set by requestReport; while true, onTick calls SummaryEngine.emitSmartSummaryIfNeeded on
     * each walk tick.
     */
    static final AtomicBoolean REPORT_REQUESTED = new AtomicBoolean(false);
    /**
     * compareAndSet on this flag lets exactly one storm-start event through per storm, and
     * onTick's reset lets exactly one end event through.
     */
    static final AtomicBoolean STORM_REPORTED = new AtomicBoolean(false);
    static final AtomicLong LAST_REPORT_NS = new AtomicLong(0L);
    static final AtomicLong LAST_CANT_KEEP_UP_NS = new AtomicLong(0L);
    static final AtomicLong LAST_WORLD_JOIN_NS = new AtomicLong(0L);
    /**
     * 0 means no walk yet, which makes the first eligible tick walk at once.
     */
    static final AtomicLong LAST_WALK_NS = new AtomicLong(0L);
    /**
     * 0 means no window is open; the first walk tick only opens one, and each later roll restarts
     * it at that tick's time.
     */
    static final AtomicLong WINDOW_START_NS = new AtomicLong(0L);
    /**
     * Nanoseconds the last heavy pass took, read by BUDGETS.allowSampling; each line that skips
     * the heavy pass halves it.
     */
    static final AtomicLong LAST_HEAVY_COST_NS = new AtomicLong(0L);
    /**
     * Start of the current storm counting second; 0 means none has started.
     */
    static final AtomicLong STORM_SECOND_START_NS = new AtomicLong(0L);
    static final AtomicInteger STORM_SECOND_COUNT = new AtomicInteger(0);
    /**
     * Number of distinct erroring families found by the last walk, whether or not it reached
     * SYSTEMIC_MIN_FAMILIES.
     */
    static final AtomicInteger GLOBAL_SYSTEMIC_ACTIVE_FAMILIES = new AtomicInteger(0);
    /**
     * Sum of windowSeen over the erroring states of the last walk, published only when the walk
     * found a systemic picture and 0 otherwise.
     */
    static final AtomicLong GLOBAL_SYSTEMIC_SCORE = new AtomicLong(0L);
    /**
     * Running self-protect score added to by recordSelfProtectCost and halved at each roll; the
     * two counters after it only grow until shutdown.
     */
    static final AtomicLong SELFPROTECT_SCORE = new AtomicLong(0L);
    static final AtomicLong SELFPROTECT_BYPASSES = new AtomicLong(0L);
    static final AtomicLong SELFPROTECT_DROPS = new AtomicLong(0L);
    /**
     * One builder per thread, so concurrent logging threads never share a buffer.
     */
    static final ThreadLocal<StringBuilder> TL_SHAPE = ThreadLocal.withInitial(() -> new StringBuilder(320));
    static final ThreadLocal<StringBuilder> TL_SAMPLE = ThreadLocal.withInitial(() -> new StringBuilder(320));
    static final ThreadLocal<StringBuilder> TL_REPORT_SB = ThreadLocal.withInitial(() -> new StringBuilder(760));

    // Normalizer patterns. BLOCK_POS, CHUNK_POS and CLASS_NAME run on original-case text; the rest
    // of normalizeUniversalBaseText sees lowercase. The word patterns hold the words of the cheap
    // pre-checks in UniversalClassifier.buildUniversalEvent and ignore case.
    static final Pattern UEV_BLOCK_POS = Pattern.compile("BlockPos\\{[^}]*\\}");
    static final Pattern UEV_CHUNK_POS = Pattern.compile("ChunkPos\\[[^\\]]*\\]");
    /**
     * Dotted lowercase package segments ending in a capitalized class name, not preceded by a word
     * character, dot, dollar or slash, and not starting with java. or javax.; "net.foo.Bar"
     * matches, "java.util.List" does not.
     */
    static final Pattern UEV_CLASS_NAME = Pattern.compile("(?<![\\w.$/])(?!javax?\\.)[a-z][a-z0-9_]*(?:\\.[a-z][a-z0-9_]*)*\\.[A-Z][A-Za-z0-9_$]*");
    static final Pattern UEV_ENTITY_BRACKET = Pattern.compile("entity\\[[^\\]]*\\]");
    static final Pattern UEV_ENTITY_BRACE = Pattern.compile("entity\\{[^}]*\\}");
    /**
     * A namespace, a colon and a path with optional slash segments, such as "abc:def/ghi", matched
     * on lowercase text.
     */
    static final Pattern UEV_NAMESPACED_ID = Pattern.compile("\\b[a-z0-9_.-]+:[a-z0-9_.-]+(?:/[a-z0-9_.-]+)*");
    /**
     * Three or more slash-separated identifiers, as in "a/b/C", not followed by a dot or another
     * slash.
     */
    static final Pattern UEV_INTERNAL_CLASS_PATH = Pattern.compile("\\b[A-Za-z_$][A-Za-z0-9_$]*(?:/[A-Za-z_$][A-Za-z0-9_$]*){2,}\\b(?![./])");
    /**
     * An optional drive letter, one or more directory segments ending in a forward or back slash,
     * and a file name with an extension of 1 to 8 letters or digits, such as "config/x.toml".
     */
    static final Pattern UEV_PATH = Pattern.compile("(?:[A-Za-z]:)?(?:[\\w.-]*[/\\\\])+[\\w.-]*\\.[A-Za-z0-9]{1,8}\\b");
    static final Pattern UEV_CAUSED_BY = Pattern.compile("caused by:\\s*");
    /**
     * Three comma-separated numbers, each optionally negative and decimal, such as "-12, 64, 3.5".
     */
    static final Pattern UEV_COORDS = Pattern.compile("-?\\d+(?:\\.\\d+)?,\\s*-?\\d+(?:\\.\\d+)?,\\s*-?\\d+(?:\\.\\d+)?");
    static final Pattern UEV_LINECOL = Pattern.compile("line\\s+\\d+\\s+column\\s+\\d+");
    static final Pattern UEV_BRACKET_CONTENT = Pattern.compile("\\[[^\\[\\]]*\\]");
    static final Pattern UEV_PAREN_CONTENT = Pattern.compile("\\([^()]*\\)");
    static final Pattern UEV_UUID = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    /**
     * Either an "0x" literal or a standalone run of six or more hex characters that holds at least
     * one letter a-f and one digit, so "a1b2c3" matches while a plain number or a word made only
     * of hex letters does not.
     */
    static final Pattern UEV_HEX = Pattern.compile("0x[0-9a-f]+|\\b(?=[0-9a-f]*[a-f])(?=[0-9a-f]*\\d)[0-9a-f]{6,}\\b");
    /**
     * Double-quoted text, or single-quoted text not touching a word character on either side, so
     * the apostrophe in "couldn't" is not taken as a quote.
     */
    static final Pattern UEV_QUOTED = Pattern.compile("\"[^\"]*\"|(?<!\\w)'[^']*'(?!\\w)");
    /**
     * Any integer or decimal, a single digit included.
     */
    static final Pattern UEV_LONG_NUMBER = Pattern.compile("\\d+(?:\\.\\d+)?");
    static final Pattern UEV_MULTI_WS = Pattern.compile("\\s+");
    /**
     * Needs at least one package segment before a capitalized name ending in Exception, Error or
     * Throwable, and takes an optional ": message" up to the end of the line.
     */
    static final Pattern UEV_EXCEPTION_HEAD = Pattern.compile("(?:[A-Za-z_$][\\w$]*\\.)+[A-Z][\\w$]*(?:Exception|Error|Throwable)\\b(?::[^\\n]*)?");
    /**
     * The start of a stack frame, "at " followed by a qualified method name up to its opening
     * parenthesis.
     */
    static final Pattern UEV_STACKTRACE_FRAME = Pattern.compile("\\bat [\\w$.<>/@+-]+\\(");
    /**
     * Case-insensitive, so it also sees "Caused by:" in text that has not been lowercased; it
     * takes the class name that follows.
     */
    static final Pattern UEV_STACKTRACE_CAUSE = Pattern.compile("(?i)\\bcaused by:\\s*[\\w$.]+");
    static final Pattern UEV_JAVA_LANG_PAREN = Pattern.compile("\\s*\\(java\\.lang\\.[^)]*\\)");
    /**
     * Removes a parenthesis that holds only one of the placeholders the normalizer writes,
     * together with the space before it.
     */
    static final Pattern UEV_CLASS_OR_CONTENT_PAREN = Pattern.compile("\\s*\\((?:<class>|<content>|<missing_class>)\\)");
    /**
     * The word patterns are unanchored substring matches, so "pars" also hits "parse" and
     * "parsing", and "registr" hits both "registry" and "registered".
     */
    static final Pattern UEV_PARSE_WORD = Pattern.compile("(?i)pars|syntax|malformed|json|codec|decode|deserial|eofexception");
    static final Pattern UEV_REGISTRY_WORD = Pattern.compile("(?i)registr|holder|entry|realiz|unresolved|acceptor");
    static final Pattern UEV_CLASS_RESOLUTION = Pattern.compile("(?i)classnotfound|noclassdeffound|nosuch(?:method|field|class)|missing class|(?:loading|load|resolve|find) class|class not found");
    static final Pattern UEV_TRANSFORM_WORD = Pattern.compile("(?i)transform|coremod|mixin|inject|redirect|overwrite");
    static final Pattern UEV_OPTIONAL_DEP_WORD = Pattern.compile("(?i)optional|compat|integration|bridge|addon|plugin|dependency");
    static final Pattern UEV_RESOURCE_WORD = Pattern.compile("(?i)resource|asset|palette|texture|sprite|atlas|reload|pack|recipe|loot table|tag file|data file");
    static final Pattern UEV_INIT_ORDER_WORD = Pattern.compile("(?i)before|initiali|bootstrap|too early|premature");
    static final Pattern UEV_STATE_WARNING_WORD = Pattern.compile("(?i)missing|state mismatch|repeated warning|already warned|persistent warning");
    static final Pattern UEV_WORLDGEN_WORD = Pattern.compile("(?i)worldgen|placed feature|configured feature|biome modifier|chunk generator|noise settings|surface rule");
    static final Pattern UEV_NETWORK_WORD = Pattern.compile("(?i)packet|network|netty|channel|payload|sync|handshake");
    static final Pattern UEV_RENDER_WORD = Pattern.compile("(?i)shader|render|pipeline|framebuffer|texture atlas|baked model");
    /**
     * Unlike the other word patterns these are bounded by word boundaries, so "found" does not hit
     * "unfounded".
     */
    static final Pattern UEV_INFO_WORD = Pattern.compile("(?i)\\b(?:loaded|loading|registered|registering|found|starting|started|initialized|done|completed?|preparing|using)\\b");
    static final Pattern UEV_ERROR_WORD = Pattern.compile("(?i)error|exception|failed|failure|could not|couldn't|unable|fatal|crash");
    /**
     * Case-sensitive and word-bounded, so it finds "ai" only as a whole lowercase word.
     */
    static final Pattern UEV_AI_WORD = Pattern.compile("\\bai\\b");

    // Feature patterns, applied to lowercase text (universalShapeSample and extractFeatures).
    static final Pattern FV_UUIDISH = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    static final Pattern FV_BLOCKPOS = Pattern.compile("(?i)blockpos\\{[^}]*\\}");
    /**
     * Takes "chunk" or "chunkpos", optional spaces and a bracketed body.
     */
    static final Pattern FV_CHUNKPOS = Pattern.compile("chunk(?:pos)?\\s*\\[[^\\]]*\\]");
    /**
     * An "id" followed by "=" or ":" and an integer, such as "id=-4".
     */
    static final Pattern FV_ENTITY_ID = Pattern.compile("\\bid\\s*[=:]\\s*-?\\d+");
    static final Pattern FV_COORD_TRIPLE = Pattern.compile("-?\\d+(?:\\.\\d+)?\\s*,\\s*-?\\d+(?:\\.\\d+)?\\s*,\\s*-?\\d+(?:\\.\\d+)?");
    /**
     * Three alternatives: text holding a forward or back slash, a namespaced id, or a file name
     * with one of the listed extensions.
     */
    static final Pattern FV_PATHISH = Pattern.compile("(?:[a-z]:)?[\\w.-]*[/\\\\][\\w./\\\\-]*|\\b[a-z0-9_.-]+:[a-z0-9_./-]+|\\b[\\w-]+\\.(?:png|json|ogg|mcmeta|toml|jar|class|cfg|properties|txt|nbt)\\b");
    static final Pattern FV_NUMERIC = Pattern.compile("\\d+(?:\\.\\d+)?");
    static final Pattern FV_RESOURCE = Pattern.compile("resource|asset|texture|sprite|atlas|model|blockstate|recipe|loot table|\\btags?\\b|\\.json|\\.png|\\.ogg|sound");
    static final Pattern FV_WORLDGEN = Pattern.compile("worldgen|feature|biome|structure|chunk generator|noise|surface rule|carver");
    static final Pattern FV_REGISTRY = Pattern.compile("registr|holder|id mismatch|unregistered");
    static final Pattern FV_MIXINISH = Pattern.compile("mixin|refmap|inject|redirect|overwrite|coremod|transformer");
    static final Pattern FV_CLASSISH = Pattern.compile("classnotfound|noclassdeffound|nosuch(?:method|field)error|classcast|error loading class|could not load class");
    /**
     * Init-order wording such as "too early", "not yet initialized", "called before" or "before
     * the registry was loaded"; both the s and z spellings are accepted.
     */
    static final Pattern FV_INIT_ORDER = Pattern.compile("too early|premature|not (?:yet )?initiali[sz]ed|(?:called|accessed) before|before (?:it was|its?|the) \\w+ (?:was|were|is) (?:set|initiali[sz]ed|loaded|registered)");
    static final Pattern FV_STRUCTURAL_ERROR = Pattern.compile("exception|error|failed|failure|could not|couldn't|unable to|invalid|malformed");
    /**
     * Anchored to the start, so only a line that opens with one of these words matches: "loaded 42
     * recipes" does, "recipes loaded" does not.
     */
    static final Pattern FV_INFO_NOISE = Pattern.compile("^(?:loaded|loading|registered|registering|found|scanning|injecting|adding|applying|creating|baking|preparing|reloading)\\b");
    static final Pattern FV_REFMAP = Pattern.compile("refmap|reference map");
    /**
     * A "registry entry" or "holder" followed anywhere later on the line by "was not realized".
     */
    static final Pattern FV_REGISTRY_REALIZATION = Pattern.compile("(?:registry entry|holder)\\b.*\\bwas not realized");

    // Registry realization patterns, applied to lowercase text.
    static final Pattern REGISTRY_ENTRY_LISTENED_CANON = Pattern.compile("registry\\s+entry\\s+listened\\s+registry\\s+entry\\s*\\[");
    static final Pattern REGISTRY_HOLDER_LISTENED_CANON = Pattern.compile("holder\\s+listened\\s+holder\\s*\\[");
    static final Pattern REGISTRY_WAS_NOT_REALIZED = Pattern.compile("was\\s+not\\s+realized[!.]*");
    static final Pattern REGISTRY_NAMESPACED_ID = Pattern.compile("\\b[a-z0-9_.-]+:[a-z0-9_./-]+");
    static final Pattern REGISTRY_BRACKET_CONTENT = Pattern.compile("\\[[^\\]]*\\]");
    static final Pattern REGISTRY_SLASH_SPACE = Pattern.compile("\\s*/\\s*");
    static final Pattern REGISTRY_WS = Pattern.compile("\\s+");

    static final String[] THREAD_WORKER_TOKENS = new String[]{"Worker-Main-", "Worker-", "ForkJoinPool", "pool-", "IO-Worker", "Download-"};
    static final String[] THREAD_RENDER_TOKENS = new String[]{"Render thread", "Chunk Render", "Render"};
    static final String[] THREAD_SERVER_TOKENS = new String[]{"Server thread", "Server Watchdog", "Server console handler"};
    static final String[] THREAD_CLIENT_TOKENS = new String[]{"main", "Client thread", "Netty Client IO"};
    static final String[] REGISTRY_OBJECT_MISMATCH_TOKENS = new String[]{"registry", "object did not get id it asked for"};
    static final String[] REGISTRY_REALIZED_TOKENS = new String[]{"registry entry", "holder", "registry"};
    static final String[] REGISTRY_DIRECT_GATE_TOKENS = new String[]{"was not realized", "object did not get id it asked for"};
    /**
     * Placeholder text as it appears after normalization; callers look for them as substrings.
     */
    static final String[] FV_POSITION_TOKENS = new String[]{"<pos>", "<chunk>", "<coord>", "blockpos{#}", "chunk[#]", "#,#,#"};
    static final String[] FV_PATH_TOKENS = new String[]{"<path>", "<id>"};
    static final String[] FV_NUMERIC_TOKENS = new String[]{"<num>", "<hex>", "<uuid>"};
    /**
     * emergentStopWord compares each entry with equals, so only whole lowercase words match.
     */
    static final String[] EMERGENT_STOP_WORDS = new String[]{"with", "from", "that", "this", "than", "then", "have", "been", "were", "will", "would", "could", "should", "there", "their", "which", "when", "while", "into", "does", "some", "also", "only", "after", "anyway", "class", "content", "quoted", "path", "coord", "uuid", "data", "type"};

    /**
     * Set.of sets throw NullPointerException on contains(null), which is why each helper that
     * reads them checks for null first.
     */
    static final Set<String> RELOAD_ERROR_FAMILIES = Set.of("recipe_parse_error", "resource_parse_error", "tag_missing_refs", "model_load_error",
            "u:model_variant_missing", "u:model_resource_missing", "u:texture_reference_missing", "u:sound_asset_missing", "u:shader_property_map_parse");
    static final Set<String> HIGH_IMPACT_RESOURCE_FAMILIES = Set.of("recipe_parse_error", "tag_missing_refs", "u:dynamic_asset_generation_failure",
            "u:sound_event_missing", "u:invalid_statistic_unknown_entry", "u:unrecognized_recipe_removed");
    static final Set<String> PROTECTED_AGGRESSIVE_FAMILIES = Set.of("u:registry_realization_repeat", "generic_repetitive_info", "bulk_registration",
            "mod_discovery_listing", "u:info_burst_noise");

    /**
     * Only static members; no instances.
     */
    private LogNoiseGate() {
    }

    /**
     * Per signature key: window counters reset at each window roll, lifetime counters seeded from
     * the history, samples for the summaries and summary bookkeeping.
     */
    static final class SigState {
        /**
         * The key the state is stored under in STATES; walkStates writes it in hex as the family
         * name when familyKey is empty.
         */
        long persistedKey;
        String familyKey;
        String srcLogger;
        String signatureLabel;
        /**
         * decide derives the per-window allowance as max(1, ceiling - REG.level()); CEILING.seed
         * sets it when the state is created.
         */
        volatile int ceiling = PersistentCeiling.DEFAULT_CEILING;
        /**
         * Level of the latest line only, 0 to 3 as in levelBucket; walkStates treats 3 as
         * erroring.
         */
        volatile int levelBucket;
        volatile int universalCategory;
        /**
         * Overwritten by each line, so it reflects the latest line, not a window total.
         */
        volatile int importanceScore;
        /**
         * Written by walkStates after each walk: true only for erroring states in a systemic
         * picture.
         */
        volatile boolean systemicCandidate;
        volatile boolean summaryDominant;
        /**
         * Changed only while holding this state's monitor, in decide and at the roll.
         */
        int cascadeHits;
        /**
         * Grows on each drop made without the heavy pass and is reset at the roll.
         */
        int selfProtectionSkips;
        int summaryEmits;
        int summaryCycles;
        volatile long summaryDominantSinceNs;
        volatile long lastSummaryRequestNs;
        volatile long lastSummaryEmitNs;
        volatile long lastImportantSummaryNs;
        volatile long lastSummarySignature;
        volatile long lastImportantAllowNs;
        volatile long lastReloadPassNs;
        final AtomicBoolean summaryQueued = new AtomicBoolean(false);
        final AtomicLong lastSeenNs = new AtomicLong(0L);
        /**
         * The per-window line count that decide compares with the allowance; like the other window
         * counters it goes back to 0 at each roll.
         */
        final AtomicInteger windowSeen = new AtomicInteger(0);
        final AtomicInteger windowAllowed = new AtomicInteger(0);
        final AtomicInteger windowSuppressed = new AtomicInteger(0);
        final AtomicInteger windowUnique = new AtomicInteger(0);
        final AtomicInteger windowStructuralUnique = new AtomicInteger(0);
        final AtomicInteger windowCausalUnique = new AtomicInteger(0);
        /**
         * Counts the distinct loggers seen this window for this state, bumped when a logger hash
         * is first in the window.
         */
        final AtomicInteger familyUnique = new AtomicInteger(0);
        final AtomicInteger normalizedUnique = new AtomicInteger(0);
        /**
         * Important passes used this window; also read by isHardImportant and isMediumImportant.
         */
        final AtomicInteger importantAllowed = new AtomicInteger(0);
        final AtomicInteger cascadePassThrough = new AtomicInteger(0);
        final AtomicInteger budgetPassThrough = new AtomicInteger(0);
        final AtomicInteger reloadErrorPassThrough = new AtomicInteger(0);
        /**
         * Capped by decide at the current allowance, as is familyNoveltyPasses.
         */
        final AtomicInteger noveltyPasses = new AtomicInteger(0);
        final AtomicInteger familyNoveltyPasses = new AtomicInteger(0);
        final AtomicInteger positionVariantHits = new AtomicInteger(0);
        final AtomicInteger workerRepeatHits = new AtomicInteger(0);
        final AtomicInteger pathVariantHits = new AtomicInteger(0);
        final AtomicInteger initOrderHits = new AtomicInteger(0);
        final AtomicInteger universalBurstHits = new AtomicInteger(0);
        /**
         * Lines whose raw text is new this window but whose normalized text was already seen.
         */
        final AtomicInteger evolvingClusterHits = new AtomicInteger(0);
        final AtomicInteger textureFamilyHits = new AtomicInteger(0);
        final AtomicInteger lootOrderHits = new AtomicInteger(0);
        /**
         * The lifetime counters are not reset at a roll; they live as long as the state stays in
         * STATES.
         */
        final AtomicLong lifetimeSuppressed = new AtomicLong(0L);
        final AtomicLong lifetimeStructuralUnique = new AtomicLong(0L);
        final AtomicLong lifetimeCausalUnique = new AtomicLong(0L);
        final AtomicLong lifetimeFamilyUnique = new AtomicLong(0L);
        final AtomicLong lifetimeSummaryEmitted = new AtomicLong(0L);
        final AtomicLong summaryEmitted = new AtomicLong(0L);
        final AtomicLong persistSummaryEmittedDelta = new AtomicLong(0L);
        volatile String lastSampleSeen;
        volatile String lastCanonicalSampleSeen;
        volatile String lastStructuralSampleSeen;
        /**
         * Latest normalized text that was new in the window.
         */
        volatile String normalizedSampleA;
        /**
         * Rotated on each new normalized text: A is the newest, C the oldest of the last three.
         */
        volatile String familySampleA;
        volatile String familySampleB;
        volatile String familySampleC;
        /**
         * Rotated on each new canonical shape in the window: A is the newest, C the oldest.
         */
        volatile String structuralSampleA;
        volatile String structuralSampleB;
        volatile String structuralSampleC;
        volatile String summarySampleA;
        volatile String summarySampleB;
        volatile String summarySampleC;
        /**
         * Salted hashes of the variants seen this window and this session; guarded by the state.
         */
        final LongOpenHashSet windowVariants = new LongOpenHashSet();
        /**
         * Cleared by no roll: once it holds 512 hashes, the lifetime counters of this state stop
         * growing.
         */
        final LongOpenHashSet lifetimeVariants = new LongOpenHashSet();
    }

    /**
     * Per causal bucket of a UniversalEvent: what the event said, and the window's counts.
     */
    static final class CausalState {
        /**
         * These four and shortCause are copied from the latest event on every causalState call, so
         * they describe the latest line in the bucket.
         */
        volatile int category;
        volatile int phase;
        volatile int subsystem;
        volatile int value;
        volatile String shortCause = "";
        volatile String shortSummary = "";
        /**
         * Set on the third high-value event of a window and cleared at the roll.
         */
        volatile boolean highValueConfirmed;
        /**
         * Recomputed on every causalState call as cascadeCount greater than rootCount.
         */
        volatile boolean cascadeDominant;
        volatile boolean summaryRequested;
        volatile long lastSummaryNs;
        /**
         * Drives the one-minute idle drop at a roll.
         */
        volatile long lastSeenNs;
        int summaryStreak;
        final AtomicBoolean summaryEnqueued = new AtomicBoolean(false);
        final AtomicInteger windowSeen = new AtomicInteger(0);
        final AtomicInteger windowAllowed = new AtomicInteger(0);
        final AtomicInteger windowSuppressed = new AtomicInteger(0);
        /**
         * Each causalState call adds 1 to exactly one of variantCount and repeatedStateCount,
         * depending on whether the target hash is new this window.
         */
        final AtomicInteger variantCount = new AtomicInteger(0);
        final AtomicInteger rootCount = new AtomicInteger(0);
        final AtomicInteger cascadeCount = new AtomicInteger(0);
        final AtomicInteger repeatedStateCount = new AtomicInteger(0);
        final AtomicInteger highValueHits = new AtomicInteger(0);
        /**
         * Target hashes seen this window; guarded by the state.
         */
        final LongOpenHashSet targets = new LongOpenHashSet();
    }

    /**
     * Per family key, refreshed about once a second by the tick walk.
     */
    static final class AdaptiveFamilyState {
        /**
         * Worked example from walkStates: 10 seen, 6 suppressed and importanceScore 4 give 0.7 ×
         * 0.6 + 0.3 × 0.5 = 0.57 priority and 10 / 20 = 0.5 confidence.
         */
        volatile double adaptivePriority;
        volatile double adaptiveConfidence;
        /**
         * Highest priority seen for the family; never lowered until shutdown clears the map.
         */
        volatile double maxObservedPriority;
        volatile boolean everDominant;
        volatile long lastDominantNs;
    }

    /**
     * Installs one filter on every logger config of the current log4j configuration, root
     * included, and turns the gate on.
     */
    static void bootstrap() {
        // The cast requires log4j-core behind the API; any other implementation makes it throw
        // ClassCastException.
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        // A copy, so adding the root config does not touch the configuration's own logger map.
        List<LoggerConfig> configs = new ArrayList<>(config.getLoggers().values());
        if (!configs.contains(config.getRootLogger())) configs.add(config.getRootLogger());
        for (LoggerConfig lc : configs) {
            GateFilter filter = new GateFilter(config, lc);
            // Started before it is attached, so the config never holds a filter in an unstarted
            // state.
            filter.start();
            lc.addFilter(filter);
        }
        // Makes existing loggers pick up the changed configs.
        ctx.updateLoggers();
        // Set last: until every filter is installed, each one returns NEUTRAL without deciding.
        EvriNorRuntimeContext.STATE_LOGNOISE_ACTIVE = true;
    }

    /**
     * One instance per logger config. An event passes every config up its parent chain; only the
     * config where it enters decides, the others stay neutral so nothing is counted twice.
     */
    static final class GateFilter extends AbstractFilter {
        private final Configuration config;
        private final LoggerConfig owner;

        GateFilter(Configuration config, LoggerConfig owner) {
            this.config = config;
            this.owner = owner;
        }

        @Override
        public Result filter(LogEvent event) {
            try {
                if (!EvriNorRuntimeContext.STATE_LOGNOISE_ACTIVE || OWN_LOGGER.equals(event.getLoggerName())) return Result.NEUTRAL;
                // getLoggerConfig returns the nearest config for the name; with configs for "a"
                // and root, a line from "a.b.c" is decided by the filter on "a", and the root
                // filter it reaches through additivity returns NEUTRAL.
                if (config.getLoggerConfig(LogFxSupport.safeStr(event.getLoggerName())) != owner) return Result.NEUTRAL;
                return decide(event);
            } catch (Throwable t) {
                EvriNorRuntimeContext.logSuppressed("logfilter_fail", t);
                return Result.NEUTRAL;
            }
        }
    }

    static Filter.Result decide(LogEvent event) {
        long now = EvriNorRuntimeContext.nowNanos();
        EvriNorRuntimeContext.OVERHEAD.pokeActive(now);
        String logger = LogFxSupport.safeStr(event.getLoggerName());
        Message m = event.getMessage();
        // A null message counts as empty text, and its format as an empty format.
        String message = m == null ? "" : LogFxSupport.safeStr(m.getFormattedMessage());
        String format = m == null ? "" : LogFxSupport.safeStr(m.getFormat());
        Level lvl = event.getLevel();
        String thrown = thrownText(event.getThrown());
        EvriNorRuntimeContext.observeLogFormat(format, logger);
        // Counted before any early return, so every gated line feeds the storm rate, overload
        // lines included.
        stormObserveEvent(now);
        // The server overload line always passes and is never counted in a state; it only feeds
        // observeCantKeepUp.
        if (containsCantKeepUp(message)) {
            EvriNorRuntimeContext.observeCantKeepUp(now, message);
            return Filter.Result.NEUTRAL;
        }

        String family = UniversalClassifier.structuralFamilyHint(logger, message, thrown, lvl);
        // Key choice in order: registry-realization text uses its own bucket; otherwise a
        // non-empty family hint is hashed; otherwise the logger and the shape sample are hashed
        // together, for example "X|" plus the sample for logger X.
        long key;
        if (UniversalClassifier.isRegistryRealizationDirectText(message)) key = UniversalClassifier.registryRealizationBucket(message);
        else if (!family.isEmpty()) key = mix64(fnv1a64(family));
        else key = mix64(fnv1a64(logger + '|' + universalShapeSample(message)));
        // Folds key 0 into 1, so no state is ever stored under 0.
        if (key == 0L) key = 1L;

        // A server thread present means the server tick budget decides; otherwise the client one.
        boolean overTick = EvriNorRuntimeContext.SERVER_THREAD != null
                ? EvriNorRuntimeContext.shouldSkipServer(now)
                : EvriNorRuntimeContext.shouldSkipClient(now);
        long cap = EvriNorRuntimeContext.capSampling(now);
        // The heavy pass runs only when the environment allows probing, the tick is not over
        // budget, and BUDGETS accepts the last heavy cost against the current cap.
        boolean heavy = !EvriNorRuntimeContext.heavyProbeEnvironmentBlocked(now) && !overTick
                && EvriNorRuntimeContext.BUDGETS.allowSampling(LAST_HEAVY_COST_NS.get(), cap);
        UniversalEvent ue = null;
        FeatureVector fv = null;
        CausalState cs = null;
        long cost = 0L;
        if (heavy) {
            long t0 = EvriNorRuntimeContext.nowNanos();
            ue = UniversalClassifier.buildUniversalEvent(logger, lvl, format, message, thrown, now);
            fv = UniversalClassifier.featuresFromUniversal(ue, now, lvl, logger, event.getThreadName());
            // Causal states exist only for lines that got the heavy pass; on the other lines cs
            // stays null and no causal counters move.
            cs = causalState(UniversalClassifier.universalGroupedCausalBucket(ue), ue, now);
            // Clamped at 0 in case the two clock reads go backwards.
            cost = Math.max(0L, EvriNorRuntimeContext.nowNanos() - t0);
            LAST_HEAVY_COST_NS.set(cost);
        } else {
            // A refused cost decays, so one slow pass does not shut the heavy pass out for good.
            LAST_HEAVY_COST_NS.set(LAST_HEAVY_COST_NS.get() / 2L);
        }

        // Fetched after the heavy pass, so a slow classification never holds STATES_LOCK.
        SigState st = state(key, family, logger, message);
        if (st == null) {
            // A full STATES map lets the line through with only a global bypass counted.
            recordSelfProtectCost(null, now, true, false, false);
            return Filter.Result.NEUTRAL;
        }
        // A heavy pass that cost more than the cap is charged the plain work cost.
        if (cost > cap) recordSelfProtectCost(st, now, false, false, false);
        boolean hasThrown = !thrown.isEmpty();
        st.lastSeenNs.set(now);
        st.levelBucket = levelBucket(lvl);
        st.lastSampleSeen = LogFxSupport.safeShort(message, 220);
        // A line without the heavy pass adds no ue.value, so the same line scores lower when
        // budgets refuse classification.
        st.importanceScore = (eligibleErrorLevel(lvl) ? IMPORTANCE_ERROR : lvl == Level.WARN ? IMPORTANCE_WARN : 0)
                + (hasThrown ? IMPORTANCE_THROWN : 0) + (ue != null ? ue.value : 0);
        // Incremented before the variant checks, so the first lines of each window pass on the
        // count alone, novel or not.
        int seen = st.windowSeen.incrementAndGet();
        // Without a heavy pass the category and the feature counters keep their earlier values.
        if (fv != null) {
            st.universalCategory = deriveUniversalCategory(fv);
            if (fv.positionVariant) st.positionVariantHits.incrementAndGet();
            if (fv.pathVariant) st.pathVariantHits.incrementAndGet();
            if (fv.workerThread) st.workerRepeatHits.incrementAndGet();
            if (fv.initializationOrderError) st.initOrderHits.incrementAndGet();
            if (fv.burstContext) st.universalBurstHits.incrementAndGet();
        }
        // A substring test, so any family whose name contains "texture" is counted.
        if (family.contains("texture")) st.textureFamilyHits.incrementAndGet();
        if ("block_entity_loot_order_error".equals(family)) st.lootOrderHits.incrementAndGet();

        boolean newVariant = false;
        boolean newLogger;
        // The variant sets are plain fastutil sets, so every check-and-add happens under the
        // state's monitor.
        synchronized (st) {
            // The raw variant is the exact message text; it only feeds windowUnique and the
            // evolving-cluster count, never newVariant.
            boolean newRaw = firstInWindow(st, VARIANT_RAW, fnv1a64(message));
            if (newRaw) st.windowUnique.incrementAndGet();
            long loggerHash = fnv1a64(logger);
            // A logger seen for the first time this window sets newLogger, which grants a family
            // novelty pass below.
            newLogger = firstInWindow(st, VARIANT_LOGGER, loggerHash);
            if (newLogger) {
                st.familyUnique.incrementAndGet();
                if (firstInLifetime(st, VARIANT_LOGGER, loggerHash)) st.lifetimeFamilyUnique.incrementAndGet();
            }
            // Shape, causal and normalized variants need the heavy pass; without it only raw and
            // logger novelty are tracked.
            if (ue != null) {
                if (ue.cascadeLike) st.cascadeHits++;
                st.lastCanonicalSampleSeen = ue.canonicalShape;
                // A canonical shape new to the window makes the line a new variant.
                if (firstInWindow(st, VARIANT_SHAPE, ue.canonicalShapeHash)) {
                    newVariant = true;
                    st.windowStructuralUnique.incrementAndGet();
                    if (firstInLifetime(st, VARIANT_SHAPE, ue.canonicalShapeHash)) st.lifetimeStructuralUnique.incrementAndGet();
                    st.structuralSampleC = st.structuralSampleB;
                    st.structuralSampleB = st.structuralSampleA;
                    st.structuralSampleA = ue.canonicalShape;
                    st.lastStructuralSampleSeen = ue.canonicalShape;
                }
                // A new causal bucket is counted but does not make the line a new variant.
                if (firstInWindow(st, VARIANT_CAUSAL, ue.causalBucket)) {
                    st.windowCausalUnique.incrementAndGet();
                    if (firstInLifetime(st, VARIANT_CAUSAL, ue.causalBucket)) st.lifetimeCausalUnique.incrementAndGet();
                }
                String normalized = normalizeUniversalBaseText(message);
                // A normalized text new to the window also makes the line a new variant.
                if (firstInWindow(st, VARIANT_NORMALIZED, fnv1a64(normalized))) {
                    newVariant = true;
                    st.normalizedUnique.incrementAndGet();
                    st.normalizedSampleA = normalized;
                    st.familySampleC = st.familySampleB;
                    st.familySampleB = st.familySampleA;
                    st.familySampleA = LogFxSupport.safeShort(collapseWhitespace(message), 100);
                } else if (newRaw) {
                    st.evolvingClusterHits.incrementAndGet();
                }
            }
        }

        // The allowance is the state's ceiling, lowered by the regulator's pressure level.
        int allowance = Math.max(1, st.ceiling - EvriNorRuntimeContext.REG.level());
        boolean pass = true;
        if (seen > allowance) {
            // Budgets are tried in this order and the first with room is spent, so a new variant
            // uses a novelty pass before it could use an important one.
            if (newVariant && st.noveltyPasses.get() < allowance) {
                st.noveltyPasses.incrementAndGet();
            } else if (newLogger && st.familyNoveltyPasses.get() < allowance) {
                st.familyNoveltyPasses.incrementAndGet();
            } else if (eligibleErrorLevel(lvl) && (hasThrown || (ue != null && ue.rootLike))
                    && st.importantAllowed.get() < IMPORTANT_PASSES_PER_WINDOW) {
                st.importantAllowed.incrementAndGet();
                st.lastImportantAllowNs = now;
            } else if (ue != null && ue.cascadeLike && st.cascadePassThrough.get() < CASCADE_PASSES_PER_WINDOW) {
                st.cascadePassThrough.incrementAndGet();
            } else if (isReloadErrorFamily(family) && EvriNorRuntimeContext.isReloadPhase()
                    && st.reloadErrorPassThrough.get() < RELOAD_PASSES_PER_WINDOW) {
                st.reloadErrorPassThrough.incrementAndGet();
                st.lastReloadPassNs = now;
            } else {
                pass = false;
            }
        }

        // Passing returns NEUTRAL, not ACCEPT, so later filters and level checks still apply to
        // the line.
        if (pass) {
            st.windowAllowed.incrementAndGet();
            if (cs != null) cs.windowAllowed.incrementAndGet();
            // A line passed without classification is charged as a bypass.
            if (!heavy) recordSelfProtectCost(st, now, true, false, false);
            return Filter.Result.NEUTRAL;
        }
        st.windowSuppressed.incrementAndGet();
        st.lifetimeSuppressed.incrementAndGet();
        // Each held-back line asks SummaryEngine for a state summary, and for a causal summary
        // when the line has a causal state.
        SummaryEngine.requestSummarySoon(st, now);
        if (cs != null) {
            cs.windowSuppressed.incrementAndGet();
            SummaryEngine.requestCausalSummary(cs);
        }
        // A line held back without classification is charged as a drop.
        if (!heavy) recordSelfProtectCost(st, now, false, false, true);
        return Filter.Result.DENY;
    }

    /**
     * The throwable as text: its head, its first frames and its Caused by chain, kept short.
     */
    static String thrownText(Throwable t) {
        // The head is the throwable's toString; for example one with 10 frames and 6 causes yields
        // the head, 4 "at" lines and 4 "Caused by" lines, all cut to 1200 characters.
        if (t == null) return "";
        StringBuilder sb = new StringBuilder(256).append(t);
        StackTraceElement[] frames = t.getStackTrace();
        for (int i = 0; i < Math.min(THROWN_FRAMES, frames.length); i++) sb.append("\n\tat ").append(frames[i]);
        Throwable c = t.getCause();
        // Stops on a direct self-cause; the count limit ends any longer loop.
        for (int i = 0; c != null && c != t && i < THROWN_CAUSES; i++, c = c.getCause()) sb.append("\nCaused by: ").append(c);
        return LogFxSupport.safeShort(sb.toString(), THROWN_MAX_CHARS);
    }

    private static boolean firstInWindow(SigState st, int kind, long hash) {
        // A full set answers false without adding, so after 512 entries nothing is first in the
        // window until the roll clears it.
        return st.windowVariants.size() < MAX_VARIANTS_TRACKED && st.windowVariants.add(fnv1aInt(hash, kind));
    }

    private static boolean firstInLifetime(SigState st, int kind, long hash) {
        // The lifetime set is never cleared while the state lives, so after 512 entries every
        // lifetime check answers false.
        return st.lifetimeVariants.size() < MAX_VARIANTS_TRACKED && st.lifetimeVariants.add(fnv1aInt(hash, kind));
    }

    /**
     * The state for a key, created with its ceiling and lifetime history; null once the map is
     * full.
     */
    static SigState state(long key, String family, String logger, String message) {
        // Read under the read lock first; a miss builds and seeds a state outside any lock, then
        // rechecks under the write lock, so a thread that loses a race returns the winner's state
        // and drops its own.
        long stamp = STATES_LOCK.readLock();
        SigState st;
        try {
            st = STATES.get(key);
        } finally {
            STATES_LOCK.unlockRead(stamp);
        }
        if (st != null) return st;
        SigState created = new SigState();
        created.persistedKey = key;
        created.familyKey = family;
        created.srcLogger = logger;
        created.signatureLabel = LogFxSupport.safeShort(universalShapeSample(message), 140);
        // Seeding runs before the write lock is taken, so history lookups never block other
        // threads' lookups.
        EvriNorRuntimeContext.CEILING.seed(created);
        stamp = STATES_LOCK.writeLock();
        try {
            st = STATES.get(key);
            // Returns null only when the key is still absent and STATES already holds MAX_STATES.
            if (st == null && STATES.size() < MAX_STATES) {
                st = created;
                STATES.put(key, st);
            }
        } finally {
            STATES_LOCK.unlockWrite(stamp);
        }
        return st;
    }

    static CausalState causalState(long bucket, UniversalEvent ue, long now) {
        // Plain get first, so an existing bucket costs no computeIfAbsent call.
        CausalState cs = CAUSAL_STATES.get(bucket);
        if (cs == null) {
            if (CAUSAL_STATES.size() >= MAX_CAUSAL_STATES) return null;
            // computeIfAbsent makes concurrent creators of one bucket share a single state.
            cs = CAUSAL_STATES.computeIfAbsent(bucket, k -> new CausalState());
        }
        // Last writer wins: these describe whichever event in the bucket arrived last.
        cs.category = ue.category;
        cs.phase = ue.phase;
        cs.subsystem = ue.subsystem;
        cs.value = ue.value;
        cs.shortCause = ue.shortCause;
        cs.lastSeenNs = now;
        cs.windowSeen.incrementAndGet();
        boolean newTarget;
        synchronized (cs) {
            // The target set is a plain fastutil set, so its check-and-add runs under the state's
            // monitor.
            newTarget = cs.targets.size() < MAX_VARIANTS_TRACKED && cs.targets.add(ue.targetHash);
        }
        if (newTarget) cs.variantCount.incrementAndGet();
        else cs.repeatedStateCount.incrementAndGet();
        if (ue.rootLike) cs.rootCount.incrementAndGet();
        if (ue.cascadeLike) cs.cascadeCount.incrementAndGet();
        // Example: values 2, 1, 3, 2 in one window give high-value hits 1, 1, 2, 3, so the bucket
        // is confirmed on the fourth event.
        if (ue.value >= HIGH_VALUE && cs.highValueHits.incrementAndGet() >= HIGH_VALUE_CONFIRM_HITS) cs.highValueConfirmed = true;
        cs.cascadeDominant = cs.cascadeCount.get() > cs.rootCount.get();
        return cs;
    }

    /**
     * Driven from the tick END handlers: about once a second the states are walked and the
     * summaries emitted; every WINDOW_NS the windows roll and queued history is saved.
     */
    static void onTick(long now) {
        // Gates in order: gate active, stall guard, tick budget, then walk interval; any refusal
        // skips the whole tick.
        if (!EvriNorRuntimeContext.STATE_LOGNOISE_ACTIVE) return;
        if (!EvriNorRuntimeContext.STALL_GUARD.allow(now)) return;
        if (EvriNorRuntimeContext.SERVER_THREAD != null ? EvriNorRuntimeContext.shouldSkipServer(now) : EvriNorRuntimeContext.shouldSkipClient(now)) return;
        long lastWalk = LAST_WALK_NS.get();
        if (lastWalk != 0L && now - lastWalk < WALK_INTERVAL_NS) return;
        // Set before the walk, so a second tick arriving during a long walk does not start
        // another.
        LAST_WALK_NS.set(now);
        walkStates(now);
        // Only the thread whose compareAndSet succeeds reports the end, so one storm yields one
        // end event.
        if (STORM_REPORTED.get() && !stormActive(now) && STORM_REPORTED.compareAndSet(true, false)) {
            EvriNorRuntimeContext.REPORTER.event("storm", "ended peakRate=" + EvriNorRuntimeContext.SIGNALS.lastStormPeakRate.get() + "/s");
        }
        // Runs after the walk, so summaries see the dominance and systemic flags it just set.
        SummaryEngine.emitCausalSummaryIfNeeded(now);
        if (REPORT_REQUESTED.get()) SummaryEngine.emitSmartSummaryIfNeeded(now);
        long windowStart = WINDOW_START_NS.get();
        // The first walk tick opens the window without rolling; the roll comes last so this tick's
        // summaries still see the full window counts.
        if (windowStart == 0L) {
            WINDOW_START_NS.set(now);
        } else if (now - windowStart >= WINDOW_NS) {
            WINDOW_START_NS.set(now);
            rollWindow(now);
        }
    }

    /**
     * Dominance, the adaptive family states and the systemic picture, from one pass over the
     * states.
     */
    static void walkStates(long now) {
        // Runs under the read lock only: the counters are atomics, so decide keeps counting while
        // the walk reads them.
        List<SigState> erroring = new ArrayList<>();
        Set<String> erroringFamilies = new HashSet<>();
        long score = 0L;
        long stamp = STATES_LOCK.readLock();
        try {
            for (SigState st : STATES.values()) {
                SummaryEngine.updateSummaryDominance(st, now);
                if (st.familyKey != null && !st.familyKey.isEmpty()) {
                    AdaptiveFamilyState af = ADAPTIVE_FAMILIES.computeIfAbsent(st.familyKey, k -> new AdaptiveFamilyState());
                    int seen = st.windowSeen.get();
                    // A family updates its priority only from states with lines this window;
                    // states sharing a family overwrite each other, the last one walked wins.
                    if (seen > 0) {
                        double heldBack = st.windowSuppressed.get() / (double) seen;
                        double importance = Math.min(1.0d, Math.max(0, st.importanceScore) / ADAPTIVE_FULL_IMPORTANCE);
                        af.adaptivePriority = 0.7d * heldBack + 0.3d * importance;
                        af.adaptiveConfidence = Math.min(1.0d, seen / ADAPTIVE_FULL_VOLUME);
                        af.maxObservedPriority = Math.max(af.maxObservedPriority, af.adaptivePriority);
                    }
                    if (st.summaryDominant) {
                        af.everDominant = true;
                        af.lastDominantNs = now;
                    }
                }
                // Erroring means level bucket 3 and recently active; every other state loses its
                // systemic flag at once.
                if (st.levelBucket >= 3 && SummaryEngine.stateRecentlyActive(st, now, SYSTEMIC_ACTIVE_NS)) {
                    erroring.add(st);
                    // Distinct families are counted by name, with the key in hex for states
                    // without a family.
                    erroringFamilies.add(st.familyKey == null || st.familyKey.isEmpty() ? Long.toHexString(st.persistedKey) : st.familyKey);
                    score += st.windowSeen.get();
                } else {
                    st.systemicCandidate = false;
                }
            }
        } finally {
            STATES_LOCK.unlockRead(stamp);
        }
        // Flags are written after the lock is released; with 3 or more families every erroring
        // state becomes a candidate, else none does.
        boolean systemic = erroringFamilies.size() >= SYSTEMIC_MIN_FAMILIES;
        for (SigState st : erroring) st.systemicCandidate = systemic;
        GLOBAL_SYSTEMIC_ACTIVE_FAMILIES.set(erroringFamilies.size());
        GLOBAL_SYSTEMIC_SCORE.set(systemic ? score : 0L);
    }

    /**
     * Window counters back to 0, long-idle states dropped, the self-protect score halved, and the
     * states queued for the history handed to CEILING and saved off the tick thread.
     */
    static void rollWindow(long now) {
        // The write lock keeps decide from inserting states while the map is iterated and trimmed.
        long stamp = STATES_LOCK.writeLock();
        try {
            ObjectIterator<Long2ObjectMap.Entry<SigState>> it = STATES.long2ObjectEntrySet().fastIterator();
            while (it.hasNext()) {
                SigState st = it.next().getValue();
                // An idle state is queued for the history before removal, so its counts still
                // reach CEILING at the end of this roll.
                if (now - st.lastSeenNs.get() > STATE_IDLE_DROP_NS) {
                    queuePersist(st);
                    it.remove();
                    continue;
                }
                // Only window counters are reset; lifetime counters, samples, importanceScore and
                // the lifetime set carry over.
                for (AtomicInteger c : new AtomicInteger[]{st.windowSeen, st.windowAllowed, st.windowSuppressed, st.windowUnique,
                        st.windowStructuralUnique, st.windowCausalUnique, st.familyUnique, st.normalizedUnique, st.importantAllowed,
                        st.cascadePassThrough, st.budgetPassThrough, st.reloadErrorPassThrough, st.noveltyPasses, st.familyNoveltyPasses,
                        st.positionVariantHits, st.workerRepeatHits, st.pathVariantHits, st.initOrderHits, st.universalBurstHits,
                        st.evolvingClusterHits, st.textureFamilyHits, st.lootOrderHits}) {
                    c.set(0);
                }
                synchronized (st) {
                    st.windowVariants.clear();
                    st.cascadeHits = 0;
                    st.selfProtectionSkips = 0;
                }
            }
        } finally {
            STATES_LOCK.unlockWrite(stamp);
        }
        // The ConcurrentHashMap iterator allows removal while decide keeps updating other buckets.
        Iterator<CausalState> causal = CAUSAL_STATES.values().iterator();
        while (causal.hasNext()) {
            CausalState cs = causal.next();
            if (now - cs.lastSeenNs > CAUSAL_IDLE_DROP_NS) {
                causal.remove();
                continue;
            }
            for (AtomicInteger c : new AtomicInteger[]{cs.windowSeen, cs.windowAllowed, cs.windowSuppressed, cs.variantCount,
                    cs.rootCount, cs.cascadeCount, cs.repeatedStateCount, cs.highValueHits}) {
                c.set(0);
            }
            // The descriptive fields and summary bookkeeping carry over; only the window picture
            // is reset.
            cs.highValueConfirmed = false;
            cs.cascadeDominant = false;
            synchronized (cs) {
                cs.targets.clear();
            }
        }
        // Halving makes the score decay: with no new cost, 1024 falls below the soft level of 64
        // after five rolls.
        SELFPROTECT_SCORE.set(SELFPROTECT_SCORE.get() / 2L);
        boolean queued = false;
        // Each queued state is recorded and removed one by one, so a state queued during the drain
        // is either recorded now or left for the next roll.
        for (Iterator<SigState> it = PERSIST_QUEUE.iterator(); it.hasNext(); ) {
            EvriNorRuntimeContext.CEILING.record(it.next());
            it.remove();
            queued = true;
        }
        // The save runs on a background task and only when something was recorded.
        if (queued) EvriNorRuntimeContext.scheduleAsync("EvriNor-history", EvriNorRuntimeContext.CEILING::save);
    }

    /**
     * The session's last report, every state handed to the history and saved at once, and all
     * state cleared for the next server session. The filter stays installed.
     */
    static void shutdown(long now) {
        // Emits the last report before clearing, while the states still exist.
        SummaryEngine.emitSummaryRows(now, SHUTDOWN_REPORT_ROWS);
        long stamp = STATES_LOCK.writeLock();
        try {
            for (SigState st : STATES.values()) EvriNorRuntimeContext.CEILING.record(st);
            STATES.clear();
        } finally {
            STATES_LOCK.unlockWrite(stamp);
        }
        // Saved on the calling thread, so the history is written before shutdown returns.
        for (SigState st : PERSIST_QUEUE) EvriNorRuntimeContext.CEILING.record(st);
        EvriNorRuntimeContext.CEILING.save();
        PERSIST_QUEUE.clear();
        CAUSAL_STATES.clear();
        ADAPTIVE_FAMILIES.clear();
        STATE_SUMMARY_QUEUE.clear();
        CAUSAL_SUMMARY_QUEUE.clear();
        REPORT_REQUESTED.set(false);
        STORM_REPORTED.set(false);
        // Every timestamp goes back to 0, so the next session starts with a fresh walk, window and
        // storm second.
        for (AtomicLong c : new AtomicLong[]{LAST_REPORT_NS, LAST_CANT_KEEP_UP_NS, LAST_WORLD_JOIN_NS, LAST_WALK_NS, WINDOW_START_NS,
                LAST_HEAVY_COST_NS, STORM_SECOND_START_NS, GLOBAL_SYSTEMIC_SCORE, SELFPROTECT_SCORE, SELFPROTECT_BYPASSES, SELFPROTECT_DROPS}) {
            c.set(0L);
        }
        STORM_SECOND_COUNT.set(0);
        GLOBAL_SYSTEMIC_ACTIVE_FAMILIES.set(0);
    }

    static void requestReport() {
        REPORT_REQUESTED.set(true);
    }

    static void queuePersist(SigState st) {
        if (st != null) PERSIST_QUEUE.add(st);
    }

    /**
     * Counts lines per second; a second at or over the storm rate starts or extends a storm, and
     * one that lasts marks cumulative pressure.
     */
    static void stormObserveEvent(long now) {
        long start = STORM_SECOND_START_NS.get();
        // Only the thread whose compareAndSet moves the start resets the count, so a new second is
        // reset once.
        if ((start == 0L || now - start >= STORM_SECOND_NS) && STORM_SECOND_START_NS.compareAndSet(start, now)) {
            STORM_SECOND_COUNT.set(0);
        }
        int count = STORM_SECOND_COUNT.incrementAndGet();
        // Lines below the rate only count; the 16th line in a second starts or extends a storm.
        if (count < STORM_RATE_PER_SEC) return;
        RuntimeSignals signals = EvriNorRuntimeContext.SIGNALS;
        // An inactive storm starts a new one: its start time is set and its peak cleared.
        if (!stormActive(now)) {
            signals.lastStormStartNs.set(now);
            signals.lastStormPeakRate.set(0L);
        }
        signals.lastStormActiveNs.set(now);
        if (count > signals.lastStormPeakRate.get()) signals.lastStormPeakRate.set(count);
        // A storm running for 10 s or more marks pressure on every further storm-rate line.
        if (now - signals.lastStormStartNs.get() >= STORM_PRESSURE_AFTER_NS) signals.lastStormPressureNs.set(now);
        // Reported once per storm; onTick clears the flag when the storm ends.
        if (STORM_REPORTED.compareAndSet(false, true)) {
            EvriNorRuntimeContext.REPORTER.event("storm", "started rate>=" + count + "/s");
        }
    }

    static boolean stormActive(long now) {
        long last = EvriNorRuntimeContext.SIGNALS.lastStormActiveNs.get();
        // Active for 2 s after the last storm-rate line; 0 means no storm yet.
        return last != 0L && now - last <= STORM_HOLD_NS;
    }

    /**
     * 0 without an active storm, else 1 to 4 as the peak rate doubles over the storm rate.
     */
    static int stormSeverity(long now) {
        if (!stormActive(now)) return 0;
        long peak = EvriNorRuntimeContext.SIGNALS.lastStormPeakRate.get();
        // Example: a peak of 70 reaches 16 × 4 = 64 but not 128, giving 3; a peak of 40 gives 2.
        if (peak >= STORM_RATE_PER_SEC * 8L) return 4;
        if (peak >= STORM_RATE_PER_SEC * 4L) return 3;
        if (peak >= STORM_RATE_PER_SEC * 2L) return 2;
        return 1;
    }

    static boolean cumulativePressureActive(long now) {
        long last = EvriNorRuntimeContext.SIGNALS.lastStormPressureNs.get();
        // Held for 15 s after the last pressure mark; 0 means none yet.
        return last != 0L && now - last <= PRESSURE_HOLD_NS;
    }

    static boolean globalSystemicFailureActive(long now) {
        // Reads the family count from the last walk; the time argument is not used.
        return GLOBAL_SYSTEMIC_ACTIVE_FAMILIES.get() >= SYSTEMIC_MIN_FAMILIES;
    }

    /**
     * Every call costs a little; a bypass (passed unclassified) and a drop (held back
     * unclassified) cost more and are counted on the state.
     */
    static void recordSelfProtectCost(SigState st, long now, boolean bypass, boolean summaryWork, boolean drop) {
        // Example: a drop costs 1 + 2 = 3, a bypass 1 + 1 = 2, and summary work adds 1 more to
        // either.
        long cost = SELFPROTECT_WORK_COST;
        if (bypass) {
            cost += SELFPROTECT_BYPASS_COST;
            SELFPROTECT_BYPASSES.incrementAndGet();
            // A bypass with a null state, as when STATES is full, is counted only globally.
            if (st != null) st.budgetPassThrough.incrementAndGet();
        }
        if (summaryWork) cost += SELFPROTECT_WORK_COST;
        if (drop) {
            cost += SELFPROTECT_DROP_COST;
            SELFPROTECT_DROPS.incrementAndGet();
            if (st != null) st.selfProtectionSkips++;
        }
        SELFPROTECT_SCORE.addAndGet(cost);
    }

    static boolean selfProtectSoftActive(long now) {
        // The three levels ignore the time argument and read the running score.
        return SELFPROTECT_SCORE.get() >= SELFPROTECT_SOFT_SCORE;
    }

    static boolean selfProtectHardActive(long now) {
        return SELFPROTECT_SCORE.get() >= SELFPROTECT_HARD_SCORE;
    }

    static boolean selfProtectExtremeActive(long now) {
        return SELFPROTECT_SCORE.get() >= SELFPROTECT_EXTREME_SCORE;
    }

    static boolean isHardImportant(SigState st) {
        // Needs level bucket 3 and either an importanceScore of 5 or more, or two important passes
        // this window.
        return st != null && st.levelBucket >= 3
                && (st.importanceScore >= IMPORTANCE_HARD || st.importantAllowed.get() >= IMPORTANT_HARD_PASSES);
    }

    static boolean isMediumImportant(SigState st) {
        // Any level qualifies: a score of 3 or more, or at least one important pass this window.
        return st != null && (st.importanceScore >= IMPORTANCE_MEDIUM || st.importantAllowed.get() > 0);
    }

    static boolean isCascadeHard(SigState st) {
        // Needs the systemic flag and 3 or more cascade hits in the window.
        return st != null && st.systemicCandidate && st.cascadeHits >= CASCADE_HARD_HITS;
    }

    static boolean isCascadeMedium(SigState st) {
        // Two cascade hits, or a single hit while the state is systemic.
        return st != null && (st.cascadeHits >= CASCADE_MEDIUM_HITS || (st.systemicCandidate && st.cascadeHits > 0));
    }

    static boolean isReloadErrorFamily(String family) {
        return family != null && RELOAD_ERROR_FAMILIES.contains(family);
    }

    static boolean highImpactResourceFamily(String family) {
        return family != null && HIGH_IMPACT_RESOURCE_FAMILIES.contains(family);
    }

    static boolean protectedAggressiveFamily(String family) {
        return family != null && PROTECTED_AGGRESSIVE_FAMILIES.contains(family);
    }

    /**
     * A state whose family hint is missing or only emergent or generic, and whose universal
     * category is set.
     */
    static boolean shouldPreferUniversalOverHint(SigState st) {
        if (st == null || st.universalCategory == 0) return false;
        String f = st.familyKey;
        // True for a missing hint, an emergent hint starting with "e:", or the generic
        // repetitive-info family.
        return f == null || f.isEmpty() || f.startsWith("e:") || "generic_repetitive_info".equals(f);
    }

    /**
     * The reload twin of SummaryEngine.effectiveRecentImportantSignals.
     */
    static int effectiveRecentReloadSignals(SigState st, long now) {
        if (st == null) return 0;
        // Uses the window's reload passes; right after a roll reset them, a pass within the last
        // 10 s still counts as 1.
        int window = st.reloadErrorPassThrough.get();
        if (window > 0) return window;
        long last = st.lastReloadPassNs;
        return last != 0L && (now - last) <= WINDOW_NS ? 1 : 0;
    }

    static AdaptiveFamilyState adaptiveFamilyState(String familyKey) {
        // Guards null because ConcurrentHashMap.get throws on a null key.
        return familyKey == null ? null : ADAPTIVE_FAMILIES.get(familyKey);
    }

    static int clamp(int v, int lo, int hi) {
        // If lo exceeds hi the result is lo.
        return Math.max(lo, Math.min(hi, v));
    }

    static long clamp(long v, long lo, long hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    static boolean containsAnyText(String text, String[] tokens) {
        // Does no case folding: text must already be lowercase for the tokens to match.
        return uevContainsAnyLower(text, tokens);
    }

    /**
     * The server's overload line, matched in its original case.
     */
    static boolean containsCantKeepUp(String text) {
        // Matched only in this exact case and punctuation.
        return text != null && text.contains("Can't keep up!");
    }

    static boolean uevBlank(String s) {
        // Whitespace-only text counts as blank.
        return s == null || s.trim().isEmpty();
    }

    static String uevSafe(String s) {
        return LogFxSupport.safeStr(s);
    }

    static String uevShort(String s, int max) {
        return LogFxSupport.safeShort(s, max);
    }

    static String uevCollapse(String s) {
        return LogFxSupport.collapseWhitespace(s);
    }

    static boolean uevContainsAny(String text, String... needles) {
        return LogFxSupport.containsAnyIgnoreCase(text, needles);
    }

    /**
     * For text already lowercased: plain substring checks.
     */
    static boolean uevContainsAnyLower(String lower, String... needles) {
        // Null or empty needles are skipped; an empty needle would otherwise match any text.
        if (lower == null || lower.isEmpty() || needles == null) return false;
        for (String n : needles) {
            if (n != null && !n.isEmpty() && lower.contains(n)) return true;
        }
        return false;
    }

    static boolean uevFind(Pattern p, String s) {
        // Uses find, so a match anywhere in the text counts.
        return s != null && !s.isEmpty() && p.matcher(s).find();
    }

    static int uevCount(Pattern p, String s) {
        // Counts non-overlapping matches left to right; FV_NUMERIC on "a1 b22" gives 2.
        if (s == null || s.isEmpty()) return 0;
        Matcher m = p.matcher(s);
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    static String uevExtractFirst(Pattern p, String s) {
        if (s == null || s.isEmpty()) return "";
        Matcher m = p.matcher(s);
        // Empty when nothing matches, so callers cannot tell an empty match from none.
        return m.find() ? m.group() : "";
    }

    static boolean emergentContains(String a, String b, String c, String needle) {
        // No null checks: all three texts must be non-null.
        return a.contains(needle) || b.contains(needle) || c.contains(needle);
    }

    static boolean emergentStopWord(String s) {
        for (String w : EMERGENT_STOP_WORDS) {
            if (w.equals(s)) return true;
        }
        return false;
    }

    /**
     * 1 INFO, 2 WARN, 3 ERROR or FATAL, 0 for anything else.
     */
    static int levelBucket(Level lvl) {
        if (lvl == null) return 0;
        if (lvl == Level.INFO) return 1;
        if (lvl == Level.WARN) return 2;
        // isMoreSpecificThan(ERROR) is true for ERROR, FATAL, OFF and any custom level at or below
        // ERROR's int level; DEBUG and TRACE fall through to 0.
        return eligibleErrorLevel(lvl) ? 3 : 0;
    }

    static boolean eligibleErrorLevel(Level lvl) {
        // Level null never counts as an error level.
        return lvl != null && lvl.isMoreSpecificThan(Level.ERROR);
    }

    // Category codes as in UniversalClassifier.inferUniversalCategory.
    static String categoryName(int category) {
        switch (category) {
            case 1: return "parse failure";
            case 2: return "class resolution failure";
            case 3: return "unresolved reference";
            case 4: return "init order error";
            case 5: return "transform failure";
            case 6: return "repeated state warning";
            case 7: return "resource processing failure";
            case 8: return "cascade";
            case 9: return "info noise";
            case 10: return "runtime error";
            default: return "unknown";
        }
    }

    // Phase codes as in UniversalClassifier.inferUniversalPhaseFromCombined.
    static String phaseName(int phase) {
        switch (phase) {
            case 2: return "startup";
            case 3: return "reload";
            case 4: return "world-join";
            case 5: return "runtime";
            case 6: return "shutdown";
            default: return "unknown";
        }
    }

    // Subsystem codes as in UniversalClassifier.inferUniversalSubsystem.
    static String subsystemName(int subsystem) {
        switch (subsystem) {
            case 1: return "parse";
            case 2: return "registry";
            case 3: return "class";
            case 4: return "transform";
            case 5: return "mixin";
            case 6: return "resource";
            case 7: return "worldgen";
            case 8: return "network";
            case 9: return "render";
            case 10: return "other";
            case 11: return "entity";
            default: return "unknown";
        }
    }

    // Derivation codes as in UniversalClassifier.buildUniversalEvent.
    static String derivationName(int derivation) {
        switch (derivation) {
            case 1: return "root";
            case 2: return "cascade";
            case 5: return "isolated";
            default: return "unknown";
        }
    }

    /**
     * INFO lines that come in bulk, known by their opening word ("Loaded", "Registering", ...).
     */
    static boolean looksHighlyRepetitiveInfo(String logger, String sig) {
        // The logger argument is not read; the text is lowercased with the root locale before the
        // start-anchored match.
        return sig != null && FV_INFO_NOISE.matcher(sig.toLowerCase(Locale.ROOT)).find();
    }

    /**
     * A texture that could not be loaded or found, named in the logger, message or throwable.
     */
    static boolean isTextureLoadMessage(String logger, String sig, String thrown) {
        String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
        String s = sig == null ? "" : sig.toLowerCase(Locale.ROOT);
        String t = thrown == null ? "" : thrown.toLowerCase(Locale.ROOT);
        boolean textureLike = l.contains("texture") || l.contains("atlas") || s.contains("texture") || s.contains(".png");
        // Example: "Texture x.png not found" is texture-like and holds "not found", so it matches;
        // a texture line with no failure phrase matches only when the throwable text names
        // FileNotFoundException.
        return textureLike && (uevContainsAnyLower(s, "missing", "failed to load", "unable to load", "not found", "does not exist")
                || t.contains("filenotfoundexception"));
    }

    // Forwarders: the classifier, summary and support members under the names their callers use.

    static long adaptiveSummaryCooldown(CausalState cs) {
        return SummaryEngine.adaptiveSummaryCooldown(cs);
    }

    static int adaptiveSummaryThreshold(CausalState cs, long now) {
        return SummaryEngine.adaptiveSummaryThreshold(cs, now);
    }

    static String bestSummarySample(SigState st) {
        return SummaryEngine.bestSummarySample(st);
    }

    static int bucketLogger(String loggerName) {
        return UniversalClassifier.bucketLogger(loggerName);
    }

    static int bucketThread(String threadName) {
        return UniversalClassifier.bucketThread(threadName);
    }

    static String buildCausalSummary(CausalState cs) {
        return SummaryEngine.buildCausalSummary(cs);
    }

    static String canonicalBlockEntitySkipMissingIdText(String s) {
        return UniversalClassifier.canonicalBlockEntitySkipMissingIdText(s);
    }

    static String canonicalBlockEntityStructuralText(String s) {
        return UniversalClassifier.canonicalBlockEntityStructuralText(s);
    }

    static String canonicalChunkUnknownRegistryRecoverableText(String s) {
        return UniversalClassifier.canonicalChunkUnknownRegistryRecoverableText(s);
    }

    static String canonicalClassMissingLoadErrorText(String s) {
        return UniversalClassifier.canonicalClassMissingLoadErrorText(s);
    }

    static String canonicalCompatRegistrationRepeatText(String s) {
        return UniversalClassifier.canonicalCompatRegistrationRepeatText(s);
    }

    static String canonicalDynamicAssetGenerationFailureText(String s) {
        return UniversalClassifier.canonicalDynamicAssetGenerationFailureText(s);
    }

    static String canonicalEmbeddiumTaintRepeatText(String s) {
        return UniversalClassifier.canonicalEmbeddiumTaintRepeatText(s);
    }

    static String canonicalEntityMissingAttributesRepeatText(String s) {
        return UniversalClassifier.canonicalEntityMissingAttributesRepeatText(s);
    }

    static String canonicalGsonResourceFailureText(String s) {
        return UniversalClassifier.canonicalGsonResourceFailureText(s);
    }

    static String canonicalHolderReplacingValueRepeatText(String s) {
        return UniversalClassifier.canonicalHolderReplacingValueRepeatText(s);
    }

    static String canonicalIngredientRemovalStructuralText(String s) {
        return UniversalClassifier.canonicalIngredientRemovalStructuralText(s);
    }

    static String canonicalInvalidStatisticUnknownEntryText(String s) {
        return UniversalClassifier.canonicalInvalidStatisticUnknownEntryText(s);
    }

    static String canonicalMissingSoundEventRepeatText(String s) {
        return UniversalClassifier.canonicalMissingSoundEventRepeatText(s);
    }

    static String canonicalMissingTextureSpam(String s) {
        return UniversalClassifier.canonicalMissingTextureSpam(s);
    }

    static String canonicalMixinRepeatWarningText(String s) {
        return UniversalClassifier.canonicalMixinRepeatWarningText(s);
    }

    static String canonicalModelResourceMissingText(String s) {
        return UniversalClassifier.canonicalModelResourceMissingText(s);
    }

    static String canonicalModelVariantMissingText(String s) {
        return UniversalClassifier.canonicalModelVariantMissingText(s);
    }

    static String canonicalPairStructuralText(String logger, String current, String thrown) {
        return UniversalClassifier.canonicalPairStructuralText(logger, current, thrown);
    }

    static String canonicalRaidEntityRemovedCleanupText(String s) {
        return UniversalClassifier.canonicalRaidEntityRemovedCleanupText(s);
    }

    static String canonicalRegistryObjectIdMismatchText(String s) {
        return UniversalClassifier.canonicalRegistryObjectIdMismatchText(s);
    }

    static String canonicalRendererLayerIncompatibleRepeatText(String s) {
        return UniversalClassifier.canonicalRendererLayerIncompatibleRepeatText(s);
    }

    static String canonicalShaderPropertyMapStructuralText(String s) {
        return UniversalClassifier.canonicalShaderPropertyMapStructuralText(s);
    }

    static String canonicalSoundAssetMissingText(String s) {
        return UniversalClassifier.canonicalSoundAssetMissingText(s);
    }

    static String canonicalSoundEventMissingText(String s) {
        return UniversalClassifier.canonicalSoundEventMissingText(s);
    }

    static String canonicalTextureAtlasOrAssetMissingText(String s) {
        return UniversalClassifier.canonicalTextureAtlasOrAssetMissingText(s);
    }

    static String canonicalTextureReferenceMissingText(String s) {
        return UniversalClassifier.canonicalTextureReferenceMissingText(s);
    }

    static String canonicalUniversalSpecialCause(String message, String thrown) {
        return UniversalClassifier.canonicalUniversalSpecialCause(message, thrown);
    }

    static String canonicalUnknownAttributeRepeatText(String s) {
        return UniversalClassifier.canonicalUnknownAttributeRepeatText(s);
    }

    static String canonicalUnknownStructureReferenceDiscardedText(String s) {
        return UniversalClassifier.canonicalUnknownStructureReferenceDiscardedText(s);
    }

    static String canonicalUnknownStructureStartText(String s) {
        return UniversalClassifier.canonicalUnknownStructureStartText(s);
    }

    static String canonicalUnrecognizedRecipeRemovedText(String s) {
        return UniversalClassifier.canonicalUnrecognizedRecipeRemovedText(s);
    }

    static String canonicalVersionCheckRemoteParseFailureText(String s) {
        return UniversalClassifier.canonicalVersionCheckRemoteParseFailureText(s);
    }

    static String classifyLogFamily(String logger, String sig, String thrown, Level lvl) {
        return UniversalClassifier.classifyLogFamily(logger, sig, thrown, lvl);
    }

    static String collapseUniversalPairShape(String logger, String sig, String thrown) {
        return UniversalClassifier.collapseUniversalPairShape(logger, sig, thrown);
    }

    static String collapseWhitespace(String s) {
        return LogFxSupport.collapseWhitespace(s);
    }

    static List<ReportRow> collectTopReportRows(long now, int maxRows) {
        return SummaryEngine.collectTopReportRows(now, maxRows);
    }

    static long computeSummarySignature(SigState st) {
        return SummaryEngine.computeSummarySignature(st);
    }

    static int deriveUniversalCategory(FeatureVector fv) {
        return UniversalClassifier.deriveUniversalCategory(fv);
    }

    static boolean duplicateSummarySuppressed(SigState st, long now, long sig) {
        return SummaryEngine.duplicateSummarySuppressed(st, now, sig);
    }

    static int effectiveRecentImportantSignals(SigState st, long now) {
        return SummaryEngine.effectiveRecentImportantSignals(st, now);
    }

    static String emergentFamily(String logger, String sig, String thrown, Level lvl) {
        return UniversalClassifier.emergentFamily(logger, sig, thrown, lvl);
    }

    static String emergentFamilyLabel(String family) {
        return UniversalClassifier.emergentFamilyLabel(family);
    }

    static String emergentShapeFromNormalized(String normalized) {
        return UniversalClassifier.emergentShapeFromNormalized(normalized);
    }

    static String emergentShapeToken(String raw) {
        return UniversalClassifier.emergentShapeToken(raw);
    }

    static String emergentZone(String logger, String sig, String thrown) {
        return UniversalClassifier.emergentZone(logger, sig, thrown);
    }

    static FeatureVector extractFeatures(long now, Level lvl, String loggerName, String threadName, String message, String thrown) {
        return UniversalClassifier.extractFeatures(now, lvl, loggerName, threadName, message, thrown);
    }

    static String familySamplesSummary(SigState st) {
        return SummaryEngine.familySamplesSummary(st);
    }

    static long featureContextHash(FeatureVector fv) {
        return UniversalClassifier.featureContextHash(fv);
    }

    static long fnv1a64(CharSequence s) {
        // Hash of message, logger and normalized text for the variant sets, and of the family hint
        // or logger and shape for the state key.
        return LogFxSupport.fnv1a64(s);
    }

    static long fnv1aInt(long h, int v) {
        // Mixes the variant kind into a hash, which keeps the five kinds apart inside one variant
        // set.
        return LogFxSupport.fnv1aInt(h, v);
    }

    static String formatSummaryLine(SummaryBucket b) {
        return SummaryEngine.formatSummaryLine(b);
    }

    static boolean hasAsciiDigit(String s) {
        return UniversalClassifier.hasAsciiDigit(s);
    }

    static int inferCategoryConfidence(int category) {
        return UniversalClassifier.inferCategoryConfidence(category);
    }

    static int inferPhaseConfidence(int phase) {
        return UniversalClassifier.inferPhaseConfidence(phase);
    }

    static int inferSubsystemConfidence(int subsystem) {
        return UniversalClassifier.inferSubsystemConfidence(subsystem);
    }

    static int inferUniversalPhaseFromCombined(String combined, long now) {
        return UniversalClassifier.inferUniversalPhaseFromCombined(combined, now);
    }

    static int inferUniversalValue(int category, int subsystem, String combined) {
        return UniversalClassifier.inferUniversalValue(category, subsystem, combined);
    }

    static boolean isBlockEntitySkipMissingIdText(String logger, String s) {
        return UniversalClassifier.isBlockEntitySkipMissingIdText(logger, s);
    }

    static boolean isBlockEntityStructuralText(String s) {
        return UniversalClassifier.isBlockEntityStructuralText(s);
    }

    static boolean isChunkUnknownRegistryRecoverableText(String logger, String s) {
        return UniversalClassifier.isChunkUnknownRegistryRecoverableText(logger, s);
    }

    static boolean isClassMissingLoadErrorText(String logger, String s) {
        return UniversalClassifier.isClassMissingLoadErrorText(logger, s);
    }

    static boolean isCompatRegistrationRepeatText(String logger, String s) {
        return UniversalClassifier.isCompatRegistrationRepeatText(logger, s);
    }

    static boolean isDynamicAssetGenerationFailureText(String logger, String s) {
        return UniversalClassifier.isDynamicAssetGenerationFailureText(logger, s);
    }

    static boolean isEmbeddiumTaintRepeatText(String logger, String s) {
        return UniversalClassifier.isEmbeddiumTaintRepeatText(logger, s);
    }

    static boolean isEntityMissingAttributesRepeatText(String logger, String s) {
        return UniversalClassifier.isEntityMissingAttributesRepeatText(logger, s);
    }

    static boolean isGsonResourceFailureText(String s) {
        return UniversalClassifier.isGsonResourceFailureText(s);
    }

    static boolean isHolderReplacingValueRepeatText(String logger, String s) {
        return UniversalClassifier.isHolderReplacingValueRepeatText(logger, s);
    }

    static boolean isIngredientRemovalStructuralText(String logger, String s) {
        return UniversalClassifier.isIngredientRemovalStructuralText(logger, s);
    }

    static boolean isInvalidStatisticUnknownEntryText(String logger, String s) {
        return UniversalClassifier.isInvalidStatisticUnknownEntryText(logger, s);
    }

    static boolean isMissingSoundEventRepeatText(String logger, String s) {
        return UniversalClassifier.isMissingSoundEventRepeatText(logger, s);
    }

    static boolean isMissingTextureSpam(String s) {
        return UniversalClassifier.isMissingTextureSpam(s);
    }

    static boolean isMixinRepeatWarningText(String logger, String s) {
        return UniversalClassifier.isMixinRepeatWarningText(logger, s);
    }

    static boolean isModelResourceMissingText(String logger, String s) {
        return UniversalClassifier.isModelResourceMissingText(logger, s);
    }

    static boolean isModelVariantMissingText(String logger, String s) {
        return UniversalClassifier.isModelVariantMissingText(logger, s);
    }

    static boolean isRaidEntityRemovedCleanupText(String logger, String s) {
        return UniversalClassifier.isRaidEntityRemovedCleanupText(logger, s);
    }

    static boolean isRegistryObjectIdMismatchText(String s) {
        return UniversalClassifier.isRegistryObjectIdMismatchText(s);
    }

    static boolean isRegistryRealizationMessage(String logger, String message, String thrown) {
        return UniversalClassifier.isRegistryRealizationMessage(logger, message, thrown);
    }

    static boolean isRendererLayerIncompatibleRepeatText(String logger, String s) {
        return UniversalClassifier.isRendererLayerIncompatibleRepeatText(logger, s);
    }

    static boolean isShaderPropertyMapDetailText(String logger, String s) {
        return UniversalClassifier.isShaderPropertyMapDetailText(logger, s);
    }

    static boolean isShaderPropertyMapHeaderText(String logger, String s) {
        return UniversalClassifier.isShaderPropertyMapHeaderText(logger, s);
    }

    static boolean isShaderPropertyMapStructuralText(String logger, String s) {
        return UniversalClassifier.isShaderPropertyMapStructuralText(logger, s);
    }

    static boolean isSoundAssetMissingText(String logger, String s) {
        return UniversalClassifier.isSoundAssetMissingText(logger, s);
    }

    static boolean isSoundEventMissingText(String logger, String s) {
        return UniversalClassifier.isSoundEventMissingText(logger, s);
    }

    static boolean isSummaryDominant(SigState st) {
        return SummaryEngine.isSummaryDominant(st);
    }

    static boolean isTextureAtlasOrAssetMissingText(String logger, String s) {
        return UniversalClassifier.isTextureAtlasOrAssetMissingText(logger, s);
    }

    static boolean isTextureReferenceMissingText(String logger, String s) {
        return UniversalClassifier.isTextureReferenceMissingText(logger, s);
    }

    static boolean isUniversalAdvancementLoadText(String s) {
        return UniversalClassifier.isUniversalAdvancementLoadText(s);
    }

    static boolean isUniversalBiomeListPendingText(String s) {
        return UniversalClassifier.isUniversalBiomeListPendingText(s);
    }

    static boolean isUniversalBlockstateLoadText(String s) {
        return UniversalClassifier.isUniversalBlockstateLoadText(s);
    }

    static boolean isUniversalEntityStateText(String s) {
        return UniversalClassifier.isUniversalEntityStateText(s);
    }

    static boolean isUniversalSpriteFrameText(String s) {
        return UniversalClassifier.isUniversalSpriteFrameText(s);
    }

    static boolean isUniversalTagMissingRefsText(String s) {
        return UniversalClassifier.isUniversalTagMissingRefsText(s);
    }

    static boolean isUnknownAttributeRepeatText(String logger, String s) {
        return UniversalClassifier.isUnknownAttributeRepeatText(logger, s);
    }

    static boolean isUnknownStructureReferenceDiscardedText(String logger, String s) {
        return UniversalClassifier.isUnknownStructureReferenceDiscardedText(logger, s);
    }

    static boolean isUnknownStructureStartText(String logger, String s) {
        return UniversalClassifier.isUnknownStructureStartText(logger, s);
    }

    static boolean isUnrecognizedRecipeRemovedText(String logger, String s) {
        return UniversalClassifier.isUnrecognizedRecipeRemovedText(logger, s);
    }

    static boolean isVersionCheckRemoteParseFailureText(String logger, String s) {
        return UniversalClassifier.isVersionCheckRemoteParseFailureText(logger, s);
    }

    static long mix64(long z) {
        // Spreads the bits of a family or shape hash before it becomes a STATES key.
        return LogFxSupport.mix64(z);
    }

    static boolean needsUniversalNormalization(String s) {
        return UniversalClassifier.needsUniversalNormalization(s);
    }

    static String normalizeUniversalBaseText(String s) {
        // decide compares the hash of this text to find lines that differ only in parts the
        // normalizer rewrites.
        return UniversalClassifier.normalizeUniversalBaseText(s);
    }

    static void offerReportRow(ArrayList<ReportRow> rows, ReportRow row, int maxRows) {
        SummaryEngine.offerReportRow(rows, row, maxRows);
    }

    static void rememberSummarySample(SigState st, String sample) {
        SummaryEngine.rememberSummarySample(st, sample);
    }

    static boolean reportRowStillUseful(SigState st, long now) {
        return SummaryEngine.reportRowStillUseful(st, now);
    }

    static String safeShort(String s, int max) {
        return LogFxSupport.safeShort(s, max);
    }

    static long scoreForReport(SigState st, long now) {
        return SummaryEngine.scoreForReport(st, now);
    }

    static boolean shouldEmitCausalSummary(CausalState cs, long now) {
        return SummaryEngine.shouldEmitCausalSummary(cs, now);
    }

    static boolean shouldEmitSummaryForState(SigState st, long now) {
        return SummaryEngine.shouldEmitSummaryForState(st, now);
    }

    static boolean stateRecentlyActive(SigState st, long now, long maxAgeNs) {
        return SummaryEngine.stateRecentlyActive(st, now, maxAgeNs);
    }

    static long summaryCountBucket(long v) {
        return SummaryEngine.summaryCountBucket(v);
    }

    static String summaryLineForState(SigState st) {
        return SummaryEngine.summaryLineForState(st);
    }

    static int summaryPriorityScore(SigState st) {
        return SummaryEngine.summaryPriorityScore(st);
    }

    static SummaryBucket toSummaryBucket(long key, SigState st) {
        return SummaryEngine.toSummaryBucket(key, st);
    }

    static void tryEmitCausalSummary(CausalState cs, long now) {
        SummaryEngine.tryEmitCausalSummary(cs, now);
    }

    static String uevCanonicalizeText(String s) {
        return UniversalClassifier.uevCanonicalizeText(s);
    }

    static String universalCanonicalShapeFromParts(String message, String shape, String throwable) {
        return UniversalClassifier.universalCanonicalShapeFromParts(message, shape, throwable);
    }

    static long universalCanonicalShapeHash(String shape) {
        return UniversalClassifier.universalCanonicalShapeHash(shape);
    }

    static String universalCategoryName(int cat) {
        return UniversalClassifier.universalCategoryName(cat);
    }

    static long universalCausalBucket(int phase, int subsystem, int category, int derivation, long causeHash) {
        return UniversalClassifier.universalCausalBucket(phase, subsystem, category, derivation, causeHash);
    }

    static long universalCauseHash(int category, int subsystem, String shortCause, String shortThrowable) {
        return UniversalClassifier.universalCauseHash(category, subsystem, shortCause, shortThrowable);
    }

    static String universalCauseSampleFromShape(String shape, String thrown) {
        return UniversalClassifier.universalCauseSampleFromShape(shape, thrown);
    }

    static long universalNormalizedCauseHash(UniversalEvent ue) {
        return UniversalClassifier.universalNormalizedCauseHash(ue);
    }

    static String universalNormalizedCauseKey(UniversalEvent ue) {
        return UniversalClassifier.universalNormalizedCauseKey(ue);
    }

    static boolean universalReloadStillHot(long now) {
        return UniversalClassifier.universalReloadStillHot(now);
    }

    static String universalShapeSample(String message) {
        // Used both in the fallback state key and, cut to 140 characters, as a new state's
        // signatureLabel.
        return UniversalClassifier.universalShapeSample(message);
    }

    static String universalShortCauseFromParts(String message, String thrown, String shape, String throwableHead) {
        return UniversalClassifier.universalShortCauseFromParts(message, thrown, shape, throwableHead);
    }

    static String universalShortTarget(String message) {
        return UniversalClassifier.universalShortTarget(message);
    }

    static String universalShortThrowable(String thrown) {
        return UniversalClassifier.universalShortThrowable(thrown);
    }

    static boolean universalSummaryPreferred(SigState st) {
        return SummaryEngine.universalSummaryPreferred(st);
    }

    static long universalTargetHash(String shortTarget) {
        return UniversalClassifier.universalTargetHash(shortTarget);
    }

    static long universalThrowableHash(String shortThrowable) {
        return UniversalClassifier.universalThrowableHash(shortThrowable);
    }

    static boolean universalWorldJoinStillHot(long now) {
        return UniversalClassifier.universalWorldJoinStillHot(now);
    }
}
