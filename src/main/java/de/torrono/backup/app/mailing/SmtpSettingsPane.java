/*
 * Shows a JavaFX settings pane with one center view above a fixed bottom bar, which holds a
 * shortcut hint and an add button. The center view is either the SMTP server table or an HTML
 * quick-help page. updateCenterView picks the help page when the shared SMTP settings list is
 * empty and the table otherwise. It runs once in the constructor and again whenever entries are
 * added to or removed from that list. F2 swaps the two views by hand.
 */
package de.torrono.backup.app.mailing;

import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.utils.Utils;

import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Worker;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

/**
 * Eine VBox, die die Smtp Tabelle enthält
 *
 */
public class SmtpSettingsPane extends VBox {

    private final SmtpServerTable table;

    private final WebView webView = new WebView();
    private final VBox helpContainer = new VBox(webView);

    private final VBox tableBox;

    private final VBox bottomPaneBox;

    public SmtpSettingsPane() {
        this.table = new SmtpServerTable();

        // requireNonNull makes construction fail at once if the help page resource is not on the
        // classpath, instead of failing later in load.
        webView.getEngine().load(Objects.requireNonNull(getClass().getResource("/template/userhelp/smtpTab.html")).toExternalForm());
        // Once loading succeeds, the page's scroll height is read through JavaScript and used as
        // the preferred height plus 20 pixels. For example, a height of 480 becomes 500.
        webView.getEngine().getLoadWorker().stateProperty().addListener((obs, old, state) -> {
            if (state == Worker.State.SUCCEEDED) {
                Object h = webView.getEngine().executeScript("document.body.scrollHeight");

                if (h instanceof Number) {
                    webView.setPrefHeight(((Number) h).doubleValue() + 20); // etwas mehr Platz
                }
            }
        });


        tableBox = new VBox(table);
        tableBox.setPadding(UIConstants.PADDING_10_10_0_10);
        VBox.setVgrow(table, javafx.scene.layout.Priority.ALWAYS);

        Text helpText = new Text("Drücken Sie (F1) für die Programmhilfe oder (F2), um die Schnellhilfe ein- und auszublenden.");

        Button button = new Button("Hinzufügen");
        button.setGraphic(new FontIcon(Material2AL.ADD));
        // Only the handler the table's add button has at this moment is copied, so both buttons
        // run the same action; a handler set on the table button later does not reach this one.
        button.setOnAction(table.getAddButton().getOnAction());

        StackPane bottomPane = new StackPane();
        StackPane.setAlignment(helpText, Pos.CENTER_LEFT);
        bottomPane.getChildren().add(helpText);

        HBox bottomBox = new HBox();
        bottomBox.getChildren().addAll(bottomPane, button);
        bottomBox.setSpacing(10);
        bottomBox.setPadding(UIConstants.PADDING_0_10_10_10);
        HBox.setHgrow(bottomPane, javafx.scene.layout.Priority.ALWAYS);

        bottomPaneBox = new VBox();
        bottomPaneBox.getChildren().addAll(new Separator(Orientation.HORIZONTAL), bottomBox);

        // Initial view
        updateCenterView();

        // Only additions and removals refresh the view, because permutations and updates cannot
        // change whether the list is empty.
        DataProvider.getData().getMailSettings().getSmtpSettings().addListener((ListChangeListener<Object>) change -> {
            while (change.next()) {
                if (!change.wasAdded() && !change.wasRemoved()) continue;
                updateCenterView();
            }
        });

        setVgrow(tableBox, javafx.scene.layout.Priority.ALWAYS);

        // The toggle decides by whether tableBox is currently shown, not by the list contents, so
        // help can be shown while entries exist; the next add or remove resets the view through
        // updateCenterView.
        Utils.addToggleKeyHandler(this, KeyCode.F2, () -> {
            if (getChildren().contains(tableBox)) {
                getChildren().setAll(helpContainer, bottomPaneBox);
            } else {
                getChildren().setAll(tableBox, bottomPaneBox);
            }
        });
    }

    /**
     * Aktualisiert den mittleren Bereich der Scene
     */
    private void updateCenterView() {
        //Falls nicht im Application Thread, dann ausführen im ApplicationThread
        if(!Platform.isFxApplicationThread()) {
            // The list listener may fire on another thread, and scene graph changes belong on the
            // JavaFX thread, so the call is re-queued there and this run stops.
            Platform.runLater(this::updateCenterView);
            return;
        }
        //Hilfe und Tabelle entfernen
        getChildren().removeIf(node -> node == helpContainer || node == tableBox);
        //Prüfen ob SMTP-Einstellungen vorhanden sind
        if (DataProvider.getData().getMailSettings().getSmtpSettings().isEmpty()) {
            helpContainer.setPadding(UIConstants.PADDING_10_10_0_10);
            getChildren().setAll(helpContainer, bottomPaneBox);
        } else {
            getChildren().setAll(tableBox, bottomPaneBox);
        }
    }

    public VBox getHelpContainer() {
        return helpContainer;
    }

    public VBox getTableBox() {
        return tableBox;
    }

    public VBox getBottomPaneBox() {
        return bottomPaneBox;
    }

    public SmtpServerTable getTable() {
        return table;
    }

    public WebView getWebView() {
        return webView;
    }
}
