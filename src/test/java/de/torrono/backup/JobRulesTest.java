/*
 * Checks the rules the job wizard applies when it reads products and edits jobs. Marker files fix
 * the product type, and tenant folders with Mandant*.txt or Fibu.gdi yield tenants and databases.
 * A database below the minimum version is refused, wizard panes stop writing to a job once another
 * one is set, a picked date becomes the start, and a drop on the order tree moves only onto a real
 * row. Panes and dialogs are built on the FX thread through asyncFx and driven by TestFX. All
 * cases share one global Data store installed once, and two of them need the local Firebird server
 * prepared by FirebirdTestSupport.
 */
package de.torrono.backup;

import de.torrono.backup.app.job.EmailNotificationPane;
import de.torrono.backup.app.job.JobSettingsPane;
import de.torrono.backup.app.job.ProductOrderPane;
import de.torrono.backup.app.job.ProductOverviewPane;
import de.torrono.backup.app.job.clientFields.DBSettingsPane;
import de.torrono.backup.app.task.FileTask;
import de.torrono.backup.app.ui.stages.JobStage2;
import de.torrono.backup.data.Data;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.SmtpSettings;
import de.torrono.backup.shared.settings.Template;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.backup.shared.utils.ProductUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TreeCell;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.testfx.matcher.control.LabeledMatchers.hasText;

/**
 * The rules the wizard's products page rests on: the product type from marker files, tenants and
 * databases from Mandanten/ and Mandant*.txt or Fibu.gdi, and the version check of
 * "Verbindung festlegen".
 */
class JobRulesTest {

    /**
     * JUnit gives each case a fresh temporary folder for product trees; the Firebird case uses a
     * scratch folder under /tmp instead, where the server may write.
     */
    @TempDir
    Path tmp;

    @BeforeAll
    static void toolkit() throws Exception {
        // Starts the JavaFX toolkit once, so asyncFx has an FX thread and panes and stages can be
        // built.
        FxToolkit.registerPrimaryStage();
        // An empty Data replaces the global store before any case, so the server list starts
        // empty, which the version check later asserts.
        DataProvider.setData(new Data());
    }

    @Test
    void productTypeComesFromTheMarkerFile() throws Exception {
        // Each pair is a marker file name and its expected type; the finance product and time
        // recording each have two markers, and every one of them must be enough on its own.
        for (var marker : List.of(List.of("BL_Start.exe", ProductType.BLINE), List.of("Fibu.gdi", ProductType.FIBU),
                List.of("Fibu.exe", ProductType.FIBU), List.of("ZTService.exe", ProductType.ZEIT),
                List.of("Zeiterfassung.exe", ProductType.ZEIT))) {
            // The marker sits in a bin subfolder while the type is asked of the parent, so the
            // lookup is expected to find it one level below the product folder.
            Path dir = Files.createDirectories(tmp.resolve(marker.get(0) + "-dir").resolve("bin"));
            Files.createFile(dir.resolve((String) marker.get(0)));
            // The marker name is the assertion message, so a failure names the file that was
            // misread.
            assertEquals(marker.get(1), ProductUtils.getProductType(dir.getParent()), (String) marker.get(0));
        }
        // A folder with no marker at all must give null rather than some default type.
        assertNull(ProductUtils.getProductType(Files.createDirectories(tmp.resolve("leer"))));
    }

    @Test
    void tenantsAndDatabasesComeFromMandantenAndMandantTxt() throws Exception {
        Path product = Files.createDirectories(tmp.resolve("Zeit"));
        // ZTService.exe marks the folder as time recording, matching the display name handed to
        // the task below.
        Files.createFile(product.resolve("ZTService.exe"));
        Path tenant = Files.createDirectories(product.resolve("Mandanten").resolve("Firma1"));
        // The extension is expected to match whatever its case: a.fdb and B.GDB both count, while
        // notiz.txt must be ignored.
        Files.createFile(tenant.resolve("a.fdb"));
        Files.createFile(tenant.resolve("B.GDB"));
        Files.createFile(tenant.resolve("notiz.txt"));
        Path elsewhere = Files.createFile(tmp.resolve("extern.fdb"));
        // Mandant1.txt points through DBUNCPfad to an existing file outside the tenant folder, so
        // it is expected as a third database of Firma1.
        Files.writeString(tenant.resolve("Mandant1.txt"), "Name=Firma1\nDBUNCPfad=" + elsewhere + "\n");
        // Mandant2.txt points to a file that does not exist, so it must add nothing.
        Files.writeString(tenant.resolve("Mandant2.txt"), "DBUNCPfad=" + tmp.resolve("fehlt.fdb") + "\n");
        // A folder ending in _WIEDERHERSTELLUNG must not become a tenant; the expected list holds
        // only Firma1.
        Files.createDirectories(product.resolve("Mandanten").resolve("Firma1_WIEDERHERSTELLUNG"));

        FileTask task = new FileTask(product, ProductType.ZEIT.getDisplayName(), List.of());
        // run() executes the scan on the test thread, so get() fetches the finished product at
        // once.
        task.run();
        Product result = task.get();

        // The expected name joins the display name with the folder name in brackets.
        assertEquals("Acme Zeiterfassung (Zeit)", result.getName());
        assertEquals(List.of("Firma1"), result.getTenants().stream().map(Tenant::getName).toList());
        Set<Path> paths = result.getTenants().get(0).getDatabases().stream()
                .map(Database::getPathProperty).collect(Collectors.toSet());
        // Compared as sets, because the order of the databases is not part of the rule.
        assertEquals(Set.of(tenant.resolve("a.fdb"), tenant.resolve("B.GDB"), elsewhere), paths);
        // Queued FX-thread work is allowed to finish before the product path is compared.
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(product, result.getPath());
    }

    @Test
    void versionCheckRefusesADatabaseBelowTheMinimum() throws Exception {
        // A world-writable scratch folder under /tmp, so the server process can create the file
        // there.
        Path file = FirebirdTestSupport.scratchDir("version").resolve("alt.fdb");
        // Version 4.9 lies below the minimum of 5.0 quoted in the label the case waits for.
        FirebirdTestSupport.createDatabase(file, "BLINE", "4.9");
        Database database = new Database();
        database.setNameProperty("alt.fdb");
        database.setPathProperty(file);
        Tenant tenant = new Tenant();
        // Builds the chain job, product, tenant and database that the pane receives.
        tenant.getDatabases().add(database);
        Product product = new Product();
        product.getTenants().add(tenant);
        Job job = new Job();
        job.getProducts().add(product);

        // As DBField's "Verbindung festlegen" opens it.
        WaitForAsyncUtils.asyncFx(() -> {
            // The pane is built on the FX thread because it opens a window.
            DBSettingsPane pane = new DBSettingsPane(product, tenant, "alt.fdb", new SimpleObjectProperty<>(job));
            pane.getDbPathField().setText(file.toString());
            // The server id 0 passed here is what the database must still hold after the refusal.
            pane.loadServerData(0);
        }).get();
        FxRobot robot = new FxRobot();
        // Finds the connection dialog by its title.
        Stage stage = (Stage) robot.window("Verbindungsinformationen");
        FirebirdTestSupport.enterLocalServer(robot, stage);

        // Waits up to ten seconds, because the version is read from the real database before the
        // refusal label can appear.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.from(stage.getScene().getRoot())
                .lookup((Node n) -> n instanceof Label l && l.getText().contains("Version (4.9) liegt unter der Mindestanforderung (5.0)"))
                .tryQuery().isPresent());
        // A refused database gets no server id, no server is stored, and the dialog stays open so
        // the entry can be corrected.
        assertEquals(0, database.getServerIdProperty());
        assertTrue(DataProvider.getData().getServers().isEmpty());
        assertTrue(stage.isShowing());
    }

    @Test
    void fibuTenantsComeFromGdbFoldersAndOtherwiseFromFibuGdi() throws Exception {
        Path fibu = Files.createDirectories(tmp.resolve("Fibu"));
        // Fibu.exe marks the finance product.
        Files.createFile(fibu.resolve("Fibu.exe"));
        Path mandanten = fibu.resolve("Mandanten");
        // M1 has its own A.GDB, so it takes that file and no row in the assignment dialog.
        Path own = Files.createFile(Files.createDirectories(mandanten.resolve("M1")).resolve("A.GDB"));
        Files.createDirectories(mandanten.resolve("M2"));
        Files.createDirectories(mandanten.resolve("M3"));
        // M2 and M3 have no .gdb file and need an assignment; M4_ALT must be skipped.
        Files.createDirectories(mandanten.resolve("M4_ALT"));
        Path m2 = Files.createFile(tmp.resolve("m2.gdb"));
        Path m3 = Files.createFile(tmp.resolve("m3.gdb"));
        // other.gdb is named only in [Pfade] and [Sonst], so it must never be offered.
        Path other = Files.createFile(tmp.resolve("other.gdb"));
        // Only the [Mandant] section up to its empty line counts; M1's own file and missing files drop out.
        Files.writeString(fibu.resolve("Fibu.gdi"), String.join("\r\n", "[Pfade]", "X," + other, "[Mandant]", "M1," + own,
                "M2," + m2 + ",1", "M3," + m3, "MX," + tmp.resolve("fehlt.gdb"), "", "[Sonst]", "Y," + other, ""));
        Job job = new Job();
        job.setName("Fibu");
        job.setBackupPath(tmp);
        // The folder chooser opens at the last folder stored for ProductOverviewPane, so
        // confirming it takes the Fibu folder.
        DataProvider.getData().getLastOpenedFolder().put(ProductOverviewPane.class.getName(), fibu.toString());
        FxRobot robot = new FxRobot();
        // The wizard is built and shown on the FX thread; asyncFx hands the stage back to the test
        // thread.
        Stage wizard = WaitForAsyncUtils.asyncFx(() -> {
            JobStage2 stage = new JobStage2(job);
            stage.show();
            return stage;
        }).get();
        // Weiter leads to the products page, where Produkt opens a choice window whose OK leads on
        // to the folder chooser.
        robot.clickOn(robot.from(wizard.getScene().getRoot()).lookup(hasText("Weiter")).queryButton());
        robot.clickOn(robot.from(wizard.getScene().getRoot()).lookup(hasText("Produkt")).queryButton());
        NativeFolderChooser.clickAndOpen(robot.from(robot.window("Acme-Datensicherung").getScene().getRoot()).lookup(hasText("OK")).queryButton(), "Ordner");

        // Scanning may take a while, so the case waits up to 20 seconds for the assignment dialog.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.listTargetWindows().stream()
                .anyMatch(w -> w instanceof Stage s && "Datenbankzuordnung".equals(s.getTitle())));
        Stage assign = (Stage) robot.window("Datenbankzuordnung");
        List<ComboBox<Database>> combos = List.copyOf(robot.from(assign.getScene().getRoot()).lookup((Node n) -> n instanceof ComboBox<?>).queryAll());
        // One combo is expected for each of M2 and M3.
        assertEquals(2, combos.size(), "one row per folder without a .gdb file, _ALT skipped");
        // The offered files are m2 and m3 from [Mandant]: own is taken by M1, and the missing file
        // drops out.
        assertEquals(Set.of(m2, m3), combos.get(0).getItems().stream().map(Database::getPathProperty).collect(Collectors.toSet()));
        for (ComboBox<Database> combo : combos) {
            // Each combo gets a choice by keyboard; the final check expects M2 and M3 to end up
            // with m2 and m3 between them.
            robot.clickOn(combo).type(KeyCode.DOWN).type(KeyCode.ENTER);
        }
        robot.clickOn(robot.from(assign.getScene().getRoot()).lookup(hasText("Auswahl bestätigen")).queryButton());
        // The product reaches the job only after the assignment is confirmed.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !job.getProducts().isEmpty());

        List<Tenant> tenants = job.getProducts().get(0).getTenants();
        assertEquals(Set.of("M1", "M2", "M3"), tenants.stream().map(Tenant::getName).collect(Collectors.toSet()));
        // Each tenant's first database is compared, giving M1 its own file.
        assertEquals(Set.of(own, m2, m3), tenants.stream().map(t -> t.getDatabases().get(0).getPathProperty()).collect(Collectors.toSet()));
        // The wizard is closed, so its window does not stay open for later cases.
        WaitForAsyncUtils.asyncFx(wizard::close).get();
    }

    @Test
    void wizardPagesLetGoOfTheJobSetBefore() throws Exception {
        Template t1 = new Template();
        t1.setId(1);
        Template t2 = new Template();
        t2.setId(2);
        SmtpSettings s1 = new SmtpSettings();
        s1.setId(1);
        SmtpSettings s2 = new SmtpSettings();
        s2.setId(2);
        Job first = new Job();
        first.setName("Erster");
        first.setTemplateId(1);
        // The two jobs hold different template and SMTP ids, 1 and 2, so any write meant for one
        // would show up in the other.
        first.setSmtpSettingsId(1);
        Job second = new Job();
        second.setName("Zweiter");
        second.setTemplateId(2);
        second.setSmtpSettingsId(2);
        WaitForAsyncUtils.asyncFx(() -> {
            // The mail lists are set on the FX thread, because the panes built next read them.
            DataProvider.getData().getMailSettings().getTemplates().setAll(t1, t2);
            DataProvider.getData().getMailSettings().getSmtpSettings().setAll(s1, s2);
            JobSettingsPane settings = new JobSettingsPane(false);
            EmailNotificationPane mail = new EmailNotificationPane();
            // Setting first and then second means both panes must let go of first.
            for (Job job : List.of(first, second)) {
                settings.jobProperty().set(job);
                mail.jobProperty().set(job);
            }
            // These edits come after the switch, so they may reach only second.
            settings.getJobNameField().setText("Neu");
            ((Spinner<Number>) settings.lookup(".spinner")).getValueFactory().setValue(5);
            mail.getSendMailSwitch().setSelected(true);
            // Emptying the lists afterwards must not reset the ids either job holds; the asserts
            // expect 1 and 2 to stay.
            DataProvider.getData().getMailSettings().getTemplates().clear();
            DataProvider.getData().getMailSettings().getSmtpSettings().clear();
        }).get();

        // first keeps its name, a delete count of 0 and no mail, while second takes every edit.
        assertAll(() -> assertEquals(List.of("Erster", "Neu"), List.of(first.getName(), second.getName())),
                () -> assertEquals(List.of(0, 5), List.of(first.getDeleteCountGtX(), second.getDeleteCountGtX())),
                () -> assertEquals(List.of(false, true), List.of(first.sendEmailProperty().get(), second.sendEmailProperty().get())),
                () -> assertEquals(List.of(1, 2), List.of(first.getTemplateId(), second.getTemplateId())),
                () -> assertEquals(List.of(1, 2), List.of(first.getSmtpSettingsId(), second.getSmtpSettingsId())));
    }

    @Test
    void aJobWithoutStartTakesThePickedDate() throws Exception {
        Job job = new Job();
        // Makes the missing start explicit, whatever a new Job holds.
        job.setStartingAt(null);
        LocalDate day = LocalDate.of(2030, 5, 6);
        WaitForAsyncUtils.asyncFx(() -> {
            JobSettingsPane pane = new JobSettingsPane(false);
            pane.jobProperty().set(job);
            ((DatePicker) pane.lookup(".date-picker")).setValue(day);
        }).get();

        // Picking a date must fill the start; only its date part is compared.
        assertNotNull(job.getStartingAt());
        assertEquals(day, job.getStartingAt().toLocalDate());
    }

    @Test
    void orderPageDropOnTheEmptyRowBelowTheTreeMovesNothing() throws Exception {
        Tenant a = new Tenant();
        a.setName("A");
        Tenant b = new Tenant();
        b.setName("B");
        Product product = new Product();
        product.setName("P");
        // The order starts as A then B.
        product.getTenants().setAll(a, b);
        Job job = new Job();
        job.getProducts().add(product);
        ProductOrderPane pane = new ProductOrderPane();
        Stage stage = WaitForAsyncUtils.asyncFx(() -> {
            pane.jobProperty().set(job);
            Stage s = new Stage();
            s.setScene(new Scene(pane, 300, 300));
            s.show();
            return s;
        }).get();
        // Lets the stage lay out its tree cells before the drops look them up.
        WaitForAsyncUtils.waitForFxEvents();

        // A drop on an empty row, target null, must leave the order as it is.
        WaitForAsyncUtils.asyncFx(() -> drop(pane, a, null)).get();
        assertEquals(List.of(a, b), product.getTenants());
        // Dropping A onto B's row puts A after B.
        WaitForAsyncUtils.asyncFx(() -> drop(pane, a, b)).get();
        assertEquals(List.of(b, a), product.getTenants());
        WaitForAsyncUtils.asyncFx(stage::close).get();
    }

    /** Drops the row of the item dragged on the row of target, or on an empty row for null. */
    private static void drop(ProductOrderPane pane, Object dragged, Object target) {
        // Every drop rebuilds the tree; the layout hands the new tree items to the cells.
        pane.layout();
        // All tree cells of the pane, including the empty ones below the last row.
        List<TreeCell<?>> cells = pane.lookupAll(".tree-cell").stream().<TreeCell<?>>map(n -> (TreeCell<?>) n).toList();
        // Items are matched by identity, so a tenant equal to another but not the same one is not
        // taken.
        TreeCell<?> source = cells.stream().filter(c -> c.getItem() == dragged).findFirst().orElseThrow();
        // For a null target this finds an empty row, which exists only while the tree is shorter
        // than the 300 pixel stage; otherwise orElseThrow fails.
        TreeCell<?> onto = cells.stream().filter(c -> c.getItem() == target).findFirst().orElseThrow();
        // The dragboard is built through JavaFX internals, because Dragboard has no public
        // constructor.
        Dragboard board = com.sun.javafx.scene.input.DragboardHelper.createDragboard(
                com.sun.javafx.tk.Toolkit.getToolkit().createLocalClipboard());
        board.setContent(Map.of(DataFormat.PLAIN_TEXT, dragged.toString()));
        // Calls the target cell's drop handler directly with a MOVE event whose gesture source is
        // the dragged cell, so no real mouse drag is needed.
        onto.getOnDragDropped().handle(new DragEvent(onto, onto, DragEvent.DRAG_DROPPED, board, 0, 0, 0, 0,
                TransferMode.MOVE, source, onto, null));
    }
}
