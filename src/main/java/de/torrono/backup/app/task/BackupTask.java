/*
 * Runs a backup of one job as a JavaFX background task, forwarding the backup's progress into the
 * job and reporting completion or failure as the task message; any exception is rethrown so the
 * task ends failed.
 */
package de.torrono.backup.app.task;

import de.torrono.backup.app.backup.BackupFunctions;
import de.torrono.backup.shared.settings.Job;

import javafx.concurrent.Task;

public class BackupTask extends Task<Void> {
    private final Job job;

    @Override
    protected Void call() throws Exception {
        try {
            BackupFunctions backupFunction = new BackupFunctions(job, true);
            backupFunction.setOnProgressUpdate(job::setProgress);
            backupFunction.run();

            updateMessage("Sicherung fertiggestellt");
            return null;
        } catch (Exception e) {
            updateMessage("Sicherung fehlgeschlagen");
            throw e;
        }
    }

    public BackupTask(Job job) {
        this.job = job;
    }
}
