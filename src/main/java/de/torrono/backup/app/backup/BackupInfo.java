/*
 * Holds one fixed set of backup job values. Lombok's @Data generates getters, equals, hashCode and
 * toString; because every field is final and already initialized, there are no setters and the
 * constructor takes no arguments.
 */
package de.torrono.backup.app.backup;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import lombok.Data;

@Data
public class BackupInfo {

    /**
     * Both timestamps are formatted as dd.MM.yyyy HH:mm:ss when an instance is created, so
     * dateStarted and dateFinished hold almost the same moment.
     */
    private final String dateStarted = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
    private final String dateFinished = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
    private final String productName = "Business-Line";
    private final String jobName = "Demo Job";
    private final boolean success = true;
    private final int duration = 45;
    private final String clientName = "Demo Mandant";
    private final String intervall = "Täglich";
    private final String jobDescription = "Demo Jobbeschreibung zur Veranschaulichung der Aufteilung";
    private final boolean active = true;
    private final String backupPath = "C:\\Users\\demouser\\Desktop";
    private final int maxArchivCount = 5;
    private final int maxArchivDays = 10;
    private final boolean archivActivated = true;

}
