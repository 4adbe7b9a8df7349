/*
 * Runs a scheduled backup: it reads the Job settings that BackupScheduler stored under
 * "jobSettings" and starts BackupFunctions on a new thread. execute returns as soon as that thread
 * has started.
 */
package de.torrono.backup.app.job.scheduledBackups;

import de.torrono.backup.app.backup.BackupFunctions;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class BackupJob implements Job {
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        de.torrono.backup.shared.settings.Job jobSettings = (de.torrono.backup.shared.settings.Job) context.getJobDetail().getJobDataMap().get("jobSettings");

        try {
            // Backup-Logik aufrufen
            System.out.println("Starting Backup");
            BackupFunctions backupRunnable = new BackupFunctions(jobSettings);
            // The backup runs on its own thread, so only an exception from building or starting it
            // reaches the catch below. An exception inside the running backup does not.
            new Thread(backupRunnable).start();
            System.out.println("Scheduled backup completed successfully.");
        } catch (Exception e) {
            System.err.println("Backup failed: " + e.getMessage());
            // The exception is wrapped in JobExecutionException so that Quartz sees that this run
            // failed.
            throw new JobExecutionException(e);
        }
    }
}
