/*
 * A modal dialog asks which product to back up. It lists the display names from ProductType and
 * preselects BLINE's name. OK returns the chosen name. Cancel, or closing the dialog, makes
 * showAndWait yield an empty Optional.
 */
package de.torrono.backup.app.job;

import de.torrono.backup.ProductType;
import de.torrono.backup.app.ImageProvider;
import de.torrono.backup.app.ui.UIConstants;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

public class ProductChoiceDialog extends ChoiceDialog<String> {
    /**
     * setContent replaces the content ChoiceDialog builds itself, so the result comes only from
     * this combo box and not from the dialog's own selected item.
     */
    private final ComboBox<String> productComboBox = new ComboBox<>();

    public ProductChoiceDialog() {
        super();
        setTitle("Acme-Datensicherung");
        setGraphic(null);
        setHeaderText("Produktauswahl");
        DialogPane dialogPane = getDialogPane();

        // Icon setzen
        setOnShowing(event -> {
            // The window exists only once the dialog is showing, so the logo is added here rather
            // than in the constructor.
            Window window = dialogPane.getScene().getWindow();
            if (window instanceof Stage) {
                ((Stage) window).getIcons().add(ImageProvider.LOGO);
            }
        });

        // ComboBox setup
        productComboBox.getItems().addAll(ProductType.getDisplayNames());
        productComboBox.setValue(ProductType.BLINE.getDisplayName()); // Standard-Auswahl

        // Hauptlayout erstellen
        HBox hBox = new HBox(10);
        hBox.setPadding(new Insets(5));

        Label productLabel = new Label("Produkt:");
        productLabel.setMinWidth(60);
        productLabel.setLabelFor(productComboBox);

        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.getChildren().addAll(productLabel, productComboBox);

        // Hinweis-Label
        Label chooseProductFolderLabel = new Label("Bitte wählen Sie im folgenden das PRODUKTVERZEICHNIS aus.\nzB.: C:\\Acme\\AcmeProdukt");
        chooseProductFolderLabel.setStyle("-fx-text-fill: red");

        // Gesamtlayout
        VBox content = new VBox(10);
        content.setPadding(UIConstants.PADDING_10);
        content.getChildren().addAll(hBox, chooseProductFolderLabel);

        dialogPane.setContent(content);

        // Buttons
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        // Removes the default buttons so that the custom OK button and Cancel are the only ones.
        dialogPane.getButtonTypes().clear();
        dialogPane.getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        // Return-Value Converter
        setResultConverter(dialogButton -> {
            if (dialogButton == okButtonType) {
                return productComboBox.getValue();
            }
            // Returning null makes showAndWait give an empty Optional.
            return null;
        });
    }

    // Eine Hilfsmethode um direkt auf das Ergebnis zugreifen zu können
    public static Optional<String> selectProduct() {
        // Blocks until the user closes the dialog.
        return new ProductChoiceDialog().showAndWait();
    }

}
