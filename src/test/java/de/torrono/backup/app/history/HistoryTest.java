/*
 * Tests the log history view: a tree of job, process and start time built from the Logs folder, a
 * viewer that filters lines by level and pages them, and a list cell that sorts its entries. Each
 * test writes log files with chosen modification times through log() and puts a pane into the
 * TestFX stage through show(). Results are read on the FX thread through tree() and shownText().
 * The Logs folder is the application's own and is shared between tests; only the first test
 * empties it.
 */
package de.torrono.backup.app.history;

import de.torrono.backup.shared.settings.LogLevel;
import de.torrono.backup.shared.utils.DataStore;
import de.torrono.backup.shared.utils.log.LogSetup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.service.query.NodeQuery;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J17: the Protokoll tab's log tree follows Logs/, and its viewer filters and pages.
 */
@ExtendWith(ApplicationExtension.class)
class HistoryTest {

    /**
     * This is the folder the panes read, so files written here reach the tree.
     */
    private final Path logs = DataStore.getAppDataDir().resolve("Logs");
    private Stage stage;

    @Start
    void start(Stage stage) {
        this.stage = stage;
    }

    @Test
    void treeShowsJobsProcessesDatesAndFollowsTheFolder(FxRobot robot) throws Exception {
        Files.createDirectories(logs);
        // Empties Logs so that files left by earlier runs or tests do not show up in the expected
        // tree.
        for (File old : logs.toFile().listFiles()) {
            old.delete();
        }
        // Names follow Job(Process)-dd-MM-yyyy_HH-mm-ss.log, and the tree shows them as Job,
        // Process, then dd.MM.yyyy HH:mm:ss; the 01-02-2024 file appears as 01.02.2024 10:00:00.
        log("Lohn(Backup)-01-02-2024_10-00-00.log", 1000);
        log("Lohn(Backup)-02-02-2024_10-00-00.log", 2000);
        Path restore = log("Lohn(Restore)-03-02-2024_10-00-00.log", 3000);
        Path fibu = log("Fibu(Backup)-01-02-2024_10-00-00.log", 4000);
        HistoryPane pane = show(HistoryPane::new);
        TreeItem<String> root = pane.getHistoryTreeView().getTreeView().getRoot();
        // In tree() notation each inner node is followed by its children in brackets. Within a
        // process, dates run newest first: 02.02 comes before 01.02.
        assertEquals("Jobs[Lohn[Backup[02.02.2024 10:00:00, 01.02.2024 10:00:00], Restore[03.02.2024 10:00:00]], "
                + "Fibu[Backup[01.02.2024 10:00:00]]]", tree(root));

        // A backup's logger writes a new file: it appears on top, and opened it shows new lines as they come.
        Logger logger = LogSetup.createJobLogger(7, " Lohn ", "Backup", LocalDateTime.of(2024, 2, 4, 10, 0), logs.toString(), LogLevel.ALLES);
        awaitTree(root, "Jobs[Lohn[Backup[04.02.2024 10:00:00, 02.02.2024 10:00:00, 01.02.2024 10:00:00], "
                + "Restore[03.02.2024 10:00:00]], Fibu[Backup[01.02.2024 10:00:00]]]");
        // Selects Jobs, Lohn, Backup, first date, which is the new 04.02 log, so the viewer opens
        // the file the logger is still writing.
        WaitForAsyncUtils.asyncFx(() -> pane.getHistoryTreeView().getTreeView().getSelectionModel()
                .select(root.getChildren().get(0).getChildren().get(0).getChildren().get(0))).get();
        logger.error("Sicherung fehlgeschlagen");
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> shownText(robot).contains("Sicherung fehlgeschlagen"));
        // A viewer replaced by the next one no longer takes log output.
        Node closed = ((SplitPane) pane.getChildren().get(0)).getItems().get(1);
        WaitForAsyncUtils.asyncFx(() -> pane.getHistoryTreeView().getTreeView().getSelectionModel()
                .select(root.getChildren().get(0).getChildren().get(0).getChildren().get(1))).get();
        logger.error("Sicherung beendet");
        WaitForAsyncUtils.waitForFxEvents();
        // Searches from the replaced viewer node only, not the whole scene, so the text is that
        // viewer's.
        String closedText = shownText(robot.from(closed).lookup((TextFlow flow) -> true));
        assertTrue(closedText.contains("Sicherung fehlgeschlagen") && !closedText.contains("Sicherung beendet"), closedText);
        LogSetup.closeLogger(7);

        // Deleting removes only that log (Fibu's has Lohn's date), empty nodes go, and the job's next log shows.
        Files.delete(fibu);
        Files.delete(restore);
        awaitTree(root, "Jobs[Lohn[Backup[04.02.2024 10:00:00, 02.02.2024 10:00:00, 01.02.2024 10:00:00]]]");
        // A new Fibu log brings back the job node that emptied out above.
        log("Fibu(Backup)-05-02-2024_10-00-00.log", 5000);
        awaitTree(root, "Jobs[Lohn[Backup[04.02.2024 10:00:00, 02.02.2024 10:00:00, 01.02.2024 10:00:00]], "
                + "Fibu[Backup[05.02.2024 10:00:00]]]");
    }

    @Test
    void viewerFiltersErrorInfoGbakAndPagesAt2000Entries(FxRobot robot) throws Exception {
        Files.createDirectories(logs);
        // The tab-indented line continues the ERROR entry above it and is shown or hidden together
        // with that entry.
        Path file = log("Lohn(Backup)-06-02-2024_10-00-00.log", 1000,
                "06.02.2024 10:00:00 ERROR [main] BackupFunctions: kaputt", "\tat Zeile",
                "06.02.2024 10:00:01 INFO  [main] BackupFunctions: läuft",
                "06.02.2024 10:00:02 INFO  [main] BackupFunctions: gbak: writing data");
        show(() -> new HistoryArea(file));
        // At first only the ERROR entry and its continuation line are shown.
        assertEquals("06.02.2024 10:00:00 ERROR [main] BackupFunctions: kaputt\n\tat Zeile\n", shownText(robot));
        // Clicking Info adds info entries and clicking Error removes errors, leaving only the INFO
        // line that is not gbak output. GBak, then Info, next leaves only the gbak line.
        robot.clickOn("Info").clickOn("Error");
        assertEquals("06.02.2024 10:00:01 INFO  [main] BackupFunctions: läuft\n", shownText(robot));
        robot.clickOn("GBak").clickOn("Info");
        assertEquals("06.02.2024 10:00:02 INFO  [main] BackupFunctions: gbak: writing data\n", shownText(robot));

        // 2001 entries, one past the 2000 per page, give two pages: entries 0 to 1999 on the first
        // and entry 2000 alone on the second.
        Path big = log("Lohn(Backup)-07-02-2024_10-00-00.log", 2000, IntStream.range(0, 2001)
                .mapToObj(i -> "07.02.2024 10:00:00 ERROR [main] X: Eintrag " + i).toArray(String[]::new));
        HistoryArea area = show(() -> new HistoryArea(big));
        HBox pages = (HBox) area.getBottom();
        assertEquals(2000, robot.lookup((TextFlow flow) -> true).queryAs(TextFlow.class).getChildren().size());
        assertTrue(robot.lookup("Seite 1 von 2").tryQuery().isPresent());
        // The fourth child of the paging bar moves to the next page; on the last page it ends up
        // disabled. It is fired on the FX thread instead of clicked.
        WaitForAsyncUtils.asyncFx(() -> ((Button) pages.getChildren().get(3)).fire()).get();
        assertEquals("07.02.2024 10:00:00 ERROR [main] X: Eintrag 2000\n", shownText(robot));
        assertTrue(robot.lookup("Seite 2 von 2").tryQuery().isPresent());
        assertTrue(((Button) pages.getChildren().get(3)).isDisabled());
    }

    @Test
    void historyListSortsItsOwnListNewestFirstAndKeepsTheSelection() throws Exception {
        // Names start unsorted. After show, the same list object is sorted newest first in place:
        // 03.02, 02.02, 01.02.
        ObservableList<Object> items = FXCollections.observableArrayList(
                "Lohn(Backup) 01.02.2024_10.00.00.log", "Lohn(Backup) 03.02.2024_10.00.00.log", "Lohn(Backup) 02.02.2024_10.00.00.log");
        ListView<Object> list = new ListView<>(items);
        SplitPane split = new SplitPane(list, new StackPane());
        list.setCellFactory(view -> new HistoryListCell(split, view));
        show(() -> split);
        assertSame(items, list.getItems());
        assertEquals(List.of("Lohn(Backup) 03.02.2024_10.00.00.log", "Lohn(Backup) 02.02.2024_10.00.00.log",
                "Lohn(Backup) 01.02.2024_10.00.00.log"), items);

        // New cells (here all of them) leave the selection alone.
        log("Lohn(Backup) 02-02-2024_10-00-00.log", 1000);
        WaitForAsyncUtils.asyncFx(() -> list.getSelectionModel().select(1)).get();
        // refresh rebuilds every cell; the list instance and the selected item must survive that.
        WaitForAsyncUtils.asyncFx(list::refresh).get();
        WaitForAsyncUtils.waitForFxEvents();
        assertSame(items, list.getItems());
        assertEquals("Lohn(Backup) 02.02.2024_10.00.00.log", list.getSelectionModel().getSelectedItem());
    }

    /**
     * Writes each line with a line separator, then sets the modification time. With no lines the
     * file is empty.
     */
    private Path log(String name, long modified, String... lines) throws Exception {
        Path file = Files.write(logs.resolve(name), List.of(lines));
        Files.setLastModifiedTime(file, FileTime.fromMillis(modified));
        return file;
    }

    /**
     * Builds the root on the FX thread, puts it in a new 1000 by 700 scene on the stage and shows
     * it. The root is returned for inspection.
     */
    private <T extends Parent> T show(Callable<T> make) throws Exception {
        return WaitForAsyncUtils.asyncFx(() -> {
            T root = make.call();
            stage.setScene(new Scene(root, 1000, 700));
            stage.show();
            return root;
        }).get();
    }

    private static String shownText(FxRobot robot) throws Exception {
        return shownText(robot.lookup((TextFlow flow) -> true));
    }

    private static String shownText(NodeQuery query) throws Exception {
        // Joins the Text nodes of the first TextFlow found. When no viewer is present, the result
        // is an empty string instead of an error.
        return WaitForAsyncUtils.asyncFx(() -> query.tryQuery().map(flow -> ((TextFlow) flow)
                .getChildren().stream().map(node -> ((Text) node).getText()).collect(Collectors.joining())).orElse("")).get();
    }

    private static void awaitTree(TreeItem<String> root, String expected) throws Exception {
        // tree() is read on the FX thread on each poll; waitFor throws if the shape still differs
        // after ten seconds.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> expected.equals(WaitForAsyncUtils.asyncFx(() -> tree(root)).get()));
    }

    private static String tree(TreeItem<String> item) {
        // A leaf prints its value alone, and an inner node appends List.toString of its children,
        // for example Backup[02.02.2024 10:00:00, 01.02.2024 10:00:00].
        return item.getChildren().isEmpty() ? item.getValue()
                : item.getValue() + item.getChildren().stream().map(HistoryTest::tree).toList();
    }
}
