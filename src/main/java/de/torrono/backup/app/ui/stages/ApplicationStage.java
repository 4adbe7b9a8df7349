/*
 * Base stage that gives each subclass a shared window title and logo icon, which subclasses may
 * retitle afterwards.
 */
package de.torrono.backup.app.ui.stages;

import de.torrono.backup.app.ImageProvider;

import javafx.stage.Stage;

public class ApplicationStage extends Stage {
    public ApplicationStage() {
        setTitle("GDI-Datensicherung");
        getIcons().setAll(ImageProvider.LOGO);
    }
}
