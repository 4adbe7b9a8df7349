/*
 * Like Runnable, but run() may throw any Exception.
 */
package de.torrono.backup.app.ui;

@FunctionalInterface
public interface ThrowingRunnable {
    void run() throws Exception;
}
