/*
 * End-to-end UI test that runs the restore tab's "Backup & Restore" twice on a real Firebird file.
 * The first run ends an open attachment on request and must succeed and log it. The second run is
 * first refused for a bad port, then has its backup damaged, and must fail with the old file back
 * in place. chooseDatabaseAndSavedConnection drives the JavaFX side, and pastePath reaches the
 * native file chooser with AWT key events after setting X11 input focus through JNA.
 */
package de.torrono.backup;

import de.torrono.backup.app.BackupApplication;
import de.torrono.backup.app.restore.RestoreOverview;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.utils.DataStore;

import com.sun.jna.NativeLong;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J11: "Backup & Restore" of one database file through a Firebird connection, in the window.
 */
class BackupAndRestoreTest {

    final FxRobot robot = new FxRobot();

    @Test
    void j11BackupAndRestoreEndsWithTheDatabaseRestoredInPlace() throws Exception {
        Path dir = FirebirdTestSupport.scratchDir("bnr");
        Path db = dir.resolve("kunde.fdb");
        FirebirdTestSupport.createDatabase(db, "FIBU", "1.0");
        // Removing the settings file lets the window start without data from earlier runs.
        Files.deleteIfExists(DataStore.PATH);
        TestWindow.start();
        // asyncFx runs the setup on the JavaFX thread; get waits for it and passes on any
        // exception.
        WaitForAsyncUtils.asyncFx(() -> {
            DataProvider.addServer(FirebirdTestSupport.server(0));
            // Tab index 1 is taken as the restore tab; selecting it puts RestoreOverview on screen
            // for the later lookups.
            Tab restoreTab = BackupApplication.stage.getTabPane().getTabs().get(1);
            restoreTab.getTabPane().getSelectionModel().select(restoreTab);
            return null;
        }).get();

        // An open attachment (the program ends it on request).
        Connection open = FirebirdTestSupport.connect(db);
        // Running a query makes the attachment active; the connection stays open so the program
        // finds it and asks to end it.
        open.createStatement().executeQuery("SELECT 1 FROM RDB$DATABASE").close();
        {
            Node settings = chooseDatabaseAndSavedConnection(db);
            robot.clickOn(robot.from(settings).lookup("Ok").queryButton());

            // The open attachment is shown and ended on request.
            WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> robot.lookup("Möchten Sie diese Verbindungen trennen?").tryQuery().isPresent());
            Node dialog = robot.lookup("Möchten Sie diese Verbindungen trennen?").query().getScene().getRoot();
            robot.clickOn(robot.from(dialog).lookup("Ja").queryButton());
        }
        // Waiting for either outcome ends the wait early on failure; the assertion below tells
        // which one appeared.
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> robot.lookup("Backup & Restore abgeschlossen").tryQuery().isPresent()
                || robot.lookup("Es ist etwas schiefgelaufen").tryQuery().isPresent());
        assertTrue(robot.lookup("Backup & Restore abgeschlossen").tryQuery().isPresent());

        // Reconnecting and reading a row proves the restored file opens in its old place and still
        // holds the data.
        try (Connection conn = FirebirdTestSupport.connect(db);
             ResultSet rs = conn.createStatement().executeQuery("SELECT NAME FROM KUNDEN")) {
            assertTrue(rs.next());
            assertEquals("Muster GmbH", rs.getString(1));
        }
        // The old file is kept beside it.
        assertTrue(Files.exists(dir.resolve("kunde.fdb_ALT")));
        // Any restore UI log must hold the success line; readQuietly turns an unreadable file into
        // an empty string, which just fails to match.
        try (Stream<Path> logs = Files.list(DataStore.getAppDataDir().resolve("Logs"))) {
            assertTrue(logs.filter(p -> p.getFileName().toString().startsWith("RestoreUI(General)-"))
                    .anyMatch(p -> readQuietly(p).contains("Restore erfolgreich ausgeführt")));
        }

        // Again, with the port typed with spaces (one that is no number is refused with a
        // message) and the backup damaged before the restore: the old file goes back in place.
        WaitForAsyncUtils.asyncFx(() -> robot.lookup("Backup & Restore abgeschlossen").query().getScene().getWindow().hide()).get();
        // Files changed from here on belong to the second run; started picks its backup below.
        long started = System.currentTimeMillis();
        Connection again = FirebirdTestSupport.connect(db);
        again.createStatement().executeQuery("SELECT 1 FROM RDB$DATABASE").close();
        Node settings = chooseDatabaseAndSavedConnection(db);
        // The port field is found by its text, so the saved connection must have filled in 3050.
        TextField port = robot.from(settings).lookup((TextField t) -> "3050".equals(t.getText())).query();
        WaitForAsyncUtils.asyncFx(() -> port.setText("30 50")).get();
        robot.clickOn(robot.from(settings).lookup("Ok").queryButton());
        // A space inside the number must be refused before any connection, so the next dialog must
        // be the error message.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup(".dialog-pane").tryQuery().isPresent());
        DialogPane refused = robot.lookup(".dialog-pane").query();
        assertTrue(refused.getContentText().startsWith("Es konnte keine Verbindung zur Datenbank hergestellt werden."));
        robot.clickOn(refused.lookupButton(ButtonType.OK));
        // With only outer spaces the run must get as far as the question about open attachments.
        WaitForAsyncUtils.asyncFx(() -> port.setText(" 3050 ")).get();
        robot.clickOn(robot.from(settings).lookup("Ok").queryButton());
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> robot.lookup("Möchten Sie diese Verbindungen trennen?").tryQuery().isPresent());
        // Among temp folders with that prefix, the one whose kunde.fdb changed since started holds
        // this run's backup; a folder without that file gives lastModified 0 and drops out.
        try (Stream<Path> temp = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            Path fbk = temp.filter(p -> p.getFileName().toString().startsWith("GDI_Datensicherung_temp"))
                    .map(p -> p.resolve("kunde.fdb")).filter(p -> p.toFile().lastModified() >= started).findFirst().orElseThrow();
            try (RandomAccessFile file = new RandomAccessFile(fbk.toFile(), "rw")) {
                // Eight bytes are overwritten at a third of the length, e.g. offset 100000 in a
                // 300000-byte backup, while the program waits on the question.
                file.seek(file.length() / 3);
                file.write(new byte[] {-1, -1, -1, -1, -1, -1, -1, -1});
            }
        }
        Node dialog = robot.lookup("Möchten Sie diese Verbindungen trennen?").query().getScene().getRoot();
        robot.clickOn(robot.from(dialog).lookup("Ja").queryButton());
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> robot.lookup("Es ist etwas schiefgelaufen").tryQuery().isPresent());
        // The _ALT copy vanishing shows the old file was moved back; this can follow the error
        // message, so it gets its own wait.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> !Files.exists(dir.resolve("kunde.fdb_ALT")));
        try (Connection conn = FirebirdTestSupport.connect(db);
             ResultSet rs = conn.createStatement().executeQuery("SELECT NAME FROM KUNDEN")) {
            assertTrue(rs.next());
            assertEquals("Muster GmbH", rs.getString(1));
        }
    }

    /**
     * Presses "Backup & Restore", enters the database into the file chooser and picks the saved
     * connection in the server dialog, whose root it returns.
     */
    Node chooseDatabaseAndSavedConnection(Path db) throws Exception {
        Node overview = robot.lookup((Node n) -> n instanceof RestoreOverview).query();
        Button button = robot.from(overview).lookup("Backup & Restore").queryButton();
        WaitForAsyncUtils.asyncFx(() -> {
            ClipboardContent path = new ClipboardContent();
            path.putString(db.toString());
            return Clipboard.getSystemClipboard().setContent(path);
        }).get();
        // Fired through runLater without waiting: the press opens the file chooser, and waiting
        // for the handler would hold this thread, so pastePath could not run.
        Platform.runLater(button::fire);
        // The file chooser is the platform's own (GTK) dialog: type the path into it.
        Thread.sleep(3000);
        // The fixed pause before gives the native dialog time to open, as there is no JavaFX node
        // to wait for.
        pastePath();

        // The server dialog is recognised by its label; its scene root bounds the later lookups.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup("Gespeicherte Verbindungen").tryQuery().isPresent());
        Node settings = robot.lookup("Gespeicherte Verbindungen").query().getScene().getRoot();
        // Selects entry 1 of the dialog's first combo box on the JavaFX thread.
        WaitForAsyncUtils.asyncFx(() -> robot.from(settings).lookup(".combo-box").queryAs(ComboBox.class)
                .getSelectionModel().select(1)).get();
        return settings;
    }

    static String readQuietly(Path p) {
        try {
            return Files.readString(p);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * JNA binding to three libX11 functions; the library loads when X is first used, so the test
     * needs an X11 display.
     */
    interface XLib extends Library {
        XLib X = Native.load("X11", XLib.class);

        Pointer XOpenDisplay(String name);

        int XSetInputFocus(Pointer display, NativeLong window, int revertTo, NativeLong time);

        int XCloseDisplay(Pointer display);
    }

    /** Enters the path on the clipboard into the focused GTK file chooser, then Enter. */
    static void pastePath() throws Exception {
        // An AWT robot sends system-level key and mouse events, which also reach the GTK chooser;
        // 30 ms pass after each event.
        Robot awt = new Robot();
        awt.setAutoDelay(30);
        // No window manager here: let the keys go to the window under the pointer, the centred dialog.
        Pointer display = XLib.X.XOpenDisplay(null);
        XLib.X.XSetInputFocus(display, new NativeLong(1), 1, new NativeLong(0)); // PointerRoot
        XLib.X.XCloseDisplay(display);
        // With focus following the pointer, moving it over the dialog decides where the keys go.
        awt.mouseMove(960, 540);
        // Ctrl+L opens the location entry of the GTK chooser.
        awt.keyPress(KeyEvent.VK_CONTROL);
        awt.keyPress(KeyEvent.VK_L);
        awt.keyRelease(KeyEvent.VK_L);
        awt.keyRelease(KeyEvent.VK_CONTROL);
        // Pasted from the clipboard: typed keys race with the entry's completion.
        awt.keyPress(KeyEvent.VK_CONTROL);
        awt.keyPress(KeyEvent.VK_V);
        awt.keyRelease(KeyEvent.VK_V);
        awt.keyRelease(KeyEvent.VK_CONTROL);
        // Half a second lets the pasted path settle before Enter confirms it.
        Thread.sleep(500);
        awt.keyPress(KeyEvent.VK_ENTER);
        awt.keyRelease(KeyEvent.VK_ENTER);
    }
}
