/*
 * Provides the form for creating or editing one database server connection: a non-null Server
 * prefills the fields (decrypting its stored password), while null starts a blank form in create
 * mode. Listeners on host, port, username and password keep the save and test buttons disabled
 * until all four hold non-blank text. Saving first calls FB.canConnectToServiceDB on a Server
 * built from the input, then rejects duplicates via Utils.doesServerExist, then either updates the
 * passed Server in place or adds a new one, persists through DataProvider and rebuilds
 * ManageServerPane's static list. Deleting first lists the jobs whose databases reference the
 * server id, then asks for confirmation. The test button shows success or failure as a background
 * color that fades out.
 */
package de.torrono.backup.app.server;

import de.torrono.backup.app.ui.Snackbar;
import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.app.ui.UIUtils;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Server;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.backup.shared.utils.FB;
import de.torrono.backup.shared.utils.Utils;
import de.torrono.core.crypt.GDICryptUtils;

import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.util.Locale;
import java.util.Optional;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Duration;

public class EditServerPane extends VBox {

  // beschreibung der eigenen elemente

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

  private final GridPane centerGrid = new GridPane();

  private final Button okButton = new Button("Speichern");

  private final Button deleteButton = new Button("Löschen");
  private final Button testConnButton = new Button("Verbindung prüfen");

  private final HBox buttonBox = new HBox();

  /**
   * The captured server decides the mode for the whole life of the pane: null means create,
   * otherwise edit. A decryption failure is rethrown unchecked, so the pane is not built at all.
   */
  public EditServerPane(Server server) {
    if (server != null) {
      nameField.setText(server.getName());
      hostField.setText(server.getHost());
      portField.setText(String.valueOf(server.getPort()));
      usernameField.setText(server.getUsername());
      try {
        passwordField.setText(GDICryptUtils.decrypt(server.getPassword()));
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }

    // The fields were filled before these listeners existed, so the explicit update on the next
    // line is needed to set the initial button state. For example, a blank form starts with both
    // buttons disabled. nameField is left out because the name is optional.
    setValidateActionToTextFields(hostField, portField, usernameField, passwordField);
    updateOkAndTestConnButton();

    // Aktionen der Buttons

    okButton.setOnAction(ignored -> {
      // The window serves as the owner of every snackbar shown by this handler.
      Stage s = (Stage) getScene().getWindow();
      try {
        // The connection attempt runs synchronously on the FX thread, and any exception aborts the
        // save before anything is changed. An out-of-range port such as 99999 also ends up here
        // and is turned into readable text by getErrorMessage.
        FB.canConnectToServiceDB(createServerWithInput());
      } catch (Exception e) {
        // Exception Behandlung falls diese Verbindungsdaten nicht hinhauen
        Snackbar.showMessage(
            "Es konnte keine Verbindung mit diesen Serverdaten aufgebaut werden."
                + " Daher wird dieser nicht gespeichert.\n" + getErrorMessage(e),
            5000,
            Snackbar.SnackbarType.ERROR,
            s, 0.0833);
        return; // wir verlassen die Methode, da nicht gespeichert werden kann
      }
      // Behandlung wenn der Button "Speichern" im Modus "Ändere bestehende Verbindung" gedrückt wird.
      if (server != null) {
        // The duplicate check works on a fresh Server built from the current input, not on the
        // edited object.
        if (Utils.doesServerExist(createServerWithInput())) {
          Snackbar.showMessage(
              "Diese Verbindung existiert bereits und wird daher nicht gespeichert", 3000,
              Snackbar.SnackbarType.INFO, s, 0.0833);
          return; // wir verlassen die Methode, da nicht gespeichert werden kann
        }

        // wir setzen die einzelnen Einstellungen der Serververbindung neu
        server.setHost(hostField.getText());
        // This parse cannot fail for an enabled button: the port formatter allows only 0–5 digits,
        // and an empty field keeps the button disabled, so the largest possible value, 99999,
        // still fits an int.
        server.setPort(Integer.parseInt(portField.getText()));
        try {
          server.setPassword(GDICryptUtils.encrypt(passwordField.getText()));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        server.setUsername(usernameField.getText());
        server.setName(nameField.getText());
        // Writes the whole data store after the in-place changes above.
        DataProvider.saveToDataStore();
        Snackbar.showMessage("Verbindung wurde erfolgreich gespeichert!", 3000, s);
      } else {

        // Behandlung wenn der Button "Speichern" im Modus "Erstelle neue Verbindung" gedrückt wird
        Server result = createServerWithInput();
        if (Utils.doesServerExist(result)) {
          Snackbar.showMessage(
              "Diese Verbindung existiert bereits und wird daher nicht gespeichert", 3000,
              Snackbar.SnackbarType.INFO, s, 0.0833);
          return; // wir verlassen die Methode, da nicht gespeichert werden kann
        }
        DataProvider.addServer(result);
        DataProvider.saveToDataStore();
        Snackbar.showMessage("Verbindung wurde erfolgreich gespeichert!", 3000, s);
      }
      //nachdem gespeichert wurde werden die Textfelder wieder geleert
      clearTextFields();
      // Rebuilds the shared list, including its trailing null entry for "add".
      ManageServerPane.refreshListView();

      // Logik des delete buttons
    });
    // Delete is only enabled in edit mode, which is what lets the assert in the handler hold.
    deleteButton.setDisable(server == null);
    deleteButton.setOnAction(ignored -> {
      assert server != null;
      // Returns one "\n\t"-prefixed line per affected job, e.g. "\n\tJobA\n\tJobB" for two jobs.
      // An empty string means no job uses this server.
      String brokenJobs = detectJobsThatWillBeBroken(server.getId());
      // With affected jobs, the header asks the question and the content lists the jobs. Without
      // any, the header is null and the content asks instead.
      Alert alert = UIUtils.createAlert(Alert.AlertType.CONFIRMATION, "Sind Sie sicher?",
          (!brokenJobs.isEmpty() ? "Sind Sie sicher, dass Sie diese Verbindung löschen wollen?"
              : null),
          (!brokenJobs.isEmpty()
              ? "Jobs die nicht mehr funktionieren werden: " + brokenJobs
              : "Sind Sie sicher, dass Sie diese Verbindung löschen wollen?"),
          ButtonType.OK, ButtonType.CANCEL);
      // Setting the owner ties the dialog to this window.
      alert.initOwner(getScene().getWindow());

      Optional<ButtonType> result = alert.showAndWait();
      // Only an explicit OK deletes. Cancel or closing the dialog leaves everything unchanged.
      if (result.isPresent() && result.get().equals(ButtonType.OK)) {

        // Nutzer hat auf OK geklickt, führe Löschvorgang durch
        DataProvider.removeServer(server.getId());
        Utils.deleteServersFromAllDatabases(server.getId());
        DataProvider.saveToDataStore();

        ManageServerPane.refreshListView();
      }
    });

    // Port Feld darf keine Buchstaben enthalten
    portField.setTextFormatter(new TextFormatter<>(change -> {
      // getControlNewText is the full text as it would be after the edit. An empty text passes so
      // the field can be erased, and "65536" passes here but fails later as out of range.
      // Returning null vetoes an edit such as typing "a".
      String newText = change.getControlNewText();
      if (newText.matches("\\d{0,5}")) {
        return change;
      } else {
        return null;
      }
    }));

    // Layout runs last, once every button has its state and handler.
    setupLayout();
  }

  /**
   * Column one keeps labels at least 100 px wide and never grows, while column two takes the
   * remaining width for the inputs.
   */
  private void setupLayout() {
    ColumnConstraints col1 = new ColumnConstraints();
    col1.setMinWidth(100);
    col1.setHgrow(Priority.NEVER);
    ColumnConstraints col2 = new ColumnConstraints();
    col2.setHgrow(Priority.ALWAYS);
    centerGrid.getColumnConstraints().addAll(col1, col2);

    // Rows start at index 1, so row 0 stays empty.
    centerGrid.addRow(1, nameText, nameField);
    centerGrid.addRow(2, serverText, hostField);
    centerGrid.addRow(3, portText, portField);
    centerGrid.addRow(4, usernameText, usernameField);
    centerGrid.addRow(5, dbPasswordText, passwordField);

    centerGrid.setAlignment(Pos.CENTER);
    centerGrid.setHgap(20);
    centerGrid.setVgap(20);
    centerGrid.setPadding(UIConstants.PADDING_10);

    HBox.setHgrow(hostField, Priority.ALWAYS);
    HBox.setHgrow(portField, Priority.ALWAYS);
    HBox.setHgrow(usernameField, Priority.ALWAYS);
    HBox.setHgrow(passwordField, Priority.ALWAYS);

    testConnButton.setOnAction(ignored -> {
      // Entferne vorhandenen Farbeffekt, damit der Button nicht schon farbig ist
      testConnButton.setStyle(null);
      try {
        // Falls diese Verbindungsdaten hinhauen
        if (FB.canConnectToServiceDB(createServerWithInput())) {
          fadeoutBackground(testConnButton, Duration.millis(5000), Color.GREEN);
        }

      } catch (IllegalArgumentException e) {
        String message = e.getMessage();
        if (message.contains("port out of range")) {
          message =
              "Fehler: Der angegebene Port liegt außerhalb des gültigen Bereichs (0–65535). Bitte "
                  + "überprüfen Sie Ihre Eingabe.";
        }
        Alert alert =
            UIUtils.createAlert(Alert.AlertType.ERROR, "Verbindung fehlgeschlagen", null, message,
                ButtonType.OK);
        alert.showAndWait();
        fadeoutBackground(testConnButton, Duration.millis(5000), Color.RED);
      } catch (Exception e) {
        String message = getErrorMessage(e);
        // The fade starts before the blocking alert, so its 5 s pause already runs while the
        // dialog is open.
        fadeoutBackground(testConnButton, Duration.millis(5000), Color.RED);
        Alert alert = UIUtils.createAlert(Alert.AlertType.ERROR, "Verbindung fehlgeschlagen", null,
            message + "\nBitte überprüfen Sie Ihre Eingabe.", ButtonType.OK);
        alert.showAndWait();
      }
    });

    // buttons werden in buttonbox gepackt
    buttonBox.getChildren().addAll(okButton, deleteButton, testConnButton);
    buttonBox.setAlignment(Pos.CENTER);
    buttonBox.setSpacing(10);

    // buttonbox und centergrid werden in pane gepackt
    VBox root = new VBox(25, centerGrid, buttonBox);
    root.setPadding(UIConstants.PADDING_10);

    // Figuren werden in Pane hinzugefügt
    getChildren().add(root);

  }

  /**
   * Picks the branch by the type of the cause, not of e itself, and replaces the message only when
   * a known phrase is present; otherwise the raw message is returned. For example, a cause of
   * SQLInvalidAuthorizationSpecException with "Your user name and password are not defined" yields
   * the German invalid-credentials text.
   */
  public static String getErrorMessage(Exception e) {
    String message = e.getMessage();
    if (e.getCause() instanceof IllegalArgumentException) {
      if (message.contains("port out of range")) {
        message =
            "Fehler: Der angegebene Port liegt außerhalb des gültigen Bereichs (0–65535).";
      }

    } else if (e.getCause() instanceof SQLNonTransientConnectionException) {
      if (message.contains("Unable to complete network request to host")) {
        message =
            "Fehler: Es konnte keine Verbindung zur angegebenen Host (Server) und Port Kombination "
                + "hergestellt werden.";
      }
    } else if (e.getCause() instanceof SQLInvalidAuthorizationSpecException) {
      if (message.contains("Your user name and password are not defined")) {
        message = "Fehler: Benutzername oder Passwort sind ungültig.";
      }
    }
    return message;
  }

  private void setValidateActionToTextFields(TextField... textFields) {
    for (TextField tf : textFields) {
      tf.textProperty()
          .addListener((observable, oldValue, newValue) -> updateOkAndTestConnButton());
    }
  }

  private void updateOkAndTestConnButton() {
    //schaue ob alle Felder richtig ausgefüllt worden sind
    boolean allFilled = areAllFieldsFilled();
    // wir deaktivieren die Buttons solange nicht alle Felder ausgefüllt sind
    okButton.setDisable(!allFilled);
    testConnButton.setDisable(!allFilled);
  }

  /**
   * Trimming makes whitespace-only input count as empty, and the optional name is not checked.
   */
  public boolean areAllFieldsFilled() {
    return !hostField.getText().trim().isEmpty()
        && !portField.getText().trim().isEmpty()
        && !usernameField.getText().trim().isEmpty()
        && !passwordField.getText().trim().isEmpty();
  }

  /**
   * Builds a new Server on every call and sets no id. The password is encrypted as it is stored,
   * and an empty port field makes parseInt throw NumberFormatException.
   */
  public Server createServerWithInput() {
    Server result = new Server();
    result.setHost(hostField.getText());
    result.setPort(Integer.parseInt(portField.getText()));

    try {
      result.setPassword(GDICryptUtils.encrypt(passwordField.getText()));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    result.setUsername(usernameField.getText());
    result.setName(nameField.getText());
    return result;
  }

  /**
   * The running animation is kept in the button's properties under "fadeoutAnimation". The
   * sequence holds startColor for durationBeforeTransition, fades it to alpha 0 over 1 s, and then
   * removes the inline style.
   */
  public static void fadeoutBackground(Button button,
      Duration durationBeforeTransition,
      Color startColor) {
    // Entferne vorherige Fade-Out-Animation, falls vorhanden
    Object prev = button.getProperties().get("fadeoutAnimation");
    // Stopping the previous sequence keeps two animations from writing the style at the same time.
    if (prev instanceof Animation) {
      ((Animation) prev).stop();
      button.getProperties().remove("fadeoutAnimation");
    }

    // Property mit Startfarbe anlegen
    ObjectProperty<Color> colorProp = new SimpleObjectProperty<>();
    // Each color change is written as inline CSS. For example, Color.GREEN (0, 128/255, 0, 1)
    // becomes "rgba(0,128,0,1.000)". Locale.US forces a dot as the decimal separator, because a
    // German locale would print a comma, which CSS cannot read.
    colorProp.addListener((obs, oldCol, newCol) -> {
      String rgba = String.format(Locale.US, "rgba(%d,%d,%d,%.3f)",
          (int) (newCol.getRed() * 255),
          (int) (newCol.getGreen() * 255),
          (int) (newCol.getBlue() * 255),
          newCol.getOpacity());
      button.setStyle("-fx-background-color: " + rgba + ";");
    });
    // Set after the listener exists, so the start color is applied at once.
    colorProp.set(startColor);

    // Vollständig transparente Version der Startfarbe
    Color transparent = new Color(
        startColor.getRed(),
        startColor.getGreen(),
        startColor.getBlue(),
        0.0
    );

    // Pause (Warte-Animation)
    PauseTransition pause = new PauseTransition(durationBeforeTransition);

    // 1-Sekunden-Fade from startColor → transparent
    Timeline fade = new Timeline(
        new KeyFrame(Duration.ZERO, new KeyValue(colorProp, startColor)),
        new KeyFrame(Duration.millis(1000), new KeyValue(colorProp, transparent))
    );
    fade.setOnFinished(e -> {
      // Clearing the style removes the fully transparent color that the fade ends on.
      button.setStyle(""); // Stil komplett entfernen
      button.getProperties().remove("fadeoutAnimation");
    });

    // Kombiniere zu sequenzieller Animation
    SequentialTransition seq = new SequentialTransition(pause, fade);
    // Stored before play() so that a call made in the meantime can find and stop this sequence.
    button.getProperties().put("fadeoutAnimation", seq);
    seq.play();
  }

  public void clearTextFields() {
    //hostField, portField, usernameField, passwordField
    hostField.clear();
    portField.clear();
    usernameField.clear();
    passwordField.clear();
  }

  /**
   * Scans every job through its products, tenants and databases. The flag adds each job at most
   * once, even when several of its databases use the server.
   */
  private String detectJobsThatWillBeBroken(int serverId) {
    //hole Job Liste
    String brokenJobs = "";
    ObservableList<Job> jobs = DataProvider.getData().getJobs();
    for (Job job : jobs) {
      boolean foundForThisJob = false;
      for (Product product : job.getProducts()) {
        for (Tenant tenant : product.getTenants()) {
          for (Database database : tenant.getDatabases()) {
            if (database.getServerIdProperty() == serverId && !foundForThisJob) {
              brokenJobs = brokenJobs.concat("\n\t" + job.getName());
              foundForThisJob = true;
            }
          }
        }
      }
    }
    return brokenJobs;
  }

}
