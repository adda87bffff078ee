/*
 * Holds one report entry: signature state, score, last-seen time and text.
 */
package evrinor.evrinor;

final class ReportRow {
    LogNoiseGate.SigState st;
    long score;
    long lastSeenNs;
    String line;
}
