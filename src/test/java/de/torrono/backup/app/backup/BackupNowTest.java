/*
 * Runs backup jobs end to end against a local Firebird server and checks what they leave on disk
 * and in the stored settings. Each test builds a scratch product folder with one tenant through
 * tenant() and registers a job in fresh data through job(). It runs BackupTask on a separate
 * thread through run(), then inspects the archives found by zips(), their entries and comment, the
 * log folder, and the job read back from the data store. Because job() replaces DataProvider's
 * data each time, one test's jobs and servers never reach the next; only the FX toolkit started in
 * startFx is shared.
 */
package de.torrono.backup.app.backup;

import de.torrono.backup.FirebirdTestSupport;
import de.torrono.backup.app.task.BackupTask;
import de.torrono.backup.data.Data;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.BackupMode;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.FolderMode;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Status;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.backup.shared.utils.DataStore;
import de.torrono.core.crypt.GDICryptUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J5 "Back up now": a job run as the ▶ button of a job card runs it (BackupTask on its own
 * thread), against the local Firebird 3 server.
 */
class BackupNowTest {

    @BeforeAll
    static void startFx() {
        // Starts the JavaFX toolkit without a window so that work the task posts to the FX thread
        // has somewhere to run. Platform.startup throws if the toolkit is already running, so it
        // is called once, before all tests.
        Platform.startup(() -> {
        });
    }

    /** A product folder with a marker file and tenant M1 holding a real database and other files. */
    private static Tenant tenant(Path productDir, String name, FolderMode mode) throws Exception {
        // The tenant folder is Produkt/Mandanten/<name>, and the database is named after the
        // tenant: tenant M1 gets M1.fdb, which the archives later hold as M1_neu.fdb.
        Path dir = FirebirdTestSupport.writableDir(productDir.resolve("Mandanten").resolve(name));
        FirebirdTestSupport.createDatabase(dir.resolve(name + ".fdb"), "FIBU", "5.1");
        // A plain file and a file in a subfolder sit beside the database so that FolderMode.ALL
        // and ONLYDB can be told apart. The first test expects notiz.txt and Belege/a.txt in the
        // zip; the password test expects the database alone.
        Files.writeString(dir.resolve("notiz.txt"), "Notiz");
        Files.createDirectories(dir.resolve("Belege"));
        Files.writeString(dir.resolve("Belege").resolve("a.txt"), "Beleg");
        Tenant tenant = new Tenant();
        tenant.setName(name);
        tenant.setPath(dir);
        tenant.setFolderMode(mode);
        Database db = new Database();
        db.setNameProperty(name + ".fdb");
        db.setPathProperty(dir.resolve(name + ".fdb"));
        // Server id 1 matches the server that job() registers through
        // FirebirdTestSupport.server(1).
        db.setServerIdProperty(1);
        tenant.getDatabases().add(db);
        return tenant;
    }

    private static Job job(String name, Path root, Tenant tenant) throws Exception {
        // Fresh Data drops every job, server and id left by earlier tests. The job added below is
        // therefore the only one, and the tests expect it under id 1, as the archive pattern "(1)"
        // and the comment line "JobID: 1" show.
        DataProvider.setData(new Data());
        DataProvider.addServer(FirebirdTestSupport.server(1));
        Product product = new Product();
        product.setName("FIBU");
        product.setPath(root.resolve("Produkt"));
        product.getTenants().add(tenant);
        Job job = new Job();
        job.setName(name);
        job.setInterval("Manuell");
        job.setBackupPath(Files.createDirectories(root.resolve("Sicherung")));
        job.getProducts().add(product);
        DataProvider.addJob(job);
        return job;
    }

    /** Runs the job as BackupListCell.executeBackupJob does and waits for its FX updates. */
    private static Job run(Job job) throws Exception {
        // The task runs on its own thread, as the job card's button would run it. join waits at
        // most 180 seconds and does not fail on timeout, so a hung run shows up as failing
        // assertions.
        Thread thread = new Thread(new BackupTask(job));
        thread.start();
        thread.join(180_000);
        // Drains queued FX events so that any updates the task posted to the FX thread have run
        // before the stored jobs are read.
        WaitForAsyncUtils.waitForFxEvents();
        // Reads the job back from the data store file instead of using the in-memory object, so
        // the assertions check what was persisted. get(0) relies on job() having added the only
        // job.
        return DataStore.load(DataStore.PATH).getJobs().get(0);
    }

    private static List<Path> zips(Path dir, String tenant) throws Exception {
        try (Stream<Path> s = Files.list(dir)) {
            // Matches only archives of the given tenant. The pattern fixes job id 1 and product
            // FIBU, then the tenant name, an underscore, a two-two-four digit date and a six-digit
            // time. For example, FIBU_M1_02.01.2024_100000.zip matches for M1, while FIBU_M10_...
            // does not. sorted() orders the results by file name.
            return s.filter(p -> p.getFileName().toString().matches(
                    "GDI-Datensicherung\\(1\\)-FIBU_" + tenant + "_\\d\\d\\.\\d\\d\\.\\d{4}_\\d{6}\\.zip")).sorted().toList();
        }
    }

    private static Set<String> entries(ZipFile zip) throws Exception {
        // A set of entry names makes the comparison ignore the order inside the archive.
        return zip.getFileHeaders().stream().map(FileHeader::getFileName).collect(Collectors.toSet());
    }

    @Test
    void backupOfOneTenantEndsCompletedWithZipLogAndSavedStatus() throws Exception {
        Path root = FirebirdTestSupport.scratchDir("j5");
        Tenant m1 = tenant(root.resolve("Produkt"), "M1", FolderMode.ALL);
        // The marker sits in the product folder, outside the tenant folder; the exact entry set
        // below shows that it is not archived.
        Files.writeString(root.resolve("Produkt").resolve("fibu.marker"), "");
        Job saved = run(job("Tagesjob", root, m1));

        assertEquals(Status.COMPLETED, saved.getLastBackup());
        assertEquals(1, saved.getCompletedBackup());
        assertNotNull(saved.getLastFinished());
        List<Path> zips = zips(root.resolve("Sicherung"), "M1");
        assertEquals(1, zips.size());
        try (ZipFile zip = new ZipFile(zips.get(0).toFile())) {
            assertFalse(zip.isEncrypted());
            assertEquals(Set.of("M1_neu.fdb", "notiz.txt", "Belege/a.txt"), entries(zip));
            String comment = zip.getComment();
            // Each expected line must be followed by a newline, so a value must end where
            // expected: "JobID: 1" would not match a comment holding "JobID: 12".
            for (String line : List.of("JobID: 1", "Job: Tagesjob", "Produkt: FIBU", "DBName: M1.fdb",
                    "MandName: M1", "Pfad: " + m1.getPath().resolve("M1.fdb")))
                assertTrue(comment.contains(line + "\n"), comment);
        }
        // The full path of the new archive must be recorded among DataProvider's runtime backups.
        assertTrue(DataProvider.getRuntimeBackups().contains(zips.get(0).toString()));
        try (Stream<Path> s = Files.list(m1.getPath())) {
            // No file with _VALIDATE_ in its name may be left in the tenant folder after the run.
            assertFalse(s.anyMatch(p -> p.getFileName().toString().contains("_VALIDATE_")));
        }
        try (Stream<Path> s = Files.list(DataStore.getAppDataDir().resolve("Logs"))) {
            // The job's log is found by name: the job name, "(Backup)", then the date and time
            // written as hyphen-joined two-two-four digit and two-two-two digit parts.
            Path log = s.filter(p -> p.getFileName().toString().matches(
                    "Tagesjob\\(Backup\\)-\\d\\d-\\d\\d-\\d{4}_\\d\\d-\\d\\d-\\d\\d\\.log")).findFirst().orElseThrow();
            String text = Files.readString(log);
            assertTrue(text.contains("Backup OK") && text.contains("Verify OK") && text.contains("Fertig."), text);
            // The spaces around ERROR match the level column of a log line, not the word inside a
            // message text.
            assertFalse(text.contains(" ERROR "), text);
        }
    }

    @Test
    void zipIsEncryptedWithTheTenantsPassword() throws Exception {
        Path root = FirebirdTestSupport.scratchDir("zip");
        Tenant m1 = tenant(root.resolve("Produkt"), "M1", FolderMode.ONLYDB);
        // The tenant holds the password encrypted, as settings store it; the archive must open
        // with the plain text.
        m1.setZipPassword(GDICryptUtils.encrypt("geheim"));
        assertEquals(Status.COMPLETED, run(job("Passwort", root, m1)).getLastBackup());

        try (ZipFile zip = new ZipFile(zips(root.resolve("Sicherung"), "M1").get(0).toFile(), "geheim".toCharArray())) {
            assertTrue(zip.isEncrypted());
            assertEquals(Set.of("M1_neu.fdb"), entries(zip));
            // Extraction proves that the password decrypts the content, not only that the headers
            // can be listed.
            zip.extractAll(root.resolve("aus").toString());
        }
        assertTrue(Files.size(root.resolve("aus").resolve("M1_neu.fdb")) > 0);
    }

    @Test
    void retentionKeepsTheNewestArchivesOfThisTenantOnly() throws Exception {
        Path root = FirebirdTestSupport.scratchDir("keep");
        Tenant m1 = tenant(root.resolve("Produkt"), "M1", FolderMode.ONLYDB);
        Job job = job("Rotation", root, m1);
        job.setOverwrite(true);
        // Keeps at most two archives per tenant. M1 starts with two old archives; after the new
        // one is written, the oldest (01.01.2024) must go and 02.01.2024 must stay.
        job.setDeleteCountGtX(2);
        long now = System.currentTimeMillis();
        // The M10 archives share the "M1" prefix; they must survive, which shows that the cleanup
        // matches whole tenant names.
        for (String name : List.of("M1_01.01.2024_100000", "M1_02.01.2024_100000", "M10_01.01.2024_100000",
                "M10_02.01.2024_100000")) {
            Path old = Files.writeString(job.getBackupPath().resolve("GDI-Datensicherung(1)-FIBU_" + name + ".zip"), "");
            // The 01.01 archives are dated two days back and the 02.01 archives one day back, at
            // 86,400,000 ms per day, so each tenant has a clear oldest file.
            Files.setLastModifiedTime(old, FileTime.fromMillis(now - (name.contains("01.01") ? 2 : 1) * 86_400_000L));
        }
        assertEquals(Status.COMPLETED, run(job).getLastBackup());

        List<String> m1Zips = zips(job.getBackupPath(), "M1").stream().map(p -> p.getFileName().toString()).toList();
        assertEquals(2, m1Zips.size());
        assertTrue(m1Zips.contains("GDI-Datensicherung(1)-FIBU_M1_02.01.2024_100000.zip"));
        // The other tenant's two archives are left alone.
        assertEquals(2, zips(job.getBackupPath(), "M10").size());
    }

    @Test
    void overrideReplacesTheOriginalByTheVerifiedCopy() throws Exception {
        Path root = FirebirdTestSupport.scratchDir("swap");
        Tenant m1 = tenant(root.resolve("Produkt"), "M1", FolderMode.ONLYDB);
        m1.setBackupMode(BackupMode.OVERRIDE);
        Path original = m1.getPath().resolve("M1.fdb");
        // An inode number identifies the file itself, so a different inode after the run means the
        // original was replaced by another file, not rewritten in place. The "unix" attribute view
        // exists only on Unix-like file systems.
        Object before = Files.readAttributes(original, "unix:ino").get("ino");
        assertEquals(Status.COMPLETED, run(job("Tausch", root, m1)).getLastBackup());

        assertNotEquals(before, Files.readAttributes(original, "unix:ino").get("ino"));
        // The replaced file must still open as a database and hold the row that createDatabase
        // seeded.
        try (Connection conn = FirebirdTestSupport.connect(original);
             ResultSet rs = conn.createStatement().executeQuery("SELECT NAME FROM KUNDEN")) {
            assertTrue(rs.next());
            assertEquals("Muster GmbH", rs.getString(1));
        }
        try (Stream<Path> s = Files.list(m1.getPath())) {
            // Exactly one .fdb may remain in the tenant folder, so no work copy is left beside the
            // original.
            assertEquals(List.of("M1.fdb"), s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".fdb")).toList());
        }
    }

    @Test
    void aJobEndingMeanwhileLeavesTheOtherJobsSwapPending() throws Exception {
        Path root = FirebirdTestSupport.scratchDir("two");
        Tenant m1 = tenant(root.resolve("Produkt"), "M1", FolderMode.ONLYDB);
        m1.setBackupMode(BackupMode.OVERRIDE);
        Path temp = FirebirdTestSupport.writableDir(root.resolve("temp"));
        // A custom temp path puts the work copies in a known folder that the test can watch.
        m1.getDatabases().get(0).setCustomTempPathProperty(temp);
        // A second, larger database keeps the tenant's swap waiting after M1 is verified.
        Path big = m1.getPath().resolve("M2.fdb");
        FirebirdTestSupport.createDatabase(big, "FIBU", "5.1");
        try (Connection conn = FirebirdTestSupport.connect(big); Statement st = conn.createStatement()) {
            // Inserts 200,000 rows in one server-side block so that M2's backup keeps the first
            // job running well after M1 is verified.
            st.execute("EXECUTE BLOCK AS DECLARE I INTEGER = 0; BEGIN WHILE (I < 200000) DO BEGIN "
                    + "INSERT INTO KUNDEN VALUES (:I, 'Kunde ' || :I); I = I + 1; END END");
            conn.commit();
        }
        Database db2 = new Database();
        db2.setNameProperty("M2.fdb");
        db2.setPathProperty(big);
        db2.setServerIdProperty(1);
        m1.getDatabases().add(db2);
        Job job = job("Tausch2", root, m1);
        // A second job with no backup path and an empty product. It is run to its end while the
        // first job is still busy.
        Job other = new Job();
        other.setName("Ohne Pfad");
        other.setInterval("Manuell");
        other.getProducts().add(new Product());
        DataProvider.addJob(other);

        Thread thread = new Thread(new BackupTask(job));
        thread.start();
        // M1's verified copy is in the work folder and its .fbk deleted: it waits for the swap.
        WaitForAsyncUtils.waitFor(120, TimeUnit.SECONDS,
                () -> Files.exists(temp.resolve("M1_neu.fdb")) && !Files.exists(temp.resolve("M1.fbk")));
        // Runs the second job on the test thread between M1's verification and its swap. The first
        // job must still complete and swap M1 afterwards.
        new BackupTask(other).run();
        thread.join(180_000);
        WaitForAsyncUtils.waitForFxEvents();

        // Reads the live job object here because run() was not used, so nothing is reloaded from
        // the store.
        assertEquals(Status.COMPLETED, job.getLastBackup());
        try (Connection conn = FirebirdTestSupport.connect(m1.getPath().resolve("M1.fdb"));
             ResultSet rs = conn.createStatement().executeQuery("SELECT NAME FROM KUNDEN")) {
            assertTrue(rs.next());
            assertEquals("Muster GmbH", rs.getString(1));
        }
    }

    @Test
    void aDatabaseThatCannotBeBackedUpFailsTheJob() throws Exception {
        Path root = FirebirdTestSupport.scratchDir("fail");
        Tenant m1 = tenant(root.resolve("Produkt"), "M1", FolderMode.ONLYDB);
        // Replacing the database with plain text makes it unreadable for Firebird, so the backup
        // fails.
        Files.writeString(m1.getPath().resolve("M1.fdb"), "keine Datenbank");
        // A snapshot of the threads alive before the run, so that threads the run starts can be
        // told apart afterwards.
        Set<Thread> before = Set.copyOf(Thread.getAllStackTraces().keySet());
        Job saved = run(job("Fehler", root, m1));

        assertEquals(Status.FAILED, saved.getLastBackup());
        assertEquals(1, saved.getFailedBackup());
        assertNotNull(saved.getLastExceptionInfo());
        assertTrue(zips(root.resolve("Sicherung"), "M1").isEmpty());
        // The run's thread pool ends with it.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only new threads with the executor default name prefix "pool-" are checked. Each
            // gets ten seconds to end.
            if (!before.contains(t) && t.getName().startsWith("pool-")) {
                t.join(10_000);
                assertFalse(t.isAlive(), t.getName());
            }
        }
    }
}
