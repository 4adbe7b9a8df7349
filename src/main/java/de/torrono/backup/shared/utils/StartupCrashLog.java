package de.torrono.backup.shared.utils;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;

/**
 * Appends failures during start to a crash log in the working folder and prints them to stderr.
 * Never throws and uses no JavaFX, so it works before and without the UI.
 */
public class StartupCrashLog {

    static final String FILE_NAME = "gdi-datensicherung-crash.log";

    private StartupCrashLog() {
    }

    public static synchronized void log(String where, Throwable t) {
        try {
            StringWriter trace = new StringWriter();
            if (t != null) {
                t.printStackTrace(new PrintWriter(trace));
            }
            String entry = LocalDateTime.now() + " [" + Thread.currentThread().getName() + "] " + where
                    + System.lineSeparator() + trace;
            System.err.println(entry);
            try (FileWriter writer = new FileWriter(FILE_NAME, true)) {
                writer.write(entry + System.lineSeparator());
            }
        } catch (Throwable ignored) {
            // Logging a crash must never cause another one.
        }
    }
}
