/*
 * A plain mutable record of per-message features: three integer buckets, boolean flags for thread
 * kind, content categories and context, and four 64-bit keys. It has no behaviour, and its
 * package-private fields default to zero or false.
 */
package evrinor.evrinor;

final class FeatureVector {
    int levelBucket;
    int loggerBucket;
    int threadBucket;
    boolean hasThrown;
    boolean workerThread;
    boolean renderThread;
    boolean serverThread;
    boolean clientThread;
    boolean reloadLike;
    boolean resourceLike;
    boolean worldgenLike;
    boolean registryLike;
    boolean registryRealizationLike;
    boolean mixinLike;
    boolean classLike;
    boolean positionVariant;
    boolean pathVariant;
    boolean numericVariant;
    boolean structuredError;
    boolean informationalNoise;
    boolean initializationOrderError;
    boolean pressureContext;
    boolean transitionContext;
    boolean burstContext;
    long shapeKey;
    long contextKey;
    long causeKey;
    long derivedFamilyKey;
}
