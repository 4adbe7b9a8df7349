package de.torrono.backup.app.job.clientFields;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

/**
 * Cells of the saved-connections combo box: each shows its string unchanged, an empty one nothing.
 */
public class HostBoxCellFactory {

    private HostBoxCellFactory() {
    }

    public static Callback<ListView<String>, ListCell<String>> createCellFactory() {
        return listView -> createButtonCell();
    }

    public static ListCell<String> createButtonCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item);
            }
        };
    }
}
