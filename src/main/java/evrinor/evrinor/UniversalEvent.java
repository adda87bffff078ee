/*
 * Carries one classified log event. It holds a bucketed level; phase, subsystem, category and
 * derivation codes, each with a confidence; many shape flags; and hashes of the canonical shape,
 * cause, target and throwable, each alongside its short text.
 */
package evrinor.evrinor;

final class UniversalEvent {
    int levelBucket;
    int phase;
    int subsystem;
    int category;
    int derivation;
    int novelty;
    int value;
    int categoryConfidence;
    int derivationConfidence;
    int subsystemConfidence;
    int phaseConfidence;
    boolean hasThrowable;
    boolean stacktraceLike;
    boolean rootLike;
    boolean cascadeLike;
    boolean persistentStateLike;
    boolean lowValueBurstLike;
    boolean workerThreadLike;
    boolean startupLike;
    boolean reloadLike;
    boolean worldJoinLike;
    boolean runtimeLike;
    boolean pathLike;
    boolean classLike;
    boolean registryLike;
    boolean resourceLike;
    boolean parseLike;
    boolean initOrderLike;
    boolean transformLike;
    boolean optionalDependencyLike;
    boolean unresolvedReferenceLike;
    boolean infoLike;
    boolean warningLike;
    boolean errorLike;
    boolean structuredErrorLike;
    boolean processingFailureLike;
    boolean classResolutionLike;
    /**
     * Each of these hashes except causalBucket has a matching short text field below.
     */
    long canonicalShapeHash;
    long causeHash;
    long targetHash;
    long throwableHash;
    long causalBucket;
    /**
     * Text fields start as empty strings rather than null.
     */
    String canonicalShape = "";
    String shortCause = "";
    String shortTarget = "";
    String shortThrowable = "";
    String sample = "";
}
