/*
 * Ordered UI tests for the Firebird connections tab of one shared window. startWindow writes a
 * settings file with one job whose database points at server id 1, opens the window and picks the
 * tab. Each test then clicks and types through the edit and manage panes and checks the server
 * list both in DataProvider and in the saved file. Later tests build on the state earlier ones
 * leave, so their order matters. The helpers find controls by type and text, wait for pending
 * JavaFX events and dialogs, and close message bars before adding.
 */
package de.torrono.backup;

import de.torrono.backup.app.BackupApplication;
import de.torrono.backup.app.server.EditServerPane;
import de.torrono.backup.app.server.ManageServerPane;
import de.torrono.backup.data.Data;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Server;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.backup.shared.utils.DataStore;
import de.torrono.core.crypt.GDICryptUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J16 and its rules: the tab "Firebird Verbindungen" of the running window, driven through its
 * own controls against the local Firebird server. One window per JVM, so the tests run in order
 * on the same window; the settings file starts with one job whose database uses server id 1.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FirebirdConnectionsTest {

    /**
     * One robot for all tests, since the window and its state are shared across them.
     */
    private static final FxRobot robot = new FxRobot();

    @BeforeAll
    static void startWindow() throws Exception {
        Database database = new Database();
        database.setPathProperty(Path.of("/tmp/buchhaltung.fdb"));
        database.setServerIdProperty(1);
        Tenant tenant = new Tenant();
        tenant.setName("Muster GmbH");
        tenant.setPath(Path.of("/tmp/fibu/muster"));
        tenant.getDatabases().add(database);
        Product product = new Product();
        product.setName("Finanzbuchhaltung");
        product.setPath(Path.of("/tmp/fibu"));
        product.getTenants().add(tenant);
        Job job = new Job();
        job.setId(1);
        job.setName("Buchhaltung");
        job.getProducts().add(product);
        Data data = new Data();
        data.getJobs().add(job);
        // Saved before the window starts so it loads this job; the link to id 1 lets the first
        // test check that deleting that server clears it.
        DataStore.save(data, DataStore.PATH);

        TestWindow.start();
        clickTab("Firebird Verbindungen");
    }

    @Test
    @Order(1)
    void j16AddTestEditAndDeleteAConnection() throws Exception {
        clickAdd();
        // nothing to delete in a new form
        assertTrue(inEditPane(Button.class, "Löschen").isDisabled());
        fill("Lokal", FirebirdTestSupport.password());
        robot.clickOn(inEditPane(Button.class, "Verbindung prüfen"));
        // The check button's inline style changes with the result; this test looks for the success
        // colour.
        assertTrue(inEditPane(Button.class, "Verbindung prüfen").getStyle().contains("rgba(0,128,0"));
        robot.clickOn(inEditPane(Button.class, "Speichern"));
        Server saved = servers().get(0);
        // The first saved connection takes id 1, the id the job's database already refers to.
        assertEquals(List.of(1), servers().stream().map(Server::getId).toList());
        String file = Files.readString(DataStore.PATH);
        // Passes only if encrypting the same password again gives the text stored in the file, and
        // the plain password appears nowhere in it.
        assertTrue(file.contains(GDICryptUtils.encrypt(FirebirdTestSupport.password())));
        assertFalse(file.contains(FirebirdTestSupport.password()));

        // F2 swaps the list for the quick help and back.
        robot.type(KeyCode.F2);
        assertTrue(leftSide() instanceof WebView);
        robot.type(KeyCode.F2);
        assertEquals(ManageServerPane.getListView(), leftSide());

        // Rows read "name - host:port", so a cell is found by that text.
        robot.clickOn(cell("Lokal - 127.0.0.1:3050"));
        type("Bezeichnung (Optional)", "Lokal neu");
        robot.clickOn(inEditPane(Button.class, "Speichern"));
        // The object fetched before the edit is changed in place and keeps id 1, and the file
        // holds the new name.
        assertEquals("Lokal neu", saved.getName());
        assertEquals(1, saved.getId());
        assertEquals("Lokal neu", DataStore.load(DataStore.PATH).getServers().get(0).getName());

        robot.clickOn(cell("Lokal neu - 127.0.0.1:3050"));
        robot.clickOn(inEditPane(Button.class, "Löschen"));
        // The confirmation names the job whose database uses this connection.
        assertTrue(dialog().getContentText().contains("Buchhaltung"));
        robot.clickOn(dialog().lookupButton(ButtonType.OK));
        assertTrue(servers().isEmpty());
        // After the deletion the database's server id falls back to 0, both in memory and in the
        // reloaded file.
        for (Data data : List.of(DataProvider.getData(), DataStore.load(DataStore.PATH))) {
            assertTrue(data.getServers().isEmpty());
            assertEquals(0, data.getJobs().get(0).getProducts().get(0).getTenants().get(0)
                    .getDatabases().get(0).getServerIdProperty());
        }
    }

    @Test
    @Order(2)
    void aWrongPasswordFailsTheTestAndSavesNothing() throws Exception {
        clickAdd();
        fill("Falsch", "falsches-passwort");
        robot.clickOn(inEditPane(Button.class, "Verbindung prüfen"));
        // A failed check shows the error colour and a message about the credentials.
        assertTrue(inEditPane(Button.class, "Verbindung prüfen").getStyle().contains("rgba(255,0,0"));
        assertTrue(dialog().getContentText().contains("Benutzername oder Passwort sind ungültig"));
        robot.clickOn(dialog().lookupButton(ButtonType.OK));
        // Saving after a failed check must leave both the list and the file empty.
        robot.clickOn(inEditPane(Button.class, "Speichern"));
        assertTrue(servers().isEmpty());
        assertTrue(DataStore.load(DataStore.PATH).getServers().isEmpty());
    }

    @Test
    @Order(3)
    void theSameConnectionIsNotStoredTwice() throws Exception {
        for (int i = 0; i < 2; i++) {
            clickAdd();
            fill("Doppelt", FirebirdTestSupport.password());
            robot.clickOn(inEditPane(Button.class, "Speichern"));
        }
        // Only one entry named Doppelt may exist; as the first two tests left the list empty, the
        // file then holds exactly one server.
        assertEquals(1, servers().stream().filter(s -> "Doppelt".equals(s.getName())).count());
        assertEquals(1, DataStore.load(DataStore.PATH).getServers().size());
    }

    /** Deleting frees the id for the next connection; an edit kept on leaving the tab replaces its own entry. */
    @Test
    @Order(4)
    void idsStayUniqueAfterADeletion() throws Exception {
        // Doppelt is already there; A and B are added, A is deleted and C is added, after which
        // all ids must still differ.
        for (String name : List.of("A", "B")) {
            clickAdd();
            fill(name, FirebirdTestSupport.password());
            robot.clickOn(inEditPane(Button.class, "Speichern"));
        }
        robot.clickOn(cell("A - 127.0.0.1:3050"));
        robot.clickOn(inEditPane(Button.class, "Löschen"));
        robot.clickOn(dialog().lookupButton(ButtonType.OK));
        clickAdd();
        fill("C", FirebirdTestSupport.password());
        robot.clickOn(inEditPane(Button.class, "Speichern"));
        assertEquals(servers().size(), servers().stream().map(Server::getId).distinct().count());
        int idOfB = byName("B").getId();
        int idOfC = byName("C").getId();
        // C is renamed to D but not saved; switching to the log tab must raise a dialog, and OK
        // must store D under C's id rather than add an entry.
        robot.clickOn(cell("C - 127.0.0.1:3050"));
        type("Bezeichnung (Optional)", "D");
        clickTab("Protokoll");
        robot.clickOn(dialog().lookupButton(ButtonType.OK));
        clickTab("Firebird Verbindungen");
        assertEquals(idOfB, byName("B").getId());
        assertEquals(idOfC, byName("D").getId());
        assertEquals(servers().size(), servers().stream().map(Server::getId).distinct().count());
        // D sits in C's place, after Doppelt and B.
        assertEquals(List.of("Doppelt", "B", "D"), servers().stream().map(Server::getName).toList());
        // Id-to-name maps of memory and file must match exactly.
        assertEquals(servers().stream().collect(Collectors.toMap(Server::getId, Server::getName)), DataStore
                .load(DataStore.PATH).getServers().stream().collect(Collectors.toMap(Server::getId, Server::getName)));
    }

    /** Scrolling reuses rows: the "add" row at the end of a long list shows no connection's name. */
    @Test
    @Order(5)
    void theAddRowShowsNoNameAfterScrolling() {
        // Forty servers go straight into DataProvider on the JavaFX thread, enough that the list
        // needs scrolling.
        robot.interact(() -> {
            for (int i = 0; i < 40; i++) {
                Server server = new Server();
                server.setName("Nr " + i);
                server.setHost(FirebirdTestSupport.HOST);
                server.setPort(FirebirdTestSupport.PORT);
                DataProvider.addServer(server);
            }
        });
        ListView<Server> list = ManageServerPane.getListView();
        robot.interact(() -> list.scrollTo(list.getItems().size() - 1));
        // The add row is the visible, non-empty cell whose item is null; after scrolling it may be
        // a reused cell that held a server.
        ListCell<?> addRow = robot.from(list).lookup((Node n) -> n instanceof ListCell<?> c && c.isVisible()
                && !c.isEmpty() && c.getItem() == null).query();
        assertEquals(null, addRow.getText());
    }

    /**
     * Waits for pending JavaFX events, then returns a copy so later changes don't alter the list
     * being checked.
     */
    private static List<Server> servers() {
        WaitForAsyncUtils.waitForFxEvents();
        return List.copyOf(DataProvider.getData().getServers());
    }

    /** Closes the messages that cover the bottom bar, as a user would, then clicks "Hinzufügen". */
    private static void clickAdd() throws Exception {
        StackPane root = BackupApplication.stage.stackPane;
        // Each child after the first is treated as a message bar whose fourth child closes it;
        // looping over a copy allows removal, and the parent check skips bars already gone.
        for (Node bar : List.copyOf(root.getChildren().subList(1, root.getChildren().size()))) {
            if (bar.getParent() == root) {
                robot.clickOn(((HBox) bar).getChildren().get(3));
            }
        }
        // Up to five seconds for all bars to leave, so the manage pane's button is clickable.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> root.getChildren().size() == 1);
        robot.clickOn(inManagePane(Button.class, "Hinzufügen"));
    }

    private static Server byName(String name) {
        return servers().stream().filter(s -> name.equals(s.getName())).findFirst().orElseThrow();
    }

    private static void fill(String name, String password) {
        type("Bezeichnung (Optional)", name);
        type("Server", FirebirdTestSupport.HOST);
        type("Port", String.valueOf(FirebirdTestSupport.PORT));
        type("Benutzername", FirebirdTestSupport.USER);
        type("Passwort", password);
    }

    /** Clears the field in the row of the given label, then types into it. */
    private static void type(String label, String value) {
        // Label and field share a GridPane row; Objects.equals also matches when both row indexes
        // are unset and thus null.
        Node text = robot.from(editPane()).lookup((Node n) -> n instanceof Text t && label.equals(t.getText())).query();
        TextField field = robot.from(editPane()).lookup((Node n) -> n instanceof TextField
                && Objects.equals(GridPane.getRowIndex(n), GridPane.getRowIndex(text))).query();
        // Clearing runs on the JavaFX thread; the click then focuses the field for the typed text.
        robot.interact(field::clear);
        robot.clickOn(field).write(value);
    }

    /**
     * Waits for pending events first, so a pane just replaced is not found in its old state.
     */
    private static EditServerPane editPane() {
        WaitForAsyncUtils.waitForFxEvents();
        return robot.lookup((Node n) -> n instanceof EditServerPane).query();
    }

    private static <T extends Labeled> T inEditPane(Class<T> type, String text) {
        return robot.from(editPane()).lookup((Node n) -> type.isInstance(n) && text.equals(((Labeled) n).getText())).query();
    }

    private static <T extends Labeled> T inManagePane(Class<T> type, String text) {
        return robot.from(managePane()).lookup((Node n) -> type.isInstance(n) && text.equals(((Labeled) n).getText())).query();
    }

    private static ListCell<?> cell(String text) {
        return robot.from(ManageServerPane.getListView())
                .lookup((Node n) -> n instanceof ListCell<?> c && text.equals(c.getText())).query();
    }

    /**
     * The first item of the centre SplitPane holds either the list or, after F2, the help WebView.
     */
    private static Node leftSide() {
        return ((SplitPane) managePane().getCenter()).getItems().get(0);
    }

    private static ManageServerPane managePane() {
        return robot.lookup((Node n) -> n instanceof ManageServerPane).query();
    }

    private static void clickTab(String name) {
        WaitForAsyncUtils.waitForFxEvents();
        // Tab labels are compared trimmed, so spaces around the label text don't stop a match.
        robot.clickOn(robot.lookup((Node n) -> n.getStyleClass().contains("tab-label")
                && name.equals(((Labeled) n).getText().trim())).<Node>query());
    }

    private static DialogPane dialog() throws Exception {
        // Waits up to ten seconds for a showing window whose root is a DialogPane and returns the
        // first one found.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.listWindows().stream()
                .anyMatch(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane));
        return (DialogPane) robot.listWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .findFirst().orElseThrow().getScene().getRoot();
    }
}
