/*
 * Shows the current tenant's databases in a list, with a header row and a connection check button
 * below. The user can add a Firebird file, pick a database, open its connection settings or test
 * the connection. Setting a non-null tenant rebuilds the list; clicking a cell stores that row in
 * the database field and enables the two action buttons, which both act on the stored row. A
 * server id of 0 marks a database with no server assigned, and such rows are tinted in the list.
 */
package de.torrono.backup.app.job.clientFields;

import de.torrono.backup.app.server.EditServerPane;
import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.app.ui.UIUtils;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Server;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.backup.shared.utils.FB;

import java.io.File;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Background;
import javafx.scene.layout.Border;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

public class DBField extends VBox {

    private final Text dbText;
    private final Button editButton;
    private final Button checkConnButton;
    private final StackPane dbTextPane;
    private final HBox dbBox;
    private final ListView<Database> dbCheckView = new ListView<>();
    /**
     * Row chosen by the last primary click; the edit and check buttons read it, and they stay
     * disabled until a click sets it.
     */
    Database database;
    private boolean editMode;
    private final ObjectProperty<Product> productProperty = new SimpleObjectProperty<>();
    private final ObjectProperty<Tenant> tenantProperty = new SimpleObjectProperty<>();
    /**
     * Replaced in the constructor by the caller's job property, so it is shared with the owning
     * pane.
     */
    private ObjectProperty<Job> jobProperty = new SimpleObjectProperty<>();

    public DBField(boolean editMode, ObjectProperty<Job> jopProperty) {
        this.editMode = editMode;
        this.jobProperty = jopProperty;
        // A null tenant leaves the previous list in place; any other tenant triggers a full
        // rebuild.
        this.tenantProperty.addListener((observable, oldValue, newValue) -> {
            if (Objects.nonNull(newValue)) {
                buildDatabases();
            }
        });

        dbText = new Text("Datenbanken");
        editButton = new Button("Verbindung festlegen");
        // Disabled until a list cell is clicked, so database is set by the time the handler runs.
        editButton.setDisable(true);
        editButton.setOnAction(e -> {
            // Passes the selected row's name, path and server id to a new DBSettingsPane; its save
            // callback refreshes the list on the FX thread so the row's text and tint follow a new
            // server assignment.
            DBSettingsPane dbSettingsPane = new DBSettingsPane(getProduct(), getTenant(), database.getNameProperty(), jobProperty);
            dbSettingsPane.getDbPathField().setText(database.getPathProperty().toString());
            dbSettingsPane.getDbPathToolTip().setText(database.getPathProperty().toString());
            dbSettingsPane.loadServerData(database.getServerIdProperty());
            dbSettingsPane.setOnSave(() -> {
                Platform.runLater(dbCheckView::refresh);
            });
        });

        dbTextPane = new StackPane(dbText);
        Button addDatabaseButton = new Button(null, new FontIcon(Material2AL.ADD));
        addDatabaseButton.getStyleClass().addAll("button-icon", "flat");
        addDatabaseButton.setTooltip(new Tooltip("Datenbank manuell hinzufügen"));
        // Only an existing chosen file is added: it is marked for backup, named after its file
        // name and given server id 0, so it shows tinted as unassigned until a server is set.
        // Example: choosing a file main.fdb adds a row named main.fdb.
        addDatabaseButton.setOnAction(event -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Firebird Datenbank (*.fdb, *.gdb)", "*.gdb", "*.fdb"));
            File file = fileChooser.showOpenDialog(getScene().getWindow());
            if (Objects.nonNull(file) && file.exists()) {
                Database database = new Database();
                database.setPathProperty(file.toPath());
                database.setBackupProperty(true);
                database.setNameProperty(file.toPath().getFileName().toString());
                database.setServerIdProperty(0);
                // The entry goes into the tenant's own list and the view is rebuilt from it, so a
                // tenant must be set before this button is used.
                getTenant().getDatabases().add(database);
                buildDatabases();
            }
        });
        HBox leftBox = new HBox(dbTextPane, addDatabaseButton);
        leftBox.setSpacing(5);
        StackPane.setAlignment(dbText, Pos.CENTER_LEFT);

        dbBox = new HBox(leftBox, editButton);
        HBox.setHgrow(leftBox, Priority.ALWAYS);
        dbBox.setPadding(UIConstants.PADDING_10_10_0_10);

        checkConnButton = new Button("Verbindung prüfen", new FontIcon(Material2AL.HELP));
        checkConnButton.setDisable(true);
        // Binding the preferred width to the header row makes the button span the field's width.
        checkConnButton.prefWidthProperty().bind(dbBox.widthProperty());
        checkConnButton.setOnAction(e -> {
            // Finds the server whose id equals the selected row's server id; with no match the
            // click has no effect.
            Server server = DataProvider.getData().getServers().stream()
                    .filter(s -> s.getId() == database.getServerIdProperty())
                    .findFirst()
                    .orElse(null);

            if (server != null) {
                try {
                    // A false result without an exception leaves the button unchanged; only a
                    // thrown exception leads to the red fade and the error dialog.
                    if (FB.canConnectToDB(server, database)) {
                        // Verbindung erfolgreich → grün
                        EditServerPane.fadeoutBackground(checkConnButton, Duration.millis(5000), Color.GREEN);
                    }
                } catch (Exception ex) {
                    // Verbindung fehlgeschlagen → rot
                    EditServerPane.fadeoutBackground(checkConnButton, Duration.millis(5000), Color.RED);
                    Alert alert = UIUtils.createAlert(
                            Alert.AlertType.ERROR,
                            "Zeitüberschreitung bei Verbindungsversuch",
                            "Es konnte keine Verbindung zum Server hergestellt werden. Stellen Sie sicher, dass eine Firebird-Installation von Fernwerk auf dem Server vorhanden ist.",
                            EditServerPane.getErrorMessage(ex),
                            ButtonType.OK
                    );
                    // Owning the alert by this window keeps the dialog above it; showAndWait
                    // blocks until it is dismissed.
                    alert.initOwner(getScene().getWindow());
                    alert.showAndWait().ifPresent(r -> alert.close());
                }
            }
        });

        this.getChildren().addAll(dbBox, dbCheckView, checkConnButton);
        this.setSpacing(5);
        this.setBorder(Border.stroke(Color.LIGHTGRAY));
    }

    /**
     * Requires a non-null tenant. Before refilling, both action buttons are disabled and the check
     * button's colour is cleared, since the previously clicked row may no longer be in the list.
     */
    public void buildDatabases() {
        dbCheckView.getItems().clear();
        editButton.setDisable(true);
        checkConnButton.setStyle(null);
        checkConnButton.setDisable(true);

        for (Database db : getTenant().getDatabases()) {
            dbCheckView.getItems().add(db);
        }

        // The cell factory is set again on every rebuild; each new cell reads the backup flag
        // through the given callback, or gets null for an empty cell.
        dbCheckView.setCellFactory(listView -> {
            DBListCell cell = new DBListCell(item -> Objects.nonNull(item) ? item.backupProperty() : null) {
                @Override
                public void updateItem(Database db, boolean empty) {
                    super.updateItem(db, empty);
                    if (!empty && db != null) {
                        setText(db.getNameProperty());
                        boolean selected = isSelected();
                        // Server id 0 means no server is assigned to this database.
                        boolean unconfigured = db.getServerIdProperty() == 0;

                        // Selection takes precedence over the unconfigured colour. Both are read
                        // when the cell is updated or its selection changes.
                        if (selected) {
                            setStyle("-fx-background-color: lightgrey;");
                        } else if (unconfigured) {
                            setStyle("-fx-background-color: rgba(255,100,100,0.3);");
                        } else {
                            // Standardstil für Cell
                            setStyle("");
                            // Cells are reused for different rows, so both the inline style and
                            // the background are reset to drop a previous row's tint.
                            setBackground(Background.EMPTY);
                        }

                        setTooltip(new Tooltip(db.getPathProperty().toString()));
                    } else {
                        // Empty cells drop the text, graphic and styling left from an earlier row.
                        setText(null);
                        setGraphic(null);
                        setStyle("");
                        setBackground(Background.EMPTY);
                    }
                }

                @Override
                public void updateSelected(boolean selected) {
                    super.updateSelected(selected);
                    // Re-running updateItem on a selection change refreshes the background tint at
                    // once.
                    updateItem(getItem(), isEmpty());
                }
            };

            cell.setOnMouseClicked(e -> {
                // Only primary clicks on filled cells select a row for the buttons; the colour
                // left from an earlier connection test is cleared.
                if (e.getButton() == MouseButton.PRIMARY && !cell.isEmpty()) {
                    editButton.setDisable(false);
                    checkConnButton.setDisable(false);
                    database = cell.getItem();
                    checkConnButton.setStyle(null);
                }
            });

            return cell;
        });
    }

    public void refresh() {
        // Can be called from any thread: off the FX thread it reposts itself and returns, so
        // buildDatabases always runs on the FX thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::refresh);
            return;
        }
        buildDatabases();
    }

    // Getter & Setter
    public ObjectProperty<Tenant> tenantProperty() {
        return tenantProperty;
    }

    public Tenant getTenant() {
        return tenantProperty.get();
    }

    public void setTenant(Tenant tenant) {
        tenantProperty.set(tenant);
    }

    public Product getProduct() {
        return this.productProperty.get();
    }

    public void setProduct(Product product) {
        productProperty.set(product);
    }

}
