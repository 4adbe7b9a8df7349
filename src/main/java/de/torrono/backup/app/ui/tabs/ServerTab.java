/*
 * Tab that hosts the server connection manager and reacts to its own selection changes. When the
 * user leaves the tab with a fully filled connection form that is not yet stored, it offers to
 * save that connection, either as a new entry or over the one selected in the list. After saving
 * it writes the data store and refreshes the shared list. When the tab is selected again, it shows
 * a blank form if there are no stored servers and otherwise refreshes the list.
 */
package de.torrono.backup.app.ui.tabs;

import de.torrono.backup.app.server.EditServerPane;
import de.torrono.backup.app.server.ManageServerPane;
import de.torrono.backup.app.ui.Snackbar;
import de.torrono.backup.app.ui.UIUtils;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Server;
import de.torrono.backup.shared.utils.FB;
import de.torrono.backup.shared.utils.Utils;

import java.util.Objects;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2MZ;

public class ServerTab extends Tab {

    private final ManageServerPane manageServerPane;

    public ServerTab() {
        super("Firebird Verbindungen");
        this.setGraphic(new FontIcon(Material2MZ.STORAGE));
        manageServerPane = new ManageServerPane();
        setContent(manageServerPane);

        selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Leaving the tab: a missing or partly filled form is ignored, so no question is
            // asked.
            if (!newValue) {
                final EditServerPane editServerPane = ServerTab.this.manageServerPane.getEditServerPane();
                if (Objects.nonNull(editServerPane) && editServerPane.areAllFieldsFilled()) {
                    final Server newServer = editServerPane.createServerWithInput();
                    try {
                        // The prompt appears only if FB.canConnectToServiceDB accepts the input
                        // and Utils.doesServerExist finds no matching stored server.
                        if (FB.canConnectToServiceDB(newServer) && !Utils.doesServerExist(newServer)) {
                            Alert alert = UIUtils.createAlert(Alert.AlertType.INFORMATION, "Verbindung speichern?", "Sie haben vergessen Ihren Verbindung zu speichern!", "Soll der Verbindung gespeichert werden?", ButtonType.OK, ButtonType.CANCEL);
                            Optional<ButtonType> buttonType = alert.showAndWait();
                            if (buttonType.isPresent() && buttonType.get().equals(ButtonType.OK)) {
                                // With no list selection the form counts as a new server.
                                // Otherwise the form replaces the selected server and keeps its
                                // id.
                                if (ManageServerPane.getListView().getSelectionModel().getSelectedItem() == null) {
                                    DataProvider.addServer(newServer);
                                } else {
                                    int serverId = ManageServerPane.getListView().getSelectionModel().getSelectedItem().getId();
                                    Server editedServer = editServerPane.createServerWithInput();
                                    editedServer.setId(serverId);
                                    DataProvider.getData().getServers();
                                    // The server with that id is replaced where it stands in the list.
                                    DataProvider.getData().getServers().replaceAll(s -> s.getId() == serverId ? editedServer : s);
                                }
                                // Both branches reach this point, so the store is written before
                                // the 3000 ms snackbar and the list refresh.
                                DataProvider.saveToDataStore();
                                Snackbar.showMessage("Verbindung wurde erfolgreich gespeichert!", 3000, (Stage) manageServerPane.getScene().getWindow());
                                ManageServerPane.refreshListView();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from checking, prompting or saving lands here and empties
                        // the form, discarding the typed input.
                        editServerPane.clearTextFields();
                    }
                }
            } else {
                // Returning to the tab: with no stored servers, the blank form is shown so a first
                // connection can be entered.
                if (DataProvider.getData().getServers().isEmpty()) {
                    ManageServerPane.listView.getSelectionModel().selectFirst();
                    manageServerPane.setBlankServerPane();
                } else {
                    ManageServerPane.refreshListView();
                }
            }
        });
    }
}
