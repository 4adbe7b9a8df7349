/*
 * Supplies the action column cell for a table of SMTP settings, with an edit and a delete button
 * for each filled row. Edit opens a dialog seeded with the row's settings and writes the result
 * into the shared list held by DataProvider. Delete asks for confirmation, removes the entry from
 * that list and by id, then saves. The button box is built once and attached or detached in
 * updateItem as rows are reused.
 */
package de.torrono.backup.app.mailing;

import de.torrono.backup.app.ui.UIUtils;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.SmtpSettings;

import java.util.Objects;
import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

/**
 *  <h3>ClassName: SmtpActionsTableCell</h3>
 *
 *  <p>
 *      Erstellt die Schaltflächen zum Bearbeiten und Löschen eines SMTP-Servers für eine Tabellenzelle.
 *  </p>
 */
public class SmtpActionsTableCell extends TableCell<SmtpSettings, SmtpSettings> {

    private final HBox hBox;
    private final Button editButton;
    private final Button deleteButton;

    /**** Constructor ****/
    public SmtpActionsTableCell() {

        setPadding(Insets.EMPTY);

        editButton = new Button(null, new FontIcon(Material2AL.EDIT));
        editButton.getStyleClass().addAll("button-icon", "flat");
        editButton.setTooltip(new Tooltip("Bearbeiten"));
        editButton.setOnAction(e -> {
            SmtpSettings currentSmtpSettings = getItem();
            SmtpSettingsDialog dialog = new SmtpSettingsDialog(currentSmtpSettings);
            dialog.showAndWait();

            // A null result means the dialog was cancelled and nothing changes. Otherwise indexOf,
            // which relies on equals, finds the old entry so it can be replaced in place. If the
            // old entry is no longer in the list (index -1), the result is appended instead.
            Optional.ofNullable(dialog.getResult()).ifPresent(newSmtpSettings -> {
                ObservableList<SmtpSettings> list = DataProvider.getData().getMailSettings().getSmtpSettings();
                int index = list.indexOf(currentSmtpSettings);

                if (index < 0) {
                    list.add(newSmtpSettings);
                } else {
                    list.set(index, newSmtpSettings);
                }
            });
        });

        deleteButton = new Button(null, new FontIcon(Material2AL.DELETE));
        deleteButton.getStyleClass().addAll("button-icon", "flat");
        deleteButton.setTooltip(new Tooltip("Löschen"));
        deleteButton.setOnAction(e -> {
            boolean confirmDeletion = UIUtils.confirm("SMTP-Server löschen", "Möchten Sie den ausgewählten SMTP-Server wirklich löschen?");
            if(confirmDeletion) {
                DataProvider.getData().getMailSettings().getSmtpSettings().remove(getItem());
                DataProvider.removeSmtp(getItem().getId());
                // Saving comes after both removals, so the data store receives the deletion.
                DataProvider.saveToDataStore();
            }
        });

        hBox = new HBox();
        hBox.setSpacing(5);
        hBox.getChildren().setAll(editButton, deleteButton);
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    @Override
    protected void updateItem(SmtpSettings item, boolean empty) {
        super.updateItem(item, empty);

        // Reused cells can become empty, so the buttons are detached from rows without an item.
        if (Objects.isNull(item) || empty) {
            setGraphic(null);
        } else {
            setGraphic(hBox);
        }
    }
}
