/*
 * Exercises the restore tab end to end against real Firebird tenant folders: setup runs the backup
 * job twice so that each of two tenants has two zips, then the ordered tests list, delete, restore
 * and import those zips through the window. The static fields are shared state that later tests
 * depend on. j8 deletes one of M1's zips, so j9, j10 and the error test all use the single M1 zip
 * that remains. The fx helpers run UI reads and writes on the FX thread and wait for them. The
 * last test calls RestoreFunctions and Zip directly, without the UI.
 */
package de.torrono.backup;

import de.torrono.backup.app.BackupApplication;
import de.torrono.backup.app.restore.RestoreActionsTableCell;
import de.torrono.backup.app.restore.FilterPane;
import de.torrono.backup.app.restore.RestoreFunctions;
import de.torrono.backup.app.restore.RestoreOverview;
import de.torrono.backup.app.restore.RestoreTable;
import de.torrono.backup.app.restore.Wrapper.InfoWrapper;
import de.torrono.backup.app.restore.views.RestoreAdvancedView;
import de.torrono.backup.app.task.BackupTask;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.FolderMode;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Server;
import de.torrono.backup.shared.settings.SmtpSettings;
import de.torrono.backup.shared.settings.Template;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.backup.shared.utils.DataStore;
import de.torrono.backup.shared.utils.InsufficientMemoryException;
import de.torrono.backup.shared.utils.ProductUtils;
import de.torrono.backup.shared.utils.Zip;
import de.torrono.core.crypt.GDICryptUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.Part;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J8 to J10 in the window: backups made by the backup job (BackupTask, as ▶ runs it) are listed,
 * restored into their tenant and, imported, into a target path. Plus the error paths of
 * RestoreFunctions.restoreDatabase.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RestoreTabTest {

    static final String FIBU = "Acme Finanzbuchhaltung";
    /**
     * One FxRobot serves every test and helper. Lookups therefore search all open windows,
     * including dialogs.
     */
    static final FxRobot robot = new FxRobot();
    static Path base;
    static Path m1;
    static Job job;
    /**
     * Kept in a field because setup removes M2 from the product, and the error-path test attaches
     * it to another product.
     */
    static Tenant tenantM2;

    /**
     * Builds the product folder with a marker exe and two tenant folders, starts the window, and
     * registers the server and job on the FX thread. It then runs the job twice and finally
     * selects the restore tab.
     */
    @BeforeAll
    static void backupsMadeByTheBackupJob() throws Exception {
        base = FirebirdTestSupport.scratchDir("restore");
        Path product = FirebirdTestSupport.writableDir(base.resolve("Produkt"));
        Files.writeString(product.resolve("fibu.exe"), "marker");
        m1 = tenantFolder(product, "M1");
        Path m2 = tenantFolder(product, "M2");

        // Removes any data store file left by an earlier run before the window starts.
        Files.deleteIfExists(DataStore.PATH);
        TestWindow.start();

        Server server = FirebirdTestSupport.server(0);
        job = new Job();
        job.setName("Sicherung");
        job.setInterval("Manuell");
        job.setBackupPath(FirebirdTestSupport.writableDir(base.resolve("Sicherungen")));
        Product fibu = new Product();
        fibu.setName(FIBU);
        fibu.setPath(product);
        fibu.getTenants().add(tenant("M1", m1, null));
        // Only M2's zips get a password, so M1's zips stay unencrypted. The space check in the
        // error-path test relies on M1's zips being unencrypted.
        tenantM2 = tenant("M2", m2, GDICryptUtils.encrypt("geheim"));
        fibu.getTenants().add(tenantM2);
        job.getProducts().add(fibu);
        fx(() -> {
            DataProvider.addServer(server);
            DataProvider.addJob(job);
            // Each tenant has exactly one database, built by tenant(), and get(0) points it at the
            // registered server.
            for (Tenant t : fibu.getTenants()) t.getDatabases().get(0).setServerIdProperty(server.getId());
            DataProvider.saveToDataStore();
            return null;
        });
        // Two runs: two zips of each tenant.
        for (int run = 0; run < 2; run++) {
            // BackupFunctions sets the job's start time through runLater and reads it back at the end.
            WaitForAsyncUtils.waitForFxEvents();
            // The task runs on the test thread. The waitFor then polls getIsRunnable for up to 30
            // s until the job reports it can run again.
            new BackupTask(job).run();
            WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> job.getIsRunnable());
            // Waits over a second before the next run, so the two runs do not start within the
            // same second.
            Thread.sleep(1100);
        }
        // M2 leaves the job later; its zips still name job 1 and product, but another tenant.
        fx(() -> fibu.getTenants().remove(tenantM2));
        fx(() -> {
            // Index 1 of the main tab pane is taken to be the restore tab.
            Tab restoreTab = BackupApplication.stage.getTabPane().getTabs().get(1);
            restoreTab.getTabPane().getSelectionModel().select(restoreTab);
            return null;
        });
    }

    /**
     * Creates Mandanten/<name> with a Firebird database KUNDE.fdb, a Mandant.txt and a notiz.txt.
     * Mandant.txt is written in ISO-8859-1 with CRLF line ends and Windows paths, which j10
     * expects to be rewritten. notiz.txt shows in j9 that plain files are restored too.
     */
    static Path tenantFolder(Path product, String name) throws Exception {
        Path dir = FirebirdTestSupport.writableDir(product.resolve("Mandanten").resolve(name));
        FirebirdTestSupport.createDatabase(dir.resolve("KUNDE.fdb"), "FIBU", "1.0");
        Files.writeString(dir.resolve("Mandant.txt"), "MandPfad=C:\\GDI\\Mandanten\\" + name
                + "\r\nDBUNCPfad=\\\\srv\\GDI\\Mandanten\\" + name + "\\KUNDE.fdb\r\nLibraryName=C:\\GDI\\fbclient.dll\r\n",
                StandardCharsets.ISO_8859_1);
        Files.writeString(dir.resolve("notiz.txt"), "Notiz " + name);
        return dir;
    }

    /**
     * A tenant with a single database KUNDE.fdb in dir, marked for backup. A null zipPassword
     * leaves the tenant's zips unencrypted.
     */
    static Tenant tenant(String name, Path dir, String zipPassword) {
        Database db = new Database();
        db.setNameProperty("KUNDE.fdb");
        db.setPathProperty(dir.resolve("KUNDE.fdb"));
        db.setBackupProperty(true);
        Tenant tenant = new Tenant();
        tenant.setName(name);
        tenant.setPath(dir);
        tenant.setFolderMode(FolderMode.ALL);
        tenant.setZipPassword(zipPassword);
        tenant.getDatabases().add(db);
        return tenant;
    }

    /**
     * Runs the callable on the FX thread and blocks up to 30 s. A failure inside it arrives as an
     * ExecutionException, and a hang arrives as a TimeoutException.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        return WaitForAsyncUtils.asyncFx(call).get(30, TimeUnit.SECONDS);
    }

    /**
     * Runnable overload that delegates to the Callable form by returning null.
     */
    static void fx(Runnable run) throws Exception {
        fx(() -> {
            run.run();
            return null;
        });
    }

    /**
     * Lists the backup folder and keeps names containing "_<tenant>_", sorted by name. The
     * underscores keep "M1" from matching a name such as "M10".
     */
    static List<Path> zips(String tenant) throws IOException {
        try (Stream<Path> s = Files.list(job.getBackupPath())) {
            return s.filter(p -> p.getFileName().toString().contains("_" + tenant + "_")).sorted().toList();
        }
    }

    /**
     * Searches only the top level of the restore tree, where each value is a Job. It returns null
     * when no job row has that name, as after filtering it out.
     */
    static TreeItem<Object> jobRow(String name) {
        return RestoreTable.getInstance().getRoot().getChildren().stream()
                .filter(i -> ((Job) i.getValue()).getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * The folder name of a backup row is the zip's file name; j8 compares it with the names listed
     * by zips().
     */
    static String zipName(TreeItem<Object> row) {
        return ((InfoWrapper) row.getValue()).getSafeFolderWrapper().getFolderName();
    }

    /** Waits for a dialog and presses its button of this type. */
    static void answer(ButtonType type) throws Exception {
        // The first lookup polls until such a dialog is showing. The isShowing match skips dialog
        // panes that are still in the scene graph but whose window has closed.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup(".dialog-pane")
                .match((DialogPane p) -> p.lookupButton(type) != null && p.getScene().getWindow().isShowing()).tryQuery().isPresent());
        DialogPane pane = robot.lookup(".dialog-pane")
                .match((DialogPane p) -> p.lookupButton(type) != null && p.getScene().getWindow().isShowing()).query();
        robot.clickOn(pane.lookupButton(type));
    }

    /**
     * Matches a button by tooltip text whose grandparent is an actions cell. The cell's tree item
     * must be the same object as row, by identity, so equal rows of other jobs do not match.
     */
    static Button buttonWithTooltip(String tooltip, TreeItem<Object> row) {
        return robot.lookup((Node n) -> n instanceof Button b && b.getTooltip() != null
                && tooltip.equals(b.getTooltip().getText()) && b.getParent() != null
                && b.getParent().getParent() instanceof RestoreActionsTableCell cell
                && cell.getTableRow().getTreeItem() == row).queryButton();
    }

    static Node overview() {
        return robot.lookup((Node n) -> n instanceof RestoreOverview).query();
    }

    /**
     * True while any Labeled's text starts with prefix; callers poll it both for a message
     * appearing and for it fading away.
     */
    static boolean snackbar(String prefix) {
        return robot.lookup((Node n) -> n instanceof Labeled l && l.getText() != null && l.getText().startsWith(prefix))
                .tryQuery().isPresent();
    }

    /** Selects a backup row, presses "Daten wiederherstellen", confirms, and waits for the snackbar. */
    static void restore(TreeItem<Object> row, boolean importJob) throws Exception {
        // Waits until the previous restore's message has faded. Otherwise the wait for "Restore "
        // below could be satisfied by the old message at once.
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, () -> !snackbar("Restore "));
        fx(() -> RestoreTable.getInstance().getSelectionModel().select(row));
        robot.clickOn(robot.from(overview()).lookup("Daten wiederherstellen").queryButton());
        answer(ButtonType.YES);
        if (importJob) {
            // An import row raises a second dialog, with the path-adjust checkbox; it is ticked
            // before that dialog is confirmed.
            WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup("Pfade an lokale Umgebung anpassen (für Analyse-Import)").tryQuery().isPresent());
            robot.clickOn(robot.lookup("Pfade an lokale Umgebung anpassen (für Analyse-Import)").queryAs(CheckBox.class));
            answer(ButtonType.YES);
        }
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> snackbar("Restore "));
        // Any message starting with "Restore " ends the wait; this line then demands that it was
        // the success message.
        assertTrue(snackbar("Restore erfolgreich durchgeführt"));
    }

    /**
     * Counts the rows of KUNDEN. In j9 a row is inserted after the backup, so a count of 1 shows
     * the database was reset to its backed-up state.
     */
    static int customers(Path db) throws Exception {
        try (Connection conn = FirebirdTestSupport.connect(db);
             ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM KUNDEN")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    @Order(1)
    void j8TheJobListsTheZipsOfItsTenantAndItsRowActionsWork() throws Exception {
        // A job with no zip when the window opened gets its rows when the tree is rebuilt (filter).
        robot.clickOn(robot.from(overview()).lookup("Filter").queryButton());
        Node filter = robot.lookup((Node n) -> n instanceof FilterPane).query();
        fx(() -> robot.from(filter).lookup(".combo-box").queryAs(ComboBox.class).getSelectionModel().select("Acme Zeiterfassung"));
        assertTrue(fx(() -> jobRow("Sicherung") == null));
        // With no row left the help page replaces the table and the filter pane: open it again.
        robot.clickOn(robot.from(overview()).lookup("Filter").queryButton());
        robot.clickOn(robot.from(filter).lookup("Filter löschen").queryButton());
        // Setup removed M2 from the job, so the job row lists M1's two zips. The same assertions
        // show the folder still holds M2's two zips.
        TreeItem<Object> row = fx(() -> jobRow("Sicherung"));
        List<Path> m1Zips = zips("M1");
        assertEquals(2, m1Zips.size());
        assertEquals(2, zips("M2").size());
        assertEquals(m1Zips.stream().map(p -> p.getFileName().toString()).toList(),
                fx(() -> row.getChildren().stream().map(RestoreTabTest::zipName).sorted().toList()));

        // Delete on the second row deletes that zip and row only.
        fx(() -> row.setExpanded(true));
        WaitForAsyncUtils.waitForFxEvents();
        TreeItem<Object> first = fx(() -> row.getChildren().get(0));
        TreeItem<Object> second = fx(() -> row.getChildren().get(1));
        // A backup that cannot be deleted (a folder with files in its place) keeps its row.
        Path secondZip = job.getBackupPath().resolve(zipName(second));
        // Moves the zip aside and puts a non-empty directory in its place, so the delete fails.
        // The expected result is that both rows stay and an error message appears.
        Path aside = Files.move(secondZip, base.resolve(zipName(second)));
        Files.writeString(Files.createDirectory(secondZip).resolve("datei.txt"), "x");
        robot.clickOn(buttonWithTooltip("Löschen dieses Backups", second));
        answer(ButtonType.YES);
        assertEquals(List.of(first, second), fx(() -> List.copyOf(row.getChildren())));
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> snackbar("Fehler beim Löschen der Sicherung!"));
        // Waits for the error message to fade before the next click, because it covers the
        // buttons.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !snackbar("Fehler beim Löschen der Sicherung!"));
        Files.delete(secondZip.resolve("datei.txt"));
        // REPLACE_EXISTING is needed because the emptied directory still occupies the zip's path.
        Files.move(aside, secondZip, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        robot.clickOn(buttonWithTooltip("Löschen dieses Backups", second));
        answer(ButtonType.YES);
        // After the real delete, only the second zip's file and its row are gone, and the first
        // zip is untouched.
        assertFalse(Files.exists(job.getBackupPath().resolve(zipName(second))));
        assertTrue(Files.exists(job.getBackupPath().resolve(zipName(first))));
        assertEquals(List.of(first), fx(() -> List.copyOf(row.getChildren())));

        // "Im Dateiexplorer öffnen" leaves the window answering; with no file manager here it says so.
        robot.clickOn(buttonWithTooltip("Im Dateiexplorer öffnen", first));
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> snackbar("Fehler beim Öffnen der Sicherung!"));
        // The message lies over the overview's buttons until it fades.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !snackbar("Fehler beim Öffnen der Sicherung!"));

        // Job details and back to the same overview.
        RestoreTable table = RestoreTable.getInstance();
        robot.clickOn(buttonWithTooltip("Detaillierte Ansicht der Backups", row));
        assertTrue(robot.lookup(n -> n instanceof RestoreAdvancedView).tryQuery().isPresent());
        robot.clickOn("Zurück");
        assertFalse(robot.lookup(n -> n instanceof RestoreAdvancedView).tryQuery().isPresent());
        // The back button must restore the same RestoreTable instance, not a new table.
        assertSame(table, robot.lookup(".tree-table-view").query());
    }

    /**
     * Changes M1 after the backup: it adds a customer and deletes notiz.txt. The restore must undo
     * both changes, move the previous folder aside, log the restore and send a result mail.
     */
    @Test
    @Order(2)
    void j9RestoreBringsBackDatabaseAndFilesAndKeepsTheOldFolder() throws Exception {
        try (Connection conn = FirebirdTestSupport.connect(m1.resolve("KUNDE.fdb"))) {
            conn.createStatement().execute("INSERT INTO KUNDEN VALUES (2, 'Nach der Sicherung')");
            conn.commit();
        }
        Files.delete(m1.resolve("notiz.txt"));
        // The first child is M1's only remaining zip, since j8 deleted the other one.
        TreeItem<Object> row = fx(() -> jobRow("Sicherung").getChildren().get(0));
        // The job's result mail goes to GreenMail on 3033.
        GreenMail mailServer = new GreenMail(new ServerSetup(3033, "127.0.0.1", "smtp"));
        mailServer.setUser("admin@example.com", "admin@example.com", "geheim");
        mailServer.start();
        SmtpSettings smtp = new SmtpSettings();
        smtp.setHost("127.0.0.1");
        smtp.setPort(3033);
        smtp.setUsername("admin@example.com");
        smtp.setPassword(GDICryptUtils.encrypt("geheim"));
        Template group = new Template();
        group.getSuccessPart().setTo(List.of(new Template.Recipient(null, "chef@example.com")));
        fx(() -> {
            DataProvider.addSmtp(smtp);
            DataProvider.addTemplate(group);
            job.setSmtpSettingsId(smtp.getId());
            job.setTemplateId(group.getId());
            job.setSendEmail(true);
        });
        try {
            restore(row, false);
            // Waits up to 20 s for one message. Its HTML body reports one restored database.
            assertTrue(mailServer.waitForIncomingEmail(20_000, 1));
            assertTrue(text(mailServer.getReceivedMessages()[0]).contains("Wiederhergestellte Datenbanken</th><td>1</td>"));
        } finally {
            // Done in finally so that the later tests do not send mail even if the assertions
            // fail.
            job.setSendEmail(false);
            mailServer.stop();
        }

        assertEquals(1, customers(m1.resolve("KUNDE.fdb")));
        assertEquals("Notiz M1", Files.readString(m1.resolve("notiz.txt")));
        assertFalse(Files.exists(m1.resolve("KUNDE_neu.fdb")));
        // The pre-restore folder is kept beside the tenant as M1_WIEDERHERSTELLUNG_ALT. It holds
        // the old database and mandant.txt.alt, but not notiz.txt, which had been deleted before
        // the restore.
        Path old = m1.resolveSibling("M1_WIEDERHERSTELLUNG_ALT");
        assertTrue(Files.exists(old.resolve("KUNDE.fdb")));
        assertFalse(Files.exists(old.resolve("notiz.txt")));
        assertTrue(Files.exists(old.resolve("mandant.txt.alt")));
        // Restore logs are files in the app data Logs folder whose names start with
        // "<job>(Restore)-". One of them must name both the unzip target and the completed tenant.
        try (Stream<Path> logs = Files.list(DataStore.getAppDataDir().resolve("Logs"))) {
            assertTrue(logs.filter(p -> p.getFileName().toString().startsWith("Sicherung(Restore)-"))
                    .map(BackupAndRestoreTest::readQuietly).anyMatch(log -> log.contains("ZIP entpackt nach: " + m1)
                            && log.contains("Mandant M1 komplett wiederhergestellt")));
        }
    }

    @Test
    @Order(3)
    void j10AnImportedZipIsListedAndRestoresIntoTheTargetWithMandantTxtRewritten() throws Exception {
        Path outside = FirebirdTestSupport.writableDir(base.resolve("Extern"));
        // A copy of M1's remaining zip outside the backup folder, under an unrelated name, so that
        // nothing ties it to the job's folder.
        Path zip = Files.copy(zips("M1").get(0), outside.resolve("von-woanders.zip"));
        Path target = FirebirdTestSupport.writableDir(base.resolve("Analyse").resolve("M1"));

        // What "Importieren" does with the chosen files.
        javafx.application.Platform.runLater(() -> DataProvider.getData().getArchives().add(zip));
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup("Neuer Zielpfad").tryQuery().isPresent());
        Node editPath = robot.lookup("Neuer Zielpfad").query().getScene().getRoot();
        TextField altPath = robot.from(editPath).lookup(".text-field").match((TextField t) -> !t.isDisabled()).query();
        robot.clickOn(altPath).write(target.toString());
        robot.clickOn(robot.from(altPath.getScene().getRoot()).lookup("Ok").queryButton());

        // Imported zips appear under a job row named "Import-Job". The tenant's name and its
        // single database are taken from the zip.
        TreeItem<Object> importRow = fx(() -> jobRow("Import-Job"));
        TreeItem<Object> row = fx(() -> importRow.getChildren().get(0));
        assertEquals("M1", ((InfoWrapper) row.getValue()).getTenantWrapper().getTenant().getName());
        assertEquals(1, ((InfoWrapper) row.getValue()).getTenantWrapper().getTenant().getDatabases().size());

        // An empty fbclient.dll in base; the LibraryName line of the restored Mandant.txt is
        // expected to point at this file.
        Files.writeString(base.resolve("fbclient.dll"), "");
        restore(row, true);
        // "Zielpfad bearbeiten" with an empty field, declined: the target path stays.
        Tenant imported = ((InfoWrapper) row.getValue()).getTenantWrapper().getTenant();
        // Fires the edit button via runLater and waits for the "Aktueller Zielpfad" dialog. Ok
        // with a cleared field asks for confirmation; answering No must leave altPath as target.
        // Abbrechen then asks again, and that dialog is answered Yes.
        javafx.application.Platform.runLater(robot.from(overview()).lookup("Zielpfad bearbeiten").queryButton()::fire);
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup("Aktueller Zielpfad").tryQuery().isPresent());
        Node edit = robot.lookup("Aktueller Zielpfad").query().getScene().getRoot();
        fx(() -> robot.from(edit).lookup(".text-field").match((TextField t) -> !t.isDisabled()).queryAs(TextField.class).clear());
        robot.clickOn(robot.from(edit).lookup("Ok").queryButton());
        answer(ButtonType.NO);
        assertEquals(target, fx(imported::getAltPath));
        robot.clickOn(robot.from(edit).lookup("Abbrechen").queryButton());
        answer(ButtonType.YES);

        assertEquals(1, customers(target.resolve("KUNDE.fdb")));
        assertEquals("Notiz M1", Files.readString(target.resolve("notiz.txt")));
        // Mandant.txt is read back in ISO-8859-1. MandPfad and DBUNCPfad must name the target
        // folder and its database, and LibraryName must name base/fbclient.dll. The CRLF line ends
        // must be kept.
        String mandant = Files.readString(target.resolve("Mandant.txt"), StandardCharsets.ISO_8859_1);
        assertTrue(mandant.contains("MandPfad=" + target), mandant);
        assertTrue(mandant.contains("DBUNCPfad=" + target.resolve("KUNDE.fdb") + "\r\n"), mandant);
        assertTrue(mandant.contains("LibraryName=" + base.resolve("fbclient.dll") + "\r\n"), mandant);
        // As the wizard reads a Business-Line tenant's databases.
        Tenant restored = tenant("M1", target, null);
        assertEquals(target.resolve("KUNDE.fdb"), ProductUtils.readInDatabasesFromFile(restored, ProductType.BLINE).get(0).getPathProperty());
    }

    /**
     * Calls RestoreFunctions.restoreDatabase directly. Each failure case must stop the restore and
     * leave the existing data unchanged.
     */
    @Test
    @Order(4)
    void errorPathsOfTheRestore() throws Exception {
        // This job copies the backup job's id and backup path. Its product holds M2 again, after
        // setup had removed M2 from the original product.
        Job old = new Job();
        old.setId(job.getId());
        old.setName("Fehler");
        old.setBackupPath(job.getBackupPath());
        Product fibu = new Product();
        fibu.setName(FIBU);
        old.getProducts().add(fibu);
        fibu.getTenants().add(tenantM2);
        String m2Zip = zips("M2").get(0).getFileName().toString();
        Path m2 = tenantM2.getPath();

        // Wrong zip password: the restore fails and the database stays.
        tenantM2.setZipPassword(GDICryptUtils.encrypt("falsch"));
        byte[] before = Files.readAllBytes(m2.resolve("KUNDE.fdb"));
        assertThrows(IOException.class, () -> RestoreFunctions.restoreDatabase(old, fibu, tenantM2, m2Zip, false));
        // Files.mismatch takes two paths, so the saved bytes are written to a temp file. -1 means
        // the database file is byte-for-byte unchanged.
        assertEquals(-1, Files.mismatch(m2.resolve("KUNDE.fdb"), writeTemp(before)));
        // Zip.unzipFile tells its caller of the wrong password as well.
        assertThrows(IOException.class, () -> Zip.unzipFile(job.getBackupPath().resolve(m2Zip).toString(),
                Files.createTempDirectory("entpackt").toString(), "falsch"));

        // Too little space: a (sparse) tenant folder larger than the disk stops it before any change.
        // (The space check reads the zip with java.util.zip, which refuses encrypted entries: M1's zip.)
        Path small = FirebirdTestSupport.writableDir(base.resolve("Platz").resolve("M1"));
        String m1Zip = zips("M1").get(0).getFileName().toString();
        // Should the check not fire, this folder stops the restore before it copies the big file.
        Path guard = Files.createDirectories(small.resolveSibling(m1Zip).resolve("Schutz"));
        Tenant smallTenant = tenant("M1", small, null);
        fibu.getTenants().add(smallTenant);
        try (RandomAccessFile big = new RandomAccessFile(small.resolve("gross.bin").toFile(), "rw")) {
            // setLength to twice the disk's total space gives a file larger than the disk. The
            // file needs no real blocks where the file system supports sparse files.
            big.setLength(Files.getFileStore(small).getTotalSpace() * 2);
        }
        try {
            // The exception is expected before any change, so no _WIEDERHERSTELLUNG_ALT folder may
            // exist and the guard directory must still be there.
            assertThrows(InsufficientMemoryException.class, () -> RestoreFunctions.restoreDatabase(old, fibu, smallTenant, m1Zip, false));
            assertFalse(Files.exists(small.resolveSibling("M1_WIEDERHERSTELLUNG_ALT")));
            assertTrue(Files.exists(guard));
        } finally {
            // Deleted in finally so the oversized file never outlives the test.
            Files.delete(small.resolve("gross.bin"));
        }
    }

    /** The decoded text of a mail and its parts. */
    static String text(Part part) throws Exception {
        // Recurses into each body part of a multipart and concatenates their texts. A part whose
        // content is neither Multipart nor String adds an empty string.
        if (part.getContent() instanceof Multipart multipart) {
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < multipart.getCount(); i++) all.append(text(multipart.getBodyPart(i)));
            return all.toString();
        }
        return part.getContent() instanceof String s ? s : "";
    }

    /**
     * Writes the bytes to a fresh temp file named kunde*.fdb and returns its path, for comparisons
     * by path.
     */
    static Path writeTemp(byte[] bytes) throws IOException {
        return Files.write(Files.createTempFile("kunde", ".fdb"), bytes);
    }
}
