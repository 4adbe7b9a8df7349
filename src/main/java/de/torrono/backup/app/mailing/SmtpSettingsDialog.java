/*
 * Shows a modal dialog for creating or editing one SMTP server entry, working on a copy of the
 * given settings whose fields are bound two-way to the form controls. Saving either writes the
 * copy to the DataProvider at once or, in OAuth mode, first runs a browser-based
 * authorization-code login on a background thread behind a blocking wait window. The test-mail
 * button runs a Task on its own thread and copies the task state into a property that keeps the
 * button disabled while a test runs. The OAuth checkbox swaps the grid between a password layout
 * and a token layout and keeps a plain boolean flag in step with it.
 */
package de.torrono.backup.app.mailing;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import de.torrono.backup.app.mailing.oAuth2.AccessToken;
import de.torrono.backup.app.mailing.oAuth2.AuthorizationServer;
import de.torrono.backup.app.mailing.oAuth2.MissingRefreshTokenException;
import de.torrono.backup.app.mailing.oAuth2.OAuth2Utils;
import de.torrono.backup.app.ui.ExceptionDialog;
import de.torrono.backup.app.ui.Snackbar;
import de.torrono.backup.app.ui.TaskUtils;
import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.app.ui.UIUtils;
import de.torrono.backup.app.ui.stages.ApplicationStage;
import de.torrono.backup.app.ui.stages.PrimaryStage;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.SmtpSettings;
import de.torrono.backup.shared.utils.CryptException;
import de.torrono.backup.shared.utils.Mail;
import de.torrono.core.crypt.GDICryptUtils;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

/**
 * Modal stage that edits a clone of the passed settings, so the caller's object stays the baseline
 * that later edits are compared against.
 */
public class SmtpSettingsDialog extends ApplicationStage {

    /**
     * Shared preferred width for the host field, host combo box, port spinner and TLS combo box,
     * so they line up in the grid.
     */
    private static final double WIDTH = 280.0;
    /**
     * ADD when constructed without settings, otherwise EDIT; drives the title, the save button
     * text, test-button disabling and whether saving first removes the old entry by id.
     */
    private final ObjectProperty<Mode> modeProperty;
    private final BorderPane borderPane;

    private final GridPane gridPane;

    private final Label hostLabel = new Label("Server");
    private final Label portLabel = new Label("Port");
    private final Label tlsModeLabel = new Label("TLS");
    private final Label usernameLabel = new Label("Benutzername");
    private final Label passwordLabel = new Label("Passwort");

    private final TextField hostField;
    private final Spinner<Number> portField;
    private final ComboBox<SmtpSettings.TLS> tlsModeField;
    private final TextField usernameField;
    private final PasswordField passwordField;

    private final Button saveButton;
    private final Button testMailButton;
    private final Button cancelButton;

    private final CheckBox oAuth2CheckBox = new CheckBox("OAuth2");

    private final FontIcon mailIcon;

    /**
     * Editable host chooser used only in the OAuth layout; its editor text and hostField are both
     * bound to the same host property, so typing in either updates the settings.
     */
    private final ComboBox<String> hostComboBox;

    /**
     * True when the settings are invalid, a test task is running, or OAuth is selected while
     * adding a new entry.
     */
    private final BooleanBinding testMailButtonDisabled;

    private final VBox buttonBox = new VBox();

    private final Button azureAdButton = new Button("Anmelden mit Microsoft 365");

    /**
     * Working copy edited by the form; its change listener moves all field bindings from the old
     * value to the new one.
     */
    private final ObjectProperty<SmtpSettings> smtpSettingsProperty = new SimpleObjectProperty<SmtpSettings>();

    private final ObjectProperty<SmtpSettings> resultProperty = new SimpleObjectProperty<>();

    /**
     * Mirrors the state of the most recent test-mail task; starts as READY so the button begins
     * enabled when the settings are valid.
     */
    private final ObjectProperty<Worker.State> taskStateProperty = new SimpleObjectProperty<>(Worker.State.READY);

    /**
     * Kept equal to the OAuth checkbox by its listener and read by the save and test handlers to
     * choose the path.
     */
    private boolean isOAuthMode;

    /**
     * Holds a code only between receiving it from the local server and exchanging it for tokens;
     * it is set to null before and after.
     */
    private String authorizationCode;

    /**
     * Set by the Microsoft 365 button so the next save skips the shortcut that closes without
     * saving when nothing changed; cleared once a save passes that check.
     */
    private boolean forceReauth;

    public ReadOnlyObjectProperty<SmtpSettings> resultProperty() {
        return resultProperty;
    }

    public SmtpSettings getResult() {
        return resultProperty.get();
    }

    /**
     * Opens the dialog in ADD mode with a fresh, empty settings object.
     */
    public SmtpSettingsDialog() {
        this(null);
    }

    public SmtpSettingsDialog(SmtpSettings smtpSettings) {
        initModality(Modality.APPLICATION_MODAL);
        borderPane = new BorderPane();

        gridPane = new GridPane(10, 10);

        hostField = new TextField();
        hostField.setPrefWidth(WIDTH);

        // Range 0 to 65535 with start value 0; the value is replaced as soon as the settings are
        // bound further down.
        portField = new Spinner<>(0, 65535, 0);
        portField.setEditable(true);
        portField.setPrefWidth(WIDTH);
        portField.getStyleClass().add("arrows-on-right-horizontal");

        tlsModeField = new ComboBox<>();
        tlsModeField.setPrefWidth(WIDTH);
        tlsModeField.getItems().setAll(SmtpSettings.TLS.values());

        usernameField = new TextField();

        passwordField = new PasswordField();

        saveButton = new Button();

        hostComboBox = new ComboBox<>();
        hostComboBox.setPrefWidth(WIDTH);
        hostComboBox.getItems().addAll(
                "smtp.office365.com",
                "smtp.outlook.com",
                "smtp.gmail.com"
        );
        hostComboBox.setEditable(true);
        // The Graph API host is offered in the list only when editing an entry whose provider is
        // already the Graph API; otherwise it gets in only through the Microsoft 365 button
        // writing it into the editor.
        if (isNull(smtpSettings)) {
            modeProperty = new SimpleObjectProperty<>(Mode.ADD);
        } else {
            modeProperty = new SimpleObjectProperty<>(Mode.EDIT);
            String provider = smtpSettings.getProvider();
            if (nonNull(provider) && provider.equals("microsoft_graphApi")) {
                hostComboBox.getItems().add("graph.microsoft.com");
            }
        }

        // Save stays disabled until the working copy reports itself valid.
        saveButton.disableProperty().bind(BooleanExpression.booleanExpression(smtpSettingsProperty.flatMap(SmtpSettings::validProperty)).not());
        saveButton.setOnAction(e -> {
            // Created before the branch so the finally block of the background save can always
            // close it, even though it is only shown in OAuth mode.
            Stage dialogStage = new Stage();
            // Wenn sich im Editmodus nichts an den Einstellungen geändert hat, sollen die
            // Einstellungen verworfen und der Dialog geschlossen werden.
            if (modeProperty.get().equals(Mode.EDIT) && isOAuthMode && !forceReauth) {
                // Only username, host, port and TLS are compared, so a new token login happens
                // only when one of those changed or a re-login was forced.
                if (!areSettingsChanged(smtpSettings, smtpSettingsProperty.get())) {
                    close();
                    return;
                }
            }
            forceReauth = false;
                // Holt die Tokens, speichert und schließt danach den Wartedialog.
                Runnable saveChanges = () -> {
                    try {
                        // Autorisierungscode zurucksetzen
                        authorizationCode = null;
                        // A false result (no code, or wrong account) returns early; the wait
                        // window still closes through the finally block, while the settings dialog
                        // stays open for another try.
                        if (!requestTokens()) {
                            return;
                        }
                        saveSmtpSettings();
                        Snackbar.showMessage("Mail-Server erfolgreich gespeichert", 3000, PrimaryStage.instance);
                        Platform.runLater(this::close);
                    } finally {
                        Platform.runLater(dialogStage::close);
                    }
                };

                // Wenn OAuth aktiviert ist, wird der Dialog geöffnet und solange offengelassen, bis der Autorisierungscode empfangen wird.
                if (isOAuthMode) {
                    dialogStage.initModality(Modality.APPLICATION_MODAL);
                    // Consuming the close request leaves the cancel button and the finally block
                    // of the save task as the only ways to close the wait window.
                    dialogStage.setOnCloseRequest(evt -> {
                        evt.consume(); // Verhindern, dass der Dialog geschlossen wird
                    });

                    VBox vbox = new VBox();
                    vbox.setAlignment(Pos.CENTER);
                    Button cancelButton = new Button("Vorgang abbrechen");
                    // Stops the local authorization server and closes the wait window.
                    cancelButton.setOnAction(event -> {
                        AuthorizationServer.stopServer();
                        dialogStage.close();
                    });
                    ProgressIndicator indicator = new ProgressIndicator();
                    indicator.setMinSize(80, 80); // Größe des Spinners anpassen
                    indicator.setStyle("-fx-progress-color: #f86c20;");
                    Text text = new Text("Das Programm wartet auf den Autorisierungscode");
                    vbox.getChildren().setAll(text, indicator, cancelButton);
                    vbox.setSpacing(10);

                    Scene scene = new Scene(vbox, 400, 300);
                    dialogStage.setScene(scene);
                    dialogStage.setTitle("Warten auf Autorisierungscode");
                    dialogStage.show();

                    // A plain thread keeps the FX thread free to show the wait window and to run
                    // the runLater calls that requestTokens waits on.
                    new Thread(saveChanges).start();
                } else {
                    // Wenn OAuth deaktiviert ist, werden die Einstellungen direkt gespeichert.
                    saveSmtpSettings();
                    Platform.runLater(this::close);
                }
                AuthorizationServer.stopServer();
        });

        mailIcon = new FontIcon(Material2AL.EMAIL);

        // Combines the three conditions with or; any one of them disables the test button.
        testMailButtonDisabled = Bindings.or(
                BooleanExpression.booleanExpression(smtpSettingsProperty.flatMap(SmtpSettings::validProperty))
                        .not()
                        .or(BooleanExpression.booleanExpression(taskStateProperty.map(Worker.State.RUNNING::equals))),
                BooleanExpression.booleanExpression(oAuth2CheckBox.selectedProperty().and(modeProperty.isEqualTo(Mode.ADD)))
        );

        testMailButton = new Button("Test-E-Mail versenden", mailIcon);
        testMailButton.getStyleClass().add("accent");
        testMailButton.disableProperty().bind(testMailButtonDisabled);
        testMailButton.setOnAction(e -> {
            // A failed test replaces the graphic; each test shows mailIcon again.
            testMailButton.setGraphic(mailIcon);
            // The hourglass marks a running test until the success or failure handler changes the
            // icon.
            mailIcon.setIconCode(Material2AL.HOURGLASS_FULL);
            mailIcon.setIconColor(Color.STEELBLUE);

            Task<Void> task;

            // Plain SMTP tests run on a snapshot, so edits made while the task runs do not affect
            // it. The OAuth path uses the live settings, because a token refresh writes back into
            // them, and compares them with the settings the dialog was opened with.
            SmtpSettings clone = smtpSettingsProperty.get().clone();
            if (!isOAuthMode) {
                task = TaskUtils.simpleTask(() -> Mail.sendTestMail(clone));
            } else {
                task = TaskUtils.simpleTask(() -> sendOAuthTestMail(smtpSettings));
            }

            // Feeding each state into taskStateProperty lets the binding disable the button while
            // the state is RUNNING and enable it again afterwards.
            task.stateProperty().addListener((o, oldValue, newValue) -> taskStateProperty.set(newValue));
            // Task runs this on the FX thread; removing the other two state classes leaves the
            // success style in effect.
            task.setOnSucceeded(e1 -> {
                mailIcon.setIconCode(Material2AL.CHECK);
                mailIcon.setIconColor(Color.GREEN);
                testMailButton.getStyleClass().remove("accent");
                testMailButton.getStyleClass().remove("danger");
                testMailButton.getStyleClass().add("success");
            });
            // The error dialog is shown and waited for first; only after it closes does the button
            // switch to a red error icon and the danger style.
            task.setOnFailed(e1 -> {
                Throwable exception = task.getException();
                new ExceptionDialog()
                        .setException(exception)
                        .setHeaderText("Die Testmail konnte nicht an den Server geschickt werden.\nBitte überprüfen Sie Ihre angegebenen Daten!")
                        .setContentText("Bei weiteren Fragen kontaktieren Sie bitte Ihren betreuenden Fachhändler.")
                        .setOwner(getScene().getWindow())
                        .build()
                        .showAndWait();
                mailIcon.setIconCode(Material2AL.ERROR);
                mailIcon.setIconColor(Color.RED);
                mailIcon.setFill(Color.RED);
                FontIcon errorIcon = new FontIcon(Material2AL.ERROR);
                errorIcon.setIconColor(Color.RED);
                testMailButton.setGraphic(errorIcon);
                testMailButton.getStyleClass().remove("accent");
                testMailButton.getStyleClass().remove("success");
                testMailButton.getStyleClass().add("danger");
            });
            new Thread(task).start();
        });

        // Closes without saving; the working copy is simply dropped.
        cancelButton = new Button("Abbrechen");
        cancelButton.setOnAction(e -> close());
        // Überprüfen, ob pw null ist, und verhindern, dass die Konstruktion abgebrochen wird
        smtpSettingsProperty.addListener((o, oldValue, newValue) -> {
            if (nonNull(oldValue)) {
                hostField.textProperty().unbindBidirectional(oldValue.hostProperty());
                hostComboBox.getEditor().textProperty().unbindBidirectional(oldValue.hostProperty());
                portField.getValueFactory().valueProperty().unbindBidirectional(oldValue.portProperty());
                tlsModeField.valueProperty().unbindBidirectional(oldValue.tlsModeProperty());
                usernameField.textProperty().unbindBidirectional(oldValue.usernameProperty());
                passwordField.textProperty().unbindBidirectional(oldValue.passwordProperty());
            }
            if (nonNull(newValue)) {
                hostField.textProperty().bindBidirectional(newValue.hostProperty());
                hostComboBox.getEditor().textProperty().bindBidirectional(newValue.hostProperty());
                portField.getValueFactory().valueProperty().bindBidirectional(newValue.portProperty());
                tlsModeField.valueProperty().bindBidirectional(newValue.tlsModeProperty());
                usernameField.textProperty().bindBidirectional(newValue.usernameProperty());
                if (newValue.passwordProperty().get() != null) {
                    try {
                        String decryptedPassword = GDICryptUtils.decrypt(newValue.passwordProperty().get());
                        passwordField.setText(decryptedPassword);
                    } catch (Exception e) {
                        // Behandlung der Entschlüsselungsausnahme
                        e.printStackTrace();
                        passwordField.setText("");
                    }
                }

                // Each non-empty edit is encrypted back into the settings; typing "abc" encrypts
                // "a", "ab" and "abc" in turn and the last one stays. Clearing the field leaves
                // the previous encrypted value unchanged.
                passwordField.textProperty().addListener((obs, oldPassword, newPassword) -> {
                    if (newPassword != null && !newPassword.isEmpty()) {
                        try {
                            String encryptedPassword = GDICryptUtils.encrypt(newPassword);
                            newValue.passwordProperty().set(encryptedPassword);
                        } catch (Exception e) {
                            // Behandlung der Verschlüsselungsausnahme
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // Must come after the listener is registered, so that setting the first value already
        // binds the fields.
        if (isNull(smtpSettings)) {
            smtpSettingsProperty.set(new SmtpSettings());
        } else {
            smtpSettingsProperty.set(smtpSettings.clone());
        }

        // The switch covers both enum constants, so every mode gets a title.
        titleProperty().bind(modeProperty.map(mode -> switch (mode) {
            case ADD -> "SMTP-Server hinzufügen";
            case EDIT -> "SMTP-Server bearbeiten";
        }));

        saveButton.textProperty().bind(modeProperty.map(mode -> switch (mode) {
            case ADD -> "Hinzufügen";
            case EDIT -> "Speichern";
        }));
        // Button für Anmeldung bei Microsoft 365
        azureAdButton.setTooltip(new Tooltip("Authentifizieren Sie sich mit Ihrem Microsoft 365 Account für modernen E-Mail-Versand via Graph API."));
        // Turns on OAuth, which swaps the layout and sets isOAuthMode through the checkbox
        // listener, points the host at the Graph API, forces a re-login and then runs the save
        // handler directly.
        azureAdButton.setOnAction(ae -> {
            if (!oAuth2CheckBox.isSelected()) {
                oAuth2CheckBox.setSelected(true);
            }
            hostComboBox.getEditor().setText("graph.microsoft.com");
            forceReauth = true;
            saveButton.getOnAction().handle(ae);
        });


        // For the Graph API host the port, TLS and username fields are disabled; requestTokens
        // fills the username from the signed-in account.
        BooleanBinding isGraphAPIBinding = hostComboBox.getEditor().textProperty().isNotNull()
                .and(hostComboBox.getEditor().textProperty().isEqualTo("graph.microsoft.com"));
        portField.disableProperty().bind(isGraphAPIBinding);
        tlsModeField.disableProperty().bind(isGraphAPIBinding);
        usernameField.disableProperty().bind(isGraphAPIBinding);
        HBox azureAdBox = new HBox(azureAdButton,testMailButton);
        azureAdBox.setSpacing(10);
        azureAdBox.setAlignment(Pos.CENTER);

        // Box für Standard-Buttons (Abbrechen und Speichern)
        HBox actionButtonBox = new HBox(cancelButton, saveButton);
        actionButtonBox.setSpacing(10);
        actionButtonBox.setAlignment(Pos.CENTER);
        // The Microsoft 365 and test buttons sit in the upper row, cancel and save in the lower
        // one.
        buttonBox.getChildren().setAll(azureAdBox, actionButtonBox);
        buttonBox.setSpacing(10);
        buttonBox.setAlignment(Pos.CENTER);

        // Switching rebuilds the grid, writes the OAuth flag into the working copy and updates
        // isOAuthMode; the Microsoft 365 button is disabled while OAuth is on in ADD mode.
        oAuth2CheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                fillGridOAuth();
                smtpSettingsProperty.get().setOAuth2(true);
                isOAuthMode = true;
            } else {
                fillGridPaneNonOAuth();
                smtpSettingsProperty.get().setOAuth2(false);
                isOAuthMode = false;
            }
            azureAdButton.setDisable(newValue && modeProperty.get().equals(Mode.ADD));
        });
        // Selecting the checkbox fires the listener, which builds the OAuth layout; in the other
        // case the checkbox stays unselected, no change event fires, so the plain layout is built
        // here.
        if (smtpSettings != null && smtpSettings.isOAuth2()) {
            oAuth2CheckBox.setSelected(true);
        } else {
            fillGridPaneNonOAuth();
        }
        gridPane.setAlignment(Pos.CENTER);
        borderPane.setCenter(gridPane);
        borderPane.setBottom(buttonBox);
        borderPane.setPadding(UIConstants.PADDING_0_0_10_0);
        // Setzen der Szene
        setScene(new Scene(borderPane, 480, 325));
    }


    /**
     * Clears the grid and places the host text field, the checkbox in column 3 and the other
     * fields spanning two columns, including the password row.
     */
    private void fillGridPaneNonOAuth() {

        gridPane.getChildren().clear();
        gridPane.add(hostLabel, 0, 0);
        gridPane.add(oAuth2CheckBox, 3, 0);
        gridPane.add(hostField, 1, 0, 2, 1);

        gridPane.add(portLabel, 0, 1);
        gridPane.add(portField, 1, 1, 2, 1);
        gridPane.add(tlsModeLabel, 0, 2);
        gridPane.add(tlsModeField, 1, 2, 2, 1);
        gridPane.add(usernameLabel, 0, 3);
        gridPane.add(usernameField, 1, 3, 2, 1);
        gridPane.add(passwordLabel, 0, 4);
        gridPane.add(passwordField, 1, 4, 2, 1);

    }

    /**
     * Same grid as the plain layout, but with the editable host combo box and no password row,
     * since OAuth uses tokens.
     */
    private void fillGridOAuth() {
        gridPane.getChildren().clear();

        gridPane.add(hostLabel, 0, 0);
        gridPane.add(oAuth2CheckBox, 3, 0);
        gridPane.add(hostComboBox, 1, 0, 2, 1);

        gridPane.add(portLabel, 0, 1);
        gridPane.add(portField, 1, 1, 2, 1);
        gridPane.add(tlsModeLabel, 0, 2);
        gridPane.add(tlsModeField, 1, 2, 2, 1);
        gridPane.add(usernameLabel, 0, 3);
        gridPane.add(usernameField, 1, 3, 2, 1);
    }

    /**
     * In EDIT mode the entry with the same id is removed first so the add replaces it instead of
     * duplicating it; then the store is written.
     */
    private void saveSmtpSettings() {
        if (modeProperty.get().equals(Mode.EDIT)) {
            DataProvider.removeSmtp(smtpSettingsProperty.get().getId());
        }
        DataProvider.addSmtp(smtpSettingsProperty.get());
        DataProvider.saveToDataStore();
    }

    /**
     * Order matters: "graph.microsoft.com" contains "graph" and gives the Graph API provider
     * before the suffix checks. "smtp.gmail.com" gives gmail, "smtp.office365.com" gives
     * microsoft, and "mail.example.org" throws.
     */
    private String detectProvider(String domain) {
        if (domain == null || domain.isEmpty()) {
            throw new IllegalArgumentException("Domain darf nicht null oder leer sein. " + domain);
        }
        if (domain.contains("graph")) {
            return "microsoft_graphApi";
        }
        if (domain.endsWith("gmail.com")) return "gmail";
        if (domain.endsWith("outlook.com") || domain.endsWith("office365.com")) {
            return "microsoft";
        }
        throw new IllegalArgumentException("Unsupported domain: " + domain);
    }

    /**
     * Ignores password, provider and tokens; only username, host, port and TLS decide whether a
     * new token login is needed.
     */
    private boolean areSettingsChanged(SmtpSettings settings1, SmtpSettings settings2) {
        return !Objects.equals(settings1.getUsername(), settings2.getUsername()) ||
                !Objects.equals(settings1.getHost(), settings2.getHost()) ||
                settings1.getPort() != settings2.getPort() ||
                !Objects.equals(settings1.getTlsMode(), settings2.getTlsMode());
    }

    /**
     * Blocks until the browser login hands a code to the local server, so it must not run on the
     * FX thread. Otherwise the FutureTask wait below would deadlock. It returns false when no code
     * arrives or the account's email does not match the username. Other failures are wrapped in
     * runtime exceptions.
     */
    private boolean requestTokens() {
        // Start Authorization Server und warte auf Code
        authorizationCode = null;
        AuthorizationServer.authorizationCode = null;
        // Both host controls share one property, so the text field holds the host even when only
        // the combo box is shown.
        String provider = detectProvider(hostField.getText());
        smtpSettingsProperty.get().setProvider(provider);
        try {
            OAuth2Utils.openAuthorizationPage(provider, this);
            // A null result counts as an aborted login and ends the flow with false.
            authorizationCode = AuthorizationServer.startServer();
            if (authorizationCode == null) return false;
            AuthorizationServer.authorizationCode = null;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        Map<String, Object> tokens;
        try {
            tokens = OAuth2Utils.getTokens(provider, authorizationCode);
            authorizationCode = null;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        // The account's email comes from the email claim of the ID token returned with the other
        // tokens.
        String idToken = tokens.get("IdToken").toString();
        DecodedJWT jwt = JWT.decode(idToken);
        String mailAdress = jwt.getClaim("email").asString();
        if (provider.equals("microsoft_graphApi")) {
            // Called off the FX thread: the field is set there, and this waits for it.
            FutureTask<Void> setUsername = new FutureTask<>(() -> usernameField.setText(mailAdress), null);
            Platform.runLater(setUsername);
            try {
                setUsername.get();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        // For the other providers, the account that signed in must match the username entered; if
        // it does not, an error alert is shown and nothing is stored.
        if (!mailAdress.equals(usernameField.getText())) {
            Platform.runLater(() -> {
                Alert alert = UIUtils.createAlert(Alert.AlertType.ERROR, "Falsche E-Mail Adresse", "Sie scheinen sich mit der falschen E-Mail-Adresse angemeldet zu haben!", "Bitte versuchen Sie erneut sich mit dem richtigen Konto anzumelden!", ButtonType.OK);
                alert.initOwner(getScene().getWindow());
                alert.showAndWait();
            });
            return false;
        }
        Object accessToken = tokens.get("AccessToken");
        // The access token is stored only when the map holds an AccessToken object.
        if (accessToken instanceof AccessToken) {
            smtpSettingsProperty.get().setAccessToken((AccessToken) accessToken);
        }
        try {
            // The refresh token is stored only in encrypted form; sendOAuthTestMail decrypts it
            // before refreshing.
            smtpSettingsProperty.get().setRefreshToken(GDICryptUtils.encrypt(tokens.get("RefreshToken").toString()));
        } catch (Exception ex) {
            throw new CryptException("Fehler beim Verschlüsseln des Accesstoken", ex);
        }
        return true;
    }

    /**
     * Runs on the test task's thread and is only reached in OAuth mode. The test button is
     * disabled for OAuth in ADD mode, so the baseline settings are not null here.
     */
    private void sendOAuthTestMail(SmtpSettings smtpSettings) {
        try {
            // Changed connection data means the stored tokens belong to other settings, so a new
            // login comes first.
            if (areSettingsChanged(smtpSettings, smtpSettingsProperty.get()) && isOAuthMode) {
                if (!requestTokens()) {
                    throw new IllegalStateException("Die Anmeldung wurde nicht abgeschlossen.");
                }
            }
            AccessToken accessToken = smtpSettingsProperty.get().getAccessToken();
            // An expired token is refreshed and the whole working copy is saved right away, so the
            // new token stays even if the dialog is then cancelled.
            if (accessToken.isExpired()) {
                accessToken = OAuth2Utils.refreshAccessToken(smtpSettingsProperty.get().getProvider(), GDICryptUtils.decrypt(smtpSettingsProperty.get().getRefreshToken()));
                smtpSettingsProperty.get().setAccessToken(accessToken);
                saveSmtpSettings();
            }
        } catch (MissingRefreshTokenException e) {
            throw new RuntimeException("Es ist kein gültiges Anmelde-Token mehr vorhanden. Bitte klicken Sie erneut auf \"Anmelden mit Microsoft 365\" bzw. melden Sie sich erneut mit Ihrem Google-Konto an.", e);
        } catch (Exception e) {
            throw new RuntimeException("Fehler beim Abrufen/Aktualisieren des Access Tokens.", e);
        }

        try {
            String provider = smtpSettingsProperty.get().getProvider();
            SmtpSettings live = smtpSettingsProperty.get();
            // The test mail goes to the configured username itself. Both SMTP providers use the
            // XOAUTH2 path, the Graph API uses its own sender, and an unknown provider throws,
            // which the catch wraps.
            if (provider.equals("microsoft")) {
                OAuth2Utils.sendOAuth2Email(live, live.getUsername(), "Test Mail (XOAUTH2)", null);
            } else if (provider.equals("gmail")) {
                OAuth2Utils.sendOAuth2Email(live, live.getUsername(), "Test Mail (XOAUTH2)", null);
            } else if (provider.equals("microsoft_graphApi")) {
                OAuth2Utils.sendGraphAPIEmail(live, live.getUsername(), "Test Mail (Microsoft Graph API)", null);
            } else {
                throw new UnsupportedOperationException("OAuth-Versand für diesen Provider wird nicht unterstützt.");
            }
        } catch (Exception ex) {
            throw new RuntimeException("Fehler beim Senden der E-Mail.", ex);
        }
    }

    /**
     * Chosen once in the constructor from whether settings were passed.
     */
    public enum Mode {
        ADD,
        EDIT
    }
}
