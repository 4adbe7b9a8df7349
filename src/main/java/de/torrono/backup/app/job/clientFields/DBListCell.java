package de.torrono.backup.app.job.clientFields;

import de.torrono.backup.shared.settings.Database;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.util.Callback;

/**
 * A database row with a checkbox bound to the property the callback gives.
 */
public class DBListCell extends CheckBoxListCell<Database> {

    public DBListCell(Callback<Database, ObservableValue<Boolean>> selectedStateCallback) {
        super(selectedStateCallback);
    }
}
