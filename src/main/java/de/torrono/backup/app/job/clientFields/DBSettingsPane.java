package de.torrono.backup.app.job.clientFields;

import de.torrono.backup.app.ImageProvider;
import de.torrono.backup.app.ui.Snackbar;
import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.app.ui.UIUtils;
import de.torrono.backup.app.ui.stages.JobStage2;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Server;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.backup.shared.utils.FB;
import de.torrono.backup.shared.utils.Utils;
import de.torrono.core.crypt.GDICryptUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.StringConverter;
import javafx.util.converter.NumberStringConverter;

public class DBSettingsPane extends StackPane {
	private final Text hostBoxText = new Text("Gespeicherte Verbindungen");
	private final ComboBox<String> hostBox = new ComboBox<String>();
	private final Text dbPathText = new Text("Datenbank");
	private final TextField dbPathField = new TextField();
	private final Tooltip dbPathToolTip = new Tooltip();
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

	// Temporäres Verzeichnis (Optional; Nutzung möglich wenn dieser Speicherort besser geeignet scheint, z.B. eine SSD und ein Netzlaufwerk)
	private final Text altPathText = new Text("Temp. Pfad (Optional)");
	private final TextField altPathField = new TextField();
	private final Button altPathSelectButton = new Button("...");
	private final Button altPathResetButton = new Button("X");
	private final Label helpIcon = new Label("(?)");

	// ZIP-Optionen
	private final CheckBox zipLocallyCheckBox = new CheckBox("ZIP-Archiv ebenfalls hier erstellen.");
	private final Label zipHelpIcon = new Label("(?)");
	private final CheckBox applyToAllCheckBox = new CheckBox("Für alle Datenbanken des Mandanten.");

	private final GridPane dbGridPane = new GridPane();
	private final Button okButton = new Button("Ok");
	private final Button cancelButton = new Button("Abbrechen");
	private final Button editButton = new Button("Bearbeiten");
	private final Button deleteButton = new Button("Löschen");
	private final HBox buttonBox = new HBox();
	private final VBox settingsBox = new VBox();
	private final Scene scene = new Scene(this, 565, 495);
	private final Stage stage = new Stage();

	private Server clone;
	List<Server> servers = new ArrayList<>();
	private Server originalServer; // to modify servers in place
	private Server editedServer; // to store the new data entered in the form
	private boolean serverEdited = false;

	private final ObjectProperty<Server> serverProperty = new SimpleObjectProperty<>();

	private ObjectProperty<Job> jobProperty = new SimpleObjectProperty<>();

	/**
	 * Pattern "#" formats without grouping separators, e.g. port 3050 shows as "3050" and not
	 * "3,050". The numeric filter on portField would reject a separator.
	 */
	StringConverter<Number> integerStringConverter = new NumberStringConverter("#");

	private Runnable onSaveCallback;

	public void setOnSave(Runnable cb) {
		this.onSaveCallback = cb;
	}

	public DBSettingsPane(Product product, Tenant tenant, String databaseName, ObjectProperty<Job> job) {

		// Accepts only digits or empty text, so no sign or letters reach Integer.parseInt. Length
		// is not limited.
		UnaryOperator<TextFormatter.Change> numericFilter = change -> {
			String newText = change.getControlNewText();
			if (newText.matches("\\d*")) { //$NON-NLS-1$
				return change;
			}
			return null;
		};

		this.jobProperty = job;
		TextFormatter<String> numericFormatter = new TextFormatter<>(numericFilter);
		this.portField.setTextFormatter(numericFormatter);

		hostBox.setCellFactory(HostBoxCellFactory.createCellFactory());
		hostBox.setButtonCell(HostBoxCellFactory.createButtonCell());
		hostBox.getItems().add("Neue Verbindung erstellen");

		for (Server s : DataProvider.getData().getServers()) {
			hostBox.getItems().add(s.getDisplayName());
		}

		hostBox.getSelectionModel().selectedItemProperty().addListener((o, oldHost, newHost) -> {
			// Index 0 is the "Neue Verbindung erstellen" entry added first. Stored servers follow
			// in DataProvider order.
			if (hostBox.getSelectionModel().isSelected(0)) {
				deleteButton.setDisable(true);
				passwordField.setText("");
			} else {
				deleteButton.setDisable(false);
			}

			if (Objects.nonNull(newHost)) {
				// Matching is by display name, so if two servers share one, the first in the list
				// wins.
				Server server = DataProvider.getData().getServers().stream()
						.filter(s -> newHost.equals(s.getDisplayName())).findFirst().orElse(null);

				if (Objects.nonNull(server)) {
					// Objekte für Bearbeitung speichern.
					this.originalServer = server;
					// Edits go to a clone, so cancelling leaves the stored server untouched.
					// originalServer is only changed on OK in edit mode.
					this.editedServer = server.clone();

					setServer(editedServer); // Formular mit den geklonten Daten füllen

					// Schreibrechte bei Auswahl eines Servers standardmäßig sperren
					nameField.setDisable(true);
					hostField.setDisable(true);
					portField.setDisable(true);
					usernameField.setDisable(true);
					passwordField.setDisable(true);
					editButton.setDisable(false);
				} else {
					// Neuen, leeren Server vorbereiten
					this.originalServer = null;
					this.editedServer = new Server();
					setServer(editedServer);

					// Schreibrechte aktivieren
					nameField.setDisable(false);
					hostField.setDisable(false);
					portField.setDisable(false);
					usernameField.setDisable(false);
					passwordField.setDisable(false);
					editButton.setDisable(true);
				}
			}
		});

		dbPathField.setEditable(false);
		dbPathField.setTooltip(dbPathToolTip);

		// Aktuelle Datenbank des Mandanten holen
		final Database currentDatabase = tenant.getDatabases().stream()
				.filter(db -> db.getNameProperty().equals(databaseName)).findFirst().orElse(null);

		// 1. Anzeige des aktuellen Alternativpfades
		altPathField.setEditable(false);
		altPathField.setPromptText("Standard verwenden"); // Bleibt leer, wenn nichts gesetzt ist

		// 2. Checkbox für lokale ZIP-Erstellung Vorbereitung
		zipLocallyCheckBox.setDisable(true); // Standardmäßig deaktiviert, bis ein Pfad da ist

		// When databaseName matches no database of the tenant, the temp-path listener is not
		// registered and the ZIP checkbox stays disabled.
		if (currentDatabase != null) {
			// Werte holen
			Path currentCustomPath = currentDatabase.getCustomTempPathProperty();
			boolean currentZipLocally = currentDatabase.getZipLocallyProperty();

			// Pfad in das Textfeld schreiben
			if (currentCustomPath != null) {
				altPathField.setText(currentCustomPath.toString());
				zipLocallyCheckBox.setDisable(false); // Checkbox freischalten, da Pfad vorhanden
			}

			// Checkbox-Status setzen
			zipLocallyCheckBox.setSelected(currentZipLocally);

			// Logik: Wenn sich der Text ändert (z.B. durch Löschen oder Setzen), Checkbox steuern
			altPathField.textProperty().addListener((obs, oldVal, newVal) -> {
				if (newVal == null || newVal.isEmpty()) {
					// Kein Pfad mehr -> Option weg
					zipLocallyCheckBox.setSelected(false);
					zipLocallyCheckBox.setDisable(true);
				} else {
					// Pfad vorhanden -> Option verfügbar machen
					zipLocallyCheckBox.setDisable(false);
				}
			});
			// Prüfen, ob ALLE Datenbanken des Mandanten genau diese Einstellung haben
			if (currentCustomPath != null && tenant.getDatabases().size() > 1) {
				boolean allSame = true;
				for (de.torrono.backup.shared.settings.Database db : tenant.getDatabases()) {
					Path p = db.getCustomTempPathProperty();
					boolean z = db.getZipLocallyProperty();
					// Logik: Gilt als "gleich", wenn beide Pfad und ZIP-Status identisch sind
					if (p == null || !p.toString().equals(currentCustomPath.toString()) || z != currentZipLocally) {
						allSame = false;
						break;
					}
				}
				// Checkbox entsprechend setzen
				applyToAllCheckBox.setSelected(allSame);
			} else {
				// Wenn nur 1 Datenbank oder kein Pfad gesetzt ist, macht "Bulk" keinen Sinn -> Standard false
				applyToAllCheckBox.setSelected(false);
			}

		}

		altPathSelectButton.setOnAction(e -> {
			// 1. Dialog erstellen
			javafx.stage.DirectoryChooser directoryChooser = new javafx.stage.DirectoryChooser();
			directoryChooser.setTitle("Temporären Pfad auswählen");

			// 2. Startpunkt setzen, falls schon ein Pfad eingetragen ist
			if (!altPathField.getText().isEmpty()) {
				File currentDir = new File(altPathField.getText());
				if (currentDir.exists()) {
					directoryChooser.setInitialDirectory(currentDir);
				}
			}

			// 3. Dialog anzeigen (blockiert bis User wählt oder abbricht)
			File selectedDirectory = directoryChooser.showDialog(stage);

			// 4. Ergebnis verarbeiten
			if (selectedDirectory != null) {
				altPathField.setText(selectedDirectory.getAbsolutePath());
			}
		});

		// 3. Logik für den "Reset"-Button
		altPathResetButton.setTooltip(new Tooltip("Zurücksetzen auf Standard"));
		altPathResetButton.setStyle("-fx-text-fill: red; -fx-font-weight: bold;");
		// Button nur aktiv, wenn auch wirklich ein Pfad im Feld steht
		altPathResetButton.disableProperty().bind(altPathField.textProperty().isEmpty());

		altPathResetButton.setOnAction(e -> {
			// Only when a database matched does the text listener then uncheck and disable the ZIP
			// option.
			altPathField.clear(); // Sorgt durch den Listener oben dafür, dass "ZIP lokal" deaktiviert wird
		});

		// Tooltip definieren
		Tooltip pathTooltip = new Tooltip("Standard (wenn leer):\n" + "Es wird automatisch ein temporärer Unterordner im Sicherungsziel erstellt.\n"
				+ "Dies kann bei Netzwerzielen langsam sein.\n" + "\n" + "Wann ändern?\n"
				+ "Nutzen Sie z.B. eine lokale SSD, um den Backup-Prozess massiv zu beschleunigen.\n" + "\n"
				+ "Speicherbedarf:\n"
				+ "Planen Sie ungefähr die doppelte Datenbankgröße als freien Speicher ein,\n"
				+ "da während der Prüfung Backup-Datei und temporäre Datenbank gleichzeitig existieren.");
		pathTooltip.setShowDelay(Duration.millis(200));
		helpIcon.setTooltip(pathTooltip);
		helpIcon.setCursor(Cursor.HAND);
		helpIcon.setStyle("-fx-text-fill: #0078D7; -fx-font-weight: bold; -fx-padding: 0 0 0 5;");

		// Tooltip für das Fragezeichen der ZIP-Option erstellen
		Tooltip zipTooltip = new Tooltip("Aktivieren Sie diese Option, um das finale ZIP-Archiv zunächst in diesem temporären "
				+ "Verzeichnis zu erstellen, bevor es anschließend in das eigentliche Zielverzeichnis verschoben wird.\n"
				+ "\n" + "Vorteil (Performance):\n"
				+ "Das Erstellen von ZIP-Archiven auf lokalen Datenträgern ist in der Regel deutlich schneller "
				+ "und stabiler als die direkte Erstellung auf Netzlaufwerken.\n" + "\n" + "Nachteil (Speicherbedarf):\n"
				+ "Für das fertige ZIP-Archiv wird zusätzlicher Speicherplatz in diesem temporären Verzeichnis benötigt.\n"
				+ "\n" + "Hinweis bei mehreren Pfaden:\n"
				+ "Sind für den jeweiligen Mandanten mehrere temporäre Pfade konfiguriert, wird das ZIP-Archiv "
				+ "in dem Pfad der zuerst gefundenen Datenbank erstellt, für den diese Option aktiviert ist.");
		zipTooltip.setShowDelay(Duration.millis(200));

		zipHelpIcon.setTooltip(zipTooltip);
		zipHelpIcon.setCursor(Cursor.HAND);
		zipHelpIcon.setStyle("-fx-text-fill: #0078D7; -fx-font-weight: bold; -fx-padding: 0 0 0 5;");

		dbGridPane.addRow(0, hostBoxText, hostBox);
		dbGridPane.addRow(1, dbPathText, dbPathField);
		dbGridPane.addRow(2, nameText, nameField);
		dbGridPane.addRow(3, serverText, hostField);
		dbGridPane.addRow(4, portText, portField);
		dbGridPane.addRow(5, usernameText, usernameField);
		dbGridPane.addRow(6, dbPasswordText, passwordField);

		// --- CONTAINER START ---

		// 1. Zeile: Pfad + Buttons + Hilfe-Icon
		HBox altPathLine = new HBox(5); // 5px Abstand
		altPathLine.setAlignment(Pos.CENTER_LEFT);
		HBox.setHgrow(altPathField, Priority.ALWAYS); // Textfeld soll sich strecken
		altPathLine.getChildren().addAll(altPathField, altPathSelectButton, altPathResetButton, helpIcon);

		// 2. Zeile: Checkbox + ZIP-Hilfe-Icon
		HBox zipCheckLine = new HBox(5);
		zipCheckLine.setAlignment(Pos.CENTER_LEFT);
		zipCheckLine.getChildren().addAll(zipLocallyCheckBox, zipHelpIcon);

		// 3. Ganz unten: Checkbox für alle Datenbanken
		// (applyToAllCheckBox existiert bereits als Felddeklaration)

		// 4. Alles zusammen in einen vertikalen Container (VBox)
		VBox altPathContainer = new VBox(5); // 5px Abstand zwischen den Zeilen
		altPathContainer.getChildren().addAll(altPathLine, zipCheckLine, applyToAllCheckBox);

		// 5. Container in die Zeile 7 des GridPanes hängen
		dbGridPane.addRow(7, altPathText, altPathContainer);

		// Optional: Text Label oben ausrichten, damit es bei hohem Container stimmt
		GridPane.setValignment(altPathText, javafx.geometry.VPos.TOP);
		GridPane.setMargin(altPathText, UIConstants.PADDING_5_0_0_0); // Kleiner Versatz nach unten

		// --- CONTAINER ENDE ---
		dbGridPane.setAlignment(Pos.CENTER);
		dbGridPane.setHgap(20);
		dbGridPane.setVgap(10);
		GridPane.setHgrow(hostBox, Priority.ALWAYS);
		dbGridPane.setPadding(UIConstants.PADDING_10);

		hostBox.prefWidthProperty().bind(dbPathField.widthProperty());

		buttonBox.getChildren().addAll(okButton, editButton, deleteButton, cancelButton);
		buttonBox.setAlignment(Pos.CENTER);
		buttonBox.setSpacing(10);

		settingsBox.getChildren().addAll(dbGridPane, buttonBox);
		settingsBox.setSpacing(20);

		this.getChildren().add(settingsBox);

		this.stage.setScene(scene);
		stage.getIcons().setAll(ImageProvider.LOGO);
		this.stage.setTitle("Verbindungsinformationen");
		this.stage.setFullScreen(false);
		this.stage.setResizable(true);
		this.stage.setMinWidth(565);
		this.stage.setMinHeight(505);

		// The stage is shown before the serverProperty listener exists. No selection or setServer
		// call happens before the constructor returns, so the listener is always in place in time.
		this.stage.show();

		// Unbind the previous server first, otherwise the fields would keep writing into it. The
		// password is never bound: the field shows decrypted text, and edits are written back
		// encrypted by the listener below.
		serverProperty.addListener((observable, oldServer, newServer) -> {
			if (Objects.nonNull(oldServer)) {
				nameField.textProperty().unbindBidirectional(oldServer.nameProperty());
				hostField.textProperty().unbindBidirectional(oldServer.hostProperty());
				portField.textProperty().unbindBidirectional(oldServer.portProperty());
				usernameField.textProperty().unbindBidirectional(oldServer.usernameProperty());
				passwordField.textProperty().unbindBidirectional(oldServer.passwordProperty());
			}
			if (Objects.nonNull(newServer)) {
				nameField.textProperty().bindBidirectional(newServer.nameProperty());
				hostField.textProperty().bindBidirectional(newServer.hostProperty());
				portField.textProperty().bindBidirectional(newServer.portProperty(), integerStringConverter);
				usernameField.textProperty().bindBidirectional(newServer.usernameProperty());

				if (newServer.passwordProperty().get() != null) {
					try {
						// Entschlüssele das Passwort aus dem Server-Objekt
						String decryptedPassword = GDICryptUtils.decrypt(newServer.passwordProperty().get());
						// Setze das entschlüsselte Passwort in die Textfield
						passwordField.setText(decryptedPassword);
					} catch (Exception e) {
						e.printStackTrace();
						passwordField.setText("");
					}
				}

				// Füge einen Listener hinzu, um Passwortänderungen zu verfolgen
				passwordField.textProperty().addListener((obs, oldPassword, newPassword) -> {
					// An empty field is never written back, so clearing the password keeps the
					// previously encrypted value on the server.
					if (newPassword != null && !newPassword.isEmpty()) {
						try {
							// Verschlüssele das neue Passwort
							String encryptedPassword = GDICryptUtils.encrypt(newPassword);
							// Setze das verschlüsselte Passwort im Server-Objekt
							newServer.passwordProperty().set(encryptedPassword);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
		okButton.setOnAction(e -> {
			// A port of "0" counts as empty because a port of zero is rendered as "0". When all
			// four fields are empty the dialog just closes and temp-path edits are discarded. The
			// name field is ignored here.
			boolean allFieldsEmpty = (hostField.getText() == null || hostField.getText().isEmpty())
					&& (portField.getText() == null || portField.getText().isEmpty() || portField.getText().equals("0"))
					&& (usernameField.getText() == null || usernameField.getText().isEmpty())
					&& (passwordField.getText() == null || passwordField.getText().isEmpty());

			// The name is optional; host, port, username and password are all required.
			boolean isInputInvalid = hostField.getText() == null || hostField.getText().isEmpty()
					|| portField.getText().equals("0") || portField.getText() == null || portField.getText().isEmpty()
					|| usernameField.getText() == null || usernameField.getText().isEmpty()
					|| passwordField.getText() == null || passwordField.getText().isEmpty();

			if (allFieldsEmpty) {
				this.stage.close();
				return;
			}

			if (isInputInvalid) {
				showInvalidInputAlert();
				return;
			} else {

				// Logik zum Speichern des alternativen Pfads

				String pathText = altPathField.getText();
				// Empty text becomes null, which means the default temp location.
				java.nio.file.Path pathObj = (pathText != null && !pathText.isEmpty())
						? java.nio.file.Path.of(pathText)
						: null;

				// Prüfen, ob die ZIP-Option aktiv ist
				boolean shouldZipLocally = zipLocallyCheckBox.isSelected();

				// PRÜFUNG: Soll für ALLE Datenbanken gelten?
				if (applyToAllCheckBox.isSelected()) {
					// Ja -> Durch alle Datenbanken des aktuellen Tenants loopen
					for (de.torrono.backup.shared.settings.Database db : tenant.getDatabases()) {
						db.setCustomTempPathProperty(pathObj);

						// Logik: ZIP nur setzen, wenn ein Pfad hinterlegt ist.
						if (pathObj != null) {
							db.setZipLocallyProperty(shouldZipLocally);
						} else {
							db.setZipLocallyProperty(false);
						}
					}
				}
				// Nein -> Nur die einzelne, aktuelle Datenbank setzen
				else if (currentDatabase != null) {
					currentDatabase.setCustomTempPathProperty(pathObj);

					if (pathObj != null) {
						currentDatabase.setZipLocallyProperty(shouldZipLocally);
					} else {
						currentDatabase.setZipLocallyProperty(false);
					}
				}

				// By this point the temp-path and ZIP settings above have already been written to
				// the database objects. Returning from a failed check here only skips the later
				// saveToDataStore call.
				try {
					de.torrono.backup.shared.settings.Database db = new de.torrono.backup.shared.settings.Database();
					// Der Pfad wird nur für den Verbindungstest genutzt
					db.setPathProperty(Path.of(dbPathField.getText()));

					// Any exception aborts the save with the error snackbar. This includes an
					// InvalidPathException from Path.of and a NumberFormatException from a port
					// longer than Integer.MAX_VALUE allows.
					FB.canConnectToDB(createServerWithInput(), db);
				} catch (Exception exception) {
					Snackbar.showMessage("Inkorrekte Verbindungsdaten.\nVerbindung wurde nicht " + "gespeichert.", 5000,
							Snackbar.SnackbarType.ERROR, stage, 0.155);
					return;
				}

				// Versionsprüfung
				try {
					// Id 0 marks a server that is not stored yet. In that case a fresh object is
					// built from the fields; otherwise the bound, edited clone is checked.
					Server serverToAssign = (getServer() == null || getServer().getId() == 0) ? createServerWithInput()
							: getServer();
					assertTenantDatabasesVersion(tenant, serverToAssign);
				} catch (RuntimeException ex) {
					Snackbar.showMessage("Versionsprüfung fehlgeschlagen: \n" + ex.getMessage() + "", 5000,
							Snackbar.SnackbarType.ERROR, stage, 0.155);
					return;
				}

				// Three outcomes. A stored server that is not in edit mode is assigned as it is. A
				// stored server in edit mode is checked for duplicates and then copied into
				// originalServer. A new server (id 0) is checked for duplicates, added and then
				// assigned.
				if (Objects.nonNull(this.getServer()) && this.getServer().getId() != 0) {
					if (!serverEdited) {
						handleServerForTenants(product, tenant, this.getServer());
					} else {
						Server input = createServerWithInput();

						// The original id is carried into the duplicate check, so the edited data
						// is compared under the identity of the server being edited.
						input.setId(originalServer.getId());
						if (Utils.doesServerExist(input)) {
							Snackbar.showMessage("Verbindung existiert bereits\nVerbindung wurde nicht gespeichert.",
									5000, Snackbar.SnackbarType.INFO, stage, 0.155);
							return;
						} else {
							// The stored server is updated in place and keeps its id, so every
							// database already referencing that id picks up the new data without
							// being reassigned.
							this.originalServer.setName(input.getName());
							this.originalServer.setHost(input.getHost());
							this.originalServer.setPort(input.getPort());
							this.originalServer.setUsername(input.getUsername());
							this.originalServer.setPassword(input.getPassword());
							handleServerForTenants(product, tenant, this.originalServer);
						}

					}
				} else {
					Server newServer = createServerWithInput();
					if (Utils.doesServerExist(newServer)) {
						Snackbar.showMessage("Verbindung existiert bereits\nVerbindung wurde nicht gespeichert.",
								5000, Snackbar.SnackbarType.INFO, stage, 0.155);
						return;
					} else {
						System.out.println(this.editedServer);
						DataProvider.addServer(newServer);
						handleServerForTenants(product, tenant, newServer);
					}

				}
				DataProvider.saveToDataStore();
				if (onSaveCallback != null) {
					onSaveCallback.run();
				}
				// The success message is shown on the job overview window because this stage
				// closes right after. This requires JobStage2.instance to be set.
				Stage jobOverviewStage = (Stage) JobStage2.instance.getScene().getWindow();
				Snackbar.showMessage("Verbindung erfolgreich gespeichert.", 5000, Snackbar.SnackbarType.SUCCESS, jobOverviewStage,
						0.0833);
				this.serverEdited = false;
				this.stage.close();
			}
		});

		cancelButton.setOnAction(e -> {
			this.stage.close();
			this.serverEdited = false;
		});

		editButton.setOnAction(e -> {
			this.serverEdited = true;
			nameField.setDisable(false);
			hostField.setDisable(false);
			portField.setDisable(false);
			usernameField.setDisable(false);
			passwordField.setDisable(false);
		});

		deleteButton.setOnAction(e -> {
			String selectedHostName = hostBox.getSelectionModel().getSelectedItem();
			Server selectedServer = DataProvider.getData().getServers().stream()
					.filter(s -> selectedHostName.equals(s.getDisplayName())).findFirst().orElse(null);

			if (Objects.nonNull(selectedServer)) {
				// hier muessen alle Jobs nachgesehen werden ob dieser account in einem anderen
				// job noch verwendet wird
				String brokenJobs = detectJobsThatWillBeBroken(selectedServer.getId());

				if (!brokenJobs.isEmpty()) {
					Alert alert = UIUtils.createAlert(Alert.AlertType.CONFIRMATION, "Sind Sie sicher?",
							"Sind Sie sicher, dass Sie diese Verbindung löschen wollen?",
							"Jobs die nicht mehr funktionieren werden: " + brokenJobs + "\nDamit diese Jobs wieder ausführbar sind müssen Sie wieder eine Verbindung festlegen!", //$NON-NLS-1$
							ButtonType.OK, ButtonType.CANCEL);
					alert.initOwner(getScene().getWindow());

					Optional<ButtonType> result = alert.showAndWait();
					// Closing the dialog without a choice gives an empty result and aborts the
					// delete.
					if (!result.isPresent() || !result.get().equals(ButtonType.OK)) {
						return;
					}

					// Nach Bestätigung löschen
					servers.add(selectedServer);
					hostBox.getItems().remove(selectedHostName);
					DataProvider.removeServer(selectedServer.getId());
					deleteServerFromAllDatabases(selectedServer.getId());
					// Selecting index 0 fires the selection listener, which installs a new empty
					// server and unlocks the fields.
					hostBox.getSelectionModel().select(0);
					DataProvider.saveToDataStore();
				} else {
					// Kein anderer Job betroffen
					servers.add(selectedServer);
					hostBox.getItems().remove(selectedHostName);
					DataProvider.removeServer(selectedServer.getId());
					deleteServerFromAllDatabases(selectedServer.getId());
					hostBox.getSelectionModel().select(0);
					DataProvider.saveToDataStore();
				}
			}
			this.serverEdited = false;
			Snackbar.showMessage("Verbindung wurde gelöscht.", 5000, Snackbar.SnackbarType.SUCCESS, stage, 0.155);
		});

	}

	/**
	 * This method will load the server data into the stage based on the serverId.
	 * 
	 * @modifys: originalServer, clone, editedServer
	 * @effects: Either loads the server with the given serverId or creates a new
	 *           server if no server is found with the given serverId.
	 * @param serverId   The ID of the server to load.
	 */
	public void loadServerData(int serverId) {
	    // look up the server with the given id, otherwise use a new empty server
	    originalServer = DataProvider.getData().getServers().stream().filter(s -> s.getId() == serverId).findFirst().orElse(null);
	    // An unknown id yields a new, empty server with editable fields. A stored server is shown
	    // as a clone with the fields locked until "Bearbeiten" is pressed.
	    editedServer = originalServer != null ? originalServer.clone() : new Server();
	    this.clone = this.originalServer;

		// load the new data
		setServer(editedServer);

	    // enable & disable fields
	    boolean isNew = originalServer == null || originalServer.getId() == 0;
	    nameField.setDisable(!isNew);
	    hostField.setDisable(!isNew);
	    portField.setDisable(!isNew);
	    usernameField.setDisable(!isNew);
	    passwordField.setDisable(!isNew);
	    editButton.setDisable(isNew);

		// Zeige den tatsächlichen Namen (Label) korrekt an
		// wenn ein bestehender Server
	    if (!isNew) {
	        // Combobox nach echtem Display-Namen durchsuchen
	        String displayName = originalServer.getDisplayName();
	        // Start at 1 to skip the "Neue Verbindung erstellen" entry. Selecting here fires the
	        // hostBox listener, which looks the server up again by display name and replaces
	        // originalServer and editedServer with a fresh clone.
	        for (int i = 1; i < hostBox.getItems().size(); i++) {
	            if (displayName.equals(hostBox.getItems().get(i))) {
	                hostBox.getSelectionModel().select(i);
	                break;
	            }
	        }
		} else {
			// Bei neuem Server: Eintrag "Neue Verbindung erstellen" auswählen
			hostBox.getSelectionModel().select(0);
		}
	}

	public ObjectProperty<Server> serverProperty() {
		return serverProperty;
	}

	/**
	 * Get the currently selected server.
	 *
	 * @return The currently selected server.
	 */
	public Server getServer() {
		return serverProperty.get();
	}

	/**
	 * Set the currently selected server.
	 * 
	 * @param server The server to set as selected.
	 */
	public void setServer(Server server) {
		serverProperty.set(server);
	}

	/**
	 *  Show an alert if the input is invalid.
	 */
	private void showInvalidInputAlert() {
		Alert alert = UIUtils.createAlert(Alert.AlertType.INFORMATION, "Verbindung speichern", null,
				"Es können keine leeren oder unvollständigen \n" + "Verbindungen gespeichert werden. "
						+ "Bitte überprüfen sie Ihre Angaben",
				ButtonType.OK);
		alert.initOwner(getScene().getWindow());
		alert.showAndWait().ifPresent(r -> {
			alert.close();
		});
	}

	/**
	 * Creates a new Server object based on the text field inputs.
	 * 
	 * @return The newly created Server object.
	 */
	private Server createNewServer() {
		Server newServer = new Server();
		newServer.setName(nameField.getText());
		newServer.setHost(hostField.getText());
		newServer.setPort(Integer.parseInt(portField.getText()));
		newServer.setUsername(usernameField.getText());
		try {
			newServer.setPassword(GDICryptUtils.encrypt(passwordField.getText()));
			return newServer;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * This method retrieves the selected server from the hostBox ComboBox. The
	 * server is looked up based on the host name and port number from the
	 * selected item in the ComboBox.
	 * 
	 * @return The selected server if found, otherwise null.
	 */
	private Server getSelectedServer() {
		String selectedHostName = hostBox.getSelectionModel().getSelectedItem();
		if (selectedHostName != null && selectedHostName.contains("(")) {
			int index = selectedHostName.indexOf("(");
			String name = selectedHostName.substring(0, index - 1);
			String selectedPort = selectedHostName.substring(index);
			return DataProvider.getData().getServers().stream()
					.filter(s -> name.equals(s.getHost()))
					.filter(s -> selectedPort.contains(String.valueOf(s.getPort()))).findFirst().orElse(null);
		}
		return null;
	}

	/**
	 * verify that the tenant's database version is not unsupported anymore.
	 *
	 * @param currentTenant The current tenant to validate.
	 * @param currentServer The server associated with the tenant.
	 * @throws RuntimeException if the version is unsupported for any database.
	 */
	private void assertTenantDatabasesVersion(Tenant currentTenant, Server currentServer) {

		// Only the first database that returns version info is checked. Databases returning empty
		// info are skipped, and if none returns info the method throws.
		boolean versionInfoFoundForTenant = false;

		// Definiere die Mindestanforderungen je Produkt
		final String MIN_VERSION_BLINE = "5.0";
		final String MIN_VERSION_ZEIT = "6.0";
		final String MIN_VERSION_FIBU = "7.8";

		for (Database db : currentTenant.getDatabases()) {

			// Checked at the top of the next iteration, so the loop stops right after the first
			// database that returned info.
			if (versionInfoFoundForTenant) {
				break; // Eine gültige Datenbank pro Mandant ist ausreichend
			}

			Map<String, String> info = Utils.getProgInfo(db, currentServer);

			if (info.isEmpty()) {
				continue;
			}

			// Wenn wir hier sind, hat die DB funktioniert
			versionInfoFoundForTenant = true;

			String version = info.getOrDefault("ProgVersion", "");

			// Uppercased with Locale.ROOT, so "fibu" and "FIBU" both match regardless of the
			// system locale.
			String type = info.getOrDefault("ProgrammTyp", "").toUpperCase(Locale.ROOT);

			// Logik zur Auswahl der Mindestversion anhand des ProgrammTyps
			String minRequiredVersion;

			// A recognized type whose version is still accepted needs both a known type here and a
			// version not below the minimum. An unknown or missing type fails even when the
			// version is fine.
			if (type.equals("BLINE")) {
				minRequiredVersion = MIN_VERSION_BLINE;
			} else if (type.equals("ZEIT")) {
				minRequiredVersion = MIN_VERSION_ZEIT;
			} else if (type.equals("FIBU")) {
				minRequiredVersion = MIN_VERSION_FIBU; 
			} else {
				// Nur diese 3 Programme zulassen/prüfen.
				String erkanntesProdukt = type.isEmpty() ? "unbekannt" : type;
				throw new RuntimeException(String.format(
						"Das erkannte Produkt (%s) wird nicht unterstützt bzw. ist zu alt.%nEs können ausschließlich BLINE (ab Version %s), ZEIT (ab Version %s) und FIBU (ab Version %s) verbunden werden.",
						erkanntesProdukt, MIN_VERSION_BLINE, MIN_VERSION_ZEIT, MIN_VERSION_FIBU));
			}
			// Prüfe, ob die gefundene Version unter der dynamischen Mindestanforderung
			// liegt
			if (!version.isEmpty() && Utils.isVersionBelowMinimum(version, minRequiredVersion)) {
				// Trimmed and stripped of newlines so the value fits on one line in the snackbar.
				String cleanVersion = version.trim().replace("\n", "");
				String msg = String.format(
						"Version (%s) liegt unter der Mindestanforderung (%s).%nEs können ausschließlich Vision-Produkte gesichert werden!",
						cleanVersion, minRequiredVersion);

				throw new RuntimeException(msg);
			}
		}

		// Stelle sicher, dass nach allen Versuchen Infos gefunden wurden
		if (!versionInfoFoundForTenant) {
			throw new RuntimeException(
					String.format("Hauptdatenbank zur Prüfung benötigt.", currentTenant.getName()));
		}
	}

	/**
	 * Shows an error alert with the given title, header, and content.
	 * 
	 * @param title   The title of the error alert.
	 * @param header  The header of the error alert.
	 * @param content The content of the error alert.
	 * @modifies The presence of the error alert on the screen.
	 */
	private void showErrorAlert(String title, String header, String content) {
		Alert alert = UIUtils.createAlert(Alert.AlertType.ERROR, title, header, content, ButtonType.OK);
		alert.initOwner(stage);

		// mehr als eine Zeile anzeigen können
		alert.getDialogPane().setPrefWidth(600);
		alert.getDialogPane().setPrefHeight(300);

		alert.showAndWait();
	}

	/**
	 * This method handles the server for the tenants. If the user chooses to save
	 * the server for all tenants in the product, this method will update all
	 * databases of all tenants with the server id. If the user chooses to not save
	 * the server for all tenants, this method will update only the databases of the
	 * current tenant that have no server assigned yet.
	 * 
	 * @param product the product containing the tenants
	 * @param tenant the current tenant
	 * @param server the server to be handled
	 * 
	 * 
	 * @modifies database.serverId for all tenants and databases in the product
	 * @effects handle server for tenants based on user's choice
	 */
	private void handleServerForTenants(Product product, Tenant tenant, Server server) {
		Alert alert = UIUtils.createAlert(Alert.AlertType.CONFIRMATION, "Verbindungsauswahl", null,
				"Soll die Verbindung für alle Mandanten im Produkt gespeichert werden?");
		ButtonType buttonJa = new ButtonType("Ja", ButtonBar.ButtonData.YES);
		ButtonType buttonNein = new ButtonType("Nein", ButtonBar.ButtonData.NO);

		alert.getButtonTypes().setAll(buttonJa, buttonNein);
		alert.initOwner(getScene().getWindow());

		// If the dialog returns no button, no database ids change, but the caller still saves.
		alert.showAndWait().ifPresent(r -> {
			// "Ja" overwrites the server id of every database of every tenant in the product,
			// including databases already assigned elsewhere. Any other answer fills only this
			// tenant's databases that still have id 0, meaning no server.
			if (r == buttonJa) {
				// User wants to apply the selected server for all tenants in the product
				for (Tenant alertTenant : product.getTenants()) {
					for (Database database : alertTenant.getDatabases()) {
						database.setServerIdProperty(server.getId());
					}
				}
			} else {
				// User only wants to apply the server for the selected tenant
				for (Database db : tenant.getDatabases()) {
					if (db.getServerIdProperty() == 0) {
						// Only databases without an assigned server
						db.setServerIdProperty(server.getId());
					}
				}
			}
		});
	}

	/**
	 * Creates a new Server object with the user input values.
	 *
	 * @return The newly created Server object.
	 */
	public Server createServerWithInput() {
		// Builds a separate object on every call. The port must be non-empty digits, otherwise
		// parseInt throws NumberFormatException. Callers reach this only after the empty-field
		// checks.
		Server result = new Server();
		result.setName(nameField.getText());
		result.setHost(hostField.getText());
		result.setPort(Integer.parseInt(portField.getText()));
		try {
			// Encryption failures are rethrown unchecked, so they reach the catch blocks around
			// the connection test and the version check.
			result.setPassword(GDICryptUtils.encrypt(passwordField.getText()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		result.setUsername(usernameField.getText());
		return result;
	}

	/**
	 * Deletes a server from all databases.
	 * 
	 * @param serverId id of the server to delete
	 */
	private void deleteServerFromAllDatabases(int serverId) {
		// Afterwards also reset matching ids in the job being edited, with 0 marking a database
		// without a server.
		Utils.deleteServersFromAllDatabases(serverId);
		for (Product product : jobProperty.get().getProducts()) {
			for (Tenant tenant : product.getTenants()) {
				for (Database db : tenant.getDatabases()) {
					if (db.getServerIdProperty() == serverId) {
						db.setServerIdProperty(0);
					}
				}
			}
		}
	}

	/**
	 * This method retrieves all jobs that will be broken after deleting the server
	 * with the given ID.
	 * 
	 * @param serverId the ID of the server to be deleted
	 * 
	 * @return a string containing the names of all jobs that will be broken,
	 * separated by new line characters
	 */
	private String detectJobsThatWillBeBroken(int serverId) {
		// Each affected job is listed once as "\n\t" plus its name. An empty string means no other
		// job uses the server.
		String brokenJobs = "";
		ObservableList<Job> jobs = DataProvider.getData().getJobs();
		for (Job job : jobs) {
			boolean foundForThisJob = false;
			for (Product product : job.getProducts()) {
				for (Tenant tenant : product.getTenants()) {
					for (Database database : tenant.getDatabases()) {
						if (database.getServerIdProperty() == serverId && !foundForThisJob
								&& job.getId() != jobProperty.get().getId()) {
							brokenJobs = brokenJobs.concat("\n\t" + job.getName());
							foundForThisJob = true;
						}
					}
				}
			}
		}
		return brokenJobs;
	}

	public Tooltip getDbPathToolTip() {
		return dbPathToolTip;
	}

	public TextField getDbPathField() {
		return dbPathField;
	}

}
