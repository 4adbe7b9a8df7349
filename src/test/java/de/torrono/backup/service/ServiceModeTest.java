/*
 * Starts the service once, in this JVM, before all tests, and then runs the tests in a fixed order
 * against the same service, the same settings file at DataStore.PATH and the same default Quartz
 * scheduler. The first test reads status lines for job 1. The second rewrites the file with jobs 1
 * and 3. The third relies on the trigger of job 3, which the second test's file creates, so the
 * order of the tests cannot change.
 */
package de.torrono.backup.service;

import de.torrono.backup.TestWindow;
import de.torrono.backup.data.Data;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Status;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.backup.shared.utils.DataStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J6: the service (Main with "service") runs a job from the settings file when it is due and
 * sends its status lines to the client on 4711; on a reload only the file's jobs stay scheduled;
 * a "Stopped" line from the window pauses the scheduler.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceModeTest {

    /** A job with one tenant that has no databases: its backup runs through without Firebird. */
    private static Job job(int id, String interval, LocalDateTime startingAt) throws Exception {
        // Each call makes new temporary folders for the tenant and for the backups, so no two jobs
        // write into the same place.
        Tenant tenant = new Tenant();
        tenant.setName("Mandant");
        tenant.setPath(Files.createTempDirectory("gdi-tenant"));
        Product product = new Product();
        product.setName("Finanzbuchhaltung");
        product.setTenants(List.of(tenant));
        Job job = new Job();
        job.setId(id);
        job.setName("Job " + id);
        job.setActive(true);
        job.setInterval(interval);
        // Cuts the start to whole seconds, e.g. 08:30:15.7 becomes 08:30:15.
        job.setStartingAt(startingAt.withNano(0));
        job.setBackupPath(Files.createTempDirectory("gdi-backups"));
        job.setProducts(List.of(product));
        return job;
    }

    /**
     * Replaces the whole settings file with exactly these jobs. The jobs are copied into an
     * ArrayList because List.of gives an unmodifiable list.
     */
    private static void writeSettings(Job... jobs) throws Exception {
        Data data = new Data();
        data.setJobs(new ArrayList<>(List.of(jobs)));
        DataStore.save(data, DataStore.PATH);
    }

    /**
     * Opens and closes throwaway sockets until port 4711 accepts, for at most 30 seconds (waitFor
     * throws after that), and only then opens the socket that is returned.
     */
    private static Socket connect() throws Exception {
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> {
            try (Socket socket = new Socket("127.0.0.1", 4711)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return new Socket("127.0.0.1", 4711);
    }

    /**
     * TestWindow runs Main in this JVM, so this is the same scheduler instance the service
     * schedules into.
     */
    private static Scheduler scheduler() throws Exception {
        return StdSchedulerFactory.getDefaultScheduler();
    }

    @BeforeAll
    static void startService() throws Exception {
        // Job 1 falls due ten seconds after the service starts, so the first test sees it run. Job
        // 2 starts in two days and stays scheduled without running during the tests.
        writeSettings(job(1, "Täglich", LocalDateTime.now().plusSeconds(10)),
                job(2, "Wöchentlich", LocalDateTime.now().plusDays(2)));
        // Returns at once because Main runs on a daemon thread; connect does the waiting.
        TestWindow.startService();
    }

    @Test
    @Order(1)
    void scheduledBackupReportsToTheClient() throws Exception {
        List<String> lines = new ArrayList<>();
        try (Socket socket = connect()) {
            // Any readLine that waits longer than 60 seconds throws, so a job that never reports
            // fails the test instead of hanging it.
            socket.setSoTimeout(60_000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
                // Stops at job 1's last line, whether FINISHED or ERROR; on ERROR the assertions
                // below fail and print the collected lines.
                if (line.startsWith("1 : FINISHED") || line.startsWith("1 : ERROR"))
                    break;
            }
        }
        // Each line has the form "id : STATE : message", and the message is the text null when
        // there is none.
        assertTrue(lines.contains("1 : STARTED : null"), lines.toString());
        assertEquals("1 : FINISHED : null", lines.get(lines.size() - 1));
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> {
            try {
                // Job 1 is the first job written to the file, hence get(0).
                return DataStore.load(DataStore.PATH).getJobs().get(0).getLastBackup() == Status.COMPLETED;
            } catch (Exception e) {
                return false; // read while the service writes it
            }
        });
    }

    @Test
    @Order(2)
    void reloadLeavesOnlyTheFilesJobsScheduled() throws Exception {
        // Job 1 becomes manual and job 2 is dropped, so only job 3 should remain, under the name
        // backupJob3.
        writeSettings(job(1, "Manuell", LocalDateTime.now()), job(3, "Täglich", LocalDateTime.now().plusHours(3)));
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> scheduler().getJobKeys(GroupMatcher.anyJobGroup())
                .stream().map(JobKey::getName).collect(Collectors.toSet()).equals(Set.of("backupJob3")));
    }

    @Test
    @Order(3)
    void stoppedLineFromTheWindowPausesTheScheduler() throws Exception {
        try (Socket socket = connect(); PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            // Sent until the trigger is paused: a late second reload of the settings file written
            // by the test before schedules the trigger anew.
            WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> {
                // trigger3 in group1 is job 3's trigger from the previous test.
                if (scheduler().getTriggerState(new TriggerKey("trigger3", "group1")) == Trigger.TriggerState.PAUSED)
                    return true;
                out.println("Stopped");
                return false;
            });
        }
    }
}
