package de.torrono.backup;

import de.torrono.backup.app.job.clientFields.DBSettingsPane;
import de.torrono.backup.app.task.FileTask;
import de.torrono.backup.data.Data;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.backup.shared.utils.ProductUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.testfx.matcher.control.LabeledMatchers.hasText;

/**
 * The rules the wizard's products page rests on: the product type from marker files, tenants and
 * databases from Mandanten/ and Mandant*.txt, and the version check of "Verbindung festlegen".
 */
class JobRulesTest {

    @TempDir
    Path tmp;

    @BeforeAll
    static void toolkit() throws Exception {
        FxToolkit.registerPrimaryStage();
        DataProvider.setData(new Data());
    }

    @Test
    void productTypeComesFromTheMarkerFile() throws Exception {
        for (var marker : List.of(List.of("BL_Start.exe", ProductType.BLINE), List.of("Fibu.gdi", ProductType.FIBU),
                List.of("Fibu.exe", ProductType.FIBU), List.of("ZTService.exe", ProductType.ZEIT),
                List.of("Zeiterfassung.exe", ProductType.ZEIT))) {
            Path dir = Files.createDirectories(tmp.resolve(marker.get(0) + "-dir").resolve("bin"));
            Files.createFile(dir.resolve((String) marker.get(0)));
            assertEquals(marker.get(1), ProductUtils.getProductType(dir.getParent()), (String) marker.get(0));
        }
        assertNull(ProductUtils.getProductType(Files.createDirectories(tmp.resolve("leer"))));
    }

    @Test
    void tenantsAndDatabasesComeFromMandantenAndMandantTxt() throws Exception {
        Path product = Files.createDirectories(tmp.resolve("Zeit"));
        Files.createFile(product.resolve("ZTService.exe"));
        Path tenant = Files.createDirectories(product.resolve("Mandanten").resolve("Firma1"));
        Files.createFile(tenant.resolve("a.fdb"));
        Files.createFile(tenant.resolve("B.GDB"));
        Files.createFile(tenant.resolve("notiz.txt"));
        Path elsewhere = Files.createFile(tmp.resolve("extern.fdb"));
        Files.writeString(tenant.resolve("Mandant1.txt"), "Name=Firma1\nDBUNCPfad=" + elsewhere + "\n");
        Files.writeString(tenant.resolve("Mandant2.txt"), "DBUNCPfad=" + tmp.resolve("fehlt.fdb") + "\n");
        Files.createDirectories(product.resolve("Mandanten").resolve("Firma1_WIEDERHERSTELLUNG"));

        FileTask task = new FileTask(product, ProductType.ZEIT.getDisplayName(), List.of());
        task.run();
        Product result = task.get();

        assertEquals("Acme Zeiterfassung (Zeit)", result.getName());
        assertEquals(List.of("Firma1"), result.getTenants().stream().map(Tenant::getName).toList());
        Set<Path> paths = result.getTenants().get(0).getDatabases().stream()
                .map(Database::getPathProperty).collect(Collectors.toSet());
        assertEquals(Set.of(tenant.resolve("a.fdb"), tenant.resolve("B.GDB"), elsewhere), paths);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(product, result.getPath());
    }

    @Test
    void versionCheckRefusesADatabaseBelowTheMinimum() throws Exception {
        Path file = FirebirdTestSupport.scratchDir("version").resolve("alt.fdb");
        FirebirdTestSupport.createDatabase(file, "BLINE", "4.9");
        Database database = new Database();
        database.setNameProperty("alt.fdb");
        database.setPathProperty(file);
        Tenant tenant = new Tenant();
        tenant.getDatabases().add(database);
        Product product = new Product();
        product.getTenants().add(tenant);
        Job job = new Job();
        job.getProducts().add(product);

        // As DBField's "Verbindung festlegen" opens it.
        WaitForAsyncUtils.asyncFx(() -> {
            DBSettingsPane pane = new DBSettingsPane(product, tenant, "alt.fdb", new SimpleObjectProperty<>(job));
            pane.getDbPathField().setText(file.toString());
            pane.loadServerData(0);
        }).get();
        FxRobot robot = new FxRobot();
        Stage stage = (Stage) robot.window("Verbindungsinformationen");
        GridPane grid = robot.from(stage.getScene().getRoot()).lookup((Node n) -> n instanceof GridPane).query();
        robot.clickOn(field(grid, 3)).write(FirebirdTestSupport.HOST);
        robot.doubleClickOn(field(grid, 4)).write(String.valueOf(FirebirdTestSupport.PORT));
        robot.clickOn(field(grid, 5)).write(FirebirdTestSupport.USER);
        robot.clickOn(field(grid, 6)).write(FirebirdTestSupport.password());
        robot.clickOn(robot.from(stage.getScene().getRoot()).lookup(hasText("Ok")).queryAs(Button.class));

        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.from(stage.getScene().getRoot())
                .lookup((Node n) -> n instanceof Label l && l.getText().contains("Version (4.9) liegt unter der Mindestanforderung (5.0)"))
                .tryQuery().isPresent());
        assertEquals(0, database.getServerIdProperty());
        assertTrue(DataProvider.getData().getServers().isEmpty());
        assertTrue(stage.isShowing());
    }

    private static TextField field(GridPane grid, int row) {
        return (TextField) grid.getChildren().stream()
                .filter(n -> Integer.valueOf(row).equals(GridPane.getRowIndex(n)) && Integer.valueOf(1).equals(GridPane.getColumnIndex(n)))
                .findFirst().orElseThrow();
    }
}
