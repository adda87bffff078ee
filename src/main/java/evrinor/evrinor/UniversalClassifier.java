/*
 * Classifies and canonicalizes Minecraft log lines so that repeats of the same problem collapse to
 * one stable key. The paired is…/canonical… methods recognize known message templates and map them
 * to fixed labels. normalizeUniversalBaseText replaces variable parts such as positions, ids,
 * paths and numbers with placeholders. buildUniversalEvent, extractFeatures and
 * featuresFromUniversal turn a log record into coded phase, subsystem and category fields plus
 * 64-bit hashes built with fnv1a64 and mix64. classifyLogFamily and structuralFamilyHint pick a
 * family name, trying the specific matchers first and the feature- and token-based fallbacks last.
 * Most calls route through LogNoiseGate statics of matching names, and
 * inferUniversalPhaseFromCombined writes the shared world-join timestamp.
 */
package evrinor.evrinor;

import java.util.Locale;
import java.util.regex.Matcher;

import org.apache.logging.log4j.Level;

/**
 * Every method is static and package-private, so the class is used only from within
 * evrinor.evrinor. It holds no fields of its own; runtime state is read from LogNoiseGate and
 * EvriNorRuntimeContext.
 */
final class UniversalClassifier {
  private UniversalClassifier() {}

  /**
   * Cheap pre-scan that decides whether the regex-heavy normalization is worth running. It returns
   * true at the first ASCII digit or at any of the listed punctuation marks. Example: "Loading
   * mods" returns false and stays plain text, while "Loaded 12 recipes" returns true at the '1'.
   * Null and empty return false. Letters, spaces, commas, hyphens and angle brackets do not count,
   * so text whose only variable parts are words is treated as already stable.
   */
  static boolean needsUniversalNormalization(String s) {
    if (s == null || s.isEmpty()) return false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c >= '0' && c <= '9') return true;
      if (c == '/' || c == '\\' || c == ':' || c == '.' || c == '{' || c == '}' || c == '[' || c == ']' || c == '(' || c == ')' || c == '"' || c == '\'') {
        return true;
      }
    }
    return false;
  }

  /**
   * Used by universalShapeSample to skip the FV_NUMERIC replacement when no 0–9 character is left;
   * digits outside ASCII are not counted.
   */
  static boolean hasAsciiDigit(String s) {
    if (s == null || s.isEmpty()) return false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c >= '0' && c <= '9') return true;
    }
    return false;
  }

  /**
   * The null/empty guard returns false before the token test, which is delegated to
   * EvriNorRuntimeContext.containsAllIgnoreCase with LogNoiseGate.REGISTRY_OBJECT_MISMATCH_TOKENS.
   * Callers pass both lowercased and original-case text, so case handling is left to that helper.
   */
  static boolean isRegistryObjectIdMismatchText(String s) {
    if (s == null || s.isEmpty()) return false;
    return EvriNorRuntimeContext.containsAllIgnoreCase(s, LogNoiseGate.REGISTRY_OBJECT_MISMATCH_TOKENS);
  }

  /**
   * Keeps only the registry kind and replaces everything else with fixed placeholders, so all id
   * mismatches within one registry share one label. Block and item registries are checked first.
   * Otherwise the text between "registry " and the next ':' is used. Example: "... registry
   * foo:bar ..." yields kind "foo", giving "registry foo id mismatch <id> expected <num> got
   * <num>". Null becomes "" and keeps the default kind "entry".
   */
  static String canonicalRegistryObjectIdMismatchText(String s) {
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    String kind = "entry";
    if (x.contains("registry minecraft:block")) {
      kind = "block";
    } else if (x.contains("registry minecraft:item")) {
      kind = "item";
    } else if (x.contains("registry ")) {
      int idx = x.indexOf("registry ");
      if (idx >= 0) {
        // The branch was entered on contains("registry "), so idx is non-negative here. The colon
        // must lie after idx; otherwise the default kind is kept.
        int end = x.indexOf(':', idx);
        if (end > idx) {
          // The extracted kind goes through safeShort with a limit of 48 and then
          // collapseWhitespace before it is embedded in the label.
          kind = LogNoiseGate.collapseWhitespace(LogNoiseGate.safeShort(x.substring(idx + "registry ".length(), end), 48));
        }
      }
    }
    return "registry " + kind + " id mismatch <id> expected <num> got <num>";
  }

  /**
   * Matches any of three standalone phrases, or the load-failure pair, which needs both halves.
   * Matching is done on the lowercased text, so the apostrophe in "it's" must be the plain ASCII
   * one.
   */
  static boolean isBlockEntityStructuralText(String s) {
    if (s == null || s.isEmpty()) return false;
    String x = s.toLowerCase(Locale.ROOT);
    if (x.contains("had its loot table set before its level was set")) return true;
    if (x.contains("it's not possible to determine its dimension")) return true;
    if (x.contains("so presuming the overworld")) return true;
    return x.contains("tried to load a block entity") && x.contains("but failed at location");
  }

  /**
   * Only two labels come out. The load-failure pair gets a template with <id> and <pos>. Every
   * other input, including null or text that never passed isBlockEntityStructuralText, falls
   * through to the combined loot-table/dimension label, so callers test the matcher first.
   */
  static String canonicalBlockEntityStructuralText(String s) {
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    if (x.contains("tried to load a block entity") && x.contains("but failed at location")) {
      return "tried to load a block entity <id> but failed at location blockpos{<pos>}";
    }
    return "block entity loot table set before level was set dimension unresolved presuming overworld";
  }

  /**
   * Two-stage test. The text must first look like a Gson failure (helper name, fromJson call, one
   * of the JSON exception names or the package name), and then it must mention a resource word or
   * path. Example: "JsonSyntaxException in data/x/recipes/y.json" passes both stages; a Gson
   * exception with no resource word returns false at the second stage.
   */
  static boolean isGsonResourceFailureText(String s) {
    if (s == null || s.isEmpty()) return false;
    String x = s.toLowerCase(Locale.ROOT);
    boolean gsonLike = x.contains("gsonhelper")
            || x.contains("gson.fromjson")
            || x.contains("jsonsyntaxexception")
            || x.contains("jsonparseexception")
            || x.contains("malformedjsonexception")
            || x.contains("com.google.gson");
    if (!gsonLike) return false;
    return x.contains("resource")
            || x.contains("model")
            || x.contains("blockstate")
            || x.contains("tag")
            || x.contains("recipe")
            || x.contains("loot")
            || x.contains("atlas")
            || x.contains("texture")
            || x.contains(".json")
            || x.contains("assets/")
            || x.contains("data/");
  }

  /**
   * Picks one kind by fixed precedence: recipe, tag, blockstate, model, loot, atlas, texture, else
   * resource. Example: text naming both a blockstate and a model yields "gson blockstate
   * processing failure", because blockstate is checked before model.
   */
  static String canonicalGsonResourceFailureText(String s) {
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    String kind = "resource";
    if (x.contains("recipe")) {
      kind = "recipe";
    } else if (x.contains("tag")) {
      kind = "tag";
    } else if (x.contains("blockstate")) {
      kind = "blockstate";
    } else if (x.contains("model")) {
      kind = "model";
    } else if (x.contains("loot")) {
      kind = "loot";
    } else if (x.contains("atlas")) {
      kind = "atlas";
    } else if (x.contains("texture")) {
      kind = "texture";
    }
    return "gson " + kind + " processing failure";
  }

  /**
   * Any one of four phrases is enough. No logger or exception check is involved, so an ordinary
   * message containing "failed to load texture" also matches.
   */
  static boolean isMissingTextureSpam(String s) {
    if (s == null || s.isEmpty()) return false;
    String x = s.toLowerCase(Locale.ROOT);
    return x.contains("using missing texture")
            || x.contains("missing texture, unable to load")
            || x.contains("unable to load texture")
            || x.contains("failed to load texture");
  }

  /**
   * Ignores its argument and returns one constant label, so every missing-texture message falls
   * into a single bucket whatever resource it names.
   */
  static String canonicalMissingTextureSpam(String s) {
    return "missing texture spam <resource>";
  }

  /**
   * Returns false early only when both inputs are null or empty. Three gates must pass in order:
   * an ingredient hint in the logger name or text, a removal word in the text, and one of the
   * not-found phrases. Example: logger "ingredient.loader" with "Could not find a matching recipe
   * to remove" passes, since "remove" and "could not find a matching" both occur.
   */
  static boolean isIngredientRemovalStructuralText(String logger, String s) {
    if ((logger == null || logger.isEmpty()) && (s == null || s.isEmpty())) return false;
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    boolean ingredientLike = l.contains("jei") || l.contains("ingredient") || x.contains("ingredient");
    if (!ingredientLike) return false;
    boolean removeLike = x.contains("remove") || x.contains("removal") || x.contains("removed");
    if (!removeLike) return false;
    return x.contains("could not find a matching")
            || x.contains("couldn't find a matching")
            || x.contains("unable to find a matching")
            || x.contains("no matching ingredient");
  }

  /**
   * The argument is unused. All ingredient-removal lines share the label that
   * canonicalPairStructuralText and collapseUniversalPairShape also return for this case.
   */
  static String canonicalIngredientRemovalStructuralText(String s) {
    return "ingredient removal target missing";
  }

  /**
   * The gate accepts the recoverable-errors phrase itself, and that phrase is also required by the
   * final check, so the logger name never changes the outcome: the text alone must hold all three
   * phrases. The first line short-circuits only when both arguments are null or empty.
   */
  static boolean isChunkUnknownRegistryRecoverableText(String logger, String s) {
    if ((logger == null || logger.isEmpty()) && (s == null || s.isEmpty())) return false;
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    boolean chunkSerializerLike =
            l.contains("chunkserializer")
                    || x.contains("chunkserializer")
                    || x.contains("recoverable errors when loading section");
    if (!chunkSerializerLike) return false;
    return x.contains("recoverable errors when loading section")
            && x.contains("unknown registry key")
            && x.contains("using default");
  }

  /**
   * Same string that canonicalPairStructuralText and collapseUniversalPairShape return, and that
   * structuralFamilyHint maps back to its "u:" family; changing it here without those breaks the
   * mapping.
   */
  static String canonicalChunkUnknownRegistryRecoverableText(String s) {
    return "chunk load recoverable unknown registry key using default";
  }

  /**
   * The gate's text phrases are the same ones the final test requires, so the result depends only
   * on the text: either spelling of "skipping block entity with id" is enough.
   */
  static boolean isBlockEntitySkipMissingIdText(String logger, String s) {
    if ((logger == null || logger.isEmpty()) && (s == null || s.isEmpty())) return false;
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    boolean blockEntityLike =
            l.contains("blockentity")
                    || l.contains("block.entity")
                    || x.contains("skipping blockentity with id")
                    || x.contains("skipping block entity with id");
    if (!blockEntityLike) return false;
    return x.contains("skipping blockentity with id") || x.contains("skipping block entity with id");
  }

  static String canonicalBlockEntitySkipMissingIdText(String s) {
    return "block entity skipped missing id";
  }

  /**
   * Needs both a mixin context and a missing-class signal. "error loading class:" counts as both,
   * so that phrase alone matches. A bare ClassNotFoundException only matches when the logger name
   * contains "mixin".
   */
  static boolean isClassMissingLoadErrorText(String logger, String s) {
    if ((logger == null || logger.isEmpty()) && (s == null || s.isEmpty())) return false;
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    boolean mixinLike = l.contains("mixin") || x.contains("error loading class:");
    boolean missingLike =
            x.contains("classnotfoundexception")
                    || x.contains("noclassdeffounderror")
                    || x.contains("error loading class:");
    return mixinLike && missingLike;
  }

  static String canonicalClassMissingLoadErrorText(String s) {
    return "class missing load error";
  }

  /**
   * Every atlasLike phrase contains "texture", so textureLike holds whenever atlasLike does, and
   * the result equals atlasLike. The logger name has no effect on the outcome.
   */
  static boolean isTextureAtlasOrAssetMissingText(String logger, String s) {
    if ((logger == null || logger.isEmpty()) && (s == null || s.isEmpty())) return false;
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    boolean atlasLike =
            x.contains("textures/atlas/blocks.png:")
                    || x.contains("textures/models/armor/")
                    || x.contains("failed to load texture")
                    || x.contains("unable to load texture")
                    || x.contains("missing texture")
                    || x.contains("texture not found");
    boolean textureLike = l.contains("texture") || l.contains("modelbakery") || x.contains("texture") || x.contains(".png");
    return atlasLike && textureLike;
  }

  static String canonicalTextureAtlasOrAssetMissingText(String s) {
    return "texture atlas or asset missing";
  }

  /**
   * Unlike most matchers here it has no empty-input guard, and the logger token alone is enough. A
   * logger whose lowercased name contains the token returns true for any message, including an
   * empty one.
   */
  static boolean isCompatRegistrationRepeatText(String logger, String s) {
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    boolean compatLike =
            x.contains("compat items")
                    || x.contains("compat blocks")
                    || x.contains("registering aether redux compat")
                    || x.contains("registering aether lost content compat");
    return compatLike || l.contains("deepaether");
  }

  static String canonicalCompatRegistrationRepeatText(String s) {
    return "compat registration repeat";
  }

  /**
   * The gate accepts the phrase about raids, which the last clause also requires with a leading
   * space, so the text decides. The text must also contain "removed ". Null inputs become empty
   * strings and return false.
   */
  static boolean isRaidEntityRemovedCleanupText(String logger, String s) {
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    return ((l.contains("illageandspillage") || x.contains("from raids to prevent a post-mod-removal crash"))
            && x.contains("removed ")
            && x.contains(" from raids to prevent a post-mod-removal crash"));
  }

  static String canonicalRaidEntityRemovedCleanupText(String s) {
    return "raid entity removed cleanup after mod removal";
  }

  /**
   * With an empty logger the text must contain "invalid statistic in ". With a logger containing
   * "serverstatscounter", "don't know what " is also accepted. normalizeUniversalBaseText passes
   * an empty logger, so only the first form is normalized there.
   */
  static boolean isInvalidStatisticUnknownEntryText(String logger, String s) {
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    return ((l.contains("serverstatscounter") || x.contains("invalid statistic in "))
            && (x.contains("invalid statistic in ") || x.contains("don't know what ")));
  }

  static String canonicalInvalidStatisticUnknownEntryText(String s) {
    return "invalid statistic unknown entry";
  }

  /**
   * The recipe phrase is both gate and requirement, so the logger name does not matter. "removed
   * now" must also appear somewhere in the text.
   */
  static boolean isUnrecognizedRecipeRemovedText(String logger, String s) {
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    return ((l.contains("serverrecipebook") || x.contains("tried to load unrecognized recipe:"))
            && x.contains("tried to load unrecognized recipe:")
            && x.contains("removed now"));
  }

  static String canonicalUnrecognizedRecipeRemovedText(String s) {
    return "unrecognized recipe removed";
  }

  /**
   * Requires "chunkserializer" in the logger name or the text, plus three phrases in any order.
   * normalizeUniversalBaseText passes an empty logger, so on that path it fires only when the
   * message text itself names the serializer.
   */
  static boolean isUnknownStructureReferenceDiscardedText(String logger, String s) {
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    return ((l.contains("chunkserializer") || x.contains("chunkserializer"))
            && x.contains("found reference to unknown structure")
            && x.contains("in chunk")
            && x.contains("discarding"));
  }

  static String canonicalUnknownStructureReferenceDiscardedText(String s) {
    return "unknown structure reference discarded in chunk";
  }

  /**
   * Same serializer requirement as the reference check, but only the "unknown structure start:"
   * phrase is needed.
   */
  static boolean isUnknownStructureStartText(String logger, String s) {
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    return ((l.contains("chunkserializer") || x.contains("chunkserializer"))
            && x.contains("unknown structure start:"));
  }

  static String canonicalUnknownStructureStartText(String s) {
    return "unknown structure start";
  }

  /**
   * The gate's text alternative is implied by the first required phrase, so the outcome rests on
   * the three phrases alone. The logger token adds nothing once they are present.
   */
  static boolean isRendererLayerIncompatibleRepeatText(String logger, String s) {
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    return ((l.contains("alexsmobs") || x.contains("rainbow color layer"))
            && x.contains("could not apply rainbow color layer")
            && x.contains("has custom renderer")
            && x.contains("livingentityrenderer"));
  }

  static String canonicalRendererLayerIncompatibleRepeatText(String s) {
    return "renderer layer incompatible repeat";
  }

  /**
   * Needs the colon form "missing sound for event:". normalizeUniversalBaseText and
   * classifyLogFamily test this before isSoundEventMissingText, so a message with the colon gets
   * the repeat label. Only the colon-less form reaches the other matcher.
   */
  static boolean isMissingSoundEventRepeatText(String logger, String s) {
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    return ((l.contains("soundengine") || x.contains("missing sound for event:"))
            && x.contains("missing sound for event:"));
  }

  static String canonicalMissingSoundEventRepeatText(String s) {
    return "missing sound for event repeat";
  }

  /**
   * Both phrases are required, and the gate's text half is one of them, so the logger token is
   * irrelevant once the text matches.
   */
  static boolean isHolderReplacingValueRepeatText(String logger, String s) {
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    return ((l.contains("redux") || x.contains("replacing value anyway"))
            && x.contains("found already existing holder")
            && x.contains("replacing value anyway"));
  }

  static String canonicalHolderReplacingValueRepeatText(String s) {
    return "holder replacing value repeat";
  }

  /**
   * startsWith is tested on the lowercased text without trimming, so a leading space or prefix
   * makes it fail. Example: "Entity minecraft:zombie has no attributes" lowercases to a string
   * that starts with "entity " and contains " has no attributes", so it matches.
   */
  static boolean isEntityMissingAttributesRepeatText(String logger, String s) {
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    return ((l.contains("attribute") || l.contains("livingentity") || x.contains("has no attributes"))
            && x.startsWith("entity ")
            && x.contains(" has no attributes"));
  }

  static String canonicalEntityMissingAttributesRepeatText(String s) {
    return "entity missing attributes repeat";
  }

  /**
   * The phrase is both the gate's fallback and the requirement, so only the text decides.
   */
  static boolean isUnknownAttributeRepeatText(String logger, String s) {
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    return ((l.contains("attribute") || x.contains("ignoring unknown attribute"))
            && x.contains("ignoring unknown attribute"));
  }

  static String canonicalUnknownAttributeRepeatText(String s) {
    return "unknown attribute repeat";
  }

  /**
   * Requires the detector token in the logger or the text, then one of three follow-up phrases.
   * "detected" is broad, so any such message that mentions detection matches.
   */
  static boolean isEmbeddiumTaintRepeatText(String logger, String s) {
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    return ((l.contains("embeddium-mixintaintdetector") || x.contains("embeddium-mixintaintdetector"))
            && (x.contains("may cause instability") || x.contains("detected") || x.contains("mixin taint")));
  }

  static String canonicalEmbeddiumTaintRepeatText(String s) {
    return "embeddium taint repeat";
  }

  /**
   * The logger name must contain "mixin". After that, either the final-field warning pair or one
   * of the modified-target phrases in the text is enough.
   */
  static boolean isMixinRepeatWarningText(String logger, String s) {
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    boolean finalFieldWarn = x.contains("@final field") && x.contains("should be final");
    boolean modifiedMixinWarn = x.contains("modified mixin") || x.contains("target warns of possible conflicts") || x.contains("mixin target");
    return l.contains("mixin") && (finalFieldWarn || modifiedMixinWarn);
  }

  static String canonicalMixinRepeatWarningText(String s) {
    return "mixin repeat warning";
  }

  /**
   * Returns false early only if both inputs are empty. The text-side gate "block id map entry" is
   * part of the required error phrase, so the logger tokens do not affect the result.
   */
  static boolean isShaderPropertyMapHeaderText(String logger, String s) {
    if ((logger == null || logger.isEmpty()) && (s == null || s.isEmpty())) return false;
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    boolean shaderLike = l.contains("oculus") || l.contains("iris") || l.contains("shader");
    return (shaderLike || x.contains("block id map entry")) && x.contains("error while parsing the block id map entry");
  }

  /**
   * Also decided by the text. "has no property with the name" is both gate and requirement, and
   * "ignoring" must also appear. Example: "the block x:y has no property with the name facing,
   * ignoring!" matches.
   */
  static boolean isShaderPropertyMapDetailText(String logger, String s) {
    if ((logger == null || logger.isEmpty()) && (s == null || s.isEmpty())) return false;
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    boolean shaderLike = l.contains("oculus") || l.contains("iris") || l.contains("shader");
    return (shaderLike || x.contains("has no property with the name"))
            && x.contains("has no property with the name")
            && x.contains("ignoring");
  }

  /**
   * Combines the header and detail checks through their LogNoiseGate counterparts.
   */
  static boolean isShaderPropertyMapStructuralText(String logger, String s) {
    return LogNoiseGate.isShaderPropertyMapHeaderText(logger, s) || LogNoiseGate.isShaderPropertyMapDetailText(logger, s);
  }

  /**
   * Keeps header and detail apart: detail lines get the "detail" suffix, and anything else gets
   * the plain label. canonicalPairStructuralText, by contrast, returns the plain label for both.
   */
  static String canonicalShaderPropertyMapStructuralText(String s) {
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    if (x.contains("has no property with the name")) {
      return "shader block property map parse mismatch detail";
    }
    return "shader block property map parse mismatch";
  }

  /**
   * Tests the current message and the thrown text separately against four structural matchers,
   * using the same lowercased logger. The order is fixed: chunk registry, block-entity skip,
   * shader map, ingredient removal. The first hit on either text decides the label. "" means none
   * matched and sends collapseUniversalPairShape to its normalization fallback.
   */
  static String canonicalPairStructuralText(String logger, String current, String thrown) {
    String a = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String b = current == null ? "" : current.toLowerCase(Locale.ROOT);
    String c = thrown == null ? "" : thrown.toLowerCase(Locale.ROOT);
    if (LogNoiseGate.isChunkUnknownRegistryRecoverableText(a, b) || LogNoiseGate.isChunkUnknownRegistryRecoverableText(a, c)) {
      return "chunk load recoverable unknown registry key using default";
    }
    if (LogNoiseGate.isBlockEntitySkipMissingIdText(a, b) || LogNoiseGate.isBlockEntitySkipMissingIdText(a, c)) {
      return "block entity skipped missing id";
    }
    if (LogNoiseGate.isShaderPropertyMapStructuralText(a, b) || LogNoiseGate.isShaderPropertyMapStructuralText(a, c)) {
      return "shader block property map parse mismatch";
    }
    if (LogNoiseGate.isIngredientRemovalStructuralText(a, b) || LogNoiseGate.isIngredientRemovalStructuralText(a, c)) {
      return "ingredient removal target missing";
    }
    return "";
  }

  /**
   * Finds one label for a message/throwable pair. After the structural shortcut, both texts must
   * be non-empty. Their normalized forms are returned when equal; otherwise a label is kept only
   * if one of the four known phrases survives in either normalized form. Example: a message and a
   * thrown text that both normalize to "unknown structure start" return that string; a mismatched
   * pair with none of the four phrases returns "".
   */
  static String collapseUniversalPairShape(String logger, String sig, String thrown) {
    String canonical = LogNoiseGate.canonicalPairStructuralText(logger, sig, thrown);
    if (!canonical.isEmpty()) return canonical;
    String b = sig == null ? "" : sig.toLowerCase(Locale.ROOT);
    String c = thrown == null ? "" : thrown.toLowerCase(Locale.ROOT);
    if (b.isEmpty() || c.isEmpty()) return "";
    String nb = LogNoiseGate.normalizeUniversalBaseText(b);
    String nc = LogNoiseGate.normalizeUniversalBaseText(c);
    if (!nb.isEmpty() && nb.equals(nc)) return nb;
    // Reached only when nb and nc differ. An empty side leaves nothing to look for the four
    // phrases in.
    if (nb.isEmpty() || nc.isEmpty()) return "";
    if (nb.contains("chunk load recoverable unknown registry key using default")
            || nc.contains("chunk load recoverable unknown registry key using default")) {
      return "chunk load recoverable unknown registry key using default";
    }
    if (nb.contains("block entity skipped missing id") || nc.contains("block entity skipped missing id")) {
      return "block entity skipped missing id";
    }
    if (nb.contains("shader block property map parse mismatch") || nc.contains("shader block property map parse mismatch")) {
      return "shader block property map parse mismatch";
    }
    if (nb.contains("ingredient removal target missing") || nc.contains("ingredient removal target missing")) {
      return "ingredient removal target missing";
    }
    return "";
  }

  /**
   * "failed to process update information" satisfies both stages on its own. The JSON error
   * phrases count only after the gate has passed, through a logger name or one of the progress
   * phrases such as "found status:".
   */
  static boolean isVersionCheckRemoteParseFailureText(String logger, String s) {
    if ((logger == null || logger.isEmpty()) && (s == null || s.isEmpty())) return false;
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    boolean versionCheckerLike =
            l.contains("versionchecker")
                    || l.contains("forge version check")
                    || x.contains("failed to process update information")
                    || x.contains("starting version check at ")
                    || x.contains("found status:");
    if (!versionCheckerLike) return false;
    return x.contains("failed to process update information")
            || x.contains("jsonsyntaxexception")
            || x.contains("expected begin_object but was string")
            || x.contains("expected begin_object but was number")
            || x.contains("illegalstateexception: expected begin_object");
  }

  static String canonicalVersionCheckRemoteParseFailureText(String s) {
    return "version checker remote parse failure";
  }

  /**
   * With no logger hint, the text needs both "exception loading blockstate definition" and
   * "missing model for variant". A logger containing "modelbakery" drops the first requirement.
   */
  static boolean isModelVariantMissingText(String logger, String s) {
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    return (l.contains("modelbakery") || x.contains("exception loading blockstate definition"))
            && x.contains("missing model for variant");
  }

  static String canonicalModelVariantMissingText(String s) {
    return "model variant missing";
  }

  /**
   * Three groups must each contribute one phrase: a source (logger or "unable to load model"), a
   * load-failure phrase, and evidence of a missing file or a referencing model. Without the logger
   * hint, "failed to load model" alone does not open the first group.
   */
  static boolean isModelResourceMissingText(String logger, String s) {
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    return (l.contains("modelbakery") || x.contains("unable to load model"))
            && (x.contains("unable to load model") || x.contains("failed to load model"))
            && (x.contains("filenotfoundexception") || x.contains("referenced from"));
  }

  static String canonicalModelResourceMissingText(String s) {
    return "model resource missing";
  }

  /**
   * The required phrase is also the gate's text alternative, so the text decides.
   */
  static boolean isTextureReferenceMissingText(String logger, String s) {
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    return (l.contains("modelbakery") || x.contains("unable to resolve texture reference"))
            && x.contains("unable to resolve texture reference");
  }

  static String canonicalTextureReferenceMissingText(String s) {
    return "texture reference missing";
  }

  /**
   * "cannot add it to event" is both a soundLike signal and a requirement, so the logger and the
   * sounds/ or .ogg hints never change the outcome. "does not exist" must also be present.
   */
  static boolean isSoundAssetMissingText(String logger, String s) {
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    boolean soundLike =
            l.contains("soundmanager")
                    || x.contains("cannot add it to event")
                    || x.contains("sounds/")
                    || x.contains(".ogg");
    return soundLike
            && x.contains("does not exist")
            && x.contains("cannot add it to event");
  }

  static String canonicalSoundAssetMissingText(String s) {
    return "sound asset missing";
  }

  /**
   * Matches with or without the colon after "event". See isMissingSoundEventRepeatText for which
   * one wins where both are tested.
   */
  static boolean isSoundEventMissingText(String logger, String s) {
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    return (l.contains("soundengine") || x.contains("missing sound for event"))
            && x.contains("missing sound for event");
  }

  static String canonicalSoundEventMissingText(String s) {
    return "sound event missing";
  }

  /**
   * A logger hint helps only through "regeneratedynamicassets", because the other two accepted
   * phrases open the gate themselves. The logger tokens are short substrings, so any logger name
   * containing them qualifies.
   */
  static boolean isDynamicAssetGenerationFailureText(String logger, String s) {
    String l = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    boolean dynamicLike =
            l.contains("vsc")
                    || l.contains("moonlight")
                    || x.contains("failed to generate assets for")
                    || x.contains("could not find any texture associated to the given block");
    if (!dynamicLike) return false;
    return x.contains("failed to generate assets for")
            || x.contains("could not find any texture associated to the given block")
            || x.contains("regeneratedynamicassets");
  }

  static String canonicalDynamicAssetGenerationFailureText(String s) {
    return "dynamic asset generation failure";
  }

  /**
   * The third phrase is contained in the first, so any text with "blockstate definition" or
   * "missing model for variant" matches. The special-cause, subsystem and category inference use
   * it as an early override.
   */
  static boolean isUniversalBlockstateLoadText(String s) {
    if (s == null || s.isEmpty()) return false;
    String x = s.toLowerCase(Locale.ROOT);
    return x.contains("exception loading blockstate definition")
            || x.contains("missing model for variant")
            || x.contains("blockstate definition");
  }

  /**
   * The last clause accepts any text that contains both "tag" and "missing" anywhere, which makes
   * this one of the widest matchers. It is consulted early in inferUniversalSubsystem,
   * inferUniversalCategory and buildUniversalEvent, so it decides the result for many texts.
   */
  static boolean isUniversalTagMissingRefsText(String s) {
    if (s == null || s.isEmpty()) return false;
    String x = s.toLowerCase(Locale.ROOT);
    return x.contains("couldn't load tag")
            || x.contains("missing following references")
            || x.contains("missing references")
            || x.contains("missing required references")
            || (x.contains("tag") && x.contains("missing"));
  }

  /**
   * Any text with both "advancement" and "load" matches; this also covers "loaded" and "loading".
   */
  static boolean isUniversalAdvancementLoadText(String s) {
    if (s == null || s.isEmpty()) return false;
    String x = s.toLowerCase(Locale.ROOT);
    return x.contains("couldn't load advancement")
            || x.contains("failed to load advancement")
            || (x.contains("advancement") && x.contains("load"));
  }

  /**
   * Both specific phrases contain "sprite", so the effective rule is "atlas" or "sprite" anywhere,
   * or "texture" together with "frame".
   */
  static boolean isUniversalSpriteFrameText(String s) {
    if (s == null || s.isEmpty()) return false;
    String x = s.toLowerCase(Locale.ROOT);
    return x.contains("invalid frame index on sprite")
            || x.contains("sprite {} frame {}")
            || x.contains("atlas")
            || x.contains("sprite")
            || (x.contains("texture") && x.contains("frame"));
  }

  /**
   * "build biome list yet" already covers the first phrase. Otherwise both "biome" and "not ready"
   * must appear.
   */
  static boolean isUniversalBiomeListPendingText(String s) {
    if (s == null || s.isEmpty()) return false;
    String x = s.toLowerCase(Locale.ROOT);
    return x.contains("unable to build biome list yet")
            || x.contains("build biome list yet")
            || (x.contains("biome") && x.contains("not ready"));
  }

  /**
   * Requires "entity" plus one follow-up word, all as plain substrings, so "ai" also matches
   * inside words such as "failed". This is why canonicalUniversalSpecialCause checks a word regex
   * before labelling AI failures. It is checked first in the subsystem logic, so a broad match
   * here sends text to subsystem 11.
   */
  static boolean isUniversalEntityStateText(String s) {
    if (s == null || s.isEmpty()) return false;
    String x = s.toLowerCase(Locale.ROOT);
    return x.contains("entity")
            && (x.contains("tick")
                    || x.contains("state")
                    || x.contains("ai")
                    || x.contains("goal")
                    || x.contains("attribute")
                    || x.contains("invalid")
                    || x.contains("failed"));
  }

  /**
   * Joins the lowercased message and thrown text with " | " and tests the broad special matchers
   * in a fixed order, returning the first label. Example: "entity tick failed" passes the entity
   * check, has no "attribute", no standalone "ai" and no "goal", and contains "tick", so it yields
   * "entity tick failure". "" means no special cause, and universalShortCauseFromParts then builds
   * a cause from the shape.
   */
  static String canonicalUniversalSpecialCause(String message, String thrown) {
    String msg = message == null ? "" : message.toLowerCase(Locale.ROOT);
    String thr = thrown == null ? "" : thrown.toLowerCase(Locale.ROOT);
    String all = msg + " | " + thr;
    if (LogNoiseGate.isUniversalEntityStateText(all)) {
      if (all.contains("attribute")) return "entity attribute invalid";
      // "ai" must stand as a word, so "failed" or "main" do not make an ai failure.
      if (LogNoiseGate.UEV_AI_WORD.matcher(all).find() || all.contains("goal")) return "entity ai failure";
      if (all.contains("tick")) return "entity tick failure";
      return "entity state error";
    }
    if (LogNoiseGate.isUniversalBlockstateLoadText(all)) return "blockstate definition failure";
    // Inside the tag branch, "optional" anywhere in either text switches to the
    // optional-references label.
    if (LogNoiseGate.isUniversalTagMissingRefsText(all)) {
      if (all.contains("optional")) return "tag optional references missing";
      return "tag missing references";
    }
    if (LogNoiseGate.isUniversalAdvancementLoadText(all)) return "advancement load failure";
    if (LogNoiseGate.isUniversalSpriteFrameText(all)) return "texture atlas processing issue";
    if (LogNoiseGate.isUniversalBiomeListPendingText(all)) return "biome list not ready yet";
    return "";
  }

  /**
   * Turns a log text into a stable shape in two passes. First, thirty matchers are tried on the
   * lowercased text, in order, and the first hit returns its fixed label; each gets "" as the
   * logger, so only their text-based branches can fire. Otherwise, unless
   * needsUniversalNormalization finds digits or punctuation, the collapsed lowercase text is
   * returned. The remaining path replaces variable parts with placeholders, rewrites known
   * templates into labels and collapses whitespace.
   */
  static String normalizeUniversalBaseText(String s) {
    if (LogNoiseGate.uevBlank(s)) return "";
    // x keeps the original case for the replacements that run before the toLowerCase call further
    // down; lower feeds only the matcher chain.
    String x = LogNoiseGate.uevSafe(s);
    String lower = x.toLowerCase(Locale.ROOT);
    // Order matters: a text that satisfies several matchers gets the label of the earliest. For
    // example, a Gson resource failure that also mentions a missing texture is labelled by the
    // Gson check.
    if (LogNoiseGate.isRegistryObjectIdMismatchText(lower)) return LogNoiseGate.canonicalRegistryObjectIdMismatchText(lower);
    if (LogNoiseGate.isBlockEntityStructuralText(lower)) return LogNoiseGate.canonicalBlockEntityStructuralText(lower);
    if (LogNoiseGate.isGsonResourceFailureText(lower)) return LogNoiseGate.canonicalGsonResourceFailureText(lower);
    if (LogNoiseGate.isMissingTextureSpam(lower)) return LogNoiseGate.canonicalMissingTextureSpam(lower);
    if (LogNoiseGate.isVersionCheckRemoteParseFailureText("", lower)) return LogNoiseGate.canonicalVersionCheckRemoteParseFailureText(lower);
    if (LogNoiseGate.isModelVariantMissingText("", lower)) return LogNoiseGate.canonicalModelVariantMissingText(lower);
    if (LogNoiseGate.isModelResourceMissingText("", lower)) return LogNoiseGate.canonicalModelResourceMissingText(lower);
    if (LogNoiseGate.isTextureReferenceMissingText("", lower)) return LogNoiseGate.canonicalTextureReferenceMissingText(lower);
    if (LogNoiseGate.isSoundAssetMissingText("", lower)) return LogNoiseGate.canonicalSoundAssetMissingText(lower);
    if (LogNoiseGate.isUnknownStructureReferenceDiscardedText("", lower)) return LogNoiseGate.canonicalUnknownStructureReferenceDiscardedText(lower);
    if (LogNoiseGate.isUnknownStructureStartText("", lower)) return LogNoiseGate.canonicalUnknownStructureStartText(lower);
    if (LogNoiseGate.isRendererLayerIncompatibleRepeatText("", lower)) return LogNoiseGate.canonicalRendererLayerIncompatibleRepeatText(lower);
    if (LogNoiseGate.isMissingSoundEventRepeatText("", lower)) return LogNoiseGate.canonicalMissingSoundEventRepeatText(lower);
    if (LogNoiseGate.isHolderReplacingValueRepeatText("", lower)) return LogNoiseGate.canonicalHolderReplacingValueRepeatText(lower);
    if (LogNoiseGate.isEntityMissingAttributesRepeatText("", lower)) return LogNoiseGate.canonicalEntityMissingAttributesRepeatText(lower);
    if (LogNoiseGate.isUnknownAttributeRepeatText("", lower)) return LogNoiseGate.canonicalUnknownAttributeRepeatText(lower);
    if (LogNoiseGate.isEmbeddiumTaintRepeatText("", lower)) return LogNoiseGate.canonicalEmbeddiumTaintRepeatText(lower);
    if (LogNoiseGate.isMixinRepeatWarningText("", lower)) return LogNoiseGate.canonicalMixinRepeatWarningText(lower);
    if (LogNoiseGate.isSoundEventMissingText("", lower)) return LogNoiseGate.canonicalSoundEventMissingText(lower);
    if (LogNoiseGate.isDynamicAssetGenerationFailureText("", lower)) return LogNoiseGate.canonicalDynamicAssetGenerationFailureText(lower);
    if (LogNoiseGate.isChunkUnknownRegistryRecoverableText("", lower)) return LogNoiseGate.canonicalChunkUnknownRegistryRecoverableText(lower);
    if (LogNoiseGate.isBlockEntitySkipMissingIdText("", lower)) return LogNoiseGate.canonicalBlockEntitySkipMissingIdText(lower);
    if (LogNoiseGate.isClassMissingLoadErrorText("", lower)) return LogNoiseGate.canonicalClassMissingLoadErrorText(lower);
    if (LogNoiseGate.isTextureAtlasOrAssetMissingText("", lower)) return LogNoiseGate.canonicalTextureAtlasOrAssetMissingText(lower);
    if (LogNoiseGate.isCompatRegistrationRepeatText("", lower)) return LogNoiseGate.canonicalCompatRegistrationRepeatText(lower);
    if (LogNoiseGate.isRaidEntityRemovedCleanupText("", lower)) return LogNoiseGate.canonicalRaidEntityRemovedCleanupText(lower);
    if (LogNoiseGate.isInvalidStatisticUnknownEntryText("", lower)) return LogNoiseGate.canonicalInvalidStatisticUnknownEntryText(lower);
    if (LogNoiseGate.isUnrecognizedRecipeRemovedText("", lower)) return LogNoiseGate.canonicalUnrecognizedRecipeRemovedText(lower);
    if (LogNoiseGate.isIngredientRemovalStructuralText("", lower)) return LogNoiseGate.canonicalIngredientRemovalStructuralText(lower);
    if (LogNoiseGate.isShaderPropertyMapStructuralText("", lower)) return LogNoiseGate.canonicalShaderPropertyMapStructuralText(lower);
    // Plain text with no digits or listed punctuation has nothing to replace. It is still
    // collapsed and passed to uevShort with 260, so both paths produce the same form.
    if (!LogNoiseGate.needsUniversalNormalization(x)) return LogNoiseGate.uevShort(LogNoiseGate.collapseWhitespace(lower), 260);
    // The BlockPos replacement runs on the original-case text. FV_BLOCKPOS then gets a second pass
    // with its own lowercase placeholder.
    if (x.contains("BlockPos")) {
      x = LogNoiseGate.UEV_BLOCK_POS.matcher(x).replaceAll("BlockPos{<pos>}");
      x = LogNoiseGate.FV_BLOCKPOS.matcher(x).replaceAll("blockpos{<pos>}");
    }
    // The character pre-check is cheap; the contains test then requires the exact mixed-case
    // "ChunkPos[" marker before the regex runs.
    if ((x.indexOf('C') >= 0 || x.indexOf('c') >= 0) && x.contains("ChunkPos[")) {
      x = LogNoiseGate.UEV_CHUNK_POS.matcher(x).replaceAll("ChunkPos[<chunk>]");
    }
    // Class names are replaced while case is still intact. Everything after the lowercasing works
    // on lowercase text, which is why the later placeholders and templates are all lowercase.
    if (x.indexOf('.') >= 0) x = LogNoiseGate.UEV_CLASS_NAME.matcher(x).replaceAll("<class>");
    x = x.toLowerCase(Locale.ROOT);
    // The entity forms run before the namespaced-id pass, so a payload already turned into <type>
    // or <data> is no longer seen by the id replacement.
    if (x.indexOf("entity[") >= 0) x = LogNoiseGate.UEV_ENTITY_BRACKET.matcher(x).replaceAll("entity[<type>]");
    if (x.indexOf("entity{") >= 0) x = LogNoiseGate.UEV_ENTITY_BRACE.matcher(x).replaceAll("entity{<data>}");
    if (x.indexOf(':') >= 0) x = LogNoiseGate.UEV_NAMESPACED_ID.matcher(x).replaceAll("<id>");
    // Internal class paths are replaced before general paths, so a slash-separated class name
    // becomes <class> rather than <path>.
    if (x.indexOf('/') >= 0 || x.indexOf('\\') >= 0) {
      x = LogNoiseGate.UEV_INTERNAL_CLASS_PATH.matcher(x).replaceAll("<class>");
      x = LogNoiseGate.UEV_PATH.matcher(x).replaceAll("<path>");
    }
    if (x.indexOf(':') >= 0) {
      x = LogNoiseGate.UEV_CAUSED_BY.matcher(x).replaceAll("caused by: ");
    }
    // Coordinates, line/column pairs, and bracket and parenthesis contents are replaced together.
    // The final replace restores the entity placeholder that the bracket pass turned into
    // entity[<content>].
    if (x.indexOf(',') >= 0 || x.indexOf('{') >= 0 || x.indexOf('[') >= 0 || x.indexOf('(') >= 0) {
      x = LogNoiseGate.UEV_COORDS.matcher(x).replaceAll("<coord>");
      x = LogNoiseGate.UEV_LINECOL.matcher(x).replaceAll("line <num> column <num>");
      x = LogNoiseGate.UEV_BRACKET_CONTENT.matcher(x).replaceAll("[<content>]");
      x = LogNoiseGate.UEV_PAREN_CONTENT.matcher(x).replaceAll("(<content>)");
      x = x.replace("entity[<content>]", "entity[<type>]");
    }
    // UUIDs are tried only when a hyphen is present. Hex runs unconditionally, and quoted text
    // only when a quote is present. The long-number pass runs only if digits or listed punctuation
    // remain, for instance brackets left by earlier placeholders.
    if (x.indexOf('-') >= 0) {
      x = LogNoiseGate.UEV_UUID.matcher(x).replaceAll("<uuid>");
    }
    x = LogNoiseGate.UEV_HEX.matcher(x).replaceAll("<hex>");
    if (x.indexOf('"') >= 0 || x.indexOf('\'') >= 0) x = LogNoiseGate.UEV_QUOTED.matcher(x).replaceAll("\"<quoted>\"");
    if (LogNoiseGate.needsUniversalNormalization(x)) x = LogNoiseGate.UEV_LONG_NUMBER.matcher(x).replaceAll("<num>");
    // Collapse well-known message templates (after placeholder substitution) into stable labels
    x = x.replace(
            "recoverable errors when loading section [<content>]: (unknown registry key in resourcekey[<content>]: <id> -> using default)",
            "chunk load recoverable unknown registry key using default"
    );
    x = x.replace(
            "recoverable errors when loading section [<content>]:(unknown registry key in resourcekey[<content>]: <id> -> using default)",
            "chunk load recoverable unknown registry key using default"
    );
    x = x.replace(
            "found reference to unknown structure \"<quoted>\" in chunk [<content>], discarding",
            "unknown structure reference discarded in chunk"
    );
    // Each rewrite matches the exact output of the placeholder passes above, including placeholder
    // names and punctuation. Renaming a placeholder such as <id> or <quoted> upstream stops the
    // matching template from applying, with no error.
    x = x.replace("unknown structure start: <id>", "unknown structure start");
    x = x.replace("skipping blockentity with id <id>", "block entity skipped missing id");
    x = x.replace("skipping block entity with id <id>", "block entity skipped missing id");
    x = x.replace("skipping blockentity with id", "block entity skipped missing id");
    x = x.replace("skipping block entity with id", "block entity skipped missing id");
    x = x.replace("error loading class: <class> (java.lang.classnotfoundexception: <class>)", "class missing load error");
    x = x.replace("error loading class: <class> (java.lang.noclassdeffounderror: <class>)", "class missing load error");
    x = x.replace("minecraft:textures/atlas/blocks.png:<id>", "texture atlas or asset missing");
    x = x.replace("failed to load texture: <path>", "texture atlas or asset missing");
    x = x.replace("deep aether: registering aether redux compat items", "compat registration repeat");
    x = x.replace("deep aether: registering aether redux compat blocks", "compat registration repeat");
    x = x.replace("deep aether: registering aether lost content compat items", "compat registration repeat");
    x = x.replace("deep aether: registering aether lost content compat blocks", "compat registration repeat");
    x = x.replace("removed <id> from raids to prevent a post-mod-removal crash", "raid entity removed cleanup after mod removal");
    x = x.replace("invalid statistic in <path>", "invalid statistic unknown entry");
    x = x.replace("tried to load unrecognized recipe: <id> removed now.", "unrecognized recipe removed");
    x = x.replace("could not apply rainbow color layer to <id>, has custom renderer that is not livingentityrenderer.", "renderer layer incompatible repeat");
    x = x.replace("missing sound for event: <id>", "missing sound for event repeat");
    x = x.replace("found already existing holder for <id>. replacing value anyway!", "holder replacing value repeat");
    x = x.replace("entity <id> has no attributes", "entity missing attributes repeat");
    x = x.replace("ignoring unknown attribute <quoted>", "unknown attribute repeat");
    x = x.replace("ignoring unknown attribute '<quoted>'", "unknown attribute repeat");
    x = x.replace("ignoring unknown attribute <id>", "unknown attribute repeat");
    x = x.replace("embeddium-mixintaintdetector <quoted> may cause instability", "embeddium taint repeat");
    x = x.replace("error while parsing the block id map entry for \"<quoted>\"", "error while parsing the block id map entry");
    // Keeps the block and property placeholders but drops the trailing '!', so detail lines with
    // and without it normalize alike.
    x = x.replace("the block <id> has no property with the name <quoted>, ignoring!", "the block <id> has no property with the name <quoted>, ignoring");
    x = x.replace("could not find a matching ingredient to remove: <quoted>", "could not find a matching ingredient to remove");
    x = x.replace("couldn't find a matching ingredient to remove: <quoted>", "could not find a matching ingredient to remove");
    // The string and number variants of the JSON type error are merged into one <json_token> form.
    x = x.replace("expected begin_object but was string", "expected begin_object but was <json_token>");
    x = x.replace("expected begin_object but was number", "expected begin_object but was <json_token>");
    x = x.replace("exception loading blockstate definition: '<quoted>' missing model for variant: '<quoted>'", "exception loading blockstate definition missing model for variant");
    x = x.replace("unable to load model: '<quoted>' referenced from: <id>: java.io.filenotfoundexception: <id>", "unable to load model referenced from missing file");
    x = x.replace("unable to resolve texture reference: #missing in <id>", "unable to resolve texture reference in <id>");
    x = x.replace("unable to resolve texture reference: #missingno in <id>", "unable to resolve texture reference in <id>");
    x = x.replace("file <id> does not exist, cannot add it to event <id>", "sound asset file does not exist for event");
    x = x.replace("missing sound for event: <id>", "missing sound for event");
    x = x.replace("failed to generate assets for block{<content>}", "failed to generate assets for block");
    x = x.replace("could not find any texture associated to the given block <id>", "could not find any texture associated to the given block");
    // Runs after all rewrites, so spacing left by the replacements is normalized before the result
    // goes to uevShort with 260.
    x = LogNoiseGate.UEV_MULTI_WS.matcher(x).replaceAll(" ").trim();
    return LogNoiseGate.uevShort(x, 260);
  }

  /**
   * Returns normalizeUniversalBaseText's result without further changes.
   */
  static String uevCanonicalizeText(String s) {
    return LogNoiseGate.normalizeUniversalBaseText(s);
  }

  /**
   * True while the runtime reports a reload phase, or for 8 seconds (8_000_000_000 ns) after the
   * last reload-like signal. Example: a signal at 10 s and now at 17 s give a delta of 7 s and
   * return true; at 18.5 s it returns false. A stored 0 means no reload has been seen, and a
   * timestamp later than now is rejected rather than giving a negative delta.
   */
  static boolean universalReloadStillHot(long now) {
    if (EvriNorRuntimeContext.isReloadPhase()) return true;
    long lastReload = EvriNorRuntimeContext.SIGNALS.lastReloadLikeNs.get();
    return lastReload != 0L && now >= lastReload && (now - lastReload) <= 8_000_000_000L;
  }

  /**
   * The same idea with a 12-second window (12_000_000_000 ns) from LAST_WORLD_JOIN_NS. 0 means no
   * join has been seen, and a negative delta returns false.
   */
  static boolean universalWorldJoinStillHot(long now) {
    long last = LogNoiseGate.LAST_WORLD_JOIN_NS.get();
    if (last == 0L) return false;
    long delta = now - last;
    return delta >= 0L && delta <= 12_000_000_000L;
  }

  // Phase codes: 2 startup, 3 reload, 4 world join, 5 runtime, 6 shutdown
  static int inferUniversalPhaseFromCombined(String combined, long now) {
    // Reload wins over every text cue, so a join message seen during a reload window returns 3 and
    // does not refresh the join timestamp.
    if (universalReloadStillHot(now)) return 3;
    // A join phrase returns 4 and also stamps LAST_WORLD_JOIN_NS with now, opening the 12-second
    // window in which later lines without join text also map to 4. Example: a join at 100 s makes
    // a plain line at 108 s phase 4, while a line at 113 s falls through to the text checks.
    if (LogNoiseGate.uevContainsAnyLower(combined, "joining world", "loading terrain")) {
      LogNoiseGate.LAST_WORLD_JOIN_NS.set(now);
      return 4;
    }
    if (universalWorldJoinStillHot(now)) return 4;
    // Startup words are checked before shutdown words, so a line containing both "starting" and
    // "stopping" is phase 2. A line with no cue is runtime (5).
    if (LogNoiseGate.uevContainsAnyLower(combined, "bootstrap", "starting", "constructing mods", "loading mods", "modlauncher", "launching target", "launch service", "forge mod loading", "loading bootstrap resources", "initializing mods", "mod discovery")) {
      return 2;
    }
    if (LogNoiseGate.uevContainsAnyLower(combined, "shutdown", "stopping", "closing", "saving and pausing")) return 6;
    return 5;
  }

  // Subsystem codes: 1 parse, 2 registry, 3 class, 4 transform, 5 mixin, 6 resource, 7 worldgen, 8 network, 9 render, 10 other, 11 entity
  static int inferUniversalSubsystem(String combined) {
    // The special matchers run on the lowercased text and take precedence; the regex finds run on
    // the original combined string. Parse wins only when resource or path evidence goes with it. A
    // transform hit splits into mixin (5) or other transform (4) on a plain "mixin" token.
    // buildUniversalEvent holds a parallel cascade guarded by substring pre-checks, so the two
    // must be changed together.
    String lower = combined == null ? "" : combined.toLowerCase(Locale.ROOT);
    if (LogNoiseGate.isUniversalEntityStateText(lower)) return 11;
    if (LogNoiseGate.isUniversalBiomeListPendingText(lower)) return 7;
    if (LogNoiseGate.isUniversalBlockstateLoadText(lower) || LogNoiseGate.isUniversalTagMissingRefsText(lower) || LogNoiseGate.isUniversalAdvancementLoadText(lower) || LogNoiseGate.isUniversalSpriteFrameText(lower)) return 6;
    if (LogNoiseGate.uevFind(LogNoiseGate.UEV_PARSE_WORD, combined) && (LogNoiseGate.uevFind(LogNoiseGate.UEV_RESOURCE_WORD, combined) || LogNoiseGate.uevFind(LogNoiseGate.UEV_PATH, combined))) return 1;
    if (LogNoiseGate.uevFind(LogNoiseGate.UEV_REGISTRY_WORD, combined)) return 2;
    if (LogNoiseGate.uevFind(LogNoiseGate.UEV_CLASS_RESOLUTION, combined) || LogNoiseGate.uevFind(LogNoiseGate.UEV_OPTIONAL_DEP_WORD, combined)) return 3;
    if (LogNoiseGate.uevFind(LogNoiseGate.UEV_TRANSFORM_WORD, combined)) return LogNoiseGate.uevContainsAny(combined, "mixin") ? 5 : 4;
    if (LogNoiseGate.uevFind(LogNoiseGate.UEV_RESOURCE_WORD, combined)) return 6;
    if (LogNoiseGate.uevFind(LogNoiseGate.UEV_WORLDGEN_WORD, combined)) return 7;
    if (LogNoiseGate.uevFind(LogNoiseGate.UEV_NETWORK_WORD, combined)) return 8;
    if (LogNoiseGate.uevFind(LogNoiseGate.UEV_RENDER_WORD, combined)) return 9;
    return 10;
  }

  // Category codes: 0 unknown, 1 parse, 2 class resolution, 3 unresolved reference, 4 init order, 5 transform,
  // 6 repeated state warning, 7 resource processing, 8 cascade, 9 info noise, 10 runtime error
  static int inferUniversalCategory(String combined, int subsystem) {
    // First match wins. Stack-trace evidence (two or more frames, or a cause line) outranks
    // everything except the blockstate, tag and advancement override, giving 8. Subsystem feeds in
    // twice: transform subsystems 4 and 5 force category 5, and resource subsystem 6 allows
    // category 7 when a palette or texture word is present. Example: text with two stack frames
    // and the word "sprite" becomes 8, not 7, because the cascade check comes first.
    String lower = combined == null ? "" : combined.toLowerCase(Locale.ROOT);
    if (LogNoiseGate.isUniversalBlockstateLoadText(lower) || LogNoiseGate.isUniversalTagMissingRefsText(lower) || LogNoiseGate.isUniversalAdvancementLoadText(lower)) return 1;
    if (LogNoiseGate.uevCount(LogNoiseGate.UEV_STACKTRACE_FRAME, combined) >= 2 || LogNoiseGate.uevFind(LogNoiseGate.UEV_STACKTRACE_CAUSE, combined)) return 8;
    if (LogNoiseGate.isUniversalSpriteFrameText(lower)) return 7;
    if (LogNoiseGate.isUniversalBiomeListPendingText(lower)) return 6;
    // The exclusions repeat the first override's matchers on the original-case text, so parse
    // words give 1 here only when none of those matchers fire.
    if (LogNoiseGate.uevFind(LogNoiseGate.UEV_PARSE_WORD, combined) && !LogNoiseGate.isUniversalTagMissingRefsText(combined) && !LogNoiseGate.isUniversalBlockstateLoadText(combined) && !LogNoiseGate.isUniversalAdvancementLoadText(combined)) return 1;
    if (LogNoiseGate.uevFind(LogNoiseGate.UEV_CLASS_RESOLUTION, combined)) return 2;
    if (LogNoiseGate.uevFind(LogNoiseGate.UEV_REGISTRY_WORD, combined) && LogNoiseGate.uevContainsAny(combined, "was not realized", "unresolved", "registry entry listened", "holder listened")) return 3;
    if (LogNoiseGate.uevFind(LogNoiseGate.UEV_INIT_ORDER_WORD, combined)) return 4;
    if (subsystem == 5 || subsystem == 4 || LogNoiseGate.uevFind(LogNoiseGate.UEV_TRANSFORM_WORD, combined)) return 5;
    if (LogNoiseGate.uevFind(LogNoiseGate.UEV_STATE_WARNING_WORD, combined)) return 6;
    if (subsystem == 6 && LogNoiseGate.uevContainsAny(combined, "palette", "sprite", "texture", "atlas", "mask", "resource processing", "less palettes than needed")) return 7;
    // Info wording counts as noise only when no error wording appears; otherwise the line falls
    // through toward category 10.
    if (LogNoiseGate.uevFind(LogNoiseGate.UEV_INFO_WORD, combined) && !LogNoiseGate.uevFind(LogNoiseGate.UEV_ERROR_WORD, combined)) return 9;
    if (LogNoiseGate.isUniversalEntityStateText(lower)) return 10;
    if (LogNoiseGate.uevFind(LogNoiseGate.UEV_ERROR_WORD, combined)) return 10;
    return 0;
  }

  /**
   * Maps category codes to 0, 1 or 2. Init order, unresolved references and transform give 2.
   * Parse, class resolution, resource processing and runtime errors give 1. Cascade and info noise
   * give 0. Only categories 0 and 6 fall through to the subsystem and wording checks. Example:
   * category 6 in subsystem 10 with "failed" yields 1; category 0 in subsystem 5 yields 2.
   */
  static int inferUniversalValue(int category, int subsystem, String combined) {
    if (category == 5 || category == 4 || category == 3) return 2;
    if (category == 1 || category == 2 || category == 7 || category == 10) return 1;
    if (category == 8 || category == 9) return 0;
    if (subsystem == 4 || subsystem == 5) return 2;
    if (LogNoiseGate.uevContainsAnyLower(combined, "fatal", "crash", "could not", "couldn't", "failed")) return 1;
    return 0;
  }

  /**
   * Fixed scores: the unknown code 0 gets 25, the catch-all runtime error 10 gets 60, and every
   * other category gets 85.
   */
  static int inferCategoryConfidence(int category) {
    if (category == 0) return 25;
    if (category == 10) return 60;
    return 85;
  }

  /**
   * 0 gets 25, the "other" subsystem 10 gets 55, and the rest get 80. buildUniversalEvent never
   * assigns subsystem 0, so only 55 and 80 occur on that path.
   */
  static int inferSubsystemConfidence(int subsystem) {
    if (subsystem == 0) return 25;
    if (subsystem == 10) return 55;
    return 80;
  }

  /**
   * 0 gets 25, runtime 5 gets 60, and the other codes get 80. inferUniversalPhaseFromCombined
   * returns only 2 to 6.
   */
  static int inferPhaseConfidence(int phase) {
    if (phase == 0) return 25;
    if (phase == 5) return 60;
    return 80;
  }

  /**
   * Takes the exception head via UEV_EXCEPTION_HEAD; if nothing is extracted, it falls back to the
   * first line of the trimmed text. Example: with no regex hit, "java.lang.IllegalStateException:
   * x\n\tat a.B.c" gives the head "java.lang.IllegalStateException: x" before canonicalization and
   * uevShort with 160. Blank input returns "".
   */
  static String universalShortThrowable(String thrown) {
    if (LogNoiseGate.uevBlank(thrown)) return "";
    String head = LogNoiseGate.uevExtractFirst(LogNoiseGate.UEV_EXCEPTION_HEAD, thrown);
    if (LogNoiseGate.uevBlank(head)) {
      String trimmed = LogNoiseGate.uevSafe(thrown).trim();
      int nl = trimmed.indexOf('\n');
      head = nl >= 0 ? trimmed.substring(0, nl) : trimmed;
    }
    return LogNoiseGate.uevShort(LogNoiseGate.uevCollapse(LogNoiseGate.uevCanonicalizeText(head)), 160);
  }

  /**
   * Picks the first kind of target found, in priority order: internal class path, path, namespaced
   * id, class name, bracket content. Only that fragment is normalized, and the character tests
   * skip regexes that cannot match. If nothing is found, the whole message is normalized. Example:
   * "Missing model foo:bar" has a colon but no slash or dot, so if UEV_NAMESPACED_ID matches, that
   * id is what gets normalized.
   */
  static String universalShortTarget(String message) {
    String msg = LogNoiseGate.uevSafe(message);
    if (msg.isEmpty()) return "";
    if (msg.indexOf('/') >= 0 || msg.indexOf('\\') >= 0 || msg.indexOf('.') >= 0) {
      Matcher internalCls = LogNoiseGate.UEV_INTERNAL_CLASS_PATH.matcher(msg);
      if (internalCls.find()) return LogNoiseGate.uevShort(LogNoiseGate.normalizeUniversalBaseText(internalCls.group()), 160);
      Matcher path = LogNoiseGate.UEV_PATH.matcher(msg);
      if (path.find()) return LogNoiseGate.uevShort(LogNoiseGate.normalizeUniversalBaseText(path.group()), 160);
    }
    if (msg.indexOf(':') >= 0) {
      Matcher id = LogNoiseGate.UEV_NAMESPACED_ID.matcher(msg);
      if (id.find()) return LogNoiseGate.uevShort(LogNoiseGate.normalizeUniversalBaseText(id.group()), 160);
    }
    if (msg.indexOf('.') >= 0) {
      Matcher cls = LogNoiseGate.UEV_CLASS_NAME.matcher(msg);
      if (cls.find()) return LogNoiseGate.uevShort(LogNoiseGate.normalizeUniversalBaseText(cls.group()), 160);
    }
    if (msg.indexOf('[') >= 0) {
      Matcher bracket = LogNoiseGate.UEV_BRACKET_CONTENT.matcher(msg);
      if (bracket.find()) return LogNoiseGate.uevShort(LogNoiseGate.normalizeUniversalBaseText(bracket.group()), 160);
    }
    String norm = LogNoiseGate.normalizeUniversalBaseText(msg);
    return LogNoiseGate.uevShort(norm, 160);
  }

  /**
   * Convenience form that computes the shape and throwable head itself. buildUniversalEvent calls
   * the FromParts variant directly, so those two values are computed once per event.
   */
  static String universalShortCause(String message, String thrown) {
    String shape = LogNoiseGate.universalShapeSample(message);
    String throwableHead = LogNoiseGate.universalShortThrowable(thrown);
    return LogNoiseGate.universalShortCauseFromParts(message, thrown, shape, throwableHead);
  }

  /**
   * Same pairing as universalShortCause: it derives shape and throwable head here and delegates to
   * the FromParts form.
   */
  static String universalCanonicalShape(String message, String thrown) {
    String shape = LogNoiseGate.universalShapeSample(message);
    String throwable = LogNoiseGate.universalShortThrowable(thrown);
    return LogNoiseGate.universalCanonicalShapeFromParts(message, shape, throwable);
  }

  /**
   * A special cause, when found, is returned on its own, without the throwable head. Otherwise the
   * cause starts from the shape joined with the thrown text; if that is blank it falls back to the
   * message, then to the thrown text. The throwable head is appended after " | " unless the cause
   * already contains it. The result is canonicalized and passed to uevShort with 220.
   */
  static String universalShortCauseFromParts(String message, String thrown, String shape, String throwableHead) {
    String special = LogNoiseGate.canonicalUniversalSpecialCause(message, thrown);
    if (!LogNoiseGate.uevBlank(special)) return LogNoiseGate.uevShort(LogNoiseGate.uevCollapse(special), 220);
    String cause = LogNoiseGate.universalCauseSampleFromShape(shape, thrown);
    if (LogNoiseGate.uevBlank(cause)) cause = !LogNoiseGate.uevBlank(message) ? message : thrown;
    if (!LogNoiseGate.uevBlank(throwableHead) && !LogNoiseGate.uevContainsAny(cause, throwableHead)) cause = LogNoiseGate.uevSafe(cause) + " | " + throwableHead;
    return LogNoiseGate.uevShort(LogNoiseGate.uevCollapse(LogNoiseGate.uevCanonicalizeText(cause)), 220);
  }

  /**
   * Prefers the shape sample over the raw message. With no message text, the throwable head is
   * returned unchanged, without collapsing. With no throwable, the message alone is used.
   * Otherwise both are joined by " | " and passed to uevShort with 260.
   */
  static String universalCanonicalShapeFromParts(String message, String shape, String throwable) {
    String msg = LogNoiseGate.uevBlank(shape) ? LogNoiseGate.uevCanonicalizeText(message) : LogNoiseGate.uevCanonicalizeText(shape);
    if (LogNoiseGate.uevBlank(msg)) return throwable;
    if (LogNoiseGate.uevBlank(throwable)) return LogNoiseGate.uevShort(LogNoiseGate.uevCollapse(msg), 260);
    return LogNoiseGate.uevShort(LogNoiseGate.uevCollapse(msg + " | " + throwable), 260);
  }

  /**
   * Empty text maps to 0. featuresFromUniversal treats 0 as "no hash" and recomputes from the
   * shape text instead.
   */
  static long universalCanonicalShapeHash(String shape) {
    String s = LogNoiseGate.uevShort(LogNoiseGate.uevCollapse(shape), 260);
    return s.isEmpty() ? 0L : LogNoiseGate.mix64(LogNoiseGate.fnv1a64(s));
  }

  /**
   * 0 for empty input. The 160 limit matches the one universalShortThrowable applies.
   */
  static long universalThrowableHash(String shortThrowable) {
    String s = LogNoiseGate.uevShort(LogNoiseGate.uevCollapse(shortThrowable), 160);
    return s.isEmpty() ? 0L : LogNoiseGate.mix64(LogNoiseGate.fnv1a64(s));
  }

  /**
   * The key starts with the category and subsystem digits, so it is never empty and the 0 shortcut
   * of the other hashes does not apply. Example: category 6 and subsystem 10 with cause and
   * throwable reducing to empty strings hash the key "6|10||". The same cause text under a
   * different category or subsystem hashes differently.
   */
  static long universalCauseHash(int category, int subsystem, String shortCause, String shortThrowable) {
    String s =
            category + "|" +
            subsystem + "|" +
            LogNoiseGate.uevShort(LogNoiseGate.uevCollapse(shortCause), 220) + "|" +
            LogNoiseGate.uevShort(LogNoiseGate.uevCollapse(shortThrowable), 160);
    return LogNoiseGate.mix64(LogNoiseGate.fnv1a64(s));
  }

  /**
   * 0 for an empty target, consistent with the shape and throwable hashes.
   */
  static long universalTargetHash(String shortTarget) {
    String s = LogNoiseGate.uevShort(LogNoiseGate.uevCollapse(shortTarget), 160);
    return s.isEmpty() ? 0L : LogNoiseGate.mix64(LogNoiseGate.fnv1a64(s));
  }

  // Packs phase/subsystem/category/derivation into the upper bytes before mixing; never returns 0
  static long universalCausalBucket(int phase, int subsystem, int category, int derivation, long causeHash) {
    // Example: phase 3, subsystem 6, category 7 and derivation 1 XOR 0x03 into the top byte of
    // causeHash, 0x06 into the next, 0x07 into the third and 0x01 into the fourth, before mix64.
    // Each code is masked with 0xFF, so a value above 255 would wrap into the same slot.
    long bucket =
            causeHash
                    ^ ((phase & 0xFFL) << 56)
                    ^ ((subsystem & 0xFFL) << 48)
                    ^ ((category & 0xFFL) << 40)
                    ^ ((derivation & 0xFFL) << 32);
    bucket = LogNoiseGate.mix64(bucket);
    return bucket == 0L ? 1L : bucket;
  }

  /**
   * Builds a coarser key than causeHash by rewriting placeholders and exception names per
   * category, so near-identical causes collapse together. Category 1 prefers the throwable text.
   * Category 2 takes the throwable, then the cause, then the shape. Categories 6 and 7 take the
   * cause, then the shape. Every other category uses the cause, or the shape when the cause is
   * empty. Null returns "".
   */
  static String universalNormalizedCauseKey(UniversalEvent ue) {
    if (ue == null) return "";
    String cause = LogNoiseGate.uevSafe(ue.shortCause).toLowerCase(Locale.ROOT);
    String thr = LogNoiseGate.uevSafe(ue.shortThrowable).toLowerCase(Locale.ROOT);
    String shape = LogNoiseGate.uevSafe(ue.canonicalShape).toLowerCase(Locale.ROOT);
    if (ue.category == 1) {
      String src = !thr.isEmpty() ? thr : cause;
      // Example: "jsonparseexception at line <num> column <num> in <path>" becomes
      // "parse_exception at linecol in <target>".
      src = src.replace("jsonparseexception", "parse_exception");
      src = src.replace("eofexception", "eof_exception");
      src = src.replace("illegalstateexception", "illegal_state");
      src = src.replace("runtimeexception", "runtime_exception");
      src = src.replace("line <n> column <n>", "linecol");
      src = src.replace("line <num> column <num>", "linecol");
      src = src.replace("<path>", "<target>");
      src = src.replace("<id>", "<target>");
      src = src.replace("<class>", "<target>");
      src = LogNoiseGate.uevCollapse(src);
      return LogNoiseGate.uevShort(src, 140);
    }
    if (ue.category == 2) {
      String src = !thr.isEmpty() ? thr : cause;
      if (src.isEmpty()) src = shape;
      src = src.replace("classnotfoundexception", "class_not_found");
      src = src.replace("noclassdeffounderror", "no_class_def");
      src = src.replace("error loading class:", "class_resolution_failure:");
      src = src.replace("<class>", "<missing_class>");
      src = src.replace("<path>", "<missing_class>");
      src = src.replace("\"<text>\"", "\"<missing_class>\"");
      src = src.replace("\"<quoted>\"", "\"<missing_class>\"");
      // The matches of UEV_JAVA_LANG_PAREN and UEV_CLASS_OR_CONTENT_PAREN are deleted outright
      // before collapsing.
      src = LogNoiseGate.UEV_JAVA_LANG_PAREN.matcher(src).replaceAll("");
      src = LogNoiseGate.UEV_CLASS_OR_CONTENT_PAREN.matcher(src).replaceAll("");
      src = LogNoiseGate.uevCollapse(src);
      return LogNoiseGate.uevShort(src, 140);
    }
    // Category 6 folds every target kind into <target> and every number into <count>.
    if (ue.category == 6) {
      String src = !cause.isEmpty() ? cause : shape;
      src = src.replace("<path>", "<target>");
      src = src.replace("<id>", "<target>");
      src = src.replace("<class>", "<target>");
      src = src.replace("<n>", "<count>");
      src = src.replace("<num>", "<count>");
      src = LogNoiseGate.uevCollapse(src);
      return LogNoiseGate.uevShort(src, 140);
    }
    // Category 7 uses <asset> for paths and ids, leaves <class> untouched, and counts numbers as
    // <count>.
    if (ue.category == 7) {
      String src = !cause.isEmpty() ? cause : shape;
      src = src.replace("<path>", "<asset>");
      src = src.replace("<id>", "<asset>");
      src = src.replace("<n>", "<count>");
      src = src.replace("<num>", "<count>");
      src = LogNoiseGate.uevCollapse(src);
      return LogNoiseGate.uevShort(src, 140);
    }
    String generic = !cause.isEmpty() ? cause : shape;
    return LogNoiseGate.uevShort(LogNoiseGate.uevCollapse(generic), 140);
  }

  /**
   * Unlike universalNormalizedCauseKey, this reads ue.category directly, so callers must pass a
   * non-null event. The key uses the category and subsystem names rather than their codes.
   */
  static long universalNormalizedCauseHash(UniversalEvent ue) {
    String key =
            LogNoiseGate.categoryName(ue.category) + "|" +
            LogNoiseGate.subsystemName(ue.subsystem) + "|" +
            LogNoiseGate.universalNormalizedCauseKey(ue);
    return LogNoiseGate.mix64(LogNoiseGate.fnv1a64(key));
  }

  /**
   * Applies per-category folding to shortTarget, then hashes it; a null event or empty target
   * gives 0. Example: in category 7, a target "<path>" becomes "<asset>", so path and id targets
   * share a hash.
   */
  static long universalTargetClassHash(UniversalEvent ue) {
    if (ue == null) return 0L;
    String t = LogNoiseGate.uevSafe(ue.shortTarget).toLowerCase(Locale.ROOT);
    if (t.isEmpty()) return 0L;
    if (ue.category == 1) {
      t = t.replace("<path>", "<parse_target>");
    } else if (ue.category == 2) {
      t = t.replace("<class>", "<missing_class>");
    } else if (ue.category == 7) {
      t = t.replace("<path>", "<asset>");
      t = t.replace("<id>", "<asset>");
    } else if (ue.category == 6) {
      t = t.replace("<path>", "<target>");
      t = t.replace("<id>", "<target>");
      t = t.replace("<class>", "<target>");
    }
    t = LogNoiseGate.uevCollapse(t);
    return t.isEmpty() ? 0L : LogNoiseGate.mix64(LogNoiseGate.fnv1a64(t));
  }

  /**
   * Joins the phase, subsystem, category and derivation names with the cause hash, written as an
   * unsigned decimal, and hashes the string. A nonzero causeHash takes precedence over the
   * normalized cause hash. Unlike universalCausalBucket it does not remap 0, and a null event
   * returns 0.
   */
  static long universalGroupedCausalBucket(UniversalEvent ue) {
    if (ue == null) return 0L;
    long groupedCause = ue.causeHash != 0L ? ue.causeHash : LogNoiseGate.universalNormalizedCauseHash(ue);
    String key =
            LogNoiseGate.phaseName(ue.phase) + "|" +
            LogNoiseGate.subsystemName(ue.subsystem) + "|" +
            LogNoiseGate.categoryName(ue.category) + "|" +
            LogNoiseGate.derivationName(ue.derivation) + "|" +
            Long.toUnsignedString(groupedCause);
    return LogNoiseGate.mix64(LogNoiseGate.fnv1a64(key));
  }

  /**
   * Builds the full UniversalEvent for one log record. The effective message is preferred over the
   * raw one, and logger, message and thrown text are joined with " | " so every test sees all
   * three. Flags are set first, then phase, subsystem and category, then value and confidences,
   * then text samples and hashes, and finally derivation and the causal bucket. Each step reads
   * fields set earlier, so the order of assignments matters.
   */
  static UniversalEvent buildUniversalEvent(String loggerName, Level lvl, String rawMessage, String effectiveMessage, String thrown, long now) {
    UniversalEvent ue = new UniversalEvent();
    String raw = LogNoiseGate.uevSafe(rawMessage);
    String effective = LogNoiseGate.uevSafe(effectiveMessage);
    String thr = LogNoiseGate.uevSafe(thrown);
    // Falls back to the raw message only when the effective one is blank.
    String base = !LogNoiseGate.uevBlank(effective) ? effective : raw;
    String combined = LogNoiseGate.uevSafe(loggerName) + " | " + base + " | " + thr;
    String combinedLower = combined.toLowerCase(Locale.ROOT);
    // The six special matchers are evaluated once on the lowercase combined text and reused by
    // both the subsystem and category cascades below.
    boolean specialEntity = LogNoiseGate.isUniversalEntityStateText(combinedLower);
    boolean specialBiome = LogNoiseGate.isUniversalBiomeListPendingText(combinedLower);
    boolean specialBlockstate = LogNoiseGate.isUniversalBlockstateLoadText(combinedLower);
    boolean specialTagRefs = LogNoiseGate.isUniversalTagMissingRefsText(combinedLower);
    boolean specialAdvancement = LogNoiseGate.isUniversalAdvancementLoadText(combinedLower);
    boolean specialSprite = LogNoiseGate.isUniversalSpriteFrameText(combinedLower);
    // Cheap substring pre-checks so the regex lookups below only run when they can match
    boolean pathCandidate =
            combinedLower.indexOf('/') >= 0
                    || combinedLower.indexOf('\\') >= 0
                    || combinedLower.indexOf(':') >= 0
                    || combinedLower.indexOf('.') >= 0;
    boolean classCandidate = combinedLower.indexOf('.') >= 0;
    boolean parseCandidate =
            combinedLower.indexOf("pars") >= 0
                    || combinedLower.indexOf("syntax") >= 0
                    || combinedLower.indexOf("malformed") >= 0
                    || combinedLower.indexOf("json") >= 0
                    || combinedLower.indexOf("codec") >= 0
                    || combinedLower.indexOf("decode") >= 0
                    || combinedLower.indexOf("deserial") >= 0
                    || combinedLower.indexOf("eofexception") >= 0;
    boolean registryCandidate =
            combinedLower.indexOf("registr") >= 0
                    || combinedLower.indexOf("holder") >= 0
                    || combinedLower.indexOf("entry") >= 0
                    || combinedLower.indexOf("realiz") >= 0
                    || combinedLower.indexOf("unresolved") >= 0
                    || combinedLower.indexOf("acceptor") >= 0;
    boolean classResolutionCandidate =
            combinedLower.indexOf("class") >= 0
                    || combinedLower.indexOf("noclass") >= 0
                    || combinedLower.indexOf("nosuch") >= 0
                    || combinedLower.indexOf("missing class") >= 0;
    boolean transformCandidate =
            combinedLower.indexOf("transform") >= 0
                    || combinedLower.indexOf("coremod") >= 0
                    || combinedLower.indexOf("mixin") >= 0
                    || combinedLower.indexOf("inject") >= 0
                    || combinedLower.indexOf("redirect") >= 0
                    || combinedLower.indexOf("overwrite") >= 0;
    boolean optionalDependencyCandidate =
            combinedLower.indexOf("optional") >= 0
                    || combinedLower.indexOf("compat") >= 0
                    || combinedLower.indexOf("integration") >= 0
                    || combinedLower.indexOf("bridge") >= 0
                    || combinedLower.indexOf("addon") >= 0
                    || combinedLower.indexOf("plugin") >= 0
                    || combinedLower.indexOf("dependency") >= 0;
    boolean resourceCandidate =
            combinedLower.indexOf("resource") >= 0
                    || combinedLower.indexOf("asset") >= 0
                    || combinedLower.indexOf("palette") >= 0
                    || combinedLower.indexOf("texture") >= 0
                    || combinedLower.indexOf("sprite") >= 0
                    || combinedLower.indexOf("atlas") >= 0
                    || combinedLower.indexOf("reload") >= 0
                    || combinedLower.indexOf("pack") >= 0
                    || combinedLower.indexOf("recipe") >= 0
                    || combinedLower.indexOf("loot table") >= 0
                    || combinedLower.indexOf("tag file") >= 0
                    || combinedLower.indexOf("data file") >= 0;
    boolean initOrderCandidate =
            combinedLower.indexOf("before") >= 0
                    || combinedLower.indexOf("initiali") >= 0
                    || combinedLower.indexOf("bootstrap") >= 0
                    || combinedLower.indexOf("too early") >= 0
                    || combinedLower.indexOf("premature") >= 0;
    boolean stateWarningCandidate =
            combinedLower.indexOf("missing") >= 0
                    || combinedLower.indexOf("state mismatch") >= 0
                    || combinedLower.indexOf("repeated warning") >= 0
                    || combinedLower.indexOf("already warned") >= 0
                    || combinedLower.indexOf("persistent warning") >= 0;
    boolean worldgenCandidate =
            combinedLower.indexOf("worldgen") >= 0
                    || combinedLower.indexOf("placed feature") >= 0
                    || combinedLower.indexOf("configured feature") >= 0
                    || combinedLower.indexOf("biome modifier") >= 0
                    || combinedLower.indexOf("chunk generator") >= 0
                    || combinedLower.indexOf("noise settings") >= 0
                    || combinedLower.indexOf("surface rule") >= 0;
    boolean networkCandidate =
            combinedLower.indexOf("packet") >= 0
                    || combinedLower.indexOf("network") >= 0
                    || combinedLower.indexOf("netty") >= 0
                    || combinedLower.indexOf("channel") >= 0
                    || combinedLower.indexOf("payload") >= 0
                    || combinedLower.indexOf("sync") >= 0
                    || combinedLower.indexOf("handshake") >= 0;
    boolean renderCandidate =
            combinedLower.indexOf("shader") >= 0
                    || combinedLower.indexOf("render") >= 0
                    || combinedLower.indexOf("pipeline") >= 0
                    || combinedLower.indexOf("framebuffer") >= 0
                    || combinedLower.indexOf("texture atlas") >= 0
                    || combinedLower.indexOf("baked model") >= 0;
    // The shape sample and throwable head are computed once here and reused by the canonical
    // shape, the short cause and the hashes below.
    String shape = LogNoiseGate.universalShapeSample(base);
    String shortThrowable = LogNoiseGate.universalShortThrowable(thr);
    ue.sample = LogNoiseGate.uevShort(LogNoiseGate.uevCollapse(base), 220);
    ue.levelBucket = LogNoiseGate.levelBucket(lvl);
    ue.hasThrowable = !LogNoiseGate.uevBlank(thr);
    // A throwable counts as stack-trace-like only when it spans lines or carries a cause marker,
    // and also shows at least two frames or a cause line. Without that, the combined text needs
    // three frames to count as a cascade.
    boolean thrownStackCandidate =
            thr.indexOf('\n') >= 0
                    || thr.indexOf('\r') >= 0
                    || thr.indexOf("Caused by:") >= 0
                    || thr.indexOf("caused by:") >= 0;
    boolean combinedStackCandidate = combined.indexOf('\n') >= 0 || combined.indexOf('\r') >= 0;
    ue.stacktraceLike = thrownStackCandidate
            && (LogNoiseGate.uevCount(LogNoiseGate.UEV_STACKTRACE_FRAME, thr) >= 2 || LogNoiseGate.uevFind(LogNoiseGate.UEV_STACKTRACE_CAUSE, thr));
    ue.cascadeLike = ue.stacktraceLike
            || (combinedStackCandidate && LogNoiseGate.uevCount(LogNoiseGate.UEV_STACKTRACE_FRAME, combined) >= 3);
    ue.pathLike = pathCandidate && LogNoiseGate.uevFind(LogNoiseGate.UEV_PATH, combined);
    ue.classLike = classCandidate && LogNoiseGate.uevFind(LogNoiseGate.UEV_CLASS_NAME, combined);
    ue.registryLike = registryCandidate && LogNoiseGate.uevFind(LogNoiseGate.UEV_REGISTRY_WORD, combined);
    ue.resourceLike = resourceCandidate && LogNoiseGate.uevFind(LogNoiseGate.UEV_RESOURCE_WORD, combined);
    ue.parseLike = parseCandidate && LogNoiseGate.uevFind(LogNoiseGate.UEV_PARSE_WORD, combined);
    ue.initOrderLike = initOrderCandidate && LogNoiseGate.uevFind(LogNoiseGate.UEV_INIT_ORDER_WORD, combined);
    ue.transformLike = transformCandidate && LogNoiseGate.uevFind(LogNoiseGate.UEV_TRANSFORM_WORD, combined);
    ue.optionalDependencyLike = optionalDependencyCandidate && LogNoiseGate.uevFind(LogNoiseGate.UEV_OPTIONAL_DEP_WORD, combined);
    // These flags use plain phrase tests rather than regex finds, so they have no candidate
    // pre-check.
    ue.unresolvedReferenceLike = LogNoiseGate.uevContainsAnyLower(combinedLower, "was not realized", "unresolved", "registry entry listened", "holder listened");
    ue.infoLike = LogNoiseGate.uevFind(LogNoiseGate.UEV_INFO_WORD, combined);
    ue.warningLike = LogNoiseGate.uevContainsAnyLower(combinedLower, "warn", "warning");
    ue.errorLike = LogNoiseGate.uevContainsAnyLower(combinedLower, "error", "exception", "failed", "could not", "couldn't");
    ue.structuredErrorLike = ue.errorLike || ue.hasThrowable;
    ue.processingFailureLike = ue.resourceLike && ue.errorLike;
    ue.classResolutionLike = classResolutionCandidate && LogNoiseGate.uevFind(LogNoiseGate.UEV_CLASS_RESOLUTION, combined);
    // Searches the combined text, not the thread name; bucketThread is what reads the thread name.
    ue.workerThreadLike = LogNoiseGate.uevContainsAnyLower(combinedLower, "worker", "forkjoinpool", "pool-", "server-worker", "render thread");
    // Time-based only, through universalReloadStillHot, and not taken from the message text.
    ue.reloadLike = LogNoiseGate.universalReloadStillHot(now);
    ue.startupLike = LogNoiseGate.uevContainsAnyLower(combinedLower, "bootstrap", "starting", "modlauncher", "loading mods");
    ue.worldJoinLike = LogNoiseGate.uevContainsAnyLower(combinedLower, "joining world", "loading terrain") || LogNoiseGate.universalWorldJoinStillHot(now);
    // Ignores the world-join flag, so a line inside the join window is both worldJoinLike and
    // runtimeLike.
    ue.runtimeLike = !ue.reloadLike && !ue.startupLike;
    // Operator precedence groups this as (candidate && regex) || phrases, so the three explicit
    // phrases set the flag even without the candidate pre-check.
    ue.persistentStateLike = stateWarningCandidate && LogNoiseGate.uevFind(LogNoiseGate.UEV_STATE_WARNING_WORD, combined) || LogNoiseGate.uevContainsAnyLower(combinedLower, "still missing", "already warned", "detected missing");
    ue.lowValueBurstLike = ue.infoLike && !ue.errorLike && !ue.hasThrowable;
    // May stamp a new world-join time when join text appears. worldJoinLike above was computed
    // earlier, from the previous stamp.
    ue.phase = LogNoiseGate.inferUniversalPhaseFromCombined(combinedLower, now);
    // Same precedence as inferUniversalSubsystem, but each regex runs only when its substring
    // pre-check passed. Example: "failed to parse recipe data/x.json" becomes subsystem 1 if the
    // parse and resource regexes hit and no earlier special matcher fires.
    if (specialEntity) ue.subsystem = 11;
    else if (specialBiome) ue.subsystem = 7;
    else if (specialBlockstate || specialTagRefs || specialAdvancement || specialSprite) ue.subsystem = 6;
    else if (ue.parseLike && (ue.resourceLike || ue.pathLike)) ue.subsystem = 1;
    else if (ue.registryLike) ue.subsystem = 2;
    else if (ue.classResolutionLike || ue.optionalDependencyLike) ue.subsystem = 3;
    else if (ue.transformLike) ue.subsystem = LogNoiseGate.uevContainsAnyLower(combinedLower, "mixin") ? 5 : 4;
    else if (ue.resourceLike) ue.subsystem = 6;
    else if (worldgenCandidate && LogNoiseGate.uevFind(LogNoiseGate.UEV_WORLDGEN_WORD, combined)) ue.subsystem = 7;
    else if (networkCandidate && LogNoiseGate.uevFind(LogNoiseGate.UEV_NETWORK_WORD, combined)) ue.subsystem = 8;
    else if (renderCandidate && LogNoiseGate.uevFind(LogNoiseGate.UEV_RENDER_WORD, combined)) ue.subsystem = 9;
    else ue.subsystem = 10;
    // Mirrors inferUniversalCategory and reads ue.subsystem, so it must stay after the subsystem
    // assignment.
    if (specialBlockstate || specialTagRefs || specialAdvancement) ue.category = 1;
    else if (ue.stacktraceLike || ue.cascadeLike) ue.category = 8;
    else if (specialSprite) ue.category = 7;
    else if (specialBiome) ue.category = 6;
    else if (ue.parseLike && !specialTagRefs && !specialBlockstate && !specialAdvancement) ue.category = 1;
    else if (ue.classResolutionLike) ue.category = 2;
    else if (ue.registryLike && ue.unresolvedReferenceLike) ue.category = 3;
    else if (ue.initOrderLike) ue.category = 4;
    else if (ue.subsystem == 5 || ue.subsystem == 4 || ue.transformLike) ue.category = 5;
    else if (ue.persistentStateLike) ue.category = 6;
    else if (ue.subsystem == 6 && LogNoiseGate.uevContainsAnyLower(combinedLower, "palette", "sprite", "texture", "atlas", "mask", "resource processing", "less palettes than needed")) ue.category = 7;
    else if (ue.infoLike && !ue.errorLike) ue.category = 9;
    else if (specialEntity || ue.errorLike) ue.category = 10;
    else ue.category = 0;
    // The value and the three confidences depend only on the codes just assigned.
    ue.value = LogNoiseGate.inferUniversalValue(ue.category, ue.subsystem, combinedLower);
    ue.phaseConfidence = LogNoiseGate.inferPhaseConfidence(ue.phase);
    ue.subsystemConfidence = LogNoiseGate.inferSubsystemConfidence(ue.subsystem);
    ue.categoryConfidence = LogNoiseGate.inferCategoryConfidence(ue.category);
    // shortTarget below is taken from base only, so a target named only in the throwable is not
    // captured.
    ue.canonicalShape = LogNoiseGate.universalCanonicalShapeFromParts(base, shape, shortThrowable);
    ue.shortCause = LogNoiseGate.universalShortCauseFromParts(base, thr, shape, shortThrowable);
    ue.shortTarget = LogNoiseGate.universalShortTarget(base);
    ue.shortThrowable = shortThrowable;
    // Hashes are taken from the stored short forms after they are assigned. causeHash mixes in
    // category and subsystem, so it has to follow them.
    ue.canonicalShapeHash = LogNoiseGate.universalCanonicalShapeHash(ue.canonicalShape);
    ue.throwableHash = LogNoiseGate.universalThrowableHash(ue.shortThrowable);
    ue.causeHash = LogNoiseGate.universalCauseHash(ue.category, ue.subsystem, ue.shortCause, ue.shortThrowable);
    ue.targetHash = LogNoiseGate.universalTargetHash(ue.shortTarget);
    // rootLike requires no cascade, some error signal or category 6, and excludes info noise (9).
    // Derivation and its confidence follow the same order: cascade first, then root, else
    // isolated.
    ue.rootLike = !ue.cascadeLike && (ue.errorLike || ue.hasThrowable || ue.category == 6) && ue.category != 9;
    // Derivation codes: 1 root, 2 cascade, 5 isolated
    ue.derivation = ue.cascadeLike ? 2 : (ue.rootLike ? 1 : 5);
    ue.derivationConfidence = ue.cascadeLike ? 90 : (ue.rootLike ? 70 : 45);
    ue.novelty = 0;
    // Computed last because it folds in derivation and causeHash; novelty starts at 0.
    ue.causalBucket = LogNoiseGate.universalCausalBucket(ue.phase, ue.subsystem, ue.category, ue.derivation, ue.causeHash);
    return ue;
  }

  /**
   * Returns 1 worker, 2 render, 3 server, 4 client or 0. Token lists are tested in that order, so
   * a name matching several lists takes the earliest code. extractFeatures and
   * featuresFromUniversal derive their four thread flags from this single code, so at most one of
   * those flags is true.
   */
  static int bucketThread(String threadName) {
    final String t = threadName == null ? "" : threadName;
    if (EvriNorRuntimeContext.containsAnyIgnoreCase(t, LogNoiseGate.THREAD_WORKER_TOKENS)) return 1;
    if (EvriNorRuntimeContext.containsAnyIgnoreCase(t, LogNoiseGate.THREAD_RENDER_TOKENS)) return 2;
    if (EvriNorRuntimeContext.containsAnyIgnoreCase(t, LogNoiseGate.THREAD_SERVER_TOKENS)) return 3;
    if (EvriNorRuntimeContext.containsAnyIgnoreCase(t, LogNoiseGate.THREAD_CLIENT_TOKENS)) return 4;
    return 0;
  }

  /**
   * First match wins, in the order 6, 1, 2, 3, 4, 5. "texture" is already tested in the resource
   * group, so a texture logger gets 1, and code 2 is reached only through "renderer" or "shader".
   * Null becomes "" and returns 0.
   */
  static int bucketLogger(String loggerName) {
    final String l = loggerName == null ? "" : loggerName.toLowerCase(Locale.ROOT);
    if (l.contains("mixin") || l.contains("transformer") || l.contains("launchplugin") || l.contains("modlauncher")) return 6;
    if (l.contains("resource") || l.contains("asset") || l.contains("palette") || l.contains("texture") || l.contains("sprite") || l.contains("atlas") || l.contains("recipe") || l.contains("tag loader") || l.contains("data file")) return 1;
    if (l.contains("renderer") || l.contains("texture") || l.contains("shader")) return 2;
    if (l.contains("network") || l.contains("packet") || l.contains("netty")) return 3;
    if (l.contains("world") || l.contains("chunk") || l.contains("structure") || l.contains("feature")) return 4;
    if (l.contains("registry") || l.contains("holder") || l.contains("registering") || l.contains("registered") || l.contains("compat") || l.contains("discovery")) return 5;
    return 0;
  }

  /**
   * Lowercases the message. When needsUniversalNormalization finds digits or punctuation, it
   * replaces variable parts with short markers such as @, #, path and id=#. Registry-realization
   * messages take a dedicated route that swaps only namespaced ids and bracket contents. Every
   * non-empty exit goes through safeShort with 220 and collapseWhitespace.
   */
  static String universalShapeSample(String message) {
    if (message == null || message.isEmpty()) return "";
    String s = message.toLowerCase(Locale.ROOT);
    if (!LogNoiseGate.needsUniversalNormalization(s)) return LogNoiseGate.collapseWhitespace(LogNoiseGate.safeShort(s, 220));
    // The registry test gets an empty logger and empty thrown text, so only the message-based
    // branches of isRegistryRealizationMessage can fire.
    if (LogNoiseGate.isRegistryRealizationMessage("", s, "")) {
      s = LogNoiseGate.REGISTRY_NAMESPACED_ID.matcher(s).replaceAll("<id>");
      s = LogNoiseGate.REGISTRY_BRACKET_CONTENT.matcher(s).replaceAll("[<registry> / <id>]");
      s = LogNoiseGate.collapseWhitespace(LogNoiseGate.safeShort(s, 220));
      return s;
    }
    // Replacements go from specific to general: UUID-like tokens, block and chunk positions,
    // entity ids and coordinate triples come before paths. The catch-all numeric pass runs last
    // and only sees the digits left over.
    if (s.indexOf('-') >= 0) s = LogNoiseGate.FV_UUIDISH.matcher(s).replaceAll("@");
    if (s.indexOf("blockpos") >= 0) s = LogNoiseGate.FV_BLOCKPOS.matcher(s).replaceAll("blockpos{#}");
    if (s.indexOf("chunk") >= 0) s = LogNoiseGate.FV_CHUNKPOS.matcher(s).replaceAll("chunk[#]");
    if (s.indexOf("entity") >= 0 || s.indexOf("id") >= 0) s = LogNoiseGate.FV_ENTITY_ID.matcher(s).replaceAll("id=#");
    if (s.indexOf(',') >= 0) s = LogNoiseGate.FV_COORD_TRIPLE.matcher(s).replaceAll("#,#,#");
    if (s.indexOf('/') >= 0 || s.indexOf('\\') >= 0 || s.indexOf(':') >= 0 || s.indexOf('.') >= 0) s = LogNoiseGate.FV_PATHISH.matcher(s).replaceAll("path");
    if (LogNoiseGate.hasAsciiDigit(s)) s = LogNoiseGate.FV_NUMERIC.matcher(s).replaceAll("#");
    s = LogNoiseGate.collapseWhitespace(LogNoiseGate.safeShort(s, 220));
    return s;
  }

  /**
   * Only two phrases open the check, "was not realized" and "object did not get id it asked for",
   * searched case-insensitively in the message and thrown text; without them it returns false
   * before any lowercasing. A realized message is accepted when it mentions a registry entry or
   * holder, or when the logger names registry or holder. A realized throwable needs registry entry
   * or holder in its own text. Example: logger "registry" with "Holder X was not realized" returns
   * true.
   */
  static boolean isRegistryRealizationMessage(String logger, String message, String thrown) {
    final boolean msgRealized = EvriNorRuntimeContext.containsIgnoreCase(message, "was not realized");
    final boolean thrRealized = EvriNorRuntimeContext.containsIgnoreCase(thrown, "was not realized");
    final boolean msgObjectMismatch = EvriNorRuntimeContext.containsIgnoreCase(message, "object did not get id it asked for");
    final boolean thrObjectMismatch = EvriNorRuntimeContext.containsIgnoreCase(thrown, "object did not get id it asked for");
    if (!msgRealized && !thrRealized && !msgObjectMismatch && !thrObjectMismatch) return false;
    final String log = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    // Each text is lowercased only when its own flag fired, so the message is not dereferenced
    // when only the thrown text carried a phrase.
    final String msg = (msgRealized || msgObjectMismatch) ? message.toLowerCase(Locale.ROOT) : "";
    final String thr = (thrRealized || thrObjectMismatch) ? thrown.toLowerCase(Locale.ROOT) : "";
    if (msgObjectMismatch && LogNoiseGate.isRegistryObjectIdMismatchText(msg)) return true;
    if (msgRealized && (msg.contains("registry entry") || msg.contains("holder"))
            && LogNoiseGate.FV_REGISTRY_REALIZATION.matcher(msg).find()) return true;
    if (msgRealized && msg.contains("registry entry listened")) return true;
    if (msgRealized && msg.contains("registry entry")) return true;
    if (msgRealized && msg.contains("holder listened")) return true;
    if (msgRealized && msg.contains("holder")) return true;
    if (msgRealized && log.contains("registry")) return true;
    if (msgRealized && log.contains("holder")) return true;
    if (thrRealized && thr.contains("registry entry")) return true;
    if (thrRealized && thr.contains("holder")) return true;
    return thrObjectMismatch && LogNoiseGate.isRegistryObjectIdMismatchText(thr);
  }

  /**
   * Text-only variant. A gate token from REGISTRY_DIRECT_GATE_TOKENS must appear first. Then
   * either the object-id mismatch test passes, or "was not realized" appears together with one of
   * REGISTRY_REALIZED_TOKENS. No logger or throwable is consulted.
   */
  static boolean isRegistryRealizationDirectText(String text) {
    if (text == null || text.isEmpty()) return false;
    if (!EvriNorRuntimeContext.containsAnyIgnoreCase(text, LogNoiseGate.REGISTRY_DIRECT_GATE_TOKENS)) return false;
    if (LogNoiseGate.isRegistryObjectIdMismatchText(text)) return true;
    return EvriNorRuntimeContext.containsIgnoreCase(text, "was not realized")
            && EvriNorRuntimeContext.containsAnyIgnoreCase(text, LogNoiseGate.REGISTRY_REALIZED_TOKENS);
  }

  /**
   * Collapses a registry realization message to a hash that ignores registry names and ids. Id
   * mismatches hash their canonical text. Otherwise the listened and realized phrases are
   * canonicalized, ids and bracket contents replaced, slash spacing and whitespace runs
   * normalized, and the two known shapes replaced by fixed strings. Example: two "registry entry
   * listened ... was not realized" messages naming different items hash the same fixed string.
   * Null or empty gives 0.
   */
  static long registryRealizationBucket(String rawMessage) {
    if (rawMessage == null || rawMessage.isEmpty()) return 0L;
    String s = rawMessage.toLowerCase(Locale.ROOT);
    if (LogNoiseGate.isRegistryObjectIdMismatchText(s)) {
      return LogNoiseGate.mix64(LogNoiseGate.fnv1a64(LogNoiseGate.canonicalRegistryObjectIdMismatchText(s)));
    }
    s = LogNoiseGate.REGISTRY_ENTRY_LISTENED_CANON.matcher(s).replaceAll("registry entry listened registry entry [");
    s = LogNoiseGate.REGISTRY_HOLDER_LISTENED_CANON.matcher(s).replaceAll("holder listened holder [");
    s = LogNoiseGate.REGISTRY_WAS_NOT_REALIZED.matcher(s).replaceAll("was not realized");
    s = LogNoiseGate.REGISTRY_NAMESPACED_ID.matcher(s).replaceAll("<id>");
    s = LogNoiseGate.REGISTRY_BRACKET_CONTENT.matcher(s).replaceAll("[<registry>/<id>]");
    s = LogNoiseGate.REGISTRY_SLASH_SPACE.matcher(s).replaceAll("/"); s = LogNoiseGate.REGISTRY_WS.matcher(s).replaceAll(" ").trim();
    if (s.contains("registry entry listened") && s.contains("was not realized")) {
      s = "registry entry listened registry entry [<registry>/<id>] was not realized";
    } else if (s.contains("holder listened") && s.contains("was not realized")) {
      s = "holder listened holder [<registry>/<id>] was not realized";
    }
    return LogNoiseGate.mix64(LogNoiseGate.fnv1a64(s));
  }

  /**
   * A null message contributes an empty shape; the thrown text is still used.
   */
  static String universalCauseSample(String message, String thrown) {
    String msg = message == null ? "" : LogNoiseGate.universalShapeSample(message);
    return LogNoiseGate.universalCauseSampleFromShape(msg, thrown);
  }

  /**
   * Joins the shape and the lowercased thrown text (after safeShort with 120) with '|', skipping
   * empty parts, so message-only input has no separator. It uses the thread-local TL_SHAPE
   * builder, reset first. toString copies the content, so a later reuse of the builder on the same
   * thread does not alter the returned string.
   */
  static String universalCauseSampleFromShape(String shape, String thrown) {
    String msg = shape == null ? "" : shape;
    String thr = thrown == null ? "" : LogNoiseGate.safeShort(thrown.toLowerCase(Locale.ROOT), 120);
    final StringBuilder sb = LogNoiseGate.TL_SHAPE.get();
    sb.setLength(0);
    if (!msg.isEmpty()) sb.append(msg);
    if (!thr.isEmpty()) {
      if (sb.length() > 0) sb.append('|');
      sb.append(thr);
    }
    return LogNoiseGate.collapseWhitespace(LogNoiseGate.safeShort(sb.toString(), 260));
  }

  /**
   * Builds a feature vector from raw text; classifyLogFamily calls it. Each FV_ pattern runs once
   * on the lowercased message, logger or thrown text, and the hits are combined with logger and
   * thread buckets into boolean flags. Runtime context (reload phase, pressure, storm severity,
   * transition window) is read at time now. The keys come last: shapeKey from the shape sample,
   * contextKey from the flags, causeKey from shape plus thrown text.
   */
  static FeatureVector extractFeatures(long now, Level lvl, String loggerName, String threadName, String message, String thrown) {
    FeatureVector fv = new FeatureVector();
    final String logger = loggerName == null ? "" : loggerName.toLowerCase(Locale.ROOT);
    final String msg = message == null ? "" : message.toLowerCase(Locale.ROOT);
    final String thr = thrown == null ? "" : thrown.toLowerCase(Locale.ROOT);
    fv.hasThrown = thrown != null && !thrown.isEmpty();
    fv.threadBucket = LogNoiseGate.bucketThread(threadName);
    fv.workerThread = fv.threadBucket == 1;
    fv.renderThread = fv.threadBucket == 2;
    fv.serverThread = fv.threadBucket == 3;
    fv.clientThread = fv.threadBucket == 4;
    fv.loggerBucket = LogNoiseGate.bucketLogger(loggerName);
    final boolean resourceMsg = LogNoiseGate.FV_RESOURCE.matcher(msg).find();
    final boolean worldgenMsg = LogNoiseGate.FV_WORLDGEN.matcher(msg).find();
    final boolean registryMsg = LogNoiseGate.FV_REGISTRY.matcher(msg).find();
    final boolean mixinMsg = LogNoiseGate.FV_MIXINISH.matcher(msg).find();
    final boolean mixinLogger = LogNoiseGate.FV_MIXINISH.matcher(logger).find();
    final boolean classMsg = LogNoiseGate.FV_CLASSISH.matcher(msg).find();
    final boolean classThrown = LogNoiseGate.FV_CLASSISH.matcher(thr).find();
    final boolean blockPosMsg = LogNoiseGate.FV_BLOCKPOS.matcher(msg).find();
    final boolean chunkPosMsg = LogNoiseGate.FV_CHUNKPOS.matcher(msg).find();
    final boolean coordMsg = LogNoiseGate.FV_COORD_TRIPLE.matcher(msg).find();
    final boolean pathMsg = LogNoiseGate.FV_PATHISH.matcher(msg).find();
    final boolean numericMsg = LogNoiseGate.FV_NUMERIC.matcher(msg).find();
    final boolean initOrderMsg = LogNoiseGate.FV_INIT_ORDER.matcher(msg).find();
    final boolean structuralMsg = LogNoiseGate.FV_STRUCTURAL_ERROR.matcher(msg).find();
    final boolean structuralThrown = LogNoiseGate.FV_STRUCTURAL_ERROR.matcher(thr).find();
    fv.reloadLike = EvriNorRuntimeContext.isReloadPhase() || resourceMsg;
    fv.resourceLike = resourceMsg || fv.loggerBucket == 1;
    fv.worldgenLike = worldgenMsg || fv.loggerBucket == 4 || fv.workerThread;
    fv.registryLike = registryMsg || fv.loggerBucket == 5;
    // A realization match forces registryLike on, even when neither the registry regex nor the
    // logger bucket hit.
    fv.registryRealizationLike = LogNoiseGate.isRegistryRealizationMessage(loggerName, message, thrown);
    if (fv.registryRealizationLike) fv.registryLike = true;
    fv.mixinLike = mixinMsg || mixinLogger || fv.loggerBucket == 6;
    fv.classLike = classMsg || classThrown;
    fv.positionVariant = blockPosMsg || chunkPosMsg || coordMsg || msg.contains("block entity at ") || msg.contains("chunk ") || msg.contains(" at (") || msg.contains(" at [");
    fv.pathVariant = pathMsg || msg.contains("textures/") || msg.contains(".json") || msg.contains(".png") || msg.contains(".mcmeta");
    fv.numericVariant = numericMsg;
    // Besides the regex, two phrase pairs count as initialization-order errors: "before" with "was
    // set", and "not possible to determine" with "dimension".
    fv.initializationOrderError = initOrderMsg || (msg.contains("before") && msg.contains("was set")) || (msg.contains("not possible to determine") && msg.contains("dimension"));
    fv.structuredError = LogNoiseGate.eligibleErrorLevel(lvl) || structuralMsg || structuralThrown;
    // Info noise needs level INFO exactly, an FV_INFO_NOISE hit, and no structured-error signal.
    fv.informationalNoise = lvl == Level.INFO && LogNoiseGate.FV_INFO_NOISE.matcher(msg).find() && !fv.structuredError;
    fv.pressureContext = LogNoiseGate.cumulativePressureActive(now) || LogNoiseGate.stormSeverity(now) >= 2 || LogNoiseGate.globalSystemicFailureActive(now);
    fv.transitionContext = EvriNorRuntimeContext.inTransitionWindow(now) || EvriNorRuntimeContext.isReloadPhase();
    fv.burstContext = fv.workerThread || fv.pressureContext || fv.transitionContext || fv.renderThread;
    fv.levelBucket = LogNoiseGate.levelBucket(lvl);
    final String shape = LogNoiseGate.universalShapeSample(msg);
    final String cause = LogNoiseGate.universalCauseSampleFromShape(shape, thr);
    // contextKey must come after every flag it reads, including levelBucket, pressureContext and
    // transitionContext; moving it earlier would hash unset defaults.
    fv.shapeKey = shape.isEmpty() ? 0L : LogNoiseGate.mix64(LogNoiseGate.fnv1a64(shape));
    fv.contextKey = LogNoiseGate.featureContextHash(fv);
    // When the cause sample is empty, causeKey falls back to shapeKey. derivedFamilyKey XORs the
    // three keys before mix64 and is forced to 0 when both shape and cause keys are 0.
    fv.causeKey = cause.isEmpty() ? fv.shapeKey : LogNoiseGate.mix64(LogNoiseGate.fnv1a64(cause));
    fv.derivedFamilyKey = (fv.shapeKey == 0L && fv.causeKey == 0L) ? 0L : LogNoiseGate.mix64(fv.shapeKey ^ fv.contextKey ^ fv.causeKey);
    return fv;
  }

  /**
   * Builds the same kind of FeatureVector from an already classified UniversalEvent instead of
   * rerunning the FV_ regexes. Flags come from the event's fields and codes and from token
   * searches in its canonical shape, cause and target. With a null event, only the level, thread
   * and logger buckets and the reload phase set flags. The context and derived keys are computed
   * as in extractFeatures.
   */
  static FeatureVector featuresFromUniversal(UniversalEvent ue, long now, Level lvl, String loggerName, String threadName) {
    FeatureVector fv = new FeatureVector();
    fv.levelBucket = LogNoiseGate.levelBucket(lvl);
    fv.threadBucket = LogNoiseGate.bucketThread(threadName);
    fv.workerThread = fv.threadBucket == 1;
    fv.renderThread = fv.threadBucket == 2;
    fv.serverThread = fv.threadBucket == 3;
    fv.clientThread = fv.threadBucket == 4;
    fv.loggerBucket = LogNoiseGate.bucketLogger(loggerName);
    if (ue != null) {
      fv.hasThrown = ue.hasThrowable;
      fv.reloadLike = ue.reloadLike || ue.phase == 3 || EvriNorRuntimeContext.isReloadPhase();
      fv.resourceLike = ue.resourceLike || ue.subsystem == 6 || ue.subsystem == 1 || fv.loggerBucket == 1;
      fv.worldgenLike = ue.subsystem == 7 || fv.loggerBucket == 4 || (fv.workerThread && ue.workerThreadLike);
      fv.registryLike = ue.registryLike || ue.subsystem == 2 || fv.loggerBucket == 5;
      fv.registryRealizationLike = ue.category == 3;
      fv.mixinLike = (ue.transformLike && (ue.subsystem == 5 || ue.subsystem == 4)) || fv.loggerBucket == 6;
      fv.classLike = ue.classLike || ue.classResolutionLike || ue.category == 2;
      final String shape = LogNoiseGate.uevSafe(ue.canonicalShape);
      final String cause = LogNoiseGate.uevSafe(ue.shortCause);
      final String target = LogNoiseGate.uevSafe(ue.shortTarget);
      fv.positionVariant = LogNoiseGate.containsAnyText(shape, LogNoiseGate.FV_POSITION_TOKENS) || LogNoiseGate.containsAnyText(cause, LogNoiseGate.FV_POSITION_TOKENS);
      fv.pathVariant = ue.pathLike || LogNoiseGate.containsAnyText(target, LogNoiseGate.FV_PATH_TOKENS) || LogNoiseGate.containsAnyText(shape, LogNoiseGate.FV_PATH_TOKENS);
      fv.numericVariant = LogNoiseGate.containsAnyText(shape, LogNoiseGate.FV_NUMERIC_TOKENS) || LogNoiseGate.containsAnyText(cause, LogNoiseGate.FV_NUMERIC_TOKENS);
      // Numbers count as a position when the event is worldgen, a repeated state warning (6) or an
      // init-order error (4), even with no position token.
      if (!fv.positionVariant && fv.numericVariant && (fv.worldgenLike || ue.category == 6 || ue.category == 4)) {
        fv.positionVariant = true;
      }
      fv.initializationOrderError = ue.initOrderLike || ue.category == 4;
      fv.structuredError = LogNoiseGate.eligibleErrorLevel(lvl) || ue.structuredErrorLike || ue.errorLike;
      fv.informationalNoise = lvl == Level.INFO && ue.lowValueBurstLike && !fv.structuredError;
      // Prefers the event's stored hashes: the shape is rehashed only when canonicalShapeHash is
      // 0, and causeKey falls back to shapeKey.
      fv.shapeKey = ue.canonicalShapeHash != 0L ? ue.canonicalShapeHash : (shape.isEmpty() ? 0L : LogNoiseGate.mix64(LogNoiseGate.fnv1a64(shape)));
      fv.causeKey = ue.causeHash != 0L ? ue.causeHash : fv.shapeKey;
    } else {
      fv.reloadLike = EvriNorRuntimeContext.isReloadPhase();
      fv.resourceLike = fv.loggerBucket == 1;
      fv.worldgenLike = fv.loggerBucket == 4 || fv.workerThread;
      fv.registryLike = fv.loggerBucket == 5;
      fv.mixinLike = fv.loggerBucket == 6;
      fv.structuredError = LogNoiseGate.eligibleErrorLevel(lvl);
      // With no event there is no error evidence, so every INFO record is marked informational
      // noise.
      fv.informationalNoise = lvl == Level.INFO;
    }
    fv.pressureContext = LogNoiseGate.cumulativePressureActive(now) || LogNoiseGate.stormSeverity(now) >= 2 || LogNoiseGate.globalSystemicFailureActive(now);
    fv.transitionContext = EvriNorRuntimeContext.inTransitionWindow(now) || EvriNorRuntimeContext.isReloadPhase();
    fv.burstContext = fv.workerThread || fv.pressureContext || fv.transitionContext || fv.renderThread;
    fv.contextKey = LogNoiseGate.featureContextHash(fv);
    fv.derivedFamilyKey = (fv.shapeKey == 0L && fv.causeKey == 0L) ? 0L : LogNoiseGate.mix64(fv.shapeKey ^ fv.contextKey ^ fv.causeKey);
    return fv;
  }

  /**
   * Hashes twelve integers: three buckets and nine boolean flags as 0 or 1, each folded in with
   * fnv1aInt in a fixed order, then mix64. Changing the order or adding a field changes every
   * contextKey and therefore every derivedFamilyKey.
   */
  static long featureContextHash(FeatureVector fv) {
    // FNV-1a 64-bit offset basis
    long h = 0xcbf29ce484222325L;
    h = LogNoiseGate.fnv1aInt(h, fv.threadBucket);
    h = LogNoiseGate.fnv1aInt(h, fv.loggerBucket);
    h = LogNoiseGate.fnv1aInt(h, fv.levelBucket);
    h = LogNoiseGate.fnv1aInt(h, fv.reloadLike ? 1 : 0);
    h = LogNoiseGate.fnv1aInt(h, fv.worldgenLike ? 1 : 0);
    h = LogNoiseGate.fnv1aInt(h, fv.positionVariant ? 1 : 0);
    h = LogNoiseGate.fnv1aInt(h, fv.pathVariant ? 1 : 0);
    h = LogNoiseGate.fnv1aInt(h, fv.initializationOrderError ? 1 : 0);
    h = LogNoiseGate.fnv1aInt(h, fv.mixinLike ? 1 : 0);
    h = LogNoiseGate.fnv1aInt(h, fv.classLike ? 1 : 0);
    h = LogNoiseGate.fnv1aInt(h, fv.pressureContext ? 1 : 0);
    h = LogNoiseGate.fnv1aInt(h, fv.transitionContext ? 1 : 0);
    return LogNoiseGate.mix64(h);
  }

  /**
   * Maps a FeatureVector to the codes that universalCategoryName names; the first match wins and
   * registry realization outranks everything. Example: a worker-thread line with a position and an
   * init-order error yields 2, while the same line on another thread falls to the init-order check
   * and yields 4. 0 means no universal category.
   */
  static int deriveUniversalCategory(FeatureVector fv) {
    if (fv == null) return 0;
    if (fv.registryRealizationLike) return 9;
    if (fv.workerThread && fv.positionVariant && fv.initializationOrderError) return 2;
    if (fv.workerThread && fv.worldgenLike && fv.structuredError && (fv.positionVariant || fv.numericVariant)) return 3;
    if (fv.initializationOrderError) return 4;
    if (fv.resourceLike && (fv.pathVariant || fv.reloadLike)) return 1;
    if (fv.classLike || fv.mixinLike) return 5;
    if (fv.registryLike && fv.informationalNoise) return 6;
    if (fv.informationalNoise) return 8;
    if (fv.structuredError && (fv.positionVariant || fv.pathVariant || fv.numericVariant)) return 7;
    return 0;
  }

  /**
   * Names for deriveUniversalCategory codes 1 to 9. Any other code gives "", which
   * classifyLogFamily treats as no match.
   */
  static String universalCategoryName(int cat) {
    if (cat == 1) return "u:resource_repeat";
    if (cat == 2) return "u:position_variant_error";
    if (cat == 3) return "u:worker_worldgen_repeat";
    if (cat == 4) return "u:init_order_error";
    if (cat == 5) return "u:class_or_injection_error";
    if (cat == 6) return "u:registration_noise";
    if (cat == 7) return "u:structural_error_repeat";
    if (cat == 8) return "u:info_burst_noise";
    if (cat == 9) return "u:registry_realization_repeat";
    return "";
  }

  /**
   * Assigns a coarse zone by probing the lowercased logger, message and thrown text through
   * emergentContains for keywords, in a fixed order. The first group that hits names the zone;
   * otherwise the zone is "generic". Order decides overlaps: a texture-related model error is
   * "texture", and "block entity" is tested before the broader "entity".
   */
  static String emergentZone(String logger, String sig, String thrown) {
    String a = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String b = sig == null ? "" : sig.toLowerCase(Locale.ROOT);
    String c = thrown == null ? "" : thrown.toLowerCase(Locale.ROOT);
    if (LogNoiseGate.emergentContains(a, b, c, "texture") || LogNoiseGate.emergentContains(a, b, c, "atlas") || LogNoiseGate.emergentContains(a, b, c, ".png") || LogNoiseGate.emergentContains(a, b, c, "sprite")) return "texture";
    if (LogNoiseGate.emergentContains(a, b, c, "model") || LogNoiseGate.emergentContains(a, b, c, "blockstate")) return "model";
    if (LogNoiseGate.emergentContains(a, b, c, "recipe")) return "recipe";
    if (LogNoiseGate.emergentContains(a, b, c, "tag")) return "tag";
    if (LogNoiseGate.emergentContains(a, b, c, "registry") || LogNoiseGate.emergentContains(a, b, c, "holder") || LogNoiseGate.emergentContains(a, b, c, "realized")) return "registry";
    if (LogNoiseGate.emergentContains(a, b, c, "block entity") || LogNoiseGate.emergentContains(a, b, c, "blockentity") || LogNoiseGate.emergentContains(a, b, c, "loot table")) return "block_entity";
    if (LogNoiseGate.emergentContains(a, b, c, "entity") || LogNoiseGate.emergentContains(a, b, c, "mob") || LogNoiseGate.emergentContains(a, b, c, "creature")) return "entity";
    if (LogNoiseGate.emergentContains(a, b, c, "config") || LogNoiseGate.emergentContains(a, b, c, ".toml") || LogNoiseGate.emergentContains(a, b, c, ".cfg") || LogNoiseGate.emergentContains(a, b, c, ".properties")) return "config";
    if (LogNoiseGate.emergentContains(a, b, c, "network") || LogNoiseGate.emergentContains(a, b, c, "packet") || LogNoiseGate.emergentContains(a, b, c, "handshake") || LogNoiseGate.emergentContains(a, b, c, "connection")) return "network";
    if (LogNoiseGate.emergentContains(a, b, c, "worldgen") || LogNoiseGate.emergentContains(a, b, c, "feature") || LogNoiseGate.emergentContains(a, b, c, "placed feature") || LogNoiseGate.emergentContains(a, b, c, "biome")) return "worldgen";
    if (LogNoiseGate.emergentContains(a, b, c, "classnotfoundexception") || LogNoiseGate.emergentContains(a, b, c, "noclassdeffounderror") || LogNoiseGate.emergentContains(a, b, c, "nosuchmethoderror")) return "classloading";
    if (LogNoiseGate.emergentContains(a, b, c, "json") || LogNoiseGate.emergentContains(a, b, c, "gson") || LogNoiseGate.emergentContains(a, b, c, "parse")) return "parse";
    if (LogNoiseGate.emergentContains(a, b, c, "reload")) return "reload";
    if (LogNoiseGate.emergentContains(a, b, c, "init") || LogNoiseGate.emergentContains(a, b, c, "bootstrap") || LogNoiseGate.emergentContains(a, b, c, "registering") || LogNoiseGate.emergentContains(a, b, c, "registered")) return "init";
    return "generic";
  }

  /**
   * Reduces one word to a token. It keeps lowercase ASCII letters and digits only, drops results
   * shorter than 4 or rejected by emergentStopWord, maps known prefixes to a stem, and caps
   * anything else at 18 characters. Example: "TexturePack.zip" filters to "texturepackzip", which
   * starts with "texture" and returns "texture"; "abcdefghijklmnopqrstuv" returns its first 18
   * characters. Filtering uses the thread-local TL_SAMPLE builder, cleared first.
   */
  static String emergentShapeToken(String raw) {
    if (raw == null || raw.isEmpty()) return "";
    String s = raw.toLowerCase(Locale.ROOT);
    int n = s.length();
    StringBuilder sb = LogNoiseGate.TL_SAMPLE.get();
    sb.setLength(0);
    for (int i = 0; i < n; i++) {
      char c = s.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) sb.append(c);
    }
    s = sb.toString();
    if (s.length() < 4) return "";
    if (LogNoiseGate.emergentStopWord(s)) return "";
    if (s.startsWith("json") || s.startsWith("gson")) return "json";
    if (s.startsWith("texture")) return "texture";
    if (s.startsWith("atlas")) return "atlas";
    if (s.startsWith("model")) return "model";
    if (s.startsWith("blockstate")) return "blockstate";
    if (s.startsWith("recipe")) return "recipe";
    if (s.startsWith("registry")) return "registry";
    if (s.startsWith("holder")) return "holder";
    if (s.startsWith("realiz")) return "realized";
    if (s.startsWith("missing")) return "missing";
    if (s.startsWith("resolve")) return "resolve";
    if (s.startsWith("reference")) return "reference";
    if (s.startsWith("parse")) return "parse";
    if (s.startsWith("syntax")) return "syntax";
    if (s.startsWith("constructor")) return "constructor";
    if (s.startsWith("register")) return "register";
    if (s.startsWith("compat")) return "compat";
    if (s.startsWith("overwrit")) return "overwrite";
    if (s.startsWith("binding")) return "binding";
    if (s.startsWith("dimension")) return "dimension";
    if (s.startsWith("overworld")) return "overworld";
    if (s.startsWith("loot")) return "loot";
    if (s.startsWith("level")) return "level";
    if (s.startsWith("instantiate")) return "instantiate";
    if (s.startsWith("classnotfound")) return "classnotfound";
    if (s.startsWith("noclassdeffound")) return "noclassdeffound";
    if (s.startsWith("nosuchmethod")) return "nosuchmethod";
    if (s.length() > 18) s = s.substring(0, 18);
    return s;
  }

  // Builds a sorted, de-duplicated key from up to four shape tokens
  static String emergentShapeFromNormalized(String normalized) {
    if (normalized == null || normalized.isEmpty()) return "";
    String[] tokens = new String[4];
    int tokenCount = 0;
    int n = normalized.length();
    int start = -1;
    // Scans to one past the end, so the last word is flushed by a virtual separator. Separators
    // are whitespace and control characters, angle brackets, colons and slashes, so a placeholder
    // like <id> splits off as "id" and is dropped for being shorter than 4. Scanning stops once
    // four distinct tokens exist, so later words are ignored even if they would sort earlier.
    for (int i = 0; i <= n && tokenCount < 4; i++) {
      char c = i < n ? normalized.charAt(i) : ' ';
      boolean separator = i >= n || c <= ' ' || c == '<' || c == '>' || c == ':' || c == '/' || c == '\\';
      if (!separator) {
        if (start < 0) start = i;
      } else if (start >= 0) {
        String t = LogNoiseGate.emergentShapeToken(normalized.substring(start, i));
        start = -1;
        if (!t.isEmpty()) {
          boolean duplicate = false;
          int insert = tokenCount;
          // Insertion sort into the fixed array: the first larger token marks the insert point,
          // and an equal one marks a duplicate that is skipped. Example: tokens "missing",
          // "texture" and "model", if emergentStopWord accepts them, end up as missing, model,
          // texture and join to "missing_model_texture".
          for (int j = 0; j < tokenCount; j++) {
            int cmp = tokens[j].compareTo(t);
            if (cmp == 0) {
              duplicate = true;
              break;
            }
            if (cmp > 0) {
              insert = j;
              break;
            }
          }
          if (!duplicate) {
            for (int j = tokenCount; j > insert; j--) tokens[j] = tokens[j - 1];
            tokens[insert] = t;
            tokenCount++;
          }
        }
      }
    }
    // With no usable token, the key is "shape_" plus the base-36 unsigned hash of the whole text.
    // emergentFamily rejects keys with that prefix.
    if (tokenCount == 0) {
      long h = LogNoiseGate.mix64(LogNoiseGate.fnv1a64(normalized));
      return "shape_" + Long.toUnsignedString(h, 36);
    }
    // Takes the thread-local TL_SHAPE builder only after all tokens are collected, and returns a
    // copied String.
    StringBuilder out = LogNoiseGate.TL_SHAPE.get();
    out.setLength(0);
    for (int i = 0; i < tokenCount; i++) {
      if (i > 0) out.append('_');
      out.append(tokens[i]);
    }
    return out.toString();
  }

  /**
   * Builds "e:" + zone + ":" + shape for texts that no named family matched. The message is
   * preferred; the thrown text is used when the message is empty or normalizes to nothing. Results
   * are dropped when normalization is empty, when the shape is a hashed "shape_" fallback, or when
   * the zone is generic and the shape is shorter than 6. Example: zone "texture" with shape
   * "missing_texture" gives "e:texture:missing_texture"; zone "generic" with shape "json" gives
   * "".
   */
  static String emergentFamily(String logger, String sig, String thrown, Level lvl) {
    String source = sig;
    if ((source == null || source.isEmpty()) && thrown != null && !thrown.isEmpty()) source = thrown;
    String normalized = LogNoiseGate.normalizeUniversalBaseText(source);
    if (normalized.isEmpty() && thrown != null && !thrown.isEmpty()) normalized = LogNoiseGate.normalizeUniversalBaseText(thrown);
    if (normalized.isEmpty()) return "";
    String zone = LogNoiseGate.emergentZone(logger, sig, thrown);
    String shape = LogNoiseGate.emergentShapeFromNormalized(normalized);
    if (shape.isEmpty() || shape.startsWith("shape_")) return "";
    if (lvl == Level.INFO && shape.startsWith("shape_")) return "";
    if ("generic".equals(zone) && shape.length() < 6) return "";
    return "e:" + zone + ":" + shape;
  }

  /**
   * Turns an emergent family back into readable words. It strips "e:", splits at the first colon,
   * caps the shape at 32 characters, turns underscores into spaces and removes one doubled zone
   * word. Example: "e:texture:texture_missing" becomes "texture texture missing" and then "texture
   * missing". Input without the "e:" prefix returns ""; with no second colon, the zone is
   * "generic".
   */
  static String emergentFamilyLabel(String family) {
    if (family == null || !family.startsWith("e:")) return "";
    String x = family.substring(2);
    int idx = x.indexOf(':');
    String zone = idx >= 0 ? x.substring(0, idx) : "generic";
    String shape = idx >= 0 ? x.substring(idx + 1) : x;
    if (shape.length() > 32) shape = shape.substring(0, 32);
    return (zone + " " + shape.replace('_', ' ')).replace("texture texture", "texture").replace("parse parse", "parse").replace("model model", "model").trim();
  }

  /**
   * Returns a family name by trying progressively weaker evidence. It checks registry realization
   * first, then the specific "u:" matchers on message and thrown text with the same logger, then
   * the structural, Gson, texture, mixin and class-loading checks, then the feature-derived
   * universal category, then an emergent family, and finally fixed phrase lists. "" means nothing
   * matched. The registry check gets the original-case arguments; the rest use the lowercased
   * copies a, b and c.
   */
  static String classifyLogFamily(String logger, String sig, String thrown, Level lvl) {
    String a = logger == null ? "" : logger.toLowerCase(Locale.ROOT);
    String b = sig == null ? "" : sig.toLowerCase(Locale.ROOT);
    String c = thrown == null ? "" : thrown.toLowerCase(Locale.ROOT);
    if (LogNoiseGate.isRegistryRealizationMessage(logger, sig, thrown)) return "u:registry_realization_repeat";
    if (LogNoiseGate.isVersionCheckRemoteParseFailureText(a, b) || LogNoiseGate.isVersionCheckRemoteParseFailureText(a, c)) return "u:versioncheck_remote_parse_failure";
    if (LogNoiseGate.isModelVariantMissingText(a, b) || LogNoiseGate.isModelVariantMissingText(a, c)) return "u:model_variant_missing";
    if (LogNoiseGate.isModelResourceMissingText(a, b) || LogNoiseGate.isModelResourceMissingText(a, c)) return "u:model_resource_missing";
    if (LogNoiseGate.isTextureReferenceMissingText(a, b) || LogNoiseGate.isTextureReferenceMissingText(a, c)) return "u:texture_reference_missing";
    if (LogNoiseGate.isSoundAssetMissingText(a, b) || LogNoiseGate.isSoundAssetMissingText(a, c)) return "u:sound_asset_missing";
    if (LogNoiseGate.isUnknownStructureReferenceDiscardedText(a, b) || LogNoiseGate.isUnknownStructureReferenceDiscardedText(a, c)) return "u:unknown_structure_reference_discarded";
    if (LogNoiseGate.isUnknownStructureStartText(a, b) || LogNoiseGate.isUnknownStructureStartText(a, c)) return "u:unknown_structure_start";
    if (LogNoiseGate.isRendererLayerIncompatibleRepeatText(a, b) || LogNoiseGate.isRendererLayerIncompatibleRepeatText(a, c)) return "u:renderer_layer_incompatible_repeat";
    if (LogNoiseGate.isMissingSoundEventRepeatText(a, b) || LogNoiseGate.isMissingSoundEventRepeatText(a, c)) return "u:missing_sound_event_repeat";
    if (LogNoiseGate.isHolderReplacingValueRepeatText(a, b) || LogNoiseGate.isHolderReplacingValueRepeatText(a, c)) return "u:holder_replacing_value_repeat";
    if (LogNoiseGate.isEntityMissingAttributesRepeatText(a, b) || LogNoiseGate.isEntityMissingAttributesRepeatText(a, c)) return "u:entity_missing_attributes_repeat";
    if (LogNoiseGate.isUnknownAttributeRepeatText(a, b) || LogNoiseGate.isUnknownAttributeRepeatText(a, c)) return "u:unknown_attribute_repeat";
    if (LogNoiseGate.isEmbeddiumTaintRepeatText(a, b) || LogNoiseGate.isEmbeddiumTaintRepeatText(a, c)) return "u:embeddium_taint_repeat";
    if (LogNoiseGate.isMixinRepeatWarningText(a, b) || LogNoiseGate.isMixinRepeatWarningText(a, c)) return "u:mixin_repeat_warning";
    if (LogNoiseGate.isSoundEventMissingText(a, b) || LogNoiseGate.isSoundEventMissingText(a, c)) return "u:sound_event_missing";
    if (LogNoiseGate.isDynamicAssetGenerationFailureText(a, b) || LogNoiseGate.isDynamicAssetGenerationFailureText(a, c)) return "u:dynamic_asset_generation_failure";
    if (LogNoiseGate.isChunkUnknownRegistryRecoverableText(a, b) || LogNoiseGate.isChunkUnknownRegistryRecoverableText(a, c)) return "u:chunk_unknown_registry_key_recoverable";
    if (LogNoiseGate.isBlockEntitySkipMissingIdText(a, b) || LogNoiseGate.isBlockEntitySkipMissingIdText(a, c)) return "u:block_entity_skip_missing_id";
    if (LogNoiseGate.isClassMissingLoadErrorText(a, b) || LogNoiseGate.isClassMissingLoadErrorText(a, c)) return "u:class_missing_load_error";
    if (LogNoiseGate.isTextureAtlasOrAssetMissingText(a, b) || LogNoiseGate.isTextureAtlasOrAssetMissingText(a, c)) return "u:texture_atlas_or_asset_missing";
    if (LogNoiseGate.isCompatRegistrationRepeatText(a, b) || LogNoiseGate.isCompatRegistrationRepeatText(a, c)) return "u:compat_registration_repeat";
    if (LogNoiseGate.isRaidEntityRemovedCleanupText(a, b) || LogNoiseGate.isRaidEntityRemovedCleanupText(a, c)) return "u:raid_entity_removed_cleanup";
    if (LogNoiseGate.isInvalidStatisticUnknownEntryText(a, b) || LogNoiseGate.isInvalidStatisticUnknownEntryText(a, c)) return "u:invalid_statistic_unknown_entry";
    if (LogNoiseGate.isUnrecognizedRecipeRemovedText(a, b) || LogNoiseGate.isUnrecognizedRecipeRemovedText(a, c)) return "u:unrecognized_recipe_removed";
    if (LogNoiseGate.isIngredientRemovalStructuralText(a, b) || LogNoiseGate.isIngredientRemovalStructuralText(a, c)) return "u:ingredient_removal_target_missing";
    if (LogNoiseGate.isShaderPropertyMapStructuralText(a, b) || LogNoiseGate.isShaderPropertyMapStructuralText(a, c)) return "u:shader_property_map_parse";
    if (LogNoiseGate.isBlockEntityStructuralText(b) || LogNoiseGate.isBlockEntityStructuralText(c)) return "block_entity_loot_order_error";
    // Within a Gson failure, the label follows texture or atlas first, then recipe, tag, and
    // blockstate or model. Loot and any other kind share the generic parse label.
    if (LogNoiseGate.isGsonResourceFailureText(b) || LogNoiseGate.isGsonResourceFailureText(c)) {
      if (b.contains("texture") || c.contains("texture") || b.contains("atlas") || c.contains("atlas")) return "texture_load_missing";
      if (b.contains("recipe") || c.contains("recipe")) return "recipe_parse_error";
      if (b.contains("tag") || c.contains("tag")) return "tag_missing_refs";
      if (b.contains("blockstate") || c.contains("blockstate") || b.contains("model") || c.contains("model")) return "model_load_error";
      if (b.contains("loot") || c.contains("loot")) return "resource_parse_error";
      return "resource_parse_error";
    }
    if (LogNoiseGate.isTextureLoadMessage(logger, sig, thrown)) {
      if (b.contains("signature is missing from property textures")) return "texture_signature_missing";
      return "texture_load_missing";
    }
    // Needs a mixin logger or an FV_REFMAP hit, plus target or reference-map wording in the
    // message or "mixin" in the thrown text. Reference-map wording picks refmap_missing over the
    // generic target label.
    if ((a.contains("mixin") || LogNoiseGate.FV_REFMAP.matcher(b).find() || LogNoiseGate.FV_REFMAP.matcher(c).find()) && (b.contains("target") || b.contains("reference map") || c.contains("mixin"))) {
      if (b.contains("reference map") || b.contains("refmap")) return "refmap_missing";
      return "mixin_target_missing";
    }
    if (b.contains("classnotfoundexception") || b.contains("nosuchmethoderror") || b.contains("noclassdeffounderror")
            || c.contains("classnotfoundexception") || c.contains("nosuchmethoderror") || c.contains("noclassdeffounderror")) return "class_missing";
    // Built with System.nanoTime and the calling thread's name, so the result can depend on which
    // thread logs and on runtime pressure at that moment, not only on the text.
    FeatureVector fv = LogNoiseGate.extractFeatures(System.nanoTime(), lvl, logger, Thread.currentThread().getName(), sig == null ? "" : sig, thrown == null ? "" : thrown);
    int universal = LogNoiseGate.deriveUniversalCategory(fv);
    String universalName = LogNoiseGate.universalCategoryName(universal);
    if (!universalName.isEmpty()) return universalName;
    String emergent = LogNoiseGate.emergentFamily(logger, sig, thrown, lvl);
    if (!emergent.isEmpty()) return emergent;
    // The remaining checks look only at the lowercased message, plus the logger for the compat
    // case, and return buckets for common startup, registration and loading chatter. They run
    // after the feature and emergent fallbacks, so they apply only when those returned "".
    if (b.contains("searching for mod plugins") || b.contains("found valid mod file") || b.contains("loading immediate window provider")
            || b.contains("trying to load resources") || b.contains("dispatching gathering event") || b.contains("injecting existing registry data")
            || b.contains("registries complete") || b.contains("mixin connector") || b.contains("launching target")
            || b.contains("handshake complete") || b.contains("connection protocol") || b.contains("received mod list channel")
            || b.contains("connecting to server") || b.contains("sending client information")) return "mod_discovery_listing";
    if (b.contains("registered") || b.contains("registering") || b.contains("loaded advancement") || b.contains("loaded recipe")
            || b.contains("loaded tag") || b.contains("saved config file.") || b.contains("loading config:") || b.contains("built config:")
            || b.contains("loaded config:") || (b.contains("successfully loaded") && b.contains("held note sounds"))) return "bulk_registration";
    if (b.contains("compat items") || b.contains("compat blocks") || b.contains("registering aether redux compat") || b.contains("registering aether lost content compat") || a.contains("deep aether")) return "compat_repeat";
    if (b.contains("overwrite conflict")) return "overwrite_conflict";
    if (b.contains("binding violation")) return "binding_violation";
    if (b.contains("parsing error loading recipe")) return "recipe_parse_error";
    if (b.contains("couldn't parse data file")) return "resource_parse_error";
    if (b.contains("failed to load model")) return "model_load_error";
    if (b.contains("failed to load book")) return "book_load_error";
    if (b.contains("failed to instantiate constructor")) return "constructor_init_error";
    if (b.contains("signature is missing from property textures")) return "texture_signature_missing";
    if (b.contains("failed to load texture") || b.contains("unable to load texture") || b.contains("missing texture") || b.contains("texture not found") || b.contains("textures/models/armor/") || (b.contains("texture") && b.contains("failed to load")) || (c.contains("filenotfoundexception") && b.contains("texture"))) return "texture_load_missing";
    if (b.contains("parsing error")) return "recipe_parse_error";
    if (b.contains("couldn't load tag") || b.contains("missing following references")) return "tag_missing_refs";
    // As the last resort, INFO records that looksHighlyRepetitiveInfo accepts get a generic
    // family.
    if (lvl == Level.INFO && LogNoiseGate.looksHighlyRepetitiveInfo(logger, sig)) return "generic_repetitive_info";
    return "";
  }

  /**
   * Extends classifyLogFamily with the pair collapse. When no family is found, the message and
   * thrown text are reduced to one shape, and four known shapes map to their "u:" family names.
   * Any other pair shape, including one produced from matching normalized texts, yields "".
   */
  static String structuralFamilyHint(String logger, String sig, String thrown, Level lvl) {
    String family = LogNoiseGate.classifyLogFamily(logger, sig, thrown, lvl);
    if (!family.isEmpty()) return family;
    String pair = LogNoiseGate.collapseUniversalPairShape(logger, sig, thrown);
    if (!pair.isEmpty()) {
      if ("chunk load recoverable unknown registry key using default".equals(pair)) return "u:chunk_unknown_registry_key_recoverable";
      if ("block entity skipped missing id".equals(pair)) return "u:block_entity_skip_missing_id";
      if ("shader block property map parse mismatch".equals(pair)) return "u:shader_property_map_parse";
      if ("ingredient removal target missing".equals(pair)) return "u:ingredient_removal_target_missing";
    }
    return "";
  }
}
