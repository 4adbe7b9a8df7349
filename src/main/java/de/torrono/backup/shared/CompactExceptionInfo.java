/*
 * Turns a throwable's cause chain into a chain of small records, each holding a class name, a
 * message and the top stack frame. The chain starts at the first UserFriendlyException if there is
 * one. toString renders the records as nested blocks.
 */
package de.torrono.backup.shared;

import de.torrono.backup.shared.utils.UserFriendlyException;

import org.jetbrains.annotations.NotNull;

public record CompactExceptionInfo(String type, String message, String origin, CompactExceptionInfo cause) {

    /**
     * Causes above the first UserFriendlyException are dropped. A RuntimeException caused by a
     * UserFriendlyException caused by an IOException yields two records. With no
     * UserFriendlyException in the chain, the whole chain is kept.
     */
    public static CompactExceptionInfo of(Throwable throwable) {
        if (throwable == null) return null;

        // 1. Suche nach der ersten UserFriendlyException in der Kette
        Throwable startNode = throwable;
        Throwable current = throwable;

        while (current != null) {
            if (current instanceof UserFriendlyException) {
                startNode = current;
                break;
            }
            current = current.getCause();
        }

        // 2. Baue den Record als kurze Kette auf
        return buildRecursive(startNode);
    }

    /**
     * Recurses once per cause, so the record chain is as long as the remaining cause chain.
     */
    private static CompactExceptionInfo buildRecursive(Throwable t) {
        if (t == null) return null;

        // Wir nehmen nur die erste Zeile des Stacktraces (Origin)
        String originInfo = "Unbekannt";
        StackTraceElement[] stack = t.getStackTrace();
        if (stack != null && stack.length > 0) {
            originInfo = stack[0].toString();
        }

        String message;
        if (t instanceof UserFriendlyException) {
            // A null user-friendly message is replaced by a fixed German fallback; other
            // throwables keep getMessage, which may be null.
            message = ((UserFriendlyException) t).getUserFriendlyMessage() == null
                    ? "Ein kritischer Fehler ist aufgetreten"
                    : ((UserFriendlyException) t).getUserFriendlyMessage();
        } else {
            message = t.getMessage();
        }

        // Nächste Cause rekursiv bauen
        CompactExceptionInfo nextCause = buildRecursive(t.getCause());

        return new CompactExceptionInfo(
                t.getClass().getName(),
                message,
                originInfo,
                nextCause
        );
    }

    @NotNull
    @Override
    public String toString() {
        CompactExceptionInfo current = this;
        StringBuilder sb = new StringBuilder();

        sb.append("Type:    ").append(current.type).append("\n");
        sb.append("Message: ").append(current.message).append("\n");
        sb.append("Origin:  ").append(current.origin);

        // The cause prints through its own toString, so each level adds one Caused by block below
        // the previous one.
        if (current.cause != null) {
            sb.append("\n\n--- Caused by: ---\n");
            sb.append(current.cause);
        }

        return sb.toString();
    }
}
