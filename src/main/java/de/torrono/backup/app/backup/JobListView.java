package de.torrono.backup.app.backup;

import de.torrono.backup.shared.settings.Job;

import javafx.scene.control.ListView;

/**
 * Zeigt die verschiedenen Jobs
 */
public class JobListView extends ListView<Job> {

    /**
     * Erstellt eine ListView
     */
    public JobListView() {
        setCellFactory(listView -> new BackupListCell());
        // With a null selection model no row can be selected by mouse or keyboard.
        setSelectionModel(null); // Disable selection
    }
}
