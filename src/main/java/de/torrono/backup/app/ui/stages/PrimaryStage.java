/*
 * Main window: a TabPane wrapped in a StackPane fills a 1344 by 756 scene. The constructor
 * publishes itself and the scene through static fields so other classes can reach them.
 */
package de.torrono.backup.app.ui.stages;

import de.torrono.backup.app.TabPane;

import javafx.scene.Scene;
import javafx.scene.layout.StackPane;

public class PrimaryStage extends ApplicationStage {
    private final TabPane tabPane;
    public final StackPane stackPane;
    public static Scene scene;
    public static PrimaryStage instance;

    public PrimaryStage() {
        instance = this;
        tabPane = new TabPane();
        stackPane = new StackPane(tabPane);
        scene = new Scene(stackPane, 1344, 756);
        setScene(scene);
    }

    public TabPane getTabPane() {
        return tabPane;
    }
}
