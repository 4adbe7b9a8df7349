/*
 * Shows the SMTP server entries of the stored mail settings, one row per SmtpSettings, using its
 * host, port, TLS mode and username properties. The last column passes each row's object to
 * SmtpActionsTableCell and carries an add button in its header. A new entry from
 * SmtpSettingsDialog is appended to the stored list, and because that list is the table's items,
 * it appears without further updates. Items are rebound whenever DataProvider's data is replaced.
 */
package de.torrono.backup.app.mailing;

import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.SmtpSettings;

import java.util.Objects;

import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

public class SmtpServerTable extends TableView<SmtpSettings> {

    private final TableColumn<SmtpSettings, String> hostColumn = new TableColumn<>("Server");
    private final TableColumn<SmtpSettings, Integer> portColumn;
    private final TableColumn<SmtpSettings, String> tlsModeColumn;
    private final TableColumn<SmtpSettings, String> usernameColumn;
    private final TableColumn<SmtpSettings, SmtpSettings> actionsColumn;
    private final HBox hBox;
    private final Button addButton;


    public SmtpServerTable() {
        this.hostColumn.setCellValueFactory(param -> param.getValue().hostProperty());

        this.portColumn = new TableColumn<>("Port");
        // asObject turns the primitive int property into the object property the Integer column
        // needs.
        this.portColumn.setCellValueFactory(param -> param.getValue().portProperty().asObject());

        this.tlsModeColumn = new TableColumn<>("TLS");
        // asString shows the TLS mode as its text form.
        this.tlsModeColumn.setCellValueFactory(param -> param.getValue().tlsModeProperty().asString());

        this.usernameColumn = new TableColumn<>("Benutzername");
        this.usernameColumn.setCellValueFactory(param -> param.getValue().usernameProperty());

        this.actionsColumn = new TableColumn<>();
        // The cell value is the row's settings object itself, so the action cell can act on the
        // whole entry.
        this.actionsColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(param.getValue()));
        this.actionsColumn.setCellFactory(param -> new SmtpActionsTableCell());
        this.actionsColumn.setMaxWidth(80);

        this.addButton = new Button(null, new FontIcon(Material2AL.ADD));
        this.addButton.getStyleClass().addAll("button-icon", "flat");
        this.addButton.setTooltip(new Tooltip("Hinzufügen"));
        // A cancelled dialog yields a null result, and nothing is added.
        this.addButton.setOnAction(e -> {
            SmtpSettingsDialog dialog = new SmtpSettingsDialog();
            dialog.showAndWait();
            SmtpSettings newSmtpSettings = dialog.getResult();
            if (Objects.nonNull(newSmtpSettings)) {
                DataProvider.getData().getMailSettings().getSmtpSettings().add(newSmtpSettings);
            }
        });
        this.hBox = new HBox(this.addButton);
        this.hBox.setAlignment(Pos.CENTER);

        this.actionsColumn.setGraphic(this.hBox);

        this.getColumns().setAll(this.hostColumn, this.portColumn, this.tlsModeColumn, this.usernameColumn, this.actionsColumn);

        // Column widths share the table width, with the actions column limited to 80.
        this.setColumnResizePolicy(CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);


        DataProvider.dataProperty().addListener((o, oldValue, newValue) -> {
            // A null replacement leaves the current items in place.
            if (Objects.nonNull(newValue)) {
                this.setItems(newValue.getMailSettings().getSmtpSettings());
            }
        });

        // The initial binding requires DataProvider.getData() to be non-null when the table is
        // constructed.
        this.setItems(DataProvider.getData().getMailSettings().getSmtpSettings());
    }

    public Button getAddButton() {
        return addButton;
    }
}
