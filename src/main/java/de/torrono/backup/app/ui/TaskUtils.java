/*
 * Wraps a ThrowingRunnable in a JavaFX Task whose call() runs it and yields null, so anything it
 * throws fails the task.
 */
package de.torrono.backup.app.ui;

import javafx.concurrent.Task;

public class TaskUtils {

    private TaskUtils() {
    }

    public static Task<Void> simpleTask(ThrowingRunnable runnable) {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                runnable.run();
                return null;
            }
        };
    }
}
