/*
 * Checks UniversalClassifier on sample log lines and SummaryEngine's choice of tag. The event
 * helper builds a WARN event whose raw and formatted text are the same line, with empty thrown
 * text. Only the logger and message steer each result. The tag helper fills the few SigState
 * fields the tier rule reads, then keeps the leading bracketed tag of the formatted summary line.
 */
package evrinor.evrinor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;

/**
 * The classifier with the gate's patterns in place, and the summary tiers from the gate's rules.
 */
class LogNoiseGateRulesTest {
    static UniversalEvent event(String logger, String message) {
        return UniversalClassifier.buildUniversalEvent(logger, Level.WARN, message, message, "", 1L);
    }

    @Test
    void textureRegistryAndClassMissingLinesGetTheirFamilyAndNormalizedText() {
        String textureLogger = "net.minecraft.client.renderer.texture.TextureAtlas";
        String texture = "Texture minecraft:textures/atlas/blocks.png:mymod:block/foo_1 does not exist";
        // One line yields three views: a family key prefixed u:, a base text naming the family in
        // words, and a canonical shape that keeps the sentence but puts <id> in place of the
        // resource path.
        assertEquals("u:texture_atlas_or_asset_missing", UniversalClassifier.classifyLogFamily(textureLogger, texture, "", Level.WARN));
        assertEquals("texture atlas or asset missing", UniversalClassifier.normalizeUniversalBaseText(texture));
        assertEquals("texture <id> does not exist", event(textureLogger, texture).canonicalShape);

        String registryLogger = "net.minecraftforge.registries.ForgeRegistry";
        String registry = "Registry entry listened registry entry [minecraft:item / mymod:gadget_1] was not realized";
        assertEquals("u:registry_realization_repeat", UniversalClassifier.classifyLogFamily(registryLogger, registry, "", Level.WARN));
        assertEquals("registry entry listened registry entry [<registry> / <id>] was not realized", UniversalClassifier.universalShapeSample(registry));
        // The bucket must not depend on the entry id: swapping mymod:gadget_1 for othermod:widget
        // lands in the same bucket.
        assertEquals(UniversalClassifier.registryRealizationBucket(registry),
                UniversalClassifier.registryRealizationBucket(registry.replace("mymod:gadget_1", "othermod:widget")));

        String missing = "Error loading class: com/example/Missing_1 (java.lang.ClassNotFoundException: com/example/Missing_1)";
        assertEquals("u:class_missing_load_error", UniversalClassifier.classifyLogFamily("mixin", missing, "", Level.WARN));
        assertEquals("class missing load error", UniversalClassifier.normalizeUniversalBaseText(missing));
        UniversalEvent ue = event("mixin", missing);
        // The class path is reduced to the <class> placeholder, and this event falls in category
        // 2. Compare category 8 for the stack-trace case below.
        assertEquals("<class>", ue.shortTarget);
        assertEquals(2, ue.category);

        // One line exercises several placeholders at once: BlockPos coordinates, entity type,
        // UUID, dotted class name, 0x hex address and number. The single-quoted word comes back as
        // a double-quoted <quoted>, and the whole text is lower-cased.
        assertEquals("block at blockpos{<pos>} for entity[<type>] with <uuid> in <class> at <hex> after <num> ticks \"<quoted>\"",
                UniversalClassifier.normalizeUniversalBaseText("Block at BlockPos{x=1, y=64, z=-3} for Entity[Zombie, 4] with "
                        + "123e4567-e89b-12d3-a456-426614174000 in com.example.mod.SomeThing at 0x7f3a2b1c after 1200 ticks 'stuck'"));
    }

    @Test
    void backslashPathsHashesWithoutAHyphenAndTheStructureTemplateAreNormalized() {
        // A backslash path collapses to <path>, and a hash after @ with no 0x prefix still becomes
        // <hex>. The structure line is rewritten into fixed wording, with the quoted id and chunk
        // coordinates dropped.
        assertEquals("failed to read mod file <path>",
                UniversalClassifier.normalizeUniversalBaseText("Failed to read mod file C:\\Users\\alice\\mods\\foo.jar"));
        assertEquals("skipping invalid listener <class>@<hex>",
                UniversalClassifier.normalizeUniversalBaseText("Skipping invalid listener net.minecraft.world.level.block.Block@6d06d69c"));
        assertEquals("unknown structure reference discarded in chunk",
                UniversalClassifier.normalizeUniversalBaseText("Found reference to unknown structure 'minecraft:village_plains' in chunk [12, -4], discarding"));
    }

    @Test
    void framesOfModuleClassesCountAsAStackTrace() {
        IllegalStateException boom = new IllegalStateException("ticking world");
        // The frame carries class-loader, module name and module version fields, and two copies of
        // it form the stack trace.
        StackTraceElement frame = new StackTraceElement("TRANSFORMER", "minecraft", "1.20.1", "net.minecraft.server.MinecraftServer", "tickServer", "MinecraftServer.java", 100);
        boom.setStackTrace(new StackTraceElement[]{frame, frame});
        UniversalEvent ue = UniversalClassifier.buildUniversalEvent("test.server", Level.ERROR, "Encountered an unexpected exception",
                "Encountered an unexpected exception", LogNoiseGate.thrownText(boom), 1L);
        // Even with module-qualified frames, the thrown text is recognised as a stack trace, which
        // moves the event to category 8.
        assertTrue(ue.stacktraceLike);
        assertEquals(8, ue.category);
    }

    @Test
    void entityFailureTextGetsTheAiLabelOnlyForTheWordAi() {
        // Only the word AI selects the ai label; tick and state failures of an entity get their
        // own causes.
        assertEquals("entity tick failure", event("test.entity", "Entity zombie failed to tick").shortCause);
        assertEquals("entity state error", event("test.entity", "Entity state invalid on main thread").shortCause);
        assertEquals("entity ai failure", event("test.entity", "Entity AI failed for zombie").shortCause);
    }

    /**
     * Starts from a fresh state and sets only level bucket, importance, cascade hits, systemic
     * flag and family. It returns the text up to and including the first ], which is the tag.
     */
    static String tag(int levelBucket, int importance, int cascadeHits, boolean systemic, String family) {
        LogNoiseGate.SigState st = new LogNoiseGate.SigState();
        st.levelBucket = levelBucket;
        st.importanceScore = importance;
        st.cascadeHits = cascadeHits;
        st.systemicCandidate = systemic;
        st.familyKey = family;
        String line = SummaryEngine.formatSummaryLine(SummaryEngine.toSummaryBucket(1L, st));
        return line.substring(0, line.indexOf(']') + 1);
    }

    @Test
    void importanceAndCascadeTiersGiveTheSummaryTags() {
        // Hard cascade hits with the systemic flag give systemic. Medium hits, or a single hit
        // even when systemic, give cascade. Hard importance gives important at level bucket 3 but
        // only relevant at bucket 2, as does medium importance at bucket 3. Warn importance gives
        // reload-error for the recipe_parse_error family and noise otherwise.
        assertEquals("[systemic]", tag(3, 0, LogNoiseGate.CASCADE_HARD_HITS, true, "e:generic:gizmo"));
        assertEquals("[cascade]", tag(3, 0, LogNoiseGate.CASCADE_MEDIUM_HITS, false, "e:generic:gizmo"));
        assertEquals("[cascade]", tag(3, 0, 1, true, "e:generic:gizmo"));
        assertEquals("[important]", tag(3, LogNoiseGate.IMPORTANCE_HARD, 0, false, "e:generic:gizmo"));
        assertEquals("[relevant]", tag(2, LogNoiseGate.IMPORTANCE_HARD, 0, false, "e:generic:gizmo"));
        assertEquals("[relevant]", tag(3, LogNoiseGate.IMPORTANCE_MEDIUM, 0, false, "e:generic:gizmo"));
        assertEquals("[reload-error]", tag(2, LogNoiseGate.IMPORTANCE_WARN, 0, false, "recipe_parse_error"));
        assertEquals("[noise]", tag(2, LogNoiseGate.IMPORTANCE_WARN, 0, false, "e:generic:gizmo"));
        // A state with every field at its default is tagged noise, and the tag is followed by a
        // space.
        assertTrue(SummaryEngine.formatSummaryLine(SummaryEngine.toSummaryBucket(1L, new LogNoiseGate.SigState())).startsWith("[noise] "));
    }
}
