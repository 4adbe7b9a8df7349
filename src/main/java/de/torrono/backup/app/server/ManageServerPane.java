package de.torrono.backup.app.server;

import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Server;
import de.torrono.backup.shared.utils.Utils;

import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

/**
 * splitPane and listView are static and shared by every instance. EditServerPane reaches them
 * through the static methods.
 */
public class ManageServerPane extends BorderPane {

  private final StackPane bottomPane;
  private final StackPane addPane = new StackPane(new Text("Es ist noch keine Verbindung "
      + "erstellt worden"));
  private final StackPane emptyPane = new StackPane(new Text("Es ist noch keine Verbindung "
      + "ausgewählt"));
  private final HBox bottomBox;
  private final VBox bottomPaneBox;
  private static final SplitPane splitPane = new SplitPane();
  private final Button addButton = new Button("Hinzufügen");
  private EditServerPane editServerPane;
  public static final ListView<Server> listView = new ListView<>();
  private final WebView webView = new WebView();


  // In ManageServerPane: SplitPane richtig konfigurieren
  private void updateSplitPaneView() {
    // Check if we have at least one real server
    boolean hasRealServers = listView.getItems().stream()
        .anyMatch(Objects::nonNull);

    // Always keep items list non-empty
    if (!hasRealServers) {
      splitPane.getItems().setAll(webView, addPane);
    } else {
      splitPane.getItems().setAll(listView, emptyPane);
    }
  }


  public ManageServerPane() {

    // Konfiguration der SplitPane. Das bezieht sich auf das Erscheinungsbild in der Mitte des
    // Hauptfensters.
    splitPane.setDividerPositions(0.5);
    splitPane.setOrientation(Orientation.HORIZONTAL);
    // Replaced right away by updateSplitPaneView below.
    splitPane.getItems().setAll(listView, addPane);
    splitPane.setPadding(UIConstants.PADDING_0_10_0_10);

    this.setCenter(splitPane);

    // requireNonNull fails at construction if the help page is missing from the classpath.
    webView.getEngine().load(Objects.requireNonNull(getClass().getResource("/template/userhelp/firebirdTab.html")).toExternalForm());

    // Hier wird die Leiste mit Hilfetext und Hinzufügen-Button erstellt
    Text helpText = new Text("Drücken Sie (F1) für die Programmhilfe oder (F2), um die Schnellhilfe ein- und auszublenden.");
    bottomPane = new StackPane();
    StackPane.setAlignment(helpText, Pos.CENTER_LEFT);
    StackPane.setAlignment(addButton, Pos.CENTER_RIGHT);
    bottomPane.getChildren().addAll(helpText, addButton);


    addButton.setOnAction(e -> setBlankServerPane());
    addButton.setGraphic(new FontIcon(Material2AL.ADD));
    bottomBox = new HBox();
    bottomBox.getChildren().addAll(bottomPane);
    bottomBox.setSpacing(10);
    bottomBox.setPadding(UIConstants.PADDING_0_10_0_10);
    HBox.setHgrow(bottomPane, Priority.ALWAYS);

    // Hier wird die HBox in eine VBox gepackt, um den Button ganz unten zu packen bzw. den
    // Separator an der Stelle auf dem der Button liegt einzubauen
    bottomPaneBox = new VBox();
    bottomPaneBox.getChildren().addAll(new Separator(Orientation.HORIZONTAL), bottomBox);
    setBottom(bottomPaneBox);


    // Cells are reused for different items, so each branch resets the text or graphic and the
    // click handler.
    listView.setCellFactory(param -> new ListCell<>() {
      @Override
      protected void updateItem(Server server, boolean empty) {
        super.updateItem(server, empty);
        if (empty) {
          setText(null);
          setGraphic(null);
          setOnMouseClicked(null);
        }
        // Wenn der momentane Eintrag der Delimiter null ist, zeige eine Zelle m ihrem
        // speziellen Text und Funktion
        else if (server == null) {
          StackPane graphicContainer = new StackPane(new Label("Neue Verbindung hinzufügen"));
          graphicContainer.setAlignment(Pos.CENTER);
          // Clicking the placeholder row opens an empty form.
          setOnMouseClicked(event -> setBlankServerPane());
          setText(null);
          setGraphic(graphicContainer);
        } else {
          setText(server.getDisplayName());
          setGraphic(null);
          this.setOnMouseClicked(null);
        }
      }
    });

    // füge bestehende Serververbindungen hinzu
    listView.getItems().addAll(DataProvider.getData().getServers());
    // falls keine vorhanden sind, sollte der Button zum erstellen sichtbar sein
    listView.getItems().add(null);

    // erstes "Aufrufen" der Views
    updateSplitPaneView();

    // ListView
    // Ermöglicht das updaten und neu setzen der Panes DetailPane abhängig von der Auswahl eines
    // Items in der ListView
    listView.getSelectionModel().selectedItemProperty()
        .addListener((observable, oldValue, newValue) -> {
          // Erzeugt und platziert Views
          editServerPane = new EditServerPane(newValue);
          // newValue is null for the placeholder or a cleared selection, which opens the form in
          // create mode.
          editServerPane.setAlignment(Pos.CENTER);
          setDetailPane(editServerPane);
        });

    // Bei Änderungen der Serverliste wird die ListView aktualisiert.
    DataProvider.getData().getServers().addListener((ListChangeListener<Object>) change -> {
      // Clearing the items clears the selection, so the detail pane is replaced by a blank form
      // after any list change.
      refreshListView();
      updateSplitPaneView();
    });

    // Positioniert den in der mitte verbleibenden Bereich des Hauptfensters relativ mittig
    splitPane.setDividerPositions(0.55);

    setPadding(UIConstants.PADDING_10_0_10_0);

      // Mit F2 werden die Usertab Infos ein- und ausgeblendet.
      Utils.addToggleKeyHandler(this, KeyCode.F2, () -> {
          // F2 swaps only the left side between list and help page and keeps the current right
          // pane. emptyPane is used if there is none.
          Node rightPane = splitPane.getItems().size() > 1
                  ? splitPane.getItems().get(1)
                  : emptyPane;

          if (splitPane.getItems().contains(webView)) {
              splitPane.getItems().setAll(listView, rightPane);
          } else {
              splitPane.getItems().setAll(webView, rightPane);
          }
      });
  }

  // Ersetzt das rechte Pane der SplitPane auf dem FX-Thread.
  public static void setDetailPane(Pane pane) {
    // Deferred to the FX thread. Index 1 is the right side, so the left side is kept.
    Platform.runLater(() -> {
      if (splitPane.getItems().size() > 1) {
        splitPane.getItems().set(1, pane);
      } else {
        splitPane.getItems().add(pane);
      }
    });
  }

  // Zeigt emptyPane an
  public void showEmptyPane() {
    setDetailPane(emptyPane);
  }

  // Zeigt addPane an
  public void showAddPane() {
    setDetailPane(addPane);
  }

  // Die ListView wird mit den aktuellen Werten gefüllt.
  public static void refreshListView() {
    // Rebuilt from scratch, so the placeholder is appended again at the end.
    listView.getItems().clear();
    listView.getItems().addAll(DataProvider.getData().getServers());
    // und den Button zum hinzufügen neuer Verbindungen
    listView.getItems().add(null);
  }

  // Diese methode wird aufgerufen, wenn der "Hinzufügen" Button gedrückt wird und das
  // "Eingabeformular" dadurch angezeigt wird.
  public void setBlankServerPane() {
    // A fresh pane each time, so input from an earlier form is discarded.
    editServerPane = new EditServerPane(null);
    editServerPane.setAlignment(Pos.CENTER);
    setDetailPane(editServerPane);
  }

  public EditServerPane getEditServerPane() {
    return editServerPane;
  }

  public static ListView<Server> getListView() {
    return listView;
  }

}
