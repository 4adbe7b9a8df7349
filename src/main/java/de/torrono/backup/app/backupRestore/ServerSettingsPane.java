/*
 * Collects the connection data for one server in its own window and hands back a Server for the
 * database path given to the constructor. Picking a saved entry in the combo box fills the fields
 * from the stored servers, and the Ok button stays disabled until host, port, username and
 * password hold text. Ok builds the Server, encrypts the password and checks the connection
 * through FB.canConnectToDB. If the check box is ticked, it adds and persists the server before
 * closing the window. showAndWait blocks until the window closes and returns that Server, or null
 * after Cancel or a failed attempt.
 */
package de.torrono.backup.app.backupRestore;

import de.torrono.backup.app.ImageProvider;
import de.torrono.backup.app.job.clientFields.HostBoxCellFactory;
import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.app.ui.UIUtils;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.Server;
import de.torrono.backup.shared.utils.FB;
import de.torrono.backup.shared.utils.Utils;
import de.torrono.core.crypt.GDICryptUtils;

import java.nio.file.Path;
import java.util.Objects;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class ServerSettingsPane extends BorderPane {

    private final Text hostBoxText = new Text("Gespeicherte Verbindungen");
    private final ComboBox<String> hostBox = new ComboBox<>();

    private final Text dbPathText = new Text("Datenbank");
    private final TextField dbPathField = new TextField();

    private final Text nameText = new Text("Bezeichnung (Optional)");
    private final TextField nameField = new TextField();

    private final Text serverText = new Text("Server");
    private final TextField hostField = new TextField();

    private final Text portText = new Text("Port");
    private final TextField portField = new TextField();

    private final Text usernameText = new Text("Benutzername");
    private final TextField usernameField = new TextField();

    private final Text dbPasswordText = new Text("Passwort");
    private final PasswordField passwordField = new PasswordField();

    private final GridPane dbGridPane = new GridPane();

    private final Button okButton = new Button("Ok");

    private final Button cancelButton = new Button("Abbrechen");

    private final CheckBox saveBox = new CheckBox("Verbindung speichern?");

    private final HBox buttonBox = new HBox();

    private final VBox settingsBox = new VBox();

    /**
     * The scene is built in a field initializer with this pane as root, so it exists before the
     * constructor body runs and setupStage can attach it.
     */
    private final Scene scene = new Scene(this, 500, 350);

    private final Stage stage = new Stage();

    /**
     * Holds the outcome that showAndWait returns; the Ok handler sets it, and the port error, the
     * connection error and Cancel reset it to null.
     */
    private Server result;

    public ServerSettingsPane(final String database) {
        this.setupLayout();
        this.setupStage();
        // The database path is only shown here; setupLayout disables this field.
        dbPathField.setText(database);
        okButton.setOnAction(event -> {
            result = new Server();
            result.setHost(hostField.getText());
            // Only non-emptiness of the port is checked beforehand; the trimmed text is parsed as
            // a decimal int here, and a text that is no number gets the same alert as a failed
            // connection.
            try {
                result.setPort(Integer.parseInt(portField.getText().trim()));
            } catch (final NumberFormatException e) {
                result = null;
                final Alert alert = UIUtils.createAlert(Alert.AlertType.ERROR, "Verbindung fehlgeschlagen", null, "Es konnte keine Verbindung zur Datenbank hergestellt werden. \nBitte überprüfen Sie Ihre Eingabe");
                alert.initOwner(this.getScene().getWindow());
                alert.showAndWait();
                return;
            }
            result.setUsername(usernameField.getText());

            try {
                // The password is stored encrypted in the Server; an encryption failure is
                // rethrown unchecked and leaves the handler without an alert.
                result.setPassword(GDICryptUtils.encrypt(passwordField.getText()));
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }

            result.setName(nameField.getText());

            // A Database carrying only the path is built here just to test the connection.
            final Database db = new Database();
            db.setPathProperty(Path.of(database));
            try {
                // The window closes only when the check returns true; an exception from the check
                // shows the alert and clears result.
                if (FB.canConnectToDB(result, db)) {
                    // Saving needs the check box and that Utils.doesServerExist reports no match,
                    // so an existing entry is not added a second time; saveToDataStore then
                    // persists the list.
                    if (saveBox.isSelected() && !Utils.doesServerExist(result)) {
                        DataProvider.addServer(result);
                        DataProvider.saveToDataStore();
                    }
                    stage.close();
                }
            } catch (final Exception e) {
                final Alert alert = UIUtils.createAlert(Alert.AlertType.ERROR, "Verbindung fehlgeschlagen", null, "Es konnte keine Verbindung zur Datenbank hergestellt werden. \nBitte überprüfen Sie Ihre Eingabe");
                result = null;
                alert.initOwner(this.getScene().getWindow());
                alert.showAndWait();
            }
        });

        // Disabled at start because all four required fields are empty; the listeners below switch
        // it through checkFields. The name field is not watched, since it is optional.
        okButton.setDisable(true);

        hostField.textProperty().addListener((obs, oldVal, newVal) -> checkFields());
        portField.textProperty().addListener((obs, oldVal, newVal) -> checkFields());
        usernameField.textProperty().addListener((obs, oldVal, newVal) -> checkFields());
        passwordField.textProperty().addListener((obs, oldVal, newVal) -> checkFields());

        cancelButton.setOnAction(event -> {
            result = null;
            stage.close();
        });

        hostBox.setCellFactory(HostBoxCellFactory.createCellFactory());
        hostBox.setButtonCell(HostBoxCellFactory.createButtonCell());
        // Index 0 is a placeholder for a new connection; saved servers follow by display name, in
        // the order DataProvider returns them.
        hostBox.getItems().add("Neue Verbindung erstellen");
        for (final Server s : DataProvider.getData().getServers()) {
            hostBox.getItems().add(s.getDisplayName());
        }

        hostBox.getSelectionModel().selectedItemProperty().addListener((o, oldHost, newHost) -> {
            // Choosing the placeholder empties every editable field, which through the text
            // listeners disables Ok again; the database path stays.
            if (hostBox.getSelectionModel().isSelected(0)) {
                passwordField.setText("");
                usernameField.setText("");
                portField.setText("");
                hostField.setText("");
                nameField.setText("");
            }

            // newHost is null when the selection is cleared, and nothing is filled then.
            if (Objects.isNull(newHost)) {
                return;
            }

            // Servers are found by display name, so with two servers of the same display name the
            // first one wins; no match leaves the fields as they are. A decryption failure is
            // rethrown unchecked.
            final var server = DataProvider.getData().getServers().stream().filter(s -> newHost.equals(s.getDisplayName())).findFirst().orElse(null);
            if (Objects.nonNull(server)) {
                hostField.setText(server.getHost());
                portField.setText(String.valueOf(server.getPort()));
                usernameField.setText(server.getUsername());
                nameField.setText(server.getName());
                try {
                    passwordField.setText(GDICryptUtils.decrypt(server.getPassword()));
                } catch (final Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private void setupLayout() {
        dbPathField.setDisable(true);
        dbGridPane.addRow(0, hostBoxText, hostBox);
        dbGridPane.addRow(1, dbPathText, dbPathField);
        dbGridPane.addRow(2, nameText, nameField);
        dbGridPane.addRow(3, serverText, hostField);
        dbGridPane.addRow(4, portText, portField);
        dbGridPane.addRow(5, usernameText, usernameField);
        dbGridPane.addRow(6, dbPasswordText, passwordField);
        dbGridPane.setAlignment(Pos.CENTER);
        dbGridPane.setHgap(20);
        dbGridPane.setVgap(10);
        dbGridPane.setPadding(UIConstants.PADDING_10);
        GridPane.setHgrow(hostBox, Priority.ALWAYS);

        // The combo box takes the width of the path field so both columns line up.
        hostBox.prefWidthProperty().bind(dbPathField.widthProperty());
        buttonBox.getChildren().addAll(okButton, cancelButton, saveBox);
        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.setSpacing(10);
        settingsBox.getChildren().addAll(dbGridPane, buttonBox);
        settingsBox.setSpacing(20);
        this.setCenter(settingsBox);
    }

    private void setupStage() {
        stage.setScene(scene);
        stage.getIcons().setAll(ImageProvider.LOGO);
        stage.setTitle("Verbindungsinformationen");
        stage.setFullScreen(false);
        stage.setResizable(true);
        stage.setMinWidth(500);
        stage.setMinHeight(395);
    }

    /**
     * Blocks until the window closes, then returns the Server built by Ok, or null after Cancel or
     * a port or connection error.
     */
    public Server showAndWait() {
        stage.showAndWait();
        return result;
    }

    private void checkFields() {
        // Only emptiness is tested: text made only of spaces counts as filled, and the port format
        // is checked later when Ok parses it.
        final boolean allFieldsFilled = !hostField.getText().isEmpty()
                && !portField.getText().isEmpty()
                && !usernameField.getText().isEmpty()
                && !passwordField.getText().isEmpty();

        okButton.setDisable(!allFieldsFilled);
    }
}
