/*
 * Checks pieces of the service one at a time, in this JVM: CronExpressionGenerator's expression
 * for each interval name, BackupScheduler's first fire time on the default Quartz scheduler,
 * DataProvider's reload of the settings file, and Sync turning status lines into a job's state.
 * The last two tests write the real settings file at DataStore.PATH.
 */
package de.torrono.backup.service;

import de.torrono.backup.app.job.scheduledBackups.BackupScheduler;
import de.torrono.backup.app.job.scheduledBackups.CronExpressionGenerator;
import de.torrono.backup.data.Data;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Status;
import de.torrono.backup.shared.utils.DataStore;
import de.torrono.backup.sync.Sync;

import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The rules under the service: cron expression per interval, a past start moving to the next
 * fire time, and the window's Sync turning the service's lines into the job's state.
 */
class ServiceRulesTest {

    @Test
    void cronExpressionPerInterval() {
        // 2 June 2025 is a Monday. The fields are second, minute, hour, day of month, month and
        // day of week, and in Quartz day 1 is Sunday, so Monday gives 2 and the Sunday before
        // gives 1.
        LocalDateTime monday = LocalDateTime.of(2025, 6, 2, 8, 30, 15);
        assertEquals("15 30 8 * * ?", CronExpressionGenerator.generateCronExpression("Täglich", monday));
        assertEquals("15 30 8 ? * 2", CronExpressionGenerator.generateCronExpression("wöchentlich", monday));
        assertEquals("15 30 8 ? * 1", CronExpressionGenerator.generateCronExpression("wöchentlich", monday.minusDays(1)));
        assertEquals("15 30 8 2 * ?", CronExpressionGenerator.generateCronExpression("monatlich", monday));
        // Any name for a manual interval gets no expression and throws.
        assertThrows(IllegalArgumentException.class, () -> CronExpressionGenerator.generateCronExpression("manuell", monday));
    }

    @Test
    void pastStartMovesToTheNextFireTime() throws Exception {
        // At 10:00 now, next is tomorrow 09:00 and the start is three days ago at 09:00. The first
        // daily fire after now is therefore tomorrow 09:00.
        LocalDateTime next = LocalDateTime.now().minusHours(1).withNano(0).plusDays(1);
        Job job = new Job();
        job.setId(42);
        job.setStartingAt(next.minusDays(4));
        BackupScheduler.scheduleBackup("täglich", job);
        var trigger = StdSchedulerFactory.getDefaultScheduler().getTrigger(new TriggerKey("trigger42", "group1"));
        assertEquals(Date.from(next.atZone(ZoneId.systemDefault()).toInstant()), trigger.getStartTime());
        // Removes trigger42 from the shared scheduler so that it does not leak into other tests.
        BackupScheduler.clearJobs();
    }

    @Test
    void aSettingsFileCaughtHalfWrittenKeepsTheLoadedJobs() throws Exception {
        Job job = new Job();
        job.setId(5);
        Data data = new Data();
        data.setJobs(new ArrayList<>(List.of(job)));
        DataStore.save(data, DataStore.PATH);
        DataProvider.loadFromDataStore();
        // A file cut off mid-write must not replace the jobs from the first load; job 5 stays.
        Files.writeString(DataStore.PATH, "{\"jobs\":[{\"id\":5,");
        DataProvider.loadFromDataStore();
        assertEquals(List.of(5), DataProvider.getData().getJobs().stream().map(Job::getId).toList());
    }

    @Test
    void syncTurnsStatusLinesIntoTheJobsState() throws Exception {
        // Sync applies its changes on the FX thread, so the platform must be running, and
        // waitForFxEvents waits for those changes.
        Platform.startup(() -> { });
        Job job = new Job();
        job.setId(7);
        Data data = new Data();
        data.setJobs(new ArrayList<>(List.of(job)));
        DataProvider.setData(data);
        Sync sync = new Sync();

        sync.processMessage("7 : STARTED : null");
        // The progress uses a decimal comma: "0,5" becomes 0.5.
        sync.processMessage("UpdatedProgress:7:0,5");
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(Status.RUNNING, job.getLastBackup());
        assertNotNull(job.getLastStarted());
        assertEquals(0.5, job.getProgress());

        sync.processMessage("7 : FINISHED : null");
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(Status.COMPLETED, job.getLastBackup());
        assertNotNull(job.getLastFinished());
        assertEquals(1.0, job.getProgress());
        assertEquals(0, job.getFailedBackup());

        // The text after the second separator becomes the error message; the failure count goes
        // from 0 to 1, and the state is written to the settings file.
        sync.processMessage("7 : ERROR : Kein Sicherungspfad");
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(Status.FAILED, job.getLastBackup());
        assertEquals(1, job.getFailedBackup());
        assertEquals("Kein Sicherungspfad", Sync.getMessageService().getErrorMessage());
        Job saved = DataStore.load(DataStore.PATH).getJobs().get(0);
        assertEquals(Status.FAILED, saved.getLastBackup());
        assertEquals(1, saved.getFailedBackup());
    }
}
