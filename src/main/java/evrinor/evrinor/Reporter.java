/*
 * Builds tagged lines, turning null parts into empty text, and hands them to the hooks' info
 * method. Empty messages are dropped, and any throwable from the hook is swallowed.
 */
package evrinor.evrinor;

final class Reporter {
    void event(String tag, String payload) {
        enqueue("[LogsFixer][" + safeString(tag) + "] " + safeString(payload));
    }

    void enqueue(String message) {
        if (message == null || message.isEmpty()) return;
        try {
            EvriNorRuntimeContext.hooks().info(message);
        } catch (Throwable ignored) {
        }
    }

    static String safeString(final String s) { return s == null ? "" : s; }
}
