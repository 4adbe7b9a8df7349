/*
 * Turns text messages into job state changes. processMessage makes sure data is loaded, then reads
 * either an "UpdatedProgress:ID:value" progress report or an "ID:STATUS:error" status report,
 * looks up the job by id and passes it to updateJobProgress or sync. Both queue their changes onto
 * the JavaFX application thread with Platform.runLater, so the caller returns before the job
 * changes. The start, finish and failure statuses persist through DataProvider.saveToDataStore,
 * while progress updates and RUNNING do not. A message that fails to parse is printed and dropped.
 */
package de.torrono.backup.sync;

import de.torrono.backup.Constants;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.messageService.MessageService;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Status;
import de.torrono.backup.shared.utils.Utils;

import java.time.LocalDateTime;
import java.util.Objects;

import javafx.application.Platform;

public class Sync {
    /**
     * Shared by every Sync instance; getMessageService exposes it so other code can read the error
     * text set on failures.
     */
    static MessageService messageService = new MessageService();

    /**
     * Calls on the same instance run one at a time, but the job changes themselves happen later on
     * the FX thread. If loading fails, or still yields no data, the message is silently ignored.
     */
    public synchronized void processMessage(String message) {
        if (DataProvider.getData() == null) {
            try {
                DataProvider.loadFromDataStore();
            } catch (Exception e) {
                return;
            }
        }

        if (DataProvider.getData() == null) return;

        // Prüfen, ob es sich um eine Fortschrittsmeldung handelt
        if (message.startsWith("UpdatedProgress")) {
            try {
                // Splits on every colon, so "UpdatedProgress:7:0,45" gives parts
                // "UpdatedProgress", "7" and "0,45", and parts[2] becomes 0.45. A message with
                // fewer than three parts does nothing.
                String[] parts = message.split(":");
                // Erwartet z.B. "UpdatedProgress:ID:0.45"
                if (parts.length >= 3) {
                    int id = Integer.parseInt(parts[1].trim());
                    // Komma durch Punkt ersetzen, um Patzer bei deutschen Systemen zu vermeiden
                    double progressValue = Double.parseDouble(parts[2].replace(",", ".").trim());

                    Job job = findJobById(id);
                    if (job != null) {
                        updateJobProgress(job, progressValue);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Standard-Status-Verarbeitung (ID:STATUS:ERROR)
            try {
                // Only the first two colons separate fields, so the error text may contain colons
                // itself: "7:FAILED:disk: full" yields id 7, status FAILED and error "disk: full".
                int firstIndex = message.indexOf(":");
                int secondIndex = message.indexOf(":", firstIndex + 1);

                if (firstIndex != -1 && secondIndex != -1) {
                    // A non-numeric id throws NumberFormatException, which the catch below prints.
                    int msgJobId = Integer.parseInt(message.substring(0, firstIndex).trim());
                    String status = message.substring(firstIndex + 1, secondIndex).trim();
                    String errorMessage = message.substring(secondIndex + 1).trim();

                    Job job = findJobById(msgJobId);
                    if (Objects.nonNull(job)) {
                        sync(job, status, errorMessage);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private Job findJobById(int id) {
        // Returns the first job with a matching id, or null when the data or the job list is
        // missing or no job matches.
        if (DataProvider.getData() == null || DataProvider.getData().getJobs() == null) return null;
        return DataProvider.getData().getJobs().stream()
                .filter(j -> j.getId() == id)
                .findFirst()
                .orElse(null);
    }


    /**
     * Aktualisiert den Fortschritt eines Jobs (0.0 bis 1.0)
     */
    private void updateJobProgress(Job job, double progressAmount) {
        // The value is not range-checked here.
        Platform.runLater(() -> {
            job.setProgress(progressAmount);
        });
    }


    private synchronized void sync(Job job, String status, String errorMessage) {
        // An empty status, as in "7::x", is dropped before anything is queued. An unknown status
        // is queued but matches no branch and changes nothing.
        if (status.isEmpty()) return;

        Platform.runLater(() -> {
            // Wir holen den Zeitstempel zentral, um Latenzen bei Dauer-Berechnungen zu vermeiden
            LocalDateTime now = LocalDateTime.now();

            if (status.equals("STARTED")) {
                job.setLastBackup(Status.RUNNING);
                // The start time is stored as text; the finish and failure branches parse it back
                // with the same formatter to compute the duration.
                job.setLastStarted(now.format(Constants.DD_MM_YYYY_HH_MM_SS));

                job.setProgress(0);


                DataProvider.saveToDataStore();


            } else if (status.equals("RUNNING")) {
                // Falls Status noch nicht korrekt gesetzt
                if (job.getLastBackup() != Status.RUNNING) {
                    // Runs only when the job was not already running; an existing start time is
                    // kept and nothing is saved.
                    job.setLastBackup(Status.RUNNING);
                    if (job.getLastStarted() == null) {
                        job.setLastStarted(now.format(Constants.DD_MM_YYYY_HH_MM_SS));
                    }
                }
            } else if (status.equals("FINISHED") || status.equals("COMPLETED")) {
                job.setLastBackup(Status.COMPLETED);
                job.setLastFinished(now.format(Constants.DD_MM_YYYY_HH_MM_SS));

                // If lastStarted is null or in another format, parsing throws and the duration is
                // left blank.
                try {
                    // Dauer aus lastStarted berechnen; bei Fehler leer lassen
                    job.setDuration(Utils.calcDuration(LocalDateTime.parse(job.getLastStarted(), Constants.DD_MM_YYYY_HH_MM_SS), now));
                } catch (Exception e) {
                    job.setDuration("");
                }
                job.setProgress(1);

                DataProvider.saveToDataStore();

            } else if (status.equals("FAILED") || status.equals("ERROR")) {

                // A failure with no recorded start takes now as its start, so the duration below
                // runs from now to now.
                if (job.getLastStarted() == null) {
                    job.setLastStarted(now.format(Constants.DD_MM_YYYY_HH_MM_SS));
                }

                // Sicherer Check gegen leere Strings und den String "null"
                if (errorMessage != null && !errorMessage.isEmpty() && !errorMessage.equals("null")) {
                    messageService.setErrorMessage(errorMessage);
                }

                job.setLastBackup(Status.FAILED);
                job.setLastFinished(now.format(Constants.DD_MM_YYYY_HH_MM_SS));

                try {
                    job.setDuration(Utils.calcDuration(LocalDateTime.parse(job.getLastStarted(), Constants.DD_MM_YYYY_HH_MM_SS), now));
                } catch (Exception e) {
                    job.setDuration("");
                }

                // Counts the failure; progress is then reset to 0 instead of keeping the last
                // reported value.
                job.setFailedBackup(job.getFailedBackup() + 1);

                job.setProgress(0);
                DataProvider.saveToDataStore();
            }
        });
    }

    public static MessageService getMessageService() {
        return messageService;
    }
}
