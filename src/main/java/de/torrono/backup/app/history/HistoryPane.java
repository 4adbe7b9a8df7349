/*
 * Builds the history screen: a split pane with the log tree on the left and a detail area on the
 * right, above a footer line with a help hint. Selecting a log entry in the tree turns its
 * displayed date back into a file name. That name is joined with the names of the entry's parent
 * process and job to form the log path under the Logs folder. The right side is then swapped for a
 * HistoryArea of that file or for a message text. The right side is always slot 1 of the split
 * pane and is replaced, never added to.
 */
package de.torrono.backup.app.history;

import de.torrono.backup.app.history.logTreeView.JobItem;
import de.torrono.backup.app.history.logTreeView.LogItem;
import de.torrono.backup.app.history.logTreeView.ProcessItem;
import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.shared.utils.DataStore;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class HistoryPane extends VBox {

    private final HistoryTreeView historyTreeView;
    /**
     * The same folder is passed to the tree view, so both the tree and the selection handler work
     * against one directory.
     */
    private final Path logsPath = DataStore.getAppDataDir().resolve("Logs");
    private final SplitPane splitPane;

    public HistoryPane() {
        historyTreeView = new HistoryTreeView(logsPath);
        // The listener uses splitPane, which is assigned just below; this works because the
        // listener only runs on later selection changes.
        setupTreeViewSelectionHandler();

        splitPane = new SplitPane(historyTreeView, new StackPane(new Text("Bitte wählen Sie einen Eintrag aus")));
        // Gives the tree 30 percent of the width at start.
        splitPane.setDividerPosition(0, 0.3);

        Text helpText = new Text("Drücken Sie (F1) für die Programmhilfe");
        StackPane bottomPane = new StackPane();
        StackPane.setAlignment(helpText, Pos.CENTER_LEFT);
        bottomPane.getChildren().add(helpText);

        HBox bottomBox = new HBox();
        bottomBox.getChildren().addAll(new Node[]{bottomPane});
        bottomBox.setPadding(UIConstants.PADDING_9_10_8_10);
        HBox.setHgrow(bottomPane, Priority.ALWAYS);

        VBox bottomPaneBox = new VBox();
        bottomPaneBox.getChildren().addAll(new Node[]{new Separator(Orientation.HORIZONTAL), bottomBox});
        bottomPaneBox.setPadding(UIConstants.PADDING_0_0_10_0);

        getChildren().addAll(new Node[]{splitPane, bottomPaneBox});
        setVgrow(splitPane, Priority.ALWAYS);
    }

    private void setupTreeViewSelectionHandler() {
        historyTreeView.getTreeView().getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue instanceof LogItem log) {
                // A LogItem shows its date as dd.MM.yyyy HH:mm:ss, and reformatLogDate turns that
                // back into the dd-MM-yyyy_HH-mm-ss part of the file name.
                String logFileName = LogItem.reformatLogDate(log.getValue()) + ".log";
                TreeItem<String> process = log.getParent();
                TreeItem<String> job = process != null ? process.getParent() : null;

                if (job instanceof JobItem && process instanceof ProcessItem) {
                    String jobName = job.getValue();
                    String processName = process.getValue();

                    // Rebuilds the name pattern the tree parsed: job "A" with process "Backup"
                    // gives A(Backup)-<date>_<time>.log.
                    Path logFilePath = logsPath.resolve(jobName + "(" + processName + ")-" + logFileName);
                    if (Files.exists(logFilePath)) {
                        loadLogInHistoryArea(logFilePath);
                    } else {
                        // Clearing fires this listener again with null, which is not a LogItem, so
                        // the message set next stays visible.
                        historyTreeView.getTreeView().getSelectionModel().clearSelection();
                        splitPane.getItems().set(1, new StackPane(new Text("Logdatei existiert nicht:\n" + logFilePath)));
                    }
                } else {
                    // Reached when a LogItem does not sit under a ProcessItem whose parent is a
                    // JobItem.
                    splitPane.getItems().set(1, new StackPane(new Text("Logdatei hat ein falsches Format.")));
                }
            }
        });
    }

    private void loadLogInHistoryArea(Path logFilePath) {
        try {
            HistoryArea historyArea = new HistoryArea(logFilePath);
            splitPane.getItems().set(1, historyArea);
        } catch (Exception e) {
            splitPane.getItems().set(1, new StackPane(new Text("Fehler beim Laden der Logdatei: " + e.getMessage())));
        }
    }

    public HistoryTreeView getHistoryTreeView() {
        return historyTreeView;
    }
}
