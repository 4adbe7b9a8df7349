/*
 * Tab for data restore with an unarchive icon. It builds one RestorePane as its content and hands
 * that same pane out through getRestorePane.
 */
package de.torrono.backup.app.ui.tabs;

import de.torrono.backup.app.restore.RestorePane;

import javafx.scene.control.Tab;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2MZ;

public class RestoreTab extends Tab {
    private final RestorePane restorePane;

    public RestoreTab() {
        super("Datenwiederherstellung");
        setGraphic(new FontIcon(Material2MZ.UNARCHIVE));
        restorePane = new RestorePane();
        setContent(restorePane);
    }

    public RestorePane getRestorePane() {
        return restorePane;
    }
}
