/*
 * Drives the main window, started by TestWindow as the program starts it, through the job wizard
 * and the buttons on each job card. Results are checked both in the global DataProvider data and
 * in the settings file at DataStore.PATH, read back with Jackson. All cases share that window, the
 * global data and the file, so each case finds its card by job name, and some cases remove their
 * job again so later cards stay in view. Setup deletes the settings file and writes a log file for
 * "Job Eins" before the window starts, so the card case has a last log to jump to. Several cases
 * use the local Firebird server through FirebirdTestSupport.
 */
package de.torrono.backup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.torrono.backup.app.BackupApplication;
import de.torrono.backup.app.backup.BackupListCell;
import de.torrono.backup.app.job.JobSettingsPane;
import de.torrono.backup.app.job.ProductOverviewPane;
import de.torrono.backup.app.ui.StorageIndicatorBar;
import de.torrono.backup.app.ui.stages.JobStage2;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.FolderMode;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Server;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.backup.shared.utils.DataStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TreeCell;
import javafx.scene.input.KeyCode;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.testfx.matcher.control.LabeledMatchers.hasText;

/**
 * J3 and J4: a new job through the wizard, and the job card's edit, clone, delete, active and
 * last-log buttons, in the window as Main starts it.
 */
class JobWizardTest {

    /**
     * One robot serves every case; it sees all windows of the shared application.
     */
    private final FxRobot robot = new FxRobot();

    @BeforeAll
    static void startWindow() throws Exception {
        // The program starts without a settings file, so jobs saved by earlier runs do not appear
        // as cards.
        Files.deleteIfExists(DataStore.PATH);
        // A backup log of the job "Job Eins", named as LogSetup names it.
        Path logs = Files.createDirectories(DataStore.getAppDataDir().resolve("Logs"));
        // The underscore stands for the space in "Job Eins"; the card's last-log button must link
        // this file to that job.
        Files.writeString(logs.resolve("Job_Eins(Backup)-17-12-2026_06-00-00.log"), "log\n");
        // The window starts only after the file system is prepared, so it reads this state.
        TestWindow.start();
    }

    @Test
    void wizardMakesAJobWithTenantDatabaseAndServer() throws Exception {
        // Both folders lie under /tmp and are world-writable, so the Firebird server can create
        // and read files in them.
        Path backupDir = FirebirdTestSupport.scratchDir("j3-backup");
        Path product = FirebirdTestSupport.scratchDir("j3-product");
        // BL_Start.exe marks the folder as the Business-Line product whose tree cell is checked
        // below.
        Files.createFile(product.resolve("BL_Start.exe"));
        Path db = product.resolve("Mandanten").resolve("Firma1").resolve("daten.fdb");
        // Version 5.1 is above the minimum of 5.0, so the connection check accepts it.
        FirebirdTestSupport.createDatabase(db, "BLINE", "5.1");
        // The folder choosers open where they were last left; "Open" then takes that folder.
        WaitForAsyncUtils.asyncFx(() -> {
            // The preset folders are stored on the FX thread, because the global data also feeds
            // the window.
            DataProvider.getData().getLastOpenedFolder().put(JobSettingsPane.class.getName(), backupDir.toString());
            DataProvider.getData().getLastOpenedFolder().put(ProductOverviewPane.class.getName(), product.toString());
        }).get();

        // Hinzufügen on the main window opens the wizard, which JobStage2.instance then holds.
        robot.clickOn(button(BackupApplication.stage, "Hinzufügen"));
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> JobStage2.instance != null && JobStage2.instance.isShowing());
        Stage wizard = JobStage2.instance;
        // Types the job name into the settings pane's name field.
        robot.clickOn(robot.from(wizard.getScene().getRoot()).lookup((Node n) -> n instanceof JobSettingsPane)
                .queryAs(JobSettingsPane.class).getJobNameField()).write("Test Job");
        NativeFolderChooser.clickAndOpen(button(wizard, "Pfad auswählen"), "Ordner");
        robot.clickOn(button(wizard, "Weiter"));

        robot.clickOn(button(wizard, "Produkt"));
        // The list of windows is read on the FX thread, and the choice window is found by its
        // title.
        Window choice = WaitForAsyncUtils.asyncFx(() -> robot.listTargetWindows().stream()
                .filter(w -> w instanceof Stage s && "Acme-Datensicherung".equals(s.getTitle())).findFirst().orElseThrow()).get();
        NativeFolderChooser.clickAndOpen(button(choice, "OK"), "Ordner");
        // The database list shows daten.fdb only after the product folder has been scanned, so
        // this waits for the scan.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.from(wizard.getScene().getRoot())
                .lookup((Node n) -> n instanceof ListCell<?> c && "daten.fdb".equals(c.getText())).tryQuery().isPresent());
        TreeCell<?> productCell = robot.from(wizard.getScene().getRoot())
                .lookup((Node n) -> n instanceof TreeCell<?> c && c.getText() != null && c.getText().startsWith("Acme Business-Line")).query();
        // The product's tree cell must carry a logo as its graphic.
        assertNotNull(productCell.getGraphic(), "product logo");

        // Selecting the database makes "Verbindung festlegen" act on it.
        robot.clickOn(robot.from(wizard.getScene().getRoot())
                .lookup((Node n) -> n instanceof ListCell<?> c && "daten.fdb".equals(c.getText())).queryAs(Node.class));
        robot.clickOn(button(wizard, "Verbindung festlegen"));
        Stage connection = (Stage) robot.window("Verbindungsinformationen");
        FirebirdTestSupport.enterLocalServer(robot, connection);
        // The follow-up question is answered with Ja.
        robot.clickOn(button(robot.window("Verbindungsauswahl"), "Ja"));
        // The connection dialog closes once the server is saved.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !connection.isShowing());
        // The success message lies over the wizard's buttons until it fades.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.from(wizard.getScene().getRoot())
                .lookup(hasText("Verbindung erfolgreich gespeichert.")).tryQuery().isEmpty());

        // Two more pages lead to the last one, where Hinzufügen finishes and closes the wizard.
        robot.clickOn(button(wizard, "Weiter"));
        robot.clickOn(button(wizard, "Weiter"));
        robot.clickOn(button(wizard, "Hinzufügen"));
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !wizard.isShowing());

        JsonNode jobs = new ObjectMapper().readTree(DataStore.PATH.toFile()).get("jobs");
        // A new job is written last, so the last entry of the jobs array is the one just made.
        JsonNode job = jobs.get(jobs.size() - 1);
        assertEquals("Test Job", job.get("name").asText());
        JsonNode savedProduct = job.get("products").get(0);
        // Paths are saved as file URIs, so they are compared with toUri().
        assertEquals(product.toUri().toString(), savedProduct.get("path").asText());
        JsonNode tenant = savedProduct.get("tenants").get(0);
        assertEquals("Firma1", tenant.get("name").asText());
        JsonNode database = tenant.get("databases").get(0);
        assertEquals(db.toUri().toString(), database.get("path").asText());
        // The saved database must point at a real server id, and the server with that id in memory
        // must have the local host.
        int serverId = database.get("serverId").asInt();
        assertNotEquals(0, serverId);
        assertEquals(FirebirdTestSupport.HOST, DataProvider.getData().getServers().stream()
                .filter(s -> s.getId() == serverId).findFirst().orElseThrow().getHost());
    }

    @Test
    void cardClonesDeletesAndFindsTheLastLog() throws Exception {
        Job job = new Job();
        job.setName("Job Eins");
        // Any existing folder does as backup path; this card only needs to be shown.
        job.setBackupPath(Path.of("/tmp"));
        WaitForAsyncUtils.asyncFx(() -> {
            // The job is added and saved on the FX thread, because the cards follow the job list.
            DataProvider.addJob(job);
            DataProvider.saveToDataStore();
        }).get();

        // The last-log button must switch the main window to the Protokoll tab.
        robot.clickOn(cardButton("Job Eins", "Zum letzten Protokoll"));
        assertEquals("Protokoll", BackupApplication.stage.getTabPane().getSelectionModel().getSelectedItem().getText().trim());
        // "Datei öffnen" leaves the window answering; with no program for the file here it says so.
        robot.clickOn(robot.lookup((Node n) -> n instanceof Button b && b.getTooltip() != null
                && "Datei öffnen".equals(b.getTooltip().getText())).queryButton());
        // Matches the message shown when the file could not be opened.
        java.util.function.Predicate<Node> failed = n -> n instanceof Labeled l && l.getText() != null
                && l.getText().endsWith(" konnte nicht geöffnet werden.");
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup(failed).tryQuery().isPresent());
        // Going back to the first tab shows the job cards again.
        WaitForAsyncUtils.asyncFx(() -> BackupApplication.stage.getTabPane().getSelectionModel().select(0)).get(10, TimeUnit.SECONDS);
        // The message lies over the window's buttons until it fades.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup(failed).tryQuery().isEmpty());

        // Kopieren makes a job named with "_clone" added, under its own id, and saves it at once.
        robot.clickOn(cardButton("Job Eins", "Kopieren"));
        Job clone = DataProvider.getData().getJobs().stream()
                .filter(j -> "Job Eins_clone".equals(j.getName())).findFirst().orElseThrow();
        assertNotEquals(job.getId(), clone.getId());
        assertTrue(Files.readString(DataStore.PATH).contains("Job Eins_clone"));
        // The copy opens in the wizard for editing; closing it keeps the copy.
        WaitForAsyncUtils.asyncFx(() -> JobStage2.instance.close()).get();

        // Löschen asks for confirmation before anything is removed.
        robot.clickOn(cardButton("Job Eins_clone", "Löschen"));
        // window(String) takes a regular expression, so the question mark must be quoted to match
        // the title literally.
        robot.clickOn(button(robot.window(java.util.regex.Pattern.quote("Job löschen?")), "OK"));
        // The copy must be gone both from memory and from the settings file.
        assertTrue(DataProvider.getData().getJobs().stream().noneMatch(j -> j.getId() == clone.getId()));
        assertTrue(!Files.readString(DataStore.PATH).contains("Job Eins_clone"));
    }

    @Test
    void cardEditsACopyAndSavesItAndTheActiveToggle() throws Exception {
        Job job = new Job();
        job.setName("Job Drei");
        job.setActive(true);
        job.setBackupPath(Path.of("/tmp"));
        WaitForAsyncUtils.asyncFx(() -> {
            DataProvider.addJob(job);
            DataProvider.saveToDataStore();
        }).get();

        robot.clickOn(cardButton("Job Drei", "Bearbeiten"));
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> JobStage2.instance != null && JobStage2.instance.isShowing());
        Stage wizard = JobStage2.instance;
        robot.clickOn(robot.from(wizard.getScene().getRoot()).lookup((Node n) -> n instanceof JobSettingsPane)
                .queryAs(JobSettingsPane.class).getJobNameField()).push(KeyCode.CONTROL, KeyCode.A).write("Job Vier");
        // Until saved, the wizard works on a copy, and the job on the card keeps its name.
        assertEquals("Job Drei", job.getName(), "the wizard edits a copy");
        robot.clickOn(button(wizard, "Speichern"));
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !wizard.isShowing());
        // Saving keeps the job's id and does not add a second job with it.
        assertEquals("Job Vier", savedJob(job.getId()).get("name").asText());
        assertEquals(1, DataProvider.getData().getJobs().stream().filter(j -> j.getId() == job.getId()).count());

        // The job was active, so one click deactivates it, and the change must reach the settings
        // file.
        robot.clickOn(cardButton("Job Vier", "Klicken zum Aktivieren/Deaktivieren"));
        assertFalse(savedJob(job.getId()).get("active").asBoolean(), "the toggle is saved");
    }

    @Test
    void aFailedRunLinksToItsDetailsInTheSameSession() throws Exception {
        Path root = FirebirdTestSupport.scratchDir("j4-fail");
        // The tenant folder exists, but M1.fdb is never created, so the backup of this database
        // fails.
        Path tenantDir = FirebirdTestSupport.writableDir(root.resolve("Produkt").resolve("Mandanten").resolve("M1"));
        Database removed = new Database();
        removed.setNameProperty("M1.fdb");
        removed.setPathProperty(tenantDir.resolve("M1.fdb"));
        removed.setBackupProperty(true);
        Tenant tenant = new Tenant();
        tenant.setName("M1");
        tenant.setPath(tenantDir);
        tenant.setFolderMode(FolderMode.ONLYDB);
        tenant.getDatabases().add(removed);
        Product product = new Product();
        product.setName("FIBU");
        product.setPath(root.resolve("Produkt"));
        product.getTenants().add(tenant);
        Job job = new Job();
        job.setName("Job Fehler");
        // The Manuell interval leaves the run to the card's start button.
        job.setInterval("Manuell");
        job.setBackupPath(Files.createDirectories(root.resolve("Sicherung")));
        job.getProducts().add(product);
        // Server id 99 is set before the server is added, and the database then takes that id.
        Server server = FirebirdTestSupport.server(99);
        WaitForAsyncUtils.asyncFx(() -> {
            DataProvider.addServer(server);
            removed.setServerIdProperty(server.getId());
            DataProvider.addJob(job);
            DataProvider.saveToDataStore();
        }).get();

        // Starting the job asks first, and YES confirms.
        robot.clickOn(cardButton("Job Fehler", "Manuell starten"));
        robot.clickOn(((DialogPane) robot.window("Job starten").getScene().getRoot()).lookupButton(ButtonType.YES));
        // Matches only the failure text on this job's card that has a click handler, that is, the
        // link to the details.
        java.util.function.Predicate<Node> link = n -> n instanceof Text t && "Sicherung fehlgeschlagen".equals(t.getText())
                && t.getOnMouseClicked() != null && onCard(n, "Job Fehler");
        // Up to 60 seconds, since the run must end before the link appears.
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> robot.lookup(link).tryQuery().isPresent());
        robot.clickOn(robot.lookup(link).queryAs(Text.class));
        // The link opens the error details in a window titled Fehler.
        Window details = robot.window("Fehler");
        assertTrue(details.isShowing());
        robot.clickOn(button(details, "OK"));
    }

    @Test
    void wizardFinishedOnItsLastPageKeepsTheUncPathAndTheProductIp() throws Exception {
        Path dbDir = FirebirdTestSupport.scratchDir("j3-unc");
        Server server = FirebirdTestSupport.server(0);
        Database database = new Database();
        database.setNameProperty("daten.fdb");
        database.setPathProperty(Path.of("\\\\" + FirebirdTestSupport.HOST + dbDir.toString().replace('/', '\\') + "\\daten.fdb"));
        database.setBackupProperty(true);
        Tenant tenant = new Tenant();
        tenant.setName("Firma1");
        tenant.setPath(dbDir);
        tenant.getDatabases().add(database);
        Product product = new Product();
        product.setName("Acme Finanzbuchhaltung (Produkt)");
        // The product path is a UNC path on the same host.
        product.setPath(Path.of("\\\\" + FirebirdTestSupport.HOST + "\\Produkt"));
        product.getTenants().add(tenant);
        Job job = new Job();
        job.setName("Job UNC");
        job.setBackupPath(dbDir);
        job.getProducts().add(product);
        // The UNC path is kept to compare with the field it should move into.
        Path uncPath = database.getPathProperty();
        WaitForAsyncUtils.asyncFx(() -> {
            DataProvider.addServer(server);
            database.setServerIdProperty(server.getId());
            // The wizard is opened directly with the job, not from a card.
            new JobStage2(job).show();
        }).get();
        Stage wizard = JobStage2.instance;
        // Three Weiter clicks reach the last page, where Hinzufügen finishes.
        for (int page = 0; page < 3; page++) {
            robot.clickOn(button(wizard, "Weiter"));
        }
        robot.clickOn(button(wizard, "Hinzufügen"));
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !wizard.isShowing());

        // Finishing is expected to keep the UNC path in its own field, turn the path into the
        // local file in the scratch folder and store the host as the product's IP.
        assertEquals(uncPath, database.getUncPathProperty());
        assertEquals(dbDir.resolve("daten.fdb"), database.getPathProperty());
        assertEquals(FirebirdTestSupport.HOST, product.getPathIP());
        // The job is removed again so it does not push later cards out of view.
        removeJob(job.getId());
    }

    @Test
    void editSavedFromTheFirstPageWithANetworkDatabaseWithoutServer() throws Exception {
        Database database = new Database();
        database.setNameProperty("daten.fdb");
        // A network path with no server id set on the database.
        database.setPathProperty(Path.of("\\\\" + FirebirdTestSupport.HOST + "\\Daten\\daten.fdb"));
        database.setBackupProperty(true);
        Tenant tenant = new Tenant();
        tenant.setName("Firma1");
        tenant.setPath(Path.of("/tmp"));
        tenant.getDatabases().add(database);
        Product product = new Product();
        product.setName("Acme Finanzbuchhaltung (Produkt)");
        product.setPath(Path.of("/tmp"));
        product.getTenants().add(tenant);
        Job job = new Job();
        job.setName("Job Netz");
        job.setBackupPath(Path.of("/tmp"));
        job.getProducts().add(product);
        WaitForAsyncUtils.asyncFx(() -> {
            DataProvider.addJob(job);
            DataProvider.saveToDataStore();
        }).get();

        robot.clickOn(cardButton("Job Netz", "Bearbeiten"));
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> JobStage2.instance != null && JobStage2.instance.isShowing());
        Stage wizard = JobStage2.instance;
        robot.clickOn(robot.from(wizard.getScene().getRoot()).lookup((Node n) -> n instanceof JobSettingsPane)
                .queryAs(JobSettingsPane.class).getJobNameField()).push(KeyCode.CONTROL, KeyCode.A).write("Job Netz 2");
        // Saving from the first page must still work for a database with no server.
        robot.clickOn(button(wizard, "Speichern"));
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !wizard.isShowing());
        assertEquals("Job Netz 2", savedJob(job.getId()).get("name").asText());
        removeJob(job.getId());
    }

    @Test
    void storageBarFollowsANewTotalSpace() throws Exception {
        Job job = new Job();
        job.setBackupPath(Path.of("/tmp"));
        String[] tooltips = WaitForAsyncUtils.asyncFx(() -> {
            StorageIndicatorBar bar = new StorageIndicatorBar(job);
            ProgressBar used = (ProgressBar) bar.lookup(".used-space-bar");
            String before = used.getTooltip().getText();
            // Twice the real total space of /tmp makes the new total differ from the measured one,
            // so the tooltip must change.
            bar.setTotalSpace(2 * Path.of("/tmp").toFile().getTotalSpace());
            return new String[]{before, used.getTooltip().getText()};
        }).get();
        assertNotEquals(tooltips[0], tooltips[1]);
    }

    /** Takes a job's card away again, so that the cards of later cases stay in view. */
    private static void removeJob(int id) throws Exception {
        // Removes and saves on the FX thread, because the cards follow the job list.
        WaitForAsyncUtils.asyncFx(() -> {
            DataProvider.removeJob(id);
            DataProvider.saveToDataStore();
        }).get();
    }

    private JsonNode savedJob(int id) throws Exception {
        // Reads the file anew on each call, so the result reflects the last save.
        for (JsonNode j : new ObjectMapper().readTree(DataStore.PATH.toFile()).get("jobs")) {
            if (j.get("id").asInt() == id) {
                return j;
            }
        }
        // A missing job fails the case with its id in the message.
        throw new AssertionError("job " + id + " not in the settings file");
    }

    private Button button(Window window, String text) {
        // Finds the first node in the window labelled with the text and takes it as a button.
        return robot.from(window.getScene().getRoot()).lookup(hasText(text)).queryButton();
    }

    private static boolean onCard(Node n, String jobName) {
        Node p = n;
        // Walks up the parents to the list cell that holds the node.
        while (p != null && !(p instanceof BackupListCell)) {
            p = p.getParent();
        }
        // List cells are reused, so the job name of the cell's current item decides.
        return p instanceof BackupListCell c && c.getItem() != null && jobName.equals(c.getItem().getName());
    }

    private Button cardButton(String jobName, String tooltip) throws Exception {
        java.util.function.Predicate<Node> onCard = n -> n instanceof Button b && b.getTooltip() != null
                && tooltip.equals(b.getTooltip().getText()) && onCard(n, jobName);
        // Waits up to 20 seconds for the card to show the button with that tooltip.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup(onCard).tryQuery().isPresent());
        // After a one-second pause the button is looked up again, so the one clicked is the one
        // present after the pause.
        WaitForAsyncUtils.sleep(1, TimeUnit.SECONDS);
        return robot.lookup(onCard).queryButton();
    }

}
