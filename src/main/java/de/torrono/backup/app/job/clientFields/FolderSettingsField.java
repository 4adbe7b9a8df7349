/*
 * A bordered field offers two radio buttons, save everything or only the database, whose choice is
 * mirrored in a FolderMode property for binding. The only-database button sits on the left in a
 * growing pane and the save-all button at the right edge, under a heading. One listener writes
 * toggle changes into the property, and another selects the matching toggle when the property
 * changes from outside.
 */
package de.torrono.backup.app.job.clientFields;

import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.shared.settings.FolderMode;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Border;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public class FolderSettingsField extends VBox {

    private final ToggleGroup toggleGroup;
    private final RadioButton safeAll;
    private final RadioButton safeOnlyDB;
    private final Text safeText;
    private final HBox safeOptionBox;

    private final ObjectProperty<FolderMode> folderModeProperty = new SimpleObjectProperty<>();

    public ObjectProperty<FolderMode> folderModeProperty() {
        return folderModeProperty;
    }

    public FolderMode getFolderMode() {
        return folderModeProperty.get();
    }

    public void setFolderMode(FolderMode folderMode) {
        folderModeProperty.set(folderMode);
    }

    public FolderSettingsField() {
        super(10);

        toggleGroup = new ToggleGroup();
        safeAll = new RadioButton("Alles Sichern");
        safeOnlyDB = new RadioButton("Nur Datenbank sichern");

        // No toggle is selected at construction, so the property stays null until a tenant is
        // bound or the user clicks.
        toggleGroup.getToggles().addAll(safeOnlyDB, safeAll);

        safeText = new Text("Dateien und Ordner");
        StackPane stackPane = new StackPane(safeOnlyDB);
        stackPane.setAlignment(Pos.CENTER_LEFT);
        safeOptionBox = new HBox();
        safeOptionBox.getChildren().setAll(stackPane, safeAll);
        // The growing pane pushes the save-all button to the right edge.
        HBox.setHgrow(stackPane, Priority.ALWAYS);

        // Listener, um Änderungen vom UI in die Property zu übernehmen
        toggleGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            // A deselection, where newToggle is null, leaves the property unchanged.
            if (newToggle == safeAll) {
                setFolderMode(FolderMode.ALL);
            } else if (newToggle == safeOnlyDB) {
                setFolderMode(FolderMode.ONLYDB);
            }
        });

        // Listener, um Änderungen von außen (Property) in die UI zu übernehmen
        folderModeProperty.addListener((observable, oldMode, newMode) -> {
            // A null mode is ignored, so the current button stays selected; any mode other than
            // ALL selects the only-database button.
            if (newMode != null) {
                toggleGroup.selectToggle(newMode == FolderMode.ALL ? safeAll : safeOnlyDB);
            }
        });

        this.getChildren().addAll(safeText, safeOptionBox);

        this.setPadding(UIConstants.PADDING_0_10_10_10);
        this.setBorder(Border.stroke(Color.LIGHTGRAY));
    }

    public ToggleGroup getToggleGroup() {
        return toggleGroup;
    }

}
