/*
 * Tab for the history log, shown with a history icon. It creates one HistoryPane as its content
 * and returns that same pane from getHistoryPane.
 */
package de.torrono.backup.app.ui.tabs;

import de.torrono.backup.app.history.HistoryPane;

import javafx.scene.control.Tab;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

public class HistoryTab extends Tab {

    private final HistoryPane historyPane;

    public HistoryTab() {
        super("Protokoll");
        setGraphic(new FontIcon(Material2AL.HISTORY));
        historyPane = new HistoryPane();
        setContent(historyPane);
    }

    public HistoryPane getHistoryPane() {
        return historyPane;
    }
}
