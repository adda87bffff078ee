/*
 * Stateless string and hashing helpers used by the runtime context. They cover null-tolerant
 * case-insensitive substring search, nanosecond addition that saturates instead of overflowing,
 * truncation, whitespace collapsing, and 64-bit FNV-1a hashing over strings, ints and longs with a
 * final bit mixer. The only state is a per-thread StringBuilder reused by collapseWhitespace.
 */
package evrinor.evrinor;

final class LogFxSupport {
    /**
     * One builder per thread avoids allocating on every collapse and is never shared across
     * threads.
     */
    private static final ThreadLocal<StringBuilder> TL_SAMPLE = ThreadLocal.withInitial(() -> new StringBuilder(320));

    private LogFxSupport() {
    }

    static boolean containsAnyIgnoreCase(String text, String[] needles) {
        if (text == null || text.isEmpty() || needles == null || needles.length == 0) {
            return false;
        }
        for (String needle : needles) {
            // A null or empty needle never matches, so it is simply passed over.
            if (containsIgnoreCase(text, needle)) {
                return true;
            }
        }
        return false;
    }

    static boolean containsIgnoreCase(String text, String needle) {
        if (text == null || text.isEmpty() || needle == null || needle.isEmpty()) {
            return false;
        }
        int n = text.length();
        int m = needle.length();
        if (m > n) {
            return false;
        }
        // Tries every start offset with a case-insensitive region compare. For text "Chunk" and
        // needle "unk", offsets 0 to 2 are checked and the match is found at 2.
        for (int i = 0; i <= n - m; i++) {
            if (text.regionMatches(true, i, needle, 0, m)) {
                return true;
            }
        }
        return false;
    }

    static boolean containsAllIgnoreCase(String text, String[] needles) {
        if (text == null || text.isEmpty() || needles == null || needles.length == 0) {
            return false;
        }
        for (String needle : needles) {
            // Null or empty needles are ignored. If every needle is empty, any non-empty text
            // yields true.
            if (needle == null || needle.isEmpty()) {
                continue;
            }
            if (!containsIgnoreCase(text, needle)) {
                return false;
            }
        }
        return true;
    }

    static long safeAddNs(long base, long delta) {
        // Non-positive deltas return base unchanged. A sum past Long.MAX_VALUE saturates, so
        // MAX_VALUE - 5 plus 10 gives MAX_VALUE.
        if (delta <= 0L) {
            return base;
        }
        if (base > Long.MAX_VALUE - delta) {
            return Long.MAX_VALUE;
        }
        return base + delta;
    }

    static String safeShort(String s, int max) {
        // A null string or a non-positive max yields an empty string rather than throwing.
        if (s == null || max <= 0) {
            return "";
        }
        if (s.length() <= max) {
            return s;
        }
        return s.substring(0, max);
    }

    static String safeStr(String s) {
        return s == null ? "" : s;
    }

    static char toLowerAscii(char c) {
        // Only ASCII A to Z are lowered, with 'A' (65) plus 32 giving 'a' (97). All other
        // characters pass through unchanged.
        if (c >= 'A' && c <= 'Z') return (char) (c + 32);
        return c;
    }

    static String collapseWhitespace(String s) {
        if (s == null || s.isEmpty()) return "";
        StringBuilder sb = TL_SAMPLE.get();
        sb.setLength(0);
        boolean inSpace = false;
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            // Every char up to and including space, control characters included, counts as
            // whitespace. Each run becomes one space, and leading runs are dropped while the
            // builder is still empty.
            if (c <= ' ') {
                if (!inSpace && sb.length() > 0) sb.append(' ');
                inSpace = true;
            } else {
                sb.append(c);
                inSpace = false;
            }
        }
        int len = sb.length();
        while (len > 0 && sb.charAt(len - 1) == ' ') len--;
        if (len < sb.length()) sb.setLength(len);
        // toString copies the contents, so the result stays valid after the builder is reused.
        return sb.toString();
    }

    /**
     * Continues the running hash h, so calls can be chained. Each UTF-16 char is XORed in whole
     * rather than byte by byte.
     */
    static long fnv1a(long h, String s) {
        if (s == null) return h;
        int n = s.length();
        for (int i = 0; i < n; i++) {
            h ^= s.charAt(i);
            h *= 1099511628211L;
        }
        return h;
    }

    static long fnv1aSeq(long h, CharSequence s) {
        if (s == null) return h;
        int n = s.length();
        for (int i = 0; i < n; i++) {
            h ^= s.charAt(i);
            h *= 1099511628211L;
        }
        return h;
    }

    static long fnv1aLong(long h, long v) {
        // Feeds the value's eight bytes low byte first, with one multiply round per byte.
        h ^= (v & 0xFFL);
        h *= 1099511628211L;
        h ^= ((v >>> 8) & 0xFFL);
        h *= 1099511628211L;
        h ^= ((v >>> 16) & 0xFFL);
        h *= 1099511628211L;
        h ^= ((v >>> 24) & 0xFFL);
        h *= 1099511628211L;
        h ^= ((v >>> 32) & 0xFFL);
        h *= 1099511628211L;
        h ^= ((v >>> 40) & 0xFFL);
        h *= 1099511628211L;
        h ^= ((v >>> 48) & 0xFFL);
        h *= 1099511628211L;
        h ^= ((v >>> 56) & 0xFFL);
        h *= 1099511628211L;
        return h;
    }

    static long fnv1aInt(long h, int v) {
        // Same as fnv1aLong, but over the int's four bytes.
        h ^= (v & 0xFFL);
        h *= 1099511628211L;
        h ^= ((v >>> 8) & 0xFFL);
        h *= 1099511628211L;
        h ^= ((v >>> 16) & 0xFFL);
        h *= 1099511628211L;
        h ^= ((v >>> 24) & 0xFFL);
        h *= 1099511628211L;
        return h;
    }

    static long fnv1a64(CharSequence s) {
        // Standard 64-bit FNV-1a offset basis. A null sequence returns the basis itself.
        long h = 0xcbf29ce484222325L;
        if (s == null) return h;
        int n = s.length();
        for (int i = 0; i < n; i++) {
            h ^= s.charAt(i);
            h *= 1099511628211L;
        }
        return h;
    }

    static long mix64(long z) {
        // Avalanche finaliser of the MurmurHash3 fmix64 form, which spreads each input bit across
        // the whole output.
        z ^= (z >>> 33);
        z *= 0xff51afd7ed558ccdL;
        z ^= (z >>> 33);
        z *= 0xc4ceb9fe1a85ec53L;
        z ^= (z >>> 33);
        return z;
    }
}
