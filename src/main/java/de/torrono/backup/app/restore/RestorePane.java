/*
 * Wraps a single RestoreOverview, created together with the pane, and lets it grow to fill all the
 * vertical space the pane receives.
 */
package de.torrono.backup.app.restore;

import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class RestorePane extends VBox {

    private final RestoreOverview restoreOverview = new RestoreOverview();

    public RestorePane() {
        this.getChildren().setAll(restoreOverview);
        setVgrow(restoreOverview, Priority.ALWAYS);
    }

}
