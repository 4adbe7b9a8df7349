package de.torrono.backup.app.job.scheduledBackups;

import de.torrono.backup.shared.settings.Job;

import java.time.ZoneId;
import java.util.Date;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Wraps one shared Quartz scheduler. Each settings Job gets one job and one trigger, keyed by its
 * id.
 */
public class BackupScheduler {
    private static Scheduler scheduler;

    static {
        try {
            scheduler = StdSchedulerFactory.getDefaultScheduler();
        } catch (SchedulerException e) {
            // Without its scheduler the class cannot work, so it fails to load with the cause
            // instead of failing later on a null scheduler.
            throw new ExceptionInInitializerError(e);
        }
    }

    public static void scheduleBackup(String schedule, Job jobSettings) throws SchedulerException {
        // Vorhandenen Job entfernen, wenn bereits einer existiert
        JobKey jobKey = new JobKey("backupJob" + jobSettings.getId(), "group1");
        // The key must match the identity built below so that rescheduling replaces the old job
        // and its triggers.
        if (scheduler.checkExists(jobKey)) {
            for (Trigger trigger: scheduler.getTriggersOfJob(jobKey)) {
                scheduler.unscheduleJob(trigger.getKey());
                System.out.println("Trigger entfernt");
            }
            scheduler.deleteJob(jobKey);
            System.out.println("Job entfernt");
        }

        JobDetail job = JobBuilder.newJob(BackupJob.class).withIdentity("backupJob" + jobSettings.getId(), "group1").build();
        job.getJobDataMap().put("jobSettings", jobSettings);

        // Interprets the start time in the system default time zone.
        Date startAt = Date.from(jobSettings.getStartingAt().atZone(ZoneId.systemDefault()).toInstant());
        Date now = new Date();

        // Generiere Cron-Ausdruck
        String cronExpressionStr = CronExpressionGenerator.generateCronExpression(schedule, jobSettings.getStartingAt());

        // Erstelle CronExpression-Objekt zur Berechnung des nächsten gültigen Zeitpunkts
        CronExpression cronExpression;
        try {
            cronExpression = new CronExpression(cronExpressionStr);
        } catch (Exception e) {
            throw new IllegalArgumentException("Ungültiger Cron-Ausdruck: " + cronExpressionStr);
        }

        // Überprüfe, ob startAt in der Vergangenheit liegt
        if (startAt.before(now)) {
            System.out.println("Startzeitpunkt liegt in der Vergangenheit. Job wird zum nächst möglichen Zeitpunkt ausgeführt.");
            // A past start moves to the next cron fire time after now. For example, a daily 02:00
            // job set up at 10:00 first runs at 02:00 the next day.
            startAt = cronExpression.getNextValidTimeAfter(now);
        }

        // Trigger erstellen
        Trigger trigger = TriggerBuilder.newTrigger()
                .startAt(startAt)
                .withIdentity("trigger" + jobSettings.getId(), jobKey.getGroup())
                .withSchedule(CronScheduleBuilder.cronSchedule(cronExpressionStr)
                        .withMisfireHandlingInstructionDoNothing())
                .build();

        scheduler.start();
        // The trigger's do-nothing misfire setting skips missed runs instead of making them up.
        scheduler.scheduleJob(job, trigger);
    }

    /**
     * Removes every job and trigger, so that scheduling anew leaves only the given jobs scheduled.
     */
    public static void clearJobs() throws SchedulerException {
        scheduler.clear();
    }

    /**
     * Pauses every job and trigger in this scheduler, not only backup jobs.
     */
    public static void pauseJobs() throws SchedulerException {
        scheduler.pauseAll();
    }

}
