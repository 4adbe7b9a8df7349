/*
 * Tab labelled for backups with a backup icon. Its content is a single BackupPane, created once
 * and returned by getBackupPane.
 */
package de.torrono.backup.app.ui.tabs;

import de.torrono.backup.app.backup.BackupPane;

import javafx.scene.control.Tab;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

public class BackupTab extends Tab {

    private final BackupPane backupPane;

    public BackupTab() {
        super("Datensicherung");
        setGraphic(new FontIcon(Material2AL.BACKUP));
        backupPane = new BackupPane();
        setContent(backupPane);
    }

    public BackupPane getBackupPane() {
        return backupPane;
    }
}
