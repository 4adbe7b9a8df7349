/*
 * A one-row filter bar with start date, end date and product pickers, plus a button that clears
 * all three. Each control is bound both ways to a property that other code reads or sets through
 * the property accessors, so a user's choice and a programmatic change stay in step without any
 * listeners in this class.
 */
package de.torrono.backup.app.restore;

import de.torrono.backup.ProductType;

import java.time.LocalDate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class FilterPane extends VBox {

    private final Text dateStartingText, dateEndingText, productText;
    private final DatePicker startingDate, endingDate;
    private final javafx.scene.control.ComboBox<String> productBox;
    private final Button deleteButton;
    private final  GridPane gridPane;
    /**
     * Holds the chosen start date, or null when nothing is picked.
     */
    private final ObjectProperty<LocalDate> startingDateProperty = new SimpleObjectProperty<>();
    private final ObjectProperty<LocalDate> endingDateProperty = new SimpleObjectProperty<>();
    private final StringProperty productProperty = new SimpleStringProperty();

    public FilterPane() {
        // UI-Komponenten
        dateStartingText = new  Text("Von");
        startingDate = new DatePicker();
        startingDate.valueProperty().bindBidirectional(startingDateProperty);

        dateEndingText = new Text("Bis");
        endingDate = new DatePicker();
        endingDate.valueProperty().bindBidirectional(endingDateProperty);

        productText = new Text("Produkt");
        productBox = new javafx.scene.control.ComboBox<>();
        // The items are display names, so productProperty carries a display name string, not a
        // ProductType value.
        for (String product : ProductType.getDisplayNames()) {
            productBox.getItems().add(product);
        }
        productBox.valueProperty().bindBidirectional(productProperty);

        deleteButton = new Button("Filter löschen");
        // Setting the pickers to null and clearing the combo selection pushes null through the
        // bindings into all three properties.
        deleteButton.setOnAction(e -> {
            startingDate.setValue(null);
            endingDate.setValue(null);
            productBox.getSelectionModel().clearSelection();
        });
        gridPane = new GridPane();
        // Layout
        gridPane.add(dateStartingText, 0, 0);
        gridPane.add(startingDate, 1, 0);
        gridPane.add(dateEndingText, 2, 0);
        gridPane.add(endingDate, 3, 0);
        gridPane.add(productText, 4, 0);
        gridPane.add(productBox, 5, 0);
        gridPane.add(deleteButton, 6, 0);
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        getChildren().addAll(gridPane);
        setSpacing(10);
    }

    // JavaFX-Property-Getter
    public ObjectProperty<LocalDate> startingDateProperty() {
        return startingDateProperty;
    }

    public ObjectProperty<LocalDate> endingDateProperty() {
        return endingDateProperty;
    }

    public StringProperty productProperty() {
        return productProperty;
    }

}
