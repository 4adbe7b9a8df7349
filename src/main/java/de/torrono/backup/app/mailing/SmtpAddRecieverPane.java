/*
 * Edits one Template through a group name field bound to it and a recipient list mirrored into
 * both its success and error parts. recipientList is the working copy shown in the ListView.
 * Adding syncs it into the template at once, while deleting waits until the next getTemplate call,
 * which copies it into both parts. Replacing the template rebinds the name field and reloads the
 * list from the success part.
 */
package de.torrono.backup.app.mailing;

import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.app.ui.UIUtils;
import de.torrono.backup.shared.settings.Template;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

/**
 * <h3>ClassName: SmtpAddRecieverPane</h3>
 *
 * <p>Eingabemaske für den Gruppennamen und die Empfänger eines Templates.</p>
 */
public class SmtpAddRecieverPane extends BorderPane {

    private final ListView<Template.Recipient> addressListView = new ListView<>();

    // Liste der Empfänger
    private final ObservableList<Template.Recipient> recipientList;

    private final Button addUserButton;
    private final Button deleteUserButton;

    private final Text groupName;
    private final TextField groupNameField;
    private final Text userAddress;
    private final TextField userAddressField;

    private final GridPane gridPane;

    private final VBox paneBox;
    private final HBox bottomButtonBox;
    private final VBox bottomBox;

    // Objekt für das zu bearbeitende Template
    private final ObjectProperty<Template> templateProperty = new SimpleObjectProperty<>();

    public SmtpAddRecieverPane() {

        // Initialisiere das Template und die Empfängerliste
        if (this.templateProperty.get() == null) {
            // The property starts out empty, so this always runs and getTemplate has a template
            // from the start; it runs before the listener is registered, so it triggers no
            // binding.
            this.templateProperty.set(new Template());
        }
        this.recipientList = FXCollections.observableArrayList();

        // Erstelle die Textfelder und Eingabefelder
        groupName = new Text("Gruppen Name");
        groupNameField = new TextField();

        userAddress = new Text("E-Mail Adresse");
        userAddressField = new TextField();

        // Erstelle ListView für Adressen
        addressListView.setItems(recipientList);
        // Each cell shows only the recipient's mail address, and empty cells are cleared so no
        // stale address remains.
        addressListView.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(Template.Recipient item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item.getMailAddress());
                }
            }
        });

        // Erstelle das Grid Pane mit den Feldern
        gridPane = new GridPane();
        gridPane.addRow(0, groupName, groupNameField);
        gridPane.addRow(1, userAddress, userAddressField);

        gridPane.setPadding(UIConstants.PADDING_0_0_0_10);
        gridPane.setVgap(20);
        gridPane.setHgap(20);

        GridPane.setHgrow(userAddressField, Priority.ALWAYS);

        // Erstelle Buttons für Benutzerverwaltung
        addUserButton = new Button("Empfänger hinzufügen");
        addUserButton.setGraphic(new FontIcon(Material2AL.ADD));
        addUserButton.setOnAction(e -> {
            // An empty field makes the button do nothing, without any warning.
            if (!userAddressField.getText().isEmpty()) {
                if (!userAddressField.getText().matches("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$")) {
                    Alert alert = UIUtils.createAlert(Alert.AlertType.WARNING,
                            "Falsches Format",
                            null,
                            "Die angegebene E-Mail Adresse \nhat ein ungültiges Format.");
                    alert.initOwner(getScene().getWindow());
                    alert.showAndWait();
                } else {

                    // Neuen Empfänger hinzufügen
                    Template.Recipient newRecipient = new Template.Recipient(null, userAddressField.getText());
                    recipientList.add(newRecipient);

                    // Synchronisation der Empfänger im Template
                    getTemplate().getSuccessPart().getTo().clear();
                    getTemplate().getSuccessPart().getTo().addAll(recipientList);
                    getTemplate().getErrorPart().getTo().clear();
                    getTemplate().getErrorPart().getTo().addAll(recipientList);

                    // The field is cleared only after a successful add, so an invalid address
                    // stays in it for correction.
                    userAddressField.clear();
                }
            }
        });

        // Button für das Löschen von Empfängern
        deleteUserButton = new Button("Empfänger löschen");
        deleteUserButton.setGraphic(new FontIcon(Material2AL.DELETE));
        deleteUserButton.setDisable(true);
        deleteUserButton.setOnAction(e -> {
            Template.Recipient selectedRecipient = addressListView.getSelectionModel().getSelectedItem();
            if (selectedRecipient != null) {
                // Only the working list changes here; the template parts receive the removal on
                // the next getTemplate call.
                recipientList.remove(selectedRecipient);
            }
            addressListView.getSelectionModel().clearSelection();
            deleteUserButton.setDisable(true);
        });

        bottomButtonBox = new HBox(addUserButton, deleteUserButton);
        bottomButtonBox.setAlignment(Pos.CENTER_RIGHT);
        bottomButtonBox.setSpacing(10);
        bottomButtonBox.setPadding(UIConstants.PADDING_0_0_10_0);

        bottomBox = new VBox(bottomButtonBox, addressListView);
        bottomBox.setAlignment(Pos.CENTER_RIGHT);

        paneBox = new VBox(gridPane, bottomBox);
        paneBox.setSpacing(10);
        paneBox.setPadding(UIConstants.PADDING_10_100_0_100);
        paneBox.setAlignment(Pos.CENTER);
        VBox.setVgrow(paneBox, Priority.ALWAYS);

        setCenter(paneBox);

        // Listener zur Aktualisierung der Schaltflächen
        addressListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> deleteUserButton.setDisable(newValue == null));

        // Template-Property Änderungen behandeln
        templateProperty.addListener((observable, oldValue, newValue) -> {
            // Unbinding the old template first stops the name field from writing into a template
            // that has been replaced.
            if (oldValue != null) {
                groupNameField.textProperty().unbindBidirectional(oldValue.groupNameProperty());
            }
            if (newValue != null) {
                groupNameField.textProperty().bindBidirectional(newValue.groupNameProperty());
                // Empfängerliste aus dem successPart übernehmen
                recipientList.setAll(newValue.getSuccessPart().getTo());
            }
        });
    }

    public ObjectProperty<Template> templateProperty() {
        return templateProperty;
    }

    /**
     * Besides returning the template, this overwrites both parts' recipients with recipientList.
     * It returns null only if templateProperty was set to null from outside.
     */
    public Template getTemplate() {
        Template template = templateProperty.get();
        if (template != null) {
            // Synchronisiere beide Teile (success und error) mit der aktuellen Liste
            template.getSuccessPart().getTo().clear();
            template.getSuccessPart().getTo().addAll(recipientList);
            template.getErrorPart().getTo().clear();
            template.getErrorPart().getTo().addAll(recipientList);
        }
        return template;
    }

    public void loadTemplate(Template template) {
        setTemplate(template != null ? template.clone() : new Template());
    }

    public void setTemplate(Template template) {
        // Setting a new value fires the listener, which rebinds the name field and reloads
        // recipients; null becomes a new Template, so this method never leaves the property empty.
        templateProperty.set(template != null ? template.clone() : new Template());
    }

    public void refreshLists() {
        // getTemplate syncs the list into the parts first, so reloading from the success part
        // keeps the current recipients while the name is refreshed and the address input emptied.
        Template currentTemplate = getTemplate();
        if(currentTemplate != null) {
            groupNameField.setText(currentTemplate.getGroupName());
            recipientList.setAll(currentTemplate.getSuccessPart().getTo());
            userAddressField.clear();
        } else {
            groupNameField.clear();
            recipientList.clear();
            userAddressField.clear();
        }
    }

    public TextField getGroupNameField() {
        return groupNameField;
    }

    public TextField getUserAddressField() {
        return userAddressField;
    }

    public ObservableList<Template.Recipient> getRecipientList() {
        return recipientList;
    }

    public ObjectProperty<Template> getTemplateProperty() {
        return templateProperty;
    }

}
