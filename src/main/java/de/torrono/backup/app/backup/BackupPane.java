/*
 * Builds the main window pane: a top bar with service status and service buttons, a center that
 * switches between the job list and a help WebView, and a bottom bar with a help hint and an
 * add-job button. A ScheduledService calls WinSW.getServiceState every three seconds on a
 * background thread. A listener on WinSW.winSWProperty() updates the status text, its colour and
 * the main button. handleWinSWActions picks install, start or stop from the current state. Every
 * dialog here uses getScene().getWindow() as its owner, so the pane must be in a scene before any
 * of them opens.
 */
package de.torrono.backup.app.backup;

import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.app.ui.UIUtils;
import de.torrono.backup.app.ui.stages.JobStage2;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.utils.StartupCrashLog;
import de.torrono.backup.shared.utils.Utils;
import de.torrono.backup.shared.utils.WinSW;

import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;
import org.kordamp.ikonli.material2.Material2MZ;

/**
 * Hauptpane der Anwendung.
 * Verfügt außerdem über eine Service Steuerung.
 */
public class BackupPane extends BorderPane {

    /**
     * Shows the shared job list from DataProvider and is the center content whenever help is
     * hidden.
     */
    private final JobListView backUpListView;
    private final Button button;
    private final Button uninstall;
    private final Text stateText;
    /**
     * Loads the bundled help page once in the constructor; requireNonNull fails construction if
     * that resource is missing from the classpath.
     */
    private final WebView webView = new WebView();

    /**
     * Result of the credentials dialog, passed unchanged to WinSW.installService.
     */
    private record Credentials(String username, String password) {}

    /**
     * Erstellt das Hauptpane
     */
    public BackupPane() {
        // Load WebView
        webView.getEngine().load(Objects.requireNonNull(getClass().getResource("/template/userhelp/backupTab.html")).toExternalForm());

        // Deferred with runLater because handleWinSWActions calls getScene().getWindow(), and
        // getScene() is still null while the constructor runs.
        if (Utils.AUTO_INSTALL) {
            Platform.runLater(this::handleWinSWActions);
        }

        // Starts in the not-existing look until the winSW property reports a change.
        stateText = new Text("Service existiert nicht");
        stateText.setStyle("-fx-fill: red;");

        button = new Button("Installieren");
        button.setGraphic(new FontIcon(Material2MZ.VERTICAL_ALIGN_BOTTOM));
        // One button whose meaning follows the service state: install, stop or restart, as decided
        // in handleWinSWActions.
        button.setOnAction(e -> handleWinSWActions());

        uninstall = new Button("Deinstallieren", new FontIcon(Material2AL.DELETE));
        // Stops and then uninstalls only on OK; Cancel or closing the alert does nothing.
        uninstall.setOnAction(e -> {
            Alert serviceAlert = UIUtils.createAlert(Alert.AlertType.INFORMATION, null, null, "Wollen Sie den Service " +
                    "deinstallieren?", ButtonType.OK, ButtonType.CANCEL);
            serviceAlert.initOwner(getScene().getWindow());
            serviceAlert.showAndWait().ifPresent(ex -> {
                if (ex == ButtonType.OK) {
                    WinSW.stopService();
                    WinSW.uninstallService();
                }
            });
        });

        backUpListView = new JobListView();

        // Binds the view to the shared list itself, so added or removed jobs appear without
        // further calls.
        backUpListView.setItems(DataProvider.getData().getJobs());

        // Paddings
        setPadding(Insets.EMPTY);

        // Nodes
        Text jobOverview = new Text("Job Übersicht");
        HBox box = new HBox(stateText, button, uninstall);
        box.setAlignment(Pos.CENTER_RIGHT);
        box.setSpacing(5);

        StackPane centerPane = new StackPane();
        StackPane.setAlignment(jobOverview, Pos.CENTER);
        StackPane.setAlignment(box, Pos.CENTER_RIGHT);
        centerPane.getChildren().addAll(jobOverview, box);
        centerPane.setPadding(UIConstants.PADDING_10_10_0_10);

        VBox topBox = new VBox();
        topBox.getChildren().addAll(centerPane, new Separator(Orientation.HORIZONTAL));
        setTop(topBox);

        VBox overview = new VBox();
        overview.getChildren().addAll(backUpListView);
        overview.setPadding(UIConstants.PADDING_0_10_0_10);

        VBox.setVgrow(backUpListView, Priority.ALWAYS);

        // With no jobs the help page is shown first; the listener below switches to the job list
        // once a job is added.
        if(DataProvider.getData().getJobs().stream().count() == 0) {
            setCenter(webView);
        } else {
            setCenter(overview);
        }

        // Bottom Panel
        Text helpText = new Text("Drücken Sie (F1) für die Programmhilfe oder (F2), um die Schnellhilfe ein- und " +
                "auszublenden.");

        Button addJobButton = new Button("Hinzufügen");
        addJobButton.setGraphic(new FontIcon(Material2AL.ADD));
        addJobButton.setOnAction(e -> {
            JobStage2 stage = new JobStage2();
            stage.showAndWait();
        });

        // Only additions are handled; change.next() is looped because one change can carry several
        // sub-changes.
        DataProvider.getData().getJobs().addListener((ListChangeListener<Job>) change -> {
            while (change.next()) {
                if(change.wasAdded() && !change.getAddedSubList().isEmpty()) {
                    hideHelp();
                    setCenter(overview);
                }
            }
        });

        // Each period creates a fresh Task, since a Task runs only once, and calls getServiceState
        // off the FX thread.
        ScheduledService<WinSW.State> serviceStatusChecker = new ScheduledService<>() {
            @Override
            protected Task<WinSW.State> createTask() {
                return new Task<>() {
                    @Override
                    protected WinSW.State call() {
                        return WinSW.getServiceState();
                    }
                };
            }
        };

        // Poll every 3 seconds
        serviceStatusChecker.setPeriod(Duration.seconds(3));
        // With the default zero delay the first poll runs at once and the next one three seconds
        // after it starts.
        serviceStatusChecker.start();

        // Add to scene

        StackPane bottomPane = new StackPane();
        StackPane.setAlignment(helpText, Pos.CENTER_LEFT);
        bottomPane.getChildren().add(helpText);

        HBox bottomPaneBox = new HBox();
        bottomPaneBox.getChildren().addAll(bottomPane, addJobButton);
        bottomPaneBox.setSpacing(10);
        bottomPaneBox.setPadding(UIConstants.PADDING_0_10_10_10);
        HBox.setHgrow(bottomPane, Priority.ALWAYS);

        VBox bottomBox = new VBox();
        bottomBox.getChildren().addAll(new Separator(Orientation.HORIZONTAL), bottomPaneBox);
        setBottom(bottomBox);

        // Maps each state to text, colour and button, e.g. Stopped gives red "Service gestoppt"
        // and the button "Neustarten". The listener fires only on later changes, not for the
        // current value.
        WinSW.winSWProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.equals(WinSW.State.Started)) {
                stateText.setText("Service gestartet");
                stateText.setStyle("-fx-fill: green;");
                button.setText("Stoppen");
                button.setGraphic(new FontIcon(Material2MZ.STOP));

            } else if (newValue.equals(WinSW.State.Stopped)) {
                stateText.setText("Service gestoppt");
                stateText.setStyle("-fx-fill: red;");
                button.setText("Neustarten");
                button.setGraphic(new FontIcon(Material2MZ.PLAY_ARROW));

            } else if (newValue.equals(WinSW.State.NonExistent)) {
                stateText.setText("Service existiert nicht");
                stateText.setStyle("-fx-fill: red;");
                button.setText("Installieren");
                button.setGraphic(new FontIcon(Material2MZ.VERTICAL_ALIGN_BOTTOM));

            } else {
                // For any other state only the text changes; the colour and the button keep their
                // last values.
                stateText.setText("Unbekannter Status");
            }
        });

        // Makes sure the WinSW tool is present and reads the state once, logging failures instead
        // of throwing from the constructor.
        updateState();

        // Compares the current center by identity: if it is the job list, help is shown;
        // otherwise, including the no-jobs start, the job list is shown.
        Utils.addToggleKeyHandler(this, KeyCode.F2, () -> {
            if(getCenter() == overview) {
                showHelp();
                setCenter(webView);
            } else {
                hideHelp();
                setCenter(overview);
            }
        });
    }

    /**
     * Behandelt die verschiedenen Funktionen
     */
    private void handleWinSWActions() {
        // Branches are checked in order, and getServiceState is queried again in each one.
        // Stopped, not LocalSystem and correctly installed offers a restart. Any other existing,
        // correctly installed service only offers a stop when Started, so Stopped under
        // LocalSystem does nothing. NonExistent or a faulty installation leads to the install
        // path.
        if(WinSW.getServiceState().equals(WinSW.State.Stopped) && !WinSW.isRunningAsLocalSystem() && WinSW.isServiceInstalledCorrectly()) {
            // Service was stopped, start it again
            Alert serviceAlert = UIUtils.createAlert(Alert.AlertType.INFORMATION, null, "Der Service ist gestoppt.", "Service" +
                    " wird neu gestartet.", ButtonType.OK);
            serviceAlert.initOwner(getScene().getWindow());
            serviceAlert.showAndWait().ifPresent(e -> {
                if(e == ButtonType.OK) {
                    WinSW.startService();
                }
            });
        } else if (!WinSW.getServiceState().equals(WinSW.State.NonExistent) && WinSW.isServiceInstalledCorrectly()) {
            // Service running, stop it
            if(WinSW.getServiceState().equals(WinSW.State.Started)) {
                Alert serviceAlert = UIUtils.createAlert(Alert.AlertType.INFORMATION, null, "Der Service läuft.", "Wollen Sie" +
                        " den Service stoppen?", ButtonType.OK, ButtonType.CANCEL);
                serviceAlert.initOwner(getScene().getWindow());
                serviceAlert.showAndWait().ifPresent(e -> {
                    if (e == ButtonType.OK) {
                        WinSW.stopService();
                    }
                });
            }
        } else {
            // Service not installed, install it
            if (!Utils.isElevated()) {
                // Program is not running as admin
                String message = "Für die Installation des Service werden Administratorrechte benötigt. Möchten Sie die Anwendung jetzt als Administrator neu starten, um den Service zu installieren?";

                // Warns that an open job window loses its unsaved changes when the application
                // restarts.
                if(JobStage2.isOpen.get()) {
                    message = message + "\n\nAchtung: Es sind ungespeicherte Änderungen im Job-Fenster geöffnet. Durch den Neustart gehen diese verloren.";
                }

                // Ask whether to restart as admin
                Alert elevationAlert = UIUtils.createAlert(Alert.AlertType.INFORMATION, null, "Fehlende Adminrechte.", message, ButtonType.YES, ButtonType.NO);
                elevationAlert.initOwner(getScene().getWindow());

                // Keep the dialog from shrinking below its preferred width
                DialogPane pane = elevationAlert.getDialogPane();
                // Makes the minimum width follow the preferred width of 500, so long German text
                // is not cut off.
                pane.setMinWidth(Region.USE_PREF_SIZE);
                pane.setPrefWidth(500);

                elevationAlert.initOwner(getScene().getWindow());
                Optional<ButtonType> choice = elevationAlert.showAndWait();
                // Closing the dialog without choosing a button yields an empty Optional, which
                // counts as No.
                if(choice.orElse(ButtonType.NO) == ButtonType.NO) {
                    // No, return out of method
                    return;
                }
                // Runs only after an explicit Yes.
                Utils.restartAsAdmin();
            } else {
                Alert serviceAlert = UIUtils.createAlert(Alert.AlertType.INFORMATION, null, "Der Service ist noch nicht " +
                        "installiert.", "Service wird nun installiert.", ButtonType.OK);
                serviceAlert.initOwner(getScene().getWindow());
                serviceAlert.showAndWait().ifPresent(e -> {
                    // Only proceed to install the service if the user clicks the "OK" button
                    if(e == ButtonType.OK) {
                        // An empty result means the dialog was cancelled and leads to the
                        // "Abgebrochen" alert below.
                        Optional<Credentials> credentials = showUserCredentialsDialog();
                        credentials.ifPresentOrElse(creds -> {
                            try {
                                // Removes any existing or faulty service first, so that installing
                                // does not collide with an old registration.
                                WinSW.uninstallService(); // Ensure that the service is deleted, if exists
                                WinSW.installService(creds.username(), creds.password());
                                WinSW.startService();
                                // Reached only if uninstall, install and start all returned
                                // without an exception. Otherwise the catch reports the failure
                                // and removes the service.
                                showAlert("Erfolg", "Der Dienst wurde erfolgreich installiert.", Alert.AlertType.INFORMATION);
                            } catch (Exception ex) {
                                // If it fails, tell the user and delete service
                                showAlert("Fehler", "Der Dienst konnte nicht installiert werden."
                                        + (ex.getMessage() != null ? "\n" + ex.getMessage() : ""), Alert.AlertType.ERROR);
                                // Cleans up a service that was partly set up, e.g. one that
                                // installed but then failed to start.
                                WinSW.uninstallService();
                            }
                        }, () -> showAlert("Abgebrochen", "Die Dienstinstallation wurde abgebrochen.", Alert.AlertType.INFORMATION));
                    }
                });
            }
        }
    }

    /**
     * Aktualisiert den WinSW State
     */
    private void updateState() {
        // If installing WinSW throws, the error is logged and the state query is skipped.
        if(!WinSW.isWinSWInstalled()) {
            try {
                WinSW.installWinSW();
            } catch (Exception ex) {
                StartupCrashLog.log("WinSW.installWinSW", ex);
                return;
            }
        }
        try {
            // The returned state is not used here; a RuntimeException is only logged.
            WinSW.getServiceState();
        } catch (RuntimeException ex) {
            StartupCrashLog.log("WinSW.getServiceState", ex);
        }
    }

    /**
     * Erstellt und zeigt ein Alert mit den übergebenen Informationen
     * @param title Titel des Alerts
     * @param message Der Content-Text
     * @param type Der Typ des Alerts
     */
    private void showAlert(String title, String message, Alert.AlertType type) {
        // Unlike UIUtils.createAlert, this builds the alert directly and sets only title and
        // content text, with no header.
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setContentText(message);
        alert.initOwner(getScene().getWindow());
        alert.showAndWait();
    }

    /**
     * Erstellt ein Dialog mit Aufforderung zur eingabe der Anmeldedaten
     * @return Anmeldedaten oder leer
     */
    private Optional<Credentials> showUserCredentialsDialog() {
        Dialog<Credentials> dialog = new Dialog<>();
        dialog.setTitle("Dienstbenutzer angeben");
        // A text block keeps the line breaks; the doubled backslashes in the Java source show as
        // .\ and DOMÄNE\ on screen.
        dialog.setHeaderText("""
                Bitte geben Sie Ihr Windows-Benutzerkonto und Passwort für den Dienst an.
                
                • Lokales Konto auf diesem Rechner: .\\Benutzername   (z. B. .\\backupuser)
                • Domänenkonto in Ihrem Firmen-Netzwerk: DOMÄNE\\Benutzername
                
                Hinweis: “.\\” steht immer für das lokale Benutzerkonto dieses PCs.""");

        // Buttons
        ButtonType okButton = new ButtonType("Installieren", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(okButton, ButtonType.CANCEL);

        dialog.initOwner(getScene().getWindow());

        // Layout
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        // Input fields
        Label userLabel = new Label("Benutzer:");
        TextField username = new TextField();
        username.setPromptText(".\\backupuser oder FIRMA\\meinname");
        username.setTooltip(new Tooltip(
                "Geben Sie hier Ihr Windows-Konto für den Dienst ein:\n" +
                        "- Lokales Konto: .\\Benutzername\n" +
                        "- Domänenkonto: DOMÄNE\\Benutzername"
        ));

        Label passLabel = new Label("Passwort:");
        PasswordField password = new PasswordField();
        password.setPromptText("Passwort");

        grid.add(userLabel, 0, 0);
        grid.add(username, 1, 0);
        grid.add(passLabel, 0, 1);
        grid.add(password, 1, 1);

        dialog.getDialogPane().setContent(grid);

        // Deferred so the focus request runs after showAndWait has shown the dialog, not while it
        // is still being built.
        Platform.runLater(username::requestFocus);

        // Convert result
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {
                return new Credentials(username.getText(), password.getText());
            }
            return null;
        });

        return dialog.showAndWait();
    }

    /**
     * Blendet die Hilfe aus
     */
    public void hideHelp() {
        // Setting managed to false also removes the WebView from layout, so it takes no space
        // while hidden.
        webView.setVisible(false);
        webView.setManaged(false);
    }

    /**
     * Blendet die Hilfe ein
     */
    public void showHelp() {
        // Restores both visibility and layout participation, reversing hideHelp.
        webView.setVisible(true);
        webView.setManaged(true);
    }
}
