/*
 * A bordered pair of radio buttons chooses between a normal backup and replacing the existing
 * database, mirrored in a BackupMode property that callers can bind to. Two listeners keep the
 * toggle group and the property in step in both directions.
 */
package de.torrono.backup.app.job.clientFields;

import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.shared.settings.BackupMode;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Border;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class BackupOptionsField extends VBox {

    private final ToggleGroup toggleGroup;
    private final RadioButton normalBackup;
    private final RadioButton overrideCurrentDB;

    /**
     * Stays null until a toggle change or an outside set, since the default selection below
     * happens before the toggle listener is attached.
     */
    private final ObjectProperty<BackupMode> backupModeProperty = new SimpleObjectProperty<>();

    public ObjectProperty<BackupMode> backupModeProperty() {
        return backupModeProperty;
    }

    public void setBackupMode(BackupMode backupMode) {
        backupModeProperty.set(backupMode);
    }

    public BackupMode getBackupMode() {
        return backupModeProperty.get();
    }

    public BackupOptionsField() {
        super(10);

        toggleGroup = new ToggleGroup();

        normalBackup = new RadioButton("Normales Backup");
        overrideCurrentDB = new RadioButton("Vorhandene Datenbank ersetzen");

        toggleGroup.getToggles().addAll(normalBackup, overrideCurrentDB);
        // Selected before the listener exists, so this does not set the property to NORMAL.
        toggleGroup.selectToggle(normalBackup);  // Standardmäßig normal Backup auswählen

        // When the property listener selects a toggle, this listener sets the same mode again; the
        // value is unchanged, so no further change event fires and the round trip stops. A null
        // toggle leaves the property as it is.
        toggleGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            if (newToggle == normalBackup) {
                setBackupMode(BackupMode.NORMAL);
            } else if (newToggle == overrideCurrentDB) {
                setBackupMode(BackupMode.OVERRIDE);
            }
        });

        // Listener für BackupMode → setzt RadioButton auswahl
        backupModeProperty.addListener((observable, oldMode, newMode) -> {
            // Expects a non-null mode: a switch on null throws a NullPointerException before any
            // case is reached.
            toggleGroup.selectToggle(switch (newMode) {
                case NORMAL -> normalBackup;
                case OVERRIDE -> overrideCurrentDB;
                default -> throw new IllegalStateException("Unexpected value: " + newMode);
            });
        });

        this.getChildren().addAll(normalBackup, overrideCurrentDB);

        this.setPadding(UIConstants.PADDING_10_0_10_10);
        this.setBorder(Border.stroke(Color.LIGHTGRAY));
    }

    public ToggleGroup getToggleGroup() {
        return toggleGroup;
    }
}
