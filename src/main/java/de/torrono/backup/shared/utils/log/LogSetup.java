package de.torrono.backup.shared.utils.log;

import de.torrono.backup.shared.settings.LogLevel;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * Dynamische Erstellung von Log4j-Konfigurationen für jeden Job
 * Unterstützt parallele Logger, ohne sich gegenseitig zu beeinflussen
 */
public class LogSetup {

    // Speichert die LoggerContexts für jeden Job, um sie später sauber schließen zu können
    private static final Map<Integer, LoggerContext> activeContexts = new ConcurrentHashMap<>();

    /**
     * Builds the log file path for one job run and starts a new logger writing to it. Example:
     * jobName " My Job/1 " becomes "My_Job_1". processName is used as given.
     */
    public static Logger createJobLogger(int jobId, String jobName, String processName, LocalDateTime zipTime, String targetDirectory, LogLevel logLevel) {
        // 1. Verzeichnis sicherstellen
        File directory = new File(targetDirectory);
        // The result of mkdirs is ignored, so a directory that cannot be created is not reported
        // here.
        if (!directory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
        }

        // 2. Zeitstempel formatieren (Format dd-MM-yyyy_HH-mm-ss)
        String timestamp = zipTime.format(DateTimeFormatter.ofPattern("dd-MM-yyyy_HH-mm-ss"));

        // 3. Jobname bereinigen (keine Sonderzeichen, außer Punkte und Bindestriche)
        String cleanJobName = jobName.trim().replaceAll("[^\\p{L}\\p{N}.\\-]", "_");

        // 4. Finaler Dateiname
        String fileName = cleanJobName + "(" + processName + ")" + "-" + timestamp + ".log";
        String fullPath = new File(directory, fileName).getAbsolutePath();

        // 5. Eindeutiger Logger-Name (ID + Zeitstempel)
        String loggerName = "Logger-" + jobId + "-" + System.currentTimeMillis();

        return startLogger(jobId, loggerName, fullPath, logLevel);
    }

    private static Logger startLogger(int jobId, String loggerName, String logFilePath, LogLevel logLevel) {
        // At most one context is kept per jobId. A logger returned by an earlier call keeps
        // pointing at its stopped context.
        closeLogger(jobId); // Alten stoppen

        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        // Only Log4j's own internal errors reach the status output.
        builder.setStatusLevel(Level.ERROR);
        builder.setConfigurationName("Config-" + loggerName);
        // Log4j finds the UILayout plugin by scanning this package.
        builder.setPackages(UILayout.class.getPackageName());

        // Root-Logger auf OFF, damit nur der Job-Logger in die Datei schreibt
        builder.add(builder.newRootLogger(Level.OFF));

        // File Appender (WICHTIG: append="true", damit das Backup-Log nicht überschrieben wird)
        AppenderComponentBuilder appenderBuilder = builder.newAppender("FileAppender-" + loggerName, "File")
                .addAttribute("fileName", logFilePath)
                .addAttribute("append", true)
                .addAttribute("immediateFlush", true);

        appenderBuilder.add(builder.newLayout("UILayout")
                .addAttribute("charset", "UTF-8"));
        builder.add(appenderBuilder);

        // Every level other than NUR_FEHLER maps to INFO, so DEBUG events are never written.
        Level loggerLevel = logLevel == LogLevel.NUR_FEHLER ? Level.ERROR : Level.INFO;
        builder.add(builder.newLogger(loggerName, loggerLevel)
                .add(builder.newAppenderRef("FileAppender-" + loggerName))
                .addAttribute("additivity", false));

        // Kontext starten
        LoggerContext context = new LoggerContext("Context-" + loggerName);
        context.start(builder.build());

        activeContexts.put(jobId, context);
        Logger logger = context.getLogger(loggerName);
        logger.info("Logger initialisiert: " + logFilePath);
        return logger;
    }

    /**
     * The context is removed before it is stopped, so a second call for the same jobId does
     * nothing. Errors while stopping are printed, not thrown.
     */
    public static void closeLogger(int jobId) {
        LoggerContext context = activeContexts.remove(jobId);
        if (context != null) {
            try {
                // Stoppt Appender und schließt Dateihandles
                context.stop();
            } catch (Exception e) {
                System.err.println("Fehler beim Schließen des Loggers für Job " + jobId + ": " + e.getMessage());
            }
        }
    }

    /**
     * Removing entries while iterating is allowed here, because the ConcurrentHashMap key set does
     * not throw ConcurrentModificationException.
     */
    public static void shutdownAll() {
        for (Integer id : activeContexts.keySet()) {
            closeLogger(id);
        }
    }
}
