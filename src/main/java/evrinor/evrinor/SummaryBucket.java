/*
 * Mutable tally for one signature, keyed by a long: suppressed, allowed and unique counts, pass
 * reasons, cascade hits and sample text.
 */
package evrinor.evrinor;

final class SummaryBucket {
    long key;
    LogNoiseGate.SigState st;
    int score;
    long suppressed;
    long allowed;
    long unique;
    long structuralUnique;
    long familyUnique;
    long normalizedUnique;
    long importantAllowed;
    long cascadePass;
    long budgetPass;
    long reloadPass;
    int cascadeHits;
    int selfProtectionSkips;
    boolean systemicCandidate;
    String family;
    String logger;
    String sample;
}
