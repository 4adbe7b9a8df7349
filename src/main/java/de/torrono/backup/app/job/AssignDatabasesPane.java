/*
 * A dialog pane in which the user picks one database for each tenant file whose database could not
 * be matched automatically. The constructor builds one grid row per file through createTenantRow,
 * which also adds a Tenant to the result list, so the result keeps the order of the files passed
 * in. A choice in any row's combo box is recorded in comboBoxSelections. That triggers
 * updateComboBoxItems, which hides a database from every other row, and updateSelectionState,
 * which enables the confirm button once all rows have a value. Confirming hands the tenant list to
 * the dialog; cancelling hands it null.
 */
package de.torrono.backup.app.job;

import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.Tenant;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

public class AssignDatabasesPane extends DialogPane {

    private final StackPane baseStackPane = new StackPane();
    private final BorderPane bp = new BorderPane();
    private final Dialog<?> dialog;

    private final List<Tenant> result = new ArrayList<>();
    /**
     * Every combo box draws its choices from this list, so each database can be offered in every
     * row until some row takes it.
     */
    List<Database> notAssignedDBs;
    /**
     * Holds the combo boxes in row order; both updateComboBoxItems and updateSelectionState walk
     * this list.
     */
    private final List<ComboBox<Database>> allComboBoxes = new ArrayList<>();
    /**
     * Keyed by combo box, so picking a new database in a row replaces that row's earlier entry and
     * frees the old database for the other rows.
     */
    private final Map<ComboBox<Database>, Database> comboBoxSelections = new HashMap<>(); // Speichert aktuelle Auswahl
    /**
     * Drives the disabled state of the confirm button. It starts false and is only recomputed
     * after a row's combo or clear button is used.
     */
    private final BooleanProperty isDBSelected = new SimpleBooleanProperty(false);

    /**
     * The dialog is kept so the buttons can set its result. The result is the list of tenants when
     * confirmed and null when cancelled.
     */
    public AssignDatabasesPane(List<Database> notAssignedDBs, List<File> notResolvedTenants, Dialog<List<Tenant>> dialog) {
        baseStackPane.setPadding(UIConstants.PADDING_10_10_0_10);
        this.dialog = dialog;
        this.notAssignedDBs = notAssignedDBs;

        VBox vbox = new VBox();
        vbox.setPadding(UIConstants.PADDING_0_0_10_0);
        vbox.setSpacing(5);

        Text header = new Text( "Es konnte nicht alle Datenbanken den passenden Mandanten zugeordnet werden.\nBitte wählen sie für die folgenden Mandanten die korrekten Datenbanken aus.");
        header.setFont(new Font(18));
        header.setStyle("-fx-fill: red");
        vbox.setAlignment(Pos.CENTER);
        vbox.getChildren().addAll(header);
        bp.setTop(vbox);

        // Erstellen Sie das GridPane
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10); // Horizontaler Abstand
        gridPane.setVgap(5); // Vertikaler Abstand
        gridPane.setPadding(UIConstants.PADDING_0_0_10_0);

        // Füllen Sie die Zeilen dynamisch
        for (int i = 0; i < notResolvedTenants.size(); i++) {
            // The loop index becomes the grid row, so rows appear in the same order as the tenants
            // in the result.
            createTenantRow(gridPane, i, notResolvedTenants.get(i));

        }

        bp.setCenter(gridPane);

        HBox buttonBox = new HBox();
        buttonBox.setSpacing(5);
        Button cancelButton = new Button("Abbrechen");
        Button addDBButton = new Button("Auswahl bestätigen");

        // The binding keeps the confirm button disabled until every row's combo box holds a value.
        addDBButton.disableProperty().bind(isDBSelected.not());

        // Null tells the dialog's caller that nothing was assigned. The window is hidden in
        // addition to closing the dialog.
        cancelButton.setOnAction(eh -> {
            dialog.setResult(null);
            dialog.close();
            getScene().getWindow().hide();
        });

        // The tenants were already updated by each row's combo handler, so confirming only passes
        // the collected list on.
        addDBButton.setOnAction(eh -> {
            dialog.setResult(result);
            dialog.close();
        });

        buttonBox.getChildren().addAll(cancelButton, addDBButton);

        bp.setBottom(buttonBox);

        baseStackPane.getChildren().add(bp);
        this.setContent(baseStackPane);

    }

    /**
     * Set while updateComboBoxItems replaces items. The combo handlers check it so that events
     * fired by setItems are not handled as user choices, which would recurse into another update.
     */
    private boolean isUpdatingComboBoxes = false;

    /**
     * Example: with databases A, B and C and two rows, row 1 choosing A gives row 1 the items A, B
     * and C, because its own value stays listed, while row 2 gets only B and C.
     */
    private void updateComboBoxItems() {
        isUpdatingComboBoxes = true;
        try {
            // Sammeln Sie die ausgewählten Datenbanken
            Set<Database> selected = new HashSet<>(comboBoxSelections.values());

            for (ComboBox<Database> cb : allComboBoxes) {
                // Read before setItems so the row's own choice is kept in its filtered list.
                Database currentSelection = cb.getValue();
                // Filtern Sie die Items, um bereits ausgewählte Optionen auszuschließen
                List<Database> available = notAssignedDBs.stream()
                        .filter(db -> !selected.contains(db) || db.equals(currentSelection))
                        .collect(Collectors.toList());

                // Setzen Sie die Items in der ComboBox
                cb.setItems(FXCollections.observableArrayList(available));

                // Setzen Sie die Auswahl zurück, wenn die aktuelle Auswahl nicht mehr verfügbar ist
                if (currentSelection != null && !available.contains(currentSelection)) {
                    // Dropping the map entry as well keeps the map in step with what the row
                    // shows.
                    cb.getSelectionModel().clearSelection();
                    comboBoxSelections.remove(cb);
                }
            }
        } finally {
            // Reset in finally so an exception during the refresh cannot leave every later user
            // choice ignored.
            isUpdatingComboBoxes = false;
        }
    }
    /**
     * Builds one row of label, combo box and clear button, and creates the Tenant for the file
     * straight away, so the result holds a tenant even for rows left empty.
     */
    private void createTenantRow(GridPane gridPane, int rowIndex, File tenantFile) {
        // Erstellen Sie den Label für den Tenant-Dateinamen
        Label label = new Label(tenantFile.getName());
        label.setTooltip(new Tooltip(tenantFile.getPath()));
        label.setMinHeight(28);
        label.setAlignment(Pos.CENTER_LEFT);

        // Erstellen Sie die ComboBox für die Datenbankdateien
        ComboBox<Database> comboBox = new ComboBox<>();
        comboBox.setItems(FXCollections.observableArrayList(notAssignedDBs));
        comboBox.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(Database item, boolean empty) {
                super.updateItem(item, empty);
                // Entries are shown by their path, both in the drop-down list and in the collapsed
                // button cell.
                setText((empty || item == null) ? null : item.getPathProperty().toString());
            }
        });
        comboBox.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(Database item, boolean empty) {
                super.updateItem(item, empty);
                setText((empty || item == null) ? null : item.getPathProperty().toString());
            }
        });
        comboBox.getSelectionModel().clearSelection();

        allComboBoxes.add(comboBox);

        // The tenant takes its name from the file name and its path from the file.
        Tenant tenant = new Tenant();
        tenant.setName(tenantFile.getName());
        tenant.setPath(tenantFile.toPath());
        result.add(tenant);

        // Ereignisbehandlung
        comboBox.setOnAction(actionEvent -> {
            // Ignores actions raised while items are being replaced, so only the user's own picks
            // are recorded.
            if (isUpdatingComboBoxes) return;

            Database selected = comboBox.getValue();
            // The value can be null when the selection is cleared. The null then goes into the
            // map, and the tenant gets an empty database list.
            comboBoxSelections.put(comboBox, selected);
            // Setze die ausgewählte Datenbank in den Tenant
            tenant.setDatabases(selected != null ? List.of(selected) : List.of());
            // The item filter runs before the button state is recomputed, so a selection cleared
            // by the filter is already gone when the rows are checked.
            updateComboBoxItems();
            updateSelectionState();
        });

        // "Unassign"-Button
        Button clearButton = new Button(null, new FontIcon(Material2AL.CLEAR_ALL));
        // Clearing the combo's selection also fires its action handler before the tenant's list is
        // cleared here.
        clearButton.setOnAction(ae -> {
            comboBox.getSelectionModel().clearSelection();
            tenant.getDatabases().clear();
            updateSelectionState();
        });

        // Layout-Anpassung der ComboBox
        GridPane.setFillWidth(comboBox, true);
        GridPane.setHgrow(comboBox, Priority.ALWAYS);
        comboBox.setMaxWidth(Double.MAX_VALUE);

        // Fügen Sie die Elemente zum GridPane hinzu
        gridPane.add(label, 0, rowIndex);
        gridPane.add(comboBox, 1, rowIndex);
        gridPane.add(clearButton, 2, rowIndex);
    }

    private void updateSelectionState() {
        // True only when every row has a database; a single empty row keeps the confirm button
        // disabled.
        boolean allSelected = allComboBoxes.stream()
                .allMatch(cb -> cb.getValue() != null);
        isDBSelected.set(allSelected);
    }
}
